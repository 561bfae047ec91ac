package com.ixbenia.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides a wide range of utility methods for manipulate numeric data stored in arrays of the form double[].  It also includes general array-manipulation methods which :
 * <li> Gather/scatter values from one array to another, using an order specified as the parameter.
 * <li> Compute the maximum and minimum in an array.
 * <li> Compute the location (index) of a maximum or a minimum.
 * <li> Invert an array of indices (to find the location given the index)
 * <li> Concatenate arrays end-to-end.
 * <li> Copy array ranges
 * <li> etc.
 *
 */
public final class ArrayUtils  {



    /**
     * Joins the toString() of each element with a tab after every comma, so "[\t1,\t2,\t]" keeps a
     * trailing separator; a null element throws NullPointerException, and a non-array argument
     * makes Array.getLength throw IllegalArgumentException.
     */
    public static String arrayToString (Object array) {        
        StringBuffer result = new StringBuffer ("[\t");
        int size = Array.getLength (array);
        for (int i = 0; i < size; i++){
            result.append (Array.get (array, i).toString() + ",\t");
        }
        result.append ("]");
        return result.toString();
    }    


    /**
     * Copies all the elements of <code>src</code> into <code>dst</code>.  This is like
     * {@link System#arraycopy} but operates on <code>src</code> starting at the beginning of the array.
     *
     */
    public final static void copyInto (Object src, Object dst) { System.arraycopy (src, 0, dst, 0, Array.getLength (src));}


    /**
     * Search through the elements of <code>x</code>, returning the <em>index</em> (not value) of
     * the <em>first</em> element which is equal to the maximum of the elements in <code>x</code>.
     *
     * @return the index of the maximum element in <code>x</code>
     */
    public final static int indexOfMax (int[] x) {
        // Starting at index 0 means an empty array returns 0, which is out of bounds, so max() and
        // min() on an empty array throw ArrayIndexOutOfBoundsException.
        int raIndax=0;
        for (int i=0; i<x.length; i++) {
            // Strict greater-than keeps the first of several equal maxima, and since NaN never
            // compares greater it is never chosen unless it sits at index 0, in which case nothing
            // can replace it.
            raIndax = (x[i] > x [raIndax]) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the <em>index</em> (not value) of
     * the <em>first</em> element which is equal to the maximum of the elements in <code>x</code>.
     *
     * @return the index of the maximum element in <code>x</code>
     */
    public final static int indexOfMax (double[] x) {
        int raIndax=0;
        for (int i=0; i<x.length; i++) {
            raIndax = (x[i] > x [raIndax]) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the <em>index</em> (not value) of
     * the <em>first</em> element which is equal to the maximum of the elements in <code>x</code>.
     *
     * @return the index of the maximum element in <code>x</code>
     */
    public final static int indexOfMax (float[] x) {
        int raIndax=0;
        for (int i=0; i<x.length; i++) {
            raIndax = (x[i] > x [raIndax]) ? i : raIndax;
        }
        return raIndax;
    }
    /**
     * Search through the elements of <code>x</code>, returning the <em>index</em> (not value) of
     * the <em>first</em> element which is equal to the maximum of the elements in <code>x</code>.
     * The data is assumed to be in <em>unsigned</em> format, i.e. (byte)-1 is larger than (byte)1
     *
     * @return the index of the maximum element in <code>x</code>
     */
    public final static int indexOfMax (byte[] x) {
        int raIndax=0;
        for (int i=0; i<x.length; i++) {
            // Masking with 0xff reads bytes as 0..255, so (byte)-1 counts as 255 and beats
            // (byte)1.
            raIndax = ((0xff & x[i]) > (0xff & x [raIndax])) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the <em>index</em> (not value) of
     * the <em>first</em> element which is equal to the maximum of the elements in <code>x</code>.
     * The data is assumed to be in <em>unsigned</em> format, i.e. (short)-1 is larger than (short)1
     *
     * @return the index of the maximum element in <code>x</code>
     */
    public final static int indexOfMax (short[] x) {
        int raIndax=0;
        for (int i=0; i<x.length; i++) {
            // Masking with 0xffff reads shorts as 0..65535, so (short)-1 counts as 65535.
            raIndax = ((0xffff & x[i]) > (0xffff & x [raIndax])) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the index of the <em>first</em> to
     * be equal to the minimum of all the element found in <code>x</code>.
     *
     * @return the index of the minimum of <code>x</code>
     */
    public final static int indexOfMin (int[] x) {
        int raIndax = 0;
        for (int i=0; i<x.length; i++) {
            // Strict less-than keeps the first of several equal minima; an empty array still
            // returns 0.
            raIndax = (x[i] < x[raIndax]) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the index of the <em>first</em> to
     * be equal to the minimum of all the element found in <code>x</code>.
     * The data is assumed to be in <em>unsigned</em> format, i.e. (byte)-1 is larger than (byte)1
     *
     * @return the index of the minimum of <code>x</code>
     */
    public final static int indexOfMin (byte[] x) {
        int raIndax = 0;
        for (int i=0; i<x.length; i++) {
            // Compared as unsigned, so (byte)0 is the smallest value and (byte)-1 the largest.
            raIndax = ((0xff & x[i]) < (0xff & x[raIndax])) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the index of the <em>first</em> to
     * be equal to the minimum of all the element found in <code>x</code>.
     * The data is assumed to be in <em>unsigned</em> format, i.e. (short)-1 is larger than (short)1
     *
     * @return the index of the minimum of <code>x</code>
     */
    public final static int indexOfMin (short[] x) {
        int raIndax = 0;
        for (int i=0; i<x.length; i++) {
            raIndax = ((0xffff & x[i]) < (0xffff & x[raIndax])) ? i : raIndax;
        }
        return raIndax;
    }

    /**
     * Search through the elements of <code>x</code>, returning the index of the <em>first</em> to
     * be equal to the minimum of all the element found in <code>x</code>.
     *
     * @return the index of the minimum of <code>x</code>
     */

    public final static int indexOfMin (double[] x) {
        int raIndax = 0;
        for (int i=0; i<x.length; i++) {
            // A NaN at index 0 is never replaced, because every comparison with NaN is false.
            raIndax = (x[i] < x[raIndax]) ? i : raIndax;
        }
        return raIndax;
    }

    /** Finds the minimum value in a double-array
     * @return min(x)
     */
    public final static double min (double[] x) {     return x[indexOfMin(x)];  }

    /** Finds the maximum value in a double-array
     * @return max(x)
     */
    public final static double max (double[] x) {  return x[indexOfMax (x)]; }

    /** Finds the maximum value in a float-array
     * @return max(x)
     */
    public final static float max (float[] x) {  return x[indexOfMax (x)]; }

    /** Finds the minimum value in an int-array
     * @return min(x)
     */
    public final static int min (int[] x) {  return x[indexOfMin (x)]; }

    /** Finds the maximum value in an int-array
     * @return max(x)
     */
    public final static int max (int[] x) {  return x[indexOfMax (x)]; }



    /**
     * Given an array <code>x</code> of indices compute an inverted array,
     * <code>y</code> such that <code>y[x[i]] = i</code>.
     *
     * @return the inverted index
     */
    public static int[] invertPermutation (int[] x) {
        // Each value in x must lie in 0..x.length-1, or the write throws; if a value repeats, the
        // last position wins and some slots keep 0, so a true inverse needs x to be a permutation.
        int[] inverse = new int [x.length];
        for (int i=0; i<x.length; i++) { inverse[x[i]] = i; }
        return inverse;
    }


    // gathers
    public static int[] gather (int[] x, int[] indices) {
        int[] y = new int [indices.length];
        for (int i=0; i<indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }

    public static Object[] gather (Object[] x, int[] indices) {
        // The result has the runtime component type of x rather than Object, so a String[] input
        // gives a String[] that callers can cast back.
        Object[] y = (Object[]) Array.newInstance (x.getClass().getComponentType(), indices.length); 
        for (int i=0; i<indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }

    public static double[] gather (double[] x, int[] indices) {
        double[] y = new double [indices.length];
        for (int i=0; i<indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }


    public static float[] gather (float[] x, int[] indices) {
        float[] y = new float [indices.length];
        for (int i=0; i<indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }

    public static boolean[] gather (boolean[] x, int[] indices) {
        boolean[] y = new boolean [indices.length];
        for (int i=0; i < indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }

    public static byte[] gather (byte[] x, int[] indices) {
        byte[] y = new byte [indices.length];
        for (int i=0; i < indices.length; i++) {   y[i] = x[indices[i]]; }
        return y;
    }

    public static Object gather (Object array, int[] indices) {
        // Only object, double, boolean, int and byte arrays are dispatched here; float, short,
        // long and char arrays reach the Error even though a float overload exists.
        switch (TypeCodes.componentTypeCode(array)) {
            case TypeCodes.OBJECT_CODE:
                return gather ((Object[])array, indices);
            case TypeCodes.DOUBLE_CODE:
                return gather ((double[])array, indices);
            case TypeCodes.BOOLEAN_CODE:
                return gather ((boolean[])array, indices);
            case TypeCodes.INT_CODE:
                return gather ((int[])array, indices);
            case TypeCodes.BYTE_CODE:
                return gather ((byte[])array, indices);
            default: throw new Error ("Unsupported type.  Add the type to Array.apply(Object,int[])");
        }
    }

    public static int[] toUnsignedInts (short[] s) {
        int[] result = new int[s.length];
        for (int i=0; i<result.length; i++) {
            result[i] = 0xffff & s[i];
        }
        return result;
    }

    public static int[] toUnsignedInts (byte[] s) {
        int[] result = new int[s.length];
        for (int i=0; i<result.length; i++) {
            result[i] = 0xff & s[i];
        }
        return result;
    }


    public static byte[] toBytes (int[] s) {
        byte[] result = new byte[s.length];
        for (int i=0; i<result.length; i++) {
            // The cast keeps only the low 8 bits, so 256 becomes 0 and 255 becomes -1.
            result[i] = (byte)s[i];
        }
        return result;
    }

    public static long sumLong (int[] a) {
        long sum=0;
        for (int i=0; i<a.length; i++) {
            // Adding into a long stops int overflow: two values of Integer.MAX_VALUE sum to
            // 4294967294.
            sum = sum+a[i];
        }
        return sum;

    }


    public static double sum (double[] a) {
        double sum=0d;
        for (int i=0; i<a.length; i++) {
            sum = sum+a[i];
        }
        return sum;

    }

    public static float sum (float[] a) {
        float sum=0f;
        for (int i=0; i<a.length; i++) {
            sum = sum+a[i];
        }
        return sum;

    }

    public static int[] histogram (byte[] x) {
        // There is one bin per unsigned byte value, and the mask gives an index from 0 to 255.
        int[] result = new int[256];
        for (int i=0; i<x.length; i++) {
            result[0xff & x[i]]++;
        }
        return result;
    }

    public static int[] histogram (short[] x) {
        // There is one bin per unsigned short value, 65536 in all.
        int[] result = new int[65536];
        for (int i=0; i<x.length; i++) {
            result[0xffff & x[i]]++;
        }
        return result;
    }
    /** Reverse the order of the data in an array by switching the elements.
     * End-to-end switch: a[0] <-> a[max]; a[1] <-> a[max-1]; ...
     */
    public static void reverseInPlace (int[] data) {
        // The loop runs only over the first half, so an odd-length array leaves its middle element
        // where it is; for length 5 it swaps 0 with 4 and 1 with 3.
        for (int i=0, j=data.length-1; i<data.length/2; i++,j--) {
            int swapper = data[j];
            data[j] = data[i];
            data[i] = swapper;
        }
    }

    /** Returns a copy of the array with the order of the data reversed.
     * a[0] <-> a[max]; a[1] <-> a[max-1]; ...
     */
    public static int[] reversed (int[] data) {
        int[] copy = new int[data.length];
        for (int i=0, j=data.length-1; i<data.length; i++,j--) {
            copy[i] = data[j];
        }
        return copy;
    }

    public static void scatter (Object[][] dst, int[] indicesI, int[] indicesJ, Object[] data) {
        for (int i=0; i<indicesI.length; i++) {
            // Each data[i] goes to the cell (indicesI[i], indicesJ[i]); indicesJ and data must be
            // at least as long as indicesI, and a repeated pair keeps the last value written.
            dst[indicesI[i]][indicesJ[i]] = data[i];
        }
    }

    public static void scatter (double[][] dst, int[] indicesI, int[] indicesJ, double[] data) {
        for (int i=0; i<indicesI.length; i++) {
            dst[indicesI[i]][indicesJ[i]] = data[i];
        }
    }

    public static void scatter (int[][] dst, int[] indicesI, int[] indicesJ, int[] data) {
        for (int i=0; i<indicesI.length; i++) {
            dst[indicesI[i]][indicesJ[i]] = data[i];
        }
    }

    public static void scatter (Object[] dst, int[] indicesI, int[] indicesJ, Object data) {
        // The branch is chosen by the type of data, but the cast is on dst, so dst must really be
        // the matching two-dimensional array or a ClassCastException is thrown.
        switch (TypeCodes.componentTypeCode(data)) {
            case TypeCodes.OBJECT_CODE: ArrayUtils.scatter ((Object[][]) dst, indicesI, indicesJ, (Object[])data);
                break;
            case TypeCodes.DOUBLE_CODE: ArrayUtils.scatter ((double[][]) dst, indicesI, indicesJ, (double[])data);
                break;
            case TypeCodes.INT_CODE: ArrayUtils.scatter ((int[][]) dst, indicesI, indicesJ, ((int[])data));
                break;
            default:
                throw new Error ("Unsupported type");
        }
    }

    public static int[] range (int n) {
        int[] result = new int[n];
        for (int i=0; i<n;i++) {
            result[i]=i;
        }
        return result;
    }

    public static int[] indicesOf (Object[] sampleIndices, Object[] allIndices) {
        int[] result = new int[sampleIndices.length];
        // The argsort order maps each sorted position back to its position in the original array,
        // so a binarySearch hit at a sorted position translates back to an original index.
        int[] indices = Sorting.argsort(allIndices);
        Object[] sorted = ArrayUtils.gather (allIndices, indices);
        for (int i =0; i<sampleIndices.length;i++) {
            // Arrays.binarySearch needs the elements to be mutually Comparable; if a value appears
            // more than once, which of its original indices is returned is not fixed.
            int index = Arrays.binarySearch (sorted, sampleIndices[i]);
            // A negative search result means not found and is reported as -1.
            result[i] = (index >= 0) ? indices[index] : -1;
        }
        return result;
    }

    /**
     * Returns the indices of the values specified in query within the reference data set : <code>reference</code>.
     * For the query data which set which do not occur within the reference set, return index of -1.
     */
    public static int[] indicesOf (double[] query, double[] reference) {
        int[] result = new int[query.length];

        int[] indices     = Sorting.argsortDouble(reference);
        double[] sorted   = ArrayUtils.gather (reference, indices);
        for (int i =0; i<query.length;i++) {
            // The search matches values exactly, so a query that differs by rounding reports -1.
            int index     = Arrays.binarySearch (sorted, query[i]);
            result[i] = (index >= 0) ? indices[index] : -1;
        }
        return result;
    }

    /**
     * Returns the indices of the values specified in query within the reference data set : <code>reference</code>.
     * For the query data which set which do not occur within the reference set, return index of -1.
     */
    public static int[] indicesOf (int[] query, int[] reference) {
        int[] result = new int[query.length];

        int[] indices     = Sorting.argsortInt(reference);
        int[] sorted   = ArrayUtils.gather (reference, indices);
        for (int i =0; i<query.length;i++) {
            int index     = Arrays.binarySearch (sorted, query[i]);
            result[i] = (index >= 0) ? indices[index] : -1;
        }
        return result;
    }


    public static int[] indicesOf (Object query, Object reference) {
        switch (TypeCodes.componentTypeCode(query)) {
            case TypeCodes.OBJECT_CODE:
                return ArrayUtils.indicesOf ((Object[])query, (Object[])reference);
            case TypeCodes.DOUBLE_CODE: 
                return ArrayUtils.indicesOf ((double[])query, (double[])reference);
            case TypeCodes.INT_CODE:
                return ArrayUtils.indicesOf ((int[])query, (int[])reference);
            default:
                throw new Error ("Unsupported type");
        }
    }


    public static Object concatenate (Object[] x) {
        int newLength=0;
        for (int i=0; i<x.length; i++) {
            newLength += Array.getLength(x[i]);
        }
        // The component type comes from x[0] alone, so an empty x throws, and a later part of
        // another type makes System.arraycopy throw ArrayStoreException.
        Object result = Array.newInstance (x[0].getClass().getComponentType(), newLength);

        for (int i=0,p=0; i<x.length; i++) {
            int length = Array.getLength(x[i]);
            System.arraycopy(x[i], 0, result,  p, length);
            p += length;
        }
        return result;
    }

    public static double[] copyRange (double[] src, int offset, int length) {
        double[] dst = new double[length];
        // offset+length must not exceed src.length; a length of 0 gives an empty array.
        for (int i=0; i<length; i++) { dst[i] = src[offset+i]; }
        return dst;
    }


    public static int[] copyRange (int[] src, int offset, int length) {
        int[] dst = new int[length];
        for (int i=0; i<length; i++) { dst[i] = src[offset+i]; }
        return dst;
    }

    public static boolean[] copyRange (boolean[] src, int offset, int length) {
        boolean[] dst = new boolean[length];
        for (int i=0; i<length; i++) { dst[i] = src[offset+i]; }
        return dst;
    }


    /**
     * Function : uniqueIndices <br>
     * Purpose  : Returns an index cross-reference for retrieving the 
     *            unique values in the array.
     *
     * Usage    : int[] indices = ArrayUtils.uniqueIndices (x);
     *            Object[] unique = ArrayUtils.gather (x, indices)
     */
    public static int[] uniqueIndices (Object array) {
        // An empty input returns at once, because the sorted branch below reads indices[0].
        if (Array.getLength(array) == 0) { return new int[0]; }

        if (TypeCodes.componentTypeCode(array) == TypeCodes.OBJECT_CODE) {
            Object[] x = (Object[]) array;
            // x.length/3 is only a starting capacity for the set; the set grows as needed.
            Set set = new HashSet (x.length/3);
            for (int i=0; i<x.length; i++) {
                set.add (x[i]);
            }
            // now extract the unique indices from the set
            int[] uniqueIndices = new int[set.size()];
            int count=0;
            // remove() returns true only the first time a value is seen, so each unique value
            // keeps its earliest index and the results come out in order of first appearance; the
            // loop ends early once every value has been taken.
            for (int i=0; i<x.length && !set.isEmpty(); i++) {
                if (set.remove(x[i])) {
                    uniqueIndices[count++] = i;
                }
            }
            return uniqueIndices;

        } else {
            // For primitive arrays equal values sit next to each other after the argsort, so a new
            // run starts wherever two neighbours compare unequal.
            int[] indices = Sorting.argsort (array);

            Sorting.IndexComparator comp = Sorting.comparatorFor (array);
            // The count starts at 1 because the first sorted element always opens a run.
            int numUnique=1;
            for (int i=1;i<indices.length;i++) {
                if (comp.compare (indices[i-1],indices[i]) != 0 ) {
                    numUnique++;
                }
            }
            int[] uniqueIndices = new int[numUnique];

            // Each run is represented by its first member in sorted order.
            uniqueIndices[0] = indices[0];
            for (int i=1,unique=1;i<indices.length;i++) {
                if (comp.compare (indices[i-1],indices[i]) != 0) {
                    uniqueIndices[unique]=indices[i];
                    unique++;
                }
            }
            return uniqueIndices;
        }
    }


    public static double[] divide (double[] x, double[] y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            // Only x.length elements are used, so y must be at least that long; extra elements of
            // y are ignored.
            z [i] = x[i]/y[i];
        }
        return z;
    }

    public static double[] multiply (double[] x, double[] y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]*y[i];
        }
        return z;
    }


    public static double[] add (double[] x, double[] y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i] + y[i];
        }
        return z;
    }

    public static double[] subtract (double[] x, double[] y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]-y[i];
        }
        return z;
    }



    public static double[] divide (double[] x, double y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]/y;
        }
        return z;
    }

    public static double[] multiply (double[] x, double y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]*y;
        }
        return z;
    }
    public static double[] add (double[] x, double y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]+y;
        }
        return z;
    }

    public static double[] subtract (double[] x, double y) {
        double[] z = new double[x.length];
        for (int i=0; i<z.length; i++) {
            z [i] = x[i]-y;
        }
        return z;
    }




    /** Compute the natural logarithm of each element of the array.
     */
    public static double[] log (double[] x) {
        double[] c = new double[x.length];
        for (int i=0; i<x.length; i++) {
            // Math.log gives NaN for negative input and -Infinity for zero.
            c[i] = Math.log(x[i]);
        }
        return c;
    }


    /** Compute the cumulative sum of the array.  The result has one more
     * element than the input and starts with 0.
     * c<sub>i</sub> = &Sum;<sub>j=1...i</sub> x<sub>j</sub>
     */
    public static double[] cumulativeSum (double[] x) {
        // With the leading 0, the sum of x[a..b-1] is c[b]-c[a]; for x={1,2,3} the result is
        // c={0,1,3,6}.
        double[] c = new double[x.length+1];
        c[0] = 0;
        for (int i=0; i<x.length; i++) {
            c[i+1] = x[i]+c[i];
        }
        return c;
    }


    public static void fill (Object[] array, Object number) {
        Class klass = array.getClass();
        Class componentClass = klass.getComponentType();
        if (componentClass.isArray()) {
            if (array.length > 0) {
                // The primitive type code is read from array[0] only, so every row must share that
                // type; array[0] must not be null.
                int componentTypeCode = TypeCodes.componentTypeCode(array[0]);
                for (int i=0; i<array.length; i++) {
                    switch (componentTypeCode) {
                        case TypeCodes.BOOLEAN_CODE:
                            // Boolean, byte and char rows need the exact wrapper type, while the
                            // numeric cases accept any Number and narrow it, so 300 fills a short
                            // row with 300 and a byte-typed Number must be a Byte.
                            Arrays.fill ((boolean[])array[i], ((Boolean)number).booleanValue());
                            break;
                        case TypeCodes.BYTE_CODE:
                            Arrays.fill ((byte[])array[i], ((Byte)number).byteValue());
                            break;
                        case TypeCodes.CHAR_CODE:
                            Arrays.fill ((char[])array[i], ((Character)number).charValue());
                            break;
                        case TypeCodes.DOUBLE_CODE:
                            Arrays.fill ((double[])array[i], ((Number)number).doubleValue());
                            break;
                        case TypeCodes.FLOAT_CODE:
                            Arrays.fill ((float[])array[i], ((Number)number).floatValue());
                            break;
                        case TypeCodes.INT_CODE:
                            Arrays.fill ((int[])array[i], ((Number)number).intValue());
                            break;
                        case TypeCodes.LONG_CODE:
                            Arrays.fill ((long[])array[i], ((Number)number).longValue());
                            break;
                        case TypeCodes.SHORT_CODE:
                            Arrays.fill ((short[])array[i], ((Number)number).shortValue());
                            break;
                        case TypeCodes.OBJECT_CODE:
                            Arrays.fill ((Object[])array[i], number);
                            break;
                    }
                }
            }
        } else {
            // Filling a one-dimensional Object[] stores the same reference in every slot.
            Arrays.fill (array, number);
        }
    }

}
