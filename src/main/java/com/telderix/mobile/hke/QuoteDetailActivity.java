/*
 * Shows one quote: onCreate reads the code, number and where extras, sets up the toolbar, banner
 * ad, swipe refresh and range buttons, then refreshData starts a FetchTask for the quote and a
 * ChartDataTask for the chart. The tasks call back into onDataReceived, which fills the text
 * fields and tints the screen by the sign of the change, and onChartData, which draws prices and
 * volumes as a two-scale time chart. The chartRange field is shared state: onClick sets it,
 * loadChart sends it with the request, and plotChart and getDateFormat read it again when the
 * reply is drawn. Menu actions open other screens for the loaded quote's symbol, and the favourite
 * action toggles the watchlist through PortfolioManager.
 */
package com.telderix.mobile.hke;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import app.ui.attrs.DataCallback;
import callback.MultiChart;

import storage.PortfolioManager;

import model.ApiResponse;
import model.Quote;

import task.ChartDataTask;
import task.FetchTask;

import app.common.FormatUtils;

/**
 * Acts as its own listener for the data and chart tasks, the swipe gesture and every button, so
 * all of those callbacks arrive here.
 */
public class QuoteDetailActivity extends AppCompatActivity implements DataCallback, MultiChart, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = QuoteDetailActivity.class.getName();

    /**
     * Series whose x values are epoch milliseconds, so the time chart can place each point by its
     * Date.
     */
    private class ChartSeries extends XYSeries {

        public ChartSeries(String title, int i) {
            super(title, i);
        }

        @Override
        protected double getPadding() {
            return 1.0;
        }

        /**
         * Stores date.getTime() as x; a null date throws here, and plotChart catches that and
         * skips the point.
         */
        public synchronized void addPoint(Date date, double value) {
            super.add(date.getTime(), value);
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private Toolbar toolbar;
    private FirebaseAnalytics analytics;
    /**
     * code titles the toolbar, keys both fetches and looks up the watchlist; number is only passed
     * on to ChartActivity, which is not opened while it is null.
     */
    private String code, number;
    /**
     * Null until onDataReceived gets a non-empty list; the add button and the menu do nothing
     * while it is null.
     */
    private Quote quote;
    /**
     * turnover fills the view whose id ends in avg_volume and amplitude the one ending in eps, as
     * bound in bindViews.
     */
    private TextView companyName, openPrice, prevClosePrice, lastPrice, change, changePercent, volume, turnover,
            dayHigh, dayLow, yearHigh, yearLow, marketCap, peRatio, amplitude, lastTradedTime;
    private LinearLayout chartLayout;
    private ProgressBar progressBar;
    private Button button1D, button1M, button6M, button1Y, button5Y, button5D, buttonMax, buttonChart;
    private FloatingActionButton addFab;
    private RelativeLayout detailPanel;
    /**
     * Set in onCreateOptionsMenu; until then updateFavouriteIcon returns without doing anything.
     */
    private Menu menu;
    /**
     * Holds 0 to 6 as set by the range buttons, where 0 is the 1D button and 6 the MAX button.
     */
    private int chartRange = 0;
    /**
     * Reloaded from the watchlist each time updateFavouriteIcon runs, and flipped before the
     * watchlist is written on toggle.
     */
    private boolean favourite = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True only when the where extra is exactly "p"; a null or any other value leaves it false.
     */
    private boolean fromPortfolio = false;
    private String where;

    /**
     * Keyed by chartRange: 0 gives "HH:mm", 1 and 2 give "dd MMM", 3 and 4 give "MMM, yy", and any
     * other value, 5 included, gives "yyyy". Placing default before case 0 does not change
     * matching.
     */
    private String getDateFormat() {
        switch (chartRange) {
            case 1:
            case 2:
                return "dd MMM";
            case 3:
            case 4:
                return "MMM, yy";
            default:
                return "yyyy";
            case 0:
                return "HH:mm";
        }
    }

    /**
     * Parses quote.change and returns 0.0 if that fails, e.g. null, or text such as "1,234.5" that
     * Double.valueOf rejects; showQuote then treats the quote as unchanged.
     */
    private double getChange() {
        double t = 0.0D;
        try {
            t = Double.valueOf(quote.change);
        } catch (Exception ex) {
        }

        return t;
    }

    /**
     * Runs when a chart reply arrives. Prices go on y scale 0 and volumes on scale 1, and each
     * scale has its own axis range, so both series share the plot area without volumes flattening
     * the price line.
     */
    private void plotChart(ApiResponse response) {
        // The second argument is the y scale index, which must match the renderer indexes set
        // below.
        ChartSeries pSeries = new ChartSeries("", 0);
        ChartSeries vSeries = new ChartSeries("", 1);

        Quote q = response.stock;
        List<Float> prices = q.chartPrices;
        List<Float> volumes = q.chartVolumes;
        List<Date> dates = q.chartTimes;
        // Loops over prices; a missing index or null entry in dates, prices or volumes throws and
        // skips that point. Because the price is added before the volume, a point missing only its
        // volume still gets its price point.
        for (int i = 0; i < prices.size(); i++) {
            try {
                Date date = dates.get(i);
                pSeries.addPoint(date, prices.get(i));
                vSeries.addPoint(date, volumes.get(i));
            } catch (Throwable e) {
            }
        }

        // Keeps the calendar day of the timestamp from getMaxX() and pins it to 16:05:00.000 local time.
        // It is used only for the one-day range below.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date((long) pSeries.getMaxX()));
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 5);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Pads the price axis by one fifth of the price range on each side, e.g. prices 10 to 15
        // give a diff of 1 and an axis of 9 to 16. If every price is equal the diff is 0 and no
        // padding is added.
        double diff = (pSeries.getMaxY() - pSeries.getMinY()) / 5.0D;
        double maxY = pSeries.getMaxY() + diff;
        double minY = pSeries.getMinY() - diff;
        // Makes the volume axis eight times the peak volume, so the tallest volume reaches one
        // eighth of the plot height, e.g. a peak of 2,000,000 sets the top at 16,000,000.
        double maxVolume = 8.0D * vSeries.getMaxY();

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Dataset indexes 0 and 1 pair with the renderers added at the same indexes below.
        dataset.addSeries(0, pSeries);
        dataset.addSeries(1, vSeries);

        XYSeriesRenderer priceRenderer = new XYSeriesRenderer();
        priceRenderer.setLineWidth(1.0f);
        priceRenderer.setColor(Color.DKGRAY);
        XYSeriesRenderer.FillOutsideLine fillOutside = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        // The price fill is lighter or darker by dark mode so it stays visible on either
        // background.
        fillOutside.setColor(Color.parseColor(FormatUtils.isDarkMode() ? "#757575" : "#C2CBCE"));
        priceRenderer.addFillOutsideLine(fillOutside);

        XYSeriesRenderer volumeRenderer = new XYSeriesRenderer();
        volumeRenderer.setColor(Color.DKGRAY);
        XYSeriesRenderer.FillOutsideLine fillOutside2 = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillOutside2.setColor(Color.parseColor("#9D9D93"));
        volumeRenderer.addFillOutsideLine(fillOutside2);
        volumeRenderer.setLineWidth(2.0f);

        // Built for two y scales, matching the two series' scale indexes.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        renderer.addSeriesRenderer(0, priceRenderer);
        renderer.addSeriesRenderer(1, volumeRenderer);
        // Alpha 0 makes the margins fully transparent; the red channel has no effect.
        renderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));

        int labelColor = FormatUtils.isDarkMode() ? Color.WHITE : Color.BLACK;
        renderer.setPanEnabled(false, false);
        renderer.setAxesColor(labelColor);
        renderer.setLabelsColor(labelColor);
        renderer.setXLabelsColor(labelColor);
        renderer.setYLabelsColor(0, labelColor);
        // Hides the volume scale's labels so only price labels appear on the y axis.
        renderer.setYLabelsColor(1, Color.TRANSPARENT);
        renderer.setLabelsTextSize(FormatUtils.spToPx(11));

        renderer.setXLabels(6);

        renderer.setYAxisMax(maxY, 0);
        renderer.setYAxisMin(minY, 0);

        renderer.setYAxisMax(maxVolume, 1);
        renderer.setYAxisMin(0.0D, 1);

        renderer.setShowGrid(true);
        renderer.setShowLegend(false);

        // Only the one-day range pins the x axis end, so an intraday series that stops before
        // 16:05 leaves empty space up to that time; other ranges use the data's own bounds.
        if (chartRange == 0) {
            renderer.setXAxisMax(cal.getTimeInMillis(), 0);
            renderer.setXAxisMax(cal.getTimeInMillis(), 1);
        }

        renderer.setInScroll(true);

        // The date pattern is taken from chartRange now, not when the request was sent, so if
        // another range was tapped meanwhile the labels follow the newer range.
        GraphicalView chart = ChartFactory.getTimeChartView(this, dataset, renderer, getDateFormat());

        // Hides the spinner that loadChart shows.
        progressBar.setVisibility(View.INVISIBLE);

        // Replaces any earlier chart so only the latest reply is shown.
        chartLayout.removeAllViews();
        chartLayout.addView(chart);
    }

    /**
     * Starts a chart fetch for the current chartRange; the reply comes back through onChartData.
     * Earlier fetches are not cancelled, so after quick taps each reply is drawn as it arrives and
     * the last one to finish stays on screen.
     */
    public void loadChart() {
        progressBar.setVisibility(View.VISIBLE);
        new ChartDataTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1", code, chartRange + "");
    }

    @Override
    public void onBitmapLoaded(Bitmap bm) {
    }

    @Override
    public void onChartData(ApiResponse response) {
        plotChart(response);
    }

    @Override
    public void onRefresh() {
        // A swipe reruns both the quote and the chart fetch.
        refreshData();
    }

    /**
     * Reads the watchlist state for code into favourite and shows the matching star, so the flag
     * and icon follow what is stored rather than what was toggled.
     */
    private void updateFavouriteIcon() {
        if (menu != null) {
            MenuItem favouriteMenu = menu.findItem(R.id.action_favourite);
            if (favouriteMenu != null) {
                PortfolioManager manager = new PortfolioManager(this);
                favourite = manager.isInWatchlist(code);
                favouriteMenu.setIcon(ContextCompat.getDrawable(this,
                        favourite ? R.drawable.btn_rating_star_on_mtrl_alpha : R.drawable.btn_rating_star_off_normal_holo_light));
            }
        }
    }

    /**
     * Paints all eight buttons, the chart button included, in the neutral colours; onClick then
     * marks the chosen range button black with white text.
     */
    private void updateChartButtons() {
        int buttonColor = Color.parseColor(FormatUtils.isDarkMode() ? "#555555" : "#F1F3FB");
        int textColor = ContextCompat.getColor(this, android.R.color.darker_gray);

        button1D.setBackgroundColor(buttonColor);
        button1M.setBackgroundColor(buttonColor);
        button6M.setBackgroundColor(buttonColor);
        button1Y.setBackgroundColor(buttonColor);
        button5Y.setBackgroundColor(buttonColor);
        button5D.setBackgroundColor(buttonColor);
        buttonMax.setBackgroundColor(buttonColor);
        buttonChart.setBackgroundColor(buttonColor);

        button1D.setTextColor(textColor);
        button1M.setTextColor(textColor);
        button6M.setTextColor(textColor);
        button1Y.setTextColor(textColor);
        button5Y.setTextColor(textColor);
        button5D.setTextColor(textColor);
        buttonMax.setTextColor(textColor);
        buttonChart.setTextColor(textColor);
    }

    @Override
    public void onClick(View view) {
        // Range buttons end by calling loadChart; the add and chart buttons return early so they
        // never reload the chart.
        int id = view.getId();
        // every click except the chart and add buttons resets the range buttons first
        if (id != R.id.quote_detail_btn_chart_T && id != R.id.quote_detail_fab_add) {
            updateChartButtons();
        }

        switch (id) {
            // Passes the loaded quote's price, name and symbol to AddTrxActivity; does nothing
            // until a quote has arrived.
            case R.id.quote_detail_fab_add:
                if (quote != null) {
                    Intent addTrxIntent = new Intent(this, AddTrxActivity.class);
                    addTrxIntent.putExtra("price", quote.price);
                    addTrxIntent.putExtra("name", quote.name);
                    addTrxIntent.putExtra("number", quote.symbol);

                    startActivity(addTrxIntent);
                }
                return;
            // Opens ChartActivity with number and code, only when the number extra was supplied.
            case R.id.quote_detail_btn_chart_T:
                if (number != null) {
                    analytics.logEvent("add_trx_from_quote", null);
                    Intent intent = new Intent(this, ChartActivity.class);
                    intent.putExtra("stock", number);
                    intent.putExtra("code", code);
                    startActivity(intent);
                }
                return;
            case R.id.quote_detail_btn_chart_MAX:
                analytics.logEvent("view_chart_5Y", null);
                // 6 is the MAX range; getDateFormat falls to its default "yyyy" for it.
                chartRange = 6;
                buttonMax.setBackgroundColor(Color.BLACK);
                buttonMax.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_5Y:
                analytics.logEvent("view_chart_5Y", null);
                chartRange = 5;
                button5Y.setBackgroundColor(Color.BLACK);
                button5Y.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_1Y:
                analytics.logEvent("view_chart_1Y", null);
                chartRange = 4;
                button1Y.setBackgroundColor(Color.BLACK);
                button1Y.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_6M:
                analytics.logEvent("view_chart_6M", null);
                chartRange = 3;
                button6M.setBackgroundColor(Color.BLACK);
                button6M.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_1M:
                analytics.logEvent("view_chart_1M", null);
                chartRange = 2;
                button1M.setBackgroundColor(Color.BLACK);
                button1M.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_5D:
                analytics.logEvent("view_chart_5D", null);
                chartRange = 1;
                button5D.setBackgroundColor(Color.BLACK);
                button5D.setTextColor(Color.WHITE);
                break;
            case R.id.quote_detail_btn_chart_1D:
                analytics.logEvent("view_chart_1D", null);
                chartRange = 0;
                button1D.setBackgroundColor(Color.BLACK);
                button1D.setTextColor(Color.WHITE);
                break;
            // Any other view id keeps the current range and still reloads the chart.
            default:
                break;
        }

        loadChart();
    }

    private void setStatusBarColor(int color) {
        // Status bar colour needs API 21 or later, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        Window window = getWindow();
        // The window must draw the system bar background and must not have a translucent status
        // bar, or setStatusBarColor has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(color);
    }

    /**
     * Must run before any task reply, since showQuote and plotChart write to these views; onCreate
     * calls it just before refreshData.
     */
    private void bindViews() {
        detailPanel = findViewById(R.id.quote_detail_panel);

        companyName = findViewById(R.id.quote_detail_text_company_name);
        lastTradedTime = findViewById(R.id.quote_detail_text_last_traded_time);

        openPrice = findViewById(R.id.quote_detail_text_open);
        prevClosePrice = findViewById(R.id.quote_detail_text_prv_close);
        lastPrice = findViewById(R.id.quote_detail_text_last);
        change = findViewById(R.id.quote_detail_text_change);
        changePercent = findViewById(R.id.quote_detail_text_change_percent);

        volume = findViewById(R.id.quote_detail_text_volume);
        turnover = findViewById(R.id.quote_detail_text_avg_volume);

        dayHigh = findViewById(R.id.quote_detail_text_day_high);
        dayLow = findViewById(R.id.quote_detail_text_day_low);
        yearHigh = findViewById(R.id.quote_detail_text_year_high);
        yearLow = findViewById(R.id.quote_detail_text_year_low);

        marketCap = findViewById(R.id.quote_detail_text_mrkt_cap);
        peRatio = findViewById(R.id.quote_detail_text_pe);
        amplitude = findViewById(R.id.quote_detail_text_eps);

        chartLayout = findViewById(R.id.quote_detail_chart_layout);
        progressBar = findViewById(R.id.quote_detail_progress_bar);
    }

    private void showQuote() {
        companyName.setText(quote.name);
        // The quotes feed gives the date within time and leaves date unset.
        lastTradedTime.setText((quote.date == null ? "" : quote.date + " - ") + (quote.time == null ? "" : quote.time));

        openPrice.setText(quote.open);
        prevClosePrice.setText(quote.previousClose);
        lastPrice.setText(quote.price);
        change.setText(quote.change);
        changePercent.setText(quote.changePercent);

        volume.setText(quote.volume);
        turnover.setText(quote.turnover);

        dayHigh.setText(quote.high);
        dayLow.setText(quote.low);
        yearHigh.setText(quote.yearHigh);
        yearLow.setText(quote.yearLow);

        marketCap.setText(quote.marketCap);
        peRatio.setText(quote.peRatio);
        amplitude.setText(quote.amplitude);

        // A positive change picks green, a negative one red, and zero or an unparseable value
        // keeps orange.
        double changeValue = getChange();
        int mainColor = ContextCompat.getColor(this, R.color.price_orange);
        int darkColor = ContextCompat.getColor(this, R.color.price_orange_dark);
        if (changeValue > 0) {
            mainColor = ContextCompat.getColor(this, R.color.price_green);
            darkColor = ContextCompat.getColor(this, R.color.price_green_dark);
        } else if (changeValue < 0) {
            mainColor = ContextCompat.getColor(this, R.color.price_red);
            darkColor = ContextCompat.getColor(this, R.color.price_red_dark);
        }

        // The panel and toolbar take the main shade and the status bar the dark shade of the same
        // colour.
        detailPanel.setBackgroundColor(mainColor);
        toolbar.setBackgroundColor(mainColor);
        setStatusBarColor(darkColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_detail);

        // Needs extras on the starting Intent; with none, bundle is null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        code = bundle.getString("code");
        number = bundle.getString("number");
        where = bundle.getString("where");


        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(code);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Grey toolbar and, further down, a grey status bar are shown until the first quote sets
        // the colour by its change.
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#9E9E9E"));
        getSupportActionBar().setBackgroundDrawable(cd);

        // Replaces the stock held in MyApplication.getAppData() with an empty Quote each time this
        // screen is created.
        MyApplication.getAppData().stock = new Quote();

        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        BaseAdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_id));
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad size is set before loadAd, which the ads library needs before loading.
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);
        FormatUtils.disablePermanentMenuKey(this);

        fromPortfolio = false;
        if ("p".equals(where)) {
            fromPortfolio = true;
        }

        refreshLayout = findViewById(R.id.swipe_container_quote_detail);
        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark);
        // Swipe gestures go to onRefresh, which calls refreshData.
        refreshLayout.setOnRefreshListener(this);

        // The spinner starts 200 px above the container and comes to rest 16 px below its top.
        refreshLayout.setProgressViewOffset(false, -200, 16);

        addFab = findViewById(R.id.quote_detail_fab_add);

        button1D = findViewById(R.id.quote_detail_btn_chart_1D);
        button5D = findViewById(R.id.quote_detail_btn_chart_5D);
        button1M = findViewById(R.id.quote_detail_btn_chart_1M);
        button6M = findViewById(R.id.quote_detail_btn_chart_6M);
        button1Y = findViewById(R.id.quote_detail_btn_chart_1Y);
        button5Y = findViewById(R.id.quote_detail_btn_chart_5Y);
        buttonMax = findViewById(R.id.quote_detail_btn_chart_MAX);
        buttonChart = findViewById(R.id.quote_detail_btn_chart_T);

        addFab.setOnClickListener(this);
        button1D.setOnClickListener(this);
        button1M.setOnClickListener(this);
        button6M.setOnClickListener(this);
        button1Y.setOnClickListener(this);
        button5Y.setOnClickListener(this);
        button5D.setOnClickListener(this);
        buttonMax.setOnClickListener(this);
        buttonChart.setOnClickListener(this);

        setStatusBarColor(ContextCompat.getColor(this, R.color.price_grey_dark));

        bindViews();
        // Runs after bindViews so the views exist when the task replies arrive.
        refreshData();

        Bundle bundle2 = new Bundle();
        // Logs the screen view with the category "quote_detail".
        bundle2.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "quote_detail");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle2);
    }

    /**
     * Both fetches use the current chartRange. The swipe spinner is stopped only in onDataReceived,
     * whatever the chart task does.
     */
    public void refreshData() {
        refreshLayout.setRefreshing(true);
        new FetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "2", code);
        // Unlike loadChart, this chart fetch does not show progressBar.
        new ChartDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1", code, chartRange + "");
    }

    @Override
    public void onDataReceived(ApiResponse result) {
        // Only the first row is used; an empty list keeps the earlier quote and display but still
        // stops the spinner.
        List<Quote> rows = result.quotes;
        if (rows.size() > 0) {
            quote = rows.get(0);
            showQuote();
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Kept so updateFavouriteIcon can find the favourite item later.
        menu = m;
        getMenuInflater().inflate(R.menu.quote_detail, menu);
        // Sets the star from stored state as soon as the menu exists.
        updateFavouriteIcon();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the first quote arrives, every item but Up is consumed with no action.
        if (quote == null && item.getItemId() != android.R.id.home) {
            return true;
        }

        Intent i;
        // Each item opens another screen for the loaded quote's symbol and name; the statement
        // type codes 15, 16 and 17 go with the income, balance sheet and cash flow items.
        switch (item.getItemId()) {
            case R.id.action_income_statement:
                i = new Intent(this, StatementActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                i.putExtra("type", "15"); // income statement
                startActivity(i);
                return true;
            case R.id.action_balance_sheet:
                i = new Intent(this, StatementActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                i.putExtra("type", "16");
                startActivity(i);
                return true;
            case R.id.action_cash_flow:
                i = new Intent(this, StatementActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                i.putExtra("type", "17");
                startActivity(i);
                return true;
            case R.id.action_headlines:
                i = new Intent(this, HeadlineActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                i.putExtra("source", "yahoo");
                startActivity(i);
                return true;
            // Same screen as the item above; only the source extra differs.
            case R.id.action_google_headlines:
                i = new Intent(this, HeadlineActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                i.putExtra("source", "google");
                startActivity(i);
                return true;
            case R.id.action_favourite:
                if (quote != null) {
                    // Flips the flag first, then adds or removes the symbol, both keyed by its
                    // toHkSymbol form.
                    favourite = !favourite;
                    PortfolioManager db = new PortfolioManager(this);
                    String msg;
                    if (favourite) {
                        db.addToWatchlist(FormatUtils.toHkSymbol(quote.symbol), quote.name);
                        msg = " added to Watchlist";
                    } else {
                        db.removeFromWatchlist(FormatUtils.toHkSymbol(quote.symbol));
                        msg = " removed from Watchlist";
                    }

                    // Set after either an add or a removal.
                    MyApplication.pendingSync = true;
                    // Rereads the stored state, so the flag and icon match the watchlist after the
                    // write.
                    updateFavouriteIcon();

                    Toast.makeText(QuoteDetailActivity.this, quote.name + msg, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_recent_price:
                i = new Intent(this, HistoricPriceActivity.class);
                // This item passes the symbol in its toHkSymbol form; the other items pass
                // quote.symbol unchanged.
                i.putExtra("stock", FormatUtils.toHkSymbol(quote.symbol));
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            case R.id.action_dividends:
                i = new Intent(this, DividendActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            case R.id.action_company_info:
                i = new Intent(this, CompanyInfoActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            case R.id.action_note:
                i = new Intent(this, NoteActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            case R.id.action_officers:
                i = new Intent(this, OfficerActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            case R.id.action_financial_statistics:
                i = new Intent(this, FinStatisticActivity.class);
                i.putExtra("stock", quote.symbol);
                i.putExtra("name", quote.name);
                startActivity(i);
                return true;
            // Up closes the screen, and the guard above lets it through even before a quote
            // arrives.
            case android.R.id.home:
                finish();
                return true;
        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
