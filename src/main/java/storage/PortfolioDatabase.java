/*
 * Shared base for the stores: it owns a DatabaseHelper, exposes the writable database once open()
 * is called, and converts the whole database to and from pipe-separated text lines. backup writes
 * a header line, then W, P, T and N lines for watchlist, portfolio, trade and note rows inside one
 * transaction. restore parses the same prefixes back and replaces existing rows within a single
 * transaction that commits only when at least one record was inserted.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PortfolioDatabase {
	private static final String TAG = PortfolioDatabase.class.getName();
	/**
	 * Null until open() runs; subclasses query through it directly.
	 */
	SQLiteDatabase database;
	NumberFormat integerFormat = new DecimalFormat("#,###,###");
	NumberFormat twoDecimalFormat = new DecimalFormat("#,###,###.00");
	NumberFormat priceFormat = new DecimalFormat("###.000");

	android.text.format.DateFormat dateFormat = new android.text.format.DateFormat();

	DatabaseHelper helper;

	public PortfolioDatabase(Context c) {
		helper = new DatabaseHelper(c);
	}

	/**
	 * Close all connection to database
	 */
	public void close() {
		// Closing the helper closes the database obtained in open(); call open() again before
		// further use.
		helper.close();
	}

	// backup lines:
	// S|4|yyyy-MMM-dd hh:mm:ss
	// W|_id|name|description|watch_type|reserve_txt|reserve_int|
	// P|...
	// T|...
	// N|...
	/**
	 * Backup database into lines of text, starting with a header line S|4|yyyy-MMM-dd hh:mm:ss
	 * 
	 * @return a list of strings
	 */
	public List<String> backup() {
		List<String> list = new ArrayList<String>();
		try {
			// Reading all four tables inside one transaction gives a consistent snapshot;
			// endTransaction in finally releases it even if a query throws.
			database.beginTransaction();
			String header = "S|4|" + android.text.format.DateFormat.format("yyyy-MMM-dd hh:mm:ss", new Date());
			list.add(header);
			{ // watchlist table
				Cursor c = database.rawQuery("select _id, name, description, watch_type, reserve_txt, reserve_int from watchlist", null);
				while (c.moveToNext()) {
					StringBuffer b = new StringBuffer();
					b.append(c.getLong(0)).append("|");
					b.append((c.getString(1))).append("|");
					b.append(c.getString(2)).append("|");
					b.append(c.getString(3)).append("|");
					b.append(c.getString(4)).append("|");
					// The trailing pipe adds an empty final field, which restore keeps by
					// splitting with limit -1 and then ignores.
					b.append(c.getLong(5)).append("|");
					list.add("W|" + b.toString());
				}
				c.close();
			}

			{ // portfolio table ; P|quantity|stock_code|stock_name|watchlist_id
				Cursor c = database.rawQuery("select quantity, stock_code, stock_name, watchlist_id from portfolio order by stock_name", null);
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					StringBuffer b = new StringBuffer();
					b.append("P|").append(c.getInt(0)).append("|");
					b.append(c.getString(1)).append("|");
					b.append(c.getString(2)).append("|");
					// watchlist_id is the last P field; restore falls back to 1 when a line lacks
					// it.
					b.append(c.getString(3));
					list.add(b.toString());
					c.moveToNext();
				}
				c.close();
			}

			{ // trx_history table
				Cursor c = database
						.rawQuery(
								"select stock_code, stock_name, trx_date, trx_code, quantity, price, brokerage, total_amt, trx_note, watchlist_id from trx_history order by stock_code, trx_date",
								null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					StringBuffer b = new StringBuffer();
					b.append("T|");
					b.append(c.getString(0)).append("|"); // stock_code
					b.append(c.getString(1)).append("|"); // stock_name
					b.append(c.getLong(2)).append("|"); // trx_date
					b.append(c.getString(3)).append("|"); // trx_code
					b.append(c.getLong(4)).append("|"); // quantity
					b.append(c.getLong(5)).append("|"); // price
					b.append(c.getLong(6)).append("|"); // brokerage
					b.append(c.getLong(7)).append("|"); // total_amt
					b.append(c.getString(8)).append("|"); // trx_note
					// Read as text so the number is written unchanged; restore parses it with
					// Integer.parseInt.
					b.append(c.getString(9)); // watchlist_id

					list.add(b.toString());
					c.moveToNext();
				}
				c.close();
			}

			{ // note table
				Cursor c = database.rawQuery(
						"select stock_code, watchlist_id, note_date, note_content, txt1, txt2, num1 from note order by stock_code, note_date", null);
				while (c.moveToNext()) {
					StringBuffer b = new StringBuffer();
					b.append(c.getString(0)).append("|"); // stock_code
					b.append(c.getLong(1)).append("|"); // watchlist_id
					b.append(c.getLong(2)).append("|"); // note_date
					// Newlines are encoded so that a multi-line note stays on one backup line.
					b.append(encodeNewlines(c.getString(3))).append("|"); // note_content
					b.append(c.isNull(4) ? "" : c.getString(4)).append("|"); // txt1, empty when not set
					b.append(c.isNull(5) ? "" : c.getString(5)).append("|"); // txt2
					b.append(c.getLong(6)); // num1
					list.add("N|" + b.toString());
				}
				c.close();
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return list;
	}

	/**
	 * Open database connection
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		database = helper.getWritableDatabase();
	}

	/**
	 * Replace newline by a custom string `!`
	 */
	public String encodeNewlines(String noteContent) {
		// CRLF, CR and LF each become the same three-character marker, so a two-line note joined
		// by CRLF comes back from decodeNewlines joined by LF only.
		return noteContent.replaceAll("\\r\\n|\\r|\\n", "`!`");
	}

	public String decodeNewlines(String noteContent) {
		return noteContent.replaceAll("`!`", "\n");
	}

	/**
	 * Restore portfolio to database
	 * @param lines lines read from flat file
	 * @return number of records restored
	 */
	public int restore(List<String> lines) {
		int recordCount = 0;
		boolean watchlistCleared = false;
		database.beginTransaction();
		try {
			// clear the tables
			database.execSQL("delete from PORTFOLIO");
			database.execSQL("delete from TRX_HISTORY");
			database.execSQL("delete from NOTE");

			Iterator<String> it = lines.iterator();
			while (it.hasNext()) {
				String[] parts = it.next().split("\\|", -1); // -1 keeps trailing empty fields
				SQLiteDatabase db = null;
				ContentValues values = null;
				String tableName = null;
				// A known line with too few fields throws ArrayIndexOutOfBoundsException, which
				// the outer catch turns into -1 and a rollback.
				if ("P".equals(parts[0])) {
					values = new ContentValues();
					values.put("quantity", parts[1]);
					values.put("stock_code", parts[2]);
					values.put("stock_name", parts[3]);
					// Older lines without a watchlist_id field, such as P|100|code|name with four
					// fields, are assigned watchlist 1.
					values.put("watchlist_id", parts.length > 4 ? Integer.parseInt(parts[4]) : 1);
					db = database;
					tableName = "portfolio";
				} else if ("T".equals(parts[0])) {
					values = new ContentValues();
					values.put("stock_code", parts[1]);
					values.put("stock_name", parts[2]);
					values.put("trx_date", Long.parseLong(parts[3]));
					values.put("trx_code", parts[4]);
					values.put("quantity", Integer.parseInt(parts[5]));
					values.put("price", Integer.parseInt(parts[6]));
					values.put("brokerage", Integer.parseInt(parts[7]));
					values.put("total_amt", Integer.parseInt(parts[8]));
					values.put("trx_note", parts[9]);
					values.put("watchlist_id", parts.length > 10 ? Integer.parseInt(parts[10]) : 1);
					db = database;
					tableName = "trx_history";
				} else if ("N".equals(parts[0])) {
					values = new ContentValues();
					values.put("stock_code", parts[1]);
					values.put("watchlist_id", Long.parseLong(parts[2]));
					values.put("note_date", Long.parseLong(parts[3]));
					values.put("note_content", decodeNewlines(parts[4]));
					values.put("txt1", parts[5]);
					values.put("txt2", parts[6]);
					// An unparsable num1 is ignored and the column is left unset instead of
					// failing the restore; reserve_int below works the same way.
					try {
						values.put("num1", Long.parseLong(parts[7]));
					} catch (Exception e) {
					}
					db = database;
					tableName = "note";
				} else if ("W".equals(parts[0])) {
					if (!watchlistCleared) {
						database.execSQL("delete from WATCHLIST");
						watchlistCleared = true;
					}

					values = new ContentValues();
					// Original _id values are reinserted so the watchlist_id references in P, T
					// and N lines still match.
					values.put("_id", parts[1]);
					values.put("name", parts[2]);
					values.put("description", parts[3]);
					values.put("watch_type", parts[4]);
					values.put("reserve_txt", parts[5]);
					try {
						values.put("reserve_int", Long.parseLong(parts[6]));
					} catch (Exception e) {
					}

					db = database;
					tableName = "watchlist";
				} else {
					// The S header line and any unknown prefix are skipped without counting.
					continue;
				}
				db.insertOrThrow(tableName, null, values); // insert into table name
				recordCount++;
			}
			// With zero inserted records the transaction is not marked successful, so
			// endTransaction rolls back the deletes and the old data survives.
			if (recordCount > 0) {
				database.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, "err restoring..." + e.getMessage(), e);
			// Any parse or insert failure also rolls back everything, since
			// setTransactionSuccessful was not reached; -1 distinguishes this from a restore of
			// zero records.
			return -1;
		} finally {
			database.endTransaction();
		}
		return recordCount;
	}
}
