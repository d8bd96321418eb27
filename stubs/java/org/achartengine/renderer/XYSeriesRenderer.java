// Stand-in for the AChartEngine chart library's org.achartengine.renderer.XYSeriesRenderer (not served here).
// How one series is drawn: line colour and width, and the fills under the line.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fills.toArray(new FillOutsideLine[0]);
    }

    /** A fill between the series line and the plot's bottom edge. */
    public static class FillOutsideLine {

        public enum Type {
            /** The whole area under the line, down to the bottom of the plot. */
            BOUNDS_ALL
        }

        private int color = Color.argb(125, 0, 0, 200);

        /** BOUNDS_ALL is the only type here, so the type needs no keeping. */
        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
