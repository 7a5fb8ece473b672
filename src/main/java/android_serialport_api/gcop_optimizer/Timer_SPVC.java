/*
 * Shows and edits three timer schedules held in the shared array
 * Bacnet_GCOP.schedule_list_timer_spv (indices 0, 1, 2, which the error messages call the Work
 * Days, Saturday and Sunday timers). Each schedule has an ON time, an OFF time, an OFF setpoint
 * and an enabled flag. Time picks are written straight into the shared entries as they happen.
 * Setpoint text is parsed into the entries only by get_data, which runs before each save and each
 * enable toggle. A spinner writes Bacnet_GCOP.is_on_timer and raises save_command, and the salvar
 * flag decides whether leaving through the on-screen back button first asks to save.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Timer_SPVC extends Activity implements AdapterView.OnItemSelectedListener{
	
	static Button SaveDataTimer;
	public static ImageButton buttonbacktimer;
	/**
	 * Confirmation dialog, built at the end of onCreate. It is shown only from the back button's
	 * listener, so it already exists by the time a user can tap.
	 */
	AlertDialog.Builder builder1;
	/**
	 * Activity reference kept for the anonymous listeners, which need a Context for toasts and
	 * TimePickerDialog.
	 */
	Context cxt;	
	/**
	 * Unsaved-changes flag. When true, the back button asks before leaving; a successful save
	 * clears it. Time picks, OFF setpoint taps and enable toggles set it.
	 */
	boolean salvar = false;
	/**
	 * Layout areas whose taps toggle the soft keyboard, so the user can dismiss it after typing a
	 * setpoint.
	 */
	LinearLayout hideKeyT1,hideKeyT2;
    InputMethodManager imm;
    /**
     * Static widgets for the three rows: suffix 1, 2, 3 matches array index 0, 1, 2.
     */
    static TextView timeON1, timeON2, timeON3, timeOFF1, timeOFF2, timeOFF3;
	static EditText offSP1, offSP2, offSP3;
	static ToggleButton enaTimer1, enaTimer2, enaTimer3;
	/**
	 * Spinner labels. Position 0 ("Change Setpoint") maps to is_on_timer false and position 1 to
	 * true in onItemSelected.
	 */
	List<String> li;
	Spinner on_spinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws, so this
		// order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Keeps the keyboard from opening on its own when an EditText below takes focus at
		// start-up.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.timer_spvc);
		
		cxt = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		hideKeyT1 = (LinearLayout) findViewById(R.id.hideKeyT1);
		hideKeyT1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggleSoftInput flips the keyboard state, so a tap shows the keyboard if it was
				// hidden rather than only hiding it.
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);			
			}
		});
		
		hideKeyT2 = (LinearLayout) findViewById(R.id.hideKeyT2);
		hideKeyT2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);			
			}
		});
		
		salvar = false;
		
		on_spinner = (Spinner) findViewById(R.id.on_spinner);
		li = new ArrayList<String>();
		li.clear();
		li.add("Change Setpoint");
		li.add("Turn chiller ON/OFF");
		
		add_spinner();
		on_spinner.setOnItemSelectedListener(this);
		// The initial selection mirrors the stored flag, so a selection callback during layout
		// writes back the same is_on_timer value.
		if(Bacnet_GCOP.is_on_timer){
			on_spinner.setSelection(1);
		}
		else{
			on_spinner.setSelection(0);
		}
		
		//Get data from list spv
		timeON1 = (TextView)findViewById(R.id.timeON1);
		timeON2 = (TextView)findViewById(R.id.timeON2);
		timeON3 = (TextView)findViewById(R.id.timeON3);
		timeOFF1 = (TextView)findViewById(R.id.timeOFF1);
		timeOFF2 = (TextView)findViewById(R.id.timeOFF2);
		timeOFF3 = (TextView)findViewById(R.id.timeOFF3);
		
		// Each label shows the stored time as HH:MM through pad. For example, hour 7 and minute 5
		// give "07:05".
		timeON1.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[0].SetHourON) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteON));
		timeON2.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[1].SetHourON) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteON));
		timeON3.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[2].SetHourON) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteON));
		timeOFF1.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[0].SetHourOFF) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteOFF));
		timeOFF2.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[1].SetHourOFF) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteOFF));
		timeOFF3.setText(pad(Bacnet_GCOP.schedule_list_timer_spv[2].SetHourOFF) + ":" + pad(Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteOFF));
		
		timeON1.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	// The picker opens at the stored time in 24-hour mode. The chosen value goes
  	        	// directly into the shared entry, so it stays in memory even if the screen is left
  	        	// with "No".
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[0].SetHourON = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteON = minute;
						timeON1.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[0].SetHourON, Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteON, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    }); 
		
		timeON2.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[1].SetHourON = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteON = minute;
						timeON2.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[1].SetHourON, Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteON, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    }); 
		
		timeON3.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[2].SetHourON = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteON = minute;
						timeON3.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[2].SetHourON, Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteON, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    });
		
		timeOFF1.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[0].SetHourOFF = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteOFF = minute;
						timeOFF1.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[0].SetHourOFF, Bacnet_GCOP.schedule_list_timer_spv[0].SetMinuteOFF, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    }); 
		
		timeOFF2.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[1].SetHourOFF = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteOFF = minute;
						timeOFF2.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[1].SetHourOFF, Bacnet_GCOP.schedule_list_timer_spv[1].SetMinuteOFF, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    }); 
		
		timeOFF3.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	TimePickerDialog timePickerDialog = new TimePickerDialog(cxt, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						salvar = true;
						Bacnet_GCOP.schedule_list_timer_spv[2].SetHourOFF = hourOfDay;
						Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteOFF = minute;
						timeOFF3.setText(pad(hourOfDay) + ":" + pad(minute));						
					}
				}, Bacnet_GCOP.schedule_list_timer_spv[2].SetHourOFF, Bacnet_GCOP.schedule_list_timer_spv[2].SetMinuteOFF, true);				
  	        	timePickerDialog.show();		        	
  	      }     
  	    });
		
		offSP1 = (EditText)findViewById(R.id.offSP1);
		// Locale.US forces a dot decimal separator, which Float.parseFloat in get_data can read
		// back. Width 7 pads with leading spaces (6.5 becomes "   6.50"), which parseFloat
		// ignores.
		offSP1.setText(String.format(Locale.US, "%7.02f", Bacnet_GCOP.schedule_list_timer_spv[0].sp_off));
		// A tap only marks the screen dirty. The typed text is not read until get_data runs.
		offSP1.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	      }     
  	    });
		
		offSP2 = (EditText)findViewById(R.id.offSP2);
		offSP2.setText(String.format(Locale.US, "%7.02f", Bacnet_GCOP.schedule_list_timer_spv[1].sp_off));
		offSP2.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	      }     
  	    });
		
		offSP3 = (EditText)findViewById(R.id.offSP3);
		offSP3.setText(String.format(Locale.US, "%7.02f", Bacnet_GCOP.schedule_list_timer_spv[2].sp_off));
		offSP3.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	      }     
  	    });
		
		enaTimer1 = (ToggleButton)findViewById(R.id.enaTimer1);
		enaTimer1.setChecked(Bacnet_GCOP.schedule_list_timer_spv[0].enabled);
		// Marks the screen dirty, then parses all three setpoints first. The enabled flag follows
		// the toggle's checked state only if every setpoint parses. On failure the button shows
		// the new state while the entry keeps its old flag.
		enaTimer1.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	        	if(get_data()){
  	        		if(enaTimer1.isChecked()){
	  	        		Bacnet_GCOP.schedule_list_timer_spv[0].enabled = true;				
  	        		}
	  	        	else {
	  	        		Bacnet_GCOP.schedule_list_timer_spv[0].enabled = false;		
	  	        	}
  	        	}
  	        	else{
    	        	// get_data has already shown its own, more specific toast, so this one is
    	        	// queued after it.
    	        	Toast.makeText(cxt, "ERROR Entering OFF Setpoints ", Toast.LENGTH_LONG).show();
    	        	
    	        }		
  	       }     
  	    });
		
		enaTimer2 = (ToggleButton)findViewById(R.id.enaTimer2);
		enaTimer2.setChecked(Bacnet_GCOP.schedule_list_timer_spv[1].enabled);
		enaTimer2.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	        	if(get_data()){
  	        		if(enaTimer2.isChecked()){
	  	        		Bacnet_GCOP.schedule_list_timer_spv[1].enabled = true;				
  	        		}
	  	        	else {
	  	        		Bacnet_GCOP.schedule_list_timer_spv[1].enabled = false;		
	  	        	}
  	        	}
  	        	else{
    	        	Toast.makeText(cxt, "ERROR Entering OFF Setpoints ", Toast.LENGTH_LONG).show();
    	        	
    	        }	
  	       }     
  	    });
		
		enaTimer3 = (ToggleButton)findViewById(R.id.enaTimer3);
		enaTimer3.setChecked(Bacnet_GCOP.schedule_list_timer_spv[2].enabled);
		enaTimer3.setOnClickListener(new View.OnClickListener() {
  	        public void onClick(View v) {
  	        	salvar = true;
  	        	if(get_data()){
  	        		if(enaTimer3.isChecked()){
	  	        		Bacnet_GCOP.schedule_list_timer_spv[2].enabled = true;				
  	        		}
	  	        	else {
	  	        		Bacnet_GCOP.schedule_list_timer_spv[2].enabled = false;		
	  	        	}
  	        	}
  	        	else{
    	        	Toast.makeText(cxt, "ERROR Entering OFF Setpoints ", Toast.LENGTH_LONG).show();
    	        	
    	        }
  	       }     
  	    }); 
		
		
		buttonbacktimer = (ImageButton)findViewById(R.id.buttonbacktimer);
		buttonbacktimer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With unsaved changes the user must choose in the dialog; otherwise the activity
				// closes at once.
				if(salvar){
					builder1.show();
				}
				else{
					finish();
				}
			}
		});
		
		
		SaveDataTimer = (Button)findViewById(R.id.SaveDataTimer);
	    SaveDataTimer.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Setpoints are parsed into the shared array before saving. salvar is cleared only
	        	// when save_list_timer_spv reports success, so a failed save keeps the back-button
	        	// prompt active.
	        	if(get_data()){
    	        	if(Bacnet_GCOP.save_list_timer_spv()){
    	        		Toast.makeText(cxt, "Data Saved Successfully ", Toast.LENGTH_LONG).show();
    	        		salvar = false;   
    	        	}
    	        	else{
    	        		Toast.makeText(cxt, "ERROR Saving Data ", Toast.LENGTH_LONG).show();
    	        	}   	           
    	        }
    	        else{
    	        	Toast.makeText(cxt, "ERROR Entering OFF Setpoints ", Toast.LENGTH_LONG).show();
    	        	
    	        }
	        }        
	    });	    
	    
		// The dialog's buttons repeat the save path and finish the activity, giving the back
		// button its two exits.
		builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Data has not being saved. Do you want to save it?");
		builder1.setCancelable(true);

		builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// "Yes" leaves the screen only after a successful save. A parse error or a failed
				// save just closes the dialog so the user can correct the values.
				if(get_data()){
	        		if(Bacnet_GCOP.save_list_timer_spv()){
	        			Toast.makeText(cxt, "Data Saved Successfully ", Toast.LENGTH_LONG).show();
	        			salvar = false;
	        			dialog.cancel();
	        			finish();
	        		}
	        		else{
	        			Toast.makeText(cxt, "ERROR Saving Data ", Toast.LENGTH_LONG).show();
	        			dialog.cancel();
	        		}   	           
	        	}
	        	else{
	        		Toast.makeText(cxt, "ERROR Entering OFF Setpoints ", Toast.LENGTH_LONG).show();		        	
	        		dialog.cancel();
	        	}
			}
		});

		// "No" leaves without saving, but any time picks or parsed setpoints already written into
		// the shared array remain there.
		builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});	
	}
	/**
	 * Needs on_spinner and li set first; the adapter binds the label list to the spinner's item
	 * and drop-down layouts.
	 */
	void add_spinner(){
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, li);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        on_spinner.setAdapter(dataAdapter);        
    }
	
	/**
	 * Parses the three setpoint fields in order and copies each valid value into its entry.
	 * Entries 0 and 1 return false at the first bad field; entry 2 sets ret. Earlier entries are
	 * already updated when a later one fails. For example, if offSP2 holds "abc", entry 0 takes
	 * its new value and entries 1 and 2 stay unchanged. Empty text also throws
	 * NumberFormatException and yields false.
	 */
	boolean get_data(){
		boolean ret = true;
		float ff;
		try{
			ff = Float.parseFloat(offSP1.getText().toString());	
			Bacnet_GCOP.schedule_list_timer_spv[0].sp_off = ff; 	
		}catch (NumberFormatException e){
			Toast.makeText(cxt, "Invalid OFF Setpoint for Work Days Timer...", Toast.LENGTH_LONG).show();
			return false;
		}
		
		try{
			ff = Float.parseFloat(offSP2.getText().toString());	
			Bacnet_GCOP.schedule_list_timer_spv[1].sp_off = ff; 	
		}catch (NumberFormatException e){
			Toast.makeText(cxt, "Invalid OFF Setpoint for Saturday Timer...", Toast.LENGTH_LONG).show();
			return false;
		}
		
		try{
			ff = Float.parseFloat(offSP3.getText().toString());	
			Bacnet_GCOP.schedule_list_timer_spv[2].sp_off = ff; 	
		}catch (NumberFormatException e){
			Toast.makeText(cxt, "Invalid OFF Setpoint for Sunday Timer...", Toast.LENGTH_LONG).show();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Left-pads single-digit values to two characters for HH:MM display. For example, 5 becomes
	 * "05" and 12 stays "12".
	 */
	private static String pad(int c)
    {
      if (c >= 10){
         return String.valueOf(c);
      }
      else{
         return "0" + String.valueOf(c);
      }
    }
	
	@Override
    public void onBackPressed() {
        Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 clears is_on_timer and any other position sets it. save_command is raised on
		// every selection event, including re-selecting the current mode.
		if(position == 0){
			Bacnet_GCOP.is_on_timer = false;
		}
		else{
			Bacnet_GCOP.is_on_timer = true;
		}
		Bacnet_GCOP.save_command = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
