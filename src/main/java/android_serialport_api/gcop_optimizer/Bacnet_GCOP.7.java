package android_serialport_api.gcop_optimizer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

/**
 * Holds the shared state for a plant of up to four chillers, plus Modbus TCP helpers that work on
 * one request/response buffer. Every array is used without a null check, so each one must be
 * allocated with the sizes init_config assumes before that method runs.
 */
public class Bacnet_GCOP {
	static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
	public static boolean isFahrenheit=true;
	static tobject_data[][] var_in_chllers;
	static tobject_data[][] var_out_chllers;
	static tobject_data[][] var_opt_chllers;
	static tobject_data[] var_seq_chllers;
	static tobject_data[] var_SPV_chllers;
	static tobject_data[] bacnet_vars;
	static long time_bad_com[];
	static float buffer_cap[][];
	static int counter_cap[];
	static taction_write[] action_write;
	static tevalua[] lista_arranque;
	static tevalua[] lista_parada;
	static turls[] urls_gcop;
	static time_values[] v_filtro;
	static timers[][] schedule_list;
	static timer_plant[] schedule_list_plant;
	static timer_spv[] schedule_list_timer_spv;
	static boolean send_timer_spv;
	public static String JSON_ERR;	
	public static SerialModbus.errorcodes errordata[];
	public static int errorpointer;
	static Semaphore mut;
	static byte mbuffer_tcp[];
	static float compressor_factor[][];	
	static long time_max_cap[];
	static float max_tem_range;
	static float min_tem_range;
	static long time_min_capx[];
	public static tobject_data object_data;
	public static class timers {
		public int SetHour;
		public int SetMinute;
		public byte SetValue;
		public byte resettime;
		public byte[] schedule_days;
	}
	
	public static class timer_spv {
		public boolean enabled=false;
		public int SetHourOFF;
		public float sp_off=44;
		public int SetHourON;
		public int SetMinuteON;
		public int SetMinuteOFF;	
	}
	
	public static class timer_plant {
		public int SetHourOFF;
		public int SetHourON;
		public int SetMinuteON;
		public int SetMinuteOFF;
		public byte[] schedule_days;
	}
	
	public static class turls {
		public String address;
		public String wn_address;
		public int username;
	}	
	public static class time_values {
       public float valor;
       public long tiempo;
	}
	
	public static class taction_write {
		public float manual_sp; 
		public float manual_sp_lim;
		public byte manual_on;
		public boolean write_on;
		public boolean write_sp;
		public boolean write_sp_lim;
		public boolean is_manual_on;
		public boolean is_manual_sp;
		public boolean is_manual_sp_limit;		
	}	
	public static class tevalua {
		public byte chiller;
		public boolean  busy;
	}

	public static class tobject_data {
		public String bac_add;
		public int Devport;
		public byte prot;
		public byte direccion;
		public int iniadd_;
		public int fr_;
		public int fw_;
		public String namevar;
		public float mt1_;
		public float mt2_;
		public int df_;
		public float mult_;
		public float of_;
		public float values;
		public float updated_values;
		public int objtype;
		public int apdu;		
		public byte unit;
		public byte dadr;
		public byte dlen;
		public int dnet;
		public byte[] objident;
		public byte error;
		public float value_write;
		public boolean defined;
	}
	/**
	 * Rebuilds JSON_ERR as "[45," followed by one "date--- message" entry per stored error, with
	 * the last entry closed by "]". When errorpointer is 0 the old JSON_ERR is kept unchanged.
	 */
	public static void prepare_ERRORS()
	{
		// Recalcula el texto.
		try {	    
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			if(errorpointer > 0)
			{
				JSON_ERR =  "[45,";
				// Stops one entry short so the last entry can be written with "]" in place of the
				// trailing comma. Messages have their commas replaced by spaces in
				// put_errors_chiller, so commas here only separate entries.
				for(int i=0;i< errorpointer -1; i++)
				{
					JSON_ERR =  JSON_ERR + dateFormat.format(errordata[i].tiempo.getTime()) +"--- "+errordata[i].mensaje+","; 
				}
				JSON_ERR =  JSON_ERR + dateFormat.format(errordata[errorpointer -1].tiempo.getTime()) +"--- "+errordata[errorpointer -1].mensaje+"]"; 
			}
		}
		catch(IllegalArgumentException e)
		{

		}
		catch(ArrayIndexOutOfBoundsException a)
		{

		}
		catch(RuntimeException r)
		{
			
		}
	}
	/**
	 * Returns the low byte, for example 0x1234 gives 0x34.
	 */
	static byte lo(int valor) {
		return (byte)(valor & 0xff);
	}

	/**
	 * Returns the high byte of a 16-bit value, for example 0x1234 gives 0x12. Bits above 16 are
	 * dropped.
	 */
	static byte hi(int valor) {
		byte var=(byte)(valor >> 8);
		return (byte)(var & 0xff);
	}
	
	/**
	 * Fills the first seven bytes of mbuffer_tcp with the MBAP header. The transaction id is fixed
	 * at 0x0033, and the responses are checked against it. Bytes 2-3 are the protocol id 0. Bytes
	 * 4-5 are lon, which counts the unit id plus the PDU that follows.
	 */
	static void build_mbap_header(byte nplc,int lon) {
		mbuffer_tcp[0]=0;
		mbuffer_tcp[1]=0x33;
		mbuffer_tcp[2]=0;
		mbuffer_tcp[3]=0;
		mbuffer_tcp[4]=hi(lon);
		mbuffer_tcp[5]=lo(lon);
		// A unit address of 0 is sent as 0xFF.
		if (nplc==0) {
			mbuffer_tcp[6]=(byte)0xff; 
		}
		else {
			mbuffer_tcp[6]=nplc; 	
		}		
	}	
	
	/**
	 * Reads one point described by object_data. It returns 0 on success, 1 when five send attempts
	 * fail, 2 for an exception response, 3 for an echoed function code that does not match, 4 for
	 * a bad transaction id, and 6 for a runtime error. The scaled value is stored in
	 * object_data.values only on success.
	 */
	static int get_object_values_tcp() {		
		try {
			int error=0;
			int salir=0;
			int totalbyte=0;
			int fr=object_data.fr_;
			// Multi-register formats (df_>0) cannot be read as coils or discrete inputs, so fr_
			// values of 2 or 3 are forced to holding registers (function 0x03). An fr_ of 0 or 1
			// is kept.
			if ((object_data.df_>0) && (object_data.fr_>1)) {
				fr=0;
			}
			do {				
				build_mbap_header(object_data.direccion,6);
				// fr selects the function code: 0 is holding registers 0x03, 1 is input registers
				// 0x04, 2 is coils 0x01, and anything else is discrete inputs 0x02.
				if (fr==0) {
					mbuffer_tcp[7]=0x03;
				}
				else if (fr==1) {
					mbuffer_tcp[7]=0x04;
				}
				else if (fr==2) {
					mbuffer_tcp[7]=0x01;
				}
				else {
					mbuffer_tcp[7]=0x02;
				}
				
				// The request is 7 header bytes plus function, address and quantity, which makes
				// 12 bytes.
				totalbyte=12;
				int offset=object_data.iniadd_;
				int length_=1;
				if (object_data.df_==0) { //int16
					length_=1;
				}
				else if ((object_data.df_==1) || (object_data.df_==2) || (object_data.df_==3)) { //int32,float,empaquetado
					length_=2;
				}
				if (fr>1) { //digitales salidas o entradas
					length_=1;
				}
				mbuffer_tcp[8]=hi(offset);
				mbuffer_tcp[9]=lo(offset);
				mbuffer_tcp[10]=hi(length_);	
				mbuffer_tcp[11]=lo(length_);
				// Retries until one exchange succeeds. After five failures it gives up with error
				// 1. Each attempt opens a new connection.
				if (!send_modbus_tcp(object_data.bac_add,object_data.Devport,totalbyte)){
					error++;
					if (error>=5) {
						object_data.error=1;
						error=1;
						return error;
					}				
				}
				else
				{
					salir=1;	
				}
			}while(salir==0);
			float vs=0;
			// send_modbus_tcp copies the reply over mbuffer_tcp, so from here on the buffer holds
			// the response. A transaction id other than 0x0033 means the frame is not a reply to
			// this request.
			if ((mbuffer_tcp[1]&0xff)+((mbuffer_tcp[0]&0xff)<<8)!= 0x33)
			{
				object_data.error=4;  //no se reconoce la trama
				error=4;
			}
			else if ((mbuffer_tcp[7]&0x80) != 0) {
				object_data.error=2; //error frecuente  
				error=2;
			}
			else {
				if (fr==0) {
					if (mbuffer_tcp[7]!=3) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fr==1) {
					if (mbuffer_tcp[7]!=4) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fr==2) {
					if (mbuffer_tcp[7]!=1) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (mbuffer_tcp[7]!=2) {
					error=3; //excepciones del equipo
					object_data.error=3;
					return error;
				}
				
				// In the response, byte 8 is the byte count and the data starts at byte 9.
				int nbyte=9;
				int si=0;
				if (fr>1) {
					if ((mbuffer_tcp[nbyte]&1)!=0) {
					    vs=1;	
					}
					else {
						vs=0;
					}
					
				}
				else {
					switch (object_data.df_) {
						case 0: //int16
							// For int16 the two bytes are combined into 0..65535 with no sign
							// extension, so a raw 0xFFFF reads as 65535, not -1. The result is
							// then scaled by mt1_ and offset by of_.
							si=((mbuffer_tcp[nbyte]&0xff)<<8)+(short)(mbuffer_tcp[10]&0xff);
							vs=(float)((float)si*(float)object_data.mt1_+(float)object_data.of_);
							break;
						case 1: //int32
							int w1=((mbuffer_tcp[nbyte]&0xff)<<8)+(mbuffer_tcp[10]&0xff);
							// The second word is taken with its bytes swapped (byte 12 high, byte
							// 11 low), unlike the first word. The total is w1*mt1_ + w2*mt2_ +
							// of_, so the weights decide which word is the high word.
							int w2=((mbuffer_tcp[12]&0xff)<<8)+(mbuffer_tcp[11]&0xff);
							vs=w1*object_data.mt1_+w2*object_data.mt2_+object_data.of_;							
							break;
						case 2: //float inverso
							// df_ 2 assembles the bytes big-endian, 9-10-11-12. df_ 3 reverses all
							// four bytes.
							int intf = ((mbuffer_tcp[nbyte]<<24)|((mbuffer_tcp[10]&0xff)<<16)|((mbuffer_tcp[11]&0xff)<<8)|(mbuffer_tcp[12]&0xff));
							vs = Float.intBitsToFloat(intf); 
							break;	
						case 3: //float
							intf = ((mbuffer_tcp[12]<<24)|((mbuffer_tcp[11]&0xff)<<16)|((mbuffer_tcp[10]&0xff)<<8)|(mbuffer_tcp[nbyte]&0xff));
							vs = Float.intBitsToFloat(intf);
							break; 						
					}
				}
				// mult_ applies to every format after decoding, including coils. write_values
				// divides by mult_ so that writes match reads.
				object_data.values=vs*object_data.mult_;
				error=0;
			}
			return error;
		}
		
		catch(RuntimeException e) {
			object_data.error=6;
			return object_data.error;
		}
	}
	
	/**
	 * Writes object_data.value_write divided by mult_. The return codes match
	 * get_object_values_tcp, plus 10 for an unknown fw_. When mult_ is 0 the value becomes
	 * infinite or NaN and the integer casts saturate.
	 */
	static int write_values() {	
		try {
			int totalbyte=0;
			int error=0;
			int salir=0;
			byte[] b1;
			float vs=object_data.value_write/object_data.mult_;		
			int fw = object_data.fw_;
			// Any df_ above 0 forces Write Multiple Registers (0x10), because a single 0x06 write
			// carries only 16 bits.
			if (object_data.df_>0) {
				fw=1;
			}		
			int offset=object_data.iniadd_;
			// The address is placed before the header is built. This works because
			// build_mbap_header touches only bytes 0-6.
			mbuffer_tcp[8]=hi(offset);			
			mbuffer_tcp[9]=lo(offset);			
			switch (fw) {			 
				case 0:
					build_mbap_header(object_data.direccion,6);
					mbuffer_tcp[7]=0x06;
					// The cast to short truncates toward zero and wraps values outside
					// -32768..32767.
					int si=(short)vs;						
					mbuffer_tcp[10]=hi(si);
					mbuffer_tcp[11]=lo(si);
					totalbyte=12;
					break;
					
				case 1://multiples registros
					mbuffer_tcp[7]=0x10;
					switch (object_data.df_) {
						case 0://int16
							build_mbap_header(object_data.direccion,9);
							si=(short)vs;
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=1;
							// Quantity 1 register and byte count 2. The header length is 9, made
							// of unit, function, address, quantity and count plus two data bytes.
							mbuffer_tcp[12]=2;						
							mbuffer_tcp[13]=hi(si);
							mbuffer_tcp[14]=lo(si);
							totalbyte=15;
							break;
						case 1://int32
							build_mbap_header(object_data.direccion,11);
							long dw=(long)vs;
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;	
							mbuffer_tcp[13]=(byte)(dw>>24);	
							mbuffer_tcp[14]=(byte)(dw>>16);		
							mbuffer_tcp[15]=(byte)(dw>>8);	
							mbuffer_tcp[16]=(byte)dw;	
							totalbyte=17;				
							break;
						case 2: //float inverso
							build_mbap_header(object_data.direccion,11);
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;
							b1=convert_byte(vs);				
							mbuffer_tcp[13]=b1[3];
							mbuffer_tcp[14]=b1[2];
							mbuffer_tcp[15]=b1[1];
							mbuffer_tcp[16]=b1[0];						
							totalbyte=17;
							break;							
						case 3: //float
							build_mbap_header(object_data.direccion,11);
							mbuffer_tcp[10]=0;
							mbuffer_tcp[11]=2;
							mbuffer_tcp[12]=4;
							b1=convert_byte(vs);
							mbuffer_tcp[13]=b1[0];
							mbuffer_tcp[14]=b1[1];
							mbuffer_tcp[15]=b1[2];
							mbuffer_tcp[16]=b1[3];
							totalbyte=17;
							break;	
					}
					break;
				case 2: //coil
					build_mbap_header(object_data.direccion,6);
					mbuffer_tcp[7]=0x05;
					// Any positive value turns the coil on (0xFF00). Zero or a negative value
					// turns it off (0x0000).
					if (vs>0) {
						mbuffer_tcp[10]=(byte)0xff;
					}
					else {
						mbuffer_tcp[10]=0;	
					}
					mbuffer_tcp[11]=0;
					totalbyte=12;
					break;
				default:
					return 10;			
			}
			do {		
				if (!send_modbus_tcp(object_data.bac_add,object_data.Devport,totalbyte)) {
					error++;
					if (error>=5) {
						object_data.error=1;
						error=1;
						return error;
					}				
				}
				else
				{
					salir=1;	
				}
			}while(salir==0);
			
			// The reply overwrote the request, so this validates the echoed transaction id and
			// function code in the same way the read does.
			if ((mbuffer_tcp[1]&0xff)+((mbuffer_tcp[0]&0xff)<<8) != 0x33)
			{
				object_data.error=4;  //no se reconoce la trama
				error=4;
			}
			else if ((mbuffer_tcp[7]&0x80)!=0) {
				object_data.error=2; //error frecuente  
				error=2;
			}
			else {	
				if (fw==0) {
					if (mbuffer_tcp[7]!=0x06) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else if (fw==1) {
					if (mbuffer_tcp[7]!=0x10) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				else  {
					if (mbuffer_tcp[7]!=0x05) {
						error=3; //excepciones del equipo
						object_data.error=3;
						return error;
					}
				}
				error=0;
			}

			return error;
		}
		catch(RuntimeException e) {
			object_data.error=6;
			return object_data.error;
		}		
	}
	
	/**
	 * Opens a new connection, sends total_tcp bytes from mbuffer_tcp and reads once, with a 1 s
	 * connect timeout. It returns true only when that single read holds at least the length
	 * announced in the MBAP header. In that case the reply is copied into mbuffer_tcp, so
	 * mbuffer_tcp must hold at least the bytes received. A reply split across several TCP segments
	 * counts as a failure.
	 */
	static Boolean send_modbus_tcp(String IP,int Puerto,int total_tcp)	{
		Socket client_socket=null;
		OutputStream out_client;
		InputStream in_client;	
		int bytesRec = 0;
		byte[] bytesx = new byte[1024];
		int error_mb=0;
		try {
			client_socket = new Socket();
			client_socket.bind(null);  
			client_socket.connect((new InetSocketAddress(IP, Puerto)), 1000);    
	        
	        out_client = client_socket.getOutputStream();
	        in_client=client_socket.getInputStream();
	        
	        // Send first message
	        out_client.write(mbuffer_tcp, 0, total_tcp);
	        out_client.flush();
	        bytesRec = in_client.read(bytesx);
	        error_mb=0;
	        if (bytesRec>=6) {
	        	 // The full frame length is 6 bytes plus the MBAP length field. For example, a
	        	 // length field of 7 means 13 bytes are expected.
	        	 int totaltrama=6+((bytesx[5]&0xff)+((bytesx[4]&0xff)<<8));
	        	 if (bytesRec>=totaltrama) {
	        		 error_mb = 11; 
	        		 for (int i=0;i<bytesRec;i++) {
	        			 mbuffer_tcp[i]=bytesx[i];	        			 
	        		 }
	        	 }
	        	 else {
	        		 error_mb = 103; 
	        	 }
	        }
	        else {
	        	 error_mb = 102; 
	        }
	        
	        // close the output stream when we're done communicating  
			out_client.close();
			in_client.close();
		}
		catch (java.lang.IllegalArgumentException v)	{
			error_mb = 100; 
		}
		catch (java.io.IOException e) {
			error_mb = 100; 
		}
		catch (java.lang.Exception b)	{
			error_mb = 100; 
		}
		finally {
			if(client_socket!=null) 
	           try{client_socket.close();}catch(IOException e){}
		}
	
		return error_mb == 11 ? true : false;
	}
	
	public static void test_tcp() {
		object_data.bac_add="192.168.100.60";
		object_data.Devport=502;
		object_data.df_=2;
		object_data.direccion=0;
		object_data.iniadd_=114;
		object_data.fr_=0;
		object_data.fw_=1;
		object_data.mt1_=1;
		object_data.mt2_=0;
		object_data.mult_=1;
		object_data.of_=0;
		object_data.prot=0;
		get_object_values_tcp();
		SerialModbus.put_errors("Lectura Inicial. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.values));		
		object_data.value_write=77.33f;
		write_values();			
		SerialModbus.put_errors("Escrirura. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.value_write));
		get_object_values_tcp();
		SerialModbus.put_errors("Lectura Final. Error Value:"+object_data.error+"  Value:"+formatter.format(object_data.values));		
	}
	/**
	 * Appends a message to the 60-slot error ring while holding mut. An exact repeat of the newest
	 * message is skipped. When the ring is full, the oldest entry is dropped by shifting every
	 * entry down one slot. Commas are replaced by spaces so they cannot break the list format in
	 * JSON_ERR.
	 */
	public static void put_errors_chiller(String e)
	{
		try{
			mut.acquire();
		}catch (InterruptedException ex){}
		try {
			{
			    Boolean salir=false;
				e=e.replace(',',' ');
			    if (errorpointer>0) {
			    	if (e.equals(errordata[errorpointer-1].mensaje))
			    	{
			    		salir=true;
			    	}
			    }
			   if (!salir) {
				if (errorpointer> 59) {
					errorpointer=59;
					for(int i=0;i<59;i++) {
						errordata[i].tiempo=(errordata[i+1].tiempo);
						errordata[i].mensaje=errordata[i+1].mensaje;
					}
				}
				errordata[errorpointer].tiempo=Calendar.getInstance();
				errordata[errorpointer].mensaje=e;
				errorpointer=errorpointer +1;
			  }
			}
		}
		catch(Exception a)
		{
			// Any failure while updating resets the log to one entry, which discards the history.
			errorpointer=1;
		}	
		// The message is logged even when it was a duplicate and skipped.
		SerialModbus.writelog(e);
		mut.release();
	}	
	
	/**
	 * Fills the preallocated arrays. The loop bounds are the sizes the rest of the class expects:
	 * 60 errors, 4 chillers with 17 inputs, 6 outputs and 5 optional points, 19 sequence points,
	 * 11 SPV points, 20 BACnet points, 10 start and stop entries, and 15 time_min_capx entries. A
	 * RuntimeException is swallowed, so an array that is too small leaves the remaining entries
	 * null.
	 */
	static void init_config()
	{
		try {
			Calendar d1=Calendar.getInstance();
			
			if (isFahrenheit) {
				// The two ranges are set in °F or °C to match isFahrenheit, so isFahrenheit must
				// be set before this method is called.
				Bacnet_GCOP.max_tem_range=44;
				Bacnet_GCOP.min_tem_range=97;
			}
			else {
				Bacnet_GCOP.max_tem_range=7;
				Bacnet_GCOP.min_tem_range=37;
			}
			
			for(int i=0; i<60;i++) {
				Bacnet_GCOP.errordata[i]=new SerialModbus.errorcodes();
			}
			
			for (int i=0;i<5;i++) {
				Bacnet_GCOP.v_filtro[i]=new Bacnet_GCOP.time_values();
			}
			for (int i=0;i<5;i++) {
				Bacnet_GCOP.urls_gcop[i]=new Bacnet_GCOP.turls();
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.time_bad_com[i]= d1.getTimeInMillis();
				for (int j=0;j<17;j++) {
					Bacnet_GCOP.var_in_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_in_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_in_chllers[i][j].namevar="";
					Bacnet_GCOP.var_in_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_in_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_in_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_in_chllers[i][j].unit=95;
					Bacnet_GCOP.var_in_chllers[i][j].dnet=65535;
					Bacnet_GCOP.var_in_chllers[i][j].objident=new byte[4];
				}
				for (int j=0;j<6;j++) {
					Bacnet_GCOP.var_out_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_out_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_out_chllers[i][j].namevar="";
					Bacnet_GCOP.var_out_chllers[i][j].objident=new byte[4];
					Bacnet_GCOP.var_out_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_out_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_out_chllers[i][j].unit=95;
					Bacnet_GCOP.var_out_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_out_chllers[i][j].dnet=65535;
				}
				for (int j=0;j<5;j++) {
					Bacnet_GCOP.var_opt_chllers[i][j]=new Bacnet_GCOP.tobject_data();
					Bacnet_GCOP.var_opt_chllers[i][j].bac_add="";
					Bacnet_GCOP.var_opt_chllers[i][j].namevar="";
					Bacnet_GCOP.var_opt_chllers[i][j].objident=new byte[4];
					Bacnet_GCOP.var_opt_chllers[i][j].dlen=0;
					Bacnet_GCOP.var_opt_chllers[i][j].dadr=0;
					Bacnet_GCOP.var_opt_chllers[i][j].unit=95;
					Bacnet_GCOP.var_opt_chllers[i][j].apdu=1024;
					Bacnet_GCOP.var_opt_chllers[i][j].dnet=65535;
				}					
			}
			
			for (int i=0;i<19;i++) {
				Bacnet_GCOP.var_seq_chllers[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.var_seq_chllers[i].bac_add="";
				Bacnet_GCOP.var_seq_chllers[i].namevar="";
				Bacnet_GCOP.var_seq_chllers[i].objident=new byte[4];
				Bacnet_GCOP.var_seq_chllers[i].unit=95;
				Bacnet_GCOP.var_seq_chllers[i].dlen=0;
				Bacnet_GCOP.var_seq_chllers[i].dadr=0;
				Bacnet_GCOP.var_seq_chllers[i].apdu=1024;				
				Bacnet_GCOP.var_seq_chllers[i].dnet=65535;
			}
			
			for (int i=0;i<11;i++) {
				Bacnet_GCOP.var_SPV_chllers[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.var_SPV_chllers[i].bac_add="";
				Bacnet_GCOP.var_SPV_chllers[i].namevar="";
				Bacnet_GCOP.var_SPV_chllers[i].objident=new byte[4];
				Bacnet_GCOP.var_SPV_chllers[i].unit=95;
				Bacnet_GCOP.var_SPV_chllers[i].dlen=0;
				Bacnet_GCOP.var_SPV_chllers[i].dadr=0;
				Bacnet_GCOP.var_SPV_chllers[i].apdu=1024;
				Bacnet_GCOP.var_SPV_chllers[i].dnet=65535;
			}
			
			for (int i=0;i<20;i++) {
				Bacnet_GCOP.bacnet_vars[i]=new Bacnet_GCOP.tobject_data();
				Bacnet_GCOP.bacnet_vars[i].bac_add="";
				Bacnet_GCOP.bacnet_vars[i].namevar="";
				Bacnet_GCOP.bacnet_vars[i].objident=new byte[4];
				Bacnet_GCOP.bacnet_vars[i].unit=95;
				Bacnet_GCOP.bacnet_vars[i].dlen=0;
				Bacnet_GCOP.bacnet_vars[i].dadr=0;
				Bacnet_GCOP.bacnet_vars[i].apdu=1024;				
				Bacnet_GCOP.bacnet_vars[i].dnet=65535;
			}
			
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.action_write[i]=new Bacnet_GCOP.taction_write();
			}	
			for (int i=0;i<10;i++) {
				Bacnet_GCOP.lista_arranque[i]=new Bacnet_GCOP.tevalua();
				Bacnet_GCOP.lista_parada[i]=new Bacnet_GCOP.tevalua();
			}
			
			for (int i=0;i<4;i++) {
				for (int j=0;j<4;j++) 
				{
					compressor_factor[i][j]=1;
				}
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.counter_cap[i]=0;
				for (int j=0;j<6;j++) 
				{
					Bacnet_GCOP.buffer_cap[i][j]=0;
				}
			}
			for (int i=0;i<4;i++) {
				Bacnet_GCOP.time_max_cap[i]= d1.getTimeInMillis();
			}
			for (int i=0;i<15;i++) {
				Bacnet_GCOP.time_min_capx[i]= d1.getTimeInMillis();
			}	
			for (int i=0;i<8;i++) {
				Bacnet_GCOP.schedule_list_plant[i]=new Bacnet_GCOP.timer_plant();
			}
			Bacnet_GCOP.send_timer_spv=true;
			for (int i=0;i<3;i++) {
				Bacnet_GCOP.schedule_list_timer_spv[i]=new Bacnet_GCOP.timer_spv();
				Bacnet_GCOP.schedule_list_timer_spv[i].enabled=false;
				Bacnet_GCOP.schedule_list_timer_spv[i].SetHourOFF=Bacnet_GCOP.schedule_list_timer_spv[i].SetHourON=0;
				Bacnet_GCOP.schedule_list_timer_spv[i].SetMinuteOFF=Bacnet_GCOP.schedule_list_timer_spv[i].SetMinuteON=0;
				Bacnet_GCOP.schedule_list_timer_spv[i].sp_off=44;
			}
			for (int j=0;j<4;j++)	{ 
				for (int i=0;i<10;i++) {
					Bacnet_GCOP.schedule_list[j][i]=new Bacnet_GCOP.timers();
				}	
			}
		}
		catch(RuntimeException u){}
	}

}
