package com.ixbenia.void_.histogram;

import java.util.Arrays;

/**
 * Sorts a set of values and ranks them.
 */
public class SortedRanks {
	
	private Object[] values = null;
	private SortEntry[] entries = null;
	private int[] ranks = null;
	private int[] sortedIndices = null;
	private int count;

	/**
	 * constructor for Sorted ranks
	 * @param values
	 * @param count
	 */
	public SortedRanks(Object[] values, int count) {
		this.values = values;
		this.count = count;
		ranks = new int[count];
		sortedIndices = new int[count];
		rankWithTies();	
	}

	/**
	 * Do the rankings.  Ties will be ranked using the same number.
	 */
	public void rankWithTies() {
		//sort on values
		entries = new SortEntry[count]; 
		for (int i = 0; i < count; i++) {
			entries[i] = new SortEntry();
			entries[i].setIndex(i);
		}		

		// Entries sort by value; values that are not Comparable sort by their original index.
		Arrays.sort(entries);
		Object newer = null;
		Object older = null;
		boolean diff = true;

		int count = 1;
		for (int i = 0; i < this.count; i++) {
			newer = values[entries[i].getIndex()];
			// The first element is always treated as new because older starts as null; a null
			// value throws NullPointerException here.
			diff = !newer.equals(older);
			if (diff) {
				older = newer;
				sortedIndices[i] = entries[i].getIndex();
				ranks[entries[i].getIndex()] = i + 1;
			} else {
				// A tied element takes the rank of the element before it, so for values 5, 7, 7, 9
				// the ranks are 1, 2, 2, 4.
				ranks[entries[i].getIndex()] = ranks[entries[i - 1].getIndex()];
				// sortedIndices records each member of a tied run at its own sorted position, so
				// every member can be found through getSortedIndex.
				sortedIndices[i] = entries[i].getIndex();
			}
		}		
	}
	
	/**
	 * Do the rankings.  Ties will be ranked as if they had a 
	 * slight difference in value, such that the ranks
	 * differ.
	 */
	public void rankDistinct() {
		//sort on values
		entries = new SortEntry[count]; 
		for (int i = 0; i < count; i++) {
			entries[i] = new SortEntry();
			entries[i].setIndex(i);
		}		

		Arrays.sort(entries);
		Object newer = null;
		Object older = null;
		boolean diff = true;

		int count = 1;
		for (int i = 0; i < this.count; i++) {
			newer = values[entries[i].getIndex()];
			// Ties keep whatever order Arrays.sort produced; because that sort is stable, equal
			// values stay in their original index order.
			sortedIndices[i] = entries[i].getIndex();
			ranks[entries[i].getIndex()] = i + 1;
		}
	};	
	
	/**
	 * get the original index at a position in sorted order
	 */
	public int getSortedIndex(int rank) {
		return sortedIndices[rank];
	}
	
	/**
	 * get the rank of each element
	 * @return
	 */
	public int[] getRanks() {
		return ranks;
	}
	
	/**
	 * get the computed sorted indices
	 * @return
	 */
	public int[] getSortedIndices() {
		return sortedIndices;
	}
	
	/**
	 * Gets the rank of the particular index
	 * @param i
	 * @return
	 */
	public int getRank(int i) {
		return ranks[i];
	}

	/**
	 * Gets the ranks of the subset range starting with index
	 * start, ending with index stop
	 * @param start
	 * @param stop
	 * @return
	 */
	public int[] getRankRange(int start, int stop) {
		// Both start and stop are included in the copy.
		int[] toReturn = new int[stop - start + 1];
		System.arraycopy(ranks, start, toReturn, 0, stop-start + 1);
		return toReturn;
	}

	/**
	 * returns the value of the given entry point
	 * @param i
	 * @return
	 */
	public Object getValue(int i) {
		return values[i];
	}

	/*
	 * Helper class
	 */
	private class SortEntry implements Comparable {
		
		public int index;
		
		public void setIndex(int index) {
			this.index = index;
		}
			
		public int getIndex() {
			return index;
		}

		public int compareTo(Object other) {
			
			SortEntry otherEntry = (SortEntry) other;
			Object thisValue = null;
			Object otherValue = null;
			thisValue = getValue(index);
			otherValue = getValue(otherEntry.index);
			
			if (thisValue instanceof Comparable) {
				return ((Comparable) thisValue).compareTo(otherValue);
			} else {
				return this.index - otherEntry.index;
			}
		}

	}
}
