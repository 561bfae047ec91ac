/*
 * Callback contract for slice selection and view-change events, also exposing the current
 * selection.
 */
package com.ixbenia.void_.histogram;

import java.util.EventListener;

public interface PieSelectionListener extends EventListener {
	
	void onSliceSelected(EventSource e);
	
	EventSource getSelection();

	void onViewChanged(HistogramEvent e);

}
