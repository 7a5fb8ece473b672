/*
 * Runs the landscape start-up screen for a meter and BACnet optimizer. On creation it loads stored
 * settings, builds a device code and compares the stored license line with Registration.AppCipher
 * to choose between registration and a normal start. A normal start schedules a one-second timer
 * that counts down 60 seconds, or is skipped by the Start button, and then calls com.main_program
 * with refresh_parameters and opens StatusPanel. refresh_parameters records running hours and
 * saves a pending priority, refreshes whichever screens report themselves present, sends watchdog
 * broadcasts and redraws the meter table and error log. Static fields are shared with the other
 * screens, and the static helpers reach the activity through cnt, which onCreate sets.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Most fields are static, so their values outlive an instance and can be reached as
 * Optimizer.name; cnt always refers to the most recently created instance.
 */
public class Optimizer extends Activity {
	SendingThread mSendingThread;
	RelativeLayout TotalScreen;
	/**
	 * Touch-down position, stored on ACTION_DOWN and compared on ACTION_UP by ScreenListenerTouch.
	 */
	static float initx = 0;
	static float inity = 0;
	static float percentx = 0;
	static float percenty = 0;
	static Timer timer_auto = null;
	private static TimerTask auto_task = null;
	/**
	 * Seconds left before the automatic start; auto_task lowers it once per second, and the
	 * program starts when it reaches 0.
	 */
	static int start_counter = 60;
	/**
	 * Set once the program has started, by the countdown or by Start; while it is true, onCreate
	 * skips all setup and auto_task switches to its post-start counters.
	 */
	static boolean timeroff = false;
	static ImageView menuButton;
	public static boolean wattnode_present = false;
	public static boolean gcop_present = false;
	public static boolean bacnetvar_present = false;
	public static boolean tempzone_present = false;
	public static boolean already_created = false;
	public static boolean reboot_only = false;
	public static boolean enable_gcop = false;
	public static boolean enable_wattnode = false;
	private static final int REQUEST_CODE = 15;
	public static boolean start_screen = false;
	/**
	 * While set, auto_task counts seconds in cont_sec and minutes in cont_min and clears the flag
	 * after 5 full minutes (300 ticks).
	 */
	public static boolean free_pasword = false;
	public static int cont_sec = 0;
	public static int current_button = 0;
	public static boolean free_exit_pasword = false;
	public static int cont_min = 0;
	public static boolean ok_password = false;

	/**
	 * Whole numbers with negatives in parentheses, e.g. -12.6 formats as "(-13)".
	 */
	DecimalFormat energyformatter = new DecimalFormat("#;(-#)");
	/**
	 * Two decimals, e.g. 3.14159 gives "3.14" and -0.5 gives "(-0.50)".
	 */
	DecimalFormat demandformatter = new DecimalFormat(
			"#0.00;(-#0.00)");
	String eol = System.getProperty("line.separator");
	TextView textStatus;
	public static TextView licenceText;
	public static TextView runningHour;
	TextView textDemand;
	/**
	 * Row i of these arrays shows SerialModbus.vals[i][0] (consumption) and vals[i][1] (demand)
	 * for eight rows.
	 */
	TextView[] ConsValue = new TextView[8];
	TextView[] DemValue = new TextView[8];
	public static Button start;
	public static Context cnt;
	final Handler mHandler = new Handler();
	/**
	 * Start time of the program in milliseconds; while it is 0, refresh_parameters does not update
	 * running hours.
	 */
	long init_time = 0;
	public static String saved_license = "";
	public static boolean call_reg = false;
	public static Bacnet_GCOP gcop;
	static SerialModbus com;
	public static boolean enable_menu = false;
	public static int running_hours = 0;
	/**
	 * After the start, auto_task adds one to time_var_setup each second while this is set; past
	 * 1800 it reboots the device.
	 */
	public static boolean is_variable_setup = false;
	public static int time_var_setup = 0;
	public static String S1 = "";
	public static String S2 = "";
	public static String S3 = "";
	public static String S4 = "";

	/**
	 * readreg reads the license line from this file, and deletereg removes it.
	 */
	File SystemDir = new File(Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/System_Regs");
	File FILE_REG = new File(SystemDir, "user_permission.reg");
	int incm = 0;
	private AlertDialog mAlertDialog;
	/**
	 * When the upgrade dialog has been left open for TIME_OUT ms, alertHandler dismisses it and
	 * starts the program, as Cancel would.
	 */
	static final int MSG_DISMISS_DIALOG = 0;
	static final int TIME_OUT = 15000;
	private static final int DIALOG_ALERT = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// cnt is set first because read_settings below is static and reads preferences through it.
		cnt = this;
		super.onCreate(savedInstanceState);
		if (!timeroff) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Below API 16 the fullscreen window flag is used; newer versions use the system UI
			// flag.
			if (Build.VERSION.SDK_INT < 16) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				View decorView = getWindow().getDecorView();

				int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

				decorView.setSystemUiVisibility(uiOptions);
			}

			setContentView(R.layout.main_optimizer);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			View decorView = getWindow().getDecorView();
			// The value 2 is View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, which hides the navigation bar.
			int uiOptions = 2;
			decorView.setSystemUiVisibility(uiOptions);
			this.read_settings();
			// make_data fills Registration.AppCode before the license steps that follow.
			make_data();
			// comparar y actualizar las llaves
			Registration.encrytp_write();
			// readreg returns "" when the file is missing, so a missing file also sets call_reg;
			// Start then reads "Register", and the countdown timer is never scheduled.
			saved_license = this.readreg();
			if (!saved_license.equals(Registration.AppCipher)) {
				call_reg = true;
			} else
				call_reg = false;

			menuButton = (ImageView) findViewById(R.id.menuButton);
			textStatus = (TextView) findViewById(R.id.textStatus);
			licenceText = (TextView) findViewById(R.id.licenceText);
			runningHour = (TextView) findViewById(R.id.runningHour);
			licenceText.setText("License No: " + saved_license);
			runningHour.setText("Running Hours: " + running_hours);

			textDemand = (TextView) findViewById(R.id.textDemand);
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

			start = (Button) findViewById(R.id.button1);
			if (call_reg)
				start.setText("Register");
			already_created = true;
			gcop = new Bacnet_GCOP(this);
			com = new SerialModbus(this);
			timer_auto = new Timer();
			// One MCU alive broadcast is sent now, before any refresh cycle runs.
			send_mcu_wd();

			// Posted to the UI thread by auto_task. Starting from 60, after 60 ticks the button
			// reads "Start(0 sec)" and is then replaced by a disabled "Start" as the program
			// begins; timeroff stops this from starting twice.
			final Runnable mUpdateResults = new Runnable() {
				public void run() {

					start.setText("Start(" + Integer.toString(start_counter)
							+ " sec)");
					if (!timeroff && (start_counter <= 0)) {
						timeroff = true;
						start.setText("Start");
						start.setEnabled(false);
						enable_menu = true;
						Calendar d1 = Calendar.getInstance();
						init_time = d1.getTimeInMillis();
						com.main_program(refresh_parameters);
						startActivity(new Intent(cnt, StatusPanel.class));
					}
				}
			};

			// Runs on the Timer thread, so it changes views only through mHandler.post.
			auto_task = new TimerTask() {
				public void run() {
					if (!timeroff) {
						if (start_counter > 0) {
							start_counter--;
							mHandler.post(mUpdateResults);
						}
					} else {
						if (free_pasword) {
							cont_sec++;
							if (cont_sec >= 60) {
								cont_sec = 0;
								cont_min++;
								if (cont_min >= 5) {
									cont_min = 0;
									free_pasword = false;
								}
							}
						}
						if (is_variable_setup) {
							time_var_setup++;
							// At one tick per second, 1800 ticks is about 30 minutes of variable
							// setup before Bacnet_GCOP.reboot_device and an su reboot.
							if (time_var_setup > 1800) {
								Bacnet_GCOP.reboot_device(cnt);
								try {
									Process proc = Runtime.getRuntime().exec(
											new String[] { "su", "-c",
													"reboot" });
									proc.waitFor();
								} catch (IOException | InterruptedException e) {
								} catch (Exception e) {
								}
							}
						}
					}
				}
			};

			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (call_reg) {
						startActivity(new Intent(cnt, Registration.class));
					} else if (!timeroff) {
						if (timer_auto != null) {
							timeroff = true;
							start_counter = 0;
							start.setText("Start Program");
						}
						if (read_settings_apk()) {
							showDialog(DIALOG_ALERT);
						} else {
							start.setEnabled(false);
							enable_menu = true;
							Calendar d1 = Calendar.getInstance();
							init_time = d1.getTimeInMillis();
							com.main_program(refresh_parameters);
							startActivity(new Intent(cnt, StatusPanel.class));
						}
					}
				}
			});

			Button quitBoton = (Button) findViewById(R.id.button3);
			quitBoton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exits without a password when none is set, when the exit password was
					// already accepted, or when unregistered; otherwise it opens Password with
					// current_button set to 10.
					if ((SetupApp.password.equals("")) || free_exit_pasword
							|| call_reg) {
						com.halt();
						// Waits one second when a serial write is under way; setting terminating
						// before finish() keeps onDestroy from rebooting.
						if (SerialModbus.insidewrite) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
						SerialModbus.terminating = true;
						finish();
					} else {
						current_button = 10;
						startActivity(new Intent(cnt, Password.class));
					}
				}

			});

			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// The menu opens only when registered and after the program has started.
						if ((!call_reg) && enable_menu)
							startActivity(new Intent(cnt, MenuOptions.class));
					} catch (RuntimeException e) {
					}
				}

			});

			TotalScreen = (RelativeLayout) findViewById(R.id.TotalScreen);
			TotalScreen.setOnTouchListener(new ScreenListenerTouch());
			if (!call_reg) {
				// Only registered devices run the timer: first tick after 1 s, then every 1 s.
				timer_auto.schedule(auto_task, 1000, 1000);
			}
		}
	}

	final Runnable call_registration = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(cnt, Registration.class));
		}
	};
	/**
	 * Given to com.main_program as its refresh callback. Any RuntimeException ends the current
	 * pass quietly, so the steps after the failing one are skipped until the next call.
	 */
	Runnable refresh_parameters = new Runnable() {
		@Override
		public void run() {
			try {

				if (init_time > 0) {
					Calendar d2 = Calendar.getInstance();
					// Whole hours only, e.g. 9000 s elapsed gives 9000/3600 = 2.5, which is cast
					// down to 2.
					long tic1 = (d2.getTimeInMillis() - init_time) / 1000;
					running_hours = (int) ((float) (tic1) / 3600.0f);
					runningHour.setText("Running Hours: " + running_hours);
				}
				// si hay que grabar el write priority hacerlo rapidamente
				if (Bacnet_GCOP.save_priority)
					write_priority_settings();
				// A registration-delete request removes the license file and shuts down through
				// the same terminating path as Quit, so no reboot follows.
				if (Bacnet_GCOP.delete_registration) {
					deletereg();
					com.halt();
					SerialModbus.terminating = true;
					finish();
				}
				// These two flags only latch on: they are set once data or errors appear and are
				// never cleared here.
				if (!enable_gcop)
					if ((Bacnet_GCOP.haydatos_chiller)
							|| (Bacnet_GCOP.chiller_errors)) {
						enable_gcop = true;
					}
				if (!enable_wattnode)
					if (SerialModbus.wattnode_available) {
						enable_wattnode = true;
					}
				// One-shot request: cleared before StatusPanel is closed and the menu is opened.
				if (start_screen) {
					start_screen = false;
					StatusPanel.finish_panel();
					startActivity(new Intent(cnt, MenuOptions.class));
				}
				// Each screen is refreshed only while its present flag says it is open.
				if (tempzone_present)
					ZonesTemp.refresh_temp_zone();
				if (wattnode_present)
					WattnodeNew.refresh_wattnode();
				if (bacnetvar_present)
					BacnetVariables.refresh_bacnet_var();
				if (Variables.variables_present)
					Variables.refresh_values();
				if (StatusPanel.status_panel_present)
					StatusPanel.refresh_values();
				if (VariableSP.SPV_present)
					VariableSP.refresh_VSP();
				if (Secuencer.SEC_present)
					Secuencer.refresh_SEC();
				// The graph is redrawn only when new data is flagged, and the flag is cleared
				// before redrawing.
				if (GraphTrend.graph_present && Bacnet_GCOP.update_graph) {
					Bacnet_GCOP.update_graph = false;
					GraphTrend.refreshChart();
				}
				alert_watchdog();

				// At most one MCU pulse per pass: the first pass after stop_mcu_pulses is cleared
				// sets it again and sends unless a reboot is in progress; otherwise a pulse goes
				// out only when neither haybacnet nor sampling_meter is set.
				if (!SerialModbus.stop_mcu_pulses) {
					SerialModbus.stop_mcu_pulses = true;
					if (!SerialModbus.rebootinprocess)
						send_mcu_wd();
				} else if (!Bacnet_GCOP.haybacnet && !SerialModbus.sampling_meter) {
					send_mcu_wd();
				}
				textDemand.setText("Demand (Max: " + demandformatter.format(SerialModbus.maxdem) + ")");
				for (int i = 0; i < 8; i++) {
					ConsValue[i].setText(energyformatter.format(SerialModbus.vals[i][0]));
					DemValue[i].setText(demandformatter.format(SerialModbus.vals[i][1]));
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String status = "";
				// Each logged error becomes one line, "date   message", for entries 0 to
				// errorpointer-1.
				for (int i = 0; i < SerialModbus.errorpointer; i++)
					status += dateFormat.format(SerialModbus.errordata[i].tiempo.getTime()) + "   " + SerialModbus.errordata[i].mensaje + eol;
				textStatus.setText(status);
			} catch (RuntimeException e) {
			}
		}
	};

	/**
	 * Builds a name-based UUID from the UTF-8 bytes of Build.SERIAL, or of ANDROID_ID when the
	 * serial reads "unknown", and stores it upper-cased in Registration.AppCode, so the same
	 * identifier always yields the same code.
	 */
	void make_data() {
		UUID uuid = null;

		String serialNumber;
		if (!"unknown".equals(Build.SERIAL)) {
			serialNumber = Build.SERIAL;
		} else {
			serialNumber = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (serialNumber != null) {
			try {
				uuid = UUID.nameUUIDFromBytes(serialNumber.getBytes("utf8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Registration.AppCode = uuid.toString().toUpperCase();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen resets Bacnet_GCOP.refresh_hab to 0.
		Bacnet_GCOP.refresh_hab = 0;
	}

	/**
	 * Casts cnt, so it works only while cnt holds an Optimizer.
	 */
	public static void finish_optimizer() {
		((Optimizer) cnt).finish();
	}

	/**
	 * Back is disabled so the app can be closed only through Quit, which stops the serial program.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Use QUIT button to finish application",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Broadcasts the MCU alive intent with action_wd = 55; any failure is ignored.
	 */
	private void send_mcu_wd() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.gmhd.mcu_alert.ALIVE");
			intent.putExtra("action_wd", 55);
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Any destroy that did not pass through a terminating path, such as Quit, terminate_all or a
	 * registration delete, runs an su reboot and waits for it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!SerialModbus.terminating) {
			try {
				Process proc = Runtime.getRuntime().exec(
						new String[] { "su", "-c", "reboot" });
				proc.waitFor();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the MD5 of the UTF-8 text as 32 lowercase hex digits, padding each byte to two
	 * digits (0x0A gives "0a"); returns "" if MD5 is unavailable.
	 */
	private final static String md5(final String s) {
		String MD5 = "MD5";
		String result = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			try {
				digest.update(s.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns only the first line of the registration file, or "" when the file is missing or
	 * reading fails.
	 */
	String readreg() {
		String texto = "";
		BufferedReader fin;
		try {
			if (FILE_REG.exists()) {
				fin = new BufferedReader(new InputStreamReader(
						new FileInputStream(FILE_REG)));
				texto = fin.readLine();
				fin.close();
			}
		} catch (Exception ex) {

		}
		return texto;
	}

	void deletereg() {
		try {
			if (FILE_REG.exists())
				FILE_REG.delete();
		} catch (Exception ex) {
		}
	}

	/**
	 * Cancel on the upgrade dialog starts the program the same way the countdown does.
	 */
	private final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			start.setEnabled(false);
			enable_menu = true;
			Calendar d1 = Calendar.getInstance();
			init_time = d1.getTimeInMillis();
			com.main_program(refresh_parameters);
			startActivity(new Intent(cnt, StatusPanel.class));
		}
	}

	/**
	 * Upgrade clears MakeUpdate first so the next launch does not ask again. If GCOP_Optimizer.apk
	 * is in the external storage root, it opens the package installer on that file and closes this
	 * screen; if not, it shows a toast and starts normally.
	 */
	private final class OkOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			File dirsave = Environment.getExternalStorageDirectory();
			File appFile = new File(dirsave, "GCOP_Optimizer.apk");
			if (appFile.exists()) {
				write_settings_apk(false);
				Uri uri = Uri.fromFile(appFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						"Updated Application  not found!", Toast.LENGTH_LONG)
						.show();
				write_settings_apk(false);
				start.setEnabled(false);
				enable_menu = true;
				Calendar d1 = Calendar.getInstance();
				init_time = d1.getTimeInMillis();
				com.main_program(refresh_parameters);
				startActivity(new Intent(cnt, StatusPanel.class));
			}
		}
	}

	/**
	 * After the timeout, the program starts only if the dialog is still showing; once a button has
	 * closed it, this message does nothing, so the program cannot start twice.
	 */
	private Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_DIALOG:
				if (mAlertDialog != null && mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
					start.setEnabled(false);
					enable_menu = true;
					Calendar d1 = Calendar.getInstance();
					init_time = d1.getTimeInMillis();
					com.main_program(refresh_parameters);
					startActivity(new Intent(cnt, StatusPanel.class));
				}
				break;
			}
		};
	};

	/**
	 * For DIALOG_ALERT it builds and shows the dialog itself and queues the dismiss message (what
	 * = 0) TIME_OUT ms later; the return value comes from the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ALERT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("New GCOP_Optimizer Version is available");
			builder.setCancelable(true);
			builder.setPositiveButton("Upgrade", new OkOnClickListener());
			builder.setNegativeButton("Cancel", new CancelOnClickListener());
			mAlertDialog = builder.create();
			mAlertDialog.show();
			alertHandler.sendEmptyMessageDelayed(0, TIME_OUT);
			break;
		}
		}
		return super.onCreateDialog(id);

	}

	/**
	 * Static, so it sends through cnt; the broadcast carries param_app = 33.
	 */
	public static void alert_watchdog() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.greenmedia.gm_watchdog.ALIVE");
			intent.putExtra("param_app", 33);
			cnt.sendBroadcast(intent);
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Returning true on ACTION_DOWN lets the matching ACTION_UP reach this listener.
	 */
	private class ScreenListenerTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x2 = 0;
			float y2 = 0;
			float diffx = 0;
			float diffy = 0;
			float p0 = 0;
			float p1 = 0;

			boolean response = false;
			int acc = event.getAction();
			// obtenemos una referencia al display
			Display display = ((WindowManager) cnt
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			switch (acc) {
			case MotionEvent.ACTION_DOWN:
				response = true;
				initx = event.getX();
				inity = event.getY();
				percentx = initx * 100.0f / display.getWidth();
				percenty = inity * 100.0f / display.getHeight();
				break;
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();
				diffx = initx - x2;
				diffy = inity - y2;
				p0 = x2 * 100.0f / display.getWidth();
				p1 = y2 * 100.0f / display.getHeight();
				// swipe to the right starting at the left edge opens the menu
				if (diffx < -100.0f && initx < 10.0f) {
					startActivity(new Intent(cnt, MenuOptions.class));
				}
				break;
			}
			return response;
		}
	}

	/**
	 * Reads the frequency test away from the UI thread and shows the result with
	 * SerialModbus.error_function in a toast through runOnUiThread.
	 */
	private class SendingThread extends Thread {

		@Override
		public void run() {

			try {

				final String s = Float.toString(com.read_frecuency_test());
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								cnt,
								"Frecuency:" + s + " Error:"
										+ SerialModbus.error_function,
								Toast.LENGTH_LONG).show();
					}
				});

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores MakeUpdate in the private "Energy_Settings" preferences; read_settings_apk reads it
	 * when Start is pressed.
	 */
	public static void write_settings_apk(boolean action) {
		try {
			SharedPreferences prefs = cnt.getSharedPreferences(
					"Energy_Settings", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("MakeUpdate", action);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static void write_priority_bacnet() {
		try {
			SharedPreferences prefs = cnt.getSharedPreferences(
					"Energy_Settings", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("WritePriority",
					Byte.toString(Bacnet_GCOP.write_priority));
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike write_priority_bacnet, this also clears Bacnet_GCOP.save_priority, so later refresh
	 * passes do not save the priority again.
	 */
	void write_priority_settings() {
		try {
			SharedPreferences prefs = getSharedPreferences("Energy_Settings", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("WritePriority",
					Byte.toString(Bacnet_GCOP.write_priority));
			editor.commit();
			Bacnet_GCOP.save_priority = false;
		} catch (Exception e) {
		}
	}

	public void write_settings_reboot_only() {
		try {
			SharedPreferences prefs = getSharedPreferences("Energy_Settings", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("JustReboot", reboot_only);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public void read_settings_reboot_only() {
		try {
			SharedPreferences settings = getSharedPreferences("Energy_Settings",
					0);
			reboot_only = settings.getBoolean("JustReboot", false);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false when the key is missing or the read fails.
	 */
	public static boolean read_settings_apk() {
		boolean mauto = false;
		try {
			SharedPreferences settings = cnt.getSharedPreferences(
					"Energy_Settings", 0);
			mauto = settings.getBoolean("MakeUpdate", false);
		} catch (Exception e) {
		}
		return mauto;
	}

	/**
	 * Same shutdown as Quit: halt, wait if a write is under way, mark terminating so no reboot
	 * follows, then finish.
	 */
	public static void terminate_all() {
		com.halt();
		if (SerialModbus.insidewrite) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		SerialModbus.terminating = true;
		((Optimizer) cnt).finish();
	}

	/**
	 * Each value defaults to its current static value when its key is absent. Any exception, such
	 * as a priority or port string that does not parse, sets write_priority to 15 and BacnetPort
	 * to 47808, the standard BACnet/IP port.
	 */
	public static void read_settings() {
		try {

			SharedPreferences settings = cnt.getSharedPreferences(
					"Energy_Settings", 0);
			SetupApp.password = settings.getString("A1eXl", SetupApp.password);
			SetupApp.password_a = settings.getString("A1eX2",
					SetupApp.password_a); 
			String temp = settings.getString("WritePriority",
					Byte.toString(Bacnet_GCOP.write_priority));
			Bacnet_GCOP.write_priority = Byte.parseByte(temp);

			Bacnet_GCOP.city = settings.getString("CityName", Bacnet_GCOP.city);
			temp = settings.getString("BacnetPort",
					Integer.toString(Bacnet_GCOP.BacnetPort));
			Bacnet_GCOP.isFahrenheit = settings.getBoolean("Units",
					Bacnet_GCOP.isFahrenheit);
			Bacnet_GCOP.apply_relinguish = settings.getBoolean("Relinguish",
					Bacnet_GCOP.apply_relinguish);
			Bacnet_GCOP.BacnetPort = Integer.parseInt(temp);
		} catch (Exception e) {
			Bacnet_GCOP.write_priority = 15;
			Bacnet_GCOP.BacnetPort = 47808;
		}
	}
}
