package com.ixbenia.grid.gal;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*
 The DelimitedTable class handles the first parse of a delimited file.
 The input is a Reader and a delimiter (e.g., comma or tab).
 The output is an array of columns; each column is an array holding the
 value of that column for every non-"ignored" line.

 So for example if the non-ignored lines are:
 "A\tB\tC"
 "foo\t23.4\tatgc"
 "x"
 Then the array will have three columns.
 The first column will contain "A", "foo" and "x".
 The second column will contain "B", "23.4" and the pad value.
 The third column will contain "C", "atgc" and the pad value.

 Lines with fewer cells than there are columns are padded with the pad
 value; when a line has more cells, new columns are added and padded for
 the earlier lines. There are no header rows and numerical values are not
 parsed.

 The class is intended to be subclassed. The subclasses can override three
 methods to define ignored lines, to preprocess lines (e.g., to remove
 contents of quotes), and to choose the pad value.

 By default no line is ignored, lines are kept as they are and the pad value
 is the empty string.

 The class also records the line numbers that were not ignored.
 */
public class DelimitedTable
{
    // the table, as described above
    public final String[][] cells;

    // the delimiter as given in the constructor
    public final char delimiter;

    /**
     * One entry per kept line, in reading order, parallel to the second index of cells.
     */
    public int[] lineNumbers;

    public DelimitedTable(LineNumberReader lineReader, char delimiter) throws IOException
    {
        this.delimiter = delimiter;

        // Despite the name, each element is one column, a list of that column's cell values.
        ArrayList rawRows = new ArrayList(10);

        String line = null;
        // record the line numbers
        List intLineNumbers = new LinkedList();
        // read the lines in the file and place their cells in the columns
        while ((line = lineReader.readLine()) != null)
        {
            // Preprocessing runs before the ignore test, so isIgnoredLine sees the processed text.
            line = preprocessLine(line);

            // the implementation of isIgnoredLine decides if this line is
            // to be counted
            if (!isIgnoredLine(line))
            {
                // record the line numbers of not-ignored lines
                intLineNumbers.add(new Integer(lineReader.getLineNumber()));
                addLine(rawRows, line);
            }
        }

        // now transform the list of lists into an array of array of String
        // the cells cube (2D) is [column][line]
        cells = new String[rawRows.size()][];
        // Every column ends with exactly one entry per kept line, the same as lineNumbers.length.
        for (int i = 0; i < rawRows.size(); i++)
        {
            List rawRowData = (List) rawRows.get(i);
            cells[i] = new String[rawRowData.size()];
            rawRowData.toArray(cells[i]);
        }

        // convert the line numbers collection into an int[]
        lineNumbers = toIntArray(intLineNumbers);
    }

    // list of Integer -> int[]
    private int[] toIntArray(List intList)
    {
        int[] ret = new int[intList.size()];
        int index = 0;
        for (Iterator i = intList.iterator(); i.hasNext(); index++)
            ret[index] = ((Integer) i.next()).intValue();
        return ret;
    }

    /**
     * Keeps all columns the same length after each call, which padColumns relies on when it
     * measures column 0.
     */
    private void addLine(ArrayList rows, String line)
    {
        String[] rowData = split(line);

        // check whether more columns were found
        if (rowData.length > rows.size())
        {
            // add columns up to the number found,
            // padded for the previously scanned lines
            padColumns(rows, rowData.length);
        }
        else if (rowData.length < rows.size())
        {
            String[] lineData = rowData;
            rowData = new String[rows.size()];
            // The short line is copied into a full-width array, so each column receives exactly
            // one value.
            System.arraycopy(lineData, 0, rowData, 0, lineData.length);
            // pad the rest with the pad value
            String padValue = getPadValue();
            for (int i = lineData.length; i < rowData.length; i++)
                rowData[i] = padValue;
        }

        // copy the cells of this line in the columns they belong to.
        for (int i = 0; i < rowData.length; i++)
        {
            List row = (List) rows.get(i);
            row.add(rowData[i]);
        }
    }

    // add columns until there are minColumns, each padded to the current length
    private void padColumns(ArrayList rows, int minColumns)
    {
        // calculate the length of one column
        // it is assumed here that all columns have equal length
        int rowLen = (rows.size() == 0) ? 0 : ((List) rows.get(0)).size();

        // Always positive here, because padColumns is called only when the line is wider than the
        // table.
        int nToBeAdded = minColumns - rows.size();
        String padValue = getPadValue();
        // create the columns
        for (int i = 0; i < nToBeAdded; i++)
        {
            List newRow = new LinkedList();
            for (int j = 0; j < rowLen; j++)
                newRow.add(padValue);
            rows.add(newRow);
        }

    }

    /**
     * Adjacent delimiters give empty cells, and a trailing delimiter gives a trailing empty cell:
     * "a,,b," splits into "a", "", "b" and "". An empty line gives one empty cell.
     */
    private String[] split(String line)
    {
        // split the line on the occurrences of the delimiter
        ArrayList chunks = new ArrayList();
        int substart = 0;

        for (int subend = line.indexOf(delimiter);
                subend != -1;
                subend = line.indexOf(delimiter, substart))
        {
            chunks.add(line.substring(substart, subend));
            substart = subend + 1;
        }
        // make sure to include the last chunk
        chunks.add(line.substring(substart, line.length()));

        return (String[]) chunks.toArray(new String[chunks.size()]);
    }

    // subclasses can decide which lines are skipped
    protected boolean isIgnoredLine(String line)
    {
        return false;
    }

    // subclasses can no-op this method, or can do quote-removing or similar
    // processing on the input lines
    protected String preprocessLine(String line)
    {
        return line;
    }

    // subclasses can default blank pad value to "", or to something else
    protected String getPadValue()
    {
        return "";
    }

}
