package com.ixbenia.imagene.ui.toolbar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Add to any component that should show a popup menu.
 * When a mouse press or release is the platform's popup trigger,
 * the popup menu given in the <code>PopupMouseListener()</code> 
 * constructor will be shown.
 *
 */
public class PopupMouseListener extends MouseAdapter {

  /**
   * The same menu instance is shown on every trigger.
   */
  JPopupMenu menu;

  public PopupMouseListener(JPopupMenu menu) {
    this.menu = menu;
  }

  /**
   * Both press and release are checked because platforms differ in which event reports
   * isPopupTrigger.
   */
  public void mousePressed(MouseEvent e) {
    showPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    showPopup(e);
  }

  private void showPopup(MouseEvent e) {
    if (e.isPopupTrigger()) {
      // Shown at the mouse position relative to the component that received the event.
      menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
}
