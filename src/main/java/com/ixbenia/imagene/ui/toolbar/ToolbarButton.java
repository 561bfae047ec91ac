package com.ixbenia.imagene.ui.toolbar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button which can be added to a toolbar.  Creates an underlying JButton.
 *
 */
public class ToolbarButton {

  private Icon icon;
  /**
   * The constructors overwrite this default with whatever tooltip they are given, including null.
   */
  private String tooltip = "";
  private String text;
  private Action action;

  private JButton button = null;
  private boolean selectable = true;

  public Icon getIcon() {
    return icon;
  }

  public String getText() {
    return text;
  }

  /**
   * Changes only the stored text. The button shows it on the next updateText(true).
   */
  public void setText(String s) {
    text = s;
  }

  public String getTooltip() {
    return tooltip;
  }

  public Action getAction() {
    return action;
  }

  /**
   * These setters change stored fields only. The already created JButton keeps its old icon,
   * tooltip and action.
   */
  public void setIcon(ImageIcon ico) {
    this.icon = ico;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  public void setAction(AbstractAction ab) {
    this.action = ab;
  }

  /**
   * @param icon Icon to use in button, if null no icon will be included.
   * @param tooltip Text to use for tooltip display
   * @param action Action to execute when button is pressed.
   */
  public ToolbarButton(String text, Icon icon, String tooltip, Action action) {
    this.text = text;
    this.icon = icon;
    this.tooltip = tooltip;
    this.action = action;
    
    // The JButton is created once here and the same instance is always returned by getButton.
    button = new JButton();

    // setAction copies the action's name into the button text, so the text is cleared again below.
    button.setAction(this.action);

    button.setToolTipText(this.tooltip);

    button.setIcon(this.icon);
    // Buttons start without text. updateText(true) shows the stored text.
    button.setText("");
  }


  public ToolbarButton(ImageIcon ico, String tooltip, Action ac) {
    this("", ico, tooltip, ac);
  }

  /**
   * Returns the button to be added to the toolbar.
   * @return JButton
   */
  public JButton getButton() {
    return button;
  }

  /**
   * Update the text shown by the button in the toolbar.
   * If <code>b</code> is <code>false</code> text will not be used.
   * @param b
   */
  public void updateText(boolean b) {
    // true shows the stored text, false blanks it.
    if (b)
      button.setText(text);
    else
      button.setText("");
  }

  /**
   * A button that is not selectable acts once and never shows a selected state.
   */
  public void setSelectable(boolean b) {
    selectable = b;
    if (!selectable)
      button.setSelected(false);
  }

  /**
   * Update the icon shown by the button in the toolbar.
   * If <code>b</code> is <code>false</code> icons will not be used.
   * @param b
   */
  public void updateIcon(boolean b) {
    if (b) {
      button.setIcon(icon);
    }
    else
      button.setIcon(null);
  }

  /**
   * Equal when icon, tooltip and action are the same instances, using == on references. Text is
   * not compared. hashCode is not overridden.
   */
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof ToolbarButton) {
      ToolbarButton fMenu = (ToolbarButton) obj;
      if (fMenu.getIcon() == icon && fMenu.getTooltip() == tooltip && fMenu.getAction() == action)
        result = true;
    }
    return result;
  }
}
