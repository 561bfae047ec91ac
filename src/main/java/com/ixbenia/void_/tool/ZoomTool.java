/*
 * Zooms its viewport by clicks and by dragging a selection rectangle drawn on an overlay of that
 * same viewport. A press records the transformed point and time; a left drag updates and repaints
 * the rectangle. On release, a press shorter than clickDelay is a click: a left click zooms in by
 * 2 at once, a right click starts a Swing timer that later zooms out by 0.5 unless another quick
 * right click arrives first and fits the whole view. A longer left press fits the view to the
 * rectangle. Click zooms anchor on the event's transformed point and its raw x and y. Activating
 * shows wizard advice when available and attaches the overlay.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Timer;

public class ZoomTool extends BaseTool

{
	/**
	 * Milliseconds; used as both the click threshold and the single-click timer delay.
	 */
	private static final long clickDelay = 250L;

	private static Cursor zoomCursor = ResourceLoader.instance.createCursor(
			"zoomcursor.gif", new Point(13, 13), "zoom");

	boolean dragging = false;

	boolean armed = false;

	Point2D.Double pressPoint;

	AffineViewPort viewPort;

	ShapeLayer overlay;

	Rectangle2D.Double selectionRect;

	long clickTime = 0L;

	long pressTime = 0L;

	/**
	 * Right click held until the timer fires, then passed to zoomAt.
	 */
	TransformedMouseEvent pendingEvent;

	final Timer clickTimer;

    private ImageneGui gui = ImageneGui.getInstance();

	public ZoomTool(AffineViewPort viewPort)
	{

		this.viewPort = viewPort;

		overlay = new ShapeLayer();

		selectionRect = new Rectangle2D.Double();

		ActionListener doOneClick = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				Timer t = (Timer) evt.getSource();
				// The timer is stopped so each pending right click zooms once.
				t.stop();
				zoomAt(pendingEvent);
			}
		};
		clickTimer = new Timer((int) clickDelay, doOneClick);

	}

	/*** MouseListener ***/

	public void mousePressed(TransformedMouseEvent event)
	{

		pressPoint = new Point2D.Double(event.getTransformedX(), event
				.getTransformedY());

		pressTime = System.currentTimeMillis();

	}

	public void mouseDragged(TransformedMouseEvent event)
	{
		// Right drags leave the rectangle untouched and do not set dragging.
		if (event.isRightButton())
			return;

		selectionRect.setFrameFromDiagonal(pressPoint.getX(), pressPoint.getY(),
				event.getTransformedX(), event.getTransformedY());
		overlay.setShape(selectionRect);
		overlay.notifyListeners();

		dragging = true;
	}

	public void mouseReleased(TransformedMouseEvent event)
	{

		overlay.setShape(null);

		// Example: a release 120 ms after the press is a click; 400 ms is treated as a finished
		// rectangle drag.
		if (System.currentTimeMillis() - pressTime < clickDelay)
		{
			// A click has just occured...

			// Wait to see if a double click follows

			if (clickTimer.isRunning())
			{
				clickTimer.stop();

				if (event.isRightButton())
				{
					viewPort.fitToView();
				}
			}
			else if (event.isLeftButton())
			{
				// Left clicks zoom in immediately, with no wait for a double click.
				viewPort.zoomAbout(event.getTransformedX(), event
						.getTransformedY(), event.getX(), event.getY(), 2.0);
			}
			else
			{ // Wait to see if a double click is occuring
				pendingEvent = event;
				clickTimer.restart();
			}
		}
		else
		// It wasn't a click - a zoom rectangle was probably formed...
		{
			if (event.isLeftButton())
			{
				// The rectangle is taken from press to release point, so the final position counts
				// even if the last drag event differed.
				selectionRect.setFrameFromDiagonal(pressPoint.getX(),
						pressPoint.getY(), event.getTransformedX(), event
								.getTransformedY());
				viewPort.fitToRect(selectionRect);
			}
		}

		dragging = false;

	}

	private void zoomAt(TransformedMouseEvent event)
	{
		if (event.isLeftButton())
		{
			viewPort.zoomAbout(event.getTransformedX(), event
					.getTransformedY(), event.getX(), event.getY(), 2.0);
		}
		else if (event.isRightButton())
		{
			// Factor 0.5 zooms out by half, the opposite of the 2.0 left-click zoom.
			viewPort.zoomAbout(event.getTransformedX(), event
					.getTransformedY(), event.getX(), event.getY(), 0.5);
		}
	}

	@Override
	public Cursor getCursor()
	{
		return zoomCursor;
	}

	@Override
	public void activate()
	{
	    // Advice is shown only when both the GUI and its wizard exist.
	    if (gui != null && gui.getWizard() != null)
            gui.getWizard().showAdvice(WizardDialog.MODE_SECOND, "Zoom tool", "Zoom");
		viewPort.addPaintable(overlay);
	}

	@Override
	public void deactivate()
	{
		viewPort.removePaintable(overlay);
		// The shape is cleared so a leftover rectangle does not reappear after reactivation.
		overlay.setShape(null);
	}

}
