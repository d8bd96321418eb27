package model;

import java.util.Date;

/** A note on a stock (table note). */
public class Note {
	public Long id;
	public String stockCode;
	public Date noteDate;
	public String content;
}
