package model;

/**
 * One cash flow period, display text as the reply's "fmt" values; "-" when not given.
 */
public class CashFlow {
	public String capitalExpenditure = "-", changeInAccountReceivables = "-", changeInCash = "-",
		changeInInventory = "-", changeToOperatingActivities = "-", depreciation = "-",
		effectOfExchangeRate = "-", endDate = "-", netIncome = "-", otherCashFromFinancing = "-",
		totalCashFromFinancing = "-", totalCashFromInvesting = "-", totalCashFromOperating = "-";
}
