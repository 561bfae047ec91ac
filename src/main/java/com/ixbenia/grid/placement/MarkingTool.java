/*
 * Wraps a ShapeDragTool and forwards activation, mouse events, the shape and the done state to it.
 * It adds a popup menu of radio items that set the layer colour and the wrapped tool's offset. On
 * every press and release, showMenu checks for a popup trigger. If there is one, it opens the menu
 * and suppresses the wrapped tool; otherwise it lifts the suppression. The grid, layer and
 * viewport are taken from the wrapped tool when the object is built.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A marking tool: allows to mark grid spots (flag, empty, poor, negative).
 * 
 */
public class MarkingTool extends BaseTool {
   protected Grid grid;

   protected Rectangle2D.Double dragRect;

   private AffineViewPort view;

   private ShapeLayer model;

   protected ShapeDragTool tool;

   private JPopupMenu popupMenu;

   private MenuListener2 menuListener;

   private JRadioButtonMenuItem[] menuItems;

   ButtonGroup buttonGroup;

   private static final Color ORANGE = Color.orange;

   private static final Color YELLOW = Color.yellow;

   private static final Color BLUE = Color.blue;

   private static final Color RED = Color.red;

   private static final Color SECOND_YELLOW = Color.yellow;

   /**
    * Indexed in parallel with MENU_LABELS and menuItems, so menu item i uses colour i. Both arrays
    * have five entries.
    */
   private Color[] markerColors = { ORANGE, YELLOW, BLUE, RED, SECOND_YELLOW };

   private static Cursor flagCursor = ResourceLoader.instance.createCursor(
         "flagspotscursor.gif", new Point(16, 16), "Flag");

   /**
    * The order matters, because the position of a label picks both its colour and its entry in
    * Grid.ROTATED_ORIENTATIONS.
    */
   public static final String[] MENU_LABELS = { "Flag", "Empty Spot Flag", "Poor Spot Flag", "Negative Spot Flag", "Remove Flag" };

   protected ImageneGui gui = ImageneGui.getInstance();

   public MarkingTool(ShapeDragTool tool) {
      this.tool = tool;
      grid = tool.getModel();
      model = tool.getLayer();
      view = tool.getViewPort();

      menuListener = new MenuListener2();
      menuItems = new JRadioButtonMenuItem[MENU_LABELS.length];

      ButtonGroup group = new ButtonGroup();
      popupMenu = new JPopupMenu();
      buildMenu(group);
   }

   @Override
   public void activate() {
      String s = "Tag spots";
      // The lasso variant gets its own advice text; any other wrapped tool keeps "Tag spots".
      if (tool instanceof LassoSelectTool) {
         s = "Tag spots with lasso";
      }
      if (gui != null && gui.getWizard() != null) {
         gui.getWizard().showAdvice(
                 WizardDialog.MODE_THIRD,
                  "Marking tool", s);
      }

      tool.activate();
   }

   /**
    * Pass on to enclosing tool.
    */
   @Override
   public void deactivate() {
      tool.deactivate();
   }

   /**
    * Pass on to the tool.
    */
   @Override
   public void mousePressed(TransformedMouseEvent event) {
      // Runs before forwarding, so the suppressed flag is already set for this press when the
      // wrapped tool sees it.
      showMenu(event);

      tool.mousePressed(event);
   }

   /**
    * Pass on to the tool.
    */
   @Override
   public void mouseDragged(TransformedMouseEvent event) {
      tool.mouseDragged(event);
   }

   /**
    * Pass on to tool.
    */
   @Override
   public void mouseReleased(TransformedMouseEvent event) {
      // Also checked on release, because a popup trigger can show up on other mouse events depending
      // on the platform.
      showMenu(event);
      tool.mouseReleased(event);

      if (gui != null) {
         gui.setStatusText("Marking");
      }
   }

   /**
    * Pass on to the tool.
    */
   public Shape getShape() {
      return tool.getShape();
   }

   /**
    * Pass on the tool.
    */
   public boolean isComplete() {
      return tool.isDone();
   }

   /**
    * Pass on the tool.
    * 
    */
   public void finish() {
      tool.clearDone();
   }

   /**
    * Get cursor
    */
   @Override
   public Cursor getCursor() {
      return flagCursor;
   }

   /**
    * LassoSelectTool, for one, skips applying its offset while suppressed, so the click that opens
    * the menu does not also mark spots. Every event that is not a popup trigger clears the flag
    * again.
    */
   private void showMenu(TransformedMouseEvent event) {
      if (event.isPopupTrigger()) {
         // The viewport is the menu's invoker, and the event's x and y place the menu relative to
         // it.
         popupMenu.show(view, event.getX(), event.getY());
         tool.setSuppressed(true);
      } else {
         tool.setSuppressed(false);
      }
   }

   private void buildMenu(ButtonGroup group) {
      for (int i = 0; i < menuItems.length; i++) {
         menuItems[i] = new JRadioButtonMenuItem(MENU_LABELS[i]);
         popupMenu.add(menuItems[i]);
         group.add(menuItems[i]);
         menuItems[i].addActionListener(menuListener);
      }

      // setSelected fires no action event, so selecting the first item here sets neither the layer
      // colour nor the offset.
      menuItems[0].setSelected(true);
   }

   class MenuListener2 implements ActionListener {
      /**
       * Finds the item that fired the event by identity, sets the matching colour, then picks the
       * offset and stops at the first match.
       */
      public void actionPerformed(ActionEvent event) {
         for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setIcon(null);
            if (event.getSource() == menuItems[i]) {
               model.setColor(markerColors[i]);

               // Items whose index is past the end of Grid.ROTATED_ORIENTATIONS get offset -1. For
               // example, if that array held four entries, "Remove Flag" at index 4 would get -1.
               if (i < Grid.ROTATED_ORIENTATIONS.length) {
                  tool.setOffset(Grid.ROTATED_ORIENTATIONS[i]);
               }
               else {
                  tool.setOffset(-1);
               }

               return;
            }
         }
      }
   }
}
