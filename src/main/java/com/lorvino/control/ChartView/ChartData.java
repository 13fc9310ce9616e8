/*
 * Stores chart records in a concurrent sorted map keyed by string, and forwards navigation,
 * range-view and mutation calls directly to it, so several threads can read and write without
 * outside locking. Key order comes from the comparator given at construction, or natural String
 * order when that is null. A Period and an adjustable limit are kept alongside the data but are
 * only stored and returned here.
 */
package com.lorvino.control.ChartView;

import com.lorvino.util.DebugLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ChartData {
	/**
	 * The ordering is fixed at construction, and every lookup and range view below follows it.
	 */
	private ConcurrentSkipListMap<String, ChartRecord> entries;
	protected Period period;
	private int limit = 2;
	
	public ChartData(Period p, Comparator<String> comparator) {
		this.period = p;
		new LinkedHashSet<ChartRecord>();
		// A null comparator falls back to natural String ordering, so for example "10" sorts
		// before "9".
		if (comparator != null)
			entries = new ConcurrentSkipListMap<String, ChartRecord>(comparator);
		else
			entries = new ConcurrentSkipListMap<String, ChartRecord>();
	}


	public String ceilingKey(String key) {
		return entries.ceilingKey(key);
	}

	public void clear() {
		DebugLog.info("css", "[ChartData][clear]");
		entries.clear();
	}

	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	public NavigableSet<String> descendingKeys() {
		return entries.descendingKeySet();
	}

	public Map.Entry<String, ChartRecord> firstEntry() {
		return entries.firstEntry();
	}

	public String floorKey(String key) {
		return entries.floorKey(key);
	}

	public Period getPeriod() {
		return period;
	}

	/**
	 * Copies the values in key order into a new list, so callers get a snapshot that later puts or
	 * clears do not change.
	 */
	public ArrayList<ChartRecord> values() {
		return new ArrayList<ChartRecord>(entries.values());
	}

	public int getLimit(){
		return limit;
	}

	/**
	 * Returns the record with the greatest key, or null when the map is empty rather than
	 * throwing.
	 */
	public ChartRecord lastValue() {

		Map.Entry<String,ChartRecord> e = lastEntry();
		if ( e != null )
			return e.getValue();
		else
			return null;
	}

	/**
	 * Returns a live view backed by the map, so changes made through either one show in the other.
	 */
	public ConcurrentNavigableMap<String,ChartRecord> headMap(String startKey, boolean inclusive) {
		return entries.headMap(startKey,inclusive);
	}

	public String higherKey(String key) {
		return entries.higherKey(key);
	}

	public Map.Entry<String, ChartRecord> lastEntry() {
		return entries.lastEntry();
	}

	public String lowerKey(String key) {
		return entries.lowerKey(key);
	}

	public ChartRecord put(String key,ChartRecord c) {
		return entries.put(key, c);
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int size() {
		return entries.size();
	}

	public ConcurrentNavigableMap<String, ChartRecord> subMap(String fromKey, boolean fromInclusive, String toKey, boolean toInclusive) {
		return entries.subMap(fromKey, fromInclusive, toKey, toInclusive);
	}

	public ConcurrentNavigableMap<String, ChartRecord> tailMap(String fromKey, boolean inclusive) {
		return entries.tailMap(fromKey, inclusive);
	}

	public enum Period {CP_1D("1D",50),CP_1W("1W",50),CP_1M("1M",50),CP_3M("3M",50),CP_1Y("1Y",50),CP_5Y("5Y",50),CP_DC("DC",50),RISK("P",0);

		protected int count;
		/**
		 * Only the count is kept; the label string is not stored.
		 */
		Period(String period,int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}
	}

	public enum ChangeType {REFRESH, INSERT, DELETE, UPDATE, REPLACE, IGNORE, CLEAR};
}
