/*
 * Moves the selected images of an ImageSet by dragging or with the arrow keys. A press records the
 * start point, and the release shifts the images by the distance to the release point. Each arrow
 * key nudges them by one step scaled to the canvas. Every move passes through translate, which
 * reuses the current TransformEdit on the shared UndoRedoManager while the selection is unchanged,
 * so a run of moves undoes in one step.
 */
package com.ixbenia.image.tools;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.void_.tool.BaseTool;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/** 
 * Tool to move the selected images
 */
public class TranslateTool extends BaseTool {

	private static final	  
	Cursor panCursor = ResourceLoader.instance.createCursor(
			"pancursor.gif", new Point(16, 16), "Translate");

	private Point2D lastPoint;
	
	private ImageSet image;
	
	private AffineViewPort canvas;
	
	private TransformEdit undoEdit;
	
	private ImageneGui gui = ImageneGui.getInstance();
	
	public TranslateTool(ImageSet image, AffineViewPort canvas) {
		this.canvas=canvas;
		this.image=image;
	}
	
	@Override
	public void mousePressed(TransformedMouseEvent e) {
		canvas.requestFocus();
		
		lastPoint = new Point2D.Double(e.getTransformedX(), e.getTransformedY());
	}
	
	@Override
	public void mouseReleased(TransformedMouseEvent e) {
		// Relies on mousePressed having set lastPoint. The delta is taken in transformed
		// coordinates: for example, a press at (2,3) and a release at (5,1) move the images by
		// (3,-2).
		translate(e.getTransformedX()-lastPoint.getX(), e.getTransformedY()-lastPoint.getY());
		lastPoint = new Point2D.Double(e.getTransformedX(), e.getTransformedY());
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT :
				nudge(-1, 0);
				break;
			case KeyEvent.VK_RIGHT :
				nudge(1, 0);
				break;
			case KeyEvent.VK_UP :
				nudge(0, -1);
				break;
			case KeyEvent.VK_DOWN :
				nudge(0, 1);
				break;
		}
	}
	
	@Override
	public void activate() {
		canvas.requestFocus();
		if (gui != null && gui.getWizard() != null) {
			gui.getWizard().showAdvice(
				WizardDialog.MODE_SECOND, "Image translation tool", "Translate Images"
			);
		}
	}
	
	@Override
	public Cursor getCursor() { return panCursor; }
	
	private void nudge(int x, int y) {
		// The unit step is multiplied by the canvas scale, so with a scale of 0.5 a right arrow
		// moves the images by (0.5, 0).
		double scl = canvas.getScale();
		translate(scl*x, scl*y);
	}
	
	private void translate(double x, double y) {
		// The edit is created before the change so that it holds the old transforms, and
		// captureState afterwards stores the moved ones for redo.
		if (!isUndoCurrent()) {
			undoEdit = new TransformEdit(
				"Image Translation", image.getSelectedIndices(), image
			);
			
			UndoRedoManager.getInstance().push(undoEdit);
		}

		AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
		image.preConcatTransform(ImageSet.FILTERED_INDICES, tx);
		
		undoEdit.captureState();
	}
		
	private boolean isUndoCurrent() {
		UndoRedoManager u=UndoRedoManager.getInstance();
		
		if (
			u.isDirty() && undoEdit != null && 
			undoEdit==u.getCurrent() && matchesImageIds()
		) {
			return true;
		}
		
		return false;
	}
	
	private boolean matchesImageIds() {
		int[] a=undoEdit.getImageIds();
		int[] b=image.getSelectedIndices();
		if (a.length != b.length) {
			return false;
		}
		for (int i=0; i<a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

}
