/*
 * Adjusts a single subgrid, with the selection made by a subgrid-selection tool. While active, a
 * listener on the edit guard checks each selection change. If the selection is exactly one whole
 * subgrid, it passes the selection and that subgrid's corner spots to setSelection. Otherwise it
 * passes null for both.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

public class SubGridAdjustTool extends GridAdjustTool {
    boolean adjusting;
    private ImageneGui gui = ImageneGui.getInstance();
    
    public SubGridAdjustTool(final Grid grid, AffineViewPort viewPort) {
        super(grid, viewPort, new SubGridSelectTool(grid));
        adjusting = false;
        
        // Add a selection listener.
        grid.getEditGuard().addListener(new CellEventListener() {
            public void onCellEvent(CellEvent event) {
                // The listener stays registered after deactivation, so this flag is what stops it
                // from acting while another tool is in use.
                if (!adjusting) return;
                int[] indexes = grid.getEditGuard().getIndices();
                SubGrid g = subGridFor(grid, indexes);
                if (g == null) {
                    setSelection(null, null);
                } else {
                    setSelection(indexes, indexesOf(g));
                }
            }
        });
    }


    @Override
    protected String getLabel() {
        return "Adjust SubGrid";
    }

    @Override
    public void activate() {
        adjusting = true;
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Subgrid adjustment tool", "Adjust Subgrid");
        }
        super.activate();
    }

    @Override
    public void deactivate() {
        adjusting = false;
        super.deactivate();
    }

    /**
     * Takes the subgrid holding the first selected spot. That subgrid is returned only if the
     * selection count equals rows times columns and the last index ends the contiguous run from
     * the first. An empty selection returns null.
     */
    private static SubGrid subGridFor(Grid grid, int[] indexes) {
        if (indexes.length == 0) {
            return null;
        }
        SubGrid g = grid.getSpotCell(indexes[0]);
        // check number of indexes and correct start and end cells.
        if (!(indexes.length == g.getRowCount()*g.getColCount() &&
              indexes[indexes.length - 1] ==
                indexes[0] + g.getRowCount()*g.getColCount() - 1)) {
            return null;
        }
        return g;
    }

    /**
     * Corner spots for a row-by-row subgrid. A single cell gives one index, and a single row or
     * column gives its two ends. Otherwise it gives the first cell, the end of the first row, the
     * last cell, and the start of the last row. For example, with start 100, 3 rows and 4 columns,
     * that is 100, 103, 111 and 108.
     */
    private static int[] indexesOf(SubGrid g) {
        if (g.getRowCount() == 1 && g.getColCount() == 1) {
            return new int[] {g.getStartIndex()};
        } else if (g.getRowCount() == 1 || g.getColCount() == 1) {
            return new int[] {g.getStartIndex(), g.getStartIndex() + g.getSize() - 1};
        }
        return new int[] {
            g.getStartIndex(),
            g.getStartIndex() + g.getColCount() - 1,
            g.getStartIndex() + g.getRowCount()*g.getColCount() - 1,
            g.getStartIndex() + (g.getRowCount() - 1)*g.getColCount()
        };
    }
}
