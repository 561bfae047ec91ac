/*
 * Mutable FieldInfo keyed by row, column and text, compared field by field against any FieldInfo
 * implementation.
 */
package com.garlaTix.new_.grid.impl;

import com.garlaTix.new_.grid.FieldInfo;

/**
 * Field identified by row, column and text; usable as a key.
 *
 * @see IndexedRows
 */
public class BasicFieldInfo implements FieldInfo {
    private int row = 0;
    private int column = 0;
    private String text = null;
    public BasicFieldInfo() { super(); }
    public int getRow() { return row; }
    public int getColumn() { return column ; }
    public String getText() { return text; }
    /**
     * The setters change hashCode, so an instance should not be changed while it is a key in a
     * hash map or set.
     */
    public void setRow(int row) { this.row = row; }
    public void setColumn(int column) { this.column = column; }
    public void setText(String text) { this.text = text; }
    public BasicFieldInfo(int row, int column, String text) {
        this.row = row;
        this.column = column;
        this.text = text;
    }
    /**
     * Example: row 2, column 3 and null text give 2 + 3000 = 3002; row 1000 with column 0 and row
     * 0 with column 1 both give 1000, and equals still tells them apart.
     */
    public int hashCode() { return row + 1000*(column) + ((text==null)?0:text.hashCode()); }
    public boolean equals(Object o) {
        if((o==null) || (!(o instanceof FieldInfo))) return false;
        FieldInfo other = (FieldInfo)o;
        if(getRow() != ((FieldInfo)o).getRow()) return false;
        if(getColumn() != ((FieldInfo)o).getColumn()) return false;
        // A null text matches only a null text; a non-null text against a null one fails because
        // String.equals(null) returns false.
        if((getText()==null) && (other.getText()==null)) return true;
        if(getText()==null) return false;
        return getText().equals(other.getText());
    }
    public String toString() { return "Field <"+text+"> mr="+row+" mc="+column; }
}
