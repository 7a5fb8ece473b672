package android_serialport_api.gcop_optimizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the GCOP BACnet point configuration from a binary file into static tables shared with the
 * rest of the program. Every read depends on the one before it, so the file layout is purely
 * positional.
 */
public class Bacnet_GCOP 

{

	public static File FILE_BACNET;
	static byte objname[]= new byte[31];
	static byte Devaddress[]= new byte[21];
	static tobject_data var_in_chllers [][];
	static tobject_data var_out_chllers [][];
	static tobject_data var_opt_chllers[][];
	static tobject_data var_seq_chllers [];
	static tobject_data var_SPV_chllers [];
	static int amount_chillers;
	static  tobject_data bacnet_vars[];
	static Boolean defined_bacnet_vars;
	static tsupervisor supervisor;
	static float offset_oa;
	static int user_id_chiller;
	static  byte  webbuffer [];
	static String ipmaster;
	static byte  ipmasteradress [];
	static byte city_name [];
	static boolean check_stations;
	static boolean haybacnet;
	static String web_url_chiller;
	static boolean plant_control;
	static short sta_on;
	static short sta_off;
	static short ala_on;
	static short ala_off;
	static Boolean write_single_on[];

 
	static byte []chillers_numbers;
	static float val_voltage;
	static float val_factor;
	static String city; // variable que contiene la ciudad
	static boolean defined_run[];
	static public boolean is_consumption; // esta variable determina si se toma el consumo 
	static boolean run_chillers; // esta variable es true cuando se tiene definido el estado de las maquinas

/**
 * The file is read strictly in sequence: 48 chiller inputs, 20 outputs, 20 partial-load outputs,
 * 19 sequence points and 8 SPV points, then plant scalars, then optional trailing sections.
 * Moving, adding or removing any read shifts every field after it.
 */
static void read_bacnet_gcop()
  {
	DataInputStream READER;
	int a;
	String dat="";
	int var_temp;
	
try{	
	boolean isconsumption=false;
	boolean runc=false;
	// This starts as true and is cleared only if the file is missing or an error escapes to the
	// outer catch blocks. Failures inside the guarded trailing sections leave it true.
	haybacnet= true;
	if(!FILE_BACNET.exists())
 	  {
	    SerialModbus.put_errors("Bacnet_GCOP Configuration File not found yet. Please configurate Bacnet points");
	    haybacnet = false;
	  }
	else
	 {
	  READER =   new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_BACNET.toString())) );	
	  try{
		
		// The first block is inputs 0..11 of each of the 4 chillers. Slots 12..15 and 16 are
		// filled by later sections, so the array needs at least 17 columns.
		for(a=0;a<4;a++)	
	   { for(int b=0;b<12;b++)
		 {
		 var_in_chllers[a][b].direccion=READER.readByte();
		 // The name field is always 31 bytes: a length byte followed by up to 30 characters. For
		 // example, bytes 3,'A','B','C',0,... give "ABC". Clearing each byte first has no effect
		 // because it is overwritten straight away.
		 for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		 dat=""; // nombre de la tabla bacnet	
		 int longitud = objname[0];
		     // Each byte becomes one char through a plain cast, so no charset decoding takes
		     // place.
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		 var_in_chllers[a][b].namevar=dat;
			 
         for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	     // The 21-byte device address uses the same layout: a length byte followed by up to 20
	     // characters. A zero length is the only thing that marks a point as undefined.
	     int longitud_bac = Devaddress[0];	 
		 if(longitud_bac!=0)
			 var_in_chllers[a][b].defined=true;
		 else
			 var_in_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud_bac;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_in_chllers[a][b].bac_add=dat;
		 var_in_chllers[a][b].Devport=read_UINT16( READER);
		 var_in_chllers[a][b].prot=READER.readByte();  // protocolo
		 for(int c=0;c< 4;c++)
		 var_in_chllers[a][b].objident[c]=READER.readByte();
		 var_in_chllers[a][b].objtype=read_UINT16( READER);
		 var_in_chllers[a][b].iniadd_=read_UINT16( READER);
		 var_in_chllers[a][b].df_=read_UINT16( READER);
		 var_in_chllers[a][b].fr_=read_UINT16( READER);
		 var_in_chllers[a][b].fw_=read_UINT16( READER);
		 var_in_chllers[a][b].mt1_=read_floats(READER);
		 var_in_chllers[a][b].mt2_=read_floats(READER);
		 var_in_chllers[a][b].of_=read_floats(READER);
		 var_in_chllers[a][b].mult_=read_floats(READER);
		 
		 // Consumption counts as configured if input 5 is defined for any one of the 4 chillers.
		 if (b==5 && var_in_chllers[a][b].defined) // preguntar si esta definida
			 isconsumption=true;
		 
	   }		 
	   }	 
		// This is published only after the whole input block is read. If the block fails part way,
		// the previous value stays.
		is_consumption=isconsumption;
        // leer outputs
		 for( a=0;a<4;a++)
		 {
		 // Each chiller has 5 outputs in this block. Output 5 is read later, in the setpoint
		 // capacity limit section.
		 for (int b=0;b<5;b++)
		 {var_out_chllers[a][b].direccion=READER.readByte();
		  for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		  dat=""; // nombre de la tabla bacnet	
		  int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		  var_out_chllers[a][b].namevar=dat;
		
		  for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	      longitud = Devaddress[0];	 
		 if(longitud!=0)
			 var_out_chllers[a][b].defined=true;
		 else
			 var_out_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_out_chllers[a][b].bac_add=dat;
		 var_out_chllers[a][b].Devport=read_UINT16( READER);
		 var_out_chllers[a][b].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_out_chllers[a][b].objident[c]=READER.readByte();
		 
		 var_out_chllers[a][b].objtype=read_UINT16( READER);
		 
		 var_out_chllers[a][b].iniadd_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].df_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].fr_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].fw_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].mt1_=read_floats(READER);
		 
		 var_out_chllers[a][b].mt2_=read_floats(READER);
		 
		 var_out_chllers[a][b].of_=read_floats(READER);
		 
		 var_out_chllers[a][b].mult_=read_floats(READER);
		 
		 }
		 
		
		// Output 1 decides whether the chiller's run state is defined. run_chillers becomes true
		// if any chiller has it.
		if(var_out_chllers[a][1].defined) // preguntar si esta definida la maquina en RUN
		 {
	      defined_run[a]=true;
	      runc=true;
		 }
		else
		 defined_run[a]=false;
		 
		 // write_single_on is the inverse of output 2 being defined. When output 2 is missing, the
		 // chiller is commanded on and off through a single point.
		 if(var_out_chllers[a][2].defined)
		   write_single_on[a]=false;
		 else
			 write_single_on[a]=true;

		 } 
		run_chillers=runc;
		// leer outputs operando en mods de carga parcial
		 for( a=0;a<4;a++)
		 {
		 for (int b=0;b<5;b++)
		 {var_opt_chllers[a][b].direccion=READER.readByte();
		  for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		  dat=""; // nombre de la tabla bacnet	
		  int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		  var_opt_chllers[a][b].namevar=dat;
		
		  for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	      longitud = Devaddress[0];	 
		 if(longitud!=0)
			 var_opt_chllers[a][b].defined=true;
		 else
			 var_opt_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_opt_chllers[a][b].bac_add=dat;
		 var_opt_chllers[a][b].Devport=read_UINT16( READER);
		 var_opt_chllers[a][b].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_opt_chllers[a][b].objident[c]=READER.readByte();
		 
		 var_opt_chllers[a][b].objtype=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].iniadd_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].df_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].fr_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].fw_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].mt1_=read_floats(READER);
		 
		 var_opt_chllers[a][b].mt2_=read_floats(READER);
		 
		 var_opt_chllers[a][b].of_=read_floats(READER);
		 
		 var_opt_chllers[a][b].mult_=read_floats(READER);
		 
		 }
		 } 
		
		 //********************** Leer Secuencia y Potencia de Chillers
		 for( a=0;a<19;a++)
		 {  var_seq_chllers[a].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_seq_chllers[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_seq_chllers[a].defined=true;
		  else
			 var_seq_chllers[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_seq_chllers[a].bac_add=dat;
		 var_seq_chllers[a].Devport=read_UINT16( READER);
		 var_seq_chllers[a].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_seq_chllers[a].objident[c]=READER.readByte();	 
		 var_seq_chllers[a].objtype=read_UINT16( READER);
		 var_seq_chllers[a].iniadd_=read_UINT16( READER);
		 var_seq_chllers[a].df_=read_UINT16( READER); 
		 var_seq_chllers[a].fr_=read_UINT16( READER);
		 var_seq_chllers[a].fw_=read_UINT16( READER);
		 var_seq_chllers[a].mt1_=read_floats(READER);
		 var_seq_chllers[a].mt2_=read_floats(READER);
		 var_seq_chllers[a].of_=read_floats(READER);
		 var_seq_chllers[a].mult_=read_floats(READER);
		 }
		 
		 // Only SPV points 0..7 are read here. Points 8..10 come later, so var_SPV_chllers needs
		 // at least 11 entries.
		 for( a=0;a<8;a++)
		 {  var_SPV_chllers[a].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_SPV_chllers[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_SPV_chllers[a].defined=true;
		  else
			 var_SPV_chllers[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_SPV_chllers[a].bac_add=dat;
		 var_SPV_chllers[a].Devport=read_UINT16( READER);
		 var_SPV_chllers[a].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_SPV_chllers[a].objident[c]=READER.readByte();	 
		 var_SPV_chllers[a].objtype=read_UINT16( READER);
		 var_SPV_chllers[a].iniadd_=read_UINT16( READER);
		 var_SPV_chllers[a].df_=read_UINT16( READER); 
		 var_SPV_chllers[a].fr_=read_UINT16( READER);
		 var_SPV_chllers[a].fw_=read_UINT16( READER);
		 var_SPV_chllers[a].mt1_=read_floats(READER);
		 var_SPV_chllers[a].mt2_=read_floats(READER);
		 var_SPV_chllers[a].of_=read_floats(READER);
		 var_SPV_chllers[a].mult_=read_floats(READER);
		 }
		 //*************************************************************
		 
		 if(var_seq_chllers[0].defined)	 
		 plant_control= true;
		 else
		 plant_control=false;
		
			 
		SerialModbus.sample_period =read_UINT16( READER);
		SerialModbus.sample_web =read_UINT16( READER);
		
		// cant_chiller is a byte, so counts above 127 wrap. For example, 300 becomes 44.
		amount_chillers = read_UINT16( READER);
		supervisor.cant_chiller=(byte)amount_chillers; 
		// This runs after amount_chillers is stored, so it sees the count from this file.
		check_sp_control();
		
	    user_id_chiller =read_UINT16( READER);
		 // The web URL is a fixed 100-byte field: a length byte followed by up to 99 characters.
		 for(a=0;a<100;a++)
		   webbuffer[a] =READER.readByte();
				 
			dat=""; // url web
	         var_temp = webbuffer[0];
		     for(int c =0 ;c<var_temp;c++)
	         dat=dat +((char)webbuffer[1+c]);
	         web_url_chiller=dat;
	         
	     // This field and the others that follow are each guarded on their own, so a shorter file
	     // still keeps everything read up to that point. On failure, the field keeps its previous
	     // value.
	     try{
	         // The master IP is a fixed 20-byte field with a length prefix. ipmaster is replaced
	         // only when the text differs.
	         for(a=0;a<20;a++)
			   ipmasteradress[a] =READER.readByte();	// direccion ip del master en la red	 
			 dat="";
			 var_temp = ipmasteradress[0];
		     for(int c =0 ;c<var_temp;c++)
	         dat=dat +((char)ipmasteradress[1+c]);
		     if(!dat.equals(ipmaster))
		    	 ipmaster=dat;
	     }
	     catch(IOException ex)
	     {}
	     catch(Exception ex)
	     {}
		      // para cualquier caso que sea en blanco no actualice los equipos de la tabla de estaciones
		     if(ipmaster.trim().equals("")) 
		    	check_stations=false;
		     else
		    	 check_stations=true;
		   
		 try{
		     offset_oa= read_floats( READER);
		 }
		 catch(IOException ex)
		 {}
		 catch(Exception ex)
		 {}
			 
		 // These four values are read as signed 16-bit numbers, unlike the unsigned fields
		 // elsewhere.
		 try{
		       // se lee un escalar cada uno
		  sta_on=read_INT16( READER);
		  sta_off=read_INT16( READER);
		  ala_on=read_INT16( READER);
		  ala_off=read_INT16( READER);
		 }
		 catch(IOException ex)
		 {}
		 catch(Exception ex)
		 {}
		  		  
		 try{
		 // This fills SPV points 8..10. Only this section allocates a fresh objident array for
		 // each point.
		 for(a=0;a<3;a++)
		 {var_SPV_chllers[a+8].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_SPV_chllers[a+8].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_SPV_chllers[a+8].defined=true;
		  else
			 var_SPV_chllers[a+8].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_SPV_chllers[a+8].bac_add=dat;
		 var_SPV_chllers[a+8].Devport=read_UINT16( READER);
		 var_SPV_chllers[a+8].prot=READER.readByte();
		 var_SPV_chllers[a+8].objident=new byte[4];
		 for(int c=0;c< 4;c++)
			 var_SPV_chllers[a+8].objident[c]=READER.readByte();	 
		 var_SPV_chllers[a+8].objtype=read_UINT16( READER);
		 var_SPV_chllers[a+8].iniadd_=read_UINT16( READER);
		 var_SPV_chllers[a+8].df_=read_UINT16( READER); 
		 var_SPV_chllers[a+8].fr_=read_UINT16( READER);
		 var_SPV_chllers[a+8].fw_=read_UINT16( READER);
		 var_SPV_chllers[a+8].mt1_=read_floats(READER);
		 var_SPV_chllers[a+8].mt2_=read_floats(READER);
		 var_SPV_chllers[a+8].of_=read_floats(READER);
		 var_SPV_chllers[a+8].mult_=read_floats(READER);		
      
		 }
		 }   
		 catch(IOException ex)
		   {
			 SerialModbus.put_errors("IO Error reading New SPV");  
		 	}
		 catch(Exception ex)
		   {
			 SerialModbus.put_errors("Error reading New SPV");  
		 	}
		  
		 // defined_bacnet_vars is cleared before the loop and set if any of the 20 command points
		 // has a device address.
		 try{
		  defined_bacnet_vars=false;// buffer para comandar bacnet
		   // These records are shorter than the others: there is no direccion byte, no protocol
		   // byte, and no register or scaling fields after objtype.
		   for(a=0;a<20;a++)//leer las variables del control bacnet
		 {
	      
		       for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    bacnet_vars[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
		  {	
			 bacnet_vars[a].defined=true;
			 defined_bacnet_vars=true;
		  }
		  else
			 bacnet_vars[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 bacnet_vars[a].bac_add=dat;
		 bacnet_vars[a].Devport=read_UINT16( READER);
          bacnet_vars[a].objident=new byte[4];
		 for(int c=0;c< 4;c++)
			 bacnet_vars[a].objident[c]=READER.readByte();	 
		 bacnet_vars[a].objtype=read_UINT16( READER);
		  }
		 }
		 catch(IOException ex)
		 {
		  SerialModbus.put_errors("IO Error reading Bacnet Vars");  
		 }
		 catch(Exception ex)
		 {
		  SerialModbus.put_errors("IO Error reading Bacnet Vars");  
		 }

		 try{
		  // This fills inputs 12..15 of each chiller. The 4 chiller number bytes follow, inside
		  // the same guarded section.
		  for( a=0;a<4;a++)
		  {
			   for(int b=0;b<4;b++)
              {var_in_chllers[a][b+12].direccion=READER.readByte();
		      for(int c=0;c< 31;c++)
		      {objname[c]=0;
		      objname[c]=READER.readByte();
		      }
	          dat=""; // nombre de la tabla bacnet	
		      int longitud = objname[0];
		      for(int c =0 ;c<longitud;c++)
	           dat=dat +((char)objname[1+c]);
		      var_in_chllers[a][b+12].namevar=dat;
		
		      for(int c=0;c< 21;c++)
		      {Devaddress[c]=0;
		       Devaddress[c]=READER.readByte();
		      }
	           longitud = Devaddress[0];	 
		      if(longitud!=0)
			 var_in_chllers[a][b+12].defined=true;
		      else
			 var_in_chllers[a][b+12].defined=false;
		      dat=""; // direccion del device bacnet	
		      for(int c =0 ;c<longitud;c++)
	           dat=dat +((char)Devaddress[1+c]);
		      var_in_chllers[a][b+12].bac_add=dat;
		      var_in_chllers[a][b+12].Devport=read_UINT16( READER);
		      var_in_chllers[a][b+12].prot=READER.readByte();
		      var_in_chllers[a][b+12].objident=new byte[4];
		      for(int c=0;c< 4;c++)
			 var_in_chllers[a][b+12].objident[c]=READER.readByte();	 
		      var_in_chllers[a][b+12].objtype=read_UINT16( READER);
		      var_in_chllers[a][b+12].iniadd_=read_UINT16( READER);
		      var_in_chllers[a][b+12].df_=read_UINT16( READER); 
		      var_in_chllers[a][b+12].fr_=read_UINT16( READER);
		      var_in_chllers[a][b+12].fw_=read_UINT16( READER);
		      var_in_chllers[a][b+12].mt1_=read_floats(READER);
		      var_in_chllers[a][b+12].mt2_=read_floats(READER);
		      var_in_chllers[a][b+12].of_=read_floats(READER);
		      var_in_chllers[a][b+12].mult_=read_floats(READER);
		       		
		   }
		  }
		  for(int a1=0;a1<4;a1++)
			  chillers_numbers[a1] =READER.readByte();
		  
		  }
		  catch(IOException ex)
		  {
		   SerialModbus.put_errors("IO Error reading New EC");  
		  }
		  catch(Exception ex)
		  {
		   SerialModbus.put_errors("Error reading New EC");  
		  }
      try{	  
		  val_voltage= read_floats( READER);
		  val_factor= read_floats( READER);
		 		  
	  }
	  catch(IOException ex)
	  {
	   SerialModbus.put_errors("IO Error reading Power Data ");  
	  }
	  catch(Exception ex)
	  {
	   SerialModbus.put_errors("Error reading Power Data ");  
	  }
	   
	 // leer ciudad
	  try{
	  // The city is a fixed 50-byte field: a length byte followed by up to 49 characters. It is
	  // stored before write_settings_city runs.
	  for(int a2=0;a2<50;a2++)
		  city_name[a2] =READER.readByte();
	  var_temp=(int)city_name[0];
		     dat="";
		  for(int a2  =0 ;a2<var_temp;a2++)
		     dat=dat +((char)city_name[a2+1]);
		  city=dat;
		  write_settings_city(); 
	  }
	  catch(IOException e)
	  {}
	  catch(Exception e)
	  {}
	  
		  // leer parametros de enrutamiento
	  try{
			  
			  // Routing data is four fields per point: dlen, dadr, dnet and apdu. The point order
			  // is inputs 0..15, outputs 0..4, 19 sequence points, 11 SPV points and 20 command
			  // points. Input 16 and output 5 carry their routing inside their own sections.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<16;var_chiller++)
			   {
				   var_in_chllers[chiller_n][var_chiller].dlen=READER.readByte();
				   var_in_chllers[chiller_n][var_chiller].dadr=READER.readByte();
				   var_in_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
				   var_in_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las salidas digitales
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				   for(int var_chiller=0;var_chiller<5;var_chiller++)
				   {
					   var_out_chllers[chiller_n][var_chiller].dlen=READER.readByte();
					   var_out_chllers[chiller_n][var_chiller].dadr=READER.readByte();
					   var_out_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
					   var_out_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
					   
				   }
			  // leer para las de secuencia y potencia
			   for(int var_chiller=0;var_chiller<19;var_chiller++)
			   {
				   var_seq_chllers[var_chiller].dlen=READER.readByte();
				   var_seq_chllers[var_chiller].dadr=READER.readByte();
				   var_seq_chllers[var_chiller].dnet=read_UINT16( READER);
				   var_seq_chllers[var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las variables de SPV
			    for(int var_chiller=0;var_chiller<11;var_chiller++)
			   {
				   var_SPV_chllers[var_chiller].dlen=READER.readByte();
				   var_SPV_chllers[var_chiller].dadr=READER.readByte();
				   var_SPV_chllers[var_chiller].dnet=read_UINT16( READER);
				   var_SPV_chllers[var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las variables bacnet_vars
			   for(int var_chiller=0;var_chiller<20;var_chiller++)
			   {
				   bacnet_vars[var_chiller].dlen=READER.readByte();
				   bacnet_vars[var_chiller].dadr=READER.readByte();
				   bacnet_vars[var_chiller].dnet=read_UINT16( READER);
				   bacnet_vars[var_chiller].apdu=read_UINT16( READER);
				  				   
			   }
			 		
			}
			catch(IOException ex)
			  {
			  SerialModbus.put_errors("Router Parameters NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Router Parameters NOT found for GCOP ");  
			  }
		 //****************************************************************************
	try{
			  // Input 16 of each chiller is a full record followed directly by its routing fields.
			  // The inner loop runs only once.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				  
				  for(int b=0;b<1;b++)
				  {var_in_chllers[chiller_n][16].direccion=READER.readByte();
			      for(int c=0;c< 31;c++)
			      {objname[c]=0;
			       objname[c]=READER.readByte();
			      }
		          dat=""; // nombre de la tabla bacnet	
			        int longitud = objname[0];
			        for(int c =0 ;c<longitud;c++)
		             dat=dat +((char)objname[1+c]);
			        var_in_chllers[chiller_n][16].namevar=dat;
			
			      for(int c=0;c< 21;c++)
			      {Devaddress[c]=0;
			       Devaddress[c]=READER.readByte();
			      }
		          longitud = Devaddress[0];	 
			     if(longitud!=0)
				 var_in_chllers[chiller_n][16].defined=true;
			     else
				 var_in_chllers[chiller_n][16].defined=false;
		         dat=""; // direccion del device bacnet	
			     for(int c =0 ;c<longitud;c++)
		         dat=dat +((char)Devaddress[1+c]);
			     var_in_chllers[chiller_n][16].bac_add=dat;
			     var_in_chllers[chiller_n][16].Devport=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].prot=READER.readByte(); 
			     for(int c=0;c< 4;c++)
				 var_in_chllers[chiller_n][16].objident[c]=READER.readByte();	 
			     var_in_chllers[chiller_n][16].objtype=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].iniadd_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].df_=read_UINT16( READER); 
			     var_in_chllers[chiller_n][16].fr_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].fw_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].mt1_=read_floats(READER);
			     var_in_chllers[chiller_n][16].mt2_=read_floats(READER);
			     var_in_chllers[chiller_n][16].of_=read_floats(READER);
			     var_in_chllers[chiller_n][16].mult_=read_floats(READER);
						
			   var_in_chllers[chiller_n][16].dlen=READER.readByte();
			   var_in_chllers[chiller_n][16].dadr=READER.readByte();
			   var_in_chllers[chiller_n][16].dnet=read_UINT16( READER);
			   var_in_chllers[chiller_n][16].apdu=read_UINT16( READER);
				  }	   
				  
			}
			catch(IOException ex)
			  {
			  SerialModbus.put_errors("Active Capacity Limite NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Active Capacitive Limit NOT found for GCOP ");  
			  }
		  
		  
		try{ // leer para las salidas digitales
			  // Output 5 of each chiller uses the same combined layout as input 16. Units are not
			  // read for either of these points.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				   for(int var_chiller=5;var_chiller<6;var_chiller++)
				   {
					   var_out_chllers[chiller_n][var_chiller].direccion=READER.readByte();
				      for(int c=0;c< 31;c++)
			         {objname[c]=0;
			          objname[c]=READER.readByte();
			         }
		         dat=""; // nombre de la tabla bacnet	
			         int longitud = objname[0];
			        for(int c =0 ;c<longitud;c++)
		            dat=dat +((char)objname[1+c]);
			         var_out_chllers[chiller_n][var_chiller].namevar=dat;
			
			           for(int c=0;c< 21;c++)
			          {Devaddress[c]=0;
			          Devaddress[c]=READER.readByte();
			          }
		        longitud = Devaddress[0];	 
			        if(longitud!=0)
				    var_out_chllers[chiller_n][var_chiller].defined=true;
			        else
				    var_out_chllers[chiller_n][var_chiller].defined=false;
		          dat=""; // direccion del device bacnet	
			          for(int c =0 ;c<longitud;c++)
		               dat=dat +((char)Devaddress[1+c]);
			        var_out_chllers[chiller_n][var_chiller].bac_add=dat;
			       var_out_chllers[chiller_n][var_chiller].Devport=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].prot=READER.readByte();
			          for(int c=0;c< 4;c++)
					 var_out_chllers[chiller_n][var_chiller].objident[c]=READER.readByte();	 
			         var_out_chllers[chiller_n][var_chiller].objtype=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].iniadd_=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].df_=read_UINT16( READER); 
			      var_out_chllers[chiller_n][var_chiller].fr_=read_UINT16( READER);
			      var_out_chllers[chiller_n][var_chiller].fw_=read_UINT16( READER);
			      var_out_chllers[chiller_n][var_chiller].mt1_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].mt2_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].of_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].mult_=read_floats(READER);
								  				   
				   var_out_chllers[chiller_n][var_chiller].dlen=READER.readByte();
				   var_out_chllers[chiller_n][var_chiller].dadr=READER.readByte();
				   var_out_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
				   var_out_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
					  				  
				   }
			  }
			  catch(IOException ex)
			  {
			  SerialModbus.put_errors("Setpoint Capacity Limite NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Setpoint Capacitive Limit NOT found for GCOP ");  
			  }
  	 	  
		  // leer unidades de las variables
		try{
		  // There is one unit byte per point, in the same point order as the routing section.
		  for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<16;var_chiller++)
				   var_in_chllers[chiller_n][var_chiller].unit=READER.readByte();
		  
		  // leer para las salidas digitales
		   for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<5;var_chiller++)
				   var_out_chllers[chiller_n][var_chiller].unit=READER.readByte();
		   for(int var_chiller=0;var_chiller<19;var_chiller++)
			 var_seq_chllers[var_chiller].unit=READER.readByte();
		   //leer para las variables de SPV
		   for(int var_chiller=0;var_chiller<11;var_chiller++)
			 var_SPV_chllers[var_chiller].unit=READER.readByte();

		   
		   for(int var_chiller=0;var_chiller<20;var_chiller++)
			  bacnet_vars[var_chiller].unit=READER.readByte();
		}
		catch(IOException ex)
		{
		  SerialModbus.put_errors("Units NOT found for GCOP ");
		}
		catch(Exception ex)
		{
		  SerialModbus.put_errors("Units NOT found for GCOP ");
		}
	
	  }
	  catch(IOException ex)
	  {
		  // Only errors outside the guarded sections reach here. They mark BACnet as unavailable,
		  // but the values already loaded are kept.
		  haybacnet = false;
		  SerialModbus.put_errors("Error reading Bacnet_GCOP file");  
	  }
	  catch(Exception ex)
	  {
		  haybacnet = false;
		  SerialModbus.put_errors("Error reading Bacnet_GCOP file");  
	  }
	  finally
	  {
		  // Closing in finally releases the file whether the read completes or fails part way.
		  READER.close();
	  }
	 }
	}
	  catch(FileNotFoundException e)
	  { SerialModbus.put_errors("Error reading Bacnet_GCOP file, searshing File");  	
 	    // A missing or unopenable file also marks BACnet as unavailable.
 	    haybacnet = false;
	  }

	  catch(Exception e1)
	  { SerialModbus.put_errors("Error reading Bacnet_GCOP file, searshing File");   
	    haybacnet = false;	  
	  }
	  // When the file is missing or the first block fails, this reports the is_consumption value
	  // left from the previous load.
	  if(is_consumption)
		  SerialModbus.put_errors("Consumption defined");
	  else
		  SerialModbus.put_errors("NONE consumption defined");
	 
  }



}
