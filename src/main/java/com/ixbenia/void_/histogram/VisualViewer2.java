/*
 * Draws a scatter plot in which each dataset row is a small two-wedge pie sized by that row's two
 * channel values. computeAngles turns the two values into degree angles in angleData, both at
 * construction and on structural view changes. onViewChanged sizes the point arrays and refreshes
 * the axes. updateTransform maps model coordinates to pixels and frames each point as a nodeSize
 * square. paintComponent redraws into the back buffer only when paintState is 1 and otherwise
 * copies the cached image, and mouse moves update the tooltip and set paintState when its text
 * changes.
 */
package com.ixbenia.void_.histogram;

import com.ixbenia.data.GridIndex;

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
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class VisualViewer2 extends ScatterPlotPanel
{
    GridIndex overlay = null;
    LabeledMatrix dataset = null;
    LabeledMatrix angleData = null;
	    /**
	     * This is the side of each node's square frame in model units, so the pie scales with the
	     * transform rather than staying a fixed pixel size.
	     */
	    int nodeSize=20;
	    float weights[]  =null;
	
	boolean highlightEnabled = false;
	/**
	 * Only entries 0 and 1 are read, as the fill colours of the first and second wedge.
	 */
	Color [] colors;

    /**
     * These two shapes are reused by drawSlice for every node, and each call overwrites the
     * previous geometry.
     */
    private Ellipse2D ellipse = new Ellipse2D.Double();
    private Arc2D arc = new Arc2D.Double();
  
	public VisualViewer2(PieZoomModel model, java.lang.String title, java.lang.String xlabel, java.lang.String ylabel, LabeledMatrix data, int size, Color [] colors)
	{
		super(model, title, xlabel, ylabel);
	     // dataset must be assigned before computeAngles, which reads it, and the size argument
	     // replaces the default of 20.
	     dataset = data;
	     this.colors=colors;
	     computeAngles();
	     nodeSize = size;
	     addMouseMotionListener(new MouseMotionAdapter()
	     {
	        @Override
	        public void mouseMoved(MouseEvent me) 
	        {
	           showTooltip(me.getPoint());
	        }
	     });
	}
   
	
	 @Override
	 public void onViewChanged(HistogramEvent e)
	 {
	     PlotToolbarFrame cp = getPlotContainer();
	     // When a container exists, begin and end bracket the whole update under the same null
	     // check.
	     if(cp!=null)
	         UpdateBatch.begin(cp); // block capture
         
          int np =((PieZoomModel)getModel()).getRowCount();
	     // Point arrays are rebuilt only on TYPE_NONE and only when the model's row count differs
	     // from their length; other event types reuse the existing arrays.
	     if(e.type==HistogramEvent.TYPE_NONE)
	     {
	         // allocate here arrays of plot points
	         if(points==null || points.length!=np)
	         {
	             points    = new PlotPoint[np];
	             hitShapes = new PlotPoint[np];
	             for(int i=0; i<np; i++)
	             {
	                 points[i]    =new PlotPoint();
	                 hitShapes[i] =new PlotPoint();
	             }
	          }
           }
         
          // Selection and value events keep the current angles, and every other type rebuilds
          // angleData from the dataset.
          if(e.type!=HistogramEvent.TYPE_SELECTION && e.type!=HistogramEvent.TYPE_VALUE)
            computeAngles();
         
          super.onViewChanged(e);
          // Axes are refreshed only when plotting is neither frozen nor suspended, and the
          // container is cast to BaseFrame here.
          if(!frozen && !suspended)
          {
	         if(isLog()) 
	             ((BaseFrame)getPlotContainer()).updateLogAxes();
               else
               ((BaseFrame)getPlotContainer()).updateLinearAxes();
          }
         
	     if(cp!=null)
	         UpdateBatch.end(cp);  // unblock capture
	}
	 
	 // Converts each row's two channel values into pie slice angles (degrees).
	 private void computeAngles()
	 {

	    	float channel1Vals[]  = new float[dataset.getRowCount()];
	    	float channel2Vals[]  = new float[dataset.getRowCount()];
	    	for(int i=0; i< channel2Vals.length; i++)
	    	{
	    		// Each channel's share of the row total becomes whole degrees by floor. For
	    		// example, values 1 and 3 give 90 and 270, while 1 and 6 give 51 and 308, leaving
	    		// one degree unfilled. Two zeros make 0/0, so NaN is stored, and drawSlice then
	    		// draws an empty circle.
	    		channel1Vals[i] = (float)Math.floor(360.0 * dataset.getValue(i,0) /(dataset.getValue(i,0) + dataset.getValue(i,1)));
	    		channel2Vals[i] = (float)Math.floor(360.0 * dataset.getValue(i,1) /(dataset.getValue(i,0) + dataset.getValue(i,1)));

	    	}
    		// drawSlice later reads row i, columns 0 and 1, from this matrix as the two wedge
    		// extents.
    		angleData = new LabeledMatrix(new float[][] {channel1Vals, channel2Vals }, dataset.getRowLabels(), dataset.getColumnLabels());

	    }
	
    private void  showTooltip(Point at)
    {
       // Only the first index found under the cursor is described.
       Vector v = findIndicesAt(at);    
       LabeledMatrix m =  dataset;
      
       if(v!=null && v.size()!=0)
       {
          Integer idx=(Integer)v.get(0);
          int indexStart = idx.intValue();
          java.lang.String txt = "";


          java.lang.String id = ""+m.getRowLabel(indexStart);
          // In log-X mode both values are shown as log2, so a raw 8 is shown as 3.
          if(!isLogX())
             txt="ID="+id+("\nChannel 1="+formatValue(m.getValue(indexStart,0))+"\nChannel 2="+formatValue(m.getValue(indexStart,1)));
          else
             txt="ID="+id+("\nChannel 1="+formatValue(log2(m.getValue(indexStart,0)))+"\nChannel 2="+formatValue(log2(m.getValue(indexStart,1))));
          
          // a changed tooltip forces a redraw
          if(subtitle==null ||  !subtitle.equals(txt))paintState=1;
          subtitle =txt;
          anchor=at;
          setToolTipText(subtitle);
       }
       else
       {
          if(subtitle!=null)paintState=1;
          subtitle =null;
          anchor=null;
          setToolTipText(subtitle);
       }
       
    }
	
	
	@Override
	protected void updateTransform()
	{
		PieZoomModel model = (PieZoomModel)getModel();
		// Each scale maps the model's extent onto the plot's pixel size. The y scale is negated
		// and offset by the top of dataBounds, so larger y values sit higher. For example, with
		// dataBounds y=0 and height=10, model height 10 and plot height 200, sy=20 and y=10 maps
		// to pixel 0.
		double sx = plotBounds.width /model.getWidth();
		double sy = plotBounds.height/model.getHeight();
		double s = Math.max(sx, sy);
          transform = new AffineTransform(sx, 0.0, 0.0, -sy, -dataBounds.x*sx, (dataBounds.y+dataBounds.height)*sy);
		
		// Model coordinates are scaled by 0.95 before the mapping, and the resulting pixels are
		// then shifted right and down by 1% of the plot size.
		transform.scale(0.95, 0.95);
		
		transform.preConcatenate(AffineTransform.getTranslateInstance(plotBounds.width*0.01, plotBounds.height*0.01));
		
		int n= model.getRowCount();
		// The width is the inverse of the larger scale, so a stroke drawn in model space comes out
		// about one pixel wide.
		scaledStroke = new BasicStroke((float)(1.0/Math.max(sx, sy)));
		for(int i=0; i<n; i++)
		{
			// Each in-bounds row gets a nodeSize square centred on its two values, while
			// out-of-bounds rows keep whatever frame they had.
			if( model.isInBounds(i))
			{
                 
                 double w = nodeSize;
                 double h = nodeSize;
                 points[i].setFrame(model.getValue(i, 0)-w/2, model.getValue(i, 1)-h/2, w, h);
			}
		}
		// Update dash stroke too
          float lw = scaledStroke.getLineWidth();
          float[] dash = new float[dashPattern.length];
          // Dash lengths are scaled by the same line width, so the pattern keeps its on-screen
          // proportions.
          for(int i=0; i<dash.length; i++)dash[i] = lw*dashPattern[i];
          dashStroke = new BasicStroke(scaledStroke.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0);
	}
	void drawSlice(Graphics2D g2, Shape s, int i, boolean inSelection)
    {
        // Determine geometric properties of the arc.
        Rectangle2D bounds = s.getBounds2D();

        double x = bounds.getX();
        double y = bounds.getY();
        // The pie is fitted into the largest square at the top-left corner of the shape's bounds.
        double edge = Math.min(bounds.getWidth(), bounds.getHeight());

        // Arc2D counts degrees counter-clockwise from three o'clock, so 90 starts the first wedge
        // straight up. The second wedge begins where the first ends; with angles 90 and 270 the
        // wedges span 90–180 and 180–450.
        double angle = 90;

        // Draw the pie wedges.
        double extent = angleData.getValue(i, 0);

        // If either angle is NaN, no wedges are drawn and only a black circle outline marks the
        // node.
        if(! java.lang.Double.isNaN(angleData.getValue(i, 0)) && ! java.lang.Double.isNaN(angleData.getValue(i, 1)) )
        {
        	arc.setArc(x, y, edge, edge, angle, extent, Arc2D.PIE);
            g2.setColor(colors[0]);
            g2.draw(arc);
            g2.fill(arc);
            angle += extent;

            extent =  angleData.getValue(i, 1);
            arc.setArc(x, y, edge, edge, angle, extent, Arc2D.PIE);
            g2.setColor(colors[1]);
            g2.draw(arc);
            g2.fill(arc);

        }
        else
        {
            g2.setColor(Color.black);
            ellipse.setFrame(x, y, edge, edge);
            g2.draw(ellipse);
        }

    }
	
     /**
      * Draws the lasso outline in orange when it is active and then walks every point. In-bounds
      * rows can get a red ID label, unselected rows get a pie, and selected rows are filled blue
      * with the pie drawn over them. Nodes whose transformed bounds are empty are skipped, and
      * they are logged in debug mode. An ArrayIndexOutOfBoundsException ends the pass without an
      * error.
      */
     @Override
     protected void drawContent(Graphics2D g2)
     {
         // draw outline
         Stroke origStroke=g2.getStroke();
    		g2.setStroke(dashStroke);
    		
         GeneralPath gp = new GeneralPath(lassoPath);
 		Rectangle2D.Double r2d = new Rectangle2D.Double();
         // This copy of the parent transform maps model-space frames to pixels for both labels and
         // node shapes.
         AffineTransform t = new AffineTransform(super.getTransform());
         g2.setStroke(origStroke);
    	  g2.setStroke(new BasicStroke(1));
   		g2.setPaint(Color.orange);
    		
   		
         if(lassoActive) g2.draw(transform.createTransformedShape(gp));
         
         PieZoomModel model = (PieZoomModel)getModel();
    		g2.setPaint( pointColor);
    		int n =points.length;
    		LabeledMatrix agData = getData().getSource();
    		Shape b=null;
    		Point2D.Double pointLabel = new Point2D.Double();
    		Color c=null ;
         try
         {
          g2.setStroke(new BasicStroke(1));
         b=null;
          FontMetrics metrics = g2.getFontMetrics();
          int fontHeight = metrics.getHeight();
    		for(int i=0; i<n; i++)
 			{
    				if(model.isInBounds(i))
    				{
    					if(showIds)
    					{
	    					java.lang.String text = agData.getRowLabel(i);
	    					  if(text != null)
	    	                  {
	    	                      int textWidth= metrics.stringWidth(text);
	    	                      
	    	                      // The label starts at the node's right edge and vertical middle.
	    	                      // It is pulled left if it would run past the plot width, and it
	    	                      // is pushed down to one font height if it would rise above the
	    	                      // top.
	    	                      pointLabel.x = points[i].x + points[i].width ;
	    	                      pointLabel.y = points[i].y + points[i].height/2.0 ;
	    	                      t.transform(pointLabel, pointLabel);
	    	                      g2.setColor(Color.red);
	    	                      if(textWidth+pointLabel.x > plotBounds.getWidth())
	    	                      	pointLabel.x=plotBounds.getWidth()-textWidth;
	    	                      if(pointLabel.y-fontHeight < 0)
	    	                      	pointLabel.y=fontHeight;
	    	                      g2.drawString(text, (float)pointLabel.x, (float)pointLabel.y);
	    	                    }
	    				}
                    b=  t.createTransformedShape(points[i]);

					Rectangle br = b.getBounds();
					if(!(agData.isSelected(i)))
	                 {
						g2.setColor(Color.black);
	                 
					   if(br.width > 0  && br.height >0)
						   drawSlice(g2, b, i, false);
					   else if(debug)
					   {
						   logMessage("SPP width =" +br.width + " height="+br.height + "");
						   logMessage("\t original point: " + points[i]);
					   }
	                 }
				  else  
                 {
				   	//  selected nodes are in blue
							      g2.setPaint( Color.blue);
								g2.fill(b);
					   
						     g2.setColor(Color.blue);
						   if(br.width > 0  && br.height >0)
								   drawSlice(g2, b, i, true);
                 }
             }
          }
            c=g2.getColor();
             g2.setColor(Color.blue);
             g2.setColor(Color.blue);
                }catch(ArrayIndexOutOfBoundsException abe){}

	}
	
	   /**
	    * Produces the same drawing as drawContent but in two passes, first all unselected pies and
	    * then the selected ones, so selected nodes are painted over their unselected neighbours.
	    */
	   void drawAllNodes(Graphics2D g2)
     {
        // draw outline
          Stroke origStroke=g2.getStroke();
		g2.setStroke(dashStroke);
        	
          GeneralPath gp = new GeneralPath(lassoPath);
  		Rectangle2D.Double r2d = new Rectangle2D.Double();
  		 Line2D.Double l2d = new Line2D.Double();
          AffineTransform t = new AffineTransform(super.getTransform());
          g2.setStroke(origStroke);
     	 g2.setStroke(new BasicStroke(1));
    		g2.setPaint(Color.orange);
    		
    		
          if(lassoActive) g2.draw(transform.createTransformedShape(gp));
    		
         
          PieZoomModel model = (PieZoomModel)getModel();
		g2.setPaint( pointColor);
		int n =points.length;
		LabeledMatrix agData = getData().getSource();
		Shape b=null;
		
		Point2D.Double pointLabel = new Point2D.Double();
		Color c=null ;
        	
          try
          {
  		g2.setStroke(new BasicStroke(1));
         b=null;
         // first - plot all non-selected nodes
    		for(int i=0; i<n; i++)
 			{
    				if(model.isInBounds(i))
    				{
    					if(showIds)
    					{
	    					java.lang.String text = agData.getRowLabel(i);
	    					  if(text != null)
	    	                  {
	    	                      FontMetrics metrics = g2.getFontMetrics();

	    	                      int textWidth= metrics.stringWidth(text);
	    	                      int fontHeight = metrics.getHeight();
	    	                      
	    	                      pointLabel.x = points[i].x + points[i].width ;
	    	                      pointLabel.y = points[i].y + points[i].height/2.0 ;
	    	                      t.transform(pointLabel, pointLabel);
	    	                      g2.setColor(Color.red);
	    	                      if(textWidth+pointLabel.x > plotBounds.getWidth())
	    	                      	pointLabel.x=plotBounds.getWidth()-textWidth;
	    	                      if(pointLabel.y-fontHeight <0)
	    	                      	pointLabel.y=fontHeight;
	    	                      g2.drawString(text, (float)pointLabel.x, (float)pointLabel.y);
	    	                    }
	    				}

    				if(!(agData.isSelected(i)))
						{
						b=  t.createTransformedShape(points[i]);
						g2.setColor(Color.black);

						   
							Rectangle br = b.getBounds();
							
							if(br.width > 0  && br.height >0)
								drawSlice(g2, b, i, false);
							else if(debug)
							{
								logMessage("SPP width =" +br.width + " height="+br.height + "");
								logMessage("\t original point: " + points[i]);
							}
						
					}               }
    		}
           
                    // now - plot all selected nodes
                    for(int i=0; i<n; i++)
         		{
         				// The second pass fills each selected node's shape blue before drawing its
         				// pie on top.
         				if(model.isInBounds(i) && (agData.isSelected(i)))
         				{
         					b=  t.createTransformedShape(points[i]);
         					c = Color.blue;
         					 g2.setPaint( c);
        								g2.fill(b);
        							   g2.setColor(c);
        						Rectangle br = b.getBounds();
        				   if(br.width > 0  && br.height >0)
        								   drawSlice(g2, b, i, true);
         		}
          }
               c=g2.getColor();
               g2.setColor(Color.blue);
               
               Shape hull = t.createTransformedShape(sweepLine);
               g2.setColor(Color.blue);
          }catch(ArrayIndexOutOfBoundsException abe){}
     }
	
	 @Override
	 public void paintComponent(Graphics g)
	 {	 
	     super.paintBase(g);
	     g.setColor(Color.white);
        
	     g.fillRect(0, 0, getSize().width, getSize().height);
	     if(debug)logMessage("VisualViewer.paintComponent:  updating... with needToPaint=" + paintState);
	     
	     if(plotBounds==null) return;  // not computed yet
	     
	     // paintState 1 redraws the frame onto g and the plot into the back buffer, or straight
	     // onto g in direct mode, then copies the buffer and sets paintState to 0. In direct mode
	     // paintState stays at 1, so every paint redraws. paintState 0 only redraws the frame and
	     // copies the cached image.
	     switch(paintState)
	     {
	         case 1:
	             // plotted image out-of-date. regenerate before paint
	            getSize();
	            if(debug)logMessage("VisualViewer.paintComponent:  1");
	            drawFrame(g);
	            if(debug)logMessage("VisualViewer.paintComponent:  2");
	            // cache the image for future repaints
	            Graphics2D g2;
	            if(directGraphics)
	                g2=(Graphics2D)g; // paint directly to component
	            else
	                g2=backBuffer.createGraphics();
	            
                                 
	            if(debug)logMessage("VisualViewer.paintComponent:  3");
	                  
	            // A red fill followed by the background inset by one pixel leaves a one-pixel red
	            // border around the plot.
	            g2.setColor(Color.red);
	            g2.fill(new Rectangle( 0, 0, plotBounds.width, plotBounds.height));
	            g2.setColor(backgroundColor);
	            g2.fill(new Rectangle( 1, 1, plotBounds.width-2, plotBounds.height-2));
	            drawGrid(g2);
	            if(debug)logMessage("VisualViewer.paintComponent:  4");
	            g2.setStroke(scaledStroke);
				   
                 
	            drawContent(g2);
	            
	            if(debug)logMessage("VisualViewer.paintComponent:  5");
					 
	            // The selection layer is drawn after the content so that it appears above the
	            // pies.
	            drawSelectionLayer(g2);
	
	            if(debug)logMessage("VisualViewer.paintComponent:  6");
	            if(!directGraphics)
	            {
	                // paint image to screen
					  
	                g.drawImage(backBuffer,  plotBounds.x, plotBounds.y, plotBounds.width, plotBounds.height, Color.yellow, this);
	                
	                paintState=0;
	            }
	            if(debug)java.lang.System.out.println("done painting... with redraw");
	            break;
	            
	        case 0:
	            // flash the already rendered image
	            drawFrame(g);
	            g.drawImage(backBuffer,  plotBounds.x, plotBounds.y, plotBounds.width, plotBounds.height, Color.white, this);
	            if(debug)java.lang.System.out.println("VisualViewer.paintComponent:  done painting... without redraw");
	            break;
	     }
	 }

     private void drawFrame(Graphics g)
     {
         // draw black border
         g.setColor(Color.black);
         int x0= plotBounds.x;
         int y0=plotBounds.y;
         int x1=x0+plotBounds.width;
         int y1=y0+plotBounds.height;
         // The border is drawn only when at least one axis is shown.
         if(showXAxis || showYAxis)
             g.drawRect(x0, y0, plotBounds.width, plotBounds.height);

      
         // Draw chart title
         if(title!=null)
         {
             // Title lines are centred horizontally and stacked one title-font height apart,
             // starting at textOffset.
             for(int i=0; i<labelLines.length; i++)
             {
                 g.setFont(titleFont);
                 g.drawString(labelLines[i], getSize().width/2 - titleMetrics.stringWidth(labelLines[i])/2, textOffset+i*titleMetrics.getHeight()+titleMetrics.getAscent());
             }
         }
            
         // draw ticks for the axis
         if(showXAxis)
            drawTickLabels(g);
         if(showYAxis)
            drawAxisTicks(g);
     }

       private void drawAxisTicks(Graphics g)
	 {
           
		int x0= plotBounds.x;
		int x1=x0+plotBounds.width;
      
		// Each y tick gets a short line on both sides of the plot and a label rotated a quarter
		// turn counter-clockwise to the left of the axis. The transform is saved and restored
		// around each rotation.
		for(int i=0; i<yTicks.length; i++)
		{
	        int y = yTicks[i].getPixel();
	        g.drawLine(x0-tickLength, y,x0, y);
		    g.drawLine(x1, y,x1+tickLength, y);
		    // rotated tick label to the left of the axis
		    Graphics2D g2 = (Graphics2D)g;
		    AffineTransform at = g2.getTransform();
		    g2.translate(x0-tickLength-tickLabelGap-yTickMetrics.getDescent(), y);
		    g2.rotate(-Math.PI/2);
		    g.setFont(yTickFont);
		    // The tick text must parse as a number, and its absolute value is shown, so "-5" is
		    // displayed as 5.0.
		    java.lang.String label = ""+Math.abs(java.lang.Double.parseDouble(yTicks[i].getText()));
		    g2.drawString(label, -yTickMetrics.stringWidth(label)/2, 0);
		    g2.setTransform(at);
	    }
	    
	    if(yLabel!=null)
        {
            // save current rendering transform
            Graphics2D g2 = (Graphics2D)g;
            AffineTransform at = g2.getTransform();
            // The axis title is rotated to read bottom to top, centred on the plot's vertical
            // middle, and placed one ascent in from the left margin.
            g2.translate(leftMargin+axisLabelMetrics.getAscent(), plotBounds.y+plotBounds.height/2);
            g2.rotate(-Math.PI/2);
            g2.drawString(yLabel.text, -axisLabelMetrics.stringWidth(yLabel.text)/2, 0);
            g2.setTransform(at);
        }
        
          }
}
