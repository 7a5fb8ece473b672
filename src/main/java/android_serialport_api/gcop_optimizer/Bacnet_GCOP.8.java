package android_serialport_api.gcop_optimizer;

import java.util.Calendar;

public class Bacnet_GCOP {
    static long[] hollidays;
    static boolean save_varnow;
    static tsupervisor supervisor;
    static byte[] sec_real;
    static boolean[] alarm_on;
    public static boolean save_command;
    static tevalua[] lista_arranque;
    static tevalua[] lista_parada;
    static int user_id_chiller;
    static timers[][] schedule_list;
    static boolean schedule_enable;
    static int holliday_counter;
    static boolean plant_control;
    static timer_plant[] schedule_list_plant;
    static boolean schedule_enable_plant;
    static timer_spv[] schedule_list_timer_spv;
    static boolean is_on_timer;
    static boolean[] isforce;
    static int days_count,last_dow;
    static float min_tem_range,max_tem_range;
    public static boolean isFahrenheit=true;
    float spc_timer=44.0F;
    boolean timer_is_enable=false;
    static boolean range_enabled,save_range;
    /**
     * Returns true only when holidays are loaded, plant schedule k has its holiday flag (index 7)
     * set, and today's day and month match a stored holiday; the year is ignored, so a holiday
     * recurs every year.
     */
    boolean is_holliday_plant(int k) {
        Boolean found=false;
        try{
            Calendar d1= Calendar.getInstance();
            Calendar d2= Calendar.getInstance();
            if (holliday_counter>0) {
                // Index 7 of schedule_days is the holiday flag, while indices 1..7 also serve as
                // DAY_OF_WEEK slots, so on Saturdays index 7 doubles as both.
                if(schedule_list_plant[k].schedule_days[7]==1){
                    int d=d1.get(Calendar.DAY_OF_MONTH);
                    int m=d1.get(Calendar.MONTH);
                    for(int j=0;j<holliday_counter;j++){
                        // Holidays are stored as epoch milliseconds and compared in the device's
                        // default time zone.
                        d2.setTimeInMillis(hollidays[j]);
                        int dh=d2.get(Calendar.DAY_OF_MONTH);
                        int mh=d2.get(Calendar.MONTH);
                        if(m==mh && d==dh){
                            found=true;
                            break;
                        }
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}
        return found;
    }
    /**
     * Same holiday test as is_holliday_plant, but applied to chiller i's schedule k.
     */
    boolean is_holliday(int i,int k) {
        Boolean found=false;
        try{
            Calendar d1= Calendar.getInstance();
            Calendar d2= Calendar.getInstance();
            if(holliday_counter>0) {
                if (schedule_list[i][k].schedule_days[7] == 1) {
                    int d = d1.get(Calendar.DAY_OF_MONTH);
                    int m = d1.get(Calendar.MONTH);
                    for (int j = 0; j < holliday_counter; j++) {
                        d2.setTimeInMillis(hollidays[j]);
                        int dh = d2.get(Calendar.DAY_OF_MONTH);
                        int mh = d2.get(Calendar.MONTH);
                        if (m == mh && d == dh) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return found;
    }
    /**
     * Returns true if any of the 10 schedules for chiller nc is set for today's weekday or is a
     * flagged holiday; any indexing error yields false.
     */
    boolean is_schedulled(int nc) {
        try{
            int dow;
            Calendar d1= Calendar.getInstance();
            dow=d1.get(Calendar.DAY_OF_WEEK);
            if (schedule_enable) {
                for (int  k = 0; k < 10; k++) {
                    if(schedule_list[nc][k].schedule_days[dow]==1){
                        return true;
                    }
                    if(is_holliday( nc,k)){
                        return true;
                    }
                }
            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return false;
    }
    /**
     * Resets all 8 plant schedules; SetMinuteON is not cleared here and keeps its previous value.
     * Every element of schedule_list_plant must already exist.
     */
    static void init_timers_plant() {

        for (int k = 0; k < 8; k++) {
            schedule_list_plant[k].SetHourON = 0;
            schedule_list_plant[k].SetHourOFF = 0;
            schedule_list_plant[k].SetMinuteOFF = 0;
            schedule_list_plant[k].schedule_days = new byte[8];
            for (int j = 0; j < 8; j++) {
                schedule_list_plant[k].schedule_days[j] = 0;
            }
        }
    }

    /**
     * Tracks the week's ambient extremes inside the fixed range of 44..100 F or 7..37 C; a reading
     * outside that range pins the extreme to the bound. It also sets save_range whenever the
     * persisted state changes.
     */
    void check_auto_range() {
        int dow;
        Calendar d1= Calendar.getInstance();
        dow=d1.get(Calendar.DAY_OF_WEEK);
        // A change in weekday counts as one elapsed day, so days_count advances once per day only
        // if this method runs at least once on each day.
        if(dow!=last_dow){
            last_dow=dow;
            days_count+=1;
            save_range=true;
        }
        float min_t,max_t;
        if(isFahrenheit) {
            min_t=44;
            max_t=100;
        }
        else{
            min_t=7;
            max_t=37;
        }
        if(supervisor.temp_amb<=max_t){
            if(supervisor.temp_amb>max_tem_range) {
                max_tem_range = supervisor.temp_amb;
                save_range=true;
            }
        }
        else{
            max_tem_range = max_t;
        }
        if(supervisor.temp_amb>=min_t){
            if(supervisor.temp_amb<min_tem_range){
                min_tem_range = supervisor.temp_amb;
                save_range=true;
            }
        }
        else{
            min_tem_range = min_t;
        }
        // On Sunday (DAY_OF_WEEK 1), after more than six counted days, the week's extremes become
        // the compensation limits and the tracking range is reset.
        if(dow==1){

            if(days_count>6) {
                if(range_enabled) {
                    // The maximum gets a 10% margin; for example a week maximum of 90 F gives
                    // temp_comp[0] = 99.
                    supervisor.temp_comp[0] = max_tem_range * 1.1F;
                    supervisor.temp_comp[1] = (float)(min_tem_range );
                }
                if(isFahrenheit) {
                    // The max and min trackers are reset inverted, with max at the low bound and
                    // min near the high bound, so the first reading of the new week replaces both.
                    // The Fahrenheit min restarts at 97 rather than 100.
                    max_tem_range = 44;
                    min_tem_range = 97;
                }
                else{
                    max_tem_range = 7;
                    min_tem_range = 37;
                }
                days_count=0;
                save_range=true;
            }
        }
        else{
            // During the week, the compensation maximum only ever rises, and only from the second
            // counted day onward.
            if(supervisor.temp_comp[0]<max_tem_range && range_enabled) {
                if(days_count>1)
                    supervisor.temp_comp[0] = max_tem_range*1.1F;
            }
        }
    }
    boolean is_timers_spv() {
        try{
            boolean output=false;
            int dow,cont1,cont2,cont3;
            Calendar d1= Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 1 covers
            // Saturday, slot 2 covers Sunday and slot 0 covers every other day.
            dow=(d1.get(Calendar.DAY_OF_WEEK));
            // Cleared before the day check so that it stays false whenever the matching slot is
            // disabled, and also when an exception aborts the method.
            timer_is_enable=false;

            // Time of day packed as HHMM, so 14:05 becomes 1405 and ordering by integer matches
            // ordering by clock time within one day.
            cont1=(d1.get(Calendar.HOUR_OF_DAY)*100)+d1.get(Calendar.MINUTE);
            if(dow==7 && schedule_list_timer_spv[1].enabled) {
                timer_is_enable=true;
                cont2=(schedule_list_timer_spv[1].SetHourON*100)+schedule_list_timer_spv[1].SetMinuteON;
                cont3=(schedule_list_timer_spv[1].SetHourOFF*100)+schedule_list_timer_spv[1].SetMinuteOFF;
                // An ON and OFF both at 00:00 makes the timer active for the whole day.
                if(cont3==0&& cont2==0) {
                    output=true;
                    if(!is_on_timer)
                         spc_timer=schedule_list_timer_spv[1].sp_off;
                    return output;
                }
                // When OFF is not before ON, the timer is active outside the ON..OFF window; for
                // example ON 0800 and OFF 1800 gives true at 0700 and at 1800, and false at 1200.
                if(cont3>=cont2){
                    if(cont1<cont2 || cont1>=cont3) {
                        output=true;
                        // spc_timer takes the slot's sp_off only while is_on_timer is false, so an
                        // ON state already in progress keeps its current setpoint.
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[1].sp_off;
                        return output;
                    }
                }
                else{
                    // When OFF is before ON, the window wraps past midnight and the timer is
                    // active only from OFF up to ON; for example ON 2200 and OFF 0600 gives true
                    // at 1000 and false at 2300.
                    if(cont1>=cont3 && cont1<cont2) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[1].sp_off;
                        return output;
                    }
                }

            }
            else if(dow==1 && schedule_list_timer_spv[2].enabled) {
                timer_is_enable=true;
                cont2=(schedule_list_timer_spv[2].SetHourON*100)+schedule_list_timer_spv[2].SetMinuteON;
                cont3=(schedule_list_timer_spv[2].SetHourOFF*100)+schedule_list_timer_spv[2].SetMinuteOFF;
                if(cont3==0&& cont2==0) {
                    output=true;
                    if(!is_on_timer)
                         spc_timer=schedule_list_timer_spv[2].sp_off;
                    return output;
                }
                if(cont3>=cont2){
                    if(cont1<cont2 || cont1>=cont3) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[2].sp_off;
                        return output;
                    }
                }
                else{
                    if(cont1>=cont3 && cont1<cont2) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[2].sp_off;
                        return output;
                    }
                }
            }
            else{
                if(schedule_list_timer_spv[0].enabled) {
                    timer_is_enable=true;
                    cont2=(schedule_list_timer_spv[0].SetHourON*100)+schedule_list_timer_spv[0].SetMinuteON;
                    cont3=(schedule_list_timer_spv[0].SetHourOFF*100)+schedule_list_timer_spv[0].SetMinuteOFF;
                    if(cont3==0&& cont2==0) {
                        output=true;
                        if(!is_on_timer)
                             spc_timer=schedule_list_timer_spv[0].sp_off;
                        return output;
                    }
                    if(cont3>=cont2){
                        if(cont1<cont2 || cont1>=cont3) {
                            output=true;
                            if(!is_on_timer)
                                 spc_timer=schedule_list_timer_spv[0].sp_off;
                            return output;
                        }
                    }
                    else{
                        if(cont1>=cont3 && cont1<cont2) {
                            output=true;
                            if(!is_on_timer)
                                 spc_timer=schedule_list_timer_spv[0].sp_off;
                            return output;
                        }
                    }
                }

            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        // Reached when no enabled slot matches today, when the time falls outside the active
        // window, or when an exception is swallowed.
        return false;
    }

    void analize_timers_plant() {
        try{
            int cont2,dow;
            int cont1,cont3;
            int k;
            Boolean evalua=false;
            Boolean turn_on=false;
            // Plant schedules drive start_plant only while plant_control is false.
            if (!plant_control) {
                if (schedule_enable_plant) {
                    Calendar d1 = Calendar.getInstance();
                    dow = d1.get(Calendar.DAY_OF_WEEK);
                    cont1=(d1.get(Calendar.HOUR_OF_DAY)*100)+d1.get(Calendar.MINUTE);
                    // A schedule flagged as a holiday on a holiday date is evaluated even when
                    // today's weekday bit is off. Any matching schedule that is inside its window
                    // turns the plant on, since the results are ORed.
                    for (k = 0; k < 8; k++) { //Recore todo los schedules
                        if(is_holliday_plant(k)){
                            evalua = true;
                            cont2=(schedule_list_plant[k].SetHourON*100)+schedule_list_plant[k].SetMinuteON;
                            cont3=(schedule_list_plant[k].SetHourOFF*100)+schedule_list_plant[k].SetMinuteOFF;
                            // This is the inverse of the supervisor timer logic: here the plant is
                            // ON inside the window from ON up to OFF, and a wrapped window such as
                            // 2200..0600 covers midnight.
                            if(cont3>=cont2){
                                if(cont1>=cont2 && cont1<cont3) {
                                    turn_on=true;
                                }
                            }
                            else{
                                if(cont1<cont3 || cont1>=cont2) {
                                    turn_on=true;
                                }
                            }
                        }
                        else {
                            if (schedule_list_plant[k].schedule_days[dow] == 1) { //Si es el dias actual
                                evalua = true;
                                cont2=(schedule_list_plant[k].SetHourON*100)+schedule_list_plant[k].SetMinuteON;
                                cont3=(schedule_list_plant[k].SetHourOFF*100)+schedule_list_plant[k].SetMinuteOFF;
                                if(cont3>=cont2){
                                    if(cont1>=cont2 && cont1<cont3) {
                                        turn_on=true;
                                    }
                                }
                                else{
                                    if(cont1<cont3 || cont1>=cont2) {
                                        turn_on=true;
                                    }
                                }
                            }
                        }
                    }  //end del loop
                    // If no schedule applies today, start_plant is left unchanged instead of being
                    // forced to 0.
                    if(evalua) {
                        if (turn_on) {
                            // Si estoy entre los valores especificados debo encender
                               supervisor.start_plant = 1;
                        }
                        else {
                            supervisor.start_plant = 0;
                        }
                    }
                }   //From schedule enable plant

            }
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}
    }
    boolean valida_falla(int nc) {
        if (supervisor.errorcom[nc] == 0) {
            if (supervisor.falla_chiller[nc] > 0) {
                if (supervisor.Hab_SC[nc] == 1) {
                    if (supervisor.manten[nc] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Argument ns is a sequence position; sec_actual holds 1-based chiller numbers, with 0 meaning
     * an empty position.
     */
    boolean valida_chiller(int ns) {
        if (supervisor.sec_actual[ns] > 0) {
            if (supervisor.errorcom[supervisor.sec_actual[ns] - 1] == 0) {
                if (supervisor.Hab_SC[supervisor.sec_actual[ns] - 1] == 1) {
                    if (supervisor.manten[supervisor.sec_actual[ns] - 1] == 0) {
                        if (!alarm_on[supervisor.sec_actual[ns] - 1]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Compacts sec_actual into sec_real, keeping only usable chillers in order and padding with 0;
     * sec_real must hold at least 4 entries.
     */
    void get_real_secuence() {
        int k = 0;
        for (k = 0; k < 4; k++) {
            sec_real[k] = 0;
        }
        k = 0;
        for (int i = 0; i < supervisor.cant_chiller; i++) {
            if (valida_chiller(i)) {
                sec_real[k] = supervisor.sec_actual[i];
                k++;
            }
        }
    }
    void get_secuence() {
        // A pending override copies the operator's sequence once, then clears the flag and
        // requests persistence.
        if (supervisor.override_sec) {
            supervisor.override_sec=false;
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                supervisor.sec_actual[i] = supervisor.Secuencia[i];
            }
            save_command=true;
            save_varnow=true;
        }
    }
    static boolean make_rotation;
    /**
     * Rotation is allowed only when every chiller reports the same maximum capacity.
     */
    void check_rotation(){
        float temp=supervisor.ton_ref_max[0];
        for(int i = 1; i < supervisor.cant_chiller; i++) {
            if(temp!=supervisor.ton_ref_max[i]){
               make_rotation=false;
                return;
            }
        }
        make_rotation=true;

    }
    void order_secuence() {
        float []tons=new float[4];
        int i,j;
        float temp;
        byte ts;

        for ( i = 0; i < 4; i++) {
            if (i < supervisor.cant_chiller) {
                tons[i] = supervisor.ton_ref_max[i];
                supervisor.sec_actual[i] = (byte)(i + 1);
            }
            else {
                tons[i] = 0.0f;
                supervisor.sec_actual[i] = 0;
            }
        }
        // Bubble sort by capacity in ascending order, which moves the chiller numbers along with
        // their tons so that the smallest chiller starts first.
        for (i = 0; i < supervisor.cant_chiller; i++) {
            for (j = 0; j < supervisor.cant_chiller - 1; j++) {
                if (tons[j] > tons[j + 1]) {
                    temp = tons[j];
                    tons[j] = tons[j + 1];
                    tons[j + 1] = temp;
                    ts = supervisor.sec_actual[j];
                    supervisor.sec_actual[j] = (byte)supervisor.sec_actual[j + 1];
                    supervisor.sec_actual[j + 1] = ts;
                }

            }
        }
        save_varnow=true;

    }

    /**
     * Queues chiller sec_real[ns] to start, skipping it if it is already running, disabled or in
     * maintenance. It first cancels any pending stop for the chiller, avoids duplicate start
     * entries, and drops the request silently if all 10 slots are busy.
     */
    void ON_Chiller(int ns) {
        try {
            int i;
            byte nc;
            nc = sec_real[ns];
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.accion_chiller[nc - 1] > 0) {
                    return;
                }
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if(supervisor.manten[nc - 1]>0)
                    return;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].busy == false) {
                        lista_arranque[i].chiller = nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }
    /**
     * Unlike ON_Chiller, this skips the running and enable checks and marks the chiller as forced.
     */
    static void Put_List_ON(int nc) {
        try{
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].busy == false) {
                        lista_arranque[i].chiller = (byte) nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }
    void Force_ON(byte nc) {
        try {
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if(supervisor.manten[nc-1]>0)
                    return;

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        lista_parada[i].busy = false;
                    }
                }

                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        if (lista_arranque[i].busy) {
                            return;
                        }
                    }
                }
                for (i = 0; i < 10; i++) {
                    if (!lista_arranque[i].busy) {
                        lista_arranque[i].chiller = nc;
                        lista_arranque[i].busy = true;
                        return;
                    }
                }
            }
        }
        catch(Exception ignored){}

    }

    /**
     * Mirror of ON_Chiller for the stop queue; a chiller that is already idle (accion_chiller 0)
     * is not queued.
     */
    void OFF_Chiller(int ns) {
        try {
            int i;
            byte nc;
            nc = sec_real[ns];
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.accion_chiller[nc - 1] == 0) {
                    return;
                }
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        lista_arranque[i].busy = false;
                    }
                }
                //Esta en proceso de apagado?
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        if (lista_parada[i].busy) {
                            return;
                        }
                    }
                }

                //Colocar de ultimo en la cola para apagar
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].busy == false) {
                        lista_parada[i].chiller = nc;
                        lista_parada[i].busy = true;
                        return;
                    }

                }
            }
        }
        catch(Exception ignored){}

    }
    void Force_OFF(byte  nc) {
        try {
            int i;
            if (nc > 0) { //Si es diferente de 0
                if (supervisor.Hab_SC[nc - 1] == 0) {
                    return;
                }
                if (supervisor.manten[nc - 1] > 0) {
                    return;
                }

                isforce[nc - 1] = true;
                for (i = 0; i < 10; i++) {
                    if (lista_arranque[i].chiller == nc) {
                        lista_arranque[i].busy = false;
                    }
                }
                //Esta en proceso de apagado?
                for (i = 0; i < 10; i++) {
                    if (lista_parada[i].chiller == nc) {
                        if (lista_parada[i].busy)
                            return;

                    }
                }

                //Colocar de ultimo en la cola para apagar
                for (i = 0; i < 10; i++) {
                    if (!lista_parada[i].busy) {
                        lista_parada[i].chiller = nc;
                        lista_parada[i].busy = true;
                        return;
                    }

                }
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Stops chillers from the last sequence position to the first, so that start-order position 0
     * is the last one queued.
     */
    void plant_off() {
        get_secuence();
        get_real_secuence();
        if (sec_real[3] > 0) {
            OFF_Chiller(3);
        }
        if (sec_real[2] > 0) {
            OFF_Chiller(2);
        }
        if (sec_real[1] > 0) {

            OFF_Chiller(1);
        }
        OFF_Chiller(0);
    }


    /**
     * Builds a bracketed list that starts with message code 26. The web form adds the user id and
     * a fixed 6.64 field, followed by 6 values for each of the 3 timer slots. On error the string
     * built so far is returned, possibly without its closing bracket.
     */
    public static String prepare_JSON_TIMER_SPV(Boolean web){
        String JSON_SUP="";
        try {
            if(web) {
                JSON_SUP="[26,";
                JSON_SUP+= user_id_chiller+",";
                JSON_SUP+=(float)6.64+"";
            }
            else
                JSON_SUP="[26";
            for(int k=0;k<3;k++) {
                JSON_SUP += "," + schedule_list_timer_spv[k].SetHourON ;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetMinuteON;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetHourOFF;
                JSON_SUP += "," + schedule_list_timer_spv[k].SetMinuteOFF;
                JSON_SUP+=","+schedule_list_timer_spv[k].sp_off;
                if( schedule_list_timer_spv[k].enabled)
                    JSON_SUP+=","+ 1 ;
                else
                    JSON_SUP+=","+ 0 ;
            }
            JSON_SUP+="]";
        }
        catch(IllegalArgumentException e){ }
        catch(ArrayIndexOutOfBoundsException e){ }
        catch(Exception e){}

        return JSON_SUP;
    }



}
