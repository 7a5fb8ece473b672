/*
 * Points chiller 1's inputs and its setpoint output at SILENT_IP, where no device answers. It then
 * waits until Secuencer shows the communication-failure icon, and checks the error lines in the
 * Variables log and on StatusPanel.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.SILENT_IP;
import static android_serialport_api.gcop_optimizer.FieldDevices.configure;
import static android_serialport_api.gcop_optimizer.FieldDevices.idleUntil;
import static android_serialport_api.gcop_optimizer.FieldDevices.point;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chiller whose device never answers is a communication error, on the screens and in the logs. */
@RunWith(RobolectricTestRunner.class)
public class BacnetSilentDeviceTest {

	@Test
	public void silentDeviceIsACommunicationError() throws Exception {
		FieldDevices.startProgram();
		point(Bacnet_GCOP.var_in_chllers[0][0], "CHW Return Temp", 0, 1, 0);
		point(Bacnet_GCOP.var_in_chllers[0][1], "CHW Supply Temp", 0, 2, 0);
		point(Bacnet_GCOP.var_out_chllers[0][0], "CHW Setpoint", 2, 2, 0);
		// No FieldDevices is opened for SILENT_IP, so every request to these three points goes
		// unanswered.
		for (Bacnet_GCOP.tobject_data p : new Bacnet_GCOP.tobject_data[]{Bacnet_GCOP.var_in_chllers[0][0],
				Bacnet_GCOP.var_in_chllers[0][1], Bacnet_GCOP.var_out_chllers[0][0]}) p.bac_add = SILENT_IP;
		configure(1);
		Secuencer screen = Robolectric.buildActivity(Secuencer.class).setup().get();
		TextView log = Robolectric.buildActivity(Variables.class).setup().get().findViewById(R.id.textVariables);
		TextView status = Robolectric.buildActivity(StatusPanel.class).setup().get().findViewById(R.id.textStatus);
		ImageView comms = screen.findViewById(R.id.commsC1);
		// three points without answer (three tries of 2 s each) put the chiller in communication error
		idleUntil(() -> comms.getDrawable() != null && shadowOf(comms.getDrawable()).getCreatedFromResId() == R.drawable.com_fail, 40000);
		assertTrue(log.getText().toString().contains("Error communication Bacnet variable: CHW Return Temp  code: 1"));
		assertTrue(log.getText().toString().contains("Error communication Bacnet variable: CHW Setpoint  code: 1"));
		// StatusPanel counts errors per chiller; chiller numbers here are 1-based.
		assertTrue(status.getText().toString().contains("More than 3 errors in Chiller:1"));
	}
}
