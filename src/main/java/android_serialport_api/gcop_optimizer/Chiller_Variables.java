/*
 * Lets the user choose, for up to four chillers, which 17 input and 6 output variables each
 * chiller uses. The edits go into static working copies, not into the live Bacnet_GCOP tables.
 * onCreate clears the shared haybacnet and haymodbus flags, copies the live tables in init_config,
 * and wires the count buttons, the chiller spinner and one set button per row. A set button passes
 * its row to Variable_Definition through the static current_device_object, and onActivityResult
 * copies an accepted result back into that row. save_config pushes the working copies into
 * Bacnet_GCOP through update_config, recomputes derived flags and writes the configuration; every
 * exit path restores the saved flags before finishing.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Chiller_Variables extends Activity implements View.OnClickListener {
	/**
	 * Static so the anonymous listeners and the static save path can build intents and toasts; it
	 * is set to this activity in onCreate.
	 */
	static Context cxt;
	/**
	 * Unsaved-changes dialog. It is built at the end of onCreate and shown only by the exit button
	 * while salvar is true.
	 */
	AlertDialog.Builder builder1;

	/**
	 * Spinner labels. onCreate always fills in four entries, whatever the chiller count is.
	 */
	static List<String> li;
	/**
	 * Working chiller count. It starts from Bacnet_GCOP.amount_chillers, the buttons keep it
	 * within 1..4, and update_config copies it back.
	 */
	static int chiller_amount = 0;
	public ImageButton button_discoverCV;
	Button mvConfig,saveButton;
	/**
	 * Unsaved-changes flag. The count buttons and accepted variable edits set it, and
	 * update_config clears it, so the exit button only asks to save after a real edit.
	 */
	static boolean salvar=false;
	Button plantButton,bacnetButton,decrease1,increase1;
	/**
	 * Static, so the selected chiller keeps its value between openings of this screen while the
	 * process lives. It indexes the first dimension of both working arrays.
	 */
	public static int current_chiller=0;
	/**
	 * One label per input row, filled by update_data_display and onActivityResult with the
	 * variable name.
	 */
	TextView[] chn1= new TextView[17];
	Button[] set1= new Button[17];
	/**
	 * One label per output row, indexed like the second dimension of var_out_chllers_tem.
	 */
	TextView[] chn2= new TextView[6];

	Button[] set2= new Button[6];

	/**
	 * Numeric tag of the last set button pressed. onClick stores it and onActivityResult reads it
	 * back to find the row that was edited.
	 */
	int index_tag=0;
	/**
	 * Working copy of the input variables: four chillers by 17 rows. init_config fills it from
	 * Bacnet_GCOP.var_in_chllers and update_config writes it back.
	 */
	static Bacnet_GCOP.tobject_data var_in_chllers_tem[][] = new Bacnet_GCOP.tobject_data[4][17];
	/**
	 * Working copy of the output variables: four chillers by 6 rows, handled the same way as the
	 * input copy.
	 */
	static Bacnet_GCOP.tobject_data var_out_chllers_tem[][] = new Bacnet_GCOP.tobject_data[4][6];
	TextView integer_number1;

	/**
	 * Request code for the Variable_Definition launch; onActivityResult ignores results that carry
	 * any other code.
	 */
	private static final int REQUEST_CODE=15;
	Spinner selectedChiller;
	/**
	 * Values the two shared flags had on entry. They are held here while the flags are forced
	 * false, and restored on every exit path.
	 */
	static boolean haybacnet_tem = false;
	static boolean haymodbus_tem= false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.chiller_variables);
		cxt=this;
		// Marks the program as being in variable setup and resets its timer; both are reset again
		// on each exit path.
		Optimizer.is_variable_setup = true;
		Optimizer.time_var_setup = 0;

		// Save both flags before clearing them, so they stay off while this screen is open.
		haybacnet_tem = Bacnet_GCOP.haybacnet;
		haymodbus_tem = SerialModbus.haymodbus;
		Bacnet_GCOP.haybacnet = false;
		SerialModbus.haymodbus = false;

		salvar=false;
		// Must run before update_data_display and before any set-button click. It creates the
		// working arrays and the current_device_object that onClick writes into.
		init_config();
		Plant_Variables.init_config_plant();
		Aditional_Variables.init_config_additional();
		chiller_amount = Bacnet_GCOP.amount_chillers;
		li = new ArrayList<String>();
		li.add("Number 1");
		li.add("Number 2");
		li.add("Number 3");
		li.add("Number 4");
		integer_number1 = (TextView) findViewById(R.id.integer_number1);    //the display of the chillers number
		integer_number1.setText(Integer.toString(chiller_amount));          //initial value
		button_discoverCV = (ImageButton)findViewById(R.id.button_discoverCV);
		button_discoverCV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With unsaved edits, show the dialog; its buttons finish the activity. The flags
				// are restored here as well, so they are back even if the dialog is only
				// dismissed.
				if(salvar)
				{
					builder1.show();
					Bacnet_GCOP.haybacnet = haybacnet_tem;
					SerialModbus.haymodbus = haymodbus_tem;
				}
				else
				{
					Bacnet_GCOP.haybacnet = haybacnet_tem;
					SerialModbus.haymodbus = haymodbus_tem;
					Optimizer.is_variable_setup = false;
					Optimizer.time_var_setup = 0;
					Chiller_Variables.this.finish();
				}
			}
		});
		selectedChiller = (Spinner) findViewById(R.id.selectedChiller);
		add_spinner();
		selectedChiller.setSelection(current_chiller);
		selectedChiller.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The spinner always offers four entries. A choice past the current count falls
				// back to the first chiller: with chiller_amount 2, picking "Number 4" (pos 3)
				// gives chiller 0.
				current_chiller = pos;
				if(current_chiller>= chiller_amount)
				{
					current_chiller=0;
				}
				// Re-selects the corrected index so the spinner matches current_chiller before the
				// rows are redrawn.
				selectedChiller.setSelection(current_chiller);
				update_data_display();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		decrease1 = (Button) findViewById(R.id.decrease1);
		decrease1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count never goes below 1 here. A count of 0 taken from Bacnet_GCOP stays 0
				// until increase is pressed.
				if (chiller_amount >1) {
					chiller_amount=chiller_amount-1;
					salvar = true;
					// After shrinking, the selected chiller may lie past the new count, for
					// example chiller 3 when the count drops to 3, so it falls back to chiller 0.
					if(current_chiller>= chiller_amount)
					{
						current_chiller=0;
					}
					selectedChiller.setSelection(current_chiller);
					integer_number1.setText(Integer.toString(chiller_amount));
					update_data_display();
				}
			}});

		increase1 = (Button) findViewById(R.id.increase1);
		increase1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Four is the maximum because the working arrays have four chiller rows.
				if (chiller_amount < 4) {
					chiller_amount=chiller_amount+1;
					salvar = true;
					if(current_chiller>= chiller_amount)
					{
						current_chiller=0;
					}
					selectedChiller.setSelection(current_chiller);
					integer_number1.setText(Integer.toString(chiller_amount));
					update_data_display();
				}
			}
		});

		// Selects the first entry; when the spinner listener fires for it, chiller 0 becomes
		// current.
		selectedChiller.setSelection(0);
		plantButton = (Button) findViewById(R.id.plantButton);
		plantButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(cxt, Plant_Variables.class));
			}
		});

		mvConfig = (Button) findViewById(R.id.mvConfig);
		mvConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(cxt, MV_Variables.class));
			}
		});

		bacnetButton = (Button) findViewById(R.id.bacnetButton);
		bacnetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(cxt, Aditional_Variables.class));
			}
		});
		saveButton = (Button) findViewById(R.id.saveConfig);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Save the configuration data in the file
					save_config();
					// The toast is shown without checking what save_config did, because any
					// RuntimeException inside update_config is caught there.
					Toast.makeText(cxt , "Configuration file was saved..", Toast.LENGTH_LONG).show();
			}
		});

		// Label i pairs with set button i, so row i of the current chiller shows in chn1[i].
		chn1[0]= (TextView) findViewById(R.id.chn1);
		chn1[1]= (TextView) findViewById(R.id.chn2);
		chn1[2]= (TextView) findViewById(R.id.chn3);
		chn1[3]= (TextView) findViewById(R.id.chn4);
		chn1[4]= (TextView) findViewById(R.id.chn5);
		chn1[5]= (TextView) findViewById(R.id.chn6);
		chn1[6]= (TextView) findViewById(R.id.chn7);
		chn1[7]= (TextView) findViewById(R.id.chn8);
		chn1[8]= (TextView) findViewById(R.id.chn9);
		chn1[9]= (TextView) findViewById(R.id.chn10);
		chn1[10]= (TextView) findViewById(R.id.chn11);
		chn1[11]= (TextView) findViewById(R.id.chn12);
		chn1[12]= (TextView) findViewById(R.id.chn13);
		chn1[13]= (TextView) findViewById(R.id.chn14);
		chn1[14]= (TextView) findViewById(R.id.chn15);
		chn1[15]= (TextView) findViewById(R.id.chn16);
		chn1[16]= (TextView) findViewById(R.id.chn17);
		chn2[0]= (TextView) findViewById(R.id.chn21);
		chn2[1]= (TextView) findViewById(R.id.chn22);
		chn2[2]= (TextView) findViewById(R.id.chn23);
		chn2[3]= (TextView) findViewById(R.id.chn24);
		chn2[4]= (TextView) findViewById(R.id.chn25);
		chn2[5]= (TextView) findViewById(R.id.chn26);
		set1[0]= (Button) findViewById(R.id.set1);
		// All set buttons share this activity's onClick, which tells the rows apart by the
		// button's numeric tag, not by its id.
		set1[0].setOnClickListener(this);
		set1[1] = (Button) findViewById(R.id.set2);
		set1[1].setOnClickListener(this);
		set1[2] = (Button) findViewById(R.id.set3);
		set1[2].setOnClickListener(this);
		set1[3] = (Button) findViewById(R.id.set4);
		set1[3].setOnClickListener(this);
		set1[4] = (Button) findViewById(R.id.set5);
		set1[4].setOnClickListener(this);
		set1[5] = (Button) findViewById(R.id.set6);
		set1[5].setOnClickListener(this);
		set1[6] = (Button) findViewById(R.id.set7);
		set1[6].setOnClickListener(this);
		set1[7] = (Button) findViewById(R.id.set8);
		set1[7].setOnClickListener(this);
		set1[8] = (Button) findViewById(R.id.set9);
		set1[8].setOnClickListener(this);
		set1[9] = (Button) findViewById(R.id.set10);
		set1[9].setOnClickListener(this);
		set1[10] = (Button) findViewById(R.id.set11);
		set1[10].setOnClickListener(this);
		set1[11] = (Button) findViewById(R.id.set12);
		set1[11].setOnClickListener(this);
		set1[12] = (Button) findViewById(R.id.set13);
		set1[12].setOnClickListener(this);
		set1[13] = (Button) findViewById(R.id.set14);
		set1[13].setOnClickListener(this);
		set1[14] = (Button) findViewById(R.id.set15);
		set1[14].setOnClickListener(this);
		set1[15] = (Button) findViewById(R.id.set16);
		set1[15].setOnClickListener(this);
		set1[16] = (Button) findViewById(R.id.set17);
		set1[16].setOnClickListener(this);

		// Output buttons go through the same onClick. A tag of 20 or more selects output row tag
		// minus 20.
		set2[0]= (Button) findViewById(R.id.set21);
		set2[0].setOnClickListener(this);
		set2[1] = (Button) findViewById(R.id.set22);
		set2[1].setOnClickListener(this);
		set2[2] = (Button) findViewById(R.id.set23);
		set2[2].setOnClickListener(this);
		set2[3] = (Button) findViewById(R.id.set24);
		set2[3].setOnClickListener(this);
		set2[4] = (Button) findViewById(R.id.set25);
		set2[4].setOnClickListener(this);
		set2[5] = (Button) findViewById(R.id.set26);
		set2[5].setOnClickListener(this);
		update_data_display();
		builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Data has not being saved. Do you want to save it?");
		builder1.setCancelable(true);
		// Yes saves first and then finishes. Because save_config sets haybacnet_tem true, the
		// restore that follows turns haybacnet back on.
		builder1.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				save_config();

				Bacnet_GCOP.haybacnet = haybacnet_tem;
				SerialModbus.haymodbus = haymodbus_tem;
				Optimizer.is_variable_setup = false;
				Optimizer.time_var_setup = 0;
				Toast.makeText(cxt, "Configuration file was saved..", Toast.LENGTH_LONG).show();
				dialog.cancel();
				Chiller_Variables.this.finish();
			}
		});
		// No throws away the working copies; the live Bacnet_GCOP tables keep their last saved
		// values.
		builder1.setNegativeButton( "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Bacnet_GCOP.haybacnet = haybacnet_tem;
				SerialModbus.haymodbus = haymodbus_tem;
				Optimizer.is_variable_setup = false;
				Optimizer.time_var_setup = 0;
				dialog.cancel();
				Chiller_Variables.this.finish();
			}
		});

	}
	/**
	 * Redraws the rows for current_chiller. A row shows its name only when its address is
	 * non-blank after trimming, and a blank address clears the label.
	 */
	void update_data_display()
	{
		try
		{
			for(int i=0;i<17;i++) {
				if(!var_in_chllers_tem[current_chiller][i].bac_add.trim().equals(""))
				{
					chn1[i].setText(var_in_chllers_tem[current_chiller][i].namevar);
				}
				else
				{
					chn1[i].setText("");
				}
			}
			for(int i=0;i<6;i++) {
				if(!var_out_chllers_tem[current_chiller][i].bac_add.trim().equals(""))
				{
					chn2[i].setText(var_out_chllers_tem[current_chiller][i].namevar);
				}
				else
				{
					chn2[i].setText("");
				}
			}
		}
		catch (RuntimeException e) {}
	}
	/**
	 * Binds the four fixed labels in li to the chiller spinner.
	 */
	void add_spinner()
	{
		ArrayAdapter<String> adapter_stream = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, li);
		adapter_stream.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectedChiller .setAdapter(adapter_stream);
	}

	/**
	 * Copies every field of the live chiller tables into new working objects. Each objident gets
	 * its own four-byte array, so byte edits here never reach Bacnet_GCOP until update_config
	 * copies them back.
	 */
	void init_config()
	{
		try {
			// Fresh transfer object for the Variable_Definition screen, with a four-byte objident
			// for onClick to fill.
			Variable_Definition.current_device_object = new Bacnet_GCOP.tdevice_objects();
			Variable_Definition.current_device_object.objident = new byte[4];
			int i, j, k;

			for (i = 0; i < 4; i++) {
				for (j = 0; j < 17; j++) {
					var_in_chllers_tem[i][j] = new Bacnet_GCOP.tobject_data();
					var_in_chllers_tem[i][j].bac_add = Bacnet_GCOP.var_in_chllers[i][j].bac_add;
					var_in_chllers_tem[i][j].namevar = Bacnet_GCOP.var_in_chllers[i][j].namevar;
					var_in_chllers_tem[i][j].objident = new byte[4];
					for (k = 0; k < 4; k++) {
						var_in_chllers_tem[i][j].objident[k] = Bacnet_GCOP.var_in_chllers[i][j].objident[k];
					}
					var_in_chllers_tem[i][j].Devport = Bacnet_GCOP.var_in_chllers[i][j].Devport;
					var_in_chllers_tem[i][j].objtype = Bacnet_GCOP.var_in_chllers[i][j].objtype;
					var_in_chllers_tem[i][j].defined = Bacnet_GCOP.var_in_chllers[i][j].defined;
					var_in_chllers_tem[i][j].dadr = Bacnet_GCOP.var_in_chllers[i][j].dadr;
					var_in_chllers_tem[i][j].dlen = Bacnet_GCOP.var_in_chllers[i][j].dlen;
					var_in_chllers_tem[i][j].dnet = Bacnet_GCOP.var_in_chllers[i][j].dnet;
					var_in_chllers_tem[i][j].apdu = Bacnet_GCOP.var_in_chllers[i][j].apdu;
					var_in_chllers_tem[i][j].unit = Bacnet_GCOP.var_in_chllers[i][j].unit;
					var_in_chllers_tem[i][j].prot = Bacnet_GCOP.var_in_chllers[i][j].prot;
				}
				for (j = 0; j < 6; j++) {
					var_out_chllers_tem[i][j] = new Bacnet_GCOP.tobject_data();
					var_out_chllers_tem[i][j].bac_add = Bacnet_GCOP.var_out_chllers[i][j].bac_add;
					var_out_chllers_tem[i][j].namevar = Bacnet_GCOP.var_out_chllers[i][j].namevar;
					var_out_chllers_tem[i][j].objident = new byte[4];
					for (k = 0; k < 4; k++) {
						var_out_chllers_tem[i][j].objident[k] = Bacnet_GCOP.var_out_chllers[i][j].objident[k];
					}
					var_out_chllers_tem[i][j].Devport = Bacnet_GCOP.var_out_chllers[i][j].Devport;
					var_out_chllers_tem[i][j].objtype = Bacnet_GCOP.var_out_chllers[i][j].objtype;
					var_out_chllers_tem[i][j].defined = Bacnet_GCOP.var_out_chllers[i][j].defined;
					var_out_chllers_tem[i][j].dadr = Bacnet_GCOP.var_out_chllers[i][j].dadr;
					var_out_chllers_tem[i][j].dlen = Bacnet_GCOP.var_out_chllers[i][j].dlen;
					var_out_chllers_tem[i][j].dnet = Bacnet_GCOP.var_out_chllers[i][j].dnet;
					var_out_chllers_tem[i][j].apdu = Bacnet_GCOP.var_out_chllers[i][j].apdu;
					var_out_chllers_tem[i][j].unit = Bacnet_GCOP.var_out_chllers[i][j].unit;
					var_out_chllers_tem[i][j].prot = Bacnet_GCOP.var_out_chllers[i][j].prot;
				}
			}
		}
		catch (RuntimeException e) {}
	}

	/**
	 * Order matters: update_config and the plant and additional updates commit the edits first,
	 * and the flags and values derived next are computed from those committed tables.
	 */
	public static void save_config()
	{
		update_config();
		Plant_Variables.update_config_plant();
		Aditional_Variables.update_config_additional();

	//Check some variable types of the bacnet configuration
		Bacnet_GCOP.defined_bacnet_vars=false;
		// The result is true if any of the 20 bacnet_vars entries is defined.
		for(int j=0; j<20; j++)
		{
			if(Bacnet_GCOP.bacnet_vars[j].defined )
				Bacnet_GCOP.defined_bacnet_vars = true;
		}
		// Plant control depends only on whether the first sequence entry is defined.
		if(Bacnet_GCOP.var_seq_chllers[0].defined )
		{
			Bacnet_GCOP.plant_control =true;
		}
		else
		{
			Bacnet_GCOP.plant_control =false;

		}
		// The count is narrowed to a byte; values here stay within 0..4.
		Bacnet_GCOP.supervisor.cant_chiller =(byte)Bacnet_GCOP.amount_chillers;
		Bacnet_GCOP.check_sp_control();
		Bacnet_GCOP.compute_load();
		// Makes every exit path after a save turn haybacnet on, whatever its value was on entry.
		haybacnet_tem = true;
		Bacnet_GCOP.write_bacnet_gcop();
		// Set after the write; it is left for code outside this screen to read.
		Bacnet_GCOP.loadconfig_gcop = true;
	}

	/**
	 * Writes the working copies back into the live tables and clears salvar. It also works out
	 * cant_c, which is one more than the highest chiller index that has any non-empty address.
	 */
	public static void update_config()
	{
		try
		{
			salvar=false;
			int cant_c =0 ;
			Bacnet_GCOP.amount_chillers = chiller_amount;
			for(int i=0;i<4;i++)
			{
				for (int j = 0; j < 17; j++)
				{
					Bacnet_GCOP.var_in_chllers[i][j].bac_add = var_in_chllers_tem[i][j].bac_add;
					// This test uses equals without trim, while the display uses trim. An address
					// of only spaces still counts a chiller here, but shows as blank.
					if(!Bacnet_GCOP.var_in_chllers[i][j].bac_add.equals(""))
					{
						cant_c =i+1;
					}
					Bacnet_GCOP.var_in_chllers[i][j].namevar = var_in_chllers_tem[i][j].namevar;
					for (int k = 0; k < 4; k++) {
						Bacnet_GCOP.var_in_chllers[i][j].objident[k] = var_in_chllers_tem[i][j].objident[k];
					}
					Bacnet_GCOP.var_in_chllers[i][j].Devport = var_in_chllers_tem[i][j].Devport;
					Bacnet_GCOP.var_in_chllers[i][j].objtype = var_in_chllers_tem[i][j].objtype;
					Bacnet_GCOP.var_in_chllers[i][j].defined = var_in_chllers_tem[i][j].defined;
					Bacnet_GCOP.var_in_chllers[i][j].apdu = var_in_chllers_tem[i][j].apdu;
					Bacnet_GCOP.var_in_chllers[i][j].unit = var_in_chllers_tem[i][j].unit;
					Bacnet_GCOP.var_in_chllers[i][j].dnet = var_in_chllers_tem[i][j].dnet;
					Bacnet_GCOP.var_in_chllers[i][j].dlen = var_in_chllers_tem[i][j].dlen;
					Bacnet_GCOP.var_in_chllers[i][j].dadr = var_in_chllers_tem[i][j].dadr;
					Bacnet_GCOP.var_in_chllers[i][j].prot = var_in_chllers_tem[i][j].prot;

				}
				for (int j = 0; j < 6; j++)
				{
					Bacnet_GCOP.var_out_chllers[i][j].bac_add = var_out_chllers_tem[i][j].bac_add;
					if(!Bacnet_GCOP.var_out_chllers[i][j].bac_add.equals(""))
					{
						cant_c =i+1;
					}
					Bacnet_GCOP.var_out_chllers[i][j].namevar = var_out_chllers_tem[i][j].namevar;
					for (int k = 0; k < 4; k++) {
						Bacnet_GCOP.var_out_chllers[i][j].objident[k] = var_out_chllers_tem[i][j].objident[k];
					}
					Bacnet_GCOP.var_out_chllers[i][j].Devport = var_out_chllers_tem[i][j].Devport;
					Bacnet_GCOP.var_out_chllers[i][j].objtype = var_out_chllers_tem[i][j].objtype;
					Bacnet_GCOP.var_out_chllers[i][j].defined = var_out_chllers_tem[i][j].defined;
					Bacnet_GCOP.var_out_chllers[i][j].apdu = var_out_chllers_tem[i][j].apdu;
					Bacnet_GCOP.var_out_chllers[i][j].unit = var_out_chllers_tem[i][j].unit;
					Bacnet_GCOP.var_out_chllers[i][j].dnet = var_out_chllers_tem[i][j].dnet;
					Bacnet_GCOP.var_out_chllers[i][j].dlen = var_out_chllers_tem[i][j].dlen;
					Bacnet_GCOP.var_out_chllers[i][j].dadr = var_out_chllers_tem[i][j].dadr;
					Bacnet_GCOP.var_out_chllers[i][j].prot = var_out_chllers_tem[i][j].prot;
				}
			}
			// With no address anywhere the count becomes 0, even if the user set it higher.
			// Example: chiller_amount 2 with only chiller index 2 addressed gives cant_c 3, which
			// is non-zero, so the count stays 2. If chiller_amount is 0 in that case, the count
			// becomes 3.
			if(cant_c==0)
			{
				Bacnet_GCOP.amount_chillers =0;
			}
			else  if(cant_c>0 && Bacnet_GCOP.amount_chillers==0)
			{
				Bacnet_GCOP.amount_chillers = cant_c;
			}
		}
		catch (RuntimeException e) {}
	}
	/**
	 * Rebuilds the spinner labels to match chiller_amount and, like the other handlers, resets the
	 * selection when it falls past the count.
	 */
	void fill_chiller()
	{
		int i;
		li.clear();
		for(i=0;i<chiller_amount;i++)
		{
			li.add("Number " + Integer.toString(i+1));
		}
		if(current_chiller>= chiller_amount)
		{
			current_chiller=0;
		}
	}

	/**
	 * The system back key does not leave this screen; only the exit button or the dialog can
	 * finish it.
	 */
	@Override
	public void onBackPressed()
	{
		Toast.makeText(this , "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Relies on each set button carrying a numeric tag. Tags below 20 address input rows;
		// higher ones address output rows.
		index_tag=Integer.parseInt(v.getTag().toString());
		if(index_tag<20 )
		{
			//chiller input
			Variable_Definition.current_device_object.bac_add = var_in_chllers_tem[current_chiller][index_tag].bac_add;
			Variable_Definition.current_device_object.namevar = var_in_chllers_tem[current_chiller][index_tag].namevar;
			for (int k = 0; k < 4; k++) {
				Variable_Definition.current_device_object.objident[k] = var_in_chllers_tem[current_chiller][index_tag].objident[k];
			}
			// Packs bytes 1 to 3 into an int, keeping only the low six bits of byte 1. Example:
			// bytes {0x00, 0x41, 0x02, 0x03} give (1<<16) + (2<<8) + 3 = 66051.
			Variable_Definition.current_device_object.objint = ((Variable_Definition.current_device_object.objident[1] & 0x3F) << 16) + ((Variable_Definition.current_device_object.objident[2] & 0xFF) << 8) + (Variable_Definition.current_device_object.objident[3] & 0xFF);
			Variable_Definition.current_device_object.Devport = var_in_chllers_tem[current_chiller][index_tag].Devport;
			Variable_Definition.current_device_object.objtype =  var_in_chllers_tem[current_chiller][index_tag].objtype;
			Variable_Definition.current_device_object.dadr = var_in_chllers_tem[current_chiller][index_tag].dadr;
			Variable_Definition.current_device_object.dlen = var_in_chllers_tem[current_chiller][index_tag].dlen;
			Variable_Definition.current_device_object.dnet = var_in_chllers_tem[current_chiller][index_tag].dnet;
			Variable_Definition.current_device_object.apdu = var_in_chllers_tem[current_chiller][index_tag].apdu;
			Variable_Definition.current_device_object.unit =  var_in_chllers_tem[current_chiller][index_tag].unit;
		}
		else
		{
			// Maps an output tag to its row, for example tag 22 to output row 2.
			int index = index_tag-20;
			//chiller output
			Variable_Definition.current_device_object.bac_add = var_out_chllers_tem[current_chiller][index].bac_add;
			Variable_Definition.current_device_object.namevar = var_out_chllers_tem[current_chiller][index].namevar;
			for (int k = 0; k < 4; k++) {
				Variable_Definition.current_device_object.objident[k] = var_out_chllers_tem[current_chiller][index].objident[k];
			}
			Variable_Definition.current_device_object.objint = ((Variable_Definition.current_device_object.objident[1] & 0x3F) << 16) + ((Variable_Definition.current_device_object.objident[2] & 0xFF) << 8) + (Variable_Definition.current_device_object.objident[3] & 0xFF);
			Variable_Definition.current_device_object.Devport = var_out_chllers_tem[current_chiller][index].Devport;
			Variable_Definition.current_device_object.objtype =  var_out_chllers_tem[current_chiller][index].objtype;
			Variable_Definition.current_device_object.dadr = var_out_chllers_tem[current_chiller][index].dadr;
			Variable_Definition.current_device_object.dlen = var_out_chllers_tem[current_chiller][index].dlen;
			Variable_Definition.current_device_object.dnet = var_out_chllers_tem[current_chiller][index].dnet;
			Variable_Definition.current_device_object.apdu = var_out_chllers_tem[current_chiller][index].apdu;
			Variable_Definition.current_device_object.unit =  var_out_chllers_tem[current_chiller][index].unit;
		}
		// Variable_Definition reads and writes current_device_object directly, and its result
		// comes back through onActivityResult.
		intent = new Intent(this, Variable_Definition.class);
		startActivityForResult(intent ,REQUEST_CODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Acts only when Variable_Definition accepted a value. Clearing that flag first stops a
		// later cancelled edit from reapplying stale data.
		if ((requestCode== REQUEST_CODE) && (Variable_Definition.accepted_value))            //A new value was selected
		{
			Variable_Definition.accepted_value=false;
			salvar=true;
			if(index_tag<20 )
			{
				// The address is trimmed on the way in, so the empty check below and the one in
				// update_config give the same answer.
				var_in_chllers_tem[current_chiller][index_tag].bac_add = Variable_Definition.current_device_object.bac_add.trim();
				var_in_chllers_tem[current_chiller][index_tag].namevar = Variable_Definition.current_device_object.namevar;
				for (int k = 0; k < 4; k++) {
					var_in_chllers_tem[current_chiller][index_tag].objident[k] = Variable_Definition.current_device_object.objident[k];
				}
				var_in_chllers_tem[current_chiller][index_tag].Devport = Variable_Definition.current_device_object.Devport;
				var_in_chllers_tem[current_chiller][index_tag].objtype = Variable_Definition.current_device_object.objtype;
				var_in_chllers_tem[current_chiller][index_tag].dadr = Variable_Definition.current_device_object.dadr;
				var_in_chllers_tem[current_chiller][index_tag].dlen = Variable_Definition.current_device_object.dlen;
				var_in_chllers_tem[current_chiller][index_tag].dnet = Variable_Definition.current_device_object.dnet;
				var_in_chllers_tem[current_chiller][index_tag].apdu = Variable_Definition.current_device_object.apdu;
				var_in_chllers_tem[current_chiller][index_tag].unit = Variable_Definition.current_device_object.unit;
				// A non-empty address marks the row defined and sets prot to 1. An empty one marks
				// it undefined and leaves prot as it was.
				if(!var_in_chllers_tem[current_chiller][index_tag].bac_add.equals(""))
				{
					var_in_chllers_tem[current_chiller][index_tag].defined = true;
					var_in_chllers_tem[current_chiller][index_tag].prot = 1;
					chn1[index_tag].setText(var_in_chllers_tem[current_chiller][index_tag].namevar);
				}
				else
				{
					var_in_chllers_tem[current_chiller][index_tag].defined = false;
					chn1[index_tag].setText("");
				}
			}
			else
			{
				// Stores the offset row back into index_tag, so after this branch the field holds
				// the row number rather than the button tag.
				index_tag =index_tag-20;
				var_out_chllers_tem[current_chiller][index_tag].bac_add = Variable_Definition.current_device_object.bac_add.trim();
				var_out_chllers_tem[current_chiller][index_tag].namevar = Variable_Definition.current_device_object.namevar;
				for (int k = 0; k < 4; k++) {
					var_out_chllers_tem[current_chiller][index_tag].objident[k] = Variable_Definition.current_device_object.objident[k];
				}
				var_out_chllers_tem[current_chiller][index_tag].Devport = Variable_Definition.current_device_object.Devport;
				var_out_chllers_tem[current_chiller][index_tag].objtype = Variable_Definition.current_device_object.objtype;
				var_out_chllers_tem[current_chiller][index_tag].dadr = Variable_Definition.current_device_object.dadr;
				var_out_chllers_tem[current_chiller][index_tag].dlen = Variable_Definition.current_device_object.dlen;
				var_out_chllers_tem[current_chiller][index_tag].dnet = Variable_Definition.current_device_object.dnet;
				var_out_chllers_tem[current_chiller][index_tag].apdu = Variable_Definition.current_device_object.apdu;
				var_out_chllers_tem[current_chiller][index_tag].unit = Variable_Definition.current_device_object.unit;
				if(!var_out_chllers_tem[current_chiller][index_tag].bac_add.equals(""))
				{
					var_out_chllers_tem[current_chiller][index_tag].defined = true;
					var_out_chllers_tem[current_chiller][index_tag].prot = 1;
					chn2[index_tag].setText(var_out_chllers_tem[current_chiller][index_tag].namevar);
				}
				else
				{
					var_out_chllers_tem[current_chiller][index_tag].defined = false;
					chn2[index_tag].setText("");
				}
			}
		}
	}
}
