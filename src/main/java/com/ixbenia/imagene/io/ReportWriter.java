/*
 * Exports a Snapshot of spot measurements as tab-separated text reports. The static entry points
 * choose between one combined report, with every image as a column, and one report per image, and
 * between the full report and a filtered one. Each case builds a ReportWriter instance that holds
 * a working Grid, the per-image measure sets and an open PrintWriter. A report has a header block
 * with image, field, segmentation and flagging settings, then a Raw Data block with one row per
 * spot, then an End of File line. Begin and End lines nest through a stack and a depth counter,
 * which also sets each line's tab indent, so every beginSection needs a matching endSection.
 */
package com.ixbenia.imagene.io;

import com.ixbenia.swing.ObservableListModel;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.spot.SpotQualityFlags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Stack;

/**
 * ReportWriter writes snapshots in the expected format for file exporting
 **/

public class ReportWriter {

    /**
     * The application version and sub-version joined by a dot, read once when the class loads.
     */
    public static final String VERSION = com.ixbenia.imagene.ImageneApp.getVersion() + "." + com.ixbenia.imagene.ImageneApp.getSubVersion();

    /**
     * Writes the unfiltered report (filtered false) into the destination directory.
     */
    public static void exportFile(Snapshot snapshot, File destination, boolean perImage)
            throws IOException {
        exportFiles(snapshot, destination, false, perImage);
    }

    /**
     * Same as exportFile but with filtered true. Rows are then limited by the "Selected spot"
     * flag, and in file-per-field mode only fields accepted by matchesFilter get a file.
     */
    public static void exportPerFile(Snapshot snapshot, File destination, boolean perImage)
            throws IOException {
        exportFiles(snapshot, destination, true, perImage);
    }

    private static void exportFiles(Snapshot snapshot, File destination, boolean filtered, boolean perImage)
            throws IOException {

        // Per image, each report holds a single value column and is named after its image with a
        // txt extension. Otherwise one "rawdata.txt" holds every image as a column.
        if (perImage) {
            File[] dests = new File[snapshot.getImageCount()];
            for (int i = 0; i < snapshot.getImageCount(); i++) {
                dests[i] =
                        new File(destination, com.ixbenia.imagene.DataFileChooser.replaceExtension(snapshot.images[i].name, "txt"));
                exportImage(snapshot, i, dests[i], filtered);
            }
        } else {
            exportAllColumns(snapshot, new File(destination, "rawdata.txt"), filtered);
        }
    }

    private static void exportAllColumns(Snapshot snapshot, File destination, boolean filtered)
            throws IOException {

        // Identity map from 0 to n-1, so every image becomes a column in image order.
        int[] columns = new int[snapshot.images.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = i;
        }

        ReportWriter writer = new ReportWriter(snapshot, columns);
        writer.write(destination, filtered);
    }

    private static void exportImage(Snapshot snapshot, int column, File destination, boolean outliersAbs)
            throws IOException {
        ReportWriter writer = new ReportWriter(snapshot, column);
        writer.write(destination, outliersAbs);
    }

    /**
     * Maps each shown measure to its position in the full names array of the first measure set, so
     * spotValues reads values in the shown order. The scan starts at the shown index because shown
     * names are taken to be a subsequence of names. It compares by reference, so each shown name
     * must be the same String object as its entry in names, or the loop runs past the end and
     * throws. Example: names [A,B,C,D] and shown [B,D] give map [1,3].
     */
    private static int[] computeColumnMap(Snapshot snapshot) {
        int[] map = new int[snapshot.measures[0].namesShown.length];
        for (int i = 0; i < snapshot.measures[0].namesShown.length; i++) {
            int candidate = i;
            while (snapshot.measures[0].names[candidate] != snapshot.measures[0].namesShown[i]) {
                candidate++;
            }

            map[i] = candidate;
        }

        return map;
    }

    /**
     * Grid built from the snapshot's grid, with its positions set to NaN by fillNaN. It supplies
     * spot indices, field names, annotations and cell counts.
     */
    private Grid grid;
    /**
     * Parallel arrays indexed by spot number: field name, meta row, meta column, row and column.
     */
    private Grid.SpotIndex spotIndex;

    /**
     * Annotation values indexed [annotation][spot], read in the constructor; null or empty means
     * the rows carry no annotation values.
     */
    private String[][] annotations;


    //////// Fields
    private Snapshot.ParameterSet settings;

    private ReportWriter(Snapshot snapshot, int column) {
        this(snapshot, new int[]{column});
    }

    /**
     * Builds one ExportColumn per requested image index. A single column gets no suffix. With
     * several columns, each label gets a space and the one-based image index, so image index 2 is
     * labelled "Image File 3".
     */
    private ReportWriter(Snapshot snapshot, int[] columns) {
        this.columns = new ExportColumn[columns.length];
        for (int i = 0; i < columns.length; i++) {
            int column = columns[i];
            String suffix = columns.length == 1 ? "" : (" " + (column + 1));
            this.columns[i] = new ExportColumn(snapshot.images[column],
                    snapshot.measures[column],
                    suffix);
        }
        // A GridException from building the grid or reading its annotations is rethrown as a
        // RuntimeException, so callers see it unchecked.
        try {
            grid = new Grid(snapshot.grid);

            spotIndex = grid.getSpotIndex();
            annotations = grid.getAnnotations();
        }
        catch (com.ixbenia.grid.GridException e) {
            throw new RuntimeException(e);
        }
        // Must come after the grid is built above, since fillNaN works on that grid.
        fillNaN();

        // The config in settings.settings drives the header content and the file-per-field split
        // in write.
        settings = snapshot.parameters;
        // When the snapshot is reified, only spot indices 0 to 9 are considered for rows.
        firstTenOnly = snapshot.reified;

        // The map is built from the first measure set only and is then used for every column.
        columnOrder = computeColumnMap(snapshot);

    }

    /**
     * Reads the X and Y arrays, fills them with NaN and writes them back, so every spot position
     * in this grid is NaN.
     */
    private void fillNaN() {
        /* set NaN for X & Y in grid. */
        double[] xs = grid.getXs();
        double[] ys = grid.getYs();

        Arrays.fill(xs, Double.NaN);
        Arrays.fill(ys, Double.NaN);

        grid.setPositionsAll(xs, ys);
    }

    /**
     * The writer field is reassigned for each output file; the report methods write to it and
     * close it when a report finishes.
     */
    private void write(File destination, boolean outliersAbs)
            throws IOException {

        // With file-per-field there is one file per meta grid. The name is split at its last dot,
        // so "rawdata.txt" with field "A" gives "rawdataA.txt" in the same directory. The name
        // must contain a dot, or substring(-1) throws.
        if (settings.settings.isFilePerField()) {

            String filename = destination.getName();
            int extensionLoc = filename.lastIndexOf('.');
            String ext = filename.substring(extensionLoc);
            String prefix = filename.substring(0, extensionLoc);
            for (int i = 0; i < grid.getMetaGrids().size(); i++) {
                String subgridName = grid.getMetaGrid(i).getName();

                // In filtered mode, a field that matchesFilter rejects gets no file.
                if (shouldWrite(subgridName, outliersAbs)) {
                    File subgridFile = new File(destination.getParent(), prefix + subgridName + ext);
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(subgridFile)));

                    writeBody(i, outliersAbs);
                }
            }

        } else {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(destination)));
            // -1 means all fields go into one file.
            writeBody(-1, outliersAbs);
        }
    }

    /**
     * outliersAbs carries the filtered flag from the export methods; true selects the filtered
     * report.
     */
    private void writeBody(int subGrid, boolean outliersAbs) {
        if (outliersAbs) {
            writeFilteredReport(subGrid);
        } else {
            writeReport(subGrid);
        }
    }

    private void writeReport(int subGrid) {
        writeHeader(subGrid);

        beginSection("Raw Data");
        writeSpotRows(subGrid);
        endSection();

        // Written after the outermost section closes, so depth is back to zero and the line has no
        // indent.
        writeLine("End of File");

        writer.close();
    }

    /**
     * Opens a Header section that stays open until the end of this method, so the inner sections
     * sit one level deeper. Writes one block of image lines per column, then field dimensions and
     * segmentation parameters. The Alerts and Quality Flags sections follow only when quality
     * flags are calculated.
     */
    private void writeHeader(int subGrid) {
        beginSection("Header");

        writeLine("version\t" + VERSION);
        // The current date and time at writing, in Date.toString form.
        writeLine("Date\t" + new java.util.Date());


        /* export image data */
        for (int i = 0; i < columns.length; i++) {
            writeLine(columns[i].suffixed("Image File") + "\t" + columns[i].entry.path + columns[i].entry.getFileName());
            writeLine(columns[i].suffixed("Page") + "\t" + columns[i].entry.channel);
            // A null channel name is written as an empty value rather than "null".
            writeLine(columns[i].suffixed("Page Name") + "\t" + (columns[i].entry.channelName == null ? "" : columns[i].entry.channelName));
            writeLine(columns[i].suffixed("Inverted") + "\t" + columns[i].entry.inverted);
        }

        /* export dimension data */
        beginSection("Field Dimensions");
        writeLine("Field\tMetarows\tMetacols\tRows\tCols");

        // A negative subGrid lists every field; otherwise only the field being written is listed.
        if (subGrid < 0) {
            for (int i = 0; i < grid.getMetaGrids().size(); i++) {
                StaggeredGrid m = grid.getMetaGrid(i);
                writeLine(m.getName() + "\t" + m.metaRows + "\t" + m.metaCols + "\t" + m.rows + "\t" + m.cols);
            }
        } else {
            StaggeredGrid m = grid.getMetaGrid(subGrid);
            writeLine(m.getName() + "\t" + m.metaRows + "\t" + m.metaCols + "\t" + m.rows + "\t" + m.cols);
        }
        endSection();

        /* export settings */
        beginSection("Measurement parameters");

        ImageConfig config = settings.settings;

        // Auto segmentation writes a fixed 0.0 for the four signal and background limits. Only the
        // buffer and width come from the config in both branches.
        if (config.isAutoSegmentation()) {
            writeLine("Segmentation Method\t" + "auto");
            writeLine("Signal Low\t" + "0.0");
            writeLine("Signal High\t" + "0.0");
            writeLine("Background Low\t" + "0.0");
            writeLine("Background High\t" + "0.0");
            writeLine("Background Buffer\t" + config.getBackgroundBuffer());
            writeLine("Background Width\t" + config.getBackgroundWidth());
        } else {
            writeLine("Segmentation Method\t" + "fixed circle");
            writeLine("Signal Low\t" + config.getSignalLow());
            writeLine("Signal High\t" + config.getSignalHigh());
            writeLine("Background Low\t" + config.getBackgroundLow());
            writeLine("Background High\t" + config.getBackgroundHigh());
            writeLine("Background Buffer\t" + config.getBackgroundBuffer());
            writeLine("Background Width\t" + config.getBackgroundWidth());
        }
        endSection();

        /* Controls */
        if (config.isCalcQualityFlags()) {
            beginSection("Alerts");
            writeControlTable();
            endSection();

            /* Flags */
            beginSection("Quality Flags");
            writeFlagSettings();
            endSection();
        }

        endSection();
    }

    /**
     * Unfiltered reports write every field; filtered reports write only fields that matchesFilter
     * accepts.
     */
    private boolean shouldWrite(String subgridName, boolean outliersAbs) {
        return !outliersAbs || matchesFilter(subgridName);
    }

    /**
     * True if some spot of the named field has a positive value in flag row 11 of the first
     * column's measure set. That row is read only when there are more than 11 flag rows; with
     * fewer, no field matches.
     */
    private boolean matchesFilter(String subgridName) {
        for (int i = 0; i < spotIndex.rows.length; i++) {
            if (subgridName.equals(spotIndex.fieldNames[i]) && 11 < columns[0].config.flags.length) {
                if (columns[0].config.flags[11][i] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When a single field is requested and fails matchesFilter, the method returns before writing
     * anything.
     */
    private void writeFilteredReport(int subgrid) {

        if (subgrid >= 0) {
            if (!matchesFilter(grid.getMetaGrid(subgrid).getName())) {
                return;
            }
        }

        writeHeader(subgrid);

        beginSection("Raw Data");
        writeSelectedRows(subgrid);
        endSection();

        writeLine("End of File");

        writer.close();
    }

    /**
     * Rows follow spot index order. The ten-spot limit applies to spot indices before the field
     * test, so a field whose spots all lie past index 9 gets a header and no rows.
     */
    private void writeSpotRows(int subGrid) {
        writeSpotHeader();

        int spotCount = spotIndex.rows.length;

        /* write body */
        if (subGrid < 0) {
            int writeSet = firstTenOnly ? Math.min(spotCount, 10) : spotCount;
            for (int i = 0; i < writeSet; i++) {
                writeSpotRow(i);
            }
        } else {
            String subGridName = grid.getMetaGrid(subGrid).getName();
            int writeSet = firstTenOnly ? Math.min(spotCount, 10) : spotCount;

            for (int i = 0; i < writeSet; i++) {
                if (subGridName.equals(spotIndex.fieldNames[i])) {
                    writeSpotRow(i);
                }
            }
        }
    }


    /**
     * Fixed location columns come first, then the annotation part, then "Flag", then one header
     * per shown measure and column, in the order spotValues writes them.
     */
    private String spotHeader(String annotations) {
        return "Field\tMeta Row\tMeta Column\tRow\tColumn\tGene ID" + annotations + "\tFlag" + columnHeaders(columns[0].config.namesShown);
    }

    /**
     * Uses the grid's annotation names when it has any. If there are none but annotation values
     * exist, it uses "Annotation 1", "Annotation 2" and so on, one per annotation array. With
     * neither, it returns an empty string. Each non-empty result starts with a tab.
     */
    private String annotationHeader() {
        String[] annotationNames = grid.getAnnotationNames();
        if (annotationNames == null || annotationNames.length == 0) {
            try {
                String[][] annotations = grid.getAnnotations();
                if (annotations == null || annotations.length == 0) {
                    annotationNames = null;
                } else {
                    annotationNames = new String[annotations.length];
                    for (int i = 0; i < annotations.length; i++) {
                        annotationNames[i] = "Annotation " + (i + 1);
                    }
                    return "\t" + joinTabs(annotationNames);

                }
            }
            catch (GridException e) {
                throw new RuntimeException(e);
            }
        } else {
            return "\t" + joinTabs(annotationNames);
        }

        return "";
    }

    private void writeSpotHeader() {
        String annotationHeader = annotationHeader();
        // Flag headers come from the first column's flagNames, repeated per column with suffixes,
        // in the order spotFlags writes them.
        String result = spotHeader(annotationHeader) + columnHeaders(columns[0].config.flagNames);
        writeLine(result);
    }

    /**
     * A row is written only when the "Selected spot" flag row exists and its value for the spot in
     * the first column is positive. When that flag is missing, the header is written with no rows.
     */
    private void writeSelectedRows(int subGrid) {
        int selectedIndex = findSelectedSpotIndex();

        writeSpotHeader();

        /* write body */
        if (firstTenOnly) {

            // With the ten-spot limit, the field filter is not applied; only the first ten spot
            // indices are tested.
            for (int i = 0; i < 10 && i < spotIndex.rows.length; i++) {
                // Exports only selected rows
                if (selectedIndex != -1 && columns[0].config.flags[selectedIndex][i] > 0) {
                    writeSpotRow(i);
                }
            }
        } else {
            if (subGrid < 0) {

                for (int i = 0; i < spotIndex.rows.length; i++) {
                    if (selectedIndex != -1 && columns[0].config.flags[selectedIndex][i] > 0) {
                        writeSpotRow(i);
                    }
                }
            } else {
                String subGridName = grid.getMetaGrid(subGrid).getName();
                for (int i = 0; i < spotIndex.rows.length; i++) {
                    if (subGridName.equals(spotIndex.fieldNames[i])) {
                        if (selectedIndex != -1 && columns[0].config.flags[selectedIndex][i] > 0) {
                            writeSpotRow(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins with tabs and adds no leading or trailing tab; an empty array gives an empty string.
     */
    private static String joinTabs(String[] strings) {
        StringBuffer result = new StringBuffer();

        if (strings.length > 0) {
            result.append(strings[0]);
        }

        for (int i = 1; i < strings.length; i++) {
            result.append('\t').
                    append(strings[i]);
        }

        return result.toString();
    }


    /**
     * Loops over names on the outside and columns on the inside, each entry with a leading tab.
     * Names [Mean, Area] with suffixes " 1" and " 2" give "\tMean 1\tMean 2\tArea 1\tArea 2".
     */
    private String columnHeaders(String[] propertyNames) {
        StringBuffer headers = new StringBuffer();

        for (int i = 0; i < propertyNames.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                headers.append('\t').
                        append(propertyNames[i]).
                        append(columns[j].suffix);
            }

        }
        return headers.toString();
    }


    /**
     * Builds one tab-separated row: location, the value of getAnnotationName, the spot's
     * annotation values, the last decimal digit of its cell count, then measure values and flags.
     */
    private void writeSpotRow(int spot) {
        String annotations;
        if (this.annotations == null || this.annotations.length == 0) {
            annotations = "";
        } else {
            String[] annotationsValues = new String[this.annotations.length];
            for (int i = 0; i < this.annotations.length; i++) {
                annotationsValues[i] = this.annotations[i][spot];
            }
            annotations = "\t" + joinTabs(annotationsValues);
        }

        // The % 10 keeps only the last digit, so a cell count of 37 writes 7.
        writeLine("" + spotIndex.fieldNames[spot] + '\t' +
                spotIndex.metaRows[spot] + '\t' +
                spotIndex.metaCols[spot] + '\t' +
                spotIndex.rows[spot] + '\t' +
                spotIndex.cols[spot] + '\t' +
                grid.getAnnotationName(spot) +
                annotations +
                '\t' +
                grid.getCellCount(spot) % 10 +
                spotValues(spot) +
                spotFlags(spot));
    }

    /* write the control table */
    private void writeControlTable() {
        // Twelve headers: threshold, tested, percentage and failed for the minimum and the
        // maximum, then threshold, tested and failed for CV, matching what writeControlRow
        // appends.
        writeLine("Control Type\tMinimum threshold\tIf tested\tPercentage allowed\tIf failed" +
                "\tMaximum threshold\tIf tested\tPercentage allowed\tIf failed" +
                "\tCV threshold\tIf tested\tIf failed");

        // Writes one block of category rows per image column.
        for (int i = 0; i < columns.length; i++) {
            writeControlRow(i);
        }
    }

    private void writeControlRow(int column) {
        // Gets settings
        ObservableListModel spotCategories = settings.settings.getSpotCategories();
        String[] controlNames = spotCategories.getNames();

        // Generates control flags table
        Snapshot.MeasureSet set = columns[column].config;

        // The result is read below as [category][0], [1] and [2] in the minimum, maximum and CV
        // "If failed" columns.
        boolean[][] flagControl = SpotQualityFlags.computeControlFlags(set.flagNames,
                set.flags,
                set.names,
                set.values,
                spotCategories);

        // Row labels get the column suffix, so with several images each category appears once per
        // image.
        for (int i = 0; i < controlNames.length; i++) {
            writeLine(columns[column].suffixed(controlNames[i])
                    + '\t' + spotCategories.getItemAt(i).getMinThreshold()
                    + '\t' + spotCategories.getItemAt(i).isMinTested()
                    + '\t' + spotCategories.getItemAt(i).getMinPercentage() + '%'
                    + '\t' + flagControl[i][0]

                    + '\t' + spotCategories.getItemAt(i).getMaxThreshold()
                    + '\t' + spotCategories.getItemAt(i).isMaxTested()
                    + '\t' + spotCategories.getItemAt(i).getMaxPercentage() + '%' + '\t'
                    + flagControl[i][1]

                    + '\t' + spotCategories.getItemAt(i).getCvThreshold()
                    + '\t' + spotCategories.getItemAt(i).isCvTested()
                    + '\t' + flagControl[i][2]);
        }
    }

    /* write flag settings */
    private void writeFlagSettings() {
        // Runs inside Quality Flags. Flagging Settings closes before the Flagged spots section,
        // which sits beside it at the same level.
        ImageConfig config = settings.settings;
        beginSection("Flagging Settings");

        writeLine("Empty Spots\t" + config.isEmptyFlag() + "\tThreshold:\t" + config.getEmptyThreshold());
        writeLine("Poor Spots\t" + config.isPoorFlagEnabled());

        if (config.isPoorFlagEnabled()) {
            beginSection("Poor Spots Parameters");

            writeLine("Background contamination flag\t" + config.isBackgroundFlag() + "\tThreshold:\t" + config.getBackgroundThreshold());
            writeLine("Background tested against subgrid data only\t" + !config.isWholeImageTest());
            // Written true when either the signal flag or the connect flag is set.
            writeLine("Signal contamination flag\t" + (config.isSignalFlag() || config.isConnectFlag()) + "\tThreshold:\t" + config.getSignalThreshold());
            writeLine("Signal contamination test connected to background contamination threshold\t" + config.isConnectFlag());
            writeLine("Ignored percentage flag\t" + config.isIgnoredFlag() + "\tThreshold:\t" + config.getIgnoredThreshold());
            writeLine("Open perimeter flag\t" + config.isOpenPerimeterFlag() + "\tThreshold:\t" + config.getPerimeterThreshold());
            writeLine("Shape regularity flag\t" + config.isRegularityFlag() + "\tThreshold:\t" + config.getRegularityThreshold());
            writeLine("Area To Perimeter Ratio flag\t" + config.isPerimeterToAreaFlag() + "\tThreshold:\t" + config.getPerimeterToAreaThreshold());
            writeLine("Offset flag\t" + config.isOffsetFlag() + "\tThreshold:\t" + config.getOffsetThreshold());
            writeLine("Saturation flag\t" + config.isSaturationFlag() + "\t\t");
            endSection();
        }
        writeLine("Negative Spots\t" + config.isNegativeFlag());

        endSection();

        // writes spots counts

        int[] spotsCounts = Snapshot.getLastDigitHistogram(grid);

        // Counts come from Snapshot.getLastDigitHistogram. Bins 2, 3 and 4 are written as the
        // empty, poor and negative counts, and bins 1, 5, 6 and 7 are summed as manually flagged.
        beginSection("Flagged spots");
        writeLine("# of Empty Spots: " + spotsCounts[2]);
        writeLine("# of Poor Spots: " + spotsCounts[3]);
        writeLine("# of Negative Spots: " + spotsCounts[4]);
        writeLine("# of Manually Flagged Spots: " + (spotsCounts[1] + spotsCounts[5] + spotsCounts[6] + spotsCounts[7]));
        endSection();

        // Blank line, written while still inside Header and Quality Flags, so it carries their two
        // tabs.
        writeLine("");
    }

    /**
     * Values follow columnOrder, with the measure on the outside and the image column on the
     * inside, as in columnHeaders. Each value is cut to four decimals toward zero: 1.234567
     * becomes 12345.67, then 12345, then 1.2345, and -1.23456 becomes -1.2345.
     */
    private String spotValues(int spot) {
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < columnOrder.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                values.append('\t').append("" + (long) (columns[j].config.values[columnOrder[i]][spot] * 10000) / 10000d);
            }
        }

        return values.toString();
    }

    /**
     * Flag row 0 is written as a category name: a value k above zero names spot category k-1, and
     * zero leaves the cell empty. Rows from 1 on are written as plain numbers, one per column. The
     * flag row count of the first column sets the loop for all columns.
     */
    private String spotFlags(int spot) {
        StringBuffer activeFlags = new StringBuffer();

        // Writes selected categories before other flags
        if (columns[0].config.flags.length > 0) {
            for (int i = 0; i < columns.length; i++) {
                activeFlags.append('\t');
                int flagValue = columns[i].config.flags[0][spot];
                if (flagValue > 0) activeFlags.append(settings.settings.getSpotCategories().getNameAt(flagValue - 1));

            }
        }

        // Writes the remaining flags
        for (int i = 1; i < columns[0].config.flags.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                activeFlags.append('\t').append(columns[j].config.flags[i][spot]);
            }
        }

        return activeFlags.toString();
    }

    ///////// Writer commands
    private PrintWriter writer;
    /**
     * The current nesting level, used as the number of leading tabs.
     */
    private int depth = 0;
    /**
     * Depth must not exceed this string's length, or substring throws.
     */
    private String indentUnit = "\t\t\t\t\t\t\t\t\t\t\t\t\t";

    private void writeLine(String toWrite) {
        writer.println(indentUnit.substring(0, depth) + toWrite);
    }

    /**
     * The line is written before depth grows, so a Begin line sits at its parent's indent and its
     * contents sit one tab deeper.
     */
    private void beginSection(String content) {
        writeLine("Begin " + content);
        depth++;
        sections.push(content);
    }

    /**
     * Depth drops before the line is written, so the End line lines up with its Begin line. An
     * endSection without a matching beginSection makes pop throw EmptyStackException.
     */
    private void endSection() {
        String end = (String) sections.pop();
        depth--;
        writeLine("End " + end);
    }

    /**
     * Index of "Selected spot" in the first column's flagNames, used by writeSelectedRows as the
     * row in the flags array; -1 if absent.
     */
    private int findSelectedSpotIndex() {
        int result = -1;
        for (String flagName : columns[0].config.flagNames) {
            result++;
            if ("Selected spot".equals(flagName)) {
                return result;
            }
        }
        return -1;
    }


    /**
     * Open section names, pushed by beginSection and popped by endSection for the End label.
     */
    private Stack sections = new Stack();

    /**
     * From computeColumnMap: maps a shown measure index to an index into the values arrays.
     */
    private int[] columnOrder;

    /**
     * Image columns of this report: one entry for a per-image report, or one per image for the
     * combined report.
     */
    private ExportColumn[] columns;

    /**
     * Set from snapshot.reified; limits rows to spot indices 0 to 9.
     */
    private boolean firstTenOnly;

    /**
     * Base-10 logarithm computed as ln(x)/ln(10), so 1000 gives about 3. Zero and negative inputs
     * throw ArithmeticException instead of returning NaN or negative infinity.
     */
    public static double log10(double x) throws ArithmeticException
    {
        if (x <= 0.0) throw new ArithmeticException("range exception");

        return Math.log(x) / Math.log(10.0);
    }

    /**
     * Pairs an image entry with its measure set and with the suffix added to every header and
     * label for that image.
     */
    private class ExportColumn {

        private final Snapshot.ImageEntry entry;
        private final Snapshot.MeasureSet config;
        private final String suffix;

        ExportColumn(Snapshot.ImageEntry entry, Snapshot.MeasureSet config, String suffix) {
            this.entry = entry;
            this.config = config;
            this.suffix = suffix;
        }

        /**
         * Appends the suffix, so "Page" with suffix " 2" gives "Page 2".
         */
        public String suffixed(String s) {
            return s + suffix;
        }
    }
}
