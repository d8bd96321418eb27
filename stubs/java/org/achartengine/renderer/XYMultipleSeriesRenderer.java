// Stand-in for the AChartEngine chart library's org.achartengine.renderer.XYMultipleSeriesRenderer
// (achartengine is not served here). The chart's settings: a series renderer per series, and per scale
// the axis ranges (unset ones follow the data) and Y label colour. The stand-in chart neither pans,
// zooms, draws titles nor a legend, so those settings are only kept.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final double[] minX, maxX, minY, maxY;
    private final int[] yLabelsColor;
    private int marginsColor = Color.BLACK;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private float labelsTextSize = 10f;
    private int xLabels = 5;
    private boolean showGrid, showLegend = true, panEnabled = true, inScroll;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        minX = unset(scaleNumber);
        maxX = unset(scaleNumber);
        minY = unset(scaleNumber);
        maxY = unset(scaleNumber);
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.LTGRAY);
    }

    private static double[] unset(int scales) {
        double[] values = new double[scales];
        Arrays.fill(values, Double.NaN);
        return values;
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        renderers.add(index, renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getScalesCount() {
        return minX.length;
    }

    public void setXAxisMin(double min, int scale) {
        minX[scale] = min;
    }

    public void setXAxisMax(double max, int scale) {
        maxX[scale] = max;
    }

    public void setYAxisMin(double min, int scale) {
        minY[scale] = min;
    }

    public void setYAxisMax(double max, int scale) {
        maxY[scale] = max;
    }

    /** NaN when the range end was not set and follows the data. */
    public double getXAxisMin(int scale) {
        return minX[scale];
    }

    public double getXAxisMax(int scale) {
        return maxX[scale];
    }

    public double getYAxisMin(int scale) {
        return minY[scale];
    }

    public double getYAxisMax(int scale) {
        return maxY[scale];
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    /** The colour of the chart and axis titles, which the stand-in does not draw. */
    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor[scale] = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor[scale];
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    /** About how many labels the X axis gets. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panEnabled = enabledX || enabledY;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }
}
