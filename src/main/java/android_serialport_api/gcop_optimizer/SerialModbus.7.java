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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SerialModbus 
{
    public static File FILE_NAME;					// file for saving buffer data
    public static File FILE_TRACER_STATUS;		// file to save TRACER status
    
    public static class time_values
    {
       public long tiempo;	// tiempo EN MILIS a para saber tiempo	
       public float valor;	// valor para calcular consumo

    }
    
        /**
         * Writes the float's IEEE 754 bits as four bytes, least significant first; read_floats
         * reverses this.
         */
        static void write_floats(DataOutputStream w,float vs ) throws IOException
    {
	int fb = Float.floatToIntBits(vs);
        byte[] bytesf = { (byte)(fb), (byte)(fb >> 8), (byte)(fb >> 16), (byte)(fb >> 24) };
        w.write(bytesf);  
    }
    
    static void write_UINT16(DataOutputStream w,int v) throws IOException
    {
        byte[] work = new byte[2]; 
        work[0] = (byte)v;
        work[1] = (byte)(v >> 8);
        // Writes the low byte first, so the value lands little-endian, unlike the big-endian
        // writeInt/writeFloat used by write_data.
        w.write(work);  
    }
    
    static float read_floats(DataInputStream r) throws IOException
    {
        byte[] bytesf = new byte[4];
        int intf;
        float vs;
        // A single read may return fewer than 4 bytes and does not throw at end of stream, so
        // missing bytes stay zero.
        r.read(bytesf);
	// Rebuilds the int with byte 0 as least significant, matching write_floats; the & 0xFF stops
	// sign extension of each byte.
	intf = ((bytesf[3] & 0xFF) << 24)|
                ((bytesf[2] & 0xFF) << 16)|
                ((bytesf[1] & 0xFF) << 8) |
                (bytesf[0] & 0xFF);
	vs = Float.intBitsToFloat(intf);
	return(vs);
    }
    
    static int read_UINT16(DataInputStream r) throws IOException
    {
	byte[] bytesf = new byte[2];
	int w;
	r.read(bytesf);
	// Returns 0..65535; bytes 0x34,0x12 give 0x1234 = 4660.
	w = ((bytesf[1] & 0xff) << 8) | (bytesf[0] & 0xff);
	return(w);
    }
   
    /**
     * Saves every meter's buffers to FILE_NAME in a fixed layout: for each of 8 meters, three int
     * pointers, then 128 hour, 64 day and 250 demand (float, long) pairs, then 8 floats of
     * valor_ant. read_data must read in the same order and counts. Each meter takes 12 + 442*12 =
     * 5316 bytes, so the file is 8*5316 + 32 = 42560 bytes.
     */
    void write_data()
    {		
      // Nothing is saved once terminating is set.
      if(!terminating)
      {
	    if(!insidewrite)
	    {
                // insidewrite stops a second save from starting while one is in progress; it is a
                // plain static flag, not a lock.
                insidewrite=true;
               // Cleared before writing, so a change flagged during the save still triggers
               // another save later.
               cambio=false;
               try 
               {
                  DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_NAME.toString())));
                  int i,j,k;
                  try 
                  {
                    for (i=0;i<8;i++)
                    {

                        w.writeInt(hour_pointer[i]);
                        w.writeInt(day_pointer[i]);
                        w.writeInt(demand_pointer[i]);
                        for(j=0;j<128;j++)
                        {
                            w.writeFloat(hour_energy[i][j].valor);
                            w.writeLong(hour_energy[i][j].tiempo);
                        }
                        for(j=0;j<64;j++)
                        {
                            w.writeFloat(day_energy[i][j].valor);
                            w.writeLong(day_energy[i][j].tiempo);
                        }
                        for(j=0;j<250;j++)
                        {
                            w.writeFloat(demand_energy[i][j].valor);
                            w.writeLong(demand_energy[i][j].tiempo);
                        }
                    }						
                    for(k=0;k<8;k++)
                    {
                        w.writeFloat(valor_ant[k]);
                    }
                    // Only after a full write without an exception is the master told to fetch the
                    // buffer.
                    if(slave_available)
                    {
                        send_master_buffer=true;
                    }

                  } 
                  catch(IOException e) 
                  {
                      put_errors("Error saving Data");
                  }
                  catch(RuntimeException e)
                  {

                  }
                  finally 
                  {
                      // close also flushes the BufferedOutputStream; an IOException thrown here
                      // reaches the outer handler.
                      w.close();
                  }
                } 
                catch (FileNotFoundException e) 
               {
                 put_errors("Error saving Data, file not found");
               }
               catch(IOException e)
               {
                 put_errors("Error saving Data, Creating file");
               } 
               catch(RuntimeException e)
               {
                 
               }
             insidewrite=false;
            }
      }
    }
    
    /**
     * Loads the buffers in the exact order and sizes write_data uses. If the file is missing
     * nothing changes. A short file throws EOFException after some entries are already loaded, so
     * the buffers can end up partly replaced.
     */
    static void read_data()
    {
	try
        {
          if (FILE_NAME.exists())
          {
            DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_NAME.toString())));
            int i,j,k;
            float valor;
            long ti;
            try 
            {
                for (i=0;i<8;i++)
                {

                    hour_pointer[i]=r.readInt();
                    day_pointer[i]=r.readInt();	
                    demand_pointer[i]=r.readInt();
                    for(j=0;j<128;j++)
                    {
                                valor=r.readFloat();
                                ti=r.readLong();
                                hour_energy[i][j].valor = valor;
                                hour_energy[i][j].tiempo = ti;
                    }
                    for(j=0;j<64;j++)
                    {
                                valor=r.readFloat();
                                ti=r.readLong();
                                day_energy[i][j].valor = valor;
                                day_energy[i][j].tiempo = ti;
                    }
                    for(j=0;j<250;j++)
                    {
                                valor=r.readFloat();
                                ti=r.readLong();
                                demand_energy[i][j].valor = valor;
                                demand_energy[i][j].tiempo = ti;
                    }						
                }						
                for(k=0;k<8;k++)
                {
                     valor_ant[k]=r.readFloat();
                }
            } 
            catch(FileNotFoundException e)
            {
                put_errors("Error reading Data File");
            }
            catch(IOException e) 
            {
                put_errors("Error reading Data");
            } 
            catch(RuntimeException e)
            {

            }
            finally 
            {
              r.close();
            }
          }
        }
        catch(FileNotFoundException e)
        {
          put_errors("Error reading Data, file not found");
        }
        catch(IOException e)
        {
          put_errors("Error reading Data, searching file");
        } 
        catch(RuntimeException e)
        {

        }
    }
    
    /**
     * Sets makelog from the stored boolean. Any read or open failure turns logging on. A missing
     * file leaves makelog unchanged.
     */
    static void read_tracer_status()
    {
	try
        {
          if (FILE_TRACER_STATUS.exists())
          {
            DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_TRACER_STATUS.toString())));
            try
            {
               makelog=r.readBoolean();
            } 
            catch(IOException e) 
            {
               makelog=true;
            } 
            catch(RuntimeException e)
            {
               makelog=true;
            }
            finally 
            {
              r.close();
            }
          }
        }
        catch(FileNotFoundException e)
        {
          makelog=true;
        }
        catch(IOException e)
        {
          makelog=true;
        } 
        catch(RuntimeException e)
        {
          makelog=true;
        }
     }

     /**
      * Stores makelog as one byte. Write failures are ignored, and save_tracer is cleared anyway.
      */
     static void write_tracer_status()
     {
         try 
         {
           DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_TRACER_STATUS.toString())));
           try
           {
              w.writeBoolean(makelog);

           }
           catch(IOException e) 
           {

           } 
           catch(RuntimeException e)
           {

           }
           finally 
           {
              w.close();
           }
         } 
         catch (FileNotFoundException e) 
         {

         }
         catch(IOException e)
         {

         } 
         catch(RuntimeException e)
         {
           
         }
         save_tracer=false;
         if(makelog)
         {
            put_errors("Tracer log is available");
         }
     } 

    static boolean insidewrite=false;
    public static boolean correct_time=false;
    public static boolean[] meter_defined = new boolean[8];
    public static byte[] status_com = {0,0,0,0,0,0,0,0};
    public static byte dm_enabled_kw=1;
    
    static float[] valor_ant=new float[8];
    static boolean cambio;
    static int inc_dem; // incremento del tiempo hasta siguiente dato de demanda
    static boolean[] isdemand;	
    
    static int current_minute;					// to see when change minute
  
    static time_values current_15min[];				// buffer for current 15 minutes for demand
    DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
    boolean start_fill=true;
    
    static boolean reset_demand;
       
    public static float vals[][];	// Buffer for values

    public static Boolean save_tracer;   //to save tracer

    /* BUFFERS */
    
    static time_values hour_energy[][];		// buffer for Energy Hour 
    static time_values day_energy[][];		// buffer for Energy Day
    static time_values demand_energy[][];		// buffer for Energy Demand


    static int hour_pointer[];
    static int day_pointer[];
    static int demand_pointer[];
	
    public static boolean makelog=false;
    static boolean slave_available;
    static boolean send_master_buffer;
    static float[] max_consumo;
    public static boolean terminating;
	
    /**
     * Updates the hourly energy buffer for one meter from the counter in vals[no_var][0]. Within
     * the same clock hour, the last entry is overwritten. Otherwise the gap is split linearly by
     * time and whole missing hours are filled in. Fewer than two entries only seeds the buffer.
     * Any runtime exception abandons the update.
     */
    void fill_buffer_hour(int no_var)
    {
        try
        {
            Calendar dd1=Calendar.getInstance();
            long d1=dd1.getTimeInMillis();

            int temp=hour_pointer[no_var];
            Calendar dd2=Calendar.getInstance();

                // Needs two earlier entries because check_acum_buffer compares the current counter
                // with entry temp-2.
                if(temp>1)
                {  
                    if (check_acum_buffer(hour_energy[no_var][temp-1],hour_energy[no_var][temp-2],no_var,3600))
                    {
                        dd2.setTimeInMillis(hour_energy[no_var][temp-1].tiempo);
                        long diff = (d1-hour_energy[no_var][temp-1].tiempo);
                        int TotalHours=(int)get_hours(diff);


                        // Same clock hour, and no more than one hour elapsed, means the reading
                        // replaces the last entry instead of opening a new one.
                        if (dd2.get(Calendar.HOUR_OF_DAY)==dd1.get(Calendar.HOUR_OF_DAY) && TotalHours<=1)
                        {
                           hour_energy[no_var][temp-1].valor=vals[no_var][0];
                           hour_energy[no_var][temp-1].tiempo=d1;		   
                        }
                        else
                        {
                           int ult_time = dd2.get(Calendar.MINUTE);
                           // Minutes left in the last stored hour. A last time of 10:40 gives 20.
                           int minfaltantes= 60-ult_time;
                           float totaltime=get_minutes(diff);                    
                           float totalkw=vals[no_var][0]-hour_energy[no_var][temp-1].valor;

                           writelog("Last value in hour buffer "+get_time_hour(hour_energy[no_var][temp-1].tiempo));
                           writelog("Received Counter "+formatter.format(vals[no_var][0]));
                           writelog("Former value "+formatter.format(hour_energy[no_var][temp-1].valor));
                           float kwfaltantes;
                           
                           if(totaltime>0)
                           {
                            // Linear share of the increase for the rest of the old hour. For
                            // example, 20 of 140 minutes with 70 units gives 10.
                            kwfaltantes=minfaltantes*totalkw/totaltime;
                           }
                           else
                           {
                               kwfaltantes=0;
                           }
                                
                           hour_energy[no_var][temp-1].valor+=kwfaltantes;

                           writelog("Calculated Former Value "+formatter.format(hour_energy[no_var][temp-1].valor));
                           totalkw-=kwfaltantes;
                           totaltime-=minfaltantes;
                           float kwulthora=0;
                           if (TotalHours>0)
                           {
                               float total_value;
                               float inc_value;

                               writelog("Estimation of "+TotalHours+" hours");

                               total_value=hour_energy[no_var][temp-1].valor;
                        
                                ult_time = dd1.get(Calendar.MINUTE);
                                // After subtracting minfaltantes, totaltime can be zero or
                                // negative, and the current hour's share is then skipped.
                                if(totaltime>0)
                                {
                                // The share for the minutes already elapsed in the current hour
                                // stays out of the filled hours.
                                kwulthora=ult_time*totalkw/totaltime;
				}
                                totalkw-=kwulthora;
                                // What remains is spread evenly over the TotalHours interpolated
                                // entries.
                                inc_value=totalkw/TotalHours;

                                // Moves a stamp at :58 or :59 back to :57, so adding one hour
                                // cannot cross an extra hour boundary through drift.
                                if (dd2.get(Calendar.MINUTE)==59)
                                {
                                    dd2.add(Calendar.MINUTE, -2);
                                }
                                else
                                if (dd2.get(Calendar.MINUTE)==58)
                                {
                                    dd2.add(Calendar.MINUTE, -1);
                                }

                                for(int j=1;j<=TotalHours;j++)
                                {
                                    total_value+=inc_value;

                                    dd2.add(Calendar.HOUR_OF_DAY, 1);

                                    pull_buffer_hour(dd2.getTimeInMillis(),no_var,total_value);

                                }
                                // If the stepped time stops in a different hour from now, the
                                // current reading gets its own entry; otherwise it overwrites the
                                // last interpolated one.
                                if(dd2.get(Calendar.HOUR_OF_DAY)!=dd1.get(Calendar.HOUR_OF_DAY))
                                {
                                   pull_buffer_hour(d1,no_var,vals[no_var][0]);

                                }
                                else
                                { 
                                   hour_energy[no_var][hour_pointer[no_var]-1].valor=vals[no_var][0];
                                   hour_energy[no_var][hour_pointer[no_var]-1].tiempo=d1;
                                }					  
                             }
                        else
                        {
                           pull_buffer_hour(d1,no_var,vals[no_var][0]);
                        }
                      }
                  }
               }
            else
            {	  
	       writelog("First time to fill buffer Hour: "+Integer.toString(dd1.get(Calendar.HOUR_OF_DAY))+" Value: "+formatter.format(vals[no_var][0]));
               // With an empty buffer both branches run, because the first push raises the pointer
               // to 1, so the buffer starts with two identical entries.
               if(hour_pointer[no_var]==0)
               {
                 pull_buffer_hour(d1,no_var,vals[no_var][0]);
               }
               if(hour_pointer[no_var]==1)
               {
                  pull_buffer_hour(d1,no_var,vals[no_var][0]);
               }
            }
        }
        catch(IllegalArgumentException e)
        {

        }
        catch(ArrayIndexOutOfBoundsException e)
        {

        }
        catch(RuntimeException e)
        {

        }
    }
     
    /**
     * Appends one day entry. When full (64 entries), it shifts everything left one place and drops
     * the oldest. The pointer stays at 64 after that. The change is flagged for saving.
     */
    void pull_buffer_day(long d1,int no_var,float valor)
    {
       try
       {
            int i;
            int temp=day_pointer[no_var];  

            if(temp>63)
            {
                 temp=63;
                 for(i=0;i<63;i++)
                 {
                     day_energy[no_var][i].tiempo=day_energy[no_var][i+1].tiempo;
                     day_energy[no_var][i].valor=day_energy[no_var][i+1].valor;
                 }

            }
            day_energy[no_var][temp].valor=valor;
            day_energy[no_var][temp].tiempo=d1;
            temp++;
            day_pointer[no_var]=temp;		    
            cambio=true;
       }
       catch (RuntimeException e){

       }
    }
                
    /**
     * Checks a counter increase between two samples. It returns false for a jump above 80,000,000.
     * It also returns false when the hourly rate goes over max_consumo, but only if max_consumo
     * exceeds 0.01 and at least an hour passed. For example, 500 units over 7200 s gives 250 per
     * hour.
     */
    boolean check_acum_web(time_values v2,time_values v1,int no_var)
    {
        float ts;
      
        float acum =v2.valor-v1.valor;
        
        if(acum>80000000) //mayor que 80,000,000 es simplemente una avería (80,000 MW).
        {  
           return(false);
        }
        else
        {
            if(max_consumo[no_var]>0.01)
            {
               long diff = v2.tiempo-v1.tiempo; 
               float cons_hor;
               ts=(float)get_seconds(diff)*1.0f;
               if (ts>=3600)
               {
                  cons_hor=(3600*acum)/ts;
               }
               else
               {
                   cons_hor=(float)0.0;
               }
               if(cons_hor>max_consumo[no_var])
               {
                  return(false);				  
               }		
            }
        }	
	return(true);
    }
    
    /**
     * Checks a new reading against the last two buffer entries. On any failure it resets the whole
     * meter and returns false. Stored times later than now, or a last entry more than one day old,
     * also fail. Runtime exceptions inside are swallowed, and the result is then true.
     */
    boolean check_acum_buffer(time_values v_act,time_values v_ant,int no_var,int t_comp)
    {
        float ts;
        float cons_hor;
        try
        {
            Calendar dd1=Calendar.getInstance();
            Calendar dd2=Calendar.getInstance();
            long d1=dd1.getTimeInMillis(); // obtenmos la hora actual


            if ((d1<v_act.tiempo)||(d1<v_ant.tiempo)) // stored times are later than the current time
            {
               reset_buffer_meter(no_var);

               return(false);
            }
            
            long diff = d1-v_act.tiempo; //obtenemos la diferencia de tiempos      

            if(get_days(diff)>1)
            {
                 reset_buffer_meter(no_var);

                 return(false);
            }

            diff = d1-v_ant.tiempo; //obtenemos la diferencia de tiempos      

            // The increase is measured against the older entry v_ant, not the latest one.
            float acum =vals[no_var][0]-v_ant.valor;

            if(acum>80000000)
            {
               reset_buffer_meter(no_var);

               return(false);

            }
            else
            {
                if(max_consumo[no_var]>0.01)
                {
                   ts=(float)get_seconds(diff)*1.0f;
                   // Below t_comp seconds the rate is taken as 0, so short gaps never trip the
                   // maximum.
                   if (ts>=t_comp)
                   {
                      cons_hor=(3600*acum)/ts;
                   }
                   else
                   {
                       cons_hor=0;
                   }
                   if(cons_hor>max_consumo[no_var])
                   {
                      reset_buffer_meter(no_var);

                      return(false);
                   }		
                }
            }
        }
        catch(IllegalArgumentException e)
        {
        }
        catch(ArrayIndexOutOfBoundsException e)
        {

        }
        catch(RuntimeException e)
        {

        }
	return(true);
    }
    
    /**
     * Clears all pointers and buffers of one meter and stamps every slot with the current time.
     * This makes the next fill treat it as a first reading. The cleared state is flagged for
     * saving.
     */
    void reset_buffer_meter(int no_var)
    {
        int j;
        Calendar dd1=Calendar.getInstance();
        long d1=dd1.getTimeInMillis();
	hour_pointer[no_var]=0;
	day_pointer[no_var]=0;
	demand_pointer[no_var]=0;
        valor_ant[no_var]=0;
        vals[no_var][0]=0;

	for(j=0;j<128;j++)
	{
           hour_energy[no_var][j].tiempo=d1;  
           hour_energy[no_var][j].valor=0;  
	}
	for(j=0;j<64;j++)
	{
            day_energy[no_var][j].tiempo=d1;  
            day_energy[no_var][j].valor=0;  
	}
	for(j=0;j<250;j++)
	{
           demand_energy[no_var][j].tiempo=d1;  
           demand_energy[no_var][j].valor=0;  
	}
	cambio=true;
    }
     
    
    /**
     * Same scheme as fill_buffer_hour, but with calendar days. minfaltantes counts the minutes to
     * midnight, so 22:30 gives 1440 - 1350 = 90.
     */
    void fill_buffer_day(int no_var)
    {
        try
        {
            Calendar dd1=Calendar.getInstance(); // obtenmos la hora actual
            Calendar dd2=Calendar.getInstance();
            long d1=dd1.getTimeInMillis();
            int temp=day_pointer[no_var];


            if(temp>1)
            {        
               if (check_acum_buffer(day_energy[no_var][temp-1],day_energy[no_var][temp-2],no_var,3600))
                {
                    dd2.setTimeInMillis(day_energy[no_var][temp-1].tiempo);
                    long diff = (d1-day_energy[no_var][temp-1].tiempo);
                    int TotalDays=(int)get_days(diff);


                    // Only the day of the month is compared; together with TotalDays <= 1 this
                    // keeps a reading from a month earlier from matching.
                    if (dd2.get(Calendar.DAY_OF_MONTH)==dd1.get(Calendar.DAY_OF_MONTH) && TotalDays<=1)
                    {
                       day_energy[no_var][temp-1].valor=vals[no_var][0];
                       day_energy[no_var][temp-1].tiempo=d1;
                    }
                    else
                    {
                       int m= dd2.get(Calendar.MINUTE);
                       int h=dd2.get(Calendar.HOUR_OF_DAY);
                       int ult_time = h*60+m;
                       int minfaltantes= 1440-ult_time;
                       float totaltime=get_minutes(diff);                    
                       float totalkw=vals[no_var][0]-day_energy[no_var][temp-1].valor;
                       float kwfaltantes;
                       
                       if(totaltime>0)
                       {
                        kwfaltantes=minfaltantes*totalkw/totaltime;
                       }
                       else
                       {
                           kwfaltantes=0;
                       }

                       day_energy[no_var][temp-1].valor+=kwfaltantes;
                       totalkw-=kwfaltantes;
                       totaltime-=minfaltantes;
                       float kwulthora=0;
                       if (TotalDays>0)
                       {
                           float total_value;
                           float inc_value;
                           total_value=day_energy[no_var][temp-1].valor;
                        
                            m= dd1.get(Calendar.MINUTE);
                            h=dd1.get(Calendar.HOUR_OF_DAY);
                            ult_time = h*60+m;
                            if(totaltime>0)
                            {
                            kwulthora=ult_time*totalkw/totaltime;
                            }
                            totalkw-=kwulthora;
                            inc_value=totalkw/TotalDays;

                            // Moves a stamp at 23:30 or later back 30 minutes, so adding whole
                            // days does not push it past the intended date.
                            if (dd2.get(Calendar.HOUR_OF_DAY)==23 && dd2.get(Calendar.MINUTE)>=30)
                            {
                                dd2.add(Calendar.MINUTE, -30);
                            }
                            for(int j=1;j<=TotalDays;j++)
                            {
                                total_value+=inc_value;

                                dd2.add(Calendar.DAY_OF_MONTH, 1);

                                pull_buffer_day(dd2.getTimeInMillis(),no_var,total_value);

                            }
                            if(dd2.get(Calendar.DAY_OF_MONTH)!=dd1.get(Calendar.DAY_OF_MONTH))
                            {
                               pull_buffer_day(d1,no_var,vals[no_var][0]);
                            }
                            else
                            { 
                               day_energy[no_var][day_pointer[no_var]-1].valor=vals[no_var][0];
                               day_energy[no_var][day_pointer[no_var]-1].tiempo=d1;
                            }					  
                         }
                    else
                    {
                       pull_buffer_day(d1,no_var,vals[no_var][0]);
                    }
                 }
               }
            }
            else
            {      
               if(day_pointer[no_var]==0)
               {
                 pull_buffer_day(d1,no_var,vals[no_var][0]);
               }
               if(day_pointer[no_var]==1)
               {
                  pull_buffer_day(d1,no_var,vals[no_var][0]);
               }
            }  
        }
        catch(IllegalArgumentException e)
        {
                
        }
        catch(ArrayIndexOutOfBoundsException e)
        {

        }
        catch(RuntimeException e)
        {

        }
        catch(Exception e)
        {
        }

    }
    
    /**
     * Appends a demand sample with the current time. The ring holds 250 entries, and when full the
     * oldest is dropped by shifting. Unlike the day buffer, it does not set cambio.
     */
    void fill_buffer_demand(int no_var,float valor)
    {
	try
        {
          int i;
          int temp;
          long d1=Calendar.getInstance().getTimeInMillis();

          temp=demand_pointer[no_var];	

          if(temp>249)
          {
               temp=249;
               for(i=0;i<249;i++)
               {
                   demand_energy[no_var][i].tiempo=demand_energy[no_var][i+1].tiempo;
                   demand_energy[no_var][i].valor=demand_energy[no_var][i+1].valor;
               }
          }
          demand_energy[no_var][temp].valor=valor;
          demand_energy[no_var][temp].tiempo=d1;
          temp++;
          demand_pointer[no_var]=temp;
	}
	catch(IllegalArgumentException e)
        {

        }
        catch(ArrayIndexOutOfBoundsException e)
        {

        }
        catch(RuntimeException e)
        {

        }
    }

    /**
     * Accepts the clock only if it is at least October 2015, and after the latest hour entry of
     * meter 0 when one exists. It sets correct_time and returns the same result.
     */
    boolean check_time()
    {
        try
        {
           SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
           Calendar d1=Calendar.getInstance();
           int yy=d1.get(Calendar.YEAR);
           int mm=d1.get(Calendar.MONTH); // 0 para enero
           mm++;
           long mils=d1.getTimeInMillis();

           // year*100 + month gives a comparable number; October 2015 becomes 201510.
           if((yy*100+mm)>=201510)					
           {
             if(hour_pointer[0]>0)
             {  
                if(mils>hour_energy[0][hour_pointer[0]-1].tiempo)  // si la hora actual es mayor que la última lectura -> R.Time =confiable.
                {
                     correct_time=true;
                }
                else
                {
                     correct_time=false;
                     put_errors("Real Time is incorrect (1): "+dateFormat.format(d1.getTime()));
                     return(false);
                }
             }
             else
             {
                correct_time=true;		      
             }
          }
          else
          {
            correct_time=false;
            put_errors("Real Time is incorrect (2) : Y:"+yy+" M:"+mm+"  "+dateFormat.format(d1.getTime()));
            return(false);		
          }
        }
        catch(IllegalArgumentException e)
        {
            put_errors("Problems getting Real Time");
            return(false);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            put_errors("Problems getting Real Time");
            return(false);
        }
        catch(RuntimeException e)
        {
            put_errors("Problems getting Real Time");
            return(false);
        }
        catch(Exception e)
        {
            put_errors("Problems getting Real Time");
            return(false);
        }

        return(true);

    }
    
    /**
     * Called repeatedly. The 15-minute and demand handling run once per change of the minute
     * value. Every call refreshes the hour and day buffers of each defined meter that has a
     * counter above 0.1 and com status 0. A save happens only if something changed.
     */
    void update_buffers()
    {
        int i,newMinute;
        try
        {
            newMinute=Calendar.getInstance().get(Calendar.MINUTE);

            if(newMinute!=current_minute)
            {
                  
                  if((SerialModbus.dm_enabled_kw>0)&&(vals[0][0]>0.1))
                  {
                      if(start_fill)
                      {   
                           long d1=Calendar.getInstance().getTimeInMillis();
                           start_fill=false;
                           current_15min[0].valor=vals[0][0];
                           current_15min[0].tiempo=d1;
                      }
                      else
                      {
                        fill_15min(); 
                      }
                  }

                  // A demand sample is taken every 10th minute change, not every 10 clock minutes.
                  // Skipped calls can stretch the interval.
                  inc_dem++;
                  if(inc_dem>=10)
                  {
                        inc_dem=0;
                        for(i=0;i<8;i++)
                        {
                              if(isdemand[i])
                              {
                                  fill_buffer_demand(i,vals[i][1]);
                              }
                        }
                  }

            }
            current_minute=newMinute;
            for(i=0;i<8;i++)
            {
              if(meter_defined[i])
              {
                // A counter of 0.1 or less, or a nonzero com status, is treated as no valid
                // reading.
                if((vals[i][0]>0.1)&&(status_com[i]==0))
                {
                    fill_buffer_hour(i);
                    fill_buffer_day(i);
                }
              }

            }
            if((SerialModbus.dm_enabled_kw>0)&&(reset_demand)&&(vals[0][0]>0.1))
            {  
              reset_15min();
              write_maxdem();  
            }   
            if(cambio)
            {
              write_data();	
            }	
          }
          catch(IllegalArgumentException e)
          {
              
          }
          catch(ArrayIndexOutOfBoundsException e)
          {

          }
          catch(RuntimeException e)
          {

          }
          catch(Exception e)
          {

          }
    }
}
