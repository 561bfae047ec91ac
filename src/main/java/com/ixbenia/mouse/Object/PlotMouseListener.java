/*
 * Callbacks for mouse events delivered as TransformedMouseEvent, which pairs the raw screen point
 * with that point mapped through the inverse of a copied transform; PlotMouseAdapter implements
 * each callback as empty.
 */
package com.ixbenia.mouse.Object;

/**
 * Interface for Transformed Mouse events.
 */
public interface PlotMouseListener {

    public void mousePressed(TransformedMouseEvent evt);

    public void mouseReleased(TransformedMouseEvent evt);

    public void mouseClicked(TransformedMouseEvent evt);

    public void mouseEntered(TransformedMouseEvent evt);

    public void mouseExited(TransformedMouseEvent evt);

    public void mouseDragged(TransformedMouseEvent evt);

    public void mouseMoved(TransformedMouseEvent evt);
}
