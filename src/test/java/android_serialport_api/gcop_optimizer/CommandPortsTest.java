/*
 * Exercises the running program's network ports through Plant's raw socket helpers. Commands go to
 * TCP 1024, files to 1025, the reboot request to 1027, and discovery to UDP 30303. Each test
 * checks the reply text, and where a command changes something, the static fields or files it
 * touches. As the assertions show, accepted setting commands answer "[11]" and malformed or
 * unknown ones "[22]". The program is started once per JVM, so state one test changes is still
 * there for the next.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ys.myapi.MyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;

/** main_program's ports: commands on TCP 1024, files on 1025, reboot on 1027, discovery on UDP 30303. */
@RunWith(RobolectricTestRunner.class)
public class CommandPortsTest {

	/**
	 * Plant.start returns at once after its first call. Every test therefore shares one running
	 * program and its bound ports.
	 */
	@Before
	public void start() {
		Plant.start();
	}

	/**
	 * Each copy is preceded by a comma, so repeat("1", 3) gives ",1,1,1" and n = 0 gives "".
	 */
	static String repeat(String v, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(',').append(v);
		return b.toString();
	}

	@Test
	public void readCommandsAnswerWithTheirRecords() throws Exception {
		Calendar now = Calendar.getInstance();
		String time = Plant.command("[77]");
		// Calendar months count from 0, hence the +1. The date is taken before the command, so the
		// reply is expected to carry the same day.
		assertTrue(time, time.startsWith("[77," + (now.get(Calendar.MONTH) + 1) + "," + now.get(Calendar.DATE) + "," + now.get(Calendar.YEAR) + ","));
		assertEquals(18, Plant.command("[31]").split(",").length);
		assertTrue(Plant.command("[33]").startsWith("[33,"));
		String vars = Plant.command("[34]");
		assertTrue(vars, vars.startsWith("[34,0,") && vars.endsWith("]"));
		// Splitting on commas counts the "[15" head and the closing piece: 1 + 1 + 440 + 1 = 443
		// pieces.
		assertEquals(1 + 1 + 4 * 10 * 11 + 1, Plant.command("[15]").split(",").length);
		// Same count for [25]: 1 + 1 + 96 + 1 = 99 pieces.
		assertEquals(1 + 1 + 8 * 12 + 1, Plant.command("[25]").split(",").length);
		String log = Plant.command("[44]");
		assertTrue(log, log.startsWith("[44,") && log.endsWith("]") && log.contains("--- "));
		assertEquals("[22]", Plant.command("[88,2001,1,1,1,1]"));
		assertEquals("[3]", Plant.command("[100]"));
		assertEquals("[96]", Plant.command("[94]"));
		String wn = Plant.command("[99,0]");
		// [99,0] must answer 2 + 72 = 74 comma-separated pieces.
		assertTrue(wn, wn.startsWith("[99,0,") && wn.split(",").length == 2 + 36 * 2);
		assertEquals("[11]", Plant.command("[99,7]"));
		// [99,7] stores its argument in wn_add.
		assertEquals(7, SerialModbus.wn_add);
	}

	@Test
	public void settingCommandsAnswerOkAndApply() throws Exception {
		// 7.5 followed by 56 ones makes 57 values. The first lands in temp_comp[0], and a 1 among
		// the rest turns on Hab_SPV.
		assertEquals("[11]", Plant.command("[55,7.5" + repeat("1", 56) + "]"));
		assertEquals(7.5f, Bacnet_GCOP.supervisor.temp_comp[0], 0f);
		assertTrue(Bacnet_GCOP.supervisor.Hab_SPV);

		assertEquals("[11]", Plant.command("[17,1,6,30,2" + repeat("1", 8) + repeat("0", 39 * 11) + ",1,25,12]"));
		String timers = Plant.command("[15]");
		// Reading [15] back returns the head and the last three values exactly as they were sent.
		assertTrue(timers, timers.startsWith("[15,1,6,30,2,1,1,") && timers.endsWith(",1,25,12]")); // the holiday as sent
		assertEquals("[11]", Plant.command("[27,1,7,15,18,45" + repeat("1", 8) + repeat("0", 7 * 12) + ",0]"));
		assertTrue(Plant.command("[25]").startsWith("[25,1,7,15,18,45,1,"));

		assertEquals("[11]", Plant.command("[50]"));
		assertTrue(Bacnet_GCOP.forcing_manual);
		assertEquals("[11]", Plant.command("[53]"));
		assertTrue(SerialModbus.reset_demand);
		assertEquals("[11]", Plant.command("[57]"));
		// The reset flag goes back to false on its own, so it is polled for up to 15 seconds.
		Plant.waitFor(() -> !SerialModbus.reset_counters, 15);
		assertEquals("[11]", Plant.command("[51]"));
		// [51] sets evaluation to 1, and [52] below sets it back to 0.
		assertEquals(1, Bacnet_GCOP.evaluation);
		assertEquals("[11]", Plant.command("[52]"));
		assertEquals(0, Bacnet_GCOP.evaluation);
	}

	@Test
	public void malformedOrUnknownCommandsGet22() throws Exception {
		// Rejections shown: text with no brackets, an unknown code, a non-numeric value, and a
		// short or non-numeric [17].
		assertEquals("[22]", Plant.command("hello"));
		assertEquals("[22]", Plant.command("[12]"));
		assertEquals("[22]", Plant.command("[55,x" + repeat("1", 56) + "]"));
		assertEquals("[22]", Plant.command("[17,1,6,z]"));
	}

	@Test
	public void filesAreStoredAndSentBackInsideTheirFolders() throws Exception {
		byte[] body = "rows\n1,2\n".getBytes();
		// Type 0 uploads and answers "OK". Type 2 with no content downloads the same file back.
		assertEquals("OK", new String(Plant.file(0, "notes.txt", body)));
		assertArrayEquals(body, Files.readAllBytes(new File(Bacnet_GCOP.GCOPDir, "notes.txt").toPath()));
		assertArrayEquals(body, Plant.file(2, "notes.txt", new byte[0]));

		// a file whose second segment comes after the server's first read is stored whole
		byte[] req = Plant.fileRequest(0, "split.txt", "abc\ndef\n".getBytes());
		try (Socket s = new Socket("127.0.0.1", 1025)) {
			s.setSoTimeout(20000);
			// All but the last 4 bytes are sent, then the rest after a 600 ms pause, so the server
			// must keep reading until the content is complete.
			s.getOutputStream().write(req, 0, req.length - 4);
			Thread.sleep(600);
			s.getOutputStream().write(req, req.length - 4, 4);
			// The reply's first byte, 'O', starts "OK".
			assertEquals('O', s.getInputStream().read());
		}
		assertEquals("abc\ndef\n", new String(Files.readAllBytes(new File(Bacnet_GCOP.GCOPDir, "split.txt").toPath())));

		Plant.file(0, "../escape.txt", body);
		// A name containing ".." must not write outside GCOPDir.
		assertFalse(new File(Bacnet_GCOP.GCOPDir.getParentFile(), "escape.txt").exists());
		// A download that leaves the folder, or names a missing file, answers a single zero byte.
		assertArrayEquals(new byte[] {0}, Plant.file(2, "../GCOP/notes.txt/../../x", new byte[0]));
		assertArrayEquals(new byte[] {0}, Plant.file(2, "missing.dat", new byte[0]));
	}

	@Test
	public void bangOnPort1027AnswersOkAndRebootsThroughTheBoard() throws Exception {
		// SU_STUB_LOG names the log the su stub writes. Counting the reboot lines first lets the
		// test look only for the new one.
		File log = new File(System.getenv("SU_STUB_LOG"));
		long before = log.exists() ? Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("args: -c reboot")).count() : 0;
		int reboots = MyManager.rebootCount;
		// "!" answers OK, then reboots twice over: MyManager's counter rises by one and su runs
		// "-c reboot".
		assertEquals("OK", new String(Plant.tcp(1027, "!".getBytes())));
		Plant.waitFor(() -> MyManager.rebootCount == reboots + 1, 10);
		Plant.waitFor(() -> {
			try {
				return Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("args: -c reboot")).count() == before + 1;
			} catch (Exception e) {
				return false;
			}
		}, 10);
		// Any other byte gets an empty reply and no further reboot.
		assertEquals("", new String(Plant.tcp(1027, "?".getBytes())));
		assertEquals(reboots + 1, MyManager.rebootCount);
	}

	@Test
	public void discoveryAnswersWiredAndWifiAddresses() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(10000);
			String lan = Utils.getIPAddressLAN(true);
			// "D" answers the wired address, or Utils.getIPAddress when the LAN address is empty.
			// "W" answers the WAN address.
			assertEquals("GATEWAYIP:" + (lan.isEmpty() ? Utils.getIPAddress(true) : lan), ask(s, "D"));
			assertEquals("GATEWAYIP:" + Utils.getIPAddressWAN(true), ask(s, "W"));
		}
	}

	private static String ask(DatagramSocket s, String q) throws Exception {
		// Only the first byte of the query is sent, since the length is 1.
		s.send(new DatagramPacket(q.getBytes(), 1, InetAddress.getByName("127.0.0.1"), 30303));
		// The reply buffer holds 256 bytes, and only getLength() of them are read as text.
		DatagramPacket p = new DatagramPacket(new byte[256], 256);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}
}
