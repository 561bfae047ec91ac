/*
 * Rank filters over 1D arrays: each output is the value at a chosen rank in the sorted window
 * around its position, and positions too near either end for a full window reuse the first or last
 * full window. The float windowSortFilter re-sorts every window. The other filters slide one
 * sorted window, removing the departing value and inserting the arriving one. The in-place
 * versions keep raw values in a ring buffer because the series is overwritten as they go.
 * runBenchmarks times the float versions against each other.
 */
package com.ixbenia.math;

import java.util.Arrays;

public class MedianFilter
{
    /**
     * Each run uses ten million values and a window of 15: an ascending ramp, random values, then
     * a descending ramp.
     */
    public static void runBenchmarks(String[] args)
    {
        int SIZE = 10000000;
        timeFilters(rampAscending(SIZE), 15);
        timeFilters(randomArray(SIZE), 15);
        timeFilters(rampDescending(SIZE), 15);
    }

    /**
     * The in-place filter must run last, since it overwrites in and the other two need the
     * original values; its result is then compared with insertionFilter's.
     */
    private static void timeFilters(float[] in, int filterSize)
    {
        long start = System.currentTimeMillis();
        windowSortFilter(in, filterSize, filterSize/2);
        long afterWindowSort = System.currentTimeMillis();

        float[] out2 = insertionFilter(in, filterSize, filterSize/2);
        long afterIns = System.currentTimeMillis();

        insertionFilterInPlace(in, filterSize, filterSize/2);
        long afterIIP = System.currentTimeMillis();
        
        if (!Arrays.equals(in, out2))
        {
            System.err.println("problem");
        }

        // Printed columns: window size, length, in-place over insertion time ratio, then the three
        // times in seconds.
        double t1 = ((double)(afterWindowSort - start)/1000);
        double t2 = ((double)(afterIns - afterWindowSort)/1000);
        double t3 = ((double)(afterIIP - afterIns)/1000);
        System.out.println("" + filterSize + "\t" + in.length + "\t" + (t3/t2)
            + "\t" + t1 + "\t" + t2 + "\t" + t3);
    }

    private static float[] randomArray(int size)
    {
        float[] result = new float[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = (float)Math.random();
        }

        return result;
    }

    private static float[] rampAscending(int size)
    {
        float[] result = new float[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = i;
        }

        return result;
    }

    private static float[] rampDescending(int size)
    {
        float[] result = new float[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = size - i;
        }

        return result;
    }

    /**
     * series must hold at least filterSize values; indexFromMedian is used directly as an index
     * into the sorted window, so filterSize/2 picks the median.
     */
    public static float[] windowSortFilter(float[] series, int filterSize, int indexFromMedian)
    {
        float[] result = new float[series.length];
        float[] window = new float[filterSize];
        // The window at position i runs from i - indexBelow to i + indexAbove - 1; with filterSize
        // 15 that is i-7 through i+7.
        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, window, 0, filterSize);
        Arrays.sort(window);

        for (int i = 0; i < series.length; i++)
        {
            // Positions up to indexBelow keep the first window, and those past length - indexAbove
            // keep the last one.
            if ((i > indexBelow)&&(i <= series.length - indexAbove))
            {
                System.arraycopy(series, i - indexBelow, window, 0, filterSize);
                Arrays.sort(window);
            }

            result[i] = window[indexFromMedian];
        }

        return result;
    }

    /**
     * Uses the same windows as the float windowSortFilter but updates one sorted window per step
     * instead of re-sorting it.
     */
    public static float[] insertionFilter(float[] series, int filterSize, int indexFromMedian)
    {
        float[] result = new float[series.length];
        float[] window = new float[filterSize];
        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, window, 0, filterSize);
        Arrays.sort(window);

        // Positions 0 through indexBelow all take the rank from the first sorted window.
        for (int i = 0; i <= indexBelow; i++)
        {
            result[i] = window[indexFromMedian];
        }

        for (int i = indexBelow + 1; i < series.length - indexAbove; i++)
        {
            // Moving from i-1 to i drops series[i - indexBelow - 1] and adds series[i + indexAbove
            // - 1].
            float oldFl = series[i - indexBelow - 1];
            float newFl = series[i + indexAbove - 1];

            // The departing value is known to be in the window, so the scan stops on it without a
            // bound check; smaller values than the newcomer then slide one place left over its
            // slot. For [1,3,5,7], old 3 and new 6: 5 moves left and 6 lands in slot 2, giving
            // [1,5,6,7].
            if (oldFl < newFl)
            {
                int j;
                for (j = 0; window[j] < oldFl; j++);

                j++;
                while ((j < filterSize)&&(window[j] < newFl))
                {
                    window[j - 1] = window[j];
                    j++;
                }

                window[j - 1] = newFl;
            }
            else if (oldFl > newFl)
            {
                int j;
                for (j = filterSize - 1; window[j] > oldFl; j--);

                j--;
                while ((j >= 0)&&(window[j] > newFl))
                {
                    window[j + 1] = window[j];
                    j--;
                }

                window[j + 1] = newFl;
            }

            result[i] = window[indexFromMedian];
        }

        // The last positions reuse the final full window, sorted afresh from the end of the
        // series.
        System.arraycopy(series, series.length - filterSize, window, 0, filterSize);
        Arrays.sort(window);
        
        for (int i = series.length - indexAbove; i < series.length; i++)
        {
            result[i] = window[indexFromMedian];
        }


        return result;
    }

    /**
     * Works like the float insertionFilter, sliding one sorted window rather than re-sorting, on
     * double values.
     */
    public static double[] windowSortFilter(double[] series, int filterSize, int indexFromMedian)
    {
        double[] result = new double[series.length];
        double[] window = new double[filterSize];
        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, window, 0, filterSize);
        Arrays.sort(window);

        for (int i = 0; i <= indexBelow; i++)
        {
            result[i] = window[indexFromMedian];
        }

        for (int i = indexBelow + 1; i < series.length - indexAbove; i++)
        {
            double oldFl = series[i - indexBelow - 1];
            double newFl = series[i + indexAbove - 1];

            if (oldFl < newFl)
            {
                int j;
                for (j = 0; window[j] < oldFl; j++);

                j++;
                while ((j < filterSize)&&(window[j] < newFl))
                {
                    window[j - 1] = window[j];
                    j++;
                }

                window[j - 1] = newFl;
            }
            else if (oldFl > newFl)
            {
                int j;
                for (j = filterSize - 1; window[j] > oldFl; j--);

                j--;
                while ((j >= 0)&&(window[j] > newFl))
                {
                    window[j + 1] = window[j];
                    j--;
                }

                window[j + 1] = newFl;
            }

            result[i] = window[indexFromMedian];
        }

        System.arraycopy(series, series.length - filterSize, window, 0, filterSize);
        Arrays.sort(window);
        
        for (int i = series.length - indexAbove; i < series.length; i++)
        {
            result[i] = window[indexFromMedian];
        }


        return result;
    }

    /**
     * Because series is overwritten as the loop advances, departing values come from
     * arrivalWindow, a ring buffer of raw values. The final window is copied into departureWindow
     * before any write.
     */
    public static void insertionFilterInPlace(double[] series, int filterSize, int indexFromMedian)
    {
        double[] sortedWindow = new double[filterSize];
        double[] arrivalWindow = new double[filterSize];
        double[] departureWindow = new double[filterSize];

        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, sortedWindow, 0, filterSize);
        System.arraycopy(series, 0, arrivalWindow, 0, filterSize);
        // Taken before the loop, whose writes reach into the last window's range.
        System.arraycopy(series, series.length - filterSize, departureWindow, 0, filterSize);
        Arrays.sort(sortedWindow);

        for (int i = 0; i <= indexBelow; i++)
        {
            series[i] = sortedWindow[indexFromMedian];
        }

        for (int i = indexBelow + 1; i < series.length - indexAbove; i++)
        {
            // Slot p % filterSize holds raw series[p]: the first filterSize values are loaded up
            // front, and each later value at position p goes into slot (p - filterSize) %
            // filterSize, the same slot. With filterSize 4, series[5] enters slot 1 at i = 4 and
            // leaves from it at i = 8.
            int arrivalIndex = (i - indexBelow - 1)%filterSize;

            double oldFl = arrivalWindow[arrivalIndex];
            // Reads ahead of the writes: this index is at least i, and the head loop only wrote up
            // to indexBelow, which is below filterSize.
            double newFl = series[i + indexAbove - 1];
            arrivalWindow[arrivalIndex] = newFl;

            if (oldFl < newFl)
            {
                int j;
                // Same slide as in insertionFilter, applied to the sorted buffer.
                for (j = 0; sortedWindow[j] < oldFl; j++);

                j++;
                while ((j < filterSize)&&(sortedWindow[j] < newFl))
                {
                    sortedWindow[j - 1] = sortedWindow[j];
                    j++;
                }

                sortedWindow[j - 1] = newFl;
            }
            else if (oldFl > newFl)
            {
                int j;
                for (j = filterSize - 1; sortedWindow[j] > oldFl; j--);

                j--;
                while ((j >= 0)&&(sortedWindow[j] > newFl))
                {
                    sortedWindow[j + 1] = sortedWindow[j];
                    j--;
                }

                sortedWindow[j + 1] = newFl;
            }

            series[i] = sortedWindow[indexFromMedian];
        }

        // The last indexAbove positions all take the rank from the final full window.
        Arrays.sort(departureWindow);
        for (int i = series.length - indexAbove; i < series.length; i++)
        {
            series[i] = departureWindow[indexFromMedian];
        }
    }

    /**
     * Same algorithm as the double version, on short values.
     */
    public static void insertionFilterInPlace(short[] series, int filterSize, int indexFromMedian)
    {
        short[] sortedWindow = new short[filterSize];
        short[] arrivalWindow = new short[filterSize];
        short[] departureWindow = new short[filterSize];

        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, sortedWindow, 0, filterSize);
        System.arraycopy(series, 0, arrivalWindow, 0, filterSize);
        System.arraycopy(series, series.length - filterSize, departureWindow, 0, filterSize);
        Arrays.sort(sortedWindow);

        for (int i = 0; i <= indexBelow; i++)
        {
            series[i] = sortedWindow[indexFromMedian];
        }

        for (int i = indexBelow + 1; i < series.length - indexAbove; i++)
        {
            int arrivalIndex = (i - indexBelow - 1)%filterSize;

            short oldFl = arrivalWindow[arrivalIndex];
            short newFl = series[i + indexAbove - 1];
            arrivalWindow[arrivalIndex] = newFl;

            if (oldFl < newFl)
            {
                int j;
                for (j = 0; sortedWindow[j] < oldFl; j++);

                j++;
                while ((j < filterSize)&&(sortedWindow[j] < newFl))
                {
                    sortedWindow[j - 1] = sortedWindow[j];
                    j++;
                }

                sortedWindow[j - 1] = newFl;
            }
            else if (oldFl > newFl)
            {
                int j;
                for (j = filterSize - 1; sortedWindow[j] > oldFl; j--);

                j--;
                while ((j >= 0)&&(sortedWindow[j] > newFl))
                {
                    sortedWindow[j + 1] = sortedWindow[j];
                    j--;
                }

                sortedWindow[j + 1] = newFl;
            }

            series[i] = sortedWindow[indexFromMedian];
        }

        Arrays.sort(departureWindow);
        for (int i = series.length - indexAbove; i < series.length; i++)
        {
            series[i] = departureWindow[indexFromMedian];
        }
    }
    /**
     * Same algorithm again for floats; runBenchmarks checks it against insertionFilter.
     */
    public static void insertionFilterInPlace(float[] series, int filterSize, int indexFromMedian)
    {
        float[] sortedWindow = new float[filterSize];
        float[] arrivalWindow = new float[filterSize];
        float[] departureWindow = new float[filterSize];

        int indexBelow = filterSize/2;
        int indexAbove = filterSize - indexBelow;

        System.arraycopy(series, 0, sortedWindow, 0, filterSize);
        System.arraycopy(series, 0, arrivalWindow, 0, filterSize);
        System.arraycopy(series, series.length - filterSize, departureWindow, 0, filterSize);
        Arrays.sort(sortedWindow);

        for (int i = 0; i <= indexBelow; i++)
        {
            series[i] = sortedWindow[indexFromMedian];
        }

        for (int i = indexBelow + 1; i < series.length - indexAbove; i++)
        {
            int arrivalIndex = (i - indexBelow - 1)%filterSize;

            float oldFl = arrivalWindow[arrivalIndex];
            float newFl = series[i + indexAbove - 1];
            arrivalWindow[arrivalIndex] = newFl;

            if (oldFl < newFl)
            {
                int j;
                for (j = 0; sortedWindow[j] < oldFl; j++);

                j++;
                while ((j < filterSize)&&(sortedWindow[j] < newFl))
                {
                    sortedWindow[j - 1] = sortedWindow[j];
                    j++;
                }

                sortedWindow[j - 1] = newFl;
            }
            else if (oldFl > newFl)
            {
                int j;
                for (j = filterSize - 1; sortedWindow[j] > oldFl; j--);

                j--;
                while ((j >= 0)&&(sortedWindow[j] > newFl))
                {
                    sortedWindow[j + 1] = sortedWindow[j];
                    j--;
                }

                sortedWindow[j + 1] = newFl;
            }

            series[i] = sortedWindow[indexFromMedian];
        }

        Arrays.sort(departureWindow);
        for (int i = series.length - indexAbove; i < series.length; i++)
        {
            series[i] = departureWindow[indexFromMedian];
        }
    }
}
