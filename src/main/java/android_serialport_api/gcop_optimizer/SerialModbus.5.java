package android_serialport_api.gcop_optimizer;

/**
 * Modbus TCP client that reads one value from a meter or writes one register. All state is static
 * and every call shares the same mbuffer, so only one request may be in flight at a time.
 */
public class SerialModbus {

	/**
	 * Shared frame buffer. It holds the request on send and is read back as the reply, so a reply
	 * is decoded from the same bytes the request was built in.
	 */
	static private byte[]mbuffer = new byte[1024];
	static public int dm_Devport_kw;
	static public String dm_ip_add_kw;
	/**
	 * Offset of the PDU (function code) inside mbuffer. It is set by build_mbap_header and used by
	 * every request builder and decoder below.
	 */
	static int IndexPDU;
	
	static public byte[]numplc = new byte[8];
	static public byte dm_direccion=0;

	static public int error_function=0;
	/**
	 * Defaults for the demand channel: start register, data format, function selector, two
	 * multipliers and an offset. With dm_mt2_kw at 65536 in format 1, the second register acts as
	 * the high word.
	 */
	static public int dm_iniadd_kw=0x491;
	static public int dm_df_kw=2;
	static public int dm_fr_kw=0;
	static public float dm_mt1_kw=1.0f;
	static public float dm_mt2_kw=65536f;
	static public float dm_of_kw=0.0f;

	/**
	 * Per-meter settings for the energy channel, indexed by meter. The numplc index must be below
	 * 8 for these arrays.
	 */
	static public int[]iniadd_kwh = new int[8];
	static public int[]df_kwh = new int[8];
	static public int[]fr_kwh = new int[8];
	static public float[]mt1_kwh = new float[8];
	static public float[]mt2_kwh = new float[8];
	static public float[]of_kwh = new float[8];
	static public float[]mod_kwh = new float[8];
	static public int[]aw_kwh = new int[8];
	static public int[]Devport_kwh;
	static public String[]ip_add_kwh;

	static public int[]iniadd_kw;
	static public int[]df_kw;
	static public int[]fr_kw;
	static public float[]mt1_kw;
	static public float[]of_kw;
	static public int[]Devport_kw;
	static public String[]ip_add_kw;

	
	/**
	 * Reads the demand value configured in the dm_ fields. It returns 0 on any failure and leaves
	 * the reason in error_function (0 ok, 1 send failed 5 times, 3 exception reply, 4 header
	 * mismatch, 5 wrong function code, 6 out of range or NaN, 7 runtime error).
	 */
	public float read_demand_tcp()
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        // Only send failures are retried, up to 5 attempts in total. A reply that arrives but
	        // is wrong is not retried.
	        do	{
	            build_mbap_header(dm_direccion,6);
	            // Function code 3 reads holding registers and 4 reads input registers, as selected
	            // by dm_fr_kw.
	            if (dm_fr_kw==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            // Register count: formats 1 to 3 need two 16-bit registers (32 bits), and any
	            // other format reads one.
	            lon=1;
	            if (dm_df_kw==1 || dm_df_kw==2 || dm_df_kw==3) 
	            	lon=2;
	            mbuffer[IndexPDU+1]=hi(dm_iniadd_kw);
	            mbuffer[IndexPDU+2]=lo(dm_iniadd_kw);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(dm_ip_add_kw,dm_Devport_kw,IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        // The first two bytes of the reply are the Modbus TCP transaction identifier, and they
	        // must equal 51.
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=3;
	            else {
	                if (dm_fr_kw==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                else { 
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=5; return valor; 
	                	} 
	                }
	                vs=0.0f;
	                // Register data starts at IndexPDU+2, just past the function code and the byte
	                // count.
	                switch(dm_df_kw) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        // Format 0: unsigned 16-bit word times the multiplier plus the offset.
	                        // For example, 1500*0.1+0 gives 150.0.
	                        vs=w1*dm_mt1_kw+dm_of_kw;
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        // Format 1: two words combined. With mt1 1 and mt2 65536, w1=5 and
	                        // w2=2 give 5+131072 = 131077. A float keeps exact integers only up to
	                        // 2^24.
	                        vs=w1*dm_mt1_kw+w2*dm_mt2_kw+dm_of_kw;
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        // Format 2: big-endian IEEE float. For example, the bytes 41 20 00 00
	                        // give 10.0. No multiplier or offset is applied.
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	// Format 3: the same four bytes in reverse order.
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    default:
	                    	break;
	                }
	                // This rejects magnitudes of 1e12 or more. NaN also fails the comparison, so
	                // it is reported as error 6.
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}

	
	/**
	 * Same as read_demand_tcp, but the address, format, function and connection come from the
	 * per-meter arrays at index meter.
	 */
	public float read_parameter_KW_tcp(int meter)
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        do	{
	            build_mbap_header(numplc[meter],6);
	            if (fr_kw[meter]==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            lon=1;
	            if (df_kw[meter]==1 || df_kw[meter]==2 || df_kw[meter]==3) 
	            	lon=2;
	            mbuffer[IndexPDU+1]=hi(iniadd_kw[meter]);
	            mbuffer[IndexPDU+2]=lo(iniadd_kw[meter]);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(ip_add_kw[meter],Devport_kw[meter],IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=3;
	            else {
	                if (fr_kw[meter]==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                else { 
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=5; 
	                		return valor; 
	                	} 
	                }
	                vs=0.0f;
	                switch(df_kw[meter]) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        vs=w1*mt1_kw[meter]+of_kw[meter];
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        vs=(w1&0xffff)*mt1_kwh[meter]+(w2&0xffff)*mt2_kwh[meter]+of_kwh[meter];
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        vs=Float.intBitsToFloat(bicci);	
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    default:
	                    	break;
	                }
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}
	
	
	/**
	 * Energy read for one meter. The error codes differ from the other readers: an exception reply
	 * sets 2 and a wrong function code sets 3.
	 */
	public float read_parameter_KWH_tcp(int meter)
	{
	    float valor;
	    valor=0.0f;
		int w1;
		int w2;
		int w3;
		int w4;
		int w5;
		int w6;
		int w7;
		int w8;
		int bicci;
		float vs;
		int salir;
		int lon;
		int reintenta;
		int nbyte;
		try	{
     	    reintenta=0;
     	    error_function=0;
     	    salir=0;
	        do	{
	            build_mbap_header(numplc[meter],6);
	            if (fr_kwh[meter]==0) 
	            	mbuffer[IndexPDU]=3;
	            else 
	            	mbuffer[IndexPDU]=4;
	            lon=1;
	            if (df_kwh[meter]==1 || df_kwh[meter]==2 || df_kwh[meter]==3)
	            	lon=2;
	            else if (df_kwh[meter]==4)
	            	lon=aw_kwh[meter];
	            mbuffer[IndexPDU+1]=hi(iniadd_kwh[meter]);
	            mbuffer[IndexPDU+2]=lo(iniadd_kwh[meter]);
	            mbuffer[IndexPDU+3]=hi(lon);
	            mbuffer[IndexPDU+4]=lo(lon);
	            if (!send_modbus_tcp(ip_add_kwh[meter],Devport_kwh[meter],IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	error_function=1;
	                	return valor;
	                }
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	error_function=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	error_function=2;
	            else {
	                if (fr_kwh[meter]==0) { 
	                	if ((mbuffer[IndexPDU])!=3) { 
	                		error_function=3; 
	                		return valor; 
	                	} 
	                }
	                else {
	                	if ((mbuffer[IndexPDU])!=4) { 
	                		error_function=3; 
	                		return valor; 
	                	} 
	                }
	                vs=0.0f;
	                switch(df_kwh[meter]) {
	                	case 0:
	                    	nbyte=IndexPDU+2;
	                    	// signed 16-bit register
	                    	w1=(short)((mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8));
	                        vs=w1*mt1_kwh[meter]+of_kwh[meter];
	                        break;
	                    case 1:
	                    	nbyte=IndexPDU+2;
	                        w1=(mbuffer[nbyte+1] & 0xFF)+((mbuffer[nbyte] & 0xFF)<<8);
	                        w2=(mbuffer[nbyte+3] & 0xFF)+((mbuffer[nbyte+2] & 0xFF)<<8);
	                        vs=(w1&0xffff)*mt1_kwh[meter]+(w2&0xffff)*mt2_kwh[meter]+of_kwh[meter];
	                        break;
	                    case 2:
	                    	nbyte=IndexPDU+2;
	                    	bicci=mbuffer[nbyte]<<24|((mbuffer[nbyte+1]&0xff)<<16)|((mbuffer[nbyte+2]&0xff)<<8)|(mbuffer[nbyte+3]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 3:
	                    	nbyte=IndexPDU+2;
	                    	bicci=(mbuffer[nbyte+3]<<24)|((mbuffer[nbyte+2]&0xff)<<16)|((mbuffer[nbyte+1]&0xff)<<8)|(mbuffer[nbyte]&0xff);
	                        vs=Float.intBitsToFloat(bicci);
	                        break;
	                    case 4:
	                    	// value spread over aw_kwh[meter] registers, each weighted by a power of mod_kwh[meter]
	                    	nbyte=IndexPDU+2;
	                    	// The first register is the lowest digit group. For example, with mod
	                    	// 10000 and two registers, w1=1234 and w2=5 give 1234 + 5*10000 =
	                    	// 51234.
	                    	switch(aw_kwh[meter]) {
		        	            case 2 : 
		                        	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		        	                w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter];
		        	                break;	
		      	                case 3 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		        	                w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		        	                w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	            	case 4 :
		      	            		w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	                case 5 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
		        	                vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		        	                break;
		      	                case 6 :
		      	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
		    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
		    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
		    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
		    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
		    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
		    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
		    	                	break;
		      	                case 7 :
								w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
	    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
	    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
	    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
	    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
	    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
	    	                	w7=(mbuffer[nbyte+13] & 0xff)+((mbuffer[nbyte+12] & 0xff)<<8);
	    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
	    	                	break;
	      	                case 8 :
	    	                	w1=(mbuffer[nbyte+1] & 0xff)+((mbuffer[nbyte] & 0xff)<<8);
	    	                	w2=(mbuffer[nbyte+3] & 0xff)+((mbuffer[nbyte+2] & 0xff)<<8);
	    	                	w3=(mbuffer[nbyte+5] & 0xff)+((mbuffer[nbyte+4] & 0xff)<<8);
	    	                	w4=(mbuffer[nbyte+7] & 0xff)+((mbuffer[nbyte+6] & 0xff)<<8);
	    	                	w5=(mbuffer[nbyte+9] & 0xff)+((mbuffer[nbyte+8] & 0xff)<<8);
	    	                	w6=(mbuffer[nbyte+11] & 0xff)+((mbuffer[nbyte+10] & 0xff)<<8);
	    	                	w7=(mbuffer[nbyte+13] & 0xff)+((mbuffer[nbyte+12] & 0xff)<<8);
	    	                	w8=(mbuffer[nbyte+15] & 0xff)+((mbuffer[nbyte+14] & 0xff)<<8);
	    	                	vs=w1+w2*mod_kwh[meter]+w3*mod_kwh[meter]*mod_kwh[meter]+w4*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w5*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w6*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w7*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]+w8*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter]*mod_kwh[meter];
	    	                    break;
	    	                default:
	    	                	break;
	                    	}
	                        // The offset is added once, after the multi-register sum.
	                        vs+=of_kwh[meter];
	                        break;
	                    default:
	                    	break;
	            		}
	                if (Math.abs(vs)<1e12f) 
	                	valor=vs;
	                else
	                	error_function=6;
	            }
			}
        catch (RuntimeException e) {
        	error_function=7;
        	valor=0f;
        }
	    return(valor);
	}
	


	
	/**
	 * Writes one holding register with function code 6 to the demand device. It returns 0 on
	 * success, 1 after 5 failed sends, 4 on a header mismatch, 3 on an exception reply, and 6 on a
	 * runtime error.
	 */
	static public int write_plc_tcp(int registro, int valor)
	{
	    int salir,reintenta;
		try	{
     	    int el;
     	    el=0;
     	    reintenta=0;
     	    salir=0;
	        do	{
	            build_mbap_header(dm_direccion,6); 
	            mbuffer[IndexPDU]=6;
	            // registro is one-based, and the wire address is zero-based. For example, 1025 is
	            // sent as 1024 (0x0400).
	            mbuffer[IndexPDU+1]=hi(registro-1);
	            mbuffer[IndexPDU+2]=lo(registro-1);
	            // Only the low 16 bits of valor are sent.
	            mbuffer[IndexPDU+3]=hi(valor);
	            mbuffer[IndexPDU+4]=lo(valor);
	            if (!send_modbus_tcp(dm_ip_add_kw,dm_Devport_kw,IndexPDU+5)) {
	            	reintenta++;
	                if (reintenta>=5) {
	                	el=1;
						return(el);
	                } 
	            }
	            else
	            	salir=1;
	        } while (salir==0);
	        int w1=(mbuffer[1] & 0xFF)+((mbuffer[0] & 0xFF)<<8);
	        if (w1!=51) 
	        	el=4;
	        else
	            if ((mbuffer[IndexPDU] & 0x80)!=0) 
	            	el=3;
	        return(el);
		}
        catch (RuntimeException e) {
        	return(6);
        }
	}

}
