package android_serialport_api.gcop_optimizer;

/**
 * Builds the table of points exposed by the BACnet server from the current supervisor state. Each
 * entry's array index is its identity, so inserting, removing or reordering entries shifts every
 * later point.
 */
public class Bacnet_GCOP {

    /* Desarrollo para el servidor bacnet */
    static tserver_vars[] server_vars;
    /**
     * One exposed point. Entries with tipo 2 carry their value in analogval and leave binaryval at
     * 0; entries with tipo 5 do the reverse. Entry 91 is the one entry with tipo 8.
     */
    public static class tserver_vars{
        public String name;
        public String desc;
        public int intance;
        public int units;
        public float analogval;
        public byte binaryval;
        public byte tipo;
        public byte writemode;
    }

    static tsupervisor supervisor;

    /* Funcion de Configuracion del Servidor Bacnet */

    void init_bacnet_server(){
        // Any RuntimeException stops the fill at the failing entry. Entries before it stay set and
        // later ones keep whatever they held. Example: a null supervisor fails at entry 0 after
        // all 125 objects are created, so every slot is non-null but only partly filled.
        try{
            // Assumes server_vars was allocated elsewhere with at least 125 slots. A shorter array
            // throws ArrayIndexOutOfBoundsException here, which the catch below reports. The bound
            // must stay in step with the highest index filled, 124.
            for(int i = 0;i < 125;i++){
                // Fresh objects every call, so running init again discards any values written into
                // the old entries.
                server_vars[i] = new tserver_vars();
            }

            server_vars[0].name     = "Chiller Amount";
            server_vars[0].desc     = "Chiller Optimizer Variables";
            server_vars[0].tipo     = 2;
            server_vars[0].writemode = 0;
            server_vars[0].units    = 95;
            server_vars[0].binaryval= 0;
            // The values copied from supervisor are a snapshot taken at this call. Later changes
            // in supervisor do not reach the table unless something copies them again.
            server_vars[0].analogval= supervisor.cant_chiller;

            server_vars[1].name     = "Chiller1 Comm";
            server_vars[1].desc     = "Chiller Optimizer Variables";
            server_vars[1].tipo     = 5;
            server_vars[1].writemode = 0;
            server_vars[1].units    = 95;
            // The per-chiller arrays (errorcom, Max_Capacidad, Hab_Promedio, Secuencia and the
            // rest) are read at indices 0 to 3. Each needs at least four elements, or the fill
            // stops at that entry.
            server_vars[1].binaryval= supervisor.errorcom[0];
            server_vars[1].analogval= 0;

            server_vars[2].name     = "Chiller2 Comm";
            server_vars[2].desc     = "Chiller Optimizer Variables";
            server_vars[2].tipo     = 5;
            server_vars[2].writemode = 0;
            server_vars[2].units    = 95;
            server_vars[2].binaryval= supervisor.errorcom[1];
            server_vars[2].analogval= 0;

            server_vars[3].name     = "Chiller3 Comm";
            server_vars[3].desc     = "Chiller Optimizer Variables";
            server_vars[3].tipo     = 5;
            server_vars[3].writemode = 0;
            server_vars[3].units    = 95;
            server_vars[3].binaryval= supervisor.errorcom[2];
            server_vars[3].analogval= 0;

            server_vars[4].name     = "Chiller4 Comm";
            server_vars[4].desc     = "Chiller Optimizer Variables";
            server_vars[4].tipo     = 5;
            server_vars[4].units    = 95;
            server_vars[4].writemode = 0;
            server_vars[4].binaryval= supervisor.errorcom[3];
            server_vars[4].analogval= 0;

            server_vars[5].name     = "Max. Outside Temp";
            server_vars[5].desc     = "Chiller Optimizer Variables";
            server_vars[5].tipo     = 2;
            server_vars[5].writemode = 1;
            server_vars[5].units    = 64;
            server_vars[5].binaryval= 0;
            server_vars[5].analogval= supervisor.temp_comp[0];

            server_vars[6].name     = "Min. Outside Temp";
            server_vars[6].desc     = "Chiller Optimizer Variables";
            server_vars[6].tipo     = 2;
            server_vars[6].units    = 64;
            server_vars[6].writemode = 1;
            server_vars[6].binaryval= 0;
            server_vars[6].analogval= supervisor.temp_comp[1];

            server_vars[7].name     = "Min. LWT Setpoint";
            server_vars[7].desc     = "Chiller Optimizer Variables";
            server_vars[7].tipo     = 2;
            server_vars[7].writemode = 1;
            server_vars[7].units    = 64;
            server_vars[7].binaryval= 0;
            server_vars[7].analogval= supervisor.setpoint_control[0];

            server_vars[8].name     = "Max. LWT Setpoint";
            server_vars[8].desc     = "Chiller Optimizer Variables";
            server_vars[8].units    = 64;
            server_vars[8].tipo     = 2;
            server_vars[8].binaryval= 0;
            server_vars[8].writemode = 1;
            server_vars[8].analogval= supervisor.setpoint_control[1];

            server_vars[9].name     = "VSP Dead Band";
            server_vars[9].desc     = "Chiller Optimizer Variables";
            server_vars[9].tipo     = 2;
            server_vars[9].writemode = 1;
            server_vars[9].units    = 64;
            server_vars[9].binaryval= 0;
            server_vars[9].analogval= supervisor.bm;

            server_vars[10].name    = "Enable VSP";
            server_vars[10].desc    = "Chiller Optimizer Variables";
            server_vars[10].units    = 95;
            server_vars[10].writemode = 1;
            server_vars[10].tipo     = 5;
            // Booleans are mapped to 1 or 0 because binaryval is a byte.
            if (supervisor.Hab_SPV)server_vars[10].binaryval= 1;
            else server_vars[10].binaryval = 0;
            server_vars[10].analogval= 0;

            server_vars[11].name    = "Calculated LWT SP.";
            server_vars[11].desc    = "Chiller Optimizer Variables";
            server_vars[11].units    = 64;
            server_vars[11].tipo     = 2;
            server_vars[11].writemode = 0;
            server_vars[11].binaryval= 0;
            server_vars[11].analogval= supervisor.SP_Control;

            server_vars[12].name    = "Enable EWT Average";
            server_vars[12].desc    = "Chiller Optimizer Variables";
            server_vars[12].tipo    = 5;
            server_vars[12].writemode = 1;
            server_vars[12].units    = 95;
            // Same boolean-to-byte mapping as entry 10.
            if(supervisor.Is_prom)server_vars[12].binaryval= 1;
            else server_vars[12].binaryval= 0;
            server_vars[12].analogval= 0;
            
            server_vars[13].name    = "Chiller1 Max. Capacity";
            server_vars[13].desc    = "Chiller Optimizer Variables";
            server_vars[13].tipo    = 2;
            server_vars[13].writemode = 1;
            server_vars[13].units    = 98;
            server_vars[13].binaryval= 0;
            server_vars[13].analogval= supervisor.Max_Capacidad[0];

            server_vars[14].name    = "Chiller2 Max. Capacity";
            server_vars[14].desc    = "Chiller Optimizer Variables";
            server_vars[14].tipo = 2;
            server_vars[14].writemode = 1;
            server_vars[14].units    = 98;
            server_vars[14].binaryval= 0;
            server_vars[14].analogval= supervisor.Max_Capacidad[1];

            server_vars[15].name    = "Chiller3 Max. Capacity";
            server_vars[15].desc    = "Chiller Optimizer Variables";
            server_vars[15].units    = 98;
            server_vars[15].writemode = 1;
            server_vars[15].tipo    = 2;
            server_vars[15].binaryval= 0;
            server_vars[15].analogval= supervisor.Max_Capacidad[2];

            server_vars[16].name    = "Chiller4 Max. Capacity";
            server_vars[16].desc    = "Chiller Optimizer Variables";
            server_vars[16].tipo    = 2;
            server_vars[16].units    = 98;
            server_vars[16].writemode = 1;
            server_vars[16].binaryval= 0;
            server_vars[16].analogval= supervisor.Max_Capacidad[3];

            server_vars[17].name    = "Chiller1 Aver. Enable";
            server_vars[17].desc    = "Chiller Optimizer Variables";
            server_vars[17].tipo    = 5;
            server_vars[17].writemode = 1;
            server_vars[17].units    = 95;
            // Copied as-is into the byte field, with no 0/1 normalisation, unlike the boolean
            // entries.
            server_vars[17].binaryval= supervisor.Hab_Promedio[0];
            server_vars[17].analogval= 0;

            server_vars[18].name    = "Chiller2 Aver. Enable";
            server_vars[18].desc    = "Chiller Optimizer Variables";
            server_vars[18].tipo    = 5;
            server_vars[18].writemode = 1;
            server_vars[18].units    = 95;
            server_vars[18].binaryval= supervisor.Hab_Promedio[1];
            server_vars[18].analogval= 0;

            server_vars[19].name    = "Chiller3 Aver. Enable";
            server_vars[19].desc    = "Chiller Optimizer Variables";
            server_vars[19].tipo    = 5;
            server_vars[19].units    = 95;
            server_vars[19].writemode = 1;
            server_vars[19].binaryval= supervisor.Hab_Promedio[2];
            server_vars[19].analogval= 0;

            server_vars[20].name    = "Chiller4 Aver. Enable";
            server_vars[20].desc    = "Chiller Optimizer Variables";
            server_vars[20].tipo = 5;
            server_vars[20].units    = 95;
            server_vars[20].writemode = 1;
            server_vars[20].binaryval= supervisor.Hab_Promedio[3];
            server_vars[20].analogval= 0;

            server_vars[21].name = "First in Sequence";
            server_vars[21].desc    = "Chiller Optimizer Variables";
            server_vars[21].tipo = 5;
            server_vars[21].units    = 95;
            server_vars[21].writemode = 1;
            // Sequence slots 21 to 24 mirror Secuencia[0..3]. Their live counterparts are entries
            // 45 to 48, which come from sec_actual.
            server_vars[21].binaryval= supervisor.Secuencia[0];
            server_vars[21].analogval= 0;

            server_vars[22].name = "Second in Sequence";
            server_vars[22].desc    = "Chiller Optimizer Variables";
            server_vars[22].units    = 95;
            server_vars[22].tipo = 5;
            server_vars[22].writemode = 1;
            server_vars[22].binaryval= supervisor.Secuencia[1];
            server_vars[22].analogval= 0;

            server_vars[23].name = "Third in Sequence";
            server_vars[23].desc    = "Chiller Optimizer Variables";
            server_vars[23].tipo = 5;
            server_vars[23].units    = 95;
            server_vars[23].writemode = 1;
            server_vars[23].binaryval= supervisor.Secuencia[2];
            server_vars[23].analogval= 0;

            server_vars[24].name = "Forth in Sequence";
            server_vars[24].desc    = "Chiller Optimizer Variables";
            server_vars[24].tipo    = 5;
            server_vars[24].writemode = 1;
            server_vars[24].units    = 95;
            server_vars[24].binaryval= supervisor.Secuencia[3];
            server_vars[24].analogval= 0;

            server_vars[25].name = "Override Sequence";
            server_vars[25].desc    = "Chiller Optimizer Variables";
            server_vars[25].tipo    = 5;
            server_vars[25].units    = 95;
            server_vars[25].writemode = 1;
            // Boolean mapped to 1 or 0.
            if(supervisor.override_sec)server_vars[25].binaryval= 1;
            else server_vars[25].binaryval= 0;
            server_vars[25].analogval= 0;

            server_vars[26].name = "Feedback Response";
            server_vars[26].desc    = "Chiller Optimizer Variables";
            server_vars[26].tipo    = 2;
            server_vars[26].writemode = 1;
            server_vars[26].units    = 73;
            server_vars[26].binaryval= 0;
            server_vars[26].analogval= supervisor.Wait_FB;

            server_vars[27].name = "Delay Rotation Hours";
            server_vars[27].desc    = "Chiller Optimizer Variables";
            server_vars[27].tipo    = 2;
            server_vars[27].writemode = 1;
            server_vars[27].units    = 71;
            server_vars[27].binaryval= 0;
            server_vars[27].analogval= supervisor.Time_Rot;

            server_vars[28].name = "Activate Sequence";
            server_vars[28].desc    = "Chiller Optimizer Variables";
            server_vars[28].tipo    = 5;
            server_vars[28].writemode = 1;
            server_vars[28].units    = 95;
            // Boolean mapped to 1 or 0.
            if(supervisor.Hab_Control)server_vars[28].binaryval = 1;
            else server_vars[28].binaryval = 0;
            server_vars[28].analogval= 0;

            server_vars[29].name = "Delta Setpoint 1";
            server_vars[29].desc    = "Chiller Optimizer Variables";
            server_vars[29].units    = 64;
            server_vars[29].writemode = 1;
            server_vars[29].tipo    = 2;
            server_vars[29].binaryval= 0;
            server_vars[29].analogval= supervisor.Val_SPTN_Mezcla[0];

            server_vars[30].name = "Delta Setpoint 2";
            server_vars[30].desc    = "Chiller Optimizer Variables";
            server_vars[30].writemode = 1;
            server_vars[30].units    =  64;
            server_vars[30].tipo    = 2;
            server_vars[30].binaryval= 0;
            server_vars[30].analogval= supervisor.Val_SPTN_Mezcla[1];

            server_vars[31].name = "Delta Setpoint 3";
            server_vars[31].desc    = "Chiller Optimizer Variables";
            server_vars[31].units    = 64;
            server_vars[31].writemode = 1;
            server_vars[31].tipo    = 2;
            server_vars[31].binaryval= 0;
            server_vars[31].analogval= supervisor.Val_SPTN_Mezcla[2];

            server_vars[32].name = "Rotation Hour";
            server_vars[32].desc    = "Chiller Optimizer Variables";
            server_vars[32].tipo    = 2;
            server_vars[32].units    = 71;
            server_vars[32].writemode = 1;
            server_vars[32].binaryval= 0;
            server_vars[32].analogval= supervisor.Hora_Rot;

            server_vars[33].name = "Percent On Capacity";
            server_vars[33].desc    = "Chiller Optimizer Variables";
            server_vars[33].units    = 98;
            server_vars[33].writemode = 1;
            server_vars[33].tipo    = 2;
            server_vars[33].binaryval= 0;
            server_vars[33].analogval= supervisor.Porc_Subida;

            server_vars[34].name = "Percent OFF Capacity";
            server_vars[34].desc    = "Chiller Optimizer Variables";
            server_vars[34].tipo    = 2;
            server_vars[34].writemode = 1;
            server_vars[34].units    = 98;
            server_vars[34].binaryval= 0;
            server_vars[34].analogval= supervisor.Porc_Bajada;

            server_vars[35].name = "Sequencer Dead Band";
            server_vars[35].desc    = "Chiller Optimizer Variables";
            server_vars[35].units    =  64;
            server_vars[35].writemode = 1;
            server_vars[35].tipo    = 2;
            server_vars[35].binaryval= 0;
            server_vars[35].analogval= supervisor.Banda_S;

            server_vars[36].name = "Chiller ON/OFF Sec Delay Time";
            server_vars[36].desc    = "Chiller Optimizer Variables";
            server_vars[36].tipo    = 2;
            server_vars[36].writemode = 1;
            server_vars[36].units    = 73;
            server_vars[36].binaryval= 0;
            server_vars[36].analogval= supervisor.Demora_ON_OFF;

            server_vars[37].name = "Next Step Time Out";
            server_vars[37].desc    = "Chiller Optimizer Variables";
            server_vars[37].tipo    = 2;
            server_vars[37].units    = 73;
            server_vars[37].writemode = 1;
            server_vars[37].binaryval= 0;
            server_vars[37].analogval= supervisor.tiempo_check;

            server_vars[38].name = "Chiller 1 Enable Sequence";
            server_vars[38].desc    = "Chiller Optimizer Variables";
            server_vars[38].tipo    = 5;
            server_vars[38].writemode = 1;
            server_vars[38].units    = 95;
            server_vars[38].binaryval= supervisor.Hab_SC[0];
            server_vars[38].analogval= 0;

            server_vars[39].name = "Chiller 2 Enable Sequence";
            server_vars[39].desc    = "Chiller Optimizer Variables";
            server_vars[39].tipo    = 5;
            server_vars[39].units    = 95;
            server_vars[39].writemode = 1;
            server_vars[39].binaryval= supervisor.Hab_SC[1];
            server_vars[39].analogval= 0;

            server_vars[40].name = "Chiller 3 Enable Sequence";
            server_vars[40].desc    = "Chiller Optimizer Variables";
            server_vars[40].tipo    = 5;
            server_vars[40].units    = 95;
            server_vars[40].writemode = 1;
            server_vars[40].binaryval= supervisor.Hab_SC[2];
            server_vars[40].analogval= 0;

            server_vars[41].name = "Chiller 4 Enable Sequence";
            server_vars[41].desc    = "Chiller Optimizer Variables";
            server_vars[41].writemode = 1;
            server_vars[41].tipo = 5;
            server_vars[41].units    = 95;
            server_vars[41].binaryval= supervisor.Hab_SC[3];
            server_vars[41].analogval= 0;

            server_vars[42].name = "Mixture Temperature";
            server_vars[42].desc    = "Chiller Optimizer Variables";
            server_vars[42].tipo    = 2;
            server_vars[42].units    = 64;
            server_vars[42].writemode = 0;
            server_vars[42].binaryval= 0;
            server_vars[42].analogval= supervisor.Temp_mezcla;

            server_vars[43].name = "LTW Setpoint Average";
            server_vars[43].desc    = "Chiller Optimizer Variables";
            server_vars[43].writemode = 0;
            server_vars[43].tipo    = 2;
            server_vars[43].units    = 64;
            server_vars[43].binaryval= 0;
            server_vars[43].analogval= supervisor.prom_sp;
            
            server_vars[44].name = "Rotation Elapsed Hours";
            server_vars[44].desc    = "Chiller Optimizer Variables";
            server_vars[44].tipo    = 2;
            server_vars[44].writemode = 0;
            server_vars[44].units    = 71;
            server_vars[44].binaryval= 0;
            server_vars[44].analogval= supervisor.Hour_Count;

            server_vars[45].name = "Current First in Sequence";
            server_vars[45].desc    = "Chiller Optimizer Variables";
            server_vars[45].tipo    = 5;
            server_vars[45].writemode = 0;
            server_vars[45].units    = 95;
            // Read-only mirror (writemode 0) of the sequence currently in use, paired with the
            // configurable order in entries 21 to 24.
            server_vars[45].binaryval= supervisor.sec_actual[0];
            server_vars[45].analogval= 0;

            server_vars[46].name = "Current Second in Sequence";
            server_vars[46].desc    = "Chiller Optimizer Variables";
            server_vars[46].tipo    = 5;
            server_vars[46].writemode = 0;
            server_vars[46].units    = 95;
            server_vars[46].binaryval= supervisor.sec_actual[1];
            server_vars[46].analogval= 0;

            server_vars[47].name = "Current Third in Sequence";
            server_vars[47].desc    = "Chiller Optimizer Variables";
            server_vars[47].units    = 95;
            server_vars[47].writemode = 0;
            server_vars[47].tipo    = 5;
            server_vars[47].binaryval= supervisor.sec_actual[2];
            server_vars[47].analogval= 0;

            server_vars[48].name = "Current Forth in Sequence";
            server_vars[48].desc    = "Chiller Optimizer Variables";
            server_vars[48].units    = 95;
            server_vars[48].writemode = 0;
            server_vars[48].tipo    = 5;
            server_vars[48].binaryval= supervisor.sec_actual[3];
            server_vars[48].analogval= 0;

            server_vars[49].name = "Chiller 1 Calculated Capacity";
            server_vars[49].desc    = "Chiller Optimizer Variables";
            server_vars[49].tipo    = 2;
            server_vars[49].writemode = 0;
            server_vars[49].units    = 98;
            server_vars[49].binaryval= 0;
            server_vars[49].analogval= supervisor.cap_cal[0];

            server_vars[50].name = "Chiller 2 Calculated Capacity";
            server_vars[50].desc    = "Chiller Optimizer Variables";
            server_vars[50].units    = 98;
            server_vars[50].tipo    = 2;
            server_vars[50].writemode = 0;
            server_vars[50].binaryval= 0;
            server_vars[50].analogval= supervisor.cap_cal[1];

            server_vars[51].name = "Chiller 3 Calculated Capacity";
            server_vars[51].desc    = "Chiller Optimizer Variables";
            server_vars[51].tipo    = 2;
            server_vars[51].writemode = 0;
            server_vars[51].units    = 98;
            server_vars[51].binaryval= 0;
            server_vars[51].analogval= supervisor.cap_cal[2];

            server_vars[52].name = "Chiller 4 Calculated Capacity";
            server_vars[52].desc    = "Chiller Optimizer Variables";
            server_vars[52].tipo    = 2;
            server_vars[52].binaryval= 0;
            server_vars[52].writemode = 0;
            server_vars[52].units    = 98;
            server_vars[52].analogval= supervisor.cap_cal[3];

            server_vars[53].name = "Seconds  to Start";
            server_vars[53].desc    = "Chiller Optimizer Variables";
            server_vars[53].tipo    = 2;
            server_vars[53].units    = 73;
            server_vars[53].writemode = 0;
            server_vars[53].binaryval= 0;
            server_vars[53].analogval= supervisor.D_ON_OFF;

            server_vars[54].name = "Last Error";
            server_vars[54].desc    = "Chiller Optimizer Variables";
            server_vars[54].tipo    = 2;
            server_vars[54].units    = 95;
            server_vars[54].writemode = 0;
            server_vars[54].binaryval= 0;
            // Stored in analogval with tipo 2, so the error value is exposed as a number rather
            // than a binary state.
            server_vars[54].analogval= supervisor.errores;

            server_vars[55].name = "Chiller 1 Actual Capacity";
            server_vars[55].desc    = "Chiller Optimizer Variables";
            server_vars[55].tipo    = 2;
            server_vars[55].writemode = 1;
            server_vars[55].units    = 98;
            server_vars[55].binaryval= 0;
            server_vars[55].analogval= supervisor.Capacidad_Act[0];

            server_vars[56].name = "Chiller 2 Actual Capacity";
            server_vars[56].desc    = "Chiller Optimizer Variables";
            server_vars[56].writemode = 1;
            server_vars[56].tipo    = 2;
            server_vars[56].units    = 98;
            server_vars[56].binaryval= 0;
            server_vars[56].analogval= supervisor.Capacidad_Act[1];

            server_vars[57].name = "Chiller 3 Actual Capacity";
            server_vars[57].desc    = "Chiller Optimizer Variables";
            server_vars[57].tipo    = 2;
            server_vars[57].writemode = 1;
            server_vars[57].units    = 98;
            server_vars[57].binaryval= 0;
            server_vars[57].analogval= supervisor.Capacidad_Act[2];

            server_vars[58].name = "Chiller 4 Actual Capacity";
            server_vars[58].desc    = "Chiller Optimizer Variables";
            server_vars[58].tipo    = 2;
            server_vars[58].writemode = 1;
            server_vars[58].units    = 98;
            server_vars[58].binaryval= 0;
            server_vars[58].analogval= supervisor.Capacidad_Act[3];

           server_vars[59].name = "Chiller Plant ON/OFF";
            server_vars[59].desc    = "Chiller Optimizer Variables";
            server_vars[59].tipo    = 5;
            server_vars[59].writemode = 1;
            server_vars[59].units    = 95;
            server_vars[59].binaryval= supervisor.start_plant;
            server_vars[59].analogval= 0;

            server_vars[60].name = "Max SP Rate Per Minute";
            server_vars[60].desc    = "Chiller Optimizer Variables";
            server_vars[60].tipo    = 2;
            server_vars[60].writemode = 1;
            server_vars[60].units    = 64;
            server_vars[60].binaryval= 0;
            server_vars[60].analogval= supervisor.sp_var;

            server_vars[61].name = "Calculated Space Temp.";
            server_vars[61].desc    = "Chiller Optimizer Variables";
            server_vars[61].tipo    = 2;
            server_vars[61].writemode = 0;
            server_vars[61].units    = 64;
            server_vars[61].binaryval= 0;
            server_vars[61].analogval= supervisor.val_space;

            server_vars[62].name = "Humidity Limit";
            server_vars[62].desc    = "Chiller Optimizer Variables";
            server_vars[62].tipo    = 2;
            server_vars[62].writemode = 1;
            server_vars[62].units    = 29;
            server_vars[62].binaryval= 0;
            server_vars[62].analogval= supervisor.lim_hum;
            
            server_vars[63].name = "Space Temp Limit";
            server_vars[63].desc    = "Chiller Optimizer Variables";
            server_vars[63].tipo    = 2;
            server_vars[63].writemode = 1;
            server_vars[63].units    = 64;
            server_vars[63].binaryval= 0;
            server_vars[63].analogval= supervisor.lim_space;
            
            server_vars[64].name = "Humidity Control Dead Band";
            server_vars[64].desc    = "Chiller Optimizer Variables";
            server_vars[64].units    = 29;
            server_vars[64].writemode = 1;
            server_vars[64].tipo    = 2;
            server_vars[64].binaryval= 0;
            server_vars[64].analogval= supervisor.bm_hum;
            
            server_vars[65].name = "Space Temp Control Dead Band";
            server_vars[65].desc    = "Chiller Optimizer Variables";
            server_vars[65].tipo    = 2;
            server_vars[65].units    = 64;
            server_vars[65].writemode = 1;
            server_vars[65].binaryval= 0;
            server_vars[65].analogval= supervisor.bm_space;
                
            server_vars[66].name = "Humidity Control Enable";
            server_vars[66].desc    = "Chiller Optimizer Variables";
            server_vars[66].tipo    = 5;
            server_vars[66].units    = 95;
            server_vars[66].writemode = 1;
            server_vars[66].binaryval= supervisor.hab_hum;
            server_vars[66].analogval= 0;

            server_vars[67].name = "Space Temp Control Enable";
            server_vars[67].desc    = "Chiller Optimizer Variables";
            server_vars[67].tipo    = 5;
            server_vars[67].writemode = 1;
            server_vars[67].units    = 95;
            server_vars[67].binaryval= supervisor.hab_space;
            server_vars[67].analogval= 0;
            
            server_vars[68].name = "Outside Temp Hourly Average";
            server_vars[68].desc    = "Chiller Optimizer Variables";
            server_vars[68].tipo    = 2;
            server_vars[68].units    = 64;
            server_vars[68].binaryval= 0;
            server_vars[68].writemode = 0;
            server_vars[68].analogval= supervisor.val_winter;

            server_vars[69].name = "Winter OA Temp Limit";
            server_vars[69].desc    = "Chiller Optimizer Variables";
            server_vars[69].units    = 64;
            server_vars[69].tipo    = 2;
            server_vars[69].writemode = 1;
            server_vars[69].binaryval= 0;
            server_vars[69].analogval= supervisor.limit_winter;

            server_vars[70].name = "Space Temp Control Mode";
            server_vars[70].desc    = "Chiller Optimizer Variables";
            server_vars[70].tipo    = 5;
            server_vars[70].units    = 95;
            server_vars[70].writemode = 1;
            server_vars[70].binaryval= supervisor.space_control_mode;
            server_vars[70].analogval= 0;

            server_vars[71].name = "Chiller 1 Consumption";
            server_vars[71].desc    = "Chiller Optimizer Variables";
            server_vars[71].units    = 19;
            server_vars[71].tipo    = 2;
            server_vars[71].writemode = 0;
            server_vars[71].binaryval= 0;
            server_vars[71].analogval= supervisor.consumos[0];
            
            server_vars[72].name = "Chiller 2 Consumption";
            server_vars[72].desc    = "Chiller Optimizer Variables";
            server_vars[72].tipo    = 2;
            server_vars[72].writemode = 0;
            server_vars[72].units    = 19;
            server_vars[72].binaryval= 0;
            server_vars[72].analogval= supervisor.consumos[1];

            server_vars[73].name = "Chiller 3 Consumption";
            server_vars[73].desc    = "Chiller Optimizer Variables";
            server_vars[73].tipo    = 2;
            server_vars[73].units    = 19;
            server_vars[73].writemode = 0;
            server_vars[73].binaryval= 0;
            server_vars[73].analogval= supervisor.consumos[2];
            
            server_vars[74].name = "Chiller 4 Consumption";
            server_vars[74].desc    = "Chiller Optimizer Variables";
            server_vars[74].tipo    = 2;
            server_vars[74].units    = 19;
            server_vars[74].writemode = 0;
            server_vars[74].binaryval= 0;
            server_vars[74].analogval= supervisor.consumos[3];
            
            server_vars[75].name = "Chiller 1 LWT SP Output";
            server_vars[75].desc    = "Chiller Optimizer Variables";
            server_vars[75].tipo    = 2;
            server_vars[75].units    = 64;
            server_vars[75].binaryval= 0;
            server_vars[75].writemode = 1;
            server_vars[75].analogval= supervisor.setpoint_output[0];
            
            server_vars[76].name = "Chiller 2 LWT SP Output";
            server_vars[76].desc    = "Chiller Optimizer Variables";
            server_vars[76].tipo    = 2;
            server_vars[76].units    = 64;
            server_vars[76].writemode = 1;
            server_vars[76].binaryval= 0;
            server_vars[76].analogval= supervisor.setpoint_output[1];
            
            server_vars[77].name = "Chiller 3 LWT SP Output";
            server_vars[77].desc    = "Chiller Optimizer Variables";
            server_vars[77].tipo    = 2;
            server_vars[77].units    = 64;
            server_vars[77].writemode = 1;
            server_vars[77].binaryval= 0;
            server_vars[77].analogval= supervisor.setpoint_output[2];

            server_vars[78].name = "Chiller 4 LWT SP Output";
            server_vars[78].desc    = "Chiller Optimizer Variables";
            server_vars[78].tipo    = 2;
            server_vars[78].units    = 64;
            server_vars[78].writemode = 1;
            server_vars[78].binaryval= 0;
            server_vars[78].analogval= supervisor.setpoint_output[3];

            server_vars[79].name = "Chiller 1 Start/Stop";
            server_vars[79].desc    = "Chiller Optimizer Variables";
            server_vars[79].tipo    = 5;
            server_vars[79].units    = 95;
            server_vars[79].writemode = 1;
            server_vars[79].binaryval= supervisor.accion_chiller[0];
            server_vars[79].analogval= 0;

            server_vars[80].name = "Chiller 2 Start/Stop";
            server_vars[80].desc    = "Chiller Optimizer Variables";
            server_vars[80].writemode = 1;
            server_vars[80].tipo = 5;
            server_vars[80].units    = 95;
            server_vars[80].binaryval= supervisor.accion_chiller[1];
            server_vars[80].analogval= 0;

            server_vars[81].name = "Chiller 3 Start/Stop";
            server_vars[81].desc    = "Chiller Optimizer Variables";
            server_vars[81].tipo    = 5;
            server_vars[81].writemode = 1;
            server_vars[81].units    = 95;
            server_vars[81].binaryval= supervisor.accion_chiller[2];
            server_vars[81].analogval= 0;

            server_vars[82].name = "Chiller 4 Start/Stop";
            server_vars[82].desc    = "Chiller Optimizer Variables";
            server_vars[82].tipo    = 5;
            server_vars[82].writemode = 1;
            server_vars[82].units    = 95;
            server_vars[82].binaryval= supervisor.accion_chiller[3];
            server_vars[82].analogval= 0;

            server_vars[83].name = "Chiller 1 Alarm";
            server_vars[83].desc    = "Chiller Optimizer Variables";
            server_vars[83].tipo    = 5;
            server_vars[83].writemode = 1;
            server_vars[83].units    = 95;
            server_vars[83].binaryval= supervisor.falla_chiller[0];
            server_vars[83].analogval= 0;

            server_vars[84].name = "Chiller 2 Alarm";
            server_vars[84].desc    = "Chiller Optimizer Variables";
            server_vars[84].tipo    = 5;
            server_vars[84].units    = 95;
            server_vars[84].writemode = 1;
            server_vars[84].binaryval= supervisor.falla_chiller[1];
            server_vars[84].analogval= 0;

            server_vars[85].name = "Chiller 3 Alarm";
            server_vars[85].desc    = "Chiller Optimizer Variables";
            server_vars[85].units    = 95;
            server_vars[85].tipo    = 5;
            server_vars[85].writemode = 1;
            server_vars[85].binaryval= supervisor.falla_chiller[2];
            server_vars[85].analogval= 0;

            server_vars[86].name = "Chiller 4 Alarm";
            server_vars[86].desc    = "Chiller Optimizer Variables";
            server_vars[86].tipo    = 5;
            server_vars[86].units    = 95;
            server_vars[86].writemode = 1;
            server_vars[86].binaryval= supervisor.falla_chiller[3];
            server_vars[86].analogval= 0;

            server_vars[87].name = "Chiller 1 Status";
            server_vars[87].desc    = "Chiller Optimizer Variables";
            server_vars[87].tipo    = 5;
            server_vars[87].units    = 95;
            server_vars[87].writemode = 1;
            server_vars[87].binaryval= supervisor.estado_chiller[0];
            server_vars[87].analogval= 0;

            server_vars[88].name = "Chiller 2 Status";
            server_vars[88].desc    = "Chiller Optimizer Variables";
            server_vars[88].tipo    = 5;
            server_vars[88].writemode = 1;
            server_vars[88].units    = 95;
            server_vars[88].binaryval= supervisor.estado_chiller[1];
            server_vars[88].analogval= 0;

            server_vars[89].name = "Chiller 3 Status";
            server_vars[89].desc    = "Chiller Optimizer Variables";
            server_vars[89].tipo    = 5;
            server_vars[89].writemode = 1;
            server_vars[89].units    = 95;
            server_vars[89].binaryval= supervisor.estado_chiller[2];
            server_vars[89].analogval= 0;

            server_vars[90].name = "Chiller 4 Status";
            server_vars[90].desc    = "Chiller Optimizer Variables";
            server_vars[90].tipo    = 5;
            server_vars[90].writemode = 1;
            server_vars[90].binaryval= supervisor.estado_chiller[3];
            server_vars[90].units    = 95;
            server_vars[90].analogval= 0;

            // Objeto del chiller Optimizer //
            server_vars[91].name    = "Chiller Optimizer";
            // The only entry with a different desc and tipo. It holds cant_chiller in binaryval,
            // while entry 0 holds the same value in analogval.
            server_vars[91].desc    = "Chiller Optimizer Device";
            server_vars[91].tipo    = 8;
            server_vars[91].units    = 95;
            server_vars[91].writemode = 0;
            // binaryval is a byte, so whatever cant_chiller holds must fit a byte here.
            server_vars[91].binaryval= supervisor.cant_chiller;
            server_vars[91].analogval= 0;


            server_vars[92].name = "Chiller 1 EW Temperature";
            server_vars[92].desc    = "Chiller Optimizer Variables";
            server_vars[92].tipo    = 2;
            server_vars[92].units    = 64;
            server_vars[92].writemode = 1;
            server_vars[92].binaryval= 0;
            server_vars[92].analogval= supervisor.temp_ent[0];


            server_vars[93].name = "Chiller 2 EW Temperature";
            server_vars[93].desc    = "Chiller Optimizer Variables";
            server_vars[93].tipo    = 2;
            server_vars[93].units    = 64;
            server_vars[93].writemode = 1;
            server_vars[93].binaryval= 0;
            server_vars[93].analogval= supervisor.temp_ent[1];

            server_vars[94].name = "Chiller 3 EW Temperature";
            server_vars[94].desc    = "Chiller Optimizer Variables";
            server_vars[94].tipo    = 2;
            server_vars[94].units    = 64;
            server_vars[94].writemode = 1;
            server_vars[94].binaryval= 0;
            server_vars[94].analogval= supervisor.temp_ent[2];


            server_vars[95].name = "Chiller 4 EW Temperature";
            server_vars[95].desc    = "Chiller Optimizer Variables";
            server_vars[95].tipo    = 2;
            server_vars[95].units    = 64;
            server_vars[95].writemode = 1;
            server_vars[95].binaryval= 0;
            server_vars[95].analogval= supervisor.temp_ent[3];

            server_vars[96].name = "Chiller 1 LW Temperature";
            server_vars[96].desc    = "Chiller Optimizer Variables";
            server_vars[96].tipo    = 2;
            server_vars[96].units    = 64;
            server_vars[96].writemode = 1;
            server_vars[96].binaryval= 0;
            server_vars[96].analogval= supervisor.temp_sal[0];


            server_vars[97].name = "Chiller 2 LW Temperature";
            server_vars[97].desc    = "Chiller Optimizer Variables";
            server_vars[97].tipo    = 2;
            server_vars[97].units    = 64;
            server_vars[97].writemode = 1;
            server_vars[97].binaryval= 0;
            server_vars[97].analogval= supervisor.temp_sal[1];

            server_vars[98].name = "Chiller 3 LW Temperature";
            server_vars[98].desc    = "Chiller Optimizer Variables";
            server_vars[98].tipo    = 2;
            server_vars[98].units    = 64;
            server_vars[98].writemode = 1;
            server_vars[98].binaryval= 0;
            server_vars[98].analogval= supervisor.temp_sal[2];


            server_vars[99].name = "Chiller 4 LW Temperature";
            server_vars[99].desc    = "Chiller Optimizer Variables";
            server_vars[99].tipo    = 2;
            server_vars[99].units    = 64;
            server_vars[99].writemode = 1;
            server_vars[99].binaryval= 0;
            server_vars[99].analogval= supervisor.temp_sal[3];

            server_vars[100].name = "Chiller 1 LW Setpoint";
            server_vars[100].desc    = "Chiller Optimizer Variables";
            server_vars[100].tipo    = 2;
            server_vars[100].units    = 64;
            server_vars[100].writemode = 1;
            server_vars[100].binaryval= 0;
            server_vars[100].analogval= supervisor.temp_SP[0];


            server_vars[101].name = "Chiller 2 LW Setpoint";
            server_vars[101].desc    = "Chiller Optimizer Variables";
            server_vars[101].tipo    = 2;
            server_vars[101].units    = 64;
            server_vars[101].writemode = 1;
            server_vars[101].binaryval= 0;
            server_vars[101].analogval= supervisor.temp_SP[1];

            server_vars[102].name = "Chiller 3 LW Setpoint";
            server_vars[102].desc    = "Chiller Optimizer Variables";
            server_vars[102].tipo    = 2;
            server_vars[102].units    = 64;
            server_vars[102].writemode = 1;
            server_vars[102].binaryval= 0;
            server_vars[102].analogval= supervisor.temp_SP[2];


            server_vars[103].name = "Chiller 4 LW Setpoint";
            server_vars[103].desc    = "Chiller Optimizer Variables";
            server_vars[103].tipo    = 2;
            server_vars[103].units    = 64;
            server_vars[103].writemode = 1;
            server_vars[103].binaryval= 0;
            server_vars[103].analogval= supervisor.temp_SP[3];


            server_vars[104].name = "Outside Temperature";
            server_vars[104].desc    = "Chiller Optimizer Variables";
            server_vars[104].tipo    = 2;
            server_vars[104].units    = 64;
            server_vars[104].writemode = 1;
            server_vars[104].binaryval= 0;
            server_vars[104].analogval= supervisor.temp_amb;


            server_vars[105].name = "Chiller 1 Enable Maintanance";
            server_vars[105].desc    = "Chiller Optimizer Variables";
            server_vars[105].tipo    = 5;
            server_vars[105].units    = 95;
            server_vars[105].writemode = 1;
            server_vars[105].binaryval= supervisor.manten[0];
            server_vars[105].analogval= 0;


            server_vars[106].name = "Chiller 2 Enable Maintanance";
            server_vars[106].desc    = "Chiller Optimizer Variables";
            server_vars[106].tipo    = 5;
            server_vars[106].units    = 95;
            server_vars[106].writemode = 1;
            server_vars[106].binaryval= supervisor.manten[1];
            server_vars[106].analogval= 0;


            server_vars[107].name = "Chiller 3 Enable Maintanance";
            server_vars[107].desc    = "Chiller Optimizer Variables";
            server_vars[107].tipo    = 5;
            server_vars[107].units    = 95;
            server_vars[107].writemode = 1;
            server_vars[107].binaryval= supervisor.manten[2];
            server_vars[107].analogval= 0;


            server_vars[108].name = "Chiller 4 Enable Maintanance";
            server_vars[108].desc    = "Chiller Optimizer Variables";
            server_vars[108].writemode = 1;
            server_vars[108].tipo    = 5;
            server_vars[108].units    = 95;
            server_vars[108].binaryval= supervisor.manten[3];
            server_vars[108].analogval= 0;

            server_vars[109].name = "Capacity Stability Seconds";
            server_vars[109].desc    = "Chiller Optimizer Variables";
            server_vars[109].units    = 73;
            server_vars[109].tipo    = 2;
            server_vars[109].writemode = 1;
            server_vars[109].binaryval= 0;
            server_vars[109].analogval= supervisor.capacity_time;


            server_vars[110].name = "Capacity for Control";
            server_vars[110].desc    = "Chiller Optimizer Variables";
            server_vars[110].units    = 98;
            server_vars[110].tipo    = 2;
            server_vars[110].writemode = 1;
            server_vars[110].binaryval= 0;
            server_vars[110].analogval= supervisor.capacity_control;

            server_vars[111].name = "Chiller 1 Setpoint Capacity Limit";
            server_vars[111].desc    = "Chiller Optimizer Variables";
            server_vars[111].tipo    = 2;
            server_vars[111].units    =98;
            server_vars[111].writemode = 1;
            server_vars[111].binaryval= 0;
            server_vars[111].analogval= supervisor.setpoint_limit_capacity[0];

            server_vars[112].name = "Chiller 2 Setpoint Capacity Limit";
            server_vars[112].desc    = "Chiller Optimizer Variables";
            server_vars[112].tipo    = 2;
            server_vars[112].units    =98;
            server_vars[112].writemode = 1;
            server_vars[112].binaryval= 0;
            server_vars[112].analogval= supervisor.setpoint_limit_capacity[1];


            server_vars[113].name = "Chiller 3 Setpoint Capacity Limit";
            server_vars[113].desc    = "Chiller Optimizer Variables";
            server_vars[113].tipo    = 2;
            server_vars[113].units    = 98;
            server_vars[113].writemode = 1;
            server_vars[113].binaryval= 0;
            server_vars[113].analogval= supervisor.setpoint_limit_capacity[2];



            server_vars[114].name = "Chiller 4 Setpoint Capacity Limit";
            server_vars[114].desc    = "Chiller Optimizer Variables";
            server_vars[114].tipo    = 2;
            server_vars[114].units    = 98;
            server_vars[114].writemode = 1;
            server_vars[114].binaryval= 0;
            server_vars[114].analogval= supervisor.setpoint_limit_capacity[3];

            server_vars[115].name = "Chiller 1 Active Capacity Limit";
            server_vars[115].desc    = "Chiller Optimizer Variables";
            server_vars[115].tipo    = 2;
            server_vars[115].units    = 98;
            server_vars[115].writemode = 0;
            server_vars[115].binaryval= 0;
            server_vars[115].analogval= supervisor.active_limit_capacity[0];


            server_vars[116].name = "Chiller 2 Active Capacity Limit";
            server_vars[116].desc    = "Chiller Optimizer Variables";
            server_vars[116].tipo    = 2;
            server_vars[116].units    = 98;
            server_vars[116].writemode = 0;
            server_vars[116].binaryval= 0;
            server_vars[116].analogval= supervisor.active_limit_capacity[1];


            server_vars[117].name = "Chiller 3 Active Capacity Limit";
            server_vars[117].desc    = "Chiller Optimizer Variables";
            server_vars[117].tipo    = 2;
            server_vars[117].units    = 98;
            server_vars[117].writemode = 0;
            server_vars[117].binaryval= 0;
            server_vars[117].analogval= supervisor.active_limit_capacity[2];


            server_vars[118].name = "Chiller 4 Active Capacity Limit";
            server_vars[118].desc    = "Chiller Optimizer Variables";
            server_vars[118].tipo    = 2;
            server_vars[118].units    = 98;
            server_vars[118].writemode = 0;
            server_vars[118].binaryval= 0;
            server_vars[118].analogval= supervisor.active_limit_capacity[3];


            server_vars[119].name = "Delay Phase 1 Capacity Limit";
            server_vars[119].desc    = "Chiller Optimizer Variables";
            server_vars[119].tipo    = 2;
            server_vars[119].units    = 72;
            server_vars[119].writemode = 1;
            server_vars[119].binaryval= 0;
            server_vars[119].analogval= supervisor.time_phase1;


            server_vars[120].name = "Delay Phase 2 Capacity Limit";
            server_vars[120].desc    = "Chiller Optimizer Variables";
            server_vars[120].tipo    = 2;
            server_vars[120].units    = 72;
            server_vars[120].writemode = 1;
            server_vars[120].binaryval= 0;
            server_vars[120].analogval= supervisor.time_phase2;


            server_vars[121].name = "Minimun Chiller Stop time for Capacity Limit";
            server_vars[121].desc    = "Chiller Optimizer Variables";
            server_vars[121].tipo    = 2;
            server_vars[121].units    = 71;
            server_vars[121].writemode = 1;
            server_vars[121].binaryval= 0;
            server_vars[121].analogval= supervisor.time_stopped;

            server_vars[122].name = "Phase 1 Capacity Limit";
            server_vars[122].desc    = "Chiller Optimizer Variables";
            server_vars[122].tipo    = 2;
            server_vars[122].units    = 98;
            server_vars[122].writemode = 1;
            server_vars[122].binaryval= 0;
            server_vars[122].analogval= supervisor.capacity_phase1;


            server_vars[123].name = "Phase 2 Capacity Limit";
            server_vars[123].desc    = "Chiller Optimizer Variables";
            server_vars[123].tipo    = 2;
            server_vars[123].units    = 98;
            server_vars[123].writemode = 1;
            server_vars[123].binaryval= 0;
            server_vars[123].analogval= supervisor.capacity_phase2;


            server_vars[124].name = "Enable Capacity Limit";
            server_vars[124].desc    = "Chiller Optimizer Variables";
            server_vars[124].units    = 95;
            server_vars[124].writemode = 1;
            server_vars[124].tipo    = 5;
            // Boolean mapped to 1 or 0. This is the last index filled, so a table larger than 125
            // would leave later slots unset.
            if(supervisor.enable_limit_capacity)server_vars[124].binaryval = 1;
                else server_vars[124].binaryval=0;
            server_vars[124].analogval= 0;



        }catch (RuntimeException e){
            // Only a single generic message is reported. The exception itself and the index
            // reached are not kept.
            SerialModbus.put_errors("Server Initialization Error");
        }
    }
}
