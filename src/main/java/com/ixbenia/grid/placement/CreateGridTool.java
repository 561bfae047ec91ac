/*
 * Collects the points the user places through QuadPointTool, whose xs, ys, count and capacity
 * fields it uses. When the base class reports completion, it fits a transform from the source
 * grid's positions at the chosen indices to the placed points and adds the resulting grid to the
 * target grid. configure must be called first: it copies the indices, sets capacity to their count
 * and resets count. While points are being placed, the preview layer notifies its host so that an
 * orange outline is redrawn. Backspace or Delete removes the last point.
 */
package com.ixbenia.grid.placement;

import app.intlist.ArrayOps;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.Layer;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;
import com.ixbenia.void_.tool.Tool;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.math.CurveException;
import com.ixbenia.math.CurveFactory;
import com.ixbenia.math.Transform;
import com.ixbenia.util.ErrorDialog;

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

public class CreateGridTool extends QuadPointTool implements  Tool {

  Grid targetGrid;
  Grid sourceGrid;

  int[] indices;
  boolean closed;

  PreviewPainter preview= new PreviewPainter();

  Action onFinish;
  AffineViewPort canvas;


  public CreateGridTool(AffineViewPort canvas){
    this.canvas=canvas;
  }


  public void configure(Grid toGrid, Grid fromGrid, int[] indices, Action onFinish, boolean closed) {
    this.targetGrid=toGrid;
    this.sourceGrid=fromGrid;
    // Cloned so that later changes to the caller's array do not alter which source positions are
    // fitted.
    this.indices = indices.clone();

    // One placed point is needed for each source index.
    this.capacity = indices.length;
    count = 0;

    this.onFinish = onFinish;
    this.closed = closed;
  }

  public Cursor getCursor() {
                      return Cursor.getDefaultCursor();
  }

  private void createGrid(){

    try {
      
    
    // Maps the source grid's coordinates at the chosen indices onto the first indices.length
    // placed points.
    Transform t = CurveFactory.create(sourceGrid.toCoordinates(indices),
                                      sourceGrid.toCoordinatesAlt(indices),
                                     ArrayOps.copyRange(xs,0, indices.length),
                                     ArrayOps.copyRange(ys,0, indices.length));

    Grid grid = new Grid(sourceGrid, t, closed);

    targetGrid.addGrid(grid);
    // The new grid is posted to the target grid's saved state under "Place Grid" only after it has
    // been added.
    targetGrid.getSavedState().execute("Place Grid");

    // The wizard moves on only when both a GUI instance and a wizard exist.
    if( ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() !=null ){
      ImageneGui.getInstance().getWizard().setStep(WizardDialog.STEP_GRID_CREATED);
    }
    
    } catch (CurveException e) {
        // Fitting failures are reported to the user as collinear corners, and no grid is added.
        ErrorDialog.showErrorMessage("The corners of the grids should not be colinear.  \nIn other words, there should not be 3 \"corners\" in a line.");
    } catch (GridException e) {
        ErrorDialog.showErrorMessage(e.getMessage());
    }

  }

  @Override
  protected void onPointsChanged() {
    preview.attachToHost();
  }

  @Override
  protected void onComplete() {
    createGrid();
    // Reset so that the next clicks start a new set of points, even if createGrid failed.
    count = 0;
    onFinish.actionPerformed(new ActionEvent(canvas,1234,"Create Grid finished"));
  }

  public void activate(){
    canvas.addPaintable(preview);
  }

  public void deactivate(){
    canvas.removePaintable(preview);
  }

  public Layer getPreview() {
    return preview;
  }


  public void keyPressed(KeyEvent event) {
    if(event.getKeyCode()== KeyEvent.VK_BACK_SPACE ||
       event.getKeyCode()== KeyEvent.VK_DELETE ){
      // Either key removes only the most recently placed point.
      removeLastPoint();

    }
  }

  public void keyReleased(KeyEvent keyEvent) {

  }

  public void keyTyped(KeyEvent keyEvent) {

  }




  /**
   * Layer that draws the rubber-band outline of the points placed so far and asks its host to
   * redraw through a ToggleEvent.
   */
  private class PreviewPainter implements  Layer {
      ToggleListener host;
      int[] screenX=new int[4], screenY=new int[4];
      double[] matrix = new double[6];


    public void attachToHost(){
      // Throws if no host has been set through addListener.
      host.onToggle(new ToggleEvent(this, false));
    }

    private Rectangle2D.Double bounds = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);

    public void draw(
        Graphics2D g,
        AffineTransform at,
        java.awt.Rectangle repaint,
        ImageObserver observer) throws
        NoninvertibleTransformException {

      // With no points placed, or all of them placed, there is no rubber-band outline.
      if( count==0 || count>=capacity)  return;

      // getMatrix fills {m00, m10, m01, m11, m02, m12}, so the loop below computes screenX = m00*x
      // + m01*y + m02 and screenY = m10*x + m11*y + m12.
      at.getMatrix(matrix);

      // Map the placed points to screen coordinates
      for( int p= 0; p<= count; p++){
        screenX[p]= (int) (xs[p] * matrix[0] + ys[p] * matrix[2] + matrix[4]);
        screenY[p]= (int) (xs[p] * matrix[1] + ys[p] * matrix[3] + matrix[5]);
      }

      Color orig= g.getColor();
      g.setColor( Color.orange );

        for( int p= 0; p<count; p++) {
          g.drawLine( screenX[p],screenY[p], screenX[p+1],screenY[p+1] );
        }

      // Close the outline back to the first point
      g.drawLine( screenX[count],screenY[count], screenX[0],screenY[0] );
      g.setColor( orig );
    }

    /**
     * Always the same unit rectangle, whichever points are placed.
     */
    public Rectangle2D getBounds() {
            return bounds;
    }

      /**
       * Holds a single host, and each call replaces the previous one.
       */
      public void addListener(ToggleListener parent) {
        host = parent;
      }

      /**
       * Clears the host whatever listener is passed.
       */
      public void removeListener(ToggleListener parent) {
        host = null;
      }
  }
}
