/*
 * Links two viewports so that one acts as an overview of the other. A zoom tool installed on the
 * target drives the control, and an orange rectangle on the target tracks the control's view
 * bounds. When the control's transform or bounds change, or either component is resized, the
 * rectangle is updated. The target then refits and the rectangle's listeners are notified.
 */
package com.ixbenia.chart;

import com.ixbenia.void_.tool.ToolManager;
import com.ixbenia.void_.tool.ZoomRectTool;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;

public class ViewportController {

  static public void registerController(final AffineViewPort target,
      final AffineViewPort control) {

    System.out.println("ViewPortController.registerViewPortController");

    installZoomTool(target, control);

    // zoomRectangle is static, so every registered pair adds and updates the same layer.
    target.addPaintable(zoomRectangle);

    AffineViewPort.TransformListener transformListener
    = new AffineViewPort.TransformListener() {

      public void transformChanged(AffineViewPort.TransformEvent e) {
        //refresh the target
        updateZoomRect(control.getViewBounds());
        target.fitToViewRefreshed(true);
        zoomRectangle.notifyListeners();
      }

    };
    control.addTransformListener(transformListener);

    AffineViewPort.BoundsListener boundsListener = new AffineViewPort.BoundsListener() {

      public void boundsChanged(Object e) {
        //refresh the target
        updateZoomRect(control.getViewBounds());
        target.fitToViewRefreshed(true);
        zoomRectangle.notifyListeners();
      }

    };
    control.addBoundsListener(boundsListener);

    ComponentListener componentListener = new ComponentListener() {

      public void componentHidden(ComponentEvent e) {
        //nop
      }

      public void componentMoved(ComponentEvent e) {
        //nop
      }

      public void componentResized(ComponentEvent e) {
        updateZoomRect(control.getViewBounds());
        //refresh the target
        target.fitToViewRefreshed(true);
        zoomRectangle.notifyListeners();
      }

      public void componentShown(ComponentEvent e) {
        //nop
      }
    };
    target.addComponentListener(componentListener);
    control.addComponentListener(componentListener);
  }

  /**
   * Created with transformed set, so the rectangle is drawn in the target's data coordinates.
   */
  private static final ShapeLayer zoomRectangle =
      new ShapeLayer(new Rectangle(), Color.orange);
  
  static private void updateZoomRect(Rectangle2D rect) {
    // A zero-width or zero-height view clears the shape, so the rectangle is not drawn and its
    // bounds become null.
    if (rect.getWidth() == 0 || rect.getHeight() == 0) {
      zoomRectangle.setShape(null);
    } else {
      zoomRectangle.setShape(rect);
    }
  }

  static private String toolName = "Zoom";

  /** installs the zoom tool on the target and activates it */
  static private void installZoomTool(AffineViewPort target, AffineViewPort control) {
    ToolManager manager = new ToolManager(target);
    // The value returned by addTool is triggered with a null event, so the zoom tool is already
    // active when the manager is set on the target.
    manager.addTool(new ZoomRectTool(target, control), toolName).actionPerformed(null);
    target.setMouseTool(manager);
  }

  static private boolean registered = false;

}
