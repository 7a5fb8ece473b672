/*
 * Lets an operator view and edit the app's runtime settings, which live in static fields of
 * Bacnet_GCOP and SerialModbus and in this class's password fields. onCreate copies those statics
 * into the form, and the toggles and the unit spinner write their statics back as soon as they
 * change. The Save button runs save_setup, which parses every text field into the statics and
 * checks that each password pair matches. It then persists part of the values to the
 * "Energy_Settings" preferences through write_settings, calls the BACnet and Modbus writers when
 * their flags are set, and closes the screen. The activity can be left only through its on-screen
 * back button, because the hardware back key is overridden.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SetupApp extends Activity implements AdapterView.OnItemSelectedListener {
	
	static EditText bacnetPort;
	static EditText editWebPeriod;
	static EditText editSamplePeriod;
	static EditText editwritePriority;
	static EditText editCityname;
	static EditText editPassword;
	static EditText editCPassword;
	static EditText editPassword_a;
	static EditText editCPassword_a;
	static EditText editURL;
	static EditText editMeterURL;
	static EditText editUCode;
	static EditText editMeterUCode;
	static EditText editMeterDNumber;
	static Button SaveData;
	public static ImageButton buttonbacksetup;
	static ToggleButton evalMode;
	static ToggleButton setRelinguish;
	/**
	 * Session-wide values shared through statics; onCreate puts password into both its entry and
	 * confirm boxes (and password_a likewise), so an untouched form passes the match checks in
	 * save_setup.
	 */
	public static String password="GMHD";;
	public static String cpassword="GMHD";;
	public static String password_a="adminGMHD";;
	public static String cpassword_a="adminGMHD";;
	/**
	 * Held so the anonymous click listeners can show toasts with this activity as their context.
	 */
	Context cxt;
	Spinner unit_spinner;
	/**
	 * Spinner labels; index 0 means Fahrenheit and index 1 Celsius, the mapping onItemSelected
	 * relies on.
	 */
	List<String> li;
	InputMethodManager imm;
	LinearLayout hideKey3;
	LinearLayout hideKey4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, which Android enforces by
		// throwing otherwise; the screen is fixed to full-screen landscape with the soft keyboard
		// hidden on entry.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_setup_app);	
		
		cxt = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		bacnetPort = (EditText)findViewById(R.id.bacnetPort);
		editURL = (EditText)findViewById(R.id.editURL);
		editUCode = (EditText)findViewById(R.id.editUCode);
		editWebPeriod = (EditText)findViewById(R.id.editWebPeriod);
		editSamplePeriod = (EditText)findViewById(R.id.editSamplePeriod);
		editwritePriority = (EditText)findViewById(R.id.editwritePriority);
		editCityname = (EditText)findViewById(R.id.editCityname);
		editPassword = (EditText)findViewById(R.id.editPassword);		
		editCPassword = (EditText)findViewById(R.id.editCPassword);
		editPassword_a = (EditText)findViewById(R.id.editPassword_a);		
		editCPassword_a = (EditText)findViewById(R.id.editCPassword_a);
		SaveData = (Button)findViewById(R.id.SaveData);
		editMeterURL = (EditText)findViewById(R.id.editMeterURL);
		editMeterUCode = (EditText)findViewById(R.id.editMeterUCode);
		editMeterDNumber = (EditText)findViewById(R.id.editMeterDNumber);
		evalMode = (ToggleButton)findViewById(R.id.evalMode);
		setRelinguish = (ToggleButton)findViewById(R.id.setRelinguish);
		
		// Fill the form from the current statics so that a Save without edits writes back the same
		// values; numbers are shown with toString, so they parse again cleanly in save_setup.
		editURL.setText(Bacnet_GCOP.web_url_chiller);
		editMeterURL.setText(SerialModbus.web_url);
		editUCode.setText(Integer.toString(Bacnet_GCOP.user_id_chiller));
		editMeterUCode.setText(Integer.toString(SerialModbus.user_id));
		editMeterDNumber.setText(Integer.toString(SerialModbus.moxa_id));
		editWebPeriod.setText(Integer.toString(SerialModbus.sample_web));
		editSamplePeriod.setText(Integer.toString(SerialModbus.sample_period));
		bacnetPort.setText(Integer.toString(Bacnet_GCOP.BacnetPort));
		editwritePriority.setText(Byte.toString(Bacnet_GCOP.write_priority));		
		editCityname.setText(Bacnet_GCOP.city);
		editPassword.setText(password);
		editCPassword.setText(password);
		editPassword_a.setText(password_a);
		editCPassword_a.setText(password_a);
		
		unit_spinner = (Spinner) findViewById(R.id.unit_spinner);		
		li = new ArrayList<String>();
		li.clear();
		li.add("Fahrenheit");
		li.add("Celsius");
		// The listener is attached before the selection is set; the selection mirrors
		// isFahrenheit, so the callback it triggers writes back the same flag.
		unit_spinner.setOnItemSelectedListener(this);
		add_spinner();
		if (Bacnet_GCOP.isFahrenheit) {
			unit_spinner.setSelection(0);
		} else {
			unit_spinner.setSelection(1);
		}

		// The toggle is checked only when evaluation equals exactly 1; any other value shows it as
		// off.
		if (Bacnet_GCOP.evaluation==1) {
			evalMode.setChecked(true);
		}else{
			evalMode.setChecked(false);
		}		
		
		if (Bacnet_GCOP.apply_relinguish) {
			setRelinguish.setChecked(true);
		}else{
			setRelinguish.setChecked(false);
		}

		buttonbacksetup = (ImageButton)findViewById(R.id.buttonbacksetup);
		buttonbacksetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});

		evalMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning evaluation on copies the supervisor's three enable flags into
				// Bacnet_GCOP before write_lastvalues runs, while turning it off only sets
				// evaluation to 0. In both cases evaluation_state goes back to 0 before
				// write_evaluation is called.
				if (evalMode.isChecked()) {
					Bacnet_GCOP.evaluation = 1;
					if (Bacnet_GCOP.supervisor.Hab_Control) {
						Bacnet_GCOP.sec_enabed = true;
					}else{
						Bacnet_GCOP.sec_enabed = false;
					}
					if (Bacnet_GCOP.supervisor.Hab_SPV) {
						Bacnet_GCOP.spv_enabed = true;
					}else{
						Bacnet_GCOP.spv_enabed = false;
					}
					if (Bacnet_GCOP.supervisor.enable_limit_capacity) {
						Bacnet_GCOP.caplim_enabed = true;
					}else{
						Bacnet_GCOP.caplim_enabed = false;
					}
					Bacnet_GCOP.write_lastvalues(); 
				}else{
					Bacnet_GCOP.evaluation = 0;
				}
				Bacnet_GCOP.evaluation_state = 0;
				Bacnet_GCOP.write_evaluation();
				Toast.makeText(cxt,"The Evaluation Mode have been updated ", Toast.LENGTH_LONG).show();
			}
		});
		
		setRelinguish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The toggle's state is applied and persisted at once, independent of the Save
				// button.
				Bacnet_GCOP.apply_relinguish = setRelinguish.isChecked();
				write_relingush_settings();
				Toast.makeText(cxt,"The Relinguish Mode have been updated ", Toast.LENGTH_LONG).show();
			}
		});	
		
		SaveData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				save_setup();
			}
		});
				
		hideKey3 = (LinearLayout)findViewById(R.id.hideKey3);
		hideKey3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// toggleSoftInput flips the keyboard's visibility, so tapping these layout areas
				// hides an open keyboard but can also show a closed one.
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
			}
		});
		
		hideKey4 = (LinearLayout)findViewById(R.id.hideKey4);
		hideKey4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
			}
		});
		
	}

	/**
	 * Binds li to the spinner with the platform's stock item layouts; it must run after li is
	 * filled, as onCreate does.
	 */
	void add_spinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, li);		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		unit_spinner.setAdapter(adapter);
	}	
		
	/**
	 * Writes only the relinguish flag; any exception is swallowed, so a failed write gives no
	 * notice.
	 */
	void  write_relingush_settings() {
		try {
			SharedPreferences app_settings = getSharedPreferences("Energy_Settings", 0);
			SharedPreferences.Editor editor = app_settings.edit();
			editor.putBoolean("Relinguish", Bacnet_GCOP.apply_relinguish);
			editor.commit();			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Persists the passwords, write priority, city, BACnet port, units and relinguish flag to
	 * private preferences (mode 0); the URLs, user codes and sampling periods are not stored here.
	 * commit writes synchronously and any exception is discarded.
	 */
	void  write_settings() {
		try {
			SharedPreferences app_settings = getSharedPreferences("Energy_Settings", 0);			
			SharedPreferences.Editor editor = app_settings.edit();
			editor.putString("A1eXl", password);
			editor.putString("WritePriority", Byte.toString(Bacnet_GCOP.write_priority));
			editor.putString("CityName",Bacnet_GCOP.city);
			editor.putString("BacnetPort", Integer.toString(Bacnet_GCOP.BacnetPort));
			editor.putBoolean("Units", Bacnet_GCOP.isFahrenheit);
			editor.putBoolean("Relinguish", Bacnet_GCOP.apply_relinguish);
			editor.putString("A1eX2", password_a);
			editor.commit();	
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each field is parsed straight into its static in form order, so a parse failure part way
	 * through leaves the earlier statics updated while nothing has been persisted or closed.
	 * NumberFormatException extends IllegalArgumentException, so an empty or non-numeric box lands
	 * in the second catch; for example, a write priority of "200" exceeds Byte's -128..127 range
	 * and shows the error toast.
	 */
	void save_setup() {		
		try {
			Bacnet_GCOP.web_url_chiller = editURL.getText().toString().trim();
			Bacnet_GCOP.user_id_chiller = Integer.parseInt(editUCode.getText().toString());			
			int bp = Integer.parseInt(bacnetPort.getText().toString());
			// The server is restarted only on an actual change: with a current port of 5000, a box
			// holding "5001" restarts it and "5000" does nothing.
			if (bp != Bacnet_GCOP.BacnetPort) {
				Bacnet_GCOP.BacnetPort = bp;
				Bacnet_GCOP.runningServerBacnet = false;
				Optimizer.gcop.restart_server();
			}			
			SerialModbus.sample_web = Integer.parseInt(editWebPeriod.getText().toString());
			SerialModbus.sample_period = Integer.parseInt(editSamplePeriod.getText().toString());
			Bacnet_GCOP.write_priority = Byte.parseByte(editwritePriority.getText().toString());
			Bacnet_GCOP.city = editCityname.getText().toString().trim();
			SerialModbus.web_url = editMeterURL.getText().toString().trim();
			SerialModbus.user_id = Integer.parseInt(editMeterUCode.getText().toString());
			SerialModbus.moxa_id = Integer.parseInt(editMeterDNumber.getText().toString());			
			password = editPassword.getText().toString().trim();
			cpassword = editCPassword.getText().toString().trim();
			// Both password pairs must match before anything is persisted or the screen closes; a
			// mismatch keeps the activity open and shows a toast.
			if (!password.equals(cpassword)) {
				Toast.makeText(this,"The password and confirmed password must be identical ", Toast.LENGTH_LONG).show();
			}else{	
				password_a = editPassword_a.getText().toString().trim();
				cpassword_a = editCPassword_a.getText().toString().trim();
				if (!password_a.equals(cpassword_a)) {
					Toast.makeText(this,"The Admin Password and Admin Confirmed Password must be identical ", Toast.LENGTH_LONG).show();
				}else{
					write_settings();
					// The GCOP writer runs only when haybacnet is set, and loadconfig_gcop is
					// raised only while the Modbus task is started.
					if(Bacnet_GCOP.haybacnet){
						Bacnet_GCOP.write_bacnet_gcop();
						if (SerialModbus.task_started) {
							Bacnet_GCOP.loadconfig_gcop = true;
						}				 
					}else{
						Toast.makeText(this,"GCOP parameters have not been loaded ", Toast.LENGTH_LONG).show();
					}
					// Meter settings are written only when haymodbus is set, and loadconfig_meters
					// is raised only while sampling_meter is true.
					if(SerialModbus.haymodbus){
						SerialModbus.write_modbus();
						if (SerialModbus.sampling_meter) {
							SerialModbus.loadconfig_meters = true;
						}				
					}
					// Closing is reached only after both password checks pass, whether or not the
					// writers ran.
					finish();				
				}
			}
		} catch (NullPointerException e) {
			Toast.makeText(this,"Parameters ERROR, Correct them and save again ", Toast.LENGTH_LONG).show();
		} catch (IllegalArgumentException e) {
			Toast.makeText(this,"Parameters ERROR, Correct them and save again ", Toast.LENGTH_LONG).show();
		} catch (RuntimeException e) {
			Toast.makeText(this,"Parameters ERROR, Correct them and save again ", Toast.LENGTH_LONG).show();
		}
	}	
	
	@Override
	public void onBackPressed() {
		// There is no call to super, so the hardware back key never closes this screen.
		Toast.makeText(this,"Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		// Position 0 is Fahrenheit by li's order; any other position, here only 1, selects
		// Celsius.
		if (position == 0) {
			Bacnet_GCOP.isFahrenheit = true;
		} else {
			Bacnet_GCOP.isFahrenheit = false;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
