package com.ixbenia.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Methods for indirect sorting of arrays and for selecting the k-th smallest value.
 */
public final class Sorting {

  /**
   * An indirect comparator for integers determines which of <code>i</code>
   * and <code>j</code> preceeds the other.
   *
   */
  public static interface IndexComparator {

    /**
     * Method compare.
     * @return a negative integer, zero, or a positive integer as <code>i</code>
     * is less than, equal to, or greater than <code>j</code>
     */
    public int compare(int i, int j);

  }

  // Indirect comparators for int, double, float and Object arrays.

  private static final class IntComparator implements IndexComparator {
    int[] base;

    public IntComparator(int[] base) {
      this.base = base;
    }

    public final int compare(int i, int j) {
      // Uses < and > rather than subtraction, so extreme values cannot overflow.
      return base[i] < base[j] ? -1 : base[i] > base[j] ? 1 : 0;
    }

  }

  private static final class DoubleComparator implements IndexComparator {
    double[] base;

    public DoubleComparator(double[] base) {
      this.base = base;
    }

    public final int compare(int i, int j) {
      // Any comparison involving NaN returns 0, so NaN ties with every value.
      return base[i] < base[j] ? -1 : base[i] > base[j] ? 1 : 0;
    }

  }

  private static final class FloatComparator implements IndexComparator {
    float[] base;

    public FloatComparator(float[] base) {
      this.base = base;
    }

    public final int compare(int i, int j) {
      return base[i] < base[j] ? -1 : base[i] > base[j] ? 1 : 0;
    }

  }

  private static final class ObjectComparator implements IndexComparator {
    Object[] base;

    public ObjectComparator(Object[] base) {
      this.base = base;
    }

    /**
     * Elements must be Comparable. When ci is null, the result is the negation of
     * cj.compareTo(null).
     */
    public int compare(int i, int j) {
      Comparable ci = (Comparable) base[i]; // potential ClassCastException
      Comparable cj = (Comparable) base[j];
      int comp;
      if (ci != null) {
        comp = ci.compareTo(cj);
        if (comp != 0) return comp;
      }
      else if (cj != null) {
        comp = -1 * cj.compareTo(ci);
        if (comp != 0) return comp;
      }

      return 0;
    }
  }

  /**
   * Compares the indices themselves, so sorting with it gives ascending index order.
   */
  public static IndexComparator naturalOrder = new IndexComparator() {
    public final int compare(int i, int j) {
      return i < j ? -1 : i > j ? 1 : 0;
    }
  };

  /**
   * Create an IndexComparator for int, double, float and Object arrays.
   *
   * @param x array which future IndexComparator.compare(int,int)
   *          arguments refer to
   * @return suitable IndexComparator
   */
  public static IndexComparator comparatorFor(Object x) {
    // Each supported component code maps to a comparator of the matching array type. Any other
    // code throws Error.
    switch (TypeCodes.componentTypeCode(x)) {
      case 5:
        return new IntComparator((int[]) x);

      case 3:
        return new DoubleComparator((double[]) x);

      case 4:
        return new FloatComparator((float[]) x);

      case 9:
        return new ObjectComparator((Object[]) x);
    }

    throw new Error("type not yet supported");
  }

  /**
   * Sort an array by order of its values using an
   * indirect sort. Wraps comparatorFor() and quickSort().
   *
   * @param arr array
   * @return indices into <code>arr</code> in sorted order
   */
  public static int[] argsort(Object arr) {
    // Sorts an index array. It is not stable, because the pivot is random and equal values may
    // come out in any order.
    int[] idx = ArrayUtils.range(Array.getLength(arr));
    IndexComparator com = comparatorFor(arr);

    quickSort(idx, 0, idx.length - 1, com);

    return idx;
  }

  /** float version of {@link #argsort(Object)}. */
  public static int[] argsortFloat(float[] arr) {
    int[] idx = ArrayUtils.range(arr.length);
    FloatComparator com = new FloatComparator(arr);

    quickSort(idx, 0, idx.length - 1, com);

    return idx;
  }

  /** double version of {@link #argsort(Object)}. */
  public static int[] argsortDouble(double[] arr) {
    int[] idx = ArrayUtils.range(arr.length);
    DoubleComparator com = new DoubleComparator(arr);

    quickSort(idx, 0, idx.length - 1, com);

    return idx;
  }

  /** stable float version of {@link #argsort(Object)}. */
  public static int[] stableArgsortFloat(float[] arr) {
    // Stable version: indices of equal values keep their original order. Equal values are grouped
    // by Float.compare, so NaN groups with NaN, and -0.0 and 0.0 are kept apart.
    float[] sorted = arr.clone();
    Arrays.sort(sorted);

    HashMap buckets = new HashMap(sorted.length * 2);

    // Creates one bucket per distinct value, sized to that value's run length in the sorted copy.
    // For example [2,1,2] gives bucket 1 of size 1 and bucket 2 of size 2.
    for (int i = 0, j = 0; j < sorted.length; i = j) {
      int b = i + 1;
      while (b < sorted.length && Float.compare(sorted[i], sorted[b]) == 0)
        b++;
      buckets.put(new Float(sorted[i]), new Bucket(b - j));
      j = b;
    }
    // Scanning in original order fills each bucket in ascending index order, and that is what
    // makes the sort stable.
    for (int i = 0; i < arr.length; i++) {
      Bucket b = (Bucket) buckets.get(new Float(arr[i]));
      b.indices[b.count++] = i;
    }

    int[] idx = new int[sorted.length];
    int i = 0;
    // Steps over each run of equal values and copies that value's bucket once. For [2,1,2] the
    // result is [1,0,2].
    for (int j = 0; i < sorted.length; j = i) {
      Bucket b = (Bucket) buckets.get(new Float(sorted[j]));
      System.arraycopy(b.indices, 0, idx, i, b.indices.length);
      i += b.indices.length;
    }

    return idx;
  }

  /**
   * Returns {@link #naturalOrder}.
   */
  public IndexComparator getComparator() {
    return naturalOrder;
  }

  public static int[] argsortInt(int[] arr) {
    int[] idx = ArrayUtils.range(arr.length);
    IntComparator com = new IntComparator(arr);

    quickSort(idx, 0, idx.length - 1, com);

    return idx;
  }

  /**
   * Sorts the values in base, not indices, with com comparing those values.
   */
  public static void sort(int[] base, IndexComparator com) {
    quickSort(base, 0, base.length - 1, com);
  }

  private static class Bucket {
    int[] indices;
    int count = 0;

    private Bucket(int size) {
      indices = new int[size];
    }
  }

  /**
   * Quick sort of the indices in <code>a[p..r]</code> in the order given by <code>com</code>.
   *
   * @param a
   * @param p
   * @param r
   * @param com
   */
  public static void quickSort(
          int[] a,
          int p,
          int r,
          IndexComparator com) {
    // Hoare partition splits the range into a[p..q] and a[q+1..r]. If q equaled r, the recursion
    // would not shrink the range.
    if (p < r) {
      int q = partition(a, p, r, com);
      if (q == r)
        throw new Error("No progress in sort");
      quickSort(a, p, q, com);
      quickSort(a, q + 1, r, com);
    }
  }

  public static int partition(
          int[] arr,
          int p,
          int r,
          IndexComparator com) {
    // Pick a random element as the new pivot
    int pivIdx = (int) SafeRounding.roundDoubleToLong((r - p) * Math.random()) + p;
    int x = arr[pivIdx];
    arr[pivIdx] = arr[p];
    arr[p] = x;

    int i = p - 1;
    int j = r + 1;
    while (true) {
      do {
        j--;
      } while (com.compare(arr[j], x) > 0);
      do {
        i++;
      } while (com.compare(arr[i], x) < 0);
      if (i < j) {
        int t = arr[i];
        arr[i] = arr[j];
        arr[j] = t;
      } else {
        return j;
      }
    }
  }

  /**
   * Returns the <code>k</code>th smallest value (1 indexed).
   *
   * @param arr
   * @param k
   * @return byte
   */
  public static byte selectByte(byte[] arr, int k) {
    // Counting select that treats bytes as unsigned 0..255, so (byte)-1 ranks above 127. k must be
    // between 1 and arr.length.
    int[] values = new int[256];
    for (int i = 0; i < arr.length; i++) {
      values[unsignedByte(arr[i])]++;
    }
    int value = -1;
    int n = 0;
    for (int i = 0; i < values.length; i++) {
      n += values[i];
      // The first value whose running count reaches k is the k-th smallest. For counts {0:2, 5:1},
      // k=3 gives 5.
      if (n >= k) {
        value = i;
        break;
      }

    }
    // Also reached when arr is empty or k is larger than its length. k of 0 or less returns the
    // smallest possible value, 0.
    if (value < 0)
      throw new IllegalArgumentException("selection value larger than arrary length");
    return (byte) value;
  }

  /**
   * Returns the <code>k</code>th smallest value (1 indexed).
   *
   * @param arr
   * @param k
   * @return short
   */
  public static short selectShort(short[] arr, int k) {
    // Same counting select over 65536 unsigned short values.
    int[] values = new int[0xffff + 1];
    for (int i = 0; i < arr.length; i++) {
      values[unsignedShort(arr[i])]++;
    }
    int value = -1;
    int n = 0;
    for (int i = 0; i < values.length; i++) {
      n += values[i];
      if (n >= k) {
        value = i;
        break;
      }

    }
    if (value < 0)
      throw new IllegalArgumentException("selection value larger than arrary length");
    return (short) value;
  }

  private static final int unsignedByte(byte b) {
    return (b & 0xff);
  }

  private static final int unsignedShort(short b) {
    return (b & 0xffff);
  }

  /**
   * Returns the <code>k</code>th smallest value (1 indexed).
   * Note this works on a copy and leaves the input array untouched.
   *
   * @param arr
   * @param k
   * @return double
   */
  public static double selectDouble2(double[] arr, int k) {
    return selectDouble(arr.clone(), k);
  }

  /**
   * Returns the <code>k</code>th smallest value (1 indexed).
   * Note this reorders the input array.
   *
   * @param arr
   * @param k
   * @return double
   */
  public static double selectDouble(double[] arr, int k) {
    // Reorders arr in place. An empty array fails.
    return selectRange(arr, 0, arr.length - 1, k);
  }

  private static double selectRange(double[] base, int left, int right, int kthsmallest) {
    /* Base case */
    if (left == right) {
      return base[left];
    }

    int p = partitionDouble(base, left, right);
    // Number of elements in the left part [left..p], which are all less than or equal to the right
    // part.
    int pivotDist = p - left + 1;
    if (kthsmallest <= pivotDist)
      return selectRange(base, left, p, kthsmallest);
    else
      return selectRange(base, p + 1, right, kthsmallest - pivotDist);
  }

  private static int partitionDouble(double[] arr, int p, int r) {
    // The middle element is the pivot. NaN values break the ordering the partition relies on.
    double x = arr[(p + r) / 2];
    int i = p - 1;
    int j = r + 1;
    while (true) {
      do {
        j--;
      } while (arr[j] > x);
      do {
        i++;
      } while (arr[i] < x);
      if (i < j) {
        double t = arr[j];
        arr[j] = arr[i];
        arr[i] = t;
      } else {
        return j;
      }
    }
  }


  /**
   * Index of the largest value, reading the shorts as unsigned 0..65535; the first one on ties.
   */
  public static int argmaxShort(short[] arr) {
    int best = 0;
    for (int i = 1; i < arr.length; i++) {
      if ((arr[i] & 0xffff) > (arr[best] & 0xffff)) {
        best = i;
      }
    }
    return best;
  }

  /**
   * Index of the smallest value, reading the shorts as unsigned 0..65535; the first one on ties.
   */
  public static int argminShort(short[] arr) {
    int best = 0;
    for (int i = 1; i < arr.length; i++) {
      if ((arr[i] & 0xffff) < (arr[best] & 0xffff)) {
        best = i;
      }
    }
    return best;
  }
}
