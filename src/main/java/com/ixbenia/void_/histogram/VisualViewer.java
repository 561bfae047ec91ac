/*
 * An abstract Swing panel that plots data held by a LabeledMatrix host, draws axes, ticks and a
 * wrapped title around it, and turns mouse gestures into zoom, rectangle, lasso and right-click
 * actions. Each view change or resize runs the same chain: updateDataBounds copies the host's
 * extent, layoutAxes derives margins, ticks and plotBounds, updateTransform maps data space onto
 * plot pixels with y flipped, and a back buffer sized to plotBounds is created. paintComponent
 * then uses paintState: STATE_ALL redraws grid, subclass content and selection into the buffer and
 * drops to STATE_NONE, which only copies the buffer. Subclasses supply the hit tests, drawing and
 * selection bookkeeping through the abstract hooks.
 */
package com.ixbenia.void_.histogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.ixbenia.collection.TickCollector;

public abstract class VisualViewer extends javax.swing.JPanel implements PieSelectionListener, MouseListener, MouseMotionListener {
	/**
	 * Up to three fraction digits; formatValue uses it for every default tick label.
	 */
	public static final DecimalFormat valueFormat = new DecimalFormat("#.###");
	/**
	 * When true, a STATE_ALL paint draws straight onto the component's Graphics and paintState
	 * stays STATE_ALL, so every paint is a full redraw.
	 */
	static boolean directGraphics = false;
	static boolean debug = false;
	
	LabeledMatrix host;
	EventSource listener;

	protected GeneralPath lassoPath = new GeneralPath();
	
	public boolean enabled = false;
	
	static boolean verbose = false;
	/**
	 * Decides how the mouse handlers react; MODE_DEFAULT and MODE_EDIT share the value 2, so they
	 * are the same mode.
	 */
	int mode = MODE_NONE;
	/**
	 * Read only by finishLasso, which acts only when it equals MODE_LASSO.
	 */
	int pendingMode;
	boolean pendingRedraw = false;
	boolean interactive = false;
	boolean pendingLayout = false;	
	boolean showIds = false;
	boolean showSlopes = false;
	boolean resizing = false;
	boolean initialized = false;
	/**
	 * Static, so one flag is shared by every viewer; a lasso drag sets it and a click or
	 * finishLasso clears it.
	 */
	protected static boolean lassoActive = false;
	static final int NO_SELECTION = -1;
	static final int MODE_DEFAULT = 2;
	public static final int MODE_NONE = 0;
	public static final int MODE_ZOOM = 1;
	public static final int MODE_EDIT = 2;
	static final int MODE_SELECT = 4;
	static final int MODE_LASSO = 5;

	
	
	/**
	 * Cached natural log of 2 for log2 and exp2.
	 */
	private static final double LN_2 = Math.log( 2 );
	
	/**
	 * For lasso select
	 * @param g2
	 * @param lassoPath
	 */
	protected abstract void drawLasso(Graphics2D g2, GeneralPath lassoPath);

	/**
	 * The hit-test hooks must return Vectors of Integer row indices, because toggleSelection2 and
	 * toggleLasso cast each element to Integer and mergeSelection compares elements with contains.
	 */
	protected abstract Vector findIndicesAt(Point ul);
	protected abstract Vector findIndicesIn(GeneralPath lassoPath);
	/** For user to clear all selected points */  
	protected abstract void clearSelection();
	
	protected abstract void applySelection(int index[]);
	protected abstract void setSelection(int index[], boolean select);
	protected abstract Vector findIndicesInRect(Rectangle selectRect);
	protected abstract void drawContent(Graphics2D g2);
	protected abstract void zoomTo(Rectangle bounds);
	/** For user to zoom back out */
	protected abstract void resetZoom();
	protected abstract void deselectItems(Vector indexes);
	protected abstract void selectItems(Vector indexes);
	/** Draw a selection */
	protected abstract void drawSelection(Graphics2D g2, Vector selection);
	

	/**
	 * The shorter constructors all delegate to the six-argument one, passing null for any title or
	 * axis label they omit.
	 */
	public VisualViewer(LabeledMatrix host) {
		this(host,null,null,null,false,false);
	}

	public VisualViewer(LabeledMatrix host, boolean showXAxis, boolean showYAxis) {
		this(host,null,null,null,showXAxis,showYAxis);
	}

	public VisualViewer(LabeledMatrix host, String title,
			boolean showXAxis, boolean showYAxis) {
		this(host, title, null, null, showXAxis, showYAxis);
	}

	/**
	 * Each axis is shown only when a label was built for it, so a null label object hides that
	 * axis even though true is passed through.
	 */
	public VisualViewer(LabeledMatrix host, String title, Object xLabelText, Object yLabelText) {
		this(host, title, xLabelText, yLabelText, true, true);
		if (xLabel == null)
			this.showXAxis = false;
		if (yLabel == null)
			this.showYAxis = false;
	}

	public void logMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Registers this viewer with the host, so host must not be null; it also attaches the resize
	 * listener and its own mouse listeners, which is how the class receives every event it
	 * handles.
	 */
	public VisualViewer(LabeledMatrix host, String title, Object xLabelText, Object yLabelText, boolean showXAxis, boolean showYAxis) {
		this.host = host;
		host.addListener(this);
		addComponentListener(new ResizeListener());
		this.showXAxis = showXAxis;
		this.showYAxis = showYAxis;
		this.title = title;
		if (xLabelText != null)
			xLabel = new AxisTitle(xLabelText);
		if (yLabelText != null)
			yLabel = new AxisTitle(yLabelText);
		
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	/**
	 * Hairline stroke for grid lines, drawn in plot pixels.
	 */
	BasicStroke gridStroke = new BasicStroke(0.1f);
	Color backgroundColor = new Color(255, 255, 204);

	protected String subtitle = null;
	protected Point anchor = null;
	String title;
	AxisTitle xLabel, yLabel;
	int labelMargin = 2;
	int labelGap = 2;
	int tickLabelGap = 2;
	int tickLength = 5;       // length of tick marks along axes
	int titleGap = 2;
	int textOffset = 2;
	int leftMargin = 2;
	int rightMargin = 2;
	boolean showXAxis = false;
	boolean showYAxis = false;
	/**
	 * Data-space rectangle whose x,y are the host's left and bottom; y grows upward, which
	 * updateTransform and the y-tick mapping flip.
	 */
	protected Rectangle2D.Double dataBounds = new Rectangle2D.Double();
	/**
	 * Pixel rectangle of the plot inside the component; stays null until layoutAxes first
	 * completes, and the paint methods draw nothing while it is null.
	 */
	protected Rectangle plotBounds;
	/**
	 * Maps data coordinates to pixels relative to the plot's top-left corner, the origin of the
	 * back buffer.
	 */
	protected AffineTransform transform;
	BufferedImage backBuffer;
	protected BasicStroke scaledStroke;
	Font titleFont;
	FontMetrics titleMetrics;
	Font yTickFont;
	FontMetrics yTickMetrics;
	Font axisLabelFont;
	FontMetrics axisLabelMetrics;
	/**
	 * Approximate number of intervals requested from computeTicks on each axis.
	 */
	int tickCount = 7;
	Tick xTicks[], yTicks[];
	/**
	 * When set by setTicks, these replace the computed x ticks and widen the left and right
	 * margins to fit half of the first and last labels.
	 */
	Tick[] fixedXTicks;
	String labelLines[];

	Rectangle selectionRect = new Rectangle();
	/**
	 * canStart blocks a second rectangle drag from starting until mouseReleased resets it.
	 */
	boolean canStart = true;
	boolean dragging = false;
	Point dragStart, dragEnd;
	/**
	 * When true, a drag rectangle spans the full component height, so only its horizontal extent
	 * matters.
	 */
	boolean fullHeight = false;
	int lastIndex = -1; 

	public static final int STATE_NONE = 0;
	public static final int STATE_ALL = 1;
	// Neither state: nothing is painted until a layout requests STATE_ALL
	public int paintState = 2;

	/**
	 * Items toggled on and off by mergeSelection in MODE_SELECT; drawSelectionLayer paints them.
	 */
	Vector selection = new Vector();
	JPopupMenu popupMenu;
	
	/**
	 * Sets both arrays so the current ticks change at once and the next layoutAxes keeps them
	 * instead of computing new ones.
	 */
	void setTicks(Tick[] ticks) {
		this.fixedXTicks = ticks;
		this.xTicks = ticks;
	}
		
	protected LabeledMatrix getHost() {
		return host;
	}

	LabeledMatrix getModel() {
		return host;
	}

	/** Redraws the plot with the current selection. */
	void refreshSelection() {
		paintState = STATE_ALL;
		repaint();
	}
	
	/**
	 * Stores the last source reported by the host; getSelection returns it unchanged.
	 */
	public void onSliceSelected(EventSource list) {
		this.listener = list;
	}

	public EventSource getSelection() {
		return listener;
	}

	/**
	 * Sets the data bounds from the host, lays out the plot,
	 * then the transform, then repaints.
	 */
	public void onViewChanged(HistogramEvent event) {
		// With a PlotToolbarFrame ancestor, the wait cursor is shown and the layout below runs
		// once, and the cursor is reset only when the plot has a positive size. Without an
		// ancestor, events other than selection and value changes lay out twice, once in the
		// branch and once below. A plot of zero width or height gets no new buffer and no repaint.
		PlotToolbarFrame host = getPlotContainer();
		if (host != null)
			CapturePanel.setWaitCursor(host);
		else if (event.type != HistogramEvent.TYPE_SELECTION && event.type != HistogramEvent.TYPE_VALUE) {
			updateDataBounds();
			layoutAxes();
			if (dataBounds != null && plotBounds != null && plotBounds.width > 0 && plotBounds.height > 0) {
				updateTransform();
				backBuffer = new BufferedImage(plotBounds.width, plotBounds.height,
						BufferedImage.TYPE_INT_RGB);		
			}
		}
		else if (event.type == HistogramEvent.TYPE_SIZE)
			;
		
		updateDataBounds();
		layoutAxes();
		if (dataBounds != null && plotBounds != null && plotBounds.width > 0 && plotBounds.height > 0) {
			updateTransform();
			backBuffer = new BufferedImage(plotBounds.width, plotBounds.height,
					BufferedImage.TYPE_INT_RGB);		
			this.paintState = STATE_ALL;
			repaint();
			if (host != null)
				CapturePanel.resetCursor(host);
		}
	}

	protected void updateDataBounds() {
		// The host must also implement Extent, or this cast throws ClassCastException.
		Extent m = (Extent)host;
		dataBounds.setRect(m.getLeft(), m.getBottom(), m.getWidth(), m.getHeight());
	}

	/**
	 * Tabs separate segments. If the whole text with tabs turned into commas fits pixLen, it is
	 * one line. Otherwise tokens are packed greedily, with a comma after every token except the
	 * last. Example: tokens A, B, C where "A,B,C" is too wide: "A," then "A,B," fits, "A,B,C" does
	 * not, so the result is ["A,B,", "C"]. A first token wider than pixLen pushes an empty line
	 * before it.
	 */
	String[] wrapLabel(String labelText, FontMetrics fm, int pixLen) {
		String flatText = labelText.replace('\t',',');
		if (fm.stringWidth(flatText) <= pixLen) {
			String oneString[] = { flatText };
			return oneString;
		} else {
			Vector verticalList = new Vector();
	        StringTokenizer st = new StringTokenizer(labelText, "\t");
	        String horizontalString = "";
	    	int lastToken = st.countTokens();	        
			for (int i=0; i<lastToken; i++) {
	            String token = (String) st.nextElement();
	            if (fm.stringWidth(horizontalString+token) > pixLen) {
	            	verticalList.add(horizontalString);
	            	horizontalString = token;
	            } else {
		        	horizontalString += token;
	            }
	        	if (i != lastToken-1)
	        		horizontalString = horizontalString + ",";
	        }
	        // The last line is added only if an identical string is not already in the list.
	        if (!verticalList.contains(horizontalString))
	        	verticalList.add(horizontalString);
	        String verticalListString[] = new String[verticalList.size()];
	        for (int j=0;j<verticalListString.length; j++)
	        	verticalListString[j] = (String) verticalList.get(j);
	        return verticalListString;
		}
	}
	
	void layoutAxes() {
		int left = 0, right = 0, top = 0, bottom = 0;
		// getGraphics is null while the component is not displayable; font metrics then cannot be
		// taken, so the method returns early when axes need them.
		Graphics g = getGraphics();

		// If we're going to draw any axes, get the fonts and font metrics
		if (showXAxis || (showYAxis && yTickFont==null)) {
			// Returning here leaves plotBounds, ticks and labels as they were.
			if (g == null)
				return;
			yTickFont = null;
			if (yTickFont == null)
				yTickFont = new Font("SansSerif", Font.PLAIN, 10);
			yTickMetrics = g.getFontMetrics(yTickFont);

			axisLabelFont = null;
			if (axisLabelFont == null)
				axisLabelFont = new Font("SansSerif", Font.PLAIN, 12);
			axisLabelMetrics = g.getFontMetrics(axisLabelFont);
		}

		// First determine the left margin
		left += leftMargin;

		// Create temporary TickCollector to gather our ticks so we know
		// how many we have
		TickCollector collector = 
			new TickCollector(1, "");
		// Y tick labels are drawn rotated, so their font height, plus gap, tick length and one
		// spare pixel, is what uses up horizontal margin.
		if (showYAxis) {
			if (yLabel != null)
				left += axisLabelMetrics.getHeight() + labelGap;
			left += yTickMetrics.getHeight() + tickLabelGap + tickLength;
			left++;         // extra margin to avoid clipping

			// Get the ticks by stuffing them all into our temporary collectors
			double endPoint = dataBounds.y + dataBounds.height;
			// Example: data y from 0 to 10 with tickCount 7 gives a raw step of 10/7, rounded up
			// to 2, so ticks 0, 2, 4, 6, 8, 10, all kept by the range filter below.
			double rawTicks[] = 
				computeTicks(dataBounds.y, endPoint, tickCount);
			for (int i=0; i<rawTicks.length; i++) {
				// computeTicks may start below the range or end above it; only ticks inside the
				// inclusive data range are kept.
				if (dataBounds.y <= rawTicks[i] && rawTicks[i] <= endPoint)
					collector.add(rawTicks[i]);
			}
			int nticks = collector.getSize();
			yTicks = new Tick[nticks];
			for (int i=0; i<nticks; i++)
				yTicks[i] = new Tick(collector.get(i));

			// The first fixed x label is centred on the left edge of the plot, so the left margin
			// must be at least half its width or it would be clipped.
			if (fixedXTicks != null) {
				int halfLabelWidth = 
					yTickMetrics.stringWidth(fixedXTicks[0].getText())/2;
				left = (halfLabelWidth > left ? halfLabelWidth : left);
			}
		}

		// Now the bottom margin
		bottom += labelMargin;
		if (showXAxis) {
			if (xLabel != null)
				bottom += axisLabelMetrics.getHeight() + labelGap;
			bottom += yTickMetrics.getHeight() + tickLabelGap + tickLength;
			bottom++;         // extra margin to avoid clipping

			// Get the ticks by stuffing them all into our temporary collectors
			if (fixedXTicks != null) {
				xTicks = fixedXTicks;
			} 
			else {
				double endPoint = dataBounds.x + dataBounds.width;
				double rawTicks[] = 
					computeTicks(dataBounds.x, endPoint, tickCount);
				// Clears the y ticks still held in the collector before it gathers the x ticks.
				collector.setSize(0);  // reset temporary collector
				for (int i=0; i<rawTicks.length; i++) {
					if (dataBounds.x <= rawTicks[i] && rawTicks[i] <= endPoint)
						collector.add(rawTicks[i]);
				}
				int nticks = collector.getSize();
				xTicks = new Tick[nticks];
				for (int i=0; i<nticks; i++)
					xTicks[i] = new Tick(collector.get(i));
			}
		}

		// Now the top margin
		top++;         // extra margin to avoid clipping
		// X tick marks also stick up above the plot's top edge, so room is kept for them.
		if (showXAxis)
			top += tickLength;
			
		if (title != null) {
			// Use large font for the title
			titleFont = null;
			if (titleFont == null)
				titleFont = new Font("SansSerif", Font.PLAIN, 14);
			// Title metrics are taken from the component, so this path does not rely on the
			// Graphics obtained above.
			titleMetrics = getFontMetrics(titleFont);
			if (showXAxis)
				top += titleGap;
			// The title wraps to the full component width, and each wrapped line adds one line
			// height to the top margin.
			labelLines = wrapLabel(title, titleMetrics, getSize().width);
			top += titleMetrics.getHeight()*labelLines.length;
		}
			
		top += textOffset;

		// Now the right margin
		right++;         // extra margin to avoid clipping
		// Mirrors the left side: room for y tick marks on the right edge and for half of the last
		// fixed x label.
		if (showYAxis) {
			right += tickLength;
			if (fixedXTicks != null) {
				int halfLabelWidth = 
					yTickMetrics.stringWidth(
							fixedXTicks[fixedXTicks.length-1].getText())/2;
				right = (halfLabelWidth > right ? halfLabelWidth : right);
			}
		}
		right += rightMargin;
			
		// Set the plot bounds
		Dimension d = getSize();
		// Width or height can be zero or negative for a small component; callers check for a
		// positive size before building a buffer.
		int width  = d.width - left - right;
		int height = d.height - top - bottom;
		plotBounds = new Rectangle(left, top, width, height);

		// Place the axis labels
		if (xLabel != null) {
			// The x label is centred under the plot and sits at the component's bottom edge.
			int labelWidth  = axisLabelMetrics.stringWidth(xLabel.displayText);
			int labelHeight = axisLabelMetrics.getHeight();
			xLabel.bounds = new Rectangle(
					plotBounds.x + plotBounds.width/2 - labelWidth/2, 
					getSize().height - labelMargin - labelHeight, 
					labelWidth, labelHeight);
		}
		if (yLabel != null) {
			// The y label is drawn rotated, so its text width becomes its height.
			int labelWidth  = axisLabelMetrics.getHeight(); // height  
			int labelHeight = axisLabelMetrics.stringWidth(yLabel.displayText); // width
			yLabel.bounds = new Rectangle(leftMargin, 
					plotBounds.y + plotBounds.height/2 - labelHeight/2,
					labelWidth, labelHeight);
		}

		// Finally set pixel values of ticks
		if (showXAxis) {
			// Linear map from data x to pixels. Example: position 5 in data 0 to 10 with plot
			// width 200 and left 40 gives 5*200/10 + 40 = 140.
			for (int i=0; i<xTicks.length; i++)
				xTicks[i].setPixel((int) Math.round(
						(xTicks[i].getPosition() - dataBounds.x) * 
						width / dataBounds.width) + left);
			
			// Fixed ticks may be TickLabels that compute their hit box from the pixel just set, so
			// layout must come after setPixel.
			if (fixedXTicks != null)
				for (int i=0; i<xTicks.length; i++)
					xTicks[i].layout();
		}
		// Y is flipped so larger values sit higher. Example: position 10 with data 0 to 10, plot
		// height 100 and top 20 gives -100 + 20 + 100 = 20, the plot's top edge.
		if (showYAxis)
			for (int i=0; i<yTicks.length; i++)
				yTicks[i].setPixel((int) Math.round(
						(dataBounds.y - yTicks[i].getPosition()) * 
						height / dataBounds.height) + top + height);
		// Releases the Graphics obtained from getGraphics above.
		if (g != null)
			g.dispose();
	}

	/**
	 * Draws into back-buffer coordinates, so tick pixels, which are component coordinates, are
	 * shifted by the plot origin; each line runs to x2 or y2, at or beyond the buffer edge.
	 */
	void drawGrid(Graphics2D g) {
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g.setStroke(gridStroke);
		int x = plotBounds.x;
		int x2 = x + plotBounds.width;
		int y = plotBounds.y;
		int y2 = y + plotBounds.height;
		for (int i=0; xTicks != null && i < xTicks.length; i++) {
			int pixel = xTicks[i].getPixel() - x;
			g.drawLine(pixel, 0, pixel, y2);
		}
		for (int i=0; yTicks != null && i < yTicks.length; i++) {
			int pixel = yTicks[i].getPixel() - y;
			g.drawLine(0, pixel, x2, pixel);
		}    
		// Leaves the background colour set for whatever is drawn next.
		g.setColor(backgroundColor);        
	}


	/**
	 * Scale and flip so data (x, y+height) lands on pixel (0,0). Example: data 0 to 10 on both
	 * axes in a 200 by 100 plot gives scales 20 and 10; (0,10) maps to (0,0) and (10,0) to
	 * (200,100). The stroke is 1/20 data units, one pixel at the larger scale.
	 */
	protected void updateTransform() {
		double scaleX = plotBounds.width / dataBounds.width;
		double scaleY = plotBounds.height / dataBounds.height;

		transform = new AffineTransform(
				scaleX, 0, 0, -scaleY, -dataBounds.x * scaleX, 
				(dataBounds.y + dataBounds.height) * scaleY);

		scaledStroke = new BasicStroke((float) (1 / Math.max(scaleX,scaleY)));
	}

	/**
	 * Runs only Swing's default component painting, without frame, grid or content.
	 */
	public void paintBase(Graphics g) {
		super.paintComponent(g);
	}
	
	/** Paints the frame, then either the cached back buffer or a full redraw. */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.white);
		g.fillRect( 0, 0, getSize().width, getSize().height );
		
		if (debug) logMessage("VisualViewer.paintComponent:  updating... with needToPaint=" + paintState);
		// Nothing beyond the white fill is painted until a layout has produced plotBounds.
		if (plotBounds != null) {
			switch (paintState) {
			// The buffer is already current, so only the frame is redrawn around a copy of it.
			case STATE_NONE:
					paintFrame(g);
					g.drawImage(backBuffer, plotBounds.x, plotBounds.y,
						plotBounds.width, plotBounds.height, Color.white, this);
					if (debug) System.out.println("VisualViewer.paintComponent:  done painting... without redraw");
					break;
			case STATE_ALL:
				getSize();
				
				if (debug) logMessage("VisualViewer.paintComponent:  1");
				paintFrame(g);
				if (debug) logMessage("VisualViewer.paintComponent:  2");
				Graphics2D g2 = null;
				if (directGraphics)
					g2 = (Graphics2D) g;
				else
					g2 = backBuffer.createGraphics();

				if (debug) logMessage("VisualViewer.paintComponent:  3");
				// A full red rectangle followed by a background fill inset by one pixel leaves a
				// one-pixel red border.
				g2.setColor(Color.red);
				g2.fill(new Rectangle(0, 0, plotBounds.width, plotBounds.height));
				g2.setColor(backgroundColor);
				g2.fill(new Rectangle(1, 1, plotBounds.width-2, plotBounds.height-2));
				drawGrid(g2);

				if (debug) logMessage("VisualViewer.paintComponent:  4");
				// Subclass content is drawn with the scaled stroke on the untransformed buffer
				// Graphics.
				g2.setStroke(scaledStroke);
				drawContent(g2);
				if (debug) logMessage("VisualViewer.paintComponent:  5");
				drawSelectionLayer(g2);
				if (debug) logMessage("VisualViewer.paintComponent:  6");
				
				// Only the buffered path marks the buffer current; in direct mode the next paint
				// redraws everything again.
				if (!directGraphics) {
					g.drawImage(backBuffer, plotBounds.x, plotBounds.y,
							plotBounds.width, plotBounds.height, Color.yellow, this);
					paintState = STATE_NONE;
				}
				if (debug) System.out.println("done painting... with redraw");
				break;
			}
		}
	}

	/**
	 * Applies the transform and clips to dataBounds, so drawContent and the selection layer work
	 * in data coordinates here.
	 */
	public void paintDirect(Graphics g) {
		super.paintComponent(g);
		if (plotBounds != null) {
			Dimension dim = getSize();
			g.clearRect(0, 0, dim.width, dim.height);
			paintFrame(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(scaledStroke);
			g2.transform(transform);
			g2.clip(dataBounds);
			drawContent(g2);
			drawSelectionLayer(g2);
		}
	}

	/**
	 * Draws in component coordinates: plot outline when either axis is shown, centred title lines
	 * stacked from textOffset, then the axes. labelLines is set by layoutAxes whenever the title
	 * is not null.
	 */
	private void paintFrame(Graphics g){

		g.setColor(Color.black);
        
        int x = plotBounds.x;
        int x2 = x + plotBounds.width;
        int y = plotBounds.y;
        int y2 = y + plotBounds.height;
        if(showXAxis || showYAxis)
            g.drawRect(x, y, plotBounds.width, plotBounds.height);
        
        if(title != null)
            for (int i=0; i<labelLines.length; i++) {
            	g.setFont(titleFont);
            	g.drawString(labelLines[i], getSize().width/2 - titleMetrics.stringWidth(labelLines[i])/2, 
            			textOffset + titleMetrics.getHeight()*i + titleMetrics.getAscent());
            }
        
        if(showXAxis)
        	drawTickLabels(g);
        
        if(showYAxis)
        	drawYAxis(g);
	}

	/**
	 * Each label may use the width up to the next tick; the last tick reuses the previous gap and
	 * a lone tick gets a huge width, so its font is not reduced. The height limit of 10000 leaves
	 * only width as the real constraint.
	 */
	protected void drawTickLabels(Graphics g) {
		// Draw first x-axis, including the tick marks
		int y = plotBounds.y;
		int y2 = y + plotBounds.height;
		Font currFont;

		int labelAreaWidth=0;
		for (int i=0; i < xTicks.length; i++) {
			int pixel = xTicks[i].getPixel();
			if (i < xTicks.length - 1)
				labelAreaWidth = xTicks[i+1].getPixel() - pixel;
			else if (i > 0)
				// For the last tick, assume it's the same width as the one
				// to its left
				labelAreaWidth = pixel - xTicks[i-1].getPixel();
			else
				labelAreaWidth = 1000000;		// There's only one tick... Guess!

			currFont = fitFontToBox(xTicks[i].getText(), yTickFont, labelAreaWidth,
						10000, g);
				
			// Tick marks point outward from both the top and bottom edges of the plot.
			g.drawLine(pixel, y, pixel, y-tickLength);
			g.drawLine(pixel, y2, pixel, y2+tickLength);
			
			g.setFont(currFont);
			FontMetrics m = g.getFontMetrics(currFont);
			// Centred under the tick, below the tick mark and gap.
			g.drawString(xTicks[i].getText(), 
					pixel - m.stringWidth(xTicks[i].getText())/2, 
					y2 + tickLength	+ tickLabelGap +	m.getAscent());
		}

		// The baseline matches the bounds layoutAxes gave this label, so hit testing and drawing
		// agree.
		if (xLabel != null) {
			g.setFont(axisLabelFont);
			g.drawString(xLabel.displayText, 
					plotBounds.x + plotBounds.width/2 - 
					axisLabelMetrics.stringWidth(xLabel.displayText)/2, 
					getSize().height - labelMargin - axisLabelMetrics.getHeight() + 
					axisLabelMetrics.getAscent());
		}
	}
	
	/**
	 * Each y label is rotated a quarter turn counter-clockwise so it reads upward, centred on its
	 * tick; the transform is restored after each one so rotations do not stack up.
	 */
	private void drawYAxis(Graphics g) {
		// Draw the y-axis similarly
		int x	 = plotBounds.x;
		int x2 = x + plotBounds.width;
		for (int i=0; i<yTicks.length; i++) {
			int pixel = yTicks[i].getPixel();
			g.drawLine(x-tickLength, pixel, x, pixel);
			g.drawLine(x2, pixel, x2+tickLength, pixel);

			Graphics2D g2 = (Graphics2D)g;
			AffineTransform origTransform = g2.getTransform();
			// The origin moves left of the tick mark by the gap plus the font descent, so the
			// rotated text's descenders stay clear of the axis.
			g2.translate(x - tickLength - tickLabelGap - yTickMetrics.getDescent(), pixel);
			g2.rotate(-Math.PI/2);
 			g.setFont(yTickFont);
			g2.drawString(yTicks[i].getText(),
					-yTickMetrics.stringWidth(yTicks[i].getText())/2, 0);
			g2.setTransform(origTransform);
		}

		// The y axis label is rotated the same way and centred on the plot's vertical middle,
		// inset from the left by leftMargin plus the ascent.
		if (yLabel != null) {
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform origTransform = g2.getTransform();
			g2.translate(leftMargin + axisLabelMetrics.getAscent(), 
					plotBounds.y + plotBounds.height/2);
			g2.rotate(-Math.PI/2);
			g2.drawString(yLabel.displayText, -axisLabelMetrics.stringWidth(yLabel.displayText)/2, 0);
			g2.setTransform(origTransform);
		}
	}
	
	/**
	 * A tick holds its data position, the component pixel set by layoutAxes, and its label. The
	 * base layout, onPress and contains do nothing, so a plain Tick never reports a hit.
	 */
	class Tick {
		private double position;
		int pixel;
		String text;

		/**
		 * The label defaults to formatValue of the position.
		 */
		public Tick(double position) {
			this(position, formatValue(position));
		}
		
		public Tick(double position, String text) {
			this.position = position;
			this.text = text;
		}
		
		double getPosition() {
			return position;
		}
		
		void setPosition(double v) {
			this.position = v;
		}
		
		int getPixel(){
			return pixel;
		}
			
		void setPixel(int pixel){
			this.pixel = pixel;
		}
		
		String getText() {
			return text;
		}
		
		void layout(){
		}
	
		void onPress() {
		}

		boolean contains(int x, int y) {
			return false;
		}
	}
	
	/**
	 * A tick with custom text that can be hit-tested; its label text is also the tooltip shown by
	 * mouseMoved.
	 */
	class TickLabel extends Tick {
		String label;
		Rectangle labelBounds;

		public TickLabel(double position, String label) {
			super(position, label);
			this.label = label;
		}

		@Override
		void layout() {
			// Builds a box centred on the tick pixel just below the plot, measured with the y tick
			// font the x labels use; it must run after setPixel.
			int labelWidth  = yTickMetrics.stringWidth(text);
			int labelHeight = yTickMetrics.getHeight();
			labelBounds = new Rectangle(pixel - labelWidth/2, 
					plotBounds.y + plotBounds.height + tickLength + tickLabelGap, 
					labelWidth, labelHeight);
		}

		@Override
		boolean contains(int x, int y) {
			if (labelBounds != null)
				return labelBounds.contains(x, y);
			else
				return false;
		}

		@Override
		void onPress() {

		}
	}
	
	/**
	 * Only a String argument produces text; any other object leaves displayText empty. bounds
	 * stays null until layoutAxes places the label.
	 */
	protected class AxisTitle {
		String text;
		String displayText = "";
		Rectangle bounds;

		public AxisTitle(Object label) {
			if (label instanceof String) {
				text = (String)label;
				displayText = text;
			} 
			else if (label instanceof String)
				displayText = (String) label;
		}

		void onClick() {

		}
	}

	/**
	 * Repeats the layout chain on every resize; the buffer is rebuilt and a full redraw requested
	 * only when the plot has a positive size.
	 */
	private class ResizeListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent evt) {
			updateDataBounds();
			layoutAxes();
			updateTransform();
			if (plotBounds.width > 0 && plotBounds.height > 0) {
				backBuffer = new BufferedImage(plotBounds.width, plotBounds.height, BufferedImage.TYPE_INT_RGB);
				paintState = STATE_ALL;
				repaint();
			} else
				return;  // Do nothing if our size is 0
		}
	}
	
	/**
	 * The selection layer is drawn only in MODE_SELECT.
	 */
	void drawSelectionLayer(Graphics2D g) {
		if (mode == MODE_SELECT)
    		drawSelection(g, selection);
	}
	
	void resetZoomCursor() {
		if (mode == MODE_ZOOM)
			CapturePanel.resetCursor(this);
	}
	
	/**
	 * Clears the lasso overlay with a full redraw only when a lasso was pending and the viewer is
	 * back in zoom or no mode.
	 */
	void finishLasso() {
		if (pendingMode == MODE_LASSO && 
				(mode == MODE_ZOOM || mode == MODE_NONE)) {
			lassoActive = false;
			this.paintState = STATE_ALL;
			repaint();
		}
		
		if (mode == MODE_ZOOM)
			CapturePanel.showZoomCursor(this);
	}

	/**
	 * Walks the host chain for a ViewerModel; returns null when none is found, which the edit-menu
	 * and getSelectedIndices paths then dereference.
	 */
	public ViewerModel findTextOwner() {
		Object host = findHostOfType(this,ViewerModel.class);
		if (host instanceof ViewerModel)
			return (ViewerModel)host;
		else
			return null;
	}

	/**
	 * A lasso press always starts a new path at the press point. Then, in order: a hit on an axis
	 * title, then a hit on an x tick label, then right-click actions that depend on the mode, and
	 * finally the start of a rectangle drag.
	 */
	public void mousePressed(MouseEvent event) {
		if (mode == MODE_LASSO) {
			lassoPath.reset();
			lassoPath.moveTo(event.getX(), event.getY());
		}
			
    	AxisTitle axisTitle = null;
    	// Reads label bounds, so layoutAxes must have run once the labels exist.
    	if (xLabel != null && xLabel.bounds.contains(event.getX(),event.getY()))
    		axisTitle = xLabel;
    	else if (yLabel != null && yLabel.bounds.contains(event.getX(),event.getY()))
    		axisTitle = yLabel;
    	if (axisTitle != null)
    		axisTitle.onClick();
    	else {
    		Tick tick = null;
    		if (xTicks != null) {
    			findTs:
    			for(int i=0; i < xTicks.length; i++)
    				if(xTicks[i].contains(event.getX(),event.getY())){
    					tick = xTicks[i];
    					break findTs;
    				}
    		}
    		// A mode outside the listed constants ends in an empty statement and does nothing.
    		if (tick != null)
    			tick.onPress();
    		else if(mode != MODE_NONE
    				&& mode != MODE_ZOOM 
    				&& mode != MODE_EDIT
    				&& mode != MODE_SELECT 
    				&& mode != MODE_LASSO);
    		else if (mode == MODE_ZOOM && isRightClick(event))
				resetZoom();
    		
    		else if (mode == MODE_EDIT && isRightClick(event)) {
    			// Edit-mode right click refreshes the owning model, then shows a Commit/Clear
    			// popup that is built on first use and reused afterwards.
    			ViewerModel cc = findTextOwner();
    			cc.refresh();
    	        cc.getMatrix().getRowCount();

    	        if (true) {
    				if(popupMenu == null){
    					popupMenu = new JPopupMenu();
    					JMenuItem item = new JMenuItem("Commit");
    					item.addActionListener(new CommitAction());
    					popupMenu.add(item);
    					item = new JMenuItem("Clear");
    					item.addActionListener(new ClearAction());
    					popupMenu.add(item);
    				}
    				popupMenu.show(event.getComponent(),event.getX(),event.getY());
    			}
    		}
    		else if(mode == MODE_SELECT && isRightClick(event)){
    			// Select-mode right click hands the whole selection to deselectItems before
    			// emptying it, so subclasses can undo their highlighting.
    			if(selection.size() > 0){	
    				deselectItems(selection);
    				selection.clear();
    				clearSelection();
    			}
    		}
    		else if ((mode == MODE_NONE || mode == MODE_LASSO) && isRightClick(event))
    			clearSelection();
    		else if (canStart) {
    			// The drag anchor is the press point, and the rectangle starts empty there, so a
    			// click with no drag still counts as an empty rectangle.
    			dragStart = event.getPoint();
    			if (!isWindows())
    				System.out.println("VisualViewer.mousePressed: UL corner " + dragStart.x + ", " + dragStart.y);

    			selectionRect = new Rectangle(dragStart);
    			canStart = false;
    			dragging = true;
    		}
    	}
	}
		
	/**
	 * The deprecated modifier bits set META_MASK for the third mouse button, so a right button
	 * press passes this test.
	 */
	public static boolean isRightClick( MouseEvent event ) {
        return ( ( event.getModifiers() & Event.META_MASK ) != 0 );
        
	}
	
	/**
	 * Commit fetches the row indices, discarding the result, and then clears the selection.
	 */
	private class CommitAction implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			getSelectedIndices();
			clearSelection();
		}
	}

	private class ClearAction implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			clearSelection();
		}
	}
	
	/**
	 * Refreshes the owning model and returns every row index from 0 to rowCount-1, or null when
	 * there are no rows. Example: three rows give {0, 1, 2}.
	 */
	int[] getSelectedIndices() {
		ViewerModel txtOwner = findTextOwner();
		txtOwner.refresh();
		LabeledMatrix graph = txtOwner.getMatrix();
		Vector tmpVector = new Vector();
		int number = graph.getRowCount();
		for(int i = 0; i < number; i++){
			tmpVector.add(new Integer(i));
		}
		int vectorLength = tmpVector.size();
		if(vectorLength == 0) return null;
		int[] retval = new int [vectorLength];
		for(int i = 0; i < vectorLength; i++)
			retval[i] = ((Integer)tmpVector.get(i)).intValue();
		return retval;
	}

	/**
	 * An empty rectangle, a click without a drag, is tested as a point at its corner, and any
	 * other rectangle as an area. All hits are marked selected through setSelection.
	 */
	void toggleSelection2(Rectangle rect) {
		PlotToolbarFrame panel = getPlotContainer();
		CapturePanel.setWaitCursor(panel);
				
		Vector hits;
		if (rect.isEmpty())
			hits = findIndicesAt(new Point(rect.x,rect.y));
		else
			hits = findIndicesInRect(rect);

		System.out.println("in makeToggleSelection()! " + hits.size());

		if (hits.size() > 0) {
			System.out.println("in toggleSelection()! in if");
			int hitSelect[] = new int[hits.size()];
			for (int i=0; i<hits.size(); i++)
				hitSelect[i] = ((Integer)hits.get(i)).intValue();
			setSelection(hitSelect, true);
			
			// Move the first hit found among the selected indices to the front
			int s[] = getSelectedIndices();
			// Finds the first hit present in s and swaps it into s[0]. Example: hits {4, 7} with s
			// = {0..9} swaps s[0] and s[4].
			if (s != null) {
				int last = -1;
				int swapIndex = -1;
				findIt:
				for (int i=0; i<hitSelect.length; i++) {
					for (int j=0; j<s.length; j++)
						if (hitSelect[i] == s[j]) {
							swapIndex = j;
							break findIt;
						}
				}

				if (swapIndex != -1) {
					int temp = s[0];
					s[0] = s[swapIndex];
					s[swapIndex] = temp;
				}
			}
		}
		
		CapturePanel.resetCursor(panel);
	}

	/**
	 * Same as toggleSelection2 but with the lasso path; a null result from findIndicesIn means no
	 * hits.
	 */
	void toggleLasso(GeneralPath lassoPath) {
		PlotToolbarFrame panel = getPlotContainer();
		CapturePanel.setWaitCursor(panel);
				
		Vector hits = findIndicesIn(lassoPath);

		if (hits != null && hits.size() > 0) {
			int hitSelect[] = new int[hits.size()];
			for (int i=0; i<hits.size(); i++)
				hitSelect[i] = ((Integer)hits.get(i)).intValue();
			setSelection(hitSelect, true);
			
			// Move the first hit found among the selected indices to the front
			int s[] = getSelectedIndices();
			if (s != null) {
				int last = -1;
				int swapIndex = -1;
				findIt:
				for (int i=0; i<hitSelect.length; i++) {
					for (int j=0; j<s.length; j++)
						if (hitSelect[i] == s[j]) {
							swapIndex = j;
							break findIt;
						}
				}

				if (swapIndex != -1) {
					int temp = s[0];
					s[0] = s[swapIndex];
					s[swapIndex] = temp;
				}
			}
		}
		
		CapturePanel.resetCursor(panel);
	}

	/**
	 * A lasso release closes the path, draws it once more and applies it. The rectangle modes then
	 * erase the last outline, clip the rectangle to the plot and pass it on according to the mode.
	 */
	public void mouseReleased(MouseEvent event) {
		if (mode == MODE_LASSO) {
			lassoPath.closePath();
			drawLasso((Graphics2D) getGraphics(), lassoPath);
			toggleLasso(lassoPath);
			
			canStart = true;
			dragging = false;
		}

		if ((mode == MODE_NONE || mode == MODE_EDIT || mode == MODE_ZOOM || mode == MODE_SELECT) && dragging) {
			if (!selectionRect.isEmpty()) {
				Graphics g = getGraphics();
				// In XOR mode, drawing the same rectangle a second time restores the pixels, which
				// erases the outline mouseDragged left behind.
				g.setXORMode(Color.yellow);
				g.setClip(plotBounds);
				g.drawRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
				if (!isWindows())
					System.out.println("VisualViewer.mouseReleased: UL corner " + selectionRect.x + ", " + selectionRect.y);
				g.dispose();
			}

			// Clipping to the plot keeps zoom and hit tests inside the data area.
			selectionRect = plotBounds.intersection(selectionRect);

			canStart = true;
			dragging = false;

			if (mode == MODE_ZOOM) {
				selectionRect.setLocation((int)selectionRect.getX(), (int)selectionRect.getY());
				zoomTo(selectionRect);
			}

			else if (mode == MODE_NONE || mode == MODE_EDIT)
				toggleSelection2(selectionRect);
			else if (mode == MODE_SELECT){
				// Select mode both marks the hits through setSelection and toggles them in the
				// selection vector.
				toggleSelection2(selectionRect);
				selectInRect(selectionRect);
			}
		}
	}
	
	/** apply this rectangle to current selection set */
	void selectInRect(Rectangle rect){
		// Toggles the items hit by rect in this viewer's own selection vector.
		applyRectSelection(selection, rect);
	}

	/** apply this rectangle to a selection set */
	void applyRectSelection(Vector newselection, Rectangle rect){
		Vector hits;
		if(rect.isEmpty()){
			hits = findIndicesAt(new Point(rect.x, rect.y));	
		} else {
			hits = findIndicesInRect(rect);
		}		
		mergeSelection(newselection, hits);
	}
	
	/** toggle each hit in the selection set */
	void mergeSelection(Vector selection, Vector hits){
		Vector select = new Vector();
		Vector deselect = new Vector();
		Object n;
		int size = hits.size();

		for(int i = 0; i < size; i++){
			n = hits.get(i);
			if(selection.contains(n)){
				selection.remove(n);
				deselect.add(n);
			} else {
				selection.add(n);
				select.add(n);
			}
		}
		if(deselect.size() > 0)
			deselectItems(deselect);
		if(select.size() > 0)
			selectItems(select);		
	}

	public PlotToolbarFrame getPlotContainer() {
		return findPanelOf(this);
	}

	static PlotToolbarFrame findPanelOf(Component comp) {
		// Returns null when this viewer has no PlotToolbarFrame ancestor.
		Container panel = findAncestor(comp, PlotToolbarFrame.class);
		if (panel instanceof PlotToolbarFrame)	  		
			return (PlotToolbarFrame)panel;
		else
			return null;
	}
	
	/**
	 * Tests the parent first, not comp itself, and recurses upward; past the top, comp is null,
	 * getParent throws NullPointerException, and the catch turns that into null.
	 */
	static Container findAncestor(Component comp, Class classOfContainer) {
		try {
			Container parent = comp.getParent();
			if (classOfContainer.isInstance(parent))
				return parent;
			else 
				return findAncestor(parent, classOfContainer);
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public void mouseDragged(MouseEvent event) {
		Graphics g = getGraphics();
		// Each lasso move adds a line segment and redraws the whole path so far.
		if (mode == MODE_LASSO) {
			lassoActive = true;
			g.setClip(plotBounds);
			lassoPath.lineTo(event.getX(), event.getY());
			drawLasso((Graphics2D) getGraphics(), lassoPath);
		}
		
		if (mode != MODE_LASSO && dragging) {
			// XOR erases the previous rectangle, the rectangle is rebuilt from the anchor and the
			// current point, and then drawn again. Example: anchor (50,80) and pointer (20,100)
			// give x 20, y 80, width 30, height 20.
			g.setXORMode(Color.yellow);
			g.setClip(plotBounds);
			if (!selectionRect.isEmpty())
				g.drawRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
			
			dragEnd = event.getPoint();
			if(fullHeight)
				selectionRect.setBounds(Math.min(dragStart.x, dragEnd.x), 0,
						Math.abs(dragStart.x - dragEnd.x), getHeight());
			else
				selectionRect.setBounds(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
						Math.abs(dragStart.x - dragEnd.x), Math.abs(dragStart.y - dragEnd.y));
	
			if (!selectionRect.isEmpty())
				g.drawRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);

			g.dispose();
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
		if (mode == MODE_LASSO) {
			// A lasso-mode click repaints fully, clearing any lasso outline left on screen.
			paintState = STATE_ALL;
			repaint();
			lassoActive = false;
		}
	}

	/**
	 * Only a Tick subclass that overrides contains can be hit, as TickLabel does, which the cast
	 * relies on; with no hit the tooltip is set to an empty string.
	 */
	public void mouseMoved(MouseEvent event) {
		Tick tick = null;
		if (xTicks != null) {
			findTs:
			for(int i=0; i < xTicks.length; i++)
				if(xTicks[i].contains(event.getX(),event.getY())){
					tick = xTicks[i];
					break findTs;
				}
			if (tick != null)
				setToolTipText(((TickLabel)tick).label);
			else
				setToolTipText("");
		}
	}
		
	/**
	 * These checks read the os.name system property by prefix; isUnix means neither Windows nor
	 * Mac.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac OS");
	}

	public static boolean isUnix() {
		return !(isWindows() || isMac()); 
	}
	
	/** 
	 * Reduces the font size so that this label will fit vertically to
	 * the specified height.
	 */
	public static Font fitFont(Font f, int maxT, Graphics g) {
		Font newf = f;
		FontMetrics m = g.getFontMetrics(newf);
		int t = m.getHeight();
		int index = f.getSize();

		while (t > maxT && index > 1) {
			newf = new Font(f.getName(), f.getStyle(), --index);
			m = g.getFontMetrics(newf);
			t = m.getHeight();
		}

		return newf;
	}

	/** 
	 * The minimum size of the font will not go below minFontSize.
	 */
	public static Font fitFontMin(Font f, int maxT, Graphics g, int minFontSize) {
		Font newf = f;
		FontMetrics m = g.getFontMetrics(newf);
		int t = m.getHeight();
		int index = f.getSize();

		while (t > maxT && index > minFontSize) {
			newf = new Font(f.getName(), f.getStyle(), --index);
			m = g.getFontMetrics(newf);
			t = m.getHeight();
		}

		return newf;
	}

	/** 
	 * Reduces the font size, keeping the specified string in a box whose 
	 * width and height are hpixels and vpixels.
	 * If the initial font will fit within that box, then it is returned
	 * unchanged.
	 */
	public static Font fitFontToBox(String text, Font f, int hpixels, 
			int vpixels, Graphics g) {
		Font newf = f;
		FontMetrics m = g.getFontMetrics(newf);
		int v = m.getHeight();
		int h = m.stringWidth(text);
		int index = f.getSize();

		while ((h > hpixels || v > vpixels) && index > 1) {
			newf = new Font(f.getName(), f.getStyle(), --index);
			m = g.getFontMetrics(newf);
			v = m.getHeight();
			h = m.stringWidth(text);
		}

		return newf;
	}

	/**  The minimum size of the font will not go below minFontSize.
	 */
	public static Font fitFontToBoxMin(String text, Font f, int hpixels, 
			int vpixels, Graphics g, int minFontSize) {
		Font newf = f;
		FontMetrics m = g.getFontMetrics(newf);
		int v = m.getHeight();
		int h = m.stringWidth(text);
		int index = f.getSize();

		while ((h > hpixels || v > vpixels) && index > minFontSize) {
			newf = new Font(f.getName(), f.getStyle(), --index);
			m = g.getFontMetrics(newf);
			v = m.getHeight();
			h = m.stringWidth(text);
		}

		return newf;
	}

	
	/**
	 * Return a list of "nice" tick marks beginning at or slightly less than
	 * min and ending at or slightly greater than max.  If min is greater
	 * than max, then the meaning of the return values is undefined
	 *
	 * @param min the minimum value of the interval
	 * @param max the maximum value of the interval
	 * @param number the approximate number of ticks to return.
	 *               If, for example, the ticks returned are 0.0, 1.5, 3.0
	 *               and 4.5, then the number is three, even though there
	 *               are four ticks.
	 * @return a list of the "nice" values
	 */
	public static double[] computeTicks(double min, double max, int number) {

		if (Double.isInfinite(min) || Double.isNaN(min)) {
			min = 0.0;
		}
		if (Double.isInfinite(max) || Double.isNaN(max)) {
			max = min;
		}

		double range = max - min;
		double raw = range / number;

		raw = roundUpNice(raw);

		double lowest = Math.floor(min / raw) * raw;

		double current = lowest;
		int count = 1;
		// Counts steps until reaching or passing max, so the last tick can lie above max.
		while (current < max) {
			current += raw;
			count++;
		}

		double ticks[] = new double[count];
		// Each tick is computed from lowest rather than by adding steps, so rounding error does
		// not build up along the axis.
		for (int i=0; i < count; i++)
			ticks[i] = lowest + (i * raw);

		return ticks;
	}

	public static boolean isFiniteFloat(float f) {
		if (Float.isNaN(f) || Float.isInfinite(f))
			return false;
		else if (f >= Float.MAX_VALUE)  
			return false;
		return true;
	}    

	/**
	 * Compares against Float.MAX_VALUE, so doubles beyond float range also count as not finite.
	 */
	public static boolean isFiniteDouble(double f) {
		if (Double.isNaN(f) || Double.isInfinite(f))
			return false;
		else if (f >= Float.MAX_VALUE)  
			return false;
		return true;
	}

	/**
	 * Returns its argument rounded up to the "nearest" number of the form
	 * 10^k, 2*10^k or 5*10^k where k is any integer.  "Nearest" here
	 * means slighly greater than the argument.  Returns 1.0 for zero or
	 * negative arguments
	 */
	private static double roundUpNice(double d) {
		if (d <= 0.0) {
			System.out.println("Util.RoundUp:  oops, " + d + "<=0");
			return 1.0;
		}

		if (!isFiniteDouble(d)) {
			System.out.println("Util.RoundUp:  got infinite or nan value");
			return 1.0;
		}

		int ten_exp = (int) Math.floor(log10(d));
		if (ten_exp < 0) {
			for (int i = ten_exp; i < 0; i++)
				d = d * 10;
		} 
		else {
			for (int i = 0; i < ten_exp; i++)
				d = d / 10;
		}

		if (d > 5.0) 
			d = 10;
		else if (d > 2.0) 
			d = 5;
		else if (d > 1.0) 
			d = 2;
		else 
			d = 1;

		if (ten_exp < 0) {
			for (int i = ten_exp; i < 0; i++)
				d = d / 10;
		} 
		else {
			for (int i = 0; i < ten_exp; i++)
				d = d * 10;
		}

		return d;
	}


	/**
	 * Compute a base-10 log creating an exception if the operand is
	 * not greater than zero
	 */
	public static double log10(double val) throws ArithmeticException {
		if (val <= 0.0d)
			throw new ArithmeticException("range exception");
		else
			return Math.log(val) / Math.log(10);
	}

	public static String formatValue(double d) {
		return formatNumber(d,valueFormat);
	}

	/**
	 * Infinity and NaN get fixed text, and zero is formatted directly because its log is
	 * undefined. Values whose decimal exponent is at least 3 in magnitude become mantissa plus "e"
	 * exponent. Example: 25000 gives "2.5e4", 0.00042 gives "4.2e-4", and 123 stays "123".
	 */
	static String formatNumber(double d,DecimalFormat format) {
		if (Double.isInfinite(d))
			return "Inf";
		else if (Double.isNaN(d))
			return "NaN";
		
		if (d == 0.0)
			return format.format(d);
		int ten_exp = (int) Math.floor(log10(Math.abs(d)));
		if (Math.abs(ten_exp) >= 3) {
			if (ten_exp < 0) {
				for (int i = ten_exp; i < 0; i++)
					d = d * 10;
			} 
			else {
				for (int i = 0; i < ten_exp; i++)
					d = d / 10;
			}
			return format.format(d) + "e" + ten_exp;
		} 
		else
			return format.format(d);
	}

	/**
	 * Returns the host if it is of the requested type; otherwise, while the host is a ViewerModel
	 * wrapper, follows getMatrix inward, and returns null at the first matrix that is neither.
	 */
	public static Object findHostOfType(VisualViewer p,Class type){
		LabeledMatrix host = p.getHost();
		if (type.isInstance(host))
			return host;
		else if (host instanceof ViewerModel)
			return findHostOfType((ViewerModel)host,type);
		else 
			return null;
	}

	static Object findHostOfType(ViewerModel wrapper,Class type){
		LabeledMatrix host = wrapper.getMatrix();
		if (type.isInstance(host))
			return host;
		else if (host instanceof ViewerModel)
			return findHostOfType((ViewerModel)host,type);
		else 
			return null;
	}

	/**
	 * Converts the mouse point to plot-local pixels, inverts the transform to get data
	 * coordinates, and draws them at the pointer; a non-invertible transform is only printed.
	 */
	void debugCoords(MouseEvent event) {
		Point2D.Double p = new Point2D.Double(
				event.getX() - plotBounds.x, event.getY() - plotBounds.y);

		try {
			transform.inverseTransform(p, p);
		} catch (Exception e) {System.out.println(e);}

		getGraphics().drawString(new Double(p.x).toString() + "  " +
				new Double(p.y).toString(), event.getX(), event.getY());
		System.out.println("Screen coordinates:     " + event.getX() + "  " +
				event.getY());
	}

	/**
	 * Base-2 helpers built on the cached LN_2.
	 */
	public static double log2(double x) {
		return Math.log(x) / LN_2;
	}

	public static double exp2(double x) {
		return Math.exp(x * LN_2);
	}

	/**
	 * Rebuilds the transform from the current bounds before returning it, so plotBounds must
	 * already be laid out.
	 */
	public AffineTransform getTransform() {
	    updateTransform();
		return transform;
	}
}
