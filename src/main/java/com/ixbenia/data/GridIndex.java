/*
 * Maps each flat spot index of a Grid to the staggered segment that holds it, then answers
 * position questions from that segment's sub-grid cell. Both constructors fill rowSegments from
 * each segment's base offset and well count, and only then attach a neighbourhood handler and a
 * group event sink built around this index, so the mapping is complete when those objects receive
 * it. Each lookup goes through rowSegments, then the segment's cellAt, then the row or column of
 * the offset from the cell's start index.
 */
package com.ixbenia.data;

import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Grouping;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Metadata;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;
import com.dorvotia.lowess.GroupIndex;
import com.dorvotia.lowess.SubgridNeighborhoods;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;

import java.util.Arrays;
import java.util.List;

public class GridIndex implements Metadata
{
    /**
     * rowSegments[i] is the segment number for spot i. Spots that no segment covers keep 0, and
     * where ranges overlap the later segment wins.
     */
    int[] rowSegments;
    Grid grid = null;
    StaggeredGrid[] segments;
    Index eventSink = null;
    Grouping handler = null;

    public GridIndex(Grid value)
    {
        grid = value;

        rowSegments = new int[value.getSpotCount()];

        List list = value.getMetaGrids();
        segments = new StaggeredGrid[list.size()];
        for (int i = 0; i < segments.length; i++)
        {
            // For example, segments at base 0 with 100 wells and at base 100 with 50 wells mark
            // spots 0 to 99 as 0 and spots 100 to 149 as 1.
            segments[i] = (StaggeredGrid) list.get(i);
            // set our mapping of rows to segments:
            Arrays.fill(rowSegments,
                        segments[i].getBaseOffset(),
                        segments[i].getBaseOffset() + segments[i].getWellCount(),
                        i);
        }
        setHandler(new SubgridNeighborhoods(this));
        setEventSink(new GroupIndex(this));
    }

    /**
     * Same as the first constructor, except that refPoints are passed to the group event sink.
     */
    public GridIndex(Grid value, int[] refPoints)
    {
        grid = value;

        rowSegments = new int[value.getSpotCount()];

        List list = value.getMetaGrids();
        segments = new StaggeredGrid[list.size()];
        for (int i = 0; i < segments.length; i++)
        {
            segments[i] = (StaggeredGrid) list.get(i);
            // set our mapping of rows to segments:
            Arrays.fill(rowSegments,
                        segments[i].getBaseOffset(),
                        segments[i].getBaseOffset() + segments[i].getWellCount(),
                        i);
        }

        setHandler(new SubgridNeighborhoods(this));
        setEventSink(new GroupIndex(this, refPoints));
    }

    /**
     * Returns the column within the subgrid, found from the offset past the cell's start index.
     * The value must be in the range 0 to size()-1.
     */
    public int toLocalIndex(int value)
    {
        SubGrid cell = segments[rowSegments[value]].cellAt(value);
        return cell.colOf(value - cell.getStartIndex());
    }

    public String getSegmentName(int value)
    {
        return segments[rowSegments[value]].getName();
    }

    /**
     * Returns the cell's column within the segment, while getStart returns its row.
     */
    public int getPosition(int value)
    {
        return segments[rowSegments[value]].cellAt(value).getCol();
    }

    public int getStart(int value)
    {
        return segments[rowSegments[value]].cellAt(value).getRow();
    }

    /**
     * Builds a new field info on each call from the row, column and segment name, which means
     * three segment lookups.
     */
    public FieldInfo getFeature(int value)
    {
        return new BasicFieldInfo(getStart(value), getPosition(value), getSegmentName(value));
    }

    public Grouping getHandler()
    {
        return handler;
    }

    /**
     * Counterpart of toLocalIndex that gives the row of the offset within the cell instead of the
     * column.
     */
    public int getLocalValue(int value)
    {
        SubGrid cell = segments[rowSegments[value]].cellAt(value);
        return cell.rowOf(value - cell.getStartIndex());
    }

    public double getRawValue(int value)
    {
        return grid.getX(value);
    }

    public double getNormalizedValue(int value)
    {
        return grid.getY(value);
    }

    public Index getEventSink()
    {
        return eventSink;
    }

    public void setHandler(Grouping value)
    {
        handler = value;
    }

    public void setEventSink(Index value)
    {
        eventSink = value;
    }

    /**
     * One entry per grid spot, taken from the array length fixed at construction.
     */
    public int size()
    {
        return rowSegments.length;
    }
}
