package com.ixbenia.grid;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A block of rowCount by colCount points stored row-major in the parent grid's value store,
 * starting at startIndex. Every accessor adds startIndex, so index i here means cell i of this
 * subgrid only.
 */
public class SubGrid
{
	
	/**
	 * The lowest letter of the alphabet. Used when generating subgrid names.
	 */
	private static final int letterBase = 'A';
	
	/**
	 * The number of letters in our alphabet. Used when making subgrid names.
	 */
	private static final int letterCount = 26;
	
	/**
	 * The parent grid that this subgrid belongs to
	 */
	private final StaggeredGrid grid;
	
	/**
	 * This subgrid's name.
	 */
	private String name;
	
	/**
	 * The naming mode of this subgrid.
	 */
	private int mode;
	
	/**
	 * The row of this subgrid within the parent grid
	 */
	private final int row;
	
	/**
	 * The column of this subgrid within the parent grid
	 */
	private final int col;
	
	/**
	 * The subgrid's row count
	 */
	private final int rowCount;
	
	/**
	 * The subgrid's column count
	 */
	private final int colCount;
	
	/**
	 * The index of this subgrid's first point in the parent grid's
	 * collection of points
	 */
	private int startIndex;
	
	/**
	 * The subgrid's point count
	 */
	private final int size;
	
	private boolean debug = false;
	
	/**
	 * Constructor for a new subgrid
	 * @param grid parent grid
	 * @param row the row of this subgrid within the parent grid
	 * @param col the column of this subgrid within the parent grid
	 * @param startIndex the index of this subgrid's first point in the parent
	 *                   grid's collection of points
	 */
	public SubGrid( StaggeredGrid grid, int row, int col, int startIndex )
	{
		this.grid = grid;
		this.startIndex = startIndex;
		
		rowCount = this.grid.getRows();
		colCount = this.grid.getCols();
		this.row = row;
		this.col = col;
		// All subgrids share the parent's row and column counts, so each owns exactly rows × cols
		// consecutive points.
		size = rowCount * colCount;
		this.mode = GridConstants.CELL_KIND;
		this.name = buildName( row, col );
		
		log( "New subgrid with row " + row +
				" and col " + col + " and name + [" + this.name +
				"] has been created" );
	}
	
	/**
	 * Determines a default name for the subgrid
	 */
	private static String buildName( int row, int col )
	{
		// The row becomes one or two letters and the column becomes a 1-based number. Row 0, col 0
		// gives "A1". Row 25 gives "Z". Row 26 gives "AA". Row 27, col 2 gives "AB3". A second
		// prefix letter is only added from row 26 upward.
		StringBuffer nameBuf = new StringBuffer();
		// This is -1 for rows 0 to 25, so no prefix letter is written for them.
		int q = row / letterCount - 1;
		if ( q >= 0 )
		{
			nameBuf.append( String.valueOf( ( char ) ( letterBase + q ) ) );
		}
		q = row % letterCount;
		nameBuf.append( String.valueOf( ( char ) ( letterBase + q ) ) );
		nameBuf.append( String.valueOf( col + 1 ) );
		return nameBuf.toString();
	}
	
	/**
	 * Returns the subgrid's name
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the subgrid's name
	 * @param name its new name
	 */
	public void setName( String name )
	{
		this.name = name;
	}
	
	/**
	 * Returns the current naming mode of the subgrid
	 * @return the mode
	 */
	public int getMode()
	{
		return mode;
	}
	
	/**
	 * Sets the subgrid's naming mode
	 * @param mode the new naming mode
	 */
	public void setMode( int mode )
	{
		this.mode = mode;
	}
	

	public final String getGridName() 
	{
		return grid.getName();
	}

	public final int getRow() 
	{
		return row;
	}

	
	public final int getCol() 
	{
		return col;
	}
	
	public final int getRowCount() 
	{
		return rowCount;
	}
	
	public final int getColCount() 
	{
		return colCount;
	}
	
	public final double [] getXValues() 
	{
		// The three bulk getters read the same size-long slice that storeXY and storeXYZ write.
		return getValueStore().getXs( startIndex, size );
	}
	

	public final double [] getYValues() 
	{
		return getValueStore().getYs( startIndex, size );
	}
	
	public final double [] getZValues() 
	{
		return getValueStore().getRadii( startIndex, size );
	}

	public final double getXAt( int i )
	{
		return getValueStore().getX( startIndex + i );
	}
	

	public final double getYAt( int i )
	{
		return getValueStore().getY( startIndex + i );
	}
	
	public final double getZAt( int i )
	{
		return getValueStore().getRadius( startIndex + i );
	}
	
	public final double getValueAt( int row, int col )
	{
		// Row-major offset: with colCount 4, (row 2, col 1) is point startIndex + 9.
		return getValueStore().getRadius( startIndex + row * colCount + col );
	}

	public StaggeredGrid getGrid()
	{
		return grid;
	}

	public final int getStartIndex() 
	{
		return startIndex;
	}

	public final int getSize() 
	{
		return size;
	}

	public final void storeXY( double [] x, double [] y )
	{
		// Every array must hold exactly one value per point of this subgrid, or the write is
		// refused before the store is touched.
		if ( x.length != y.length || x.length != size )
		{
			throw new IllegalArgumentException( "Arrays are wrong size" );
		}
		getValueStore().setPositions( startIndex, x, y );
	}
	
	public final void storeXYZ( double [] x, double [] y, double [] r )
	{
		if ( x.length != y.length || x.length != r.length || x.length != size )
		{
			throw new IllegalArgumentException( "Arrays are wrong size" );
		}
		getValueStore().setPoints( startIndex, x, y, r );
	}

	public final GridLocation getCell( int i )
	{
		return new GridLocation( this, i );
	}
	
	public final GridLocation getCellAt ( int row, int col )
	{
		// This uses the same row-major index as getValueAt. Row and col are not range-checked
		// here.
		return new GridLocation( this, row * colCount + col );
	}

	public final int rowOf( int i ) 
	{
		return i / colCount;
	}

	/**
	 * Returns the position's row, relative to the grid, not to the subgrid.
	 */
	public final int gridRowOf (int i ) 
	{
		return ( i - this.getGrid().getBaseOffset() ) / colCount;
	}
	
	public final int colOf( int i ) 
	{
		return i % colCount;
	}
	
	/**
	 * Returns the position's column, relative to the grid, not to the subgrid.
	 */
	public final int gridColOf (int i ) 
	{
		return ( i - this.getGrid().getBaseOffset() ) % colCount;	
	}
	
	public final StaggeredGrid getOwningGrid() 
	{
		return grid;
	}
	
	final CircleSet getValueStore() 
	{
		return grid.getValueStore();
	}

	public Rectangle getBoundingBox()
	{
		// Half the largest diameter in the parent grid is added on every side, so circles at the
		// outer cells fit inside.
		double margin = grid.getMaxDiam() / 2;
		double lx = Double.POSITIVE_INFINITY;
		double rx = Double.NEGATIVE_INFINITY;
		double ty = Double.POSITIVE_INFINITY;
		double by = Double.NEGATIVE_INFINITY;
		for ( int i = 0; i < rowCount; i++ )
		{
			for ( int j = 0; j < colCount; j++ )
			{
				Rectangle r = getCellBounds( i, j );
				if ( r.getMinX() < lx ) { lx = r.getMinX(); }
				if ( r.getMaxX() > rx ) { rx = r.getMaxX(); }
				if ( r.getMinY() < ty ) { ty = r.getMinY(); }
				if ( r.getMaxY() > by ) { by = r.getMaxY(); }
			}
		}
		return new Rectangle(
				( int ) Math.floor( lx - margin ),
				( int ) Math.floor( ty - margin ),
				( int ) Math.ceil( rx - lx + margin * 2 ),
				( int ) Math.ceil( by - ty + margin * 2 ) 
				);
	}
	
	public Rectangle getCellBounds( int row, int col )
	{
		Rectangle2D bounds = computeBoundingBox( row, col );
		// The minimum is truncated and the maximum rounded up, so the integer box never falls
		// short of the far edges.
		int x = ( int ) bounds.getMinX();
		int y = ( int ) bounds.getMinY();
		int w = ( int ) Math.ceil( bounds.getMaxX() ) - x;
		int h = ( int ) Math.ceil( bounds.getMaxY() ) - y;
		return new Rectangle( x, y, w, h );
	}
	
	/**
	 * Computes an orange bounding box for a cell from the positions of its
	 * neighbours within this subgrid.
	 * 
	 * @param row
	 * @param col
	 * 
	 * @return the bounding box
	 */
	private Rectangle2D computeRealBoundingBox( int row, int col )
	{
		log( "realOrangeBoundingBox" );
		
		
		GridLocation curCell = getCellAt( row, col );
		double x = curCell.getX();
		double y = curCell.getY();
		
		double u, d, l, r;
		
		// Each side uses the neighbour's centre when there is one. At the edge it mirrors the
		// opposite neighbour, and for a lone cell it uses twice the cell's size.
		if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			u = preCell.getY();
		}
		else if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row +1, col );
			u = y - ( postCell.getY() - y );
		}
		else
		{
			u = y - 2 * curCell.getSize();
		}
		
		
		if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row + 1, col );
			d = postCell.getY();
		}
		else if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			d = y + ( y - preCell.getY() );
		}
		else
		{
			d = y + 2 * curCell.getSize();
		}

		
		if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			l = preCell.getX();
		}
		else if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col +1 );
			l = x - ( postCell.getX() - x );
		}
		else
		{
			l = x - 2 * curCell.getSize();
		}
		
		if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col + 1 );
			r = postCell.getX();
		}
		else if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			r = x + ( x - preCell.getX() );
		}
		else
		{
			r = x + 2 * curCell.getSize();
		}
		
		double rx = Math.max( l, r );
		double lx = Math.min( l, r );
		double by = Math.max( u, d );
		double ty = Math.min( u, d );

		// Only one axis is pulled halfway toward the centre. With spans 10 wide and 6 tall around
		// x = 5, lx 0 and rx 10 become 2.5 and 7.5.
		if ( rowCount > 1 )
		{
			if ( colCount > 1 )
			{
				// Halve the wider of the two spans towards the cell's centre.
				if ( rx - lx >= by - ty )
				{
					rx = ( rx + x ) / 2;
					lx = ( lx + x ) / 2;
				}
				else
				{
					by = ( by + y ) / 2;
					ty = ( ty + y ) / 2;
				}
			}
			else
			{
				// Only one column: halve the vertical span
				by = ( by + y ) / 2;
				ty = ( ty + y ) / 2;
			}
		}
		else
		{
			if ( colCount > 1 )
			{
				// Only one row: halve the horizontal span
				rx = ( rx + x ) / 2;
				lx = ( lx + x ) / 2;
			}
		}
			
		return new Rectangle2D.Double( 
			lx,
			ty,
			rx - lx,
			by - ty
		);
	}
		
	private Rectangle2D computeBoundingBox( int row, int col )
	{
		// Staggered grids use the neighbour-centre variant. Otherwise each edge lies at the
		// midpoint between this centre and its neighbour.
		if ( getOwningGrid().isStaggered() )
		{
			return computeRealBoundingBox( row, col );
		}
		GridLocation curCell = getCellAt( row, col );
		double x = curCell.getX();
		double y = curCell.getY();
		
		double u, d, l, r;
		
		if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			u = ( y + preCell.getY() ) / 2;
		}
		else if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row +1, col );
			// Mirrors the midpoint below to the missing side. With y = 10 and the next y = 14, u =
			// (30 - 14) / 2 = 8, the same distance as d = 12.
			u = ( 3 * y - postCell.getY() ) / 2;
		}
		else
		{
			u = y - 2 * curCell.getSize();
		}
		
		
		if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row + 1, col );
			d = ( y + postCell.getY() ) / 2;
		}
		else if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			d = ( 3 * y - preCell.getY() ) / 2;
		}
		else
		{
			d = y + 2 * curCell.getSize();
		}

		
		if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			l = ( x + preCell.getX() ) / 2;
		}
		else if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col +1 );
			l = ( 3 * x - postCell.getX() ) / 2;
		}
		else
		{
			l = x - 2 * curCell.getSize();
		}
		
		if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col + 1 );
			r = ( x + postCell.getX() ) / 2;
		}
		else if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			r = ( 3 * x - preCell.getX() ) / 2;
		}
		else
		{
			r = x + 2 * curCell.getSize();
		}
		
		return new Rectangle2D.Double( 
			Math.min( l, r ),
			Math.min( u, d ),
			Math.max( l, r ) - Math.min( l, r ),
			Math.max( u, d ) - Math.min( u, d )
		);
	}
	
	/**
	 * Midpoint between the far edge of the first circle and the near edge of the second.
	 */
	private double combine( double c1, double s1, double c2, double s2 )
	{
		// With c1 = 10, s1 = 2, c2 = 20, s2 = 3, the result is (12 + 17) / 2 = 14.5.
		return ( c1 + s1 + c2 - s2 ) / 2;
	}
	
	private double residual( double c, double s1, double c2, double s2 )
	{
		// The distance from the first circle's far edge to the combined boundary. For the numbers
		// above it is 14.5 - 12 = 2.5, half the gap between the circles.
		return combine( c, s1, c2, s2 ) - c - s1;
	}
	
	/**
	 * Finds a bounding box for an east, west, north, or south edge cell.
	 *  
	 * @param row
	 * @param col
	 * @return the Rectangle2D bounding box
	 */
	private Rectangle2D computeEdgeBoundingBox( int row, int col )
	{
		log( "edgeOrangeBoundingBox" );
		return computeRealBoundingBox( row, col );
	}
		
	public Rectangle2D getOrangeBoundingBox( int row, int col )
	{
		if ( getOwningGrid().isStaggered() )
		{
			return computeEdgeBoundingBox( row, col );
		}
		GridLocation curCell = getCellAt( row, col );
		double cx = curCell.getX();
		double cy = curCell.getY();
		double r = curCell.getSize();
		
		double top, bottom, left, right;
		
		if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			top = combine( preCell.getY(), preCell.getSize(), cy, r );
		}
		else if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row +1, col );
			// Minimal orange bounding box computation.
			top = cy - r - residual( cy, r, postCell.getY(), postCell.getSize() );

			// Also respect the last row of the subgrid above
			if ( this.row > 0 ) 
			{
				// The first row's upper neighbour lies in the subgrid one meta-row up, at its last
				// row and the same column. The edge is never allowed above the midpoint of that
				// gap.
				GridLocation minus1Cell = grid.getCell( this.row - 1, this.col ).getCellAt( rowCount - 1, col );
				top = Math.max( top, combine( minus1Cell.getY(), minus1Cell.getSize(), cy, r ) );
			}
		}
		else
		{
			top = cy - 2 * r;
		}
		
		
		if ( row + 1 < rowCount )
		{
			GridLocation postCell = getCellAt( row + 1, col );
			bottom = combine( cy, r, postCell.getY(), postCell.getSize() );
		}
		else if ( row > 0 )
		{
			GridLocation preCell = getCellAt( row -1, col );
			bottom = cy + r + residual( preCell.getY(), preCell.getSize(), cy, r );
			
			// Also respect the first row of the subgrid below
			if ( this.row + 1 < grid.metaRows )
			{
				GridLocation plus1Cell = grid.getCell( this.row + 1, this.col ).getCellAt( 0, col );			
				bottom = Math.min( bottom, combine( cy, r, plus1Cell.getY(), plus1Cell.getSize() ) );
			}
		}
		else
		{
			bottom = cy + 2 * r;
		}

		
		if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			left = combine( preCell.getX(), preCell.getSize(), cx, r );
		}
		else if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col +1 );
			left = cx - r - residual( cx, r, postCell.getX(), postCell.getSize() );
			
			// Also respect the last column of the subgrid to the left
			if ( this.col > 0 ) 
			{
				GridLocation minus1Cell = grid.getCell( this.row, this.col - 1 ).getCellAt( row, colCount - 1 );
				left = Math.max( left, combine( minus1Cell.getX(), minus1Cell.getSize(), cx, r ) );
			}

		}
		else
		{
			left = cx - 2 * r;
		}
		
		if ( col + 1 < colCount )
		{
			GridLocation postCell = getCellAt( row, col + 1 );
			right = combine( cx, r, postCell.getX(), postCell.getSize() );
		}
		else if ( col > 0 )
		{
			GridLocation preCell = getCellAt( row, col -1 );
			right = cx + r + residual( preCell.getX(), preCell.getSize(), cx, r );

			// Also respect the first column of the subgrid to the right
			if ( this.col + 1 < grid.metaCols )
			{
				GridLocation plus1Cell = grid.getCell( this.row, this.col + 1 ).getCellAt( row, 0 );
				right = Math.min( right, combine( cx, r, plus1Cell.getX(), plus1Cell.getSize() ) );
			}
		}
		else
		{
			right = cx + 2 * r;
		}
		
		Rectangle2D box1 = new Rectangle2D.Double( 
			left,
			top,
			right - left,
			bottom - top
		);
		// The union keeps the whole circle inside the box, even when neighbours sit closer than
		// the radii allow.
		return box1.createUnion( new Rectangle2D.Double( cx - r, cy - r, 2 * r, 2 * r ) );
	}
	
	private transient Rectangle2D [][] cachedBoxes = null;
	
	/**
	 * This snapshots the boxes from the current positions. Call it again after points are stored
	 * or moved, because the cache is not refreshed on its own.
	 */
	public void cacheBoundingBoxes()
	{
		cachedBoxes = new Rectangle2D[rowCount][colCount];
		for ( int row = 0; row < rowCount; row++ )
		{
			for ( int col = 0; col < colCount; col++ )
			{
				cachedBoxes[row][col] = getOrangeBoundingBox( row, col );
			}
		}
	}
	
	public void clearCache()
	{
		cachedBoxes = null;
	}
	
	public Rectangle2D getCachedBox( int row, int col )
	{
		// This fails before cacheBoundingBoxes has run or after clearCache.
		return cachedBoxes[row][col];
	}
	
	public void shiftStartIndex( int shift )
	{
		// This must follow any insertion or removal of points ahead of this subgrid in the parent
		// store. Otherwise every accessor reads another subgrid's points.
		startIndex += shift;
	}

	private void log( String s )
	{
		if ( debug )
		{
			System.out.println( s );
		}
	}
	
}
