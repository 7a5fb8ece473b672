/*
 * Asks for a password before opening the protected screen chosen earlier in
 * Optimizer.current_button. The trimmed input is matched against SetupApp.password,
 * SetupApp.password_a and a fixed built-in string. password_a or the built-in string unlocks
 * buttons 1, 4, 5, 10 and 11, while SetupApp.password unlocks only 4, 5 and 10. A match opens the
 * screen and finishes this activity; otherwise a toast is shown and Optimizer.ok_password is set
 * false.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Password extends Activity  {
	static EditText passWord;
	static Context cxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		passWord = (EditText) findViewById(R.id.passWord);
		// Cleared on entry so no earlier result carries over.
		Optimizer.ok_password=false;
		cxt=this;
		Button loginBoton = (Button) findViewById(R.id.loginButton);
		loginBoton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				String pass;
				boolean pass1 = false;
				boolean pass2 = false;
				pass = passWord.getText().toString().trim();
				if (pass.equals(SetupApp.password) || pass.equals("<MASTER_PASSWORD>")) {
					// free_pasword is set on any match, even when current_button has no branch
					// that accepts it.
					Optimizer.free_pasword = true;
					pass1 = true;
				}
				if (pass.equals(SetupApp.password_a)|| pass.equals("<MASTER_PASSWORD>")) {
					Optimizer.free_pasword = true;
					pass2 = true;
				}
				if ((Optimizer.current_button == 4) && (pass1 || pass2)) {
					startActivity(new Intent(cxt, VariableSP.class));
					finish();
				} else if ((Optimizer.current_button == 5) && (pass1 || pass2)) {
					startActivity(new Intent(cxt, Secuencer.class));
					finish();
				} else if ((Optimizer.current_button == 1) && pass2) {
					startActivity(new Intent(cxt, SetupApp.class));
					finish();					
				} else if ((Optimizer.current_button == 11) && (pass2)) {
					startActivity(new Intent(cxt, Chiller_Variables.class));
					finish();
				} else if ((Optimizer.current_button == 10) && (pass1 || pass2)) {
					// Button 10 opens nothing; it only sets the exit flag and returns to the
					// calling screen.
					Optimizer.free_exit_pasword = true;
					finish();
				} else {
					Toast.makeText(cxt,	"The password is incorrect!!!. Try Again ",Toast.LENGTH_LONG).show();
					Optimizer.ok_password = false;
				}
			}
		});
		Button cancelBoton = (Button) findViewById(R.id.cancelButton);
		cancelBoton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Optimizer.ok_password = false;
				finish();
			}
		});
	}
	
}
