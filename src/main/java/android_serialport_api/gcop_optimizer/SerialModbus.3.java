package android_serialport_api.gcop_optimizer;

import android_serialport_api.SerialPort;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared Modbus/BACnet meter state lives in static fields, so every instance and thread sees the
 * same buffers, configuration and error_function.
 */
public class SerialModbus {

    public static int Devport_wn;
    public static File EnergyDir;
    public static File FILE_TRACER;
    public static String ip_add_wn;
    public static byte prot_wn;
    InputStream mInputStream;
    public static byte[] numplc = new byte[8];
    public static int error_function = 0;
    public static int[] iniadd_kwh = new int[8], df_kwh = new int[8], fr_kwh = new int[8];
    private static boolean errorc, time_out = false, len_check, trama;
    private static byte[] mbuffer = new byte[1024];
    private static byte[] bytes = new byte[1024];
    private static int cont_tramax, len_trama, total_byte;
    private static boolean nueva_com = true, com_232 = false;
    private static int cont_bytes;
    public static float[] mt1_kwh = new float[8];
    public static float[] mt2_kwh = new float[8];
    public static float[] of_kwh = new float[8];
    public static float[] mod_kwh = new float[8];
    public static int[] aw_kwh = new int[8];
    public static int vel = 9600;
    private static int iavailable = 0;
    public static byte[] readData = new byte[512];
    ReadThread mReadThread;
    SerialPort mSerialPort;
    static OutputStream mOutputStream;
    public static int leidos;
    public static int[] iniadd_kw, df_kw, fr_kw;
    public static float[] mt1_kw, mt2_kw, of_kw;
    public static byte[] enabled_kw;
    //bacnet params Energy
    public static byte[][] objname_kwh;
    public static byte[][] objident_kwh;
    public static int[] objtype_kwh, dnet_kwh;
    public static int[] Devport_kwh;
    public static byte[] dlen_kwh;
    public static int[] apdu_kwh;
    public static byte[] dadr_kwh;
    public static String[] ip_add_kwh;
    //bacnet params Consumo
    public static byte[][] objname_kw;
    public static byte[][] objident_kw;
    public static int[] objtype_kw, dnet_kw;
    public static int[] Devport_kw;
    public static String[] ip_add_kw;
    public static byte[] dlen_kw;
    public static int[] apdu_kw;
    public static byte[] dadr_kw;
    public static byte[] prot_kw, prot_kwh;
    //bacnet params demanda
    public static byte[] dm_objname_kw = new byte[31];
    public static byte[] dm_objident_kw = new byte[4];
    public static int dm_objtype_kw;
    public static int dm_Devport_kw;
    public static String dm_ip_add_kw;
    public static int dm_dnet_kw;
    public static byte dm_dlen_kw;
    public static int dm_apdu_kw;
    public static byte dm_dadr_kw;
    public static byte dm_prot_kw;
    static turls[] urls;
    public static errorcodes[] errordata;
    static time_values[][] hour_energy;
    static time_values[][] day_energy;
    static time_values[][] demand_energy;
    static float[] max_consumo;
    static byte[] filter_hour;
    static byte[] filter_day;
    static byte[] in_buffer;
    static int pointer_buffer;
    static tobject_data object_data;

    // hilo que copia lo recibido por el puerto serie al buffer circular
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[64];
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            // This is written on the reader thread while monitoreo_serie reads
                            // pointer_buffer and in_buffer on another, with no locking.
                            in_buffer[pointer_buffer] = buffer[i];
                            pointer_buffer++;
                            if (pointer_buffer >= 4095)
                                pointer_buffer = 0;
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    public static class turls {
        public String address;
        public int username;
        public String wn_address;
    }

    public static class errorcodes {
        public String mensaje;
        public Calendar tiempo;
    }

    public static class time_values {
        public long tiempo;
        public float valor;
    }

    /**
     * Fills the shared object_data from slot meter (0..7) and reads it. It returns 0 unless
     * get_object_values returns 0, so check error_function to tell a real zero from a failure.
     */
    public float read_parameter_KWH_bacnet(int meter) {
        float valor = 0f;
        // Reset first so a stale code from an earlier call is never reported. It is overwritten
        // with object_data.error after the read.
        error_function = 0;
        object_data.bac_add = ip_add_kwh[meter];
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
     * Same as the per-meter reads, but takes its parameters from the single dm_* demand set.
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
     * Returns the value it was given whatever happens. Success is known only from error_function
     * after the call.
     */
    public float write_demand_bacnet(float valor) {
        error_function = 0;
        object_data.bac_add = dm_ip_add_kw;
        object_data.objident = dm_objident_kw;
        object_data.Devport = dm_Devport_kw;
        object_data.objtype = dm_objtype_kw;
        object_data.value_write = valor;
        object_data.error = 0;
        set_object_values();
        error_function = object_data.error;
        return valor;
    }

    /**
     * Fills the 7-byte Modbus TCP header in mbuffer. Bytes 0-1 are the transaction id 0x0033,
     * bytes 2-3 are protocol 0, bytes 4-5 are lon big-endian, and byte 6 is the unit id.
     */
    static void build_mbap_header(byte nplc, int lon) {
        mbuffer[0] = 0;
        mbuffer[1] = 0x33;
        mbuffer[2] = 0;    //Protocol Modbus TCP
        mbuffer[3] = 0;
        mbuffer[4] = hi(lon);
        mbuffer[5] = lo(lon);
        // A unit id of 0 is sent as 0xFF.
        if (nplc == 0)
            mbuffer[6] = -1;
        else
            mbuffer[6] = nplc;
    }

    /**
     * Sends the first total_tcp bytes of mbuffer and makes a single read of the reply. It returns
     * true only when that read holds the whole frame, and then the reply overwrites mbuffer from
     * index 0.
     */
    static Boolean send_modbus_tcp(String IP, int Puerto, int total_tcp) {
        Socket client_socket = null;
        byte[] bytesx = new byte[1024];
        int error_mb;
        try {
            client_socket = new Socket();
            client_socket.bind(null);
            // Connecting gives up after 1000 ms.
            client_socket.connect(new InetSocketAddress(IP, Puerto), 1000);//socket de conexion con el server en esa ip y ese puerto
            OutputStream out_client = client_socket.getOutputStream();
            InputStream in_client = client_socket.getInputStream();
            out_client.write(mbuffer, 0, total_tcp);
            out_client.flush();
            int bytesRec = in_client.read(bytesx);
            if (bytesRec >= 6) {
                // The header length field counts the bytes after byte 5, so 6 is added for the
                // full frame. For example, length 0x0007 gives 13 bytes.
                int totaltrama = ((bytesx[5] & 0xff) + ((bytesx[4] & 0xff) << 8)) + 6;
                if (bytesRec >= totaltrama) {
                    error_mb = 11;//trama completa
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
        if (error_mb == 11)
            return true;
        return false;
    }


    /**
     * Modbus RTU CRC-16 over the first cant bytes, starting from 0xFFFF. crc[0] is the low byte
     * and crc[1] the high byte, and the low byte goes on the wire first.
     */
    static byte[] crc16(byte[] dato, int cant) {
        byte LSB0, LSB1;
        byte[] crc = new byte[2];
        crc[1] = (byte) 0xFF;
        crc[0] = (byte) 0xFF;
        for (int i = 0; i < cant; i++) {
            crc[1] ^= 0;        // XOR byte into least sig. byte of crc
            crc[0] ^= dato[i];

            for (int j = 0; j < 8; j++) {
                LSB1 = (byte) (crc[1] & 0x01);
                LSB0 = (byte) (crc[0] & 0x01);
                // Both halves shift right as one 16-bit value. The low bit of the high byte is
                // carried into bit 7 of the low byte below.
                crc[1] = (byte) ((crc[1] & 0xff) >> 1);
                crc[0] = (byte) ((crc[0] & 0xff) >> 1);
                if (LSB1 != 0) {
                    crc[0] |= 0x80;
                }
                if (LSB0 != 0) {
                    // XORs in the reflected polynomial 0xA001 split across the two bytes, 0xA0
                    // high and 0x01 low.
                    crc[1] ^= 0xA0;
                    crc[0] ^= 0x01;
                }
            }
        }
        return crc;
    }

    /**
     * Low 8 bits. For 0x04C4 this gives 0xC4.
     */
    static byte lo(int valor) {
        return (byte) (valor & 0x00ff);
    }

    /**
     * Bits 8-15. For 0x04C4 this gives 0x04.
     */
    static byte hi(int valor) {
        byte y = (byte) ((byte) (valor >> 8) & 0x00ff);
        return y;
    }


    /**
     * Waits for one RTU reply from bytes gathered by ReadThread. It polls every 20 ms and gives up
     * after about 3 s. On exit, time_out and errorc tell the caller whether a frame arrived and
     * whether its CRC matched.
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
            do {
                Thread.sleep(20);
                // Copies from index 0, which relies on limpia_com having reset pointer_buffer to 0
                // before the request was sent.
                if (pointer_buffer > 0) {
                    for (i = 0; i < pointer_buffer; i++)
                        readData[i] = in_buffer[i];
                    leidos = pointer_buffer;
                }
                ponlo = true;
                for (i = 0; i < leidos; i++) {
                    if (ponlo)
                        ponlo = false;
                    car = readData[i];
                    // The first byte of a frame, the slave address, lands in bytes[0].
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
                            // Caps the index at 1024.
                            if (cont_tramax > 1024)
                                cont_tramax = 1024;
                            bytes[cont_tramax] = car;
                            // Echo replies to functions 5, 6, 15 and 16 carry 4 bytes after the
                            // function code plus 2 CRC bytes. The CRC then starts at bytes[6].
                            if (cont_tramax == 1 && (car == 5 || car == 6 || car == 16 || car == 15)) {
                                len_trama = total_byte = 6;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 1 && (car & 0x80) != 0) {
                                len_trama = total_byte = 3;
                                cont_bytes = 0;
                                len_check = false;
                            } else if (cont_tramax == 2 && len_check) {
                                // Byte 2 is the data byte count. For a count of 2, 4 more bytes
                                // are expected (data plus CRC) and the CRC sits at bytes[5] and
                                // bytes[6].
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
                    // errorc stays true, as set by limpia_com, unless the received CRC equals the
                    // computed one.
                    if (bytes[total_byte] == w[0] && bytes[total_byte + 1] == w[1])
                        errorc = false;
                    time_out = false;
                    salir = true;
                } else {
                    Date d11 = new Date();
                    // Integer seconds must exceed 2. At 2999 ms the quotient is 2 and polling goes
                    // on, while at 3000 ms it is 3 and polling stops.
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

                // This branch only clamps iavailable to 512. readData and leidos are not refreshed
                // here, so the loop below only sees what leidos already holds.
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
     * Opens /dev/ttyS2 at vel baud and starts the reader. com_232 shows whether opening succeeded.
     */
    public void init_com() {
        try {
            mSerialPort = new SerialPort(new File("/dev/ttyS2"), vel, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
            com_232 = true;
        } catch (SecurityException | IOException | InvalidParameterException e) {
            com_232 = false;
        }

    }

    /**
     * Sets defaults for all 8 meter slots and allocates the record objects. The arrays must
     * already exist with at least these sizes. A NullPointerException or other RuntimeException is
     * swallowed, so a failure leaves the remaining defaults unset.
     */
    void init_config() {
        int i, j;
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HHmm");
            // This names the log like tracer_03_07_2024_1405.log, one file per minute in which
            // init runs.
            String date = dateFormat.format(new Date());
            String TracerFileT = "tracer_" + date + ".log";
            FILE_TRACER = new File(EnergyDir, TracerFileT);


            for (i = 0; i < 8; i++) {
                numplc[i] = 0;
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

            // Only the first 30 errordata and 5 urls entries are filled.
            for (i = 0; i < 30; i++)
                errordata[i] = new errorcodes();

            for (i = 0; i < 5; i++)
                urls[i] = new turls();

            //obj de horas/dias/minutosconsumo
            for (i = 0; i < 8; i++) {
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
            if (!EnergyDir.exists())
                EnergyDir.mkdirs();
        } catch (NullPointerException | IllegalArgumentException e) {
            //ignore
        } catch (RuntimeException e) {
            //ignore
        }
    }

    /**
     * Puts the receiver back to its before-request state. errorc and time_out start true and are
     * cleared only by a complete reply, and the circular buffer index goes back to 0.
     */
    static void limpia_com() {
        errorc = true;
        total_byte = 0;
        len_trama = 0;
        nueva_com = true;
        cont_tramax = 0;
        trama = false;
        time_out = true;
        pointer_buffer = 0;
    }

    /**
     * Clears the receive state before writing so that reply bytes are not mixed with earlier data.
     * It writes cant + 1 bytes from index 0 and then waits 50 ms.
     */
    static void send_pack(byte[] buffer, int cant) {
        try {
            limpia_com();
            mOutputStream.write(buffer, 0, cant + 1);
            Thread.sleep(50);
        } catch (IOException | InterruptedException e) {
            //ignore
        }
    }


    /**
     * Reads one holding register, 0x04C4, from slave 1 with function 3, in tenths. A raw 0x0258
     * (600) gives 60.0. error_function codes: 1 for no reply after 3 tries, 2 for a CRC mismatch,
     * 3 for an exception reply, 4 for the wrong slave, 5 for the wrong function, 7 for a runtime
     * exception.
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
            byte[] c = crc16(mbuffer, 6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];
            do {
                send_pack(mbuffer, 8);
                monitoreo_serie();
                if (time_out) {
                    // The request goes out at most 3 times.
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
                        // Register data starts at bytes[3], high byte first.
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
}
