package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.MeterRig.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Meters on the serial port (Modbus RTU through a pty to the meter stand-in): meter 1 and the
 * maximum demand at slave 2, the WattNode at slave 5 (its replies come in two parts); StatusPanel
 * and WattnodeNew show them.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialMeterTest {

	@Test
	public void serialMetersReachStatusPanelAndWattnode() throws Exception {
		putLong(2, 0x102, 123456);        // energy, two registers
		putFloat(2, 0x104, 45.25f);       // power, float
		// With dm_mt1_kw 0.1, 987 is shown as "98.70".
		regs.add("2:0x106=987");          // maximum demand, tenths
		regs.add("2:0x108=0");            // its reset register
		regs.add("2:0x109=0");            // and its period
		String[] shown = new String[36];
		for (int i = 0; i < 36; i++) {
			// i * 1.5f has one decimal at most, so appending "0" gives two: i = 5 gives "7.50".
			shown[i] = i < 4 ? (i + 1) * 100 + ".00" : i == 16 ? "60.00" : i == 35 ? "77.00" : i * 1.5f + "0";
			// These four are shown divided by ten: 1000 becomes "100.00".
			if (i < 4) putLong(5, 1200 + 2 * i, (i + 1) * 1000);
			else if (i < 16) putFloat(5, 1009 + 2 * (i - 4), i * 1.5f);
			else if (i > 16 && i < 35 && i != 19) putFloat(5, 1141 + 2 * (i - 17), i * 1.5f);
		}
		shown[19] = "0.00";               // PowerFactorC has no register at the meter
		// Frequency in tenths: 600 is shown as "60.00".
		regs.add("5:1220=600");
		putLong(5, 1361, 77);
		// Slave 5's replies arrive in two parts, so the reader must join them.
		Process meter = serialMeter("--split", "5");
		Optimizer main = start(() -> {
			SerialModbus.numplc[0] = 2;
			SerialModbus.prot_kwh[0] = 0;
			SerialModbus.df_kwh[0] = 1;
			SerialModbus.prot_kw[0] = 0;
			SerialModbus.enabled_kw[0] = 1;
			SerialModbus.df_kw[0] = 2;
			SerialModbus.dm_direccion = 2;
			SerialModbus.dm_prot_kw = 0;
			SerialModbus.dm_iniadd_kw = 0x106;
			SerialModbus.dm_df_kw = 0;
			SerialModbus.dm_mt1_kw = 0.1f;
			SerialModbus.dm_reset_reg = 0x109;
			SerialModbus.dem_period_port = 0x10A;
			SerialModbus.dm_enabled_kw = 1;
			SerialModbus.dm_tcalc = 0;
			SerialModbus.wn_add = 5;
			SerialModbus.prot_wn = 0;
			SerialModbus.wn_web_send = 1;
		});
		StatusPanel panel = next(main, StatusPanel.class, 5);
		// The energy field is awaited. The power and demand are then expected on screen as well.
		waitFor(30, () -> text(panel, R.id.textView1).equals("123456"));
		assertEquals("45.25", text(panel, R.id.textView2));
		assertEquals("Demand (Max: 98.70)", text(panel, R.id.textDemand));

		next(main, MenuOptions.class, 10).findViewById(R.id.imageButton8).performClick();
		WattnodeNew wn = next(main, WattnodeNew.class, 5);
		for (int i = 0; i < 36; i++) {
			assertEquals("value " + i, shown[i], WattnodeNew.WattnodeValue[i].getText().toString());
			int color = ((ColorDrawable) WattnodeNew.WattnodeValue[i].getBackground()).getColor();
			// Only the value without a register is red.
			assertEquals("colour " + i, i == 19 ? Color.RED : Color.WHITE, color);
		}
		meter.destroy();
		// As Quit leaves it, so the main screen going away does not reboot.
		SerialModbus.terminating = true;
	}
}
