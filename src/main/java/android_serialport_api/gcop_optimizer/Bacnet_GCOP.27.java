package android_serialport_api.gcop_optimizer;

import android.content.Context;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Bacnet_GCOP {
    static boolean allow_save;
    static Context bn_ctx;
    public static boolean delete_registration = false;
    static int amount_chillers;
    static Boolean defined_bacnet_vars;
    static boolean save_varnow;
    static String JSON_SUP_CHILLERS_WEB;
    static boolean buffer_available;
    static int error_his_web;
    static int count_web_his;
    public static boolean haydatos_chiller; //Si hay data bacnet para SUP chiller
    static turls[] urls_gcop;
    static String programgcop_url;
    static int programgcop_user;
    static int cant_urls_gcop;
    static boolean update_dat_chiller;
    static int count_download_dat_chiller;
    static boolean send_timer_spv;
    static String url_command_spvt;
    static int user_command_spvt;
    static boolean update_command_spvt;
    static String weberror;
    static int last_web;
    static boolean allow_user;
    static boolean update_apk;
    static int count_download_apk;
    static String url_command;
    static int user_command;
    static boolean update_command;
    static boolean admin_commands;
    public static boolean is_consumption;
    static boolean web_success;
    static boolean space_temp_defined;
    static boolean humidity_defined;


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



}
