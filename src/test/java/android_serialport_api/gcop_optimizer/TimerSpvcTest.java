/*
 * Fills the Timer_SPVC screen: three times, two off setpoints, the first enable box and item 1 of
 * the on-spinner. It saves them, lets one Bacnet_Task cycle write the commands, then reloads
 * configuration, timer list and commands as a fresh start does. The German locale is in force only
 * while typing and saving.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Timer_SPVC: the setpoint timers are saved to spv_timers.dat, the mode to command.dat, and both are read at the next start. */
@RunWith(RobolectricTestRunner.class)
public class TimerSpvcTest {

	/**
	 * Clicks the field to open its TimePickerDialog, sets the time and presses OK, then idles the
	 * program so the field is redrawn; the field must read zero-padded HH:MM, so 23 and 5 give
	 * "23:05".
	 */
	static void setTime(Activity screen, int view, int hour, int minute) {
		screen.findViewById(view).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.idle();
		assertEquals(String.format("%02d:%02d", hour, minute), ((TextView) screen.findViewById(view)).getText().toString());
	}

	@Test
	public void timersSavedAreReadAtNextStart() {
		Program.start();
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a decimal comma: the setpoint left as shown is read back
		Timer_SPVC timers = Robolectric.buildActivity(Timer_SPVC.class).setup().get();
		setTime(timers, R.id.timeON1, 6, 30);
		setTime(timers, R.id.timeOFF1, 18, 45);
		setTime(timers, R.id.timeOFF3, 23, 5);
		Program.type(timers, R.id.offSP1, "50.5");
		Program.type(timers, R.id.offSP3, "48");
		timers.findViewById(R.id.enaTimer1).performClick();
		((Spinner) timers.findViewById(R.id.on_spinner)).setSelection(1);
		Program.idle();
		timers.findViewById(R.id.SaveDataTimer).performClick();
		assertEquals("Data Saved Successfully ", ShadowToast.getTextOfLatestToast());
		// The locale is restored before the sample cycle and the reload, so only the screen's own
		// input and save run under the German format.
		Locale.setDefault(locale);
		Optimizer.gcop.Bacnet_Task();	// the sample cycle saves the commands

		// next start
		Bacnet_GCOP.init_config();
		// Cleared here so the final assertion shows that read_commands set it again from
		// command.dat.
		Bacnet_GCOP.is_on_timer = false;
		Bacnet_GCOP.read_list_timer_spv();
		Bacnet_GCOP.read_commands();
		Bacnet_GCOP.timer_spv first = Bacnet_GCOP.schedule_list_timer_spv[0];
		assertEquals(6, first.SetHourON);
		assertEquals(30, first.SetMinuteON);
		assertEquals(18, first.SetHourOFF);
		assertEquals(45, first.SetMinuteOFF);
		assertEquals(50.5f, first.sp_off, 0);
		assertTrue(first.enabled);
		Bacnet_GCOP.timer_spv third = Bacnet_GCOP.schedule_list_timer_spv[2];
		assertEquals(23, third.SetHourOFF);
		assertEquals(5, third.SetMinuteOFF);
		assertEquals(48f, third.sp_off, 0);
		// Only the first timer's enable box was clicked, so the third timer stays disabled.
		assertTrue(!third.enabled);
		assertTrue(Bacnet_GCOP.is_on_timer);
	}
}
