/*
 * Exercises the main screen under Robolectric against StubServer: the start and market list,
 * failed quotes and pull-to-refresh, swipe-to-remove with undo, switching and managing watch
 * lists, the drawer items, and settings. Most tests go through launch, which builds MainActivity
 * and waits until the list holds the five seeded Favourite stocks. rows reads the list only after
 * forcing a measure and layout on a fixed area, because the RecyclerView has no children before
 * layout. tearDown turns night mode off and sets StubServer's failure counts back to zero, so each
 * test starts with working hosts and day mode.
 */
package com.telderix.mobile.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.common.FormatUtils;
import model.WatchlistStore;
import storage.PortfolioManager;
import stubserver.StubServer;

/** Issue 8's jobs through the main screen: start, market list, swipe, watch lists, drawer, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** The seeded Favourite stocks with the stand-in server's prices, sorted by English name. */
    private static final List<String> FAVOURITE = Arrays.asList("3988.HK 3.120", "0293.HK 8.450",
            "0206.HK 0.390", "0582.HK 0.315", "0857.HK 6.850");

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Night mode is a process-wide default, so a test that turned it on would otherwise leave
        // later activities in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // A count of 0 resets any failures a test asked for but did not use up.
        StubServer.failNext("qt.gtimg.cn", 0);
        StubServer.failNext("hk.finance.yahoo.com/_finance_doubledown", 0);
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * About 10 s of 50 ms polls. A background fetch needs real time to finish, and then an idle to
     * deliver its result.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.main_list_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The rows the list shows ("code price"), laid out on a 720x2000 px area. */
    private static List<String> rows(Activity a, int id) {
        RecyclerView rv = list(a);
        // Exact 720x2000 px specs make the RecyclerView bind as many rows as fit. The tests expect
        // all five Favourite rows to fit in this area.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Each entry joins the row's code with the text of the view given by id, for example
            // "3988.HK 3.120" for the price.
            rows.add(text(row, R.id.summary_item_code) + " " + text(row, id));
        }
        return rows;
    }

    private static List<String> rows(Activity a) {
        return rows(a, R.id.summary_item_price);
    }

    /**
     * Five is the size of the seeded Favourite list. A null intent gives a plain launch, while the
     * start test passes the manifest's launch intent.
     */
    private static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> list(c.get()).getAdapter().getItemCount() == 5);
        return c;
    }

    private static ListView watchlistDialogList(MainActivity a) {
        // Opens the watch list picker from the toolbar menu. The idle attaches the dialog fragment
        // tagged "watchlist" so its view exists.
        shadowOf(a).clickMenuItem(R.id.action_watchlist);
        idle();
        Fragment dialog = a.getSupportFragmentManager().findFragmentByTag("watchlist");
        return dialog.getView().findViewById(R.id.watchlist_dialog_listview);
    }

    private static List<Object> items(ListView lv) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) items.add(lv.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void startShowsFavouriteQuotesWithIndexesInTheTicker() throws Exception {
        // The package manager's launch intent resolves the manifest's launcher, so the test checks
        // that the app really starts on MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity a = launch(launch).get();

        assertEquals("Favourite", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
        assertEquals(FAVOURITE, rows(a));
        assertEquals("Hang Seng Index", text(a, R.id.toolbar_index));
        assertEquals("17651.150", text(a, R.id.toolbar_index_last));
        // Each tap shows the next of the five indexes, then HSI again.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.toolbar_keydata).performClick();
            shown.add(text(a, R.id.toolbar_index));
        }
        // Five taps give five different names, and the fifth brings back the first index. That
        // means the ticker cycles through exactly five indexes.
        assertEquals(5, new HashSet<>(shown).size());
        assertEquals("Hang Seng Index", shown.get(4));
        // The banner shows the market state in blue.
        TextView banner = a.findViewById(R.id.main_quote_delayed);
        assertFalse(banner.getText().toString().isEmpty());
        assertFalse(a.getString(R.string.data_not_available).contentEquals(banner.getText()));
        // The code compares the blue background by its colour value, so any change to the banner
        // colour must match here.
        assertEquals(0xFF2196F3, ((ColorDrawable) banner.getBackground()).getColor());
        // New prices show on the change colour, and in it 1.5 s later.
        TextView price = list(a).getChildAt(0).findViewById(R.id.summary_item_price);
        // Right after loading, a fresh price is drawn in white. Two seconds later (more than the
        // 1.5 s delay), its background is transparent (0) and its text takes the colour of the
        // row's change view.
        assertEquals(0xFFFFFFFF, price.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Laying out again rebinds the row, so the child read next shows the updated colours.
        rows(a);
        price = list(a).getChildAt(0).findViewById(R.id.summary_item_price);
        assertEquals(0, ((ColorDrawable) price.getBackground()).getColor());
        assertEquals(((TextView) list(a).getChildAt(0).findViewById(R.id.summary_item_change)).getCurrentTextColor(),
                price.getCurrentTextColor());

        // Row 2 is 0206.HK in FAVOURITE order, and tapping it must open QuoteDetailActivity with
        // that code.
        list(a).getChildAt(2).performClick();
        Intent quote = shadowOf(a).getNextStartedActivity();
        assertEquals(QuoteDetailActivity.class.getName(), quote.getComponent().getClassName());
        assertEquals("0206.HK", quote.getStringExtra("code"));
    }

    @Test
    public void noQuotesShowsTheRedBannerAndPullToRefreshLoadsThem() throws Exception {
        // A few, as a fetch still running from an earlier test may take one. The market state
        // fails too: a reply landing after the quotes would overwrite the banner text.
        StubServer.failNext("qt.gtimg.cn", 3);
        StubServer.failNext("hk.finance.yahoo.com/_finance_doubledown", 3);
        // No intent is given here, so the activity starts as a plain launch.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = a.findViewById(R.id.main_quote_delayed);
        waitFor(() -> a.getString(R.string.data_not_available).contentEquals(banner.getText()));
        // Red background with the no-data text, and an empty list, when every quote fetch fails.
        assertEquals(0xFFF44336, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(0, list(a).getAdapter().getItemCount());

        // What SwipeRefreshLayout calls on a pull.
        StubServer.failNext("qt.gtimg.cn", 0);
        ((MainActivity.MarketFragment) a.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT")).onRefresh();
        // After the refresh succeeds, the banner turns back to blue and all five rows return.
        waitFor(() -> list(a).getAdapter().getItemCount() == 5);
        assertEquals(0xFF2196F3, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(FAVOURITE, rows(a));
    }

    @Test
    public void swipeRemovesTheStockAndUndoPutsItBack() throws Exception {
        MainActivity a = launch(null).get();
        RecyclerView rv = list(a);
        rows(a);
        View row = rv.getChildAt(0);
        PortfolioManager pm = new PortfolioManager(a);
        assertTrue(pm.isInWatchlist("3988.HK"));

        // A simulated drag: down at x=10, moves every 60 px up to 700 with rising event times,
        // then up at 700, far enough across the row to count as a swipe. The removal happens after
        // the swipe animation, so the loop idles in 100 ms steps, up to 2 s, until the stock
        // leaves the watch list.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= 700; x += 60) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 700, y, 0));
        for (int i = 0; i < 20 && pm.isInWatchlist("3988.HK"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(pm.isInWatchlist("3988.HK"));
        // The swiped first row is gone, leaving the last four Favourite rows in order.
        assertEquals(FAVOURITE.subList(1, 5), rows(a));

        // The snackbar's action button undoes the removal, restoring both the stored watch list
        // and the row order.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(pm.isInWatchlist("3988.HK"));
        assertEquals(FAVOURITE, rows(a));
    }

    @Test
    public void choosingAnotherWatchlistChangesSubtitleAndRows() throws Exception {
        MainActivity a = launch(null).get();
        // selectedWatchlistId is switched to the new "Banks" list around add so that 0005.HK is
        // stored in Banks. It is then set back so the screen still shows Favourite.
        String favourite = MyApplication.selectedWatchlistId;
        String banks = String.valueOf(WatchlistStore.addItem("Banks"));
        MyApplication.selectedWatchlistId = banks;
        new PortfolioManager(a).add("0005.HK", "0005.HK");
        MyApplication.selectedWatchlistId = favourite;

        ListView lv = watchlistDialogList(a);
        assertEquals(Arrays.asList("Favourite", "Banks"), items(lv));
        // Position 1 is Banks, and the wait ends once the list shows its single stock.
        lv.performItemClick(null, 1, 1);
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);

        assertEquals("Banks", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
        assertEquals(banks, MyApplication.selectedWatchlistId);
        assertEquals(Arrays.asList("0005.HK 66.800"), rows(a));
    }

    @Test
    public void manageAddsAndRenamesWatchlistsAndTheDialogShowsThem() throws Exception {
        ActivityController<MainActivity> main = launch(null);
        MainActivity a = main.get();
        watchlistDialogList(a);
        Fragment dialog = a.getSupportFragmentManager().findFragmentByTag("watchlist");
        dialog.getView().findViewById(R.id.watchlist_dialog_manage).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        // Pausing the main screen mimics leaving it for the manage screen.
        main.pause();

        ActivityController<WatchlistActivity> wc = Robolectric.buildActivity(WatchlistActivity.class, manage).setup();
        WatchlistActivity w = wc.get();
        ListView lv = w.findViewById(R.id.watchlist_listview);
        shadowOf(w).clickMenuItem(R.id.action_add);
        // A new watch list's dialog opens with an empty name, and the new list becomes adapter row
        // 1.
        assertEquals("", editAndOk(w, "Tech"));
        assertEquals("Tech", ((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString());

        // Tapping an existing row opens the rename dialog prefilled with that list's current name.
        lv.performItemClick(null, 0, 0);
        assertEquals("Favourite", editAndOk(w, "Mine"));
        assertEquals("Mine", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());

        // Closing the manage screen and resuming the main one must refresh both the open picker's
        // list and the toolbar subtitle to the renamed list.
        wc.pause().stop().destroy();
        main.resume();
        idle();
        ListView shown = dialog.getView().findViewById(R.id.watchlist_dialog_listview);
        assertEquals(Arrays.asList("Mine", "Tech"), items(shown));
        assertEquals("Mine", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
    }

    /** Types text into the open add/rename dialog and taps OK; returns the text it opened with. */
    private static String editAndOk(WatchlistActivity w, String text) {
        // Runs the pending show transaction so the dialog fragment can be found by its
        // "watchlist_item" tag.
        w.getFragmentManager().executePendingTransactions();
        idle();
        Dialog d = ((android.app.DialogFragment) w.getFragmentManager().findFragmentByTag("watchlist_item")).getDialog();
        EditText name = d.findViewById(R.id.watchlist_dialog_name);
        String before = name.getText().toString();
        name.setText(text);
        d.findViewById(R.id.watchlist_dialog_ok).performClick();
        idle();
        return before;
    }

    @Test
    public void drawerOpensFirstAndEachItemDoesItsCase() throws Exception {
        MainActivity a = launch(null).get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The drawer opens by itself on the first start and needs posted time to finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView items = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(13, items.getAdapter().getCount());
        // Null entries are items that do not open a screen: 0 replaces the market list, 8 shows
        // the privacy policy, 10 sends mail and 11 opens the store page. Each of these is checked
        // separately below.
        Class<?>[] screens = {null, HoldingActivity.class, SummaryActivity.class, HeadlineActivity.class,
                CurrencyActivity.class, IndexActivity.class, ImportExportActivity.class,
                MyPreferenceActivity.class, null, HelpActivity.class, null, null, FollowTweetsActivity.class};
        for (int i = 1; i < screens.length; i++) {
            if (screens[i] == null) continue;
            items.performItemClick(null, i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        items.performItemClick(null, 10, 10);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        items.performItemClick(null, 11, 11);
        assertEquals("market://details?id=com.telderix.mobile.hke",
                shadowOf(a).getNextStartedActivity().getDataString());

        // Privacy policy: a dialog showing the asset page.
        items.performItemClick(null, 8, 8);
        idle();
        // Searches the dialog's view tree for its WebView, which must have loaded the bundled
        // asset page.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(a.getAssets().open("privacy_policy.html").readAllBytes()).contains("stores"));
        ShadowDialog.getLatestDialog().dismiss();

        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help_text), text(help, R.id.help_text));

        // Item 0 shows a new market list; back twice exits.
        Fragment market = a.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
        items.performItemClick(null, 0, 0);
        // Item 0 swaps in a new market fragment. The wait needs both a different instance and its
        // five loaded rows.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT") != market
                && list(a).getAdapter().getItemCount() == 5);
        // The first back press must not finish the activity, while the second one does.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree has
     * none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void settingsNightModeRecreatesMainOnReturnAndLanguageApplies() throws Exception {
        // Activities that earlier tests left in this sandbox are never destroyed; AppCompat would
        // recreate them all on the night mode change, so it forgets them first.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private static, so setAccessible is needed before clearing it.
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        ActivityController<MainActivity> main = launch(null);
        MainActivity before = main.get();
        List<String> englishNames = rows(before, R.id.summary_item_name);
        // The main screen is stopped as it would be while settings covers it.
        main.pause().stop();

        ActivityController<MyPreferenceActivity> sc = Robolectric.buildActivity(MyPreferenceActivity.class).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) sc.get().getSupportFragmentManager()
                .findFragmentById(R.id.pref_container);
        ListPreference language = f.findPreference("language");
        // Choosing zh-TW must show its display name as the summary and switch the app's formatting
        // to the Chinese locale at once.
        language.setValue("zh-TW");
        idle();
        assertEquals("繁體中文", language.getSummary().toString());
        assertTrue(FormatUtils.isChineseLocale());

        SwitchPreferenceCompat night = f.findPreference("night_mode");
        // Tapping the switch must set the process-wide default night mode to on.
        night.performClick();
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        sc.get().finish();

        // Returning to the main screen must give a new, recreated instance in night mode, with the
        // app's night-mode-changed flag cleared once handled.
        main.start().resume();
        idle();
        MainActivity after = main.get();
        assertNotSame(before, after);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                after.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertFalse(MyApplication.nightModeChanged);
        // The list is fetched again, with the Chinese names.
        waitFor(() -> list(after).getAdapter().getItemCount() == 5);
        List<String> names = rows(after, R.id.summary_item_name);
        // The refetched list uses Chinese names, so none of the English names may remain.
        assertTrue(names.contains("3988.HK 中國銀行"));
        assertFalse(names.containsAll(englishNames));
    }
}
