/*
 * Checks the holdings that TradeHistoryStore sums up from trades. trade inserts a single trade
 * whose date is one second after the previous one, so each stock's trades sort in the order they
 * were made, and it derives the price from the total. byCode indexes the summaries by stock code.
 * The numbers trace average-cost accounting of sales, dividends kept apart from profit, a closed
 * position, and the held-only and per-stock filters.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telderix.mobile.hke.MyApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Holding;
import model.Trade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeHistoryStoreTest {

    private TradeHistoryStore store;
    /**
     * A fixed start time that each trade advances by 1000 ms keeps the dates distinct and
     * ascending.
     */
    private long time = 1_000_000L;

    @Before
    public void open() {
        store = new TradeHistoryStore(MyApplication.getAppContext());
        store.open();
    }

    @After
    public void close() {
        store.close();
    }

    private void trade(String code, String trxCode, long quantity, double total) {
        Trade t = new Trade();
        t.stockCode = t.stockName = code;
        t.trxDate = new Date(time += 1000);
        t.trxCode = trxCode;
        t.quantity = quantity;
        // A dividend has quantity 0, so its price is set to 0 instead of dividing by zero.
        t.price = quantity == 0 ? 0 : total / quantity;
        t.brokerage = 0d;
        t.totalAmount = total;
        store.insertTrade(t);
    }

    private Map<String, Holding> byCode(List<Holding> holdings) {
        Map<String, Holding> map = new HashMap<>();
        for (Holding h : holdings) map.put(h.stockCode, h);
        return map;
    }

    @Test
    public void summariesCostSalesAtTheAverageBeforeThem() {
        // Buying 100 for 1000 and 200 for 2600 gives 300 shares costing 3600, an average of 12.
        // Selling 100 costs 1200 against 1500 received, a profit of 300, which leaves 200 shares
        // costing 2400. The dividend of 50 is counted under dividends, not profit.
        trade("0005.HK", "buy", 100, 1000.00);
        trade("0005.HK", "buy", 200, 2600.00);
        trade("0005.HK", "sell", 100, 1500.00);
        trade("0005.HK", "dividend", 0, 50.00);
        trade("0700.HK", "buy", 3, 1000.00);
        trade("0700.HK", "sell", 1, 400.00);
        trade("0001.HK", "buy", 10, 100.00);
        trade("0001.HK", "sell", 10, 150.00);

        Map<String, Holding> all = byCode(store.getAllTradeSummaries(false));
        Holding hsbc = all.get("0005.HK");
        assertEquals(200, hsbc.quantity);
        assertEquals(2400.00, hsbc.totalCost, 1e-6);
        assertEquals(12.0, hsbc.averageCost, 1e-9);
        assertEquals(300.00, hsbc.realizedProfit, 1e-6);
        assertEquals(50.00, hsbc.dividends, 1e-6);
        assertEquals(4, hsbc.trades.size());
        // Index 2 is the sale, the third trade by date.
        assertEquals(1200.00, hsbc.trades.get(2).costOfSold, 1e-6);

        // The average is rounded to three decimals before the sale is costed at it.
        Trade sale = all.get("0700.HK").trades.get(1);
        assertEquals(333.333, sale.costOfSold, 1e-9);
        assertEquals(66.667, sale.profitLoss, 1e-6);

        // Buying 10 for 100 and selling all 10 for 150 leaves quantity 0 with a profit of 50.
        Holding closed = all.get("0001.HK");
        assertEquals(0, closed.quantity);
        assertEquals(50.00, closed.realizedProfit, 1e-6);

        // With true, holdings at quantity 0 are left out.
        Map<String, Holding> held = byCode(store.getAllTradeSummaries(true));
        assertTrue(held.containsKey("0005.HK"));
        assertFalse(held.containsKey("0001.HK"));
        assertEquals(1, store.getTradeSummaries(false, "0700.HK").size());
    }
}
