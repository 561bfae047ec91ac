package com.ixbenia.collection;

/**
 * Growable list of double values, such as tick positions.
 */
public class TickCollector {

	private double[] values;
	private int size = 0;
	private String name;

	public TickCollector(int capacity, String name) {
		// At least 1, so doubling in add always grows the array; a capacity of 0 would double to
		// 0.
		values = new double[Math.max(capacity, 1)];
		this.name = name;
	}

	public void add(double value) {
		if (size == values.length) {
			double[] grown = new double[values.length * 2];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
		values[size++] = value;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Only shrinking is meaningful; the values past the new size are dropped.
	 */
	public void setSize(int size) {
		this.size = Math.min(size, this.size);
	}

	public double get(int index) {
		// Only the upper bound is checked here; a negative index fails on the array access itself.
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
		return values[index];
	}
}
