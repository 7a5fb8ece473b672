package android_serialport_api.gcop_optimizer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;

public class Bacnet_GCOP {
    public static DatagramSocket serverSocketBacnet;
    static InetAddress address_server;
    static byte server_da;
    static byte lserver_addr;
    static byte[] server_addr;
    static int server_dnet;
    static byte[] buffserver_in;
    static byte[] buffserver_out;
    static int itrama;
    private static DatagramPacket packet;
    public static boolean save_command;
    static boolean write_command;
    static int count_server_in;

    public static int BacnetPort;
    static String model_name;
    static String vendor_name;
    static String vendor_location;
    static boolean server_update;
    static tserver_vars[] server_vars;
    static byte[] bloq_iam_u;
    static byte[] bloq_iam_b;
    static byte[] bloq_iam_b_r;
    static byte[] bloq_services;
    static byte[] bloq_name;
    static byte[] bloq_noseg_int;
    static byte[] bloq_counter;
    static byte[] bloq_indexes;
    static byte[] bloq_index_prop;
    static byte[] bloq_analog;
    static byte[] bloq_digit;
    static byte[] bloq_prop_error;
    static byte[] bloq_datarev;
    static byte[] bloq_status;
    static byte[] bloq_typsup;
    static byte[] bloq_vendor;
    static byte[] bloq_proto;
    static byte[] bloq_max_seg;
    static byte[] bloq_max_dpu;
    static byte[] bloq_softver;
    static byte[] bloq_firmver;
    static byte[] bloq_reject;
    static byte[] bloq_abort_noseg;
    static byte[] bloq_error_w;
    static byte[] bloq_error_r;
    static byte[] bloq_error_type;
    static byte[] bloq_error_index;
    static byte[] bloq_error_unk;
    static byte[] bloq_error_prop;
    static byte[] bloq_array_prior;
    static byte[] bloq_var_ok;
    static byte[] bloq_status_flag;
    static byte[] bloq_write_ok;
    static byte[] bloq_all_prop;
    static byte[] bloq_date;
    static byte[] bloq_time;
    static tsupervisor supervisor;

    static taction_write[] action_write;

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
                    byte lvt = (byte) tipo;
                    buffserver_out[cont2 + 5] = lvt;//Tipo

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
                    buffserver_out[7] = (byte) buffserver_in[8];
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
                    buffserver_out[12] = (byte) buffserver_in[trama + 2];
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
                    buffserver_out[17] = (byte) buffserver_in[trama + 2];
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
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 13];
                                                    }
                                                    break;
                                                case 2:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 8) + (buffserver_in[trama + 14] & 0x000000FF));
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 14];
                                                    }
                                                    break;
                                                case 3:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 16) + ((buffserver_in[trama + 14] & 0x000000FF) << 8) + (buffserver_in[trama + 15] & 0x000000FF));
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 15];
                                                    }
                                                    break;
                                                case 4:
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) (((buffserver_in[trama + 13] & 0x000000FF) << 24) + ((buffserver_in[trama + 14] & 0x000000FF) << 16) + ((buffserver_in[trama + 15] & 0x000000FF) << 8) + (buffserver_in[trama + 16] & 0x000000FF));

                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 16];
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3://octet string
                                            switch (leng_valor) {
                                                case 1:
                                                    byte shi = (byte) (buffserver_in[trama + 13]);
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) shi;
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 13];
                                                    }
                                                    break;
                                                case 2: {
                                                    short smi = (short) ((buffserver_in[trama + 13] << 8) + buffserver_in[trama + 14]);
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) smi;
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 14];
                                                    }
                                                }
                                                break;
                                                case 3: {
                                                    long lg = ((buffserver_in[trama + 13] << 16) + (buffserver_in[trama + 14] << 8) + (buffserver_in[trama + 15]));
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) lg;
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 15];
                                                    }
                                                }
                                                break;
                                                case 4: {
                                                    long lg = ((buffserver_in[trama + 13] << 24) + (buffserver_in[trama + 14] << 16) + (buffserver_in[trama + 15] << 8) + (buffserver_in[trama + 16]));
                                                    if (tipo == 2) {
                                                        server_vars[intance].analogval = (int) lg;
                                                    } else {
                                                        server_vars[intance].binaryval = (byte) buffserver_in[trama + 16];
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

}
