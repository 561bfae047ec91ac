/*
 * Measures distances on the plot by dragging. A press fixes the start point in transformed
 * coordinates, each drag moves the end point, and updateRuler reshapes a line overlay and reports
 * dx, dy and distance through the status listener. The overlay is added to the viewport on
 * activate and removed on deactivate, and its shape is cleared on release so the line disappears
 * between measurements.
 */
package com.ixbenia.void_.tool;

import com.syrevan.common.io.StringListener;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.NumberFormatter;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class RulerTool extends BaseTool
{
	private static Cursor rulerCursor = ResourceLoader.instance.createCursor(
			"rulercursor.gif", new Point(16, 22), "ruler");

    private ImageneGui gui = ImageneGui.getInstance();

	Line2D line;

	ShapeLayer overlay;

	Point2D startPoint;

	Point2D endPoint;

	AffineViewPort viewPort;

	StringListener statusListener;

	public RulerTool(AffineViewPort viewPort, StringListener statusListener)
	{
		this.viewPort = viewPort;

		this.statusListener = statusListener;

		overlay = new ShapeLayer();

		line = new Line2D.Double();
	}

	/*** MouseListener ***/

	public void mousePressed(TransformedMouseEvent event)
	{
		// Set start of ruler
		startPoint = event.getTransformedPoint();

		// End equals start, so the first report reads zero for dx, dy and distance.
		endPoint = startPoint;

		overlay.setShape(line);

		updateRuler();
	}

	public void mouseDragged(TransformedMouseEvent event)
	{
		endPoint = event.getTransformedPoint();

		updateRuler();
	}

	public void mouseReleased(TransformedMouseEvent event)
	{
		// The line is hidden by clearing the shape; the last status text is not replaced here.
		overlay.setShape(null);
		overlay.notifyListeners();
	}

	@Override
	public Cursor getCursor()
	{
		return rulerCursor;
	}

	private void updateRuler()
	{
		double dist = endPoint.distance(startPoint);

		double dx = endPoint.getX() - startPoint.getX();

		double dy = endPoint.getY() - startPoint.getY();

		// The shared line instance is changed in place, so the overlay sees the new endpoints
		// without another setShape.
		line.setLine(startPoint, endPoint);

		statusListener.accept("dx: " + formatValue(dx, 6, 15) + "  dy: "
				+ formatValue(dy, 6, 15) + "  distance: "
				+ formatValue(dist, 6, 15));

		overlay.notifyListeners();
	}

	@Override
	public void activate()
	{
	    if (gui != null && gui.getWizard() != null)
	        gui.getWizard().showAdvice(WizardDialog.MODE_SECOND, "Ruler tool", "Ruler");
	    
		// The wizard advice, when shown, comes before the overlay is attached.
		viewPort.addPaintable(overlay);
	}

	@Override
	public void deactivate()
	{
		viewPort.removePaintable(overlay);
	}

	private static String formatValue(double value, int maxImportant,
			int maxDigits)
	{
		return NumberFormatter.formatPadded(value, maxImportant, maxDigits);
	}
}
