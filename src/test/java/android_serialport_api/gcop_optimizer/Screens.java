package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helpers: the main screen behind the licence gate, the screen it opens next, bounded waits. */
final class Screens {

	/** The launcher on a device with a serial number and no licence; the test lifts the gate after onCreate. */
	static ActivityController<Optimizer> mainBehindGate() {
		return mainBehindGate(null);
	}

	static ActivityController<Optimizer> mainBehindGate(Intent launch) {
		// a spinner calls its listener on a change of selection, as on a device (not on every setSelection)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The gate needs a serial number, and Robolectric's Build has none by default.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "GCOP0001");
		// no web portal unless a test sets one: the built-in addresses are not on this machine
		Bacnet_GCOP.web_url_chiller = SerialModbus.web_url = "";
		// The gate is lifted only after setup, so onCreate ran with it still in place.
		ActivityController<Optimizer> main = Robolectric.buildActivity(Optimizer.class, launch).setup();
		Optimizer.call_reg = false;
		return main;
	}

	/** The next screen some activity started must be cls; it is created and shown. */
	static <T extends Activity> T next(Class<T> cls) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started, expected " + cls.getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Runs the main looper (where the app's timers post) until cond holds, at most seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// The looper runs before the first check, so work already queued can satisfy the
			// condition without a sleep.
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Interruption ends the wait, which then fails.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the su stand-in has logged (surefire points SU_STUB_LOG into target/); compare before and after. */
	static String suLog() throws Exception {
		// If SU_STUB_LOG is unset, getenv gives null and new File throws.
		File log = new File(System.getenv("SU_STUB_LOG"));
		// A missing log reads as "", so a before/after comparison works when nothing has been
		// logged yet.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}
}
