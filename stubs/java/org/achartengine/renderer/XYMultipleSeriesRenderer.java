// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine chart library):
// the chart-wide settings (titles, axis ranges, labels, colours, margins, grid) and one
// XYSeriesRenderer per series.
package org.achartengine.renderer;

import android.graphics.Color;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the chart-wide settings as plain fields that GraphicalView reads on every draw, plus the
 * series renderers in the order added, whose count ChartFactory requires to equal the dataset's
 * series count. getMargins and getXTextLabels hand out copies, so changes reach the chart only
 * through the setters.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private String chartTitle = "", xTitle = "", yTitle = "";
    // NaN means "not set": the chart then uses the data range on that side.
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private float chartTitleTextSize = 15, axisTitleTextSize = 12, labelsTextSize = 10;
    private float yLabelsPadding = 0;
    private int labelsColor = Color.LTGRAY, xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
    private int marginsColor = Color.TRANSPARENT, gridColor = Color.GRAY;
    private boolean applyBackgroundColor, showLegend = true, showGrid, antialiasing = true;
    private int[] margins = {20, 30, 10, 20}; // top, left, bottom, right
    private int xLabels = 5, yLabels = 5;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;
    private double barSpacing = 0;

    public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }

    public void setChartTitle(String t) { chartTitle = t; }
    public void setXTitle(String t) { xTitle = t; }
    public void setYTitle(String t) { yTitle = t; }
    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }
    public void setChartTitleTextSize(float s) { chartTitleTextSize = s; }
    public void setAxisTitleTextSize(float s) { axisTitleTextSize = s; }
    public void setLabelsTextSize(float s) { labelsTextSize = s; }
    public void setYLabelsPadding(float p) { yLabelsPadding = p; }
    public void setLabelsColor(int c) { labelsColor = c; }
    public void setXLabelsColor(int c) { xLabelsColor = c; }
    /** Only one Y scale exists here, so scale is accepted and not used. */
    public void setYLabelsColor(int scale, int c) { yLabelsColor = c; }
    public void setMarginsColor(int c) { marginsColor = c; }
    public void setMargins(int[] m) { margins = m.clone(); }
    public void setApplyBackgroundColor(boolean b) { applyBackgroundColor = b; }
    public void setShowLegend(boolean b) { showLegend = b; }
    public void setShowGrid(boolean b) { showGrid = b; }
    public void setGridColor(int c) { gridColor = c; }
    public void setAntialiasing(boolean b) { antialiasing = b; }
    public void setXLabels(int n) { xLabels = n; }
    public void setYLabels(int n) { yLabels = n; }
    /** Kept as settings only: the stand-in view does not pan or zoom on touch. */
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setBarSpacing(double s) { barSpacing = s; }
    public void addXTextLabel(double x, String text) { synchronized (xTextLabels) { xTextLabels.put(x, text); } }

    public String getChartTitle() { return chartTitle; }
    public String getXTitle() { return xTitle; }
    public String getYTitle() { return yTitle; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public int getLabelsColor() { return labelsColor; }
    public int getXLabelsColor() { return xLabelsColor; }
    public int getYLabelsColor() { return yLabelsColor; }
    public int getMarginsColor() { return marginsColor; }
    public int[] getMargins() { return margins.clone(); }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public boolean isShowLegend() { return showLegend; }
    public boolean isShowGrid() { return showGrid; }
    public int getGridColor() { return gridColor; }
    public boolean isAntialiasing() { return antialiasing; }
    public int getXLabels() { return xLabels; }
    public int getYLabels() { return yLabels; }
    public boolean isPanXEnabled() { return panX; }
    public boolean isPanYEnabled() { return panY; }
    public boolean isZoomXEnabled() { return zoomX; }
    public boolean isZoomYEnabled() { return zoomY; }
    public double getBarSpacing() { return barSpacing; }
    public Map<Double, String> getXTextLabels() { synchronized (xTextLabels) { return new TreeMap<>(xTextLabels); } }
}
