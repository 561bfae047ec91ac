package com.ixbenia.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This filter can be used by the FileChooser to detect simple extensions (suffixes).
 * Any file whose name ends with "." followed by one of the
 * suffixes given (see constructor) is accepted. All directories are also accepted.
 */

// Build as a subclass of the FileFiler class to work with the FileChooser class

public class SuffixFileFilter
        extends FileFilter {

    private String[] suffixes;
    String description;

    /**
     * @param suffix String The extension (suffix) to be searched for.
     */
    public SuffixFileFilter(String suffix) {
        this(suffix, "");
    }

    /**
     * @param suffix String The extension (suffix) to be searched for.
     * @param description String The description to be used in the file chooser dialog
     */

    public SuffixFileFilter(String suffix, String description) {
        this(new String[] {suffix}, description);
    }

    /**
     * @param suffixes String array The extensions (suffix) to be searched for.
     * @param description String The description to be used in the file chooser dialog
     */
    public SuffixFileFilter(String[] suffixes, String description) {
        // An empty list would accept no files, so it is rejected.
        if (suffixes.length == 0)
            throw new IllegalArgumentException("must have at least 1 suffix");

        this.suffixes = new String[suffixes.length];
        for(int i=0; i<suffixes.length; i++) {
          // The dot is prepended so "txt" matches "a.txt" but not "atxt"; matching is
          // case-sensitive.
          this.suffixes[i] = "."+suffixes[i];
        }
        this.description = description;
        }

    /**
     * Accepts directories and files whose name ends with one of the suffixes.
     */
    @Override
    public boolean accept(File f){
		// Directories always pass so the chooser can still navigate into them.
		if (f.isDirectory()) { return true; }
		String fileName = f.getName();
		for(int i=0; i<suffixes.length; i++) {
		  if (fileName.endsWith(suffixes[i])) {return true;}
		}
		return false;
	}

    /**
     * Used as the description of this filter in the file chooser
     */
    @Override
    public String getDescription(){
		return description;
	}
}
