package android_serialport_api.gcop_optimizer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

public class SerialModbus {
	
	private static boolean errorc;
	private static boolean time_out=false;
	private static byte[] mbuffer = new byte[1024];
	
	private static byte[] bytes = new byte[1024];
	public static int error_function=0;
	
	public static class time_values{
        public float valor;
        public long tiempo;
    }
	
	public static byte[] numplc = new byte[8];
	
	public float read_parameter_KWH(int meter)
	{
		// A prot_kwh of 1 or 2 is routed to the TCP or BACnet reader; any other value uses serial
		// Modbus RTU below.
		if(prot_kwh[meter]==1){return(read_parameter_KWH_tcp(meter));}
		if(prot_kwh[meter]==2){return(read_parameter_KWH_bacnet(meter));}
		int cuantos;
		boolean salir=false;
		int reintentos=0;
		byte[] c;
		try{
		error_function=0;
		mbuffer[0]= numplc[meter];
		if(fr_kwh[meter]==0){mbuffer[1]=0x03;}
		else{mbuffer[1]=0x04;}
		int offset=iniadd_kwh[meter];
		cuantos=1;
		// Formats 1 to 3 span two 16-bit registers, and format 4 reads aw_kwh registers; all other
		// formats read one register.
		if((df_kwh[meter]==1)||(df_kwh[meter]==2)||(df_kwh[meter]==3)){cuantos=2;}
		if(df_kwh[meter]==4){cuantos= aw_kwh[meter];}
		mbuffer[2]=hi(offset);
		mbuffer[3]=lo(offset);
		mbuffer[4]=hi(cuantos);
		mbuffer[5]=lo(cuantos);
		c=crc16(mbuffer,6);
		mbuffer[6]=c[0];
		mbuffer[7]=c[1];
		// The request is resent up to three times in total; after the third timeout,
		// error_function is set to 1 and 0 is returned.
		do
		{
			send_pack(mbuffer, 8);
		    monitoreo_serie();
		    if(time_out){
		    	reintentos++;
		        if(reintentos>2){error_function=1;return(0);}
		    }
		    else{salir=true;}
		}
		while(salir==false);
		    
		    // Checks run in order: CRC (2), exception bit in the function code (3), slave address
		    // (4), then the echoed function code (5).
		    if(errorc)
		    	error_function=2;
		    else
		    {  if((bytes[1]& 0x80)!=0)
		    	error_function=3;
		    	else
		    	{	if(bytes[0]!=numplc[meter])
		    		error_function=4;
		    		else
		    		{   if(fr_kwh[meter]==0)
		    				{ if (bytes[1]!=3){error_function=5;return(0);} }
		    			else
		    				{ if (bytes[1]!=4){error_function=5;return(0);} }
		    			 int nbyte=3;
		    			 float vs=0;
		    			 switch(df_kwh[meter])
		    			 {
		    			 case 0:
		    			 {
		    				 int w1=0;
		    				 // Each register arrives high byte first, so bytes[3] is shifted up by
		    				 // 8 and bytes[4] fills the low byte; for example, 0x01 0x2C gives
		    				 // 300.
		    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
		    				 vs=w1*mt1_kwh[meter]+of_kwh[meter];
		    				 break;
		    			 }
		    			 case 1:
		    			 {
		    				 int w1=0,w2=0;
		    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
		    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
		    				 vs=(w1&0xffff)*mt1_kwh[meter]+(w2&0xffff)*mt2_kwh[meter]+of_kwh[meter];
		    				 break;
		    				 
		    			 }
		    			 case 2:
		    			 {
		    				 // Bytes 3..6 hold two registers, high word first with each register
		    				 // big-endian; bytes[3] is not masked, so its sign bit becomes the
		    				 // float's sign bit through the shift.
		    				 int intbits=bytes[nbyte]<<24|(bytes[4]&0xff)<<16|(bytes[5]&0xff)<<8|(bytes[6]&0xff);
		    				 vs=Float.intBitsToFloat(intbits);
		    				 break;
		    				 
		    			 }
		    			 case 3:
		    			 {
		    				 // Word order is swapped relative to case 2: bytes[6] supplies the top
		    				 // byte and bytes[3] the lowest.
		    				 int intbits=bytes[6]<<24|(bytes[5]&0xff)<<16|(bytes[4]&0xff)<<8|bytes[nbyte]&0xff;
		    				 vs=Float.intBitsToFloat(intbits);
		    				 break;
		    				 
		    			 }
		    			 case 4:
		    			 {
		    			    switch(aw_kwh[meter])
		    				{
		    					case 2:
		    					{ int w1=0,w2=0;
				    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 // Registers combine as digits in base mod_kwh, lowest
				    				 // register first; for example, with mod 10000, w1=1234 and
				    				 // w2=5 give 51234.
				    				 vs=w1+w2*mod_kwh[meter];
				    				 break;
		    					}
		    					case 3:{ int w1=0,w2=0,w3=0;
				    				 w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
				    				 
				    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter];
				    				 break;
		    					}
		    					case 4:{ int w1=0,w2=0,w3=0,w4=0;
		    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
				    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
				    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
				    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
				    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
				    				 break;
		    					}
		    					case 5:{ int w1=0,w2=0,w3=0,w4=0,w5=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;  }
		    					case 6:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    					case 7:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0,w7=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 w7=(bytes[16])&0xff;w7+=(bytes[15]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    					case 8:{ int w1=0,w2=0,w3=0,w4=0,w5=0,w6=0,w7=0,w8=0;
	    					     w1=(bytes[4])&0xff;w1+=(bytes[nbyte]&0xff)<<8;
			    				 w2=(bytes[6])&0xff;w2+=(bytes[5]&0xff)<<8;
			    				 w3=(bytes[8])&0xff;w3+=(bytes[7]&0xff)<<8;
			    				 w4=(bytes[10])&0xff;w4+=(bytes[9]&0xff)<<8;
			    				 w5=(bytes[12])&0xff;w5+=(bytes[11]&0xff)<<8;
			    				 w6=(bytes[14])&0xff;w6+=(bytes[13]&0xff)<<8;
			    				 w7=(bytes[16])&0xff;w7+=(bytes[15]&0xff)<<8;
			    				 w8=(bytes[18])&0xff;w8+=(bytes[17]&0xff)<<8;
			    				 vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w8*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
			    				 break;    }
		    				 }
		    				 // For df 4 the offset is added after the base-mod sum; no multiplier
		    				 // is applied, unlike cases 0 and 1.
		    				 vs+=of_kwh[meter];
		    				 break;
		    			 }
		    			 
		    		  }
		    			 
		    			// Any magnitude of 1e12 or more is rejected with error 6 and the method
		    			// returns 0, so callers cannot tell a rejected value from a real zero
		    			// without checking error_function.
		    			if(Math.abs(vs)<1e12f){return(vs);}
		    			else
		    			{error_function=6;}
		    			
		    		}
		    	}
		    }

		}
		catch(RuntimeException e)
		{ error_function=7;  }
		// Every failure path ends here with 0, and error_function holds the reason code.
		return(0);
	}
	
	/**
	 * Returns 0 on success, 1 on timeout, 2 on a CRC error, 3 on a Modbus exception reply, and 6
	 * on a runtime exception.
	 */
	public static int write_plc(int registro,int valor)
	{   if(dm_prot_kw==1){  return(write_plc_tcp(registro,valor));}
	
	    int reintentos=0;
		boolean salir=false;
		int cuantos;
		byte[] c;
		try{
		mbuffer[0]= dm_direccion;
		mbuffer[1]=0x06;
		// Register numbers are 1-based, while the wire offset is 0-based, so register 1 is sent as
		// offset 0.
		int offset=registro-1;
		cuantos=valor;
		mbuffer[2]=hi(offset);
		mbuffer[3]=lo(offset);
		mbuffer[4]=hi(cuantos);
		mbuffer[5]=lo(cuantos);
		c=crc16(mbuffer,6);
		mbuffer[6]=c[0];
		mbuffer[7]=c[1];
		do
		{
			send_pack(mbuffer, 8);
		    monitoreo_serie();
		    if(time_out){
		    	reintentos++;
		        if(reintentos>2){return(1);}
		    }
		    else{salir=true;}
		}
		while(salir==false);
		    
		    if(errorc)
		    	return(2);
		    else
		    {  if((bytes[1]& 0x80)!=0)
		    	return(3);}
		}
		catch(RuntimeException e)
		{  return(6);  }
		return(0);
	}
	
	
	public static byte dm_prot_kw=0x00;
	public static byte dm_direccion=0x00;
    public static byte dm_enabled_kw=0x01;
    public static byte dm_reset_day=0x01;
    public static byte dm_tcalc=0x01;
    public static float maxdem=0;
   
    static boolean dm_defined=false;
    
    public static int[] iniadd_kwh = new int[8];
	public static int[] df_kwh= new int[8];
	public static int[] fr_kwh = new int[8];
	
	public static float[] mt1_kwh = new float[8];
	public static float[] mt2_kwh = new float[8];
	public static float[] of_kwh = new float[8];
	public static float[] mod_kwh= new float[8];
	public static int[] aw_kwh= new int[8];
	public static byte[] prot_kwh;
	
	public static float valdem=0;
	static boolean cambio=false;
	static long lastticks=0;
	
	
	public static int maxdem_period;
	public static errorcodes[] errordata;
	public static int errorpointer=0;
	
	static int counter_15min;
	public static int dem_period_port;
	static time_values[] current_15min;
	public static float[][] vals;
	static float maxdem_calc=0;
	
	static boolean reset_demand=false;
	static Semaphore mut;
	
	static int[] hour_pointer;
	static time_values[][] hour_energy;
	
	public static void reset_lastticks()
	{
		try {
			Calendar cal = Calendar.getInstance();
			int me=cal.get(Calendar.MONTH);
			int y=cal.get(Calendar.YEAR);
			int rd=(int) dm_reset_day;
			int cd=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(rd>cd){rd=cd;}
			// The next reset time is 00:05 on the reset day of the following month; the day is
			// capped to the current month's length, so a day of 31 in a 30-day month becomes 30.
			cal.set(y,me,rd,0,5,0);
			cal.add(Calendar.MONTH,1);
			lastticks=cal.getTimeInMillis();
			write_maxdem();
			
		}
		catch(ArrayIndexOutOfBoundsException e){ }
		catch(IllegalArgumentException e){}
	}
	
	public static void init_demand_period(){
		try{if(dm_enabled_kw!=0){
		counter_15min=1;
		// The window holds maxdem_period+1 samples, so the first and last samples are
		// maxdem_period one-minute steps apart.
		current_15min = new time_values[maxdem_period+1];
		for(int i=0;i<=maxdem_period;i++){current_15min[i]=new time_values();}
		if((dm_defined)&&(dm_tcalc==0)&&(dm_prot_kw<2)){int res=write_plc(dem_period_port,maxdem_period);if(res!=0){String m_error="Error communication writing plc Max Demand period, meter: "+dm_direccion+" CODE: "+res;put_errors(m_error);}}
		}}
		catch(RuntimeException e)
		{}
	}
	
	void fill_15min()
	{ try{
	SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
	if(dm_tcalc>0)
	{
    long d1 = Calendar.getInstance().getTimeInMillis();
    int temp=counter_15min;
    // Once the window is full, the oldest sample is dropped and the rest move down one slot, so
    // the newest sample always lands at index maxdem_period.
    if(temp>maxdem_period){temp=maxdem_period;for(int i=0;i<temp;i++){current_15min[i].tiempo=current_15min[i+1].tiempo;current_15min[i].valor=current_15min[i+1].valor;}}
    current_15min[temp].valor=vals[0][0];
    current_15min[temp].tiempo=d1;
    temp++;
    counter_15min=temp;
    if(temp>maxdem_period)
    {
        long tic1=get_seconds(d1-current_15min[0].tiempo);
        
    	// Demand is computed only if the window spans within two minutes of maxdem_period minutes;
    	// otherwise the window restarts from the current sample.
    	if((tic1<(maxdem_period+2)*60)&&(tic1>(maxdem_period-2)*60))
    	{float mint=(float)tic1/60;
        // The start reading must exceed 5 and must not fall over the window, so a reset or wrapped
        // counter gives no demand value.
        if((current_15min[0].valor>5)&&(current_15min[temp-1].valor>=current_15min[0].valor))
        {valdem=(current_15min[temp-1].valor-current_15min[0].valor)*(60/mint);
         if(valdem>maxdem_calc){maxdem_calc=valdem;
         maxdem=maxdem_calc;
         write_maxdem();
         }
        
    	}}
    	else
    	{
    		counter_15min=1;
    		current_15min[0].valor=vals[0][0];
    	    current_15min[0].tiempo=d1;
    	}
    }
	// When the monthly reset time passes, the next one is scheduled and reset_demand is set, so
	// reset_15min can clear the maximum.
	if(d1>=lastticks){reset_lastticks();reset_demand=true;}
	}}
	catch(NullPointerException e){}
	catch(IllegalArgumentException e){}
	catch(RuntimeException e)
	{}
	}
	
	public static void reset_15min()
	{
		reset_demand=false;
		long d1 = Calendar.getInstance().getTimeInMillis();
		counter_15min=1;
		current_15min[0].valor=vals[0][0];
	    current_15min[0].tiempo=d1;
	    maxdem_calc=0;
	    // maxdem is cleared only when demand is calculated locally; when dm_tcalc is 0, it keeps
	    // whatever value it already holds.
	    if(dm_tcalc>0){maxdem=0;}
	}
	
	public static void put_errors(String e)
	{
		try {mut.acquire();} catch (InterruptedException e2) {
			
		}
		try
		{Boolean salir=false;
         // A message identical to the most recent entry is not stored again, though it is still
         // written to the log.
         if(errorpointer>0){if(e.equals(errordata[errorpointer-1].mensaje))salir=true;}
         if(!salir){
		// The buffer holds 30 entries; when it is full, the oldest entry is dropped and the others
		// shift down.
		if(errorpointer>29)
		{
			errorpointer=29;
			for(int i=0;i<29;i++){errordata[i].tiempo=errordata[i+1].tiempo;errordata[i].mensaje=errordata[i+1].mensaje;}
		}
		errordata[errorpointer].tiempo=Calendar.getInstance();
		errordata[errorpointer].mensaje=e;
		errorpointer++;
        }
           }
		 catch(RuntimeException e1) 
		{   errorpointer=1;}
		writelog(e);
		mut.release();
		
	}
	
	
    void pull_buffer_hour(long d1, int no_var,float valor)
    {
        try{
        int temp=hour_pointer[no_var];
        // The per-variable history keeps 128 samples; once full, it shifts out the oldest so the
        // newest is always at index 127.
        if(temp>127)
        {   temp=127;
            for(int i=0;i<127;i++){ 
            hour_energy[no_var][i].tiempo =hour_energy[no_var][i+1].tiempo;
            hour_energy[no_var][i].valor =hour_energy[no_var][i+1].valor;}
        }
        hour_energy[no_var][temp].valor =valor;
        hour_energy[no_var][temp].tiempo=d1;
        temp++;
        hour_pointer[no_var]=temp;
        cambio=true;
        }
        catch(RuntimeException e)
        {}
    }
        long get_days(long tms)
    {
        return(tms/(1000*60*60*24));
    }
    long get_hours(long tms)
    {
        return(tms/(1000*60*60));
    }
	long get_minutes(long tms)
    {
        return(tms/(1000*60));
    }
    long get_seconds(long tms)
    {
        return(tms/(1000));
    }
	String get_time_hour(long tms)
    {
        String ret="0";
        try{
        Calendar dd=Calendar.getInstance();dd.setTimeInMillis(tms);
        ret=Integer.toString(dd.get(Calendar.HOUR_OF_DAY));
        }
        catch(IllegalArgumentException e){}
        catch(ArrayIndexOutOfBoundsException e){}
        return(ret);
    }
}
