package com.dorvotia.lowess;

import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Metadata;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A special <em><b>in memory</b></em> index implementation for grouping/subgridding. */
public class GroupIndex implements Index {

    /** Maps each group to the list of its array positions. */
    private Map index = new HashMap();

    /**
     * Groups are keyed by (series, revolution, type). Positions are appended in call order, so
     * each list is ascending when the positions come in ascending order.
     */
    private void addIndex(int series, int revolution, String type, int i) {
        BasicFieldInfo fieldInfo = new BasicFieldInfo(series, revolution, type);
        List indices = (List) index.get(fieldInfo);
        if (indices == null) {
            indices = new ArrayList();
            index.put(fieldInfo, indices);
        }
        indices.add(new Integer(i));
    }

    public GroupIndex(Metadata md) {
        int n = md.size();
        for (int i=0; i< n; i++) {
            addIndex(md.getStart(i),
                     md.getPosition(i),
                     md.getSegmentName(i),
                     i);
        }
    }

    /** Will treat null array parameter specially - meaning that it will iterate through the whole set of data. */
    public GroupIndex(Metadata md, int[] i) {
        // With null, every position 0..size-1 is indexed. Otherwise only the listed positions are
        // indexed, and a repeated position is added twice.
        if (i == null) {
            int n = md.size();
            for (int q=0; q< n; q++) {
                addIndex(md.getStart(q),
                         md.getPosition(q),
                         md.getSegmentName(q),
                         q);
            }
        } else {
            int nn = i.length;
            for (int q=0; q< nn; q++) {
                addIndex(md.getStart(i[q]),
                         md.getPosition(i[q]),
                         md.getSegmentName(i[q]),
                         i[q]
                        );
            }
        }
    }

    /** Retrieve the List of array positions of index elements.
        @return the positions as Integers, or null. */
    public List indicesOf(FieldInfo idx) {
        // Returns the stored list itself, so changes made by the caller alter the index. Returns
        // null for an unknown group.
        return (List) index.get(idx);
    }

    /** @return the key set of groups. */
    public Set groups() {
        return index.keySet();
    }
}
