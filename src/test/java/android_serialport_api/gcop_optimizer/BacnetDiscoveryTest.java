/*
 * Drives the BACnet discovery screen against a simulated plant. The plant has one direct device
 * with three objects and two devices behind network 5. The test first presses Get Devices and
 * Save. It then uses search to feed each bad field and checks the toast each one raises. Finally
 * it searches one instance, a range and each routed device, checking the listed objects and saving
 * each result under a file name built from the address. search and save both read the screen
 * field, so the activity must be built before either is called.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.DEVICE_IP;
import static android_serialport_api.gcop_optimizer.FieldDevices.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** GetData: Get Devices, Search (a device, a range, through a router), Save, and the field checks. */
@RunWith(RobolectricTestRunner.class)
public class BacnetDiscoveryTest {
	/**
	 * Set by the test before any search or save call; both helpers read it.
	 */
	GetData screen;

	@Test
	public void findsDevicesAndReadsTheirObjects() throws Exception {
		FieldDevices.startProgram();
		// The assertions below show how the specs are read. "routed=5,3,5003" lists as network 5,
		// MAC 3, instance 5003. Objects given 62 show "oC" in the Value column, and the one given
		// 95 shows no unit.
		try (FieldDevices plant = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel",
				"AI:1=7.5,62,CHW Supply Temp", "AV:2=6.0,62,CHW Setpoint", "BO:3=1,95,Chiller Run",
				"routed=5,3,5003,Chiller-2 Panel", "AI:1=8.25,62,CHW Supply 2", "routed=5,200,70004,Chiller-3 Panel")) {
			// setup() carries the activity through create, start and resume, so its views and
			// listeners exist before any click.
			screen = Robolectric.buildActivity(GetData.class).setup().get();
			TextView list = screen.findViewById(R.id.bacVariables);

			screen.findViewById(R.id.getDevices).performClick();
			// The list fills in the background, so the test idles the looper until the last routed
			// device appears, for at most 20000 ms.
			idleUntil(() -> list.getText().toString().contains("Chiller-3 Panel"), 20000);
			// Instances are zero padded to five digits, so 1200 becomes 01200. Routed entries add
			// their MAC and network.
			assertEquals("01200 ->Name: Chiller-1 Panel ->IP: 10.77.0.2\n"
					+ "05003 ->Name: Chiller-2 Panel ->IP: 10.77.0.2 ->MAC: 3 ->NetW: 5\n"
					+ "70004 ->Name: Chiller-3 Panel ->IP: 10.77.0.2 ->MAC: 200 ->NetW: 5\n", list.getText().toString());
			screen.findViewById(R.id.saveDevices).performClick();
			assertEquals("Device Data Successfully  saved", ShadowToast.getTextOfLatestToast());

			// Each of these calls spoils one field and expects the matching toast. Range 1 is
			// checked first: here "a" fails before Range 2 is looked at.
			search("a", "0", "", "", "", false, "Range 1 value is incorrect");
			search("0", "", "", "", "", false, "Range 2 value is incorrect");
			// search writes "10.77.0" into the IP field only when the expected message starts with
			// "IP", so this is the one call with a three-part address.
			search("0", "0", "", "", "", false, "IP Address is incorrect");
			search("0", "0", "five", "3", "5003", true, "Router Network Number value is incorrect");
			// 300 is refused as a slave address, while 200 is accepted by the search further down.
			search("0", "0", "5", "300", "5003", true, "Router Slave Address value is incorrect");
			search("0", "0", "5", "3", "x", true, "Router Slave Device value is incorrect");

			// A range of 1200 to 1200 reads the single direct device: its device object plus three
			// objects makes the 4 in "Objects found".
			search("1200", "1200", "", "", "", false, null);
			// The dialog is a private field, so it is read by reflection.
			ProgressDialog progress = ReflectionHelpers.getField(screen, "mProgressDialog");
			assertEquals(100, progress.getProgress());
			assertEquals("Objects found: 4  APDU:1024", ((TextView) screen.findViewById(R.id.objectFound)).getText().toString());
			assertEquals("01200 ->Type: DV ->Name: Chiller-1 Panel ->Value: -------\n"
					+ "00001 ->Type: AI ->Name: CHW Supply Temp ->Value:    7.50 oC\n"
					+ "00002 ->Type: AV ->Name: CHW Setpoint ->Value:    6.00 oC\n"
					+ "00003 ->Type: BO ->Name: Chiller Run ->Value:    1.00 \n", list.getText().toString());
			// The file is named from the IP with dots turned to underscores, plus the instance.
			save("10_77_0_2_1200.dat");

			// The range 1000 to 1300 takes in 1200. The file saved below carries no instance.
			search("1000", "1300", "", "", "", false, null);
			assertTrue(list.getText().toString().startsWith("01200 ->Type: DV ->Name: Chiller-1 Panel"));
			save("10_77_0_2.dat");

			// Routed search: both ranges are 0, and the network, MAC and instance come from the
			// router fields.
			search("0", "0", "5", "3", "5003", true, null);
			assertEquals("05003 ->Type: DV ->Name: Chiller-2 Panel ->Value: -------\n"
					+ "00001 ->Type: AI ->Name: CHW Supply 2 ->Value:    8.25 oC\n", list.getText().toString());
			assertEquals("Found: NW#  5  Addr 3", ((TextView) screen.findViewById(R.id.netFound)).getText().toString());
			// A routed result is saved with "_R" and the slave address.
			save("10_77_0_2_R3.dat");

			search("0", "0", "5", "200", "70004", true, null);
			assertEquals("Found: NW#  5  Addr 200", ((TextView) screen.findViewById(R.id.netFound)).getText().toString());

			// the next opening reads the saved list: picking the routed device fills its instance
			GetData again = Robolectric.buildActivity(GetData.class).setup().get();
			((Spinner) again.findViewById(R.id.selectedDevice)).setSelection(2);
			// Entry 2 is the third saved device, 70004. Picking it fills the instance field
			// asynchronously, so the test waits up to 5000 ms.
			idleUntil(() -> ((EditText) again.findViewById(R.id.netDevice)).getText().toString().equals("70004"), 5000);
		}
	}

	/** Fills the fields and presses Search; with no message expected, waits until the search is done. */
	void search(String r1, String r2, String net, String adr, String dev, boolean router, String message) {
		((EditText) screen.findViewById(R.id.range1)).setText(r1);
		((EditText) screen.findViewById(R.id.range2)).setText(r2);
		((EditText) screen.findViewById(R.id.ipAdd)).setText(message != null && message.startsWith("IP") ? "10.77.0" : DEVICE_IP);
		((CheckBox) screen.findViewById(R.id.cbRouter)).setChecked(router);
		((EditText) screen.findViewById(R.id.netNumber)).setText(net);
		((EditText) screen.findViewById(R.id.dnetw)).setText(adr);
		((EditText) screen.findViewById(R.id.netDevice)).setText(dev);
		screen.findViewById(R.id.searchButton).performClick();
		// Field errors are checked right after the click: the toast must already be shown, with no
		// waiting.
		if (message != null) {
			assertEquals(message, ShadowToast.getTextOfLatestToast());
		} else {
			ProgressDialog progress = ReflectionHelpers.getField(screen, "mProgressDialog");
			// The search counts as done once its progress dialog closes, polled for up to 20000
			// ms.
			idleUntil(() -> !progress.isShowing(), 20000);
		}
	}

	void save(String file) {
		screen.findViewById(R.id.saveButton).performClick();
		// The double space is the exact toast text the screen produces.
		assertEquals("Data Successfully  saved", ShadowToast.getTextOfLatestToast());
		// Saving must create the named file under FILE_BACNETDATA.
		assertTrue(new File(Bacnet_GCOP.FILE_BACNETDATA, file).exists());
	}
}
