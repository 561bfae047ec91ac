/*
 * Finds extreme values and their positions in double arrays, and copies contiguous ranges or
 * scattered picks out of primitive arrays into new arrays. Each max or min method finds a position
 * through the matching argmax or argmin scan and turns a position of -1 into NaN. The copy and
 * gather methods allocate a fresh result of the requested length and fill it from the source.
 */
package app.intlist;

/**
 * Utility operations for arrays.
 */
public final class ArrayOps {
    private ArrayOps() {
    }

    // **** Maximum

    public static final double max(final double[] a) {
        return max(a, 0, a.length);
    }

    /**
     * Returns NaN rather than throwing when argmax finds no element, which happens for length 0 or
     * when every value in the range is NaN.
     */
    public static final double max(final double[] a, final int offset, final int length) {
        final int max = argmax(a, offset, length);
        if (max < 0) return Double.NaN;
        return a[max];
    }

    public static final int argmax(final double[] a) {
        return argmax(a, 0, a.length);
    }

    public static final int argmax(final double[] a, final int offset, final int length) {
        // Scans from the last index of the range down to offset. Because the test is <=, a tie is
        // overwritten by the lower index, so {3, 7, 7} gives 1, not 2. Starting from negative
        // infinity still lets a range made only of negative infinity match.
        int i = offset + length - 1;
        double max = Double.NEGATIVE_INFINITY;
        int argmax = -1;
        for ( ; i >= offset; i--)
            if (max <= a[i]) {
                max = a[i];
                argmax = i;
            }
        return argmax;
    }

    // **** Minimum

    public static final double min(final double[] a) {
        return min(a, 0, a.length);
    }

    public static final double min(final double[] a, final int offset, final int length) {
        final int min = argmin(a, offset, length);
        if (min < 0) return Double.NaN;
        return a[min];
    }

    public static final int argmin(final double[] a) {
        return argmin(a, 0, a.length);
    }

    /**
     * Mirrors argmax with >=, so ties resolve to the lowest index. NaN never satisfies the
     * comparison, so an empty or all-NaN range yields -1.
     */
    public static final int argmin(final double[] a, final int offset, final int length) {
        int i = offset + length - 1;
        double min = Double.POSITIVE_INFINITY;
        int argmin = -1;
        for ( ; i >= offset; i--)
            if (min >= a[i]) {
                min = a[i];
                argmin = i;
            }
        return argmin;
    }

    /**
     * Allocation happens before the copy, so a negative length throws NegativeArraySizeException.
     * A range running past the end of arr makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public static final double[] copyRange(double[] arr, int firstIndex, int length){
        double[] res = new double[length];
        System.arraycopy(arr, firstIndex, res, 0, length);
        return res;
    }

    public static final int[] copyRange(int[] arr, int firstIndex, int length){
        int[] res = new int[length];
        System.arraycopy(arr, firstIndex, res, 0, length);
        return res;
    }

    public static final boolean[] copyRange(boolean[] arr, int firstIndex, int length){
        boolean[] res = new boolean[length];
        System.arraycopy(arr, firstIndex, res, 0, length);
        return res;
    }

    public static final byte[] copyRange(byte[] arr, int firstIndex, int length){
        byte[] res = new byte[length];
        System.arraycopy(arr, firstIndex, res, 0, length);
        return res;
    }

    /** Returns the values found at the given positions.
     */
    public static final double[] gather(double[] values, int[] positions) {
        // The result has one slot per position, and positions may repeat or come in any order:
        // values {5, 6, 7} with positions {2, 2, 0} give {7, 7, 5}.
        double[] result = new double[positions.length];
        for(int i = 0; i < positions.length; i++)
            result[i] = values[positions[i]];
        return result;
    }

    /** Returns the values found at the given positions.
     */
    public static final int[] gather(int[] values, int[] positions) {
        int[] result = new int[positions.length];
        for(int i = 0; i < positions.length; i++)
            result[i] = values[positions[i]];
        return result;
    }

    /** Returns the values found at the given positions.
     */
    public static final boolean[] gather(boolean[] values, int[] positions) {
        boolean[] result = new boolean[positions.length];
        for(int i = 0; i < positions.length; i++)
            result[i] = values[positions[i]];
        return result;
    }

    /** Returns the values found at the given positions.
     */
    public static final byte[] gather(byte[] values, int[] positions) {
        byte[] result = new byte[positions.length];
        for(int i = 0; i < positions.length; i++)
            result[i] = values[positions[i]];
        return result;
    }

}
