/*
 * Pairs a double with an int position so values can be sorted while remembering where each came
 * from. Ordering and equality look only at the value, so entries with different indexes can be
 * equal.
 */
package com.garlaTix.new_.stats;

public class IndexedValue implements Comparable {
	
	private double value;
	private int index;
	
	public IndexedValue(double value, int index) {
		this.value = value;
		this.index = index;
	}
	
	public double value() {
		return this.value;
	}
	
	public int index() {
		return this.index;
	}
	
	public int compareTo(Object o) {
		IndexedValue c = (IndexedValue)o;
		// Double.compareTo places NaN above every other value and -0.0 below 0.0.
		return new Double(value()).compareTo(new Double(c.value()));
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == null || !(o instanceof IndexedValue)) return false;
		return compareTo(o) == 0;
	}
}
