/*
 * Paints a chart icon sized to the panel and changes its visible data range when the mouse is
 * pressed. The press point is mapped into data coordinates through the inverse view transform.
 * zoomAt then recentres the range on that point, while a control-press refits the view instead.
 */
package com.ixbenia.chart;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.JPanel;

/**
 * Panel that paints a ChartIcon and zooms in or out around the clicked point;
 * a control-click fits the view to the bounds.
 */
public class ZoomablePanel extends JPanel {

    ChartIcon view;

    public ZoomablePanel(ChartIcon view) {
        super();
        setView(view);
        addMouseListener(new ZoomMouseListener());
    }

    public ChartIcon getView() {
        return view;
    }

    public void setView(ChartIcon view) {
        this.view = view;
    }

    public void paint(Graphics g) {
        // The icon is resized to the panel on every paint, so it follows panel resizes.
        view.setIconHeight(getHeight());
        view.setIconWidth(getWidth());
        view.paintIcon(this, g, 0, 0);
    }

    private void zoomAt(double mouseX, double mouseY, double factor) {
        // This holds the new full width: the current width divided by factor, so a factor of 2
        // halves it. An x range of 0 to 100 clicked at 30 becomes 5 to 55.
        double halfWidth = (view.getMaxX() - view.getMinX()) / factor;
        double halfHeight = (view.getMaxY() - view.getMinY()) / factor;

        view.setRect(mouseX - halfWidth / 2, mouseY - halfHeight / 2,
          mouseX + halfWidth / 2, mouseY + halfHeight / 2);
        repaint();
    }

    private class ZoomMouseListener implements MouseListener {

        public void mouseClicked(MouseEvent e) {
            // do nothing
        }

        public void mouseReleased(MouseEvent e) {
            // do nothing
        }

        public void mouseEntered(MouseEvent e) {
            // do nothing
        }

        public void mousePressed(MouseEvent e) {
            try {
                // The inverse is computed before the modifier check, so a non-invertible transform
                // makes every press do nothing, including a control-press.
                java.awt.geom.Point2D clickPoint = view.getViewTransform().createInverse().transform(
                  new java.awt.geom.Point2D.Double(e.getX(), e.getY()), null);

                if (e.isControlDown()) {
                    view.fitBounds();
                } else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                    zoomAt(clickPoint.getX(), clickPoint.getY(), 2d);
                } else {
                    // A press without button 1 and without control zooms out by doubling the
                    // range.
                    zoomAt(clickPoint.getX(), clickPoint.getY(), 0.5d);
                }
            } catch (NoninvertibleTransformException e1) {
                // do nothing
            }
        }

        public void mouseExited(MouseEvent e) {
            // do nothing
        }
    }
}
