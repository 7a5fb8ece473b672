/*
 * Drives a device that rejects requests and checks the outcome. A read of a missing object fails
 * and leaves its display untouched, while a good read on the same device still arrives. A write to
 * an input object is refused, reported on StatusPanel and kept pending.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.configure;
import static android_serialport_api.gcop_optimizer.FieldDevices.idleUntil;
import static android_serialport_api.gcop_optimizer.FieldDevices.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device that answers with an Error: the read counts as failed, the write stays pending. */
@RunWith(RobolectricTestRunner.class)
public class BacnetRejectedReplyTest {

	@Test
	public void rejectedReadFailsAndRejectedWriteStaysPending() throws Exception {
		FieldDevices.startProgram();
		try (FieldDevices bacnet = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel", "AI:1=7.5,62,CHW Return Temp")) {
			point(Bacnet_GCOP.var_in_chllers[0][0], "CHW Return Temp", 0, 1, 0);
			// The device has no instance 99, so this read is answered with an error.
			point(Bacnet_GCOP.var_in_chllers[0][1], "CHW Supply Temp", 0, 99, 0); // no such object
			// The output is mapped to the AI:1 input, which refuses writes.
			point(Bacnet_GCOP.var_out_chllers[0][0], "CHW Setpoint", 0, 1, 0); // an input: writes refused
			configure(1);
			Secuencer screen = Robolectric.buildActivity(Secuencer.class).setup().get();
			TextView log = Robolectric.buildActivity(Variables.class).setup().get().findViewById(R.id.textVariables);
			TextView status = Robolectric.buildActivity(StatusPanel.class).setup().get().findViewById(R.id.textStatus);
			// The status panel reports the refused write with code 1.
			idleUntil(() -> status.getText().toString().contains("Error writing Bacnet, IP: 10.77.0.2, Name: CHW Setpoint, code: 1"), 30000);
			assertTrue(log.getText().toString().contains("Error communication Bacnet variable: CHW Supply Temp  code: 1"));
			// 7.5 °C read from AI:1 is shown as 45.50 °F.
			assertEquals("45.50", ((TextView) screen.findViewById(R.id.EntT1)).getText().toString());
			assertEquals("0.00", ((TextView) screen.findViewById(R.id.SalT1)).getText().toString()); // never read: left as it was
			// write_sp stays set, so the setpoint write remains queued for another attempt.
			assertTrue(Bacnet_GCOP.action_write[0].write_sp);
			// A timeout of 0 only checks lines already recorded. No write has been accepted by the
			// device.
			assertNull(bacnet.awaitLine("WRITE", 0));
		}
	}
}
