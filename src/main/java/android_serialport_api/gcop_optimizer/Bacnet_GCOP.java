package android_serialport_api.gcop_optimizer;

import android.content.Context;
import android.os.Handler;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import com.ys.myapi.MyManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shared state for the BACnet side of the chiller optimizer; nearly every field is static, so one
 * copy serves all instances and every thread that touches them.
 */
public class Bacnet_GCOP {
	
	static final int IndexPDU =7;
	static final int Invoker = 51;
	static final int TFILE = 6176;
	
	public static int global_apdu = 0;
	public static byte global_dlen = 0;
	public static byte global_dadr = 0;
	public static int global_dnet = 0;
	
	
	public static File FILE_COMMAND,FILE_LOAD,FILE_URLS_GCOP,FILE_HISTORIC;
	public static File FILE_TIMERS,FILE_PLANT_TIMERS, FILE_SPV_TIMERS;
	public static File FILE_BACNET,FILE_EVALUATION,FILE_SUPERVISOR,FILE_RANGE_TEMP,FILE_BACNETDATA,FILE_LASTVALUES;
	public static File FILE_BOOT;
	public static File GCOPDir;
	
	
	
	
	static Context bn_ctx;
	
	/**
	 * Array bounds for the schedule tables; indexes must stay below these counts.
	 */
	static final int max_timers = 10;
	static final int max_timer_spv = 3;
	static final int max_plant_timers = 8;

	static final int EC = 17, EC1 = 12, EC2 = 4, SC = 6,SPV2 = 3;
	static final int OV = 19,SPV = 11,SPV1 = 8, GV = 20, CE = 60;
	
	/**
	 * One router found during discovery: its network number and the station address behind it.
	 */
	public static class trouter_found{
		public int nw_found = 0;
		public byte dadr_found = 0;
	}
	
	/**
	 * One object this device exposes through its own BACnet server; the type byte and the write
	 * mode decide how the value is read and written.
	 */
	public static class tserver_vars{
		public float analogval;
		public byte binaryval;
		public String desc;
		public int intance;
		public String name;
		public byte tipo;
		public int units;
		public byte writemode;
	}
	
	/**
	 * Supervisor on/off window in hours and minutes, with the setpoint used while off; it starts
	 * disabled with 44.0.
	 */
	public static class timer_spv{
		public int SetHourOFF;
		public int SetHourON;
		public int SetMinuteOFF;
		public int SetMinuteON;
		public boolean enabled = false;
		public float sp_off = 44.0f;
	}
	
	/**
	 * Plant on/off window; the schedule_days array is not allocated here and stays null until it
	 * is assigned.
	 */
	public static class timer_plant{
		public int SetHourOFF;
		public int SetHourON;
		public int SetMinuteOFF;
		public int SetMinuteON;
		public byte[] schedule_days;
	}
	
	/**
	 * Single switching time holding the value to apply; the schedule_days array also starts null.
	 */
	public static class timers{
		public int SetHour;
		public int SetMinute;
		public byte SetValue;
		public byte resettime;
		public byte[] schedule_days;
	}
	
	public static class turls{
		public String address;
		public int username;
		public String wn_address;
	}
	
	public static class time_values{
		public long tiempo;
		public float valor;
	}
	
	/**
	 * Manual overrides for one chiller; the is_ flags record which override is active and the
	 * write_ flags which value still has to be sent.
	 */
	public static class taction_write {
		public byte manual_on;
		public float manual_sp;
		public float manual_sp_lim;
		
		
		
		public boolean is_manual_on;
		public boolean is_manual_sp;
		public boolean is_manual_sp_limit;
		
		public boolean write_sp;
		public boolean write_sp_lim;
		public boolean write_on;
		
	}
	
	public static class tevalua{
		public boolean busy;
		public byte chiller;
	}
	
	/**
	 * One mapped point: addressing (dnet, dadr, dlen, apdu, port), the object identity, and
	 * scaling fields together with the last value read and the value to write.
	 */
	public static class tobject_data{
		public int Devport;
		public int apdu;
		public String bac_add;
		public byte dadr;
		public boolean defined;
		public int df_;
		public byte direccion;
		public byte dlen;
		public int dnet;
		public byte error;
		public int fr_;
		public int fw_;
		public int iniadd_;
		public float mt1_;
		public float mt2_;
		public float mult_;
		public String namevar;
		public byte[] objident;
		public int objtype;
		public float of_;
		public byte prot;
		public byte unit;
		public float updated_values;
		public float value_write;
		public float values;
	}
	
	/**
	 * A discovered BACnet device with its routing data; lbn_object is not created here and starts
	 * null.
	 */
	public static class tbn_Device {
		 public byte dlen;
		 public byte[] Devident;
		 public int Devint;
		 public String Devaddress;
		 public int Devport;
		 public int dnet;
		 public int apdu;
		 public byte dadr;
		 public byte unit;
		 public String Devname;
		 public List<tdevice_objects> lbn_object;
	}

	
	/**
	 * Target of a send: the property byte and the UDP address and port.
	 */
	public static class tsender_data {
		 public byte prop;
		 public String Devaddress;
		 public int Devport;
	}


	/**
	 * Fixed reply text that marks a failed send.
	 */
	static final String ENVIO_ERROR = "[22]";

// DEFINIENDO VARIABLES
	

	static String[] lines;


	/**
	 * Upper bound on the number of configured BACnet variables.
	 */
	static final int max_var = 125;
	

	
	static tsender_data sender_data;
	

	static boolean ErrorBN = false;

	private static TimerTask OptimizerTask;
	private static TimerTask BufferTask;
	static Timer timer_optimizer_task = null;
	static Timer timer_buffer_task = null;
	static Runnable UpdateValues;
	/**
	 * Created while the class is initialized, so the first use of the class must happen on a
	 * thread that has a Looper, or the Handler constructor throws.
	 */
	static final Handler mHandler = new Handler();

	/**
	 * The pattern after the semicolon gives negatives an explicit minus with the same two
	 * decimals, so -1.5 prints as -1.50 and 1.5 as 1.50.
	 */
	static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
	/**
	 * Same form with three decimals, e.g. 0.1234 prints as 0.123.
	 */
	static DecimalFormat formatter3 = new DecimalFormat("#0.000;-#0.000");

	/**
	 * Resolved once while the class is initialized; a later change of the device address is not
	 * picked up unless this field is assigned again.
	 */
	public static String SERVERIP = Utils.getIPAddress(true);
	static InetAddress address_server;
	static boolean isconnected = false;
	private static boolean runningTCP = true;
	public static boolean isFahrenheit = true;
	public static boolean delete_registration = false;

	static boolean allow_save;
	static int cant_buffer;
	static int indbuff;
	static int count_server_in;
	static int count_server_out;
	static boolean error_timer;
	static boolean error_timer_spv;
	static long[] hollidays;
	static Thread server_bacnet;



	/**
	 * Fixed size buffer; a name longer than 31 bytes does not fit and must be cut or rejected
	 * before it is copied in.
	 */
	static byte[] objname = new byte[31];
	/**
	 * Four bytes, the size of a BACnet object identifier (10-bit type plus 22-bit instance).
	 */
	static byte[] objident = new byte[4];
	static int objtype = 0;
	/**
	 * Fixed 21 byte buffer for the device address; longer text does not fit.
	 */
	static byte[] Devaddress = new byte[21];
	static int Devport = 0;

	static tbn_Device bn_Device = new tbn_Device();


	public static byte usedtype = 0;



	/**
	 * Per-chiller tables; their size is set where they are allocated, and amount_chillers gives
	 * how many rows are in use.
	 */
	static tobject_data[][] var_in_chllers = new tobject_data[4][17];
	static tobject_data[][] var_out_chllers = new tobject_data[4][6];
	static tobject_data[][] var_opt_chllers = new tobject_data[4][5];
	static tobject_data[] var_seq_chllers = new tobject_data[18 + 1];
	static tobject_data[] var_SPV_chllers = new tobject_data[10 + 1];
	static int amount_chillers = 0;

	static tobject_data[] bacnet_vars = new tobject_data[20];

	static int cant;
	static Boolean defined_bacnet_vars = false;


	/**
	 * One entry per chiller; these arrays are null until allocated, so the class must be loaded
	 * first and the arrays built before any index is read.
	 */
	static long[] time_bad_com = new long[4];

	public static boolean is_router = false;
	public static boolean is_dnet = false;
	public static boolean is_dadr = false;
	public static boolean is_dev = false;
	
	public static int comp_dent = 0;
	public static byte comp_dadr = 0;
	public static int comp_dev = 0;


	static float[][][] plant_load = new float[4][7][24];
	
	static Boolean[] load_chiller = {false, false, false, false}; 
	static Boolean load_plant = false;
	
	public static float sp_capacity = 0.0f;
	static float[][] buffer_cap = new float[4][6];
	static float[] prom_cap = new float[4];
	static int[] counter_cap = new int[4];
	static float[] cap_cal = new float[4];
	static boolean first_cap = true;

	static byte evaluation = 1;
    static byte refresh_hab = 0;

	static byte evaluation_state = 0;
	static boolean save_evaluation = false;

	static taction_write[] action_write = new taction_write[4];
	static boolean write_command = false;
	static boolean write_chillers = false;

	static long varnow = 0;
	static long boothour = 0;
	
	static boolean hay_rotacion = false;
	
	static boolean save_varnow = false;
	static boolean convertir_mezcla = false;
	
	static int cantidad_anterior = 0;
	static int ultimo_enecendido = 0;
	static int tiempo_igual = 0;
	static int tiempo_igual_ = 0;
	
	static tsupervisor supervisor = new tsupervisor();
	

	static byte[] sec_real = new byte[4];
	
	static boolean[] alarm_on = new boolean[4];
	public static boolean save_command = false;
	
	static tevalua[] lista_arranque = new tevalua[10];
	static tevalua[] lista_parada = new tevalua[10];
	
	
	static boolean start_secuence = false;
	
	static float current_bm = 0.0f;
	static boolean first_bm = true;
	static boolean first_SP = true;
	static float offset_oa = 0;
	static int count_start_secuence = 0; 
	
	static int onesec = 0;
	
	static int Dynamic_ON = 0;
	
	static int[] time_start = new int[4],time_stop = new int[4];
	
	
	static String JSON_TIMER = "";
	static String JSON_TIMER_WEB = "";
	static String JSON_SUP_CHIILERS = "";
	static String JSON_SUP_CHILLERS_WEB = "";
	static String JSON_HIS = "";
	static String JSON_HISX = "";	
	static String JSON_HIS_WEB = "";
	static String JSON_VAR_WEB = "";

	static boolean read_writes = true;
	static byte[] error_chiller = {0, 0, 0, 0};
	static boolean read_writes_sup = true;
	static int user_id_chiller = 10;
	static boolean buffer_available = false;
	static boolean update_graph = false;
	static byte[] webbuffer = new byte[100];
	static String ipmaster = "";
	static byte[] ipmasteradress = new byte[20];
	static byte[] city_name = new byte[50];
	static boolean check_stations = false;
	
	
	static int error_his_read = 0;
	static int error_his_web = 0;
	static int count_web_his = 0, count_read_his = 0;
	/**
	 * Separate lock for the historic data, so history work does not wait on the main lock.
	 */
	static Semaphore muthisto = new Semaphore(1, true);

	public static boolean save_writelog = true;
	static long[] time_cero = {0L, 0L, 0L, 0L};
	static boolean same_sp_control = false;
	static boolean[] is_capacity = {false, false, false, false};

	static int amount_on = 0;
	
	static int web_error_code = 0;
	static int consecutivo = 0;
	static int web_error_code_chiller = 0;
	static int consecutivo_chiller = 0;
	
	public static boolean haydatos_chiller = false;
	

	static turls[] urls_gcop = new turls[5];
	static  String programgcop_url = "";
	static String url_dl = "";
	static int programgcop_user = 0;
	static int cant_urls_gcop = 0;

	static boolean haybacnet = false;
	static byte[] buff = new byte[10000];
	
	static boolean start_fill = true;
	
	public static byte write_priority = 15;
	
	static boolean salva_bacnet = false;
	
	static byte estado_f = 0;
	static byte retries_f = 0;
	
	static time_values[] v_filtro = new time_values[5];
	
	static byte t_filtro = 0;
	
	static String web_url_chiller = "http://www.vendor.example/gcop/login.php";
	static boolean update_dat_chiller = false;
	static int count_download_dat_chiller = 0;

	static boolean loadconfig_gcop = false;
	
	static timers[][] schedule_list = new timers[4][10];
	static boolean schedule_enable = false;
    static int holliday_counter = 0;
	static boolean save_timers = false;

	static boolean plant_control = false;
	static timer_plant[] schedule_list_plant = new timer_plant[8];
	static boolean schedule_enable_plant = false;
	static boolean save_plant_timers = false;

	static timer_spv[] schedule_list_timer_spv = new timer_spv[3];
	static boolean save_timer_spv = false;
	static boolean is_on_timer = false;
	static boolean send_timer_spv = true;

	static String url_command_spvt = "";
	static int user_command_spvt = 0;
	static boolean update_command_spvt = false;

	static byte Bacnet_Error = 0;

	static byte former_errors = 0;

	static int user_id = 10;

	public static String JSON_ERR = "";
	static int indexline = 0;

	static int errorindex = 0;
	private static boolean runningBacnet = true;
	public static int BacnetPort = 47808;
	static boolean udpEvent = false;

	static int[] lasterror = {0, 0, 0, 0, 0, 0, 0, 0};
	static boolean insideoptimizer = false;
	static long tickweb = 0;
	static String weberror = "Normal";
	static int last_web = 1;
	static float prom_OA = 0.0f;
	static int counter_OA = 0;
	static int current_hour_oa = -1;
	
	public static SerialModbus.errorcodes[] errordata = new SerialModbus.errorcodes[60];
	
	
	public static int errorpointer = 0;
	
	/**
	 * Guards shared state across the timer, network and UI threads; every acquire needs a matching
	 * release, or later callers block forever.
	 */
	static Semaphore mut = new Semaphore(1, true);

	public static boolean chiller_errors = false;
	
	static short sta_on = 1, sta_off = 0, ala_on = 1, ala_off = 0;

	static Boolean[] write_single_on = {true, true, true, true};

	static byte[] mbuffer_tcp = new byte[255];
	
	public static float[] miny = new float[6];
	public static float[] maxy = new float[6];
	
	public static int max_points = 0;
	
	public static long max_time = 0L, min_time = 0L;
	

	static Boolean forcing_manual = false;
	static byte[] chillers_numbers = {1, 2, 3, 4};
		
	
	static float val_voltage, val_factor;
	
	public static String external_sd;
	static float[][] compressor_factor;
	
	
	static String cityname;
	static String city;
	static String citytmp;
	
	


	public static Boolean weather_available;
	static Boolean first_weather;
	static float temp_web;
	static boolean local_temp;

	public static boolean runningServerBacnet = false;

	static String model_name;
	static String vendor_name;
	static String vendor_location;



	//FOR BACNET SERVER
	private static DatagramPacket packet;
	/**
	 * Socket for the local BACnet server; only one open socket can bind BacnetPort.
	 */
	public static DatagramSocket serverSocketBacnet;
	
	static tserver_vars[] server_vars;
	
	static boolean server_update;

	/**
	 * Incoming and outgoing frames of the local server; whoever fills them must keep the length
	 * within the allocated size.
	 */
	static byte[] buffserver_in;
	static byte[] buffserver_out;
	
	/**
	 * Prebuilt reply fragments for the server; they are copied into outgoing frames.
	 */
	static byte[] bloq_iam_u,bloq_iam_b,bloq_iam_b_r,bloq_services,bloq_name,bloq_noseg_int,bloq_counter;
	static byte[] bloq_indexes,bloq_index_prop,bloq_analog,bloq_analog_m,bloq_digit,bloq_max_dpu,bloq_max_seg;
	static byte[] bloq_proto,bloq_vendor,bloq_typsup,bloq_status,bloq_softver,bloq_firmver,bloq_datarev, bloq_prop_error;
	static byte[] bloq_segaccept, bloq_var_ok, bloq_array_prior, bloq_status_flag;
	static byte[] bloq_reject,bloq_abort_noseg,bloq_write_ok, bloq_error_w;
	static byte[] bloq_error_r,bloq_error_type, bloq_error_prop,bloq_error_index,bloq_error_unk,bloq_error_serv;
	static byte[] bloq_all_prop,bloq_date,bloq_time;
	
	public static boolean force_no_control;

	static long varweb = 0;

	static boolean allow_user;
	static int error_prog;
	static boolean update_apk;
	static int count_download_apk;
	static boolean[] isforce;
	static boolean[] defined_run;
	static byte[] run_enable;
	static int[] time_diff;
	static int error_db;
	static String url_command;
	static int user_command;
	static boolean update_command;
	static long elapsetime;
	static float temp_amb_ant;

	static boolean local_search;

    static long[] time_max_cap;
    static long[] time_min_cap;

	static String url_command_check = "";
	static String url_user_command = "";
	static boolean admin_commands = false;
	
	static boolean spv_enabed = false;
	static boolean caplim_enabed = false;
	static boolean sec_enabed = false;

	static boolean back_is_on_timer = false;
		

	static boolean save_range = false;
	static boolean range_enabled = true;
	static float max_tem_range = 0.0f;
	static float min_tem_range = 0.0f;

	static int last_dow = 0, days_count = 0;
	
	static int bacnet_timeout;

	public static boolean is_consumption;
	static byte[] server_addr;
	static int server_dnet;
	static byte lserver_addr = 0;
	static byte server_da = 0;
	static int itrama;
	/**
	 * Spelling kept as used across the code; when set, writes are released at the current write
	 * priority instead of holding a value.
	 */
	public static boolean relinguish = false;
	static boolean first_write;
	static boolean apply_relinguish;
	static int relinguish_counter;
	static boolean save_priority;
	static boolean check_writing;
	static long web_date = 0;
	static boolean web_success;
	static boolean space_temp_defined;
	static boolean humidity_defined;
	static boolean make_rotation;
	static boolean web_plant;
	static boolean web_command_changed;
	static boolean refresh_plant;
	static boolean run_chillers;
	static boolean bacnet_operation;
	static int cant_error;
	static byte[] current_status = new byte[4];
	static long[] time_off_chiller = new long[4];
	static byte[] stage_cap_control;
	static float tant;
	static float humant;
	static float spaceant;
	static float[] teant;
	static float[] tsant;
	static float[] cpant;
	static float[] spant;
	static float[] kwsant;
	static float[] tons_combined;
	static long[] time_min_capx;
	static int current_comb;
	static long time_processing;
	static boolean processing_sequence;
	static boolean activate_processing;
	static boolean force_next_seq;
	static int counting_dev = 0;
	static boolean is_broadcasting = false;
	static byte[] cast_addr;
	public static int error_bn;
	public static int paso;
	
	
	static byte res_error;

	public static tobject_data object_data;
	public static List<trouter_found> router_found;
	static int conteo;
	
	
	static boolean display_trama = false;

	int port_server;
	/**
	 * Instance formatters with one and zero decimals, e.g. 12.46 prints as 12.5 and 12; unlike the
	 * static formatters, each instance holds its own.
	 */
	DecimalFormat formatter1 = new DecimalFormat("#0.0;-#0.0");
	DecimalFormat formatter0 = new DecimalFormat("#0;-#0");
	float spc_timer = 44.0f;
	boolean timer_is_enable = false;
	byte on_timer = 0;
	String JSON_VAR = "";
	String COMMAND = "";
	
	/**
	 * Final and not set here, so every constructor must assign all six reply strings or the class
	 * does not compile.
	 */
	final String ENVIO_OK;
	final String ENVIO_MASTER_FILE;
	final String ENVIO_MASTER;
	final String ENVIO_MASTER_OK;
	final String IS_MASTER;
	final String IS_SLAVE;

	boolean first_test;

    static {
        val_voltage = 430;
        val_factor = 0.9f;
        external_sd = "/mnt/ext_sd";

        compressor_factor = new float[4][4];

        cityname = "";

        city = "Miami,FL";
        citytmp = "";
        weather_available = false;
        first_weather = true;

        temp_web = 0.0f;

        local_temp = true;

        runningServerBacnet = true;
        model_name = "GCOP.7";
        vendor_name = "ExampleVendor";
        vendor_location = "USA.Miami,FL";
        server_update = false;

        buffserver_in = new byte[1024];
        buffserver_out = new byte[1024];

        server_vars = new tserver_vars[125];

        // The two I-Am templates differ only in the BVLC function byte: 0x0a is unicast, 0x0b is
        // broadcast. The 0x00, 0x14 pair is the BVLC length, 20 bytes, which matches the array
        // size.
        bloq_iam_u = new byte[]{
                (byte) 0x81, (byte) 0x0a, 0x00, 0x14, //bacnet_header
                (byte) 0x01, 0x00, (byte) 0x10, 0x00,
                (byte) 0xC4, 0x02, 0x00, 0x00, 0x5B, 0x22, 0x04, 0x00,//device
                (byte) 0x91, 0x03, 0x21, (byte) 0xF5,
        };

        bloq_iam_b = new byte[]{
                (byte) 0x81, (byte) 0x0b, 0x00, 0x14, //bacnet_header
                (byte) 0x01, 0x00, (byte) 0x10, 0x00,
                (byte) 0xC4, 0x02, 0x00, 0x00, 0x5B, 0x22, 0x04, 0x00,//device
                (byte) 0x91, 0x03, 0x21, (byte) 0xF5,
        };
        // The routed broadcast form adds 4 NPDU bytes for a global destination network 0xFFFF with
        // hop count 0xFF. Its length rises to 0x18 (24) to match.
        bloq_iam_b_r = new byte[]{
                (byte) 0x81, (byte) 0x0b, 0x00, 0x18, //bacnet_header
                (byte) 0x01, 0x20, (byte) 0xFF, (byte) 0xFF,
                0x00, (byte) 0xFF, 0x10, 0x00,
                (byte) 0xC4, 0x02, 0x00, 0x00, 0x5B, 0x22, 0x04, 0x00,//device
                (byte) 0x91, 0x03, 0x21, (byte) 0xF5,
        };

        bloq_services = new byte[]{
                (byte) 0x81, 0x0a, 0x00, 0x1a, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x61,//device
                0x3E, (byte) 0x85, 0x06, 0x00,//device
                0x00, 0x09, 0x00, 0x20,//device
                0x20, 0x3F,
        };

        bloq_name = new byte[]{
                (byte) 0x81, 0x0a, 0x00, 0x32, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x4D,//device
                0x3E, 0x75, 0x1E, 0x00//device
        };

        // The length bytes 0x01, 0x21 here do not match the array's own size, so the real frame
        // length is set by whoever sends it.
        bloq_noseg_int = new byte[]{
                (byte) 0x81, 0x0a,
                0x01, 0x21, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x4C,//device
                0x3E, (byte) 0xC4
        };

        bloq_counter = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x16, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x4C,//device
                0x29, 0x00, 0x3E, 0x21,
                0x00, 0x3F
        };

        bloq_indexes = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x16, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x4C,//device
                0x29, 0x00, 0x3E, (byte) 0xC4,
                0x00, 0x00, 0x00, 0x00,
                0x3F
        };

        bloq_index_prop = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x16, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x02, 0x00,//device
                0x00, 0x5B, 0x19, 0x57,//device
                0x29, 0x08, 0x3E, 0x21,
                0x00, 0x3F
        };

        // In several templates the BVLC length field differs from the array length. The code that
        // sends them is expected to write the final length.
        bloq_analog = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x17, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, 0x00,//device
                0x00, 0x02, 0x19, 0x55,//device
                0x3E, 0x44, 0x40, 0x66,
                0x66, 0x61, 0x3F
        };

        // This is a ReadPropertyMultiple form (service 0x0E) rather than ReadProperty (0x0C), so
        // its tag layout differs from bloq_analog.
        bloq_analog_m = new byte[]{
                (byte) 0x81, 0x0a,
                0x00,0x19, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0E, 0x0C, 0x00, 0x00,//device
                0x00, 0x02, 0x1E, 0x29,//device
                0x55, 0x4E, 0x44, 0x40,
                0x66, 0x66, 0x61, 0x4F,
                0x1F
        };

        bloq_digit = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x55,//device
                0x3E, (byte) 0x91, 0x00, 0x3F
        };

        bloq_max_dpu = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x15, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x3E,//device
                0x3E, 0x22, 0x04, 0x00,//device
                0x3F
        };

        bloq_max_seg = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x6B,//device
                0x3E, (byte) 0x91, 0x03, 0x3F
        };

        bloq_proto = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, (byte) 0x8B,//device
                0x3E, 0x21, 0x02, 0x3F
        };

        bloq_vendor = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x78,//device
                0x3E, 0x21, (byte) 0xF5, 0x3F
        };

        bloq_typsup = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x60,//device
                0x3E, (byte) 0x84, 0x07, (byte) 0xFC,//device
                (byte) 0x80, 0x00,
                0x3F
        };

        bloq_status = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x70,//device
                0x3E, (byte) 0x91, 0x00, 0x3F
        };

        bloq_softver = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x0C,//device
                0x3E, 0x75, 0x05, 0x00,//device
                0x36, 0x2E, 0x33, 0x34,//device
                0x3F
        };

        bloq_firmver = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x2C,//device
                0x3E, 0x75, 0x05, 0x00,//device
                0x32, 0x2E, 0x30, 0x32,//device
                0x3F
        };

        bloq_datarev = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, (byte) 0x9B,//device
                0x3E, 0x21, 0x00, 0x3F
        };

        // Templates whose PDU type byte is 0x50 are BACnet Error PDUs. The two enumerated bytes
        // after the service code are the error class and the error code.
        bloq_prop_error = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x02, (byte) 0x91,//device
                0x20
        };

        bloq_segaccept = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, (byte) 0xA7,//device
                0x3E, 0x21, 0x01, 0x3F
        };

        bloq_var_ok = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x51,//device
                0x3E, 0x10, 0x3F
        };

        // The 16 zero bytes are filled per request with the priority array contents; the array's
        // length must stay fixed.
        bloq_array_prior = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x57,//device
                0x3E, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, //array
                0x00, 0x00, 0x00, 0x00, 0x00, 0x3F
        };

        bloq_status_flag = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x14, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, (byte) 0xC0,//device
                0x00, 0x01, 0x19, 0x6F,//device
                0x3E, (byte) 0x82, 0x04, 0x00,//device
                0x3F
        };

        // 0x60 is the Reject PDU and 0x71 is the Abort PDU sent by the server. Both have a 9-byte
        // total length, which the 0x09 header bytes state.
        bloq_reject = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x09, //bacnet_header
                0x01, 0x00, 0x60, 0x33,
                0x09
        };

        bloq_abort_noseg = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x09, //bacnet_header
                0x01, 0x00, 0x71, 0x33,
                0x04
        };

        // 0x20 is a Simple-ACK. The service byte 0x0f acknowledges WriteProperty.
        bloq_write_ok = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x09, //bacnet_header
                0x01, 0x00, 0x20, 0x33,
                0x0f
        };

        bloq_error_w = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0F, (byte) 0x91, 0x02, (byte) 0x91,
                0x28
        };

        bloq_error_r = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x02, (byte) 0x91,
                0x1B
        };

        bloq_error_type = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x01, (byte) 0x91,
                0x24
        };

        bloq_error_prop = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x02, (byte) 0x91,
                0x20
        };

        bloq_error_index = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x02, (byte) 0x91,
                0x2a
        };

        bloq_error_unk = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x01, (byte) 0x91,
                0x1F
        };

        bloq_error_serv = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x0d, //bacnet_header
                0x01, 0x00, 0x50, 0x33,
                0x0C, (byte) 0x91, 0x05, (byte) 0x91,
                0x1D
        };

        bloq_all_prop = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x17, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0E, 0x0C, 0x00, 0x00,//device
                0x00, 0x02, 0x1E, 0x29,//device
                0x4b, 0x4e, (byte) 0xC4
        };

        bloq_date = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x17, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, 0x00,//device
                0x00, 0x02, 0x19, 0x38,//device
                0x3E, (byte) 0xA4, 0x00, 0x00,
                0x00, 0x00, 0x3F
        };

        bloq_time = new byte[]{
                (byte) 0x81, 0x0a,
                0x00, 0x17, //bacnet_header
                0x01, 0x00, 0x30, 0x33,
                0x0C, 0x0C, 0x00, 0x00,//device
                0x00, 0x02, 0x19, 0x39,//device
                0x3E, (byte) 0xB4, 0x00, 0x00,
                0x00, 0x00, 0x3F
        };

        force_no_control = false;

        varweb = 0;
        allow_user = true;
        error_prog = 0;

        update_apk = false;
        count_download_apk = 0;

        isforce = new boolean[]{false, false, false, false};
        defined_run = new boolean[]{false, false, false, false};
        run_enable = new byte[]{0, 0, 0, 0};

        time_diff = new int[]{0, 0, 0, 0};

        error_db = 0;

        url_command = "";
        user_command = 0;
        update_command = false;

        // Captured once at class load, so elapsed time is measured from then, not from
        // construction.
        elapsetime = Calendar.getInstance().getTimeInMillis();

        temp_amb_ant = 0.0f;

        local_search = false;

        time_max_cap = new long[]{0L, 0L, 0L, 0L};
        time_min_cap = new long[]{0L, 0L, 0L, 0L};

        url_command_check = "";
        url_user_command = "";
        admin_commands = false;
        //semaforos para optimizacion
        spv_enabed = true;
        caplim_enabed = true;
        sec_enabed = true;
        back_is_on_timer = false;

        save_range = false;

        range_enabled = false;
        // As written, the max is lower than the min (44 vs 97). Any code comparing against this
        // range gets the values exactly as set here.
        max_tem_range = 44.0f;
        min_tem_range = 97.0f;

        last_dow = 0;
        days_count = 0;

        bacnet_timeout = 200;

        is_consumption = false;

        // Six zero bytes for a short local address. server_dnet 0xffff is the BACnet global
        // network number.
        server_addr = new byte[]{0, 0, 0, 0, 0, 0};	//Local short ip address
        server_dnet = 0xffff;
        lserver_addr = 0;
        server_da = 0;

        itrama = 0;

        relinguish = false;
        first_write = true;
        apply_relinguish = true;
        relinguish_counter = 0;
        save_priority = false;

        check_writing = false;

        web_date = 0;

        web_success = false;

        space_temp_defined = false;
        humidity_defined = false;
        make_rotation = true;

        web_plant = false;
        web_command_changed = false;
        refresh_plant = false;

        run_chillers = false;
        bacnet_operation = false;

        cant_error = 0;
        // All four chillers start with status 1.
        current_status = new byte[]{(byte) 1, (byte) 1, (byte) 1, (byte) 1};

        time_off_chiller = new long[]{0L, 0L, 0L, 0L};
        stage_cap_control = new byte[]{0, 0, 0, 0};

        tant = 0.0f;
        humant = 0.0f;
        spaceant = 0.0f;
        teant = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        tsant = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        cpant = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        spant = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        kwsant = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        // 15 slots with current_comb starting at 14 (the last index). 15 equals 2^4 - 1, the
        // number of non-empty on/off combinations of four chillers.
        tons_combined = new float[15];
        time_min_capx = new long[15];
        current_comb = 14;

        time_processing = 0L;
        processing_sequence = false;
        activate_processing = false;
        force_next_seq = false;

        counting_dev = 0;
        is_broadcasting = false;
        cast_addr = new byte[]{0, 0, 0, 0, 0, 0};

        error_bn = 0;

        //contadores
        paso = 0;
        res_error = 0;

        object_data = new tobject_data();
        router_found = new ArrayList<>();
        conteo = 0;
        display_trama = false;
    }

    /**
     * Sets the reply marker strings and the shared context every time an instance is built, so
     * creating a second instance overwrites these static values for everyone.
     */
    public Bacnet_GCOP(Context context) {
        ENVIO_OK = "[11]";
        ENVIO_MASTER_FILE = "[94]";
        ENVIO_MASTER = "[95]";
        ENVIO_MASTER_OK = "[96]";
        IS_MASTER = "[3]";
        IS_SLAVE = "[7]";
        first_test = false;
        try {
            bn_ctx = context;
            // The tasks are only created here, not scheduled; whoever schedules them owns their
            // timing. Both bodies do nothing until haybacnet is true, so they may start before
            // BACnet is set up.
            OptimizerTask = new TimerTask() {
                @Override
                public void run() {

                    if (haybacnet) {
                        Optimizer_Task();
                    }

                }

            };
            BufferTask = new TimerTask() {
                @Override
                public void run() {

                    if (haybacnet) {
                        Buffer_Task();
                        // fetch the outdoor temperature from the web when no local sensor is used
                        if (!var_SPV_chllers[1].defined || !local_temp) {
                            // An empty city skips the weather lookup entirely. The static block
                            // sets it to "Miami,FL", so the lookup is on by default.
                            if (!city.equals("")) get_weather();
                        }
                    }

                }

            };
        } catch (Exception ignored) {
        }
    }

/**
 * Maps a BACnet engineering-unit code to a short display label. Codes without a case, such as 95
 * and anything above 144, return an empty string instead of null.
 */
public static String get_units(int u){
    
        String ret="";

        switch ( u )
        {

	        case 0://BACNET_UNITS_SQUARE_METERS
		        ret = "m2";
		        break;
	        case 1://BACNET_UNITS_SQUARE_FEET
		        ret = "ft2";
		        break;
	        case 2://BACNET_UNITS_MILLIAMPERES
		        ret = "mA";
		        break;
	        case 3://BACNET_UNITS_AMPERES
		        ret = "A";
		        break;
	        case 4://BACNET_UNITS_OHMS
		        ret = "Ohm";
		        break;
	        case 5://BACNET_UNITS_VOLTS
		        ret = "V";
		        break;
	        case 6://BACNET_UNITS_KILOVOLTS
		        ret = "kV";
		        break;
	        case 7://BACNET_UNITS_MEGAVOLTS
		        ret = "MV";
		        break;
	        case 8://BACNET_UNITS_VOLT_AMPERES
		        ret = "VA";
		        break;
	        case 9://BACNET_UNITS_KILOVOLT_AMPERES
		        ret = "kVA";
		        break;
	        case 10: // BACNET_UNITS_MEGAVOLT_AMPERES
		        ret = "MVA";
		        break;
	        case 11: // BACNET_UNITS_VOLT_AMPERES_REACTIVE
		        ret = "VAR";
		        break;
	        case 12: // BACNET_UNITS_KILOVOLT_AMPERES_REACTIVE
		        ret = "kVAR";
		        break;
	        case 13: // BACNET_UNITS_MEGAVOLT_AMPERES_REACTIVE
		        ret = "MVAR";
		        break;
	        case 14: // BACNET_UNITS_DEGREES_PHASE
		        ret = "oPh";
		        break;
	        case 15: // BACNET_UNITS_POWER_FACTOR
		        ret = "PF";
		        break;
	        case 16: // BACNET_UNITS_JOULES
		        ret = "J";
		        break;
	        case 17: // BACNET_UNITS_KILOJOULES
		        ret = "kJ";
		        break;
	        case 18: //BACNET_UNITS_WATT_HOURS
		        ret = "Wh";
		        break;
	        case 19: //BACNET_UNITS_KILOWATT_HOURS
		        ret = "kWh";
		        break;
	        case 20: //BACNET_UNITS_BTUS
		        ret = "btu";
		        break;
	        case 21: //BACNET_UNITS_THERMS
		        ret = "therm";
		        break;
	        case 22: //BACNET_UNITS_TON_HOURS
		        ret = "ton-h";
		        break;
	        case 23: //BACNET_UNITS_JOULES_PER_KILOGRAM_DRY_AIR
		        ret = "J/kg(dry-air)";
		        break;
	        case 24: //BACNET_UNITS_BTUS_PER_POUND_DRY_AIR
		        ret = "btu/pd(dry-air)";
		        break;
	        case 25: //BACNET_UNITS_CYCLES_PER_HOUR
		        ret = "cy/h";
		        break;
	        case 26: //BACNET_UNITS_CYCLES_PER_MINUTE
		        ret = "cy/min";
		        break;
	        case 27: //BACNET_UNITS_HERTZ
		        ret = "Hz";
		        break;
	        case 28: //BACNET_UNITS_GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR
		        ret = "gH2O/kg(dry-air)";
		        break;
	        case 29: //BACNET_UNITS_PERCENT_RELATIVE_HUMIDITY
		        ret = "%Hu";
		        break;
	        case 30: //BACNET_UNITS_MILLIMETERS
		        ret = "mm";
		        break;
	        case 31: //BACNET_UNITS_METERS
		        ret = "m";
		        break;
	        case 32: //BACNET_UNITS_INCHES
		        ret = "in";
		        break;
	        case 33: //BACNET_UNITS_FEET
		        ret = "ft";
		        break;

	        case 34://BACNET_UNITS_WATTS_PER_SQUARE_FOOT
		        ret = "W/ft2";
		        break;
	        case 35://BACNET_UNITS_WATTS_PER_SQUARE_METER
		        ret = "W/m2";
		        break;
	        case 36://BACNET_UNITS_LUMENS
		        ret = "lu";
		        break;
	        case 37://BACNET_UNITS_LUX
		        ret = "lux";
		        break;
	        case 38://BACNET_UNITS_FOOT_CANDLES
		        ret = "ft-cl";
		        break;
	        case 39://BACNET_UNITS_KILOGRAMS
		        ret = "kg";
		        break;
	        case 40://BACNET_UNITS_POUNDS_MASS
		        ret = "pd";
		        break;
	        case 41://BACNET_UNITS_TONS
		        ret = "ton";
		        break;
	        case 42: // BACNET_UNITS_KILOGRAMS_PER_SECOND
		        ret = "kg/s";
		        break;

	        case 43: // BACNET_UNITS_KILOGRAMS_PER_MINUTE
		        ret = "kg/min";
		        break;
	        case 44: // BACNET_UNITS_KILOGRAMS_PER_HOUR
		        ret = "kg/h";
		        break;
	        case 45: // BACNET_UNITS_POUNDS_MASS_PER_MINUTE
		        ret = "pd/min";
		        break;
	        case 46: // BACNET_UNITS_POUNDS_MASS_PER_HOUR
		        ret = "pd/h";
		        break;
	        case 47: // BACNET_UNITS_WATTS
		        ret = "W";
		        break;
	        case 48: // BACNET_UNITS_KILOWATTS
		        ret = "kW";
		        break;
	        case 49: // BACNET_UNITS_MEGAWATTS
		        ret = "MW";
		        break;
	        case 50: // BACNET_UNITS_BTUS_PER_HOUR
		        ret = "btu/h";
		        break;
	        case 51: // BACNET_UNITS_HORSEPOWER
		        ret = "HP";
		        break;
	        case 52: // BACNET_UNITS_TONS_REFRIGERATION
		        ret = "ton-ref";
		        break;
	        case 53: // BACNET_UNITS_PASCALS
		        ret = "Ps";
		        break;
	        case 54: // BACNET_UNITS_KILOPASCALS
		        ret = "kPs";
		        break;
	        case 55: // BACNET_UNITS_BARS
		        ret = "Bar";
		        break;
	        case 56: // BACNET_UNITS_POUNDS_FORCE_PER_SQUARE_INCH
		        ret = "pd/in2";
		        break;
	        case 57: // BACNET_UNITS_CENTIMETERS_OF_WATER
		        ret = "cm-H2O";
		        break;
	        case 58: // BACNET_UNITS_INCHES_OF_WATER
		        ret = "in-H2O";
		        break;
	        case 59: // BACNET_UNITS_MILLIMETERS_OF_MERCURY
		        ret = "mmHg";
		        break;
	        case 60: // BACNET_UNITS_CENTIMETERS_OF_MERCURY
		        ret = "cmHg";
		        break;
	        case 61: // BACNET_UNITS_INCHES_OF_MERCURY
		        ret = "inHg";
		        break;
	        case 62: // BACNET_UNITS_DEGREES_CELSIUS
		        ret = "oC";
		        break;
	        case 63: // BACNET_UNITS_DEGREES_KELVIN
		        ret = "oK";
		        break;
	        case 64: // BACNET_UNITS_DEGREES_FAHRENHEIT
		        ret = "oF";
		        break;
	        case 65: // BACNET_UNITS_DEGREE_DAYS_CELSIUS
		        ret = "daysC";
		        break;
	        case 66: // BACNET_UNITS_DEGREE_DAYS_FAHRENHEIT
		        ret = "daysF";
		        break;
	        case 67: // BACNET_UNITS_YEARS
		        ret = "year";
		        break;
	        case 68: // BACNET_UNITS_MONTHS
		        ret = "month";
		        break;
	        case 69: // BACNET_UNITS_WEEKS
		        ret = "week";
		        break;
	        case 70: // BACNET_UNITS_DAYS
		        ret = "day";
		        break;
	        case 71: // BACNET_UNITS_HOURS
		        ret = "hour";
		        break;
	        case 72: // BACNET_UNITS_MINUTES
		        ret = "min";
		        break;
	        case 73: // BACNET_UNITS_SECONDS
		        ret = "sec";
		        break;
	        case 74: // BACNET_UNITS_METERS_PER_SECOND
		        ret = "m/s";
		        break;
	        case 75: // BACNET_UNITS_KILOMETERS_PER_HOUR
		        ret = "km/h";
		        break;
	        case 76: // BACNET_UNITS_FEET_PER_SECOND
		        ret = "ft/s";
		        break;
	        case 77: // BACNET_UNITS_FEET_PER_MINUTE
		        ret = "ft/min";
		        break;
	        case 78: // BACNET_UNITS_MILES_PER_HOUR
		        ret = "miles/h";
		        break;
	        case 79: // BACNET_UNITS_CUBIC_FEET
		        ret = "ft3";
		        break;
	        case 80: // BACNET_UNITS_CUBIC_METERS
		        ret = "m3";
		        break;
	        case 81: // BACNET_UNITS_IMPERIAL_GALLONS
		        ret = "imp-gals";
		        break;
	        case 82: // BACNET_UNITS_LITERS
		        ret = "lt";
		        break;
	        case 83: // BACNET_UNITS_US_GALLONS
		        ret = "us-gals";
		        break;
	        case 84: // BACNET_UNITS_CUBIC_FEET_PER_MINUTE
		        ret = "ft3/min";
		        break;
	        case 85: // BACNET_UNITS_CUBIC_METERS_PER_SECOND
		        ret = "m3/s";
		        break;
	        case 86: // BACNET_UNITS_IMPERIAL_GALLONS_PER_MINUTE
		        ret = "imp-gals/m";
		        break;
	        case 87: // BACNET_UNITS_LITERS_PER_SECOND
		        ret = "lt/s";
		        break;
	        case 88: // BACNET_UNITS_LITERS_PER_MINUTE
		        ret = "lt/min";
		        break;
	        case 89: // BACNET_UNITS_US_GALLONS_PER_MINUTE
		        ret = "us-gals/min";
		        break;
	        case 90: // BACNET_UNITS_DEGREES_ANGULAR
		        ret = "oAngular";
		        break;
	        case 91: // BACNET_UNITS_DEGREES_CELSIUS_PER_HOUR
		        ret = "oC/h";
		        break;
	        case 92: // BACNET_UNITS_DEGREES_CELSIUS_PER_MINUTE
		        ret = "oC/min";
		        break;
	        case 93: // BACNET_UNITS_DEGREES_FAHRENHEIT_PER_HOUR
		        ret = "oF/h";
		        break;
	        case 94: // BACNET_UNITS_DEGREES_FAHRENHEIT_PER_MINUTE
		        ret = "oF/min";
		        break;
	        case 96: // BACNET_UNITS_PARTS_PER_MILLION
		        ret = "parts/million";
		        break;
	        case 97: // BACNET_UNITS_PARTS_PER_BILLION
		        ret = "parts/billion";
		        break;
	        case 98: // BACNET_UNITS_PERCENT
		        ret = "%";
		        break;
	        case 99: // BACNET_UNITS_PERCENT_PER_SECOND
		        ret = "%/s";
		        break;
	        case 100: // BACNET_UNITS_PER_MINUTE
		        ret = "%/min";
		        break;
	        case 101: // BACNET_UNITS_PER_SECOND
		        ret = "/s";
		        break;
	        case 102: // BACNET_UNITS_PSI_PER_DEGREE_FAHRENHEIT
		        ret = "psi/oF";
		        break;
	        case 103: // BACNET_UNITS_RADIANS
		        ret = "rad";
		        break;
	        case 104: // BACNET_UNITS_REVOLUTIONS_PER_MINUTE
		        ret = "rev/min";
		        break;
	        case 115:
		         ret = "in2";
		        break;
	        case 116:
		        ret = "cm2";
		        break;
	        case 117: // BACNET_UNITS_BTUS_PER_POUND
		        ret = "btu/pd";
		        break;
	        case 118:
		         ret = "cm";
		        break;
	        case 119: // BACNET_UNITS_POUNDS_MASS_PER_SECOND
		        ret = "pd/s";
		        break;
	        case 120: // BACNET_UNITS_DELTA_DEGREES_FAHRENHEIT
		        ret = "delta-oF";
		        break;
	        case 121://BACNET_UNITS_DELTA_DEGREES_KELVIN
		        ret = "delta-oK";
		        break;
	        case 122://BACNET_UNITS_KILOOHMS
		        ret = "kOhm";
		        break;
	        case 123: // BACNET_UNITS_MEGAOHMS
		        ret = "MOhm";
		        break;
	        case 124: // BACNET_UNITS_MILLIVOLTS
		        ret = "mV";
		        break;
	        case 125://BACNET_UNITS_KILOJOULES_PER_KILOGRAM
		        ret = "kJ/kg";
		        break;
	        case 126://BACNET_UNITS_MEGAJOULES
		        ret = "MJ";
		        break;
	        case 127://BACNET_UNITS_JOULES_PER_DEGREE_KELVIN
		        ret = "j/oK";
		        break;
	        case 128://BACNET_UNITS_JOULES_PER_KILOGRAM_DEGREE_KELVIN
		        ret = "j/kg oK";
		        break;
	        case 129: // BACNET_UNITS_KILOHERTZ
		        ret = "kHz";
		        break;
	        case 130: // BACNET_UNITS_MEGAHERTZ
		        ret = "MHz";
		        break;
	        case 131:
		         ret = "/h";
		        break;
	        case 132: // BACNET_UNITS_MILLIWATTS
		        ret = "mW";
		        break;
	        case 133://BACNET_UNITS_HECTOPASCALS
		        ret = "hPs";
		        break;
	        case 134://BACNET_UNITS_MILLIBARS
		        ret = "mBar";
		        break;
	        case 135: //BACNET_UNITS_CUBIC_METERS_PER_HOUR
		        ret = "m3/h";
		        break;
	        case 136: //BACNET_UNITS_LITERS_PER_HOUR
		        ret = "lt/h";
		        break;
	        case 137: //BACNET_UNITS_KILOWATT_HOURS_PER_SQUARE_METER
		        ret = "kWh/m2";
		        break;
	        case 138: //BACNET_UNITS_KILOWATT_HOURS_PER_SQUARE_FOOT
		        ret = "kWh/ft2";
		        break;
	        case 139: //BACNET_UNITS_MEGAJOULES_PER_SQUARE_METER
		        ret = "MJ/m2";
		        break;
	        case 140: //BACNET_UNITS_MEGAJOULES_PER_SQUARE_FOOT
		        ret = "MJ/ft2";
		        break;
	        case 141://BACNET_UNITS_WATT_PER_SQUARE_METER_DEGREE_KELVIN
		        ret = "W/m2oK";
		        break;
	        case 142://BACNET_UNITS_CUBIC_FEET_PER_SECOND
		        ret = "ft3/s";
		        break;
	        case 143: //BACNET_UNITS_PERCENT_OBSCURATION_PER_FOOT
		        ret = "%/ft";
		        break;
	        case 144: //BACNET_UNITS_PERCENT_OBSCURATION_PER_METER
		        ret = "%/meter";
		        break;
	        // Codes 105 to 114 all share the label "$$".
	        case 105:
	        case 106:
	        case 107:
	        case 108:
	        case 109:
	        case 110:
	        case 111:
	        case 112:
	        case 113:
	        case 114:

		         ret = "$$";
		        break;
            default :
                break;

        }
        
        return ret;
    }

    /**
     * Sets same_sp_control when two or more defined chillers (with prot > 0) all write their
     * setpoint to the same BACnet address, object type and 4-byte object identifier. Only plants
     * with 2 to 4 chillers are checked. Any other count leaves the flag false.
     */
    public static void check_sp_control() {
	    try {
		    int k = 0;
		    int c = 0;
		    String ad = "";
		    int ot = 0;
		    byte[] oi = {0, 0, 0, 0};
            boolean first=true;
		    same_sp_control = false;

		    // c counts qualifying chillers. k starts at 1 for the first one and is incremented for
		    // every later chiller whose target differs from that first target. So k == 1 means
		    // every chiller matched it.
		    if (amount_chillers > 1 && amount_chillers < 5) {
			    for ( int i = 0; i < amount_chillers; i++ ) {
				    if (var_out_chllers[i][0].defined && var_out_chllers[i][0].prot > 0) {
					    c++;
					    if (first) {
						    first = false;
						    k = 1;
						    ad = var_out_chllers[i][0].bac_add.trim();
						    ot = var_out_chllers[i][0].objtype;
						    // Only the first qualifying chiller's address, type and identifier
						    // serve as the reference for all later comparisons.
						    for ( int j = 0; j < 4; j++ )oi[j] = var_out_chllers[i][0].objident[j];
					    }else {
						    if (ad.equals(var_out_chllers[i][0].bac_add.trim()) ) {
							    if (ot == var_out_chllers[i][0].objtype ) {
								    boolean same=true;
								    for (int j = 0; j < 4; j++ ) if (oi[j] != var_out_chllers[i][0].objident[j] )same=false;
								    if(!same) k++;
							    }else
    								k++;
						    } else k++;
					    }
				    }
			    }
			    // A single qualifying chiller (c == 1) is not treated as a shared setpoint.
			    if (c > 1 && k == 1)same_sp_control = true;
		    }
            // The result is reported through the error log in both cases, not only when the
            // outputs differ.
            if (same_sp_control)
               SerialModbus.put_errors("The same setpoint output");
            else
               SerialModbus.put_errors("Different setpoint output");
	    }catch(RuntimeException e){ }
    }

    /**
     * Steps each running chiller through the capacity-limit stages. Stage 1 is set by
     * check_on_capacity while capacity is below 10. Stage 2 applies capacity_phase1, stage 3
     * applies capacity_phase2, and stage 0 releases the limit to 100%. Every change queues a write
     * and raises write_command.
     */
    static void control_capacity(){
	    try {
	        Calendar d2 = Calendar.getInstance();
		    int houroff;
		    int minon;
            if (supervisor.enable_limit_capacity) {
                for (int i = 0; i < amount_chillers; i++) {
                    // Only chillers that are not in maintenance, that take part in capacity
                    // control, and whose status is on are staged.
                    if (supervisor.manten[i] == 0 && is_capacity[i] && current_status[i] == 1) {
                        if (stage_cap_control[i] == 1) {

                            // Whole hours the chiller has been off, truncated. For example,
                            // 5400000 ms off gives 1 hour. The phased start is applied only after
                            // a stop of at least time_stopped hours. A shorter stop goes straight
                            // to full capacity.
                            houroff = (int) (((d2.getTimeInMillis() - time_off_chiller[i]) / 1000.0f) / 3600.0f);
                            if (houroff >= supervisor.time_stopped) {
                                stage_cap_control[i] = 2;
                                supervisor.setpoint_limit_capacity[i] = supervisor.capacity_phase1;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            } else {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (stage_cap_control[i] == 2) {
                            // Minutes since time_cero. check_on_capacity refreshes time_cero on
                            // every pass while capacity is below 10, so this counts from the last
                            // low-capacity reading.
                            minon = (int) (((d2.getTimeInMillis() - time_cero[i]) / 1000.0f) / 60.0f);
                            // For example, with time_phase1 = 10 and time_phase2 = 20, minutes 10
                            // to 29 move to stage 3 and minute 30 or later releases the limit.
                            // Below minute 10 the chiller stays in stage 2.
                            if (minon >= supervisor.time_phase1 && minon < (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 3;
                                supervisor.setpoint_limit_capacity[i] = supervisor.capacity_phase2;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            } else if (minon >= (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (stage_cap_control[i] == 3) {
                            minon = (int) (((d2.getTimeInMillis() - time_cero[i]) / 1000.0f) / 60.0f);
                            if (minon >= (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (supervisor.active_limit_capacity[i] != 100.0f) {
                            supervisor.setpoint_limit_capacity[i] = 100.0f;
                            action_write[i].is_manual_sp_limit = false;
                            action_write[i].write_sp_lim = true;
                            write_command = true;
                        }
                    }
                }
            }
	    }catch (RuntimeException e){ }
    }

    /**
     * Counts the capacity chillers that are running and tracks on/off transitions. A capacity
     * below 10 counts as off and restarts the stage timer. The last values are saved only when
     * some status actually changes.
     */
    static void check_on_capacity(){
	    try {
		    amount_on = 0;
		    boolean savelast=false;
		    Calendar d1 = Calendar.getInstance();
		    for (int i = 0; i < amount_chillers; i++ ) {
			    if (supervisor.manten[i] == 0 && is_capacity[i] ) {
				    if (supervisor.Capacidad_Act[i] < 10.0f ) {
					    time_cero[i] = d1.getTimeInMillis();
					    stage_cap_control[i] = 1;
					    if (current_status[i] == 1 ) {
						    current_status[i] = 0;
	    					// The stop time is recorded only on the on-to-off transition, so
	    					// control_capacity measures the whole time the chiller has been off.
	    					time_off_chiller[i] = d1.getTimeInMillis();
						    savelast = true;
					    }
				    }else {
					    amount_on++;
					    if (current_status[i] == 0 ) {
						    current_status[i] = 1;
						    savelast = true;
					    }
				    }
			    }
		    }
		    if (savelast)write_lastvalues();
	    }catch(RuntimeException e){ }
    }

    /**
     * Returns the setpoint to send to chiller nc. If capacity control is inactive, or the chillers
     * share one setpoint output while more than one is on, sp is returned unchanged.
     */
    float new_sp (int nc, float sp){
	    float res = sp;
	    float VSP;
	    float ESP;
	    try {
	        long tic1;
		    if ((supervisor.capacity_time > 30 || supervisor.capacity_control > 1.0f ) && is_capacity[nc] && (!same_sp_control || amount_on == 1) ) {
			    // A chiller below 10 capacity is treated as starting, and it gets the plant
			    // control setpoint.
			    if (supervisor.Capacidad_Act[nc] > 10.0f ) {
				    if (supervisor.capacity_time > 30 ) {
	    				Calendar d2 = Calendar.getInstance();
	                    // capacity_time is compared in seconds. During the first capacity_time
	                    // seconds after the last low-capacity reading, the plant control setpoint
	                    // is held.
	                    tic1 = (d2.getTimeInMillis() - time_cero[nc]) / 1000;
					    if (tic1 < supervisor.capacity_time ) {
	    					res = supervisor.setpoint_control[0];
					    }else {
						    // Below the capacity_control target the setpoint is not allowed to
						    // rise above the current output. At or above it, the setpoint may rise
						    // by at most sp_var/60 per call. For example, sp_var = 3 gives 0.05
						    // per step.
						    if (supervisor.cap_cal[nc] < supervisor.capacity_control ) {
							    if (sp >= supervisor.setpoint_output[nc])res = supervisor.setpoint_output[nc];
						    }else {
							    if (sp > supervisor.setpoint_output[nc]) {
	    							VSP = supervisor.sp_var / 60.0f;
	    							ESP = sp - supervisor.setpoint_output[nc];
	    							if (ESP > VSP)res = supervisor.setpoint_output[nc] + VSP;
							    }
						    }
					    }
				    }else {
					    if (supervisor.cap_cal[nc] < supervisor.capacity_control ) {
						    if (sp >= supervisor.setpoint_output[nc])res = supervisor.setpoint_output[nc];
					    }else {
						    if (sp > supervisor.setpoint_output[nc]) {
	    						VSP = supervisor.sp_var / 60.0f;
	    						ESP = sp - supervisor.setpoint_output[nc];
	    						if (ESP > VSP)res = supervisor.setpoint_output[nc] + VSP;
						    }
					    }
				    }
			    } else res = supervisor.setpoint_control[0];
		    }
	    } catch (RuntimeException e) {}
	    return res;
    }

    /**
     * Tracks whether the ambient reading ta is live. A new value in the range 1 to 122 resets the
     * timer. An unchanged or out-of-range value keeps the previous timestamp, and once 30 minutes
     * (1800 s) pass without a valid change, local_temp becomes false.
     */
    static void check_temp_amb(float ta){
	    try {
		    long et;

            Calendar d2 = Calendar.getInstance();
            et = d2.getTimeInMillis();

		    if (temp_amb_ant != ta && !(ta > 122.0f) && !(ta < 1.0f) ) {
			    temp_amb_ant = ta;
			    elapsetime = et;
			    local_temp = true;
		    }else {
			    // seconds since the ambient temperature last changed
			    long tic1 = (et - elapsetime) / 1000;
	            int m = (int) (Math.round((float) tic1));
			    if (m>= (30 * 60) ) {
				    local_temp = false;
			    } else {
				    local_temp = true;
			    }
		    }
	    } catch (Exception e) {
		    // On any failure the reading is still treated as local.
		    local_temp = true;
	    }
    }

    /**
     * Records the time of the last web access. check_last_web uses it to decide whether control is
     * forced off.
     */
    static void save_last_web(){

        Calendar d2 = Calendar.getInstance();
        varweb = d2.getTimeInMillis();
        force_no_control = false;
        save_varnow = true;
    }

    /**
     * force_control_off runs whenever the user is not allowed. The value left in force_no_control,
     * however, is decided by the age of the last web access that follows.
     */
    void check_last_web(){
        long tic1;
        int culling_time;
        
        if (!allow_user ) {
            force_no_control = true;
            force_control_off();
            evaluation = 0;
        }else {
            force_no_control = false;
        }
        Calendar d2 = Calendar.getInstance();
        tic1 = (d2.getTimeInMillis() - varweb) / 1000;
        // Whole hours since save_last_web. Anything over 360 hours (15 days) forces no control. If
        // varweb is still 0, the age is measured from the epoch and therefore exceeds the limit.
        culling_time = (int) ( (float) (tic1 / 3600.0f) );
        if (culling_time > 360 ) {
            force_no_control = true;
        }else 
		    force_no_control = false;
    }

    /**
     * Probes the directory by creating, writing and deleting a test file. It returns true only if
     * every step succeeds without an exception.
     */
    private static boolean write_external(String esd){
	boolean z = false;
        try {
            File writedir = new File((esd + "/"));
            File dataFile = new File(writedir, "WriteText.txt");
            OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(dataFile));
            fout.write("File Write Test");
            fout.close();
            dataFile.delete();
            z = true;
        } catch (Exception e) {
        }
	return z;
    }
  
    /**
     * Only MEDIA_MOUNTED counts as usable. Read-only and every other state return false.
     */
    private static boolean TF_present() {

        boolean mExternalStorageAvailable;

        String state = android.os.Environment.getExternalStorageState();

        if (state.equals(android.os.Environment.MEDIA_MOUNTED)){
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know
            // is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Always creates BKData_<DirData> on primary external storage. The returned directory is
     * external_sd/DirData when external_sd exists, is writable and the folder can be made. Every
     * other case falls back to <primary storage>/DirData.
     */
    public static File initial_dir(String DirData){
	File bdata = Environment.getExternalStorageDirectory();
	File tempData = new File(bdata.getAbsolutePath() + "/BKData_"+ DirData);
	if (!tempData.exists()) {
	    tempData.mkdirs();
	}

	File OPDir = null;

        if (TF_present()) {
	    File writedir = new File((external_sd + "/"));
            if (writedir.exists()) {
		if (write_external(external_sd)) {
		    OPDir = new File(writedir.getAbsolutePath() + "/" + DirData);
                    // When the folder already exists it is used as is. The fallback applies only
                    // if mkdirs fails.
                    if ( !OPDir.exists() )
	        	if (!OPDir.mkdirs()) {
			    OPDir = new File((Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData));
			    if (!OPDir.exists()) {
		    		OPDir.mkdirs();
			    }
			}
		} else {
		    OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
		    if (!OPDir.exists()) {
		    	OPDir.mkdirs();
		    }
		}
            } else {
		OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
		if (!OPDir.exists()) {
		    OPDir.mkdirs();
		}
	    }

        } else {
	    OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
	    if (!OPDir.exists()) {
    		OPDir.mkdirs();
	    }
        }

	return OPDir;
    }
   
    /**
     * GCOPDir must already be set, because every file is resolved under it. Only HISTORIC and DATA
     * are created as directories here. The .dat and .txt files are just named.
     */
    private void init_files(){

	FILE_BOOT=new File(GCOPDir,"lastboot.dat");
	FILE_EVALUATION=new File(GCOPDir,"evaluation.dat");
	FILE_HISTORIC=new File(GCOPDir,"HISTORIC");
	FILE_BACNETDATA=new File(GCOPDir,"DATA");
	FILE_SUPERVISOR=new File(GCOPDir,"supervidor.dat");
	FILE_COMMAND=new File(GCOPDir,"command.dat");
	FILE_LASTVALUES=new File(GCOPDir,"lastvalues.dat");
	FILE_BACNET=new File(GCOPDir,"gcop_moxa.dat");
	FILE_TIMERS=new File(GCOPDir,"timers.dat");
	FILE_URLS_GCOP=new File(GCOPDir,"secondary_urls_gcop.txt");
	FILE_PLANT_TIMERS=new File(GCOPDir,"plant_timers.dat");
	FILE_SPV_TIMERS=new File(GCOPDir,"spv_timers.dat");
	FILE_LOAD=new File(GCOPDir,"load.dat");
	FILE_RANGE_TEMP=new File(GCOPDir,"lastranges.dat");

	if (!FILE_HISTORIC.exists()) FILE_HISTORIC.mkdirs();
	if (!FILE_BACNETDATA.exists()) FILE_BACNETDATA.mkdirs();
    }

    /* Funcion de Configuracion del Servidor Bacnet */

    void init_bacnet_server(){
        // Any RuntimeException stops the fill at the failing entry. Entries before it stay set and
        // later ones keep whatever they held. Example: a null supervisor fails at entry 0 after
        // all 125 objects are created, so every slot is non-null but only partly filled.
        try{
            // Assumes server_vars was allocated elsewhere with at least 125 slots. A shorter array
            // throws ArrayIndexOutOfBoundsException here, which the catch below reports. The bound
            // must stay in step with the highest index filled, 124.
            for(int i = 0;i < 125;i++){
                // Fresh objects every call, so running init again discards any values written into
                // the old entries.
                server_vars[i] = new tserver_vars();
            }

            server_vars[0].name     = "Chiller Amount";
            server_vars[0].desc     = "Chiller Optimizer Variables";
            server_vars[0].tipo     = 2;
            server_vars[0].writemode = 0;
            server_vars[0].units    = 95;
            server_vars[0].binaryval= 0;
            // The values copied from supervisor are a snapshot taken at this call. Later changes
            // in supervisor do not reach the table unless something copies them again.
            server_vars[0].analogval= supervisor.cant_chiller;

            server_vars[1].name     = "Chiller1 Comm";
            server_vars[1].desc     = "Chiller Optimizer Variables";
            server_vars[1].tipo     = 5;
            server_vars[1].writemode = 0;
            server_vars[1].units    = 95;
            // The per-chiller arrays (errorcom, Max_Capacidad, Hab_Promedio, Secuencia and the
            // rest) are read at indices 0 to 3. Each needs at least four elements, or the fill
            // stops at that entry.
            server_vars[1].binaryval= supervisor.errorcom[0];
            server_vars[1].analogval= 0;

            server_vars[2].name     = "Chiller2 Comm";
            server_vars[2].desc     = "Chiller Optimizer Variables";
            server_vars[2].tipo     = 5;
            server_vars[2].writemode = 0;
            server_vars[2].units    = 95;
            server_vars[2].binaryval= supervisor.errorcom[1];
            server_vars[2].analogval= 0;

            server_vars[3].name     = "Chiller3 Comm";
            server_vars[3].desc     = "Chiller Optimizer Variables";
            server_vars[3].tipo     = 5;
            server_vars[3].writemode = 0;
            server_vars[3].units    = 95;
            server_vars[3].binaryval= supervisor.errorcom[2];
            server_vars[3].analogval= 0;

            server_vars[4].name     = "Chiller4 Comm";
            server_vars[4].desc     = "Chiller Optimizer Variables";
            server_vars[4].tipo     = 5;
            server_vars[4].units    = 95;
            server_vars[4].writemode = 0;
            server_vars[4].binaryval= supervisor.errorcom[3];
            server_vars[4].analogval= 0;

            server_vars[5].name     = "Max. Outside Temp";
            server_vars[5].desc     = "Chiller Optimizer Variables";
            server_vars[5].tipo     = 2;
            server_vars[5].writemode = 1;
            server_vars[5].units    = 64;
            server_vars[5].binaryval= 0;
            server_vars[5].analogval= supervisor.temp_comp[0];

            server_vars[6].name     = "Min. Outside Temp";
            server_vars[6].desc     = "Chiller Optimizer Variables";
            server_vars[6].tipo     = 2;
            server_vars[6].units    = 64;
            server_vars[6].writemode = 1;
            server_vars[6].binaryval= 0;
            server_vars[6].analogval= supervisor.temp_comp[1];

            server_vars[7].name     = "Min. LWT Setpoint";
            server_vars[7].desc     = "Chiller Optimizer Variables";
            server_vars[7].tipo     = 2;
            server_vars[7].writemode = 1;
            server_vars[7].units    = 64;
            server_vars[7].binaryval= 0;
            server_vars[7].analogval= supervisor.setpoint_control[0];

            server_vars[8].name     = "Max. LWT Setpoint";
            server_vars[8].desc     = "Chiller Optimizer Variables";
            server_vars[8].units    = 64;
            server_vars[8].tipo     = 2;
            server_vars[8].binaryval= 0;
            server_vars[8].writemode = 1;
            server_vars[8].analogval= supervisor.setpoint_control[1];

            server_vars[9].name     = "VSP Dead Band";
            server_vars[9].desc     = "Chiller Optimizer Variables";
            server_vars[9].tipo     = 2;
            server_vars[9].writemode = 1;
            server_vars[9].units    = 64;
            server_vars[9].binaryval= 0;
            server_vars[9].analogval= supervisor.bm;

            server_vars[10].name    = "Enable VSP";
            server_vars[10].desc    = "Chiller Optimizer Variables";
            server_vars[10].units    = 95;
            server_vars[10].writemode = 1;
            server_vars[10].tipo     = 5;
            // Booleans are mapped to 1 or 0 because binaryval is a byte.
            if (supervisor.Hab_SPV)server_vars[10].binaryval= 1;
            else server_vars[10].binaryval = 0;
            server_vars[10].analogval= 0;

            server_vars[11].name    = "Calculated LWT SP.";
            server_vars[11].desc    = "Chiller Optimizer Variables";
            server_vars[11].units    = 64;
            server_vars[11].tipo     = 2;
            server_vars[11].writemode = 0;
            server_vars[11].binaryval= 0;
            server_vars[11].analogval= supervisor.SP_Control;

            server_vars[12].name    = "Enable EWT Average";
            server_vars[12].desc    = "Chiller Optimizer Variables";
            server_vars[12].tipo    = 5;
            server_vars[12].writemode = 1;
            server_vars[12].units    = 95;
            // Same boolean-to-byte mapping as entry 10.
            if(supervisor.Is_prom)server_vars[12].binaryval= 1;
            else server_vars[12].binaryval= 0;
            server_vars[12].analogval= 0;
            
            server_vars[13].name    = "Chiller1 Max. Capacity";
            server_vars[13].desc    = "Chiller Optimizer Variables";
            server_vars[13].tipo    = 2;
            server_vars[13].writemode = 1;
            server_vars[13].units    = 98;
            server_vars[13].binaryval= 0;
            server_vars[13].analogval= supervisor.Max_Capacidad[0];

            server_vars[14].name    = "Chiller2 Max. Capacity";
            server_vars[14].desc    = "Chiller Optimizer Variables";
            server_vars[14].tipo = 2;
            server_vars[14].writemode = 1;
            server_vars[14].units    = 98;
            server_vars[14].binaryval= 0;
            server_vars[14].analogval= supervisor.Max_Capacidad[1];

            server_vars[15].name    = "Chiller3 Max. Capacity";
            server_vars[15].desc    = "Chiller Optimizer Variables";
            server_vars[15].units    = 98;
            server_vars[15].writemode = 1;
            server_vars[15].tipo    = 2;
            server_vars[15].binaryval= 0;
            server_vars[15].analogval= supervisor.Max_Capacidad[2];

            server_vars[16].name    = "Chiller4 Max. Capacity";
            server_vars[16].desc    = "Chiller Optimizer Variables";
            server_vars[16].tipo    = 2;
            server_vars[16].units    = 98;
            server_vars[16].writemode = 1;
            server_vars[16].binaryval= 0;
            server_vars[16].analogval= supervisor.Max_Capacidad[3];

            server_vars[17].name    = "Chiller1 Aver. Enable";
            server_vars[17].desc    = "Chiller Optimizer Variables";
            server_vars[17].tipo    = 5;
            server_vars[17].writemode = 1;
            server_vars[17].units    = 95;
            // Copied as-is into the byte field, with no 0/1 normalisation, unlike the boolean
            // entries.
            server_vars[17].binaryval= supervisor.Hab_Promedio[0];
            server_vars[17].analogval= 0;

            server_vars[18].name    = "Chiller2 Aver. Enable";
            server_vars[18].desc    = "Chiller Optimizer Variables";
            server_vars[18].tipo    = 5;
            server_vars[18].writemode = 1;
            server_vars[18].units    = 95;
            server_vars[18].binaryval= supervisor.Hab_Promedio[1];
            server_vars[18].analogval= 0;

            server_vars[19].name    = "Chiller3 Aver. Enable";
            server_vars[19].desc    = "Chiller Optimizer Variables";
            server_vars[19].tipo    = 5;
            server_vars[19].units    = 95;
            server_vars[19].writemode = 1;
            server_vars[19].binaryval= supervisor.Hab_Promedio[2];
            server_vars[19].analogval= 0;

            server_vars[20].name    = "Chiller4 Aver. Enable";
            server_vars[20].desc    = "Chiller Optimizer Variables";
            server_vars[20].tipo = 5;
            server_vars[20].units    = 95;
            server_vars[20].writemode = 1;
            server_vars[20].binaryval= supervisor.Hab_Promedio[3];
            server_vars[20].analogval= 0;

            server_vars[21].name = "First in Sequence";
            server_vars[21].desc    = "Chiller Optimizer Variables";
            server_vars[21].tipo = 5;
            server_vars[21].units    = 95;
            server_vars[21].writemode = 1;
            // Sequence slots 21 to 24 mirror Secuencia[0..3]. Their live counterparts are entries
            // 45 to 48, which come from sec_actual.
            server_vars[21].binaryval= supervisor.Secuencia[0];
            server_vars[21].analogval= 0;

            server_vars[22].name = "Second in Sequence";
            server_vars[22].desc    = "Chiller Optimizer Variables";
            server_vars[22].units    = 95;
            server_vars[22].tipo = 5;
            server_vars[22].writemode = 1;
            server_vars[22].binaryval= supervisor.Secuencia[1];
            server_vars[22].analogval= 0;

            server_vars[23].name = "Third in Sequence";
            server_vars[23].desc    = "Chiller Optimizer Variables";
            server_vars[23].tipo = 5;
            server_vars[23].units    = 95;
            server_vars[23].writemode = 1;
            server_vars[23].binaryval= supervisor.Secuencia[2];
            server_vars[23].analogval= 0;

            server_vars[24].name = "Forth in Sequence";
            server_vars[24].desc    = "Chiller Optimizer Variables";
            server_vars[24].tipo    = 5;
            server_vars[24].writemode = 1;
            server_vars[24].units    = 95;
            server_vars[24].binaryval= supervisor.Secuencia[3];
            server_vars[24].analogval= 0;

            server_vars[25].name = "Override Sequence";
            server_vars[25].desc    = "Chiller Optimizer Variables";
            server_vars[25].tipo    = 5;
            server_vars[25].units    = 95;
            server_vars[25].writemode = 1;
            // Boolean mapped to 1 or 0.
            if(supervisor.override_sec)server_vars[25].binaryval= 1;
            else server_vars[25].binaryval= 0;
            server_vars[25].analogval= 0;

            server_vars[26].name = "Feedback Response";
            server_vars[26].desc    = "Chiller Optimizer Variables";
            server_vars[26].tipo    = 2;
            server_vars[26].writemode = 1;
            server_vars[26].units    = 73;
            server_vars[26].binaryval= 0;
            server_vars[26].analogval= supervisor.Wait_FB;

            server_vars[27].name = "Delay Rotation Hours";
            server_vars[27].desc    = "Chiller Optimizer Variables";
            server_vars[27].tipo    = 2;
            server_vars[27].writemode = 1;
            server_vars[27].units    = 71;
            server_vars[27].binaryval= 0;
            server_vars[27].analogval= supervisor.Time_Rot;

            server_vars[28].name = "Activate Sequence";
            server_vars[28].desc    = "Chiller Optimizer Variables";
            server_vars[28].tipo    = 5;
            server_vars[28].writemode = 1;
            server_vars[28].units    = 95;
            // Boolean mapped to 1 or 0.
            if(supervisor.Hab_Control)server_vars[28].binaryval = 1;
            else server_vars[28].binaryval = 0;
            server_vars[28].analogval= 0;

            server_vars[29].name = "Delta Setpoint 1";
            server_vars[29].desc    = "Chiller Optimizer Variables";
            server_vars[29].units    = 64;
            server_vars[29].writemode = 1;
            server_vars[29].tipo    = 2;
            server_vars[29].binaryval= 0;
            server_vars[29].analogval= supervisor.Val_SPTN_Mezcla[0];

            server_vars[30].name = "Delta Setpoint 2";
            server_vars[30].desc    = "Chiller Optimizer Variables";
            server_vars[30].writemode = 1;
            server_vars[30].units    =  64;
            server_vars[30].tipo    = 2;
            server_vars[30].binaryval= 0;
            server_vars[30].analogval= supervisor.Val_SPTN_Mezcla[1];

            server_vars[31].name = "Delta Setpoint 3";
            server_vars[31].desc    = "Chiller Optimizer Variables";
            server_vars[31].units    = 64;
            server_vars[31].writemode = 1;
            server_vars[31].tipo    = 2;
            server_vars[31].binaryval= 0;
            server_vars[31].analogval= supervisor.Val_SPTN_Mezcla[2];

            server_vars[32].name = "Rotation Hour";
            server_vars[32].desc    = "Chiller Optimizer Variables";
            server_vars[32].tipo    = 2;
            server_vars[32].units    = 71;
            server_vars[32].writemode = 1;
            server_vars[32].binaryval= 0;
            server_vars[32].analogval= supervisor.Hora_Rot;

            server_vars[33].name = "Percent On Capacity";
            server_vars[33].desc    = "Chiller Optimizer Variables";
            server_vars[33].units    = 98;
            server_vars[33].writemode = 1;
            server_vars[33].tipo    = 2;
            server_vars[33].binaryval= 0;
            server_vars[33].analogval= supervisor.Porc_Subida;

            server_vars[34].name = "Percent OFF Capacity";
            server_vars[34].desc    = "Chiller Optimizer Variables";
            server_vars[34].tipo    = 2;
            server_vars[34].writemode = 1;
            server_vars[34].units    = 98;
            server_vars[34].binaryval= 0;
            server_vars[34].analogval= supervisor.Porc_Bajada;

            server_vars[35].name = "Sequencer Dead Band";
            server_vars[35].desc    = "Chiller Optimizer Variables";
            server_vars[35].units    =  64;
            server_vars[35].writemode = 1;
            server_vars[35].tipo    = 2;
            server_vars[35].binaryval= 0;
            server_vars[35].analogval= supervisor.Banda_S;

            server_vars[36].name = "Chiller ON/OFF Sec Delay Time";
            server_vars[36].desc    = "Chiller Optimizer Variables";
            server_vars[36].tipo    = 2;
            server_vars[36].writemode = 1;
            server_vars[36].units    = 73;
            server_vars[36].binaryval= 0;
            server_vars[36].analogval= supervisor.Demora_ON_OFF;

            server_vars[37].name = "Next Step Time Out";
            server_vars[37].desc    = "Chiller Optimizer Variables";
            server_vars[37].tipo    = 2;
            server_vars[37].units    = 73;
            server_vars[37].writemode = 1;
            server_vars[37].binaryval= 0;
            server_vars[37].analogval= supervisor.tiempo_check;

            server_vars[38].name = "Chiller 1 Enable Sequence";
            server_vars[38].desc    = "Chiller Optimizer Variables";
            server_vars[38].tipo    = 5;
            server_vars[38].writemode = 1;
            server_vars[38].units    = 95;
            server_vars[38].binaryval= supervisor.Hab_SC[0];
            server_vars[38].analogval= 0;

            server_vars[39].name = "Chiller 2 Enable Sequence";
            server_vars[39].desc    = "Chiller Optimizer Variables";
            server_vars[39].tipo    = 5;
            server_vars[39].units    = 95;
            server_vars[39].writemode = 1;
            server_vars[39].binaryval= supervisor.Hab_SC[1];
            server_vars[39].analogval= 0;

            server_vars[40].name = "Chiller 3 Enable Sequence";
            server_vars[40].desc    = "Chiller Optimizer Variables";
            server_vars[40].tipo    = 5;
            server_vars[40].units    = 95;
            server_vars[40].writemode = 1;
            server_vars[40].binaryval= supervisor.Hab_SC[2];
            server_vars[40].analogval= 0;

            server_vars[41].name = "Chiller 4 Enable Sequence";
            server_vars[41].desc    = "Chiller Optimizer Variables";
            server_vars[41].writemode = 1;
            server_vars[41].tipo = 5;
            server_vars[41].units    = 95;
            server_vars[41].binaryval= supervisor.Hab_SC[3];
            server_vars[41].analogval= 0;

            server_vars[42].name = "Mixture Temperature";
            server_vars[42].desc    = "Chiller Optimizer Variables";
            server_vars[42].tipo    = 2;
            server_vars[42].units    = 64;
            server_vars[42].writemode = 0;
            server_vars[42].binaryval= 0;
            server_vars[42].analogval= supervisor.Temp_mezcla;

            server_vars[43].name = "LTW Setpoint Average";
            server_vars[43].desc    = "Chiller Optimizer Variables";
            server_vars[43].writemode = 0;
            server_vars[43].tipo    = 2;
            server_vars[43].units    = 64;
            server_vars[43].binaryval= 0;
            server_vars[43].analogval= supervisor.prom_sp;
            
            server_vars[44].name = "Rotation Elapsed Hours";
            server_vars[44].desc    = "Chiller Optimizer Variables";
            server_vars[44].tipo    = 2;
            server_vars[44].writemode = 0;
            server_vars[44].units    = 71;
            server_vars[44].binaryval= 0;
            server_vars[44].analogval= supervisor.Hour_Count;

            server_vars[45].name = "Current First in Sequence";
            server_vars[45].desc    = "Chiller Optimizer Variables";
            server_vars[45].tipo    = 5;
            server_vars[45].writemode = 0;
            server_vars[45].units    = 95;
            // Read-only mirror (writemode 0) of the sequence currently in use, paired with the
            // configurable order in entries 21 to 24.
            server_vars[45].binaryval= supervisor.sec_actual[0];
            server_vars[45].analogval= 0;

            server_vars[46].name = "Current Second in Sequence";
            server_vars[46].desc    = "Chiller Optimizer Variables";
            server_vars[46].tipo    = 5;
            server_vars[46].writemode = 0;
            server_vars[46].units    = 95;
            server_vars[46].binaryval= supervisor.sec_actual[1];
            server_vars[46].analogval= 0;

            server_vars[47].name = "Current Third in Sequence";
            server_vars[47].desc    = "Chiller Optimizer Variables";
            server_vars[47].units    = 95;
            server_vars[47].writemode = 0;
            server_vars[47].tipo    = 5;
            server_vars[47].binaryval= supervisor.sec_actual[2];
            server_vars[47].analogval= 0;

            server_vars[48].name = "Current Forth in Sequence";
            server_vars[48].desc    = "Chiller Optimizer Variables";
            server_vars[48].units    = 95;
            server_vars[48].writemode = 0;
            server_vars[48].tipo    = 5;
            server_vars[48].binaryval= supervisor.sec_actual[3];
            server_vars[48].analogval= 0;

            server_vars[49].name = "Chiller 1 Calculated Capacity";
            server_vars[49].desc    = "Chiller Optimizer Variables";
            server_vars[49].tipo    = 2;
            server_vars[49].writemode = 0;
            server_vars[49].units    = 98;
            server_vars[49].binaryval= 0;
            server_vars[49].analogval= supervisor.cap_cal[0];

            server_vars[50].name = "Chiller 2 Calculated Capacity";
            server_vars[50].desc    = "Chiller Optimizer Variables";
            server_vars[50].units    = 98;
            server_vars[50].tipo    = 2;
            server_vars[50].writemode = 0;
            server_vars[50].binaryval= 0;
            server_vars[50].analogval= supervisor.cap_cal[1];

            server_vars[51].name = "Chiller 3 Calculated Capacity";
            server_vars[51].desc    = "Chiller Optimizer Variables";
            server_vars[51].tipo    = 2;
            server_vars[51].writemode = 0;
            server_vars[51].units    = 98;
            server_vars[51].binaryval= 0;
            server_vars[51].analogval= supervisor.cap_cal[2];

            server_vars[52].name = "Chiller 4 Calculated Capacity";
            server_vars[52].desc    = "Chiller Optimizer Variables";
            server_vars[52].tipo    = 2;
            server_vars[52].binaryval= 0;
            server_vars[52].writemode = 0;
            server_vars[52].units    = 98;
            server_vars[52].analogval= supervisor.cap_cal[3];

            server_vars[53].name = "Seconds  to Start";
            server_vars[53].desc    = "Chiller Optimizer Variables";
            server_vars[53].tipo    = 2;
            server_vars[53].units    = 73;
            server_vars[53].writemode = 0;
            server_vars[53].binaryval= 0;
            server_vars[53].analogval= supervisor.D_ON_OFF;

            server_vars[54].name = "Last Error";
            server_vars[54].desc    = "Chiller Optimizer Variables";
            server_vars[54].tipo    = 2;
            server_vars[54].units    = 95;
            server_vars[54].writemode = 0;
            server_vars[54].binaryval= 0;
            // Stored in analogval with tipo 2, so the error value is exposed as a number rather
            // than a binary state.
            server_vars[54].analogval= supervisor.errores;

            server_vars[55].name = "Chiller 1 Actual Capacity";
            server_vars[55].desc    = "Chiller Optimizer Variables";
            server_vars[55].tipo    = 2;
            server_vars[55].writemode = 1;
            server_vars[55].units    = 98;
            server_vars[55].binaryval= 0;
            server_vars[55].analogval= supervisor.Capacidad_Act[0];

            server_vars[56].name = "Chiller 2 Actual Capacity";
            server_vars[56].desc    = "Chiller Optimizer Variables";
            server_vars[56].writemode = 1;
            server_vars[56].tipo    = 2;
            server_vars[56].units    = 98;
            server_vars[56].binaryval= 0;
            server_vars[56].analogval= supervisor.Capacidad_Act[1];

            server_vars[57].name = "Chiller 3 Actual Capacity";
            server_vars[57].desc    = "Chiller Optimizer Variables";
            server_vars[57].tipo    = 2;
            server_vars[57].writemode = 1;
            server_vars[57].units    = 98;
            server_vars[57].binaryval= 0;
            server_vars[57].analogval= supervisor.Capacidad_Act[2];

            server_vars[58].name = "Chiller 4 Actual Capacity";
            server_vars[58].desc    = "Chiller Optimizer Variables";
            server_vars[58].tipo    = 2;
            server_vars[58].writemode = 1;
            server_vars[58].units    = 98;
            server_vars[58].binaryval= 0;
            server_vars[58].analogval= supervisor.Capacidad_Act[3];

           server_vars[59].name = "Chiller Plant ON/OFF";
            server_vars[59].desc    = "Chiller Optimizer Variables";
            server_vars[59].tipo    = 5;
            server_vars[59].writemode = 1;
            server_vars[59].units    = 95;
            server_vars[59].binaryval= supervisor.start_plant;
            server_vars[59].analogval= 0;

            server_vars[60].name = "Max SP Rate Per Minute";
            server_vars[60].desc    = "Chiller Optimizer Variables";
            server_vars[60].tipo    = 2;
            server_vars[60].writemode = 1;
            server_vars[60].units    = 64;
            server_vars[60].binaryval= 0;
            server_vars[60].analogval= supervisor.sp_var;

            server_vars[61].name = "Calculated Space Temp.";
            server_vars[61].desc    = "Chiller Optimizer Variables";
            server_vars[61].tipo    = 2;
            server_vars[61].writemode = 0;
            server_vars[61].units    = 64;
            server_vars[61].binaryval= 0;
            server_vars[61].analogval= supervisor.val_space;

            server_vars[62].name = "Humidity Limit";
            server_vars[62].desc    = "Chiller Optimizer Variables";
            server_vars[62].tipo    = 2;
            server_vars[62].writemode = 1;
            server_vars[62].units    = 29;
            server_vars[62].binaryval= 0;
            server_vars[62].analogval= supervisor.lim_hum;
            
            server_vars[63].name = "Space Temp Limit";
            server_vars[63].desc    = "Chiller Optimizer Variables";
            server_vars[63].tipo    = 2;
            server_vars[63].writemode = 1;
            server_vars[63].units    = 64;
            server_vars[63].binaryval= 0;
            server_vars[63].analogval= supervisor.lim_space;
            
            server_vars[64].name = "Humidity Control Dead Band";
            server_vars[64].desc    = "Chiller Optimizer Variables";
            server_vars[64].units    = 29;
            server_vars[64].writemode = 1;
            server_vars[64].tipo    = 2;
            server_vars[64].binaryval= 0;
            server_vars[64].analogval= supervisor.bm_hum;
            
            server_vars[65].name = "Space Temp Control Dead Band";
            server_vars[65].desc    = "Chiller Optimizer Variables";
            server_vars[65].tipo    = 2;
            server_vars[65].units    = 64;
            server_vars[65].writemode = 1;
            server_vars[65].binaryval= 0;
            server_vars[65].analogval= supervisor.bm_space;
                
            server_vars[66].name = "Humidity Control Enable";
            server_vars[66].desc    = "Chiller Optimizer Variables";
            server_vars[66].tipo    = 5;
            server_vars[66].units    = 95;
            server_vars[66].writemode = 1;
            server_vars[66].binaryval= supervisor.hab_hum;
            server_vars[66].analogval= 0;

            server_vars[67].name = "Space Temp Control Enable";
            server_vars[67].desc    = "Chiller Optimizer Variables";
            server_vars[67].tipo    = 5;
            server_vars[67].writemode = 1;
            server_vars[67].units    = 95;
            server_vars[67].binaryval= supervisor.hab_space;
            server_vars[67].analogval= 0;
            
            server_vars[68].name = "Outside Temp Hourly Average";
            server_vars[68].desc    = "Chiller Optimizer Variables";
            server_vars[68].tipo    = 2;
            server_vars[68].units    = 64;
            server_vars[68].binaryval= 0;
            server_vars[68].writemode = 0;
            server_vars[68].analogval= supervisor.val_winter;

            server_vars[69].name = "Winter OA Temp Limit";
            server_vars[69].desc    = "Chiller Optimizer Variables";
            server_vars[69].units    = 64;
            server_vars[69].tipo    = 2;
            server_vars[69].writemode = 1;
            server_vars[69].binaryval= 0;
            server_vars[69].analogval= supervisor.limit_winter;

            server_vars[70].name = "Space Temp Control Mode";
            server_vars[70].desc    = "Chiller Optimizer Variables";
            server_vars[70].tipo    = 5;
            server_vars[70].units    = 95;
            server_vars[70].writemode = 1;
            server_vars[70].binaryval= supervisor.space_control_mode;
            server_vars[70].analogval= 0;

            server_vars[71].name = "Chiller 1 Consumption";
            server_vars[71].desc    = "Chiller Optimizer Variables";
            server_vars[71].units    = 19;
            server_vars[71].tipo    = 2;
            server_vars[71].writemode = 0;
            server_vars[71].binaryval= 0;
            server_vars[71].analogval= supervisor.consumos[0];
            
            server_vars[72].name = "Chiller 2 Consumption";
            server_vars[72].desc    = "Chiller Optimizer Variables";
            server_vars[72].tipo    = 2;
            server_vars[72].writemode = 0;
            server_vars[72].units    = 19;
            server_vars[72].binaryval= 0;
            server_vars[72].analogval= supervisor.consumos[1];

            server_vars[73].name = "Chiller 3 Consumption";
            server_vars[73].desc    = "Chiller Optimizer Variables";
            server_vars[73].tipo    = 2;
            server_vars[73].units    = 19;
            server_vars[73].writemode = 0;
            server_vars[73].binaryval= 0;
            server_vars[73].analogval= supervisor.consumos[2];
            
            server_vars[74].name = "Chiller 4 Consumption";
            server_vars[74].desc    = "Chiller Optimizer Variables";
            server_vars[74].tipo    = 2;
            server_vars[74].units    = 19;
            server_vars[74].writemode = 0;
            server_vars[74].binaryval= 0;
            server_vars[74].analogval= supervisor.consumos[3];
            
            server_vars[75].name = "Chiller 1 LWT SP Output";
            server_vars[75].desc    = "Chiller Optimizer Variables";
            server_vars[75].tipo    = 2;
            server_vars[75].units    = 64;
            server_vars[75].binaryval= 0;
            server_vars[75].writemode = 1;
            server_vars[75].analogval= supervisor.setpoint_output[0];
            
            server_vars[76].name = "Chiller 2 LWT SP Output";
            server_vars[76].desc    = "Chiller Optimizer Variables";
            server_vars[76].tipo    = 2;
            server_vars[76].units    = 64;
            server_vars[76].writemode = 1;
            server_vars[76].binaryval= 0;
            server_vars[76].analogval= supervisor.setpoint_output[1];
            
            server_vars[77].name = "Chiller 3 LWT SP Output";
            server_vars[77].desc    = "Chiller Optimizer Variables";
            server_vars[77].tipo    = 2;
            server_vars[77].units    = 64;
            server_vars[77].writemode = 1;
            server_vars[77].binaryval= 0;
            server_vars[77].analogval= supervisor.setpoint_output[2];

            server_vars[78].name = "Chiller 4 LWT SP Output";
            server_vars[78].desc    = "Chiller Optimizer Variables";
            server_vars[78].tipo    = 2;
            server_vars[78].units    = 64;
            server_vars[78].writemode = 1;
            server_vars[78].binaryval= 0;
            server_vars[78].analogval= supervisor.setpoint_output[3];

            server_vars[79].name = "Chiller 1 Start/Stop";
            server_vars[79].desc    = "Chiller Optimizer Variables";
            server_vars[79].tipo    = 5;
            server_vars[79].units    = 95;
            server_vars[79].writemode = 1;
            server_vars[79].binaryval= supervisor.accion_chiller[0];
            server_vars[79].analogval= 0;

            server_vars[80].name = "Chiller 2 Start/Stop";
            server_vars[80].desc    = "Chiller Optimizer Variables";
            server_vars[80].writemode = 1;
            server_vars[80].tipo = 5;
            server_vars[80].units    = 95;
            server_vars[80].binaryval= supervisor.accion_chiller[1];
            server_vars[80].analogval= 0;

            server_vars[81].name = "Chiller 3 Start/Stop";
            server_vars[81].desc    = "Chiller Optimizer Variables";
            server_vars[81].tipo    = 5;
            server_vars[81].writemode = 1;
            server_vars[81].units    = 95;
            server_vars[81].binaryval= supervisor.accion_chiller[2];
            server_vars[81].analogval= 0;

            server_vars[82].name = "Chiller 4 Start/Stop";
            server_vars[82].desc    = "Chiller Optimizer Variables";
            server_vars[82].tipo    = 5;
            server_vars[82].writemode = 1;
            server_vars[82].units    = 95;
            server_vars[82].binaryval= supervisor.accion_chiller[3];
            server_vars[82].analogval= 0;

            server_vars[83].name = "Chiller 1 Alarm";
            server_vars[83].desc    = "Chiller Optimizer Variables";
            server_vars[83].tipo    = 5;
            server_vars[83].writemode = 1;
            server_vars[83].units    = 95;
            server_vars[83].binaryval= supervisor.falla_chiller[0];
            server_vars[83].analogval= 0;

            server_vars[84].name = "Chiller 2 Alarm";
            server_vars[84].desc    = "Chiller Optimizer Variables";
            server_vars[84].tipo    = 5;
            server_vars[84].units    = 95;
            server_vars[84].writemode = 1;
            server_vars[84].binaryval= supervisor.falla_chiller[1];
            server_vars[84].analogval= 0;

            server_vars[85].name = "Chiller 3 Alarm";
            server_vars[85].desc    = "Chiller Optimizer Variables";
            server_vars[85].units    = 95;
            server_vars[85].tipo    = 5;
            server_vars[85].writemode = 1;
            server_vars[85].binaryval= supervisor.falla_chiller[2];
            server_vars[85].analogval= 0;

            server_vars[86].name = "Chiller 4 Alarm";
            server_vars[86].desc    = "Chiller Optimizer Variables";
            server_vars[86].tipo    = 5;
            server_vars[86].units    = 95;
            server_vars[86].writemode = 1;
            server_vars[86].binaryval= supervisor.falla_chiller[3];
            server_vars[86].analogval= 0;

            server_vars[87].name = "Chiller 1 Status";
            server_vars[87].desc    = "Chiller Optimizer Variables";
            server_vars[87].tipo    = 5;
            server_vars[87].units    = 95;
            server_vars[87].writemode = 1;
            server_vars[87].binaryval= supervisor.estado_chiller[0];
            server_vars[87].analogval= 0;

            server_vars[88].name = "Chiller 2 Status";
            server_vars[88].desc    = "Chiller Optimizer Variables";
            server_vars[88].tipo    = 5;
            server_vars[88].writemode = 1;
            server_vars[88].units    = 95;
            server_vars[88].binaryval= supervisor.estado_chiller[1];
            server_vars[88].analogval= 0;

            server_vars[89].name = "Chiller 3 Status";
            server_vars[89].desc    = "Chiller Optimizer Variables";
            server_vars[89].tipo    = 5;
            server_vars[89].writemode = 1;
            server_vars[89].units    = 95;
            server_vars[89].binaryval= supervisor.estado_chiller[2];
            server_vars[89].analogval= 0;

            server_vars[90].name = "Chiller 4 Status";
            server_vars[90].desc    = "Chiller Optimizer Variables";
            server_vars[90].tipo    = 5;
            server_vars[90].writemode = 1;
            server_vars[90].binaryval= supervisor.estado_chiller[3];
            server_vars[90].units    = 95;
            server_vars[90].analogval= 0;

            // Objeto del chiller Optimizer //
            server_vars[91].name    = "Chiller Optimizer";
            // The only entry with a different desc and tipo. It holds cant_chiller in binaryval,
            // while entry 0 holds the same value in analogval.
            server_vars[91].desc    = "Chiller Optimizer Device";
            server_vars[91].tipo    = 8;
            server_vars[91].units    = 95;
            server_vars[91].writemode = 0;
            // binaryval is a byte, so whatever cant_chiller holds must fit a byte here.
            server_vars[91].binaryval= supervisor.cant_chiller;
            server_vars[91].analogval= 0;


            server_vars[92].name = "Chiller 1 EW Temperature";
            server_vars[92].desc    = "Chiller Optimizer Variables";
            server_vars[92].tipo    = 2;
            server_vars[92].units    = 64;
            server_vars[92].writemode = 1;
            server_vars[92].binaryval= 0;
            server_vars[92].analogval= supervisor.temp_ent[0];


            server_vars[93].name = "Chiller 2 EW Temperature";
            server_vars[93].desc    = "Chiller Optimizer Variables";
            server_vars[93].tipo    = 2;
            server_vars[93].units    = 64;
            server_vars[93].writemode = 1;
            server_vars[93].binaryval= 0;
            server_vars[93].analogval= supervisor.temp_ent[1];

            server_vars[94].name = "Chiller 3 EW Temperature";
            server_vars[94].desc    = "Chiller Optimizer Variables";
            server_vars[94].tipo    = 2;
            server_vars[94].units    = 64;
            server_vars[94].writemode = 1;
            server_vars[94].binaryval= 0;
            server_vars[94].analogval= supervisor.temp_ent[2];


            server_vars[95].name = "Chiller 4 EW Temperature";
            server_vars[95].desc    = "Chiller Optimizer Variables";
            server_vars[95].tipo    = 2;
            server_vars[95].units    = 64;
            server_vars[95].writemode = 1;
            server_vars[95].binaryval= 0;
            server_vars[95].analogval= supervisor.temp_ent[3];

            server_vars[96].name = "Chiller 1 LW Temperature";
            server_vars[96].desc    = "Chiller Optimizer Variables";
            server_vars[96].tipo    = 2;
            server_vars[96].units    = 64;
            server_vars[96].writemode = 1;
            server_vars[96].binaryval= 0;
            server_vars[96].analogval= supervisor.temp_sal[0];


            server_vars[97].name = "Chiller 2 LW Temperature";
            server_vars[97].desc    = "Chiller Optimizer Variables";
            server_vars[97].tipo    = 2;
            server_vars[97].units    = 64;
            server_vars[97].writemode = 1;
            server_vars[97].binaryval= 0;
            server_vars[97].analogval= supervisor.temp_sal[1];

            server_vars[98].name = "Chiller 3 LW Temperature";
            server_vars[98].desc    = "Chiller Optimizer Variables";
            server_vars[98].tipo    = 2;
            server_vars[98].units    = 64;
            server_vars[98].writemode = 1;
            server_vars[98].binaryval= 0;
            server_vars[98].analogval= supervisor.temp_sal[2];


            server_vars[99].name = "Chiller 4 LW Temperature";
            server_vars[99].desc    = "Chiller Optimizer Variables";
            server_vars[99].tipo    = 2;
            server_vars[99].units    = 64;
            server_vars[99].writemode = 1;
            server_vars[99].binaryval= 0;
            server_vars[99].analogval= supervisor.temp_sal[3];

            server_vars[100].name = "Chiller 1 LW Setpoint";
            server_vars[100].desc    = "Chiller Optimizer Variables";
            server_vars[100].tipo    = 2;
            server_vars[100].units    = 64;
            server_vars[100].writemode = 1;
            server_vars[100].binaryval= 0;
            server_vars[100].analogval= supervisor.temp_SP[0];


            server_vars[101].name = "Chiller 2 LW Setpoint";
            server_vars[101].desc    = "Chiller Optimizer Variables";
            server_vars[101].tipo    = 2;
            server_vars[101].units    = 64;
            server_vars[101].writemode = 1;
            server_vars[101].binaryval= 0;
            server_vars[101].analogval= supervisor.temp_SP[1];

            server_vars[102].name = "Chiller 3 LW Setpoint";
            server_vars[102].desc    = "Chiller Optimizer Variables";
            server_vars[102].tipo    = 2;
            server_vars[102].units    = 64;
            server_vars[102].writemode = 1;
            server_vars[102].binaryval= 0;
            server_vars[102].analogval= supervisor.temp_SP[2];


            server_vars[103].name = "Chiller 4 LW Setpoint";
            server_vars[103].desc    = "Chiller Optimizer Variables";
            server_vars[103].tipo    = 2;
            server_vars[103].units    = 64;
            server_vars[103].writemode = 1;
            server_vars[103].binaryval= 0;
            server_vars[103].analogval= supervisor.temp_SP[3];


            server_vars[104].name = "Outside Temperature";
            server_vars[104].desc    = "Chiller Optimizer Variables";
            server_vars[104].tipo    = 2;
            server_vars[104].units    = 64;
            server_vars[104].writemode = 1;
            server_vars[104].binaryval= 0;
            server_vars[104].analogval= supervisor.temp_amb;


            server_vars[105].name = "Chiller 1 Enable Maintanance";
            server_vars[105].desc    = "Chiller Optimizer Variables";
            server_vars[105].tipo    = 5;
            server_vars[105].units    = 95;
            server_vars[105].writemode = 1;
            server_vars[105].binaryval= supervisor.manten[0];
            server_vars[105].analogval= 0;


            server_vars[106].name = "Chiller 2 Enable Maintanance";
            server_vars[106].desc    = "Chiller Optimizer Variables";
            server_vars[106].tipo    = 5;
            server_vars[106].units    = 95;
            server_vars[106].writemode = 1;
            server_vars[106].binaryval= supervisor.manten[1];
            server_vars[106].analogval= 0;


            server_vars[107].name = "Chiller 3 Enable Maintanance";
            server_vars[107].desc    = "Chiller Optimizer Variables";
            server_vars[107].tipo    = 5;
            server_vars[107].units    = 95;
            server_vars[107].writemode = 1;
            server_vars[107].binaryval= supervisor.manten[2];
            server_vars[107].analogval= 0;


            server_vars[108].name = "Chiller 4 Enable Maintanance";
            server_vars[108].desc    = "Chiller Optimizer Variables";
            server_vars[108].writemode = 1;
            server_vars[108].tipo    = 5;
            server_vars[108].units    = 95;
            server_vars[108].binaryval= supervisor.manten[3];
            server_vars[108].analogval= 0;

            server_vars[109].name = "Capacity Stability Seconds";
            server_vars[109].desc    = "Chiller Optimizer Variables";
            server_vars[109].units    = 73;
            server_vars[109].tipo    = 2;
            server_vars[109].writemode = 1;
            server_vars[109].binaryval= 0;
            server_vars[109].analogval= supervisor.capacity_time;


            server_vars[110].name = "Capacity for Control";
            server_vars[110].desc    = "Chiller Optimizer Variables";
            server_vars[110].units    = 98;
            server_vars[110].tipo    = 2;
            server_vars[110].writemode = 1;
            server_vars[110].binaryval= 0;
            server_vars[110].analogval= supervisor.capacity_control;

            server_vars[111].name = "Chiller 1 Setpoint Capacity Limit";
            server_vars[111].desc    = "Chiller Optimizer Variables";
            server_vars[111].tipo    = 2;
            server_vars[111].units    =98;
            server_vars[111].writemode = 1;
            server_vars[111].binaryval= 0;
            server_vars[111].analogval= supervisor.setpoint_limit_capacity[0];

            server_vars[112].name = "Chiller 2 Setpoint Capacity Limit";
            server_vars[112].desc    = "Chiller Optimizer Variables";
            server_vars[112].tipo    = 2;
            server_vars[112].units    =98;
            server_vars[112].writemode = 1;
            server_vars[112].binaryval= 0;
            server_vars[112].analogval= supervisor.setpoint_limit_capacity[1];


            server_vars[113].name = "Chiller 3 Setpoint Capacity Limit";
            server_vars[113].desc    = "Chiller Optimizer Variables";
            server_vars[113].tipo    = 2;
            server_vars[113].units    = 98;
            server_vars[113].writemode = 1;
            server_vars[113].binaryval= 0;
            server_vars[113].analogval= supervisor.setpoint_limit_capacity[2];



            server_vars[114].name = "Chiller 4 Setpoint Capacity Limit";
            server_vars[114].desc    = "Chiller Optimizer Variables";
            server_vars[114].tipo    = 2;
            server_vars[114].units    = 98;
            server_vars[114].writemode = 1;
            server_vars[114].binaryval= 0;
            server_vars[114].analogval= supervisor.setpoint_limit_capacity[3];

            server_vars[115].name = "Chiller 1 Active Capacity Limit";
            server_vars[115].desc    = "Chiller Optimizer Variables";
            server_vars[115].tipo    = 2;
            server_vars[115].units    = 98;
            server_vars[115].writemode = 0;
            server_vars[115].binaryval= 0;
            server_vars[115].analogval= supervisor.active_limit_capacity[0];


            server_vars[116].name = "Chiller 2 Active Capacity Limit";
            server_vars[116].desc    = "Chiller Optimizer Variables";
            server_vars[116].tipo    = 2;
            server_vars[116].units    = 98;
            server_vars[116].writemode = 0;
            server_vars[116].binaryval= 0;
            server_vars[116].analogval= supervisor.active_limit_capacity[1];


            server_vars[117].name = "Chiller 3 Active Capacity Limit";
            server_vars[117].desc    = "Chiller Optimizer Variables";
            server_vars[117].tipo    = 2;
            server_vars[117].units    = 98;
            server_vars[117].writemode = 0;
            server_vars[117].binaryval= 0;
            server_vars[117].analogval= supervisor.active_limit_capacity[2];


            server_vars[118].name = "Chiller 4 Active Capacity Limit";
            server_vars[118].desc    = "Chiller Optimizer Variables";
            server_vars[118].tipo    = 2;
            server_vars[118].units    = 98;
            server_vars[118].writemode = 0;
            server_vars[118].binaryval= 0;
            server_vars[118].analogval= supervisor.active_limit_capacity[3];


            server_vars[119].name = "Delay Phase 1 Capacity Limit";
            server_vars[119].desc    = "Chiller Optimizer Variables";
            server_vars[119].tipo    = 2;
            server_vars[119].units    = 72;
            server_vars[119].writemode = 1;
            server_vars[119].binaryval= 0;
            server_vars[119].analogval= supervisor.time_phase1;


            server_vars[120].name = "Delay Phase 2 Capacity Limit";
            server_vars[120].desc    = "Chiller Optimizer Variables";
            server_vars[120].tipo    = 2;
            server_vars[120].units    = 72;
            server_vars[120].writemode = 1;
            server_vars[120].binaryval= 0;
            server_vars[120].analogval= supervisor.time_phase2;


            server_vars[121].name = "Minimun Chiller Stop time for Capacity Limit";
            server_vars[121].desc    = "Chiller Optimizer Variables";
            server_vars[121].tipo    = 2;
            server_vars[121].units    = 71;
            server_vars[121].writemode = 1;
            server_vars[121].binaryval= 0;
            server_vars[121].analogval= supervisor.time_stopped;

            server_vars[122].name = "Phase 1 Capacity Limit";
            server_vars[122].desc    = "Chiller Optimizer Variables";
            server_vars[122].tipo    = 2;
            server_vars[122].units    = 98;
            server_vars[122].writemode = 1;
            server_vars[122].binaryval= 0;
            server_vars[122].analogval= supervisor.capacity_phase1;


            server_vars[123].name = "Phase 2 Capacity Limit";
            server_vars[123].desc    = "Chiller Optimizer Variables";
            server_vars[123].tipo    = 2;
            server_vars[123].units    = 98;
            server_vars[123].writemode = 1;
            server_vars[123].binaryval= 0;
            server_vars[123].analogval= supervisor.capacity_phase2;


            server_vars[124].name = "Enable Capacity Limit";
            server_vars[124].desc    = "Chiller Optimizer Variables";
            server_vars[124].units    = 95;
            server_vars[124].writemode = 1;
            server_vars[124].tipo    = 5;
            // Boolean mapped to 1 or 0. This is the last index filled, so a table larger than 125
            // would leave later slots unset.
            if(supervisor.enable_limit_capacity)server_vars[124].binaryval = 1;
                else server_vars[124].binaryval=0;
            server_vars[124].analogval= 0;



        }catch (RuntimeException e){
            // Only a single generic message is reported. The exception itself and the index
            // reached are not kept.
            SerialModbus.put_errors("Server Initialization Error");
        }
    }

    /**
     * Copies supervisor state into the server object table. Each index is a fixed object instance,
     * so renumbering an entry changes what BACnet clients read. Booleans are exposed as binary 1
     * or 0.
     */
    void update_bacnet_server(){

        // A RuntimeException, such as a null supervisor or a short array, is only logged. Entries
        // assigned before the failure keep their new values, and later entries keep their old
        // ones.
        try {
            server_vars[0].analogval = supervisor.cant_chiller;
            server_vars[1].binaryval = supervisor.errorcom[0];
            server_vars[2].binaryval = supervisor.errorcom[1];
            server_vars[3].binaryval = supervisor.errorcom[2];
            server_vars[4].binaryval = supervisor.errorcom[3];
            server_vars[5].analogval = supervisor.temp_comp[0];
            server_vars[6].analogval = supervisor.temp_comp[1];
            server_vars[7].analogval = supervisor.setpoint_control[0];
            server_vars[8].analogval = supervisor.setpoint_control[1];
            server_vars[9].analogval = supervisor.bm;
            if (supervisor.Hab_SPV)
                server_vars[10].binaryval = 1;
            else
                server_vars[10].binaryval = 0;
            server_vars[11].analogval = supervisor.SP_Control;
            if (supervisor.Is_prom)
                server_vars[12].binaryval = 1;
            else
                server_vars[12].binaryval = 0;
            server_vars[13].analogval = supervisor.Max_Capacidad[0];
            server_vars[14].analogval = supervisor.Max_Capacidad[1];
            server_vars[15].analogval = supervisor.Max_Capacidad[2];
            server_vars[16].analogval = supervisor.Max_Capacidad[3];
            server_vars[17].binaryval = supervisor.Hab_Promedio[0];
            server_vars[18].binaryval = supervisor.Hab_Promedio[1];
            server_vars[19].binaryval = supervisor.Hab_Promedio[2];
            server_vars[20].binaryval = supervisor.Hab_Promedio[3];
            server_vars[21].binaryval = supervisor.Secuencia[0];
            server_vars[22].binaryval = supervisor.Secuencia[1];
            server_vars[23].binaryval = supervisor.Secuencia[2];
            server_vars[24].binaryval = supervisor.Secuencia[3];

            if (supervisor.override_sec)
                server_vars[25].binaryval = 1;
            else
                server_vars[25].binaryval = 0;

            server_vars[26].analogval = supervisor.Wait_FB;
            server_vars[27].analogval = supervisor.Time_Rot;

            if (supervisor.Hab_Control)
                server_vars[28].binaryval = 1;
            else
                server_vars[28].binaryval = 0;

            server_vars[29].analogval = supervisor.Val_SPTN_Mezcla[0];
            server_vars[30].analogval = supervisor.Val_SPTN_Mezcla[1];
            server_vars[31].analogval = supervisor.Val_SPTN_Mezcla[2];

            server_vars[32].analogval = supervisor.Hora_Rot;
            server_vars[33].analogval = supervisor.Porc_Subida;
            server_vars[34].analogval = supervisor.Porc_Bajada;
            server_vars[35].analogval = supervisor.Banda_S;
            server_vars[36].analogval = supervisor.Demora_ON_OFF;
            server_vars[37].analogval = supervisor.tiempo_check;

            server_vars[38].binaryval = supervisor.Hab_SC[0];
            server_vars[39].binaryval = supervisor.Hab_SC[1];
            server_vars[40].binaryval = supervisor.Hab_SC[2];
            server_vars[41].binaryval = supervisor.Hab_SC[3];
            server_vars[42].analogval = supervisor.Temp_mezcla;

            server_vars[43].analogval = supervisor.prom_sp;
            server_vars[44].analogval = supervisor.Hour_Count;

            server_vars[45].binaryval = supervisor.sec_actual[0];
            server_vars[46].binaryval = supervisor.sec_actual[1];
            server_vars[47].binaryval = supervisor.sec_actual[2];
            server_vars[48].binaryval = supervisor.sec_actual[3];

            server_vars[49].analogval = supervisor.cap_cal[0];
            server_vars[50].analogval = supervisor.cap_cal[1];
            server_vars[51].analogval = supervisor.cap_cal[2];
            server_vars[52].analogval = supervisor.cap_cal[3];

            server_vars[53].analogval = supervisor.D_ON_OFF;
            server_vars[54].analogval = supervisor.errores;

            server_vars[55].analogval = supervisor.Capacidad_Act[0];
            server_vars[56].analogval = supervisor.Capacidad_Act[1];
            server_vars[57].analogval = supervisor.Capacidad_Act[2];
            server_vars[58].analogval = supervisor.Capacidad_Act[3];
            server_vars[59].binaryval = supervisor.start_plant;
            server_vars[60].analogval = supervisor.sp_var;
            server_vars[61].analogval = supervisor.val_space;
            server_vars[62].analogval = supervisor.lim_hum;
            server_vars[63].analogval = supervisor.lim_space;
            server_vars[64].analogval = supervisor.bm_hum;
            server_vars[65].analogval = supervisor.bm_space;
            server_vars[66].binaryval = supervisor.hab_hum;
            server_vars[67].binaryval = supervisor.hab_space;
            server_vars[68].analogval = supervisor.val_winter;
            server_vars[69].analogval = supervisor.limit_winter;
            server_vars[70].binaryval = supervisor.space_control_mode;
            server_vars[71].analogval = supervisor.consumos[0];
            server_vars[72].analogval = supervisor.consumos[1];
            server_vars[73].analogval = supervisor.consumos[2];
            server_vars[74].analogval = supervisor.consumos[3];
            server_vars[75].analogval = supervisor.setpoint_output[0];
            server_vars[76].analogval = supervisor.setpoint_output[1];
            server_vars[77].analogval = supervisor.setpoint_output[2];
            server_vars[78].analogval = supervisor.setpoint_output[3];
            server_vars[79].binaryval = supervisor.accion_chiller[0];
            server_vars[80].binaryval = supervisor.accion_chiller[1];
            server_vars[81].binaryval = supervisor.accion_chiller[2];
            server_vars[82].binaryval = supervisor.accion_chiller[3];
            server_vars[83].binaryval = supervisor.falla_chiller[0];
            server_vars[84].binaryval = supervisor.falla_chiller[1];
            server_vars[85].binaryval = supervisor.falla_chiller[2];
            server_vars[86].binaryval = supervisor.falla_chiller[3];
            server_vars[87].binaryval = supervisor.estado_chiller[0];
            server_vars[88].binaryval = supervisor.estado_chiller[1];
            server_vars[89].binaryval = supervisor.estado_chiller[2];
            server_vars[90].binaryval = supervisor.estado_chiller[3];
            server_vars[92].analogval = supervisor.temp_ent[0];
            server_vars[93].analogval = supervisor.temp_ent[1];
            server_vars[94].analogval = supervisor.temp_ent[2];
            server_vars[95].analogval = supervisor.temp_ent[3];
            server_vars[96].analogval = supervisor.temp_sal[0];
            server_vars[97].analogval = supervisor.temp_sal[1];
            server_vars[98].analogval = supervisor.temp_sal[2];
            server_vars[99].analogval = supervisor.temp_sal[3];
            server_vars[100].analogval = supervisor.temp_SP[0];
            server_vars[101].analogval = supervisor.temp_SP[1];
            server_vars[102].analogval = supervisor.temp_SP[2];
            server_vars[103].analogval = supervisor.temp_SP[3];
            server_vars[104].analogval = supervisor.temp_amb;
            server_vars[105].binaryval = supervisor.manten[0];
            server_vars[106].binaryval = supervisor.manten[1];
            server_vars[107].binaryval = supervisor.manten[2];
            server_vars[108].binaryval = supervisor.manten[3];
            server_vars[109].analogval = supervisor.capacity_time;
            server_vars[110].analogval = supervisor.capacity_control;
            server_vars[111].analogval = supervisor.setpoint_limit_capacity[0];
            server_vars[112].analogval = supervisor.setpoint_limit_capacity[1];
            server_vars[113].analogval = supervisor.setpoint_limit_capacity[2];
            server_vars[114].analogval = supervisor.setpoint_limit_capacity[3];
            server_vars[115].analogval = supervisor.active_limit_capacity[0];
            server_vars[116].analogval = supervisor.active_limit_capacity[1];
            server_vars[117].analogval = supervisor.active_limit_capacity[2];
            server_vars[118].analogval = supervisor.active_limit_capacity[3];
            server_vars[119].analogval = supervisor.time_phase1;
            server_vars[120].analogval = supervisor.time_phase2;
            server_vars[121].analogval = supervisor.time_stopped;
            server_vars[122].analogval = supervisor.capacity_phase1;
            server_vars[123].analogval = supervisor.capacity_phase2;
            if (supervisor.enable_limit_capacity)
                server_vars[124].binaryval = 1;
            else
                server_vars[124].binaryval = 0;
        }
        catch (RuntimeException e){
            SerialModbus.put_errors("Update Bacnet Server Error"+e);
        }
    }
    /**
     * Applies a value that a client wrote to server_vars[instance] back into supervisor. Instances
     * not listed here, such as 0 to 4, 11, 42 to 58, 61, 68, 71 to 74 and 83 to 104, are treated
     * as read-only and ignored.
     */
    static void update_supervisor_server(int instance){
        if(instance==111)
            supervisor.setpoint_limit_capacity[0] = server_vars[111].analogval;
        else if(instance==112)
            supervisor.setpoint_limit_capacity[1] = server_vars[112].analogval;
        else if(instance==113)
            supervisor.setpoint_limit_capacity[2] = server_vars[113].analogval;
        else if(instance==114)
            supervisor.setpoint_limit_capacity[3] = server_vars[114].analogval;
        else if(instance==119)
            supervisor.time_phase1 = (int)server_vars[119].analogval;
        else if(instance==120)
            supervisor.time_phase2 = (int)server_vars[120].analogval;
        else if(instance==121)
            supervisor.time_stopped = (int)server_vars[121].analogval;
        else if(instance==122)
            supervisor.capacity_phase1 = server_vars[122].analogval;
        else if(instance==123)
            supervisor.capacity_phase2 = server_vars[123].analogval;
        // A second if-chain starts here. It is independent of the one above, and the instance sets
        // of the two chains do not overlap, so at most one branch runs.
        if(instance==124){
            // Only exactly 1 turns the flag on. Any other binary value, including 2, turns it off.
            if(server_vars[124].binaryval==1)
                supervisor.enable_limit_capacity = true;
            else
                supervisor.enable_limit_capacity = false;
        }
        else if(instance==5)
            supervisor.temp_comp[0] = server_vars[5].analogval;
        else if(instance==6)
            supervisor.temp_comp[1] = server_vars[6].analogval;
        else if(instance==7)
            supervisor.setpoint_control[0] = server_vars[7].analogval;
        else if(instance==8)
            supervisor.setpoint_control[1] = server_vars[8].analogval;
        else if(instance==9) {
            supervisor.bm = server_vars[9].analogval;
            // Records that bm was set through the server.
            first_bm = true;
        }
        else if(instance==10) {
            // Only the value 1 enables the flag. Every other value clears it.
            if (server_vars[10].binaryval == 1)
                supervisor.Hab_SPV = true;
            else
                supervisor.Hab_SPV = false;
        }
        else if(instance==12) {
            if (server_vars[12].binaryval == 1)
                supervisor.Is_prom = true;
            else
                supervisor.Is_prom = false;
        }
        else if(instance==13)
            supervisor.Max_Capacidad[0] = (byte)server_vars[13].analogval;
        else if(instance==14)
            supervisor.Max_Capacidad[1] = (byte)server_vars[14].analogval;
        else if(instance==15)
            supervisor.Max_Capacidad[2] = (byte)server_vars[15].analogval;
        else if(instance==16)
            supervisor.Max_Capacidad[3] = (byte)server_vars[16].analogval;
        else if(instance==17)
            supervisor.Hab_Promedio[0] = server_vars[17].binaryval;
        else if(instance==18)
            supervisor.Hab_Promedio[1] = server_vars[18].binaryval;
        else if(instance==19)
            supervisor.Hab_Promedio[2] = server_vars[19].binaryval;
        else if(instance==20)
            supervisor.Hab_Promedio[3] = server_vars[20].binaryval;
        else if(instance==21)
            supervisor.Secuencia[0] = server_vars[21].binaryval;
        else if(instance==22)
            supervisor.Secuencia[1] = server_vars[22].binaryval;
        else if(instance==23)
            supervisor.Secuencia[2] = server_vars[23].binaryval;
        else if(instance==24)
            supervisor.Secuencia[3] = server_vars[24].binaryval;
        else if(instance==25){
            if (server_vars[25].binaryval == 1)
                supervisor.override_sec = true;
            else
                supervisor.override_sec = false;
        }
        else if(instance==26)
            supervisor.Wait_FB = (short)server_vars[26].analogval;
        else if(instance==27)
            supervisor.Time_Rot = (short)server_vars[27].analogval;
        else if(instance==28) {
            if (server_vars[28].binaryval == 1)
                supervisor.Hab_Control = true;
            else
                supervisor.Hab_Control = false;
        }
        else if(instance==29) {
            // Mixing setpoint values are copied through without a range check.
            supervisor.Val_SPTN_Mezcla[0] = server_vars[29].analogval;
        }
        else if(instance==30) {
            supervisor.Val_SPTN_Mezcla[1] = server_vars[30].analogval;
        }
        else if(instance==31) {
            supervisor.Val_SPTN_Mezcla[2] = server_vars[31].analogval;
        }
        else if(instance==32)
            supervisor.Hora_Rot = (short)server_vars[32].analogval;
        else if(instance==33)
            supervisor.Porc_Subida = (byte)server_vars[33].analogval;
        else if(instance==34)
            supervisor.Porc_Bajada = (byte)server_vars[34].analogval;
        else if(instance==35)
            supervisor.Banda_S = server_vars[35].analogval;
        else if(instance==36)
            supervisor.Demora_ON_OFF = (short)server_vars[36].analogval;
        else if(instance==37)
            supervisor.tiempo_check = (short)server_vars[37].analogval;
        else if(instance==38)
            supervisor.Hab_SC[0] = (server_vars[38].binaryval);
        else if(instance==39)
            supervisor.Hab_SC[1] = (server_vars[39].binaryval);
        else if(instance==40)
            supervisor.Hab_SC[2] = (server_vars[40].binaryval);
        else if(instance==41)
            supervisor.Hab_SC[3] = (server_vars[41].binaryval);
        else if(instance==59)
            supervisor.start_plant = server_vars[59].binaryval;
        else if(instance==60)
            supervisor.sp_var = server_vars[60].analogval;
        else if(instance==62)
            supervisor.lim_hum = server_vars[62].analogval;
        else if(instance==63)
            supervisor.lim_space = server_vars[63].analogval;
        else if(instance==64)
            supervisor.bm_hum = server_vars[64].analogval;
        else if(instance==65)
            supervisor.bm_space = server_vars[65].analogval;
        else if(instance==66)
            supervisor.hab_hum = server_vars[66].binaryval;
        else if(instance==67)
            supervisor.hab_space = server_vars[67].binaryval;
        else if(instance==69)
            supervisor.limit_winter = server_vars[69].analogval;
        else if(instance==70)
            supervisor.space_control_mode = server_vars[70].binaryval;
        else if(instance==75)
            supervisor.setpoint_output[0] = server_vars[75].analogval;
        else if(instance==76)
            supervisor.setpoint_output[1] = server_vars[76].analogval;
        else if(instance==77)
            supervisor.setpoint_output[2] = server_vars[77].analogval;
        else if(instance==78)
            supervisor.setpoint_output[3] = server_vars[78].analogval;
        else if(instance==79)
            supervisor.accion_chiller[0] = server_vars[79].binaryval;
        else if(instance==80)
            supervisor.accion_chiller[1] = server_vars[80].binaryval;
        else if(instance==81)
            supervisor.accion_chiller[2] = server_vars[81].binaryval;
        else if(instance==82)
            supervisor.accion_chiller[3] = server_vars[82].binaryval;
        else if(instance==105)
            supervisor.manten[0] = server_vars[105].binaryval;
        else if(instance==106)
            supervisor.manten[1] = server_vars[106].binaryval;
        else if(instance==107)
            supervisor.manten[2] = server_vars[107].binaryval;
        else if(instance==108)
            supervisor.manten[3] = server_vars[108].binaryval;
        else if(instance==109)
            supervisor.capacity_time = (short)server_vars[109].analogval;
        else if(instance==110)
            supervisor.capacity_control = server_vars[110].analogval;
    }
    /**
     * Writes the BVLC and NPDU header into buffserver_out and leaves itrama at the first free
     * byte. The branch depends on lserver_addr: 6 gives a routed header with a 6-byte destination
     * address (16 bytes), any other positive value gives a routed header with a 1-byte address (11
     * bytes), and 0 or a negative value gives a local header with no routing (6 bytes).
     */
    static void fill_header(){
        if(lserver_addr==6) {
            // The frame opens with a BACnet/IP BVLC header: 0x81 is the BVLC type and function 10
            // (0x0A) is Original-Unicast-NPDU. Bytes 2 and 3 hold the frame length, which
            // set_size_trama overwrites once the frame is complete.
            buffserver_out[0] = (byte) 0x81; //Type
            buffserver_out[1] = 10; //Function
            buffserver_out[2] = 0x00;
            buffserver_out[3] = 0x24;
            buffserver_out[4] = 0x01;//npdu
            // NPDU control 0x20 sets the destination-specifier bit, so DNET, DLEN and DADR must
            // follow in this order.
            buffserver_out[5] = 0x20;
            buffserver_out[6] = hi(server_dnet);
            buffserver_out[7] = lo(server_dnet);
            // DLEN is 6 here, so exactly six address bytes are copied into positions 9 to 14.
            // server_addr must hold at least 6 bytes.
            buffserver_out[8] = 6; //Tamaño de la direccion destino
            for (int i = 0; i < 6; i++)
                buffserver_out[i + 9] = server_addr[i]; //Direccion IP destino
            // Hop count follows the destination address, so its offset shifts with DLEN: 15 here
            // and 10 in the one-byte branch.
            buffserver_out[15] = (byte) 0xFF;
            itrama = 16;
        }
        else if(lserver_addr>0){
            buffserver_out[0]=(byte) 0x81; //Type
            buffserver_out[1]=10; //Function
            buffserver_out[2]=0x00;
            buffserver_out[3]=0x08;
            buffserver_out[4]=0x01;//npdu
            buffserver_out[5]=0x20;
            buffserver_out[6]=hi(server_dnet);
            buffserver_out[7]=lo(server_dnet);
            // In this branch only the single byte server_da is sent as the destination address.
            // The length in lserver_addr is not used beyond choosing the branch.
            buffserver_out[8] = 1; //Tamaño de la direccion destino
            buffserver_out[9] = server_da;
            buffserver_out[10] = (byte) 0xFF;
            itrama=11;
        }
        else {
            buffserver_out[0] = (byte) 0x81; //Type
            buffserver_out[1] = 10; //Function
            buffserver_out[2] = 0x00;
            buffserver_out[3] = 0x24;
            buffserver_out[4] = 0x01;//npdu
            // Control 0x00 means no destination specifier, so the APDU starts right after these
            // two NPDU bytes, at index 6.
            buffserver_out[5] = 0x00;
            itrama = 6;
        }
    }
    /**
     * Stores the total frame length t in BVLC bytes 2 and 3. Call this after the payload is
     * written, so that t counts every byte, header included.
     */
    static void set_size_trama(int t){
        buffserver_out[2] = hi(t);
        buffserver_out[3] = lo(t);
    }
    /**
     * The text is logged only while display_trama is true. Otherwise the call does nothing.
     */
    static void display_text(String t){
        if(display_trama)
            SerialModbus.put_errors(t);
    }

    // Parses the incoming BACnet request starting at offset trama and sends the matching reply
    static void analize_server(int trama) {
        try {
            byte[] byte1 = new byte[8];
            Boolean error_found = false;
            byte is_request = (byte) (buffserver_in[5] & (byte) 0x20);

            //Diferentes tipos de respuesta a enviar
            if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x38 //read fecha
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_date.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_date[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                Calendar d1 = Calendar.getInstance();

                byte year = (byte) ((d1.get(Calendar.YEAR) - 1900) & 0XFF);

                byte month = (byte) (d1.get(Calendar.MONTH) + 1);
                byte day = (byte) (d1.get(Calendar.DAY_OF_MONTH));
                byte wday = (byte) (d1.get(Calendar.DAY_OF_WEEK));

                buffserver_out[itrama + 12] = year;
                buffserver_out[itrama + 13] = month;
                buffserver_out[itrama + 14] = day;
                buffserver_out[itrama + 15] = wday;

                int kk = itrama + 17;
                set_size_trama(kk);

                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x39 //read time
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_time.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_time[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                Calendar d1 = Calendar.getInstance();

                byte hour = (byte) (d1.get(Calendar.HOUR_OF_DAY));
                byte minute = (byte) (d1.get(Calendar.MINUTE));
                byte second = (byte) (d1.get(Calendar.SECOND));

                buffserver_out[itrama + 12] = hour;
                buffserver_out[itrama + 13] = minute;
                buffserver_out[itrama + 14] = second;
                buffserver_out[itrama + 15] = 0;

                int kk = itrama + 17;
                set_size_trama(kk);

                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x2C //read firmware
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_firmver.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_firmver[i];
                    cont1++;
                }
                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 19;
                set_size_trama(kk);

                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 14 && buffserver_in[trama + 4] == 12 //read propiedades de objeto all
                    && buffserver_in[trama + 9] == 30 && buffserver_in[trama + 10] == 9
                    && buffserver_in[trama + 11] == 8) {
                int cont1 = 0;
                int cont2 = 0;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));
                int tipo = ((buffserver_in[trama + 5] & 0xFF) << 2) + ((buffserver_in[trama + 6] & 0xFF) >> 6);

                fill_header();

                if (tipo == 8) {
                    //junta la common header
                    for (int i = 6; i < bloq_abort_noseg.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_abort_noseg[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];

                    int kk = itrama + 3;
                    set_size_trama(kk);
                    display_text("Abort No Segmentation :" + Utils.bytesToHex(buffserver_out, kk));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                } else if (intance >= 0 && intance < 125) {
                    //junta la common header
                    for (int i = 6; i < bloq_all_prop.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_all_prop[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                    buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                    buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                    buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                    //----------------Object identifier ----------------
                    cont2 = itrama + 13;
                    buffserver_out[cont2] = buffserver_in[trama + 5];
                    buffserver_out[cont2 + 1] = buffserver_in[trama + 6];
                    buffserver_out[cont2 + 2] = buffserver_in[trama + 7];
                    buffserver_out[cont2 + 3] = buffserver_in[trama + 8];

                    //-----------------Properties set--------------------
                    buffserver_out[cont2 + 4] = 0x4F;
                    buffserver_out[cont2 + 5] = 0x29;

                    buffserver_out[cont2 + 6] = 0x4D;
                    buffserver_out[cont2 + 7] = 0x4E;

                    buffserver_out[cont2 + 8] = 0x75;
                    buffserver_out[cont2 + 9] = (byte) (server_vars[intance].name.length() + 1);
                    buffserver_out[cont2 + 10] = 0;
                    for (int i = 0; i < server_vars[intance].name.length(); i++) {
                        buffserver_out[cont2 + 11 + i] = (byte) server_vars[intance].name.charAt(i);
                    }
                    cont2 = cont2 + 11 + server_vars[intance].name.length();

                    //Object type
                    buffserver_out[cont2] = 0x4F;
                    buffserver_out[cont2 + 1] = 0x29;

                    buffserver_out[cont2 + 2] = 0x4F;
                    buffserver_out[cont2 + 3] = 0x4E;

                    buffserver_out[cont2 + 4] = (byte) 0x91;//tag enumerated
                    buffserver_out[cont2 + 5] = (byte) tipo;//Tipo

                    buffserver_out[cont2 + 6] = 0x4F;
                    buffserver_out[cont2 + 7] = 0x29;

                    buffserver_out[cont2 + 8] = 0x55; //Tag value type
                    buffserver_out[cont2 + 9] = 0x4E;

                    if (tipo == 2) {
                        if (server_vars[intance].tipo != 2) {
                            server_vars[intance].analogval = (float) server_vars[intance].binaryval;
                        }
                        byte1 = convert_byte(server_vars[intance].analogval);

                        buffserver_out[cont2 + 10] = (byte) 0x44;//valor
                        buffserver_out[cont2 + 11] = byte1[3];
                        buffserver_out[cont2 + 12] = byte1[2];
                        buffserver_out[cont2 + 13] = byte1[1];
                        buffserver_out[cont2 + 14] = byte1[0];
                        cont2 = cont2 + 15;
                    } else {
                        if (server_vars[intance].tipo != 5) {
                            server_vars[intance].binaryval = (byte) server_vars[intance].analogval;
                        }
                        buffserver_out[cont2 + 10] = (byte) 0x91;//valor
                        buffserver_out[cont2 + 11] = server_vars[intance].binaryval;
                        cont2 = cont2 + 12;
                    }

                    buffserver_out[cont2] = 0x4F;
                    buffserver_out[cont2 + 1] = 0x29;

                    buffserver_out[cont2 + 2] = 0x1C; //Tag description
                    buffserver_out[cont2 + 3] = 0x4E;
                    cont2 = cont2 + 4;
                    buffserver_out[cont2] = 0x75;
                    buffserver_out[cont2 + 1] = (byte) (server_vars[intance].desc.length() + 1);
                    buffserver_out[cont2 + 2] = 0;

                    for (int i = 0; i < server_vars[intance].desc.length(); i++) {
                        buffserver_out[cont2 + 3 + i] = (byte) server_vars[intance].desc.charAt(i);
                    }

                    cont2 = cont2 + 3 + server_vars[intance].desc.length();

                    buffserver_out[cont2] = 0x4F;
                    buffserver_out[cont2 + 1] = 0x29;

                    buffserver_out[cont2 + 2] = 0x6F; //Tag status flags
                    buffserver_out[cont2 + 3] = 0x4E;
                    buffserver_out[cont2 + 4] = (byte) 0x82;
                    buffserver_out[cont2 + 5] = 0x04;

                    buffserver_out[cont2 + 6] = 0X00;

                    buffserver_out[cont2 + 7] = 0x4F;
                    buffserver_out[cont2 + 8] = 0x29;

                    buffserver_out[cont2 + 9] = 0x24;//Tag Reliability
                    buffserver_out[cont2 + 10] = 0X4E;
                    buffserver_out[cont2 + 11] = (byte) 0X91;
                    buffserver_out[cont2 + 12] = 0x00;

                    buffserver_out[cont2 + 13] = 0x4F;
                    buffserver_out[cont2 + 14] = 0x29;
                    buffserver_out[cont2 + 15] = 0x51; //Out of service
                    buffserver_out[cont2 + 16] = 0x4E;
                    buffserver_out[cont2 + 17] = 0x10;
                    buffserver_out[cont2 + 18] = 0x4F;
                    cont2 = cont2 + 19;

                    if (tipo == 2) {
                        buffserver_out[cont2] = 0x29; //Tag units
                        buffserver_out[cont2 + 1] = 0x75;
                        buffserver_out[cont2 + 2] = 0x4E;
                        buffserver_out[cont2 + 3] = (byte) 0x91;
                        buffserver_out[cont2 + 4] = (byte) server_vars[intance].units;
                        buffserver_out[cont2 + 5] = 0x4F;
                        cont2 = cont2 + 6;
                    } else {
                        buffserver_out[cont2] = 0x29;
                        buffserver_out[cont2 + 1] = 0x54;
                        buffserver_out[cont2 + 2] = 0x4E;
                        buffserver_out[cont2 + 3] = (byte) 0x91;
                        buffserver_out[cont2 + 4] = 0x00;
                        buffserver_out[cont2 + 5] = 0x4F;
                        cont2 = cont2 + 6;
                    }

                    buffserver_out[cont2] = 0x29; //Priority array
                    buffserver_out[cont2 + 1] = 0x57;
                    buffserver_out[cont2 + 2] = 0x4E;

                    cont2 = cont2 + 3;
                    for (int i = 0; i < 16; i++) {
                        buffserver_out[cont2 + i] = 0;
                    }
                    cont2 = cont2 + 16;

                    buffserver_out[cont2] = 0x4F;
                    buffserver_out[cont2 + 1] = 0x29;
                    buffserver_out[cont2 + 2] = 0x68; //Relinquish default
                    buffserver_out[cont2 + 3] = 0x4E;

                    if (tipo == 2) {
                        buffserver_out[cont2 + 4] = 0x44;//Valor
                        buffserver_out[cont2 + 5] = 0;
                        buffserver_out[cont2 + 6] = 0;
                        buffserver_out[cont2 + 7] = 0;
                        buffserver_out[cont2 + 8] = 0;
                        buffserver_out[cont2 + 9] = 0x4F;
                        cont2 = cont2 + 10;
                    } else {
                        buffserver_out[cont2 + 4] = (byte) 0X91;//Valor
                        buffserver_out[cont2 + 5] = 0;
                        buffserver_out[cont2 + 6] = 0x4F;
                        cont2 = cont2 + 7;
                    }

                    if (tipo == 2) {
                        buffserver_out[cont2] = 0x29; //Cov increment
                        buffserver_out[cont2 + 1] = 0x16;
                        buffserver_out[cont2 + 2] = 0x4E;
                        buffserver_out[cont2 + 3] = 0x44;
                        buffserver_out[cont2 + 4] = 0;
                        buffserver_out[cont2 + 5] = 0;
                        buffserver_out[cont2 + 6] = 0;
                        buffserver_out[cont2 + 7] = 0;
                        buffserver_out[cont2 + 8] = 0x4F;
                        cont2 = cont2 + 9;
                    }

                    buffserver_out[cont2] = 0x2A; //Property list
                    buffserver_out[cont2 + 1] = 0x01;
                    buffserver_out[cont2 + 2] = 0x73;
                    buffserver_out[cont2 + 3] = 0x4E;

                    buffserver_out[cont2 + 4] = (byte) 0x91;
                    buffserver_out[cont2 + 5] = 0x55;

                    buffserver_out[cont2 + 6] = (byte) 0x91;
                    buffserver_out[cont2 + 7] = 0x1C;

                    buffserver_out[cont2 + 8] = (byte) 0x91;
                    buffserver_out[cont2 + 9] = 0x6F;

                    buffserver_out[cont2 + 10] = (byte) 0x91;
                    buffserver_out[cont2 + 11] = 0x24;

                    buffserver_out[cont2 + 12] = (byte) 0x91;
                    buffserver_out[cont2 + 13] = 0x51;

                    if (tipo == 2) {
                        buffserver_out[cont2 + 14] = (byte) 0x91;
                        buffserver_out[cont2 + 15] = 0x75;
                    } else {
                        buffserver_out[cont2 + 14] = (byte) 0x91;
                        buffserver_out[cont2 + 15] = 0x54;
                    }

                    buffserver_out[cont2 + 16] = (byte) 0x91;
                    buffserver_out[cont2 + 17] = 0x57;
                    buffserver_out[cont2 + 18] = (byte) 0x91;
                    buffserver_out[cont2 + 19] = 0x68;
                    cont2 = cont2 + 20;

                    if (tipo == 2) {
                        buffserver_out[cont2] = (byte) 0x91;
                        buffserver_out[cont2 + 1] = 0x16;
                        cont2 = cont2 + 2;
                    }
                    buffserver_out[cont2] = 0x4F;
                    buffserver_out[cont2 + 1] = 0x1F;

                    int kk = cont2 + 2;
                    set_size_trama(kk);
                    display_text("Send All Properties :" + Utils.bytesToHex(buffserver_out, kk));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                } else { //Si pide una instancia que no existe
                    //junta la common header
                    for (int i = 6; i < bloq_error_unk.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_unk[i];
                        cont1++;
                    }
                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[trama + 3] == 14 && buffserver_in[trama + 4] == 12 //read propiedades de objeto all raro
                    && buffserver_in[trama + 9] == 30) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_reject.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_reject[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];

                int kk = itrama + 3;
                set_size_trama(kk);

                display_text("Service Not Recognized :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 16 && buffserver_in[trama + 4] == 12 //write propiedades de objeto raro
                    && buffserver_in[trama + 9] == 30) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_reject.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_reject[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];

                int kk = itrama + 3;
                set_size_trama(kk);

                display_text("Service Not Recognized :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x0C //read softver
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_softver.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_softver[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 19;
                set_size_trama(kk);

                display_text("Send softver :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == (byte) 0xA7 //error por segmentacion
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_prop_error.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_prop_error[i];
                    cont1++;
                }
                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                int kk = itrama + 7;
                set_size_trama(kk);

                display_text("Send error segm :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == (byte) 0x9B //read datarev
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_datarev.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_datarev[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 14;
                set_size_trama(kk);

                display_text("Send datarev :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x70 //read status
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_status.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_status[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 14;
                set_size_trama(kk);
                display_text("Send status :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x60 //read Tipos soportados
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_typsup.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_typsup[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 17;
                set_size_trama(kk);
                display_text("Send typsup :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x78 //read vendor ID
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_vendor.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_vendor[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 14;
                set_size_trama(kk);
                display_text("Send vendor :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == (byte) 0x8B //read Protocol Revision
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_proto.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_proto[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 14;
                set_size_trama(kk);
                display_text("Send proto :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x6B //read Max segment
                    && buffserver_in[trama + 8] == 0x5B) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i = 6; i < bloq_max_seg.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_max_seg[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 14;
                set_size_trama(kk);
                display_text("Send max_seg :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x61 //read These services
                    && buffserver_in[trama + 8] == 0x5B) {
                short kk;

                if (lserver_addr == 0x00) {
                    for (int i = 0; i < 26; i++) {
                        buffserver_out[i] = bloq_services[i];
                    }
                    buffserver_out[7] = buffserver_in[8];
                    kk = 26;
                } else if (lserver_addr < 5) {
                    buffserver_out[0] = (byte) 0x81;
                    buffserver_out[1] = 0x0A;
                    buffserver_out[2] = 0x00;
                    buffserver_out[3] = 0x1F;
                    buffserver_out[4] = 0X01;
                    buffserver_out[5] = 0X20;
                    buffserver_out[6] = hi(server_dnet);
                    buffserver_out[7] = lo(server_dnet);
                    buffserver_out[8] = 1;
                    buffserver_out[9] = server_da;
                    buffserver_out[10] = (byte) 0XFF;

                    //Lleno desde el 11
                    for (int i = 6; i < bloq_services.length; i++) {
                        buffserver_out[i + 5] = bloq_services[i];
                    }
                    buffserver_out[12] = buffserver_in[trama + 2];
                    kk = 31;
                } else {
                    buffserver_out[0] = (byte) 0x81;
                    buffserver_out[1] = 0x0A;
                    buffserver_out[2] = 0x00;
                    buffserver_out[3] = (byte) 0x24;
                    buffserver_out[4] = 0X01;
                    buffserver_out[5] = 0X20;
                    buffserver_out[6] = hi(server_dnet);
                    buffserver_out[7] = lo(server_dnet);
                    buffserver_out[8] = 6;
                    for (int i = 0; i < 6; i++) {
                        buffserver_out[i + 9] = server_addr[i];
                    }

                    buffserver_out[15] = (byte) 0xFF; //Fin del addr

                    //Lleno desde el 16
                    for (int i = 6; i < bloq_services.length; i++) {
                        buffserver_out[i + 10] = bloq_services[i];
                    }
                    buffserver_out[17] = buffserver_in[trama + 2];
                    kk = 36;
                }

                display_text("Send Service :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x4C //read index all
                    && buffserver_in[trama + 8] == 0x5B && (buffserver_in[trama + 12]) > 0x00
                    && count_server_in > trama + 11) {
                int cont1 = 0;

                fill_header();
                int indx = (buffserver_in[trama + 12] & 0xFF);
                display_text("Entro 1. itrama :" + itrama + " index:" + indx);
                if (indx > 0 && indx <= 125) {
                    //junta la common header
                    for (int i = 6; i < bloq_indexes.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_indexes[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                    buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                    buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                    buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                    buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                    buffserver_out[itrama + 11] = buffserver_in[trama + 12];

                    //Tipo de la variable
                    buffserver_out[itrama + 14] = (byte) (server_vars[indx - 1].tipo >> 2);
                    buffserver_out[itrama + 15] = (byte) (((server_vars[indx - 1].tipo & 0x03) << 6) + ((indx - 1) >> 16));
                    buffserver_out[itrama + 16] = (byte) (((0xFF00 & (indx - 1)) >> 8));
                    buffserver_out[itrama + 17] = (byte) (((indx - 1) & 0xFF));

                    int kk = itrama + 19;
                    set_size_trama(kk);
                    display_text("Each Index :" + Utils.bytesToHex(buffserver_out, kk));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                } else { //Si pide una instancia que no existe
                    for (int i = 6; i < bloq_error_index.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_index[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x4C //read index all
                    && buffserver_in[trama + 8] == 0x5B && (buffserver_in[trama + 12]) == 0x00
                    && count_server_in > trama + 11) {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i1 = 6; i1 < bloq_counter.length; i1++) {
                    buffserver_out[itrama + cont1] = bloq_counter[i1];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                buffserver_out[itrama + 11] = buffserver_in[trama + 12];
                buffserver_out[itrama + 14] = 125;

                int kk = itrama + 16;
                set_size_trama(kk);

                display_text("Cantidad :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x3A //read Vendor location
                    && buffserver_in[trama + 8] == 0x5B) {
                int i;
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (i = 6; i < bloq_name.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_name[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                buffserver_out[itrama + 12] = (byte) (vendor_location.length() + 1);
                for (i = 0; i < vendor_location.length(); i++) {
                    buffserver_out[itrama + 14 + i] = (byte) vendor_location.charAt(i);
                }

                int kk = itrama + 15 + vendor_location.length();
                buffserver_out[kk - 1] = (byte) 0X3F;

                set_size_trama(kk);
                display_text("Vendor Location :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x46 //read Model Name
                    && buffserver_in[trama + 8] == 0x5B) {
                int i;
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (i = 6; i < bloq_name.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_name[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                buffserver_out[itrama + 12] = (byte) (model_name.length() + 1);
                for (i = 0; i < model_name.length(); i++) {
                    buffserver_out[itrama + 14 + i] = (byte) model_name.charAt(i);
                }

                int kk = itrama + 15 + model_name.length();
                buffserver_out[kk - 1] = (byte) 0X3F;

                set_size_trama(kk);
                display_text("Model Name :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x79 //read VendorName
                    && buffserver_in[trama + 8] == 0x5B) {
                int i;
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (i = 6; i < bloq_name.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_name[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                buffserver_out[itrama + 12] = (byte) (vendor_name.length() + 1);
                for (i = 0; i < vendor_name.length(); i++) {
                    buffserver_out[itrama + 14 + i] = (byte) vendor_name.charAt(i);
                }

                int kk = itrama + 15 + vendor_name.length();
                buffserver_out[kk - 1] = (byte) 0X3F;

                set_size_trama(kk);
                display_text("Vendor Name :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[1] == 0x0A && buffserver_in[trama] == (byte) 0x10 && buffserver_in[trama + 1] == (byte) 0x08) { //Encabezado de I am
                int i;

                if (count_server_in > trama + 2) { //Si recibio limites
                    int len1 = (buffserver_in[trama + 2] & 0x07);	//Extraigo el byteleft
                    int len2 = (buffserver_in[trama + 3 + len1] & 0x07);
                    int cont2;
                    int valor1 = 0;
                    int valor2 = 0;

                    cont2 = trama + 3;

                    if (len1 == 1) {
                        valor1 = buffserver_in[cont2] & 0xFF;
                    } else if (len1 == 2) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 256 + (buffserver_in[cont2 + 1] & 0xFF);
                    } else if (len1 == 3) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 65536 + (buffserver_in[cont2 + 1] & 0xFF) * 256 + (buffserver_in[cont2 + 2] & 0xFF);
                    } else if (len1 == 4) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 16777216 + (buffserver_in[cont2 + 1] & 0xFF) * 65536 + (buffserver_in[cont2 + 2] & 0xFF) * 256 + (buffserver_in[cont2 + 3] & 0xFF);
                    }

                    cont2 = trama + 4 + len1;
                    if (len2 == 1) {
                        valor2 = buffserver_in[cont2] & 0xFF;
                    } else if (len2 == 2) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 256 + (buffserver_in[cont2 + 1] & 0xFF);
                    } else if (len2 == 3) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 65536 + (buffserver_in[cont2 + 1] & 0xFF) * 256 + (buffserver_in[cont2 + 2] & 0xFF);
                    } else if (len2 == 4) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 16777216 + (buffserver_in[cont2 + 1] & 0xFF) * 65536 + (buffserver_in[cont2 + 2] & 0xFF) * 256 + (buffserver_in[cont2 + 3] & 0xFF);
                    }
                    if (valor2 == valor1) {//Si es igual al designado
                        if (valor1 == 0x5B) {
                            for (i = 0; i < 20; i++) {
                                buffserver_out[i] = bloq_iam_b[i];
                            }
                            display_text("Send I am :" + Utils.bytesToHex(buffserver_out, 20));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, 20, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        }
                    } else if ((valor1 <= 0x5B) && (valor2 >= 0x5B)) {
                        for (i = 0; i < 20; i++) {
                            buffserver_out[i] = bloq_iam_b[i];
                        }
                        display_text("Send I am :" + Utils.bytesToHex(buffserver_out, 20));
                        DatagramPacket packet = new DatagramPacket(buffserver_out, 20, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    }
                } else {
                    for (i = 0; i < 20; i++) {
                        buffserver_out[i] = bloq_iam_u[i];
                    }
                    display_text("Send I am :" + Utils.bytesToHex(buffserver_out, 20));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, 20, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[1] == 0x0B && buffserver_in[trama] == (byte) 0x10 && buffserver_in[trama + 1] == (byte) 0x08) { //Para Router
                int i;

                if (count_server_in > trama + 2) { //Si recibio limites
                    int len1 = (buffserver_in[trama + 2] & 0x07);	//Extraigo el byteleft
                    int len2 = (buffserver_in[trama + 3 + len1] & 0x07);
                    int cont2;
                    int valor1 = 0;
                    int valor2 = 0;

                    cont2 = trama + 3;

                    if (len1 == 1) {
                        valor1 = buffserver_in[cont2] & 0xFF;
                    } else if (len1 == 2) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 256 + (buffserver_in[cont2 + 1] & 0xFF);
                    } else if (len1 == 3) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 65536 + (buffserver_in[cont2 + 1] & 0xFF) * 256 + (buffserver_in[cont2 + 2] & 0xFF);
                    } else if (len1 == 4) {
                        valor1 = (buffserver_in[cont2] & 0xFF) * 16777216 + (buffserver_in[cont2 + 1] & 0xFF) * 65536 + (buffserver_in[cont2 + 2] & 0xFF) * 256 + (buffserver_in[cont2 + 3] & 0xFF);
                    }

                    cont2 = trama + 4 + len1;
                    if (len2 == 1) {
                        valor2 = buffserver_in[cont2] & 0xFF;
                    } else if (len2 == 2) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 256 + (buffserver_in[cont2 + 1] & 0xFF);
                    } else if (len2 == 3) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 65536 + (buffserver_in[cont2 + 1] & 0xFF) * 256 + (buffserver_in[cont2 + 2] & 0xFF);
                    } else if (len2 == 4) {
                        valor2 = (buffserver_in[cont2] & 0xFF) * 16777216 + (buffserver_in[cont2 + 1] & 0xFF) * 65536 + (buffserver_in[cont2 + 2] & 0xFF) * 256 + (buffserver_in[cont2 + 3] & 0xFF);
                    }
                    if (valor2 == valor1) {//Si es igual al designado
                        if (valor1 == 0x5B) {
                            for (i = 0; i < 24; i++) {
                                buffserver_out[i] = bloq_iam_b_r[i];
                            }
                            display_text("Send I am (router):" + Utils.bytesToHex(buffserver_out, 24));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, 24, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        }
                    } else if ((valor1 <= 0x5B) && (valor2 >= 0x5B)) {
                        for (i = 0; i < 24; i++) {
                            buffserver_out[i] = bloq_iam_b_r[i];
                        }
                        display_text("Send I am (router):" + Utils.bytesToHex(buffserver_out, 24));
                        DatagramPacket packet = new DatagramPacket(buffserver_out, 24, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    }
                } else {
                    for (i = 0; i < 24; i++) {
                        buffserver_out[i] = bloq_iam_b_r[i];
                    }
                    display_text("Send I am (router):" + Utils.bytesToHex(buffserver_out, 24));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, 24, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 4] == 0x0C //read Instance name
                    && buffserver_in[trama + 10] == 0x4D) {
                int i;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));

                fill_header();

                int cont1 = 0;
                if (intance >= 0 && intance < 125) {
                    //junta la common header
                    for (i = 6; i < bloq_name.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_name[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                    buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                    buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                    buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                    buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                    buffserver_out[itrama + 12] = (byte) (server_vars[intance].name.length() + 1);
                    for (i = 0; i < server_vars[intance].name.length(); i++) {
                        buffserver_out[itrama + 14 + i] = (byte) server_vars[intance].name.charAt(i);
                    }

                    int kk = itrama + 15 + server_vars[intance].name.length();
                    buffserver_out[kk - 1] = (byte) 0X3F;

                    set_size_trama(kk);
                    display_text("Instance Name :" + Utils.bytesToHex(buffserver_out, kk));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                } else { //Si pide una instancia que no existe
                    for (i = 6; i < bloq_error_r.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_r[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];

                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 4] == 0x0C //read Instance descripcion
                    && buffserver_in[trama + 10] == 0x1C) {
                int i;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));

                fill_header();

                int cont1 = 0;
                if (intance >= 0 && intance < 125) {
                    //junta la common header
                    for (i = 6; i < bloq_name.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_name[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                    buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                    buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                    buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                    buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                    buffserver_out[itrama + 12] = (byte) (server_vars[intance].desc.length() + 1);
                    for (i = 0; i < server_vars[intance].desc.length(); i++) {
                        buffserver_out[itrama + 14 + i] = (byte) server_vars[intance].desc.charAt(i);
                    }

                    int kk = itrama + 15 + server_vars[intance].desc.length();
                    buffserver_out[kk - 1] = (byte) 0X3F;

                    set_size_trama(kk);
                    display_text("Instance descripcion :" + Utils.bytesToHex(buffserver_out, kk));
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                } else { //Si pide una instancia que no existe
                    for (i = 6; i < bloq_error_r.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_r[i];
                        cont1++;
                    }

                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x4C //read objetc list
                    && buffserver_in[trama + 8] == 0x5B) {
                int i;
                int cont1 = 0;

                fill_header();

                //junta la common header
                for (i = 6; i < bloq_noseg_int.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_noseg_int[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int inc = itrama + 11;
                for (i = 0; i < (125); i++) {
                    buffserver_out[inc] = (byte) 0XC4;
                    buffserver_out[inc + 1] = (byte) (server_vars[i].tipo >> 2);
                    buffserver_out[inc + 2] = (byte) (((server_vars[i].tipo & 0x03) << 6) + (i >> 16));
                    buffserver_out[inc + 3] = (byte) (((0xFF00 & i) >> 8));
                    buffserver_out[inc + 4] = (byte) ((i) & 0xFF);
                    inc = inc + 5;			//5 bytes por cada variable
                }

                buffserver_out[inc] = (byte) 0X3F;
                int kk = inc + 1;
                set_size_trama(kk);
                display_text("Send object list :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 10] == 0x3E //read MAX_DPU
                    && buffserver_in[trama + 8] == 0x5B) {
                int i;
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (i = 6; i < bloq_max_dpu.length; i++) {
                    buffserver_out[itrama + cont1] = bloq_max_dpu[i];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                int kk = itrama + 15;
                set_size_trama(kk);

                display_text("Send max_dpu :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            } else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 4] == 0x0C //read Instance units
                    && buffserver_in[trama + 10] == 0x75) {
                int i;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));

                fill_header();

                int cont1 = 0;
                if (intance >= 0 && intance < 125) {
                    if (server_vars[intance].units >= 0) {
                        //junta la common header
                        for (i = 6; i < bloq_digit.length; i++) {
                            buffserver_out[itrama + cont1] = bloq_digit[i];
                            cont1++;
                        }

                        buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                        buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                        buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                        buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                        buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                        buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                        buffserver_out[itrama + 12] = (byte) server_vars[intance].units;

                        int kk = itrama + 14;
                        set_size_trama(kk);
                        display_text("Instance Units :" + Utils.bytesToHex(buffserver_out, kk));
                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    } else { //Si pide una instancia de un variable que no tiene attributo units
                        //junta la common header
                        for (i = 6; i < bloq_reject.length; i++) {
                            buffserver_out[itrama + cont1] = bloq_reject[i];
                            cont1++;
                        }
                        buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                        int kk = itrama + 3;
                        set_size_trama(kk);
                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    }
                } else { //Si pide una instancia que no existe
                    //junta la common header
                    for (i = 6; i < bloq_error_r.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_r[i];
                        cont1++;
                    }
                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];

                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } //Read Lectura de propiedades de los valores
            else if (buffserver_in[trama + 3] == 0x0C && buffserver_in[trama + 4] == 0x0C) {
                int i;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));
                int tipo = ((buffserver_in[trama + 5] & 0xFF) << 2) + ((buffserver_in[trama + 6] & 0xFF) >> 6);
                int total_bytes = ((buffserver_in[2] & 0xFF) << 8) + (buffserver_in[3] & 0xFF);
                byte prop = buffserver_in[trama + 10];

                display_text("Instance:" + intance + " Tipo:" + tipo + " Propiedad" + prop);

                fill_header();

                int cont1 = 0;
                if (intance >= 0 && intance < 125) {
                    if (tipo == 2) {
                        if (prop == 0x55) {
                            if (server_vars[intance].tipo != 2) {
                                server_vars[intance].analogval = (float) server_vars[intance].binaryval;
                            }
                            byte1 = convert_byte(server_vars[intance].analogval);
                            //Envío la cabecera
                            //junta la common header
                            for (i = 6; i < bloq_analog.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_analog[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                            buffserver_out[itrama + 12] = byte1[3];
                            buffserver_out[itrama + 13] = byte1[2];
                            buffserver_out[itrama + 14] = byte1[1];
                            buffserver_out[itrama + 15] = byte1[0];

                            int kk = itrama + 17;
                            set_size_trama(kk);

                            display_text("Instance Present Value :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else if (prop == 0x51) {
                            //junta la common header
                            for (i = 6; i < bloq_var_ok.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_var_ok[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            int kk = itrama + 13;
                            set_size_trama(kk);

                            display_text("Out of Service Value :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else if (prop == 0x57) {
                            //Envio la cabecera
                            int kk;
                            if (trama + 12 < total_bytes) {
                                //junta la common header
                                for (i = 6; i < bloq_index_prop.length; i++) {
                                    buffserver_out[itrama + cont1] = bloq_index_prop[i];
                                    cont1++;
                                }
                                buffserver_out[itrama + 11] = buffserver_in[trama + 12];
                                kk = itrama + 16;
                            } else {
                                //junta la common header
                                for (i = 6; i < bloq_array_prior.length; i++) {
                                    buffserver_out[itrama + cont1] = bloq_array_prior[i];
                                    cont1++;
                                }
                                kk = itrama + 28;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];
                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            set_size_trama(kk);

                            display_text("Array priority :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else if (prop == 0x6F) {
                            //junta la common header
                            for (i = 6; i < bloq_status_flag.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_status_flag[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            int kk = itrama + 15;
                            set_size_trama(kk);

                            display_text("Status Flag :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else {
                            //junta la common header
                            for (i = 6; i < bloq_error_prop.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_error_prop[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            int kk = itrama + 7;
                            set_size_trama(kk);
                            display_text("Propiedad no reconocida :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        }
                    } else if (tipo == 5) {
                        if (prop == 0x55) {
                            if (server_vars[intance].tipo != 5) {
                                server_vars[intance].binaryval = (byte) server_vars[intance].analogval;
                            }
                            //Envío la cabecera
                            //junta la common header
                            for (i = 6; i < bloq_digit.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_digit[i];
                                cont1++;
                            }

                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];

                            buffserver_out[itrama + 12] = server_vars[intance].binaryval;

                            int kk = itrama + 14;
                            set_size_trama(kk);
                            display_text("Instance Present Value :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);

                        } else if (prop == 0x51) {
                            //junta la common header
                            for (i = 6; i < bloq_var_ok.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_var_ok[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            int kk = itrama + 13;
                            set_size_trama(kk);

                            display_text("Out of Service Value :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else if (prop == 0x57) {
                            //Envio la cabecera
                            int kk;
                            if (trama + 12 < total_bytes) {
                                //junta la common header
                                for (i = 6; i < bloq_index_prop.length; i++) {
                                    buffserver_out[itrama + cont1] = bloq_index_prop[i];
                                    cont1++;
                                }
                                buffserver_out[itrama + 11] = buffserver_in[trama + 12];
                                kk = itrama + 16;
                            } else {
                                //junta la common header
                                for (i = 6; i < bloq_array_prior.length; i++) {
                                    buffserver_out[itrama + cont1] = bloq_array_prior[i];
                                    cont1++;
                                }
                                kk = itrama + 28;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];
                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            set_size_trama(kk);

                            display_text("Array priority :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else if (prop == 0x6F) {
                            //junta la common header
                            for (i = 6; i < bloq_status_flag.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_status_flag[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            buffserver_out[itrama + 4] = buffserver_in[trama + 5];
                            buffserver_out[itrama + 5] = buffserver_in[trama + 6];
                            buffserver_out[itrama + 6] = buffserver_in[trama + 7];
                            buffserver_out[itrama + 7] = buffserver_in[trama + 8];

                            buffserver_out[itrama + 9] = buffserver_in[trama + 10];
                            int kk = itrama + 15;
                            set_size_trama(kk);

                            display_text("Array priority :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        } else {
                            //junta la common header
                            for (i = 6; i < bloq_error_prop.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_error_prop[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            int kk = itrama + 7;
                            set_size_trama(kk);
                            display_text("Propiedad no reconocida :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        }
                    } else {
                        //junta la common header
                        for (i = 6; i < bloq_error_type.length; i++) {
                            buffserver_out[itrama + cont1] = bloq_error_type[i];
                            cont1++;
                        }
                        buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                        int kk = itrama + 7;
                        set_size_trama(kk);
                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    }
                } else {
                    //junta la common header
                    for (i = 6; i < bloq_error_unk.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_unk[i];
                        cont1++;
                    }
                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } //Escritura de propiedades de los valores
            else if (buffserver_in[trama + 3] == 0x0F && buffserver_in[trama + 4] == 0x0C) {
                int i;
                int cont1 = 0;
                int intance = (((buffserver_in[trama + 6] & 0x3F) << 16) + ((buffserver_in[trama + 7] & 0xFF) << 8) + (buffserver_in[trama + 8] & 0xFF));
                int tipo = ((buffserver_in[trama + 5] & 0xFF) << 2) + ((buffserver_in[trama + 6] & 0xFF) >> 6);
                int total_bytes = ((buffserver_in[2] & 0xFF) << 8) + (buffserver_in[3] & 0xFF);
                byte prop = buffserver_in[trama + 10];
                float valf = 0;
                display_text("Write Instance:" + intance + " Tipo:" + tipo + " Propiedad" + prop);
                fill_header();

                if (intance >= 0 && intance < 125) {
                    if ((tipo == 2) || (tipo == 5)) {//Tipos soportados
                        if (prop == 85) //85 valor en la proiedad
                        {
                            if (server_vars[intance].writemode > 0) {
                                byte tipo_dato = (byte) ((buffserver_in[trama + 12] & 0xF0) >> 4);
                                byte leng_valor = (byte) (buffserver_in[trama + 12] & 0x0F);
                                if (((tipo_dato <= 5) && (tipo_dato >= 0) || (tipo_dato == 9)) && ((leng_valor & 0x08) == 0)) {
                                    switch (tipo_dato) {
                                        case 0: //null
                                            if (tipo == 2) {
                                                server_vars[intance].analogval = 0;
                                            } else {
                                                server_vars[intance].binaryval = 0;
                                            }
                                            break;
                                        case 1: //boolean
                                            if (tipo == 2) {
                                                server_vars[intance].analogval = leng_valor;
                                            } else {
                                                server_vars[intance].binaryval = leng_valor;
                                            }
                                            break;
                                        case 2: //byte
                                        case 9 : //enumerate
                                            switch (leng_valor) {
                                                case 1:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) buffserver_in[trama + 13] & 0x000000FF;
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 13];
                                                    }
                                                    break;
                                                case 2:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 8) + (buffserver_in[trama + 14] & 0x000000FF));
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 14];
                                                    }
                                                    break;
                                                case 3:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 16) + ((buffserver_in[trama + 14] & 0x000000FF) << 8) + (buffserver_in[trama + 15] & 0x000000FF));
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 15];
                                                    }
                                                    break;
                                                case 4:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 24) + ((buffserver_in[trama + 14] & 0x000000FF) << 16) + ((buffserver_in[trama + 15] & 0x000000FF) << 8) + (buffserver_in[trama + 16] & 0x000000FF));

                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 16];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3://octet string
                                            switch (leng_valor) {
                                                case 1:
                                                    byte shi = buffserver_in[trama + 13];
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = shi;
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 13];
                                                    }
                                                    break;
                                                case 2: {
                                                    short smi = (short) ((buffserver_in[trama + 13] << 8) + buffserver_in[trama + 14]);
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = smi;
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 14];
                                                    }
                                                }
                                                break;
                                                case 3: {
                                                    long lg = ((buffserver_in[trama + 13] << 16) + (buffserver_in[trama + 14] << 8) + (buffserver_in[trama + 15]));
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) lg;
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 15];
                                                    }
                                                }
                                                break;
                                                case 4: {
                                                    long lg = ((buffserver_in[trama + 13] << 24) + (buffserver_in[trama + 14] << 16) + (buffserver_in[trama + 15] << 8) + (buffserver_in[trama + 16]));
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) lg;
                                                    } else {
                                                        server_vars[intance].binaryval = buffserver_in[trama + 16];
                                                    }
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4: //Real
                                            byte1[3] = buffserver_in[trama + 13];
                                            byte1[2] = buffserver_in[trama + 14];
                                            byte1[1] = buffserver_in[trama + 15];
                                            byte1[0] = buffserver_in[trama + 16];

                                            valf = convert_float(byte1);
                                            if (tipo == 2) {
                                                server_vars[intance].analogval = valf;
                                            } else {
                                                server_vars[intance].binaryval = (byte) valf;
                                            }
                                            break;
                                        case 5://+ tipo double
                                            byte1[7] = buffserver_in[trama + 13];
                                            byte1[6] = buffserver_in[trama + 14];
                                            byte1[5] = buffserver_in[trama + 15];
                                            byte1[4] = buffserver_in[trama + 16];
                                            byte1[3] = buffserver_in[trama + 17];
                                            byte1[2] = buffserver_in[trama + 18];
                                            byte1[1] = buffserver_in[trama + 19];
                                            byte1[0] = buffserver_in[trama + 20];

                                            valf = (float) convert_double(byte1);
                                            if (tipo == 2) {
                                                server_vars[intance].analogval = valf;
                                            } else {
                                                server_vars[intance].binaryval = (byte) valf;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    for (i = 6; i < bloq_write_ok.length; i++) {
                                        buffserver_out[itrama + cont1] = bloq_write_ok[i];
                                        cont1++;
                                    }
                                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                                    int kk = itrama + 3;
                                    set_size_trama(kk);
                                    display_text("Write OK, Valor:" + valf + " buffer:" + Utils.bytesToHex(buffserver_out, kk));
                                    try {
                                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                                        serverSocketBacnet.send(packet);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    error_found = true;
                                    for (i = 6; i < bloq_error_w.length; i++) {
                                        buffserver_out[itrama + cont1] = bloq_error_w[i];
                                        cont1++;
                                    }
                                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                                    int kk = itrama + 7;
                                    set_size_trama(kk);
                                    display_text("Write Rechazado :" + Utils.bytesToHex(buffserver_out, kk));
                                    try {
                                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                                        serverSocketBacnet.send(packet);
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                error_found = true;
                                for (i = 6; i < bloq_error_w.length; i++) {
                                    buffserver_out[itrama + cont1] = bloq_error_w[i];
                                    cont1++;
                                }
                                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                                int kk = itrama + 7;
                                set_size_trama(kk);
                                display_text("Write Rechazado :" + Utils.bytesToHex(buffserver_out, kk));
                                try {
                                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                                    serverSocketBacnet.send(packet);
                                } catch (Exception e) {

                                }

                            }
                            if (!error_found) {
                                update_supervisor_server(intance);
                                save_command = true;
                                server_update = true;
                                if ((intance >= 75) && (intance <= 78)) {
                                    for (i = 0; i < 4; i++) {
                                        action_write[i].manual_sp = supervisor.setpoint_output[i];
                                        if (!supervisor.Hab_SPV && (i < supervisor.cant_chiller) && supervisor.manten[i] == 0) {
                                            action_write[i].write_sp = true;
                                            action_write[i].is_manual_sp = true;
                                            write_command = true;
                                        }
                                    }
                                }

                                if ((intance >= 111) && (intance <= 114)) {
                                    for (i = 0; i < 4; i++) {
                                        action_write[i].manual_sp_lim = supervisor.setpoint_limit_capacity[i];
                                        if (!supervisor.enable_limit_capacity && (i < supervisor.cant_chiller) && supervisor.manten[i] == 0) {
                                            action_write[i].write_sp_lim = true;
                                            action_write[i].is_manual_sp_limit = true;
                                            write_command = true;
                                        }
                                    }
                                }
                                if ((intance >= 79) && (intance <= 82)) {
                                    for (i = 0; i < 4; i++) {
                                        action_write[i].manual_on = supervisor.accion_chiller[i];
                                        if (((!supervisor.Hab_Control) || (supervisor.Hab_SC[i] == 0)) && (i < supervisor.cant_chiller) && supervisor.manten[i] == 0) {
                                            action_write[i].write_on = true;
                                            action_write[i].is_manual_on = true;
                                            write_command = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            //junta la common header
                            for (i = 6; i < bloq_error_prop.length; i++) {
                                buffserver_out[itrama + cont1] = bloq_error_prop[i];
                                cont1++;
                            }
                            buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                            int kk = itrama + 7;
                            set_size_trama(kk);
                            display_text("Propiedad no reconocida :" + Utils.bytesToHex(buffserver_out, kk));
                            DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                            serverSocketBacnet.send(packet);
                        }
                    } else {
                        //junta la common header
                        for (i = 6; i < bloq_error_type.length; i++) {
                            buffserver_out[itrama + cont1] = bloq_error_type[i];
                            cont1++;
                        }
                        buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                        int kk = itrama + 7;
                        set_size_trama(kk);
                        DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                        serverSocketBacnet.send(packet);
                    }
                } else {
                    //junta la common header
                    for (i = 6; i < bloq_error_unk.length; i++) {
                        buffserver_out[itrama + cont1] = bloq_error_unk[i];
                        cont1++;
                    }
                    buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                    int kk = itrama + 7;
                    set_size_trama(kk);
                    DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                    serverSocketBacnet.send(packet);
                }
            } else {
                int cont1 = 0;

                fill_header();
                //junta la common header
                for (int i1 = 6; i1 < bloq_reject.length; i1++) {
                    buffserver_out[itrama + cont1] = bloq_reject[i1];
                    cont1++;
                }

                buffserver_out[itrama + 1] = buffserver_in[trama + 2];
                int kk = itrama + 3;
                set_size_trama(kk);

                display_text("Last Command Rejection :" + Utils.bytesToHex(buffserver_out, kk));
                DatagramPacket packet = new DatagramPacket(buffserver_out, kk, address_server, BacnetPort);
                serverSocketBacnet.send(packet);
            }
        } catch (Exception e) {
        }
    }
	/**
	 * Rebuilds JSON_ERR as "[45," followed by one "date--- message" entry per stored error, with
	 * the last entry closed by "]". When errorpointer is 0 the old JSON_ERR is kept unchanged.
	 */
	public static void prepare_ERRORS()
	{
		// Recalcula el texto.
		try {	    
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			if(errorpointer > 0)
			{
				JSON_ERR =  "[45,";
				// Stops one entry short so the last entry can be written with "]" in place of the
				// trailing comma. Messages have their commas replaced by spaces in
				// put_errors_chiller, so commas here only separate entries.
				for(int i=0;i< errorpointer -1; i++)
				{
					JSON_ERR =  JSON_ERR + dateFormat.format(errordata[i].tiempo.getTime()) +"--- "+errordata[i].mensaje+","; 
				}
				JSON_ERR =  JSON_ERR + dateFormat.format(errordata[errorpointer -1].tiempo.getTime()) +"--- "+errordata[errorpointer -1].mensaje+"]"; 
			}
		}
		catch(IllegalArgumentException e)
		{

		}
		catch(ArrayIndexOutOfBoundsException a)
		{

		}
		catch(RuntimeException r)
		{
			
		}
	}
	/**
	 * Returns the low byte, for example 0x1234 gives 0x34.
	 */
	static byte lo(int valor) {
		return (byte)(valor & 0xff);
	}

	/**
	 * Returns the high byte of a 16-bit value, for example 0x1234 gives 0x12. Bits above 16 are
	 * dropped.
	 */
	static byte hi(int valor) {
		byte var=(byte)(valor >> 8);
		return (byte)(var & 0xff);
	}
	
	/**
	 * Fills the first seven bytes of mbuffer_tcp with the MBAP header. The transaction id is fixed
	 * at 0x0033, and the responses are checked against it. Bytes 2-3 are the protocol id 0. Bytes
	 * 4-5 are lon, which counts the unit id plus the PDU that follows.
	 */
	static void build_mbap_header(byte nplc,int lon) {
		mbuffer_tcp[0]=0;
		mbuffer_tcp[1]=0x33;
		mbuffer_tcp[2]=0;
		mbuffer_tcp[3]=0;
		mbuffer_tcp[4]=hi(lon);
		mbuffer_tcp[5]=lo(lon);
		// A unit address of 0 is sent as 0xFF.
		if (nplc==0) {
			mbuffer_tcp[6]=(byte)0xff; 
		}
		else {
			mbuffer_tcp[6]=nplc; 	
		}		
	}	
	
	/**
	 * Reads one point described by object_data. It returns 0 on success, 1 when five send attempts
	 * fail, 2 for an exception response, 3 for an echoed function code that does not match, 4 for
	 * a bad transaction id, and 6 for a runtime error. The scaled value is stored in
	 * object_data.values only on success.
	 */
	static int get_object_values_tcp() {		
		try {
			int error=0;
			int salir=0;
			int totalbyte=0;
			int fr=object_data.fr_;
			// Multi-register formats (df_>0) cannot be read as coils or discrete inputs, so fr_
			// values of 2 or 3 are forced to holding registers (function 0x03). An fr_ of 0 or 1
			// is kept.
			if ((object_data.df_>0) && (object_data.fr_>1)) {
				fr=0;
			}
			do {				
				build_mbap_header(object_data.direccion,6);
				// fr selects the function code: 0 is holding registers 0x03, 1 is input registers
				// 0x04, 2 is coils 0x01, and anything else is discrete inputs 0x02.
				if (fr==0) {
					mbuffer_tcp[7]=0x03;
				}
				else if (fr==1) {
					mbuffer_tcp[7]=0x04;
				}
				else if (fr==2) {
					mbuffer_tcp[7]=0x01;
				}
				else {
					mbuffer_tcp[7]=0x02;
				}
				
				// The request is 7 header bytes plus function, address and quantity, which makes
				// 12 bytes.
				totalbyte=12;
				int offset=object_data.iniadd_;
				int length_=1;
				if (object_data.df_==0) { //int16
					length_=1;
				}
				else if ((object_data.df_==1) || (object_data.df_==2) || (object_data.df_==3)) { //int32,float,empaquetado
					length_=2;
				}
				if (fr>1) { //digitales salidas o entradas
					length_=1;
				}
				mbuffer_tcp[8]=hi(offset);
				mbuffer_tcp[9]=lo(offset);
				mbuffer_tcp[10]=hi(length_);	
				mbuffer_tcp[11]=lo(length_);
				// Retries until one exchange succeeds. After five failures it gives up with error
				// 1. Each attempt opens a new connection.
				if (!send_modbus_tcp(object_data.bac_add,object_data.Devport,totalbyte)){
					error++;
					if (error>=5) {
						object_data.error=1;
						error=1;
						return error;
					}				
				}
				else
				{
					salir=1;	
				}
			}while(salir==0);
			float vs=0;
			// send_modbus_tcp copies the reply over mbuffer_tcp, so from here on the buffer holds
			// the response. A transaction id other than 0x0033 means the frame is not a reply to
			// this request.
			if ((mbuffer_tcp[1]&0xff)+((mbuffer_tcp[0]&0xff)<<8)!= 0x33)
			{
				object_data.error=4;  //no se reconoce la trama
				error=4;
			}
			else if ((mbuffer_tcp[7]&0x80) != 0) {
				object_data.error=2; //error frecuente  
				error=2;
			}
			else {
				if (fr==0) {
					if (mbuffer_tcp[7]!=3) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fr==1) {
					if (mbuffer_tcp[7]!=4) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fr==2) {
					if (mbuffer_tcp[7]!=1) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (mbuffer_tcp[7]!=2) {
					error=3; //excepciones del equipo
					object_data.error=3;
					return error;
				}
				
				// In the response, byte 8 is the byte count and the data starts at byte 9.
				int nbyte=9;
				int si=0;
				if (fr>1) {
					if ((mbuffer_tcp[nbyte]&1)!=0) {
					    vs=1;	
					}
					else {
						vs=0;
					}
					
				}
				else {
					switch (object_data.df_) {
						case 0: //int16
							// For int16 the two bytes are combined into 0..65535 with no sign
							// extension, so a raw 0xFFFF reads as 65535, not -1. The result is
							// then scaled by mt1_ and offset by of_.
							si=((mbuffer_tcp[nbyte]&0xff)<<8)+(short)(mbuffer_tcp[10]&0xff);
							vs=(float)((float)si*(float)object_data.mt1_+(float)object_data.of_);
							break;
						case 1: //int32
							int w1=((mbuffer_tcp[nbyte]&0xff)<<8)+(mbuffer_tcp[10]&0xff);
							// The second word is taken with its bytes swapped (byte 12 high, byte
							// 11 low), unlike the first word. The total is w1*mt1_ + w2*mt2_ +
							// of_, so the weights decide which word is the high word.
							int w2=((mbuffer_tcp[12]&0xff)<<8)+(mbuffer_tcp[11]&0xff);
							vs=w1*object_data.mt1_+w2*object_data.mt2_+object_data.of_;							
							break;
						case 2: //float inverso
							// df_ 2 assembles the bytes big-endian, 9-10-11-12. df_ 3 reverses all
							// four bytes.
							int intf = ((mbuffer_tcp[nbyte]<<24)|((mbuffer_tcp[10]&0xff)<<16)|((mbuffer_tcp[11]&0xff)<<8)|(mbuffer_tcp[12]&0xff));
							vs = Float.intBitsToFloat(intf); 
							break;	
						case 3: //float
							intf = ((mbuffer_tcp[12]<<24)|((mbuffer_tcp[11]&0xff)<<16)|((mbuffer_tcp[10]&0xff)<<8)|(mbuffer_tcp[nbyte]&0xff));
							vs = Float.intBitsToFloat(intf);
							break; 						
					}
				}
				// mult_ applies to every format after decoding, including coils. write_values
				// divides by mult_ so that writes match reads.
				object_data.values=vs*object_data.mult_;
				error=0;
			}
			return error;
		}
		
		catch(RuntimeException e) {
			object_data.error=6;
			return object_data.error;
		}
	}
	
	/**
	 * Writes object_data.value_write divided by mult_. The return codes match
	 * get_object_values_tcp, plus 10 for an unknown fw_. When mult_ is 0 the value becomes
	 * infinite or NaN and the integer casts saturate.
	 */
	static int write_values() {	
		try {
			int totalbyte=0;
			int error=0;
			int salir=0;
			byte[] b1;
			float vs=object_data.value_write/object_data.mult_;		
			int fw = object_data.fw_;
			// Any df_ above 0 forces Write Multiple Registers (0x10), because a single 0x06 write
			// carries only 16 bits.
			if (object_data.df_>0) {
				fw=1;
			}		
			int offset=object_data.iniadd_;
			// The address is placed before the header is built. This works because
			// build_mbap_header touches only bytes 0-6.
			mbuffer_tcp[8]=hi(offset);			
			mbuffer_tcp[9]=lo(offset);			
			switch (fw) {			 
				case 0:
					build_mbap_header(object_data.direccion,6);
					mbuffer_tcp[7]=0x06;
					// The cast to short truncates toward zero and wraps values outside
					// -32768..32767.
					int si=(short)vs;						
					mbuffer_tcp[10]=hi(si);
					mbuffer_tcp[11]=lo(si);
					totalbyte=12;
					break;
					
				case 1://multiples registros
					mbuffer_tcp[7]=0x10;
					switch (object_data.df_) {
						case 0://int16
							build_mbap_header(object_data.direccion,9);
							si=(short)vs;
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=1;
							// Quantity 1 register and byte count 2. The header length is 9, made
							// of unit, function, address, quantity and count plus two data bytes.
							mbuffer_tcp[12]=2;						
							mbuffer_tcp[13]=hi(si);
							mbuffer_tcp[14]=lo(si);
							totalbyte=15;
							break;
						case 1://int32
							build_mbap_header(object_data.direccion,11);
							long dw=(long)vs;
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;	
							mbuffer_tcp[13]=(byte)(dw>>24);	
							mbuffer_tcp[14]=(byte)(dw>>16);		
							mbuffer_tcp[15]=(byte)(dw>>8);	
							mbuffer_tcp[16]=(byte)dw;	
							totalbyte=17;				
							break;
						case 2: //float inverso
							build_mbap_header(object_data.direccion,11);
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;
							b1=convert_byte(vs);				
							mbuffer_tcp[13]=b1[3];
							mbuffer_tcp[14]=b1[2];
							mbuffer_tcp[15]=b1[1];
							mbuffer_tcp[16]=b1[0];						
							totalbyte=17;
							break;							
						case 3: //float
							build_mbap_header(object_data.direccion,11);
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;
							b1=convert_byte(vs);
							mbuffer_tcp[13]=b1[0];
							mbuffer_tcp[14]=b1[1];
							mbuffer_tcp[15]=b1[2];
							mbuffer_tcp[16]=b1[3];
							totalbyte=17;
							break;	
					}
					break;
				case 2: //coil
					build_mbap_header(object_data.direccion,6);
					mbuffer_tcp[7]=0x05;
					// Any positive value turns the coil on (0xFF00). Zero or a negative value
					// turns it off (0x0000).
					if (vs>0) {
						mbuffer_tcp[10]=(byte)0xff;
					}
					else {
						mbuffer_tcp[10]=0;	
					}
					mbuffer_tcp[11]=0;
					totalbyte=12;
					break;
				default:
					return 10;			
			}
			do {		
				if (!send_modbus_tcp(object_data.bac_add,object_data.Devport,totalbyte)) {
					error++;
					if (error>=5) {
						object_data.error=1;
						error=1;
						return error;
					}				
				}
				else
				{
					salir=1;	
				}
			}while(salir==0);
			
			// The reply overwrote the request, so this validates the echoed transaction id and
			// function code in the same way the read does.
			if ((mbuffer_tcp[1]&0xff)+((mbuffer_tcp[0]&0xff)<<8) != 0x33)
			{
				object_data.error=4;  //no se reconoce la trama
				error=4;
			}
			else if ((mbuffer_tcp[7]&0x80)!=0) {
				object_data.error=2; //error frecuente  
				error=2;
			}
			else {	
				if (fw==0) {
					if (mbuffer_tcp[7]!=0x06) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fw==1) {
					if (mbuffer_tcp[7]!=0x10) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else  {
					if (mbuffer_tcp[7]!=0x05) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				error=0;
			}

			return error;
		}
		catch(RuntimeException e) {
			object_data.error=6;
			return object_data.error;
		}		
	}
	
	/**
	 * Opens a new connection, sends total_tcp bytes from mbuffer_tcp and reads once, with a 1 s
	 * connect timeout. It returns true only when that single read holds at least the length
	 * announced in the MBAP header. In that case the reply is copied into mbuffer_tcp, so
	 * mbuffer_tcp must hold at least the bytes received. A reply split across several TCP segments
	 * counts as a failure.
	 */
	static Boolean send_modbus_tcp(String IP,int Puerto,int total_tcp)	{
		Socket client_socket=null;
		OutputStream out_client;
		InputStream in_client;	
		int bytesRec = 0;
		byte[] bytesx = new byte[1024];
		int error_mb=0;
		try {
			client_socket = new Socket();
			client_socket.bind(null);  
			client_socket.connect((new InetSocketAddress(IP, Puerto)), 1000);    
	        
	        out_client = client_socket.getOutputStream();
	        in_client=client_socket.getInputStream();
	        
	        // Send first message
	        out_client.write(mbuffer_tcp, 0, total_tcp);
	        out_client.flush();
	        bytesRec = in_client.read(bytesx);
	        error_mb=0;
	        if (bytesRec>=6) {
	        	 // The full frame length is 6 bytes plus the MBAP length field. For example, a
	        	 // length field of 7 means 13 bytes are expected.
	        	 int totaltrama=6+((bytesx[5]&0xff)+((bytesx[4]&0xff)<<8));
	        	 if (bytesRec>=totaltrama) {
	        		 error_mb = 11; 
	        		 for (int i=0;i<bytesRec;i++) {
	        			 mbuffer_tcp[i]=bytesx[i];	        			 
	        		 }
	        	 }
	        	 else {
	        		 error_mb = 103; 
	        	 }
	        }
	        else {
	        	 error_mb = 102; 
	        }
	        
	        // close the output stream when we're done communicating  
			out_client.close();
			in_client.close();
		}
		catch (java.lang.IllegalArgumentException v)	{
			error_mb = 100; 
		}
		catch (java.io.IOException e) {
			error_mb = 100; 
		}
		catch (java.lang.Exception b)	{
			error_mb = 100; 
		}
		finally {
			if(client_socket!=null) 
	           try{client_socket.close();}catch(IOException e){}
		}
	
		return error_mb == 11 ? true : false;
	}
	
	public static void test_tcp() {
		object_data.bac_add="192.168.100.60";
		object_data.Devport=502;
		object_data.df_=2;
		object_data.direccion=0;
		object_data.iniadd_=114;
		object_data.fr_=0;
		object_data.fw_=1;
		object_data.mt1_=1;
		object_data.mt2_=0;
		object_data.mult_=1;
		object_data.of_=0;
		object_data.prot=0;
		get_object_values_tcp();
		SerialModbus.put_errors("Lectura Inicial. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.values));		
		object_data.value_write=77.33f;
		write_values();			
		SerialModbus.put_errors("Escrirura. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.value_write));
		get_object_values_tcp();
		SerialModbus.put_errors("Lectura Final. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.values));		
	}
	/**
	 * Appends a message to the 60-slot error ring while holding mut. An exact repeat of the newest
	 * message is skipped. When the ring is full, the oldest entry is dropped by shifting every
	 * entry down one slot. Commas are replaced by spaces so they cannot break the list format in
	 * JSON_ERR.
	 */
	public static void put_errors_chiller(String e)
	{
		try{
			mut.acquire();
		}catch (InterruptedException ex){}
		try {
			{
			    Boolean salir=false;
				e=e.replace(',',' ');
			    if (errorpointer>0) {
			    	if (e.equals(errordata[errorpointer-1].mensaje))
			    	{
			    		salir=true;
			    	}
			    }
			   if (!salir) {
				if (errorpointer> 59) {
					errorpointer=59;
					for(int i=0;i<59;i++) {
						errordata[i].tiempo=(errordata[i+1].tiempo);
						errordata[i].mensaje=errordata[i+1].mensaje;
					}
				}
				errordata[errorpointer].tiempo=Calendar.getInstance();
				errordata[errorpointer].mensaje=e;
				errorpointer=errorpointer +1;
			  }
			}
		}
		catch(Exception a)
		{
			// Any failure while updating resets the log to one entry, which discards the history.
			errorpointer=1;
		}	
		// The message is logged even when it was a duplicate and skipped.
		SerialModbus.writelog(e);
		mut.release();
	}	
	
	/**
	 * Fills the preallocated arrays. The loop bounds are the sizes the rest of the class expects:
	 * 60 errors, 4 chillers with 17 inputs, 6 outputs and 5 optional points, 19 sequence points,
	 * 11 SPV points, 20 BACnet points, 10 start and stop entries, and 15 time_min_capx entries. A
	 * RuntimeException is swallowed, so an array that is too small leaves the remaining entries
	 * null.
	 */
	static void init_config()
	{
		try {
			Calendar d1=Calendar.getInstance();
			
			if (isFahrenheit) {
				// The two ranges are set in °F or °C to match isFahrenheit, so isFahrenheit must
				// be set before this method is called.
				Bacnet_GCOP.max_tem_range=44;
				Bacnet_GCOP.min_tem_range=97;
			}
			else {
				Bacnet_GCOP.max_tem_range=7;
				Bacnet_GCOP.min_tem_range=37;
			}
			
			for(int i=0; i<60;i++) {
				Bacnet_GCOP.errordata[i]=new SerialModbus.errorcodes();
			}
			
			for (int i=0;i<5;i++) {
				Bacnet_GCOP.v_filtro[i]=new Bacnet_GCOP.time_values();
			}
			for (int i=0;i<5;i++) {
				Bacnet_GCOP.urls_gcop[i]=new Bacnet_GCOP.turls();
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.time_bad_com[i]= d1.getTimeInMillis();
				for (int j=0;j<17;j++) {
					Bacnet_GCOP.var_in_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_in_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_in_chllers[i][j].namevar="";
					Bacnet_GCOP.var_in_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_in_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_in_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_in_chllers[i][j].unit=95;
					Bacnet_GCOP.var_in_chllers[i][j].dnet=65535;
					Bacnet_GCOP.var_in_chllers[i][j].objident=new byte[4];
				}
				for (int j=0;j<6;j++) {
					Bacnet_GCOP.var_out_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_out_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_out_chllers[i][j].namevar="";
					Bacnet_GCOP.var_out_chllers[i][j].objident=new byte[4];
					Bacnet_GCOP.var_out_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_out_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_out_chllers[i][j].unit=95;
					Bacnet_GCOP.var_out_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_out_chllers[i][j].dnet=65535;
				}
				for (int j=0;j<5;j++) {
					Bacnet_GCOP.var_opt_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_opt_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_opt_chllers[i][j].namevar="";
					Bacnet_GCOP.var_opt_chllers[i][j].objident=new byte[4];
					Bacnet_GCOP.var_opt_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_opt_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_opt_chllers[i][j].unit=95;
					Bacnet_GCOP.var_opt_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_opt_chllers[i][j].dnet=65535;
				}					
			}
			
			for (int i=0;i<19;i++) {
				Bacnet_GCOP.var_seq_chllers[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.var_seq_chllers[i].bac_add="";
				Bacnet_GCOP.var_seq_chllers[i].namevar="";
				Bacnet_GCOP.var_seq_chllers[i].objident=new byte[4];
				Bacnet_GCOP.var_seq_chllers[i].unit=95;
				Bacnet_GCOP.var_seq_chllers[i].dlen=0;
				Bacnet_GCOP.var_seq_chllers[i].dadr=0;
				Bacnet_GCOP.var_seq_chllers[i].apdu=1024;				
				Bacnet_GCOP.var_seq_chllers[i].dnet=65535;
			}
			
			for (int i=0;i<11;i++) {
				Bacnet_GCOP.var_SPV_chllers[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.var_SPV_chllers[i].bac_add="";
				Bacnet_GCOP.var_SPV_chllers[i].namevar="";
				Bacnet_GCOP.var_SPV_chllers[i].objident=new byte[4];
				Bacnet_GCOP.var_SPV_chllers[i].unit=95;
				Bacnet_GCOP.var_SPV_chllers[i].dlen=0;
				Bacnet_GCOP.var_SPV_chllers[i].dadr=0;
				Bacnet_GCOP.var_SPV_chllers[i].apdu=1024;
				Bacnet_GCOP.var_SPV_chllers[i].dnet=65535;
			}
			
			for (int i=0;i<20;i++) {
				Bacnet_GCOP.bacnet_vars[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.bacnet_vars[i].bac_add="";
				Bacnet_GCOP.bacnet_vars[i].namevar="";
				Bacnet_GCOP.bacnet_vars[i].objident=new byte[4];
				Bacnet_GCOP.bacnet_vars[i].unit=95;
				Bacnet_GCOP.bacnet_vars[i].dlen=0;
				Bacnet_GCOP.bacnet_vars[i].dadr=0;
				Bacnet_GCOP.bacnet_vars[i].apdu=1024;				
				Bacnet_GCOP.bacnet_vars[i].dnet=65535;
			}
			
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.action_write[i]=new Bacnet_GCOP.taction_write();
			}	
			for (int i=0;i<10;i++) {
				Bacnet_GCOP.lista_arranque[i]=new Bacnet_GCOP.tevalua();
				Bacnet_GCOP.lista_parada[i]=new Bacnet_GCOP.tevalua();
			}
			
			for (int i=0;i<4;i++) {
				for (int j=0;j<4;j++) 
				{
					compressor_factor[i][j]=1;
				}
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.counter_cap[i]=0;
				for (int j=0;j<6;j++) 
				{
					Bacnet_GCOP.buffer_cap[i][j]=0;
				}
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.time_max_cap[i]= d1.getTimeInMillis();
			}
			for (int i=0;i<15;i++) {
				Bacnet_GCOP.time_min_capx[i]= d1.getTimeInMillis();
			}	
			for (int i=0;i<8;i++) {
				Bacnet_GCOP.schedule_list_plant[i]=new Bacnet_GCOP.timer_plant();
			}
			Bacnet_GCOP.send_timer_spv=true;
			for (int i=0;i<3;i++) {
				Bacnet_GCOP.schedule_list_timer_spv[i]=new Bacnet_GCOP.timer_spv();
				Bacnet_GCOP.schedule_list_timer_spv[i].enabled=false;
				Bacnet_GCOP.schedule_list_timer_spv[i].SetHourOFF=Bacnet_GCOP.schedule_list_timer_spv[i].SetHourON=0;
				Bacnet_GCOP.schedule_list_timer_spv[i].SetMinuteOFF=Bacnet_GCOP.schedule_list_timer_spv[i].SetMinuteON=0;
				Bacnet_GCOP.schedule_list_timer_spv[i].sp_off=44;
			}
			for (int j=0;j<4;j++)	{ 
				for (int i=0;i<10;i++) {
					Bacnet_GCOP.schedule_list[j][i]=new Bacnet_GCOP.timers();
				}	
			}
		}
		catch(RuntimeException u){}
	}
    /**
     * Returns true only when holidays are loaded, plant schedule k has its holiday flag (index 7)
     * set, and today's day and month match a stored holiday; the year is ignored, so a holiday
     * recurs every year.
     */
    boolean is_holliday_plant(int k) {
        Boolean found=false;
        try{
            Calendar d1= Calendar.getInstance();
            Calendar d2= Calendar.getInstance();
            if (holliday_counter>0) {
                // Index 7 of schedule_days is the holiday flag, while indices 1..7 also serve as
                // DAY_OF_WEEK slots, so on Saturdays index 7 doubles as both.
                if(schedule_list_plant[k].schedule_days[7]==1){
                    int d=d1.get(Calendar.DAY_OF_MONTH);
                    int m=d1.get(Calendar.MONTH);
                    for(int j=0;j<holliday_counter;j++){
                        // Holidays are stored as epoch milliseconds and compared in the device's
                        // default time zone.
                        d2.setTimeInMillis(hollidays[j]);
                        int dh=d2.get(Calendar.DAY_OF_MONTH);
                        int mh=d2.get(Calendar.MONTH);
                        if(m==mh && d==dh){
                            found=true;
                            break;
                        }
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}
        return found;
    }
    /**
     * Same holiday test as is_holliday_plant, but applied to chiller i's schedule k.
     */
    boolean is_holliday(int i,int k) {
        Boolean found=false;
        try{
            Calendar d1= Calendar.getInstance();
            Calendar d2= Calendar.getInstance();
            if(holliday_counter>0) {
                if (schedule_list[i][k].schedule_days[7] == 1) {
                    int d = d1.get(Calendar.DAY_OF_MONTH);
                    int m = d1.get(Calendar.MONTH);
                    for (int j = 0; j < holliday_counter; j++) {
                        d2.setTimeInMillis(hollidays[j]);
                        int dh = d2.get(Calendar.DAY_OF_MONTH);
                        int mh = d2.get(Calendar.MONTH);
                        if (m == mh && d == dh) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return found;
    }
    /**
     * Returns true if any of the 10 schedules for chiller nc is set for today's weekday or is a
     * flagged holiday; any indexing error yields false.
     */
    boolean is_schedulled(int nc) {
        try{
            int dow;
            Calendar d1= Calendar.getInstance();
            dow=d1.get(Calendar.DAY_OF_WEEK);
            if (schedule_enable) {
                for (int  k = 0; k < 10; k++) {
                    if(schedule_list[nc][k].schedule_days[dow]==1){
                        return true;
                    }
                    if(is_holliday( nc,k)){
                        return true;
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return false;
    }
    /**
     * Resets all 8 plant schedules; SetMinuteON is not cleared here and keeps its previous value.
     * Every element of schedule_list_plant must already exist.
     */
    static void init_timers_plant() {

        for (int k = 0; k < 8; k++) {
            schedule_list_plant[k].SetHourON = 0;
            schedule_list_plant[k].SetHourOFF = 0;
            schedule_list_plant[k].SetMinuteOFF = 0;
            schedule_list_plant[k].schedule_days = new byte[8];
            for (int j = 0; j < 8; j++) {
                schedule_list_plant[k].schedule_days[j] = 0;
            }
        }
    }

    /**
     * Tracks the week's ambient extremes inside the fixed range of 44..100 F or 7..37 C; a reading
     * outside that range pins the extreme to the bound. It also sets save_range whenever the
     * persisted state changes.
     */
    void check_auto_range() {
        int dow;
        Calendar d1= Calendar.getInstance();
        dow=d1.get(Calendar.DAY_OF_WEEK);
        // A change in weekday counts as one elapsed day, so days_count advances once per day only
        // if this method runs at least once on each day.
        if(dow!=last_dow){
            last_dow=dow;
            days_count+=1;
            save_range=true;
        }
        float min_t,max_t;
        if(isFahrenheit) {
            min_t=44;
            max_t=100;
        }
        else{
            min_t=7;
            max_t=37;
        }
        if(supervisor.temp_amb<=max_t){
            if(supervisor.temp_amb>max_tem_range) {
                max_tem_range = supervisor.temp_amb;
                save_range=true;
            }
        }
        else{
            max_tem_range = max_t;
        }
        if(supervisor.temp_amb>=min_t){
            if(supervisor.temp_amb<min_tem_range){
                min_tem_range = supervisor.temp_amb;
                save_range=true;
            }
        }
        else{
            min_tem_range = min_t;
        }
        // On Sunday (DAY_OF_WEEK 1), after more than six counted days, the week's extremes become
        // the compensation limits and the tracking range is reset.
        if(dow==1){

            if(days_count>6) {
                if(range_enabled) {
                    // The maximum gets a 10% margin; for example a week maximum of 90 F gives
                    // temp_comp[0] = 99.
                    supervisor.temp_comp[0] = max_tem_range * 1.1F;
                    supervisor.temp_comp[1] = (float)(min_tem_range );
                }
                if(isFahrenheit) {
                    // The max and min trackers are reset inverted, with max at the low bound and
                    // min near the high bound, so the first reading of the new week replaces both.
                    // The Fahrenheit min restarts at 97 rather than 100.
                    max_tem_range = 44;
                    min_tem_range = 97;
                }
                else{
                    max_tem_range = 7;
                    min_tem_range = 37;
                }
                days_count=0;
                save_range=true;
            }
        }
        else{
            // During the week, the compensation maximum only ever rises, and only from the second
            // counted day onward.
            if(supervisor.temp_comp[0]<max_tem_range && range_enabled) {
                if(days_count>1)
                    supervisor.temp_comp[0] = max_tem_range*1.1F;
            }
        }
    }
    boolean is_timers_spv() {
        try{
            boolean output=false;
            int dow,cont1,cont2,cont3;
            Calendar d1= Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 1 covers
            // Saturday, slot 2 covers Sunday and slot 0 covers every other day.
            dow=(d1.get(Calendar.DAY_OF_WEEK));
            // Cleared before the day check so that it stays false whenever the matching slot is
            // disabled, and also when an exception aborts the method.
            timer_is_enable=false;

            // Time of day packed as HHMM, so 14:05 becomes 1405 and ordering by integer matches
            // ordering by clock time within one day.
            cont1=(d1.get(Calendar.HOUR_OF_DAY)*100)+d1.get(Calendar.MINUTE);
            if(dow==7 && schedule_list_timer_spv[1].enabled) {
                timer_is_enable=true;
                cont2=(schedule_list_timer_spv[1].SetHourON*100)+schedule_list_timer_spv[1].SetMinuteON;
                cont3=(schedule_list_timer_spv[1].SetHourOFF*100)+schedule_list_timer_spv[1].SetMinuteOFF;
                // An ON and OFF both at 00:00 makes the timer active for the whole day.
                if(cont3==0&& cont2==0) {
                    output=true;
                    if(!is_on_timer)
                         spc_timer=schedule_list_timer_spv[1].sp_off;
                    return output;
                }
                // When OFF is not before ON, the timer is active outside the ON..OFF window; for
                // example ON 0800 and OFF 1800 gives true at 0700 and at 1800, and false at 1200.
                if(cont3>=cont2){
                    if(cont1<cont2 || cont1>=cont3) {
                        output=true;
                        // spc_timer takes the slot's sp_off only while is_on_timer is false, so an
                        // ON state already in progress keeps its current setpoint.
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[1].sp_off;
                        return output;
                    }
                }
                else{
                    // When OFF is before ON, the window wraps past midnight and the timer is
                    // active only from OFF up to ON; for example ON 2200 and OFF 0600 gives true
                    // at 1000 and false at 2300.
                    if(cont1>=cont3 && cont1<cont2) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[1].sp_off;
                        return output;
                    }
                }

            }
            else if(dow==1 && schedule_list_timer_spv[2].enabled) {
                timer_is_enable=true;
                cont2=(schedule_list_timer_spv[2].SetHourON*100)+schedule_list_timer_spv[2].SetMinuteON;
                cont3=(schedule_list_timer_spv[2].SetHourOFF*100)+schedule_list_timer_spv[2].SetMinuteOFF;
                if(cont3==0&& cont2==0) {
                    output=true;
                    if(!is_on_timer)
                         spc_timer=schedule_list_timer_spv[2].sp_off;
                    return output;
                }
                if(cont3>=cont2){
                    if(cont1<cont2 || cont1>=cont3) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[2].sp_off;
                        return output;
                    }
                }
                else{
                    if(cont1>=cont3 && cont1<cont2) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[2].sp_off;
                        return output;
                    }
                }
            }
            else{
                if(schedule_list_timer_spv[0].enabled) {
                    timer_is_enable=true;
                    cont2=(schedule_list_timer_spv[0].SetHourON*100)+schedule_list_timer_spv[0].SetMinuteON;
                    cont3=(schedule_list_timer_spv[0].SetHourOFF*100)+schedule_list_timer_spv[0].SetMinuteOFF;
                    if(cont3==0&& cont2==0) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[0].sp_off;
                        return output;
                    }
                    if(cont3>=cont2){
                        if(cont1<cont2 || cont1>=cont3) {
                            output=true;
                            if(!is_on_timer)
                                 spc_timer=schedule_list_timer_spv[0].sp_off;
                            return output;
                        }
                    }
                    else{
                        if(cont1>=cont3 && cont1<cont2) {
                            output=true;
                            if(!is_on_timer)
                                 spc_timer=schedule_list_timer_spv[0].sp_off;
                            return output;
                        }
                    }
                }

            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        // Reached when no enabled slot matches today, when the time falls outside the active
        // window, or when an exception is swallowed.
        return false;
    }

    void analize_timers_plant() {
        try{
            int cont2,dow;
            int cont1,cont3;
            int k;
            Boolean evalua=false;
            Boolean turn_on=false;
            // Plant schedules drive start_plant only while plant_control is false.
            if (!plant_control) {
                if (schedule_enable_plant) {
                    Calendar d1 = Calendar.getInstance();
                    dow = d1.get(Calendar.DAY_OF_WEEK);
                    cont1=(d1.get(Calendar.HOUR_OF_DAY)*100)+d1.get(Calendar.MINUTE);
                    // A schedule flagged as a holiday on a holiday date is evaluated even when
                    // today's weekday bit is off. Any matching schedule that is inside its window
                    // turns the plant on, since the results are ORed.
                    for (k = 0; k < 8; k++) { //Recore todo los schedules
                        if(is_holliday_plant(k)){
                            evalua = true;
                            cont2=(schedule_list_plant[k].SetHourON*100)+schedule_list_plant[k].SetMinuteON;
                            cont3=(schedule_list_plant[k].SetHourOFF*100)+schedule_list_plant[k].SetMinuteOFF;
                            // This is the inverse of the supervisor timer logic: here the plant is
                            // ON inside the window from ON up to OFF, and a wrapped window such as
                            // 2200..0600 covers midnight.
                            if(cont3>=cont2){
                                if(cont1>=cont2 && cont1<cont3) {
                                    turn_on=true;
                                }
                            }
                            else{
                                if(cont1<cont3 || cont1>=cont2) {
                                    turn_on=true;
                                }
                            }
                        }
                        else {
                            if (schedule_list_plant[k].schedule_days[dow] == 1) { //Si es el dias actual
                                evalua = true;
                                cont2=(schedule_list_plant[k].SetHourON*100)+schedule_list_plant[k].SetMinuteON;
                                cont3=(schedule_list_plant[k].SetHourOFF*100)+schedule_list_plant[k].SetMinuteOFF;
                                if(cont3>=cont2){
                                    if(cont1>=cont2 && cont1<cont3) {
                                        turn_on=true;
                                    }
                                }
                                else{
                                    if(cont1<cont3 || cont1>=cont2) {
                                        turn_on=true;
                                    }
                                }
                            }
                        }
                    }  //end del loop
                    // If no schedule applies today, start_plant is left unchanged instead of being
                    // forced to 0.
                    if(evalua) {
                        if (turn_on) {
                            // Si estoy entre los valores especificados debo encender
                               supervisor.start_plant = 1;
                        }
                        else {
                            supervisor.start_plant = 0;
                        }
                    }
                }   //From schedule enable plant

            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}
    }
    boolean valida_falla(int nc) {
        if (supervisor.errorcom[nc] == 0) {
            if (supervisor.falla_chiller[nc] > 0) {
                if (supervisor.Hab_SC[nc] == 1) {
                    if (supervisor.manten[nc] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Argument ns is a sequence position; sec_actual holds 1-based chiller numbers, with 0 meaning
     * an empty position.
     */
    boolean valida_chiller(int ns) {
        if (supervisor.sec_actual[ns] > 0) {
            if (supervisor.errorcom[supervisor.sec_actual[ns] - 1] == 0) {
                if (supervisor.Hab_SC[supervisor.sec_actual[ns] - 1] == 1) {
                    if (supervisor.manten[supervisor.sec_actual[ns] - 1] == 0) {
                        if (!alarm_on[supervisor.sec_actual[ns] - 1]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Compacts sec_actual into sec_real, keeping only usable chillers in order and padding with 0;
     * sec_real must hold at least 4 entries.
     */
    void get_real_secuence() {
        int k = 0;
        for (k = 0; k < 4; k++) {
            sec_real[k] = 0;
        }
        k = 0;
        for (int i = 0; i < supervisor.cant_chiller; i++) {
            if (valida_chiller(i)) {
                sec_real[k] = supervisor.sec_actual[i];
                k++;
            }
        }
    }
    void get_secuence() {
        // A pending override copies the operator's sequence once, then clears the flag and
        // requests persistence.
        if (supervisor.override_sec) {
            supervisor.override_sec=false;
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                supervisor.sec_actual[i] = supervisor.Secuencia[i];
            }
            save_command=true;
            save_varnow=true;
        }
    }
    /**
     * Rotation is allowed only when every chiller reports the same maximum capacity.
     */
    void check_rotation(){
        float temp=supervisor.ton_ref_max[0];
        for(int i = 1; i < supervisor.cant_chiller; i++) {
            if(temp!=supervisor.ton_ref_max[i]){
               make_rotation=false;
                return;
            }
        }
        make_rotation=true;

    }
    void order_secuence() {
        float []tons=new float[4];
        int i,j;
        float temp;
        byte ts;

        for ( i = 0; i < 4; i++) {
            if (i < supervisor.cant_chiller) {
                tons[i] = supervisor.ton_ref_max[i];
                supervisor.sec_actual[i] = (byte)(i + 1);
            }
            else {
                tons[i] = 0.0f;
                supervisor.sec_actual[i] = 0;
            }
        }
        // Bubble sort by capacity in ascending order, which moves the chiller numbers along with
        // their tons so that the smallest chiller starts first.
        for (i = 0; i < supervisor.cant_chiller; i++) {
            for (j = 0; j < supervisor.cant_chiller - 1; j++) {
                if (tons[j] > tons[j + 1]) {
                    temp = tons[j];
                    tons[j] = tons[j + 1];
                    tons[j + 1] = temp;
                    ts = supervisor.sec_actual[j];
                    supervisor.sec_actual[j] = (byte)supervisor.sec_actual[j + 1];
                    supervisor.sec_actual[j + 1] = ts;
                }

            }
        }
        save_varnow=true;

    }

    /**
     * Queues chiller sec_real[ns] to start, skipping it if it is already running, disabled or in
     * maintenance. It first cancels any pending stop for the chiller, avoids duplicate start
     * entries, and drops the request silently if all 10 slots are busy.
     */
    void ON_Chiller(int ns) {
        try {
            int i;
            byte nc;
            nc = sec_real[ns];
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.accion_chiller[nc - 1] > 0) {
                    return;
                }
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if(supervisor.manten[nc - 1]>0)
                    return;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].busy == false) {
                        lista_arranque[i].chiller = nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }
    /**
     * Unlike ON_Chiller, this skips the running and enable checks and marks the chiller as forced.
     */
    static void Put_List_ON(int nc) {
        try{
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].busy == false) {
                        lista_arranque[i].chiller = (byte) nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }
    void Force_ON(byte nc) {
        try {
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if(supervisor.manten[nc-1]>0)
                    return;

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (!lista_arranque[i].busy) {
                        lista_arranque[i].chiller = nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }

    /**
     * Mirror of ON_Chiller for the stop queue; a chiller that is already idle (accion_chiller 0)
     * is not queued.
     */
    void OFF_Chiller(int ns) {
        try {
            int i;
            byte nc;
            nc = sec_real[ns];
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.accion_chiller[nc - 1] == 0) {
                    return;
                }
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        lista_arranque[i].busy = false;
                    }
                }
                //Esta en proceso de apagado?
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        if (lista_parada[i].busy) {
                            return;
                        }
                    }
                }

                //Colocar de ultimo en la cola para apagar
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].busy == false) {
                        lista_parada[i].chiller = nc;
                        lista_parada[i].busy = true;
                        return;
                    }

                }
            }
        }
        catch(Exception ignored){}

    }
    void Force_OFF(byte  nc) {
        try {
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        lista_arranque[i].busy = false;
                    }
                }
                //Esta en proceso de apagado?
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        if (lista_parada[i].busy)
                            return;

                    }
                }

                //Colocar de ultimo en la cola para apagar
                for (i = 0; i < 10; i++) {
                    if (!lista_parada[i].busy) {
                        lista_parada[i].chiller = nc;
                        lista_parada[i].busy = true;
                        return;
                    }

                }
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Stops chillers from the last sequence position to the first, so that start-order position 0
     * is the last one queued.
     */
    void plant_off() {
        get_secuence();
        get_real_secuence();
        if (sec_real[3] > 0) {
            OFF_Chiller(3);
        }
        if (sec_real[2] > 0) {
            OFF_Chiller(2);
        }
        if (sec_real[1] > 0) {

            OFF_Chiller(1);
        }
        OFF_Chiller(0);
    }


    /**
     * Builds a bracketed list that starts with message code 26. The web form adds the user id and
     * a fixed 6.64 field, followed by 6 values for each of the 3 timer slots. On error the string
     * built so far is returned, possibly without its closing bracket.
     */
    public static String prepare_JSON_TIMER_SPV(Boolean web){
        String JSON_SUP="";
        try {
            if(web) {
                JSON_SUP="[26,";
                JSON_SUP+= user_id_chiller+",";
                JSON_SUP+=(float)6.64+"";
            }
            else
                JSON_SUP="[26";
            for(int k=0;k<3;k++) {
                JSON_SUP += "," + schedule_list_timer_spv[k].SetHourON ;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetMinuteON;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetHourOFF;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetMinuteOFF;
                JSON_SUP+=","+schedule_list_timer_spv[k].sp_off;
                if( schedule_list_timer_spv[k].enabled)
                    JSON_SUP+=","+ 1 ;
                else
                    JSON_SUP+=","+ 0 ;
            }
            JSON_SUP+="]";
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return JSON_SUP;
    }
    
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

    /** Rethrows t as it is; the return type only lets a caller write "throw rethrow$(t)". */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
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
    
    public static void force_plant (int action) {
        if (run_chillers) {
            try {
                // Only when stopping a running plant outside evaluation mode are the current
                // enable flags snapshotted, so a later start (action != 0) can restore them. A
                // repeated stop does not overwrite the snapshot.
                if ( (evaluation==0) && (action==0) && (supervisor.start_plant>0) ) {
                    if(supervisor.Hab_Control)
                        sec_enabed=true;
                    else
                        sec_enabed=false;
                        
                    if(supervisor.Hab_SPV)
                        spv_enabed=true;
                    else
                        spv_enabed=false;

                    if(supervisor.enable_limit_capacity)
                        caplim_enabed=true;
                    else
                        caplim_enabed=false;

                    back_is_on_timer = is_on_timer;

                    save_varnow = true;
                }


                // Stop: disable all automatic control, return to the base setpoint, and queue
                // writes of setpoint, 100% capacity limit and off command for every chiller not in
                // maintenance.
                if ( action == 0 ) {
                    supervisor.start_plant = 0;

                    supervisor.Hab_SPV=false;
                    supervisor.Hab_Control=false;
                    supervisor.enable_limit_capacity=false;

                    is_on_timer=false;

                    supervisor.SP_Control=supervisor.setpoint_control[0];

                    save_command=true;

                    for (int i=0; i<supervisor.cant_chiller;i++){
                        if (supervisor.manten[i]==0) {
                            supervisor.setpoint_output[i]=supervisor.SP_Control;
                            action_write[i].write_sp = true;

                            action_write[i].is_manual_sp = true;

                            supervisor.setpoint_limit_capacity[i]=100; //Subir a 100% todos los chillers
                            action_write[i].write_sp_lim = true;

                            action_write[i].is_manual_sp_limit = true;

                            supervisor.accion_chiller[i] = 0;
                            action_write[i].write_on = true;

                            action_write[i].is_manual_on = true;

                        }
                    }
                    write_command = true;
                }
                else {
                    supervisor.start_plant = 1;

                    // Automatic features are re-enabled only if at least one chiller has the
                    // matching output point defined and the feature was enabled at the last stop.
                    int nsp=0, nsec=0, ncap=0;
                    
                    for(int i=0;i<supervisor.cant_chiller;i++) {
                        if (var_out_chllers[i][0].defined || var_out_chllers[i][4].defined)
                            nsp++;
                        if (var_out_chllers[i][1].defined)
                            nsec++;
                        if (var_out_chllers[i][5].defined)
                            ncap++;
                    }

                    is_on_timer = back_is_on_timer;

                    if(nsp>0 && spv_enabed)
                        supervisor.Hab_SPV=true;

                    if(ncap>0 && caplim_enabed)
                        supervisor.enable_limit_capacity=true;

                    // Sequencing needs a defined sequence point, at least two chillers and the
                    // saved enable flag; otherwise every chiller is queued to start directly.
                    if(nsec>0 && supervisor.cant_chiller>1 && sec_enabed) {
                        supervisor.Hab_Control=true;
                        
                    } else {
                        SerialModbus.put_errors ("Activa chillers");
                        for (int i = 0; i < supervisor.cant_chiller; i++) {
                            Put_List_ON (i+1);
                        }
                    }
                }
            } catch (Exception e) {
            }
            save_command=true;
        }
    }


    void Evaluation_ON () {
        Calendar d1 = Calendar.getInstance();
        int d = d1.get (Calendar.DAY_OF_MONTH);

        // Evaluation alternates by calendar day: even days run with automatic control, odd days in
        // manual. evaluation_state makes each switch happen only once per day.
        Boolean is_even = d % 2 == 0; //Evaluacion de dia par

        int nsp=0, nsec=0, ncap=0;
        for (int i = 0; i < amount_chillers; i++) {
            if (var_out_chllers[i][0].defined || var_out_chllers[i][4].defined) nsp++;
            if (var_out_chllers[i][1].defined) nsec++;
            if (var_out_chllers[i][5].defined) ncap++;
        }

        if (is_even) { //Dia Par

            if (evaluation_state != 1) {
                evaluation_state = 1;
                if (nsp > 0 && spv_enabed)
                    supervisor.Hab_SPV = true;
                if (nsec > 0 && amount_chillers > 1 && sec_enabed)
                    supervisor.Hab_Control = true;
                if (ncap > 0 && caplim_enabed)
                    supervisor.enable_limit_capacity = true;
                refresh_hab = 1;
                save_command = true;
            }
        } else {    //Dia Impar
            if (evaluation_state != 2) {
                evaluation_state = 2;
                if (nsp > 0 && spv_enabed)
                    supervisor.Hab_SPV = false;
                if (nsec > 0 && amount_chillers > 1 && sec_enabed)
                    supervisor.Hab_Control = false;
                if (ncap > 0 && caplim_enabed)
                    supervisor.enable_limit_capacity = false;


                supervisor.SP_Control = supervisor.setpoint_control[0];
                refresh_hab = 1;
                save_command = true;

                for (int i = 0; i < supervisor.cant_chiller; i++) {
                    if (supervisor.manten[i] == 0) {
                        supervisor.setpoint_output[i] = supervisor.SP_Control;

                        action_write[i].is_manual_sp = false;
                        action_write[i].write_sp = true;
                        supervisor.setpoint_limit_capacity[i] = 100; //Subir a 100% todos los chillers

                        action_write[i].is_manual_sp_limit = false;
                        action_write[i].write_sp_lim = true;
                        write_command = true;

                        Force_ON ((byte) (i + 1));
                    }
                }
            }
        }
    }

    void force_control_off() {
        supervisor.Hab_SPV=false;
        supervisor.Hab_Control=false;
        supervisor.enable_limit_capacity=false;

        supervisor.SP_Control=supervisor.setpoint_control[0];
        refresh_hab = 1;
        save_command = true;

        for (int i=0; i<supervisor.cant_chiller;i++){
            if ( supervisor.manten[i] == 0 ) {
                supervisor.setpoint_output[i] = supervisor.SP_Control;

                action_write[i].is_manual_sp = false;
                action_write[i].write_sp = true;

                supervisor.setpoint_limit_capacity[i] = 100; //Subir a 100% todos los chillers

                action_write[i].is_manual_sp_limit = false;
                action_write[i].write_sp_lim = true;

                Force_ON ((byte) (i + 1));
            }
        }
    }


    static void promedia_cap() {
        try {
            for (int i=0; i<supervisor.cant_chiller; i++) {
                // Each chiller keeps a window of at most six capacity samples. Until six are
                // stored the sample is appended; after that the oldest is shifted out. Example:
                // samples 10,20,30,40,50,60 then 70 leaves 20..70 and an average of 45.
                if (counter_cap[i] < 6) {
                    buffer_cap[i][counter_cap[i]] = cap_cal[i];
                    counter_cap[i]++;
                } else {
                    // The last slot and the counter are written inside the shift loop, so they are
                    // set five times with the same values; the resulting buffer holds the newest
                    // sample at index 5.
                    for (int j = 0; j < 5; j++) {
                        buffer_cap[i][j] = buffer_cap[i][j + 1];
                        buffer_cap[i][5] = cap_cal[i];
                        counter_cap[i] = 6;
                    }
                }
                float sum = 0;
                for (int j = 0; j < counter_cap[i]; j++)
                    sum += buffer_cap[i][j];
                // Guards the division; the count is at least one here after the first pass, but an
                // initial zero would otherwise give NaN.
                if(counter_cap[i] > 0)
                    prom_cap[i] = sum/counter_cap[i];
            }
        } catch (IllegalArgumentException E) {
            SerialModbus.put_errors ("Error calculatin capacity Average:"+E.getMessage());
        } catch (ArrayIndexOutOfBoundsException E) {
            SerialModbus.put_errors ("Error calculatin capacity Average:"+E.getMessage());
        }catch (RuntimeException E) {
            SerialModbus.put_errors ("Error calculatin capacity Average:"+E.getMessage());
        }
    }


    static void promedia_oa() {
        try {
            Calendar d1 = Calendar.getInstance ();

            // The first call seeds the average with the current ambient reading, so the first
            // computed mean is not pulled toward zero.
            if (counter_OA == 0) {
                prom_OA = supervisor.temp_amb;
                counter_OA = 1;
            }

            if (current_hour_oa != d1.get (Calendar.HOUR_OF_DAY)) {
                current_hour_oa = d1.get (Calendar.HOUR_OF_DAY);

                // On each change to an odd hour the running average restarts with weight one, so
                // it effectively spans roughly two hours. Even hours keep accumulating.
                if (current_hour_oa%2>0)
                    counter_OA = 1;
            }

            counter_OA++;

            // Incremental mean: with a prior average of 20 over 2 samples and a new reading of 23,
            // counter becomes 3 and the result is (20*2+23)/3 = 21.
            prom_OA = (prom_OA * (counter_OA - 1) + supervisor.temp_amb) / counter_OA;

            supervisor.val_winter = prom_OA;
        } catch (IllegalArgumentException E) {
        } catch (ArrayIndexOutOfBoundsException E) {
        }catch (RuntimeException E) {
        }
    }

    static String get_last_ip_no (String ipa)
    {
        // Dots are turned into commas before splitting because split takes a regex, in which a
        // bare dot matches any character. Anything but four octets yields an empty string.
        String s[] = ipa.replace('.', ',').split (",");
        if (s.length == 4) {
            return s[3];
        }
        else{
            return "";
        }
    }

    static String get_broadcast_ip (String ipa)
    {
        String s[] = ipa.replace('.', ',').split (",");
        if (s.length == 4) {
            return s[0] + "." + s[1] + "." + s[2] + ".255";
        }
        else{
            return "";
        }
    }

    static String prepare_JSON_SUP_Bacnet (int uid) {
        String JSON_SUP_CHIILERS = "";

        try {
            // The message is a flat JSON-like array: a type tag, the uid, then four fields per
            // BACnet variable for exactly 20 variables, then a trailing fixed value. Commas in
            // names are replaced so they cannot break the field count.
            JSON_SUP_CHIILERS="[34,";
            JSON_SUP_CHIILERS+=uid+",";

            for (int j=0;j<20;j++)
            {
                // When dlen is positive the device address is appended after an underscore to the
                // host octet.
                if(bacnet_vars[j].dlen>0)
                    JSON_SUP_CHIILERS += get_last_ip_no (bacnet_vars[j].bac_add) + "_" + Byte.toString (bacnet_vars[j].dadr) + ",";
                else
                    JSON_SUP_CHIILERS += get_last_ip_no (bacnet_vars[j].bac_add) + "," ;
                JSON_SUP_CHIILERS += bacnet_vars[j].namevar.replace (',', ' ').trim() + ",";
                JSON_SUP_CHIILERS += formatter.format (bacnet_vars[j].values) + ",";
                JSON_SUP_CHIILERS += (int) (bacnet_vars[j].error) + ",";
            }

            JSON_SUP_CHIILERS += formatter.format(6.64F) + "]";


        } catch (Exception ex) {
        }

        return JSON_SUP_CHIILERS;
    }

    void control_off_timer() {
        try {
            if (is_on_timer) {
                if(is_timers_spv()) {
                    on_timer = 1;

                    for (int i = 0; i < amount_chillers; i++) {
                        if (supervisor.accion_chiller[i] != 0 || supervisor.Capacidad_Act[i] > 10) {
                            // While the timer window says off, any chiller still commanded on or
                            // above 10% capacity is commanded off; write requests are skipped for
                            // chillers in maintenance, though the commanded state still changes.
                            supervisor.accion_chiller[i] = 0;
                            action_write[i].manual_on = 0;
                            if (supervisor.manten[i] == 0) {
                                action_write[i].write_on = true;

                                action_write[i].is_manual_on = true;

                                write_command = true;
                            }
                        }
                    }
                } else {
                    on_timer = 0;

                    if (timer_is_enable) {
                        for (int i = 0; i < amount_chillers; i++) {
                            // Outside the off window, chillers that look off are switched on only
                            // when sequencing does not manage them.
                            if ((supervisor.accion_chiller[i] == 0 || supervisor.Capacidad_Act[i] < 10) && (supervisor.Hab_SC[i] == 0 || !supervisor.Hab_Control)) {

                                supervisor.accion_chiller[i] = 1;
                                action_write[i].manual_on = 1;
                                if (supervisor.manten[i] == 0) {
                                    action_write[i].write_on = true;

                                    action_write[i].is_manual_on = true;

                                    write_command = true;
                                }
                            }
                        }
                    } 
                }
            } else {
                on_timer = 0;
                
            }
        } catch (Exception ex) {
        }
    } 



    void control_SPV() {
        try {
            float SPC;
            float VD;

            // The minimum offset above the base setpoint is 1 degree when that setpoint is above
            // 40, else 0.5, which suggests the scale differs by unit.
            if ( supervisor.setpoint_control[0]>40)
                VD = 1;
            else
                VD = 0.5f;

            if ( supervisor.Hab_SPV) {
                if (!is_on_timer && is_timers_spv()) {
                    SPC = spc_timer;
                } else {
                    // In winter mode, once at least one outdoor average exists, the target is
                    // fixed at base plus the offset.
                    if (supervisor.limit_winter > supervisor.val_winter && counter_OA>1) {
                        SPC = supervisor.setpoint_control[0] + VD;
                        if(first_SP)
                        {
                            first_SP=false;
                            supervisor.SP_Control=SPC;
                        }
                    } else {
                        if (supervisor.temp_amb > supervisor.temp_comp[0]){
                            SPC = supervisor.setpoint_control[0];
                        } else if (supervisor.temp_amb < supervisor.temp_comp[1]){
                            SPC = supervisor.setpoint_control[1];
                        } else {

                            // Linear interpolation between the two compensation points. Example:
                            // comp 35→7 and 20→10, ambient 27.5 gives (27.5-35)*(10-7)/(20-35)+7 =
                            // 8.5.
                            SPC = (((supervisor.temp_amb - supervisor.temp_comp[0]) *
                                    (supervisor.setpoint_control[1] - supervisor.setpoint_control[0]) /
                                    (supervisor.temp_comp[1] - supervisor.temp_comp[0])) + supervisor.setpoint_control[0]);
                        }
                        
                        float trg_temp = load_sp (SPC);
                        
                        SPC = trg_temp;

                        if(first_SP) {
                            first_SP=false;
                            supervisor.SP_Control = SPC;

                        } else {
                            if (supervisor.hab_hum > 0 && (supervisor.val_hum > supervisor.lim_hum - supervisor.bm_hum) && SPC > supervisor.SP_Control) { //No bajar mas si ya paso la humedad
                                // Returns before ramping and before writing chiller setpoints, so
                                // outputs stay as they are this second.
                                return;
                            }
                            // No bajar el setpoint si la temperatura del Space ya supero limite - margen
                            if (supervisor.hab_space > 0 && (supervisor.val_space > supervisor.lim_space - supervisor.bm_space) && SPC >= supervisor.SP_Control) {
                                float tempSPC;
                                // When the space is near its limit, the setpoint is lowered 1% per
                                // second instead of rising, but never below base plus the offset.
                                tempSPC = supervisor.SP_Control - (0.01f * supervisor.SP_Control);
                                // No bajar mas del limite minimo definido por chiller 0.5 o 1
                                if (tempSPC >= supervisor.setpoint_control[0] + VD) {
                                    SPC = tempSPC; 
                                } else {
                                    SPC = supervisor.setpoint_control[0] + VD; 
                                }
                            } 
                        }
                    }
                }
                // Dead band: no change while the target is within current_bm of the control
                // setpoint. The band is zeroed while ramping and restored once the target is
                // reached, so small errors are absorbed only after settling.
                if((SPC > (current_bm+supervisor.SP_Control)) || (SPC < (supervisor.SP_Control-current_bm))) {
                    // sp_var is a per-minute ramp limit applied each second. Example: 3 per minute
                    // allows 0.05 per call.
                    float VSP = (supervisor.sp_var)/60;
                    float ESP;

                    if(SPC>supervisor.SP_Control) {
                        ESP = SPC - supervisor.SP_Control;
                        if (ESP > VSP) {
                            supervisor.SP_Control += VSP;
                            current_bm = 0f;
                        } else {
                            supervisor.SP_Control += ESP;
                            current_bm = supervisor.bm;
                        }   
                    } else {
                        ESP = supervisor.SP_Control - SPC;
                        if (ESP > VSP) {
                            supervisor.SP_Control -=VSP;
                            current_bm = 0f;
                        } else {
                            supervisor.SP_Control -= ESP;
                            current_bm = supervisor.bm;
                        }
                    }
                }

                for (int i=0; i<supervisor.cant_chiller; i++) {
                    float newSP = new_sp(i, supervisor.SP_Control);

                    // Setpoints are not written to chillers with a communication error or in
                    // maintenance.
                    if (newSP != supervisor.setpoint_output[i] && supervisor.errorcom[i] == 0) {
                        if (supervisor.manten[i] == 0) {
                            supervisor.setpoint_output[i] = newSP;

                            action_write[i].is_manual_sp = false;

                            action_write[i].write_sp = true;
                            write_command = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    void force_manual() {
        try {
            forcing_manual=false;
            supervisor.Hab_SPV=false;
            supervisor.Hab_Control=false;
            supervisor.enable_limit_capacity=false;

            supervisor.SP_Control=supervisor.setpoint_control[0];
            refresh_hab = 1;
            save_command = true;

            for (int i=0; i<supervisor.cant_chiller;i++){

                if (supervisor.manten[i]==0) {
                    supervisor.setpoint_output[i] = supervisor.SP_Control;

                    action_write[i].is_manual_sp = false;

                    action_write[i].write_sp = true;


                    supervisor.setpoint_limit_capacity[i]=100; //Subir a 100% todos los chillers

                    action_write[i].is_manual_sp_limit = false;


                    action_write[i].write_sp_lim = true;
                    write_command=true;

                    Force_ON((byte) (i+1));
                }
            }
        } catch (Exception ex) {
        }
    }

    void rotate_start_list() {
        boolean tmp_busy = lista_arranque[0].busy;
        byte tmp_chiller = lista_arranque[0].chiller;

        // Rotates the ten-entry list left by one, moving the head to the tail.
        for (int i = 0; i < 9; i++){
            lista_arranque[i].busy = lista_arranque[i + 1].busy;
            lista_arranque[i].chiller = lista_arranque[i + 1].chiller;
        }

        lista_arranque[9].busy = tmp_busy;
        lista_arranque[9].chiller = tmp_chiller;

    }

    void rotate_stop_list() {
        boolean tmp_busy = lista_parada[0].busy;
        byte tmp_chiller = lista_parada[0].chiller;

        for (int i = 0; i < 9; i++){
            lista_parada[i].busy = lista_parada[i + 1].busy;
            lista_parada[i].chiller = lista_parada[i + 1].chiller;
        }

        lista_parada[9].busy = tmp_busy;
        lista_parada[9].chiller = tmp_chiller;

    }
    void one_second()
    {
        try{
            promedia_spa();
            
            if(supervisor.Is_prom)
               promedia();

            // The first 20 seconds after start only run averaging, letting readings settle before
            // any control acts.
            if(count_start_secuence<20)
                count_start_secuence++;
            else {
                start_secuence=true;

                exec_commands();
                if(start_secuence) {
                    check_last_web();
                    if (evaluation == 1) {
                        Evaluation_ON();
                    }

                    if(forcing_manual) {
                        force_manual();
                    }

                    control_off_timer();
                    analize_timers();

                    check_on_capacity();
                    control_capacity();
                    new_sequence();
                    check_auto_range();
                    control_SPV();
                    check_enable();
                }

                check_alarm_on();

                onesec++;

                if(onesec>1000)
                    onesec = 0;

                // Dynamic_ON is the countdown between consecutive start or stop actions. At most
                // one queued start or one queued stop is executed per delay period, and a start
                // resets the delay that blocks stops too.
                if (Dynamic_ON > 0) {
                    Dynamic_ON--;
                    supervisor.D_ON_OFF = (byte) Dynamic_ON;
                }

                int i;
                if (Dynamic_ON <= 0) {
                    for (i = 0; i < 10; i++) {
                        if (lista_arranque[i].busy) {
                            lista_arranque[i].busy = false;

                            int k = lista_arranque[i].chiller;

                            lista_arranque[i].chiller = 0;

                            rotate_start_list();

                            // Only chiller numbers 1 to 4 are acted upon. An entry already in the
                            // requested state is consumed unless it was forced.
                            if (k > 0 && k < 5) {
                                if(supervisor.accion_chiller[k - 1] == 1 &&!isforce[k-1]) {
                                    break;
                                } else {
                                    isforce[k - 1] = false;

                                    supervisor.accion_chiller[k - 1] = 1;

                                    action_write[k - 1].write_on = true;

                                    action_write[k - 1].is_manual_on = false;

                                    write_command = true;

                                    // After a command, Wait_FB seconds are allowed for the
                                    // chiller's state to follow; on expiry a mismatch sets an
                                    // error and restarts the wait, so the alarm repeats each
                                    // period.
                                    time_start[k - 1] = supervisor.Wait_FB;
                                    time_stop[k - 1] = 0;

                                    Dynamic_ON = supervisor.Demora_ON_OFF;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (Dynamic_ON <= 0) {
                    for (i = 0; i < 10; i++) {
                        if (lista_parada[i].busy) {
                            lista_parada[i].busy = false;

                            int k = lista_parada[i].chiller;

                            lista_parada[i].chiller = 0;

                            rotate_stop_list();


                            if (k > 0 && k < 5) {
                                if(supervisor.accion_chiller[k - 1] == 0 &&!isforce[k-1]) {
                                    break;
                                } else {
                                    isforce[k - 1] = false;
                                    supervisor.accion_chiller[k - 1] = 0;

                                    action_write[k - 1].write_on = true;

                                    action_write[k - 1].is_manual_on = false;

                                    write_command = true;
                                    time_start[k - 1] = 0;
                                    time_stop[k - 1] = supervisor.Wait_FB;

                                    Dynamic_ON = supervisor.Demora_ON_OFF;
                                    break;
                                }
                            }
                        }
                    }
                }

                for (i = 0; i < supervisor.cant_chiller; i++) {
                    if (time_start[i] > 0) {
                        time_start[i]--;

                        if(time_start[i]<=0) {
                            if(supervisor.estado_chiller[i] == 0 && supervisor.accion_chiller[i] != 0) {
                                alarm_on[i] = true;
                                supervisor.errores = 11;

                                time_start[i] = supervisor.Wait_FB;
                                time_stop[i] = 0;
                            }
                        }
                    } else
                        time_start[i] = 0;

                    if (time_stop[i] > 0) {
                        time_stop[i]--;

                        if(time_stop[i]<=0) {
                            if(supervisor.estado_chiller[i] != 0 && supervisor.accion_chiller[i] == 0) {
                                supervisor.errores = 12;

                                time_stop[i] = supervisor.Wait_FB;
                                time_start[i] = 0;
                            }
                        }
                    } else
                        time_stop[i] = 0;

                }


                if (supervisor.Hab_Control && on_timer <= 0 && supervisor.cant_chiller >= 2 && make_rotation) {   //CONTROL EN CASCADA
                    Calendar d2 = Calendar.getInstance ();

                    // Hours since the last rotation mark. A negative value, from the clock going
                    // back, resets the count and requests the mark be saved.
                    long tic1 = (d2.getTimeInMillis () - varnow) / 1000L;

                    supervisor.Hour_Count = (int) ((float) tic1 / 3600);
                    
                    if (supervisor.Hour_Count < 0) {
                        supervisor.Hour_Count = 0;

                        save_varnow = true;
                    }

                    if (supervisor.Hour_Count >= supervisor.Time_Rot) {
                        varnow = d2.getTimeInMillis ();

                        hay_rotacion = true;

                        save_varnow = true;
                    }

                    // Once the rotation time is due, the actual rotation waits until the
                    // configured hour of day.
                    if (hay_rotacion && d2.get (Calendar.HOUR_OF_DAY) == supervisor.Hora_Rot) {
                        supervisor.Hour_Count = 0;

                        hay_rotacion = false;

                        rotate_secuence ();
                    }
                }
            }

        } catch (NullPointerException E) {
        } catch (IllegalArgumentException E) {
        } catch (ArrayIndexOutOfBoundsException E) {
        }catch (Exception E) {
        }
    }

    void analiza_logica () {
        try {
            // If a later chiller in the real sequence is on while the one before it is off, the
            // later position is switched off to keep the order.
            if (sec_real[3] > 0) {
                int nc = sec_real[3];
                int nca = sec_real[2];

                if (supervisor.accion_chiller[nca - 1] == 0 && supervisor.accion_chiller[nc - 1] == 1)
                    OFF_Chiller (3);
            }

            if (sec_real[2] > 0) {
                int nc = sec_real[2];
                int nca = sec_real[1];

                if (supervisor.accion_chiller[nca - 1] == 0 && supervisor.accion_chiller[nc - 1] == 1)
                    OFF_Chiller (2);
            }
        }catch (RuntimeException E) {
        }

    }

    void init_combination () {
        check_rotation ();

        if (!make_rotation) {
            order_secuence ();
        }
    }

    void calulate_combination() {
        // Capacities for positions at or beyond cant_chiller are zeroed, so a sec_real entry
        // pointing there contributes 0 tons.
        for (int i = supervisor.cant_chiller; i < 4; i++) {
            supervisor.ton_ref_max[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            tons_combined[i] = 0;
        }

        try {
            // sec_real holds 1-based positions into ton_ref_max; 0 or negative means the slot is
            // empty. Slots 0-3 are single units, 4-9 pairs, 10-13 triples and 14 all four, e.g.
            // sec_real {2,1,0,0} with capacities {100,150} gives slot 4 = 250.
            if (sec_real[0] > 0) {
                tons_combined[0] = supervisor.ton_ref_max[sec_real[0] - 1];
            }
            if (sec_real[1] > 0) {
                tons_combined[1] = supervisor.ton_ref_max[sec_real[1] - 1];
            }

            if (sec_real[2] > 0) {
                tons_combined[2] = supervisor.ton_ref_max[sec_real[2] - 1];
            }

            if (sec_real[3] > 0) {
                tons_combined[3] = supervisor.ton_ref_max[sec_real[3] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[1] > 0)) {
                tons_combined[4] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[2] > 0)) {
                tons_combined[5] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[3] > 0)) {
                tons_combined[6] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[2] > 0)) {
                tons_combined[7] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[3] > 0)) {
                tons_combined[8] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[9] = supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[2] > 0)) {
                tons_combined[10] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[3] > 0)) {
                tons_combined[11] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[12] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[13] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[14] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
        } catch (RuntimeException exc) {
            return;
        }
    }

    /**
     * Returns the index of the smallest combined capacity strictly above tons, searching slots
     * 0-13 only; 14 (all four units) is the default when none qualifies.
     */
    int get_combination(float tons) {

        int res = 14;
        float temp = 0;
        Calendar time_now = Calendar.getInstance(); //obtenemos la hora 
        //calulamos las posibles combinaciones disponibles
        calulate_combination();
        for (int i = 0; i < 14; i++) {
            if (tons < tons_combined[i]) {
                // temp starts at 0, so any value under 0.01 means no candidate has been taken yet.
                if (temp < 0.01) {
                    temp = tons_combined[i];
                    res = i;
                } else if (temp > tons_combined[i]) {
                    temp = tons_combined[i];
                    // A candidate displaced by a smaller one also gets its timestamp refreshed, so
                    // time_min_capx ends up holding the current time for every slot except the one
                    // returned.
                    time_min_capx[res] = time_now.getTimeInMillis();
                    res = i;
                }
            } 
            else 
            {
                // Slots that cannot cover the load are stamped with the current time as well.
                time_min_capx[i] = time_now.getTimeInMillis();
            }
            
        }
        return res;
    }

    // Revisa capacidades y temperaturas, elige la combinacion de chillers y los enciende o apaga
    void new_sequence() {
        float total_ton = (float) 0.0;
        boolean chiller_on = false;
        try {
            Calendar d1 = Calendar.getInstance();
            if (make_rotation)
                get_secuence();
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                // The 0.1 threshold avoids dividing by a zero or unset maximum. In that case the
                // raw capacity is taken as already a percent. Example: 45 of a maximum of 90 gives
                // 50.
                if (supervisor.Max_Capacidad[i] > 0.1f)
                    supervisor.cap_cal[i] = ((supervisor.Capacidad_Act[i] * 100) / supervisor.Max_Capacidad[i]);
                else
                    supervisor.cap_cal[i] = supervisor.Capacidad_Act[i];

                // Percent converted to tons. Example: 50 percent of ton_ref_max 400 gives 200
                // tons.
                supervisor.cal_ton_ref[i] = ((supervisor.cap_cal[i] * supervisor.ton_ref_max[i]) / 100);
                // Throughout this method, a capacity above 10 counts as running and below 10
                // counts as stopped.
                if (supervisor.Capacidad_Act[i] > 10f)
                    chiller_on = true;
                // This resets the timer on every sample below Porc_Subida. As a result, the time
                // at or above that level only grows while the chiller stays there without a break.
                if (supervisor.cap_cal[i] < supervisor.Porc_Subida)
                    time_max_cap[i] = d1.getTimeInMillis();
            }
            boolean need_start = false;
            // Combination control applies only when it is enabled, there is more than one chiller,
            // and on_timer is 0.
            if (supervisor.Hab_Control) {
                if (supervisor.cant_chiller > 1) {
                    if (on_timer == 0) {
                        get_real_secuence();
                        int i;
                        // Adds up tons for the chillers that are in the sequence. Slots holding 0
                        // are skipped so the lookup never reaches index -1.
                        for (i = 0; i < supervisor.cant_chiller; i++)
                            if (sec_real[i] > (byte) 0)
                                total_ton += supervisor.cal_ton_ref[sec_real[i] - 1];
                        // With no chiller above 10, every combination timer is reset and the first
                        // chiller in the sequence is started. This happens even while a
                        // preparation is in progress.
                        if (!chiller_on) {//Todos apagados Enciende el primer chiller esperando que comience su secuencia
                            SerialModbus.put_errors("All chillers OFF, Starting first chiller ");
                            for (i = 0; i < 15; i++) {
                                time_min_capx[i] = d1.getTimeInMillis();
                            }
                            ON_Chiller(0);
                        }
                        if (!processing_sequence) {
                            int Index, index_siguiente;
                            int te_cap;
                            long tmp;
                            // Walks the sequence looking for a running chiller whose outlet is
                            // still too warm. If one is found, the next chiller in the sequence
                            // may be started.
                            for (i = 0; i < supervisor.cant_chiller; i++) {
                                Index = (int) sec_real[i];
                                if (Index > 0) {
                                    if (supervisor.Capacidad_Act[Index - 1] > 10f) {
                                        /*Solo si han pasado mas de 5 minutos desde time_cero del primero de la secuencia*/
                                        tmp = ((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000);
                                        if (tmp > 300) {
                                            // Leaving temperature above setpoint by more than
                                            // min_sp_start means more capacity is needed. This
                                            // also feeds the tiempo_check counter further down.
                                            if ((supervisor.temp_sal[Index - 1] - supervisor.temp_SP[Index - 1]) > supervisor.min_sp_start) {
                                                need_start = true;
                                                // Milliseconds converted to whole minutes. Example:
                                                // 600000 ms gives 10.
                                                te_cap = (int) (((float) (d1.getTimeInMillis() - time_max_cap[Index - 1])) / 1000 / 60);
                                                //Chiller de la secuencia lleva mas tiempo del permitido en Capacidad máxima
                                                //Chiller de la secuencia no esta encendido
                                                if ((te_cap > supervisor.time_on_cap) || (force_next_seq)) {
                                                    // The next chiller wraps to the first of the
                                                    // sequence when at the end or when the next slot is
                                                    // empty.
                                                    if (i + 1 < supervisor.cant_chiller) {
                                                        index_siguiente = sec_real[i + 1];
                                                        if (index_siguiente == 0) index_siguiente = sec_real[0];
                                                    } else
                                                        index_siguiente = sec_real[0];
                                                    // Starts the next chiller only if it is stopped. Its
                                                    // own timer restarts so that it does not trigger
                                                    // again on the next cycle.
                                                    if ((index_siguiente > 0) && (supervisor.Capacidad_Act[index_siguiente - 1] < 10f)) {
                                                        time_max_cap[Index - 1] = d1.getTimeInMillis(); //Reinicia el tiempo
                                                        SerialModbus.put_errors("Start Next Chiller in Sequence");
                                                        ON_Chiller(index_siguiente - 1);//Enciende siguiente
                                                        tiempo_igual = 0;
                                                        force_next_seq = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // get_combination maps the total tons to an index from 0 to 14. That
                            // index selects both the combination timer and the preparation branch
                            // below.
                            int comb = get_combination(total_ton);
                            te_cap = (int) (((float) (d1.getTimeInMillis() - time_min_capx[comb])) / 1000 / 60);
                            // Here time_off_cap is compared in minutes. Entering preparation
                            // records time_processing and clears activate_processing.
                            if (te_cap > supervisor.time_off_cap) {
                                time_processing = d1.getTimeInMillis();
                                processing_sequence = true;
                                activate_processing = false;
                                current_comb = comb;
                            }
                        } else {//Modo de preparación la combinación
                            // Resetting every combination timer on each preparation cycle means a
                            // new combination can only be chosen time_off_cap minutes after
                            // preparation ends.
                            for (int i1 = 0; i1 < 15; i1++) {
                                time_min_capx[i1] = d1.getTimeInMillis();
                            }
                            // Combinations 0 to 3 run only one chiller, the one at that position
                            // in the sequence. Every other sequence chiller is stopped once the
                            // one left running has met setpoint for 5 minutes. The positions given
                            // to ON_Chiller and OFF_Chiller match the sec_real slot whose capacity
                            // is checked.
                            try {
                            if (current_comb == 0) {
                                if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 1");
                                    ON_Chiller(0);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start) {
                                        // Stopping waits until the chiller being kept has run 5
                                        // minutes from its time_cero. This keeps the plant from
                                        // dropping to one chiller before it has settled.
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 2,3,4");
                                            // Stop calls are skipped for empty slots.
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        // Preparation counts as finished only once the stopped
                                        // chillers actually read below 10. Issuing the stop is not
                                        // enough.
                                        if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 1) {
                                if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 2");
                                    ON_Chiller(1);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,3,4");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 2) {
                                if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 3");
                                    ON_Chiller(2);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,2,4");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 3) {
                                if (supervisor.Capacidad_Act[sec_real[3] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 4");
                                    ON_Chiller(3);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,2,3");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 4) {
                                // Combinations 4 to 9 keep two chillers, named in the log text by
                                // sequence position. The start commands are sent on every
                                // preparation cycle, not only once.
                                SerialModbus.put_errors("Start 1,2");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                // Both kept chillers must be at setpoint and past the 5-minute
                                // guard, so continue_ok must reach 2, before the others are
                                // stopped.
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 3,4");
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 5) {
                                SerialModbus.put_errors("Start 1,3");
                                ON_Chiller(0);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 2,4");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 6) {
                                SerialModbus.put_errors("Start 1,4");
                                ON_Chiller(0);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 2,3");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 7) {
                                SerialModbus.put_errors("Start 2,3");
                                ON_Chiller(1);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,4");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 8) {
                                SerialModbus.put_errors("Start 2,4");
                                ON_Chiller(1);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,3");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 9) {
                                SerialModbus.put_errors("Start 3,4");
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,2");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 10) {
                                // Combinations 10 to 13 keep three chillers. All three must
                                // qualify (continue_ok of 3) before the fourth is stopped.
                                SerialModbus.put_errors("Start 1,2,3");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 4");
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 11) {
                                SerialModbus.put_errors("Start 1,2,4");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 3");
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 12) {
                                SerialModbus.put_errors("Start 1,3,4");
                                ON_Chiller(0);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 2");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 13) {
                                SerialModbus.put_errors("Start 2,3,4");
                                ON_Chiller(1);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 1");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 14) {
                                // Combination 14 keeps all four chillers. Nothing is stopped;
                                // preparation ends once all four qualify.
                                SerialModbus.put_errors("Start 1,2,3,4");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 3)
                                    activate_processing = true;
                            }
                            } catch (RuntimeException e) {}
                        }
                        //Se empieza a contar si se necesita iniciar el siguiente chiller
                        //Y al llegar al tiempo se activa la bandera y se preparan los chillers
                        if (supervisor.tiempo_check > 0) {
                            if (need_start) {
                                tiempo_igual++;
                                if (tiempo_igual >= supervisor.tiempo_check) {
                                    tiempo_igual = supervisor.tiempo_check;
                                    force_next_seq = true;
                                }
                            } else {
                                tiempo_igual = 0;
                                force_next_seq = false;
                            }
                        } else {
                            // A tiempo_check of 0 or less turns off forced starts completely.
                            force_next_seq = false;
                        }
                        // Here time_off_cap is compared in seconds since preparation began.
                        // Preparation ends either on that timeout or when the combination reports
                        // it is ready.
                        long tic1 = ((d1.getTimeInMillis() - time_processing) / 1000);
                        if ((tic1 > supervisor.time_off_cap) || activate_processing) {
                            processing_sequence = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

	/**
	 * Runs one sequencing pass, deciding per sequence position whether to start or stop the next
	 * chiller. Val_SPTN_Mezcla[k] is the mixed-water setpoint between positions k and k+1.
	 */
	void secuencia() {
		try {
			float prsub;
			float prbaj;
			float BSP;
			prsub = supervisor.Porc_Subida;
			prbaj = supervisor.Porc_Bajada;

			get_secuence();
			BSP = (supervisor.Banda_S);
			for (int i = 0; i < supervisor.cant_chiller; i++) {
				// The load becomes a percentage of Max_Capacidad. Below 0.1 the raw value is kept
				// so there is no division by zero; for example Capacidad_Act 45 with Max_Capacidad
				// 90 gives 50.
				if (supervisor.Max_Capacidad[i] > 0.1) {
					supervisor.cap_cal[i] = (supervisor.Capacidad_Act[i] * 100) / supervisor.Max_Capacidad[i];
				} else {
					supervisor.cap_cal[i] = supervisor.Capacidad_Act[i];
				}
			}
			// Sequencing runs only with control enabled, more than one chiller and on_timer at 0.
			// Any exception in the pass is swallowed, so a bad index silently skips the rest of
			// this cycle.
			if (supervisor.Hab_Control && (supervisor.cant_chiller > 1) && (on_timer == 0)) {

				get_real_secuence();
				analiza_logica();
				// The first chiller in the sequence is switched on unconditionally whenever it has
				// a sequence slot. The later ones depend on temperature and on the load of the one
				// before.
				if (sec_real[0] > 0) {
					ON_Chiller(0);
				}
				int Index = sec_real[0];
				if (sec_real[1] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[0]) + BSP)) {
						// Each step-up test compares the running capacity of the chiller at the
						// previous sequence position; sec_real holds 1-based chiller numbers,
						// hence Index - 1. With Porc_Subida 60 and Max_Capacidad 100, the next
						// chiller starts only once the previous one reaches 60 or more.
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(1);
						}
					}
				}
				Index = sec_real[1];
				if (sec_real[2] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[1]) + BSP)) {
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(2);
						}
					}
				}
				Index = sec_real[2];
				if (sec_real[3] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[2]) + BSP)) {
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(3);
						}
					}
				}
				// APAGADO SECUENCIAL
				if (sec_real[3] > 0) {
					// Step-down runs from the last position backwards and uses the setpoint minus
					// the band, so with a nonzero Banda_S there is a dead zone between the start
					// and stop thresholds.
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[2]) - BSP)) {
						Index = sec_real[3];
						// With Porc_Bajada 30 and Max_Capacidad 100, the chiller at this position
						// stops only once its own load is 30 or less.
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(3);
						}
					}
				}
				if (sec_real[2] > 0) {
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[1]) - BSP)) {
						Index = sec_real[2];
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(2);
						}
					}
				}
				if (sec_real[1] > 0) {
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[0]) - BSP)) {
						Index = sec_real[1];
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(1);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets sequencing state and loads default supervisor settings. The arrays used here must
	 * already hold 4 entries, or 10 for the start and stop lists. Defaults depend on isFahrenheit,
	 * so it has to be set before this runs; for example 44.0 F and 6.7 C are the same setpoint.
	 */
	static void Init_Secu() {
		try {
			start_secuence = false;
			int i;
			for (i = 0; i < 4; i++) {
				time_start[i] = 0;
				time_stop[i] = 0;
				alarm_on[i] = false;
				sec_real[i] = 0;
				action_write[i].manual_on = 0;
				if (isFahrenheit) {
					action_write[i].manual_sp = 44.0F;
				} else {
					action_write[i].manual_sp = 6.7F;
				}
				action_write[i].manual_sp_lim = 100.0F;
				action_write[i].write_on = false;
				action_write[i].is_manual_on = false;
				action_write[i].is_manual_sp = false;
				action_write[i].is_manual_sp_limit = false;
				action_write[i].write_sp = false;
				action_write[i].write_sp_lim = false;
			}

			cantidad_anterior = 0;
			ultimo_enecendido = 0;
			tiempo_igual = 0;
			tiempo_igual_ = 0;
			Dynamic_ON = 0;
			save_command = false;
			for (i = 0; i < 10; i++) {
				lista_arranque[i].busy = false;
				lista_arranque[i].chiller = 0;
				lista_parada[i].busy = false;
				lista_parada[i].chiller = 0;
			}
			count_start_secuence = 0;

			start_secuence = false;
			// Starts with a single chiller, which keeps secuencia from stepping until the count is
			// configured.
			supervisor.cant_chiller = 1;
			supervisor.errorcom = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.errorcom[i] = 0;
			}
			supervisor.temp_comp = new float[2];
			if (isFahrenheit) {
				supervisor.temp_comp[0] = 89.6F;
			} else {
				supervisor.temp_comp[0] = 32.0F;
			}
			if (isFahrenheit) {
				supervisor.temp_comp[1] = 75.2F;
			} else {
				supervisor.temp_comp[1] = 24.0F;
			}
			supervisor.setpoint_control = new float[2];
			if (isFahrenheit) {
				supervisor.setpoint_control[0] = 44.0F;
			} else {
				supervisor.setpoint_control[0] = 6.7F;
			}
			if (isFahrenheit) {
				supervisor.setpoint_control[1] = 53.0F;
			} else {
				supervisor.setpoint_control[1] = 11.6F;
			}
			supervisor.bm = 1.0F;

			supervisor.Hab_SPV = false;

			supervisor.setpoint_output = new float[4];
			for (i = 0; i < 4; i++) {
				if (isFahrenheit) {
					supervisor.setpoint_output[i] = 44.0F;
				} else {
					supervisor.setpoint_output[i] = 6.7F;
				}
			}
			if (isFahrenheit) {
				supervisor.SP_Control = 44.0F;
			} else {
				supervisor.SP_Control = 6.7F;
			}
			supervisor.temp_amb = 0.0F;
			supervisor.Is_prom = true;

			supervisor.Max_Capacidad = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Max_Capacidad[i] = 100;
			}
			supervisor.Hab_Promedio = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Hab_Promedio[i] = 1;
			}
			supervisor.Secuencia = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Secuencia[i] = (byte) (i + 1);
			}
			supervisor.override_sec = true;
			supervisor.Wait_FB = 120;
			supervisor.Time_Rot = 168;
			supervisor.Hab_Control = false;
			supervisor.Val_SPTN_Mezcla = new float[3];
			for (i = 0; i < 3; i++) {
				supervisor.Val_SPTN_Mezcla[i] = 0.0F;
			}
			supervisor.Hora_Rot = 8;
			supervisor.Porc_Subida = (byte) 60;
			supervisor.Porc_Bajada = (byte) 30;
			supervisor.Banda_S = 0.0F;
			supervisor.Demora_ON_OFF = 60;
			supervisor.tiempo_check = 1200;
			supervisor.Hab_SC = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Hab_SC[i] = 1;
			}

			supervisor.Temp_mezcla = 0.0F;

			supervisor.start_plant = 1;
			supervisor.sp_var = 0.1F;

			supervisor.val_hum = 60.0F;
			if (isFahrenheit) {
				supervisor.val_space = 78.0F;
			} else {
				supervisor.val_space = 25.0F;
			}
			supervisor.lim_hum = 70.0F;
			if (isFahrenheit) {
				supervisor.lim_space = 80.0F;
			} else {
				supervisor.lim_space = 26.7F;
			}
			supervisor.bm_hum = 0.1F;
			supervisor.bm_space = 0.1F;
			supervisor.hab_hum = 0;
			supervisor.hab_space = 0;
			supervisor.val_winter = 0.0F;
			if (isFahrenheit) {
				supervisor.limit_winter = 75.0F;
			} else {
				supervisor.limit_winter = 23.0F;
			}
			supervisor.temp_ent = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_ent[i] = 0.0F;
			}
			supervisor.temp_sal = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_sal[i] = 0.0F;
			}
			supervisor.temp_SP = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_SP[i] = 0.0F;
			}
			supervisor.prom_sp = 0.0F;
			supervisor.Hour_Count = 0;
			supervisor.sec_actual = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.sec_actual[i] = 0;
			}
			supervisor.cap_cal = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.cap_cal[i] = 0.0F;
			}
			supervisor.Capacidad_Act = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.Capacidad_Act[i] = 0.0F;
			}
			supervisor.accion_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.accion_chiller[i] = 1;
			}
			supervisor.falla_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.falla_chiller[i] = 0;
			}
			supervisor.estado_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.estado_chiller[i] = 0;
			}
			supervisor.D_ON_OFF = 0;
			supervisor.errores = 0;
			supervisor.temp_ent_cond = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_ent_cond[i] = 0.0F;
			}
			supervisor.temp_sal_cond = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_sal_cond[i] = 0.0F;
			}
			supervisor.bomba_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.bomba_chiller[i] = 0;
			}
			supervisor.cond_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.cond_chiller[i] = 0;
			}
			supervisor.space_control_mode = 0;
			supervisor.temp_zonas = new float[8];
			for (i = 0; i < 8; i++) {
				supervisor.temp_zonas[i] = 0.0F;
			}
			supervisor.consumos = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.consumos[i] = 0.0F;
			}
			supervisor.manten = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.manten[i] = 0;
			}
			supervisor.capacity_time = 0;
			supervisor.capacity_control = 0.0F;
			supervisor.setpoint_limit_capacity = new float[4];
			supervisor.active_limit_capacity = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.setpoint_limit_capacity[i] = 100.0F;
				supervisor.active_limit_capacity[i] = 0.0F;
			}
			supervisor.time_phase1 = 10;
			supervisor.time_phase2 = 10;
			supervisor.time_stopped = 4;
			supervisor.capacity_phase1 = 60.0F;
			supervisor.capacity_phase2 = 80.0F;
			supervisor.enable_limit_capacity = false;
			supervisor.ton_ref_max = new float[4];
			supervisor.cal_ton_ref = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.ton_ref_max[i] = 200.0F;
				supervisor.cal_ton_ref[i] = 0.0F;
			}
			supervisor.time_off_cap = 10;
			supervisor.time_on_cap = 10;
			supervisor.min_sp_start = 2F;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Only acc == 1 takes a snapshot of which features are enabled and sets save_varnow. Every
	 * call restarts evaluation at state 0 and requests a save.
	 */
	static void Set_Evaluation(byte acc) {
		if (acc == 1) {
			if (supervisor.Hab_Control) {
				sec_enabed = true;
			} else {
				sec_enabed = false;
			}
			if (supervisor.Hab_SPV) {
				spv_enabed = true;
			} else {
				spv_enabed = false;
			}
			if (supervisor.enable_limit_capacity) {
				caplim_enabed = true;
			} else {
				caplim_enabed = false;
			}
			back_is_on_timer = is_on_timer;
			save_varnow = true;
		}

		evaluation = acc;
		evaluation_state = 0;
		save_evaluation = true;

	}

	// Keeps a sliding window of the last outdoor-air samples, dropping the oldest.
	static void fill_filter_OA(float value) {
		try {
			Calendar d1 = Calendar.getInstance();
			// The window holds 5 samples, at indices 0 to 4. When it is full, everything shifts
			// down one slot and the new value goes in at index 4.
			if (t_filtro > 4) {
				for (int i = 0; i <= 3; i++) {
					v_filtro[i].valor = v_filtro[i + 1].valor;
					v_filtro[i].tiempo = v_filtro[i + 1].tiempo;
				}
				t_filtro = 4;
			}
			v_filtro[t_filtro].valor = value;
			v_filtro[t_filtro].tiempo = d1.getTimeInMillis();
			t_filtro++;
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Gives the average absolute rate of change across the window, per second, from the oldest to
	 * the newest sample. It returns 0 with fewer than 2 samples or when they are less than a
	 * second apart.
	 */
	float get_rc() {
		float temp_rc = 0;
		try {
			if (t_filtro > 1) {
				long ts = (v_filtro[t_filtro - 1].tiempo - v_filtro[0].tiempo) / 1000;
				if (ts > 0) {
					temp_rc = (Math.abs(v_filtro[t_filtro - 1].valor - v_filtro[0].valor) / (float) ts);
				}
			}
		} catch (RuntimeException e) {
		}
		return temp_rc;
	}

	/**
	 * Filters outdoor-air readings. The first 4 are accepted unconditionally to seed the window.
	 * After that, a reading is accepted if its rate against the oldest sample is at most 110% of
	 * the window rate, or if both rates are under 0.01.
	 */
	boolean accept_value_OA(float value) {
		try {
			Calendar d1 = Calendar.getInstance();
			if (estado_f <= 3) {
				fill_filter_OA(value);
				retries_f = 0;
				estado_f++;
				return true;
			} else {
				long ts = (d1.getTimeInMillis() - v_filtro[0].tiempo) / 1000;
				if (ts > 0) {
					float temp_rc = (Math.abs(value - v_filtro[0].valor) / (float) ts);
					float lim_rc = get_rc();
					lim_rc = lim_rc + (0.1F * lim_rc);
					if ((temp_rc <= lim_rc) || (lim_rc <= 0.01F && temp_rc <= 0.01F)) {
						fill_filter_OA(value);
						retries_f = 0;
						return true;
					} else if (retries_f >= 3) {
						fill_filter_OA(value);
						retries_f = 0;
						return true;
					} else {
						retries_f++;
					}
				} else {
					return false;
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		}
		return false;
	}

	/**
	 * Copies pending supervisor values into the write buffers of the points flagged for writing. A
	 * pending manual override is applied once and then cleared. Index 1 is the on/run point and
	 * index 2 the off point in two-point mode; indices 0 and 4 carry the setpoint, and 5 the
	 * capacity limit.
	 */
	void update_supervisor_write() {
		try {
			write_command = false;
			for (int i = 0; i < amount_chillers; i++) {
				if (action_write[i].write_on) {
					if (action_write[i].is_manual_on) {
						action_write[i].is_manual_on = false;
						supervisor.accion_chiller[i] = action_write[i].manual_on;
					}
					// In single-point mode the action value is written to point 1 itself.
					// Otherwise a 1 is pulsed on point 1 to start the chiller or on point 2 to
					// stop it.
					if (write_single_on[i]) {
						if (var_out_chllers[i][1].defined) {
							var_out_chllers[i][1].value_write = supervisor.accion_chiller[i];
						}
					} else {
						if (supervisor.accion_chiller[i] == 1) {
							if (var_out_chllers[i][1].defined) {
								var_out_chllers[i][1].value_write = 1F;
							}
						} else {
							if (var_out_chllers[i][2].defined) {
								var_out_chllers[i][2].value_write = 1F;
							}
						}
					}
				}
				if (action_write[i].write_sp) {
					if (action_write[i].is_manual_sp) {
						action_write[i].is_manual_sp = false;
						supervisor.setpoint_output[i] = action_write[i].manual_sp;
					}
					if (var_out_chllers[i][0].defined) {
						var_out_chllers[i][0].value_write = supervisor.setpoint_output[i];
					}
					if (var_out_chllers[i][4].defined) {
						var_out_chllers[i][4].value_write = supervisor.setpoint_output[i];
					}
				}
				if (action_write[i].write_sp_lim) {
					if (action_write[i].is_manual_sp_limit) {
						action_write[i].is_manual_sp_limit = false;
						supervisor.setpoint_limit_capacity[i] = action_write[i].manual_sp_lim;
					}
					if (var_out_chllers[i][5].defined) {
						var_out_chllers[i][5].value_write = supervisor.setpoint_limit_capacity[i];
					}
				}
			}
			write_chillers = true;
		} catch (RuntimeException e) {
		}

	}

	/**
	 * Compares the read-back point values with the supervisor's targets and queues writes for any
	 * mismatch. It does nothing while read_writes or write_chillers is set, or while a write of
	 * that kind is already pending. Any write sets relinguish and write_chillers.
	 */
	public static void check_actions() {
		boolean write_x = false;
		try {
			for (int i = 0; i < amount_chillers; i++) {
				if (!read_writes) {
					if (!write_chillers) {
						if (!action_write[i].write_on) {
							if (write_single_on[i]) {
								if (var_out_chllers[i][1].defined) {
									if (var_out_chllers[i][1].values != supervisor.accion_chiller[i]) {
										var_out_chllers[i][1].value_write = supervisor.accion_chiller[i];
										action_write[i].write_on = true;
										write_x = true;
									}
									if (!admin_commands) {
										// When updated_values and values differ by more than 0.1,
										// a change made outside this loop is assumed. This is
										// logged once, and admin_commands latches it.
										if (Math.abs(var_out_chllers[i][1].updated_values
												- var_out_chllers[i][1].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][1].namevar);
										}
									}
								}
							} else {
								if (supervisor.accion_chiller[i] == 1) {
									if (var_out_chllers[i][1].defined) {
										if (var_out_chllers[i][1].values != 1F) {
											var_out_chllers[i][1].value_write = 1F;
											action_write[i].write_on = true;
											write_x = true;
										}
									}
									if (!admin_commands) {
										if (Math.abs(var_out_chllers[i][1].updated_values
												- var_out_chllers[i][1].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][1].namevar);
										}
									}
								} else {
									if (var_out_chllers[i][2].defined) {
										if (var_out_chllers[i][2].values != 1F) {
											var_out_chllers[i][2].value_write = 1F;
											action_write[i].write_on = true;
											write_x = true;
										}
									}
									if (!admin_commands) {
										if (Math.abs(var_out_chllers[i][2].updated_values
												- var_out_chllers[i][2].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][2].namevar);
										}
									}
								}
							}
						}
						if (!action_write[i].write_sp) {
							if (var_out_chllers[i][0].defined) {
								if (var_out_chllers[i][0].values != supervisor.setpoint_output[i]) {
									var_out_chllers[i][0].value_write = supervisor.setpoint_output[i];
									action_write[i].write_sp = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][0].updated_values
											- var_out_chllers[i][0].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][0].namevar);
									}
								}
							}
							if (var_out_chllers[i][4].defined) {
								if (var_out_chllers[i][4].values != supervisor.setpoint_output[i]) {
									var_out_chllers[i][4].value_write = supervisor.setpoint_output[i];
									action_write[i].write_sp = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][4].updated_values
											- var_out_chllers[i][4].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][4].namevar);
									}
								}
							}
						}
						if (!action_write[i].write_sp_lim) {
							if (var_out_chllers[i][5].defined) {
								if (var_out_chllers[i][5].values != supervisor.setpoint_limit_capacity[i]) {
									var_out_chllers[i][5].value_write = supervisor.setpoint_limit_capacity[i];
									action_write[i].write_sp_lim = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][5].updated_values
											- var_out_chllers[i][5].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][5].namevar);
									}
								}
							}
						}
					}
				}
			}
			if (write_x) {
				relinguish = true;
				write_chillers = true;
			}
		} catch (RuntimeException e) {
		}
	}

	void checkcom() {
		try {
			for (int i = 0; i < amount_chillers; i++) {
				// Uses the chiller's own communication-error point when it is defined, and
				// otherwise the locally tracked error count.
				if (var_in_chllers[i][8].defined) {
					supervisor.errorcom[i] = (byte) var_in_chllers[i][8].values;
				} else {
					supervisor.errorcom[i] = error_chiller[i];
				}
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Forces stopped chillers back on when they are excluded from sequencing or control is
	 * disabled. It skips chillers under maintenance and chillers without a run point.
	 */
	void Lock_Chillers_ON() {
		try {
			for (int i = 0; i < supervisor.cant_chiller; i++) {
				if (supervisor.accion_chiller[i] == 0) {
					if (defined_run[i]) {
						if (supervisor.Hab_SC[i] == 0 || !supervisor.Hab_Control) {
							if (supervisor.manten[i] == 0) {
								if (supervisor.accion_chiller[i] == 0) {
									supervisor.accion_chiller[i] = 1;
									action_write[i].manual_on = 1;
									action_write[i].write_on = true;
									action_write[i].is_manual_on = false;
									write_command = true;
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
		}
	}

    // Re-sends the run command when the run feedback disagrees with the commanded action for Wait_FB cycles.
    void check_enable() {
        try {
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                // Units in maintenance, and units with no run point defined, are skipped and keep
                // their counter as it was.
                if (supervisor.manten[i] == 0 && (defined_run[i])) {

                    // The counter grows only while the feedback disagrees with the command, for
                    // example run_enable is 0 while the action is 1. Any agreement resets it to 0,
                    // so a re-send needs Wait_FB mismatches in a row.
                    if (run_enable[i] == 0 && supervisor.accion_chiller[i] == 1) {
                        time_diff[i]++;
                        if (time_diff[i] >= supervisor.Wait_FB) {
                            action_write[i].write_on = true;
                            action_write[i].is_manual_on = false;
                            write_command = true;
                            time_diff[i] = 0;
                        }
                    } else {
                        if (run_enable[i] != 0 && supervisor.accion_chiller[i] == 0) {
                            time_diff[i]++;
                            if (time_diff[i] >= supervisor.Wait_FB) {
                                action_write[i].write_on = true;
                                action_write[i].is_manual_on = false;
                                write_command = true;
                                time_diff[i] = 0;
                            }
                        } else {
                            time_diff[i] = 0;


                        }
                    }
                }
            }
        }
        catch (RuntimeException error)
        {

        }
    }

    void update_supervisor() {
        try {
            float Prom_Space;
            float Max_Space;
            for (int i = 0; i < amount_chillers; i++) {
                float cap = 0;
                float c_cap = 0;


                if (var_in_chllers[i][8].defined) {
                    supervisor.errorcom[i] = (byte) var_in_chllers[i][8].values;
                } else {
                    supervisor.errorcom[i] = error_chiller[i];
                }

                if (var_in_chllers[i][0].defined) {
                    supervisor.temp_ent[i] = var_in_chllers[i][0].values;
                } else {
                    supervisor.temp_ent[i] = 0.0f;
                }

                if (var_in_chllers[i][1].defined) {
                    supervisor.temp_sal[i] = var_in_chllers[i][1].values;
                } else {
                    supervisor.temp_sal[i] = 0.0f;
                }

                if (var_in_chllers[i][6].defined) {
                    supervisor.temp_SP[i] = var_in_chllers[i][6].values;
                } else {
                    supervisor.temp_SP[i] = 0.0f;
                }

                if (var_in_chllers[i][4].defined) {
                    supervisor.Capacidad_Act[i] = var_in_chllers[i][4].values;
                    is_capacity[i] = true;
                } else {

                    // No capacity point: average the weighted compressor points instead
                    if (var_in_chllers[i][12].defined) {
                        cap = cap + var_in_chllers[i][12].values * compressor_factor[i][0];
                        c_cap++;
                    }

                    if (var_in_chllers[i][13].defined) {
                        cap = cap + var_in_chllers[i][13].values * compressor_factor[i][1];
                        c_cap++;
                    }

                    if (var_in_chllers[i][14].defined) {
                        cap = cap + var_in_chllers[i][14].values * compressor_factor[i][2];
                        c_cap++;
                    }

                    if (var_in_chllers[i][15].defined) {
                        cap = cap + var_in_chllers[i][15].values * compressor_factor[i][3];
                        c_cap++;
                    }

                    // c_cap counts the defined compressor points, so the capacity is their mean,
                    // not their sum. Example: points 80 and 60, both with factor 1, give 140 / 2 =
                    // 70. When no point is defined the result is 0 and is_capacity stays as it
                    // was.
                    if (c_cap > 0.1) {
                        supervisor.Capacidad_Act[i] = cap / c_cap;
                        is_capacity[i] = true;
                    } else {
                        supervisor.Capacidad_Act[i] = 0;
                    }
                }


                // Any capacity under 10 is treated as zero. The run state below depends on this,
                // since a unit counts as running only above 10.
                if (supervisor.Capacidad_Act[i] < 10) {
                    supervisor.Capacidad_Act[i] = 0;
                }

                // first_cap holds only on the first pass and is cleared after the loop, so
                // prom_cap is seeded from a single reading. Example: 250 of a maximum of 500 gives
                // 50 (percent). With no usable maximum the raw capacity is kept.
                if (first_cap) {

                    if (supervisor.Max_Capacidad[i] > 0.1f) {
                        prom_cap[i] = supervisor.Capacidad_Act[i] * 100f / supervisor.Max_Capacidad[i];
                    } else {
                        prom_cap[i] = supervisor.Capacidad_Act[i];
                    }
                }


                if (var_in_chllers[i][16].defined) {
                    supervisor.active_limit_capacity[i] = var_in_chllers[i][16].values;
                } else {
                    supervisor.active_limit_capacity[i] = 0;
                }


                if (var_in_chllers[i][5].defined) {
                    // val_voltage selects how point 5 is read. At 10 or more it is a current, and
                    // the three-phase power is I*V*pf*1.73/1000. Example: 100 * 460 * 0.9 * 1.73 /
                    // 1000 is about 71.6. From 5 to below 10 the value is divided by 1000. Below 5
                    // it is used as it is.
                    if (val_voltage >= 10) {
                        supervisor.consumos[i] = var_in_chllers[i][5].values * val_voltage * val_factor * 1.73f / 1000f;
                    } else {
                        if (val_voltage >= 5) {
                            supervisor.consumos[i] = var_in_chllers[i][5].values / 1000f;
                        } else {
                            supervisor.consumos[i] = var_in_chllers[i][5].values;
                        }
                    }
                } else {
                    supervisor.consumos[i] = 0;
                }


                if (var_in_chllers[i][9].defined) {
                    supervisor.temp_ent_cond[i] = var_in_chllers[i][9].values;
                } else {
                    supervisor.temp_ent_cond[i] = 0;
                }

                if (var_in_chllers[i][10].defined) {
                    supervisor.temp_sal_cond[i] = var_in_chllers[i][10].values;
                } else {
                    supervisor.temp_sal_cond[i] = 0;
                }

                {
                    if (var_in_chllers[i][2].defined) {

                        int v_sta = supervisor.estado_chiller[i];
                        int sta = (int) var_in_chllers[i][2].values;


                        // A negative sta_on or sta_off means that code is not configured. If both
                        // are set, a value matching neither keeps the previous state. If only one
                        // is set, any other value means the opposite state. If both are negative,
                        // the previous state is kept.
                        if (sta_on >= 0 && sta_off >= 0) {
                            if (sta == sta_on) {
                                v_sta = 1;
                            } else if (sta == sta_off) {
                                v_sta = 0;
                            }
                        } else if (sta_on >= 0 && sta_off < 0) {
                            if (sta == sta_on) {
                                v_sta = 1;
                            } else {
                                v_sta = 0;
                            }
                        } else if (sta_on < 0 && sta_off >= 0) {
                            if (sta == sta_off) {
                                v_sta = 0;
                            } else {
                                v_sta = 1;
                            }
                        }

                        supervisor.estado_chiller[i] = (byte) v_sta;

                        // The capacity test then overrides the decoded status in every case. Only
                        // the capacity above 10 decides estado_chiller, whether or not point 2 is
                        // defined.
                        if (supervisor.Capacidad_Act[i] > 10) {
                            supervisor.estado_chiller[i] = 1;
                        } else {
                            supervisor.estado_chiller[i] = 0;
                        }


                    } else {
                        if (supervisor.Capacidad_Act[i] > 10) {
                            supervisor.estado_chiller[i] = 1;
                        } else {
                            supervisor.estado_chiller[i] = 0;
                        }
                    }
                }

                // The read-back of commands and setpoints runs only once after read_writes_sup is
                // set. It is cleared after the loop, so later passes keep the supervisor's own
                // values.
                if (read_writes_sup) {
                    // The commanded action is synced to the observed state, so check_enable does
                    // not re-send a command right after a read-back.
                    supervisor.accion_chiller[i] = supervisor.estado_chiller[i];

                    if (var_out_chllers[i][0].defined) {
                        supervisor.setpoint_output[i] = var_out_chllers[i][0].values;
                    } else
                    {
                        if (var_out_chllers[i][4].defined) {
                            supervisor.setpoint_output[i] = var_out_chllers[i][4].values;
                        } else {
                            // When neither setpoint output is defined, the chiller falls back to
                            // the plant setpoint supervisor.setpoint_control[0].
                            supervisor.setpoint_output[i] = supervisor.setpoint_control[0];
                        }
                    }


                    if (var_out_chllers[i][5].defined) {
                        supervisor.setpoint_limit_capacity[i] = var_out_chllers[i][5].values;
                    } else {
                        supervisor.setpoint_limit_capacity[i] = 100;
                    }

                }


                if (var_in_chllers[i][3].defined) {
                    int v_sta = supervisor.falla_chiller[i];
                    int sta = (int) var_in_chllers[i][3].values;


                    // The alarm code follows the same rules as the status decoding, using ala_on
                    // and ala_off in place of sta_on and sta_off.
                    if (ala_on >= 0 && ala_off >= 0) {
                        if (sta == ala_on) {
                            v_sta = 1;
                        } else if (sta == ala_off) {
                            v_sta = 0;
                        }
                    } else if (ala_on >= 0 && ala_off < 0) {
                        if (sta == ala_on) {
                            v_sta = 1;
                        } else {
                            v_sta = 0;
                        }
                    } else if (ala_on < 0 && ala_off >= 0) {
                        if (sta == ala_off) {
                            v_sta = 0;
                        } else {
                            v_sta = 1;
                        }
                    }
                    supervisor.falla_chiller[i] = (byte) v_sta;
                } else {
                    supervisor.falla_chiller[i] = 0;
                }


                if (var_in_chllers[i][7].defined) {
                    supervisor.bomba_chiller[i] = (byte) var_in_chllers[i][7].values;
                } else {
                    supervisor.bomba_chiller[i] = 0;
                }


                if (var_in_chllers[i][11].defined) {
                    supervisor.cond_chiller[i] = (byte) var_in_chllers[i][11].values;
                } else {
                    supervisor.cond_chiller[i] = 0;
                }

            }

            first_cap = false;

            read_writes_sup = false;


            // Outside air: local sensor first, then web weather, else the compensation value
            if (var_SPV_chllers[1].defined && (local_temp)) {
                // A rejected reading leaves temp_amb unchanged rather than falling back to another
                // source. The offset is applied only to the local sensor.
                if (accept_value_OA(var_SPV_chllers[1].values)) {
                    supervisor.temp_amb = var_SPV_chllers[1].values + offset_oa;
                    promedia_oa();
                }

            } else {
                // When local_temp is off or the local point is undefined, the web value is used
                // only if a city is set and the weather is available. Otherwise temp_amb takes
                // temp_comp[0] directly, and neither accept_value_OA nor promedia_oa is applied.
                if (!city.equals("") && weather_available) {
                    if (accept_value_OA(temp_web)) {
                        supervisor.temp_amb = temp_web;
                        promedia_oa();
                    }

                } else {
                    supervisor.temp_amb = supervisor.temp_comp[0];
                }
            }

            if (var_SPV_chllers[2].defined) {
                humidity_defined = true;
                supervisor.val_hum = var_SPV_chllers[2].values;
            } else {
                supervisor.val_hum = 0;
            }
            Prom_Space = 0;
            Max_Space = 0;
            int contador = 0;

            // Points 3 to 10 map to zones 0 to 7. The maximum starts at 0, so if every defined
            // zone is at or below 0 the maximum stays 0. Example: zones at 22 and 26 give an
            // average of 24 and a maximum of 26.
            for (int i = 3; i < 11; i++) {
                if (var_SPV_chllers[i].defined) {
                    space_temp_defined = true;
                    supervisor.temp_zonas[i - 3] = var_SPV_chllers[i].values;
                    if (supervisor.temp_zonas[i - 3] > Max_Space) {
                        Max_Space = supervisor.temp_zonas[i - 3];
                    }
                    Prom_Space += supervisor.temp_zonas[i - 3];
                    contador++;


                } else {
                    supervisor.temp_zonas[i - 3] = 0.0f;
                }

            }

            if (contador > 0) {
                Prom_Space = Prom_Space / contador;
            }

            // A space_control_mode above 0 controls on the zone average. Otherwise it controls on
            // the warmest zone.
            if (supervisor.space_control_mode > 0) {
                supervisor.val_space = Prom_Space;
            } else {
                supervisor.val_space = Max_Space;
            }


            // The mixed temperature is read from the sequence point only when Is_prom is false.
            if (!supervisor.Is_prom && var_seq_chllers[1].defined) {
                supervisor.Temp_mezcla = var_seq_chllers[1].values;
            }

            // The plant start is taken from the sequence point only when it reports no error.
            if (plant_control && (var_seq_chllers[0].defined) && (var_seq_chllers[0].error == 0)) {
                supervisor.start_plant = (byte) var_seq_chllers[0].values;
            }
            analize_timers_plant();

        } catch (Exception e)
        {

        }

        // This runs even after a caught exception, so the BACnet server is always refreshed with
        // whatever values are current.
        update_bacnet_server();

    }


    static String get_ip() {

        String ad = Utils.getIPAddressLAN(true);

        // The LAN address is preferred, and the general address is used only when the LAN lookup
        // is blank.
        if (ad.trim().equals("")) {
            ad = Utils.getIPAddress(true);
        }


        return ad;

    }

    /**
     * Builds the supervisor state as one comma-separated JSON array whose meaning is purely
     * positional, so any field added, removed or moved here must change in the same order on every
     * reader. The web variant (is_web) inserts extra fields, so both layouts shift independently.
     */
    static String prepare_JSON_SUP_chiller(Boolean is_web,int id){

        // Any exception below is swallowed and the text built so far is returned, so a caller can
        // get a truncated array without the closing bracket.
        String JSON_SUP_CHIILERS="";
        try {

            if(is_web) {
                // Both layouts begin with the tag 33; only the web one follows it with the
                // caller's id.
                JSON_SUP_CHIILERS="[33,";
                JSON_SUP_CHIILERS+=id+",";
            }else
                JSON_SUP_CHIILERS="[33,";

            JSON_SUP_CHIILERS+=(int)supervisor.cant_chiller+",";

            // Every per-chiller array is read at indices 0..3, so it must hold at least four
            // entries or the method stops early with a partial string.
            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.errorcom[i]+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_comp[0])+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_comp[1])+",";


                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_control[0])+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_control[1])+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.bm)+",";

            if(supervisor.Hab_SPV)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_output[i])+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.SP_Control)+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_amb)+",";

            if(supervisor.Is_prom)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Max_Capacidad[i]+",";
            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Hab_Promedio[i]+",";
            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Secuencia[i]+",";

            if(supervisor.override_sec)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=supervisor.Wait_FB+",";
            JSON_SUP_CHIILERS+=supervisor.Time_Rot+",";

            if(supervisor.Hab_Control)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";


            for(int i=0; i<3; i++) 		JSON_SUP_CHIILERS+=formatter.format(supervisor.Val_SPTN_Mezcla[i])+",";
                JSON_SUP_CHIILERS+=supervisor.Hora_Rot+",";
                JSON_SUP_CHIILERS+=(int)supervisor.Porc_Subida+",";

                JSON_SUP_CHIILERS+=(int)supervisor.Porc_Bajada+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Banda_S)+",";

                JSON_SUP_CHIILERS+=supervisor.Demora_ON_OFF+",";
                JSON_SUP_CHIILERS+=supervisor.tiempo_check+",";

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=(int)supervisor.Hab_SC[i]+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Temp_mezcla)+",";

            for(int i=0; i<4; i++)	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_ent[i])+",";
            for(int i=0; i<4; i++)	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_sal[i])+",";
            for(int i=0; i<4; i++)        JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_SP[i])+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.prom_sp)+",";



            JSON_SUP_CHIILERS+=supervisor.Hour_Count+",";
            for(int i=0; i<4;i++) JSON_SUP_CHIILERS+=(int)supervisor.sec_actual[i]+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.cap_cal[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Capacidad_Act[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.accion_chiller[i]+",";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.falla_chiller[i]+",";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.estado_chiller[i]+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_ent_cond[i])+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_sal_cond[i])+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=(int)supervisor.bomba_chiller[i]+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=(int)supervisor.cond_chiller[i]+",";

            // This constant exists only in the web layout, so every later field sits one position
            // further on for web readers.
            if(is_web)
                JSON_SUP_CHIILERS+=formatter.format(6.64f)+",";	//valor fijo enviado solo a la web

            JSON_SUP_CHIILERS+=(int)supervisor.D_ON_OFF+",";
            JSON_SUP_CHIILERS+=(int)supervisor.errores+",";

            // Both branches send start_plant; the web branch then appends the local date and time.
            if(!is_web)
                JSON_SUP_CHIILERS+=(int)supervisor.start_plant+",";
            else{
                JSON_SUP_CHIILERS+=(int)supervisor.start_plant+",";


                // Calendar.getInstance() uses the device's default time zone and locale.
                final Calendar c = Calendar.getInstance();

                // Calendar months are zero-based, so 1 is added: January is sent as 1, not 0.
                JSON_SUP_CHIILERS+=		c.get(Calendar.YEAR)+","+
                        (c.get(Calendar.MONTH) + 1)+","+
                        c.get(Calendar.DAY_OF_MONTH)+",";
                JSON_SUP_CHIILERS+=		c.get(Calendar.HOUR_OF_DAY)+","+
                        c.get(Calendar.MINUTE)+","+
                        c.get(Calendar.SECOND)+",";

            }
            JSON_SUP_CHIILERS+=formatter3.format(supervisor.sp_var)+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_space)+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.lim_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.lim_space)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.bm_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.bm_space)+",";

            JSON_SUP_CHIILERS+=(int)supervisor.hab_hum+",";
            JSON_SUP_CHIILERS+=(int)supervisor.hab_space+",";

            JSON_SUP_CHIILERS+=(int)evaluation+",";

            // The same slot carries refresh_hab for the local screen but the makelog flag (1 or 0)
            // for the web.
            if(!is_web)JSON_SUP_CHIILERS+=(int)refresh_hab+",";
            else
            {
                if(SerialModbus.makelog)JSON_SUP_CHIILERS+="1,";
                else JSON_SUP_CHIILERS+="0,";
            }

            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_winter)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.limit_winter)+",";
            JSON_SUP_CHIILERS+=(int)supervisor.space_control_mode+",";

            for(int i=0; i<8; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_zonas[i])+",";

            // The local layout sends only the four consumption values. The web layout first sends
            // the four chiller numbers, then the consumptions, license, MAC and IP.
            if(!is_web)for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.consumos[i])+",";
            else {

                for(int i=0; i<4; i++)
                    JSON_SUP_CHIILERS+=formatter.format(chillers_numbers[i])+",";

                for(int i=0; i<4; i++)
                    JSON_SUP_CHIILERS+=formatter.format(supervisor.consumos[i])+",";

                JSON_SUP_CHIILERS+=Optimizer.saved_license+",";
                // If wlan0 reports an empty address, the eth0 address is sent instead. Either can
                // still come back empty, which leaves an empty field between commas.
                String mac= Utils.getMACAddress("wlan0").trim();
                if(mac.trim().equals(""))mac=Utils.getMACAddress("eth0").trim();			//attach mac address and IP
                JSON_SUP_CHIILERS+=mac+",";
                JSON_SUP_CHIILERS+=get_ip()+",";
            }

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=(int)supervisor.manten[i]+",";
            JSON_SUP_CHIILERS+=Optimizer.running_hours+",";

            // sp_capacity and the unformatted floats use Float.toString, not the two-decimal
            // formatter, so they may carry more digits or exponent notation.
            JSON_SUP_CHIILERS+=sp_capacity+",";
            JSON_SUP_CHIILERS+=supervisor.capacity_control+",";
            JSON_SUP_CHIILERS+=supervisor.capacity_time+",";
            for(int i=0; i<4; i++) JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_limit_capacity[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.active_limit_capacity[i])+",";
            if(supervisor.enable_limit_capacity)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";



            JSON_SUP_CHIILERS+=supervisor.time_phase1+",";
            JSON_SUP_CHIILERS+=supervisor.time_phase2+",";
            JSON_SUP_CHIILERS+=supervisor.time_stopped+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.capacity_phase1)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.capacity_phase2)+",";
            // The unit flag is 1 for Fahrenheit and 2 otherwise, never 0.
            if(isFahrenheit)
                JSON_SUP_CHIILERS+="1,";
            else
                JSON_SUP_CHIILERS+="2,";

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.ton_ref_max[i])+",";
            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.cal_ton_ref[i])+",";
            JSON_SUP_CHIILERS+=supervisor.time_on_cap+",";
            JSON_SUP_CHIILERS+=supervisor.time_off_cap+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.min_sp_start)+",";

            if(is_on_timer)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=(int)write_priority+",";
            if(range_enabled)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=formatter.format(max_tem_range)+",";
            JSON_SUP_CHIILERS+=formatter.format(min_tem_range)+",";
            // The array is closed here. Everything after this point changes state but adds nothing
            // to the returned text.
            JSON_SUP_CHIILERS+=days_count+"]";

            // This runs only when the whole string was built without an exception. It copies
            // values into updated_values for slots 0, 1, 2, 4 and 5 of each defined chiller.
            // amount_chillers must not exceed the rows of var_out_chllers.
            for(int i=0;i<amount_chillers;i++){	//shift all the values of the site parameters

                if(var_out_chllers[i][0].defined)	var_out_chllers[i][0].updated_values = var_out_chllers[i][0].values;
                if(var_out_chllers[i][1].defined)	var_out_chllers[i][1].updated_values = var_out_chllers[i][1].values;
                if(var_out_chllers[i][2].defined)	var_out_chllers[i][2].updated_values = var_out_chllers[i][2].values;
                if(var_out_chllers[i][4].defined)	var_out_chllers[i][4].updated_values = var_out_chllers[i][4].values;
                if(var_out_chllers[i][5].defined)	var_out_chllers[i][5].updated_values = var_out_chllers[i][5].values;

            }
        }
        catch(IllegalArgumentException e){} catch(ArrayIndexOutOfBoundsException e){	}
        catch (Exception e) {		}
        return JSON_SUP_CHIILERS;
    }

    //+++++++++++++ write the supervisor commands into FILE_COMMAND ++++++++++++++++++++
    void write_commands()
    {
        DataOutputStream out ;

        try {
            // FileOutputStream truncates the existing file, so a failure part-way through leaves a
            // shortened command file.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_COMMAND.toString())));

            try {

                // Cleared before writing so the command variables are released for saving again.
                this.save_command=false;	//desbloquea el uso de variables para grabado

                this.init_combination();

                // A pending server_update suppresses exactly one Bacnet update. The flag is reset
                // either way, so the next call updates again.
                if(this.server_update==false)this.update_bacnet_server();
                this.server_update=false;
                // The file is a fixed binary sequence with no field tags or version. Whatever
                // reads FILE_COMMAND must read the same types in exactly this order, so insert new
                // fields only at the end.
                out.writeFloat(this.supervisor.temp_comp[0]);
                out.writeFloat(this.supervisor.temp_comp[1]);
                out.writeFloat(this.supervisor.setpoint_control[0]);
                out.writeFloat(this.supervisor.setpoint_control[1]);
                out.writeFloat(this.supervisor.bm);
                out.writeBoolean(this.supervisor.Hab_SPV);
                out.writeBoolean(this.supervisor.Is_prom);
                // writeByte keeps only the low 8 bits of its argument.
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Max_Capacidad[i]);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Hab_Promedio[i]);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Secuencia[i]);
                out.writeBoolean(this.supervisor.override_sec);
                out.writeInt(this.supervisor.Wait_FB);
                out.writeInt(this.supervisor.Time_Rot);
                out.writeBoolean(this.supervisor.Hab_Control);
                for(int i=0;i<3;i++)   out.writeFloat(this.supervisor.Val_SPTN_Mezcla[i]);
                out.writeInt(this.supervisor.Hora_Rot);
                out.writeByte(this.supervisor.Porc_Subida);
                out.writeByte(this.supervisor.Porc_Bajada);
                out.writeFloat(this.supervisor.Banda_S);
                out.writeInt(this.supervisor.Demora_ON_OFF);
                out.writeInt(this.supervisor.tiempo_check);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Hab_SC[i]);
                // sp_var is written here but appears much later in the JSON array; file order and
                // JSON order are independent.
                out.writeFloat(this.supervisor.sp_var);
                out.writeFloat(this.supervisor.lim_hum);
                out.writeFloat(this.supervisor.lim_space);
                out.writeFloat(this.supervisor.bm_hum);
                out.writeFloat(this.supervisor.bm_space);
                out.writeByte(this.supervisor.hab_hum);
                out.writeByte(this.supervisor.hab_space);
                out.writeFloat(this.supervisor.limit_winter);
                out.writeByte(this.supervisor.space_control_mode);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.manten[i]); //mantenimiento

                out.writeInt(this.supervisor.capacity_time);				//tiempo
                out.writeFloat(this.supervisor.capacity_control);		//sp del limitador de capacidad
                out.writeBoolean(this.supervisor.enable_limit_capacity);//enable de controlador de capacidad
                for(int i=0; i<4; i++)out.writeFloat(this.supervisor.setpoint_limit_capacity[i]);			//set point de capacidad para ejecucion

                out.writeInt(this.supervisor.time_phase1);		//tiempo
                out.writeInt(this.supervisor.time_phase2);		//tiempo
                out.writeInt(this.supervisor.time_stopped);	    //tiempo detenido
                out.writeFloat(this.supervisor.capacity_phase1);
                out.writeFloat(this.supervisor.capacity_phase2);

                // These are static settings rather than supervisor fields, but they are still part
                // of the same byte sequence.
                out.writeBoolean(this.is_on_timer);	//habilita el tiempo ON OFF general o para GCOP
                for(int i=0; i<4; i++)out.writeFloat(this.supervisor.ton_ref_max[i]);		//toneladas de ref para los chillers
                out.writeInt(this.supervisor.time_on_cap);
                out.writeInt(this.supervisor.time_off_cap);
                out.writeFloat(this.supervisor.min_sp_start);						//setpoint minimo para activar el sistema

                out.writeBoolean(this.range_enabled);

                }
            catch (IOException e) {	SerialModbus.put_errors("Error saving Commands");	}
            catch (Exception e) {SerialModbus.put_errors("Error saving Commands");}
            finally{	 out.close();	}
        } catch (FileNotFoundException e) {SerialModbus.put_errors("Error trying to write Commands file");}
        catch (Exception e) {SerialModbus.put_errors("Error trying to write Commands file");}
    }
	
	//Reads the supervisor configuration from the commands file
	static void read_commands(){
		DataInputStream in=null;
		try{
			if(FILE_COMMAND.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_COMMAND.toString())));
				try{
					//Mandatory values: on failure nothing else is read
					try{
						supervisor.temp_comp[0]=in.readFloat();
						supervisor.temp_comp[1]=in.readFloat();
						supervisor.setpoint_control[0]=in.readFloat();
						supervisor.setpoint_control[1]=in.readFloat();
						supervisor.bm=in.readFloat();
						first_bm=true;
						supervisor.Hab_SPV=in.readBoolean();
						supervisor.Is_prom=in.readBoolean();
						for (int i=0;i<4;i++){
							supervisor.Max_Capacidad[i]=in.readByte();
						}
						for (int i=0;i<4;i++){
							supervisor.Hab_Promedio[i]=in.readByte();
						}
						for (int i=0;i<4;i++){
							supervisor.Secuencia[i]=in.readByte();
						}
						supervisor.override_sec=in.readBoolean();
						supervisor.Wait_FB=in.readInt();
						supervisor.Time_Rot=in.readInt();
						supervisor.Hab_Control=in.readBoolean();
						for (int i=0;i<3;i++){
							supervisor.Val_SPTN_Mezcla[i]=in.readFloat();
						}
						supervisor.Hora_Rot=in.readInt();
						supervisor.Porc_Subida=in.readByte();
						supervisor.Porc_Bajada=in.readByte();
						supervisor.Banda_S=in.readFloat();
						supervisor.Demora_ON_OFF=in.readInt();
						supervisor.tiempo_check=in.readInt();
						for (int i=0;i<4;i++){
							supervisor.Hab_SC[i]=in.readByte();
						}
					}catch (IOException e) {
						SerialModbus.put_errors("Error reading Config");
						return;
					}catch (Exception e) {
						SerialModbus.put_errors("Error reading Config");
						return;
					}
					//Optional values: missing ones keep their current value
					try{
						supervisor.sp_var=in.readFloat();
						supervisor.lim_hum=in.readFloat();
						supervisor.lim_space=in.readFloat();
						supervisor.bm_hum=in.readFloat();
						supervisor.bm_space=in.readFloat();
						supervisor.hab_hum=in.readByte();
						supervisor.hab_space=in.readByte();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.limit_winter=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.space_control_mode=in.readByte();
					}catch (IOException e) {}
					catch (Exception e) {}
					// A missing maintenance byte stops the loop; earlier entries stay read and
					// later ones unchanged.
					for (int i=0;i<4;i++){
						try{
							supervisor.manten[i]=in.readByte();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						supervisor.capacity_time=in.readInt();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.capacity_control=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						supervisor.enable_limit_capacity=in.readBoolean();
						for (int i=0;i<4;i++){
							supervisor.setpoint_limit_capacity[i]=in.readFloat();
						}
						supervisor.time_phase1=in.readInt();
						supervisor.time_phase2=in.readInt();
						supervisor.time_stopped=in.readInt();
						supervisor.capacity_phase1=in.readFloat();
						supervisor.capacity_phase2=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						is_on_timer=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						for (int i=0;i<4;i++){
							supervisor.ton_ref_max[i]=in.readFloat();
						}
						supervisor.time_on_cap=in.readInt();
						supervisor.time_off_cap=in.readInt();
						supervisor.min_sp_start=in.readFloat();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						range_enabled=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
				}finally{
					in.close();
				}
			}
		}catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error reading Config, searching File");
		}catch (Exception e) {
			SerialModbus.put_errors("Error reading Config, searching File");
		}
	}
	
	void Optimizer_Task(){
		// Reentry guard: if a call arrives while one is still running, it returns without doing
		// anything.
		if (!insideoptimizer){
			insideoptimizer=true;
			try {	
				
				if (haydatos_chiller){
					// mutlisten is held across update, evaluation and write so no other user of
					// the SerialModbus lock runs in between. Both catch branches release it, even
					// when acquire itself was interrupted.
					SerialModbus.mutlisten.acquire();
					update_supervisor();
					
					//Takes the configured bm on the first run
					if (first_bm){
						first_bm=false;
						current_bm=supervisor.bm;
					}
					one_second();
					
					Lock_Chillers_ON();	
					
					if (write_command){
						//Write selected parameters
						update_supervisor_write();
					}
					
					SerialModbus.mutlisten.release();
				}
				else{
					checkcom();
				}
			} catch (InterruptedException e) {
				SerialModbus.put_errors("Error Optimization task");
				SerialModbus.mutlisten.release();
			} catch (Exception e) {
				SerialModbus.put_errors("Error Optimization task");
				SerialModbus.mutlisten.release();
			} 
			insideoptimizer=false;
		}
	}

	//Replaces the last path segment of url with endurl
	private static String root_url(String url,String endurl){
		String urlendpoint="";
		 int index=0;
		try{
			if (!url.equals("")) {
				for (int i=url.length()-1;i>=0;i--){if (url.charAt(i)=='/'){index=i+1;break;}}
				urlendpoint=url.substring(0, index)+endurl;
			}
		}
		catch (Exception e) {}
		return urlendpoint;
	}

	static void set_main_url(){
		//Set network Url
		urls_gcop[0].address=root_url(web_url_chiller,"api_data.php");
		urls_gcop[0].wn_address=root_url(web_url_chiller,"api_historic.php");
		urls_gcop[0].username=user_id_chiller;
		//Url to check user command
		url_command_check=root_url(urls_gcop[0].address,"api_commander_check.php");
		//Url to Send User command
		url_user_command=root_url(urls_gcop[0].address,"api_user_commander.php");
	}

	static void prepare_urls(){
		//Set network Url
		urls_gcop[0].address=root_url(web_url_chiller,"api_data.php");
		urls_gcop[0].wn_address=root_url(web_url_chiller,"api_historic.php");
		urls_gcop[0].username=user_id_chiller;
		//Url to check user command
		url_command_check=root_url(urls_gcop[0].address,"api_commander_check.php");
		//Url to Send User command
		url_user_command=root_url(urls_gcop[0].address,"api_user_commander.php");
		// Entry 0 always comes from the chiller url; the file fills entries 1 to 4 at most,
		// matching the size of urls_gcop.
		cant_urls_gcop=1;
		try {
			FileReader arq=null; 
			String line=null;
			//Url assigned by supervisor file 
			if(FILE_URLS_GCOP.exists()){
					arq= new FileReader(FILE_URLS_GCOP); 
					BufferedReader lerArq= new BufferedReader(arq); 
					try {
						// The file holds pairs of lines: a url, then a numeric user id.
						// cant_urls_gcop counts an entry once its url is read, even if the user
						// line is missing.
						for (int i=1;i<5;i++){
							 line = lerArq.readLine(); // lê a linha da url
							// a variável "line" recebe o valor "null" quando o processo
							// de repetição atingir o final do arquivo texto
							if (line!=null) {
								cant_urls_gcop=i+1;
								urls_gcop[i].address=root_url(line,"api_data.php");
								urls_gcop[i].wn_address=root_url(line,"api_historic.php");
								line = lerArq.readLine(); // lê a linha do usuário
							}
							else return;
							// A user line that is not an integer makes parseInt throw; reading
							// stops, but the entry already counts.
							if (line!=null) urls_gcop[i].username=Integer.parseInt(line);
							else return;
						}
					} catch (IOException e) {
						SerialModbus.put_errors("Error reading urls file");
					} catch (Exception e) {
						SerialModbus.put_errors("Error reading urls file");
					} finally{
						lerArq.close();
					}			
			}
		} catch (FileNotFoundException e) {
			SerialModbus.put_errors("Error searching urls file");
		} catch (Exception e) {
	        SerialModbus.put_errors("Error searching urls file");
	    }
	
	}

	//Reads File of Range Of Temperature
	static void read_range_values(){
		DataInputStream in=null;
		try{
			if(FILE_RANGE_TEMP.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_RANGE_TEMP.toString())));	
				try{
						max_tem_range=in.readFloat();
						min_tem_range=in.readFloat();
						last_dow=in.readInt();
						days_count=in.readInt();
				} catch (IOException e) {
				} catch (Exception e) {
				}finally{
					in.close();
				}
			}	
		} catch (IllegalArgumentException e) {
	    } catch (FileNotFoundException e) {
		} catch (Exception e) {	}
	}
	
	static void write_range_values(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_RANGE_TEMP.toString())));
			try{
				out.writeFloat(max_tem_range);
				out.writeFloat(min_tem_range);
				out.writeInt(last_dow);
				out.writeInt(days_count);
				save_range=false;
			}catch (IOException e) {
			}catch (Exception e) {}
			finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {}
	}
	
	//Function to check it's online
	static boolean is_online(){
		boolean result=false;
		ConnectivityManager cm = (ConnectivityManager)bn_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		 // No active network means offline; connecting counts as online.
		 if (activeNetwork!=null){
				if (activeNetwork.isConnectedOrConnecting()){
					result=true;
				}
				else{
					result=false;
				}
		}
		return result;
	}
	
	//Reads last values archive
	static void read_lastvalues(){
		DataInputStream in=null;
		try{
			// Defaults to now when the file is absent or short; web_date defaults to 0.
			Calendar cal = Calendar.getInstance();
			varnow=cal.getTimeInMillis();
			varweb=cal.getTimeInMillis();
			web_date=0;
			if(FILE_LASTVALUES.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_LASTVALUES.toString())));	
				try{
					try{
						varnow=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						hay_rotacion=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					for (int i=0;i<4;i++){
						try{
							supervisor.sec_actual[i]=in.readByte();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						varweb=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					
					// Status and off time are stored as pairs per chiller; the order must match
					// write_lastvalues.
					for (int i=0;i<4;i++){
						try{
							current_status[i]=in.readByte();
							time_off_chiller[i]=in.readLong();
						}catch (IOException e) {break;}
						catch (Exception e) {break;}
					}
					try{
						spv_enabed=in.readBoolean();
						caplim_enabed=in.readBoolean();
						sec_enabed=in.readBoolean();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						web_date=in.readLong();
					}catch (IOException e) {}
					catch (Exception e) {}
					try{
						back_is_on_timer=in.readBoolean();
					}catch (IOException e) {
					}catch (Exception e) {	}
					
					
				}finally{
					in.close();
				}
				}	
			} catch (IllegalArgumentException e) {
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}
	}
	
	static void read_evaluation(){
		DataInputStream in=null;
		try{
			if(FILE_EVALUATION.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_EVALUATION.toString())));	
				try{ 
					evaluation=in.readByte();
				} catch (IOException e) {
					// An unreadable evaluation file falls back to 1, the same as the field's
					// initial value.
					evaluation=1;
				} catch (Exception e) {
					evaluation=1;
				}finally{
					in.close();
				}
			}	
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}	
	}
	
	public static void write_evaluation(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_EVALUATION.toString())));
			 try{
				 out.writeByte(evaluation);
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
				 // Unlike write_lastvalues, the flag is cleared in finally, so it is cleared even
				 // when the write failed.
				 save_evaluation=false;
			 }
		 }catch (FileNotFoundException e) {}
		 catch (Exception e) {}
	}
	
	/**
	 * Field order must match read_lastvalues exactly, since the file has no tags.
	 */
	static void write_lastvalues(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_LASTVALUES.toString())));
			 try{
				out.writeLong(varnow);
				out.writeBoolean(hay_rotacion);
				for (int i=0;i<4;i++){
					out.writeByte(supervisor.sec_actual[i]);
				}
				out.writeLong(varweb);
				for (int i=0;i<4;i++){
					out.writeByte(current_status[i]);
					out.writeLong(time_off_chiller[i]);
				}
				out.writeBoolean(spv_enabed);
				out.writeBoolean(caplim_enabed);
				out.writeBoolean(sec_enabed);
				out.writeLong(web_date);
				out.writeBoolean(back_is_on_timer);
				// The flag is cleared only when every field was written without an exception.
				save_varnow=false;
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {}
	}
	
	static void read_boothour(){
		DataInputStream in=null;
		Calendar cal = Calendar.getInstance();
		// Defaults to now, so a missing boot file delays the first reboot by at least two hours.
		boothour=cal.getTimeInMillis();
		try{
			if(FILE_BOOT.exists()){
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_BOOT.toString())));	
				try{
					boothour=in.readLong();
				} catch (IOException e) {
				} catch (Exception e) {
				}finally{
					in.close();
				}
				}	
			} catch (IllegalArgumentException e) {
		} catch (FileNotFoundException e) {	
		} catch (Exception e) {	}
	}
	
	static void write_boothour(){
		DataOutputStream out=null;
		try{
			 out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_BOOT.toString())));
			 try{
				out.writeLong(boothour);
			 }catch (IOException e) {
			 }catch (Exception e) {}
			 finally{
				 out.close();
			 }
		 }catch (FileNotFoundException e) {	
		 }catch (Exception e) {	}
	}
	
	public static void reboot_device(Context cxt){
		try{
			MyManager iSupperManager = MyManager.getInstance(cxt);
			iSupperManager.bindAIDLService(cxt);
			iSupperManager.reboot();	
		} catch (Exception e) {
		}
	}
	
	//Reboots at 2 AM when at least two hours have passed since the last boot
	public static void analize_reboot(){
		try{
			// Reboots only when the clock is marked correct, so a wrong clock cannot trigger the 2
			// AM window.
			if (SerialModbus.correct_time){
				Date fecha = new Date();
				long bootime=fecha.getTime();
				Calendar cal = Calendar.getInstance();
				int hour=cal.get(Calendar.HOUR_OF_DAY);
				long dif=0;
				if (hour==2){
					// The difference is in milliseconds and becomes whole seconds after integer
					// division. For example, 7,200,000 ms gives 7200 s, and 7200/3600 gives 2
					// hours, which is enough to reboot.
					dif=Math.round((bootime-boothour)/1000);
					if ((long)(dif/3600f)>=2){
						// boothour is saved before the reboot is requested, so after restart the
						// two-hour rule blocks a second reboot within the same 2 AM hour.
						boothour=bootime;
						SerialModbus.rebootinprocess=true;
						write_boothour();
						SerialModbus.writelog("Entering Reboot...");
						reboot_device(bn_ctx);
						// Second attempt through su in case the MyManager reboot did not take
						// effect.
						try {
						    Process proc = Runtime.getRuntime()
						        .exec(new String[]{"su","-c","reboot"});
						    proc.waitFor();
						} catch (IOException e) {
						} catch (InterruptedException e) {
						} catch (Exception e) {
						}
					}				
				}
			}
		} catch (IllegalArgumentException e) {}
		catch (ArrayIndexOutOfBoundsException e) {}
		catch (Exception e) {}
	}

	//Little-endian helpers
	static void write_floats(DataOutputStream out,float valor) throws IOException{    
	    byte[] bytesf=new byte[4];
	    int num_floatbits=Float.floatToIntBits(valor);
	    // Little-endian order: the low byte goes first. It must stay in step with read_floats, not
	    // with DataOutputStream.writeFloat.
	    bytesf[0]=(byte) num_floatbits;
	    bytesf[1]=(byte) (num_floatbits>>8);
	    bytesf[2]=(byte) (num_floatbits>>16);
	    bytesf[3]=(byte) (num_floatbits>>24);
	    out.write(bytesf);
	}
	
	static void write_UINT16(DataOutputStream out,int valor) throws IOException{    
	    byte[] work=new byte[2];
	    // Only the low 16 bits of valor are written; higher bits are dropped.
	    work[0]=(byte) valor;
	    work[1]=(byte) (valor>>8);
	    out.write(work);
	}
	
	static float  read_floats(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[4];
	    // The return value of read is ignored, so if fewer than 4 bytes arrive the missing ones
	    // stay zero instead of raising an error.
	    in.read(bytesf);
	    // Bytes are taken low byte first, the reverse of DataInputStream.readFloat. Only the top
	    // byte keeps its sign, since it lands in bits 24 to 31; the others are masked with 0xFF so
	    // sign extension cannot overwrite the higher bits.
	    int intBits = bytesf[3] << 24 | (bytesf[2] & 0xFF) << 16 | (bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF);
	    float erg = Float.intBitsToFloat(intBits);
	    return erg;
	}
	
	static int read_UINT16(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[2];
	    in.read(bytesf);
	    // Both bytes are masked, so the result is always in the range 0 to 65535. For example,
	    // bytes 0x34 and 0x12 give 0x1234.
	    int res=(bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF);
	    return res;
	}
	
	static short read_INT16(DataInputStream in) throws IOException{    
	    byte[] bytesf=new byte[2];
	    in.read(bytesf);
	    // The cast to short restores the sign, so bytes 0xFF and 0xFF give -1, while read_UINT16
	    // gives 65535 for the same bytes.
	    short res=(short) ((bytesf[1] & 0xFF) << 8 | (bytesf[0] & 0xFF));
	    return res;
	}

	// Serializes the BACnet configuration to FILE_BACNET; strings are stored as
	// fixed-size buffers whose first byte holds the text length.
	static void write_bacnet_gcop() {
	    int i,j,rl,k;
	    DataOutputStream w;
	    try {
	      w = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_BACNET.toString())));
	      try{
		    for (i=0;i<4;i++)
			  for (j=0;j<12;j++) {
				  w.writeByte((int) var_in_chllers[i][j].direccion);
				  rl=var_in_chllers[i][j].namevar.length();
				  // Names are cut to 30 characters so the length byte plus text fits the 31-byte
				  // objname buffer; each char is narrowed to its low byte, so only single-byte
				  // characters survive unchanged.
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][j].namevar.charAt(k);
				  // All 31 bytes are always written, so every record has a fixed size. Bytes past
				  // the current length still hold text from an earlier, longer name, because the
				  // shared buffer is never cleared.
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_in_chllers[i][j].bac_add.length();
				  // The address is cut to 20 characters so it fits after the length byte in the
				  // 21-byte Devaddress buffer.
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int) var_in_chllers[i][j].Devport);
				  w.writeByte((int) var_in_chllers[i][j].prot);
				  for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][j].objident[k]);
				  write_UINT16(w,(int) var_in_chllers[i][j].objtype);
			      write_UINT16(w,(int) var_in_chllers[i][j].iniadd_);
				  write_UINT16(w,(int) var_in_chllers[i][j].df_);
				  write_UINT16(w,(int)var_in_chllers[i][j].fr_);
				  write_UINT16(w,(int) var_in_chllers[i][j].fw_);
				  write_floats(w,var_in_chllers[i][j].mt1_);
				  write_floats(w,var_in_chllers[i][j].mt2_);
				  write_floats(w,var_in_chllers[i][j].of_);
				  write_floats(w,var_in_chllers[i][j].mult_);
			  }
			  for (i=0;i<4;i++)
				  for (j=0;j<5;j++) {
					  w.writeByte((int) var_out_chllers[i][j].direccion);
					  rl=var_out_chllers[i][j].namevar.length();
					  if (rl>30)rl=30;
					  objname[0]=(byte)rl;
					  for (k=0;k<rl;k++)objname[k+1]=(byte)var_out_chllers[i][j].namevar.charAt(k);
					  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

					  rl=var_out_chllers[i][j].bac_add.length();
					  if (rl>20)rl=20;
					  Devaddress[0]=(byte)rl;
					  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_out_chllers[i][j].bac_add.charAt(k);
					  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

					  write_UINT16(w,(int) var_out_chllers[i][j].Devport);
					  w.writeByte((int) var_out_chllers[i][j].prot);
					  for (k=0;k<4;k++) w.writeByte((int) var_out_chllers[i][j].objident[k]);
					  write_UINT16(w,(int) var_out_chllers[i][j].objtype);
					  write_UINT16(w,(int) var_out_chllers[i][j].iniadd_);
					  write_UINT16(w,(int) var_out_chllers[i][j].df_);
					  write_UINT16(w,(int)var_out_chllers[i][j].fr_);
					  write_UINT16(w,(int) var_out_chllers[i][j].fw_);
					  write_floats(w,var_out_chllers[i][j].mt1_);
					  write_floats(w,var_out_chllers[i][j].mt2_);
					  write_floats(w,var_out_chllers[i][j].of_);
					  write_floats(w,var_out_chllers[i][j].mult_);
				  }
			  for (i=0;i<4;i++)
				  for (j=0;j<5;j++) {
					  w.writeByte((int) var_opt_chllers[i][j].direccion);
					  rl=var_opt_chllers[i][j].namevar.length();
					  if (rl>30)rl=30;
					  objname[0]=(byte)rl;
					  for (k=0;k<rl;k++)objname[k+1]=(byte)var_opt_chllers[i][j].namevar.charAt(k);
					  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

					  rl=var_opt_chllers[i][j].bac_add.length();
					  if (rl>20)rl=20;
					  Devaddress[0]=(byte)rl;
					  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_opt_chllers[i][j].bac_add.charAt(k);
					  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

					  write_UINT16(w,(int) var_opt_chllers[i][j].Devport);
					  w.writeByte((int) var_opt_chllers[i][j].prot);
					  for (k=0;k<4;k++) w.writeByte((int) var_opt_chllers[i][j].objident[k]);
					  write_UINT16(w,(int) var_opt_chllers[i][j].objtype);
					  write_UINT16(w,(int) var_opt_chllers[i][j].iniadd_);
					  write_UINT16(w,(int) var_opt_chllers[i][j].df_);
					  write_UINT16(w,(int)var_opt_chllers[i][j].fr_);
					  write_UINT16(w,(int) var_opt_chllers[i][j].fw_);
					  write_floats(w,var_opt_chllers[i][j].mt1_);
					  write_floats(w,var_opt_chllers[i][j].mt2_);
					  write_floats(w,var_opt_chllers[i][j].of_);
					  write_floats(w,var_opt_chllers[i][j].mult_);
				  }
			  for (j=0;j<19;j++) {
				  w.writeByte((int) var_seq_chllers[j].direccion);
				  rl=var_seq_chllers[j].namevar.length();
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_seq_chllers[j].namevar.charAt(k);
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_seq_chllers[j].bac_add.length();
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_seq_chllers[j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int)var_seq_chllers[j].Devport);
				  w.writeByte((int)var_seq_chllers[j].prot);
				  for (k=0;k<4;k++) w.writeByte((int)var_seq_chllers[j].objident[k]);
				  write_UINT16(w,(int)var_seq_chllers[j].objtype);
				  write_UINT16(w,(int)var_seq_chllers[j].iniadd_);
				  write_UINT16(w,(int)var_seq_chllers[j].df_);
				  write_UINT16(w,(int)var_seq_chllers[j].fr_);
				  write_UINT16(w,(int)var_seq_chllers[j].fw_);
				  write_floats(w,var_seq_chllers[j].mt1_);
				  write_floats(w,var_seq_chllers[j].mt2_);
				  write_floats(w,var_seq_chllers[j].of_);
				  write_floats(w,var_seq_chllers[j].mult_);
			  }
			  for (j=0;j<8;j++) {
				  w.writeByte((int) var_SPV_chllers[j].direccion);
				  rl=var_SPV_chllers[j].namevar.length();
				  if (rl>30)rl=30;
				  objname[0]=(byte)rl;
				  for (k=0;k<rl;k++)objname[k+1]=(byte)var_SPV_chllers[j].namevar.charAt(k);
				  for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				  rl=var_SPV_chllers[j].bac_add.length();
				  if (rl>20)rl=20;
				  Devaddress[0]=(byte)rl;
				  for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_SPV_chllers[j].bac_add.charAt(k);
				  for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				  write_UINT16(w,(int)var_SPV_chllers[j].Devport);
				  w.writeByte((int)var_SPV_chllers[j].prot);
				  for (k=0;k<4;k++) w.writeByte((int)var_SPV_chllers[j].objident[k]);
				  write_UINT16(w,(int)var_SPV_chllers[j].objtype);
				  write_UINT16(w,(int)var_SPV_chllers[j].iniadd_);
				  write_UINT16(w,(int)var_SPV_chllers[j].df_);
				  write_UINT16(w,(int)var_SPV_chllers[j].fr_);
				  write_UINT16(w,(int)var_SPV_chllers[j].fw_);
				  write_floats(w,var_SPV_chllers[j].mt1_);
				  write_floats(w,var_SPV_chllers[j].mt2_);
				  write_floats(w,var_SPV_chllers[j].of_);
				  write_floats(w,var_SPV_chllers[j].mult_);
			  }
		      // The trailer fields are not at the end of the file: the SPV entries 8 to 10,
		      // bacnet_vars, the extra input columns 12 to 16 and output column 5 were appended
		      // after this block, so a reader must follow exactly this sequence and never regroup
		      // entries by array.
		      write_UINT16(w, SerialModbus.sample_period);
			  write_UINT16(w, SerialModbus.sample_web);
			  // The chiller count is copied from the supervisor just before writing, so
			  // amount_chillers changes as a side effect of saving.
			  amount_chillers=supervisor.cant_chiller;
			  write_UINT16(w,amount_chillers);
			  write_UINT16(w, user_id_chiller);
			  rl=web_url_chiller.length();
			  // Capped at 99 so the length byte plus text fits the 100-byte block written below;
			  // webbuffer must already hold at least 100 bytes, or an exception is raised and the
			  // save is reported as failed.
			  if(rl>99)rl=99;
			  webbuffer[0]=(byte)rl;
			  for(i=0;i<rl;i++)webbuffer[i+1]=(byte)web_url_chiller.charAt(i);
			  for(i=0;i<100;i++)w.writeByte(webbuffer[i]);

			  rl=ipmaster.length();
			  // Capped at 19 for the 20-byte block; ipmasteradress must hold at least 20 bytes.
			  if(rl>19)rl=19;
			  ipmasteradress[0]=(byte)rl;
			  for(i=0;i<rl;i++)ipmasteradress[i+1]=(byte)ipmaster.charAt(i);
			  for(i=0;i<20;i++)w.writeByte(ipmasteradress[i]);

			  write_floats(w,offset_oa);
			  write_UINT16(w,sta_on);
			  write_UINT16(w,sta_off);
			  write_UINT16(w,ala_on);
			  write_UINT16(w,ala_off);

			// Only SPV entries 8 to 10 go here; entries 0 to 7 were written before the trailer, so
			// the full SPV array is needed with at least 11 elements.
			for (j=0;j<3;j++) {
				w.writeByte((int) var_SPV_chllers[j+8].direccion);
				rl=var_SPV_chllers[j+8].namevar.length();
				if (rl>30)rl=30;
				objname[0]=(byte)rl;
				for (k=0;k<rl;k++)objname[k+1]=(byte)var_SPV_chllers[j+8].namevar.charAt(k);
				for (k=0;k<31;k++) w.writeByte((int) objname[k]);

				rl=var_SPV_chllers[j+8].bac_add.length();
				if (rl>20)rl=20;
				Devaddress[0]=(byte)rl;
				for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_SPV_chllers[j+8].bac_add.charAt(k);
				for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);

				write_UINT16(w,(int)var_SPV_chllers[j+8].Devport);
				w.writeByte((int)var_SPV_chllers[j+8].prot);
				for (k=0;k<4;k++) w.writeByte((int)var_SPV_chllers[j+8].objident[k]);
				write_UINT16(w,(int)var_SPV_chllers[j+8].objtype);
				write_UINT16(w,(int)var_SPV_chllers[j+8].iniadd_);
				write_UINT16(w,(int)var_SPV_chllers[j+8].df_);
				write_UINT16(w,(int)var_SPV_chllers[j+8].fr_);
				write_UINT16(w, (int) var_SPV_chllers[j + 8].fw_);
				write_floats(w, var_SPV_chllers[j+8].mt1_);
				write_floats(w,var_SPV_chllers[j+8].mt2_);
				write_floats(w,var_SPV_chllers[j+8].of_);
				write_floats(w,var_SPV_chllers[j+8].mult_);
			}
			// bacnet_vars records are shorter than the others: no direccion, no prot, and none of
			// the UINT16 or float scaling fields, only name, address, Devport, objident and
			// objtype.
			for(j=0;j<20;j++){
				rl=bacnet_vars[j].namevar.length();
				if (rl>30)rl=30;
				objname[0]=(byte)rl;
				for (k=0;k<rl;k++)objname[k+1]=(byte)bacnet_vars[j].namevar.charAt(k);
				for (k=0;k<31;k++) w.writeByte((int) objname[k]);
				//enviar caracteres de direccion bac_addr
				rl=bacnet_vars[j].bac_add.length();
				if (rl>20)rl=20;
				Devaddress[0]=(byte)rl;
				for (k=0;k<rl;k++)Devaddress[k+1]=(byte)bacnet_vars[j].bac_add.charAt(k);
				for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
				write_UINT16(w,(int)bacnet_vars[j].Devport);
				for (k=0;k<4;k++) w.writeByte((int) bacnet_vars[j].objident[k]);
				write_UINT16(w,(int)bacnet_vars[j].objtype);
			}
			for(i=0;i<4;i++)	
				for(j=0;j<4;j++){
					w.writeByte((int) var_in_chllers[i][j+12].direccion);
					rl=var_in_chllers[i][j+12].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][j+12].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_in_chllers[i][j+12].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][j+12].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_in_chllers[i][j+12].Devport);
					w.writeByte((int) var_in_chllers[i][j+12].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][j+12].objident[k]);
					write_UINT16(w,(int) var_in_chllers[i][j+12].objtype);
					write_UINT16(w,(int) var_in_chllers[i][j+12].iniadd_);
					write_UINT16(w,(int) var_in_chllers[i][j+12].df_);
					write_UINT16(w,(int)var_in_chllers[i][j+12].fr_);
					write_UINT16(w,(int) var_in_chllers[i][j+12].fw_);
					write_floats(w,var_in_chllers[i][j+12].mt1_);
					write_floats(w,var_in_chllers[i][j+12].mt2_);
					write_floats(w,var_in_chllers[i][j+12].of_);
					write_floats(w,var_in_chllers[i][j+12].mult_);
				}
				// chillers_numbers must hold at least four bytes.
				for(i=0;i<4;i++)w.writeByte(chillers_numbers[i]);
				write_floats(w,val_voltage);
				write_floats(w,val_factor);
				rl=city.length();
				// Capped at 49 for the 50-byte block; city_name must hold at least 50 bytes.
				if(rl>49)rl=49;
				city_name[0]=(byte)rl;
				for(i=0;i<rl;i++)city_name[i+1]=(byte)city.charAt(i);
				for(i=0;i<50;i++)w.writeByte(city_name[i]);

				// The dlen, dadr, dnet and apdu block covers input columns 0 to 15, while column
				// 16 gets its own full record below with these four fields inline, so column 16
				// appears exactly once in both layouts.
				for(i=0;i<4;i++)for(j=0;j<16;j++){
					w.writeByte(var_in_chllers[i][j].dlen);
					w.writeByte(var_in_chllers[i][j].dadr);
					write_UINT16(w,var_in_chllers[i][j].dnet);
					write_UINT16(w,var_in_chllers[i][j].apdu);
				}
				for(i=0;i<4;i++)for(j=0;j<5;j++){
					w.writeByte(var_out_chllers[i][j].dlen);
					w.writeByte(var_out_chllers[i][j].dadr);
					write_UINT16(w,var_out_chllers[i][j].dnet);
					write_UINT16(w,var_out_chllers[i][j].apdu);
				}
				for(j=0;j<19;j++){
					w.writeByte(var_seq_chllers[j].dlen);
					w.writeByte(var_seq_chllers[j].dadr);
					write_UINT16(w,var_seq_chllers[j].dnet);
					write_UINT16(w, var_seq_chllers[j].apdu);
				}

				// SPV here runs to 11 entries, 0 to 10, matching the two earlier SPV passes of 8
				// and 3 records.
				for(j=0;j<11;j++){
					w.writeByte(var_SPV_chllers[j].dlen);
					w.writeByte(var_SPV_chllers[j].dadr);
					write_UINT16(w,var_SPV_chllers[j].dnet);
					write_UINT16(w,var_SPV_chllers[j].apdu);
				}

				for(j=0;j<20;j++){
					w.writeByte(bacnet_vars[j].dlen);
					w.writeByte(bacnet_vars[j].dadr);
					write_UINT16(w,bacnet_vars[j].dnet);
					write_UINT16(w,bacnet_vars[j].apdu);
				}

				for(i=0;i<4;i++){
					w.writeByte((int) var_in_chllers[i][16].direccion);
					rl=var_in_chllers[i][16].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_in_chllers[i][16].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_in_chllers[i][16].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_in_chllers[i][16].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_in_chllers[i][16].Devport);
					w.writeByte((int) var_in_chllers[i][16].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_in_chllers[i][16].objident[k]);
					write_UINT16(w,(int) var_in_chllers[i][16].objtype);
					write_UINT16(w,(int) var_in_chllers[i][16].iniadd_);
					write_UINT16(w,(int) var_in_chllers[i][16].df_);
					write_UINT16(w,(int)var_in_chllers[i][16].fr_);
					write_UINT16(w,(int) var_in_chllers[i][16].fw_);
					write_floats(w,var_in_chllers[i][16].mt1_);
					write_floats(w,var_in_chllers[i][16].mt2_);
					write_floats(w,var_in_chllers[i][16].of_);
					write_floats(w,var_in_chllers[i][16].mult_);

					w.writeByte(var_in_chllers[i][16].dlen);
					w.writeByte(var_in_chllers[i][16].dadr);
					write_UINT16(w,var_in_chllers[i][16].dnet);
					write_UINT16(w,var_in_chllers[i][16].apdu);
				}

				for(i=0;i<4;i++){
					w.writeByte((int) var_out_chllers[i][5].direccion);
					rl=var_out_chllers[i][5].namevar.length();
					if (rl>30)rl=30;
					objname[0]=(byte)rl;
					for (k=0;k<rl;k++)objname[k+1]=(byte)var_out_chllers[i][5].namevar.charAt(k);
					for (k=0;k<31;k++) w.writeByte((int) objname[k]);
					rl=var_out_chllers[i][5].bac_add.length();
					if (rl>20)rl=20;
					Devaddress[0]=(byte)rl;
					for (k=0;k<rl;k++)Devaddress[k+1]=(byte)var_out_chllers[i][5].bac_add.charAt(k);
					for (k=0;k<21;k++) w.writeByte((int) Devaddress[k]);
					write_UINT16(w,(int) var_out_chllers[i][5].Devport);
					w.writeByte((int) var_out_chllers[i][5].prot);
					for (k=0;k<4;k++) w.writeByte((int) var_out_chllers[i][5].objident[k]);
					write_UINT16(w,(int) var_out_chllers[i][5].objtype);
					write_UINT16(w,(int) var_out_chllers[i][5].iniadd_);
					write_UINT16(w,(int) var_out_chllers[i][5].df_);
					write_UINT16(w,(int)var_out_chllers[i][5].fr_);
					write_UINT16(w,(int) var_out_chllers[i][5].fw_);
					write_floats(w,var_out_chllers[i][5].mt1_);
					write_floats(w,var_out_chllers[i][5].mt2_);
					write_floats(w,var_out_chllers[i][5].of_);
					write_floats(w,var_out_chllers[i][5].mult_);

					w.writeByte(var_out_chllers[i][5].dlen);
					w.writeByte(var_out_chllers[i][5].dadr);
					write_UINT16(w,var_out_chllers[i][5].dnet);
					write_UINT16(w,var_out_chllers[i][5].apdu);
				}

				// Units are written last, one byte per entry, in the same array order as the dlen
				// blocks: input 16 columns, output 5, seq 19, SPV 11, bacnet_vars 20. Input column
				// 16 and output column 5 carry no unit byte.
				for(i=0;i<4;i++)for(j=0;j<16;j++){
					w.writeByte(var_in_chllers[i][j].unit);}
				for(i=0;i<4;i++)for(j=0;j<5;j++){
					w.writeByte(var_out_chllers[i][j].unit);}
				for(j=0;j<19;j++)w.writeByte(var_seq_chllers[j].unit);
				for(j=0;j<11;j++)w.writeByte(var_SPV_chllers[j].unit);
				for(j=0;j<20;j++)w.writeByte(bacnet_vars[j].unit);

				// The pending-save flag is cleared only when every field has been written; on
				// failure it stays set and haybacnet is cleared instead.
				salva_bacnet=false;
				SerialModbus.put_errors("Saved bacnet gcop file");

			} catch (IOException e) {
				haybacnet=false;
				SerialModbus.put_errors("Error writing bacnet gcop file");

			}catch (Exception e) {
				haybacnet=false;
				SerialModbus.put_errors("Error writing bacnet gcop file");

			}
			finally { 
		        // Closing flushes the buffered stream, so bytes written before a failure still
		        // reach the file. An IOException from close itself is caught by the outer
		        // handlers.
		        w.close();
		      }
		    }catch (FileNotFoundException e) {
				SerialModbus.put_errors("Error writing bacnet gcop file, saving File");}
			  catch (Exception e) {
				SerialModbus.put_errors("Error writing bacnet gcop file, saving File");}
	  } // esta variable es true cuando se tiene definido el estado de las maquinas

/**
 * The file is read strictly in sequence: 48 chiller inputs, 20 outputs, 20 partial-load outputs,
 * 19 sequence points and 8 SPV points, then plant scalars, then optional trailing sections.
 * Moving, adding or removing any read shifts every field after it.
 */
static void read_bacnet_gcop()
  {
	DataInputStream READER;
	int a;
	String dat="";
	int var_temp;
	
try{	
	boolean isconsumption=false;
	boolean runc=false;
	// This starts as true and is cleared only if the file is missing or an error escapes to the
	// outer catch blocks. Failures inside the guarded trailing sections leave it true.
	haybacnet= true;
	if(!FILE_BACNET.exists())
 	  {
	    SerialModbus.put_errors("Bacnet_GCOP Configuration File not found yet. Please configurate Bacnet points");
	    haybacnet = false;
	  }
	else
	 {
	  READER =   new DataInputStream(new BufferedInputStream(new FileInputStream(FILE_BACNET.toString())) );	
	  try{
		
		// The first block is inputs 0..11 of each of the 4 chillers. Slots 12..15 and 16 are
		// filled by later sections, so the array needs at least 17 columns.
		for(a=0;a<4;a++)	
	   { for(int b=0;b<12;b++)
		 {
		 var_in_chllers[a][b].direccion=READER.readByte();
		 // The name field is always 31 bytes: a length byte followed by up to 30 characters. For
		 // example, bytes 3,'A','B','C',0,... give "ABC". Clearing each byte first has no effect
		 // because it is overwritten straight away.
		 for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		 dat=""; // nombre de la tabla bacnet	
		 int longitud = objname[0];
		     // Each byte becomes one char through a plain cast, so no charset decoding takes
		     // place.
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		 var_in_chllers[a][b].namevar=dat;
			 
         for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	     // The 21-byte device address uses the same layout: a length byte followed by up to 20
	     // characters. A zero length is the only thing that marks a point as undefined.
	     int longitud_bac = Devaddress[0];	 
		 if(longitud_bac!=0)
			 var_in_chllers[a][b].defined=true;
		 else
			 var_in_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud_bac;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_in_chllers[a][b].bac_add=dat;
		 var_in_chllers[a][b].Devport=read_UINT16( READER);
		 var_in_chllers[a][b].prot=READER.readByte();  // protocolo
		 for(int c=0;c< 4;c++)
		 var_in_chllers[a][b].objident[c]=READER.readByte();
		 var_in_chllers[a][b].objtype=read_UINT16( READER);
		 var_in_chllers[a][b].iniadd_=read_UINT16( READER);
		 var_in_chllers[a][b].df_=read_UINT16( READER);
		 var_in_chllers[a][b].fr_=read_UINT16( READER);
		 var_in_chllers[a][b].fw_=read_UINT16( READER);
		 var_in_chllers[a][b].mt1_=read_floats(READER);
		 var_in_chllers[a][b].mt2_=read_floats(READER);
		 var_in_chllers[a][b].of_=read_floats(READER);
		 var_in_chllers[a][b].mult_=read_floats(READER);
		 
		 // Consumption counts as configured if input 5 is defined for any one of the 4 chillers.
		 if (b==5 && var_in_chllers[a][b].defined) // preguntar si esta definida
			 isconsumption=true;
		 
	   }		 
	   }	 
		// This is published only after the whole input block is read. If the block fails part way,
		// the previous value stays.
		is_consumption=isconsumption;
        // leer outputs
		 for( a=0;a<4;a++)
		 {
		 // Each chiller has 5 outputs in this block. Output 5 is read later, in the setpoint
		 // capacity limit section.
		 for (int b=0;b<5;b++)
		 {var_out_chllers[a][b].direccion=READER.readByte();
		  for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		  dat=""; // nombre de la tabla bacnet	
		  int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		  var_out_chllers[a][b].namevar=dat;
		
		  for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	      longitud = Devaddress[0];	 
		 if(longitud!=0)
			 var_out_chllers[a][b].defined=true;
		 else
			 var_out_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_out_chllers[a][b].bac_add=dat;
		 var_out_chllers[a][b].Devport=read_UINT16( READER);
		 var_out_chllers[a][b].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_out_chllers[a][b].objident[c]=READER.readByte();
		 
		 var_out_chllers[a][b].objtype=read_UINT16( READER);
		 
		 var_out_chllers[a][b].iniadd_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].df_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].fr_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].fw_=read_UINT16( READER);
		 
		 var_out_chllers[a][b].mt1_=read_floats(READER);
		 
		 var_out_chllers[a][b].mt2_=read_floats(READER);
		 
		 var_out_chllers[a][b].of_=read_floats(READER);
		 
		 var_out_chllers[a][b].mult_=read_floats(READER);
		 
		 }
		 
		
		// Output 1 decides whether the chiller's run state is defined. run_chillers becomes true
		// if any chiller has it.
		if(var_out_chllers[a][1].defined) // preguntar si esta definida la maquina en RUN
		 {
	      defined_run[a]=true;
	      runc=true;
		 }
		else
		 defined_run[a]=false;
		 
		 // write_single_on is the inverse of output 2 being defined. When output 2 is missing, the
		 // chiller is commanded on and off through a single point.
		 if(var_out_chllers[a][2].defined)
		   write_single_on[a]=false;
		 else
			 write_single_on[a]=true;

		 } 
		run_chillers=runc;
		// leer outputs operando en mods de carga parcial
		 for( a=0;a<4;a++)
		 {
		 for (int b=0;b<5;b++)
		 {var_opt_chllers[a][b].direccion=READER.readByte();
		  for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
		  dat=""; // nombre de la tabla bacnet	
		  int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		  var_opt_chllers[a][b].namevar=dat;
		
		  for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	      longitud = Devaddress[0];	 
		 if(longitud!=0)
			 var_opt_chllers[a][b].defined=true;
		 else
			 var_opt_chllers[a][b].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_opt_chllers[a][b].bac_add=dat;
		 var_opt_chllers[a][b].Devport=read_UINT16( READER);
		 var_opt_chllers[a][b].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_opt_chllers[a][b].objident[c]=READER.readByte();
		 
		 var_opt_chllers[a][b].objtype=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].iniadd_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].df_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].fr_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].fw_=read_UINT16( READER);
		 
		 var_opt_chllers[a][b].mt1_=read_floats(READER);
		 
		 var_opt_chllers[a][b].mt2_=read_floats(READER);
		 
		 var_opt_chllers[a][b].of_=read_floats(READER);
		 
		 var_opt_chllers[a][b].mult_=read_floats(READER);
		 
		 }
		 } 
		
		 //********************** Leer Secuencia y Potencia de Chillers
		 for( a=0;a<19;a++)
		 {  var_seq_chllers[a].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_seq_chllers[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_seq_chllers[a].defined=true;
		  else
			 var_seq_chllers[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_seq_chllers[a].bac_add=dat;
		 var_seq_chllers[a].Devport=read_UINT16( READER);
		 var_seq_chllers[a].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_seq_chllers[a].objident[c]=READER.readByte();	 
		 var_seq_chllers[a].objtype=read_UINT16( READER);
		 var_seq_chllers[a].iniadd_=read_UINT16( READER);
		 var_seq_chllers[a].df_=read_UINT16( READER); 
		 var_seq_chllers[a].fr_=read_UINT16( READER);
		 var_seq_chllers[a].fw_=read_UINT16( READER);
		 var_seq_chllers[a].mt1_=read_floats(READER);
		 var_seq_chllers[a].mt2_=read_floats(READER);
		 var_seq_chllers[a].of_=read_floats(READER);
		 var_seq_chllers[a].mult_=read_floats(READER);
		 }
		 
		 // Only SPV points 0..7 are read here. Points 8..10 come later, so var_SPV_chllers needs
		 // at least 11 entries.
		 for( a=0;a<8;a++)
		 {  var_SPV_chllers[a].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_SPV_chllers[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_SPV_chllers[a].defined=true;
		  else
			 var_SPV_chllers[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_SPV_chllers[a].bac_add=dat;
		 var_SPV_chllers[a].Devport=read_UINT16( READER);
		 var_SPV_chllers[a].prot=READER.readByte();
		 for(int c=0;c< 4;c++)
			 var_SPV_chllers[a].objident[c]=READER.readByte();	 
		 var_SPV_chllers[a].objtype=read_UINT16( READER);
		 var_SPV_chllers[a].iniadd_=read_UINT16( READER);
		 var_SPV_chllers[a].df_=read_UINT16( READER); 
		 var_SPV_chllers[a].fr_=read_UINT16( READER);
		 var_SPV_chllers[a].fw_=read_UINT16( READER);
		 var_SPV_chllers[a].mt1_=read_floats(READER);
		 var_SPV_chllers[a].mt2_=read_floats(READER);
		 var_SPV_chllers[a].of_=read_floats(READER);
		 var_SPV_chllers[a].mult_=read_floats(READER);
		 }
		 //*************************************************************
		 
		 if(var_seq_chllers[0].defined)	 
		 plant_control= true;
		 else
		 plant_control=false;
		
			 
		SerialModbus.sample_period =read_UINT16( READER);
		SerialModbus.sample_web =read_UINT16( READER);
		
		// cant_chiller is a byte, so counts above 127 wrap. For example, 300 becomes 44.
		amount_chillers = read_UINT16( READER);
		supervisor.cant_chiller=(byte)amount_chillers; 
		// This runs after amount_chillers is stored, so it sees the count from this file.
		check_sp_control();
		
	    user_id_chiller =read_UINT16( READER);
		 // The web URL is a fixed 100-byte field: a length byte followed by up to 99 characters.
		 for(a=0;a<100;a++)
		   webbuffer[a] =READER.readByte();
				 
			dat=""; // url web
	         var_temp = webbuffer[0];
		     for(int c =0 ;c<var_temp;c++)
	         dat=dat +((char)webbuffer[1+c]);
	         web_url_chiller=dat;
	         
	     // This field and the others that follow are each guarded on their own, so a shorter file
	     // still keeps everything read up to that point. On failure, the field keeps its previous
	     // value.
	     try{
	         // The master IP is a fixed 20-byte field with a length prefix. ipmaster is replaced
	         // only when the text differs.
	         for(a=0;a<20;a++)
			   ipmasteradress[a] =READER.readByte();	// direccion ip del master en la red	 
			 dat="";
			 var_temp = ipmasteradress[0];
		     for(int c =0 ;c<var_temp;c++)
	         dat=dat +((char)ipmasteradress[1+c]);
		     if(!dat.equals(ipmaster))
		    	 ipmaster=dat;
	     }
	     catch(IOException ex)
	     {}
	     catch(Exception ex)
	     {}
		      // para cualquier caso que sea en blanco no actualice los equipos de la tabla de estaciones
		     if(ipmaster.trim().equals("")) 
		    	check_stations=false;
		     else
		    	 check_stations=true;
		   
		 try{
		     offset_oa= read_floats( READER);
		 }
		 catch(IOException ex)
		 {}
		 catch(Exception ex)
		 {}
			 
		 // These four values are read as signed 16-bit numbers, unlike the unsigned fields
		 // elsewhere.
		 try{
		       // se lee un escalar cada uno
		  sta_on=read_INT16( READER);
		  sta_off=read_INT16( READER);
		  ala_on=read_INT16( READER);
		  ala_off=read_INT16( READER);
		 }
		 catch(IOException ex)
		 {}
		 catch(Exception ex)
		 {}
		  		  
		 try{
		 // This fills SPV points 8..10. Only this section allocates a fresh objident array for
		 // each point.
		 for(a=0;a<3;a++)
		 {var_SPV_chllers[a+8].direccion=READER.readByte();
	         for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    var_SPV_chllers[a+8].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
			 var_SPV_chllers[a+8].defined=true;
		  else
			 var_SPV_chllers[a+8].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 var_SPV_chllers[a+8].bac_add=dat;
		 var_SPV_chllers[a+8].Devport=read_UINT16( READER);
		 var_SPV_chllers[a+8].prot=READER.readByte();
		 var_SPV_chllers[a+8].objident=new byte[4];
		 for(int c=0;c< 4;c++)
			 var_SPV_chllers[a+8].objident[c]=READER.readByte();	 
		 var_SPV_chllers[a+8].objtype=read_UINT16( READER);
		 var_SPV_chllers[a+8].iniadd_=read_UINT16( READER);
		 var_SPV_chllers[a+8].df_=read_UINT16( READER); 
		 var_SPV_chllers[a+8].fr_=read_UINT16( READER);
		 var_SPV_chllers[a+8].fw_=read_UINT16( READER);
		 var_SPV_chllers[a+8].mt1_=read_floats(READER);
		 var_SPV_chllers[a+8].mt2_=read_floats(READER);
		 var_SPV_chllers[a+8].of_=read_floats(READER);
		 var_SPV_chllers[a+8].mult_=read_floats(READER);		
      
		 }
		 }   
		 catch(IOException ex)
		   {
			 SerialModbus.put_errors("IO Error reading New SPV");  
		 	}
		 catch(Exception ex)
		   {
			 SerialModbus.put_errors("Error reading New SPV");  
		 	}
		  
		 // defined_bacnet_vars is cleared before the loop and set if any of the 20 command points
		 // has a device address.
		 try{
		  defined_bacnet_vars=false;// buffer para comandar bacnet
		   // These records are shorter than the others: there is no direccion byte, no protocol
		   // byte, and no register or scaling fields after objtype.
		   for(a=0;a<20;a++)//leer las variables del control bacnet
		 {
	      
		       for(int c=0;c< 31;c++)
		   {objname[c]=0;
		    objname[c]=READER.readByte();
		   }
	       dat=""; // nombre de la tabla bacnet	
		    int longitud = objname[0];
		     for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)objname[1+c]);
		    bacnet_vars[a].namevar=dat;
		
		    for(int c=0;c< 21;c++)
		   {Devaddress[c]=0;
		    Devaddress[c]=READER.readByte();
		   }
	       longitud = Devaddress[0];	 
		  if(longitud!=0)
		  {	
			 bacnet_vars[a].defined=true;
			 defined_bacnet_vars=true;
		  }
		  else
			 bacnet_vars[a].defined=false;
		 dat=""; // direccion del device bacnet	
		 for(int c =0 ;c<longitud;c++)
	         dat=dat +((char)Devaddress[1+c]);
		 bacnet_vars[a].bac_add=dat;
		 bacnet_vars[a].Devport=read_UINT16( READER);
          bacnet_vars[a].objident=new byte[4];
		 for(int c=0;c< 4;c++)
			 bacnet_vars[a].objident[c]=READER.readByte();	 
		 bacnet_vars[a].objtype=read_UINT16( READER);
		  }
		 }
		 catch(IOException ex)
		 {
		  SerialModbus.put_errors("IO Error reading Bacnet Vars");  
		 }
		 catch(Exception ex)
		 {
		  SerialModbus.put_errors("IO Error reading Bacnet Vars");  
		 }

		 try{
		  // This fills inputs 12..15 of each chiller. The 4 chiller number bytes follow, inside
		  // the same guarded section.
		  for( a=0;a<4;a++)
		  {
			   for(int b=0;b<4;b++)
              {var_in_chllers[a][b+12].direccion=READER.readByte();
		      for(int c=0;c< 31;c++)
		      {objname[c]=0;
		      objname[c]=READER.readByte();
		      }
	          dat=""; // nombre de la tabla bacnet	
		      int longitud = objname[0];
		      for(int c =0 ;c<longitud;c++)
	           dat=dat +((char)objname[1+c]);
		      var_in_chllers[a][b+12].namevar=dat;
		
		      for(int c=0;c< 21;c++)
		      {Devaddress[c]=0;
		       Devaddress[c]=READER.readByte();
		      }
	           longitud = Devaddress[0];	 
		      if(longitud!=0)
			 var_in_chllers[a][b+12].defined=true;
		      else
			 var_in_chllers[a][b+12].defined=false;
		      dat=""; // direccion del device bacnet	
		      for(int c =0 ;c<longitud;c++)
	           dat=dat +((char)Devaddress[1+c]);
		      var_in_chllers[a][b+12].bac_add=dat;
		      var_in_chllers[a][b+12].Devport=read_UINT16( READER);
		      var_in_chllers[a][b+12].prot=READER.readByte();
		      var_in_chllers[a][b+12].objident=new byte[4];
		      for(int c=0;c< 4;c++)
			 var_in_chllers[a][b+12].objident[c]=READER.readByte();	 
		      var_in_chllers[a][b+12].objtype=read_UINT16( READER);
		      var_in_chllers[a][b+12].iniadd_=read_UINT16( READER);
		      var_in_chllers[a][b+12].df_=read_UINT16( READER); 
		      var_in_chllers[a][b+12].fr_=read_UINT16( READER);
		      var_in_chllers[a][b+12].fw_=read_UINT16( READER);
		      var_in_chllers[a][b+12].mt1_=read_floats(READER);
		      var_in_chllers[a][b+12].mt2_=read_floats(READER);
		      var_in_chllers[a][b+12].of_=read_floats(READER);
		      var_in_chllers[a][b+12].mult_=read_floats(READER);
		       		
		   }
		  }
		  for(int a1=0;a1<4;a1++)
			  chillers_numbers[a1] =READER.readByte();
		  
		  }
		  catch(IOException ex)
		  {
		   SerialModbus.put_errors("IO Error reading New EC");  
		  }
		  catch(Exception ex)
		  {
		   SerialModbus.put_errors("Error reading New EC");  
		  }
      try{	  
		  val_voltage= read_floats( READER);
		  val_factor= read_floats( READER);
		 		  
	  }
	  catch(IOException ex)
	  {
	   SerialModbus.put_errors("IO Error reading Power Data ");  
	  }
	  catch(Exception ex)
	  {
	   SerialModbus.put_errors("Error reading Power Data ");  
	  }
	   
	 // leer ciudad
	  try{
	  // The city is a fixed 50-byte field: a length byte followed by up to 49 characters. It is
	  // stored before write_settings_city runs.
	  for(int a2=0;a2<50;a2++)
		  city_name[a2] =READER.readByte();
	  var_temp=(int)city_name[0];
		     dat="";
		  for(int a2  =0 ;a2<var_temp;a2++)
		     dat=dat +((char)city_name[a2+1]);
		  city=dat;
		  write_settings_city(); 
	  }
	  catch(IOException e)
	  {}
	  catch(Exception e)
	  {}
	  
		  // leer parametros de enrutamiento
	  try{
			  
			  // Routing data is four fields per point: dlen, dadr, dnet and apdu. The point order
			  // is inputs 0..15, outputs 0..4, 19 sequence points, 11 SPV points and 20 command
			  // points. Input 16 and output 5 carry their routing inside their own sections.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<16;var_chiller++)
			   {
				   var_in_chllers[chiller_n][var_chiller].dlen=READER.readByte();
				   var_in_chllers[chiller_n][var_chiller].dadr=READER.readByte();
				   var_in_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
				   var_in_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las salidas digitales
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				   for(int var_chiller=0;var_chiller<5;var_chiller++)
				   {
					   var_out_chllers[chiller_n][var_chiller].dlen=READER.readByte();
					   var_out_chllers[chiller_n][var_chiller].dadr=READER.readByte();
					   var_out_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
					   var_out_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
					   
				   }
			  // leer para las de secuencia y potencia
			   for(int var_chiller=0;var_chiller<19;var_chiller++)
			   {
				   var_seq_chllers[var_chiller].dlen=READER.readByte();
				   var_seq_chllers[var_chiller].dadr=READER.readByte();
				   var_seq_chllers[var_chiller].dnet=read_UINT16( READER);
				   var_seq_chllers[var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las variables de SPV
			    for(int var_chiller=0;var_chiller<11;var_chiller++)
			   {
				   var_SPV_chllers[var_chiller].dlen=READER.readByte();
				   var_SPV_chllers[var_chiller].dadr=READER.readByte();
				   var_SPV_chllers[var_chiller].dnet=read_UINT16( READER);
				   var_SPV_chllers[var_chiller].apdu=read_UINT16( READER);
										   
			   }
			   // leer para las variables bacnet_vars
			   for(int var_chiller=0;var_chiller<20;var_chiller++)
			   {
				   bacnet_vars[var_chiller].dlen=READER.readByte();
				   bacnet_vars[var_chiller].dadr=READER.readByte();
				   bacnet_vars[var_chiller].dnet=read_UINT16( READER);
				   bacnet_vars[var_chiller].apdu=read_UINT16( READER);
				  				   
			   }
			 		
			}
			catch(IOException ex)
			  {
			  SerialModbus.put_errors("Router Parameters NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Router Parameters NOT found for GCOP ");  
			  }
		 //****************************************************************************
	try{
			  // Input 16 of each chiller is a full record followed directly by its routing fields.
			  // The inner loop runs only once.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				  
				  for(int b=0;b<1;b++)
				  {var_in_chllers[chiller_n][16].direccion=READER.readByte();
			      for(int c=0;c< 31;c++)
			      {objname[c]=0;
			       objname[c]=READER.readByte();
			      }
		          dat=""; // nombre de la tabla bacnet	
			        int longitud = objname[0];
			        for(int c =0 ;c<longitud;c++)
		             dat=dat +((char)objname[1+c]);
			        var_in_chllers[chiller_n][16].namevar=dat;
			
			      for(int c=0;c< 21;c++)
			      {Devaddress[c]=0;
			       Devaddress[c]=READER.readByte();
			      }
		          longitud = Devaddress[0];	 
			     if(longitud!=0)
				 var_in_chllers[chiller_n][16].defined=true;
			     else
				 var_in_chllers[chiller_n][16].defined=false;
		         dat=""; // direccion del device bacnet	
			     for(int c =0 ;c<longitud;c++)
		         dat=dat +((char)Devaddress[1+c]);
			     var_in_chllers[chiller_n][16].bac_add=dat;
			     var_in_chllers[chiller_n][16].Devport=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].prot=READER.readByte(); 
			     for(int c=0;c< 4;c++)
				 var_in_chllers[chiller_n][16].objident[c]=READER.readByte();	 
			     var_in_chllers[chiller_n][16].objtype=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].iniadd_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].df_=read_UINT16( READER); 
			     var_in_chllers[chiller_n][16].fr_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].fw_=read_UINT16( READER);
			     var_in_chllers[chiller_n][16].mt1_=read_floats(READER);
			     var_in_chllers[chiller_n][16].mt2_=read_floats(READER);
			     var_in_chllers[chiller_n][16].of_=read_floats(READER);
			     var_in_chllers[chiller_n][16].mult_=read_floats(READER);
						
			   var_in_chllers[chiller_n][16].dlen=READER.readByte();
			   var_in_chllers[chiller_n][16].dadr=READER.readByte();
			   var_in_chllers[chiller_n][16].dnet=read_UINT16( READER);
			   var_in_chllers[chiller_n][16].apdu=read_UINT16( READER);
				  }	   
				  
			}
			catch(IOException ex)
			  {
			  SerialModbus.put_errors("Active Capacity Limite NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Active Capacitive Limit NOT found for GCOP ");  
			  }
		  
		  
		try{ // leer para las salidas digitales
			  // Output 5 of each chiller uses the same combined layout as input 16. Units are not
			  // read for either of these points.
			  for(int chiller_n=0;chiller_n<4;chiller_n++)
				   for(int var_chiller=5;var_chiller<6;var_chiller++)
				   {
					   var_out_chllers[chiller_n][var_chiller].direccion=READER.readByte();
				      for(int c=0;c< 31;c++)
			         {objname[c]=0;
			          objname[c]=READER.readByte();
			         }
		         dat=""; // nombre de la tabla bacnet	
			         int longitud = objname[0];
			        for(int c =0 ;c<longitud;c++)
		            dat=dat +((char)objname[1+c]);
			         var_out_chllers[chiller_n][var_chiller].namevar=dat;
			
			           for(int c=0;c< 21;c++)
			          {Devaddress[c]=0;
			          Devaddress[c]=READER.readByte();
			          }
		        longitud = Devaddress[0];	 
			        if(longitud!=0)
				    var_out_chllers[chiller_n][var_chiller].defined=true;
			        else
				    var_out_chllers[chiller_n][var_chiller].defined=false;
		          dat=""; // direccion del device bacnet	
			          for(int c =0 ;c<longitud;c++)
		               dat=dat +((char)Devaddress[1+c]);
			        var_out_chllers[chiller_n][var_chiller].bac_add=dat;
			       var_out_chllers[chiller_n][var_chiller].Devport=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].prot=READER.readByte();
			          for(int c=0;c< 4;c++)
					 var_out_chllers[chiller_n][var_chiller].objident[c]=READER.readByte();	 
			         var_out_chllers[chiller_n][var_chiller].objtype=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].iniadd_=read_UINT16( READER);
			       var_out_chllers[chiller_n][var_chiller].df_=read_UINT16( READER); 
			      var_out_chllers[chiller_n][var_chiller].fr_=read_UINT16( READER);
			      var_out_chllers[chiller_n][var_chiller].fw_=read_UINT16( READER);
			      var_out_chllers[chiller_n][var_chiller].mt1_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].mt2_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].of_=read_floats(READER);
			    var_out_chllers[chiller_n][var_chiller].mult_=read_floats(READER);
								  				   
				   var_out_chllers[chiller_n][var_chiller].dlen=READER.readByte();
				   var_out_chllers[chiller_n][var_chiller].dadr=READER.readByte();
				   var_out_chllers[chiller_n][var_chiller].dnet=read_UINT16( READER);
				   var_out_chllers[chiller_n][var_chiller].apdu=read_UINT16( READER);
					  				  
				   }
			  }
			  catch(IOException ex)
			  {
			  SerialModbus.put_errors("Setpoint Capacity Limite NOT found for GCOP ");   
			  }
			  catch(Exception ex)
			  {
			   SerialModbus.put_errors("Setpoint Capacitive Limit NOT found for GCOP ");  
			  }
  	 	  
		  // leer unidades de las variables
		try{
		  // There is one unit byte per point, in the same point order as the routing section.
		  for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<16;var_chiller++)
				   var_in_chllers[chiller_n][var_chiller].unit=READER.readByte();
		  
		  // leer para las salidas digitales
		   for(int chiller_n=0;chiller_n<4;chiller_n++)
			   for(int var_chiller=0;var_chiller<5;var_chiller++)
				   var_out_chllers[chiller_n][var_chiller].unit=READER.readByte();
		   for(int var_chiller=0;var_chiller<19;var_chiller++)
			 var_seq_chllers[var_chiller].unit=READER.readByte();
		   //leer para las variables de SPV
		   for(int var_chiller=0;var_chiller<11;var_chiller++)
			 var_SPV_chllers[var_chiller].unit=READER.readByte();

		   
		   for(int var_chiller=0;var_chiller<20;var_chiller++)
			  bacnet_vars[var_chiller].unit=READER.readByte();
		}
		catch(IOException ex)
		{
		  SerialModbus.put_errors("Units NOT found for GCOP ");
		}
		catch(Exception ex)
		{
		  SerialModbus.put_errors("Units NOT found for GCOP ");
		}
	
	  }
	  catch(IOException ex)
	  {
		  // Only errors outside the guarded sections reach here. They mark BACnet as unavailable,
		  // but the values already loaded are kept.
		  haybacnet = false;
		  SerialModbus.put_errors("Error reading Bacnet_GCOP file");  
	  }
	  catch(Exception ex)
	  {
		  haybacnet = false;
		  SerialModbus.put_errors("Error reading Bacnet_GCOP file");  
	  }
	  finally
	  {
		  // Closing in finally releases the file whether the read completes or fails part way.
		  READER.close();
	  }
	 }
	}
	  catch(FileNotFoundException e)
	  { SerialModbus.put_errors("Error reading Bacnet_GCOP file, searshing File");  	
 	    // A missing or unopenable file also marks BACnet as unavailable.
 	    haybacnet = false;
	  }

	  catch(Exception e1)
	  { SerialModbus.put_errors("Error reading Bacnet_GCOP file, searshing File");   
	    haybacnet = false;	  
	  }
	  // When the file is missing or the first block fails, this reports the is_consumption value
	  // left from the previous load.
	  if(is_consumption)
		  SerialModbus.put_errors("Consumption defined");
	  else
		  SerialModbus.put_errors("NONE consumption defined");
	 
  }

    /**
     * Addressing data for one BACnet object that is only read. A dlen greater than 0 means the
     * device sits behind a router at network dnet and MAC dadr. objident is the 4-byte encoded
     * object identifier.
     */
    public static class tdevice_objects {
        public int Devport;
        public String namevar, bac_add;
        public float values;
        public int objtype, objint;
        public byte[] objident;
        public byte dlen;
        public byte dadr;
        public int dnet;
        public int apdu;
        public byte unit;
    }

    static void write_settings_city()
    {
        try
        {
            SharedPreferences sharedPref = Optimizer.cnt.getSharedPreferences("Energy_Settings",0);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("CityName",city);
            editor.commit();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs one cycle while holding SerialModbus.mutlisten. The release comes after every catch, so
     * an exception still frees the lock. An interrupt during acquire also ends up releasing it.
     */
    public void Bacnet_Task()
    {
        try
        {

            SerialModbus.mutlisten.acquire();

            if(save_evaluation)
            {
                write_evaluation();
            }
            if(save_varnow)
            {
                write_lastvalues();
            }
            if(save_range)
            {
                write_range_values();
            }
            if(save_command)
            {
                write_commands();
            }
            if(save_timers)
            {
                save_timer();
            }
            if(save_plant_timers)
            {
                save_timer_plant();
            }
            if(save_timer_spv)
            {
                save_list_timer_spv();
            }
            if(salva_bacnet)
            {
                write_bacnet_gcop();
            }

            if(loadconfig_gcop)
            {
                // The periods are saved before reloading, so a change can be detected and passed
                // on to Modbus.
                int temp_period=SerialModbus.sample_period;
                int temp_web=SerialModbus.sample_web;

                read_bacnet_gcop();
                loadconfig_gcop=false;
                set_main_url();

                if(temp_period!=SerialModbus.sample_period)SerialModbus.cambia_sample_period=true;
                if(temp_web!=SerialModbus.sample_web)SerialModbus.cambia_web_period=true;

                if((SerialModbus.cambia_web_period || SerialModbus.cambia_sample_period) && SerialModbus.haymodbus)
                {
                    SerialModbus.write_modbus();
                }

            }
            if(haybacnet)
            {
                if(first_weather)
                {
                    first_weather=false;
                    // Weather is fetched only on the first cycle, and only when a city is set. A
                    // null city throws and lands in the catch.
                    if(!city.equals("")) get_weather();
                }
                Calendar d1= Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

                put_errors_chiller("List of values. Time:"+dateFormat.format(d1.getTime()));


                read_bacnet_field();
                // After the first write with chiller data present, the block below runs
                // check_write_priority and set_default_outputs a second time.
                if(first_write  && haydatos_chiller)
                {
                    check_write_priority();
                    set_default_outputs();
                    admin_commands=true;
                }

                if(first_write)
                {
                    check_write_priority();
                    set_default_outputs();
                }
                else
                {
                    if(check_writing==true)
                    {
                        check_actions();
                    }
                }

                if(first_test)
                {
                    first_test=false;
                    send_frames_test(get_broadcast_ip(SERVERIP));
                }

                SerialModbus.stop_mcu_pulses=false;
            }

            // Logs the recovery once, on the cycle where errors go from nonzero to zero.
            if(former_errors!=0 && Bacnet_Error==0)SerialModbus.put_errors("Bacnet Errors Erased. Communication OK");

            former_errors=Bacnet_Error;

        }
        catch (InterruptedException ex) {SerialModbus.put_errors("Error Bacnet task");}
        catch (NullPointerException ex)
        {
            SerialModbus.put_errors("Error Bacnet task");

        }
        catch (IllegalArgumentException ex)
        {
            SerialModbus.put_errors("Error Bacnet task");
        }
        catch (Exception ex)
        {
            SerialModbus.put_errors("Error Bacnet task");
        }
        SerialModbus.mutlisten.release();
    }

    /**
     * Maps a byte count to the max-APDU code. Sizes above 1476 fall back to code 4, not 5. For
     * example, 1024 gives 4 and 100 gives 1.
     */
    static byte get_max_APDU(int isize)
    {
        byte ret=4;
        if (isize <= 50) ret = 0;
        else if (isize <= 128) ret = 1;
        else if (isize <= 206) ret = 2;
        else if (isize <= 480) ret = 3;
        else if (isize <= 1024) ret = 4;
        else if (isize <= 1476) ret = 5;

        return(ret);
    }

    /**
     * Writes the 6-byte unicast header and leaves indbuff at 6, ready for the APDU. The length in
     * bytes 2 and 3 is a placeholder until set_length runs.
     */
    static void Unicast_Header(Boolean expected)
    {
        ErrorBN=false;
        buff[0]=(byte)0x81;
        buff[1]=(byte)0xA;
        buff[2]=(byte)0x0;
        buff[3]=(byte)0x8;
        buff[4]=(byte)0x1;

        // 4 in the control byte means a reply is expected.
        if(expected)buff[5]=4;  //expected network reply
        else buff[5]=0;
        indbuff=6;
    }

    /**
     * Builds the header with routing fields: bytes 6 and 7 hold the destination network and byte 8
     * holds the address length. A length of 6 copies cast_addr. Any other length sends the single
     * byte da, whatever dl says.
     */
    static void Unicast_Header_Router(Boolean expected,int ln,byte dl,byte da)
    {
        ErrorBN=false;
        buff[0]=(byte)0x81;
        buff[1]=(byte)0xA;
        buff[2]=(byte)0x0;
        buff[3]=(byte)0x8;
        buff[4]=(byte)0x1;

        // 0x20 marks that a destination is present, and 0x24 also asks for a reply.
        if(expected)buff[5]=0x24;  //expected network reply
        else buff[5]=0x20;

        buff[6]=(byte)((ln&0xff00)>>8);
        buff[7]=(byte)(ln&0xff);
        if(dl==6)
        {
            buff[8]=(byte)6;
            for(int i=0;i<6;i++)
            {
                buff[9+i]=cast_addr[i];
            }
            // This hop count closes the routing part of the header, so the APDU starts right after
            // it.
            buff[9+6]=(byte)0xff;
            indbuff=9+6+1;
        }
        else
        {
            buff[8]=(byte)1;
            buff[9]=da;
            buff[10]=(byte)0xFF;
            indbuff=9+1+1;
        }

    }

    /**
     * Broadcast header: the destination network is 0xFFFF with a zero-length address and a hop
     * count of 255, so indbuff ends at 10.
     */
    static void Broadcast_Header(Boolean expected)
    {
        ErrorBN=false;
        buff[0]=(byte)0x81;
        buff[1]=(byte)0xB;
        buff[2]=(byte)0x0;
        buff[3]=(byte)0x8;
        buff[4]=(byte)0x1;
        if(expected)buff[5]=0x24;
        else buff[5]=0x20;
        buff[6]=(byte)0xFF;
        buff[7]=(byte)0xFF;
        buff[8]=(byte)0x0;
        buff[9]=(byte)0xFF;
        indbuff=10;
    }

    /**
     * Writes the total frame length, big-endian, into header bytes 2 and 3. Lengths above 0xFFFF
     * are cut to 16 bits.
     */
    static void set_length(int t)
    {
        buff[2]=(byte)((t&0xff00)>>8);
        buff[3]=(byte)(t&0xff);

    }

    /**
     * Adds the low and high instance limits as context tags 0 and 1, using 1 to 3 bytes each. A
     * value of 0x1000000 or more writes nothing for that limit.
     */
    static void add_device(int range1,int range2)
    {

        //lo meto como etiqueta 0
        if(range1<0x100)
        {
            buff[indbuff]=9;
            buff[indbuff+1]=(byte) (range1&0xff);
            indbuff=indbuff+2;
        }
        else if(range1<0x10000)
        {
            buff[indbuff]=(byte)10;
            buff[indbuff+1]=(byte) ((range1&0xff00)>>8);
            buff[indbuff+2]=(byte) (range1&0xff);
            indbuff=indbuff+3;
        }
        else if(range1< 0x1000000)
        {
            buff[indbuff]=(byte)11;
            buff[indbuff+1]=(byte) ((range1&0xff0000)>>16);
            buff[indbuff+2]=(byte) ((range1&0xff00)>>8);
            buff[indbuff+3]=(byte) (range1&0xff);
            indbuff=indbuff+4;
        }
        //lo meto como etiqueta 1
        if(range2<0x100)
        {
            buff[indbuff]=(byte)25;
            buff[indbuff+1]=(byte) (range2&0xff);
            indbuff=indbuff+2;
        }
        else if(range2<0x10000)
        {
            buff[indbuff]=(byte)26;
            buff[indbuff+1]=(byte) ((range2&0xff00)>>8);
            buff[indbuff+2]=(byte) (range2&0xff);
            indbuff=indbuff+3;
        }
        else if(range2< 0x1000000)
        {
            buff[indbuff]=(byte)27;
            buff[indbuff+1]=(byte) ((range2&0xff0000)>>16);
            buff[indbuff+2]=(byte) ((range2&0xff00)>>8);
            buff[indbuff+3]=(byte) (range2&0xff);
            indbuff=indbuff+4;
        }
    }

    /**
     * Resets the working device record. dnet 0xFFFF and apdu 1024 are the defaults until discovery
     * fills them in.
     */
    static void init_device()
    {
        try
        {
            bn_Device.lbn_object = new ArrayList<>();
            bn_Device.Devident=new byte[4];

            for(int i=0;i<4;i++) bn_Device.Devident[i]=0;
            bn_Device.Devint=0;
            bn_Device.Devname="";
            bn_Device.Devport=BacnetPort;
            bn_Device.Devaddress="";
            bn_Device.apdu=1024;
            global_apdu=1024;
            bn_Device.dadr=0;
            bn_Device.dlen=0;
            bn_Device.dnet=0xFFFF;
            bn_Device.unit=95;
        }
        catch(RuntimeException ex)
        {

        }
    }

    /**
     * Waits about 2 seconds (200 × 10 ms) so replies to a broadcast can come in. An interrupt ends
     * the wait early.
     */
    static void WaitDevicesServer()
    {
        try
        {
            Boolean exit = false;
            counting_dev = 0;
            while (!exit)
            {

                Thread.sleep(10);
                counting_dev++;
                if (counting_dev >= 200)
                {
                    exit = true;
                }
            }
        }
        catch(InterruptedException ex){}
    }

    /**
     * is_broadcasting is true for as long as the send and wait last, and is cleared even when
     * sending fails.
     */
    static void get_lan_devices()
    {
        is_broadcasting=true;
        try
        {
            Broadcast_Header(false);

            buff[indbuff]=(byte)0x10;
            buff[indbuff+1]=(byte)0x8;
            indbuff=indbuff+2;

            set_length(indbuff);
            String addr= get_broadcast_ip(SERVERIP);
            SerialModbus.put_errors("Send Bacnet Broadcast  to:" + addr + ":" + BacnetPort + " Value:" + Utils.bytesToHex(buff, indbuff));
            DatagramPacket packet = new DatagramPacket(buff, indbuff, InetAddress.getByName(addr), BacnetPort);
            serverSocketBacnet.send(packet);
            WaitDevicesServer();
        }
        catch (SocketException e) {ErrorBN=true;}
        catch (UnknownHostException e) {ErrorBN=true;}
        catch (IOException e) {ErrorBN=true;}
        catch (Exception ex) {ErrorBN=true;}
        is_broadcasting=false;
    }

    /**
     * Sends the same discovery request as get_lan_devices, but to a given address and with no wait
     * for replies.
     */
    static void get_device_addr(String addr)
    {

        try
        {
            Broadcast_Header(false);
            buff[indbuff]=(byte)0x10;
            buff[indbuff+1]=(byte)0x8;
            indbuff=indbuff+2;
            set_length(indbuff);
            SerialModbus.put_errors("Send ADDR Bacnet Broadcast  to:" + addr + ":" + BacnetPort + " Value:" + Utils.bytesToHex(buff, indbuff));
            DatagramPacket packet = new DatagramPacket(buff, indbuff, InetAddress.getByName(addr), BacnetPort);
            serverSocketBacnet.send(packet);
        }
        catch (SocketException e) {ErrorBN=true;}
        catch (UnknownHostException e) {ErrorBN=true;}
        catch (IOException e) {ErrorBN=true;}
        catch (Exception ex) {ErrorBN=true;}

    }

    /**
     * Reads the name property of a device and tries up to three times. On failure it gives
     * "ERRCOM" and sets ErrorBN.
     */
    static String get_device_name(GetData.tDevices dev)
    {
        String s="";
        int retry=0;
        byte [] oi={0,0,0,0};
        bacnet_timeout=200;
        try
        {
            oi[0]=Byte.valueOf("2");
            // The type is fixed at 8 and split across the first two bytes: 2 in the first, and
            // (8&3)<<6, which is 0, added to the second. Instance bits above 16 go into the second
            // byte unmasked.
            oi[1]=(byte)((dev.Devint>>16) + ((8&0x3)<<6));
            oi[2]=(byte)((dev.Devint&0xff00)>>8);
            oi[3]=(byte)(dev.Devint&0xff);
            boolean salir;
            // cast_addr must already hold at least 6 bytes, because the router header copies it
            // when dlen is 6.
            for(int i=0;i<6;i++)cast_addr[i]=dev.sender_addr[i];
            do
            {
                salir=true;
                if(dev.dlen>0) Unicast_Header_Router(true,dev.dnet,dev.dlen,dev.dadr);
                else Unicast_Header(true);

                buff[indbuff]=usedtype;
                buff[indbuff+1]=get_max_APDU(dev.apdu);
                buff[indbuff+2]=(byte)0x33;
                buff[indbuff+3]=(byte)0xC;
                buff[indbuff+4]=(byte)0xC;
                buff[indbuff+5]=oi[0];
                buff[indbuff+6]=oi[1];
                buff[indbuff+7]=oi[2];
                buff[indbuff+8]=oi[3];
                buff[indbuff+9]=(byte)0x19;
                buff[indbuff+10]=(byte)0x4D;

                indbuff=indbuff+11;
                send_frames(dev.Devaddress);
                // A reply length of 0, 9 or 13 counts as a failure, just like a set Bacnet_Error.
                // After three failed attempts the method gives "ERRCOM".
                if((cant==0) || (cant==13) || (cant==9)  || Bacnet_Error!=0)
                {
                    retry++;
                    if(retry>=3)
                    {
                        ErrorBN=true;
                        return("ERRCOM");
                    }
                    else salir=false;

                }
            }
            while(!salir);

            s="";
            // longitud is worked out but never read. The name is taken from offset 20 up to cant-2
            // inclusive.
            int longitud= buff[18]+20-2;
            // Each byte becomes one char, so only single-byte character data comes out as
            // expected. If cant is 21 or less the result is empty.
            for(int i=20;i<=cant-2;i++)
            {
                s = s + (char)buff[i];
            }
        }
        catch(RuntimeException ex){ErrorBN=true;}

        return(s);
    }

    /**
     * Sends a discovery request to ipa, optionally limited to an instance range. On success it
     * copies the responder's identifier and routing data into bn_Device. The object list is
     * cleared on every attempt.
     */
    static boolean get_device(String ipa,int range1,int range2)
    {
        boolean ret=true;

        try
        {
            int retry=0;
            boolean salir;

            do
            {
                salir = true;

                bacnet_timeout = 500;
                bn_Device.lbn_object.clear();
                bn_Device.Devint = 0;

                Broadcast_Header(false);

                buff[indbuff] = (byte) 0x10;
                buff[indbuff + 1] = (byte) 0x8;
                indbuff = indbuff + 2;
                // With no range given, the request goes out with no limits. A range2 that is not
                // above range1 asks for range1 alone.
                if (range1 > 0)
                {
                    if (range2 > range1) add_device(range1, range2);
                    else add_device(range1, range1);
                }
                send_frames(ipa);
                // Unlike the property reads, a length of 9 is accepted here. Only 0, 13 or a set
                // Bacnet_Error cause a retry.
                if ((cant == 0) || (cant == 13)  || Bacnet_Error!=0)
                {
                    retry++;
                    if (retry >= 3)
                    {
                        ErrorBN = true;
                        return (false);
                    }
                    else salir = false;

                }
            }
            while (!salir);

            // The identifier is read from a fixed offset, 6 header bytes plus 3 more. This assumes
            // a reply with no routing fields in it.
            int inicio = 6 + 3;

            bn_Device.Devident[0] = buff[inicio];
            bn_Device.Devident[1] = buff[inicio + 1];
            bn_Device.Devident[2] = buff[inicio + 2];
            bn_Device.Devident[3] = buff[inicio + 3];
            // Instance number is the low 22 bits of the identifier. The type bits in the second
            // byte are masked off with 0x3f.
            bn_Device.Devint = ((buff[inicio + 1] & 0x3f) << 16) + ((buff[inicio + 2] & 0xff) << 8) + (buff[inicio + 3] & 0xff);
            bn_Device.Devaddress = ipa;
            bn_Device.dnet = global_dnet;
            bn_Device.dlen = global_dlen;
            bn_Device.dadr = global_dadr;
            bn_Device.apdu = global_apdu;
        }
        catch(RuntimeException ex)
        {
            ErrorBN=true;
            ret=false;
        }

        return(ret);
    }

    /**
     * Same name read as get_device_name, but for the object identifier oi on the current
     * bn_Device.
     */
    static String get_names(byte[] oi)
    {
        String s="";
        int retry=0;

        bacnet_timeout=200;
        try
        {
            boolean salir;
            do
            {
                salir=true;
                if(bn_Device.dlen>0) Unicast_Header_Router(true,bn_Device.dnet,bn_Device.dlen,bn_Device.dadr);
                else Unicast_Header(true);

                buff[indbuff]=usedtype;
                buff[indbuff+1]=get_max_APDU(bn_Device.apdu);
                buff[indbuff+2]=(byte)0x33;
                buff[indbuff+3]=(byte)0xC;
                buff[indbuff+4]=(byte)0xC;
                buff[indbuff+5]=oi[0];
                buff[indbuff+6]=oi[1];
                buff[indbuff+7]=oi[2];
                buff[indbuff+8]=oi[3];
                buff[indbuff+9]=(byte)0x19;
                buff[indbuff+10]=(byte)0x4D;

                indbuff=indbuff+11;
                send_frames(bn_Device.Devaddress);
                if((cant==0) || (cant==13)  || (cant==9)  || Bacnet_Error!=0)
                {
                    retry++;
                    if(retry>=3)
                    {
                        ErrorBN=true;
                        return("ERRCOM");
                    }
                    else salir=false;

                }
            }
            while(!salir);

            s="";
            int longitud= buff[18]+20-2;
            for(int i=20;i<=cant-2;i++)
            {
                s = s + (char)buff[i];
            }
        }
        catch(RuntimeException ex){ErrorBN=true;}

        return(s);
    }

    /**
     * Reads index 0 of the object list, which holds the number of entries, and decodes the value
     * by its tag. It gives 0 on failure.
     */
    static int get_amount()
    {
        byte de,di;
        int ret=0;
        int retry=0;
        bacnet_timeout=200;
        try
        {
            boolean salir;
            do
            {
                salir = true;
                if(bn_Device.dlen>0) Unicast_Header_Router(true,bn_Device.dnet,bn_Device.dlen,bn_Device.dadr);
                else Unicast_Header(true);

                buff[indbuff]=usedtype;
                buff[indbuff+1]=get_max_APDU(bn_Device.apdu);
                buff[indbuff+2]=(byte)0x33;
                buff[indbuff+3]=(byte)0xC;
                buff[indbuff+4]=(byte)0xC;
                buff[indbuff+5]=bn_Device.Devident[0];
                buff[indbuff+6]=bn_Device.Devident[1];
                buff[indbuff+7]=bn_Device.Devident[2];
                buff[indbuff+8]=bn_Device.Devident[3];
                buff[indbuff+9]=(byte)0x19;
                buff[indbuff+10]=(byte)0x4C;
                // Context tag 2 with one data byte of 0 asks for array index 0.
                buff[indbuff+11]=(byte)0x29;
                buff[indbuff+12]=(byte)0x0;

                indbuff=indbuff+13;
                send_frames(bn_Device.Devaddress);
                if((cant==0) || (cant==13)  || (cant==9)  || Bacnet_Error!=0)
                {
                    retry++;
                    if(retry>=3)
                    {
                        ErrorBN=true;
                        return(0);
                    }
                    else salir=false;

                }
            }
            while (!salir);

            // buff[19] holds the tag in its high nibble and the data length in its low nibble. For
            // example, 0x21 is an unsigned value one byte long.
            de= (byte)((buff[19] &0xF0)>>4);
            di=(byte)(buff[19] & 0xF);

            // Only application tags 0 to 5 and 9 are decoded, and a length nibble with bit 3 set
            // is rejected. Anything else leaves ret at 0 with no error flag.
            if( !(((de>5 || de<0) && de!=9) || ((di &0x8)!=0)))  //discard unsupported tags or wrong values
            {
                try
                {

                    switch (de)
                    {
                        case 0: //null
                            ret = 0;
                            break;
                        case 1: //boolean
                            ret = (di);
                            break;
                        case 2: //unsigned int
                        case 9:
                            switch (di)
                            {
                                case 1:
                                    ret = buff[20] & 255;
                                    break;  //cast to unsigned
                                case 2:
                                    ret = ((buff[20] & 255) << 8) + (buff[21] & 255);
                                    break;
                                case 3:
                                    ret = ((buff[20] & 255) << 16) + ((buff[21] & 255) << 8) + (buff[22] & 255);
                                    break;
                                case 4:
                                    // A 4-byte unsigned value of 0x80000000 or more comes out
                                    // negative in an int.
                                    ret = ((buff[20] & 255) << 24) + ((buff[21] & 255) << 16) + ((buff[22] & 255) << 8) + (buff[23] & 255);
                                    break;
                            }
                            break;
                        case 3:  //signed int
                            switch (di)
                            {
                                case 1:
                                    ret = buff[20];
                                    break;
                                case 2:
                                    // The cast to short sign-extends a 2-byte value, so 0xFF 0xFE
                                    // gives -2. The 3-byte case is not sign-extended.
                                    ret = (short) (((buff[20] & 255) << 8) + (buff[21] & 255));
                                    break;
                                case 3:
                                    ret = (int) (((buff[20] & 255) << 16) + ((buff[21] & 255) << 8) + (buff[22] & 255));
                                    break;
                                case 4:
                                    ret = (int) (((buff[20] & 255) << 24) + ((buff[21] & 255) << 16) + ((buff[22] & 255) << 8) + (buff[23] & 255));
                                    break;
                            }
                            break;

                    }
                }
                catch (Exception ex)
                {
                    ret = 0;
                    ErrorBN = true;
                }
            }
        }
        catch(RuntimeException ex){ErrorBN=true; ret=0;}
        return(ret);
    }

    //reads the object identifier at the given index of the device object list
    static void get_ident(int index)
    {

        // error_bn is 0 when the read succeeds, 1 when retries run out and 2 on a runtime
        // exception. Only a success adds an entry to lbn_object.
        error_bn=0;
        int retry=0;

        bacnet_timeout=200;

        try
        {
            boolean salir;
            do
            {
                salir=true;

                if(bn_Device.dlen>0)
                {
                    Unicast_Header_Router(true,bn_Device.dnet,bn_Device.dlen,bn_Device.dadr);
                }
                else Unicast_Header(true);

                buff[indbuff]=usedtype;
                buff[indbuff+1]=get_max_APDU(bn_Device.apdu);
                buff[indbuff+2]=(byte)0x33;
                buff[indbuff+3]=(byte)0xC;
                buff[indbuff+4]=(byte)0xC;
                buff[indbuff+5]=bn_Device.Devident[0];
                buff[indbuff+6]=bn_Device.Devident[1];
                buff[indbuff+7]=bn_Device.Devident[2];
                buff[indbuff+8]=bn_Device.Devident[3];
                buff[indbuff+9]=(byte)0x19;
                buff[indbuff+10]=(byte)0x4C;
                // An index below 256 is encoded with one data byte (tag 0x29), larger ones with
                // two (tag 0x2A). Indexes of 0x10000 or more lose their upper bits.
                if(index<0x100)
                {
                    buff[indbuff+11]=(byte)0x29;
                    buff[indbuff+12]=(byte)index;
                    indbuff=indbuff+13;
                }
                else
                {
                    buff[indbuff+11]=(byte)0x2A;
                    buff[indbuff+12]=(byte)((index&0xFF00)>>8);
                    buff[indbuff+13]=(byte)(index&0xFF);
                    indbuff=indbuff+14;
                }

                send_frames(bn_Device.Devaddress);
                if((cant==0) || (cant==13)  || (cant==9)  || Bacnet_Error!=0)
                {
                    retry++;
                    if(retry>=3)
                    {
                        ErrorBN=true;
                        error_bn=1;
                        return;
                    }
                    else salir=false;
                }
            }
            while(!salir);

            // The low 3 bits of this byte pick where the identifier starts in the reply: 20 when
            // they equal 1, otherwise 21.
            byte dev= (byte)(buff[16] &0x7);
            int inicio;
            if(dev==1)inicio=20;
            else inicio=21;

            tdevice_objects d_o=new tdevice_objects();
            d_o.namevar="";
            d_o.values=0;
            d_o.bac_add=bn_Device.Devaddress;
            d_o.Devport=BacnetPort;
            d_o.apdu=bn_Device.apdu;
            d_o.dadr=bn_Device.dadr;
            d_o.dlen=bn_Device.dlen;
            d_o.dnet=bn_Device.dnet;
            d_o.unit=95;
            d_o.objident=new byte[4];
            d_o.objident[0] = buff[inicio];
            d_o.objident[1] = buff[inicio+1];
            d_o.objident[2] = buff[inicio+2];
            d_o.objident[3] = buff[inicio+3];

            // Object type is the top 10 bits of the identifier, so the first byte shifted left 2
            // plus the top 2 bits of the second. For bytes 0x00 0x40 0x00 0x05 this gives type 1,
            // instance 5.
            d_o.objtype = ((buff[inicio] &0xFF)<<2) + ((buff[inicio+1] &0xFF)>>6);
            // Instance number is the low 22 bits: the low 6 bits of the second byte, then the
            // third and fourth bytes.
            d_o.objint = ((buff[inicio+1] &0x3F)<<16) + ((buff[inicio+2] &0xFF)<<8) + (buff[inicio+3] &0xFF);
            bn_Device.lbn_object.add(d_o);
        }
        catch(RuntimeException ex)
        {
            ErrorBN=true;
            error_bn=2;
        }
    }


    /**
     * Reads Present_Value with ReadProperty and turns the first application-tagged value into a
     * float. It returns 0 and sets ErrorBN after three failed attempts or on a tag it cannot
     * decode.
     */
    static float get_values(tdevice_objects d_o) {
        byte[] floatBytes = new byte[4], doubleBytes = new byte[8];
        int retry = 0;
        float ret = (float) 0.0;
        try {
            // This timeout value is repeated in every request and is not restored afterwards.
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;

                // A routed device needs the header that carries DNET, DLEN and DADR. A local
                // device needs only the plain unicast header.
                if (d_o.dlen > 0)
                    Unicast_Header_Router(true, d_o.dnet, d_o.dlen, d_o.dadr);
                else
                    Unicast_Header(true);
                buff[indbuff] = usedtype;    // numero de objecto de BACnet (automatico)
                buff[indbuff + 1] = get_max_APDU(d_o.apdu);
                // The PDU type byte, the invoke id at usedtype, and service 0x0c (ReadProperty)
                // follow the header in this order.
                buff[indbuff + 2] = (byte) 0x33;
                buff[indbuff + 3] = (byte) 0x0c;
                buff[indbuff + 4] = (byte) 0x0c;
                buff[indbuff + 5] = d_o.objident[0];
                buff[indbuff + 6] = d_o.objident[1];
                buff[indbuff + 7] = d_o.objident[2];
                buff[indbuff + 8] = d_o.objident[3];
                // Context tag 1 with one byte holds the property identifier. 0x55 (85) is
                // Present_Value.
                buff[indbuff + 9] = (byte) 0x19;
                buff[indbuff + 10] = 0x55;
                indbuff += 11;
                send_frames(d_o.bac_add);
                //now the value is analyzed after being stored
                if (cant == 0 || cant == 13 || cant == 9 || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        ErrorBN = true;
                        return 0.0f;
                    }
                    salir = false;
                }

            } while (!salir);

            // This assumes the application tag of the value is always at offset 17 of the reply.
            // The high nibble is the tag number and the low nibble is the length or value.
            byte de = (byte) ((buff[17] & 0xf0) >> 4);
            byte di = (byte) (buff[17] & 0x0f);
            // Only tags 0 to 5 and 9 are accepted. A length nibble with bit 3 set means an
            // extended length or an opening or closing tag, and these are rejected.
            if (((de > 5) || (de < 0)) && (de != 9) || ((di & 0x8) != 0)) {
                ErrorBN = true;
                return 0.0f;
            }

            switch (de) {  //data tag number
                case 0:     //null
                    ret = (float) 0.0;
                    break;
                case 1:     //boolean
                    // For a boolean the value sits in the length nibble itself, so 0 or 1 is
                    // returned directly.
                    ret = (float) di;
                    break;
                case 2:     //unsigned int
                case 9:     //Enumerated
                    switch (di) {
                        case 1: //immediate number #bytes
                            try {
                                ret = (float) ((buff[18] & 0xff));
                            } catch (Exception e) {
                                ErrorBN = true;
                                ret = (float) 0.0;
                            }
                            break;

                        case 2: //immediate number #bytes
                            try {
                                // Big-endian unsigned value. For example, 0x01 0x2C gives 300.
                                ret = (float) (((buff[18] & 0xff) << 8) + (buff[19] & 0xff));
                            } catch (Exception e) {
                                ErrorBN = true;
                                ret = (float) 0.0;
                            }
                            break;

                        case 3: //immediate number #bytes
                            try {
                                ret = (float) (((buff[18] & 0xff) << 16) + ((buff[19] & 0xff) << 8) + (buff[20] & 0xff));
                            } catch (Exception e) {
                                ErrorBN = true;
                                ret = (float) 0.0;
                            }
                            break;

                        case 4: //immediate number #bytes
                            try {
                                ret = (float) (((buff[18] & 0xff) << 24) + ((buff[19] & 0xff) << 16) + ((buff[20] & 0xff) << 8) + (buff[21] & 0xff));
                            } catch (Exception e) {
                                ErrorBN = true;
                                ret = (float) 0.0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 3:     //signed int
                    try {
                        switch (di) {
                            case 1:     //immediate number #bytes
                                // A byte in Java is signed, so 0xFE gives -2 directly.
                                ret = (float) buff[18];         //ojo caso que sea negativo -> paso a int deberian tener signo
                                break;
                            case 2:     //immediate number #bytes
                                // The cast to short sign-extends 2-byte values. For example, 0xFF
                                // 0xFE gives -2.
                                ret = (short) (((buff[18] & 0xff) << 8) + (buff[19] & 0xff));
                                break;

                            case 3:     //immediate number #bytes
                                // A 3-byte value is not sign-extended, so 0xFF 0xFF 0xFE gives
                                // 16777214, not -2.
                                ret = (int) (((buff[18] & 0xff) << 16) + ((buff[19] & 0xff) << 8) + (buff[20] & 0xff));
                                break;

                            case 4:     //immediate number #bytes
                                ret = (int) (((buff[18] & 0xff) << 24) + ((buff[19] & 0xff) << 16) + ((buff[20] & 0xff) << 8) + (buff[21] & 0xff));
                                break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        ErrorBN = true;
                        ret = (float) 0.0;
                    }
                    break;

                case 4:     //real number
                    try {
                        // The wire order is reversed into the array before conversion. The same is
                        // done for doubles below.
                        floatBytes[3] = buff[18];
                        floatBytes[2] = buff[19];
                        floatBytes[1] = buff[20];
                        floatBytes[0] = buff[21];
                        float valf = convert_float(floatBytes);
                        // A magnitude of 1e9 or more leaves ret at 0 without setting ErrorBN.
                        if (Math.abs(valf) < 1e9f) ret = valf;
                    } catch (Exception e) {
                        ErrorBN = true;
                        ret = (float) 0.0;
                    }
                    break;

                case 5:     //double number
                    try {
                        doubleBytes[7] = buff[18];
                        doubleBytes[6] = buff[19];
                        doubleBytes[5] = buff[20];
                        doubleBytes[4] = buff[21];
                        doubleBytes[3] = buff[22];
                        doubleBytes[2] = buff[23];
                        doubleBytes[1] = buff[24];
                        doubleBytes[0] = buff[25];
                        float valf = (float) convert_double(doubleBytes);
                        if (Math.abs(valf) < 1e9f) ret = valf;
                    } catch (Exception e) {
                        ErrorBN = true;
                        ret = (float) 0.0;
                    }
            }
        } catch (RuntimeException e) {
            ErrorBN = true;
            ret = (float) 0.0;
        }
        return ret;
    }

    /**
     * Reads the Units property (0x75 = 117). On failure it returns 0x5f and sets ErrorBN. After
     * three failed attempts it returns 0.
     */
    static byte get_units(tdevice_objects d_o) {
        byte ret;
        try {
            ret = 0;
            int retry = 0;
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;

                if (d_o.dlen > 0)
                    Unicast_Header_Router(true, d_o.dnet, d_o.dlen, d_o.dadr);
                else
                    Unicast_Header(true);
                buff[indbuff] = usedtype;    // numero de objecto de BACnet (automatico)
                buff[indbuff + 1] = get_max_APDU(d_o.apdu);
                buff[indbuff + 2] = (byte) 0x33;
                buff[indbuff + 3] = (byte) 0x0c;
                buff[indbuff + 4] = (byte) 0x0c;
                buff[indbuff + 5] = d_o.objident[0];
                buff[indbuff + 6] = d_o.objident[1];
                buff[indbuff + 7] = d_o.objident[2];
                buff[indbuff + 8] = d_o.objident[3];
                buff[indbuff + 9] = (byte) 0x19;
                buff[indbuff + 10] = (byte) 0x75;
                indbuff += 11;

                send_frames(d_o.bac_add);
                if (cant == 0 || cant == 13 || cant == 9 || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        ErrorBN = true;
                        return ret;
                    }
                    salir = false;
                }
            } while (!salir);


            byte de = (byte) ((buff[17] & 0xf0) >> 4);
            byte di = (byte) (buff[17] & 0x0f);

            // Only a 1-byte enumerated value (tag 9, length 1) is accepted. Anything else maps to
            // 0x5f.
            if ((de == 9) && (di == 1))
                ret = buff[18];
            else ret = 0x5f;
        } catch (RuntimeException e) {
            ErrorBN = true;
            ret = 0x5f;
        }
        return ret;
    }

    /**
     * Reads Priority_Array (0x57 = 87) and returns the 1-based slot of the first non-zero byte at
     * offsets 17 to 32. It returns 0x10 (16) when all of them are zero, after three failed
     * attempts, or on an exception.
     */
    static byte lowest_priority_used(tdevice_objects d_o) {
        byte ret = 0x1;
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;

                if (d_o.dlen > 0)
                    Unicast_Header_Router(true, d_o.dnet, d_o.dlen, d_o.dadr);
                else
                    Unicast_Header(true);
                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(d_o.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0c;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = d_o.objident[0];
                buff[indbuff + 6] = d_o.objident[1];
                buff[indbuff + 7] = d_o.objident[2];
                buff[indbuff + 8] = d_o.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x57;
                indbuff += 11;
                send_frames(d_o.bac_add);
                if (cant == 0 || cant == 13 || cant == 9 || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        return 0x10;
                    }
                    salir = false;
                }
            } while (!salir);

            // Each slot is assumed to take exactly one byte in the reply. Example: zero, zero,
            // then a non-zero byte gives 3.
            for (int i = 0; i < 16; i++)
                if (buff[i + 17] != 0) return ret;
                else ret++;
        } catch (RuntimeException e) {
        }
        return 0x10;
    }

    /**
     * Same query as lowest_priority_used, but takes the full object description.
     */
    static byte lowest_priority_value(tobject_data o_d) {
        byte ret = 0x1;
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;

                if (o_d.dlen > 0)
                    Unicast_Header_Router(true, o_d.dnet, o_d.dlen, o_d.dadr);
                else
                    Unicast_Header(true);
                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(o_d.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0c;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = o_d.objident[0];
                buff[indbuff + 6] = o_d.objident[1];
                buff[indbuff + 7] = o_d.objident[2];
                buff[indbuff + 8] = o_d.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x57;
                indbuff += 11;
                send_frames(o_d.bac_add);
                if (cant == 0 || cant == 13 || cant == 9 || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        return 0x10;
                    }
                    salir = false;
                }
            } while (!salir);

            for (int i = 0; i < 16; i++)
                if (buff[i + 17] != 0) return ret;
                else ret++;
        } catch (RuntimeException e) {
        }
        return 0x10;
    }

    /**
     * When relinquish is armed, this finds the lowest priority slot in use across chillers. If a
     * chiller has a value at a higher priority (a lower number) than write_priority, the write
     * priority is moved above it.
     */
    static void check_write_priority() {
        if (apply_relinguish) {
            relinguish_counter = 0;

            int lowp = 16, t, k = 0;
            for (int i = 0; i < amount_chillers; i++) {
                // Slot 0 is checked first and slot 4 is the fallback. If neither is defined, k
                // keeps the previous chiller's result, or 0 at the start.
                if (var_out_chllers[i][0].defined)
                    k = lowest_priority_value(var_out_chllers[i][0]);
                else if (var_out_chllers[i][4].defined)
                    k = lowest_priority_value(var_out_chllers[i][4]);
                if (k < lowp) lowp = k;
            }
            t = lowp;

            // Worked numbers with write_priority 12: lowp 9 gives 8; lowp 7 gives t = 6, which
            // becomes 4; lowp 6 gives t = 5, which becomes 4; lowp 3 gives t = 2, so 3 itself is
            // used.
            if (lowp < write_priority) {
                t--;
                if (t > 2)
                    if ((t != 5) && (t != 6)) {
                        write_priority = (byte) t;
                        save_priority = true;
                    } else {
                        write_priority = 4;
                        save_priority = true;
                    }
                else {
                    write_priority = (byte) lowp;
                    save_priority = true;
                }
            }
            SerialModbus.put_errors("Priority_Write_Reset: " + write_priority);
        }
    }

    /**
     * Returns the IEEE-754 bits in little-endian order, least significant byte first. For example,
     * 1.0f (0x3F800000) gives {00, 00, 80, 3F}. Callers send index 3 first so the wire order is
     * big-endian.
     */
    static byte[] convert_byte(float vs) {
        byte[] bytesf = new byte[4];
        int fb = Float.floatToIntBits(vs);
        byte lb = (byte) fb;
        byte hb = (byte) (fb >> 8);
        byte hhb = (byte) (fb >> 16);
        byte hhhb = (byte) (fb >> 24);
        bytesf[0] = lb;
        bytesf[1] = hb;
        bytesf[2] = hhb;
        bytesf[3] = hhhb;
        return bytesf;
    }

    /**
     * Writes a REAL to Present_Value with WriteProperty (0x0f) at write_priority. It returns 0 on
     * success, 1 after three failed attempts, and 4 on an exception. The same code is stored in
     * object_data.error.
     */
    static int set_analog_value(float valwrite) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x55;
                // Opening tag 3 and application tag 4 with 4 bytes hold the real value. Closing
                // tag 3 follows, then context tag 4 with the priority byte.
                buff[indbuff + 11] = 0x3e;
                buff[indbuff + 12] = 0x44;
                byte[] byte1 = convert_byte(valwrite);
                buff[indbuff + 13] = byte1[3];
                buff[indbuff + 14] = byte1[2];
                buff[indbuff + 15] = byte1[1];
                buff[indbuff + 16] = byte1[0];
                buff[indbuff + 17] = 0x3f;
                buff[indbuff + 18] = 0x49;
                buff[indbuff + 19] = write_priority;
                indbuff += 20;
                send_frames(object_data.bac_add);

                // Success is a 9-byte reply whose byte 6 is 0x20 (SimpleACK) and whose byte 8 is
                // 0x0f, the WriteProperty service. Any other 9-byte reply with no error ends the
                // loop and also returns 0.
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                // Here a reply length of 9 is not in the retry list, unlike the read methods.
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 1;
                    }
                    salir = false;
                }
            } while (!salir);
        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }

    /**
     * Writes an enumerated value with application tag 9 and one byte to Present_Value at
     * write_priority. Return codes are the same as in set_analog_value.
     */
    static int set_binary_value(float valwrite) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x55;
                buff[indbuff + 11] = 0x3e; //open
                buff[indbuff + 12] = (byte) 0x91;
                // The value is rounded and cut to one byte, so it only fits the range 0 to 255 (or
                // -128 to 127). Larger values wrap.
                byte vb = (byte) Math.round(valwrite);
                buff[indbuff + 13] = vb;
                buff[indbuff + 14] = 0x3f;  //close
                buff[indbuff + 15] = 0x49;              //prioridad
                buff[indbuff + 16] = write_priority;
                indbuff += 17;
                send_frames(object_data.bac_add);
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 0x1;
                    }
                    salir = false;
                }
            } while (!salir);

        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }

    /**
     * Writes a 1-byte unsigned value with application tag 2 to Present_Value. It has the same
     * one-byte range limit and return codes as set_binary_value.
     */
    static int set_unsigned_value(float valwrite) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x55;
                buff[indbuff + 11] = 0x3e;  //open
                buff[indbuff + 12] = 0x21;
                byte vb = (byte) Math.round(valwrite);
                buff[indbuff + 13] = vb;
                buff[indbuff + 14] = 0x3f;  //close
                buff[indbuff + 15] = 0x49;              //prioridad
                buff[indbuff + 16] = write_priority;
                indbuff += 17;
                send_frames(object_data.bac_add);
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 0x1;
                    }
                    salir = false;
                }
            } while (!salir);

        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }

    /**
     * Writes a REAL to Relinquish_Default (0x68 = 104). That property takes no priority, so no
     * priority tag is added.
     */
    static int set_analog_value_default(float valwrite) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x68;
                buff[indbuff + 11] = 0x3e;
                buff[indbuff + 12] = 0x44;
                byte[] byte1 = convert_byte(valwrite);
                buff[indbuff + 13] = byte1[3];
                buff[indbuff + 14] = byte1[2];
                buff[indbuff + 15] = byte1[1];
                buff[indbuff + 16] = byte1[0];
                buff[indbuff + 17] = 0x3f;
                indbuff += 18;
                send_frames(object_data.bac_add);
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 0x1;
                    }
                    salir = false;
                }
            } while (!salir);

        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }

    /**
     * Writes NULL to Present_Value at the given priority, which releases that slot of the priority
     * array.
     */
    public static int set_null_priority(byte prio) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x55;
                buff[indbuff + 11] = 0x3e;
                buff[indbuff + 12] = 0x00;
                buff[indbuff + 13] = 0x3f;
                buff[indbuff + 14] = 0x49;              //prioridad
                buff[indbuff + 15] = prio;
                indbuff += 16;
                send_frames(object_data.bac_add);
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 0x1;
                    }
                    salir = false;
                }
            } while (!salir);

        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }

    /**
     * Releases every priority from 1 to 16 in turn on object_data. Each call's result is ignored,
     * so one failed slot does not stop the others.
     */
    static void clear_priorities() {
        for (byte i = 1; i <= 16; i++) {
            set_null_priority(i);
        }
    }

    /**
     * Writes an enumerated value to Relinquish_Default without a priority. It has the same
     * one-byte range limit and return codes as set_binary_value.
     */
    static int set_binary_value_default(float valwrite) {
        int retry = 0;
        try {
            bacnet_timeout = 200;
            boolean salir;
            do {
                salir = true;
                object_data.error = 0x0;

                if (object_data.dlen > 0)
                    Unicast_Header_Router(true, object_data.dnet, object_data.dlen, object_data.dadr);
                else
                    Unicast_Header(true);

                buff[indbuff] = usedtype;
                buff[indbuff + 1] = get_max_APDU(object_data.apdu);
                buff[indbuff + 2] = 0x33;
                buff[indbuff + 3] = 0x0f;
                buff[indbuff + 4] = 0x0c;
                buff[indbuff + 5] = object_data.objident[0];
                buff[indbuff + 6] = object_data.objident[1];
                buff[indbuff + 7] = object_data.objident[2];
                buff[indbuff + 8] = object_data.objident[3];
                buff[indbuff + 9] = 0x19;
                buff[indbuff + 10] = 0x68;
                buff[indbuff + 11] = 0x3e; //open
                buff[indbuff + 12] = (byte) 0x91;
                byte vb = (byte) Math.round(valwrite);
                buff[indbuff + 13] = vb;
                buff[indbuff + 14] = 0x3f;  //close
                indbuff += 15;
                send_frames(object_data.bac_add);
                if ((cant == 9) && (buff[6] == 0x20) && (buff[8] == 0x0f)) {
                    if (Bacnet_Error == 0) {
                        return 0;
                    }
                }
                if ((cant == 0) || (cant == 13) || (Bacnet_Error != 0)) {
                    retry++;
                    if (retry >= 3) {
                        object_data.error = 0x1;
                        ErrorBN = true;
                        return 0x1;
                    }
                    salir = false;
                }
            } while (!salir);

        } catch (RuntimeException e) {
            object_data.error = 0x4;
            ErrorBN = true;
            return 4;
        }
        return 0;
    }
	 
	 
    static int set_unsigned_value_default(float valwrite){  
    	int retry=0;boolean salir=true;
    	try{
    	bacnet_timeout=200;	    	    
    	do {
    	 salir=true;	
    	 object_data.error = 0;   	 
    	  if(object_data.dlen>0)  
    		  Unicast_Header_Router(true,object_data.dnet,object_data.dlen,object_data.dadr);
    	  else
    		  Unicast_Header(true); 	 
    	 buff[indbuff]=usedtype;            // Pdu Type
    	                buff[indbuff+1]=get_max_APDU(object_data.apdu);     // Max APDU/ Segmentacion
    	                buff[indbuff+2]=51;            // Invoke ID
    	                buff[indbuff+3]=15;            // Service choice: WriteProperty
    	                buff[indbuff+4]=12 ;         // ContextTag
    	              
    	                buff[indbuff+5]=object_data.objident[0]; //Object identifier 1
    	                buff[indbuff+6]=object_data.objident[1]; //Object identifier 2
    	                buff[indbuff+7]=object_data.objident[2]; //Object identifier 3
    	                buff[indbuff+8]=object_data.objident[3]; //Object identifier 4
    	          
    	                buff[indbuff+9]=25;        // Property Identifier tag
    	                	buff[indbuff+10]=104;// Property Identifier
    	                	buff[indbuff+11]=62;// opening tag 3
    	                	buff[indbuff+12]=33 ;
    	                	byte vb= (byte) Math.round(valwrite);
    	                	buff[indbuff+13]=vb;
    	                	buff[indbuff+14]=63   ; // closing tag 3
    	                   indbuff+=15;
    	                 send_frames(object_data.bac_add);
    	           	if(cant==9 && buff[6]== 32 && buff[8] == 15      && Bacnet_Error == 0) return 0;
    	             else {
    	            	if(cant==0 || cant==13 || Bacnet_Error != 0 ){
    	            		retry++;  
    	                  	if(retry>=3){
    	            		  object_data.error = 1;ErrorBN=true;salir=true;
    	            		  return 1;
    	            	  	}salir=false;
    	                 }      
    	             }     	   
    	  }while(salir==false);
    	  }catch(RuntimeException e){object_data.error=4;ErrorBN=true;return 4;}
    	return 0;
    	}

    static int  get_object_values(){  
    try{
    	byte []byte1=new byte[4];
    	byte []byte2=new byte[8];
    	boolean salir=true; int retry=0;
    	bacnet_timeout=200;
    	   do {
    		   salir=true;
    		if(object_data.dlen>0)  
    			Unicast_Header_Router(true,object_data.dnet,object_data.dlen,object_data.dadr);
        else
        	Unicast_Header(true); 	 
          buff[indbuff]=usedtype;            // Pdu Type
          buff[indbuff+1]=get_max_APDU(object_data.apdu  );     // Max APDU
          buff[indbuff+2]=51;            // Invoke ID
          buff[indbuff+3]=12;            // Service choice: ReadProperty
          buff[indbuff+4]=12 ;         // ContextTag    
          buff[indbuff+5]=object_data.objident[0];
          buff[indbuff+6]=object_data.objident[1];
          buff[indbuff+7]=object_data.objident[2];
          buff[indbuff+8]=object_data.objident[3];
        
          buff[indbuff+9]=25;        // Property Identifier  85 Present Value
          buff[indbuff+10]=85;
          indbuff+=11;

          send_frames(object_data.bac_add);
          if(cant==0 || cant==13 || cant==9 || Bacnet_Error != 0 ){
          	retry++;
          	if(retry>=3){object_data.error = 1;ErrorBN=true;salir=true;
          	 return 1;}salir=false;
          	}      
	  }while(salir==false);
    object_data.error = 0;
    // application tag number and length of the returned value
    byte de= (byte) ((buff[17]& 0xF0)>>4);
	  byte di= (byte) (buff[17]& 0x0F);
	  if( ((de>5|| de<0) && de !=9) || ((di&0x08) !=0)) return 0;
	  try{
	  switch(de){
	  case 0: object_data.values =(float) 0.0;break;
	  case 1: object_data.values =(float) di;break;
	  case 2:
	  case 9:
		  switch(di){
		  case 1: object_data.values = (float) (buff[18] & 0xff); break;
		  case 2: object_data.values =(float)(((buff[18] & 0xff)<<8) + (buff[19]& 0xff));break;
		  case 3: object_data.values = ((buff[18] & 0xff)<<16) + ((buff[19] & 0xff)<<8)  + (buff[20]& 0xff); break;
		  case 4: object_data.values = ((buff[18] & 0xff)<<24) + ((buff[19] & 0xff)<<16) + ((buff[20] & 0xff)<<8)  + (buff[21]& 0xff);break;
		  };break;
	  case 3:
		  switch(di){
		  case 1: byte shi =(byte) buff[18]; object_data.values =(float) shi; break;
		  case 2: short smi= (short) (((buff[18] & 0xff)<<8) + (buff[19]& 0xff));
		          object_data.values =(float) smi;break;
		  case 3: long lg = ((buff[18] & 0xff)<<16) + ((buff[19] & 0xff)<<8)  + (buff[20]& 0xff); object_data.values =(float)  lg; break;
		  case 4: long li = ((buff[18] & 0xff)<<24) + ((buff[19] & 0xff)<<16) + ((buff[20] & 0xff)<<8)  + (buff[21]& 0xff);object_data.values =(float) li;break;
		  };break;
	  case 4:  byte1[3]=buff[18];byte1[2]=buff[19];byte1[1]=buff[20];byte1[0]=buff[21];
		           float valf = convert_float(byte1);if(Math.abs(valf)<1e9) object_data.values =convert_float(byte1);break;
	  case 5:  
		  byte2[7]=buff[18];byte2[6]=buff[19];byte2[5]=buff[20];byte2[4]=buff[21];
		  byte2[3]=buff[22];byte2[2]=buff[23];byte2[1]=buff[24];byte2[0]=buff[25]; 
		  float valn = (float) convert_double(byte2);
		  if(Math.abs(valn)<1e9) object_data.values =(float) convert_double(byte2);break;
	  default : return 0;
	  }
	  return 0;
	  }catch(Exception e){object_data.error = 2;return 2;}
	 }catch(RuntimeException e){object_data.error=4;ErrorBN=true;return 4;}
	  }
 // little-endian bytes to float
 static float convert_float(byte[] bytes){return 
	    Float.intBitsToFloat((bytes[3] << 24) | ((bytes[2] & 0xff) << 16)
	        | ((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff));
	}
 // little-endian bytes to double
 static double convert_double(byte[] bytes){return 
	    Double.longBitsToDouble(((long)bytes[7] << 56) | ((long)(bytes[6] & 0xff) << 48)
	       | ((long)(bytes[5] & 0xff) << 40)| ((long)(bytes[4] & 0xff) << 32)
	        |((long)(bytes[3] & 0xff) << 24)   |((long)(bytes[2] & 0xff) << 16)
	        | ((long)(bytes[1] & 0xff) << 8) | (long)(bytes[0] & 0xff));
	}
    public  void halt(){ 
    
     android.os.Process.killProcess(android.os.Process.myPid()); 
         }

    public void restart_server(){
    	try{
    	serverSocketBacnet=new DatagramSocket(BacnetPort);
    	server_bacnet=new Thread(new ListenBacnetThread());
    	server_bacnet.start();
    	}catch(RuntimeException e){SerialModbus.put_errors("Error in GCOP  at start up");}
    	catch(SocketException e){SerialModbus.put_errors("Socket Exception for GCOP  at start up");}
    }

    public void main_program_bacnet(){
    	try{
    	Date d=new Date();
    	d.toLocaleString();
    	GCOPDir=initial_dir("GCOP");
    	init_files();
    	read_boothour();
    	read_evaluation();
    	init_config();
    	init_device();
    	init_timers();
    	init_timers_plant();
    	Init_Secu();
    	read_bacnet_gcop();
    	read_commands();
    	init_combination();
    	read_timer();
    	read_timer_plant();
    	if(error_timer) FILE_PLANT_TIMERS.delete();
    	read_list_timer_spv();
    	if(error_timer_spv) FILE_SPV_TIMERS.delete();
    	supervisor.override_sec=true;
    	read_lastvalues();
    	read_range_values();
    	init_bacnet_server();
    	prepare_urls();
    	SerialModbus.put_errors("Bacnet Server Installed Port:"+BacnetPort);
    	if(haybacnet) compute_load();
    	serverSocketBacnet=new DatagramSocket(BacnetPort);
    	server_bacnet=new Thread(new ListenBacnetThread());
    	server_bacnet.start();
    	timer_optimizer_task=new Timer();
    	timer_optimizer_task.schedule(OptimizerTask,2000L,1000L);
    	timer_buffer_task=new Timer();
    	timer_buffer_task.schedule(BufferTask,60000L,600000L);
    	if(SerialModbus.sample_web>0 && web_url_chiller.equals(""))
    		SerialModbus.put_errors("No WEB Server address for GCOP defined at start up");
    	}catch(RuntimeException e){SerialModbus.put_errors("Error in GCOP  at start up");}
    	catch(SocketException e){SerialModbus.put_errors("Socket Exception for GCOP  at start up");}
    }
  		 
  public static int Extract_Command(String s){int cantidad;
  String com= s.replace('[', ' ').replace(']',  ' ').trim();
  int res=0;int i,j;
 try{
	  lines=com.split(",");indexline=0;errorindex=0;cantidad=lines.length;
	  if(cantidad>0){	  
	  res=get_int(res);
	  if(res==50) //forzar manual
		  forcing_manual=true;
	  else if(res==51)
     		Set_Evaluation((byte)1);
	  else if(res==52)
     		Set_Evaluation((byte)0);
	  else if(res==53)
		 SerialModbus.reset_demand=true;
	  else if(res==55){//setear supervisor
		  indexline=1;
		  supervisor.temp_comp[0]=get_single(supervisor.temp_comp[0]);
		  supervisor.temp_comp[1]=get_single(supervisor.temp_comp[1]);
		  supervisor.setpoint_control[0]=get_single(supervisor.setpoint_control[0]);
		  supervisor.setpoint_control[1]=get_single(supervisor.setpoint_control[1]);
		  supervisor.bm=get_single(supervisor.bm);
		  first_bm=true;
		  if(get_int(supervisor.Hab_SPV?1:0)>0) supervisor.Hab_SPV = true;else supervisor.Hab_SPV = false;
		  if(get_int(supervisor.Is_prom?1:0)>0) supervisor.Is_prom = true;else supervisor.Is_prom = false;
		  for(i=0;i<4;i++)supervisor.Max_Capacidad[i]=get_byte(supervisor.Max_Capacidad[i]);
		  for(i=0;i<4;i++)supervisor.Hab_Promedio[i]=get_byte(supervisor.Hab_Promedio[i]);
		  for(i=0;i<4;i++)supervisor.Secuencia[i]=get_byte(supervisor.Secuencia[i]);
		  if(get_int(supervisor.override_sec?1:0)>0) supervisor.override_sec = true;else supervisor.override_sec = false;
		  
		  supervisor.Wait_FB=get_int(supervisor.Wait_FB);
		  supervisor.Time_Rot=get_int(supervisor.Time_Rot);
		 
		  if(get_int(supervisor.Hab_Control?1:0)>0) supervisor.Hab_Control = true;else supervisor.Hab_Control = false;
		  
		  for(i=0;i<3;i++)supervisor.Val_SPTN_Mezcla[i]=get_single(supervisor.Val_SPTN_Mezcla[i]);
		  supervisor.Hora_Rot=get_int(supervisor.Hora_Rot);
		  supervisor.Porc_Subida=get_byte(supervisor.Porc_Subida);supervisor.Porc_Bajada=get_byte(supervisor.Porc_Bajada);
		  supervisor.Banda_S=get_single(supervisor.Banda_S);supervisor.Demora_ON_OFF=get_int(supervisor.Demora_ON_OFF);
		  supervisor.tiempo_check=get_int(supervisor.tiempo_check);
		  for(i=0;i<4;i++){action_write[i].manual_sp=get_single(supervisor.setpoint_output[i]);
		  if(!supervisor.Hab_SPV && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_sp=true;action_write[i].is_manual_sp=true;write_command= true;}
		  }for(i=0;i<4;i++){action_write[i].manual_on=get_byte(supervisor.accion_chiller[i]);
		  if((!supervisor.Hab_Control || supervisor.Hab_SC[i]==0 ) && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_on=true;action_write[i].is_manual_on=true;write_command= true;}
		  }
		  for(i=0;i<4;i++)supervisor.Hab_SC[i]=get_byte(supervisor.Hab_SC[i]);
		  supervisor.sp_var=get_single(supervisor.sp_var);
		  supervisor.lim_hum=get_single(supervisor.lim_hum);
		  supervisor.lim_space=get_single(supervisor.lim_space);
		  supervisor.bm_hum=get_single(supervisor.bm_hum);
		  supervisor.bm_space=get_single(supervisor.bm_space);
		supervisor.hab_hum=get_byte(supervisor.hab_hum);
		supervisor.hab_space=get_byte(supervisor.hab_space);
		supervisor.limit_winter=get_single(supervisor.limit_winter);
		    supervisor.space_control_mode=get_byte(supervisor.space_control_mode); 
		  for(i=0;i<4;i++)supervisor.manten[i]=get_byte(supervisor.manten[i]);
		  save_command=true;
	  }
	  else if(res==17){//schedule
		  if(get_int(schedule_enable?1:0)>0) schedule_enable = true;else schedule_enable = false;
		  for(i=0;i<4;i++)
			  for (j = 0; j<10; j++) {
				  schedule_list[i][j].SetHour=get_int(schedule_list[i][j].SetHour);   
				 schedule_list[i][j].SetMinute=get_int(schedule_list[i][j].SetMinute);                            
				 schedule_list[i][j].SetValue=get_byte(schedule_list[i][j].SetValue);  
				  for (int k = 0; k<8; k++) {
					  schedule_list[i][j].schedule_days[k]=get_byte(schedule_list[i][j].schedule_days[k]);
				  }
				}		
		  holliday_counter=Math.min(get_int(holliday_counter),(lines.length-indexline+1)/2);
		  if(holliday_counter>0){
			 hollidays=new long[holliday_counter];
			 Calendar d1=Calendar.getInstance();
		    int y= d1.get(Calendar.YEAR)  ;
			  for( i=0;i<holliday_counter;i++){
			 
		  int dd=get_int(0);
		  int mm=get_int(0);
		  try{
		  d1.set(y,mm-1,dd,0,5,0);	hollidays[i]= d1.getTimeInMillis();}
		  catch(Exception ez){};
		  }}
		  save_timers=true;
	  }else if(res==27){//schedule PLANTAS
		  if(get_int(schedule_enable_plant?1:0)>0) schedule_enable_plant = true;else schedule_enable_plant = false;
		  
		  for ( int k = 0; k<8; k++) {
				  schedule_list_plant[k].SetHourON=get_int(schedule_list_plant[k].SetHourON);   
				 schedule_list_plant[k].SetMinuteON=get_int(schedule_list_plant[k].SetMinuteON); 
				 schedule_list_plant[k].SetHourOFF=get_int(schedule_list_plant[k].SetHourOFF);                            
				 schedule_list_plant[k].SetMinuteOFF=get_int(schedule_list_plant[k].SetMinuteOFF);                            

				  for (int k2 = 0; k2<8; k2++) {
					  schedule_list_plant[k].schedule_days[k2]=get_byte(schedule_list_plant[k].schedule_days[k2]);
				  }
				}
		  
		  holliday_counter=Math.min(get_int(holliday_counter),(lines.length-indexline+1)/2);
		  if(holliday_counter>0){
			 hollidays=new long[holliday_counter];
			 Calendar d1=Calendar.getInstance();
		    int y= d1.get(Calendar.YEAR)  ;
			  for( i=0;i<holliday_counter;i++){
			 
		  int dd=get_int(0);
		  int mm=get_int(0);
		  try{
		  d1.set(y,mm-1,dd,0,5,0);	hollidays[i]= d1.getTimeInMillis();}
		  catch(Exception ez){};
		  }}
		  save_plant_timers=true;
	  }else if(res==66){//set time
		  Calendar d1=Calendar.getInstance();
		  int d= d1.get(Calendar.DAY_OF_MONTH);
		  int me= d1.get(Calendar.MONTH)+1;
		  int y= d1.get(Calendar.YEAR);
		  int hh= d1.get(Calendar.HOUR_OF_DAY);
		  int mm= d1.get(Calendar.MINUTE);
		  int ss= d1.get(Calendar.SECOND);
		  me=get_int(me);d=get_int(d);y=get_int(y);hh=get_int(hh);mm=get_int(mm);ss=get_int(ss);
		  set_time(y,me,d,hh,mm,ss);
		  
	  }else if(res==88){//enviar historico
		  indexline=1;Calendar d1=Calendar.getInstance();
		  int y=get_int(d1.get(Calendar.YEAR));
		  int m=get_int(d1.get(Calendar.MONTH)+1)  ;
		  int d=get_int(d1.get(Calendar.DAY_OF_MONTH))  ;
		  int nc=get_int(1);
		  int var=get_int(1);
		  if( read_buffer(y,m,d,nc,var)) JSON_HIS= "[99,"+JSON_HISX+"]";else JSON_HIS="[22]";
	  }else if(res==57){//reset
		  SerialModbus.put_errors("Reset Buffer recieved");
		     SerialModbus.reset_counters =true;
		     }else if(res==99){
		    	 byte new_add=(byte) get_int(0);
		    	 if(SerialModbus.wn_add!=new_add){SerialModbus.wn_add=new_add; SerialModbus.just_set=true;}
		    	 SerialModbus.wn_sample=10;
         }
      
	  }
 } catch (IllegalArgumentException e){}
 catch(ArrayIndexOutOfBoundsException ez){}
 catch(Exception ey){}
  return res;
  }

  static float get_single(float va){
	  float nv;
	  try{  nv=Float.parseFloat(lines[indexline].trim());
	  indexline= indexline+1;return nv;
	  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
    }
   static int get_int(int va){
	  int nv;
	  try{  nv=Integer.parseInt(lines[indexline].trim());
	  indexline= indexline+1;return nv;
	  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
  }
   static byte get_byte(byte va){
		  byte nv;
		  try{  nv=Byte.parseByte(lines[indexline].trim());
		  indexline= indexline+1;return nv;
		  }catch(java.lang.NumberFormatException e){ indexline= indexline+1;errorindex=indexline;return va;}
	      catch(Exception e){ indexline= indexline+1;errorindex=indexline;return va;}
	  }
   public static void Commands_Changed(){
	  boolean write_commandx = false;
   for (int i = 0; i < supervisor.cant_chiller; i++) {
		 action_write[i].manual_sp=supervisor.setpoint_output[i];
		  if(!supervisor.Hab_SPV && i< supervisor.cant_chiller && supervisor.manten[i]==0){action_write[i].write_sp=true;action_write[i].is_manual_sp=true;write_commandx= true;}
	 		action_write[i].manual_sp_lim=supervisor.setpoint_limit_capacity[i];
	 		if(!supervisor.enable_limit_capacity && i< supervisor.cant_chiller && supervisor.manten[i]==0){
	 			action_write[i].write_sp_lim =true;
	 			action_write[i].is_manual_sp_limit=true;
	 			write_commandx=true;
	 			}
	 		action_write[i].manual_on=supervisor.accion_chiller [i];
	 		if((!supervisor.Hab_Control || supervisor.Hab_SC[i]==0 ) && supervisor.manten[i]==0){
	 		action_write[i].write_on =true;
	 		action_write[i].is_manual_on=true;
	 		write_commandx= true;
	 		}
	 	}
   write_command = write_commandx;
       save_command=true;
   }
	
	/**
	 * Writes fallback values through the *_default setters for each defined, protocol-positive
	 * output of chillers not in maintenance. Index 3 is never written.
	 */
	static void set_default_outputs_relinguish()
	{
		try
		{
			float val_write=0;
			for(int i=0;i<amount_chillers;i++)
			{
				for(int j=0;j< 6;j++)
				{
					if((var_out_chllers[i][j].prot >0)&&(var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0)&&(j!=3))
					{
										
						// Indices 1 and 2 are written as 1. Indices 0 and 4 take the chiller
						// setpoint when above 1.0, else setpoint_control[0]. Index 5 gets 100.
						if(( j == 1)||( j == 2))
						{
							
							val_write=1.0f;
						}
						else
						if(( j == 0)||( j == 4))
						{
							// A temp_SP of 1.0 or below counts as unset.
							if(supervisor.temp_SP[i]>1.0f)
								val_write=supervisor.temp_SP[i];
							else
								val_write=supervisor.setpoint_control[0];
						}
						else
						if( j == 5)
							val_write = 100.0f;	
	
										
						object_data=var_out_chllers[i][j];
						
						// Object types 0-2 go to the analog setter, 3-5 to binary, 13, 14 and 19
						// to unsigned; other types are skipped.
						switch(var_out_chllers[i][j].objtype)
						{
							case 0:
							case 1:
							case 2:
								set_analog_value_default(val_write);
								break;
							case 3:
							case 4:
							case 5:
								set_binary_value_default(val_write);
								break;
							case 13:
							case 14:
							case 19:	
								set_unsigned_value_default(val_write);
								break;
								
						}
					
						
					}
				}
			}
		}
		catch (Exception e) {
			SerialModbus.put_errors( "Internal problem trying to read bacnet field");
		}
		
		
	}
	
	/**
	 * Rewrites the current value of each writable output. first_write is cleared before the loop,
	 * so a rerun waits for the next trigger.
	 */
	static void set_default_outputs()
	{
		int res=1;
		
		bacnet_operation=true;
		
		try
		{
			first_write=false;
			for(int i=0;i<amount_chillers;i++)
			{
				
				for(int j=0;j< 6;j++)
				{
					if((var_out_chllers[i][j].prot >0)&&(var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0)&&(j!=3))
					{
						// When supervisory control is off for this chiller or globally, run enable
						// is forced to 1 before writing.
						if(j==1)
						{
							if((supervisor.Hab_SC[i]==0)||(!supervisor.Hab_Control))
							{
								supervisor.accion_chiller[i]=1;
								var_out_chllers[i][j].values=1;
							}
						}
						float val_write=var_out_chllers[i][j].values;
						
						var_out_chllers[i][j].value_write=val_write;
						if(((j==0)||(j==4))&&(isFahrenheit?var_out_chllers[i][j].unit==62:var_out_chllers[i][j].unit==64))
							val_write=isFahrenheit?(val_write-32.0f)/1.8f:val_write*1.8f+32.0f;
										
						object_data=var_out_chllers[i][j];
						switch(var_out_chllers[i][j].objtype)
						{
						
							case 0:
							case 1:
							case 2:
							res=set_analog_value(val_write);
							break;
							case 3:
							case 4:
							case 5:	
							res=set_binary_value(val_write);
							break;
							case 13:
							case 14:
							case 19:
								res=set_unsigned_value(val_write);	
								break;
								
						}	
					
						// After a successful write with apply_relinguish, priorities 1 up to
						// write_priority-1 are nulled, leaving the write at write_priority in
						// control.
						if((res==0)&&(apply_relinguish))
						{
							put_errors_chiller("Relinguish applied in Name: "+var_out_chllers[i][j].namevar);
							for(byte p=1;p<write_priority;p++)
							{
								res=set_null_priority(p);
							}
							
						}
					}
							
				}
			}
			// Reached only if no exception is thrown; then relinguish is cleared and check_writing
			// set.
			relinguish=false;
			check_writing=true;
			
		}
		catch (Exception e) {
			SerialModbus.put_errors("Error in initial writes");
		}
		bacnet_operation=false;
	}
	
	static void read_bacnet_field()
	{
		bacnet_operation=true;
		try
		{
			Calendar d1 = Calendar.getInstance();
			int code_error=0;
			
			Boolean found_error=false,datafound=false;
			
			Boolean error_found=false;	
							
			
								
			for(int i=0;i<amount_chillers;i++)
			{
				boolean error_rtus=false;		
				
				cant_error=0;
				
				
					
					for(int j=0;j<17;j++)
					{
						
						
						int res;
						if((var_in_chllers[i][j].defined)&&(supervisor.manten[i]==0))
						{
							object_data=var_in_chllers[i][j];
							if(var_in_chllers[i][j].prot > 0)
								res=get_object_values();
							else
								res=get_object_values_tcp();
								
					  		if(res==0)
							{
								datafound=true;
								
								if(lasterror[i]>0)
								{
									found_error=false;
									lasterror[i]=0;
									SerialModbus.put_errors( "Communication Bacnet OK");
								}
								put_errors_chiller(var_in_chllers[i][j].namevar+ ": "+formatter.format(var_in_chllers[i][j].values)+" "+get_units(var_in_chllers[i][j].unit));
								
						  	}
							else
							{
								cant_error++;
								found_error=true;
								put_errors_chiller("Error communication Bacnet variable: "+var_in_chllers[i][j].namevar+", code: "+(int)var_in_chllers[i][j].error);
								
								lasterror[i]=1;
								// Error code packs chiller, point and direction: chiller 2, input
								// index 4 gives 2*100+5*10+1 = 251; output reads end in 2 instead.
								// Only the last failure of the pass survives.
								code_error=(i+1)*100+(j+1)*10+1;
							}
							
							// Only input indices 0, 1, 6, 9 and 10 are temperatures. Unit 62 is
							// converted to Fahrenheit when isFahrenheit is set, e.g. 7.0 becomes
							// 44.6; otherwise any non-62 unit is taken as Fahrenheit and converted
							// back, e.g. 44.6 becomes 7.0. Only a value just read is converted.
							if((res==0)&&((j==0)||(j==1)||(j==6)||(j==9)||(j==10)))		
							{
								if(isFahrenheit)
								{
									if(var_in_chllers[i][j].unit==62)
									{
										var_in_chllers[i][j].values=(var_in_chllers[i][j].values*1.8f)+32.0f;
							    	}
								}
								else if(var_in_chllers[i][j].unit!=62)
										var_in_chllers[i][j].values=(((var_in_chllers[i][j].values-32f)/1.8f));
							}
							
							// cant_error is reset per chiller and counts input and output failures
							// together. At 3 the chiller's remaining points are skipped and it is
							// flagged as error_chiller.
							if(cant_error>=3)
							{
								
								SerialModbus.put_errors( "More than 3 errors in Chiller:"+(i+1));
								error_rtus=true;
								break;	
							}	
						}
					}
			
			
				// Outputs are read only if the inputs did not already reach the error limit;
				// cant_error carries over from the input loop.
				if(!error_rtus)
				{
					for(int j=0;j<6;j++)
					{
						if((var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0))
						{
							int res;
							
							object_data=var_out_chllers[i][j];
							
							if(var_out_chllers[i][j].prot > 0)
								res=get_object_values();
							else
								res=get_object_values_tcp();
								
							if (res == 0) {
								datafound=true;
								
								if((j==0)||(j==4))
								{
									if(isFahrenheit)
									{
										if(var_out_chllers[i][j].unit==62)
										{
											var_out_chllers[i][j].values=(var_out_chllers[i][j].values*1.8f)+32.0f;	
										}
									}
									else if(var_out_chllers[i][j].unit!=62)
										var_out_chllers[i][j].values=(((var_out_chllers[i][j].values-32f)/1.8f));
								}
								if(j==1)
									run_enable[i]=(byte)var_out_chllers[i][j].values;
								
								if(lasterror[i]>0)
								{
									found_error=false;
									lasterror[i]=0;
									SerialModbus.put_errors( "Communication Bacnet OK");
								}	
								
								put_errors_chiller(var_out_chllers[i][j].namevar+ ": "+formatter.format(var_out_chllers[i][j].values)+" "+get_units(var_out_chllers[i][j].unit));
								
						  	}
							else
							{
								cant_error++;
								put_errors_chiller("Error communication Bacnet variable: "+var_out_chllers[i][j].namevar+", code: "+(int)var_out_chllers[i][j].error);
								
								found_error=true;
								error_found=true;
								lasterror[i]=1;
								code_error=(i+1)*100+(j+1)*10+2;
							}
							
							if(cant_error>=3)
							{
								SerialModbus.put_errors( "More than 3 errors in Chiller:"+(i+1));
								error_rtus=true;
								break;
							}	
							
						}
					
					}
			
				}	
				
				if(!error_rtus)
				{ 
					// A chiller that recovers after more than 60 minutes since its last good pass
					// sets first_write, so defaults are rewritten. time_bad_com keeps the time of
					// the last pass without the error limit.
					if(error_chiller[i]==1)
					{
						if(((d1.getTimeInMillis()-time_bad_com[i])/(60000.0f))>60.0f)
						{
							first_write=true;	
						}
					}
					time_bad_com[i]=d1.getTimeInMillis();
				}
				
				if(error_rtus)
					error_chiller[i]=1;
				else
					error_chiller[i]=0;		
				
							
			}
			
			
			// admin_commands is raised only when writes are pending and no first write is due.
			if(read_writes)
			{
				if(!first_write)
					admin_commands=true;
			}
			
			
			// Only output read failures set error_found, so input or extra point failures alone do
			// not keep read_writes set.
			if(!error_found)
				read_writes=false;
			else
				put_errors_chiller("Error in Readfield");
			
			if(defined_bacnet_vars)
			{
				put_errors_chiller("===Additional variables available============");
				for(int j=0;j<20;j++)
				{	
					if(bacnet_vars[j].defined)
					{
						object_data=bacnet_vars[j];
						
						if( get_object_values()== 0)
						{
							
							if(found_error)
							{
								found_error=false;
								SerialModbus.put_errors( "Communication Bacnet OK");
							}	
							
							if(bacnet_vars[j].dlen>0)
								put_errors_chiller("IP: "+bacnet_vars[j].bac_add+"_"+Byte.toString(bacnet_vars[j].dadr)+"--"+bacnet_vars[j].namevar+ ": "+formatter.format(bacnet_vars[j].values)+" "+get_units(bacnet_vars[j].unit));
							else
								put_errors_chiller("IP: "+bacnet_vars[j].bac_add+"--"+bacnet_vars[j].namevar+ ": "+formatter.format(bacnet_vars[j].values)+" "+get_units(bacnet_vars[j].unit));
									
						}
						else
						{
							found_error=true;
							if(bacnet_vars[j].dlen>0)			
								put_errors_chiller("Error communication Bacnet Additional, IP: "+bacnet_vars[j].bac_add+"_"+Byte.toString(bacnet_vars[j].dadr)+", Name: "+bacnet_vars[j].namevar+", code: "+(int)bacnet_vars[j].error);
							else
								put_errors_chiller("Error communication Bacnet Additional, IP: "+bacnet_vars[j].bac_add+", Name: "+bacnet_vars[j].namevar+", code: "+(int)bacnet_vars[j].error);
							code_error=25;
						}
								
						if(isFahrenheit)
						{
							if(bacnet_vars[j].unit==62)
							{
								bacnet_vars[j].values=(bacnet_vars[j].values*1.8f)+32.0f;
							}
						}
						else if(bacnet_vars[j].unit==64)
						 	bacnet_vars[j].values=((bacnet_vars[j].values-32f)/1.8f);
					}
				}	
				put_errors_chiller("============================================");
			}
			
			
			if(var_seq_chllers[0].defined)
			{
					
					int res;
					object_data=var_seq_chllers[0];
					
					if(var_seq_chllers[0].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_seq_chllers[0].namevar+ ": "+formatter.format(var_seq_chllers[0].values));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_seq_chllers[0].namevar+", code: "+(int)var_seq_chllers[0].error);	
						code_error=24;
					}
			
			}
			
			if(var_seq_chllers[1].defined)
			{
					int res;
					object_data=var_seq_chllers[1];
					if(var_seq_chllers[1].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_seq_chllers[1].namevar+ ": "+formatter.format(var_seq_chllers[1].values)+" "+get_units(var_seq_chllers[1].unit));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_seq_chllers[1].namevar+", code: "+(int)var_seq_chllers[1].error);
						code_error=24;
					}
					
					if(isFahrenheit)
					{
						if(var_seq_chllers[1].unit==62)
						{
							var_seq_chllers[1].values=(var_seq_chllers[1].values*1.8f)+32.0f;
						}				
					}
					else if(var_seq_chllers[1].unit!=62)
						var_seq_chllers[1].values=((var_seq_chllers[1].values-32f)/1.8f);	
			}		
			
			if(var_SPV_chllers[1].defined)
			{
					int res;
					object_data=var_SPV_chllers[1];
					if(var_SPV_chllers[1].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
														
						if(isFahrenheit)
						{
							if(var_SPV_chllers[1].unit==62)
							{
								var_SPV_chllers[1].values=(var_SPV_chllers[1].values*1.8f)+32.0f;
							}			
				  		}
						else if(var_SPV_chllers[1].unit!=62)
							var_SPV_chllers[1].values=((var_SPV_chllers[1].values-32f)/1.8f);
						
						// The ambient value is passed on after unit conversion, so check_temp_amb
						// sees the display unit. A failed read clears local_temp.
						check_temp_amb(var_SPV_chllers[1].values);
						put_errors_chiller(var_SPV_chllers[1].namevar+ ": "+formatter.format(var_SPV_chllers[1].values)+" "+get_units(var_SPV_chllers[1].unit));
								
			
					}
					else
					{
						local_temp=false; 
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_SPV_chllers[1].namevar+", code: "+(int)var_SPV_chllers[1].error);
						code_error=25;
					}
			
			}	
			
			if(var_SPV_chllers[2].defined)
			{
					int res;
					object_data=var_SPV_chllers[2];
					if(var_SPV_chllers[2].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_SPV_chllers[2].namevar+ ": "+formatter.format(var_SPV_chllers[2].values));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_SPV_chllers[2].namevar+", code: "+(int)var_SPV_chllers[2].error);	
						code_error=25;
					}
			
			}
			
			
			// Indices 3 to 10 are extra points, labelled by address and, when dlen is set, the
			// network address too.
			for(int j=3; j < 11; j++)
			{
				if(var_SPV_chllers[j].defined)
				{
					int res;
					object_data=var_SPV_chllers[j];
					if(var_SPV_chllers[j].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Chillers OK");
						}	
						
						if(var_SPV_chllers[j].dlen>0)
							put_errors_chiller("IP: "+var_SPV_chllers[j].bac_add+"_"+Byte.toString(var_SPV_chllers[j].dadr)+"--"+var_SPV_chllers[j].namevar+ ": "+formatter.format(var_SPV_chllers[j].values)+" "+get_units(var_SPV_chllers[j].unit));
						else
							put_errors_chiller("IP: "+var_SPV_chllers[j].bac_add+"--"+var_SPV_chllers[j].namevar+ ": "+formatter.format(var_SPV_chllers[j].values)+" "+get_units(var_SPV_chllers[j].unit));
			
					}
					else
					{
						found_error=true;
						if(var_SPV_chllers[j].dlen>0)			
							put_errors_chiller("Error communication, IP: "+var_SPV_chllers[j].bac_add+"_"+Byte.toString(var_SPV_chllers[j].dadr)+", Name: "+var_SPV_chllers[j].namevar+", code: "+(int)var_SPV_chllers[j].error);
						else
							put_errors_chiller("Error communication, IP: "+var_SPV_chllers[j].bac_add+", Name: "+var_SPV_chllers[j].namevar+", code: "+(int)var_SPV_chllers[j].error);
						code_error=25;
					}	
					if(isFahrenheit)
					{
						if(var_SPV_chllers[j].unit==62)
						{
							var_SPV_chllers[j].values=(var_SPV_chllers[j].values*1.8f)+32.0f;
						}
					}
					else if(var_SPV_chllers[j].unit!=62)
						var_SPV_chllers[j].values=(((var_SPV_chllers[j].values-32f)/1.8f));	
	
				}
			}
							
				if(code_error==0)
				{
					consecutivo_chiller=0;
					if(chiller_errors)
					{
						chiller_errors=false;
						SerialModbus.put_errors( "Success sampling chillers, errors erased");
					}
				}
				else
				{
					if(!chiller_errors)
					{
						SerialModbus.put_errors( "Errors problems sampling chillers");
						chiller_errors=true;
					}
					// consecutivo_chiller saturates at 10; the web error code is only published
					// after 10 failing passes in a row, and one clean pass resets it.
					if(consecutivo_chiller<10)
						consecutivo_chiller++;
				}
					
				
				if(consecutivo_chiller>=10)
						web_error_code_chiller=code_error;
					else
						web_error_code_chiller=0;
				
				if(datafound)
					haydatos_chiller=true;
			
		}
		catch (Exception e) {
			SerialModbus.put_errors( "Internal problem trying to read bacnet field");
		}
		bacnet_operation=false;
	}

    /**
     * Runs the pending writes for every chiller. For each one it writes the on/off point when
     * write_on is set, the points in slots 0 and 4 when write_sp is set, and slot 5 when
     * write_sp_lim is set. A flag is cleared only after a successful write, so a failed write is
     * retried on the next call. Chillers with manten not 0 or with undefined points are skipped
     * and keep their flags.
     */
    static void write_bacnet_field ()
    {
        boolean read_writesx = false;
        bacnet_operation = true;
        int res = 1;
        int code_error = 0;
        try
        {
            write_chillers = false;
            // The relinguish_counter is incremented only while relinguish is set. After more than
            // 5 such calls, check_write_priority runs on every call. relinguish itself is cleared
            // at the end of each call.
            if (relinguish)
            {
                relinguish_counter++;
                if (relinguish_counter > 5)
                {
                    check_write_priority();
                }
            }

            for (int i = 0; i < amount_chillers; i++)
            {
                if (action_write[i].write_on)
                {
                    int j;
                    // Slot 1 is written when write_single_on is set or accion_chiller is 1;
                    // otherwise slot 2 is written.
                    if (write_single_on[i])
                    {
                        j = 1;
                    }
                    else
                    {
                        if (supervisor.accion_chiller[i] == 1)
                        {
                            j = 1;
                        }
                        else
                        {
                            j = 2;
                        }
                    }
                    if ((var_out_chllers[i][j].defined) && (supervisor.manten[i] == 0))
                    {
                        // object_data is the shared target that the set_* and write_values calls
                        // act on, so it must be assigned before any of them.
                        object_data = var_out_chllers[i][j];
                        float val_write = object_data.value_write;

                        // When prot is greater than 0, the value is written through a call chosen
                        // by objtype. Any other prot value goes through write_values.
                        if (var_out_chllers[i][j].prot > 0)
                        {
                            switch (var_out_chllers[i][j].objtype)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    res = set_analog_value(val_write);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    res = set_binary_value(val_write);
                                    break;
                                case 13:
                                case 14:
                                case 19:
                                    res = set_unsigned_value(val_write);
                                    break;
                                // For an unlisted objtype nothing is sent and res keeps its
                                // earlier value, which is 1 at the start of the call or the result
                                // of the previous write in it.
                                default:
                                    break;
                            }
                            if (relinguish)
                            {
                                if ((res == 0) && (apply_relinguish))
                                {
                                    put_errors_chiller("Relinguish applied in Name: " + var_out_chllers[i][j].namevar);
                                    // After a successful write, priorities 1 up to write_priority
                                    // minus 1 are set to null so the value at write_priority takes
                                    // effect. Only the result of the last null write is kept in
                                    // res. When write_priority is 1 or less, nothing is cleared.
                                    for (byte p = 1; p < write_priority; p++)
                                    {
                                        res = set_null_priority(p);
                                    }
                                }
                            }
                        }
                        else
                        {
                            res = write_values();
                        }

                        if (res == 0)
                        {
                            read_writesx = true;
                            action_write[i].write_on = false;
                            supervisor.errorcom[i] = 0;
                            if (lasterror[i] > 0)
                            {
                                lasterror[i] = 0;
                                SerialModbus.put_errors ("Communication (Write) Chillers OK");
                            }
                            if (var_out_chllers[i][j].dlen > 0)
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][j].bac_add + "_" + Byte.toString(var_out_chllers[i][j].dadr)
                                        + ", Name: " + var_out_chllers[i][j].namevar + " Value " + formatter.format(var_out_chllers[i][j].value_write));
                            }
                            else
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][j].bac_add
                                        + ", Name: " + var_out_chllers[i][j].namevar + " Value " + formatter.format(var_out_chllers[i][j].value_write));
                            }
                        }
                        else
                        {
                            supervisor.errorcom[i] = 1;
                            if (var_out_chllers[i][j].dlen > 0)
                            {
                                SerialModbus.put_errors ("Error writing, IP: " + var_out_chllers[i][j].bac_add + "_" + Byte.toString(var_out_chllers[i][j].dadr)
                                        + ", Name: " + var_out_chllers[i][j].namevar + ", code: " + var_out_chllers[i][j].error);
                            }
                            else
                            {
                                SerialModbus.put_errors("Error writing, IP: " + var_out_chllers[i][j].bac_add
                                        + ", Name: " + var_out_chllers[i][j].namevar + ", code: " + var_out_chllers[i][j].error);
                            }
                            lasterror[i] = 1;
                            // Error code format: chiller number times 100, plus 22 for on/off or
                            // 21 for setpoints; e.g. chiller index 2 gives 322. Only the last
                            // failure in a call is kept.
                            code_error = (i + 1) * 100 + 22;
                        }
                    }
                }
                if (action_write[i].write_sp)
                {
                    if ((var_out_chllers[i][0].defined) && (supervisor.manten[i] == 0))
                    {
                        object_data = var_out_chllers[i][0];
                        float val_write = object_data.value_write;

                        if (var_out_chllers[i][0].prot > 0)
                        {
                            // Converts only when the point's unit differs from the display scale.
                            // In Fahrenheit mode a unit of 62 converts to Celsius, e.g. 44 F gives
                            // 6.67. Otherwise a unit of 64 converts to Fahrenheit, e.g. 7 C gives
                            // 44.6. The log still shows the unconverted value_write.
                            if (isFahrenheit)
                            {
                                if (var_out_chllers[i][0].unit == 62)
                                {
                                    val_write = (var_out_chllers [i][0].value_write - 32.0f) / 1.8f;
                                }
                            }
                            else
                            {
                                if (var_out_chllers[i][0].unit == 64)
                                {
                                    val_write = var_out_chllers [i][0].value_write * 1.8f + 32.0f;
                                }
                            }

                            switch (var_out_chllers[i][0].objtype)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    res = set_analog_value(val_write);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    res = set_binary_value(val_write);
                                    break;
                                case 13:
                                case 14:
                                case 19:
                                    res = set_unsigned_value(val_write);
                                    break;
                                default:
                                    break;
                            }
                            if (relinguish)
                            {
                                if ((res == 0) && (apply_relinguish))
                                {
                                    put_errors_chiller("Relinguish applied in Name: " + var_out_chllers[i][0].namevar);
                                    for (byte p = 1; p < write_priority; p++)
                                    {
                                        res = set_null_priority(p);
                                    }
                                }
                            }
                        }
                        else
                        {
                            res = write_values();
                        }

                        if (res == 0)
                        {
                            read_writesx = true;
                            action_write[i].write_sp = false;
                            supervisor.errorcom[i] = 0;
                            if (lasterror[i] > 0)
                            {
                                lasterror[i] = 0;
                                SerialModbus.put_errors("Communication (Write) Bacnet OK");
                            }
                            if (var_out_chllers[i][0].dlen > 0)
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][0].bac_add + "_" + Byte.toString(var_out_chllers[i][0].dadr)
                                        + ", Name: " + var_out_chllers[i][0].namevar + " Value " + formatter.format(var_out_chllers[i][0].value_write));
                            }
                            else
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][0].bac_add
                                        + ", Name: " + var_out_chllers[i][0].namevar + " Value " + formatter.format(var_out_chllers[i][0].value_write));
                            }
                        }
                        else
                        {
                            supervisor.errorcom[i] = 1;
                            if (var_out_chllers[i][0].dlen > 0)
                            {
                                SerialModbus.put_errors ("Error writing Bacnet, IP: " + var_out_chllers[i][0].bac_add + "_" + Byte.toString(var_out_chllers[i][0].dadr)
                                        + ", Name: " + var_out_chllers[i][0].namevar + ", code: " + var_out_chllers[i][0].error);
                            }
                            else
                            {
                                SerialModbus.put_errors("Error writing Bacnet, IP: " + var_out_chllers[i][0].bac_add
                                        + ", Name: " + var_out_chllers[i][0].namevar + ", code: " + var_out_chllers[i][0].error);
                            }
                            lasterror[i] = 1;
                            code_error = (i + 1) * 100 + 21;
                        }
                    }
                    // Slot 4 is written under the same write_sp flag as slot 0. If slot 0 succeeds
                    // and slot 4 fails, write_sp is already cleared, so slot 4 is not retried.
                    if ((var_out_chllers[i][4].defined) && (supervisor.manten[i] == 0))
                    {
                        object_data = var_out_chllers[i][4];
                        float val_write = object_data.value_write;
                        if (var_out_chllers[i][4].prot > 0)
                        {
                            if (isFahrenheit)
                            {
                                if (var_out_chllers[i][4].unit == 62)
                                {
                                    val_write = (var_out_chllers [i][4].value_write - 32.0f) / 1.8f;
                                }
                            }
                            else
                            {
                                if (var_out_chllers[i][4].unit == 64)
                                {
                                    val_write = var_out_chllers [i][4].value_write * 1.8f + 32.0f;
                                }
                            }

                            switch (var_out_chllers[i][4].objtype)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    res = set_analog_value(val_write);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    res = set_binary_value(val_write);
                                    break;
                                case 13:
                                case 14:
                                case 19:
                                    res = set_unsigned_value(val_write);
                                    break;
                                default:
                                    break;
                            }
                            if (relinguish)
                            {
                                if ((res == 0) && (apply_relinguish))
                                {
                                    put_errors_chiller("Relinguish applied in Name: " + var_out_chllers[i][4].namevar);
                                    for (byte p = 1; p < write_priority; p++)
                                    {
                                        res = set_null_priority(p);
                                    }
                                }
                            }
                        }
                        else
                        {
                            res = write_values();
                        }
                        if (res == 0)
                        {
                            read_writesx = true;
                            action_write[i].write_sp = false;
                            supervisor.errorcom[i] = 0;
                            if (lasterror[i] > 0)
                            {
                                lasterror[i] = 0;
                                SerialModbus.put_errors("Communication (Write) Bacnet OK");
                            }
                            if (var_out_chllers[i][4].dlen > 0)
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][4].bac_add + "_" + Byte.toString(var_out_chllers[i][4].dadr)
                                        + ", Name: " + var_out_chllers[i][4].namevar + " Value " + formatter.format(var_out_chllers[i][4].value_write));
                            }
                            else
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][4].bac_add
                                        + ", Name: " + var_out_chllers[i][4].namevar + " Value " + formatter.format(var_out_chllers[i][4].value_write));
                            }
                        }
                        else
                        {
                            supervisor.errorcom[i] = 1;
                            if (var_out_chllers[i][4].dlen > 0)
                            {
                                SerialModbus.put_errors ("Error writing Bacnet, IP: " + var_out_chllers[i][4].bac_add + "_" + Byte.toString(var_out_chllers[i][4].dadr)
                                        + ", Name: " + var_out_chllers[i][4].namevar + ", code: " + var_out_chllers[i][4].error);
                            }
                            else
                            {
                                SerialModbus.put_errors("Error writing Bacnet, IP: " + var_out_chllers[i][4].bac_add
                                        + ", Name: " + var_out_chllers[i][4].namevar + ", code: " + var_out_chllers[i][4].error);
                            }
                            lasterror[i] = 1;
                            code_error = (i + 1) * 100 + 21;
                        }
                    }
                }
                if (action_write[i].write_sp_lim)
                {
                    if ((var_out_chllers[i][5].defined) && (supervisor.manten[i] == 0))
                    {
                        object_data = var_out_chllers[i][5];
                        float val_write = object_data.value_write;
                        if (var_out_chllers[i][5].prot > 0)
                        {
                            switch (var_out_chllers[i][5].objtype)
                            {
                                case 0:
                                case 1:
                                case 2:
                                    res = set_analog_value(val_write);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    res = set_binary_value(val_write);
                                    break;
                                case 13:
                                case 14:
                                case 19:
                                    res = set_unsigned_value(val_write);
                                    break;
                                default:
                                    break;
                            }
                            if (relinguish)
                            {
                                if ((res == 0) && (apply_relinguish))
                                {
                                    put_errors_chiller("Relinguish applied in Name: " + var_out_chllers[i][5].namevar);
                                    for (byte p = 1; p < write_priority; p++)
                                    {
                                        res = set_null_priority(p);
                                    }
                                }
                            }
                        }
                        else
                        {
                            res = write_values();
                        }

                        if (res == 0)
                        {
                            read_writesx = true;
                            action_write[i].write_sp_lim = false;
                            supervisor.errorcom[i] = 0;
                            if (lasterror[i] > 0)
                            {
                                lasterror[i] = 0;
                                SerialModbus.put_errors("Communication (Write) Bacnet OK");
                            }
                            if (var_out_chllers[i][5].dlen > 0)
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][5].bac_add + "_" + Byte.toString(var_out_chllers[i][5].dadr)
                                        + ", Name: " + var_out_chllers[i][5].namevar + " Value " + formatter.format(var_out_chllers[i][5].value_write));
                            }
                            else
                            {
                                put_errors_chiller ("Write to, IP: " + var_out_chllers[i][5].bac_add
                                        + ", Name: " + var_out_chllers[i][5].namevar + " Value " + formatter.format(var_out_chllers[i][5].value_write));
                            }
                        }
                        else
                        {
                            supervisor.errorcom[i] = 1;
                            if (var_out_chllers[i][5].dlen > 0)
                            {
                                SerialModbus.put_errors ("Error writing Bacnet, IP: " + var_out_chllers[i][5].bac_add + "_" + Byte.toString(var_out_chllers[i][5].dadr)
                                        + ", Name: " + var_out_chllers[i][5].namevar + ", code: " + var_out_chllers[i][5].error);
                            }
                            else
                            {
                                SerialModbus.put_errors("Error writing Bacnet, IP: " + var_out_chllers[i][5].bac_add
                                        + ", Name: " + var_out_chllers[i][5].namevar + ", code: " + var_out_chllers[i][5].error);
                            }
                            lasterror[i] = 1;
                            code_error = (i + 1) * 100 + 21;
                        }
                    }
                }
            }
            // consecutivo counts failing calls in a row, capped at 10. A call with no failures
            // resets it to 0.
            if (code_error == 0)
            {
                consecutivo = 0;
                if (chiller_errors)
                {
                    chiller_errors = false;
                    SerialModbus.put_errors("Success writing values to chillers, errors erased");
                }
            }
            else
            {
                if (!chiller_errors)
                {
                    SerialModbus.put_errors("Errors problems writing values to chillers");
                    chiller_errors = true;
                }
                if (consecutivo < 10)
                {
                    consecutivo++;
                }
            }
            // The error code reaches web_error_code_chiller only after 10 failing calls in a row;
            // until then it stays 0.
            if (consecutivo >= 10)
            {
                web_error_code_chiller = code_error;
            }
            else
            {
                web_error_code_chiller = 0;
            }
        }
        catch (Exception e)
        {
            SerialModbus.put_errors("Internal problem trying to write bacnet field");
        }
        // read_writes is only set here, never cleared, so it stays true until some other code
        // clears it.
        if (read_writesx)
        {
            read_writes = true;
        }
        // These flags are reset even when an exception stopped the loop partway.
        relinguish = false;
        check_writing = true;
        bacnet_operation = false;
    }

    /**
     * Sends a fixed 12-byte frame through the shared buff and does not wait for a reply. It
     * overwrites any request being built in buff.
     */
    public static void send_frames_test (String bac_add)
    {
        bacnet_operation = true;
        cant = 0;
        cant_buffer = 0;
        Bacnet_Error = 0;
        udpEvent = false;
        byte[] bloq_test=new byte[] { (byte)0x81, (byte)0x0B, 0x00, 0x0C, 0x01, 0x20, (byte)0xFF, (byte)0xFF, 0x00, (byte)0xFF, 0x10, 0x08};
        try
        {
            for (int i = 0; i < bloq_test.length; i++)
            {
                buff[i] = bloq_test[i];
            }
            // indbuff is set to 12 so set_length writes the header length for exactly the test
            // frame.
            indbuff = bloq_test.length;
            set_length(indbuff);

            SerialModbus.put_errors("Sending TEST buffer " + indbuff + " bytes");
            SerialModbus.put_errors("Send Bacnet to:" + bac_add + ":" + BacnetPort + " Value:" + Utils.bytesToHex(buff, indbuff));

            DatagramPacket packet = new DatagramPacket(buff, indbuff, InetAddress.getByName(bac_add), BacnetPort);
            serverSocketBacnet.send(packet);
        }
        catch (SocketException | UnknownHostException e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
        catch (IOException e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
        catch (Exception e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
        // This sets bacnet_operation to true again, leaving the flag set after the test.
        bacnet_operation = true;
    }

    /**
     * Sends the indbuff bytes already prepared in buff, then blocks until a reply or a timeout.
     * Bacnet_Error is 0 on success, 1 on a timeout or an interrupted wait, and 2 on a send
     * failure. cant holds the reply length only when Bacnet_Error is 0.
     */
    public static void send_frames (String bac_add)
    {
        // State is reset before sending so a reply flag or length left from an earlier exchange
        // cannot be taken for this one.
        cant = 0;
        cant_buffer = 0;
        Bacnet_Error = 0;
        udpEvent = false;
        try
        {
            // The length field in buff must be refreshed from indbuff before the packet is built,
            // because the datagram size and the header length have to agree.
            set_length(indbuff);
            if (display_trama)
            {
                SerialModbus.put_errors("Send Bacnet to:" + bac_add + ":" + BacnetPort + " Value:" + Utils.bytesToHex(buff, indbuff));
            }
            DatagramPacket packet = new DatagramPacket(buff, indbuff, InetAddress.getByName(bac_add), BacnetPort);
            serverSocketBacnet.send(packet);
            WaitBacnetServer();
            if (Bacnet_Error == 0)
            {
                // cant stays 0 on a timeout, so callers can use it as the length of a valid reply.
                cant = cant_buffer;
            }
        }
        catch (SocketException | UnknownHostException e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
        catch (IOException e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
        catch (Exception e)
        {
            SerialModbus.put_errors("Error sending UDP message");
            Bacnet_Error = 2;
        }
    }

    /**
     * Waits on the monitor of bn_ctx with a 2 s limit. A wake-up without udpEvent set is reported
     * as Bacnet_Error 3, and an interrupt as Bacnet_Error 1.
     */
    public static synchronized void WaitBacnetServerXX()
    {
        try
        {
            while (!udpEvent)
            {
                SerialModbus.put_errors("Before wait");
                bn_ctx.wait(2000);
                SerialModbus.put_errors("After wait");
                if (!udpEvent)
                {
                    Bacnet_Error = 3;
                    SerialModbus.put_errors("Unexpected wake up in Bacnet reception ");
                    return;
                }
                SerialModbus.put_errors("Every thing OK");
            }
        }
        catch (InterruptedException e)
        {
            Bacnet_Error = 1;
            SerialModbus.put_errors("Time Out Expired in Bacnet reception ");
        }
    }

    /**
     * Busy-wait for udpEvent, which the listener sets. bacnet_timeout counts 10 ms ticks, so 200
     * gives about 2 s. A value of 0 or 1 still allows one 10 ms sleep before timing out.
     */
    static void WaitBacnetServer()
    {
        // Polls every 10 ms until a response arrives or bacnet_timeout checks have passed
        int counting = 0;
        boolean timeout = false;
        try
        {
            while ((!udpEvent) && (!timeout))
            {
                // Sleep granularity sets the timeout resolution; the real wait is at least
                // counting times 10 ms.
                Thread.sleep (10);
                counting++;
                if (counting >= bacnet_timeout)
                {
                    timeout = true;
                    Bacnet_Error = 1;
                    SerialModbus.put_errors("Time Out Expired in Bacnet reception ");
                }
            }
        }
        catch (InterruptedException e)
        {
            Bacnet_Error = 1;
            SerialModbus.put_errors("Error waiting for Bacnet reception ");
        }
    }

    private static void listenBacnetResponses(final DatagramSocket socket) throws IOException
    {
        // One 1024-byte buffer is reused for every receive; longer datagrams are truncated by the
        // socket and then fail the length check.
        byte[] receiveData = new byte[1024];
        DatagramPacket packet;
        try
        {
            // Runs until runningBacnet turns false, a matching reply arrives, a parse error
            // occurs, or the socket throws. A receive timeout sets Bacnet_Error 1.
            while (runningBacnet)
            {
                packet = new DatagramPacket(receiveData, receiveData.length);
                socket.receive(packet);

                try
                {
                    byte[] bytes = packet.getData();
                    int ii = packet.getLength();
                    // cant_buffer is cleared on every datagram, so a frame that does not match
                    // leaves it at 0 until a matching reply arrives.
                    cant_buffer = 0;
                    if (ii > 0)
                    {
                        // Declared length from bytes 2-3, big-endian; e.g. 0x00,0x0C gives 12. A
                        // reply is accepted only when this equals the received datagram length, so
                        // a truncated or padded datagram is logged and ignored.
                        int longitud = ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
                        //Determine Trama APDU
                        byte test = (byte)(bytes[5] & 0x20);
                        int trama;
                        if (test == 0x00)
                        {
                            trama = 6; //Offset to NPDU with no DNET IP
                        }
                        else
                        {
                            trama = 10;
                        }
                        // PDU type is the high nibble of the first APDU byte; e.g. 0x30 gives 3.
                        byte pdutype = (byte)((bytes[trama] & 0xF0) >> 4);
                        byte rec_inv = 0;
                        // Only PDU types 2 to 7 carry an invoke id in the second APDU byte; for
                        // any other type rec_inv stays 0 and the frame cannot match.
                        if ((pdutype >= 0x02) && (pdutype <= 0x07))
                        {
                            rec_inv = bytes[trama + 1]; //invoke of received ACK or Error
                        }

                        // A reply is accepted only if it starts 0x81 0x0A, its declared length
                        // matches the datagram, and its invoke id is 0x33. Every other frame,
                        // including replies with another invoke id, is logged and the loop keeps
                        // receiving.
                        if ((bytes[0] == (byte)0x81) && (bytes[1] == (byte)0x0A) && (longitud == ii) && (rec_inv == (byte) 0x33))
                        {
                            // Copies the reply into the shared buff, overwriting the request that
                            // was sent from it. send_frames then sets cant from cant_buffer.
                            for (int i = 0; i < ii; i++)
                            {
                                buff[i] = bytes[i];
                            }
                            cant_buffer = longitud;
                            udpEvent = true;
                            // The listener returns after the first matching reply, so the loop
                            // ends and nothing reads later replies until this method is called
                            // again.
                            return;
                        }
                        else
                        {
                            final InetAddress address = packet.getAddress();
                            packet.getPort();
                            SerialModbus.put_errors("Received Bacnet from:" + address.toString() + " Value:" + Utils.bytesToHex(bytes, ii));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure, such as an index past the received bytes on a short
                    // frame, stops the listener with Bacnet_Error 3.
                    SerialModbus.put_errors ("Bacnet Recieving Error ");
                    Bacnet_Error = 3;
                    return;
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            Bacnet_Error = 1;
            SerialModbus.put_errors("Time Out Expired in Bacnet reception ");
        }
        catch (IOException e)
        {
            Bacnet_Error = 1;
            SerialModbus.put_errors("Time Out Expired in Bacnet reception ");
        }
    }

    /**
     * Returns the body cut after its last ']', or "Blank" when there is none. error_db: 0 ok, 1
     * exception, 2 other HTTP status, 3 no ']' in the body, 4 HTTP 400.
     */
    private static String downloadjsonOLD (String url)
    {
        error_db = 0;
        String res = "Blank";
        try
        {
            HttpResponse response = null;
            HttpEntity entity = null;
            HttpUriRequest request = new HttpGet(url.toString());
            HttpClient httpClient = new DefaultHttpClient();
            response = httpClient.execute(request);
            //Checking response
            StatusLine sta_l = response.getStatusLine();
            String sta_line = sta_l.toString();
            int statusCode = sta_l.getStatusCode();
            if (statusCode == 200)
            {
                entity = response.getEntity();
                res = EntityUtils.toString(entity).trim();
                int f = res.lastIndexOf(']');
                // A body whose only ']' is the first character also counts as a missing body.
                if (f <= 0)
                {
                    error_db = 3;
                    res = "Blank";
                }
                else
                {
                    if (f < res.length())
                    {
                        res = res.substring(0, f + 1);
                    }
                }
            }
            else if (statusCode == 400)
            {
                error_db = 4;
                SerialModbus.put_errors ("Error Downloading JSON, code 400: " + sta_line);
            }
            else
            {
                error_db = 2;
                SerialModbus.put_errors ("Error Downloading JSON:" + sta_line);
            }
        }
        catch (ParseException e)
        {
            SerialModbus.put_errors ("ParseException Downloading JSON");
            error_db = 1;
        }
        catch (ClientProtocolException e)
        {
            SerialModbus.put_errors ("ClientProtocolException Downloading JSON");
            error_db = 1;
        }
        catch (IllegalArgumentException e)
        {
            SerialModbus.put_errors ("IllegalArgumentException Downloading JSON");
            error_db = 1;
        }
        catch (IOException e)
        {
            SerialModbus.put_errors ("IOException Downloading JSON");
            error_db = 1;
        }
        return res;
    }
	
	
	
	private static String downloadjson(String url)
	{
		String jsonstring;
		jsonstring="Blank";
		error_db=0;
		  try {
			  URL uc= new URL(url);
			  HttpURLConnection client = (HttpURLConnection) uc.openConnection();
		  
			  try{
				client.setRequestMethod("GET");
				client.setDoOutput(true);
				int timeout=10000;
				client.setConnectTimeout(timeout);
				client.setReadTimeout(timeout);
				client.connect();
				
				String httpm=client.getResponseMessage();
				int respcode=client.getResponseCode();
				if (respcode==200)
				{
				  BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				  jsonstring = in.readLine();
				  in.close();
				  int pi = jsonstring.lastIndexOf(']');
				  if (pi>0)
				  {
					  if (pi<jsonstring.length())
					  	jsonstring =jsonstring.substring(0,pi+1);//Iguala a longitud
				  }//Draw A BLANK if not valid json
				  else
				  {
					error_db=3;
					jsonstring="Blank";
				  }
				}
				else
				{
					if(respcode==400)
					{
						error_db=4;
						SerialModbus.put_errors("Error Downloading JSON, code 400: "+httpm);
					}
					else if(respcode==402)
					{
						error_db=6;
						SerialModbus.put_errors("User with none sessions allowed, code 402: "+httpm);
					}
					else
					{
						error_db=2;
						SerialModbus.put_errors("Error Downloading JSON:" +httpm);
					}
				}
			  }catch (ParseException ex) {
			  	SerialModbus.put_errors("ParseException Downloading JSON");
			  	error_db=1;
			  } catch (ClientProtocolException ex) {
				SerialModbus.put_errors("ClientProtocolException Downloading JSON");
				error_db=1;
			  } catch (IllegalArgumentException ex) {
				 SerialModbus.put_errors("IllegalArgumentException Downloading JSON");
				  error_db=1;
			  }catch (IOException ex) {
				SerialModbus.put_errors("IOException Downloading JSON:"+ex.toString());
				error_db=1;
			  }finally {
				  client.disconnect();
			  }

		} catch (IOException ex) {
			 SerialModbus.put_errors("IOException Downloading JSON:"+ex.toString());
			 error_db=1;
	  }
	     return jsonstring;
	}
	
	public static void check_commands()
	{
		int yy,mm,dd,me,hh,tp,rw;
		String s;
		// Check Url and load last change date and check what to pull   
		try{
			final String jsonurl=url_command_check+"?ucode="+ user_id_chiller+"&version="+6.64F;
			s= downloadjson(jsonurl);
			SerialModbus.put_errors("JSON:"+s);
			if(error_db==0 && !s.equals("Blank"))
			{
				Calendar d1 = Calendar.getInstance();;
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(",");
				int cant=bigarray.length;
				if (cant>1)
				{
					tp = Integer.parseInt(bigarray[0].trim()); 
					rw = Integer.parseInt(bigarray[1].trim());
					dd = Integer.parseInt(bigarray[2].trim()); 
					me = Integer.parseInt(bigarray[3].trim());
					yy = Integer.parseInt(bigarray[4].trim());
					me=me-1;
					hh = Integer.parseInt(bigarray[5].trim());
					mm = Integer.parseInt(bigarray[6].trim());
					d1.set(yy, me, dd, hh, mm, 0);
					web_date = d1.getTimeInMillis();
					if(rw>0)
					{
						read_writes=true;
						admin_commands=true;
					}
					if (tp>0)
					{
						if(tp==0x42)
						{
							SerialModbus.put_errors("Exception Command... ");
							delete_registration=true;
						}
						SerialModbus.put_errors("Load Commands... ");
						load_user_commands();
					}
				}
				
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	
	public static void load_user_commands()
	{
		byte tp;
		String s;
		try{
			final String jsonurl=url_user_command+"?ucode="+ user_id_chiller+"&version="+6.64F;
			SerialModbus.put_errors("Start loading User Commands at :"+jsonurl);
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(",");
				if (bigarray.length>1)
				{
					tp = Byte.parseByte(bigarray[0].trim());
					if( tp> 0 ) supervisor.Hab_SPV =true; else supervisor.Hab_SPV =false;
					tp = Byte.parseByte(bigarray[1].trim());
					if( tp> 0 ) supervisor.enable_limit_capacity =true; else supervisor.enable_limit_capacity =false;
					tp = Byte.parseByte(bigarray[2].trim());
					if( tp> 0 ) supervisor.Hab_Control =true; else supervisor.Hab_Control =false;
					tp = Byte.parseByte(bigarray[3].trim());
					if( tp> 0 ) supervisor.override_sec =true; else supervisor.override_sec =false;
					supervisor.Secuencia[0]=Byte.parseByte(bigarray[4].trim());
					supervisor.Secuencia[1]=Byte.parseByte(bigarray[5].trim());
					supervisor.Secuencia[2]=Byte.parseByte(bigarray[6].trim());
					supervisor.Secuencia[3]=Byte.parseByte(bigarray[7].trim());
					supervisor.setpoint_limit_capacity[0] = Float.parseFloat(bigarray[8].trim());
					supervisor.setpoint_limit_capacity[1] = Float.parseFloat(bigarray[9].trim());
					supervisor.setpoint_limit_capacity[2] = Float.parseFloat(bigarray[10].trim());
					supervisor.setpoint_limit_capacity[3] = Float.parseFloat(bigarray[11].trim());
					supervisor.setpoint_output[0] = Float.parseFloat(bigarray[12].trim());
					supervisor.setpoint_output[1] = Float.parseFloat(bigarray[13].trim());
					supervisor.setpoint_output[2] = Float.parseFloat(bigarray[14].trim());
					supervisor.setpoint_output[3] = Float.parseFloat(bigarray[15].trim());
					supervisor.manten[0]=Byte.parseByte(bigarray[16].trim());
					supervisor.manten[1]=Byte.parseByte(bigarray[17].trim());
					supervisor.manten[2]=Byte.parseByte(bigarray[18].trim());
					supervisor.manten[3]=Byte.parseByte(bigarray[19].trim());
					supervisor.accion_chiller[0]=Byte.parseByte(bigarray[20].trim());
					supervisor.accion_chiller[1]=Byte.parseByte(bigarray[21].trim());
					supervisor.accion_chiller[2]=Byte.parseByte(bigarray[22].trim());
					supervisor.accion_chiller[3]=Byte.parseByte(bigarray[23].trim());
					supervisor.Hab_SC[0]=Byte.parseByte(bigarray[24].trim());
					supervisor.Hab_SC[1]=Byte.parseByte(bigarray[25].trim());
					supervisor.Hab_SC[2]=Byte.parseByte(bigarray[26].trim());
					supervisor.Hab_SC[3]=Byte.parseByte(bigarray[27].trim());
					web_command_changed=true;
					try{
						byte tsp=Byte.parseByte(bigarray[28].trim()); 
						if(supervisor.start_plant!=tsp ){
							if(run_chillers)  
							{
								supervisor.start_plant=tsp;
								web_plant= true; 
							}else
								{
									supervisor.start_plant=1;
									web_plant= false;
								}
						}
					}catch (RuntimeException  e) {}
					
					refresh_hab=1;
					VariableSP.firstshow_sp=true;
					admin_commands=true;
					save_command=true;
					SerialModbus.put_errors("User Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	static void exec_commands()
	{
		if (web_command_changed || web_plant){
			if(web_command_changed)
			{
				web_command_changed=false;
				Commands_Changed();
				refresh_hab=1;
				VariableSP.firstshow_sp=true;
			}
			if(web_plant)
			{
				web_plant=false;
				force_plant(supervisor.start_plant);
				refresh_plant=true;
			}
			admin_commands=true;	//Remote User Commands
			save_command=true;
		}
	}
	static void load_commands()
	{
		byte tp,te;
		String s;
		
		try{
			final String jsonurl=url_command+"?ucode="+ user_command+"&version="+6.64F;
			SerialModbus.put_errors("Start loading Commands...");
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(" , ");
				int cant=bigarray.length;
				if (cant>1)
				{
					supervisor.temp_comp[0]= Float.parseFloat(bigarray[0]);
					supervisor.temp_comp[1]= Float.parseFloat(bigarray[1]); 
					supervisor.setpoint_control[0]= Float.parseFloat(bigarray[2]); 
					supervisor.setpoint_control[1]= Float.parseFloat(bigarray[3]); 
					supervisor.bm= Float.parseFloat(bigarray[4]); 
					first_bm=true;
					tp =  Byte.parseByte(bigarray[5]);
					if( tp >0 ) supervisor.Hab_SPV =true; else supervisor.Hab_SPV =false;
					tp = Byte.parseByte(bigarray[6]);
					if( tp >0) supervisor.Is_prom =true; else supervisor.Is_prom =false;
					supervisor.Max_Capacidad[0]=Byte.parseByte(bigarray[7]); 
					supervisor.Max_Capacidad[1]=Byte.parseByte(bigarray[8]); 
					supervisor.Max_Capacidad[2]=Byte.parseByte(bigarray[9]); 
					supervisor.Max_Capacidad[3]=Byte.parseByte(bigarray[10]);
					supervisor.Hab_Promedio[0]=Byte.parseByte(bigarray[11]);
					supervisor.Hab_Promedio[1]=Byte.parseByte(bigarray[12]);
					supervisor.Hab_Promedio[2]=Byte.parseByte(bigarray[13]);
					supervisor.Hab_Promedio[3]=Byte.parseByte(bigarray[14]);
					supervisor.Secuencia[0]=Byte.parseByte(bigarray[15]);
					supervisor.Secuencia[1]=Byte.parseByte(bigarray[16]);
					supervisor.Secuencia[2]=Byte.parseByte(bigarray[17]);
					supervisor.Secuencia[3]=Byte.parseByte(bigarray[18]);
					if( Byte.parseByte(bigarray[19])>0) supervisor.override_sec =true; else supervisor.override_sec =false;
					supervisor.Wait_FB= Integer.parseInt (bigarray[20]);
					supervisor.Time_Rot= Integer.parseInt (bigarray[21]);
					if( Byte.parseByte(bigarray[22]) >0 ) supervisor.Hab_Control =true; else supervisor.Hab_Control =false;
					supervisor.Val_SPTN_Mezcla[0]=Float.parseFloat(bigarray[23]);
					supervisor.Val_SPTN_Mezcla[1]=Float.parseFloat(bigarray[24]);
					supervisor.Val_SPTN_Mezcla[2]=Float.parseFloat(bigarray[25]);
					supervisor.Hora_Rot= Integer.parseInt (bigarray[26]);
					supervisor.Porc_Subida=Byte.parseByte(bigarray[27]);
					supervisor.Porc_Bajada=Byte.parseByte(bigarray[28]);
					supervisor.Banda_S= Float.parseFloat(bigarray[29]); 
					supervisor.Demora_ON_OFF= Integer.parseInt (bigarray[30]);
					supervisor.tiempo_check= Integer.parseInt (bigarray[31]);
					supervisor.Hab_SC[0]=Byte.parseByte(bigarray[32]);
					supervisor.Hab_SC[1]=Byte.parseByte(bigarray[33]);
					supervisor.Hab_SC[2]=Byte.parseByte(bigarray[34]);
					supervisor.Hab_SC[3]=Byte.parseByte(bigarray[35]);
					supervisor.sp_var= Float.parseFloat(bigarray[36]);
					supervisor.lim_hum= Float.parseFloat(bigarray[37]);
					supervisor.lim_space= Float.parseFloat(bigarray[38]);
					supervisor.bm_hum= Float.parseFloat(bigarray[39]);
					supervisor.bm_space= Float.parseFloat(bigarray[40]);
					supervisor.hab_hum= Byte.parseByte(bigarray[41]);
					supervisor.hab_space= Byte.parseByte(bigarray[42]);
					supervisor.limit_winter= Float.parseFloat(bigarray[43]);
					supervisor.space_control_mode = Byte.parseByte(bigarray[44]);
					supervisor.manten[0]=Byte.parseByte(bigarray[45]);
					supervisor.manten[1]=Byte.parseByte(bigarray[46]);
					supervisor.manten[2]=Byte.parseByte(bigarray[47]);
					supervisor.manten[3]=Byte.parseByte(bigarray[48]);
					te =  Byte.parseByte(bigarray[49]);
					supervisor.capacity_time=(int) Integer.parseInt (bigarray[50]);
					supervisor.capacity_control= Float.parseFloat(bigarray[51]); 
					if(cant>52)
					{
						if( Byte.parseByte(bigarray[52])>0) supervisor.enable_limit_capacity = true; else supervisor.enable_limit_capacity = false;
						supervisor.time_phase1= Integer.parseInt (bigarray[53]);
						supervisor.time_phase2= Integer.parseInt (bigarray[54]);
						supervisor.time_stopped= Integer.parseInt (bigarray[55]);
						supervisor.capacity_phase1 = Float.parseFloat(bigarray[56]);
						supervisor.capacity_phase2 = Float.parseFloat(bigarray[57]);
						if( Byte.parseByte(bigarray[58])> 0) is_on_timer =true; else is_on_timer =false;
						try{
							
							tp= Byte.parseByte(bigarray[59]);
							if(tp != write_priority && tp>=0 && tp<17 ) 
							{
								write_priority=tp;
								Optimizer.write_priority_bacnet();
							}
						}catch (RuntimeException  e) {}
						try{
							
							if( Byte.parseByte(bigarray[60])> 0) range_enabled =true; else range_enabled =false;
						}catch (RuntimeException  e) {}
						
						try{
							supervisor.time_on_cap= Integer.parseInt (bigarray[61]);
							supervisor.time_off_cap= Integer.parseInt (bigarray[62]);
							supervisor.min_sp_start= Float.parseFloat(bigarray[63]);
							supervisor.ton_ref_max[0]= Float.parseFloat(bigarray[64]);
							supervisor.ton_ref_max[1]= Float.parseFloat(bigarray[65]);
							supervisor.ton_ref_max[2]= Float.parseFloat(bigarray[66]);
							supervisor.ton_ref_max[3]= Float.parseFloat(bigarray[67]);
						}catch (RuntimeException  e) {}
					}
					if (te!=evaluation)
					{
						Set_Evaluation(te);
					}
					refresh_hab=1;
					VariableSP.firstshow_sp=true;
					update_command=false;
					save_command=true;
					admin_commands=true;
					SerialModbus.put_errors("Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}
	
	static void load_commands_spvt()
	{
		String s;
		int index,tp;
		try{
			SerialModbus.put_errors("Start loading SPV Timer Commands... ");
			final String jsonurl=url_command_spvt+"?ucode="+ user_command_spvt+"&version="+6.64F;
			s= downloadjson(jsonurl);
			if(error_db==0 && !s.equals("Blank"))
			{
				s=s.replace('[', ' ').replace('"', ' ').replace(']',' ');
				s=s.trim();
				String[] bigarray=s.split(" , ");
				
				if (bigarray.length>10)
				{
					index=0;
					for (int i=0; i<3;i++)
					{
						schedule_list_timer_spv[i].SetHourON = Integer.parseInt(bigarray[index]);
						schedule_list_timer_spv[i].SetMinuteON = Integer.parseInt(bigarray[index+1]);
						schedule_list_timer_spv[i].SetHourOFF = Integer.parseInt(bigarray[index+2]);
						schedule_list_timer_spv[i].SetMinuteOFF = Integer.parseInt(bigarray[index+3]);
						schedule_list_timer_spv[i].sp_off=Float.parseFloat(bigarray[index+4]);
						tp= Integer.parseInt(bigarray[index+5]);
						if( tp >0) schedule_list_timer_spv[i].enabled=true; else schedule_list_timer_spv[i].enabled=false;
						index+=6;
					}
					update_command_spvt=false;
					save_timer_spv=true;
					SerialModbus.put_errors("VSP Timer Commands Remotly Updated ");
				}
			}
			else
			{
				if (error_db==0) error_db=0x21;
			}
		}catch (RuntimeException  e) 
		{
		}
	}


    /**
     * envio data a la web
     */

    public static void web_task_chillers() {
        try {
            Calendar cal;
            cal = Calendar.getInstance();
            OutputStream os = null;
            HttpURLConnection con = null;
            Boolean isdone = true;
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            // post retries, counted over all urls
            int error;
            error = 0;
            if (haydatos_chiller) {
                SerialModbus.put_errors("Time when sending gcop to web: " + dateFormat.format(cal.getTime()));
                for (int z = 0; z < cant_urls_gcop; z++) {


                    SerialModbus.put_errors("Send Web GCOP:" + urls_gcop[z].address + " Time:" + dateFormat.format(cal.getTime()));
                    if (urls_gcop[z].address.equals("")) {
                        //url vacio
                    } else {

                        isdone = false;
                        JSON_SUP_CHILLERS_WEB = prepare_JSON_SUP_chiller(true, urls_gcop[z].username);

                        try {
                            while (true) {
                                try {
                                    try {
                                        byte[] data = JSON_SUP_CHILLERS_WEB.toString().getBytes();
                                        con = (HttpURLConnection) new URL(urls_gcop[z].address).openConnection();
                                        con.setUseCaches(false);
                                        con.setDoOutput(true);
                                        con.setRequestMethod("POST");
                                        con.setReadTimeout(20000);
                                        con.setRequestProperty("Content-Type", "text/xml");
                                        con.setRequestProperty("Content-Length", Integer.toString(data.length));
                                        os = con.getOutputStream();
                                        os.write(data);
                                        os.close();
                                        isdone = true;
                                    } catch (NullPointerException npe) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    } catch (ProtocolException pe) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    } catch (IllegalAccessError ae) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    } catch (IllegalStateException se) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    } catch (IOException e) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    } catch (Exception e) {
                                        error++;
                                        if (error > 3) {
                                            SerialModbus.put_errors("Error attaching post GCOP");
                                            if (os != null) {
                                                os.close();
                                            }
                                            isdone = true;
                                        }
                                    }

                                    // post failed but retries are left: post again
                                    if (!isdone) {
                                        continue;
                                    }

                                    String Text;
                                    BufferedReader reader;
                                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                    Text = reader.readLine();
                                    reader.close();
                                    if (Text == null) {
                                        break;
                                    }

                                    final int val;
                                    val = Integer.parseInt(Text);
                                    save_last_web();
                                    if (val == 200) {
                                        weberror = "API OK";
                                        admin_commands = false;
                                        allow_user = true;
                                        if (last_web > 0) {
                                            SerialModbus.put_errors(weberror);
                                            last_web = 0;
                                        }
                                    } else if (val == 215) {
                                        programgcop_url = root_url(urls_gcop[z].address, "downloadupdates.php");
                                        programgcop_user = urls_gcop[z].username;
                                        update_dat_chiller = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);
                                    } else if (val == 216) {
                                        programgcop_url = root_url(urls_gcop[z].address, "downloadupdates.php");
                                        programgcop_user = urls_gcop[z].username;
                                        update_apk = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 217) {

                                        SerialModbus.rebootinprocess = true;
                                        SerialModbus.put_errors("Entering Remote Reboot...");
                                        reboot_device(bn_ctx);
                                        //cuando esta root ejecuto apagado y reinicio
                                        try {

                                            Process proc = Runtime.getRuntime()
                                                    .exec(new String[]{"su","-c","reboot"});
                                            proc.waitFor();
                                        } catch (IOException e) {

                                        } catch (InterruptedException e) {

                                        } catch (Exception e) {

                                        }
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 220) {
                                        url_command = root_url(urls_gcop[z].address, "api_commander.php");
                                        user_command = urls_gcop[z].username;
                                        update_command = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 221) {
                                        url_command_spvt = root_url(urls_gcop[z].address, "api_commander_spvtimer.php");
                                        user_command_spvt = urls_gcop[z].username;
                                        update_command_spvt = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 203) {
                                        delete_registration = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 205) {
                                        allow_user = false;
                                        last_web = 1;
                                        weberror = "API OK, Not user Allowed";
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 208) {
                                        SerialModbus.makelog = true;
                                        SerialModbus.save_tracer = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 210) {
                                        SerialModbus.makelog = false;
                                        SerialModbus.save_tracer = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else if (val == 204) {
                                        SerialModbus.tracer_url = root_url(urls_gcop[z].address, "api_tracer.php");
                                        SerialModbus.tracer_user = urls_gcop[z].username;
                                        SerialModbus.sendtracer = true;
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);

                                    } else {
                                        last_web = 1;
                                        weberror = Text;
                                        SerialModbus.put_errors(weberror);
                                    }
                                    break;
                                } catch (IOException e) {
                                    SerialModbus.error_web = true;
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                    last_web = 1;
                                    weberror = " Web Connection Error GCOP 1:" + e.getMessage();
                                    SerialModbus.put_errors(weberror);
                                    break;
                                } catch (NumberFormatException e) {
                                    SerialModbus.error_web = true;
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                    last_web = 1;
                                    weberror = " Web Connection Error GCOP 3:" + e.getMessage();
                                    SerialModbus.put_errors(weberror);
                                    break;
                                } catch (Exception e) {
                                    SerialModbus.error_web = true;
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                    last_web = 1;
                                    weberror = " Web Connection Error GCOP 2:" + e.getMessage();
                                    SerialModbus.put_errors(weberror);
                                    break;
                                }
                            }
                        } finally {
                            if (con != null) {
                                con.disconnect();
                            }
                        }

                        //envio variables si esta definido
                        if (send_timer_spv) {
                            web_task_spv_timer(root_url(urls_gcop[z].address, "api_spvtimer.php"));
                        }
                        if (defined_bacnet_vars) {
                            web_task_bacnet_vars(urls_gcop[z].username, root_url(urls_gcop[z].address, "api_bacnet_vars.php"));
                        }
                        if (buffer_available) {
                            error_his_web = 0;
                            allow_save = true; //primera vez
                            if (z == 0) {
                                historic_save(0);
                            }   //una sola vez graba cuando hay varios .dat
                            web_success = false;
                            web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 1, 0, urls_gcop[z].username, urls_gcop[z].wn_address);
                            if (humidity_defined) {
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 1, 6, urls_gcop[z].username, urls_gcop[z].wn_address);
                            }
                            if (space_temp_defined) {
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 1, 7, urls_gcop[z].username, urls_gcop[z].wn_address);
                            }


                            //registro
                            for (int c = 1; c <= amount_chillers; c++) {
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), c, 1, urls_gcop[z].username, urls_gcop[z].wn_address);
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), c, 2, urls_gcop[z].username, urls_gcop[z].wn_address);
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), c, 3, urls_gcop[z].username, urls_gcop[z].wn_address);
                                web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), c, 4, urls_gcop[z].username, urls_gcop[z].wn_address);
                                if (is_consumption) {
                                    web_buffer(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), c, 5, urls_gcop[z].username, urls_gcop[z].wn_address);
                                }
                            }

                            //historics: stop the web task after repeated failures
                            if (z == 0) {
                                if (error_his_web > 0) {
                                    count_web_his++;
                                } else {
                                    count_web_his = 0;
                                }
                                if (count_web_his > 3) {
                                    SerialModbus.activate_web = true;
                                    SerialModbus.activate_counter = 0;
                                    SerialModbus.WebTask.cancel();
                                }

                            }


                            if (web_success && allow_save) {
                                Calendar.getInstance();
                                save_varnow = true;
                                SerialModbus.put_errors("Historical files uploaded successfully");
                            }

                        }

                    }
                }
                if (buffer_available) {
                    buffer_available = false;
                }
            }

            if (update_command){
                load_commands();
            }

            if (update_command_spvt){
                load_commands_spvt();
            }

            //Download Programs
            if (update_dat_chiller){
                if (count_download_dat_chiller< 3){
                    if (download_program_chiller(7)){
                        count_download_dat_chiller= 0;
                        update_dat_chiller= false;
                    } else {
                        count_download_dat_chiller++;
                    }
                } else{
                    count_download_dat_chiller= 0;
                    update_dat_chiller= false;
                }
            }

            //apk
            if (update_apk){
                if (count_download_apk< 3){
                    if (download_program()){
                        SerialModbus.put_errors("Downloading program success");
                        Optimizer.write_settings_apk(true);
                        count_download_apk= 0;
                        update_apk= false;

                    } else {
                        SerialModbus.put_errors("Error downloading program");
                        count_download_apk++;
                    }
                } else{
                    SerialModbus.put_errors("The program was not downloaded");
                    count_download_apk= 0;
                    update_apk= false;
                }
            }



        } catch (NullPointerException exception) {

        } catch (IllegalArgumentException ex) {

        } catch (ArrayIndexOutOfBoundsException ex) {

        } catch (RuntimeException ex) {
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
            spf.setNamespaceAware(true);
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
 			if (FILE_LOAD.exists()) {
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
	    		// Only the first weather element is read, because endElement clears this flag (and current).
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
	    	if (localName.equals("weather")) weather=current=false;
	    }
	  }
	}

        public static class tsupervisor {
                public boolean Is_prom;
                public int Hour_Count;
                public int Hora_Rot;
                public int Wait_FB;
                public int Time_Rot;
                public byte[] Hab_Promedio;
                public byte[] Hab_SC;
                public byte Porc_Subida;
                public byte Porc_Bajada;
                public byte[] Max_Capacidad;
                public float Banda_S;
                public float prom_sp;
                public byte cant_chiller;                                                                                               // cantidad de chillers
                public float[] temp_ent;                                                                                        // temperatura de entrada
                public float[] temp_sal;                                                                                        // temperatura de salida
                public float[] Capacidad_Act;                                                                           // capacidad activa
                public float[] cap_cal;

                public byte[] estado_chiller;
                public float[] consumos;
                public float[] temp_comp;
                public byte[] falla_chiller;
                public byte[] sec_actual;
                public byte errores, start_plant, space_control_mode;
                public byte D_ON_OFF;                                                                                           // 0 para ON, 1 para OFF
                public byte[] Secuencia;
                public byte[] accion_chiller;
                public byte[] bomba_chiller;
                public byte[] manten;
                public byte[] errorcom;
                public boolean Hab_Control;                                                                                     // true si el control esta habilitado
                public boolean Hab_SPV;                                                                                         // habilitar el supervisor (true habilitado)
                public float SP_Control;                                                                                        // setpoint de control general
                public float Temp_mezcla;                                                                                       // Temperatura de mezcla general
                public int Demora_ON_OFF;                                                                                       // demora en minutos
                public float[] Val_SPTN_Mezcla;                                                         // setpoint individual de mezcla
                public int tiempo_check;
                public float sp_var;
                public float temp_amb;

                public int time_stopped;
                public int capacity_time;
                int time_on_cap, time_off_cap;
                public float capacity_control;
                public float active_limit_capacity[];
                public float cal_ton_ref[], ton_ref_max[];
                public byte cond_chiller[];
                public float temp_ent_cond[];
                public float temp_sal_cond[];
                public float setpoint_limit_capacity[];
                public byte hab_hum, hab_space;                                                                                                 // habilitar codigo de humedad
                public float val_hum, lim_hum;                                                                                                  // valor de humedad
                public float bm, bm_hum, bm_space;
                public float min_sp_start = 2;
                public float val_winter, limit_winter;
                public float val_space, lim_space;
                public boolean enable_limit_capacity, override_sec;
                public float[] setpoint_control;
                public float capacity_phase1, capacity_phase2;
                public int time_phase1, time_phase2;                                    // tiempo para tomar las fases 1 y 2
                public float temp_SP[];                                                         // temperatura ajustada para setpoint de zona
                public float temp_zonas[];
                public float setpoint_output[];                                                                         //setpoint que toma el chiller internamente para la accion
        }
        public class ListenBacnetThread extends Thread  {
                public void run() {
                        byte[] receiveData = new byte[1024];
                        try {
                                // runningServerBacnet is cleared by any receive error, which ends
                                // this listener.
                                while(runningServerBacnet) {
                                        try {
                                                // The same 1024-byte buffer is reused for every
                                                // packet, so datagrams longer than 1024 bytes are
                                                // truncated to it.
                                                packet = new DatagramPacket(receiveData, receiveData.length);
                                                Bacnet_GCOP.serverSocketBacnet.receive(packet);
                                                byte[] bytes = packet.getData();
                                                int ii = packet.getLength();
                                                address_server = packet.getAddress();
                                                // InetAddress.toString yields "/address" when there
                                                // is no host name, so the first character is
                                                // removed.
                                                String bn_address = address_server.toString().substring(1);
                                                port_server = packet.getPort();
                                                if(display_trama == true) {
                                                        SerialModbus.put_errors("Receive listen..." + ii);
                                                        SerialModbus.put_errors("Received Bacnet from:" + bn_address + " Value:" + Utils.bytesToHex(bytes, ii));
                                                }
                                                // Six bytes is the BVLC plus the minimal NPDU
                                                // header; shorter datagrams are ignored.
                                                if(ii >= 6) {
                                                        // BVLC length field, big-endian from bytes 2 and 3;
                                                        // it is compared with the received length before the
                                                        // packet is treated as BACnet/IP, so a truncated or
                                                        // padded datagram is not processed.
                                                        int longitud = ((bytes[2] & 0xff)<<8) + ((bytes[3] & 0xff));
                                                        // Masks NPDU control bits 0x20 (destination present)
                                                        // and 0x08 (source present); the four results 0x00,
                                                        // 0x08, 0x20 and 0x28 select where the APDU starts.
                                                        byte test = (byte) (bytes[5] & 0x28);
                                                        // Any packet carrying source network fields is
                                                        // flagged as coming through a router; the I-Am
                                                        // filter rejects non-routed answers when routed
                                                        // search is active.
                                                        byte test3 = (byte) (bytes[5] &   0x08);                                                        // es un ruteador?
                                                        byte da=0;
                                                        byte dl=0;
                                                        // 0xffff is kept as the network number when the NPDU
                                                        // carries no network fields, so later checks and
                                                        // stored globals see that value for local packets.
                                                        int dnet=0xffff;
                                                        boolean isrouter = false;
                                                        if(test3 != 0) {
                                                                isrouter = true;
                                                        }
                                                        int trama;
                                                        // Only source present: SNET at bytes 6-7, SLEN at
                                                        // byte 8, SADR from byte 9, so the APDU begins at 9
                                                        // + SLEN. With SLEN 6 the APDU starts at byte 15.
                                                        if(test == 0x08) {
                                                                // Guards reading bytes 6 to 9; shorter datagrams are
                                                                // dropped and the loop waits for the next packet.
                                                                if(ii < 10) continue;
                                                                dnet = ((bytes[6] & 0xff)<<8) + ((bytes[7] & 0xff));
                                                                dl = bytes[8];
                                                                da = bytes[9];
                                                                // A negative length byte or an address running past
                                                                // the received data drops the packet instead of
                                                                // indexing out of the buffer.
                                                                if(dl < 0 || 9 + dl > ii) continue;
                                                                // Only a 6-byte address is copied into server_addr,
                                                                // so replies from the server side use the last
                                                                // 6-byte address seen.
                                                                if(dl == 6) {
                                                                        for(int j=0;j<dl;j++) {
                                                                                // Copies SADR starting at byte 9; server_addr must
                                                                                // hold at least 6 bytes.
                                                                                server_addr[j] = bytes[j+9];
                                                                        }
                                                                }
                                                                trama = 9 + dl;
                                                        }
                                                        else
                                                        if(test == 0x20) {
                                                                if(ii < 9 || bytes[8] < 0) continue;
                                                                if(bytes[8] == 0) trama = 10;
                                                                        else trama = 10 + bytes[8];
                                                        }
                                                        else
                                                        if(test == 0x28) {
                                                                if(ii < 9 || bytes[8] < 0) continue;
                                                                // With DLEN 0 there is no DADR, SNET sits at bytes
                                                                // 9-10, SLEN at 11, and with the hop count the APDU
                                                                // starts at 13 + SLEN.
                                                                if(bytes[8] == 0) {                        // si slen = 0, trama comienza en la posicion 13 + dlen
                                                                        if(ii < 13) continue;
                                                                        dnet = ((bytes[9] & 0xff)<<8) + ((bytes[10] & 0xff));
                                                                        dl = bytes[11];
                                                                        da = bytes[12];
                                                                        if(dl < 0 || 12 + dl > ii) continue;
                                                                        if(dl == 6) {
                                                                                for(int j=0;j<dl;j++) {
                                                                                        server_addr[j] = bytes[j+12];
                                                                                }
                                                                        }
                                                                        trama = 13 + dl;
                                                                }
                                                                else {
                                                                        // t is the SNET offset after a DADR of bytes[8]
                                                                        // bytes; for DLEN 1, t is 10 and SLEN is read at 12.
                                                                        int t = 9+bytes[8];
                                                                        // Needs SNET, SLEN and the first source byte before
                                                                        // reading them.
                                                                        if(t + 4 > ii) continue;
                                                                        dnet = ((bytes[t] & 0xff)<<8) + ((bytes[t+1] & 0xff));
                                                                        dl = bytes[2+t];
                                                                        da = bytes[3+t];
                                                                        if(dl < 0 || t + 3 + dl > ii) continue;
                                                                        if(dl == 6) {
                                                                                for(int j=0;j<dl;j++) {
                                                                                        server_addr[j] = bytes[t+3+j];                // copiar destino
                                                                                }
                                                                        }
                                                                        // APDU after SADR and the hop count; for DLEN 1 and
                                                                        // SLEN 1 this gives 10 + 4 + 1 = 15.
                                                                        trama = t + 4 + dl;
                                                                }
                                                        }
                                                        else {
                                                                // No network fields: the APDU follows the 4-byte
                                                                // BVLC and 2-byte NPDU header directly.
                                                                trama = 6;
                                                        }
                                                        // A header that consumes the whole datagram leaves
                                                        // no APDU to read.
                                                        if(trama >= ii) continue;
                                                        byte pdutype = (byte) ((bytes[trama] & 0xf0)>>4);                                               // tipo de PDU , solo 2,3,4,5,6,7 llevan invoke ID
                                                        // Types 1 to 7 need a second APDU byte (service
                                                        // choice or invoke ID), so a packet ending right
                                                        // after the first byte is dropped.
                                                        if(pdutype >= 1 && pdutype <= 7 && trama + 1 >= ii) continue;
                                                        byte rec_inv = 0;
                                                        // Only PDU types 2 to 7 carry an invoke ID at this
                                                        // position; for others rec_inv stays 0 and so never
                                                        // matches 0x33.
                                                        if(pdutype >= 2 && pdutype <= 7)
                                                                rec_inv = bytes[1+trama];                                                               // invoke recibido
                                                        // 0x81 is the BACnet/IP BVLC type; function 10 is
                                                        // Original-Unicast-NPDU and 11 is
                                                        // Original-Broadcast-NPDU.
                                                        if (bytes[0] == (byte) 0x81 && (bytes[1] == 10 || bytes[1] == 11) && longitud == ii) {            // Bacnet/IP unicast o broadcast
                                                                // While a broadcast discovery is running, broadcast
                                                                // unconfirmed I-Am replies (service 0) are collected
                                                                // as devices instead of going through the
                                                                // single-device path below.
                                                                if(is_broadcasting == true && bytes[1] == 11 && pdutype == 1 && bytes[trama+1] == 0) {                                        // si es broadcast i-am encontrado
                                                                        // Skips the PDU type, service choice and the
                                                                        // application tag of the object identifier; inicio
                                                                        // points at the 4-byte identifier.
                                                                        int inicio = trama+3;
                                                                        // Needs the 4-byte identifier, the max-APDU tag byte
                                                                        // and 2 max-APDU bytes.
                                                                        if(inicio + 7 > ii) continue;
                                                                        // Object type is the top 10 bits of the identifier;
                                                                        // type 8 is the device object.
                                                                        int tipo = ((bytes[inicio] & 0xff) << 2) + ((bytes[inicio+1] & 0xff) >> 6);                                                      // tipo de objeto
                                                                        // Instance is the low 22 bits of the identifier, so
                                                                        // values range from 0 to 4194303.
                                                                        int inst = ((bytes[inicio+1] & 0x3f) << 16) + ((bytes[inicio+2] & 0xff) << 8) + (bytes[inicio+3] & 0xff);     // instancia en 22 bit
                                                                        // Read as two bytes after the tag byte, so it
                                                                        // assumes the max-APDU value is sent in 2 bytes.
                                                                        int apdu = ((bytes[inicio+5] & 0xff) << 8) + (bytes[inicio+6] & 0xff);                                                                   // Maximo APDU

                                                                        counting_dev=0;

                                                                        // Answers from this host's own address and from an
                                                                        // empty address are not added to the device list.
                                                                        if(tipo == 8 && bn_address.equals(SERVERIP) == false && !bn_address.equals("")) {          // es un objeto device

                                                                                insert_devices(bn_address, inst, dnet, dl, da, apdu);
                                                                        }

                                                                        display_text("Broadcast Devices Found....." + GetData.devices.size());
                                                                }
                                                                else
                                                                if(pdutype == 1 && bytes[trama+1] == 8 || pdutype == 0) {                                        // si es Who-Is o peticion confirmada, pasa al servidor
                                                                        // Copies the raw datagram; buffserver_in must be at
                                                                        // least as long as the received length.
                                                                        for (int i = 0; i < ii; i++) {
                                                                                buffserver_in[i] = bytes[i];
                                                                        }
                                                                        count_server_in = longitud;
                                                                        display_text("Go to server....." + trama);
                                                                        // Network routing of the request is exposed to
                                                                        // analize_server only during the call and reset
                                                                        // afterwards so later answers are not routed by
                                                                        // stale values.
                                                                        server_dnet = dnet;
                                                                        lserver_addr = dl;
                                                                        server_da = da;
                                                                        analize_server(trama);
                                                                        server_dnet = 0;
                                                                        lserver_addr = 0;
                                                                        server_da = 0;
                                                                }
                                                                else
                                                                if(pdutype == 1 && bytes[trama+1] == 0) {                                        // si es I-am
                                                                        int inicio = trama+3;
                                                                        if(inicio + 7 > ii) continue;
                                                                        int inst = ((bytes[inicio+1] & 0x3f) << 16) + ((bytes[inicio+2] & 0xff) << 8) + (bytes[inicio+3] & 0xff);                //instancia
                                                                        int apdu = ((bytes[inicio+5] & 0xff) << 8) + (bytes[inicio+6] & 0xff);
                                                                        // Only the first I-Am accepted after device_found is
                                                                        // cleared is taken; every filter below can only veto
                                                                        // it.
                                                                        boolean go_ahead = true;
                                                                        if(GetData.device_found == true) go_ahead = false;
                                                                        if(is_router == true) {
                                                                                // A router pair (network, address) already
                                                                                // registered is ignored so the same router is not
                                                                                // stored twice.
                                                                                if(check_router(dnet, da)) {                                                                                                                    // ruteador ya registrado
                                                                                        go_ahead = false;
                                                                                }
                                                                        }
                                                                        if(is_router == true && isrouter == false) go_ahead = false;                                                                                                             // rechazar si no es un router
                                                                        if(is_router == true && is_dnet == true && comp_dent != dnet) go_ahead = false;                                                               // comparar destination network
                                                                        // Searching by destination address needs an address;
                                                                        // an I-Am with no source address length is rejected.
                                                                        if(is_router == true && is_dadr == true && dl == 0) go_ahead = false;
                                                                        if(is_router == true && is_dadr == true && comp_dadr != da) go_ahead = false;
                                                                        if (is_router == true && is_dev == true && comp_dev != inst) {
                                                                                go_ahead = false;
                                                                        }
                                                                        if (go_ahead == true) {

                                                                                // Kept for building later requests to the found
                                                                                // device through the same route.
                                                                                global_apdu = apdu;
                                                                                global_dadr = da;                                                                          // graba ultima direccion destino
                                                                                global_dnet = dnet;                                                                                     // graba ultimo dnet
                                                                                global_dlen = dl;
                                                                                if (is_router == true)
                                                                                        insert_router(dnet, da);                    // si hay protocolo de ruteo guardar en la estructura de datos

                                                                                GetData.device_found = true;

                                                                                // For routed answers the network fields are removed
                                                                                // so consumers of buff see the same layout as a
                                                                                // local packet, with the APDU at byte 6.
                                                                                if (trama > 6) {                                                        // si hay ruteo arma el buffer de regreso a modo original sin ruteo
                                                                                        for (int i = 0; i < 6; i++) buff[i] = bytes[i];                                                 // copia cabecera BVLC + NPDU
                                                                                        int k = 6;
                                                                                        for (int i = trama; i < ii; i++) {
                                                                                                buff[k] = bytes[i];                             //copia el resto
                                                                                                k++;
                                                                                        }
                                                                                        buff[5] = (byte) (buff[5] & 0x0f);                              // quitar los bits de ruteo del control NPDU
                                                                                        // The BVLC length is reduced by the removed network
                                                                                        // bytes; for trama 15 and length 25 this gives 16.
                                                                                        // Byte 2-3 of buff still hold the old length.
                                                                                        cant_buffer = longitud - (trama - 6);
                                                                                } else {
                                                                                        for (int i = 0; i < ii; i++) {
                                                                                                buff[i] = bytes[i];
                                                                                        }
                                                                                        cant_buffer = longitud;
                                                                                }
                                                                                // Set last, after buff and cant_buffer are filled,
                                                                                // so a waiting reader sees complete data.
                                                                                udpEvent = true;                                                                // poner en ON el evento
                                                                        }

                                                                }
                                                                else
                                                                        // respuesta unicast con invoke 0x33
                                                                        if (bytes[1] == 0x0a && rec_inv == 0x33) {
                                                                                if (trama > 6) {                                                        // si hay ruteo arma el buffer de regreso a modo original sin ruteo
                                                                                        for (int i = 0; i < 6; i++) {
                                                                                                buff[i] = bytes[i];                                                 // copia cabecera BVLC + NPDU
                                                                                                // The same normalised frame is mirrored into
                                                                                                // SerialModbus.buff so both sides can read the
                                                                                                // reply.
                                                                                                SerialModbus.buff[i] = bytes[i];
                                                                                        }
                                                                                        int k = 6;
                                                                                        for (int i = trama; i < ii; i++) {
                                                                                                buff[k] = bytes[i];                             //copia el resto
                                                                                                SerialModbus.buff[k] = bytes[i];
                                                                                                k++;
                                                                                        }
                                                                                        buff[5] = (byte) (buff[5] & 0x0f);                              // quitar los bits de ruteo del control NPDU
                                                                                        SerialModbus.buff[5] = (byte) (SerialModbus.buff[5] & 0x0f);                              // quitar los bits de ruteo del control NPDU
                                                                                        cant_buffer = longitud - (trama - 6);
                                                                                        SerialModbus.cant_buffer = longitud - (trama - 6);
                                                                                } else {
                                                                                        for (int i = 0; i < ii; i++) {
                                                                                                buff[i] = bytes[i];
                                                                                                SerialModbus.buff[i] = bytes[i];
                                                                                        }
                                                                                        cant_buffer = longitud;
                                                                                        SerialModbus.cant_buffer = longitud;
                                                                                }
                                                                                udpEvent = true;                                                                // poner en ON el evento
                                                                        }
                                                        }
                                                }
                                        }
                                        catch(Exception ex){
                                                SerialModbus.put_errors("Bacnet Recieving Error ");
                                                Bacnet_Error = 3;                                                // error de recepcion
                                                runningServerBacnet = false;
                                        }
                                }
                        }catch(Exception e) {
                                SerialModbus.put_errors("Error: Socket Binding on port Bacnet");
                        }
                        // Closing first releases the port so the restarted listener can bind it
                        // again.
                        try {
                                try {
                                        serverSocketBacnet.close();            // cerrar el server
                                } catch (Exception e) {
                                }
                                // The restart thread waits one second before binding, so a failing
                                // socket does not spin a tight loop of restarts.
                                new Thread(new NewListenBacnetThread()).start();                // re-iniciar el listener
                        }
                        catch (IllegalThreadStateException ie) {
                                SerialModbus.put_errors("Error: Bacnet Listener Fail");
                        }
                        catch (Exception e) {
                                SerialModbus.put_errors("Error: Bacnet Listener Fail");
                        }
                }
        }
	
}
