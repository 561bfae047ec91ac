package com.ixbenia.mouse.Object;

/**
 * Transformed Mouse Adapter with empty methods, so subclasses override only the ones they need.
 */
public class PlotMouseAdapter implements PlotMouseListener {

    /**
     * Empty bodies let a subclass override one callback and ignore the rest.
     */
    public void mousePressed(TransformedMouseEvent evt) {
    }

    public void mouseReleased(TransformedMouseEvent evt) {
    }

    public void mouseClicked(TransformedMouseEvent evt) {
    }

    public void mouseEntered(TransformedMouseEvent evt) {
    }

    public void mouseExited(TransformedMouseEvent evt) {
    }

    public void mouseDragged(TransformedMouseEvent evt) {
    }

    public void mouseMoved(TransformedMouseEvent evt) {
    }
}
