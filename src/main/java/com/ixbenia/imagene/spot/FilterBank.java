package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.math.ImageGrid;
import com.ixbenia.math.KernelFactory;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import java.awt.image.DataBufferDouble;

public class FilterBank {

	
	protected ImageGrid[] filters;
	protected double[] scales;
	
	public FilterBank(FilterBank fb)
	{
		filters= fb.filters;
		scales = fb.scales;		
	}
	
	public FilterBank(ImageGrid[] filters, double[] scales)
	{
		this.filters = filters;
		this.scales = scales;
	}
	
	/**
	 * Set each spot's circle (x,y), diam using the best fitting filter scale for each image.
	 */
	public void applyBestMatch(ImageSet iset, SubGrid sgrid, boolean[] activeSpots) 
	{
		// The factories build filters in ascending radius, so the last filter is the largest and
		// sets the borders.
		double radius = scales[filters.length-1];
		int rowBorder = (int)Math.floor((filters[filters.length-1].width-1)/2)-(int)Math.floor(radius);
		int colBorder = filters[filters.length-1].width-(int)Math.floor((filters[filters.length-1].width-1)/2)-(int)Math.floor(radius); 			
		SpotImageFactory factory = new SpotImageFactory(sgrid, rowBorder, colBorder, radius, Math.max(4,radius/2));
		
		int numSpots = sgrid.getRowCount()*sgrid.getColCount();
		
		int[] x = new int[numSpots];
		int[] y = new int[numSpots];		
		double[] diam = new double[numSpots];		
		// val starts at 0, so only a positive filter response can place a spot. Spots with val<=0
		// keep their grid position.
		double[] val = new double[numSpots];		
		
		try
		{
			for (int a=0;a<numSpots;a++)
			{
				if (!activeSpots[a]) continue;
				
				GridLocation loc = sgrid.getCell(a);		
				Rectangle bounds = factory.getBounds(loc);		
				ImageGrid spotData = sumTransformedFrames(iset, bounds);
		
				ImageGrid score = new 	ImageGrid(bounds.width, bounds.height);			
				
				Rectangle2D cellBounds = loc.getRectangle2D();
				
				for (int fi=0;fi<filters.length;fi++)
				{
					// Positions the convolution does not write stay at negative infinity, so they
					// can never become a peak.
					Arrays.fill(score.data, Double.NEGATIVE_INFINITY);

					ImageGrid kern = filters[fi];			
					
					KernelFactory.convolve(spotData, kern, score);					
					
					// Passing val[a] means a later scale replaces an earlier one only with a
					// strictly higher response.
					int pk = findBestContainedPeak(cellBounds, bounds, scales[fi], val[a], score);
					// findBestContainedPeak returns -1 when nothing qualifies, so pk is tested
					// before score.data[pk] is read.
					if (pk>=0 && score.data[pk]>val[a])
					{
						val[a] = score.data[pk];					
						//	the actual column should be position of the maxima as well as x + col within the muVal
						int col = score.columnIndex(pk);
						int row  = score.rowIndex(pk);
						x[a] = col+ bounds.x;
						y[a] = row+ bounds.y;
						//	pick the scale of the filter opt as same as diam index value
						diam[a] = scales[fi];
					}
				}
				this.onFilterApplied();
			}

			for (int a=0;a<numSpots;a++)
			{
				if (val[a]>0)
					sgrid.getCell(a).set(x[a], y[a], diam[a]);
			}			
		}
		catch (Exception e) {System.out.println(e); e.printStackTrace();}
	}


	/**
	 * Set each spot's circle (x,y), diam using the best fitting filter scale for each image.
	 */
	public void applyBestMatchToImage(BaseRasterWarp iset, SubGrid sgrid, boolean[] activeSpots) 
	{
		double radius = scales[filters.length-1];
		int rowBorder = (int)Math.floor((filters[filters.length-1].width-1)/2)-(int)Math.floor(radius);
		int colBorder = filters[filters.length-1].width-(int)Math.floor((filters[filters.length-1].width-1)/2)-(int)Math.floor(radius); 			
		SpotImageFactory factory = new SpotImageFactory(iset, sgrid, rowBorder, colBorder, radius,  3.0*radius/2);
		
		int numSpots = sgrid.getRowCount()*sgrid.getColCount();
		
		int[] x = new int[numSpots];
		int[] y = new int[numSpots];		
		double[] diam = new double[numSpots];		
		double[] val = new double[numSpots];		
		
		try
		{
			for (int a=0;a<numSpots;a++)
			{
				if (!activeSpots[a]) continue;

				FlagContext flp = factory.getSpotColumns(a);
				Rectangle bounds = flp.getBounds();		
				ImageGrid spotData = new ImageGrid(flp.toDoubleArray(), bounds.width, bounds.height);
		
				ImageGrid score = new 	ImageGrid(bounds.width, bounds.height);			
				
				Rectangle2D cellBounds = flp.getLocation().getRectangle2D();
				
				for (int fi=0;fi<filters.length;fi++)
				{
					Arrays.fill(score.data, Double.NEGATIVE_INFINITY);

					ImageGrid kern = filters[fi];			
					
					KernelFactory.convolve(spotData, kern, score);					
					
					int pk = findBestContainedPeak(cellBounds, bounds, scales[fi], val[a], score);
					if (pk>=0 && score.data[pk]>val[a])
					{
						val[a] = score.data[pk];					
						//	the actual column should be position of the maxima as well as x + col within the muVal
						int col = score.columnIndex(pk);
						int row  = score.rowIndex(pk);
						x[a] = col+ bounds.x;
						y[a] = row+ bounds.y;
						//	pick the scale of the filter opt as same as diam index value
						diam[a] = scales[fi];
					}
				}
				this.onFilterApplied();
			}

			for (int a=0;a<numSpots;a++)
			{
				if (val[a]>0)
					sgrid.getCell(a).set(x[a], y[a], diam[a]);
			}			
		}
		catch (Exception e) {System.out.println(e); e.printStackTrace();}
	}
	
	/**
	 * Frame 0 is read directly. Every later frame is rendered into the same region and added value
	 * by value.
	 */
	public static ImageGrid sumTransformedFrames(ImageSet iset, Rectangle b)
	{
		WritableRaster w = iset.getImage(0).getRegion(b);
		DataBufferDouble dw = (DataBufferDouble)w.getDataBuffer();		
		// The copy is needed because the raster buffer is overwritten by each renderFill.
		double[] sub = dw.getData().clone();
		
		AffineTransform xpos = AffineTransform.getTranslateInstance(-b.x, -b.y);
		
		// The child raster is translated so frames render in image coordinates while writing into
		// the region's buffer.
		WritableRaster wpos = w.createWritableTranslatedChild(-b.x, -b.y);
		
		try
		{
			for (int a=1;a<iset.size(); a++)
			{			
				iset.getImage(a).renderFill(wpos, xpos);
				double[] d = ((DataBufferDouble)wpos.getDataBuffer()).getData();
	
				for (int i=0;i<d.length;i++)
					sub[i]+=d[i];
			}
		}
		catch (NoninvertibleTransformException e)
		{			
		}		
		return new ImageGrid(sub, b.width, b.height);
	}
	
	
	/**
	 * Find highest peak that is wholly contained within the spot bounds
	 */
	private int findBestContainedPeak(Rectangle2D cellBounds, Rectangle imageBounds, double scale, double minVal, ImageGrid score)
	{
		//	we control pk solely on value, but it needs to be within the bounds of final cell bounds 
		int pk = -1;

		double gminch = minVal;
		double[] scoreArray = score.data;
		Rectangle2D r = new Rectangle2D.Double();
		for (int a=0;a<scoreArray.length;a++) 
		{
			// Only a response above the running best is checked, so the highest peak wins. Ties
			// keep the earlier index.
			if (scoreArray[a] > gminch)
			{
				int row = score.rowIndex(a);
				int col = score.columnIndex(a);
												
				int xpos = col+imageBounds.x;
				int ypos = row+imageBounds.y;

				// The peak must fit a square of half-size scale inside the cell, so a circle of
				// that radius around it stays in the cell.
				r.setFrameFromDiagonal(xpos-scale, ypos-scale, xpos+scale, ypos+scale);
				if (cellBounds.contains(r))
				{
					gminch = scoreArray[a];
					pk = a;
				}
			}
		}
		return pk;
	}

	/**
	 * Hook called once per processed active spot. It does nothing unless a subclass overrides it.
	 */
	protected void onFilterApplied() {		
	}

		
	public static FilterBank ofRange(double min, double max) 
	{		
		// Number of half-step radii from min to max. min=2 and max=4 give 5 scales: 2, 2.5, 3,
		// 3.5, 4.
		int filcount = (int)Math.floor((max-min)*2+1);
		ImageGrid[] filters = new ImageGrid[filcount];
		double[] scales = new double[filcount];
		int fil =0;

		for (double radius=min; radius <= max; radius += .5)
		{
			scales[fil] = radius;
			//	steps of .5 to maxrad
			filters[fil] = KernelFactory.makeEdgeKernel(radius);
			fil++;
		}
		
		return new FilterBank(filters,scales);		
	}

	public static FilterBank ofSingle(double scale) 
	{		
		int filcount = 1;
		ImageGrid[] filters = new ImageGrid[filcount];
		double[] scales = new double[filcount];
		filters[0] = KernelFactory.makeDiskKernel(scale);		
		scales[0] = scale;
		return new FilterBank(filters,scales);		
	}
	
	public static FilterBank ofRangeWithSize(double min, double max) 
	{		
		int filcount = (int)Math.floor((max-min)*2+1);
		ImageGrid[] filters = new ImageGrid[filcount];
		double[] scales = new double[filcount];
		int fil =0;
		//Ensure the size of the image grid is large enough to cope.
		int sz = (int)Math.ceil(2.0*max*Math.sqrt(2));

		for (double radius=min; radius <= max; radius += .5)
		{
			scales[fil] = radius;
			//	steps of .5 to maxrad
			filters[fil] = KernelFactory.makeGaussianKernel(radius, sz);			
			fil++;
		}
		
		return new FilterBank(filters,scales);		
	}
}
