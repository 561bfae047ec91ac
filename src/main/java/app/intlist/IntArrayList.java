package app.intlist;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * An array of ints that can grow on demand.
 *
 * An instance of this class is a wrapper around Java's {@code int[]} class
 * and offers additional functionality.
 *
 * Common methods, such as {@link IntArrayList#add(int)} have a similar
 * interface as the {@link java.util.ArrayList} methods.
 *
 * @implNote When growing on demand, the new capacity is 1.5 times the required length.
 */
public class IntArrayList implements Cloneable, Serializable {

  /** The backing array holding the elements of this {@link IntArrayList}. */
  protected int[] elements;

  /** The number of elements in this list. */
  protected int size;

  /** Zero, used for the empty capacity and size. */
  private final int ZERO = 0;

  /** Used for array resize. */
  private final double GROWTH_FACTOR = 1.5;

  /** Create a new instance of the {@link IntArrayList} with empty capacity. */
  public IntArrayList() {
    elements = new int[ZERO];
    size = ZERO;
  }

  /** Create a new instance of the {@link IntArrayList} with capacity {@code capacity} */
  public IntArrayList(int capacity) {
    elements = new int[capacity];
    size = ZERO;
  }

  /** Create a new instance of the {@link IntArrayList}. */
  public IntArrayList(int[] elements) {
    // The clone keeps later changes to the caller's array from reaching this list.
    this.elements = elements.clone();
    this.size = this.elements.length;
  }

  /** Create a new instance of the {@link IntArrayList} by cloning an {@link IntArrayList}. */
  public IntArrayList(IntArrayList l) {
    this.size = l.size;
    // The copy gets exactly size slots, dropping the source's spare capacity.
    this.elements = new int[this.size];
    System.arraycopy(l.elements, 0, this.elements, 0, this.size);
  }

  /** Get the number of elements contained in the {@link IntArrayList}. */
  public final int getSize() { return size; }

  /** Get the {@param i}th element of the {@link IntArrayList}. */
  public final int get(int i) { return elements[i]; }

  /** Set the value {@param n} at position {@param i} of the {@link IntArrayList}. */
  public final void set(int i, int n) { elements[i] = n; }

  /**
   * Writes the values of {@code indices} into the {@link IntArrayList}
   * at the positions given by {@code positions}.
   */
  public final void scatter(int[] positions, int[] indices) {
    // Positions must lie below capacity; the call does not check size or change it.
    for (int i = 0; i < positions.length; i++)
      this.elements[positions[i]] = indices[i];
  }

  /** Append the element {@param e} to the list of this {@link IntArrayList}. */
  public void add(int e) {
    grow(size + 1);
    elements[size++] = e;
  }

  /** Append the elements {@param elements} to the list of this {@link IntArrayList}. */
  public void addAll(int[] elements) {
    grow(size + elements.length);

    for (int i = 0; i < elements.length; i++) {
      this.elements[size++] = elements[i];
    }
  }

  /** Insert the element {@param n} at position {@param i} in the list of this {@link IntArrayList}. */
  public void insert(int i, int n) {
    grow(size + 1);
    // Shifting size - i elements one slot right opens position i; i == size appends, and i outside
    // 0..size makes arraycopy throw before size changes.
    System.arraycopy(elements, i, elements, i + 1, size - i);
    elements[i] = n;
    size++;
  }

  /** Remove the element at position {@param i} in the list of this {@link IntArrayList}. */
  public void removeAt(int i) {
    // Elements after i shift left by one; the old last slot keeps its value but falls outside
    // size, so nothing reads it.
    System.arraycopy(elements, i + 1, elements, i, size - i - 1);
    size--;
  }

  /** Checks if this {@link IntArrayList} is empty. */
  public boolean isEmpty() { return getSize() == ZERO; }

  @Override
  public String toString() {
    String s = "[[";
    for (int i = 0; i < size; i++) { s += " " + elements[i]; }
    return s + "]]";
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof IntArrayList) {
      IntArrayList l2 = (IntArrayList) o;
      // Only the first size elements are compared, so lists with different capacities can still be
      // equal.
      if (this.size != l2.size) return false;
      for (int i = 0; i < size; i++)
        if (this.elements[i] != l2.elements[i]) return false;
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 0;
    // XOR of the elements, so equal lists hash equal regardless of spare capacity; order does not
    // affect the hash and pairs of equal values cancel.
    for (int i = 0; i < size; i++) h ^= elements[i];
    return h;
  }

  /** Get the capacity of this {@link IntArrayList}. */
  public int capacity() { return this.elements.length; }

  /** Trim the capacity of this {@link IntArrayList} to the number of elements contained in the list. */
  public void trimToSize() {
    // Copying happens only when spare capacity exists; otherwise the same array is kept.
    if (size < elements.length) {
      int[] copy = elements;
      elements = new int[size];
      System.arraycopy(copy, 0, elements, 0, size);
    }
  }

  /** Sorts the array according to default ordering. */
  public void sort() { Arrays.sort(elements, 0, size); }

  /** Converts this {@link IntArrayList} into a plain {@code Java} array. */
  public int[] toArray() {
    int[] arr = new int[size];
    System.arraycopy(elements, 0, arr, 0, size);
    return arr;
  }

  /** Gets the internal {@code Java} array of this {@link IntArrayList}. */
  public int[] getElements() { return elements; }

  /** Removes all elements contained in this {@link IntArrayList}. */
  public void clear() { this.size = ZERO; }

  /**
   * Ensures that this {@link IntArrayList}'s length is bigger
   * or equal to {@param length}.
   */
  private void grow(int length) {
    if (elements.length < length) {
      int[] copy = elements;
      // Capacity becomes 1.5 times the required length, not the old capacity; e.g. needing 7 gives
      // new int[10]. Needing 1 from empty gives (int) 1.5 = 1, so single adds grow by one slot
      // until the length reaches 2.
      elements = new int[(int) (length * GROWTH_FACTOR)];
      // Only the first size slots are copied; stale values beyond size in the old array are
      // dropped.
      System.arraycopy(copy, 0, elements, 0, size);
    }
  }

  /** Ensures a total capacity of at least {@param capacity} elements, resizing exactly to it if needed. */
  public void ensureCapacity(int capacity) {
    if (elements.length < capacity) {
      int[] copy = elements;
      elements = new int[capacity];
      System.arraycopy(copy, 0, elements, 0, size);
    }
  }

  /**
   * Add {@param howMany} copies of the element {@param element}
   * at the end of this {@link IntArrayList}.
   */
  public void addCopies(int howMany, int element) {
    grow(size + howMany);
    // A zero or negative howMany adds nothing, since the loop does not run.
    for (int i = 0; i < howMany; i++) elements[size++] = element;
  }

  /**
   * Add {@param n} copies of the element {@param e}
   * at the end of this {@link IntArrayList}.
   *
   * Resizes exactly to the target length.
   *
   * @note Use the method {@link IntArrayList#addCopies(int, int)}
   *        if you expect multiple resize calls.
   */
  public void addRepeatedExact(int n, int e) {
    ensureCapacity(size + n);
    for (int i = 0; i < n; i++) elements[size++] = e;
  }

  /**
   * Inserts {@param howMany} copies of the element {@param element}
   * at the position {@param at} into this {@link IntArrayList}.
   */
  public void insertCopies(int at, int howMany, int element) {
    grow(size + howMany);
    // Opens a gap of howMany slots at position at before filling it; size grows only after the gap
    // is filled.
    System.arraycopy(elements, at, elements, at + howMany, size - at);
    for (int i = at; i < at + howMany; i++) elements[i] = element;
    size += howMany;
  }

  /**
   * Inserts {@param n} copies of the element {@param e} at position {@param at} into this {@link IntArrayList}.
   *
   * Resizes exactly to the target length.
   *
   * @note Use the method {@link IntArrayList#insertCopies(int, int, int)} when you expect multiple resize calls.
   */
  public void insertCopiesExact(int at, int n, int e) {
    ensureCapacity(this.size + n);
    // Same gap-and-fill order as insertCopies, but capacity grows to exactly size + n.
    System.arraycopy(this.elements, at, this.elements, at + n, this.size - at);
    for (int i = at; i < at + n; i++) this.elements[i] = e;
    this.size += n;
  }

  /** Remove {@param to} elements starting at position {@param from} in this {@link IntArrayList}. */
  public void removeRange(int from, int to) {
    // If we arrive at the end of the elements we do not copy.
    if (from + to < this.size) {
      // The second argument is a count, not an end index: removeRange(2, 3) on size 8 moves
      // elements 5..7 down to 2..4 and leaves size 5.
      System.arraycopy(this.elements, from + to, this.elements, from, this.size - from - to);
    }
    // Nothing checks that from + to stays within size, so an oversized count can drive size
    // negative.
    this.size -= to;
  }

  /**
   * Copy elements starting at index {@param from} and with length {@param len}
   * from this {@link IntArrayList} into a {@code Java} array.
   */
  public int[] slice(int from, int len) { return ArrayOps.copyRange(elements, from, len); }

  /**
   * Gather the values at {@param indices} from this {@link IntArrayList}
   * into a plain {@code Java} array.
   */
  public int[] select(int[] indices) { return ArrayOps.gather(elements, indices); }

  /**
   * Serialization hook that trims the underlying array
   * before writing the default fields.
   */
  private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    // Trimming first keeps unused capacity out of the stream, but it also shrinks this live
    // instance as a side effect.
    trimToSize();
    s.defaultWriteObject();
  }


}
