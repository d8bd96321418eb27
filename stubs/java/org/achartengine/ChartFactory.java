// Stand-in for the AChartEngine chart library's org.achartengine.ChartFactory (achartengine is not served here).
// Builds the chart views; only the time chart is used.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /** A chart of the dataset whose X values are times in epoch millis, labelled in dateFormat. */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String dateFormat) {
        return new GraphicalView(context, dataset, renderer, dateFormat);
    }
}
