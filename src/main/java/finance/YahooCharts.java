/*
 * Loads chart images and Yahoo Finance headlines for a stock. getChart and loadChart open the URL
 * chosen by buildChartUrl and decode the body into a Bitmap. getYahooNews reads an RSS feed with
 * EarlParser and stores its items as Headline objects on the response from MyApplication.
 */
package finance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import app.common.FormatUtils;

import com.telderix.mobile.hke.MyApplication;
import com.telderix.mobile.hke.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import model.ApiResponse;
import model.Headline;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Item;

public class YahooCharts {

	private static final String logTag = YahooCharts.class.getName();
	private static final Pattern scriptCallbackPattern = Pattern.compile("YAHOO\\.util\\.ScriptNodeDataSource\\.callbacks\\((\\{.*?\\})\\)");
	public static Map<String, String> indexNames;
	static {
		indexNames = new HashMap<String, String>();
		indexNames.put("000300.SS", "CSI 300 Index");
		indexNames.put("000002.SS", "SSE A Share Index");
		indexNames.put("000001.SS", "SSE Composite Index");
	}
	

	public static Bitmap getChart(String type, String symbol) throws IOException {
		// Uses entry 0 of the chart prefix array when the type needs one.
		return loadChart(type, symbol, "0");
	}

	public static Bitmap loadChart(String type, String symbol, String index) throws IOException {

		InputStream in = null;
		Bitmap bitmap = null;
		HttpURLConnection urlConnection = null;
		try {
		String url = buildChartUrl(type, symbol, index);

		URL source = new URL(url);
		urlConnection = (HttpURLConnection) source.openConnection();
		urlConnection.setReadTimeout(15000);
		urlConnection.setConnectTimeout(15000);
		urlConnection.connect(); // connect to webpage
		in = urlConnection.getInputStream();

		// decodeStream gives null for a body that is not an image, and that null is returned.
		bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
		} finally {
		// Other failures are swallowed and also give null; only closing the stream can throw
		// IOException out of the method.
		if (in != null) {
			in.close();
		}
		}
		return bitmap;
	}

	/**
	 * Type 1 is a Hang Seng chart with symbol in the t parameter, type 2 a one-day stock chart,
	 * type 3 a resource prefix plus the symbol, and type 4 uses symbol as the whole URL. Any other
	 * type gives an empty URL, which fails in loadChart and yields null.
	 */
	private static String buildChartUrl(String type, String symbol, String index) {
		String url = "";
		if ("1".equals(type)) {
			url = "http://chart.finance.yahoo.com/z?s=%5EHSI&t="+symbol+"&q=1&l=on&z=l";
		} else if ("2".equals(type)) {
			symbol = FormatUtils.toHkSymbol(symbol);
			// large chart on screens of 320 dpi or more
			if (FormatUtils.getScreenDensity(MyApplication.getAppContext()) >= DisplayMetrics.DENSITY_XHIGH) {
				url = "http://chart.finance.yahoo.com/z?s="+symbol+"&t=1d&l=on&z=l&a=v";
			} else {
				url = "http://chart.finance.yahoo.com/z?s="+symbol+"&t=1d&l=on&z=s&a=v";
			}
		} else if ("3".equals(type)) {
			symbol = FormatUtils.toHkSymbol(symbol);
			String[] indexes = MyApplication.getAppContext().getResources().getStringArray(R.array.chart_dropdown_code);
			// index must parse as an integer within the array; otherwise the exception reaches
			// loadChart's catch and no chart is returned.
			return indexes[Integer.parseInt(index)] + symbol;
		} else if ("4".equals(type)) {
			url = symbol;
		}
		return url;
	}	

	public static ApiResponse getYahooNews(String symbol) {
		List<Headline> list = new ArrayList<Headline>();
        ApiResponse data = MyApplication.getAppData();
		boolean tc = FormatUtils.isChineseLocale();
		HttpURLConnection urlConnection = null;
		try {
			// Region and language follow the locale: HK and zh-Hant-HK for Chinese, US and en-US
			// otherwise.
			String rssUrl = "https://finance.yahoo.com/rss/headline?s="+symbol+(tc?"&region=HK&lang=zh-Hant-HK":"&region=US&lang=en-US");
			URL source = new URL(rssUrl);
			urlConnection = (HttpURLConnection) source.openConnection();
		    urlConnection.setReadTimeout(15000);
		    urlConnection.setConnectTimeout(15000);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
			for(Item i : EarlParser.parseOrThrow(in, 0).getItems()) {
				Headline n = new Headline();
				n.title = i.getTitle();
				n.link = i.getLink();
				// Items without a publication date get an empty string; others are shown as day,
				// short month, year, hours and minutes.
				n.pubDate = i.getPublicationDate()!=null?dateFormat.format(i.getPublicationDate()):"";
				n.description = i.getDescription();
				list.add(n);
			}
		} catch (Exception ex2) {
			Log.e(logTag, "Err parsing yahoo news:"+ex2.getMessage(), ex2);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		// On failure the error is logged and the news is set to whatever list was built, possibly
		// empty.
		data.stock.news = list;
		return data;
	}	
}
