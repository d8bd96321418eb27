package task;

import android.os.AsyncTask;
import android.util.Log;

import callback.MultiChart;
import finance.ChartHistory;
import model.ApiResponse;

/**
 * Loads chart data off the main thread and hands it to MultiChart.onChartData on the main thread.
 * Code "1": args[1] is the symbol, args[2] the range of the quote screen's buttons (0 1D, 1 5D,
 * 2 1M, 3 6M, 4 1Y, 5 5Y, 6 MAX).
 */
public class ChartDataTask extends AsyncTask<String, Void, ApiResponse> {

    private static final String TAG = ChartDataTask.class.getName();
    private final MultiChart callback;

    public ChartDataTask(MultiChart callback) {
        this.callback = callback;
    }

    @Override
    protected ApiResponse doInBackground(String... args) {
        try {
            switch (args[0]) {
                case "1":
                    int range = Integer.parseInt(args[2]);
                    // ChartHistory's periods match the ranges except 5D, which has its own call.
                    return range == 1 ? ChartHistory.loadFiveDayChart(args[1]) : ChartHistory.loadChartForPeriod(args[1], range);
                default:
                    throw new IllegalArgumentException("Unknown chart code " + args[0]);
            }
        } catch (Exception e) {
            Log.e(TAG, "Chart " + args[0] + " failed: " + e.getMessage(), e);
            return new ApiResponse();
        }
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        callback.onChartData(result);
    }
}
