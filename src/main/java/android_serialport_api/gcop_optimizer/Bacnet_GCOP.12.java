package android_serialport_api.gcop_optimizer;

import java.text.DecimalFormat;
import java.util.Calendar;

public class Bacnet_GCOP {
    static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
    static tobject_data[][] var_out_chllers;
    static tobject_data[] bacnet_vars;
    static float[][] buffer_cap;
    static float[] prom_cap;
    static int[] counter_cap;
    static float[] cap_cal;

    static byte evaluation;
    static byte refresh_hab;
    static byte evaluation_state;

    static taction_write[] action_write;
    static boolean write_command;

    static long   varnow;
    static boolean hay_rotacion;

    static boolean save_varnow;
    static tsupervisor supervisor;
    static byte[]    sec_real;
    static boolean[] alarm_on;
    public  static boolean save_command;

    static tevalua[] lista_arranque;
    static tevalua[] lista_parada;
    static boolean start_secuence;
    float spc_timer = 44F;
    boolean timer_is_enable=false;
    byte on_timer=0;
    static int amount_chillers;

    static float  current_bm;
    static boolean first_SP;

    static int   count_start_secuence;

    static int   onesec;
    static int   Dynamic_ON;

    static int[] time_start;
    static int[] time_stop;

    static boolean is_on_timer;
    static float prom_OA;
    static int counter_OA;
    static int current_hour_oa;
    static Boolean forcing_manual;

    static boolean isforce[];

    static boolean spv_enabed, caplim_enabed, sec_enabed;

    static boolean back_is_on_timer;

    static boolean make_rotation;

    static boolean run_chillers;
    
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
}
