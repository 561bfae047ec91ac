/*
 * Records grid edits as entries on the shared UndoRedoManager. Each execute snapshots the grid,
 * takes the grid's pending undo and pushes it under a name. undoOrExecute and record fold a repeat
 * of the same name into one entry built from the last saved snapshot, and fall back to execute
 * otherwise. Each pushed entry is a pair: an undo entry and a redo entry whose getNext return each
 * other. Refreshing either one updates the main view's status and applies the stored GridUndo to
 * the grid.
 */
package com.ixbenia.grid;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.imagene.ui.ImageneGui;

public class GridEditHistory {
    private Grid grid;
    private Grid.GridSnapshot savedState;
    
    public GridEditHistory(Grid grid) {
        this.grid=grid;
    }
    
    public void execute(String name) {
        // Later same-name calls build their merged undo from this snapshot, so it must be taken
        // before a merge can happen.
        savedState=grid.getSnapshot();
        UndoRedoManager.getInstance().push(new GridUndoEdit(grid.takeUndo(),name));
    }
    
    public void undoOrExecute(String name) {
        // Matches by comparing the undo action's Name value with the same "Undo " prefix that
        // getTitle produces.
        if (UndoRedoManager.getInstance().getUndoAction().getValue("Name").equals("Undo "+name)) {
            Grid.GridUndo snapshot=grid.createUndoFrom(savedState);
            // The result is dropped: the undo built from savedState above covers this edit, and
            // taking it clears what the grid had pending.
            grid.takeUndo();
            // savedState is left unchanged, so every further merge in the run still reaches back
            // to the same snapshot.
            UndoRedoManager.getInstance().push(new GridUndoEdit(snapshot,name));
        }
        else {
        execute(name);
        }
    }
    
    /**
     * Like execute, but while the top undo entry carries the same name and nothing was undone
     * since, that entry is replaced by one reaching back to the state before the first edit of
     * the run, so the run undoes in one step.
     */
    public void record(String name) {
        UndoRedoManager manager = UndoRedoManager.getInstance();
        UndoRedoManager.Edit last = manager.getCurrent();
        if (manager.isDirty() && last != null && last.getTitle().equals("Undo "+name)) {
            Grid.GridUndo run=grid.createUndoFrom(savedState);
            grid.takeUndo();
            manager.record(new GridUndoEdit(run,name));
        }
        else {
            execute(name);
        }
    }
    
    /**
     * Undo side of an entry pair. Refreshing it calls redo on the stored state, and refreshing its
     * partner calls undo. Both sides report an always-true model.
     */
    private class GridUndoEdit implements UndoRedoManager.Edit {
        Grid.GridUndo state;
        String label;
        GridUndoEdit(Grid.GridUndo state,String label) {
            this.state=state;
            this.label=label;
        }
        public String getTitle() {
            return "Undo "+label;
        }
        public void refresh() {
            ImageneGui.getInstance().getMainView().updateStatus(label, true);
            state.redo(grid);
        }
        /**
         * Each undo entry creates its own redo partner, which holds the same state and label and
         * points back to this entry.
         */
        private UndoRedoManager.Edit redoEdit = new UndoRedoManager.Edit() {
            public String getTitle() {
                return "Redo "+label;
            }
            public void refresh() {
                ImageneGui.getInstance().getMainView().updateStatus(label,false);
                state.undo(grid);
            }
            public ObservableBoolean getModel() {
                return ObservableBoolean.of(true);
            }
            public UndoRedoManager.Edit getNext() {
                return GridUndoEdit.this;
            }
        };
        public ObservableBoolean getModel() {
            return ObservableBoolean.of(true);
        }
        public UndoRedoManager.Edit getNext() {
            return redoEdit;
        }
    }

    

}
