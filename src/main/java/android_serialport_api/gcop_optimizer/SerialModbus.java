/*
 * Polls up to eight energy meters, one maximum-demand source and a 36-channel power meter over
 * Modbus RTU on a serial port, Modbus TCP or BACnet/IP. It keeps hourly, daily and demand
 * histories for them and publishes the results to web servers and to local TCP and UDP clients.
 * main_program loads the configuration and history files, opens the serial port when it is needed,
 * schedules two one-second timer tasks and starts the listeners. The sample task reads the meters
 * into vals and updates the buffers, and the web task polls for commands and posts text arrays.
 * Most state is static and shared by these threads, guarded mainly by boolean re-entry flags.
 */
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
import android.app.ActivityManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SerialModbus {
    /**
     * Created on the thread that constructs this object, so UpdateValues posted from the timer,
     * serial-reader and listener threads runs on that thread's looper.
     */
    final Handler mHandler = new Handler();

    static Timer timer_sample_task=null;
    static Timer timer_web_task=null;

    /**
     * Four display formats with 2, 3, 1 and 0 decimals and an explicit minus sign;
     * prepare_wattnode and prepare_web_wattnode pick one by the magnitude of each value.
     */
    DecimalFormat formatter=new DecimalFormat("#0.00;-#0.00");
    DecimalFormat formatter3=new DecimalFormat("#0.000;-#0.000");
    DecimalFormat formatter1=new DecimalFormat("#0.0;-#0.0");
    DecimalFormat formatter0=new DecimalFormat("#0;-#0");
    public static TimerTask WebTask;

    /**
     * Size of every per-meter array below; most loops in this class use the literal 8 instead, so
     * changing this constant alone does not add meters.
     */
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
    /**
     * Standard BACnet/IP UDP port, used as the destination port of every BACnet request built
     * here.
     */
    private final static int BacnetPort=47808;

    /**
     * Length of readData, the snapshot of serial input that monitoreo_serie parses.
     */
    private final static int readLength=512;


    static Context mb_ctx;
    private int devCount;

    private static TimerTask SampleTask;

    /**
     * Evaluated once when the class loads; main_program and the 'D' branch of UDPServerThread
     * replace it with the LAN address whenever one is available.
     */
    public static String SERVERIP = Utils.getIPAddress(true);

    /**
     * Listener sockets for ports 1025, 1024 and 1027, kept static so that halt can close the first
     * two from outside the listener threads.
     */
    public static ServerSocket serverSocket = null;
    public static ServerSocket serverSocket_c=null;
    public static ServerSocket serverSocket_b=null;

    /**
     * isconnected is set while port 1025 has an accepted client and cleared on listener errors;
     * insidewrite marks write_data in progress, so halt and a second write_data call do nothing
     * while it is true.
     */
    static boolean isconnected = false;
    static boolean insidewrite=false;

    public static boolean rebootinprocess=false;

    /**
     * Loop flags of the three TCP listeners; each listener clears its flag on any error, and the
     * matching NewServerThread sets it back to true before binding again.
     */
    private static boolean runningTCP = true;
    private static boolean runningTCP_c = true;
    private static boolean runningTCP_b = true;

    /**
     * Discovery socket bound by start_serverUDP and read by UDPServerThread; receivePacket holds
     * the last datagram taken from it.
     */
    private static DatagramSocket serverSocketUDP = null;
    private static DatagramPacket receivePacket;
    public static String ip_add_wn;

    private static int iavailable=0;
    public static byte prot_wn;

    public static Runnable UpdateValues;
    public static int Devport_wn;

    /**
     * Serial output stream opened by init_com; send_pack writes every RTU request to it.
     */
    static OutputStream mOutputStream;
    /**
     * Number of valid bytes in readData after the latest copy from in_buffer.
     */
    public static int leidos;

    public static byte[] readData = new byte[readLength]; //initialize

    // Para RTU
    private static boolean trama = false;
    /**
     * len_check stays true until the function code shows a fixed-length reply; after that the byte
     * at index 2 is not used as a byte count.
     */
    private static boolean len_check = false;
    /**
     * total_byte is how many leading frame bytes the CRC covers, len_trama how many bytes must
     * follow once the length is known, and cont_tramax the index of the last stored byte.
     */
    private static int total_byte = 0;
    private static int len_trama = 0;
    /**
     * time_out and errorc are set true by limpia_com before each request; only a complete frame
     * clears time_out and only a matching CRC clears errorc, so a partial reply counts as a
     * timeout.
     */
    private static boolean time_out = false;
    private static int cont_tramax = 0;
    private static int cont_bytes = 0;


    /**
     * Set by check_time; web_task returns at once while it is false, so no data is posted while
     * the clock is implausible.
     */
    public static boolean correct_time = false;

    /**
     * mbuffer holds the outgoing RTU or Modbus TCP request; send_modbus_tcp copies the TCP reply
     * back over it from index 0, so the request bytes are gone after a successful call.
     */
    private static byte[] mbuffer = new byte[1024];
    /**
     * Reassembled RTU reply filled by monitoreo_serie: slave address at index 0, function at 1,
     * then byte count or data, CRC last.
     */
    private static byte[] bytes = new byte[1024];
    /**
     * True when the next received byte starts a new frame; limpia_com sets it and the first parsed
     * byte clears it.
     */
    private static boolean nueva_com = true;
    /**
     * True once init_com has opened the serial port; Sample_Task calls init_com again while it is
     * false and serial meters are configured.
     */
    private static boolean com_232 = false;
    /**
     * Result of the last read: 0 ok, 1 no reply after the retries, 2 CRC error, 3 Modbus
     * exception, 4 wrong slave or transaction id, 5 wrong function, 6 value of 1e12 or more, 7
     * runtime exception, 10 device not defined. read_parameter_KWH_tcp uses 2 for the exception
     * and 3 for the function mismatch.
     */
    public static int error_function = 0;
    /**
     * wn_add is the Modbus address of the 36-channel meter; vel, parity and StopBits are the
     * serial settings kept in meters_moxa.dat, of which init_com passes only vel to the port.
     */
    public static byte wn_add = 0;
    public static int vel = 9600;
    public static byte parity = 0;
    public static byte StopBits = 0;

    /**
     * Modbus slave address of each meter; an address of 0 on protocol 0 means the meter is not
     * read.
     */
    public static byte[] numplc = new byte[max_meters_mb];
    /**
     * Set by read_modbus; Sample_Task, update_buffers and the web arrays only touch meters marked
     * here.
     */
    public static boolean[] meter_defined = new boolean[max_meters_mb];


    final static int k14 = 29;
    /**
     * Latest values of the 36 channels: 0-3 counters from energy_wn, 4-15 and 17-34 floats, 16 the
     * frequency and 35 a double word from sample_task_wn.
     */
    public static float[] values_wn = new float[36];
    /**
     * error_function of the latest read of each channel, sent next to each value by
     * prepare_wattnode.
     */
    public static byte[] status_wn = new byte[36];
    static byte[] values_send = new byte[432];

    /**
     * Invoke ID written into every BACnet request; listenBacnetResponses accepts only replies that
     * carry the same ID.
     */
    final static int Invoker=51;

    /**
     * When it equals 10, Sample_Task resets it and count_wn and reads the 36-channel meter on this
     * and the next three samples.
     */
    public static int wn_sample = 0;

    /**
     * While true, a type-99 request on port 1024 is answered with [11] instead of the channel
     * values; Sample_Task clears it before reading the 36-channel meter.
     */
    static Boolean just_set = false;

    /**
     * Set by read_modbus when the 36-channel meter has a serial address or a network address
     * longer than six characters; its read methods return error 10 while it is false.
     */
    static boolean wn_defined = false;

    /**
     * Starts at 5 so no extra reads of the 36-channel meter happen until wn_sample reaches 10;
     * after that trigger it counts 1, 2, 3 and adds three more reads.
     */
    static int count_wn = 5;

    /**
     * Re-entry flag around the meter-reading part of Sample_Task.
     */
    static boolean insidewn = false;

    /**
     * Per-meter communication status: 0 after a good kWh read, 1 after a failed read or a
     * held-back lower value; update_buffers skips meters with status 1.
     */
    public static byte[] status_com = {0, 0, 0, 0 ,0, 0, 0, 0};
    /**
     * Consecutive kWh readings below the previous value, per meter; the third in a row resets that
     * meter's history.
     */
    public static byte[] error_less = {0, 0, 0, 0 ,0, 0, 0, 0};
    /**
     * True when meters_moxa.dat names a non-blank master address.
     */
    static boolean check_stations=false;

    //  *************** Modbus *************** Directo Utilizado por Medidores via Serial
    static boolean get_config = false;
    static boolean update_config = false;
    static int count_download_config = 0;

    /**
     * insidetask keeps Sample_Task from overlapping itself; count_sample selects the normal
     * sampling branch while it is not negative.
     */
    static boolean insidetask = false;
    static int count_sample = 0;

    /**
     * Settings of the maximum-demand source, read with read_demand and reset with write_plc; they
     * mirror one entry of the per-meter kW arrays below.
     */
    public static byte dm_direccion = 0;
    public static int dm_iniadd_kw = 1169;
    /**
     * 0: one 16-bit register times mt1 plus offset; 1: first register times mt1 plus second times
     * mt2 plus offset; 2: big-endian float; 3: float with its four bytes reversed.
     */
    public static int dm_df_kw = 2;  //Formato read
    /**
     * 0 reads with Modbus function 3, any other value with function 4; the reply must echo the
     * same function code.
     */
    public static int dm_fr_kw = 0;  //Reading format selection
    public static float dm_mt1_kw = 1;
    public static float dm_mt2_kw = 65536;
    public static float dm_of_kw = (float) 0.0;
    public static byte dm_enabled_kw = 1;
    /**
     * Register written with 1 to reset the meter's maximum demand once lastticks has been reached.
     */
    public static int dm_reset_reg = 1621;
    /**
     * Day of the month for the monthly demand reset; reset_lastticks clamps it to the month's
     * length.
     */
    public static byte dm_reset_day = 1;
    /**
     * 0: maximum demand is read from the meter; above 0: it is computed here by fill_15min from
     * meter 1's kWh counter.
     */
    public static byte dm_tcalc = 1;
    /**
     * Latest maximum demand: the meter reading times mult_demand[0], or maxdem_calc when computed
     * locally.
     */
    public static float maxdem = (float) 0.0;
    public static byte[] dm_objname_kw = new byte[31];
    public static byte[] dm_objident_kw = new byte[4];//inicializo
    public static int dm_objtype_kw;
    public static int dm_dnet_kw;
    public static byte dm_dlen_kw;
    public static int dm_apdu_kw;
    public static int dm_Devport_kw;
    public static String dm_ip_add_kw;
    /**
     * Protocol of the demand source: 0 Modbus RTU, 1 Modbus TCP, 2 BACnet/IP; the same codes are
     * used by prot_kwh, prot_kw and prot_wn.
     */
    public static byte dm_prot_kw = 0x00;
    public static byte dm_dadr_kw;

    /**
     * Set by read_modbus with the same rule as meter_defined: serial with a non-zero address, or
     * network with an address longer than six characters.
     */
    static boolean dm_defined = false;

    /**
     * Raw kWh readings of this sample and the last accepted ones; valor_ant is saved at the end of
     * buffers_mb.dat so the lower-value check continues after a restart.
     */
    static float[] valor_act = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    static float[] valor_ant = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    /**
     * Same pair for demand readings; the previous value is reused when a demand read fails.
     */
    static float[] valor_act_d = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};
    static float[] valor_ant_d = {0, 0 , 0 ,0 ,0 ,0 ,0 , 0};

    /**
     * Register layout of each meter's kWh counter: start register, format (as for dm_df_kw plus 4
     * for multi-register), function selector, scale factors and offset.
     */
    public static int[] iniadd_kwh = new int[max_meters_mb];
    public static int[] df_kwh = new int[max_meters_mb];  //Formato read
    public static int[] fr_kwh = new int[max_meters_mb];  //Reading format selection
    public static float[] mt1_kwh = new float[max_meters_mb];
    public static float[] mt2_kwh = new float[max_meters_mb];
    public static float[] of_kwh = new float[max_meters_mb];
    /**
     * Weight base for format 4: register n of the group is multiplied by mod_kwh to the power n-1.
     */
    public static float[] mod_kwh = new float[max_meters_mb];
    /**
     * Number of registers read for format 4; the decoders handle 2 to 8.
     */
    public static int[] aw_kwh = new int[max_meters_mb];


    /**
     * BACnet object names and 4-byte object identifiers per meter, stored in meters_moxa.dat; the
     * identifier bytes are copied into requests as they are.
     */
    public static byte[][] objname_kwh = new byte[max_meters_mb][31];
    public static byte[][] objident_kwh = new byte[max_meters_mb][4];

    /**
     * BACnet object type number, which set_object_values uses to choose the encoding of a write.
     */
    public static int[] objtype_kwh = new int[max_meters_mb];

    /**
     * Devport is the TCP port for Modbus TCP; dnet, dlen and dadr give the BACnet route, with dlen
     * 0 meaning a direct request; apdu is the largest APDU the device accepts.
     */
    public static int[] Devport_kwh = new int[max_meters_mb];
    public static int[] dnet_kwh = new int[max_meters_mb];
    public static byte[] dlen_kwh = new byte[max_meters_mb];
    public static int[] apdu_kwh = new int[max_meters_mb];
    public static byte[] dadr_kwh = new byte[max_meters_mb];
    /**
     * Network address string of each meter for TCP or BACnet, up to 20 characters in the file.
     */
    public static String[] ip_add_kwh = new String[max_meters_mb];

    public static byte[] prot_kwh = new byte[max_meters_mb];

    public static int[] iniadd_kw = new int[max_meters_mb];
    public static int[] df_kw = new int[max_meters_mb];  //Formato READ
    public static int[] fr_kw = new int[max_meters_mb];  //Reading format selection
    public static float[] mt1_kw = new float[max_meters_mb];
    public static float[] mt2_kw = new float[max_meters_mb];
    public static float[] of_kw = new float[max_meters_mb];
    /**
     * Non-zero enables the demand read of the meter and, together with meter_defined, its demand
     * history.
     */
    public static byte[] enabled_kw = new byte[max_meters_mb];

    /**
     * Factors applied in Sample_Task after the reads: consumption by mult_cons, demand by
     * mult_demand; mult_demand[0] also scales maxdem read from the meter.
     */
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
    /**
     * Demand computed by the last complete window in fill_15min; persisted by write_maxdem.
     */
    public static float valdem = 0;

    /**
     * Set whenever a history buffer changes; update_buffers calls write_data only when it is true.
     */
    static boolean cambio = false;
    /**
     * Counts new minutes; starting at 9 makes the first minute change reach 10, so the demand
     * buffers are filled at once and then every tenth minute.
     */
    static int inc_dem = 9;

    /**
     * Per-meter demand flag set by read_modbus: meter readable and kW channel enabled.
     */
    static boolean[] isdemand = {false, false, false, false, false, false, false, false};

    /**
     * Set by web reply 202; the next Sample_Task clears the history of all eight meters.
     */
    static boolean reset_counters = false;
    /**
     * True when meters_moxa.dat was read without error; sampling and serial setup depend on it.
     */
    static boolean haymodbus = false;


    /**
     * stop_mcu_pulses starts true and is cleared after each sample; sampling_meter is set while
     * the meters are being read.
     */
    public static boolean stop_mcu_pulses=true;
    public static boolean sampling_meter=false;

    /**
     * CRC state of the last RTU reply; see time_out above.
     */
    private static boolean errorc = false;

    /**
     * Time in milliseconds at which the monthly demand reset is next due; persisted in maxdem.dat.
     */
    static long lastticks = Calendar.getInstance().getTimeInMillis();

    /**
     * Length of the demand window in minutes; fill_15min keeps maxdem_period+1 one-minute samples.
     */
    public static int maxdem_period = 15;  //Cuantos minutos para tomar la maxima demanda
    /**
     * Last minute seen by update_buffers; 100 never matches a real minute, so the first call
     * counts as a new minute.
     */
    static int current_minute = 100;              //100- para que salve el primer minuto
    /**
     * Number of samples currently held in current_15min.
     */
    static int counter_15min = 0;              //para llevar un contador por minutos
    /**
     * Largest demand computed since the last reset.
     */
    static float maxdem_calc = 0;              //para sumar los valores al hacer el promedio cada dem_period
    /**
     * Window of cumulative kWh samples with times, allocated by init_demand_period.
     */
    static time_values[] current_15min;

    /**
     * Register that receives maxdem_period when the demand meter computes demand itself.
     */
    public static int dem_period_port = 1610;
    /**
     * Set when lastticks passes or by web reply 214; update_buffers then restarts the window with
     * reset_15min.
     */
    static boolean reset_demand = false;

    /**
     * vals[k][0] is the scaled kWh counter and vals[k][1] the scaled demand of meter k, as
     * published by the web and TCP arrays.
     */
    public static float[][] vals = new float[max_meters_mb][2];             //valor actual y anterior

    /**
     * Fair binary semaphore around the error log in put_errors.
     */
    static Semaphore mut = new Semaphore(1, true);

    /**
     * Held by the port 1024 listener while it builds and sends one reply.
     */
    public static Semaphore mutlisten = new Semaphore(1, true);

    /**
     * Guards buffertracer and the tracer file in writelog.
     */
    static Semaphore tracermutex = new Semaphore(1, true);
//---------- Gestion de Servidores Secundarios
    public static class turls{
        /**
         * Endpoint for meter data, derived from a configured URL by root_url.
         */
        public String address;  //Direccion del servidor
        /**
         * Endpoint for the 36-channel meter data, derived from the same URL.
         */
        public String wn_address;  //Requiere para algunos servidores como Bacnet Data
        /**
         * User id placed in the posted arrays for this server.
         */
        public int username;   //Quien lo Publico
    }

    /**
     * Index 0 comes from web_url, 1-4 from secondary_urls.txt; cant_urls says how many are filled.
     */
    static turls[] urls = new turls[5];

    static int cant_urls=0;
    /**
     * Text of the last web outcome, passed to put_errors.
     */
    static String weberror="Normal"; //Solamente para indicar ok.
    /**
     * 1 after any failure or non-200 reply, so the next 200 logs "API OK" once and resets it to 0.
     */
    static int last_web=1;

    /**
     * Re-entry flag shared by web_task and the command check in WebTask.
     */
    static boolean insideweb=false;
    /**
     * Time of the last posting round; web_task starts a round at most once per minute.
     */
    static long tickweb = 0;
    /**
     * Set when a post in the current round failed; such rounds are counted in web_failures.
     */
    static boolean error_web=false;
    /**
     * Value sent with each hourly block; web reply 206 sets it back to 10.
     */
    static byte reset_day_counter=10;

    /**
     * Tracer upload endpoint and user, set by web reply 204; sendtracer makes web_task call
     * web_tracer once.
     */
    static String tracer_url="";
    static int tracer_user = 0;
    static Boolean sendtracer  = false;
    /**
     * web_failures counts consecutive failing rounds; at 5 the WebTask is cancelled and
     * activate_web makes Sample_Task schedule a new one later.
     */
    static int web_failures=0;
    static Boolean activate_web= false;
    static int activate_counter=0;

    /**
     * Set when the logging switch changes; Sample_Task then saves it with write_tracer_status.
     */
    public static Boolean save_tracer = false;
    /**
     * update_dat is set by web reply 215; count_download_dat limits the configuration download to
     * three attempts.
     */
    static Boolean update_dat=false;
    static Boolean update_res=false;
    static int count_download_dat=0;
    static int count_download_res=0;

    /**
     * Configuration download endpoint and user, derived from the server that replied 215.
     */
    static String programmeter_url="";
    static int programmeter_user = 0;
    static String url_dl="";

    /**
     * One error log entry: the time it was stored and the message.
     */
    public static class errorcodes{
        public Calendar tiempo;
        public String mensaje;
    }

    /**
     * Error log of 30 entries kept oldest first; errorpointer is the number of entries in use.
     */
    public static errorcodes[] errordata = new errorcodes[30];
    public static int errorpointer=0;


    /**
     * Timestamped value used by every history buffer.
     */
    public static class time_values{
        public long tiempo;
        public float valor;
    }

    /**
     * Per-meter history: cumulative kWh at hourly and daily points, and sampled demand values.
     */
    static time_values[][] hour_energy = new time_values[max_meters_mb][128];
    static time_values[][] day_energy = new time_values[max_meters_mb][64];
    static time_values[][] demand_energy = new time_values[max_meters_mb][250];

    /**
     * Number of valid entries in each buffer; once a buffer is full its pointer stays at the
     * buffer size and each new entry shifts the others down.
     */
    static int[] hour_pointer = {0, 0, 0, 0, 0, 0, 0, 0};
    static int[] day_pointer = {0, 0, 0, 0 ,0, 0, 0, 0};
    static int[] demand_pointer = {0, 0, 0, 0 ,0, 0, 0, 0};
    static final int max_hour_buffer = 128;
    static final int max_day_buffer = 64;
    static final int max_demand_buffer = 250;
    /**
     * File image of web_url: byte 0 holds the length, up to 99 characters follow.
     */
    static byte[] webbuffer = new byte[100];
   /**
    * Seconds between samples, counted in SampleTask ticks.
    */
   public static int sample_period=10;  //Sample period
    /**
     * Minutes between web postings; 0 disables the work of WebTask.
     */
    public static int sample_web=10;   //Web Update minutes
    public static int user_id=10;
    public static int moxa_id=1;
    /**
     * Main server URL; set_main_url and prepare_urls derive the API endpoints from it.
     */
    public static String web_url="http://www.meters-portal.example/meters/login.php";

    /**
     * Demand alarm threshold; 0.01 or less disables check_demand.
     */
    public static float demand_limit=0;
    /**
     * alarm_dem marks an active alarm, start_alarm its start time (persisted), filtro the
     * consecutive samples above the limit.
     */
    static int alarm_dem=0;
    static long start_alarm=0;
    static boolean update_alarm=false;
    static int alarm_retry=0;
    static int filtro = 0;

    /**
     * Non-zero makes every sample read the 36-channel meter and web_task post its data.
     */
    public static byte wn_web_send=0; //Cuales Wattnode enviar al WEB

    static String ipmaster = "";
    /**
     * File image of ipmaster: byte 0 the length, up to 19 characters.
     */
    static byte[] ipmasteradress = new byte[20];
    /**
     * In-memory log text; writelog rewrites all of it to FILE_TRACER on each line.
     */
    public static StringBuffer buffertracer=new StringBuffer();
    /**
     * makelog turns logging into buffertracer on; save_writelog also writes the file on each line.
     */
    public static boolean makelog=true;       //Para definir si graba o no
    public static boolean save_writelog=true;
    private static String eol = System.getProperty("line.separator");

 //--- Master Slave
 public final String ENVIO_MASTER_FILE="[94]"; //from master to slave only program mote

 public final String ENVIO_MASTER="[95]"; //from master to slave configuration change
 public final String ENVIO_MASTER_OK="[96]"; //from Slave to master this is OK
    /**
     * Set when a slave station is known; file writes then raise the matching send_master flags.
     */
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
    /**
     * Per-meter flag so that the recovery message is logged once after an error.
     */
    static int[] lasterror = {0, 0, 0, 0, 0, 0, 0, 0};
    static int prog_dl = 0;
    /**
     * Set when a new meters_moxa.dat has arrived; Sample_Task reloads the configuration on its
     * next run.
     */
    static boolean loadconfig_meters = false;
    /**
     * Status words read by showerror: index 0 from register 1710, 1-8 from registers 1716-1723.
     */
    static int[] ErrorStatus = new int[9];
    static String[] msg_error = new String[8];
    /**
     * True after any successful meter read; web_task posts meter data only then.
     */
    static boolean haydatos = false;
    /**
     * web_error_code exposes code_error once consecutivo has counted 10 consecutive samples with a
     * meter problem.
     */
    static int web_error_code = 0;
    static int consecutivo = 0;
    public static String JSON_ERR = "";
    private static boolean runningUDP = true;
    private static Thread UDPServer = null;
    /**
     * Ceiling on hourly consumption per meter; 0.01 or less disables the rate checks.
     */
    static float[] max_consumo = new float[max_meters_mb];
    static byte[] filter_hour = new byte[max_meters_mb];
    static byte[] filter_day = new byte[max_meters_mb];
    /**
     * Set by prepare_JSON_SUP when a history step fails check_acum_web; web_task then skips
     * posting that block.
     */
    static boolean error_acum = false;
    /**
     * Set by halt so that write_data no longer writes.
     */
    public static boolean terminating = false;
    public static boolean cambia_sample_period = false;
    public static boolean cambia_web_period = false;

 //-------------- Response Master-SLAVE
 //----------- Master Slave -----------------------------
    public final String IS_MASTER="[3]";
    public final String IS_SLAVE ="[7]";

    /**
     * Text arrays built by the prepare methods and sent as replies or posts.
     */
    String JSON_SUP = "";
    String JSON_VAR = "";
    String COMMAND = "";
    String JSON_VAR_WEB = "";
    /**
     * Cursor into lines for get_single, get_byte and get_int; errorindex is one past the last line
     * that failed to parse.
     */
    int indexline = 0;
    int errorindex = 0;
    final String ENVIO_OK = "[11]";
    final String ENVIO_ERROR = "[22]";
    /**
     * Timer-tick counters: every 10 ticks for commands, sample_web*60 ticks for posts,
     * sample_period ticks for samples.
     */
    int sec_counter_check = 0;
    int sec_counter_web = 0;
    int sec_counter = 0;

    /**
     * True until the first qualifying minute seeds current_15min[0]; later minutes call
     * fill_15min.
     */
    boolean start_fill = true;

    /**
     * Serial input stream, read only by ReadThread.
     */
    InputStream mInputStream;

    ReadThread mReadThread;
    SerialPort mSerialPort;

    /**
     * Background reader for the serial port: blocks on mInputStream.read and appends the bytes to
     * the static in_buffer at pointer_buffer; limpia_com resets pointer_buffer before each request
     * so a reply starts at index 0.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            
            while(!isInterrupted()) {
                int size;
                try {
                    byte[] buffer = new byte[64];
                    // Blocks until bytes arrive; a result of -1 at end of stream is skipped by the
                    // size check and the loop reads again.
                    size = mInputStream.read(buffer);
                    if (size > 0) {
                       // Copy the received bytes into the circular input buffer
                       for (int i = 0; i < size; i++) {
                            in_buffer[pointer_buffer] = (byte) buffer[i];
                            pointer_buffer++;
                            // The index reaches at most 4094 before wrapping to 0, so slot 4095 is
                            // never written.
                            if (pointer_buffer >= 4095) {
                                pointer_buffer = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any read error ends the thread; com_232 keeps the value init_com gave it.
                    return;
                }
            }
        }
    }
    /**
     * Lines consumed in order by get_single, get_byte and get_int through indexline.
     */
    String[] lines;

    /**
     * Set by read_modbus when a meter, the demand source or the 36-channel meter uses serial RTU
     * with a non-zero address; init_com runs only then.
     */
    static boolean pon_serial=false;
    
        

/**
 * Only builds the two timer tasks; main_program schedules them, and Sample_Task may replace
 * WebTask after repeated web failures.
 */
public SerialModbus(Context context) {
         try {
        mb_ctx = context;
        devCount = 0;

		// Runs once a second on timer_sample_task.
		SampleTask = new TimerTask() {
			@Override
			public void run() {
				// Exceptions are caught inside the task because an uncaught one would end the
				// Timer thread and cancel every task on it.
				try{
                                 // Pending BACnet writes are sent on every tick, independent of
                                 // sample_period.
                                 if ((Bacnet_GCOP.write_chillers) && (Bacnet_GCOP.haybacnet)) Bacnet_GCOP.write_bacnet_field();
                                 sec_counter++;
                                 // With sample_period 10 the counter reaches 10 on every tenth
                                 // tick, so a sample runs about every 10 s; 0 or 1 samples on each
                                 // tick.
                                 if (sec_counter >= sample_period) {
                                     sec_counter = 0;

                                     Sample_Task();

                                     // UpdateValues is posted even when Sample_Task returned
                                     // early.
                                     mHandler.post(UpdateValues);

                                }
                              }
				catch(RuntimeException e){}
			}
		};




		// Runs once a second on timer_web_task; web_task itself limits posting rounds to one per
		// minute.
		WebTask = new TimerTask() {
    			@Override
			public void run() {
				try{
        				if (sample_web>0){


                                     sec_counter_check++;
                                     // Every tenth tick checks for server commands, unless
                                     // web_task is running at that moment.
                                     if (sec_counter_check>=10){
                                        sec_counter_check=0;

                                        if (!insideweb){
                                            insideweb=true;
                                            Bacnet_GCOP.check_commands( );
                                            insideweb=false;
                                        }

                                     }

        				     sec_counter_web++;
					     // With sample_web 10 the post happens on tick 600; admin_commands forces
					     // one on the next tick.
					     if ((sec_counter_web>=(sample_web*60)) || (Bacnet_GCOP.admin_commands)) {
						sec_counter_web=0;
					 	web_task();
			             	    }
			        }
    			    // While frame display is on, the display is refreshed every tick.
    			    if (Bacnet_GCOP.display_trama) mHandler.post(UpdateValues);
				}
				catch(RuntimeException e){}
			}
		};

		}catch(Exception e) {put_errors("Exception:Period task creation fails");}



	  }
        
        /**
         * Needs EnergyDir, so main_program calls it right after Bacnet_GCOP.initial_dir;
         * FILE_TRACER is named separately in init_config.
         */
        private void init_files(){
              FILE_TRACER_STATUS=new File(EnergyDir,"tracer_status.dat");
              FILE_MAXDEM=new File(EnergyDir,"maxdem.dat");
            FILE_MODBUS=new File(EnergyDir,"meters_moxa.dat");
            FILE_URLS=new File(EnergyDir,"secondary_urls.txt");
            FILE_NAME =  new File(EnergyDir, "buffers_mb.dat");
  }
   
	
        /**
         * Maps the largest APDU size a device accepts to the 4-bit BACnet encoding: 50 gives 0,
         * 128 gives 1, 480 gives 3, 1024 gives 4, 1476 gives 5.
         */
        static byte get_max_APDU(int m) {

        byte enc;

        // Sizes above 1476 pass every test below and keep this initial 4.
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
     * Starts a direct BACnet/IP request in buff: BVLC type 0x81 with function 0x0A (original
     * unicast), a length placeholder, then NPDU version 1 and the control byte; set_length fills
     * the real length once the APDU is complete.
     */
    static void Unicast_Header(Boolean expected){
        ErrorBN=false;
          buff[0] =(byte)0x81;
          buff[1] =(byte)0x0A;
          buff[2] =0;
          buff[3] =8;
          buff[4] =1;
          // Control byte 4 sets the data-expecting-reply bit of the NPDU.
          if (expected)buff[5] =4;
          else buff[5] =0;
          // The APDU starts at index 6, right after the 4 BVLC bytes and 2 NPDU bytes.
          indbuff=6;
     }
   
    /**
     * Request descriptor for one BACnet object: route, address, object id, type, value read back,
     * value to write and error code.
     */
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

    /**
     * cant is the length of the reply accepted for the last request, 0 after a timeout or send
     * error; cant_buffer is filled by the receiver and copied into cant.
     */
    static int cant=0;
static int cant_buffer=0;
    /**
     * Next free index in buff while a request is built; when building ends it equals the frame
     * length.
     */
    static int indbuff;

    public static boolean task_started=false;
 public static boolean wattnode_available=false;

// Functions    ------------------
    static int IndexPDU=7;
    /**
     * Shared BACnet frame buffer; a reply overwrites the request in place.
     */
    static byte[] buff=new byte[10000];
    /**
     * 0 ok, 1 reply timeout, 2 send failure, 3 malformed reply.
     */
    static byte Bacnet_Error=0;

     /**
      * BACnet command priority used for every write.
      */
     static byte write_priority=8+7;  //Write priority
    /**
     * Serial receive ring written by ReadThread at pointer_buffer and copied out by
     * monitoreo_serie.
     */
    static byte[] in_buffer=new byte[4096];
    static int pointer_buffer=0;

    /**
     * One descriptor shared by every BACnet read and write; callers fill its fields just before
     * each call.
     */
    static tobject_data object_data=new tobject_data();

    
       static byte res_error=0;

	/**
	 * Starts a BACnet/IP request for a device behind a router: same BVLC header, NPDU control 0x20
	 * (destination present), then DNET, DLEN 1, the one-byte DADR and hop count 255.
	 */
	static void Unicast_Header_Router(Boolean expected_reply, int DNET,
			byte DADR) {

		ErrorBN = false;

		buff[0] = (byte) 0x81;
		buff[1] = (byte) 0x0A;
		buff[2] = (byte) ((0xFF00 & 0) >> 8);// Number of bytes of this LSAP
												// packet
		buff[3] = (byte) (0x0008 & 0xFF);

		// NPDU Fixed Header Structure
		buff[4] = 0x01;
		// 0x24 adds the expecting-reply bit 0x04 to the destination bit 0x20.
		if (expected_reply)
			buff[5] = 0x24;
		else
			buff[5] = 0x20;

		// DNET goes big-endian: 258 (0x0102) is written as 0x01, 0x02.
		buff[6] = (byte) ((0xFF00 & DNET) >> 8);
		buff[7] = (byte) (0x00FF & DNET);
		buff[8] = 1; // DLEN
		buff[9] = DADR; // DADR
		buff[10] = (byte) 0xFF; // Hop Count
		// The APDU starts after 4 BVLC bytes and 7 NPDU bytes.
		indbuff = 11;

	}

	/**
	 * Writes the frame length big-endian into BVLC bytes 2-3; a 26-byte frame gives 0x00, 0x1A.
	 */
	static void set_length(int Size) {

		buff[2] = (byte) ((0xFF00 & Size) >> 8);// Number of bytes of this LSAP
												// packet
		buff[3] = (byte) (0x00FF & Size);

	}

	/**
	 * The result is little-endian: 1.0f (bits 0x3F800000) gives 00 00 80 3F, so the write methods
	 * copy it in reverse for BACnet's network order.
	 */
	static byte[] convert_byte(float vs) {
		/*
		 * this method will get a float number and convert into the hexadecimal
		 * in byte array
		 */
		int fb = Float.floatToIntBits(vs);
		byte[] bytesf = new byte[4];
		bytesf[0] = (byte) fb;
		bytesf[1] = (byte) (fb >> 8);
		bytesf[2] = (byte) (fb >> 16);
		bytesf[3] = (byte) (fb >> 24);
		return bytesf;
	}

	/**
	 * Waits for Bacnet_GCOP.udpEvent to become true, checking every 10 ms; send_frames copies
	 * cant_buffer into cant only when this ends without an error.
	 */
	static void WaitBacnetServer() {

		int timer = 0;
		boolean time_out = false;

		try {
			while ((!Bacnet_GCOP.udpEvent) && (!time_out)) {

				Thread.sleep(10);
				timer++;
				// 200 checks of 10 ms give about two seconds before error 1.
				if (timer >= 200) {
					time_out = true;
					Bacnet_Error = 1;
					put_errors("Time Out Expired in Bacnet reception ");
				}
			}

		} catch (InterruptedException ie) {
			Bacnet_Error = 1;
			put_errors("Error waiting for Bacnet reception ");
		}

	}

	/**
	 * Sends the frame in buff through Bacnet_GCOP.serverSocketBacnet to port 47808 at bac_add and
	 * waits for the reply event; the reply length ends up in cant.
	 */
	static void send_frames(String bac_add) {

		cant = 0;
		cant_buffer = 0;
		// The previous error is kept so the recovery message is logged only on the first success
		// after a failure.
		int last_error = Bacnet_Error;

		Bacnet_Error = 0;

		// Cleared before sending so that only an event after this send ends the wait.
		Bacnet_GCOP.udpEvent = false;
		try {
			// The length must be set after the APDU is complete because it is taken from indbuff.
			set_length(indbuff);

			DatagramPacket packet = new DatagramPacket(buff, indbuff,
					InetAddress.getByName(bac_add), BacnetPort);

			Bacnet_GCOP.serverSocketBacnet.send(packet);

			WaitBacnetServer();

			// After a timeout cant stays 0, which the callers treat as a failure to retry.
			if (Bacnet_Error == 0)
				cant = cant_buffer;

			if ((Bacnet_Error == 0) && (last_error > 0))
				put_errors("Success sending frames, errors erased");

		} catch (SocketException e) {
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		} catch (UnknownHostException e) {
			// UnknownHostException If no IP address for the host could be
			// found,
			// or if a scope_id was specified for a global IPv6 address.
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		} catch (IOException e) {
			// If an I/O error occurs.
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		}

		catch (Exception e) {
			put_errors("Error sending UDP message");
			Bacnet_Error = 2;
		}

	}

	/**
	 * Variant of send_frames with its own socket: binds local port 47808, sends, and waits for the
	 * reply itself through listenBacnetResponses with a two-second timeout; the socket is closed
	 * in finally.
	 */
	static void send_framesxx(String bac_add) {

		DatagramSocket serverSocketBacnet = null;

		cant = 0;
		cant_buffer = 0;
		int last_error = Bacnet_Error;

		Bacnet_Error = 0;

		try {
			serverSocketBacnet = new DatagramSocket(BacnetPort);
			serverSocketBacnet.setSoTimeout(2000);
			set_length(indbuff);

			DatagramPacket packet = new DatagramPacket(buff, indbuff,
					InetAddress.getByName(bac_add), BacnetPort);

			serverSocketBacnet.send(packet);

			listenBacnetResponses(serverSocketBacnet);

			// Copied even after an error; listenBacnetResponses leaves cant_buffer at 0 unless a
			// reply matched.
			cant = cant_buffer;

			if ((Bacnet_Error == 0) && (last_error > 0))
				put_errors("Success sending frames, errors erased");

		} catch (SocketException e) {
			// The SocketException is thrown if the socket could not be opened,
			// or the socket could not bind to the specified local port.
			put_errors("Error sending M&V UDP message 2 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (UnknownHostException e) {
			// UnknownHostException If no IP address for the host could be
			// found,
			// or if a scope_id was specified for a global IPv6 address.
			put_errors("Error sending M&V UDP message 1 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (IOException e) {
			// If an I/O error occurs.
			put_errors("Error sending M&V UDP message 3 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} catch (Exception e) {
			put_errors("Error sending M&V UDP message 4 add:"+bac_add +"  Port:47808");
			Bacnet_Error = 2;
		} finally {
			// Close the socket when done
			if (serverSocketBacnet != null) {
				serverSocketBacnet.close();
			}
		}

	}

	/**
	 * Receives datagrams until one is a BACnet/IP reply to this request or the socket timeout
	 * expires; the accepted datagram is copied into buff and its length into cant_buffer.
	 */
	private static void listenBacnetResponses(DatagramSocket serverSocketBacnet)
			throws IOException {

		int length_tag;

		byte[] receiveData = new byte[1024];
		byte pdu_type, rec_inv;
		int frame;

		try {

			do {

				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);

				serverSocketBacnet.receive(receivePacket);
				try {
					byte[] b = receivePacket.getData();
					int i = receivePacket.getLength();
					cant_buffer = 0;
					if (i > 0) {

						// Declared BVLC length, big-endian in bytes 2-3.
						length_tag = ((b[2] & 0xff) << 8) + (b[3] & 0xff);
						// If bit 0x20 of the NPDU control byte is set the APDU is taken to start
						// at index 10, otherwise at 6.
						byte test = (byte) (b[5] & 0x20);
						if (test == 0)
							frame = 6;
						else
							frame = 10;
						// For PDU types 2 to 7 the byte after the type is taken as the invoke ID;
						// other types get 0, which never equals Invoker.
						pdu_type = (byte) ((b[frame] & 0xF0) >> 4);
						if ((pdu_type >= 2) && (pdu_type <= 7))
							rec_inv = b[frame + 1];
						else
							rec_inv = 0;

						// Accepted only when the BVLC type and function match, the declared length
						// equals the datagram length and the invoke ID is Invoker; the whole
						// datagram is then copied to buff.
						if ((b[0] == (byte) 0x81) && (b[1] == (byte) 0x0A)
								&& (length_tag == i) && (rec_inv == Invoker)) {
							for (int j = 0; j < i; j++)
								buff[j] = b[j];
							cant_buffer = length_tag;
							break;
						} else {
							// A non-matching datagram is logged with its source and the loop waits
							// for the next one, until the socket times out.
							put_errors("Rec Invoker:" + rec_inv + " Long Pack:"
									+ i + " Long Read:" + length_tag
									+ " Frame:" + frame + " PDU Type:"
									+ pdu_type);
							InetAddress callerIP = receivePacket.getAddress();
							int callerPort = receivePacket.getPort();
							put_errors("Received M&V Bacnet from:"
									+ callerIP.toString() + " Value:"
									+ Utils.bytesToHex(b, i));

						}
					}

				} catch (Exception ie) {
					// A parsing exception, such as a datagram shorter than the offsets read above,
					// ends the wait with error 3.
					put_errors("Bacnet M&V Recieving Error ");
					Bacnet_Error = 3;
					break;
				}
			} while (true);

		} catch (SocketTimeoutException ste) {
			// Raised once the two-second socket timeout passes without a datagram.
			Bacnet_Error = 1;
			put_errors("Time Out Expired in Bacnet M&V reception ");

		} catch (IOException ie) {
			Bacnet_Error = 1;
			put_errors("Error in Bacnet M&V reception ");
		}

	}

	/**
	 * Writes object_data.value_write as a REAL to the object's Present_Value with WriteProperty,
	 * retrying up to three sends; returns 0 on success, 1 after three empty or 13-byte replies, 5
	 * on a runtime error.
	 */
	static int set_analog_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {
			do {
				// error is cleared on each attempt; it becomes 1 only when the third attempt
				// fails.
				object_data.error = 0;
				// A non-zero DLEN means the device sits behind a BACnet router and needs the
				// routed header.
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else {
					Unicast_Header(true);
				}

				buff[indbuff] = Bacnet_GCOP.usedtype;
				// The second APDU byte encodes the accepted APDU size.
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);

				buff[indbuff + 2] = Invoker; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				// 0x0C is context tag 0 with length 4: the object identifier.
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte 3

				// 0x19 with 0x55 is context tag 1 holding property 85, Present_Value.
				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				// 0x3E and 0x3F open and close context tag 3, which holds the property value.
				buff[indbuff + 11] = 0x3e;// Property Value Tag

				// 0x44 is application tag 4 (REAL) with 4 bytes.
				buff[indbuff + 12] = 0x44; // Property Value Tag
				byte[] byte1 = convert_byte(object_data.value_write);
				// The bytes are copied in reverse so the float goes out big-endian: 21.5f
				// (0x41AC0000) is sent as 41 AC 00 00.
				buff[indbuff + 13] = byte1[3];
				buff[indbuff + 14] = byte1[2];
				buff[indbuff + 15] = byte1[1];
				buff[indbuff + 16] = byte1[0];

				buff[indbuff + 17] = 0x3f;// Property Value Tag
				// 0x49 is context tag 4 with length 1: the write priority.
				buff[indbuff + 18] = 0x49; // Priority Tag
				buff[indbuff + 19] = write_priority; // Priority

				// 20 APDU bytes, so a direct request is 26 bytes long and a routed one 31.
				indbuff = indbuff + 20;
				send_frames(object_data.bac_add);

				// The reply is a Simple-ACK only when the whole frame is 9 bytes, buff[6] is 0x20
				// (PDU type 2) and buff[8] echoes the write service 0x0f. Any other reply counts as
				// success unless it is empty (as after a timeout or a send error) or 13 bytes long;
				// those are retried, up to 3 sends in all.
				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						|| (Bacnet_Error != 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			// A runtime error while building or sending, such as an object identifier shorter than
			// 4 bytes, ends with code 5 and no retry.
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	/**
	 * Writes object_data.value_write as an ENUMERATED value to Present_Value, with the same
	 * retries and return codes as set_analog_value; used for binary objects.
	 */
	static int set_binary_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {

			do {
				object_data.error = 0;
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = Invoker; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3

				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				buff[indbuff + 11] = 0x3e;// Property Value Tag

				// 0x91 is application tag 9 (ENUMERATED) with 1 byte.
				buff[indbuff + 12] = (byte) 0x91; // Property Value Tag
				// The value is rounded first, so 0.6 is written as 1 and 0.4 as 0.
				byte vb = (byte) (Math.round(object_data.value_write));
				buff[indbuff + 13] = vb;

				buff[indbuff + 14] = 0x3f;// Property Value Tag
				buff[indbuff + 15] = 0x49; // Priority Tag
				buff[indbuff + 16] = write_priority; // Priority

				// 17 APDU bytes, three fewer than the REAL write.
				indbuff = indbuff + 17;
				send_frames(object_data.bac_add);

				// Same acceptance and retry rule as in set_analog_value.
				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						|| (Bacnet_Error != 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	/**
	 * Writes object_data.value_write as an UNSIGNED value to Present_Value, with the same retries
	 * and return codes as set_analog_value; used for multi-state objects.
	 */
	static int set_unsigned_value() {
		int apdu_retry;
		boolean success;

		apdu_retry = 0;
		success = false;
		try {
			do {
				object_data.error = 0;
				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = Invoker; // Invoke ID
				buff[indbuff + 3] = 0x0f; // Writte service
				buff[indbuff + 4] = 0x0c; // Object ID Tag

				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3

				buff[indbuff + 9] = 0x19; // Property Identifier Tag
				buff[indbuff + 10] = 0x55;// Property Identifier Present Value

				buff[indbuff + 11] = 0x3e;// Property Value Tag

				// 0x21 is application tag 2 (UNSIGNED) with 1 byte, so values 0-255 are carried; a
				// larger rounded value keeps only its low byte, 300 becoming 44.
				buff[indbuff + 12] = 0x21; // Property Value Tag
				byte vb = (byte) (Math.round(object_data.value_write));
				buff[indbuff + 13] = vb;

				buff[indbuff + 14] = 0x3f;// Property Value Tag
				buff[indbuff + 15] = 0x49; // Priority Tag
				buff[indbuff + 16] = write_priority; // Priority

				indbuff = indbuff + 17;
				send_frames(object_data.bac_add);

				if (!((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f))
						|| (Bacnet_Error != 0)) {
					if ((cant == 0) || (cant == 13)) {
						apdu_retry++;

						if (apdu_retry >= 3) {
							object_data.error = 1;
							ErrorBN = true;
							return 1;
						}
					} else
						success = true;
				} else
					success = true;

			} while (success == false);
		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

	/**
	 * Chooses the write encoding from the BACnet object type: analog input, output and value (0-2)
	 * as REAL, binary (3-5) as ENUMERATED, multi-state (13, 14, 19) as UNSIGNED.
	 */
	static int set_object_values() {
		int res;
		// Any other object type returns 2 without sending anything and without setting
		// object_data.error.
		res = 2;

		switch (object_data.objtype) {
		case 0:
		case 1:
		case 2:
			res = set_analog_value();
			break;
		case 3:
		case 4:
		case 5:
			res = set_binary_value();
			break;
		case 13:
		case 14:
		case 19:
			res = set_unsigned_value();
			break;

		}

		return res;

	}

	/**
	 * Builds a float from four little-endian bytes; callers load reply bytes in reverse, so 42 C8
	 * 00 00 on the wire gives 100.0.
	 */
	static float convert_float(byte[] bytes) {
		int INTF;

		// bytes[3] needs no mask because its shift fills the top bits.
		INTF = (bytes[3] << 24) | (bytes[2] & 0xff) << 16
				| (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);

		return Float.intBitsToFloat(INTF);

	}

	/**
	 * Same as convert_float for eight little-endian bytes forming a double.
	 */
	static double convert_double(byte[] bytes) {
		long LONGD;
		LONGD = ((long) bytes[7] << 56) | (long) (bytes[6] & 0xff) << 48
				| (long) (bytes[5] & 0xff) << 40 | (long) (bytes[4] & 0xff) << 32
				| (long) (bytes[3] & 0xff) << 24 | (long) (bytes[2] & 0xff) << 16
				| (long) (bytes[1] & 0xff) << 8 | (long) (bytes[0] & 0xff);

		return Double.longBitsToDouble(LONGD);

	}

	/**
	 * Reads the object's Present_Value with ReadProperty, retrying up to three sends, then decodes
	 * the application-tagged value into object_data.values; returns 0, 1 (no usable reply), 2
	 * (decode error) or 5 (runtime error).
	 */
	static int get_object_values() {

		int apdu_retry;
		boolean success;
		try {
			byte[] byte1 = new byte[4];
			byte[] byte2 = new byte[8];

			apdu_retry = 0;
			success = false;
			do {

				if (object_data.dlen > 0) {
					Unicast_Header_Router(true, object_data.dnet,
							object_data.dadr);
				} else
					Unicast_Header(true);

				buff[indbuff] = Bacnet_GCOP.usedtype;
				buff[indbuff + 1] = get_max_APDU(object_data.apdu);
				buff[indbuff + 2] = Invoker; // Invoke ID
				// 0x0C here is the ReadProperty service choice; the 0x0C after it is the object
				// identifier tag.
				buff[indbuff + 3] = 0x0C; // Read Property Service
				buff[indbuff + 4] = 0x0C; // Object ID Tag
				buff[indbuff + 5] = object_data.objident[0]; // Object ID byte
																// 0
				buff[indbuff + 6] = object_data.objident[1]; // Object ID byte
																// 1
				buff[indbuff + 7] = object_data.objident[2]; // Object ID byte
																// 2
				buff[indbuff + 8] = object_data.objident[3]; // Object ID byte
																// 3
				buff[indbuff + 9] = 0x19; // Property ID Tag
				buff[indbuff + 10] = 0x55;// Present Value Property ID
				// 11 APDU bytes, so a direct request is 17 bytes long.
				indbuff = indbuff + 11;

				send_frames(object_data.bac_add);

				// Empty, 9-byte and 13-byte replies and any send error are retried; the third such
				// failure returns 1, and any other length is decoded.
				if (((cant == 0) || (9 == cant) || (13 == cant)
						|| (Bacnet_Error != 0))) {
					apdu_retry++;
					if (apdu_retry >= 3) {
						object_data.error = 1;
						ErrorBN = true;
						return 1;
					}
				} else
					success = true;

			} while (success == false);

			object_data.error = 0;
			// The value tag is read at buff[17], its place in a ComplexACK after a 6-byte BVLC and
			// NPDU: PDU type, invoke ID, service, 5-byte object id, 2-byte property id, opening
			// tag; high nibble is the tag number, low nibble the length.
			byte de = (byte) ((buff[17] & 0xF0) >> 4);
			byte di = (byte) (buff[17] & 0x0f);

			// Only application tags (class bit 0x8 clear) 0-5 and 9 are decoded; anything else
			// gives value 0 with return code 0.
			if ((((de <= 0x05) && (de >= 0)) || (de == 0x09))
					&& ((di & 0x8) == 0)) {

				switch (de) {
				case 0: // NULL
					try {
						object_data.values = 0;
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 1: // BOOLEAN
					try {
						// For BOOLEAN the value sits in the length field itself: 0 or 1.
						object_data.values = di;
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 2: // UNSIGNED INTEGER
				case 9:
					try {
						switch (di) {
						case 1: // 1 Byte
							object_data.values = buff[18];
							break;
						case 2: // 2 Byte
							object_data.values = ((buff[18] & 0xff) << 8)
									+ (buff[19] & 0xff);
							break;
						case 3: // 3 Byte
							object_data.values = ((buff[18] & 0xff) * 0x10000)
									+ ((buff[19] & 0xff) * 0x100)
									+ (buff[20] & 0xff);
							break;
						case 4: // 4 Byte
							// Summed in float so that 0xFFFFFFFF gives about 4.29e9 instead of
							// overflowing an int.
							object_data.values = ((buff[18] & 0xff) * 16777216.0F)
									+ ((buff[19] & 0xff) * 65536.0F)
									+ ((buff[20] & 0xff) * 256.0F)
									+ (buff[21] & 0xff);
							break;
						}
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 3: // SIGNED INTEGER

					try {
						switch (di) {
						case 1: // 1 Byte
							object_data.values = buff[18];
							break;
						case 2: // 2 Byte
							// The short cast restores the sign: FF FE gives -2.
							object_data.values = (short) (((buff[18] & 0xff) << 8) + (buff[19] & 0xff));
							break;
						case 3: // 3 Byte
							object_data.values = (((buff[18] & 0xff) << 16)
									+ ((buff[19] & 0xff) << 8) + (buff[20] & 0xff));
							break;
						case 4: // 4 Byte
							object_data.values = (((buff[18] & 0xff) << 24)
									+ ((buff[19] & 0xff) << 16)
									+ ((buff[20] & 0xff) << 8) + (buff[21] & 0xff));
							break;
						}
					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 4: // REAL
					try {
						// Reversed into little-endian order for convert_float.
						byte1[3] = buff[18];
						byte1[2] = buff[19];
						byte1[1] = buff[20];
						byte1[0] = buff[21];
						float valf = (float) convert_float(byte1);

						// Readings of 1e9 or more are ignored; object_data.values keeps its
						// earlier content while the method still returns 0.
						if (Math.abs(valf) < 1E09F)
							object_data.values = valf;

					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}
					break;

				case 5: // DOUBLE
					try {
						byte2[7] = buff[18];
						byte2[6] = buff[19];
						byte2[5] = buff[20];
						byte2[4] = buff[21];
						byte2[3] = buff[22];
						byte2[2] = buff[23];
						byte2[1] = buff[24];
						byte2[0] = buff[25];

						// The double is narrowed to float before the same range test.
						float valf = (float) convert_double(byte2);
						if (Math.abs(valf) < 1E09F)
							object_data.values = valf;

					} catch (Exception e) {
						object_data.error = 2;
						return 2;
					}

					break;

				}

			} else
				object_data.values = 0;

		} catch (RuntimeException iobe) {
			object_data.error = 5;
			ErrorBN = true;
			return 5;
		}
		return 0;
	}

    /**
     * Loads meter's kWh BACnet settings into object_data and reads Present_Value; returns 0 on
     * failure, with error_function set from object_data.error.
     */
    public float read_parameter_KWH_bacnet(int meter) {
        float valor = 0f;
        error_function = 0;
        object_data.bac_add = ip_add_kwh[meter];
        // The configured array itself is handed over, not a copy.
        object_data.objident = objident_kwh[meter];
        object_data.Devport = Devport_kwh[meter];
        object_data.objtype = objtype_kwh[meter];
        object_data.dnet = dnet_kwh[meter];
        object_data.dlen = dlen_kwh[meter];
        object_data.dadr = dadr_kwh[meter];
        object_data.apdu = apdu_kwh[meter];
        object_data.error = 0;
        if (get_object_values() == 0)
            valor = object_data.values;
        error_function = object_data.error;
        return valor;
    }

    /**
     * Same as read_parameter_KWH_bacnet for the meter's kW object.
     */
    public float read_parameter_KW_bacnet(int meter) {
        float valor = 0f;
        error_function = 0;
        object_data.bac_add = ip_add_kw[meter];
        object_data.objident = objident_kw[meter];
        object_data.Devport = Devport_kw[meter];
        object_data.objtype = objtype_kw[meter];
        object_data.dnet = dnet_kw[meter];
        object_data.dlen = dlen_kw[meter];
        object_data.dadr = dadr_kw[meter];
        object_data.apdu = apdu_kw[meter];
        object_data.error = 0;
        if (get_object_values() == 0)
            valor = object_data.values;
        error_function = object_data.error;
        return valor;
    }

    /**
     * Same read for the maximum-demand object configured in the dm_ fields.
     */
    public float read_demand_bacnet() {
        float valor = 0f;
        error_function = 0;
        object_data.bac_add = dm_ip_add_kw;
        object_data.objident = dm_objident_kw;
        object_data.Devport = dm_Devport_kw;
        object_data.objtype = dm_objtype_kw;
        object_data.dnet = dm_dnet_kw;
        object_data.dlen = dm_dlen_kw;
        object_data.dadr = dm_dadr_kw;
        object_data.apdu = dm_apdu_kw;
        object_data.error = 0;
        if (get_object_values() == 0)
            valor = object_data.values;
        error_function = object_data.error;
        return valor;
    }

    /**
     * Writes valor to the demand object; the return value is just the argument, the outcome is
     * only in error_function, which stays 0 when set_object_values skips an unsupported type.
     */
    public float write_demand_bacnet(float valor) {
        error_function = 0;
        object_data.bac_add = dm_ip_add_kw;
        object_data.objident = dm_objident_kw;
        object_data.Devport = dm_Devport_kw;
        object_data.objtype = dm_objtype_kw;
        object_data.dnet = dm_dnet_kw;
        object_data.dlen = dm_dlen_kw;
        object_data.dadr = dm_dadr_kw;
        object_data.apdu = dm_apdu_kw;
        object_data.value_write = valor;
        object_data.error = 0;
        set_object_values();
        error_function = object_data.error;
        return valor;
    }

    /**
     * Fills the 7-byte Modbus TCP header: transaction id 0x0033 (51), protocol 0, length lon
     * big-endian and unit id; lon 6 covers the unit id plus a 5-byte read or write PDU.
     */
    static void build_mbap_header(byte nplc, int lon) {
        mbuffer[0] = 0;
        mbuffer[1] = 0x33;
        mbuffer[2] = 0;    //Protocol Modbus TCP
        mbuffer[3] = 0;
        mbuffer[4] = hi(lon);
        mbuffer[5] = lo(lon);
        // Unit id 0 is replaced by 0xFF (-1 as a signed byte).
        if (nplc == 0)
            mbuffer[6] = -1;
        else
            mbuffer[6] = nplc;
    }

    /**
     * Sends the first total_tcp bytes of mbuffer over a new TCP connection and reads one reply
     * into mbuffer; returns true only for a reply at least as long as its MBAP length field says.
     */
    static Boolean send_modbus_tcp(String IP, int Puerto, int total_tcp) {
        Socket client_socket = null;
        byte[] bytesx = new byte[1024];
        int error_mb;
        try {
            client_socket = new Socket();
            // bind(null) takes an ephemeral local port; connect gives up after 1000 ms.
            client_socket.bind(null);
            client_socket.connect(new InetSocketAddress(IP, Puerto), 1000);//socket de conexion con el server en esa ip y ese puerto
            OutputStream out_client = client_socket.getOutputStream();
            InputStream in_client = client_socket.getInputStream();
            out_client.write(mbuffer, 0, total_tcp);
            out_client.flush();
            // One read only; no read timeout is set, so it waits until the device answers or
            // closes the connection.
            int bytesRec = in_client.read(bytesx);
            if (bytesRec >= 6) {
                // The MBAP length counts the bytes after the first six: a 2-register reply has
                // length 7 and 13 bytes in all.
                int totaltrama = ((bytesx[5] & 0xff) + ((bytesx[4] & 0xff) << 8)) + 6;
                if (bytesRec >= totaltrama) {
                    error_mb = 11;//trama completa
                    // The reply replaces the request in mbuffer from index 0.
                    for (int i = 0; i < bytesRec; i++)
                        mbuffer[i] = bytesx[i];
                } else {
                    error_mb = 103;//Faltan datos de la trama
                }
            } else {
                error_mb = 102;//No hay datos recibidos
            }
            out_client.close();
            in_client.close();
        } catch (IndexOutOfBoundsException e) {
            error_mb = 100;//Excepcion en socket
        } catch (IllegalArgumentException e) {
            error_mb = 100;
        } catch (IOException e) {
            error_mb = 100;
        } finally {
            if (client_socket != null) {
                try {
                    client_socket.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Only a complete frame returns true; the internal codes 100, 102 and 103 are not passed
        // on, and callers see only a failed attempt.
        if (error_mb == 11)
            return true;
        return false;
    }


    /**
     * Modbus CRC-16 over the first cant bytes of dato, kept as two bytes: start 0xFFFF, reflected
     * polynomial 0xA001; returns low byte at index 0 and high byte at index 1.
     */
    static byte[] crc16(byte[] dato, int cant) {
        byte LSB0, LSB1;
        byte[] crc = new byte[2];
        crc[1] = (byte) 0xFF;
        crc[0] = (byte) 0xFF;
        for (int i = 0; i < cant; i++) {
            // XOR with 0 leaves the high byte unchanged; each data byte enters the low byte only.
            crc[1] ^= 0;        // XOR byte into least sig. byte of crc
            crc[0] ^= dato[i];

            for (int j = 0; j < 8; j++) {
                // The pair is shifted right as one 16-bit value: bit 0 of crc[1] moves into bit 7
                // of crc[0].
                LSB1 = (byte) (crc[1] & 0x01);
                LSB0 = (byte) (crc[0] & 0x01);
                crc[1] = (byte) ((crc[1] & 0xff) >> 1);
                crc[0] = (byte) ((crc[0] & 0xff) >> 1);
                if (LSB1 != 0) {
                    crc[0] |= 0x80;
                }
                // When the bit shifted out was 1 the polynomial is applied, 0xA0 to the high byte
                // and 0x01 to the low byte.
                if (LSB0 != 0) {
                    crc[1] ^= 0xA0;
                    crc[0] ^= 0x01;
                }
            }
        }
        // crc[0], the low byte, goes on the wire first, which is the RTU order.
        return crc;
    }

    /**
     * Low byte of a register number or count: 1169 (0x0491) gives 0x91.
     */
    static byte lo(int valor) {
        return (byte) (valor & 0x00ff);
    }

    /**
     * High byte: 1169 (0x0491) gives 0x04.
     */
    static byte hi(int valor) {
        byte y = (byte) ((byte) (valor >> 8) & 0x00ff);
        return y;
    }


    /**
     * Waits for one Modbus RTU reply: every 20 ms it copies in_buffer into readData, feeds new
     * bytes to a frame parser, and stops when a full frame arrived or after about three seconds;
     * the outcome is left in time_out, errorc and bytes.
     */
    static void monitoreo_serie() {
        byte car;
        int i;
        boolean salir, ponlo;
        try {
            boolean despierta = false;
            Date d1 = new Date();
            long tic1 = d1.getTime();
            leidos = 0;
            salir = false;
            int procesados = 0;
            do {
                Thread.sleep(20);
                // The whole received part of in_buffer is copied on each pass; leidos is its
                // length.
                if (pointer_buffer > 0) {
                    for (i = 0; i < pointer_buffer; i++)
                        readData[i] = in_buffer[i];
                    leidos = pointer_buffer;
                }
                ponlo = true;
                // Only bytes not parsed yet, from procesados on, go through the frame state
                // machine.
                for (i = procesados; i < leidos; i++) {
                    if (ponlo)
                        ponlo = false;
                    car = readData[i];
                    // First byte of a frame: the slave address.
                    if (nueva_com) {
                        total_byte = 0;
                        cont_tramax = len_trama = 0;
                        len_check = true;
                        trama = true;
                        nueva_com = false;
                        bytes[cont_tramax] = car;
                    } else {
                        if (trama) {
                            cont_tramax++;
                            if (cont_tramax > 1024)
                                cont_tramax = 1024;
                            bytes[cont_tramax] = car;
                            // Replies to functions 5, 6, 15 and 16 are 8 bytes: six counted after
                            // index 1, so indexes 0-7, with the CRC over bytes 0-5 and stored in
                            // 6-7.
                            if (cont_tramax == 1 && (car == 5 || car == 6 || car == 16 || car == 15)) {
                                len_trama = total_byte = 6;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 1 && (car & 0x80) != 0) {
                                len_trama = total_byte = 3;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 2 && len_check) {
                                len_trama = car + 2;
                                total_byte = car + 3;
                                cont_bytes = 0;
                            } else if ((cont_tramax > 2) || !len_check) {
                                cont_bytes++;
                                // Once len_trama bytes have followed the header the frame is
                                // complete and later bytes are not stored.
                                if (cont_bytes == len_trama) {
                                    trama = false;
                                    despierta = true;
                                }
                            }
                        }
                    }
                }
                procesados = leidos;
                // The CRC covers the first total_byte bytes; the two bytes after them are the
                // received CRC, low byte first.
                if (despierta) {
                    byte[] w = crc16(bytes, total_byte);
                    if (bytes[total_byte] == w[0] && bytes[total_byte + 1] == w[1])
                        errorc = false;
                    time_out = false;
                    salir = true;
                } else {
                    Date d11 = new Date();
                    // Whole seconds must exceed 2, so the wait ends about 3 s after it started.
                    if (((d11.getTime() - tic1) / 1000) > 2)
                        salir = true;
                }
            } while (!salir);
        } catch (RuntimeException | InterruptedException e) {
            //ignore
        }
    }


    //monitoreo del fifo
    void monitoreo_serie_usb() {
        byte car;
        int i;
        boolean salir, ponlo;
        try {
            boolean despierta = false;
            Date d1 = new Date();
            long tic1 = d1.getTime();
            leidos = 0;
            salir = false;
            do {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    //ignore
                }

                if (iavailable > 0) {

                    if (iavailable > 512)
                        iavailable = 512;

                } //fin si almenos un dato

                ponlo = true;
                for (i = 0; i < leidos; i++) {
                    if (ponlo)
                        ponlo = false;
                    car = readData[i];
                    if (nueva_com) {
                        total_byte = 0;
                        cont_tramax = len_trama = 0;
                        len_check = true;
                        trama = true;
                        nueva_com = false;
                        bytes[cont_tramax] = car;
                    } else {
                        if (trama) {
                            cont_tramax++;
                            if (cont_tramax > 1024)
                                cont_tramax = 1024;
                            bytes[cont_tramax] = car;
                            if (cont_tramax == 1 && (car == 5 || car == 6 || car == 16 || car == 15)) {
                                len_trama = total_byte = 6;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 1 && (car & 0x80) != 0) {
                                len_trama = total_byte = 3;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 2 && len_check) {
                                len_trama = car + 2;
                                total_byte = car + 3;
                                cont_bytes = 0;
                            } else if ((cont_tramax > 2) || !len_check) {
                                cont_bytes++;
                                if (cont_bytes == len_trama) {
                                    trama = false;
                                    despierta = true;
                                }
                            }
                        }
                    }
                }
                if (despierta) {
                    byte[] w = crc16(bytes, total_byte);
                    if (bytes[total_byte] == w[0] && bytes[total_byte + 1] == w[1])
                        errorc = false;
                    time_out = false;
                    salir = true;
                } else {
                    Date d11 = new Date();
                    if (((d11.getTime() - tic1) / 1000) > 2)
                        salir = true;
                }
            } while (!salir);
        } catch (RuntimeException e) {
            //ignore
        }
    }

    /**
     * Opens /dev/ttyS2 at vel baud and starts ReadThread; com_232 records whether this worked, and
     * Sample_Task calls this again while it is false.
     */
    public void init_com() {
        try {
            // Only the baud rate is passed; parity and StopBits from the configuration are not
            // used here.
            mSerialPort = new SerialPort(new File("/dev/ttyS2"), vel, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
            // Set only after the reader thread has started.
            com_232 = true;
        } catch (SecurityException | IOException | InvalidParameterException e) {
            com_232 = false;
        }

    }

    /**
     * Sets defaults for every meter, demand and 36-channel setting, creates the error, URL and
     * history entry objects, and creates EnergyDir if missing; read_modbus and read_data overwrite
     * these later.
     */
    void init_config() {
        int i, j;
        try {

            // The log file name carries the start time in the MM_dd_yyyy_HHmm pattern, so each
            // start writes a new tracer file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HHmm");
            String date = dateFormat.format(new Date());
            String TracerFileT = "tracer_" + date + ".log";
            FILE_TRACER = new File(EnergyDir, TracerFileT);


            for (i = 0; i < 8; i++) {
                numplc[i] = 0;
                // Defaults: start register 0x102 for kWh and 0x104 for kW, float format 2,
                // function 3, factors 1 and 65536, and four registers with base 10000 for format
                // 4.
                iniadd_kwh[i] = 0x102;
                df_kwh[i] = 2;
                fr_kwh[i] = 0;
                mt1_kwh[i] = 1f;
                mt2_kwh[i] = 65536f;
                of_kwh[i] = 0f;
                aw_kwh[i] = 4;
                mod_kwh[i] = 10000f;
                iniadd_kw[i] = 0x104;
                df_kw[i] = 2;
                fr_kw[i] = 0;
                mt1_kw[i] = 1f;
                mt2_kw[i] = 65536f;
                of_kw[i] = 0f;
                enabled_kw[i] = 0;
                max_consumo[i] = 0f;
                filter_day[i] = 0;
                filter_hour[i] = 0;


                for (j = 0; j < 31; j++) {
                    objname_kw[i][j] = 0;
                    objname_kwh[i][j] = 0;
                }
                for (j = 0; j < 4; j++) {
                    objident_kw[i][j] = 0;
                    objident_kwh[i][j] = 0;
                }
                objtype_kw[i] = 0;
                objtype_kwh[i] = 0;
                // 0x0200 is port 512.
                Devport_kw[i] = 0x0200;
                Devport_kwh[i] = 0x0200;

                dnet_kwh[i] = 0;
                dlen_kwh[i] = 0;
                apdu_kwh[i] = 1024;
                dadr_kwh[i] = 0;
                dnet_kw[i] = 0;
                dlen_kw[i] = 0;
                apdu_kw[i] = 1024;
                dadr_kw[i] = 0;
                ip_add_kw[i] = "";
                ip_add_kwh[i] = "";
                // Meters default to protocol 2 (BACnet); the demand source and the 36-channel
                // meter default to 1 (Modbus TCP).
                prot_kw[i] = 2;
                prot_kwh[i] = 2;


            }
            for (j = 0; j < 31; j++) {
                dm_objname_kw[j] = 0;
            }
            for (j = 0; j < 4; j++) {
                dm_objident_kw[j] = 0;
            }
            dm_objtype_kw = 0;
            dm_Devport_kw = 0x200;
            Devport_wn = 0x200;
            dm_ip_add_kw = "";
            ip_add_wn = "";
            dm_dnet_kw = 0;
            dm_dlen_kw = 0;
            dm_apdu_kw = 1024;
            dm_dadr_kw = 0;

            dm_prot_kw = 1;
            prot_wn = 1;

            // Log entries must exist before put_errors can store messages, so main_program calls
            // this before its first log line.
            for (i = 0; i < 30; i++)
                errordata[i] = new errorcodes();

            for (i = 0; i < 5; i++)
                urls[i] = new turls();

            //obj de horas/dias/minutosconsumo
            for (i = 0; i < 8; i++) {
                // The history arrays hold null until these entries are created; read_data,
                // write_data and the fill methods all rely on them.
                for (j = 0; j < 128; j++) {
                    hour_energy[i][j] = new time_values();
                    hour_energy[i][j].tiempo = 0;
                    hour_energy[i][j].valor = 0f;
                }
            }

            for (i = 0; i < 8; i++) {
                for (j = 0; j < 64; j++) {
                    day_energy[i][j] = new time_values();
                    day_energy[i][j].tiempo = 0;
                    day_energy[i][j].valor = 0f;
                }
            }

            for (i = 0; i < 8; i++) {
                for (j = 0; j < 250; j++) {
                    demand_energy[i][j] = new time_values();
                    demand_energy[i][j].tiempo = 0;
                    demand_energy[i][j].valor = 0f;
                }
            }
            // A null EnergyDir raises NullPointerException here, caught below.
            if (!EnergyDir.exists())
                EnergyDir.mkdirs();
        } catch (NullPointerException | IllegalArgumentException e) {
            //ignore
        } catch (RuntimeException e) {
            //ignore
        }
    }

    /**
     * Resets the RTU parser before a request: the next byte starts a new frame, and time_out and
     * errorc stay true until a complete, CRC-valid reply clears them.
     */
    static void limpia_com() {
        errorc = true;
        total_byte = 0;
        len_trama = 0;
        nueva_com = true;
        cont_tramax = 0;
        trama = false;
        time_out = true;
        // The next reply is written from in_buffer[0], so monitoreo_serie finds it at readData[0].
        pointer_buffer = 0;
    }

    /**
     * Clears the receive state before writing so that reply bytes are not mixed with earlier data.
     * It writes cant bytes from index 0 and then waits 50 ms.
     */
    static void send_pack(byte[] buffer, int cant) {
        try {
            limpia_com();
            mOutputStream.write(buffer, 0, cant);
            Thread.sleep(50);
        } catch (IOException | InterruptedException e) {
            //ignore
        }
    }


    /**
     * Reads holding register 0x04C4 (1220) of slave 1 over RTU and returns it in tenths;
     * error_function reports the outcome.
     */
    public float read_frecuency_test() {
        float valor = 0f;
        int w1;
        int salir, retry, offset, length_;
        try {
            error_function = 0;
            salir = retry = 0;
            mbuffer[0] = 1;
            mbuffer[1] = 3;
            offset = 0x04C4;
            length_ = 0x0001;
            mbuffer[2] = hi(offset);
            mbuffer[3] = lo(offset);
            mbuffer[4] = hi(length_);
            mbuffer[5] = lo(length_);
            // CRC of the six request bytes goes into bytes 6-7, low byte first.
            byte[] c = crc16(mbuffer, 6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];
            do {
                send_pack(mbuffer, 8);
                monitoreo_serie();
                if (time_out) {
                    // The third timeout ends with code 1 and a result of 0.
                    if (++retry > 2) {
                        error_function = 1;//time out
                        return valor;
                    }
                } else
                    salir = 1;
            } while (salir == 0);
            if (errorc) {
                error_function = 2;
            } else {
                if ((bytes[1] & 0x80) != 0)
                    error_function = 3;
                else {
                    int nbyte = 3;
                    if (bytes[0] != 1)
                        error_function = 4;
                    else if (bytes[1] != 3)
                        error_function = 5;
                    else {
                        // The register is big-endian: 02 58 is 600, returned as 60.0.
                        w1 = (bytes[nbyte + 1] & 0xff) + ((bytes[nbyte] & 0xff) << 8);
                        valor = w1 * 0.1f;
                    }
                }
            }
        } catch (RuntimeException e) {
            error_function = 7; //Excepcion
        }
        return valor;
    } 
	
    /**
     * Reads the frequency register 1220 of the 36-channel meter and returns it in tenths; prot_wn
     * 1 uses Modbus TCP, every other value serial RTU.
     */
    public float read_frecuency(){
    	int val;
    	
    	if(prot_wn ==1) 
    		return read_frecuency_tcp();
		else {
		   try{
    	 	error_function=0;int retry =0; int salir=0;		
    		if(!wn_defined)
    			error_function=10;
    		else{
               mbuffer[0] = wn_add;
               mbuffer[1] = 3;
               mbuffer[2] = hi(1220);
               mbuffer[3] = lo(1220);
               mbuffer[4] = hi(1);
               mbuffer[5] = lo(1);
               byte []c=crc16(mbuffer,6);
               mbuffer[6] = c[0];
               mbuffer[7] = c[1];


     				do {
     		           send_pack(mbuffer,8);
     				   monitoreo_serie();
     					if (time_out){
     						retry ++;
     						if(retry>2)
     						{
     							error_function = 1;    // Error de TIMEOUT
     							return 0;
     						}
     					}else
     						salir=1;
     				}while(salir ==0);
     				
     	   
     				// Checks run in order CRC, exception bit, slave address, function code; the
     				// first failing check sets the code and the method returns 0.
     				if (errorc == true) error_function = 2;    // Error de CRC
     				else
     				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
     				else
     				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
     				 else
     					 if (bytes[1] !=3) error_function = 5;    // error de datos
     					 else{
     						 val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
     						 return (float)val*0.1f;
     					 }
    	                   	
    		}
		   }
		   	 catch (RuntimeException rte) {
				error_function=7;
			}    		   		
    }
    return 0;		
	}
	//---------------------------------------------------------------------------	

    public float read_float(int dir){
	// Reads two holding registers starting at dir (without the -1 that read_word and read_dword
	// apply) from the 36-channel meter and returns them as a big-endian float.
	int val;
	if(prot_wn ==1) return read_float_tcp(dir);
	else{
	   try{
	 	error_function=0;int retry =0; int salir=0;		
		if(!wn_defined)
			error_function=10;
		else{
           mbuffer[0] = wn_add;
           mbuffer[1] = 3;
           mbuffer[2] = hi(dir);
           mbuffer[3] = lo(dir);
           mbuffer[4] = hi(2);
           mbuffer[5] = lo(2);
           byte []c=crc16(mbuffer,6);
           mbuffer[6] = c[0];
           mbuffer[7] = c[1];
           

 				do {
 		           send_pack(mbuffer,8);
 				   monitoreo_serie();
 					if (time_out){
 						retry ++;
 						if(retry>2)
 						{
 							error_function = 1;    // Error de TIMEOUT
 							return 0;
 						}
 					}else
 						salir=1;
 				}while(salir ==0);
 				
 	   
 				if (errorc == true) error_function = 2;    // Error de CRC
 				else
 				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
 				else
 				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
 				 else
 					 if (bytes[1] != 3) error_function = 5;    // error de datos
 					 else{
 						 // Big-endian float: 42 48 00 00 gives 50.0.
 						 val=(bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF));
 						 float vs=Float.intBitsToFloat(val);
 						 // Values of 1e12 or more are rejected with code 6.
 						 if(Math.abs(vs)<1000000000000f)
 							 return vs;
 						 error_function=6;
 					 }
	                   	
		}
	   }
	   	 catch (RuntimeException rte) {
			error_function=7;
		}    		
    	
    }
    

    return 0;		
	}	
	
    /**
     * Reads two registers at one-based number dir from the 36-channel meter as a 32-bit count, low
     * word first, returned as float.
     */
    public float read_dword(int dir){
    	float val;
    	
    	if(prot_wn ==1) 
    		return read_dword_tcp(dir);
		else {
		   try{
    	 	error_function=0;int retry =0; int salir=0;		
    		if(!wn_defined)
    			error_function=10;
    		else{
               mbuffer[0] = wn_add;
               mbuffer[1] = 3;
               // dir is a one-based register number; the request addresses dir-1.
               mbuffer[2] = hi(dir-1);
               mbuffer[3] = lo(dir-1);
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               byte []c=crc16(mbuffer,6);
               mbuffer[6] = c[0];
               mbuffer[7] = c[1];


     				do {
     		           send_pack(mbuffer,8);
     				   monitoreo_serie();
     					if (time_out){
     						retry ++;
     						if(retry>2)
     						{
     							error_function = 1;    // Error de TIMEOUT
     							return 0;
     						}
     					}else
     						salir=1;
     				}while(salir ==0);
     				
     	   
     				if (errorc == true) error_function = 2;    // Error de CRC
     				else
     				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
     				else
     				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
     				 else
     					 if (bytes[1] != 3) error_function = 5;    // error de datos
     					 else{
     						 // The first register is the low word: registers 0x0001 and 0x0002
     						 // give 1 + 2*65536 = 131073.
     						 val=((bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100)+
     						     (65536.0f*((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100));
     						 return val;
     					 }
    	                   	
    		}
		   }
		   	 catch (RuntimeException rte) {
				error_function=7;
			}    		   		
    }
    

    return 0;		
	}	

	
	   
	    
    /**
     * Reads one register at one-based number dir from the 36-channel meter as an unsigned value
     * 0-65535.
     */
    public float read_word(int dir){
	int val;
	if(prot_wn ==1) return read_word_tcp(dir);
	else{
		int retry =0; int salir=0;	
	   try{
		error_function=0;
		if(!wn_defined)
			error_function=10;
		else{
           mbuffer[0] = wn_add;
           mbuffer[1] = 3;
           mbuffer[2] = hi(dir-1);
           mbuffer[3] = lo(dir-1);
           mbuffer[4] = hi(1);
           mbuffer[5] = lo(1);
           byte []c=crc16(mbuffer,6);
           mbuffer[6] = c[0];
           mbuffer[7] = c[1];

 				do {
 		           send_pack(mbuffer,8);
 				   monitoreo_serie();
 					if (time_out){
 						retry ++;
 						if(retry>2)
 						{
 							error_function = 1;    // Error de TIMEOUT
 							return 0;
 						}
 					}else
 						salir=1;
 				}while(salir ==0);
 				
 	   
 				if (errorc == true) error_function = 2;    // Error de CRC
 				else
 				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
 				else
 				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
 				 else
 					 if (bytes[1] != 3) error_function = 5;    // error de datos
 					 else{
 						 val=((bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100);
 						 return val;
 					 }
	                   	
		}
	   }
	   	 catch (RuntimeException rte) {
			error_function=7;
		}    		   		
	
	
 }
	

   return 0;		
	}	
	
	
    /**
     * Reads the maximum-demand source: protocol 1 via read_demand_tcp, 2 via read_demand_bacnet,
     * otherwise over RTU using dm_df_kw and the dm_ scale factors.
     */
    public float read_demand(){
    	 float val=0;
    	if(dm_prot_kw ==1) 
    		return read_demand_tcp();
    	else
    		if(dm_prot_kw ==2)
    			return read_demand_bacnet();
    	else{
    	   int retry =0; int salir=0;			
		   try{
    	 	error_function=0;
            mbuffer[0] = dm_direccion;
            if(dm_fr_kw ==0)
              mbuffer[1] = 3;
            else
              mbuffer[1] = 4;
          
            mbuffer[2] = hi(dm_iniadd_kw);
            mbuffer[3] = lo(dm_iniadd_kw);
            // Formats 1-3 need two registers, format 0 one.
            if(dm_df_kw ==1 || dm_df_kw==2 || dm_df_kw==3){
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               
            }
            else
            {
            	mbuffer[4] = hi(1);
                mbuffer[5] = lo(1);

            }

            byte []c=crc16(mbuffer,6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];

  				do {
  		           send_pack(mbuffer,8);
  				   monitoreo_serie();
  					if (time_out){
  						retry ++;
  						if(retry>2)
  						{
  							error_function = 1;    // Error de TIMEOUT
  							return 0;
  						}
  					}else
  						salir=1;
  				}while(salir ==0);
  				
  	   
  				if (errorc == true) error_function = 2;    // Error de CRC
  				else
  				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
  				else
  				  if (bytes[0] != dm_direccion) error_function = 4;    // error de respuesta
  				 else{
  					 if(dm_fr_kw ==0){
  						 if (bytes[1] != 3) {error_function = 5; return 0;}    // error de datos
  					 }
  					else {
  						if (bytes[1] != 4) {error_function = 5; return 0;}    // error de datos
  					}
  					 switch (dm_df_kw){
                				  // Example: register 1234 with mt1 0.1 and offset 0 gives 123.4.
                				  case 0:  {val=(bytes[4]&0xFF)+((bytes[3]&0xFF)*0x100);
                				            val=val*dm_mt1_kw+dm_of_kw;
                				            break; }
                				 
                				  // Example with the defaults mt1 1 and mt2 65536: registers
                				  // 0x0001 and 0x0002 give 131073.
                				  case 1: {val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
                	            	         val=val*dm_mt1_kw;
                	            	         val=((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100)*dm_mt2_kw+val;
                	            	         val=val+dm_of_kw;
                	            	         break;  }
                			
                				  case 2:{
                					   	     // Formats 2 and 3 ignore the factors and the offset.
                					   	     int intf=bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF);
                					   		 val=Float.intBitsToFloat(intf);
                					   		 break; }
                				  case 3:{
                	            	   // Format 3 takes the bytes in reverse order: 00 00 48 42
                	            	   // gives 50.0.
                	            	   int intf=bytes[6]*0x1000000 + (bytes[5]&0xFF)*0x10000+(bytes[4]&0xFF)*0x100+(bytes[3]&0xFF);
                	            	   val=Float.intBitsToFloat(intf);
                	            	   break; }
                				 }
  	                     
  					 	
  					// Out-of-range values return 0 with code 6; a format other than 0-3 leaves val
  					// at 0.
  					if(Math.abs(val)<1000000000000f)
  						return val;
  					error_function=6;
  					return 0;

  			    }
    		}
		   catch (RuntimeException rte) {
			        error_function=7;
		           }		
    		    
   }
    return 0;
 }		
    
    /**
     * Reads meter PAR's demand (kW) channel: protocol 1 via TCP, 2 via BACnet, otherwise RTU with
     * the same decoding as read_demand but the meter's own settings.
     */
    public float read_parameter_KW(int PAR){
	    float val=0;
    	// Protocol per meter: 1 TCP, 2 BACnet, anything else serial RTU.
    	if(prot_kw[PAR] ==1) 
    		return read_parameter_KW_tcp(PAR);
    	else
    		if(prot_kw[PAR] ==2)
    			return read_parameter_KW_bacnet(PAR);
    	else{
    	   int retry =0; int salir=0;			
		   try{
    	 	error_function=0;
            mbuffer[0] = numplc[PAR];
            if(fr_kw[PAR] ==0)
              mbuffer[1] = 3;
            else
              mbuffer[1] = 4;
          
            mbuffer[2] = hi(iniadd_kw[PAR]);
            mbuffer[3] = lo(iniadd_kw[PAR]);
            if(df_kw[PAR] ==1 || df_kw[PAR]==2 || df_kw[PAR]==3){
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               
            }
            else
            {
            	mbuffer[4] = hi(1);
                mbuffer[5] = lo(1);

            }

            byte []c=crc16(mbuffer,6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];

  				do {
  		           send_pack(mbuffer,8);
  				   monitoreo_serie();
  					if (time_out){
  						retry ++;
  						if(retry>2)
  						{
  							error_function = 1;    // Error de TIMEOUT
  							return 0;
  						}
  					}else
  						salir=1;
  				}while(salir ==0);
  				
  	   
  				if (errorc == true) error_function = 2;    // Error de CRC
  				else
  				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
  				else
  				  if (bytes[0] != numplc[PAR]) error_function = 4;    // error de respuesta
  				 else{
  					 if(fr_kw[PAR] ==0){
  						 if (bytes[1] != 3) {error_function = 5; return 0;}    // error de datos
  					 }
  					else {
  						if (bytes[1] != 4) {error_function = 5; return 0;}    // error de datos
  					}
  					 switch (df_kw[PAR]){
                				  case 0:  {val=(bytes[4]&0xFF)+((bytes[3]&0xFF)*0x100);
                				            val=val*mt1_kw[PAR]+of_kw[PAR];
                				            break; }
                				 
                				  case 1: {val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
                	            	         val=val*mt1_kw[PAR];
                	            	         val=((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100)*mt2_kw[PAR]+val;
                	            	         val=val+of_kw[PAR];
                	            	         break;  }
                			
                				  case 2:{
                					   	     int intf=bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF);
                					   		 val=Float.intBitsToFloat(intf);
                					   		 break; }
                				  case 3:{
                	            	   int intf=bytes[6]*0x1000000 + (bytes[5]&0xFF)*0x10000+(bytes[4]&0xFF)*0x100+(bytes[3]&0xFF);
                	            	   val=Float.intBitsToFloat(intf);
                	            	   break; }
                				 }
  	                     
  					 	
  					if(Math.abs(val)<1000000000000f)
  						return val;
  					error_function=6;
  					return 0;

  			    }
    		}
		   catch (RuntimeException rte) {
			        error_function=7;
		           }		
    		    
   }
    return 0;
 }		

    	
   	 /**
   	  * Modbus TCP form of read_float: two registers at dir from the 36-channel meter, big-endian
   	  * float, up to five connection attempts.
   	  */
   	 public float read_float_tcp(int dir){
		 int val;
		 int salir=0;int retry=0;
                  
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir);
  			           mbuffer[IndexPDU + 2] = lo(dir);
  			           mbuffer[IndexPDU + 3] = hi(2);
  			           mbuffer[IndexPDU + 4] = lo(2);
  			   		    // A false from send_modbus_tcp counts as one attempt; the fifth failure
  			   		    // ends with code 1.
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			// The transaction id must be 0x33, the value build_mbap_header sends.
  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									// In the reply PDU the function sits at IndexPDU, the byte
  									// count at +1 and the data from +2.
  									val=(mbuffer[IndexPDU+2] * 0x1000000 + (mbuffer[IndexPDU+3]&0xFF) * 0x10000 + (mbuffer[IndexPDU+4]&0xFF) * 0x100 + (mbuffer[IndexPDU+5]&0xFF));
  									float vs=Float.intBitsToFloat(val);
  									if(Math.abs(vs)<1000000000000f)
  									return vs;
  									error_function=6;
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

	}
	  
       /**
        * Modbus TCP form of read_dword: two registers at dir-1, low word first.
        */
       public float read_dword_tcp(int dir){
   
	        int salir=0;int retry=0;
            float val;	                  
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir-1);
  			           mbuffer[IndexPDU + 2] = lo(dir-1);
  			           mbuffer[IndexPDU + 3] = hi(2);
  			           mbuffer[IndexPDU + 4] = lo(2);
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									val=  ((mbuffer[IndexPDU+2]&0xFF)*0x100+(mbuffer[IndexPDU+3]&0xFF))+
  											65536.0f*((mbuffer[IndexPDU+4]&0xFF)*0x100+(mbuffer[IndexPDU+5]&0xFF));
  									return val;							
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

	}
	  

    /**
     * Modbus TCP form of read_frecuency: register 1220 in tenths.
     */
    public float read_frecuency_tcp(){
       int salir=0;int retry=0;
       float val;

	  try{
         error_function=0;
         if(!wn_defined)
		 	    error_function=10;
		  else{

			         do{
			           build_mbap_header(wn_add, 6);
			           mbuffer[IndexPDU] = 3;
			           mbuffer[IndexPDU + 1] = hi(1220);
			           mbuffer[IndexPDU + 2] = lo(1220);
			           mbuffer[IndexPDU + 3] = hi(1);
			           mbuffer[IndexPDU + 4] = lo(1);
			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
			   		    {
			   	       			retry ++;
			   	 					if(retry>=5){
			   	 						error_function = 1;    // Error de TIMEOUT
			   	 						return 0;
			   	 					}
			   	 				}else salir =1;
			   	 			 
			   	 		}while (salir == 0);

			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
			   			  error_function=4;    // error de respuesta
			   			 else{					
			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
			   					 error_function = 3;
			   				 }
			   				 else						
			   					 if (mbuffer[IndexPDU] != 3)
			   						 error_function = 5;    // error de datos
			   					 else{
			   						  val=(mbuffer[IndexPDU+2]&0xFF)*0x100 + (mbuffer[IndexPDU+3]&0xFF);
			   						  
			   						  return val*0.1f;
									}   	
			   			 }
			   					   	
			   		}
  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

}
	  

	    
   	 /**
   	  * Modbus TCP form of read_word: one register at dir-1, unsigned.
   	  */
   	 public float read_word_tcp(int dir){
		  int salir=0;int retry=0;
          float val;		 
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir-1);
  			           mbuffer[IndexPDU + 2] = lo(dir-1);
  			           mbuffer[IndexPDU + 3] = hi(1);
  			           mbuffer[IndexPDU + 4] = lo(1);
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									val=  ((mbuffer[IndexPDU+2]&0xFF)*0x100+(mbuffer[IndexPDU+3]&0xFF));
  									
  									return val;							
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;
}

	
	/**
	 * Modbus TCP form of read_demand, using the dm_ settings and formats 0-3.
	 */
	public float read_demand_tcp()
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        do	{
	            build_mbap_header(dm_direccion,6);
	            if (dm_fr_kw==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            lon=1;
	            if (dm_df_kw==1 || dm_df_kw==2 || dm_df_kw==3) 
	            	lon=2;
	            mbuffer[IndexPDU+1]=hi(dm_iniadd_kw);
	            mbuffer[IndexPDU+2]=lo(dm_iniadd_kw);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(dm_ip_add_kw,dm_Devport_kw,IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        // 51 equals the transaction id 0x33 sent in the header.
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=3;
	            else {
	                if (dm_fr_kw==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                else { 
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=5; return valor; 
	                	} 
	                }
	                vs=0.0f;
	                switch(dm_df_kw) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        vs=w1*dm_mt1_kw+dm_of_kw;
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        vs=w1*dm_mt1_kw+w2*dm_mt2_kw+dm_of_kw;
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    default:
	                    	break;
	                }
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}

	
	/**
	 * Modbus TCP form of read_parameter_KW for the meter's kW channel.
	 */
	public float read_parameter_KW_tcp(int meter)
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        do	{
	            build_mbap_header(numplc[meter],6);
	            if (fr_kw[meter]==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            lon=1;
	            if (df_kw[meter]==1 || df_kw[meter]==2 || df_kw[meter]==3) 
	            	lon=2;
	            mbuffer[IndexPDU+1]=hi(iniadd_kw[meter]);
	            mbuffer[IndexPDU+2]=lo(iniadd_kw[meter]);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(ip_add_kw[meter],Devport_kw[meter],IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=3;
	            else {
	                if (fr_kw[meter]==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                else { 
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                vs=0.0f;
	                switch(df_kw[meter]) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        vs=w1*mt1_kw[meter]+of_kw[meter];
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        vs=(w1&0xffff)*mt1_kw[meter]+(w2&0xffff)*mt2_kw[meter]+of_kw[meter];
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        vs=Float.intBitsToFloat(bicci);	
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    default:
	                    	break;
	                }
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}
	
	
	/**
	 * Modbus TCP read of the meter's kWh counter: like read_parameter_KW_tcp, but format 0 is
	 * signed, format 4 reads aw_kwh registers, and an exception reply sets code 2 and a wrong
	 * function code 3.
	 */
	public float read_parameter_KWH_tcp(int meter)
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int w3;
		int w4;
		int w5;
		int w6;
		int w7;
		int w8;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        do	{
	            build_mbap_header(numplc[meter],6);
	            if (fr_kwh[meter]==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            lon=1;
	            if (df_kwh[meter]==1 || df_kwh[meter]==2 || df_kwh[meter]==3)
	            	lon=2;
	            else if (df_kwh[meter]==4)
	            	lon=aw_kwh[meter];
	            mbuffer[IndexPDU+1]=hi(iniadd_kwh[meter]);
	            mbuffer[IndexPDU+2]=lo(iniadd_kwh[meter]);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(ip_add_kwh[meter],Devport_kwh[meter],IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=2;
	            else {
	                if (fr_kwh[meter]==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=3; 
	                		return valor; 
	                	} 
	                }
	                else {
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=3; 
	                		return valor; 
	                	} 
	                }
	                vs=0.0f;
	                switch(df_kwh[meter]) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	// signed 16-bit register
	                    	w1=(short)((mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8));
	                        vs=w1*mt1_kwh[meter]+of_kwh[meter];
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        vs=(w1&0xffff)*mt1_kwh[meter]+(w2&0xffff)*mt2_kwh[meter]+of_kwh[meter];
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 4:
	                    	// value spread over aw_kwh[meter] registers, each weighted by a power of mod_kwh[meter]
	                    	nbyte=IndexPDU+2;
	                    	switch(aw_kwh[meter]) {
		        	            case 2 : 
		                        	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		        	                w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		        	                // Example with base 10000: registers 1234 and 5 give 1234 +
		        	                // 5*10000 = 51234.
		        	                vs=w1+w2*mod_kwh[meter];
		        	                break;	
		      	                case 3 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		        	                w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		        	                w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		        	                // Example with base 10000: 1234, 5678, 9 give 1234 +
		        	                // 56,780,000 + 900,000,000 = 956,781,234 before float
		        	                // rounding.
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	            	case 4 :
		      	            		w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	                case 5 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	                case 6 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
		    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
		    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		    	                	break;
		      	                case 7 :
								w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
	    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
	    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
	    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
	    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
	    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
	    	                	w7=(mbuffer[nbyte+13] & 0xff)+((mbuffer[nbyte+12] & 0xff)<<8);
	    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
	    	                	break;
	      	                case 8 :
	    	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
	    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
	    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
	    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
	    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
	    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
	    	                	w7=(mbuffer[nbyte+13] & 0xff)+((mbuffer[nbyte+12] & 0xff)<<8);
	    	                	w8=(mbuffer[nbyte+15] & 0xff)+((mbuffer[nbyte+14] & 0xff)<<8);
	    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w8*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
	    	                    break;
	    	                default:
	    	                	break;
	                    	}
	                        // The offset is added after the sum; an aw_kwh outside 2-8 leaves vs
	                        // at 0, so the result is the offset alone.
	                        vs+=of_kwh[meter];
	                        break;
	                    default:
	                    	break;
	            		}
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}
	


	
	/**
	 * Writes one register of the demand meter over Modbus TCP with function 6; returns 0 ok, 1
	 * after five failed connections, 4 wrong transaction id, 3 exception reply, 6 runtime error.
	 */
	static public int write_plc_tcp(int registro, int valor)
	{
	    int salir,reintenta;
		try	{
     	    int el;
     	    el=0;
     	    reintenta=0;
     	    salir=0;
	        do	{
	            build_mbap_header(dm_direccion,6); 
	            mbuffer[IndexPDU]=6;
	            // registro is one-based; the request addresses registro-1.
	            mbuffer[IndexPDU+1]=hi(registro-1);
	            mbuffer[IndexPDU+2]=lo(registro-1);
	            mbuffer[IndexPDU+3]=hi(valor);
	            mbuffer[IndexPDU+4]=lo(valor);
	            if (!send_modbus_tcp(dm_ip_add_kw,dm_Devport_kw,IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	el=1;
						return(el);
	                } 
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        // Only the transaction id and the exception bit are checked, not the echoed register
	        // or value.
	        int w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	el=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	el=3;
	        return(el);
		}
        catch (RuntimeException e) {
        	return(6);
        }
	}
	
	/**
	 * Reads the meter's kWh counter: protocol 1 via TCP, 2 via BACnet, otherwise RTU with the
	 * formats of read_parameter_KWH_tcp and up to three sends.
	 */
	public float read_parameter_KWH(int meter)
	{
		if(prot_kwh[meter]==1){return(read_parameter_KWH_tcp(meter));}
		if(prot_kwh[meter]==2){return(read_parameter_KWH_bacnet(meter));}
		int cuantos;
		boolean salir=false;
		int reintentos=0;
		byte[] c;
		try{
		error_function=0;
		mbuffer[0]= numplc[meter];
		if(fr_kwh[meter]==0){mbuffer[1]=0x03;}
		else{mbuffer[1]=0x04;}
		int offset=iniadd_kwh[meter];
		cuantos=1;
		// One register by default, two for formats 1-3, aw_kwh for format 4.
		if((df_kwh[meter]==1)||(df_kwh[meter]==2)||(df_kwh[meter]==3)){cuantos=2;}
		if(df_kwh[meter]==4){cuantos= aw_kwh[meter];}
		mbuffer[2]=hi(offset);
		mbuffer[3]=lo(offset);
		mbuffer[4]=hi(cuantos);
		mbuffer[5]=lo(cuantos);
		c=crc16(mbuffer,6);
		mbuffer[6]=c[0];
		mbuffer[7]=c[1];
		do
		{
			send_pack(mbuffer, 8);
		    monitoreo_serie();
		    if(time_out){
		    	reintentos++;
		        if(reintentos>2){error_function=1;return(0);}
		    }
		    else{salir=true;}
		}
		while(salir==false);
		    
		    if(errorc)
		    	error_function=2;
		    else
		    {  if((bytes[1]& 0x80)!=0)
		    	error_function=3;
		    	else
		    	{	if(bytes[0]!=numplc[meter])
		    		error_function=4;
		    		else
		    		{   if(fr_kwh[meter]==0)
		    				{ if (bytes[1]!=3){error_function=5;return(0);} }
		    			else
		    				{ if (bytes[1]!=4){error_function=5;return(0);} }
		    			 int nbyte=3;
		    			 float vs=0;
		    			 switch(df_kwh[meter])
		    			 {
		    			 case 0:
		    			 {
		    				 int w1=0;
		    				 // nbyte 3 is the first data byte, after address, function and byte
		    				 // count.
		    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
		    				 vs=w1*mt1_kwh[meter]+of_kwh[meter];
		    				 break;
		    			 }
		    			 case 1:
		    			 {
		    				 int w1=0,w2=0;
		    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
		    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
		    				 vs=(w1&0xffff)*mt1_kwh[meter]+(w2&0xffff)*mt2_kwh[meter]+of_kwh[meter];
		    				 break;
		    				 
		    			 }
		    			 case 2:
		    			 {
		    				 int intbits=bytes[nbyte]<<24|(bytes[4]&0xff)<<16|(bytes[5]&0xff)<<8|(bytes[6]&0xff);
		    				 vs=Float.intBitsToFloat(intbits);
		    				 break;
		    				 
		    			 }
		    			 case 3:
		    			 {
		    				 int intbits=bytes[6]<<24|(bytes[5]&0xff)<<16|(bytes[4]&0xff)<<8|bytes[nbyte]&0xff;
		    				 vs=Float.intBitsToFloat(intbits);
		    				 break;
		    				 
		    			 }
		    			 case 4:
		    			 {
		    			    switch(aw_kwh[meter])
		    				{
		    					case 2:
		    					{ int w1=0,w2=0;
				    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 // Example with base 10000: registers 1234 and 5 give 51234,
				    				 // then the offset is added.
				    				 vs=w1+w2*mod_kwh[meter];
				    				 break;
		    					}
		    					case 3:{ int w1=0,w2=0,w3=0;
				    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
				    				 
				    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter];
				    				 break;
		    					}
		    					case 4:{ int w1=0,w2=0,w3=0,w4=0;
		    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
				    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
				    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
				    				 break;
		    					}
		    					case 5:{ int w1=0,w2=0,w3=0,w4=0,w5=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;  }
		    					case 6:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    					case 7:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0,w7=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 w7=(bytes[16])&0xff;w7+=(bytes[15]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    					case 8:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0,w7=0,w8=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 w7=(bytes[16])&0xff;w7+=(bytes[15]&0xff)<<8;
			    				 w8=(bytes[18])&0xff;w8+=(bytes[17]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w8*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    				 }
		    				 vs+=of_kwh[meter];
		    				 break;
		    			 }
		    			 
		    		  }
		    			 
		    			if(Math.abs(vs)<1e12f){return(vs);}
		    			else
		    			{error_function=6;}
		    			
		    		}
		    	}
		    }

		}
		catch(RuntimeException e)
		{ error_function=7;  }
		return(0);
	}
	
	/**
	 * Writes valor to one register of the demand meter with function 6, over TCP when dm_prot_kw
	 * is 1 and over RTU otherwise.
	 */
	public static int write_plc(int registro,int valor)
	{   if(dm_prot_kw==1){  return(write_plc_tcp(registro,valor));}
	
	    int reintentos=0;
		boolean salir=false;
		int cuantos;
		byte[] c;
		try{
		mbuffer[0]= dm_direccion;
		mbuffer[1]=0x06;
		// registro-1 addresses the one-based register; the value goes where a read puts the
		// register count.
		int offset=registro-1;
		cuantos=valor;
		mbuffer[2]=hi(offset);
		mbuffer[3]=lo(offset);
		mbuffer[4]=hi(cuantos);
		mbuffer[5]=lo(cuantos);
		c=crc16(mbuffer,6);
		mbuffer[6]=c[0];
		mbuffer[7]=c[1];
		do
		{
			send_pack(mbuffer, 8);
		    monitoreo_serie();
		    if(time_out){
		    	reintentos++;
		        if(reintentos>2){return(1);}
		    }
		    else{salir=true;}
		}
		while(salir==false);
		    
		    // Returns 2 on CRC error, 3 on an exception reply, 1 after three timeouts, 6 on a
		    // runtime error and 0 otherwise; the echoed address and value are not compared.
		    if(errorc)
		    	return(2);
		    else
		    {  if((bytes[1]& 0x80)!=0)
		    	return(3);}
		}
		catch(RuntimeException e)
		{  return(6);  }
		return(0);
	}
	
	/**
	 * Sets lastticks to 00:05 on dm_reset_day one month ahead and saves it, so fill_15min and
	 * Sample_Task know when the monthly demand reset is due.
	 */
	public static void reset_lastticks()
	{
		try {
			Calendar cal = Calendar.getInstance();
			int me=cal.get(Calendar.MONTH);
			int y=cal.get(Calendar.YEAR);
			int rd=(int) dm_reset_day;
			int cd=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			// A reset day beyond this month's length is clamped, 31 becoming 30 in a 30-day month.
			if(rd>cd){rd=cd;}
			cal.set(y,me,rd,0,5,0);
			// Calendar.add also clamps to the target month, so day 31 in a 31-day month becomes
			// the last day of the next, shorter month.
			cal.add(Calendar.MONTH,1);
			lastticks=cal.getTimeInMillis();
			// Saved at once so the schedule survives a restart.
			write_maxdem();
			
		}
		catch(ArrayIndexOutOfBoundsException e){ }
		catch(IllegalArgumentException e){}
	}
	
	/**
	 * Allocates the demand window when demand is enabled and, for a serial or TCP meter that
	 * computes demand itself, writes maxdem_period to its dem_period_port register.
	 */
	public static void init_demand_period(){
		try{if(dm_enabled_kw!=0){
		counter_15min=1;
		// maxdem_period+1 entries: 15 minutes need 16 samples for 15 one-minute steps.
		current_15min = new time_values[maxdem_period+1];
		for(int i=0;i<=maxdem_period;i++){current_15min[i]=new time_values();}
		// Only when the demand source is defined, computes demand itself (dm_tcalc 0) and is not
		// on BACnet; a write failure is only logged.
		if((dm_defined)&&(dm_tcalc==0)&&(dm_prot_kw<2)){int res=write_plc(dem_period_port,maxdem_period);if(res!=0){String m_error="Error communication writing plc Max Demand period, meter: "+dm_direccion+" CODE: "+res;put_errors(m_error);}}
		}}
		catch(RuntimeException e)
		{}
	}
	
	/**
	 * Called once per new minute: appends meter 1's counter to the window and, once it spans
	 * maxdem_period minutes, computes demand as the kWh rise scaled to an hour, keeping the
	 * largest value.
	 */
	void fill_15min()
	{ try{
	SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
	if(dm_tcalc>0)
	{
    long d1 = Calendar.getInstance().getTimeInMillis();
    int temp=counter_15min;
    // A full window shifts down one place, so it keeps the latest maxdem_period+1 samples.
    if(temp>maxdem_period){temp=maxdem_period;for(int i=0;i<temp;i++){current_15min[i].tiempo=current_15min[i+1].tiempo;current_15min[i].valor=current_15min[i+1].valor;}}
    current_15min[temp].valor=vals[0][0];
    current_15min[temp].tiempo=d1;
    temp++;
    counter_15min=temp;
    if(temp>maxdem_period)
    {
        // Span in whole seconds between the oldest and the newest sample.
        long tic1=get_seconds(d1-current_15min[0].tiempo);
        
    	// Accepted only if the span lies strictly between period-2 and period+2 minutes, 13 to 17
    	// for 15; otherwise the window restarts from the current reading.
    	if((tic1<(maxdem_period+2)*60)&&(tic1>(maxdem_period-2)*60))
    	{float mint=(float)tic1/60;
        // Example for 15 minutes: counter 100.0 rising to 125.0 over 900 s gives mint 15 and
        // demand 25*(60/15) = 100.0; the oldest value must exceed 5 and the counter must not fall.
        if((current_15min[0].valor>5)&&(current_15min[temp-1].valor>=current_15min[0].valor))
        {valdem=(current_15min[temp-1].valor-current_15min[0].valor)*(60/mint);
         // Only a new maximum is stored and written to maxdem.dat.
         if(valdem>maxdem_calc){maxdem_calc=valdem;
         maxdem=maxdem_calc;
         write_maxdem();
         }
        
    	}}
    	else
    	{
    		counter_15min=1;
    		current_15min[0].valor=vals[0][0];
    	    current_15min[0].tiempo=d1;
    	}
    }
	// Reaching lastticks schedules the next reset and flags reset_demand, which update_buffers
	// handles.
	if(d1>=lastticks){reset_lastticks();reset_demand=true;}
	}}
	catch(NullPointerException e){}
	catch(IllegalArgumentException e){}
	catch(RuntimeException e)
	{}
	}
	
	/**
	 * Starts a new window from meter 1's current counter and clears the running maximum; maxdem
	 * itself is cleared only when computed locally. Needs current_15min allocated.
	 */
	public static void reset_15min()
	{
		reset_demand=false;
		long d1 = Calendar.getInstance().getTimeInMillis();
		counter_15min=1;
		current_15min[0].valor=vals[0][0];
	    current_15min[0].tiempo=d1;
	    maxdem_calc=0;
	    if(dm_tcalc>0){maxdem=0;}
	}
	
	/**
	 * Stores a message with the current time in the 30-entry log under mut and forwards it to
	 * writelog.
	 */
	public static void put_errors(String e)
	{
		try {mut.acquire();} catch (InterruptedException e2) {
			
		}
		try
		{Boolean salir=false;
         // An exact repeat of the last stored message is not stored again, though it still reaches
         // writelog.
         if(errorpointer>0){if(e.equals(errordata[errorpointer-1].mensaje))salir=true;}
         if(!salir){
		// With the log full, entries 1-29 move down one place and the new one takes slot 29, so
		// the pointer stays at 30.
		if(errorpointer>29)
		{
			errorpointer=29;
			for(int i=0;i<29;i++){errordata[i].tiempo=errordata[i+1].tiempo;errordata[i].mensaje=errordata[i+1].mensaje;}
		}
		errordata[errorpointer].tiempo=Calendar.getInstance();
		errordata[errorpointer].mensaje=e;
		errorpointer++;
        }
           }
		 catch(RuntimeException e1) 
		{   errorpointer=1;}
		// Called while mut is still held, so writelog's own semaphore is taken inside this one.
		writelog(e);
		mut.release();
		
	}
	
	
    /**
     * Appends a point to meter no_var's hourly buffer and marks the data as changed.
     */
    void pull_buffer_hour(long d1, int no_var,float valor)
    {
        try{
        int temp=hour_pointer[no_var];
        // A full buffer shifts down one place and the new value goes to slot 127.
        if(temp>127)
        {   temp=127;
            for(int i=0;i<127;i++){ 
            hour_energy[no_var][i].tiempo =hour_energy[no_var][i+1].tiempo;
            hour_energy[no_var][i].valor =hour_energy[no_var][i+1].valor;}
        }
        hour_energy[no_var][temp].valor =valor;
        hour_energy[no_var][temp].tiempo=d1;
        temp++;
        hour_pointer[no_var]=temp;
        cambio=true;
        }
        catch(RuntimeException e)
        {}
    }
        /**
         * These conversions truncate: get_hours(5,400,000) is 1, and get_days of 47 hours is 1.
         */
        long get_days(long tms)
    {
        return(tms/(1000*60*60*24));
    }
    long get_hours(long tms)
    {
        return(tms/(1000*60*60));
    }
	long get_minutes(long tms)
    {
        return(tms/(1000*60));
    }
    long get_seconds(long tms)
    {
        return(tms/(1000));
    }
	/**
	 * Hour of day of a time as text, or "0" if it cannot be computed.
	 */
	String get_time_hour(long tms)
    {
        String ret="0";
        try{
        Calendar dd=Calendar.getInstance();dd.setTimeInMillis(tms);
        ret=Integer.toString(dd.get(Calendar.HOUR_OF_DAY));
        }
        catch(IllegalArgumentException e){}
        catch(ArrayIndexOutOfBoundsException e){}
        return(ret);
    }
    
        /**
         * Writes a float as little-endian bytes, 1.0f as 00 00 80 3F; write_data and write_maxdem
         * use DataOutputStream.writeFloat, which is big-endian.
         */
        static void write_floats(DataOutputStream w,float vs ) throws IOException
    {
	int fb = Float.floatToIntBits(vs);
        byte[] bytesf = { (byte)(fb), (byte)(fb >> 8), (byte)(fb >> 16), (byte)(fb >> 24) };
        w.write(bytesf);  
    }
    
    /**
     * Writes the low 16 bits, low byte first: 9600 (0x2580) becomes 80 25.
     */
    static void write_UINT16(DataOutputStream w,int v) throws IOException
    {
        byte[] work = new byte[2]; 
        work[0] = (byte)v;
        work[1] = (byte)(v >> 8);
        w.write(work);  
    }
    
    /**
     * Reads a float written by write_floats.
     */
    static float read_floats(DataInputStream r) throws IOException
    {
        byte[] bytesf = new byte[4];
        int intf;
        float vs;
        r.read(bytesf);
	intf = ((bytesf[3] & 0xFF) << 24)|
                ((bytesf[2] & 0xFF) << 16)|
                ((bytesf[1] & 0xFF) << 8) |
                (bytesf[0] & 0xFF);
	vs = Float.intBitsToFloat(intf);
	return(vs);
    }
    
    /**
     * Reads a 16-bit value written by write_UINT16; the result is unsigned, 0-65535.
     */
    static int read_UINT16(DataInputStream r) throws IOException
    {
	byte[] bytesf = new byte[2];
	int w;
	r.read(bytesf);
	w = ((bytesf[1] & 0xff) << 8) | (bytesf[0] & 0xff);
	return(w);
    }
   
    /**
     * Saves every meter's history pointers and buffers plus valor_ant to buffers_mb.dat; skipped
     * during shutdown or while another write runs.
     */
    void write_data()
    {		
      if(!terminating)
      {
	    if(!insidewrite)
	    {
                insidewrite=true;
               // Cleared before writing, so a change made during the write is saved next time.
               cambio=false;
               try 
               {
                  // FileOutputStream truncates the file; if writing stops part-way the file stays
                  // short and read_data stops where it ends.
                  DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_NAME.toString())));
                  int i,j,k;
                  try 
                  {
                    for (i=0;i<8;i++)
                    {

                        // Per meter: three ints, then 128, 64 and 250 entries of float plus long
                        // (12 bytes each), 5316 bytes; with the 8 trailing floats the file is
                        // 42,560 bytes.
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
                    // A connected slave gets the new buffers.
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
     * Loads buffers_mb.dat into the history buffers and valor_ant; the entry objects from
     * init_config must already exist.
     */
    static void read_data()
    {
	try
        {
          // A missing file leaves the zeroed buffers from init_config.
          if (FILE_NAME.exists())
          {
            DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_NAME.toString())));
            int i,j,k;
            float valor;
            long ti;
            try 
            {
                // The order must match write_data exactly; a field added there must be read here
                // at the same place.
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
     * Restores the logging switch from tracer_status.dat; any read failure turns logging on.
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
      * Saves the logging switch to tracer_status.dat and clears save_tracer.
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
         // Cleared even when the write failed.
         save_tracer=false;
         if(makelog)
         {
            put_errors("Tracer log is available");
         }
     }
	
    /**
     * Updates meter no_var's hourly buffer from vals[no_var][0]: within the same hour the last
     * point follows the counter; after a gap the consumption is split over the hours missed.
     */
    void fill_buffer_hour(int no_var)
    {
        try
        {
            Calendar dd1=Calendar.getInstance();
            long d1=dd1.getTimeInMillis();

            int temp=hour_pointer[no_var];
            Calendar dd2=Calendar.getInstance();

                if(temp>1)
                {  
                    // A failed check has already reset the meter's buffers, so nothing is added
                    // this time.
                    if (check_acum_buffer(hour_energy[no_var][temp-1],hour_energy[no_var][temp-2],no_var,3600))
                    {
                        dd2.setTimeInMillis(hour_energy[no_var][temp-1].tiempo);
                        long diff = (d1-hour_energy[no_var][temp-1].tiempo);
                        int TotalHours=(int)get_hours(diff);


                        // Same clock hour and under two hours elapsed: the last entry is
                        // overwritten with the running counter and time.
                        if (dd2.get(Calendar.HOUR_OF_DAY)==dd1.get(Calendar.HOUR_OF_DAY) && TotalHours<=1)
                        {
                           hour_energy[no_var][temp-1].valor=vals[no_var][0];
                           hour_energy[no_var][temp-1].tiempo=d1;		   
                        }
                        else
                        {
                           // Example: last entry 10:45 at 100, now 13:15 at 250: 15 of 150 minutes
                           // top the old hour up to 115, 15 more stay with the current hour, 120
                           // split over 2 hours gives 175 and 235, then 250 is added for 13:15.
                           int ult_time = dd2.get(Calendar.MINUTE);
                           int minfaltantes= 60-ult_time;
                           float totaltime=get_minutes(diff);                    
                           float totalkw=vals[no_var][0]-hour_energy[no_var][temp-1].valor;

                           writelog("Last value in hour buffer "+get_time_hour(hour_energy[no_var][temp-1].tiempo));
                           writelog("Received Counter "+formatter.format(vals[no_var][0]));
                           writelog("Former value "+formatter.format(hour_energy[no_var][temp-1].valor));
                           float kwfaltantes;
                           
                           if(totaltime>0)
                           {
                            // The share proportional to the minutes left in the last entry's hour.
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
                           // Whole missed hours get equal shares once the current hour's share is
                           // set aside.
                           if (TotalHours>0)
                           {
                               float total_value;
                               float inc_value;

                               writelog("Estimation of "+TotalHours+" hours");

                               total_value=hour_energy[no_var][temp-1].valor;
                        
                                ult_time = dd1.get(Calendar.MINUTE);
                                if(totaltime>0)
                                {
                                kwulthora=ult_time*totalkw/totaltime;
				}
                                totalkw-=kwulthora;
                                inc_value=totalkw/TotalHours;

                                // A last timestamp at minute 58 or 59 is moved back to 57 before
                                // whole hours are added to it.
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
                                // If the last generated hour is not the current hour a new entry
                                // is added; otherwise that entry takes the current reading and
                                // time.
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
                           // Hour changed with under an hour elapsed, such as 10:50 to 11:05:
                           // after the top-up a new entry starts the current hour.
                           pull_buffer_hour(d1,no_var,vals[no_var][0]);
                        }
                      }
                  }
               }
            else
            {	  
	       writelog("First time to fill buffer Hour: "+Integer.toString(dd1.get(Calendar.HOUR_OF_DAY))+" Value: "+formatter.format(vals[no_var][0]));
               // The first call finds pointer 0, appends, then finds pointer 1 and appends again,
               // giving two equal entries as a zero-consumption baseline.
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
     * Appends a point to meter no_var's daily buffer and marks the data as changed.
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
     * Plausibility test for one posted step: rejects a rise above 80,000,000, or, when max_consumo
     * is set, an hourly rate above it; 500 over 7200 s is 250 an hour, rejected for a ceiling of
     * 200.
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
               // Rates are judged only over intervals of an hour or more; shorter ones pass.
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
     * Checks the current reading against buffer entries before they are extended; on any failure
     * the meter's buffers are reset and false returned.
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

            // More than one whole day since the last entry, that is 48 hours or more, also resets
            // the buffers.
            if(get_days(diff)>1)
            {
                 reset_buffer_meter(no_var);

                 return(false);
            }

            diff = d1-v_ant.tiempo; //obtenemos la diferencia de tiempos      

            // Consumption is measured from the older entry to the current reading.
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
                   if (ts>=t_comp)
                   {
                      // Example: 300 over 7200 s gives 150 an hour; intervals shorter than t_comp
                      // give rate 0 and pass.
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
     * Empties all three buffers of one meter and zeroes its previous and current counter;
     * timestamps become now.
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
        // vals is zeroed too, so update_buffers skips the meter until a reading above 0.1 arrives.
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
     * Daily counterpart of fill_buffer_hour, splitting consumption by minutes of the day (1440)
     * across the days missed.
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


                    // Same day of the month and under 48 hours: the last entry follows the
                    // counter.
                    if (dd2.get(Calendar.DAY_OF_MONTH)==dd1.get(Calendar.DAY_OF_MONTH) && TotalDays<=1)
                    {
                       day_energy[no_var][temp-1].valor=vals[no_var][0];
                       day_energy[no_var][temp-1].tiempo=d1;
                    }
                    else
                    {
                       // Example: last entry 18:00 (minute 1080), counter up 100 over 600 minutes
                       // to 04:00: 360/600 of it, 60, goes to the old day and a new entry holds
                       // the current value.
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

                            // A last time at or after 23:30 is moved back 30 minutes before whole
                            // days are added.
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
     * Appends the demand value with the current time to meter no_var's demand buffer, shifting
     * when full; called every tenth new minute.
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
     * Accepts the clock when its year*100+month reaches the threshold in the test and, if hourly
     * data exist, it is later than the newest hourly entry of meter 1; sets correct_time
     * accordingly.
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

           // year*100+month must reach the constant in the test.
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
     * Runs after each sample with data: on a new minute it feeds the demand window and every tenth
     * minute the demand buffers, then fills the hour and day buffers and saves them if anything
     * changed.
     */
    void update_buffers()
    {
        int i,newMinute;
        try
        {
            newMinute=Calendar.getInstance().get(Calendar.MINUTE);

            if(newMinute!=current_minute)
            {
                  
                  // The window needs demand enabled and meter 1's counter above 0.1.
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
            // Hour and day buffers are filled for defined meters whose last kWh read succeeded
            // with a value above 0.1.
            for(i=0;i<8;i++)
            {
              if(meter_defined[i])
              {
                if((vals[i][0]>0.1)&&(status_com[i]==0))
                {
                    fill_buffer_hour(i);
                    fill_buffer_day(i);
                }
              }

            }
            // A pending demand reset is applied only once a reading is available, then saved.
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

/**
 * Restores valdem, maxdem_calc, lastticks and start_alarm in the order write_maxdem writes them.
 */
static void read_maxdem(){
	try{
		if(FILE_MAXDEM.exists()){
			DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_MAXDEM.toString())));
			try{
				valdem=r.readFloat();
				maxdem_calc=r.readFloat();
				lastticks=r.readLong();
              start_alarm=r.readLong(); 
				}catch (IOException e)
				{}catch (java.lang.RuntimeException e)
                  {}finally{
                 // Runs in finally, so even a short file restores maxdem from what was read.
                 if(dm_tcalc>0)maxdem=maxdem_calc;
                     r.close();
				}
		}
		}
	catch (java.io.FileNotFoundException e)
	{}
	catch (java.io.IOException | java.lang.RuntimeException e){}
	}


/**
 * Saves valdem, maxdem_calc, lastticks and start_alarm to maxdem.dat, big-endian.
 */
static void write_maxdem(){
	try{
		DataOutputStream w= new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_MAXDEM.toString())));
		try {
			    w.writeFloat(valdem);
				w.writeFloat(maxdem_calc);
				w.writeLong(lastticks);
              w.writeLong(start_alarm);
              if(slave_available)send_master_maxdem=true; //cuando se escriba el archivo
	} catch (IOException |java.lang.RuntimeException e)
	{} finally{
		w.close();
	}
	} catch (java.io.FileNotFoundException e)
	{}
	catch (java.io.IOException |java.lang.RuntimeException e){}
}

/**
 * Loads meters_moxa.dat into the serial, meter, web, demand, 36-channel and routing settings and
 * derives meter_defined, isdemand, dm_defined, wn_defined and pon_serial from them.
 */
public static void read_modbus(){
	try{
		
		pon_serial=false; //solo la mira si es posititvo
		int k;
		haymodbus=true;
		if(FILE_MODBUS.exists()){
			// Addresses are cleared first, so a file that ends early leaves the later meters
			// without a serial address.
			for(k=0;k<8;k++)numplc[k]=0;  //NO PLCs available                                                             
			DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_MODBUS.toString())));
			try {
                       //CONFIGURACION SERIAL  
                vel=read_UINT16(r);
				// Fields follow exactly the order write_modbus uses: 16-bit values and floats
				// little-endian, single bytes as they are.
				parity=r.readByte();
				StopBits=r.readByte(); 
                //KWHS 
				for (int i=0;i<8;i++)  //CONFIGURACON DE 8 MEDIDORES --------- >KWHS
				{
                numplc[i]=r.readByte();
                 iniadd_kwh[i]=read_UINT16(r);
				 df_kwh[i]=read_UINT16(r);
                 fr_kwh[i]=read_UINT16(r);
				 mt1_kwh[i]=read_floats(r);
				 mt2_kwh[i]=read_floats(r);
				 of_kwh[i]=read_floats(r);
				 mod_kwh[i]=read_floats(r);
					aw_kwh[i]=read_UINT16(r);       //INT 
                   //KWS   
				 iniadd_kw[i]=read_UINT16(r);	
				 df_kw[i]=read_UINT16(r);
				 fr_kw[i]=read_UINT16(r);
	 mt1_kw[i]=read_floats(r);
	 mt2_kw[i]=read_floats(r);
     of_kw[i]=read_floats(r);
	 enabled_kw[i]=r.readByte();
                }
				//monitoring server parameters                     
				sample_period=read_UINT16(r);
				sample_web=read_UINT16(r);
				user_id=read_UINT16(r);
				moxa_id=read_UINT16(r);
				for(int i=0;i<100;i++)
				webbuffer[i]=r.readByte();  //web_url
				// webbuffer[0] is the URL length; the characters follow from index 1.
				int j=webbuffer[0];
				
			
	String s="";
	for(int i=0;i<j;i++){s+=(char)webbuffer[i+1];}	//recuperando el string de la URL
	web_url=s;
	for(k=0;k<8;k++)
	{
		mult_cons[k]=read_floats(r);
		mult_demand[k]=read_floats(r);
	}
	//NOW MAXIMU DEMAND REGISTERS CONFIGURATION
	dm_direccion=r.readByte();
	dm_iniadd_kw=read_UINT16(r);
	dm_df_kw=read_UINT16(r);   //following 2 registers format 
	dm_fr_kw=read_UINT16(r);
	dm_mt1_kw=read_floats(r);
	dm_mt2_kw=read_floats(r);
	dm_of_kw=read_floats(r);
    dm_enabled_kw=r.readByte();
	dm_reset_reg=read_UINT16(r);        //Integer number of register*
	dm_reset_day=r.readByte();
	dm_tcalc=r.readByte();          //1 para calcular siempre
	
maxdem_period=read_UINT16(r);
dem_period_port=read_UINT16(r);
demand_limit=read_floats(r);

//Main master  switchs WEB
    wn_web_send=r.readByte(); 
	wn_add=r.readByte();
	for(int i=0;i<20;i++)
	{
		ipmasteradress[i]=r.readByte(); 
	}
	
				//Decodificar IP address	
				j=ipmasteradress[0]; //leyendo el primero como longitud
				s="";
				for(int i=0;i<j;i++){s+=(char)ipmasteradress[i+1];}	
				if(!s.equals(ipmaster))
				{   
					ipmaster=s;
				}
				// A blank master address turns off station checks.
				if(ipmaster.trim().equals("")){
					check_stations = false;
				}
				else
				{
					check_stations = true;
				}
				
               //kwh
for(k=0;k<8;k++){max_consumo[k]=read_floats(r);}

for(int i=0;i<8;i++)
{						//objects' names
                     for(k=0;k<31;k++)
                  objname_kwh[i][k]=r.readByte();
                     for(k=0;k<4;k++)
                    objident_kwh[i][k]=r.readByte();
				   objtype_kwh[i]=read_UINT16(r);
				   Devport_kwh[i]=read_UINT16(r);
					prot_kwh[i]=r.readByte();
				   if(numplc[i]!= 0 && prot_kwh[i]==0)pon_serial=true; //meter puesto por puerto serial
				   // Each address is a 21-byte block: a length byte and up to 20 characters.
				   for(k=0;k<21;k++)
					{Devaddress[k]=0;
					Devaddress[k]=r.readByte();
					}
               
				  s="";
				  // Readable when on serial with a non-zero address, or on TCP or BACnet with an
				  // address longer than 6 characters.
				  if((prot_kwh[i]==0 && numplc[i]!=0)|| (prot_kwh[i]>0 && Devaddress[0]>6)) //MODBUS_RTU o TCP
					meter_defined[i]=true; //este kwh se puede leer
				  else meter_defined[i]=false;
				  for(k=0;k<Devaddress[0];k++)
				  { 
					  s+=(char)Devaddress[k+1];
				  }
				  ip_add_kwh[i]=s;
					//KWS
				for(k=0;k<31;k++)
				{
				objname_kw[i][k]=r.readByte();
				 }
				 for(k=0;k<4;k++)
				{
					objident_kw[i][k]=r.readByte();
				}
			
				objtype_kw[i]=read_UINT16(r);
				Devport_kw[i]=read_UINT16(r);
				prot_kw[i]=r.readByte();
				if(numplc[i]!= 0  && prot_kw[i]==0)pon_serial=true;  //meter con addr serial
				for(k=0;k<21;k++)
				{
					Devaddress[k]=0;
				Devaddress[k]=r.readByte();
				}
				s="";
				for(k=0;k<Devaddress[0];k++){s+=(char)Devaddress[k+1];} //KW
				ip_add_kw[i]=s;
				// Demand is flagged only for readable meters whose kW channel is enabled; the flag
				// is cleared for meters that fail this test.
				if(meter_defined[i] && enabled_kw[i]>0) //meter definido y kw habilitado
					isdemand[i]=true;
				else
					isdemand[i]=false;
				
				}			//KW Maximum Demand Calculation Configuration				 
					for(k=0;k<31;k++)  
					dm_objname_kw[k]=r.readByte();
					for(k=0;k<4;k++)
					dm_objident_kw[k]=r.readByte();
					dm_objtype_kw=read_UINT16(r);
					dm_Devport_kw=read_UINT16(r);
                    dm_prot_kw=r.readByte();
					if(dm_direccion!= 0  && dm_prot_kw==0)pon_serial=true;  	//meter con addr serial
					for(k=0;k<21;k++)
				{
					Devaddress[k]=0;
				Devaddress[k]=r.readByte();
				}
				// Same rule as meter_defined for the demand source.
				if((dm_prot_kw==0 && dm_direccion!=0)|| (dm_prot_kw>0 && Devaddress[0]>6)) //MODBUS_RTU o TCP
					dm_defined=true; //este kw se puede leer
				else dm_defined=false;	
				s="";
				for(k=0;k<Devaddress[0];k++){ s+=(char)Devaddress[k+1];} //IP_ADD
				dm_ip_add_kw=s;
				//WN MASTER PARAMETERS
				     Devport_wn=read_UINT16(r);
                     prot_wn=r.readByte();
				if(wn_add!= 0 && prot_wn==0)pon_serial=true;  //meter por serial
				for(k=0;k<21;k++)
                 {
                	 Devaddress[k]=0;
                 Devaddress[k]=r.readByte();
                 }
				// && binds tighter than ||, so this is the same rule as for the meters.
				if(prot_wn==0 && wn_add!=0 || prot_wn>0 && Devaddress[0]>6) //MODBUS_RTU o TCP
					 wn_defined=true; //este s se puede leer
				 else 					 wn_defined=false;
			
				 s="";
                 for(k=0;k<Devaddress[0];k++)
                 { s+=(char)Devaddress[k+1];}
                ip_add_wn=s;

                // Routing block at the end of the file; a file without it keeps the earlier values
                // and only logs the message.
                try{
            for (int i=0;i<8;i++)  //CONFIGURACON DE 8 MEDIDORES
                {
                dlen_kwh[i]=r.readByte();   //KWHS
                dadr_kwh[i]=r.readByte();
                dnet_kwh[i]=read_UINT16(r);
                apdu_kwh[i]=read_UINT16(r);
                dlen_kw[i]=r.readByte();
                dadr_kw[i]=r.readByte();
                dnet_kw[i]=read_UINT16(r);
                apdu_kw[i]=read_UINT16(r);
                }
				dm_dlen_kw=r.readByte();   //KW-MAXIMUM DEMAND OBJECT
				dm_dadr_kw=r.readByte();
				dm_dnet_kw=read_UINT16(r);
                dm_apdu_kw=read_UINT16(r);
                }
                catch(IOException e)
                { 
                	put_errors("Router Parameters NOT found for M & V ");
                }
                catch(Exception e)
                {
                	put_errors("Router Parameters NOT found for M & V ");
                }
			
			} catch (java.io.IOException|java.lang.RuntimeException e){ haymodbus=false; put_errors("Error reading modbus file");} finally{
				r.close();
			}
			}
		else {put_errors("Modbus Configuration File not found yet. Please configurate modbus points");
		haymodbus=false;}
	} catch (java.io.FileNotFoundException e){put_errors("Error reading modbus file, searching File"); haymodbus=false;}
	catch (java.io.IOException e){put_errors("Error reading modbus file, searching File"); haymodbus=false;}
}  

/**
 * Writes every setting to meters_moxa.dat in the order read_modbus expects; strings go into fixed
 * blocks with a length byte.
 */
public static void write_modbus(){
	try {
		DataOutputStream w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_MODBUS.toString())));
		
		try {
			   // CONFIGURACIONES SERIAL
			write_UINT16(w,vel);  //WORD
			w.writeByte(parity);  //BYTE
			w.writeByte(StopBits); 
			int rl;  //RED LENGTH
			for (int i=0;i<8;i++)
				{	// CONFIGURACION DE 8 MEDIDORES KWHS
				w.writeByte(numplc[i]); //BYTE
				write_UINT16(w,iniadd_kwh[i]);  //WORD
				write_UINT16(w,df_kwh[i]);
				write_UINT16(w,fr_kwh[i]);
				write_floats(w, mt1_kwh[i]);          //MT1
				write_floats(w, mt2_kwh[i]);         //MT2
				write_floats(w,of_kwh[i]);
				write_floats(w,mod_kwh[i]);
				write_UINT16(w,aw_kwh[i]);
				//kw
				write_UINT16(w,iniadd_kw[i]);
				write_UINT16(w,df_kw[i]);
				write_UINT16(w,fr_kw[i]);
				 write_floats(w, mt1_kw[i]);
				 write_floats(w, mt2_kw[i]);
				 write_floats(w, of_kw[i]);
				w.writeByte(enabled_kw[i]); //BYTE
			}
			//Web Server : monitoring parameters
		write_UINT16(w, sample_period);
		write_UINT16(w, sample_web);
		write_UINT16(w,user_id);
		write_UINT16(w, moxa_id);
		rl= web_url.length();
		// The URL is stored up to 99 characters.
		if(rl > 99)rl=99;
		webbuffer[0]=(byte)rl;  //longitud
		for(int i=0; i<rl;i++){
			webbuffer[i+1]=(byte)web_url.charAt(i); //save string
		}
		for(int i=0;i<100;i++)
		{
			w.writeByte(webbuffer[i]);       //enviando el buffer de 100
		}
		int k;
		for(k=0;k<8;k++)
		{
			write_floats(w, mult_cons[k]);
			write_floats(w,mult_demand[k]);
		}
	
	
 //NOW MAXIMU DEMAND REGISTERS CONFIGURATION
		w.writeByte(dm_direccion);
		 write_UINT16(w, dm_iniadd_kw);
		 write_UINT16(w, dm_df_kw);   //following 2 registers format 
		 write_UINT16(w, dm_fr_kw);
		 write_floats(w, dm_mt1_kw);
		 write_floats(w, dm_mt2_kw);
		 write_floats(w, dm_of_kw);
    w.writeByte(dm_enabled_kw);
		 write_UINT16(w,dm_reset_reg);        //Integer number of register*
		 w.writeByte(dm_reset_day);
		 w.writeByte(dm_tcalc);          //1 para calcular siempre o 0 no calcular
		 write_UINT16(w, maxdem_period);
		 write_UINT16(w,dem_period_port);
		 write_floats(w, demand_limit);
   
        w.writeByte(wn_web_send);
	w.writeByte(wn_add);	
	rl= ipmaster.length();
	if(rl > 19) rl=19; //only fill 19 elements
	ipmasteradress[0]=(byte) rl;
	for(int i=0;i<rl;i++)
	{
	ipmasteradress[i+1]=(byte) ipmaster.charAt(i);
	}
	for(int i=0;i<20;i++)
		{
		w.writeByte(ipmasteradress[i]);  //enviando el buffer de 20 incluyendo longitud   
	}
	// Cleared and the slave flagged before the file is complete; a failure after this point is
	// only logged.
	salva_modbus=false;   //acabe de escribir el modbus
	 if(slave_available)send_master_meters_moxa=true; //enviar los parametros a todos los esclavos
	
   for(int i=0;i<8;i++)
	 { 
		write_floats(w, max_consumo[i]);
	 }
     //KW-KWH
	for(int i=0;i<8;i++)
	{	   // KWHS
		for(k=0;k<31;k++)  
		w.writeByte(objname_kwh[i][k]);
		for(k=0;k<4;k++)
		w.writeByte(objident_kwh[i][k]);
	    write_UINT16(w, objtype_kwh[i]);
		write_UINT16(w,Devport_kwh[i]);		
		w.writeByte(prot_kwh[i]);
	    {
		rl= ip_add_kwh[i].length();
		// Addresses longer than 20 characters are cut to 20.
		if(rl > 20) rl=20;
		Devaddress[0]=(byte)rl;
		for(k=0;k<rl;k++){
			Devaddress[k+1]=(byte)ip_add_kwh[i].charAt(k);
		}for(k=0;k<21;k++)
		{
			w.writeByte(Devaddress[k]);  //enviando el buffer de 21
		}

	    }
	   //KW
		for(k=0;k<31;k++)
		{
			w.writeByte(objname_kw[i][k]);
		}
		for(k=0;k<4;k++){
			w.writeByte(objident_kw[i][k]);
		}
		write_UINT16(w,objtype_kw[i]);
		write_UINT16(w,Devport_kw[i]);
		w.writeByte(prot_kw[i]);
	  { 
		rl= ip_add_kw[i].length();
		if(rl > 20) rl=20;
		Devaddress[0]=(byte)rl;
		for(k=0;k<rl;k++)
			{
			Devaddress[k+1]=(byte)ip_add_kw[i].charAt(k);
			}
		for(k=0;k<21;k++){
			w.writeByte(Devaddress[k]);  //enviando el buffer de 21
		}
	  }
	}
	//KW MAXIMUM DEMAND OBJECT PARAMETERS
	 for(k=0;k<31;k++)  
	 {
		 w.writeByte(dm_objname_kw[k]);
	 }
		for(k=0;k<4;k++)
		{
			w.writeByte(dm_objident_kw[k]);	
}
		write_UINT16(w,dm_objtype_kw); 
		write_UINT16(w,dm_Devport_kw);
     w.writeByte(dm_prot_kw); 
	{
	  rl= dm_ip_add_kw.length();
	  if(rl > 20) rl=20;
	  Devaddress[0]=(byte)rl;
	  for(k=0;k<rl;k++){
		Devaddress[k+1]=(byte)dm_ip_add_kw.charAt(k);
	   }
	  for(k=0;k<21;k++)
	  {
	   w.writeByte(Devaddress[k]);  //enviando el buffer de 21
	  }
	 }
	//WN-MASTER PARAMETERS
	write_UINT16(w,Devport_wn);
	w.writeByte(prot_wn); 
    {
	rl= ip_add_wn.length();
	if(rl > 20) rl=20;
	Devaddress[0]=(byte)rl;
	for(k=0;k<rl;k++)
		{
         Devaddress[k+1]=(byte)ip_add_wn.charAt(k);
		}
	for(k=0;k<21;k++)
	{
         w.writeByte(Devaddress[k]);  //enviando el buffer de 21
	}
   	}
	 
	for(int i=0;i<8;i++)
	{   
        w.writeByte(dlen_kwh[i]);
		w.writeByte(dadr_kwh[i]);
		 write_UINT16(w, dnet_kwh[i]);
		write_UINT16(w, apdu_kwh[i]);	
        w.writeByte(dlen_kw[i]);
		w.writeByte(dadr_kw[i]);
		write_UINT16(w, dnet_kw[i]);
		write_UINT16(w, apdu_kw[i]);	
	}
  		w.writeByte(dm_dlen_kw);
		w.writeByte(dm_dadr_kw);
		 write_UINT16(w, dm_dnet_kw);
		 write_UINT16(w,dm_apdu_kw);	
		
	}catch (java.io.FileNotFoundException e){put_errors("Error writing modbus file");}
	catch (java.io.IOException |java.lang.RuntimeException e){put_errors("Error writing modbus file");}
	finally{
		w.close();
	}
	} catch (java.io.IOException e){put_errors("Error writing modbus file, saving File");}
	catch (java.lang.RuntimeException e){}
}
	
	/**
	 * Appends a line to buffertracer and, with save_writelog, rewrites the whole buffer to
	 * FILE_TRACER; does nothing while makelog is false.
	 */
	public static void writelog(String line) {
		if (makelog) {
			try {
				tracermutex.acquire();
				// Length before appending: once it passes 100000 the buffer is written once more
				// and then emptied, so the next write starts the file afresh.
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
	 * Reads four 32-bit counters at registers 1201, 1203, 1205 and 1207 of the 36-channel meter
	 * into values_wn[0..3], in tenths.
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
	 * Reads all 36 channels of the 36-channel meter into values_wn and status_wn; each successful
	 * read marks the meter available.
	 */
	public void sample_task_wn() {
		float tf;
		int i, init_add;

		energy_wn();
		
		try {
			if (wn_defined) {
  
				// Channels 4-15 come from float registers 1009-1031, two registers apart.
				init_add = 1009;
				for (i = 4; i < 16; i++) {
					tf = read_float(init_add);
					if (error_function == 0) {
						// A failed read keeps the old value, but its status is always updated.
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

				// Channels 17-34 come from float registers 1141-1175.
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
	 * Reads every defined meter's kWh and kW once and discards the values; used by the branch of
	 * Sample_Task for a negative count_sample.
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

	/**
	 * Raises the demand alarm when meter 1's demand stays above demand_limit on four consecutive
	 * samples and the previous alarm started more than maxdem_period minutes ago.
	 */
	void check_demand(){
		try {
			String m_error="";
	        Date d1 = new Date();
	    	String p = DateFormat.getDateInstance().format(d1);
	    	long tic1;
	    	long tic2;
	    	
			if (demand_limit > 0.01f && isdemand[0] ){
				if (vals[0][1] > demand_limit) {
					// The first three samples above the limit only count; the fourth consecutive
					// one is evaluated.
					if (filtro >= 3) {
						if (alarm_dem == 0) {
							tic2 = d1.getTime();
							tic1 = start_alarm; // this is the start time
							tic2 = (tic2 - tic1) / 1000 / 60;
							// The start time is persisted by write_maxdem, so the minimum spacing
							// of alarms survives restarts.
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
					// Falling to or below the limit clears the alarm and the filter.
					alarm_dem = 0;
					filtro = 0;
				}
			}
		} catch (RuntimeException ex){}
	}
	
	/**
	 * Logs register 1607 and the status words 1710 and 1716-1723 of the 36-channel meter.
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

	/**
	 * One sampling cycle: handles restarts, config reloads and web re-activation, checks the
	 * clock, reads the demand source and every meter, applies the factors, updates the history,
	 * and reads the 36-channel meter when due.
	 */
	void Sample_Task() {

		boolean get_sample;

		int i, k, res, code_error, me, cd, y, rd, tmp_mp,tmp_rd,temp_period,temp_web;
		
		float tf;

		// Returns at once while the previous run is still going.
		if (insidetask)
			return;

		insidetask = true;
		try {
			boolean hay_wn,llena,salva_gcop;
			
			String m_error;
			
			int comp;

			Calendar d1;

			
            salva_gcop=false;
			
			
			// The serial port is opened late when it failed at start and serial meters exist.
			if (haymodbus && !com_232 && pon_serial) {
				init_com();
			} 

	        // Requested by web reply 202.
	        if (reset_counters){
	        	reset_counters=false;
				for(i=0;i<8;i++){
					reset_buffer_meter(i);
				}
	        }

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
							  
				// The plant's BACnet work runs on every sample before the meters are read.
				Optimizer.gcop.Bacnet_Task();
			
			    // check if configuration was changed
			    if (loadconfig_meters) {
				   // New configuration: reload it, rebuild the main URL, and restart the demand
				   // window or the reset schedule if their settings changed.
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
					// Example: sample_web 10 and sample_period 10 give round(600/10)*2 = 120, so a
					// new WebTask starts after more than 120 samples, about 20 minutes.
					comp=Math.round(sample_web*60.0f/(sample_period*1.0f));
					comp *= 2;
					if (activate_counter > comp){
						web_failures=0;
						Bacnet_GCOP.count_web_his=0;
						activate_web=false;
						activate_counter=0;
						
						 if (sample_web > 0) {
						  // A cancelled TimerTask cannot be scheduled again, so a new one is
						  // built; unlike the first one it calls check_commands without the
						  // insideweb guard and posts UpdateValues on every tick.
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
						  timer_web_task.schedule(WebTask, 1000, 1000); 
						}
					} else activate_counter++;
				} 
				
				// An implausible clock skips the whole sample.
				if (!check_time()){
					insidewn = false;
					insidetask=false;
					return;
				}
				
				if (!insidewn) {					
					insidewn = true;
					
					get_sample=false;
					// Serial meters need the port open; without serial meters sampling goes on
					// regardless.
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
								// Demand is read from the meter only when it is not computed
								// locally.
								tf = read_demand();
								res = error_function;
								if (res == 0) {
									maxdem = mult_demand[0]*tf;
									Bacnet_GCOP.put_errors_chiller("MAX Demand: " + formatter.format(maxdem));
									// BACnet demand sources (protocol 2) are not reset.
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
											// Example: previous 1000 and readings of 990 twice are
											// held at 1000 with status 1; a third lower reading in
											// a row resets the history and is accepted.
											error_less[k]++;
											if (error_less[k] < 3) {
												writelog("Actual Value "
														+ formatter.format(valor_act[k])
														+ " is lower from previos value "
														+ formatter.format(valor_ant[k]));
												valor_act[k] = valor_ant[k];
												code_error = (k+1)*100 + 1;
												status_com[k] = 1;
												m_error = "Actual Value is lower from previos value in meter: " + (k+1) +" OK";
											} else {
												error_less[k] = 0;
												// Third lower reading in a row: the history is
												// cleared and the new lower value accepted.
												reset_buffer_meter(k);
												if (k == 0) {
													vals[0][0] = tf;
													if (current_15min != null) reset_15min();
												}
											}
										} else
											error_less[k] = 0;

										// valor_ant keeps the raw value; the factors are applied
										// only to vals below.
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
										// A failed read keeps the previous raw value.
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
									// vals is rebuilt from raw values each sample, so the factor
									// is applied once per reading.
									vals[k][0] = vals[k][0] * mult_cons[k];
									Bacnet_GCOP.put_errors_chiller("Consumption: " + formatter.format(vals[k][0]) );									
									if (isdemand[k]) {
										vals[k][1] = vals[k][1] * mult_demand[k];
										Bacnet_GCOP.put_errors_chiller("Demand: " + formatter.format(vals[k][1]) );										
									}
								}
							}

							// code_error is the last problem this sample: meter*100+1 for a held
							// lower value, +2 for a failed read, so 302 is a failed read of meter
							// 3.
							if (code_error == 0){
								consecutivo=0;
							} else if (consecutivo<10) {
								consecutivo++;
							}
							
							// Exposed only after 10 consecutive samples with a problem.
							if (consecutivo >= 10)
								web_error_code = code_error;
							else web_error_code=0;
								
							if (llena) {
								update_buffers();
								if (dm_enabled_kw != 0) check_demand();
							}

							if (wn_sample == 10) { 
								wn_sample = 0;
								count_wn = 0;
								hay_wn = true;
							} else if (count_wn < 3) {
								count_wn++;
								hay_wn = true;
							}

							// wn_web_send also makes each sample read the 36-channel meter.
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
							// Cleared here and again at the end of the method.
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
	 * Closes the serial port and the listener sockets and then ends the process; does nothing
	 * while write_data is saving, so the caller must try again.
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
				// Ends the whole app process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (RuntimeException ex) {
		}

	}

	/**
	 * Available RAM in whole megabytes: 2,147,483,648 bytes give 2048.
	 */
	private long freeRamMemorySize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		long availableMegs;
		ActivityManager activityManager = (ActivityManager) Optimizer.cnt
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		availableMegs = mi.availMem / 1048576L;
		return availableMegs;
	}

	/**
	 * Total RAM in whole megabytes, from the same MemoryInfo call.
	 */
	private long totalRamMemorySize() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		long availableMegs;
		ActivityManager activityManager = (ActivityManager) Optimizer.cnt
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		availableMegs = mi.totalMem / 1048576L;
		return availableMegs; 
	}
	  
	  
	  /**
	   * Start-up order: directory and files, defaults, log state, BACnet start, meter config,
	   * URLs, history, demand state, serial port, demand window, then the two timers and the TCP
	   * and UDP listeners.
	   */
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
					// The LAN address is preferred when available.
					if(!ad.trim().equals(""))
					   SERVERIP=ad;
					UpdateValues=mUpdateValues;
					// Storage directory from Bacnet_GCOP; init_files and init_config depend on it.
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
				  	 // Runs su to make /dev/alarm readable and writable by all; any failure is
				  	 // ignored.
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
				       // A failed exec leaves process null; the resulting exception is caught.
				       process.destroy();
				    	 
				     }
				     catch (Exception e) { }
				  }
										
					Optimizer.gcop.main_program_bacnet();
					   // Configuration is read before URLs, history and demand state, since those
					   // use its values.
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
					   // The window is allocated before the timers start, since update_buffers
					   // uses it.
					   init_demand_period();
					   // Both timers start after one second and tick every second.
					   timer_sample_task = new Timer();
					   timer_sample_task.schedule(SampleTask, 1000,1000 );
					   
					   timer_web_task = new Timer();
					   timer_web_task.schedule(WebTask, 1000,1000 );
					   
					   if(sample_web>0 && web_url.equals(""))
						   put_errors("No WEB Server address for meters defined at start up");
					   // Listeners on ports 1025, 1027 and 1024; each restarts itself after an
					   // error.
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
	  
	  
	  /**
	   * Runs test_sample on a new thread so the caller does not wait for the meter reads.
	   */
	  public void make_sample()
	  {
		  	final Thread  sample   = new Thread(new test_sample());
		    sample.start();
		    
	  }
	  
	  /**
	   * Stores a file received on port 1025: byte 1 is the name length, the name starts at byte 2,
	   * and the content starts at byte 32.
	   */
	  void get_buffer(byte[] buffer,int cant_bytes)
	  {
		  String filename="NONE";
			  
		  try 
		  {
		   // A 15-character name fills bytes 2-16.
		   int j=buffer[1];
		   String s="";
		   int i;
		   for(i=2;i<=j+1;i++)
			   s=s+(char)buffer[i];
		   
		   filename=s.trim();
		    
		   File FILE_SAVE=new File(Bacnet_GCOP.GCOPDir,filename);
		   File baseDir=new File(Bacnet_GCOP.GCOPDir,".");
		   // Only meters_moxa.dat goes to EnergyDir; other names go to the GCOP directory.
		   if(filename.equals("meters_moxa.dat"))
		     {  FILE_SAVE=new File(EnergyDir,filename);
		        baseDir=new File(EnergyDir,".");
		     }
		   // Names that resolve outside the chosen directory, such as ones with '..', are refused.
		   if(!stays_in(baseDir,FILE_SAVE))
		     {  put_errors("Error creating the file:"+filename);
		        return;
		     }
	
		   // Known names set reload flags before the file is written; Sample_Task reloads on its
		   // next run.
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
	  
	  /**
	   * Returns the bytes of a requested file, named as in get_buffer, for the port 1025 listener.
	   */
	  byte [] send_buffer(byte[] buffer)
	  {
		  String filename="NONE";
		  // A single zero byte is returned for a missing file or any failure.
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
	  
	  /**
	   * True when f's canonical path lies inside base's canonical path.
	   */
	  private static boolean stays_in(File base, File f) throws IOException
	  {
		  String b=base.getCanonicalPath();
		  // The trailing separator keeps a sibling such as Energy2 from matching base Energy.
		  if(!b.endsWith(File.separator))
			  b+=File.separator;
		  return f.getCanonicalPath().startsWith(b);
	  }
	  
	 /**
	  * Parses lines[indexline] as a float and advances the cursor even on failure; on failure
	  * errorindex records the line and va is returned.
	  */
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
	  
	   /**
	    * Same as get_single for a byte.
	    */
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
	  
	  /**
	   * Same as get_single for an int.
	   */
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
	  
	  void prepare_TIME_SUP() // #77 message: current date and time
	  {
	try
	{
	  Calendar cal=Calendar.getInstance();
	  int hh=cal.get(Calendar.HOUR_OF_DAY);
	  int mm=cal.get(Calendar.MINUTE);
	  int ss=cal.get(Calendar.SECOND);
	  // The month is made 1-based; the reply reads [77,month,day,year,hour,minute,second].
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
	  
	 void prepare_ERRORS() // #44 message: logged errors with their time
	  {
	try
	{
	  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	  // With an empty log JSON_ERR keeps its earlier text.
	  if(errorpointer>0)
	  {JSON_ERR="[44,";
	   // Entries are joined by commas as 'MM/dd/yyyy HH:mm--- message', oldest first.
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
	  void prepare_JSON_VAR() // #31 message: max demand and current values
	  {
	   
	try
	{
	  // 17 numbers: maxdem, then kWh and demand of meters 1-8 in order, undefined meters included.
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
		
	  // Address of the meter, then value and status for each channel.
	  JSON_VAR="[99,"+(int)wn_add;
	  for(int i=0;i<36;i++)
	  {
		  // Decimals by magnitude: 12.3456 gives 12.346, 123.456 gives 123.46, 1234.56 gives
		  // 1234.6, 12345.6 gives 12346.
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
		
/**
 * Binds the discovery socket on port 30303 and starts UDPServerThread.
 */
void start_serverUDP()
  {
	 
		try
		{
			
			 // A bind failure is ignored and the thread is started anyway.
			 serverSocketUDP = new DatagramSocket(DISCOVERY_PORT);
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
	     // Example: a/b/login.php with api_data.php gives a/b/api_data.php; a string without '/'
	     // gives just the file name, and an empty URL an empty string.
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
  
 /**
  * Rebuilds the main server's endpoints and user from web_url and user_id after a configuration
  * reload.
  */
 static void set_main_url(){
	 
	 urls[0].address=root_url(web_url,  "api_data.php");
	 urls[0].wn_address=root_url(web_url,  "api_wndata.php");
	 urls[0].username=user_id;
 }
 
 
  /**
   * Rebuilds the server list: entry 0 from web_url, entries 1-4 from secondary_urls.txt.
   */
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
	 		// Reads at most four pairs; cant_urls counts address lines read, so a missing user
	 		// line leaves that entry's username unchanged.
	 		for(int i=1;i<5;i++){
				  s=sr.readLine();
				   // A return here still runs the finally that closes the reader.
				   if(s==null)return;
				   cant_urls=i+1;
				   urls[i].address=root_url(s,  "api_data.php");
				   urls[i].wn_address=root_url(s,  "api_wndata.php");
				   s=sr.readLine();
				   if(s==null)return;
				   urls[i].username=Integer.parseInt(s);
				   }
							  
						} 
		     catch (IOException | NumberFormatException e) 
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
  
  /**
   * Builds [99,uid,moxa_id,address, then the 36 values] for posting; unlike prepare_wattnode it
   * sends no status codes.
   */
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
  
  
  /**
   * Posts the 36-channel array to urlpost and logs the server's reply; an empty URL only logs.
   */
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
	        // Up to four attempts; after the fourth failure the loop ends although nothing was
	        // posted.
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
        
        
    	    // The first response line is a status number: 200 is success, anything else is logged
    	    // as the message; a failed post makes this read throw into the catches below.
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
	

	/**
	 * Posts the whole tracer log to tracer_url with the same retry and reply handling as
	 * web_wattnode.
	 */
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
	
	/**
	 * Builds [37,uid,moxa_id,type,...] for one block: 1 hourly steps, 2 daily steps, 3 current
	 * values with a header, 5 demand samples; error_acum marks an implausible step.
	 */
	void prepare_JSON_SUP(int bt,int uid){
		try {
			float acum;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			int i,j,cm,m;
			error_acum=false;
			Calendar cal = Calendar.getInstance();
			// Type 4 is sent as type 5, the demand samples.
			if(bt==4) bt=5;	
			JSON_SUP="[37,";
			JSON_SUP=JSON_SUP+Integer.toString(uid)+",";
			JSON_SUP=JSON_SUP+Integer.toString(moxa_id)+",";	
			JSON_SUP=JSON_SUP+Integer.toString(bt)+",";
			// Type 3 adds a header: version, demand flag, year and month of the day before
			// lastticks, reset day, maxdem and demand_limit.
			if(bt==3){
				JSON_SUP=JSON_SUP+formatter.format(6.64F)+",";
				cal.setTimeInMillis(lastticks);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				JSON_SUP=JSON_SUP+Byte.toString(dm_enabled_kw)+","+cal.get(Calendar.YEAR)+","+Integer.toString(cal.get(Calendar.MONTH)+1);
				JSON_SUP=JSON_SUP+","+dm_reset_day+","+formatter.format(maxdem)+",";
				JSON_SUP=JSON_SUP+formatter.format(demand_limit)+",";
			}
			cm=0;
			// Number of meters in the block: demand meters for type 5, defined meters otherwise.
			if(bt==5)for(m=0;m<8;m++){if(SerialModbus.meter_defined[m]&&isdemand[m])cm++;}else for(i=0;i<8;i++){if(SerialModbus.meter_defined[i])cm++;}
			JSON_SUP=JSON_SUP+Integer.toString(cm);
			for(i=0;i<8;i++)
			{
				if(SerialModbus.meter_defined[i]){
					if(bt==5){if(isdemand[i])JSON_SUP=JSON_SUP+","+(i+1);}else JSON_SUP=JSON_SUP+","+(i+1);
						
					if(bt==1)
					{
						// Example with only meter 1 and three hourly entries:
						// [37,uid,moxa,1,1,1,2, Y,M,D,H,step, Y,M,D,H,step, 10,1], the last two
						// being reset_day_counter and the logging flag.
						if(hour_pointer[i]>1){JSON_SUP=JSON_SUP+","+Integer.toString(hour_pointer[i]-1);
						for(j=1;j<hour_pointer[i];j++)
						{
							// One implausible step marks the block so web_task does not post it.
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

						// Each daily step also carries the counter at its start.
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

						// Demand samples are sent as stored, not as differences.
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
	
	/**
	 * One posting round: every server gets blocks 1-4 and, if configured, the 36-channel data;
	 * server replies may trigger actions, and five failing rounds in a row cancel WebTask.
	 */
	void web_task()
	{
		boolean trysend;
		trysend=false;
		try
		{
			// Nothing is posted while check_time has not confirmed the clock.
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
			// At most one round per minute.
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
							// Blocks 1-4 in order: hourly, daily, current values, demand.
							for(i=1;i<5;i++)
							{
								salir=true;
								prepare_JSON_SUP(i,urls[z].username);
								if(!error_acum)
								{					
									// retry is not reset between posts, so once four failures have
									// built up in this round, later posts get one attempt each.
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
									    // When every attempt failed, this read throws and the
									    // round is marked as failed below.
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
										    	// 214 requests a demand window reset.
										    	reset_demand=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==215)
										    {
										    	// 215 requests a configuration download from the
										    	// same server.
										    	programmeter_url=root_url(urls[z].address,"downloadupdates.php");
										    	programmeter_user=urls[z].username;
										    	update_dat=true;
										    	last_web=1;
												weberror=buffer;
										    	
												put_errors(weberror);
										    }
										    else if(web_result==202)
										    {
										    	// 202 requests clearing every meter's history.
										    	reset_counters=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==204)
										    {
										    	// 204 requests an upload of the tracer log.
										    	tracer_url=root_url(urls[z].address,"api_tracer.php");
										    	tracer_user=urls[z].username;
										    	sendtracer=true;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==206)
										    {
										    	// 206 sets the counter sent with the hourly block
										    	// back to 10.
										    	reset_day_counter=10;
										    	last_web=1;
												weberror=buffer;
												put_errors(weberror);
										    }
										    else if(web_result==208)
										    {
										    	// 208 turns logging on and 210 off; Sample_Task
										    	// saves the switch.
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
						// The 36-channel data goes to the same server unless a post in this round
						// failed.
						if(wn_web_send>0 && !error_web) web_wattnode(urls[z].username,urls[z].wn_address);
					}
				}
				if(update_dat)
				{
					// At most three download attempts, one per round.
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
					// Five failing rounds in a row cancel WebTask; Sample_Task later schedules a
					// new one.
					if(web_failures>=5){activate_web=true;activate_counter=0;WebTask.cancel();}
				}else web_failures=0;
			}
		}	
		catch(NullPointerException e){}
		catch(IllegalArgumentException e){}
		catch(RuntimeException e){}
		insideweb=false;
	}
	
	/**
	 * Downloads part parte of the setup from programmeter_url into meters_moxa.dat and flags a
	 * reload; returns true on success.
	 */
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
					// The query carries the user, the device id and the requested part.
					uri=uri+"?userid="+programmeter_user+"&moxaid="+moxa_id+"&downloadfile="+parte;
					URL url=new URL(uri);
					urlConnection=(HttpURLConnection)url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(true);
					
					urlConnection.setUseCaches(false);
					urlConnection.setReadTimeout(20000);
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					// The download overwrites meters_moxa.dat directly.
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
		// Also reached after every failure, not only for an empty URL.
		put_errors("Empty Download URL");
		return ok;
	}


	// Listens for UDP broadcasts starting with 'D' or 'W' and answers with the gateway address.
	public class UDPServerThread extends Thread
	{
		/**
		 * Answers datagrams starting with 'D' or 'W' with the gateway address, sent back to the
		 * sender's address and port.
		 */
		public void run()
		{
			int port=0;
			byte[] receiveData = new byte[1024];
			byte[] recdata;
			String Answer;

			while(runningUDP)
			{

				try
				{
					receivePacket = new DatagramPacket(receiveData, receiveData.length);
					serverSocketUDP.receive(receivePacket);//blocks until a packet arrives
				}
				catch (IOException e)
				{
					put_errors("Broadcast Listening Error ");
					// A receive error ends the loop; unlike the TCP listeners this one is not
					// restarted.
					break;
				}

				try
				{
					recdata   = receivePacket.getData();
					if(receivePacket.getLength()>0)
					{
						// 'W' is answered with the WAN address, 'D' with the refreshed LAN
						// address.
						if((char)recdata[0]=='D' || (char)recdata[0]=='W' )
						{
							InetAddress address = receivePacket.getAddress();
							port = receivePacket.getPort();
							if((char)recdata[0]=='W')
								Answer = "GATEWAYIP:"+ Utils.getIPAddressWAN(true) ;
							else
							{

								String ad= Utils.getIPAddressLAN(true);
								if(!ad.trim().equals(""))
									SERVERIP=ad;
								else
									SERVERIP= Utils.getIPAddress(true);
								Answer = "GATEWAYIP:"+ SerialModbus.SERVERIP;
							}
							String message = new String(receivePacket.getData(),0,receivePacket.getLength());
							put_errors("Received broadcast from:"+ address.toString() + " Value:"+message);
							byte[] sendData = Answer.getBytes();
							DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,address, port);
							serverSocketUDP.send(sendPacket);
							mHandler.post(UpdateValues);
						}
					}
				}
				catch (IOException e)
				{
					put_errors("Broadcast Recieving Error ");
				}

			}//while
		}//run()
	};
	//***********************************************************


	/*
	Restarts the command listener on port 1024 after a short delay.
	 */
	public class  NewServerThread_1024 extends Thread
	{
		public void run()
		{
			// The loop flag is restored before the new listener starts.
			runningTCP_c=true;
			try {
				// One-second pause before the port is bound again.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1024());
			server_rt.start();
		}
	};


	//Command listener on port 1024: answers the command extracted from each request
	public class ServerThread_1024 implements Runnable
	{
		@Override
		public void run()
		{
			Socket client;
			byte[] bytes,msg;
			try
			{
				// If the port is still held the bind fails; that error is logged and another
				// restart is scheduled.
				serverSocket_c = new ServerSocket(1024);
				while(runningTCP_c)
				{
					try
					{
						client = serverSocket_c.accept();//Get accepted connection
						int res;
						COMMAND="";
						int bytesRec=0;
						// One read after 300 ms; the request is whatever has arrived by then, up
						// to 1024 bytes.
						Thread.sleep(300);

						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						bytes= new byte[1024];
						bytesRec=inx.read(bytes); //number of bytes received
						// The reply is built while mutlisten is held.
						mutlisten.acquire();

						if (bytesRec>0)
						{
							for(int i=0;i<bytesRec;i++)
							{
								COMMAND+=((char) bytes[i]);
							}
							// The command code returned by Extract_Command selects the reply.
							res = Bacnet_GCOP.Extract_Command(COMMAND);
							// A parse error or code 0 gets [22].
							if(Bacnet_GCOP.errorindex>0 || res==0)
							{
								put_errors("Error No: " + Bacnet_GCOP.errorindex);
								msg = ("[" + 22 + "]").getBytes() ; //error command
							}
							else
							if(res==100 )
							{
								put_errors("Master command received ");
								msg = ("[" + 3 + "]").getBytes() ; //master command received
							}
							else if(res==77)
							{
								prepare_TIME_SUP();
								msg = JSON_VAR.getBytes();
							}
							else
							if((res==99))
							{
								if(just_set==false)
								{
									prepare_wattnode();
									msg = JSON_VAR.getBytes();
								}
								else
								{
									msg = ("[" + 11 + "]").getBytes() ; //Ok response
								}
							}
							else
							if( res == 31) //Extracted from TCP
							{
								prepare_JSON_VAR();
								msg = JSON_VAR.getBytes();
							}
							else if( res == 33 ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_SUP_CHIILERS =Bacnet_GCOP.prepare_JSON_SUP_chiller(false,0);
								msg = Bacnet_GCOP.JSON_SUP_CHIILERS.getBytes();
							}
							else if( res == 34 ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_SUP_CHIILERS =Bacnet_GCOP.prepare_JSON_SUP_Bacnet(0);
								msg = Bacnet_GCOP.JSON_SUP_CHIILERS.getBytes();
							}
							else if(res == 15  ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_TIMER =Bacnet_GCOP.prepare_JSON_TIMER(false);
								msg = Bacnet_GCOP.JSON_TIMER.getBytes();
							}
							else if(res == 25  ) //Extracted from TCP
							{
								Bacnet_GCOP.JSON_TIMER =Bacnet_GCOP.prepare_JSON_TIMER_PLANT(false);
								msg = Bacnet_GCOP.JSON_TIMER.getBytes();
							}
							else if( res == 88  ) //Extracted from TCP
							{
								msg = Bacnet_GCOP.JSON_HIS.getBytes();
							}
							else if( res == 44 )
							{
								prepare_ERRORS();
								msg = JSON_ERR.getBytes();
							}
							else if( res == 45 )
							{
								Bacnet_GCOP.prepare_ERRORS();
								msg = Bacnet_GCOP.JSON_ERR.getBytes();
							}
							else
							if(res==55 || res==66 || res==57 || res==53 || res==51 || res==50
									|| res==52 || res==17 || res==27 || res==5 )
							{
								// Commands handled inside Extract_Command only need an
								// acknowledgement.
								msg = ("[" + 11 + "]").getBytes() ; //Ok response
							}
							else if(res==94 || res==95 )
							{
								// Codes 94 and 95 are answered with [96].
								msg = ("[" + 96 + "]").getBytes();
							}
							else
							{
								msg = ("[" + 22 + "]").getBytes() ;
							}
							outx.write(msg);
							outx.flush();
						}
						inx.close();
						outx.close();

						mutlisten.release();
						mHandler.post(UpdateValues);
					}
					catch (InterruptedException e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						// Any error ends the loop; the socket is then closed and
						// NewServerThread_1024 binds again.
						runningTCP_c=false;
						mutlisten.release();
					} catch (IOException e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						runningTCP_c=false;
						mutlisten.release();
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1024 error");
						runningTCP_c=false;
						mutlisten.release();
					}
				}
			}
			catch (IOException e)
			{
				put_errors("Error: Socket Binding on port 1024");
			}
			catch (Exception e)
			{
				put_errors("Error: Socket Binding on port 1024");
			}

			try {
				serverSocket_c.close();
			} catch (IOException e) {
			}
			catch (Exception e)
			{
			}
			try {
				Thread new_servert = new Thread(new NewServerThread_1024());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1024 Listener Fail");
			}
		}
	}


	/**
	 * Restarts the port 1027 listener one second after it stopped.
	 */
	public class  NewServerThread_1027 extends Thread
	{
		public void run()
		{
			runningTCP_b=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1027());
			server_rt.start();
		}
	};



	/**********************************************************************************from this port the system can be reset************************************************************************************/
	public class ServerThread_1027 implements Runnable
	{
		/**
		 * A request starting with '!' gets OK, then Bacnet_GCOP.reboot_device and a su reboot
		 * command run; other requests get no reply.
		 */
		@Override
		public void run()
		{
			Socket client;

			byte[] bytes;
			String msg;

			try
			{
				serverSocket_b = new ServerSocket(1027);
				while(runningTCP_b)
				{
					try
					{
						client = serverSocket_b.accept();//Get accepted connection


						Thread.sleep(300);

						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						bytes= new byte[10240];
						int bytesRec=inx.read(bytes); //number of bytes received

						if(bytesRec>0)
						{
							if(bytes[0]==(byte)'!')
							{
								msg = "OK";
								outx.write(msg.getBytes());
								outx.flush();

								Bacnet_GCOP.reboot_device(Bacnet_GCOP.bn_ctx);

								try
								{
									Process proc = Runtime.getRuntime().exec(new String[]{ "su", "-c", "reboot"});
									proc.waitFor();
								} catch (IOException | InterruptedException e)
								{
								}
								catch (Exception e)
								{
								}
							}
						}
						inx.close();
						outx.close();

						mHandler.post(UpdateValues);
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1027 error");
						runningTCP_b=false;
					}
				}
			}
			catch (IOException e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1027");
			}
			catch (Exception e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1027");
			}
			try 
			{
				serverSocket_b.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				Thread new_servert = new Thread(new NewServerThread_1027());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1027 Listener Fail");
			}
		}
	}



 	/**
 	 * Restarts the port 1025 listener one second after it stopped.
 	 */
 	public class  NewServerThread_1025 extends Thread
	{
		public void run()
		{
			runningTCP=true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Thread server_rt = new Thread(new ServerThread_1025());
			server_rt.start();
		}
	};

	/*
	Listener on port 1025: requests starting with 0, 1 or 5 are stored in the
	serial buffer, a request starting with 2 is answered from that buffer.
	 */
	public class ServerThread_1025 implements Runnable
	{
		@Override
		public void run()
		{
			Socket client;
			byte[] bytes;

			try
			{
				serverSocket = new ServerSocket(1025);
				while(runningTCP)
				{
					try
					{
						client = serverSocket.accept();//Get accepted connection
						isconnected=true;
						Thread.sleep(300);
						InputStream inx=client.getInputStream();
						OutputStream outx=client.getOutputStream();
						// The 20480-byte buffer limits the size of a received file.
						bytes= new byte[20480];
						int bytesRec=inx.read(bytes); //number of bytes received

						byte[] msg_send;
						if(bytesRec>0)
						{
							if(bytes[0]==0 || bytes[0]==1 || bytes[0]==5)
							{
								// a file may come in several segments: read on until the sender
								// closes, pauses for a second or fills the buffer
								client.setSoTimeout(1000);
								try {
									for(int n; bytesRec<bytes.length && (n=inx.read(bytes,bytesRec,bytes.length-bytesRec))>0; )
										bytesRec+=n;
								} catch (SocketTimeoutException e) {
								}
								// Stored first, then acknowledged with OK.
								get_buffer(bytes,bytesRec);
								String msg = "OK";
								outx.write(msg.getBytes());
								outx.flush();
                            }
							else if(bytes[0]==2)
							{
								// The reply is the file's bytes or a single zero byte.
								msg_send= send_buffer(bytes);
								outx.write(msg_send);
								outx.flush();
							}
						}
						inx.close();
						outx.close();
						mHandler.post(UpdateValues);
					}
					catch (Exception e)
					{
						put_errors("Error: Socket Listenig on port 1025 error");
						isconnected=false;
						runningTCP=false;
					}
				}
			}
			catch (IOException e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1025");
			}
			catch (Exception e)
			{
				isconnected=false;
				put_errors("Error: Socket Binding on port 1025");
			}
			try
			{
				serverSocket.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				Thread new_servert = new Thread(new NewServerThread_1025());
				new_servert.start();
			}
			catch (Exception e)
			{
				put_errors("Error: 1025 Listener Fail");
			}
		}
	}


	/**
	 * Diagnostic read of meter 1's kWh and kW and of the demand source, logging protocol, error
	 * code and value of each.
	 */
	public class test_sample extends Thread
	{
		public void run()
		{
			float valor;
			if(meter_defined[0])
			{
				valor=read_parameter_KWH(0);
				put_errors("KWH Protocolo:"+ prot_kwh[0] +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
				valor=read_parameter_KW(0);
				put_errors("KW Protocolo:"+ prot_kw[0] +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
				valor = read_demand();
				put_errors("Dem Protocolo:"+ dm_prot_kw +" Error Value:"+error_function+"  Value:"+formatter.format(valor));
			}
			else
			{
				put_errors("No definido Meter 1");
			}

			if(meter_defined[1])
			{
				put_errors("Definido Meter 2");
			}
			else
			{
				put_errors("No definido Meter 2");
			}
			mHandler.post(UpdateValues);
		}
	}

    
}
