package com.lorvino.control.ChartView;

import java.util.HashMap;

/**
 * One chart point: a bar (date yyyyMMdd, time HHmmss, open, high, low, close, volume) or, for the
 * risk chart, a map of named values. enabled marks a record that gets a dot on line charts.
 */
public class ChartRecord implements Cloneable {
	public int date = 0;
	public int time = 0;
	public double open = 0;
	public double high = 0;
	public double low = 0;
	public double close = 0;
	public long volume = 0;
	/**
	 * Number of ticks folded into this bar (guess: the constructor's last argument).
	 */
	public int ticks = 0;
	public boolean enabled = false;
	public HashMap<String, String> fields = new HashMap<String, String>();

	/**
	 * A record carrying named values only, e.g. one row of the risk analysis.
	 */
	public ChartRecord(HashMap<String, String> fields) {
		this.fields = fields;
	}

	/**
	 * A single-price point: open, high, low and close all take price.
	 */
	public ChartRecord(int date, int time, double price, long volume, int ticks) {
		this.date = date;
		this.time = time;
		this.open = price;
		this.high = price;
		this.low = price;
		this.close = price;
		this.volume = volume;
		this.ticks = ticks;
	}

	/**
	 * Takes over every value of a newer version of the same bar.
	 */
	public void update(ChartRecord r) {
		date = r.date;
		time = r.time;
		open = r.open;
		high = r.high;
		low = r.low;
		close = r.close;
		volume = r.volume;
		ticks = r.ticks;
		enabled = r.enabled;
		fields = new HashMap<String, String>(r.fields);
	}

	/**
	 * A copy whose value map is its own.
	 */
	@Override
	public ChartRecord clone() {
		ChartRecord r;
		try {
			r = (ChartRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		r.fields = new HashMap<String, String>(fields);
		return r;
	}
}
