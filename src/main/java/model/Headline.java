package model;

/** One news item (RSS). */
public class Headline {
	public String title, link, description, pubDate;
}
