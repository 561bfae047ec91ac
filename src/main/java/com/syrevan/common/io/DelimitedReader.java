package com.syrevan.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Splits lines on a single separator character, with no quoting; a record cannot span lines.
 */
public class DelimitedReader {
    public static final char DEFAULT_SEPARATOR = '\t';
    private BufferedReader reader;
    private List cells;
    private char separator;
     private boolean trimValues;

    public DelimitedReader(BufferedReader reader, char separator,boolean trimValues) {
        this.reader = reader;
        this.separator = separator;
        cells = new ArrayList();
        this.trimValues = trimValues;
    }
    public DelimitedReader(BufferedReader reader, char separator) {
        this(reader, separator,false);
    }

    /**
     * Initializes the DelimitedReader with the source Reader and the
     * given separator.
     * @param reader the Reader source
     */
    public DelimitedReader(Reader reader, char separator) {
        this(new BufferedReader(reader), separator);
    }

    public void close() throws IOException {
        reader.close();
    }

    /**
     * Reads in a record of String delimited values.  The end of the record
     * is determined by a line break (the newline character); therefore, a
     * single record cannot span multiple lines.
     * @return the cells that make up a single record, or null at the end
     * of the source
     * @throws IOException if the underlying BufferedReader cannot be read
     * from
     */
    public String[] readRecord() throws IOException {
        String line = reader.readLine();
        String[] record;
        if(line==null) {
            return null;            
        }
        if (trimValues)
            line = line.trim();
        cells.clear();
        int startIndex = 0;
        int endIndex = 0;
        // Each separator ends a cell, so "a\t\tb" gives three cells with an empty middle one.
        endIndex = line.indexOf(separator);
        // A trailing separator adds no empty last cell: "a\t" gives just "a".
        while (endIndex != -1) {
            cells.add(line.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
            endIndex = line.indexOf(separator, startIndex);
        }
        // text after the last separator
        if (line.length() > 0)
            cells.add(line.substring(startIndex, line.length()));
        
        record = new String[cells.size()];
        // Reuses the shared list, so the returned array is copied out before the next read clears
        // it.
        return (String[])cells.toArray(record);
    }

    /**
     * Reads in all remaining records from the Reader source.
     * @return a String[][] of all records read in (may be an empty array)
     * @throws IOException if the underlying BufferedReader cannot be read
     * from
     * @see #readRecord() readRecord()
     */
    public String[][] readAll() throws IOException {
        ArrayList alist = new ArrayList();
        String[] cells = readRecord();
        while(cells != null) {
            alist.add(cells);
            cells = readRecord();
        }
        return (String[][])alist.toArray(new String[alist.size()][]);
    }

    /**
     * Converts this delimited reader source into a table model, optionally
     * using the first line as column headings.
     */
    public TableModel toTableModel(boolean lineOneIsHeading)
            throws IOException {
        String[] headings = null;
        if (lineOneIsHeading)
            headings = readRecord();
        String[][] values = readAll(); // then read in data
        // Headings are also null when heading mode is on but the source is empty.
        if (headings == null) // No headings so make fake column headings.
        {
            // Column names are "1".."n", where n is the widest row; for rows of widths 2 and 3 the
            // names are "1","2","3".
            headings = new String[maxColumns(values)];
            for (int i = 0; i < headings.length; i++)
                headings[i] = Integer.toString(i+1);
        }
        return new DefaultTableModel(values, headings);
    }

    private int maxColumns(String[][] values) {
        int max = 0;
        for (int i = 0; i < values.length; i++)
            if (values[i].length > max)
                max = values[i].length;
        return max;
    }
}
