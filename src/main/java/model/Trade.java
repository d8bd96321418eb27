package model;

import java.util.Date;

/** One transaction (table trx_history): buy, sell or dividend. */
public class Trade {
	public Long id;
	public String stockCode, stockName;
	public Date trxDate;
	/** "buy", "sell" or "dividend". */
	public String trxCode;
	public Long quantity;
	public Double price, brokerage, totalAmount;
	public String note;
	// worked out by TradeHistoryStore.getTradeSummaries
	public double averageCost, costOfSold, profitLoss;
}
