/*
 * Finds the maximum or minimum of a DoubleArrayList by passing its backing array to ArrayOps. The
 * whole-list forms limit the scan to size, so an empty list gives NaN.
 */
package app.intlist;

/**
 * Minimum and maximum of double lists.
 *
 */
public final class DoubleListStats {
    private DoubleListStats() {
    }

    public final static double max(DoubleArrayList a) {
        return ArrayOps.max(a.getData(), 0, a.size());
    }

    public final static double max(DoubleArrayList a, int offset, int length) {
        return ArrayOps.max(a.getData(), offset, length);
    }

    public final static double min(DoubleArrayList a) {
        return ArrayOps.min(a.getData(), 0, a.size());
    }

    public final static double min(DoubleArrayList a, int offset, int length) {
        return ArrayOps.min(a.getData(), offset, length);
    }
}
