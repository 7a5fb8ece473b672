package android_serialport_api.gcop_optimizer;

import android.os.Environment;
import android.os.SystemClock;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Bacnet_GCOP {
	static String JSON_HIS_WEB;
	static String JSON_SUP_CHILLERS_WEB,JSON_HISX;
	static int error_his_web;
	static String programgcop_url,url_dl;
	static public File FILE_BACNET;
	static int programgcop_user,error_prog;
	static byte[] server_addr;
	static boolean update_dat_chiller,loadconfig_gcop,web_success;
	static String weberror;
	static String city;
	static int last_web;
	public static Boolean weather_available;
	public static boolean is_dnet,is_dadr,is_dev;
    public static List<trouter_found> router_found;
    public static class trouter_found {
        public int nw_found;
        public byte dadr_found;
        public trouter_found() {
            nw_found = 0;
            dadr_found = 0;
        }
    }
    
    static void web_task_bacnet_vars(int uid,String urlx){
		java.net.HttpURLConnection con = null ;
		java.io.OutputStream os = null;			
		Calendar d1=Calendar.getInstance();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Boolean again = true;
		int count_posts = 0;
		SerialModbus.put_errors("Send Web Bacnet Variables:"+urlx + " Time:" + dateFormat.format(d1.getTime()));
		JSON_SUP_CHILLERS_WEB=prepare_JSON_SUP_Bacnet(uid);
	try {
		// retry the post until it succeeds or has failed more than three times
		do {
		try {
			byte[] postDataBytes = JSON_SUP_CHILLERS_WEB.toString().getBytes();
			java.net.URL url = new java.net.URL(urlx);
			con = (java.net.HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setReadTimeout(40000);
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("Content-Length",Integer.toString(postDataBytes.length));
			os = con.getOutputStream();
			os.write(postDataBytes);
			os.close();
			again=false;
	    } catch (NullPointerException e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars");
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }
	    } catch (java.net.ProtocolException e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars");
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }
	    } catch (IllegalAccessError e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars" );
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }
	    } catch (IllegalStateException e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars" );
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }
	    } catch (IOException e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars" );
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }
	    } catch (Exception e1) {
	      count_posts++;
	      if (count_posts > 3) {
	        SerialModbus.put_errors("Error attaching post Bacnet Vars" );
	        error_his_web += 1;
	        if (os != null) os.close();
	        again = false;
	      }	    	
	    }
	} while(again);	
		BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String in = br.readLine();
		br.close();
		if(in!=null){
			if (Integer.parseInt(in)==200){
				weberror="API OK";
				if (last_web > 0) {SerialModbus.put_errors(weberror);last_web=0;}
			}else{last_web=1;weberror=in;SerialModbus.put_errors(weberror);}
		}
		Thread.sleep(100);
	} catch (IOException e2) {
		error_his_web += 1;
		if (con !=null) con.disconnect();
		last_web=1;weberror=" Web Connection Error Bacnet Vars 1:"+e2.getMessage();SerialModbus.put_errors(weberror);
		return;
	} catch (NumberFormatException e6) {
		error_his_web += 1;
		if (con !=null) con.disconnect();
		last_web=1;weberror=" Web Connection Error Bacnet Vars 3:"+e6.getMessage();SerialModbus.put_errors(weberror);
		return;
	}catch (Exception e2) {
		error_his_web += 1;
		if (con !=null) con.disconnect();
		last_web=1;weberror=" Web Connection Error Bacnet Vars 2:"+e2.getMessage();SerialModbus.put_errors(weberror);
		return;
    }finally {
      if (con !=null) con.disconnect();
    }	
	}//end function web task bacnet vars
    
    
	static void web_buffer(int y,int M,int d,int h,int m,int uid_read,String w_url){
		java.net.HttpURLConnection con = null ;
		java.io.OutputStream os = null;
		int test=uid_read;
        Boolean again = true;
		Calendar d1=Calendar.getInstance();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		int count_posts=0;
		SerialModbus.put_errors("Time when sending variable "+Integer.toString(m)+" to web: "+ w_url + " "+dateFormat.format(d1.getTime()));
		if (read_buffer(y,M,d,h,m)) {
			JSON_HIS_WEB="[99,"+test+","+JSON_HISX+"]";
		try {
			// retry the post until it succeeds or has failed more than three times
			do {
			try {
				byte[] postDataBytes = JSON_HIS_WEB.toString().getBytes();
				java.net.URL url=new java.net.URL(w_url); 
				con = (java.net.HttpURLConnection) url.openConnection();
				con.setUseCaches(false);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setReadTimeout(5000);
				con.setConnectTimeout(10000);
				con.setRequestProperty("Content-Type", "text/xml");
				con.setRequestProperty("Content-Length",Integer.toString(postDataBytes.length));
				os = con.getOutputStream();
				os.write(postDataBytes);
				os.flush();
				os.close();
				again=false;
				web_success=true;
		    } catch (NullPointerException e1) {
		      count_posts++;
		      if (count_posts > 3) {
		        SerialModbus.put_errors("Error attaching post GCOP buffer");
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }
		    } catch (java.net.ProtocolException e1) {
		      count_posts++;
		      if (count_posts > 3) {
		        SerialModbus.put_errors("Error attaching post GCOP buffer");
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }
		    } catch (IllegalAccessError e1) {
		      count_posts++;
		      if (count_posts > 3) {
		        SerialModbus.put_errors("Error attaching post GCOP buffer" );
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }
		    } catch (IllegalStateException e1) {
		      count_posts++;
		      if (count_posts > 3) {
		        SerialModbus.put_errors("Error attaching post GCOP buffer" );
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }
		    } catch (IOException e1) {
		      count_posts++;
		      if (count_posts > 3) {
		        SerialModbus.put_errors("Error attaching post GCOP buffer" );
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }
		    } catch (Exception e1) {
		      count_posts++;
		      if (count_posts > 3) {
		    	SerialModbus.put_errors("Error attaching post GCOP buffer" );  
		        error_his_web += 1;
		        if (os != null) os.close();
		        again = false;
		      }	    	
		    }
		} while(again);	
			// a missing or unreadable reply is ignored
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));							
				String in = br.readLine();
				br.close();
				if(in!=null){
					if (Integer.parseInt(in)==200){
						weberror="API OK";
						if (last_web > 0) {SerialModbus.put_errors(weberror);last_web=0;}
					}else{last_web=1;weberror=in;SerialModbus.put_errors(weberror);}
				}
			}catch (IOException | RuntimeException e7) {
			}
			Thread.sleep(100);
		} catch (IOException e2) {
			error_his_web += 1;
			if (con !=null) con.disconnect();
			last_web=1;weberror=" Web Connection Error His 1:"+e2.getMessage();SerialModbus.put_errors(weberror);
			return;
		} catch (NumberFormatException e6) {
			error_his_web += 1;
			if (con !=null) con.disconnect();
			last_web=1;weberror=" Web Connection Error His 3:"+e6.getMessage();SerialModbus.put_errors(weberror);
			return;
		}catch (Exception e2) {
			error_his_web += 1;
			if (con !=null) con.disconnect();
			last_web=1;weberror=" Web Connection Error His 2:"+e2.getMessage();SerialModbus.put_errors(weberror);
			return;
	    }finally {
	      if (con !=null) con.disconnect();
	    }
		}//end if
	}//end function web his

	static boolean download_program() {
		java.net.HttpURLConnection urlConnection = null;
		String urlParameters ="";
		url_dl=programgcop_url.toLowerCase();
		error_prog=0;
		  try {
			  urlParameters="userid="+Integer.toString(programgcop_user)+"&"+"downloadfile=9";//program
			  String ur=url_dl +"?"+ urlParameters;
			  java.net.URL url = new URL(ur);
			  urlConnection = (java.net.HttpURLConnection) url.openConnection();
			  urlConnection.setRequestMethod("GET");
			  urlConnection.setDoOutput(true);
			  urlConnection.setConnectTimeout(20000);
			  urlConnection.setReadTimeout(60000);
			  urlConnection.connect();
			  File dir = Environment.getExternalStorageDirectory();
			  File file = new File(dir, "GCOP_Optimizer.apk");
			  FileOutputStream fileOutput = new FileOutputStream(file);
			  InputStream inputStream = urlConnection.getInputStream();
			  byte[] buffer = new byte[1024];
			  int bufferLength = 0; 
			  SerialModbus.put_errors("Downloading program...");
			  while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				  fileOutput.write(buffer, 0, bufferLength);
			  }
			  fileOutput.close();
			  return true;	  
		} catch (MalformedURLException e1) {
			error_prog=1;SerialModbus.put_errors("Error Download program:"+e1.toString());
		} catch (IOException e1) {
			error_prog=1;SerialModbus.put_errors("Error Download program:"+e1.toString());
		}finally {
	      if (urlConnection != null) urlConnection.disconnect();
	    }	
		return false;
	}//end function download program
    static boolean download_program_chiller(int parte){
String urlParameters ="";
		try {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  		Calendar d1=Calendar.getInstance();
		SerialModbus.put_errors("Time when sending to Download Program: "+programgcop_url+" " + dateFormat.format(d1.getTime()));
		java.net.HttpURLConnection urlConnection = null; 
		url_dl=programgcop_url.toLowerCase();
		if (!url_dl.equals("")){
		  try {
			  urlParameters="userid="+Integer.toString(programgcop_user)+"&"+"downloadfile="+Integer.toString(parte);
			  String ur=url_dl +"?"+ urlParameters;
			  java.net.URL url = new URL(ur);

			  urlConnection = (java.net.HttpURLConnection) url.openConnection();
			  urlConnection.setRequestMethod("GET");
			  urlConnection.setDoOutput(true);
			  urlConnection.setUseCaches(false);
			  urlConnection.setConnectTimeout(20000);
			  urlConnection.setReadTimeout(20000);
			  urlConnection.connect();
			  InputStream inputStream = urlConnection.getInputStream();
			  FileOutputStream fileOutput = new FileOutputStream(FILE_BACNET);			  
			  byte[] buffer = new byte[1024];
			  int bufferLength = 0; 
			  while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				  fileOutput.write(buffer, 0, bufferLength);
			  }
			  fileOutput.close();
				loadconfig_gcop=true;
                inputStream.close();
                urlConnection.disconnect();
				SerialModbus.put_errors("Recieved setup file from web");
				update_dat_chiller=false;
				return true;
			} catch (MalformedURLException e1) {
				if (urlConnection != null) urlConnection.disconnect();
				last_web=1;weberror="Web Connection Error Setup 1 "+e1.getMessage();SerialModbus.put_errors(weberror);
			} catch (IOException e1) {
				if (urlConnection != null) urlConnection.disconnect();
				last_web=1;weberror="Web Connection Error Setup 2 "+e1.getMessage();SerialModbus.put_errors(weberror);
			} catch (Exception e1) {
			      if (urlConnection != null) urlConnection.disconnect();
			      last_web=1;weberror="Web Connection Error Setup 2 "+e1.getMessage();SerialModbus.put_errors(weberror);
			} finally {
			      if (urlConnection != null) urlConnection.disconnect();
			}
			}//end if
		} catch (Exception e) {
		}
		SerialModbus.put_errors("Empty Download URL");
		return false;}//end function download program chiller
    static void set_time(int y, int m, int d, int h, int min, int s){
		Calendar d1=Calendar.getInstance();
		d1.set(y,m-1,d,h,min,s);
		d1.getTimeInMillis();
		SystemClock.setCurrentTimeMillis(d1.getTimeInMillis());
    }
	static void insert_router(int nw, byte da) {
		boolean found = false;
		if (router_found.size() > 0) {
			trouter_found rf;
			for (int i = 0; i < router_found.size(); i++) {
				rf = router_found.get(i);
				if ((rf.dadr_found == da) && (rf.nw_found == nw)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			trouter_found rf = new trouter_found();
			rf.nw_found = nw;
			rf.dadr_found = da;
			router_found.add(rf);
		}
	}

	static boolean check_router(int nw, byte da) {
		boolean found = false;
		if (!is_dnet && !is_dadr && !is_dev) {
			if (router_found.size() > 0) {
				trouter_found rf;
				for (int i = 0; i < router_found.size(); i++) {
					rf = router_found.get(i);
					if ((rf.dadr_found == da) && (rf.nw_found == nw)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

    static void insert_devices(String dev_address, int dev_int, int dev_net, byte dev_len, byte dev_adr, int dev_apdu) {
		boolean found = false;
		if (GetData.devices.size() > 0) {
			GetData.tDevices dev;
			for (int i = 0; i < GetData.devices.size(); i++) {
				dev = GetData.devices.get(i);
				if ((dev.dadr == dev_adr) && (dev.Devaddress.equals(dev_address)) && (dev.Devint == dev_int) && (dev.dnet == dev_net)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			GetData.tDevices dev = new GetData.tDevices();
			{
				dev.dnet = dev_net;
				dev.Devname = "";
				dev.Devint = dev_int;
				dev.Devaddress = dev_address;
				dev.apdu = dev_apdu;
				dev.dlen=dev_len;
				dev.dadr=dev_adr;
				if (dev_len == 6){
					for (int j=0;j<6;j++)
						dev.sender_addr[j]=Bacnet_GCOP.server_addr[j];
				}
			}
			GetData.devices.add(dev);
			if (dev.dlen == 0) get_device_addr(dev.Devaddress);
		}
	}
    //TO PUT SPACES AS PLUS IN THE URL WEATHER
	private static String put_plus(String nu){
		String test = "";
		for (int i = 0; i < nu.length(); i++) {
			char ch = nu.charAt(i);
			if (ch==' ') test=test + '+';
			else test=test + ch;
		}
		return test;
	}
	//DOWNLOADS THE WEATHER FOR THE CITY FROM THE MSN WEATHER SERVICE AND PARSES IT
    public static void get_weather(){
    	String WeatherBasic="http://weather.service.msn.com/data.aspx?weadegreetype=F&culture=en-US&weasearchstr="+put_plus(city)+"&src=outlook";
    	try {
    	new URL(WeatherBasic);
        HttpUriRequest request = new HttpGet(WeatherBasic);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();
        statusLine.toString();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == 200)
        {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Parser_Handler mparser_handler =new Parser_Handler();
            xr.setContentHandler(mparser_handler);
            // external entities are never loaded
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
	        InputSource inputSource = new InputSource(content);
	        xr.parse(inputSource);
        }
		} catch (ParserConfigurationException e1) {
			weather_available=false;
		} catch (SAXException e) {
			weather_available=false;
		} catch (FileNotFoundException e4) {
			weather_available=false;
		} catch (IOException e) {
			weather_available=false;
		} 
    }//end function get weather

}
