package android_serialport_api.gcop_optimizer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

public class Bacnet_GCOP {
	static boolean web_command_changed;
	static boolean web_plant;
	static long web_date;
	
	static tsupervisor supervisor;
	static int user_command,user_id_chiller,error_db,user_command_spvt,cant;
	static String url_user_command,url_command,url_command_spvt,url_command_check;
	static byte evaluation;
	public static boolean save_command;
	static boolean first_bm,admin_commands;
	static boolean update_command,update_command_spvt,read_writes;
	public static boolean delete_registration=false;
	static boolean range_enabled;
	public static byte write_priority;
	
	static byte refresh_hab;    
	static boolean refresh_plant;
	static boolean run_chillers;
	
	static boolean save_timer_spv;
	static timer_spv schedule_list_timer_spv[];
	static boolean is_on_timer;
	
	
	
	private static String downloadjson(String url)
	{
		String jsonstring;
		jsonstring="Blank";
		error_db=0;
		  try {
			  URL uc= new URL(url);
			  HttpURLConnection client = (HttpURLConnection) uc.openConnection();
		  
			  try{
				client.setRequestMethod("GET");
				client.setDoOutput(true);
				int timeout=10000;
				client.setConnectTimeout(timeout);
				client.setReadTimeout(timeout);
				client.connect();
				
				String httpm=client.getResponseMessage();
				int respcode=client.getResponseCode();
				if (respcode==200)
				{
				  BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				  jsonstring = in.readLine();
				  in.close();
				  int pi = jsonstring.lastIndexOf(']');
				  if (pi>0)
				  {
					  if (pi<jsonstring.length())
					  	jsonstring =jsonstring.substring(0,pi+1);//Iguala a longitud
				  }//Draw A BLANK if not valid json
				  else
				  {
					error_db=3;
					jsonstring="Blank";
				  }
				}
				else
				{
					if(respcode==400)
					{
						error_db=4;
						SerialModbus.put_errors("Error Downloading JSON, code 400: "+httpm);
					}
					else if(respcode==402)
					{
						error_db=6;
						SerialModbus.put_errors("User with none sessions allowed, code 402: "+httpm);
					}
					else
					{
						error_db=2;
						SerialModbus.put_errors("Error Downloading JSON:" +httpm);
					}
				}
			  }catch (ParseException ex) {
			  	SerialModbus.put_errors("ParseException Downloading JSON");
			  	error_db=1;
			  } catch (ClientProtocolException ex) {
				SerialModbus.put_errors("ClientProtocolException Downloading JSON");
				error_db=1;
			  } catch (IllegalArgumentException ex) {
				 SerialModbus.put_errors("IllegalArgumentException Downloading JSON");
				  error_db=1;
			  }catch (IOException ex) {
				SerialModbus.put_errors("IOException Downloading JSON:"+ex.toString());
				error_db=1;
			  }finally {
				  client.disconnect();
			  }

		} catch (IOException ex) {
			 SerialModbus.put_errors("IOException Downloading JSON:"+ex.toString());
			 error_db=1;
	  }
	     return jsonstring;
	}
	
	public static void check_commands()
	{
		int yy,mm,dd,me,hh,tp,rw;
		String s;
		// Check Url and load last change date and check what to pull   
		try{
			final String jsonurl=url_command_check+"?ucode="+ user_id_chiller+"&version="+6.64F;
			s= downloadjson(jsonurl);
			SerialModbus.put_errors("JSON:"+s);
			if(error_db==0 && !s.equals("Blank"))
			{
				Calendar d1 = Calendar.getInstance();;
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(",");
				int cant=bigarray.length;
				if (cant>1)
				{
					tp = Integer.parseInt(bigarray[0].trim()); 
					rw = Integer.parseInt(bigarray[1].trim());
					dd = Integer.parseInt(bigarray[2].trim()); 
					me = Integer.parseInt(bigarray[3].trim());
					yy = Integer.parseInt(bigarray[4].trim());
					me=me-1;
					hh = Integer.parseInt(bigarray[5].trim());
					mm = Integer.parseInt(bigarray[6].trim());
					d1.set(yy, me, dd, hh, mm, 0);
					web_date = d1.getTimeInMillis();
					if(rw>0)
					{
						read_writes=true;
						admin_commands=true;
					}
					if (tp>0)
					{
						if(tp==0x42)
						{
							SerialModbus.put_errors("Exception Command... ");
							delete_registration=true;
						}
						SerialModbus.put_errors("Load Commands... ");
						load_user_commands();
					}
				}
				
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	
	public static void load_user_commands()
	{
		byte tp;
		String s;
		try{
			final String jsonurl=url_user_command+"?ucode="+ user_id_chiller+"&version="+6.64F;
			SerialModbus.put_errors("Start loading User Commands at :"+jsonurl);
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(",");
				if (bigarray.length>1)
				{
					tp = Byte.parseByte(bigarray[0].trim());
					if( tp> 0 ) supervisor.Hab_SPV =true; else supervisor.Hab_SPV =false;
					tp = Byte.parseByte(bigarray[1].trim());
					if( tp> 0 ) supervisor.enable_limit_capacity =true; else supervisor.enable_limit_capacity =false;
					tp = Byte.parseByte(bigarray[2].trim());
					if( tp> 0 ) supervisor.Hab_Control =true; else supervisor.Hab_Control =false;
					tp = Byte.parseByte(bigarray[3].trim());
					if( tp> 0 ) supervisor.override_sec =true; else supervisor.override_sec =false;
					supervisor.Secuencia[0]=Byte.parseByte(bigarray[4].trim());
					supervisor.Secuencia[1]=Byte.parseByte(bigarray[5].trim());
					supervisor.Secuencia[2]=Byte.parseByte(bigarray[6].trim());
					supervisor.Secuencia[3]=Byte.parseByte(bigarray[7].trim());
					supervisor.setpoint_limit_capacity[0] = Float.parseFloat(bigarray[8].trim());
					supervisor.setpoint_limit_capacity[1] = Float.parseFloat(bigarray[9].trim());
					supervisor.setpoint_limit_capacity[2] = Float.parseFloat(bigarray[10].trim());
					supervisor.setpoint_limit_capacity[3] = Float.parseFloat(bigarray[11].trim());
					supervisor.setpoint_output[0] = Float.parseFloat(bigarray[12].trim());
					supervisor.setpoint_output[1] = Float.parseFloat(bigarray[13].trim());
					supervisor.setpoint_output[2] = Float.parseFloat(bigarray[14].trim());
					supervisor.setpoint_output[3] = Float.parseFloat(bigarray[15].trim());
					supervisor.manten[0]=Byte.parseByte(bigarray[16].trim());
					supervisor.manten[1]=Byte.parseByte(bigarray[17].trim());
					supervisor.manten[2]=Byte.parseByte(bigarray[18].trim());
					supervisor.manten[3]=Byte.parseByte(bigarray[19].trim());
					supervisor.accion_chiller[0]=Byte.parseByte(bigarray[20].trim());
					supervisor.accion_chiller[1]=Byte.parseByte(bigarray[21].trim());
					supervisor.accion_chiller[2]=Byte.parseByte(bigarray[22].trim());
					supervisor.accion_chiller[3]=Byte.parseByte(bigarray[23].trim());
					supervisor.Hab_SC[0]=Byte.parseByte(bigarray[24].trim());
					supervisor.Hab_SC[1]=Byte.parseByte(bigarray[25].trim());
					supervisor.Hab_SC[2]=Byte.parseByte(bigarray[26].trim());
					supervisor.Hab_SC[3]=Byte.parseByte(bigarray[27].trim());
					web_command_changed=true;
					try{
						byte tsp=Byte.parseByte(bigarray[28].trim()); 
						if(supervisor.start_plant!=tsp ){
							if(run_chillers)  
							{
								supervisor.start_plant=tsp;
								web_plant= true; 
							}else
								{
									supervisor.start_plant=1;
									web_plant= false;
								}
						}
					}catch (RuntimeException  e) {}
					
					refresh_hab=1;
					VariableSP.firstshow_sp=true;
					admin_commands=true;
					save_command=true;
					SerialModbus.put_errors("User Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	static void exec_commands()
	{
		if (web_command_changed || web_plant){
			if(web_command_changed)
			{
				web_command_changed=false;
				Commands_Changed();
				refresh_hab=1;
				VariableSP.firstshow_sp=true;
			}
			if(web_plant)
			{
				web_plant=false;
				force_plant(supervisor.start_plant);
				refresh_plant=true;
			}
			admin_commands=true;	//Remote User Commands
			save_command=true;
		}
	}
	static void load_commands()
	{
		byte tp,te;
		String s;
		
		try{
			final String jsonurl=url_command+"?ucode="+ user_command+"&version="+6.64F;
			SerialModbus.put_errors("Start loading Commands...");
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(" , ");
				int cant=bigarray.length;
				if (cant>1)
				{
					supervisor.temp_comp[0]= Float.parseFloat(bigarray[0]);
					supervisor.temp_comp[1]= Float.parseFloat(bigarray[1]); 
					supervisor.setpoint_control[0]= Float.parseFloat(bigarray[2]); 
					supervisor.setpoint_control[1]= Float.parseFloat(bigarray[3]); 
					supervisor.bm= Float.parseFloat(bigarray[4]); 
					first_bm=true;
					tp =  Byte.parseByte(bigarray[5]);
					if( tp >0 ) supervisor.Hab_SPV =true; else supervisor.Hab_SPV =false;
					tp = Byte.parseByte(bigarray[6]);
					if( tp >0) supervisor.Is_prom =true; else supervisor.Is_prom =false;
					supervisor.Max_Capacidad[0]=Byte.parseByte(bigarray[7]); 
					supervisor.Max_Capacidad[1]=Byte.parseByte(bigarray[8]); 
					supervisor.Max_Capacidad[2]=Byte.parseByte(bigarray[9]); 
					supervisor.Max_Capacidad[3]=Byte.parseByte(bigarray[10]);
					supervisor.Hab_Promedio[0]=Byte.parseByte(bigarray[11]);
					supervisor.Hab_Promedio[1]=Byte.parseByte(bigarray[12]);
					supervisor.Hab_Promedio[2]=Byte.parseByte(bigarray[13]);
					supervisor.Hab_Promedio[3]=Byte.parseByte(bigarray[14]);
					supervisor.Secuencia[0]=Byte.parseByte(bigarray[15]);
					supervisor.Secuencia[1]=Byte.parseByte(bigarray[16]);
					supervisor.Secuencia[2]=Byte.parseByte(bigarray[17]);
					supervisor.Secuencia[3]=Byte.parseByte(bigarray[18]);
					if( Byte.parseByte(bigarray[19])>0) supervisor.override_sec =true; else supervisor.override_sec =false;
					supervisor.Wait_FB= Integer.parseInt (bigarray[20]);
					supervisor.Time_Rot= Integer.parseInt (bigarray[21]);
					if( Byte.parseByte(bigarray[22]) >0 ) supervisor.Hab_Control =true; else supervisor.Hab_Control =false;
					supervisor.Val_SPTN_Mezcla[0]=Float.parseFloat(bigarray[23]);
					supervisor.Val_SPTN_Mezcla[1]=Float.parseFloat(bigarray[24]);
					supervisor.Val_SPTN_Mezcla[2]=Float.parseFloat(bigarray[25]);
					supervisor.Hora_Rot= Integer.parseInt (bigarray[26]);
					supervisor.Porc_Subida=Byte.parseByte(bigarray[27]);
					supervisor.Porc_Bajada=Byte.parseByte(bigarray[28]);
					supervisor.Banda_S= Float.parseFloat(bigarray[29]); 
					supervisor.Demora_ON_OFF= Integer.parseInt (bigarray[30]);
					supervisor.tiempo_check= Integer.parseInt (bigarray[31]);
					supervisor.Hab_SC[0]=Byte.parseByte(bigarray[32]);
					supervisor.Hab_SC[1]=Byte.parseByte(bigarray[33]);
					supervisor.Hab_SC[2]=Byte.parseByte(bigarray[34]);
					supervisor.Hab_SC[3]=Byte.parseByte(bigarray[35]);
					supervisor.sp_var= Float.parseFloat(bigarray[36]);
					supervisor.lim_hum= Float.parseFloat(bigarray[37]);
					supervisor.lim_space= Float.parseFloat(bigarray[38]);
					supervisor.bm_hum= Float.parseFloat(bigarray[39]);
					supervisor.bm_space= Float.parseFloat(bigarray[40]);
					supervisor.hab_hum= Byte.parseByte(bigarray[41]);
					supervisor.hab_space= Byte.parseByte(bigarray[42]);
					supervisor.limit_winter= Float.parseFloat(bigarray[43]);
					supervisor.space_control_mode = Byte.parseByte(bigarray[44]);
					supervisor.manten[0]=Byte.parseByte(bigarray[45]);
					supervisor.manten[1]=Byte.parseByte(bigarray[46]);
					supervisor.manten[2]=Byte.parseByte(bigarray[47]);
					supervisor.manten[3]=Byte.parseByte(bigarray[48]);
					te =  Byte.parseByte(bigarray[49]);
					supervisor.capacity_time=(int) Integer.parseInt (bigarray[50]);
					supervisor.capacity_control= Float.parseFloat(bigarray[51]); 
					if(cant>52)
					{
						if( Byte.parseByte(bigarray[52])>0) supervisor.enable_limit_capacity = true; else supervisor.enable_limit_capacity = false;
						supervisor.time_phase1= Integer.parseInt (bigarray[53]);
						supervisor.time_phase2= Integer.parseInt (bigarray[54]);
						supervisor.time_stopped= Integer.parseInt (bigarray[55]);
						supervisor.capacity_phase1 = Float.parseFloat(bigarray[56]);
						supervisor.capacity_phase2 = Float.parseFloat(bigarray[57]);
						if( Byte.parseByte(bigarray[58])> 0) is_on_timer =true; else is_on_timer =false;
						try{
							
							tp= Byte.parseByte(bigarray[59]);
							if(tp != write_priority && tp>=0 && tp<17 ) 
							{
								write_priority=tp;
								Optimizer.write_priority_bacnet();
							}
						}catch (RuntimeException  e) {}
						try{
							
							if( Byte.parseByte(bigarray[60])> 0) range_enabled =true; else range_enabled =false;
						}catch (RuntimeException  e) {}
						
						try{
							supervisor.time_on_cap= Integer.parseInt (bigarray[61]);
							supervisor.time_off_cap= Integer.parseInt (bigarray[62]);
							supervisor.min_sp_start= Float.parseFloat(bigarray[63]);
							supervisor.ton_ref_max[0]= Float.parseFloat(bigarray[64]);
							supervisor.ton_ref_max[1]= Float.parseFloat(bigarray[65]);
							supervisor.ton_ref_max[2]= Float.parseFloat(bigarray[66]);
							supervisor.ton_ref_max[3]= Float.parseFloat(bigarray[67]);
						}catch (RuntimeException  e) {}
					}
					if (te!=evaluation)
					{
						Set_Evaluation(te);
					}
					refresh_hab=1;
					VariableSP.firstshow_sp=true;
					update_command=false;
					save_command=true;
					admin_commands=true;
					SerialModbus.put_errors("Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	
	static void load_commands_spvt()
	{
		String s;
		int index,tp;
		try{
			SerialModbus.put_errors("Start loading SPV Timer Commands... ");
			final String jsonurl=url_command_spvt+"?ucode="+ user_command_spvt+"&version="+6.64F;
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(" , ");
				
				if (bigarray.length>10)
				{
					index=0;
					for (int i=0; i<3;i++)
					{
						schedule_list_timer_spv[i].SetHourON = Integer.parseInt(bigarray[index]);
						schedule_list_timer_spv[i].SetMinuteON = Integer.parseInt(bigarray[index+1]);
						schedule_list_timer_spv[i].SetHourOFF = Integer.parseInt(bigarray[index+2]);
						schedule_list_timer_spv[i].SetMinuteOFF = Integer.parseInt(bigarray[index+3]);
						schedule_list_timer_spv[i].sp_off=Float.parseFloat(bigarray[index+4]);
						tp= Integer.parseInt(bigarray[index+5]);
						if( tp >0) schedule_list_timer_spv[i].enabled=true; else schedule_list_timer_spv[i].enabled=false;
						index+=6;
					}
					update_command_spvt=false;
					save_timer_spv=true;
					SerialModbus.put_errors("VSP Timer Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
}
