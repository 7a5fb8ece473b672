package android_serialport_api.gcop_optimizer;

import android.content.Context;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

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

public class Bacnet_GCOP
{
    static Context bn_ctx;
    static int cant;
    static int cant_buffer;
    static int indbuff;
    private static DatagramPacket packet;
    static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
    public static boolean isFahrenheit = true;

    static tobject_data[][] var_out_chllers;
    static int amount_chillers;

    static taction_write[] action_write;
    static boolean write_chillers;

    static tsupervisor supervisor;

    static boolean read_writes;

    static int consecutivo;
    static int web_error_code_chiller;

    static byte[] buff;
    public static byte write_priority;
    static byte Bacnet_Error;
    private static boolean runningBacnet;
    public static int BacnetPort;
    static boolean udpEvent;

    static int[] lasterror;
    public static boolean chiller_errors;
    static Boolean[] write_single_on;
    static int error_db;
    static int bacnet_timeout;

    public static boolean relinguish;
    static boolean apply_relinguish;
    static int relinguish_counter;
    public static DatagramSocket serverSocketBacnet;
    static boolean check_writing;
    static boolean bacnet_operation;

    public static tobject_data object_data;

    static boolean display_trama;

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
}
