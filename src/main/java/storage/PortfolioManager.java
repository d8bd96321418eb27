package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.List;

import app.common.FormatUtils;

/**
 * The stocks of the watch lists (table portfolio). Entries go to and come from the selected watch
 * list (MyApplication.selectedWatchlistId). getGroupEntries needs open() first; the other methods open and
 * close the database themselves.
 */
public class PortfolioManager extends PortfolioDatabase {

	public PortfolioManager(Context context) {
		super(context);
	}

	/** Entries of a watch list as "stock_code|stock_name", in the order they were added. */
	public List<String> getGroupEntries(String watchlistId) {
		List<String> entries = new ArrayList<String>();
		Cursor c = database.rawQuery("select stock_code, stock_name from portfolio where watchlist_id=? order by _id",
				new String[] { watchlistId });
		while (c.moveToNext()) {
			entries.add(c.getString(0) + "|" + c.getString(1));
		}
		c.close();
		return entries;
	}

	/** Adds the stock to the selected watch list. */
	public void add(String code, String name) {
		open();
		try {
			ContentValues cv = new ContentValues();
			cv.put("watchlist_id", MyApplication.selectedWatchlistId);
			cv.put("stock_code", code);
			cv.put("stock_name", name);
			database.insert("portfolio", null, cv);
		} finally {
			close();
		}
	}

	/** Removes the stock from the selected watch list. */
	public void remove(String code) {
		open();
		try {
			database.delete("portfolio", "stock_code=? and watchlist_id=?", new String[] { code, MyApplication.selectedWatchlistId });
		} finally {
			close();
		}
	}

	/** Adds the stock unless the selected watch list holds it already; name falls back to the code. */
	public void addToPortfolio(String name, String code) {
		if (!isInWatchlist(code)) {
			add(FormatUtils.toHkSymbol(code), name == null ? code : name);
		}
	}

	public void addToWatchlist(String symbol, String name) {
		addToPortfolio(name, symbol);
	}

	public void removeFromWatchlist(String symbol) {
		remove(FormatUtils.toHkSymbol(symbol));
	}

	/** Whether the selected watch list holds the stock, its code in any form ("5", "0005.HK"). */
	public boolean isInWatchlist(String code) {
		open();
		try {
			return DatabaseUtils.queryNumEntries(database, "portfolio", "stock_code=? and watchlist_id=?",
					new String[] { FormatUtils.toHkSymbol(code), MyApplication.selectedWatchlistId }) > 0;
		} finally {
			close();
		}
	}
}
