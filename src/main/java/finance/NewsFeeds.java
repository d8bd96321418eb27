/*
 * Fetches RSS feeds and turns their items into Headline objects on the response from
 * MyApplication. parseRss downloads a feed and walks it with a pull parser; getGeneralNews passes
 * a feed URL straight to it, while getStockNews first builds a news search URL from the stock
 * symbol and a three-month date range. Both callers put an empty list on data.stock.news, then
 * replace it with parseRss's list, which is returned on every path and is empty when the download
 * fails early.
 */
package finance;

import android.util.Log;

import app.common.FormatUtils;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import model.ApiResponse;
import model.Headline;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsFeeds {

	private static final String logTag = NewsFeeds.class.getName();
    private static SimpleDateFormat pubDateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z" );
    /**
     * Formats the search range's start and end dates as four-digit year, month and day.
     */
    private static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * The feed URL is used as it stands. The news list is first set to an empty list,
     * then replaced by the parsed one.
     */
    public static ApiResponse getGeneralNews(String feedUrl) {
	    Log.d(logTag, "getting general news");
	    List<Headline> list = new ArrayList<Headline>();
        ApiResponse data = MyApplication.getAppData();
	    // data.stock must already be set on the shared response, or this assignment throws.
	    data.stock.news = list;
        List<Headline> newsList = parseRss(feedUrl);
	    if (newsList!=null)
		    Log.d(logTag, "news size="+newsList.size());
	    data.stock.news = newsList;
	    return data;
    }
    
    /**
     * Returns the kept items in document order; any failure is logged and the items gathered
     * before it are returned.
     */
    public static List<Headline> parseRss(String url) {
	    List<Headline> list = new ArrayList<Headline>();
	    URLConnection urlConnection = null;
		try
		{
			URL source = new URL(url);
			// The cast fails for URLs other than http or https, which ends in the catch with an
			// empty list.
			urlConnection = (HttpURLConnection) source.openConnection();
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			XmlPullParserFactory xmlPullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlPullFactory.newPullParser();
			// A null encoding lets the parser detect the encoding from the document.
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			// item is true only between an item's start and end tags, so the title, link,
			// description and pubDate of the channel itself are ignored.
			boolean item = false;
			Headline r = null;
			while (eventType != XmlPullParser.END_DOCUMENT){
			   switch (eventType){
			      case XmlPullParser.START_TAG:
			    	  if(parser.getName().equalsIgnoreCase("item")){
			    		  r = new Headline();
			    		  item = true;
			    	  } else if(parser.getName().equalsIgnoreCase("title")){
			    		  // nextText reads the element's text and leaves the parser on its end
			    		  // tag; parser.next() at the bottom of the loop then moves past it.
			    		  if(item) r.title = parser.nextText();
			    	  } else if(parser.getName().equalsIgnoreCase("link")){
			    		  if(item) r.link = parser.nextText();
			    	  } else if(parser.getName().equalsIgnoreCase("description")){
			    		  if(item) r.description = parser.nextText();
			    	  } else if(parser.getName().equalsIgnoreCase("pubDate")){
			    		  if(item) r.pubDate = parser.nextText();
			    	  }
			         break;
			      case XmlPullParser.END_TAG:
			         if(parser.getName().equalsIgnoreCase("item")){
			        	 item = false;
			        	 // skip items without a title or whose title contains "deprecated"
			         	 if (r.title != null && !r.title.contains("deprecated"))
			         		 list.add(r);
			         }
			         break;
			   }
			   eventType = parser.next();
			}
		} catch (Exception ex) {
			Log.e(logTag, "err="+ex.getMessage(), ex);
		} finally {
			// Disconnecting in finally releases the connection whether parsing ended normally or
			// not.
			if (urlConnection != null)
				((HttpURLConnection) urlConnection).disconnect();
		}
	    return list;
    }
    
    
    /**
     * Searches the "HKG:" form of the symbol, so "5.HK" queries "HKG:5", limited to the three months
     * up to today.
     */
    public static ApiResponse getStockNews(String symbol) {
    	
	    List<Headline> list = new ArrayList<Headline>();
        ApiResponse data = MyApplication.getAppData();
	    data.stock.news = list;
	    String url = null;
	    
	    String q = SymbolUtils.toHkgSymbol(symbol);
	    if (!FormatUtils.isChineseLocale()) {
    		url = "https://news.google.com/news?q="+q+"&output=rss";
	    } else {
    		url = "https://news.google.com/news?q="+q+"&output=rss";
	    }
	    // restrict to the last three months
	    Calendar eCal = Calendar.getInstance();
	    Calendar sCal = Calendar.getInstance();
	    sCal.add(Calendar.MONTH, -3);
	    url+="&startdate="+dateOnlyFormat.format(sCal.getTime());
	    url+="&endDate="+dateOnlyFormat.format(eCal.getTime());
	    url+="&output=rss";

	    Log.d(logTag, "news url="+url);
        List<Headline> newsList = parseRss(url);
	    if (newsList!=null)
		    Log.d(logTag, "news size="+newsList.size());
	    data.stock.news = newsList;
	    return data;
    }
}
