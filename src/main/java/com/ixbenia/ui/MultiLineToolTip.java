package com.ixbenia.ui;

import com.ixbenia.swing.CustomToolTip;

/**
 * Tool tip that shows a text with line breaks ("\n") as several lines.
 */
public class MultiLineToolTip extends CustomToolTip {
}
