/*
 * Selects a whole column or row of the subgrid under the pointer: the left button picks the column
 * and any other button picks the row. A press away from any spot clears the selection.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;

/**
 * This is used to click a column/row within a subgrid.
 */
public class ClickCellSelectTool extends BaseTool {
    Grid grid;

    public ClickCellSelectTool(Grid grid) {
        this.grid = grid;
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        int index = grid.snapIndex(e.getTransformedX(), e.getTransformedY());
        boolean column = e.isLeftButton();
        if (index >= 0) {
            grid.getEditGuard().setIndices(cellIndices(index, column));
        } else {
            grid.getEditGuard().clearSelection();
        }
    }

    /**
     * Builds the indices of every cell in the clicked cell's column or row, assuming the subgrid
     * stores its cells row by row from its start index. For example, with start 100 and 4 columns,
     * a cell at row 1, column 2 gives column indices 102, 106, 110 for 3 rows, or row indices 104
     * to 107.
     */
    private int[] cellIndices(int index, boolean column) {
        StaggeredGrid g = grid.getMetaGridForSpot(index);
        SubGrid c = g.cellAt(index);
        GridLocation loc = c.getCell(index);
        int row = loc.getRow();
        int col = loc.getCol();
        if (column) {
            int[] indices = new int[c.getRowCount()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = c.getStartIndex() + c.getColCount() * i + col;
            }
            return indices;
        }
        int[] indices = new int[c.getColCount()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = c.getStartIndex() + row * c.getColCount() + i;
        }
        return indices;
    }
}
