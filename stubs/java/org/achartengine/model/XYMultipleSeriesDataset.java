// Stand-in for the AChartEngine chart library's org.achartengine.model.XYMultipleSeriesDataset (not served here).
// The series of one chart, by index; series i is drawn with the renderer's series renderer i.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(int index, XYSeries s) {
        series.add(index, s);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
