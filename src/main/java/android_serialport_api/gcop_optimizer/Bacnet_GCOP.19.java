package android_serialport_api.gcop_optimizer;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Bacnet_GCOP {
    static boolean haybacnet;
    static boolean salva_bacnet;


	public static File FILE_BACNET;
	static byte[] objname = new byte[31];
	static byte[] Devaddress = new byte[21];
	static int amount_chillers;

	static float offset_oa;
	static int user_id_chiller;
	static byte[] webbuffer;

	static byte[] ipmasteradress;
	static byte[] city_name;
	static short sta_on,sta_off,ala_on,ala_off;
	static byte[] chillers_numbers;

	static float val_voltage,val_factor;
	static String ipmaster,web_url_chiller,city;
	static tobject_data[][] var_in_chllers,var_out_chllers,var_opt_chllers;
	static tobject_data[] var_seq_chllers,var_SPV_chllers,bacnet_vars;
	static tsupervisor supervisor;

	// Serializes the BACnet configuration to FILE_BACNET; strings are stored as
	// fixed-size buffers whose first byte holds the text length.
	static void write_bacnet_gcop() {
	    int i,j,rl,k;
	    DataOutputStream w;
	    try {
	      w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_BACNET.toString())));
	      try{
		    for (i=0;i<4;i++)
			  for (j=0;j<12;j++) {
				  w.writeByte((int) var_in_chllers[i][j].direccion);
				  rl=var_in_chllers[i][j].namevar.length();
				  // Names are cut to 30 characters so the length byte plus text fits the 31-byte
				  // objname buffer; each char is narrowed to its low byte, so only single-byte
				  // characters survive unchanged.
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][j].namevar.charAt(k);
				  // All 31 bytes are always written, so every record has a fixed size. Bytes past
				  // the current length still hold text from an earlier, longer name, because the
				  // shared buffer is never cleared.
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_in_chllers[i][j].bac_add.length();
				  // The address is cut to 20 characters so it fits after the length byte in the
				  // 21-byte Devaddress buffer.
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int) var_in_chllers[i][j].Devport);
				  w.writeByte((int) var_in_chllers[i][j].prot);
				  for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][j].objident[k]);
				  write_UINT16(w,(int) var_in_chllers[i][j].objtype);
			      write_UINT16(w,(int) var_in_chllers[i][j].iniadd_);
				  write_UINT16(w,(int) var_in_chllers[i][j].df_);
				  write_UINT16(w,(int)var_in_chllers[i][j].fr_);
				  write_UINT16(w,(int) var_in_chllers[i][j].fw_);
				  write_floats(w,var_in_chllers[i][j].mt1_);
				  write_floats(w,var_in_chllers[i][j].mt2_);
				  write_floats(w,var_in_chllers[i][j].of_);
				  write_floats(w,var_in_chllers[i][j].mult_);
			  }
			  for (i=0;i<4;i++)
				  for (j=0;j<5;j++) {
					  w.writeByte((int) var_out_chllers[i][j].direccion);
					  rl=var_out_chllers[i][j].namevar.length();
					  if (rl>30)rl=30;
					  objname[0]=(byte)rl;
					  for (k=0;k<rl;k++)objname[k+1]=(byte)var_out_chllers[i][j].namevar.charAt(k);
					  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

					  rl=var_out_chllers[i][j].bac_add.length();
					  if (rl>20)rl=20;
					  Devaddress[0]=(byte)rl;
					  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_out_chllers[i][j].bac_add.charAt(k);
					  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

					  write_UINT16(w,(int) var_out_chllers[i][j].Devport);
					  w.writeByte((int) var_out_chllers[i][j].prot);
					  for (k=0;k<4;k++) w.writeByte((int) var_out_chllers[i][j].objident[k]);
					  write_UINT16(w,(int) var_out_chllers[i][j].objtype);
					  write_UINT16(w,(int) var_out_chllers[i][j].iniadd_);
					  write_UINT16(w,(int) var_out_chllers[i][j].df_);
					  write_UINT16(w,(int)var_out_chllers[i][j].fr_);
					  write_UINT16(w,(int) var_out_chllers[i][j].fw_);
					  write_floats(w,var_out_chllers[i][j].mt1_);
					  write_floats(w,var_out_chllers[i][j].mt2_);
					  write_floats(w,var_out_chllers[i][j].of_);
					  write_floats(w,var_out_chllers[i][j].mult_);
				  }
			  for (i=0;i<4;i++)
				  for (j=0;j<5;j++) {
					  w.writeByte((int) var_opt_chllers[i][j].direccion);
					  rl=var_opt_chllers[i][j].namevar.length();
					  if (rl>30)rl=30;
					  objname[0]=(byte)rl;
					  for (k=0;k<rl;k++)objname[k+1]=(byte)var_opt_chllers[i][j].namevar.charAt(k);
					  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

					  rl=var_opt_chllers[i][j].bac_add.length();
					  if (rl>20)rl=20;
					  Devaddress[0]=(byte)rl;
					  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_opt_chllers[i][j].bac_add.charAt(k);
					  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

					  write_UINT16(w,(int) var_opt_chllers[i][j].Devport);
					  w.writeByte((int) var_opt_chllers[i][j].prot);
					  for (k=0;k<4;k++) w.writeByte((int) var_opt_chllers[i][j].objident[k]);
					  write_UINT16(w,(int) var_opt_chllers[i][j].objtype);
					  write_UINT16(w,(int) var_opt_chllers[i][j].iniadd_);
					  write_UINT16(w,(int) var_opt_chllers[i][j].df_);
					  write_UINT16(w,(int)var_opt_chllers[i][j].fr_);
					  write_UINT16(w,(int) var_opt_chllers[i][j].fw_);
					  write_floats(w,var_opt_chllers[i][j].mt1_);
					  write_floats(w,var_opt_chllers[i][j].mt2_);
					  write_floats(w,var_opt_chllers[i][j].of_);
					  write_floats(w,var_opt_chllers[i][j].mult_);
				  }
			  for (j=0;j<19;j++) {
				  w.writeByte((int) var_seq_chllers[j].direccion);
				  rl=var_seq_chllers[j].namevar.length();
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_seq_chllers[j].namevar.charAt(k);
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_seq_chllers[j].bac_add.length();
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_seq_chllers[j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int)var_seq_chllers[j].Devport);
				  w.writeByte((int)var_seq_chllers[j].prot);
				  for (k=0;k<4;k++) w.writeByte((int)var_seq_chllers[j].objident[k]);
				  write_UINT16(w,(int)var_seq_chllers[j].objtype);
				  write_UINT16(w,(int)var_seq_chllers[j].iniadd_);
				  write_UINT16(w,(int)var_seq_chllers[j].df_);
				  write_UINT16(w,(int)var_seq_chllers[j].fr_);
				  write_UINT16(w,(int)var_seq_chllers[j].fw_);
				  write_floats(w,var_seq_chllers[j].mt1_);
				  write_floats(w,var_seq_chllers[j].mt2_);
				  write_floats(w,var_seq_chllers[j].of_);
				  write_floats(w,var_seq_chllers[j].mult_);
			  }
			  for (j=0;j<8;j++) {
				  w.writeByte((int) var_SPV_chllers[j].direccion);
				  rl=var_SPV_chllers[j].namevar.length();
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_SPV_chllers[j].namevar.charAt(k);
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_SPV_chllers[j].bac_add.length();
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_SPV_chllers[j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int)var_SPV_chllers[j].Devport);
				  w.writeByte((int)var_SPV_chllers[j].prot);
				  for (k=0;k<4;k++) w.writeByte((int)var_SPV_chllers[j].objident[k]);
				  write_UINT16(w,(int)var_SPV_chllers[j].objtype);
				  write_UINT16(w,(int)var_SPV_chllers[j].iniadd_);
				  write_UINT16(w,(int)var_SPV_chllers[j].df_);
				  write_UINT16(w,(int)var_SPV_chllers[j].fr_);
				  write_UINT16(w,(int)var_SPV_chllers[j].fw_);
				  write_floats(w,var_SPV_chllers[j].mt1_);
				  write_floats(w,var_SPV_chllers[j].mt2_);
				  write_floats(w,var_SPV_chllers[j].of_);
				  write_floats(w,var_SPV_chllers[j].mult_);
			  }
		      // The trailer fields are not at the end of the file: the SPV entries 8 to 10,
		      // bacnet_vars, the extra input columns 12 to 16 and output column 5 were appended
		      // after this block, so a reader must follow exactly this sequence and never regroup
		      // entries by array.
		      write_UINT16(w, SerialModbus.sample_period);
			  write_UINT16(w, SerialModbus.sample_web);
			  // The chiller count is copied from the supervisor just before writing, so
			  // amount_chillers changes as a side effect of saving.
			  amount_chillers=supervisor.cant_chiller;
			  write_UINT16(w,amount_chillers);
			  write_UINT16(w, user_id_chiller);
			  rl=web_url_chiller.length();
			  // Capped at 99 so the length byte plus text fits the 100-byte block written below;
			  // webbuffer must already hold at least 100 bytes, or an exception is raised and the
			  // save is reported as failed.
			  if(rl>99)rl=99;
			  webbuffer[0]=(byte)rl;
			  for(i=0;i<rl;i++)webbuffer[i+1]=(byte)web_url_chiller.charAt(i);
			  for(i=0;i<100;i++)w.writeByte(webbuffer[i]);

			  rl=ipmaster.length();
			  // Capped at 19 for the 20-byte block; ipmasteradress must hold at least 20 bytes.
			  if(rl>19)rl=19;
			  ipmasteradress[0]=(byte)rl;
			  for(i=0;i<rl;i++)ipmasteradress[i+1]=(byte)ipmaster.charAt(i);
			  for(i=0;i<20;i++)w.writeByte(ipmasteradress[i]);

			  write_floats(w,offset_oa);
			  write_UINT16(w,sta_on);
			  write_UINT16(w,sta_off);
			  write_UINT16(w,ala_on);
			  write_UINT16(w,ala_off);

			// Only SPV entries 8 to 10 go here; entries 0 to 7 were written before the trailer, so
			// the full SPV array is needed with at least 11 elements.
			for (j=0;j<3;j++) {
				w.writeByte((int) var_SPV_chllers[j+8].direccion);
				rl=var_SPV_chllers[j+8].namevar.length();
				if (rl>30)rl=30;
				objname[0]=(byte)rl;
				for (k=0;k<rl;k++)objname[k+1]=(byte)var_SPV_chllers[j+8].namevar.charAt(k);
				for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				rl=var_SPV_chllers[j+8].bac_add.length();
				if (rl>20)rl=20;
				Devaddress[0]=(byte)rl;
				for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_SPV_chllers[j+8].bac_add.charAt(k);
				for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				write_UINT16(w,(int)var_SPV_chllers[j+8].Devport);
				w.writeByte((int)var_SPV_chllers[j+8].prot);
				for (k=0;k<4;k++) w.writeByte((int)var_SPV_chllers[j+8].objident[k]);
				write_UINT16(w,(int)var_SPV_chllers[j+8].objtype);
				write_UINT16(w,(int)var_SPV_chllers[j+8].iniadd_);
				write_UINT16(w,(int)var_SPV_chllers[j+8].df_);
				write_UINT16(w,(int)var_SPV_chllers[j+8].fr_);
				write_UINT16(w, (int) var_SPV_chllers[j + 8].fw_);
				write_floats(w, var_SPV_chllers[j+8].mt1_);
				write_floats(w,var_SPV_chllers[j+8].mt2_);
				write_floats(w,var_SPV_chllers[j+8].of_);
				write_floats(w,var_SPV_chllers[j+8].mult_);
			}
			// bacnet_vars records are shorter than the others: no direccion, no prot, and none of
			// the UINT16 or float scaling fields, only name, address, Devport, objident and
			// objtype.
			for(j=0;j<20;j++){
				rl=bacnet_vars[j].namevar.length();
				if (rl>30)rl=30;
				objname[0]=(byte)rl;
				for (k=0;k<rl;k++)objname[k+1]=(byte)bacnet_vars[j].namevar.charAt(k);
				for (k=0;k<31;k++) w.writeByte((int) objname[k]);
				//enviar caracteres de direccion bac_addr
				rl=bacnet_vars[j].bac_add.length();
				if (rl>20)rl=20;
				Devaddress[0]=(byte)rl;
				for (k=0;k<rl;k++)Devaddress[k+1]=(byte)bacnet_vars[j].bac_add.charAt(k);
				for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
				write_UINT16(w,(int)bacnet_vars[j].Devport);
				for (k=0;k<4;k++) w.writeByte((int) bacnet_vars[j].objident[k]);
				write_UINT16(w,(int)bacnet_vars[j].objtype);
			}
			for(i=0;i<4;i++)	
				for(j=0;j<4;j++){
					w.writeByte((int) var_in_chllers[i][j+12].direccion);
					rl=var_in_chllers[i][j+12].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][j+12].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_in_chllers[i][j+12].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][j+12].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_in_chllers[i][j+12].Devport);
					w.writeByte((int) var_in_chllers[i][j+12].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][j+12].objident[k]);
					write_UINT16(w,(int) var_in_chllers[i][j+12].objtype);
					write_UINT16(w,(int) var_in_chllers[i][j+12].iniadd_);
					write_UINT16(w,(int) var_in_chllers[i][j+12].df_);
					write_UINT16(w,(int)var_in_chllers[i][j+12].fr_);
					write_UINT16(w,(int) var_in_chllers[i][j+12].fw_);
					write_floats(w,var_in_chllers[i][j+12].mt1_);
					write_floats(w,var_in_chllers[i][j+12].mt2_);
					write_floats(w,var_in_chllers[i][j+12].of_);
					write_floats(w,var_in_chllers[i][j+12].mult_);
				}
				// chillers_numbers must hold at least four bytes.
				for(i=0;i<4;i++)w.writeByte(chillers_numbers[i]);
				write_floats(w,val_voltage);
				write_floats(w,val_factor);
				rl=city.length();
				// Capped at 49 for the 50-byte block; city_name must hold at least 50 bytes.
				if(rl>49)rl=49;
				city_name[0]=(byte)rl;
				for(i=0;i<rl;i++)city_name[i+1]=(byte)city.charAt(i);
				for(i=0;i<50;i++)w.writeByte(city_name[i]);

				// The dlen, dadr, dnet and apdu block covers input columns 0 to 15, while column
				// 16 gets its own full record below with these four fields inline, so column 16
				// appears exactly once in both layouts.
				for(i=0;i<4;i++)for(j=0;j<16;j++){
					w.writeByte(var_in_chllers[i][j].dlen);
					w.writeByte(var_in_chllers[i][j].dadr);
					write_UINT16(w,var_in_chllers[i][j].dnet);
					write_UINT16(w,var_in_chllers[i][j].apdu);
				}
				for(i=0;i<4;i++)for(j=0;j<5;j++){
					w.writeByte(var_out_chllers[i][j].dlen);
					w.writeByte(var_out_chllers[i][j].dadr);
					write_UINT16(w,var_out_chllers[i][j].dnet);
					write_UINT16(w,var_out_chllers[i][j].apdu);
				}
				for(j=0;j<19;j++){
					w.writeByte(var_seq_chllers[j].dlen);
					w.writeByte(var_seq_chllers[j].dadr);
					write_UINT16(w,var_seq_chllers[j].dnet);
					write_UINT16(w, var_seq_chllers[j].apdu);
				}

				// SPV here runs to 11 entries, 0 to 10, matching the two earlier SPV passes of 8
				// and 3 records.
				for(j=0;j<11;j++){
					w.writeByte(var_SPV_chllers[j].dlen);
					w.writeByte(var_SPV_chllers[j].dadr);
					write_UINT16(w,var_SPV_chllers[j].dnet);
					write_UINT16(w,var_SPV_chllers[j].apdu);
				}

				for(j=0;j<20;j++){
					w.writeByte(bacnet_vars[j].dlen);
					w.writeByte(bacnet_vars[j].dadr);
					write_UINT16(w,bacnet_vars[j].dnet);
					write_UINT16(w,bacnet_vars[j].apdu);
				}

				for(i=0;i<4;i++){
					w.writeByte((int) var_in_chllers[i][16].direccion);
					rl=var_in_chllers[i][16].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][16].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_in_chllers[i][16].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][16].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_in_chllers[i][16].Devport);
					w.writeByte((int) var_in_chllers[i][16].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][16].objident[k]);
					write_UINT16(w,(int) var_in_chllers[i][16].objtype);
					write_UINT16(w,(int) var_in_chllers[i][16].iniadd_);
					write_UINT16(w,(int) var_in_chllers[i][16].df_);
					write_UINT16(w,(int)var_in_chllers[i][16].fr_);
					write_UINT16(w,(int) var_in_chllers[i][16].fw_);
					write_floats(w,var_in_chllers[i][16].mt1_);
					write_floats(w,var_in_chllers[i][16].mt2_);
					write_floats(w,var_in_chllers[i][16].of_);
					write_floats(w,var_in_chllers[i][16].mult_);

					w.writeByte(var_in_chllers[i][16].dlen);
					w.writeByte(var_in_chllers[i][16].dadr);
					write_UINT16(w,var_in_chllers[i][16].dnet);
					write_UINT16(w,var_in_chllers[i][16].apdu);
				}

				for(i=0;i<4;i++){
					w.writeByte((int) var_out_chllers[i][5].direccion);
					rl=var_out_chllers[i][5].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_out_chllers[i][5].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_out_chllers[i][5].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_out_chllers[i][5].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_out_chllers[i][5].Devport);
					w.writeByte((int) var_out_chllers[i][5].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_out_chllers[i][5].objident[k]);
					write_UINT16(w,(int) var_out_chllers[i][5].objtype);
					write_UINT16(w,(int) var_out_chllers[i][5].iniadd_);
					write_UINT16(w,(int) var_out_chllers[i][5].df_);
					write_UINT16(w,(int)var_out_chllers[i][5].fr_);
					write_UINT16(w,(int) var_out_chllers[i][5].fw_);
					write_floats(w,var_out_chllers[i][5].mt1_);
					write_floats(w,var_out_chllers[i][5].mt2_);
					write_floats(w,var_out_chllers[i][5].of_);
					write_floats(w,var_out_chllers[i][5].mult_);

					w.writeByte(var_out_chllers[i][5].dlen);
					w.writeByte(var_out_chllers[i][5].dadr);
					write_UINT16(w,var_out_chllers[i][5].dnet);
					write_UINT16(w,var_out_chllers[i][5].apdu);
				}

				// Units are written last, one byte per entry, in the same array order as the dlen
				// blocks: input 16 columns, output 5, seq 19, SPV 11, bacnet_vars 20. Input column
				// 16 and output column 5 carry no unit byte.
				for(i=0;i<4;i++)for(j=0;j<16;j++){
					w.writeByte(var_in_chllers[i][j].unit);}
				for(i=0;i<4;i++)for(j=0;j<5;j++){
					w.writeByte(var_out_chllers[i][j].unit);}
				for(j=0;j<19;j++)w.writeByte(var_seq_chllers[j].unit);
				for(j=0;j<11;j++)w.writeByte(var_SPV_chllers[j].unit);
				for(j=0;j<20;j++)w.writeByte(bacnet_vars[j].unit);

				// The pending-save flag is cleared only when every field has been written; on
				// failure it stays set and haybacnet is cleared instead.
				salva_bacnet=false;
				SerialModbus.put_errors("Saved bacnet gcop file");

			} catch (IOException e) {
				haybacnet=false;
				SerialModbus.put_errors("Error writing bacnet gcop file");

			}catch (Exception e) {
				haybacnet=false;
				SerialModbus.put_errors("Error writing bacnet gcop file");

			}
			finally { 
		        // Closing flushes the buffered stream, so bytes written before a failure still
		        // reach the file. An IOException from close itself is caught by the outer
		        // handlers.
		        w.close();
		      }
		    }catch (FileNotFoundException e) {
				SerialModbus.put_errors("Error writing bacnet gcop file, saving File");}
			  catch (Exception e) {
				SerialModbus.put_errors("Error writing bacnet gcop file, saving File");}
	  }

}
