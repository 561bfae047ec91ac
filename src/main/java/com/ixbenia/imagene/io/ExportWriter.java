/*
 * Writes a Swing table's contents to a tab-separated text file, framed by named Begin/End sections
 * whose lines are indented by nesting depth. Each write opens the file and writes a header. That
 * header is a short product/date header, or, when the static normalized flag is set, an analysis
 * header followed by the normalization settings. A Raw Data section follows, and then the file is
 * closed. The static flags normalized, limitRows and editionName are read by every instance, so
 * their setters must be called before a write. The writer, indent depth and section stack are
 * per-instance state shared by all helpers; the static entry points create a fresh instance per
 * file.
 */
package com.ixbenia.imagene.io;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.spot.Snapshot.ParameterSet;
import com.ixbenia.imagene.ui.ImageneGui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Stack;

import javax.swing.JTable;

public class ExportWriter
	{

	JTable table;
	/**
	 * Set when a file is opened; writeLine prints through it, so it must be non-null before any
	 * section is written.
	 */
	PrintWriter writer;

	/**
	 * Current nesting depth; writeLine takes this many tabs from indentPadding, so nesting deeper
	 * than the padding's length makes substring throw.
	 */
	private int indent = 0;
	private String indentPadding = "\t\t\t\t\t\t\t\t\t\t\t\t\t";
	/**
	 * Names of the open sections, innermost on top; endSection pops it to label the matching End
	 * line.
	 */
	private Stack sections = new Stack();
	/**
	 * Static, so the setting applies to every later export until changed.
	 */
	private static boolean normalized = false;
	private static boolean limitRows = false;
	/**
	 * When non-null, the analysis header gains an Edition line.
	 */
	private static String editionName = null;

	public ExportWriter( JTable table)
		{
		this.table = table;
		}

	public static void writeTable( JTable table, File file) throws IOException
		{
		new ExportWriter( table).writeFile( file);
		}

	public static void writeAnalysisTable( JTable table, File file, DataSession analysis, Snapshot snapshot)
			throws IOException
		{
		new ExportWriter( table).writeAnalysisFile( file, analysis, snapshot);
		}

	/**
	 * write the table to the specified file
	 *
	 * @param file
	 *            the destination file
	 * @throws IOException
	 *             if unable to successfully write to the file
	 */
	private void writeFile( File file) throws IOException
		{
		System.err.println("writing to "+file.toString());

		// FileWriter truncates an existing file; if opening fails, the IOException leaves the file
		// unwritten.
		writer = new PrintWriter( new FileWriter( file)); // might throw
															// IOException

		if( ! normalized)
			writeHeader( writer);
		else {
			// The normalized layout takes its snapshot and image data from the GUI's current
			// workspace query, whereas writeAnalysisFile receives them as arguments.
			Snapshot snapshot = ImageneGui.getInstance().getWorkspace().getCurrentQuery();
			writeAnalysisDetails( writer, ImageneGui.getInstance().getWorkspace().getImageData(), snapshot);
			writeNormalization( writer, snapshot.parameters);
		} // end if

		// Raw data follows whichever header was chosen, so the table always ends the file.
		writeRawData( writer);

		// Closing flushes the PrintWriter, which records write errors instead of throwing them, so
		// only opening the file reports IOException.
		writer.close();

		} // end writeFile()

	/**
	 * write the table to the specified file
	 *
	 * @param file
	 *            the destination file
	 * @throws IOException
	 *             if unable to successfully write to the file
	 */
	private void writeAnalysisFile( File file, DataSession analysis, Snapshot snapshot) throws IOException
		{
		System.err.println("writing to "+file.toString());

		writer = new PrintWriter( new FileWriter( file)); // might throw
															// IOException

		if( ! normalized)
			writeHeader( writer);
		else {
			writeAnalysisDetails( writer, analysis.getImageData(), snapshot);
			writeNormalization( writer, snapshot.parameters);
		} // end if

		writeRawData( writer);

		writer.close();

		} // end writeAnalysisFile()

	private void writeHeader( PrintWriter writer) throws IOException
		{
		// write header
		beginSection( "Header");

		// The version is written as version.subversion after the product name, separated by a tab.
		writeLine( ImageneApp.getProductName() + "\t" + ImageneApp.getVersion()+"."+ImageneApp.getSubVersion());

		writeLine( "Date" + "\t" + new Date());

		endSection();
		} // end writeHeader()

	private void writeRawData( PrintWriter writer) throws IOException
		{
		// write the data
		beginSection( "Raw Data");

		// write header - column names
		String s = "";
		// Names are joined by tabs with no trailing tab; for example, columns A, B and C give A,
		// tab, B, tab, C.
		for( int i = 0; i < table.getColumnCount(); i++ )
			{
			s += table.getModel().getColumnName( i);
			if( i < table.getColumnCount()-1)
				s += "\t";
			} // end for
		writeLine( s);

		// write the data

		int rowCount = table.getRowCount();
		// With limitRows set, a 250-row table writes only 10 data lines.
		if( limitRows)
			rowCount = Math.min( rowCount, 10);

		for( int row = 0; row < rowCount; row++ )
			{
			s = "";
			for( int col = 0; col < table.getColumnCount(); col++ )
				{
				Object o = table.getModel().getValueAt( row, col);
				// Doubles get four decimals; Double.MAX_VALUE prints as an empty cell. A null cell
				// prints as an empty cell.
				if( o instanceof Double)
					s += NumberFormatting.formatDouble( ((Double)o).doubleValue());
				else if( o instanceof Float)
					s += NumberFormatting.formatFloatFourDecimals( ((Float)o).floatValue());
				else if( o != null)
					s += o.toString();
				if( col < table.getColumnCount()-1)
					s += "\t";
				} // end for

			writeLine( s);
			} // end for

		endSection();
		} // end writeRawData()

	public static void setNormalized( boolean b)
		{
		normalized = b;
		} // end setNormalized()

	public static void setLimitRows( boolean b)
		{
		limitRows = b;
		} // end setLimitRows()

	public static void setEditionName( String name)
		{
		editionName = name;
		} // end setEditionName()

	/**
	 * write the string to its own line in the file
	 *
	 * @param s
	 *            the string to write
	 */
	private void writeLine( String s)
		{
		// Example: at indent 2 the line is written with two leading tabs.
		writer.println( indentPadding.substring( 0, indent) + s);
		} // end writeLine()

	private void writeNormalization( PrintWriter writer, ParameterSet params)
		{
		// write normalization
		this.writer = writer;
		beginSection( "Normalization");

		ImageConfig c = params.settings;

		writeLine( "Background measure\t" + c.getBackgroundStatName());

		writeLine( "Correction method\t" + c.getBackgroundScopeName());

		// Scope names are matched by lowercase substring, so a name containing both local and
		// global writes both blocks.
		if( c.getBackgroundScopeName().toLowerCase().indexOf("local") > -1) {
			writeLine( "Sliding window\t" + c.isSlidingWindow());
			if( c.isSlidingWindow())
				writeLine( "Window length\t" + c.getWindowLength());
			}
		if( c.getBackgroundScopeName().toLowerCase().indexOf("global") > -1) {
			writeLine( "Subgrid based\t" + c.isSubgridBased());
			writeLine( "Using controls\t" + c.isUsingControls());
			if( c.isUsingControls())
				writeLine( "Control type\t" + c.getSpotName());
			}

		writeLine( "Take log\t" + c.isTakeLog());
		if( c.isTakeLog())
			writeLine( "Log base\t" + c.getLogBaseName());

		// The type shown comes from the combo model's selection, while the branches below test
		// getCorrectionName.
		writeLine( "Normalization type\t" + c.getCorrectionModel().getSelectedItem());

		// Any correction name without none writes its scope; a name containing lowess, such as
		// Lowess, writes the smoothing settings, and all others write the percentile settings.
		if( c.getCorrectionName().toLowerCase().indexOf("none") < 0) {
			writeLine( "Scope\t" + c.getScopeModel().getSelectedItem());
			if( c.getCorrectionName().toLowerCase().indexOf("lowess") < 0) {
				writeLine( "Percentile\t" + c.getPercentileName());
				writeLine( "Using control spots\t" + c.isUsingControlSpotsPercentile());
				}
			else {
				writeLine( "Smoothing\t" + c.getSmoothingFraction());
				writeLine( "Using control spots\t" + c.isUsingControlSpotsSmoothing());
			}
			}

		endSection();
		} // end writeNormalization()

	private void writeAnalysisDetails( PrintWriter writer, ImageSet imageData, Snapshot snapshot)
		{
		Grid grid = snapshot.grid;
		ParameterSet params = snapshot.parameters;

		// write header
		this.writer = writer;
		// The Header opened here stays open; the two sections below nest inside it, and the final
		// endSection closes it.
		beginSection( "Header");

		writeLine( "version" + "\t" + ReportWriter.VERSION);
		if( editionName != null)
			writeLine( "Edition" + "\t" + editionName);
		writeLine( "Date" + "\t" + new Date());
		// Writes one block of four lines per image; an empty set writes none.
		for( int i = 0; i < imageData.size(); i++) {
			writeLine( "Image File" + "\t" + imageData.getImage( i).getDirectory()
					+ imageData.getImage( i).getFileName());
			writeLine( "Page" + "\t" + imageData.getImage( i).getChannelIndex());
			writeLine( "Page Name" + "\t" + (imageData.getImage( i).getChannelName() == null ? "" : imageData.getImage( i).getChannelName()));
			// The Inverted value is taken from isFloatMode.
			writeLine( "Inverted" + "\t" + imageData.getImage( i).isFloatMode());
			}

		beginSection( "Field Dimensions");
		writeLine("Field" + "\t" + "Metarows" + "\t" + "Metacols" + "\t" + "Rows" + "\t" + "Cols");
		// Writes one row per meta grid: name, metarows, metacols, rows and cols.
		for( int i = 0; i < grid.getMetaGrids().size(); i++) {
			StaggeredGrid m = grid.getMetaGrid( i);
			writeLine( m.getName() + "\t" + m.getMetaRows() + "\t" + m.getMetaCols() + "\t" + m.getRows() + "\t"
					+ m.getCols());
			}
		endSection();

		beginSection( "Measurement parameters");
		ImageConfig c = params.settings;
		// Auto segmentation writes 0.0 for the four signal and background bounds; buffer and width
		// are written in both modes.
		if( c.isAutoSegmentation()) {
			writeLine( "Segmentation Method" + "\t" + "auto");

			writeLine( "Signal Low" + "\t" + "0.0");
			writeLine( "Signal High" + "\t" + "0.0");
			writeLine( "Background Low" + "\t" + "0.0");
			writeLine( "Background High" + "\t" + "0.0");
			writeLine( "Background Buffer" + "\t" + c.getBackgroundBuffer());
			writeLine( "Background Width" + "\t" + c.getBackgroundWidth());
			}
		else {
			writeLine( "Segmentation Method" + "\t" + "fixed circle");

			writeLine( "Signal Low" + "\t" + c.getSignalLow());
			writeLine( "Signal High" + "\t" + c.getSignalHigh());
			writeLine( "Background Low" + "\t" + c.getBackgroundLow());
			writeLine( "Background High" + "\t" + c.getBackgroundHigh());
			writeLine( "Background Buffer" + "\t" + c.getBackgroundBuffer());
			writeLine( "Background Width" + "\t" + c.getBackgroundWidth());
			}

		endSection();

		// Closes the Header section opened at the top.
		endSection();

		} // end writeAnalysisDetails()

	private void beginSection( String s)
		{
		// The Begin line is written at the outer depth before indent grows, so the contents sit
		// one tab deeper than their Begin and End lines.
		writeLine( "Begin " + s);
		indent++;
		sections.push( s);
		} // end beginSection()

	private void endSection()
		{
		// Pops before decrementing so that End lines up with its Begin; calling this with no open
		// section throws EmptyStackException.
		String s = (String)sections.pop();
		indent--;
		writeLine( "End " + s);
		} // end endSection()

	}
