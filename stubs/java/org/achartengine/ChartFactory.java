// Stand-in for org.achartengine.ChartFactory (AChartEngine chart library): builds the chart views
// the app shows (a time line chart and a bar chart), both drawn by GraphicalView.
package org.achartengine;

import android.content.Context;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    /** A line chart whose x values are epoch milliseconds, labelled with the date format given. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String format) {
        check(dataset, renderer);
        return new GraphicalView(context, dataset, renderer, format, false);
    }

    /** A bar chart: one bar per point (side by side when there are several series). */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        check(dataset, renderer);
        // The type is ignored: bars always stand side by side, unlike AChartEngine's STACKED type.
        return new GraphicalView(context, dataset, renderer, null, true);
    }

    private static void check(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("dataset and renderer must have one renderer per series");
        }
    }
}
