package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.MeterRig.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OptimizerGC's Send reads register 0x04C4 of slave 1 on the serial port and shows the frequency, or the error. */
@RunWith(RobolectricTestRunner.class)
public class OptimizerGCTest {

	@Test
	public void sendShowsTheFrequency() throws Exception {
		// The register holds tenths: 600 is shown as 60.0.
		regs.add("1:0x04C4=600");
		Process meter = serialMeter();
		OptimizerGC gc = Robolectric.buildActivity(OptimizerGC.class).setup().get();
		gc.findViewById(R.id.sendButton).performClick();
		waitFor(10, () -> text(gc, R.id.textrecibido).equals("Frecuency:60.0 Error:0 Inc: 1"));
		meter.destroy();
	}

	@Test
	public void sendWithNobodyOnTheLineShowsTheTimeout() throws Exception {
		regs.clear(); // slave 1 has no registers here: nobody answers
		Process line = serialMeter();
		OptimizerGC gc = Robolectric.buildActivity(OptimizerGC.class).setup().get();
		gc.findViewById(R.id.sendButton).performClick();
		// The error appears only after the program's timeout, hence the longer wait.
		waitFor(30, () -> text(gc, R.id.textrecibido).contains(" Error:1 "));
		line.destroy();
	}
}
