/*
 * Draws each row of a PieZoomModel as a small ellipse at its (column 0, column 1) value. It adds
 * optional ID labels, red filled markers for selected rows, reference lines chosen by the plot
 * title, and a lasso outline. updateTransform keeps the points array of data-space rectangles
 * sized so each point stays pointSize pixels across. Drawing, tooltips, hit tests and zooming all
 * read that array, and map mouse pixels back to data space by subtracting the plotBounds origin
 * and inverting transform. Selection state lives in the model's LabeledMatrix source, which
 * setSelection and clearSelection change and then notify.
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

class ScatterPlotPanel extends VisualViewer {
    /**
     * While either suspended or frozen is set, onViewChanged leaves the axes as they are.
     */
    boolean suspended = false;

    boolean frozen = false;

    /**
     * Holds one data-space rectangle per model row, framed in updateTransform and read by drawing
     * and by every hit test. Indices match the model and its source.
     */
    public PlotPoint[] points;

    public Shape[] hitShapes;

    /**
     * Diameter in pixels, which updateTransform converts to data units separately for each axis.
     */
    int pointSize = 6;

    Color pointColor = Color.black;

    /**
     * The part of y = x that lies inside both data ranges, set by updateDataBounds.
     */
    Line2D.Double sweepLine = new Line2D.Double();

    protected static boolean debug = false;

    BasicStroke dashStroke;

    // Dash lengths, scaled by the current line width in updateTransform().
    float[] dashPattern = { 4.0f, 2.0f, 2.0f, 4.0f, 2.0f, 2.0f, 2.0f, 2.0f,
            2.0f, 4.0f, 2.0f, 2.0f, 2.0f, 2.0f, 4.0f, 4.0f, 4.0f, 2.0f, 2.0f,
            2.0f, 4.0f, 2.0f, 2.0f, 4.0f, 4.0f, 2.0f, 2.0f, 2.0f, 4.0f, 4.0f,
            2.0f, 2.0f, 4.0f, 2.0f };

    java.lang.String[] labels;

    /**
     * Shared scratch shape that drawShape reframes on each call.
     */
    private Ellipse2D ellipse = new Ellipse2D.Double();

    public ScatterPlotPanel(PieZoomModel model, java.lang.String title,
            java.lang.String xLabel, java.lang.String yLabel) {
        super(model, title, xLabel, yLabel);

        labels = model.getLabels();

        int size = model.getCount();
        // Allocates one rectangle per row up front, so hit tests and painting can index points
        // before the first view change.
        if (points == null || points.length != size) {
            this.points = new PlotPoint[size];
            this.hitShapes = new PlotPoint[size];
            for (int i = 0; i < size; i++) {
                points[i] = new PlotPoint();
                hitShapes[i] = new PlotPoint();
            }
        }

        // Every mouse move recomputes the tooltip from the point under the cursor.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                updateTooltip(evt.getPoint());
            }
        });
    }

    private void updateTooltip(Point pt) {
        Vector indices = findIndicesAt(pt);
        LabeledMatrix source = getData().getSource();

        // With no point under the cursor, the tooltip is cleared. paintState is set to 1 only if a
        // subtitle was showing, that is, on the move that leaves a point.
        if (indices == null || indices.size() == 0) {
            if (subtitle != null) {
                paintState = 1;
            }
            subtitle = null;
            anchor = null;
            setToolTipText(subtitle);
            return;
        }

        // findIndicesAt returns matches in ascending row order, so where points overlap the lowest
        // row is shown.
        int index = ((Integer) indices.get(0)).intValue(); // Choose the first
        // gene
        java.lang.String xy;

        // In log mode both X and Y are shown as log2 of the raw source values, decided by the X
        // scale alone. For example, raw values 8 and 0.5 become 3 and -1 before formatting.
        if (!isLogX())
            xy = "ID=" + source.getRowLabel(index) + "\nX="
                    + formatValue(source.getValue(index, 0)) + "\nY="
                    + formatValue(source.getValue(index, 1));
        else
            xy = "ID=" + source.getRowLabel(index) + "\nX="
                    + formatValue(log2(source.getValue(index, 0))) + "\nY="
                    + formatValue(log2(source.getValue(index, 1)));

        // paintState is set only when the text differs, so moving within one point leaves it
        // untouched.
        if (subtitle == null || !subtitle.equals(xy)) {
            paintState = 1;
        }
        subtitle = xy;
        anchor = pt;
        setToolTipText(subtitle);
    }

    @Override
    public JToolTip createToolTip() {
        return new CustomToolTip();
    }

    @Override
    public void onViewChanged(HistogramEvent viewEvent) {
        int size;
        // When the container is a BaseFrame, the whole update is bracketed by UpdateBatch.begin
        // and end, so the axis update below happens inside the batch.
        BaseFrame base = (BaseFrame) getPlotContainer();
        if (base != null)
            UpdateBatch.begin(base);

        size = ((PieZoomModel) getHost()).getCount();

        // If no points were computed yet, follow through and compute them
        if (viewEvent.type == HistogramEvent.TYPE_NONE
                && (points == null || points.length != size)) {
            this.points = new PlotPoint[size];
            this.hitShapes = new PlotPoint[size];
            for (int i = 0; i < size; i++) {
                points[i] = new PlotPoint();
                hitShapes[i] = new PlotPoint();
            }
        }

        // Update data bounds using the event.
        super.onViewChanged(viewEvent);

        // If this plot is frozen or suspended, leave its axes alone.
        if (!frozen && !suspended) {
            // Log axes are chosen if either isLogX or isLogY holds.
            if (isLog())
                ((AxisFrame) getPlotContainer()).updateLogAxes();
            else
                ((AxisFrame) getPlotContainer()).updateLinearAxes();
        }
        if (base != null) {
            UpdateBatch.end(base);
        }
    }

    boolean isLogX() {
        return getData().isLogScale();
    }

    /**
     * Log on the Y side follows whether the model reports a positive value in bounds, not a
     * separate Y setting.
     */
    boolean isLogY() {
        return getData().hasPositiveInBounds();
    }

    /**
     * The slider steps through the points, so it needs points.
     */
    boolean isSliderAvailable() {
        return getData().getCount() > 0;
    }

    boolean isLog() {
        return isLogX() || isLogY();
    }

    @Override
    protected void updateTransform() {
        super.updateTransform();

        PieZoomModel model = (PieZoomModel) getHost();

        // This would be the width of a pointSize pixel.
        double scaleX = plotBounds.width / model.getWidth();
        // scale is pixels per data unit, so dividing pointSize by it gives the point's size in
        // data units. For example, a plot 400 pixels wide over a model width of 100 gives a scale
        // of 4. A 6 pixel point is then 1.5 units wide, and its frame starts 0.75 left of the
        // value.
        double scaleY = plotBounds.height / model.getHeight();
        double wPointSizeWidth = pointSize / scaleX;
        double pointHalfSizeWidth = wPointSizeWidth / 2;
        double wPointSizeHeight = pointSize / scaleY;
        double pointHalfSizeHeight = wPointSizeHeight / 2;

        if (debug) {
            logMessage("ScatterPlotPanel.setupMap:");
            logMessage("\tscaleX=" + scaleX);
            logMessage("\tscaleY=" + scaleY);
            logMessage("\tpointSize=" + pointSize);
            logMessage("\twPointSizeWidth=" + wPointSizeWidth);
            logMessage("\twPointSizeHeight=" + wPointSizeHeight);
        }

        // Create the ellipses using the transformed point size.
        int count = model.getCount();
        for (int i = 0; i < count; i++) {
            // Out-of-bounds rows keep whatever frame they had; the hit tests and drawing skip them
            // through isInBounds.
            if (model.isInBounds(i)) {
                points[i].setFrame(model.getValue(i, 0) - pointHalfSizeWidth,
                        model.getValue(i, 1) - pointHalfSizeHeight,
                        wPointSizeWidth, wPointSizeHeight);

                if (debug
                        && (java.lang.Double.isNaN(model.getValue(i, 0))
                                || java.lang.Double.isNaN(model.getValue(i, 1)))) {
                    logMessage("ScatterPlotPanel.setupMap: points[" + i + "]="
                            + points[i]);
                }
            }
        }

        // Create a new dash stroke scaled to the current line width.
        float lineWeight = scaledStroke.getLineWidth();
        // Each dash length is multiplied by the stroke width, so the pattern keeps its proportions
        // as the line thickens. A width of 2 turns the leading 4, 2, 2 into 8, 4, 4.
        float[] dashes = new float[dashPattern.length];
        for (int i = 0; i < dashes.length; i++) {
            dashes[i] = dashPattern[i] * lineWeight;
        }

        dashStroke = new BasicStroke(scaledStroke.getLineWidth(),
                0, // CAP_BUTT,
                0, // JOIN_MITER,
                10.0f, dashes, 0.0f);
    }

    @Override
    protected void updateDataBounds() {
        super.updateDataBounds();
        double minX = dataBounds.x;
        double maxX = dataBounds.x + dataBounds.width;
        double minY = dataBounds.y;
        double maxY = dataBounds.y + dataBounds.height;
        // Both ends clamp to the range that X and Y share. For example, X from 0 to 10 and Y from
        // 2 to 8 gives a segment from (2, 2) to (8, 8).
        sweepLine.setLine(Math.max(minX, minY), Math.max(minX, minY), Math.min(
                maxX, maxY), Math.min(maxX, maxY));
    }

    @Override
    public void paintBase(Graphics graphics) {
        super.paintBase(graphics);
    }

    @Override
    protected void drawLasso(Graphics2D gfx, GeneralPath lasso) {
        if (lasso != null) {
            gfx.setStroke(new BasicStroke(1));
            gfx.setColor(Color.orange);
            gfx.draw(lasso);
        }
    }

    void drawShape(Graphics2D gfx, Shape shape, boolean isFilled) {
        // The ellipse is inscribed in the shape's bounding box, so any shape passed in is drawn as
        // an ellipse. It is outlined first and filled only when isFilled is true.
        Rectangle2D bounds = shape.getBounds2D();

        double x = bounds.getX();
        double y = bounds.getY();
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        ellipse.setFrame(x, y, width, height);

        // draw the ellipse
        gfx.draw(ellipse);
        if (isFilled) {
            gfx.fill(ellipse);
        }
    }

    @Override
    protected void drawContent(Graphics2D gfx) {
        Stroke oldStroke;
        Shape shape;

        oldStroke = gfx.getStroke();

        // Draw dashed lines for sweepTool.
        gfx.setStroke(dashStroke);
        GeneralPath path = new GeneralPath(lassoPath);
        Rectangle2D.Double rect = new Rectangle2D.Double();
        // deviceByWorld is a copy of the superclass transform, used to map point rectangles to
        // device space for labels and ellipses. The lasso and the reference lines go through
        // transform instead.
        AffineTransform deviceByWorld = new AffineTransform(super.getTransform());

        gfx.setStroke(oldStroke);

        // draw the lasso
        gfx.setStroke(new BasicStroke(1));
        gfx.setPaint(Color.orange);
        if (lassoActive) {
            gfx.draw(transform.createTransformedShape(path));
        }

        PieZoomModel model = (PieZoomModel) getHost();
        gfx.setPaint(pointColor);
        int count = points.length;

        LabeledMatrix source = getData().getSource();
        Point2D.Double xy = new Point2D.Double();

        try {
            gfx.setStroke(new BasicStroke(1));
            ArrayList selectedEllipses = null;
            java.lang.String label = null;
            FontMetrics fm = gfx.getFontMetrics();
            int sh = fm.getHeight();

            // draw the regions, text labels, etc
            selectedEllipses = new ArrayList();
            // Unselected in-bounds points are outlined in black inside this loop. Selected ones
            // are held back and filled red afterwards, so they paint over their neighbours.
            for (int i = 0; i < count; i++) {
                if (model.isInBounds(i)) {
                    if (showIds) {
                        label = source.getRowLabel(i);
                        if (label != null) {
                            int sw = fm.stringWidth(label);

                            // put the label right of the point, kept inside
                            // the plot.
                            xy.x = points[i].x + points[i].width;
                            xy.y = points[i].y + (points[i].height / 2);
                            deviceByWorld.transform(xy, xy);

                            gfx.setColor(Color.red);
                            if ((xy.x + sw) > plotBounds.getWidth())
                                xy.x = plotBounds.getWidth() - sw;
                            if (xy.y - sh < 0)
                                xy.y = sh;
                            gfx.drawString(label, (float) xy.x, (float) xy.y);
                        }
                    }

                    shape = deviceByWorld.createTransformedShape(points[i]);

                    {
                        Rectangle bounds = shape.getBounds();

                        // Points whose device bounds have zero width or height are not outlined;
                        // with debug on, their size and data rectangle are logged instead.
                        if (!source.isSelected(i)) {
                            gfx.setColor(Color.black);
                            // *** only draw at reasonable sizes
                            if (bounds.width > 0 && bounds.height > 0) {
                                drawShape(gfx, shape, false);
                            } else if (debug) {
                                logMessage("SPP width ="
                                        + bounds.width
                                        + " height="
                                        + bounds.height);
                                logMessage("\t original point: " + points[i]);
                            }
                        } else {
                            selectedEllipses.add(points[i]);
                        }
                    }
                }
            }

            // draw all selected spots as filled.
            gfx.setPaint(Color.red);
            gfx.setColor(Color.red);
            for (Iterator iter = selectedEllipses.iterator(); iter.hasNext();) {
                shape = deviceByWorld
                        .createTransformedShape((PlotPoint) iter.next());
                Rectangle bounds = shape.getBounds();

                // Each selected point is filled using its transformed shape. If its bounds are
                // non-empty, it is then drawn again as a filled and outlined ellipse.
                gfx.fill(shape);

                // *** only draw at reasonable sizes
                if (bounds.width > 0 && bounds.height > 0) {
                    drawShape(gfx, shape, true);
                }
            }

            gfx.getColor();

            // if this is the scatterPlotPanel, draw the unity line and
            // baseline
            gfx.setColor(Color.blue);
            gfx.setColor(Color.blue);
            // Reference lines depend on the title prefix. Scatter plots get y = x, drawn again
            // while interactive, plus y = 0 while resizing; M-A plots get y = 0.
            if (this.title.startsWith("Scatter")) {
                // draw line for y = x
                drawUnitLine(gfx);

                if (interactive) {
                    drawDiagonal(gfx);
                }

                if (resizing) {
                    drawBaseline(gfx);
                }
            }
            if (this.title.startsWith("M-A")) {
                drawZeroLine(gfx);
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            // ignored
        }
    }

    /**
     * Draw the line y=x.
     */
    void drawUnitLine(Graphics2D gfx) {
        drawLines(gfx, new double[] { 1 }, new double[] { 0 });

    }

    /**
     * This will draw a series of lines given a set of slopes and intercepts.
     * The slopes and intercepts shall be provided in two separate arrays, where
     * slope[i] should correspond to intercept[i].
     */
    void drawLines(Graphics2D gfx, double[] slope, double[] intercept) {
        gfx.setColor(Color.blue);
        Shape aLine = new Line2D.Double();
        double minX = dataBounds.x;
        double maxX = dataBounds.x + dataBounds.width;

        aLine = new Line2D.Double();

        // Slopes and intercepts are paired up to the shorter array's length, and each line spans
        // the data X range. For example, slope 1 and intercept 0 over X from 0 to 10 joins (0, 0)
        // and (10, 10) before transform maps it to pixels.
        for (int i = 0; i < slope.length && i < intercept.length; i++) {
            ((Line2D.Double) aLine).setLine(minX, minX * slope[i]
                    + intercept[i], maxX, maxX * slope[i] + intercept[i]);
            gfx.draw(transform.createTransformedShape(aLine));
        }
    }

    /**
     * Draw a diagonal line defined by y=x
     */
    void drawDiagonal(Graphics2D gfx) {
        drawLines(gfx, new double[] { 1 }, new double[] { 0 });

    }

    /**
     * Draw a line across the x-axis defined by y=0
     */
    void drawZeroLine(Graphics2D gfx) {
        drawLines(gfx, new double[] { 0 }, new double[] { 0 });

    }

    void drawBaseline(Graphics2D gfx) {
        drawLines(gfx, new double[] { 0 }, new double[] { 0 });

    }

    /**
     * Evaluation of the hit tests is only in the data domain. So try to keep
     * care of that when editing the code.
     */
    @Override
    protected Vector findIndicesAt(Point pt) {
        Vector indices = new Vector();
        Point2D.Double worldPt;

        // The mouse point is made relative to the plot origin before the inverse transform takes
        // it to data space. If inversion fails, the exception is printed and the untransformed
        // offset is tested. Without plotBounds the result is empty.
        if (plotBounds != null) {
            // maintain precision
            worldPt = new Point2D.Double(pt.x - plotBounds.x, pt.y
                    - plotBounds.y);
            try {
                transform.inverseTransform(worldPt, worldPt);
            } catch (Exception ex) {
                System.out.println(ex);
            }

            PieZoomModel model = getData();
            // Matches come in ascending row order and include every in-bounds point whose
            // rectangle contains the location.
            for (int i = 0; i < points.length; i++) {
                if (model.isInBounds(i)) {
                    if (points[i].contains(worldPt)) {
                        indices.add(new Integer(i));
                    }
                }
            }
        }
        return indices;
    }

    @Override
    protected Vector findIndicesInRect(Rectangle ptRect) {
        Vector indices = new Vector();
        Point2D.Double minPt = new Point2D.Double(ptRect.x - plotBounds.x,
                ptRect.y - plotBounds.y);
        Point2D.Double maxPt = new Point2D.Double(ptRect.x - plotBounds.x
                + ptRect.width, ptRect.y - plotBounds.y + ptRect.height);
        try {
            transform.inverseTransform(minPt, minPt);
            transform.inverseTransform(maxPt, maxPt);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // The corners are normalised with min and abs because the two mapped corners need not stay
        // top-left and bottom-right in data space.
        Rectangle2D.Double boundsRect = new Rectangle2D.Double(Math.min(
                minPt.x, maxPt.x), Math.min(minPt.y, maxPt.y), Math.abs(minPt.x
                - maxPt.x), Math.abs(minPt.y - maxPt.y));

        PieZoomModel model = getData();
        for (int i = 0; i < points.length; i++) {
            // Rectangles with an infinite or NaN corner coordinate are skipped, along with
            // out-of-bounds rows. A row matches if its rectangle touches the selection box at all.
            if (!java.lang.Double.isInfinite(points[i].getX())
                    && !java.lang.Double.isNaN(points[i].getX())
                    && !java.lang.Double.isInfinite(points[i].getY())
                    && !java.lang.Double.isNaN(points[i].getY()) && model.isInBounds(i)) {
                if (points[i].intersects(boundsRect)) {
                    indices.add(new Integer(i));
                }
            }
        }
        return indices;
    }

    /**
     * Transforms the path into data space, then tests each point against it.
     */
    @Override
    protected Vector findIndicesIn(GeneralPath boundsPath) {
        Vector indices = new Vector();
        // translate is applied after createInverse, so the path is shifted by the plot origin
        // first and then taken to data space. The caller's boundsPath is changed in place.
        AffineTransform transform = new AffineTransform();
        try {
            transform = this.transform.createInverse();
            transform.translate(-plotBounds.x, -plotBounds.y);
            boundsPath.transform(transform);
        } catch (Exception ex) {
            System.out.println(ex);
        }

        PieZoomModel model = getData();
        for (int i = 0; i < points.length; i++) {
            if (!java.lang.Double.isInfinite(points[i].getX())
                    && !java.lang.Double.isNaN(points[i].getX())
                    && !java.lang.Double.isInfinite(points[i].getY())
                    && !java.lang.Double.isNaN(points[i].getY()) && model.isInBounds(i)) {
                if (boundsPath.intersects(points[i])) {
                    indices.add(new Integer(i));
                }
            }
        }
        return indices;
    }

    PieZoomModel getData() {
        // Returns the nearest PieZoomModel host found by findHostOfType, or null. The methods here
        // dereference the result, so they need such a host.
        Object parent = findHostOfType(this, PieZoomModel.class);
        if (parent instanceof PieZoomModel) {
            return ((PieZoomModel) parent);
        }
        return null;
    }

    @Override
    protected void zoomTo(Rectangle ptRect) {
        if (ptRect.isEmpty()) {
            return;
        }

        Point2D.Double minPt = new Point2D.Double(ptRect.x - plotBounds.x,
                ptRect.y - plotBounds.y);
        Point2D.Double maxPt = new Point2D.Double(ptRect.x - plotBounds.x
                + ptRect.width, ptRect.y - plotBounds.y + ptRect.height);
        try {
            transform.inverseTransform(minPt, minPt);
            transform.inverseTransform(maxPt, maxPt);
        } catch (Exception ex) {
            System.out.println(ex);
        }

        double minX = Math.min(minPt.x, maxPt.x);
        double maxX = Math.max(minPt.x, maxPt.x);
        double minY = Math.min(minPt.y, maxPt.y);
        double maxY = Math.max(minPt.y, maxPt.y);

        // Make sure there is at least one visible point in requested
        // zoom-area.
        PieZoomModel model = getData();
        boolean validZoom = false;
        // The zoom is applied only if some row, in bounds or not, has both values inside the box.
        // Otherwise the request is dropped, so a drag over empty space leaves the view unchanged.
        for (int i = 0; i < model.getCount(); i++) {
            if (minX <= model.getValue(i, 0) && model.getValue(i, 0) <= maxX
                    && minY <= model.getValue(i, 1)
                    && model.getValue(i, 1) <= maxY) {
                validZoom = true;
                break;
            }
        }

        if (validZoom) {
            model.zoomTo(minX, maxY, maxX, minY);
        }
        return;
    }

    /**
     * Zooms the model back out.
     */
    @Override
    protected void resetZoom() {
        getData().zoomOut();
    }

    void paintSelection(Vector indices, boolean immediate) {
        Graphics graphics = getGraphics();
        Graphics2D gfx = (Graphics2D) graphics;

        gfx.setStroke(scaledStroke);
        // Newly selected points are filled black straight onto the component's graphics, offset by
        // the plot origin, without a full repaint. Deselection repaints instead, since removing a
        // fill needs the background redrawn.
        if (immediate) {
            int count = indices.size();
            gfx.translate(plotBounds.x, plotBounds.y);
            for (int i = 0; i < count; i++) {
                gfx.setPaint(Color.black);
                gfx.fill(transform.createTransformedShape(
                        points[((Integer) indices.get(i)).intValue()]));
            }
        } else {
            repaint();
        }

        // The graphics from getGraphics is disposed here, since this method obtained it.
        graphics.dispose();
    }

    @Override
    protected void deselectItems(Vector indices) {
        paintSelection(indices, false);
    }

    @Override
    protected void selectItems(Vector indices) {
        paintSelection(indices, true);
    }

    @Override
    protected void drawSelection(Graphics2D graphics, Vector indices) {
        int count = indices.size();
        for (int i = 0; i < count; i++) {
            graphics.setPaint(Color.black);
            // Fills the data-space rectangles without transforming them, so the caller's graphics
            // must already map data to device space.
            graphics.fill(points[((Integer) indices.get(i)).intValue()]);
        }
    }

    @Override
    protected void clearSelection() {
        PieZoomModel model = (PieZoomModel) getHost();
        LabeledMatrix source = model.getSource();
        boolean neededChange = false;
        int count = model.getCount();
        // Every selected row is cleared, and the source is notified at most once and only if
        // something changed.
        for (int i = 0; i < count; i++) {
            if (source.isSelected(i) == true) {
                source.setSelected(i, false);
                neededChange = true;
            }
        }

        // Only notifyChanged if changes were made
        if (neededChange == true)
            source.notifyChange();
    }

    @Override
    protected void applySelection(int[] indices) {
        setSelection(indices, true);
    }

    /**
     * Toggles the selection of the given points and, for a final selection,
     * notifies the source.
     */
    @Override
    protected void setSelection(int[] indices, boolean isFinalSelection) {
        PieZoomModel data = getData();
        LabeledMatrix source = data.getSource();
        boolean neededChange = false;

        // Toggle selection for given points
        for (int i = 0; i < indices.length; i++) {
            // Each index flips its selection, so an index given twice ends where it started.
            // notifyChange fires only when isFinalSelection is true, which applySelection always
            // passes.
            source.setSelected(indices[i], !source.isSelected(indices[i]));
            if (neededChange == false && source.isSelected(indices[i])) {
                neededChange = true;
            }
        }

        if (isFinalSelection) {
            source.notifyChange();
        }
    }

    /**
     * Float rectangle that holds one point's frame in data coordinates.
     */
    protected class PlotPoint extends Rectangle2D.Float {
        public PlotPoint() {
            super();
        }
    }
}
