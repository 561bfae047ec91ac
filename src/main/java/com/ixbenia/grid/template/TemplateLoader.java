/*
 * Sets up file choosers and builds a grid from a template file. buildGrid detects the file type
 * and rejects undetected files and TPL files. It reads GAL through GalFile and MAGE-ML through
 * MagePatternReader, using a zoom taken from the first image's microns per pixel. The metadata is
 * attached to the grid, which is then wrapped in GridControlPoints named after the file. A null
 * reference yields null. Read failures are rethrown as a plain Exception whose message starts with
 * the format name.
 */
package com.ixbenia.grid.template;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridFactory;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.grid.gal.GalFile;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.io.MagePatternReader;
import com.ixbenia.swing.DirectoryPanel;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Loads grid templates from GAL and MAGE-ML files.
 * 
 */
public class TemplateLoader extends GridFactory {

   /**
    * Selects the TPL filter, sets the title and starting directory, and sets the dialog type to
    * open before returning the same chooser.
    */
   @Override
   public JFileChooser buildSaveChooser(JFileChooser fileChooser,
         JPanel extensionPanel, File f) {
      fileChooser.addChoosableFileFilter(DataFileChooser.TPL_FILTER);

      fileChooser.setFileFilter(DataFileChooser.TPL_FILTER);
      fileChooser.setDialogTitle("Load Template");
      fileChooser.setCurrentDirectory(f);
      fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

      // A null panel fails the instanceof test too, so only a DirectoryPanel gets wired to the
      // chooser.
      if (extensionPanel != null
            && extensionPanel instanceof DirectoryPanel) {
         ((DirectoryPanel) extensionPanel).setFileChooser(fileChooser);
      }
      return fileChooser;
   }

   @Override
   public GridControlPoints buildGrid(ResourceRef ref, Grid base, DataSession data, int index, boolean qc) throws Exception {	   
	   if ( ref != null ) {
		   File file = new File( ref.getReference().toString() );
		   if ( file != null ) {
			   int fileType = DataFileChooser.detectFileType( file );
			   
			   // A type of -1 means detectFileType could not identify the file.
			   if ( fileType == -1 ) {
				   throw new Exception("Unable to parse file, please make sure " +
			                "that XML template file points to a valid DTD file.");
			   }

			   if ( fileType == DataFileChooser.TYPE_TPL ) {
				   throw new Exception( "Use the grid conversion utility to convert TPL files to grid files." );
			   }

			   GridControlPoints gr = null;

			   // load GAL
			   if ( fileType == DataFileChooser.TYPE_GAL ) {
				   try {
					   System.out.println( "Reading GAL" );
					   GridSignature supe = null;
					   // Used when there is no first image. Otherwise the zoom is pixels per
					   // micron, so 5 microns per pixel gives 0.2.
					   double zoom = 0.1;
					   // This lookup sits inside the try block, so a failure here is reported as
					   // an invalid GAL file.
					   if ( data.getImageData().getImage( 0 ) != null ) {
						   zoom = 1.0 / data.getImageData().getImage( 0 ).getMicronsPerPixel();
					   }

					   supe = new GalFile( file, zoom ).load(qc);
					   supe.grid.setInfo( supe.metadata );
					   gr = new GridControlPoints( supe.grid, file.getName() );
				   }
				   catch ( Exception e ) {
					   // Only the message is carried into the new Exception; the original
					   // exception is not attached as its cause.
					   e.printStackTrace();
					   throw new Exception( "Invalid GAL file: \n" + e.getMessage() );
				   }
			   }
			   // load mage-ml
			   else if ( fileType == DataFileChooser.TYPE_MAGE ) {
				   try {
					   System.out.println( "Reading MAGE" );
					   GridSignature supe = null;
					   double zoom = 0.1;
					   if ( data.getImageData().getImage( 0 ) != null ) {
						   zoom = 1.0 / data.getImageData().getImage( 0 ).getMicronsPerPixel();
					   }

					   supe = MagePatternReader.read( file, zoom );
					   supe.grid.setInfo( supe.metadata );
					   gr = new GridControlPoints( supe.grid, file.getName() );
				   }
				   catch ( Exception e ) {
					   e.printStackTrace();
					   throw new Exception( "Invalid MAGE-ML file: \n" + e.getMessage() );
				   }
			   }
			   else {
				   // Reached for any detected type other than GAL or MAGE-ML.
				   throw new Exception( "Unsupported template type." );
			   }

			   return gr;
		   }
	   }
	   // A null reference returns null without an error, so callers must handle a missing grid.
	   return null;
   }
   
   /**
    * Offers both the GAL and MAGE-ML filters, with GAL selected first, in an open dialog titled
    * "Import Template".
    */
   @Override
   public JFileChooser buildOpenChooser(JFileChooser fileChooser,
         JPanel extensionPanel, File f) {
      fileChooser.addChoosableFileFilter(DataFileChooser.GAL_FILTER);
      fileChooser.addChoosableFileFilter(DataFileChooser.MAGE_FILTER);

      fileChooser.setFileFilter(DataFileChooser.GAL_FILTER);
      fileChooser.setDialogTitle("Import Template");
      fileChooser.setCurrentDirectory(f);
      fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

      if (extensionPanel != null
            && extensionPanel instanceof DirectoryPanel) {
         ((DirectoryPanel) extensionPanel).setFileChooser(fileChooser);
      }
      return fileChooser;
   }
}
