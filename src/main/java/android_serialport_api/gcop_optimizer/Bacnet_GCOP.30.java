package android_serialport_api.gcop_optimizer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

public class Bacnet_GCOP {
        /**
         * Computed once when the class loads; an address change afterwards is not seen by the
         * self-filter in broadcast discovery.
         */
        public static String SERVERIP = Utils.getIPAddress(true);

        /**
         * When true, I-Am answers are accepted only if they came through a router and pass the
         * dnet, address and device filters.
         */
        public static boolean is_router = false;                                                                                // indica si la comunicacion es por ruteador
        public static boolean is_dnet = false;                                                                                  // busqueda por destino de red
        public static boolean is_dadr = false;                                                                                  // busqueda por destino de direccion
        public static boolean is_dev = false;
        public static int comp_dent = 0;                                                                                                // destino de red
        public static byte comp_dadr = 0;                                                                                               // direccion de destino a buscar
        public static int comp_dev = 0;                                                                                                 // ID de dispositivo a buscar

        /**
         * Pair of network number and address used when registering routers found through I-Am
         * answers.
         */
        public static class trouter_found {
                public int nw_found = 0;
                public byte dadr_found = 0;
        }

        public static DatagramSocket serverSocketBacnet;
        static InetAddress address_server;
        public static int global_apdu = 0;
        public static byte global_dadr = 0;
        public static byte global_dlen = 0;
        public static int global_dnet = 0;
        private static DatagramPacket packet;
        static byte[] objident = new byte[4];
        static float[] cap_cal;

        static byte[] buff;                                                                                                     // buffer de entrada
        static byte Bacnet_Error = 0;

        public static class time_values {
                public float valor;
                public long tiempo;
        }

        public static class tserver_vars {                                                                                      // estructura de variables del servidor
                public String name;
                public int intance;
                public String desc;
                public byte tipo;                                                                                                               // 0 binario, 1 analogo 2 multistate
                public byte binaryval;
                public float analogval;
                public int units;                                                                                                               // Units
                public byte writemode;                                                                                          // 0 no se puede escribir, 1 priority, 2 fixed
        }

        public static class timers {
                public byte[] schedule_days;
                public int SetHour;
                public int SetMinute;
                public byte SetValue;
                public byte resettime;
        }

        public static class timer_plant {
                public byte[] schedule_days;
                public int SetHourON;
                public int SetMinuteON;
                public int SetHourOFF;
                public int SetMinuteOFF;
        }

        public static class timer_spv {
                public boolean enabled = false;
                public int SetHourON;
                public int SetMinuteON;
                public int SetHourOFF;
                public int SetMinuteOFF;
                public float sp_off = 44;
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

        public static class tbn_Device {
                public String Devname, Devaddress;                                                                      // nombre y direccion del dispositivo
                public byte[] Devident;                                                                                         // buffer para la parte de identificacion
                public int Devint;                                                                                                              // instance para el comando
                public byte unit;                                                                                                               // tipo del dispositivo
                public int Devport;
                public List<tdevice_objects> lbn_object;
                public int dnet, apdu;
                public byte dlen, dadr;
        }

        public static class tobject_data {
                public byte error;                                                                                                              // 0: datos ok, 1: error leyendo, 2: objeto no encontrado
                public byte prot;                                                                                                               // protocolo 0: connected, 1: serie, 2:TCP
                public byte unit;                                                                                                               // unidad
                public int df_, fr_, fw_;                                                                                       // factor escalado, factor read, factor write
                public float of_, mult_, mt1_, mt2_;                                                            // offset, multiplicador, temp1, temp2
                public int iniadd_;                                                                                                             // direccion inicial leida (separadas en caso de ser 2 temperaturas en un objeto)
                public byte direccion;                                                                                                  // display manager: 0: displaymanager no lo utiliza, 1 lee, 2 escribe
                public String bac_add;                                                                                                  // bacnet address
                public int Devport, objtype, dnet, apdu;
                public float values;                                                                                                    // valor del objeto
                public byte[] objident;                                                                                                 // buffer para la parte de identificacion
                public byte dadr, dlen;
                public String namevar;
                public float value_write;
                public boolean defined;
                public float updated_values;

        }

        public static class tdevice_objects {
                public int Devport, objtype, apdu, dnet;
                public byte unit;
                public float values;                                                                                                    // valor del objeto
                public byte[] objident;                                                                                                 // buffer para la parte de identificacion
                public byte dadr, dlen;
                public String bac_add;
                public String namevar;
                public int objint;
        }

        public static class tevalua {
                public byte chiller;
                public boolean busy;
        }

        public static class tsender_data {
                public String Devaddress;
                public int Devport;
                public byte prop;
        }

        public static class turls {
                public String address, wn_address;                                      // direccion web, network address
                public int username;
        }

        public static class taction_write {

                public boolean is_manual_on, is_manual_sp, is_manual_sp_limit;
                public boolean write_on, write_sp, write_sp_lim;

                public byte manual_on;
                public float manual_sp, manual_sp_lim;
        }

        public class NewListenBacnetThread extends Thread  {
                public void run() {
                        // Set before binding so the new ListenBacnetThread enters its loop; if
                        // binding fails the listener fails on the null or closed socket and
                        // restarts again.
                        runningServerBacnet = true;
                        try {
                                Thread.sleep(1000);
                                serverSocketBacnet = new DatagramSocket(BacnetPort);
                        } catch (SocketException e) {
                                e.printStackTrace();
                        } catch (InterruptedException e) {
                    }

                        SerialModbus.put_errors("Server Bacnet Re-started.....");
                        server_bacnet = new Thread(new ListenBacnetThread());
                        server_bacnet.start();
                }
        }

        static boolean udpEvent = false;
        public static boolean runningServerBacnet = false;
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




        static byte[] buffserver_in;
        static byte[] server_addr;                    // ultima address leida por el server
        static int server_dnet;
        static byte lserver_addr = 0;
        static byte server_da = 0;
        static int count_server_in;
        int port_server;
        static int cant_buffer;
        static int counting_dev=0;
        static boolean is_broadcasting = false;
        static boolean display_trama = false;
}
