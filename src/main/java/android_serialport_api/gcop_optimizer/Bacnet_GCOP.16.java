package android_serialport_api.gcop_optimizer;

public class Bacnet_GCOP {
    static tsupervisor supervisor;
    static boolean write_command;
    static boolean plant_control;
    static int amount_chillers;
    static String city;
    public static Boolean weather_available;
    static float temp_web;
    static boolean local_temp;

    static taction_write[] action_write;
    static float[] prom_cap;
    static boolean first_cap;

    static boolean[] defined_run;
    static boolean[] is_capacity;
    static byte[] run_enable;
    static byte[] error_chiller;

    static tobject_data[][] var_in_chllers;
    static tobject_data[][] var_out_chllers;
    static tobject_data[] var_seq_chllers;
    static tobject_data[] var_SPV_chllers;
    static int[] time_diff;
    static boolean read_writes_sup;

    static float offset_oa;

    static float val_factor;
    static float val_voltage;

    static short sta_on;
    static short sta_off;

    static short ala_on;
    static short ala_off;

    static float[][] compressor_factor;

    static boolean space_temp_defined;
    static boolean humidity_defined;

    // Re-sends the run command when the run feedback disagrees with the commanded action for Wait_FB cycles.
    void check_enable() {
        try {
            for (int i = 0; i < supervisor.cant_chiller; i++) {
                // Units in maintenance, and units with no run point defined, are skipped and keep
                // their counter as it was.
                if (supervisor.manten[i] == 0 && (defined_run[i])) {

                    // The counter grows only while the feedback disagrees with the command, for
                    // example run_enable is 0 while the action is 1. Any agreement resets it to 0,
                    // so a re-send needs Wait_FB mismatches in a row.
                    if (run_enable[i] == 0 && supervisor.accion_chiller[i] == 1) {
                        time_diff[i]++;
                        if (time_diff[i] >= supervisor.Wait_FB) {
                            action_write[i].write_on = true;
                            action_write[i].is_manual_on = false;
                            write_command = true;
                            time_diff[i] = 0;
                        }
                    } else {
                        if (run_enable[i] != 0 && supervisor.accion_chiller[i] == 0) {
                            time_diff[i]++;
                            if (time_diff[i] >= supervisor.Wait_FB) {
                                action_write[i].write_on = true;
                                action_write[i].is_manual_on = false;
                                write_command = true;
                                time_diff[i] = 0;
                            }
                        } else {
                            time_diff[i] = 0;


                        }
                    }
                }
            }
        }
        catch (RuntimeException error)
        {

        }
    }

    void update_supervisor() {
        try {
            float Prom_Space;
            float Max_Space;
            for (int i = 0; i < amount_chillers; i++) {
                float cap = 0;
                float c_cap = 0;


                if (var_in_chllers[i][8].defined) {
                    supervisor.errorcom[i] = (byte) var_in_chllers[i][8].values;
                } else {
                    supervisor.errorcom[i] = error_chiller[i];
                }

                if (var_in_chllers[i][0].defined) {
                    supervisor.temp_ent[i] = var_in_chllers[i][0].values;
                } else {
                    supervisor.temp_ent[i] = 0.0f;
                }

                if (var_in_chllers[i][1].defined) {
                    supervisor.temp_sal[i] = var_in_chllers[i][1].values;
                } else {
                    supervisor.temp_sal[i] = 0.0f;
                }

                if (var_in_chllers[i][6].defined) {
                    supervisor.temp_SP[i] = var_in_chllers[i][6].values;
                } else {
                    supervisor.temp_SP[i] = 0.0f;
                }

                if (var_in_chllers[i][4].defined) {
                    supervisor.Capacidad_Act[i] = var_in_chllers[i][4].values;
                    is_capacity[i] = true;
                } else {

                    // No capacity point: average the weighted compressor points instead
                    if (var_in_chllers[i][12].defined) {
                        cap = cap + var_in_chllers[i][12].values * compressor_factor[i][0];
                        c_cap++;
                    }

                    if (var_in_chllers[i][13].defined) {
                        cap = cap + var_in_chllers[i][13].values * compressor_factor[i][1];
                        c_cap++;
                    }

                    if (var_in_chllers[i][14].defined) {
                        cap = cap + var_in_chllers[i][14].values * compressor_factor[i][2];
                        c_cap++;
                    }

                    if (var_in_chllers[i][15].defined) {
                        cap = cap + var_in_chllers[i][15].values * compressor_factor[i][3];
                        c_cap++;
                    }

                    // c_cap counts the defined compressor points, so the capacity is their mean,
                    // not their sum. Example: points 80 and 60, both with factor 1, give 140 / 2 =
                    // 70. When no point is defined the result is 0 and is_capacity stays as it
                    // was.
                    if (c_cap > 0.1) {
                        supervisor.Capacidad_Act[i] = cap / c_cap;
                        is_capacity[i] = true;
                    } else {
                        supervisor.Capacidad_Act[i] = 0;
                    }
                }


                // Any capacity under 10 is treated as zero. The run state below depends on this,
                // since a unit counts as running only above 10.
                if (supervisor.Capacidad_Act[i] < 10) {
                    supervisor.Capacidad_Act[i] = 0;
                }

                // first_cap holds only on the first pass and is cleared after the loop, so
                // prom_cap is seeded from a single reading. Example: 250 of a maximum of 500 gives
                // 50 (percent). With no usable maximum the raw capacity is kept.
                if (first_cap) {

                    if (supervisor.Max_Capacidad[i] > 0.1f) {
                        prom_cap[i] = supervisor.Capacidad_Act[i] * 100f / supervisor.Max_Capacidad[i];
                    } else {
                        prom_cap[i] = supervisor.Capacidad_Act[i];
                    }
                }


                if (var_in_chllers[i][16].defined) {
                    supervisor.active_limit_capacity[i] = var_in_chllers[i][16].values;
                } else {
                    supervisor.active_limit_capacity[i] = 0;
                }


                if (var_in_chllers[i][5].defined) {
                    // val_voltage selects how point 5 is read. At 10 or more it is a current, and
                    // the three-phase power is I*V*pf*1.73/1000. Example: 100 * 460 * 0.9 * 1.73 /
                    // 1000 is about 71.6. From 5 to below 10 the value is divided by 1000. Below 5
                    // it is used as it is.
                    if (val_voltage >= 10) {
                        supervisor.consumos[i] = var_in_chllers[i][5].values * val_voltage * val_factor * 1.73f / 1000f;
                    } else {
                        if (val_voltage >= 5) {
                            supervisor.consumos[i] = var_in_chllers[i][5].values / 1000f;
                        } else {
                            supervisor.consumos[i] = var_in_chllers[i][5].values;
                        }
                    }
                } else {
                    supervisor.consumos[i] = 0;
                }


                if (var_in_chllers[i][9].defined) {
                    supervisor.temp_ent_cond[i] = var_in_chllers[i][9].values;
                } else {
                    supervisor.temp_ent_cond[i] = 0;
                }

                if (var_in_chllers[i][10].defined) {
                    supervisor.temp_sal_cond[i] = var_in_chllers[i][10].values;
                } else {
                    supervisor.temp_sal_cond[i] = 0;
                }

                {
                    if (var_in_chllers[i][2].defined) {

                        int v_sta = supervisor.estado_chiller[i];
                        int sta = (int) var_in_chllers[i][2].values;


                        // A negative sta_on or sta_off means that code is not configured. If both
                        // are set, a value matching neither keeps the previous state. If only one
                        // is set, any other value means the opposite state. If both are negative,
                        // the previous state is kept.
                        if (sta_on >= 0 && sta_off >= 0) {
                            if (sta == sta_on) {
                                v_sta = 1;
                            } else if (sta == sta_off) {
                                v_sta = 0;
                            }
                        } else if (sta_on >= 0 && sta_off < 0) {
                            if (sta == sta_on) {
                                v_sta = 1;
                            } else {
                                v_sta = 0;
                            }
                        } else if (sta_on < 0 && sta_off >= 0) {
                            if (sta == sta_off) {
                                v_sta = 0;
                            } else {
                                v_sta = 1;
                            }
                        }

                        supervisor.estado_chiller[i] = (byte) v_sta;

                        // The capacity test then overrides the decoded status in every case. Only
                        // the capacity above 10 decides estado_chiller, whether or not point 2 is
                        // defined.
                        if (supervisor.Capacidad_Act[i] > 10) {
                            supervisor.estado_chiller[i] = 1;
                        } else {
                            supervisor.estado_chiller[i] = 0;
                        }


                    } else {
                        if (supervisor.Capacidad_Act[i] > 10) {
                            supervisor.estado_chiller[i] = 1;
                        } else {
                            supervisor.estado_chiller[i] = 0;
                        }
                    }
                }

                // The read-back of commands and setpoints runs only once after read_writes_sup is
                // set. It is cleared after the loop, so later passes keep the supervisor's own
                // values.
                if (read_writes_sup) {
                    // The commanded action is synced to the observed state, so check_enable does
                    // not re-send a command right after a read-back.
                    supervisor.accion_chiller[i] = supervisor.estado_chiller[i];

                    if (var_out_chllers[i][0].defined) {
                        supervisor.setpoint_output[i] = var_out_chllers[i][0].values;
                    } else
                    {
                        if (var_out_chllers[i][4].defined) {
                            supervisor.setpoint_output[i] = var_out_chllers[i][4].values;
                        } else {
                            // When neither setpoint output is defined, the chiller falls back to
                            // the plant setpoint supervisor.setpoint_control[0].
                            supervisor.setpoint_output[i] = supervisor.setpoint_control[0];
                        }
                    }


                    if (var_out_chllers[i][5].defined) {
                        supervisor.setpoint_limit_capacity[i] = var_out_chllers[i][5].values;
                    } else {
                        supervisor.setpoint_limit_capacity[i] = 100;
                    }

                }


                if (var_in_chllers[i][3].defined) {
                    int v_sta = supervisor.falla_chiller[i];
                    int sta = (int) var_in_chllers[i][3].values;


                    // The alarm code follows the same rules as the status decoding, using ala_on
                    // and ala_off in place of sta_on and sta_off.
                    if (ala_on >= 0 && ala_off >= 0) {
                        if (sta == ala_on) {
                            v_sta = 1;
                        } else if (sta == ala_off) {
                            v_sta = 0;
                        }
                    } else if (ala_on >= 0 && ala_off < 0) {
                        if (sta == ala_on) {
                            v_sta = 1;
                        } else {
                            v_sta = 0;
                        }
                    } else if (ala_on < 0 && ala_off >= 0) {
                        if (sta == ala_off) {
                            v_sta = 0;
                        } else {
                            v_sta = 1;
                        }
                    }
                    supervisor.falla_chiller[i] = (byte) v_sta;
                } else {
                    supervisor.falla_chiller[i] = 0;
                }


                if (var_in_chllers[i][7].defined) {
                    supervisor.bomba_chiller[i] = (byte) var_in_chllers[i][7].values;
                } else {
                    supervisor.bomba_chiller[i] = 0;
                }


                if (var_in_chllers[i][11].defined) {
                    supervisor.cond_chiller[i] = (byte) var_in_chllers[i][11].values;
                } else {
                    supervisor.cond_chiller[i] = 0;
                }

            }

            first_cap = false;

            read_writes_sup = false;


            // Outside air: local sensor first, then web weather, else the compensation value
            if (var_SPV_chllers[1].defined && (local_temp)) {
                // A rejected reading leaves temp_amb unchanged rather than falling back to another
                // source. The offset is applied only to the local sensor.
                if (accept_value_OA(var_SPV_chllers[1].values)) {
                    supervisor.temp_amb = var_SPV_chllers[1].values + offset_oa;
                    promedia_oa();
                }

            } else {
                // When local_temp is off or the local point is undefined, the web value is used
                // only if a city is set and the weather is available. Otherwise temp_amb takes
                // temp_comp[0] directly, and neither accept_value_OA nor promedia_oa is applied.
                if (!city.equals("") && weather_available) {
                    if (accept_value_OA(temp_web)) {
                        supervisor.temp_amb = temp_web;
                        promedia_oa();
                    }

                } else {
                    supervisor.temp_amb = supervisor.temp_comp[0];
                }
            }

            if (var_SPV_chllers[2].defined) {
                humidity_defined = true;
                supervisor.val_hum = var_SPV_chllers[2].values;
            } else {
                supervisor.val_hum = 0;
            }
            Prom_Space = 0;
            Max_Space = 0;
            int contador = 0;

            // Points 3 to 10 map to zones 0 to 7. The maximum starts at 0, so if every defined
            // zone is at or below 0 the maximum stays 0. Example: zones at 22 and 26 give an
            // average of 24 and a maximum of 26.
            for (int i = 3; i < 11; i++) {
                if (var_SPV_chllers[i].defined) {
                    space_temp_defined = true;
                    supervisor.temp_zonas[i - 3] = var_SPV_chllers[i].values;
                    if (supervisor.temp_zonas[i - 3] > Max_Space) {
                        Max_Space = supervisor.temp_zonas[i - 3];
                    }
                    Prom_Space += supervisor.temp_zonas[i - 3];
                    contador++;


                } else {
                    supervisor.temp_zonas[i - 3] = 0.0f;
                }

            }

            if (contador > 0) {
                Prom_Space = Prom_Space / contador;
            }

            // A space_control_mode above 0 controls on the zone average. Otherwise it controls on
            // the warmest zone.
            if (supervisor.space_control_mode > 0) {
                supervisor.val_space = Prom_Space;
            } else {
                supervisor.val_space = Max_Space;
            }


            // The mixed temperature is read from the sequence point only when Is_prom is false.
            if (!supervisor.Is_prom && var_seq_chllers[1].defined) {
                supervisor.Temp_mezcla = var_seq_chllers[1].values;
            }

            // The plant start is taken from the sequence point only when it reports no error.
            if (plant_control && (var_seq_chllers[0].defined) && (var_seq_chllers[0].error == 0)) {
                supervisor.start_plant = (byte) var_seq_chllers[0].values;
            }

        } catch (Exception e)
        {

        }

        // This runs even after a caught exception, so the BACnet server is always refreshed with
        // whatever values are current.
        update_bacnet_server();

    }


    static String get_ip() {

        String ad = Utils.getIPAddressLAN(true);

        // The LAN address is preferred, and the general address is used only when the LAN lookup
        // is blank.
        if (ad.trim().equals("")) {
            ad = Utils.getIPAddress(true);
        }


        return ad;

    }
}
