package android_serialport_api.gcop_optimizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialModbus {

	public static int Devport_wn;
	public static File FILE_MAXDEM;
	public static File FILE_MODBUS;
	public static int dm_Devport_kw;
	public static int dm_apdu_kw;
	public static byte dm_dadr_kw;
	public static byte dm_dlen_kw;
	public static int dm_dnet_kw;
	public static String dm_ip_add_kw;
	public static int dm_objtype_kw;
	public static byte dm_prot_kw;
	public static String ip_add_wn;
	public static byte prot_wn;

	public static byte wn_add = 0;
	public static int vel=9600;
	public static byte parity=0;
	public static byte StopBits=0;
	public static byte [] numplc=new byte[8];
	public static boolean[] meter_defined=new boolean[8];
	static boolean wn_defined=false;
	
	public static byte dm_direccion=0; 
	public static int  dm_iniadd_kw=1169;  
	public static int dm_df_kw=2;
	public static int dm_fr_kw=0;
	public static float dm_mt1_kw=1.0F;        
	public static float dm_mt2_kw=65536.0F;       
	public static float dm_of_kw=0.0F;
	public static byte dm_enabled_kw=1;
	public static int dm_reset_reg=1621;
	public static byte dm_reset_day=1;
	public static byte dm_tcalc=1;
	public  static float maxdem=0.0F;
	
	
	public static byte [] dm_objname_kw=new byte[31];
	public static byte [] dm_objident_kw=new byte[4];
	static boolean dm_defined=false;
	
public static  int [] iniadd_kwh= new int[8];
public static  int [] df_kwh= new int[8];
public static  int [] fr_kwh= new int[8];
public static  float [] mt1_kwh= new float[8];
public static  float [] mt2_kwh= new float[8];
public static  float [] of_kwh= new float[8];
public static  float [] mod_kwh= new float[8];
public static  int [] aw_kwh = new int[8];

public static byte [][] objname_kwh;
public static byte [][] objident_kwh;
public static int [] objtype_kwh;
public static int [] Devport_kwh;
public static int [] dnet_kwh;
public static byte [] dlen_kwh;
public static int [] apdu_kwh;
public static byte [] dadr_kwh;
public static String []ip_add_kwh;
public static byte [] prot_kwh;

public static  int [] iniadd_kw;
public static  int [] df_kw;
public static  int [] fr_kw;
public static  float [] mt1_kw;
public static  float [] mt2_kw;
public static  float [] of_kw;
public static  byte [] enabled_kw;
public static  float [] mult_cons;
public static  float [] mult_demand;

public static  byte [][] objname_kw;
public static byte [][] objident_kw;
public static int [] objtype_kw;
public static int [] Devport_kw;
public static String []ip_add_kw;
public static int [] dnet_kw;
public static byte [] dlen_kw;
public static int [] apdu_kw;
public static byte [] dadr_kw;
public static byte [] prot_kw;

// length-prefixed address buffer: [0] = length, then the characters
static byte [] Devaddress;

/*OPTIMIZATION System Variables*/
public static float valdem; //[kw] Demanda parcial
static boolean [] isdemand;  //there is kws to calculate demand
static boolean haymodbus; //se halla logrado leer archivo modbus
static long lastticks; 
public static int maxdem_period;
static float maxdem_calc;
public static int dem_period_port;
static byte[]webbuffer;
public static int sample_period;
public static int sample_web;
public static int user_id;
public static int moxa_id;

public static String web_url;
public static float demand_limit;
static long start_alarm;


public static byte wn_web_send;
static String ipmaster;
static byte [] ipmasteradress;
static boolean check_stations;
static boolean slave_available;
static boolean send_master_meters_moxa;
static boolean send_master_maxdem;
static boolean salva_modbus;
static float[] max_consumo;
static boolean pon_serial;

/**
 * Restores the maximum-demand state saved by write_maxdem: two floats then two longs, in the same
 * order. Read or close errors are swallowed, so a missing or short file leaves the previous values
 * in place.
 */
static void read_maxdem(){
	try{
		if(FILE_MAXDEM.exists()){
			DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_MAXDEM.toString())));
			try{
				valdem=r.readFloat();
				maxdem_calc=r.readFloat();
				lastticks=r.readLong();
              start_alarm=r.readLong(); 
				}catch (IOException e)
				{}catch (java.lang.RuntimeException e)
                  {}finally{
                 // This runs in finally, so maxdem takes maxdem_calc whenever dm_tcalc>0, even if
                 // the read stopped partway and maxdem_calc still holds its earlier value.
                 if(dm_tcalc>0)maxdem=maxdem_calc;
                     r.close();
				}
		}
		}
	catch (java.io.FileNotFoundException e)
	{}
	catch (java.io.IOException | java.lang.RuntimeException e){}
	}


/**
 * The field order here must stay identical to read_maxdem, since the file has no tags or lengths.
 */
static void write_maxdem(){
	try{
		DataOutputStream w= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_MAXDEM.toString())));
		try {
			    w.writeFloat(valdem);
				w.writeFloat(maxdem_calc);
				w.writeLong(lastticks);
              w.writeLong(start_alarm);
              // This flag is set once all four values are buffered, before close flushes them, so
              // it is raised even if the flush later fails.
              if(slave_available)send_master_maxdem=true; //cuando se escriba el archivo
	} catch (IOException |java.lang.RuntimeException e)
	{} finally{
		w.close();
	}
	} catch (java.io.FileNotFoundException e)
	{}
	catch (java.io.IOException |java.lang.RuntimeException e){}
}

/**
 * Parses FILE_MODBUS positionally. Every field must be read in exactly the order write_modbus
 * writes it, or all later fields shift. The arrays filled here must already be allocated.
 */
public static void read_modbus(){
	try{
		
		// pon_serial is only ever set true below, when any meter, the demand object or the master
		// uses serial protocol 0 with a nonzero address. Clearing it first makes it reflect only
		// this file.
		pon_serial=false; //solo la mira si es posititvo
		int k;
		// haymodbus starts true and is cleared on any outer read error or a missing file.
		haymodbus=true;
		if(FILE_MODBUS.exists()){
			// Addresses are zeroed first, so if the read fails partway, meters not yet read count
			// as having no serial address.
			for(k=0;k<8;k++)numplc[k]=0;  //NO PLCs available                                                             
			DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_MODBUS.toString())));
			try {
                       //CONFIGURACION SERIAL  
                vel=read_UINT16(r);
				parity=r.readByte();
				StopBits=r.readByte(); 
                //KWHS 
				for (int i=0;i<8;i++)  //CONFIGURACON DE 8 MEDIDORES --------- >KWHS
				{
                numplc[i]=r.readByte();
                 iniadd_kwh[i]=read_UINT16(r);
				 df_kwh[i]=read_UINT16(r);
                 fr_kwh[i]=read_UINT16(r);
				 mt1_kwh[i]=read_floats(r);
				 mt2_kwh[i]=read_floats(r);
				 of_kwh[i]=read_floats(r);
				 mod_kwh[i]=read_floats(r);
					aw_kwh[i]=read_UINT16(r);       //INT 
                   //KWS   
				 iniadd_kw[i]=read_UINT16(r);	
				 df_kw[i]=read_UINT16(r);
				 fr_kw[i]=read_UINT16(r);
	 mt1_kw[i]=read_floats(r);
	 mt2_kw[i]=read_floats(r);
     of_kw[i]=read_floats(r);
	 enabled_kw[i]=r.readByte();
                }
				//monitoring server parameters                     
				sample_period=read_UINT16(r);
				sample_web=read_UINT16(r);
				user_id=read_UINT16(r);
				moxa_id=read_UINT16(r);
				for(int i=0;i<100;i++)
				webbuffer[i]=r.readByte();  //web_url
				// webbuffer[0] is the string length and the characters follow it. The length is a
				// signed byte, but write_modbus caps it at 99, so it stays positive.
				int j=webbuffer[0];
				
			
	String s="";
	// Each byte is widened to a char, so only single-byte characters come back as written.
	for(int i=0;i<j;i++){s+=(char)webbuffer[i+1];}	//recuperando el string de la URL
	web_url=s;
	for(k=0;k<8;k++)
	{
		mult_cons[k]=read_floats(r);
		mult_demand[k]=read_floats(r);
	}
	//NOW MAXIMU DEMAND REGISTERS CONFIGURATION
	dm_direccion=r.readByte();
	dm_iniadd_kw=read_UINT16(r);
	dm_df_kw=read_UINT16(r);   //following 2 registers format 
	dm_fr_kw=read_UINT16(r);
	dm_mt1_kw=read_floats(r);
	dm_mt2_kw=read_floats(r);
	dm_of_kw=read_floats(r);
    dm_enabled_kw=r.readByte();
	dm_reset_reg=read_UINT16(r);        //Integer number of register*
	dm_reset_day=r.readByte();
	dm_tcalc=r.readByte();          //1 para calcular siempre
	
maxdem_period=read_UINT16(r);
dem_period_port=read_UINT16(r);
demand_limit=read_floats(r);

//Main master  switchs WEB
    wn_web_send=r.readByte(); 
	wn_add=r.readByte();
	for(int i=0;i<20;i++)
	{
		ipmasteradress[i]=r.readByte(); 
	}
	
				//Decodificar IP address	
				j=ipmasteradress[0]; //leyendo el primero como longitud
				s="";
				for(int i=0;i<j;i++){s+=(char)ipmasteradress[i+1];}	
				if(!s.equals(ipmaster))
				{   
					ipmaster=s;
				}
				// A blank master address turns off station checking. Any other value turns it on.
				if(ipmaster.trim().equals("")){
					check_stations = false;
				}
				else
				{
					check_stations = true;
				}
				
               //kwh
for(k=0;k<8;k++){max_consumo[k]=read_floats(r);}

for(int i=0;i<8;i++)
{						//objects' names
                     for(k=0;k<31;k++)
                  objname_kwh[i][k]=r.readByte();
                     for(k=0;k<4;k++)
                    objident_kwh[i][k]=r.readByte();
				   objtype_kwh[i]=read_UINT16(r);
				   Devport_kwh[i]=read_UINT16(r);
					prot_kwh[i]=r.readByte();
				   // Protocol 0 is serial. A serial meter only counts as serial when its address
				   // byte is nonzero.
				   if(numplc[i]!= 0 && prot_kwh[i]==0)pon_serial=true; //meter puesto por puerto serial
				   // Devaddress is a 21-byte block: one length byte and up to 20 characters.
				   for(k=0;k<21;k++)
					{Devaddress[k]=0;
					Devaddress[k]=r.readByte();
					}
               
				  s="";
				  if((prot_kwh[i]==0 && numplc[i]!=0)|| (prot_kwh[i]>0 && Devaddress[0]>6)) //MODBUS_RTU o TCP
					meter_defined[i]=true; //este kwh se puede leer
				  else meter_defined[i]=false;
				  for(k=0;k<Devaddress[0];k++)
				  { 
					  s+=(char)Devaddress[k+1];
				  }
				  ip_add_kwh[i]=s;
					//KWS
				for(k=0;k<31;k++)
				{
				objname_kw[i][k]=r.readByte();
				 }
				 for(k=0;k<4;k++)
				{
					objident_kw[i][k]=r.readByte();
				}
			
				objtype_kw[i]=read_UINT16(r);
				Devport_kw[i]=read_UINT16(r);
				prot_kw[i]=r.readByte();
				if(numplc[i]!= 0  && prot_kw[i]==0)pon_serial=true;  //meter con addr serial
				for(k=0;k<21;k++)
				{
					Devaddress[k]=0;
				Devaddress[k]=r.readByte();
				}
				s="";
				for(k=0;k<Devaddress[0];k++){s+=(char)Devaddress[k+1];} //KW
				ip_add_kw[i]=s;
				// Demand is flagged only for readable meters whose kW channel is enabled. Nothing
				// here clears the flag for meters that fail this test.
				if(meter_defined[i] && enabled_kw[i]>0) //meter definido y kw habilitado
					isdemand[i]=true;
				
				}			//KW Maximum Demand Calculation Configuration				 
					for(k=0;k<31;k++)  
					dm_objname_kw[k]=r.readByte();
					for(k=0;k<4;k++)
					dm_objident_kw[k]=r.readByte();
					dm_objtype_kw=read_UINT16(r);
					dm_Devport_kw=read_UINT16(r);
                    dm_prot_kw=r.readByte();
					if(dm_direccion!= 0  && dm_prot_kw==0)pon_serial=true;  	//meter con addr serial
					for(k=0;k<21;k++)
				{
					Devaddress[k]=0;
				Devaddress[k]=r.readByte();
				}
				// The demand object uses the same readability rule as the meters, keyed on
				// dm_direccion instead of numplc.
				if((dm_prot_kw==0 && dm_direccion!=0)|| (dm_prot_kw>0 && Devaddress[0]>6)) //MODBUS_RTU o TCP
					dm_defined=true; //este kw se puede leer
				else dm_defined=false;	
				s="";
				for(k=0;k<Devaddress[0];k++){ s+=(char)Devaddress[k+1];} //IP_ADD
				dm_ip_add_kw=s;
				//WN MASTER PARAMETERS
				     Devport_wn=read_UINT16(r);
                     prot_wn=r.readByte();
				if(wn_add!= 0 && prot_wn==0)pon_serial=true;  //meter por serial
				for(k=0;k<21;k++)
                 {
                	 Devaddress[k]=0;
                 Devaddress[k]=r.readByte();
                 }
				// The master uses the same rule, keyed on wn_add. && binds tighter than ||, so
				// this matches the parenthesised form above.
				if(prot_wn==0 && wn_add!=0 || prot_wn>0 && Devaddress[0]>6) //MODBUS_RTU o TCP
					 wn_defined=true; //este s se puede leer
				 else 					 wn_defined=false;
			
				 s="";
                 for(k=0;k<Devaddress[0];k++)
                 { s+=(char)Devaddress[k+1];}
                ip_add_wn=s;

                // The router block sits at the end of the file and has its own try. If a file
                // lacks it, an error is logged while haymodbus stays true and all earlier fields
                // are kept.
                try{
            for (int i=0;i<8;i++)  //CONFIGURACON DE 8 MEDIDORES
                {
                dlen_kwh[i]=r.readByte();   //KWHS
                dadr_kwh[i]=r.readByte();
                dnet_kwh[i]=read_UINT16(r);
                apdu_kwh[i]=read_UINT16(r);
                dlen_kw[i]=r.readByte();
                dadr_kw[i]=r.readByte();
                dnet_kw[i]=read_UINT16(r);
                apdu_kw[i]=read_UINT16(r);
                }
				dm_dlen_kw=r.readByte();   //KW-MAXIMUM DEMAND OBJECT
				dm_dadr_kw=r.readByte();
				dm_dnet_kw=read_UINT16(r);
                dm_apdu_kw=read_UINT16(r);
                }
                catch(IOException e)
                { 
                	put_errors("Router Parameters NOT found for M & V ");
                }
                catch(Exception e)
                {
                	put_errors("Router Parameters NOT found for M & V ");
                }
			
			} catch (java.io.IOException|java.lang.RuntimeException e){ haymodbus=false; put_errors("Error reading modbus file");} finally{
				r.close();
			}
			}
		else {put_errors("Modbus Configuration File not found yet. Please configurate modbus points");
		haymodbus=false;}
	} catch (java.io.FileNotFoundException e){put_errors("Error reading modbus file, searching File"); haymodbus=false;}
	catch (java.io.IOException e){put_errors("Error reading modbus file, searching File"); haymodbus=false;}
}  

/**
 * Writes the layout that read_modbus expects, field for field. Any change here needs the matching
 * change there, or older files will misparse.
 */
public static void write_modbus(){
	try {
		DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_MODBUS.toString())));
		
		try {
			   // CONFIGURACIONES SERIAL
			write_UINT16(w,vel);  //WORD
			w.writeByte(parity);  //BYTE
			w.writeByte(StopBits); 
			int rl;  //RED LENGTH
			for (int i=0;i<8;i++)
				{	// CONFIGURACION DE 8 MEDIDORES KWHS
				w.writeByte(numplc[i]); //BYTE
				write_UINT16(w,iniadd_kwh[i]);  //WORD
				write_UINT16(w,df_kwh[i]);
				write_UINT16(w,fr_kwh[i]);
				write_floats(w, mt1_kwh[i]);          //MT1
				write_floats(w, mt2_kwh[i]);         //MT2
				write_floats(w,of_kwh[i]);
				write_floats(w,mod_kwh[i]);
				write_UINT16(w,aw_kwh[i]);
				//kw
				write_UINT16(w,iniadd_kw[i]);
				write_UINT16(w,df_kw[i]);
				write_UINT16(w,fr_kw[i]);
				 write_floats(w, mt1_kw[i]);
				 write_floats(w, mt2_kw[i]);
				 write_floats(w, of_kw[i]);
				w.writeByte(enabled_kw[i]); //BYTE
			}
			//Web Server : monitoring parameters
		write_UINT16(w, sample_period);
		write_UINT16(w, sample_web);
		write_UINT16(w,user_id);
		write_UINT16(w, moxa_id);
		rl= web_url.length();
		// The cap of 99 keeps the length byte plus the text within the 100-byte buffer. Bytes past
		// the length are written as they stand, and the reader ignores them.
		if(rl > 99)rl=99;
		webbuffer[0]=(byte)rl;  //longitud
		for(int i=0; i<rl;i++){
			// Casting a char to a byte keeps only its low 8 bits.
			webbuffer[i+1]=(byte)web_url.charAt(i); //save string
		}
		for(int i=0;i<100;i++)
		{
			w.writeByte(webbuffer[i]);       //enviando el buffer de 100
		}
		int k;
		for(k=0;k<8;k++)
		{
			write_floats(w, mult_cons[k]);
			write_floats(w,mult_demand[k]);
		}
	
	
 //NOW MAXIMU DEMAND REGISTERS CONFIGURATION
		w.writeByte(dm_direccion);
		 write_UINT16(w, dm_iniadd_kw);
		 write_UINT16(w, dm_df_kw);   //following 2 registers format 
		 write_UINT16(w, dm_fr_kw);
		 write_floats(w, dm_mt1_kw);
		 write_floats(w, dm_mt2_kw);
		 write_floats(w, dm_of_kw);
    w.writeByte(dm_enabled_kw);
		 write_UINT16(w,dm_reset_reg);        //Integer number of register*
		 w.writeByte(dm_reset_day);
		 w.writeByte(dm_tcalc);          //1 para calcular siempre o 0 no calcular
		 write_UINT16(w, maxdem_period);
		 write_UINT16(w,dem_period_port);
		 write_floats(w, demand_limit);
   
        w.writeByte(wn_web_send);
	w.writeByte(wn_add);	
	rl= ipmaster.length();
	// The cap of 19 leaves room for the length byte in the 20-byte buffer.
	if(rl > 19) rl=19; //only fill 19 elements
	ipmasteradress[0]=(byte) rl;
	for(int i=0;i<rl;i++)
	{
	ipmasteradress[i+1]=(byte) ipmaster.charAt(i);
	}
	for(int i=0;i<20;i++)
		{
		w.writeByte(ipmasteradress[i]);  //enviando el buffer de 20 incluyendo longitud   
	}
	// Both flags change here, before the remaining sections are written and flushed. A later write
	// failure still leaves salva_modbus cleared.
	salva_modbus=false;   //acabe de escribir el modbus
	 if(slave_available)send_master_meters_moxa=true; //enviar los parametros a todos los esclavos
	
   for(int i=0;i<8;i++)
	 { 
		write_floats(w, max_consumo[i]);
	 }
     //KW-KWH
	for(int i=0;i<8;i++)
	{	   // KWHS
		for(k=0;k<31;k++)  
		w.writeByte(objname_kwh[i][k]);
		for(k=0;k<4;k++)
		w.writeByte(objident_kwh[i][k]);
	    write_UINT16(w, objtype_kwh[i]);
		write_UINT16(w,Devport_kwh[i]);		
		w.writeByte(prot_kwh[i]);
	    {
		rl= ip_add_kwh[i].length();
		// The cap of 20 fits the address into 21 bytes with the length byte first. Devaddress is
		// shared, so bytes past rl come from the previous address. Readers stop at the length.
		if(rl > 20) rl=20;
		Devaddress[0]=(byte)rl;
		for(k=0;k<rl;k++){
			Devaddress[k+1]=(byte)ip_add_kwh[i].charAt(k);
		}for(k=0;k<21;k++)
		{
			w.writeByte(Devaddress[k]);  //enviando el buffer de 21
		}

	    }
	   //KW
		for(k=0;k<31;k++)
		{
			w.writeByte(objname_kw[i][k]);
		}
		for(k=0;k<4;k++){
			w.writeByte(objident_kw[i][k]);
		}
		write_UINT16(w,objtype_kw[i]);
		write_UINT16(w,Devport_kw[i]);
		w.writeByte(prot_kw[i]);
	  { 
		rl= ip_add_kw[i].length();
		if(rl > 20) rl=20;
		Devaddress[0]=(byte)rl;
		for(k=0;k<rl;k++)
			{
			Devaddress[k+1]=(byte)ip_add_kw[i].charAt(k);
			}
		for(k=0;k<21;k++){
			w.writeByte(Devaddress[k]);  //enviando el buffer de 21
		}
	  }
	}
	//KW MAXIMUM DEMAND OBJECT PARAMETERS
	 for(k=0;k<31;k++)  
	 {
		 w.writeByte(dm_objname_kw[k]);
	 }
		for(k=0;k<4;k++)
		{
			w.writeByte(dm_objident_kw[k]);	
}
		write_UINT16(w,dm_objtype_kw); 
		write_UINT16(w,dm_Devport_kw);
     w.writeByte(dm_prot_kw); 
	{
	  rl= dm_ip_add_kw.length();
	  if(rl > 20) rl=20;
	  Devaddress[0]=(byte)rl;
	  for(k=0;k<rl;k++){
		Devaddress[k+1]=(byte)dm_ip_add_kw.charAt(k);
	   }
	  for(k=0;k<21;k++)
	  {
	   w.writeByte(Devaddress[k]);  //enviando el buffer de 21
	  }
	 }
	//WN-MASTER PARAMETERS
	write_UINT16(w,Devport_wn);
	w.writeByte(prot_wn); 
    {
	rl= ip_add_wn.length();
	if(rl > 20) rl=20;
	Devaddress[0]=(byte)rl;
	for(k=0;k<rl;k++)
		{
         Devaddress[k+1]=(byte)ip_add_wn.charAt(k);
		}
	for(k=0;k<21;k++)
	{
         w.writeByte(Devaddress[k]);  //enviando el buffer de 21
	}
   	}
	 
	// The router parameters go last so that read_modbus can treat them as optional.
	for(int i=0;i<8;i++)
	{   
        w.writeByte(dlen_kwh[i]);
		w.writeByte(dadr_kwh[i]);
		 write_UINT16(w, dnet_kwh[i]);
		write_UINT16(w, apdu_kwh[i]);	
        w.writeByte(dlen_kw[i]);
		w.writeByte(dadr_kw[i]);
		write_UINT16(w, dnet_kw[i]);
		write_UINT16(w, apdu_kw[i]);	
	}
  		w.writeByte(dm_dlen_kw);
		w.writeByte(dm_dadr_kw);
		 write_UINT16(w, dm_dnet_kw);
		 write_UINT16(w,dm_apdu_kw);	
		
	}catch (java.io.FileNotFoundException e){put_errors("Error writing modbus file");}
	catch (java.io.IOException |java.lang.RuntimeException e){put_errors("Error writing modbus file");}
	finally{
		// close flushes the buffered stream. A failure here reaches the outer catch and is logged
		// as a save error.
		w.close();
	}
	} catch (java.io.IOException e){put_errors("Error writing modbus file, saving File");}
	catch (java.lang.RuntimeException e){}
}

	
 
}
