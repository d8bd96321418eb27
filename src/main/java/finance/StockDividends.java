/*
 * Scrapes a stock's dividend history with Jsoup from a web page in the locale's language and
 * stores the rows as Dividend objects on the response from MyApplication.
 */
package finance;

import android.util.Log;

import app.common.FormatUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.List;

import model.ApiResponse;
import model.Dividend;

public class StockDividends {

	private static final String logTag = StockDividends.class.getName();

	public static ApiResponse getDividends(String symbol) {
		ApiResponse data = MyApplication.getAppData();
		List<Dividend> list = new ArrayList<Dividend>();
		try {

			String lang = FormatUtils.isChineseLocale()?"tc":"eng";
			String url = "https://www.etnet.com.hk/www/"+lang+"/stocks/realtime/quote_dividend.php?code="+FormatUtils.stripExtension(symbol);
			Log.d(logTag, "url="+url);
			// If no element has the class DivFigureContent, first() gives null and the exception
			// leaves the list empty.
			Elements rows = Jsoup.connect(url).header("Accept-Encoding", "gzip, deflate, sdch")
				.userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36")
				.referrer("http://www.google.com").timeout(13000).get().getElementsByClass("DivFigureContent").first().select("tr");
			int rcount = 0;
			
			for(Element tr : rows){
				// skip the header row
				if (rcount==0) {
					rcount++;
					continue;
				}
				
				
				Elements tds = tr.select("td");
				// A row counts only when its fourth cell holds more than five characters. It then
				// needs seven cells; a shorter row throws and ends the loop, keeping the rows
				// added before it.
				if (tds.get(3).text().length() > 5) {
					Dividend d = new Dividend();
					d.details = tds.get(3).text();
					d.type = "Dividend";

					d.period = tds.get(2).text();
					d.date = tds.get(0).text();
					d.payDate = tds.get(6).text();
					list.add(d);
				}
			}
		} catch(Exception ex) {
			Log.e(logTag, "err ex"+ex.getMessage());
		}
		data.stock.dividends = list;
		return data;
	}	
}
