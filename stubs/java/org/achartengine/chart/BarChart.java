// Stand-in for org.achartengine.chart.BarChart (AChartEngine chart library): only the Type enum
// the app passes to ChartFactory.getBarChartView; the drawing is in GraphicalView.
package org.achartengine.chart;

public class BarChart {
    public enum Type {
        /**
         * The library also has STACKED.
         */
        DEFAULT
    }
}
