/*
 * Downloads a symbol's price history from the Yahoo Finance chart endpoint and turns it into chart
 * series or a daily table. fetchChartData streams the JSON into a ChartData object. Its timestamp,
 * open, high, low, close and volume lists grow entry by entry from the response arrays, and
 * buildChart and loadDailyHistory then walk those lists by index. Both write their output onto the
 * object that MyApplication.getAppData returns and hand that same object back, so callers read
 * chartPrices, chartVolumes, chartTimes or dailyHistory from it. The public loaders differ only in
 * the range and bar interval they request.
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import model.ApiResponse;
import model.ChartData;
import model.Quote;

public class ChartHistory
{
	private static final String logTag= ChartHistory.class.getName();

	/**
	 * Prices render with at least one integer digit and exactly three decimals, so 12.5 becomes
	 * "12.500"; loadDailyHistory also uses this pattern for volumes scaled down by ten thousand.
	 */
	private static final DecimalFormat priceFormat = new DecimalFormat( 
			"###0.000");

	private static final DecimalFormat volumeFormat = new DecimalFormat(
			"#,###,###");

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd MMM yyyy");

	/**
	 * This formatter uses the device's default time zone; buildChart pairs it with the Hong Kong
	 * formatter below to move wall-clock times between zones.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"dd MMM yyyy HH:mm:ss");

	private static final SimpleDateFormat hkDateTimeFormat = new SimpleDateFormat(
			"dd MMM yyyy HH:mm:ss");

	static
	{
		// The zone is set once when the class loads, before any method can format with it.
		hkDateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
	}

	public static ApiResponse loadFiveDayChart(String symbol)
	{
		return buildChart(symbol, "5d", "15m");
	}

	public static ChartData loadSixMonthChart(String symbol)
	{
		return fetchChartData(symbol, "6mo", "1d");
	}

	/**
	 * Any network or JSON error prints its stack trace, and the ChartData is still returned, never
	 * null, holding only what was parsed before the failure. It can be empty. Only the keys chart,
	 * result, timestamp, indicators and quote are entered; every other value is skipped whole so
	 * the reader stays aligned with the structure.
	 */
	private static ChartData fetchChartData(String symbol, String range,
			String interval)
	{
		ChartData data;
		URL url;
		HttpURLConnection urlConnection = null;
		InputStream in;
		JsonReader jreader;
		String name;

		// The placeholders are filled in the order symbol, interval, range, so the String.format
		// arguments below must keep that order.
		String urlFmt = "https://query1.finance.yahoo.com/v8/finance/chart/%s?region=HK&lang=zh-Hant-HK&includePrePost=false&interval=%s&range=%s&corsDomain=hk.finance.yahoo.com&.tsrc=finance";

		data = new ChartData();

		String chartUrl = String
				.format(urlFmt, symbol, interval, range);

		try
		{
			url = new URL(chartUrl);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			urlConnection
					.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");

			in = new BufferedInputStream(urlConnection.getInputStream());
			jreader = new JsonReader(new InputStreamReader(in, "UTF-8"));

			// Lenient mode lets the reader accept input that strict JSON parsing would reject.
			jreader.setLenient(true);
			jreader.beginObject();
			while (jreader.hasNext())
			{
				if ("chart".equals(jreader.nextName()))
				{
					jreader.beginObject();

					while (jreader.hasNext())
					{
						if ("result".equals(jreader.nextName()))
						{
							jreader.beginArray();

							while (jreader.hasNext())
							{
								// Null entries in the result array are skipped rather than opened
								// as objects.
								if (jreader.peek() != JsonToken.NULL)
								{
									jreader.beginObject();
									while (jreader.hasNext())
									{
										name = jreader.nextName();
										if ("timestamp".equals(name))
										{
											jreader.beginArray();

											while (jreader.hasNext())
											{
												Long time = readLong(jreader);
												// The API gives epoch seconds; multiplying by 1000
												// gives the milliseconds Date expects. A null
												// timestamp arrives as 0 and becomes the epoch
												// itself.
												data.timestamps.add(new Date(time * 1000L));
											}

											jreader.endArray();
										}
										else if ("indicators".equals(name))
										{
											jreader.beginObject();
											while (jreader.hasNext())
											{
												if ("quote".equals(jreader
														.nextName()))
												{
													jreader.beginArray();

													while (jreader.hasNext())
													{
														if (jreader.peek() != JsonToken.NULL)
														{
															jreader.beginObject();
															while (jreader
																	.hasNext())
															{
																String quoteName = jreader
																		.nextName();

																if ("high"
																		.equals(quoteName))
																{
																	jreader.beginArray();
																	while (jreader
																			.hasNext())
																	{
																		// readFloat maps a null bar to 0, so each series
																		// keeps one entry per array element and the series'
																		// indexes stay aligned.
																		Float val = readFloat(jreader);

																		data.highs.add(val);
																	}
																}
																else if ("low"
																		.equals(quoteName))
																{
																	jreader.beginArray();
																	while (jreader
																			.hasNext())
																	{
																		Float val = readFloat(jreader);
																		data.lows.add(val);
																	}
																}
																else if ("close"
																		.equals(quoteName))
																{
																	jreader.beginArray();
																	while (jreader
																			.hasNext())
																	{
																		Float val = readFloat(jreader);
																		data.closes.add(val);
																	}
																}
																else if ("volume"
																		.equals(quoteName))
																{
																	jreader.beginArray();
																	while (jreader
																			.hasNext())
																	{
																		Float val = readFloat(jreader);
																		data.volumes.add(val);
																	}

																}
																else if ("open"
																		.equals(quoteName))
																{
																	jreader.beginArray();
																	while (jreader
																			.hasNext())
																	{
																		Float val = readFloat(jreader);
																		data.opens.add(val);
																	}
																}
																else
																{
																	// An unknown quote field is skipped whole, so
																	// continue must bypass the endArray below, which
																	// closes only the arrays opened in the branches
																	// above.
																	jreader.skipValue();
																	continue;
																}

																jreader.endArray();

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
			err.printStackTrace();
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return data;
	}

	/**
	 * Returns 0 instead of null for a JSON null, consuming the null token so the reader moves on.
	 */
	private static Float readFloat(JsonReader jreader)
			throws IOException
	{
		if (jreader.peek() != JsonToken.NULL)
		{
			return (float) jreader.nextDouble();
		}
		else
			jreader.skipValue();

		return 0F;
	}

	/**
	 * Replaces the chart lists on the app-data object with data from fetchChartData. The volume
	 * list is adopted as is, and its length drives the loop, so each time and price entry pairs by
	 * index with a volume. An exception at an index is logged, and that bar gets no time and no
	 * price.
	 */
	private static ApiResponse buildChart(String symbol, String period,String frq )
	{
		ApiResponse r = MyApplication.getAppData() ;
		ChartData data;

		data = fetchChartData( symbol, period, frq) ;

		float last_price = 0F;

		r.stock.chartPrices = new ArrayList<Float>();
		r.stock.chartVolumes= new ArrayList<>( );
		r.stock.chartTimes = new ArrayList<Date>();

		r.stock.chartVolumes= data.volumes;

		for (int i = 0; i < r.stock.chartVolumes.size(); i++)
		{
			try
			{
				// Formatting in Hong Kong time and parsing back in the default zone keeps the Hong
				// Kong wall-clock reading: a bar at 09:30 in Hong Kong becomes a Date that shows
				// 09:30 on the device, whatever its zone. The pattern drops fractional seconds.
				r.stock.chartTimes.add(dateTimeFormat.parse(hkDateTimeFormat
						.format(data.timestamps.get(i))));

				// a missing close carries the previous price forward
				if (data.closes.get(i) > 0)
				{
					r.stock.chartPrices.add(data.closes.get(i));
					last_price = data.closes.get(i);
				}
				else
				{

					// For example, closes of 10.2, 0 and 10.5 give prices of 10.2, 10.2 and 10.5.
					// Closes before the first positive one stay 0, because last_price starts at 0.
					r.stock.chartPrices.add(last_price);
				}

			}
			catch (Throwable e1)
			{
				Log.e(logTag, e1.getMessage());
			}

		}

		return r;
	}

	/**
	 * Codes 2 to 6 select one month, six months, one year, five years or the full history. Any
	 * other value, including 0, 1 or a negative number, falls through to the one-day intraday
	 * chart.
	 */
	public static ApiResponse loadChartForPeriod(String symbol, int period)
	{
		ApiResponse r;

		switch (period)
		{
		case 2: // 1mo
		{
			r = buildChart(symbol, "1mo","1d");
			break;
		}
		case 3: // 6mo
			r = buildChart(symbol, "6mo","1d");
			break;
		case 4: // 1y
			r = buildChart(symbol, "1y", "1d");
			break;
		case 5: // 5y
			r = buildChart(symbol, "5y", "1wk");
			break;
		case 6: // max
			r = buildChart(symbol, "max", "1mo");
			break;
		default:
			r = loadIntradayChart(symbol);
			break;
		}

		return r;
	}

	/**
	 * Turns the six-month daily chart into text Quote rows and reverses them, so they end up in
	 * the opposite order from the one in which the timestamps arrived. Volume is shown in units of
	 * ten thousand: 1,234,567 divided by 10000 gives 123.4567, which prints as "123.457" with the
	 * price pattern.
	 */
	public static ApiResponse loadDailyHistory(String symbol)
	{
		ApiResponse r = MyApplication.getAppData() ;

		ChartData chartData = loadSixMonthChart(symbol);

		Quote q;
		Float volumeInTenThousands;
		List<Quote> quotes = new ArrayList<Quote>();

		int i = 0;
		for (Date d : chartData.timestamps)
		{
			// A Float divided by an int stays floating-point, so the fractional part is kept for
			// formatting.
			volumeInTenThousands = chartData.volumes.get(i) / 10000;

			q = new Quote();

			q.date = dateFormat.format(d);
			q.high = priceFormat.format(chartData.highs.get(i));
			q.low = priceFormat.format(chartData.lows.get(i));
			q.close = priceFormat.format(chartData.closes.get(i));

			q.volume= priceFormat.format(volumeInTenThousands);

			quotes.add(q);
			i++;
		}

		Collections.reverse(quotes);

		r.stock.dailyHistory = quotes;

		return r;
	}

	public static ApiResponse loadIntradayChart(String symbol)
	{
		return buildChart(symbol, "1d", "2m");
	}

	/**
	 * Like readFloat, this returns 0 for a JSON null and consumes the token.
	 */
	private static Long readLong(JsonReader jreader)
			throws IOException
	{
		if (jreader.peek() != JsonToken.NULL)
		{
			return jreader.nextLong();
		}
		else
			jreader.skipValue();

		return 0L;
	}

}
