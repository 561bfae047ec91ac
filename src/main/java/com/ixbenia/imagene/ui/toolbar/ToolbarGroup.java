package com.ixbenia.imagene.ui.toolbar;

import com.ixbenia.imagene.ui.ImageneToolBar;

import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToolBar;

/**
 * A group of buttons which can be added to a toolbar, including a menu item to
 * set the visibility.
 *
 */
public class ToolbarGroup {

  private String name, label;
  private Set buttons;
  private boolean selected;
  private JToolBar toolBar;

  /**
   * @params name Symbolic name of the group, no display use.
   * @params buttons  Set of buttons to be added to toolbar.
   * @params defaultSelected  Whether toolbar should initially be visible
   */
  public ToolbarGroup(String name, String label, Set buttons, boolean defaultSelected) {
    this.name = name;
    this.label = label;
    this.buttons = buttons;
    this.selected = defaultSelected;
  }

  /**
   * The label doubles as the symbolic name.
   */
  public ToolbarGroup(String label, Set buttons, boolean defaultSelected) {
    this(label, label, buttons, defaultSelected);
  }

  public String getName() {
    return name;
  }

  public Set getButtons() {
    return buttons;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Method getToolBar.
   * @return Toolbar GUI component containing all the buttons from this group.
   */
  public JToolBar getToolBar() {
    // Built once and cached. Buttons added to the set after the first call do not appear until
    // reset() clears the cache.
    if (toolBar == null) {
      toolBar = new ImageneToolBar();
      for (Iterator iter = buttons.iterator(); iter.hasNext(); ) {
        // Every element of the set must be a ToolbarButton, or the cast fails.
        ToolbarButton element = (ToolbarButton) iter.next();
        final JButton button = element.getButton();
        toolBar.add(button);
      }
    }
    return toolBar;
  }

  /**
   * Create a menu item for this group
   *
   */
  public JCheckBoxMenuItem createMenuItem() {
    // The item's initial check state is the current selected flag. Later clicks do not update this
    // group; callers must call setSelected.
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(label, selected);
    // The symbolic name is stored on the item so a listener can tell which group it belongs to.
    menuItem.setName(name);
    return menuItem;
  }

  /**
   * Passes the flags straight to each button, where true shows text or icons and false hides them.
   */
  public void setButtonStates(boolean omitAllText, boolean omitAllIcons) {
    for (Iterator buttonsIter = buttons.iterator(); buttonsIter.hasNext(); ) {
      ToolbarButton button = (ToolbarButton) buttonsIter.next();
      button.updateText(omitAllText);
      button.updateIcon(omitAllIcons);
    }
  }

  /**
   * After this, getButtons returns null, and getToolBar and setButtonStates throw, because buttons
   * is null. The set passed to the constructor is also emptied.
   */
  public void reset() {
    toolBar = null;
    buttons.clear();
    buttons = null;
  }
}
