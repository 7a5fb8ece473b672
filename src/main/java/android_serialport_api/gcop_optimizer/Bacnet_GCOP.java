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

/**
 * Shared state for the BACnet side of the chiller optimizer; nearly every field is static, so one
 * copy serves all instances and every thread that touches them.
 */
public class Bacnet_GCOP {
	
	static final int IndexPDU =7;
	static final int Invoker = 51;
	static final int TFILE = 6176;
	
	public static int global_apdu;
	public static byte global_dlen;
	public static byte global_dadr;
	public static int global_dnet;
	
	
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
	

	static boolean ErrorBN;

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
	static tobject_data[][] var_in_chllers;
	static tobject_data[][] var_out_chllers;
	static tobject_data[][] var_opt_chllers;
	static tobject_data[] var_seq_chllers;
	static tobject_data[] var_SPV_chllers;
	static int amount_chillers;

	static tobject_data[] bacnet_vars;

	static int cant;
	static Boolean defined_bacnet_vars;


	/**
	 * One entry per chiller; these arrays are null until allocated, so the class must be loaded
	 * first and the arrays built before any index is read.
	 */
	static long[] time_bad_com;

	public static boolean is_router;
	public static boolean is_dnet;
	public static boolean is_dadr;
	public static boolean is_dev;
	
	public static int comp_dent;
	public static byte comp_dadr;
	public static int comp_dev;


	static float[][][] plant_load;
	
	static Boolean[] load_chiller; 
	static Boolean load_plant;
	
	public static float sp_capacity;
	static float[][] buffer_cap;
	static float[] prom_cap;
	static int[] counter_cap;
	static float[] cap_cal;
	static boolean first_cap;

	static byte evaluation;
    static byte refresh_hab;

	static byte evaluation_state;
	static boolean save_evaluation;

	static taction_write[] action_write;
	static boolean write_command;
	static boolean write_chillers;

	static long varnow;
	static long boothour;
	
	static boolean hay_rotacion;
	
	static boolean save_varnow;
	static boolean convertir_mezcla;
	
	static int cantidad_anterior;
	static int ultimo_enecendido;
	static int tiempo_igual;
	static int tiempo_igual_;
	
	static tsupervisor supervisor;
	

	static byte[] sec_real;
	
	static boolean[] alarm_on;
	public static boolean save_command;
	
	static tevalua[] lista_arranque;
	static tevalua[] lista_parada;
	
	
	static boolean start_secuence;
	
	static float current_bm;
	static boolean first_bm;
	static boolean first_SP;
	static float offset_oa;
	static int count_start_secuence; 
	
	static int onesec;
	
	static int Dynamic_ON;
	
	static int[] time_start,time_stop;
	
	
	static String JSON_TIMER;
	static String JSON_TIMER_WEB;
	static String JSON_SUP_CHIILERS;
	static String JSON_SUP_CHILLERS_WEB;
	static String JSON_HIS;
	static String JSON_HISX;	
	static String JSON_HIS_WEB;
	static String JSON_VAR_WEB;

	static boolean read_writes;
	static byte[] error_chiller;
	static boolean read_writes_sup;
	static int user_id_chiller;
	static boolean buffer_available;
	static boolean update_graph;
	static byte[] webbuffer;
	static String ipmaster;
	static byte[] ipmasteradress;
	static byte[] city_name;
	static boolean check_stations;
	
	
	static int error_his_read;
	static int error_his_web;
	static int count_web_his, count_read_his;
	/**
	 * Separate lock for the historic data, so history work does not wait on the main lock.
	 */
	static Semaphore muthisto;

	public static boolean save_writelog;
	static long[] time_cero;
	static boolean same_sp_control;
	static boolean[] is_capacity;

	static int amount_on;
	
	static int web_error_code;
	static int consecutivo;
	static int web_error_code_chiller;
	static int consecutivo_chiller;
	
	public static boolean haydatos_chiller;
	

	static turls[] urls_gcop;
	static  String programgcop_url;
	static String url_dl;
	static int programgcop_user;
	static int cant_urls_gcop;

	static boolean haybacnet;
	static byte[] buff;
	
	static boolean start_fill;
	
	public static byte write_priority;
	
	static boolean salva_bacnet;
	
	static byte estado_f;
	static byte retries_f;
	
	static time_values[] v_filtro;
	
	static byte t_filtro;
	
	static String web_url_chiller;
	static boolean update_dat_chiller;
	static int count_download_dat_chiller;

	static boolean loadconfig_gcop;
	
	static timers[][] schedule_list;
	static boolean schedule_enable;
    static int holliday_counter;
	static boolean save_timers;

	static boolean plant_control;
	static timer_plant[] schedule_list_plant;
	static boolean schedule_enable_plant;
	static boolean save_plant_timers;

	static timer_spv[] schedule_list_timer_spv;
	static boolean save_timer_spv;
	static boolean is_on_timer;
	static boolean send_timer_spv;

	static String url_command_spvt;
	static int user_command_spvt;
	static boolean update_command_spvt;

	static byte Bacnet_Error;

	static byte former_errors;

	static int user_id;

	public static String JSON_ERR;
	static int indexline;

	static int errorindex;
	private static boolean runningBacnet;
	public static int BacnetPort;
	static boolean udpEvent;

	static int[] lasterror;
	static boolean insideoptimizer;
	static long tickweb;
	static String weberror;
	static int last_web;
	static float prom_OA;
	static int counter_OA;
	static int current_hour_oa;
	
	public static SerialModbus.errorcodes[] errordata;
	
	
	public static int errorpointer;
	
	/**
	 * Guards shared state across the timer, network and UI threads; every acquire needs a matching
	 * release, or later callers block forever.
	 */
	static Semaphore mut;

	public static boolean chiller_errors;
	
	static short sta_on, sta_off, ala_on, ala_off;

	static Boolean[] write_single_on;

	static byte[] mbuffer_tcp;
	
	public static float[] miny;
	public static float[] maxy;
	
	public static int max_points;
	
	public static long max_time, min_time;
	

	static Boolean forcing_manual;
	static byte[] chillers_numbers;
		
	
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

	public static boolean runningServerBacnet;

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

	static long varweb;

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

	static String url_command_check;
	static String url_user_command;
	static boolean admin_commands;
	
	static boolean spv_enabed;
	static boolean caplim_enabed;
	static boolean sec_enabed;

	static boolean back_is_on_timer;
		

	static boolean save_range;
	static boolean range_enabled;
	static float max_tem_range;
	static float min_tem_range;

	static int last_dow, days_count;
	
	static int bacnet_timeout;

	public static boolean is_consumption;
	static byte[] server_addr;
	static int server_dnet;
	static byte lserver_addr;
	static byte server_da;
	static int itrama;
	/**
	 * Spelling kept as used across the code; when set, writes are released at the current write
	 * priority instead of holding a value.
	 */
	public static boolean relinguish;
	static boolean first_write;
	static boolean apply_relinguish;
	static int relinguish_counter;
	static boolean save_priority;
	static boolean check_writing;
	static long web_date;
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
	static byte[] current_status;
	static long[] time_off_chiller;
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
	static int counting_dev;
	static boolean is_broadcasting;
	static byte[] cast_addr;
	public static int error_bn;
	public static int paso;
	
	
	static byte res_error;

	public static tobject_data object_data;
	public static List<trouter_found> router_found;
	static int conteo;
	
	
	static boolean display_trama;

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
	
}
