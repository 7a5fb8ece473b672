package android_serialport_api.gcop_optimizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Bacnet_GCOP {


	/*****************************************************************************
	 *Programaciones de horario
	 *****************************************************************************/
	static long[] hollidays;
	public static File  FILE_SPV_TIMERS,FILE_PLANT_TIMERS,FILE_TIMERS;
    static boolean save_timer_spv,schedule_enable_plant,save_plant_timers,save_timers,schedule_enable,error_timer,error_timer_spv;
    static int amount_chillers,holliday_counter;

    static timers[][] schedule_list ;

	static timer_plant[] schedule_list_plant;

	static taction_write[] action_write;
	static timer_spv[] schedule_list_timer_spv;
	static boolean send_timer_spv,write_command;
	static tsupervisor supervisor;
	static int error_his_web,last_web,user_id_chiller;
	static String weberror,JSON_SUP_CHILLERS_WEB;
    
    static void web_task_spv_timer(String urlx){
      try {
    	Calendar d1 = Calendar.getInstance();
		HttpURLConnection con =null;
		OutputStream output = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		Boolean fail= true; int retry=0;
		SerialModbus.put_errors("Send Web SPV Timer:"+urlx+" Time:"+dateFormat.format(d1.getTime()));
		JSON_SUP_CHILLERS_WEB= prepare_JSON_TIMER_SPV(true);
	    try {
	    	// The POST is tried up to 4 times. After the fourth failure fail is cleared so the
	    	// loop can end, and the code still goes on to read a response from con.
	    	do{
	    	try {
	    	    byte[] data = JSON_SUP_CHILLERS_WEB.toString().getBytes();
	    	    URL url = new URL(urlx);
	    		con = (HttpURLConnection) url.openConnection();
	    		con.setUseCaches(false);
	    	    con.setDoOutput(true);
	    	    con.setRequestMethod("POST");
	    	    con.setReadTimeout(10000);
	    	    con.setConnectTimeout(10000);
	    	    con.setRequestProperty("Content-Type", "text/xml");
	    	    con.setRequestProperty("Content-Length", Integer.toString( data.length ));
	    		output = con.getOutputStream();
	    		output.write( data );
	    		output.close();	    	    
	            fail=false;
	    	    }catch(NullPointerException e){
	    		   if(++retry>3){
	    			SerialModbus.put_errors("Error attaching post SPV Timer");
	    			error_his_web++;
	    			if(output!=null)
	    				output.close();
	    		    fail=false;
	    		   }
	    	    }catch (ProtocolException e){
	            if(++retry>3){
		    	     SerialModbus.put_errors("Error attaching post SPV Timer");
		    	     error_his_web++;
		    	     if(output!=null)
	    				output.close();
	    		    fail=false;
	    		   }
		          }catch(IllegalAccessError e){
		            if(++retry>3){
		    	     SerialModbus.put_errors("Error attaching post SPV Timer");
		    	     error_his_web++;
		    	     if(output!=null)
	    				output.close();
	    		    fail=false;
	    		   }	
		          }catch(IllegalStateException e){
			            if(++retry>3){
			    	     SerialModbus.put_errors("Error attaching post SPV Timer");
			    	     error_his_web++;
			    	     if(output!=null)
		    				output.close();
			    		 fail=false;
			    		}
				   }catch(IOException e){
		    		if(++retry>3){
			    	     SerialModbus.put_errors("Error attaching post SPV Timer");
			    	     error_his_web++;
			    	     if(output!=null)
		    				output.close();
			    		fail=false;
			    	    }
		            }catch(Exception e){
			    		if(++retry>3){
				    	     SerialModbus.put_errors("Error attaching post SPV Timer");
				    	     error_his_web++;
				    	     if(output!=null)
			    				output.close();
				    	  fail=false;	
				    		 }
			            }
	            		     		
	    	    }while(fail);
	    	 BufferedReader in;
	    	 in = new BufferedReader( new InputStreamReader(con.getInputStream()));
	    	 String inputLine;
	    	 inputLine =in.readLine();
	    	 in.close();
	    	      if(inputLine!=null){
	    	      // The server is expected to reply with a bare status number on its first line.
	    	      // Text that is not a number ends up in the NumberFormatException handler, and
	    	      // any number other than 200 is logged as the error.
	    	      int er = Integer.parseInt(inputLine);
	    	   	  if(er==200){
	    		  weberror ="API SPV Timer OK";
	    		  SerialModbus.put_errors(weberror);
	    		  // The SPV timers are resent only until the server confirms them. Clearing this
	    		  // flag stops further sends until save_list_timer_spv sets it again.
	    		  send_timer_spv = false;
	    		  if(last_web>0)
	    			 last_web = 0;
	    		 }
	    	      else{
	    	       last_web=1;
	    	       weberror = inputLine;
	    	       SerialModbus.put_errors(weberror);
	    	      }
	    	     }

	            	Thread.sleep(100);
	    }  catch (IOException e) {
	            error_his_web++;
				if(con != null)
					con.disconnect();
			    last_web=1;
			    weberror = " Web Connection Error SPV Timer 1:"+e.getMessage();
			    SerialModbus.put_errors(weberror);
			    return;
	    }catch(NumberFormatException e){
	        error_his_web++;
			if(con != null)
				con.disconnect();
		    last_web=1;
		    weberror = " Web Connection Error SPV Timer 3:"+e.getMessage();
		    SerialModbus.put_errors(weberror);
		    return;
		      }catch(Exception e){
			        error_his_web++;
					if(con != null)
						con.disconnect();
				    last_web=1;
				    weberror = " Web Connection Error SPV Timer 2:"+e.getMessage();
				    SerialModbus.put_errors(weberror);
				    return;
				      }
	    	 finally{
	    	    	if(con != null)
	    				con.disconnect();
	    	    }
      } catch (Throwable undeclared) {
    	  throw rethrow$(undeclared);
      }

            }
    
/*****************************************************************************/
/*                  Schedule module
/*****************************************************************************/
	static public boolean save_list_timer_spv(){
		try{
	        Calendar.getInstance(); 
	        // The layout is 3 records, each with four ints, one float and one boolean.
	        // read_list_timer_spv reads in exactly this order, so both methods must change
	        // together.
	        DataOutputStream w =new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_SPV_TIMERS.toString())));
	        try{

		       	 for (int k = 0; k < 3; k++) {
		    			w.writeInt(schedule_list_timer_spv[k].SetHourON);
		    			w.writeInt(schedule_list_timer_spv[k].SetMinuteON);
		    			w.writeInt(schedule_list_timer_spv[k].SetHourOFF);
		    			w.writeInt(schedule_list_timer_spv[k].SetMinuteOFF);
		    			w.writeFloat(schedule_list_timer_spv[k].sp_off);
		    			w.writeBoolean(schedule_list_timer_spv[k].enabled);
		    	    }
	                 save_timer_spv=false;
	                 // A successful save marks the SPV timers for upload. On any failure the
	                 // method returns false and leaves both flags unchanged.
	                 send_timer_spv=true;	   
	                }catch(IllegalArgumentException e){
	            	    SerialModbus.put_errors("Error saving SPV Timers");	
		            	return false;
	            	}catch(ArrayIndexOutOfBoundsException e){	
	            		SerialModbus.put_errors("Error saving SPV Timers");
	                	return false;
	            	}catch(IOException e){	
	            		SerialModbus.put_errors("Error saving SPV Timers");
	                	return false;
	            	}catch(Exception e){	
	            		SerialModbus.put_errors("Error saving SPV Timers");
	                	return false;
	            	}finally{w.close();}
		        }catch (FileNotFoundException e) {
		    		SerialModbus.put_errors("Error trying to write SPV Timers file");
		    		return false;
		    	}catch(Exception e){
		    		SerialModbus.put_errors("Error trying to write SPV Timers file");
		    		return false;
		    	}
	        return true;
	    }
	    
	    
	    static void read_list_timer_spv(){
	    	error_timer_spv=false;	   
			try {

				 Calendar.getInstance();
				  // When the file does not exist, the current values are kept and no error is set.
				  if(FILE_SPV_TIMERS.exists()){
					    DataInputStream r =new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_SPV_TIMERS.toString()))); 
					      try{	        
		               		// If the file is short or broken, the records already read keep their
		               		// new values and the rest keep their old ones. error_timer_spv is then
		               		// set.
		               		for (int k = 0; k < 3; k++) {
		              			 schedule_list_timer_spv[k].SetHourON= r.readInt();
		              			 schedule_list_timer_spv[k].SetMinuteON= r.readInt();
		              			 schedule_list_timer_spv[k].SetHourOFF= r.readInt();
		              			 schedule_list_timer_spv[k].SetMinuteOFF= r.readInt();
		              			 schedule_list_timer_spv[k].sp_off= r.readFloat();
		              			 schedule_list_timer_spv[k].enabled= r.readBoolean();
		               	    
		               	   }
		               	}catch(IOException e){	
		               		SerialModbus.put_errors("Error reading SPV Timers Config");
		                   	error_timer_spv=true; 
		               	}catch(Exception e){
		               		SerialModbus.put_errors("Error reading SPV Timers Config");
		                   	error_timer_spv=true;  
		               		}finally{
		               			r.close();}
				      }
	         
				}catch (FileNotFoundException e) {
			    	SerialModbus.put_errors("Error reading Plant SPV, searching File");
			    	error_timer_spv=true;
			    }catch(Exception e){
			    	SerialModbus.put_errors("Error reading Plant SPV, searching File");
			    	error_timer_spv=true;
			    	}
	
	    }

	    

	    public static String prepare_JSON_TIMER_PLANT(Boolean web){
			String JSON_SUP="";	    	
			try{    
		    	Calendar d2 = Calendar.getInstance();
		    	
					if(web){
		    		// Code 25 marks the plant timer payload. The web form also carries
		    		// user_id_chiller as its second field.
		    		JSON_SUP= "[25,";
		            JSON_SUP= JSON_SUP + user_id_chiller+ ",";
		    	}else
		    		JSON_SUP= "[25,";
		    	if(schedule_enable_plant)
		    		JSON_SUP= JSON_SUP+"1,";
		    	else
		    		JSON_SUP= JSON_SUP+"0,";	
		    	for(int k=0;k<8;k++){
		    	    JSON_SUP= JSON_SUP+ schedule_list_plant[k].SetHourON +",";
		    		JSON_SUP= JSON_SUP+ schedule_list_plant[k].SetMinuteON+",";
		    		JSON_SUP= JSON_SUP+ schedule_list_plant[k].SetHourOFF+",";
		    		JSON_SUP= JSON_SUP+ schedule_list_plant[k].SetMinuteOFF+",";
		    		for(int j=0;j<8;j++)
		    			JSON_SUP= JSON_SUP+ schedule_list_plant[k].schedule_days[j]+",";
		    	}
		    	  		 
		    	 // The holiday count comes before the day and month pairs, with months counted
		    	 // from 1. An exception partway through returns the partial, unclosed text, and an
		    	 // empty string is possible as well.
		    	 JSON_SUP= JSON_SUP+ holliday_counter;
		    	 for(int i=0;i<holliday_counter;i++){
		    	    d2.setTimeInMillis(hollidays[i]);
				    int dh = d2.get(Calendar.DAY_OF_MONTH);
					int mh = d2.get(Calendar.MONTH)+1;
					JSON_SUP= JSON_SUP+ ","+dh+ "," + mh ;
		    	 }
				JSON_SUP= JSON_SUP+ "]";
			}catch(IllegalArgumentException e){
			}catch(ArrayIndexOutOfBoundsException e){			
				}catch(Exception e){
				}
				return JSON_SUP;
	    }

	    
	    
	    //////////////////////////////////////////
	    //Timers Loader Module.
	    //////////////////////////////////////////
	   
	    static void save_timer_plant(){
	    	try{
		        Calendar d2 = Calendar.getInstance();   
		        // The layout is the enable flag, then 8 records of four ints and 8 day bytes each,
		        // then the holiday count followed by day and month pairs. read_timer_plant must
		        // read in the same order.
		        DataOutputStream w =new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_PLANT_TIMERS.toString())));
	            try{  
	            	    
	            		w.writeBoolean(schedule_enable_plant);
		            	for (int k = 0; k < 8; k++) {
		            		w.writeInt(schedule_list_plant[k].SetHourON);
		            		w.writeInt(schedule_list_plant[k].SetMinuteON);
		            		w.writeInt(schedule_list_plant[k].SetHourOFF);
		            		w.writeInt(schedule_list_plant[k].SetMinuteOFF);
		            		for(int j=0;j<8;j++)
		            			w.writeByte(schedule_list_plant[k].schedule_days[j]);
		            	}
		            	
		            	w.writeInt(holliday_counter);
	            	for(int i=0;i<holliday_counter;i++){
	            		d2.setTimeInMillis(hollidays[i]);
        				int dh = d2.get(Calendar.DAY_OF_MONTH);
        				// The month is written zero-based, as Calendar gives it, and
        				// read_timer_plant passes it straight back to Calendar.set. The JSON
        				// builders add 1 instead, so the file and the web payload number months
        				// differently.
        				int mh = d2.get(Calendar.MONTH);
        				w.writeInt(dh);
        				w.writeInt(mh);
	            	}
	                  // The flag is cleared only after the whole file has been written. If writing
	                  // fails, it stays set.
	                  save_plant_timers=false;
	            }catch(IllegalArgumentException e){
            	}catch(ArrayIndexOutOfBoundsException e){	
            	   	}catch(IOException e){	
            	   		SerialModbus.put_errors("Error saving Plant Timmers");
            		  }catch(Exception e){	
            		   SerialModbus.put_errors("Error saving Plant Timmers");
            		  }finally{
            			  w.close();
            			} 
	    	}catch (FileNotFoundException e) {
	    		SerialModbus.put_errors("Error trying to write Plant Timmers file");
	    	     }catch(Exception e){
	    	    	 SerialModbus.put_errors("Error trying to write Plant Timmers file"); 
	    	         }
	    	
	    }
	   
	    
	    
	    static void read_timer_plant(){
	    	
	    	error_timer=false; 
			try {
				  Calendar d1 = Calendar.getInstance();
			      if(FILE_PLANT_TIMERS.exists()){
			    	  DataInputStream r =new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_PLANT_TIMERS.toString())));
				       try{
	               	  schedule_enable_plant=r.readBoolean();
	              	  for (int k = 0; k < 8; k++) {
	              			 schedule_list_plant[k].SetHourON= r.readInt();
	              			 schedule_list_plant[k].SetMinuteON= r.readInt();
	              			 schedule_list_plant[k].SetHourOFF= r.readInt();
	              			 schedule_list_plant[k].SetMinuteOFF= r.readInt();
	              			 for(int j=0;j<8;j++)
			     					schedule_list_plant[k].schedule_days[j] = r.readByte();
	              	    }
	              	  // Each stored holiday has a day and a month and is rebuilt in the current
	              	  // year at 00:05. So a holiday saved as day 25, month 11 (a zero-based month)
	              	  // turns into December 25 of this year whatever year it was saved in.
	              	  holliday_counter = r.readInt();
		               	 if(holliday_counter>0){
		               	   // hollidays is replaced only when the count is positive. With a count
		               	   // of 0, the old array stays, but holliday_counter keeps it from being
		               	   // used.
		               	   hollidays = new long[holliday_counter];
	                  	   int y = d1.get(Calendar.YEAR); 
	                       for(int i=0;i<holliday_counter;i++){
		              	    	int dd= r.readInt();
		              	    	int mm= r.readInt();
		              	    	try{
		              	    	// An invalid day or month leaves that slot at 0, the epoch, and
		              	    	// reading goes on with the next pair.
		              	    	d1.set(y, mm, dd, 0, 5, 0);
		              	    	hollidays[i]=d1.getTimeInMillis();
		              	    	 }catch(IllegalArgumentException e){
		              	    	 }catch(ArrayIndexOutOfBoundsException e){
		              	    	 }catch(Exception e){
		              	    	 }
		               	      }
		              	  }
	               	     
	                	}catch(IOException e){	
	                		SerialModbus.put_errors("Error reading Plant Timers Config");
	                    	error_timer=true; 
	                	}catch(Exception e){
	                		SerialModbus.put_errors("Error reading Plant Timers Config");
	                    	error_timer=true;  
	                		}finally{
	                			r.close();
	                			}
			    }
			}catch (FileNotFoundException e) {
				SerialModbus.put_errors("Error reading Plant Timers, searching File");
		    	error_timer=true;
			} catch (Exception e) {
				SerialModbus.put_errors("Error reading Plant Timers, searching File");
		    	error_timer=true;
			}
	    }

	    
	    
	    

		static void init_timers(){
			for(int i=0;i<4;i++)
				for(int k=0;k<10;k++){
                     schedule_list[i][k].resettime=0;
                     schedule_list[i][k].SetHour=0;
                     schedule_list[i][k].SetMinute=0;
                     schedule_list[i][k].SetValue=0;
                     // The day arrays are created here, so this must run before analize_timers or
                     // read and save calls touch schedule_list. It expects all 4x10 entries to
                     // exist already.
                     schedule_list[i][k].schedule_days = new byte[8];
                     for(int j=0;j<8;j++)
                        schedule_list[i][k].schedule_days[j]=0;
				}       
		
		}
		

		void analize_timers(){
			int cont1,cont2,index,lastindex,i,k;
			try {
					if(schedule_enable){
					   Calendar d1 = Calendar.getInstance();
					   int dow = d1.get(Calendar.DAY_OF_WEEK);
					   // The time is packed as HHMM so it can be compared as one int. For example,
					   // 14:07 becomes 1407, and an entry set to 14:05 (1405) counts as already
					   // started.
					   cont1 =(d1.get(Calendar.HOUR_OF_DAY) *100)+d1.get(Calendar.MINUTE);
				
					   // amount_chillers must not be more than 4, the first dimension of
					   // schedule_list. If it is larger, the loop stops at the first
					   // ArrayIndexOutOfBoundsException and the later chillers are skipped without
					   // any message.
					   for(i=0;i<amount_chillers;i++){
					   	   index = 10;
					   	   lastindex = 10;
					  		for(k=0;k<10;k++){
						 		// DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so
						 		// schedule_days has 8 slots and slot 0 is never matched by day. A
						 		// match from is_holliday(i,k) also marks the entry as active
						 		// today.
						 		if(schedule_list[i][k].schedule_days[dow]==1||is_holliday(i,k)){
						 		 lastindex=k;
						 		 cont2 = (schedule_list[i][k].SetHour *100)+schedule_list[i][k].SetMinute;
						 		 // This takes the latest entry in k order that has started, not
						 		 // the one with the latest time. Entries are expected to be stored
						 		 // in time order.
						 		 if(cont1>=cont2)
						 		  index = k;
						 		}
					  		  }
					  		// If no entry for today has started yet, the last entry for today is
					  		// used instead. It carries over from the night before, so at 06:00
					  		// with entries at 08:00 and 22:00 the 22:00 value applies.
					  		if(index==10 && lastindex<10)
					  	 	   index = lastindex;
					     
					  		if(index<10){
								// A write is flagged only when the scheduled value differs from
								// the current one. This keeps the same command from being resent
								// on every pass.
								if(supervisor.accion_chiller[i]!=schedule_list[i][index].SetValue){
									supervisor.accion_chiller[i]=schedule_list[i][index].SetValue;
									action_write[i].write_on = true;
									action_write[i].is_manual_on = false;
									write_command=true;
								    }
					  		   }
			
					 	}	 
					  }
				  
				   } catch (IllegalArgumentException e) {
				   }catch(ArrayIndexOutOfBoundsException e){				   
				   }catch (Exception e) {
			       } 
		}  
		

		public static String prepare_JSON_TIMER(Boolean web){
			String JSON_SUP="";	    	
			try{    
		    	Calendar d2 = Calendar.getInstance();
		    	if(web){
		    		// Code 15 marks the chiller timer payload, with 4x10 entries of hour, minute,
		    		// value and 8 day flags each.
		    		JSON_SUP= "[15,";
		            JSON_SUP= JSON_SUP + user_id_chiller+ ",";
		    	}else
		    		JSON_SUP= "[15,";
		    	if(schedule_enable)
		    		JSON_SUP= JSON_SUP+"1,";
		    	else
		    		JSON_SUP= JSON_SUP+"0,";	
		    	for(int i=0;i<4;i++)
				 for(int k=0;k<10;k++){
		    	    JSON_SUP= JSON_SUP+ schedule_list[i][k].SetHour +",";
		    		JSON_SUP= JSON_SUP+ schedule_list[i][k].SetMinute+",";
		    		JSON_SUP= JSON_SUP+ schedule_list[i][k].SetValue+",";
		    		for(int j=0;j<8;j++)
		    			JSON_SUP= JSON_SUP+ schedule_list[i][k].schedule_days[j]+",";
		    	}
		    	  		 
		    	 JSON_SUP= JSON_SUP+ holliday_counter;
		    	 for(int i=0;i<holliday_counter;i++){
		    	    d2.setTimeInMillis(hollidays[i]);
				    int dh = d2.get(Calendar.DAY_OF_MONTH);
					int mh = d2.get(Calendar.MONTH)+1;
					JSON_SUP= JSON_SUP+ ","+dh+ "," + mh ;
		    	 }
				JSON_SUP= JSON_SUP+ "]";
			}catch(IllegalArgumentException e){
			}catch(ArrayIndexOutOfBoundsException e){			
				}catch(Exception e){
				}
				return JSON_SUP;
	    
		}
		    static void save_timer(){

		    	try{
			        Calendar d2 = Calendar.getInstance(); 
			        // This file holds only the timers and holidays. Nothing shown reads it back;
			        // it writes 4x10 entries, and SetValue is kept as a single byte.
			        DataOutputStream w =new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_TIMERS.toString())));
		            try{	        
		            		w.writeBoolean(schedule_enable);
			            	for (int i = 0; i < 4; i++)
			            		for (int k = 0; k < 10; k++) {
			            			w.writeInt(schedule_list[i][k].SetHour);
			            			w.writeInt(schedule_list[i][k].SetMinute);
			            			w.writeByte(schedule_list[i][k].SetValue);
			            			for(int j=0;j<8;j++)
			            				w.writeByte(schedule_list[i][k].schedule_days[j]);
			            		}
	
	                	
	                	w.writeInt(holliday_counter);
		            	for(int i=0;i<holliday_counter;i++){
		            		d2.setTimeInMillis(hollidays[i]);
	        				int dh = d2.get(Calendar.DAY_OF_MONTH);
	        				// The month is stored zero-based, the same as in the plant timers
	        				// file. read_timer_plant is the one that loads hollidays, and it
	        				// expects this layout.
	        				int mh = d2.get(Calendar.MONTH);
	        				w.writeInt(dh);
	        				w.writeInt(mh);
		            	}
		                  save_timers=false;
	                }catch(IllegalArgumentException e){
	                }catch(ArrayIndexOutOfBoundsException e){
	                	}catch(IOException e){	 
	                		SerialModbus.put_errors("Error saving Timers");
	                		}catch(Exception e){	
	                			SerialModbus.put_errors("Error saving Timers");
	                			}finally{w.close();}	 
				}catch(FileNotFoundException e){	
			    	SerialModbus.put_errors("Error trying to write Timers file"); 
			     }catch(Exception e){
			    	 SerialModbus.put_errors("Error trying to write Timers file");
				      }
		    
		}

}
