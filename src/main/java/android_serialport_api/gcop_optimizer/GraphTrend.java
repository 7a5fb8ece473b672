/*
 * Shows one day's time-series trend for one chiller and one of six variables. The chiller spinner,
 * the variable buttons and a returned date each update static selection fields and then call
 * refreshChart. refreshChart asks Bacnet_GCOP.read_buffer_graph for that year, month, day, chiller
 * and variable; on success, set_chart applies the title, units and axis limits and the chart is
 * repainted. onCreate must run initChart, chartSettings and first_graph in that order. Until
 * first_graph has mounted a view, graphic_started is false and refreshChart goes through
 * first_graph instead of repainting.
 */
package android_serialport_api.gcop_optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphTrend extends Activity implements AdapterView.OnItemSelectedListener{
	private GraphicalView mChart;	
	private LinearLayout layout_chart;
	/**
	 * Public and static, so the series this chart draws is reachable from outside the class.
	 */
	public static TimeSeries seriestime;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private XYSeriesRenderer renderer;	
	private static final int REQUEST_CODE = 15;
	Spinner spinner;
	List<String> li;
	/**
	 * Variable index 0 to 5; it picks the title and units in set_chart and indexes
	 * Bacnet_GCOP.maxy and miny.
	 */
	static int current_var = 2;
	/**
	 * One-based chiller number: onItemSelected stores spinner position plus one.
	 */
	static int current_chiller = 1;
	static TextView SelDate;
	public static boolean graph_present = false;
	ImageButton pickdate;
	static Calendar d1 = Calendar.getInstance();
	static int current_year = d1.get(Calendar.YEAR); 
	/**
	 * Month is kept one-based, so it is converted at every Calendar.set and DatePicker call.
	 */
	static int current_month = d1.get(Calendar.MONTH)+1; 
	static int current_day = d1.get(Calendar.DAY_OF_MONTH);
	/**
	 * Formats the selected day for the SelDate label, so month 3, day 5 shows as "03/05/" followed
	 * by the four-digit year.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy" );		
	/**
	 * Holds the most recently created instance; the static refreshChart casts it back to
	 * GraphTrend to reach the chart and its renderer.
	 */
	static Context cxt;
	TextView spinner_title;
	static boolean graphic_started = false;

	Button oatemp;
	Button enterCHWT;
	Button leaveCHWT;
	Button lchwtSP;
	Button capacity;
	Button kilowatt;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_graph_trend);
		cxt = this; 
		spinner_title = (TextView) findViewById(R.id.spinner_title);
		

		spinner = (Spinner) findViewById(R.id.chillers_spinner);
		
        li = new ArrayList<String>();
        li.clear();
        // One entry per chiller, labelled from 1: a cant_chiller of 3 gives "Number:1" to
        // "Number:3".
        for (int i = 0; i < Bacnet_GCOP.supervisor.cant_chiller; i++) {
			String numstr = "Number:"+Integer.toString(i+1);
			li.add(numstr);
		}

        add_spinner();
        spinner.setOnItemSelectedListener(this);
        
		// Obtenemos la fecha de hoy
		d1 = Calendar.getInstance();
	       // Each new screen starts on today's date, discarding a date picked in an earlier
	       // instance.
	       current_year = d1.get(Calendar.YEAR); 
	       current_month = d1.get(Calendar.MONTH)+1; 
	       current_day = d1.get(Calendar.DAY_OF_MONTH);	       
		layout_chart = (LinearLayout) findViewById(R.id.chart1);		
		SelDate = (TextView) findViewById(R.id.SelDate);
        
        pickdate = (ImageButton) findViewById(R.id.pickdate);
        
        pickdate.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		try {
	       			// The outcome returns through onActivityResult under REQUEST_CODE.
	       			startActivityForResult (new Intent(cxt,DateSelector.class), REQUEST_CODE);
	       			
	       		} catch (RuntimeException e) {					
	       		}
        	}
        });
		
        oatemp = (Button) findViewById(R.id.oatemp);
        oatemp.setOnClickListener(new View.OnClickListener() {
             public void onClick(View Ver) {
            	 // Each variable button sets current_var to the index set_chart expects and
            	 // redraws; 0 is outdoor temperature.
            	 current_var = 0;
            	 refreshChart();
             }
		});
        
		
        enterCHWT = (Button) findViewById(R.id.enterCHWT);
        enterCHWT.setOnClickListener(new View.OnClickListener() {
             public void onClick(View Ver) {
            	 current_var = 1;
            	 refreshChart();
             }
		});
    
        
        leaveCHWT = (Button) findViewById(R.id.leaveCHWT);
        leaveCHWT.setOnClickListener(new View.OnClickListener() {
             public void onClick(View Ver) {
            	 current_var = 2;
            	 refreshChart();
             }
		});
        
        
        lchwtSP = (Button) findViewById(R.id.lchwtSP);
        lchwtSP.setOnClickListener(new View.OnClickListener() {
             public void onClick(View Ver) {
            	 current_var = 3;
            	 refreshChart();
             }
		});
        
        

        capacity = (Button) findViewById(R.id.capacity);
        capacity.setOnClickListener(new View.OnClickListener() {
             public void onClick(View Ver) {
            	 current_var = 4;
            	 refreshChart();
             }
		});
        
        
        
		 kilowatt = (Button) findViewById(R.id.kilowatt);	    	
	        // The kilowatt variable (index 5) is offered only when is_consumption is set; GONE
	        // also frees its space in the layout.
	        if (Bacnet_GCOP.is_consumption) { //permiso para ver consumo
	        	kilowatt.setVisibility(View.VISIBLE);
	        }
	        else {
	        	kilowatt.setVisibility(View.GONE);
	        }
	        
	        kilowatt.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View Ver) {
	            	 current_var = 5;
	            	 refreshChart();
	             }
			});

	        
        
		 ImageButton backoton = (ImageButton) findViewById(R.id.buttonbackgraphic);
		 backoton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	                     finish();
	             }
	     });
		
        
		// The flag is static and may still be true from an earlier instance whose view is not in
		// this layout, so it is cleared before mounting a new chart.
		graphic_started = false;
		
		// chartSettings styles the renderer that initChart creates, so this order must hold.
		initChart();
		chartSettings();
		first_graph();
		graph_present=true;

	}
	
	void first_graph() {
		
		// If no data is available, no view is mounted and graphic_started stays false, so the next
		// refreshChart tries first_graph again.
		if (Bacnet_GCOP.read_buffer_graph(current_year, current_month, current_day,current_chiller, current_var)) {			
			// Calendar months are zero-based, so the one-based current_month is reduced by one
			// before formatting.
			d1.set(current_year, current_month-1, current_day);
	        Date d = d1.getTime();
	        String da = dateFormat.format(d);
	        SelDate.setText("Date (mm/dd/yyyy): "+da);		
			set_chart(current_var);
			
			try {
				// Builds a time chart over the shared dataset and renderer, with x-axis labels
				// shown as hours and minutes.
				mChart = (GraphicalView) ChartFactory.getTimeChartView(this, mDataset, mRenderer, "HH:mm");
				layout_chart.addView(mChart);
				graphic_started = true;
			} catch (Exception e) {
				Toast.makeText(this,"Problem Mounting Chart", Toast.LENGTH_LONG).show();	
			}
			
		}
		else {
			Toast.makeText(this,"Graphic Trend is not available", Toast.LENGTH_LONG).show();
		}
	}

	void add_spinner() {
					
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, li);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
	}
	
	private void initChart() {
		
		try {
			seriestime = new TimeSeries("GCOP Value");			
			mDataset.addSeries(seriestime);
			// This is a line, and so pass in an XYSeriesRenderer to decide how to render the line
			renderer = new XYSeriesRenderer();
			mRenderer.addSeriesRenderer(renderer);	
		} catch (Exception e) {
			Toast.makeText(this,"Init Chart Problem", Toast.LENGTH_LONG).show();	
		}
	}
	
	public static void refreshChart() {
		// Static so the date result, buttons and spinner can all trigger it; it depends on cxt
		// being the live GraphTrend.
		if (!graphic_started) {
			((GraphTrend) cxt).first_graph();
		}
		else {
			// Once the chart is mounted, set_chart updates the existing renderer and repaint
			// redraws the same view; no second view is added.
			if (Bacnet_GCOP.read_buffer_graph(current_year, current_month, current_day,current_chiller, current_var)) {
				d1.set(current_year, current_month-1, current_day);
		        Date d = d1.getTime();
		        String da = dateFormat.format(d);
		        SelDate.setText("Date (mm/dd/yyyy): "+da);

				((GraphTrend) cxt).set_chart(current_var);
				((GraphTrend) cxt).mChart.repaint();
			}
			else {
				Toast.makeText(cxt,"Graphic Trend is not available", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Only nv 0 to 5 set a title; any other value leaves it empty with temperature units. An nv
	 * past the end of Bacnet_GCOP.maxy throws, which is caught here and shown as a toast.
	 */
	private void set_chart(int nv) {
		try {
			//cambio el name dependiendo de nv
			String titulo = "";
			String units = "Temperature oF";
			if (nv == 0) { titulo = "Outdoor Temperature"; }
			else if (nv == 1) { titulo = "Entering Chiller Water Temperature";	}
			else if (nv == 2) { titulo = "Leaving Chiller Water Temperature";	}
			else if (nv == 3) { titulo = "Leaving CHWT Setpoint";	}
			else if (nv == 4) { titulo = "Chiller Capacity";
				units = "Percent %";
			}
			else if (nv == 5) { titulo = "Chiller Kilowatt";
				units = "Kilowatt (kW)";
			}
						
			mRenderer.setChartTitle(titulo);
			
			// The y range comes per variable from Bacnet_GCOP; only the x maximum is set, so the x
			// minimum is left to the library.
			mRenderer.setYAxisMax(Bacnet_GCOP.maxy[nv]);
			mRenderer.setYAxisMin(Bacnet_GCOP.miny[nv]);
			
			mRenderer.setXAxisMax(Bacnet_GCOP.max_time);
			
			mRenderer.setYTitle(units);
			
		} catch (Exception e) {
			Toast.makeText(cxt,"SetChart Problem", Toast.LENGTH_LONG).show();	
		}
	}
	
	private void chartSettings() {
		
		try {			
			renderer.setColor(Color.parseColor("#008000")); 
			renderer.setLineWidth(5);			
			renderer.setFillBelowLine(true);
			renderer.setFillBelowLineColor(Color.parseColor ("#40008000"));
			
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
			// achartengine reads margins as top, left, bottom, right, giving the left side the
			// most room for the padded y labels.
			mRenderer.setMargins(new int[]{50, 80, 15, 20}); 
			mRenderer.setShowGrid(true);
			
			mRenderer.setGridColor(Color.GRAY);
			mRenderer.setXLabels(10);
			// Panning is allowed along x only, so the time range can be scrolled while the y
			// limits stay fixed.
			mRenderer.setPanEnabled(true,false);
			
			
			mRenderer.setAntialiasing (true);
			
			mRenderer.setXTitle("Time Hour:Minute");
			
			mRenderer.setYLabels(10); 
			
		} catch (Exception e) {
			Toast.makeText(cxt,"Chart Setting Problem", Toast.LENGTH_LONG).show();	
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE:
			{   
				// resultCode is ignored; a redraw happens only when DateSelector left is_ok true.
				if (DateSelector.is_ok) {
					refreshChart();
				}
			};
		}
	}
	
	@Override
	public void onBackPressed() {
		// The system back key only shows a hint; leaving the screen requires the on-screen back
		// button, which calls finish.
		Toast.makeText(this, "Use BACK button to return Main Screen", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// graph_present is true only between onResume and onPause, marking the trend screen as
		// visible.
		graph_present=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		graph_present=true;
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
       	// Spinner positions start at 0 and chillers at 1, so position 0 selects chiller 1.
       	current_chiller = position+1;
       	refreshChart();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
