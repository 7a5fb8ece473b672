/*
 * Provides a landscape settings screen for plant-wide values: a temperature offset,
 * running/stopped and alarm on/off codes, voltage, power factor, four chiller counts, and bound
 * points for two sequence entries and ten single-point entries. Its static *_tem fields are a
 * working copy of the matching Bacnet_GCOP globals. init_config_plant fills the copy from the
 * globals, and update_config_plant writes it back. onCreate displays the copy through
 * update_data_display, and the buttons and text fields edit only the copy. Point bindings go out
 * through Variable_Definition.current_device_object and come back in onActivityResult. Saving runs
 * get_data first and calls Chiller_Variables.save_config only when all seven fields parse.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.ala_off;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.ala_on;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.chillers_numbers;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.offset_oa;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.sta_off;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.sta_on;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.val_factor;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.val_voltage;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.var_SPV_chllers;
import static android_serialport_api.gcop_optimizer.Bacnet_GCOP.var_seq_chllers;
import static android_serialport_api.gcop_optimizer.Optimizer.time_var_setup;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android_serialport_api.gcop_optimizer.Bacnet_GCOP.tobject_data;

import java.util.Locale;

/**
 * The activity is its own OnClickListener, so the twelve point-selection buttons (two in setpt1,
 * ten in setpt2) share one handler that dispatches on the view's tag.
 */
public class Plant_Variables extends Activity implements OnClickListener {
	/**
	 * Marks launches of Variable_Definition, so onActivityResult can ignore results returned for
	 * any other request code.
	 */
	private final static int REQUEST_CODE = 16;
	/**
	 * Static context used by the toasts in get_data and the dialog handlers. onCreate assigns it
	 * before any click can reach those paths.
	 */
	static Context cxt;
	/**
	 * Working copy of the 19 var_seq_chllers entries. The entries stay null until
	 * init_config_plant creates them; onClick indexes the array directly with tags below 20.
	 */
	static tobject_data var_seq_chllers_tem[] = new tobject_data[19];
	/**
	 * Working copy of the 11 var_SPV_chllers entries. Index 0 is copied back and forth but never
	 * shown here; indices 1 to 10 map to labels ptn2[0] to ptn2[9].
	 */
	static tobject_data var_SPV_chllers_tem[] = new tobject_data[11];
	/**
	 * Unsaved-changes flag. Button presses, field clicks and accepted point definitions set it.
	 * update_config_plant clears it, and onCreate resets it. It decides whether leaving the screen
	 * shows the save prompt.
	 */
	static boolean salvar = false;
	/**
	 * These initial values last only until init_config_plant copies the globals over them.
	 */
	static float offset_oa_tem = 0;
	static short sta_on_tem = 1;
	static short sta_off_tem = 0;
	static short ala_on_tem = 1;
	static short ala_off_tem = 0;
	/**
	 * Chiller counts are stored as bytes. The decrease buttons stop at 0, but the increase buttons
	 * have no upper limit, so a count at 127 wraps to -128.
	 */
	static byte chillers_numbers_tem[] = { 1, 2, 3, 4 };
	static float val_voltage_tem = (float) 430.0;
	static float val_factor_tem = (float) 0.90;

	/**
	 * Field order is offset, running, stopped, alarm on, alarm off, voltage, power factor.
	 * update_data_display and get_data both depend on this order.
	 */
	EditText param[] = new EditText[7];
	/**
	 * Read-only labels for chillers_numbers_tem[0..3], changed only through the increase/decrease
	 * buttons.
	 */
	TextView param1[] = new TextView[4];

	Button decrease_1, decrease_2, decrease_3, decrease_4;
	Button increase_1, increase_2, increase_3, increase_4;
	Button setpt1[] = new Button[2];
	Button setpt2[] = new Button[10];
	TextView ptn1[] = new TextView[2];
	TextView ptn2[] = new TextView[10];
	Button saveButton;
	AlertDialog.Builder builder1;
	public ImageButton button_discoverPV;
	LinearLayout hideKey1;
	TextView hideKey2;
	/**
	 * Tag of the last point button pressed. onActivityResult reads it to know which working entry
	 * the returned definition belongs to.
	 */
	int index_tag = 0;
	InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.plant_variables);

		time_var_setup = 0;

		// The keyboard starts hidden. The three tappable views below are the way to bring it up.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		hideKey1 = (LinearLayout) this.findViewById(R.id.hideKey_1);
		hideKey1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggleSoftInput flips the keyboard's state, so tapping the same view again hides
				// it.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		hideKey2 = (TextView) this.findViewById(R.id.hideKey_2);
		hideKey2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});

		ImageView keyboardcontrol1 = (ImageView) this
				.findViewById(R.id.keyboardcontrol3);
		keyboardcontrol1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});

		// Set before any listener can fire, because get_data and the dialog show toasts through
		// this static reference.
		cxt = this;
		salvar = false;
		button_discoverPV = (ImageButton) findViewById(R.id.button_discoverPV);
		button_discoverPV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With pending edits, the Yes/No save prompt decides whether to save. Without
				// edits, the screen closes at once.
				if (salvar) {
					builder1.show();
				} else {
					finish();
				}
			}
		});

		decrease_1 = (Button) this.findViewById(R.id.decrease_1);
		decrease_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				// A count never goes below 0 through this button.
				if (chillers_numbers_tem[0] > 0)
					chillers_numbers_tem[0]--;
				param1[0].setText(Integer.toString(chillers_numbers_tem[0]));
			}
		});

		increase_1 = (Button) this.findViewById(R.id.increase_1);
		increase_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				// No upper check, so the byte wraps past 127.
				chillers_numbers_tem[0]++;
				param1[0].setText(Integer.toString(chillers_numbers_tem[0]));
			}
		});

		decrease_2 = (Button) this.findViewById(R.id.decrease_2);
		decrease_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				if (chillers_numbers_tem[1] > 0)
					chillers_numbers_tem[1]--;
				param1[1].setText(Integer.toString(chillers_numbers_tem[1]));
			}
		});

		increase_2 = (Button) this.findViewById(R.id.increase_2);
		increase_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				chillers_numbers_tem[1]++;
				param1[1].setText(Integer.toString(chillers_numbers_tem[1]));
			}
		});

		decrease_3 = (Button) this.findViewById(R.id.decrease_3);
		decrease_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				if (chillers_numbers_tem[2] > 0)
					chillers_numbers_tem[2]--;
				param1[2].setText(Integer.toString(chillers_numbers_tem[2]));
			}
		});

		increase_3 = (Button) this.findViewById(R.id.increase_3);
		increase_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				chillers_numbers_tem[2]++;
				param1[2].setText(Integer.toString(chillers_numbers_tem[2]));
			}
		});

		decrease_4 = (Button) this.findViewById(R.id.decrease_4);
		decrease_4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				if (chillers_numbers_tem[3] > 0)
					chillers_numbers_tem[3]--;
				param1[3].setText(Integer.toString(chillers_numbers_tem[3]));
			}
		});

		increase_4 = (Button) this.findViewById(R.id.increase_4);
		increase_4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
				chillers_numbers_tem[3]++;
				param1[3].setText(Integer.toString(chillers_numbers_tem[3]));
			}
		});

		saveButton = (Button) findViewById(R.id.saveConfig1);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the configuration only when all seven fields parse. On failure, get_data
				// has already shown which field was rejected.
				if (get_data() == 0) {
					Chiller_Variables.save_config();
					Toast.makeText(cxt, "Configuration file was saved..",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// These labels show namevar of each bound point, or stay blank when the entry has no
		// bac_add.
		ptn1[0] = (TextView) this.findViewById(R.id.ptn1);
		ptn1[1] = (TextView) this.findViewById(R.id.ptn2);
		ptn2[0] = (TextView) this.findViewById(R.id.ptn21);
		ptn2[1] = (TextView) this.findViewById(R.id.ptn22);
		ptn2[2] = (TextView) this.findViewById(R.id.ptn23);
		ptn2[3] = (TextView) this.findViewById(R.id.ptn24);
		ptn2[4] = (TextView) this.findViewById(R.id.ptn25);
		ptn2[5] = (TextView) this.findViewById(R.id.ptn26);
		ptn2[6] = (TextView) this.findViewById(R.id.ptn27);
		ptn2[7] = (TextView) this.findViewById(R.id.ptn28);
		ptn2[8] = (TextView) this.findViewById(R.id.ptn29);
		ptn2[9] = (TextView) this.findViewById(R.id.ptn30);

		// Which working entry a button edits comes from its tag in the layout, not from its array
		// position; onClick parses that tag.
		setpt1[0] = (Button) this.findViewById(R.id.setpt1);
		setpt1[0].setOnClickListener(this);
		setpt1[1] = (Button) this.findViewById(R.id.setpt2);
		setpt1[1].setOnClickListener(this);

		setpt2[0] = (Button) this.findViewById(R.id.setpt21);
		setpt2[0].setOnClickListener(this);
		setpt2[1] = (Button) this.findViewById(R.id.setpt22);
		setpt2[1].setOnClickListener(this);
		setpt2[2] = (Button) this.findViewById(R.id.setpt23);
		setpt2[2].setOnClickListener(this);
		setpt2[3] = (Button) this.findViewById(R.id.setpt24);
		setpt2[3].setOnClickListener(this);
		setpt2[4] = (Button) this.findViewById(R.id.setpt25);
		setpt2[4].setOnClickListener(this);
		setpt2[5] = (Button) this.findViewById(R.id.setpt26);
		setpt2[5].setOnClickListener(this);
		setpt2[6] = (Button) this.findViewById(R.id.setpt27);
		setpt2[6].setOnClickListener(this);
		setpt2[7] = (Button) this.findViewById(R.id.setpt28);
		setpt2[7].setOnClickListener(this);
		setpt2[8] = (Button) this.findViewById(R.id.setpt29);
		setpt2[8].setOnClickListener(this);
		setpt2[9] = (Button) this.findViewById(R.id.setpt30);
		setpt2[9].setOnClickListener(this);

		param[0] = (EditText) this.findViewById(R.id.param1);
		// Only a click on the field sets the flag; changing its text without a click does not mark
		// the screen as changed.
		param[0].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[1] = (EditText) this.findViewById(R.id.param2);
		param[1].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[2] = (EditText) this.findViewById(R.id.param3);
		param[2].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[3] = (EditText) this.findViewById(R.id.param4);
		param[3].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[4] = (EditText) this.findViewById(R.id.param5);
		param[4].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[5] = (EditText) this.findViewById(R.id.param6);
		param[5].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param[6] = (EditText) this.findViewById(R.id.param7);
		param[6].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				salvar = true;
			}
		});

		param1[0] = (TextView) this.findViewById(R.id.param8);
		param1[1] = (TextView) this.findViewById(R.id.param9);
		param1[2] = (TextView) this.findViewById(R.id.param10);
		param1[3] = (TextView) this.findViewById(R.id.param11);

		// Must run after all the findViewById calls above, because it writes into every one of
		// those views.
		update_data_display();

		builder1 = new AlertDialog.Builder(this);
		// Built after the listeners but before any click can happen, so button_discoverPV's
		// handler always finds builder1 assigned.
		builder1.setMessage("Data has not being saved. Do you want to save it?");
		builder1.setCancelable(true);
		builder1.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Yes saves and closes only if every field parses. Otherwise the dialog
						// closes, the screen stays open and the rejected field's toast shows.
						if (get_data() == 0) {
							Chiller_Variables.save_config();
							Toast.makeText(cxt,
									"Configuration file was saved..",
									Toast.LENGTH_LONG).show();
							dialog.cancel();
							finish();
						} else
							dialog.cancel();
					}
				});

		// No closes without saving. Because the *_tem fields are static, the edits stay in them
		// until init_config_plant refills them.
		builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});

	}

	/**
	 * Copies the working values into the views. Point labels show the name only when bac_add is
	 * non-blank after trimming. Any RuntimeException stops the refresh where it occurred, for
	 * example a null entry before init_config_plant has run, and leaves the remaining views
	 * unchanged.
	 */
	void update_data_display() {
		try {
			for (int i = 0; i < 2; i++) {
				if (!var_seq_chllers_tem[i].bac_add.trim().equals(""))
					ptn1[i].setText(var_seq_chllers_tem[i].namevar);
				else
					ptn1[i].setText("");
			}
			// Starts at 1, so SPV entry 0 never appears; entry i is shown in ptn2[i - 1].
			for (int i = 1; i < 11; i++) {
				if (!var_SPV_chllers_tem[i].bac_add.trim().equals(""))
					ptn2[i - 1].setText(var_SPV_chllers_tem[i].namevar);
				else
					ptn2[i - 1].setText("");
			}

			// "%7.02f" pads to seven characters, e.g. 430.0 becomes " 430.00". Float.parseFloat in
			// get_data ignores the leading space, so the text round-trips.
			param[0].setText(String.format(Locale.US, "%7.02f", offset_oa_tem));
			param[1].setText(Integer.toString(sta_on_tem));
			param[2].setText(Integer.toString(sta_off_tem));
			param[3].setText(Integer.toString(ala_on_tem));
			param[4].setText(Integer.toString(ala_off_tem));
			param[5].setText(String.format(Locale.US, "%7.02f", val_voltage_tem));
			param[6].setText(String.format(Locale.US, "%7.02f", val_factor_tem));

			param1[0].setText(Integer.toString(chillers_numbers_tem[0]));
			param1[1].setText(Integer.toString(chillers_numbers_tem[1]));
			param1[2].setText(Integer.toString(chillers_numbers_tem[2]));
			param1[3].setText(Integer.toString(chillers_numbers_tem[3]));

		} catch (RuntimeException e) {

		}
	}

	/**
	 * Parses the seven fields in display order into the working copy and returns 0 on success or 1
	 * on the first field that fails. Fields before the failing one have already been stored, and
	 * fields after it are not read.
	 */
	int get_data() {
		int result = 0;
		try {
			offset_oa_tem = Float.parseFloat(param[0].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Temperature offset Value...",
					Toast.LENGTH_LONG).show();
			return (1);
		}

		try {
			// parseInt accepts any int, and the cast keeps the low 16 bits, e.g. 70000 becomes
			// 4464 and 65536 becomes 0.
			sta_on_tem = (short) Integer.parseInt(param[1].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Chiller Running Value...",
					Toast.LENGTH_LONG).show();
			return (1);
		}

		try {
			sta_off_tem = (short) Integer.parseInt(param[2].getText()
					.toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Chiller Stopped Value...",
					Toast.LENGTH_LONG).show();
			return (1);
		}

		try {
			ala_on_tem = (short) Integer.parseInt(param[3].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Alarm ON Value...", Toast.LENGTH_LONG)
					.show();
			return (1);
		}

		try {
			ala_off_tem = (short) Integer.parseInt(param[4].getText()
					.toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Alarm OFF Value...", Toast.LENGTH_LONG)
					.show();
			return (1);
		}

		try {
			val_voltage_tem = Float.parseFloat(param[5].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Voltage Value...", Toast.LENGTH_LONG)
					.show();
			return (1);
		}

		try {
			val_factor_tem = Float.parseFloat(param[6].getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(cxt, "Invalid Power Factor Value...",
					Toast.LENGTH_LONG).show();
			// The last field sets result instead of returning, which has the same outcome as the
			// earlier early returns.
			result = 1;
		}
		return (result);
	}

	/**
	 * Copies the working entry chosen by the button's tag into
	 * Variable_Definition.current_device_object, then opens Variable_Definition for result. The
	 * edited values come back through onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		int k, l;
		// The tag must be an integer string; otherwise parseInt throws NumberFormatException out
		// of the handler.
		index_tag = Integer.parseInt(v.getTag().toString());
		// Tags below 20 index var_seq_chllers_tem directly. Larger tags select var_SPV_chllers_tem
		// after subtracting 19.
		if (index_tag < 20) {
			l = index_tag; // variable sequence of chillers
			Variable_Definition.current_device_object.bac_add = var_seq_chllers_tem[l].bac_add;
			Variable_Definition.current_device_object.namevar = var_seq_chllers_tem[l].namevar;
			for (k = 0; k < 4; k++)
				Variable_Definition.current_device_object.objident[k] = var_seq_chllers_tem[l].objident[k];
			// Combines the low 6 bits of objident[1] with objident[2] and objident[3] into a
			// 22-bit value, e.g. bytes {?, 0x41, 0x02, 0x05} give 0x01<<16 + 0x02<<8 + 0x05 =
			// 65536 + 512 + 5 = 66053.
			Variable_Definition.current_device_object.objint = ((short) (Variable_Definition.current_device_object.objident[1] & 0x3f) << 16)
					+ ((short) (Variable_Definition.current_device_object.objident[2] & 0xff) << 8) + (short) (Variable_Definition.current_device_object.objident[3] & 0xff);
			Variable_Definition.current_device_object.Devport = var_seq_chllers_tem[l].Devport;
			Variable_Definition.current_device_object.objtype = var_seq_chllers_tem[l].objtype;
			Variable_Definition.current_device_object.dadr = var_seq_chllers_tem[l].dadr;
			Variable_Definition.current_device_object.dlen = var_seq_chllers_tem[l].dlen;
			Variable_Definition.current_device_object.dnet = var_seq_chllers_tem[l].dnet;
			Variable_Definition.current_device_object.apdu = var_seq_chllers_tem[l].apdu;
			Variable_Definition.current_device_object.unit = var_seq_chllers_tem[l].unit;
		} else {
			// E.g. tag 20 selects SPV entry 1, whose label is ptn2[0], and tag 29 selects entry
			// 10.
			l = index_tag - 19; // Single point variables
			Variable_Definition.current_device_object.bac_add = var_SPV_chllers_tem[l].bac_add;
			Variable_Definition.current_device_object.namevar = var_SPV_chllers_tem[l].namevar;
			for (k = 0; k < 4; k++)
				Variable_Definition.current_device_object.objident[k] = var_SPV_chllers_tem[l].objident[k];
			Variable_Definition.current_device_object.objint = ((short) (Variable_Definition.current_device_object.objident[1] & 0x3f) << 16)
					+ ((short) (Variable_Definition.current_device_object.objident[2] & 0xff) << 8) + (short) (Variable_Definition.current_device_object.objident[3] & 0xff);
			Variable_Definition.current_device_object.Devport = var_SPV_chllers_tem[l].Devport;
			Variable_Definition.current_device_object.objtype = var_SPV_chllers_tem[l].objtype;
			Variable_Definition.current_device_object.dadr = var_SPV_chllers_tem[l].dadr;
			Variable_Definition.current_device_object.dlen = var_SPV_chllers_tem[l].dlen;
			Variable_Definition.current_device_object.dnet = var_SPV_chllers_tem[l].dnet;
			Variable_Definition.current_device_object.apdu = var_SPV_chllers_tem[l].apdu;
			Variable_Definition.current_device_object.unit = var_SPV_chllers_tem[l].unit;
		}

		Intent intent = new Intent(this, Variable_Definition.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * The system back key does not call super, so it never closes this screen; only
	 * button_discoverPV leaves it, through the unsaved-changes check.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Use BACK button to return Main Screen",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebuilds the working copy from the Bacnet_GCOP globals, discarding any unsaved edits. Each
	 * entry is a fresh object with its own objident array, so edits here do not reach the globals
	 * until update_config_plant. A RuntimeException, e.g. a null global entry, stops the copy
	 * partway without reporting.
	 */
	public static void init_config_plant() {
		int i, j;
		try {
			for (i = 0; i < 19; i++) {
				var_seq_chllers_tem[i] = new tobject_data();
				var_seq_chllers_tem[i].bac_add = var_seq_chllers[i].bac_add;
				var_seq_chllers_tem[i].namevar = var_seq_chllers[i].namevar;
				// A new 4-byte array, so writes to objident in onActivityResult do not alter the
				// global entry's bytes.
				var_seq_chllers_tem[i].objident = new byte[4];
				for (j = 0; j < 4; j++)
					var_seq_chllers_tem[i].objident[j] = var_seq_chllers[i].objident[j];
				var_seq_chllers_tem[i].Devport = var_seq_chllers[i].Devport;
				var_seq_chllers_tem[i].objtype = var_seq_chllers[i].objtype;
				var_seq_chllers_tem[i].defined = var_seq_chllers[i].defined;
				var_seq_chllers_tem[i].dadr = var_seq_chllers[i].dadr;
				var_seq_chllers_tem[i].dlen = var_seq_chllers[i].dlen;
				var_seq_chllers_tem[i].dnet = var_seq_chllers[i].dnet;
				var_seq_chllers_tem[i].apdu = var_seq_chllers[i].apdu;
				var_seq_chllers_tem[i].unit = var_seq_chllers[i].unit;
				var_seq_chllers_tem[i].prot = var_seq_chllers[i].prot;
			}
			for (i = 0; i < 11; i++) {
				var_SPV_chllers_tem[i] = new tobject_data();
				var_SPV_chllers_tem[i].bac_add = var_SPV_chllers[i].bac_add;
				var_SPV_chllers_tem[i].namevar = var_SPV_chllers[i].namevar;
				var_SPV_chllers_tem[i].objident = new byte[4];
				for (j = 0; j < 4; j++)
					var_SPV_chllers_tem[i].objident[j] = var_SPV_chllers[i].objident[j];
				var_SPV_chllers_tem[i].Devport = var_SPV_chllers[i].Devport;
				var_SPV_chllers_tem[i].objtype = var_SPV_chllers[i].objtype;
				var_SPV_chllers_tem[i].defined = var_SPV_chllers[i].defined;
				var_SPV_chllers_tem[i].dadr = var_SPV_chllers[i].dadr;
				var_SPV_chllers_tem[i].dlen = var_SPV_chllers[i].dlen;
				var_SPV_chllers_tem[i].dnet = var_SPV_chllers[i].dnet;
				var_SPV_chllers_tem[i].apdu = var_SPV_chllers[i].apdu;
				var_SPV_chllers_tem[i].unit = var_SPV_chllers[i].unit;
				var_SPV_chllers_tem[i].prot = var_SPV_chllers[i].prot;
			}

			offset_oa_tem = offset_oa;
			sta_on_tem = sta_on;
			sta_off_tem = sta_off;
			ala_on_tem = ala_on;
			ala_off_tem = ala_off;
			for (i = 0; i < 4; i++)
				chillers_numbers_tem[i] = chillers_numbers[i];
			val_voltage_tem = val_voltage;
			val_factor_tem = val_factor;
		} catch (RuntimeException e) {

		}
	}

	/**
	 * Writes the working copy back into the existing Bacnet_GCOP objects and values, making the
	 * edits live. A RuntimeException stops the copy partway, leaving the globals partly updated.
	 */
	public static void update_config_plant() {
		int i, j;
		try {
			// The dirty flag is cleared before copying, so it stays cleared even if the copy stops
			// on an exception.
			salvar = false;
			for (i = 0; i < 19; i++) {
				var_seq_chllers[i].bac_add = var_seq_chllers_tem[i].bac_add;
				var_seq_chllers[i].namevar = var_seq_chllers_tem[i].namevar;
				// Copies into the global entry's existing objident array in place rather than
				// replacing it; that array must already hold at least 4 bytes.
				for (j = 0; j < 4; j++)
					var_seq_chllers[i].objident[j] = var_seq_chllers_tem[i].objident[j];
				var_seq_chllers[i].Devport = var_seq_chllers_tem[i].Devport;
				var_seq_chllers[i].objtype = var_seq_chllers_tem[i].objtype;
				var_seq_chllers[i].defined = var_seq_chllers_tem[i].defined;
				var_seq_chllers[i].apdu = var_seq_chllers_tem[i].apdu;
				var_seq_chllers[i].unit = var_seq_chllers_tem[i].unit;
				var_seq_chllers[i].dnet = var_seq_chllers_tem[i].dnet;
				var_seq_chllers[i].dlen = var_seq_chllers_tem[i].dlen;
				var_seq_chllers[i].dadr = var_seq_chllers_tem[i].dadr;
				var_seq_chllers[i].prot = var_seq_chllers_tem[i].prot;
			}

			for (i = 0; i < 11; i++) {
				var_SPV_chllers[i].bac_add = var_SPV_chllers_tem[i].bac_add;
				var_SPV_chllers[i].namevar = var_SPV_chllers_tem[i].namevar;
				for (j = 0; j < 4; j++)
					var_SPV_chllers[i].objident[j] = var_SPV_chllers_tem[i].objident[j];
				var_SPV_chllers[i].Devport = var_SPV_chllers_tem[i].Devport;
				var_SPV_chllers[i].objtype = var_SPV_chllers_tem[i].objtype;
				var_SPV_chllers[i].defined = var_SPV_chllers_tem[i].defined;
				var_SPV_chllers[i].apdu = var_SPV_chllers_tem[i].apdu;
				var_SPV_chllers[i].unit = var_SPV_chllers_tem[i].unit;
				var_SPV_chllers[i].dnet = var_SPV_chllers_tem[i].dnet;
				var_SPV_chllers[i].dlen = var_SPV_chllers_tem[i].dlen;
				var_SPV_chllers[i].dadr = var_SPV_chllers_tem[i].dadr;
				var_SPV_chllers[i].prot = var_SPV_chllers_tem[i].prot;
			}

			offset_oa = offset_oa_tem;
			sta_on = sta_on_tem;
			sta_off = sta_off_tem;
			ala_on = ala_on_tem;
			ala_off = ala_off_tem;
			for (i = 0; i < 4; i++)
				chillers_numbers[i] = chillers_numbers_tem[i];
			val_voltage = val_voltage_tem;
			val_factor = val_factor_tem;

		} catch (RuntimeException e) {

		}
	}

	/**
	 * Applies a point definition accepted in Variable_Definition to the working entry chosen by
	 * index_tag, marks the screen dirty and refreshes that entry's label.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE)
			if (Variable_Definition.accepted_value == true) {
				// Reset at once, so a later return without acceptance does not re-apply the same
				// definition.
				Variable_Definition.accepted_value = false;
				salvar = true;
				if (index_tag < 20) { // variable sequence of chillers
					// Trimmed before storing, so a whitespace-only address counts as empty in the
					// check below.
					var_seq_chllers_tem[index_tag].bac_add = Variable_Definition.current_device_object.bac_add
							.trim();
					var_seq_chllers_tem[index_tag].namevar = Variable_Definition.current_device_object.namevar;
					for (int j = 0; j < 4; j++)
						var_seq_chllers_tem[index_tag].objident[j] = Variable_Definition.current_device_object.objident[j];
					var_seq_chllers_tem[index_tag].Devport = Variable_Definition.current_device_object.Devport;
					var_seq_chllers_tem[index_tag].objtype = Variable_Definition.current_device_object.objtype;
					var_seq_chllers_tem[index_tag].dadr = Variable_Definition.current_device_object.dadr;
					var_seq_chllers_tem[index_tag].dlen = Variable_Definition.current_device_object.dlen;
					var_seq_chllers_tem[index_tag].dnet = Variable_Definition.current_device_object.dnet;
					var_seq_chllers_tem[index_tag].apdu = Variable_Definition.current_device_object.apdu;
					var_seq_chllers_tem[index_tag].unit = Variable_Definition.current_device_object.unit;

					// A non-empty address marks the entry defined and sets prot to 1. Clearing the
					// address marks it undefined but leaves prot unchanged.
					if (!var_seq_chllers_tem[index_tag].bac_add.equals("")) {
						var_seq_chllers_tem[index_tag].defined = true;
						var_seq_chllers_tem[index_tag].prot = 1;
						ptn1[index_tag].setText(var_seq_chllers_tem[index_tag].namevar);
					} else {
						var_seq_chllers_tem[index_tag].defined = false;
						ptn1[index_tag].setText("");
					}
				} else { // single point variables
					// Converts the tag into the SPV index in place, so from here on index_tag no
					// longer holds the tag; the next onClick sets it again.
					index_tag = index_tag - 19;
					var_SPV_chllers_tem[index_tag].bac_add = Variable_Definition.current_device_object.bac_add
							.trim();
					var_SPV_chllers_tem[index_tag].namevar = Variable_Definition.current_device_object.namevar;
					for (int j = 0; j < 4; j++)
						var_SPV_chllers_tem[index_tag].objident[j] = Variable_Definition.current_device_object.objident[j];
					var_SPV_chllers_tem[index_tag].Devport = Variable_Definition.current_device_object.Devport;
					var_SPV_chllers_tem[index_tag].objtype = Variable_Definition.current_device_object.objtype;
					var_SPV_chllers_tem[index_tag].dadr = Variable_Definition.current_device_object.dadr;
					var_SPV_chllers_tem[index_tag].dlen = Variable_Definition.current_device_object.dlen;
					var_SPV_chllers_tem[index_tag].dnet = Variable_Definition.current_device_object.dnet;
					var_SPV_chllers_tem[index_tag].apdu = Variable_Definition.current_device_object.apdu;
					var_SPV_chllers_tem[index_tag].unit = Variable_Definition.current_device_object.unit;

					if (!var_SPV_chllers_tem[index_tag].bac_add.equals("")) {
						var_SPV_chllers_tem[index_tag].defined = true;
						var_SPV_chllers_tem[index_tag].prot = 1;
						// SPV entry i is labelled by ptn2[i - 1], matching update_data_display.
						ptn2[index_tag - 1]
								.setText(var_SPV_chllers_tem[index_tag].namevar);
					} else {
						var_SPV_chllers_tem[index_tag].defined = false;
						ptn2[index_tag - 1].setText("");
					}
				}
			}
	}
}
