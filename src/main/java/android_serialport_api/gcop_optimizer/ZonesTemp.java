/*
 * Shows eight zone temperatures, read from Bacnet_GCOP.supervisor.temp_zonas, each to two
 * decimals. onCreate binds the eight views into a static array and fills them once.
 * refresh_temp_zone is static, so it can refill them later. Optimizer.tempzone_present is set true
 * on resume and false on pause.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class ZonesTemp extends Activity {
	
	 
	
	 /**
	  * Uses the same pattern as the meter screen: 21.5 gives "21.50" and -2 gives "(-2.00)".
	  */
	 static DecimalFormat wnformatter = new DecimalFormat("#0.00;(-#0.00)");
	
	 /**
	  * Index i matches layout id tempZoneVal(i+1) and temp_zonas[i].
	  */
	 static TextView[] tempZoneVal = new TextView[8];
	 
	 
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	        // Set our current content view
	        setContentView(R.layout.activity_zones_temp);
	        
	        
	        
	        try {
	        	
	        
	        tempZoneVal[0] = (TextView)findViewById(R.id.tempZoneVal1);
	        tempZoneVal[1] = (TextView)findViewById(R.id.tempZoneVal2);
	        tempZoneVal[2] = (TextView)findViewById(R.id.tempZoneVal3);
	        tempZoneVal[3] = (TextView)findViewById(R.id.tempZoneVal4);
	        
	        tempZoneVal[4] = (TextView)findViewById(R.id.tempZoneVal5);
	        tempZoneVal[5] = (TextView)findViewById(R.id.tempZoneVal6);
	        tempZoneVal[6] = (TextView)findViewById(R.id.tempZoneVal7);
	        tempZoneVal[7] = (TextView)findViewById(R.id.tempZoneVal8);
	        
	        
	        refresh_temp_zone();
	        
	        } catch (RuntimeException e) {
		        	
		    }
	        
	        // The back button is wired outside the try, so it still works if binding or the first
	        // refresh throws.
	        ImageButton backboton = (ImageButton) findViewById(R.id.buttonbackzones);
    		

    		backboton.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v){
    				finish();			
    			}
    		});
	    	
	    }
	    
	    
	    // Shows the supervisor's zone temperatures
		public static void refresh_temp_zone(){
			

			try {
				
		        	// Only indices 0–7 are read. A shorter or null array throws a runtime
		        	// exception that is caught, and the views after the failure keep their old
		        	// text.
		        	for (int i = 0; i < 8; i++){
		        		
		        		tempZoneVal[i].setText(wnformatter.format(Bacnet_GCOP.supervisor.temp_zonas[i])); 
		        		
		        	}
			        	

		    	} catch (NullPointerException e) {
		        	
		        } catch (IllegalArgumentException e) {
		        	
		        } catch (RuntimeException e) {
		        	
		        }
			
		
		}
		
		protected void onPause(){
	    	
	    	super.onPause();
	    	
	    	Optimizer.tempzone_present = false;
	    	
	    }
	    
	    protected void onResume(){
	    	
	    	super.onResume();
	    	
	    	Optimizer.tempzone_present = true;
	    }
        
        @Override
        public void onBackPressed() {
        	
        	// Shows a hint instead of closing the screen.
        	Toast.makeText(this, "Use BACK button to return Main Menu", Toast.LENGTH_LONG).show();
        }

}
