/*
 * Drives VariableSP and Secuencer against the supervisor record of a started program. Toggles
 * change supervisor fields at once. Send refuses with ASK while any field is empty, and otherwise
 * stores every field. refresh_parameters copies live readings into the open screens. After
 * Bacnet_Task runs, the test puts every touched field back or zeroes it, so read_commands must
 * restore each sent value from the command file. The qualifiers give a landscape 1024 by 600
 * screen.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** VariableSP and Secuencer: toggles and Send put the values into the supervisor, saved to command.dat and read at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SupervisorScreensTest {
	/**
	 * Both screens show this exact text when a field is empty.
	 */
	static final String ASK = "A value is empty or incorrect, check it and send again";

	/**
	 * A DOWN event at fromX, then an UP at toX 100 ms later, both at y 10, with no MOVE events
	 * between them.
	 */
	static void swipe(View screen, float fromX, float toX) {
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** Arrow and swipe (on the title bar) flip to the second page and back. */
	static void flips(Activity a, int pages, int arrow, int screen) {
		// The flipper has two pages, so each arrow press toggles between child 0 and child 1.
		ViewFlipper flipper = a.findViewById(pages);
		a.findViewById(arrow).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		a.findViewById(arrow).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		// A right-to-left swipe (600 to 450) goes forward, and left-to-right goes back.
		swipe(a.findViewById(screen), 600, 450);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(a.findViewById(screen), 450, 600);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void commandsSentAreReadAtNextStart() {
		Optimizer main = Program.start();
		Bacnet_GCOP.supervisor.cant_chiller = 4;	// a plant of four chillers, as its point configuration gives
		Bacnet_GCOP.supervisor.start_plant = 1;
		Bacnet_GCOP.tsupervisor sup = Bacnet_GCOP.supervisor;

		VariableSP sp = Robolectric.buildActivity(VariableSP.class).setup().get();
		flips(sp, R.id.details, R.id.button_right2, R.id.ScreenSP);
		// Values taken before the clicks let the test check the toggles and restore them before
		// the reload.
		boolean spv = sup.Hab_SPV;
		byte stop = sup.manten[1];
		sp.findViewById(R.id.habSPV).performClick();
		sp.findViewById(R.id.manten2).performClick();
		assertEquals(!spv, sup.Hab_SPV);
		// 1 - stop flips a 0 or 1 byte: 0 becomes 1 and 1 becomes 0.
		assertEquals(1 - stop, sup.manten[1]);
		Program.type(sp, R.id.capTime, "");	// an empty field: nothing is signalled, the screen asks for it
		// Cleared so the next assertion shows that a refused Send does not set it.
		Bacnet_GCOP.save_command = false;
		sp.findViewById(R.id.SendData).performClick();
		assertEquals(ASK, ShadowToast.getTextOfLatestToast());
		assertFalse(Bacnet_GCOP.save_command);
		Program.type(sp, R.id.editBM, "2.5");
		Program.type(sp, R.id.MaxOAtemp, "85");
		Program.type(sp, R.id.MinLWTSP, "42.5");
		Program.type(sp, R.id.humLim, "60");
		Program.type(sp, R.id.capTime, "12");
		sp.findViewById(R.id.SendData).performClick();
		assertEquals("All parameters have been updated", ShadowToast.getTextOfLatestToast());
		sup.temp_amb = 77.5f;
		// Run directly rather than through its schedule. 77.5 is shown with two decimals as
		// "77.50".
		main.refresh_parameters.run();
		assertEquals("77.50", ((TextView) sp.findViewById(R.id.OA_temp)).getText().toString());

		Secuencer seq = Robolectric.buildActivity(Secuencer.class).setup().get();
		flips(seq, R.id.detailsSec, R.id.button_right, R.id.ScreenSec);
		byte average = sup.Hab_Promedio[2];
		seq.findViewById(R.id.EnaAve3).performClick();
		assertEquals(1 - average, sup.Hab_Promedio[2]);
		Program.type(seq, R.id.delayFB, "");
		seq.findViewById(R.id.SendData3).performClick();
		assertEquals(ASK, ShadowToast.getTextOfLatestToast());
		// One digit per chiller: "2143" is read back as {2, 1, 4, 3}.
		Program.type(seq, R.id.secOrder, "2143");
		Program.type(seq, R.id.delayFB, "30");
		// Chiller 3's field lands in Max_Capacidad[2], since indexes count from 0.
		Program.type(seq, R.id.Chiller3_MaxCap, "90");
		Program.type(seq, R.id.waitTimeON, "7");
		Program.type(seq, R.id.minSPcontrol, "40");
		Program.type(seq, R.id.timeoutStep, "25");
		seq.findViewById(R.id.SendData3).performClick();
		// The trailing space is part of this screen's toast text.
		assertEquals("All parameters have been updated ", ShadowToast.getTextOfLatestToast());
		seq.findViewById(R.id.Manual4).performClick();
		// Manual4 controls chiller 4, so its command is index 3 in both arrays.
		assertEquals(sup.accion_chiller[3], Bacnet_GCOP.action_write[3].manual_on);	// chiller 4 is commanded as set
		sup.Temp_mezcla = 45f;
		main.refresh_parameters.run();
		assertEquals("45.00", ((TextView) seq.findViewById(R.id.mixTemp)).getText().toString());
		Optimizer.gcop.Bacnet_Task();	// the sample cycle saves the commands

		// next start
		sup.Hab_SPV = spv;
		// Restoring the pre-test values and zeroing the sent ones means each assertion below
		// passes only if read_commands loads it from the file.
		sup.manten[1] = stop;
		sup.Hab_Promedio[2] = average;
		sup.bm = sup.temp_comp[0] = sup.setpoint_control[0] = sup.lim_hum = sup.min_sp_start = 0;
		sup.capacity_time = sup.Wait_FB = sup.time_on_cap = sup.tiempo_check = sup.Max_Capacidad[2] = 0;
		// A fresh all-zero array, so the sequence must come from the file.
		sup.Secuencia = new byte[4];
		Bacnet_GCOP.read_commands();
		assertEquals(!spv, sup.Hab_SPV);
		assertEquals(1 - stop, sup.manten[1]);
		assertEquals(2.5f, sup.bm, 0);
		// As the checks below show, MaxOAtemp is stored in temp_comp[0], MinLWTSP in
		// setpoint_control[0], capTime in capacity_time, delayFB in Wait_FB, waitTimeON in
		// time_on_cap, minSPcontrol in min_sp_start and timeoutStep in tiempo_check.
		assertEquals(85f, sup.temp_comp[0], 0);
		assertEquals(42.5f, sup.setpoint_control[0], 0);
		assertEquals(60f, sup.lim_hum, 0);
		assertEquals(12, sup.capacity_time);
		assertEquals(1 - average, sup.Hab_Promedio[2]);
		assertArrayEquals(new byte[] {2, 1, 4, 3}, sup.Secuencia);
		assertEquals(30, sup.Wait_FB);
		assertEquals(90, sup.Max_Capacidad[2]);
		assertEquals(7, sup.time_on_cap);
		assertEquals(40f, sup.min_sp_start, 0);
		assertEquals(25, sup.tiempo_check);
		// The command file must exist after the cycle.
		assertTrue(Bacnet_GCOP.FILE_COMMAND.exists());
	}
}
