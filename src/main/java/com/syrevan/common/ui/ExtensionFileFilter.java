/*
 * A Swing file-chooser filter that shows directories, and files whose names end with a dot and the
 * given extension, compared without regard to case.
 */
package com.syrevan.common.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

	private String extension;
	private String description;
	
	public ExtensionFileFilter(String description, String extension) {
		this.description = description == null ? "" : description;
		this.extension = extension == null ? "" : extension;
	}
	
	@Override
	public boolean accept(File f) {
		// Directories pass so the user can navigate.
		return (f != null && (f.getName().toLowerCase().endsWith("."+extension.toLowerCase())
				|| f.isDirectory()));
	}
	
	@Override
	public String getDescription() { return description+" (."+extension+")"; }
}
