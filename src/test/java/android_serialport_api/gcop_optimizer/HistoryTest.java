/*
 * Exercises the history and load-profile screens against day files written straight into the
 * historic directory. The helpers build past dates, write a day file of 144 ten-minute records,
 * read a chart's series through reflection, and render an activity to a PNG while searching it for
 * a series colour. Each test first sets the program's statics through ChillerPlant. It then builds
 * GraphTrend, DateSelector or Load under Robolectric and checks the plotted values, the toast
 * shown for a day with no file, and that a saved load profile is still used after the day files
 * and the evaluation file are deleted.
 */
package android_serialport_api.gcop_optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/** History (Buffer_Task, GraphTrend, DateSelector) and load profile (compute_load, Load) from day files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
public class HistoryTest {

	/**
	 * Keeps the current time of day and moves back n calendar days, so n = 1 on the first of a
	 * month lands on the last day of the month before.
	 */
	static Calendar daysAgo(int n) {
		Calendar d = Calendar.getInstance();
		d.add(Calendar.DATE, -n);
		return d;
	}

	/** A day file as save_buffer writes it, a record every 10 minutes: outdoor 70+hour, chiller c leaving 44+c, chiller 1 at 10+hour percent. */
	static void day(Calendar d) throws IOException {
		Bacnet_GCOP.FILE_HISTORIC.mkdirs();
		// Month and day are not zero-padded and the month is shifted from Calendar's 0-based
		// index, so month index 2, day 5 gives "YYYY_3_5_data.dat".
		String name = d.get(Calendar.YEAR) + "_" + (d.get(Calendar.MONTH) + 1) + "_" + d.get(Calendar.DATE) + "_data.dat";
		try (DataOutputStream w = new DataOutputStream(new FileOutputStream(new File(Bacnet_GCOP.FILE_HISTORIC, name)))) {
			// m runs 0, 10, ..., 1430, which gives 144 records, and m / 60 is the hour; record 78
			// is m = 780, which is 13:00.
			for (int m = 0; m < 24 * 60; m += 10) {
				Calendar t = (Calendar) d.clone();
				// This set call replaces the date, hour, minute and second but leaves the
				// millisecond field as getInstance filled it, so each timestamp carries that same
				// offset.
				t.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), m / 60, m % 60, 0);
				w.writeLong(t.getTimeInMillis());
				// Integer division keeps the value flat within an hour, so every record from 13:00
				// to 13:50 writes 83.
				w.writeFloat(70 + m / 60);
				// Four chiller blocks are written whatever the configured chiller count. Only
				// block 0 carries a nonzero capacity.
				for (int c = 0; c < 4; c++) {
					w.writeFloat(54);
					w.writeFloat(44 + c);
					w.writeFloat(44);
					w.writeFloat(c == 0 ? 10 + m / 60 : 0);
				}
				// Each record ends with this int, so a record is 8 + 4 + 4×16 + 4 = 80 bytes.
				w.writeInt(11111);
			}
		}
	}

	static XYSeries series(LinearLayout chart, int i) {
		// Reads the private field "dataset" of the chart's first child, so this expects the chart
		// view to be child 0 of the layout.
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(chart.getChildAt(0), "dataset");
		return data.getSeriesAt(i);
	}

	/** Writes a screenshot to target/ and tells whether the chart's series colour is drawn. */
	static boolean screenshot(Activity a, String name, int color) throws IOException {
		// Runs pending main-looper work so that layout and chart updates are done before the
		// capture.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height, so the activity must
		// already be laid out.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The file is written relative to the working directory, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returns at the first pixel whose ARGB value matches exactly; parseColor of "#RRGGBB"
		// gives alpha 0xFF, so only fully opaque pixels can match.
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color) return true;
		return false;
	}

	@Test
	public void theDayIsRecordedAndItsTrendDrawnForTheChosenDayAndChiller() throws IOException {
		ChillerPlant.chillers(2);
		ChillerPlant.outdoor(81);
		ChillerPlant.read(1, 54, 45, 44, 60);
		ChillerPlant.read(2, 54, 46, 44, 80);
		ChillerPlant.tick(1);
		SerialModbus.correct_time = true;
		// Two calls leave two records for today, which is why the trend below has two items and
		// index 1 is the second record.
		Optimizer.gcop.Buffer_Task(); // twice, as BufferTask every 10 minutes
		Optimizer.gcop.Buffer_Task();
		day(daysAgo(1));

		GraphTrend graph = Robolectric.buildActivity(GraphTrend.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		XYSeries trend = GraphTrend.seriestime;
		assertEquals(2, trend.getItemCount()); // today, chiller 1, leaving water
		// Index 1 holds 45, the third argument given to read(1, ...).
		assertEquals(45, trend.getY(1), 0.01);
		// Switching to capacity re-plots the same series object, so trend now shows chiller 1's
		// 60.
		graph.findViewById(R.id.capacity).performClick();
		assertEquals(60, trend.getY(1), 0.01);
		((Spinner) graph.findViewById(R.id.chillers_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(80, trend.getY(1), 0.01);

		// Outdoor temperature is chosen before the date, so yesterday's file is plotted as the
		// outdoor series.
		graph.findViewById(R.id.oatemp).performClick();
		graph.findViewById(R.id.pickdate).performClick();
		Intent pick = shadowOf(graph).getNextStartedActivityForResult().intent;
		DateSelector selector = Robolectric.buildActivity(DateSelector.class, pick).setup().get();
		Calendar yesterday = daysAgo(1);
		((DatePicker) selector.findViewById(R.id.datePicker1)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
		selector.findViewById(R.id.btOK).performClick();
		// Delivers the picker's result to GraphTrend by hand, since the two activities were built
		// separately.
		shadowOf(graph).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals(144, trend.getItemCount());
		// Item 78 is the 13:00 record, whose outdoor value is 70 + 13 = 83.
		assertEquals(70 + 13, trend.getY(13 * 6), 0.01);
		assertTrue(((TextView) graph.findViewById(R.id.SelDate)).getText().toString().startsWith("Date (mm/dd/yyyy): "));
		assertTrue(screenshot(graph, "history-trend.png", Color.parseColor("#008000")));
	}

	@Test
	public void aDayWithNoFileSaysSo() {
		ChillerPlant.chillers(1);
		GraphTrend graph = Robolectric.buildActivity(GraphTrend.class).setup().get();
		graph.findViewById(R.id.pickdate).performClick();
		Intent pick = shadowOf(graph).getNextStartedActivityForResult().intent;
		DateSelector selector = Robolectric.buildActivity(DateSelector.class, pick).setup().get();
		((DatePicker) selector.findViewById(R.id.datePicker1)).updateDate(2016, 0, 1);
		selector.findViewById(R.id.btOK).performClick();
		shadowOf(graph).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("Graphic Trend is not available", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * weekday is a Calendar.DAY_OF_WEEK value (1 to 7), and the spinner positions are 0-based.
	 */
	static Load load(int weekday) {
		Load load = Robolectric.buildActivity(Load.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) load.findViewById(R.id.dow_spinner)).setSelection(weekday - 1);
		shadowOf(Looper.getMainLooper()).idle();
		return load;
	}

	@Test
	public void theLoadProfileAveragesCapacityByWeekdayAndHour() throws IOException {
		ChillerPlant.chillers(2);
		// Seven consecutive past days include each weekday exactly once.
		for (int n = 1; n <= 7; n++) day(daysAgo(n));
		Bacnet_GCOP.compute_load(); // as the program's start does
		assertTrue(Bacnet_GCOP.FILE_LOAD.exists());

		int weekday = daysAgo(3).get(Calendar.DAY_OF_WEEK);
		Load screen = load(weekday);
		LinearLayout chart = screen.findViewById(R.id.chartload);
		XYSeries bars = series(chart, 0);
		assertEquals(24, bars.getItemCount());
		// Within hour h, all six records hold capacity 10 + h, so the average is 10 + h; hour 5
		// gives 15.
		for (int h = 0; h < 24; h++) assertEquals(10 + h, bars.getY(h), 0.01);
		assertTrue(screenshot(screen, "load-profile.png", Color.parseColor("#FF8040")));

		chart = load(weekday).findViewById(R.id.chartload); // opened again: its own bars only
		// A second opening must not add series on top of the first one's.
		assertEquals(1, ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart.getChildAt(0), "dataset")).getSeriesCount());
	}

	@Test
	public void aSavedProfileIsUsedWhenTheHistoryIsGone() throws IOException {
		ChillerPlant.chillers(1);
		for (int n = 1; n <= 7; n++) day(daysAgo(n));
		Bacnet_GCOP.compute_load();
		// Removes every day file so that the second compute_load has no history to average.
		for (File f : Bacnet_GCOP.FILE_HISTORIC.listFiles()) f.delete();
		Bacnet_GCOP.FILE_EVALUATION.delete();
		Bacnet_GCOP.compute_load(); // next start
		assertTrue(Bacnet_GCOP.load_plant);
		// 22 is 10 + 12, chiller 1's capacity at hour 12, which could only come from the profile
		// computed before the deletion.
		assertEquals(22, Bacnet_GCOP.plant_load[0][daysAgo(2).get(Calendar.DAY_OF_WEEK) - 1][12], 0.01);
	}
}
