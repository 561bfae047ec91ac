/*
 * Holds the translated grid name and the integer kind codes for rows, columns and cells.
 */
package com.ixbenia.grid;

import com.ixbenia.i18n.Terms;

public class GridConstants {
	public final static String GRID_NAME=Terms.translate("Grid");
	public static int ROW_KIND = 13;
	public static int COLUMN_KIND = 14;
	public static int CELL_KIND = 15;
}
