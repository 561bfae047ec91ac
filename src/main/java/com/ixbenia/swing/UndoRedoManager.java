/*
 * Keeps an ordered list of Edit commands and a cursor index at the last applied one, which is -1
 * when there is none. Two Swing actions take their name, description and enabled state from the
 * command at the cursor (undo) and from the getNext of the one after it (redo). push drops every
 * command after the cursor before appending. record instead replaces the newest command when it
 * has the same title and no undo or redo has run since the last push. Each action listens to its
 * target's observable boolean, and updateActions moves that listener to the new target.
 */
package com.ixbenia.swing;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.util.ViewController;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Implements the Undo/Redo model.
 *
 * WARNING: the command list must contain ONLY Edit objects
 * or end with ClassCastExceptions.
 */

public class UndoRedoManager {

    public interface Edit extends ViewController {
        /** Return the edit following this edit, null else.
         */
        Edit getNext();
    }

    private static UndoRedoManager instance;

    public static UndoRedoManager getInstance() {
        try {
            // If construction fails, the error is printed and null is returned, leaving instance
            // unset so the next call tries again.
            if (instance == null)
                instance = new UndoRedoManager();
            return instance;
        }
        catch(Throwable err) {
            err.printStackTrace();
            return null;
        }
    }

    private List commands;
    private int index;
    private UndoAction undoAction;
    private RedoAction redoAction;
    private boolean dirty = false;

    public UndoRedoManager() {
        this.index = -1;
        this.commands = new ArrayList();
        this.undoAction = new UndoAction();
        this.redoAction = new RedoAction();
        // The list is empty, so both actions start disabled under their plain names.
        updateActions();
    }

    public void push(Edit command) {
        this.index++;
        // For example, with [A, B, C] and index 0 after two undos, pushing D sets index 1, removes
        // B and C, and leaves [A, D].
        commands.subList(index, commands.size()).clear();
        commands.add(command);
        dirty = true;
        updateActions();
    }

    public void record(Edit ord) {
        // Merging needs the cursor on the newest command and dirty still set, so a record after
        // any undo or redo always pushes.
        if (isDirty() && index >=0 && (index + 1 == commands.size()) && //the last operation
                ord.getTitle().equals(getCommand(index).getTitle())) {   //the same operation
            commands.set(index, ord); // replace the last operation with the new one
            updateActions();
        }
        else
            push(ord);
    }

    private void updateActions() {
      undoAction.updateState();
      redoAction.updateState();
    }

    public Action getUndoAction() {
        return undoAction;
    }

    public Action getRedoAction() {
        return redoAction;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Empties the history and the cursor but leaves dirty as it is. A following record still
     * pushes, because index is -1.
     */
    public void clear2() {
        index = -1;
        commands.clear();
        updateActions();
    }

    public void reset() {
        // Only forgets the shared instance; any existing holder keeps using the old manager and
        // its actions.
        instance = null;
    }

    private class UndoAction extends UndoRedoAction {

        private UndoAction() {
            super("UnDo", "UnDo");
        }

        protected void perform() {
            index--;
        }

        protected ViewController target() {
            if (index >= 0)
                return getCommand(index);
            else
                return null;
        }
    }

    private class RedoAction extends UndoRedoAction {
        private RedoAction() {
            super("ReDo", "ReDo");
        }

        protected void perform() {
            index++;
        }

        protected ViewController target() {
            // Redo targets the Edit returned by the next command's getNext, not that command
            // itself. A null getNext disables Redo just as an empty redo list does.
            if (index+1 < commands.size())
                return getCommand(index+1).getNext();
            else
                return null;
        }
    }


    private abstract class UndoRedoAction extends AbstractAction {

        private String name;

        private ViewController command;
        private String description;
        private ObservableBoolean.BooleanListener listener = new ObservableBoolean.BooleanListener() {
            public void valueChanged(ObservableBoolean property) {
                // command is the target chosen by the latest updateState, so the enabled state
                // follows that target's boolean.
                setEnabled(command.getModel().getValue());
            }
        };

        private UndoRedoAction(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public void actionPerformed(ActionEvent e) {
          // The cursor only moves after refresh is called on the target. Clearing dirty stops the
          // next record from merging.
          dirty = false;
          //Tell target window to update so if new subwindows have been created,
          //they are available for highlighting.
          command.refresh();

          perform();
          updateActions();
        }

        protected abstract void perform();

        protected abstract ViewController target();

        void updateState() {
          // The listener is detached before the target changes so that the old target's boolean
          // can no longer toggle this action.
          if (command != null)
            command.getModel().removeListener(listener);

          command = target();
          if (command != null) {
            putValue(Action.NAME, command.getTitle());
            command.getModel().addListener(listener);
            setEnabled(command.getModel().getValue());
            description = name + " " + command.getTitle();
            putValue(Action.LONG_DESCRIPTION, description);
          }
          else {
            setEnabled(false);
            putValue(Action.NAME, name);
            description = name;
            putValue(Action.LONG_DESCRIPTION, description);
          }
        }
    }

    private Edit getCommand(int i) {
        // Out-of-range indexes give null instead of throwing, which lets callers pass -1 or
        // index+1 without checks.
        if (0<=i && i<commands.size())
            return (Edit)commands.get(i);
        else
            return null;
    }

    public Edit getCurrent() {
        return getCommand(index);
    }

    /**
     * Returns the same Edit that the redo action targets.
     */
    public Edit getNextCommand() {
        Edit command = getCommand(index+1);
        if (command != null) return command.getNext();
        else return null;
   }
}
