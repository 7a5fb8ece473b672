/*
 * Sets meter slot 0 to BACnet (prot 2), with energy from AI:1 and power from AV:2 of device 1300,
 * then waits for StatusPanel to show both readings.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.MeterRig.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A BACnet meter (prot 2): energy and power are objects of a device stand-in; StatusPanel shows them. */
@RunWith(RobolectricTestRunner.class)
public class BacnetMeterTest {

	@Test
	public void bacnetMeterReachesStatusPanel() throws Exception {
		try (FieldDevices meter = new FieldDevices("BacnetDevice", "device=1300,Meter-1",
				"AI:1=123456,19,Energy", "AV:2=45.25,48,Power")) {
			// The lambda fills the SerialModbus meter tables for slot 0 only.
			Optimizer main = start(() -> {
				SerialModbus.numplc[0] = 1;
				SerialModbus.prot_kwh[0] = SerialModbus.prot_kw[0] = 2;
				SerialModbus.ip_add_kwh[0] = SerialModbus.ip_add_kw[0] = FieldDevices.DEVICE_IP;
				SerialModbus.objtype_kwh[0] = 0;
				// A BACnet object identifier packs the type into the top 10 bits and the instance
				// into the low 22. Here 0x00000001 is type 0, instance 1. Below, 0x00800002 is
				// type 2, instance 2.
				SerialModbus.objident_kwh[0] = new byte[]{0, 0, 0, 1};         // AI:1
				SerialModbus.objtype_kw[0] = 2;
				SerialModbus.objident_kw[0] = new byte[]{0, (byte) 0x80, 0, 2}; // AV:2
				SerialModbus.enabled_kw[0] = 1;
			});
			StatusPanel panel = next(main, StatusPanel.class, 5);
			// Energy is shown with no decimals, while power keeps its two.
			waitFor(20, () -> text(panel, R.id.textView1).equals("123456"));
			assertEquals("45.25", text(panel, R.id.textView2));
			SerialModbus.terminating = true;
		}
	}
}
