package model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stock or index quote. Values are display text as the feeds give them. The lists carry what a
 * stock's screens show: chart points, recent prices, news, dividends, officers and statements.
 */
public class Quote {
	/** The code the feeds use, e.g. "0700.HK", "^HSI". */
	public String symbol;
	/** The symbol exactly as the Yahoo reply had it (region lookup). */
	public String rawSymbol;
	public String name, localName, exchange, region;
	public String price, previousClose, open, high, low, close, change, changePercent;
	public String volume, avgVolume, turnover, peRatio, eps, amplitude, marketCap, yearHigh, yearLow;
	/** Last traded time (market list feed), date (recent price rows). */
	public String time, date;
	/** Currency rate (CurrencyAdapter). */
	public String rate;
	/** Search suggestion's extra data. */
	public String extra;
	/** Company profile. */
	public String summary, website;

	// chart points, parallel lists
	public List<Float> chartPrices = new ArrayList<Float>();
	public List<Float> chartVolumes = new ArrayList<Float>();
	public List<Date> chartTimes = new ArrayList<Date>();
	/** Recent daily prices, newest first. */
	public List<Quote> dailyHistory;
	public List<Headline> news;
	public List<Dividend> dividends;
	public List<Officer> officers;
	/** Statement rows: name and '|'-separated period values. */
	public List<FinancialStatement> statements;
	/** Key statistics rows by tab: "V" valuation, "F" financials, "T" trading. */
	public Map<String, List<FinancialStatement>> statistics = new HashMap<String, List<FinancialStatement>>();
}
