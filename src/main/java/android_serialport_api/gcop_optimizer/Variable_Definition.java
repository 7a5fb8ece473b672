/*
 * An Android screen for choosing a BACnet object from a device file, editing its address and
 * routing fields, and reading it, writing it or releasing its write priorities. Choosing a file
 * reloads the device's objects through GetData.read_bacnet_objects, and choosing a type sets
 * current_type; get_object_types then copies the matching objects into the list, and tapping a
 * list entry fills the form. get_data checks the form and writes it into the static
 * current_device_object. The value buttons then set actionbutton and start a worker thread that
 * calls Bacnet_GCOP and posts mUpdateValue back to the UI thread. Static fields carry the
 * selection, accepted_value and the file choice to and from other classes.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Variable_Definition extends Activity implements OnItemClickListener {
	
	/**
	 * Created during construction on the UI thread, so runnables posted from the worker thread run
	 * on the UI thread and may touch views.
	 */
	final Handler mHandler = new Handler();
	public ImageButton button_discoverVD;
 	/**
 	 * Set true only by the accept and clear buttons just before finish(), and reset to false in
 	 * onCreate, so it tells whether the last visit ended with an accepted object.
 	 */
 	public static boolean accepted_value = false;
	Button dataButton, acceptButton, clearButton, resetPriority, valueSet, valueButton;
	CheckBox checkBox;
	/**
	 * Selects the worker thread's job and mUpdateValue's display: 0 reads the value, 1 writes
	 * writevalue, 5 releases priorities. It must be set before start_get_value_control.
	 */
	int actionbutton = 0;
	float writevalue = 0;
	/**
	 * Overwritten to 1024 by clear_variables in onCreate, and later by update_variable or by
	 * get_data when it creates a new object.
	 */
	int apdu = 480;
	byte units = 95;
	EditText textIP, editIntance, editName, editNetwork, textAddress;
	static EditText textValue;
	public static TextView bacVariables;
	static TextView currentChiller, deviceName, priorUsed;
	ListView list;
	LinearLayout hideKey1;
	/**
	 * Static so the static helpers and the worker's runnable can show toasts; it holds the latest
	 * instance created by onCreate.
	 */
	static Context context;
	public static Bacnet_GCOP.tdevice_objects current_device_object = null;	
	public static List<Bacnet_GCOP.tdevice_objects> device_objects_data_list = new ArrayList<Bacnet_GCOP.tdevice_objects>();
	public static Bacnet_GCOP.tobject_data obj_data = new Bacnet_GCOP.tobject_data();
	/**
	 * Index i matches position i in the type spinner, while objtype holds the BACnet type code,
	 * e.g. position 6 maps to code 13.
	 */
	static tobject_types[] object_types = new tobject_types[9];
	
	static List<String> typeNames;
	static List<String> fileNames;
	/**
	 * error_data is 0 after a successful get_data and 1 to 10 for the check that failed; lowest
	 * keeps the last priority reported by a write.
	 */
	int error_data, lowest = 16;
	boolean first_update = false;
	static ArrayAdapter<String> adapter_stream;
	static Spinner selectedFile, selectedType;
	static CustomListViewAdapter adapter = null;
	static String eol = System.getProperty("line.separator");    // end of line characters according to current platform
	static String current_type_string = "";
	/**
	 * Holds a BACnet type code from object_types, not a spinner position; get_object_types filters
	 * on it and get_data stores it.
	 */
	static int current_type = 0;
	static boolean first_time = true;
	InputMethodManager imm;
				
	@Override
	public void onItemClick(AdapterView<?> parent, View view_itemvar, int position, long arg3) {
		// position indexes device_objects_data_list, the same list that backs the adapter, so it
		// lines up with the row shown. Only the form is filled here; current_device_object changes
		// later, when get_data runs.
		Bacnet_GCOP.tdevice_objects d_o = device_objects_data_list.get(position);
		clear_variables();
		update_variable(d_o);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.variable_definition);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
       // Used by both keyboard controls to toggle the soft keyboard, which the window mode hides
       // at start.
       imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		
		obj_data.objident = new byte[4];
		Optimizer.time_var_setup = 0;
		
		// set listener for the auxiliary keyboard
		hideKey1 = (LinearLayout) findViewById(R.id.hideKey_3);
		hideKey1.setOnClickListener(new OnClickListener() {
			@Override 
	        public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
	        }
	    }) ;
       
		// getting Context
		context = Variable_Definition.this; 
				
		accepted_value = false;

		// set listener for the auxiliary keyboard
		ImageView keyboardcontrol1 = (ImageView) findViewById(R.id.keyboardcontrol1);
		keyboardcontrol1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
			}
		});

		// define variables
		textIP = (EditText) findViewById(R.id.textIP);
		editIntance = (EditText) findViewById(R.id.editIntance);
		editName = (EditText) findViewById(R.id.editName);
		textValue = (EditText) findViewById(R.id.textValue);
		currentChiller = (TextView) findViewById(R.id.currentChiller);
		currentChiller.setText("Current Chiller: " + (Chiller_Variables.current_chiller + 1));
		deviceName = (TextView) findViewById(R.id.deviceName);
		priorUsed = (TextView) findViewById(R.id.priorUsed);
		priorUsed.setText(" ");
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		editNetwork = (EditText) findViewById(R.id.editNetwork);
		textAddress = (EditText) findViewById(R.id.textAddress);
		
		checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unchecking empties the router fields; get_data then ignores them and zeroes
				// dlen, dnet and dadr.
				if (!checkBox.isChecked()){
					editNetwork.setText("");
					textAddress.setText("");
				}
			}
		});
		

		list = (ListView) findViewById(R.id.list);

		// Create custom adapter for listview
		adapter = new CustomListViewAdapter(this, R.layout.list_item, device_objects_data_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		typeNames = new ArrayList<String>();
		fileNames = new ArrayList<String>();
		
		// get the spinners
		selectedFile = (Spinner) findViewById(R.id.selectedFile);
		selectedType = (Spinner) findViewById(R.id.selectedType);
		
		// Order matters: create_types and get_files fill the lists that add_spinner binds, and
		// clear_variables resets the form before a preselected object is copied in.
		create_types();
		get_files();
		add_spinner();
		
		clear_variables();
		
		// When another screen has already chosen an object, the form and the type spinner start
		// from it.
		if (current_device_object != null){
			first_update = true;
			update_variable(current_device_object);
			set_position_type(current_device_object.objtype);
		}
		
		selectedFile.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
				
				// Reloads the device objects from the chosen file, with its name trimmed, and
				// rebuilds the list for the current type.
				GetData.read_bacnet_objects(fileNames.get(pos).trim());
				get_object_types();
			}
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});
		
		selectedType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
		        long id) {
				// pos is a spinner position and is mapped to a type code through object_types.
				current_type = object_types[pos].objtype;
				current_type_string = object_types[pos].typename;

				get_object_types();
			}
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});
			
		// With no file chosen yet, the first listed file is picked and loaded; if there are no
		// files, nothing is loaded and the list stays empty.
		if (GetData.current_file.equals("")){
		   if (fileNames.size() > 0) {
              GetData.current_file = fileNames.get(0);
              GetData.read_bacnet_objects(GetData.current_file);
		   }
		}else{
		   GetData.read_bacnet_objects(GetData.current_file);
		}
		
		get_object_types();
		
		// Get data and exit
		acceptButton = (Button) findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The accept button finishes only when validation succeeded.
				get_data();
				// Any nonzero error_data has already shown a toast, so the screen stays open for
				// correction.
				if (error_data == 0) {
					accepted_value = true;
		            finish();
				}
			}
		});
		
		// clear the variable and return to main screen
		clearButton = (Button) findViewById(R.id.clearButton);			
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blanks the object, or a newly created one, with apdu 1024 and unit 0x5f, then
				// reports it as accepted, so the caller receives an empty definition instead of
				// nothing.
				if (current_device_object == null){
					current_device_object = new Bacnet_GCOP.tdevice_objects();
					current_device_object.objident = new byte[4];
				}
				current_device_object.bac_add = "";
				current_device_object.objint = 0;
				current_device_object.namevar = "";
				current_device_object.objtype = 0;
				current_device_object.objident[0] = 0;
				current_device_object.objident[1] = 0;
				current_device_object.objident[2] = 0;
				current_device_object.objident[3] = 0;
				current_device_object.Devport = 0;
			    current_device_object.values = 0;
			    current_device_object.dlen = 0;
			    current_device_object.dnet = 0;
			    current_device_object.dadr = 0;
			    current_device_object.apdu = 1024;
			    current_device_object.unit = 0x5f;
			    accepted_value = true;
	            finish();
			}
		});
		
		// return to main menu without a selected variable 
		button_discoverVD = (ImageButton) findViewById(R.id.button_discoverVD);
		button_discoverVD.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            finish();
			}
		});
			
		// call data editor
		dataButton = (Button) findViewById(R.id.dataButton);		
		dataButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iData = new Intent(context,GetData.class);
                startActivity(iData);
			}
		});
		
		resetPriority = (Button) findViewById(R.id.resetPriority);			
		resetPriority.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs on current_device_object as it stands, without calling get_data first, so
				// it uses the object filled by an earlier get_data or by the caller.
				actionbutton = 5;
				start_get_value_control();
			}
		});
		
		valueSet = (Button) findViewById(R.id.valueSet);			
		valueSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is parsed only after the form is valid; an unparsable value shows a
				// toast and starts no thread.
				get_data();
				if (error_data == 0) {
					try {
						float ff = Float.parseFloat(textValue.getText().toString().trim());
						writevalue  = (ff);
					} catch (NumberFormatException e) {
						Toast.makeText(context, "Invalid  Value...",Toast.LENGTH_LONG).show();
						return;
			        }
					actionbutton = 1;
					start_get_value_control();
				}
			}
		});
		
		valueButton = (Button) findViewById(R.id.valueButton);			
		valueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				get_data();
				if (error_data == 0) {
					actionbutton = 0;
					start_get_value_control();
				}
			}
		});	
	}
	
	/**
	 * Resets the form to its empty state, with instance 0 and apdu 1024; the type spinner is left
	 * as it is.
	 */
	void clear_variables(){
		textIP.setText("");
		apdu = 1024;
		editIntance.setText("0");
		editName.setText("");
		checkBox.setChecked(false);
		editNetwork.setText("");
		textAddress.setText("");
	}
	
	void update_variable(Bacnet_GCOP.tdevice_objects d_o){
		textIP.setText(d_o.bac_add);
		apdu = d_o.apdu; 
		units = d_o.unit;
	    editIntance.setText(Integer.toString(d_o.objint));
		editName.setText(d_o.namevar);	
		// A positive dlen means the object is reached through a router. The address byte is masked
		// so that a stored (byte)200, which is -56, is shown as 200.
		if (d_o.dlen > 0 ) {
			checkBox.setChecked(true);
			editNetwork.setText(Integer.toString(d_o.dnet));
			textAddress.setText(Integer.toString(d_o.dadr&0xFF));
		} else {
			checkBox.setChecked(false);
			editNetwork.setText("");
			textAddress.setText("");
		}
	}
	
	
	/**
	 * Copies the form into current_device_object, creating it on first use with the device's apdu.
	 * Fields checked before a failure are already written, e.g. a bad network number leaves
	 * bac_add and objint updated and dlen set to 0.
	 */
	void get_data(){
		error_data = 0;
		
		if (current_device_object == null){
			current_device_object = new Bacnet_GCOP.tdevice_objects();
			current_device_object.objident = new byte[4];
			apdu = Bacnet_GCOP.bn_Device.apdu;
		}
	
		int nn;
		String ipa = textIP.getText().toString().trim();
		
		if (ipa.equals("")){
			error_data = 1;
			Toast.makeText(context, "The variable must be defined...",Toast.LENGTH_LONG).show();
		}else if (!GetData.check_IP(ipa)){
			error_data = 2;
			Toast.makeText(context, "The IP address is incorrect...",Toast.LENGTH_LONG).show();
		}else{
			current_device_object.bac_add = ipa;
		    try {
		      nn = Integer.parseInt(editIntance.getText().toString());
		      if (nn < 0) {
			     Toast.makeText(context, "Invalid Instance Value...",Toast.LENGTH_LONG).show();
			     error_data = 3;
			     return;
		      } 
		      current_device_object.objint = nn;
		  } catch (NumberFormatException e) {
              error_data = 4;
		      Toast.makeText(context, "Invalid Instance Value...",Toast.LENGTH_LONG).show();
		      return;
		  }

		  // Routing needs both a non-negative network number and an address from 0 to 255; dlen
		  // becomes 1 only when both pass.
		  if (checkBox.isChecked()) {   
	    		    if (editNetwork.getText().toString().trim().equals("")) {
					   error_data = 5;
					   current_device_object.dlen = 0;
					   Toast.makeText(context, "The Network Number must be defined...",Toast.LENGTH_LONG).show();
				       return;
			       }
		    	   try {
			              nn = Integer.parseInt(editNetwork.getText().toString());
			              if (nn < 0) {
			    		      Toast.makeText(context, "Invalid Network Number Value...",Toast.LENGTH_LONG).show();
			    		      current_device_object.dlen = 0;
			    		      error_data = 6;
			    		      return;
			              }
			              current_device_object.dnet = nn;
			          } catch (NumberFormatException e) {
			        	  error_data = 7;
						  current_device_object.dlen = 0;
			        	  Toast.makeText(context, "Invalid Network Number Value...",Toast.LENGTH_LONG).show();
					      return;
			          }  
				    //------------------------------------------
			       if (textAddress.getText().toString().trim().equals("")) {
					   error_data = 8;
					   current_device_object.dlen = 0;
					   Toast.makeText(context, "The Router Destination Address must be defined...",Toast.LENGTH_LONG).show();
					   return;
				   }
		    	   try {
			              // Addresses 0 to 255 are accepted and stored as one byte; other values are
			              // rejected just below.
			              int bb = Integer.parseInt(textAddress.getText().toString());
			              if (bb < 0 || bb > 255) {
			            	  Toast.makeText(context, "Invalid Router Destination Address Value...",Toast.LENGTH_LONG).show();
			            	  current_device_object.dlen = 0;
							  error_data = 9;
			            	  return;
			              }
			              current_device_object.dadr = (byte) bb;
			          } catch (NumberFormatException e) {
			        	  error_data = 10;
							  current_device_object.dlen = 0;
			        	  Toast.makeText(context, "Invalid Router Destination Address Value...",Toast.LENGTH_LONG).show();
						  return;
			          }
		    	   current_device_object.dlen = 1;
		} else {
			current_device_object.dlen = 0;
		    current_device_object.dnet = 0;
		    current_device_object.dadr = 0;
		}
		
		current_device_object.namevar = editName.getText().toString(); 
		current_device_object.objtype = current_type;	
		current_device_object.apdu = apdu;
		current_device_object.unit = units;
		
		// === BACNET ===
        // object identifier: 10-bit type and 22-bit instance, most significant byte first
		current_device_object.objident[0]=(byte) (current_type>>2);
		current_device_object.objident[1]=(byte)(((current_type&(0x03))<<6) +(current_device_object.objint>>16));
		current_device_object.objident[2]=(byte) ((current_device_object.objint&0xFF00)>>8);
		current_device_object.objident[3]=(byte) (current_device_object.objint&0xFF);
		
		current_device_object.Devport = Bacnet_GCOP.BacnetPort;
	    current_device_object.values = 0;
		
		}
	}
	
	/**
	 * Static so the spinner listeners and onResume can call it. It clears the list and refreshes
	 * the adapter first, so the list shows empty when the device has no objects or an exception is
	 * swallowed.
	 */
	static void get_object_types(){
		try{
			
		    device_objects_data_list.clear();
		    adapter.notifyDataSetChanged();
		    deviceName.setText("Device Name: " + Bacnet_GCOP.bn_Device.Devname);
		    priorUsed.setText(" ");

			int p = Bacnet_GCOP.bn_Device.lbn_object.size();
		
			Bacnet_GCOP.tdevice_objects d_o;
			// Only objects of the selected type from the loaded device are listed; with an empty
			// device list, the adapter shows the cleared list.
			if (p > 0) { // if list not empty
				for (int i = 0; i < p; i++) {
			       d_o = Bacnet_GCOP.bn_Device.lbn_object.get(i);
					if (d_o.objtype == current_type){
		               device_objects_data_list.add(d_o);
					}
			    }
				adapter.notifyDataSetChanged();
				
				// The toast also requires first_time to be false on entry.
				if (device_objects_data_list.size() == 0 && !first_time){
					first_time = false;
					Toast.makeText(context, "No variables of type " + current_type_string + "were found",Toast.LENGTH_SHORT).show();
				}
			}
		}catch (RuntimeException e){}
	}
	
	@Override
	public void onBackPressed() {
		// back button is disabled
		Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	} 
	
	/**
	 * Lists the plain files in the BACnet data folder, strips everything from the first dot, e.g.
	 * "unit1.csv" becomes "unit1", and leaves out "devices". A name that starts with a dot is kept
	 * whole. If listFiles returns null, the loop throws, the catch swallows it, and the list stays
	 * cleared.
	 */
	public static void get_files(){
		try{
			fileNames.clear();

		   File[] files = Bacnet_GCOP.FILE_BACNETDATA.listFiles();
	 	   for (File f : files) {
			   if (!f.isDirectory()) {
				   String temp = f.getName();
				   int p = temp.indexOf(".");
				   if (p > 0){
					  temp = temp.substring(0,p);
				   }
				   if (!temp.equals("devices")){
		              fileNames.add(temp);
				   }
			   }
		   }
		}catch (RuntimeException e){}
	}
	
	/**
	 * Builds the nine types offered in the spinner. The codes skip from 5 to 13 and from 14 to 19,
	 * which is why positions and codes differ from index 6 on. The selection is reset to Analog -
	 * Input.
	 */
	void create_types(){
		try{
			
			typeNames.clear();
			
			for (int i = 0; i < 9; i++){
				object_types[i] = new tobject_types();
			}
		
			
			object_types[0].objtype = 0;
			object_types[0].typename = "Analog - Input";
			
			object_types[1].objtype = 1;
			object_types[1].typename = "Analog - Output";
			
			object_types[2].objtype = 2;
			object_types[2].typename = "Analog - Value";
			
			object_types[3].objtype = 3;
			object_types[3].typename = "Binary - Input";
			
			object_types[4].objtype = 4;
			object_types[4].typename = "Binary - Output";
			
			object_types[5].objtype = 5;
			object_types[5].typename = "Binary - Value";
			
			object_types[6].objtype = 13;
			object_types[6].typename = "Multi-state Input";
			
			object_types[7].objtype = 14;
			object_types[7].typename = "Multi-state Output";
			
			object_types[8].objtype = 19;
			object_types[8].typename = "Multi-state Value";
			
			for (int i = 0; i < 9; i++){
  	            typeNames.add(object_types[i].typename);
			}
			
		    current_type = 0;
		    current_type_string = "Analog - Input";
		}catch(RuntimeException e){}
	}
	
	/**
	 * Both adapters wrap the static lists themselves, so later changes to fileNames or typeNames
	 * appear after notifyDataSetChanged.
	 */
	void add_spinner(){
	  // select the data file
     adapter_stream = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item, fileNames);
	 adapter_stream.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 selectedFile.setAdapter(adapter_stream);


	 // select the object type
	 ArrayAdapter<String> adapter_stream2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typeNames);
	 adapter_stream2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 selectedType.setAdapter(adapter_stream2);
	}
	
	/**
	 * Looks the code up in object_types and moves the spinner to its position; an unknown code
	 * leaves both current_type and the spinner unchanged.
	 */
	public static void set_position_type(int t){
		
		try{
		  for (int i = 0; i < 9; i++){
			  if (object_types[i].objtype == t){
			      current_type = t;
				  selectedType.setSelection(i);
				  break;
			  }
		  }
		}catch (RuntimeException e){}
	}
	
	/**
	 * Matches the name exactly against fileNames; a name not in the list leaves the selection
	 * where it is.
	 */
	public static void set_position_file(String f){
		try{
			for (int i = 0; i < fileNames.size(); i++){
				if (fileNames.get(i).equals(f)){
					selectedFile.setSelection(i);
					break;
				}
			}
		}catch(RuntimeException e){}
	}
	
	@Override
	protected void onResume() {
		super.onResume();   
		get_files();
		adapter_stream.notifyDataSetChanged();
		set_position_file(GetData.current_file);
		get_object_types();
	}

	//========= threading for updating variables ==========

    public void start_get_value_control() {
		try {
			Thread get_values = new get_value_Thread();
			get_values.start();
		} catch (IllegalArgumentException e1) {
		} catch (SecurityException e1) {
		} catch (IllegalStateException e1) {
		} catch (Exception e1) {
		}
	}

	public class get_value_Thread extends Thread {
		public void run() {
			try {

				// Every branch works on current_device_object, which get_data or the caller must
				// have filled; any exception skips the post, so no result and no error toast
				// appear.
				if (actionbutton == 0) { // update variable
					current_device_object.values = Bacnet_GCOP.get_values(current_device_object);

				}else if (actionbutton == 5){ // release overridden priorities
					
					// Copies the target's address fields into the shared obj_data and publishes it
					// as Bacnet_GCOP.object_data, which the priority calls below then read.
					for (int i = 0; i < 4; i++){
						obj_data.objident[i] = current_device_object.objident[i];
					}
					obj_data.bac_add = current_device_object.bac_add;
					obj_data.objtype = current_device_object.objtype;
					obj_data.dnet = current_device_object.dnet;
					obj_data.dlen = current_device_object.dlen;
					obj_data.dadr = current_device_object.dadr;
					obj_data.apdu = current_device_object.apdu;
					Bacnet_GCOP.object_data = obj_data;

					
							// Tries priorities from 1 up to, but not including,
							// Bacnet_GCOP.write_priority, and stops at the first call that returns
							// a positive result.
							for (byte p = 1; p < Bacnet_GCOP.write_priority; p++) {
								if (Bacnet_GCOP.set_null_priority(p)  > 0)
									break;
							}
			    }else if (actionbutton == 1){ // overridding priority
			    	
			    	for (int i = 0; i < 4; i++){
						obj_data.objident[i] = current_device_object.objident[i];
					}
					obj_data.bac_add = current_device_object.bac_add;
					obj_data.value_write = writevalue; 
					obj_data.objtype = current_device_object.objtype;
					obj_data.dnet = current_device_object.dnet;
					obj_data.dlen = current_device_object.dlen;
					obj_data.dadr = current_device_object.dadr;
					obj_data.apdu = current_device_object.apdu;
					obj_data.unit = current_device_object.unit;
					Bacnet_GCOP.object_data = obj_data;
					
				    // The type code picks the encoding: codes 0 to 2 use the analog writer, 3 to 5
				    // the binary one, and 13, 14 and 19 the unsigned one, matching the codes in
				    // object_types.
				    switch (Bacnet_GCOP.object_data.objtype) {
				        case 0: case 1: case 2:
			              Bacnet_GCOP.set_analog_value(writevalue);
				            break;
				        case 3: case 4: case 5:
				     	  Bacnet_GCOP.set_binary_value(writevalue);
				   	      break;
				        case 13: case 14: case 19:
				     	  Bacnet_GCOP.set_unsigned_value(writevalue);
				   		  break;
				     }
				    
				    // The reported priority is kept in lowest for mUpdateValue to show.
				    lowest = Bacnet_GCOP.lowest_priority_used(current_device_object);
				    
			    }	
				
				mHandler.post(mUpdateValue);
				
			} catch (IllegalArgumentException e1) {
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Runs on the UI thread after the worker finishes. It shows a toast when Bacnet_GCOP.ErrorBN
	 * is set, and otherwise updates the display for the same actionbutton the worker used.
	 */
	final Runnable mUpdateValue = new Runnable() {
		public void run() {

			try{
			
			if (Bacnet_GCOP.ErrorBN) {
				Toast.makeText(context, "COMM ERROR ...",Toast.LENGTH_LONG).show();
			} else {
				if (actionbutton == 0) {
					// Locale.US keeps a dot as the decimal mark, and the width is 7, e.g. 21.5 is
					// shown as "  21.50".
					textValue.setText(String.format(Locale.US, "%7.02f",current_device_object.values));
				}else if (actionbutton == 1) {
				    priorUsed.setText(" Write priority used: " + lowest);
					textValue.setText(String.format(Locale.US, "%7.02f",writevalue));
			    }else if (actionbutton == 5){
					priorUsed.setText(" ");
			    	Toast.makeText(context, "Priorities successfully reset ...",Toast.LENGTH_LONG).show();
			    }
			}

			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * One entry of the type spinner, pairing a BACnet type code with its display name.
	 */
	public static class tobject_types {
		public int objtype;
		public String typename;
	}

}
