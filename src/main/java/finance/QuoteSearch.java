package finance;

import android.util.Log;

import java.util.List;

import model.ApiResponse;
import model.Quote;

public class QuoteSearch {

	private static final String logTag = QuoteSearch.class.getName();

	public static ApiResponse search(String code) {
		
		// Strip the "Use " prefix from the query
		String searchCode = code;
		// Only an exact, case-sensitive "Use " prefix is removed: "Use 0005" searches "0005".
		if (code.startsWith("Use ")) {
			searchCode = code.substring(4);
		}
		
		// The local result replaces data entirely; a null or empty result list falls back to the
		// online search.
		ApiResponse data = SymbolLookup.lookupQuotes(searchCode);
		List<Quote> quotes = data.searchResults;
		if (quotes==null || quotes.size()==0) {
			// no local results: fall back to the online search
			Log.d(logTag, "Searching Yahoo V2");
			data = YahooQuoteSearch.searchHongKongQuotes(searchCode);
		}
			
		return data;
	}

	public static java.util.List<String> getSuggestions(String code) {
		return SymbolLookup.lookupSuggestions(code);
	}
}
