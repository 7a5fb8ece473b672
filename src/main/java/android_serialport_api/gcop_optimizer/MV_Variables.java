/*
 * Android screen for editing the M&V meter settings: eight meters, each with a consumption source
 * and a demand source, plus one shared max-demand source. onCreate calls init_data to copy the
 * live SerialModbus values into the static *_tem staging fields, shows them, and uses a spinner to
 * choose which meter's slot the controls edit. The three "set" buttons load one source into
 * Variable_Definition.current_device_object and start Variable_Definition for a result;
 * onActivityResult copies an accepted result back into staging. Saving runs get_data to parse the
 * text fields into staging, then save_config_meter copies staging into SerialModbus and calls
 * write_modbus. The salvar flag marks unsaved edits so the exit button can ask before leaving.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MV_Variables extends Activity {
	
	/**
	 * Set to this activity in onCreate; used for the toasts and the Intents that start
	 * Variable_Definition.
	 */
	static Context cxt;
	
	/**
	 * These request codes tell onActivityResult which source (consumption, demand or max demand)
	 * the returned Variable_Definition result belongs to.
	 */
	private static final int REQUEST_CODE_KWH = 20;
	private static final int REQUEST_CODE_KW = 21;
	private static final int REQUEST_CODE_DM = 22;
	
	public ImageButton button_discoverMV;
	
	EditText consMult;
	EditText demMult;
	EditText maxCons;
	EditText resetDay;
	EditText alarmLimit;
	EditText demPeriod;
	ToggleButton enaCalc;
	TextView cons1;
	TextView cons2;
	EditText param;
	TextView maxdem;
	Spinner selectedMeter;
	InputMethodManager imm;
	LinearLayout hideKey1;
	TextView hideKey2;
	
	Button saveButton;
	Button setvar1;
	Button setvar2;
	Button setmaxdem;
	
	static List<String> li;
	/**
	 * Index 0..7 of the meter the controls currently edit; it equals the spinner position. It is
	 * static, so the last chosen meter is selected again the next time the screen is created.
	 */
	static int current_meter = 0;
	/**
	 * True while there are unsaved edits. Tapping an input field, changing the toggle or accepting
	 * a Variable_Definition result sets it; onCreate and save_config_meter clear it.
	 */
	static boolean salvar = false;  
	AlertDialog.Builder builder1;
	
	// temp variables for general configuration
	public static boolean[] meter_defined_tem = new boolean[8];
	/**
	 * Staging copies of the SerialModbus meter arrays, indexed by meter 0..7; edits change only
	 * these until save_config_meter copies them back.
	 */
	static String[] ip_add_kwh_tem = new String[8];
	static String[] ip_add_kw_tem = new String[8];  
	/**
	 * Length-prefixed names: byte 0 holds the character count (at most 30) and bytes 1..30 hold
	 * the characters, so "kWh1" is stored as {4,'k','W','h','1',...}.
	 */
	static byte[][] objname_kwh_tem = new byte[8][31];			// Kwh object name
	/**
	 * Four identifier bytes; the set-button handlers build objint from bytes 1 to 3 only.
	 */
	static byte[][] objident_kwh_tem = new byte[8][4];		// Kwh object identifier
	static byte[] enabled_kw_tem = new byte[8];
	/**
	 * The 1.0 defaults apply only until init_data overwrites every slot from SerialModbus.
	 */
	static float[] mult_cons_tem = {1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F};									// Multiplier for consumption
	static float[] mult_demand_tem = {1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F};								// Multipliwe for demand
	static float[] max_consumo_tem = new float[8];									// Maximum consumption
	static int[] objtype_kwh_tem = new int[8];
	static int[] Devport_kwh_tem = new int[8];
	public static int[] dnet_kwh_tem = new int[8];
	public static byte[] dlen_kwh_tem = new byte[8];
	public static int[] apdu_kwh_tem = new int[8];
	public static byte[] dadr_kwh_tem = new byte[8]; 
	static byte[] prot_kwh_tem = new byte[8];
	static int[] objtype_kw_tem = new int[8];
	static int[] Devport_kw_tem = new int[8];
	public static int[] dnet_kw_tem = new int[8];
	public static byte[] dlen_kw_tem = new byte[8];
	public static int[] apdu_kw_tem = new int[8];
	public static byte[] dadr_kw_tem = new byte[8]; 
	static byte[] prot_kw_tem = new byte[8];
	static byte[][] objname_kw_tem = new byte[8][31];	// Demand Kwh object name
	static byte[][] objident_kw_tem = new byte[8][4];	// Demand Kwh object identifier
	static boolean[] isdemand_tem = {false,false,false,false,false,false,false,false};	
	/**
	 * The dm_ fields describe a single max-demand source shared by all eight meters, so switching
	 * meters does not change them.
	 */
	static String dm_ip_add_kw_tem;
	public static int dm_dnet_kw_tem;
	public static byte dm_dlen_kw_tem;
	public static int dm_apdu_kw_tem;
	public static byte dm_dadr_kw_tem; 
	/**
	 * Unlike the other staging fields, this one is per instance. save_config_meter does not read
	 * it; it derives SerialModbus.dm_defined from whether the address string is empty.
	 */
	boolean dm_defined_tem = false;
	static byte dm_prot_kw_tem;
    static int dm_Devport_kw_tem;
    static int dm_objtype_kw_tem;
	static byte[] dm_objname_kw_tem = new byte[31];// Max Demand Kwh object name
	static byte[] dm_objident_kw_tem = new byte[4];// Max Demand Kwh object identifier
	/**
	 * These initial values last only until init_data copies the live settings.
	 */
	static byte dm_enabled_kw_tem = 1;      // enable simulated max dem sensor 
	static byte dm_reset_day_tem = 1;           // Max demand kwh day in the month for re-calculation
	static byte dm_tcalc_tem = 1;             // enable max dem calculation
	static int maxdem_period_tem = 15;        // Max Demand Period
	static float demand_limit_tem = 0;        // Max Demand Limit

	
    /**
     * Builds the screen, wires every listener, then loads and displays the staged data; the
     * confirm dialog is built last and is used only by the exit button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so these calls keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
        setContentView(R.layout.mv_varibles);
        
        // The keyboard starts hidden; the two hideKey views and the keyboard icon toggle it on
        // demand.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
		// cxt.INPUT_METHOD_SERVICE resolves to the static constant Context.INPUT_METHOD_SERVICE,
		// so it works even though cxt is assigned only further down.
		imm = (InputMethodManager) getSystemService(cxt.INPUT_METHOD_SERVICE);  
		
		
	    hideKey1 = (LinearLayout) findViewById(R.id.hideKey_m1);
	    Optimizer.time_var_setup=0; 
	    hideKey1.setOnClickListener(new OnClickListener() {  
		 public void onClick(View v) {
		  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		 }
		});

	    hideKey2 = (TextView) findViewById(R.id.hideKey_m2);  
		hideKey2.setOnClickListener(new OnClickListener() {   
		 public void onClick(View v) {
		  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		 }
		});
		
		ImageView keyboardcontrol1 = (ImageView) findViewById(R.id.keyboardcontrol4);
		keyboardcontrol1.setOnClickListener(new OnClickListener() {
		 public void onClick(View v) {
		  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		 }
		});
        
        cxt = this;
        // Each opening of the screen starts with no pending changes.
        salvar = false;
        
        button_discoverMV = (ImageButton) findViewById(R.id.button_discoverMV);      
        button_discoverMV.setOnClickListener(new OnClickListener() {	
    		public void onClick(View v) {
    			
    			// With unsaved edits, the exit button shows the save prompt instead of leaving.
    			// builder1 exists by the time of any click because onCreate finishes before click
    			// events arrive.
    			if (salvar)
    				builder1.show();
    			else
    				finish();
    		}
    	});  
        
        saveButton = (Button) findViewById(R.id.saveConfigMV);
        saveButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// get_data returns 0 only if every field parsed; otherwise it has already shown a
				// toast and nothing is written to SerialModbus.
				if (get_data() == 0)
					save_config_meter();
			}
        	
        });

        cons1 = (TextView) findViewById(R.id.cons1);
        setvar1 = (Button) findViewById(R.id.setvar1);
        setvar1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Preloads the shared editing object with the current meter's consumption source,
				// so Variable_Definition opens showing the existing choice.
				Variable_Definition.current_device_object.bac_add = ip_add_kwh_tem[current_meter];
				
				String s = "";  
				int k;			
				// Decodes the length-prefixed name: byte 0 gives the count, and the characters
				// start at index 1.
				for (k = 0; k < objname_kwh_tem[current_meter][0]; k++) {
					s += (char) objname_kwh_tem[current_meter][k+1];
				}			
				Variable_Definition.current_device_object.namevar = s;
	
				for (k = 0; k < 4; k++) {
					Variable_Definition.current_device_object.objident[k] = objident_kwh_tem[current_meter][k];
				}
				
				// objint combines the low 6 bits of byte 1 with bytes 2 and 3. For example, bytes
				// {?,0x41,0x02,0x03} give (0x01<<16)+(0x02<<8)+0x03 = 66051.
				Variable_Definition.current_device_object.objint = ((Variable_Definition.current_device_object.objident[1]& 0x3f) << 16)
				       + ((Variable_Definition.current_device_object.objident[2]& 0xff) << 8)
				       + (Variable_Definition.current_device_object.objident[3]& 0xff);
				
				Variable_Definition.current_device_object.Devport = Devport_kwh_tem[current_meter];
				Variable_Definition.current_device_object.objtype = objtype_kwh_tem[current_meter];
				Variable_Definition.current_device_object.dadr=dadr_kwh_tem[current_meter];
				Variable_Definition.current_device_object.dlen=dlen_kwh_tem[current_meter];
			    Variable_Definition.current_device_object.dnet=dnet_kwh_tem[current_meter];
			    Variable_Definition.current_device_object.apdu=apdu_kwh_tem[current_meter];

				Intent intent = new Intent(cxt, Variable_Definition.class);
				startActivityForResult(intent, REQUEST_CODE_KWH);  
			}
        	
        });
        
        cons2 = (TextView) findViewById(R.id.cons2);
        setvar2 = (Button) findViewById(R.id.setvar2);
        setvar2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Same preload as the consumption button, but from the demand (kw) arrays of the
				// current meter.
				Variable_Definition.current_device_object.bac_add = ip_add_kw_tem[current_meter];
				
				String s = "";  
				int k;			
				for (k = 0; k < objname_kw_tem[current_meter][0]; k++) {
					s += (char) objname_kw_tem[current_meter][k+1];
				}			
				Variable_Definition.current_device_object.namevar = s;
	
				for (k = 0; k < 4; k++) {
					Variable_Definition.current_device_object.objident[k] = objident_kw_tem[current_meter][k];
				}
				
				Variable_Definition.current_device_object.objint = ((Variable_Definition.current_device_object.objident[1]& 0x3f) << 16)
				       + ((Variable_Definition.current_device_object.objident[2]& 0xff) << 8)
				       + (Variable_Definition.current_device_object.objident[3]& 0xff);
				
				Variable_Definition.current_device_object.Devport = Devport_kw_tem[current_meter];
				Variable_Definition.current_device_object.objtype = objtype_kw_tem[current_meter];
				Variable_Definition.current_device_object.dadr=dadr_kw_tem[current_meter];
				Variable_Definition.current_device_object.dlen=dlen_kw_tem[current_meter];
			    Variable_Definition.current_device_object.dnet=dnet_kw_tem[current_meter];
			    Variable_Definition.current_device_object.apdu=apdu_kw_tem[current_meter];

				Intent intent = new Intent(cxt, Variable_Definition.class);
				startActivityForResult(intent, REQUEST_CODE_KW);
			}
        	
        });

        maxdem = (TextView) findViewById(R.id.maxdem);
        setmaxdem = (Button) findViewById(R.id.setmaxdem);
        setmaxdem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Preloads the single max-demand source, which does not depend on current_meter.
				Variable_Definition.current_device_object.bac_add = dm_ip_add_kw_tem;
				
				String s = "";  
				int k;			
				for (k = 0; k < dm_objname_kw_tem[0]; k++) {
					s += (char) dm_objname_kw_tem[k+1];
				}			
				Variable_Definition.current_device_object.namevar = s;
	
				for (k = 0; k < 4; k++) {
					Variable_Definition.current_device_object.objident[k] = dm_objident_kw_tem[k];
				}
				
				Variable_Definition.current_device_object.objint = ((Variable_Definition.current_device_object.objident[1]& 0x3f) << 16)
				       + ((Variable_Definition.current_device_object.objident[2]& 0xff) << 8)
				       + (Variable_Definition.current_device_object.objident[3]& 0xff);
				
				Variable_Definition.current_device_object.Devport = dm_Devport_kw_tem;
				Variable_Definition.current_device_object.objtype = dm_objtype_kw_tem;
				Variable_Definition.current_device_object.dadr=dm_dadr_kw_tem;
				Variable_Definition.current_device_object.dlen=dm_dlen_kw_tem;
			    Variable_Definition.current_device_object.dnet=dm_dnet_kw_tem;
			    Variable_Definition.current_device_object.apdu=dm_apdu_kw_tem;

				Intent intent = new Intent(cxt, Variable_Definition.class);
				startActivityForResult(intent, REQUEST_CODE_DM);
			}
        	
        });
        
        resetDay = (EditText) findViewById(R.id.resetDay);
        // Only tapping the field marks the data as changed; the typed value itself is read later
        // by get_data.
        resetDay.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        		
        alarmLimit = (EditText) findViewById(R.id.alarmLimit);
        alarmLimit.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        	        
        demPeriod = (EditText) findViewById(R.id.demPeriod);
        demPeriod.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        
        enaCalc = (ToggleButton) findViewById(R.id.enaCalc);
        enaCalc.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        		// The toggle writes dm_tcalc_tem at once, so it does not go through get_data; 1
        		// means calculation on and 0 means off.
        		if (enaCalc.isChecked())
        			dm_tcalc_tem = 1;
        		else
        			dm_tcalc_tem = 0;
        		salvar = true;
        	}
        });
        
        consMult = (EditText) findViewById(R.id.consMult);
        consMult.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        
        demMult = (EditText) findViewById(R.id.demMult);
        demMult.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        maxCons = (EditText) findViewById(R.id.maxCons);
        maxCons.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v) {
        	  salvar = true;
        	}
        });
        
        
        // Eight fixed labels; a label's list position is the meter index stored in current_meter.
        li = new ArrayList<String>();
        li.add("Meter 1");
        li.add("Meter 2");
        li.add("Meter 3");
        li.add("Meter 4");
        li.add("Meter 5");
        li.add("Meter 6");
        li.add("Meter 7");
        li.add("Meter 8");

        selectedMeter = (Spinner) findViewById(R.id.selectedMeter);
        add_spinner();
        selectedMeter.setSelection(current_meter);
        selectedMeter.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int pos, long id) {
            	// Switching meters refills the text fields from the newly chosen meter's staging
            	// slot. Values typed for the previous meter that were not saved are not parsed
            	// into staging, because get_data runs only on save.
            	current_meter = pos;
             	update_data_meter();
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });
                 
        // init_data must fill staging before update_data_display reads it to fill the controls.
        init_data();
        
        update_data_display();
        
        builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Data has not being saved. Do you want to save it?");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// A parse failure closes only the dialog and keeps the activity open, so
                    	// the user can correct the field.
                    	if (get_data() == 0)  {
	                    	save_config_meter();
	                    	dialog.cancel();
	                    	finish();
                    	}
                    	else
                    		dialog.cancel();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    // Leaving without saving keeps the edits only in static staging; the next
                    // onCreate overwrites them from SerialModbus through init_data.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
    }
    
    
    @Override
    public void onBackPressed() {
        
        Toast toast = Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG);
        toast.show();
        
        return;
    }
    
    
    /**
     * Binds the eight meter labels to the spinner with the platform's simple item and drop-down
     * layouts.
     */
    void add_spinner()
	{
		// Creates an ArrayAdapter using the string array and a default spinner interface 
  	  	ArrayAdapter<String> adapter_stream = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, li);
  	  	// Specifies the layout to use when the list of choices appears        
  		adapter_stream.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  		// Applies the adapter to the spinner  
  	  	selectedMeter.setAdapter(adapter_stream);
		
	}
    

    /**
     * Parses the six text fields in order into staging and returns 1 at the first failure (after a
     * toast) or 0 when all succeed. Fields parsed before a failure are already written. The three
     * per-meter values go to the current_meter slot only.
     */
    int get_data()
    {
    	float ff;
    	
    	try {
			// Float.parseFloat ignores leading and trailing whitespace, so the padded text written
			// by update_data_meter, such as "   1.50", parses back to 1.5.
			ff = Float.parseFloat(consMult.getText().toString());
			mult_cons_tem[current_meter] = ff;
    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Consumption Multiplier Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}

    	try {
			ff = Float.parseFloat(demMult.getText().toString());
			mult_demand_tem[current_meter] = ff;
    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Demand Multiplier Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}
    	
    	try {
			ff = Float.parseFloat(maxCons.getText().toString());
			max_consumo_tem[current_meter] = ff;
    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Max Consumption Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}
    	
    	try {
			// Byte.parseByte accepts only -128..127, so an entry such as "200" is reported as an
			// invalid reset day. Only parsing is checked, not whether the day is valid in a month.
			dm_reset_day_tem = Byte.parseByte(resetDay.getText().toString());
    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Reset Day Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}
    	
       	try {
			// Integer.parseInt does not skip spaces, but update_data_display writes this field
			// with Integer.toString, which adds none.
			int t = Integer.parseInt(demPeriod.getText().toString());
			maxdem_period_tem = t;

    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Deman Period Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}

       	try {
       		demand_limit_tem = Float.parseFloat(alarmLimit.getText().toString());
    	}
    	catch(NumberFormatException nfe) {
    		// Handle parse error.
    		Toast toast = Toast.makeText(cxt, "Invalid Alarm Limit Value...", Toast.LENGTH_LONG);
    		toast.show(); 
    		return(1);
    	}
 
    	return(0);
    }
    
    /**
     * Copies every live SerialModbus setting into staging element by element. Later edits to the
     * staging arrays therefore do not touch the live arrays until save_config_meter copies them
     * back.
     */
    void init_data() {

    	for (int i = 0; i < 8; i++) {	//M&V variables
    		meter_defined_tem[i] = SerialModbus.meter_defined[i];      
            ip_add_kwh_tem[i] = SerialModbus.ip_add_kwh[i];  		// Kwh
            ip_add_kw_tem[i] = SerialModbus.ip_add_kw[i];   		// Demand Kwh
    		mult_cons_tem[i] = SerialModbus.mult_cons[i];              // Multiplier for consumption
    		mult_demand_tem[i] = SerialModbus.mult_demand[i];          // Multipliwe for demand
    		max_consumo_tem[i] = SerialModbus.max_consumo[i];          // Maximum consumption
    		Devport_kwh_tem[i] = SerialModbus.Devport_kwh[i];	
    		objtype_kwh_tem[i] = SerialModbus.objtype_kwh[i];	
    		Devport_kw_tem[i] = SerialModbus.Devport_kw[i];	
    		objtype_kw_tem[i] = SerialModbus.objtype_kw[i];

    		dnet_kwh_tem[i] = SerialModbus.dnet_kwh[i];	
    		dlen_kwh_tem[i] = SerialModbus.dlen_kwh[i];	
    		apdu_kwh_tem[i] = SerialModbus.apdu_kwh[i];	
    		dadr_kwh_tem[i] = SerialModbus.dadr_kwh[i];	
    		dnet_kw_tem[i] = SerialModbus.dnet_kw[i];	
    		dlen_kw_tem[i] = SerialModbus.dlen_kw[i];	
    		apdu_kw_tem[i] = SerialModbus.apdu_kw[i];	
    		dadr_kw_tem[i] = SerialModbus.dadr_kw[i];	

    		
    		prot_kwh_tem[i] = SerialModbus.prot_kwh[i];
    		prot_kw_tem[i] = SerialModbus.prot_kw[i];
    		enabled_kw_tem[i] = SerialModbus.enabled_kw[i];
    		isdemand_tem[i] = SerialModbus.isdemand[i];
    		
    		// All 31 name bytes are copied, including the length byte at index 0.
    		for (int j = 0; j < 31; j++) {
    			objname_kwh_tem[i][j] = SerialModbus.objname_kwh[i][j];  
    			objname_kw_tem[i][j] = SerialModbus.objname_kw[i][j]; 
    		}
    		for (int k = 0; k < 4; k++) {
    			objident_kwh_tem[i][k] = SerialModbus.objident_kwh[i][k];  
    			objident_kw_tem[i][k] = SerialModbus.objident_kw[i][k];    			
    		}
    		
    		
    	}  
    	// The max-demand source and the demand calculation settings are single values, copied once
    	// outside the meter loop.
    	dm_defined_tem = SerialModbus.dm_defined;
    	dm_enabled_kw_tem = SerialModbus.dm_enabled_kw;   // enable simulated max dem sensor 
    	dm_prot_kw_tem = SerialModbus.dm_prot_kw ;
    	dm_ip_add_kw_tem = SerialModbus.dm_ip_add_kw;
    	
	    dm_dnet_kw_tem=SerialModbus.dm_dnet_kw;
		dm_dlen_kw_tem =SerialModbus.dm_dlen_kw;
		dm_apdu_kw_tem =SerialModbus.dm_apdu_kw;
		dm_dadr_kw_tem =SerialModbus.dm_dadr_kw;

    	dm_reset_day_tem = SerialModbus.dm_reset_day;                    // Max demand kwh day in the month for re-calculation
    	maxdem_period_tem = SerialModbus.maxdem_period;             // Max Demand Period
    	demand_limit_tem = SerialModbus.demand_limit;                    // Max Demand Limit
    	dm_tcalc_tem = SerialModbus.dm_tcalc;                               // Calculate demand
        dm_Devport_kw_tem = SerialModbus.dm_Devport_kw;
	    dm_objtype_kw_tem = SerialModbus.dm_objtype_kw;
    	
        for (int k = 0; k < 4; k++) {
            dm_objident_kw_tem[k] = SerialModbus.dm_objident_kw[k];
        } 
        for (int j = 0; j < 31; j++) {
            dm_objname_kw_tem[j] = SerialModbus.dm_objname_kw[j];
        } 	
        
    }
    
    /**
     * Fills only the per-meter controls for current_meter. Numbers use Locale.US so the decimal
     * separator is '.', which Float.parseFloat needs; for example, 2.5 becomes "   2.50" with
     * "%7.02f".
     */
    void update_data_meter() {
    	consMult.setText(String.format(Locale.US, "%7.02f", mult_cons_tem[current_meter]));
    	demMult.setText(String.format(Locale.US, "%7.02f", mult_demand_tem[current_meter]));
    	maxCons.setText(String.format(Locale.US, "%7.02f", max_consumo_tem[current_meter]));
    	
		String s = "";  
		int k;			
		for (k = 0; k < objname_kwh_tem[current_meter][0]; k++) {
			s += (char) objname_kwh_tem[current_meter][k+1];
		}
		cons1.setText(s);
		
		s = ""; 		
		// Shows the demand source name with the same length-prefixed decoding as the consumption
		// name.
		for (k = 0; k < objname_kw_tem[current_meter][0]; k++) {
			s += (char) objname_kw_tem[current_meter][k+1];
		}
		cons2.setText(s);
    }
    
    /**
     * Fills the per-meter controls plus the shared max-demand controls; onCreate calls it once
     * after init_data.
     */
    void update_data_display() {
    	// update data for general configuration
    	update_data_meter();

    	resetDay.setText(Integer.toString(dm_reset_day_tem));
    	demPeriod.setText(Integer.toString(maxdem_period_tem));
    	alarmLimit.setText(String.format(Locale.US, "%7.02f", demand_limit_tem));
    	// Any dm_tcalc_tem value other than 1 shows the toggle as off.
    	if (dm_tcalc_tem == 1)
    		enaCalc.setChecked(true);
    	else
    		enaCalc.setChecked(false);
       	
		String s = "";  
		int k;			
		for (k = 0; k < dm_objname_kw_tem[0]; k++) {
			s += (char) dm_objname_kw_tem[k+1];
		}
		maxdem.setText(s);
                
    }
    
    /**
     * Copies all staging values into SerialModbus, derives the defined and enabled flags from
     * whether each address is non-empty, and then persists through write_modbus. Any
     * RuntimeException in between is reported by a toast. salvar is cleared before the copy, so it
     * stays false even when saving fails.
     */
    void save_config_meter()
    {
		
	   	try	{	  
		  salvar = false;
	        for (int i = 0; i < 8; i++) {	//M&V variables
	        	SerialModbus.ip_add_kwh[i] = ip_add_kwh_tem[i];
				// A meter counts as defined only when its consumption address is non-empty,
				// whatever meter_defined_tem holds. A null address throws here and lands in the
				// catch below.
				if (!SerialModbus.ip_add_kwh[i].equals("")) {
					SerialModbus.meter_defined[i] = true;
					// haymodbus_tem is only ever set to true here, when some address is non-empty;
					// this method never sets it back to false.
					Chiller_Variables.haymodbus_tem = true;
				} else
					SerialModbus.meter_defined[i] = false;
	        	SerialModbus.ip_add_kw[i] = ip_add_kw_tem[i];
				// The demand source is enabled exactly when its address is non-empty, so
				// enabled_kw_tem from staging is not copied.
				if (!SerialModbus.ip_add_kw[i].equals("")){
					Chiller_Variables.haymodbus_tem = true;
					SerialModbus.enabled_kw[i] = 1;
				}
				else
					SerialModbus.enabled_kw[i] = 0;
	        	SerialModbus.mult_cons[i] = mult_cons_tem[i];  
	    		SerialModbus.mult_demand[i] = mult_demand_tem[i];  
	    		SerialModbus.max_consumo[i] = max_consumo_tem[i];
	    		SerialModbus.Devport_kwh[i] = Devport_kwh_tem[i];
	    		SerialModbus.objtype_kwh[i] = objtype_kwh_tem[i];
	    		SerialModbus.Devport_kw[i] = Devport_kw_tem[i];
	    		SerialModbus.objtype_kw[i] = objtype_kw_tem[i];
	    		SerialModbus.prot_kwh[i] = prot_kwh_tem[i];
	    		SerialModbus.prot_kw[i] = prot_kw_tem[i];
	    		
	    		SerialModbus.dnet_kwh[i] = dnet_kwh_tem[i];	
	    		SerialModbus.dlen_kwh[i] = dlen_kwh_tem[i];	
	    		SerialModbus.apdu_kwh[i] = apdu_kwh_tem[i];	
	    		SerialModbus.dadr_kwh[i] = dadr_kwh_tem[i];	
	    		SerialModbus.dnet_kw[i] = dnet_kw_tem[i];	
	    		SerialModbus.dlen_kw[i] = dlen_kw_tem[i];	
	    		SerialModbus.apdu_kw[i] = apdu_kw_tem[i];	
	    		SerialModbus.dadr_kw[i] = dadr_kw_tem[i];	
	    		
	    		// isdemand follows the current meter and demand source definitions.
	    		SerialModbus.isdemand[i] = SerialModbus.meter_defined[i] && SerialModbus.enabled_kw[i] > 0;
	    		
	    		for (int j = 0; j < 31; j++) {
	    			SerialModbus.objname_kwh[i][j] = objname_kwh_tem[i][j];  
	    			SerialModbus.objname_kw[i][j] = objname_kw_tem[i][j];   			
	    		}
	    		for (int k = 0; k < 4; k++) {
	    			SerialModbus.objident_kwh[i][k] = objident_kwh_tem[i][k];  
	    			SerialModbus.objident_kw[i][k] = objident_kw_tem[i][k];  
	    		}	    		
	    	}
	        SerialModbus.dm_ip_add_kw = dm_ip_add_kw_tem;	                                  
	    	// The max-demand source is defined exactly when its address is non-empty.
	    	if (!SerialModbus.dm_ip_add_kw.equals("")) {
	    		Chiller_Variables.haymodbus_tem = true;
				SerialModbus.dm_defined = true;
	    	} else
	    		SerialModbus.dm_defined = false;
                      	    	
    	    SerialModbus.dm_dnet_kw = dm_dnet_kw_tem;	
    	    SerialModbus.dm_dlen_kw = dm_dlen_kw_tem;	
    	    SerialModbus.dm_apdu_kw = dm_apdu_kw_tem;
    	    SerialModbus.dm_dadr_kw = dm_dadr_kw_tem;
	        SerialModbus.dm_prot_kw = dm_prot_kw_tem;
	    	SerialModbus.dm_reset_day = dm_reset_day_tem;                    // Max demand kwh day in the month for re-calculation
	    	SerialModbus.maxdem_period = maxdem_period_tem;             // Max Demand Period
	    	SerialModbus.demand_limit = demand_limit_tem;        // Demand Limit
	    	SerialModbus.dm_tcalc = dm_tcalc_tem;                               // enable dem calc
	        SerialModbus.dm_Devport_kw = dm_Devport_kw_tem;
		    SerialModbus.dm_objtype_kw = dm_objtype_kw_tem;

	        for (int k = 0; k < 4; k++) {
	            SerialModbus.dm_objident_kw[k] = dm_objident_kw_tem[k];
	        } 	    	
	        for (int j = 0; j < 31; j++) {
	            SerialModbus.dm_objname_kw[j] = dm_objname_kw_tem[j];
	        } 	
	        // With no max-demand source but calculation enabled, the simulated sensor is enabled
	        // and the demand period and tick counters are reset. A defined source also enables it,
	        // and otherwise it is disabled.
	        if (!SerialModbus.dm_defined && SerialModbus.dm_tcalc != 0) {
	          SerialModbus.dm_enabled_kw = 1;
	          SerialModbus.init_demand_period();
	          SerialModbus.reset_15min();
	          SerialModbus.reset_lastticks();
	        } else if (SerialModbus.dm_defined)
	        	SerialModbus.dm_enabled_kw = 1;
	        else
	        	SerialModbus.dm_enabled_kw = 0;
	                   	
	        // Persisting happens only after every SerialModbus field is updated, so the written
	        // configuration reflects this whole save.
	        SerialModbus.write_modbus(); 
	       	Toast toast = Toast.makeText(cxt, "Configuration file was saved...", Toast.LENGTH_LONG);
	       	toast.show();
	   	}
	   	catch (RuntimeException runt_ex)
	   	{
	 	   Toast toast = Toast.makeText(cxt, "Error saving M&V configuration file...", Toast.LENGTH_LONG);
	 	   toast.show();
	   	}
	   	
    }
    
    
    /**
     * resultCode is ignored; Variable_Definition.accepted_value decides whether the returned
     * object is taken. The flag is cleared at once so that a later return without acceptance is
     * not applied again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
    	if (Variable_Definition.accepted_value) {
    		Variable_Definition.accepted_value = false;   
    		salvar = true;
			if(requestCode == REQUEST_CODE_KWH) {					
				// The address is trimmed, so an address of only spaces counts as empty and leaves
				// the source undefined.
				ip_add_kwh_tem[current_meter] = Variable_Definition.current_device_object.bac_add.trim();				
				int j = Variable_Definition.current_device_object.namevar.length();
				// The name is cut to 30 characters to fit the 31-byte array after the length byte.
				// For example, a 35-character name stores 30 at byte 0 and its first 30
				// characters. Bytes past the new length from a longer old name remain but are
				// hidden by the prefix.
				if (j > 30) j = 30;
				objname_kwh_tem[current_meter][0] = (byte) j;
				for (int i = 0; i < j; i++)
					objname_kwh_tem[current_meter][i+1] = (byte) Variable_Definition.current_device_object.namevar.charAt(i);
				for (int k = 0; k < 4; k++)
					objident_kwh_tem[current_meter][k] = Variable_Definition.current_device_object.objident[k];
				
				Devport_kwh_tem[current_meter] = Variable_Definition.current_device_object.Devport;			
				objtype_kwh_tem[current_meter] = Variable_Definition.current_device_object.objtype;
				
				dadr_kwh_tem[current_meter] = Variable_Definition.current_device_object.dadr;
			    dlen_kwh_tem[current_meter] = Variable_Definition.current_device_object.dlen;
			    dnet_kwh_tem[current_meter] = Variable_Definition.current_device_object.dnet;
				apdu_kwh_tem[current_meter] =  Variable_Definition.current_device_object.apdu;
				
				// A non-empty address marks the meter defined, sets prot to 2 and shows the full,
				// untruncated name; an empty one clears the meter and its label.
				if ((ip_add_kwh_tem[current_meter].equals("")) == false) {
					meter_defined_tem[current_meter] = true;
					prot_kwh_tem[current_meter] = 2;
					cons1.setText(Variable_Definition.current_device_object.namevar);
				} 
				else {
					meter_defined_tem[current_meter] = false;
					cons1.setText("");
				}
			} else if (requestCode == REQUEST_CODE_KW) {	
				ip_add_kw_tem[current_meter] = Variable_Definition.current_device_object.bac_add.trim();				
				int j = Variable_Definition.current_device_object.namevar.length();
				if (j > 30) j = 30;
				objname_kw_tem[current_meter][0] = (byte) j;
				for (int i = 0; i < j; i++)
					objname_kw_tem[current_meter][i+1] = (byte) Variable_Definition.current_device_object.namevar.charAt(i);
				for (int k = 0; k < 4; k++)
					objident_kw_tem[current_meter][k] = Variable_Definition.current_device_object.objident[k];
				Devport_kw_tem[current_meter] =  Variable_Definition.current_device_object.Devport;			
				objtype_kw_tem[current_meter] = Variable_Definition.current_device_object.objtype;
				
				dadr_kw_tem[current_meter] = Variable_Definition.current_device_object.dadr;
			    dlen_kw_tem[current_meter] = Variable_Definition.current_device_object.dlen;
			    dnet_kw_tem[current_meter] = Variable_Definition.current_device_object.dnet;
				apdu_kw_tem[current_meter] =  Variable_Definition.current_device_object.apdu;
				
				// For the demand source, a non-empty address sets prot to 2 and marks the source
				// enabled and as demand; save_config_meter recomputes both flags from the
				// addresses anyway.
				if ((ip_add_kw_tem[current_meter].equals("")) == false) {
					prot_kw_tem[current_meter] = 2;
					enabled_kw_tem[current_meter] = 1;
					isdemand_tem[current_meter] = true;
					cons2.setText(Variable_Definition.current_device_object.namevar);
				} 
				else {
					enabled_kw_tem[current_meter] = 0;
					isdemand_tem[current_meter] = false;
					cons2.setText("");
				}
			} else if(requestCode == REQUEST_CODE_DM) {					
				// The max-demand result fills the single dm_ fields and ignores current_meter.
				dm_ip_add_kw_tem = Variable_Definition.current_device_object.bac_add.trim();				
				int j = Variable_Definition.current_device_object.namevar.length();
				if (j > 30) j = 30;
				dm_objname_kw_tem[0] = (byte) j;
				for (int i = 0; i < j; i++)
					dm_objname_kw_tem[i+1] = (byte) Variable_Definition.current_device_object.namevar.charAt(i);
				for (int k = 0; k < 4; k++)
					dm_objident_kw_tem[k] = Variable_Definition.current_device_object.objident[k];
				
				dm_Devport_kw_tem = Variable_Definition.current_device_object.Devport;			
				dm_objtype_kw_tem = Variable_Definition.current_device_object.objtype;
				
				dm_dadr_kw_tem = Variable_Definition.current_device_object.dadr;
				dm_dlen_kw_tem = Variable_Definition.current_device_object.dlen;
				dm_dnet_kw_tem = Variable_Definition.current_device_object.dnet;
				dm_apdu_kw_tem =  Variable_Definition.current_device_object.apdu;
				
				// A non-empty address marks the max-demand source defined and sets its prot to 2;
				// an empty one only clears the flag and the label.
				if ((dm_ip_add_kw_tem.equals("")) == false) {
					dm_prot_kw_tem = 2;
					dm_defined_tem = true;
					maxdem.setText(Variable_Definition.current_device_object.namevar);
				} 
				else {
					dm_defined_tem = false;
					maxdem.setText("");
				}
			} 
    	}
    }
    
}
