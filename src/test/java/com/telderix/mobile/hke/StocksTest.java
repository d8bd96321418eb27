/*
 * Drives the stock screens under Robolectric with StubServer answering their requests. It covers
 * search results and suggestions, the quote screen and its refresh, the 1M chart, the watchlist
 * star, the full chart image and the recent-price list. Each test builds its activity through the
 * search or quote helper. The helper fires the intent, then pumps the main looper through waitFor
 * until the screen shows fetched data. Activities that a screen starts are captured with
 * getNextStartedActivity and built from that same intent, so the extras passed between screens are
 * tested too.
 */
package com.telderix.mobile.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.PortfolioManager;
import stubserver.StubServer;

/** Issue 4's jobs: search, quote screen, chart by range, favourite star, full chart, recent prices. */
@RunWith(RobolectricTestRunner.class)
public class StocksTest {

    @Before
    public void setUp() {
        // Called before every test, because each screen fetches its data as soon as it is created.
        StubServer.start();
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so it waits about 10
     * s at most. The final assertTrue turns a timeout into a test failure, so a test never goes on
     * to read half-loaded views.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Idling runs the callbacks that background loads posted to the main thread; while the
            // test thread only sleeps, those results would not reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        // Casts without a check, so id must name a TextView in the activity's layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The main screen's add button opens search; the submitted query comes back as ACTION_SEARCH. */
    private static SearchActivity search(String query) throws InterruptedException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        org.robolectric.android.controller.ActivityController<SearchActivity> c =
                Robolectric.buildActivity(SearchActivity.class, start).setup();
        // The query arrives through newIntent after setup has run the activity's lifecycle, the
        // way a submitted search reaches an activity already on screen.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        SearchActivity a = c.get();
        // Text in search_text_empty is the helper's sign that the search has finished. The
        // no-match test relies on that text being the "No record found." message.
        waitFor(() -> text(a, R.id.search_text_empty).length() > 0);
        return a;
    }

    /** The quote screen as a search result opens it. */
    private static QuoteDetailActivity quote(String symbol) throws InterruptedException {
        // The symbol goes in both number and code, with where set to s: the extras a search result
        // supplies when it opens this screen.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuoteDetailActivity.class)
                .putExtra("number", symbol).putExtra("code", symbol).putExtra("where", "s");
        QuoteDetailActivity a = Robolectric.buildActivity(QuoteDetailActivity.class, i).setup().get();
        // Waits for both the last price and a first chart view, because the quote text and the
        // chart arrive separately and plotted reads child 0 of the chart layout.
        waitFor(() -> text(a, R.id.quote_detail_text_last).length() > 0
                && ((LinearLayout) a.findViewById(R.id.quote_detail_chart_layout)).getChildCount() > 0);
        return a;
    }

    /**
     * Reads GraphicalView's private dataset field by reflection, since the chart offers no getter
     * for it, and takes the Y values of the first series. They are copied into a new list, so a
     * snapshot taken before a range change stays fixed when the chart redraws.
     */
    private static List<Double> plotted(QuoteDetailActivity a) throws Exception {
        View chart = ((LinearLayout) a.findViewById(R.id.quote_detail_chart_layout)).getChildAt(0);
        Field f = GraphicalView.class.getDeclaredField("dataset");
        f.setAccessible(true);
        XYSeries prices = ((XYMultipleSeriesDataset) f.get(chart)).getSeriesAt(0);
        return new ArrayList<>(prices.getXYMap().values());
    }

    @Test
    public void searchByNameListsTheStockAndOpensItsQuote() throws Exception {
        // A name search must give exactly one row, and clicking that row must open the quote
        // screen with the row's symbol as the code extra.
        SearchActivity a = search("hsbc");
        ListView list = a.findViewById(R.id.search_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row, so the assertions see what it
        // binds for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0005.HK", ((TextView) row.findViewById(R.id.search_item_code)).getText().toString());
        assertEquals("HSBC Holdings", ((TextView) row.findViewById(R.id.search_item_name)).getText().toString());

        // performItemClick fires the list's item listener; Robolectric records the startActivity
        // call instead of launching the screen.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QuoteDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0005.HK", next.getStringExtra("code"));
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyText() throws Exception {
        // A query that matches nothing must put the message in the empty view, make it visible and
        // leave the adapter with no rows.
        SearchActivity a = search("zzqx");
        assertEquals("No record found.", text(a, R.id.search_text_empty));
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_text_empty).getVisibility());
        assertEquals(0, ((ListView) a.findViewById(R.id.search_list_view)).getAdapter().getCount());
    }

    /** A suggestion row's data and extra, sent back as the ACTION_VIEW intent, become the one result. */
    @Test
    public void chosenSuggestionBecomesTheResult() throws Exception {
        // Queries the suggestion authority at the standard query path, with the typed prefix tenc
        // passed in selectionArgs for the placeholder in the selection.
        Uri uri = Uri.parse("content://com.telderix.mobile.hke.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{"tenc"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        String data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        String extra = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        assertEquals("0700.HK", data);
        c.close();

        // Rebuilds the intent the search framework sends when a suggestion is picked: the row's
        // intent data as the ACTION_VIEW URI and its extra data under EXTRA_DATA_KEY.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).putExtra(SearchManager.EXTRA_DATA_KEY, extra);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
        // No waitFor here: the row is read straight after setup, so this path must fill the list
        // from the intent alone, without a fetch.
        ListView list = a.findViewById(R.id.search_list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0700.HK", ((TextView) row.findViewById(R.id.search_item_code)).getText().toString());
        assertEquals("Tencent Holdings", ((TextView) row.findViewById(R.id.search_item_name)).getText().toString());
    }

    @Test
    public void quoteScreenShowsTheServersQuoteColouredByChange() throws Exception {
        // Every field is the formatted string the screen shows for StubServer's quote. The change
        // is +0.650, so the panel and toolbar take price_green and the status bar takes
        // price_green_dark.
        QuoteDetailActivity a = quote("0005.HK");
        assertEquals("0005.HK", ((Toolbar) a.findViewById(R.id.my_toolbar)).getTitle().toString());
        assertEquals("HSBC Holdings", text(a, R.id.quote_detail_text_company_name));
        assertEquals("66.800", text(a, R.id.quote_detail_text_last));
        assertEquals("66.200", text(a, R.id.quote_detail_text_open));
        assertEquals("66.150", text(a, R.id.quote_detail_text_prv_close));
        assertEquals("+0.650", text(a, R.id.quote_detail_text_change));
        assertEquals("67.100", text(a, R.id.quote_detail_text_day_high));
        assertEquals("70.50", text(a, R.id.quote_detail_text_year_high));
        assertEquals("1457", text(a, R.id.quote_detail_text_avg_volume));
        assertEquals("1.59", text(a, R.id.quote_detail_text_eps));
        // Fails when a missing trade time is joined into the label as the text null.
        assertFalse(text(a, R.id.quote_detail_text_last_traded_time).contains("null"));
        int green = ContextCompat.getColor(a, R.color.price_green);
        assertEquals(green, ((ColorDrawable) a.findViewById(R.id.quote_detail_panel).getBackground()).getColor());
        assertEquals(green, ((ColorDrawable) a.findViewById(R.id.my_toolbar).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(a, R.color.price_green_dark), a.getWindow().getStatusBarColor());

        // pull to refresh fetches again and stops the spinner when the quote is back
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipe_container_quote_detail);
        // onRefresh is called directly rather than by a swipe. The spinner must turn on at once
        // and turn off only after the quote has been shown again.
        a.onRefresh();
        assertTrue(refresh.isRefreshing());
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("66.800", text(a, R.id.quote_detail_text_last));
    }

    @Test
    public void oneMonthButtonPlotsTheServersCloses() throws Exception {
        // Snapshots the default one-day series, clicks 1M and waits until the plotted values
        // differ, which marks the new range as drawn.
        QuoteDetailActivity a = quote("0005.HK");
        List<Double> oneDay = plotted(a);
        a.findViewById(R.id.quote_detail_btn_chart_1M).performClick();
        waitFor(() -> {
            try {
                return !plotted(a).equals(oneDay);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<Double> closes = plotted(a);
        // the server's last daily closes of 0005 (today's price last), the day it lost carried forward
        double[] last = {65.42, 65.42, 65.50, 66.15, 66.80};
        // Only the tail is compared, since the number of trading days in a month varies. The two
        // 65.42 values are the lost close filled with the day before's price.
        for (int k = 0; k < last.length; k++)
            assertEquals(last[k], closes.get(closes.size() - last.length + k), 0.001);
        // The progress bar must be hidden once the new range is drawn.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.quote_detail_progress_bar).getVisibility());
    }

    @Test
    public void starAddsThenRemovesTheStock() throws Exception {
        // 0388.HK starts outside the watchlist; each star click must flip both the stored
        // membership and the icon resource.
        QuoteDetailActivity a = quote("0388.HK");
        // A separate PortfolioManager reads the watchlist, so membership is checked through
        // storage and not through the activity's own state.
        PortfolioManager db = new PortfolioManager(a);
        assertFalse(db.isInWatchlist("0388.HK"));
        // The MenuItem is fetched once, and its icon is read again after each click because the
        // click replaces the drawable.
        MenuItem star = ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_favourite);
        shadowOf(a).clickMenuItem(R.id.action_favourite);
        assertTrue(db.isInWatchlist("0388.HK"));
        // getCreatedFromResId names the drawable resource the icon was loaded from.
        assertEquals(R.drawable.btn_rating_star_on_mtrl_alpha, shadowOf(star.getIcon()).getCreatedFromResId());
        shadowOf(a).clickMenuItem(R.id.action_favourite);
        assertFalse(db.isInWatchlist("0388.HK"));
        assertEquals(R.drawable.btn_rating_star_off_normal_holo_light, shadowOf(star.getIcon()).getCreatedFromResId());
    }

    @Test
    public void fullChartShowsTheChosenChartImage() throws Exception {
        QuoteDetailActivity q = quote("0700.HK");
        // Clicking the T chart button starts ChartActivity; that intent is replayed to build the
        // chart screen.
        q.findViewById(R.id.quote_detail_btn_chart_T).performClick();
        Intent i = shadowOf(q).getNextStartedActivity();
        ChartActivity a = Robolectric.buildActivity(ChartActivity.class, i).setup().get();
        ImageView image = a.findViewById(R.id.chart_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(first.getWidth() > 0);

        ((Spinner) a.findViewById(R.id.chart_spinner)).setSelection(4);
        // Compares by identity: a new Bitmap object, not equal pixels, shows that choosing spinner
        // entry 4 loaded a second image.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
    }

    @Test
    public void recentPricesListTheServersRowsNewestFirst() throws Exception {
        QuoteDetailActivity q = quote("0005.HK");
        // The recent-price menu item must pass the symbol as the stock extra to
        // HistoricPriceActivity.
        shadowOf(q).clickMenuItem(R.id.action_recent_price);
        Intent i = shadowOf(q).getNextStartedActivity();
        assertEquals("0005.HK", i.getStringExtra("stock"));
        HistoricPriceActivity a = Robolectric.buildActivity(HistoricPriceActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.hist_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // Newest row first: today's 66.800 comes before the previous close of 66.150.
        assertEquals("66.800", ((TextView) first.findViewById(R.id.hist_text_open_close)).getText().toString());
        assertEquals("66.150", ((TextView) second.findViewById(R.id.hist_text_open_close)).getText().toString());
        assertNotNull(((TextView) first.findViewById(R.id.hist_text_date)).getText());
    }
}
