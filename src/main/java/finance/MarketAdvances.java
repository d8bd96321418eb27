/*
 * Scrapes the Hong Kong advances page with Jsoup and stores the advancing, declining and unchanged
 * counts plus a summary line on the app-data object, which is returned either way.
 */
package finance;

import com.telderix.mobile.hke.MyApplication;

import model.ApiResponse;
import model.MarketSummary;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MarketAdvances
{
	public static ApiResponse loadMarketAdvances(String url)
	{
		ApiResponse r = MyApplication.getAppData();

		try
		{
			Element doc = Jsoup
					.connect("https://hk.finance.yahoo.com/advances")
					.timeout(10000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.get();

			MarketSummary ms = new MarketSummary( );
			Elements trElems = doc.getElementById("yfimodtg").select("table").first()
					.select("tr");

			int i = 0;
			String s;
			for (Element tr : trElems)
			{
				Elements tds = tr.select("td");
				if (tds.size() > 0)
				{
					s = tds.get(1).text().trim();

					// Only rows with cells move the counter, so header rows do not shift the
					// numbering. Rows 1 to 3 keep the second cell's text before "(", and row 10
					// becomes the summary.
					switch (++i)
					{
					case 1:
						ms.advances = s.substring(0, s.indexOf("("));
						break;
					case 2:
						ms.declines =s.substring(0, s.indexOf("("));
						break;
					case 3:
						ms.unchanged =s.substring(0, s.indexOf("("));
						break;
					case 10:
						ms.summaryText= s.replace(" 1", "");
						break;
					default:
						break;
					}

				}

			}

			r.marketSummary = ms;

		}
		catch (Exception e)
		{
			// on failure the response is returned without a summary
			r.marketSummary = null;
		}

		return r;
	}

}
