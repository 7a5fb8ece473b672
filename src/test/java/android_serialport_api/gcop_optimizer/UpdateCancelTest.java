/*
 * Pressing the update dialog's negative button must still start the program exactly once, with one
 * status panel.
 */
package android_serialport_api.gcop_optimizer;

import android.content.DialogInterface;

import org.junit.Test;

public class UpdateCancelTest extends UpdateDialog {
	@Test
	public void cancelStartsTheProgram() {
		press(pressStart(), DialogInterface.BUTTON_NEGATIVE);
		programStarted();
	}
}
