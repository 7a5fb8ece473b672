package android_serialport_api.gcop_optimizer;

import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Holds the shared state of the chiller supervisor. Every field is static, so all instances and
 * callers share one set of arrays, and each per-chiller array is indexed 0..amount_chillers-1.
 */
public class Bacnet_GCOP {

	/**
	 * Set by any step that queues a write to a chiller, for example a new capacity-limit setpoint,
	 * so that the writer knows a command is pending.
	 */
	static boolean write_command = false;
	static tobject_data[][] var_out_chllers;
	static taction_write[] action_write;

	static tsupervisor supervisor;
	static long[] time_cero;
	static byte[] stage_cap_control;
	static long[] time_off_chiller;
	static byte[] current_status;
	static boolean is_capacity[];
	static boolean local_temp;
	/**
	 * Upper bound for every per-chiller loop. The arrays above must hold at least this many
	 * entries.
	 */
	static int amount_chillers=0;
	static int amount_on;
	static byte evaluation;
	static float temp_amb_ant;
	static long elapsetime;
	static long varweb;
	static boolean save_varnow;
	static boolean same_sp_control;
	static boolean allow_user;
	public static boolean force_no_control;
	public static String external_sd;
	public static File GCOPDir,FILE_BACNET,FILE_BOOT,FILE_EVALUATION,FILE_HISTORIC,FILE_BACNETDATA,
	                   FILE_SUPERVISOR,FILE_COMMAND,FILE_LASTVALUES,FILE_TIMERS,FILE_URLS_GCOP,FILE_LOAD,
	                   FILE_PLANT_TIMERS,FILE_SPV_TIMERS,FILE_RANGE_TEMP;

/**
 * Maps a BACnet engineering-unit code to a short display label. Codes without a case, such as 95
 * and anything above 144, return an empty string instead of null.
 */
public static String get_units(int u){
    
        String ret="";

        switch ( u )
        {

	        case 0://BACNET_UNITS_SQUARE_METERS
		        ret = "m2";
		        break;
	        case 1://BACNET_UNITS_SQUARE_FEET
		        ret = "ft2";
		        break;
	        case 2://BACNET_UNITS_MILLIAMPERES
		        ret = "mA";
		        break;
	        case 3://BACNET_UNITS_AMPERES
		        ret = "A";
		        break;
	        case 4://BACNET_UNITS_OHMS
		        ret = "Ohm";
		        break;
	        case 5://BACNET_UNITS_VOLTS
		        ret = "V";
		        break;
	        case 6://BACNET_UNITS_KILOVOLTS
		        ret = "kV";
		        break;
	        case 7://BACNET_UNITS_MEGAVOLTS
		        ret = "MV";
		        break;
	        case 8://BACNET_UNITS_VOLT_AMPERES
		        ret = "VA";
		        break;
	        case 9://BACNET_UNITS_KILOVOLT_AMPERES
		        ret = "kVA";
		        break;
	        case 10: // BACNET_UNITS_MEGAVOLT_AMPERES
		        ret = "MVA";
		        break;
	        case 11: // BACNET_UNITS_VOLT_AMPERES_REACTIVE
		        ret = "VAR";
		        break;
	        case 12: // BACNET_UNITS_KILOVOLT_AMPERES_REACTIVE
		        ret = "kVAR";
		        break;
	        case 13: // BACNET_UNITS_MEGAVOLT_AMPERES_REACTIVE
		        ret = "MVAR";
		        break;
	        case 14: // BACNET_UNITS_DEGREES_PHASE
		        ret = "oPh";
		        break;
	        case 15: // BACNET_UNITS_POWER_FACTOR
		        ret = "PF";
		        break;
	        case 16: // BACNET_UNITS_JOULES
		        ret = "J";
		        break;
	        case 17: // BACNET_UNITS_KILOJOULES
		        ret = "kJ";
		        break;
	        case 18: //BACNET_UNITS_WATT_HOURS
		        ret = "Wh";
		        break;
	        case 19: //BACNET_UNITS_KILOWATT_HOURS
		        ret = "kWh";
		        break;
	        case 20: //BACNET_UNITS_BTUS
		        ret = "btu";
		        break;
	        case 21: //BACNET_UNITS_THERMS
		        ret = "therm";
		        break;
	        case 22: //BACNET_UNITS_TON_HOURS
		        ret = "ton-h";
		        break;
	        case 23: //BACNET_UNITS_JOULES_PER_KILOGRAM_DRY_AIR
		        ret = "J/kg(dry-air)";
		        break;
	        case 24: //BACNET_UNITS_BTUS_PER_POUND_DRY_AIR
		        ret = "btu/pd(dry-air)";
		        break;
	        case 25: //BACNET_UNITS_CYCLES_PER_HOUR
		        ret = "cy/h";
		        break;
	        case 26: //BACNET_UNITS_CYCLES_PER_MINUTE
		        ret = "cy/min";
		        break;
	        case 27: //BACNET_UNITS_HERTZ
		        ret = "Hz";
		        break;
	        case 28: //BACNET_UNITS_GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR
		        ret = "gH2O/kg(dry-air)";
		        break;
	        case 29: //BACNET_UNITS_PERCENT_RELATIVE_HUMIDITY
		        ret = "%Hu";
		        break;
	        case 30: //BACNET_UNITS_MILLIMETERS
		        ret = "mm";
		        break;
	        case 31: //BACNET_UNITS_METERS
		        ret = "m";
		        break;
	        case 32: //BACNET_UNITS_INCHES
		        ret = "in";
		        break;
	        case 33: //BACNET_UNITS_FEET
		        ret = "ft";
		        break;

	        case 34://BACNET_UNITS_WATTS_PER_SQUARE_FOOT
		        ret = "W/ft2";
		        break;
	        case 35://BACNET_UNITS_WATTS_PER_SQUARE_METER
		        ret = "W/m2";
		        break;
	        case 36://BACNET_UNITS_LUMENS
		        ret = "lu";
		        break;
	        case 37://BACNET_UNITS_LUX
		        ret = "lux";
		        break;
	        case 38://BACNET_UNITS_FOOT_CANDLES
		        ret = "ft-cl";
		        break;
	        case 39://BACNET_UNITS_KILOGRAMS
		        ret = "kg";
		        break;
	        case 40://BACNET_UNITS_POUNDS_MASS
		        ret = "pd";
		        break;
	        case 41://BACNET_UNITS_TONS
		        ret = "ton";
		        break;
	        case 42: // BACNET_UNITS_KILOGRAMS_PER_SECOND
		        ret = "kg/s";
		        break;

	        case 43: // BACNET_UNITS_KILOGRAMS_PER_MINUTE
		        ret = "kg/min";
		        break;
	        case 44: // BACNET_UNITS_KILOGRAMS_PER_HOUR
		        ret = "kg/h";
		        break;
	        case 45: // BACNET_UNITS_POUNDS_MASS_PER_MINUTE
		        ret = "pd/min";
		        break;
	        case 46: // BACNET_UNITS_POUNDS_MASS_PER_HOUR
		        ret = "pd/h";
		        break;
	        case 47: // BACNET_UNITS_WATTS
		        ret = "W";
		        break;
	        case 48: // BACNET_UNITS_KILOWATTS
		        ret = "kW";
		        break;
	        case 49: // BACNET_UNITS_MEGAWATTS
		        ret = "MW";
		        break;
	        case 50: // BACNET_UNITS_BTUS_PER_HOUR
		        ret = "btu/h";
		        break;
	        case 51: // BACNET_UNITS_HORSEPOWER
		        ret = "HP";
		        break;
	        case 52: // BACNET_UNITS_TONS_REFRIGERATION
		        ret = "ton-ref";
		        break;
	        case 53: // BACNET_UNITS_PASCALS
		        ret = "Ps";
		        break;
	        case 54: // BACNET_UNITS_KILOPASCALS
		        ret = "kPs";
		        break;
	        case 55: // BACNET_UNITS_BARS
		        ret = "Bar";
		        break;
	        case 56: // BACNET_UNITS_POUNDS_FORCE_PER_SQUARE_INCH
		        ret = "pd/in2";
		        break;
	        case 57: // BACNET_UNITS_CENTIMETERS_OF_WATER
		        ret = "cm-H2O";
		        break;
	        case 58: // BACNET_UNITS_INCHES_OF_WATER
		        ret = "in-H2O";
		        break;
	        case 59: // BACNET_UNITS_MILLIMETERS_OF_MERCURY
		        ret = "mmHg";
		        break;
	        case 60: // BACNET_UNITS_CENTIMETERS_OF_MERCURY
		        ret = "cmHg";
		        break;
	        case 61: // BACNET_UNITS_INCHES_OF_MERCURY
		        ret = "inHg";
		        break;
	        case 62: // BACNET_UNITS_DEGREES_CELSIUS
		        ret = "oC";
		        break;
	        case 63: // BACNET_UNITS_DEGREES_KELVIN
		        ret = "oK";
		        break;
	        case 64: // BACNET_UNITS_DEGREES_FAHRENHEIT
		        ret = "oF";
		        break;
	        case 65: // BACNET_UNITS_DEGREE_DAYS_CELSIUS
		        ret = "daysC";
		        break;
	        case 66: // BACNET_UNITS_DEGREE_DAYS_FAHRENHEIT
		        ret = "daysF";
		        break;
	        case 67: // BACNET_UNITS_YEARS
		        ret = "year";
		        break;
	        case 68: // BACNET_UNITS_MONTHS
		        ret = "month";
		        break;
	        case 69: // BACNET_UNITS_WEEKS
		        ret = "week";
		        break;
	        case 70: // BACNET_UNITS_DAYS
		        ret = "day";
		        break;
	        case 71: // BACNET_UNITS_HOURS
		        ret = "hour";
		        break;
	        case 72: // BACNET_UNITS_MINUTES
		        ret = "min";
		        break;
	        case 73: // BACNET_UNITS_SECONDS
		        ret = "sec";
		        break;
	        case 74: // BACNET_UNITS_METERS_PER_SECOND
		        ret = "m/s";
		        break;
	        case 75: // BACNET_UNITS_KILOMETERS_PER_HOUR
		        ret = "km/h";
		        break;
	        case 76: // BACNET_UNITS_FEET_PER_SECOND
		        ret = "ft/s";
		        break;
	        case 77: // BACNET_UNITS_FEET_PER_MINUTE
		        ret = "ft/min";
		        break;
	        case 78: // BACNET_UNITS_MILES_PER_HOUR
		        ret = "miles/h";
		        break;
	        case 79: // BACNET_UNITS_CUBIC_FEET
		        ret = "ft3";
		        break;
	        case 80: // BACNET_UNITS_CUBIC_METERS
		        ret = "m3";
		        break;
	        case 81: // BACNET_UNITS_IMPERIAL_GALLONS
		        ret = "imp-gals";
		        break;
	        case 82: // BACNET_UNITS_LITERS
		        ret = "lt";
		        break;
	        case 83: // BACNET_UNITS_US_GALLONS
		        ret = "us-gals";
		        break;
	        case 84: // BACNET_UNITS_CUBIC_FEET_PER_MINUTE
		        ret = "ft3/min";
		        break;
	        case 85: // BACNET_UNITS_CUBIC_METERS_PER_SECOND
		        ret = "m3/s";
		        break;
	        case 86: // BACNET_UNITS_IMPERIAL_GALLONS_PER_MINUTE
		        ret = "imp-gals/m";
		        break;
	        case 87: // BACNET_UNITS_LITERS_PER_SECOND
		        ret = "lt/s";
		        break;
	        case 88: // BACNET_UNITS_LITERS_PER_MINUTE
		        ret = "lt/min";
		        break;
	        case 89: // BACNET_UNITS_US_GALLONS_PER_MINUTE
		        ret = "us-gals/min";
		        break;
	        case 90: // BACNET_UNITS_DEGREES_ANGULAR
		        ret = "oAngular";
		        break;
	        case 91: // BACNET_UNITS_DEGREES_CELSIUS_PER_HOUR
		        ret = "oC/h";
		        break;
	        case 92: // BACNET_UNITS_DEGREES_CELSIUS_PER_MINUTE
		        ret = "oC/min";
		        break;
	        case 93: // BACNET_UNITS_DEGREES_FAHRENHEIT_PER_HOUR
		        ret = "oF/h";
		        break;
	        case 94: // BACNET_UNITS_DEGREES_FAHRENHEIT_PER_MINUTE
		        ret = "oF/min";
		        break;
	        case 96: // BACNET_UNITS_PARTS_PER_MILLION
		        ret = "parts/million";
		        break;
	        case 97: // BACNET_UNITS_PARTS_PER_BILLION
		        ret = "parts/billion";
		        break;
	        case 98: // BACNET_UNITS_PERCENT
		        ret = "%";
		        break;
	        case 99: // BACNET_UNITS_PERCENT_PER_SECOND
		        ret = "%/s";
		        break;
	        case 100: // BACNET_UNITS_PER_MINUTE
		        ret = "%/min";
		        break;
	        case 101: // BACNET_UNITS_PER_SECOND
		        ret = "/s";
		        break;
	        case 102: // BACNET_UNITS_PSI_PER_DEGREE_FAHRENHEIT
		        ret = "psi/oF";
		        break;
	        case 103: // BACNET_UNITS_RADIANS
		        ret = "rad";
		        break;
	        case 104: // BACNET_UNITS_REVOLUTIONS_PER_MINUTE
		        ret = "rev/min";
		        break;
	        case 115:
		         ret = "in2";
		        break;
	        case 116:
		        ret = "cm2";
		        break;
	        case 117: // BACNET_UNITS_BTUS_PER_POUND
		        ret = "btu/pd";
		        break;
	        case 118:
		         ret = "cm";
		        break;
	        case 119: // BACNET_UNITS_POUNDS_MASS_PER_SECOND
		        ret = "pd/s";
		        break;
	        case 120: // BACNET_UNITS_DELTA_DEGREES_FAHRENHEIT
		        ret = "delta-oF";
		        break;
	        case 121://BACNET_UNITS_DELTA_DEGREES_KELVIN
		        ret = "delta-oK";
		        break;
	        case 122://BACNET_UNITS_KILOOHMS
		        ret = "kOhm";
		        break;
	        case 123: // BACNET_UNITS_MEGAOHMS
		        ret = "MOhm";
		        break;
	        case 124: // BACNET_UNITS_MILLIVOLTS
		        ret = "mV";
		        break;
	        case 125://BACNET_UNITS_KILOJOULES_PER_KILOGRAM
		        ret = "kJ/kg";
		        break;
	        case 126://BACNET_UNITS_MEGAJOULES
		        ret = "MJ";
		        break;
	        case 127://BACNET_UNITS_JOULES_PER_DEGREE_KELVIN
		        ret = "j/oK";
		        break;
	        case 128://BACNET_UNITS_JOULES_PER_KILOGRAM_DEGREE_KELVIN
		        ret = "j/kg oK";
		        break;
	        case 129: // BACNET_UNITS_KILOHERTZ
		        ret = "kHz";
		        break;
	        case 130: // BACNET_UNITS_MEGAHERTZ
		        ret = "MHz";
		        break;
	        case 131:
		         ret = "/h";
		        break;
	        case 132: // BACNET_UNITS_MILLIWATTS
		        ret = "mW";
		        break;
	        case 133://BACNET_UNITS_HECTOPASCALS
		        ret = "hPs";
		        break;
	        case 134://BACNET_UNITS_MILLIBARS
		        ret = "mBar";
		        break;
	        case 135: //BACNET_UNITS_CUBIC_METERS_PER_HOUR
		        ret = "m3/h";
		        break;
	        case 136: //BACNET_UNITS_LITERS_PER_HOUR
		        ret = "lt/h";
		        break;
	        case 137: //BACNET_UNITS_KILOWATT_HOURS_PER_SQUARE_METER
		        ret = "kWh/m2";
		        break;
	        case 138: //BACNET_UNITS_KILOWATT_HOURS_PER_SQUARE_FOOT
		        ret = "kWh/ft2";
		        break;
	        case 139: //BACNET_UNITS_MEGAJOULES_PER_SQUARE_METER
		        ret = "MJ/m2";
		        break;
	        case 140: //BACNET_UNITS_MEGAJOULES_PER_SQUARE_FOOT
		        ret = "MJ/ft2";
		        break;
	        case 141://BACNET_UNITS_WATT_PER_SQUARE_METER_DEGREE_KELVIN
		        ret = "W/m2oK";
		        break;
	        case 142://BACNET_UNITS_CUBIC_FEET_PER_SECOND
		        ret = "ft3/s";
		        break;
	        case 143: //BACNET_UNITS_PERCENT_OBSCURATION_PER_FOOT
		        ret = "%/ft";
		        break;
	        case 144: //BACNET_UNITS_PERCENT_OBSCURATION_PER_METER
		        ret = "%/meter";
		        break;
	        // Codes 105 to 114 all share the label "$$".
	        case 105:
	        case 106:
	        case 107:
	        case 108:
	        case 109:
	        case 110:
	        case 111:
	        case 112:
	        case 113:
	        case 114:

		         ret = "$$";
		        break;
            default :
                break;

        }
        
        return ret;
    }

    /**
     * Sets same_sp_control when two or more defined chillers (with prot > 0) all write their
     * setpoint to the same BACnet address, object type and 4-byte object identifier. Only plants
     * with 2 to 4 chillers are checked. Any other count leaves the flag false.
     */
    public static void check_sp_control() {
	    try {
		    int k = 0;
		    int c = 0;
		    String ad = "";
		    int ot = 0;
		    byte[] oi = {0, 0, 0, 0};
            boolean first=true;
		    same_sp_control = false;

		    // c counts qualifying chillers. k starts at 1 for the first one and is incremented for
		    // every later chiller whose target differs from that first target. So k == 1 means
		    // every chiller matched it.
		    if (amount_chillers > 1 && amount_chillers < 5) {
			    for ( int i = 0; i < amount_chillers; i++ ) {
				    if (var_out_chllers[i][0].defined && var_out_chllers[i][0].prot > 0) {
					    c++;
					    if (first) {
						    first = false;
						    k = 1;
						    ad = var_out_chllers[i][0].bac_add.trim();
						    ot = var_out_chllers[i][0].objtype;
						    // Only the first qualifying chiller's address, type and identifier
						    // serve as the reference for all later comparisons.
						    for ( int j = 0; j < 4; j++ )oi[j] = var_out_chllers[i][0].objident[j];
					    }else {
						    if (ad.equals(var_out_chllers[i][0].bac_add.trim()) ) {
							    if (ot == var_out_chllers[i][0].objtype ) {
								    boolean same=true;
								    for (int j = 0; j < 4; j++ ) if (oi[j] != var_out_chllers[i][0].objident[j] )same=false;
								    if(!same) k++;
							    }else
    								k++;
						    } else k++;
					    }
				    }
			    }
			    // A single qualifying chiller (c == 1) is not treated as a shared setpoint.
			    if (c > 1 && k == 1)same_sp_control = true;
		    }
            // The result is reported through the error log in both cases, not only when the
            // outputs differ.
            if (same_sp_control)
               SerialModbus.put_errors("The same setpoint output");
            else
               SerialModbus.put_errors("Different setpoint output");
	    }catch(RuntimeException e){ }
    }

    /**
     * Steps each running chiller through the capacity-limit stages. Stage 1 is set by
     * check_on_capacity while capacity is below 10. Stage 2 applies capacity_phase1, stage 3
     * applies capacity_phase2, and stage 0 releases the limit to 100%. Every change queues a write
     * and raises write_command.
     */
    static void control_capacity(){
	    try {
	        Calendar d2 = Calendar.getInstance();
		    int houroff;
		    int minon;
            if (supervisor.enable_limit_capacity) {
                for (int i = 0; i < amount_chillers; i++) {
                    // Only chillers that are not in maintenance, that take part in capacity
                    // control, and whose status is on are staged.
                    if (supervisor.manten[i] == 0 && is_capacity[i] && current_status[i] == 1) {
                        if (stage_cap_control[i] == 1) {

                            // Whole hours the chiller has been off, truncated. For example,
                            // 5400000 ms off gives 1 hour. The phased start is applied only after
                            // a stop of at least time_stopped hours. A shorter stop goes straight
                            // to full capacity.
                            houroff = (int) (((d2.getTimeInMillis() - time_off_chiller[i]) / 1000.0f) / 3600.0f);
                            if (houroff >= supervisor.time_stopped) {
                                stage_cap_control[i] = 2;
                                supervisor.setpoint_limit_capacity[i] = supervisor.capacity_phase1;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            } else {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (stage_cap_control[i] == 2) {
                            // Minutes since time_cero. check_on_capacity refreshes time_cero on
                            // every pass while capacity is below 10, so this counts from the last
                            // low-capacity reading.
                            minon = (int) (((d2.getTimeInMillis() - time_cero[i]) / 1000.0f) / 60.0f);
                            // For example, with time_phase1 = 10 and time_phase2 = 20, minutes 10
                            // to 29 move to stage 3 and minute 30 or later releases the limit.
                            // Below minute 10 the chiller stays in stage 2.
                            if (minon >= supervisor.time_phase1 && minon < (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 3;
                                supervisor.setpoint_limit_capacity[i] = supervisor.capacity_phase2;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            } else if (minon >= (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (stage_cap_control[i] == 3) {
                            minon = (int) (((d2.getTimeInMillis() - time_cero[i]) / 1000.0f) / 60.0f);
                            if (minon >= (supervisor.time_phase1 + supervisor.time_phase2)) {
                                stage_cap_control[i] = 0;
                                supervisor.setpoint_limit_capacity[i] = 100.0f;
                                action_write[i].is_manual_sp_limit = false;
                                action_write[i].write_sp_lim = true;
                                write_command = true;
                            }
                        } else if (supervisor.active_limit_capacity[i] != 100.0f) {
                            supervisor.setpoint_limit_capacity[i] = 100.0f;
                            action_write[i].is_manual_sp_limit = false;
                            action_write[i].write_sp_lim = true;
                            write_command = true;
                        }
                    }
                }
            }
	    }catch (RuntimeException e){ }
    }

    /**
     * Counts the capacity chillers that are running and tracks on/off transitions. A capacity
     * below 10 counts as off and restarts the stage timer. The last values are saved only when
     * some status actually changes.
     */
    static void check_on_capacity(){
	    try {
		    amount_on = 0;
		    boolean savelast=false;
		    Calendar d1 = Calendar.getInstance();
		    for (int i = 0; i < amount_chillers; i++ ) {
			    if (supervisor.manten[i] == 0 && is_capacity[i] ) {
				    if (supervisor.Capacidad_Act[i] < 10.0f ) {
					    time_cero[i] = d1.getTimeInMillis();
					    stage_cap_control[i] = 1;
					    if (current_status[i] == 1 ) {
						    current_status[i] = 0;
	    					// The stop time is recorded only on the on-to-off transition, so
	    					// control_capacity measures the whole time the chiller has been off.
	    					time_off_chiller[i] = d1.getTimeInMillis();
						    savelast = true;
					    }
				    }else {
					    amount_on++;
					    if (current_status[i] == 0 ) {
						    current_status[i] = 1;
						    savelast = true;
					    }
				    }
			    }
		    }
		    if (savelast)write_lastvalues();
	    }catch(RuntimeException e){ }
    }

    /**
     * Returns the setpoint to send to chiller nc. If capacity control is inactive, or the chillers
     * share one setpoint output while more than one is on, sp is returned unchanged.
     */
    float new_sp (int nc, float sp){
	    float res = sp;
	    float VSP;
	    float ESP;
	    try {
	        long tic1;
		    if ((supervisor.capacity_time > 30 || supervisor.capacity_control > 1.0f ) && is_capacity[nc] && (!same_sp_control || amount_on == 1) ) {
			    // A chiller below 10 capacity is treated as starting, and it gets the plant
			    // control setpoint.
			    if (supervisor.Capacidad_Act[nc] > 10.0f ) {
				    if (supervisor.capacity_time > 30 ) {
	    				Calendar d2 = Calendar.getInstance();
	                    // capacity_time is compared in seconds. During the first capacity_time
	                    // seconds after the last low-capacity reading, the plant control setpoint
	                    // is held.
	                    tic1 = (d2.getTimeInMillis() - time_cero[nc]) / 1000;
					    if (tic1 < supervisor.capacity_time ) {
	    					res = supervisor.setpoint_control[0];
					    }else {
						    // Below the capacity_control target the setpoint is not allowed to
						    // rise above the current output. At or above it, the setpoint may rise
						    // by at most sp_var/60 per call. For example, sp_var = 3 gives 0.05
						    // per step.
						    if (supervisor.cap_cal[nc] < supervisor.capacity_control ) {
							    if (sp >= supervisor.setpoint_output[nc])res = supervisor.setpoint_output[nc];
						    }else {
							    if (sp > supervisor.setpoint_output[nc]) {
	    							VSP = supervisor.sp_var / 60.0f;
	    							ESP = sp - supervisor.setpoint_output[nc];
	    							if (ESP > VSP)res = supervisor.setpoint_output[nc] + VSP;
							    }
						    }
					    }
				    }else {
					    if (supervisor.cap_cal[nc] < supervisor.capacity_control ) {
						    if (sp >= supervisor.setpoint_output[nc])res = supervisor.setpoint_output[nc];
					    }else {
						    if (sp > supervisor.setpoint_output[nc]) {
	    						VSP = supervisor.sp_var / 60.0f;
	    						ESP = sp - supervisor.setpoint_output[nc];
	    						if (ESP > VSP)res = supervisor.setpoint_output[nc] + VSP;
						    }
					    }
				    }
			    } else res = supervisor.setpoint_control[0];
		    }
	    } catch (RuntimeException e) {}
	    return res;
    }

    /**
     * Tracks whether the ambient reading ta is live. A new value in the range 1 to 122 resets the
     * timer. An unchanged or out-of-range value keeps the previous timestamp, and once 30 minutes
     * (1800 s) pass without a valid change, local_temp becomes false.
     */
    static void check_temp_amb(float ta){
	    try {
		    long et;

            Calendar d2 = Calendar.getInstance();
            et = d2.getTimeInMillis();

		    if (temp_amb_ant != ta && !(ta > 122.0f) && !(ta < 1.0f) ) {
			    temp_amb_ant = ta;
			    elapsetime = et;
			    local_temp = true;
		    }else {
			    // seconds since the ambient temperature last changed
			    long tic1 = (et - elapsetime) / 1000;
	            int m = (int) (Math.round((float) tic1));
			    if (m>= (30 * 60) ) {
				    local_temp = false;
			    } else {
				    local_temp = true;
			    }
		    }
	    } catch (Exception e) {
		    // On any failure the reading is still treated as local.
		    local_temp = true;
	    }
    }

    /**
     * Records the time of the last web access. check_last_web uses it to decide whether control is
     * forced off.
     */
    static void save_last_web(){

        Calendar d2 = Calendar.getInstance();
        varweb = d2.getTimeInMillis();
        force_no_control = false;
        save_varnow = true;
    }

    /**
     * force_control_off runs whenever the user is not allowed. The value left in force_no_control,
     * however, is decided by the age of the last web access that follows.
     */
    void check_last_web(){
        long tic1;
        int culling_time;
        
        if (!allow_user ) {
            force_no_control = true;
            force_control_off();
            evaluation = 0;
        }else {
            force_no_control = false;
        }
        Calendar d2 = Calendar.getInstance();
        tic1 = (d2.getTimeInMillis() - varweb) / 1000;
        // Whole hours since save_last_web. Anything over 360 hours (15 days) forces no control. If
        // varweb is still 0, the age is measured from the epoch and therefore exceeds the limit.
        culling_time = (int) ( (float) (tic1 / 3600.0f) );
        if (culling_time > 360 ) {
            force_no_control = true;
        }else 
		    force_no_control = false;
    }

    /**
     * Probes the directory by creating, writing and deleting a test file. It returns true only if
     * every step succeeds without an exception.
     */
    private static boolean write_external(String esd){
	boolean z = false;
        try {
            File writedir = new File((esd + "/"));
            File dataFile = new File(writedir, "WriteText.txt");
            OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(dataFile));
            fout.write("File Write Test");
            fout.close();
            dataFile.delete();
            z = true;
        } catch (Exception e) {
        }
	return z;
    }
  
    /**
     * Only MEDIA_MOUNTED counts as usable. Read-only and every other state return false.
     */
    private static boolean TF_present() {

        boolean mExternalStorageAvailable;

        String state = android.os.Environment.getExternalStorageState();

        if (state.equals(android.os.Environment.MEDIA_MOUNTED)){
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know
            // is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Always creates BKData_<DirData> on primary external storage. The returned directory is
     * external_sd/DirData when external_sd exists, is writable and the folder can be made. Every
     * other case falls back to <primary storage>/DirData.
     */
    public static File initial_dir(String DirData){
	File bdata = Environment.getExternalStorageDirectory();
	File tempData = new File(bdata.getAbsolutePath() + "/BKData_"+ DirData);
	if (!tempData.exists()) {
	    tempData.mkdirs();
	}

	File OPDir = null;

        if (TF_present()) {
	    File writedir = new File((external_sd + "/"));
            if (writedir.exists()) {
		if (write_external(external_sd)) {
		    OPDir = new File(writedir.getAbsolutePath() + "/" + DirData);
                    // When the folder already exists it is used as is. The fallback applies only
                    // if mkdirs fails.
                    if ( !OPDir.exists() )
	        	if (!OPDir.mkdirs()) {
			    OPDir = new File((Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData));
			    if (!OPDir.exists()) {
		    		OPDir.mkdirs();
			    }
			}
		} else {
		    OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
		    if (!OPDir.exists()) {
		    	OPDir.mkdirs();
		    }
		}
            } else {
		OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
		if (!OPDir.exists()) {
		    OPDir.mkdirs();
		}
	    }

        } else {
	    OPDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DirData);
	    if (!OPDir.exists()) {
    		OPDir.mkdirs();
	    }
        }

	return OPDir;
    }
   
    /**
     * GCOPDir must already be set, because every file is resolved under it. Only HISTORIC and DATA
     * are created as directories here. The .dat and .txt files are just named.
     */
    private void init_files(){

	FILE_BOOT=new File(GCOPDir,"lastboot.dat");
	FILE_EVALUATION=new File(GCOPDir,"evaluation.dat");
	FILE_HISTORIC=new File(GCOPDir,"HISTORIC");
	FILE_BACNETDATA=new File(GCOPDir,"DATA");
	FILE_SUPERVISOR=new File(GCOPDir,"supervidor.dat");
	FILE_COMMAND=new File(GCOPDir,"command.dat");
	FILE_LASTVALUES=new File(GCOPDir,"lastvalues.dat");
	FILE_BACNET=new File(GCOPDir,"gcop_moxa.dat");
	FILE_TIMERS=new File(GCOPDir,"timers.dat");
	FILE_URLS_GCOP=new File(GCOPDir,"secondary_urls_gcop.txt");
	FILE_PLANT_TIMERS=new File(GCOPDir,"plant_timers.dat");
	FILE_SPV_TIMERS=new File(GCOPDir,"spv_timers.dat");
	FILE_LOAD=new File(GCOPDir,"load.dat");
	FILE_RANGE_TEMP=new File(GCOPDir,"lastranges.dat");

	if (!FILE_HISTORIC.exists()) FILE_HISTORIC.mkdirs();
	if (!FILE_BACNETDATA.exists()) FILE_BACNETDATA.mkdirs();
    }
}
