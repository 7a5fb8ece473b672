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
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SerialModbus       {
	  private static TimerTask SampleTask;
	  static Timer timer_sample_task = null;
	  
	  public static TimerTask WebTask;
	  static Timer timer_web_task = null;
	  public static String SERVERIP = Utils.getIPAddress(true);
	  public static boolean rebootinprocess = false;
	  
	  public static File FILE_URLS;
	  
	 
	  // wattnode values
	  public static byte wn_add = 0;
	  public static float values_wn[] = new float[36];
	  
	  public static byte status_wn[] = new byte[36]; //var status
	 
	  
	   public static  float maxdem = 0;
	   
	   static boolean haymodbus;
	   public static boolean stop_mcu_pulses;
	   
	   public static float vals[][];
	   
	  static turls[] urls;
	  static int cant_urls;
	  static String weberror;
	  static int last_web;
	  
	  public static errorcodes[] errordata;
	  public static int errorpointer;
	 	  
	 
	  public  static int sample_web;
	  
	  public  static int user_id;
	  public  static int moxa_id;
	  public static String web_url;
	  public static byte wn_web_send;
	  public static boolean makelog;
	  
	  public static File EnergyDir;
	  
	 
	  public static Runnable UpdateValues;
	  
	  
	  public void main_program(final Runnable mUpdateValues)
		{
		  try
		  {
			try    
			  {
			        rebootinprocess=false;
					stop_mcu_pulses=true;
					
					Date d = new Date();
					String p=d.toLocaleString();
					final String ad=Utils.getIPAddressLAN(true);
					if(!ad.trim().equals(""))
					   SERVERIP=ad;
					UpdateValues=mUpdateValues;
					EnergyDir=Bacnet_GCOP.initial_dir("Energy");
					init_files();
					init_config();
					read_tracer_status();
					   
					
					   
					   put_errors("Start program Optimizer execution Version: "+formatter.format(6.64F)+"  "+p);
					   put_errors("IP Address to connect field devices: "+SERVERIP);
					   put_errors("Broadcast Address to connect field devices: "+Bacnet_GCOP.get_broadcast_ip(SERVERIP));
					   put_errors("IP WIFI Address: "+Utils.getIPAddressWAN(true));
					   put_errors("Total Memory: "+totalRamMemorySize()+"  Free Memory"+freeRamMemorySize());
					   if(makelog)
					      put_errors("Tracer log is available");
					Process process = null;
				    DataOutputStream os = null;
				    try
				    {
				  	 process = Runtime.getRuntime().exec("su");
					 os = new DataOutputStream(process.getOutputStream());
				     os.writeBytes("chmod 666 /dev/alarm\n");
		        	 os.writeBytes("exit\n");  
		        	 os.flush();
		        	 process.waitFor();
				     }
				    catch (Exception e)
				    {}
				  finally
				  {
					
				     try
				     {
				       if (os != null)
				        {
				         os.close();
				        }
				       process.destroy();
				    	 
				     }
				     catch (Exception e) { }
				  }
										
					Optimizer.gcop.main_program_bacnet();
					   read_modbus();
					   
					   prepare_urls();
					   
					   read_data();
					   read_maxdem();
					   
					   
					   if(haymodbus && pon_serial)
						  init_com();
					   else
						  put_errors("Com Port are not initialized ");
					   
					   if(haymodbus &&wn_web_send>0)
					      put_errors("Wattnode reading activated");
					   init_demand_period();
					   timer_sample_task = new Timer();
					   timer_sample_task.schedule(SampleTask, 1000,1000 );
					   
					   timer_web_task = new Timer();
					   timer_web_task.schedule(WebTask, 1000,1000 );
					   
					   if(sample_web>0 && web_url.equals(""))
						   put_errors("No WEB Server address for meters defined at start up");
					   final Thread server_rt= new Thread(new ServerThread_1025());
					    server_rt.start();
					  
					  final  Thread server_1027= new Thread(new ServerThread_1027());
					  server_1027.start();
					  
					   final Thread server_1024= new Thread(new ServerThread_1024());
					   server_1024.start();
					
					   
					   start_serverUDP();
					  
			   }catch (IllegalThreadStateException e)
	             {
	             }
		  }
	          catch ( IllegalStateException | IllegalArgumentException e)	 
	           {
	         	 
	           } 
	         
	           catch ( RuntimeException e)	 
	           {
	         	
	           }
		}
	  
	  
	  public void make_sample()
	  {
		  	final Thread  sample   = new Thread(new test_sample());
		    sample.start();
		    
	  }
	  
	  void get_buffer(byte[] buffer,int cant_bytes)
	  {
		  String filename="NONE";
			  
		  try 
		  {
		   int j=buffer[1];
		   String s="";
		   int i;
		   for(i=2;i<=j+1;i++)
			   s=s+(char)buffer[i];
		   
		   filename=s.trim();
		    
		   File FILE_SAVE=new File(Bacnet_GCOP.GCOPDir,filename);
		   File baseDir=new File(Bacnet_GCOP.GCOPDir,".");
		   if(filename.equals("meters_moxa.dat"))
		     {  FILE_SAVE=new File(EnergyDir,filename);
		        baseDir=new File(EnergyDir,".");
		     }
		   if(!stays_in(baseDir,FILE_SAVE))
		     {  put_errors("Error creating the file:"+filename);
		        return;
		     }
	
		   if(filename.equals("gcop_moxa.dat"))
			  Bacnet_GCOP.loadconfig_gcop=true;
		   else if(filename.equals("meters_moxa.dat"))
		     {  loadconfig_meters=true;
		     }
		   DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_SAVE.toString())));
		   try 
		   {
			   // file content starts after the 32 byte header
			   byte[] temp = new byte[cant_bytes-32];
			    for(i=32;i< cant_bytes;i++)
			      temp[i-32]=buffer[i];
			   
		       w.write(temp);
		       put_errors("Received the file:"+filename);   
		   } 
		   catch (IOException e) 
		   {
		       put_errors("Error writing the file:"+filename);
		   } catch (Exception e)
		   {
		       put_errors("Error writing the file:"+filename);
		    
		   } finally 
		   {
		        w.close();
		   }
			 
		 } catch (java.io.FileNotFoundException e) 
		  {
			put_errors("Error creating the file:"+filename);
		  }
		 catch (Exception e) 
		  {
			put_errors("Error creating the file:"+filename);
		  }
	    
	  }
	  
	  byte [] send_buffer(byte[] buffer)
	  {
		  String filename="NONE";
		  byte[] fileerror={(byte)0};
		  byte[] bs;
		  try 
		  {
		   int j=buffer[1];
		   String s="";
		   
		   for(int i=2;i<=j+1;i++)
			    s=s+(char)buffer[i];
		   
		   filename=s.trim();
		    
		   File FILE_SAVE=new File(Bacnet_GCOP.GCOPDir,filename);
		   File baseDir=new File(Bacnet_GCOP.GCOPDir,".");
		   if(filename.equals("meters_moxa.dat"))
		     {  FILE_SAVE=new File(EnergyDir,filename);
		        baseDir=new File(EnergyDir,".");
		     }
		   if(!stays_in(baseDir,FILE_SAVE))
		     {  put_errors("Error verifying the file:"+filename);
		        return fileerror;
		     }
		   
		 if(FILE_SAVE.exists())
		   {
		   DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_SAVE.toString())));
		   try 
		   {
		       bs = new byte[(int) FILE_SAVE.length()];
		       r.read(bs, 0, bs.length);
		       r.close();
		       put_errors("Sending the file:"+filename); 
		       return bs;
		   }
		   catch (IOException e) 
		   {
		       put_errors("Error reading the file:"+filename);
		   } catch (Exception e)
		   {
		       put_errors("Error reading the file:"+filename);
		    
		   } finally 
		   {
		        r.close();
		   }
		   } 
		 } catch (java.io.FileNotFoundException  | NullPointerException e) 
		  {
			put_errors("Error verifying the file:"+filename);
		  }
		 catch (Exception e) 
		  {
			put_errors("Error verifying the file:"+filename);
		  }
	    
		bs= fileerror;
	    return bs;
	  }
	  
	  private static boolean stays_in(File base, File f) throws IOException
	  {
		  String b=base.getCanonicalPath();
		  if(!b.endsWith(File.separator))
			  b+=File.separator;
		  return f.getCanonicalPath().startsWith(b);
	  }
	  
	  int indexline; 
	  static boolean loadconfig_meters;
	 
	  String[] lines;
	  
	  int errorindex;
	  
	 float get_single(float va)
	  {
		  float nv;
		  try 
		  {
			nv=Float.parseFloat(lines[indexline].trim());
			indexline++;
			return nv;
		  } catch (NumberFormatException e) {
			indexline++;
			errorindex=indexline;
		 } 
		 catch (Exception e) 
		 {
			indexline++;
			 errorindex=indexline;
		 }
		return va;
	  }
	  
	   byte get_byte(byte va)
	  {
		  byte nv;
		  try 
		  {
			nv=Byte.parseByte(lines[indexline].trim());
			indexline++;
			return nv;
		  } catch (NumberFormatException e) {
			indexline++;
			errorindex=indexline;
		 } 
		 catch (Exception e) 
		 {
			indexline++;
			 errorindex=indexline;
		 }
		return va;
	  }
	  
	  int get_int(int va)
	  {
		  int nv;
		  try 
		  {
			nv=Integer.parseInt(lines[indexline].trim());
			indexline++;
			return nv;
		  } catch (NumberFormatException e) {
			indexline++;
			errorindex=indexline;
		 }
		 catch (Exception e) 
		 {
			indexline++;
			 errorindex=indexline;
		 }
		return va;
	  }
	  
	  String  JSON_VAR,JSON_VAR_WEB; 
	  
	  void prepare_TIME_SUP() // #77 message: current date and time
	  {
	try
	{
	  Calendar cal=Calendar.getInstance();
	  int hh=cal.get(Calendar.HOUR_OF_DAY);
	  int mm=cal.get(Calendar.MINUTE);
	  int ss=cal.get(Calendar.SECOND);
	  int me=cal.get(Calendar.MONTH)+1;
	  int y=cal.get(Calendar.YEAR);
	  int d=cal.get(Calendar.DATE);
	  JSON_VAR="[77,";
	  
	  JSON_VAR=JSON_VAR+(me)+",";
	  JSON_VAR=JSON_VAR+(d)+",";
	  JSON_VAR=JSON_VAR+(y)+",";
	  JSON_VAR=JSON_VAR+(hh)+",";
	  JSON_VAR=JSON_VAR+(mm)+",";
	  JSON_VAR=JSON_VAR+(ss)+"]";
	   
	}
	catch ( IllegalArgumentException | ArrayIndexOutOfBoundsException e)	 
       {
     
       }
     catch ( RuntimeException e)	 
       {
    
       }
	    
	  }
	  public static String JSON_ERR;
	  
	 void prepare_ERRORS() // #44 message: logged errors with their time
	  {
	try
	{
	  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	  if(errorpointer>0)
	  {JSON_ERR="[44,";
	   for(int i=0;i<errorpointer-1;i++)
		   JSON_ERR+=dateFormat.format(errordata[i].tiempo.getTime())+"--- "+errordata[i].mensaje+",";
	   JSON_ERR+=dateFormat.format(errordata[errorpointer-1].tiempo.getTime())+"--- "+errordata[errorpointer-1].mensaje+"]";
	   
	  }
		
	}
	catch ( IllegalArgumentException | ArrayIndexOutOfBoundsException e)	 
       {
     
       }
     catch ( RuntimeException e)	 
       {
    
       }
	    
	  }
	  
	 DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
	 DecimalFormat formatter3 = new DecimalFormat("#0.000;-#0.000");
	 DecimalFormat formatter1 = new DecimalFormat("#0.0;-#0.0");
	 DecimalFormat formatter0 = new DecimalFormat("#0;-#0");
	  void prepare_JSON_VAR() // #31 message: max demand and current values
	  {
	   
	try
	{
	  JSON_VAR="[31,";
	  
	  JSON_VAR+=formatter.format(maxdem);
 	  for(int i=0;i<8;i++)
	   JSON_VAR+=","+formatter.format(vals[i][0])+","+formatter.format(vals[i][1]);
	  JSON_VAR+="]";
	   
	}
	catch ( IllegalArgumentException | ArrayIndexOutOfBoundsException e)	 
       {
     
       }
     catch ( RuntimeException e)	 
       {
    
       }
	    
	  }
	  
	  void prepare_wattnode() // #99 message: wattnode values and status
	  {  String valorstr;
	   
	try
	{
		
	  JSON_VAR="[99,"+(int)wn_add;
	  for(int i=0;i<36;i++)
	  {
		  if(Math.abs(values_wn[i])<100F)
		     valorstr=formatter3.format(values_wn[i]);
		  else if(Math.abs(values_wn[i])<1000F)
		     valorstr=formatter.format(values_wn[i]);
		  else if(Math.abs(values_wn[i])<10000F)
		     valorstr=formatter1.format(values_wn[i]);
		  else
		     valorstr=formatter0.format(values_wn[i]);
		  
		  
	    JSON_VAR+=","+valorstr+","+(int)(status_wn[i]);
	  }
	  
	  JSON_VAR+="]";
	   
	}
	catch (RuntimeException e)	 
       {
    	
      }
	    
	  }
	  static boolean pon_serial;
	 private static DatagramSocket serverSocketUDP;
		private static Thread UDPServer;
		
void start_serverUDP()
  {
	 
		try
		{
			
			 serverSocketUDP = new DatagramSocket(30303);
		}
		catch (Exception e)
		{   
	   	}
		 put_errors("Broadcast Activated");
	     UDPServer = new UDPServerThread();
	     UDPServer.start();   
	  
  }
  
  // replaces the last path segment of the url with the given api file
  private static String root_url(String u,String a)
	  {  String s="";
	     int p=0;
		  try 
		  {
	     if(!u.equals(""))
	     {
	    	 for(int i=u.length()-1;i>=0;i--)
		       if(u.charAt(i)=='/')
		       	 {p=i+1;
		         break;
		       	 }
	       s=u.substring(0, p)+a;
	     }
	     else
	    	 s="";
		  }
		 catch (IndexOutOfBoundsException e) 
		 { return s;
		 }
		 catch (RuntimeException e) 
		 { return s;
		 }
		 return s;
	  }
  
 static void set_main_url(){
	 
	 urls[0].address=root_url(web_url,  "api_data.php");
	 urls[0].wn_address=root_url(web_url,  "api_wndata.php");
	 urls[0].username=user_id;
 }
 
 
  static void prepare_urls()
  {     String s;
        urls[0].address=root_url(web_url,  "api_data.php");
	    urls[0].wn_address=root_url(web_url,  "api_wndata.php");
	    urls[0].username=user_id;
	    cant_urls=1;
  
  try {
	if(FILE_URLS.exists())
  {
	 	// the file holds pairs of lines: url, then user id
	 	BufferedReader sr = new BufferedReader(new FileReader(FILE_URLS));
	 	try {
	 		for(int i=1;i<5;i++){
				  s=sr.readLine();
				   if(s==null)return;
				   cant_urls=i+1;
				   urls[i].address=root_url(s,  "api_data.php");
				   urls[i].wn_address=root_url(s,  "api_wndata.php");
				   s=sr.readLine();
				   if(s==null)return;
				   urls[i].username=Integer.parseInt(s);
				   }
							  
						} 
		     catch (IOException e) 
				  {
				     put_errors("Error reading urls file");
				  }
		     finally
		    {
			 sr.close();
		    }
		
		}
	} catch (FileNotFoundException e) {
		put_errors("Error searching urls file");
		} catch (IOException e) {
		put_errors("Error searching urls file");}
  }
  
  void prepare_web_wattnode(int uid)
  {
	  
	try
	{
		
	  JSON_VAR_WEB="[99,"+Integer.toString(uid);
	  
	  
	  JSON_VAR_WEB+=","+Integer.toString(moxa_id);
	  JSON_VAR_WEB+=","+Integer.toString((int)(wn_add));
	  for(int i=0;i<36;i++){
		  String valorstr;
		 
		  if(Math.abs(values_wn[i])<100F)
			  valorstr=formatter3.format(values_wn[i]);
		  else  if(Math.abs(values_wn[i])<1000F)
			  valorstr=formatter.format(values_wn[i]);
		  else  if(Math.abs(values_wn[i])<10000F)
			  valorstr=formatter1.format(values_wn[i]);
		  else
			  valorstr=formatter0.format(values_wn[i]);
		  
		
	    JSON_VAR_WEB+=","+valorstr;
	  }
	  JSON_VAR_WEB+="]";
	  
	}
	catch (RuntimeException e)	 
    {
 	
   }
	  
  }
  
  
  void web_wattnode(int uid,String urlpost) 
   {  Boolean fail=true;
	  int retry=0;
	 
	  OutputStream output=null;
	  HttpURLConnection con = null;
      
      
      put_errors("Wattnode Parameters has been send to WEB");
	  
      if(!urlpost.equals(""))
      {
       fail=true;
	   prepare_web_wattnode(uid);
       try 
	    { do {
	        try {
	            byte[] data = JSON_VAR_WEB.toString().getBytes();
	         
	            URL url = new URL(urlpost);
	            con = (HttpURLConnection) url.openConnection();
	            con.setUseCaches(false);
	            con.setDoOutput(true);
	            con.setRequestMethod("POST");
	            con.setReadTimeout(20 * 1000);
	            con.setRequestProperty("Content-Type", "text/xml");
	            con.setRequestProperty("Content-Length", Integer.toString(data.length));
	           
	            output = con.getOutputStream();
	           
	            output.write(data);
	            output.close();
	            fail=false;
	        }
	        catch (NullPointerException e) {
	        	  if(++retry>3) {
	            put_errors("Error attaching post Meter Wattnode");
	            if(output!=null)
		   	        output.close();
	            fail=false;
	         }
	            
	        }
	        catch (ProtocolException e) {	
	      	  if(++retry>3) {
	            put_errors("Error attaching post Meter Wattnode");
	            if(output!=null)
		   	        output.close();
	            fail=false;
	         }
	        }
	        catch ( IllegalAccessError e) 
	        {
	        	  if(++retry>3)
	        	  {
	            put_errors("Error attaching post Meter Wattnode");
	            if(output!=null)
		   	        output.close();
	            fail=false;
	         }
	        }
	        catch (IllegalStateException  e) {
	        	  if(++retry>3) {
	            put_errors("Error attaching post Meter Wattnode");
	            if(output!=null)
		   	        output.close();
	            fail=false;
	         }
	        }
	        catch  (IOException e)
	        {
	            if(++retry>3) {
	                    put_errors("Error attaching post Meter Wattnode");
	                    if(output!=null)
		      		        output.close();
	                    fail=false;
	    }
	        }
	        catch ( Exception e)	   
	        {
	            if(++retry>3) {
	            put_errors("Error attaching post Meter Wattnode");
	            if(output!=null)
	   	        output.close();
	               fail=false;
	             }
	    	  
	      }
	       
	    } while (fail);
        
        
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
    	    String buffer = reader.readLine();
    	    reader.close();
    	   
            if(buffer!=null)
            {	
	    	    if(Integer.parseInt(buffer)==200)
    	  	    {
	    	     weberror="API OK";
	    	     if(last_web>0)
	    	       { put_errors(weberror); 
	    	     
	    	      last_web=0;
	    	      
	    	       }
    	  	    }
    	  	    else
    	  	    {
    	  	    last_web=1;
    	  		    
    	  	   weberror=(buffer);
    	  	   	put_errors(weberror); 
    	  	   
    	  	    }
       }
      	}
      
      catch (IOException e) 
 	  	  {
    	  if(con!=null)
			 con.disconnect();
 	  	   last_web=1;
 	  	   weberror=" Web Connection Error WN 1:"+e.getMessage();
	       put_errors(weberror);
 	  	   
 	  	  } catch (NumberFormatException e )	   
 	      {
 	        
	    	if(con!=null)
			 con.disconnect();
        	  last_web=1;
        	  weberror=" Web Connection Error WN 3:"+e.getMessage();
        	  put_errors(weberror);
 	      
 	      }
 	      catch (Exception e1) 
 		  {
 		if(con!=null)
			 con.disconnect();
 			 last_web=1;
 			 weberror=" Web Connection Error WN 2:"+e1.getMessage();
 			 put_errors(weberror);
          	   
 		  }
       
	   }
  }
  
 }
