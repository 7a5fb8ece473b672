/*
 * Drives two screens against one BACnet device. GetData searches the instance range 1200..1200 at
 * the device's address and saves what it finds. Variable_Definition must then show that saved
 * file, so the search and the save come first. On that screen each step picks an object type and
 * its first object, then presses Read, Set or Reset Priority. A step is judged by the text fields
 * and by the WRITE lines the device records. The helpers choose and press share the screen field
 * and wait on the main looper through idleUntil.
 */
package android_serialport_api.gcop_optimizer;

import static android_serialport_api.gcop_optimizer.FieldDevices.DEVICE_IP;
import static android_serialport_api.gcop_optimizer.FieldDevices.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Variable_Definition on an object of a saved device file: Read, Set by object type, Reset Priority. */
@RunWith(RobolectricTestRunner.class)
public class BacnetDefinitionTest {
	/**
	 * Set once the definition screen is built; choose and press read it.
	 */
	Variable_Definition screen;
	FieldDevices plant;

	@Test
	public void readsSetsAndReleasesAPoint() throws Exception {
		FieldDevices.startProgram();
		plant = new FieldDevices("BacnetDevice", "device=1200,Chiller-1 Panel", "AI:1=7.5,62,CHW Supply Temp",
				"AV:2=6.0,62,CHW Setpoint,2=5.0", "BV:3=0,95,Chiller Enable", "MV:4=2,95,Chiller Mode");
		// try-with-resources closes the device even when an assertion fails.
		try (FieldDevices p = plant) {
			GetData data = Robolectric.buildActivity(GetData.class).setup().get();
			((EditText) data.findViewById(R.id.ipAdd)).setText(DEVICE_IP);
			((EditText) data.findViewById(R.id.range1)).setText("1200");
			((EditText) data.findViewById(R.id.range2)).setText("1200");
			data.findViewById(R.id.searchButton).performClick();
			// The dialog is private, so it is read by reflection; the search counts as finished
			// once it is no longer showing.
			ProgressDialog progress = ReflectionHelpers.getField(data, "mProgressDialog");
			idleUntil(() -> !progress.isShowing(), 20000);
			data.findViewById(R.id.saveButton).performClick();
			data.finish();

			screen = Robolectric.buildActivity(Variable_Definition.class).setup().get();
			// The file name joins the device's address, written with underscores, and the instance
			// 1200.
			assertEquals("10_77_0_2_1200", ((Spinner) screen.findViewById(R.id.selectedFile)).getSelectedItem());
			TextView value = screen.findViewById(R.id.textValue), prior = screen.findViewById(R.id.priorUsed);

			// Spinner positions 0, 2, 5 and 8 are where the AI, AV, BV and MV objects used here
			// are listed.
			choose(0, "CHW Supply Temp");
			// The read value is shown right-aligned with two decimals: 7.5 becomes "   7.50".
			press(R.id.valueButton, () -> value.getText().toString().equals("   7.50"));

			choose(2, "CHW Setpoint");
			value.setText("21.5");
			press(R.id.valueSet, () -> prior.getText().toString().startsWith(" Write"));
			// The set value 21.5 goes out at priority 15, yet the screen reports priority 2. That
			// is the priority the device definition gives a 5.0 to, which is why the next read
			// shows 5.00.
			assertEquals(" Write priority used: 2", prior.getText().toString());
			// Property 85 is BACnet Present_Value.
			assertNotNull(plant.awaitLine("WRITE 1200 AV:2 prop=85 prio=15 value=21.5", 1000));
			press(R.id.valueButton, () -> value.getText().toString().equals("   5.00"));
			press(R.id.resetPriority, () -> prior.getText().toString().equals(" "));
			assertEquals("Priorities successfully reset ...", ShadowToast.getTextOfLatestToast());
			// Writing a null value relinquishes a priority slot in BACnet. After this, the next
			// read shows the 21.5 written earlier.
			assertNotNull(plant.awaitLine("WRITE 1200 AV:2 prop=85 prio=14 value=null", 1000));
			press(R.id.valueButton, () -> value.getText().toString().equals("  21.50"));

			choose(5, "Chiller Enable");
			value.setText("1");
			press(R.id.valueSet, () -> prior.getText().toString().equals(" Write priority used: 15"));
			// The BV object also gets priority 15, and the integer typed as 1 is recorded as 1.0.
			assertNotNull(plant.awaitLine("WRITE 1200 BV:3 prop=85 prio=15 value=1.0", 1000));

			choose(8, "Chiller Mode");
			value.setText("3");
			// For MV the screen text is not checked; a timeout of 0 only looks at lines already
			// recorded, and idleUntil keeps asking.
			press(R.id.valueSet, () -> plant.awaitLine("WRITE 1200 MV:4 prop=85 prio=15 value=3.0", 0) != null);
		}
	}

	/** Picks the object type in the spinner and the first object of that type in the list. */
	void choose(int typePosition, String name) {
		((Spinner) screen.findViewById(R.id.selectedType)).setSelection(typePosition);
		// The object list is static and refills after the type changes. Waiting for the expected
		// first name avoids clicking a list left over from the previous type.
		idleUntil(() -> Variable_Definition.device_objects_data_list.size() > 0
				&& Variable_Definition.device_objects_data_list.get(0).namevar.equals(name), 5000);
		ListView list = screen.findViewById(R.id.list);
		// Position 0 is clicked without a view, which is enough for the list's item-click
		// listener.
		list.performItemClick(null, 0, 0);
		assertEquals(DEVICE_IP, ((EditText) screen.findViewById(R.id.textIP)).getText().toString());
	}

	/**
	 * Clicks the button, then runs the main looper until done holds, giving up after 10000.
	 */
	void press(int button, java.util.function.BooleanSupplier done) {
		screen.findViewById(button).performClick();
		idleUntil(done, 10000);
	}
}
