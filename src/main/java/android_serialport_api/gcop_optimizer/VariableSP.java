/*
 * An Android landscape screen that shows and edits the setpoint and capacity values held in the
 * shared Bacnet_GCOP.supervisor object for up to four chillers. onCreate binds every widget to a
 * static field, wires toggles that write straight into the supervisor, and then calls refresh_VSP
 * once. refresh_VSP copies supervisor values into the labels and, only on its first run after
 * onCreate, into the editable fields. get_commands_VSP reads the editable fields back and, if
 * every one parses, calls Bacnet_GCOP.Commands_Changed(). A ViewFlipper holds two pages, switched
 * by an arrow button or a horizontal swipe, and both paths share the pantalla index.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the listener for the space-mode spinner, so the selected position goes straight
 * into the supervisor through onItemSelected.
 */
public class VariableSP extends Activity implements AdapterView.OnItemSelectedListener {
	/**
	 * Widgets are kept in static fields so that the static refresh_VSP and get_commands_VSP can
	 * reach them. They are assigned only in onCreate, so calling either method earlier ends in a
	 * NullPointerException, which that method catches.
	 */
	static EditText capTime, capControl,phase1 , phase2, spCL1 , spCL2, spCL3, spCL4;
	static EditText timeoff, clphase1, clphase2;
	static EditText editBM, editRateSP, editOA_Ave,humLim,humDB; 
	
	static ToggleButton manten1,manten2,manten3,manten4;
	static ToggleButton rangeEna, caplimEna,habPlant;
	public static ImageButton button_right2,button_discoverVSP;

	static Button SendData, SendData2, callTempZone,spvSchedule;

	static EditText MaxOAtemp, MinOAtemp, MinLWTSP, MaxLWTSP;
	
	static EditText spaceLim,spaceDB,spout1, spout2, spout3, spout4;

	/**
	 * Set to the running activity in onCreate; the static methods and anonymous listeners use it
	 * for toasts, intents and the window service.
	 */
	static Context cxt;
	static ToggleButton  spaceEna, humEna;

	static TextView OA_temp, OA_Ave_Value;
	static TableRow rowPlant;
	static TextView Calculated_SP, Capacity_SP, Chiller1_SP, Chiller2_SP,
			Chiller3_SP, Chiller4_SP;
	static TextView Chiller1_CLSP, Chiller2_CLSP, Chiller3_CLSP,Chiller4_CLSP;
	static ToggleButton habSPV;

	static TextView actualSP1_C, actualSP2_C, actualSP3_C, actualSP4_C;
	static TextView actualCLSP1_C, actualCLSP2_C, actualCLSP3_C, actualCLSP4_C,evaluationSPV;
	static TextView rangemaxTemp, rangeminTemp;
	static ImageView commC1,commC2,commC3,commC4;
	static TextView outdoorTemp,spaceVal,humVal;
	static TextView chillerCons1,chillerCons2,chillerCons3,chillerCons4;
	/**
	 * Shared number format for every displayed and editable value, built in onCreate before the
	 * first refresh_VSP call.
	 */
	static DecimalFormat formatter;
	/**
	 * True from onCreate or onResume until onPause, so it reflects whether this screen is in the
	 * foreground.
	 */
	public static boolean SPV_present = false;
	/**
	 * Flipper with two children: index 0 is the first page and index 1 is the second.
	 */
	private static ViewFlipper vf;
	/**
	 * Static so the touch start point survives from ACTION_DOWN to ACTION_UP; onTouch re-creates
	 * its locals at zero on every event.
	 */
	static float initx = 0, inity = 0, percentx = 0, percenty = 0;
	/**
	 * While true, the next refresh_VSP also loads the editable fields and then clears the flag, so
	 * later refreshes leave the user's typing alone.
	 */
	public static boolean firstshow_sp = true;
	LinearLayout hideKey1,hideKey2,ScreenSP;
	TextView space_title;
	Spinner space_spinner;
	List<String> li;
	InputMethodManager imm;
	/**
	 * Index of the page now shown (0 or 1), kept in step with the flipper by both the arrow button
	 * and the swipe handler.
	 */
	int pantalla = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_variable_sp);
		// Keeps the soft keyboard closed when the screen opens; the hideKey panels open it on
		// demand.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		cxt = this;
		
		// Set here as well as in onResume, so the flag is already true before the first refresh.
		SPV_present = true;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		// The separators are forced because Float.parseFloat in get_commands_VSP accepts only '.'
		// as the decimal point. A locale that writes "7,50" would make a freshly loaded field fail
		// to send.
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		// Always two decimals, no grouping: 7.5 shows as "7.50", 1234.5 as "1234.50" and -3 as
		// "-3.00".
		formatter = new DecimalFormat("#0.00;-#0.00", otherSymbols);
		formatter.setGroupingUsed(false);
				
		vf = (ViewFlipper) this.findViewById(R.id.details);
		vf.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_left));
		// Reset on every creation, so the refresh_VSP call at the end of onCreate fills the
		// editable fields again from the supervisor.
		firstshow_sp = true;
		
		space_title = (TextView)findViewById(R.id.space_title);
				
		space_spinner = (Spinner)findViewById(R.id.space_spinner);
		li = new ArrayList<String>();
		li.clear();
		// List order is the stored mode: position 0 is "Max Value" and position 1 is "Average",
		// and onItemSelected writes the position as the mode.
		li.add("Max Value");
		li.add("Average");
		add_spinner();
		space_spinner.setOnItemSelectedListener(this);
		// The stored space_control_mode is used as the list position, so it has to be 0 or 1 to
		// match an entry.
		space_spinner.setSelection(Bacnet_GCOP.supervisor.space_control_mode);
		

		ScreenSP = (LinearLayout)findViewById(R.id.ScreenSP);
        // The whole layout gets the swipe listener defined at the bottom of the class.
        ScreenSP.setOnTouchListener(new ScreenListenerTouch());

		hideKey1 = (LinearLayout)findViewById(R.id.hideKey1);
		// Tapping either hideKey panel toggles the soft keyboard, forcing it to show if hidden or
		// hiding it if shown.
		hideKey1.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} 
         });
		
		hideKey2 = (LinearLayout)findViewById(R.id.hideKey2);
		hideKey2.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} 
      }); 

		//Screen 1
		evaluationSPV = (TextView)findViewById(R.id.evaluationSPV);
		outdoorTemp = (TextView) findViewById(R.id.outdoorTemp);
		
		OA_Ave_Value = (TextView) findViewById(R.id.OA_Ave_Value);
		OA_temp = (TextView) findViewById(R.id.OA_temp);
		Calculated_SP = (TextView) findViewById(R.id.Calculated_SP);
		Capacity_SP = (TextView) findViewById(R.id.Capacity_SP);
		Chiller1_SP = (TextView) findViewById(R.id.Chiller1_SP);
		Chiller2_SP = (TextView) findViewById(R.id.Chiller2_SP);
		Chiller3_SP = (TextView) findViewById(R.id.Chiller3_SP);
		Chiller4_SP = (TextView) findViewById(R.id.Chiller4_SP);
		Chiller1_CLSP = (TextView) findViewById(R.id.Chiller1_CLSP);
		Chiller2_CLSP = (TextView) findViewById(R.id.Chiller2_CLSP);
		Chiller3_CLSP = (TextView) findViewById(R.id.Chiller3_CLSP);
		Chiller4_CLSP = (TextView) findViewById(R.id.Chiller4_CLSP);
		
		habPlant = (ToggleButton) findViewById(R.id.habPlant);
		rowPlant = (TableRow) findViewById(R.id.rowPlant);
		// The plant row is shown only when Bacnet_GCOP.run_chillers is set; otherwise it is
		// removed from the layout.
		if(Bacnet_GCOP.run_chillers){
			rowPlant.setVisibility(View.VISIBLE);
		}else{
			rowPlant.setVisibility(View.GONE);
		}
		spaceVal = (TextView) findViewById(R.id.spaceVal);
		humVal = (TextView) findViewById(R.id.humVal);
		
		habSPV = (ToggleButton) findViewById(R.id.habSPV);
		rangeEna = (ToggleButton) findViewById(R.id.rangeEna);
		caplimEna = (ToggleButton) findViewById(R.id.caplimEna);
		editBM = (EditText) findViewById(R.id.editBM);
		editRateSP = (EditText) findViewById(R.id.editRateSP);
		editOA_Ave = (EditText) findViewById(R.id.editOA_Ave);

		commC1 = (ImageView)findViewById(R.id.commC1);
		commC2 = (ImageView)findViewById(R.id.commC2);
		commC3 = (ImageView)findViewById(R.id.commC3);
		commC4 = (ImageView)findViewById(R.id.commC4);
		
		spout1 = (EditText) findViewById(R.id.spout1);
		spout2 = (EditText) findViewById(R.id.spout2);
		spout3 = (EditText) findViewById(R.id.spout3);
		spout4 = (EditText) findViewById(R.id.spout4);
		spCL1 = (EditText) findViewById(R.id.spCL1);
		spCL2 = (EditText) findViewById(R.id.spCL2);
		spCL3 = (EditText) findViewById(R.id.spCL3);
		spCL4 = (EditText) findViewById(R.id.spCL4);

		// Sets the starting enable state from start_plant. With the plant stopped, the two mode
		// toggles and every per-chiller setpoint field are disabled; with it started, only the
		// toggles are enabled here and refresh_VSP's first pass sets the fields.
		if(Bacnet_GCOP.supervisor.start_plant==1)
		{	
			habPlant.setChecked(true);
			habSPV.setEnabled(true);
			caplimEna.setEnabled(true);
		}else{
			habPlant.setChecked(false);
			habSPV.setEnabled(false);
			caplimEna.setEnabled(false);
			spout1.setEnabled(false);
			spout2.setEnabled(false);
			spout3.setEnabled(false);
			spout4.setEnabled(false);
			spCL1.setEnabled(false);
			spCL2.setEnabled(false);
			spCL3.setEnabled(false);
			spCL4.setEnabled(false);	
		}
		
		
		// Screen 2
		rangemaxTemp = (TextView) findViewById(R.id.rangemaxTemp);
		rangeminTemp = (TextView) findViewById(R.id.rangeminTemp);
		actualSP1_C = (TextView) findViewById(R.id.actualSP1_C);
		actualSP2_C = (TextView) findViewById(R.id.actualSP2_C);
		actualSP3_C = (TextView) findViewById(R.id.actualSP3_C);
		actualSP4_C = (TextView) findViewById(R.id.actualSP4_C);
		chillerCons1 = (TextView) findViewById(R.id.chillerCons1);
		chillerCons2 = (TextView) findViewById(R.id.chillerCons2);
		chillerCons3 = (TextView) findViewById(R.id.chillerCons3);
		chillerCons4 = (TextView) findViewById(R.id.chillerCons4);
		actualCLSP1_C = (TextView) findViewById(R.id.actualCLSP1_C);
		actualCLSP2_C = (TextView) findViewById(R.id.actualCLSP2_C);
		actualCLSP3_C = (TextView) findViewById(R.id.actualCLSP3_C);
		actualCLSP4_C = (TextView) findViewById(R.id.actualCLSP4_C);

		// Button
		SendData = (Button) findViewById(R.id.SendData);
		MaxOAtemp = (EditText) findViewById(R.id.MaxOAtemp);
		MinOAtemp = (EditText) findViewById(R.id.MinOAtemp);
		MinLWTSP = (EditText) findViewById(R.id.MinLWTSP);
		MaxLWTSP = (EditText) findViewById(R.id.MaxLWTSP);
		humLim = (EditText) findViewById(R.id.humLim);
		humDB = (EditText) findViewById(R.id.humDB);
		
		capTime = (EditText) findViewById(R.id.capTime);
		capControl = (EditText) findViewById(R.id.capControl);
		phase1 = (EditText) findViewById(R.id.phase1);
		phase2 = (EditText) findViewById(R.id.phase2);
		
		timeoff = (EditText) findViewById(R.id.timeoff);
		clphase1 = (EditText) findViewById(R.id.clphase1);
		clphase2 = (EditText) findViewById(R.id.clphase2);
		
		humEna = (ToggleButton) findViewById(R.id.humEna);

		
		spaceLim = (EditText) findViewById(R.id.spaceLim);
		spaceDB = (EditText) findViewById(R.id.spaceDB);
		spaceEna = (ToggleButton) findViewById(R.id.spaceEna);
		
		manten1 = (ToggleButton) findViewById(R.id.manten1);
		manten2 = (ToggleButton) findViewById(R.id.manten2);
		manten3 = (ToggleButton) findViewById(R.id.manten3);
		manten4 = (ToggleButton) findViewById(R.id.manten4);
		
		// Opens the Timer_SPVC screen on top of this one.
		spvSchedule =(Button) findViewById(R.id.spvSchedule);
		spvSchedule.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View view) {
				startActivity(new Intent(cxt,Timer_SPVC.class));
			}
		});
		
		SendData2 = (Button) findViewById(R.id.SendData2);

		button_right2 = (ImageButton) findViewById(R.id.button_right2);

		// Flips between the two pages and swaps the arrow image so it points back toward the other
		// page. Each direction loads its own slide animation before changing the child.
		button_right2.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if (pantalla == 0) {
					pantalla = 1;
					vf.setInAnimation(AnimationUtils.loadAnimation(cxt,R.anim.slide_left));
					button_right2.setImageResource(R.drawable.left_arrow);
					vf.setDisplayedChild(1);
				} else if (pantalla == 1) {
					pantalla = 0;
					button_right2.setImageResource(R.drawable.right_arrow);
					vf.setInAnimation(AnimationUtils.loadAnimation(cxt,R.anim.slide_right));
					vf.setDisplayedChild(0);
				}
			}
		});
		
		button_discoverVSP = (ImageButton) findViewById(R.id.button_discoverVSP);

		button_discoverVSP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The only way out of this screen, since onBackPressed is overridden to show a
				// toast instead of closing.
				VariableSP.this.finish();
			}
		});

		callTempZone = (Button) findViewById(R.id.callTempZone);
		callTempZone.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View view) {
				startActivity(new Intent(cxt,ZonesTemp.class));
			}
		});

		SendData.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The same path serves both screens' send buttons: the fields are read and then
				// the change is signalled.
				get_commands_VSP();
			}
		});
		
		SendData2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				get_commands_VSP();
			}
		});
		
		// Checking the plant toggle calls force_plant(1) and brings the two mode toggles back to
		// the supervisor's stored states. spout fields become editable only while Hab_SPV is
		// false, and spCL fields only while enable_limit_capacity is false. Unchecking calls
		// force_plant(0), clears and disables both toggles and locks all eight fields.
		habPlant.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(habPlant.isChecked()){
					Bacnet_GCOP.force_plant(1);
					habSPV.setChecked(Bacnet_GCOP.supervisor.Hab_SPV);
					habSPV.setEnabled(true);
					boolean est;
					if(Bacnet_GCOP.supervisor.Hab_SPV){est=false;}
					else {est=true;}
					spout1.setEnabled(est);
					spout2.setEnabled(est);
					spout3.setEnabled(est);
					spout4.setEnabled(est);
					caplimEna.setChecked(Bacnet_GCOP.supervisor.enable_limit_capacity);
					caplimEna.setEnabled(true);
					if(Bacnet_GCOP.supervisor.enable_limit_capacity){est=false;}
					else {est=true;}
					spCL1.setEnabled(est);
					spCL2.setEnabled(est);
					spCL3.setEnabled(est);
					spCL4.setEnabled(est);
				}else{
					Bacnet_GCOP.force_plant(0);
					habSPV.setChecked(false);
					habSPV.setEnabled(false);
					caplimEna.setChecked(false);
					caplimEna.setEnabled(false);
					spout1.setEnabled(false);
					spout2.setEnabled(false);
					spout3.setEnabled(false);
					spout4.setEnabled(false);
					spCL1.setEnabled(false);
					spCL2.setEnabled(false);
					spCL3.setEnabled(false);
					spCL4.setEnabled(false);
				}
			}
		});
		
		// The toggle writes Hab_SPV at once and flips the spout fields to the opposite state:
		// Hab_SPV true locks them, false unlocks them. Then it calls Commands_Changed().
		habSPV.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Bacnet_GCOP.supervisor.Hab_SPV = habSPV.isChecked();
				boolean est;
				if(Bacnet_GCOP.supervisor.Hab_SPV){est=false;}
				else {est=true;}
				spout1.setEnabled(est);
				spout2.setEnabled(est);
				spout3.setEnabled(est);
				spout4.setEnabled(est);
				Bacnet_GCOP.Commands_Changed();
			}
		});

		// Stored directly in Bacnet_GCOP.range_enabled rather than in the supervisor, then
		// Commands_Changed() is called.
		rangeEna.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Bacnet_GCOP.range_enabled = rangeEna.isChecked();
				Bacnet_GCOP.Commands_Changed();
			}
		});
		
		// Works like habSPV but for enable_limit_capacity and the four spCL fields.
		caplimEna.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Bacnet_GCOP.supervisor.enable_limit_capacity = caplimEna.isChecked();
				boolean est;
				if(Bacnet_GCOP.supervisor.enable_limit_capacity){est=false;}
				else {est=true;}
				spCL1.setEnabled(est);
				spCL2.setEnabled(est);
				spCL3.setEnabled(est);
				spCL4.setEnabled(est);
				Bacnet_GCOP.Commands_Changed();
			}
		});

		// The checked state is stored as the integer 1 or 0, not as a boolean.
		humEna.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (humEna.isChecked()) {
					Bacnet_GCOP.supervisor.hab_hum = 1;
				} else {
					Bacnet_GCOP.supervisor.hab_hum = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});

		// Same pattern for hab_space.
		spaceEna.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (spaceEna.isChecked()) {
					Bacnet_GCOP.supervisor.hab_space= 1;
				} else {
					Bacnet_GCOP.supervisor.hab_space = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});
		
		// manten1 to manten4 map to manten[0] to manten[3], each stored as 1 or 0 and followed at
		// once by Commands_Changed().
		manten1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (manten1.isChecked()) {
					Bacnet_GCOP.supervisor.manten[0] = 1;
				} else {
					Bacnet_GCOP.supervisor.manten[0] = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});
		
		manten2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (manten2.isChecked()) {
					Bacnet_GCOP.supervisor.manten[1] = 1;
				} else {
					Bacnet_GCOP.supervisor.manten[1] = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});
		
		manten3.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (manten3.isChecked()) {
					Bacnet_GCOP.supervisor.manten[2] = 1;
				} else {
					Bacnet_GCOP.supervisor.manten[2] = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});
		
		manten4.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (manten4.isChecked()) {
					Bacnet_GCOP.supervisor.manten[3] = 1;
				} else {
					Bacnet_GCOP.supervisor.manten[3] = 0;
				}
				Bacnet_GCOP.Commands_Changed();
			}
		});
	
		// Runs last, after every widget field is assigned, so the static refresh finds all its
		// views; because firstshow_sp is true, this call also fills the editable fields.
		refresh_VSP();
	}
	
	/**
	 * Binds the two-entry list to the spinner using the platform's stock item and dropdown
	 * layouts.
	 */
	void add_spinner(){
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, li);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		space_spinner.setAdapter(dataAdapter);
	}
	
	/**
	 * Copies live supervisor values into the labels and, on the first call after onCreate, into
	 * the editable fields and toggles. Every widget access is inside one try, so an exception ends
	 * the refresh at that point, with the views updated so far keeping their new text.
	 */
	public static void refresh_VSP() {
		try {
			// force_no_control takes priority over evaluation == 1; only when neither applies is
			// the banner hidden.
			if(Bacnet_GCOP.force_no_control){
				evaluationSPV.setText("SUSPENDED CONTROL. CONNECT WEB SERVER");
				evaluationSPV.setVisibility(View.VISIBLE);
			}else if (Bacnet_GCOP.evaluation == 1) {
				evaluationSPV.setText("Evaluation MODE");
				evaluationSPV.setVisibility(View.VISIBLE);
			}else{
				evaluationSPV.setVisibility(View.GONE);
			}
			// If neither condition holds, the label keeps its text from the layout or from an
			// earlier refresh.
			if (Bacnet_GCOP.var_SPV_chllers[1].defined && Bacnet_GCOP.local_temp){
				outdoorTemp.setText("Outside Temperature");
			}else if (!Bacnet_GCOP.city.equals("") &&  Bacnet_GCOP.weather_available){
				outdoorTemp.setText("Outside Temperature (WEB)");
			}
			// All numeric labels go through the shared formatter, so a val_winter of 12 shows as
			// "12.00".
			OA_Ave_Value.setText(formatter.format(Bacnet_GCOP.supervisor.val_winter));
			OA_temp.setText(formatter.format(Bacnet_GCOP.supervisor.temp_amb));
			Calculated_SP.setText(formatter.format(Bacnet_GCOP.supervisor.SP_Control));
			Capacity_SP.setText(formatter.format(Bacnet_GCOP.sp_capacity));
			Chiller1_SP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[0]));
			Chiller1_CLSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[0]));
			actualSP1_C.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[0]));
			actualCLSP1_C.setText(formatter.format(Bacnet_GCOP.supervisor.active_limit_capacity[0]));
			chillerCons1.setText(formatter.format(Bacnet_GCOP.supervisor.consumos[0]));
			// The same days_count follows both range values, for example "28.40  (7)" and "6.10
			// (7)".
			rangemaxTemp.setText(formatter.format(Bacnet_GCOP.max_tem_range) + "  (" + Integer.toString(Bacnet_GCOP.days_count) + ")");
			rangeminTemp.setText(formatter.format(Bacnet_GCOP.min_tem_range) + "  (" + Integer.toString(Bacnet_GCOP.days_count) + ")");
	
			// Chiller 1 is always shown. Chiller n's columns are filled only when cant_chiller >
			// n-1 and are blanked otherwise; with cant_chiller = 2, the chiller 3 and 4 columns
			// show empty text.
			if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
				Chiller2_SP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[1]));
				Chiller2_CLSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[1]));
				actualSP2_C.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[1]));
				actualCLSP2_C.setText(formatter.format(Bacnet_GCOP.supervisor.active_limit_capacity[1]));
				chillerCons2.setText(formatter.format(Bacnet_GCOP.supervisor.consumos[1]));
			}else{
				Chiller2_SP.setText("");
				Chiller2_CLSP.setText("");
				actualSP2_C.setText("");
				actualCLSP2_C.setText("");
				chillerCons2.setText("");
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
				Chiller3_SP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[2]));
				Chiller3_CLSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[2]));
				actualSP3_C.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[2]));
				actualCLSP3_C.setText(formatter.format(Bacnet_GCOP.supervisor.active_limit_capacity[2]));
				chillerCons3.setText(formatter.format(Bacnet_GCOP.supervisor.consumos[2]));
			}else{
				Chiller3_SP.setText("");
				Chiller3_CLSP.setText("");
				actualSP3_C.setText("");
				actualCLSP3_C.setText("");
				chillerCons3.setText("");
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
				Chiller4_SP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[3]));
				Chiller4_CLSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[3]));
				actualSP4_C.setText(formatter.format(Bacnet_GCOP.supervisor.temp_SP[3]));
				actualCLSP4_C.setText(formatter.format(Bacnet_GCOP.supervisor.active_limit_capacity[3]));
				chillerCons4.setText(formatter.format(Bacnet_GCOP.supervisor.consumos[3]));
			}else{
				Chiller4_SP.setText("");
				Chiller4_CLSP.setText("");
				actualSP4_C.setText("");
				actualCLSP4_C.setText("");
				chillerCons4.setText("");			
			}
			spaceVal.setText(formatter.format(Bacnet_GCOP.supervisor.val_space));
			humVal.setText(formatter.format(Bacnet_GCOP.supervisor.val_hum));
			
			// Icons use the same count rule: errorcom[i] == 0 shows the OK image, any other value
			// the failure image, and an absent chiller gets no image.
			if ((Bacnet_GCOP.supervisor.errorcom[0] == 0)){
				commC1.setImageResource(R.drawable.com_ok);
			}else{
				commC1.setImageResource(R.drawable.com_fail);
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 1){
				if(Bacnet_GCOP.supervisor.errorcom[1] == 0){
					commC2.setImageResource(R.drawable.com_ok);
				}else{
					commC2.setImageResource(R.drawable.com_fail);
				}
			}else{
				commC2.setImageDrawable(null);
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 2){
				if(Bacnet_GCOP.supervisor.errorcom[2] == 0){
					commC3.setImageResource(R.drawable.com_ok);
				}else{
					commC3.setImageResource(R.drawable.com_fail);
				}
			}else{
				commC3.setImageDrawable(null);
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 3){
				if(Bacnet_GCOP.supervisor.errorcom[3] == 0){
					commC4.setImageResource(R.drawable.com_ok);
				}else{
					commC4.setImageResource(R.drawable.com_fail);
				}
			}else{
				commC4.setImageDrawable(null);
			}
			
			// When refresh_hab == 1, the three mode toggles are re-synced from stored values on
			// every refresh; only their checked states change here, not the fields' enable states.
			if (Bacnet_GCOP.refresh_hab == 1) {
				habSPV.setChecked(Bacnet_GCOP.supervisor.Hab_SPV);
				caplimEna.setChecked(Bacnet_GCOP.supervisor.enable_limit_capacity);
				rangeEna.setChecked(Bacnet_GCOP.range_enabled);
			}
			
			// The flag is cleared before it is acted on, so the plant toggle is re-synced once per
			// setting of refresh_plant. Both branches lock all eight per-chiller fields and differ
			// only in the plant toggle and habSPV's enabled state.
			if(Bacnet_GCOP.refresh_plant){
				Bacnet_GCOP.refresh_plant=false;
				if(Bacnet_GCOP.supervisor.start_plant==1){
					habPlant.setChecked(true);
					habSPV.setEnabled(true);
					spout1.setEnabled(false);
					spout2.setEnabled(false);
					spout3.setEnabled(false);
					spout4.setEnabled(false);
					spCL1.setEnabled(false);
					spCL2.setEnabled(false);
					spCL3.setEnabled(false);
					spCL4.setEnabled(false);
				}else{
					habPlant.setChecked(false);
					habSPV.setEnabled(false);
					spout1.setEnabled(false);
					spout2.setEnabled(false);
					spout3.setEnabled(false);
					spout4.setEnabled(false);
					spCL1.setEnabled(false);
					spCL2.setEnabled(false);
					spCL3.setEnabled(false);
					spCL4.setEnabled(false);		
				}
			}
			
			// Runs once per onCreate. It loads the toggles, enable states and editable text from
			// the supervisor and then leaves those fields alone on later refreshes, so what the
			// user types stays there until sent.
			if (firstshow_sp) {
				firstshow_sp = false;
				habSPV.setChecked(Bacnet_GCOP.supervisor.Hab_SPV);
				rangeEna.setChecked(Bacnet_GCOP.range_enabled);
				boolean est;
				if(Bacnet_GCOP.supervisor.Hab_SPV){est=false;}
				else {est=true;}
				spout1.setEnabled(est);
				spout2.setEnabled(est);
				spout3.setEnabled(est);
				spout4.setEnabled(est);
				caplimEna.setChecked(Bacnet_GCOP.supervisor.enable_limit_capacity);
				
				if(Bacnet_GCOP.supervisor.enable_limit_capacity){est=false;}
				else {est=true;}
				spCL1.setEnabled(est);
				spCL2.setEnabled(est);
				spCL3.setEnabled(est);
				spCL4.setEnabled(est);
				
				editBM.setText(formatter.format(Bacnet_GCOP.supervisor.bm));
				editRateSP.setText(formatter.format(Bacnet_GCOP.supervisor.sp_var));
				editOA_Ave.setText(formatter.format(Bacnet_GCOP.supervisor.limit_winter));
				
				
				
				// The four time fields are shown with Integer.toString and read back with
				// Integer.parseInt, so a value such as "12.5" in one of them makes the send fail.
				capTime.setText(Integer.toString(Bacnet_GCOP.supervisor.capacity_time));
				capControl.setText(formatter.format(Bacnet_GCOP.supervisor.capacity_control));
				phase1.setText(Integer.toString(Bacnet_GCOP.supervisor.time_phase1));
				phase2.setText(Integer.toString(Bacnet_GCOP.supervisor.time_phase2));
				
				timeoff.setText(Integer.toString(Bacnet_GCOP.supervisor.time_stopped));
				clphase1.setText(formatter.format(Bacnet_GCOP.supervisor.capacity_phase1));
				clphase2.setText(formatter.format(Bacnet_GCOP.supervisor.capacity_phase2));

				spout1.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[0]));
				spCL1.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[0]));
				// Fields of absent chillers are set to empty text, and get_commands_VSP skips
				// those fields by the same cant_chiller test.
				if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
					spout2.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[1]));
					spCL2.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[1]));
				}else{
					spout2.setText("");
					spCL2.setText("");
				}
				if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
					spout3.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[2]));
					spCL3.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[2]));
				}else{
					spout3.setText("");
					spCL3.setText("");
				}
				if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
					spout4.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_output[3]));
					spCL4.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_limit_capacity[3]));
				}else{
					spout4.setText("");
					spCL4.setText("");
				}

				MaxOAtemp.setText(formatter.format(Bacnet_GCOP.supervisor.temp_comp[0]));
				MinOAtemp.setText(formatter.format(Bacnet_GCOP.supervisor.temp_comp[1]));
				MinLWTSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_control[0]));
				MaxLWTSP.setText(formatter.format(Bacnet_GCOP.supervisor.setpoint_control[1]));
				humLim.setText(formatter.format(Bacnet_GCOP.supervisor.lim_hum));
				humDB.setText(formatter.format(Bacnet_GCOP.supervisor.bm_hum));
				
				spaceLim.setText(formatter.format(Bacnet_GCOP.supervisor.lim_space));
				spaceDB.setText(formatter.format(Bacnet_GCOP.supervisor.bm_space));
				
				// Integer flags map to toggles: exactly 1 checks the button, any other value
				// leaves it unchecked.
				if (Bacnet_GCOP.supervisor.hab_hum ==1) {
					humEna.setChecked(true);
				} else {
					humEna.setChecked(false);
				}
				
				if (Bacnet_GCOP.supervisor.hab_space==1) {
					spaceEna.setChecked(true);
				} else {
					spaceEna.setChecked(false);
				}

				if (Bacnet_GCOP.supervisor.manten[0] == 1) {
					manten1.setChecked(true);
				} else {
					manten1.setChecked(false);
				}
				
				if (Bacnet_GCOP.supervisor.manten[1] == 1) {
					manten2.setChecked(true);
				} else {
					manten2.setChecked(false);
				}
				
				if (Bacnet_GCOP.supervisor.manten[2] == 1) {
					manten3.setChecked(true);
				} else {
					manten3.setChecked(false);
				}
				
				if (Bacnet_GCOP.supervisor.manten[3] == 1) {
					manten4.setChecked(true);
				} else {
					manten4.setChecked(false);
				}
				

			}// first_show
		} catch (NullPointerException e11) {

		} catch (IllegalArgumentException e21) {

		} catch (RuntimeException e2) {
						
		}
	}

	/**
	 * Fields are parsed in order, straight into the supervisor, and the change is signalled once
	 * all of them are stored. If one entry is empty or badly formed, a NumberFormatException (an
	 * IllegalArgumentException) stops the method. The fields already parsed stay updated and the
	 * rest keep their old values; nothing is signalled and an error toast asks for the field.
	 */
	public static void get_commands_VSP() {
		// A NullPointerException or other runtime exception ends the method without a toast or a
		// Commands_Changed() call; only an IllegalArgumentException, which includes
		// NumberFormatException, produces the error toast.
		try {

			// The three toggles are stored first, so they are updated even if a later text field
			// fails to parse.
			Bacnet_GCOP.supervisor.Hab_SPV = habSPV.isChecked();
			Bacnet_GCOP.range_enabled = rangeEna.isChecked();
			Bacnet_GCOP.supervisor.enable_limit_capacity = caplimEna.isChecked();

			// Float.parseFloat accepts '.' only, which matches the separator the shared formatter
			// writes into these fields.
			Bacnet_GCOP.supervisor.bm = Float.parseFloat(editBM.getText().toString());
			Bacnet_GCOP.supervisor.sp_var = Float.parseFloat(editRateSP.getText().toString());
			Bacnet_GCOP.supervisor.limit_winter = Float.parseFloat(editOA_Ave.getText().toString());
			
			Bacnet_GCOP.supervisor.capacity_time = Integer.parseInt(capTime.getText().toString());
			Bacnet_GCOP.supervisor.capacity_control = Float.parseFloat(capControl.getText().toString());
			Bacnet_GCOP.supervisor.time_phase1 = Integer.parseInt(phase1.getText().toString());
			Bacnet_GCOP.supervisor.time_phase2 = Integer.parseInt(phase2.getText().toString());
			
			Bacnet_GCOP.supervisor.time_stopped = Integer.parseInt(timeoff.getText().toString());
			Bacnet_GCOP.supervisor.capacity_phase1 = Float.parseFloat(clphase1.getText().toString());
			Bacnet_GCOP.supervisor.capacity_phase2 = Float.parseFloat(clphase2.getText().toString());

			Bacnet_GCOP.supervisor.setpoint_output[0] = Float.parseFloat(spout1.getText().toString());
			Bacnet_GCOP.supervisor.setpoint_limit_capacity[0] = Float.parseFloat(spCL1.getText().toString());
			// Guarded the same way as the display, so blank fields of absent chillers are never
			// parsed. With cant_chiller = 2, spout3 and spCL3 may be empty without raising an
			// error.
			if (Bacnet_GCOP.supervisor.cant_chiller > 1) {
				Bacnet_GCOP.supervisor.setpoint_output[1] = Float.parseFloat(spout2.getText().toString());
				Bacnet_GCOP.supervisor.setpoint_limit_capacity[1] = Float.parseFloat(spCL2.getText().toString());
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 2) {
				Bacnet_GCOP.supervisor.setpoint_output[2] = Float.parseFloat(spout3.getText().toString());
				Bacnet_GCOP.supervisor.setpoint_limit_capacity[2] = Float.parseFloat(spCL3.getText().toString());
			}
			if (Bacnet_GCOP.supervisor.cant_chiller > 3) {
				Bacnet_GCOP.supervisor.setpoint_output[3] = Float.parseFloat(spout4.getText().toString());
				Bacnet_GCOP.supervisor.setpoint_limit_capacity[3] = Float.parseFloat(spCL4.getText().toString());
			}

			Bacnet_GCOP.supervisor.temp_comp[0] = Float.parseFloat(MaxOAtemp.getText().toString());
			Bacnet_GCOP.supervisor.temp_comp[1] = Float.parseFloat(MinOAtemp.getText().toString());
			Bacnet_GCOP.supervisor.setpoint_control[0] = Float.parseFloat(MinLWTSP.getText().toString());
			Bacnet_GCOP.supervisor.setpoint_control[1] = Float.parseFloat(MaxLWTSP.getText().toString());
			Bacnet_GCOP.supervisor.lim_hum=Float.parseFloat(humLim.getText().toString());
			Bacnet_GCOP.supervisor.bm_hum=Float.parseFloat(humDB.getText().toString());
			
			Bacnet_GCOP.supervisor.lim_space=Float.parseFloat(spaceLim.getText().toString());
			Bacnet_GCOP.supervisor.bm_space=Float.parseFloat(spaceDB.getText().toString());
			
			// The enable toggles are read again here, so their flags also end up in the same
			// update as the numbers.
			if (humEna.isChecked()) {
				Bacnet_GCOP.supervisor.hab_hum = 1;
			} else {
				Bacnet_GCOP.supervisor.hab_hum = 0;
			}
			
			if (spaceEna.isChecked()) {
				Bacnet_GCOP.supervisor.hab_space = 1;
			} else {
				Bacnet_GCOP.supervisor.hab_space = 0;
			}
			
			if (manten1.isChecked()) {
				Bacnet_GCOP.supervisor.manten[0] = 1;
			} else {
				Bacnet_GCOP.supervisor.manten[0] = 0;
			}
			
			if (manten2.isChecked()) {
				Bacnet_GCOP.supervisor.manten[1] = 1;
			} else {
				Bacnet_GCOP.supervisor.manten[1] = 0;
			}
			
			if (manten3.isChecked()) {
				Bacnet_GCOP.supervisor.manten[2] = 1;
			} else {
				Bacnet_GCOP.supervisor.manten[2] = 0;
			}
			
			if (manten4.isChecked()) {
				Bacnet_GCOP.supervisor.manten[3] = 1;
			} else {
				Bacnet_GCOP.supervisor.manten[3] = 0;
			}
			
			// Reached only after every parse above has succeeded, so Commands_Changed() is never
			// called for a partial update from this method.
			Bacnet_GCOP.Commands_Changed();
			Toast.makeText(cxt,"All parameters have been updated", Toast.LENGTH_LONG).show();

		} catch (NullPointerException e1) {

		} catch (IllegalArgumentException e2) {
			// Also shown when the text is empty, because Float.parseFloat("") and
			// Integer.parseInt("") both throw NumberFormatException.
			Toast.makeText(cxt,"A value is empty or incorrect, check it and send again", Toast.LENGTH_LONG).show();
		} catch (RuntimeException e2) {
			
		}

	}
	

	/**
	 * Does not call super, so the back key leaves the user on this screen; button_discoverVSP
	 * calls finish() instead.
	 */
	public void onBackPressed() {
		Toast.makeText(this, "Use BACK button to return Main Screen",Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared whenever the activity leaves the foreground, including just before finish(), and
		// set again in onResume.
		SPV_present = false;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		SPV_present = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// The list position, 0 or 1, is cast to byte and stored as space_control_mode, then
		// Commands_Changed() is called for every selection.
		Bacnet_GCOP.supervisor.space_control_mode=(byte)arg2;		
		Bacnet_GCOP.Commands_Changed();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	/**
	 * Turns a horizontal drag into a page change, sharing pantalla with the arrow button.
	 */
	private class ScreenListenerTouch implements View.OnTouchListener{
		   @Override
		    public boolean onTouch(View arg0, MotionEvent arg1) {
		        int acc = arg1.getAction();
		        // These locals start at zero on every event, which is why the start point is kept
		        // in the static initx and inity.
		        float initxm=0,endx=0, percentxm=0;
		        float inityp=0,endy=0, percentyp=0;
		        // The screen size is used only to work out the percent values.
		        Display display = ((WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        
		    	switch (acc) {
				// Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP is
				// delivered to this listener.
				case MotionEvent.ACTION_DOWN:
		    		initxm = arg1.getX();
					initx = initxm;
					inityp = arg1.getY();
					inity = inityp;
	                percentx = initxm*100/display.getWidth();
	                percenty = inityp*100/display.getHeight();
		    		return true;
		    	case MotionEvent.ACTION_UP:
		    		endx = arg1.getX();
		    		endy = arg1.getY();
		    		// A positive difx means the finger moved left. Down at x=600 and up at x=450
		    		// gives difx=150 and goes from page 0 to page 1; the reverse move gives
		    		// difx=-150 and goes back. A move of 100 px or less leaves the page unchanged.
		    		float difx=initx-endx;
		    		float dify=inity-endy;
		    		percentxm = Math.abs(difx)*100/display.getWidth();
		    		percentyp = endy*100/display.getHeight();
		    		
		    		// horizontal swipe of more than 100 px switches between the two screens
		    		if(difx>100 && pantalla==0)
		    		{
		    			pantalla = 1;
		    			vf.setInAnimation(AnimationUtils.loadAnimation(cxt,R.anim.slide_left));
		    			// Only pantalla and the flipper change here; the arrow image is not
		    			// updated on this path.
		    			vf.setDisplayedChild(1);
		    			
		    		}else if(difx<-100 && pantalla==1){
		    			pantalla = 0;
		    			vf.setInAnimation(AnimationUtils.loadAnimation(cxt,R.anim.slide_right));
						vf.setDisplayedChild(0);
		    		}
		    	}
		    	// Every event other than ACTION_DOWN returns false, including ACTION_UP, even when
		    	// the page has changed.
		    	return false;
		    }
	   }
}
