package android_serialport_api.gcop_optimizer;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Bacnet_GCOP {


	  public static File GCOPDir;
	  
	 public static int BacnetPort;
    static byte[] buff;
     
	  
	 public static byte usedtype=0;
	 static int indbuff;


    public static tobject_data object_data;
	 
	 
    static int set_unsigned_value_default(float valwrite){  
    	int retry=0;boolean salir=true;
    	try{
    	bacnet_timeout=200;	    	    
    	do {
    	 salir=true;	
    	 object_data.error = 0;   	 
    	  if(object_data.dlen>0)  
    		  Unicast_Header_Router(true,object_data.dnet,object_data.dlen,object_data.dadr);
    	  else
    		  Unicast_Header(true); 	 
    	 buff[indbuff]=usedtype;            // Pdu Type
    	                buff[indbuff+1]=get_max_APDU(object_data.apdu);     // Max APDU/ Segmentacion
    	                buff[indbuff+2]=51;            // Invoke ID
    	                buff[indbuff+3]=15;            // Service choice: WriteProperty
    	                buff[indbuff+4]=12 ;         // ContextTag
    	              
    	                buff[indbuff+5]=object_data.objident[0]; //Object identifier 1
    	                buff[indbuff+6]=object_data.objident[1]; //Object identifier 2
    	                buff[indbuff+7]=object_data.objident[2]; //Object identifier 3
    	                buff[indbuff+8]=object_data.objident[3]; //Object identifier 4
    	          
    	                buff[indbuff+9]=25;        // Property Identifier tag
    	                	buff[indbuff+10]=104;// Property Identifier
    	                	buff[indbuff+11]=62;// opening tag 3
    	                	buff[indbuff+12]=33 ;
    	                	byte vb= (byte) Math.round(valwrite);
    	                	buff[indbuff+13]=vb;
    	                	buff[indbuff+14]=63   ; // closing tag 3
    	                   indbuff+=15;
    	                 send_frames(object_data.bac_add);
    	           	if(cant==9 && buff[6]== 32 && buff[8] == 15      && Bacnet_Error == 0) return 0;
    	             else {
    	            	if(cant==0 || cant==13 || Bacnet_Error != 0 ){
    	            		retry++;  
    	                  	if(retry>=3){
    	            		  object_data.error = 1;ErrorBN=true;salir=true;
    	            		  return 1;
    	            	  	}salir=false;
    	                 }      
    	             }     	   
    	  }while(salir==false);
    	  }catch(RuntimeException e){object_data.error=4;ErrorBN=true;return 4;}
    	return 0;
    	}

    static int  get_object_values(){  
    try{
    	byte []byte1=new byte[4];
    	byte []byte2=new byte[8];
    	boolean salir=true; int retry=0;
    	bacnet_timeout=200;
    	   do {
    		   salir=true;
    		if(object_data.dlen>0)  
    			Unicast_Header_Router(true,object_data.dnet,object_data.dlen,object_data.dadr);
        else
        	Unicast_Header(true); 	 
          buff[indbuff]=usedtype;            // Pdu Type
          buff[indbuff+1]=get_max_APDU(object_data.apdu  );     // Max APDU
          buff[indbuff+2]=51;            // Invoke ID
          buff[indbuff+3]=12;            // Service choice: ReadProperty
          buff[indbuff+4]=12 ;         // ContextTag    
          buff[indbuff+5]=object_data.objident[0];
          buff[indbuff+6]=object_data.objident[1];
          buff[indbuff+7]=object_data.objident[2];
          buff[indbuff+8]=object_data.objident[3];
        
          buff[indbuff+9]=25;        // Property Identifier  85 Present Value
          buff[indbuff+10]=85;
          indbuff+=11;

          send_frames(object_data.bac_add);
          if(cant==0 || cant==13 || cant==9 || Bacnet_Error != 0 ){
          	retry++;
          	if(retry>=3){object_data.error = 1;ErrorBN=true;salir=true;
          	 return 1;}salir=false;
          	}      
	  }while(salir==false);
    object_data.error = 0;
    // application tag number and length of the returned value
    byte de= (byte) ((buff[17]& 0xF0)>>4);
	  byte di= (byte) (buff[17]& 0x0F);
	  if( ((de>5|| de<0) && de !=9) || ((di&0x08) !=0)) return 0;
	  try{
	  switch(de){
	  case 0: object_data.values =(float) 0.0;break;
	  case 1: object_data.values =(float) di;break;
	  case 2:
	  case 9:
		  switch(di){
		  case 1: object_data.values = (float) (buff[18] & 0xff); break;
		  case 2: object_data.values =(float)(((buff[18] & 0xff)<<8) + (buff[19]& 0xff));break;
		  case 3: object_data.values = ((buff[18] & 0xff)<<16) + ((buff[19] & 0xff)<<8)  + (buff[20]& 0xff); break;
		  case 4: object_data.values = ((buff[18] & 0xff)<<24) + ((buff[19] & 0xff)<<16) + ((buff[20] & 0xff)<<8)  + (buff[21]& 0xff);break;
		  };break;
	  case 3:
		  switch(di){
		  case 1: byte shi =(byte) buff[18]; object_data.values =(float) shi; break;
		  case 2: short smi= (short) (((buff[18] & 0xff)<<8) + (buff[19]& 0xff));
		          object_data.values =(float) smi;break;
		  case 3: long lg = ((buff[18] & 0xff)<<16) + ((buff[19] & 0xff)<<8)  + (buff[20]& 0xff); object_data.values =(float)  lg; break;
		  case 4: long li = ((buff[18] & 0xff)<<24) + ((buff[19] & 0xff)<<16) + ((buff[20] & 0xff)<<8)  + (buff[21]& 0xff);object_data.values =(float) li;break;
		  };break;
	  case 4:  byte1[3]=buff[18];byte1[2]=buff[19];byte1[1]=buff[20];byte1[0]=buff[21];
		           float valf = convert_float(byte1);if(Math.abs(valf)<1e9) object_data.values =convert_float(byte1);break;
	  case 5:  
		  byte2[7]=buff[18];byte2[6]=buff[19];byte2[5]=buff[20];byte2[4]=buff[21];
		  byte2[3]=buff[22];byte2[2]=buff[23];byte2[1]=buff[24];byte2[0]=buff[25]; 
		  float valn = (float) convert_double(byte2);
		  if(Math.abs(valn)<1e9) object_data.values =(float) convert_double(byte2);break;
	  default : return 0;
	  }
	  return 0;
	  }catch(Exception e){object_data.error = 2;return 2;}
	 }catch(RuntimeException e){object_data.error=4;ErrorBN=true;return 4;}
	  }
 // little-endian bytes to float
 static float convert_float(byte[] bytes){return 
	    Float.intBitsToFloat((bytes[3] << 24) | ((bytes[2] & 0xff) << 16)
	        | ((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff));
	}
 // little-endian bytes to double
 static double convert_double(byte[] bytes){return 
	    Double.longBitsToDouble(((long)bytes[7] << 56) | ((long)(bytes[6] & 0xff) << 48)
	       | ((long)(bytes[5] & 0xff) << 40)| ((long)(bytes[4] & 0xff) << 32)
	        |((long)(bytes[3] & 0xff) << 24)   |((long)(bytes[2] & 0xff) << 16)
	        | ((long)(bytes[1] & 0xff) << 8) | (long)(bytes[0] & 0xff));
	}

	static boolean ErrorBN=false;
    public  void halt(){ 
    
     android.os.Process.killProcess(android.os.Process.myPid()); 
         }

    public void restart_server(){
    	try{
    	serverSocketBacnet=new DatagramSocket(BacnetPort);
    	server_bacnet=new Thread(new ListenBacnetThread());
    	server_bacnet.start();
    	}catch(RuntimeException e){SerialModbus.put_errors("Error in GCOP  at start up");}
    	catch(SocketException e){SerialModbus.put_errors("Socket Exception for GCOP  at start up");}
    }

    public void main_program_bacnet(){
    	try{
    	Date d=new Date();
    	d.toLocaleString();
    	GCOPDir=initial_dir("GCOP");
    	init_files();
    	read_boothour();
    	read_evaluation();
    	init_config();
    	init_device();
    	init_timers();
    	init_timers_plant();
    	Init_Secu();
    	read_bacnet_gcop();
    	read_commands();
    	init_combination();
    	read_timer();
    	read_timer_plant();
    	if(error_timer) FILE_PLANT_TIMERS.delete();
    	read_list_timer_spv();
    	if(error_timer_spv) FILE_SPV_TIMERS.delete();
    	supervisor.override_sec=true;
    	read_lastvalues();
    	read_range_values();
    	init_bacnet_server();
    	prepare_urls();
    	SerialModbus.put_errors("Bacnet Server Installed Port:"+BacnetPort);
    	if(haybacnet) compute_load();
    	serverSocketBacnet=new DatagramSocket(BacnetPort);
    	server_bacnet=new Thread(new ListenBacnetThread());
    	server_bacnet.start();
    	timer_optimizer_task=new Timer();
    	timer_optimizer_task.schedule(OptimizerTask,2000L,1000L);
    	timer_buffer_task=new Timer();
    	timer_buffer_task.schedule(BufferTask,60000L,600000L);
    	if(SerialModbus.sample_web>0 && web_url_chiller.equals(""))
    		SerialModbus.put_errors("No WEB Server address for GCOP defined at start up");
    	}catch(RuntimeException e){SerialModbus.put_errors("Error in GCOP  at start up");}
    	catch(SocketException e){SerialModbus.put_errors("Socket Exception for GCOP  at start up");}
    }
    
 	static  byte Bacnet_Error;
 	static Thread server_bacnet;
 	public static DatagramSocket serverSocketBacnet; 
 	public static File FILE_PLANT_TIMERS;  
 	public static File FILE_SPV_TIMERS;  
 	static String[] lines; static int indexline;static int errorindex;

   static boolean error_timer;
   static boolean error_timer_spv;
   static boolean  schedule_enable_plant;
   static int holliday_counter;
   static boolean save_plant_timers;
   static timer_plant[] schedule_list_plant;

  static boolean first_bm;
  static boolean haybacnet=false; 

  static Boolean forcing_manual;

  static long [] hollidays;
  static int cant;
  static int bacnet_timeout;
  static boolean schedule_enable;
  static boolean save_timers;
  static timers[][] schedule_list;
  private static TimerTask OptimizerTask;
  private static TimerTask BufferTask;
  static Timer timer_optimizer_task=null;
  static Timer timer_buffer_task=null;
  static String web_url_chiller;
  static String JSON_HIS;static String JSON_HISX;

  static boolean write_command; 
  static tsupervisor supervisor; 

   static  taction_write[] action_write;
   public static boolean save_command;
  		 
  public static int Extract_Command(String s){int cantidad;
  String com= s.replace('[', ' ').replace(']',  ' ').trim();
  int res=0;int i,j;
 try{
	  lines=com.split(",");indexline=0;errorindex=0;cantidad=lines.length;
	  if(cantidad>0){	  
	  res=get_int(res);
	  if(res==50) //forzar manual
		  forcing_manual=true;
	  else if(res==51)
     		Set_Evaluation((byte)1);
	  else if(res==52)
     		Set_Evaluation((byte)0);
	  else if(res==53)
		 SerialModbus.reset_demand=true;
	  else if(res==55){//setear supervisor
		  indexline=1;
		  supervisor.temp_comp[0]=get_single(supervisor.temp_comp[0]);
		  supervisor.temp_comp[1]=get_single(supervisor.temp_comp[1]);
		  supervisor.setpoint_control[0]=get_single(supervisor.setpoint_control[0]);
		  supervisor.setpoint_control[1]=get_single(supervisor.setpoint_control[1]);
		  supervisor.bm=get_single(supervisor.bm);
		  first_bm=true;
		  if(get_int(supervisor.Hab_SPV?1:0)>0) supervisor.Hab_SPV = true;else supervisor.Hab_SPV = false;
		  if(get_int(supervisor.Is_prom?1:0)>0) supervisor.Is_prom = true;else supervisor.Is_prom = false;
		  for(i=0;i<4;i++)supervisor.Max_Capacidad[i]=get_byte(supervisor.Max_Capacidad[i]);
		  for(i=0;i<4;i++)supervisor.Hab_Promedio[i]=get_byte(supervisor.Hab_Promedio[i]);
		  for(i=0;i<4;i++)supervisor.Secuencia[i]=get_byte(supervisor.Secuencia[i]);
		  if(get_int(supervisor.override_sec?1:0)>0) supervisor.override_sec = true;else supervisor.override_sec = false;
		  
		  supervisor.Wait_FB=get_int(supervisor.Wait_FB);
		  supervisor.Time_Rot=get_int(supervisor.Time_Rot);
		 
		  if(get_int(supervisor.Hab_Control?1:0)>0) supervisor.Hab_Control = true;else supervisor.Hab_Control = false;
		  
		  for(i=0;i<3;i++)supervisor.Val_SPTN_Mezcla[i]=get_single(supervisor.Val_SPTN_Mezcla[i]);
		  supervisor.Hora_Rot=get_int(supervisor.Hora_Rot);
		  supervisor.Porc_Subida=get_byte(supervisor.Porc_Subida);supervisor.Porc_Bajada=get_byte(supervisor.Porc_Bajada);
		  supervisor.Banda_S=get_single(supervisor.Banda_S);supervisor.Demora_ON_OFF=get_int(supervisor.Demora_ON_OFF);
		  supervisor.tiempo_check=get_int(supervisor.tiempo_check);
		  for(i=0;i<4;i++){action_write[i].manual_sp=get_single(supervisor.setpoint_output[i]);
		  if(!supervisor.Hab_SPV && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_sp=true;action_write[i].is_manual_sp=true;write_command= true;}
		  }for(i=0;i<4;i++){action_write[i].manual_on=get_byte(supervisor.accion_chiller[i]);
		  if((!supervisor.Hab_Control || supervisor.Hab_SC[i]==0 ) && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_on=true;action_write[i].is_manual_on=true;write_command= true;}
		  }
		  for(i=0;i<4;i++)supervisor.Hab_SC[i]=get_byte(supervisor.Hab_SC[i]);
		  supervisor.sp_var=get_single(supervisor.sp_var);
		  supervisor.lim_hum=get_single(supervisor.lim_hum);
		  supervisor.lim_space=get_single(supervisor.lim_space);
		  supervisor.bm_hum=get_single(supervisor.bm_hum);
		  supervisor.bm_space=get_single(supervisor.bm_space);
		supervisor.hab_hum=get_byte(supervisor.hab_hum);
		supervisor.hab_space=get_byte(supervisor.hab_space);
		supervisor.limit_winter=get_single(supervisor.limit_winter);
		    supervisor.space_control_mode=get_byte(supervisor.space_control_mode); 
		  for(i=0;i<4;i++)supervisor.manten[i]=get_byte(supervisor.manten[i]);
		  save_command=true;
	  }
	  else if(res==17){//schedule
		  if(get_int(schedule_enable?1:0)>0) schedule_enable = true;else schedule_enable = false;
		  for(i=0;i<4;i++)
			  for (j = 0; j<10; j++) {
				  schedule_list[i][j].SetHour=get_int(schedule_list[i][j].SetHour);   
				 schedule_list[i][j].SetMinute=get_int(schedule_list[i][j].SetMinute);                            
				 schedule_list[i][j].SetValue=get_byte(schedule_list[i][j].SetValue);  
				  for (int k = 0; k<8; k++) {
					  schedule_list[i][j].schedule_days[k]=get_byte(schedule_list[i][j].schedule_days[k]);
				  }
				}		
		  holliday_counter=Math.min(get_int(holliday_counter),(lines.length-indexline+1)/2);
		  if(holliday_counter>0){
			 hollidays=new long[holliday_counter];
			 Calendar d1=Calendar.getInstance();
		    int y= d1.get(Calendar.YEAR)  ;
			  for( i=0;i<holliday_counter;i++){
			 
		  int dd=get_int(0);
		  int mm=get_int(0);
		  try{
		  d1.set(y,mm,dd,0,5,0);	hollidays[i]= d1.getTimeInMillis();}
		  catch(Exception ez){};
		  }}
		  save_timers=true;
	  }else if(res==27){//schedule PLANTAS
		  if(get_int(schedule_enable_plant?1:0)>0) schedule_enable_plant = true;else schedule_enable_plant = false;
		  
		  for ( int k = 0; k<8; k++) {
				  schedule_list_plant[k].SetHourON=get_int(schedule_list_plant[k].SetHourON);   
				 schedule_list_plant[k].SetMinuteON=get_int(schedule_list_plant[k].SetMinuteON); 
				 schedule_list_plant[k].SetHourOFF=get_int(schedule_list_plant[k].SetHourOFF);                            
				 schedule_list_plant[k].SetMinuteOFF=get_int(schedule_list_plant[k].SetMinuteOFF);                            

				  for (int k2 = 0; k2<8; k2++) {
					  schedule_list_plant[k].schedule_days[k2]=get_byte(schedule_list_plant[k].schedule_days[k2]);
				  }
				}
		  
		  holliday_counter=Math.min(get_int(holliday_counter),(lines.length-indexline+1)/2);
		  if(holliday_counter>0){
			 hollidays=new long[holliday_counter];
			 Calendar d1=Calendar.getInstance();
		    int y= d1.get(Calendar.YEAR)  ;
			  for( i=0;i<holliday_counter;i++){
			 
		  int dd=get_int(0);
		  int mm=get_int(0);
		  try{
		  d1.set(y,mm,dd,0,5,0);	hollidays[i]= d1.getTimeInMillis();}
		  catch(Exception ez){};
		  }}
		  save_plant_timers=true;
	  }else if(res==66){//set time
		  Calendar d1=Calendar.getInstance();
		  int d= d1.get(Calendar.DAY_OF_MONTH);
		  int me= d1.get(Calendar.MONTH)+1;
		  int y= d1.get(Calendar.YEAR);
		  int hh= d1.get(Calendar.HOUR_OF_DAY);
		  int mm= d1.get(Calendar.MINUTE);
		  int ss= d1.get(Calendar.SECOND);
		  me=get_int(me);d=get_int(d);y=get_int(y);hh=get_int(hh);mm=get_int(mm);ss=get_int(ss);
		  set_time(y,me,d,hh,mm,ss);
		  
	  }else if(res==88){//enviar historico
		  indexline=1;Calendar d1=Calendar.getInstance();
		  int y=get_int(d1.get(Calendar.YEAR));
		  int m=get_int(d1.get(Calendar.MONTH)+1)  ;
		  int d=get_int(d1.get(Calendar.DAY_OF_MONTH))  ;
		  int nc=get_int(1);
		  int var=get_int(1);
		  if( read_buffer(y,m,d,nc,var)) JSON_HIS= "[99,"+JSON_HISX+"]";else JSON_HIS="[22]";
	  }else if(res==57){//reset
		  SerialModbus.put_errors("Reset Buffer recieved");
		     SerialModbus.reset_counters =true;
		     }else if(res==99){
		    	 byte new_add=(byte) get_int(0);
		    	 if(SerialModbus.wn_add!=new_add){SerialModbus.wn_add=new_add; SerialModbus.just_set=true;}
		    	 SerialModbus.wn_sample=10;
         }
      
	  }
 } catch (IllegalArgumentException e){}
 catch(ArrayIndexOutOfBoundsException ez){}
 catch(Exception ey){}
  return res;
  }

  static float get_single(float va){
	  float nv;
	  try{  nv=Float.parseFloat(lines[indexline].trim());
	  indexline= indexline+1;return nv;
	  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
    }
   static int get_int(int va){
	  int nv;
	  try{  nv=Integer.parseInt(lines[indexline].trim());
	  indexline= indexline+1;return nv;
	  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
  }
   static byte get_byte(byte va){
		  byte nv;
		  try{  nv=Byte.parseByte(lines[indexline].trim());
		  indexline= indexline+1;return nv;
		  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
	      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
	  }
   public static void Commands_Changed(){
	  boolean write_commandx = false;
   for (int i = 0; i < supervisor.cant_chiller; i++) {
		 action_write[i].manual_sp=supervisor.setpoint_output[i];
		  if(!supervisor.Hab_SPV && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_sp=true;action_write[i].is_manual_sp=true;write_commandx= true;}
	 		action_write[i].manual_sp_lim=supervisor.setpoint_limit_capacity[i];
	 		if(!supervisor.enable_limit_capacity && i< supervisor.cant_chiller && supervisor.manten[i]==0){
	 			action_write[i].write_sp_lim =true;
	 			action_write[i].is_manual_sp_limit=true;
	 			write_commandx=true;
	 			}
	 		action_write[i].manual_on=supervisor.accion_chiller [i];
	 		if((!supervisor.Hab_Control || supervisor.Hab_SC[i]==0 ) && supervisor.manten[i]==0){
	 		action_write[i].write_on =true;
	 		action_write[i].is_manual_on=true;
	 		write_commandx= true;
	 		}
	 	}
   write_command = write_commandx;
       save_command=true;
   }
}
