package app.intlist;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A growable list of primitive doubles backed by an array.
 *
 * Values are stored as primitives, and capacity can be managed manually.
 */
public class DoubleArrayList implements Serializable {
    /**
     * Constructs an empty array.
     */
    public DoubleArrayList() {
        data = new double[INITIAL_SIZE];
        size = 0;
    }

    /**
     * Constructs an empty array with room to store up to capacity without reallocating
     * the backing array.
     *
     * @param capacity The initial capacity of the list (should be the number of elements you expect to
     *                 store).
     */
    public DoubleArrayList(int capacity) {
        data = new double[capacity];
        size = 0;
    }

    /**
     * Constructs an array copying over the contents of the specified
     * array.
     *
     * @param values The double[] of data.
     */
    public DoubleArrayList(double[] values) {
        // The values array is cloned, so the caller keeps sole ownership of the array it passed.
        this.data = values.clone();
        this.size = data.length;
    }

    /**
	 * Construct a deep copy of the given source list.
	 *
	 * @param source the list to copy from
	 */
	public DoubleArrayList(DoubleArrayList source){
		this.size = source.size;
		// The copy's capacity equals the source size, so its first add reallocates.
		this.data = new double[size];
		System.arraycopy(source.data, 0, this.data, 0, size);
	}


    /**
     * Current size of this array.
     *
     * @return The size of this array.
     */
    public final int size() {
        return size;
    }

    /**
     * Retrieve the ith element.
     */
    public final double get(int index) {
        // Indexes in [size, capacity) stay inside the array and return leftover values instead of
        // throwing.
        return data[index];
    }

    /**
     * Sets the ith element in the list.
     */
    public final void set(int index, double value) {
        data[index] = value;
    }

    /** Sets each given index to the value at the same position in values.
     */
    public final void scatter(int[] index, double[] values) {
        for (int i = 0; i < index.length; i++)
            data[index[i]] = values[i];
    }

    /**
     * Adds an element to this array.
     *
     * @param i The element to add.
     */
    public void add(double i) {
        ensureCapacity(size + 1);
        data[size++] = i;
    }

    /**
     * Adds the specified range of elements.
     */
    public void addAll(double[] values) {
        ensureCapacity(size + values.length);
        for (int i = 0; i < values.length; i++)
            data[size++] = values[i];
    }

    /**
     * Adds the same value at the end of the list, n times.
     */
    public void addRepeated(int n, double value) {
        ensureCapacity(size + n);
        for (int i = 0; i < n; i++)
            data[size++] = value;
    }

    /**
     * Insert an element at specified location.
     */
    public void insert(int index, double d) {
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = d;
        size++;
    }

    /**
     * Insert the specified array at the given location.
     */
    public void insertAll(int index, double[] array) {
        ensureCapacity(this.size + array.length);
        // The tail is shifted right by array.length before the new values are written, so nothing
        // is overwritten. An index equal to size appends.
        System.arraycopy(this.data, index, this.data, index + array.length, this.size - index);
        for (int i = 0; i < array.length; i++)
            this.data[index + i] = array[i];
        this.size += array.length;
    }

    /**
     * Insert the same element n times at the specified location.
     */
    public void insertRepeated(int index, int n, double value) {
        ensureCapacity(size + n);
        System.arraycopy(data, index, data, index + n, size - index);
        for (int i = index; i < index + n; i++)
            data[i] = value;
        size += n;
    }

    /**
     * Insert the same element n times at the specified location. The backing array is grown
     * only to the exact size needed.
     */
    public void insertRepeatedExact(int index, int n, double value) {
        setCapacity(size + n);
        System.arraycopy(data, index, data, index + n, size - index);
        for (int i = index; i < index + n; i++)
            data[i] = value;
        size += n;
    }

    /**
     * Remove an element.
     */
    public void removeAt(int index) {
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    /**
     * Remove a range.
     */
    public void removeRange(int index, int length) {
        // If the range reaches the end, only size shrinks, and the old values stay in the array
        // past size.
        if (index + length < size)
            System.arraycopy(data, index + length, data, index, size - index - length);
        size -= length;
    }

    /**
     * Whether the list is empty.
     *
     * @return True iff there are no elements in this list.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    public String toString() {
        String str = "[[";
        for (int i = 0; i < size; i++)
            str += " " + data[i];

        return str + "]]";
    }

    public boolean equals(Object o) {
        if (o instanceof DoubleArrayList) {
            DoubleArrayList that = (DoubleArrayList) o;
            if (this.size != that.size) {
                return false;
            }
            for (int i = 0; i < this.size; i++) {
                // This uses primitive !=, so a NaN never equals itself and a list holding NaN is
                // not equal to its own copy, while 0.0 and -0.0 compare equal.
                if (this.data[i] != that.data[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // This method follows the java double hashing protocol.
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < size; i++) {
            // Each element is folded as in Double.hashCode, and the results are XORed, so order is
            // ignored. Note that -0.0 and 0.0 hash differently here even though equals treats them
            // as the same.
            long k = Double.doubleToLongBits(data[i]);
            hash ^= (int) (k ^ (k >> 32));
        }

        return hash;
    }

    public int capacity() {
        return data.length;
    }

    public void trimToSize() {
        if (size < data.length) {
            double[] old = data;
            data = new double[size];
            System.arraycopy(old, 0, data, 0, size);
        }
    }

    public void sort() {
        java.util.Arrays.sort(data, 0, size);
    }

    /**
     * Copies and returns the list as an array, which is a different object from
     * the internal representation.
     */
    public double[] toArray() {
        return ArrayOps.copyRange(data, 0, size);
    }

    /**
     * Grabs a part of the list, as a simple array.
     */
    public double[] slice(int firstIndex, int length) {
        return ArrayOps.copyRange(data, firstIndex, length);
    }

    /**
     * Selects the index positions of the elements and returns as an array.
     *
     * @param index The selection indexes to choose elements from the list. If position i
     *              of this array is 0, then the first element of the list will be at index i
     *              of the returned array.
     * @return An array with all the corresponding elements of the list, in the same shape
     * as the index array.
     */
    public double[] select(int[] index) {
        return ArrayOps.gather(data, index);
    }

    /**
     * Get the backing array of this list. Clients should only do this for
     * efficiency. Otherwise, it is a violation of the encapsulation of this class.
     *
     * @return The backing array.
     */
    public double[] getData() {
        return data;
    }

    // **** Internal stuff

    protected double[] data;
    protected int size;

    private final int INITIAL_SIZE = 0;
    private final double GROWTH_FACTOR = 1.5;

    private void ensureCapacity(int newSize) {
        if (data.length < newSize) {
            double[] old = data;
            // Growth is relative to the request: with 5 needed, the array becomes (int)(5 * 1.5) =
            // 7.
            data = new double[(int) (newSize * GROWTH_FACTOR)];
            System.arraycopy(old, 0, data, 0, size);
        }
    }

    /**
     * Adds the same value at the end of the list, n times, growing the backing array
     * only to the exact size needed.
     */
    public void addRepeatedExact(int n, double value) {
        setCapacity(size + n);
        for (int i = 0; i < n; i++)
            data[size++] = value;
    }

    /**
     * Grows the backing array of this list to the given capacity. If the backing array already has at least
     * that size, no change is made
     *
     * @param capacity
     */
    public void setCapacity(int capacity) {
        if (data.length < capacity) {
            double[] old = data;
            data = new double[capacity];
            System.arraycopy(old, 0, data, 0, size);
        }
    }

    public void clear(){
        this.size = 0;
    }

    private void writeObject(ObjectOutputStream str) throws IOException {
        // The array is trimmed before default serialization so that only size elements are stored.
        trimToSize();
        str.defaultWriteObject();
    }
}
