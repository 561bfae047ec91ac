/*
 * A FlagContext variant that replaces the rectangular contains test with a test against four
 * diagonal edges spanning its bounds; the constructor hands everything to FlagContext.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridLocation;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class RhombusShape extends FlagContext {

	public RhombusShape()
	{
		
	}
	
	protected RhombusShape(GridLocation location, int[] backgroundValues, Rectangle bounds,
			float[] data,
			byte[] sat,
			FlagRule parent, Scorer gl, AffineTransform t)
	{
		super(location, backgroundValues,bounds, data, sat, parent, gl, t);
	}
	
	@Override
	public boolean contains(int x, int y) {
		// Slope is height over width in double, but the halvings below use int division, so odd
		// sizes truncate (width 9 gives 4).
		double m = ((double)bounds.height)/((double)bounds.width);

			// true when the point lies beyond any of the four rhombus edges
			if (( (y < m*(x-bounds.width/2))||  (y < -m*(x-bounds.width/2)))
			||  ( y > m*x+bounds.height/2) || (y >  -m*x+3*bounds.height/2))
				return true;
		return false;
	}

}
