/*
 * Shows 36 meter readings as a grid of text views. Each reading is formatted to two decimals, and
 * its background turns red when its status is nonzero. onCreate first builds the register labels
 * with read_regs, then binds the 36 views into a static array, then fills them with
 * refresh_wattnode. Because the array and refresh_wattnode are static, later refreshes reuse the
 * views bound by the latest onCreate. Optimizer.wattnode_present is set true on resume and false
 * on pause.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class WattnodeNew extends Activity {
	
	
    /**
     * A positive value prints with at least one integer digit and two decimals, so 3.5 gives
     * "3.50". A negative value uses the second pattern, so -3.5 gives "(-3.50)".
     */
    static DecimalFormat wnformatter = new DecimalFormat("#0.00;(-#0.00)");
    
    
    /**
     * Index r matches layout id textWN(r+1) and index r of SerialModbus.values_wn and status_wn.
     */
    static TextView[] WattnodeValue = new TextView[36];
    
    /**
     * There are 36 labels, one for each index of the value array, in the same order.
     */
    String[] val_name_wn = new String[]{
    		
    		"EnergySum (kWh)", "EnergyPosSum (kWh)", "EnergySumNR (kWh)", "EnergyPosSumNR (kWh)",
    		"PowerSum (W)", "PowerA (W)",  "PowerB (W)",  "PowerC (W)",  
    		"VoltAvgLN (V)", "VoltA (V)",  "VoltB (V)",  "VoltC (V)",
    		"VoltAvgLL (V)",  "VoltAB (V)",  "VoltBC (V)",  "VoltAC (V)",
    		"Freq (Hz)",  "PowerFactorA",  "PowerFactorB",  "PowerFactorC",
    		"PowerReacSum (VAR)", "PowerReacA (VAR)",  "PowerReacB (VAR)","PowerReacC (VAR)",
    		"PowerAppSum\t(VA)","PowerAppA\t(VA)","PowerAppB\t(VA)","PowerAppC\t(VA)",
    		"CurrentA (A)","CurrentB (A)","CurrentC (A)", 
    		"Demand\t(W)","DemandMin\t(W)","DemandMax\t(W)","DemandApp\t(W)","Pulse Count" 
    		
    };
    
  
    
    
   
    /**
     * read_regs fills all 36 slots, each with an address followed by a type letter in parentheses.
     */
    String[] RegistersWN = new String[36];
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Set our current content view
        setContentView(R.layout.activity_wattnode_new);
        
        
        ImageButton backboton = (ImageButton) findViewById(R.id.buttonRegresar);

		backboton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();			
			}
		});
        
        
        
        
		// The order matters: refresh_wattnode needs the views bound first. A runtime exception
		// thrown here skips all the steps after it.
		try {
			
			
			
			read_regs();
	
			
			
			
			WattnodeValue[0] = (TextView)findViewById(R.id.textWN1);
			WattnodeValue[1] = (TextView)findViewById(R.id.textWN2);
			WattnodeValue[2] = (TextView)findViewById(R.id.textWN3);
			WattnodeValue[3] = (TextView)findViewById(R.id.textWN4);
			
			WattnodeValue[4] = (TextView)findViewById(R.id.textWN5);
			WattnodeValue[5] = (TextView)findViewById(R.id.textWN6);
			WattnodeValue[6] = (TextView)findViewById(R.id.textWN7);
			WattnodeValue[7] = (TextView)findViewById(R.id.textWN8);
			
			WattnodeValue[8] = (TextView)findViewById(R.id.textWN9);
			WattnodeValue[9] = (TextView)findViewById(R.id.textWN10);
			WattnodeValue[10] = (TextView)findViewById(R.id.textWN11);
			WattnodeValue[11] = (TextView)findViewById(R.id.textWN12);
			
			WattnodeValue[12] = (TextView)findViewById(R.id.textWN13);
			WattnodeValue[13] = (TextView)findViewById(R.id.textWN14);
			WattnodeValue[14] = (TextView)findViewById(R.id.textWN15);
			WattnodeValue[15] = (TextView)findViewById(R.id.textWN16);
			
			WattnodeValue[16] = (TextView)findViewById(R.id.textWN17);
			WattnodeValue[17] = (TextView)findViewById(R.id.textWN18);
			WattnodeValue[18] = (TextView)findViewById(R.id.textWN19);
			WattnodeValue[19] = (TextView)findViewById(R.id.textWN20);
			
			WattnodeValue[20] = (TextView)findViewById(R.id.textWN21);
			WattnodeValue[21] = (TextView)findViewById(R.id.textWN22);
			WattnodeValue[22] = (TextView)findViewById(R.id.textWN23);
			WattnodeValue[23] = (TextView)findViewById(R.id.textWN24);
			
			WattnodeValue[24] = (TextView)findViewById(R.id.textWN25);
			WattnodeValue[25] = (TextView)findViewById(R.id.textWN26);
			WattnodeValue[26] = (TextView)findViewById(R.id.textWN27);
			WattnodeValue[27] = (TextView)findViewById(R.id.textWN28);
			
			WattnodeValue[28] = (TextView)findViewById(R.id.textWN29);
			WattnodeValue[29] = (TextView)findViewById(R.id.textWN30);
			WattnodeValue[30] = (TextView)findViewById(R.id.textWN31);
			WattnodeValue[31] = (TextView)findViewById(R.id.textWN32);
			
			WattnodeValue[32] = (TextView)findViewById(R.id.textWN33);
			WattnodeValue[33] = (TextView)findViewById(R.id.textWN34);
			WattnodeValue[34] = (TextView)findViewById(R.id.textWN35);
			WattnodeValue[35] = (TextView)findViewById(R.id.textWN36);

			
	
	    	refresh_wattnode();
	    	
		} catch (RuntimeException e) {
			
		}	    	
		
	}
	

	
    public void read_regs(){
    	
    	try {
    	
	    	// Each run of addresses increases by 2 per entry. Slots 0–3 get 1201, 1203, 1205 and
	    	// 1207 with "(I)". Slots 4–15 get 1009 to 1031 with "(F)".
	    	int init_add = 1201;
			
			// initialize Wattnode registers
	        
			       
	        for (int r = 0; r < 4; r++){
				
				RegistersWN[r] = init_add + "(" + "I" + ")";
				
				init_add += 2;
				
			}
			
			init_add = 1009;
	        
		       
	        for (int r = 4; r < 16; r++){
				
				RegistersWN[r] = init_add + "(" + "F" + ")";
				
				init_add += 2;
			}
			
			// Slot 16 is set on its own between the two float runs.
			RegistersWN[16] =  1221 + "(I)";
			
			init_add = 1141;
			
			// Slots 17–34 get 1141 to 1175 with "(F)". The last slot, 35, gets 1362 with "(I)".
			for (int r = 17; r < 35; r++){
				
				RegistersWN[r] = init_add + "(F)";
				
				init_add += 2;
			}
			
			RegistersWN[35] =  1362 + "(I)";
    	
    	} catch (Exception e) {
			
		}	    

    }
    
	
	
	public static void refresh_wattnode () {
    	
    	try {
    		// If an entry is null or an index is out of range, the loop stops at that entry and
    		// the exception is caught. Views after it keep their old text and colour.
    		for (int r = 0; r < 36; r++){
				
				WattnodeValue[r].setText(wnformatter.format(SerialModbus.values_wn[r]));
				// Red background marks a register with an error status
				if (SerialModbus.status_wn[r] > 0) WattnodeValue[r].setBackgroundColor(Color.RED);
				else WattnodeValue[r].setBackgroundColor(Color.WHITE);
				
				
			}
    		         	    		
	    		
    	} catch (NullPointerException e) {
	    	
	    } catch (IllegalArgumentException e) {
	    	
	    } catch (RuntimeException e) {
	    	
	    }
    	
    }
    

    
    
    
    /**
     * The flag goes false while the screen is in the background.
     */
    protected void onPause(){
    	
    	super.onPause();
    	
    	Optimizer.wattnode_present = false;
    }
    
    protected void onResume(){
    	
    	super.onResume();
    	Optimizer.wattnode_present = true;
    }
    
    @Override
    public void onBackPressed() {
    	
    	// Back is blocked, so the on-screen button is the only exit.
    	Toast.makeText(this, "Use BACK button to return Main Menu", Toast.LENGTH_LONG).show();
    }

}
