package model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Chart bars as parallel lists: one index is one bar. */
public class ChartData {
	public List<Date> timestamps = new ArrayList<Date>();
	public List<Float> opens = new ArrayList<Float>();
	public List<Float> highs = new ArrayList<Float>();
	public List<Float> lows = new ArrayList<Float>();
	public List<Float> closes = new ArrayList<Float>();
	public List<Float> volumes = new ArrayList<Float>();
}
