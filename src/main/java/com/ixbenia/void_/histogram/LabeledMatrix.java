/*
 * Holds a table of doubles stored column by column, each column's array indexed by row, with
 * labels for rows and columns and one selection flag per row. It is built from a full matrix, or
 * from a flat value array split by class through groupBy. In the grouped case each class becomes a
 * column, and groupIndices maps a position in a column back to its source row, so labels and
 * selection flags stay tied to source rows. Columns may differ in length, which jagged records.
 * Selection changes reach local listeners through postEvent and the application's other views
 * through the selection broadcaster.
 */
package com.ixbenia.void_.histogram;

import com.ixbenia.imagene.selection.SelectionState;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.ArraySelector;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;

public class LabeledMatrix extends EventSource implements SelectionState
{
  /**
   * Used as array indices: 0 for the row entry of a size or position, and, in range arrays, 0
   * holds the minimum and 1 the maximum.
   */
  static final int ROW_AXIS = 0;  
  static final int COLUMN_AXIS = 1;

  String[] rowLabels, columnLabels;
  
  /**
   * Indexed [column][row]; columns may have different lengths when built by grouping or by
   * setValues.
   */
  private double[][] values;
  
  /**
   * Stays -1 until a constructor or resize sets the size.
   */
  private int rowCount = -1;
  private int columnCount = -1;

  /**
   * One flag per source row, not per cell; the grouped accessors reach it through groupIndices.
   */
  boolean[] selected; 
  private double[][] groupedValues = null;
  /**
   * groupIndices[c][p] is the source row of the p-th value in group c; it is null until groupBy
   * runs, so the (x, y) and flat-position accessors need grouped construction first.
   */
  private int[][] groupIndices = null;
  private String[] groupLabels = null;
  /**
   * Set when column lengths differ from rowCount; no method here sets it back to false.
   */
  private boolean jagged = false;

  boolean visible = false;
  boolean sorted = false;
    
  public LabeledMatrix()
  {
    // Every other constructor chains to this one, so listeners is set on each instance.
    this.listeners = new ArrayList();  
  }

/**
 * Instantiates a matrix of x columns and y rows
 */
  public LabeledMatrix(int x, int y)
  {
    this();
    // Here values is allocated as [x][y], that is [columnCount][rowCount], like storeValues and
    // the resize methods.
    rowCount = y;
    columnCount = x;
    values = new double[x][y];
    selected = new boolean[y];
    rowLabels = new String[y];
    for (int i = 0; i < y; i++)
      rowLabels[i] = null;
    columnLabels = new String[x];
    for (int i = 0; i < x; i++)
      columnLabels[i] = null;
  }

  /**
   * floatValues[c] is column c, so its outer length becomes the column count.
   */
  public LabeledMatrix(float[][] floatValues, String[] rowLabels, String[] columnLabels)
  {
    this(rowLabels, columnLabels);

    // rowCount must be set before storeValues, which compares it with the first column's length.
    rowCount = rowLabels.length;

    storeValues(toDoubleMatrix(floatValues));  
    
    selected = new boolean[rowCount];
  }
  
  private double[][] toDoubleMatrix(float[][] values)
  {
    // Each inner array is sized from its own source array, so ragged input stays ragged.
    double[][] dv = new double[values.length][];
    
    for (int i = 0; i < values.length; i++)
    {
      dv[i] = new double[values[i].length];
      for (int j = 0; j < values[i].length; j++)
        dv[i][j] = values[i][j];
    }
    
    return dv;
  }

  private LabeledMatrix(String[] rowLabels)
  {
    this();
    this.rowLabels = rowLabels;
  }

  private LabeledMatrix(String[] rowLabels, String[] columnLabels)
  {
    this(rowLabels);
    this.columnLabels = columnLabels;
  }

  /**
   * Same path as the float constructor, without the conversion.
   */
  private LabeledMatrix(double[][] values, String[] rowLabels, String[] columnLabels)
  {
    this(rowLabels, columnLabels);

    rowCount = rowLabels.length;

    storeValues(values);  
    
    selected = new boolean[rowCount];
  }

  /**
   * Only the first column is compared with rowCount to set jagged; values must hold at least one
   * column.
   */
  private void storeValues(double[][] values)
  {
    columnCount = values.length;
    
    if (rowCount != values[0].length)
      jagged = true;
    
    // The caller's array is kept as is, so later writes to it by the caller show up here.
    this.values = values;    
  }
  
  private double[] toDoubleArray(float[] values)
  {
    double[] dValues = new double[values.length];
    
    for (int i = 0; i < values.length; i++)
    {
      dValues[i] = values[i];
    }
    
    return dValues;
  }

  /**
   * Each distinct class becomes one column of its values, while rowCount stays the number of
   * source rows. For example, classes {"1","2","1"} give columns of lengths 2 and 1 with rowCount
   * 3, so the matrix is jagged.
   */
  public LabeledMatrix(float[] floatValues, String[] rowLabels, String[] classes)
  {
    this(rowLabels);

    groupBy(toDoubleArray(floatValues), classes);

    values = groupedValues;
    rowCount = rowLabels.length;
    columnCount = values.length;

    if (rowCount != values[0].length)
      jagged = true;

    selected = new boolean[rowCount];

    columnLabels = groupLabels;
  }

  /**
   * Fills and returns the caller's array to avoid an allocation; the array needs a length of at
   * least 2.
   */
  int[] getSize(int[] result)
  {
    result[ROW_AXIS] = rowCount;
    result[COLUMN_AXIS] = columnCount;
    return result;
  }

  public boolean getJagged()
  {
    return jagged;
  }

  boolean resize(int[] size)
  {
    return resizeMatrix(size[ROW_AXIS], size[COLUMN_AXIS]);
  }

  /**
   * A change to either count discards all values, leaving zeros. Labels are replaced with nulls
   * only on the axis that changed, and the selection flags keep their old length.
   */
  boolean resizeMatrix(int rowCount, int columnCount)
  {
    boolean resized = false;
    if (columnCount != this.columnCount || rowCount != this.rowCount)
    {
      resized = true;
      values = new double[columnCount][rowCount];
      if (columnCount != this.columnCount)
      {
        columnLabels = new String[columnCount];
        this.columnCount = columnCount;
      }
      if (rowCount != this.rowCount)
      {
        rowLabels = new String[rowCount];
        this.rowCount = rowCount;
      }
    }
    return resized;
  }

  /**
   * Gives this matrix the shape of values without copying its numbers. Columns whose length
   * differs are reallocated zero-filled, and the other columns keep their old contents. Returns
   * true if anything changed shape.
   */
  boolean setValues(int rowCount, double[][] values)
  {
    boolean resized = false;
    boolean same = true;
    if (rowCount != this.rowCount)
    {
      resized = true;
      same = false;
    }
    if (values.length != columnCount)
    {
      resized = true;
      same = false;
    }
    else  
    
    for (int i=0; i<values.length; i++)
    {
      // This per-column comparison runs only when the column counts match, because the preceding
      // else governs the loop.
      if (values[i].length != this.values[i].length)
      {
        resized = true;
        same = false;
      }
    }
    
    if (!same)
    {
      if (values.length != columnCount)
      {
        // A different column count replaces every column, each sized from values, and clears all
        // column labels.
        this.values = new double[values.length][];
        columnLabels = new String[values.length];
        this.columnCount = values.length;
        
        for (int i=0; i<values.length; i++)
        {
          this.values[i] = new double[values[i].length];
        }
      }
      else
      {
        for (int i=0; i<values.length; i++)
        {
          if (values[i].length != this.values[i].length)
            this.values[i] = new double[values[i].length];
        }
      }
      
      if (rowCount != this.rowCount)
      {
        rowLabels = new String[rowCount];
        this.rowCount = rowCount;
      }
    }      
    
    // Set on every call, even when all the new columns have the same length.
    jagged = true;
    
    return resized;
  }

  double getValue(int[] position)
  {
    return getValue(position[COLUMN_AXIS], position[ROW_AXIS]);
  }

  /**
   * y selects the column and x the position within it, matching the [column][row] layout.
   */
  public double getValue(int x, int y)
  {
    return values[y][x];
  }

  double setValue(int[] position, double value)
  {
    return setValue(position[COLUMN_AXIS], position[ROW_AXIS], value);
  }

  public double setValue(int x, int y, double value)
  {
    double old = values[y][x];
    values[y][x] = value;
    return old;
  }

  double[][] getValues()
  {
    return values;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  int getColumnLength(int index)
  {
    return values[index].length;
  }

  int getColumnCount()
  {
    return columnCount;
  }


  boolean setRowCount(int rowCount)
  {
    return resizeAxis(ROW_AXIS, rowCount);
  }

  boolean setColumnCount(int columnCount)
  {
    return resizeAxis(COLUMN_AXIS, columnCount);
  }

  /**
   * Changing either axis discards all values, giving zeros at the new size; only the changed axis
   * gets fresh null labels.
   */
  private boolean resizeAxis(int axis, int size)
  {
    boolean resized = false;
    if ( axis == COLUMN_AXIS )
    {
      if (size != columnCount)
      {
        columnCount = size;
        columnLabels = new String[size];
        resized = true;
      }
    }
    else
    {
      if (size != this.rowCount)
      {
        this.rowCount = size;
        rowLabels = new String[size];
        resized = true;
      }      
    }
    if (resized)
    {
      values = new double[columnCount][rowCount];
    }

    return resized;
  }

  public String getRowLabel(int index)
  {
    return rowLabels[index];
  }
  
  /**
   * x is the position within group y; the label returned belongs to that value's source row.
   */
  String getLabel(int x, int y)
  {
    return rowLabels[groupIndices[y][x]];
  }
  
  public String getColumnLabel(int index)
  {
    return columnLabels[index];
  }
  
  public String[] getRowLabels()
  {
    return rowLabels;
  }
  
  public String[] getColumnLabels()
  {
    return columnLabels;
  }

  public String setRowLabel(int index, String label)
  {
    String old = rowLabels[index];
    rowLabels[index] = label;
    return old;
  }
  
  String setLabel(int x, int y, String label)
  {
    String old = rowLabels[groupIndices[y][x]];
    rowLabels[groupIndices[y][x]] = label;
    return old;
  }

  /**
   * Walks the columns, subtracting each length, to turn a flat position over all groups into a
   * column and a position. With lengths {2, 3} and position 4: 4 >= 2 leaves 2 in column 1, and 2
   * < 3 stops, giving source row groupIndices[1][2]. A position at or beyond the total length
   * throws ArrayIndexOutOfBoundsException.
   */
  String setLabelAt(int position, String label)
  {
    int column = 0;
    while (position >= values[column].length)
    {
      position -= values[column].length;
      column++;
    }

    String old = rowLabels[groupIndices[column][position]];
    rowLabels[groupIndices[column][position]] = label;
    return old;
  }

  /**
   * Uses the same column walk as setLabelAt.
   */
  String getLabelAt(int position)
  {
    int column = 0;
    while (position >= values[column].length)
    {
      position -= values[column].length;
      column++;
    }
    
    return rowLabels[groupIndices[column][position]];
  }

  
  public String setColumnLabel(int index, String label)
  {
    String old = columnLabels[index];
    columnLabels[index] = label;
    return old;
  }

  public static boolean isFinite(float value)
  {
    // Float.MAX_VALUE itself counts as not finite. The check has no lower bound, so large negative
    // values pass.
    return (Float.isNaN(value) || Float.isInfinite(value) || value >= Float.MAX_VALUE) ? false : true;
  }

  public static boolean isFinite(double value)
  {
    // NaN, infinities and values at or above this bound are rejected; there is no lower bound.
    return (Double.isNaN(value) || Double.isInfinite(value) || value >= 3.4028234663852886E38 ) ? false : true;
  }

  static double[] getRange(double[] values)
  {
    int position;
    int length = values.length;
    double[] range;
    
    // Skips to the first finite value, which seeds both ends; when there is none, the method
    // returns null.
    for (position = 0; position < length && !isFinite(values[position]); position++);

    if (position < length)
    {
      double value = values[position];
      range = new double[] {value, value};

      // Restarting from index 0 revisits the seed, which changes nothing. For example, {NaN, 3,
      // -1, 7} seeds {3, 3} and ends at {-1, 7}.
      for (int i = 0; i < length; i++)
      {
        value = values[i];
        if (isFinite(value))
        {
          // A value below the minimum cannot also exceed the maximum, so the else branch is
          // enough.
          if (value < range[0])
            range[ROW_AXIS] = value;
          else
            if (value > range[COLUMN_AXIS])
              range[COLUMN_AXIS] = value;
        }
      }

      return range;
    }

    else
      return null;
  }

  /**
   * Scans rowCount entries of the column, reading values[column][i] through getValue.
   */
  static double[] getRange(LabeledMatrix values, int column)
  {
    int position;
    int rowCount = values.getRowCount();
    double[] range;

    for (position = 0; position < rowCount && !isFinite(values.getValue(position, column)); position++);

    if (position < rowCount)
    {
      double value = values.getValue(position, column);
      range = new double[] {value, value};

      for (int i = 0; i < rowCount; i++)
      {
        value = values.getValue(i, column);
        if (isFinite(value))
        {
          if (value < range[ROW_AXIS])
            range[ROW_AXIS] = value;
          else
            if (value > range[COLUMN_AXIS])
              range[COLUMN_AXIS] = value;
        }
      }

      return range;
    }

    else
      return null;
  }

  /**
   * mask is indexed by row and needs at least rowCount entries. Masked-out and non-finite values
   * are ignored, and the method returns null if no row qualifies.
   */
  public static double[] getRange(LabeledMatrix values, int column, boolean[] mask)
  {
    int rowCount = values.getRowCount();

    double[] range = new double[2];
    boolean first = false;

    int i;
    for (i = 0; i < rowCount; i++)
    {
      if (mask[i])
      {
        double value = values.getValue(i, column);

        if (isFinite(value))
        {
          if (!first)
          {
            range[ROW_AXIS] = value;
            range[COLUMN_AXIS] = value;
            first = true;
          }
          else
            if (value < range[ROW_AXIS])
              range[ROW_AXIS] = value;
            else
              if (value > range[COLUMN_AXIS])
                range[COLUMN_AXIS] = value;
        }
      }
    }

    return (first) ? range : null;
  }

  /**
   * Applies one row mask to every column and merges the column ranges. The first non-null column
   * range becomes the result and is updated in place; each getRange call above returns a new
   * array.
   */
  static double[] getRange(LabeledMatrix values, boolean[] mask)
  {
    int columnCount = values.getColumnCount();
    double[] range = null;
    boolean first = false;
    for (int i = 0; i < columnCount; i++)
    {
      double[] columnRange = getRange(values, i, mask);
      if (columnRange != null)
      {
        if (!first)
        {
          range = columnRange;
          first = true;
        }
        else
        {
          if (columnRange[ROW_AXIS] < range[ROW_AXIS])
            range[ROW_AXIS] = columnRange[ROW_AXIS];

          if (columnRange[COLUMN_AXIS] > range[COLUMN_AXIS])
            range[COLUMN_AXIS] = columnRange[COLUMN_AXIS];
        }
      }
    }

    return first ? range : null;
  }

  /**
   * mask is indexed [row][column]; each column's flags are copied out so the per-column overload
   * can be reused.
   */
  static double[] getRange(LabeledMatrix values, boolean[][] mask)
  {
    int rowCount = values.getRowCount();
    int columnCount = values.getColumnCount();
    double[] range = null;
    boolean first = false;
    for (int i = 0; i < columnCount; i++)
    {
      boolean[] flags = new boolean[rowCount];
      for (int j = 0; j < rowCount; j++)
        flags[j] = mask[j][i];

      double[] columnRange = getRange(values, i, flags);
      if (columnRange != null)
      {
        if (!first)
        {
          range = columnRange;
          first = true;
        }
        else
        {
          if (columnRange[ROW_AXIS] < range[ROW_AXIS])
            range[ROW_AXIS] = columnRange[ROW_AXIS];

          if (columnRange[COLUMN_AXIS] > range[COLUMN_AXIS])
            range[COLUMN_AXIS] = columnRange[COLUMN_AXIS];
        }
      }
    }

    return first ? range : null;
  }
  
  public boolean isSelected(int index)
  {
    return selected[index];
  }

  /**
   * Reads the flag of the source row behind position x of group y.
   */
  public boolean isSelected(int x, int y)
  {
    return selected[groupIndices[y][x]];
  }

  public boolean isSelectedAt(int position)
  {
    int column = 0;
    while (position >= values[column].length)
    {
      position -= values[column].length;
      column++;
    }
    
    return selected[groupIndices[column][position]];
  }

  public void setSelected(int index, boolean selected)
  {
    this.selected[index] = selected;
  }

  /**
   * The selection is cleared first, so this replaces it rather than adding to it; with selected
   * false, the result is an empty selection.
   */
  public void setSelected(int[] indices, boolean selected)
  {
    clearSelection();

    for (int i = 0; i < indices.length; i++)
    {
      this.selected[indices[i]] = selected;
    }
  }

  public void setSelected(int x, int y, boolean selected)
  {
    this.selected[groupIndices[y][x]] = selected;
  }

  public void setSelectedAt(int position, boolean selected)
  {
    int column = 0;
    while (position >= values[column].length)
    {
      position -= values[column].length;
      column++;
    }

    this.selected[groupIndices[column][position]] = selected;
  }

  /**
   * Converts a flat position over all columns into {position in column, column}
   */
  public int[] toPosition(int x)
  {
    int column = 0;
    while (x >= values[column].length)
    {
      x -= values[column].length;
      column++;
    }
    return new int[] {x, column};
  }

  /**
   * A new array is allocated, so an array obtained earlier from getFlags no longer follows the
   * selection.
   */
  public void clearSelection()
  {
    selected = new boolean[selected.length];
  }

  public int getSelectedCount()
  {
    // The count is the number of true flags.
    return ArrayOps.trueIndices(ArrayOps.equalBooleanScalar(selected , true)).length;
  }

  public int[] getSelectedIndices()
  {
    return ArrayOps.trueIndices(ArrayOps.equalBooleanScalar(selected,true));
  }

  /**
   * Drops the plots listening to this matrix and takes it out of the application's selection
   * sharing, so a replaced plot matrix no longer follows or changes the selection.
   */
  public void detach()
  {
    removeAllListeners();
    ImageneGui.getInstance().getSelectionBroadcaster().removeListener(this);
  }

  public static void beep2()
  {
    Toolkit.getDefaultToolkit().beep();
  }
  

  /**
   * Local listeners are notified first, then syncOthers is called on the application's selection
   * broadcaster with this matrix.
   */
  public void notifyChange()
  {
    postEvent();
    ImageneGui.getInstance().getSelectionBroadcaster().syncOthers(this);
  }
  
  /**
   * Splits the values into groups by class label; groups are ordered by label,
   * numerically if all labels are integers.
   */
  public void groupBy(double[] values, String[] classes)
  {
    // Groups are keyed by Integer when every class parses as an integer, and by String otherwise,
    // so that SortedRanks sorts numerically (2 before 10) where it can.
    HashMap groups = new HashMap();
    HashMap indices = new HashMap();
    ArrayList sortedClasses = new ArrayList();

    boolean numeric = true;
    
    // A single unparseable class switches the whole grouping to string keys.
    for (int i=0; i<classes.length; i++)
    {
      try
      {
        Integer temp = Integer.valueOf(classes[i]);
      }
      catch(NumberFormatException nfe)
      {
        numeric = false;
      }  
    }
    
    // classes needs at least values.length entries.
    for (int i=0; i<values.length; i++)
    {
      if (numeric)
      {
        try
        {
          Integer key = new Integer(classes[i]);

          // Only the first occurrence of a class builds its group: the values and source rows
          // whose class matches it, ignoring case. sortedClasses therefore lists the keys in order
          // of first appearance.
          if (groups.get(key) == null)
          {
            groups.put(key, ArraySelector.select(values,
            ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(classes, classes[i]))));
              indices.put(key, ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(classes, classes[i])));
            sortedClasses.add(key);
          }
        }
        catch(NumberFormatException nfe)
        {
          numeric = false;
        }
      }

      else
      {
        // The key is the spelling at the first case-insensitive match. For classes {"b","B","a"},
        // i=1 finds rows {0,1} and key classes[0] = "b", which already exists, so "b" and "B"
        // share one group.
        String key = classes[ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(classes, classes[i]))[0]];
        if (groups.get(key) == null)
        {
          groups.put(key, ArraySelector.select(values,
          ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(classes, classes[i]))));
            indices.put(key, ArrayOps.trueIndices(ArrayOps.equalIgnoreCaseScalar(classes, classes[i])));
          sortedClasses.add(key);
        }
      }
    }

    // One slot per distinct class.
    groupedValues = new double[sortedClasses.size()][];
    groupIndices = new int[sortedClasses.size()][];

    // SortedRanks gives the order of the groups. Values, indices and labels are all read through
    // getSortedIndex(i), so they stay aligned.
    SortedRanks r = new SortedRanks(sortedClasses.toArray(), sortedClasses.size());

    for (int i = 0; i < sortedClasses.size(); i++)
    {
      groupedValues[i] = (double[]) groups.get(sortedClasses.get(r.getSortedIndex(i)));
      groupIndices[i] = (int[]) indices.get(sortedClasses.get(r.getSortedIndex(i)));
    }

    Object[] keys = sortedClasses.toArray();
    groupLabels = new String[keys.length];
    
    // Integer keys are turned back into text, so a class written "007" is labelled "7".
    if (numeric)
    {
      for (int i = 0; i < keys.length; i++)
        groupLabels[i] = ((Integer) keys[r.getSortedIndex(i)]).toString();
    } else
    {
      for (int i = 0; i < keys.length; i++)
        groupLabels[i] = (String) keys[r.getSortedIndex(i)];
    }
  }

  public double[][] getGroupedValues()
  {
    return groupedValues;
  }

  public int[][] getGroupIndices()
  {
    return groupIndices;
  }

  public String[] getGroupLabels()
  {
    return groupLabels;
  }

  public boolean getVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean getSorted()
  {
    return sorted;
  }

  public void setSorted(boolean sorted)
  {
    this.sorted = sorted;
  }

  /**
   * Returns the live array, so writes through it change the selection without posting an event.
   */
  public boolean[] getFlags()
  {
    return selected;
  }

  public void setFlags(boolean[] flags)
  {
    // Flags are copied only when the given array is at least as long as the selection; a shorter
    // one leaves the selection unchanged, yet the event is posted either way.
    if (selected.length <= flags.length)
    {
      for (int i = 0; i < selected.length; i++)
      {
        selected[i] = flags[i];
      }
    }
    update();
  }

  /**
   * Posts to local listeners only, without the broadcaster step that notifyChange adds.
   */
  public void update()
  {
    postEvent();
  }
}
