package task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import app.ui.attrs.DataCallback;
import finance.ChartHistory;
import finance.CurrencyRates;
import finance.NewsFeeds;
import finance.PortfolioQuotes;
import finance.QuoteDownloader;
import finance.QuoteSearch;
import finance.YahooQuoteSearch;
import finance.StockDividends;
import finance.StockSourceRouter;
import finance.YahooCharts;
import finance.YahooFinanceClient;
import model.ApiResponse;

/**
 * Runs the finance call named by the code in its first argument off the main thread; the other
 * arguments are that call's own. The result comes back on the main thread: an ApiResponse through
 * onDataReceived, a Bitmap (null when the image could not be loaded) through onBitmapLoaded.
 */
public class FetchTask extends AsyncTask<String, Void, Object> {

    private static final String TAG = FetchTask.class.getName();
    private final DataCallback callback;

    public FetchTask(DataCallback callback) {
        this.callback = callback;
    }

    /**
     * One case per code; a new screen adds its code here.
     */
    static Object fetch(String... args) throws IOException {
        switch (args[0]) {
            case "1": // market list of the watch list whose id is args[1]
                return QuoteDownloader.getWatchlistQuotes(args[1]);
            case "2": // quote of one stock
                return QuoteDownloader.getQuote(args[1]);
            case "3": // market summary of a screener id
                return YahooQuoteSearch.fetchScreenerSymbols(args[1]);
            case "4": // holdings valued at their quotes (HoldingActivity); args[1] as PortfolioQuotes.getHoldingsWithValue
                return PortfolioQuotes.getHoldingsWithValue(args[1]);
            case "6": // a holding's trades by stock code
                return PortfolioQuotes.getHoldingsByStockCode(args[1]);
            case "7": // full chart image (ChartActivity); args[2] is the position in chart_dropdown_code
                return YahooCharts.loadChart("3", args[1], args[2]);
            case "8": // recent daily prices (HistoricPriceActivity)
                return ChartHistory.loadDailyHistory(args[1]);
            case "9": // a stock's news; args[2] is the source, "yahoo" or "google"
                return "yahoo".equalsIgnoreCase(args[2]) ? YahooCharts.getYahooNews(args[1]) : NewsFeeds.getStockNews(args[1]);
            case "10": // search by code or name
                return QuoteSearch.search(args[1]);
            case "12": // company profile: summary, website, officers (CompanyInfoActivity, OfficerActivity)
                return YahooFinanceClient.fetchCompanyProfile(args[1]);
            case "13": // dividends
                return StockDividends.getDividends(args[1]);
            case "14": // key statistics
                return YahooFinanceClient.fetchKeyStatistics(args[1]);
            case "15": // income statement; args[2] "1" quarterly, else yearly
                return YahooFinanceClient.fetchIncomeStatement(args[1], args[2]);
            case "16": // balance sheet
                return YahooFinanceClient.fetchBalanceSheet(args[1], args[2]);
            case "17": // cash flow
                return YahooFinanceClient.fetchCashFlow(args[1], args[2]);
            case "19": // general news; args[1] is the feed URL
                return NewsFeeds.getGeneralNews(args[1]);
            case "28": // currency rates against HKD (CurrencyActivity)
                return CurrencyRates.fetchRates();
            case "29": // world indices of a group code (IndexActivity)
                return StockSourceRouter.fetchByType(args[1]);
            default:
                throw new IllegalArgumentException("Unknown fetch code " + args[0]);
        }
    }

    @Override
    protected Object doInBackground(String... args) {
        try {
            return fetch(args);
        } catch (Exception e) {
            // A failed call hands the screen an empty response, so it shows its no-data text.
            Log.e(TAG, "Fetch " + args[0] + " failed: " + e.getMessage(), e);
            return new ApiResponse();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ApiResponse) {
            callback.onDataReceived((ApiResponse) result);
        } else {
            callback.onBitmapLoaded((Bitmap) result);
        }
    }
}
