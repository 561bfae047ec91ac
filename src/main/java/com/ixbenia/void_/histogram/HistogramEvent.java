/*
 * An AWT event carrying an integer type tag; when the event queue dispatches it, it passes itself
 * back to its source's processEvent.
 */
package com.ixbenia.void_.histogram;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class HistogramEvent extends AWTEvent implements ActiveEvent
{
  public static final int EVENT_ID = 3233;

  public static final int TYPE_NONE = 0;
  static final int TYPE_SELECTION = 1;
  static final int TYPE_VALUE = 2;
  static final int TYPE_LABEL = 3;
  
  static final int TYPE_SIZE = 5;

  int type;

  public HistogramEvent(EventSource source)
  {
    this(source, TYPE_NONE);
  }

  public HistogramEvent(EventSource source, int type)
  {
    // The dispatch method casts getSource back to EventSource, so the source given here must be
    // one.
    super(source, EVENT_ID);
    this.type = type;
  }

  public int getType() { return type; }

  /**
   * Called by the event queue on the event dispatch thread.
   */
  public void dispatch() { ((EventSource) getSource()).processEvent(this); }
}
