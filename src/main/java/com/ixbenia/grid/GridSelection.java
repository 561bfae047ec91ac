/*
 * Tracks which spots of a Grid are selected, keeping the selection in one of three forms chosen by
 * mode: whole meta grids (blocks), sub-grid cells (ranges), or an explicit set of absolute
 * indices. Adding or removing items of a coarser kind than the current mode converts the selection
 * downward (blocks to ranges, anything to indices), never back up. The flat index array is built
 * lazily and cached until a mutator clears it. Each public change is announced to the registered
 * CellEventListeners and, when a GUI instance is running, passed to its selection broadcaster.
 */
package com.ixbenia.grid;

import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.selection.SelectionState;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ArrayOps;
import app.intlist.IntArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GridSelection implements SelectionState{
  public static final int MODE_INTERVAL = 1;
  public static final int MODE_SUBGRID = 2;
  public static final int MODE_BLOCK = 3;

  /**
   * Index form, read only in MODE_INTERVAL; blocks and ranges hold the other two forms, and only
   * the set that matches mode is read.
   */
  private IntArraySet intervalSelection = new IntArraySet();
  /**
   * Lazily built flat index array returned by getIndices; null means it must be rebuilt, so every
   * mutator has to reset it or the old array keeps being returned.
   */
  private int[] cachedIndices;
  private List listeners;
  private int mode;

  private Set blocks;
  private Set ranges;

  private Grid grid;

   /**
    * Orders blocks by base offset alone, so the TreeSet treats two blocks with equal base offsets
    * as one element and keeps only the first. Iteration yields blocks in ascending base offset,
    * which is the order computeIndices writes their indices in.
    */
   private static Comparator blockOrder = new Comparator(){
     public int compare(Object o1, Object o2) {
       StaggeredGrid g1 = (StaggeredGrid)o1;
       StaggeredGrid g2 = (StaggeredGrid)o2;
       if(g1.getBaseOffset() < g2.getBaseOffset()){
         return -1;
       }else if(g1.getBaseOffset() > g2.getBaseOffset()){
         return 1;
       }else{
         return 0;
       }
      }
   };

   /**
    * Same rule for ranges, keyed on start index: equal start indices count as duplicates, and
    * iteration runs in ascending start index.
    */
   private static Comparator rangeOrder = new Comparator(){
     public int compare(Object o1, Object o2) {
       SubGrid r1 = (SubGrid) o1;
       SubGrid r2 = (SubGrid) o2;
       if(r1.getStartIndex() < r2.getStartIndex()){
         return -1;
       }else if(r1.getStartIndex() > r2.getStartIndex()){
         return 1;
       }else {
         return 0;
       }
      }
   };

  /**
   * Starts empty in block mode.
   */
  public GridSelection(Grid grid) {
    this.blocks = new TreeSet(blockOrder);
    this.ranges = new TreeSet(rangeOrder);
    this.grid = grid;
    mode = MODE_BLOCK;
    listeners = new ArrayList();
  }

  /**
   * Answers from the current mode's structure without building the index array. In block and
   * sub-grid modes the spot is mapped to its meta grid or cell, and membership is decided by the
   * set's comparator, that is by base offset or start index rather than by equals.
   */
  public boolean isSelected(int offset) {
    boolean ans = false;
     switch (mode) {
      case MODE_INTERVAL:
        ans = intervalSelection.contains(offset);
        break;
      case MODE_BLOCK:
        StaggeredGrid b= grid.getMetaGridForSpot(offset);
        ans = blocks.contains(b);
        break;
      case MODE_SUBGRID:
        SubGrid r = grid.getSpotCell(offset);
        ans = ranges.contains(r);
        break;
      default:
        throw new IllegalStateException("Invalid mode:" + mode);
    }
    return ans;
  }

  // Pass in an sorted array of indices.  Result will have true for indices listed in ids, but also selected.
  public boolean[] maskOf(int[] ids) {
    boolean[] ans = new boolean[ids.length];
    int[] selected = getIndices();
    int iIds = 0;
    int iSelected = 0;
    while (iIds < ans.length && iSelected < selected.length) {
      if (ids[iIds] < selected[iSelected]) {
        iIds++;
      } else if (ids[iIds] > selected[iSelected]) {
        iSelected++;
      } else {
        ans[iIds] = true;
        iIds++;
        iSelected++;
      }
    }
    return ans;
  }

  /**
   * Same merge as maskOf, run against ids 0..n-1 where n is grid.getCircles().size2(), giving one
   * flag per position. Example: n=4 and selected [1,3,6] give [F,T,F,T]; 6 is past the end and is
   * ignored.
   */
  public boolean[] computeFlags() {
    int[] ids = new int[grid.getCircles().size2()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = i;
    }
    boolean[] ans = new boolean[ids.length];
    int[] selected = getIndices();
    int iIds = 0;
    int iSelected = 0;
    while (iIds < ans.length && iSelected < selected.length) {
      if (ids[iIds] < selected[iSelected]) {
        iIds++;
      } else if (ids[iIds] > selected[iSelected]) {
        iSelected++;
      } else {
        ans[iIds] = true;
        iIds++;
        iSelected++;
      }
    }
    return ans;
  }

  public void addListener(CellEventListener o) {
    listeners.add(o);
  }

  public void removeListener(CellEventListener o) {
    listeners.remove(o);
  }

  public int getMode() {
    return mode;
  }

  /**
   * Built from the current mode on the first call after a change. Callers receive the cached array
   * itself, so writing into it alters what later calls return.
   */
  public int[] getIndices() {
    if (cachedIndices == null) {
      cachedIndices = computeIndices();
    }
    return cachedIndices;
  }

  /**
   * Empties all three forms and the cache but leaves mode unchanged and fires no event; the public
   * callers set the mode and fire afterwards.
   */
  public void clearSelection() {
    ranges.clear();
    blocks.clear();
    this.intervalSelection.clear();
    this.cachedIndices = null;
  }

  /**
   * Drops the cached indices after the grid changed, so the next getIndices computes them again.
   */
  public void invalidate() {
    this.cachedIndices = null;
  }

  /**
   * Resets to an empty block selection and tells listeners.
   */
  public void setBlockMode() {
    clearSelection();
    mode = MODE_BLOCK;
    fireChange(new CellEvent(this));
  }

  /**
   * Replaces everything with the given indices in interval mode; cachedIndices is still null from
   * clearSelection, so the next getIndices rebuilds it.
   */
  public void setIndices(int[] selection) {
    clearSelection();
    this.intervalSelection = new IntArraySet(selection);
    mode = MODE_INTERVAL;
    fireChange(new CellEvent(this));
  }

  public void selectBlock(StaggeredGrid block) {
    clearSelection();
    blocks.add(block);
    mode = MODE_BLOCK;
    fireChange(new CellEvent(this));
  }

  public void selectRange(SubGrid range) {
    clearSelection();
    ranges.add(range);
    mode = MODE_SUBGRID;
    fireChange(new CellEvent(this));
  }

  public Set getBlocks() {
    if (mode == MODE_BLOCK) {
      return Collections.unmodifiableSet(blocks);
    } else {
      return Collections.EMPTY_SET;
    }
  }

  public Set getRanges() {
    if (mode == MODE_SUBGRID) {
      return Collections.unmodifiableSet(ranges);
    } else {
      return Collections.EMPTY_SET;
    }
  }

  public void addIndex(GridLocation sl) {
    addIndices(new int[]{sl.getAbsoluteIndex()});
  }

  /**
   * A block or range selection is first flattened to indices, so the union keeps what was already
   * selected.
   */
  public void addIndices(int[] indices) {
    if (mode != MODE_INTERVAL) {
      convertToIntervals();
    }
    this.intervalSelection = intervalSelection.union(new IntArraySet(indices));
    cachedIndices = null;
    fireChange(new CellEvent(this));
  }

  /**
   * Keeps the current mode. Block mode stores the block, sub-grid mode stores every cell of the
   * block, and interval mode adds the block's consecutive offsets from base to base+wellCount-1.
   */
  public void addBlock(StaggeredGrid block) {
    if (mode == MODE_BLOCK) {
      blocks.add(block);
      cachedIndices = null;
      fireChange(new CellEvent(this));
    } else if (mode == MODE_SUBGRID) {
      ranges.addAll(cellsOf(block));
      cachedIndices = null;
      fireChange(new CellEvent(this));
    } else {
      addIndices(intervalOf(block.getBaseOffset(), block.getWellCount()));
    }

  }

  /**
   * Block mode is first lowered to sub-grid, because a range cannot be stored as a block. The
   * range is then either expanded to its indices in interval mode or stored in the range set.
   */
  public void addRange(SubGrid range) {
    if (mode == MODE_BLOCK) {
      convertToRanges();
    }
    if (mode == MODE_INTERVAL) {
      addIndices(intervalOf(range.getStartIndex(), range.getSize()));
    } else {

      ranges.add(range);
      cachedIndices = null;
      fireChange(new CellEvent(this));
    }
  }

  /**
   * Takes one cell per meta row and column through getCell. The HashSet is presized to rows×cols
   * and collapses any cell that is returned twice.
   */
  private Set cellsOf(StaggeredGrid block) {
    Set ans = new HashSet(block.getMetaRows() * block.getMetaCols());
    for (int i = 0; i < block.getMetaRows(); i++) {
      for (int j = 0; j < block.getMetaCols(); j++) {
        ans.add(block.getCell(i, j));
      }
    }
    return ans;
  }

  /**
   * Flattens first, like addIndices, so removal works from any mode.
   */
  public void removeIndices(int[] indices) {
    if (mode != MODE_INTERVAL) {
      convertToIntervals();
    }
    this.intervalSelection = intervalSelection.difference(new IntArraySet(indices));
    cachedIndices = null;
    fireChange(new CellEvent(this));
  }


  /**
   * Mirrors addBlock: interval mode drops the block's offsets, sub-grid mode drops its cells, and
   * block mode drops the block itself, matched by base offset.
   */
  public void removeBlock(StaggeredGrid block) {
    if (mode == MODE_INTERVAL) {
      removeIndices(intervalOf(block.getBaseOffset(), block.getWellCount()));
    } else if (mode == MODE_SUBGRID) {
      ranges.removeAll(cellsOf(block));
      cachedIndices = null;
      fireChange(new CellEvent(this));
    } else {
      blocks.remove(block);
      cachedIndices = null;
      fireChange(new CellEvent(this));
    }
  }

  /**
   * Consecutive run starting at base, e.g. intervalOf(4,3) gives [4,5,6]; a count of 0 gives an
   * empty array.
   */
  private int[] intervalOf(int base, int count) {
    int[] ans = new int[count];
    for (int i = 0; i < count; i++) {
      ans[i] = base + i;
    }
    return ans;
  }

  /**
   * Expands each stored block into its cells. The blocks stay in their set but are no longer read
   * once mode is sub-grid; the caller resets the cache and fires.
   */
  private void convertToRanges() {
    this.mode = MODE_SUBGRID;
    for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
      StaggeredGrid b = (StaggeredGrid) iterator.next();
      ranges.addAll(cellsOf(b));
    }
  }

  /**
   * computeIndices must run before mode changes, because it reads whichever form the current mode
   * names.
   */
  private void convertToIntervals() {
    intervalSelection = new IntArraySet(computeIndices());
    mode = MODE_INTERVAL;
  }

  /**
   * The sub-grid and block forms are flattened by sizing the array from the total of their sizes,
   * then writing each item's consecutive run after the previous one, in TreeSet order.
   */
  private int[] computeIndices() {
    if (mode == MODE_INTERVAL) {
      return intervalSelection.backingList().toArray();
    } else if (mode == MODE_SUBGRID) {
      int[] ans = new int[countRangeCells()];
      int indexOffset = 0;
      for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
        SubGrid range = (SubGrid) iterator.next();
        indexOffset = fillIndices(ans, indexOffset, range.getStartIndex(), range.getSize());
      }
      return ans;
    } else {
      int[] ans = new int[countBlockIndices()];
      int indexOffset = 0;
      for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
        StaggeredGrid b = (StaggeredGrid) iterator.next();
        indexOffset = fillIndices(ans, indexOffset, b.getBaseOffset(), b.getWellCount());
      }
      return ans;
    }


  }

  private int countRangeCells() {
    int ans = 0;
    for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
      SubGrid range = (SubGrid) iterator.next();
      ans += range.getSize();
    }
    return ans;
  }

  private int countBlockIndices() {
    int ans = 0;
    for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
      StaggeredGrid b = (StaggeredGrid) iterator.next();
      ans += b.getWellCount();
    }
    return ans;
  }

  /**
   * Writes base..base+count-1 starting at slot indexOffset and returns the next free slot; e.g.
   * offset 2, base 10 and count 3 fill slots 2–4 with 10, 11, 12 and return 5.
   */
  private int fillIndices(int[] ans, int indexOffset, int base, int count) {
    for (int i = 0; i < count; i++) {
      ans[indexOffset + i] = base + i;
    }
    return indexOffset + count;
  }

  /**
   * Local listeners are told first; the broadcaster sync runs only when a GUI instance exists and
   * this selection is registered with its broadcaster.
   */
  private void fireChange(CellEvent cellEvent) {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      CellEventListener o2 = (CellEventListener) iterator.next();
      o2.onCellEvent(cellEvent);
    }
    if(ImageneGui.getInstance()!= null){
      if(ImageneGui.getInstance().getSelectionBroadcaster().hasListener(this)){
        ImageneGui.getInstance().getSelectionBroadcaster().syncOthers(this);
      }
    }
  }

  public boolean[] getFlags() {
    return computeFlags();
  }

  /**
   * Turns the flags into an index array through ArrayOps and hands it to replaceIndices.
   */
  public void setFlags(boolean[] flags) {
    replaceIndices(ArrayOps.trueIndices(ArrayOps.equalBooleanScalar(flags,true)));
  }

  /**
   * Unlike setIndices, the given array becomes the cache directly, and only local listeners are
   * told, not the broadcaster.
   */
  public void replaceIndices(int[] selection) {
    clearSelection();
    this.mode = MODE_INTERVAL;
    intervalSelection = new IntArraySet(selection);
    cachedIndices = selection;
    notifyListeners(new CellEvent(this));
  }

  private void notifyListeners(CellEvent event) {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      CellEventListener o2 = (CellEventListener) iterator.next();
      o2.onCellEvent(event);
    }

  }

}
