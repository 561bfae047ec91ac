package com.ixbenia.util;

/** Heap: Priority queue. <p>
To be used with its subclasses
 *
 */
public abstract class BinaryHeap {

  /**
   * Number of elements in the heap.
   */
  int size;

  /**
   * Builds a heap over the first <code>arraySize</code> elements of the
   * underlying array by sifting down every inner node, starting with the last one.
   *
   * @param arraySize number of elements to include in the heap.
   */
  protected void buildHeap(int arraySize) {
    // Sifting from the last inner node, size/2-1, down to 0 builds the heap in O(n). For size 7
    // that is indices 2, 1, 0.
    size = arraySize;
    for (int i = size / 2 - 1; i >= 0; i--) {
      siftDown(i);
    }
  }

  /**
   * Method size.
   * @return number of elements in the heap
   */
  public final int getSize() {
    return size;
  }

  /**
   * Method isEmpty.
   * @return true if the number of elements in the heap is <= 0
   */
  public boolean isEmpty() {
    return size <= 0;
  }


  /**
   * Moves the element at <code>i</code> down until neither child is less than it.
   */
  private void siftDown(int i) {
    int l = leftChild(i);
    int r = rightChild(i);
    int leastIdx = i;
    if (l < size && isLess(l, leastIdx)) {
      leastIdx = l;
    }
    if (r < size && isLess(r, leastIdx)) {
      leastIdx = r;
    }
    if (leastIdx != i) {
      swap(i, leastIdx);
      siftDown(leastIdx);
    }
  }

  /**
   * Assumes the new element has already been placed after the last one in the
   * array; increments the size and swaps the element upward while it is less
   * than its parent.
   */
  protected void push() {
    // The caller must already have stored the new element at index size, the old size.
    size++;
    int n = size - 1;
    while (n > 0 && isLess(n, parent(n))) {
      swap(n, parent(n));
      n = parent(n);
    }
  }

  /**
   * Remove element at top of heap.
   * Decrement size and siftDown
   * Throws an <code>IllegalArgumentException</code> on underflow,
   * i.e. if there are no elements.
   */
  protected void pop() {
    // Throws IllegalArgumentException on an empty heap. The old top ends up at index size, just
    // past the heap, where the caller can still read it.
    if (size < 1) {
      throw new IllegalArgumentException("Heap underflow");
    }
    size--;
    swap(0, size);
    siftDown(0);
  }

  /**
   * Method removeAt.
   * Remove element from somewhere in the heap
   *
   * @param i
   */
  protected void removeAt(int i) {
    // The last element moves into slot i and is sifted in the direction needed. The removed
    // element lands at index size. i must be less than size before the call.
    size--;
    swap(i, size);
    if (i == 0 || isLess(parent(i), i)) {
      siftDown(i);
    } else {
      siftUp(i);
    }
  }

  /**
   * Method updateAt.
   * Restores the heap property after the element at <code>i</code> changed.
   * @param i
   */
  protected void updateAt(int i) {
    // The root has no parent, so only a downward move is possible there.
    if (i == 0 || isLess(parent(i), i)) {
      siftDown(i);
    }
    else
      siftUp(i);
  }

  /**
   * Method siftUp.
   * Moves the element at <code>i</code> up while it is less than its parent.
   * Terminates when parent(i) == i, which is the case at position 0.
   * @param i
   */
  private void siftUp(int i) {
    // parent(0) is (0-1)/2, which is 0 under integer division, so the loop stops at the root.
    while (parent(i) != i && isLess(i, parent(i))) {
      int u = parent(i);
      swap(u, i);
      i = u;
    }
    return;
  }

  /**
   *
   * @param i
   * @param j
   * @return boolean {@code true} if <code>heap[i]</code> has lower priority
   * than <code>heap[j]</code>
   */
  protected abstract boolean isLess(int i, int j);

  /**
   * Method swap.
   * Swap elements at i and j
   * @param i
   * @param j
   */
  protected abstract void swap(int i, int j);

  private static final int leftChild(int i) {
    return 2 * i + 1;
  }

  private static final int rightChild(int i) {
    return 2 * i + 2;
  }

  private static final int parent(int i) {
    return (i - 1) / 2;
  }


}
