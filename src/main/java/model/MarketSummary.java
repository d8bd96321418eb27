package model;

/** Market breadth: counts of advancing, declining and unchanged stocks. */
public class MarketSummary {
	public String advances, declines, unchanged, summaryText;
}
