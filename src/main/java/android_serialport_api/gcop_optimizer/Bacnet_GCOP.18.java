package android_serialport_api.gcop_optimizer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ys.myapi.MyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class Bacnet_GCOP {

	static int user_id_chiller=0;
	//Url of the Chiller Plant
	static String web_url_chiller="";
	public static boolean haydatos_chiller=false;
	
	public static File FILE_URLS_GCOP;
	public static File FILE_COMMAND;
	public static File FILE_BOOT;
	public static File FILE_EVALUATION;
	public static File FILE_LASTVALUES;
	public static File FILE_RANGE_TEMP;
	
	static float current_bm=2.5f;
	static boolean first_bm=true;
	
	static turls[] urls_gcop=new turls[5];
	static int cant_urls_gcop=0;
	
	static boolean insideoptimizer=false;
	
	static boolean write_command=false;
	static String url_command_check="";
	static String url_user_command="";
	
	static long varweb=0,varnow=0,boothour=0,web_date=0;
	static byte evaluation=1;
	static boolean save_varnow=false,save_evaluation=false,hay_rotacion=false;
	static long[] time_off_chiller=new long[4];
	static byte[] current_status=new byte[4];
	static boolean caplim_enabed=false;
	static boolean spv_enabed=false;
	static boolean sec_enabed=false;
	static boolean is_on_timer=true,back_is_on_timer=true;
	static boolean save_range=false;
	static boolean range_enabled=true;
	static float min_tem_range=0.0f;
	static float max_tem_range=0.0f;
	static int last_dow=0;
	static int days_count=0;
	
	static tsupervisor supervisor=new tsupervisor();
	
	//Reads the supervisor configuration from the commands file
	static void read_commands(){
		DataInputStream in=null;
		try{
			if(FILE_COMMAND.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_COMMAND.toString())));
				try{
					//Mandatory values: on failure nothing else is read
					try{
						supervisor.temp_comp[0]=in.readFloat();
						supervisor.temp_comp[1]=in.readFloat();
						supervisor.setpoint_control[0]=in.readFloat();
						supervisor.setpoint_control[1]=in.readFloat();
						supervisor.bm=in.readFloat();
						first_bm=true;
						supervisor.Hab_SPV=in.readBoolean();
						supervisor.Is_prom=in.readBoolean();
						for (int i=0;i<4;i++){
							supervisor.Max_Capacidad[i]=in.readByte();
						}
						for (int i=0;i<4;i++){
							supervisor.Hab_Promedio[i]=in.readByte();
						}
						for (int i=0;i<4;i++){
							supervisor.Secuencia[i]=in.readByte();
						}
						supervisor.override_sec=in.readBoolean();
						supervisor.Wait_FB=in.readInt();
						supervisor.Time_Rot=in.readInt();
						supervisor.Hab_Control=in.readBoolean();
						for (int i=0;i<3;i++){
							supervisor.Val_SPTN_Mezcla[i]=in.readFloat();
						}
						supervisor.Hora_Rot=in.readInt();
						supervisor.Porc_Subida=in.readByte();
						supervisor.Porc_Bajada=in.readByte();
						supervisor.Banda_S=in.readFloat();
						supervisor.Demora_ON_OFF=in.readInt();
						supervisor.tiempo_check=in.readInt();
						for (int i=0;i<4;i++){
							supervisor.Hab_SC[i]=in.readByte();
						}
					}catch (IOException e) {
						SerialModbus.put_errors("Error reading Config");
						return;
					}catch (Exception e) {
						SerialModbus.put_errors("Error reading Config");
						return;
					}
					//Optional values: missing ones keep their current value
					try{
						supervisor.sp_var=in.readFloat();
						supervisor.lim_hum=in.readFloat();
						supervisor.lim_space=in.readFloat();
						supervisor.bm_hum=in.readFloat();
						supervisor.bm_space=in.readFloat();
						supervisor.hab_hum=in.readByte();
						supervisor.hab_space=in.readByte();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.limit_winter=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.space_control_mode=in.readByte();
					}catch (IOException e) {}
					catch (Exception e) {}
					// A missing maintenance byte stops the loop; earlier entries stay read and
					// later ones unchanged.
					for (int i=0;i<4;i++){
						try{
							supervisor.manten[i]=in.readByte();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						supervisor.capacity_time=in.readInt();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.capacity_control=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.enable_limit_capacity=in.readBoolean();
						for (int i=0;i<4;i++){
							supervisor.setpoint_limit_capacity[i]=in.readFloat();
						}
						supervisor.time_phase1=in.readInt();
						supervisor.time_phase2=in.readInt();
						supervisor.time_stopped=in.readInt();
						supervisor.capacity_phase1=in.readFloat();
						supervisor.capacity_phase2=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						is_on_timer=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						for (int i=0;i<4;i++){
							supervisor.ton_ref_max[i]=in.readFloat();
						}
						supervisor.time_on_cap=in.readInt();
						supervisor.time_off_cap=in.readInt();
						supervisor.min_sp_start=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						range_enabled=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
				}finally{
					in.close();
				}
			}
		}catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error reading Config, searching File");
		}catch (Exception e) {
			SerialModbus.put_errors("Error reading Config, searching File");
		}
	}
	
	void Optimizer_Task(){
		// Reentry guard: if a call arrives while one is still running, it returns without doing
		// anything.
		if (!insideoptimizer){
			insideoptimizer=true;
			try {	
				
				if (haydatos_chiller){
					// mutlisten is held across update, evaluation and write so no other user of
					// the SerialModbus lock runs in between. Both catch branches release it, even
					// when acquire itself was interrupted.
					SerialModbus.mutlisten.acquire();
					update_supervisor();
					
					//Takes the configured bm on the first run
					if (first_bm){
						first_bm=false;
						current_bm=supervisor.bm;
					}
					one_second();
					
					Lock_Chillers_ON();	
					
					if (write_command){
						//Write selected parameters
						update_supervisor_write();
					}
					
					SerialModbus.mutlisten.release();
				}
				else{
					checkcom();
				}
			} catch (InterruptedException e) {
				SerialModbus.put_errors("Error Optimization task");
				SerialModbus.mutlisten.release();
			} catch (Exception e) {
				SerialModbus.put_errors("Error Optimization task");
				SerialModbus.mutlisten.release();
			} 
			insideoptimizer=false;
		}
	}

	//Replaces the last path segment of url with endurl
	private static String root_url(String url,String endurl){
		String urlendpoint="";
		 int index=0;
		try{
			if (!url.equals("")) {
				for (int i=url.length()-1;i>=0;i--){if (url.charAt(i)=='/'){index=i+1;break;}}
				urlendpoint=url.substring(0, index)+endurl;
			}
		}
		catch (Exception e) {}
		return urlendpoint;
	}

	static void set_main_url(){
		//Set network Url
		urls_gcop[0].address=root_url(web_url_chiller,"api_data.php");
		urls_gcop[0].wn_address=root_url(web_url_chiller,"api_historic.php");
		urls_gcop[0].username=user_id_chiller;
		//Url to check user command
		url_command_check=root_url(urls_gcop[0].address,"api_commander_check.php");
		//Url to Send User command
		url_user_command=root_url(urls_gcop[0].address,"api_user_commander.php");
	}

	static void prepare_urls(){
		//Set network Url
		urls_gcop[0].address=root_url(web_url_chiller,"api_data.php");
		urls_gcop[0].wn_address=root_url(web_url_chiller,"api_historic.php");
		urls_gcop[0].username=user_id_chiller;
		//Url to check user command
		url_command_check=root_url(urls_gcop[0].address,"api_commander_check.php");
		//Url to Send User command
		url_user_command=root_url(urls_gcop[0].address,"api_user_commander.php");
		// Entry 0 always comes from the chiller url; the file fills entries 1 to 4 at most,
		// matching the size of urls_gcop.
		cant_urls_gcop=1;
		try {
			FileReader arq=null; 
			String line=null;
			//Url assigned by supervisor file 
			if(FILE_URLS_GCOP.exists()){
					arq= new FileReader(FILE_URLS_GCOP); 
					BufferedReader lerArq= new BufferedReader(arq); 
					try {
						// The file holds pairs of lines: a url, then a numeric user id.
						// cant_urls_gcop counts an entry once its url is read, even if the user
						// line is missing.
						for (int i=1;i<5;i++){
							 line = lerArq.readLine(); // lê a linha da url
							// a variável "line" recebe o valor "null" quando o processo
							// de repetição atingir o final do arquivo texto
							if (line!=null) {
								cant_urls_gcop=i+1;
								urls_gcop[i].address=root_url(line,"api_data.php");
								urls_gcop[i].wn_address=root_url(line,"api_historic.php");
								line = lerArq.readLine(); // lê a linha do usuário
							}
							else return;
							// A user line that is not an integer makes parseInt throw; reading
							// stops, but the entry already counts.
							if (line!=null) urls_gcop[i].username=Integer.parseInt(line);
							else return;
						}
					} catch (IOException e) {
						SerialModbus.put_errors("Error reading urls file");
					} catch (Exception e) {
						SerialModbus.put_errors("Error reading urls file");
					} finally{
						lerArq.close();
					}			
			}
		} catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error searching urls file");
		} catch (Exception e) {
	        SerialModbus.put_errors("Error searching urls file");
	    }
	
	}

	//Reads File of Range Of Temperature
	static void read_range_values(){
		DataInputStream in=null;
		try{
			if(FILE_RANGE_TEMP.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_RANGE_TEMP.toString())));	
				try{
						max_tem_range=in.readFloat();
						min_tem_range=in.readFloat();
						last_dow=in.readInt();
						days_count=in.readInt();
				} catch (IOException e) {
				} catch (Exception e) {
				}finally{
					in.close();
				}
			}	
		} catch (IllegalArgumentException e) {
	    } catch (FileNotFoundException e) {
		} catch (Exception e) {	}
	}
	
	static void write_range_values(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_RANGE_TEMP.toString())));
			try{
				out.writeFloat(max_tem_range);
				out.writeFloat(min_tem_range);
				out.writeInt(last_dow);
				out.writeInt(days_count);
				save_range=false;
			}catch (IOException e) {
			}catch (Exception e) {}
			finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {}
	}
	
	static Context bn_ctx;
	
	//Function to check it's online
	static boolean is_online(){
		boolean result=false;
		ConnectivityManager cm = (ConnectivityManager)bn_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		 // No active network means offline; connecting counts as online.
		 if (activeNetwork!=null){
				if (activeNetwork.isConnectedOrConnecting()){
					result=true;
				}
				else{
					result=false;
				}
		}
		return result;
	}
	
	//Reads last values archive
	static void read_lastvalues(){
		DataInputStream in=null;
		try{
			// Defaults to now when the file is absent or short; web_date defaults to 0.
			Calendar cal = Calendar.getInstance();
			varnow=cal.getTimeInMillis();
			varweb=cal.getTimeInMillis();
			web_date=0;
			if(FILE_LASTVALUES.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_LASTVALUES.toString())));	
				try{
					try{
						varnow=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						hay_rotacion=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					for (int i=0;i<4;i++){
						try{
							supervisor.sec_actual[i]=in.readByte();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						varweb=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					
					// Status and off time are stored as pairs per chiller; the order must match
					// write_lastvalues.
					for (int i=0;i<4;i++){
						try{
							current_status[i]=in.readByte();
							time_off_chiller[i]=in.readLong();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						spv_enabed=in.readBoolean();
						caplim_enabed=in.readBoolean();
						sec_enabed=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						web_date=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						back_is_on_timer=in.readBoolean();
					}catch (IOException e) {
					}catch (Exception e) {	}
					
					
				}finally{
					in.close();
				}
				}	
			} catch (IllegalArgumentException e) {
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}
	}
	
	static void read_evaluation(){
		DataInputStream in=null;
		try{
			if(FILE_EVALUATION.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_EVALUATION.toString())));	
				try{ 
					evaluation=in.readByte();
				} catch (IOException e) {
					// An unreadable evaluation file falls back to 1, the same as the field's
					// initial value.
					evaluation=1;
				} catch (Exception e) {
					evaluation=1;
				}finally{
					in.close();
				}
			}	
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}	
	}
	
	public static void write_evaluation(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_EVALUATION.toString())));
			 try{
				 out.writeByte(evaluation);
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
				 // Unlike write_lastvalues, the flag is cleared in finally, so it is cleared even
				 // when the write failed.
				 save_evaluation=false;
			 }
		 }catch (FileNotFoundException e) {}
		 catch (Exception e) {}
	}
	
	/**
	 * Field order must match read_lastvalues exactly, since the file has no tags.
	 */
	static void write_lastvalues(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_LASTVALUES.toString())));
			 try{
				out.writeLong(varnow);
				out.writeBoolean(hay_rotacion);
				for (int i=0;i<4;i++){
					out.writeByte(supervisor.sec_actual[i]);
				}
				out.writeLong(varweb);
				for (int i=0;i<4;i++){
					out.writeByte(current_status[i]);
					out.writeLong(time_off_chiller[i]);
				}
				out.writeBoolean(spv_enabed);
				out.writeBoolean(caplim_enabed);
				out.writeBoolean(sec_enabed);
				out.writeLong(web_date);
				out.writeBoolean(back_is_on_timer);
				// The flag is cleared only when every field was written without an exception.
				save_varnow=false;
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {}
	}
	
	static void read_boothour(){
		DataInputStream in=null;
		Calendar cal = Calendar.getInstance();
		// Defaults to now, so a missing boot file delays the first reboot by at least two hours.
		boothour=cal.getTimeInMillis();
		try{
			if(FILE_BOOT.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_BOOT.toString())));	
				try{
					boothour=in.readLong();
				} catch (IOException e) {
				} catch (Exception e) {
				}finally{
					in.close();
				}
				}	
			} catch (IllegalArgumentException e) {
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}
	}
	
	static void write_boothour(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_BOOT.toString())));
			 try{
				out.writeLong(boothour);
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {	}
	}
	
	public static void reboot_device(Context cxt){
		try{
			MyManager iSupperManager = MyManager.getInstance(cxt);
			iSupperManager.bindAIDLService(cxt);
			iSupperManager.reboot();	
		} catch (Exception e) {
		}
	}
	
	//Reboots at 2 AM when at least two hours have passed since the last boot
	public static void analize_reboot(){
		try{
			// Reboots only when the clock is marked correct, so a wrong clock cannot trigger the 2
			// AM window.
			if (SerialModbus.correct_time){
				Date fecha = new Date();
				long bootime=fecha.getTime();
				Calendar cal = Calendar.getInstance();
				int hour=cal.get(Calendar.HOUR_OF_DAY);
				long dif=0;
				if (hour==2){
					// The difference is in milliseconds and becomes whole seconds after integer
					// division. For example, 7,200,000 ms gives 7200 s, and 7200/3600 gives 2
					// hours, which is enough to reboot.
					dif=Math.round((bootime-boothour)/1000);
					if ((long)(dif/3600f)>=2){
						// boothour is saved before the reboot is requested, so after restart the
						// two-hour rule blocks a second reboot within the same 2 AM hour.
						boothour=bootime;
						SerialModbus.rebootinprocess=true;
						write_boothour();
						SerialModbus.writelog("Entering Reboot...");
						reboot_device(bn_ctx);
						// Second attempt through su in case the MyManager reboot did not take
						// effect.
						try {
						    Process proc = Runtime.getRuntime()
						        .exec(new String[]{"su","-c","reboot"});
						    proc.waitFor();
						} catch (IOException e) {
						} catch (InterruptedException e) {
						} catch (Exception e) {
						}
					}				
				}
			}
		} catch (IllegalArgumentException e) {}
		catch (ArrayIndexOutOfBoundsException e) {}
		catch (Exception e) {}
	}

	//Little-endian helpers
	static void write_floats(DataOutputStream out,float valor) throws IOException{    
	    byte[] bytesf=new byte[4];
	    int num_floatbits=Float.floatToIntBits(valor);
	    // Little-endian order: the low byte goes first. It must stay in step with read_floats, not
	    // with DataOutputStream.writeFloat.
	    bytesf[0]=(byte) num_floatbits;
	    bytesf[1]=(byte) (num_floatbits>>8);
	    bytesf[2]=(byte) (num_floatbits>>16);
	    bytesf[3]=(byte) (num_floatbits>>24);
	    out.write(bytesf);
	}
	
	static void write_UINT16(DataOutputStream out,int valor) throws IOException{    
	    byte[] work=new byte[2];
	    // Only the low 16 bits of valor are written; higher bits are dropped.
	    work[0]=(byte) valor;
	    work[1]=(byte) (valor>>8);
	    out.write(work);
	}
	
	static float  read_floats(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[4];
	    // The return value of read is ignored, so if fewer than 4 bytes arrive the missing ones
	    // stay zero instead of raising an error.
	    in.read(bytesf);
	    // Bytes are taken low byte first, the reverse of DataInputStream.readFloat. Only the top
	    // byte keeps its sign, since it lands in bits 24 to 31; the others are masked with 0xFF so
	    // sign extension cannot overwrite the higher bits.
	    int intBits = bytesf[3] << 24 | (bytesf[2] & 0xFF) << 16 | (bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF);
	    float erg = Float.intBitsToFloat(intBits);
	    return erg;
	}
	
	static int read_UINT16(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[2];
	    in.read(bytesf);
	    // Both bytes are masked, so the result is always in the range 0 to 65535. For example,
	    // bytes 0x34 and 0x12 give 0x1234.
	    int res=(bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF);
	    return res;
	}
	
	static short read_INT16(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[2];
	    in.read(bytesf);
	    // The cast to short restores the sign, so bytes 0xFF and 0xFF give -1, while read_UINT16
	    // gives 65535 for the same bytes.
	    short res=(short) ((bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF));
	    return res;
	}
}
