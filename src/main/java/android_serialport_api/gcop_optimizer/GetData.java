/*
 * Activity screen for discovering BACnet devices and their objects and keeping the results on
 * disk. The user enters an IP, an instance range and optional router fields. get_data checks them
 * and copies them into Bacnet_GCOP statics, and the Search_Devices task then fills
 * Bacnet_GCOP.bn_Device.lbn_object, which make_result renders as text. A separate worker thread
 * builds the static devices list for the spinner and posts UI updates through mHandler. need_save
 * and need_save_dev mark unsaved results until the matching write method succeeds. Each write/read
 * pair shares one binary file layout.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetData extends Activity{
	
	/**
	 * Built by the field initializer while the activity is created on the main thread, so
	 * runnables posted here from worker threads run on the main thread and may touch views.
	 */
	final Handler mHandler = new Handler();
	public ImageButton button_discoverGD;
	/**
	 * Set by doInBackground once the object count is known, and cleared by the next
	 * onProgressUpdate, so the count and router labels are refreshed exactly once per search.
	 */
	boolean pon_cantidad=false;	
	EditText ipAdd,range1,range2,netNumber,dnetw,netDevice;
	CheckBox cbRouter;	
	/**
	 * Filled by get_data. Equal positive values, such as 1200 and 1200, make Search_Devices build
	 * the device directly instead of searching a range.
	 */
	int range_1=0,range_2=0;
	/**
	 * Static so the runnables and the AsyncTask can write results into it without holding the
	 * activity.
	 */
	public static TextView bacVariables;
	static TextView objectFound;
	TextView netFound;
	Button searchButton,saveButton,getDevices,clearDevices,saveDevices;
	static Context cxt;
	AlertDialog.Builder builder1,builder2;
	Spinner selectedDevice;
	/**
	 * Spinner position of the last chosen device; onCreate restores it only when the device list
	 * is not empty.
	 */
	int sel_dev=0;
	/**
	 * Display strings kept index-for-index with devices, so a spinner position is also a devices
	 * index; adapter_dev wraps this same list, so changes need notifyDataSetChanged.
	 */
	static List<String> li;
	/**
	 * Initial text of the IP field; get_data replaces it only when the typed address passes
	 * check_IP.
	 */
	String Bac_IP="192.168.1.2";
	/**
	 * Set once a search has obtained an object count and cleared when write_bacnet_objects
	 * succeeds, or when builder2 is answered; while set, leaving or searching again first asks
	 * whether to save.
	 */
	boolean need_save=false;
	/**
	 * Set when a device discovery ends with at least one device and cleared by a successful
	 * write_bacnet_devices.
	 */
	boolean need_save_dev=false;
	/**
	 * Appended to the object file name when no router address applies: "_1200" after a direct
	 * lookup of instance 1200, empty after the other search paths.
	 */
	String suffix="";
	
	static ArrayAdapter<String> adapter_dev;
	
	/**
	 * Platform line separator used between the rows of the result texts.
	 */
	static String eol=System.getProperty("line.separator");
	/**
	 * Base name, without ".dat", of the object file last written or read.
	 */
	public static String current_file="";
	/**
	 * Runs on the main thread through mHandler; any exception from rendering is swallowed, so on
	 * failure the previous text stays on screen.
	 */
	final Runnable mUpdateList = new Runnable(){
	public void run() {
		try{
			bacVariables.setText(make_result());	
		}catch(IllegalArgumentException ex){
			
		}catch(SecurityException ex3){
	    	
		}catch(IllegalStateException ex4){ 
			
		}catch(Exception e){
			
		}
	}
	};	
	private ProgressDialog mProgressDialog,progressDialog;	
	/**
	 * Kept so the cancel listener of mProgressDialog can stop a running search.
	 */
	private AsyncTask SearchTask;
	
	

	
	/**
	 * Reset at the start of each search; values_present is set by read_bacnet_objects.
	 */
	public static boolean device_found=false;
	public static boolean values_present=false;
	/**
	 * One entry of the discovered device list, persisted field by field in devices.dat by
	 * write_bacnet_devices.
	 */
	public static class tDevices {
	    public String Devname;
	    public String Devaddress;//   se usa un string para el ip
	    public int  Devint;
		/*   internal address of the device   */
	    public int dnet;
		/* DNET -- destination network number for messages to remote     	*/
		/*         stations: 0 for local stations, 65535 -- broadcast      */
		/*         (only for Who-Is)                                       */
		public byte dlen;
		/* DLEN -- MAC address length (0 -- broadcast on local net)    */
		public byte dadr;
		/* DADR -- MAC address (dlen -- number of octets)           */  
		public int apdu;
		/**
		 * Six-byte address shown by fill_devices_list and make_device_result when dlen is 6: the
		 * first four bytes dotted, and bytes 4 and 5 joined as a big-endian number.
		 */
		public byte[] sender_addr={0,0,0,0,0,0};
	}
	/**
	 * Static, so the list survives recreation of the screen and can be filled by the static
	 * read_devices before any view exists.
	 */
	public static List<tDevices> devices = new ArrayList<tDevices>();
		
	/**
	 * Builds the full-screen landscape UI, restores any device already held in
	 * Bacnet_GCOP.bn_Device, loads the saved device list, and wires every button to its worker or
	 * dialog; the dialogs and builders are created here, and the listeners use them later.
	 */
	@Override
	  public void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	     	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        setContentView(R.layout.get_data);
	        cxt=this;  
	        Bacnet_GCOP.router_found.clear();// valor por defecto cada vez que se entra en la ventana de discovery
	        need_save=false;
	        need_save_dev=false;
	        Optimizer.time_var_setup=0;
	        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);	       		    		        
	        ImageView keyboardcontrol1=(ImageView) findViewById(R.id.keyboardcontrol2);
	        keyboardcontrol1.setOnClickListener(new View.OnClickListener() {
	            @SuppressWarnings("deprecation")
				@Override
	            public void onClick(View view) {
	            	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
	        });
	        ipAdd=(EditText) findViewById(R.id.ipAdd);
	        ipAdd.setText(Bac_IP);
	        cbRouter=(CheckBox) findViewById(R.id.cbRouter);
	        bacVariables=(TextView) findViewById(R.id.bacVariables);
	        objectFound=(TextView) findViewById(R.id.objectFound);
	        netFound=(TextView) findViewById(R.id.netFound);
	        netFound.setText("");
	        // A non-empty object list means a device was loaded earlier, so its address, count and
	        // router data are shown again instead of an empty screen.
	        if(Bacnet_GCOP.bn_Device.lbn_object.size()>0){
	        	ipAdd.setText(Bacnet_GCOP.bn_Device.Devaddress);
	        	objectFound.setText("Objects found: "+Integer.toString(Bacnet_GCOP.bn_Device.lbn_object.size()));
	        	if(Bacnet_GCOP.bn_Device.dlen>0){
	        		cbRouter.setChecked(true);
	        		// The mask shows the byte as unsigned, so a stored -56 is displayed as 200.
	        		netFound.setText("Found: NW#  "+Integer.toString(Bacnet_GCOP.bn_Device.dnet)+"  Addr "+Integer.toString(Bacnet_GCOP.bn_Device.dadr&0xFF));
	        	}
	        	start_update_list();//imprime las variables encontradas
	        }else{
	        	bacVariables.setText("Variables found:");
	        }        
	        button_discoverGD=(ImageButton)findViewById(R.id.button_discoverGD);	        
	        button_discoverGD.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// This image button is the only way out, because onBackPressed is overridden;
	            	// with unsaved data builder1 asks first.
	            	if(need_save||need_save_dev){
						builder1.show();// para que escoja entre si o no guardar el usuario
					}else{
		            	finish();
					}
	            }
	        });	        
	        range1=(EditText) findViewById(R.id.range1);
	        range1.setText(Integer.toString(range_1));
	        range2=(EditText) findViewById(R.id.range2);
	        range2.setText(Integer.toString(range_2));
	        netNumber=(EditText) findViewById(R.id.netNumber);	
	        dnetw=(EditText) findViewById(R.id.dnetw);
	        netDevice=(EditText) findViewById(R.id.netDevice);
	        cbRouter.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if(!cbRouter.isChecked()){
	            		netNumber.setText("");
	            		dnetw.setText("");
		        		netDevice.setText("");
	            	}
	            }
	        });	        	        
	        searchButton=(Button)findViewById(R.id.searchButton);	        
	        searchButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            		// With unsaved objects, builder2 asks first, and its buttons then validate
	            		// and start the search themselves.
	            		if(need_save){
	            			builder2.show();// para que escoja entre guardar si o no los objectos actuales
	            		}else{
			            	if(get_data()){
			            		SearchTask=new Search_Devices().execute();	            			
			            	}
	            		}
	            }
	        });
	        // Must run before fill_devices_list so the spinner is built from the saved devices.
	        read_devices();// leer la lista de devices almacenada
	        //*********** el spinner que muestra los dispositivos encontrados	        
	        selectedDevice=(Spinner) findViewById(R.id.selectedDevice);
			li = new ArrayList<String>();
			fill_devices_list();
			add_spinner();
			// setSelection is skipped on an empty list, where there is no position to select.
			if(devices.size()>0){
				selectedDevice.setSelection(sel_dev);
			}
			selectedDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View arg1,
			            final int position, long arg3) {	
			    		// Copies the chosen device into the input fields; dlen > 0 marks a device
			    		// reached through a router, so the router fields are filled, otherwise
			    		// they are cleared.
			    		sel_dev=position;
			    		tDevices dev=devices.get(position);
			    		ipAdd.setText(dev.Devaddress);
			    		if(dev.dlen>0){
			    			cbRouter.setChecked(true);
			    			netNumber.setText(Integer.toString(dev.dnet));
		            		dnetw.setText(Integer.toString(dev.dadr&0xFF));
			        		netDevice.setText(Integer.toString(dev.Devint));
			    		}else{
			    			cbRouter.setChecked(false);
			    			netNumber.setText("");
		            		dnetw.setText("");
			        		netDevice.setText("");
			    		}
			    }
			    @Override
			    public void onNothingSelected(AdapterView<?> arg0) {
			    }
			});
	        getDevices=(Button)findViewById(R.id.getDevices);	        
	        getDevices.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	bacVariables.setText("");	
	            	// The dialog stays up until UpdateDevices sees finish_search and dismisses it.
	            	progressDialog.show();
	            	start_update_devices();	            		            		            			            		
	            }
	        });
	        clearDevices=(Button)findViewById(R.id.clearDevices);	        
	        clearDevices.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            		// Clears only the in-memory list and its display strings; devices.dat and
	            		// need_save_dev are left as they are.
	            		devices.clear();
	            		li.clear();
	            		adapter_dev.notifyDataSetChanged();
	            		Toast.makeText(cxt, "List of Devices Cleared", Toast.LENGTH_LONG).show();            		            			            		
	            }
	        });
	        saveDevices=(Button)findViewById(R.id.saveDevices);	        
	        saveDevices.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {  
	            	if(need_save_dev){
	            		write_bacnet_devices();
	            	}else{
	            		Toast.makeText(cxt, "No device data to save...", Toast.LENGTH_LONG).show(); 
	            	}	            			            		            			            		
	            }
	        });	        
	        saveButton=(Button)findViewById(R.id.saveButton);	        
	        saveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {  
	            	if(need_save){
	            		write_bacnet_objects();
	            	}else{
	            		Toast.makeText(cxt, "No data to save...", Toast.LENGTH_LONG).show(); 
	            	}
	            }
	        });
	        // Horizontal 0..100 dialog fed by onProgressUpdate with the percentage of objects
	        // read.
	        mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setIndeterminate(false);
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setTitle("Device Objects Searching");
	        mProgressDialog.setMessage("searching for Bacnet device objects in the local network...");
	        mProgressDialog.setProgress(0);
	        mProgressDialog.setMax(100);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialogInterface) {
			        // cancel(true) asks the task to stop and interrupts its thread; a cancelled
			        // AsyncTask gets onCancelled instead of onPostExecute.
			        if ((SearchTask != null)&&(SearchTask.getStatus() != AsyncTask.Status.FINISHED))
			            SearchTask.cancel(true);
			    }
			});
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage("Searching Devices...");
			progressDialog.setTitle("Bacnet Devices Discovery");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);//si se puede cancelar
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialogInterface) {
			        // Interrupts the discovery thread; the dialog itself is already closed by the
			        // cancel.
			        if (update_devices != null)
			        	update_devices.interrupt();
			    }
			});
	        // Exit prompt: "Yes" writes whichever of the two data sets is flagged as unsaved and
	        // then finishes; "No" finishes without writing.
	        builder1 = new AlertDialog.Builder(this);
	        builder1.setMessage("Data has not being saved. Do you want to save it?");
	        builder1.setCancelable(true);
	        builder1.setPositiveButton(
	                "Yes",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	if(need_save){
	                    		write_bacnet_objects();
	                    	}
	                    	if(need_save_dev){
	                    		write_bacnet_devices();
	                    	}
	                        dialog.cancel();
	                        finish();
	                    }
	                });
	        builder1.setNegativeButton(
	                "No",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                        finish();
	                    }
	                });
	        // Prompt before a new search. need_save is cleared in both branches, so the new search
	        // proceeds even if the write reported an error.
	        builder2 = new AlertDialog.Builder(this);
	        builder2.setMessage("Data of previous device detected has not being saved. Do you want to save it?");
	        builder2.setCancelable(true);
	        builder2.setPositiveButton(
	                "Yes",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	if(need_save){
	                    		write_bacnet_objects();
	                    	}
	                        dialog.cancel();
	                        need_save=false;
	                    	if(get_data()){
	    	            		SearchTask=new Search_Devices().execute();            			
	    	            	}
	                    }
	                });
	        builder2.setNegativeButton(
	                "No",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                        need_save=false;
	                    	if(get_data()){
	    	            		SearchTask=new Search_Devices().execute();            			
	    	            	}
	                    }
	                });
	}
	

	
	void fill_devices_list(){
		li.clear();
		for(int i=0;i<devices.size();i++){
			tDevices dev=devices.get(i);
			String namevar;
			String dird;
			if(dev.dlen>0){
				if(dev.dlen==6){
					String MAC=Integer.toString(dev.sender_addr[0]&0xFF)+"."+
   					 Integer.toString(dev.sender_addr[1]&0xFF)+"."+
   					 Integer.toString(dev.sender_addr[2]&0xFF)+"."+
   					 Integer.toString(dev.sender_addr[3]&0xFF);
					dird=" ("+dev.Devaddress+"_MAC:"+MAC+")";
				}else{
					dird=" ("+dev.Devaddress+"_MAC:"+Integer.toString(dev.dadr&0xFF)+")";
				}
			}else{				
				dird=" ("+dev.Devaddress+")";
			}
			namevar=dev.Devname+dird;
			li.add(namevar);			
		}
	}
	/**
	 * The adapter is built over the li list object itself, so later edits to li appear after
	 * notifyDataSetChanged without a new adapter.
	 */
	void add_spinner(){
		adapter_dev = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, li);
		adapter_dev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectedDevice.setAdapter(adapter_dev);		
	}
	/**
	 * The started thread only posts mUpdateList with a 100 ms delay, so the rendering happens on
	 * the main thread.
	 */
	public void start_update_list(){
		try{
			Thread update_list = new update_list_Thread();
			update_list.start();
		}catch(IllegalArgumentException ex){
				
		}catch(SecurityException ex3){
		    	
		}catch(IllegalStateException ex4){ 
				
		}catch(Exception e){
				
		}
	}
	/**
	 * Kept in a field so the cancel listener of progressDialog can interrupt it.
	 */
	Thread update_devices;
	/**
	 * Written by update_devices_Thread, false at its start and true at its end or on any
	 * exception; read by UpdateDevices to decide whether this post is the last one.
	 */
	boolean finish_search=false;
	/**
	 * Posted after each named device and once at the end; every post repaints the device text, but
	 * only the final one rebuilds the spinner, selects the first device, marks the list unsaved
	 * and closes the dialog.
	 */
	final Runnable 	UpdateDevices = new Runnable(){
		public void run() {
			try{
				bacVariables.setText(make_device_result());
				if(finish_search){
					fill_devices_list();
					adapter_dev.notifyDataSetChanged();
					if(devices.size()>0){
						selectedDevice.setSelection(0);
						need_save_dev=true;
					}					
					progressDialog.dismiss();
				}				
			}catch(IllegalArgumentException ex){
				
			}catch(SecurityException ex3){
		    	
			}catch(IllegalStateException ex4){ 
				
			}catch(Exception e){
				
			}
		}
	};
	/**
	 * Last stage reached by Search_Devices; positive values count successful stages, and negative
	 * values name the stage that failed.
	 */
	int step=0;
	/**
	 * Object count returned by Bacnet_GCOP.get_amount; it drives the progress percentage and the
	 * final label.
	 */
	int cant_obj=0;
	String make_device_result(){
		String s="";
		try{
				for(int i=0;i<devices.size();i++){
					tDevices d_o=devices.get(i);
					String VarInstance = String.format("%05d",d_o.Devint);
					if(d_o.dlen>0){
						if(d_o.dlen==6){
							// Bytes 4 and 5 form a big-endian number: 0x01 and 0x02 give 256 + 2 =
							// 258, appended after a colon.
							int p=((0xFF&d_o.sender_addr[4])<<8&0xFF00)+(d_o.sender_addr[5]&0xFF);
							String MAC=Integer.toString(d_o.sender_addr[0]&0xFF)+"."+
			   					 Integer.toString(d_o.sender_addr[1]&0xFF)+"."+
			   					 Integer.toString(d_o.sender_addr[2]&0xFF)+"."+
			   					 Integer.toString(d_o.sender_addr[3]&0xFF)+":"+Integer.toString(p);
							 s=s+VarInstance+" ->Name: "+d_o.Devname+" ->IP: "+d_o.Devaddress+" ->MAC: "+MAC+
							 " ->NetW: "+d_o.dnet+eol;
						}else{
						 s=s+VarInstance+" ->Name: "+d_o.Devname+" ->IP: "+d_o.Devaddress+" ->MAC: "+(d_o.dadr&0xFF)+
						 " ->NetW: "+d_o.dnet+eol;
						}
					}else{
						 s=s+VarInstance+" ->Name: "+d_o.Devname+" ->IP: "+d_o.Devaddress+eol;
					}
				}		
			}catch(NullPointerException ex){
				
			}catch(java.util.IllegalFormatException ex2){
				
			}catch(RuntimeException e){
				
			}
		return s;
	}
	/**
	 * Does no work of its own besides scheduling mUpdateList on the main-thread handler.
	 */
	public class update_list_Thread extends Thread {	    
		  public void run() {
			  try{
				  mHandler.postDelayed(mUpdateList, 100);
			  }catch(IllegalArgumentException ex){
					
				}catch(SecurityException ex3){
			    	
				}catch(IllegalStateException ex4){ 
					
				}catch(Exception e){
					
				}
		  }
	}
	public void start_update_devices(){
		try{
			update_devices = new update_devices_Thread();
			update_devices.start();
		}catch(IllegalArgumentException ex){
				
		}catch(SecurityException ex3){
		    	
		}catch(IllegalStateException ex4){ 
				
		}catch(Exception e){
				
		}
	}
	/**
	 * Calls Bacnet_GCOP.get_lan_devices, then walks devices and asks for a name only where Devname
	 * is empty, posting an update after each so the text fills in gradually.
	 */
	public class update_devices_Thread extends Thread {	    
		  public void run() {
			  try{	
					finish_search=false;
					Bacnet_GCOP.get_lan_devices();
					for(int i=0;i<devices.size();i++){
						 tDevices dev=devices.get(i);
						 if(dev.Devname.equals("")){
							 dev.Devname=Bacnet_GCOP.get_device_name(dev);
							 devices.set(i, dev);	
							 mHandler.post(UpdateDevices);
						 }					 
					}
					finish_search=true;					
					mHandler.post(UpdateDevices);
				}catch(IllegalArgumentException ex){
					finish_search=true;				
				}catch(SecurityException ex3){
					finish_search=true;
				}catch(IllegalStateException ex4){ 
					finish_search=true;
				}catch(Exception e){
					finish_search=true;
				}
		  }
	}
	/**
	 * Reads every object of the selected device off the UI thread: onPreExecute resets state and
	 * shows the dialog, doInBackground queries in stages, and onPostExecute renders the result.
	 */
	public class Search_Devices extends AsyncTask<Void, Integer, Void> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();                        
            // Runs on the UI thread before any network work, so the object list is reset before
            // doInBackground starts adding to it.
            Bacnet_GCOP.init_device();
            bacVariables.setText("Variables found:");
            cant_obj=0;
            device_found=false;
            objectFound.setText("Objects found: "+Integer.toString(cant_obj));
            // is_router was set by get_data from the router checkbox.
            if(Bacnet_GCOP.is_router){
            	netFound.setText("Found: NW#  0 Addr 0");
            }else{
            	 netFound.setText("");
            }
            mProgressDialog.setProgress(0);
            mProgressDialog.show();   
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean gd_res;
            
            pon_cantidad=false;
            // Three paths: a positive single instance (range 1200 to 1200) builds the device
            // locally; router mode with all three router fields filled builds it for routed
            // access; anything else searches the range with get_device.
            if((range_1>0)&&(range_1==range_2)){
            	gd_res = get_direct_device(Bac_IP,range_1);
            	suffix="_"+Integer.toString(range_1);
            }else{
            	if(Bacnet_GCOP.is_router&&Bacnet_GCOP.is_dnet&&Bacnet_GCOP.is_dadr&&Bacnet_GCOP.is_dev){
	            	gd_res = get_direct_device_router(Bac_IP,
	            			Bacnet_GCOP.comp_dev,Bacnet_GCOP.comp_dent,Bacnet_GCOP.comp_dadr);            	            	
	            	suffix="";
	            }else{
	            	gd_res = Bacnet_GCOP.get_device(Bac_IP,range_1,range_2);
	            	suffix="";
	    		}		            
            }
			// Each later Bacnet_GCOP call reports failure through ErrorBN, so every stage checks
			// it before going on, and step records where the chain stopped.
			if(gd_res){
				step=1;
				Bacnet_GCOP.bn_Device.Devname=Bacnet_GCOP.get_names(Bacnet_GCOP.bn_Device.Devident);
				if(!Bacnet_GCOP.ErrorBN){
					step=2;
					cant_obj=Bacnet_GCOP.get_amount();
					if(!Bacnet_GCOP.ErrorBN){
						need_save=true;
						pon_cantidad=true;
						step=3;
						if(cant_obj>0){
							// Objects are numbered from 1 to cant_obj. After each get_ident call
							// the code works on the last entry of lbn_object and skips the update
							// when the list is empty.
							for(int i=1;i<=cant_obj;i++){
								Bacnet_GCOP.get_ident(i);	
								// Percentage of the objects done. With cant_obj 5, i = 1, 3 and 5
								// give 0, 50 and 100. With cant_obj 1 the float division is 0/0,
								// which is NaN, and the int cast makes it 0.
								publishProgress((int) ((i - 1) * 100.0F / (cant_obj-1)));
								if(Bacnet_GCOP.ErrorBN){
									step=-4;
									break;											
								}else{
									step=4;
									int p=Bacnet_GCOP.bn_Device.lbn_object.size()-1;
									if(p>=0){
										Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(p);
										d_o.namevar=Bacnet_GCOP.get_names(d_o.objident);
										if(Bacnet_GCOP.ErrorBN){
											step=-5;
											break;
										}
										step=5;
										// Only types 0 to 2 query a unit; every other type gets
										// 0x5F. Values are read for types 0-5, 13, 14, 18 and 19,
										// the same set that make_result shows as numbers.
										if((d_o.objtype>=0)&&(d_o.objtype<=2)){
											d_o.unit=Bacnet_GCOP.get_units(d_o);
										}else{
											d_o.unit=0x5F;
										}
										if(((d_o.objtype>=0)&&(d_o.objtype<=5))||(d_o.objtype==13)||(d_o.objtype==14)||
												(d_o.objtype==19)||(d_o.objtype==18)){
											d_o.values=Bacnet_GCOP.get_values(d_o);
										}
										Bacnet_GCOP.bn_Device.lbn_object.set(p, d_o);
									}
								}
							}
						}
					}else{
						step=-3;
					}										
				}else{
					step=-2;// error al pedir el nombre del Device
				}
			}else{
				step=-1;//error al pedir la lista de devices en la red
			}						
            // Resets the progress bar to 0 when the task was cancelled.
            if (isCancelled()) {
                publishProgress(0);
            }
           return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        	
            // Labels are written here because onProgressUpdate runs on the UI thread; pon_cantidad
            // limits this to the first update after the count is known.
            if(pon_cantidad){
	        	pon_cantidad=false;
	        	objectFound.setText("Objects found: "+Integer.toString(cant_obj)+
	        			"  APDU:"+Integer.toString(Bacnet_GCOP.global_apdu));
	        	if(Bacnet_GCOP.is_router){
		            netFound.setText("Found: NW#  " + Integer.toString(Bacnet_GCOP.bn_Device.dnet) + "  Addr " +
		            Integer.toString(Bacnet_GCOP.bn_Device.dadr&0xFF));            
	            }
            }
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);            
            mProgressDialog.dismiss();
            // cant_obj keeps the count from get_amount even when a later object read failed, so a
            // partial list is still shown.
            if(cant_obj>0){	            	
	        	objectFound.setText("Objects found: "+Integer.toString(cant_obj)+
	        			"  APDU:"+Integer.toString(Bacnet_GCOP.global_apdu));
	        	bacVariables.setText(make_result());	// actualizar los resultados
	        }else{
	            bacVariables.setText("");
	            Toast.makeText(cxt, "No objects were found...", Toast.LENGTH_LONG).show(); 
	        }            
            
        }

       
    }
	/**
	 * Replaces the default back action with a hint, so the user leaves through the image button
	 * and its save prompt.
	 */
	public void onBackPressed() {	
		Toast.makeText(this,"Use BACK button to return Main Screen", Toast.LENGTH_LONG).show(); 
	}
	public static boolean check_IP(String ip){
		boolean res=false;
		int j=0;
		String ns="";
		String s=ip.trim();		
		if(!s.equals("") && (s.charAt(0) != '.') && (s.charAt(s.length() - 1) != '.')){
			int nn,i;
			for (i=0; i<s.length(); i++){				
				if (s.charAt(i) == '.'){//se esta en un punto
					j++;//cuantos puntos van
					try{
						nn=Integer.parseInt(ns);
						if(nn>255||j>3||nn<0)
							return res;
						else
							ns="";
					}catch(NumberFormatException x){
						return res;
					}					
				}else{//se esta en el numeral
					char ch=s.charAt(i);
					ns=ns+ch;
					if(i==(s.length()-1)){
						try{
							nn=Integer.parseInt(ns);
							if(nn>255||j>3||nn<0)
								return res;
						}catch(NumberFormatException x){
							return res;
						}
					}
				}
			}
			if(j==3)res=true;
		}		
		return res;
	}
	/**
	 * Maps object type codes 0..22 to two-letter labels for make_result; any other code gives
	 * "NA".
	 */
	String get_type_abr(int type){
		String s;//"AI","AO","AV","BI","BO","BV","CL","CM","DV","EE","FL","GR","LP","MI","MO","NC","PR","SC","AG","MV","TL","SP","SZ"
		if(type==0){//Analog Input
			s="AI";
		}else if(type==1){//Analog Output
			s="AO";
		}else if(type==2){//Analog Value
			s="AV";
		}else if(type==3){//Binary Input
			s="BI";
		}else if(type==4){//Binary Output
			s="BO";
		}else if(type==5){//Binary Value
			s="BV";
		}else if(type==6){//Calendar
			s="CL";
		}else if(type==7){//Command
			s="CM";
		}else if(type==8){//Device
			s="DV";
		}else if(type==9){//Event Enrollment
			s="EE";
		}else if(type==10){//File
			s="FL";
		}else if(type==11){//Group
			s="GR";
		}else if(type==12){//Loop
			s="LP";
		}else if(type==13){//MultiState Input
			s="MI";
		}else if(type==14){//MultiState Output
			s="MO";
		}else if(type==15){//Notification Class
			s="NC";
		}else if(type==16){//Program
			s="PR";
		}else if(type==17){//Schedule
			s="SC";
		}else if(type==18){//Averaging
			s="AG";
		}else if(type==19){//MultiState Value
			s="MV";
		}else if(type==20){//Trend Log
			s="TL";		
		}else if(type==21){
			s="SP";
		}else if(type==22){
			s="SZ";
		}else{
			s="NA";
		}
		return s;
	}
	/*
	 * metodo que lee y valida los datos introducidos en pantalla (rangos, ip y datos del router).
	 * devuelve false si alguno es incorrecto
	 * */
	boolean get_data(){
		// Validates in order: the ranges, then the IP, then the router fields, stopping with a
		// toast at the first bad one. The router statics are reset before they are read, so values
		// from an earlier search cannot carry over.
		boolean res=false;
		try {
			range_1=Integer.parseInt(range1.getText().toString());	
		}catch(NumberFormatException x){
			Toast.makeText(this, "Range 1 value is incorrect", Toast.LENGTH_LONG).show(); 
			return res;
		}
		try {
			range_2=Integer.parseInt(range2.getText().toString());	
		}catch(NumberFormatException x3){
			Toast.makeText(this, "Range 2 value is incorrect", Toast.LENGTH_LONG).show(); 
			return res;
		}
		String tip=ipAdd.getText().toString();
		if(!check_IP(tip)){
			Toast.makeText(this, "IP Address is incorrect", Toast.LENGTH_LONG).show();
			return res;
		}else{			
			Bac_IP=tip;
		}
		Bacnet_GCOP.is_router=false;
    	Bacnet_GCOP.is_dnet=false;
    	Bacnet_GCOP.is_dadr=false;
    	Bacnet_GCOP.is_dev=false;
    	Bacnet_GCOP.comp_dent = 0;
    	Bacnet_GCOP.comp_dadr = 0;
    	Bacnet_GCOP.comp_dev = 0;
		Bacnet_GCOP.is_router=cbRouter.isChecked();
		if(Bacnet_GCOP.is_router){
			tip=netNumber.getText().toString().trim();
	        if(!tip.equals("")){
	        	try {
	        		Bacnet_GCOP.comp_dent=Integer.parseInt(tip);
	        		Bacnet_GCOP.is_dnet=true;
				}catch(NumberFormatException x2){
					Toast.makeText(this, "Router Network Number value is incorrect", Toast.LENGTH_LONG).show(); 
					return res;
				}
	        }
	        tip=dnetw.getText().toString().trim();
		    if(!tip.equals("")){
		    	try {
		    		int dadr_val=Integer.parseInt(tip);
		    		// The range is checked before the byte cast, so 200 is stored as byte -56 and
		    		// shown again as 200 through the & 0xFF masks elsewhere.
		    		if(dadr_val<0||dadr_val>255)
		    			throw new NumberFormatException();
		    		Bacnet_GCOP.comp_dadr=(byte)dadr_val;	    		
		    		Bacnet_GCOP.is_dadr=true;	    		
				}catch(NumberFormatException x2){
					Toast.makeText(this, "Router Slave Address value is incorrect", Toast.LENGTH_LONG).show(); 
					return res;
				}
		    }
	        tip=netDevice.getText().toString().trim();
	        if(!tip.equals("")){
	        	try {
	        		Bacnet_GCOP.comp_dev=Integer.parseInt(tip);
	        		Bacnet_GCOP.is_dev=true;
				}catch(NumberFormatException x2){
					Toast.makeText(this, "Router Slave Device value is incorrect", Toast.LENGTH_LONG).show(); 
					return res;
				}
	        }
		}
		res=true;
		return res;
	}
	/**
	 * One line per object: instance padded to five digits, type label, name, and for numeric types
	 * the value formatted with "%7.02f" plus its unit text, for example 21.5 becoming "  21.50".
	 * Other types show "-------".
	 */
	String make_result(){//genera el string de las variables a imprimir en BACnetVariables
		String s="";
		try{					
			int number=10;
			 String VarValue =
                     String.format("%1$10d", number);
			 java.text.DecimalFormat df = new java.text.DecimalFormat("####.##");
			 for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
	        		 Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
	        		 String Varname=d_o.namevar;
	        		 String VarType=get_type_abr(d_o.objtype);        		 
	        		 String VarInstance = String.format("%05d",d_o.objint);
	        		 if(((d_o.objtype>=0)&&(d_o.objtype<=5))||(d_o.objtype==13)||(d_o.objtype==14)||
							(d_o.objtype==19)||(d_o.objtype==18)){        		 
	        			 VarValue =String.format("%7.02f",d_o.values)+" "+
	        					 Bacnet_GCOP.get_units(d_o.unit);
	        		 }else{
	        			 VarValue =String.format("%7s","-------");
	        		 }
					 s=s+VarInstance+" ->Type: "+VarType+" ->Name: "+Varname+" ->Value: "+VarValue+eol;
			 } //end for, i<cant_objetos
		}catch(NullPointerException ex){
			
		}catch(java.util.IllegalFormatException ex2){
			
		}catch(RuntimeException e){
			
		}
		return s;
	}
	/*
	 * metodo que devuelve una instancia de tdevice_object con los datos para el device existente.
	 * no pide devices, solo ip y deviceid
	 * */
	static boolean get_direct_device(String ipa,int devint){
		boolean res=true;
		try{	
			Bacnet_GCOP.bn_Device.Devint=devint;
			Bacnet_GCOP.bn_Device.lbn_object.clear();
			Bacnet_GCOP.bn_Device.Devident[0]=(byte) 2;
			Bacnet_GCOP.bn_Device.Devident[1]=(byte)((devint>>16)+0);//la parte alta del integer
										  //o sea los 16 bits mas altos del entero
			Bacnet_GCOP.bn_Device.Devident[2]=(byte)(((65280&devint)>>8));
			Bacnet_GCOP.bn_Device.Devident[3]=(byte)(devint&255);
			Bacnet_GCOP.bn_Device.Devaddress=ipa;
			Bacnet_GCOP.bn_Device.dnet=65535;
			Bacnet_GCOP.bn_Device.dlen=0;
			Bacnet_GCOP.bn_Device.dadr=0;
			Bacnet_GCOP.bn_Device.apdu=Bacnet_GCOP.global_apdu;
		}catch(RuntimeException e){
			Bacnet_GCOP.ErrorBN=true;
			res=false;
		}
		return res;//res puede ser false si el catch salta el error.
	}
	/**
	 * Same as get_direct_device, except that the device is addressed through a router: dnet is the
	 * given network number, dlen 1, and dadr the one-byte address behind the router.
	 */
	static boolean get_direct_device_router(String ipa,int devint,int denet,byte mac){
		boolean res=true;
		try{	
			Bacnet_GCOP.bn_Device.Devint=devint;
			Bacnet_GCOP.bn_Device.lbn_object.clear();
			Bacnet_GCOP.bn_Device.Devident[0]=(byte) 2;
			Bacnet_GCOP.bn_Device.Devident[1]=(byte)((devint>>16)+0);//la parte alta del integer
										  //o sea los 16 bits mas altos del entero
			Bacnet_GCOP.bn_Device.Devident[2]=(byte)(((65280&devint)>>8));
			Bacnet_GCOP.bn_Device.Devident[3]=(byte)(devint&255);
			Bacnet_GCOP.bn_Device.Devaddress=ipa;
			Bacnet_GCOP.bn_Device.dnet=denet;
			Bacnet_GCOP.bn_Device.dlen=1;
			Bacnet_GCOP.bn_Device.dadr=mac;
			Bacnet_GCOP.bn_Device.apdu=Bacnet_GCOP.global_apdu;
		}catch(RuntimeException e){
			Bacnet_GCOP.ErrorBN=true;
			res=false;
		}
		return res;//res puede ser false si el catch salta el error.
	}
	void write_bacnet_objects(){// metodo para escribir los objetos del Device de Bacnet
		 try{		
			 int rl;            
			 byte[] objname=new byte[61];
			 byte[] Devaddress=new byte[21];            
			 current_file=Bac_IP.replace('.', '_').trim();//cambia el "." del ip por "_"
			 if(Bacnet_GCOP.bn_Device.dlen>0){
				 current_file=current_file+"_R"+Byte.toString(Bacnet_GCOP.bn_Device.dadr);
			 }else{
				 current_file=current_file+suffix;
			 }			 
			 String fn=current_file+".dat";
			 File bacnetdata=new File(Bacnet_GCOP.FILE_BACNETDATA,fn);
			 // Opening the file truncates any earlier file of the same name.
			 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(bacnetdata.toString())));
			 try{					 
				 	rl=Bacnet_GCOP.bn_Device.Devname.length();
				 	if(rl>60)rl=60;						    	
					// Text fields are a length byte followed by up to 60 chars (20 for addresses),
					// each stored as its low 8 bits; read-back casts the signed byte to char, so
					// only characters 0..127 return unchanged.
					objname[0]=(byte) rl;
					for(int k=0;k<rl;k++){
						objname[k+1]=(byte) Bacnet_GCOP.bn_Device.Devname.charAt(k);
					}
					for(int k=0;k<61;k++){
						out.writeByte(objname[k]);
					}
					rl=Bacnet_GCOP.bn_Device.Devaddress.length();
					if(rl>20)rl=20;						    	
					Devaddress[0]=(byte) rl;
					for(int k=0;k<rl;k++){
						Devaddress[k+1]=(byte) Bacnet_GCOP.bn_Device.Devaddress.charAt(k);
					}
					for(int k=0;k<21;k++){
						out.writeByte(Devaddress[k]);
					}
					Bacnet_GCOP.write_UINT16(out,Bacnet_GCOP.bn_Device.Devport);
					for(int k=0;k<4;k++)
						out.writeByte(Bacnet_GCOP.bn_Device.Devident[k]);
					Bacnet_GCOP.write_UINT16(out,Bacnet_GCOP.bn_Device.Devint);
					Bacnet_GCOP.write_UINT16(out,Bacnet_GCOP.bn_Device.lbn_object.size());
					for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
						Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
						rl=d_o.namevar.length();
					 	if(rl>60)rl=60;						    	
						objname[0]=(byte) rl;
						for(int k=0;k<rl;k++){
							objname[k+1]=(byte) d_o.namevar.charAt(k);
						}
						for(int k=0;k<61;k++){
							out.writeByte(objname[k]);
						}
						rl=d_o.bac_add.length();
						if(rl>20)rl=20;						    	
							Devaddress[0]=(byte) rl;
							for(int k=0;k<rl;k++){
								Devaddress[k+1]=(byte) d_o.bac_add.charAt(k);
							}
							for(int k=0;k<21;k++){
								out.writeByte(Devaddress[k]);
							}
						Bacnet_GCOP.write_UINT16(out,d_o.Devport);		
						for(int k=0;k<4;k++)
							out.writeByte(d_o.objident[k]);
						Bacnet_GCOP.write_UINT16(out,d_o.objint);
						Bacnet_GCOP.write_UINT16(out,d_o.objtype);
					}	//end for, i<cant_objetos		
					Bacnet_GCOP.write_UINT16(out,Bacnet_GCOP.bn_Device.dnet);
					Bacnet_GCOP.write_UINT16(out,Bacnet_GCOP.bn_Device.apdu);
					out.writeByte(Bacnet_GCOP.bn_Device.dlen);
					out.writeByte(Bacnet_GCOP.bn_Device.dadr);
					for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
						Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
						out.writeByte(d_o.unit);
					}	
					for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
						Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
						out.writeFloat(d_o.values);
					}
				 	// Cleared only after every write has succeeded, so a failed save keeps the
				 	// unsaved prompt active.
				 	need_save=false;
			 		Toast.makeText(cxt, "Data Successfully  saved", Toast.LENGTH_LONG).show(); 
		 		}catch(IOException x){
		 			Toast.makeText(cxt, "Error writing bacnet object file", Toast.LENGTH_LONG).show(); 
		 		}catch(Exception ex){
		 			Toast.makeText(cxt, "Error writing bacnet object file", Toast.LENGTH_LONG).show(); 
		 		}finally{
			 		// The finally block closes the stream on both success and error, which flushes
			 		// the buffered bytes to the file.
			 		out.close();
			 	}
			 	            
		 }catch(FileNotFoundException fn){
	    		Toast.makeText(cxt, "Error writing bacnet object file, saving File", Toast.LENGTH_LONG).show(); 
	    	}catch(Exception ex2){
	    		Toast.makeText(cxt, "Error writing bacnet object file, saving File", Toast.LENGTH_LONG).show(); 
	    	}
	}
	/**
	 * Writes the whole devices list to devices.dat in Bacnet_GCOP.FILE_BACNETDATA, replacing any
	 * earlier file; need_save_dev is cleared only when every write succeeds.
	 */
	void write_bacnet_devices(){// metodo para escribir en disco los datos de Bacnet
		try{		
			int rl;            
			byte[] objname=new byte[61];
			byte[] Devaddress=new byte[21];            
			String fn="devices.dat";
			File bacnetdata=new File(Bacnet_GCOP.FILE_BACNETDATA,fn);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(bacnetdata.toString())));
			 try{
				 	// Layout of devices.dat: a 16-bit device count, then per device a 61-byte name
				 	// field, a 21-byte address field, Devint, dnet and apdu as 16-bit values, then
				 	// dlen and dadr as single bytes. After all those records come 6 sender_addr
				 	// bytes per device, then the high 16 bits of each Devint, in the same order.
				 	// read_devices reads exactly this order, so any change here must be mirrored there.
				 	Bacnet_GCOP.write_UINT16(out,devices.size());
					for(int i=0;i<devices.size();i++){
						tDevices dev=devices.get(i);
						rl=dev.Devname.length();//tranformar el string en un byte[]
						if(rl>60)rl=60;						    	
						objname[0]=(byte) rl;
						for(int k=0;k<rl;k++){
							objname[k+1]=(byte) dev.Devname.charAt(k);
						}
						for(int k=0;k<61;k++){
							out.writeByte(objname[k]);
						}
						rl=dev.Devaddress.length();				    	
						if(rl>20)rl=20;						    	
						Devaddress[0]=(byte) rl;
						for(int k=0;k<rl;k++){
							Devaddress[k+1]=(byte) dev.Devaddress.charAt(k);
						}
						for(int k=0;k<21;k++){
							out.writeByte(Devaddress[k]);
						}
						Bacnet_GCOP.write_UINT16(out,dev.Devint);
						Bacnet_GCOP.write_UINT16(out,dev.dnet);		
						Bacnet_GCOP.write_UINT16(out,dev.apdu);
						out.writeByte(dev.dlen);
						out.writeByte(dev.dadr);
					}	//end for, i<cant_objetos		
					for(int i=0;i<devices.size();i++){
						tDevices dev=devices.get(i);
						for(int k=0;k<6;k++){
							out.writeByte(dev.sender_addr[k]);
						}
					}
					for(int i=0;i<devices.size();i++)
						Bacnet_GCOP.write_UINT16(out,devices.get(i).Devint>>16);
				 	need_save_dev=false;
			 		Toast.makeText(cxt, "Device Data Successfully  saved", Toast.LENGTH_LONG).show(); 
		 		}catch(IOException x){
		 			Toast.makeText(cxt, "Error writing devices file", Toast.LENGTH_LONG).show(); 		 			
		 		}catch(Exception ex){
		 			Toast.makeText(cxt, "Error writing devices file", Toast.LENGTH_LONG).show(); 		 			
		 		}finally{
			 		out.close();
			 	}			 	            
		 }catch(FileNotFoundException fn){
	    		Toast.makeText(cxt, "Error writing devices file, saving File", Toast.LENGTH_LONG).show(); 
	    	}catch(Exception ex2){
	    		Toast.makeText(cxt, "Error writing devices file, saving File", Toast.LENGTH_LONG).show(); 
	    	}
	}
	/**
	 * Static, so it can run before the screen's views exist. It does nothing when devices.dat is
	 * absent; otherwise it clears devices first, so a read that fails partway leaves only the
	 * records read so far.
	 */
	public static void read_devices(){// metodo para leer en disco los datos de Bacnet
			int rl;            
			byte[] objname=new byte[61];
			byte[] Devaddress=new byte[21];            
			String fn="devices.dat";
			File bacnetdata=new File(Bacnet_GCOP.FILE_BACNETDATA,fn);
			DataInputStream in=null;
			if(bacnetdata.exists()){
				try{
					int cantdev;
					devices.clear();
					try{				
						in = new DataInputStream(new BufferedInputStream(new FileInputStream(bacnetdata.toString())));
						cantdev=Bacnet_GCOP.read_UINT16(in);
						for(int i=0;i<cantdev;i++){
							tDevices dev=new tDevices();
							for(int k=0;k<61;k++){
								objname[k]=0;
								objname[k]=in.readByte();	
							}
							// The stored length is at most 60 (20 for addresses), so the signed
							// byte is read as a positive count.
							rl=objname[0];
							String s="";
							for(int k=0;k<rl;k++){
								char ch1=(char) objname[k+1];								
								s=s+ch1;															
							}
							dev.Devname=s;
							
							for(int k=0;k<21;k++){
								Devaddress[k]=0;
								Devaddress[k]=(Byte) in.readByte();
							}
							rl=Devaddress[0];
							s="";
							for(int k=0;k<rl;k++){
								char ch2=(char) Devaddress[k+1];								
								s=s+ch2;															
							}
							dev.Devaddress=s;
							// Holds only the low 16 bits until the optional trailer adds the high
							// part.
							dev.Devint=Bacnet_GCOP.read_UINT16(in);
							dev.dnet=Bacnet_GCOP.read_UINT16(in);
							dev.apdu=Bacnet_GCOP.read_UINT16(in);
							dev.dlen=in.readByte();
							dev.dadr=in.readByte();
							devices.add(dev);
						}
						//sigue la info del mac del router si la hay.
						try{
							// The trailer is optional: a short file throws here, the exception is
							// ignored, and those devices keep an all-zero sender_addr and a 16-bit
							// Devint.
							for(int i=0;i<devices.size();i++){
								tDevices dev=devices.get(i);
								for(int k=0;k<6;k++){
									dev.sender_addr[k]=in.readByte();
								}
								devices.set(i, dev);
							}
							// instances above 65535 keep their high bits here (none in older files)
							for(int i=0;i<devices.size();i++)
								devices.get(i).Devint+=Bacnet_GCOP.read_UINT16(in)<<16;
						}catch(IOException x){
						}catch(Exception ex){
						}
					}catch(IOException x){
						Toast.makeText(cxt, "Error reading devices file", Toast.LENGTH_LONG).show(); 
			 		}catch(Exception ex){
			 			Toast.makeText(cxt, "Error reading devices file", Toast.LENGTH_LONG).show();
				 	}finally{
					 	in.close();
					}
		    	}catch(FileNotFoundException fnf){
		    		Toast.makeText(cxt, "Error reading devices file, saving File", Toast.LENGTH_LONG).show(); 
		    	}catch(Exception ex2){
		    		Toast.makeText(cxt, "Error reading devices file, saving File", Toast.LENGTH_LONG).show(); 
		    	}
			}// fin si no existe archivo de devices
	}
	/*
	 * metodo que lee un your_ip.dat donde estan los objects, values y otras propiedades de un device
	 * Lee el archivo todo. Tambien lee APDU
	 * No permite seleccionar devices
	 * */
	public static void read_bacnet_objects(String ipfn){// metodo para leer en disco los datos de Bacnet
			int rl;            
			byte[] objname=new byte[61];
			byte[] Devaddress=new byte[21];
			// Set even when the file is missing, so current_file names the requested file, not the
			// last one loaded.
			current_file=ipfn;
			String fn=current_file+".dat";
			File bacnetdata=new File(Bacnet_GCOP.FILE_BACNETDATA,fn);
			DataInputStream in=null;
			values_present=false;
			if(bacnetdata.exists()){
				try{
					try{					
						Bacnet_GCOP.init_device();
						in = new DataInputStream(new BufferedInputStream(new FileInputStream(bacnetdata.toString())));
						for(int k=0;k<61;k++){
							objname[k]=0;
							objname[k]=in.readByte();
						}
						rl=objname[0];
						String s="";
						for(int k=0;k<rl;k++){
							char ch1=(char) objname[k+1];								
							s=s+ch1;															
						}
						Bacnet_GCOP.bn_Device.Devname=s;
						
						for(int k=0;k<21;k++){
							Devaddress[k]=0;
							Devaddress[k]=(Byte) in.readByte();
						}
						rl=Devaddress[0];
						s="";
						for(int k=0;k<rl;k++){
							char ch2=(char) Devaddress[k+1];								
							s=s+ch2;															
						}
						Bacnet_GCOP.bn_Device.Devaddress=s;
						Bacnet_GCOP.bn_Device.Devport=Bacnet_GCOP.read_UINT16(in);
						for(int k=0;k<4;k++)
							Bacnet_GCOP.bn_Device.Devident[k]=in.readByte();
						Bacnet_GCOP.bn_Device.Devint=Bacnet_GCOP.read_UINT16(in);
						int cant_objetos=Bacnet_GCOP.read_UINT16(in);
						for(int i=0;i<cant_objetos;i++){
							Bacnet_GCOP.tdevice_objects d_o=new Bacnet_GCOP.tdevice_objects();	
							for(int k=0;k<61;k++){
								objname[k]=0;
								objname[k]=in.readByte();
							}
							rl=objname[0];
							s="";
							for(int k=0;k<rl;k++){
								char ch1=(char) objname[k+1];								
								s=s+ch1;															
							}
							d_o.namevar=s;
							for(int k=0;k<21;k++){
								Devaddress[k]=0;
								Devaddress[k]=(Byte) in.readByte();
							}
							rl=Devaddress[0];
							s="";
							for(int k=0;k<rl;k++){
								char ch2=(char) Devaddress[k+1];								
								s=s+ch2;															
							}
							d_o.bac_add=s;
							d_o.Devport=Bacnet_GCOP.read_UINT16(in);
							d_o.objident=new byte[4];
							for(int k=0;k<4;k++)
								d_o.objident[k]=in.readByte();
							d_o.objint=Bacnet_GCOP.read_UINT16(in);
							d_o.objtype=Bacnet_GCOP.read_UINT16(in);
							// Defaults for files that end after the object records; they are
							// overwritten below when the trailer is present.
							d_o.apdu=1024;//valor por defecto
							d_o.dadr=0;
							d_o.dlen=0;
							d_o.dnet=65535;
							d_o.unit=0x5F;//si es NULL evitar que se trazen valores
							Bacnet_GCOP.bn_Device.lbn_object.add(d_o);
						}	//end for k<cant_objetos
						// Becomes false at the first failed trailer read, which skips all later
						// reads, so a file that ends early still loads its objects.
						boolean continuous_reading=true;
						try{
							Bacnet_GCOP.bn_Device.dnet=Bacnet_GCOP.read_UINT16(in);
						}catch(IOException e){
							continuous_reading=false;
						}catch(Exception e2){
							continuous_reading=false;
						}
						if(continuous_reading){
							try{
								Bacnet_GCOP.bn_Device.apdu=Bacnet_GCOP.read_UINT16(in);
							}catch(IOException e){
								continuous_reading=false;
							}catch(Exception e2){
								continuous_reading=false;
							}
						}
						//si no encuentra dnet o apdu tampoco va a encontrar estos datos
						if(continuous_reading){
							try{
								Bacnet_GCOP.bn_Device.dlen=in.readByte();
							}catch(IOException e){
								continuous_reading=false;
							}catch(Exception e2){
								continuous_reading=false;
							}
						}
						if(continuous_reading){
							try{
								Bacnet_GCOP.bn_Device.dadr=in.readByte();
							}catch(IOException e){
								continuous_reading=false;
							}catch(Exception e2){
								continuous_reading=false;
							}
						}
						// Device-level default, applied whether or not the trailer is present.
						Bacnet_GCOP.bn_Device.unit=0x5F;//valor por defecto en caso de que no encuentre
						if(continuous_reading){
							// Copies the routing data just read onto every object, then reads each
							// object's unit byte; a missing byte falls back to 0x5F for that
							// object only.
							for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
								Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
								d_o.apdu=Bacnet_GCOP.bn_Device.apdu;
								d_o.dadr=Bacnet_GCOP.bn_Device.dadr;
								d_o.dlen=Bacnet_GCOP.bn_Device.dlen;
								d_o.dnet=Bacnet_GCOP.bn_Device.dnet;
								try{
									d_o.unit=in.readByte();
								}catch(IOException e){
									d_o.unit=0x5F;//si es NULL evitar que se trazen valores
								}catch(Exception e2){
									d_o.unit=0x5F;//si es NULL evitar que se trazen valores
								}
								Bacnet_GCOP.bn_Device.lbn_object.set(i,d_o);
							}
						}
						//lectura de los valores.
						if(continuous_reading){
							// values_present is rewritten for each object, so after the loop it
							// reflects whether the last object's float was read.
							for(int i=0;i<Bacnet_GCOP.bn_Device.lbn_object.size();i++){
								Bacnet_GCOP.tdevice_objects d_o=Bacnet_GCOP.bn_Device.lbn_object.get(i);
								try{
									d_o.values=in.readFloat();
									values_present=true;
								}catch(IOException e){
									values_present=false;
									d_o.values=0.0f;
								}catch(Exception e2){
									values_present=false;
									d_o.values=0.0f;
								}
								Bacnet_GCOP.bn_Device.lbn_object.set(i,d_o);
							}
						}
							
					}catch(IOException x){
						Toast.makeText(cxt, "Error reading bacnet object file", Toast.LENGTH_LONG).show(); 
			 		}catch(Exception ex){
			 			Toast.makeText(cxt, "Error reading bacnet object file", Toast.LENGTH_LONG).show();
				 	}finally{
					 	// Closes the stream on both the success and the error path.
					 	in.close();
					}
		    	}catch(FileNotFoundException fnf){
		    		Toast.makeText(cxt, "Error reading bacnet object file, saving File", Toast.LENGTH_LONG).show(); 
		    	}catch(Exception ex2){
		    		Toast.makeText(cxt, "Error reading bacnet object file, saving File", Toast.LENGTH_LONG).show(); 
		    	}
			}// fin si no existe archivo de device
	}
}
