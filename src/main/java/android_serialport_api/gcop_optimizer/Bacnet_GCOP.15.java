package android_serialport_api.gcop_optimizer;

import java.util.Calendar;

public class Bacnet_GCOP {
	public static boolean isFahrenheit = true;
	static tobject_data var_in_chllers[][];
	static tobject_data var_out_chllers[][];
	static int amount_chillers = 0;
	static byte evaluation;
	static byte evaluation_state = 0;
	static boolean save_evaluation = false;
	static taction_write[] action_write;
	static boolean write_command = false;
	static boolean write_chillers = false;
	static boolean save_varnow = false;
	static int cantidad_anterior = 0;
	static int ultimo_enecendido = 0;
	static int tiempo_igual = 0;
	static int tiempo_igual_ = 0;
	static tsupervisor supervisor;
	static byte[] sec_real;
	static boolean[] alarm_on;

	public static boolean save_command = false;
	static tevalua[] lista_arranque;
	static tevalua[] lista_parada;
	static boolean start_secuence;
	static int count_start_secuence;
	static int Dynamic_ON = 0;
	static int[] time_start;
	static int[] time_stop;
	static boolean read_writes = false;
	static byte error_chiller[];

	static byte estado_f;
	static byte retries_f;
	static time_values v_filtro[];
	static byte t_filtro;

	static boolean is_on_timer = false;
	static Boolean write_single_on[];
	static boolean defined_run[];
	static boolean admin_commands = false;
	static boolean spv_enabed = false;
	static boolean caplim_enabed = false;
	static boolean sec_enabed = false;
	static boolean back_is_on_timer = false;
	public static boolean relinguish = false;
	byte on_timer = 0;

	/**
	 * Runs one sequencing pass, deciding per sequence position whether to start or stop the next
	 * chiller. Val_SPTN_Mezcla[k] is the mixed-water setpoint between positions k and k+1.
	 */
	void secuencia() {
		try {
			float prsub;
			float prbaj;
			float BSP;
			prsub = supervisor.Porc_Subida;
			prbaj = supervisor.Porc_Bajada;

			get_secuence();
			BSP = (supervisor.Banda_S);
			for (int i = 0; i < supervisor.cant_chiller; i++) {
				// The load becomes a percentage of Max_Capacidad. Below 0.1 the raw value is kept
				// so there is no division by zero; for example Capacidad_Act 45 with Max_Capacidad
				// 90 gives 50.
				if (supervisor.Max_Capacidad[i] > 0.1) {
					supervisor.cap_cal[i] = (supervisor.Capacidad_Act[i] * 100) / supervisor.Max_Capacidad[i];
				} else {
					supervisor.cap_cal[i] = supervisor.Capacidad_Act[i];
				}
			}
			// Sequencing runs only with control enabled, more than one chiller and on_timer at 0.
			// Any exception in the pass is swallowed, so a bad index silently skips the rest of
			// this cycle.
			if (supervisor.Hab_Control && (supervisor.cant_chiller > 1) && (on_timer == 0)) {

				get_real_secuence();
				analiza_logica();
				// The first chiller in the sequence is switched on unconditionally whenever it has
				// a sequence slot. The later ones depend on temperature and on the load of the one
				// before.
				if (sec_real[0] > 0) {
					ON_Chiller(0);
				}
				int Index = sec_real[0];
				if (sec_real[1] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[0]) + BSP)) {
						// Each step-up test compares the running capacity of the chiller at the
						// previous sequence position; sec_real holds 1-based chiller numbers,
						// hence Index - 1. With Porc_Subida 60 and Max_Capacidad 100, the next
						// chiller starts only once the previous one reaches 60 or more.
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(1);
						}
					}
				}
				Index = sec_real[1];
				if (sec_real[2] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[1]) + BSP)) {
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(2);
						}
					}
				}
				Index = sec_real[2];
				if (sec_real[3] > 0) {
					if (supervisor.Temp_mezcla >= (stp_mezcla(supervisor.Val_SPTN_Mezcla[2]) + BSP)) {
						float cap_comp = (prsub / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] >= cap_comp) {
							ON_Chiller(3);
						}
					}
				}
				// APAGADO SECUENCIAL
				if (sec_real[3] > 0) {
					// Step-down runs from the last position backwards and uses the setpoint minus
					// the band, so with a nonzero Banda_S there is a dead zone between the start
					// and stop thresholds.
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[2]) - BSP)) {
						Index = sec_real[3];
						// With Porc_Bajada 30 and Max_Capacidad 100, the chiller at this position
						// stops only once its own load is 30 or less.
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(3);
						}
					}
				}
				if (sec_real[2] > 0) {
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[1]) - BSP)) {
						Index = sec_real[2];
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(2);
						}
					}
				}
				if (sec_real[1] > 0) {
					if (supervisor.Temp_mezcla <= (stp_mezcla(supervisor.Val_SPTN_Mezcla[0]) - BSP)) {
						Index = sec_real[1];
						float cap_comp = (prbaj / 100F) * supervisor.Max_Capacidad[Index - 1];
						if (supervisor.cap_cal[Index - 1] <= cap_comp) {
							OFF_Chiller(1);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets sequencing state and loads default supervisor settings. The arrays used here must
	 * already hold 4 entries, or 10 for the start and stop lists. Defaults depend on isFahrenheit,
	 * so it has to be set before this runs; for example 44.0 F and 6.7 C are the same setpoint.
	 */
	static void Init_Secu() {
		try {
			start_secuence = false;
			int i;
			for (i = 0; i < 4; i++) {
				time_start[i] = 0;
				time_stop[i] = 0;
				alarm_on[i] = false;
				sec_real[i] = 0;
				action_write[i].manual_on = 0;
				if (isFahrenheit) {
					action_write[i].manual_sp = 44.0F;
				} else {
					action_write[i].manual_sp = 6.7F;
				}
				action_write[i].manual_sp_lim = 100.0F;
				action_write[i].write_on = false;
				action_write[i].is_manual_on = false;
				action_write[i].is_manual_sp = false;
				action_write[i].is_manual_sp_limit = false;
				action_write[i].write_sp = false;
				action_write[i].write_sp_lim = false;
			}

			cantidad_anterior = 0;
			ultimo_enecendido = 0;
			tiempo_igual = 0;
			tiempo_igual_ = 0;
			Dynamic_ON = 0;
			save_command = false;
			for (i = 0; i < 10; i++) {
				lista_arranque[i].busy = false;
				lista_arranque[i].chiller = 0;
				lista_parada[i].busy = false;
				lista_parada[i].chiller = 0;
			}
			count_start_secuence = 0;

			start_secuence = false;
			// Starts with a single chiller, which keeps secuencia from stepping until the count is
			// configured.
			supervisor.cant_chiller = 1;
			supervisor.errorcom = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.errorcom[i] = 0;
			}
			supervisor.temp_comp = new float[2];
			if (isFahrenheit) {
				supervisor.temp_comp[0] = 89.6F;
			} else {
				supervisor.temp_comp[0] = 32.0F;
			}
			if (isFahrenheit) {
				supervisor.temp_comp[1] = 75.2F;
			} else {
				supervisor.temp_comp[1] = 24.0F;
			}
			supervisor.setpoint_control = new float[2];
			if (isFahrenheit) {
				supervisor.setpoint_control[0] = 44.0F;
			} else {
				supervisor.setpoint_control[0] = 6.7F;
			}
			if (isFahrenheit) {
				supervisor.setpoint_control[1] = 53.0F;
			} else {
				supervisor.setpoint_control[1] = 11.6F;
			}
			supervisor.bm = 1.0F;

			supervisor.Hab_SPV = false;

			supervisor.setpoint_output = new float[4];
			for (i = 0; i < 4; i++) {
				if (isFahrenheit) {
					supervisor.setpoint_output[i] = 44.0F;
				} else {
					supervisor.setpoint_output[i] = 6.7F;
				}
			}
			if (isFahrenheit) {
				supervisor.SP_Control = 44.0F;
			} else {
				supervisor.SP_Control = 6.7F;
			}
			supervisor.temp_amb = 0.0F;
			supervisor.Is_prom = true;

			supervisor.Max_Capacidad = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Max_Capacidad[i] = 100;
			}
			supervisor.Hab_Promedio = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Hab_Promedio[i] = 1;
			}
			supervisor.Secuencia = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Secuencia[i] = (byte) (i + 1);
			}
			supervisor.override_sec = true;
			supervisor.Wait_FB = 120;
			supervisor.Time_Rot = 168;
			supervisor.Hab_Control = false;
			supervisor.Val_SPTN_Mezcla = new float[3];
			for (i = 0; i < 3; i++) {
				supervisor.Val_SPTN_Mezcla[i] = 0.0F;
			}
			supervisor.Hora_Rot = 8;
			supervisor.Porc_Subida = (byte) 60;
			supervisor.Porc_Bajada = (byte) 30;
			supervisor.Banda_S = 0.0F;
			supervisor.Demora_ON_OFF = 60;
			supervisor.tiempo_check = 1200;
			supervisor.Hab_SC = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.Hab_SC[i] = 1;
			}

			supervisor.Temp_mezcla = 0.0F;

			supervisor.start_plant = 1;
			supervisor.sp_var = 0.1F;

			supervisor.val_hum = 60.0F;
			if (isFahrenheit) {
				supervisor.val_space = 78.0F;
			} else {
				supervisor.val_space = 25.0F;
			}
			supervisor.lim_hum = 70.0F;
			if (isFahrenheit) {
				supervisor.lim_space = 80.0F;
			} else {
				supervisor.lim_space = 26.7F;
			}
			supervisor.bm_hum = 0.1F;
			supervisor.bm_space = 0.1F;
			supervisor.hab_hum = 0;
			supervisor.hab_space = 0;
			supervisor.val_winter = 0.0F;
			if (isFahrenheit) {
				supervisor.limit_winter = 75.0F;
			} else {
				supervisor.limit_winter = 23.0F;
			}
			supervisor.temp_ent = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_ent[i] = 0.0F;
			}
			supervisor.temp_sal = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_sal[i] = 0.0F;
			}
			supervisor.temp_SP = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_SP[i] = 0.0F;
			}
			supervisor.prom_sp = 0.0F;
			supervisor.Hour_Count = 0;
			supervisor.sec_actual = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.sec_actual[i] = 0;
			}
			supervisor.cap_cal = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.cap_cal[i] = 0.0F;
			}
			supervisor.Capacidad_Act = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.Capacidad_Act[i] = 0.0F;
			}
			supervisor.accion_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.accion_chiller[i] = 1;
			}
			supervisor.falla_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.falla_chiller[i] = 0;
			}
			supervisor.estado_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.estado_chiller[i] = 0;
			}
			supervisor.D_ON_OFF = 0;
			supervisor.errores = 0;
			supervisor.temp_ent_cond = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_ent_cond[i] = 0.0F;
			}
			supervisor.temp_sal_cond = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.temp_sal_cond[i] = 0.0F;
			}
			supervisor.bomba_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.bomba_chiller[i] = 0;
			}
			supervisor.cond_chiller = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.cond_chiller[i] = 0;
			}
			supervisor.space_control_mode = 0;
			supervisor.temp_zonas = new float[8];
			for (i = 0; i < 8; i++) {
				supervisor.temp_zonas[i] = 0.0F;
			}
			supervisor.consumos = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.consumos[i] = 0.0F;
			}
			supervisor.manten = new byte[4];
			for (i = 0; i < 4; i++) {
				supervisor.manten[i] = 0;
			}
			supervisor.capacity_time = 0;
			supervisor.capacity_control = 0.0F;
			supervisor.setpoint_limit_capacity = new float[4];
			supervisor.active_limit_capacity = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.setpoint_limit_capacity[i] = 100.0F;
				supervisor.active_limit_capacity[i] = 0.0F;
			}
			supervisor.time_phase1 = 10;
			supervisor.time_phase2 = 10;
			supervisor.time_stopped = 4;
			supervisor.capacity_phase1 = 60.0F;
			supervisor.capacity_phase2 = 80.0F;
			supervisor.enable_limit_capacity = false;
			supervisor.ton_ref_max = new float[4];
			supervisor.cal_ton_ref = new float[4];
			for (i = 0; i < 4; i++) {
				supervisor.ton_ref_max[i] = 200.0F;
				supervisor.cal_ton_ref[i] = 0.0F;
			}
			supervisor.time_off_cap = 10;
			supervisor.time_on_cap = 10;
			supervisor.min_sp_start = 2F;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Only acc == 1 takes a snapshot of which features are enabled and sets save_varnow. Every
	 * call restarts evaluation at state 0 and requests a save.
	 */
	static void Set_Evaluation(byte acc) {
		if (acc == 1) {
			if (supervisor.Hab_Control) {
				sec_enabed = true;
			} else {
				sec_enabed = false;
			}
			if (supervisor.Hab_SPV) {
				spv_enabed = true;
			} else {
				spv_enabed = false;
			}
			if (supervisor.enable_limit_capacity) {
				caplim_enabed = true;
			} else {
				caplim_enabed = false;
			}
			back_is_on_timer = is_on_timer;
			save_varnow = true;
		}

		evaluation = acc;
		evaluation_state = 0;
		save_evaluation = true;

	}

	// Keeps a sliding window of the last outdoor-air samples, dropping the oldest.
	static void fill_filter_OA(float value) {
		try {
			Calendar d1 = Calendar.getInstance();
			// The window holds 5 samples, at indices 0 to 4. When it is full, everything shifts
			// down one slot and the new value goes in at index 4.
			if (t_filtro > 4) {
				for (int i = 0; i <= 3; i++) {
					v_filtro[i].valor = v_filtro[i + 1].valor;
					v_filtro[i].tiempo = v_filtro[i + 1].tiempo;
				}
				t_filtro = 4;
			}
			v_filtro[t_filtro].valor = value;
			v_filtro[t_filtro].tiempo = d1.getTimeInMillis();
			t_filtro++;
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Gives the average absolute rate of change across the window, per second, from the oldest to
	 * the newest sample. It returns 0 with fewer than 2 samples or when they are less than a
	 * second apart.
	 */
	float get_rc() {
		float temp_rc = 0;
		try {
			if (t_filtro > 1) {
				long ts = (v_filtro[t_filtro - 1].tiempo - v_filtro[0].tiempo) / 1000;
				if (ts > 0) {
					temp_rc = (Math.abs(v_filtro[t_filtro - 1].valor - v_filtro[0].valor) / (float) ts);
				}
			}
		} catch (RuntimeException e) {
		}
		return temp_rc;
	}

	/**
	 * Filters outdoor-air readings. The first 4 are accepted unconditionally to seed the window.
	 * After that, a reading is accepted if its rate against the oldest sample is at most 110% of
	 * the window rate, or if both rates are under 0.01.
	 */
	boolean accept_value_OA(float value) {
		try {
			Calendar d1 = Calendar.getInstance();
			if (estado_f <= 3) {
				fill_filter_OA(value);
				retries_f = 0;
				estado_f++;
				return true;
			} else {
				long ts = (d1.getTimeInMillis() - v_filtro[0].tiempo) / 1000;
				if (ts > 0) {
					float temp_rc = (Math.abs(value - v_filtro[0].valor) / (float) ts);
					float lim_rc = get_rc();
					lim_rc = lim_rc + (0.1F * lim_rc);
					if ((temp_rc <= lim_rc) || (lim_rc <= 0.01F && temp_rc <= 0.01F)) {
						fill_filter_OA(value);
						retries_f = 0;
						return true;
					} else if (retries_f >= 3) {
						fill_filter_OA(value);
						retries_f = 0;
						return true;
					} else {
						retries_f++;
					}
				} else {
					return false;
				}
			}
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		}
		return false;
	}

	/**
	 * Copies pending supervisor values into the write buffers of the points flagged for writing. A
	 * pending manual override is applied once and then cleared. Index 1 is the on/run point and
	 * index 2 the off point in two-point mode; indices 0 and 4 carry the setpoint, and 5 the
	 * capacity limit.
	 */
	void update_supervisor_write() {
		try {
			write_command = false;
			for (int i = 0; i < amount_chillers; i++) {
				if (action_write[i].write_on) {
					if (action_write[i].is_manual_on) {
						action_write[i].is_manual_on = false;
						supervisor.accion_chiller[i] = action_write[i].manual_on;
					}
					// In single-point mode the action value is written to point 1 itself.
					// Otherwise a 1 is pulsed on point 1 to start the chiller or on point 2 to
					// stop it.
					if (write_single_on[i]) {
						if (var_out_chllers[i][1].defined) {
							var_out_chllers[i][1].value_write = supervisor.accion_chiller[i];
						}
					} else {
						if (supervisor.accion_chiller[i] == 1) {
							if (var_out_chllers[i][1].defined) {
								var_out_chllers[i][1].value_write = 1F;
							}
						} else {
							if (var_out_chllers[i][2].defined) {
								var_out_chllers[i][2].value_write = 1F;
							}
						}
					}
				}
				if (action_write[i].write_sp) {
					if (action_write[i].is_manual_sp) {
						action_write[i].is_manual_sp = false;
						supervisor.setpoint_output[i] = action_write[i].manual_sp;
					}
					if (var_out_chllers[i][0].defined) {
						var_out_chllers[i][0].value_write = supervisor.setpoint_output[i];
					}
					if (var_out_chllers[i][4].defined) {
						var_out_chllers[i][4].value_write = supervisor.setpoint_output[i];
					}
				}
				if (action_write[i].write_sp_lim) {
					if (action_write[i].is_manual_sp_limit) {
						action_write[i].is_manual_sp_limit = false;
						supervisor.setpoint_limit_capacity[i] = action_write[i].manual_sp_lim;
					}
					if (var_out_chllers[i][5].defined) {
						var_out_chllers[i][5].value_write = supervisor.setpoint_limit_capacity[i];
					}
				}
			}
			write_chillers = true;
		} catch (RuntimeException e) {
		}

	}

	/**
	 * Compares the read-back point values with the supervisor's targets and queues writes for any
	 * mismatch. It does nothing while read_writes or write_chillers is set, or while a write of
	 * that kind is already pending. Any write sets relinguish and write_chillers.
	 */
	public static void check_actions() {
		boolean write_x = false;
		try {
			for (int i = 0; i < amount_chillers; i++) {
				if (!read_writes) {
					if (!write_chillers) {
						if (!action_write[i].write_on) {
							if (write_single_on[i]) {
								if (var_out_chllers[i][1].defined) {
									if (var_out_chllers[i][1].values != supervisor.accion_chiller[i]) {
										var_out_chllers[i][1].value_write = supervisor.accion_chiller[i];
										action_write[i].write_on = true;
										write_x = true;
									}
									if (!admin_commands) {
										// When updated_values and values differ by more than 0.1,
										// a change made outside this loop is assumed. This is
										// logged once, and admin_commands latches it.
										if (Math.abs(var_out_chllers[i][1].updated_values
												- var_out_chllers[i][1].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][1].namevar);
										}
									}
								}
							} else {
								if (supervisor.accion_chiller[i] == 1) {
									if (var_out_chllers[i][1].defined) {
										if (var_out_chllers[i][1].values != 1F) {
											var_out_chllers[i][1].value_write = 1F;
											action_write[i].write_on = true;
											write_x = true;
										}
									}
									if (!admin_commands) {
										if (Math.abs(var_out_chllers[i][1].updated_values
												- var_out_chllers[i][1].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][1].namevar);
										}
									}
								} else {
									if (var_out_chllers[i][2].defined) {
										if (var_out_chllers[i][2].values != 1F) {
											var_out_chllers[i][2].value_write = 1F;
											action_write[i].write_on = true;
											write_x = true;
										}
									}
									if (!admin_commands) {
										if (Math.abs(var_out_chllers[i][2].updated_values
												- var_out_chllers[i][2].values) > 0.1) {
											admin_commands = true;
											SerialModbus.put_errors("Chiller:" + (i + 1)
													+ ", Update command detected , Name:"
													+ var_out_chllers[i][2].namevar);
										}
									}
								}
							}
						}
						if (!action_write[i].write_sp) {
							if (var_out_chllers[i][0].defined) {
								if (var_out_chllers[i][0].values != supervisor.setpoint_output[i]) {
									var_out_chllers[i][0].value_write = supervisor.setpoint_output[i];
									action_write[i].write_sp = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][0].updated_values
											- var_out_chllers[i][0].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][0].namevar);
									}
								}
							}
							if (var_out_chllers[i][4].defined) {
								if (var_out_chllers[i][4].values != supervisor.setpoint_output[i]) {
									var_out_chllers[i][4].value_write = supervisor.setpoint_output[i];
									action_write[i].write_sp = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][4].updated_values
											- var_out_chllers[i][4].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][4].namevar);
									}
								}
							}
						}
						if (!action_write[i].write_sp_lim) {
							if (var_out_chllers[i][5].defined) {
								if (var_out_chllers[i][5].values != supervisor.setpoint_limit_capacity[i]) {
									var_out_chllers[i][5].value_write = supervisor.setpoint_limit_capacity[i];
									action_write[i].write_sp_lim = true;
									write_x = true;
								}
								if (!admin_commands) {
									if (Math.abs(var_out_chllers[i][5].updated_values
											- var_out_chllers[i][5].values) > 0.1) {
										admin_commands = true;
										SerialModbus.put_errors("Chiller:" + (i + 1)
												+ ", Update command detected , Name:"
												+ var_out_chllers[i][5].namevar);
									}
								}
							}
						}
					}
				}
			}
			if (write_x) {
				relinguish = true;
				write_chillers = true;
			}
		} catch (RuntimeException e) {
		}
	}

	void checkcom() {
		try {
			for (int i = 0; i < amount_chillers; i++) {
				// Uses the chiller's own communication-error point when it is defined, and
				// otherwise the locally tracked error count.
				if (var_in_chllers[i][8].defined) {
					supervisor.errorcom[i] = (byte) var_in_chllers[i][8].values;
				} else {
					supervisor.errorcom[i] = error_chiller[i];
				}
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Forces stopped chillers back on when they are excluded from sequencing or control is
	 * disabled. It skips chillers under maintenance and chillers without a run point.
	 */
	void Lock_Chillers_ON() {
		try {
			for (int i = 0; i < supervisor.cant_chiller; i++) {
				if (supervisor.accion_chiller[i] == 0) {
					if (defined_run[i]) {
						if (supervisor.Hab_SC[i] == 0 || !supervisor.Hab_Control) {
							if (supervisor.manten[i] == 0) {
								if (supervisor.accion_chiller[i] == 0) {
									supervisor.accion_chiller[i] = 1;
									action_write[i].manual_on = 1;
									action_write[i].write_on = true;
									action_write[i].is_manual_on = false;
									write_command = true;
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
		}
	}
}
