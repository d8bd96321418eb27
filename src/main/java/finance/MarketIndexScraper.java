/*
 * Scrapes market indices from a web page table with Jsoup into quotes on the response from
 * MyApplication; getMarketIndices walks the table's rows and parseIndexRow turns each row's cell
 * texts into a Quote.
 */
package finance;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import com.telderix.mobile.hke.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.ApiResponse;
import model.Quote;

public class MarketIndexScraper {

	public static ApiResponse getMarketIndices(String symbol) {
	    ApiResponse data = MyApplication.getAppData();
	    List<Quote> indices = new ArrayList<Quote>();
	    try {
	    	String url = "http://www.indexq.org/";
	    	// get(6) is the seventh table of that class; if the page has fewer, the exception is
	    	// swallowed and the list stays empty.
	    	Iterator<Element> rows = Jsoup.connect(url).timeout(10000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").get()
	    			.select("table[class=marketdatatable]").get(6).select("tr").iterator();
	    	int rcount = 1;
			while(rows.hasNext()) {
				Element row = rows.next();
				// the first two rows are headers
				if (rcount++<=2)
					continue;
				int countCells = 0;
				Iterator<Element> cells = row.select("td").iterator(); 
				String[] arr = new String[14];
				while(cells.hasNext()) {
					Element cell = cells.next();
					arr[countCells] = cell.text();
					countCells++;
					// A quote is added once the fifth cell is read, so rows with fewer than five
					// cells give none.
					if (countCells==5) {
						indices.add(parseIndexRow(arr));
					}
				}	    			    		
			}
	    } catch(Exception ex) {}
	    // Set after a failure too, so the list of an earlier call is never shown as this one's.
	    data.indices = indices;
	    return data;
	}
	
	/**
	 * Cells 0 to 3 fill the quote; the first cell is both symbol and name.
	 */
	private static Quote parseIndexRow(String[] arr) {
		Quote q = new Quote();
		q.symbol=arr[0];
		q.name=arr[0];
		q.price=arr[1];
		q.change=arr[2];
		q.changePercent=arr[3];
		return q;		
	}	
}
