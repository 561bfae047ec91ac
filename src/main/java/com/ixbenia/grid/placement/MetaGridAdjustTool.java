/*
 * Adjusts a whole metagrid. Spot selection is done by the inherited adjust tool. A listener on the
 * edit guard reacts to each selection change while the tool is active: if the selection is exactly
 * one complete metagrid, it passes the selection and that grid's corner spots to setSelection.
 * Otherwise it passes null for both.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

public class MetaGridAdjustTool extends GridAdjustTool {
    private ImageneGui gui = ImageneGui.getInstance();
    boolean adjusting;
    
    public MetaGridAdjustTool(Grid grid, AffineViewPort viewPort) {
        super(grid, viewPort, new SpotSelectTool(grid));
        adjusting = false;
        
        // Add a selection listener.
        getModel().getEditGuard().addListener(new CellEventListener() {
            public void onCellEvent(CellEvent event) {
                // The listener is registered once and stays on the edit guard, so this flag keeps
                // it inert while the tool is inactive.
                if (!adjusting) return;
                int[] indexes = getModel().getEditGuard().getIndices(); 
                StaggeredGrid g = metaGridFor(getModel(), indexes);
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
        return "Adjust MetaGrid";
    }

    @Override
    public void activate() {
        adjusting = true;
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Metagrid adjustment tool", "Adjust Metagrid");
        }
        super.activate();
    }

    @Override
    public void deactivate() {
        adjusting = false;
        super.deactivate();
    }

    /**
     * Finds the metagrid of the first selected spot. That grid is returned only if the selection
     * has exactly its well count and is one contiguous run starting at the first index. An empty
     * selection gives null.
     */
    private static StaggeredGrid metaGridFor(Grid grid, int[] indexes) {
        if (indexes.length == 0) {
            return null;
        }
        StaggeredGrid g = grid.getMetaGridForSpot(indexes[0]);
        // check number of indexes and correct start and end cells.
        if (!(indexes.length == g.getWellCount() &&
                indexes[indexes.length - 1] == indexes[0] + g.getWellCount() - 1)) {
            return null;
        }
        return g;
    }

    /**
     * Returns the grid's corner spots. A single well gives one index, and a single line gives its
     * two ends. Otherwise it gives four: the first spot, the end of the first row, the last spot,
     * and the start of the last row. The layout is subgrid blocks of rows times cols spots,
     * ordered block row by block row. For example, with base 0, 2 rows, 3 cols and 2 by 2 blocks,
     * the first-row end is 6+2=8 and the last-row start is 12+3=15.
     */
    private static int[] indexesOf(StaggeredGrid g) {
        if (g.getRows() == 1 && g.getCols() == 1 &&
         g.getMetaRows() == 1 && g.getMetaCols() == 1) {
            return new int[] {g.getBaseOffset()};
        } else if (g.getRows() == 1 && g.getMetaRows() == 1 ||
                   g.getCols() == 1 && g.getMetaCols() == 1) {
            return new int[] {
                g.getBaseOffset(),
                g.getBaseOffset() + g.getWellCount() - 1
            };
        }
        return new int[] {
            g.getBaseOffset(),
            g.getBaseOffset() + (g.getMetaCols() - 1)*g.getRows()*g.getCols() +
                                g.getCols() - 1,
            g.getBaseOffset() + g.getWellCount() - 1,
            g.getBaseOffset() +
              (g.getMetaRows() - 1)*g.getMetaCols()*g.getRows()*g.getCols() +
              (g.getRows() - 1)*g.getCols()
        };
    }
}
