// Stand-in for the AChartEngine chart library's org.achartengine.model.XYSeries (achartengine is not served here).
// A titled series of (x, y) points kept in x order, drawn against one of the renderer's scales.
package org.achartengine.model;

import java.util.Map;
import java.util.TreeMap;

public class XYSeries {

    private final String title;
    private final int scaleNumber;
    private final TreeMap<Double, Double> points = new TreeMap<>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    /** A point on an x that is taken already moves right by getPadding() until its x is free. */
    public synchronized void add(double x, double y) {
        while (points.containsKey(x)) {
            x += getPadding();
        }
        points.put(x, y);
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /** The step that separates points added on one x. */
    protected double getPadding() {
        return 0.000000000001;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public String getTitle() {
        return title;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    /** The points in x order. */
    public synchronized Map<Double, Double> getXYMap() {
        return new TreeMap<>(points);
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
