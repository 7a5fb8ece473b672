package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The program as a user starts and drives it: main screen, past the licence gate, Start; screens by their buttons. */
final class Program {

	/** Starts the program, then stops its periodic tasks so that a test runs each cycle itself. */
	static Optimizer start() {
		Optimizer main = Screens.mainBehindGate().get();
		main.findViewById(R.id.button1).performClick();
		// Start scheduled these tasks. Cancelled, so no cycle runs on its own between a test's
		// steps.
		SerialModbus.timer_sample_task.cancel();
		SerialModbus.timer_web_task.cancel();
		Bacnet_GCOP.timer_optimizer_task.cancel();
		Bacnet_GCOP.timer_buffer_task.cancel();
		SerialModbus.terminating = true;	// as Quit leaves it: no reboot when the main screen goes
		return main;
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	static void idle() {
		// Runs what is posted to the main looper, such as spinner listeners and dialog actions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button that opens a screen and opens it. */
	static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if another screen opened. If nothing started, next is null and this throws.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Presses a slot's button; in Variable_Definition picks the first object of a type (spinner position), or Clear when -1. */
	static void pick(Activity screen, int button, int type) {
		screen.findViewById(button).performClick();
		// The picker is built from the very request intent, so it sees the slot's extras.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		Variable_Definition vd = Robolectric.buildActivity(Variable_Definition.class, request).setup().get();
		if (type < 0) {
			vd.findViewById(R.id.clearButton).performClick();
		} else {
			((Spinner) vd.findViewById(R.id.selectedType)).setSelection(type);
			// Lets the list fill for the chosen type before its first row is clicked.
			idle();
			((ListView) vd.findViewById(R.id.list)).performItemClick(null, 0, 0);
			vd.findViewById(R.id.acceptButton).performClick();
		}
		assertTrue(vd.isFinishing());
		// Delivered cancelled and without data. The names asserted after picks show the choice
		// reaches the screen anyway. This only runs its result callback.
		shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
	}

	/** A device file as GetData's Save writes it: a routed device at 127.0.0.1 with four objects. */
	static void deviceFile() throws IOException {
		String[] names = {"CHW Supply Temp", "CHW Setpoint", "OA Temp", "Plant Enable"};
		int[] types = {0, 1, 2, 5};
		// The file is named after the device address, with dots as underscores.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(Bacnet_GCOP.FILE_BACNETDATA, "127_0_0_1.dat")))) {
			text(out, "Plant-A", 61);
			text(out, "127.0.0.1", 21);
			Bacnet_GCOP.write_UINT16(out, 47808);
			// The same four-byte layout as the objects below, followed by the instance 9 again.
			out.write(new byte[] {2, 0, 0, 9});
			Bacnet_GCOP.write_UINT16(out, 9);
			Bacnet_GCOP.write_UINT16(out, names.length);
			for (int i = 0; i < names.length; i++) {
				text(out, names[i], 61);
				text(out, "127.0.0.1", 21);
				Bacnet_GCOP.write_UINT16(out, 47808);
				// Example: type 2 at i = 2 gives {0, 0x80, 0, 3}.
				out.write(new byte[] {(byte) (types[i] >> 2), (byte) ((types[i] & 3) << 6), 0, (byte) (i + 1)});
				Bacnet_GCOP.write_UINT16(out, i + 1);
				Bacnet_GCOP.write_UINT16(out, types[i]);
			}
			Bacnet_GCOP.write_UINT16(out, 5);	// dnet, apdu, dlen, dadr
			Bacnet_GCOP.write_UINT16(out, 480);
			out.write(new byte[] {1, 7, 62, 98, 64, 95});	// ... and one unit per object
			for (int i = 0; i < names.length; i++) out.writeFloat(0);
		}
	}

	/**
	 * Fixed-size field: byte 0 holds the length, then one byte per char, rest zero. More than size
	 * - 1 chars throws ArrayIndexOutOfBoundsException. Chars above 255 keep only their low byte.
	 */
	private static void text(DataOutputStream out, String s, int size) throws IOException {
		byte[] b = new byte[size];
		b[0] = (byte) s.length();
		for (int i = 0; i < s.length(); i++) b[i + 1] = (byte) s.charAt(i);
		out.write(b);
	}
}
