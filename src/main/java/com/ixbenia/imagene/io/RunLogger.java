/*
 * Appends run and batch markers plus info and error lines to a plain-text log file, and keeps one
 * shared instance reachable through static accessors.
 */
package com.ixbenia.imagene.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class RunLogger
	{
	PrintWriter writer;
	private static RunLogger instance;


	public RunLogger( File logFile) throws IOException
		{
		// The second argument opens the file in append mode, so earlier logs are kept; output is
		// buffered and may not reach the file until flush or close.
		writer = new PrintWriter( new BufferedWriter( new FileWriter( logFile.getPath(), true)));
		}

	public void logError( String s)
		{
		writer.println("Error:"+s);
		}

	public void logErrorMessage( String s)
		{
		// Differs from logError only by the space after the colon.
		writer.println("Error: "+s);
		}

	public void logInfo( String s)
		{
		writer.println("Info: "+s);
		}

	public void beginRun()
		{
		writer.println("Begin Run");
		}

	public void endRun()
		{
		writer.println("End Run");
		}

	public void beginBatch()
		{
		writer.println("Begin Batch "+new Date());
		}

	public void endBatch()
		{
		writer.println("End Batch "+new Date());
		}


	public void close()
		{
		writer.close();
		}

	public void flush()
		{
		writer.flush();
		}

	public static void setInstance( RunLogger instance)
		{
		RunLogger.instance = instance;
		}

	public static RunLogger getInstance()
		{
		// Returns null until setInstance has been called.
		return instance;
		}

	}
