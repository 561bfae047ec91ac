/*
 * Lets the user place a staggered meta grid by marking two or four points on the canvas. Mouse
 * events reach the QuadPointTool base only once a meta grid is chosen, either through startPlacing
 * or by dragging on a spot whose meta grid is 1x1. When the base reports completion, onComplete
 * resizes the meta grid to rows x cols and maps each cell's (column, row) position through a curve
 * or homography onto the marked points. It then stores shifted copies of the original data into
 * every cell. The Overlay layer draws the marked points while placing, and onComplete resets all
 * placement state before firing the completion action.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.util.ErrorDialog;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.math.CurveException;
import com.ixbenia.math.HomographyTransform;
import com.ixbenia.math.QuadraticCurve;
import com.ixbenia.math.Transform;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.void_.tool.Tool;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.chart.Layer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

import javax.swing.Action;

/**
 * Place a selected region as a MetaGrid.  Draw a shape
 * by dragging the mouse on the canvas.
 */
public class MetaGridPlaceTool extends QuadPointTool implements Tool {

	/**
	 * Fired at the end of every onComplete, whether placement succeeded or failed.
	 */
	Action completion;

	AffineViewPort view;

	public MetaGridPlaceTool(Grid grid, AffineViewPort view, Action completion) {
		this.grid = grid;
		overlay = new Overlay();
		this.completion = completion;
		this.view = view;
	}

	/**
	 * Meta grid being placed; while null, every mouse handler except mouseDragged returns without
	 * forwarding the event.
	 */
	StaggeredGrid metaGrid;

	Grid grid;

	/**
	 * Drag start in transformed coordinates; onComplete shifts each cell's data by its target
	 * point minus this origin.
	 */
	double originX;

	double originY;

	/**
	 * Target size passed to resizeMetaGrid and used as the far corner coordinates of the
	 * transform.
	 */
	int rows;
	int cols;

	Overlay overlay;

	/**
	 * Puts the edit guard in block mode, drops any chosen meta grid and clears the base's points,
	 * so a 1x8 size collects 2 points and 3x4 collects 4.
	 */
	public void setSize(int rows, int cols) {
		grid.getEditGuard().setBlockMode();
		metaGrid = null;
		super.reset();
		this.rows = rows;
		this.cols = cols;
		// a single row or column is placed from two end points, otherwise from four corners
		if (this.rows == 1 || this.cols == 1)
			capacity = 2;
		else {
			capacity = 4;
		}
	}

	/**
	 * metaGrid must be assigned after setSize, because setSize sets it back to null.
	 */
	public void startPlacing(StaggeredGrid meta, int rows, int cols) {
		setSize(rows, cols);
		grid.getEditGuard().selectBlock(meta);
		metaGrid = meta;

	}

	public void activate() {
		view.addPaintable(overlay);
	}

	public void deactivate() {
		view.removePaintable(overlay);
	}

	public Cursor getCursor() {

		return Cursor.getDefaultCursor();
	}

	@Override
	public void mousePressed(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;
		super.mousePressed(event);
	}

	@Override
	public void mouseReleased(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;

		super.mouseReleased(event);
	}

	@Override
	public void mouseClicked(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;

		super.mouseClicked(event);
	}

	@Override
	public void mouseEntered(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;

		super.mouseEntered(event);
	}

	@Override
	public void mouseExited(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;

		super.mouseExited(event);
	}

	@Override
	public void mouseDragged(TransformedMouseEvent event) {
		// With nothing chosen, dragging picks the meta grid under the pointer, but only a 1x1 one
		// is accepted; the origin is recorded either way.
		if (metaGrid == null) {
			StaggeredGrid meta = grid.getMetaGridForSpot(grid.indexAt(event.getTransformedX(), event.getTransformedY()));
			if (meta.metaRows == 1 && meta.metaCols == 1) {
				metaGrid = meta;
				grid.getEditGuard().selectBlock(metaGrid);
			}
			originX = event.getTransformedX();
			originY = event.getTransformedY();
		}
		if (metaGrid == null)
			return;

		// When the base holds no points yet, the origin restarts at the current position.
		if (count == 0) {
			originX = event.getTransformedX();
			originY = event.getTransformedY();
		}
		super.mouseDragged(event);
	}

	@Override
	public void mouseMoved(TransformedMouseEvent event) {
		if (metaGrid == null)
			return;

		super.mouseMoved(event);
	}

	/**
	 * Tells the overlay's host, if one is registered, whenever the base's points change.
	 */
	@Override
	protected void onPointsChanged() {
		overlay.unregister();
	}

	@Override
	protected void onComplete() {

		// Listeners are held off while cells are rewritten; the returned status is handed back to
		// resumeEvents in finally.
		int status = grid.suspendEvents();
		// Read before resizing; every new cell gets its own shifted copies of these arrays but
		// shares the same weight array.
		double[] lx = metaGrid.getLeftData();
		double[] ty = metaGrid.getRightData();
		double[] w = metaGrid.getWeights();
		StaggeredGrid newGrid = grid.resizeMetaGrid(metaGrid, rows, cols);
		try {

			// maps a cell's (column, row) position onto the drawn points
			Transform t;
			// With four points, corners (0,0), (cols-1,0), (cols-1,rows-1), (0,rows-1) map to
			// points 0 to 3 in order, so for 3x4 the cell at column 3, row 2 lands on xs[2],
			// ys[2].
			if (capacity == 2) {
				t = new QuadraticCurve(new double[] { 0, cols - 1 }, new double[] { 0, rows - 1 }, new double[] { xs[0], xs[1] }, new double[] { ys[0], ys[1] });

			} else {
				t = new HomographyTransform(new double[] { 0, cols - 1, cols - 1, 0 }, new double[] { 0, 0, rows - 1, rows - 1 }, xs, ys);
			}

			// One-element arrays because the transform works on arrays of coordinates.
			double[] x = new double[1];
			double[] y = new double[1];
			double[] xx = new double[1];
			double[] yy = new double[1];

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					SubGrid sub = newGrid.getCell(r, c);
					x[0] = c;
					y[0] = r;
					t.transform(x, y, xx, yy);
					double dx = xx[0] - originX;
					double dy = yy[0] - originY;
					sub.storeXYZ(shiftArray(lx, dx), shiftArray(ty, dy), w);

				}
			}

			grid.getEditGuard().selectBlock(newGrid);
			grid.getSavedState().execute("Place MetaGrid");
			// The wizard is advanced only when both the GUI instance and its wizard exist.
			if (ImageneGui.getInstance() != null) {
				if (ImageneGui.getInstance().getWizard() != null) {
					ImageneGui.getInstance().getWizard().setStep(WizardDialog.STEP_METAGRID_CREATED);
				}
			}

		} catch (CurveException e) {
			// A CurveException from building or applying the transform hides the wizard and
			// reports a bad placement instead.
			if (ImageneGui.getInstance() != null) {
				if (ImageneGui.getInstance().getWizard() != null) {
					ImageneGui.getInstance().getWizard().hide();
				}
			}
			ErrorDialog.showErrorMessage("Bad grid placement.");
		} finally {
			// Runs on success and failure alike: events resume, points and metaGrid are cleared,
			// and the completion action is fired.
			grid.resumeEvents(status);
			reset();
			metaGrid = null;
			completion.actionPerformed(new ActionEvent(view, 12345, "No Idea"));
		}

	}

	/**
	 * Returns a new array with dx added to each entry, leaving the input unchanged so it can be
	 * reused for every cell.
	 */
	private double[] shiftArray(double[] lx, double dx) {
		double[] y = new double[lx.length];
		for (int i = 0; i < lx.length; i++) {
			y[i] = lx[i] + dx;
		}
		return y;
	}

	public void keyPressed(KeyEvent event) {
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Layer that draws the marked points as a closed orange outline in screen coordinates.
	 */
	private class Overlay implements Layer {

		ToggleListener host;
		int[] x = new int[4];
		int[] y = new int[4];
		double[] matrix = new double[6];

		private Rectangle2D.Double r = new Rectangle2D.Double(0, 0, 1, 1);

		public Overlay() {
		}

		public void unregister() {
			if (host != null) {
				host.onToggle(new ToggleEvent(this, false));
			}
		}

		public void draw(Graphics2D g, AffineTransform tx, Rectangle clip, ImageObserver obs) throws NoninvertibleTransformException {
			if (count == 0) {
				return;
			}
			// Applies the view transform by hand from [m00, m10, m01, m11, m02, m12]; with scale 2
			// and shift 10, point (3,4) becomes (16,18).
			tx.getMatrix(matrix);

			for (int i = 0; i <= count; i++) {

				this.x[i] = (int) (xs[i] * matrix[0] + ys[i] * matrix[2] + matrix[4]);
				this.y[i] = (int) (xs[i] * matrix[1] + ys[i] * matrix[3] + matrix[5]);
			}
			Color oldC = g.getColor();
			g.setColor(Color.orange);

			for (int i = 0; i < count; i++) {
				g.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
			}
			// Closing edge from the last point back to the first.
			g.drawLine(x[count], y[count], x[0], y[0]);
			g.setColor(oldC);
		}

		/**
		 * Holds a single host: adding replaces it, and removing clears it whatever listener is
		 * passed.
		 */
		public void addListener(ToggleListener listener) {
			this.host = listener;
		}

		public void removeListener(ToggleListener listener) {
			this.host = null;
		}

		/**
		 * Fixed unit rectangle that does not follow the drawn points.
		 */
		public Rectangle2D getBounds() {
			return r;
		}
	}
}
