/*
 * Calls each finance loader directly and checks what it parses from StubServer's replies. The
 * loaders cover quotes, chart prices, daily history, statements, statistics, profiles, indices,
 * currency rates, news, chart images, search and screeners, dividends and market advances. Results
 * are ApiResponse fields or lists, compared as exact formatted strings. One test reads a reply
 * through URL, injects nulls into its arrays and queues the altered body with answerNext, then
 * parses it under a 30-second limit.
 */
package finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import model.ApiResponse;
import model.FinancialStatement;
import model.Headline;
import model.Officer;
import model.Quote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Each finance call against the stand-in server, on the data in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class FinanceCallsTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	/**
	 * Keeps the order of the quotes, so list equality checks both the symbols and their order.
	 */
	private static List<String> symbols(List<Quote> quotes) {
		List<String> out = new ArrayList<>();
		for (Quote q : quotes)
			out.add(q.symbol);
		return out;
	}

	@Test
	public void quotesFeedGivesFieldsSignsAndRoundedVolumeAndTurnover() {
		// Five codes are asked for but only four quotes come back, since r_hk09999 gives none.
		List<Quote> quotes = QuoteDownloader.downloadQuotes("r_hk00005,r_hk00700,r_hk00941,r_hkHSI,r_hk09999");
		assertEquals(List.of("0005.HK", "0700.HK", "0941.HK", "HSI.HK"), symbols(quotes));
		Quote hsbc = quotes.get(0);
		assertEquals("66.800", hsbc.price);
		assertEquals("66.150", hsbc.previousClose);
		assertEquals("+0.650", hsbc.change);
		assertEquals("0.98%", hsbc.changePercent);
		assertEquals("HSBC Holdings", hsbc.name);
		assertEquals("21856", hsbc.volume); // 21,856,000 shares in thousands
		assertEquals("1457", hsbc.turnover); // 1,456,789,000 rounds up to 1,457 millions
		assertEquals("70.50", hsbc.yearHigh);
		// A negative change keeps its own minus sign and gets no "+".
		assertEquals("-3.800", quotes.get(1).change); // a minus sign is kept, no "+"
		assertEquals("5935", quotes.get(1).turnover);
		assertEquals("12001", quotes.get(2).volume); // 12,000,500 rounds half up
		assertEquals("+0.000", quotes.get(2).change);
		assertEquals("Hang Seng Index", quotes.get(3).name);
	}

	@Test
	public void monthChartCarriesAMissingCloseForwardAndHistoryIsNewestFirst() {
		// Period 2 gives the month of daily closes. The count is bounded to 19 to 24 because the
		// number of trading days varies.
		Quote stock = ChartHistory.loadChartForPeriod("0005.HK", 2).stock;
		List<Float> prices = stock.chartPrices;
		int n = prices.size();
		assertTrue(n >= 19 && n <= 24);
		// Each price has a time, so the two lists line up index by index.
		assertEquals(n, stock.chartTimes.size());
		assertEquals(66.80f, prices.get(n - 1), 0.001);
		assertEquals(65.50f, prices.get(n - 3), 0.001);
		// the close lost three days back: the price of the day before it is carried forward
		assertEquals(65.42f, prices.get(n - 4), 0.001);
		assertEquals(65.42f, prices.get(n - 5), 0.001);

		List<Quote> history = ChartHistory.loadDailyHistory("0700.HK").stock.dailyHistory;
		// 31 rows with the newest at index 0, so index 1 is the day before.
		assertEquals(31, history.size());
		assertEquals("380.200", history.get(0).close);
		assertEquals("384.000", history.get(1).close);
		assertEquals("1562.300", history.get(0).volume); // 15,623,000 in ten-thousands
	}

	private static String read(String url) throws Exception {
		// Fetches the same reply a loader would get and reads it as UTF-8 text, so the test can
		// alter it.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The call's result, or a failure when it has not returned within 30 s. */
	private static <T> T within30s(Callable<T> call) throws Exception {
		// A daemon thread cannot keep the JVM alive if a call hangs; shutdownNow then interrupts
		// it.
		ExecutorService one = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		try {
			// The timed get throws TimeoutException after 30 s, so a call that never returns fails
			// the test instead of stalling the run.
			return one.submit(call).get(30, TimeUnit.SECONDS);
		} finally {
			one.shutdownNow();
		}
	}

	@Test
	public void aNullInAFeedsArrayIsPassedOver() throws Exception {
		// The unaltered month of prices is read first and becomes the expected result.
		List<Float> prices = ChartHistory.loadChartForPeriod("0005.HK", 2).stock.chartPrices;
		String chart = read("https://query1.finance.yahoo.com/v8/finance/chart/0005.HK?region=HK&lang=zh-Hant-HK"
				+ "&includePrePost=false&interval=1d&range=1mo&corsDomain=hk.finance.yahoo.com&.tsrc=finance");
		// Puts a null first in both the result and quote arrays; answerNext serves that body to
		// the next chart request, whose parse must skip the nulls and give the same prices.
		StubServer.answerNext("/v8/finance/chart/", chart.replace("\"result\":[", "\"result\":[null,").replace("\"quote\":[", "\"quote\":[null,"));
		assertEquals(prices, within30s(() -> ChartHistory.loadChartForPeriod("0005.HK", 2).stock.chartPrices));

		List<String> losers = symbols(YahooQuoteSearch.fetchScreenerSymbols("day_losers").screenerQuotes);
		String screener = read("https://query1.finance.yahoo.com/v1/finance/screener/predefined/saved?formatted=true&lang=zh-Hant-HK"
				+ "&region=HK&scrIds=day_losers&start=0&count=25&corsDomain=hk.finance.yahoo.com");
		// Same check for the screener: a null first in result must leave the symbol list
		// unchanged.
		StubServer.answerNext("/v1/finance/screener/", screener.replace("\"result\":[", "\"result\":[null,"));
		assertEquals(losers, within30s(() -> symbols(YahooQuoteSearch.fetchScreenerSymbols("day_losers").screenerQuotes)));
	}

	@Test
	public void incomeStatementHasFourPeriodColumnsYearlyAndQuarterly() {
		// Period 0 gives yearly columns and 1 quarterly. Each value joins four periods with a
		// trailing "|", and "-" marks a figure missing from the reply.
		List<FinancialStatement> rows = YahooFinanceClient.fetchIncomeStatement("0700.HK", "0").stock.statements;
		assertEquals("Revenue", rows.get(0).name);
		// The first row holds the period end dates, and a yearly column ends on -12-31.
		String[] ends = rows.get(0).value.split("\\|");
		assertEquals(4, ends.length);
		assertTrue(ends[0].endsWith("-12-31"));
		assertEquals("Total revenue", rows.get(1).name);
		assertEquals("609.02B|554.55B|560.12B|482.06B|", rows.get(1).value);
		assertEquals("-|-|-|-|", rows.get(2).value); // cost of revenue is not in the reply
		assertEquals("Others", rows.get(8).name);
		assertEquals("4.10B|3.20B|2.90B|2.60B|", rows.get(8).value); // other operating expenses

		rows = YahooFinanceClient.fetchIncomeStatement("0700.HK", "1").stock.statements;
		assertEquals("161.12B|149.21B|158.45B|155.20B|", rows.get(1).value);

		rows = YahooFinanceClient.fetchBalanceSheet("0700.HK", "0").stock.statements;
		assertEquals("Cash and cash equivalents", rows.get(2).name);
		assertEquals("172.32B|156.74B|167.97B|152.80B|", rows.get(2).value);

		rows = YahooFinanceClient.fetchCashFlow("0005.HK", "1").stock.statements;
		// In the quarterly cash flow the last row is the change in cash, and negative figures keep
		// their minus sign.
		assertEquals("Change in cash and cash equivalents", rows.get(rows.size() - 1).name);
		assertEquals("-4.20B|3.30B|-9.10B|-12.00B|", rows.get(rows.size() - 1).value);
	}

	@Test
	public void keyStatisticsFillTheThreeLists() {
		java.util.Map<String, List<FinancialStatement>> map = YahooFinanceClient.fetchKeyStatistics("0005.HK").stock.statistics;
		// Statistics come in three lists keyed V, F and T, and V begins with a heading row.
		assertEquals(java.util.Set.of("V", "F", "T"), map.keySet());
		assertEquals("Valuation measures", map.get("V").get(0).name);
		assertEquals("6.92", value(map.get("V"), "Forward P/E"));
		assertEquals("35.44%", value(map.get("F"), "Profit Margin"));
		assertEquals("0.56", value(map.get("T"), "Beta"));
	}

	private static String value(List<FinancialStatement> rows, String label) {
		// Returns the value of the first row whose label matches, or null when none does, which
		// then fails the assert.
		for (FinancialStatement r : rows)
			if (label.equals(r.label))
				return r.value;
		return null;
	}

	@Test
	public void profileGivesSummaryWebsiteAndOfficers() {
		Quote stock = YahooFinanceClient.fetchCompanyProfile("0700.HK").stock;
		assertTrue(stock.summary.startsWith("Tencent Holdings Limited offers"));
		assertEquals("https://www.tencent.com", stock.website);
		// Officers are kept in reply order, with age and birth year as text and pay scaled with an
		// M suffix.
		assertEquals(3, stock.officers.size());
		Officer first = stock.officers.get(0);
		assertEquals("Mr. Huateng Ma", first.name);
		assertEquals("Co-Founder, Chairman & CEO", first.title);
		assertEquals("52", first.age);
		assertEquals("1971", first.yearBorn);
		assertEquals("33.48M", first.totalPay);
		assertEquals("-", stock.officers.get(2).totalPay); // no pay given
	}

	@Test
	public void indicesByGroupDefaultListAndScrapedTable() {
		List<Quote> ap = YahooFinanceClient.fetchMarketIndices("ap").quotes;
		// Group ap gives seven index symbols in the reply's order, with prices and changes as
		// given.
		assertEquals(List.of("^AORD", "^HSI", "^N225", "^NZ50", "^STI", "^KS11", "^TWII"), symbols(ap));
		assertEquals("17651.15", ap.get(1).price);
		assertEquals("-111.880", ap.get(1).change);
		assertEquals("-0.63", ap.get(1).changePercent);

		List<Quote> world = StockSourceRouter.fetchByType("w").quotes;
		// fetchByType w tags each index with its region; c gives three indices from a scraped
		// table, with the percent sign kept.
		assertEquals("United States", world.get(0).region);
		for (Quote q : world)
			if ("^HSI".equals(q.symbol))
				assertEquals("Hong Kong", q.region);

		List<Quote> china = StockSourceRouter.fetchByType("c").indices;
		assertEquals(3, china.size());
		assertEquals("SZSE Component", china.get(0).name);
		assertEquals("9213.45", china.get(0).price);
		assertEquals("-0.83%", china.get(0).changePercent);
	}

	@Test
	public void currencyRatesKeepEveryDigit() {
		List<Quote> rates = CurrencyRates.fetchRates().quotes;
		// Fifteen rates, each kept with every digit of the reply, so 0.005701 keeps six decimals.
		assertEquals(15, rates.size());
		assertEquals("USDHKD", rates.get(0).symbol);
		assertEquals("7.8123", rates.get(0).rate);
		assertEquals("JPYHKD", rates.get(4).symbol);
		assertEquals("0.05012", rates.get(4).rate);
		assertEquals("0.005701", rates.get(14).rate);
	}

	@Test
	public void rssNewsLeavesOutDeprecatedAndOldItems() {
		// Three news sources: the stock's RSS feed, a general RSS feed and Yahoo news. Each must
		// yield two items in feed order.
		List<Headline> news = NewsFeeds.getStockNews("5.HK").stock.news;
		assertEquals(2, news.size()); // the notice and the story older than three months are left out
		assertEquals("HSBC shares rise after first-quarter profit beats forecasts", news.get(0).title);
		assertTrue(news.get(0).link.startsWith("https://"));

		news = NewsFeeds.getGeneralNews("https://news.google.com/news?ned=hk&topic=b&output=rss").stock.news;
		assertEquals("Hong Kong IPO pipeline strengthens", news.get(0).title);
		assertEquals(2, news.size());

		news = YahooCharts.getYahooNews("0700.HK").stock.news;
		assertEquals(2, news.size());
		assertEquals("Tencent games revenue returns to growth", news.get(0).title);
		assertTrue(news.get(0).pubDate.length() > 0);
	}

	@Test
	public void chartImageHasTheAskedSize() throws Exception {
		// The first argument picks the chart kind: 4 takes a full chart URL and 1 an index range.
		// The l size in the URL gives 800 by 355, the s size 288 high, and an unknown symbol gives
		// null.
		Bitmap large = YahooCharts.loadChart("4", "http://chart.finance.yahoo.com/z?s=0700.HK&t=6m&l=on&z=l", "0");
		assertEquals(800, large.getWidth());
		assertEquals(355, large.getHeight());
		assertEquals(800, YahooCharts.loadChart("1", "5d", "0").getWidth()); // the index chart
		assertEquals(288, YahooCharts.loadChart("4", "http://chart.finance.yahoo.com/z?s=0005.HK&t=1d&z=s", "0").getHeight());
		assertNull(YahooCharts.loadChart("4", "http://chart.finance.yahoo.com/z?s=9999.HK&t=6m&z=s", "0"));
	}

	@Test
	public void searchKeepsTheExchangeAskedAndScreenerOrdersByItsRule() {
		// searchQuotes keeps only matches on the exchange asked for, returned as code|name
		// strings.
		assertEquals(List.of("0005.HK|HSBC Holdings"), YahooQuoteSearch.searchQuotes("HSBC", "HKG"));
		assertEquals(List.of("HSBC|HSBC Holdings plc ADR"), YahooQuoteSearch.searchQuotes("HSBC", "NYQ"));
		assertEquals("Tencent", YahooQuoteSearch.searchHongKongQuotes("tencent").searchResults.get(0).name);

		// Each screener list is checked on its first entries, in the order the reply's ranking
		// gives.
		assertEquals(List.of("0823.HK", "0883.HK", "0017.HK", "0027.HK"), symbols(YahooQuoteSearch.fetchScreenerSymbols("day_losers").screenerQuotes).subList(0, 4));
		assertEquals(List.of("3690.HK", "9988.HK", "0175.HK", "1113.HK"), symbols(YahooQuoteSearch.fetchScreenerSymbols("day_gainers").screenerQuotes).subList(0, 4));
		assertEquals(List.of("3988.HK", "1398.HK"), symbols(YahooQuoteSearch.fetchScreenerSymbols("most_actives").screenerQuotes).subList(0, 2));
	}

	@Test
	public void dividendsAndAdvancesFromTheirPages() {
		// Three dividends, each with details, period, ex-date and pay date in dd/MM/yyyy form.
		ApiResponse r = StockDividends.getDividends("0005.HK");
		assertEquals(3, r.stock.dividends.size());
		assertEquals("USD 0.31 per share", r.stock.dividends.get(0).details);
		assertEquals("Final", r.stock.dividends.get(0).period);
		assertEquals("07/03/2024", r.stock.dividends.get(0).date); // the ex-date
		assertEquals("25/04/2024", r.stock.dividends.get(0).payDate);

		// An empty argument loads the market-wide counts and summary line.
		r = MarketAdvances.loadMarketAdvances("");
		assertEquals("23", r.marketSummary.advances);
		assertEquals("20", r.marketSummary.declines);
		assertEquals("3", r.marketSummary.unchanged);
		assertEquals("Advances lead declines", r.marketSummary.summaryText);
	}
}
