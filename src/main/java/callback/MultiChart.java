package callback;

import model.ApiResponse;

/**
 * Receives the chart data that task.ChartDataTask loads, on the main thread.
 */
public interface MultiChart {

    void onChartData(ApiResponse response);
}
