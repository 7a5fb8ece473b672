package android_serialport_api.gcop_optimizer;
import android.content.Context;
import android.os.Handler;

import android_serialport_api.SerialPort;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SerialModbus {
    final Handler mHandler = new Handler();

    static Timer timer_sample_task=null;
    static Timer timer_web_task=null;

    DecimalFormat formatter=new DecimalFormat("#0.00;-#0.00");
    DecimalFormat formatter3=new DecimalFormat("#0.000;-#0.000");
    DecimalFormat formatter1=new DecimalFormat("#0.0;-#0.0");
    DecimalFormat formatter0=new DecimalFormat("#0;-#0");
    public static TimerTask WebTask;

    public static final int max_meters_mb=8;

    public static  File FILE_TRACER_STATUS;
    public static File FILE_MAXDEM;
    public static File FILE_MODBUS;
    public static File FILE_URLS;
    public static File FILE_NAME;
    public static File FILE_TRACER;
    public static File EnergyDir;

    public static final float Ver=(float)6.64;
    static boolean ErrorBN=false;

    //Bacnet Port
    private final static int DISCOVERY_PORT = 30303;
    private final static int BacnetPort=47808;

    private final static int readLength=512;


    static Context mb_ctx;
    private int devCount;

    private static TimerTask SampleTask;

    public static String SERVERIP = Utils.getIPAddress(true);

    public static ServerSocket serverSocket = null;
    public static ServerSocket serverSocket_c=null;
    public static ServerSocket serverSocket_b=null;

    static boolean isconnected = false;
    static boolean insidewrite=false;

    public static boolean rebootinprocess=false;

    private static boolean runningTCP = true;
    private static boolean runningTCP_c = true;
    private static boolean runningTCP_b = true;

    private static DatagramSocket serverSocketUDP;
    private static DatagramPacket receivePacket;
    public static String ip_add_wn;

    private static int iavailable=0;
    public static byte prot_wn;

    public static Runnable UpdateValues;
    public static int Devport_wn;

    static OutputStream mOutputStream;
    public static int leidos;

    public static byte[] readData = new byte[readLength]; //initialize

    // Para RTU
    private static boolean trama = false;
    private static boolean len_check = false;
    private static int total_byte = 0;
    private static int len_trama = 0;
    private static boolean time_out = false;
    private static int cont_tramax = 0;
    private static int cont_bytes = 0;


    public static boolean correct_time = false;

    private static byte[] mbuffer = new byte[1024];
    private static byte[] bytes = new byte[1024];
    private static boolean nueva_com = true;
    private static boolean com_232 = false;
    public static int error_function = 0;
    public static byte wn_add = 0;
    public static int vel = 9600;
    public static byte parity = 0;
    public static byte StopBits = 0;

    public static byte[] numplc = new byte[max_meters_mb];
    public static boolean[] meter_defined = new boolean[max_meters_mb];


    final static int k14 = 29;
    public static float[] values_wn = new float[36];
    public static byte[] status_wn = new byte[36];
    static byte[] values_send = new byte[432];

    final static int Invoker=51;

    public static int wn_sample = 0;

    static Boolean just_set = false;

    static boolean wn_defined = false;

    static int count_wn = 5;

    static boolean insidewn = false;

    public static byte[] status_com = {0, 0, 0, 0 ,0, 0, 0, 0};
    public static byte[] error_less = {0, 0, 0, 0 ,0, 0, 0, 0};
    static boolean check_stations=false;

    //  *************** Modbus *************** Directo Utilizado por Medidores via Serial
    static boolean get_config = false;
    static boolean update_config = false;
    static int count_download_config = 0;

    static boolean insidetask = false;
    static int count_sample = 0;

    public static byte dm_direccion = 0;
    public static int dm_iniadd_kw = 1169;
    public static int dm_df_kw = 2;  //Formato read
    public static int dm_fr_kw = 0;  //Reading format selection
    public static float dm_mt1_kw = 1;
    public static float dm_mt2_kw = 65536;
    public static float dm_of_kw = (float) 0.0;
    public static byte dm_enabled_kw = 1;
    public static int dm_reset_reg = 1621;
    public static byte dm_reset_day = 1;
    public static byte dm_tcalc = 1;
    public static float maxdem = (float) 0.0;
    public static byte[] dm_objname_kw = new byte[31];
    public static byte[] dm_objident_kw = new byte[4];//inicializo
    public static int dm_objtype_kw;
    public static int dm_dnet_kw;
    public static byte dm_dlen_kw;
    public static int dm_apdu_kw;
    public static int dm_Devport_kw;
    public static String dm_ip_add_kw;
    public static byte dm_prot_kw;
    public static byte dm_dadr_kw;

    static boolean dm_defined = false;

    static float[] valor_act = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    static float[] valor_ant = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    static float[] valor_act_d = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    static float[] valor_ant_d = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};

    public static int[] iniadd_kwh = new int[max_meters_mb];
    public static int[] df_kwh = new int[max_meters_mb];  //Formato read
    public static int[] fr_kwh = new int[max_meters_mb];  //Reading format selection
    public static float[] mt1_kwh = new float[max_meters_mb];
    public static float[] mt2_kwh = new float[max_meters_mb];
    public static float[] of_kwh = new float[max_meters_mb];
    public static float[] mod_kwh = new float[max_meters_mb];
    public static int[] aw_kwh = new int[max_meters_mb];


    public static byte[][] objname_kwh = new byte[max_meters_mb][31];
    public static byte[][] objident_kwh = new byte[max_meters_mb][4];

    public static int[] objtype_kwh = new int[max_meters_mb];

    public static int[] Devport_kwh = new int[max_meters_mb];
    public static int[] dnet_kwh = new int[max_meters_mb];
    public static byte[] dlen_kwh = new byte[max_meters_mb];
    public static int[] apdu_kwh = new int[max_meters_mb];
    public static byte[] dadr_kwh = new byte[max_meters_mb];
    public static String[] ip_add_kwh = new String[max_meters_mb];

    public static byte[] prot_kwh = new byte[max_meters_mb];

    public static int[] iniadd_kw = new int[max_meters_mb];
    public static int[] df_kw = new int[max_meters_mb];  //Formato READ
    public static int[] fr_kw = new int[max_meters_mb];  //Reading format selection
    public static float[] mt1_kw = new float[max_meters_mb];
    public static float[] mt2_kw = new float[max_meters_mb];
    public static float[] of_kw = new float[max_meters_mb];
    public static byte[] enabled_kw = new byte[max_meters_mb];

    public static float[] mult_cons = new float[]{1,1,1,1,1,1,1,1};
    public static float[] mult_demand = new float[]{1,1,1,1,1,1,1,1};

    public static byte[][] objname_kw = new byte[max_meters_mb][31];

    public static byte[][] objident_kw = new byte[max_meters_mb][4];

    public static int[] objtype_kw = new int[max_meters_mb];

    public static int[] Devport_kw = new int[max_meters_mb];
    public static String[] ip_add_kw = new String[max_meters_mb];
    public static int[] dnet_kw = new int[max_meters_mb];
    public static byte[] dlen_kw = new byte[max_meters_mb];
    public static int[] apdu_kw = new int[max_meters_mb];
    public static byte[] dadr_kw = new byte[max_meters_mb];
    public static byte[] prot_kw = new byte[max_meters_mb];

    //-------------------- Energy TRACER ---------------------------------------------
    static byte[] Devaddress = new byte[21];
    public static float valdem = 0;

    static boolean cambio = false;
    static int inc_dem = 9;

    static boolean[] isdemand = {false, false, false, false, false, false, false, false};

    static boolean reset_counters = false;
    static boolean haymodbus = false;


    public static boolean stop_mcu_pulses=true;
    public static boolean sampling_meter=false;

    private static boolean errorc = false;

    static long lastticks = Calendar.getInstance().getTimeInMillis();

    public static int maxdem_period = 15;  //Cuantos minutos para tomar la maxima demanda
    /**
     * 100 can never match a real minute (0 to 59), so the first check always sees a change and
     * saves that minute.
     */
    static int current_minute = 100;              //100- para que salve el primer minuto
    static int counter_15min = 0;              //para llevar un contador por minutos
    static float maxdem_calc = 0;              //para sumar los valores al hacer el promedio cada dem_period
    static time_values[] current_15min;

    public static int dem_period_port = 1610;
    static boolean reset_demand = false;

    public static float[][] vals = new float[max_meters_mb][2];             //valor actual y anterior

    /**
     * This is a fair binary semaphore used as a mutex. Every acquire must be paired with a
     * release, or all later users block.
     */
    static Semaphore mut = new Semaphore(1, true);

    public static Semaphore mutlisten = new Semaphore(1, true);

    static Semaphore tracermutex = new Semaphore(1, true);
//---------- Gestion de Servidores Secundarios
    public static class turls{
        public String address;  //Direccion del servidor
        public String wn_address;  //Requiere para algunos servidores como Bacnet Data
        public int username;   //Quien lo Publico
    }

    static turls[] urls = new turls[5];

    static int cant_urls=0;
    static String weberror="Normal"; //Solamente para indicar ok.
    static int last_web=1;

    static boolean insideweb=false;
    static long tickweb = 0;
    static boolean error_web=false;
    static byte reset_day_counter=10;

    static String tracer_url="";
    static int tracer_user = 0;
    static Boolean sendtracer  = false;
    static int web_failures=0;
    static Boolean activate_web= false;
    static int activate_counter=0;

    public static Boolean save_tracer = false;
    static Boolean update_dat=false;
    static Boolean update_res=false;
    static int count_download_dat=0;
    static int count_download_res=0;

    static String programmeter_url="";
    static int programmeter_user = 0;
    static String url_dl="";

    public static class errorcodes{
        public Calendar tiempo;
        public String mensaje;
    }

    /**
     * This holds 30 error records; errorpointer selects the slot to write next.
     */
    public static errorcodes[] errordata = new errorcodes[30];
    public static int errorpointer=0;


    public static class time_values{
        public long tiempo;
        public float valor;
    }

    /**
     * These are ring buffers per meter whose lengths must match max_hour_buffer, max_day_buffer
     * and max_demand_buffer, with the matching *_pointer giving the next slot.
     */
    static time_values[][] hour_energy = new time_values[max_meters_mb][128];
    static time_values[][] day_energy = new time_values[max_meters_mb][64];
    static time_values[][] demand_energy = new time_values[max_meters_mb][250];

    static int[] hour_pointer = {0, 0, 0, 0, 0, 0, 0, 0};
    static int[] day_pointer = {0, 0, 0, 0 ,0, 0, 0, 0};
    static int[] demand_pointer = {0, 0, 0, 0 ,0, 0, 0, 0};
    static final int max_hour_buffer = 128;
    static final int max_day_buffer = 64;
    static final int max_demand_buffer = 250;
    static byte[] webbuffer = new byte[100];
   public static int sample_period=10;  //Sample period
    public static int sample_web=10;   //Web Update minutes
    public static int user_id=10;
    public static int moxa_id=1;
    public static String web_url="http://www.meters-portal.example/meters/login.php";

    public static float demand_limit=0;
    static int alarm_dem=0;
    static long start_alarm=0;
    static boolean update_alarm=false;
    static int alarm_retry=0;
    static int filtro = 0;

    public static byte wn_web_send=0; //Cuales Wattnode enviar al WEB

    static String ipmaster = "";
    static byte[] ipmasteradress = new byte[20];
    public static StringBuffer buffertracer=new StringBuffer();
    public static boolean makelog=true;       //Para definir si graba o no
    public static boolean save_writelog=true;
    private static String eol = System.getProperty("line.separator");

 //--- Master Slave
 public final String ENVIO_MASTER_FILE="[94]"; //from master to slave only program mote

 public final String ENVIO_MASTER="[95]"; //from master to slave configuration change
 public final String ENVIO_MASTER_OK="[96]"; //from Slave to master this is OK
    static boolean slave_available = false;

             //Define how to send the new Conigration
    static boolean send_master_files=false;
    static boolean send_master_command=false;
    static boolean send_master_lastvalues=false;  //Indicates to Send Meter partial buffers
    static boolean send_master_gcop_moxa=false;     //Send configuration of Meters, etc
    static boolean send_master_plant_timers=false;
    static boolean send_master_meters_moxa=false;
    static boolean send_master_maxdem=false;
    static boolean send_master_buffer=false;
    static byte masterdown=0;

    static boolean master_station = true;

    static byte error_check_master=0;
    static byte check_retry=3; //Reintenta 3 Veces
 //************************Energy -----------------------------

    static boolean salva_modbus=false;
    static int[] lasterror = {0, 0, 0, 0, 0, 0, 0, 0};
    static int prog_dl = 0;
    static boolean loadconfig_meters = false;
    static int[] ErrorStatus = new int[9];
    static String[] msg_error = new String[8];
    static boolean haydatos = false;
    static int web_error_code = 0;
    static int consecutivo = 0;
    public static String JSON_ERR = "";
    private static boolean runningUDP = true;
    private static Thread UDPServer = null;
    static float[] max_consumo = new float[max_meters_mb];
    static byte[] filter_hour = new byte[max_meters_mb];
    static byte[] filter_day = new byte[max_meters_mb];
    static boolean error_acum = false;
    public static boolean terminating = false;
    public static boolean cambia_sample_period = false;
    public static boolean cambia_web_period = false;

 //-------------- Response Master-SLAVE
 //----------- Master Slave -----------------------------
    public final String IS_MASTER="[3]";
    public final String IS_SLAVE ="[7]";

    String JSON_SUP = "";
    String JSON_VAR = "";
    String COMMAND = "";
    String JSON_VAR_WEB = "";
    int indexline = 0;
    int errorindex = 0;
    final String ENVIO_OK = "[11]";
    final String ENVIO_ERROR = "[22]";
    int sec_counter_check = 0;
    int sec_counter_web = 0;
    int sec_counter = 0;

    boolean start_fill = true;

    InputStream mInputStream;

    ReadThread mReadThread;
    SerialPort mSerialPort;

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            
            while(!isInterrupted()) {
                int size;
                try {
                    // A new 64-byte chunk is allocated on every pass, so one read call moves at
                    // most 64 bytes into the ring.
                    byte[] buffer = new byte[64];
                    size = mInputStream.read(buffer);
                    // A read returning 0 or -1 (end of stream) copies nothing and loops again at
                    // once, so a closed stream keeps this thread spinning until it is interrupted.
                    if (size > 0) {
                       // Copy the received bytes into the circular input buffer
                       for (int i = 0; i < size; i++) {
                            // in_buffer and pointer_buffer are static and written here without a
                            // lock, so any consumer on another thread sees the pointer and the
                            // bytes update independently. The oldest data is overwritten once the
                            // writer laps the reader.
                            in_buffer[pointer_buffer] = (byte) buffer[i];
                            pointer_buffer++;
                            // The wrap happens at 4095, not at the array length of 4096, so the
                            // last slot of in_buffer is never written and the usable ring holds
                            // 4095 bytes. Readers of pointer_buffer must wrap at the same value.
                            if (pointer_buffer >= 4095) {
                                pointer_buffer = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read failure ends the thread for good; nothing in this loop reopens the
                    // stream or restarts the reader.
                    return;
                }
            }
        }
    }
    String[] lines;

    static boolean pon_serial=false;
    
        

/**
 * Only the two TimerTasks are created here. They do nothing until they are scheduled on
 * timer_sample_task and timer_web_task, and a TimerTask instance cannot be scheduled a second
 * time.
 */
public SerialModbus(Context context) {
         try {
        mb_ctx = context;
        devCount = 0;

		// Runs once per timer tick. sec_counter counts ticks, so Sample_Task fires every
		// sample_period ticks. With sample_period 10 that is every tenth tick, and 0 or a negative
		// value makes it fire on every tick.
		SampleTask = new TimerTask() {
			@Override
			public void run() {
				try{
                                 // The BACnet write is checked on every tick, before and apart
                                 // from the sample period, so pending writes are not held back
                                 // until the next sample.
                                 if ((Bacnet_GCOP.write_chillers) && (Bacnet_GCOP.haybacnet)) Bacnet_GCOP.write_bacnet_field();
                                 sec_counter++;
                                 if (sec_counter >= sample_period) {
                                     sec_counter = 0;

                                     Sample_Task();

                                     mHandler.post(UpdateValues);

                                }
                              }
				catch(RuntimeException e){}
			}
		};




		// Command polling happens every 10 ticks. The web upload happens every sample_web*60
		// ticks; with sample_web 10 that is 600 ticks, or ten minutes if a tick is one second. It
		// also runs at once when admin_commands is set. Setting sample_web to 0 or below turns
		// both off.
		WebTask = new TimerTask() {
    			@Override
			public void run() {
				try{
        				if (sample_web>0){


                                     sec_counter_check++;
                                     if (sec_counter_check>=10){
                                        sec_counter_check=0;

                                        // insideweb is a plain static flag, not a lock. It only
                                        // skips check_commands while a previous call is still
                                        // marked as running.
                                        if (!insideweb){
                                            insideweb=true;
                                            Bacnet_GCOP.check_commands( );
                                            insideweb=false;
                                        }

                                     }

        				     sec_counter_web++;
					     if ((sec_counter_web>=(sample_web*60)) || (Bacnet_GCOP.admin_commands)) {
						sec_counter_web=0;
					 	// The counter is reset before web_task runs, so a slow or failing upload
					 	// still waits a full period before the next try.
					 	web_task();
			             	    }
			        }
    			    // The display refresh is posted outside the sample_web check, so it keeps
    			    // running even when web updates are turned off.
    			    if (Bacnet_GCOP.display_trama) mHandler.post(UpdateValues);
				}
				catch(RuntimeException e){}
			}
		};

		}catch(Exception e) {put_errors("Exception:Period task creation fails");}



	  }
        
        /**
         * The File objects are built from EnergyDir, which must already be set when this is
         * called, or the paths resolve without a parent directory.
         */
        private void init_files(){
              FILE_TRACER_STATUS=new File(EnergyDir,"tracer_status.dat");
              FILE_MAXDEM=new File(EnergyDir,"maxdem.dat");
            FILE_MODBUS=new File(EnergyDir,"meters_moxa.dat");
            FILE_URLS=new File(EnergyDir,"secondary_urls.txt");
            FILE_NAME =  new File(EnergyDir, "buffers_mb.dat");
  }
   
	
        /**
         * Maps a maximum APDU length in bytes to its encoded size class. For example, 128 gives 1,
         * 480 gives 3 and 1476 gives 5.
         */
        static byte get_max_APDU(int m) {

        byte enc;

        // The default of 4 is returned only when m is above 1476, because every smaller value is
        // caught by one of the branches below. Zero and negative values fall into the first branch
        // and give 0.
        enc = 4;
        if (m <= 50)  enc = 0;
        else if (m <= 128) enc = 1;
        else if (m <= 206) enc = 2;
        else if (m <= 480) enc = 3;
        else if (m <= 1024) enc = 4;
        else if (m <= 1476) enc = 5;

        return enc;
    }

    /**
     * Writes a fixed six-byte header into the shared static buff and resets indbuff to 6, so the
     * caller appends its payload from offset 6. Since buff and indbuff are shared, two frames
     * cannot be built at the same time.
     */
    static void Unicast_Header(Boolean expected){
        ErrorBN=false;
          // 0x81 and 0x0A are the BACnet/IP BVLC type and the original-unicast function code.
          // Bytes 2 and 3 hold a length of 8 that stays as written here, so callers must rewrite
          // it once the frame size is known.
          buff[0] =(byte)0x81;
          buff[1] =(byte)0x0A;
          buff[2] =0;
          buff[3] =8;
          // Byte 4 is the NPDU version. Byte 5 is set to 4 when a reply is expected and to 0
          // otherwise.
          buff[4] =1;
          if (expected)buff[5] =4;
          else buff[5] =0;
          indbuff=6;
     }
   
    public static class tobject_data{
            public byte dadr;
            public byte error;
            public byte dlen;
            public int dnet;
            public int objtype;
            public int Devport;
            public float values;
            public float value_write;
            public int apdu;
            public String bac_add;
            public byte[] objident;
       }

    static int cant=0;
static int cant_buffer=0;
    static int indbuff;

    public static boolean task_started=false;
 public static boolean wattnode_available=false;

// Functions    ------------------
    static int IndexPDU=7;
    static byte[] buff=new byte[10000];
    static byte Bacnet_Error=0;

     /**
      * 8+7 gives a priority value of 15.
      */
     static byte write_priority=8+7;  //Write priority
    static byte[] in_buffer=new byte[4096];
    static int pointer_buffer=0;

    static tobject_data object_data=new tobject_data();

    
       static byte res_error=0;

    
}
