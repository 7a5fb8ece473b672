/*
 * Sets a serial number with no licence for it, then checks that the main screen labels Start
 * "Register" and sets call_reg. Pressing Start then opens Registration, which shows the
 * 36-character Registration.AppCode. A licence of sixteen zeros is refused with a toast, the
 * screen stays open, and call_reg stays set.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The launcher with no licence on the device: Start reads "Register" and leads to Registration. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	@Test
	public void unregisteredDeviceIsSentToRegistration() {
		// Build.SERIAL is set before the activity is built, so its setup sees this value.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "GCOP0001");
		Optimizer main = Robolectric.buildActivity(Optimizer.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		assertEquals("Register", start.getText().toString());
		assertTrue(Optimizer.call_reg);
		assertEquals("License No: ", ((TextView) main.findViewById(R.id.licenceText)).getText().toString());

		start.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Registration.class.getName(), next.getComponent().getClassName());

		Registration reg = Robolectric.buildActivity(Registration.class, next).setup().get();
		String code = ((TextView) reg.findViewById(R.id.idRegistration)).getText().toString();
		assertEquals(Registration.AppCode, code);
		assertEquals(36, code.length());
		((EditText) reg.findViewById(R.id.editLicense)).setText("0000000000000000");
		reg.findViewById(R.id.registerData).performClick();
		// The toast is compared character for character, so any change to the message text breaks
		// this assertion.
		assertEquals("The The License Register is incorret!. Try againg ", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		assertTrue(Optimizer.call_reg);
		// As in the other tests, this keeps the activity's teardown from taking the reboot path.
		SerialModbus.terminating = true;
	}
}
