/*
 * Robolectric tests for the currency, index and tweet screens, each checked against the records of
 * its kind in the stub server's data file. Activities are built and set up directly, then waitFor
 * idles the main looper until the background load fills the list. The tweet test makes the server
 * fail timeline requests, and tearDown sets that count back to zero so later tests get normal
 * answers.
 */
package com.telderix.mobile.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Issue 7's jobs: currency rates, world indices by group, an account's tweets. */
@RunWith(RobolectricTestRunner.class)
public class RatesIndicesTweetsTest {
    /**
     * Request path the server is told to fail. Both the failure setup and the reset in tearDown
     * use it.
     */
    private static final String TIMELINE = "api.twitter.com/1.1/statuses/user_timeline.json";

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Clears any failures a test left pending, so they cannot leak into the next test.
        StubServer.failNext(TIMELINE, 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The server's data records of a kind, e.g. "fx", split on '|'. */
    private static List<String[]> records(String kind) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/stubserver/market-data.txt"))) {
            if (line.startsWith(kind + "|")) {
                // The -1 limit keeps trailing empty fields, so field indexes stay fixed even when
                // the last fields are blank.
                out.add(line.split("\\|", -1));
            }
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Draws the row from the adapter, so rows off screen can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void currencyRatesListBothDirectionsOfTheServersRate() throws Exception {
        Activity a = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        ListView list = a.findViewById(R.id.currency_list_view);
        // The list is complete once it holds 15 currencies.
        waitFor(() -> list.getAdapter().getCount() == 15);

        String usd = null;
        for (String[] fx : records("fx")) {
            // If the file holds more than one USD record, the last one wins.
            if (fx[1].equals("USD")) usd = fx[2];
        }
        View first = row(list, 0);
        assertEquals("USD - US Dollar", text(first, R.id.currency_item_code));
        assertEquals("1 USD = " + usd + " HKD", text(first, R.id.currency_item_to));
        // The reverse rate is 1/rate to four decimals; a rate of 7.8 gives 0.1282.
        assertEquals("1 HKD = " + new DecimalFormat("#0.0000").format(1 / Double.parseDouble(usd)) + " USD",
                text(first, R.id.currency_item_from));
        assertTrue(((ImageView) first.findViewById(R.id.currency_item_flag)).getDrawable() != null);
        // The last of the 15 rows, KRW, is shown to six decimals.
        assertEquals("1 KRW = 0.005701 HKD", text(row(list, 14), R.id.currency_item_to));
    }

    @Test
    public void aGroupsIndicesAreListedWithTheServersValues() throws Exception {
        Activity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ListView list = a.findViewById(R.id.index_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // world group: regions as labels
        assertTrue(text(row(list, 0), R.id.index_item_region).length() > 0);

        ((Spinner) a.findViewById(R.id.toolbar_spinner)).setSelection(2, false); // United States, "u"
        // Waits until the United States group's first entry shows, because rows from the world
        // group already fill the list.
        waitFor(() -> list.getAdapter().getCount() > 0
                && text(row(list, 0), R.id.index_item_name).equals("Dow Jones Industrial Average"));
        // Commas on both ends make contains match whole symbols only.
        String u = ",^DJI,^DJT,^DJU,^DJA,^IXIC,^NDX,^NYA,^NUS,^NIN,^NWL,^NTM,^OEX,^GSPC,^MID,^SML,^GSPTSE,";
        int expected = 0;
        for (String[] index : records("index")) {
            if (!u.contains("," + index[1] + ",")) continue;
            expected++;
            if (index[1].equals("^DJI")) {
                View dji = row(list, 0);
                // Fields 6 and 7 hold the current and previous values.
                double price = Double.parseDouble(index[6]), prev = Double.parseDouble(index[7]);
                assertEquals(price, Double.parseDouble(text(dji, R.id.index_item_price)), 0.005);
                String change = text(dji, R.id.index_item_change);
                // The change text is "<change> (<percent>%)", and the part before the space is the
                // change.
                assertEquals(price - prev, Double.parseDouble(change.substring(0, change.indexOf(' '))), 0.005);
                double percent = Double.parseDouble(change.substring(change.indexOf('(') + 1, change.indexOf("%)")));
                // Percent is (price - prev) / prev * 100; going from 100 to 101 gives 1.0.
                assertEquals((price - prev) / prev * 100, percent, 0.006);
            }
        }
        // Every record of the group is listed, and nothing else is.
        assertEquals(expected, list.getAdapter().getCount());
    }

    @Test
    public void anAccountsTweetsAreListedAndTwoFailuresShowTheError() throws Exception {
        Activity a = Robolectric.buildActivity(FollowTweetsActivity.class).setup().get();
        ListView list = a.findViewById(R.id.tweets_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> hkex = new ArrayList<>();
        for (String[] t : records("tweet")) {
            // Field 4 holds the tweet's text.
            if (t[1].equals("HKEXGroup")) hkex.add(t[4]);
        }
        assertEquals(hkex.size(), list.getAdapter().getCount());
        ViewGroup tweet = (ViewGroup) row(list, 0);
        // Child 0 of a row is the account label and child 2 is the text.
        assertEquals("HKEX", ((TextView) tweet.getChildAt(0)).getText().toString());
        assertEquals(hkex.get(0), ((TextView) tweet.getChildAt(2)).getText().toString());

        // the first failure is retried, the second shows the error
        StubServer.failNext(TIMELINE, 2);
        ((Spinner) a.findViewById(R.id.toolbar_spinner)).setSelection(1, false); // Reuters (as the dropdown does: one selection event)
        TextView empty = a.findViewById(R.id.list_empty);
        // Waits for the error text to appear in the list's empty view.
        waitFor(() -> empty.getText().toString().equals("Unexpected error. Please try again."));
        assertEquals(0, list.getAdapter().getCount());

        // pull to refresh reloads the account's timeline
        SwipeRefreshLayout swipe = a.findViewById(R.id.tweets_swipe_container);
        // The refresh listener is read by reflection from the private field and called directly,
        // as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Reuters", ((TextView) ((ViewGroup) row(list, 0)).getChildAt(0)).getText().toString());
        // The refresh indicator is off once the reload has finished.
        assertTrue(!swipe.isRefreshing());
    }
}
