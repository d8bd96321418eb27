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
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.common.FormatUtils;
import model.WatchlistStore;
import storage.PortfolioManager;
import stubserver.StubServer;

/** The main screen's jobs (issue 8): market list, swipe, watch lists, drawer, settings, privacy. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String[] SEEDED = {"0206.HK", "0293.HK", "0582.HK", "0857.HK", "3988.HK"};

    @Before
    public void setUp() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.main_list_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each row's texts as the list shows them, laid out on a 360x640 screen. */
    private static List<String> rows(Activity a) {
        RecyclerView rv = list(a);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(text(row, R.id.summary_item_code) + " " + text(row, R.id.summary_item_price));
        }
        return rows;
    }

    private static ActivityController<MainActivity> launch(int rows) throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list(c.get()).getAdapter().getItemCount() == rows);
        return c;
    }

    private static List<String> watchlistDialogNames(MainActivity a) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("watchlist");
        ListView lv = f.getView().findViewById(R.id.watchlist_dialog_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add((String) lv.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void startShowsFavouriteQuotesWithIndexesInTheTicker() throws Exception {
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.telderix.mobile.hke");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = launch(5).get();

        assertEquals("Favourite", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
        List<String> rows = rows(a);
        assertEquals(5, rows.size());
        for (String row : rows) assertTrue(row, java.util.Arrays.asList(SEEDED).contains(row.split(" ")[0]));
        // The five indexes moved to the ticker: HSI first, then one per tap, wrapping round.
        String first = text(a.getWindow().getDecorView(), R.id.toolbar_index);
        assertFalse(first.isEmpty());
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.toolbar_keydata).performClick();
            seen.add(text(a.getWindow().getDecorView(), R.id.toolbar_index));
        }
        assertEquals(5, new java.util.HashSet<>(seen).size());
        assertEquals(first, seen.get(4));
        assertFalse(text(a.getWindow().getDecorView(), R.id.main_quote_delayed).isEmpty());
    }

    @Test
    public void swipeRemovesTheStockAndUndoPutsItBack() throws Exception {
        MainActivity a = launch(5).get();
        RecyclerView rv = list(a);
        rows(a);
        View row = rv.getChildAt(0);
        String code = text(row, R.id.summary_item_code);
        PortfolioManager pm = new PortfolioManager(a);
        assertTrue(pm.isInWatchlist(code));

        long t = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= 700; x += 60) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 700, y, 0));
        for (int i = 0; i < 20 && pm.isInWatchlist(code); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(pm.isInWatchlist(code));
        assertEquals(4, rv.getAdapter().getItemCount());

        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.isInWatchlist(code));
        assertEquals(5, rv.getAdapter().getItemCount());
    }

    @Test
    public void watchlistDialogSwitchesSubtitleAndRows() throws Exception {
        MainActivity a = launch(5).get();
        String id = String.valueOf(WatchlistStore.addItem("Banks"));
        String selected = MyApplication.appVersion;
        MyApplication.appVersion = id;
        new PortfolioManager(a).add("0005.HK", "0005.HK");
        MyApplication.appVersion = selected;

        shadowOf(a).clickMenuItem(R.id.action_watchlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("Favourite", "Banks"), watchlistDialogNames(a));
        ListView lv = a.getSupportFragmentManager().findFragmentByTag("watchlist").getView()
                .findViewById(R.id.watchlist_dialog_listview);
        lv.performItemClick(null, 1, 1);
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);

        assertEquals("Banks", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
        assertEquals(id, MyApplication.appVersion);
        assertTrue(rows(a).get(0).startsWith("0005.HK "));
    }

    @Test
    public void manageAddsAndRenamesWatchlistsShownInTheDialog() throws Exception {
        ActivityController<MainActivity> main = launch(5);
        MainActivity a = main.get();
        shadowOf(a).clickMenuItem(R.id.action_watchlist);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("watchlist");
        ((Button) dialog.getView().findViewById(R.id.watchlist_dialog_manage)).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals(WatchlistActivity.class.getName(), manage.getComponent().getClassName());
        main.pause();

        ActivityController<WatchlistActivity> wc = Robolectric.buildActivity(WatchlistActivity.class, manage).setup();
        WatchlistActivity w = wc.get();
        ListView lv = w.findViewById(R.id.watchlist_listview);
        shadowOf(w).clickMenuItem(R.id.action_add);
        editAndOk(w, "Tech");
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Tech", ((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString());

        lv.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = itemDialog(w).getDialog().findViewById(R.id.watchlist_dialog_name);
        assertEquals("Favourite", name.getText().toString());
        editAndOk(w, "Mine");
        assertEquals("Mine", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());

        wc.pause().stop().destroy();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("Mine", "Tech"), watchlistDialogNames(a));
        assertEquals("Mine", ((Toolbar) a.findViewById(R.id.my_toolbar)).getSubtitle());
    }

    private static android.app.DialogFragment itemDialog(WatchlistActivity w) {
        return (android.app.DialogFragment) w.getFragmentManager().findFragmentByTag("watchlist_item");
    }

    private static void editAndOk(WatchlistActivity w, String text) {
        w.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = itemDialog(w).getDialog();
        ((EditText) d.findViewById(R.id.watchlist_dialog_name)).setText(text);
        d.findViewById(R.id.watchlist_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensFirstAndEachItemDoesItsCase() throws Exception {
        MainActivity a = launch(5).get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView items = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(12, items.getAdapter().getCount());
        Class<?>[] screens = {null, HoldingActivity.class, SummaryActivity.class, HeadlineActivity.class,
                CurrencyActivity.class, IndexActivity.class, ImportExportActivity.class,
                MyPreferenceActivity.class, null, HelpActivity.class};
        for (int i = 1; i < screens.length; i++) {
            if (screens[i] == null) continue;
            items.performItemClick(null, i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 3) assertEquals("19", next.getStringExtra("type"));
        }
        items.performItemClick(null, 10, 10);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Comments(HK)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        items.performItemClick(null, 11, 11);
        assertEquals("market://details?id=com.telderix.mobile.hke",
                shadowOf(a).getNextStartedActivity().getDataString());

        // Privacy policy: a dialog showing the asset page, which is there.
        items.performItemClick(null, 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(a.getAssets().open("privacy_policy.html").readAllBytes()).contains("stores"));
        ShadowDialog.getLatestDialog().dismiss();

        // Help: its screen shows the help text.
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(a.getString(R.string.help_text), text(help.getWindow().getDecorView(), R.id.help_text));

        // Item 0 puts the market list back; back twice exits.
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT").isAdded());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void settingsNightModeRecreatesMainAndLanguageShowsAndApplies() throws Exception {
        ActivityController<MainActivity> main = launch(5);
        MainActivity before = main.get();
        main.pause().stop();

        ActivityController<MyPreferenceActivity> sc = Robolectric.buildActivity(MyPreferenceActivity.class).setup();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) sc.get().getSupportFragmentManager()
                .findFragmentById(R.id.pref_container);
        ListPreference language = f.findPreference("language");
        language.setValue("zh-TW");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("繁體中文", language.getSummary().toString());
        assertTrue(FormatUtils.isChineseLocale());

        SwitchPreferenceCompat night = f.findPreference("night_mode");
        night.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        sc.get().finish();

        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity after = main.get();
        assertNotSame(before, after);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                after.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertFalse(MyApplication.nightModeChanged);
    }
}
