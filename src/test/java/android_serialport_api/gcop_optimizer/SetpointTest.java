package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Setpoint optimization: control_SPV, evaluation, capacity limit and setpoint timers, as written and shown on VariableSP. */
@RunWith(RobolectricTestRunner.class)
public class SetpointTest {

	static Bacnet_GCOP.tsupervisor sup() {
		return Bacnet_GCOP.supervisor;
	}

	/**
	 * Runs before each test. A test that needs more chillers calls chillers again on top of this.
	 */
	@Before
	public void plant() {
		ChillerPlant.chillers(1);
		ChillerPlant.outdoor(80);
		ChillerPlant.read(1, 54, 44, 44, 100);
		Bacnet_GCOP.first_SP = Bacnet_GCOP.first_bm = true; // as the program starts
	}

	/**
	 * Typing into the page's static fields only stages values. A test must still press SendData
	 * for the optimizer to use them.
	 */
	static VariableSP page(String maxOA, String minOA, String minLWT, String maxLWT) {
		VariableSP page = Robolectric.buildActivity(VariableSP.class).setup().get();
		VariableSP.MaxOAtemp.setText(maxOA);
		VariableSP.MinOAtemp.setText(minOA);
		VariableSP.MinLWTSP.setText(minLWT);
		VariableSP.MaxLWTSP.setText(maxLWT);
		VariableSP.editRateSP.setText("60"); // 1 degree a second
		VariableSP.editBM.setText("0.2");
		return page;
	}

	/**
	 * Refreshes first so the label shows the supervisor's current values and not those from when
	 * the page was built.
	 */
	static String shown(VariableSP page, int id) {
		VariableSP.refresh_VSP();
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void resetsTheSetpointBetweenTheOutdoorLimitsWithRampAndDeadBand() {
		VariableSP page = page("90", "70", "44", "54");
		page.findViewById(R.id.habSPV).performClick();
		page.findViewById(R.id.SendData).performClick();
		// Outdoor 80 is halfway between 70 and 90, so the setpoint is halfway between 44 and 54,
		// which gives 49.
		ChillerPlant.tick(21); // outdoor 80, halfway: 49
		assertEquals(49, ChillerPlant.written(1, 0), 0.01);
		assertEquals("49.00", shown(page, R.id.Calculated_SP));

		VariableSP.MinLWTSP.setText("50"); // 52 now: one degree a second
		page.findViewById(R.id.SendData).performClick();
		// At one degree a second the setpoint moves from 49 to 50 after one tick, then to 51 and
		// 52 after two more.
		ChillerPlant.tick(1);
		assertEquals(50, ChillerPlant.written(1, 0), 0.01);
		ChillerPlant.tick(2);
		assertEquals(52, ChillerPlant.written(1, 0), 0.01);

		VariableSP.MinLWTSP.setText("50.2"); // 52.1: inside the dead band
		page.findViewById(R.id.SendData).performClick();
		ChillerPlant.tick(2);
		// The move from 52 to 52.1 is 0.1, which is less than the 0.2 in editBM, so the written
		// setpoint stays at 52.
		assertEquals(52, ChillerPlant.written(1, 0), 0.01);
	}

	@Test
	public void belowTheWinterAverageTheSetpointStaysJustAboveTheMinimum() {
		VariableSP page = page("90", "70", "44", "54");
		VariableSP.editOA_Ave.setText("85"); // outdoor average 80 is below it
		page.findViewById(R.id.habSPV).performClick();
		page.findViewById(R.id.SendData).performClick();
		ChillerPlant.tick(21);
		// 45 is one degree above the minimum of 44.
		assertEquals(45, ChillerPlant.written(1, 0), 0.01);
	}

	@Test
	public void humidityStopsTheRiseAndAWarmSpaceLowersTheSetpoint() {
		sup().Hab_SPV = true;
		sup().sp_var = 60;
		sup().bm = 0.2f;
		// Worked: (89.6-80)/(89.6-75.2) is 2/3, and 44 + 2/3 × 9 gives 50.
		ChillerPlant.tick(21); // outdoor 80 between 89.6 (44) and 75.2 (53): 50
		assertEquals(50, ChillerPlant.written(1, 0), 0.01);

		Bacnet_GCOP.var_SPV_chllers[2].defined = true; // humidity 75, limit 70
		Bacnet_GCOP.var_SPV_chllers[2].values = 75;
		sup().hab_hum = 1;
		sup().setpoint_control[0] = 46; // would rise to 50.67
		ChillerPlant.tick(3);
		// With humidity above its limit, the rise from 46 toward 50.67 is held, and the written
		// value stays 50.
		assertEquals(50, ChillerPlant.written(1, 0), 0.01);

		sup().hab_hum = 0;
		Bacnet_GCOP.var_SPV_chllers[3].defined = true; // zone 1 at 81, limit 80
		Bacnet_GCOP.var_SPV_chllers[3].values = 81;
		sup().hab_space = 1;
		ChillerPlant.tick(1); // 1% down a second
		// Worked: 50 lowered by 1% is 49.5.
		assertEquals(49.5, ChillerPlant.written(1, 0), 0.01);
	}

	@Test
	public void evaluationModeRunsTheOptimizerOnEvenDaysOnly() {
		ChillerPlant.chillers(2);
		sup().Hab_SPV = sup().Hab_Control = sup().enable_limit_capacity = true;
		Bacnet_GCOP.Extract_Command("[51]"); // evaluation on
		// The flags are cleared after evaluation is switched on, so the values asserted below must
		// come from the cycle's day-parity rule.
		sup().Hab_SPV = sup().Hab_Control = sup().enable_limit_capacity = false;
		sup().setpoint_output[0] = 47;
		ChillerPlant.tick(21);
		boolean even = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 2 == 0;
		assertEquals(even, sup().Hab_SPV);
		assertEquals(even, sup().Hab_Control);
		assertEquals(even, sup().enable_limit_capacity);
		// Field 0 is taken as the setpoint, field 5 as capacity and field 1 as on/off, matching
		// how the other tests read written().
		if (!even) { // base setpoint, full capacity and all on
			assertEquals(44, ChillerPlant.written(1, 0), 0.01);
			assertEquals(100, ChillerPlant.written(1, 5), 0.01);
			assertEquals(1, ChillerPlant.written(2, 1), 0);
		}
		assertEquals("Evaluation MODE", shown(Robolectric.buildActivity(VariableSP.class).setup().get(), R.id.evaluationSPV));
	}

	@Test
	public void aChillerStartingAfterALongStopIsLimitedInTwoPhases() {
		sup().enable_limit_capacity = true;
		sup().time_stopped = 4;
		sup().capacity_phase1 = 60;
		sup().capacity_phase2 = 80;
		sup().time_phase1 = sup().time_phase2 = 10;
		ChillerPlant.tick(21);
		// A reading with 0 in its last value counts as stopped. The next tick starts the
		// stopped-time clock.
		ChillerPlant.read(1, 54, 54, 44, 0);
		ChillerPlant.tick(1);
		// Five hours is more than the 4 in time_stopped, so the restart is limited.
		ChillerPlant.age(Bacnet_GCOP.time_off_chiller, 5 * 60); // stopped five hours
		ChillerPlant.read(1, 54, 50, 44, 50);
		ChillerPlant.tick(1);
		assertEquals(60, ChillerPlant.written(1, 5), 0);
		ChillerPlant.age(Bacnet_GCOP.time_cero, 10);
		ChillerPlant.tick(1);
		// After phase 1's 10 minutes the limit goes from 60 to 80. After phase 2's 10 minutes it
		// is lifted to 100.
		assertEquals(80, ChillerPlant.written(1, 5), 0);
		ChillerPlant.age(Bacnet_GCOP.time_cero, 10);
		ChillerPlant.tick(1);
		assertEquals(100, ChillerPlant.written(1, 5), 0);
	}

	@Test
	public void setpointTimersApplyTheirSetpointOrTurnChillersOffOutsideTheirHours() {
		sup().Hab_SPV = true;
		sup().Hab_Control = true;
		sup().sp_var = 600;
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Picks the timer row for today: Saturday uses row 1, Sunday row 2, and any other day row
		// 0.
		int slot = dow == Calendar.SATURDAY ? 1 : dow == Calendar.SUNDAY ? 2 : 0;
		Timer_SPVC timers = Robolectric.buildActivity(Timer_SPVC.class).setup().get();
		((EditText) timers.findViewById(new int[] {R.id.offSP1, R.id.offSP2, R.id.offSP3}[slot])).setText("50");
		timers.findViewById(new int[] {R.id.enaTimer1, R.id.enaTimer2, R.id.enaTimer3}[slot]).performClick(); // ON 00:00, OFF 00:00: all day
		ChillerPlant.tick(21);
		assertEquals(50, ChillerPlant.written(1, 0), 0.01);
		// In setpoint mode the timer writes only the setpoint. NONE means no on/off command was
		// written.
		assertEquals(ChillerPlant.NONE, ChillerPlant.written(1, 1), 0);

		((Spinner) timers.findViewById(R.id.on_spinner)).setSelection(1); // Turn chiller ON/OFF
		// Idling delivers the spinner's selection change to its listener before the next tick.
		shadowOf(Looper.getMainLooper()).idle();
		ChillerPlant.tick(1);
		// In on/off mode the timer now writes 0 to the chiller's on/off point.
		assertEquals(0, ChillerPlant.written(1, 1), 0);
	}
}
