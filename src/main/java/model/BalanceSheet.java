package model;

/**
 * One balance sheet period, display text as the reply's "fmt" values; "-" when not given.
 */
public class BalanceSheet {
	public String accountsPayable = "-", capitalSurplus = "-", cash = "-", commonStock = "-",
		deferredLongTermAssetCharges = "-", deferredLongTermLiabilityCharges = "-", endDate = "-",
		goodwill = "-", inventory = "-", longTermDebt = "-", longTermInvestments = "-",
		minorityInterest = "-", netReceivables = "-", otherCurrentAssets = "-", otherCurrentLiab = "-",
		retainedEarnings = "-", shortCurrentLongTermDebt = "-", shortTermInvestments = "-",
		totalAssets = "-", totalCurrentAssets = "-", totalCurrentLiabilities = "-", totalLiab = "-",
		treasuryStock = "-";
}
