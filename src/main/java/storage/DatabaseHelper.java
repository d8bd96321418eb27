/*
 * Defines the on-device SQLite schema of watchlist, portfolio, trx_history and note tables and
 * migrates older files to it. SQLiteOpenHelper calls onCreate for a missing database, which seeds
 * one watchlist plus sample portfolio and trade rows linked to it. It calls onUpgrade when the
 * stored version is below the one passed to super, and each step whose oldVersion guard matches is
 * applied.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper{

	public DatabaseHelper(Context context) {
		// Version 4 must rise together with any new onUpgrade step, otherwise existing databases
		// never run that step.
		super(context, "mydb", null, 4);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// watchlist(watchlist_id, watch_type, name, description)
		db.execSQL("CREATE TABLE watchlist ("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT, watch_type TEXT, name TEXT UNIQUE, description TEXT, reserve_txt TEXT, reserve_int INTEGER);");
		ContentValues cv;
		cv = new ContentValues();
		cv.put("watch_type", "w");
		cv.put("name", "Favourite");
		// The generated _id is reused as the watchlist_id of every seeded portfolio and trade row,
		// tying them to this single watchlist.
		long watchlistId = db.insert("watchlist", null, cv);

		// portfolio(portfolio_id, watchlist_id, stock_code, stock_name, company_name, note, cost, quantity)
		db.execSQL("CREATE TABLE portfolio ("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT, watchlist_id INTEGER, stock_code TEXT, stock_name TEXT, company_name TEXT, note TEXT, cost REAL, quantity INTEGER);");
		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "3988.HK");
		cv.put("stock_name", "3988.HK");
		cv.put("company_name", "RWE AG");
		db.insert("portfolio", null, cv);

		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0582.HK");
		cv.put("stock_name", "0582.HK");
		cv.put("company_name", "Adidas AG");
		db.insert("portfolio", null, cv);

		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0857.HK");
		cv.put("stock_name", "0857.HK");
		cv.put("company_name", "Deutsche Post AG");
		db.insert("portfolio", null, cv);

		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0206.HK");
		cv.put("stock_name", "0206.HK");
		cv.put("company_name", "Deutsche Lufthansa AG");
		db.insert("portfolio", null, cv);

		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0293.HK");
		cv.put("stock_name", "0293.HK");
		cv.put("company_name", "Deutsche Lufthansa AG");
		db.insert("portfolio", null, cv);

		// trx_history(trx_id, watchlist_id, stock_code, stock_name, trx_date, trx_code, quantity, clearing_fee, stamp_duty, trx_note)
		db.execSQL("CREATE TABLE trx_history ("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT, watchlist_id INTEGER, stock_code TEXT, stock_name TEXT, trx_date LONG, trx_code TEXT, quantity INTEGER, price INTEGER, brokerage INTEGER, total_amt INTEGER, clearing_fee INTEGER, stamp_duty INTEGER, trx_note TEXT,"
				+" number1 INTEGER, number2 INTEGER, txt1 TEXT, txt2 TEXT"
				+");");
		// The stock_code index serves the per-stock lookups and orderings on trx_history.
		db.execSQL("CREATE INDEX idx_trx_hist ON trx_history(stock_code)");


		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0011.HK");
		cv.put("stock_name", "0011.HK");
		// trx_date holds epoch milliseconds; a LONG column gets NUMERIC affinity under SQLite's
		// rules, so these values stay integers.
		cv.put("trx_date", new Date().getTime());
		cv.put("trx_code", "buy");
		cv.put("quantity", 100);
		// Money columns are integers in fixed scales matching TradeHistoryStore: price times 1000,
		// brokerage and total_amt times 100.
		cv.put("price", 12770);
		cv.put("brokerage", 18000);
		cv.put("total_amt", 1295000);
		cv.put("trx_note", "Sample transaction.");
		db.insert("trx_history", null, cv);

		cv = new ContentValues();
		cv.put("watchlist_id", watchlistId);
		cv.put("stock_code", "0293.HK");
		cv.put("stock_name", "0293.HK");
		cv.put("trx_date", new Date().getTime());
		cv.put("trx_code", "buy");
		cv.put("quantity", 500);
		cv.put("price", 16520);
		cv.put("brokerage", 6000);
		cv.put("total_amt", 837000);
		cv.put("trx_note", "Sample transaction.");
		db.insert("trx_history", null, cv);

		// This note definition is repeated in onUpgrade; the two must stay identical so created
		// and upgraded databases match.
		db.execSQL("CREATE TABLE note ("
				+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+" stock_code TEXT, watchlist_id INTEGER, note_date INTEGER, note_content TEXT,"
				+" txt1 TEXT, txt2 TEXT, num1 INTEGER"
				+");");
		db.execSQL("CREATE INDEX note_idx ON note(stock_code)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
		// Guards are not exclusive: a version 1 database runs all three blocks, version 2 the
		// first two, version 3 only this one.
		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE note ("
					+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+" stock_code TEXT, watchlist_id INTEGER, note_date INTEGER, note_content TEXT,"
					+" txt1 TEXT, txt2 TEXT, num1 INTEGER"
					+");");
			db.execSQL("CREATE INDEX note_idx ON note(stock_code)");
		}

		// Every portfolio and trade row is reassigned to the watchlist whose watch_type is 'w';
		// the transaction keeps both updates together.
		if (oldVersion < 3) { // db ver 2 -> ver 3
			db.beginTransaction();
			try {
				db.execSQL("update portfolio set watchlist_id=(select _id from watchlist where watch_type='w')");
				db.execSQL("update trx_history set watchlist_id=(select _id from watchlist where watch_type='w')");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Runs after the version 3 step, which does not matter because that step touches only
		// watchlist_id and this one only the money columns. Both operands are integers, so SQLite
		// truncates, for example 1255 / 100 gives 12.
		if (oldVersion == 1) { // v1 -> v2
			db.beginTransaction();
			try {
				db.execSQL("update trx_history set brokerage=brokerage/100,total_amt=total_amt/100");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

	}

}
