package com.ixbenia.util;

import com.syrevan.observable.ObservableBoolean;

/**
 * A view that can be identified by title and refreshed on demand.
 */
public interface ViewController {

  /**
   * Provide a title for the view that can be used to identify the view.
   *
   * @return String
   */
  public String getTitle();

  /**
   * Called to make the view redraw from its current state.
   */
  public void refresh();

  public ObservableBoolean getModel();
}
