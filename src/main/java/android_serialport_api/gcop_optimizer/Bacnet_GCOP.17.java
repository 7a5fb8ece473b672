package android_serialport_api.gcop_optimizer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class Bacnet_GCOP {

    /**
     * Capacity set point for the mains limiter; it goes into the JSON unformatted.
     */
    public static float sp_capacity;										//set point de capacidad para limitador de red electrica
    /**
     * Temperature range for the chillers; sent only with two decimals.
     */
    static float max_tem_range, min_tem_range;								//rango de temperatura para chillers
    static boolean range_enabled; 											//habilita activacion central de chiller por rango de temperatura

    public static boolean	save_command;									//habilita la grabacion de los valores en disco de JAVA
    static boolean			server_update;									//fuerza actualizacion de inforamcion desde Bacnet
    static byte				refresh_hab;									//para forzar el refresco de la pantalla de inicio
    static boolean 			is_on_timer;									//habilita el tiempo ON/OFF para todos o para GCOP
    /**
     * Bacnet write priority; sent to readers as an int.
     */
    public static byte 		write_priority;									//prioridad de escritura en bacnet
    public static boolean 	isFahrenheit = true;

    static tsupervisor 		supervisor;												//Estructura para las variables del supervisor
    /**
     * Indexed [chiller][slot]; prepare_JSON_SUP_chiller reads slots 0, 1, 2, 4 and 5 of the first
     * amount_chillers rows.
     */
    static tobject_data 	[][]var_out_chllers;
    public static File 		FILE_COMMAND;
    /**
     * Read at indices 0..3 for the web layout, so it needs at least four entries.
     */
    static  byte []  		chillers_numbers;
    static int days_count; //cantidad de dias online

    static byte evaluation;


    static int amount_chillers;											//Numero de chillers

    /**
     * Two decimals with an explicit minus sign for negatives, e.g. 3.456 gives "3.46" and -0.5
     * gives "-0.50". Separators follow the default locale.
     */
    static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
    /**
     * Same as formatter but with three decimals, used for sp_var.
     */
    static DecimalFormat formatter3 = new DecimalFormat("#0.000;-#0.000");

    /**
     * Builds the supervisor state as one comma-separated JSON array whose meaning is purely
     * positional, so any field added, removed or moved here must change in the same order on every
     * reader. The web variant (is_web) inserts extra fields, so both layouts shift independently.
     */
    static String prepare_JSON_SUP_chiller(Boolean is_web,int id){

        // Any exception below is swallowed and the text built so far is returned, so a caller can
        // get a truncated array without the closing bracket.
        String JSON_SUP_CHIILERS="";
        try {

            if(is_web) {
                // Both layouts begin with the tag 33; only the web one follows it with the
                // caller's id.
                JSON_SUP_CHIILERS="[33,";
                JSON_SUP_CHIILERS+=id+",";
            }else
                JSON_SUP_CHIILERS="[33,";

            JSON_SUP_CHIILERS+=(int)supervisor.cant_chiller+",";

            // Every per-chiller array is read at indices 0..3, so it must hold at least four
            // entries or the method stops early with a partial string.
            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.errorcom[i]+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_comp[0])+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_comp[1])+",";


                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_control[0])+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_control[1])+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.bm)+",";

            if(supervisor.Hab_SPV)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_output[i])+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.SP_Control)+",";

                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_amb)+",";

            if(supervisor.Is_prom)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Max_Capacidad[i]+",";
            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Hab_Promedio[i]+",";
            for(int i=0; i<4; i++)  	    JSON_SUP_CHIILERS+=(int)supervisor.Secuencia[i]+",";

            if(supervisor.override_sec)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=supervisor.Wait_FB+",";
            JSON_SUP_CHIILERS+=supervisor.Time_Rot+",";

            if(supervisor.Hab_Control)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";


            for(int i=0; i<3; i++) 		JSON_SUP_CHIILERS+=formatter.format(supervisor.Val_SPTN_Mezcla[i])+",";
                JSON_SUP_CHIILERS+=supervisor.Hora_Rot+",";
                JSON_SUP_CHIILERS+=(int)supervisor.Porc_Subida+",";

                JSON_SUP_CHIILERS+=(int)supervisor.Porc_Bajada+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Banda_S)+",";

                JSON_SUP_CHIILERS+=supervisor.Demora_ON_OFF+",";
                JSON_SUP_CHIILERS+=supervisor.tiempo_check+",";

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=(int)supervisor.Hab_SC[i]+",";
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Temp_mezcla)+",";

            for(int i=0; i<4; i++)	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_ent[i])+",";
            for(int i=0; i<4; i++)	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_sal[i])+",";
            for(int i=0; i<4; i++)        JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_SP[i])+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.prom_sp)+",";



            JSON_SUP_CHIILERS+=supervisor.Hour_Count+",";
            for(int i=0; i<4;i++) JSON_SUP_CHIILERS+=(int)supervisor.sec_actual[i]+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.cap_cal[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.Capacidad_Act[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.accion_chiller[i]+",";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.falla_chiller[i]+",";

            for(int i=0;i<4;i++)
                JSON_SUP_CHIILERS+=(int)supervisor.estado_chiller[i]+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_ent_cond[i])+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_sal_cond[i])+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=(int)supervisor.bomba_chiller[i]+",";

            for(int i=0; i<4; i++)
                JSON_SUP_CHIILERS+=(int)supervisor.cond_chiller[i]+",";

            // This constant exists only in the web layout, so every later field sits one position
            // further on for web readers.
            if(is_web)
                JSON_SUP_CHIILERS+=formatter.format(6.64f)+",";	//valor fijo enviado solo a la web

            JSON_SUP_CHIILERS+=(int)supervisor.D_ON_OFF+",";
            JSON_SUP_CHIILERS+=(int)supervisor.errores+",";

            // Both branches send start_plant; the web branch then appends the local date and time.
            if(!is_web)
                JSON_SUP_CHIILERS+=(int)supervisor.start_plant+",";
            else{
                JSON_SUP_CHIILERS+=(int)supervisor.start_plant+",";


                // Calendar.getInstance() uses the device's default time zone and locale.
                final Calendar c = Calendar.getInstance();

                // Calendar months are zero-based, so 1 is added: January is sent as 1, not 0.
                JSON_SUP_CHIILERS+=		c.get(Calendar.YEAR)+","+
                        (c.get(Calendar.MONTH) + 1)+","+
                        c.get(Calendar.DAY_OF_MONTH)+",";
                JSON_SUP_CHIILERS+=		c.get(Calendar.HOUR_OF_DAY)+","+
                        c.get(Calendar.MINUTE)+","+
                        c.get(Calendar.SECOND)+",";

            }
            JSON_SUP_CHIILERS+=formatter3.format(supervisor.sp_var)+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_space)+",";

            JSON_SUP_CHIILERS+=formatter.format(supervisor.lim_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.lim_space)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.bm_hum)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.bm_space)+",";

            JSON_SUP_CHIILERS+=(int)supervisor.hab_hum+",";
            JSON_SUP_CHIILERS+=(int)supervisor.hab_space+",";

            JSON_SUP_CHIILERS+=(int)evaluation+",";

            // The same slot carries refresh_hab for the local screen but the makelog flag (1 or 0)
            // for the web.
            if(!is_web)JSON_SUP_CHIILERS+=(int)refresh_hab+",";
            else
            {
                if(SerialModbus.makelog)JSON_SUP_CHIILERS+="1,";
                else JSON_SUP_CHIILERS+="0,";
            }

            JSON_SUP_CHIILERS+=formatter.format(supervisor.val_winter)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.limit_winter)+",";
            JSON_SUP_CHIILERS+=(int)supervisor.space_control_mode+",";

            for(int i=0; i<8; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.temp_zonas[i])+",";

            // The local layout sends only the four consumption values. The web layout first sends
            // the four chiller numbers, then the consumptions, license, MAC and IP.
            if(!is_web)for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.consumos[i])+",";
            else {

                for(int i=0; i<4; i++)
                    JSON_SUP_CHIILERS+=formatter.format(chillers_numbers[i])+",";

                for(int i=0; i<4; i++)
                    JSON_SUP_CHIILERS+=formatter.format(supervisor.consumos[i])+",";

                JSON_SUP_CHIILERS+=Optimizer.saved_license+",";
                // If wlan0 reports an empty address, the eth0 address is sent instead. Either can
                // still come back empty, which leaves an empty field between commas.
                String mac= Utils.getMACAddress("wlan0").trim();
                if(mac.trim().equals(""))mac=Utils.getMACAddress("eth0").trim();			//attach mac address and IP
                JSON_SUP_CHIILERS+=mac+",";
                JSON_SUP_CHIILERS+=get_ip()+",";
            }

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=(int)supervisor.manten[i]+",";
            JSON_SUP_CHIILERS+=Optimizer.running_hours+",";

            // sp_capacity and the unformatted floats use Float.toString, not the two-decimal
            // formatter, so they may carry more digits or exponent notation.
            JSON_SUP_CHIILERS+=sp_capacity+",";
            JSON_SUP_CHIILERS+=supervisor.capacity_control+",";
            JSON_SUP_CHIILERS+=supervisor.capacity_time+",";
            for(int i=0; i<4; i++) JSON_SUP_CHIILERS+=formatter.format(supervisor.setpoint_limit_capacity[i])+",";

            for(int i=0; i<4;i++)
                JSON_SUP_CHIILERS+=formatter.format(supervisor.active_limit_capacity[i])+",";
            if(supervisor.enable_limit_capacity)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";



            JSON_SUP_CHIILERS+=supervisor.time_phase1+",";
            JSON_SUP_CHIILERS+=supervisor.time_phase2+",";
            JSON_SUP_CHIILERS+=supervisor.time_stopped+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.capacity_phase1)+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.capacity_phase2)+",";
            // The unit flag is 1 for Fahrenheit and 2 otherwise, never 0.
            if(isFahrenheit)
                JSON_SUP_CHIILERS+="1,";
            else
                JSON_SUP_CHIILERS+="2,";

            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.ton_ref_max[i])+",";
            for(int i=0; i<4; i++) 	    JSON_SUP_CHIILERS+=formatter.format(supervisor.cal_ton_ref[i])+",";
            JSON_SUP_CHIILERS+=supervisor.time_on_cap+",";
            JSON_SUP_CHIILERS+=supervisor.time_off_cap+",";
            JSON_SUP_CHIILERS+=formatter.format(supervisor.min_sp_start)+",";

            if(is_on_timer)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=(int)write_priority+",";
            if(range_enabled)JSON_SUP_CHIILERS+="1,";
            else JSON_SUP_CHIILERS+="0,";

            JSON_SUP_CHIILERS+=formatter.format(max_tem_range)+",";
            JSON_SUP_CHIILERS+=formatter.format(min_tem_range)+",";
            // The array is closed here. Everything after this point changes state but adds nothing
            // to the returned text.
            JSON_SUP_CHIILERS+=days_count+"]";

            // This runs only when the whole string was built without an exception. It copies
            // values into updated_values for slots 0, 1, 2, 4 and 5 of each defined chiller.
            // amount_chillers must not exceed the rows of var_out_chllers.
            for(int i=0;i<amount_chillers;i++){	//shift all the values of the site parameters

                if(var_out_chllers[i][0].defined)	var_out_chllers[i][0].updated_values = var_out_chllers[i][0].values;
                if(var_out_chllers[i][1].defined)	var_out_chllers[i][1].updated_values = var_out_chllers[i][1].values;
                if(var_out_chllers[i][2].defined)	var_out_chllers[i][2].updated_values = var_out_chllers[i][2].values;
                if(var_out_chllers[i][4].defined)	var_out_chllers[i][4].updated_values = var_out_chllers[i][4].values;
                if(var_out_chllers[i][5].defined)	var_out_chllers[i][5].updated_values = var_out_chllers[i][5].values;

            }
        }
        catch(IllegalArgumentException e){} catch(ArrayIndexOutOfBoundsException e){	}
        catch (Exception e) {		}
        return JSON_SUP_CHIILERS;
    }

    //+++++++++++++ write the supervisor commands into FILE_COMMAND ++++++++++++++++++++
    void write_commands()
    {
        DataOutputStream out ;

        try {
            // FileOutputStream truncates the existing file, so a failure part-way through leaves a
            // shortened command file.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FILE_COMMAND.toString())));

            try {

                // Cleared before writing so the command variables are released for saving again.
                this.save_command=false;	//desbloquea el uso de variables para grabado

                this.init_combination();

                // A pending server_update suppresses exactly one Bacnet update. The flag is reset
                // either way, so the next call updates again.
                if(this.server_update==false)this.update_bacnet_server();
                this.server_update=false;
                // The file is a fixed binary sequence with no field tags or version. Whatever
                // reads FILE_COMMAND must read the same types in exactly this order, so insert new
                // fields only at the end.
                out.writeFloat(this.supervisor.temp_comp[0]);
                out.writeFloat(this.supervisor.temp_comp[1]);
                out.writeFloat(this.supervisor.setpoint_control[0]);
                out.writeFloat(this.supervisor.setpoint_control[1]);
                out.writeFloat(this.supervisor.bm);
                out.writeBoolean(this.supervisor.Hab_SPV);
                out.writeBoolean(this.supervisor.Is_prom);
                // writeByte keeps only the low 8 bits of its argument.
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Max_Capacidad[i]);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Hab_Promedio[i]);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Secuencia[i]);
                out.writeBoolean(this.supervisor.override_sec);
                out.writeInt(this.supervisor.Wait_FB);
                out.writeInt(this.supervisor.Time_Rot);
                out.writeBoolean(this.supervisor.Hab_Control);
                for(int i=0;i<3;i++)   out.writeFloat(this.supervisor.Val_SPTN_Mezcla[i]);
                out.writeInt(this.supervisor.Hora_Rot);
                out.writeByte(this.supervisor.Porc_Subida);
                out.writeByte(this.supervisor.Porc_Bajada);
                out.writeFloat(this.supervisor.Banda_S);
                out.writeInt(this.supervisor.Demora_ON_OFF);
                out.writeInt(this.supervisor.tiempo_check);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.Hab_SC[i]);
                // sp_var is written here but appears much later in the JSON array; file order and
                // JSON order are independent.
                out.writeFloat(this.supervisor.sp_var);
                out.writeFloat(this.supervisor.lim_hum);
                out.writeFloat(this.supervisor.lim_space);
                out.writeFloat(this.supervisor.bm_hum);
                out.writeFloat(this.supervisor.bm_space);
                out.writeByte(this.supervisor.hab_hum);
                out.writeByte(this.supervisor.hab_space);
                out.writeFloat(this.supervisor.limit_winter);
                out.writeByte(this.supervisor.space_control_mode);
                for(int i=0;i<4;i++)   out.writeByte(this.supervisor.manten[i]); //mantenimiento

                out.writeInt(this.supervisor.capacity_time);				//tiempo
                out.writeFloat(this.supervisor.capacity_control);		//sp del limitador de capacidad
                out.writeBoolean(this.supervisor.enable_limit_capacity);//enable de controlador de capacidad
                for(int i=0; i<4; i++)out.writeFloat(this.supervisor.setpoint_limit_capacity[i]);			//set point de capacidad para ejecucion

                out.writeInt(this.supervisor.time_phase1);		//tiempo
                out.writeInt(this.supervisor.time_phase2);		//tiempo
                out.writeInt(this.supervisor.time_stopped);	    //tiempo detenido
                out.writeFloat(this.supervisor.capacity_phase1);
                out.writeFloat(this.supervisor.capacity_phase2);

                // These are static settings rather than supervisor fields, but they are still part
                // of the same byte sequence.
                out.writeBoolean(this.is_on_timer);	//habilita el tiempo ON OFF general o para GCOP
                for(int i=0; i<4; i++)out.writeFloat(this.supervisor.ton_ref_max[i]);		//toneladas de ref para los chillers
                out.writeInt(this.supervisor.time_on_cap);
                out.writeInt(this.supervisor.time_off_cap);
                out.writeFloat(this.supervisor.min_sp_start);						//setpoint minimo para activar el sistema

                out.writeBoolean(this.range_enabled);

                }
            catch (IOException e) {	SerialModbus.put_errors("Error saving Commands");	}
            catch (Exception e) {SerialModbus.put_errors("Error saving Commands");}
            finally{	 out.close();	}
        } catch (FileNotFoundException e) {SerialModbus.put_errors("Error trying to write Commands file");}
        catch (Exception e) {SerialModbus.put_errors("Error trying to write Commands file");}
    }

}
