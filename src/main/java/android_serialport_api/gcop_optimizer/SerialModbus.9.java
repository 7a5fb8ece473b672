package android_serialport_api.gcop_optimizer;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import android_serialport_api.SerialPort;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SerialModbus {

	public static Runnable UpdateValues;
	public static TimerTask WebTask;
	static Timer timer_web_task = null;
	private static DatagramSocket serverSocketUDP;
	public static ServerSocket serverSocket = null;
	public static ServerSocket serverSocket_c = null;
	public static File FILE_TRACER;
	static boolean insidewrite = false;
	private static boolean com_232 = false;
	public static int error_function = 0;
	public static boolean meter_defined[] = new boolean[8];
	public static float values_wn[] = new float[36];
	public static byte status_wn[] = new byte[36];

	public static int wn_sample = 0;
	public static byte dm_prot_kw;
	static Boolean just_set = false;
	static boolean wn_defined = false;
	static int count_wn = 5;
	static boolean insidewn = false;
	public static byte status_com[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public static byte error_less[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static boolean insidetask = false;
	static int count_sample = 0;

	public static byte dm_direccion = 0, dm_enabled_kw = 1;
	public static int  dm_reset_reg = 1621;
	public static byte dm_reset_day = 1;
	public static byte dm_tcalc = 1;
	
	public static float maxdem = 0.0f;

	static boolean dm_defined = false;
	static float valor_act[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static float valor_ant[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static float valor_act_d[] = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static float valor_ant_d[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

	public static byte enabled_kw[];
	public static float mult_cons[], mult_demand[];
	static boolean isdemand[];
	static boolean reset_counters;
	static boolean haymodbus;
	public static boolean stop_mcu_pulses,sampling_meter;
	static long lastticks;
	public static int maxdem_period;
	public static float vals[][];
	static Semaphore tracermutex;
	static boolean insideweb;
	static int web_failures;
	static Boolean activate_web;
	static int activate_counter;
	public static Boolean save_tracer;

	public static int sample_period; // in seconds
	public static int sample_web; // in minutes 
	public static float demand_limit;
	static int alarm_dem;
	static long start_alarm;
	static boolean update_alarm;
	static int alarm_retry;
	static int filtro;
	public static byte wn_web_send;
	public static StringBuffer buffertracer;
	public static boolean makelog;
	public static boolean save_writelog;
	private static String eol;
	static boolean salva_modbus;
	
	static int[] lasterror;
	
	static boolean loadconfig_meters;
	
	static int[] ErrorStatus;
	
	static String[] msg_error;
	
	static boolean haydatos;
	
	static int web_error_code;
	static int consecutivo;
	public static boolean terminating;
	
	public static boolean cambia_sample_period;
	public static boolean cambia_web_period;
	public static boolean task_started;
	
	public static boolean wattnode_available;
	
	static boolean pon_serial;
	
	/**
	 * Appends under tracermutex; when saving, the whole buffer is rewritten to the file. The
	 * buffer is cleared once it held more than 100000 chars before this append, so the file then
	 * restarts small.
	 */
	public static void writelog(String line) {
		if (makelog) {
			try {
				tracermutex.acquire();
				int ll = buffertracer.length();
				buffertracer.append(line + eol);
				if (save_writelog) {
					OutputStreamWriter fout = new OutputStreamWriter(
							new FileOutputStream(FILE_TRACER));
					fout.write(buffertracer.toString());
					fout.close();
				}
				if (ll > 100000)
					buffertracer.setLength(0);
			} catch (IOException ex) {
			} catch (InterruptedException ex) {
			} finally {
				tracermutex.release();
			}
		}
	}

	/**
	 * Reads four 32-bit values from consecutive register pairs starting at 1201 into slots 0..3,
	 * scaled by 0.1. A slot keeps its old value when its read fails.
	 */
	void energy_wn() {
		float tf;
		int i, init_add;
		try {
			if (wn_defined) {
				init_add = 1201;

				for (i = 0; i < 4; i++) {
					tf = read_dword(init_add);
					status_wn[i] = (byte) error_function;
					if (status_wn[i] == 0)
					  values_wn[i] = 0.1f * tf;
					init_add += 2;
				}
			}
		} catch (RuntimeException ex) {
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills values_wn slots 4..35 in fixed order; each status_wn slot holds the error code of its
	 * own read, and a value is replaced only on success.
	 */
	public void sample_task_wn() {
		float tf;
		int i, init_add;

		energy_wn();
		
		try {
			if (wn_defined) {
  
				init_add = 1009;
				// Register addresses advance by 2 because each float spans two 16-bit registers.
				for (i = 4; i < 16; i++) {
					tf = read_float(init_add);
					if (error_function == 0) {
						wattnode_available=true;
						values_wn[i] = tf;
					}
					status_wn[i] = (byte) error_function;
					init_add += 2;
				}

				tf = read_frecuency();
				if (error_function == 0) {
					wattnode_available=true;
					values_wn[16] = tf;
				}
				status_wn[16] = (byte) error_function;

				init_add = 1141;
				for (i = 17; i < 35; i++) {
					tf = read_float(init_add);
					if (error_function == 0) {
						wattnode_available=true;
						values_wn[i] = tf;
					}
					status_wn[i] = (byte) error_function;
					init_add += 2;
				}
				
				tf = read_dword(1362);
				if (error_function == 0) {
					wattnode_available=true;
					values_wn[35] = tf;
				}
				status_wn[35] = (byte) error_function;

	}
		} catch (RuntimeException ex) {
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads each defined meter and discards the results; used only during the warm-up ticks.
	 */
	void dummy_sample(){
		int k;
		for (k = 0; k < 8; k++){
			if (meter_defined[k]) {
				read_parameter_KWH(k);
				read_parameter_KW(k);
			}
		}
	}

	void check_demand(){
		try {
			String m_error="";
	        Date d1 = new Date();
	    	String p = DateFormat.getDateInstance().format(d1);
	    	long tic1;
	    	long tic2;
	    	
			// An alarm needs demand above the limit on more than three samples (filtro counts up
			// to 3 first) and at least maxdem_period minutes since the last alarm. A sample at or
			// below the limit re-arms it.
			if (demand_limit > 0.01f && isdemand[0] ){
				if (vals[0][1] > demand_limit) {
					if (filtro >= 3) {
						if (alarm_dem == 0) {
							tic2 = d1.getTime();
							tic1 = start_alarm; // this is the start time
							// Milliseconds are converted to whole minutes for comparison with
							// maxdem_period.
							tic2 = (tic2 - tic1) / 1000 / 60;
							if (tic2 > maxdem_period) {
								m_error = "Demand Alarm Detected " + p;
								put_errors(m_error);
								alarm_dem = 1;
								start_alarm = d1.getTime();
								write_maxdem();
								alarm_retry = 0;
								update_alarm = true;
							}
						}
					} else filtro++;
				} else {
					alarm_dem = 0;
					filtro = 0;
				}
			}
		} catch (RuntimeException ex){}
	}
	
	/**
	 * Logs the direction register and, only if register 1710 reads, the 1710 status plus eight
	 * statuses from 1716..1723. Failed individual reads are left out of the text.
	 */
	void showerror(){
		try {
			String ecad;
			float tf;
			int i,k;
			
			tf = read_word(1607);
			if (error_function == 0){
				writelog("Cts Direction: " + formatter.format(tf));
			}

			tf = read_word(1710);
			if (error_function == 0){
				ErrorStatus[0] = (int) tf;
				ecad = "STO:" + ErrorStatus[0] + " ";
				k=1716;
				for (i=0;i<8;i++){
					tf = read_word(k+i);
					if (error_function == 0){
						ErrorStatus[i+1] = (int) tf;
						ecad += "ST" + (i+1) + ":" + ErrorStatus[i+1] + " ";
					}
				}
				writelog("Error Status " + ecad);
			}
		} catch (RuntimeException ex){}
	}

	SerialPort mSerialPort;
	DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");

	final Handler mHandler = new Handler();

	int sec_counter_check;
	int sec_counter_web;

	void Sample_Task() {

		boolean get_sample;

		int i, k, res, code_error, me, cd, y, rd, tmp_mp,tmp_rd,temp_period,temp_web;
		
		float tf;

		// The guard flag keeps a tick from running while the previous one is still inside; every
		// exit path must clear insidetask again.
		if (insidetask)
			return;

		insidetask = true;
		try {
			boolean hay_wn,llena,salva_gcop;
			
			String m_error;
			
			int comp;

			Calendar d1;

			
            salva_gcop=false;
			
			
			if (haymodbus && !com_232 && pon_serial) {
				init_com();
			} 

	        if (reset_counters){
	        	reset_counters=false;
				for(i=0;i<8;i++){
					reset_buffer_meter(i);
				}
	        }

	        // While count_sample is negative the task only warms up, counting up and doing
	        // throwaway reads; real sampling starts once it reaches zero.
	        if (count_sample >= 0) {
	        	if (!task_started){
	        		task_started=true;
	        		Optimizer.start_screen=true;
		        	put_errors("Sample task is running ");
	        	}
	        	
	        	cambia_web_period=false;
	        	cambia_sample_period=false;

	    		if (!insideweb && !Bacnet_GCOP.bacnet_operation)
	    		  Bacnet_GCOP.analize_reboot();
	        	
				if (save_tracer){
					write_tracer_status();
				}			
							  
				Optimizer.gcop.Bacnet_Task();
			
			    // check if configuration was changed
			    if (loadconfig_meters) {
				   loadconfig_meters = false;
				   tmp_mp=maxdem_period;
				   tmp_rd=dm_reset_day;
				   temp_period=sample_period;
				   temp_web=sample_web;
				   read_modbus();
				   // Change main URL
	               set_main_url();
				   if (dm_enabled_kw > 0){
						if (tmp_mp != maxdem_period)
							{
							  init_demand_period();
							  reset_15min();
							}
						if (tmp_rd != dm_reset_day)
							 reset_lastticks();
				   }
				   
				   if (temp_period != sample_period)
					   salva_gcop=true;
				   if (temp_web != sample_web)
					   salva_gcop=true;
			    
				   if (salva_gcop && Bacnet_GCOP.haybacnet)
					   Bacnet_GCOP.write_bacnet_gcop();
			    
			    }

				if (activate_web){
					// Number of sample ticks per web period, doubled, that must pass before the
					// web timer is started. With sample_web=5 and sample_period=30 this is
					// round(300/30)=10, times 2 = 20 ticks. A sample_period of 0 gives an infinite
					// float that Math.round clamps to Integer.MAX_VALUE, and the doubling then
					// overflows to -2.
					comp=Math.round(sample_web*60.0f/(sample_period*1.0f));
					comp *= 2;
					if (activate_counter > comp){
						web_failures=0;
						Bacnet_GCOP.count_web_his=0;
						activate_web=false;
						activate_counter=0;
						
						 if (sample_web > 0) {
						  WebTask = new TimerTask() {
							@Override
							public void run() {
								try {
									if (sample_web > 0) {
										sec_counter_check++;
										if (sec_counter_check >= 10) {
											sec_counter_check = 0;
											// check commands from web server
											Bacnet_GCOP.check_commands();
										}
										sec_counter_web++;
										if (sec_counter_web >= sample_web * 60
												|| Bacnet_GCOP.admin_commands) {
											sec_counter_web = 0;
											web_task();
										}
									}
									mHandler.post(UpdateValues);
								} catch (RuntimeException rex) {
								}
							}
						  };
						  // The timer ticks once per second, so sec_counter_web counts seconds
						  // against sample_web*60 and commands are checked every 10 ticks.
						  timer_web_task.schedule(WebTask, 1000, 1000); 
						}
					} else activate_counter++;
				} 
				
				// Skipping a tick by check_time must release both guard flags, since this return
				// bypasses the final reset.
				if (!check_time()){
					insidewn = false;
					insidetask=false;
					return;
				}
				
				if (!insidewn) {					
					insidewn = true;
					
					get_sample=false;
					if (haymodbus && com_232 && pon_serial)
						get_sample=true;
					else if (haymodbus && !pon_serial)
						get_sample=true;
					
					if (get_sample) {
						Bacnet_GCOP.bacnet_operation = true;
						sampling_meter=true;
						try {
							hay_wn = false;
							d1 = Calendar.getInstance();
							llena=false;
							
							code_error=0;							
							
							if (salva_modbus){
								put_errors("Configuration file changed");
								write_modbus();
							}
							
							/* read the max demand if the demand meter is defined */
							if (dm_defined && dm_enabled_kw != 0 && dm_tcalc==0) {
								tf = read_demand();
								res = error_function;
								if (res == 0) {
									maxdem = mult_demand[0]*tf;
									Bacnet_GCOP.put_errors_chiller("MAX Demand: " + formatter.format(maxdem));
									// Reset the meter's max demand only once lastticks has passed,
									// then move lastticks a month ahead so the reset is not
									// repeated on the next sample.
									if (d1.getTimeInMillis() >= lastticks && dm_prot_kw < 2) {
										res = write_plc(dm_reset_reg, 1);
										if (res != 0) {
											m_error = "Error communication Reseteing Max Demand meter: "
													+ dm_direccion + " CODE: " + res;
											put_errors(m_error);
										}
										me=d1.get(Calendar.MONTH);
										y=d1.get(Calendar.YEAR);
										cd=d1.getActualMaximum(Calendar.DATE);
										rd=dm_reset_day;
										if (rd > cd) rd=cd;
										// Next reset is the reset day at 00:05 of the following
										// month. The day is first clamped to the length of the
										// current month, so a reset day of 31 in a 30-day month
										// uses day 30.
										d1.set(y, me, rd, 0, 5, 0);
										d1.add(Calendar.MONTH, 1);
										lastticks = d1.getTimeInMillis();
										write_maxdem();
									}
								} else {
									m_error = "Error communication Max Demand meter: " + dm_direccion
											+ " CODE: " + res;
									put_errors(m_error);
								}
							}
							
							/* read kwh of each meter */
							for (k = 0; k < 8; k++)
								if (meter_defined[k]) {
									tf = read_parameter_KWH(k);
									res = error_function;
									if (res == 0) {
										valor_act[k] = tf;
										status_com[k] = 0;
										m_error = "Communication meter: " + (k+1) + " OK";
										// here we test if the actual value is lower than previous
										// we change it only 3 times
										if (valor_act[k] < valor_ant[k]) {
											error_less[k]++;
											if (error_less[k] < 3) {
												writelog("Actual Value "
														+ formatter.format(valor_act[k])
														+ " is lower from previos value "
														+ formatter.format(valor_ant[k]));
												valor_act[k] = valor_ant[k];
												// Error codes encode the meter as hundreds: meter 3
												// gives 301 for a lower reading and 302 for a failed
												// read.
												code_error = (k+1)*100 + 1;
												status_com[k] = 1;
												m_error = "Actual Value is lower from previos value in meter: " + (k+1) +" OK";
											} else {
												error_less[k] = 0;
												reset_buffer_meter(k);
												if (k == 0) {
													vals[0][0] = tf;
													reset_15min();
												}
											}
										} else
											error_less[k] = 0;

										valor_ant[k] = valor_act[k];
										vals[k][0] = valor_act[k];
										msg_error[k]=m_error;
										haydatos=true;
										llena=true;
										if (lasterror[k]>0){
											lasterror[k]=0;
											put_errors(m_error);
										}
									} else {
										status_com[k] = 1;
										m_error = "Error communication meter: " + (k+1) + " CODE: " + res;
										put_errors(m_error);
										lasterror[k]=1;
										code_error = (k+1)*100 + 2;			
										vals[k][0] = valor_ant[k];
										msg_error[k]=m_error;									
									}

									if (enabled_kw[k] > 0) {
										tf = read_parameter_KW(k);
										res = error_function;
										if (res == 0) {
											valor_act_d[k] = tf;
											m_error = "Communication meter: " + (k+1) + " OK";
											valor_ant_d[k] = valor_act_d[k];
											vals[k][1] = valor_act_d[k];
											msg_error[k]=m_error;																		
											haydatos=true;
											llena=true;
											if (lasterror[k]>0){
												lasterror[k]=0;
												put_errors(m_error);
											}

										} else {
											m_error = "Error communication meter: "
													+ (k+1) + " CODE: " + res;
											put_errors(m_error);
											lasterror[k]=1;
											vals[k][1] = valor_ant_d[k];
											msg_error[k]=m_error;									
										}
									}

								}

							/* Multiply by multiplyers */
							for (k = 0; k < 8; k++) {
								if (meter_defined[k]) {									
									Bacnet_GCOP.put_errors_chiller("List of values of meter number: " + (k+1));
									// Multipliers are applied after all reads, to the values
									// stored in vals, so kept-over previous values are scaled the
									// same way as fresh ones.
									vals[k][0] = vals[k][0] * mult_cons[k];
									Bacnet_GCOP.put_errors_chiller("Consumption: " + formatter.format(vals[k][0]) );									
									if (isdemand[k]) {
										vals[k][1] = vals[k][1] * mult_demand[k];
										Bacnet_GCOP.put_errors_chiller("Demand: " + formatter.format(vals[k][1]) );										
									}
								}
							}

							// web_error_code is only reported after 10 consecutive samples with an
							// error. consecutivo stops counting at 10, so one good sample clears
							// it.
							if (code_error == 0){
								consecutivo=0;
							} else if (consecutivo<10) {
								consecutivo++;
							}
							
							if (consecutivo >= 10)
								web_error_code = code_error;
							else web_error_code=0;
								
							// Buffers and the demand check are updated only if at least one meter
							// returned data this sample.
							if (llena) {
								update_buffers();
								if (dm_enabled_kw != 0) check_demand();
							}

							// Extra values are read in a burst: when wn_sample reaches 10 the
							// count restarts and this sample plus the next three read them.
							if (wn_sample == 10) { 
								wn_sample = 0;
								count_wn = 0;
								hay_wn = true;
							} else if (count_wn < 3) {
								count_wn++;
								hay_wn = true;
							}

							if (hay_wn || wn_web_send > 0) {
								just_set = false;
								sample_task_wn();
							}
							stop_mcu_pulses = false;
													
						} catch (IllegalArgumentException iex) {
							put_errors("Error: Exception in Sample Task");
							insidewn = false;
							insidetask = false;
						} catch (ArrayIndexOutOfBoundsException e) {
							put_errors("Error: Exception in Sample Task");
							insidewn = false;
							insidetask = false;
						} catch (Exception e) {
							put_errors("Error: Exception in Sample Task");
							insidewn = false;
							insidetask = false;
						} finally {
							insidetask = false;
						}
						Bacnet_GCOP.bacnet_operation = false;
					} else {sampling_meter=false;}
				}
				
				insidewn = false;
				
			} else {

		    	count_sample++;

		    	if (haymodbus && com_232){
		    		dummy_sample();
		    	}
				
		    	stop_mcu_pulses=false;
				
				
			}
		} catch (IllegalArgumentException e) {
			put_errors("Error: General Exception in Sample Task");
			insidewn = false;
			insidetask = false;
		} catch (Exception e) {
			put_errors("Error: General Exception in Sample Task");
			insidewn = false;
			insidetask = false;
		}
		
		insidetask = false;
	}

	/**
	 * Shutdown is skipped entirely while insidewrite is set. Otherwise ports and sockets are
	 * closed, ignoring close errors, and the process is killed.
	 */
	public void halt() {

		try {
			if (!insidewrite) {
				terminating = true;
				 if (com_232) { 
					   mSerialPort.close();
				}
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
					}
				}
				if (serverSocket_c != null) {
					try {
						serverSocket_c.close();
					} catch (IOException e) {
					}
				}
				if (serverSocketUDP != null) {
					try {
						serverSocketUDP.close();
					} catch (RuntimeException ex) {
					}
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (RuntimeException ex) {
		}

	}

	private long freeRamMemorySize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		long availableMegs;
		ActivityManager activityManager = (ActivityManager) Optimizer.cnt
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Bytes converted to whole megabytes, rounding down.
		availableMegs = mi.availMem / 1048576L;
		return availableMegs;
	}

	private long totalRamMemorySize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		long availableMegs;
		ActivityManager activityManager = (ActivityManager) Optimizer.cnt
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		availableMegs = mi.totalMem / 1048576L;
		return availableMegs; 
	}

}
