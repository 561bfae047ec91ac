/*
 * Identifies a grid layout together with a type name by two hashes: the hash of the upper-cased
 * type name, and that value XORed with a hash of each meta grid's dimensions and diameter bounds.
 * matches checks a set of candidate names against these stored hashes, recomputing the layout hash
 * from the referenced grid.
 */
package com.ixbenia.grid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GridSignature {
  public static final String TEMPLATE_MARK = "template.mark";
  public static final String DEFAULT_TYPE_NAME = "User Defined";

  public final int nameHash;
  public final Grid grid;
  public final GridDataSet metadata;
  public final String typeName;
  public final int combinedHash;


  public GridSignature(Grid grid, GridDataSet metadata) {
      this(grid,metadata,DEFAULT_TYPE_NAME);
  }

  public GridSignature(Grid grid, GridDataSet metadata, String typeName) {
    this.grid = grid;
    this.metadata = metadata;
    // Upper-casing makes the name comparison case-insensitive; a null typeName fails here.
    this.nameHash = typeName.toUpperCase().hashCode();
    this.typeName = typeName;
    combinedHash = computeKeyHash(grid,typeName);
  }

  public static int computeKeyHash(Grid grid, String typeName) {
    int hash1 = typeName.toUpperCase().hashCode();
    int hash2 = computeLayoutHash(grid);
    return hash1 ^ hash2;
  }

  /**
   * Six values per meta grid in index order, hashed with List.hashCode, so the same blocks in a
   * different order usually give a different hash.
   */
  private static int computeLayoutHash(Grid grid) {
    List parts = new ArrayList(6 * grid.getMetaGrids().size());
    for (int i = 0; i < grid.getMetaGrids().size(); i++) {
      StaggeredGrid mg = grid.getMetaGrid(i);
      parts.add(new Integer(mg.getMetaRows()));
      parts.add(new Integer(mg.getMetaCols()));
      parts.add(new Integer(mg.getRows()));
      parts.add(new Integer(mg.getCols()));
      parts.add(new Double(mg.getMaxDiam()));
      parts.add(new Double(mg.getMinDiam()));
    }
    return parts.hashCode();
  }

  // True if one of the given type names reproduces both stored hashes.
  public boolean matches(Set typeNames) {
    System.out.println("type: " + typeName);
    System.out.println("hc1: " + nameHash);
    System.out.println("hc2: " + combinedHash);
    // When the set names the default type and this signature was built with it (compared by hash),
    // the layout is not checked at all.
    if (typeNames.contains(DEFAULT_TYPE_NAME)){
       String defaultNameUpper = DEFAULT_TYPE_NAME.toUpperCase();
       if(defaultNameUpper.hashCode() == nameHash){
         return true;
       }
    }
    // Computed once from the grid as it is now; if the grid's meta grids changed since
    // construction, the combined check can fail even for the right name.
    final int layoutHash = computeLayoutHash(grid);
    for (Iterator it = typeNames.iterator(); it.hasNext();) {
      String name = (String) it.next();
      String upper = name.toUpperCase();
      int nameHash = upper.hashCode();
      if(nameHash == this.nameHash){
        int combined = layoutHash ^ nameHash;
        if(combined == combinedHash){
          return true;
        }
      }
    }
    return false;
  }

}
