/*
 * Pressing the positive button with no update file present shows the not-found toast, turns the
 * MakeUpdate setting back off so read_settings_apk gives false, and still starts the program.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateUpgradeTest extends UpdateDialog {
	@Test
	public void upgradeWithoutUpdateFileStartsTheProgram() {
		press(pressStart(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Updated Application  not found!", ShadowToast.getTextOfLatestToast());
		assertFalse(Optimizer.read_settings_apk());
		programStarted();
	}
}
