package model;

/** One dividend row: details is the amount text, date the ex-date. */
public class Dividend {
	public String details, type, period, date, payDate;
}
