/*
 * Computes box-plot statistics for one series of numbers placed at a horizontal position.
 * recompute sorts the values together with their original positions, drops trailing non-finite
 * entries, and derives median, percentiles, whiskers, in-range bounds and mean. It then writes a
 * flag for each original position into a caller-supplied array. The constructor, setCenter and
 * setPercentages all run it, and the resulting box rectangle is what intersects, contains and
 * getBounds expose.
 */
package com.ixbenia.void_.histogram;

import java.awt.geom.Rectangle2D;

public class BoxStats {
    public double bandwidth = 0.3; // half-width of the box
    public double center, median, mean;
    /**
     * Original positions of the values; after sorting, indices[i] is where values[i] came from,
     * and each one is used as an index into flags.
     */
    public int[] indices;
    public double[] values;
    public double[] percentiles = new double[2]; // lower, upper
    public double[] rangeBounds = new double[2]; // lower, upper
    public double[] whiskers = new double[2]; // lower, upper
    Rectangle2D.Double bounds; // bounds of the inner range
    /**
     * Lower and upper percentile as whole percents, kept by reference, so a caller changing the
     * array affects the next recompute.
     */
    int[] percentages = new int[2];
    public int[] boundIndices = new int[2]; // positions of rangeBounds in values
    boolean[] flags; // true if outlier, false if in range

    public BoxStats() {
    }

    public BoxStats(double[] values, double center, int[] indices,
                       boolean[] flags, int[] percentages) {
        this.values = values;
        this.center = center;
        this.indices = indices;
        this.flags = flags;
        this.percentages = percentages;
        recompute();
    }

    public void setCenter(double center) {
        this.center = center;
        recompute();
    }

    void recompute() {
        // Sorts values and indices in place, so the caller's arrays are reordered too.
        DoubleSorter sorter = new DoubleSorter(values, indices);
        values = sorter.sort();
        indices = sorter.indices;
        // Mark trailing NaN, infinite and MAX_VALUE entries as NaN
        int nan = 0;
        for (int i = 0; i < values.length; i++) {
            if (Double.isNaN(values[values.length - 1 - i]) ||
                    values[values.length - 1 - i] == Double.MAX_VALUE ||
                    Double.isInfinite(values[values.length - 1 - i])) {
                nan++;
                values[values.length - 1 - i] = Double.NaN;
            } else {
                break;
            }
        }
        // Only the first length entries are used below; at least one must be left, otherwise the
        // median lookup indexes -1.
        int length = values.length - nan;
        // With an even count the lower middle value is taken, e.g. length 4 gives values[1].
        if (length % 2 == 0) {
            median = values[length / 2 - 1];
        } else {
            median = values[length / 2];
        }
        // Save new percentile values
        double iqr;
        // Percentile position is length * percent / 100 - 1 clamped to the valid range: for length
        // 8, 25 gives index 1 and 75 gives index 5.
        int index = length * percentages[0] / 100 - 1;
        if (index < 0) {
            index = 0;
        } else if (index > length - 1) {
            index = length - 1;
        }
        percentiles[0] = values[index];
        index = length * percentages[1] / 100 - 1;
        if (index < 0) {
            index = 0;
        } else if (index > length - 1) {
            index = length - 1;
        }
        percentiles[1] = values[index];
        // Holds 1.5 times the interpercentile spread, so each whisker lies that far outside its
        // percentile.
        iqr = 1.5 * (percentiles[1] - percentiles[0]);
        whiskers[0] = percentiles[0] - iqr;
        whiskers[1] = percentiles[1] + iqr;
        // Save revised range and bounds values;
        // also save indices marking boundaries of range
        mean = 0;
        boolean foundLowerRange = false, foundUpperRange = false;
        for (int i = 0; i < length; i++) {
            mean += values[i];
            // rangeBounds[0] is the first sorted value at or above the lower whisker.
            if (!foundLowerRange && whiskers[0] <= values[i]) {
                rangeBounds[0] = values[i];
                foundLowerRange = true;
                boundIndices[0] = i;
            } else if (!foundUpperRange && whiskers[1] < values[i]) {
                // The upper bound is the last value not above the upper whisker, so it is taken from
                // the previous position.
                rangeBounds[1] = values[i - 1];
                foundUpperRange = true;
                boundIndices[1] = i - 1;
            }
            // Values below the lower whisker and above the upper one are flagged as
            // outliers.
            if (!foundLowerRange) {
                flags[indices[i]] = true;
            } else if (!foundUpperRange) {
                flags[indices[i]] = false;
            } else {
                flags[indices[i]] = true;
            }
        }
        // When no value exceeds the upper whisker, the range runs to the last valid value.
        if (!foundUpperRange) {
            rangeBounds[1] = values[length - 1];
            boundIndices[1] = length - 1;
            flags[indices[length - 1]] = false;
        }
        for (int i = length; i < values.length; i++) {
            flags[indices[i]] = true;
        }
        // The sum covers only valid values and is divided by the count of valid values.
        mean /= length;
        // The box spans center ± bandwidth across, e.g. center 1 gives x 0.7 to 1.3, and
        // rangeBounds vertically.
        bounds = new Rectangle2D.Double(center - bandwidth,
                rangeBounds[0], 2 * bandwidth, rangeBounds[1] - rangeBounds[0]);
    }

    boolean intersects(Rectangle2D.Double rect) {
        if (bounds.intersects(rect.x, rect.y, rect.width, rect.height)) {
            return true;
        }
        return false;
    }

    boolean contains(Rectangle2D.Double rect) {
        // Note the direction: true when rect encloses the whole box, not the reverse.
        if (rect.contains(bounds.x, bounds.y, bounds.width, bounds.height)) {
            return true;
        }
        return false;
    }

    Rectangle2D.Double getBounds() {
        return bounds;
    }

    int[] getIndices() {
        // Returns the original positions of the in-range values, in ascending value order.
        int[] range = new int[boundIndices[1] - boundIndices[0] + 1];
        int index = 0;
        for (int i = boundIndices[0]; i <= boundIndices[1]; i++) {
            range[index] = indices[i];
            index++;
        }
        return range;
    }

    void setPercentages(int[] percentages) {
        this.percentages = percentages;
        recompute();
    }

    public class DoubleSorter {
        public int[] indices;
        public double[] values;

        public DoubleSorter(double[] values, int[] indices) {
            this.values = values;
            this.indices = indices;
        }

        // in-place merge sort of values, keeping indices aligned; end is inclusive
        void sortRange(int start, int end) {
            int m = start;
            int n = end;
            if (start >= end) {
                return;
            } // pre-sorted
            int mid = (start + end) / 2;
            sortRange(start, mid);
            sortRange(mid + 1, end);
            end = mid;
            start = mid + 1;
            // Merges the two sorted halves by insertion: when the right run's head is not smaller
            // than values[m] fails, it moves to m, the block shifts right and both run limits
            // advance. E.g. [1,3|2,4]: 2 lands at position 1 giving [1,2,3,4]. Equal values let
            // the right element go first.
            for (; m <= end && start <= n; m++) {
                if (values[m] < values[start]) {
                    continue;
                }
                double toMove = values[start]; // towards left
                int indexToMove = indices[start];
                for (int k = start - 1; k >= m; k--) {
                    values[k + 1] = values[k];
                    indices[k + 1] = indices[k];
                }
                values[m] = toMove;
                indices[m] = indexToMove;
                end++;
                start++;
            }
        }

        double[] sort() {
            sortRange(0, values.length - 1);
            return values;
        }
    }

}
