/*
 * Downloads real-time quotes as text lines from a quote service and maps each line into a Quote.
 * downloadQuotes takes a comma-separated list of service codes and splits each response line on
 * tildes into fixed-position fields. getQuote builds that list for one stock; getWatchlistQuotes
 * builds it for five fixed indices plus a watchlist and sorts the result. Small helpers add a plus
 * sign, pick a display name and round volume and turnover.
 */
package finance;

import android.util.Log;

import app.common.FormatUtils;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.ApiResponse;
import model.Quote;

import storage.PortfolioManager;

public class QuoteDownloader {

	private static final String logTag = QuoteDownloader.class.getName();

	/**
	 * Prefixes + unless the value contains a minus, so 0.50 becomes +0.50 and -0.50 is kept.
	 */
	private static String withPlusSign(String value) {
		if (value.indexOf("-")==-1)
			return "+"+value;
		return value;
	}
	
	/**
	 * With isTC the name is looked up by code, otherwise the service name is used; an empty result
	 * falls back to the service name.
	 */
	private static String pickName(boolean isTC, String code, String name) {
		String localName = null;
		if (isTC) {
			localName = SymbolLookup.lookupName(code);
		} else {
			localName = name;
		}
		if (!localName.isEmpty()) {
			name = localName;
		}
		return name;
	}
	
	private static String buildQuoteList(String watchlistId) {
		StringBuffer buf = new StringBuffer();
		PortfolioManager db = new PortfolioManager(MyApplication.getAppContext());
		try {
			buf.append("r_hkHSI,");       // Hang Seng Index
			buf.append("usDJI,");          // Dow Jones
			buf.append("usIXIC,");         // Nasdaq
			buf.append("sz399001,");       // Shenzhen Component Index
			buf.append("sh000001,");       // Shanghai Composite Index
			db.open();
			List<String> stocks = db.getGroupEntries(watchlistId);
			for(String line : stocks) {
				// Only the text before the first | of each stored entry is used as the symbol.
				String symbol = line.split("\\|", -1)[0];
				String code = FormatUtils.stripExtension(symbol);
				if (code.length()>=5)
					buf.append("r_hk").append(code).append(",");
				else
					buf.append("r_hk0").append(code).append(",");
			}
		} finally {
			db.close();
		}
		String codes = buf.toString();
		// Drops the trailing comma; the five index codes mean the buffer is never empty here.
		codes = codes.substring(0, codes.length()-1);
		return codes;
		
	}
	
	public static List<Quote> downloadQuotes (String codes) {
		List<Quote> quotes = new ArrayList<Quote>();
        HttpURLConnection urlConnection = null;
        // en chooses q.name below: field 46 for non-Chinese locales, the picked local name
        // otherwise.
        boolean tc = FormatUtils.isTraditionalChinese();
        boolean en = !FormatUtils.isChineseLocale();
        try {
			URL url = new URL("https://qt.gtimg.cn/q="+codes);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			InputStream in = urlConnection.getInputStream();
			BufferedReader br=new BufferedReader(new InputStreamReader(in, "GBK"));
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				// fields are separated by '~'
				String[] values = sCurrentLine.split("~");
				String code = values[2];
				// local names may be in other languages
				String localName = pickName(tc, code, values[1]);
				// Only one leading zero is removed, so 00700 becomes 0700.HK.
				if(values[2].substring(0,1).equals("0"))
					code = values[2].substring(1,values[2].length());
				else
					code = values[2];
				
				Quote q = new Quote();
				q.localName=localName;
				q.symbol = code+".HK";

				q.price=values[3];
				q.previousClose=values[4];
				q.open=values[5];
				
				q.time=values[30];
				q.change=withPlusSign(values[31]);
				q.changePercent=values[32]+"%";
				q.high=values[33];
				q.low=values[34];
				// A line with fewer than 50 fields throws, which ends the loop; quotes already
				// parsed are still returned.
				q.volume=toThousands(values[36]);
				q.turnover=toMillions(values[37]);
				q.peRatio=values[39];
				q.amplitude=values[43];
				q.marketCap=values[44];
				q.name = en?values[46]:localName;
				q.yearHigh=values[48];
				q.yearLow=values[49];
				quotes.add(q);
			}

		} catch(Exception ex) {
			Log.e(logTag, "Err downloading. "+ex.getMessage());
        } finally {
        	if (urlConnection!=null) {
        		urlConnection.disconnect();
        	}
        }

        return quotes;
	}
	
	/**
	 * Truncates, then rounds half up to whole millions: 2,499,999 gives 2 and 2,500,000 gives 3;
	 * text that is not a number is returned unchanged.
	 */
	private static String toMillions(String x) {
		try {
			long millions = 1000000L;
			double i = Double.parseDouble(x);
			long j = (long)i;
			long mult = (j+500000L)/millions;
			mult = mult*millions/millions;
			return mult+"";
		} catch (Exception ex) {}
		return x;
	}

	/**
	 * Returns x unchanged when it does not parse as a number.
	 */
	private static String roundScaled(String x, long divisor) {
		try {
			long scaled = divisor;
			double i = Double.parseDouble(x);
			long j = (long)i;
			// round to the nearest multiple of divisor, expressed in units of divisor
			long round = (j+(long)((double)scaled*.5));
			long mult = round/divisor*scaled;
            return (mult/scaled)+"";
        } catch (Exception ex) {}
		return x;
	}

	/**
	 * Example: 12,345 gives 12 and 12,500 gives 13.
	 */
	private static String toThousands(String x) {
		return roundScaled(x, 1000);
	}
	private static List<Quote> sortQuotes(List<Quote> quotes) {
		// Sorts in place and returns the same list, ignoring case: by symbol under a Chinese
		// locale, by name otherwise; a null on either side compares as equal.
		Collections.sort(quotes, new Comparator<Quote>(){
			public int compare(Quote obj1, Quote obj2) {
				String left, right;
				if (FormatUtils.isChineseLocale()) {
					left = obj1.symbol;
					right = obj2.symbol;
					if (left == null || right == null) {
						return 0;
					}
				} else {
					left = obj1.name;
					right = obj2.name;
					if (left == null || right == null) {
						return 0;
					}
				}
				return left.compareToIgnoreCase(right);
			}
		});
		return quotes;
	}
	public static ApiResponse getWatchlistQuotes(String watchlistId) {
		ApiResponse data;
		data = MyApplication.getAppData();
		String codes = buildQuoteList(watchlistId);
		List<Quote> quotes = downloadQuotes(codes);
		data.quotes = sortQuotes(quotes);
		return data;
	}
	
	public static ApiResponse getQuote(String code) {
	    code = FormatUtils.stripExtension(code);
	    ApiResponse data;
        data = MyApplication.getAppData();
        String codes = code;
        // Uses the same prefix rule as buildQuoteList; data.quotes is replaced even when the
        // download fails, and then holds an empty list.
        if (code.length()>=5)
        	codes = "r_hk"+code;
        else
        	codes= "r_hk0"+code;
        data.quotes = downloadQuotes(codes);
        return data;
	}
}
