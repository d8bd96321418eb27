/*
 * A plain holder with no methods or logic: whatever fills it assigns the public fields directly
 * and whatever shows it reads them, so the two sides share only these field names.
 */
package model;

/**
 * Key statistics, display text as the reply's "fmt" values; "-" when not given.
 */
public class KeyStatistics {
	/**
	 * These fields form one comma-separated declaration in which each field has its own
	 * initializer. A field never assigned keeps "-" rather than null, so a reader can show it
	 * without a null check unless some code writes null into it. A new field added here needs its
	 * own = "-", since a bare name in the list would start as null.
	 */
	public String annualHoldingsTurnover = "-", annualReportExpenseRatio = "-",
		avgVolume10Day = "-", avgVolume3Month = "-", beta = "-", beta3Year = "-", bookValue = "-",
		currentRatio = "-", debtToEquity = "-", dividendDate = "-", earningsQuarterlyGrowth = "-",
		ebitda = "-", enterpriseToEbitda = "-", enterpriseToRevenue = "-", enterpriseValue = "-",
		exDividendDate = "-", fiftyDayMovingAverage = "-", fiftyTwoWeekChange = "-",
		fiftyTwoWeekHigh = "-", fiftyTwoWeekLow = "-", fiveYearAverageDividendYield = "-",
		fiveYearAverageReturn = "-", floatShares = "-", forwardAnnualDividendRate = "-",
		forwardAnnualDividendYield = "-", forwardEps = "-", forwardPE = "-", fundTotalAssets = "-",
		grossProfit = "-", heldPercentInsiders = "-", heldPercentInstitutions = "-", lastCapGain = "-",
		lastDividendDate = "-", lastDividendValue = "-", lastFiscalYearEnd = "-", lastSplitDate = "-",
		lastSplitFactor = "-", leveredFreeCashFlow = "-", marketCap = "-", mostRecentQuarter = "-",
		netIncomeToCommon = "-", nextFiscalYearEnd = "-", operatingCashFlow = "-",
		operatingMargin = "-", payoutRatio = "-", pegRatio = "-", priceToBook = "-",
		priceToSalesTrailing12Months = "-", profitMargins = "-", quarterlyRevenueGrowth = "-",
		returnOnAssets = "-", returnOnEquity = "-", revenuePerShare = "-",
		revenueQuarterlyGrowth = "-", sAndP52WeekChange = "-", sharesOutstanding = "-",
		sharesShort = "-", sharesShortPriorMonth = "-", shortPercentOfFloat = "-", shortRatio = "-",
		threeYearAverageReturn = "-", totalCash = "-", totalCashPerShare = "-", totalDebt = "-",
		totalRevenue = "-", trailingAnnualDividendRate = "-", trailingAnnualDividendYield = "-",
		trailingEps = "-", trailingPE = "-", twoHundredDayMovingAverage = "-", yield = "-",
		ytdReturn = "-";
}
