/*
 * Loads a tab-delimited spot table into two nested lookups, each keyed by field name and indexed
 * by metarow, metacol, row and col, all made zero-based by subtracting one. The nested TabReader
 * splits the file into columns, then the layout is chosen: named header columns, a fixed
 * five-column layout, or a fixed six-column layout with a leading field column. The chosen column
 * positions are kept in instance fields that the parsing loop reads. fieldRows ends with the ID
 * string at each position and idMap with the list of extra column values. A second constructor
 * fills both maps from parallel SpotIndex arrays instead.
 */
package com.ixbenia.grid.gal;

import com.ixbenia.grid.Grid;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataTable
{
    /**
     * Field name to nested lists [metarow][metacol][row][col] holding the ID string; gaps in the
     * innermost list hold "".
     */
    private Map fieldRows;

    /**
     * Same nesting as fieldRows, but each position holds a List of extra column values in
     * dataColumns order; gaps hold empty lists.
     */
    private Map idMap;

    /**
     * Names of the extra columns from a header row; it stays empty for headerless files even when
     * extra columns exist.
     */
    private List columnNames;

    public static final String FIELD_HEADER = "Field";

    public static final String METAROW_HEADER = "Metarow";

    public static final String METACOL_HEADER = "Metacol";

    public static final String ROW_HEADER = "Row";

    public static final String COL_HEADER = "Col";

    public static final String ID_HEADER = "ID";

    /**
     * Column positions set by readHeader or a fixed layout; a fieldIndex of -1 means every row
     * uses the field "".
     */
    private int fieldIndex;

    private int metarowIndex;

    private int metacolIndex;

    private int rowIndex;

    private int colIndex;

    private int idIndex;

    /**
     * Positions of the extra columns, parallel to columnNames when a header is present.
     */
    private int[] dataColumns;

    public MetadataTable(File file) throws IOException
    {
        this(new LineNumberReader(new FileReader(file)));
    }

    public MetadataTable(Reader reader) throws IOException
    {
        this(new LineNumberReader(reader));
    }

    /**
     * Entry i of each SpotIndex array and of fieldsValues describes one spot, and idsValues[j][i]
     * is extra column j for that spot; positions are one-based like the file values. A null
     * columns or idsValues gives no names or empty value lists.
     */
    public MetadataTable(Grid.SpotIndex index, String[] fieldsValues,
            String[] columns, String[][] idsValues)
    {
        fieldRows = new HashMap();
        idMap = new HashMap();

        if (columns != null)
            columnNames = new ArrayList(Arrays.asList(columns));
        else
            columnNames = new ArrayList();

        for (int i = 0; i < fieldsValues.length; i++)
        {
            String field = index.fieldNames[i];
            int metarow = index.metaRows[i];
            int metacol = index.metaCols[i];
            int row = index.rows[i];
            int col = index.cols[i];

            putFieldValue(field, metarow - 1, metacol - 1, row - 1, col - 1,
                    fieldsValues[i]);
            List idValues = new ArrayList(idsValues != null ? idsValues.length
                    : 0);
            if (idsValues != null)
            {
                idValues = new ArrayList(idsValues.length);
                for (int j = 0; j < idsValues.length; j++)
                    idValues.add(idsValues[j][i]);
            }
            putIdValue(field, metarow - 1, metacol - 1, row - 1, col - 1,
                    idValues);
        }
    }

    /**
     * Parses the whole table and closes the reader even when parsing fails.
     */
    public MetadataTable(LineNumberReader reader) throws IOException
    {
        try
        {
            fieldRows = new HashMap();
            idMap = new HashMap();
            columnNames = new ArrayList();
            TabReader tab = new TabReader(reader);
            String[][] cells = tab.cells;

            if (cells.length < 5)
                throw new IOException("too few columns in gene id file");

            if (cells[0].length == 0)
                throw new IOException("GeneID file has no entries");

            boolean header;
            // A second cell that is not made only of digits, such as "Metarow", "" or "-1", marks
            // the first kept line as a header row.
            if (!isNumeric(cells[1][0]))
                header = true;
            else
                header = false;

            // Without a header, an all-digit first column or exactly five columns selects the
            // five-column layout; for example a first column "A", "B" with six columns selects the
            // six-column layout with field first.
            if (header)
                readHeader(cells);
            else if (allNumeric(cells[0]) || cells.length <= 5)
                useFiveColumnHeader(cells.length);
            else
                useSixColumnHeader(cells.length);

            // Skips the header row when there is one; each remaining i is one kept line.
            for (int i = header ? 1 : 0; i < cells[0].length; i++)
            {
                try
                {
                    String field = "";
                    if (fieldIndex == -1)
                        field = "";
                    else
                        field = cells[fieldIndex][i];
                    int metarow = Integer.parseInt(cells[metarowIndex][i]);
                    int metacol = Integer.parseInt(cells[metacolIndex][i]);
                    int row = Integer.parseInt(cells[rowIndex][i]);
                    int col = Integer.parseInt(cells[colIndex][i]);
                    String id = cells[idIndex][i];
                    List idValues = new ArrayList(dataColumns.length);
                    for (int j = 0; j < dataColumns.length; j++)
                        idValues.add(cells[dataColumns[j]][i]);

                    // A repeated position overwrites the earlier entry in both maps.
                    putFieldValue(field, metarow - 1, metacol - 1, row - 1,
                            col - 1, id);
                    putIdValue(field, metarow - 1, metacol - 1, row - 1,
                            col - 1, idValues);
                }
                catch (NumberFormatException e)
                {
                    // tab.lineNumbers maps kept lines back to physical line numbers, since blank
                    // and % lines were dropped.
                    throw new IOException("Error on line "
                            + tab.lineNumbers[i]);
                }
            }
        }
        finally
        {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Returns the stored map itself, so changes made by the caller affect this table.
     */
    public Map getFieldRows()
    {
        return fieldRows;
    }

    public Map getIdMap()
    {
        return idMap;
    }

    public List getColumnNames()
    {
        return columnNames;
    }

    /**
     * Matches each first-row name case-insensitively; unmatched names become extra columns in file
     * order. Field may be absent, but the other five are required, and a repeated name keeps its
     * last position.
     */
    private void readHeader(String[][] cells) throws IOException
    {
        fieldIndex = -1;
        metarowIndex = -1;
        metacolIndex = -1;
        rowIndex = -1;
        colIndex = -1;
        idIndex = -1;

        int[] dataCols = new int[cells.length];
        for (int i = 0; i < cells.length; i++)
        {
            String header = cells[i][0];

            if (FIELD_HEADER.equalsIgnoreCase(header))
                fieldIndex = i;
            else if (METAROW_HEADER.equalsIgnoreCase(header))
                metarowIndex = i;
            else if (METACOL_HEADER.equalsIgnoreCase(header))
                metacolIndex = i;
            else if (ROW_HEADER.equalsIgnoreCase(header))
                rowIndex = i;
            else if (COL_HEADER.equalsIgnoreCase(header))
                colIndex = i;
            else if (ID_HEADER.equalsIgnoreCase(header))
                idIndex = i;
            else
            {
                // dataCols has one slot per column, so it cannot overflow even if every column
                // lands here.
                dataCols[columnNames.size()] = i;
                columnNames.add(header);
            }
        }

        if (metarowIndex == -1)
            throw new IOException("No header entry \"Metarow\"");
        if (metacolIndex == -1)
            throw new IOException("No header entry \"Metacol\"");
        if (rowIndex == -1)
            throw new IOException("No header entry \"Row\"");
        if (colIndex == -1)
            throw new IOException("No header entry \"Col\"");
        if (idIndex == -1)
            throw new IOException("No header entry \"ID\"");

        // Trims dataCols to the number of extra columns found.
        dataColumns = new int[columnNames.size()];

        System.arraycopy(dataCols, 0, dataColumns, 0, dataColumns.length);
    }

    /**
     * Layout Field, Metarow, Metacol, Row, Col, ID, with extras from column 6; it is only chosen
     * with more than five columns, so the array size is never negative.
     */
    private void useSixColumnHeader(int numCols)
    {
        fieldIndex = 0;
        metarowIndex = 1;
        metacolIndex = 2;
        rowIndex = 3;
        colIndex = 4;
        idIndex = 5;

        dataColumns = new int[numCols - 6];
        for (int i = 0; i < dataColumns.length; i++)
            dataColumns[i] = 6 + i;
    }

    /**
     * Layout Metarow, Metacol, Row, Col, ID with no field column; for example, seven columns give
     * dataColumns {5, 6}.
     */
    private void useFiveColumnHeader(int numCols)
    {
        fieldIndex = -1;
        metarowIndex = 0;
        metacolIndex = 1;
        rowIndex = 2;
        colIndex = 3;
        idIndex = 4;

        dataColumns = new int[numCols - 5];
        for (int i = 0; i < dataColumns.length; i++)
            dataColumns[i] = 5 + i;
    }

    /**
     * True only for a non-empty string of digits; a sign, space or decimal point makes it false.
     */
    private static boolean isNumeric(String s)
    {
        if (s.length() == 0)
            return false;

        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)))
                return false;

        return true;
    }

    /**
     * True for an empty array; otherwise every entry must pass isNumeric.
     */
    private static boolean allNumeric(String[] s)
    {
        for (int i = 0; i < s.length; i++)
            if (!isNumeric(s[i]))
                return false;

        return true;
    }

    /**
     * Walks or creates the nested lists down to [metarow][metacol][row], pads the innermost list
     * with "" so that index col exists, then stores value there.
     */
    private void putFieldValue(String field, int metarow, int metacol, int row,
            int col, String value)
    {
        List rowList = (List) fieldRows.get(field);
        if (rowList == null)
        {
            rowList = new ArrayList();
            fieldRows.put(field, rowList);
        }
        ensureSize(rowList, metarow);

        List colList = getChild(rowList, metarow);
        ensureSize(colList, metacol);

        List subRowList = getChild(colList, metacol);
        ensureSize(subRowList, row);

        List subColList = getChild(subRowList, row);
        padWithBlanks(subColList, col);

        subColList.set(col, value);
    }

    /**
     * Same walk as putFieldValue, but the innermost list is padded with empty lists before value
     * replaces the one at col.
     */
    private void putIdValue(String field, int metarow, int metacol, int row,
            int col, List value)
    {
        List rowList = (List) idMap.get(field);
        if (rowList == null)
        {
            rowList = new ArrayList();
            idMap.put(field, rowList);
        }
        ensureSize(rowList, metarow);

        List colList = getChild(rowList, metarow);
        ensureSize(colList, metacol);

        List subRowList = getChild(colList, metacol);
        ensureSize(subRowList, row);

        List subColList = getChild(subRowList, row);
        ensureSize(subColList, col);

        subColList.set(col, value);
    }

    public static List getChild(List parent, int i)
    {
        return (List) parent.get(i);
    }

    /**
     * Grows list to at least size + 1 entries with new empty lists, so index size is valid; an
     * empty list with size 2 gets three lists.
     */
    public static void ensureSize(List list, int size)
    {
        while (list.size() <= size)
            list.add(new ArrayList());
    }

    /**
     * Like ensureSize, but pads with "" strings.
     */
    public static void padWithBlanks(List list, int size)
    {
        while (list.size() <= size)
            list.add("");
    }

    /**
     * Tab-delimited reader that drops % comment lines and whitespace-only lines.
     */
    private static class TabReader extends DelimitedTable
    {
        private TabReader(LineNumberReader lineReader) throws IOException
        {
            super(lineReader, '\t');
        }

        @Override
        protected boolean isIgnoredLine(String line)
        {
            // ignore the line if it has only whitespace
            for (int i = 0; i < line.length(); i++)
            {
                // isSpaceChar accepts non-breaking spaces that isWhitespace rejects, and
                // isWhitespace accepts tabs that isSpaceChar rejects.
                if (!Character.isSpaceChar(line.charAt(i))
                        && !Character.isWhitespace(line.charAt(i)))
                    return false;
            }
            // An empty line, including a blanked comment line, also counts as ignored.
            return true;
        }

        @Override
        protected String preprocessLine(String line)
        {
            // a line starting with % is a comment; blank it so it is ignored
            if (line.length() > 0 && line.charAt(0) == '%')
                return "";

            // otherwise keep the line as is
            return line;
        }

    }
}
