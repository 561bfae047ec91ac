package com.dorvotia.lowess;

import com.garlaTix.new_.grid.Grouping;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.stats.Statistics2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the Baseline class. This object will create a Baseline using the neighborhood median
 * technique.
 */
public class NeighborhoodMedianBackground
    extends Baseline {
  /**
   * The neighborhoods of the sheet.
   */
  private Grouping neighborhoods;

  /** size to grab */
  int neighborhoodSize;
  /** holds background so we don't have to recompute */
  double[] cache = null;

  /**
   * We set up the neighborhoods of the sheet and initialize them. The 'cache' is used to avoid recomputation. The
   * cache variable is a double vector with NaN entries for the ones not yet computed.
   *
   * @param sheet the input data sheet.
   * @param neighborhoodSize must be positive. If it is not an exception gets thrown.
   */
  public NeighborhoodMedianBackground(final Sheet sheet, final int neighborhoodSize) {
    super(sheet);
    if (neighborhoodSize < 1) {
      throw new IllegalArgumentException("Neighborhood size must be positive, but " + neighborhoodSize +
                                         " detected.");
    }
    this.neighborhoodSize = neighborhoodSize;
    int size = sheet.size();
    // NaN marks an entry not yet computed. If a computed median is itself NaN, it is recomputed on
    // every call.
    this.cache = new double[size];
    // Initialize all entries to NaN.
    for (int i = 0; i < size; i++) {
      cache[i] = Double.NaN;
    }
    // Neighborhoods come from the sheet's row grouping, not from this class's own grid logic.
    this.neighborhoods = sheet.getHandler();
  }

  /**
   * We find the neighborhood median of the requested indexed spot. It will check the cache first and return that if it
   * is there otherwise it will compute it.
   */
  @Override
  public double valueAt(int index) {

    if (!Double.isNaN(cache[index])) {
      return cache[index];
    }
    // get the collection of neighbors nber
    Collection nber = neighborhoods.getNeighbors(index, neighborhoodSize);

    // collect the values of the real spots in the neighborhood
    List list = new ArrayList();
    for (Iterator iter = nber.iterator(); iter.hasNext(); ) {
      int i = ( (Integer) iter.next()).intValue();
      // Slots holding -1 are empty grid cells and are skipped, so only spot values enter the
      // median.
      if (i < 0) {
        // a negative index marks a position without a spot
        continue;
      }
      list.add(new Double(observations.getAuxValue(i)));
    }
    // find the median of the collection
    cache[index] = Statistics2.percentile(list, 0.5);
    return cache[index];
  }

}
