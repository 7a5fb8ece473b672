package android_serialport_api.gcop_optimizer;
import java.util.Calendar;

public class Bacnet_GCOP {

    static tsupervisor supervisor;
    
    static byte[] sec_real;

    static float[] tons_combined;
    
    static long[] time_min_capx;

    void calulate_combination() {
        // Capacities for positions at or beyond cant_chiller are zeroed, so a sec_real entry
        // pointing there contributes 0 tons.
        for (int i = supervisor.cant_chiller; i < 4; i++) {
            supervisor.ton_ref_max[i] = 0;
        }
        for (int i = 0; i < 15; i++) {
            tons_combined[i] = 0;
        }

        try {
            // sec_real holds 1-based positions into ton_ref_max; 0 or negative means the slot is
            // empty. Slots 0-3 are single units, 4-9 pairs, 10-13 triples and 14 all four, e.g.
            // sec_real {2,1,0,0} with capacities {100,150} gives slot 4 = 250.
            if (sec_real[0] > 0) {
                tons_combined[0] = supervisor.ton_ref_max[sec_real[0] - 1];
            }
            if (sec_real[1] > 0) {
                tons_combined[1] = supervisor.ton_ref_max[sec_real[1] - 1];
            }

            if (sec_real[2] > 0) {
                tons_combined[2] = supervisor.ton_ref_max[sec_real[2] - 1];
            }

            if (sec_real[3] > 0) {
                tons_combined[3] = supervisor.ton_ref_max[sec_real[3] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[1] > 0)) {
                tons_combined[4] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[2] > 0)) {
                tons_combined[5] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[3] > 0)) {
                tons_combined[6] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[2] > 0)) {
                tons_combined[7] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[3] > 0)) {
                tons_combined[8] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[9] = supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[2] > 0)) {
                tons_combined[10] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[3] > 0)) {
                tons_combined[11] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }

            if ((sec_real[0] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[12] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[1] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[13] = supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
            if ((sec_real[0] > 0) && (sec_real[1] > 0) && (sec_real[2] > 0) && (sec_real[3] > 0)) {
                tons_combined[14] = supervisor.ton_ref_max[sec_real[0] - 1] + supervisor.ton_ref_max[sec_real[1] - 1] + supervisor.ton_ref_max[sec_real[2] - 1] + supervisor.ton_ref_max[sec_real[3] - 1];
            }
        } catch (RuntimeException exc) {
            return;
        }
    }

    /**
     * Returns the index of the smallest combined capacity strictly above tons, searching slots
     * 0-13 only; 14 (all four units) is the default when none qualifies.
     */
    int get_combination(float tons) {

        int res = 14;
        float temp = 0;
        Calendar time_now = Calendar.getInstance(); //obtenemos la hora 
        //calulamos las posibles combinaciones disponibles
        calulate_combination();
        for (int i = 0; i < 14; i++) {
            if (tons < tons_combined[i]) {
                // temp starts at 0, so any value under 0.01 means no candidate has been taken yet.
                if (temp < 0.01) {
                    temp = tons_combined[i];
                    res = i;
                } else if (temp > tons_combined[i]) {
                    temp = tons_combined[i];
                    // A candidate displaced by a smaller one also gets its timestamp refreshed, so
                    // time_min_capx ends up holding the current time for every slot except the one
                    // returned.
                    time_min_capx[res] = time_now.getTimeInMillis();
                    res = i;
                }
            } 
            else 
            {
                // Slots that cannot cover the load are stamped with the current time as well.
                time_min_capx[i] = time_now.getTimeInMillis();
            }
            
        }
        return res;
    }
}
