/*
 * Shows consumption and demand for the eight Modbus meter channels, the maximum demand, and a
 * timestamped error log, all read from static data in SerialModbus. onCreate binds the views into
 * static fields and paints them once through refresh_values. refresh_values is static and works
 * through those statics, so it needs no instance but only works after onCreate has run.
 * status_panel_present follows the activity's foreground state: it is set true in onCreate and
 * onResume and false in onPause. The frame-display checkbox writes Bacnet_GCOP.display_trama
 * directly, and the hardware back key is overridden so only the on-screen button closes the panel.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class StatusPanel extends Activity {

	public static boolean status_panel_present = false;
	static Context cxt;
	static LinearLayout energyPanel;
	CheckBox disFrame;
	Button clearStatus;
	public static TextView textStatus;
	static TextView textDemand;
	static String eol = System.getProperty("line.separator");
	/**
	 * Negative values use the second pattern: -12.6 formats as "(-13)" and 1234.4 as "1234". The
	 * demand format keeps two decimals, so -3.4 shows as "(-3.40)". DecimalFormat rounds
	 * half-even.
	 */
	static DecimalFormat energyformatter = new DecimalFormat("#;(-#)");
	static DecimalFormat demandformatter = new DecimalFormat("#0.00;(-#0.00)");
	public static ImageButton button_discoverSP;
	/**
	 * Index i holds the consumption and demand views for channel i; refresh_values fills them from
	 * vals[i][0] and vals[i][1].
	 */
	static TextView[] ConsValue = new TextView[8];
	static TextView[] DemValue = new TextView[8];
	/**
	 * Tracks whether energyPanel is visible, so refresh_values changes its visibility only when
	 * haymodbus flips.
	 */
	public static boolean energy_panel_present = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
		setContentView(R.layout.activity_status_panel);		
		status_panel_present = true;
		cxt = this;

		disFrame = (CheckBox) findViewById(R.id.disFrame);
		disFrame.setChecked(Bacnet_GCOP.display_trama);
		disFrame.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Bacnet_GCOP.display_trama = disFrame.isChecked();       	
	        }
	    });

		energyPanel = (LinearLayout) findViewById(R.id.energyPanel);
		textStatus = (TextView) findViewById(R.id.textStatus);
		textDemand = (TextView)	findViewById(R.id.textDemand);
		ConsValue[0] = (TextView) findViewById(R.id.textView1);
		DemValue[0] = (TextView) findViewById(R.id.textView2);	
		ConsValue[1] = (TextView) findViewById(R.id.textView3);
		DemValue[1] = (TextView) findViewById(R.id.textView4);		
		ConsValue[2] = (TextView) findViewById(R.id.textView5);
		DemValue[2] = (TextView) findViewById(R.id.textView6);		
		ConsValue[3] = (TextView) findViewById(R.id.textView7);
		DemValue[3] = (TextView) findViewById(R.id.textView8);		
		ConsValue[4] = (TextView) findViewById(R.id.textView9);
		DemValue[4] = (TextView) findViewById(R.id.textView10);		
		ConsValue[5] = (TextView) findViewById(R.id.textView11);
		DemValue[5] = (TextView) findViewById(R.id.textView12);
		ConsValue[6] = (TextView) findViewById(R.id.textView13);
		DemValue[6] = (TextView) findViewById(R.id.textView14);
		ConsValue[7] = (TextView) findViewById(R.id.textView15);
		DemValue[7] = (TextView) findViewById(R.id.textView16);
		Optimizer.read_settings();
		
		// Hide the meter section when haymodbus is false; refresh_values shows it again if
		// haymodbus later becomes true.
		if (!SerialModbus.haymodbus) {
			energy_panel_present = false;
			energyPanel.setVisibility(View.GONE);
		}else{
			energy_panel_present = true;
		}
		
		clearStatus = (Button)findViewById(R.id.clearStatus);
		clearStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(cxt, "Free Memory:" + freeRamMemorySize(), Toast.LENGTH_LONG).show();
				// Resetting errorpointer empties the log, because refresh_values lists only
				// entries 0 to errorpointer-1.
				SerialModbus.errorpointer = 0;
				textStatus.setText("");
			}
		});
		
		button_discoverSP = (ImageButton)findViewById(R.id.button_discoverSP);
		button_discoverSP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		refresh_values();
		
	}

	/**
	 * Requires onCreate to have run, since cxt is set only there.
	 */
	public static void finish_panel(){
		((StatusPanel) cxt).finish();
	}
	
	/**
	 * Any exception, including a NullPointerException when the views are not yet bound, is
	 * swallowed, so a failed refresh leaves the screen unchanged or only partly updated.
	 */
	public static void refresh_values() {
		try {
			if (SerialModbus.haymodbus && !energy_panel_present) {
				energy_panel_present = true;
				energyPanel.setVisibility(View.VISIBLE);
			} else if (!SerialModbus.haymodbus && energy_panel_present) {
				energy_panel_present = false;
				energyPanel.setVisibility(View.GONE);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			textDemand.setText("Demand (Max: " + demandformatter.format(SerialModbus.maxdem) + ")");
			for (int i = 0; i < 8; i++) {
				ConsValue[i].setText(energyformatter.format(SerialModbus.vals[i][0]));
				DemValue[i].setText(demandformatter.format(SerialModbus.vals[i][1]));
			}
			String status = "";
			// Rebuilds the whole log on each call, one line per entry: the timestamp, three
			// spaces, the message, then the platform line separator.
			for (int i = 0; i < SerialModbus.errorpointer; i++) {
				status += dateFormat.format(SerialModbus.errordata[i].tiempo.getTime()) + "   " + SerialModbus.errordata[i].mensaje + eol;
			}
			textStatus.setText(status);
		} catch (NullPointerException e) {
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {		
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		status_panel_present = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		status_panel_present = true;
	}
	
	@Override
	public void onBackPressed() {
		Toast.makeText(this,"Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	}
	
	private long freeRamMemorySize() {   
		MemoryInfo mi = new MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes, and integer division by 1048576 gives whole mebibytes; for
		// example, 734003200 bytes gives 700.
		long availableMegs = mi.availMem / 1048576L;
		return availableMegs;   
	} 
}
