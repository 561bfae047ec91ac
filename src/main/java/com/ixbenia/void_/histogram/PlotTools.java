package com.ixbenia.void_.histogram;

import com.ixbenia.util.ResourceLoader;

/**
 * Helpers for the plot toolbars.
 */
class PlotTools {

	/**
	 * Loads a toolbar icon ahead of use, so a missing image is reported when the toolbar is built.
	 */
	static void preloadIcon(String name) {
		// With no ResourceLoader instance the check is skipped silently. Only a null icon is
		// reported, on standard output.
		if (ResourceLoader.instance != null && ResourceLoader.instance.getIcon(name) == null)
			System.out.println("PlotTools: icon not found: " + name);
	}
}
