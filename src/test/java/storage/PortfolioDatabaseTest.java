/*
 * Checks that PortfolioDatabase.backup and restore give back every table the app reads. A fresh
 * PortfolioDatabase is opened before each test and closed after it. dump reads watchlist,
 * portfolio, trx_history and note in a fixed order, so the rows before and after a restore can be
 * compared with equals. One test adds data, backs it up, damages each table, restores and
 * compares. The other test restores only the header line and expects no change.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import model.WatchlistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortfolioDatabaseTest {

    private PortfolioDatabase db;

    @Before
    public void open() {
        db = new PortfolioDatabase(MyApplication.getAppContext());
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    /** What the app reads from each table, one string per row. */
    private List<String> dump() {
        List<String> rows = new ArrayList<>();
        // Each query has its own order by, so dumps taken at different times list their rows in
        // the same order.
        for (String query : new String[] {
                "select _id, name, watch_type from watchlist order by _id",
                "select stock_code, stock_name, watchlist_id from portfolio order by watchlist_id, stock_code",
                "select stock_code, stock_name, trx_date, trx_code, quantity, price, brokerage, total_amt, trx_note, watchlist_id"
                        + " from trx_history order by stock_code, trx_date",
                "select stock_code, watchlist_id, note_date, note_content from note order by stock_code, note_date" }) {
            // The test queries the open SQLiteDatabase field directly, outside the class's own
            // methods.
            Cursor c = db.database.rawQuery(query, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }

    @Test
    public void restoreGivesBackWhatBackupSaved() {
        // A second watch list makes the restore put stocks back under more than one list id.
        long banks = WatchlistStore.addItem("Banks");
        db.database.execSQL("insert into portfolio (watchlist_id, stock_code, stock_name) values (?, '0005.HK', 'HSBC')",
                new Object[] { banks });
        NoteStore notes = new NoteStore(MyApplication.getAppContext());
        notes.open();
        // The line break inside the note checks that content with a newline survives a backup read
        // one record per line.
        notes.addNote("0005.HK", "Results in March.\nDividend twice a year.");
        notes.close();
        List<String> before = dump();

        // Through a text file, one record a line.
        List<String> lines = Arrays.asList(String.join("\n", db.backup()).split("\n"));
        // Each table is changed in a different way (deleted, partly deleted, renamed) so the
        // restore must rebuild all four.
        db.database.execSQL("delete from note");
        db.database.execSQL("delete from trx_history where stock_code='0011.HK'");
        db.database.execSQL("update portfolio set stock_name='changed'");
        db.database.execSQL("update watchlist set name = name || ' (old)'");
        assertNotEquals(before, dump());

        // The first line is a header, so every other line counts as one restored record.
        assertEquals(lines.size() - 1, db.restore(lines));
        assertEquals(before, dump());
    }

    @Test
    public void restoreWithNoRecordsKeepsTheData() {
        List<String> before = dump();
        // Entry 0 of the backup is its header line.
        String header = db.backup().get(0);

        // A restore that has a header but no records reports 0 and leaves the existing rows in
        // place, rather than clearing the tables.
        assertEquals(0, db.restore(Collections.singletonList(header)));
        assertEquals(before, dump());
    }
}
