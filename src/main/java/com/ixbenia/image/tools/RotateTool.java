/*
 * Rotates the selected images of an ImageSet about a pivot that the user places on the canvas,
 * drawn as an orange cross on an overlay layer. A click sets the pivot and enters the pressed
 * mode. A following press with the 0x10 modifier bit set either grabs the cross to move the pivot
 * or starts a rotation, and the release applies it. Arrow keys rotate in small fixed steps, and
 * every rotation passes through rotateBy, which folds consecutive changes into one TransformEdit
 * while the selection and the current undo entry are unchanged.
 */
package com.ixbenia.image.tools;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.void_.tool.BaseTool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**	Tool for rotating an image.
 */
public class RotateTool extends BaseTool {
	
	private static final int MODE_IDLE = 0;
	private static final int MODE_PRESSED = 1;
	private static final int MODE_MOVE_PIVOT = 2;
	private static final int MODE_ROTATE = 4;
	
	private static final Cursor rotateCursor =
		ResourceLoader.instance.createCursor("rotationtest.gif", 
			new Point(16, 16), "Rotate");
			
	private static final Cursor pinCursor =
		ResourceLoader.instance.createCursor("rotationanchorcursor.gif",
			new Point(16, 16), "Pin");
			
	private Point2D pivot;
	private Point2D rotateStart;
	private Point2D lastPoint;
	private ImageSet image;
	private AffineTransform appliedTransform;
	private double startAngle;
	private GeneralPath crossShape;
	private ShapeLayer overlay;
	private AffineViewPort canvas;
	private int mode;
	private TransformEdit undoEdit;

	private ImageneGui gui = ImageneGui.getInstance();
	
	public RotateTool(ImageSet image, AffineViewPort canvas) {
		this.canvas=canvas;
		this.image=image;
		
		// An X made of two diagonals from -6 to 6 on each axis around the origin; the overlay
		// places it at the pivot through setOffset.
		crossShape = new GeneralPath();
		float l=6;
		crossShape.moveTo(l, l);
		crossShape.lineTo(-l, -l);
		crossShape.moveTo(l, -l);
		crossShape.lineTo(-l, l);
		
		overlay=new ShapeLayer(null, Color.orange, false);
		
		mode=MODE_IDLE;
	}
	
	@Override
	public Cursor getCursor() {
		if (mode==MODE_IDLE) {
			return pinCursor;
		} else {
			return rotateCursor;
		}
	}
	
	@Override
	public void activate() {
		canvas.requestFocus();
		if (gui != null && gui.getWizard() != null) {
			gui.getWizard().showAdvice(
				WizardDialog.MODE_SECOND, "Image rotation tool", "Rotate Images"
			);
		}
		mode=MODE_IDLE;
		pivot=null;
		overlay.setShape(null);
		canvas.addPaintable(overlay);
	}
	
	@Override
	public void deactivate() {
		pivot=null;
		mode=MODE_IDLE;
		canvas.removePaintable(overlay);
		canvas.repaint();
	}
	
	@Override
	public void mousePressed(TransformedMouseEvent e) {
		canvas.requestFocus();
		// A press only acts after a click has placed the pivot and when the 0x10 bit is set.
		// startAngle is the angle from the pivot to the press point, which rotateTo later
		// subtracts.
		if ((e.getModifiers() & 0x10) != 0 &&
			 mode==MODE_PRESSED) {
			 
			if (hitsCrossShape(e)) {
				mode=MODE_MOVE_PIVOT;
				lastPoint=e.getTransformedPoint();
			} else {
				mode=MODE_ROTATE;
				rotateStart=e.getTransformedPoint();
				appliedTransform=new AffineTransform();			
				startAngle=Math.atan2(
					rotateStart.getY()-pivot.getY(),
					rotateStart.getX()-pivot.getX()
				);
			}
		}
	}
	
	/**
	 * Tests in screen coordinates: the pivot is mapped through the event's transform, and the
	 * pointer's offset from it must fall inside the cross bounds, a 12 by 12 square, so the grab
	 * area keeps the same size at any zoom.
	 */
	private boolean hitsCrossShape(TransformedMouseEvent e) {
		Point2D ptScr=e.getScreenPoint();
		Point2D crosspt=e.getTransform().transform(pivot, null);
		double x=ptScr.getX()-crosspt.getX();
		double y=ptScr.getY()-crosspt.getY();
		return crossShape.getBounds2D().contains(x, y);
	}
	
	@Override
	public void mouseClicked(TransformedMouseEvent e) {
		int flags=e.getModifiers();

		// Clearing undoEdit here makes the next rotation start a new undo entry instead of merging
		// into the previous one.
		if (mode==MODE_IDLE || (flags & 0x10)==0) {
			mode=MODE_PRESSED;
			undoEdit=null;
			pivot=e.getTransformedPoint();
			lastPoint=e.getTransformedPoint();
			overlay.setOffset(pivot);
			overlay.setShape(crossShape);
			overlay.notifyListeners();
		}
	}
	
	@Override
	public void mouseMoved(TransformedMouseEvent e) {
		if (mode != MODE_IDLE) {
			mode=MODE_PRESSED;
		}
	}
	
	@Override
	public void mouseReleased(TransformedMouseEvent e) {
		if (mode==MODE_ROTATE) {
			rotateTo(e);
		} else if (mode==MODE_MOVE_PIVOT) {
			movePivot(e);
		}
	}
	
	private void movePivot(TransformedMouseEvent e) {
		// Moves the pivot by the pointer's displacement since lastPoint rather than jumping to the
		// pointer, so the grab offset within the cross is kept.
		Point2D p2=e.getTransformedPoint();
		Point2D offset=new Point2D.Double(
				p2.getX()-lastPoint.getX(), p2.getY()-lastPoint.getY());
		pivot=new Point2D.Double(pivot.getX()+offset.getX(), 
															pivot.getY()+offset.getY());
		overlay.setOffset(pivot);
		overlay.notifyListeners();
		lastPoint=p2;
	}
	
	private void rotateTo(TransformedMouseEvent e) {
		Point2D p2=new Point2D.Double(e.getTransformedX(), e.getTransformedY());
		// Example: with the pivot at (0,0), a press at (10,0) gives startAngle 0, and a release at
		// (0,10) gives a = π/2, so the images turn by π/2.
		double a=Math.atan2(p2.getY()-pivot.getY(), p2.getX()-pivot.getX());
		double delta=a-startAngle;
		
		rotateBy(delta);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// Keys only act with a pivot placed and no drag pending. Setting appliedTransform to null
		// makes each step add to the current rotation rather than replace it. π/2880 is one
		// sixteenth of a degree.
		if (mode != MODE_PRESSED) {
			return;
		}
		
		switch(e.getKeyCode()) {
			case KeyEvent.VK_LEFT :
				appliedTransform=null;
				rotateBy(Math.PI/2880);
				break;
			case KeyEvent.VK_RIGHT :
				appliedTransform=null;
				rotateBy(-Math.PI/2880);
				break;
		}
	}
	
	/**
	 * Treats a as the total rotation since the drag started: tx = cur · applied⁻¹ first undoes the
	 * rotation already applied and then applies the new one, premultiplied onto the image
	 * transforms. The undo edit is made before the change, so it holds the old transforms, and
	 * captureState afterwards stores the result for redo.
	 */
	private void rotateBy(double a) {
		if (!isUndoCurrent()) {
			undoEdit = new TransformEdit(
				"Image Rotation", image.getSelectedIndices(), image
			);
			
			UndoRedoManager.getInstance().push(undoEdit);			
		}
		
		if(appliedTransform==null) {
			appliedTransform=new AffineTransform();
		}
		
		AffineTransform cur=AffineTransform.getRotateInstance(a, pivot.getX(),
				pivot.getY());
		try {
			AffineTransform tx=appliedTransform.createInverse();
			tx.preConcatenate(cur);
			image.preConcatTransform(ImageSet.FILTERED_INDICES, tx); // Order is important!
			appliedTransform=cur;
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			e.printStackTrace();
		}

		undoEdit.captureState();
	}
		
	/**
	 * Reuse requires a dirty manager whose current edit is this tool's own and a selection with
	 * the same indices in the same order.
	 */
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
