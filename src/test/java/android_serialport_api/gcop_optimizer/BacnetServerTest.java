/*
 * Acts as a BACnet peer toward the app's own server, device 91 at 10.77.0.1. It sends Who-Is,
 * reads device and object properties, writes a setpoint and checks two error replies.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own BACnet server (device 91) as a peer on the network sees it. */
@RunWith(RobolectricTestRunner.class)
public class BacnetServerTest {

	@Test
	public void answersWhoIsReadsAndWrites() throws Exception {
		FieldDevices.startProgram();
		try (FieldDevices peer = new FieldDevices("BacnetDevice")) {
			// A broadcast Who-Is and a directed one get the same I-Am.
			assertEquals("IAM 91 maxapdu=1024 from 10.77.0.1", peer.ask("whois 10.77.0.255", "IAM 91"));
			assertEquals("IAM 91 maxapdu=1024 from 10.77.0.1", peer.ask("whois 10.77.0.1", "IAM 91"));
			assertEquals("ACK STRING Chiller Optimizer", peer.ask("read 10.77.0.1 DEV:91 77", "ACK"));
			// Property 76, Object_List: index 0 holds its length, 125, and index 125 holds the
			// last entry.
			assertEquals("ACK UINT 125", peer.ask("read 10.77.0.1 DEV:91 76 0", "ACK"));
			assertEquals("ACK OID 5:124", peer.ask("read 10.77.0.1 DEV:91 76 125", "ACK"));

			assertEquals("ACK STRING Min. LWT Setpoint", peer.ask("read 10.77.0.1 AV:7 77", "ACK"));
			// Property 117 is Units; in BACnet, 64 is degrees Fahrenheit.
			assertEquals("ACK ENUM 64", peer.ask("read 10.77.0.1 AV:7 117", "ACK"));
			assertEquals("ACK REAL " + Bacnet_GCOP.supervisor.setpoint_control[0], peer.ask("read 10.77.0.1 AV:7 85", "ACK"));
			assertEquals("ACK ENUM " + Bacnet_GCOP.supervisor.accion_chiller[0], peer.ask("read 10.77.0.1 BV:79 85", "ACK"));

			// The write at priority 16 lands in supervisor.setpoint_control[0].
			assertEquals("SIMPLEACK", peer.ask("write 10.77.0.1 AV:7 85 REAL 42.5 16", "SIMPLEACK"));
			assertEquals(42.5f, Bacnet_GCOP.supervisor.setpoint_control[0], 0f);
			assertEquals("ACK REAL 42.5", peer.ask("read 10.77.0.1 AV:7 85", "ACK"));
			// Error class 2 (property), code 40: write access denied.
			assertEquals("ERROR 2 40", peer.ask("write 10.77.0.1 AV:0 85 REAL 3 16", "ERROR"));
			// Error class 1 (object), code 31: unknown object.
			assertEquals("ERROR 1 31", peer.ask("read 10.77.0.1 AV:200 85", "ERROR"));
		}
	}
}
