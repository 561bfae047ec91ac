/*
 * Wraps a fixed cell array as a Row and, at construction, groups the positions of equal cells into
 * one int array per distinct cell, which sortedKeys, keyCount and rowsFor read. Label-to-cells
 * arrays are added afterwards through putRows. Equality and hashing go by the Tag passed in, not
 * by the cells.
 */
package com.garlaTix.new_.grid.impl;

import com.garlaTix.new_.grid.Row;
import com.garlaTix.new_.symbol.Labeled;
import com.garlaTix.new_.symbol.Named;
import com.garlaTix.new_.symbol.Tag;
import com.garlaTix.new_.symbol.TypedNamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Row over an array of cells.  Also keeps a map from each distinct cell to the indices where it occurs,
 *  and a map from labels to cells.
 */
public class IndexedRows implements Row {
    private TypedNamed cells[] = null;
    private Named metadata = null;
    private Map rowsByKey = null;
    private Tag fieldInfo = null; 	// equals() and hashCode() are based on fieldInfo.
    private Labeled labels[] = null;
    private Map labelRows = null; // label -> cells
    private static final boolean DEBUG = false;
    public void putRows(Labeled label, TypedNamed cellsForLabel[]) {
        labelRows.put(label, cellsForLabel);
    }
    public Labeled[] getLabels() {
        return (Labeled[])labelRows.keySet().toArray(new Labeled[0]);
    }
    /**
     * Returns null for a label never passed to putRows; a second putRows with an equal label
     * replaces the earlier array.
     */
    public TypedNamed[] cellsFor(Labeled label) {
        return (TypedNamed[])labelRows.get(label);
    }

    /**
     * Two passes: collect positions per cell in lists keyed by cell equals and hashCode, then copy
     * each list into an int array. Example: cells A, B, A give A to [0, 2] and B to [1]; positions
     * stay ascending because i only grows.
     */
    private void indexRows() {
        Map map = new HashMap(); // Map of collections i.e. ints
        for(int i=0;i<size();i++) {
            Object oo = cellAt(i);
            Collection coll = (Collection)map.get(oo);
            if(coll == null) {
                coll = new ArrayList();
                map.put(oo, coll);
            }
            coll.add(new Integer(i));
        }
        rowsByKey = new HashMap(2*map.size());
        for(Iterator it=map.keySet().iterator();it.hasNext();) {
            Object key = it.next();
            List v = (List)map.get(key);
            int ints[] = new int[v.size()];
            for(int j=0; j<ints.length; j++) ints[j] = ((Integer)v.get(j)).intValue();
            rowsByKey.put(key, ints);
        }
    }
    public IndexedRows(TypedNamed cells[], Named metadata, Tag fieldInfo) {
        this.cells = cells;
        // indexRows reads the cells through size and cellAt, so they must be assigned first; a
        // null array throws NullPointerException here.
        indexRows();
        this.metadata = metadata;
        this.fieldInfo = fieldInfo;
        labelRows = new HashMap();
    }
    public TypedNamed cellAt(int i) { return cells[i]; }
    public int size() { return cells.length; }
    /**
     * Each distinct cell appears once, ordered by its compareTo.
     */
    public TypedNamed[] sortedKeys() {
        TypedNamed arr[] = (TypedNamed[])rowsByKey.keySet().toArray(new TypedNamed[0]);
        Arrays.sort(arr);
        return arr;
    }
    public int keyCount() { return rowsByKey.size(); }
    /**
     * Returns null for a key equal to no cell.
     */
    public int[] rowsFor(TypedNamed key) {
        return (int[]) rowsByKey.get(key);
    }
    public Named metadata() { return metadata; }
    public Tag fieldInfo() { return fieldInfo; }
    public boolean equals(Object o) {
        if((o==null) || (!(o instanceof IndexedRows))) return false;
        return fieldInfo().equals(((IndexedRows)o).fieldInfo());
    }
    public int hashCode() { return (fieldInfo==null) ? 0 : fieldInfo.hashCode(); }

}
