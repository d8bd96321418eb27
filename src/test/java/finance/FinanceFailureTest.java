/*
 * Runs every finance call twice. In the first round StubServer fails its next 1000 answers, and in
 * the second it garbles them. Each call must fall back to an empty list, a null statement list,
 * "-" placeholders or a default profile. The app-wide ApiResponse from MyApplication has indices
 * and marketSummary cleared each round and must still be the same instance afterwards.
 */
package finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telderix.mobile.hke.MyApplication;

import java.util.List;

import model.ApiResponse;
import model.FinancialStatement;
import model.Quote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Every finance call when the server answers 500 or a body no parser reads: what its comments say. */
@RunWith(RobolectricTestRunner.class)
public class FinanceFailureTest {

	@After
	public void serverAnswersAgain() {
		// Sets the failing count back to zero, so tests run after this one get normal answers.
		StubServer.failNext("", 0);
	}

	@Test
	public void failedOrGarbledAnswersGiveEmptyResultsOrTheDocumentedDefaults() throws Exception {
		StubServer.start();
		for (boolean garbled : new boolean[] { false, true }) {
			if (garbled)
				StubServer.garbleNext("", 1000);
			else
				StubServer.failNext("", 1000);
			ApiResponse app = MyApplication.getAppData();
			// Cleared so that loaders writing to these fields start from null and the null check
			// on marketSummary holds for this round.
			app.indices = null;
			app.marketSummary = null;

			assertTrue(QuoteDownloader.downloadQuotes("r_hk00005,r_hk00700").isEmpty());
			assertTrue(YahooQuoteSearch.searchQuotes("HSBC", "HKG").isEmpty());
			assertTrue(YahooQuoteSearch.fetchScreenerSymbols("day_losers").screenerQuotes.isEmpty());
			// Each list-returning call must give an empty list, not null, so screens can show
			// their empty state.
			assertTrue(ChartHistory.loadChartForPeriod("0005.HK", 3).stock.chartPrices.isEmpty());
			assertTrue(ChartHistory.loadDailyHistory("0005.HK").stock.dailyHistory.isEmpty());
			// no statement: the screen's "not available" case
			assertNull(YahooFinanceClient.fetchIncomeStatement("0005.HK", "0").stock.statements);
			assertNull(YahooFinanceClient.fetchBalanceSheet("0005.HK", "1").stock.statements);
			assertNull(YahooFinanceClient.fetchCashFlow("0005.HK", "0").stock.statements);
			// statistics still give the three lists, every value "-"
			for (List<FinancialStatement> rows : YahooFinanceClient.fetchKeyStatistics("0005.HK").stock.statistics.values())
				for (FinancialStatement row : rows)
					assertEquals("-", row.value);
			Quote profile = YahooFinanceClient.fetchCompanyProfile("0005.HK").stock;
			assertEquals("No company info available!", profile.summary);
			assertEquals("", profile.website);
			assertTrue(profile.officers.isEmpty());
			assertTrue(YahooFinanceClient.fetchMarketIndices("u").quotes.isEmpty());
			assertTrue(YahooFinanceClient.fetchDefaultIndices().quotes.isEmpty());
			assertTrue(CurrencyRates.fetchRates().quotes.isEmpty());
			assertTrue(StockDividends.getDividends("0005.HK").stock.dividends.isEmpty());
			assertTrue(MarketIndexScraper.getMarketIndices("c").indices.isEmpty());
			assertNull(MarketAdvances.loadMarketAdvances("").marketSummary); // returned without a summary
			assertTrue(NewsFeeds.getStockNews("5.HK").stock.news.isEmpty());
			assertTrue(NewsFeeds.getGeneralNews("https://news.google.com/news?ned=hk&topic=h&output=rss").stock.news.isEmpty());
			assertTrue(YahooCharts.getYahooNews("0005.HK").stock.news.isEmpty());
			// The chart image is checked only in the failing round; no result is asserted for a
			// garbled image body.
			if (!garbled)
				assertNull(YahooCharts.loadChart("4", "http://chart.finance.yahoo.com/z?s=0005.HK&t=1d&z=s", "0"));
			// The calls may fill fields of the shared ApiResponse but must never replace it.
			assertSame(app, MyApplication.getAppData());
		}
	}
}
