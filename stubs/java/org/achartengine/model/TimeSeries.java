// Stand-in for org.achartengine.model.TimeSeries (AChartEngine chart library): an XYSeries whose
// x values are dates, stored as epoch milliseconds.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add((double) x.getTime(), y);
    }
}
