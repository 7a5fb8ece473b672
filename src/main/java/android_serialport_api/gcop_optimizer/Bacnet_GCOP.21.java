package android_serialport_api.gcop_optimizer;

import android.content.SharedPreferences;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Bacnet_GCOP
{
    public static class tdevice_objects
    {
        public int apdu;
        public byte dadr;
        public byte dlen;
        public int dnet;
        public int objtype;
        public int objint;
        public byte[] objident;

        public String namevar;
        public float values;
        public byte unit;

        public int Devport;
        public String bac_add;
    }

    static boolean ErrorBN;
    static int cant;
    public static int global_apdu;
    public static byte global_dadr;
    public static byte global_dlen;
    public static int global_dnet;
    static int indbuff;
    private static DatagramPacket packet;
    public static DatagramSocket serverSocketBacnet;

    public static String SERVERIP = Utils.getIPAddress(true);
    static tbn_Device bn_Device = new tbn_Device();

    public static byte usedtype = 0;

    static boolean save_evaluation;
    static boolean save_varnow;
    public static boolean save_command;
    public static boolean haydatos_chiller;
    static boolean haybacnet;
    static byte[] buff;
    static boolean salva_bacnet;
    static boolean loadconfig_gcop;
    static boolean save_timers;
    static boolean save_plant_timers;
    static boolean save_timer_spv;

    static byte Bacnet_Error;
    static byte former_errors;
    public static int BacnetPort;

    static String city;
    static Boolean first_weather;
    static float temp_web;
    static boolean admin_commands;
    static boolean save_range;

    static int bacnet_timeout;
    static boolean first_write;
    static boolean check_writing;
    static int counting_dev;
    static boolean is_broadcasting;
    static byte[] cast_addr;

    public static int error_bn;
    boolean first_test;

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
}
