package android_serialport_api.gcop_optimizer;
import java.util.Calendar;

/**
 * Supervises a chiller plant. Each call to new_sequence reads capacities and temperatures, chooses
 * a combination of up to four chillers and starts or stops them. All state is static, so every
 * instance shares the same timers and flags.
 */
public class Bacnet_GCOP {
    static int tiempo_igual;
    static tsupervisor supervisor;
    /**
     * Chiller numbers in sequence order. Each number is 1-based and indexes the supervisor arrays
     * as value - 1. A value of 0 marks an empty slot.
     */
    static byte[] sec_real;
    /**
     * Per-chiller reference times, indexed by chiller number - 1. Elapsed seconds are measured
     * from these against the 300-second (5-minute) guard.
     */
    static long[] time_cero;
    /**
     * Per-chiller time of the last sample that was below Porc_Subida. Now minus this value is how
     * long the chiller has stayed at or above that level.
     */
    static long[] time_max_cap;
    static boolean make_rotation;
    /**
     * One timer per combination, indices 0 to 14. Every entry is reset at once, so each one
     * measures time since the last reset, not time spent in that combination.
     */
    static long[] time_min_capx;
    static int current_comb;
    static long time_processing;
    /**
     * When true, the cycle runs preparation mode for current_comb instead of choosing a new
     * combination.
     */
    static boolean processing_sequence;
    static boolean activate_processing;
    /**
     * Set after tiempo_check consecutive cycles that needed another chiller. It makes the next
     * chiller start without waiting time_on_cap.
     */
    static boolean force_next_seq;
    /**
     * Control only runs while this is 0.
     */
    byte on_timer = 0;

    // Revisa capacidades y temperaturas, elige la combinacion de chillers y los enciende o apaga
    void new_sequence() {
        float total_ton = (float) 0.0;
        boolean chiller_on = false;
        try {
            Calendar d1 = Calendar.getInstance();
            if (make_rotation)
                get_secuence();
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                // The 0.1 threshold avoids dividing by a zero or unset maximum. In that case the
                // raw capacity is taken as already a percent. Example: 45 of a maximum of 90 gives
                // 50.
                if (supervisor.Max_Capacidad[i] > 0.1f)
                    supervisor.cap_cal[i] = ((supervisor.Capacidad_Act[i] * 100) / supervisor.Max_Capacidad[i]);
                else
                    supervisor.cap_cal[i] = supervisor.Capacidad_Act[i];

                // Percent converted to tons. Example: 50 percent of ton_ref_max 400 gives 200
                // tons.
                supervisor.cal_ton_ref[i] = ((supervisor.cap_cal[i] * supervisor.ton_ref_max[i]) / 100);
                // Throughout this method, a capacity above 10 counts as running and below 10
                // counts as stopped.
                if (supervisor.Capacidad_Act[i] > 10f)
                    chiller_on = true;
                // This resets the timer on every sample below Porc_Subida. As a result, the time
                // at or above that level only grows while the chiller stays there without a break.
                if (supervisor.cap_cal[i] < supervisor.Porc_Subida)
                    time_max_cap[i] = d1.getTimeInMillis();
            }
            boolean need_start = false;
            // Combination control applies only when it is enabled, there is more than one chiller,
            // and on_timer is 0.
            if (supervisor.Hab_Control) {
                if (supervisor.cant_chiller > 1) {
                    if (on_timer == 0) {
                        get_real_secuence();
                        int i;
                        // Adds up tons for the chillers that are in the sequence. Slots holding 0
                        // are skipped so the lookup never reaches index -1.
                        for (i = 0; i < supervisor.cant_chiller; i++)
                            if (sec_real[i] > (byte) 0)
                                total_ton += supervisor.cal_ton_ref[sec_real[i] - 1];
                        // With no chiller above 10, every combination timer is reset and the first
                        // chiller in the sequence is started. This happens even while a
                        // preparation is in progress.
                        if (!chiller_on) {//Todos apagados Enciende el primer chiller esperando que comience su secuencia
                            SerialModbus.put_errors("All chillers OFF, Starting first chiller ");
                            for (i = 0; i < 15; i++) {
                                time_min_capx[i] = d1.getTimeInMillis();
                            }
                            ON_Chiller(0);
                        }
                        if (!processing_sequence) {
                            int Index, index_siguiente;
                            int te_cap;
                            long tmp;
                            // Walks the sequence looking for a running chiller whose outlet is
                            // still too warm. If one is found, the next chiller in the sequence
                            // may be started.
                            for (i = 0; i < supervisor.cant_chiller; i++) {
                                Index = (int) sec_real[i];
                                if (Index > 0) {
                                    if (supervisor.Capacidad_Act[Index - 1] > 10f) {
                                        /*Solo si han pasado mas de 5 minutos desde time_cero del primero de la secuencia*/
                                        tmp = ((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000);
                                        if (tmp > 300) {
                                            // Leaving temperature above setpoint by more than
                                            // min_sp_start means more capacity is needed. This
                                            // also feeds the tiempo_check counter further down.
                                            if ((supervisor.temp_sal[Index - 1] - supervisor.temp_SP[Index - 1]) > supervisor.min_sp_start) {
                                                need_start = true;
                                                // Milliseconds converted to whole minutes. Example:
                                                // 600000 ms gives 10.
                                                te_cap = (int) (((float) (d1.getTimeInMillis() - time_max_cap[Index - 1])) / 1000 / 60);
                                                //Chiller de la secuencia lleva mas tiempo del permitido en Capacidad máxima
                                                //Chiller de la secuencia no esta encendido
                                                if ((te_cap > supervisor.time_on_cap) || (force_next_seq)) {
                                                    // The next chiller wraps to the first of the
                                                    // sequence when at the end or when the next slot is
                                                    // empty.
                                                    if (i + 1 < supervisor.cant_chiller) {
                                                        index_siguiente = sec_real[i + 1];
                                                        if (index_siguiente == 0) index_siguiente = sec_real[0];
                                                    } else
                                                        index_siguiente = sec_real[0];
                                                    // Starts the next chiller only if it is stopped. Its
                                                    // own timer restarts so that it does not trigger
                                                    // again on the next cycle.
                                                    if ((index_siguiente > 0) && (supervisor.Capacidad_Act[index_siguiente - 1] < 10f)) {
                                                        time_max_cap[Index - 1] = d1.getTimeInMillis(); //Reinicia el tiempo
                                                        SerialModbus.put_errors("Start Next Chiller in Sequence");
                                                        ON_Chiller(index_siguiente - 1);//Enciende siguiente
                                                        tiempo_igual = 0;
                                                        force_next_seq = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // get_combination maps the total tons to an index from 0 to 14. That
                            // index selects both the combination timer and the preparation branch
                            // below.
                            int comb = get_combination(total_ton);
                            te_cap = (int) (((float) (d1.getTimeInMillis() - time_min_capx[comb])) / 1000 / 60);
                            // Here time_off_cap is compared in minutes. Entering preparation
                            // records time_processing and clears activate_processing.
                            if (te_cap > supervisor.time_off_cap) {
                                time_processing = d1.getTimeInMillis();
                                processing_sequence = true;
                                activate_processing = false;
                                current_comb = comb;
                            }
                        } else {//Modo de preparación la combinación
                            // Resetting every combination timer on each preparation cycle means a
                            // new combination can only be chosen time_off_cap minutes after
                            // preparation ends.
                            for (int i1 = 0; i1 < 15; i1++) {
                                time_min_capx[i1] = d1.getTimeInMillis();
                            }
                            // Combinations 0 to 3 run only one chiller, the one at that position
                            // in the sequence. Every other sequence chiller is stopped once the
                            // one left running has met setpoint for 5 minutes. The positions given
                            // to ON_Chiller and OFF_Chiller match the sec_real slot whose capacity
                            // is checked.
                            if (current_comb == 0) {
                                if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 1");
                                    ON_Chiller(0);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start) {
                                        // Stopping waits until the chiller being kept has run 5
                                        // minutes from its time_cero. This keeps the plant from
                                        // dropping to one chiller before it has settled.
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 2,3,4");
                                            // Stop calls are skipped for empty slots. The capacity
                                            // checks that follow still index sec_real slots 1 to
                                            // 3.
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        // Preparation counts as finished only once the stopped
                                        // chillers actually read below 10. Issuing the stop is not
                                        // enough.
                                        if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 1) {
                                if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 2");
                                    ON_Chiller(1);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,3,4");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 2) {
                                if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 3");
                                    ON_Chiller(2);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,2,4");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[3] > 0)
                                                OFF_Chiller(3);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 3) {
                                if (supervisor.Capacidad_Act[sec_real[3] - 1] < 10f) {
                                    SerialModbus.put_errors("Start 4");
                                    ON_Chiller(3);
                                } else {
                                    if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start) {
                                        if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300) {
                                            SerialModbus.put_errors("Stop 1,2,3");
                                            if (sec_real[0] > 0)
                                                OFF_Chiller(0);
                                            if (sec_real[1] > 0)
                                                OFF_Chiller(1);
                                            if (sec_real[2] > 0)
                                                OFF_Chiller(2);
                                        }
                                        if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                            activate_processing = true;
                                    }
                                }
                            } else if (current_comb == 4) {
                                // Combinations 4 to 9 keep two chillers, named in the log text by
                                // sequence position. The start commands are sent on every
                                // preparation cycle, not only once.
                                SerialModbus.put_errors("Start 1,2");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                // Both kept chillers must be at setpoint and past the 5-minute
                                // guard, so continue_ok must reach 2, before the others are
                                // stopped.
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 3,4");
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 5) {
                                SerialModbus.put_errors("Start 1,3");
                                ON_Chiller(0);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 2,4");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 6) {
                                SerialModbus.put_errors("Start 1,4");
                                ON_Chiller(0);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 2,3");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 7) {
                                SerialModbus.put_errors("Start 2,3");
                                ON_Chiller(1);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,4");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 8) {
                                SerialModbus.put_errors("Start 2,4");
                                ON_Chiller(1);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,3");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 9) {
                                SerialModbus.put_errors("Start 3,4");
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 1) {
                                    SerialModbus.put_errors("Stop 1,2");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f && supervisor.Capacidad_Act[sec_real[1] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 10) {
                                // Combinations 10 to 13 keep three chillers. All three must
                                // qualify (continue_ok of 3) before the fourth is stopped.
                                SerialModbus.put_errors("Start 1,2,3");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(2);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 4");
                                    if (sec_real[3] > 0)
                                        OFF_Chiller(3);
                                    if (supervisor.Capacidad_Act[sec_real[3] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 11) {
                                SerialModbus.put_errors("Start 1,2,4");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 3");
                                    if (sec_real[2] > 0)
                                        OFF_Chiller(2);
                                    if (supervisor.Capacidad_Act[sec_real[2] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 12) {
                                SerialModbus.put_errors("Start 1,3,4");
                                ON_Chiller(0);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 2");
                                    if (sec_real[1] > 0)
                                        OFF_Chiller(1);
                                    if (supervisor.Capacidad_Act[sec_real[1] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 13) {
                                SerialModbus.put_errors("Start 2,3,4");
                                ON_Chiller(1);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 2) {
                                    SerialModbus.put_errors("Stop 1");
                                    if (sec_real[0] > 0)
                                        OFF_Chiller(0);
                                    if (supervisor.Capacidad_Act[sec_real[0] - 1] < 10f)
                                        activate_processing = true;
                                }
                            } else if (current_comb == 14) {
                                // Combination 14 keeps all four chillers. Nothing is stopped;
                                // preparation ends once all four qualify.
                                SerialModbus.put_errors("Start 1,2,3,4");
                                ON_Chiller(0);
                                ON_Chiller(1);
                                ON_Chiller(2);
                                ON_Chiller(3);
                                int continue_ok = 0;
                                if ((supervisor.temp_sal[sec_real[0] - 1] - supervisor.temp_SP[sec_real[0] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[0] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[1] - 1] - supervisor.temp_SP[sec_real[1] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[1] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[2] - 1] - supervisor.temp_SP[sec_real[2] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[2] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if ((supervisor.temp_sal[sec_real[3] - 1] - supervisor.temp_SP[sec_real[3] - 1]) <= supervisor.min_sp_start)
                                    if (((d1.getTimeInMillis() - time_cero[((int) sec_real[3] - 1)]) / 1000) > 300)
                                        continue_ok++;
                                if (continue_ok > 3)
                                    activate_processing = true;
                            }
                        }
                        //Se empieza a contar si se necesita iniciar el siguiente chiller
                        //Y al llegar al tiempo se activa la bandera y se preparan los chillers
                        if (supervisor.tiempo_check > 0) {
                            if (need_start) {
                                tiempo_igual++;
                                if (tiempo_igual >= supervisor.tiempo_check) {
                                    tiempo_igual = supervisor.tiempo_check;
                                    force_next_seq = true;
                                }
                            } else {
                                tiempo_igual = 0;
                                force_next_seq = false;
                            }
                        } else {
                            // A tiempo_check of 0 or less turns off forced starts completely.
                            force_next_seq = false;
                        }
                        // Here time_off_cap is compared in seconds since preparation began.
                        // Preparation ends either on that timeout or when the combination reports
                        // it is ready.
                        long tic1 = ((d1.getTimeInMillis() - time_processing) / 1000);
                        if ((tic1 > supervisor.time_off_cap) || activate_processing) {
                            processing_sequence = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
