package model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.List;

import storage.DatabaseHelper;

/**
 * The watch lists (table watchlist) as "id|name" entries, and the selected one: its id in
 * MyApplication.selectedWatchlistId, its name in MyApplication.selectedWatchlistName.
 */
public class WatchlistStore {

	/** Every watch list as "id|name", in the order they were made. */
	public static List<String> getWatchlists() {
		List<String> items = new ArrayList<String>();
		DatabaseHelper helper = new DatabaseHelper(MyApplication.getAppContext());
		try {
			Cursor c = helper.getReadableDatabase().rawQuery("select _id, name from watchlist order by _id", null);
			while (c.moveToNext()) {
				items.add(c.getLong(0) + "|" + c.getString(1));
			}
			c.close();
		} finally {
			helper.close();
		}
		return items;
	}

	/** Adds a watch list; a name already used is refused (names are unique). */
	public static long addItem(String name) {
		ContentValues cv = new ContentValues();
		cv.put("watch_type", "w");
		cv.put("name", name);
		DatabaseHelper helper = new DatabaseHelper(MyApplication.getAppContext());
		try {
			return helper.getWritableDatabase().insert("watchlist", null, cv);
		} finally {
			helper.close();
		}
	}

	/** Renames the watch list with this id; returns the rows changed (0 if the name is taken). */
	public static int updateItem(String id, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		DatabaseHelper helper = new DatabaseHelper(MyApplication.getAppContext());
		try {
			return helper.getWritableDatabase().updateWithOnConflict("watchlist", cv, "_id=?",
					new String[] { id }, SQLiteDatabase.CONFLICT_IGNORE);
		} finally {
			helper.close();
		}
	}

	/**
	 * Re-reads the lists and keeps the selection valid: the selected list's current name goes to
	 * selectedWatchlistName; when none is selected or it is gone, the first list is selected.
	 */
	public static void refresh() {
		List<String> items = getWatchlists();
		String first = null;
		for (String item : items) {
			String[] parts = item.split("\\|", -1);
			if (first == null)
				first = item;
			if (parts[0].equals(MyApplication.selectedWatchlistId)) {
				MyApplication.selectedWatchlistName = parts[1];
				return;
			}
		}
		if (first != null) {
			String[] parts = first.split("\\|", -1);
			MyApplication.selectedWatchlistId = parts[0];
			MyApplication.selectedWatchlistName = parts[1];
		}
	}
}
