/*
 * Bar chart of 24 hourly capacity-load values for one chiller and one day of week, taken from
 * Bacnet_GCOP.plant_load indexed by chiller, day and hour. Both spinners store their selection in
 * static fields and call refreshChart, which refills the series from that array. It then either
 * mounts the chart through first_graph or repaints the existing view. onCreate runs initChart,
 * then chartSettings, then fills the series, then calls first_graph.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Load extends Activity {
	
	private LinearLayout layout_chart;
	/**
	 * Static so the static refreshChart can refill it; initChart replaces it on every create.
	 */
	private static XYSeries series;	
	public static TimeSeries seriestime;
	/**
	 * The dataset and renderer are static for refreshChart; initChart starts new ones for each
	 * instance.
	 */
	private static XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private static XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();	
	private XYSeriesRenderer renderer;	
	private static final int REQUEST_CODE = 15;

	List<String> li;	
	List<String> ld;
	Spinner spinner;
	Spinner spinnerdow;
	static int current_var = 2;
	/**
	 * Used directly as the first index into plant_load, so spinner position 0 reads index 0.
	 */
	static int current_chiller = 1;
	
	
	public static boolean graph_load_present = false;
	
	static Calendar d1 = Calendar.getInstance();
	static int current_year = d1.get(Calendar.YEAR); 
	static int current_month = d1.get(Calendar.MONTH)+1; 
	static int current_day = d1.get(Calendar.DAY_OF_MONTH);
	static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy" );		
	static Context cxt;
	/**
	 * Day index 0 to 6, matching the order of the ld list, where 0 is Sunday.
	 */
	static int current_dow = 0;
	static boolean graphic_started = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.load_activity);
		cxt = this;
		
		spinner = (Spinner) findViewById(R.id.chiller_spinner);
		spinnerdow = (Spinner) findViewById(R.id.dow_spinner);
		
        li = new ArrayList<String>();
        li.clear();
        // Labels count from 1, while the stored chiller index is the zero-based position.
        for (int i = 0; i < Bacnet_GCOP.supervisor.cant_chiller; i++) {
			String numstr = "Number:"+Integer.toString(i+1);
			li.add(numstr);
		}
        
        ld = new ArrayList<String>();
        ld.clear();
        
        ld.add("Sunday");
        ld.add("Monday");
        ld.add("Tuesday");
        ld.add("Wednesday");
        ld.add("Thursday");
        ld.add("Friday");
        ld.add("Saturday");
        
        
        
        // Selecting a day stores its position and reloads the 24 bars for that day.
        spinnerdow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				current_dow = pos;
				refreshChart();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
        spinnerdow.setSelection(current_dow);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				current_chiller = pos;
				refreshChart();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

        });
        spinner.setSelection(current_dow);
        
        add_spinner();
        
        layout_chart = (LinearLayout) findViewById(R.id.chartload);
        
        ImageButton backoton = (ImageButton) findViewById(R.id.buttonbackload);
		 backoton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 finish();
	             }
	     });
		
		// The flag is static and may still be set by an earlier instance, so it is cleared before
		// this instance mounts its own view.
		graphic_started = false;		
		initChart();
		chartSettings();
		
		// Uses the static chiller and day, which keep their values across instances, so the first
		// bars shown match the last selection.
		series.clear();
		for (int i = 0; i < 24; i++) {
			series.add(i, (double) Bacnet_GCOP.plant_load[current_chiller][current_dow][i]);
		}
		first_graph();
		graph_load_present = true;
	}
	
	void first_graph() {
			
		try {
			// Bar chart built on the static dataset and renderer that initChart just created.
			mChart = (GraphicalView) ChartFactory.getBarChartView(this, mDataset, mRenderer, BarChart.Type.DEFAULT);
			layout_chart.addView(mChart);
			graphic_started = true;
		} catch (Exception e) {
			Toast.makeText(this,"Problem Mounting Chart", Toast.LENGTH_LONG).show();	
		}
	}

	void add_spinner() {
					
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, li);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        ArrayAdapter<String> adapter_dow = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ld);
        adapter_dow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerdow.setAdapter(adapter_dow);
        
	}
	
	private void initChart() {
		
		try {
			mDataset = new XYMultipleSeriesDataset();
			mRenderer = new XYMultipleSeriesRenderer();
			series = new XYSeries("Capacity Load");			
			mDataset.addSeries(series);
			renderer = new XYSeriesRenderer();
			mRenderer.addSeriesRenderer(renderer);	
		} catch (Exception e) {
			Toast.makeText(this,"Init Chart Problem", Toast.LENGTH_LONG).show();	
		}
	}
	
	/**
	 * Needs initChart to have created series, and cxt to be the live Load instance, before it is
	 * called.
	 */
	public static void refreshChart() {
		// Clearing before the refill keeps exactly 24 points, at x 0 to 23, one per hour.
		series.clear();
		for (int i = 0; i < 24; i++) {
			series.add(i, (double) Bacnet_GCOP.plant_load[current_chiller][current_dow][i]);
		}
		// Until a view is mounted, the refill is shown through first_graph; after that, the
		// existing view is repainted.
		if (!graphic_started) {
			((Load) cxt).first_graph();
		}
		else {
			mRenderer.setBarSpacing(0.1);
			((Load) cxt).mChart.repaint();
		}
	}
	

	private void chartSettings() {
		 
		try {			
			renderer.setColor(Color.parseColor("#FF8040")); 
			renderer.setLineWidth(4);			
			renderer.setFillPoints(true);
			
			mRenderer.setChartTitle("Capacity load during day");			
			mRenderer.setApplyBackgroundColor(true);			
			mRenderer.setAxisTitleTextSize(16);
			mRenderer.setChartTitleTextSize(20);
			mRenderer.setLabelsTextSize(15);
			mRenderer.setYLabelsPadding(30);
			mRenderer.setLabelsColor(Color.BLACK);
			mRenderer.setXLabelsColor(Color.BLACK);
			mRenderer.setShowLegend(false);
			mRenderer.setYLabelsColor(0,Color.BLACK);
			mRenderer.setMarginsColor(Color.parseColor("#a6caf0"));
			mRenderer.setMargins(new int[]{50, 80, 15, 20}); 
			mRenderer.setShowGrid(true);
			
			mRenderer.setGridColor(Color.GRAY);
			// Pan and zoom are both off, so the view stays on the fixed 24-hour window.
			mRenderer.setPanEnabled(false,false);
			mRenderer.setAntialiasing (true);
			mRenderer.setXTitle("Hours of day");
			mRenderer.setYTitle("Capacity");
			mRenderer.setYLabels(10); 	
			mRenderer.setZoomEnabled(false,false);
			 mRenderer.setBarSpacing(0.1);
			 // An x range of -0.5 to 23.5 leaves half a unit on each side, so the bars at hours 0
			 // and 23 are drawn whole.
			 mRenderer.setXAxisMax(23.5);
			 // Capacity is plotted on a fixed 0 to 100 scale whatever the data holds.
			 mRenderer.setYAxisMax(100);
			 mRenderer.setYAxisMin(0);			 
			 mRenderer.setXAxisMin(-0.5);
			 // One text label per hour, 0 to 23, placed at the same x values as the bars.
			 for (int i = 0; i < 24; i++) {
						mRenderer.addXTextLabel(i, Integer.toString(i));
			 }
			
		} catch (Exception e) {
			Toast.makeText(cxt,"Chart Setting Problem", Toast.LENGTH_LONG).show();	
		}
		
	}
	
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {		
		super.onPause();
		graph_load_present = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		graph_load_present = true;
		
	}
	
	
	
	/**
	 * Set by first_graph and reached by the static refreshChart through the cxt cast.
	 */
	private GraphicalView mChart;
	
}
