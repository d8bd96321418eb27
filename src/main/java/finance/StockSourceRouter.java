package finance;

import model.ApiResponse;

/**
 * Routes a market data request to its source by type code.
 */
public class StockSourceRouter {

	/**
	 * Only "c" goes to the scraper and "w" to the default indices; every other code, including
	 * null, uses fetchMarketIndices.
	 */
	public static ApiResponse fetchByType(String type) {
		if ("w".equals(type)) {
			return YahooFinanceClient.fetchDefaultIndices();
		} else if ("c".equals(type)) {
			return MarketIndexScraper.getMarketIndices(type);
		} else if ("u".equals(type)) {
			return YahooFinanceClient.fetchMarketIndices(type);
		} else if ("hkx".equals(type)) {
			return YahooFinanceClient.fetchMarketIndices(type);
		}
		return YahooFinanceClient.fetchMarketIndices(type);
	}
}
