package com.ixbenia.download;

import com.syrevan.common.ui.JProgressDialog;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Timer;

/* 
   FileTransfer is a copy file wizard, and so runs in it's own thread

   This wizard downloads a file from a given input stream to a given path (passed to constructor)

   The default copyStream method downloads directly to a local file location
 */         

public class FileTransfer implements Runnable {
    //----------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------
    static boolean debugEnabled = true;
    //----------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------
    Thread thread = null;
    ThreadGroup threadGroup = null;
    InputStream input = null;
    String destination = null;
    int totalSize = 0;
    Frame parent = null;
    String label = null;
    IOException error = null;
    /**
     * These statics are shared by every progress call, so only one progress transfer can be under
     * way at a time; a second call replaces the dialog, task and timer of the first.
     */
    private static JProgressDialog progressDialog;
    private static TransferTask transferTask;
    private static Timer progressTimer;
    /**
     * Set false at the start of each progress call and true only by the timer listener when it
     * finds the dialog no longer running.
     */
    private static boolean cancelled;
    private static final int TIMER_DELAY_MS = 1000;    // progress timer delay in milliseconds
    //------------------------------------------------------------------------------
    // logLine
    // given message is displayed in newline
    //------------------------------------------------------------------------------
    private static void logLine (String message) {
        System.err.println (message);
    }
    //------------------------------------------------------------------------------
    // logInLine
    // given message is displayed at end of line
    //------------------------------------------------------------------------------
    private static void logInLine (String message) {
        System.err.print (message);
        System.err.flush();
    }
	//------------------------------------------------------------------------------
	// gunzip the gzipFileName into unzippedFileName with a progress dialog
	// Static prog dialog for gzipped and non gzipped files
	//------------------------------------------------------------------------------
    public static void gunzipFile(String gzipFileName, String unzippedFileName, Frame parent) throws IOException {
		// The stream is closed only when the copy returns normally; an exception from
		// copyStreamWithProgress leaves it open.
		InputStream inputStream = new GZIPInputStream(new FileInputStream(gzipFileName));
		// Passes size 0 because the unpacked length is not known ahead; the task raises it to 1.
		boolean userCancelled = copyStreamWithProgress(inputStream, unzippedFileName, 0, parent, "");
		inputStream.close();
		if (userCancelled) throw new IOException ("User Canceled Download");
    }
	//-------------------------------------------------------------------------------
	// unZip requested zipFileName to destination .. returns true if User cancelled
	// uses a static progress dialog for zipped and non zipped
	//-------------------------------------------------------------------------------
    public static boolean unzipFile(String zipFileName, String destination, Frame parent) throws IOException
    {
    
		int count;
		int size;
		// Find out first how much there is to extract
		ZipFile zipped = new ZipFile(zipFileName);
		count = 0;
		// Sums compressed sizes of file entries only, so the total matches the bytesDone the
		// extractor adds for skipped entries; extracted entries add their uncompressed bytes read,
		// so the bar can run past or stop short of the total.
		for (Enumeration zipEntries = zipped.entries(); zipEntries != null && zipEntries.hasMoreElements(); )
		{
			ZipEntry entry = (ZipEntry) zipEntries.nextElement();
			// read compressed size from header
			size = (int) entry.getCompressedSize();
			if (entry.isDirectory()) continue;		// skip directories
			// An entry whose compressed size is unknown (-1) or zero still counts as 1, so an
			// archive of only such entries gives a nonzero total.
			if (size <= 0) size = 1;	// use 1 in case size unknown
			count += size;
		}
		return extractZipWithProgress (zipped, destination, count, parent, "Unzipping Files " + destination);
    }
    
    //------------------------------------------------------------------------------
    // constructor creates this wizard's thread for its execution
    //------------------------------------------------------------------------------
    FileTransfer (InputStream input, String destination, int totalSize, Frame parent, String label) {
        this.input = input;
        this.destination = destination; 
        this.totalSize = totalSize;
        this.parent = parent;
        this.label = label;
        error  = null;
        threadGroup = new ThreadGroup ("thread group");
        thread = new Thread (threadGroup, this);
        thread.setPriority (Thread.MIN_PRIORITY);
    }
    //------------------------------------------------------------------------------
    // copyStreamWithProgress 
    // 
    // given inputStream is data source
    // given targetFileName is the location to store data
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean copyStreamWithProgress (InputStream inputStream, String targetFileName, 
                            int size, Frame parent, String label) throws IOException {
        // Reset before the dialog opens so a cancel from an earlier transfer is not reported for
        // this one.
        cancelled = false;
 		transferTask = new TransferTask (inputStream, targetFileName, size);
		// The dialog maximum is the task's total size; a size of 0 or -1 from an unknown length
		// leaves the bar without a real range.
		progressDialog = new  JProgressDialog (parent, 0, transferTask.getIndex(), label+" "+targetFileName, true);
		progressDialog.setTitle (label);  
		progressTimer = new javax.swing.Timer (TIMER_DELAY_MS, new ProgressTimerListener());
		progressTimer.start();
		// Starts the worker through release() on the license worker, which builds the copier
		// chosen by createTask.
		transferTask.reset();
		// Hidden first and made modal before showing again, so setVisible(true) blocks this thread
		// until the timer listener disposes the dialog; the return below only runs after the
		// transfer ends or is cancelled.
		progressDialog.setVisible (false);
		progressDialog.setModal (true);
		progressDialog.setVisible (true);
        return cancelled;
    }
    //------------------------------------------------------------------------------
    // copyFiles
    // given inFiles are the data sources
    // given outFiles are the locations to store data
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean copyFilesWithProgress (File[] inFiles, String[] outFiles, 
                            int totalSize, Frame parent, String label) throws IOException {
        cancelled = false;
 		transferTask = new TransferTask (inFiles, outFiles, totalSize);
		progressDialog = new  JProgressDialog (parent, 0, transferTask.getIndex(), label, true);
		progressDialog.setTitle (label);  
		progressTimer = new javax.swing.Timer (TIMER_DELAY_MS, new ProgressTimerListener());
		progressTimer.start();
		transferTask.reset();
		progressDialog.setVisible (false);
		progressDialog.setModal (true);
		progressDialog.setVisible (true);
        return cancelled;
    }
    //------------------------------------------------------------------------------
    // extractWithProgress
    // given zipFile is data source
    // given unzippedDirName is the target location to store extracted files
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean extractZipWithProgress (ZipFile zipFile, String unzippedDirName, 
                            int totalSize, Frame parent, String label) throws IOException {
        cancelled = false;
 		transferTask = new TransferTask (zipFile, unzippedDirName, totalSize);
		progressDialog = new  JProgressDialog (parent, 0, transferTask.getIndex(), label, true);
		progressDialog.setTitle (label);  
		progressTimer = new javax.swing.Timer (TIMER_DELAY_MS, new ProgressTimerListener());
		progressTimer.start();
		transferTask.reset();
		progressDialog.setVisible (false);
		progressDialog.setModal (true);
		progressDialog.setVisible (true);
        return cancelled;
    }


    /**
     * An IOException is kept in error rather than thrown, since run() cannot throw checked
     * exceptions; a caller must read error after the thread ends.
     */
    public void run() {
		try {
            copyStream (input, destination);
		} catch (IOException e) {
		    error = e;
		}
    }
    //------------------------------------------------------------------------------
    // copyStream is primary routine, used by default & unpacker
    //------------------------------------------------------------------------------
    public static void copyStream (InputStream inputStream, String destination) throws IOException {
        // Creates or truncates the destination before any data is read, so a failed or cancelled
        // copy leaves a partial file.
        FileOutputStream output = new FileOutputStream (destination);
        int BUFFER_SIZE = 32768;
	    int count;
	    int progress = 0;
	    byte[] buffer = new byte[BUFFER_SIZE];
	    if (progressDialog != null)
	    	progressDialog.setValue (progress);
        // Stops at end of stream or as soon as a present dialog reports it is no longer running;
        // with no dialog the copy always runs to the end.
        while ((count = inputStream.read(buffer)) > 0 
            && (progressDialog == null || progressDialog.isRunning())) {
			output.write(buffer, 0, count);
			progress += count;
			if (progressDialog != null)
				progressDialog.setValue (progress);
	    }	
	    output.close();

 		// A cancel is detected only from the dialog state after the loop, and the partial file is
 		// kept before the exception is thrown.
 		boolean cancelledFlag = (progressDialog != null && ! progressDialog.isRunning());
	    if (progressDialog != null && cancelledFlag) { 
			IOException e = new IOException ("User Canceled Download");
			if (debugEnabled) e.printStackTrace();
			throw e;
	    } 
	    if (debugEnabled) logLine ("fileCopyInternal: end of routine");
    }
    //------------------------------------------------------------------------------
    // download file at given urlPath to local fileName using given label
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean downloadFile (String urlPath, String destination, Frame parent, String label) throws IOException {
		InputStream inputStream = null;
		try {
			URL urlObject = new URL(urlPath);
			URLConnection connection = urlObject.openConnection();
			// length taken up by download isn't necessary known until download is finished
			int size = connection.getContentLength();
			inputStream = connection.getInputStream();
            return copyStreamWithProgress (inputStream, destination, size, parent, label+" "+destination);
		} catch (IOException e) {
	        // Rewraps the exception with only its message, so the original type and stack trace
	        // are lost.
	        throw new IOException (e.getMessage());
		} finally {
			// The stream is closed here only after the modal dialog has returned, so the task is
			// done with it or cancelled by then.
			if (inputStream != null) inputStream.close();
		}
    }
    //------------------------------------------------------------------------------
    // readStreamWithProgress reads the inputStream into the given buffer
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean readStreamWithProgress (InputStream inputStream, byte[] buffer, 
                            int totalSize, Frame parent, String label) throws IOException {
        cancelled = false;
 		transferTask = new TransferTask (inputStream, buffer, totalSize);
		progressDialog = new  JProgressDialog (parent, 0, transferTask.getIndex(), label, true);
		progressDialog.setTitle (label);  
		progressTimer = new javax.swing.Timer (TIMER_DELAY_MS, new ProgressTimerListener());
		progressTimer.start();
		transferTask.reset();
		progressDialog.setVisible (false);
		progressDialog.setModal (true);
		progressDialog.setVisible (true);

        return cancelled;
    }
    //------------------------------------------------------------------------------
    // download file at given urlPath to given buffer using given label
    // returns true if User cancelled
    //------------------------------------------------------------------------------
    public static boolean downloadToBuffer (String urlPath, byte[] buffer, Frame parent, String label) throws IOException {
		InputStream inputStream = null;
		try {
			URL urlObject = new URL(urlPath);
			URLConnection connection = urlObject.openConnection();
			// length taken up by download isn't necessary known until download is finished
			int size = connection.getContentLength();
			inputStream = connection.getInputStream();
            // The buffer must be large enough for the content; reading stops once it is full.
            return readStreamWithProgress (inputStream, buffer, size, parent, label+" to buffer");
		} catch (IOException e) {
	        throw new IOException (e.getMessage());
		} finally {
			if (inputStream != null) inputStream.close();
		}
    }
    //------------------------------------------------------------------------------
    // class ProgressTimerListener
    //------------------------------------------------------------------------------
    private static class ProgressTimerListener implements ActionListener 
    {
        public void actionPerformed (java.awt.event.ActionEvent actionEvent) {
            // Polled every TIMER_DELAY_MS on the event thread; the dialog is updated while it runs
            // and the task is not finished.
            if (progressDialog.isRunning() && ! transferTask.isReady()) {
                progressDialog.setValue (transferTask.getCount());
            }
            else {
			    // Reached on completion, on cancel, or when the task failed and never set
			    // finished; closing the dialog unblocks the modal call in the caller.
			    progressDialog.dispose();
 				// Sets the task's cancelled flag so a copy loop still running stops at its next
 				// block.
 				transferTask.release();
				Toolkit.getDefaultToolkit().beep();
                progressTimer.stop();
                // Only a dialog stopped by the user counts as cancelled; normal completion leaves
                // the flag false.
                if (! progressDialog.isRunning()) cancelled = true;
            } 
            
        }
    }
    
    
}
