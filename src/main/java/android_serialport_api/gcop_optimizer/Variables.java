/*
 * Shows every logged error as a line of "timestamp   message", read from the error array and
 * counter kept on Bacnet_GCOP. onCreate binds the text view, wires the back button to finish, and
 * fills the text once. After that, refresh_values can be called again as a static method, but only
 * once onCreate has set the static view. variables_present is true between onCreate or onResume
 * and the next onPause.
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

import java.text.SimpleDateFormat;

public class Variables  extends Activity{
	
	public static boolean variables_present = false;
	
	public static TextView textVariables;
	public static ImageButton button_discoverV;
	
	
	/**
	 * The platform line separator ends each entry, so entries appear one per line.
	 */
	static String eol = System.getProperty("line.separator");
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        
	        // Set our current content view
	        setContentView(R.layout.activity_variables);
	        
	        variables_present = true;
	        
	        
	        textVariables = (TextView) findViewById(R.id.textVariables);
	        
	        
	        button_discoverV = (ImageButton) findViewById(R.id.button_discoverV);
	        
	        // Tapping this on-screen button is the only way to leave, because the system Back key
	        // is overridden below.
	        button_discoverV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
	        });
	        
	        refresh_values();
	 }
	 
	 // Lists every logged error with its timestamp
	 public static void refresh_values (){
		 // A null view, for example before onCreate has run, or a null error entry throws a
		 // runtime exception that is caught here. The text then keeps its previous contents.
		 try{
			 SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		 
			 String status = "";
			
			 // Only the first errorpointer slots are read. If the counter is 0, the text becomes
			 // empty. With 2 errors the text has two lines, such as "03/14/2024 08:05:09   msg".
			 for (int i = 0; i < Bacnet_GCOP.errorpointer; i++){
				
				status += dateFormat.format(Bacnet_GCOP.errordata[i].tiempo.getTime()) + "   " + Bacnet_GCOP.errordata[i].mensaje + eol;
			 }
			
			 textVariables.setText(status);
		 
		 } catch (NullPointerException e) {
			
		} catch (IllegalArgumentException e) {
			
		} catch (RuntimeException e) {
			
		}

		 
	 }
	
	 
	 protected void onPause(){
	    	
	    	super.onPause();
	    	
	    	variables_present = false;
	    	
	    }
	    
	    protected void onResume(){
	    	
	    	super.onResume();
	    	
	    	variables_present = true;
	    }
	
	    @Override
	    public void onBackPressed() {
	    	
	    	// Shows a hint instead of closing the screen.
	    	Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	    }
}
