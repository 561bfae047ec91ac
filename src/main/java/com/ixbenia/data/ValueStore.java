/*
 * Combines the numeric vector of its parent with string columns and a row source that supplies
 * probe metadata. Strings are kept in values2[column][probe] as bytes, and keyIndex maps each Text
 * key to its column, so readString and writeString find the column without scanning keys. Most
 * metadata methods forward to source and return null when there is none; keyCount forwards without
 * that check. The float-named column methods give fixed results: no names, NaN, and a write that
 * stores nothing.
 */
package com.ixbenia.data;

import com.garlaTix.new_.grid.Row;
import com.garlaTix.new_.grid.Table;
import com.garlaTix.new_.grid.Text;
import com.garlaTix.new_.symbol.Labeled;
import com.garlaTix.new_.symbol.Named;
import com.garlaTix.new_.symbol.Tag;
import com.garlaTix.new_.symbol.TypedNamed;

import java.util.HashMap;
import java.util.Map;

public class ValueStore extends FlaggedValueVector implements Table
{
    private Text[] keys = null;

    private byte[][][] values2 = null;

    private Row source = null;

    /**
     * Lookups match keys by Text's equals and hashCode, since HashMap relies on them.
     */
    private Map keyIndex = null;

    public ValueStore(double[] values, Row source, Text[] keys, byte[][][] values2)
    {
        super(values);
        this.source = source;
        this.keys = keys;
        this.values2 = values2;
        keyIndex = new HashMap();
        // With duplicate keys the later position wins: keys [A, B, A] map A to 2.
        for (int i = 0; keys != null && i < keys.length; i++)
        {
            keyIndex.put(keys[i], new Integer(i));
        }
    }

    public ValueStore(double[] values, Row source)
    {
        this(values, source, null, null);
    }

    public TypedNamed cellAt(int index)
    {
        return source == null ? null : source.cellAt(index);
    }

    public TypedNamed[] sortedKeys()
    {
        return source == null ? null : source.sortedKeys();
    }

    public int[] rowsFor(TypedNamed probe)
    {
        return source == null ? null : source.rowsFor(probe);
    }

    public Named metadata()
    {
        return source == null ? null : source.metadata();
    }

    public Tag fieldInfo()
    {
        return source == null ? null : source.fieldInfo();
    }

    public Labeled[] getLabels()
    {
        return source == null ? null : source.getLabels();
    }

    public TypedNamed[] cellsFor(Labeled type)
    {
        return source == null ? null : source.cellsFor(type);
    }

    public Text[] getTexts()
    {
        return keys;
    }

    /**
     * Returns -1 for an unknown key, which readString turns into null and writeString into a new
     * column.
     */
    private int indexOf(Text key)
    {
        Integer i = (Integer) keyIndex.get(key);
        return (i == null) ? -1 : i.intValue();
    }

    public String readString(int probeIndex, Text key)
    {
        int colIndex = indexOf(key);
        // The result is null when the key is unknown, the column array is missing, or that probe
        // has no string; a probeIndex beyond the column length throws.
        return (colIndex >= 0 && values2 != null && values2[colIndex] != null && values2[colIndex][probeIndex] != null)
               ? new String(values2[colIndex][probeIndex])
               : null;
    }

    /**
     * An unknown key adds a new column with one entry per value. Null keys or columns count as
     * none.
     */
    public void writeString(int probeIndex, Text key, String value)
    {
        // Writing key "Note" into a store with keys [Flag] and 3 values gives keys [Flag, Note]
        // and a new column at index 1 with 3 null slots, of which only this probe's slot is then
        // set. A null value throws when getBytes is called.
        int colIndex = indexOf(key);
        if (colIndex < 0)
        {
            Text[] oldKeys = keys == null ? new Text[0] : keys;
            keys = new Text[oldKeys.length + 1];
            System.arraycopy(oldKeys, 0, keys, 0, oldKeys.length);
            keys[keys.length - 1] = key;
            byte[][][] old2s = values2 == null ? new byte[0][][] : values2;
            values2 = new byte[keys.length][][];
            System.arraycopy(old2s, 0, values2, 0, old2s.length);
            byte[][] old2 = new byte[size()][];
            values2[values2.length - 1] = old2;
            for (int i = 0; i < old2.length; i++)
            {
                old2[i] = null;
            }
            colIndex = values2.length - 1;
            keyIndex.put(key, new Integer(colIndex));
        }
        // Stored using the platform default charset. readString decodes with the same charset.
        values2[colIndex][probeIndex] = value.getBytes();
    }

    public String[] names()
    {
        return new String[0];
    }

    public float readFloat(int index, String columnName)
    {
        return Float.NaN;
    }

    public void writeFloat(int index, String columnName, float item)
    {
    }

    /**
     * Forwards directly to source, so source must be non-null here.
     */
    public int keyCount()
            throws UnsupportedOperationException
    {
        return source.keyCount();
    }
}
