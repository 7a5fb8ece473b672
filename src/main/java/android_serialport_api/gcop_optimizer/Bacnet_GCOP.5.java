package android_serialport_api.gcop_optimizer;

public class Bacnet_GCOP {
    static tsupervisor supervisor;
    static boolean first_bm;
    static byte[] buffserver_out;
    static tserver_vars[] server_vars;
    static byte[] server_addr;
    static int server_dnet;
    static byte lserver_addr;
    static byte server_da;
    static int itrama;
    static boolean display_trama;

    /**
     * Copies supervisor state into the server object table. Each index is a fixed object instance,
     * so renumbering an entry changes what BACnet clients read. Booleans are exposed as binary 1
     * or 0.
     */
    void update_bacnet_server(){

        // A RuntimeException, such as a null supervisor or a short array, is only logged. Entries
        // assigned before the failure keep their new values, and later entries keep their old
        // ones.
        try {
            server_vars[0].analogval = supervisor.cant_chiller;
            server_vars[1].binaryval = supervisor.errorcom[0];
            server_vars[2].binaryval = supervisor.errorcom[1];
            server_vars[3].binaryval = supervisor.errorcom[2];
            server_vars[4].binaryval = supervisor.errorcom[3];
            server_vars[5].analogval = supervisor.temp_comp[0];
            server_vars[6].analogval = supervisor.temp_comp[1];
            server_vars[7].analogval = supervisor.setpoint_control[0];
            server_vars[8].analogval = supervisor.setpoint_control[1];
            server_vars[9].analogval = supervisor.bm;
            if (supervisor.Hab_SPV)
                server_vars[10].binaryval = 1;
            else
                server_vars[10].binaryval = 0;
            server_vars[11].analogval = supervisor.SP_Control;
            if (supervisor.Is_prom)
                server_vars[12].binaryval = 1;
            else
                server_vars[12].binaryval = 0;
            server_vars[13].analogval = supervisor.Max_Capacidad[0];
            server_vars[14].analogval = supervisor.Max_Capacidad[1];
            server_vars[15].analogval = supervisor.Max_Capacidad[2];
            server_vars[16].analogval = supervisor.Max_Capacidad[3];
            server_vars[17].binaryval = supervisor.Hab_Promedio[0];
            server_vars[18].binaryval = supervisor.Hab_Promedio[1];
            server_vars[19].binaryval = supervisor.Hab_Promedio[2];
            server_vars[20].binaryval = supervisor.Hab_Promedio[3];
            server_vars[21].binaryval = supervisor.Secuencia[0];
            server_vars[22].binaryval = supervisor.Secuencia[1];
            server_vars[23].binaryval = supervisor.Secuencia[2];
            server_vars[24].binaryval = supervisor.Secuencia[3];

            if (supervisor.override_sec)
                server_vars[25].binaryval = 1;
            else
                server_vars[25].binaryval = 0;

            server_vars[26].analogval = supervisor.Wait_FB;
            server_vars[27].analogval = supervisor.Time_Rot;

            if (supervisor.Hab_Control)
                server_vars[28].binaryval = 1;
            else
                server_vars[28].binaryval = 0;

            server_vars[29].analogval = supervisor.Val_SPTN_Mezcla[0];
            server_vars[30].analogval = supervisor.Val_SPTN_Mezcla[1];
            server_vars[31].analogval = supervisor.Val_SPTN_Mezcla[2];

            server_vars[32].analogval = supervisor.Hora_Rot;
            server_vars[33].analogval = supervisor.Porc_Subida;
            server_vars[34].analogval = supervisor.Porc_Bajada;
            server_vars[35].analogval = supervisor.Banda_S;
            server_vars[36].analogval = supervisor.Demora_ON_OFF;
            server_vars[37].analogval = supervisor.tiempo_check;

            server_vars[38].binaryval = supervisor.Hab_SC[0];
            server_vars[39].binaryval = supervisor.Hab_SC[1];
            server_vars[40].binaryval = supervisor.Hab_SC[2];
            server_vars[41].binaryval = supervisor.Hab_SC[3];
            server_vars[42].analogval = supervisor.Temp_mezcla;

            server_vars[43].analogval = supervisor.prom_sp;
            server_vars[44].analogval = supervisor.Hour_Count;

            server_vars[45].binaryval = supervisor.sec_actual[0];
            server_vars[46].binaryval = supervisor.sec_actual[1];
            server_vars[47].binaryval = supervisor.sec_actual[2];
            server_vars[48].binaryval = supervisor.sec_actual[3];

            server_vars[49].analogval = supervisor.cap_cal[0];
            server_vars[50].analogval = supervisor.cap_cal[1];
            server_vars[51].analogval = supervisor.cap_cal[2];
            server_vars[52].analogval = supervisor.cap_cal[3];

            server_vars[53].analogval = supervisor.D_ON_OFF;
            server_vars[54].analogval = supervisor.errores;

            server_vars[55].analogval = supervisor.Capacidad_Act[0];
            server_vars[56].analogval = supervisor.Capacidad_Act[1];
            server_vars[57].analogval = supervisor.Capacidad_Act[2];
            server_vars[58].analogval = supervisor.Capacidad_Act[3];
            server_vars[59].binaryval = supervisor.start_plant;
            server_vars[60].analogval = supervisor.sp_var;
            server_vars[61].analogval = supervisor.val_space;
            server_vars[62].analogval = supervisor.lim_hum;
            server_vars[63].analogval = supervisor.lim_space;
            server_vars[64].analogval = supervisor.bm_hum;
            server_vars[65].analogval = supervisor.bm_space;
            server_vars[66].binaryval = supervisor.hab_hum;
            server_vars[67].binaryval = supervisor.hab_space;
            server_vars[68].analogval = supervisor.val_winter;
            server_vars[69].analogval = supervisor.limit_winter;
            server_vars[70].binaryval = supervisor.space_control_mode;
            server_vars[71].analogval = supervisor.consumos[0];
            server_vars[72].analogval = supervisor.consumos[1];
            server_vars[73].analogval = supervisor.consumos[2];
            server_vars[74].analogval = supervisor.consumos[3];
            server_vars[75].analogval = supervisor.setpoint_output[0];
            server_vars[76].analogval = supervisor.setpoint_output[1];
            server_vars[77].analogval = supervisor.setpoint_output[2];
            server_vars[78].analogval = supervisor.setpoint_output[3];
            server_vars[79].binaryval = supervisor.accion_chiller[0];
            server_vars[80].binaryval = supervisor.accion_chiller[1];
            server_vars[81].binaryval = supervisor.accion_chiller[2];
            server_vars[82].binaryval = supervisor.accion_chiller[3];
            server_vars[83].binaryval = supervisor.falla_chiller[0];
            server_vars[84].binaryval = supervisor.falla_chiller[1];
            server_vars[85].binaryval = supervisor.falla_chiller[2];
            server_vars[86].binaryval = supervisor.falla_chiller[3];
            server_vars[87].binaryval = supervisor.estado_chiller[0];
            server_vars[88].binaryval = supervisor.estado_chiller[1];
            server_vars[89].binaryval = supervisor.estado_chiller[2];
            server_vars[90].binaryval = supervisor.estado_chiller[3];
            server_vars[92].analogval = supervisor.temp_ent[0];
            server_vars[93].analogval = supervisor.temp_ent[1];
            server_vars[94].analogval = supervisor.temp_ent[2];
            server_vars[95].analogval = supervisor.temp_ent[3];
            server_vars[96].analogval = supervisor.temp_sal[0];
            server_vars[97].analogval = supervisor.temp_sal[1];
            server_vars[98].analogval = supervisor.temp_sal[2];
            server_vars[99].analogval = supervisor.temp_sal[3];
            server_vars[100].analogval = supervisor.temp_SP[0];
            server_vars[101].analogval = supervisor.temp_SP[1];
            server_vars[102].analogval = supervisor.temp_SP[2];
            server_vars[103].analogval = supervisor.temp_SP[3];
            server_vars[104].analogval = supervisor.temp_amb;
            server_vars[105].binaryval = supervisor.manten[0];
            server_vars[106].binaryval = supervisor.manten[1];
            server_vars[107].binaryval = supervisor.manten[2];
            server_vars[108].binaryval = supervisor.manten[3];
            server_vars[109].analogval = supervisor.capacity_time;
            server_vars[110].analogval = supervisor.capacity_control;
            server_vars[111].analogval = supervisor.setpoint_limit_capacity[0];
            server_vars[112].analogval = supervisor.setpoint_limit_capacity[1];
            server_vars[113].analogval = supervisor.setpoint_limit_capacity[2];
            server_vars[114].analogval = supervisor.setpoint_limit_capacity[3];
            server_vars[115].analogval = supervisor.active_limit_capacity[0];
            server_vars[116].analogval = supervisor.active_limit_capacity[1];
            server_vars[117].analogval = supervisor.active_limit_capacity[2];
            server_vars[118].analogval = supervisor.active_limit_capacity[3];
            server_vars[119].analogval = supervisor.time_phase1;
            server_vars[120].analogval = supervisor.time_phase2;
            server_vars[121].analogval = supervisor.time_stopped;
            server_vars[122].analogval = supervisor.capacity_phase1;
            server_vars[123].analogval = supervisor.capacity_phase2;
            if (supervisor.enable_limit_capacity)
                server_vars[124].binaryval = 1;
            else
                server_vars[124].binaryval = 0;
        }
        catch (RuntimeException e){
            SerialModbus.put_errors("Update Bacnet Server Error"+e);
        }
    }
    /**
     * Applies a value that a client wrote to server_vars[instance] back into supervisor. Instances
     * not listed here, such as 0 to 4, 11, 42 to 58, 61, 68, 71 to 74 and 83 to 104, are treated
     * as read-only and ignored.
     */
    static void update_supervisor_server(int instance){
        if(instance==111)
            supervisor.setpoint_limit_capacity[0] = server_vars[111].analogval;
        else if(instance==112)
            supervisor.setpoint_limit_capacity[1] = server_vars[112].analogval;
        else if(instance==113)
            supervisor.setpoint_limit_capacity[2] = server_vars[113].analogval;
        else if(instance==114)
            supervisor.setpoint_limit_capacity[3] = server_vars[114].analogval;
        else if(instance==119)
            supervisor.time_phase1 = (int)server_vars[119].analogval;
        else if(instance==120)
            supervisor.time_phase2 = (int)server_vars[120].analogval;
        else if(instance==121)
            supervisor.time_stopped = (int)server_vars[121].analogval;
        else if(instance==122)
            supervisor.capacity_phase1 = server_vars[122].analogval;
        else if(instance==123)
            supervisor.capacity_phase2 = server_vars[123].analogval;
        // A second if-chain starts here. It is independent of the one above, and the instance sets
        // of the two chains do not overlap, so at most one branch runs.
        if(instance==124){
            // Only exactly 1 turns the flag on. Any other binary value, including 2, turns it off.
            if(server_vars[124].binaryval==1)
                supervisor.enable_limit_capacity = true;
            else
                supervisor.enable_limit_capacity = false;
        }
        else if(instance==5)
            supervisor.temp_comp[0] = server_vars[5].analogval;
        else if(instance==6)
            supervisor.temp_comp[1] = server_vars[6].analogval;
        else if(instance==7)
            supervisor.setpoint_control[0] = server_vars[7].analogval;
        else if(instance==8)
            supervisor.setpoint_control[1] = server_vars[8].analogval;
        else if(instance==9) {
            supervisor.bm = server_vars[9].analogval;
            // Records that bm was set through the server.
            first_bm = true;
        }
        else if(instance==10) {
            // Only the value 1 enables the flag. Every other value clears it.
            if (server_vars[10].binaryval == 1)
                supervisor.Hab_SPV = true;
            else
                supervisor.Hab_SPV = false;
        }
        else if(instance==12) {
            if (server_vars[12].binaryval == 1)
                supervisor.Is_prom = true;
            else
                supervisor.Is_prom = false;
        }
        else if(instance==13)
            supervisor.Max_Capacidad[0] = (byte)server_vars[13].analogval;
        else if(instance==14)
            supervisor.Max_Capacidad[1] = (byte)server_vars[14].analogval;
        else if(instance==15)
            supervisor.Max_Capacidad[2] = (byte)server_vars[15].analogval;
        else if(instance==16)
            supervisor.Max_Capacidad[3] = (byte)server_vars[16].analogval;
        else if(instance==17)
            supervisor.Hab_Promedio[0] = server_vars[17].binaryval;
        else if(instance==18)
            supervisor.Hab_Promedio[1] = server_vars[18].binaryval;
        else if(instance==19)
            supervisor.Hab_Promedio[2] = server_vars[19].binaryval;
        else if(instance==20)
            supervisor.Hab_Promedio[3] = server_vars[20].binaryval;
        else if(instance==21)
            supervisor.Secuencia[0] = server_vars[21].binaryval;
        else if(instance==22)
            supervisor.Secuencia[1] = server_vars[22].binaryval;
        else if(instance==23)
            supervisor.Secuencia[2] = server_vars[23].binaryval;
        else if(instance==24)
            supervisor.Secuencia[3] = server_vars[24].binaryval;
        else if(instance==25){
            if (server_vars[25].binaryval == 1)
                supervisor.override_sec = true;
            else
                supervisor.override_sec = false;
        }
        else if(instance==26)
            supervisor.Wait_FB = (short)server_vars[26].analogval;
        else if(instance==27)
            supervisor.Time_Rot = (short)server_vars[27].analogval;
        else if(instance==28) {
            if (server_vars[28].binaryval == 1)
                supervisor.Hab_Control = true;
            else
                supervisor.Hab_Control = false;
        }
        else if(instance==29) {
            // Mixing setpoint values are copied through without a range check.
            supervisor.Val_SPTN_Mezcla[0] = server_vars[29].analogval;
        }
        else if(instance==30) {
            supervisor.Val_SPTN_Mezcla[1] = server_vars[30].analogval;
        }
        else if(instance==31) {
            supervisor.Val_SPTN_Mezcla[2] = server_vars[31].analogval;
        }
        else if(instance==32)
            supervisor.Hora_Rot = (short)server_vars[32].analogval;
        else if(instance==33)
            supervisor.Porc_Subida = (byte)server_vars[33].analogval;
        else if(instance==34)
            supervisor.Porc_Bajada = (byte)server_vars[34].analogval;
        else if(instance==35)
            supervisor.Banda_S = server_vars[35].analogval;
        else if(instance==36)
            supervisor.Demora_ON_OFF = (short)server_vars[36].analogval;
        else if(instance==37)
            supervisor.tiempo_check = (short)server_vars[37].analogval;
        else if(instance==38)
            supervisor.Hab_SC[0] = (server_vars[38].binaryval);
        else if(instance==39)
            supervisor.Hab_SC[1] = (server_vars[39].binaryval);
        else if(instance==40)
            supervisor.Hab_SC[2] = (server_vars[40].binaryval);
        else if(instance==41)
            supervisor.Hab_SC[3] = (server_vars[41].binaryval);
        else if(instance==59)
            supervisor.start_plant = server_vars[59].binaryval;
        else if(instance==60)
            supervisor.sp_var = server_vars[60].analogval;
        else if(instance==62)
            supervisor.lim_hum = server_vars[62].analogval;
        else if(instance==63)
            supervisor.lim_space = server_vars[63].analogval;
        else if(instance==64)
            supervisor.bm_hum = server_vars[64].analogval;
        else if(instance==65)
            supervisor.bm_space = server_vars[65].analogval;
        else if(instance==66)
            supervisor.hab_hum = server_vars[66].binaryval;
        else if(instance==67)
            supervisor.hab_space = server_vars[67].binaryval;
        else if(instance==69)
            supervisor.limit_winter = server_vars[69].analogval;
        else if(instance==70)
            supervisor.space_control_mode = server_vars[70].binaryval;
        else if(instance==75)
            supervisor.setpoint_output[0] = server_vars[75].analogval;
        else if(instance==76)
            supervisor.setpoint_output[1] = server_vars[76].analogval;
        else if(instance==77)
            supervisor.setpoint_output[2] = server_vars[77].analogval;
        else if(instance==78)
            supervisor.setpoint_output[3] = server_vars[78].analogval;
        else if(instance==79)
            supervisor.accion_chiller[0] = server_vars[79].binaryval;
        else if(instance==80)
            supervisor.accion_chiller[1] = server_vars[80].binaryval;
        else if(instance==81)
            supervisor.accion_chiller[2] = server_vars[81].binaryval;
        else if(instance==82)
            supervisor.accion_chiller[3] = server_vars[82].binaryval;
        else if(instance==105)
            supervisor.manten[0] = server_vars[105].binaryval;
        else if(instance==106)
            supervisor.manten[1] = server_vars[106].binaryval;
        else if(instance==107)
            supervisor.manten[2] = server_vars[107].binaryval;
        else if(instance==108)
            supervisor.manten[3] = server_vars[108].binaryval;
        else if(instance==109)
            supervisor.capacity_time = (short)server_vars[109].analogval;
        else if(instance==110)
            supervisor.capacity_control = server_vars[110].analogval;
    }
    /**
     * Writes the BVLC and NPDU header into buffserver_out and leaves itrama at the first free
     * byte. The branch depends on lserver_addr: 6 gives a routed header with a 6-byte destination
     * address (16 bytes), any other positive value gives a routed header with a 1-byte address (11
     * bytes), and 0 or a negative value gives a local header with no routing (6 bytes).
     */
    static void fill_header(){
        if(lserver_addr==6) {
            // The frame opens with a BACnet/IP BVLC header: 0x81 is the BVLC type and function 10
            // (0x0A) is Original-Unicast-NPDU. Bytes 2 and 3 hold the frame length, which
            // set_size_trama overwrites once the frame is complete.
            buffserver_out[0] = (byte) 0x81; //Type
            buffserver_out[1] = 10; //Function
            buffserver_out[2] = 0x00;
            buffserver_out[3] = 0x24;
            buffserver_out[4] = 0x01;//npdu
            // NPDU control 0x20 sets the destination-specifier bit, so DNET, DLEN and DADR must
            // follow in this order.
            buffserver_out[5] = 0x20;
            buffserver_out[6] = hi(server_dnet);
            buffserver_out[7] = lo(server_dnet);
            // DLEN is 6 here, so exactly six address bytes are copied into positions 9 to 14.
            // server_addr must hold at least 6 bytes.
            buffserver_out[8] = 6; //Tamaño de la direccion destino
            for (int i = 0; i < 6; i++)
                buffserver_out[i + 9] = server_addr[i]; //Direccion IP destino
            // Hop count follows the destination address, so its offset shifts with DLEN: 15 here
            // and 10 in the one-byte branch.
            buffserver_out[15] = (byte) 0xFF;
            itrama = 16;
        }
        else if(lserver_addr>0){
            buffserver_out[0]=(byte) 0x81; //Type
            buffserver_out[1]=10; //Function
            buffserver_out[2]=0x00;
            buffserver_out[3]=0x08;
            buffserver_out[4]=0x01;//npdu
            buffserver_out[5]=0x20;
            buffserver_out[6]=hi(server_dnet);
            buffserver_out[7]=lo(server_dnet);
            // In this branch only the single byte server_da is sent as the destination address.
            // The length in lserver_addr is not used beyond choosing the branch.
            buffserver_out[8] = 1; //Tamaño de la direccion destino
            buffserver_out[9] = server_da;
            buffserver_out[10] = (byte) 0xFF;
            itrama=11;
        }
        else {
            buffserver_out[0] = (byte) 0x81; //Type
            buffserver_out[1] = 10; //Function
            buffserver_out[2] = 0x00;
            buffserver_out[3] = 0x24;
            buffserver_out[4] = 0x01;//npdu
            // Control 0x00 means no destination specifier, so the APDU starts right after these
            // two NPDU bytes, at index 6.
            buffserver_out[5] = 0x00;
            itrama = 6;
        }
    }
    /**
     * Stores the total frame length t in BVLC bytes 2 and 3. Call this after the payload is
     * written, so that t counts every byte, header included.
     */
    static void set_size_trama(int t){
        buffserver_out[2] = hi(t);
        buffserver_out[3] = lo(t);
    }
    /**
     * The text is logged only while display_trama is true. Otherwise the call does nothing.
     */
    static void display_text(String t){
        if(display_trama)
            SerialModbus.put_errors(t);
    }
}
