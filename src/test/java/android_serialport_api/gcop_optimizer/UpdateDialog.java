package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.Screens.next;
import static android_serialport_api.gcop_optimizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * With the MakeUpdate setting on, Start shows the update dialog first; each way out of it starts the
 * program. One way a class, as main_program runs once a JVM.
 */
@RunWith(RobolectricTestRunner.class)
abstract class UpdateDialog {
	/**
	 * Set by pressStart and checked by programStarted.
	 */
	Optimizer main;

	AlertDialog pressStart() {
		main = Screens.mainBehindGate().get();
		// Turns the MakeUpdate setting on, so that Start shows the update dialog.
		Optimizer.write_settings_apk(true);
		main.findViewById(R.id.button1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New GCOP_Optimizer Version is available", shadowOf(dialog).getMessage().toString());
		// No screen opens while the dialog is showing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return dialog;
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the work the click posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** The program has started and its status panel opened, once: the dialog's time-out adds nothing. */
	void programStarted() {
		// The Start button stays disabled once the program has started.
		assertFalse(main.findViewById(R.id.button1).isEnabled());
		assertTrue(text(next(StatusPanel.class), R.id.textStatus).contains("Start program Optimizer execution"));
		// Advances past the dialog's time-out. Of the screens started after that, none may be a
		// second StatusPanel.
		ShadowLooper.idleMainLooper(Optimizer.TIME_OUT, TimeUnit.MILLISECONDS);
		Intent again;
		while ((again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			assertNotEquals(StatusPanel.class.getName(), again.getComponent().getClassName());
	}
}
