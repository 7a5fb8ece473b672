/*
 * Date-picker screen that opens on GraphTrend's static year, month and day. On OK it writes the
 * chosen date back into those statics and sets is_ok before closing; Cancel clears is_ok.
 * GraphTrend's onActivityResult checks is_ok rather than the result code, so is_ok is the only
 * sign that the date was accepted.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

public class DateSelector extends Activity {

	/**
	 * Static so the caller can still read it after this activity finishes; onCreate resets it so
	 * an OK from an earlier visit does not carry over.
	 */
	public static boolean is_ok = false; 
	Button btOK,btCancel; 
	Context cxt;
	DatePicker datePicker1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_selector);
		cxt = this;
		is_ok = false;
		// Obtenemos una referencia a los controles de la interfaz
        datePicker1 = (DatePicker) findViewById(R.id.datePicker1);
        // DatePicker months are zero-based while GraphTrend keeps them one-based, hence the -1
        // here and the +1 on OK: a stored 3 opens at index 2. The null listener means no callbacks
        // fire on change.
        datePicker1.init(GraphTrend.current_year,GraphTrend.current_month-1,GraphTrend.current_day, null);
        
        btOK = (Button) findViewById(R.id.btOK);
    	
     // Implementamos el evento click del botón btOK
    	btOK.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				try {
					is_ok = true;
					// The statics are written before finish, so they already hold the new date
					// when GraphTrend handles the result.
					GraphTrend.current_month = datePicker1.getMonth()+1;
					GraphTrend.current_day = datePicker1.getDayOfMonth();
					GraphTrend.current_year = datePicker1.getYear();					
					finish();
				} catch (RuntimeException e) {					
				}                
			}
		});
    	
	btCancel = (Button) findViewById(R.id.btCancel);
    	
     // Implementamos el evento click del botón btCancel
    	btCancel.setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				try {
					is_ok = false;
					finish();
				} catch (RuntimeException e) {					
				}                
			}
		});
	}
	
}
