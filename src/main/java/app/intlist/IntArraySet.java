package app.intlist;

/**
 * A set of ints backed by a list whose items are always kept in sorted order without duplicates.
 */
public class IntArraySet
{
    public IntArraySet()
    {
        // Invariant: items is strictly ascending, and every search and merge below depends on
        // this.
        items = new IntArrayList();
    }
    public IntArraySet(int size)
    {
        items = new IntArrayList(size);
    }
    public IntArraySet(IntArraySet values)
    {
        this.items = new IntArrayList(values.items);
    }
    public IntArraySet(int[] initial) {
        // normalize sorts the list in place, so it gets a fresh copy and the caller's array is
        // left untouched.
        this.items = normalize(new IntArrayList(initial));
    }
    public IntArraySet(IntArrayList initial) {
        // A copy is normalized so the caller's list is not reordered.
        this.items = normalize(new IntArrayList(initial));
    }

    public int get(int i) { return this.items.get(i);}

    /**
     * The returned list is shared with this set, and breaking its order breaks every search.
     */
    public IntArrayList getItems() { return this.items; }
    /**
     * Clean up list of elements, so that the list is sorted and unique values are kept.
     * The given list is sorted in place.
     *
     * @param values the list to clean up
     * @return a new sorted list without duplicates
     */
    private static IntArrayList normalize(IntArrayList values) {
        values.sort();

        IntArrayList newList = new IntArrayList(values.getSize());
        if (values.getSize() > 0)
            newList.insert(0, values.get(0));

        // The loop starts at 0 and re-checks element 0 against itself, which is harmless because
        // equal values are skipped. Example: sorted [1,1,3] becomes [1,3].
        for (int i = 0; i < values.getSize(); i++) {
            if (newList.get(newList.getSize() - 1) != values.get(i))
                newList.add(values.get(i));
        }
        return newList;
    }

    /**
     * Returns the number of elements in this collection.
     *
     * @return the number of elements in this collection
     */
    public int size() {
        return items.getSize();
    }

    public boolean isEmpty() {
        return items.getSize() == 0;
    }

    public boolean contains(int value) {
        return (binarySearch(value) >= 0);
    }

    /**
     * Adds the specified element to this set if it is not already
     * present.
     * If this set already contains the element, the call leaves the set
     * unchanged and returns {@code false}.
     *
     * @param value element to be added to this set
     * @return {@code true} if this set did not already contain the specified
     * element
     */
    public boolean add(int value) {
        int index = binarySearch(value);
        if (index >= 0)
            return false;
        else {
            // For a miss, binarySearch returns -(pos) - 1, so -index - 1 recovers pos. For
            // example, -3 gives slot 2.
            items.insert(-index - 1, value);
            return true;
        }
    }


    /**
     * Searches this list for an ordered insertion index. If the specified value exists, it returns the
     * index of the existing value. If not, it inserts the value into this list and returns
     * -(insertion index) - 1.
     */
    int findOrInsert(int value) {
        int index = binarySearch(value);
        if (index < 0)
            items.insert(-index - 1, value);
        // The returned index is negative when the value was just inserted, and its insertion slot
        // is -index - 1.
        return index;
    }

    /**
     * A variation of add as valid only in the case when the values are
     * appended in sorted order.
     *
     * @return {@code false} if the value equals the last element already in the set
     * @throws IllegalArgumentException if there are elements in the set already, and one of them
     * is bigger than the value to insert.
     */
    public boolean appendSorted(int value) {
        // Appending only at the end keeps the order without a search. A value lower than the
        // current last one would break sorting, so it throws instead.
        if (items.getSize() > 0 && items.get(items.getSize() - 1) > value) {
            throw new IllegalArgumentException(value + " is smaller than elements already" +
                    "in the set");
        } else if (items.getSize() > 0 && items.get(items.getSize() - 1) == value) {
            return false;
        } else {
            items.add(value);
            return true;
        }
    }

    /**
     * Removes the specified element from this set if the
     * set contains the element. Otherwise, the
     * call leaves the set unchanged and returns {@code false}.
     *
     * @param value element to be removed from this set
     * @return {@code false} if this set does not contain the specified
     * element
     */
    public boolean remove(int value) {
        int index = binarySearch(value);
        if (index >= 0) {
            items.removeAt(index);
            return true;
        } else
            return false;

    }

    /**
     * Searches for a value in this list. If the value is found, it removes  it from this list
     * and return the old index. If the value does not exist, it does nothing to this list and returns
     * -(index it would have if inserted) - 1. (This is needed
     * to avoid the ambiguity between -1 representing the"not found" condition, and position 0 in the
     * backing array).
     */
    int findAndRemove(int value) {
        int index = binarySearch(value);
        if (index >= 0)
            items.removeAt(index);
        return index;
    }

    /**
     * Returns a new set holding the elements of this set and set2.
     */
    public IntArraySet union(IntArraySet set2) {
        int leftSize = this.items.getSize();
        int rightSize = set2.items.getSize();

        // These raw arrays may be longer than size, so the loops are bounded by getSize, not by
        // length.
        int[] leftItems = this.items.getElements();
        int[] rightItems = set2.items.getElements();

        // Math.max is only an initial capacity. The result can hold up to leftSize + rightSize
        // elements and grows as needed.
        IntArraySet newSet = new IntArraySet(Math.max(leftSize, rightSize));
        IntArrayList newList = newSet.items;

        int leftP = 0, rightP = 0;
        while (leftP < leftSize && rightP < rightSize) {
            // This is a sorted merge. Since both inputs are ascending and unique, appending in
            // order keeps the result sorted with no duplicates.
            if (leftItems[leftP] < rightItems[rightP])
                newList.add(leftItems[leftP++]);
            else if (rightItems[rightP] < leftItems[leftP])
                newList.add(rightItems[rightP++]);
            else {
                // Equal items, we need only add them once to the output
                newList.add(leftItems[leftP++]);
                rightP++;
            }
        }

        while (leftP < leftSize)
            newList.add(leftItems[leftP++]);

        // At most one of the two leftover loops runs, because the main loop stops only when one
        // side is exhausted.
        while (rightP < rightSize)
            newList.add(rightItems[rightP++]);

        return newSet;
    }

    /**
     * Returns a new set holding the elements common to this set and set2.
     */
    public IntArraySet intersection(IntArraySet set2) {
        int leftSize = this.items.getSize();
        int rightSize = set2.items.getSize();

        int[] leftItems = this.items.getElements();
        int[] rightItems = set2.items.getElements();

        // An intersection can never exceed the smaller set, so this capacity needs no growth.
        IntArraySet newSet = new IntArraySet(Math.min(leftSize, rightSize));
        IntArrayList newList = newSet.items;

        int leftP = 0, rightP = 0;
        while (leftP < leftSize && rightP < rightSize) {
            if (leftItems[leftP] < rightItems[rightP])
                leftP++;
            else if (rightItems[rightP] < leftItems[leftP])
                rightP++;
            else {
                // Equal items, we need only add them once to the output
                newList.add(leftItems[leftP++]);
                rightP++;
            }
        }
        return newSet;
    }

    /**
     * Computes the set difference of this set and set2
     * (this minus set2)
     */
    public IntArraySet difference(IntArraySet set2) {
        int leftSize = this.items.getSize();
        int rightSize = set2.items.getSize();

        int[] leftItems = this.items.getElements();
        int[] rightItems = set2.items.getElements();

        // A difference holds at most leftSize elements, so Math.max only allocates more than
        // needed.
        IntArraySet newSet = new IntArraySet(Math.max(leftSize, rightSize));
        IntArrayList newList = newSet.items;

        // Full outer join on (this, set2), and only pick those
        // non-matching cases that are in "this".
        int leftP = 0, rightP = 0;
        while (leftP < leftSize && rightP < rightSize) {
            if (leftItems[leftP] < rightItems[rightP])
                newList.add(leftItems[leftP++]);
            else if (rightItems[rightP] < leftItems[leftP])
                rightP++;
            else {
                // Equal items are not part of the difference
                leftP++;
                rightP++;
            }
        }

        // leftovers can only result from elements larger than anything
        // in set2 (or if set2 was empty), so we can copy them straight
        // to the output
        while (leftP < leftSize)
            newList.add(leftItems[leftP++]);

        return newSet;
    }

    /**
     * Computes the symmetric difference of this set and set2
     * (elements in exactly one of the two sets)
     */
    public IntArraySet symmetricDifference(IntArraySet set2) {
        int leftSize = this.items.getSize();
        int rightSize = set2.items.getSize();

        int[] leftItems = this.items.getElements();
        int[] rightItems = set2.items.getElements();

        // The symmetric difference can reach leftSize + rightSize elements, so it may grow beyond
        // this capacity.
        IntArraySet newSet = new IntArraySet(Math.max(leftSize, rightSize));
        IntArrayList newList = newSet.items;

        // Full outer join on (this, set2), and only pick the
        // non-matching cases.
        int leftP = 0, rightP = 0;
        while (leftP < leftSize && rightP < rightSize) {
            if (leftItems[leftP] < rightItems[rightP])
                newList.add(leftItems[leftP++]);
            else if (rightItems[rightP] < leftItems[leftP])
                newList.add(rightItems[rightP++]);
            else {
                // Equal items, in symmetric difference we discard them
                leftP++;
                rightP++;
            }
        }

        // leftovers can only result from elements larger than anything
        // in the other set (or if it was empty), so we can copy them straight
        // to the output
        while (leftP < leftSize)
            newList.add(leftItems[leftP++]);

        while (rightP < rightSize)
            newList.add(rightItems[rightP++]);

        return newSet;
    }

    /**
     * EARLY-TERMINATING version of Intersection.
     * Returns whether the sets share any item in common; it
     * terminates as soon as an item common to both is found.
     *
     * @param set2 to intersect
     * @return true if both sets have at least one element in common
     */
    public boolean intersects(IntArraySet set2) {
        int leftSize = items.getSize();
        int rightSize = set2.items.getSize();

        int[] leftItems = items.getElements();
        int[] rightItems = set2.items.getElements();

        int leftP = 0, rightP = 0;
        while (leftP < leftSize && rightP < rightSize) {
            if (leftItems[leftP] < rightItems[rightP])
                leftP++;
            else if (rightItems[rightP] < leftItems[leftP])
                rightP++;
            else // Equal items
                return true;
        }
        return false;
    }

    /**
     * Queries whether the set contains all the elements in set2.
     *
     * @return true if all the elements of set2 are also elements in this set.
     */

    public boolean containsAll(IntArraySet set2) {
        int leftSize = items.getSize();
        int rightSize = set2.items.getSize();

        int[] leftItems = items.getElements();
        int[] rightItems = set2.items.getElements();


        int leftP = 0, rightP = 0;
        // A smaller value on the right means it has been passed by the left without a match, so it
        // is absent from this set.
        while (leftP < leftSize && rightP < rightSize) {
            if (leftItems[leftP] < rightItems[rightP])
                leftP++;
            else if (rightItems[rightP] < leftItems[leftP])
                return false;
            else { // Equal items-- go to the next ones in both list
                leftP++;
                rightP++;
            }
        }
        // If the first list was exhausted before the second one, the second
        // list has elements which aren't in the first (so we return false).
        // If the second list was exhausted, every one of its elements was found.
        return (rightP >= rightSize);

    }

    /**
     * Searches this list for the specified value using the binary search algorithm, assuming
     * the list is already sorted. NOTE that if the values aren't sorted, this algorithm is not guaranteed to be
     * correct.
     *
     * @param key The value to be found.
     * @return The index of the key if there is a match, otherwise -(insertion position) - 1.
     */
    public int binarySearch(int key) {
        // The last argument is an inclusive upper index, so size - 1 is used. An empty set passes
        // -1 and the search returns -1, meaning insert at 0.
        return IntArrays.binarySearch(key, items.getElements(), 0, items.getSize() - 1);
    }

    public boolean equals(Object o) {
        return (o instanceof IntArraySet) && items.equals(((IntArraySet) o).items);
    }

    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Gets the backing list of this integer list set.
     *
     * @return the backing list
     */
    public IntArrayList backingList() {
        return items;
    }

    public String toString() {
        return "{" + items.toString() + "}";
    }

    //****** INTERNAL

    IntArrayList items;

    public void clear(){
        this.items.clear();
    }


}
