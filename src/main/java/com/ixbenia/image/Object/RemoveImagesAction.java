/*
 * Removes the ImageSet's selected images after recording them in an undoable command.
 * actionPerformed shows wizard advice when a wizard exists and builds a RemoveImagesCommand from
 * the selected indices. It pushes that command onto the UndoRedoManager and only then calls
 * removeSelectedImages. Undo calls write on each recorded GridImage in selection order, while the
 * paired redo edit calls refresh on them from last to first.
 */
package com.ixbenia.image.Object;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.image.GridImage;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Users select images, then use this Action to remove them from the view.
 */
public class RemoveImagesAction extends BaseAction {
    ImageSet document;

    /**
     * getNext links this command and its redo edit to each other, and both expose the document's
     * flags as their model.
     */
    private static class RemoveImagesCommand implements UndoRedoManager.Edit {
        GridImage[] images;
        ImageSet document;
        ObservableBoolean undoInfo;
        UndoRedoManager.Edit redoCommand;

        RemoveImagesCommand(int[] selectedIndices, ImageSet document) {
            this.document = document;
            // One GridImage per selected index, in the given order: for selection {1, 3},
            // images[0] comes from index 1 and images[1] from index 3. An empty selection leaves
            // an empty array, so undo and redo do nothing.
            this.images = new GridImage[selectedIndices.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = new GridImage(this.document, selectedIndices[i]);
            }
            this.undoInfo = this.document.getFlags();

            redoCommand = new UndoRedoManager.Edit() {
                public String getTitle() {
                    return "Redo Remove Image(s)";
                }

                public void refresh() {
                    // Runs last to first, so with selection {1, 3} the index-3 image is refreshed
                    // before the index-1 image.
                    for (int i = images.length - 1; i >= 0; i--) {
                        images[i].refresh();
                    }
                }

                public ObservableBoolean getModel() {
                    return undoInfo;
                }

                public UndoRedoManager.Edit getNext() {
                    return RemoveImagesCommand.this;
                }
            };
        }

        public String getTitle() {
            return "Undo Remove Images";
        }

        public void refresh() {
            try {
                for (int i = 0; i < images.length; i++) {
                    images[i].write();
                }
            } catch (Throwable e) {
                // Out-of-memory is logged as recoverable and other failures are reported; either
                // way the undo manager's clear2 runs.
                if (e instanceof OutOfMemoryError)
                    ErrorDialog.logRecoverableError("Not enough memory to reload the file(s)", e);
                else ErrorDialog.reportError(e);
                UndoRedoManager.getInstance().clear2();
            }

        }

        public ObservableBoolean getModel() {
            return undoInfo;
        }

        public UndoRedoManager.Edit getNext() {
            return redoCommand;
        }
    }

    public RemoveImagesAction(ImageSet image, Icon icon, Icon disabledIcon) {
        super(ImageActions.removeSelectedImagesLabel, icon);
        // Stored under the DISABLED_ICON key. Taking the name from ImageActions keeps it equal to
        // the ActionMap label.
        putValue("DISABLED_ICON", disabledIcon);
        document = image;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        ImageneGui gui = ImageneGui.getInstance();
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_SECOND, "Remove image tool", ImageActions.removeSelectedImagesLabel);
        }
        int[] selectedIndices = document.getSelectedIndices();
        // The command must be built before removeSelectedImages runs. Its constructor reads the
        // images at the selected indices, and once those images are removed the indices no longer
        // refer to them.
        UndoRedoManager.getInstance().push(new RemoveImagesCommand(selectedIndices, document));
        document.removeSelectedImages();
    }
}
