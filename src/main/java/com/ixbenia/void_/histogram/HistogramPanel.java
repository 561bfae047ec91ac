/*
 * Draws a histogram whose bins are rectangles in data space, mapped to the screen through the
 * inherited transform, and lets the user drag a lower and an upper marker along the x axis to
 * select rows of the source matrix. The model is found by walking the viewer's host chain. Mouse
 * presses and drags move whichever marker is nearer, then updateSelection marks items in the
 * source, reports the selected row counts to the window's bin controls and repaints. In insideMode
 * the selection is the values at or beyond either marker; otherwise it is the values between them.
 * A mouse-motion listener keeps a multi-line tooltip with the count and edges of the bin under the
 * pointer.
 */
package com.ixbenia.void_.histogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JToolTip;

import com.ixbenia.ui.MultiLineToolTip;

class HistogramPanel extends VisualViewer {
	/**
	 * Data-space bin rectangles: x is the left edge, width is the span to the next edge, and
	 * height is the model's bin height.
	 */
	Rectangle2D.Double bins[];
	Shape binShapes[];

	Color borderColor = Color.black;
	Color fillColor = Color.lightGray;

	String[] labels;

	/**
	 * An infinite position means the marker is unset. Unset markers are not painted and are
	 * skipped by updateMarkers.
	 */
	Marker lowerMarker = new Marker(Double.NEGATIVE_INFINITY, LOWER_MARKER);
	Marker upperMarker = new Marker(Double.POSITIVE_INFINITY, UPPER_MARKER);

	/**
	 * When true, values at or below the lower marker and at or above the upper marker are
	 * selected. When false, values between the two markers are selected.
	 */
	boolean insideMode=true;

	/**
	 * Stores one bound in two forms: value, the raw data value, and screenPosition, its log-axis
	 * coordinate. Which form is the axis position depends on the model's log-scale flag.
	 */
	private class Marker {
		double value;
		double screenPosition;
		int kind;
		boolean active = true;

		Point2D.Double lineStart = new Point2D.Double();
		Point2D.Double lineEnd = new Point2D.Double();

		Color activeColor = new Color(0, 0, 255);
		Color inactiveColor = new Color(153, 153, 255);

		Line2D.Double line = new Line2D.Double();

		public Marker(double value, int kind) {
			this.value = value;
			this.kind = kind;
		}

		/**
		 * Returns the coordinate on the current axis: screenPosition when the log scale is on,
		 * value otherwise.
		 */
		double getPosition() {
			if (isLogScaleActive()) {
				return screenPosition;
			} else {
				return value;
			}
		}

		/**
		 * Takes a coordinate in the current axis space and updates the other form through
		 * VisualViewer's exp2/log2 so that both fields stay in step.
		 */
		void setPosition(double pos) {
			if (isLogScaleActive()) {
				screenPosition = pos;
				value = VisualViewer.exp2(pos);
			} else {
				value = pos;
				screenPosition = VisualViewer.log2(pos);
			}
		}

		/**
		 * Called after the scale flag changes, so that the field that now serves as the position
		 * is recomputed from the other one.
		 */
		void setActive(boolean isLogScale) {
			if (kind==LOWER_MARKER) {
				updateLower(isLogScale);
			} else {
				updateUpper(isLogScale);
			}
		}

		void updateLower(boolean isLogScale){
			if (isLogScale) {
				// A non-positive value has no log coordinate, so the lower marker is pushed to
				// negative infinity and becomes unset.
				if (value > 0) {
					screenPosition = VisualViewer.log2(value);
				} else {
					screenPosition = Double.NEGATIVE_INFINITY;
				}
			} else {
				// An unset marker stays unset when going back to the linear scale, instead of
				// converting infinity.
				if (screenPosition != Double.NEGATIVE_INFINITY) {
					value = VisualViewer.exp2(screenPosition);
				} else {
					value = Double.NEGATIVE_INFINITY;
				}
			}
		}

		void updateUpper(boolean isLogScale){
			if (isLogScale) {
				// Mirrors updateLower, but an unloggable upper value becomes positive infinity,
				// which is unset for an upper marker.
				if (value > 0) {
					screenPosition = VisualViewer.log2(value);
				} else {
					screenPosition = Double.POSITIVE_INFINITY;
				}
			} else {
				if (screenPosition != Double.POSITIVE_INFINITY) {
					value = VisualViewer.exp2(screenPosition);
				} else {
					value = Double.POSITIVE_INFINITY;
				}
			}
		}

		Line2D.Double getLine() {
			return line;
		}

		/**
		 * Maps a vertical line spanning the data height to screen points. It reuses lineStart and
		 * lineEnd and truncates the result to whole pixels.
		 */
		void drawLine(Graphics g) {
			lineStart.setLocation(getPosition(), dataBounds.y);
			lineEnd.setLocation(getPosition(), dataBounds.y+dataBounds.height);

			transform.transform(lineStart, lineStart);
			transform.transform(lineEnd, lineEnd);

			g.drawLine((int)lineStart.x, (int)lineStart.y, (int)lineEnd.x, (int)lineEnd.y);
		}

		/**
		 * Strokes the full-height line at the marker's position through the shared transform, in a
		 * lighter colour when inactive.
		 */
		void paintMarker(Graphics2D g) {
			new Line2D.Double();
			line.setLine(getPosition(), dataBounds.y, getPosition(), dataBounds.y + dataBounds.height);
			Shape tline = transform.createTransformedShape(line);

			if (active) {
				g.setPaint(activeColor);
			} else {
				g.setPaint(inactiveColor);
			}

			g.draw(tline);
		}
	}

	static final int LOWER_MARKER = 0;
	static final int UPPER_MARKER = 1;

	protected Vector findIndicesIn(GeneralPath region) {
		return null;
	}

	protected void drawLasso(Graphics2D g, GeneralPath lasso) {
	}

	public void logMessage(String s) {
		System.out.println(s);
	}

	/**
	 * Bins need binEdges to hold binCount + 1 entries. For example, edges {0, 2, 5} with binCount
	 * 2 give bins [0,2) of width 2 and [2,5) of width 3.
	 */
	public HistogramPanel(HistogramModel2 hm, String primaryColumn) {
		super(hm, primaryColumn, true, true);
		logMessage("HistogramPlotPanel constructor");
		int i;

		if ((bins == null) || (bins.length != hm.binCount)) {
			bins = new Rectangle2D.Double[hm.binCount];
			binShapes = new Rectangle2D.Double[hm.binCount];

			for (i = 0; i < hm.binCount; i++) {
				bins[i] = new Rectangle2D.Double();
				binShapes[i] = new Rectangle2D.Double();
			}
		}

		double binEdges[] = hm.binEdges;

		for (i = 0; i < hm.binCount; i++) {
			bins[i].setRect(binEdges[i], 0, binEdges[i + 1] - binEdges[i], hm
					.getBinHeight(i));
		}

		labels = hm.getLabels();

		initialized = true;


		// The tooltip is recomputed on every mouse move, so it follows the bin under the pointer.
		addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseMoved(MouseEvent e) {
				updateTooltip(e.getPoint());
			}
		});

	}

	/**
	 * The tooltip is shown only when the pointer is inside a bin that holds at least one included
	 * item. Height is the count of those items, not the model's bin height. paintState is set only
	 * when the text changes or the tooltip disappears. An out-of-range bin index leaves the
	 * tooltip as it was.
	 */
	private void updateTooltip(Point p){
		try {
			Vector indices = findIndicesAt(p);
			Vector v = findBinsAt(p);

			if ((indices != null) && (indices.size() != 0) && (v.size() != 0)) {
				int binIndex = ((Integer) v.get(0)).intValue();
				// The text is split with newlines, which MultiLineToolTip shows as separate lines.
				String newSubtitle = "Height=" + indices.size() + "\nLeft="
						+ formatValue(bins[binIndex].x) + "\nRight="
						+ formatValue(bins[binIndex].x + bins[binIndex].width);

				if ((subtitle == null) || !subtitle.equals(newSubtitle)) {
					paintState = 1;
				}

				subtitle = newSubtitle;
				anchor = p;
				setToolTipText(subtitle);
			} else {
				if (subtitle != null) {
					paintState = 1;
				}

				subtitle = null;
				anchor = null;
				setToolTipText(subtitle);
			}
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}
	}

	/**
	 * Makes Swing use the multi-line tooltip, so the newline-separated subtitle renders on several
	 * lines.
	 */
	public JToolTip createToolTip() {
		return new MultiLineToolTip();
	}

	/**
	 * Paint order is bins, then markers, then the translucent selection shading, so the shading
	 * lies over the bars.
	 */
	protected void drawContent(Graphics2D g) {
		int binCount = bins.length;
		Line2D.Double dividingLine = new Line2D.Double();
		Rectangle2D.Double intersection = new Rectangle2D.Double();
		Line2D.Double currentLine = new Line2D.Double();
		getData();

		AffineTransform at = new AffineTransform(super.getTransform());

		// Draw the histogram bins.
		g.setStroke(new BasicStroke(1f));
		for (int i = 0; i < binCount; i++) {
			double binMax = bins[i].x + bins[i].width;
            if (false) {
				g.setPaint(fillColor.darker());

			} else {
				g.setPaint(fillColor);
			}

            try {
			Shape tbin = at.createTransformedShape(bins[i]);
			g.fill(tbin);
			g.setPaint(borderColor);
			g.draw(tbin);
            } catch(Exception e){

            }
		}

		// Draw the markers
		if (lowerMarker.getPosition() != Double.NEGATIVE_INFINITY) {
			lowerMarker.paintMarker(g);
		}
		if (upperMarker.getPosition() != Double.POSITIVE_INFINITY) {
			upperMarker.paintMarker(g);
		}

		// Draw the selection
		g.setPaint(selectionColor);
		Rectangle2D.Double sb = selectionRect2;
		// In insideMode two bands are shaded: from the left data edge to the lower marker, and
		// from the upper marker to the right data edge. Each band is drawn only if its marker is
		// set.
		if (insideMode) {
			if (lowerMarker.getPosition() != Double.NEGATIVE_INFINITY) {
				sb.setRect(dataBounds.x, dataBounds.y, lowerMarker
						.getPosition()
						- dataBounds.x, dataBounds.height);

				g.fill(at.createTransformedShape(sb));
			}
			if (upperMarker.getPosition() != Double.POSITIVE_INFINITY) {
				sb.setRect(upperMarker.getPosition(), dataBounds.y, dataBounds.x
						+ dataBounds.width - upperMarker.getPosition(),
						dataBounds.height);
				g.fill(at.createTransformedShape(sb));
			}

		} else {
			// Otherwise one band is shaded between the two markers.
			sb.setRect(lowerMarker.getPosition(), dataBounds.y, upperMarker
					.getPosition()
					- lowerMarker.getPosition(), dataBounds.height);
			g.fill(at.createTransformedShape(sb));
		}

	}

	/**
	 * For TYPE_NONE events the bin rectangles are rebuilt from the model's current edges and
	 * heights before the superclass handles the event. The controls then show or hide the
	 * transformed options and receive the total item count.
	 */
	public void onViewChanged(HistogramEvent event) {
		if (event.type == HistogramEvent.TYPE_NONE) {
			HistogramModel2 hm = (HistogramModel2) getHost();
			int i;

			if ((bins == null) || (bins.length != hm.binCount)) {
				bins = new Rectangle2D.Double[hm.binCount];

				for (i = 0; i < hm.binCount; i++) {
					bins[i] = new Rectangle2D.Double();
				}
			}

			double binEdges[] = hm.binEdges;

			for (i = 0; i < hm.binCount; i++) {
				bins[i].setRect(binEdges[i], 0, binEdges[i + 1] - binEdges[i], hm
						.getBinHeight(i));
			}
		}

		super.onViewChanged(event);

		if (isTransformed()) {
			this.getControls().showTransformedControls();
		} else {
			this.getControls().hideTransformedControls();
		}
		this.getControls().setTotalCount(getData().getCount());

		if (event.type == HistogramEvent.TYPE_VALUE) {
		}
	}

	boolean isLogScaleActive() {
		return getData().isLogScale();
	}

	boolean isNormalized() {
		return getData().isNormalized();
	}

	boolean isTransformed() {
		return isLogScaleActive() || isNormalized();
	}

	/**
	 * The mouse point is made relative to the plot origin and then inverse-transformed into data
	 * space. The last bin that contains it gives a half-open range [binMin, binMax). If no bin
	 * contains the point, binMin stays +infinity, so no item matches and the result is empty. Only
	 * included items are returned.
	 */
	protected Vector findIndicesAt(Point p) {
		Vector indices = new Vector();

		if (plotBounds == null) {
			return indices;
		}

		Point2D.Double q = new Point2D.Double(
			p.x - plotBounds.x, p.y - plotBounds.y);

		try {
			transform.inverseTransform(q, q);
		} catch (Exception e) {
			System.out.println(e);
		}

		double binMin = Double.POSITIVE_INFINITY;
		double binMax = Double.NEGATIVE_INFINITY;

		// Find the bin that contains the selected point.
		for (int i = 0; i < bins.length; i++) {
			if (bins[i].contains(q)) {
				binMin = bins[i].x;
				binMax = bins[i].x + bins[i].width;
			}
		}

		HistogramModel3 hm = getData();
		for (int i = 0; i < hm.getCount(); i++) {
			if (hm.isIncluded(i) && (binMin <= hm.getValue(i))
					&& (hm.getValue(i) < binMax)) {
				indices.add(new Integer(i));
			}
		}

		return indices;
	}

	/**
	 * The bin controls of the histogram window that holds this panel.
	 */
	HistogramOptions getControls() {
		return ((HistogramFrame) getPlotContainer()).gridHelper;
	}

	HistogramModel3 getData() {
		Object model = findHostOfType(this, HistogramModel3.class);
		if (model instanceof HistogramModel3) {
			return (HistogramModel3) model;
		} else {
			return null;
		}
	}

	/**
	 * Walks up the host chain through nested ViewerModel wrappers until a host of the requested
	 * type is found. Returns null if the chain ends first.
	 */
	public static Object findHostOfType(VisualViewer viewer, Class theClass) {
		LabeledMatrix parent = viewer.getHost();

		if (theClass.isInstance(parent)) {
			return parent;
		} else if (parent instanceof ViewerModel) {
			return findHostOfType((ViewerModel) parent, theClass);
		} else {
			return null;
		}
	}

	static Object findHostOfType(ViewerModel dmParent, Class theClass) {
		LabeledMatrix parent = dmParent.getMatrix();

		if (theClass.isInstance(parent)) {
			return parent;
		} else if (parent instanceof ViewerModel) {
			return findHostOfType((ViewerModel) parent, theClass);
		} else {
			return null;
		}
	}

	/**
	 * Only the x extent of the rectangle is used. Items match on the half-open range [minX, maxX),
	 * whether or not they are included.
	 */
	protected Vector findIndicesInRect(Rectangle selRect) {
		Vector indices = new Vector();


		Point2D.Double topLeft = new Point2D.Double(
			(selRect.x - plotBounds.x),
			(selRect.y - plotBounds.y));

		Point2D.Double bottomRight = new Point2D.Double(
			selRect.x - plotBounds.x + selRect.width,
			selRect.y - plotBounds.y + selRect.height);

		try {
			transform.inverseTransform(topLeft, topLeft);
			transform.inverseTransform(bottomRight, bottomRight);
		} catch (Exception e) {
			System.out.println(e);
		}

		double minX = Math.min(topLeft.x, bottomRight.x);
		double maxX = Math.max(topLeft.x, bottomRight.x);

		HistogramModel3 hm = getData();
		for (int i = 0; i < hm.getCount(); i++) {
			if ((minX <= hm.getValue(i)) && (hm.getValue(i) < maxX)) {
				indices.add(new Integer(i));
			}
		}

		return indices;
	}

	/**
	 * Returns the index of every bin containing the data-space point. Callers use only the first
	 * entry.
	 */
	Vector findBinsAt(Point p) {
		Vector indices = new Vector();

		if (plotBounds == null) {
			return indices;
		}

		Point2D.Double q = new Point2D.Double(
			p.x - plotBounds.x, p.y - plotBounds.y);

		try {
			transform.inverseTransform(q, q);
		} catch (Exception e) {
			System.out.println(e);
		}

		// Find the bin that contains the selected point.
		for (int i = 0; i < bins.length; i++) {
			if (bins[i].contains(q)) {
				indices.add(new Integer(i));
			}
		}

		return indices;
	}

	// Narrows the model range to the values inside the selected rectangle.
	protected void zoomTo(Rectangle viewRect) {
		if (viewRect.isEmpty()) {
			return;
		}

		Point2D.Double topLeft = new Point2D.Double(
			(viewRect.x - plotBounds.x),
			(viewRect.y - plotBounds.y));

		Point2D.Double bottomRight = new Point2D.Double(
			viewRect.x - plotBounds.x + viewRect.width,
			viewRect.y - plotBounds.y + viewRect.height);

		try {
			transform.inverseTransform(topLeft, topLeft);
			transform.inverseTransform(bottomRight, bottomRight);
		} catch (Exception e) {
			System.out.println(e);
		}

		double minX = Math.min(topLeft.x, bottomRight.x);
		double maxX = Math.max(topLeft.x, bottomRight.x);

		HistogramModel3 hm = getData();
		boolean doZoom = false;
		for (int i = 0; i < hm.getCount(); i++) {
			if ((minX <= hm.getValue(i)) && (hm.getValue(i) <= maxX)) {
				doZoom = true;
				break;
			}
		}

		if (doZoom) {
			hm.pushRange(minX, maxX);
			updateSelection();
			this.repaint();
			hm.fireModelChanged();
		}
	}

	/**
	 * Pops the last pushed range and refreshes in the same order as zoomTo.
	 */
	protected void resetZoom() {
		getData().popRange();
		updateSelection();
		this.repaint();
		getData().fireModelChanged();
	}

	/**
	 * The model's log flag is set first, so getPosition already reads the field for the new scale
	 * when each set marker is converted. The converted positions are then passed to the controls.
	 */
	void updateMarkers(boolean setLog) {
		getData().setLogScale(setLog);

		if (lowerMarker.getPosition() != Double.NEGATIVE_INFINITY) {
			lowerMarker.setActive(setLog);
			this.getControls().setDefaultBinWidth(lowerMarker.getPosition());
		}

		if (upperMarker.getPosition() != Double.POSITIVE_INFINITY) {
			upperMarker.setActive(setLog);
			this.getControls().setMinValue(upperMarker.getPosition());
		}
	}

	/**
	 * Each included item is classified against the markers. Unselected items are cleared during
	 * the scan and selected ones are set afterwards. Excluded items keep their previous selection.
	 * Every selected item index is divided by labels.length to give its row. With three labels,
	 * item 7 is in row 2. Distinct rows are counted for each band and passed to the controls.
	 */
	void updateSelection() {
		HistogramModel3 hm = getData();
		LabeledMatrix m = hm.getSource();

		int binCount = 0;
		if (insideMode) {
			Vector belowItems = new Vector();
			Vector aboveItems = new Vector();

			for (int i = 0; i < hm.getCount(); i++) {
				if (hm.isIncluded(i)) {
					if (hm.getValue(i) <= lowerMarker.getPosition()) {
						belowItems.add(new Integer(i));
					} else if (hm.getValue(i) >= upperMarker.getPosition()) {
						aboveItems.add(new Integer(i));
					} else {
						m.setSelected(i, false);
					}
				}
			}

			for (int i = 0; i < belowItems.size(); i++) {
				m.setSelected(((Integer) belowItems.get(i)).intValue(), true);
			}
			for (int i = 0; i < aboveItems.size(); i++) {
				m.setSelected(((Integer) aboveItems.get(i)).intValue(), true);
			}

			//Update number of displayed rows
			Vector selRows = new Vector();
			for (int i = 0; i < belowItems.size(); i++) {
				Integer row = new Integer(((Integer) belowItems.get(i)).intValue()
						/ labels.length);
				if (!selRows.contains(row)) {
					selRows.add(row);
				}
			}
			this.getControls().setBinWidth(
					selRows.size(), lowerMarker.getPosition());
			// binCount is the sum of the two band counts, so a row with items on both sides is
			// counted once in each band.
			binCount += selRows.size();

			selRows.removeAllElements();
			for (int i = 0; i < aboveItems.size(); i++) {
				Integer row = new Integer(((Integer) aboveItems.get(i)).intValue()
						/ labels.length);
				if (!selRows.contains(row)) {
					selRows.add(row);
				}
			}

			this.getControls().setBinMin(
					selRows.size(), upperMarker.getPosition());
			binCount += selRows.size();

		} else {
			Vector items = new Vector();

			for (int i = 0; i < hm.getCount(); i++) {
				if (hm.isIncluded(i)) {
					double value = hm.getValue(i);
					if (lowerMarker.getPosition() <= value
							&& value <= upperMarker.getPosition()) {
						items.add(new Integer(i));
					} else {
						m.setSelected(i, false);
					}
				}
			}

			for (int i = 0; i < items.size(); i++) {
				m.setSelected(((Integer) items.get(i)).intValue(), true);
			}

			//Update number of displayed rows
			Vector selRows = new Vector();
			for (int i = 0; i < items.size(); i++) {
				Integer row = new Integer(((Integer) items.get(i)).intValue()
						/ labels.length);
				if (!selRows.contains(row)) {
					selRows.add(row);
				}
			}
			this.getControls().setBinRange(
					selRows.size(), lowerMarker.getPosition(), upperMarker
							.getPosition());
			binCount += selRows.size();
		}

		int row = 0;
		for (int i = 0; i < m.getRowCount(); i++) {
			if (isRowVisible(m, i, labels)) {
				row++;
			}
		}
		this.getControls().setBinCount(binCount);
		// A single notifyChange after all setSelected calls lets listeners see the finished
		// selection.
		m.notifyChange();
	}

	static boolean isRowVisible(LabeledMatrix m, int row, String[] labels) {
		return m.isSelected(row);
	}

	/**
	 * Changing the mode recomputes the selection before repainting and before sending a selection
	 * event.
	 */
	void setInsideMode(boolean insideMode) {
		this.insideMode = insideMode;
		updateSelection();

		this.repaint();

		getData().notifyChange(HistogramEvent.TYPE_SELECTION);
	}

	protected void updateDataBounds() {
		super.updateDataBounds();
	}

	void drawSelectionLayer(Graphics2D g) {
	}

	/**
	 * In MODE_NONE the markers drive the selection, so the inherited selection refresh and lasso
	 * finish are skipped.
	 */
	void refreshSelection(){
		if(mode==MODE_NONE) return;

		super.refreshSelection();
	}

	void finishLasso(){
		if(mode==MODE_NONE) return;

		super.finishLasso();
	}

	/**
	 * A left press clears the selection and moves the nearer marker to the cursor. Unset markers
	 * are measured from the data edges. With data x from 0 to 10, both markers unset and the
	 * cursor at 3, d1 = 3 and d2 = 7, so the lower marker moves to 3. On a tie the lower marker
	 * moves.
	 */
	public void mousePressed(MouseEvent e) {
		if (mode == MODE_NONE) {

			if (isLeftButton(e)) {
				clearSelection();

				Point2D.Double cursor = new Point2D.Double(e.getX()
						- plotBounds.x, e.getY() - plotBounds.y);

				try {
					transform.inverseTransform(cursor, cursor);
				} catch (Exception exp) {
					System.out.println(exp);
				}

				double d1 = Math.abs(cursor.x
						- Math.max(dataBounds.x, lowerMarker.getPosition()));
				double d2 = Math
						.abs(cursor.x
								- Math.min(dataBounds.x + dataBounds.width,

								upperMarker.getPosition()));

				Marker m;
				if (d1 > d2) {
					m = upperMarker;
				} else {
					m = lowerMarker;
				}

				m.setPosition(cursor.x);
				updateSelection();
				this.repaint();
			}
		} else {
			super.mousePressed(e);
		}
	}

	public static boolean isRightClick(MouseEvent e) {
		return (e.getModifiers() & InputEvent.BUTTON3_MASK)
				!= 0;
	}

	public static boolean isLeftButton(MouseEvent e) {
		return (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
	}

	/**
	 * The model is flagged as normalized only while its matrix sends change notification, and the
	 * flag is cleared again afterwards.
	 */
	void finishDrag(){
		ViewerModel hm = getData();
		if (hm != null) {
			hm.setNormalized(true);
			hm.getMatrix().notifyChange();
			hm.setNormalized(false);
		}
	}

	/**
	 * In MODE_NONE a release ends a marker drag and triggers finishDrag's notification.
	 */
	public void mouseReleased(MouseEvent e){
		if(mode==MODE_NONE){
			getData();
			finishDrag();
		} else {
			super.mouseReleased(e);
		}
	}

	/**
	 * Uses the same nearest-marker choice as mousePressed. If the moved marker crosses the other,
	 * their positions are swapped so that lower stays at or below upper before the selection is
	 * recomputed.
	 */
	public void mouseDragged(MouseEvent e) {
		//Don't allow pan.
		if (mode == MODE_NONE) {
			if (isLeftButton(e)) {
				Point2D.Double cursor = new Point2D.Double(e.getX()
						- plotBounds.x, e.getY() - plotBounds.y);
				try {
					transform.inverseTransform(cursor, cursor);
				} catch (Exception exp) {
					System.out.println(exp);
				}

				//Decide which marker to drag
				double d1 = Math.abs(cursor.x
						- Math.max(dataBounds.x, lowerMarker.getPosition()));
				double d2 = Math
						.abs(cursor.x
								- Math.min(dataBounds.x + dataBounds.width,
								upperMarker.getPosition()));

				Marker m;
				if (d1 > d2) {
					m = upperMarker;
				} else {
					m = lowerMarker;
				}
				m.setPosition(cursor.x);

				// Both positions are in the same axis space, so swapping through setPosition keeps
				// value and screenPosition consistent.
				if (lowerMarker.getPosition() > upperMarker.getPosition()) {
					double temp;
					temp = lowerMarker.getPosition();
					lowerMarker.setPosition(upperMarker.getPosition());
					upperMarker.setPosition(temp);
				}

				updateSelection();
				this.repaint();
			}
		} else {
			super.mouseDragged(e);
		}
	}

	/**
	 * Deselects the first getCount rows of the source and sends notification only if any row was
	 * selected.
	 */
	protected void clearSelection() {
		HistogramModel3 hm = getData();
		LabeledMatrix m = hm.getSource();

		int n = hm.getCount();
		boolean updated = false;

		for (int i = 0; i < n; i++) {
			if (m.isSelected(i)) {
				m.setSelected(i, false);
				updated = true;
			}
		}

		if (updated) {
			m.notifyChange();
		}
	}

	protected void applySelection(int[] indices){}

	protected void setSelection(int[] indices, boolean keepPrevious) {
	}

	protected void deselectItems(Vector indices) {
	}

	protected void selectItems(Vector indices) {
	}

	protected void drawSelection(Graphics2D g, Vector indices) {
	}

	/**
	 * Moves the marker and recomputes the selection, unlike setLowerValue, which only moves it.
	 */
	void setLowerBound(double newLower) {
		lowerMarker.setPosition(newLower);
		updateSelection();
	}

	void setUpperBound(double newUpper) {
		upperMarker.setPosition(newUpper);
		updateSelection();
	}

	/**
	 * Moves the marker without touching the selection, so the caller must call updateSelection
	 * when it is needed.
	 */
	void setLowerValue(double newValue){
		lowerMarker.setPosition(newValue);
	}

	void setUpperValue(double newValue){
		upperMarker.setPosition(newValue);
	}

	/**
	 * Blue at 10% opacity, so the bins stay visible under the shading.
	 */
	private Color selectionColor = new Color(0f, 0f, 1f, 0.1f);
	/**
	 * Scratch rectangle reused by drawContent for each shaded band.
	 */
	private Rectangle2D.Double selectionRect2 = new Rectangle2D.Double();
}
