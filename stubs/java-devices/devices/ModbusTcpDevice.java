package devices;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;

/**
 * Stand-in for a Modbus TCP field device (test use only): j2mod's TCP slave with holding registers.
 * Args: PORT UNIT REG=VALUE... (registers not given read 0). Prints READY; exits when stdin closes.
 */
public class ModbusTcpDevice {
	public static void main(String[] args) throws Exception {
		SimpleProcessImage image = new SimpleProcessImage(Integer.parseInt(args[1]));
		int[] regs = new int[1000];
		for (int i = 2; i < args.length; i++) regs[Integer.parseInt(args[i].split("=")[0])] = Integer.parseInt(args[i].split("=")[1]);
		for (int r : regs) image.addRegister(new SimpleRegister(r));
		ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("0.0.0.0"), Integer.parseInt(args[0]), 2, false);
		slave.addProcessImage(Integer.parseInt(args[1]), image);
		slave.open();
		System.out.println("READY");
		while (System.in.read() >= 0) { }
		System.exit(0);
	}
}
