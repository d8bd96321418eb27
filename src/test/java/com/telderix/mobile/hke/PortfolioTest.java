/*
 * Robolectric tests that drive the portfolio screens against the stub server started before each
 * test, and check what they show against the server's data file and the trade store. Each test
 * starts its activities directly, or through the helper that clicks a holding's row, then polls
 * the main looper with waitFor until the background loads reach the views. Several tests read the
 * trade store back through stored, so they check what the screens wrote and not only what they
 * display.
 */
package com.telderix.mobile.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.adapter.SummaryAdapter;
import app.adapter.TrxAdapter;
import app.common.FormatUtils;
import model.Holding;
import model.Trade;
import storage.PortfolioManager;
import storage.TradeHistoryStore;
import stubserver.StubServer;

/** Issue 6's jobs: holdings, a holding's trades, adding a trade, market summaries, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

    @Before
    public void setUp() {
        // Started before each test, because the screens load their data over the network and
        // serverPrice and the screener check compare what is shown with what the server holds.
        StubServer.start();
    }

    /**
     * Polls at most 200 times, about 10 s in all. Each pass idles the main looper so posted
     * results are delivered, then sleeps 50 ms so background threads can finish. The last assert
     * fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static double number(String text) {
        // Drops thousands separators and everything from the first '(' on, so a text such as
        // "1,234.50(+2.1%)" parses as 1234.5.
        return Double.parseDouble(text.replace(",", "").replaceAll("\\(.*", ""));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The trades of a stock as the store reads them back. */
    private static Holding stored(String code) {
        // Opens its own store and closes it in finally, so each check reads what is committed
        // without holding a connection between checks. It returns null when the stock has no
        // summary, which the delete checks rely on.
        TradeHistoryStore store = new TradeHistoryStore(RuntimeEnvironment.getApplication());
        store.open();
        try {
            return store.getTradeSummaries(false, code).stream().findFirst().orElse(null);
        } finally {
            store.close();
        }
    }

    /** A stock's price in the stand-in server's data ("stock|code|name|Chinese name|price|..."). */
    private static double serverPrice(String symbol) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/stubserver/market-data.txt"))) {
            // The symbol is matched with its extension stripped and followed by '|', so a code
            // does not match a longer code that shares its prefix.
            if (line.startsWith("stock|" + FormatUtils.stripExtension(symbol) + "|")) {
                return Double.parseDouble(line.split("\\|")[4]);
            }
        }
        // With no matching record the test fails, and the symbol is the message.
        throw new AssertionError(symbol);
    }

    /** The holdings screen opens a holding's trades the way its row does. */
    private static ActivityController<TrxHistoryActivity> trades(String code) throws InterruptedException {
        HoldingActivity holdings = start(HoldingActivity.class, new Intent(RuntimeEnvironment.getApplication(), HoldingActivity.class));
        ListView list = holdings.findViewById(R.id.holding_list_view);
        // Waits for the total value as well as the rows, so the holdings load has finished before
        // any row is clicked.
        waitFor(() -> list.getCount() > 0 && text(holdings, R.id.holding_text_total_value).length() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are drawn fresh from the adapter rather than taken from the ListView's
            // children, because only rows on screen exist as children.
            View row = list.getAdapter().getView(i, null, list);
            if (code.equals(((TextView) row.findViewById(R.id.holding_item_stock_code)).getText().toString())) {
                row.performClick();
            }
        }
        // Under Robolectric the click only records the intent. The transactions screen is built
        // here from that intent, so it gets the same extras the row put in.
        Intent next = shadowOf(holdings).getNextStartedActivity();
        assertEquals(TrxHistoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TrxHistoryActivity> c = Robolectric.buildActivity(TrxHistoryActivity.class, next).setup();
        RecyclerView list2 = c.get().findViewById(R.id.trx_list_list_view);
        // Returns the controller instead of the activity, so callers can drive its lifecycle, as
        // the add-trade test does.
        waitFor(() -> list2.getChildCount() > 0);
        return c;
    }

    @Test
    public void holdingsOfTheSeededTradesAreValuedAtTheServersPrices() throws Exception {
        HoldingActivity a = start(HoldingActivity.class, new Intent(RuntimeEnvironment.getApplication(), HoldingActivity.class));
        ListView list = a.findViewById(R.id.holding_list_view);
        ListView graph = a.findViewById(R.id.holding_graph_list_view);
        // Two rows in both the list and the allocation graph, one for each seeded stock.
        waitFor(() -> list.getCount() == 2 && graph.getCount() == 2);
        double total = 0, percent = 0;
        for (int i = 0; i < 2; i++) {
            // the rows as the adapters draw them (the list may show only part of them)
            View row = list.getAdapter().getView(i, null, list);
            double quantity = number(((TextView) row.findViewById(R.id.holding_item_quantity)).getText().toString());
            double price = number(((TextView) row.findViewById(R.id.holding_item_last_traded)).getText().toString());
            double value = number(((TextView) row.findViewById(R.id.holding_item_market_value)).getText().toString());
            double cost = number(((TextView) row.findViewById(R.id.holding_item_cost)).getText().toString());
            // The shown last price must equal the price in the server file for the row's code.
            assertEquals(serverPrice(((TextView) row.findViewById(R.id.holding_item_stock_code)).getText().toString()), price, 1e-9);
            assertEquals(quantity * price, value, 0.01);
            // The gain/loss text starts with '+' only when value exceeds cost; a loss carries the
            // formatter's own sign.
            assertTrue(((TextView) row.findViewById(R.id.holding_item_unrealized_gainloss)).getText().toString()
                    .startsWith((value > cost ? "+" : "") + FormatUtils.groupedFormat.format(value - cost)));
            total += value;
            percent += number(((TextView) graph.getAdapter().getView(i, null, graph).findViewById(R.id.holding_graph_item_percentage)).getText().toString().replace("%", ""));
        }
        // seeded: 100 x 0011.HK for 12,950.00 and 500 x 0293.HK for 8,370.00
        assertEquals("21,320.00", text(a, R.id.holding_text_total_cost));
        // The screen's total value is the sum of the row values.
        assertEquals(total, number(text(a, R.id.holding_text_total_value)), 0.01);
        // The graph percentages are rounded, so their sum is only checked to within 0.2 of 100.
        assertEquals(100, percent, 0.2);

        // a bought stock the quotes feed has no quote for is listed at no value; the others still count
        Trade trade = new Trade();
        // A buy of 1000 at 4.00 with no brokerage, so total cost rises by 4,000.00.
        trade.stockCode = trade.stockName = "0008.HK";
        trade.trxDate = new Date();
        trade.trxCode = "buy";
        trade.quantity = 1000L;
        trade.price = 4.0;
        trade.brokerage = 0d;
        trade.totalAmount = 4000.0;
        TradeHistoryStore store = new TradeHistoryStore(a);
        store.open();
        store.insertTrade(trade);
        store.close();
        // A new activity is started, because the first one loaded its holdings before the insert.
        HoldingActivity b = start(HoldingActivity.class, new Intent(RuntimeEnvironment.getApplication(), HoldingActivity.class));
        ListView list3 = b.findViewById(R.id.holding_list_view);
        waitFor(() -> list3.getCount() == 3 && text(b, R.id.holding_text_total_value).length() > 0);
        // 21,320.00 + 4,000.00 = 25,320.00.
        assertEquals("25,320.00", text(b, R.id.holding_text_total_cost));
        // Total value is unchanged, since the holding with no quote adds nothing to it.
        assertEquals(total, number(text(b, R.id.holding_text_total_value)), 0.01);
    }

    @Test
    public void aSwipeDeletesATradeAndUndoPutsItBack() throws InterruptedException {
        TrxHistoryActivity a = trades("0011.HK").get();
        RecyclerView list = a.findViewById(R.id.trx_list_list_view);
        Runnable swipe = () -> {
            // a right swipe across the row
            View row = list.getChildAt(0);
            // All events share down time t and advance 10 ms per step. Ten moves step x across the
            // list's width, and the up comes at t+110 at the right edge.
            long t = SystemClock.uptimeMillis();
            float y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        };
        swipe.run();
        // The seed had a single trade for this stock, so the list empties and the store has no
        // summary left for it.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(null, stored("0011.HK"));

        // The snackbar's action view is found by the Material library's id.
        View undo = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("UNDO", ((TextView) undo).getText().toString());
        undo.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(100L, (long) stored("0011.HK").trades.get(0).quantity);
        assertEquals(12.77, stored("0011.HK").trades.get(0).price, 1e-9);
        // the restored row carries the new row's id, so a second swipe deletes it for good
        assertEquals(stored("0011.HK").trades.get(0).id, ((TrxAdapter) list.getAdapter()).getItem(0).id);
        // Lets the work posted by undo settle before the second swipe.
        shadowOf(Looper.getMainLooper()).idle();
        swipe.run();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(null, stored("0011.HK"));
    }

    @Test
    public void aTradeAddedAt1234ShowsInTheListAndMovesTheAverage() throws InterruptedException {
        ActivityController<TrxHistoryActivity> c = trades("0011.HK");
        TrxHistoryActivity a = c.get();
        // 12,950.00 / 100 seeded shares = 129.50.
        assertEquals("129.50", text(a, R.id.trx_list_text_average_price));
        a.findViewById(R.id.trx_list_fab_add).performClick();
        // Paused and stopped as if covered by the add screen, so the later resume runs its reload.
        c.pause().stop();
        // The add screen is started from the intent that the add button recorded.
        AddTrxActivity add = start(AddTrxActivity.class, shadowOf(a).getNextStartedActivity());
        ((TextView) add.findViewById(R.id.add_trx_quantity)).setText("100");
        ((TextView) add.findViewById(R.id.add_trx_price)).setText("12.34");
        ((TextView) add.findViewById(R.id.add_trx_brokerage)).setText("0");
        // 100 x 12.34 + 0 brokerage = 1234.00, shown without grouping.
        assertEquals("1234.00", text(add, R.id.add_trx_total));
        add.findViewById(R.id.add_trx_save).performClick();
        // A successful save finishes the add screen.
        assertTrue(add.isFinishing());

        // back on the transactions screen, which reloads on resume
        c.restart().start().resume();
        RecyclerView list = a.findViewById(R.id.trx_list_list_view);
        // Two rows: the new trade and the seeded one.
        waitFor(() -> list.getChildCount() == 2);
        // today's trade at 12.34 beside the seeded one at 12.77
        assertEquals("12.340 12.770", ((TextView) list.getChildAt(0).findViewById(R.id.trx_item_price)).getText() + " "
                + ((TextView) list.getChildAt(1).findViewById(R.id.trx_item_price)).getText());
        // (12,950.00 + 1,234.00) / 200
        assertEquals("70.92", text(a, R.id.trx_list_text_average_price));
        // 100 seeded shares + 100 new ones.
        assertEquals("200", text(a, R.id.trx_list_text_quantity));
    }

    @Test
    public void aScreenerListsTheServersOrderAndLongPressAddsToThePortfolio() throws Exception {
        SummaryActivity a = start(SummaryActivity.class, new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class));
        RecyclerView list = a.findViewById(R.id.summary_list_view);
        // More than one child means the list has been laid out at least in part.
        waitFor(() -> list.getChildCount() > 1);
        // the first option's screener as the server answers it
        String url = "https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?formatted=true&lang=zh-Hant-HK"
                + "&region=HK&scrIds=day_gainers&start=0&count=25&corsDomain=hk.finance.yahoo.com";
        JSONArray quotes;
        // The request is read directly, so the expected order is whatever the server answers for
        // it.
        try (InputStream in = new URL(url).openStream()) {
            quotes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("finance").getJSONArray("result").getJSONObject(0).getJSONArray("quotes");
        }
        // Every quote becomes one adapter item, but the order is checked only for the rows laid
        // out as children.
        assertEquals(quotes.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Server symbols are put into the app's HK form before they are compared.
            assertEquals(FormatUtils.toHkSymbol(quotes.getJSONObject(i).getString("symbol")),
                    ((TextView) list.getChildAt(i).findViewById(R.id.summary_item_code)).getText().toString());
        }

        // another option picked and the first again while the other's fetch still runs: the first stays
        SummaryAdapter adapter = (SummaryAdapter) list.getAdapter();
        String first = adapter.getItem(0).symbol;
        Spinner options = a.findViewById(R.id.toolbar_spinner);
        List<Runnable> fetches = new ArrayList<>();
        // The fetch runnables are queued instead of run, so the test can finish them out of order.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        options.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        options.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Puts back the default executor before the queued fetches run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Entry 1, the fetch for option 0, finishes first, and then the stale fetch for option 1
        // finishes. The list must still show option 0's first symbol.
        fetches.get(1).run();
        fetches.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, adapter.getItem(0).symbol);

        // a row whose stock the watch list does not hold yet
        int row = 0;
        // Skips rows whose code is already watched. This needs at least one laid-out row to be
        // unwatched, or it runs past the children.
        while (new PortfolioManager(a).isInWatchlist(((TextView) list.getChildAt(row).findViewById(R.id.summary_item_code)).getText().toString())) {
            row++;
        }
        String symbol = ((TextView) list.getChildAt(row).findViewById(R.id.summary_item_code)).getText().toString();
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first menu entry must be the add-to-portfolio string.
        assertEquals(a.getString(R.string.add_to_portfolio), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new PortfolioManager(a).isInWatchlist(symbol));
        // Confirms the add with a toast that names the symbol.
        assertEquals(symbol + " added.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupThenRestoreBringsTheRecordsBackAndABadFileIsRefused() throws Exception {
        ImportExportActivity a = start(ImportExportActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImportExportActivity.class));
        // The path shown in the field is where the backup is written.
        String path = text(a, R.id.import_export_file);
        a.findViewById(R.id.import_export_backup).performClick();
        // a fresh database: the Favourite list, its 5 stocks and 2 trades
        assertEquals("8 records backed up to " + path, text(a, R.id.import_export_status));

        TradeHistoryStore store = new TradeHistoryStore(a);
        store.open();
        // Deletes the one seeded trade of 0011.HK directly, so the restore has something to bring
        // back.
        store.deleteTrade(stored("0011.HK").trades.get(0).id);
        store.close();
        assertEquals(null, stored("0011.HK"));
        a.findViewById(R.id.import_export_restore).performClick();
        assertEquals("8 records restored", text(a, R.id.import_export_status));
        // The restored trade has its seeded total cost again.
        assertEquals(12950.0, stored("0011.HK").totalCost, 1e-9);

        File bad = new File(path + ".bad");
        // Two short lines unlike a real backup, written next to it, which the restore must refuse.
        Files.write(bad.toPath(), List.of("S|4|2024-Jan-01 10:00:00", "T|0011.HK|cut short"));
        ((TextView) a.findViewById(R.id.import_export_file)).setText(bad.getPath());
        a.findViewById(R.id.import_export_restore).performClick();
        // The refusal is shown through the restore_failed string.
        assertEquals(a.getString(R.string.restore_failed), text(a, R.id.import_export_status));
        // nothing was changed
        assertEquals(12950.0, stored("0011.HK").totalCost, 1e-9);
    }
}
