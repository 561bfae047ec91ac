/*
 * Records the transforms of a fixed list of images in an ImageSet for undo, paired with an inner
 * redo edit. The constructor copies each image's current transform as the undo state, and
 * captureState, called after each change, refreshes the redo state. refresh on the outer edit
 * restores the undo transforms and refresh on the inner edit restores the redo ones, while getNext
 * links each edit to the other. Both edits share the set's flags as their model.
 */
package com.ixbenia.image.tools;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.swing.UndoRedoManager.Edit;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;

import java.awt.geom.AffineTransform;

public class TransformEdit implements Edit {
	private AffineTransform[] undoTransforms;
	private AffineTransform[] redoTransforms;
	private int[] imageIds;
	private ImageSet image;
	private String label;
	private Edit redo;
	
	public TransformEdit(final String title, int[] imageIds, ImageSet image) {
		// Cloning keeps later changes to the caller's array from altering the recorded ids.
		this.imageIds=imageIds.clone();
		this.image=image;
		this.label = "Undo " + title;

		undoTransforms = new AffineTransform[this.imageIds.length];
		redoTransforms = new AffineTransform[this.imageIds.length];

		for (int i = 0; i < this.imageIds.length; i++) {
			BaseRasterWarp img = this.image.getImage(this.imageIds[i]);
			undoTransforms[i] = new AffineTransform(img.getTransform());
			redoTransforms[i] = new AffineTransform(img.getTransform());
		}

		redo = new Edit() {
			String redoLabel = "Redo " + title;
			public String getTitle() { return redoLabel; }
			public void refresh() {
				for (int i = 0; i < TransformEdit.this.imageIds.length; i++) {
					TransformEdit.this.image.applyTransform(TransformEdit.this.imageIds[i], 
						new AffineTransform(redoTransforms[i]));
				}
			}
			public ObservableBoolean getModel() { return TransformEdit.this.getModel(); }
			public Edit getNext() { return TransformEdit.this; }
		};
	}

	public String getTitle() {
		return label;
	}
	
	public void captureState() {
		for (int i = 0; i < imageIds.length; i++) {
			BaseRasterWarp img = image.getImage(imageIds[i]);
			redoTransforms[i] = new AffineTransform(img.getTransform());
		}
	}

	public int[] getImageIds() { return imageIds; 	}
	
	public void refresh() {
		for (int i = 0; i < imageIds.length; i++) {
			// Fresh copies are applied so that the stored transforms are never handed out, and
			// undo can run again after a redo.
			image.applyTransform(imageIds[i], 
				new AffineTransform(undoTransforms[i]));
		}
	}

	public ObservableBoolean getModel() {
		return image.getFlags();
	}

	public Edit getNext() {
		return redo;
	}
}
