/*
 * Reads and writes trades in the local trade history store and prices the stored holdings. Each
 * method opens its own TradeHistoryStore and closes it after use. getHoldingsWithValue loads
 * holding summaries and downloads live quotes for all of them through QuoteDownloader in one
 * request. It then fills each holding's value, gain and day change, and the portfolio totals on
 * the response from MyApplication.
 */
package finance;

import android.util.Log;

import app.common.FormatUtils;

import com.telderix.mobile.hke.MyApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ApiResponse;
import model.Holding;
import model.Trade;
import model.Quote;

import storage.TradeHistoryStore;

public class PortfolioQuotes {

	private static final String logTag = PortfolioQuotes.class.getName();
	
	public static Trade saveTrade(Trade t) {
		
		TradeHistoryStore db = new TradeHistoryStore(MyApplication.getAppContext());
		db.open();
		try {
			// A positive id updates the stored trade; a null, zero or negative id inserts it. The
			// store is closed in finally even if the write throws.
			if (t.id!=null && t.id>0)
				db.updateTrade(t);
			else
				db.insertTrade(t);
		} finally {
			db.close();
		}		
		return t;
	}

	public static Trade loadTrade(Long id) {
		
		Trade h;
		
		TradeHistoryStore db = new TradeHistoryStore(MyApplication.getAppContext());
		db.open();
		h = db.getTrade(id);
		db.close();		
		return h;
	}
	
	public static ApiResponse getHoldingsByStockCode(String stockCode) {
		
		ApiResponse data = MyApplication.getAppData();
		TradeHistoryStore db = new TradeHistoryStore(MyApplication.getAppContext());
		db.open();
		List<Holding> holdings = db.getTradeSummaries(false, stockCode);
		db.close();
		
		data.holdings = holdings;
		return data;		
	}	
	
	public static ApiResponse getHoldingsWithValue(String includeClosed) {
		
		ApiResponse data = MyApplication.getAppData();
		TradeHistoryStore db = new TradeHistoryStore(MyApplication.getAppContext());
		db.open();
		// Only "Y", in any case, includes closed positions; null or any other value leaves them
		// out, since the store receives the negated flag.
		boolean includeClosedPositions = "Y".equalsIgnoreCase(includeClosed);
		List<Holding> holdings = db.getAllTradeSummaries(!includeClosedPositions);
		db.close();
		
		// Totals are zeroed first so that an empty portfolio or a failure below returns zeros
		// rather than figures already on the response.
		data.totalCost = 0;
		data.totalValue = 0;
		data.totalGain = 0;
		data.gainRatio = 0;
		data.totalDayChange = 0;
		data.dayChangeRatio = 0;
		data.totalAnnualDividend = 0;
		try {
		
			if (holdings.size()>0) {
				
				StringBuffer sb = new StringBuffer();
				for(Holding h : holdings) {
					String code = FormatUtils.stripExtension(h.stockCode);
					// Four digits such as 0005 become r_hk00005; five digits such as 00700 become
					// r_hk00700.
					if (code.length()>=5)
						sb.append("r_hk").append(code).append(",");
					else
						sb.append("r_hk0").append(code).append(",");
				}
				String codes = sb.toString();
				codes = codes.substring(0, codes.length()-1);
				List<Quote> quotes = QuoteDownloader.downloadQuotes(codes);
				data.quotes = quotes;
				
				Map<String, Quote> qt = new HashMap<String, Quote>();
				for(Quote q : quotes) {
					// Quotes are keyed by symbol, so a later quote with the same symbol replaces
					// an earlier one.
					qt.put(q.symbol, q);
				}
				
				double totalCost = 0;
				double totalValue = 0;
				double totalGain = 0;
				double totalDayChange = 0;
				double totalAnnualDividend = 0;
				
				for(Holding h : holdings) {
					String symbol = FormatUtils.toHkSymbol(h.stockCode);
					Quote q = qt.get(symbol);
					
					double price = 0;
					double dailyChange = 0;
					try {
						// If the price parses but the change does not, the price is kept and the
						// day change stays 0.
						price = Double.valueOf(q.price);
						dailyChange = Double.valueOf(q.change);
					} catch(Throwable t) {}
					
					double shares = h.quantity;
					double marketValue = shares * price;
					h.marketValue = marketValue;
					double originalValue = h.totalCost;
					// Example: 1000 shares at 12.50 with a cost of 10000 give a value of 12500, a
					// gain of 2500 and, below, a gainRatio of 0.25.
					double gain = marketValue-originalValue;
					h.gain = gain;
					// The day's change is shares times the price change: 1000 shares with a change
					// of 0.50 gives 500.
					double dayChange = shares * dailyChange;
					h.dayChange = dayChange;
					
					// Ratios are fractions of cost, not percentages; a zero cost gives 0 instead
					// of Infinity or NaN.
					if (originalValue!=0) {
						h.dayChangeRatio = (dayChange/originalValue);
						h.gainRatio = (gain/originalValue);
					} else {
						h.dayChangeRatio = 0;
						h.gainRatio = 0;
					}
					// A position with no shares reports no gain even if cost remains; its cost
					// still enters totalCost, while totalGain adds this 0.
					if (shares==0) {
						h.gain = 0;
						h.dayChangeRatio = 0;
						h.gainRatio = 0;
					}
					// A holding with no downloaded quote keeps its stored name and counts at no value.
					if (q != null) {
						h.price = q.price;
						h.change = q.change;
						h.changePercent = q.changePercent;
						h.stockName = q.name;
					}
					
					totalCost += originalValue;
					totalGain += h.gain;
					totalDayChange += dayChange;
					totalAnnualDividend += h.annualDividend;
					totalValue += marketValue;
				}
				data.totalCost = totalCost;
				data.totalValue = totalValue;
				data.totalGain = totalGain;
				data.totalDayChange = totalDayChange;
				data.totalAnnualDividend = totalAnnualDividend;
				if (totalCost!=0) {
					data.gainRatio = (totalGain/totalCost);
					data.dayChangeRatio = (totalDayChange/totalCost);
				} else {
					data.gainRatio = 0;
					data.dayChangeRatio = 0;
				}
			}
		} catch (Exception ex) {
			// On failure the zeroed totals stay and holdings are returned with the fields set so
			// far.
			Log.e(logTag, "holding. err="+ex.getMessage());
		}
		
		data.holdings = holdings;
		return data;		
	}		
}
