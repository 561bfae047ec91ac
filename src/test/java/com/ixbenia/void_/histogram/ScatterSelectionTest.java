package com.ixbenia.void_.histogram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.ixbenia.util.ResourceLoader;

/**
 * Needs a display: run under xvfb-run -a.
 */
class ScatterSelectionTest {

	private Point2D.Double pixel(ScatterPlotPanel plot, double x, double y) {
		Point2D.Double p = new Point2D.Double(x, y);
		plot.getTransform().transform(p, p);
		p.x += plot.plotBounds.x;
		p.y += plot.plotBounds.y;
		return p;
	}

	@Test
	void rectangleAndLassoSelectTheRowsInside() throws Exception {
		LabeledMatrix m = new LabeledMatrix(new float[][] {{1, 2, 8, 9}, {1, 2, 8, 9}},
				new String[] {"a", "b", "c", "d"}, new String[] {"X", "Y"});
		if (ResourceLoader.instance == null)
			ResourceLoader.instance = new ResourceLoader("icons");
		BaseFrame[] frame = new BaseFrame[1];
		JFrame window = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new BaseFrame(m);
			window.add(frame[0]);
			window.setSize(600, 500);
			window.setVisible(true);
		});
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> { });
		ScatterPlotPanel plot = (ScatterPlotPanel) frame[0].plot;
		plot.onViewChanged(new HistogramEvent(m));

		Point2D.Double low = pixel(plot, 0.5, 2.5);
		Point2D.Double high = pixel(plot, 2.5, 0.5);
		Vector inRect = plot.findIndicesInRect(new Rectangle((int) low.x, (int) low.y,
				(int) (high.x - low.x), (int) (high.y - low.y)));
		assertEquals(2, inRect.size());
		assertEquals(Integer.valueOf(0), inRect.get(0));
		assertEquals(Integer.valueOf(1), inRect.get(1));

		GeneralPath lasso = new GeneralPath();
		Point2D.Double p = pixel(plot, 7, 7);
		lasso.moveTo(p.x, p.y);
		p = pixel(plot, 10, 7);
		lasso.lineTo(p.x, p.y);
		p = pixel(plot, 10, 10);
		lasso.lineTo(p.x, p.y);
		p = pixel(plot, 7, 10);
		lasso.lineTo(p.x, p.y);
		lasso.closePath();
		Vector inLasso = plot.findIndicesIn(lasso);
		assertEquals(2, inLasso.size());
		assertEquals(Integer.valueOf(2), inLasso.get(0));
		assertEquals(Integer.valueOf(3), inLasso.get(1));
		window.dispose();
	}
}
