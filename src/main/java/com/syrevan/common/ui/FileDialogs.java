/*
 * Static wrappers around JFileChooser for opening and saving files, choosing directories, and
 * handling file-name extensions. Every dialog starts in lastDirectory, and each approved selection
 * updates it, so the next dialog opens where the user last worked. The saveFile overloads all end
 * in one method. That method adds the required suffix to the name and asks before overwriting,
 * showing the chooser again when the user declines. Cancelling any dialog gives null.
 */
package com.syrevan.common.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileDialogs {

	public static final ExtensionFileFilter TEXT_FILTER = new ExtensionFileFilter("Text Files", "txt");
	public static final ExtensionFileFilter XML_FILE_FILTER = new ExtensionFileFilter("XML files", "xml");
	public static final ExtensionFileFilter XML_FILTER = new ExtensionFileFilter("Arr files", "arr");
	public static final ExtensionFileFilter CLD_FILTER = new ExtensionFileFilter(".cld files", "cld");
	public static final ExtensionFileFilter EXE_FILTER = new ExtensionFileFilter("EXE Files",
			"exe");
	public static final ExtensionFileFilter XAD_FILTER = new ExtensionFileFilter(".xad files",
			"xad");
	public static final ExtensionFileFilter DAT_FILTER = new ExtensionFileFilter(
			".dat files", "dat");
	public static final ExtensionFileFilter HTML_FILTER = new ExtensionFileFilter("HTML files",
	"html");
	
	public static final String BROWSE_LABEL = "Browse";	
	
	/**
	 * Shared by all the dialogs and settable from outside; it starts as the working directory.
	 */
	private static File lastDirectory = new File(".");
	
	public static File openFile(Component parent) { 
		return chooseFile(parent, true);	
	}
	
	
	public static File chooseFile(Component parent, boolean open) {
		String title = "Save";
		if (open) { title = "Open"; }
		// The no-filter overloads always show only text files.
		return chooseFile(parent, open, TEXT_FILTER, title);
		
	}
	
	public static File chooseFile(Component parent, boolean open, FileFilter filter, String title) {
		JFileChooser fc = new JFileChooser(lastDirectory.getAbsolutePath());
		fc.setDialogTitle(title);
		fc.setFileFilter(filter);
		int status = 0;
		if (open) { status = fc.showOpenDialog(parent); }
		else { status = fc.showSaveDialog(parent); }
		if (status == JFileChooser.APPROVE_OPTION) { 
			// The parent of the chosen file is remembered, not the file itself.
			lastDirectory = fc.getSelectedFile().getParentFile();
			return fc.getSelectedFile(); 
		}
		return null;
	}
	
	public static File chooseFile(Component parent, boolean open, FileFilter filter, String title, String path) {
		JFileChooser fc = new JFileChooser(lastDirectory.getAbsolutePath());
		fc.setDialogTitle(title);
		fc.setFileFilter(filter);
		// Pre-fills the chooser with this path so the user starts from a suggested name.
		fc.setSelectedFile(new File(path));
		int status = 0;
		if (open) { status = fc.showOpenDialog(parent); }
		else { status = fc.showSaveDialog(parent); } 
		if (status == JFileChooser.APPROVE_OPTION) { 
			lastDirectory = fc.getSelectedFile().getParentFile();
			return fc.getSelectedFile(); 
		}
		return null;
	}
	
	public static File[] chooseFiles(Component parent, boolean open, FileFilter filter, String title) {
		JFileChooser fc = new JFileChooser(lastDirectory.getAbsolutePath());
		fc.setDialogTitle(title);
		fc.setFileFilter(filter);
		fc.setMultiSelectionEnabled(true);
		int status = 0;
		if (open) { status = fc.showOpenDialog(parent); }
		else { status = fc.showSaveDialog(parent); } 
		if (status == JFileChooser.APPROVE_OPTION) { 
			// The remembered directory comes from the single selected file, which Swing sets to
			// one of the chosen files.
			lastDirectory = fc.getSelectedFile().getParentFile();
			return fc.getSelectedFiles(); 
		}
		return null;
	}


	/**
	 * Opens a dialog asking user to select a directory.
	 */
	public static File chooseDirectory(Component parent, String title) {
		JFileChooser fc = new JFileChooser(lastDirectory);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(title);
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) { 
			// Here the chosen directory itself, not its parent, becomes the remembered one.
			lastDirectory = fc.getSelectedFile(); 
			return lastDirectory; 
		}
		return null;
	}	

	public static File saveFile(Component parent, String path, FileFilter filter) {
		return saveFile(parent, null, path, filter);
	}
	
	public static File saveFile(Component parent, String search, String path, FileFilter filter) {
		return saveFile(parent, search, path, filter, "Save file");
	}
	
	/**
	 * Loops until the user cancels (null) or accepts a name that is new or may be overwritten;
	 * each retry pre-fills the chooser with the last name tried.
	 */
	public static File saveFile(Component parent, String search, String path, FileFilter filter, String title) {
		File f = null;
		boolean repeat = true;
		while (repeat) {
			repeat = false;
			if (search == null) f = chooseFile(parent, false, filter, title); 
			else f = chooseFile(parent, false, filter, title, search); 
			if (f == null) { return null; }
			search = f.getAbsolutePath();
			// path is a required suffix, such as ".txt"; a chosen "report" becomes "report.txt",
			// while "report.txt" is left as it is.
			if (!search.endsWith(path)) {
				search += path;
				f = new File(search);
			}
			if (f.exists()) {
				// Only an explicit No shows the chooser again; closing this prompt counts as
				// consent and the existing file is returned.
				if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), 
						f.getName()+" already exists.  Overwrite?", "File exists", 
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) { 
					repeat = true;
				}
			}
		}
		return f;
	}
	
	public static String getExtension(String filename) {
		// Uses the last dot, so "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "name." or a
		// name with no dot gives ""; filename must not be null.
		int pos = filename.lastIndexOf('.');
		if ((pos >= 0) && (pos < (filename.length() - 1))) {
			return filename.substring(pos+1);
		}
		return "";
	}
	
	public static String removeExtension(String filename) {
		int pos = filename.lastIndexOf('.');
		// The same dot rule applies, so "a.tar.gz" becomes "a.tar", while "name." and dotless
		// names are returned unchanged.
		if ((pos >= 0) && (pos < (filename.length() - 1))) {
			return filename.substring(0, pos);
		}
		return filename;
	}

	public static File getLastDirectory() { return lastDirectory; }
	public static void setLastDirectory(File directory) { lastDirectory = directory; }
	
	public static boolean makeDirectories(File f) {
		// Missing ancestors are created first, from the root down, so that mkdir can succeed; only
		// the result for f itself is returned, which is false if f already exists.
		if (f.getParentFile() != null && !f.getParentFile().exists()) { makeDirectories(f.getParentFile()); }
		return f.mkdir();
	}
}
