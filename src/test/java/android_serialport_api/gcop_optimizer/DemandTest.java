package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Meters' demand: the maximum-demand window, its monthly reset and the demand alarm, from meter 1's readings. */
@RunWith(RobolectricTestRunner.class)
public class DemandTest {

	@Before
	public void meter() {
		ChillerPlant.start();
		SerialModbus.isdemand[0] = true;
		SerialModbus.lastticks = System.currentTimeMillis() + 24 * 3600_000L; // reset not due
		SerialModbus.vals[0][0] = 1000;
		// Later windows are measured from this counter value.
		SerialModbus.reset_15min(); // the window starts at this reading
		Optimizer.com.start_fill = false;
	}

	/** A minute later: meter 1 read (energy counter and demand), then what Sample_Task does with a reading. */
	static void minute(float kwh, float kw) {
		// Ages every stored reading by a minute instead of waiting one, so fifteen calls span the
		// 15-minute window.
		for (SerialModbus.time_values v : SerialModbus.current_15min) v.tiempo -= 60000;
		SerialModbus.vals[0][0] = kwh;
		SerialModbus.vals[0][1] = kw;
		SerialModbus.current_minute = -1; // a new minute
		Optimizer.com.update_buffers();
		Optimizer.com.check_demand();
	}

	@Test
	public void theHighestDemandOverTheWindowIsKeptAndShown() {
		for (int k = 1; k < 15; k++) minute(1000 + 25 * k, 1500);
		assertEquals(0, SerialModbus.maxdem, 0.01); // 14 minutes: no window yet
		minute(1000 + 25 * 15, 1500); // 375 kWh in 15 minutes
		// 375 kWh in a quarter hour is 375 × 4 = 1500 kW.
		assertEquals(1500, SerialModbus.maxdem, 0.1);
		minute(1000 + 25 * 15 + 50, 3000); // the window moves on: 400 kWh
		// The window now runs from minute 1's 1025 kWh to 1425 kWh: 400 × 4 = 1600 kW.
		assertEquals(1600, SerialModbus.maxdem, 0.1);
		minute(1000 + 25 * 15 + 60, 600); // lower: the maximum stays
		assertEquals(1600, SerialModbus.maxdem, 0.1);

		StatusPanel panel = Robolectric.buildActivity(StatusPanel.class).setup().get();
		StatusPanel.refresh_values();
		assertEquals("Demand (Max: 1600.00)", ((TextView) panel.findViewById(R.id.textDemand)).getText().toString());
	}

	@Test
	public void theMaximumIsClearedOnTheResetDayAndTheNextResetSetAMonthOn() {
		for (int k = 1; k <= 15; k++) minute(1000 + 25 * k, 1500);
		assertEquals(1500, SerialModbus.maxdem, 0.1);
		Calendar now = Calendar.getInstance();
		// Capped at 28 so the reset day exists in every month.
		SerialModbus.dm_reset_day = (byte) Math.min(now.get(Calendar.DATE), 28);
		SerialModbus.lastticks = now.getTimeInMillis() - 1000; // reset due
		minute(1400, 1500);
		assertEquals(0, SerialModbus.maxdem, 0.01);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(SerialModbus.lastticks);
		// A month on, with December wrapping to January.
		assertEquals((now.get(Calendar.MONTH) + 1) % 12, next.get(Calendar.MONTH));
		assertEquals(SerialModbus.dm_reset_day, next.get(Calendar.DATE));
		assertEquals(5, next.get(Calendar.MINUTE));
	}

	@Test
	public void demandAboveTheLimitRaisesOneAlarmPerPeriod() {
		SerialModbus.demand_limit = 1000;
		// Zeroed so no alarm state from an earlier test carries over.
		SerialModbus.start_alarm = SerialModbus.alarm_dem = SerialModbus.filtro = 0;
		for (int k = 0; k < 3; k++) minute(1000 + k, 1200);
		assertEquals(0, SerialModbus.alarm_dem); // three samples above are not yet an alarm
		// The fourth sample above the limit in a row raises the alarm.
		minute(1003, 1200);
		assertEquals(1, SerialModbus.alarm_dem);
		assertTrue(SerialModbus.errordata[SerialModbus.errorpointer - 1].mensaje.startsWith("Demand Alarm Detected"));
		minute(1004, 900); // below: re-armed
		for (int k = 0; k < 5; k++) minute(1005 + k, 1200);
		assertEquals(0, SerialModbus.alarm_dem); // within the period of the last alarm
		// Moves the last alarm 16 minutes back, past its period, so the next sample above the
		// limit alarms again.
		SerialModbus.start_alarm -= 16 * 60000;
		minute(1010, 1200);
		assertEquals(1, SerialModbus.alarm_dem);
	}
}
