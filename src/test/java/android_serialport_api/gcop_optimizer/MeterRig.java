package android_serialport_api.gcop_optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the meter tests share: the serial meter stand-in, the start behind the gate, bounded waits. */
final class MeterRig {
	static final List<String> regs = new ArrayList<>();

	/** Register map entries SLAVE:ADDRESS=WORD for a float, high word first. */
	static void putFloat(int slave, int addr, float v) {
		// Example: 12f has bits 0x41400000, so the entries are 16704 (0x4140) then 0.
		int bits = Float.floatToIntBits(v);
		regs.add(slave + ":" + addr + "=" + (bits >>> 16));
		regs.add(slave + ":" + (addr + 1) + "=" + (bits & 0xFFFF));
	}

	/** A 32-bit number, low word first. */
	static void putLong(int slave, int addr, int v) {
		// Example: 123456 is 0x1E240, so the entries are 57920 (0xE240) then 1.
		regs.add(slave + ":" + addr + "=" + (v & 0xFFFF));
		regs.add(slave + ":" + (addr + 1) + "=" + (v >>> 16));
	}

	/** Starts stubs/devices/modbus_rtu_meter.py with regs and points the serial port at its pty. */
	static Process serialMeter(String... options) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/devices/modbus_rtu_meter.py"));
		cmd.addAll(Arrays.asList(options));
		cmd.addAll(regs);
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		System.setProperty("serialport.path", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
		return p;
	}

	/**
	 * Main screen, gate passed by the test; meters_moxa.dat written by the program's own writer
	 * from the defaults and what meters sets (sampling every second, no web); then Start.
	 */
	static Optimizer start(Runnable meters) {
		Optimizer main = Screens.mainBehindGate().get();
		SerialModbus.EnergyDir = Bacnet_GCOP.initial_dir("Energy");
		SerialModbus.FILE_MODBUS = new File(SerialModbus.EnergyDir, "meters_moxa.dat");
		// The defaults come first, so what meters sets afterwards is not overwritten by them.
		Optimizer.com.init_config();
		SerialModbus.sample_period = 1;
		SerialModbus.sample_web = 0;
		meters.run();
		// The file is written before Start, so Start reads these settings.
		SerialModbus.write_modbus();
		main.findViewById(R.id.button1).performClick();
		return main;
	}

	/** Builds the next screen the program starts, skipping others, within the given seconds. */
	static <T extends Activity> T next(Activity from, Class<T> cls, int seconds) {
		// An array, so the lambda can store what it finds.
		Intent[] found = new Intent[1];
		waitFor(seconds, () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			// Screens of other classes are consumed and dropped. Only the first of cls is kept.
			if (i != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Runs the main looper until done holds; fails after the given seconds. */
	static void waitFor(int seconds, BooleanSupplier done) {
		Screens.waitFor("meter values", seconds, done);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
