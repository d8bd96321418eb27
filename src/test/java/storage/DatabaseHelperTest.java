/*
 * Checks under Robolectric that DatabaseHelper builds the "mydb" database and upgrades an old one.
 * The first test deletes the file so the helper creates it from scratch, then reads back the
 * seeded watch list, its stocks and its two trades. The second test writes a version-1 layout by
 * hand, opens it through the helper twice, and checks the upgraded rows. Both tests read rows
 * through row, which flattens a whole query result into one string.
 */
package storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telderix.mobile.hke.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = MyApplication.getAppContext();

    /**
     * Every value of every row is followed by '|', so two rows of two columns give "a|b|c|d|" and
     * an empty result gives "". Rows are not marked apart, so the expected strings depend on the
     * query's order.
     */
    private static String row(SQLiteDatabase db, String query) {
        Cursor c = db.rawQuery(query, null);
        StringBuilder row = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
        }
        c.close();
        return row.toString();
    }

    @Test
    public void freshDatabaseHasTheSeededWatchListStocksAndTrades() {
        // The app's start selected it and gave the stores their ids.
        assertEquals("1|Favourite|1", MyApplication.selectedWatchlistId + "|" + MyApplication.selectedWatchlistName + "|" + MyApplication.tradeWatchlistId);
        // The app's start may already have made the file, so it is deleted to force the create
        // path rather than reuse those rows.
        context.deleteDatabase("mydb");
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        assertEquals("1|Favourite|w|", row(db, "select _id, name, watch_type from watchlist"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "portfolio", "watchlist_id=1"));
        // Money columns hold scaled integers, and this seed already has the scaled values that the
        // version-1 test below expects after its upgrade.
        assertEquals("0011.HK|100|12770|18000|1295000|0293.HK|500|16520|6000|837000|",
                row(db, "select stock_code, quantity, price, brokerage, total_amt from trx_history where watchlist_id=1 order by stock_code"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "note"));
        helper.close();
    }

    @Test
    public void versionOneUpgradeMovesTradesToTheWatchListAndScalesMoneyOnce() {
        context.deleteDatabase("mydb");
        // Opening the file directly bypasses the helper, so nothing runs while the old layout is
        // built: no note table, no stock_name, and rows with a null watchlist_id.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mydb"), null);
        v1.execSQL("create table watchlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, watch_type TEXT, name TEXT UNIQUE)");
        v1.execSQL("create table portfolio (_id INTEGER PRIMARY KEY AUTOINCREMENT, watchlist_id INTEGER, stock_code TEXT)");
        v1.execSQL("create table trx_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, watchlist_id INTEGER, stock_code TEXT,"
                + " trx_code TEXT, quantity INTEGER, price INTEGER, brokerage INTEGER, total_amt INTEGER)");
        v1.execSQL("insert into watchlist (_id, watch_type, name) values (7, 'w', 'Mine')");
        v1.execSQL("insert into portfolio (stock_code) values ('0005.HK')");
        v1.execSQL("insert into trx_history (stock_code, trx_code, quantity, price, brokerage, total_amt)"
                + " values ('0005.HK', 'buy', 100, 12770, 1800000, 129500000)");
        // The helper compares this stored version with its own, and 1 makes it run the upgrade
        // path on the next open.
        v1.setVersion(1);
        v1.close();

        // The first open upgrades and is closed at once, so the second helper reopens a file that
        // is already at the new version.
        new DatabaseHelper(context).getWritableDatabase().close();
        // A second open finds version 4 and changes nothing.
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        assertEquals(4, db.getVersion());
        // The null watchlist_id is filled with 7, the id of the only watch list, not with 1.
        assertEquals("7|", row(db, "select watchlist_id from portfolio"));
        // The price 12770 is unchanged, while brokerage 1800000 becomes 18000 and total 129500000
        // becomes 1295000, a single division by 100 that the second open does not repeat.
        assertEquals("7|12770|18000|1295000|", row(db, "select watchlist_id, price, brokerage, total_amt from trx_history"));
        // The note table exists after the upgrade and starts empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "note"));
        helper.close();
    }
}
