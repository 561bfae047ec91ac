/*
 * Names one spot by the SubGrid cell it lies in plus its row-major index inside that cell. Its
 * absolute index is the cell's start index plus that local index. That absolute index is the key
 * for every read and write of position and radius through the cell's CircleSet. The bounds methods
 * build a square centred on the spot, with a half-side equal to its radius.
 */
package com.ixbenia.grid;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class GridLocation {
    private SubGrid grid;
    private int index;
    
    public GridLocation(SubGrid grid, int index) {
        this.index = index;
        this.grid = grid;
    }
    
    public GridLocation(Grid grid, int absindex) {
        this.grid = grid.getSpotCell(absindex);
        // An absolute index of 57 in a cell starting at 50 gives a local index of 7.
        this.index = absindex - this.grid.getStartIndex();
    }
    
    /**
     * The index is row-major: in a cell with 4 columns, row 2, column 1 becomes 9; any row or
     * column out of range throws IllegalArgumentException.
     */
    public GridLocation(SubGrid grid, int row, int col) {
        if ((row < 0) || (row >= grid.getRowCount())) {
            throw new IllegalArgumentException();
        } else if ((col < 0) || (col >= grid.getColCount())) {
            throw new IllegalArgumentException();
        } else {
            this.index = row * grid.getColCount() + col;
            this.grid = grid;
        }
    }
    
    /**
     * The box is rounded outward on its corner and up on its size: centre x 10.4 with radius 3
     * gives a left edge of 7 and a width of 6.
     */
    public Rectangle getBounds() {
        double x = getX();
        double y = getY();
        double size = getSize();
        return new Rectangle((int)Math.floor(x-size), (int)Math.floor(y-size),
                            (int)Math.ceil(size*2), (int)Math.ceil(size*2));
    }
    
    public java.awt.geom.Rectangle2D getBounds2D() {
        double x = getX();
        double y = getY();
        double size = getSize();
        return new java.awt.geom.Rectangle2D.Double(x-size, y-size, 2*size, 2*size);
    }
    
    public int getAbsoluteIndex() {
        return grid.getStartIndex() + index;
    }
    
    public CircleSet getData() {
        return grid.getValueStore();
    }
    
    public SubGrid getGridSpec() {
        return grid;
    }
    
    public double getX() {
        return getData().getX(getAbsoluteIndex());
    }
    
    /**
     * Setters write to the shared value store, so every GridLocation on the same spot sees the
     * change.
     */
    public void setX(double x) {
        getData().setX(getAbsoluteIndex(), x);
    }
    
    public double getY() {
        return getData().getY(getAbsoluteIndex());
    }
    
    public void setY(double y) {
        getData().setY(getAbsoluteIndex(), y);
    }
    
    public double getSize() {
        return getData().getRadius(getAbsoluteIndex());
    }
    
    public void setSize(double d) {
        getData().setRadius(getAbsoluteIndex(), d);
    }
    
    public void set(double x, double y, double size) {
        getData().setPoint(getAbsoluteIndex(), x, y, size);
    }
    
    public int getRow() {
        return grid.rowOf(index);
    }
    
    public int getCol() {
        return grid.colOf(index);
    }
    
    public int getIndex() {
        return index;
    }
    
    /**
     * Meta row and column come from the cell's position in its owning metagrid, not from the spot.
     */
    public int getMRow() {
        return grid.getRow();
    }
    
    public int getMCol() {
        return grid.getCol();
    }
    
    public String getFieldName() {
        return grid.getOwningGrid().getName();
    }
    
    public Rectangle getRectangle() {
        return grid.getCellBounds(getRow(), getCol());
    }
    
    public Rectangle2D getRectangle2D() {
        return grid.getOrangeBoundingBox(getRow(), getCol());
    }
    
    public Rectangle2D getCellRect2D() {
        return grid.getCachedBox(getRow(), getCol());
    }
    
    /**
     * Every position in the text is shown one-based.
     */
    public String describe() {
        return "[Field:"+getFieldName()+", MRow:"+(getMRow()+1)+", MCol:"+
                (getMCol()+1)+", Row:"+(getRow()+1)+", Col:"+(getCol()+1)+"]";
    }
}
