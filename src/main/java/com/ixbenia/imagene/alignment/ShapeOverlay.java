/*
 * Chart layer that records drawing commands and replays them in order on each draw, mapping stored
 * coordinates through the view transform at paint time. The add methods queue closures. setColor
 * queues a color change that affects every later command until the next one, so call order
 * matters. clear empties the queue. Listeners are ignored, and getBounds reports an empty
 * rectangle at the origin.
 */
package com.ixbenia.imagene.alignment;

import com.ixbenia.chart.Layer;
import com.ixbenia.mouse.Object.ToggleListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

public class ShapeOverlay implements Layer {
	private interface DrawOp {
		public void draw(Graphics2D g, AffineTransform xform);
	}

	ArrayList operations = new ArrayList(100);

	/**
	 * Stores the bounding-box corners rather than a fixed pixel size, so the oval scales with the
	 * view. For example, center (10,10) with radius 2 under a 3x scale draws a 12-by-12 oval from
	 * (24,24).
	 */
	public void addOval(double x, double y, double radius) {
		final Point2D upperLeft = new Point2D.Double(x - radius, y - radius);
		final Point2D lowerRight = new Point2D.Double(x + radius, y + radius);

		DrawOp op = new DrawOp() {
			public void draw(Graphics2D g, AffineTransform xform) {
				Point2D tUpperLeft = xform.transform(upperLeft, null);
				Point2D tLowerRight = xform.transform(lowerRight, null);
				int tDx = (int) Math.round(tLowerRight.getX() - tUpperLeft.getX());
				int tDy = (int) Math.round(tLowerRight.getY() - tUpperLeft.getY());

				g.drawOval((int) Math.round(tUpperLeft.getX()), (int) Math.round(tUpperLeft
						.getY()), tDx, tDy);
			}
		};

		operations.add(op);
	}

	public void addLine(double x1, double y1, double x2, double y2) {
		final Point2D pt1 = new Point2D.Double(x1, y1);
		final Point2D pt2 = new Point2D.Double(x2, y2);

		DrawOp op = new DrawOp() {
			public void draw(Graphics2D g, AffineTransform xform) {
				Point2D tPt1 = xform.transform(pt1, null);
				Point2D tPt2 = xform.transform(pt2, null);

				g.drawLine((int) Math.round(tPt1.getX()), (int) Math.round(tPt1.getY()), (int) Math
						.round(tPt2.getX()), (int) Math.round(tPt2.getY()));
			}
		};
		operations.add(op);
	}


	/**
	 * Queues four separate lines, one per edge of the box with corners (x1,y1) and (x2,y2), so a
	 * later setColor does not reach them.
	 */
	public void addRect(double x1, double y1, double x2, double y2) {
		addLine(x1, y1, x1, y2);
		addLine(x2, y1, x2, y2);
		addLine(x1, y2, x2, y2);
		addLine(x1, y1, x2, y1);
	}

	public void setColor(final Color c) {
		operations.add(new DrawOp() {
			public void draw(Graphics2D g, AffineTransform xform) {
				g.setColor(c);
			}
		});
	}


	/**
	 * Replays every queued operation in insertion order. Until a queued setColor runs, drawing
	 * uses whatever color g already has.
	 */
	public void draw(Graphics2D g, AffineTransform xform,
			Rectangle clipPath, ImageObserver observer) throws NoninvertibleTransformException {
		for (int i = 0; i < operations.size(); i++) {
			DrawOp op = (DrawOp) operations.get(i);
			op.draw(g, xform);
		}
	}

	public void addListener(ToggleListener listener) {
	}

	public void removeListener(ToggleListener listener) {
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, 0, 0);
	}

	void addShape(final Shape shape) {
		operations.add(new DrawOp() {
			public void draw(Graphics2D g, AffineTransform xform) {
				// Copying into a GeneralPath lets any Shape be transformed on each paint, while
				// the stored shape keeps its original coordinates.
				GeneralPath gp = new GeneralPath(shape);
				Shape transformed = gp.createTransformedShape(xform);

				g.draw(transformed);
			}
		});
	}


	public void clear() {
		operations.clear();
	}
}
