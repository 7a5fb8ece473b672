// Stand-in for org.achartengine.GraphicalView (AChartEngine chart library): the View that draws
// the dataset with the renderer's settings, as a line (time) chart or a bar chart.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws the chart itself in onDraw: it snapshots each series, fits the axis ranges to the data
 * unless the renderer fixes them, lays out margins and labels, then draws lines or bars clipped to
 * the plot area and a legend on top. The px and py helpers map data values to pixels with the
 * bounds onDraw sets first, so they hold only during a draw. It ignores touch, unlike
 * AChartEngine's view, which pans and zooms when the renderer enables it.
 */
public class GraphicalView extends View {
    private static final int PLOT_BACKGROUND = Color.WHITE;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String timeFormat; // x labels as dates when set, as numbers when null
    private final boolean bars;
    private final Paint paint = new Paint();
    private float left, top, right, bottom;
    private double x0, x1, y0, y1;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String timeFormat, boolean bars) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.timeFormat = timeFormat;
        this.bars = bars;
    }

    /** Redraws with the current data and settings; may be called from any thread. */
    public void repaint() {
        if (Looper.myLooper() == Looper.getMainLooper()) invalidate(); else postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        int n = Math.min(dataset.getSeriesCount(), r.getSeriesRendererCount());
        double[][][] data = new double[n][][];
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            data[i] = dataset.getSeriesAt(i).toArray();
            for (double[] p : data[i]) {
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
            }
        }
        if (minX > maxX) { minX = 0; maxX = 1; minY = 0; maxY = 1; } // no points at all
        if (bars) { minX -= 0.5; maxX += 0.5; minY = Math.min(minY, 0); maxY = Math.max(maxY, 0); }
        x0 = Double.isNaN(r.getXAxisMin()) ? minX : r.getXAxisMin();
        x1 = Double.isNaN(r.getXAxisMax()) ? maxX : r.getXAxisMax();
        y0 = Double.isNaN(r.getYAxisMin()) ? minY : r.getYAxisMin();
        y1 = Double.isNaN(r.getYAxisMax()) ? maxY : r.getYAxisMax();
        if (!(x1 > x0)) x1 = x0 + 1;
        if (!(y1 > y0)) y1 = y0 + 1;

        // Margins are top, left, bottom, right; x labels and x title go below the bottom margin.
        int[] m = r.getMargins();
        float labelSize = r.getLabelsTextSize(), axisSize = r.getAxisTitleTextSize();
        left = m[1];
        top = m[0];
        right = getWidth() - m[3];
        bottom = getHeight() - m[2] - labelSize - 4 - (r.getXTitle().isEmpty() ? 0 : axisSize + 4);
        if (right <= left || bottom <= top) return;

        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        canvas.drawColor(r.getMarginsColor());
        if (r.isApplyBackgroundColor()) {
            // Always white in this stub, where AChartEngine fills the plot with the renderer's
            // background colour; this stub renderer has no setting for that colour.
            paint.setColor(PLOT_BACKGROUND);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawAxesAndLabels(canvas, r);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < n; i++) {
            XYSeriesRenderer sr = r.getSeriesRendererAt(i);
            if (bars) drawBars(canvas, data[i], sr, i, n, r.getBarSpacing()); else drawLine(canvas, data[i], sr);
        }
        canvas.restore();

        // The legend here is only each series title, right-aligned in its colour inside the plot's
        // top edge, whereas AChartEngine draws its legend below the chart with a colour mark
        // beside each title.
        if (r.isShowLegend()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < n; i++) {
                paint.setColor(r.getSeriesRendererAt(i).getColor());
                canvas.drawText(dataset.getSeriesAt(i).getTitle(), right - 4, top + (i + 1) * (labelSize + 2), paint);
            }
        }
    }

    private float px(double x) { return (float) (left + (x - x0) / (x1 - x0) * (right - left)); }
    private float py(double y) { return (float) (bottom - (y - y0) / (y1 - y0) * (bottom - top)); }

    private void drawAxesAndLabels(Canvas canvas, XYMultipleSeriesRenderer r) {
        float labelSize = r.getLabelsTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(labelSize);
        // Y labels, right-aligned at the padding's distance from the axis, with grid lines.
        int ny = Math.max(1, r.getYLabels());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int k = 0; k <= ny; k++) {
            double v = y0 + (y1 - y0) * k / ny;
            float y = py(v);
            if (r.isShowGrid()) { paint.setColor(r.getGridColor()); canvas.drawLine(left, y, right, y, paint); }
            paint.setColor(r.getYLabelsColor());
            canvas.drawText(number(v), left - Math.max(4, r.getYLabelsPadding()), y + labelSize / 3, paint);
        }
        // X labels: the text labels when any were added, else evenly spaced values.
        paint.setTextAlign(Paint.Align.CENTER);
        Map<Double, String> texts = r.getXTextLabels();
        int nx = Math.max(1, r.getXLabels());
        int count = texts.isEmpty() ? nx + 1 : texts.size();
        Double[] xs = texts.keySet().toArray(new Double[0]);
        for (int k = 0; k < count; k++) {
            double v = texts.isEmpty() ? x0 + (x1 - x0) * k / nx : xs[k];
            if (v < x0 || v > x1) continue;
            float x = px(v);
            if (r.isShowGrid()) { paint.setColor(r.getGridColor()); canvas.drawLine(x, top, x, bottom, paint); }
            String text = !texts.isEmpty() ? texts.get(v)
                    : timeFormat != null ? new SimpleDateFormat(timeFormat, Locale.US).format(new Date((long) v))
                    : number(v);
            paint.setColor(r.getXLabelsColor());
            canvas.drawText(text, x, bottom + labelSize + 2, paint);
        }
        // Axes and titles.
        paint.setColor(r.getLabelsColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setTextSize(r.getChartTitleTextSize());
        canvas.drawText(r.getChartTitle(), (left + right) / 2, Math.max(top / 2 + r.getChartTitleTextSize() / 3, r.getChartTitleTextSize()), paint);
        paint.setTextSize(r.getAxisTitleTextSize());
        canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + labelSize + 6 + r.getAxisTitleTextSize(), paint);
        canvas.save();
        canvas.rotate(-90, r.getAxisTitleTextSize(), (top + bottom) / 2);
        canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), (top + bottom) / 2, paint);
        canvas.restore();
    }

    private void drawLine(Canvas canvas, double[][] pts, XYSeriesRenderer sr) {
        if (pts.length == 0) return;
        Path line = new Path();
        for (int j = 0; j < pts.length; j++) {
            if (j == 0) line.moveTo(px(pts[j][0]), py(pts[j][1])); else line.lineTo(px(pts[j][0]), py(pts[j][1]));
        }
        if (sr.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(px(pts[pts.length - 1][0]), bottom);
            fill.lineTo(px(pts[0][0]), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr.getFillBelowLineColor());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sr.getLineWidth());
        paint.setColor(sr.getColor());
        canvas.drawPath(line, paint);
        if (sr.isFillPoints()) {
            paint.setStyle(Paint.Style.FILL);
            for (double[] p : pts) canvas.drawCircle(px(p[0]), py(p[1]), sr.getLineWidth() + 1, paint);
        }
    }

    /** Bars from the zero line (or the nearest axis edge) to each value; filled when fillPoints is set. */
    private void drawBars(Canvas canvas, double[][] pts, XYSeriesRenderer sr, int index, int count, double spacing) {
        float slot = (float) ((right - left) / (x1 - x0));
        float width = (float) (slot / (1 + Math.max(0, spacing)));
        float each = width / count;
        float base = py(Math.max(y0, Math.min(y1, 0)));
        paint.setColor(sr.getColor());
        paint.setStrokeWidth(sr.getLineWidth());
        paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        for (double[] p : pts) {
            float x = px(p[0]) - width / 2 + index * each;
            float y = py(p[1]);
            canvas.drawRect(x, Math.min(base, y), x + each, Math.max(base, y), paint);
        }
    }

    private static String number(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : String.format(Locale.US, "%.1f", v);
    }
}
