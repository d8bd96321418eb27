package model;

import java.util.List;

/**
 * A stock's position summed over its trades (TradeHistoryStore), valued at the quote
 * (PortfolioQuotes).
 */
public class Holding {
	public String stockCode, stockName;
	/** Shares on hand. */
	public long quantity;
	public double totalCost, averageCost, realizedProfit;
	/** Dividends received (dividend trades). */
	public double dividends;
	public List<Trade> trades;
	// valued at the quote; ratios are fractions of totalCost
	public String price, change, changePercent;
	public double marketValue, gain, gainRatio, dayChange, dayChangeRatio, annualDividend;
}
