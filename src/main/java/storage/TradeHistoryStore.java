package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.FormatUtils;
import model.Holding;
import model.Trade;

public class TradeHistoryStore extends PortfolioDatabase {

	public TradeHistoryStore(Context ctx) {
		super(ctx);
	}

	private ContentValues toContentValues(Trade transaction) {
		ContentValues values = new ContentValues();

		// Every code other than "buy" is stored negated, sells and dividends included;
		// cursorToTrade strips the sign on read.
		int multiplier = 1;
		if ("buy".equalsIgnoreCase(transaction.trxCode)) {
			multiplier = 1;
		} else {
			multiplier = -1;
		}

		// getTradeSummaries filters on this same tradeWatchlistId, so rows written under another value are
		// not summed.
		values.put("watchlist_id", Integer.valueOf(MyApplication.tradeWatchlistId));
		values.put("stock_code", transaction.stockCode);
		values.put("stock_name", transaction.stockName);
		values.put("trx_date", transaction.trxDate.getTime());
		values.put("trx_code", transaction.trxCode);
		values.put("quantity", multiplier * transaction.quantity);
		values.put("price", Math.round(transaction.price * 1000)); // db is stored in 1000
		values.put("brokerage", Math.round(transaction.brokerage * 100)); // and these in 100
		values.put("total_amt", multiplier * Math.round(transaction.totalAmount * 100));
		values.put("trx_note", transaction.note);
		return values;
	}

	public long insertTrade(Trade transaction) {
		ContentValues values = toContentValues(transaction);
		// Returns the new row id, or -1 if the insert failed.
		return database.insert("trx_history", null, values);
	}

	/** Delete a particular trade transaction */
	public void deleteTrade(Long id) {
		database.execSQL("delete from trx_history where _id=?", new String[] { Long.toString(id) });
	}

	public List<Holding> getAllTradeSummaries(boolean showHoldingsOnly) {
		return getTradeSummaries(showHoldingsOnly, null);
	}

	/**
	 * Retrieve all trade transaction summary
	 * 
	 * @param stockCode
	 *            pass null if want to fetch all records
	 * @return list of Holding
	 */
	public List<Holding> getTradeSummaries(boolean showHoldingsOnly, String stockCode) {
		List<Holding> tradeSummaryList = new ArrayList<Holding>();
		boolean isFirstStockCode = true;
		Cursor c;
		if (stockCode == null)
			c = database.rawQuery("select * from trx_history where watchlist_id = ? order by stock_code, stock_name, trx_date, _id",
					new String[] { MyApplication.tradeWatchlistId });
		else
			c = database.rawQuery("select * from trx_history where stock_code = ? and watchlist_id = ? order by trx_date, _id", new String[] {
					stockCode, MyApplication.tradeWatchlistId });

		String prevStockCode = null;
		double avgCost = 0;
		double totalDividends = 0;
		double totalCost = 0;
		double totalProfit = 0;
		long totalQuantity = 0;

		List<Trade> trxList = new ArrayList<Trade>();
		int trxCount = 0;
		while (c.moveToNext()) {
			trxCount++;
			Trade trx = cursorToTrade(c);
			// On the first row prevStockCode is null, so this test is true and the
			// isFirstStockCode branch takes it.
			if (!trx.stockCode.equalsIgnoreCase(prevStockCode)) {
				// if current stock != prev stock
				if (isFirstStockCode) {
					prevStockCode = trx.stockCode;
					isFirstStockCode = false;
				} else {
					// reached another stock; fill in with prev summary, then
					// reset all info...

					// add the prev stockCode summary into the summaryList
					Holding summary = new Holding();
					summary.quantity = totalQuantity;
					summary.totalCost = totalCost;
					summary.averageCost = avgCost;
					summary.realizedProfit = totalProfit;
					summary.dividends = totalDividends;
					summary.stockName = prevStockCode;
					summary.stockCode = prevStockCode;
					summary.trades = trxList;
					if (!showHoldingsOnly || totalQuantity != 0) {
						// when showing holdings only, stocks without shares left are skipped
						tradeSummaryList.add(summary);
					}

					// before processing 'trx', reset every state info
					prevStockCode = trx.stockCode;
					trxList = new ArrayList<Trade>();
					// The current row is the first of the new stock.
					trxCount = 1;
					avgCost = totalDividends = totalCost = totalProfit = 0;
					totalQuantity = 0;
				}
			}

			if ("sell".equalsIgnoreCase(trx.trxCode)) {
				// a sale is costed at the average cost before it
				trx.costOfSold = avgCost * trx.quantity.longValue();
				trx.profitLoss = trx.totalAmount.doubleValue() - trx.costOfSold;
				totalQuantity -= trx.quantity;
				totalCost -= trx.costOfSold;
				totalProfit += trx.profitLoss;
			} else if ("buy".equalsIgnoreCase(trx.trxCode)) {
				totalQuantity += trx.quantity.longValue();
				totalCost += trx.totalAmount.doubleValue();
			} else if ("dividend".equalsIgnoreCase(trx.trxCode)) {
				totalDividends += trx.totalAmount.doubleValue();
			}

			// average cost of the shares held after this transaction
			if (totalQuantity != 0) {
				// The rounded value is what the next sale is costed at, e.g. 1000.00 / 3 shares
				// gives 333.333.
				avgCost = FormatUtils.roundToThreeDecimals(totalCost / totalQuantity);
			} else { // when all shares are sold !!
				avgCost = 0;
			}
			trx.averageCost = avgCost;
			trxList.add(trx);
		}
		c.close();

		// still got last summary + trx to add
		if (trxCount > 0) {
			// add the prev stockCode summary into the summaryList
			Holding summary = new Holding();
			summary.quantity = totalQuantity;
			summary.totalCost = totalCost;
			summary.averageCost = avgCost;
			summary.realizedProfit = totalProfit;
			summary.dividends = totalDividends;
			summary.stockName = prevStockCode;
			summary.stockCode = prevStockCode;
			summary.trades = trxList;
			if (!showHoldingsOnly || totalQuantity != 0) {
				// when showing holdings only, stocks without shares left are skipped
				tradeSummaryList.add(summary);
			}
		}

		return tradeSummaryList;
	}

	/**
	 * Retrieve an individual trade transaction by its id
	 * 
	 * @param id
	 *            trade id
	 * @return the trade, or an empty one if none is found
	 */
	public Trade getTrade(Long id) {
		Cursor c;
		Trade trade = new Trade();
		c = database.rawQuery("select * from trx_history h where _id=?", new String[] { id.toString() });

		if (c.moveToFirst()) {
			trade = cursorToTrade(c);
		}
		c.close();
		return trade;
	}

	/**
	 * Cursor to Trade, convert result set into java object
	 */
	public Trade cursorToTrade(Cursor c) {
		Trade trade = new Trade();
		if (c != null) {
			trade.id = c.getLong(c.getColumnIndex("_id"));
			trade.stockCode = c.getString(c.getColumnIndex("stock_code"));
			trade.stockName = c.getString(c.getColumnIndex("stock_name"));

			trade.trxDate = new Date(c.getLong(c.getColumnIndex("trx_date")));
			trade.trxCode = c.getString(c.getColumnIndex("trx_code"));
			trade.quantity = Math.abs(c.getLong(c.getColumnIndex("quantity")));

			// Stored as scaled integers: price in thousandths (12770 is 12.77), brokerage and
			// total_amt in hundredths (1295000 is 12950.00).
			trade.price = c.getLong(c.getColumnIndex("price")) / 1000d;
			trade.brokerage = c.getLong(c.getColumnIndex("brokerage")) / 100d;
			trade.totalAmount = Math.abs(c.getLong(c.getColumnIndex("total_amt"))) / 100d;
			trade.note = c.getString(c.getColumnIndex("trx_note"));
		}
		return trade;

	}

	public long updateTrade(Trade trade) {
		ContentValues values = toContentValues(trade);
		// Returns the number of rows changed, 0 when no row has this id.
		return database.update("trx_history", values, "_id=?", new String[] { Long.toString(trade.id) });
	}

}
