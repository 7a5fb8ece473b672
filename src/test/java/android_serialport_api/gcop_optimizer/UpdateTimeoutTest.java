/*
 * Leaves the update dialog untouched for Optimizer.TIME_OUT milliseconds of main-looper time; the
 * dialog must close by itself and the program start just as after a button press.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class UpdateTimeoutTest extends UpdateDialog {
	@Test
	public void leftAloneTheDialogTimesOutAndStartsTheProgram() {
		AlertDialog dialog = pressStart();
		ShadowLooper.idleMainLooper(Optimizer.TIME_OUT, TimeUnit.MILLISECONDS);
		assertFalse(dialog.isShowing());
		programStarted();
	}
}
