package android_serialport_api.gcop_optimizer;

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

	static String text(Secuencer page, int id) {
		Secuencer.refresh_SEC();
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void startsInTheOrderSetOnTheScreenAndPassesOnWhenAChillerDoesNotStart() {
		Plant.chillers(2);
		Secuencer page = page();
		Secuencer.secOrder.setText("21");
		Secuencer.delayFB.setText("5");
		Secuencer.delayTime.setText("3");
		page.findViewById(R.id.secHab).performClick(); // sequencing on; override is on: the order is taken
		page.findViewById(R.id.SendData3).performClick();

		Plant.tick(20); // the first 20 seconds only average
		assertEquals(Plant.NONE, Plant.written(2, 1), 0);
		Plant.tick(1); // all off: the first in the order starts
		assertEquals(1, Plant.written(2, 1), 0);
		assertEquals(Plant.NONE, Plant.written(1, 1), 0);
		assertEquals("21", text(page, R.id.currentOrder));

		Plant.tick(5); // no capacity after Wait_FB: alarm, and the next in the order starts
		assertEquals("START TIMEOUT", text(page, R.id.lastError));
		assertEquals(1, Plant.written(1, 1), 0);
	}

	@Test
	public void dropsToOneChillerWhenOneCarriesTheLoadAndAddsOneWhenItCannot() {
		Plant.chillers(2);
		sup().Hab_Control = true;
		sup().Demora_ON_OFF = 3;
		Plant.read(1, 50, 44, 44, 60);
		Plant.read(2, 50, 44, 44, 60);
		Plant.age(Bacnet_GCOP.time_cero, 10); // both running for 10 minutes
		Plant.tick(20);
		Plant.age(Bacnet_GCOP.time_min_capx, 11); // 240 tons needed both for 11 minutes
		Plant.tick(2);
		assertEquals(4, Bacnet_GCOP.current_comb);

		Plant.read(1, 47, 44, 44, 30); // 120 tons: one chiller is enough
		Plant.read(2, 47, 44, 44, 30);
		Bacnet_GCOP.time_processing -= 11000; // the preparation has had its time_off_cap seconds
		Plant.tick(1);
		Plant.age(Bacnet_GCOP.time_min_capx, 11);
		Plant.tick(2);
		assertEquals(0, Bacnet_GCOP.current_comb);
		assertEquals(0, Plant.written(2, 1), 0);
		assertEquals(1, sup().accion_chiller[0]);

		Plant.read(2, 47, 47, 44, 0); // chiller 2 stops; chiller 1 at full capacity cannot hold the setpoint
		Plant.read(1, 54, 48, 44, 100);
		Plant.age(Bacnet_GCOP.time_max_cap, 11); // at full capacity for 11 minutes
		Bacnet_GCOP.time_processing -= 11000;
		Plant.tick(4);
		assertEquals(1, Plant.written(2, 1), 0);
	}

	@Test
	public void rotatesTheOrderAtTheConfiguredHourOnceTheRotationTimeHasPassed() {
		Plant.chillers(2);
		sup().Hab_Control = true;
		sup().Time_Rot = 24;
		sup().Hora_Rot = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Plant.read(1, 54, 44, 44, 100);
		Plant.read(2, 54, 44, 44, 100);
		Bacnet_GCOP.varnow = System.currentTimeMillis() - 25 * 3600_000L;
		Plant.tick(21); // order 12 taken and rotated
		assertEquals("21", text(page(), R.id.currentOrder));
	}

	@Test
	public void aManualToggleCommandsItsChillerAtOnce() {
		Plant.chillers(4);
		sup().Hab_Control = true;
		Plant.tick(1); // all four read off
		Secuencer page = page();
		page.findViewById(R.id.secHab).performClick(); // sequencing off: manual
		page.findViewById(R.id.Manual4).performClick();
		Plant.tick(1);
		assertEquals(1, Plant.written(4, 1), 0);
	}
}
