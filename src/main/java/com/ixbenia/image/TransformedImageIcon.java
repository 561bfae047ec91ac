/*
 * Wraps a BufferedImage as a Swing Icon that is drawn through an affine transform. The constructor
 * calls updateSize, which stores the transform and sizes the icon from the transformed image
 * bounds; paintIcon then draws with that same stored transform, so calling updateSize again
 * changes both the reported size and the drawing.
 */
package com.ixbenia.image;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public class TransformedImageIcon implements Icon {
    BufferedImage image;
    AffineTransform transform;
    int width;
    int height;
    public TransformedImageIcon(BufferedImage image, AffineTransform transform) {
        this.image = image;
        updateSize(transform);
    }
    
    /**
     * Size is the integer box enclosing the transformed raster bounds, e.g. a 100x50 image rotated
     * 90 degrees gives width 50, height 100.
     */
    public void updateSize(AffineTransform transform) {
        this.transform = transform;
        
        Rectangle untransformedBounds = image.getRaster().getBounds();
        
        GeneralPath boundsPath = new GeneralPath(untransformedBounds);
        boundsPath.transform(transform);
        
        Rectangle newBounds = boundsPath.getBounds();
        width = newBounds.width;
        height = newBounds.height;
    }
    public int getIconHeight() {
        return height;
    }
    public int getIconWidth() {
        return width;
    }
    public void paintIcon(Component component, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g;
        // Work on a copy so the translation added below does not build up in the stored transform
        // across repaints.
        AffineTransform composite = new AffineTransform(transform);
        Rectangle origin = transform.createTransformedShape(image.getRaster().getBounds()).getBounds();
        // preConcatenate shifts the image after its own transform, so the top left corner of the
        // transformed bounds is drawn at the x, y offset Swing passes in.
        composite.preConcatenate(AffineTransform.getTranslateInstance(x - origin.x, y - origin.y));
        g2.drawImage(image, composite, component);
    }
}
