package android_serialport_api.gcop_optimizer;

import android.content.Context;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Holds shared state for up to four chillers (the outer dimension of most arrays is 4) and the
 * prebuilt BACnet frames used to answer requests. Everything is static, so all instances and both
 * timer tasks read and write the same fields.
 */
public class Bacnet_GCOP {
    static tobject_data[][] var_in_chllers = new tobject_data[4][17];
    static tobject_data[][] var_out_chllers = new tobject_data[4][6];
    static tobject_data[][] var_opt_chllers = new tobject_data[4][5];
    /**
     * Sized 18 + 1 and 10 + 1 so that indices can run 1..18 and 1..10; index 0 is spare. Keep the
     * +1 if the index range is kept.
     */
    static tobject_data[] var_seq_chllers = new tobject_data[18 + 1];
    static tobject_data[] var_SPV_chllers = new tobject_data[10 + 1];
    static int amount_chillers = 0;
    static tobject_data[] bacnet_vars = new tobject_data[20];
    static Boolean defined_bacnet_vars = false;
    static long[] time_bad_com = new long[4];
    public static boolean is_router = false;
    public static boolean is_dnet = false;
    public static boolean is_dadr = false;
    public static boolean is_dev = false;
    public static int comp_dent = 0;
    public static byte comp_dadr = 0;
    public static int comp_dev = 0;
    //variables compartidas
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
    static int tiempo_igual_;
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
    static int[] time_start = new int[4];
    static int[] time_stop = new int[4];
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
    static int count_web_his = 0;
    static int count_read_his = 0;
    /**
     * Fair single-permit semaphores used as mutexes. Every acquire must be paired with a release,
     * even on an exception path, or all later users block.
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
    static String programgcop_url = "";
    static String url_dl = "";
    static int programgcop_user = 0;
    static int cant_urls_gcop = 0;
    static boolean haybacnet = false;
    /**
     * Fixed 10000-byte buffer shared statically. Writers must stay within this length and must not
     * use it concurrently.
     */
    static byte[] buff = new byte[10000];
    static boolean start_fill = true;
    public static byte write_priority = 15;
    static boolean salva_bacnet = false;
    static byte estado_f = 0;
    static byte retries_f = 0;
    static time_values[] v_filtro = new time_values[5];
    static byte t_filtro = 0;

    //precarga de urls para el chiller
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

    /**
     * 47808 (0xBAC0) is the standard BACnet/IP UDP port.
     */
    public static int BacnetPort = 47808;
    static boolean udpEvent = false;

    static int[] lasterror = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean insideoptimizer = false;
    static long tickweb = 0;
    static String weberror = "Normal";

    static int last_web = 1;

    //SETTINGS PARA LA TEMPERATURA DE EXTERIOR
    static float prom_OA = 0.0f;
    static int counter_OA = 0;
    static int current_hour_oa = -1;
    /**
     * A fixed ring of 60 error entries. errorpointer must stay within 0..59 when it is used as an
     * index.
     */
    public static SerialModbus.errorcodes[] errordata = new SerialModbus.errorcodes[60];
    public static int errorpointer = 0;
    static Semaphore mut = new Semaphore(1, true);

    //settings para modbusTCP
    public static boolean chiller_errors = false;
    static short sta_on = 1;
    static short sta_off = 0;
    static short ala_on = 1;
    static short ala_off = 0;

    static Boolean[] write_single_on = {true, true, true, true};
    static byte[] mbuffer_tcp = new byte[255];
    public static float[] miny = new float[6];
    public static float[] maxy = new float[6];
    public static int max_points = 0;
    public static long max_time = 0L;
    public static long min_time = 0L;
    static Boolean forcing_manual = false;

    static byte[] chillers_numbers = {1, 2, 3, 4};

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

}
