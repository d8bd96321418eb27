/*
 * Drives the company data screens under Robolectric against StubServer, each opened by an intent
 * whose string extras match what its caller sends. A test starts the activity through start or
 * launch, then waitFor pumps the main looper until the fetched data is bound. After that it reads
 * the views directly: table cells, adapter rows, recorded intents and dialogs. setUp restarts the
 * server and puts a fresh Quote into the app data before every test, because the screens read it.
 * Some tests also hold back and reorder background fetches, or recreate the activity, to check
 * that each screen keeps the right state.
 */
package com.telderix.mobile.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adapter.HeadlineAdapter;
import model.Headline;
import model.Quote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** Jobs 15 to 22: the company data screens, each launched as its caller launches it. */
@RunWith(RobolectricTestRunner.class)
public class CompanyScreensTest {

    @Before
    public void setUp() {
        StubServer.start();
        // as QuoteDetailActivity does when a stock's screen opens
        MyApplication.getAppData().stock = new Quote();
    }

    /**
     * Builds an explicit intent for cls and reads extras as alternating key/value pairs. For
     * example, ("stock", "0005.HK", "name", "X") gives two extras. An odd count throws
     * ArrayIndexOutOfBoundsException at extras[i + 1]. setup() takes the activity through create,
     * start, resume and visible, so its first fetch has already been handed off when this returns.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> cls, String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.telderix.mobile.hke", cls.getName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Returns only the activity; a test that later needs recreate() keeps the controller from
     * start instead.
     */
    private static <T extends Activity> T launch(Class<T> cls, String... extras) {
        return start(cls, extras).get();
    }

    /**
     * Polls up to 200 times with a 50 ms sleep, so roughly 10 s. The sleep gives the fetch's
     * background thread time to finish, and the idle runs its result delivery on the main looper.
     * One last idle and the assert then fail the test with "screen got its data" if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("screen got its data", done.getAsBoolean());
    }

    /**
     * Row and column are zero-based. The casts assume every child of the table is a TableRow whose
     * cells are TextViews.
     */
    private static String cell(TableLayout table, int row, int col) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh row view instead of reading the ListView's children, so it
     * works whether or not the list has been laid out.
     */
    private static TextView rowText(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * The native graphics mode and the fixed 360 dp screen give real measured heights and widths,
     * which the alignment checks below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, so unequal rows would show
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void incomeStatementQuarterlyThenYearlyInLinedUpColumns() throws Exception {
        // Type "15" is the income statement code that FetchTask routes to the statement fetch, and
        // the first load shows quarterly figures.
        StatementActivity a = launch(StatementActivity.class, "stock", "0005.HK", "name", "HSBC", "type", "15");
        TableLayout labels = a.findViewById(R.id.statement_frozenTable);
        TableLayout values = a.findViewById(R.id.statement_contentTable);
        waitFor(() -> values.getChildCount() > 1);

        // Each statement line gets one row in the frozen label table and one in the scrolling
        // value table, so both tables must hold the same number of rows.
        assertEquals(labels.getChildCount(), values.getChildCount());
        assertEquals("Revenue", cell(labels, 0, 0));
        assertEquals("Total revenue", cell(labels, 1, 0));
        // four periods and the empty cell after the last '|'
        assertEquals(5, ((TableRow) values.getChildAt(1)).getChildCount());
        for (int c = 0; c < 4; c++) assertTrue(cell(values, 1, c).length() > 0);
        String quarterly = cell(values, 1, 0);
        // row 1 is a header row of the income statement
        assertEquals(Typeface.BOLD, ((TextView) ((TableRow) labels.getChildAt(0)).getChildAt(0)).getTypeface().getStyle());
        // Idling a second of posted time lets the pending layout pass run, so getTop returns
        // laid-out positions. Equal tops in every row mean each label row is exactly as tall as
        // its value row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int r = 0; r < labels.getChildCount(); r++) {
            assertEquals("row " + r, labels.getChildAt(r).getTop(), values.getChildAt(r).getTop());
        }

        // Spinner position 1 asks for yearly figures. The wait ends once row 1's first value
        // differs from the quarterly one. The stub's yearly figure starts with 66 once thousands
        // separators are removed.
        Spinner spinner = a.findViewById(R.id.statement_spinner);
        spinner.setSelection(1);
        waitFor(() -> !cell(values, 1, 0).equals(quarterly));
        assertTrue(cell(values, 1, 0).replace(",", "").startsWith("66"));

        // quarterly picked and yearly again while the quarterly fetch still runs: the yearly stays
        List<Runnable> fetches = new ArrayList<>();
        // From here AsyncTasks are queued in fetches instead of running, so index 0 holds the
        // quarterly fetch and index 1 the later yearly fetch. The executor is restored before
        // either runs. Running the yearly fetch first and the quarterly one last makes the older
        // request finish last, and the yearly figure must still be shown.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetches.get(1).run();
        fetches.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cell(values, 1, 0).replace(",", "").startsWith("66"));

        // The cash flow's long labels leave room for the first value column on a 360 dp screen.
        StatementActivity cash = launch(StatementActivity.class, "stock", "0005.HK", "name", "HSBC", "type", "17");
        TableLayout cashLabels = cash.findViewById(R.id.statement_frozenTable);
        TableLayout cashValues = cash.findViewById(R.id.statement_contentTable);
        waitFor(() -> cashValues.getChildCount() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The value table's parent is its scroller. Every label must fit inside the frozen table,
        // and every first value cell inside the scroller's visible width, with both having
        // non-zero width.
        View scroller = (View) cashValues.getParent();
        for (int r = 0; r < cashLabels.getChildCount(); r++) {
            View label = ((TableRow) cashLabels.getChildAt(r)).getChildAt(0);
            View first = ((TableRow) cashValues.getChildAt(r)).getChildAt(0);
            assertTrue("row " + r, label.getWidth() > 0 && label.getRight() <= cashLabels.getWidth());
            assertTrue("row " + r, first.getWidth() > 0 && first.getRight() <= scroller.getWidth());
        }
    }

    @Test
    public void statisticsFirstTabShowsValuationRows() throws Exception {
        // Statistics open on the first ViewPager page, and its list lives inside that page's view.
        FinStatisticActivity a = launch(FinStatisticActivity.class, "stock", "0005.HK", "name", "HSBC");
        ViewPager pager = a.findViewById(R.id.fin_stat_viewpager);
        ListView list = pager.getChildAt(0).findViewById(R.id.fin_stat_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(0, pager.getCurrentItem());
        TextView heading = rowText(list, 0, R.id.fin_stat_section);
        assertEquals("Valuation measures", heading.getText().toString());
        assertEquals(View.VISIBLE, heading.getVisibility());
        assertEquals("Market cap (intra-day)", rowText(list, 0, R.id.fin_stat_element).getText().toString());
        // A section heading shows only on the first row of its section; later rows of the same
        // section hide it with GONE.
        assertEquals(View.GONE, rowText(list, 1, R.id.fin_stat_section).getVisibility());
        assertEquals("Forward P/E", rowText(list, 3, R.id.fin_stat_element).getText().toString());
        assertEquals("6.92", rowText(list, 3, R.id.fin_stat_value).getText().toString());
    }

    @Test
    public void dividendRowsShown() throws Exception {
        DividendActivity a = launch(DividendActivity.class, "stock", "0005.HK", "name", "HSBC");
        ListView list = a.findViewById(R.id.dividend_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);

        // The stub's reply holds three dividends; dates are shown day/month/year and the amount
        // carries its currency.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("USD 0.31 per share", rowText(list, 0, R.id.dividend_text_amount).getText().toString());
        assertEquals("07/03/2024", rowText(list, 0, R.id.dividend_text_exdate).getText().toString());
        assertEquals("25/04/2024", rowText(list, 0, R.id.dividend_text_pddate).getText().toString());
    }

    @Test
    public void companySummaryAndWebsiteOpeningWebScreen() throws Exception {
        CompanyInfoActivity a = launch(CompanyInfoActivity.class, "stock", "0005.HK", "name", "HSBC");
        TextView summary = a.findViewById(R.id.company_info_summary);
        waitFor(() -> summary.getText().length() > 0);
        assertTrue(summary.getText().toString().startsWith("HSBC Holdings plc provides banking"));

        TextView website = a.findViewById(R.id.company_info_website);
        assertEquals("https://www.hsbc.com", website.getText().toString());
        website.performClick();
        // The shadow only records the started intent, so the test builds the web screen itself
        // from that same intent.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), started.getComponent().getClassName());

        WebContentActivity web = Robolectric.buildActivity(WebContentActivity.class, started).setup().get();
        WebView view = web.findViewById(R.id.web_content_webView);
        assertEquals("https://www.hsbc.com", shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) web.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_refresh);
        // While the page loads, the refresh item carries an action view.
        assertNotNull(refresh.getActionView());
        // Robolectric's WebView loads nothing and reports no progress, so the test calls the
        // chrome client itself. A progress of 100 must hide the refresh item.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(refresh.isVisible());
    }

    @Test
    public void officersListedFromProfile() throws Exception {
        OfficerActivity a = launch(OfficerActivity.class, "stock", "0005.HK", "name", "HSBC");
        ListView list = a.findViewById(R.id.officers_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Mr. Noel Paul Quinn", rowText(list, 0, R.id.officer_text_name).getText().toString());
        assertEquals("Group CEO & Executive Director", rowText(list, 0, R.id.officer_text_title).getText().toString());
    }

    @Test
    public void stockYahooHeadlinesAndTapOpensLink() throws Exception {
        // With a stock and a "source" extra the screen shows that stock's news, and the toolbar
        // dropdown used for general news stays hidden.
        HeadlineActivity a = launch(HeadlineActivity.class, "stock", "0005.HK", "name", "HSBC", "source", "yahoo");
        ListView list = a.findViewById(R.id.headline_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(View.GONE, a.findViewById(R.id.toolbar_spinner).getVisibility());
        // the menu, built after the data came, keeps its refresh item hidden
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_refresh).isVisible());
        String title = rowText(list, 0, R.id.headline_text_content).getText().toString();
        assertTrue(title, title.contains("HSBC"));
        // The tap must start an ACTION_VIEW intent for the headline's http link.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http"));

        // a row that showed a headline without date and summary, reused for one with both
        Headline bare = new Headline(), full = new Headline();
        bare.title = "Bare";
        full.title = "Full";
        full.pubDate = "17 Dec 2026 09:30";
        full.description = "Summary";
        HeadlineAdapter adapter = (HeadlineAdapter) list.getAdapter();
        adapter.setHeadlines(Arrays.asList(bare, full));
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.headline_text_date).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.headline_text_summary).getVisibility());
    }

    @Test
    public void generalNewsFollowsDropdown() throws Exception {
        // Type "19" with an empty stock is general news. The dropdown starts at position 1, and
        // picking position 2 fetches another feed, detected when the first title changes.
        HeadlineActivity a = launch(HeadlineActivity.class, "stock", "", "name", "", "type", "19", "source", "google");
        ListView list = a.findViewById(R.id.headline_list_view);
        waitFor(() -> list.getAdapter().getCount() > 0);
        String business = rowText(list, 0, R.id.headline_text_content).getText().toString();

        Spinner dropdown = a.findViewById(R.id.toolbar_spinner);
        assertEquals(1, dropdown.getSelectedItemPosition());
        dropdown.setSelection(2);
        waitFor(() -> !rowText(list, 0, R.id.headline_text_content).getText().toString().equals(business));
        assertTrue(list.getAdapter().getCount() > 0);
    }

    /**
     * The note dialog is a framework DialogFragment tagged "note_item". The first idle lets its
     * show transaction attach it, and the last one lets the list update after OK.
     */
    private static void saveNote(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("note_item");
        View v = dialog.getView();
        ((EditText) v.findViewById(R.id.note_dialog_content)).setText(text);
        v.findViewById(R.id.note_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A measure spec of 0 is UNSPECIFIED. Laying out at 480x800 px makes the RecyclerView create
     * its first child, and the lookup returns a view inside row 0.
     */
    private static TextView noteRow(RecyclerView list, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(id);
    }

    @Test
    public void noteAddedEditedAndDeleted() throws Exception {
        // The controller is kept so that recreate() can later simulate a configuration change.
        ActivityController<NoteActivity> c = start(NoteActivity.class, "stock", "0005.HK", "name", "HSBC");
        NoteActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.note_list);
        // no notes yet: the add dialog opens by itself
        saveNote(a, "Buy below 60");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Buy below 60", noteRow(list, R.id.note_item_content).getText().toString());

        noteRow(list, R.id.note_item_btn_edit).performClick();
        saveNote(a, "Buy below 58");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Buy below 58", noteRow(list, R.id.note_item_content).getText().toString());

        // the screen turns while the edit dialog is open: OK still edits that note
        noteRow(list, R.id.note_item_btn_edit).performClick();
        // recreate() destroys the activity and builds a new one while the edit dialog is open. The
        // restored dialog must still edit the same note, leaving one row with the new text.
        a = c.recreate().get();
        list = a.findViewById(R.id.note_list);
        saveNote(a, "Buy below 57");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Buy below 57", noteRow(list, R.id.note_item_content).getText().toString());

        noteRow(list, R.id.note_item_btn_delete).performClick();
        // The latest AlertDialog is the delete confirmation, and its positive button removes the
        // note.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());

        // the add button shows the add icon of the app's other add buttons, and opens the dialog
        FloatingActionButton add = a.findViewById(R.id.note_list_fab_add);
        // getCreatedFromResId gives the resource the button's drawable was loaded from.
        assertEquals(android.R.drawable.ic_input_add, shadowOf(add.getDrawable()).getCreatedFromResId());
        add.performClick();
        saveNote(a, "Sell above 70");
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
