/*
 * Maps chiller 1's input and output points to objects on a direct BACnet device, a routed device
 * behind it and a Modbus TCP register. It then lets Bacnet_GCOP poll them and checks that
 * Secuencer and the supervisor show the readings in °F. It also checks that setpoint writes reach
 * the BACnet device converted back to °C, on property 85 at priority 15. Both devices stay open
 * for the whole test, and the screens are built only after configure(1).
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.configure;
import static android_serialport_api.gcop_optimizer.FieldDevices.idleUntil;
import static android_serialport_api.gcop_optimizer.FieldDevices.point;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bacnet_Task polls the points of gcop_moxa.dat: BACnet (direct and routed) and Modbus TCP. */
@RunWith(RobolectricTestRunner.class)
public class BacnetPollingTest {

	@Test
	public void pollsPointsIntoTheSupervisorAndWritesPending() throws Exception {
		FieldDevices.startProgram();
		try (FieldDevices bacnet = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel",
				"AI:1=7.5,62,CHW Return Temp", "AV:2=9.75,62,CHW Setpoint", "BO:3=0,95,Chiller Run",
				"routed=5,3,5003,Chiller-1 Meter", "AI:1=6.25,62,CHW Supply Temp");
			 FieldDevices modbus = new FieldDevices("ModbusTcpDevice", "502", "1", "100=65")) {
			// The last argument of point differs by source: 0 for objects of the direct device, 3
			// for the routed device's object and -1 for the Modbus register 100.
			point(Bacnet_GCOP.var_in_chllers[0][0], "CHW Return Temp", 0, 1, 0);
			point(Bacnet_GCOP.var_in_chllers[0][1], "CHW Supply Temp", 0, 1, 3);
			point(Bacnet_GCOP.var_in_chllers[0][4], "Capacity", 0, 100, -1);
			point(Bacnet_GCOP.var_out_chllers[0][0], "CHW Setpoint", 2, 2, 0);
			point(Bacnet_GCOP.var_out_chllers[0][1], "Chiller Run", 4, 3, 0);
			configure(1);
			Secuencer screen = Robolectric.buildActivity(Secuencer.class).setup().get();
			Variables log = Robolectric.buildActivity(Variables.class).setup().get();
			TextView shown = screen.findViewById(R.id.EntT1);
			// 7.5 °C × 1.8 + 32 = 45.5 °F.
			idleUntil(() -> shown.getText().toString().equals("45.50"), 20000); // 7.5 oC read, shown in oF
			// The routed device's 6.25 °C × 1.8 + 32 = 43.25 °F.
			assertEquals("43.25", ((TextView) screen.findViewById(R.id.SalT1)).getText().toString());
			// Register 100 holds 65, which is shown as it is, without unit conversion.
			assertEquals("65.00", ((TextView) screen.findViewById(R.id.Cap_Real1)).getText().toString()); // Modbus TCP
			assertEquals(43.25f, Bacnet_GCOP.supervisor.temp_sal[0], 0f);
			assertEquals(R.drawable.com_ok, shadowOf(((ImageView) screen.findViewById(R.id.commsC1)).getDrawable()).getCreatedFromResId());
			// the first write puts back the setpoint read, in the device's own unit
			assertEquals("WRITE 1200 AV:2 prop=85 prio=15 value=9.75", bacnet.awaitLine("WRITE 1200 AV:2", 5000));

			// a setpoint the supervisor decides is written to the device, converted to oC
			TextView text = log.findViewById(R.id.textVariables);
			// The Variables log reports each write with this prefix, followed by the value in °F.
			String prefix = "Write to  IP: 10.77.0.2  Name: CHW Setpoint Value ";
			idleUntil(() -> text.getText().toString().contains(prefix), 20000);
			// Takes the text after the prefix up to the end of its line, which is the number
			// written.
			String written = text.getText().toString().split(prefix)[1].split("\n")[0];
			// Converts back to °C the way the device should receive it: 48.5 °F gives (48.5 − 32)
			// / 1.8 ≈ 9.17. The float's own string form must match the device's line.
			String line = "WRITE 1200 AV:2 prop=85 prio=15 value=" + (Float.parseFloat(written) - 32f) / 1.8f;
			assertEquals(line, bacnet.awaitLine(line, 5000));
		}
	}
}
