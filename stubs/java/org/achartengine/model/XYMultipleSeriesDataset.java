// Stand-in for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine chart library): the
// series a chart draws, in the order added.
package org.achartengine.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lacks the library's removeSeries and clear.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new CopyOnWriteArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
