/*
 * Aligns every image after the first to image 0 and records the images for undo and redo.
 * actionPerformed builds a GridImage for each index 1..n-1 just before transforming it. It pushes
 * that array onto a static stack and also gives it to an AlignImagesCommand on the
 * UndoRedoManager. Undo pops the top array and calls applySettings on each entry. The paired redo
 * edit realigns the images and pushes a fresh array back onto the same stack.
 */
package com.ixbenia.image.Object;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.image.GridImage;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.alignment.ImageAligner;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.util.Stack;

/**
 * Action that aligns images 1..n with image 0.
 */
public class AutoAlignImagesAction extends BaseAction {

    private ImageSet document;
    /**
     * Raw Stack of GridImage arrays. Because it is static, every action and command shares it, and
     * undo takes whichever array is on top.
     */
    private static Stack undoStack = new Stack();

    public AutoAlignImagesAction(ImageSet s) {
        super("Auto align images", ResourceLoader.instance.getIcon("autoAlignImg.gif"));
        document = s;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // There is one slot per image except reference image 0: with 3 images the length is 2, and
        // slot i-1 holds image i. With a single image the loop never runs, yet an empty array is
        // still pushed.
        GridImage[] oldImages = new GridImage[document.size() - 1];

        for (int i = 1; i < document.size(); i++) {
            // Built before applyTransform changes image i.
            oldImages[i - 1] = new GridImage(document, i);
            document.applyTransform(i, ImageAligner.alignImages(document.getImage(0), document.getImage(i)));
        }
        undoStack.push(oldImages);

        // The wizard step advances only when the GUI singleton and its wizard both exist.
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
            ImageneGui.getInstance().getWizard().setStep(WizardDialog.STEP_IMAGE_ALIGN);
        }
        UndoRedoManager.getInstance().push(new AlignImagesCommand(oldImages, document));
    }


    /**
     * Undo half of a pair: getNext returns the redo edit, whose getNext returns this command, and
     * both report the document's flags as their model.
     */
    private static class AlignImagesCommand implements UndoRedoManager.Edit {
        ImageSet document;
        GridImage[] images;
        ObservableBoolean undoInfo;
        UndoRedoManager.Edit redoCommand;

        AlignImagesCommand(GridImage[] images, ImageSet document) {
            this.document = document;
            this.images = images;
            undoInfo = this.document.getFlags();

            redoCommand = new UndoRedoManager.Edit() {

                public String getTitle() {
                    return "Redo Align Image";
                }

                public void refresh() {
                    System.out.println("Redo.invoke");
                    try {
                        for (int i = 1; i < AlignImagesCommand.this.document.size(); i++) {
                            AlignImagesCommand.this.images[i - 1] = new GridImage(AlignImagesCommand.this.document, i);
                            AlignImagesCommand.this.document.applyTransform(i,
                                    ImageAligner.alignImages(AlignImagesCommand.this.document.getImage(0),
                                            AlignImagesCommand.this.document.getImage(i)));
                        }

                        // Pushed back so the next undo can pop it.
                        undoStack.push(AlignImagesCommand.this.images);

                    } catch (Throwable e) {
                        // Out-of-memory is logged as recoverable and anything else is reported;
                        // either way clear2 is called on the undo manager.
                        if (e instanceof OutOfMemoryError)
                            ErrorDialog.logRecoverableError("Not enough memory to realign the image(s)", e);
                        else ErrorDialog.reportError(e);
                        UndoRedoManager.getInstance().clear2();
                    }
                }

                public ObservableBoolean getModel() {
                    return undoInfo;
                }

                public UndoRedoManager.Edit getNext() {
                    return AlignImagesCommand.this;
                }
            };
        }

        public String getTitle() {
            return "Undo Align Images";
        }

        public void refresh() {
            System.out.println("Undo.invoke");
            // Pops outside the try, so the array leaves the shared stack even if applying it then
            // fails.
            images = (GridImage[]) undoStack.pop();
            try {
                for (int i = 0; i < images.length; i++) {
                    images[i].applySettings();

                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError)
                    ErrorDialog.logRecoverableError("Not enough memory to undo align image(s)", e);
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
}
