package android_serialport_api.gcop_optimizer;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Polls chiller points over BACnet/IP or MS/TP, logs every value through put_errors_chiller, and
 * pushes default or relinquish writes. All state is static and shared through object_data, so
 * calls must not overlap; bacnet_operation is raised while a pass runs.
 */
public class Bacnet_GCOP {

	static tobject_data[] var_seq_chllers;
	static tobject_data[][] var_out_chllers;
	static int amount_chillers; 
	static tobject_data[][] var_in_chllers;
	static tobject_data[] var_SPV_chllers;
	static tobject_data[] bacnet_vars;
	static Boolean defined_bacnet_vars; 
	static long[] time_bad_com;
	static tsupervisor supervisor;
	static boolean read_writes;
	static byte[] error_chiller;
	static int web_error_code_chiller;
	static int consecutivo_chiller;
	public static boolean haydatos_chiller;
	public static byte write_priority;
	static int[] lasterror;
	static DecimalFormat formatter = new DecimalFormat("#0.00;-#0.00");
	public static boolean chiller_errors;
	static boolean local_temp;
	static byte[] run_enable;
	static boolean admin_commands;
	public static boolean relinguish;
	static boolean first_write;
	static boolean apply_relinguish;
	static boolean check_writing;
	static boolean bacnet_operation;	
	static int cant_error;
	public static boolean isFahrenheit=true;
	public static tobject_data object_data;
	
	/**
	 * Writes fallback values through the *_default setters for each defined, protocol-positive
	 * output of chillers not in maintenance. Index 3 is never written.
	 */
	static void set_default_outputs_relinguish()
	{
		try
		{
			float val_write=0;
			for(int i=0;i<amount_chillers;i++)
			{
				for(int j=0;j< 6;j++)
				{
					if((var_out_chllers[i][j].prot >0)&&(var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0)&&(j!=3))
					{
										
						// Indices 1 and 2 are written as 1. Indices 0 and 4 take the chiller
						// setpoint when above 1.0, else setpoint_control[0]. Index 5 gets 100.
						if(( j == 1)||( j == 2))
						{
							
							val_write=1.0f;
						}
						else
						if(( j == 0)||( j == 4))
						{
							// A temp_SP of 1.0 or below counts as unset.
							if(supervisor.temp_SP[i]>1.0f)
								val_write=supervisor.temp_SP[i];
							else
								val_write=supervisor.setpoint_control[0];
						}
						else
						if( j == 5)
							val_write = 100.0f;	
	
										
						object_data=var_out_chllers[i][j];
						
						// Object types 0-2 go to the analog setter, 3-5 to binary, 13, 14 and 19
						// to unsigned; other types are skipped.
						switch(var_out_chllers[i][j].objtype)
						{
							case 0:
							case 1:
							case 2:
								set_analog_value_default(val_write);
								break;
							case 3:
							case 4:
							case 5:
								set_binary_value_default(val_write);
								break;
							case 13:
							case 14:
							case 19:	
								set_unsigned_value_default(val_write);
								break;
								
						}
					
						
					}
				}
			}
		}
		catch (Exception e) {
			SerialModbus.put_errors( "Internal problem trying to read bacnet field");
		}
		
		
	}
	
	/**
	 * Rewrites the current value of each writable output. first_write is cleared before the loop,
	 * so a rerun waits for the next trigger.
	 */
	static void set_default_outputs()
	{
		int res=1;
		
		bacnet_operation=true;
		
		try
		{
			first_write=false;
			for(int i=0;i<amount_chillers;i++)
			{
				
				for(int j=0;j< 6;j++)
				{
					if((var_out_chllers[i][j].prot >0)&&(var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0)&&(j!=3))
					{
						// When supervisory control is off for this chiller or globally, run enable
						// is forced to 1 before writing.
						if(j==1)
						{
							if((supervisor.Hab_SC[i]==0)||(!supervisor.Hab_Control))
							{
								supervisor.accion_chiller[i]=1;
								var_out_chllers[i][j].values=1;
							}
						}
						float val_write=var_out_chllers[i][j].values;
						
						var_out_chllers[i][j].value_write=val_write;
										
						object_data=var_out_chllers[i][j];
						switch(var_out_chllers[i][j].objtype)
						{
						
							case 0:
							case 1:
							case 2:
							res=set_analog_value(val_write);
							break;
							case 3:
							case 4:
							case 5:	
							res=set_binary_value(val_write);
							break;
							case 13:
							case 14:
							case 19:
								res=set_unsigned_value(val_write);	
								break;
								
						}	
					
						// After a successful write with apply_relinguish, priorities 1 up to
						// write_priority-1 are nulled, leaving the write at write_priority in
						// control.
						if((res==0)&&(apply_relinguish))
						{
							put_errors_chiller("Relinguish applied in Name: "+var_out_chllers[i][j].namevar);
							for(byte p=1;p<write_priority;p++)
							{
								res=set_null_priority(p);
							}
							
						}
					}
							
				}
			}
			// Reached only if no exception is thrown; then relinguish is cleared and check_writing
			// set.
			relinguish=false;
			check_writing=true;
			
		}
		catch (Exception e) {
			SerialModbus.put_errors("Error in initial writes");
		}
		bacnet_operation=false;
	}
	
	static void read_bacnet_field()
	{
		bacnet_operation=true;
		try
		{
			Calendar d1 = Calendar.getInstance();
			int code_error=0;
			
			Boolean found_error=false,datafound=false;
			
			Boolean error_found=false;	
							
			
								
			for(int i=0;i<amount_chillers;i++)
			{
				boolean error_rtus=false;		
				
				cant_error=0;
				
				
					
					for(int j=0;j<17;j++)
					{
						
						
						int res;
						if((var_in_chllers[i][j].defined)&&(supervisor.manten[i]==0))
						{
							object_data=var_in_chllers[i][j];
							if(var_in_chllers[i][j].prot > 0)
								res=get_object_values();
							else
								res=get_object_values_tcp();
								
					  		if(res==0)
							{
								datafound=true;
								
								if(lasterror[i]>0)
								{
									found_error=false;
									lasterror[i]=0;
									SerialModbus.put_errors( "Communication Bacnet OK");
								}
								put_errors_chiller(var_in_chllers[i][j].namevar+ ": "+formatter.format(var_in_chllers[i][j].values)+" "+get_units(var_in_chllers[i][j].unit));
								
						  	}
							else
							{
								cant_error++;
								found_error=true;
								put_errors_chiller("Error communication Bacnet variable: "+var_in_chllers[i][j].namevar+", code: "+(int)var_in_chllers[i][j].error);
								
								lasterror[i]=1;
								// Error code packs chiller, point and direction: chiller 2, input
								// index 4 gives 2*100+5*10+1 = 251; output reads end in 2 instead.
								// Only the last failure of the pass survives.
								code_error=(i+1)*100+(j+1)*10+1;
							}
							
							// Only input indices 0, 1, 6, 9 and 10 are temperatures. Unit 62 is
							// converted to Fahrenheit when isFahrenheit is set, e.g. 7.0 becomes
							// 44.6; otherwise any non-62 unit is taken as Fahrenheit and converted
							// back, e.g. 44.6 becomes 7.0. Conversion also runs on a failed read,
							// so it acts on whatever value was left from before.
							if((j==0)||(j==1)||(j==6)||(j==9)||(j==10))		
							{
								if(isFahrenheit)
								{
									if(var_in_chllers[i][j].unit==62)
									{
										var_in_chllers[i][j].values=(var_in_chllers[i][j].values*1.8f)+32.0f;
							    	}
								}
								else if(var_in_chllers[i][j].unit!=62)
										var_in_chllers[i][j].values=(((var_in_chllers[i][j].values-32f)/1.8f));
							}
							
							// cant_error is reset per chiller and counts input and output failures
							// together. At 3 the chiller's remaining points are skipped and it is
							// flagged as error_chiller.
							if(cant_error>=3)
							{
								
								SerialModbus.put_errors( "More than 3 errors in Chiller:"+(i+1));
								error_rtus=true;
								break;	
							}	
						}
					}
			
			
				// Outputs are read only if the inputs did not already reach the error limit;
				// cant_error carries over from the input loop.
				if(!error_rtus)
				{
					for(int j=0;j<6;j++)
					{
						if((var_out_chllers[i][j].defined)&&(supervisor.manten[i]==0))
						{
							int res;
							
							object_data=var_out_chllers[i][j];
							
							if(var_out_chllers[i][j].prot > 0)
								res=get_object_values();
							else
								res=get_object_values_tcp();
								
							if (res == 0) {
								datafound=true;
								
								if((j==0)||(j==4))
								{
									if(isFahrenheit)
									{
										if(var_out_chllers[i][j].unit==62)
										{
											var_out_chllers[i][j].values=(var_out_chllers[i][j].values*1.8f)+32.0f;	
										}
									}
									else if(var_out_chllers[i][j].unit!=62)
										var_out_chllers[i][j].values=(((var_out_chllers[i][j].values-32f)/1.8f));
								}
								if(j==1)
									run_enable[i]=(byte)var_out_chllers[i][j].values;
								
								if(lasterror[i]>0)
								{
									found_error=false;
									lasterror[i]=0;
									SerialModbus.put_errors( "Communication Bacnet OK");
								}	
								
								put_errors_chiller(var_out_chllers[i][j].namevar+ ": "+formatter.format(var_out_chllers[i][j].values)+" "+get_units(var_out_chllers[i][j].unit));
								
						  	}
							else
							{
								cant_error++;
								put_errors_chiller("Error communication Bacnet variable: "+var_out_chllers[i][j].namevar+", code: "+(int)var_out_chllers[i][j].error);
								
								found_error=true;
								error_found=true;
								lasterror[i]=1;
								code_error=(i+1)*100+(j+1)*10+2;
							}
							
							if(cant_error>=3)
							{
								SerialModbus.put_errors( "More than 3 errors in Chiller:"+(i+1));
								error_rtus=true;
								break;
							}	
							
						}
					
					}
			
				}	
				
				if(!error_rtus)
				{ 
					// A chiller that recovers after more than 60 minutes since its last good pass
					// sets first_write, so defaults are rewritten. time_bad_com keeps the time of
					// the last pass without the error limit.
					if(error_chiller[i]==1)
					{
						if(((d1.getTimeInMillis()-time_bad_com[i])/(60000.0f))>60.0f)
						{
							first_write=true;	
						}
					}
					time_bad_com[i]=d1.getTimeInMillis();
				}
				
				if(error_rtus)
					error_chiller[i]=1;
				else
					error_chiller[i]=0;		
				
							
			}
			
			
			// admin_commands is raised only when writes are pending and no first write is due.
			if(read_writes)
			{
				if(!first_write)
					admin_commands=true;
			}
			
			
			// Only output read failures set error_found, so input or extra point failures alone do
			// not keep read_writes set.
			if(!error_found)
				read_writes=false;
			else
				put_errors_chiller("Error in Readfield");
			
			if(defined_bacnet_vars)
			{
				put_errors_chiller("===Additional variables available============");
				for(int j=0;j<20;j++)
				{	
					if(bacnet_vars[j].defined)
					{
						object_data=bacnet_vars[j];
						
						if( get_object_values()== 0)
						{
							
							if(found_error)
							{
								found_error=false;
								SerialModbus.put_errors( "Communication Bacnet OK");
							}	
							
							if(bacnet_vars[j].dlen>0)
								put_errors_chiller("IP: "+bacnet_vars[j].bac_add+"_"+Byte.toString(bacnet_vars[j].dadr)+"--"+bacnet_vars[j].namevar+ ": "+formatter.format(bacnet_vars[j].values)+" "+get_units(bacnet_vars[j].unit));
							else
								put_errors_chiller("IP: "+bacnet_vars[j].bac_add+"--"+bacnet_vars[j].namevar+ ": "+formatter.format(bacnet_vars[j].values)+" "+get_units(bacnet_vars[j].unit));
									
						}
						else
						{
							found_error=true;
							if(bacnet_vars[j].dlen>0)			
								put_errors_chiller("Error communication Bacnet Additional, IP: "+bacnet_vars[j].bac_add+"_"+Byte.toString(bacnet_vars[j].dadr)+", Name: "+bacnet_vars[j].namevar+", code: "+(int)bacnet_vars[j].error);
							else
								put_errors_chiller("Error communication Bacnet Additional, IP: "+bacnet_vars[j].bac_add+", Name: "+bacnet_vars[j].namevar+", code: "+(int)bacnet_vars[j].error);
							code_error=25;
						}
								
						if(isFahrenheit)
						{
							if(bacnet_vars[j].unit==62)
							{
								bacnet_vars[j].values=(bacnet_vars[j].values*1.8f)+32.0f;
							}
						}
						else if(bacnet_vars[j].unit==64)
						 	bacnet_vars[j].values=((bacnet_vars[j].values-32f)/1.8f);
					}
				}	
				put_errors_chiller("============================================");
			}
			
			
			if(var_seq_chllers[0].defined)
			{
					
					int res;
					object_data=var_seq_chllers[0];
					
					if(var_seq_chllers[0].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_seq_chllers[0].namevar+ ": "+formatter.format(var_seq_chllers[0].values));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_seq_chllers[0].namevar+", code: "+(int)var_seq_chllers[0].error);	
						code_error=24;
					}
			
			}
			
			if(var_seq_chllers[1].defined)
			{
					int res;
					object_data=var_seq_chllers[1];
					if(var_seq_chllers[1].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_seq_chllers[1].namevar+ ": "+formatter.format(var_seq_chllers[1].values)+" "+get_units(var_seq_chllers[1].unit));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_seq_chllers[1].namevar+", code: "+(int)var_seq_chllers[1].error);
						code_error=24;
					}
					
					if(isFahrenheit)
					{
						if(var_seq_chllers[1].unit==62)
						{
							var_seq_chllers[1].values=(var_seq_chllers[1].values*1.8f)+32.0f;
						}				
					}
					else if(var_seq_chllers[1].unit!=62)
						var_seq_chllers[1].values=((var_seq_chllers[1].values-32f)/1.8f);	
			}		
			
			if(var_SPV_chllers[1].defined)
			{
					int res;
					object_data=var_SPV_chllers[1];
					if(var_SPV_chllers[1].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
														
						if(isFahrenheit)
						{
							if(var_SPV_chllers[1].unit==62)
							{
								var_SPV_chllers[1].values=(var_SPV_chllers[1].values*1.8f)+32.0f;
							}			
				  		}
						else if(var_SPV_chllers[1].unit!=62)
							var_SPV_chllers[1].values=((var_SPV_chllers[1].values-32f)/1.8f);
						
						// The ambient value is passed on after unit conversion, so check_temp_amb
						// sees the display unit. A failed read clears local_temp.
						check_temp_amb(var_SPV_chllers[1].values);
						put_errors_chiller(var_SPV_chllers[1].namevar+ ": "+formatter.format(var_SPV_chllers[1].values)+" "+get_units(var_SPV_chllers[1].unit));
								
			
					}
					else
					{
						local_temp=false; 
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_SPV_chllers[1].namevar+", code: "+(int)var_SPV_chllers[1].error);
						code_error=25;
					}
			
			}	
			
			if(var_SPV_chllers[2].defined)
			{
					int res;
					object_data=var_SPV_chllers[2];
					if(var_SPV_chllers[2].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Bacnet OK");
						}	
						put_errors_chiller(var_SPV_chllers[2].namevar+ ": "+formatter.format(var_SPV_chllers[2].values));
			
					}
					else
					{
						found_error=true;
						put_errors_chiller("Error communication Bacnet variable: "+var_SPV_chllers[2].namevar+", code: "+(int)var_SPV_chllers[2].error);	
						code_error=25;
					}
			
			}
			
			
			// Indices 3 to 10 are extra points, labelled by address and, when dlen is set, the
			// network address too.
			for(int j=3; j < 11; j++)
			{
				if(var_SPV_chllers[j].defined)
				{
					int res;
					object_data=var_SPV_chllers[j];
					if(var_SPV_chllers[j].prot > 0)
						res=get_object_values();
					else
						res=get_object_values_tcp();
									 
					if( res == 0) {
			 		
						datafound=true;
						if(found_error)
						{
							found_error=false;
							SerialModbus.put_errors( "Communication Chillers OK");
						}	
						
						if(var_SPV_chllers[j].dlen>0)
							put_errors_chiller("IP: "+var_SPV_chllers[j].bac_add+"_"+Byte.toString(var_SPV_chllers[j].dadr)+"--"+var_SPV_chllers[j].namevar+ ": "+formatter.format(var_SPV_chllers[j].values)+" "+get_units(var_SPV_chllers[j].unit));
						else
							put_errors_chiller("IP: "+var_SPV_chllers[j].bac_add+"--"+var_SPV_chllers[j].namevar+ ": "+formatter.format(var_SPV_chllers[j].values)+" "+get_units(var_SPV_chllers[j].unit));
			
					}
					else
					{
						found_error=true;
						if(var_SPV_chllers[j].dlen>0)			
							put_errors_chiller("Error communication, IP: "+var_SPV_chllers[j].bac_add+"_"+Byte.toString(var_SPV_chllers[j].dadr)+", Name: "+var_SPV_chllers[j].namevar+", code: "+(int)var_SPV_chllers[j].error);
						else
							put_errors_chiller("Error communication, IP: "+var_SPV_chllers[j].bac_add+", Name: "+var_SPV_chllers[j].namevar+", code: "+(int)var_SPV_chllers[j].error);
						code_error=25;
					}	
					if(isFahrenheit)
					{
						if(var_SPV_chllers[j].unit==62)
						{
							var_SPV_chllers[j].values=(var_SPV_chllers[j].values*1.8f)+32.0f;
						}
					}
					else if(var_SPV_chllers[j].unit!=62)
						var_SPV_chllers[j].values=(((var_SPV_chllers[j].values-32f)/1.8f));	
	
				}
			}
							
				if(code_error==0)
				{
					consecutivo_chiller=0;
					if(chiller_errors)
					{
						chiller_errors=false;
						SerialModbus.put_errors( "Success sampling chillers, errors erased");
					}
				}
				else
				{
					if(!chiller_errors)
					{
						SerialModbus.put_errors( "Errors problems sampling chillers");
						chiller_errors=true;
					}
					// consecutivo_chiller saturates at 10; the web error code is only published
					// after 10 failing passes in a row, and one clean pass resets it.
					if(consecutivo_chiller<10)
						consecutivo_chiller++;
				}
					
				
				if(consecutivo_chiller>=10)
						web_error_code_chiller=code_error;
					else
						web_error_code_chiller=0;
				
				if(datafound)
					haydatos_chiller=true;
			
		}
		catch (Exception e) {
			SerialModbus.put_errors( "Internal problem trying to read bacnet field");
		}
		bacnet_operation=false;
	}

}
