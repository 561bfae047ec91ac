package com.ixbenia.chart;

import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

/**
	This class coordinates multiple paintables and mouse listening objects in an
	affine coordinate system maintained by an AffineTransformation.  It is in
	essence a JPanel but the paintables it delegates drawing to do not have to know
	the affine transform - instead, using the inverse transform, they should convert
	"device coordinates" into real coordinates and vice versa.  One can use
	different transforms to display different types of information, etc.
	<p>
	In addition to providing a front end to the paint/transform system, this class
	also dispatches mouse events as TransformedMouseEvents which contain transformed
	coordinate information.
*/
public class AffineViewPort extends JPanel implements ToggleListener
{
	protected AffineTransform transform;

	protected List paintables;

	//
	//	Mouse and transform listeners
	protected Set mouseListeners = new HashSet();
	protected Set transformListeners = new HashSet();

	protected PaintCache cache = new PaintCache();

	// Set when a scroll operation has occurred
	// but the paint cache is still fresh.
	// Causes us to scroll existing image but then must
	// force a repaint for the uncovered piece(s).
	private boolean fullRepaintPending = false;
	
	// Number of units in view-space that this is scrolled.
	// Useful in conjunction with fullRepaintPending.
	int
	shiftX = 0,
	shiftY = 0;

	// Component that is repainted when the transform changes.
	private Component repaintTarget = this;

	private Set boundsListeners = new HashSet();

	public AffineViewPort(AffineTransform transform)
	{
		super();

		this.transform = transform;

		setAutoscrolls(true);

		paintables = new ArrayList();

		// The relay registers itself with this panel in its constructor, so no reference needs to
		// be kept here.
		new MouseRelay();

		setOpaque(false);
	}

	public AffineViewPort()
	{
		this(new AffineTransform());
	}

	public void setRepaintTarget(Component component)
	{
		this.repaintTarget = component;
	}

	public void applyTransform(AffineTransform transform)
	{
		this.transform = transform;

		// The repaint is requested before the listeners run; it is only queued, so listeners can
		// still act before painting happens.
		repaintTarget.repaint();

		Iterator iter = transformListeners.iterator();
		TransformEvent te = new TransformEvent(this, transform);

		while(iter.hasNext()) {
			((TransformListener)iter.next()).transformChanged(te);
		}
	}

	/** Returns the scaling factor of this AffineViewPort.  <b>If there is some
		oblique skew in the transform, this will return the scale as measured along
		the x-plane.</b>
	*/
	public double getScale()
	{
		try {

			Point2D.Double pt1 = new Point2D.Double(1, 0);
			Point2D.Double pt2 = new Point2D.Double(0, 0);
			// The inverse of the device unit vector gives data units per pixel. For example, at
			// scale 2 this returns 0.5.
			pt1 = (Point2D.Double)transform.inverseTransform(pt1, null);
			pt2 = (Point2D.Double)transform.inverseTransform(pt2, null);

			return pt1.distance(pt2);
		}
		catch(NoninvertibleTransformException e)
		{
			throw new IllegalStateException("Noninvertible transform in AffineViewPort");
		}
	}

	public AffineTransform getTransform()
	{
		// A copy is returned so that callers cannot change the live transform without going
		// through applyTransform.
		return new AffineTransform(transform);
	}

	public AffineTransform getInverseTransform()
	{
		try {
			return transform.createInverse();
		}
		catch(NoninvertibleTransformException e)
		{
			throw new IllegalStateException("Noninvertible transform in AffineViewPort");
		}
	}

	public void panX(int amt)
	{
		fullRepaintPending = true;

		AffineTransform trans = new AffineTransform(transform);

		// A translation applied before the transform works in device units, so amt is in pixels
		// whatever the zoom is. A positive amt moves the content left.
		AffineTransform shift = AffineTransform.getTranslateInstance(-amt, 0);

		trans.preConcatenate(shift);
		shiftX += amt;

		applyTransform(trans);
	}

	public void panY(int amt)
	{
		fullRepaintPending = true;

		AffineTransform trans = new AffineTransform(transform);

		AffineTransform shift = AffineTransform.getTranslateInstance(0, -amt);

		trans.preConcatenate(shift);
		shiftY += amt;

		applyTransform(trans);
	}

	public void centerOn(double x, double y)
	{
		AffineTransform newTransform;

		// Only the x scale is used, and rotation or skew are discarded; the result has a uniform
		// scale.
		double scale = transform.getScaleX();

		// Transform the real coordinate point
		//
		double
			newX = scale*x,
			newY = scale*y;

		// Compute the real translation amount
		//
		double
			deltaX = (getWidth()/2) - newX,
			deltaY = (getHeight()/2) - newY;

		newTransform = new AffineTransform(scale, 0, 0, scale, deltaX, deltaY);

		applyTransform(newTransform);
	}

	/** Argument coordinates refer to a point on the real plane,
		and the next two arguments are the viewport coordinates of
		that point.  The fifth argument is the zoom factor.
	*/
	public void zoomAbout(double cx, double cy, int vx, int vy, double scale)
	{
		AffineTransform newTransform = new AffineTransform(this.transform);
		newTransform.scale(scale, scale);
		// Removing the translation leaves only the scaled linear part. The following step then
		// places (cx,cy) exactly at (vx,vy).
		newTransform.translate(-newTransform.getTranslateX(), -newTransform.getTranslateY());

		// Now figure out where on the new transformed plane the argument point lies
		Point2D transformedParameter = newTransform.transform(new Point2D.Double(cx, cy), null);

		newTransform.preConcatenate(
									AffineTransform.getTranslateInstance(
																		vx-transformedParameter.getX(),
																		vy-transformedParameter.getY()));

		applyTransform(newTransform);
	}

	public void zoomAtCenter(double zoomFactor)
	{
		// 1.1 zoom factor means point gets bigger

		Point2D.Double center = new Point2D.Double(getWidth()/2, getHeight()/2);
		center = (Point2D.Double)getInverseTransform().transform(center, null);

		scaleAbout(center.getX(), center.getY(), getWidth()/2, getHeight()/2, zoomFactor);
	}

	/** Argument coordinates refer to a point on the real plane,
		and the next two arguments are the viewport coordinates of
		that point.  The fifth argument is the absolute scale of the new transform.
	*/
	public void scaleAbout(double cx, double cy, int vx, int vy,
							double zoom)
	{
		AffineTransform newTransform = new AffineTransform(zoom, 0, 0, zoom,
						vx-zoom*cx, vy-zoom*cy);

		applyTransform(newTransform);
	}

	/**	Zooms about the argument coordinates, using the reciprocal of the current
		transform's scale magnitude as the zoom factor.
	*/
	public void zoomInAt(double cx, double cy,
						int x, int y)
	{
		// The zoom factor is 1 divided by the length of (scaleX, scaleY). For example, at scale 2
		// on both axes the factor is about 0.354.
		zoomAbout(cx, cy, x, y, 1/Math.sqrt(transform.getScaleX()*transform.getScaleX() + transform.getScaleY()*transform.getScaleY()));
	}

	public void fitToView()
	{
		fitToViewRefreshed(false);
	}

	public void fitToViewRefreshed(boolean reallocate)
	{
		fitToRect(computeDataBounds(reallocate));
	}

	/** Adjusts the view of this AffineViewPort so that the argument Rectangle2D, as
		expressed in data coordinates, is entirely in view.  Generally used to implement
		fitToView with the current data-bounds of displayed paintables.
	*/
	public void fitToRect(Rectangle2D datArg)
	{
		Rectangle2D dat = new Rectangle2D.Double();

		double
		viewWidth = getWidth(),
		viewHeight = getHeight(),
		dataWidth = datArg.getWidth(),
		dataHeight = datArg.getHeight();


		double scale;
		// The smaller ratio of view to data decides the scale, so the data fits on both axes. For
		// example, with a 400x200 view and 100x100 data, the scale is 2 and x is padded by 50 on
		// each side.
		if ((viewWidth/dataWidth) < (viewHeight/dataHeight))
		{
			// The x bound is more constrained ...
			//
			scale = viewWidth/dataWidth;

			// We scale to make sure X-dimension just fits
			//
			double newHeight = viewHeight/scale;
			double ypad = (newHeight-dataHeight)/2;
			dat.setRect(datArg.getX(), datArg.getMinY()-ypad, datArg.getWidth(), newHeight);
		}
		else
		{
			// The y dimension more constrains zooming
			//
			scale = viewHeight/dataHeight;

			double newWidth = viewWidth/scale;
			double xpad = (newWidth-dataWidth)/2;
			dat.setRect(datArg.getMinX() - xpad, datArg.getY(), newWidth, datArg.getWidth());
		}

		Insets borders = getInsets();
		Rectangle view = new Rectangle();
		view.width = (getWidth() - borders.left - borders.right);
		view.height = (getHeight() - borders.top - borders.bottom);

		AffineTransform newTrans = new AffineTransform();
		newTrans.scale(scale, scale);
		newTrans.translate(-dat.getMinX(), -dat.getMinY());

		applyTransform(newTrans);
	}

	/** Return bounds of this component, as expressed in data coordinates.
	*/
	public Rectangle2D getViewBounds()
	{
		AffineTransform inverse = getInverseTransform();

		// This reads only translation and scale, so it assumes the transform has no rotation or
		// skew.
		return new Rectangle2D.Double(
			inverse.getTranslateX(),
			inverse.getTranslateY(),
			getWidth()*inverse.getScaleX(),
			getHeight()*inverse.getScaleY());
	}

	/** Add a BoundsListener to this AffineViewPort.  When the set of paintables changes as to
		either require or not require a broader <b>data</b> view, this listener will be
		notified with this object as the source.
	*/
	public void addBoundsListener(BoundsListener listener)
	{
		boundsListeners.add(listener);
	}

	public void removeBoundsListener(BoundsListener listener)
	{
		boundsListeners.remove(listener);
	}

	/** ToggleListener interface: marks the toggled paintable dirty and, when it is
		toggled and its data bounds fall outside the cached bounds, notifies the
		bounds listeners.
	*/
	public void onToggle(ToggleEvent e)
	{
		Layer source = (Layer)e.getSource();

		cache.markDirty(source);

		repaint();

		if (e.getToggled())
		{
			Rectangle2D dataBounds = source.getBounds();
			// Bounds are only ever widened here. Cached bounds that contain the new ones are kept,
			// and clearing the cache forces the next call to recompute.
			if ((dataBounds != null) &&(cachedDataBounds == null || !cachedDataBounds.contains(dataBounds)))
			{
				this.cachedDataBounds = null;
				Iterator bounder = boundsListeners.iterator();

				while(bounder.hasNext()) {
					((BoundsListener)bounder.next()).boundsChanged(this);
				}
			}
		}

	}

	public AffineTransform copyTransform()
	{
		return (AffineTransform)transform.clone();
	}

	public void addPaintable(Layer p)
	{
		paintables.add(p);
		cachedDataBounds = null;
		// addPaintableQuiet leaves out this step, so that paintable does not repaint this view on
		// its own.
		p.addListener(this);
	}

	protected void addPaintableQuiet(Layer p)
	{
		paintables.add(p);
		cachedDataBounds = null;
	}

	public void removePaintable(Layer p)
	{
		paintables.remove(p);
		cachedDataBounds = null;
		// The paintable is also dropped from the cache lists, so no stale reference stays in the
		// image snapshot.
		cache.forget(p);
	}

	/** Clear transformListener, boundsListener and paintable assignments and flush the paint cache.
	*/
	public void clearCache()
	{
		// Listeners are cleared along with the paintables, so anyone registered earlier must
		// register again.
		transformListeners.clear();
		boundsListeners.clear();
		paintables.clear();
		cachedDataBounds = null;
		cache.flush();
	}

	public Layer []getPaintableArray()
	{
		return (Layer [])paintables.toArray(new Layer[0]);
	}

	public synchronized void addMouseListener(PlotMouseListener p)
	{
		mouseListeners.add(p);
	}

	public synchronized void removeMouseListener(PlotMouseListener p)
	{
		mouseListeners.remove(p);
	}

	/** Makes p the only listener that receives the transformed mouse events. */
	public synchronized void setMouseTool(PlotMouseListener p)
	{
		mouseListeners.clear();
		mouseListeners.add(p);
	}

	public synchronized void addTransformListener(TransformListener l)
	{
		transformListeners.add(l);
	}

	public synchronized void removeTransformListener(TransformListener l)
	{
		transformListeners.remove(l);
	}

	public void paintComponent(Graphics g1)
	{
		super.paintComponent(g1);

		Rectangle bounds = new Rectangle();
		bounds.width = getWidth();
		bounds.height = getHeight();
		bounds.x = 0;
		bounds.y = 0;

		Graphics2D g2 = (Graphics2D)g1;

		try {

			// The paintables before the cache's minimum index are drawn from the
			// cached image; the rest are painted directly.

			cache.paintCached(g2, transform, bounds);

			// Now the dynamic, changing stuff
			//
			int repaintStart = cache.getMinIndex();

			for (int i = repaintStart; i<paintables.size(); i++)
			{
				Layer p = (Layer)paintables.get(i);
				p.draw(g2, transform, bounds, this);
			}
		}
		catch(NoninvertibleTransformException e)
		{
			System.err.println(e);
		}
	}

	/** Computes the current "full data bounds" of this AffineViewPort, unless this
		has already been computed (*and* no paintables have changed since that
		time).
	*/
	public Rectangle2D getDataBounds()
	{
		return computeDataBounds(false);
	}

	/** Recomputes the data bounds when force is set or nothing is cached, and
		returns a copy of the cached bounds.
	*/
    public Rectangle2D computeDataBounds(boolean force)
	{
		if (!force && cachedDataBounds != null)
		{
			Rectangle2D cachedCopy = new Rectangle2D.Double();
			cachedCopy.setRect(cachedDataBounds);
			return cachedCopy;
		}

		double []minX = new double[2];
		double []minY = new double[2];
		double []maxX = new double[2];
		double []maxY = new double[2];

		minX[0] = minY[0] = Double.POSITIVE_INFINITY;
		maxX[0] = maxY[0] = Double.NEGATIVE_INFINITY;

		// When nothing is displayed, report the current view in data coordinates.
		//
		if (paintables.size() == 0)
		{
			AffineTransform inverse = getInverseTransform();
			Point2D lower = inverse.transform(new Point2D.Double(0, 0), null);
			Point2D higher = inverse.transform(new Point2D.Double(getWidth(), getHeight()), null);
			return new Rectangle2D.Double(lower.getX(), lower.getY(), higher.getX()-lower.getX(), higher.getY()-lower.getY());
		}
		
		for (int i = 0; i<paintables.size(); i++)
		{
			Rectangle2D bounds = ((Layer)paintables.get(i)).getBounds();

			// Paintables without bounds are ignored. If all of them lack bounds, the infinite
			// start values lead to an infinite or NaN rectangle.
			if (bounds == null)
				continue;

			if (bounds.getMinX() < minX[0])
			{
				minX[0] = bounds.getMinX();
			}

			if (bounds.getMinY() < minY[0])
			{
				minY[0] = bounds.getMinY();
			}

			if (bounds.getMaxX() > maxX[0])
			{
				maxX[0] = bounds.getMaxX();
			}

			if (bounds.getMaxY() > maxY[0])
			{
				maxY[0] = bounds.getMaxY();
			}
		}

		// A margin of 5 data units is added on each side. For example, data spanning 0..10 gives
		// bounds from -5 with a width of 20.
		cachedDataBounds = new Rectangle2D.Double(minX[0]-5, minY[0]-5, (maxX[0]-minX[0])+10, (maxY[0]-minY[0])+10);
		Rectangle2D returnRect = new Rectangle2D.Double();
		returnRect.setRect(cachedDataBounds);

		return returnRect;
	}

	/** Used to cache "all-data bounds"
	*/
	private Rectangle2D cachedDataBounds;

	public Dimension getPreferredSize()
	{
		return new Dimension(350, 350);
	}

	private void autoScrollEdge(MouseEvent e)
	{
		Rectangle bounds = getBounds();

		// The step is a tenth of the component width on both axes. A drag that leaves the view
		// above it pans upward.
		int panDelta = bounds.width/10;

		if (e.getX() > bounds.width) {
			panBy(panDelta, 0);
		}
		else if (e.getX() < 0) {
			panBy(-panDelta, 0);
		}
		else if (e.getY() > bounds.height) {
			panBy(0, panDelta);
		}
		else {
			panBy(0, -panDelta);
		}
	}

	private void panBy(int dx, int dy)
	{
		// First, compute the argument (data)
		// coordinates of our transform's origin;
		// next compute the new concatenated transform's origin
		//
		try {
			AffineTransform newTransform = getInverseTransform();
			AffineTransform offset = AffineTransform.getTranslateInstance(dx, dy);
			// Concatenating on the inverse moves the data origin by (dx,dy) in device units before
			// inverting back.
			newTransform.concatenate(offset);
			applyTransform(newTransform.createInverse());
		}
		catch(NoninvertibleTransformException e)
		{
			throw new IllegalStateException("Noninvertible transform in AffineViewPort");
		}
	}

	private void dispatchMouseEvent(MouseEvent e)
	{
		TransformedMouseEvent tme = new TransformedMouseEvent(e, transform);

		// A drag outside the component pans the view before the listeners see the event, but the
		// event still carries the transform from before the pan.
		if (e.getID() == MouseEvent.MOUSE_DRAGGED &&
			(!contains(e.getPoint())))
		{
			autoScrollEdge(e);
		}

		Iterator mlIter = mouseListeners.iterator();

		while(mlIter.hasNext()) {

			PlotMouseListener pml = (PlotMouseListener)mlIter.next();

			switch(e.getID())
			{
				case MouseEvent.MOUSE_CLICKED:
					pml.mouseClicked(tme);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					pml.mouseDragged(tme);
					break;
				case MouseEvent.MOUSE_ENTERED:
					pml.mouseEntered(tme);
					break;
				case MouseEvent.MOUSE_EXITED:
					pml.mouseExited(tme);
					break;
				case MouseEvent.MOUSE_MOVED:
					pml.mouseMoved(tme);
					break;
				case MouseEvent.MOUSE_PRESSED:
					pml.mousePressed(tme);
					break;
				case MouseEvent.MOUSE_RELEASED:
					pml.mouseReleased(tme);
					break;
				default:
					throw new IllegalArgumentException("The spec states that these are all the cases");
			}
		}
	}

	private class PaintCache
	{
		//
		//	State of last caching operation
		//
		AffineTransform lastTransform;
		Rectangle lastBounds;
		//
		// Image holding current cached state
		//
		BufferedImage buffer;
		//
		// Short FIFO list of recently toggled paintables
		//
		LinkedList recentPaintables = new LinkedList();
		//
		// Snapshot of the paintables before minIndex
		//
		ArrayList cachedPaintables = new ArrayList();
		//
		// Misnomer; is true when Image representation is not stale
		//
		boolean valid = false;

		//
		// Index of the first paintable not drawn from the cached image
		//
		int minIndex = java.lang.Integer.MAX_VALUE;

		int getMinIndex()
		{
			return minIndex;
		}

		void markDirty(Layer p)
		{
			// The image has to be redrawn only when the toggled paintable was baked into it.
			if (cachedPaintables.contains(p))
				valid = false;
			recordUse(p);
		}

		private void recordUse(Object p)
		{
			// Only the three most recently toggled paintables are kept. They are the ones painted
			// live on every repaint.
			if (recentPaintables.size() >= 3)
				recentPaintables.remove(0);

			recentPaintables.add(p);
			updateMinIndex();
		}

		void forget(Object p)
		{
			recentPaintables.remove(p);
			cachedPaintables.remove(p);
		}

		void flush()
		{
			if (recentPaintables != null)
				recentPaintables.clear();
			if (cachedPaintables != null)
				cachedPaintables.clear();

			if (buffer != null)
			{
				buffer.flush();
			}
			buffer = null;
		}

		private void updateMinIndex()
		{
			int newMin = java.lang.Integer.MAX_VALUE;

			Iterator iter = recentPaintables.iterator();
			while(iter.hasNext())
			{
				int index = paintables.indexOf(iter.next());
				// Index 0 is skipped, so the first paintable always stays in the cached image.
				if (index > 0)
				{
					newMin = Math.min(index, newMin);
				}
			}

			// We can see this as being a good time to invalidate the cache if the
			// cache includes fewer paintables than will then be drawn.
			//
			if (minIndex != newMin)
			{
				minIndex = newMin;
				valid = false;
			}
		}

		// Invalidates the cache and paints directly from the given paintable on (at least index 1)
		void invalidateFrom(Layer p)
		{
			valid = false;
			minIndex = Math.max(1, paintables.indexOf(p));
		}

		void resetMinIndex()
		{
			minIndex = java.lang.Integer.MAX_VALUE;
			valid = false;
		}

		void paintCached(Graphics2D g, AffineTransform transform, Rectangle bounds) throws NoninvertibleTransformException
		{
			// After a pan the previous image is still usable: it is shifted and only the exposed
			// strip is repainted.
			if (fullRepaintPending && buffer != null)
			{
				paintFull(g, transform, bounds);
				return;
			}
			fullRepaintPending = false;
			shiftX = 0;
			shiftY = 0;

			boolean transformDifferent = false;

			if (!bounds.equals(lastBounds))
			{
				buffer = null;
			}

			if (!transform.equals(lastTransform))
			{
				transformDifferent = true;
			}

			if (valid)
			{
				// Recording null pushes out the oldest entry, so paintables that are no longer
				// being toggled slowly move back into the cached image.
				recordUse(null);
			}
			// At this point validity means that the buffer's currently
			// valid for the given transform.
			//
			if (buffer == null || (transformDifferent == true) || isStale())
			{
				buffer = null;
				renderCache(transform, bounds);
			}

			// The buffer may have an odd size at right/bottom edges, the
			// client expects us to scale to fill the given bounds
			//
			g.drawImage(buffer, bounds.x, bounds.y, bounds.width, bounds.height, AffineViewPort.this);
		}

		/** Called by paintCached in the case where a scrolling repaint operation has left
			the transform and paintables intact with only uncovered pieces of the image
			needing update.
		*/
		void paintFull(Graphics2D g2, AffineTransform transform, Rectangle bounds)
				throws NoninvertibleTransformException
		{
			// Handle the current bitmap
			//
			Rectangle nonDamaged = copyRegion(bounds);

			// paintFull draws into the existing buffer, so at least one full paint must have
			// allocated it first.
			Graphics2D gb = (Graphics2D)buffer.getGraphics();

			if (nonDamaged != null)
			{
				// The shift is negated because panning by +amt moves content towards the origin.
				// For example, with shiftX = 20 on a 300 wide view, columns 20..299 move to
				// 0..279.
				gb.copyArea(nonDamaged.x, nonDamaged.y, nonDamaged.width,
									nonDamaged.height, -shiftX, -shiftY);
			}

			// Now paint the uncovered pieces
			Rectangle scopedArea = nonDamaged == null ? bounds : exposedRegion(bounds);
			// The clip is grown by one pixel on every side so that antialiased edges meeting the
			// old image are redrawn too.
			Rectangle clust = new Rectangle(scopedArea.x-1, scopedArea.y-1,
														scopedArea.width+2, scopedArea.height+2);

			if (scopedArea.width > 0 && scopedArea.height > 0)
			{
				java.awt.Shape clip = gb.getClip();
				gb.setClip(clust);

				Iterator pos = cachedPaintables.iterator();

				while(pos.hasNext()) {
					Layer p = (Layer)pos.next();
					p.draw(gb, transform, clust, AffineViewPort.this);
				}
				gb.setClip(clip);
			}

			// The pending shift is consumed here. Several pans before one paint accumulate in
			// shiftX and shiftY and are applied together.
			fullRepaintPending = false;
			shiftX = 0;
			shiftY = 0;

			// Now show the cached image properly scrolled
			//
			g2.drawRenderedImage(buffer, new AffineTransform());
		}

		private Rectangle copyRegion(Rectangle bounds)
		{
			// This is the part of the old image that remains visible after the shift. For example,
			// with a 300x200 view and shiftX = -30, it is 270x200 at (0,0).
			Rectangle nonDamaged = new Rectangle(0, 0,
					bounds.width-java.lang.Math.abs(shiftX),
					bounds.height-java.lang.Math.abs(shiftY));

			// We made nonDamaged 0-based, now re-base it
			//
			if (shiftX > 0)
				nonDamaged.x = shiftX;
			if (shiftY > 0)
				nonDamaged.y = shiftY;

			// The error cases are shifts larger than bounds and shifts less than bounds but negative
			//
			if (!bounds.contains(nonDamaged))
				return null;

			return nonDamaged;
		}

		/** Gives the strip of the visible rect that is no longer covered by the buffer.
			shiftX and shiftY give the amount of panning in the transformed plane.
			When both are nonzero, the whole bounds are returned.
			The bounds argument corresponds to the width/height of the buffer (the new view).
		*/
		private Rectangle exposedRegion(Rectangle bounds)
		{
			// Only a pan along a single axis gives one strip. For example, with shiftX = 20 on a
			// 300x200 view, the strip is at (280,0) and is 20x200. When both shifts are set, the
			// whole bounds are repainted.
			if (shiftX == 0 || shiftY == 0)
			{

					Rectangle perpendicular = new Rectangle();

					int
					shiftXVal = java.lang.Math.abs(shiftX),
					shiftYVal = java.lang.Math.abs(shiftY);

					perpendicular.width = shiftXVal;
					perpendicular.height = shiftYVal;
					perpendicular.x = 0;
					perpendicular.y = 0;

					if (shiftX != 0)
					{
						perpendicular.height = bounds.height;
					}
					if (shiftY != 0)
					{
						perpendicular.width = bounds.width;
					}

					if (shiftX > 0)
					{
						perpendicular.x = bounds.width-shiftX;
					}

					if (shiftY > 0)
					{
						perpendicular.y = bounds.height-shiftY;
					}

					return perpendicular;
			}
			return bounds;
		}

		boolean isStale()
		{

			if (!valid)
				return true;

			// A valid cache holds either the paintables before minIndex or, when minIndex is
			// beyond the list, all of them.
			if (cachedPaintables.size() != minIndex && cachedPaintables.size() != paintables.size())
				return true;

			// Entries are compared by position, so reordering the paintables also makes the cache
			// stale.
			for (int i = 0; i<minIndex && i<paintables.size(); i++)
			{
				if (!cachedPaintables.get(i).equals(paintables.get(i)))
					return true;
			}

			return false;
		}

		/** Call when validity/invalidity has been measured and cache is to be repaired.
			Does nothing about the image.
		*/
		void refillCached()
		{
			cachedPaintables.clear();

			Iterator epos = paintables.iterator();
			int i = 0;
			while(epos.hasNext() && i<minIndex)
			{
				Layer p = (Layer)epos.next();
				cachedPaintables.add(p);
				i = i+1;
			}

		}

		/** Invoked after we decide that the cached image is no longer
			a good representation of the displayed paintables.
		*/
		void renderCache(AffineTransform transform, Rectangle bounds)
			throws NoninvertibleTransformException
		{
			lastTransform = transform;
			lastBounds = bounds;
			valid = true;

			refillCached();

			if (buffer == null)
			{
				if (bounds.x != 0 || bounds.x != 0)
					throw new IllegalStateException("Caching only works for rectangles with origin at (0,0)");

				// The image has no alpha channel, so the cached layers form an opaque background.
				buffer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_3BYTE_BGR);
			}

			Graphics2D gBuf = (Graphics2D)buffer.getGraphics();

			Iterator pos = cachedPaintables.iterator();

			while(pos.hasNext()) {

				Layer p = (Layer)pos.next();
				p.draw(gBuf, transform, bounds, AffineViewPort.this);
			}
		}
	}

	public static interface BoundsListener
	{
		public void boundsChanged(Object source);
	}

	public static interface TransformListener extends EventListener
	{
		public void transformChanged(TransformEvent te);
	}

	public static class TransformEvent extends EventObject
	{
		AffineTransform transform;

		public TransformEvent(Object source, AffineTransform transform)
		{
			super(source);
			// The transform is cloned so that the event keeps the state it had when it was fired.
			this.transform = (AffineTransform)transform.clone();
		}
	}


	private class MouseRelay implements MouseListener, MouseMotionListener
	{
		public MouseRelay()
		{
			AffineViewPort.this.addMouseListener(this);
			AffineViewPort.this.addMouseMotionListener(this);
		}

		public void mouseClicked(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mouseExited(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mousePressed(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mouseDragged(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}

		public void mouseMoved(MouseEvent e)
		{
			dispatchMouseEvent(e);
		}
	}
}
