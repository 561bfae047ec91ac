/*
 * Static statistics helpers over double arrays: count, mean, sample standard deviation,
 * percentiles and gap-based clustering. Count, mean, deviation and the filtering percentile
 * overloads skip non-finite entries and any index listed in excludes; the shorter overloads pass
 * an empty excludes array. Standard deviation is built on the sum of squared deviations, which is
 * built on the mean. The collection, Cursor2 and excludes percentile overloads copy usable values
 * into a new array and hand it to the sorting percentile. The class also formats elapsed times as
 * text and round-trips objects through java.beans XML.
 */
package com.garlaTix.new_.stats;

import com.garlaTix.new_.grid.Cursor2;
import com.garlaTix.values.SortableDouble;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class Statistics2 {
	
	private static final boolean DEBUG_ENABLED = false;
	/**
	 * Twelve-hour clock with no AM/PM marker, used for the current-time suffix.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss");
	
	public static boolean isFinite(double d) {
		return
		!Double.isNaN(d) &&
		!Double.isInfinite(d);
	}
	
	/**
	 * Linear scan, so duplicate or out-of-range indexes in excludes are harmless.
	 */
	private static boolean contains(final int i, final int[] is) {
		for (int i1 = 0; i1 < is.length; i1 ++) {
			if (i == is[i1]) return true;
		}
		return false;
	}
	
	public static int count(double[] ds) {
		return count(ds, new int[0]);
	}
	
	public static int count(
		double[] ds, int[] excludes
	) {
		if (ds == null) {
			throw new IllegalArgumentException("No data.");
		}
		int i = 0;
		for (int i1 = 0; i1 < ds.length; i1++) {
			if (
				!contains(i1, excludes) &&
				isFinite(ds[i1])
			) {
				i++;
			}
		}
		return i;
	}
	
	public static double mean(double[] ds) {
		return mean(ds, new int[0]);
	}
	
	public static double mean(
		double[] ds, int[] excludes
	) {
		if (ds == null) {
			throw new IllegalArgumentException("No data.");
		}
		double d = 0.0;
		int i = 0;
		for (int i1 = 0; i1 < ds.length; i1++) {
			if (
				!contains(i1, excludes) &&
				isFinite(ds[i1])
			) {
				d += ds[i1];
				i ++;
			}
		}
		// With no usable values the mean is NaN.
		if (i == 0) {
			return Double.NaN;
		}
		return d / i;
	}
	
	public static double standardDeviation(double[] ds) {
		return standardDeviation(ds, new int[0]);
	}
	
	public static double standardDeviation(
		double[] ds, int[] excludes
	) {
		double d =
		sumSquaredDeviations(ds, excludes);
		// Divides by n - 1 for the sample deviation: for 2, 4, 6 the mean is 4, the squared
		// deviations sum to 8, and sqrt(8 / 2) = 2. A single usable value gives 0.0 / 0, which is
		// NaN.
		return Math.sqrt(d / (count(ds, excludes) - 1));
	}
	
	public static double sumSquaredDeviations(double[] ds) {
		return sumSquaredDeviations(ds, new int[0]);
	}
	
	public static double sumSquaredDeviations(
		double[] ds, int[] excludes
	) {
		if (ds == null) {
			throw new IllegalArgumentException("No data.");
		}
		// The mean uses the same exclusions, so deviations are measured from the mean of that
		// subset.
		double d = mean(ds, excludes);
		double d1 = 0.0;
		for (int i = 0; i < ds.length; i++) {
			if (
				!contains(i, excludes) &&
				isFinite(ds[i])
			) {
				double d2 = ds[i] - d;
				d1 += d2 * d2;
			}
		}
		return d1;
	}
	
	// sorts ds in place, then interpolates linearly between neighbouring values
	public static double percentile(
		double[] ds, double percentile
	) {
		int length = ds.length;
		if (length == 0) return Double.NaN;
		Arrays.sort(ds);
		double result;
		if (length == 1) {
			result = ds[0];
		} else {
			// The fraction is mapped onto positions 0 to length - 1, so it must lie between 0 and
			// 1 or i and i1 leave the array. For 5 values and 0.3, d = 1.2, giving 0.8 * ds[1] +
			// 0.2 * ds[2].
			double d = percentile * (length - 1);
			int i = (int)Math.floor(d);
			int i1 = (int)Math.ceil(d);
			// An exact position, including fractions 0 and 1, needs no interpolation.
			if (i == i1) {
				result = ds[i];
			} else {
				double d4 = d - i;
				result =
				  (ds[i] * (1.0 - d4)) +
				(ds[i1] * d4);
			}
		}
		return result;
	}
	
	/**
	 * Filtering counterpart of percentile(double[], double): it drops non-finite values and leaves
	 * ds in its original order, because only a copy gets sorted.
	 */
	public static double percentile2(
		double[] ds, double percentile
	) {
		return percentile(ds, percentile, new int[0]);
	}
	
	public static double percentile(
		double[] ds, double percentile, int[] excludes
	) {
		int i;
		i = 0;
		// The first pass sizes the copy exactly; the second pass must apply the same filter, or
		// ds1 would overflow or keep trailing zeros.
		for (int i1 = 0; i1 < ds.length; i1 ++) {
			if (
				contains(i1, excludes) ||
				!isFinite(ds[i1])
			) {
				continue;
			}
			i ++;
		}
		int i1 = i;
		if (i1 == 0) return Double.NaN;
		double[] ds1 = new double[i1];
		int i2;
		i2 = 0;
		for (int i3 = 0; i3 < ds.length; i3 ++) {
			if (contains(i3, excludes)) continue;
			double d1 = ds[i3];
			if (!isFinite(d1)) continue;
			ds1[i2++] = d1;
		}
		return percentile(ds1, percentile);
	}
	
	public static double percentile(
		final Collection collection, double v
	) {
		int i;
		i = 0;
		for (Object o : collection) {
			// Elements that are not Double, including null and other Number types, are ignored.
			if (!(o instanceof Double)) continue;
			if (!isFinite(((Double)o).doubleValue())) continue;
			i ++;
		}
		int i1 = i;
		if (i1 == 0) return Double.NaN;
		double[] ds = new double[i1];
		int i2;
		i2 = 0;
		for (Object o : collection) {
			if (!(o instanceof Double)) continue;
			double doubleValue = ((Double)o);
			if (!isFinite(doubleValue)) continue;
			ds[i2++] = doubleValue;
		}
		return percentile(ds, v);
	}
	
	public static double percentile(
		Cursor2 cursor, double v
	) {
		int i;
		i = 0;
		for (int i2 = 0; i2 < cursor.size(); i2 ++) {
			// Only positions that the cursor reports through isKnown are used, and their values
			// are not checked for finiteness here.
			if (!cursor.isKnown(i2)) continue;
			i ++;
		}
		int i1 = i;
		if (i1 == 0) return Double.NaN;
		double[] ds = new double[i1];
		int i2;
		i2 = 0;
		for (int i3 = 0; i3 < cursor.size(); i3 ++) {
			if (!cursor.isKnown(i3)) continue;
			ds[i2++] = cursor.getValue(i3);
		}
		return percentile(ds, v);
	}
	
	/**
	 * Cuts the sorted values at the n - 1 widest gaps between neighbours and returns each group's
	 * [min, max]. For 1, 2, 10, 11, 30 with n = 3 the gaps are 1, 8, 1, 19; cutting after indexes
	 * 3 and 1 gives [1, 2], [10, 11], [30, 30].
	 */
	public static double[][] clusterRanges(
		double[] ds, int n
	) {
		if (ds == null) return null;
		// Empty input returns no ranges before n is checked, so any n is accepted for it.
		if (ds.length == 0) return new double[0][2];
		if (n < 1) {
			throw new IllegalArgumentException(
			"n must be at least 1, not " + n);
		}
		// never provide more clusters than there are data points
		if (n > ds.length) {
			n = ds.length;
		}
		// Sorts the caller's array in place.
		Arrays.sort(ds);
		IndexedValue[] cs = new IndexedValue[ds.length - 1];
		for (int i = 0; i < ds.length - 1; i ++) {
			checkFinite(ds[i]);
			cs[i] = new IndexedValue(ds[i + 1] - ds[i], i);
		}
		// The loop checked every value except the last.
		checkFinite(ds[ds.length - 1]);
		// Ascending by gap width. The object sort is stable, so equal gaps keep index order, and
		// taking from the end cuts the later of equal gaps.
		Arrays.sort(cs);
		// one entry for each gap between clusters:
		// the positions of the n - 1 largest gaps
		int[] is = new int[n - 1];
		for (int i = 0; i < is.length; i++) {
			is[i] = cs[cs.length - is.length + i].index();
		}
		// Sorting the cut positions yields the ranges left to right; is[i] is the last index of
		// group i.
		Arrays.sort(is);
		double[][] ds1 = new double[n][2];
		for (int i = 0; i < n; i ++) {
			// With n = 1, is is empty and the single range spans the minimum to the maximum.
			ds1[i][0] = i == 0 ? ds[0] : ds[is[i - 1] + 1];
			ds1[i][1] = i == n - 1 ? ds[ds.length - 1] : ds[is[i]];
		}
		return ds1;
	}
	private static void checkFinite(final double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw new IllegalArgumentException("Invalid value " + d);
		}
	}
	
	public static double[][] clusterRanges(
		Collection collection, int n
	) {
		return clusterRanges(toDoubleArray(collection), n);
	}
	
	public static int[] toIntArray(Collection collection) {
		int[] is = new int[collection.size()];
		int i = 0;
		for (Iterator iterator = collection.iterator();
		iterator.hasNext();) {
			// Unboxing cast: a non-Integer element throws ClassCastException and null throws
			// NullPointerException.
			is[i] = (Integer)iterator.next();
			i ++;
		}
		return is;
		
	}
	
	public static double[] toDoubleArray(Collection collection ) {
		double[] ds = new double[collection.size()];
		int i = 0;
		for (Iterator iterator = collection.iterator();
		iterator.hasNext();) {
			// The same cast rules apply here with Double.
			ds[i] = (Double)iterator.next();
			i ++;
		}
		return ds;
	}
	
	private static String formatNumber(double d, boolean precise) {
		// Without precise, the value is rounded to a whole number before formatting.
		if (!precise) d = Math.round(d);
		return SortableDouble.format(d);
	}
	
	public static String formatDuration(long millis) { return formatDuration(millis, false); }
	
	public static String formatDuration(
		long l, boolean precise
	) {
		// For 3,725,000 ms, seconds = 3725, minutes = 62 and hours = 1, so the result is "1h:2m:"
		// plus the formatted 5 and "s.". Negative durations fall into the seconds branch.
		double seconds = l / 1000d;
		String result = "";
		if (seconds < 60) {
			result += formatNumber(seconds, precise) + " seconds.";
		} else {
			int minutes = (int)(seconds / 60d);
			double seconds1 = seconds - (60 * minutes);
			if (minutes < 60) {
				result +=
				minutes + "m:" + formatNumber(seconds1, precise) + "s.";
			} else {
				int hours = minutes / 60;
				result +=
				hours + "h:" + (minutes - (60 * hours)) + "m:" + formatNumber(seconds1, precise) + "s.";
			}
		}
		return result;
	}
	private static String currentTimeSuffix(long time) {
		return " (Current time is " + TIME_FORMAT.format(new Date(time)) + ")";
	}
	
	public static String timeSince(long time) {
		// The clock is read once, so the elapsed time and the suffix agree.
		long l = System.currentTimeMillis();
		return formatDuration(l - time) + currentTimeSuffix(l);
	}
	
	public static String timeSincePrecise(long l) {
		long l2 = System.currentTimeMillis();
		return formatDuration(l2 - l, true) + currentTimeSuffix(l2);
	}
	
	public static String toXmlString(
		Object object, String illegalCharacters
	) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(object);
		// Closing finishes the document and flushes it; it must happen before the bytes are read.
		encoder.close();
		String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
		for (int i = 0;
		illegalCharacters != null &&
		i<illegalCharacters.length();
		i++) {
			// Each listed character becomes a space; a null illegalCharacters skips replacement.
			s = s.replace(illegalCharacters.charAt(i), ' ');
		}
		return s;
	}
	
	/**
	 * Reads one object from XMLEncoder text such as toXmlString produces. Runtime exceptions pass
	 * through unchanged, and checked ones are wrapped with the input text in the message.
	 */
	public static Object fromXmlString(String string) {
		ByteArrayInputStream bais = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
		XMLDecoder xd = new XMLDecoder(bais);
		try {
			return xd.readObject();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("XMLDecoder could not parse <" + string + ">", e);
		}
	}
	
	private static void printToStderr(final Object o) {
		System.err.println(o);
	}
}
