/*
 * Lets the user move a selected set of grid points as one outline, either by dragging it or by
 * nudging it with the arrow keys, and passes presses outside the outline on to a delegate
 * listener. setSelection reads the points' coordinates from the grid and copies the outline. After
 * that, mousePressed chooses between dragging and delegating, mouseDragged shifts the outline and
 * the coordinates together and writes them back to the grid, and mouseReleased or nudge posts the
 * change to the grid's saved state. Within one selection, the first posted edit uses execute and
 * later ones use record. Subclasses supply the action name.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;

import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public  abstract class AbstractShapeTool extends BaseTool {
  private Grid grid;
  private AffineViewPort canvas;
  /**
   * The two-argument constructor leaves this unset, so setDelegate must be called before any event
   * takes a path that reaches the delegate.
   */
  private PlotMouseListener delegate;
  private ShapeLayer shapeHolder;
  private GeneralPath shape;
  private double lastX, lastY;
  private double[] xCoords, yCoords;
  private int[] indices;
  /**
   * IDLE sends events to the delegate, READY holds a selection that arrow keys can nudge, and
   * DRAGGING makes pointer motion move the outline.
   */
  private int state=IDLE;

  private static final int IDLE=0;
  private static final int READY=1;
  private static final int DRAGGING=2;

  /**
   * Set by every translate and cleared only when a new selection is set.
   */
  private boolean dirty;
  /**
   * Chooses execute for the first posted edit of a selection and record for every later one.
   */
  private boolean firstEdit;


  public AbstractShapeTool(Grid grid, AffineViewPort canvas, PlotMouseListener delegate) {
    this.grid = grid;
    this.canvas = canvas;
    this.delegate = delegate;
    shapeHolder = new ShapeLayer();
  }

  public AbstractShapeTool(Grid grid, AffineViewPort canvas) {
    this.grid = grid;
    this.canvas = canvas;
    shapeHolder = new ShapeLayer();
  }


  protected void setDelegate(PlotMouseListener delegate) {
    this.delegate = delegate;
  }

  protected void setSelection(int[] indices, Shape shape) {
    firstEdit = true;
    dirty = false;
    // An empty or null selection clears the outline and returns to IDLE without touching the
    // coordinate arrays.
    if (indices == null || indices.length == 0) {
      this.shape = null;
      shapeHolder.setShape(null);
      shapeHolder.notifyListeners();
      this.state = IDLE;
      return;
    }

    // The state is DRAGGING so the first mouseReleased posts any pending edit and then drops to
    // READY.
    this.state = DRAGGING;
    this.indices = indices;
    // These arrays run parallel to indices and are shifted in place by translate.
    this.xCoords = grid.toCoordinates(indices);
    this.yCoords = grid.toCoordinatesAlt(indices);

    // Copying the outline keeps the in-place transforms in translate off the caller's Shape.
    this.shape = new GeneralPath(shape);
    shapeHolder.setShape(this.shape);
    shapeHolder.notifyListeners();
  }


  @Override
  public  void activate() {
    canvas.addPaintable(shapeHolder);
    state = IDLE;
  }

  @Override
  public void deactivate() {
    canvas.removePaintable(shapeHolder);
    shapeHolder.setShape(null);
    // Also drops the grid's edit-guard selection, so reactivating starts with nothing selected.
    grid.getEditGuard().clearSelection();
  }

  @Override
  public void mousePressed(TransformedMouseEvent event) {
    canvas.requestFocus();

    // A press outside the current shape drops the selection
    if (state != IDLE) {
      Point2D.Double point = new Point2D.Double(event.getTransformedX(), event.getTransformedY());
      if (shape.contains(point)) {
        state = DRAGGING;
      }
      else {
        shapeHolder.setShape(null);
        state = IDLE;
      }
    }

    // Recorded on every press so that the first drag delta is measured from the press point.
    lastX = event.getTransformedX();
    lastY = event.getTransformedY();

    if (state == IDLE) {
      delegate.mousePressed(event);
    }
  }


  protected abstract String getActionName();

  /**
   * Does nothing until a translate has set dirty, so a click with no movement posts nothing for a
   * fresh selection.
   */
  private void postEdit() {
    if (!dirty) {
      return;
    }

    if (firstEdit) {
      grid.getSavedState().execute(getActionName());
      firstEdit = false;
    }
    else {
      grid.getSavedState().record(getActionName());
    }
  }


  @Override
  public  void mouseReleased(TransformedMouseEvent event) {
    lastX = event.getTransformedX();
    lastY = event.getTransformedY();

    if (state == DRAGGING) {
      postEdit();
    }

    // If handling the delegate's release changed the state, for example through setSelection, the
    // tool becomes READY so that the arrow keys act on the new selection.
    if (state == IDLE) {
      delegate.mouseReleased(event);
      if (state != IDLE) {
        state = READY;
      }
    }
    else {
      state = READY;
    }
  }

  @Override
  public  void mouseDragged(TransformedMouseEvent event) {
    if (state == DRAGGING) {
      // Moves by the change since the last event. For example, going from (10,10) to (13,8) shifts
      // the outline and every point by (3,-2).
      translate(event.getTransformedX() - lastX, event.getTransformedY() - lastY);
      lastX = event.getTransformedX();
      lastY = event.getTransformedY();
    }
    else {
      lastX = event.getTransformedX();
      lastY = event.getTransformedY();
      delegate.mouseDragged(event);
    }
  }

  @Override
  public void mouseExited(TransformedMouseEvent event) {
    lastX = event.getTransformedX();
    lastY = event.getTransformedY();
    delegate.mouseExited(event);
  }

  private void translate(double dx, double dy){
    dirty = true;
    shape.transform(AffineTransform.getTranslateInstance(dx,dy));
    offsetCoords(dx, xCoords);
    offsetCoords(dy, yCoords);

    grid.setPositions(indices, xCoords, yCoords);

  }

  @Override
  public  void keyPressed(KeyEvent event) {
    // Keys are ignored unless a selection is held and no drag is in progress.
    if( state != READY ) {
      System.out.println("state:" + state );
      return;
    }

    switch( event.getKeyCode() ) {
      case KeyEvent.VK_DOWN:
        nudge( 0, 1 );
        return;

      case KeyEvent.VK_RIGHT:
        nudge( 1, 0 );
        return;

      case KeyEvent.VK_LEFT:
        nudge( -1, 0 );
        return;

      case KeyEvent.VK_UP:
        nudge( 0, -1 );
        return;
    }
  }

  /**
   * One step is canvas.getScale() in transformed units, so at a scale of 0.5 a right arrow moves
   * by 0.5. The edit is posted at once because no mouse release follows a key press.
   */
  private void nudge( int dx, int dy ) {
    double scale = canvas.getScale();
    translate( dx * scale, dy* scale );
    postEdit();

  }

  /**
   * Adds value to every entry of the array in place.
   */
  private void offsetCoords(double value, double[] widths) {
    for (int i = 0; i < widths.length; i++) {
      widths[i] += value;
    }
  }

  protected Grid getGrid(){
    return grid;
  }


}
