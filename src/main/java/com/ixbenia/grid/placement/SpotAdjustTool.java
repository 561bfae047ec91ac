/*
 * Lets the user move or resize a single grid spot. It listens to the grid's edit guard: while the
 * tool is active, a selection of exactly one index loads that spot's position and a square
 * outline, and any other selection clears the outline. A press within the spot's radius starts a
 * move, a press inside the square but outside that radius starts a resize, and any other press, or
 * any press with no active grid selection, goes to a PointSelectTool delegate. Moves and resizes
 * are written to the grid at once and posted to the saved state on release or after a keyboard
 * nudge, first with execute and then with record.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SpotAdjustTool extends BaseTool {
  private Grid grid;
  private AffineViewPort canvas;
  protected PlotMouseListener delegate;
  private ShapeLayer shapeHolder;
  private double lastX, lastY;
  private double[] spotX, spotY;
  private int[] indices;
  /**
   * Spot width divided by the press distance at the start of a resize. For example, width 4
   * pressed at distance 8 gives 0.5, so dragging to distance 12 sets the width to 6.
   */
  private double scaleRatio;
  private Rectangle2D spotBounds = new Rectangle2D.Double();
  private int state = IDLE;
  private Point2D anchor;

  private static final int IDLE = 0;
  private static final int READY = 1;
  private static final int MOVING = 2;
  private static final int RESIZING = 3;

  /**
   * Edit-guard events are ignored while false, so an inactive tool never takes up a selection.
   */
  boolean active=false;

  private boolean dirty;
  private boolean firstEdit;

  /**
   * May be null, so each use is guarded.
   */
  private ImageneGui gui = ImageneGui.getInstance();

  public SpotAdjustTool(final Grid grid, AffineViewPort canvas) {
    this.grid = grid;
    this.canvas = canvas;
    delegate = new PointSelectTool(grid);
    shapeHolder = new ShapeLayer();

    grid.getEditGuard().addListener(new CellEventListener() {
      public void onCellEvent(CellEvent cellEvent) {
        if(!active) return;

        int[] selection = grid.getEditGuard().getIndices();
        if (selection.length == 1) {
          startAdjust(selection);
        }
        else {
          state = IDLE;
          shapeHolder.setShape(null);
          shapeHolder.notifyListeners();
        }
      }
    });
  }



  private void startAdjust(int[] indices) {
    firstEdit = true;
    dirty = false;

    // MOVING lets the next release post any pending edit and drop to READY. With no active grid
    // selection, the tool stays IDLE.
    if (grid.isSelectionActive()) {
      state = MOVING;
    } else {
      state = IDLE;
    }
    this.indices = indices;
    this.spotX = grid.toCoordinates(indices);
    this.spotY = grid.toCoordinatesAlt(indices);

    updateSpotBounds();
    shapeHolder.setShape(spotBounds);
    shapeHolder.notifyListeners();
  }

  /**
   * Draws a square centred on the spot, with half-side equal to the spot's width. A spot at
   * (10,20) with width 3 gives the frame (7,17,6,6).
   */
  private void updateSpotBounds() {
    double width = grid.getWidthAt(indices[0]);
    spotBounds.setFrame(spotX[0] - width, spotY[0] - width, 2 * width, 2 * width);
  }

  @Override
  public void activate() {
    active=true;
    
    if(gui!=null && gui.getWizard()!=null ){
    	gui.getWizard().showAdvice( WizardDialog.MODE_THIRD, "Spot adjustment tool", "Adjust Spot" );
    }      

    canvas.addPaintable(shapeHolder);
    state = IDLE;
  }

  @Override
  public void deactivate() {
    active=false;
    canvas.removePaintable(shapeHolder);
    shapeHolder.setShape(null);
  }


  @Override
  public void mousePressed(TransformedMouseEvent event) {
    canvas.requestFocus();

    // Losing the grid's selection forces presses back to the delegate.
    if (!grid.isSelectionActive()) {
      state = IDLE;
    }
    if (state != IDLE) {
      Point2D.Double point = new Point2D.Double(event.getTransformedX(), event.getTransformedY());
      // The radius test comes first, so only the square's corners, outside the circle of radius
      // width, start a resize.
      if (isNearSpot(point)) {
        state = MOVING;
      }
      else if (spotBounds.contains(point)) {
        state = RESIZING;
        anchor = new Point2D.Double(spotX[0], spotY[0]);
        // The press lies outside the spot's radius here, so the distance exceeds the width.
        scaleRatio = grid.getWidthAt(indices[0]) / anchor.distance(event.getTransformedX(), event.getTransformedY());
      }
      else {
        shapeHolder.setShape(null);
        state = IDLE;
      }
    }

    lastX = event.getTransformedX();
    lastY = event.getTransformedY();

    if (state == IDLE) {
      delegate.mousePressed(event);
    }
  }

  private boolean isNearSpot(Point2D target) {
    return target.distance(spotX[0], spotY[0]) <= grid.getWidthAt(indices[0]);
  }

  private void postEdit() {
    if (!dirty) {
      return;
    }

    if (firstEdit) {
      grid.getSavedState().execute("Adjust Spot");
      firstEdit = false;
    }
    else {
      grid.getSavedState().record("Adjust Spot");
    }
  }


  @Override
  public void mouseReleased(TransformedMouseEvent event) {
    // Posted before the state changes, because MOVING and RESIZING both become READY below.
    if (state == MOVING || state == RESIZING) {
      postEdit();
    }

    lastX = event.getTransformedX();
    lastY = event.getTransformedY();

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
  public void mouseDragged(TransformedMouseEvent event) {
    if (state == MOVING) {
      moveSpot(event.getTransformedX() - lastX, event.getTransformedY() - lastY);
      lastX = event.getTransformedX();
      lastY = event.getTransformedY();
    }
    else if (state == RESIZING) {
      // Drags closer than 0.5 to the spot's centre are ignored, which keeps the width from
      // collapsing near zero. lastX and lastY are not updated while resizing.
      double mag = anchor.distance(event.getTransformedX(), event.getTransformedY());
      if (mag >= .5) {
        resize(scaleRatio * mag);
      }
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

  private void resize(double width) {
    dirty = true;
    // Passes the unchanged position together with a one-element width array for the single index.
    grid.setSpotValues(indices, spotX, spotY, new double[]{width});
    updateSpotBounds();
  }

  private void moveSpot(double dx, double dy) {
    dirty = true;
    shiftArray(dx, spotX);
    shiftArray(dy, spotY);

    // Writes the shifted position back, and the outline is then rebuilt around it.
    grid.setPositions(indices, spotX, spotY);
    updateSpotBounds();
  }

  @Override
  public void keyPressed(KeyEvent event) {
    if (state != READY) {
      return;
    }

    switch (event.getKeyCode()) {
      case KeyEvent.VK_DOWN:
        nudge(0, 1);
        return;

      case KeyEvent.VK_RIGHT:
        nudge(1, 0);
        return;

      case KeyEvent.VK_LEFT:
        nudge(-1, 0);
        return;

      case KeyEvent.VK_UP:
        nudge(0, -1);
        return;
    }
  }

  /**
   * One arrow step moves by canvas.getScale() in transformed units, and the edit is posted at once
   * because no release follows.
   */
  private void nudge(int dx, int dy) {
    double scale = canvas.getScale();
    moveSpot(dx * scale, dy * scale);
    postEdit();

  }

  /**
   * Adds value to every entry in place.
   */
  private void shiftArray(double value, double[] widths) {
    for (int i = 0; i < widths.length; i++) {
      widths[i] += value;
    }
  }
}
