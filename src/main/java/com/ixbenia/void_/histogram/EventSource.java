package com.ixbenia.void_.histogram;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayList;

/**
 * Posts PlotEvents on the system event queue and,
 * when they are dispatched, passes them to all of its listeners.
 */

public class EventSource {
	
	/**
	 * Listeners are kept in order with no duplicates; each is told when it is attached or detached
	 * through onSliceSelected.
	 */
	protected ArrayList listeners = new ArrayList();
	
	/**
	 * Shared by all instances and set again by each constructor.
	 */
	private static EventQueue eventQueue;
	
    // the queue calls processEvent() through HistogramEvent.dispatch()
	public EventSource() {
		eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();		
	}
	
    public void addListener(PieSelectionListener listener) {  
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A newly added listener is given this source right away.
            listener.onSliceSelected(this);
        }
    }
    

    

    
    public void removeListener(PieSelectionListener listener) {  
        listeners.remove(listener);
        // Called with null to signal detachment, even if the listener was never attached.
        listener.onSliceSelected((EventSource)null);
    }
	
	public void removeAllListeners() {
		while (!listeners.isEmpty()) {
			PieSelectionListener listener = (PieSelectionListener) listeners.get(0);
			listeners.remove(listener);
			// let the listener know that we are detaching ...
			listener.onSliceSelected((EventSource)null);
		}
	}
	
	boolean hasListener(Object listener) {
		return listeners.contains(listener);
	}
    
	// posts a new HistogramEvent for this source

    public void postEvent() {
         // Events are queued rather than sent now, so listeners run later on the event dispatch
         // thread.
         eventQueue.postEvent(new HistogramEvent(this));
    }    
    
    public void postEventWithId(int id) {
        eventQueue.postEvent(new HistogramEvent(this, id));
    }    
    
	// PlotEvents are delegated to our listeners.

   public void processEvent(AWTEvent e) {
        if (e instanceof HistogramEvent) {
            // Returns early when there are no listeners.
            if (listeners.size()==0)  return;
            for (int i=0;  i < listeners.size();  i++) {
                PieSelectionListener h = (PieSelectionListener) listeners.get(i);
                h.onViewChanged( (HistogramEvent)e );
            }
        }
    }
	
	// returns the listeners that are instances of the given class
	ArrayList getListeners(Class cls) {
		ArrayList list = new ArrayList();
		int size = listeners.size();
		for (int i=0; i < size; i++) {
			if (cls.isInstance(listeners.get(i))) {
				list.add(listeners.get(i));
			}
		}
		return list;
	}
    
    
}
