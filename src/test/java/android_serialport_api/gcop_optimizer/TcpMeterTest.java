/*
 * Runs a j2mod Modbus TCP slave for unit 1 on loopback port 1502 and fills it with the meter
 * registers. It then starts the program with its first meter and its maximum-demand reading
 * pointed at that slave through SerialModbus fields. The readings must show first on the status
 * panel and then on the main screen. The slave and the program share only the socket, and the test
 * closes every factory-made slave at the end.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.MeterRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/**
 * A Modbus TCP meter (j2mod slave, unit 1, on 127.0.0.1:1502): energy in kWh and power in W,
 * both in two registers, and the maximum demand as a float; StatusPanel and the main screen show them.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpMeterTest {

	@Test
	public void tcpMeterReachesStatusPanel() throws Exception {
		putLong(1, 0x102, 250000);
		putLong(1, 0x104, 45250);
		putFloat(1, 0x106, 98.7f);
		// These two zeroed registers follow the float and use the same "unit:address=value" text
		// the loop below splits; 0x109 is the demand reset register configured in the start
		// callback.
		regs.add("1:0x108=0");
		regs.add("1:0x109=0");
		SimpleProcessImage image = new SimpleProcessImage(1);
		for (String r : regs) {
			// Splitting on ':' or '=' turns "1:0x108=0" into {"1","0x108","0"}, and Integer.decode
			// honours the 0x prefix, so the register lands at 264 with value 0; f[0] is ignored,
			// so every entry goes into the one image for unit 1.
			String[] f = r.split("[:=]");
			image.addRegister(Integer.decode(f[1]), new SimpleRegister(Integer.decode(f[2])));
		}
		// A pool of 4 handler threads; false selects plain Modbus TCP framing rather than RTU over
		// TCP.
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), 1502, 4, false);
		slave.addProcessImage(1, image);
		slave.open();
		Optimizer main = start(() -> {
			SerialModbus.numplc[0] = 1;
			SerialModbus.prot_kwh[0] = 1;
			SerialModbus.ip_add_kwh[0] = "127.0.0.1";
			SerialModbus.Devport_kwh[0] = 1502;
			SerialModbus.df_kwh[0] = 1;
			SerialModbus.prot_kw[0] = 1;
			SerialModbus.ip_add_kw[0] = "127.0.0.1";
			SerialModbus.Devport_kw[0] = 1502;
			SerialModbus.enabled_kw[0] = 1;
			SerialModbus.df_kw[0] = 1;
			SerialModbus.mt1_kw[0] = 0.001f;
			SerialModbus.mt2_kw[0] = 65.536f;
			SerialModbus.dm_direccion = 1;
			SerialModbus.dm_prot_kw = 1;
			SerialModbus.dm_ip_add_kw = "127.0.0.1";
			SerialModbus.dm_Devport_kw = 1502;
			// The demand value is read as format 2 from 0x106, the register putFloat filled with
			// 98.7, which the screens must show as "Max: 98.70".
			SerialModbus.dm_iniadd_kw = 0x106;
			SerialModbus.dm_df_kw = 2;
			SerialModbus.dm_reset_reg = 0x109;
			SerialModbus.dem_period_port = 0x10A;
			SerialModbus.dm_enabled_kw = 1;
			SerialModbus.dm_tcalc = 0;
		});
		StatusPanel panel = next(main, StatusPanel.class, 5);
		waitFor(20, () -> text(panel, R.id.textView1).equals("250000"));
		assertEquals("45.25", text(panel, R.id.textView2));
		assertEquals("Demand (Max: 98.70)", text(panel, R.id.textDemand));
		// Register 0x108 started at 0 in the image, so a 1 there means the program wrote it
		// through the slave.
		assertEquals(1, image.getRegister(0x108).getValue());
		waitFor(10, () -> text(main, R.id.textView1).equals("250000")); // the main screen's own refresh
		assertEquals("45.25", text(main, R.id.textView2));
		assertEquals("Demand (Max: 98.70)", text(main, R.id.textDemand));
		// The first argument is the failure message; the status line must hold the first errordata
		// message after three spaces.
		assertTrue(text(main, R.id.textStatus), text(main, R.id.textStatus).contains("   " + SerialModbus.errordata[0].mensaje));
		ModbusSlaveFactory.close();
		SerialModbus.terminating = true;
	}
}
