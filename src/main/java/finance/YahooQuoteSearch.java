/*
 * Finds Hong Kong symbols on Yahoo Finance, either from a predefined screener or from a free-text
 * search. fetchScreenerSymbols streams the screener JSON for up to 25 symbols and turns them into
 * a comma-separated code list. It passes that list to QuoteDownloader.downloadQuotes and stores
 * the result as screenerQuotes. searchQuotes parses the search endpoint into "symbol|name" strings
 * filtered by exchange, and searchHongKongQuotes splits those back into Quote objects stored as
 * searchResults. Both public ApiResponse methods write onto, and return, the object from
 * MyApplication.getAppData.
 */
package finance;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import model.ApiResponse;
import model.Quote;
import app.common.FormatUtils;

public class YahooQuoteSearch
{
	private static final String logTag = YahooQuoteSearch.class.getName();

	/**
	 * Turns a JSON null into an empty string and consumes it so the reader advances; any other
	 * token is read with nextString.
	 */
	private static String readStringOrEmpty(JsonReader jreader)
			throws IOException
	{
		if (jreader.peek() != JsonToken.NULL)
			return jreader.nextString();
		else
			jreader.skipValue();

		return "";
	}

	public static ApiResponse fetchScreenerSymbols(String screenerId)
	{
		URL url;
		HttpURLConnection urlConnection = null;
		ApiResponse r;

		// This value is sent as count with start fixed at 0, so only the first page of at most 25
		// screener quotes is requested.
		int page_size = 25;

		r = MyApplication.getAppData();

		String url_str = "https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?formatted=true&lang=zh-Hant-HK&region=HK&scrIds="
				+ screenerId
				+ "&start=0&count="
				+ page_size
				+ "&corsDomain=hk.finance.yahoo.com";

		InputStream in;
		List<String> symbols = new ArrayList<String>();

		try
		{
			url = new URL(url_str);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection
					.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

			in = new BufferedInputStream(urlConnection.getInputStream());
			JsonReader jreader = new JsonReader(new InputStreamReader(in,
					"UTF-8"));

			// Lenient mode lets the reader accept input that strict JSON parsing would reject.
			jreader.setLenient(true);

			jreader.beginObject();
			while (jreader.hasNext())
			{
				if ("finance".equals(jreader.nextName()))
				{
					jreader.beginObject();

					while (jreader.hasNext())
					{
						if ("result".equals(jreader.nextName()))
						{
							jreader.beginArray();
							while (jreader.hasNext())
							{
								if (jreader.peek() != JsonToken.NULL)
								{
									jreader.beginObject();
									while (jreader.hasNext())
									{
										if ("quotes".equals(jreader.nextName()))
										{
											jreader.beginArray();

											while (jreader.hasNext())
											{
												// Each quotes entry is opened as an object directly,
												// without the null check applied to the result
												// entries above.
												jreader.beginObject();
												while (jreader.hasNext())
												{
													if ("symbol"
															.equals(jreader
																	.nextName()))
													{
														// A null symbol becomes "" and is still added to the
														// list.
														String symbol = readStringOrEmpty(jreader);

														symbols.add(symbol);
													}
													else
														jreader.skipValue();
												}

												jreader.endObject();
											}
											jreader.endArray();
										}
										else
										{
											jreader.skipValue();
										}
									}

									jreader.endObject();
								}
								else
									jreader.skipValue();
							}

							jreader.endArray();
						}
						else
							jreader.skipValue();
					}

					jreader.endObject();
				}
				else
					jreader.skipValue();
			}

			jreader.endObject();
		}
		catch (Throwable err)
		{
			// Errors are only logged. symbols keeps whatever was read before the failure, and the
			// quote download below still runs with it.
			Log.d(logTag, "Err:" + err.getMessage());
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		String symbols_str = "";

		// With no symbols, downloadQuotes receives an empty string.
		if (symbols.size() > 0)
		{
			StringBuilder symbol_builder = new StringBuilder();

			for (String symbol : symbols)
			{
				String code = FormatUtils.stripExtension(symbol) ;
				// Codes shorter than five characters get an extra "0" in the prefix, so "0700"
				// becomes "r_hk00700," and "09988" becomes "r_hk09988,". Every entry, the last
				// included, ends with a comma.
				symbol_builder.append(code.length() >= 5 ? "r_hk":"r_hk0" )
						.append(code).append(",");
			}

			symbols_str = symbol_builder.toString();
		}

		r.screenerQuotes = QuoteDownloader.downloadQuotes(symbols_str);

		return r;
	}

	/**
	 * Each row is split on "|" with limit -1, so an empty trailing name is kept as "" rather than
	 * dropped. If a name itself contains a pipe, only the text before it lands in cols[1].
	 */
	public static ApiResponse searchHongKongQuotes(String query)
	{
		ApiResponse r = MyApplication.getAppData();

		List<String> matches = YahooQuoteSearch.searchQuotes(query, "HKG");

		List<Quote> quotes = new ArrayList<Quote>();

		for (String text : matches)
		{
			String[] cols = text.split("\\|", -1);
			Quote quote = new Quote();
			quote.symbol = cols[0];
			quote.name = cols[1];
			quotes.add(quote);
		}

		r.searchResults= quotes;

		return r;
	}

	/**
	 * Returns "symbol|name" for each quote on the given exchange, ignoring case;
	 * the request asks for at most six quotes.
	 */
	public static List<String> searchQuotes(String query, String exchange)
	{
		List<String> result = new ArrayList<String>();

		List<Quote> quotes = new ArrayList<Quote>();

		HttpURLConnection urlConnection = null;
		URL url;
		InputStream in;
		JsonReader jreader;
		Quote quote;

		String encoded_query;

		String url_str = "https://query2.finance.yahoo.com/v1/finance/search?q=%s&quotesCount=6&newsCount=0&enableFuzzyQuery=false&quotesQueryId=tss_match_phrase_query&multiQuoteQueryId=multi_quote_single_token_query&newsQueryId=news_ss_symbols&enableCb=false&enableNavLinks=false";

		try
		{
			// Form encoding turns spaces into "+" and other unsafe characters into UTF-8 percent
			// escapes, so "hong kong" is sent as "hong+kong".
			encoded_query = URLEncoder.encode(query, "UTF-8");

			url = new URL(String.format(url_str, encoded_query));

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection
					.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

			in = new BufferedInputStream(urlConnection.getInputStream());

			// Unlike the other readers in these files, this one is not set to lenient, so strict
			// JSON rules apply.
			jreader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			jreader.beginObject();
			while (jreader.hasNext())
			{
				String name = jreader.nextName();

				if ("quotes".equalsIgnoreCase(name))
				{
					jreader.beginArray();
					while (jreader.hasNext())
					{
						quote = new Quote();

						jreader.beginObject();
						while (jreader.hasNext())
						{
							name = jreader.nextName();

							if ("exchange".equalsIgnoreCase(name))
							{
								quote.exchange = readStringOrEmpty(jreader);
							}
							else if ("symbol".equalsIgnoreCase(name))
							{
								quote.symbol = readStringOrEmpty(jreader);
							}
							else if ("shortname".equalsIgnoreCase(name))
							{
								quote.name = readStringOrEmpty(jreader);
							}
							else
								jreader.skipValue();
						}

						jreader.endObject();

						quotes.add(quote);
					}
					jreader.endArray();
				}
				else
					jreader.skipValue();
			}

			jreader.endObject();

			// Filtering starts only after the whole body is parsed, so an error anywhere leaves
			// the result empty. A quote without an exchange field has a null exchange, which
			// equalsIgnoreCase rejects. A missing shortname appears as "null" after the pipe.
			for (Quote q : quotes)
				if (exchange.equalsIgnoreCase(q.exchange))
					result.add(q.symbol + "|" + q.name);

		}
		catch (Exception e)
		{
			Log.e(logTag,
					"Err parsing search content:" + e.getMessage(),
					e);
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return result;
	}
}
