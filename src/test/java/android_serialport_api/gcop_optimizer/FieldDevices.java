package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the program behind the licence gate, and a device stand-in (stubs/java-devices)
 * as a process in network namespace gcop-dev (10.77.0.2; 10.77.0.3 has nobody listening), while the
 * test JVM runs in gcop-app (10.77.0.1), see stubs/netns/bin/java.
 */
class FieldDevices implements AutoCloseable {
	static final String DEVICE_IP = "10.77.0.2", SILENT_IP = "10.77.0.3";
	final Process process;
	final List<String> lines = new ArrayList<>();

	FieldDevices(String standIn, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "gcop-dev",
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "devices." + standIn));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String l; (l = in.readLine()) != null; ) synchronized (lines) { lines.add(l); }
			} catch (Exception e) { }
		});
		reader.setDaemon(true);
		reader.start();
		assertNotNull(standIn + " did not start: " + lines, awaitLine("READY", 20000));
	}

	/** The first line the stand-in printed that starts with prefix, waiting up to ms for it. */
	String awaitLine(String prefix, long ms) {
		// Lines printed before the call count too, so a stale line can match; ask clears them
		// first.
		for (long end = System.currentTimeMillis() + ms; ; ) {
			synchronized (lines) {
				for (String l : lines) if (l.startsWith(prefix)) return l;
			}
			if (System.currentTimeMillis() > end) return null;
			// Polls every 20 ms; an interrupt returns null, as a timeout does.
			try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
		}
	}

	/** Sends a peer command and returns the first answer line starting with prefix. */
	String ask(String command, String prefix) throws Exception {
		synchronized (lines) { lines.clear(); }
		PrintStream out = new PrintStream(process.getOutputStream(), true);
		out.println(command);
		return awaitLine(prefix, 5000);
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** The main screen, licence gate passed by the test, Start pressed: main_program binds the BACnet port. */
	static Optimizer startProgram() {
		// Set before the activity is built; the licence gate decides on this serial.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "GCOP0005");
		Optimizer main = Robolectric.buildActivity(Optimizer.class).setup().get();
		// With call_reg still set, Start would open Registration instead of the program.
		Optimizer.call_reg = false;
		main.findViewById(R.id.button1).performClick();
		SerialModbus.terminating = true; // no reboot when the activity goes
		// The socket is opened off the main thread, so the main looper is idled until it exists.
		idleUntil(() -> Bacnet_GCOP.serverSocketBacnet != null, 10000);
		return main;
	}

	/** Runs the main looper until cond holds (background threads post their results to it). */
	static void idleUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Runs what background threads have posted to the main thread so far.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		}
	}

	/** A point of the configuration: BACnet object TYPE:INST on the device (through the router when mac > 0), or Modbus TCP register INST when mac < 0. */
	static void point(Bacnet_GCOP.tobject_data p, String name, int type, int inst, int mac) {
		p.namevar = name;
		p.bac_add = DEVICE_IP;
		p.objtype = type;
		// BACnet object identifier: a 10-bit type, then a 22-bit instance. Only the last byte
		// carries inst, so inst must stay below 256. Type 2 gives 0, 0x80, 0, inst.
		p.objident = new byte[]{(byte) (type >> 2), (byte) (type << 6), 0, (byte) inst};
		p.unit = (byte) (mac < 0 ? 98 : 62);
		p.prot = (byte) (mac < 0 ? 0 : 1);
		// Modbus points use port 502, BACnet points the program's own BACnet port.
		p.Devport = mac < 0 ? 502 : Bacnet_GCOP.BacnetPort;
		p.dlen = (byte) (mac > 0 ? 1 : 0);
		p.dnet = mac > 0 ? 5 : 65535;
		p.dadr = (byte) Math.max(mac, 0);
		p.direccion = 1;
		p.iniadd_ = inst;
		p.mt1_ = 1;
		p.mult_ = 1;
	}

	/** Writes gcop_moxa.dat with the program's writer and has Bacnet_Task load it, as the setup screens do. */
	static void configure(int chillers) {
		configure(chillers, "");
	}

	/** As configure(chillers), with the city whose weather the program fetches ("" for none). */
	static void configure(int chillers, String city) {
		Bacnet_GCOP.supervisor.cant_chiller = (byte) chillers;
		SerialModbus.sample_period = 1;
		SerialModbus.sample_web = 0;
		Bacnet_GCOP.web_url_chiller = "";
		Bacnet_GCOP.city = city;
		// The file is written before loadconfig_gcop is set, so Bacnet_Task loads the new
		// configuration.
		Bacnet_GCOP.write_bacnet_gcop();
		Bacnet_GCOP.loadconfig_gcop = true;
	}
}
