package com.ixbenia.void_.histogram;

import java.util.HashMap;

/**
 * Brackets a plot update: while any update of a panel is open, its print button is disabled, so
 * a half-drawn plot is not captured.
 */
class UpdateBatch {

	/**
	 * Open counts are kept per panel in one static map; a panel leaves it when its last open
	 * update ends.
	 */
	private static final HashMap openCounts = new HashMap();

	static void begin(CapturePanel panel) {
		Integer count = (Integer) openCounts.get(panel);
		openCounts.put(panel, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		panel.setPrintEnabled(false);
	}

	static void end(CapturePanel panel) {
		Integer count = (Integer) openCounts.get(panel);
		// An end without a matching begin still re-enables printing.
		if (count == null || count.intValue() <= 1) {
			openCounts.remove(panel);
			panel.setPrintEnabled(true);
		} else {
			openCounts.put(panel, Integer.valueOf(count.intValue() - 1));
		}
	}
}
