/*
 * Configures meter 1 through MV_Variables, opened from Chiller_Variables, then saves the
 * configuration to meters_moxa.dat. It then imitates the next start: init_config resets the
 * statics, and the demand fields and multipliers are overwritten with other values. The assertions
 * after read_modbus can therefore only pass if the saved file restored them.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MV_Variables: a meter's objects, multipliers and the demand settings are saved to meters_moxa.dat and read at the next start. */
@RunWith(RobolectricTestRunner.class)
public class MetersConfigTest {

	@Test
	public void metersSavedAreReadAtNextStart() throws Exception {
		Program.start();
		Program.deviceFile();
		Chiller_Variables chillers = Robolectric.buildActivity(Chiller_Variables.class).setup().get();
		MV_Variables mv = Program.open(chillers, R.id.mvConfig, MV_Variables.class);
		((Spinner) mv.findViewById(R.id.selectedMeter)).setSelection(1);
		Program.idle();
		// The pick positions map to entries in the device list written by deviceFile; cons2 then
		// shows "OA Temp".
		Program.pick(mv, R.id.setvar1, 0);
		Program.pick(mv, R.id.setvar2, 2);
		Program.pick(mv, R.id.setmaxdem, 1);
		assertEquals("OA Temp", ((TextView) mv.findViewById(R.id.cons2)).getText().toString());
		Program.type(mv, R.id.consMult, "2.5");
		Program.type(mv, R.id.demMult, "0.5");
		Program.type(mv, R.id.maxCons, "1000");
		Program.type(mv, R.id.resetDay, "3");
		Program.type(mv, R.id.demPeriod, "30");
		Program.type(mv, R.id.alarmLimit, "250");
		mv.findViewById(R.id.enaCalc).performClick();
		mv.findViewById(R.id.saveConfigMV).performClick();
		assertEquals("Configuration file was saved...", ShadowToast.getTextOfLatestToast());
		// Discovery is what sets haymodbus, which read_modbus is later expected to keep.
		chillers.findViewById(R.id.button_discoverCV).performClick();
		assertTrue(SerialModbus.haymodbus);

		// next start
		Optimizer.com.init_config();
		// Each value here differs from the saved one (reset day 1 against 3, period 15 against 30,
		// limit 0 against 250), so a read that skipped a field would fail its assertion.
		SerialModbus.dm_reset_day = 1;
		SerialModbus.maxdem_period = 15;
		SerialModbus.demand_limit = 0;
		SerialModbus.dm_tcalc = 9;
		SerialModbus.mult_cons[1] = SerialModbus.mult_demand[1] = 1;
		SerialModbus.read_modbus();
		assertTrue(SerialModbus.haymodbus && SerialModbus.meter_defined[1] && SerialModbus.isdemand[1]);
		assertEquals("127.0.0.1", SerialModbus.ip_add_kwh[1]);
		assertEquals(15, SerialModbus.objname_kwh[1][0]);
		// The instance sits in the last byte, so instance 1 gives {0, 0, 0, 1}.
		assertArrayEquals(new byte[] {0, 0, 0, 1}, SerialModbus.objident_kwh[1]);
		assertEquals(2, SerialModbus.prot_kwh[1]);
		assertEquals(47808, SerialModbus.Devport_kwh[1]);
		assertEquals(7, SerialModbus.dadr_kwh[1]);
		assertEquals(1, SerialModbus.dlen_kwh[1]);
		assertEquals(5, SerialModbus.dnet_kwh[1]);
		assertEquals(480, SerialModbus.apdu_kwh[1]);
		assertEquals("127.0.0.1", SerialModbus.ip_add_kw[1]);
		assertEquals(2, SerialModbus.objtype_kw[1]);
		assertEquals(1, SerialModbus.enabled_kw[1]);
		assertEquals(2.5f, SerialModbus.mult_cons[1], 0);
		assertEquals(0.5f, SerialModbus.mult_demand[1], 0);
		assertEquals(1000f, SerialModbus.max_consumo[1], 0);
		assertTrue(SerialModbus.dm_defined);
		assertEquals(1, SerialModbus.dm_objtype_kw);
		assertEquals(3, SerialModbus.dm_reset_day);
		assertEquals(30, SerialModbus.maxdem_period);
		assertEquals(250f, SerialModbus.demand_limit, 0);
		// The 9 set above must come back from the file as 0.
		assertEquals(0, SerialModbus.dm_tcalc);
		// Meter 0 was never configured, so its address remains as init_config left it.
		assertEquals("", SerialModbus.ip_add_kwh[0]);
	}
}
