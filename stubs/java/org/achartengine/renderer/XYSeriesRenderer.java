// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine chart library): how one
// series is drawn (colour, line width, filled points or bars, fill below the line).
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillPoints;
    private boolean fillBelowLine;
    private int fillBelowLineColor = Color.argb(64, 0, 0, 255);

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setFillPoints(boolean fill) { this.fillPoints = fill; }
    public void setFillBelowLine(boolean fill) { this.fillBelowLine = fill; }
    public void setFillBelowLineColor(int color) { this.fillBelowLineColor = color; }

    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public boolean isFillPoints() { return fillPoints; }
    public boolean isFillBelowLine() { return fillBelowLine; }
    public int getFillBelowLineColor() { return fillBelowLineColor; }
}
