package model;

import java.util.List;

/**
 * The result every finance call returns and every screen reads. The app keeps one shared
 * instance (MyApplication.getAppData()) that the finance calls fill in place.
 */
public class ApiResponse {
	/** The stock being shown: its quote fields, chart, history, news, statements, statistics... */
	public Quote stock = new Quote();
	/** Market list, a single quote ("2"), index quotes, currency rates. */
	public List<Quote> quotes;
	public List<Quote> indices;
	public List<Quote> searchResults;
	public List<Quote> screenerQuotes;
	public List<Holding> holdings;
	public MarketSummary marketSummary;
	// portfolio totals; the ratios are fractions of totalCost
	public double totalCost, totalValue, totalGain, gainRatio, totalDayChange, dayChangeRatio, totalAnnualDividend;
}
