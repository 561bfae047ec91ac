package com.ixbenia.data;

import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Grouping;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Metadata;
import com.garlaTix.new_.grid.Row;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.grid.Text;
import com.garlaTix.new_.grid.impl.IndexedRows;
import com.garlaTix.new_.grid.impl.RowImpl;
import com.garlaTix.new_.symbol.Tag;
import com.garlaTix.new_.symbol.TypedNamed;
import com.garlaTix.new_.symbol.impl.Symbol;

/**
 * A value store with an extra auxiliary value array. All metadata and position queries go to the
 * delegate passed in as info.
 */
public class AuxiliaryValueStore extends ValueStore implements Sheet
{
    /**
     * Auxiliary values.
     */
    private double[] auxValues;

    /**
     * Dirty flag, set via setDirty.
     */
    private boolean dirty;

    private Metadata delegate = null;

    public AuxiliaryValueStore(double[] values, Row source, Text[] keys, byte[][][] values2, double[] auxValues, Metadata info)
    {

        super(values, source, keys, values2);

        // Every constructor resets the shared static array. Other instances may still hold the old
        // array as their keys.
        flagKeys = new Text[1];
        flagKeys[0] = new Text("Flag");

        this.auxValues = auxValues;
        delegate = info;
    }

    /**
     * Declared after the first constructor, but static initialisation runs before any constructor,
     * so it is set before the second constructor passes it to super.
     */
    private static Text[] flagKeys = {new Text("Flag")};

    /**
     * Puts all strings in a single column, in the platform charset. Null entries stay null, and a
     * null input gives null.
     */
    private static byte[][][] encodeStrings(String[] values)
    {
        byte[][][] result = null;
        if (values != null)
        {
            result = new byte[1][values.length][];
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] != null)
                {
                    result[0][i] = values[i].getBytes();
                }
            }
        }
        return result;
    }

    /**
     * Builds one probe per locus, named by toString(), all of one shared type. Null loci give a
     * null source.
     */
    private static Row createDefaultProbes(Object[] loci)
    {
        Symbol type = Symbol.intern2("Default Probe Type");
        Tag config = null;
        Row result = null;

        if (loci != null)
        {
            TypedNamed[] probes = new TypedNamed[loci.length];
            for (int i = 0; i < loci.length; i++)
            {
                probes[i] = new RowImpl(loci[i].toString(), type);
            }
            result = new IndexedRows(probes, type, config);
        }

        return result;
    }

    public AuxiliaryValueStore(double[] values, Object[] loci, String[] flags, double[] auxValues, Metadata info)
    {

        super(values, createDefaultProbes(loci), flagKeys, encodeStrings(flags));

        flagKeys = new Text[1];
        flagKeys[0] = new Text("Flag");

        this.auxValues = auxValues;
        delegate = info;
    }

    public double getAuxValue(int index)
    {
        return this.auxValues[index];
    }

    /**
     * Get the local position index for this element
     *
     * @param index the data vector index
     * @return the local position
     */
    public int getLocalValue(int index)
    {
        return delegate.getLocalValue(index);
    }

    /**
     * Map our linear index to a local segment index
     *
     * @param index the data vector index
     * @return the local segment index
     */
    public int toLocalIndex(int index)
    {

        return delegate.toLocalIndex(index);
    }

    /**
     * Get the start point of the feature
     * for this element
     *
     * @param index the data vector index
     * @return the feature's start point
     */
    public int getStart(int index)
    {

        return delegate.getStart(index);
    }

    /**
     * Get the position point of the feature
     * for this element
     *
     * @param index the data vector index
     * @return the feature's position
     */
    public int getPosition(int index)
    {

        return delegate.getPosition(index);
    }

    /**
     * Get the segment name for this element
     *
     * @param index the data vector index
     * @return the segment name
     */
    public String getSegmentName(int index)
    {

        return delegate.getSegmentName(index);
    }

    /**
     * Set the event sink on the delegate metadata.
     *
     * @param eventSink an Index instance
     * @see Index
     */
    public void setEventSink(Index eventSink)
    {
        delegate.setEventSink(eventSink);
    }

    public Index getEventSink()
    {
        return delegate.getEventSink();
    }

    /**
     * Retrieve the feature info for this element.
     *
     * @param index the data vector index
     * @return the feature info
     */
    public FieldInfo getFeature(int index)
    {

        return delegate.getFeature(index);
    }

    /**
     * Set the grouping handler on the delegate metadata.
     *
     * @param handler a grouping handler instance
     * @see Grouping
     */
    public void setHandler(Grouping handler)
    {
        delegate.setHandler(handler);
    }

    public Grouping getHandler()
    {
        return delegate.getHandler();
    }

    public void setDirty(boolean value)
    {
        dirty = value;
    }

    public boolean hasAuxValues()
    {
        // Only the first entry is checked. An array that begins with NaN counts as having no
        // auxiliary values.
        return this.auxValues != null && !Double.isNaN(getAuxValue(0));
    }

    /**
     * True if marked dirty.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    public void setAuxValue(int i, double value)
    {
        this.auxValues[i] = value;
    }
}
