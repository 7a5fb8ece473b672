// Stand-in for org.achartengine.model.XYSeries (AChartEngine chart library): a titled list of
// (x, y) points, kept in the order added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    public synchronized void clear() {
        points.clear();
    }

    public String getTitle() {
        return title;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    /** A copy of the points as {x, y} pairs, for drawing while another thread may add. */
    public synchronized double[][] toArray() {
        // The library's XYSeries has no toArray method.
        return points.toArray(new double[0][]);
    }
}
