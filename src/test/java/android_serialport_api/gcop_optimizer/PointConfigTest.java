/*
 * Drives the point screens as a user would and checks that what they save is what the program
 * reads at its next start. Program.start runs the program with its timers cancelled, and
 * Program.deviceFile writes a device file with four objects for Variable_Definition to offer.
 * Program.pick then fills slots on the plant, additional and chiller screens, and the plant and
 * additional screens are saved. Back on the chiller screen saves through its confirmation dialog.
 * The test clears the loaded values and calls read_bacnet_gcop, so every later assertion has to
 * come from gcop_moxa.dat.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Chiller, plant and additional points chosen in Variable_Definition are saved to gcop_moxa.dat and read at the next start. */
@RunWith(RobolectricTestRunner.class)
public class PointConfigTest {

	@Test
	public void pointsSavedAreReadAtNextStart() throws Exception {
		Program.start();
		// Variable_Definition lists objects from this file, and the spinner position passed to
		// pick equals the object type, so position 2 is OA Temp.
		Program.deviceFile();
		Chiller_Variables chillers = Robolectric.buildActivity(Chiller_Variables.class).setup().get();

		Plant_Variables plant = Program.open(chillers, R.id.plantButton, Plant_Variables.class);
		Program.pick(plant, R.id.setpt30, 2);
		assertEquals("OA Temp", ((TextView) plant.findViewById(R.id.ptn30)).getText().toString());
		Program.type(plant, R.id.param1, "1.5");
		plant.findViewById(R.id.increase_2).performClick();
		// The file must exist after the first Save, before any other screen is saved.
		plant.findViewById(R.id.saveConfig1).performClick();
		assertTrue(new File(Bacnet_GCOP.GCOPDir, "gcop_moxa.dat").exists());

		Aditional_Variables more = Program.open(chillers, R.id.bacnetButton, Aditional_Variables.class);
		Program.pick(more, R.id.setvar_19, 5);
		more.findViewById(R.id.saveConfig2).performClick();

		// This is expected to make one chiller, which the test checks as amount_chillers after the
		// reload.
		chillers.findViewById(R.id.increase1).performClick();
		Program.pick(chillers, R.id.set2, 0);
		Program.pick(chillers, R.id.set17, 0);
		Program.pick(chillers, R.id.set26, 1);
		assertEquals("CHW Setpoint", ((TextView) chillers.findViewById(R.id.chn26)).getText().toString());
		// A type of -1 makes pick press Clear, so the label empties again.
		Program.pick(chillers, R.id.set26, -1);
		assertEquals("", ((TextView) chillers.findViewById(R.id.chn26)).getText().toString());
		// Back with unsaved edits asks first; Yes saves
		chillers.findViewById(R.id.button_discoverCV).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper run the Yes handler's posted work before isFinishing is checked.
		Program.idle();
		assertTrue(chillers.isFinishing());

		// next start
		Bacnet_GCOP.init_config();
		// Set to values that differ from the saved ones, so the assertions below can only pass if
		// the values were read back.
		Bacnet_GCOP.offset_oa = 0;
		Bacnet_GCOP.chillers_numbers[1] = 0;
		Bacnet_GCOP.amount_chillers = 0;
		Bacnet_GCOP.read_bacnet_gcop();
		assertTrue(Bacnet_GCOP.haybacnet);
		assertEquals(1, Bacnet_GCOP.amount_chillers);
		assertEquals(1.5f, Bacnet_GCOP.offset_oa, 0);
		assertEquals(3, Bacnet_GCOP.chillers_numbers[1]);
		// Slots set2 and set17 are expected at indexes 1 and 16 of chiller 0's inputs.
		Bacnet_GCOP.tobject_data in = Bacnet_GCOP.var_in_chllers[0][1];
		assertTrue(in.defined);
		assertEquals("127.0.0.1", in.bac_add);
		assertEquals("CHW Supply Temp", in.namevar);
		assertArrayEquals(new byte[] {0, 0, 0, 1}, in.objident);
		assertEquals(0, in.objtype);
		assertEquals(1, in.prot);
		assertEquals(1, in.dlen);
		// dlen 1, dadr 7, dnet 5 and apdu 480 are the device fields written by deviceFile. Unit 62
		// is the first of its four per-object units.
		assertEquals(7, in.dadr);
		assertEquals(5, in.dnet);
		assertEquals(480, in.apdu);
		assertEquals(62, in.unit);
		in = Bacnet_GCOP.var_in_chllers[0][16];
		assertEquals("CHW Supply Temp", in.namevar);
		assertEquals(1, in.prot);
		assertEquals(7, in.dadr);
		assertEquals(480, in.apdu);
		// A slot that was picked and then cleared must read back undefined, with an empty address.
		assertFalse(Bacnet_GCOP.var_out_chllers[0][5].defined);
		assertEquals("", Bacnet_GCOP.var_out_chllers[0][5].bac_add);
		Bacnet_GCOP.tobject_data spv = Bacnet_GCOP.var_SPV_chllers[10];
		assertEquals("OA Temp", spv.namevar);
		assertEquals(2, spv.objtype);
		// The bytes follow deviceFile's rule for type 2: 2>>2 gives 0, (2&3)<<6 gives 0x80, and
		// the instance is i+1, which is 3. Unit 64 is the third unit.
		assertArrayEquals(new byte[] {0, (byte) 0x80, 0, 3}, spv.objident);
		assertEquals(7, spv.dadr);
		assertEquals(64, spv.unit);
		Bacnet_GCOP.tobject_data var = Bacnet_GCOP.bacnet_vars[19];
		assertTrue(Bacnet_GCOP.defined_bacnet_vars && var.defined);
		assertEquals("Plant Enable", var.namevar);
		assertEquals(5, var.objtype);
		assertEquals(7, var.dadr);
		// Plant Enable is the fourth object, of type 5, so its unit is the fourth one, 95.
		assertEquals(95, var.unit);
	}
}
