package com.ixbenia.void_.histogram;

/**
 * A plot window whose axes follow the scale of its plot.
 */
interface AxisFrame {

	/**
	 * Updates the axis controls for data that can be shown on a log scale.
	 */
	void updateLogAxes();

	/**
	 * Updates the axis controls for data that only allows a linear scale.
	 */
	void updateLinearAxes();
}
