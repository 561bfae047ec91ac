/*
 * Package-private Exit action that, when fired, asks the ChartView given at construction to save.
 * It does not close any window itself.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.chart.ChartView;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

class ExitAction extends BaseAction {
  ChartView exitHandler;

  public ExitAction(ChartView v) {
    super("Exit", ResourceLoader.instance.getIcon("nothing.gif"));
    putValue("DISABLED_ICON", ResourceLoader.instance.getIcon("nothing.gif"));
    exitHandler = v;
  }

  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    this.exitHandler.save();

  }

  public void release() {
    exitHandler = null;
  }
}
