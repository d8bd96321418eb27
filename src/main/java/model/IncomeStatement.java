package model;

/**
 * One income statement period, display text as the reply's "fmt" values; "-" when not given.
 */
public class IncomeStatement {
	public String costOfRevenue = "-", discontinuedOperations = "-", ebit = "-",
		effectOfAccountingChanges = "-", endDate = "-", extraordinaryItems = "-", grossProfit = "-",
		incomeBeforeTax = "-", incomeTaxExpense = "-", interestExpense = "-", minorityInterest = "-",
		netIncome = "-", netIncomeApplicableToCommonShares = "-", netIncomeFromContinuingOps = "-",
		nonRecurring = "-", operatingIncome = "-", otherItems = "-", otherOperatingExpenses = "-",
		researchDevelopment = "-", sellingGeneralAdministrative = "-", totalOperatingExpenses = "-",
		totalOtherIncomeExpenseNet = "-", totalRevenue = "-";
}
