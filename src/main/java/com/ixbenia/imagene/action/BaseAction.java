/*
 * Abstract Swing action base: the constructors pass the optional name and icon on to
 * AbstractAction, and actionPerformed does nothing, so subclasses can call super first.
 */
package com.ixbenia.imagene.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class BaseAction extends AbstractAction {
  public BaseAction() {
    super();
  }

  public BaseAction(String name) {
    super(name);
  }

  public BaseAction(String name, Icon icon) {
    super(name, icon);
  }

  public void actionPerformed(ActionEvent evt) {
  }


}
