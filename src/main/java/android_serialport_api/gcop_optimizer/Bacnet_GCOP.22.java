package android_serialport_api.gcop_optimizer;

/**
 * Builds and sends BACnet confirmed requests through shared static state: the frame buffer, its
 * write index, the reply length and the error flags. Calls must not overlap, because each request
 * overwrites the buffer that holds the previous reply.
 */
public class Bacnet_GCOP {

    static int cant, indbuff;
    public static byte usedtype = 0;
    static byte[] buff;
    static boolean ErrorBN;
    static int bacnet_timeout;
    public static byte write_priority;
    public static tobject_data object_data;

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

    /**
     * Full description of one object that is read or written. The setters always act on the static
     * object_data, never on a parameter, so that field must be set first.
     */
    public static class tobject_data {
        public boolean defined;
        public byte unit;
        public float of_, mult_;
        public int df_;
        public byte direccion;
        public byte error;
        public byte prot;
        public float mt1_, mt2_;
        public float values, updated_values;
        public float value_write;
        public int fr_, fw_;
        public int iniadd_;
        public int Devport;
        public String namevar, bac_add;
        public int objtype;                 //objeto bacnet
        public byte[] objident;
        public byte dlen;
        public byte dadr;
        public int dnet;
        public int apdu;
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

    static tobject_data[][] var_out_chllers;
    static int amount_chillers;
    static boolean apply_relinguish;
    static int relinguish_counter;
    static boolean save_priority;
    static byte Bacnet_Error;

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
}
