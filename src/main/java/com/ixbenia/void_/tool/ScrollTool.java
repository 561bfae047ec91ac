/*
 * Pans the viewport by dragging. A press records start and current points as integer-truncated
 * transformed coordinates; each drag moves the current point and translates the view by the offset
 * from the start, divided by the viewport scale and negated. The translation is appended to the
 * inverse view transform, and the inverse of that result is applied as the new view transform.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

public class ScrollTool extends BaseTool

{

	AffineViewPort viewPort;

	Point startPoint;

	Point currentPoint;

	private static Cursor scrollCursor = ResourceLoader.instance.createCursor(
			"handcursor.gif", new Point(10, 10), "scroll");

    private ImageneGui gui = ImageneGui.getInstance();

	public ScrollTool(AffineViewPort viewPort)
	{
		this.viewPort = viewPort;
	}

	@Override
	public void activate()
	{
	    if (gui != null && gui.getWizard() != null)
            gui.getWizard().showAdvice(WizardDialog.MODE_SECOND, "Scrolling tool", "Scroll");
	}	
	
	public void mouseDragged(TransformedMouseEvent event)
	{
		// currentPoint is created only in mousePressed, so a drag relies on a preceding press.
		currentPoint.setLocation(event.getTransformedX(), event
				.getTransformedY());
		panView(event);
	}

	public void mouseClicked(TransformedMouseEvent event)
	{}


	public void mouseEntered(TransformedMouseEvent event)
	{}

	public void mouseExited(TransformedMouseEvent event)
	{}

	public void mousePressed(TransformedMouseEvent event)
	{
		// Casting to int truncates the coordinates, so sub-unit movement is dropped.
		startPoint = new Point((int) event.getTransformedX(), (int) event
				.getTransformedY());
		currentPoint = new Point((int) event.getTransformedX(), (int) event
				.getTransformedY());
	}

	public void mouseReleased(TransformedMouseEvent event)
	{}

	private void panView(TransformedMouseEvent event)
	{
		double scale = viewPort.getScale();

		// The offset is measured from the press point, not the previous drag. Example: with scale
		// 2, a 10-unit move in x gives dx 5 and the view is translated by -5.
		double dx = (currentPoint.getX() - startPoint.getX()) / scale;
		double dy = (currentPoint.getY() - startPoint.getY()) / scale;

		translateView(-dx, -dy);

	}

	private void translateView(double dx, double dy)
	{
		try
		{
			AffineTransform ivt = viewPort.getInverseTransform();

			// The translation goes onto the inverse first; inverting back yields the view
			// transform to apply.
			ivt.concatenate(AffineTransform.getTranslateInstance(dx, dy));

			AffineTransform vt = ivt.createInverse();

			viewPort.applyTransform(vt);
		}
		catch (NoninvertibleTransformException e)
		{
			// The checked exception is rethrown unchecked, so a singular view transform ends the
			// drag with an error.
			throw new IllegalStateException(
					"Noninvertible transform in AffineViewPort");
		}
	}

	@Override
	public Cursor getCursor()
	{
		return scrollCursor;
	}

}
