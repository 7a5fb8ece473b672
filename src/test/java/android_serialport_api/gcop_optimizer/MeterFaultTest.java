package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.MeterRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Meters that fail on the serial line: slave 1 answers with a bad CRC, slave 2 answers an
 * exception (no such register), slave 3 is silent. StatusPanel lists each error and no value.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterFaultTest {

	@Test
	public void rejectedRepliesAndSilentMeterAreReported() throws Exception {
		// Slave 1 holds a float but is started with a bad CRC. Slave 2 has only 0x200, so the
		// registers the program reads are missing and it answers an exception. Slave 3 has no
		// registers and stays silent.
		putFloat(1, 0x102, 12f);
		regs.add("2:0x200=0");
		Process meter = serialMeter("--bad-crc", "1");
		Optimizer main = start(() -> {
			for (int k = 0; k < 3; k++) {
				SerialModbus.numplc[k] = (byte) (k + 1);
				SerialModbus.prot_kwh[k] = 0;
				SerialModbus.prot_kw[k] = 0;
			}
		});
		StatusPanel panel = next(main, StatusPanel.class, 5);
		// Meter 3 never answers, so its error can only follow a timeout. Once that line is shown,
		// the errors of the other two are expected too.
		waitFor(30, () -> text(panel, R.id.textStatus).contains("Error communication meter: 3 CODE: 1"));
		String status = text(panel, R.id.textStatus);
		assertTrue(status, status.contains("Error communication meter: 1 CODE: 2"));
		assertTrue(status, status.contains("Error communication meter: 2 CODE: 3"));
		// No meter delivered a value, so each value field keeps "0".
		for (int id : new int[] {R.id.textView1, R.id.textView3, R.id.textView5}) assertEquals("0", text(panel, id));
		meter.destroy();
		// As Quit leaves it, so the main screen going away does not reboot.
		SerialModbus.terminating = true;
	}
}
