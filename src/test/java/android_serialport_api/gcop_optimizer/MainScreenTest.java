package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.Screens.next;
import static android_serialport_api.gcop_optimizer.Screens.text;
import static android_serialport_api.gcop_optimizer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * One run of the program from the main screen (main_program runs once a JVM): Start, the menu and
 * its screens behind their passwords, the status panel, the screens refresh_parameters keeps
 * current, and Quit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Optimizer main;

	@Test
	public void startMenuScreensAndQuit() throws Exception {
		ActivityController<Optimizer> controller = Screens.mainBehindGate();
		main = controller.get();
		// Only su commands logged after this point are checked for a reboot at the end.
		int suBefore = Screens.suLog().length();

		// Start: the program runs and the status panel shows its start lines; no meter, no rows
		main.findViewById(R.id.button1).performClick();
		// Disabled after one Start; main_program runs once per JVM.
		assertFalse(main.findViewById(R.id.button1).isEnabled());
		StatusPanel panel = next(StatusPanel.class);
		String log = text(panel, R.id.textStatus);
		assertTrue(log, log.contains("Start program Optimizer execution Version: 6.64"));
		assertTrue(log, log.contains("IP Address to connect field devices: "));
		// No configuration file has been written in this run.
		assertTrue(log, log.contains("Bacnet_GCOP Configuration File not found yet"));
		assertTrue(log, log.contains("Modbus Configuration File not found yet"));
		assertEquals(View.GONE, panel.findViewById(R.id.energyPanel).getVisibility());
		// the first sample closes the panel and opens the menu
		waitFor("first sample", 30, panel::isFinishing);
		MenuOptions menu = next(MenuOptions.class);

		// Menu: a tap on the backdrop closes it; the menu button and a swipe from the left edge open it
		menu.findViewById(R.id.menuWindow).performClick();
		assertTrue(menu.isFinishing());
		main.findViewById(R.id.menuButton).performClick();
		next(MenuOptions.class);
		View screen = main.findViewById(R.id.TotalScreen);
		long t = SystemClock.uptimeMillis();
		// A swipe from x = 2, at the left edge, to x = 250 within 50 ms.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 250, 200, 0));
		menu = next(MenuOptions.class);
		assertEquals(View.GONE, menu.findViewById(R.id.imageButton8).getVisibility()); // no WattNode meter
		menu.findViewById(R.id.imageButton2).performClick();
		assertTrue(menu.isFinishing());
		panel = next(StatusPanel.class);

		// StatusPanel: Clear empties the log with the free memory toast; the checkbox shows frames
		panel.findViewById(R.id.clearStatus).performClick();
		assertEquals("", text(panel, R.id.textStatus));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Free Memory:"));
		panel.findViewById(R.id.disFrame).performClick();
		assertTrue(Bacnet_GCOP.display_trama);
		icon(R.id.imageButton7);
		next(GraphTrend.class);
		icon(R.id.imageButton10);
		next(Load.class);

		// Password: a wrong one gives its toast, Cancel closes; the user password opens Secuencer
		icon(R.id.imageButton4);
		Password pass = next(Password.class);
		// current_button records which icon asked for the password.
		assertEquals(4, Optimizer.current_button);
		login(pass, "wrong");
		assertEquals("The password is incorrect!!!. Try Again ", ShadowToast.getTextOfLatestToast());
		pass.findViewById(R.id.cancelButton).performClick();
		assertTrue(pass.isFinishing());
		icon(R.id.imageButton5);
		// The user password.
		login(next(Password.class), SetupApp.password);
		next(Secuencer.class);
		// then the setpoints open without asking; setup wants the admin password
		icon(R.id.imageButton4);
		// Once logged in, the setpoints open without asking again.
		VariableSP setpoints = next(VariableSP.class);
		icon(R.id.imageButton1);
		pass = next(Password.class);
		login(pass, SetupApp.password);
		// The user password does not open setup, and the screen stays open for another try.
		assertFalse(pass.isFinishing());
		login(pass, SetupApp.password_a);
		next(SetupApp.class);
		// Chiller_Variables after its confirmation dialog and the admin password
		icon(R.id.imageButton11);
		// The confirmation dialog comes before the password.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		pass = next(Password.class);
		assertEquals(11, Optimizer.current_button);
		login(pass, SetupApp.password_a);
		next(Chiller_Variables.class);

		// Display screens follow their statics through refresh_parameters
		setpoints.findViewById(R.id.callTempZone).performClick();
		ZonesTemp zones = next(ZonesTemp.class);
		icon(R.id.imageButton9);
		BacnetVariables bacnet = next(BacnetVariables.class);
		icon(R.id.imageButton3);
		Variables variables = next(Variables.class);
		icon(R.id.imageButton8); // hidden without a meter: its screen alone
		WattnodeNew wattnode = next(WattnodeNew.class);
		Bacnet_GCOP.put_errors_chiller("Chiller 1 no answer");
		// Zone index 7 shows in tempZoneVal8, rounded to two decimals: 21.456 reads 21.46.
		Bacnet_GCOP.supervisor.temp_zonas[7] = 21.456f;
		Bacnet_GCOP.bacnet_vars[19].defined = true;
		// Variable 19 shows in row 20. Its address is shown only by its last part and its value in
		// parentheses.
		Bacnet_GCOP.bacnet_vars[19].bac_add = "127.0.0.7";
		Bacnet_GCOP.bacnet_vars[19].namevar = "CHWS";
		Bacnet_GCOP.bacnet_vars[19].values = -3.5f;
		SerialModbus.values_wn[35] = 1234.5f;
		// Index 34 shows in textWN35, and status 1 turns its background red; textWN36's stays
		// white.
		SerialModbus.status_wn[34] = 1;
		SerialModbus.maxdem = 20.5f;
		// Meter 8's demand reading, shown in textView16.
		SerialModbus.vals[7][1] = 12.5f;
		SerialModbus.put_errors("Meter 8 no answer");
		// The checks below assume refresh_parameters has run since the values above were set.
		waitFor("refresh", 30, () -> text(variables, R.id.textVariables).contains("Chiller 1 no answer"));
		assertEquals("21.46", text(zones, R.id.tempZoneVal8));
		assertEquals("7", text(bacnet, R.id.bacVarAdd20));
		assertEquals("CHWS", text(bacnet, R.id.bacVarName20));
		assertEquals("(-3.50)", text(bacnet, R.id.bacVarVal20));
		assertEquals("1234.50", text(wattnode, R.id.textWN36));
		assertEquals(Color.RED, ((ColorDrawable) wattnode.findViewById(R.id.textWN35).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) wattnode.findViewById(R.id.textWN36).getBackground()).getColor());
		assertTrue(text(panel, R.id.textStatus).contains("Meter 8 no answer"));
		assertEquals("Demand (Max: 20.50)", text(panel, R.id.textDemand));
		assertEquals("12.50", text(panel, R.id.textView16));

		// Quit: asks for the password first, then stops the program and closes, with no reboot
		main.findViewById(R.id.button3).performClick();
		// The first Quit only asks for the password; the program runs on until the second.
		pass = next(Password.class);
		assertEquals(10, Optimizer.current_button);
		login(pass, SetupApp.password);
		assertTrue(pass.isFinishing());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.button3).performClick();
		assertTrue(SerialModbus.terminating);
		// Quit kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(main.isFinishing());
		// With terminating set, destroying the activity after Quit must issue no reboot.
		controller.pause().stop().destroy();
		assertFalse(Screens.suLog().substring(suBefore).contains("reboot"));
	}

	/** Opens the menu from the main screen and taps one of its icons. */
	private void icon(int id) {
		main.findViewById(R.id.menuButton).performClick();
		next(MenuOptions.class).findViewById(id).performClick();
	}

	/**
	 * Types the password and presses login.
	 */
	private static void login(Password pass, String password) {
		((EditText) pass.findViewById(R.id.passWord)).setText(password);
		pass.findViewById(R.id.loginButton).performClick();
	}
}
