/*
 * Stores bytes in an array that is usually longer than the live count, with size marking how many
 * leading slots hold elements. Appends and inserts grow the array through ensureCapacity by a
 * factor of 1.5, while the Exact variants grow it through setCapacity to the precise size needed.
 * Removals shift the tail left and shrink size without reallocating. Serialization trims the array
 * first, so only live bytes are written.
 */
package app.intlist;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of primitive bytes backed by an array.
 */
public class ByteArrayList implements Serializable {
	public ByteArrayList() {
		buffer = new byte[INITIAL_SIZE];
		size = 0;
	}

	public ByteArrayList(int startSize) {
		buffer = new byte[startSize];
		size = 0;
	}

	public ByteArrayList(byte[] values) {
		this.buffer = values.clone();
		this.size = buffer.length;
	}

	/**
	 * The copy gets a buffer exactly source.size long, so spare capacity in the source is not
	 * carried over.
	 */
	public ByteArrayList(ByteArrayList source) {
		this.size = source.size;
		this.buffer = new byte[size];
		System.arraycopy(source.buffer, 0, this.buffer, 0, size);
	}

	public final int size() { return size; }

	public final byte get(int index) {
		return buffer[index];
	}

	public final void set(int index, byte value) {
		buffer[index] = value;
	}

	/** Sets each given index to the value at the same position in bitValues.
	 */
	public final void scatter(int[] index, byte[] bitValues) {
		for(int i = 0; i < index.length; i++)
			buffer[index[i]] = bitValues[i];
	}

	public void add(byte i) {
		ensureCapacity(size + 1);
		buffer[size++] = i;
	}

	public void insert(int index, byte i) {
		ensureCapacity(size + 1);
		// Shifts the elements from index onward one slot to the right; an index equal to size
		// moves nothing and behaves like add.
		System.arraycopy(buffer, index, buffer, index + 1, size - index);
		buffer[index] = i;
		size++;
	}

	public void removeAt(int index) {
		// The byte left in the former last slot stays in the array but now lies outside size.
		System.arraycopy(buffer, index + 1, buffer, index, size - index - 1);
		size--;
	}

	public boolean isEmpty() { return size() == 0; }

	public String toString() {
		String str = "[[";
		for(int i = 0; i < size; i++)
			str += " " + buffer[i];

		return str + "]]";
	}

	/**
	 * Only the first size bytes are compared, so two lists with equal contents but different
	 * capacities are equal.
	 */
	public boolean equals(Object o) {
		if( o instanceof ByteArrayList) {
			ByteArrayList that = (ByteArrayList)o;
			if(this.size != that.size)
				return false;

			for(int i = 0; i < this.size; i++) {
				if(this.buffer[i] != that.buffer[i])
					return false;
			}
			return true;
		}
		return false;
	}

	public int hashCode() {
		int hash = 0;
		// XOR of the sign-extended bytes ignores order, so {1, 2} and {2, 1} hash alike, and a
		// pair of equal bytes cancels out.
		for(int i = 0; i < size; i++)
			hash ^= buffer[i];

		return hash;
	}

	public int capacity() { return buffer.length; }

	public void trimToSize() {
		if(size < buffer.length) {
			 byte[] old = buffer;
			 buffer = new byte[size];
			 System.arraycopy(old, 0, buffer, 0, size);
		}
	}

	public void sort() {
		Arrays.sort(buffer, 0, size);
	}

	public byte[] toArray() {
		byte[] array = new byte[size];
		System.arraycopy(buffer, 0, array, 0, size);
		return array;
	}

	/**
	 * Dangerous method, since users can easily change the backing representation.
	 * @return the backing array
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	// **** Internal

	protected byte[] buffer;
	protected int size;

	private final int INITIAL_SIZE = 0;
	private final double GROWTH_FACTOR = 1.5;


	private void ensureCapacity(int newSize) {
		if(buffer.length < newSize) {
			byte[] old = buffer;
			// Grows to 1.5 times the requested size, truncated to an int. Starting empty,
			// successive adds give capacities 1, 3, 6, 10.
			buffer = new byte[(int)(newSize * GROWTH_FACTOR)];
			System.arraycopy(old, 0, buffer, 0, size);
		}

	}

	public void setCapacity(int capacity) {
		if(buffer.length < capacity) {
			byte[] old = buffer;
			buffer = new byte[capacity];
			System.arraycopy(old, 0, buffer, 0, size);
		}
	}

	private void writeObject(ObjectOutputStream str) throws IOException {
		// Trimming first drops unused capacity from the serialized buffer, and the live list stays
		// trimmed afterwards.
		trimToSize();
		str.defaultWriteObject();
	}

	public byte[] select(int[] index) {
		return ArrayOps.gather(buffer,index);
	}

	public byte[] slice(int firstIndex, int length) {
		return ArrayOps.copyRange(buffer, firstIndex, length);
	}

	public void clear() {
		size = 0;
	}

	public void addRepeated(int n, byte value) {
		ensureCapacity(size + n);
		for(int i = 0; i < n; i++)
			buffer[size++] = value;
	}

	public void addRepeatedExact(int n, byte value) {
		setCapacity(size + n);
		for(int i = 0; i < n; i++)
			buffer[size++] = value;
	}

	public void insertRepeated(int index, int n, byte value) {

		ensureCapacity(size + n);
		System.arraycopy(buffer, index, buffer, index + n, size - index);
		for(int i = index; i < index + n; i++)
			buffer[i] = value;
		size += n;
	}

	public void insertRepeatedExact(int index, int n, byte value) {
		setCapacity(size + n);
		System.arraycopy(buffer, index, buffer, index + n, size - index);
		for(int i = index; i < index + n; i++)
			buffer[i] = value;
		size += n;
	}

	public void removeRange(int index, int length) {

		// When the range ends exactly at size there is nothing to its right to shift, so only size
		// shrinks: size 5 with removeRange(3, 2) leaves size 3.
		if(index + length < size)
			System.arraycopy(buffer, index + length, buffer, index, size - index - length);
		size -= length;
	}

}
