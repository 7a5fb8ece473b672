package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.configure;
import static android_serialport_api.gcop_optimizer.FieldDevices.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** End to end: points polled from a chiller stand-in, the program's own timers run control_SPV, its setpoint reaches the device. */
@RunWith(RobolectricTestRunner.class)
public class ControlChainTest {

	@Test
	public void setpointResetFromThePolledOutdoorTemperatureIsWrittenToTheChiller() throws Exception {
		// startProgram returns only once Bacnet_GCOP has opened its BACnet socket, so the points
		// below have a port to be polled from.
		FieldDevices.startProgram();
		try (FieldDevices chiller = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel",
				"AI:1=12.5,62,CHW Return Temp", "AI:2=7.5,62,CHW Supply Temp", "AV:3=6.0,62,CHW Setpoint",
				"AI:4=28,62,Outdoor Air Temp")) {
			point(Bacnet_GCOP.var_in_chllers[0][0], "CHW Return Temp", 0, 1, 0);
			point(Bacnet_GCOP.var_in_chllers[0][1], "CHW Supply Temp", 0, 2, 0);
			point(Bacnet_GCOP.var_out_chllers[0][0], "CHW Setpoint", 2, 3, 0);
			point(Bacnet_GCOP.var_SPV_chllers[1], "Outdoor Air Temp", 0, 4, 0);
			// configure writes the file from the points set above, so it must come after them.
			configure(1);
			Bacnet_GCOP.Extract_Command("[52]"); // evaluation mode (on from the start) off, as the portal's command
			Bacnet_GCOP.supervisor.Hab_SPV = true;
			// 28 oC = 82.4 oF lies between 89.6 oF (44 oF) and 75.2 oF (53 oF): 48.5 oF, written as 9.17 oC
			String line = chiller.awaitLine("WRITE 1200 AV:3 prop=85 prio=15 value=9.16", 50000);
			assertNotNull(chiller.lines.toString(), line);
			// setpoint_output holds °F. awaitLine matches by prefix, so digits written after 9.16
			// don't matter.
			assertEquals(48.5f, Bacnet_GCOP.supervisor.setpoint_output[0], 0.01f);
		}
	}
}
