/*
 * Zooms one viewport by clicks and by dragging a selection rectangle painted on a separate host
 * viewport's overlay. A press records the transformed point and time; a left drag shows the
 * rectangle. On release, a press shorter than clickDelay counts as a click, otherwise a left
 * release fits the viewport to the rectangle. A left click zooms in by 2 at once, while a right
 * click waits clickDelay on a Swing timer so that a second quick right click fits the whole view
 * instead of zooming out by 0.5. Click zooms pass half the viewport's width and height as the
 * screen position.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Timer;

public class ZoomRectTool extends BaseTool

{
	/**
	 * Milliseconds; serves as both the click threshold and the timer delay.
	 */
	private static final long clickDelay = 250L;

	private static Cursor zoomCursor = ResourceLoader.instance.createCursor(
			"zoomcursor.gif", new Point(13, 13), "zoom");

	boolean dragging = false;

	boolean armed = false;

	Point2D.Double pressPoint;

	AffineViewPort host;

	AffineViewPort viewPort;

	ShapeLayer overlay;

	Rectangle2D.Double selectionRect;

	long clickTime = 0L;

	long pressTime = 0L;

	/**
	 * Right click awaiting the timer; read by the timer callback.
	 */
	TransformedMouseEvent pendingEvent;

	final Timer clickTimer;

	public ZoomRectTool(AffineViewPort host, AffineViewPort viewPort)
	{

		this.host = host;
		this.viewPort = viewPort;

		overlay = new ShapeLayer();

		selectionRect = new Rectangle2D.Double();

		ActionListener doOneClick = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				Timer t = (Timer) evt.getSource();
				// Stopping the timer makes it fire once per pending click.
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
		// Right drags draw no rectangle, and a long right press does nothing on release.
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

		// Example: 180 ms from press to release is a click; 300 ms takes the rectangle path even
		// without movement.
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
				zoomAt(event);
			}
			else
			{ // Wait to see if a double click is occuring
				// restart also covers a timer stopped earlier, giving a fresh full delay.
				pendingEvent = event;
				clickTimer.restart();
			}
		}
		else
		// It wasn't a click - a zoom rectangle was probably formed...
		{
			if (event.isLeftButton())
			{
				// The rectangle is rebuilt from the release point rather than the last drag
				// position.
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
					.getTransformedY(), viewPort.getWidth() / 2, viewPort
					.getHeight()
					/ 2, 2.0);
		}
		else if (event.isRightButton())
		{
			viewPort.zoomAbout(event.getTransformedX(), event
					.getTransformedY(), viewPort.getWidth() / 2, viewPort
					.getHeight()
					/ 2, 0.5);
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
		// The overlay goes on host while zooms act on viewPort.
		host.addPaintable(overlay);
	}

	@Override
	public void deactivate()
	{
		host.removePaintable(overlay);
		// Clearing the shape keeps a stale rectangle from showing on the next activate.
		overlay.setShape(null);
	}

}
