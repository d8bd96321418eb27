package finance;

import android.util.Log;

import app.common.FormatUtils;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.ApiResponse;
import model.Quote;

/**
 * Looks Hong Kong stocks up by code or name in the list that ships with the app
 * (assets/hk_stocks.txt, one "code|English name|Chinese name" a line), without the network.
 */
public class SymbolLookup {

	private static final String logTag = "SymbolLookup";
	private static List<String[]> stocks;

	private static synchronized List<String[]> getStocks() {
		if (stocks == null) {
			stocks = new ArrayList<String[]>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					MyApplication.getAppContext().getAssets().open("hk_stocks.txt"), "UTF-8"))) {
				String line;
				while ((line = in.readLine()) != null) {
					String[] cols = line.split("\\|", -1);
					if (cols.length == 3)
						stocks.add(cols);
				}
			} catch (Exception ex) {
				Log.e(logTag, "Err reading stock list: " + ex.getMessage());
			}
		}
		return stocks;
	}

	/**
	 * A number, with or without ".HK", matches the code ("5" finds 0005); other text matches a
	 * part of the English or Chinese name, ignoring case.
	 */
	private static List<String[]> find(String query) {
		List<String[]> found = new ArrayList<String[]>();
		String q = query == null ? "" : query.trim();
		if (q.isEmpty())
			return found;
		boolean byCode = q.matches("(?i)\\d+(\\.HK)?");
		String symbol = byCode ? FormatUtils.toHkSymbol(q) : null;
		String lower = q.toLowerCase(Locale.ROOT);
		for (String[] s : getStocks()) {
			if (byCode ? symbol.equals(s[0] + ".HK")
					: s[1].toLowerCase(Locale.ROOT).contains(lower) || s[2].contains(q))
				found.add(s);
		}
		return found;
	}

	private static String displayName(String[] s) {
		return FormatUtils.isChineseLocale() ? s[2] : s[1];
	}

	/** Fills searchResults of the shared app data with the matching stocks. */
	public static ApiResponse lookupQuotes(String query) {
		ApiResponse data = MyApplication.getAppData();
		List<Quote> quotes = new ArrayList<Quote>();
		for (String[] s : find(query)) {
			Quote q = new Quote();
			q.symbol = s[0] + ".HK";
			q.name = displayName(s);
			q.localName = s[2];
			quotes.add(q);
		}
		data.searchResults = quotes;
		return data;
	}

	/** The Chinese name of a code in any form ("00005", "5", "0005.HK"), or "" if not listed. */
	public static String lookupName(String code) {
		List<String[]> found = find(FormatUtils.stripExtension(code).matches("\\d+") ? code : "");
		return found.isEmpty() ? "" : found.get(0)[2];
	}

	/** "symbol|name" of each matching stock, e.g. "0005.HK|HSBC Holdings". */
	public static List<String> lookupSuggestions(String query) {
		List<String> suggestions = new ArrayList<String>();
		for (String[] s : find(query)) {
			suggestions.add(s[0] + ".HK|" + displayName(s));
		}
		return suggestions;
	}
}
