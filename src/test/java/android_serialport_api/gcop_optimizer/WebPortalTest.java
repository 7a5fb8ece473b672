/*
 * Builds one plant for the whole class. It sets up a j2mod TCP slave with one register holding 45
 * on a free port and writes the secondary portal URL files. It then starts the program against the
 * WebPortal and uploads the meter and chiller settings as files. Because portal is static, the
 * @Before method sets up only on the first test and returns at once after that. So all four tests
 * share the running program and its state, and NAME_ASCENDING fixes their order: command check,
 * posts, reply codes, then the licence deletion that ends the program last.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ys.myapi.MyManager;
import devices.WebPortal;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * The plant and its web portal (WebPortal, on 127.0.0.1): configuration uploaded on port 1025 points a chiller
 * and a meter at a Modbus TCP device (j2mod) and the web addresses at the portal; the program's timers post
 * the records, check for commands every 10 s, and act on the portal's reply codes.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebPortalTest {
	/**
	 * Static so it survives between test methods; it is null only before the first setup.
	 */
	static WebPortal portal;

	@Before
	public void plantWithPortal() throws Exception {
		if (portal != null) return;
		portal = new WebPortal();
		int port;
		// Binding port 0 lets the OS pick a free port; closing the socket releases it for the
		// Modbus slave.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ModbusSlave device = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 4, false);
		SimpleProcessImage registers = new SimpleProcessImage();
		// One register at address 0 holding 45; both the meter and the chiller point read address
		// 0, and the "[45]" command later expects "CHWS: 45.00".
		registers.addRegister(new SimpleRegister(45));
		device.addProcessImage(1, registers);
		device.open();
		// Each entry is a URL line followed by a user id line; 11 shows up as the second field of
		// the posts to /gcop2.
		write(new File(Bacnet_GCOP.initial_dir("GCOP"), "secondary_urls_gcop.txt"), portal.url("/gcop2/x.php") + "\n11\n");
		// the third entry's user id is not a number: an error is logged and the program goes on
		write(new File(Bacnet_GCOP.initial_dir("Energy"), "secondary_urls.txt"),
				portal.url("/meters2/x.php") + "\n21\n" + portal.url("/meters3/x.php") + "\nmeter 3\n");
		Plant.start(portal.url("/gcop/login.php"), portal.url("/meters/login.php"));

		SerialModbus.sample_period = 1;
		SerialModbus.sample_web = 1;
		// user_id 20 appears in the meter posts as "[37,20,", and the 21 from the secondary file
		// as "[37,21,".
		SerialModbus.user_id = 20;
		SerialModbus.numplc[0] = 1;
		SerialModbus.prot_kwh[0] = 1;
		SerialModbus.ip_add_kwh[0] = "127.0.0.1";
		SerialModbus.Devport_kwh[0] = port;
		SerialModbus.iniadd_kwh[0] = 0;
		SerialModbus.df_kwh[0] = 0;
		SerialModbus.mt1_kwh[0] = 1;
		SerialModbus.wn_web_send = 1;
		// write_modbus saves the settings to FILE_MODBUS, and its bytes are uploaded as
		// meters_moxa.dat, as the program would receive them; setup then waits for haydatos to
		// become true.
		SerialModbus.write_modbus();
		Plant.file(0, "meters_moxa.dat", Files.readAllBytes(SerialModbus.FILE_MODBUS.toPath()));
		Plant.waitFor(() -> SerialModbus.haydatos, 30);

		Bacnet_GCOP.city = ""; // no city: the weather fetch (a fixed outside host) stays off
		Bacnet_GCOP.supervisor.cant_chiller = 1;
		// The first input of chiller 0 reads the same slave and register as the meter.
		Bacnet_GCOP.tobject_data p = Bacnet_GCOP.var_in_chllers[0][0];
		p.namevar = "CHWS";
		p.bac_add = "127.0.0.1";
		p.Devport = port;
		p.prot = 0;
		p.iniadd_ = 0;
		p.df_ = 0;
		p.fr_ = 0;
		p.direccion = 1;
		p.mt1_ = 1;
		p.mult_ = 1;
		Bacnet_GCOP.bacnet_vars[0].namevar = "OAT";
		Bacnet_GCOP.bacnet_vars[0].bac_add = "127.0.0.1";
		// The chiller settings go the same way: saved to FILE_BACNET, then uploaded as
		// gcop_moxa.dat.
		Bacnet_GCOP.write_bacnet_gcop();
		Plant.file(0, "gcop_moxa.dat", Files.readAllBytes(Bacnet_GCOP.FILE_BACNET.toPath()));
		// Setup ends only once the second meter URL got a wndata post, so every test starts after
		// a first round of posts.
		Plant.waitFor(() -> !portal.to("/meters2/api_wndata.php").isEmpty(), 60);
	}

	private static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	@Test
	public void commandCheckEvery10sAppliesTheUserCommands() {
		// The user-command reply is set before the check reply, so when the check answers with a
		// command the fetch finds these values; 40.5 and 42.5 are the 9th and 13th numbers of the
		// array.
		portal.reply("/gcop/api_user_commander.php", "[1,0,1,1,1,2,3,4,40.5,50,60,70,42.5,44,44,44,0,0,0,0,1,0,0,0,1,1,1,1,1]");
		portal.reply("/gcop/api_commander_check.php", "[\"1\",\"0\",\"13\",\"12\",\"2026\",\"10\",\"30\"]");
		Plant.waitFor(() -> Bacnet_GCOP.supervisor.setpoint_output[0] == 42.5f, 15);
		// Switched to 200 once the setpoint arrived, so later check cycles get a plain code
		// instead of the command array.
		portal.reply("/gcop/api_commander_check.php", "200");
		assertEquals(40.5f, Bacnet_GCOP.supervisor.setpoint_limit_capacity[0], 0f);
		assertEquals(2, Bacnet_GCOP.supervisor.Secuencia[1]);
		// ucode=10 is the primary portal's user id, the same 10 that starts the primary GCOP posts
		// after the record code.
		assertTrue(portal.to("/gcop/api_commander_check.php?ucode=10&").size() > 0);
		assertTrue(portal.to("/gcop/api_user_commander.php?ucode=10&").size() > 0);
	}

	@Test
	public void postsReachThePortalWithTheirRecords() throws Exception {
		// Each record starts with a record code, then the user id: 10 and 11 for the two GCOP
		// URLs, 20 and 21 for the two meter URLs.
		assertTrue(portal.to("/gcop/api_data.php").get(0).body.startsWith("[33,10,1,"));
		assertTrue(portal.to("/gcop2/api_data.php").get(0).body.startsWith("[33,11,1,"));
		assertTrue(portal.to("/gcop/api_spvtimer.php").get(0).body.startsWith("["));
		assertTrue(portal.to("/gcop/api_bacnet_vars.php").get(0).body.startsWith("[34,10,1,OAT,"));
		assertTrue(portal.to("/gcop2/api_bacnet_vars.php").get(0).body.startsWith("[34,11,"));
		// Nothing is checked for /meters3, whose user id "meter 3" is not a number.
		assertTrue(portal.to("/meters/api_data.php").get(0).body.startsWith("[37,20,1,1,1,1"));
		assertTrue(portal.to("/meters2/api_data.php").get(0).body.startsWith("[37,21,1,1,1,1"));
		assertTrue(portal.to("/meters/api_wndata.php").get(0).body.startsWith("[99,20,1,"));
		assertTrue(portal.to("/meters2/api_wndata.php").get(0).body.startsWith("[99,21,1,"));
		Plant.waitFor(() -> !portal.to("/gcop/api_historic.php").isEmpty(), 120);
		assertTrue(portal.to("/gcop/api_historic.php").get(0).body.startsWith("[99,10,"));
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; the command carries today's year, month and
		// day.
		String day = now.get(Calendar.YEAR) + "," + (now.get(Calendar.MONTH) + 1) + "," + now.get(Calendar.DAY_OF_MONTH);
		assertTrue(Plant.command("[88," + day + ",1,0]").startsWith("[99,"));
		assertTrue(Plant.command("[45]").contains("CHWS: 45.00"));
		assertFalse(Bacnet_GCOP.admin_commands);
	}

	/**
	 * Sets the primary data endpoint's reply, then runs one web cycle directly, so the code has
	 * been acted on when the next line runs.
	 */
	private static void answer(String code) {
		portal.reply("/gcop/api_data.php", code);
		Bacnet_GCOP.web_task_chillers();
	}

	@Test
	public void replyCodesActAsWritten() throws Exception {
		// 205 served to both GCOP URLs leaves allow_user false; 200 on both sets it back to true.
		portal.reply("/gcop2/api_data.php", "205");
		answer("205");
		assertFalse(Bacnet_GCOP.allow_user);
		portal.reply("/gcop2/api_data.php", "200");
		answer("200");
		assertTrue(Bacnet_GCOP.allow_user);
		answer("208");
		assertTrue(SerialModbus.makelog);
		answer("210");
		assertFalse(SerialModbus.makelog);

		answer("204");
		SerialModbus.web_tracer();
		assertFalse(portal.to("/gcop/api_tracer.php").isEmpty());

		// 68 numbers, 55.5 followed by 67 ones; after code 220 the first becomes temp_comp[0].
		portal.reply("/gcop/api_commander.php", "[55.5" + " , 1".repeat(67) + "]");
		answer("220");
		assertEquals(55.5f, Bacnet_GCOP.supervisor.temp_comp[0], 0f);
		// 18 numbers; after code 221 the first and fifth become the first timer's SetHourON and
		// sp_off.
		portal.reply("/gcop/api_commander_spvtimer.php", "[6 , 15 , 20 , 45 , 48.5 , 1" + " , 0".repeat(12) + "]");
		answer("221");
		assertEquals(6, Bacnet_GCOP.schedule_list_timer_spv[0].SetHourON);
		assertEquals(48.5f, Bacnet_GCOP.schedule_list_timer_spv[0].sp_off, 0f);

		byte[] config = Files.readAllBytes(Bacnet_GCOP.FILE_BACNET.toPath());
		// Flipping the low bit of the last byte makes the served file differ from the one on disk,
		// so the equality check after 215 shows the download replaced FILE_BACNET.
		config[config.length - 1] ^= 1;
		portal.reply("/gcop/downloadupdates.php", config);
		answer("215");
		// Code 215 fetches downloadfile=7 and 216 fetches downloadfile=9, after which the
		// MakeUpdate setting reads true.
		assertFalse(portal.to("/gcop/downloadupdates.php?userid=10&downloadfile=7").isEmpty());
		assertArrayEquals(config, Files.readAllBytes(Bacnet_GCOP.FILE_BACNET.toPath()));
		portal.reply("/gcop/downloadupdates.php", "APK");
		answer("216");
		assertFalse(portal.to("/gcop/downloadupdates.php?userid=10&downloadfile=9").isEmpty());
		assertTrue(Optimizer.read_settings_apk());

		File log = new File(System.getenv("SU_STUB_LOG"));
		// The log may not exist yet, so a missing file counts as zero "args: -c reboot" lines;
		// after 217 both this count and MyManager.rebootCount must grow.
		long su = log.exists() ? Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("args: -c reboot")).count() : 0;
		int reboots = MyManager.rebootCount;
		answer("217");
		assertTrue(SerialModbus.rebootinprocess);
		assertTrue(MyManager.rebootCount > reboots);
		assertTrue(Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("args: -c reboot")).count() > su);
		// Ends on 200, the code that set allow_user true above, so the last test begins from that
		// reply.
		answer("200");
	}

	@Test
	public void replyThatDeletesTheLicenceQuits() throws Exception {
		Optimizer main = (Optimizer) Optimizer.cnt;
		// The registration file is created first so that code 203 has a file to delete.
		main.FILE_REG.getParentFile().mkdirs();
		main.FILE_REG.createNewFile();
		answer("203");
		assertTrue(Bacnet_GCOP.delete_registration);
		// Each poll idles the main looper so the posted quit steps run; polling gives up after 5.
		Plant.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return SerialModbus.terminating;
		}, 5);
		assertFalse(main.FILE_REG.exists());
		assertTrue(main.isFinishing());
		// Robolectric's ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
