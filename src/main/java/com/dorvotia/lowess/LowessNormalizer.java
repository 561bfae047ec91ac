package com.dorvotia.lowess;

import com.garlaTix.values.IndexedValue;
import com.garlaTix.values.SortableDouble;
import com.garlaTix.new_.api.Filterable;
import com.garlaTix.new_.grid.Cursor2;
import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;
import com.garlaTix.new_.stats.StatisticsException;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LowessNormalizer  {

  public static final int SUBGRID_MODE = 1;
  public static final int GLOBAL_MODE = 2;
  public static final int NO_VALID_POINTS = 0;
  public static final int LOCAL_MODE = 1;
  /**
   * Both arithmetic forms below divide by root two, so the rotation preserves length: (r,g) =
   * (3,1) gives roughly (1.414, 2.828).
   */
  private static final double SQRT_2 = Math.sqrt(2);

  /**
   * Groups sorted positions by plate, subgrid and channel. With a lookup, position i is resolved
   * through lookup[i].index, so the stored Integers are indices into the sorted arrays, not sheet
   * rows.
   */
  private static Map groupIndicesByKey(Sheet sheet, IndexedValue[] lookup) {
    int size = sheet.size();
    Map subgridMaps = new HashMap();
    for (int i = 0; i < size; i++) {
      // find the grid subgrid and channel for the probe at index i
      BasicFieldInfo field = null;
      if (lookup == null) {
        field = new BasicFieldInfo(sheet.getStart(i), sheet.getPosition(i), sheet.getSegmentName(i));

      }
      else {
        // The sheet is read at the original row, but the list receives i, so callers must pass the
        // same sorted order used to build data.
        field = new BasicFieldInfo(sheet.getStart(lookup[i].index), sheet.getPosition(lookup[i].index),
                                   sheet.getSegmentName(lookup[i].index));
      }
      List list = (List) subgridMaps.get(field);
      // if map is empty for this channel-subgrid, create and add new one.
      if (list == null) {
        list = new ArrayList();
        subgridMaps.put(field, list);
      }

      // Lists keep ascending i, so each group stays in the same key order as the global sort.
      list.add(new Integer(i));
    }
    return subgridMaps;
  }

  /**
   * Lowess normalization.
   * <p>
   * The data is rotated to (A,R) format, the smoothing is performed, and the relative expression values are subtracted
   * out.
   * <p>
   *
   * @param channels array by channels of data to be processed. Its elements are modified in place.
   * @param degree the degree of local regression. 0 implies constant, 1 implies linear, and so on.
   * @param regressionType GLOBAL_MODE or SUBGRID_MODE.
   * @param smoothing the desired fraction of total data points to use in each local regression.
   */
  public static Filterable[] normalize(Cursor2[] channels, int degree, int regressionType, double smoothing) {
    if (channels == null || channels.length < 1) {
      throw new IllegalArgumentException("Null input.");
    }
    if (channels[0].size() < 1)
      throw new IllegalArgumentException("Empty input.");

    if (channels.length < 2)
      throw new StatisticsException("Need two channels for Lowess normalization.");

    if (smoothing <= 0 || smoothing > 1)
      throw new StatisticsException("Lowess smoothing parameter must be in (0,1].");

    if (degree < 0)
      throw new StatisticsException("Degree parameter is a positive integer.");

    // Subgrid mode casts channels[0] to Sheet, so the array type itself must be Sheet[].
    if (regressionType == SUBGRID_MODE && !(channels instanceof Sheet[]))
      throw new StatisticsException("Subgrid information required for Subgrid Lowess.");

    // read in the whole dataset

    int size = channels[0].size();
    int numValidPoints = 0;

    double data[][] = new double[channels.length][size];
    boolean validDatum[] = new boolean[size];
    int indexMap[] = null;
    // create the keys for sorting
    Double key[] = new Double[size];
    // The sort key is the sum over all channels, so points are ordered by total intensity before
    // smoothing.
    for (int i = 0; i < size; i++) {
      double sum = 0.0;
      for (int c = 0; c < channels.length; c++)
        sum += channels[c].getValue(i);
      key[i] = new Double(sum);
    }

    IndexedValue[] sortedKeys = IndexedValue.sortValues(key);
    indexMap = new int[size];
    // Position i in data and validDatum is the i-th smallest key; indexMap[i] gives the original
    // row it came from.
    for (int i = 0; i < size; i++) {
      int index = sortedKeys[i].index;
      indexMap[i] = index;
      // read in data
      validDatum[i] = true;
      for (int c = 0; c < channels.length; c++) {
        data[c][i] = channels[c].getValue(index);
        // A point is usable only when every channel marks it valid.
        if (!channels[c].isKnown(index))
          validDatum[i] = false;
      }
      // do the rotation
      double r = data[0][i];
      double g = data[1][i];
      // Only the first two channels are rotated: data[0] becomes the difference axis and data[1]
      // the sum axis.
      data[0][i] = (r - g) / SQRT_2;
      data[1][i] = (r + g) / SQRT_2;

      if (validDatum[i])
        numValidPoints++;
    }
    double smoothingSplineValues[] = null;

    if (regressionType == SUBGRID_MODE) {
      Map subgridMaps = groupIndicesByKey((Sheet) channels[0], sortedKeys);
      boolean selectValidDatum[] = new boolean[size];
      // Entries that no subgrid fills stay NaN, and NaN then passes into both channels during
      // normalization.
      smoothingSplineValues = new double[size];
      for (int i = 0; i < size; i++)
        smoothingSplineValues[i] = Double.NaN;

      for (Iterator iter = subgridMaps.keySet().iterator(); iter.hasNext(); ) {
        FieldInfo field = (FieldInfo) iter.next();
        List selectIndexMap = (List) subgridMaps.get(field);
        if (selectIndexMap == null || selectIndexMap.size() == 0) {
          continue;
        }

        // The flags are cleared for every group so that validity from an earlier subgrid cannot
        // leak into this fit.
        for (int i = 0; i < size; i++)
          selectValidDatum[i] = false;

        int numSelectValidPoints = 0;
        for (int i = 0; i < selectIndexMap.size(); i++) {
          int j = ( (Integer) selectIndexMap.get(i)).intValue();
          selectValidDatum[j] = validDatum[j];
          if (selectValidDatum[j])
            numSelectValidPoints++;

        }

        double smoothedSelectData[] = smoothSelected(data, smoothing, degree, numSelectValidPoints, selectValidDatum,
            indexMap, selectIndexMap);

        // fill in the global smoothedall subgrid data
        for (int i = 0; i < selectIndexMap.size(); i++) {
          int j = ( (Integer) selectIndexMap.get(i)).intValue();
          int index = indexMap[j];
          // smoothSelected returns values already placed at original rows, so index is used on
          // both sides.
          smoothingSplineValues[index] = smoothedSelectData[index];
        }

      }
    }
    else {

      // compute the lowess smoothing

      smoothingSplineValues = com.syrevan.common.math.Regression.interpolate(data, smoothing, degree,
          numValidPoints, validDatum, indexMap);
    }

    // normalize the data

    for (int i = 0; i < size; i++) {
      // The smoothed value is indexed by original row i. The sum is kept and the difference is
      // replaced by root two times the fitted value.
      double sum = channels[0].getValue(i) + channels[1].getValue(i);
      channels[0].setValue(i, (sum + Math.sqrt(2) * smoothingSplineValues[i]) / 2.0);
      channels[1].setValue(i, (sum - Math.sqrt(2) * smoothingSplineValues[i]) / 2.0);
    }
    return new Filterable[ channels.length];
  }

  /**
   * Lowess normalization.
   * <p>
   * The data is rotated to (A,R) format, the smoothing is performed, and the relative expression values are subtracted
   * out.
   * <p>
   * The method only uses spots that are on the mask.
   *
   * @param channels array by channels of data to be processed. Its elements are modified in place.
   * @param degree the degree of local regression. 0 implies constant, 1 implies linear, and so on.
   * @param regressionType GLOBAL_MODE or SUBGRID_MODE.
   * @param mask an array of indices for the spots that are used to do the normalization.
   * @param smoothing the desired fraction of total data points to use in each local regression.
   */
  public static Filterable[] normalizeWithMask(Cursor2[] channels, int degree, int regressionType, int[] mask,
                                               double smoothing) {
    if (channels == null || channels.length < 1) {
      throw new IllegalArgumentException("Null input.");
    }
    if (channels[0].size() < 1) {
      throw new IllegalArgumentException("Empty input.");
    }
    if (channels.length < 2) {
      throw new StatisticsException("Need two channels for Lowess normalization.");
    }
    if (smoothing <= 0 || smoothing > 1) {
      throw new StatisticsException("Lowess smoothing parameter must be in (0,1].");
    }
    if (degree < 0) {
      throw new StatisticsException("Degree parameter is a positive integer.");
    }
    if (regressionType == SUBGRID_MODE && !(channels instanceof Sheet[])) {
      throw new StatisticsException("Subgrid information required for Subgrid Lowess.");
    }

    // read in the whole dataset

    int size = channels[0].size();
    int numValidPoints = 0;

    double data[][] = new double[channels.length][size];
    boolean validDatum[] = new boolean[size];
    int indexMap[] = null;
    // create the keys for sorting
    Double key[] = new Double[size];
    for (int i = 0; i < size; i++) {
      double sum = 0.0;
      for (int c = 0; c < channels.length; c++)
        sum += channels[c].getValue(i);
      key[i] = new Double(sum);
    }

    // create a mask indicator
    boolean[] areInTheMask = new boolean[size];
    // A null mask means every spot takes part in the fit.
    if (mask == null) {
      // if mask is equal to null that means the mask is for the whole data set.
      for (int i = 0; i < size; i++) {
        areInTheMask[i] = true;
      }
    }
    else {
      // go through the mask put find which indices are true.
      for (int i = 0; i < mask.length; i++) {
        // Mask entries are row indices, so a duplicate is harmless but an out-of-range entry
        // throws.
        areInTheMask[ mask[i]] = true;
      }
    }

    IndexedValue[] sortedKeys = IndexedValue.sortValues(key);
    indexMap = new int[size];
    for (int i = 0; i < size; i++) {
      int index = sortedKeys[i].index;
      indexMap[i] = index;
      // read in data
      validDatum[i] = true;
      for (int c = 0; c < channels.length; c++) {
        data[c][i] = channels[c].getValue(index);
        // Spots outside the mask are still rotated and carried through, but they are excluded from
        // the fit.
        if (!channels[c].isKnown(index) || !areInTheMask[index]) {
          validDatum[i] = false;
        }
      }
      // do the rotation
      double r = data[0][i];
      double g = data[1][i];
      data[0][i] = (r - g) / SQRT_2;
      data[1][i] = (r + g) / SQRT_2;

      if (validDatum[i]) {
        numValidPoints++;
      }
    }
    double smoothingSplineValues[] = null;

    if (regressionType == SUBGRID_MODE) {
      Map subgridMaps = groupIndicesByKey((Sheet) channels[0], sortedKeys);
      boolean selectValidDatum[] = new boolean[size];
      smoothingSplineValues = new double[size];
      for (int i = 0; i < size; i++) {
        smoothingSplineValues[i] = Double.NaN;
      }

      for (Iterator iter = subgridMaps.keySet().iterator(); iter.hasNext(); ) {
        FieldInfo field = (FieldInfo) iter.next();
        List selectIndexMap = (List) subgridMaps.get(field);
        if (selectIndexMap == null || selectIndexMap.size() == 0) {
          continue;
        }

        for (int i = 0; i < size; i++) {
          selectValidDatum[i] = false;
        }

        int numSelectValidPoints = 0;
        for (int i = 0; i < selectIndexMap.size(); i++) {
          int j = ( (Integer) selectIndexMap.get(i)).intValue();
          selectValidDatum[j] = validDatum[j];
          if (selectValidDatum[j]) {
            numSelectValidPoints++;
          }

        }

        double smoothedSelectData[] = smoothSelected(data, smoothing, degree, numSelectValidPoints, selectValidDatum,
            indexMap, selectIndexMap);

        // fill in the global smoothedall subgrid data
        for (int i = 0; i < selectIndexMap.size(); i++) {
          int j = ( (Integer) selectIndexMap.get(i)).intValue();
          int index = indexMap[j];
          smoothingSplineValues[index] = smoothedSelectData[index];
        }

      }
    }
    else {
      // compute the lowess smoothing
      smoothingSplineValues = com.syrevan.common.math.Regression.interpolate(data, smoothing, degree, numValidPoints,
                                                                         validDatum, indexMap);
    }

    // normalize the data

    int edge0 = -1;
    int edge1 = -1;

    // These hold each row's shift under the fitted curve; unmasked rows later borrow shifts from
    // masked neighbours in key order.
    double[] diff0 = new double[size];
    double[] diff1 = new double[size];
    for (int i = 0; i < size; i++) {
      double sum = channels[0].getValue(i) + channels[1].getValue(i);
      data[0][i] = (sum + Math.sqrt(2) * smoothingSplineValues[i]) / 2.0;
      data[1][i] = (sum - Math.sqrt(2) * smoothingSplineValues[i]) / 2.0;

      diff0[i] = data[0][i] - channels[0].getValue(i);
      diff1[i] = data[1][i] - channels[1].getValue(i);
    }

    // This walks positions in sorted-key order. edge0 is the last masked position seen to the
    // left, and edge1 the next masked position at or after i.
    for (int i = 0; i < size; i++) {
      int thisindex = sortedKeys[i].index;
      if (areInTheMask[thisindex]) {
        edge0 = i;
      }
      else {
        // move onto the right side of the current point
        // if we already looked there then edge1 > i and we want
        // to use the same edge1 point we found earlier
        if (edge1 < i) {
          edge1 = i;
          // When no masked position remains to the right, edge1 ends at size and is treated as
          // absent.
          while (edge1 < size) {
            if (areInTheMask[sortedKeys[edge1].index]) {
              break;
            }
            ++edge1;
          }
        }
        // we are not at a masked point lets do something.
        if (edge0 > -1 && edge0 < size && edge1 > -1 && edge1 < size) {
          // we are inbetween two neighbors do averaging
          data[0][thisindex] = channels[0].getValue(thisindex) + 0.5 * (diff0[sortedKeys[edge0].index] + diff0[sortedKeys[edge1].index]);
          data[1][thisindex] = channels[1].getValue(thisindex) + 0.5 * (diff1[sortedKeys[edge0].index] + diff1[sortedKeys[edge1].index]);
        }
        else {
          // we are at an edge lets just use the neighbor's log ratio
          // if no one is there lets continue without an update
          if (edge1 > -1 && edge1 < size) {
            data[0][thisindex] = channels[0].getValue(thisindex) + diff0[sortedKeys[edge1].index];
            data[1][thisindex] = channels[1].getValue(thisindex) + diff1[sortedKeys[edge1].index];
          }
          if (edge0 > -1 && edge0 < size) {
            data[0][thisindex] = channels[0].getValue(thisindex) + diff0[sortedKeys[edge0].index];
            data[1][thisindex] = channels[1].getValue(thisindex) + diff1[sortedKeys[edge0].index];
          }

        }
      }
    }

    // normalize the data
    for (int i = 0; i < size; i++) {
      // Only the first two channels are written back; any other channels are left unchanged.
      for (int c = 0; c < 2; c++) {
        channels[c].setValue(i, data[c][i]);
      }
    }

    return new Filterable[ channels.length];
  }

  /**
   * Fits a lowess spline to the selected data. The data is presumed to be rotated and pre-sorted.
   * <p>
   * An array of double precision values is returned. These values should be mapped back to their original order using
   * the real indices (with respect to data) of the valid points.
   *
   * @param data rotated data collection. data[0] is presumed to be the independent variable, data[1] is
   * presumed to be the dependent variable.
   * @param smoothing the smoothing parameter value.
   * @param degree the degree of the smoothing spline.
   * @param selectIndexList is a list of the data[][] indices that are involved in this smoothing operation.
   * @return the smoothed collection of the data values.
   */
  private static double[] smoothSelected(double[][] data, double smoothing, int degree, int numValidPoints,
                                         boolean selectValidDatum[], int[] oldIndexMap, List selectIndexList) {
    // make the selectData the right size and initialize.
    int selectSize = selectIndexList.size();
    // This allocates exactly two rows, so only the first two rotated channels are copied in the
    // loop below.
    double[][] selectData = new double[2][selectSize];
    boolean[] selectGridPoints = new boolean[selectSize];
    int[] selectIndexMap = new int[selectSize];
    int[] realIndexMap = new int[selectSize];
    // initialize the data
    for (int k = 0; k < selectSize; k++) {
      int selectIndex = ( (Integer) selectIndexList.get(k)).intValue();
      realIndexMap[k] = selectIndex;

      for (int c = 0; c < selectData.length; c++) {
        selectData[c][k] = data[c][selectIndex];
      }
      selectGridPoints[k] = selectValidDatum[selectIndex];
      // The local index map is the identity because the group is already in sorted order.
      selectIndexMap[k] = k;
    }

    double[] selectSmoothingSplineValues = null;
    // make sure we can smooth this one or else return zero vector
    if (numValidPoints == 0) {
      selectSmoothingSplineValues = new double[selectSize];
      for (int k = 0; k < selectSmoothingSplineValues.length; k++) {
        // set all the smoothing spline entries to zero
        selectSmoothingSplineValues[k] = 0.0;
      }
    }
    else {
      try {
        selectSmoothingSplineValues = com.syrevan.common.math.Regression.interpolate(selectData, smoothing, degree,
            numValidPoints, selectGridPoints, selectIndexMap);
      }
      catch (ArrayIndexOutOfBoundsException ex) {
        String errorMsg = "selectData is " + selectData.length + " by " + selectData[0].length + '\n' +
          "smoothing=" + SortableDouble.format(smoothing) + " degree=" + degree +
          " numValidPoints=" + numValidPoints + '\n' +
          "selectGridPoints.length is " + selectGridPoints.length + '\n' +
          "selectIndexMap.length is " + selectIndexMap.length;

        throw new RuntimeException(errorMsg, ex);
      }

    }

    // fill in the global smoothing spline data
    double[] globalSmoothingSplineValues = new double[data[0].length];
    // Rows outside this group stay NaN; the caller copies only its own rows.
    for (int i = 0; i < globalSmoothingSplineValues.length; i++)
      globalSmoothingSplineValues[i] = Double.NaN;

    for (int k = 0; k < selectSize; k++) {

      int i = realIndexMap[k];

      // need to fill in the global spline values
      // to be in the original sorted order
      globalSmoothingSplineValues[oldIndexMap[i]] = selectSmoothingSplineValues[k];

    }
    return globalSmoothingSplineValues;

  }

  private static void logError(Object msg) {
    System.err.println(msg);

  }

  private static String formatDouble(double ratio) {
    DecimalFormat df = new DecimalFormat("####.000");
    FieldPosition fp = new FieldPosition(0);
    StringBuffer sb = new StringBuffer();
    String str;
    // special case NaN, infinity and the maximum double
    if (Double.isNaN(ratio)) {
      str = new StringBuffer("NaN").toString();
    }
    else if (Double.isInfinite(ratio)) {
      str = new StringBuffer("Infinity").toString();
    }
    else if (ratio == Double.MAX_VALUE) {
      str = "";
    }
    else {
      str = df.format(ratio, sb, fp).toString();
    }

    return str;
  }
}
