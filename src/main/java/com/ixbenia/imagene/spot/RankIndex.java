package com.ixbenia.imagene.spot;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stores indices and ranks of items sorted by value.
 *
 */
public class RankIndex {

  private Object[] values;
  private int[] order;
  private int[] ranks;

  /**
   * order will be populated so that order[value rank-1] = value index
   * @param elements array of objects to be sorted and ranked.
   * @param size length of elements that are to be ranked
   * @param assignMinRank ties have same rank if true, imputed rank if false
   */
  public RankIndex(Object[] elements, int size, boolean assignMinRank) {
    values = elements;
    Object[] elementCopy = new Object[size];
    System.arraycopy(elements, 0, elementCopy, 0, size);
    Arrays.sort(elementCopy);

    // for each object locate all elements that have an equal value
    TieBucket bucketPosition = null;
    // Buckets are keyed by value, so HashMap equals/hashCode must agree with compareTo; elements
    // that compare equal but hash differently would miss their bucket on lookup.
    HashMap buckets = new HashMap(2 * size);
    {
      for (int index = 0; index < elementCopy.length;) {
        int end;
        // Advance end past every sorted copy that compares equal to elementCopy[index]; end -
        // index is the tie count, e.g. sorted {2,5,5,9} gives a bucket of 2 for value 5.
        for (end = index + 1; end < elementCopy.length && compareValues(elementCopy[index], elementCopy[end]) == 0; end++) ;
        buckets.put(elementCopy[index], new TieBucket(end - index));
        index = end;
      }
      // place locations in buckets
      for (int index = 0; index < size; index++) {
        bucketPosition = (TieBucket) buckets.get(values[index]);
        // Fill positions in original index order, so within a tie the lowest original index comes
        // first.
        bucketPosition.positions[bucketPosition.filled++] = index;
      }
    }

    order = new int[size];
    ranks = new int[size];
    // for each element find the minimum rank and locate all other tie positions
    // rank starts from 1
    for (int index = 0; index < size; index += bucketPosition.positions.length) {
      bucketPosition = (TieBucket) buckets.get(elementCopy[index]);
      // Rank is 1-based: the first element of a group at sorted offset index gets index+1.
      ranks[bucketPosition.positions[0]] = index + 1;
      order[index] = bucketPosition.positions[0];
      if (assignMinRank) {
        for (int k = 1; k < bucketPosition.positions.length; k++) {
          ranks[bucketPosition.positions[k]] = index + 1;
          // With minimum ranks every order slot of the group repeats the first tied index, so
          // order is not a permutation here.
          order[index + k] = order[index];
        }
      } else {
        for (int k = 1; k < bucketPosition.positions.length; k++) {
          // Without minimum ranks, ties get consecutive ranks in original index order, e.g. values
          // {5,2,5} give ranks {2,1,3}.
          ranks[bucketPosition.positions[k]] = index + k + 1;
          order[index + k] = bucketPosition.positions[k];
        }
      }
    }
  }

  /**
   * Returns the index of the element in the i-th rank i =0..n-1.
   * @return the object index.
   */
  public int getOrder(int i) {
    return order[i];
  }


  /**
   * Returns the rank of an item.
   * @param i numerical position.
   * @return the rank.
   */
  public int getRank(int i) {
    return ranks[i];
  }


  public int[] getRanks() {
    return ranks;
  }

  public int[] getOrder() {
    return order;
  }

  /**
   * Compare two objects.
   */
  private int compareValues(Object object1, Object object2) {
    // Elements that are not Comparable are only equal or "less", so Arrays.sort above still needs
    // Comparable elements to succeed.
    if (object1 instanceof Comparable) return ((Comparable) object1).compareTo(object2);
    else if (object1.equals(object2)) return 0;
    return -1;
  }

  /**
   * Returns the ranks of elements between from to to.
   * @param from index of element whose rank is the lowest.
   * @param to index of element whose rank is the highest.
   * @return an integer array of ranks.
   */

  public int[] getRankRange(int from, int to) {
    // Both ends are inclusive, e.g. from=2, to=4 copies three ranks.
    int[] returnedRanks = new int[to - from + 1];
    System.arraycopy(ranks, from, returnedRanks, 0, to - from + 1);
    return returnedRanks;
  }


  /**
   * Structure to hold ties.
   */


  private static class TieBucket {

    private TieBucket(int size) {
      this.positions = new int[size];
    }

    int filled = 0;
    int[] positions;
  }
}
