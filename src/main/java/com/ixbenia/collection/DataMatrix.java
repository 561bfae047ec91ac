package com.ixbenia.collection;

import java.lang.reflect.Array;

import com.ixbenia.meta.Labelled;

/** DataMatrix is an abstract superclass for named, growable data structures backed
    by a storage array.  It keeps track of the number of used entries (the size),
    the allocated length of the storage (the capacity) and how much the storage
    grows when it runs out of room.
*/
public abstract class DataMatrix implements Labelled {
    /**
     * Storage positions from size up to capacity-1 are allocated but hold no live entries;
     * clearRange keeps them reset.
     */
    protected int size; // end of "used" elements
    protected int capacity;
    protected int growthStep;
    /** A human-readable name for this array. */
    protected String name;

    /**
     * The storage is created here with the given capacity, so a negative capacity fails in
     * Array.newInstance before any field is set.
     */
    public DataMatrix(int capacity, int growthStep, Class storageType, String name) {
        this.name = name;
        // allocate the storage array
        Object array = Array.newInstance(storageType, capacity);
        // Capacity and growthStep must be set before storage is installed, because a subclass's
        // initStorage or setStorage may read them.
        this.capacity = capacity;
        this.growthStep = growthStep;
        // KLUDGE!
        if (this instanceof CustomStorageMatrix) {
            ((CustomStorageMatrix) this).initStorage(array, false);
        } else setStorage(array);
    }
    
    /**
     * With an unbounded growth step, grow falls back to doubling the capacity each time storage
     * runs out.
     */
    public DataMatrix(int capacity, Class storageType, String name) {
        this(capacity, Integer.MAX_VALUE, storageType, name);
    }
    
    /** Returns the data structure used to store the data in this array. */
    protected abstract Object getStorage();
    
    /** Sets the storage of this list to the given array.  The size is not
        affected, and the storage must fit. */
    protected abstract void setStorage(Object newstorage);
        
    /** Resets the values in every linear place between <code>start</code> and <code>nstart-1</code>.
        This is called when entries are removed or the array shrinks, so that the
        positions no longer in use are cleared.
        @param start the first (incl) position to set to
        @param nstart the last (excl) position to set
     */
    protected abstract void clearRange(int start, int nstart);

    protected void grow(int newSize) {
        Object store = getStorage();
        // The new capacity is the larger of the request and capacity plus min(capacity,
        // growthStep). For example, capacity 10 and step 4 give 14, and step MAX_VALUE gives 20. A
        // capacity of zero adds nothing, so newSize alone decides.
        int ncap = Math.max(
            newSize, capacity+Math.min(capacity, growthStep));
        Object newarr = Array.newInstance(
            store.getClass().getComponentType(), ncap);
        // Only capacity elements are copied; the old storage is assumed to be exactly capacity
        // long.
        System.arraycopy(store, 0, newarr, 0, capacity);
        capacity = ncap;
        setStorage(newarr);
    }
    
    /** Allocates a new index at the end of the storage.  This
        moves the end point over by one and returns the new
        position.
    */
    protected int allocateIndex() {
        // The index returned is the old size. Size is bumped first so that grow sees the count
        // that must fit.
        int index = size++;
        if (size > capacity) grow(size);
        return index;
    }
        
    /** Inserts one position in the array at the given index of initial size. */
    protected void insertAt(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex > size)
            throw new ArrayIndexOutOfBoundsException("Invalid index value");
        // Size grows before the shift so that the storage already has room for the element pushed
        // past the old end.
        size++;
        if (size > capacity) grow(size);
        // Inserting at the end (logicalIndex equal to the old size) needs no shift. Otherwise
        // entries from logicalIndex move up one, leaving the old value duplicated at logicalIndex
        // for the caller to overwrite.
        if (logicalIndex < size-1) {
            Object store = getStorage();
            System.arraycopy(store, logicalIndex, store, logicalIndex+1, size-logicalIndex-1);
        }
    }
    
    /** Removes a position from the array, moving all other values following it down,
        and then reduce the size by one.
     */
    public void removeAt(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex >= size)
            throw new ArrayIndexOutOfBoundsException("Invalid index value "+logicalIndex+" in an array of size "+size);
        size--;
        // Removing the last entry needs no shift.
        if (logicalIndex < size) {
            Object store = getStorage();
            System.arraycopy(store, logicalIndex+1, store, logicalIndex, size-logicalIndex);
        }
        // The old last slot holds the removed value or, after the shift, a duplicate of the value
        // now at size-1, so it is cleared here.
        clearRange(size, size+1);
    }
    
    /** Sets the current capacity of this array to at least the given size.  If the
        given size is larger than the current capcity, this causes a resize, but does
        not alter the size of the array.  In other words, subsequent operations can
        be guaranteed not to trigger a resize.
        @param newCapacity the capacity provided.  If less than the current capacity,
            this has no effect.
     */
    public void ensureCapacity(int newCapacity) {
        // Requests at or below the current capacity do nothing, so capacity never shrinks.
        if (newCapacity>capacity) grow(newCapacity);
    }

    /** Returns the number of entries in the array. */
    public int getSize() {return size;}
    
    /** Returns the current capacity of this array, the length of its storage. */
    public int getCapacity() {return capacity;}
    
    /** Sets the size of the array.  If less than the current size, the values
        past the new size are cleared.  If larger than the capacity, the capacity
        is also increased.  Otherwise, the capacity is unchanged.
     */
    public void setSize(int size) {
        // When growing past capacity, no clearing is done. Positions between the old and new size
        // are assumed to be reset already, or fresh from the new array.
        if (size>capacity) grow(size);
        else if (size < this.size) clearRange(size, this.size);
        this.size = size;
    }
        
    /** Removes all elements in the array. */
    public void clear() {
        setSize(0);
    }
    
    /** Copies out the data into an array of the given type from {@link #getStorage}.
        The target array only needs to be as large as the size. */
    protected Object toArray(Class storageType) {
        // The result has length size, not capacity, and storageType must be assignable from the
        // storage's component type or arraycopy throws.
        Object array = Array.newInstance(storageType, size);
        System.arraycopy(getStorage(), 0, array, 0, size);
        return array;
    }    
    
    /** Implementation of Labelled returns the name. */
    public String getLabel() {return name;} 

    /** Change the name of this array. */
    public void setName(String nname) {name = nname;}
    
    /**
     * This is the runtime component type of the current storage, which can differ from the type
     * passed at construction only if setStorage installs another type.
     */
    public Class getValueType() {return getStorage().getClass().getComponentType();}
}
