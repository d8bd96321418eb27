package model;

/**
 * One row of a statement (name, value "v1|v2|v3|v4|") or of the key statistics (name is the
 * section heading or "", label the row, value the figure).
 */
public class FinancialStatement {
	public String name, label;
	public String value = "";
}
