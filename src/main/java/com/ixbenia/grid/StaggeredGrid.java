/*
 * Describes one rectangular block of wells in a plate as a metaRows by metaCols arrangement of
 * sub-grids, each rows by cols wells, occupying a contiguous offset range that starts at
 * baseOffset in the plate's shared circle store. Sub-grids are laid out metarow by metarow, each
 * taking rows*cols consecutive offsets, and the offset arithmetic methods invert that layout.
 * Positions and radii are not held here but are read and written through the plate's CircleSet at
 * the grid's offsets. The stagger type is derived from the first sub-grid's positions, either at
 * construction or lazily through ensureStaggering, and the setters notify the plate of changes.
 */
package com.ixbenia.grid;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StaggeredGrid {	
	
	private final Grid plate;
	
	private String name="";
	
	private int baseOffset;
		
	/**
	 * wellCount is the product of all four dimensions; the grid covers offsets baseOffset through
	 * baseOffset+wellCount-1.
	 */
	public final int metaRows, metaCols, rows, cols, wellCount;

	private SubGrid[][] cells;
	
	private double minDiam;
	
	private double maxDiam;
	private int staggerType=-1; //-1 = not yet computed, 0 = not staggered, 1/2 = staggered along x, 3/4 = staggered along y
	
	/**
	 * rowStride is the number of wells in one full metarow of sub-grids and cellSpan the number in
	 * one sub-grid; both drive the offset-to-position arithmetic.
	 */
	private final int rowStride, cellSpan;

	/**
	 * Stores only layout, name and diameters; well positions and radii stay in the plate's circle
	 * store, so fromMap restores the layout over whatever values that store holds at baseOffset.
	 */
	public Object toMap() {
		HashMap m=new HashMap();
		m.put("name", name);
		m.put("baseOffset", baseOffset);
		m.put("metaRows", metaRows);
		m.put("metaCols", metaCols);
		m.put("rows", rows);
		m.put("cols", cols);
		m.put("minDiam", minDiam);
		m.put("maxDiam", maxDiam);
		m.put("staggerType", staggerType);
		return m;
	}
	
	/**
	 * Expects the boxed Integer and Double values that toMap writes; a missing key fails with a
	 * NullPointerException on unboxing, and a value of another numeric type fails the cast.
	 */
	public static StaggeredGrid fromMap(Grid p, Object o) {
		Map m = (Map)o;
		String name=(String)m.get("name");
		int baseOffset=(Integer)m.get("baseOffset");
		int metaRows=(Integer)m.get("metaRows");
		int metaCols=(Integer)m.get("metaCols");
		int rows=(Integer)m.get("rows");
		int cols=(Integer)m.get("cols");
		double minDiam=(Double)m.get("minDiam");
		double maxDiam=(Double)m.get("maxDiam");
		int staggerType=(Integer)m.get("staggerType");
		return new StaggeredGrid(p, name, baseOffset, metaRows, metaCols, rows, cols, minDiam, maxDiam,
				staggerType);
	}

	
	/**
	 * Copies the layout, diameters, stagger type and name of m onto the given plate at the given
	 * base offset; no well values are copied.
	 */
	public StaggeredGrid(Grid p, int baseOffset, StaggeredGrid m) {
		this(p, baseOffset, m.getMetaRows(), m.getMetaCols(), m.getRows(),
				m.getCols(), m.getMinDiam(), m.getMaxDiam(), m.getStaggerType());
		this.name=m.getName();
		
	}

	

	/**
	 * Keeps the same plate and base offset, so the copy reads the same stored values, but it
	 * builds its own SubGrid objects.
	 */
	public StaggeredGrid(StaggeredGrid m) {
		this(m.plate, m.name, m.baseOffset, m.metaRows, m.metaCols, m.rows, m.cols, m.minDiam, m.maxDiam,
				m.getStaggerType());
		
	}
	
	public StaggeredGrid(Grid p, String name, int baseOffset, int metaRows, int metaCols, int rows, int cols, double minDiam, double maxDiam,
		
			double[] vx, double[] vy, double[] weight) {
		// The stagger type has to be computed inside the this(...) call, which must come first, so
		// it works from the given arrays before they are stored.
		this(p, name, baseOffset, metaRows, metaCols, rows, cols,  minDiam, maxDiam,
			
			computeStaggerType(rows, cols, metaRows, metaCols, vx, vy, weight));
		
		// Weights are stored as the third coordinate of each point; each array must have exactly
		// wellCount entries.
		setData(vx, vy, weight);
		
	}
		
	public StaggeredGrid(Grid p, String name, int baseOffset, int metaRows, int metaCols, int rows, int cols, double minDiam, double maxDiam,
		
			int staggerType)
		
	{
		this(p, baseOffset, metaRows, metaCols, rows, cols, minDiam, maxDiam, staggerType);
		this.name=name;
		
	}
	public StaggeredGrid(Grid p, int baseOffset, int metaRows, int metaCols, int rows, int cols, double minDiam,
			double maxDiam,
			int staggerType) {
			this.plate=p;
			this.metaRows=metaRows;
			this.metaCols=metaCols;
			this.rows=rows;
			this.cols=cols;
			
			this.wellCount=metaRows*metaCols*rows*cols;
			this.rowStride=metaCols*cols*rows;
			this.cellSpan=rows*cols;
		
			this.minDiam=minDiam;
			this.maxDiam=maxDiam;

			this.baseOffset=baseOffset;
			
			this.staggerType=staggerType;
			
			cells=new SubGrid[this.metaRows][this.metaCols];

			int cellSize=this.rows*this.cols;
			
			// Each SubGrid receives the offset of its first well, advancing by rows*cols in
			// metarow-major order; for example, with baseOffset 0, rows 2, cols 3 and metaCols 2,
			// cell (0,1) starts at 6 and cell (1,0) at 12.
			int i=baseOffset;
			for(int metarow=0;metarow<this.metaRows;metarow++) {
				for(int metacol=0;metacol<this.metaCols;metacol++) {
					cells[metarow][metacol]=new SubGrid(this, metarow, metacol, i);
					i+=cellSize;
				}
			}
		}


	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal grids always produce equal hashes.
		return name.hashCode()^metaRows^metaCols^rows^cols;
	}
	

	@Override
	public boolean equals(Object o) {
		if(o instanceof StaggeredGrid) {
			StaggeredGrid m=(StaggeredGrid)o;
			// Base offset and stagger type are not compared, so grids with the same name, size and
			// diameters at different offsets are equal.
			return metaRows==m.metaRows && metaCols==m.metaCols && rows==m.rows && cols==m.cols
					&& name.equals(m.name) && minDiam==m.minDiam && maxDiam==m.maxDiam;
		}
		return false;
	}

	public final SubGrid getCell(int row, int col) {
		if(row<0 || row>=cells.length || col<0 || col>=cells[row].length)
			throw new IllegalArgumentException();
		return cells[row][col];
	}
	
	protected 	void setCell(int row, int col, SubGrid sg) {
		if(row<0 || row>=cells.length || col<0 || col>=cells[row].length)
			throw new IllegalArgumentException();
		cells[row][col]=sg;
	}
	

	/**
	 * Copies SubGrid references rather than new objects; if src has more metarows or metacols than
	 * this grid, setCell throws IllegalArgumentException partway through.
	 */
	public void copyCellsFrom(StaggeredGrid src) {
		if(src==null)
			return;
		for(int metarow=0;metarow<src.metaRows;metarow++) {
			for(int metacol=0;metacol<src.metaCols;metacol++) {
				setCell(metarow, metacol, src.getCell(metarow, metacol));
			}
		}
	}
	
	/**
	 * Get the cell containing a given offset
	 *  
	 * @param offset
	 * @return subgrid containing offset
	 */


	public SubGrid cellAt(int offset) {
		// Requires containsOffset(offset) to be true. cellIndex counts whole sub-grids from the
		// base; for example, with rows 2, cols 3, metaCols 2 and baseOffset 0, offset 14 gives
		// cellIndex 2, which is metarow 1, metacol 0.
		int cellIndex=(offset-baseOffset)/(rows*cols);
		int metarow=cellIndex/metaCols;
		int metacol=cellIndex%metaCols;
		return cells[metarow][metacol];
	}

	public boolean containsOffset(int offset) {
		return baseOffset<=offset && offset<baseOffset+wellCount;
	}

	public final int getRows() {
		return rows;
	}

	public final int getCols() {
		return cols;
	}

	public final int getMetaRows() {
		return metaRows;
	}

	public final int getMetaCols() {
		return metaCols;
	}
	
	/**
	 * The four ...Of methods return 1-based positions. For example, with rows 2, cols 3, metaCols
	 * 2 and baseOffset 10, offset 20 is relative offset 10, which gives metarow 1, metacol
	 * 1+10/6=2, row 1+4/3=2 and col 1+10%3=2.
	 */
	public int metaRowOf(int offset) {
		return 1+(offset-baseOffset)/rowStride;
	}
	
	public int metaColOf(int offset) {

		return 1 + ((offset - baseOffset) % rowStride) / cellSpan;
	}
	
	public int rowOf(int offset) {
		return 1 + (((offset - baseOffset) % cellSpan) / cols);
	}
	
	public int colOf(int offset) {
		return 1 + ((offset - baseOffset) % cols);
	}

	public final int getWellCount() {
		return wellCount;
	}

	public final void setName(String name) {
		this.name = name;
		
		plate.fireChanged();

	}

	public final int getBaseOffset() {
		return baseOffset;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Moves the base and every cell start by the same amount so the offset arithmetic stays
	 * consistent; the stored values themselves are not moved.
	 */
	void shiftOffset(int offset) {
		this.baseOffset+=offset;
		for(int metarow=0;metarow<metaRows;metarow++) {
			for(int metacol=0;metacol<metaCols;metacol++) {
				cells[metarow][metacol].shiftStartIndex(offset);
			}
		}

	}

	public Rectangle2D.Double getBounds() {
	
		return plate.getCircles().getBounds(baseOffset, wellCount);
	}

	public double[] getLeftData() {
		return getValueStore().getXs(baseOffset, wellCount);
	}
	
	public double[] getRightData() {
		return getValueStore().getYs(baseOffset, wellCount);
	}

	
	public double[] getWeights() {
		return getValueStore().getRadii(baseOffset, wellCount);
	}

	/**
	 * ix is relative to the grid's first well.
	 */
	public double getValueAt(int ix) {
		return getValueStore().getRadius(baseOffset+ix);
	}

	/**
	 * Overwrites the radius of every well in the grid with val.
	 */
	public void fillValues(double val) {
	
		double[] weights=new double[getWellCount()];
		Arrays.fill(weights, val);
		getValueStore().setRadii(baseOffset, weights);
	}
	
	public void setData(double[] vx, double[] vy) {
		if(vx.length!=vy.length)
			throw new IllegalArgumentException("Arrays are wrong size");
		if(vx.length!=wellCount)
			throw new IllegalArgumentException("Arrays are wrong size");
		getValueStore().setPositions(baseOffset, vx, vy);
	}

	public void setData(double[] vx, double[] vy, double[] vz) {
		if(vx.length!=vy.length || vx.length!=vz.length || vx.length!=wellCount)
				throw new IllegalArgumentException("Arrays are wrong size. Expeted "+wellCount+". found "+vx.length
						+","+vy.length+","+vz.length);
		getValueStore().setPoints(baseOffset, vx, vy, vz);
	}

	public double getMinDiam() {
		return minDiam;
	}

	public void setMinDiam(double minDiam) {
		this.minDiam=minDiam;
		plate.fireChanged();
	}
	
	public double getMaxDiam() {
		return maxDiam;
	}

	public void setMaxDiam(double maxDiam) {
		this.maxDiam = maxDiam;
		plate.fireChanged();
	}

	public CircleSet getValueStore() {
		return plate.getCircles();
	}

	public Grid getPlate() {
		return plate;
	}

	public GridLocation viewAt(int ix) {
		return new GridLocation(plate, ix+getBaseOffset());
	}

	public void resetCells() {
		for(int i=0;i<metaRows;i++) {
			for(int j=0;j<metaCols;j++) {
				getCell(i, j).clearCache();
			}
		}
	}

	/**
	 * Returns true while the type is still -1, so call ensureStaggering first to get a computed
	 * answer.
	 */
	public boolean isStaggered() {
		return staggerType!=0;
	}

	public int getStaggerType() {
		return staggerType;
	}
	
	public void ensureStaggering() {
		// Computed only once from stored data; later changes to the data do not recompute it.
		if(staggerType==-1) {
			staggerType=computeStaggerType(getRows(), getCols(), getMetaRows(), getMetaCols(), getLeftData(), getRightData(),
					getWeights());
		}
	}


	/**
	 * Samples only the first sub-grid: dxx averages the x shift between matching wells of its
	 * first two rows, dyy averages the y difference between the first two columns of each row, and
	 * delta is two thirds of the mean weight of the sampled wells.
	 */
	private static int computeStaggerType(int rows, int cols, int metaRows, int metaCols, double[] vx, double[] vy, double[] weight) {
		System.out.print("ensuring staggering");
		double dxx=0;
		double xradius=0, yradius=0;
		double xn=0;
		// rows>1 keeps i+cols inside the second row, and positive metaRows and metaCols mean there
		// is data to read.
		if(rows>1 & metaRows>0 & metaCols>0) {
			for(int i=0;i<cols;i++) {
				dxx+=vx[i]-vx[i+cols];
				xradius+=weight[i];
			}
			dxx/=cols;
			xn+=cols;
		}
		
		double dyy=0;
		double yn=0;
		if(cols>1 & metaRows>0 & metaCols>0) {
			for(int i=0;i<rows;i++) {
				int ix=i*cols;
				dyy+=vy[ix]-vy[ix+1];
				yradius+=weight[ix];
			}
			dyy/=rows;
			yn+=rows;
		
		}
		
		double radius=xradius+yradius;
		double delta=2./3.*radius/(xn+yn);
		
		int staggerType=0;

		if(xn !=0 || yn !=0) {
			// The negation makes a NaN shift also count as staggered. For example, with rows 2,
			// cols 2, weights 1, x values (0,2) then (1,3) and equal y within each row: dxx=-1,
			// dyy=0 and delta=2/3, so the grid is staggered, and because |dxx| is larger and
			// negative the type is 1.
			if(!(delta>=Math.max(Math.abs(dxx), Math.abs(dyy)))) {
				//need to stagger...

				if(Math.abs(dyy)>Math.abs(dxx)) {
					if(dyy>0) {
						staggerType=4;
					}
					else
						staggerType=3;

				}
				else {

					if(dxx>0)
						staggerType=2;
					else
						staggerType=1;
				}
			}
		}
		return staggerType;
	}
	
	

}
