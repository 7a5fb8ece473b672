package android_serialport_api.gcop_optimizer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

public class Bacnet_GCOP{
	
	public static File FILE_HISTORIC;
	
	static boolean save_varnow;
	static int cantidad_anterior;
	static int ultimo_enecendido;
	static int tiempo_igual;
	static int tiempo_igual_;
	static tsupervisor supervisor;
	static byte[] sec_real;
	static boolean[] alarm_on;
	static int error_his_read;
	static Semaphore muthisto;
	public static boolean haydatos_chiller;
	public static float[] miny;
	public static float[] maxy;
	public static int max_points;
	public static long max_time;
	public static long min_time;
	static float tant; 
	static float humant;
	static float spaceant;
	static float[] teant; 
	static float[] tsant;
	static float[] cpant;
	static float[] spant;
	static float[] kwsant;
	/**
	 * Reads one day's record file for chiller nc (1..4) and fills GraphTrend.seriestime with
	 * variable var (0..5). Also sets miny/maxy, min_time/max_time and max_points. Returns false on
	 * a bad nc or var, a missing file, or no records.
	 */
	public static boolean read_buffer_graph(int y,int m,int d,int nc, int var){
		DataInputStream r;
		boolean respuesta=true;
		float q50;
		float q120;
		long mt=0;
		long lt = 0;
		max_points=0;
		boolean first_point=true;
		
		try {
			// Every path past this acquire releases muthisto exactly once: the early returns
			// release it themselves, and all others fall through to the release at the end.
			muthisto.acquire();
			String fn= y + "_" + m + "_" + d + "_data.dat";
			File historic= new File(FILE_HISTORIC,fn);
			float[] te=new float[4];
			float[] ts=new float[4];
			float[] cp=new float[4];
			float[] sp=new float[4];
			float[] kws=new float[4];
			int marcador;
			Calendar d1;
			
			boolean salir=true;
			if(nc>4 || nc <1){
				muthisto.release();
				return false;
			}
			if(!historic.exists()){
				respuesta=false;
				SerialModbus.put_errors("Historical buffer File not Found");
				salir=false;
			}
			
			if(salir){
				GraphTrend.seriestime.clear();
				r= new DataInputStream(new BufferedInputStream(new FileInputStream( historic.toString())));
				
				while(salir){
					try{
						lt=r.readLong();
							
						d1 = Calendar.getInstance();
						d1.setTimeInMillis(lt);
							
						q50=r.readFloat();
						// A reading with magnitude above the limit is replaced by the last
						// accepted value. Because tant and the other *ant fields are static, this
						// carried-over value persists across calls and files.
						if(Math.abs(q50)>1000){q50=tant;}
						else{tant=q50;} 						
						for(int i=0;i<4;i++){
							te[i]=r.readFloat();;
							if(Math.abs(te[i])>1000){te[i]=teant[i];}
							else{teant[i]=te[i];} 
							ts[i]=r.readFloat();;
							if(Math.abs(ts[i])>1000){ts[i]=tsant[i];}
							else{tsant[i]=ts[i];} 
							cp[i]=r.readFloat();;
							if(Math.abs(cp[i])>1000){cp[i]=cpant[i];}
							else{cpant[i]=cp[i];} 
							sp[i]=r.readFloat();;
							if(Math.abs(sp[i])>1000){sp[i]=spant[i];}
							else{spant[i]=sp[i];} 
						}
						// optional blocks of the record are announced by marker values
						marcador=r.readInt();
						if(marcador==22222){
							try{
								for(int i=0;i<4;i++){
									kws[i]=r.readFloat();
									if(Math.abs(kws[i])>1000){kws[i]=kwsant[i];}
									else{kwsant[i]=kws[i];} 
								}
								marcador=r.readInt();
							}catch(IOException | RuntimeException e){
								// truncated block: keep what was read
							}
						}
						if(marcador==33333){
							try{	
								q120=r.readFloat();
								if(Math.abs(q120)>100){q120=humant;}
								else{humant=q120;} 
								marcador=r.readInt();
							}catch(IOException | RuntimeException e){
							}
						}
						
						if(marcador==44444){
							try{	
								float space=r.readFloat();
								if(Math.abs(space)>200){space=spaceant;}
								else{spaceant=space;} 
								marcador=r.readInt();
							}catch(IOException | RuntimeException e){
							}
						}
						
						// The first record seeds min and max. Only the selected chiller's column,
						// nc-1, feeds the ranges for indices 1..5.
						if(first_point){
							mt=lt;
							miny[0]=q50; 
							maxy[0]=miny[0];
							miny[1]=te[nc-1];
							maxy[1]=miny[1];
							miny[2]=ts[nc-1];
							maxy[2]=miny[2];
							miny[3]=cp[nc-1];
							maxy[3]=miny[3];
							miny[4]=sp[nc-1];
							maxy[4]=miny[4];
							// If the record had no 22222 block, kws still holds values from the
							// previous record, or zeros on the first one.
							miny[5]=kws[nc-1];
							maxy[5]=miny[5];
							
							first_point=false;
						}else{
							if(q50<miny[0])miny[0]=q50;
							if(q50>maxy[0])maxy[0]=q50;
							if(te[nc-1]<miny[1])miny[1]=te[nc-1];
							if(te[nc-1]>maxy[1])maxy[1]=te[nc-1];
							if(ts[nc-1]<miny[2])miny[2]=ts[nc-1];
							if(ts[nc-1]>maxy[2])maxy[2]=ts[nc-1];
							if(cp[nc-1]<miny[3])miny[3]=cp[nc-1];
							if(cp[nc-1]>maxy[3])maxy[3]=cp[nc-1];
							if(sp[nc-1]<miny[4])miny[4]=sp[nc-1];
							if(sp[nc-1]>maxy[4])maxy[4]=sp[nc-1];
							if(kws[nc-1]<miny[5])miny[5]=kws[nc-1];
							if(kws[nc-1]>maxy[5])maxy[5]=kws[nc-1];
						}
							
						if(var==0){
							GraphTrend.seriestime.add(d1.getTime(), q50);
						}else if(var==1){
							GraphTrend.seriestime.add(d1.getTime(),te[nc-1]);
						}else if(var==2){
							GraphTrend.seriestime.add(d1.getTime(),ts[nc-1]);
						}else if(var==3){
							GraphTrend.seriestime.add(d1.getTime(),cp[nc-1]);
						}else if(var==4){
							GraphTrend.seriestime.add(d1.getTime(),sp[nc-1]);
						}else if(var==5){
							GraphTrend.seriestime.add(d1.getTime(),kws[nc-1]);
						}else{
							respuesta=false;
							break;
						}
						max_points++;
					}catch(Exception e){
						// end of file or unreadable record
						salir=false;
						break;
						
					}
				}
				
				if(!respuesta){
					// unknown variable: nothing more to do
					muthisto.release();
					r.close();
					return false;
				}
				
				try{
					if(max_points>0){
						error_his_read=0;
						d1 = Calendar.getInstance();
						d1.setTimeInMillis(mt);
						min_time=mt;
						// The time axis spans 24 h from the first sample. It is stretched further
						// only if the last sample lies later.
						d1.add(Calendar.HOUR_OF_DAY, 24);
						max_time= d1.getTimeInMillis();
						if(max_time<lt)max_time=lt;
						for(int i=0;i<6;i++){
							// Pads the y range by 10% and clamps the lower bound at 0. For
							// example, min 5 and max 20 become 4.5 and 22.
							miny[i]=0.9f*miny[i];
							if(miny[i]<0) miny[i]=0;
							maxy[i]=1.1f*maxy[i];
						}
					}else{
						respuesta=false;
						error_his_read++;
					}
				}catch(Exception e){
					SerialModbus.put_errors("Error reading historical buffer");
					error_his_read++;
				}
					
				//close reader	
				r.close();
			}
		}catch(FileNotFoundException | NullPointerException e1){
			respuesta=false;
			SerialModbus.put_errors("Error reading historical buffer File");
		}catch(Exception e2){
			respuesta=false;
			SerialModbus.put_errors("Error reading historical buffer File");
		}
		muthisto.release();
		return respuesta;
	}
	
	
	
	void Buffer_Task(){
		if(haydatos_chiller){
			save_buffer();
		}
	}
	
	/**
	 * Adds the averaged setpoint offset only when that average is above 1. Otherwise the setpoint
	 * is returned unchanged.
	 */
	float stp_mezcla(float spt){
		float a_mas =0;
		if(supervisor.prom_sp > 1){
			a_mas = supervisor.prom_sp; 
		}
		return(spt + a_mas);
	}
	
	/**
	 * Averages temp_SP over enabled, communicating chillers that are not in maintenance. If none
	 * qualify, prom_sp becomes 0.
	 */
	void promedia_spa(){
		float suma=0;
		float prom=0;	
		int averankcount=0;
		try{
			for (int i=0;i<supervisor.cant_chiller;i++){
				if(supervisor.temp_SP[i] > 1 && supervisor.Hab_SC[i] != 0 && supervisor.errorcom[i] == 0 && supervisor.manten[i] == 0){
					suma=suma+supervisor.temp_SP[i];
					averankcount++;
				}	
			}
			if (averankcount>0){
				prom = suma/averankcount;
			}
			supervisor.prom_sp = prom;
		}catch(Exception e){
			
		}
	}
	
	
	
	
	void promedia(){
		float suma=0;
		float prom;
		int averankcount=0;
		
		try{
			// If no chiller qualifies, Temp_mezcla keeps its previous value.
			prom = supervisor.Temp_mezcla;
			for (int i=0;i<supervisor.cant_chiller;i++)
			{
				if(supervisor.temp_ent[i] > 1 && supervisor.Hab_Promedio[i] != 0 && supervisor.estado_chiller[i] > 0 && supervisor.Hab_SC[i] != 0 && supervisor.errorcom[i] == 0 && supervisor.manten[i] == 0)
				{
					suma=suma+supervisor.temp_ent[i];
					averankcount++;
				}
			}
			if(averankcount>0){
				prom=suma/averankcount;
			}
			supervisor.Temp_mezcla=prom; 
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Rotates the first k sequence entries left by one, where k counts the nonzero entries among
	 * the first cant_chiller. For example, [2,3,1,0] becomes [3,1,2,0]. When k is 0, the index -1
	 * throws and the exception is ignored.
	 */
	void rotate_secuence(){
		int k=0;
		try{
			for(int l=0;l<supervisor.cant_chiller;l++)
				if(supervisor.sec_actual[l]!=0){k=k+1;}
						
				byte tm1=supervisor.sec_actual[0];
				for(int l=0; l<k-1;l++){
					supervisor.sec_actual[l]=supervisor.sec_actual[l+1];
				}
				supervisor.sec_actual[k-1]=tm1;
				save_varnow=true;
		}catch(Exception e){
			
		}
	}
	
	void reajusta_off(){
		int l=5;
		byte cant_enc=0;
		// capdisp starts at -100, so with n chillers running it equals 100*(n-1). That is the
		// capacity left if one chiller were switched off, compared against the summed cap_cal.
		int capdisp =-100;
		float caputil=0;
		
		try{
			if(supervisor.tiempo_check!=0){
				for (int i=0;i<supervisor.cant_chiller;i++){
					
					int j=sec_real[i];
					if(j > 0){
						if(supervisor.estado_chiller[j-1]>0){
							l=i;
							cant_enc=(byte) (cant_enc+1);
							capdisp+=100;     
		                    caputil=caputil + supervisor.cap_cal[j-1];
						}
					}
				}
				if(capdisp>caputil && cant_enc>1){
					// The turn-off countdown only advances while the running count and the last
					// running sequence slot stay the same between calls. tiempo_igual is capped at
					// tiempo_check.
					if(cantidad_anterior==cant_enc && ultimo_enecendido==l){
						tiempo_igual=tiempo_igual+1;
						if(tiempo_igual>=supervisor.tiempo_check){
							tiempo_igual=supervisor.tiempo_check;
							   // When l is 0, Val_SPTN_Mezcla[-1] throws, and the exception is
							   // silently ignored.
							   if(supervisor.Temp_mezcla<=stp_mezcla(supervisor.Val_SPTN_Mezcla[l-1])-supervisor.Banda_S){
								tiempo_igual=0;
								tiempo_igual_=0;
								OFF_Chiller(l);
							}	
						}
					}else{tiempo_igual=0;}	
				}else{tiempo_igual=0;}
				cantidad_anterior=cant_enc;
				ultimo_enecendido=l;	
			}
		}catch(Exception e){
			
		}
	}
	
	
	void reajusta_on(){
		byte cant_enc=0;;
		int l=-1;
		
		try{
			byte cant_chillers=0;
			if(supervisor.tiempo_check!=0){
				for (int i=0;i<supervisor.cant_chiller;i++)
				{
					
					int j=sec_real[i];
					if(j > 0){
						cant_chillers=(byte) (cant_chillers+1);
						if(supervisor.estado_chiller[j-1]>0){cant_enc=(byte) (cant_enc+1);}
						else{l=i;}
					}
				}
				// l is the last sequence slot whose chiller is off. If it is slot 0, that chiller
				// is started at once, with no temperature check or delay.
				if(l==0){
					ON_Chiller(0);
				}else{
					if(cant_enc<cant_chillers){
						
						// Starts the chiller in slot l only after the mixed temperature has stayed
						// above the setpoint plus band for tiempo_check consecutive calls.
						if(supervisor.Temp_mezcla>stp_mezcla(supervisor.Val_SPTN_Mezcla[l-1])+supervisor.Banda_S){
							tiempo_igual_=tiempo_igual_+1;
							if(tiempo_igual_>=supervisor.tiempo_check)
							{
								tiempo_igual=0;
								tiempo_igual_=0;
								ON_Chiller(l);
							}	
						}else{tiempo_igual_=0;}
					}else{tiempo_igual_=0;}	
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Clears the alarm flag once a chiller commanded on reports running, or when its command is 0.
	 */
	void check_alarm_on(){
		  for (int i=0;i<supervisor.cant_chiller;i++){
			  if(supervisor.estado_chiller[i]>0&&supervisor.accion_chiller[i]==1){
				  alarm_on[i]=false;
			  }else if(supervisor.accion_chiller[i]==0){
				  alarm_on[i]=false;
			  }
		  }
	}
	
}
