// Stand-in for the AChartEngine chart library's org.achartengine.GraphicalView (achartengine is not served here).
// Draws a time chart: each series as a line with its fill below it, on its scale's axis ranges (the ranges
// set on the renderer, else the data's), with the grid, the Y labels of each scale and date labels on X.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GraphicalView extends View {

    /**
     * Y labels are always five even steps over the range; AChartEngine takes the count from the
     * renderer and rounds the steps to readable values.
     */
    private static final int Y_LABELS = 5;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String dateFormat;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String dateFormat) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.dateFormat = dateFormat;
    }

    /** {min, max} of a scale's axis: the renderer's ends where set, else the data's of that scale. */
    private double[] range(int scale, boolean xAxis) {
        double min = xAxis ? renderer.getXAxisMin(scale) : renderer.getYAxisMin(scale);
        double max = xAxis ? renderer.getXAxisMax(scale) : renderer.getYAxisMax(scale);
        double dataMin = Double.MAX_VALUE, dataMax = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getScaleNumber() == scale && s.getItemCount() > 0) {
                dataMin = Math.min(dataMin, xAxis ? s.getMinX() : s.getMinY());
                dataMax = Math.max(dataMax, xAxis ? s.getMaxX() : s.getMaxY());
            }
        }
        if (Double.isNaN(min)) {
            min = dataMin;
        }
        if (Double.isNaN(max)) {
            max = dataMax;
        }
        if (!(max > min)) {
            // no data or one value: a unit-wide range around it
            double mid = max == -Double.MAX_VALUE ? 0 : max;
            min = mid - 0.5;
            max = mid + 0.5;
        }
        return new double[] {min, max};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = renderer.getLabelsTextSize();
        float left = textSize * 4, top = textSize, right = getWidth() - textSize * 2, bottom = getHeight() - textSize * 2;
        canvas.drawColor(renderer.getMarginsColor());
        if (right <= left || bottom <= top) {
            return;
        }
        float width = right - left, height = bottom - top;
        paint.setTextSize(textSize);
        paint.setStrokeWidth(1f);

        // grid and Y labels, one column of labels per scale that shows them
        double[] x0 = range(0, true);
        DecimalFormat number = new DecimalFormat("#,##0.##");
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            double[] y = range(scale, false);
            for (int i = 0; i <= Y_LABELS; i++) {
                float py = bottom - height * i / Y_LABELS;
                if (scale == 0 && renderer.isShowGrid()) {
                    // The grid colour is fixed here; AChartEngine's renderer has its own grid
                    // colour setting.
                    paint.setColor(Color.argb(60, 128, 128, 128));
                    canvas.drawLine(left, py, right, py, paint);
                }
                if (Color.alpha(renderer.getYLabelsColor(scale)) != 0) {
                    paint.setColor(renderer.getYLabelsColor(scale));
                    // Scale 0's labels always sit left of the plot and every other scale's sit to
                    // its right, where AChartEngine places each scale by its renderer's axis
                    // alignment.
                    paint.setTextAlign(scale == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    String label = number.format(y[0] + (y[1] - y[0]) * i / Y_LABELS);
                    canvas.drawText(label, scale == 0 ? left - 4 : right + 4, py + textSize / 3, paint);
                }
            }
        }
        SimpleDateFormat dates = new SimpleDateFormat(dateFormat);
        int xLabels = Math.max(1, renderer.getXLabels());
        paint.setTextAlign(Paint.Align.CENTER);
        // X labels fall on exactly xLabels equal divisions, so 5 gives six labels; AChartEngine
        // treats the count as approximate and picks readable times.
        for (int i = 0; i <= xLabels; i++) {
            float px = left + width * i / xLabels;
            if (renderer.isShowGrid()) {
                paint.setColor(Color.argb(60, 128, 128, 128));
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            long time = (long) (x0[0] + (x0[1] - x0[0]) * i / xLabels);
            canvas.drawText(dates.format(new Date(time)), px, bottom + textSize * 1.5f, paint);
        }

        // each series: its fills down to the bottom edge, then its line
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() == 0) {
                continue;
            }
            XYSeriesRenderer r = renderer.getSeriesRendererAt(i);
            double[] x = range(s.getScaleNumber(), true);
            double[] y = range(s.getScaleNumber(), false);
            Path line = new Path();
            float firstX = 0, lastX = 0;
            boolean first = true;
            for (Map.Entry<Double, Double> p : s.getXYMap().entrySet()) {
                float px = (float) (left + (p.getKey() - x[0]) / (x[1] - x[0]) * width);
                float py = (float) (bottom - (p.getValue() - y[0]) / (y[1] - y[0]) * height);
                if (first) {
                    line.moveTo(px, py);
                    firstX = px;
                    first = false;
                } else {
                    line.lineTo(px, py);
                }
                lastX = px;
            }
            for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLine()) {
                Path area = new Path(line);
                area.lineTo(lastX, bottom);
                area.lineTo(firstX, bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();

        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(1f);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
    }
}
