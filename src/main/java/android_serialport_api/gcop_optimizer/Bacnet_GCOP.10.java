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
import java.util.Calendar;
import java.util.concurrent.Semaphore;

public class Bacnet_GCOP {

    public static File FILE_TIMERS;
    static timers[][] schedule_list;
    static boolean schedule_enable;

    static long[] hollidays;
    public static File FILE_HISTORIC;
    /**
     * Two decimals with a minus sign for negatives, e.g. -3.5 gives "-3.50"; the decimal separator
     * follows the default locale.
     */
    static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
    static boolean allow_save;
    static boolean buffer_available;
    static boolean update_graph;
    static Semaphore muthisto;
    static boolean space_temp_defined;
    static boolean humidity_defined;
    static int amount_chillers;

    public static boolean is_consumption;
    static tsupervisor supervisor;

    static boolean save_varnow;
    static String JSON_HISX;
    static boolean web_success;

    static int holliday_counter;
    static long web_date;

    static turls [] urls_gcop;



    static int error_his_read;


    static float tant;
    static float humant;
    static float spaceant;

    static float [] teant;
    static float [] tsant;
    static float [] cpant;
    static float [] spant;
    static float [] kwsant;

    static float [] cap_cal;
    static boolean save_range;


     /**
      * Loads the schedule file: an enable flag, 4 x 10 entries of hour, minute, value byte and 8
      * day bytes, then a holiday count and day/month pairs; schedule_list must already hold all 40
      * entries.
      */
     static void read_timer()
    {

        int k;
         try
         {
             Calendar d1=Calendar.getInstance();

             if(FILE_TIMERS.exists())
             {
                 DataInputStream r=new DataInputStream  (new BufferedInputStream(new FileInputStream(FILE_TIMERS.toString())));
                 try
                       {

                             schedule_enable=r.readBoolean();

                             for(int i=0;i<4;i++)
                             {
                                 for(k=0;k<10;k++)
                                 {
                                     schedule_list[i][k].SetHour=r.readInt();
                                     schedule_list[i][k].SetMinute=r.readInt();
                                     schedule_list[i][k].SetValue=r.readByte();

                                     // Each entry takes 4 + 4 + 1 + 8 = 17 bytes, so the 40
                                     // entries span 680 bytes after the flag.
                                     for(int j=0;j<8;j++)
                                     {
                                          schedule_list[i][k].schedule_days[j]=r.readByte();
                                     }

                                 }
                             }

                             holliday_counter=r.readInt();
                             // With a count of zero or less the earlier hollidays array is kept.
                             if(holliday_counter>0)
                             {
                                 hollidays=new long[holliday_counter];
                                 int x=d1.get(Calendar.YEAR);

                                 for (int i=0;i<holliday_counter;i++)
                                 {
                                     int dd=r.readInt();
                                     int mm=r.readInt();


                                 try{
                                 // mm is passed straight to Calendar, whose months count from 0;
                                 // each holiday is placed in the current year at 00:05.
                                 d1.set(x,mm,dd,0,5,0);
                                 hollidays[i]=d1.getTimeInMillis();
                                 }catch (Exception e)
                                 {

                                 }
                                 }
                             }

                       }
                       catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e)
                       {   }

                       catch(IOException et)
                       {  SerialModbus.put_errors("Error reading Timers");  }
                       catch(Exception et)
                       {  SerialModbus.put_errors("Error reading Timers");   }
                       finally
                       {
                       r.close();
                       }
             }

         }
         catch(FileNotFoundException e)
         {SerialModbus.put_errors("Error reading Timers, searching File");  }
         catch(Exception e)
         {SerialModbus.put_errors("Error reading Timers, searching File");}

    }


     /**
      * Appends one sample of the supervisor state to today's history file and flags the graph for
      * refresh.
      */
     void save_buffer()
     {
         try{
             save_range=true;

             for (int i=0;i<4;i++)
             {
                 // Capacity becomes a percentage of the maximum, e.g. 30 of 120 gives 25; a
                 // maximum of 0.1 or less would make the division meaningless, so the raw value is
                 // kept.
                 if(supervisor.Max_Capacidad[i]>0.1F)
                     cap_cal[i]=supervisor.Capacidad_Act[i]*100/supervisor.Max_Capacidad[i];
                 else
                     cap_cal[i]=supervisor.Capacidad_Act[i];
             }


             promedia_cap();


             // Nothing is written while the clock is not marked correct, since the file name and
             // timestamp come from it.
             if(!SerialModbus.correct_time)
                         return;
             muthisto.acquire();






         Calendar d2=Calendar.getInstance();
         // Calendar months count from 0, hence the +1; parts are not zero padded, so the name
         // looks like 2025_3_5_data.dat, and readers must build names the same way.
         String fn=d2.get(Calendar.YEAR)+"_"+(d2.get(Calendar.MONTH)+1)+"_"+d2.get(Calendar.DATE)+"_data.dat";


         File historic=new File(FILE_HISTORIC,fn);

         DataOutputStream w=new DataOutputStream  (new BufferedOutputStream(new FileOutputStream(historic.toString(),true)));
         // Opened in append mode, so each call adds one record to the day's file, and read_buffer
         // must read the fields back in exactly this order.
         try
         {
             // Record layout: long timestamp, ambient float, then for each of the 4 chillers
             // entry, exit, set point and capacity floats, then optional marked blocks, then
             // 11111.
             w.writeLong(d2.getTimeInMillis());
             w.writeFloat(supervisor.temp_amb);
             for (int j=0;j<4;j++)
             {
                 w.writeFloat(supervisor.temp_ent[j]);
                 w.writeFloat(supervisor.temp_sal[j]);
                 w.writeFloat(supervisor.temp_SP[j]);
                 w.writeFloat(cap_cal[j]);
             }
             // optional blocks are introduced by a marker int; 11111 ends the record
             if(is_consumption)
             {
                 int value=22222;
                 w.writeInt(value);
                 for (int j=0;j<4;j++)
                     w.writeFloat(supervisor.consumos[j]);

             }
             if(humidity_defined)
             {
                 int value=33333;
                 w.writeInt(value);
                 w.writeFloat(supervisor.val_hum);
             }
             if(space_temp_defined)
             {
                 int value=44444;
                 w.writeInt(value);
                 w.writeFloat(supervisor.val_space);

             }
             int value=11111;
             w.writeInt(value);

         }
         catch (IllegalArgumentException  e)
         {


         }

         catch(IOException et)
         {SerialModbus.put_errors("Error saving historical buffer");}
         catch(Exception et)
         {SerialModbus.put_errors("Error saving historical buffer");}



         finally
         {
             w.close();

             // Set even when the write failed, so the graph refreshes on every call that reached
             // the file.
             buffer_available=true;
             update_graph=true;


         }}
         catch(ArrayIndexOutOfBoundsException e)
         { SerialModbus.put_errors("Error trying to write historical buffer file"); }
         catch(InterruptedException et)
         { SerialModbus.put_errors("Error trying to write historical buffer file");}
         catch(FileNotFoundException e)
         { SerialModbus.put_errors("Error trying to write historical buffer file"); }
         catch(NullPointerException e)
         { SerialModbus.put_errors("Error trying to write historical buffer file"); }
         catch(IllegalArgumentException  e)
         {SerialModbus.put_errors("Error trying to write historical buffer file"); }
         catch(Exception e)
         {SerialModbus.put_errors("Error trying to write historical buffer file"); }



           muthisto.release();

     }




    /**
     * month is used as given and must be 1-based to match the names made by save_buffer.
     */
    static void delete_historic(int year,int month,int day)
    {

        try{
            muthisto.acquire();


            String fn=year+"_"+month+"_"+day+"_data.dat";
            File historic=new File(FILE_HISTORIC,fn);
            if(historic.exists())
            {
                try{
                   historic.delete();
                }catch(Exception et)
                {SerialModbus.put_errors("Error deleting historical buffer");}
            }
        }
        catch(NullPointerException e)
        { SerialModbus.put_errors("Error reseting historical buffer File"); }
        catch(Exception e)
        {SerialModbus.put_errors("Error reseting historical buffer File"); }

        muthisto.release();
    }






     /**
      * Uploads every stored day file from the last web send up to, but not including, today for
      * the URL entry at index.
      */
     static void historic_save(int index)
     {
         int yif,mif,y,m,d;
         long last_day;
         try{
        String fn;
        Calendar d1=Calendar.getInstance();
        Calendar d2=Calendar.getInstance();
        d2.setTimeInMillis(web_date);
        yif=d1.get(Calendar.DATE);
        mif=d2.get(Calendar.DATE);
        // Only the day-of-month of now and of web_date are compared here.
        if(yif==mif)
            return;

        float difmin2=(float)(d1.getTimeInMillis()-web_date);

        difmin2=difmin2/(float)60000;
        // At least 30 minutes must have passed since the last web send.
        if(difmin2<30)
            return;

        // send at most the last 14 days
        if(difmin2/(float)1440>14)
        {
            d2.setTimeInMillis(d1.getTimeInMillis());
            d2.add(Calendar.DATE,-14);

        }


        y=d1.get(Calendar.YEAR);
        m=d1.get(Calendar.MONTH);
        d=d1.get(Calendar.DATE);
        // Today's midnight is the upper bound, so today's still growing file is never sent.
        d1.set(y,m,d,0,0,0);
        last_day=d1.getTimeInMillis();
        SerialModbus.put_errors("Sending previous historical days ");



        while(d2.getTimeInMillis()<last_day)
        {  web_success=false;
            y=d2.get(Calendar.YEAR);
            m=d2.get(Calendar.MONTH) + 1;
            d=d2.get(Calendar.DATE);

        fn=y+"_"+m+"_"+d+"_data.dat";
                 if(new File(FILE_HISTORIC,fn).exists())
                 {
                        SerialModbus.put_errors("Sending File: "+fn);
                        // The base upload is chiller 1 ambient; if it fails the whole walk stops
                        // and allow_save is cleared, leaving later days for another attempt.
                        web_buffer(y,m,d,1,0,urls_gcop[index].username,urls_gcop[index].wn_address);
                        if(!web_success)
                        {
                            allow_save=false;
                            return;
                        }

                        if(humidity_defined)
                        {
                            web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    1,
                                    6,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);
                        }


                        if(space_temp_defined)
                        {
                            web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    1,
                                    7,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);
                        }



                        // Every chiller from 1 to amount_chillers sends entry, exit, capacity and
                        // set point, plus consumption when enabled; their results do not stop the
                        // walk.
                        for (int i=1;i<=amount_chillers;i++) {
                           web_buffer(d2.get(Calendar.YEAR),
                                d2.get(Calendar.MONTH) + 1,
                                d2.get(Calendar.DATE),
                                i,
                                1,
                                urls_gcop[index].username,
                                urls_gcop[index].wn_address);

                           web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    i,
                                    2,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);

                            web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    i,
                                    3,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);

                            web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    i,
                                    4,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);

                            if(is_consumption)
                            {   web_buffer(d2.get(Calendar.YEAR),
                                    d2.get(Calendar.MONTH) + 1,
                                    d2.get(Calendar.DATE),
                                    i,
                                    5,
                                    urls_gcop[index].username,
                                    urls_gcop[index].wn_address);
                            }
                            }

                   }
                    // web_success here reflects the last upload of the day, or the cleared value
                    // if the day had no file.
                    if(web_success)
                        {
                        save_varnow=true;
                        }
            d2.add(Calendar.DATE,1);
        }
    }
    catch(IllegalArgumentException |  ArrayIndexOutOfBoundsException e)
    { SerialModbus.put_errors("Error detecting  previous historical day ");}
    catch(Exception e)
    {SerialModbus.put_errors("Error detecting  previous historical day ");}}


     /**
      * True only when the last web send was yesterday, at least 30 minutes ago, and yesterday's
      * history file exists.
      */
     static boolean need_historic_save()
     {
         boolean need=false;
         long difmin;
         int yif,mif,y,m,d;

         try{
        String fn;
        Calendar d1=Calendar.getInstance();
        Calendar d2=Calendar.getInstance();
        d2.setTimeInMillis(web_date);
        yif=d1.get(Calendar.DATE);
        mif=d2.get(Calendar.DATE);
        if(yif==mif)
            return (need);


        y=d2.get(Calendar.YEAR);
        m=d2.get(Calendar.MONTH) + 1;
        d=d2.get(Calendar.DATE);


        // Moving web_date forward one day and matching today's day-of-month checks that the send
        // was on the previous day.
        d2.add(Calendar.DATE,1);

        mif=d2.get(Calendar.DATE);

        if(yif==mif)
        {
            difmin=d1.getTimeInMillis()-web_date;
            float difmin2=(float)difmin/(float)60000;
            if(difmin2>=30)
            {
            fn=y+"_"+m+"_"+d+"_data.dat";
                    File historic=new File(FILE_HISTORIC,fn);

                 if(historic.exists())
                 {
                     need=true;
                     SerialModbus.put_errors("Sending previous historical day ");
                 }

        }}
        return(need);
        }
        catch(IllegalArgumentException |  ArrayIndexOutOfBoundsException e)
        {}
        catch(Exception e)
        {}
        // Reached only after an exception; the normal paths return earlier.
        SerialModbus.put_errors("Error detecting  previous historical day ");
        return(need);

    }



     /**
      * Builds JSON_HISX for one day file and one series; returns false for a missing file, a
      * chiller number outside 1..4 or an unknown con_param.
      */
     static boolean read_buffer(int yearhis, int monthhis, int dayhis, int chill_num, int con_param)


     {



         long datos=0;
         boolean he=true;



         try{   muthisto.acquire();


         String fn=yearhis+"_"+monthhis+"_"+dayhis+"_data.dat";
         File historic=new File(FILE_HISTORIC,fn);
         long t;
        Calendar d2;
        float amb;
        float[] ent=new float[4];
        float[] sal=new float[4];
        float[] caps=new float[4];
        float[] sp=new float[4];
        float[] kws=new float[4];
        float hum=0;
        float space_temp=0;
        JSON_HISX = "";
        String coma="";
        if(chill_num>4 || chill_num <1)
         {
             muthisto.release();
             return(false);

         }



         if(!historic.exists())
     {
         he=false;
        SerialModbus.put_errors("Historical buffer File not Found");

         muthisto.release();
         return(he);
     }



        DataInputStream r=new DataInputStream  (new BufferedInputStream(new FileInputStream(historic.toString())));
         try
         {

             // Header is "year,month,day,chiller,param," and each sample adds
             // "hour,minute,second,value" after a comma, e.g.
             // "2025,3,5,1,0,0,0,12,21.50,0,1,12,21.60".
             JSON_HISX =yearhis+","+ monthhis+","+dayhis+",";
             JSON_HISX =JSON_HISX+chill_num+","+con_param+",";



         boolean continuar=true;
         while(continuar)
         {
             int value=0;

             try{
             t = r.readLong();
             d2 = Calendar.getInstance();
             d2.setTimeInMillis(t);

             amb = r.readFloat();
                  // A reading above 1000 in magnitude is replaced by the last accepted value; the
                  // previous values live in static fields, so they carry over between calls and
                  // files.
                  if(Math.abs(amb)>1000)
                      amb=tant;
                 tant=amb;
             for (int i=0;i<4;i++)
             {

                 ent[i] = r.readFloat();
                  if(Math.abs(ent[i])>1000)
                     ent[i]=teant[i];
                 teant[i]=ent[i];
                 sal[i] = r.readFloat();
                 if(Math.abs(sal[i])>1000)
                     sal[i]=tsant[i];
                 tsant[i]=sal[i];
                 caps[i] = r.readFloat();
                 if(Math.abs(caps[i])>1000)
                     caps[i]=cpant[i];
                 cpant[i]=caps[i];

                 sp[i] = r.readFloat();
                 if(Math.abs(sp[i])>1000)
                     sp[i]=spant[i];
                 spant[i]=sp[i];


             }
            // This int is either an optional block marker (22222, 33333, 44444) or the 11111 end
            // marker; each block reads the next marker after its data, so the blocks must appear
            // in this order.
            value=r.readInt();

             if(value==22222)
             {
                 try{


                 for (int i=0;i<4;i++)
                 {
                     kws[i]=r.readFloat();
                     if(Math.abs(kws[i])>1000)
                         kws[i]=kwsant[i];
                     kwsant[i]=kws[i];
                 }



                     value=r.readInt();
                 }
                 catch(IOException | RuntimeException et)
                 {  }}

             if(value==33333)
             {
                 try{
                     hum=r.readFloat();
                     // Humidity uses a tighter limit of 100 and space temperature 200, instead of
                     // 1000.
                     if(Math.abs(hum)>100)
                         hum=humant;
                     humant=hum;
                     value=r.readInt();
                 }
                 catch(IOException | RuntimeException et)
                 {}}

             if(value==44444)
             {
                 try{
                     space_temp=r.readFloat();
                     if(Math.abs(space_temp)>200)
                         space_temp=spaceant;
                     spaceant=space_temp;
                     value=r.readInt();
                 }
                 catch(IOException | RuntimeException et)
                 {}}

             // one sample: hour,minute,second,value
             JSON_HISX =JSON_HISX+coma+d2.get(Calendar.HOUR_OF_DAY)+","+d2.get(Calendar.MINUTE)+","+d2.get(Calendar.SECOND)+",";
             // con_param 0 is ambient, 1 entry, 2 exit, 3 capacity, 4 set point, 5 consumption, 6
             // humidity, 7 space temperature; chill_num 1..4 selects index 0..3.
             if(con_param==0)
                 JSON_HISX =JSON_HISX+formatter.format(amb);
             else if(con_param==1)
                 JSON_HISX =JSON_HISX+formatter.format(ent[chill_num-1]);
             else if(con_param==2)
                 JSON_HISX =JSON_HISX+formatter.format(sal[chill_num-1]);
             else if(con_param==3)
                 JSON_HISX =JSON_HISX+formatter.format(caps[chill_num-1]);
             else if(con_param==4)
                 JSON_HISX =JSON_HISX+formatter.format(sp[chill_num-1]);
             else if(con_param==5)
                 JSON_HISX =JSON_HISX+formatter.format(kws[chill_num-1]);
             else if(con_param==6)
                 JSON_HISX =JSON_HISX+formatter.format(hum);
             else if(con_param==7)
                 JSON_HISX =JSON_HISX+formatter.format(space_temp);
             else
             {
                 muthisto.release();
                 return(false);
             }
             coma=",";
             datos++;

             }



         catch (IllegalArgumentException | ArrayIndexOutOfBoundsException  e)
         {
             // Reaching the end of the file throws, which is how the loop normally stops after the
             // last complete record.
             continuar=false;}

         catch(IOException et)
         {continuar=false;}

         catch(Exception et)
         {continuar=false;}

         }



         // error_his_read counts consecutive reads that produced no samples and goes back to zero
         // on any successful read.
         if(datos>0)
             error_his_read=0;
         else
             error_his_read++;


         }
         catch(Exception et)
         {error_his_read++;SerialModbus.put_errors("Error reading historical buffer");}

           finally
           {r.close();}
         }
       catch (FileNotFoundException | NullPointerException e)
       { he=false; SerialModbus.put_errors("Error reading historical buffer File");}
       catch (Exception e)
       {he=false;  SerialModbus.put_errors("Error reading historical buffer File");}

         muthisto.release();
         return(he);
     }


}
