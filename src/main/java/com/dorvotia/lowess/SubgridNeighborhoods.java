package com.dorvotia.lowess;

import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Grouping;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Metadata;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SubgridNeighborhoods maps between a sheet and a local neighborhoods of a given probe. Map between probes.
 */
public class SubgridNeighborhoods implements Grouping {

  /**
   * Debugging purposes only.
   */
  private static final boolean DEBUG = false;

  /**
   * A collection of subgrid maps. It maps FieldInfo objects to subgrid maps.
   */
  private Map subgridMaps = null;

  /**
   * A meta-data object that contains the layout map of the probes
   */
  private Metadata grid = null;

  /**
   * Construct the neighborhood affiliations.
   * @param metadata describing the sheet.
   */
  public SubgridNeighborhoods(Metadata metadata) {
    // store a pointer to the metadata
    grid = metadata;
    // get the index of the metadata.
    Index index = metadata.getEventSink();
    // An index is created lazily and stored back on the metadata, so later users share it.
    if (index == null){
      // create an index object
      index = new GroupIndex(metadata);
      // store it in the metadata
      metadata.setEventSink(index);
    }
    // make new map to store the infos
    subgridMaps = new HashMap();
    // maxRows and maxCols are never reset between fields, so each subgrid's map is at least as
    // large as any earlier one's.
    int maxRows = 0;
    int maxCols = 0;
    int subgridMap[][] = null;

    for (Iterator iter = index.groups().iterator(); iter.hasNext(); ) {
      FieldInfo field = (FieldInfo) iter.next();
      List list = index.indicesOf(field);
      for (int i = 0; i < list.size(); i++) {
        int selectIndex = ( (Integer) list.get(i)).intValue();
        if (metadata.getLocalValue(selectIndex) > maxRows) {
          maxRows = metadata.getLocalValue(selectIndex);
        }
        if (metadata.toLocalIndex(selectIndex) > maxCols) {
          maxCols = metadata.toLocalIndex(selectIndex);
        }
      }

      subgridMap = new int[maxRows + 1][maxCols + 1];
      for (int i = 0; i < maxRows + 1; i++) {
        for (int j = 0; j < maxCols + 1; j++) {
          // -1 marks a cell with no spot; getNeighbors returns it and its callers skip it.
          subgridMap[i][j] = -1;
        }
      }
      for (int i = 0; i < list.size(); i++) {
        int selectIndex = ( (Integer) list.get(i)).intValue();
        subgridMap[metadata.getLocalValue(selectIndex)][metadata.toLocalIndex(selectIndex)] = selectIndex;
      }
      subgridMaps.put(field, subgridMap);
    }
  }

  /**
   * Get the list of neighbors of a given probe index.
   * @param index the probe index
   * @param neighborhoodSize is the size of neighborhood to pick up.
   * @return a collection of index numbers that are neighbors of the requested probe.
   */
  public Collection getNeighbors(int index, int neighborhoodSize) {
    if (neighborhoodSize < 1) {
      throw new IllegalArgumentException("Neighborhood size must be positive, but " + neighborhoodSize +
                                         " detected.");
    }

    BasicFieldInfo field = new BasicFieldInfo(grid.getStart(index),
                                  grid.getPosition(index), grid.getSegmentName(index));
    int[][] subgridMap = (int[][]) subgridMaps.get(field);
    if (subgridMap == null){
      throw new IllegalStateException("Subgrid not found.");
    }

    // A set is used, so all empty cells collapse into a single -1 entry.
    Collection nber = new HashSet();

    int centeri = grid.getLocalValue(index);
    int centerj = grid.toLocalIndex(index);
    // For an even size the window extends one cell further right and down: size 4 gives offsets -1
    // to +2.
    int leftdelta = (neighborhoodSize - 1) / 2;
    int rightdelta = neighborhoodSize / 2;
    // The window is clipped to the map edges, so spots near a border get fewer neighbours.
    for (int i = Math.max(0, centeri - leftdelta); i < Math.min(subgridMap.length, centeri + rightdelta + 1); i++) {
      for (int j = Math.max(0, centerj - leftdelta); j < Math.min(subgridMap[i].length, centerj + rightdelta + 1);
           j++) {
        try {
          // we default to adding -1s into the neighborhood in the subgridMap as signals that there is no spot.
          Integer neighbor = new Integer(subgridMap[i][j]);
          // add the current neighbor
          nber.add(neighbor);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
          System.out.println("NeighborhoodMedianBackground.getBackground: (i,j)=(" +
                             i + ", " + j + ") but bounds are (" + subgridMap.length +
                             ", " + subgridMap[0].length + ")" +
                             " (centeri, centerj)=(" + centeri + ", " + centerj +
                             ") (leftdelta, rightdelta)=(" + leftdelta + "," +
                             " " + rightdelta + ")");
        }
      }
    }

    return nber;
  }



}
