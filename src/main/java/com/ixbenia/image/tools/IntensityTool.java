/*
 * Reports the values of every image in an ImageSet at the pointer position, sending one string to
 * a StringListener whenever the mouse is released or leaves the view. Each event passes its
 * transformed point to showIntensities, which walks the set in index order and joins each image's
 * full name with its value at that point.
 */
package com.ixbenia.image.tools;

import com.syrevan.common.io.StringListener;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.util.NumberFormatter;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.void_.tool.BaseTool;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Tool to examine data values within an image
 */
public class IntensityTool extends BaseTool {

	/**
	 * Shared by all instances, with the hotspot at (16, 26) of the icon image.
	 */
	private static Cursor intensityCursor = 
		ResourceLoader.instance.createCursor(
			"imageintensitiesicon.gif", new Point(16, 26), "intensity");
	
	ImageSet image;
	
	StringListener output;

	private ImageneGui gui = ImageneGui.getInstance();

	public IntensityTool(ImageSet image, StringListener output) {
		this.image=image;
		this.output=output;
	}
	
	@Override
	public void mouseExited(TransformedMouseEvent e) {
		showIntensities(e);
	}
	
	@Override
	public void mouseReleased(TransformedMouseEvent e) {
		showIntensities(e);
	}
	
	@Override
	public void activate() {
		if (gui != null && gui.getWizard() != null) {
			gui.getWizard().showAdvice(
				WizardDialog.MODE_SECOND, "Intensity tool", "Image Intensities"
			);
		}		
	}
	
	@Override
	public Cursor getCursor() { return intensityCursor; }	
	
	/**
	 * Entries are appended back to back with no separator between images. The starting capacity of
	 * 30 characters per image is only a size estimate, and the buffer grows past it as needed.
	 */
	private void showIntensities(TransformedMouseEvent e) {
		Point2D p=e.getTransformedPoint();
		StringBuffer sb = new StringBuffer(30*image.size());
		for (int i=0; i<image.size(); i++) {
			BaseRasterWarp v=image.getImage(i);
			
			sb.append(v.getFullName());
			sb.append(": ");
			sb.append(NumberFormatter.formatPadded(v.valueAt(p), 6, 15));
		}
		output.accept(sb.toString());
	}
}
