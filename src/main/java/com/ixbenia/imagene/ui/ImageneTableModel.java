/*
 * Presents the rows of a wrapped table model in sorted order without moving the data: viewToModel
 * maps each displayed row to a row of the inner model, and getValueAt and setValueAt both go
 * through that map. Sorting compares inner-model rows column by column over sortColumns and
 * rebuilds the map with a stable merge sort. A change event from the inner model resets the map to
 * identity and re-sorts with the current settings. attachToTable hooks a mouse listener onto the
 * JTable header so that each single click advances the sort mode and sorts on the clicked column.
 * attachToTable has to run before sortByColumn, because sortByColumn repaints that table's header.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.IndexOps;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ImageneTableModel extends WrappedTableModel {

    /**
     * Holds one of NOT_SORTED, ASCENDING or DESCENDING. compareRows applies it to every sort
     * column at once, so mixed directions across columns are not possible.
     */
    private int sortMode = NOT_SORTED;

    private int sortColumn;

    private JTable table = null;
    /**
     * Entry i is the inner-model row shown at view row i. Its length has to equal the inner row
     * count; checkModelSize only prints a warning on a mismatch, and a view row past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    int                 viewToModel[];
    /**
     * Integer model-column indices in priority order. sortByColumn always leaves exactly one entry
     * here.
     */
    Vector sortColumns = new Vector();
    /**
     * Counts compareRows calls since the last sort() that actually sorted.
     */
    int                 compareCount;

    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;

    public ImageneTableModel() {
        // Leaves the map empty and does not touch the wrapped model.
        viewToModel = new int[0];
    }

    public ImageneTableModel(TableModel model) {
        setModel(model);
    }

    @Override
    public void setModel(TableModel model) {
        // The superclass call comes first so that resetIndexes reads the row count of the new
        // model rather than the old one.
        super.setModel(model);
        resetIndexes();
    }

    /**
     * Takes inner-model rows, not view rows, and returns only -1, 0 or +1. The branch is chosen
     * from o1's type alone and o2 is cast to that same type, so every non-null cell in a column is
     * expected to share one type.
     */
    public int compareRowsByColumn(int row1, int row2, int column) {
        TableModel data = model;

        // Check for nulls.

        Object o1 = data.getValueAt(row1, column);
        Object o2 = data.getValueAt(row2, column);

        // If both values are null return 0
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) { // Define null less than everything.
            return -1;
        } else if (o2 == null) {
            return 1;
        }

        // Each value is fetched again from the model. NaN is placed after every number: d1 = NaN,
        // d2 = 3 gives +1, and two NaNs compare equal.
        if (o1 instanceof Double || o1 instanceof Number) {
            double d1 = ((Number) data.getValueAt(row1, column)).doubleValue();
            double d2 = ((Number) data.getValueAt(row2, column)).doubleValue();

            if (Double.isNaN(d1)) {
                return Double.isNaN(d2) ? 0 : +1;
            } else if (Double.isNaN(d2)) {
                return -1;
            }
            return (d1 < d2 ? -1 : (d1 > d2 ? +1 : 0));
        } else if (o1 instanceof Date) {
            long n1 = ((Date) data.getValueAt(row1, column)).getTime();
            long n2 = ((Date) data.getValueAt(row2, column)).getTime();
            return (n1 < n2 ? -1 : (n1 > n2 ? +1 : 0));
        } else if (o1 instanceof String) {
            // Natural String order by char value, so "Zebra" sorts before "apple"; the result is
            // clamped to its sign.
            int n1 = ((String) data.getValueAt(row1, column)).compareTo(
                    (String) data.getValueAt(row2, column));
            return (n1 < 0 ? -1 : (n1 > 0 ? +1 : 0));
        } else if (o1 instanceof Boolean) {
            boolean b1 = ((Boolean) data.getValueAt(row1, column)).booleanValue();
            boolean b2 = ((Boolean) data.getValueAt(row2, column)).booleanValue();

            // false sorts before true: b1 = true, b2 = false gives +1.
            return ((b1 == b2) ? 0 : (b1 ? +1 : -1));
        } else {
            // Any other type falls back to comparing the text of toString().
            String s1 = data.getValueAt(row1, column).toString();
            String s2 = data.getValueAt(row2, column).toString();

            // If both values are null return 0
            if (s1 == null && s2 == null) {
                return 0;
            } else if (s1 == null) { // Define null less than everything.
                return -1;
            } else if (s2 == null) {
                return 1;
            }

            int result = s1.compareTo(s2);

            if (result < 0) {
                return -1;
            }
            if (result > 0) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Walks sortColumns in priority order and lets the first non-zero column result decide;
     * DESCENDING negates that result. An empty sortColumns makes every pair equal, so a sort
     * leaves the order unchanged.
     */
    public int compareRows(int row1, int row2) {
        compareCount++;
        for (int level = 0; level < sortColumns.size(); level++) {
            int column = ((Integer) sortColumns.elementAt(level)).intValue();
            int result = compareRowsByColumn(row1, row2, column);
            if (result != 0) {
                return (sortMode == DESCENDING) ? -result : result;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the identity map from the current inner row count, e.g. 3 rows give [0, 1, 2].
     */
    public void resetIndexes() {
        int rowCount = model.getRowCount();
        viewToModel = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            viewToModel[i] = i;
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        System.out.println("Sorter: tableChanged");
        // The reset runs before sort because the inner row count may have changed, and mergeSort
        // needs arrays of the current size. The event is forwarded only after the map is
        // consistent.
        resetIndexes();
        sort();
        super.tableChanged(e);
    }

    public void checkModelSize() {
        // Only reports the mismatch; nothing is resized here.
        if (viewToModel.length != model.getRowCount())
        {
            System.err.println("Sorter not informed of a change in model.");
        }
    }

    public void sort() {
        checkModelSize();

        // NOT_SORTED restores the inner-model order instead of sorting.
        if (sortMode == NOT_SORTED) {
            System.out.println("TableSorter.Set to normal mode");
            resetIndexes();
            return;
        }

        compareCount = 0;
        // mergeSort needs src and dest to hold the same contents on entry, hence the clone. The
        // result lands in viewToModel. Because the merge is stable, rows with equal keys keep
        // their previous view order.
        int[] oldViewToModel = viewToModel.clone();
        mergeSort(oldViewToModel, viewToModel, 0, viewToModel.length);
    }

    /*
        Invariant: src[low..mid] in-order and src[mid..high] in-order.
        Postcondition: dest[low..high] in-order
    */
    public void mergeSort(int[] src, int[] dest, int low, int high) {
        // Ranges of zero or one element are already in order.
        if (high - low < 2) {
            return;
        }
        int mid = (low + high) / 2;
        // Source and destination swap roles in each recursive call: each half is sorted into src,
        // then merged from src into dest, so no per-level copy is needed.
        mergeSort(dest, src, low, mid);
        mergeSort(dest, src, mid, high);
        int p = low;
        int q = mid;

        /*
            This is an optional short-cut; at each recursive call,
            check to see if the elements in this subset are already
            ordered.  If so, no further comparisons are needed; the
            sub-array can just be copied.  If the array is
            mostly-sorted, this short-cut might make the sort
            faster.
        */

        if (high - low >= 4 && compareRows(src[mid - 1], src[mid]) <= 0) {
            for (int i = low; i < high; i++) {
                dest[i] = src[i];
            }
            return ;
        }
        for (int i = low; i < high; i++) {
            // The left half is taken while the right half is exhausted or its head is not smaller;
            // the <= keeps ties in left-first order, which makes the sort stable. Example: keys
            // [5,7 | 6,8] merge as 5,6,7,8.
            if (q >= high || (p < mid && compareRows(src[p], src[q]) <= 0)) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }

    public void swapRows(int row1, int row2) {
        // Exchanges two view positions directly, leaving sortMode and sortColumns unchanged.
        int temp = viewToModel[row1];
        viewToModel[row1] = viewToModel[row2];
        viewToModel[row2] = temp;
    }

    @Override
    public Object getValueAt(int row, int column) {
        checkModelSize();
        // Translates the view row to its inner-model row before reading.
        return model.getValueAt(viewToModel[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        checkModelSize();
        model.setValueAt(value, viewToModel[row], column);
    }

    public void sortByColumn(int column) {
        // The previous sort keys are discarded, so sorting is always on a single column.
        sortColumn = column;
        sortColumns.clear();
        sortColumns.add(new Integer(column));
        sort();
        // The event goes to the superclass handler, bypassing this class's tableChanged so that
        // the fresh order is not reset to identity.
        super.tableChanged(new TableModelEvent(this));
        // Throws NullPointerException if attachToTable has not been called first.
        table.getTableHeader().repaint();
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public void attachToTable(JTable table) {
        this.table = table;
        // Column selection is turned off before the header listener is added.
        this.table.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            int modelIndex;

                            TableColumnModel columnModel = ImageneTableModel.this.table.getColumnModel();
                            // getColumnIndexAtX gives -1 when the click is not over a column, and
                            // JTable passes negative indices through convertColumnIndexToModel
                            // unchanged; the -1 check below relies on this.
                            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                            modelIndex = ImageneTableModel.this.table.convertColumnIndexToModel(viewColumn);

                            // The wait cursor is shown during the sort; setting null afterwards
                            // makes the table inherit its parent's cursor again.
                            ImageneTableModel.this.table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            System.out.println("TableSorter.Click Count: " + e.getClickCount());
                            // A double click delivers a first event with count 1 and a second with
                            // count 2, so it advances the mode only once.
                            if ((e.getClickCount() == 1) && (modelIndex != -1)) {
                                System.out.println("TableSorter.Sorting ...");

                                // The mode advances before the column is set, so moving to a new
                                // column continues the cycle: ascending on column 1, then a click
                                // on column 2, sorts column 2 descending.
                                ImageneTableModel.this.toggleSortMode();
                                ImageneTableModel.this.sortByColumn(modelIndex);
                            }
                            ImageneTableModel.this.table.setCursor(null);
                        }
                    };
        JTableHeader th = this.table.getTableHeader();
        th.addMouseListener(listMouseListener);

        th.setDefaultRenderer(new HeaderCellRenderer());
    }

    public int convertRowIndexToModel(int index) {
        // Maps a view row to its inner-model row with no bounds check beyond the array's own.
        return viewToModel[index];
    }


    public int[] toModelRows(int[] viewRows) {
        // Uses the ArrayOps in app.intlist by its full name, not the imported com.ixbenia.util
        // one.
        return app.intlist.ArrayOps.gather(viewToModel, viewRows);
    }

     public int[] toViewRows(int[] modelRows) {
        return ArrayOps.trueIndices(ArrayOps.equalInts(viewToModel, modelRows));
    }

    public int viewIndexOf(int row) {
        // Linear search over the map. When the model row is absent the result is
        // viewToModel.length, e.g. 5 for a five-row map, not -1.
        int i = 0;
        while (i < viewToModel.length && viewToModel[i] != row){
            i++;
        }
        return i;
    }

    private void toggleSortMode() {
      System.out.println("TableSorter.setNextSortMode " + sortMode);
      // Cycles NOT_SORTED to ASCENDING to DESCENDING and back to NOT_SORTED; any other stored
      // value goes to NOT_SORTED.
      sortMode = (sortMode == NOT_SORTED) ? ASCENDING : ((sortMode == ASCENDING) ? DESCENDING : NOT_SORTED);
      System.out.println("TableSorter.Set next sort mode to " + sortMode);
    }
    public void setSortMode(int mode) {
         // Nothing is re-sorted here; the mode takes effect at the next sort(). Values other than
         // NOT_SORTED and DESCENDING sort ascending, since compareRows negates only for
         // DESCENDING.
         sortMode = mode; 
     }

    public int getSortMode() {
         return  sortMode;
    }
}
