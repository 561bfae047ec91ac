/*
 * Draws a box plot of grouped values from a histogram model, one box per group with whiskers, a
 * percentile rectangle, a median line, a mean star and markers for values beyond the whisker
 * bounds, and supports hover tooltips, rectangle selection and zoom. The constructor and
 * onViewChanged size the per-point marker, shape and selection arrays to the model's point count.
 * updateTransform and drawBoxes place markers in data coordinates, and drawContent maps them to
 * pixels through a copy of the inherited transform. The hit tests invert that transform and test
 * the data-space markers and boxes, so they only find points whose markers have already been
 * positioned. Selection is kept twice: as panel flags (selected/previousSelected) and in the
 * source matrix, which setSelection toggles and clearSelection resets before notifying listeners.
 */
package com.ixbenia.void_.histogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JToolTip;

import com.ixbenia.swing.CustomToolTip;

class BoxPlotPanel extends VisualViewer {
    /**
     * One ellipse per point in data coordinates, indexed by the point's flat position across all
     * groups concatenated column by column; hit tests, selection fills and tooltips all read it.
     */
    public Marker[] markers; 
    /**
     * Parallel to markers and allocated with it, holding one fresh Marker per point.
     */
    public Shape[] shapes; 
    /**
     * Group names, one per box and tick label; the second constructor takes groupCount from its
     * length.
     */
    String[] names = {};            
    int groupCount;
    int capacity;
    int groupSize;
    /**
     * Marker diameter in pixels; updateTransform and drawBoxes divide it by the plot's
     * pixels-per-unit scale to get a size in data units.
     */
    int markerSize                 = 6;
    /**
     * Per-group statistics fetched from the model on every drawContent call; drawBoxes and
     * findIndicesInRect index it in parallel with boxHit.
     */
    BoxStats[] boxes;
    /**
     * Per-point flags toggled by setSelection; drawContent compares them with previousSelected to
     * decide which selected points get a translucent halo.
     */
    boolean[] selected;
    boolean[] previousSelected;
    /**
     * Tick labels used instead of names when the model is filtered and exactly one name exists;
     * buildTicks returns null if this list is unset.
     */
    ArrayList labelList;
    /**
     * Filter state seen at the last buildTicks call; drawContent rebuilds the ticks when the
     * model's state differs.
     */
    boolean filtered;
    /**
     * Ascending start offsets of the point ranges, consulted by groupOf only when there is a
     * single group.
     */
    int[] groupStarts;	
    /**
     * Per-box flag set when a rectangle selection falls inside a box; drawBoxes triples the stroke
     * width for flagged boxes and clearSelection resets every flag.
     */
    boolean[] boxHit;
    int[] percentRange;

    Color boxColor                 = Color.black;
    /**
     * Diagonal segment recomputed by updateDataBounds from the current data bounds.
     */
    Line2D.Double baseLine         = new Line2D.Double();
    /**
     * Dashed stroke rebuilt by updateTransform, with dash lengths scaled by the current line
     * width.
     */
    BasicStroke boxStroke;

    /**
     * Alternating dash and gap lengths in line-width units; updateTransform multiplies each by the
     * stroke width, so a width of 2 turns the first pair 4, 2 into 8, 4.
     */
    float[] dashPattern = {
	4.0f, 2.0f,
	2.0f, 4.0f,
	2.0f, 2.0f,
	2.0f, 2.0f,
	2.0f, 4.0f,
	2.0f, 2.0f,
	2.0f, 2.0f,
	4.0f, 4.0f,
	4.0f, 2.0f,
	2.0f, 2.0f,
	4.0f, 2.0f,
	2.0f, 4.0f,
	4.0f, 2.0f,
	2.0f, 2.0f,
	4.0f, 4.0f,
	2.0f, 2.0f,
	4.0f, 2.0f};
	
    /**
     * Lasso selection yields null indices here, and the lasso outline draws nothing.
     */
    @Override
    protected Vector findIndicesIn(GeneralPath path) { return null; }
    @Override
    protected void drawLasso(Graphics2D g, GeneralPath path) { }

    //*------------------------------------------------------------- BoxPlotPanel ---------
    public BoxPlotPanel(
	HistogramModel source, String title, String xLabel, String yLabel) {
	    //*------------------------------------------------------------- BoxPlotPanel ---------
	super(source, title, xLabel, yLabel);
        // names still holds its initial empty array at this point, so buildTicks takes the
        // unfiltered branch and yields zero tick labels.
        setTicks(buildTicks());
    }

    //*------------------------------------------------------------- BoxPlotPanel ---------
    public BoxPlotPanel(
	HistogramModel source, String title, String xLabel, String[] names) {
	    //*------------------------------------------------------------- BoxPlotPanel ---------
        super(source, title, xLabel, "");
	// names must be stored before buildTicks runs, because ticks are labelled 1..n from this array
	// and groupCount follows its length.
	this.names                    = names;
	int pointCount                = source.getSize();
	groupCount                    = names.length;
        setTicks(buildTicks());

	// capacity and groupSize both equal the total point count, so groupOf's fallback division
	// gives 0 for every index below that count.
	capacity   = source.getSize();
	groupSize  = source.getSize();

	// Allocates when there are no markers yet, or when at least one name exists and the length
	// differs from the point count; all flags start false, so the first paint sees no selection
	// change.
	if (markers == null || (names.length >= 1 && markers.length != pointCount)) {
	    markers = new Marker[pointCount];
	    shapes  = new Marker[pointCount];
	    selected = new boolean[pointCount];
	    previousSelected = new boolean[pointCount];
	    for (int k = 0; k < markers.length; k++) {
		markers[k] = new Marker();
		shapes[k]  = new Marker();
		selected[k] = false;
		previousSelected[k] = selected[k];
	    }
	}

	// Every mouse move refreshes the tooltip, so it follows the lowest-indexed point under the
	// cursor.
	addMouseMotionListener(new MouseMotionAdapter() {   // mouse motion listener
	    //*------------------------------------- BoxPlotPanel::BoxPlotPanel.anon ------------
	    @Override
	    public void mouseMoved(MouseEvent event) {
		//*------------------------- BoxPlotPanel::BoxPlotPanel.anon ------------
		updateTooltip(event.getPoint());
	    }});            // MouseMotionListener
    }

    //*------------------------------------------------------------- updateTooltip --------
    private void updateTooltip(Point position) {
	//*------------------------------------------------------------- updateTooltip --------
	try {
	    // Indices come from data-space marker hits, so only points whose markers were positioned
	    // can be found.
	    Vector indices = findIndicesAt(position);
	    LabeledMatrix source = getModel().getSource();
	    
	    if (indices != null && indices.size() != 0) {
		// index of the first point under the mouse
		int index = ((Integer) indices.get(0)).intValue();
		
		// find index of group that point is in
		int groupSum  = 0;
		// Walks the column lengths until their running sum passes the flat index; with columns of
		// 5 and 3 and index 6, the loop stops at sum 8 and groupIndex 2, so the point is in group
		// 1 at row 6 - (8 - 3) = 1.
		int groupIndex = 0;
		while (groupSum <= index) {
		    groupSum += source.getColumnLength(groupIndex);
		    groupIndex++;
		}
		
		int gIndex = groupIndex - 1;
		int pIndex = index - (groupSum - source.getColumnLength(gIndex));
		
		// The text has three lines: row label, group name and value; under log scale the value
		// shown is its base-2 log.
		String newTooltip = 
		    "ID=" + source.getRowLabel(index) + 
		    "\nX=" + names[gIndex];
		if(!isLogScale()) 
		    newTooltip += "\nY=" + formatValue(source.getValue(pIndex, gIndex));
		else
		    newTooltip += "\nY=" + formatValue(log2(source.getValue(pIndex, gIndex)));
		
		// paintState is set to 1 only when the text changes or disappears, so moving within one
		// point's marker does not flag a repaint.
		if (subtitle == null || !subtitle.equals(newTooltip)) {
		    paintState = 1;
		}
		
		subtitle = newTooltip;
		// subtitle and anchor are always set together and cleared together when nothing is under
		// the cursor.
		anchor = position;
		setToolTipText( subtitle );
	    } else {
		if (subtitle != null) {
		    paintState = 1;
		}
		subtitle = null;
		anchor = null;
		setToolTipText( subtitle );
	    }
	} catch (NullPointerException npe) {
	}
    }

    //*------------------------------------------------------- createToolTip --------------
    @Override
    public JToolTip createToolTip() {
	//*------------------------------------------------------- createToolTip --------------
	return( new CustomToolTip() );
    }

    /**
     * Places ticks at positions 1..n so that tick k + 1 sits under group k, which updateTransform
     * centres at x = k + 1; in the filtered single-name case the labels come from labelList in
     * iteration order.
     */
    private VisualViewer.Tick[] buildTicks() {
        VisualViewer.Tick[] ticks;
	// Cached so that drawContent can detect a later change in filter state and rebuild the ticks.
	filtered = ((HistogramModel) getHost()).isFiltered();
	int length = names.length;
	
	if (filtered && length == 1){
	    if (this.labelList==null){
		System.err.println(" Grids Names are wrong ! ");	
		return null;
	    }
	    ticks = new  VisualViewer.Tick[labelList.size()];
	    Iterator iter = labelList.iterator();
	    int u=0; 
	    while(iter.hasNext()){
		String next=(String)iter.next();
		ticks[u]=new VisualViewer.Tick(u+1, next);
		u++;
	    }
	}
	else{
	    ticks =  new VisualViewer.TickLabel[length];
	    for (int t = 0; t < length; t++) {
		ticks[t] = new VisualViewer.TickLabel(t + 1, names[t]);
	    }
	}
	return ticks;
    }

    //*------------------------------------------------------------- onViewChanged --------
    @Override
    public void onViewChanged(HistogramEvent event) {
	//*------------------------------------------------------------- onViewChanged --------
	PlotToolbarFrame container = getPlotContainer();
	// Registers the enclosing toolbar frame with SelectionManager, when there is one, before the
	// base class reacts.
	if (container != null) {
	    SelectionManager.register(container);
	}


	// Same reallocation rule as the constructor, so a model whose point count changed gets fresh
	// markers and all selection flags reset to false.
	int pointCount = ((HistogramModel) getHost()).getSize();
	if (markers == null || (names.length >= 1 && markers.length != pointCount)) {
	    markers = new Marker[pointCount];
	    shapes  = new Marker[pointCount];
	    selected = new boolean[pointCount];
	    previousSelected = new boolean[pointCount];
	    for (int k = 0; k < markers.length; k++) {
		markers[k] = new Marker();
		shapes[k]  = new Marker();
		selected[k] = false;
		previousSelected[k] = selected[k];
	    }
	}
	// The base handler runs after the arrays are resized, so anything it triggers sees arrays of
	// the new length.
	super.onViewChanged(event);
    }

    //?------------------------------------------------------------ isModelEnabled -------
    boolean isModelEnabled() {
	//?------------------------------------------------------------ isModelEnabled -------
	return getModel().isEnabled();
    }

    //?---------------------------------------------------------------- groupOf ----------
    int groupOf(int pointIndex) {
	//?---------------------------------------------------------------- groupOf ----------
	if (groupCount == 1 && groupStarts != null) {
	    // with a single group, look the point up in the group start offsets
	    for (int k = 1; k < groupStarts.length; k++) {
		// Returns k - 1 for the half-open range [groupStarts[k-1], groupStarts[k]); starts {0, 4,
		// 9} put index 5 in group 1, and an index outside every range falls through to the
		// division.
		if (groupStarts[k-1] <= pointIndex && pointIndex < groupStarts[k]) {
		    return k - 1;
		}
	    }
	} 
	// Integer division; with groupSize equal to the total point count, any valid index maps to
	// group 0, and a groupSize of zero throws ArithmeticException.
	return pointIndex / groupSize;
    }

    //*-------------------------------------------------------- updateTransform -----------
    @Override
    protected void updateTransform() {
	//*-------------------------------------------------------- updateTransform -----------
	super.updateTransform();
	HistogramModel model = (HistogramModel) getHost();
	// Pixels per data unit on each axis; dividing markerSize by them keeps markers markerSize
	// pixels across at any zoom, e.g. 600 pixels over 3 units gives 200 per unit and a width of
	// 0.03 units.
	double scaleX = plotBounds.width / model.getWidth();
	double scaleY = plotBounds.height / model.getHeight();
	double markerWidth = (double) markerSize / scaleX;
	double halfWidth = markerWidth / 2.0;
	double markerHeight = (double) markerSize / scaleY;
	double halfHeight = markerHeight / 2.0;

	int pointCount = model.getSize();

	// listTotal is the flat index of the current group's first point, so markers[listTotal + m] is
	// row m of column k.
	int listTotal = 0;
	// Markers are laid out only while the model reports not ready; group k is centred on x = k + 1
	// to match the tick positions.
	if (!model.isReady()) {
	    for (int k = 0; k < names.length; k++) {
		for (int m=0; m < model.getColumnLength(k); m++) {
		    if (model.isInRange(listTotal + m)) {
			markers[listTotal+m].setFrame(
			    k + 1 - halfWidth,
			    model.getValue(m, k) - halfHeight,
			    markerWidth, markerHeight);
			// The frame was already set with the NaN y; this only logs the marker.
			if (Double.isNaN(model.getValue(m, k))) {
			    logMessage("BoxPlotPanel.setupMap: points["+m+"]="+markers[listTotal+m]);
			}
		    }  
		}
		listTotal += model.getColumnLength(k);
	    }
	}
	
	// Dash lengths scale with the current stroke width so the pattern keeps its proportions as the
	// stroke thickens; the miter limit is 10 and the phase 0.
	float lineWidth    = scaledStroke.getLineWidth();
	float[] lineDash   = new float[dashPattern.length];
	for (int k = 0; k < lineDash.length; k++) {
	    lineDash[k] = dashPattern[k]*lineWidth;
	}
	boxStroke = new BasicStroke(
	    scaledStroke.getLineWidth(),
	    BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, lineDash, 0.0f);
    }

    //*------------------------------------------------------ updateDataBounds ------------
    @Override
    protected void updateDataBounds() {
	//*------------------------------------------------------ updateDataBounds ------------
	super.updateDataBounds();
	double maxX = dataBounds.x + dataBounds.width;
	double maxY = dataBounds.y + dataBounds.height;
	// The segment runs from (max(x, y), max(x, y)) to (min(maxX, maxY), min(maxX, maxY)), the part
	// of the line y = x inside the data bounds; bounds of x 0..4 and y 1..10 give (1, 1) to (4,
	// 4).
	baseLine.setLine(
	    Math.max(dataBounds.x, dataBounds.y), Math.max(dataBounds.x, dataBounds.y),
	    Math.min(maxX, maxY), Math.min(maxX, maxY));
    }

    //*------------------------------------------------------------- drawContent ----------
    @Override
    protected void drawContent(Graphics2D g) {
	//*------------------------------------------------------------- drawContent ----------
	Stroke oldStroke = g.getStroke();
	g.setStroke(boxStroke);
	Rectangle2D.Double tempRect   = new Rectangle2D.Double();
	Line2D.Double tempLine        = new Line2D.Double();
	// Shapes are transformed through a copy, so drawing here never alters the inherited transform.
	AffineTransform at = new AffineTransform(super.getTransform());

	g.setStroke(oldStroke);
	// Everything below draws with a plain 1-pixel stroke unless drawBoxes widens it for a
	// highlighted box.
	g.setStroke(new BasicStroke(1.0f));
	g.setPaint(Color.orange);
	HistogramModel source = (HistogramModel) getHost();
	
	// boxes and percentRange are refreshed on every paint, so findIndicesInRect tests against the
	// statistics that were last painted.
	boxes = source.getSeries();
	percentRange = source.getPercentRange();
	// boxHit is sized from the box array and is rebuilt whenever the number of boxes changes.
	if (boxHit == null || boxHit.length != boxes.length) {
	    // New boolean arrays start all false, so a change in box count clears every box highlight.
	    boxHit = new boolean[boxes.length];
	    for (int k=0;  k < boxHit.length; k++) { 
		boxHit[k] = false;
	    }
	}

	int length = source.getSize();
	    // Ticks are rebuilt only when the filter state changed since the last build.
	    if(filtered != source.isFiltered()) { 
		setTicks(buildTicks());
	    }   
	g.setPaint(boxColor);

	int length1 = markers.length;
	// While drawPoints is false, drawBoxes renders every group; the other branch instead draws
	// each in-range marker with its label.
	boolean drawPoints = false; // draw the single points instead of the boxes

	Color markerColor = null;
	LabeledMatrix dMatrix;

	dMatrix = getModel().getSource();            
	Point2D.Double tempPoint         = null;
	tempPoint = new Point2D.Double();
	try { 
	    g.setStroke(new BasicStroke(1.0f));
	    if (drawPoints) {
		for (int k = 0; k < length1; k++) {
		    if(source.isInRange(k)) {
			if(showIds) {
			    String label = dMatrix.getLabelAt(k);
			    if ( label != null) {
				// draw the point's label in red
				String text = label;
				FontMetrics metrics = g.getFontMetrics();
				int textWidth = metrics.stringWidth(text);
				int textHeight = metrics.getHeight();

				// The label sits to the right of the marker, vertically centred, then is pulled
				// back inside the plot width and pushed down so its top is not above y = 0.
				tempPoint.x = groupOf(k) + 1 + markers[k].width;
				tempPoint.y = markers[k].y + markers[k].height/2;
				at.transform(tempPoint, tempPoint);
				
				g.setColor(Color.red);

				if (textWidth + tempPoint.x > plotBounds.getWidth()) {
				    tempPoint.x = plotBounds.getWidth() - textWidth;
				}
				if (tempPoint.y - textHeight < 0) {
				    tempPoint.y = textHeight;
				}
				
				g.drawString(text, (float) tempPoint.x,(float)  tempPoint.y);
			    }
			}
			
			markerColor = Color.black;
			if (markerColor == null) {
			    markerColor = boxColor;
			}
			g.setColor(markerColor);
			
			Shape s = at.createTransformedShape(markers[k]);
			
			Rectangle bounds = s.getBounds();
			if (bounds.width > 0 && bounds.height > 0) {
			    g.draw(s);
			} else {
			    if(debug) {
				logMessage("SPP width =" + bounds.width + " height=" + bounds.height);
				logMessage("\toriginal point: " + markers[k]);
			    }
			}
		    }
		}

		Color oldColor = g.getColor();
		g.setColor(Color.blue);
		at.createTransformedShape(baseLine);
		g.setColor(Color.blue);
	    } else {
		// drawBoxes also moves the outlier markers, so the selection fills that follow use
		// positions from this paint.
		drawBoxes(g, at);
	    }

	    int k;
	    // If any panel flag changed since the last paint, halos go only to points whose panel flag
	    // is set; otherwise every point selected in the matrix gets one. previousSelected is then
	    // synced, so the next paint compares against this one.
	    boolean[] doDraw = new boolean[length1];
	    boolean differentSelection = false;
	    for (k = 0; k < length1; k++) {
		if (previousSelected[k] != selected[k]) {
		    differentSelection = true;
		    break;
		}
	    }
	    for (k = 0; k < length1; k++) {
		if (differentSelection) {
		    doDraw[k] = selected[k];
		} else {

		    doDraw[k] = true;
		}
		previousSelected[k] = selected[k];
		// Points selected in the source matrix are filled red at their marker position.
		if (dMatrix.isSelectedAt(k)){
		    Color c = Color.red;
		    if (c == null) {
			c = boxColor;
		    }

		    g.setPaint(c);
		    g.fill(at.createTransformedShape(markers[k]));
		}
	    }
		
	    // draw select points on top of it.
	    for (k = 0; k < length1; k++) {
		if (dMatrix.isSelectedAt(k) && doDraw[k]) {

		    // The halo doubles the marker's width and height and offsets it by half a size, e.g. a
		    // 0.1 by 0.2 marker at (1, 5) becomes 0.2 by 0.4 at (0.95, 4.9); it is filled black at
		    // alpha 60 out of 255.
		    Marker r = new Marker();
		    Marker br = markers[k];
		    r.setFrame(br.x-( br.width/2),br.y-( br.height/2),
			       2*br.width,2*br.height);

		    markerColor = Color.black;
		    if (markerColor == null) {
			markerColor = boxColor;
		    }
		    g.setPaint(new Color(markerColor.getRed(), 
					 markerColor.getGreen(), markerColor.getBlue(), 60));
		    g.fill(at.createTransformedShape(r));
		}
	    }

	    Color oldColor = g.getColor();
	    g.setColor(Color.blue);
	    at.createTransformedShape(baseLine);
	    g.setColor(Color.blue);

	    // Each overlay depends on a flag from the base class: slope lines, the unit line and the
	    // zero lines.
	    if (showSlopes) {
		drawSlopeLines(g);
	    }
	    if (interactive) {
		drawUnitLine(g);
	    }
	    if (resizing) {
		drawZeroLines(g);
	    }

	} catch (ArrayIndexOutOfBoundsException aioobe) { 
	}
    }
    
    //?------------------------------------------------------------------ getModel -------
    HistogramModel getModel() {
	//?------------------------------------------------------------------ getModel -------
	Object host = findHostOfType(this, HistogramModel.class);
	// Returns null when the host found is not a HistogramModel.
	if (host instanceof HistogramModel) {
	    return (HistogramModel) host;
	}
	return null;
    }

    //*---------------------------------------------------------------- drawLines ----------
    void drawLines(Graphics2D g, double[] slopes, double[] intercepts) {
	//*---------------------------------------------------------------- drawLines ----------
	g.setColor(Color.blue);
	Line2D.Double tempLine = new Line2D.Double();
	double maxX = dataBounds.x + dataBounds.width;
	double maxY = dataBounds.y + dataBounds.height;
	Line2D.Double temp = new Line2D.Double();
	// Each line y = slope * x + intercept is evaluated at both ends of the data x range, e.g.
	// slope 0 and intercept 1 over x 0..4 give (0, 1) to (4, 1); only pairs up to the shorter
	// array's length are drawn.
	for (int k = 0; k < slopes.length && k < intercepts.length; k++) {
	    double minX = dataBounds.x;
	    double startX = minX;
	    double startY = slopes[k] * minX + intercepts[k];
	    double endX = maxX;
	    double endY = slopes[k] * maxX + intercepts[k];
	    temp.setLine(startX, startY, endX, endY);
	    
	    // Uses the inherited transform directly, not the copy that drawContent makes.
	    g.draw(transform.createTransformedShape(temp));
	}
    }

    //*------------------------------------------------------------------ zeroLines ----------
    void drawZeroLines(Graphics2D g) {
	//*------------------------------------------------------------------ zeroLines ----------
	drawLines(g, new double[] {0.0, 0.0, 0.0, 0.0, 0.0}, new double[] {0.0, 0.0, 0.0, 0.0, 0.0});
    }

    //*------------------------------------------------------------------ UnitLine ----------
    void drawUnitLine(Graphics2D g) {
	//*------------------------------------------------------------------ UnitLine ----------
	drawLines(g, new double[] {0.0}, new double[] {1.0});
    }

    //*------------------------------------------------------------------ drawSlopeLines ----------
    void drawSlopeLines(Graphics2D g) {
	//*------------------------------------------------------------------ drawSlopeLines ----------
	drawLines(g, new double[] {0.0, 0.0, 0.0, 0.0, 0.0}, new double[] {-2.0, -1.0, 0.0, 1.0, 2.0});
    }

    //*------------------------------------------------------------------ findIndicesAt ----------
    @Override
protected Vector findIndicesAt(Point p) {
	//*------------------------------------------------------------------ findIndicesAt ----------
	Vector indexList = new Vector  ();
	// The mouse position is shifted by the plot origin and inverted through the transform, so the
	// test runs in data coordinates where the markers live; an inversion failure is printed and
	// the shifted point is used as is.
	Point2D.Double point = new Point2D.Double((double) p.x - plotBounds.x, (double) p.y - plotBounds.y);
	try {
	    transform.inverseTransform(point, point);
	} catch (Exception exc) {
	    System.out.println(exc);
	}
	HistogramModel model = getModel();
	int pointCount = model.getSize();       
    
	// Every in-range marker that contains the point is reported in ascending order, so the first
	// entry, which updateTooltip uses, is the lowest index.
	for (int k = 0; k < markers.length; k++) {
	    if (model.isInRange(k)) {
		if(markers[k].contains(point)) { 
		    indexList.add(new Integer(k));
		}
	    }
	}
	return indexList;
    }
    
    //?----------------------------------------------------------------- isLogScale ------
    boolean isLogScale() {
	//?----------------------------------------------------------------- isLogScale ------
		return getModel().isLogScale();
    }
    
	//?----------------------------------------------------------------- isLogScaleY ------
		boolean isLogScaleY() {
		//?----------------------------------------------------------------- isLogScaleY ------
			return getModel().hasPositiveValue();
		}
		
    //?----------------------------------------------------------------- isAnyLogScale ------
	boolean isAnyLogScale() {
	//?----------------------------------------------------------------- isAnyLogScale ------
		System.out.println(isLogScale() + " " + isLogScaleY());
		// Prints both flags, then reports true when either the log-scale or the positive-value
		// check holds.
		return isLogScale() || isLogScaleY();
	}

    //*------------------------------------------------------------------ selectInRect ----------
    @Override
    protected Vector findIndicesInRect(Rectangle inRect) {
	//*------------------------------------------------------------------ selectInRect ----------
	Vector indexList = new Vector    ();
	// The two corners are converted separately and the rectangle is rebuilt from their min and
	// max, since the transform may flip an axis and swap top and bottom.
	Point2D.Double pointA = new Point2D.Double((double) inRect.x - plotBounds.x, (double) inRect.y - plotBounds.y);
	Point2D.Double pointB = new Point2D.Double(inRect.x - plotBounds.x + inRect.width, inRect.y - plotBounds.y + inRect.height);

	try {
	    transform.inverseTransform(pointA, pointA);
	    transform.inverseTransform(pointB, pointB);
	} catch (Exception exc) {
	    System.out.println(exc);
	}
	double minX = Math.min(pointA.x, pointB.x);
	double maxX = Math.max(pointA.x, pointB.x);
	double minY = Math.min(pointA.y, pointB.y);
	double maxY = Math.max(pointA.y, pointB.y);
	Rectangle2D.Double dataRect = 
	    new Rectangle2D.Double(minX, minY, Math.abs(pointA.x - pointB.x), Math.abs(pointA.y - pointB.y));

	HistogramModel model = getModel();
	int pointCount = model.getSize();       
	for (int k = 0; k < markers.length; k++) {
	    // Markers with infinite or NaN coordinates are skipped before the intersection test.
	    if (Double.isInfinite(markers[k].getX())) continue;
	    if (Double.isNaN(markers[k].getX())) continue;
	    if (Double.isInfinite(markers[k].getY())) continue;
	    if (Double.isNaN(markers[k].getY())) continue;
	    if (model.isInRange(k)) {
		if(markers[k].intersects(dataRect)) { 
		    indexList.add(new Integer(k));
		}
	    }
	}	    
	
	// A box whose contains check accepts the data rectangle is flagged for a thick outline and
	// contributes all of its point indices, so an index whose marker also intersected can appear
	// twice.
	for (int k = 0; k < boxHit.length; k++) {
	    if (boxes[k].contains(dataRect)) {
		boxHit[k] = true;
		int[] indices = boxes[k].getIndices();
		for (int m = 0; m < indices.length; m++) {
		    indexList.add(new Integer(indices[m]));
		}
	    }
	}
	return indexList;
    }

    //*------------------------------------------------------------------ zoomTo ----------
    @Override
    protected void zoomTo(Rectangle zoomBounds) {
	//*------------------------------------------------------------------ zoomTo ----------
	if (!zoomBounds.isEmpty()) {
	    // Uses the same corner conversion as findIndicesInRect; an empty zoom rectangle leaves the
	    // view unchanged.
	    Point2D.Double pointA = new Point2D.Double((double) zoomBounds.x - plotBounds.x, (double) zoomBounds.y - plotBounds.y);
	    Point2D.Double pointB = new Point2D.Double(zoomBounds.x - plotBounds.x + zoomBounds.width, zoomBounds.y - plotBounds.y + zoomBounds.height);
	    try {
		transform.inverseTransform(pointA, pointA);
		transform.inverseTransform(pointB, pointB);
	    } catch (Exception exc) {
		System.out.println(exc);
	    }
	    double minX = Math.min(pointA.x, pointB.x);
	    double maxX = Math.max(pointA.x, pointB.x);
	    double minY = Math.min(pointA.y, pointB.y);
	    double maxY = Math.max(pointA.y, pointB.y);
	    HistogramModel model = getModel();
	    int pointCount = model.getSize();
	    boolean found = false;
	    if (!found) {
		// The new view is pushed as minX, maxY, maxX, minY, and resetZoom pops it back off the
		// model.
		model.pushView(minX, maxY, maxX, minY);
	    }
	}
    }

    //*------------------------------------------------------------------ popView ----------
    @Override
    protected void resetZoom() {
	//*------------------------------------------------------------------ popView ----------
	getModel().popView();
    }

    //?------------------------------------------------------------------ paintItems -----------
    void paintItems(Vector items, boolean selected) {
	//?------------------------------------------------------------------ paintItems -----------
	int pointCount = 0;
	LabeledMatrix source = getModel().getSource();
	pointCount = source.getRowCount();
	
	// Paints straight onto the component's graphics, outside the normal paint cycle: selected
	// items are filled black after translating to the plot origin, deselection schedules a full
	// repaint, and the graphics is disposed either way.
	Graphics g = getGraphics();
	Graphics2D g2 = (Graphics2D) g;
	g2.setStroke( scaledStroke );
	
	if (selected) {
	    int size = items.size();
	    g2.translate(plotBounds.x, plotBounds.y);
	    for (int k = 0; k < size; k++) {
		int m = ((Integer) items.get(k)).intValue();		    
		g2.setPaint(Color.black);
		g2.fill(transform.createTransformedShape(markers[m]));
	    }
	} else {
	    repaint();
	}
	g.dispose();
    }

    //?------------------------------------------------------------------ deselectItems -----------
    @Override
    protected void deselectItems(Vector items) {
	//?------------------------------------------------------------------ deselectItems -----------
	paintItems(items, false);
    }
    
    //?------------------------------------------------------------------ selectItems ---------
    @Override
    protected void selectItems(Vector items) {
	//?------------------------------------------------------------------ selectItems ---------
	paintItems(items, true);
    }
    
    //?------------------------------------------------------------------ drawSelection ---------
    @Override
    protected void drawSelection(Graphics2D g2, Vector items) {
	//?------------------------------------------------------------------ drawSelection ---------
	int pointCount = 0;
	LabeledMatrix source = getModel().getSource();
	pointCount = source.getRowCount();
	
	int size = items.size();
	// Unlike paintItems, each marker is filled without the transform, so g2 must already map data
	// coordinates to pixels.
	for (int k = 0; k < size; k++) {
	    int m = ((Integer) items.get(k)).intValue();		    
	    g2.setPaint(Color.black);
	    g2.fill(markers[m]);
	}
    }
    
    //*------------------------------------------------------------------- clearSelection ---------
    @Override
    protected void clearSelection() {
	//*------------------------------------------------------------------- clearSelection ---------
	HistogramModel model = (HistogramModel) getHost();
	LabeledMatrix dMatrix   = model.getSource();

	int pointCount       = model.getSize();	
	boolean hasChanges   = false;

	int k;
	// Resets panel flags, box highlights and every matrix selection; listeners are notified only
	// if at least one matrix entry was actually selected.
	for (k = 0; k < markers.length; k++) {
	    selected[k] = false;
	    previousSelected[k] = selected[k];
	}
	for (k = 0; k < boxHit.length; k++) {
	    boxHit[k] = false;
	}

	for (int chipIndex = 0; chipIndex < pointCount; chipIndex++) {
	    if (dMatrix.isSelectedAt(chipIndex)) {
		dMatrix.setSelectedAt(chipIndex, false);
		hasChanges = true;
	    }
	}
	
	if (hasChanges) {dMatrix.notifyChange();}
    }
    
    //?------------------------------------------------------------------ selectIndices ---------
    @Override
    protected void applySelection(int[] indices) {
	//?------------------------------------------------------------------ selectIndices ---------
	setSelection(indices, true);
    }
    
    //?---------------------------------------------------------------- setSelection ---------
    @Override
    protected void setSelection(int[] indices, boolean commit) {
	//?---------------------------------------------------------------- setSelection ---------
	LabeledMatrix dMatrix = getModel().getSource();

	boolean hasChanges = false;

	for (int k = 0; k < indices.length; k++) {
	    // Each index toggles both the panel flag and the matrix flag, so an index listed twice
	    // ends in its previous state.
	    selected[indices[k]] = !selected[indices[k]];
	    boolean doToggle = true;
	    int sum = 0;
	    for (int m = 0; m < groupCount; m++) {
		dMatrix.toPosition(indices[k]);
		sum += dMatrix.getColumnLength(m);
	    }
	    if (doToggle) {
		dMatrix.setSelectedAt(indices[k], !dMatrix.isSelectedAt(indices[k]));
	    }
	    if (!hasChanges && dMatrix.isSelectedAt(indices[k]) && (!doToggle || selected[indices[k]])) {
		hasChanges = true;
	    }
	}
	
	// Listeners are notified whenever commit is true; applySelection always commits.
	if (commit) {
	    dMatrix.notifyChange();
	}
    }
    
    //?------------------------------------------------------------------ setNames ---------
    void setNames(String[] names) {
	//?------------------------------------------------------------------ setNames ---------
	this.names = names;
	// Only names and the ticks change here; markers and groupCount keep their earlier sizes.
	setTicks(buildTicks());
    }

    //?------------------------------------------------------------------ drawBoxes ---------
    void drawBoxes(Graphics2D g, final AffineTransform at) {
	//?------------------------------------------------------------------ drawBoxes ---------
	HistogramModel histSource = (HistogramModel) getHost();
	int length = histSource.getSize();

	LabeledMatrix dMatrix = getModel().getSource();            
	
	// Same pixel-to-data marker sizing as updateTransform.
	double scaleX = plotBounds.width / histSource.getWidth();
	double scaleY = plotBounds.height / histSource.getHeight();
	double markerWidth = (double) markerSize / scaleX;
	double halfWidth = markerWidth / 2.0;
	double markerHeight = (double) markerSize / scaleY;
	double halfHeight = markerHeight / 2.0;
	for (int bi = 0; bi < boxes.length; bi++) {
	    // Each box is centred at x = center with half-width bandwidth; rangeBounds holds the
	    // whisker ends and percentiles the box edges, all in data units.
	    double radius          = boxes[bi].bandwidth;
	    double center          = boxes[bi].center;
	    double[] values        = boxes[bi].values;
	    double median          = boxes[bi].median;
	    double mean            = boxes[bi].mean;
	    double[] percentiles   = boxes[bi].percentiles;
	    double[] minMax        = boxes[bi].rangeBounds;
	    int[] rangeIndices     = boxes[bi].boundIndices;
	    int[] indices          = boxes[bi].indices;
	    
	    BasicStroke oldStroke  = (BasicStroke) g.getStroke();
	    // A highlighted box draws with triple the current stroke width; the old stroke is restored
	    // after the whiskers, so outlier markers keep the normal width.
	    if (boxHit[bi]) {
		float lineWidth = 3.0f*oldStroke.getLineWidth();
		g.setStroke(new BasicStroke(lineWidth));
	    }
	    
	    Point2D.Double tempPoint       = new Point2D.Double();
	    Line2D.Double tempLine         = new Line2D.Double();
	    Rectangle2D.Double tempRect    = new Rectangle2D.Double();
	    //create the whiskers
	    Line2D.Double l1 = new Line2D.Double((center - radius), minMax[0], (center + radius), minMax[0]);
	    Line2D.Double l2 = new Line2D.Double((center - radius), minMax[1], (center + radius), minMax[1]);
	    g.draw(at.createTransformedShape(l1));
	    g.draw(at.createTransformedShape(l2));
	    //create the median line
	    Line2D.Double l3 = new Line2D.Double((center - radius), median, (center + radius), median);

	    g.draw(at.createTransformedShape(l3));
	    
	    //Create the mean star
	    tempPoint.x = center;
	    tempPoint.y = mean; // At mean
	    at.transform(tempPoint, tempPoint);
	    
	    Color oldColor = g.getColor();
	    g.setColor(Color.darkGray);
	    g.drawString("*", (float) tempPoint.x, (float) tempPoint.y);
	    // draw Percentiles
	    g.setColor(Color.gray);

	    // The rectangle spans percentiles[0] to percentiles[1] vertically and twice the radius
	    // horizontally.
	    Rectangle2D.Double r1 = new Rectangle2D.Double(
		center - radius,                       // x
		percentiles[0],                        // y
		2*radius,                              // width
		percentiles[1] - percentiles[0]);      // height
	    
	    Rectangle2D.Double r3 = new Rectangle2D.Double();
	    g.draw(at.createTransformedShape(r1));
	    
	    // Each whisker stem between box edge and whisker end is split into 100 equal pieces, and
	    // every other piece is drawn, giving 50 dashes; percentiles[0] = 2 and minMax[0] = 1 give
	    // topInc 0.01 and a first dash from 1.99 to 1.98.
	    int steps = 50;
	    double topInc    = (percentiles[0] - minMax[0])/(2*steps);
	    double bottomInc = (minMax[1] - percentiles[1])/(2*steps);
	    for (int k = 0; k < steps; k++) {
		Line2D.Double t1 = new Line2D.Double(
		    center, percentiles[0] - (2*k+1)*topInc, 
		    center, percentiles[0] - (2*(k+1))*topInc);
		g.draw(at.createTransformedShape(t1));
		Line2D.Double t2 = new Line2D.Double(
		    center, percentiles[1] + (2*k+1)*bottomInc, 
		    center, percentiles[1] + (2*(k+1))*bottomInc);
		g.draw(at.createTransformedShape(t2));
	    }
	    g.setStroke(oldStroke);
	    
	    // markers for the values outside the bound indices
	    Marker[] selectedMarkers = new Marker[rangeIndices[0] + values.length - rangeIndices[1] - 1];
	    for (int k = 0; k < selectedMarkers.length; k++) {
		selectedMarkers[k] = new Marker();
		int remapK = k;
		// Positions past the lower block skip the bounded range, so with bounds 2 and 7, k = 0 and
		// 1 stay 0 and 1 while k = 2 and 3 become 8 and 9.
		if (k >= rangeIndices[0]) {
		    remapK = k + (rangeIndices[1] - rangeIndices[0] + 1);
		}
		// NaN, infinite and Double.MAX_VALUE entries get no marker frame and are not drawn.
		if (!Double.isNaN(values[remapK]) && !Double.isInfinite(values[remapK]) 
		    && values[remapK] != Double.MAX_VALUE) {
		    
		    Color markerColor = null;
		    selectedMarkers[k].setFrame(center - halfWidth, values[remapK] - halfHeight,
						markerWidth, markerHeight);
		    
		    // The shared marker for this point is moved to the box position, which hover,
		    // rectangle selection and the selection fills then use; indices maps a value's
		    // position in the box to its flat point index.
		    markers[indices[remapK]].setFrame(
			center - halfWidth,
			values[remapK] - halfHeight,
			markerWidth, markerHeight);
		    
		    if(showIds) {
			String label = dMatrix.getLabelAt(indices[remapK]);
			if ( label != null) {
			    // draw the point's label in red
			    String text = label;
			    FontMetrics metrics = g.getFontMetrics();
			    int textWidth = metrics.stringWidth(text);
			    int textHeight = metrics.getHeight();

			    // The label is placed as in drawContent: right of the marker, vertically centred,
			    // then kept inside the plot width and below y = 0.
			    tempPoint.x = center + selectedMarkers[k].width;
			    tempPoint.y = selectedMarkers[k].y + selectedMarkers[k].height/2;
			    at.transform(tempPoint, tempPoint);

			    g.setColor(Color.red);
			    if (textWidth + tempPoint.x > plotBounds.getWidth()) {
				tempPoint.x = plotBounds.getWidth() - textWidth;
			    }
			    if (tempPoint.y - textHeight < 0) {
				tempPoint.y = textHeight;
			    }

			    g.drawString(text, (float) tempPoint.x,(float)  tempPoint.y);
			    
			}
		    }
		    
		    markerColor = Color.black;
		    if (markerColor == null) {
			markerColor = boxColor;
		    }
		    g.setColor(markerColor);
		    
		    Shape s = at.createTransformedShape(selectedMarkers[k]);
		    
		    Rectangle bounds = s.getBounds();
		    // Shapes that collapse to zero pixels are not drawn, and are logged only under debug.
		    if (bounds.width > 0 && bounds.height > 0) {
			g.draw(s);
		    } else {
			if(debug) {
			    logMessage("SPP width =" + bounds.width + " height=" + bounds.height);
			    logMessage("\t original point: " + markers[bi]);
			}
		    }
		}
	    }
	}
    }

    //*--------------------------------------------------------------- class Marker ----------
    protected  class Marker extends Ellipse2D.Float {
	//*--------------------------------------------------------------- class Marker ----------
    }

}	// class BoxPlotPanel
