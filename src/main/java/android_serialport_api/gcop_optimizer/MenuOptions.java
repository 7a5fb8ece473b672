/*
 * Shows a menu screen of image buttons, each of which opens another activity and then closes the
 * menu. Some buttons go straight to their screen. Others first check a password string; when it is
 * set, they store a button number in Optimizer.current_button and open Password instead. One
 * option asks for confirmation in a dialog first. The button heights are computed from the full
 * physical screen width, and some buttons are hidden based on data and settings flags.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MenuOptions extends Activity {
	/**
	 * Set to this activity in onCreate and used as the Context for every Intent the click
	 * listeners build.
	 */
	static Context cxt;
	/**
	 * Public static, so other classes can read it. It is reset and refilled with the screen size
	 * each time onCreate runs.
	 */
	public static int Measuredwidth=0;
	public static int Measuredheight =0;
	LinearLayout menuWindow;
	LinearLayout leftpanel;
	private static ImageView imagebutton1;
	private static ImageView imagebutton2;
	private static ImageView imagebutton3;
	private static ImageView imagebutton4;
	private static ImageView imagebutton5;
	private static ImageView imagebutton6;
	private static ImageView imagebutton7;
	private static ImageView imagebutton8;
	private static ImageView imagebutton9;
	private static ImageView imagebutton10;
	private static ImageView imagebutton11;
	AlertDialog.Builder builder1;
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_options);
		cxt = this;
		menuWindow = (LinearLayout)findViewById(R.id.menuWindow);  
		leftpanel = (LinearLayout)findViewById(R.id.leftpanel);  
		imagebutton1 = (ImageView)findViewById(R.id.imageButton1);  
		imagebutton2 = (ImageView)findViewById(R.id.imageButton2);
		imagebutton3 = (ImageView)findViewById(R.id.imageButton3);
		imagebutton4 = (ImageView)findViewById(R.id.imageButton4);
		imagebutton5 = (ImageView)findViewById(R.id.imageButton5);
		imagebutton6 = (ImageView)findViewById(R.id.imageButton6);
		imagebutton7 = (ImageView)findViewById(R.id.imageButton7);
		imagebutton8 = (ImageView)findViewById(R.id.imageButton8);
		imagebutton9 = (ImageView)findViewById(R.id.imageButton9);
		imagebutton10 = (ImageView)findViewById(R.id.imageButton10);
		imagebutton11 = (ImageView)findViewById(R.id.imageButton11);
		// Runs before any listener is attached, so settings are loaded before a click can be
		// handled.
		Optimizer.read_settings();
		// Tapping the menu's background closes the menu without opening anything.
		menuWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{ finish(); } catch (RuntimeException e) {}
			}
		});
		imagebutton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// An empty password_a means no setup password, so SetupApp opens directly.
					// Otherwise 1 is stored in Optimizer.current_button and Password opens
					// instead.
					if(SetupApp.password_a.equals(""))
					startActivity(new Intent(cxt, SetupApp.class));
					else
					{
						Optimizer.current_button =1;
						startActivity(new Intent(cxt, Password.class));
					}
				// Runs after either branch so the menu does not stay on the back stack. If
				// startActivity throws, the catch skips finish and the menu stays open.
				finish();
				} catch (RuntimeException e) {}
			}
		});
		// Built once and reused on every imagebutton11 click. Yes follows the same password rule
		// as imagebutton1, using code 11 and Chiller_Variables.
		builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Variable Setup will stop GCOP functions temporary. Continue?");
		builder1.setCancelable(true);
		builder1.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									if(SetupApp.password_a.equals(""))
										startActivity(new Intent(cxt, Chiller_Variables.class));
									else
									{
										Optimizer.current_button =11;
										startActivity(new Intent(cxt, Password.class));
									}
										finish();
								} catch (RuntimeException e) {}
							}
						});

		// No also closes the menu, so declining returns past it rather than back to the buttons.
		builder1.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							
								finish();
							}
						});
		
		imagebutton11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				builder1.show();
			}
		});
		
		imagebutton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{ 
				startActivity(new Intent(cxt, StatusPanel.class));
				finish(); 
				}catch (RuntimeException e) {}
			}
		});
		imagebutton10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
				startActivity(new Intent(cxt, Load.class));
				finish();
				} catch (RuntimeException e) {}
			}
		});
		imagebutton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{ 
				startActivity(new Intent(cxt, Variables.class));
				finish();
				} catch (RuntimeException e) {}
				}
		});
		imagebutton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{ 
					// When free_pasword is true, the password check is skipped entirely. Otherwise
					// SetupApp.password is checked, not password_a, so this button and
					// imagebutton5 use a different password from setup.
					if(Optimizer.free_pasword)
					{
						startActivity(new Intent(cxt, VariableSP.class));
					}
					else
					{
						if(SetupApp.password.equals(""))
						startActivity(new Intent(cxt, VariableSP.class));
						else
						{
							Optimizer.current_button =4;
							startActivity(new Intent(cxt, Password.class));
						}
					}
				finish();
				} catch (RuntimeException e) {}
			}
		});
		imagebutton5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					if(Optimizer.free_pasword)
					{
						startActivity(new Intent(cxt, Secuencer.class));
					}
					else
					{
						if(SetupApp.password.equals(""))
						startActivity(new Intent(cxt, Secuencer.class));
						else
						{
							Optimizer.current_button =5;
							startActivity(new Intent(cxt, Password.class));
						}
					}
				finish();
				} catch (RuntimeException e) {}
			}
		});
		
		imagebutton7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
				startActivity(new Intent(cxt, GraphTrend.class));
				finish();
				} catch (RuntimeException e) {}
			}
		});
		imagebutton8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
				startActivity(new Intent(cxt, WattnodeNew.class));
				finish();
				} catch (RuntimeException e) {}
			}
		});
		imagebutton9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{ 
				startActivity(new Intent(cxt, BacnetVariables.class));
				finish();
				} catch (RuntimeException e) {}
			}
		});
		// getMetrics gives the usable display size. The two blocks below replace it with the raw
		// size including status and menu bars when the API level allows. If the reflection call
		// throws, the getMetrics values are kept.
		Measuredwidth =0;
		Measuredheight =0;
		WindowManager w = getWindowManager();
	    Display d = w.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    d.getMetrics(metrics);
	    Measuredwidth = metrics.widthPixels;
	    Measuredheight = metrics.heightPixels;
	    // includes window decorations (statusbar bar/menu bar)
	    if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
	        try {
	            // On API 14 to 16, the raw size comes from Display's getRawWidth and getRawHeight,
	            // called by reflection.
	            Measuredwidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
	            Measuredheight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
	        } catch (Exception ignored) {
	        }
	    // includes window decorations (statusbar bar/menu bar)
	    if (Build.VERSION.SDK_INT >= 17)
	        try {
	            Point realSize = new Point();
	            // On API 17 and later, getRealSize fills realSize with the full physical size.
	            Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
	            Measuredwidth = realSize.x;
	            Measuredheight = realSize.y;
	        } catch (Exception ignored) {
	        }
	    // Each button is 30% of the screen width split four ways. For a width of 1024: 0.30 × 1024
	    // = 307.2, rounded to 307; integer division by 4 gives 76.
	    int w1 = (int) Math.round((int)Math.round(0.30 * Measuredwidth)/4);
        int h = w1;
        // Only height is set, and only for buttons 1 to 10. imagebutton11 keeps its layout size.
        imagebutton1.getLayoutParams().height = h;
        imagebutton2.getLayoutParams().height = h;
        imagebutton3.getLayoutParams().height = h;
        imagebutton4.getLayoutParams().height = h;
        imagebutton5.getLayoutParams().height = h;
        imagebutton6.getLayoutParams().height = h;
        imagebutton7.getLayoutParams().height = h;
        imagebutton8.getLayoutParams().height = h;
        imagebutton9.getLayoutParams().height = h;
        imagebutton10.getLayoutParams().height = h;
        // Button 3 (Variables) is hidden only when Bacnet_GCOP has no chiller data and no chiller
        // errors and SerialModbus has no data. Without braces, only the next line depends on this
        // condition.
        if(Bacnet_GCOP.haydatos_chiller == false && Bacnet_GCOP.chiller_errors==false && SerialModbus.haydatos ==false)
        imagebutton3.setVisibility(View.GONE);
        // Unconditional, so imagebutton6 is always hidden and has no click listener.
        imagebutton6.setVisibility(View.GONE);
        
        // The WattnodeNew button is shown only when enable_wattnode is true.
        if(Optimizer.enable_wattnode== false)
            imagebutton8.setVisibility(View.GONE);
   	}
 	
}
