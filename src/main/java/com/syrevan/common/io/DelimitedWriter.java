/*
 * Writes each String array as one line, joining the cells with the current separator and ending
 * with BufferedWriter's platform line separator.
 */
package com.syrevan.common.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class DelimitedWriter {
	private BufferedWriter writer;
	private List cells;
	private char separator;

	public DelimitedWriter(BufferedWriter writer, char separator) {
		this.writer = writer;
		this.separator = separator;
		cells = new ArrayList();
	}

	public DelimitedWriter(Writer writer, char separator) {
		this(new BufferedWriter(writer), separator);
	}

	public void close() throws IOException {
		writer.close();
	}
	
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public void writeRecord(String[] record) throws IOException {
		// A null record writes nothing, while an empty array writes an empty line.
		if (record == null) return ;
		String line = "";
		cells.clear();
		for (int i = 0; i < record.length; i++) {
			// Cells are written as they are. For example, {"a","b"} with ',' gives a,b, and a null
			// cell appears as the text null.
			line += record[i];
			if (i != record.length - 1) line += separator;
			cells.add(record[i]);
		}
		writer.write(line);
		writer.newLine();
	}
}
