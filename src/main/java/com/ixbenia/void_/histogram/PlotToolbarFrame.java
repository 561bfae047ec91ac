/*
 * Base window for plots. It holds the matrix, its column labels and a VisualViewer, sizes itself
 * to 650 by 520, and builds toolbar toggle buttons that switch the viewer's interaction mode. Each
 * add...Button method makes a ToolAction that carries a VisualViewer mode constant, wraps it in a
 * ToolButton, and adds it to one ButtonGroup so only one tool is selected at a time. The button
 * and a separator are then inserted at the front of the toolbar. A subclass must assign plot
 * before adding a default button for that button to set the starting mode. A static helper
 * detaches a listener from a chain of event sources.
 */
package com.ixbenia.void_.histogram;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToolBar;

import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.util.ResourceLoader;

public class PlotToolbarFrame extends SelectionManager implements MouseListener {
  int plotWidth = 650;
  int plotHeight = 520;
  /**
   * Assigned by subclasses; the tool actions, default buttons and close handling all read it.
   */
  protected VisualViewer plot;

  protected LabeledMatrix matrix;
  protected String[] conditionNames;
  // Tool bar
  JToolBar toolBar;
  /**
   * Groups every tool toggle button so that selecting one deselects the others.
   */
  ButtonGroup buttonGroup2 = new ButtonGroup();
  ResourceLoader iconFactory = ResourceLoader.instance;

  /**
   * Points an already built frame at a matrix: the base class gets the new source and visibility,
   * then setup refreshes the matrix, labels, size and toolbar reference.
   */
  public void initialize(LabeledMatrix matrix, String title, boolean visible) {
    super.setSource(matrix, visible);
    setup(matrix, title);
  }

  public PlotToolbarFrame(LabeledMatrix matrix, String title) {
    super(matrix);
    setup(matrix, title);
  }

  private void setup(LabeledMatrix matrix, String title) {
    this.matrix = matrix;
    conditionNames = matrix.getColumnLabels();
    this.setSize(plotWidth, plotHeight);
    // Every constructor path reaches this before any add...Button call, which needs toolBar to be
    // non-null.
    this.toolBar = this.getToolBar();
  }

  public PlotToolbarFrame(LabeledMatrix matrix, String title, boolean visible) {
    super(matrix, visible);
    setup(matrix, title);
  }

  @Override
  public LabeledMatrix getMatrix() {
    return matrix;
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  void clearHighlights(int[] indices) {
  }

  void addSelectButton(boolean isDefault) {
    String selectIconName = "selectPointsOnPlots.gif";
    PlotTools.preloadIcon(selectIconName);
    ToolAction selectAction =
        new ToolAction("Select", selectIconName, iconFactory.getIcon(selectIconName),
            VisualViewer.MODE_NONE);
    // The isDefault flag makes this button start selected, which matches the mode set on plot just
    // below.
    ToolButton selectButton = new ToolButton("",selectIconName,selectAction, isDefault);
    if (isDefault) {      
      if (plot != null)
        plot.mode = VisualViewer.MODE_NONE;
    }
    selectButton.setToolTipText("Select");
    buttonGroup2.add(selectButton);
    // Inserting the button at 0 and its separator at 1 puts each new tool in front of the earlier
    // ones, so the last button added is leftmost.
    toolBar.add(selectButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }    

  protected void addSelectButton(boolean isDefault, boolean save) {
    String selectIconName = "selectPointsOnPlots.gif";
    String imgName = null;
    if (save) {
      imgName = "Select";
    }
    ToolAction selectAction =
        new ToolAction("Select", selectIconName, iconFactory.getIcon(selectIconName),
            VisualViewer.MODE_NONE);
    ToolButton selectButton = new ToolButton("",selectIconName, selectAction, isDefault);
    if (isDefault) {
      if (plot != null)
        plot.mode = VisualViewer.MODE_NONE;
    }
    selectButton.setToolTipText("Select");
    buttonGroup2.add(selectButton);
    toolBar.add(selectButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }

  void addLassoButton(boolean isDefault) {
    String lassoIconName = "lassoSelect.gif";
    PlotTools.preloadIcon(lassoIconName);
    ToolAction lassoAction =
        new ToolAction("Lasso", lassoIconName, iconFactory.getIcon(lassoIconName),
            VisualViewer.MODE_LASSO);
    // Selecting this button switches plot.mode to MODE_LASSO through its ToolAction.
    ToolButton lassoButton = new ToolButton("", lassoIconName, lassoAction, isDefault);
    if (isDefault) {      
      if (plot != null)
        plot.mode = VisualViewer.MODE_LASSO;
    }
    lassoButton.setToolTipText("Lasso");
    buttonGroup2.add(lassoButton);
    toolBar.add(lassoButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }

  protected void addLassoButton(boolean isDefault, boolean save) {
    String lassoIconName = "lassoSelect.gif";
    String imgName = null;
    if (save) {
      imgName = "Select";
    }
    PlotTools.preloadIcon(lassoIconName);
    ToolAction lassoAction =
        new ToolAction("Lasso", lassoIconName, iconFactory.getIcon(lassoIconName),
            VisualViewer.MODE_LASSO);
    ToolButton lassoButton = new ToolButton("", lassoIconName, lassoAction, isDefault);
    if (isDefault) {
      if (plot != null)
        plot.mode = VisualViewer.MODE_LASSO;
    }
    lassoButton.setToolTipText("Lasso");
    buttonGroup2.add(lassoButton);
    toolBar.add(lassoButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }

  void addZoomButton(boolean isDefault) {
    String zoomIconName = "plot_zoom.gif";
    PlotTools.preloadIcon(zoomIconName);
    ToolAction zoomAction =
        new ToolAction("Zoom", zoomIconName, iconFactory.getIcon(zoomIconName),
            VisualViewer.MODE_ZOOM);
    // Selecting this button switches plot.mode to MODE_ZOOM through its ToolAction.
    ToolButton zoomButton = new ToolButton("", zoomIconName, zoomAction, isDefault);
    if (isDefault) {      
      if (plot != null)
        plot.mode = VisualViewer.MODE_ZOOM;
    }
    zoomButton.setToolTipText("Zoom");
    buttonGroup2.add(zoomButton);
    toolBar.add(zoomButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }

  protected void addZoomButton(boolean isDefault, boolean save) {
    String zoomIconName = "plot_zoom.gif";
    PlotTools.preloadIcon(zoomIconName);
    String buttonTitle = null;
    if (save) {
      buttonTitle = "Zoom";
    }
    ToolAction lassoAction =
        new ToolAction("Zoom", zoomIconName, iconFactory.getIcon(zoomIconName),
            VisualViewer.MODE_ZOOM);
    ToolButton zoomButton = new ToolButton("", zoomIconName, lassoAction, isDefault);
    if (isDefault) {
      if (plot != null)
        plot.mode = VisualViewer.MODE_ZOOM;
    }
    zoomButton.setToolTipText("Zoom");
    buttonGroup2.add(zoomButton);
    toolBar.add(zoomButton, 0);
    toolBar.add(new JToolBar.Separator(),1);
  }

  private void refreshTools(boolean clearSelection) {
  }

  void clearSelection() {
  }

  void resetTools() {
  }

  private void setToolsEnabled(boolean click) {
  }

  void getController() {
  }

  void detach() {
  }

  void setVisibleState(boolean visible) {
  }

  private class WindowCloseListener extends WindowAdapter {

    @Override
    public void windowClosing(WindowEvent arg0) {
    }

    @Override
    public void windowClosed(WindowEvent arg0) {
      // Closing the window detaches the plot from its event sources, and the cast requires plot to
      // implement PieSelectionListener at that point.
      onClose();
    }

    private void onClose() {
      // Detaches the plot from its event sources
      propagateUpdate((PieSelectionListener) plot);      
    }
  }

  private class ToolButton extends IconToggleButton {
    public ToolButton(String text, String imgName, ToolAction action, boolean isDefault) {
      super(text,imgName, isDefault);
      // When the action has an icon, the button takes that icon and the action's name as its
      // tooltip. The add...Button callers then set the tooltip again.
      if (action.getValue(Action.SMALL_ICON) != null) {
        setIcon((Icon) action.getValue(Action.SMALL_ICON));
        setToolTipText((String) action.getValue(Action.NAME));
      }
      this.setSelected(isDefault);
      // A click runs the ToolAction, which is what changes the plot's mode.
      addActionListener(action);
    }
  }

  @SuppressWarnings("serial")
  private class ToolAction extends BaseAction {      
    public ToolAction(String name, String imgName, Icon iconDownLeft, int action) {
      putValue(Action.NAME, name);
      putValue(Action.SMALL_ICON, iconDownLeft);
      // Stores the mode constant under the "action" key, and actionPerformed unboxes it from
      // there.
      putValue("action", new Integer(action));
    }

    public String getName() {
      return (String) getValue(Action.NAME);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      super.actionPerformed(event);
      plot.refreshSelection();
      // The order matters: the current selection is refreshed first, then the old mode is kept in
      // pendingMode before the new one is set. For example, pressing Lasso while zooming leaves
      // pendingMode as MODE_ZOOM and mode as MODE_LASSO, and finishLasso then runs with the new
      // mode already in place.
      plot.pendingMode = plot.mode;
      plot.mode = ((Integer) getValue("action")).intValue();
      plot.finishLasso();
    }
  }
  
  // Removes the plot as a listener from its event source, walking up the chain of sources
  static void propagateUpdate(PieSelectionListener plot) {
    if (plot == null)
      return;
    // Stops at a null source. For example, if A listens to B and B listens to C, A is removed from
    // B, then B from C, and the walk ends at the first source that is not a PieSelectionListener.
    EventSource eventSource = plot.getSelection();
    if (eventSource != null) {
        eventSource.removeListener(plot);
        
        // Recurses while each source is itself PieSelectionListener; a cycle of sources would not end.
        if (eventSource instanceof PieSelectionListener)
          propagateUpdate((PieSelectionListener)eventSource);
    
    }
  }


}
