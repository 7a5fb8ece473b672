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
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Calendar;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Bacnet_GCOP
{	public static DatagramSocket serverSocketBacnet;
	public static int BacnetPort;
	public static boolean runningServerBacnet = false;
	//---------------------------------------------------------------------------------------
	public static boolean isFahrenheit = true;
	static Boolean[] load_chiller;
	static Boolean load_plant;
	static float[][][] plant_load; 
	static float[] prom_cap;
	static public File FILE_HISTORIC;
	static public File FILE_EVALUATION;
	static public File FILE_LOAD;
	public static float sp_capacity; 
	static tsupervisor supervisor; 
	
	static Thread server_bacnet;
	//----------------------------------------------------------------------------
	//weather web
	static String cityname,citytmp;
	static float temp_web;
	public static Boolean weather_available;
		
	//----------------------------------------------------------------------------	
	//"2011_1_22_data.dat"
	static boolean check_day(String  fileread,int nc)
	{
		
		try {
			DataInputStream r;
			File buffer_read;
			Calendar c1 = Calendar.getInstance();
			float sp_ant;
			float[] sp, cp;
			boolean continuar;
			int points, values, h;
			points = 0;
			values = 0;
			sp_ant = 0;
			sp = new float[4];
			cp = new float[4];
			int marca, mod;
			buffer_read = new File(FILE_HISTORIC, fileread);
			 
			if (buffer_read.exists()) {
				
				r = new DataInputStream(new BufferedInputStream(
						new FileInputStream(buffer_read.toString())));
				continuar = true;
				while (continuar) {
					try {
						long tiempo;
						tiempo = r.readLong();
						c1.setTimeInMillis(tiempo);
						h = c1.get(Calendar.HOUR_OF_DAY);
						r.readFloat();
						for (int i = 0; i < 4; i++) {
							r.readFloat();
							r.readFloat();
							sp[i] = r.readFloat();
							cp[i] = r.readFloat();
						}
						// After the four chiller groups each record carries an int marker, then
						// optional blocks. 22222 adds four floats and a new marker, 33333 adds one
						// float and a new marker, 44444 adds one float and an int. The blocks can
						// only appear in that order, and a reader must skip exactly these sizes to
						// stay aligned with the next record.
						marca=r.readInt();
						
						// optional trailing blocks, each introduced by a marker
						if (marca==22222){
						try {
							for (mod=0;mod<4;mod++){
							r.readFloat();
							}
							marca=r.readInt();
						} catch (IOException e) {

						} catch (RuntimeException e) {

						}
						
						}
						if (marca==33333){
							try {
								r.readFloat();
								marca=r.readInt();
							} catch (IOException e) {

							} catch (RuntimeException e) {

							}
						}
						if (marca==44444){
							try {
								r.readFloat();
								r.readInt();
							} catch (IOException e) {

							} catch (RuntimeException e) {

							}
						}

						// Only records from hours 1 to 22 count, so setpoint changes around
						// midnight do not disqualify the day.
						if (h>=1 && h<=22){
							// A day is usable only if chiller nc kept one setpoint through those
							// hours. The comparison also runs against the previous record of any
							// hour, including the initial 0 before the first record.
							if (sp[nc] != sp_ant) {
								r.close();
								return false;
							}
							if (cp[nc] > 1)
								values++;
							points++;
						}
						sp_ant = sp[nc];
					} catch (IllegalArgumentException e) {
						continuar = false;
						 
					} catch (ArrayIndexOutOfBoundsException e) {
						continuar = false;
						 
					} catch (IOException e) {
						continuar = false;
						 
					} catch (Exception e) {
						continuar = false;
					}
				}
				r.close();
			} else
				return false;
			// The day is accepted only when at least one counted record has capacity above 1 for
			// chiller nc.
			if (points > 0 && values > 0)
				return true;
			else
				return false;
 
		
		} catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error reading historical buffer File");
		} catch (NullPointerException e) {
			SerialModbus.put_errors("Error reading historical buffer File");			 
			
		} catch (Exception e) {
			SerialModbus.put_errors("Error reading historical buffer File");			 
			
		}
		return false;
	}

	/**
	 * Builds an hourly load profile per weekday for chiller nc from the historic daily files of
	 * the last 60 days. Only hours that had capacity above 1 get averaged into plant_load[nc].
	 */
	static void compute_load_chiller(int nc) {
		// variables
		float[][] sumh;
		int[][] conth;
		Calendar c1 = Calendar.getInstance();
		Calendar d1;
		// d1 is the same object as c1, so it starts 60 days back and moves forward one day per
		// loop iteration.
		d1 = c1;
		d1.getTimeInMillis();
		d1.add(Calendar.DATE, -60);
		int cont_dias, cont_w;
		cont_dias = 0;
		int i, j, k, h, dw;
		int marca;
		float[] cp = new float[4];
		int[] points = new int[7];
		points[0] = 0;
		points[1] = 0;
		points[2] = 0;
		points[3] = 0;
		points[4] = 0;
		points[5] = 0;
		points[6] = 0;
		DataInputStream r;
		
		try {
			sumh = new float[7][24];
			conth = new int[7][24];
			// inicializo valores
			for (j = 0; j < 7; j++)
				for (k = 0; k < 24; k++) {
					sumh[j][k] = 0;
					conth[j][k] = 0;
				}
			File buffer_read;
			String fileread;
			for (cont_dias = 0; cont_dias < 60; cont_dias++) {
				// The file name uses an unpadded month and day, for example "2011_1_22_data.dat",
				// and must match the name the writer used.
				fileread = d1.get(Calendar.YEAR) + "_"
						+ (d1.get(Calendar.MONTH) + 1) + "_"
						+ d1.get(Calendar.DAY_OF_MONTH) + "_data.dat";
				
				buffer_read = new File(FILE_HISTORIC, fileread);
				if (check_day(fileread,nc)) {

					r = new DataInputStream(new BufferedInputStream(
							new FileInputStream(buffer_read.toString())));
					// sumo
					boolean continuar;
					continuar = true;
					while (continuar) {
						try {
							long tiempo;
							tiempo = r.readLong();
							Calendar c2 = Calendar.getInstance();
							c2.setTimeInMillis(tiempo);
							h = c2.get(Calendar.HOUR_OF_DAY);
							dw = c2.get(Calendar.DAY_OF_WEEK);
							r.readFloat();
							for (i = 0; i < 4; i++) {
								r.readFloat();
								r.readFloat();
								r.readFloat();
								cp[i] = r.readFloat();
							}
							// cargo buffer
							if (cp[nc] > 1) {
								// DAY_OF_WEEK runs 1 to 7 (Sunday = 1), so dw - 1 is the row
								// index. HOUR_OF_DAY 0 to 23 is the column.
								sumh[dw - 1][h] = sumh[dw - 1][h] + cp[nc];
								conth[dw - 1][h] = conth[dw - 1][h] + 1;
							}
							
							// --------------------
							marca = r.readInt();
							if (marca == 22222) {
								try {
									for (i = 0; i < 4; i++) {
										r.readFloat();
									}
									marca = r.readInt();
								} catch (IOException ex) {

								} catch (RuntimeException ex) {

								}
							}
							if (marca == 33333) {
								try {
									r.readFloat();
									marca = r.readInt();
								} catch (IOException ex) {

								} catch (RuntimeException ex) {

								}
							}
							if (marca == 44444) {
								try {
									r.readFloat();
									r.readInt();
								} catch (IOException ex) {

								} catch (RuntimeException ex) {

								}
							}
							// Records are counted per weekday whether or not they carried load.
							// This count is what the verification step below checks.
							points[dw - 1] = points[dw - 1] + 1;
						} catch (IllegalArgumentException e) {
							continuar = false;
						} catch (ArrayIndexOutOfBoundsException e) {
							continuar = false;
						} catch (IOException e) {
							continuar = false;
						} catch (Exception e) {
							continuar = false;
						}
					}

					r.close();
				}

				d1.add(Calendar.DATE, 1);
			}

			// promedio
			for (j = 0; j < 7; j++)
				for (k = 0; k < 24; k++)
					if (conth[j][k] > 0)
						plant_load[nc][j][k] = sumh[j][k] / conth[j][k];
			// verifico
			cont_w = 0;
			for (j = 0; j < 7; j++) {
				// The profile for this chiller is trusted only when every one of the seven
				// weekdays has more than 100 records across the accepted days.
				if (points[j] > 100)
					cont_w = cont_w + 1;
			}
			if (cont_w == 7)
				load_chiller[nc] = true;
			
		} catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error reading historical buffer File 1: "
					+ e);
		} catch (NullPointerException e) {
			SerialModbus.put_errors("Error reading historical buffer File 2: "
					+ e);
		} catch (Exception e) {

			SerialModbus.put_errors("Error reading historical buffer File 3: "
					+ e);
		}
	}

	// <------------------------------------------------------------------------------------------
	public static void compute_load() {
		int nc, i, j;
		for (nc = 0; nc < 4; nc++)
			for (i = 0; i < 7; i++)
				for (j = 0; j < 24; j++)
					plant_load[nc][i][j] = 0;

		// leer evaluacion de carga
	 	read_load();
		// si carga no existe =>evaluarla
		if (!load_plant) {
			for (nc = 0; nc < 4; nc++) {
				compute_load_chiller(nc);
				if (load_chiller[nc])
					load_plant = true;
			}
			if (load_plant) {
				// salvar evaluacion de carga
				write_load();
			 
			}
		}
		if (load_plant) {
			SerialModbus.put_errors("Chiller Plant Load is available ");
		}
	}

	static void read_load() {
		DataInputStream r;
		int i, j, k;
		try {
 			// The existence check is made on FILE_EVALUATION while the data is read from
 			// FILE_LOAD, so both paths matter here.
 			if (FILE_EVALUATION.exists()) {
				r = new DataInputStream(new BufferedInputStream(
						new FileInputStream(FILE_LOAD.toString())));
				try {
					// The file layout is 4 x 7 x 24 floats in chiller, weekday, hour order. That
					// is 672 values, and write_load must use the same order. A short file throws
					// EOF and load_plant stays false.
					for (i = 0; i < 4; i++)
						for (j = 0; j < 7; j++)
							for (k = 0; k < 24; k++)
								plant_load[i][j][k] = r.readFloat();
					load_plant = true;
				} catch (IOException e) {
					load_plant = false;
				} finally {
					r.close();
				}

			} else
				load_plant = false;
			
		} catch (FileNotFoundException e) {
			load_plant = false;

		} catch (Exception e) {
			load_plant = false;
		}
	}

	public static void write_load() {

		DataOutputStream w = null;
		int i, j, k;
		try {

			w = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(FILE_LOAD.toString())));
			// --------------------------------------------
			for (i = 0; i < 4; i++)
				for (j = 0; j < 7; j++)
					for (k = 0; k < 24; k++)
						w.writeFloat(plant_load[i][j][k]);

		} catch (FileNotFoundException e) {

		} catch (Exception e) {

		} finally {
			try {
				// If the stream was never opened, w is null. The resulting exception is swallowed
				// by the catch below.
				w.close();
			} catch (FileNotFoundException e) {

			} catch (Exception e) {

			}
		}
	}

	/**
	 * This is a piecewise capacity-to-offset curve. In Fahrenheit, cap 30 gives 3 - 0.5 = 2.5, cap
	 * 60 gives 2, and cap 80 gives 5 - 4 = 1. Above 90 it gives 0.
	 */
	float get_sp(float cap) {
		float CAP_SP;
		if (cap <= 60) {
			if (isFahrenheit)
				 CAP_SP = 3 - cap / 60;
			else
				 CAP_SP = (float) 1.5 - cap / 40;
		} else {
			if (cap <= 90) {
				if (isFahrenheit)
					CAP_SP = 5 - cap / 20;
				else
					CAP_SP = 2 - cap / 33;
			} else
				CAP_SP = 0;
		}
		return CAP_SP;
	}

	/**
	 * The largest expected capacity among the active chillers is taken for the current weekday and
	 * hour, with the averages as fallback. When the curve offset added to newsp lands more than 3
	 * below setpoint_control[1], that value replaces newsp; otherwise newsp is returned unchanged.
	 */
	float load_sp(float newsp) {

		float CAP_SP;
		Calendar c2 = Calendar.getInstance();
		int h = c2.get(Calendar.HOUR_OF_DAY);
		int dw = c2.get(Calendar.DAY_OF_WEEK);
		float[] cp = new float[4];
		// cargo
		int i;
		float max_cap;
		max_cap = 0;
		if (load_plant) {
	 		for (i = 0; i < supervisor.cant_chiller; i++) {
				cp[i] = plant_load[i][dw - 1][h];
				if (cp[i] > max_cap)
					max_cap = cp[i];
			}
		} else {
		  //no tenemos
			for (i = 0; i < supervisor.cant_chiller; i++)
				if (prom_cap[i] > max_cap)
					max_cap = prom_cap[i];
		}
		// calculo el sp segun la curva
		if (max_cap > 0) {
			sp_capacity=get_sp(max_cap);
			CAP_SP = sp_capacity + newsp;
			// controlo sp
			if (CAP_SP < supervisor.setpoint_control[1] - 3)
				newsp = CAP_SP;
		} else
			sp_capacity = 0;
		return newsp;
	}
	public class NewListenBacnetThread extends Thread{
		public void run()
		{
			runningServerBacnet = true;
			 
			try {
				// This pauses for a second before binding the port. If binding fails, the listener
				// thread is still started.
				Thread.sleep(1000);
				serverSocketBacnet = new DatagramSocket(BacnetPort);
			} catch (SocketException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				 
			}
			 
			SerialModbus.put_errors("Server Bacnet Re-started.....");
			server_bacnet = new Thread(
					new ListenBacnetThread());
			server_bacnet.start();
		}
	}
	//-----------------------------------------------------------
	public static class Parser_Handler extends  DefaultHandler{
	  boolean weatherdata= false; 
	  boolean weather=true;
	  boolean current=true;
	  public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException {
		  String temp;
	    if (localName.equals("weatherdata")){
	    	weatherdata=true;
	    }else{
	    	if (localName.equals("weather")){
	    		// Only the first weather element is read, because endElement clears this flag.
	    		if (weather){
	     	    cityname=atts.getValue("weatherlocationname");
	    	    cityname=cityname.trim();
	    	    if (cityname.equals("")) weather_available=false;
	    		}

	    	}else{
	    		if (localName.equals("current")){
	    			if (current){
	    			// A missing temperature attribute makes getValue return null, and the trim
	    			// then throws. NumberFormatException is the only exception caught here.
	    			temp=atts.getValue("temperature").trim();
	    			try{
	    				if (!temp.equals("")){
	    			    citytmp=temp;
	    		      weather_available=true;
	    		      temp_web=Float.parseFloat(temp);
	    				}else weather_available=false;
	    			}catch (NumberFormatException e){
	    				weather_available=false;
	    			}
	    	    
	    			}
	    		}			
	    	}
	    }
	    
	     
	  }
	  
	  
	  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	    if (localName.equals("weatherdata")) weatherdata = false;
	    else {
	    	if (localName.equals("weather")) weather=false;
	    }
	  }
	}
	 
	
}
