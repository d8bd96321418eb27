package startup;

import android.content.Context;
import android.database.Cursor;

import com.telderix.mobile.hke.MyApplication;

import model.WatchlistStore;
import storage.DatabaseHelper;

/**
 * Runs once from MyApplication.onCreate, before any screen: opens (on a fresh install creates)
 * the database and sets the ids that the stores and the fetches read.
 */
public class AppInitializer {

    public static void init(Context context) {
        // The selected watch list: its id in selectedWatchlistId (market list, notes), its name in selectedWatchlistName.
        WatchlistStore.refresh();

        // Trades belong to the first watch list, the one the seeded and upgraded trades use.
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            Cursor c = helper.getReadableDatabase().rawQuery(
                    "select _id from watchlist where watch_type='w' order by _id limit 1", null);
            MyApplication.tradeWatchlistId = c.moveToFirst() ? c.getString(0) : MyApplication.selectedWatchlistId;
            c.close();
        } finally {
            helper.close();
        }
    }
}
