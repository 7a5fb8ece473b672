package android_serialport_api.gcop_optimizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

public class SerialModbus 
{
	public static boolean correct_time=false;
	
	public static byte dm_enabled_kw=1;
	public static byte dm_reset_day=1;
	public static float maxdem=0.0F;
	
	static boolean[] isdemand;
	static boolean reset_counters;
	static long lastticks;
	static boolean reset_demand;
	
	
	public static TimerTask WebTask;
	
	static turls[] urls;
	static int cant_urls;
	static String weberror;
	static int last_web;
	static boolean insideweb;
	static long tickweb;
	static boolean error_web;
	
	static byte reset_day_counter;
	static String tracer_url;
	static int tracer_user;
	static Boolean sendtracer;
	static int web_failures;
	static Boolean activate_web;
	static int activate_counter;
	public static Boolean save_tracer;
	static Boolean update_dat;
	static int count_download_dat;
	static String programmeter_url;
	static int programmeter_user;
	static String url_dl;
	
	public static int moxa_id;
	public static float demand_limit;
	public static byte wn_web_send;
	
	public static boolean makelog;
	
	static int prog_dl;
	static boolean loadconfig_meters;
	static boolean haydatos;
	static boolean error_acum;
	

	static void web_tracer()
	{
		OutputStream output = null;
		HttpURLConnection con=null;
		Boolean salir=true;
		int retry=0;
		int web_result=0;
		put_errors("Tracer has been send to WEB: "+tracer_url);
		if(!tracer_url.equals(""))
		{
			salir=true;
			try
			{
				while(salir)
				{			
					try
					{
						byte[] data = buffertracer.toString().getBytes();
						URL url = new URL(tracer_url);
						con = (HttpURLConnection)url.openConnection();
						con.setUseCaches(false);
					    con.setDoOutput(true);
						con.setRequestMethod("POST");
						con.setReadTimeout(20000);
						con.setRequestProperty( "Content-Type", "text/xml");
						con.setRequestProperty( "Content-Length", Integer.toString( data.length ));
						output = con.getOutputStream();
						output.write(data);
						output.close();
						salir=false;
					}
					catch(NullPointerException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
					catch(ProtocolException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
					catch(IllegalAccessError e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
					catch(IllegalStateException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
					catch(IOException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
					catch(Exception e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
				
				}
			    BufferedReader lector = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String buffer=lector.readLine();
				lector.close();
				if(buffer!=null)
				{
				    web_result=Integer.parseInt(buffer);
				    if(web_result==200)
				    {
				    	weberror="API OK";
				    	if(last_web>0){put_errors(weberror);last_web=0;}
				    }
				    else
				    {
				    	last_web=1;
						weberror=buffer;	
						put_errors(weberror);
				    }
				}
			}
			catch(IOException e)
			{
				if(con!=null)con.disconnect();
				last_web=1;
				weberror=" Web Connection Error Tracer 1:"+e.getMessage();
				put_errors(weberror);
			}
			catch(NumberFormatException e)
			{
				if(con!=null)con.disconnect();
				last_web=1;
				weberror=" Web Connection Error Tracer 2:"+e.getMessage();
				put_errors(weberror);
			}
			catch(Exception e)
			{
				if(con!=null)con.disconnect();
				last_web=1;
				weberror=" Web Connection Error Tracer 3:"+e.getMessage();
				put_errors(weberror);
			}
		}	
	}
		
	DecimalFormat formatter=new DecimalFormat("#0.00;-#0.00");	
	String JSON_SUP;
	
	void prepare_JSON_SUP(int bt,int uid){
		try {
			float acum;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			int i,j,cm,m;
			error_acum=false;
			Calendar cal = Calendar.getInstance();
			if(bt==4) bt=5;	
			JSON_SUP="[37,";
			JSON_SUP=JSON_SUP+Integer.toString(uid)+",";
			JSON_SUP=JSON_SUP+Integer.toString(moxa_id)+",";	
			JSON_SUP=JSON_SUP+Integer.toString(bt)+",";
			if(bt==3){
				JSON_SUP=JSON_SUP+formatter.format(6.64F)+",";
				cal.setTimeInMillis(lastticks);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				JSON_SUP=JSON_SUP+Byte.toString(dm_enabled_kw)+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1);
				JSON_SUP=JSON_SUP+","+dm_reset_day+","+formatter.format(maxdem)+",";
				JSON_SUP=JSON_SUP+formatter.format(demand_limit)+",";
			}
			cm=0;
			if(bt==5)for(m=0;m<8;m++){if(SerialModbus.meter_defined[m]&&isdemand[m])cm++;}else for(i=0;i<8;i++){if(SerialModbus.meter_defined[i])cm++;}
			JSON_SUP=JSON_SUP+Integer.toString(cm);
			for(i=0;i<8;i++)
			{
				if(SerialModbus.meter_defined[i]){
					if(bt==5){if(isdemand[i])JSON_SUP=JSON_SUP+","+(i+1);}else JSON_SUP=JSON_SUP+","+(i+1);
						
					if(bt==1)
					{
						if(hour_pointer[i]>1){JSON_SUP=JSON_SUP+","+Integer.toString(hour_pointer[i]-1);
						for(j=1;j<hour_pointer[i];j++)
						{
							if(!check_acum_web(hour_energy[i][j],hour_energy[i][j-1],i))error_acum=true;
							cal.setTimeInMillis(hour_energy[i][j].tiempo);	
							acum=hour_energy[i][j].valor - hour_energy[i][j-1].valor;	
							JSON_SUP=JSON_SUP+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1)+","+cal.get(Calendar.DAY_OF_MONTH)+","+cal.get(Calendar.HOUR_OF_DAY);
							JSON_SUP=JSON_SUP+","+formatter.format(acum);
							if(j==hour_pointer[i]-1)
							{
								cal = Calendar.getInstance();
								writelog("Last Hours values to web Meter:"+(i+1)+" Date:"+dateFormat.format(cal.getTime()));
								writelog("Day:"+cal.get(Calendar.DAY_OF_MONTH)+ " Hour:"+cal.get(Calendar.HOUR_OF_DAY)+" V1:"+formatter.format(hour_energy[i][j].valor)+" V2:"+formatter.format(hour_energy[i][j-1].valor));	
							}
						}}
						else JSON_SUP=JSON_SUP+",0";
						JSON_SUP=JSON_SUP+","+reset_day_counter;
						if(makelog)JSON_SUP=JSON_SUP+",1";else JSON_SUP=JSON_SUP+",0";
					}
					else if(bt==2)
					{

						if(day_pointer[i]>1){JSON_SUP=JSON_SUP+","+Integer.toString(day_pointer[i]-1);
						for(j=1;j<day_pointer[i];j++)
						{
							if(!check_acum_web(day_energy[i][j],day_energy[i][j-1],i))error_acum=true;
							cal.setTimeInMillis(day_energy[i][j].tiempo);	
							acum=day_energy[i][j].valor - day_energy[i][j-1].valor;	
							JSON_SUP=JSON_SUP+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1)+","+cal.get(Calendar.DAY_OF_MONTH);
							JSON_SUP=JSON_SUP+","+formatter.format(acum);
							JSON_SUP=JSON_SUP+","+formatter.format(day_energy[i][j-1].valor);
						}}
						else JSON_SUP=JSON_SUP+",0";		
					}
					else if(bt==3)
					{
						cal = Calendar.getInstance();
						JSON_SUP=JSON_SUP+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1)+","+cal.get(Calendar.DAY_OF_MONTH)+","+cal.get(Calendar.HOUR_OF_DAY)+","+cal.get(Calendar.MINUTE)+","+cal.get(Calendar.SECOND);
						JSON_SUP=JSON_SUP+","+formatter.format(vals[i][0])+","+formatter.format(vals[i][1]);
					}
					else if(bt==5){if(isdemand[i])
					{

						if(demand_pointer[i]>0){
							JSON_SUP=JSON_SUP+","+demand_pointer[i];
						for(j=0;j<demand_pointer[i];j++)
						{

							cal.setTimeInMillis(demand_energy[i][j].tiempo);	
							acum=demand_energy[i][j].valor;	
							JSON_SUP=JSON_SUP+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1)+","+cal.get(Calendar.DAY_OF_MONTH)+","+cal.get(Calendar.HOUR_OF_DAY)+","+cal.get(Calendar.MINUTE);
							JSON_SUP=JSON_SUP+","+formatter.format(acum);
						}}
						else JSON_SUP=JSON_SUP+",0";
					}}
				}
			}
			JSON_SUP=JSON_SUP+"]";
		}	catch(ArrayIndexOutOfBoundsException e){}
			catch(NullPointerException e){}
			catch(IllegalArgumentException e){}
			catch(RuntimeException e){}
	}
	
	void web_task()
	{
		boolean trysend;
		trysend=false;
		try
		{
			if(!correct_time) return;
			Calendar cal = Calendar.getInstance();
			OutputStream output = null;
			HttpURLConnection con=null;
			Boolean salir=true;
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			int i,retry,web_result;
			retry=0;
			web_result=0;
			if(insideweb) return;
			insideweb=true;
			if(((cal.getTimeInMillis()-tickweb)/1000)>59)
			{
				tickweb=cal.getTimeInMillis();
				error_web=false;
				if(haydatos)
				{
					put_errors("Time when sending to web: "+dateFormat.format(cal.getTime()));
				}
				Bacnet_GCOP.web_task_chillers();
				if(haydatos)
				{
					for(int z=0;z<cant_urls;z++)
					{
						put_errors("Send Web Meter:"+urls[z].address+" Time:"+dateFormat.format(cal.getTime()));
						if(!urls[z].address.equals(""))
						{
							for(i=1;i<5;i++)
							{
								salir=true;
								prepare_JSON_SUP(i,urls[z].username);
								if(!error_acum)
								{					
									try
									{
										while(salir)
										{			
											try
											{
												byte[] data = JSON_SUP.toString().getBytes();
												URL url = new URL(urls[z].address);
												con = (HttpURLConnection)url.openConnection();
												con.setUseCaches(false);
											    con.setDoOutput(true);
												con.setRequestMethod("POST");
												con.setReadTimeout(20000);
												con.setRequestProperty( "Content-Type", "text/xml");
												con.setRequestProperty( "Content-Length", Integer.toString( data.length ));
												output = con.getOutputStream();
												output.write(data);
												output.close();
												salir=false;
											}
											catch(NullPointerException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
											catch(ProtocolException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
											catch(IllegalAccessError e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
											catch(IllegalStateException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
											catch(IOException e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
											catch(Exception e){retry++;if(retry>3){put_errors("Error attaching post Meter Wattnode");if(output!=null)output.close();salir=false;}}
										
										}
									    BufferedReader lector = new BufferedReader(new InputStreamReader(con.getInputStream()));
										String buffer=lector.readLine();
										lector.close();
										// the server's reply code selects a follow-up action
										if(buffer!=null)
										{
										    web_result=Integer.parseInt(buffer);
										    if(web_result==200)
										    {
										    	weberror="API OK";
										    	if(last_web>0){put_errors(weberror);last_web=0;}
										    }
										    else if(web_result==214)
										    {
										    	reset_demand=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==215)
										    {
										    	programmeter_url=root_url(urls[z].address,"downloadupdates.php");
										    	programmeter_user=urls[z].username;
										    	update_dat=true;
										    	last_web=1;
												weberror=buffer;
										    	
												put_errors(weberror);
										    }
										    else if(web_result==202)
										    {
										    	reset_counters=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==204)
										    {
										    	tracer_url=root_url(urls[z].address,"api_tracer.php");
										    	tracer_user=urls[z].username;
										    	sendtracer=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==206)
										    {
										    	reset_day_counter=10;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==208)
										    {
										    	makelog=true;	
										    	save_tracer=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==210)
										    {
										    	makelog=false;	
										    	save_tracer=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
											else
											{
												last_web=1;
										    	
												weberror=buffer;	
												put_errors(weberror);
											}
											
										}
									}
									catch(IOException e)
									{
										error_web=true;
										if(con!=null)con.disconnect();
										last_web=1;
										weberror=" Web Connection Error  1:"+e.getMessage();
										put_errors(weberror);
									}
									catch(NumberFormatException e)
									{
										error_web=true;
										if(con!=null)con.disconnect();
										last_web=1;
										weberror=" Web Connection Error  3:"+e.getMessage();
										put_errors(weberror);
									}
									catch(Exception e)
									{
										error_web=true;
										if(con!=null)con.disconnect();
										last_web=1;
										weberror=" Web Connection Error  2:"+e.getMessage();
										put_errors(weberror);
									}
								}
							}
						}
						if(wn_web_send>0 && !error_web) web_wattnode(urls[z].username,urls[z].wn_address);
					}
				}
				if(update_dat)
				{
					if(count_download_dat<3)
					{	
						trysend=download_program(7);
						if(trysend){count_download_dat=0;prog_dl=7;}else count_download_dat++;
					}
					else {count_download_dat=0;update_dat=false;prog_dl=0;}
				}
				if(sendtracer){sendtracer=false;web_tracer();}
				if(error_web)
				{
					web_failures++;
					if(web_failures>=5){activate_web=true;activate_counter=0;WebTask.cancel();}
				}else web_failures=0;
			}
		}	
		catch(NullPointerException e){}
		catch(IllegalArgumentException e){}
		catch(RuntimeException e){}
		insideweb=false;
	}
	
	public static File FILE_MODBUS;
	
	boolean download_program(int parte)
	{
		boolean ok=false;
		HttpURLConnection urlConnection=null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Calendar cal;
		
		cal = Calendar.getInstance();
		put_errors("Time when sending to Download Program: "+programmeter_url+" "+dateFormat.format(cal.getTime()));
		url_dl=programmeter_url.toLowerCase();
		
		if(!url_dl.equals(""))
		{
			try 
			{
					String uri=url_dl;
					uri=uri+"?userid="+programmeter_user+"&moxaid="+moxa_id+"&downloadfile="+parte;
					URL url=new URL(uri);
					urlConnection=(HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(true);
					
					urlConnection.setUseCaches(false);
					urlConnection.setReadTimeout(20000);
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					FileOutputStream fileOutput = new FileOutputStream(FILE_MODBUS);
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ( (bufferLength = inputStream.read(buffer)) > 0 ) 
					{
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.close();
					loadconfig_meters=true;

					inputStream.close();
					urlConnection.disconnect();
					put_errors("Received setup file from web");
					update_dat=false;
					ok=true;
					return ok;
			} 
			catch (MalformedURLException e) 
			{
				if(urlConnection!=null)urlConnection.disconnect();
				last_web=1;
				weberror="Web Connection Error Setup 1 "+e.getMessage();
				put_errors(weberror);		
			} 
			catch (IOException e) 
			{
				if(urlConnection!=null)urlConnection.disconnect();
				last_web=1;
				weberror="Web Connection Error Setup 2 "+e.getMessage();
				put_errors(weberror);		
			}
			catch(RuntimeException e){if(urlConnection!=null)urlConnection.disconnect();
			last_web=1;
			weberror="Web Connection Error Setup 2 "+e.getMessage();
			put_errors(weberror);		
		}	
		}
		put_errors("Empty Download URL");
		return ok;
	}
	public static boolean[] meter_defined = new boolean[8];
	public static float[][] vals;
	
	
	static time_values[][] hour_energy;
	static time_values[][] day_energy;
	static time_values[][] demand_energy;

	static int[] hour_pointer;
	static int[] day_pointer;
	static int[] demand_pointer;
	
	public static StringBuffer buffertracer;
	
}
