package finance;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.ApiResponse;
import model.Quote;

/**
 * Hong Kong dollar rates of the currencies CurrencyAdapter lists, read from the same quotes
 * endpoint as YahooFinanceClient.fetchQuotes. Rates keep every digit the reply gives, since yen
 * or won rates would round to nothing at two decimals.
 */
public class CurrencyRates {

	private static final String TAG = CurrencyRates.class.getName();

	/** The pairs in display order; each reads "1 base = rate HKD". */
	private static final String[] PAIRS = { "USDHKD", "CNYHKD", "EURHKD", "GBPHKD", "JPYHKD", "AUDHKD",
			"CADHKD", "NZDHKD", "SGDHKD", "CHFHKD", "TWDHKD", "MYRHKD", "INRHKD", "THBHKD", "KRWHKD" };

	/**
	 * Fills quotes with one Quote per pair the reply holds: symbol the six letters ("USDHKD"), rate
	 * the price as text ("7.8123"). Never null; a failure keeps the rates read before it.
	 */
	public static ApiResponse fetchRates() {
		ApiResponse response = MyApplication.getAppData();
		List<Quote> rates = new ArrayList<>();
		HttpURLConnection conn = null;
		try {
			StringBuilder symbols = new StringBuilder();
			for (String pair : PAIRS)
				symbols.append(symbols.length() > 0 ? "," : "").append(pair).append("=X");
			URL url = new URL("https://apidojo-yahoo-finance-v1.p.rapidapi.com/market/v2/get-quotes"
					+ "?region=AU&lang=en&symbols=" + URLEncoder.encode(symbols.toString(), "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
			conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
			JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream()), "UTF-8"));
			// quoteResponse -> result -> [ {symbol, regularMarketPrice, ...} ]
			reader.beginObject();
			while (reader.hasNext()) {
				if (!"quoteResponse".equals(reader.nextName())) {
					reader.skipValue();
					continue;
				}
				reader.beginObject();
				while (reader.hasNext()) {
					if (!"result".equals(reader.nextName())) {
						reader.skipValue();
						continue;
					}
					reader.beginArray();
					while (reader.hasNext()) {
						Quote q = new Quote();
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if ("symbol".equals(name)) {
								// "USDHKD=X" gives "USDHKD"
								q.symbol = reader.nextString().replace("=X", "");
							} else if ("regularMarketPrice".equals(name) && reader.peek() != JsonToken.NULL) {
								q.rate = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						// A pair without a rate or of another shape would break the adapter's rows.
						if (q.rate != null && q.symbol != null && q.symbol.length() == 6)
							rates.add(q);
					}
					reader.endArray();
				}
				reader.endObject();
			}
			reader.endObject();
		} catch (Exception e) {
			Log.e(TAG, "Err rates:" + e.getMessage(), e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		response.quotes = rates;
		return response;
	}
}
