package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.Screens.next;
import static android_serialport_api.gcop_optimizer.Screens.text;
import static android_serialport_api.gcop_optimizer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/** The device boots: the receiver starts the main screen, the countdown starts the program, a broadcast stops it. */
@RunWith(RobolectricTestRunner.class)
public class BootAndBroadcastTest {

	@Test
	public void bootCountdownAndTerminateBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(Optimizer.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Optimizer main = Screens.mainBehindGate(launch).get();
		// the gate left the countdown unscheduled; a licensed device schedules it in onCreate
		Optimizer.timer_auto.schedule((TimerTask) ReflectionHelpers.getStaticField(Optimizer.class, "auto_task"), 1000, 1000);
		Button start = main.findViewById(R.id.button1);
		waitFor("countdown", 10, () -> start.getText().toString().startsWith("Start(5")); // 59..50 sec
		Optimizer.start_counter = 1; // skip the rest of the minute
		waitFor("program start", 10, () -> !start.isEnabled());
		assertEquals("Start", start.getText().toString());
		StatusPanel panel = next(StatusPanel.class);
		assertTrue(text(panel, R.id.textStatus).contains("Start program Optimizer execution"));
		// the system creates the main screen again while the program runs; a device throws unless
		// its onCreate calls through to Activity's
		main = Robolectric.buildActivity(Optimizer.class, launch).create().get();
		assertTrue((boolean) ReflectionHelpers.getField(main, "mCalled"));

		// the service keeps the extra it is started with
		Robolectric.buildService(Started_Service.class, new Intent().putExtra("service_on", 7)).create().startCommand(0, 1);
		assertEquals(7, Started_Service.service_on);
		// restarted by the system after it was killed, a sticky service is started with no intent
		Robolectric.buildService(Started_Service.class).create().get().onStartCommand(null, 0, 2);
		assertEquals(7, Started_Service.service_on);

		// CommRecBroadcast: other commands do nothing, 10 stops the running program
		Intent cmd = new Intent().setComponent(new ComponentName(app, CommRecBroadcast.class));
		app.sendBroadcast(new Intent(cmd).putExtra("action_cmd", 9));
		ShadowLooper.idleMainLooper();
		assertFalse(SerialModbus.terminating);
		assertFalse(main.isFinishing());
		app.sendBroadcast(new Intent(cmd).putExtra("action_cmd", 10));
		ShadowLooper.idleMainLooper();
		assertTrue(SerialModbus.buffertracer.toString().contains("Forced to terminate by broadcast"));
		assertTrue(SerialModbus.terminating);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(main.isFinishing());
	}
}
