package android_serialport_api.gcop_optimizer;

/**
 * Every member is static and the request and reply buffers are shared, so two reads running at the
 * same time would overwrite each other's frames. Callers read error_function right after each
 * call: 0 ok, 1 no reply after all retries, 2 errorc set, 3 exception reply, 4 wrong address or
 * header, 5 wrong function code, 6 value out of range, 7 runtime exception, 10 no device defined.
 */
public class SerialModbus {
	
	/**
	 * Set by monitoreo_serie together with time_out and bytes; the checks below read them only
	 * after that call returns.
	 */
	private static boolean errorc;
	private static boolean time_out =false;
	/**
	 * Holds the outgoing frame. In the TCP reads, the reply is also read back from it at IndexPDU.
	 */
	private static byte []mbuffer = new byte[1024];
	private static byte []bytes = new byte[1024];
	public static int error_function =0;
		
	public static String ip_add_wn; //IP de la Wn
	public static int Devport_wn;
	public static byte prot_wn;
	
	
	public static byte wn_add =0;
	public static byte []numplc = new byte [8];
	/**
	 * While false, every device read returns 0 with error_function 10 and sends nothing.
	 */
	static boolean wn_defined = false;
	
	public static byte dm_direccion=0;
	public static byte dm_prot_kw;
	/**
	 * These defaults feed read_demand; the dm_ fields mirror the per-index arrays used by
	 * read_parameter_KW.
	 */
	public static int dm_iniadd_kw=1169;
	public static int dm_df_kw=2;
	public static int dm_fr_kw=0;
	public static float dm_mt1_kw=1;
	/**
	 * 65536 makes data format 1 join two 16-bit words as low + high*65536 when no other scale is
	 * set.
	 */
	public static float dm_mt2_kw=65536;
	public static float dm_of_kw=0;

	
	/**
	 * These arrays are indexed by PAR and are never allocated here; they must be filled before
	 * read_parameter_KW is called, or the read ends in error 7.
	 */
	public static int iniadd_kw[];
	public static int df_kw[];
	public static int fr_kw[];
	public static float mt1_kw[],mt2_kw[],of_kw[];
	public static byte prot_kw[];
	static int IndexPDU; 
	
    /**
     * Reads the single register 1220 and scales it by 0.1: a raw 600 returns 60.0.
     */
    public float read_frecuency(){
    	int val;
    	
    	if(prot_wn ==1) 
    		return read_frecuency_tcp();
		else {
		   try{
    	 	// The serial reads send at most three times: a retry count above 2 ends with error 1.
    	 	error_function=0;int retry =0; int salir=0;		
    		if(!wn_defined)
    			error_function=10;
    		else{
               mbuffer[0] = wn_add;
               mbuffer[1] = 3;
               mbuffer[2] = hi(1220);
               mbuffer[3] = lo(1220);
               mbuffer[4] = hi(1);
               mbuffer[5] = lo(1);
               // The two check bytes must sit right after the six header bytes, so the frame
               // always goes out as 8 bytes.
               byte []c=crc16(mbuffer,6);
               mbuffer[6] = c[0];
               mbuffer[7] = c[1];


     				do {
     		           send_pack(mbuffer,8);
     				   monitoreo_serie();
     					if (time_out){
     						retry ++;
     						if(retry>2)
     						{
     							error_function = 1;    // Error de TIMEOUT
     							return 0;
     						}
     					}else
     						salir=1;
     				}while(salir ==0);
     				
     	   
     				// The checks run in this order, so a bad check value hides any later fault;
     				// only the first failure is reported.
     				if (errorc == true) error_function = 2;    // Error de CRC
     				else
     				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
     				else
     				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
     				 else
     					 if (bytes[1] !=3) error_function = 5;    // error de datos
     					 else{
     						 // The register is big-endian: bytes[3] is the high byte, bytes[4] the
     						 // low byte, and byte 2 is skipped.
     						 val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
     						 return (float)val*0.1f;
     					 }
    	                   	
    		}
		   }
		   	 catch (RuntimeException rte) {
				error_function=7;
			}    		   		
    }
    // Every failure path returns 0, so a real 0 reading can only be told apart by error_function
    // being 0.
    return 0;		
	}
	//---------------------------------------------------------------------------	

    public float read_float(int dir){
	int val;
	if(prot_wn ==1) return read_float_tcp(dir);
	else{
	   try{
	 	error_function=0;int retry =0; int salir=0;		
		if(!wn_defined)
			error_function=10;
		else{
           mbuffer[0] = wn_add;
           mbuffer[1] = 3;
           mbuffer[2] = hi(dir);
           mbuffer[3] = lo(dir);
           mbuffer[4] = hi(2);
           mbuffer[5] = lo(2);
           byte []c=crc16(mbuffer,6);
           mbuffer[6] = c[0];
           mbuffer[7] = c[1];
           

 				do {
 		           send_pack(mbuffer,8);
 				   monitoreo_serie();
 					if (time_out){
 						retry ++;
 						if(retry>2)
 						{
 							error_function = 1;    // Error de TIMEOUT
 							return 0;
 						}
 					}else
 						salir=1;
 				}while(salir ==0);
 				
 	   
 				if (errorc == true) error_function = 2;    // Error de CRC
 				else
 				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
 				else
 				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
 				 else
 					 if (bytes[1] != 3) error_function = 5;    // error de datos
 					 else{
 						 // bytes[3] is left signed on purpose: multiplying by 0x1000000 places it
 						 // in the sign bit, giving the raw IEEE-754 bits of a big-endian float.
 						 val=(bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF));
 						 float vs=Float.intBitsToFloat(val);
 						 // NaN fails this test as well, so NaN and any magnitude of 1e12 or more
 						 // give error 6.
 						 if(Math.abs(vs)<1000000000000f)
 							 return vs;
 						 error_function=6;
 					 }
	                   	
		}
	   }
	   	 catch (RuntimeException rte) {
			error_function=7;
		}    		
    	
    }
    

    return 0;		
	}	
	
    /**
     * dir is 1-based and dir-1 is sent. The first register is the low word: low 1, high 2 gives 1
     * + 2*65536 = 131073. Values above 2^24 lose precision in the float.
     */
    public float read_dword(int dir){
    	float val;
    	
    	if(prot_wn ==1) 
    		return read_dword_tcp(dir);
		else {
		   try{
    	 	error_function=0;int retry =0; int salir=0;		
    		if(!wn_defined)
    			error_function=10;
    		else{
               mbuffer[0] = wn_add;
               mbuffer[1] = 3;
               mbuffer[2] = hi(dir-1);
               mbuffer[3] = lo(dir-1);
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               byte []c=crc16(mbuffer,6);
               mbuffer[6] = c[0];
               mbuffer[7] = c[1];


     				do {
     		           send_pack(mbuffer,8);
     				   monitoreo_serie();
     					if (time_out){
     						retry ++;
     						if(retry>2)
     						{
     							error_function = 1;    // Error de TIMEOUT
     							return 0;
     						}
     					}else
     						salir=1;
     				}while(salir ==0);
     				
     	   
     				if (errorc == true) error_function = 2;    // Error de CRC
     				else
     				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
     				else
     				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
     				 else
     					 if (bytes[1] != 3) error_function = 5;    // error de datos
     					 else{
     						 val=((bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100)+
     						     (65536.0f*((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100));
     						 return val;
     					 }
    	                   	
    		}
		   }
		   	 catch (RuntimeException rte) {
				error_function=7;
			}    		   		
    }
    

    return 0;		
	}	

	
	   
	    
    /**
     * dir is 1-based; the returned value is unsigned, from 0 to 65535.
     */
    public float read_word(int dir){
	int val;
	if(prot_wn ==1) return read_word_tcp(dir);
	else{
		int retry =0; int salir=0;	
	   try{
		error_function=0;
		if(!wn_defined)
			error_function=10;
		else{
           mbuffer[0] = wn_add;
           mbuffer[1] = 3;
           mbuffer[2] = hi(dir-1);
           mbuffer[3] = lo(dir-1);
           mbuffer[4] = hi(1);
           mbuffer[5] = lo(1);
           byte []c=crc16(mbuffer,6);
           mbuffer[6] = c[0];
           mbuffer[7] = c[1];

 				do {
 		           send_pack(mbuffer,8);
 				   monitoreo_serie();
 					if (time_out){
 						retry ++;
 						if(retry>2)
 						{
 							error_function = 1;    // Error de TIMEOUT
 							return 0;
 						}
 					}else
 						salir=1;
 				}while(salir ==0);
 				
 	   
 				if (errorc == true) error_function = 2;    // Error de CRC
 				else
 				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
 				else
 				  if (bytes[0] != wn_add) error_function = 4;    // error de respuesta
 				 else
 					 if (bytes[1] != 3) error_function = 5;    // error de datos
 					 else{
 						 val=((bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100);
 						 return val;
 					 }
	                   	
		}
	   }
	   	 catch (RuntimeException rte) {
			error_function=7;
		}    		   		
	
	
 }
	

   return 0;		
	}	
	
	
    /**
     * dm_prot_kw chooses the transport: 1 is TCP, 2 is BACnet, anything else is serial. dm_fr_kw 0
     * uses function 3; any other value uses 4.
     */
    public float read_demand(){
    	 float val=0;
    	if(dm_prot_kw ==1) 
    		return read_demand_tcp();
    	else
    		if(dm_prot_kw ==2)
    			return read_demand_bacnet();
    	else{
    	   int retry =0; int salir=0;			
		   try{
    	 	error_function=0;
            mbuffer[0] = dm_direccion;
            if(dm_fr_kw ==0)
              mbuffer[1] = 3;
            else
              mbuffer[1] = 4;
          
            mbuffer[2] = hi(dm_iniadd_kw);
            mbuffer[3] = lo(dm_iniadd_kw);
            // Formats 1, 2 and 3 need two registers; any other format reads one.
            if(dm_df_kw ==1 || dm_df_kw==2 || dm_df_kw==3){
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               
            }
            else
            {
            	mbuffer[4] = hi(1);
                mbuffer[5] = lo(1);

            }

            byte []c=crc16(mbuffer,6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];

  				do {
  		           send_pack(mbuffer,8);
  				   monitoreo_serie();
  					if (time_out){
  						retry ++;
  						if(retry>2)
  						{
  							error_function = 1;    // Error de TIMEOUT
  							return 0;
  						}
  					}else
  						salir=1;
  				}while(salir ==0);
  				
  	   
  				if (errorc == true) error_function = 2;    // Error de CRC
  				else
  				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
  				else
  				  if (bytes[0] != dm_direccion) error_function = 4;    // error de respuesta
  				 else{
  					 if(dm_fr_kw ==0){
  						 // The reply's function code must match the one sent, which depends on
  						 // dm_fr_kw.
  						 if (bytes[1] != 3) {error_function = 5; return 0;}    // error de datos
  					 }
  					else {
  						if (bytes[1] != 4) {error_function = 5; return 0;}    // error de datos
  					}
  					 // For a format outside 0 to 3, no case applies, val stays 0, and 0 is
  					 // returned with error_function 0.
  					 switch (dm_df_kw){
                				  case 0:  {val=(bytes[4]&0xFF)+((bytes[3]&0xFF)*0x100);
                				            // Format 0: raw*mt1 + offset. With defaults 1 and 0, a
                				            // raw 1234 gives 1234.
                				            val=val*dm_mt1_kw+dm_of_kw;
                				            break; }
                				 
                				  case 1: {val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
                	            	         val=val*dm_mt1_kw;
                	            	         // Format 1: low*mt1 + high*mt2 + offset. With
                	            	         // defaults, low 1 and high 2 give 131073.
                	            	         val=((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100)*dm_mt2_kw+val;
                	            	         val=val+dm_of_kw;
                	            	         break;  }
                			
                				  case 2:{
                					   	     int intf=bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF);
                					   		 val=Float.intBitsToFloat(intf);
                					   		 break; }
                				  case 3:{
                	            	   // Format 3 is the byte-reversed float: bytes[6] is the most
                	            	   // significant byte.
                	            	   int intf=bytes[6]*0x1000000 + (bytes[5]&0xFF)*0x10000+(bytes[4]&0xFF)*0x100+(bytes[3]&0xFF);
                	            	   val=Float.intBitsToFloat(intf);
                	            	   break; }
                				 }
  	                     
  					 	
  					if(Math.abs(val)<1000000000000f)
  						return val;
  					error_function=6;
  					return 0;

  			    }
    		}
		   catch (RuntimeException rte) {
			        error_function=7;
		           }		
    		    
   }
    return 0;
 }		
    
    /**
     * Same decoding as read_demand, with each setting taken from the arrays at PAR. PAR must be a
     * valid index for every one of them.
     */
    public float read_parameter_KW(int PAR){
	    float val=0;
    	if(prot_kw[PAR] ==1) 
    		return read_parameter_KW_tcp(PAR);
    	else
    		if(prot_kw[PAR] ==2)
    			return read_parameter_KW_bacnet(PAR);
    	else{
    	   int retry =0; int salir=0;			
		   try{
    	 	error_function=0;
            mbuffer[0] = numplc[PAR];
            if(fr_kw[PAR] ==0)
              mbuffer[1] = 3;
            else
              mbuffer[1] = 4;
          
            mbuffer[2] = hi(iniadd_kw[PAR]);
            mbuffer[3] = lo(iniadd_kw[PAR]);
            if(df_kw[PAR] ==1 || df_kw[PAR]==2 || df_kw[PAR]==3){
               mbuffer[4] = hi(2);
               mbuffer[5] = lo(2);
               
            }
            else
            {
            	mbuffer[4] = hi(1);
                mbuffer[5] = lo(1);

            }

            byte []c=crc16(mbuffer,6);
            mbuffer[6] = c[0];
            mbuffer[7] = c[1];

  				do {
  		           send_pack(mbuffer,8);
  				   monitoreo_serie();
  					if (time_out){
  						retry ++;
  						if(retry>2)
  						{
  							error_function = 1;    // Error de TIMEOUT
  							return 0;
  						}
  					}else
  						salir=1;
  				}while(salir ==0);
  				
  	   
  				if (errorc == true) error_function = 2;    // Error de CRC
  				else
  				if ((bytes[1] & 0x80) != 0) error_function = 3;    // exception error
  				else
  				  if (bytes[0] != numplc[PAR]) error_function = 4;    // error de respuesta
  				 else{
  					 if(fr_kw[PAR] ==0){
  						 if (bytes[1] != 3) {error_function = 5; return 0;}    // error de datos
  					 }
  					else {
  						if (bytes[1] != 4) {error_function = 5; return 0;}    // error de datos
  					}
  					 switch (df_kw[PAR]){
                				  case 0:  {val=(bytes[4]&0xFF)+((bytes[3]&0xFF)*0x100);
                				            val=val*mt1_kw[PAR]+of_kw[PAR];
                				            break; }
                				 
                				  case 1: {val=(bytes[4]&0xFF)+(bytes[3]&0xFF)*0x100;
                	            	         val=val*mt1_kw[PAR];
                	            	         val=((bytes[6]&0xFF)+(bytes[5]&0xFF)*0x100)*mt2_kw[PAR]+val;
                	            	         val=val+of_kw[PAR];
                	            	         break;  }
                			
                				  case 2:{
                					   	     int intf=bytes[3]*0x1000000 + (bytes[4]&0xFF)*0x10000+(bytes[5]&0xFF)*0x100+(bytes[6]&0xFF);
                					   		 val=Float.intBitsToFloat(intf);
                					   		 break; }
                				  case 3:{
                	            	   int intf=bytes[6]*0x1000000 + (bytes[5]&0xFF)*0x10000+(bytes[4]&0xFF)*0x100+(bytes[3]&0xFF);
                	            	   val=Float.intBitsToFloat(intf);
                	            	   break; }
                				 }
  	                     
  					 	
  					if(Math.abs(val)<1000000000000f)
  						return val;
  					error_function=6;
  					return 0;

  			    }
    		}
		   catch (RuntimeException rte) {
			        error_function=7;
		           }		
    		    
   }
    return 0;
 }		

    	
   	 public float read_float_tcp(int dir){
		 int val;
		 // Over TCP a failed exchange is retried until five attempts have failed, then error 1 is
		 // returned.
		 int salir=0;int retry=0;
                  
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           // The header is rebuilt on every attempt because the reply is read back
  			           // into the same buffer.
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir);
  			           mbuffer[IndexPDU + 2] = lo(dir);
  			           mbuffer[IndexPDU + 3] = hi(2);
  			           mbuffer[IndexPDU + 4] = lo(2);
  			   		    // The byte count passed is IndexPDU + 5: function code, two address bytes
  			   		    // and two count bytes.
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			// The first two reply bytes, taken as a big-endian value, must equal 0x33,
  			   			// or the reply is treated as error 4.
  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									// The register data starts at IndexPDU+2, after the function
  									// code and byte count.
  									val=(mbuffer[IndexPDU+2] * 0x1000000 + (mbuffer[IndexPDU+3]&0xFF) * 0x10000 + (mbuffer[IndexPDU+4]&0xFF) * 0x100 + (mbuffer[IndexPDU+5]&0xFF));
  									float vs=Float.intBitsToFloat(val);
  									if(Math.abs(vs)<1000000000000f)
  									return vs;
  									error_function=6;
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

	}
	  
       public float read_dword_tcp(int dir){
   
	        int salir=0;int retry=0;
            float val;	                  
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir-1);
  			           mbuffer[IndexPDU + 2] = lo(dir-1);
  			           mbuffer[IndexPDU + 3] = hi(2);
  			           mbuffer[IndexPDU + 4] = lo(2);
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									// The word order matches the serial read_dword: the first word
  									// is low and the second is multiplied by 65536.
  									val=  ((mbuffer[IndexPDU+2]&0xFF)*0x100+(mbuffer[IndexPDU+3]&0xFF))+
  											65536.0f*((mbuffer[IndexPDU+4]&0xFF)*0x100+(mbuffer[IndexPDU+5]&0xFF));
  									return val;							
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

	}
	  

    /**
     * Same register and 0.1 scale as the serial read_frecuency.
     */
    public float read_frecuency_tcp(){
       int salir=0;int retry=0;
       float val;

	  try{
         error_function=0;
         if(!wn_defined)
		 	    error_function=10;
		  else{

			         do{
			           build_mbap_header(wn_add, 6);
			           mbuffer[IndexPDU] = 3;
			           mbuffer[IndexPDU + 1] = hi(1220);
			           mbuffer[IndexPDU + 2] = lo(1220);
			           mbuffer[IndexPDU + 3] = hi(1);
			           mbuffer[IndexPDU + 4] = lo(1);
			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
			   		    {
			   	       			retry ++;
			   	 					if(retry>=5){
			   	 						error_function = 1;    // Error de TIMEOUT
			   	 						return 0;
			   	 					}
			   	 				}else salir =1;
			   	 			 
			   	 		}while (salir == 0);

			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
			   			  error_function=4;    // error de respuesta
			   			 else{					
			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
			   					 error_function = 3;
			   				 }
			   				 else						
			   					 if (mbuffer[IndexPDU] != 3)
			   						 error_function = 5;    // error de datos
			   					 else{
			   						  val=(mbuffer[IndexPDU+2]&0xFF)*0x100 + (mbuffer[IndexPDU+3]&0xFF);
			   						  
			   						  return val*0.1f;
									}   	
			   			 }
			   					   	
			   		}
  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;

}
	  

	    
   	 /**
   	  * dir is 1-based; returns the unsigned register value.
   	  */
   	 public float read_word_tcp(int dir){
		  int salir=0;int retry=0;
          float val;		 
		  try{
	         error_function=0;
	         if(!wn_defined)
			 	    error_function=10;
			  else{

  			         do{
  			           build_mbap_header(wn_add, 6);
  			           mbuffer[IndexPDU] = 3;
  			           mbuffer[IndexPDU + 1] = hi(dir-1);
  			           mbuffer[IndexPDU + 2] = lo(dir-1);
  			           mbuffer[IndexPDU + 3] = hi(1);
  			           mbuffer[IndexPDU + 4] = lo(1);
  			   		    if(!send_modbus_tcp(ip_add_wn, Devport_wn, IndexPDU + 5))
  			   		    {
  			   	       			retry ++;
  			   	 					if(retry>=5){
  			   	 						error_function = 1;    // Error de TIMEOUT
  			   	 						return 0;
  			   	 					}
  			   	 				}else salir =1;
  			   	 			 
  			   	 		}while (salir == 0);

  			   			if ((mbuffer[0]&0xFF)*0x100 + (mbuffer[1]&0xFF) != 0x33)
  			   			  error_function=4;    // error de respuesta
  			   			 else{					
  			   				 if ((mbuffer[IndexPDU]&0x80) != 0){
  			   					 error_function = 3;
  			   				 }
  			   				 else						
  			   					 if (mbuffer[IndexPDU] != 3)
  			   						 error_function = 5;    // error de datos
  								else {
  									val=  ((mbuffer[IndexPDU+2]&0xFF)*0x100+(mbuffer[IndexPDU+3]&0xFF));
  									
  									return val;							
  								}   	
  			   			 }
  			   					   	
  			   		}
	  }
	
	catch (RuntimeException rte) {
	error_function=7;
	return 0;
	}

	  
	  return 0;
}
	   
	 
}
