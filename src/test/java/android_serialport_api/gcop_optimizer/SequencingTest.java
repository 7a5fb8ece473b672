package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.CommandPortsTest.repeat;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Sequencing: new_sequence and the start/stop lists, run by the OptimizerTask body, as written and shown on Secuencer. */
@RunWith(RobolectricTestRunner.class)
public class SequencingTest {

	static Bacnet_GCOP.tsupervisor sup() {
		return Bacnet_GCOP.supervisor;
	}

	static Secuencer page() {
		return Robolectric.buildActivity(Secuencer.class).setup().get();
	}

	/** "hour,minute" of now plus the given minutes. */
	static String at(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		// Not zero-padded: 9:05 gives "9,5". Near midnight the hour wraps without the day
		// changing.
		return c.get(Calendar.HOUR_OF_DAY) + "," + c.get(Calendar.MINUTE);
	}

	/** A field of the [33] record (start_plant is 105). */
	static String plant(int field) throws Exception {
		// Field 0 still carries the leading "[".
		return Plant.command("[33]").split(",")[field];
	}

	static String text(Secuencer page, int id) {
		// The page shows stored state only after refresh_SEC.
		Secuencer.refresh_SEC();
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void startsInTheOrderSetOnTheScreenAndPassesOnWhenAChillerDoesNotStart() {
		ChillerPlant.chillers(2);
		Secuencer page = page();
		// Chiller 2 first, then chiller 1.
		Secuencer.secOrder.setText("21");
		Secuencer.delayFB.setText("5");
		Secuencer.delayTime.setText("3");
		page.findViewById(R.id.secHab).performClick(); // sequencing on; override is on: the order is taken
		page.findViewById(R.id.SendData3).performClick();

		ChillerPlant.tick(20); // the first 20 seconds only average
		// NONE means nothing was written to that point.
		assertEquals(ChillerPlant.NONE, ChillerPlant.written(2, 1), 0);
		ChillerPlant.tick(1); // all off: the first in the order starts
		assertEquals(1, ChillerPlant.written(2, 1), 0);
		assertEquals(ChillerPlant.NONE, ChillerPlant.written(1, 1), 0);
		assertEquals("21", text(page, R.id.currentOrder));

		// delayFB is 5, so five ticks reach Wait_FB.
		ChillerPlant.tick(5); // no capacity after Wait_FB: alarm, and the next in the order starts
		assertEquals("START TIMEOUT", text(page, R.id.lastError));
		assertEquals(1, ChillerPlant.written(1, 1), 0);
	}

	@Test
	public void dropsToOneChillerWhenOneCarriesTheLoadAndAddsOneWhenItCannot() {
		ChillerPlant.chillers(2);
		sup().Hab_Control = true;
		sup().Demora_ON_OFF = 3;
		ChillerPlant.read(1, 50, 44, 44, 60);
		ChillerPlant.read(2, 50, 44, 44, 60);
		// Shifts the start times back instead of waiting in real time.
		ChillerPlant.age(Bacnet_GCOP.time_cero, 10); // both running for 10 minutes
		ChillerPlant.tick(20);
		ChillerPlant.age(Bacnet_GCOP.time_min_capx, 11); // 240 tons needed both for 11 minutes
		ChillerPlant.tick(2);
		assertEquals(4, Bacnet_GCOP.current_comb);

		ChillerPlant.read(1, 47, 44, 44, 30); // 120 tons: one chiller is enough
		ChillerPlant.read(2, 47, 44, 44, 30);
		// Moves the processing mark back 11 s instead of waiting.
		Bacnet_GCOP.time_processing -= 11000; // the preparation has had its time_off_cap seconds
		ChillerPlant.tick(1);
		ChillerPlant.age(Bacnet_GCOP.time_min_capx, 11);
		ChillerPlant.tick(2);
		assertEquals(0, Bacnet_GCOP.current_comb);
		// Chiller 2 is commanded off and chiller 1 keeps running.
		assertEquals(0, ChillerPlant.written(2, 1), 0);
		assertEquals(1, sup().accion_chiller[0]);

		ChillerPlant.read(2, 47, 47, 44, 0); // chiller 2 stops; chiller 1 at full capacity cannot hold the setpoint
		ChillerPlant.read(1, 54, 48, 44, 100);
		ChillerPlant.age(Bacnet_GCOP.time_max_cap, 11); // at full capacity for 11 minutes
		Bacnet_GCOP.time_processing -= 11000;
		ChillerPlant.tick(4);
		assertEquals(1, ChillerPlant.written(2, 1), 0);
	}

	@Test
	public void rotatesTheOrderAtTheConfiguredHourOnceTheRotationTimeHasPassed() {
		ChillerPlant.chillers(2);
		sup().Hab_Control = true;
		sup().Time_Rot = 24;
		// The rotation hour is the current hour. A run that crosses the hour boundary misses it.
		sup().Hora_Rot = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		ChillerPlant.read(1, 54, 44, 44, 100);
		ChillerPlant.read(2, 54, 44, 44, 100);
		// Last rotation 25 hours ago, more than Time_Rot's 24.
		Bacnet_GCOP.varnow = System.currentTimeMillis() - 25 * 3600_000L;
		ChillerPlant.tick(21); // order 12 taken and rotated
		assertEquals("21", text(page(), R.id.currentOrder));
	}

	@Test
	public void aManualToggleCommandsItsChillerAtOnce() {
		ChillerPlant.chillers(4);
		sup().Hab_Control = true;
		ChillerPlant.tick(1); // all four read off
		Secuencer page = page();
		page.findViewById(R.id.secHab).performClick(); // sequencing off: manual
		page.findViewById(R.id.Manual4).performClick();
		ChillerPlant.tick(1);
		assertEquals(1, ChillerPlant.written(4, 1), 0);
	}

	@Test
	public void schedulesSentOnPort1024ActAtTheirTimes() throws Exception {
		ChillerPlant.chillers(2);
		sup().Hab_Control = true; // sequencing on: Lock_Chillers_ON leaves a sequenced chiller's off command alone
		ChillerPlant.read(1, 50, 44, 44, 50); // both running
		ChillerPlant.read(2, 50, 44, 44, 50);
		Plant.waitFor(() -> SerialModbus.serverSocket != null, 20);
		String none = repeat("0", 11 * 10);
		// "[11]" is the acknowledgement of both commands.
		assertEquals("[11]", Plant.command("[17,1" + none + "," + at(-2) + ",0" + repeat("1", 8) + repeat("0", 11 * 9) + none + none + ",0]"));
		assertEquals("[11]", Plant.command("[27,1," + at(-3) + "," + at(-1) + repeat("1", 8) + repeat("0", 12 * 7) + ",0]"));
		ChillerPlant.tick(25);
		assertEquals(0, ChillerPlant.written(2, 1), 0); // chiller 2 scheduled off two minutes ago
		assertEquals(ChillerPlant.NONE, ChillerPlant.written(1, 1), 0);
		assertEquals("0", plant(76));
		assertEquals("0", plant(105)); // the plant window ended a minute ago

		// The window now covers the current minute, so start_plant becomes 1.
		assertEquals("[11]", Plant.command("[27,1," + at(-1) + "," + at(2) + repeat("1", 8) + repeat("0", 12 * 7) + ",0]"));
		ChillerPlant.tick(1);
		assertEquals("1", plant(105));
	}
}
