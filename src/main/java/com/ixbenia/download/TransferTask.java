package com.ixbenia.download;

import com.syrevan.common.ui.worker.LicenseCheck;
import com.ixbenia.util.Resettable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds progress for one transfer; which copier runs is decided by which constructor set its
 * fields.
 */
public class TransferTask implements Resettable {
    //----------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------
    private int totalSize;			// total 			to extract and/or download
    private String statusText;
    private int bytesDone;			// rolling count 	of current download
    private boolean finished;		// all done
    private boolean cancelled; 		// ability to stop download
    private InputStream input = null;
    private String outputPath = null;
    private String[] outputPaths = null;
    private File[] inputFiles = null;
    private ZipFile zipFile = null;
    private String zipOutputDir = null;
    private int lastReported;
    private byte[] buffer = null;
    
    /**
     * The order of checks matters: the buffer constructor also sets input, so buffer must be
     * tested before input to pick BufferFiller.
     */
    final LicenseCheck worker =  new LicenseCheck() {
                    @Override
                    public Object createTask() {
                        if (buffer != null)
                        	return new BufferFiller();
                        else if (input != null)
                        	return new StreamToFileCopier();
                        else if (inputFiles != null)
                        	return new FileListCopier();
                        else
                        	return new ZipEntryExtractor();
                    }
                }; // end of worker
    //------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------
    public TransferTask (File [] inputFiles, String[] targetPaths, int totalSize) {
		this.inputFiles = inputFiles;
		this.outputPaths = targetPaths;
        this.totalSize = totalSize; 			
        lastReported = 0;
    }
    //------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------
    public TransferTask (InputStream input, String targetPath, int totalSize) {
        this.input = input;
        this.outputPath = targetPath;
        this.totalSize = totalSize; 			
        lastReported = 0;
    }
    //------------------------------------------------------------------------------
    // constructor
    // there is also a destination directory used when exploding all files are force 
    // added to the destination directory
    //------------------------------------------------------------------------------
    public TransferTask (ZipFile zipFile, String unzippedDirName, int totalSize) {
        this.zipFile = zipFile;
        this.zipOutputDir = unzippedDirName;
        this.totalSize = totalSize; 			
        lastReported = 0;
    }
    //------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------
    public TransferTask (InputStream input, byte[] buffer, int totalSize) {
        this.input = input;
        this.outputPath = null;
        this.buffer = buffer;
        this.totalSize = totalSize; 			
        lastReported = 0;
    }
    //------------------------------------------------------------------------------
    // getIndex returns the total size
    //------------------------------------------------------------------------------
    public int getIndex () {
         return totalSize;
    }
    //------------------------------------------------------------------------------
    // getLabel
    //------------------------------------------------------------------------------
    public String getLabel () {
        return statusText;
    }
    //------------------------------------------------------------------------------
    // getCount
    //------------------------------------------------------------------------------
    public int getCount() {
	    // Records the value just handed out so getLastReported returns what the progress display
	    // last received.
	    lastReported = bytesDone;
        return bytesDone;
    }
    //------------------------------------------------------------------------------
    // getLastReported
    //------------------------------------------------------------------------------
    public int getLastReported() {
        return lastReported;
    }
    //------------------------------------------------------------------------------
    // reset
    //------------------------------------------------------------------------------
    public void reset() {
		// Clears the progress counters before the worker is started so a reused task does not
		// report old counts.
		bytesDone = 0 ;
		cancelled = false;
		finished = false;
		worker.release(); 
    }
    //------------------------------------------------------------------------------
    // isReady
    //------------------------------------------------------------------------------
    public boolean isReady() {
        return finished;
    }
    //------------------------------------------------------------------------------
    // release
    //------------------------------------------------------------------------------
    public void release () {
    	// Only sets the flag; copy loops check it between blocks, so a block already being read or
    	// written still finishes.
    	cancelled = true;
    }
    //------------------------------------------------------------------------------
    // isCanceled
    //------------------------------------------------------------------------------
    public boolean isCancelled() {
		return cancelled;
    }
    //------------------------------------------------------------------------------
    //ensureDirectory for the  given directory
    // checks parent
    //------------------------------------------------------------------------------
    
    public static void ensureDirectory(File dir, String spaces) 
    {
		// Creates missing parents first, top down, so each mkdir has an existing parent; a null
		// parent ends the recursion.
		if (dir != null && !dir.exists()) 
		{
			ensureDirectory(dir.getParentFile(), spaces + "\t");
			dir.mkdir();
		}
    }
    //------------------------------------------------------------------------------
    // isInsideDirectory tells whether the given target resolves to a location
    // below the given base directory
    //------------------------------------------------------------------------------
    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
		// Canonical paths resolve ".." and links, so an entry name like "../x" is judged by where
		// it really lands.
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as "out2" from matching base "out".
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
    }
    
    
    
	//***************************************************************************************
	//
	//    Inner Task Classes
	//
	//***************************************************************************************
   /**
 	* This routines copies a list of files
 	**/
    private class FileListCopier {
    	
 		public FileListCopier() {
		    try {
		        // outputPaths must have at least as many entries as inputFiles, matched by index.
		        for (int i = 0; i < inputFiles.length; i++) {
					// Each file stream replaces the shared input field and is closed once its copy ends.
					input = new FileInputStream(inputFiles[i]);
					// ensure the output directories exist
					ensureDirectory (new File (outputPaths[i]).getParentFile(), "\t");
					FileOutputStream output = new FileOutputStream(outputPaths[i]);
					int BUFFER_SIZE = 32768;
					int count;
					byte[] buffer = new byte[BUFFER_SIZE];
					// Keeps the total at least 1 so the progress range is never empty or negative.
					if (totalSize <= 0) totalSize = 1;
					while ((count = input.read(buffer)) > 0 && ! cancelled) {
					    output.write(buffer, 0, count);
					    bytesDone += count;
					} // end of while
					output.close();
					input.close();

					// Checked after closing the output so a cancelled file is still closed; the
					// rest of the list is not copied and finished stays false.
					if (cancelled) {
					    return;
					}
		        } // end of for
				// Set only after every pair is copied; an IOException leaves it false, and the
				// timer then ends the dialog as though cancelled.
				finished = true;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
 		}
    }
   //------------------------------------------------------------------------------
   /**
 	* This routines copies an inputStream
 	**/
    private class StreamToFileCopier {
    	
 		public StreamToFileCopier() {
		    try {
				// ensure the output directories exist
				ensureDirectory (new File (outputPath).getParentFile(), "\t");
				FileOutputStream output = new FileOutputStream(outputPath);
				int BUFFER_SIZE = 32768;
				int count;
				byte[] buffer = new byte[BUFFER_SIZE];
				if (totalSize <= 0) totalSize = 1;
				while ((count = input.read(buffer)) > 0 && ! cancelled) {
				    output.write(buffer, 0, count);
				    bytesDone += count;
				} // end of while
				output.close();

				if (cancelled) {
				    return;
				}
				finished = true;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
 		}
   }
   //------------------------------------------------------------------------------
   /**
 	* This routines copies an inputStream to a buffer
 	**/
    private class BufferFiller {
    	
 		public BufferFiller() {
		    try {
				if (totalSize <= 0) totalSize = 1;
				// Reads repeatedly until the buffer is full, the stream ends, or the task is
				// cancelled; bytesDone holds the number of bytes stored.
				int count;
				bytesDone = 0;
				while (bytesDone < buffer.length && ! cancelled
				        && (count = input.read (buffer, bytesDone, buffer.length - bytesDone)) > 0) {
				    bytesDone += count;
				}
				if (cancelled) { 
				    return;
				}
				finished = true;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
 		}
   }
   //------------------------------------------------------------------------------
   /**
 	* This routines extracts one entry at a time from the Zip file iterator
 	**/
    private class ZipEntryExtractor {
    	
 		public ZipEntryExtractor() {
 			// Extract each zipEntry into the output directory
		    try {
				for (Enumeration zipEntries = zipFile.entries(); zipEntries != null && zipEntries.hasMoreElements(); ) {
				    ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				    if (entry.isDirectory()) continue;		// skip directories

				    input = zipFile.getInputStream(entry);
				    String outputFileName = zipOutputDir + File.separator + entry.getName();
				    // Entries outside the output directory are skipped, but their compressed size
				    // is still counted so the total can be reached.
				    if (!isInsideDirectory(new File(zipOutputDir + File.separator), new File(outputFileName))) {
						// skip entries that resolve outside the output directory
				        System.out.println ("File " + entry.getName() + " NOT EXTRACTED - outside destination directory!");
				        input.close();
				        bytesDone+=(int)entry.getCompressedSize();
				        continue;
				    }
					// ensure the output directories exist
					ensureDirectory (new File (outputFileName).getParentFile(), "\t");

				    FileOutputStream output = null;
				    try {
				        // A file that cannot be opened is skipped with its size counted, and its entry
				        // stream is closed.
				        output = new FileOutputStream(outputFileName);
				    } catch (FileNotFoundException fe) {
						// skip the entry but still count its size as progress
				        System.out.println ("File " + outputFileName + " NOT EXTRACTED - in use by OS!");
				        input.close();
				        bytesDone+=(int)entry.getCompressedSize();
				        continue;
				    }

					int BUFFER_SIZE = 32768;
				    int count;
				    byte[] buffer = new byte[BUFFER_SIZE];
				    if (totalSize <= 0) totalSize = 1;
				    while ((count = input.read(buffer)) > 0 && ! cancelled) {
				        output.write(buffer, 0, count);
				        bytesDone += count;
				    } // end of while
				    // Each entry's output is closed before the cancel check so no file is left
				    // open on cancel.
				    output.close();
				    input.close();

				    if (cancelled) {
				        return;
				    }
				} // end of for
				finished = true;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
 		}
    }
   
	private static final boolean DEBUG = false;
	
//	***************************************************************************************************
//	   Logging Output
//	***************************************************************************************************	
	/**
	 * Print an object to the console
	 * 
	 * @param o the object to print
	 */
	protected static void log(Object o) 
	{
		System.out.println(o);
	}
}
