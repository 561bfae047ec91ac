/*
 * Shows Swing file dialogs for templates, grids, images, batch files, configurations and output
 * directories, and reads and writes those files for the rest of the application. createFromPanel,
 * createAllFromPanel and createNamedFromPanel turn a numeric dialog type into a configured chooser
 * and return the chosen path as a ResourceRef, and dispatchFileType remembers the chosen location
 * in the FileOptions store. The load and save methods then take such a ResourceRef and delegate to
 * the format readers and writers. The static fileType is shared state: createFromPanel and
 * loadSource set it, and loadGridFrom and saveGrid read it, so a file must be chosen or loaded
 * before a grid is built or saved.
 */
package com.ixbenia.imagene;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.swing.DirectoryPanel;
import com.ixbenia.swing.SuffixFileFilter;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridFactory;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.gal.GalFile;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.reader.ImageReader;
import com.ixbenia.imagene.io.ParameterFile;
import com.ixbenia.imagene.io.ExportWriter;
import com.ixbenia.imagene.io.MageMlWriter2;
import com.ixbenia.imagene.io.MagePatternReader;
import com.ixbenia.imagene.io.ReportWriter;
import com.ixbenia.imagene.io.SnapshotFile;
import com.ixbenia.imagene.spot.BatchRunner;
import com.ixbenia.imagene.spot.Normalizer;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.SpotTableModel;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imaging.config.ConfigMaps;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ErrorDialog;
import app.serial.ObjectSerializer;
import org.apache.crimson.tree.XmlDocument;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dialog types are plain ints passed to the create methods. Only 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11,
 * 12, 13, 15, 16 and 17 are accepted by createFromPanel, and type 10 (images) by the two image
 * choosers.
 */
public class DataFileChooser implements ImageGridActions
{




	/**
	 * Remembered directories (grid, image, settings, output), read when a dialog opens and updated
	 * by dispatchFileType after a choice.
	 */
	private FileOptions store;
	/**
	 * Directory the most recent dialog opened in; an instance field, so the image choosers reuse
	 * it for any type other than 10.
	 */
	private ObservableFile currentDir;
	protected DataSession session;
	/**
	 * Replaced on every createFromPanel call and returned to the caller only when the user
	 * approves a file.
	 */
	private ResourceRef selectedFile;
	public final static int TYPE_TPL = 0;
	public final static int TYPE_GAL = 1;
	public final static int TYPE_MAGE = 3;
    /**
     * Static, so every instance sees the same value: the format of the last template chosen or
     * loaded, later used to pick the reader or writer in loadGridFrom and saveGrid.
     */
    private static int fileType = TYPE_TPL;
	/**
	 * Matches the .xml extension in any letter case; directories are accepted so the user can
	 * still navigate.
	 */
	public static FileFilter MAGE_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			return f.isDirectory()
				|| f.getName().toLowerCase().endsWith(".xml");
		}
		@Override
		public String getDescription()
		{
			return "MAGE-ML format (*.xml)";
		}
	};
	/**
	 * Accepts only three spellings of the extension, so "x.gal", "x.Gal" and "x.GAL" pass but
	 * "x.gAl" does not.
	 */
	public static FileFilter GAL_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			return f.isDirectory()
				|| f.getName().endsWith(".gal")
				|| f.getName().endsWith(".GAL")
				|| f.getName().endsWith(".Gal");
		}
		@Override
		public String getDescription()
		{
			return "Array Lists (*.gal)";
		}
	};
	/**
	 * Same three-spelling rule as GAL_FILTER, for .tpl; the "*.tpl" text in the description is
	 * what createFromPanel checks to set TYPE_TPL.
	 */
	public static FileFilter TPL_FILTER = new FileFilter()
	{

		@Override
		public boolean accept(File f)
		{
			return (f.isDirectory()
				|| f.getName().endsWith(".tpl")
				|| f.getName().endsWith(".Tpl")
				|| f.getName().endsWith(".TPL"));
		}

		@Override
		public String getDescription()
		{
			return "ImaGene Template Files(*.tpl)";
		}

	};
	/**
	 * Its description holds none of the markers createFromPanel looks for, so choosing a .grd
	 * leaves fileType at TYPE_TPL.
	 */
	public static FileFilter GRD_FILTER = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			return (f.isDirectory()
				|| f.getName().endsWith(".grd")
				|| f.getName().endsWith(".Grd")
				|| f.getName().endsWith(".GRD"));
		}
		@Override
		public String getDescription()
		{
			return "ImaGene Grid Files(*.grd)";
		}
	};
	protected static String PREMIUM_PACK_ERROR =
		"The data was created using Premium pack - unable to load!";



	/**
	 * Without a session, dialog type 6 and the GAL and MAGE paths of saveGrid and loadSource
	 * cannot be used, because they read this.session; dispose can bind one later.
	 */
	public DataFileChooser()
	{
		this.store = new FileOptions();
	}

	/**
	 * Directories are kept in the session's general settings, so choices made here persist with
	 * the session.
	 */
	public DataFileChooser(DataSession session)
	{
		this.store = session.getSettings().getGeneralSettings();
		this.session = session;
	}




	/**
	 * Builds one chooser per call, configures it by type, shows it modally, and returns the
	 * approved path or null on cancel or no selection; unknown types throw
	 * IllegalArgumentException before any dialog is shown.
	 */
	public ResourceRef createFromPanel(JPanel panel, final int type, ActionEvent e)
	{

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Reset for each dialog, so a choice made through a filter without a recognised marker
		// counts as a template file.
		fileType = TYPE_TPL;

		final JFileChooser chooser = new JFileChooser();
		chooser.setPreferredSize(new Dimension(500, 350));
        Dimension s = chooser.getSize();
		// Centres by subtracting the chooser size from the screen size and halving, e.g. a 500 by
		// 350 chooser on a 1920 by 1080 screen lands at (710, 365).
		chooser.setLocation(
			new Point( (d.width - s.width) / 2,
					  (d.height - s.height) / 2));

		this.selectedFile = new ResourceRef();



        if (type == TYPE_TPL)
        {
            this.currentDir = store.getGridDir();
            chooser.setDialogTitle("Load Gene ID File");
            if (panel != null && panel instanceof DirectoryPanel)
                ((DirectoryPanel)panel).setFileChooser(chooser);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        else if(type == 1) {
            // GridFactory configures the save dialog itself; only the starting directory is
            // supplied here.
            currentDir = this.store.getGridDir();
            GridFactory.getInstance().buildSaveChooser(chooser, panel, currentDir.getFile());
        }
        else if(type == 15)
            {
                currentDir = this.store.getGridDir();
                GridFactory.getInstance().buildOpenChooser(chooser, panel, currentDir.getFile());
            }        
        else if(type == 2)
        {
            currentDir = this.store.getGridDir();
            chooser.addChoosableFileFilter(TPL_FILTER);            
            chooser.setFileFilter(TPL_FILTER);
            chooser.setDialogTitle("Save Template");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else if(type == 16)
        {
            // Export offers GAL and MAGE-ML; the filter the user leaves selected decides the
            // format saveGrid writes.
            currentDir = this.store.getGridDir();
            chooser.addChoosableFileFilter(GAL_FILTER);
            chooser.addChoosableFileFilter(MAGE_FILTER);
            chooser.setFileFilter(GAL_FILTER);
            chooser.setDialogTitle("Export Template");
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else if(type == 3)
        {
            currentDir = this.store.getGridDir();
            chooser.setDialogTitle("Load Grid");
            chooser.addChoosableFileFilter(GRD_FILTER);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);

            if ( panel != null
                && panel instanceof DirectoryPanel)
                ((DirectoryPanel)panel).setFileChooser(chooser);
        }
        else if (type == 4)
        {
            this.currentDir = this.store.getGridDir();
            chooser.setDialogTitle("Save Grid");
            String name = "gridFile.grd";
            chooser.addChoosableFileFilter(GRD_FILTER);
            chooser.setSelectedFile(new File(currentDir.getFile(), name));
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else if (type == 5)
        {
            this.currentDir = this.store.getImageDir();
            chooser.setDialogTitle("Select a Review File");
            chooser.setFileFilter(new
                                  SuffixFileFilter("sst",
                                                  "Review snapshot files(*.sst)"));
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        else if(type == 6)
        {
            this.currentDir = this.store.getImageDir();
            // Type 6 needs a session: both check boxes read and write the session source's
            // per-field and per-channel flags immediately on each click, not on approval.
            final JCheckBox separateFields = new
                JCheckBox("Separate files for each field");
            separateFields.setSelected(
                this.session.getSource()
                .isFilePerField());

            separateFields.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    session.getSource()
                        .setFilePerField( separateFields.isSelected() );
                }
            });

            JPanel newPanel = new JPanel();
            newPanel.setLayout(new BoxLayout(newPanel, BoxLayout.Y_AXIS));
            newPanel.add(separateFields);

            final JCheckBox box =
                new JCheckBox("Separate files for each channel");
    		box.setSelected( this.session.getSource().getFilePerChannel() );
			box.addActionListener( new ActionListener(){
                @Override
				public void actionPerformed(ActionEvent e)
            	{
            		session.getSource().setFilePerChannel( box.isSelected() );
            	}
    		});
    		newPanel.add( box );
            newPanel.add(Box.createVerticalGlue());
            // the option panel replaces any accessory passed in
            panel = newPanel;
            chooser.setDialogTitle("Save Quantified Data to Directory");
            // Files and directories are both selectable so a new directory name can be typed in;
            // the filter below hides existing plain files but keeps names that do not exist yet.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setFileFilter(new FileFilter()
            {
                @Override
                public boolean accept (File file)
                {
                    return (file.isDirectory() || !file.exists());
                }
                @Override
                public String getDescription()
                {
                    return "Directories";
                }
            });
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else if ( type == 7 )
        {
            this.currentDir = this.store.getGridDir();
            chooser.setDialogTitle( "Load Grid" );
            // The GAL and MAGE filters are only offered when the license allows user-defined
            // templates.
            Set allowed = LicenseManager.getAllowedTemplates();
            chooser.addChoosableFileFilter(this.GRD_FILTER);
            if(allowed.contains( "User Defined" ))
            {
                chooser.addChoosableFileFilter(this.GAL_FILTER);
                chooser.addChoosableFileFilter(MAGE_FILTER);
            }
            chooser.setFileFilter(GRD_FILTER);
            chooser.setCurrentDirectory(currentDir.getFile());
            if ( panel != null && panel instanceof DirectoryPanel )
                ((DirectoryPanel)panel).setFileChooser(chooser);
            chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        }
        else if(type == 17) {
            this.currentDir = this.store.getGridDir();
            chooser.setDialogTitle("Load/Import Template");

            Set allowed = LicenseManager.getAllowedTemplates();
            chooser.addChoosableFileFilter(this.TPL_FILTER);
            // Unlike type 7, a null set of allowed templates is tolerated here and simply hides
            // the GAL and MAGE filters.
            if(allowed!= null &&allowed.contains( "User Defined" ))
            {
                chooser.addChoosableFileFilter(this.GAL_FILTER);
                chooser.addChoosableFileFilter(MAGE_FILTER);
            }

            chooser.setFileFilter(TPL_FILTER);
            chooser.setCurrentDirectory(currentDir.getFile());
            if(panel != null&&panel instanceof DirectoryPanel)
                ((DirectoryPanel)panel).setFileChooser(chooser);

            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        else if ( type == 8 )
        {
            this.currentDir = this.store.getSettingsDir();
            chooser.addChoosableFileFilter(new SuffixFileFilter( "bch",
                "Batch files(*.bch)" ));
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else if (type == 9)
        {
            this.currentDir = this.store.getSettingsDir();
            chooser.addChoosableFileFilter(new SuffixFileFilter( "bch",
                "Batch files(*.bch)" ));
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        }
        else if (type == 11)
        {
            this.currentDir = this.store.getOutputDir();
            chooser.setDialogTitle("Set Output Directory");
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setFileFilter(new FileFilter()
            {
                @Override
                public boolean accept (File file)
                {
                    return (file.isDirectory() || !file.exists());
                }
                @Override
                public String getDescription()
                {
                    return "Directories";
                }
            });
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            if ( panel != null && panel instanceof DirectoryPanel )
                ((DirectoryPanel)panel).setFileChooser(chooser);
        }
        else if (type == 12)
        {
            this.currentDir = this.store.getSettingsDir();
            chooser.setDialogTitle("Load Configuration");
            chooser.setFileFilter(new SuffixFileFilter( "xml" ));
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            if ( panel != null && panel instanceof DirectoryPanel )
                ((DirectoryPanel)panel).setFileChooser(chooser);
        }
        else if (type == 13)
        {
            this.currentDir = this.store.getSettingsDir();
            chooser.setDialogTitle("Save Configuration");
            chooser.setFileFilter(new SuffixFileFilter( "xml" ));
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        }
        else
        {
            throw new IllegalArgumentException( "Bad data type" );
        }

        // The remembered directory is applied after the type branch so every type starts where the
        // last choice of that kind ended.
        if (this.currentDir != null)
            chooser.setCurrentDirectory(this.currentDir.getFile());
        if (panel != null)
            chooser.setAccessory(panel);
        // For these types dispatchFileType stores the chosen directory itself, so stepping up to
        // its parent shows that directory as an entry that can be picked again.
        if (type == 6
			|| type == 11)
            chooser.changeToParentDirectory();



        // Runs when the user approves or cancels, before showDialog returns, so it can still
        // change the selection that is read afterwards.
        chooser.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (chooser.getSelectedFile() != null
					&& (type == 11
					|| type == 6)
					&& !chooser.getSelectedFile().exists())
                {
                    JOptionPane op = new JOptionPane("", JOptionPane.QUESTION_MESSAGE,
                                                     JOptionPane.YES_NO_OPTION);
                    int option = JOptionPane
                        .showConfirmDialog(chooser,
                                           "This directory does not exist. \n"
                                           + "Do you want to create it?");
                    // Yes creates the directory, Cancel clears the selection so the method returns
                    // null, and No opens the dialog again for another choice.
                    if (option == JOptionPane.YES_OPTION)
                        chooser.getSelectedFile().mkdir();

                    if (option == JOptionPane.CANCEL_OPTION)
                        chooser.setSelectedFile(null);

                    if (option == JOptionPane.NO_OPTION)
                        chooser.showDialog(null, null);
                }
                // Overwrite confirmation applies to save dialogs only, skips the directory types,
                // and ignores the cancel button; No reopens the dialog and Cancel clears the
                // selection.
                if (chooser.getDialogType() == JFileChooser.SAVE_DIALOG
						&& chooser.getSelectedFile() != null
						&& chooser.getSelectedFile().exists()
						&& !e.getActionCommand().equals("CancelSelection")
						&& type != 11
						&& type != 6)
                {
                    JOptionPane op = new JOptionPane("", JOptionPane.QUESTION_MESSAGE,
                                                     JOptionPane.YES_NO_OPTION);
                    int option = JOptionPane
                        .showConfirmDialog(chooser,
                                           "This file already exists. \n"
                                           + "Do you want to overwrite?");

                    if (option == JOptionPane.NO_OPTION)
                        chooser.showDialog(null, null);

                    if (option == JOptionPane.CANCEL_OPTION)
                        chooser.setSelectedFile(null);
                }
            }
        });
        // Modal: blocks until the dialog closes, with the main application window as parent.
        int returnVal = chooser.showDialog(ImageneGui.getInstance(), null);
        File file = chooser.getSelectedFile();
        if (file != null
            && returnVal == JFileChooser.APPROVE_OPTION)
        {
            this.selectedFile.setReference(file.toString());
            if(type == 1
            || type == 2
            || type == 15
            || type == 16
            || type == 7
            || type == 17)
            {
                // Sets the static format from the selected filter's description; the checks run in
                // order and the last match wins, e.g. "MAGE-ML format (*.xml)" contains "MAGE" and
                // gives TYPE_MAGE, while "Array Lists (*.gal)" gives TYPE_GAL.
                final String filter = chooser.getFileFilter().getDescription();
                if(filter.indexOf("*.gal")>-1)fileType = TYPE_GAL;
                if(filter.indexOf("MAGE")>-1)fileType = TYPE_MAGE;
                if(filter.indexOf("*.tpl")>-1)fileType = TYPE_TPL;

            }


            // Stores the chosen file as the new remembered location for this dialog type.
            this.dispatchFileType( new ObservableFile(file), type );

            return this.selectedFile;
        }
        return null;

	}
    /**
     * Allows the user to choose a single file using the chooser.
     * @param e ActionEvent - Used if appropriate to indicate that this is a
     * response to a specific button.
     * @return File - The selected file.  Null if the file is not valid or if
     * request is canceled.
     */
    public File chooseFile(ActionEvent e)
    {
        // Type 6 is the quantified-output directory dialog, so this needs a session-bound
        // instance.
        ResourceRef ref = this.createFromPanel(null,
        			6, e);
        if (ref != null)
            return ref.getFile();
        else
            return null;
    }

	/**
	 * Maps each dialog type to the store setting it updates: image types to the image dir,
	 * template and grid types to the grid dir, configuration and batch types to the settings dir,
	 * and type 11 to the output dir. Types not listed change nothing.
	 */
	private void dispatchFileType(final ObservableFile file, final int type)
    {
        switch (type)
        {
            case 6:
            case 10:
            case 5:
                this.store.setImageDir(file);
                break;
            case 0:
            case 1:
            case 2:
            case 15:
            case 16:
            case 3:
            case 17:
            case 4:
            case 7:
			    this.store.setGridDir(file);
			    break;
            case 12:
            case 13:
			case 8:
			case 9:
        	    this.store.setSettingsDir(file);
			    break;
            case 11:
        	    this.store.setOutputDir(file);
			    break;
        }

    }

    /**
     * Reads a gene ID data set through readGeneIdFile and points currentDir at the file's parent;
     * returns null for a null ref and wraps any failure in an Exception carrying the original
     * message.
     */
    public GridDataSet loadGrid(ResourceRef ref, boolean makeModal)
        throws Exception
    {
        if ( ref != null )
        {
            File file = new File(ref.getReference().toString());
            if ( file != null )
            {
                if (this.currentDir != null)
                    this.currentDir.setFile(file.getParentFile());
                try
                {
                    return this.readGeneIdFile( file );
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("Couldn't load Gene ID file.  "
                                        +e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Protected so a subclass can supply a different reader; loadGrid calls it for every load.
     */
    protected GridDataSet readGeneIdFile( File f )
        throws java.io.IOException
    {
        return GridDataSet.loadFile( f );
    }

    /**
     * Passes the static fileType to the factory, so it must already match the file, for example
     * after createFromPanel or loadSource.
     */
    public GridControlPoints loadGridFrom(ResourceRef ref,
                                                                         Grid oldGrid, boolean makeModal) throws Exception
    {
        return GridFactory.getInstance()
            .buildGrid(ref, oldGrid, this.session, fileType, makeModal);
    }

	/**
	 * Writes the grid as GAL or MAGE-ML depending on the static fileType; a name without a dot
	 * gets the matching extension, e.g. "chip" becomes "chip.gal".
	 */
	public void saveGrid( ResourceRef ref, Grid oldGrid, GridDataSet data )
		throws Exception
	{
		if (ref != null)
        {
       		File file = new File(ref.getReference().toString());
            ImageneGui mf = ImageneGui.getInstance();

			try
			{
                if(fileType == TYPE_GAL)
                {
          	        // Defaults to 0.1 and otherwise uses the reciprocal of the first image's
          	        // microns per pixel, e.g. 5 microns per pixel gives 0.2.
          	        double pixelSizeInMicrons = 0.1;
                    if(file.getName().indexOf('.')==-1)
                         file = new File(file.getParentFile(), file.getName()+".gal");
      	            if(this.session.getImageData().getImage(0)!=null)
      	    	        pixelSizeInMicrons = 1.0/
      		                this.session.getImageData().getImage(0).getMicronsPerPixel();
                    GalFile gal = new GalFile(file, pixelSizeInMicrons);
                    gal.setContents(new GridSignature(oldGrid, data));
                    boolean success = gal.save();
                    System.out.println("GAL");
                    if(success)
                        JOptionPane.showMessageDialog(mf,
                            Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
                                "Templates_Saved"));

                    else {
                        JOptionPane.showMessageDialog(mf,
                            Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
                            "Failed_to_save_templates"));
                        // The user has already been told, but the exception still reaches the
                        // caller so it can stop further steps.
                        throw new IOException("Could not save GAL file.");
                    }

                } else {
                    if(fileType == TYPE_MAGE)
                    {
                        try {
                            if(file.getName().indexOf('.')==-1)
                                 file = new File(file.getParentFile(), file.getName()+".xml");

                            MageMlWriter2.writeDocument(file, oldGrid , file.getName());
                                JOptionPane.showMessageDialog(mf,
                                    Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
                                        "Templates_Saved"));

                        } catch (Exception e) {
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(mf,
                            Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
                                "Failed_to_save_templates "));
                                throw new IOException("Could not save MAGE-ML file.");
                        }
                    }
                }
			}
			catch (IOException e)
			{
			   // Only the message is kept; the rethrown IOException is a new object.
			   throw new IOException( e.getMessage() );
			}
        }
	}

	/**
	 * Reads a file written by exportGrid: ObjectSerializer returns the stored map, which
	 * GridControlPoints rebuilds; any failure becomes "Invalid Grid file".
	 */
	public GridControlPoints readGrid( ResourceRef ref )
    	throws Exception
    {
        if ( ref != null )
        {
            File file = new File(ref.getReference().toString());
            if ( file != null )
            {
                try
                {
                    return new GridControlPoints(
                        ObjectSerializer.readObject(file));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new Exception("Invalid Grid file");
                }
            }
        }
        return null;
    }
    /**
     * The extension check is case-sensitive, so "a.GRD" is written as "a.GRD.grd"; the grid is
     * saved as a map carrying the final file name.
     */
    public void exportGrid(ResourceRef ref, Grid oldGrid)
        throws Exception
    {
        if (ref != null)
        {
            File file = new File(ref.getReference().toString());
            // append the ".grd" extension if it is missing
            if(!file.getName().endsWith(".grd"))
            {
                file  = new File(file.getParentFile(), file.getName()+".grd");
            }
            ObjectSerializer.writeObject(
                (new GridControlPoints(oldGrid, file.getName())).toMap(),
           file);
        }
    }

	/**
	 * ref names the output directory, created with its parents if missing. The snapshot goes there
	 * as the first image's name with an sst extension, e.g. "slide1.tif" gives "slide1.sst"; the
	 * report is also written unless batch is true.
	 */
	public void applyConfig( ResourceRef ref, Snapshot snapshot,
							 DataSession session, boolean batch )
		throws Exception
	{
		if ( ref != null )
        {
        	try
            {
        		File file = new File(ref.getReference().toString());
	            if ( !file.exists() && !file.mkdirs() )
    	        {
        	  		throw new Exception("Couldn't save output files");
            	}
                long start = System.currentTimeMillis();
	            this.writeSnapshotFile( snapshot,
        	                        new File( ref.getReference().toString(),
							             replaceExtension(snapshot.images[0].name,
							             				  "sst") ) );
                long elapse = System.currentTimeMillis() - start;
                double elapse_sec = ((double)elapse) / 1000D;
                System.err.println("snapshot save time = " + elapse_sec);
            	if (!batch)
            		ReportWriter.exportFile( snapshot, new File( ref.getReference().toString() ), isSeparateChannels( snapshot ) );
        	}
	        catch (IOException e)
    	    {
        		throw new IOException( e.getMessage() );
        	}
	    }
	}

    /**
     * Reads the per-channel flag from the snapshot's own parameters, so the report follows the
     * settings saved with the snapshot.
     */
    private static boolean isSeparateChannels(Snapshot snapshot) {
        return snapshot.parameters.settings.getFilePerChannel();
    }

    /**
     * Exports one report per file into the directory named by ref; a null ref does nothing.
     */
    public void applySettings( ResourceRef ref, Snapshot snapshot,
				 DataSession session, boolean makeModal) throws Exception
    {
            if ( ref != null ) {
                ReportWriter.exportPerFile(
                    snapshot, new File( ref.getReference().toString() ),
                    isSeparateChannels( snapshot ) );
            }
    }

	private void writeSnapshotFile( Snapshot snapshot, File file )
		throws IOException
	{
    	SnapshotFile.writeSnapshot(snapshot, file);
    }

    /**
     * Replaces text after the last dot, e.g. ("a.b.tif", "sst") gives "a.b.sst" and ("scan",
     * "sst") gives "scan.sst". With a null or empty extension it strips from the last dot, so
     * "scan.tif" becomes "scan"; on that path the name must contain a dot, as substring(0, -1)
     * throws.
     */
    public static String replaceExtension( String filename, String extension)
    {
        int i = filename.lastIndexOf('.');
        if (extension != null && !extension.equals("")) {
            if (i >= 0) {
                filename = filename.substring(0, i+1) + extension;
            } else {
                filename += "." + extension;
        }
        } else {
        	filename = filename.substring(0, i);
        }
        return filename;
    }



    /**
     * Returns false only for a .grd reference, checked in any letter case, and true for everything
     * else.
     */
    public boolean isReady(ResourceRef source)
    {
        if (source.getReference().toString()
        	.toLowerCase().endsWith(".grd") )
            return false;
        return true;
    }


    /**
     * Reads a snapshot file such as one written by applyConfig; a null ref returns null.
     */
    public Snapshot getConfig( ResourceRef ref ) throws Exception
    {
    	if (ref == null)
        	return null;
        return SnapshotFile
    		.readSnapshot(
	    		new File(ref.getReference().toString()));
   	}

    /**
     * Attempts to discover the correct file type (.gal, MAGE-ML .xml, .tpl) by
     * looking at the file and extension.
     * @param file File
     * @return the file type, or -1 for an XML file that is not MAGE-ML
     */
    public static int detectFileType(File file)
    {
      	// Only the extension decides, in any letter case, except .xml, which must also pass
      	// MAGE-ML validation; any other extension, .grd included, falls back to TYPE_TPL.
      	String name = file.getName();
       	if(name.toLowerCase().endsWith(".gal"))
            return TYPE_GAL;
       	else if(name.toLowerCase().endsWith(".tpl"))
            return TYPE_TPL;
       	else if(name.toLowerCase().endsWith(".xml") )
        {
            if (MagePatternReader.validate(file))
                return TYPE_MAGE;
            else
                return -1;
        }
       	else return TYPE_TPL;
    }

	/**
	 * Loads a template and sets the static fileType from the file itself, so a later loadGridFrom
	 * uses the same format. Returns null for a null ref or when the license refuses the template,
	 * and throws for unreadable files.
	 */
	public GridSignature loadSource( ResourceRef ref, boolean batch ) throws Exception
	{
        if ( ref != null ) {
      	  	File file = new File (ref.getReference().toString());
      	    ObjectInputStream in = null;
            if ( file != null )
            {
      	        fileType =  detectFileType( file );
                if (fileType == -1){
                    throw new Exception("Unable to parse file, please make sure that XML template file points to a valid DTD file.");
                }

                GridSignature macroTemplate = null;
                Object inputList = null;

                if(fileType == TYPE_GAL) {
               	    try {
        	  	        // Same pixel size rule as saveGrid: 0.1 unless the first image supplies
        	  	        // microns per pixel.
        	  	        double pixelSizeInMicrons = 0.1;
       		            if(this.session.getImageData().getImage(0)!= null) {
        	    	        pixelSizeInMicrons = 1.0/ this.session.getImageData().getImage(0).getMicronsPerPixel();
       		            }

            	        GalFile gal = new GalFile(file, pixelSizeInMicrons);

                        macroTemplate = gal.load(batch);
                    } catch (Exception e) {
                      e.printStackTrace();
                      throw new Exception("Invalid GAL file: "+e.getMessage());
                    }
                } else if(fileType == TYPE_MAGE) {
                    try {
          	  	        double pixelSizeInMicrons = 0.1;
       		            if(this.session.getImageData().getImage(0)!= null) {
        	    	        pixelSizeInMicrons = 1.0/ this.session.getImageData().getImage(0).getMicronsPerPixel();
       		            }
                        macroTemplate = MagePatternReader.read(file, pixelSizeInMicrons);
                    } catch (Exception e) {
                      e.printStackTrace();
                      throw new Exception("Invalid MAGE-ML file: "+e.getMessage());
                    }
                } else {

                   try {
              	      in = new ObjectInputStream(new FileInputStream(file));
                      macroTemplate =  (GridSignature)in.readObject();
                      final Set allowed = LicenseManager.getAllowedTemplates();
                      if(!LicenseManager.isLite())
                          allowed.add( "User Defined" );
                      final Set selected = LicenseManager.getAllowedTemplates();
                      // A template that does not match the licensed template set is refused with
                      // an error dialog and null, not an exception, so callers must check for
                      // null.
                      if(macroTemplate != null
                              && selected != null
                              && ! macroTemplate.matches( selected ) )
                      {
                          ErrorDialog.showErrorMessage
                              ( "Your license doesn't permit that template" );
                          return null;
                      }
      	        } catch (Exception e) {
                  e.printStackTrace();
                  throw new Exception("Invalid Template file "+e.getMessage());
                } finally {
              	  // Closing happens on every path, including the license refusal; a failure to
              	  // close is only printed and does not hide the result.
              	  if (in != null)
		                try {in.close();}
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            } // For Tpl file

                return macroTemplate;
      	    }
      	}

    	return null;
   	}




    /**
     * Opens one channel of an image by splitting the path into directory, with a trailing
     * separator, and file name; a null ref returns null.
     */
    public BaseRasterWarp loadImage( ResourceRef ref, int chosenChannel )
    	throws Exception
    {
	    if (ref != null)
    	{
        	try
            {
                File file = new File(ref.getReference().toString());
                return BaseRasterWarp.openFileAt(
                	file.getParent() + File.separator, file.getName(),
                	chosenChannel, null );
            }
            catch (IOException e)
            {
            	throw new IOException( e.getMessage() );
            }
        }
        return null;
    }

	/**
	 * Multi-selection variant limited to image files. Only type 10 updates currentDir and the
	 * title; for other types the dialog opens wherever the previous dialog left currentDir.
	 */
	public ResourceRef[] createAllFromPanel(final JPanel panel,
		final int type, ActionEvent e)
	{
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        final JFileChooser chooser = new JFileChooser();
        chooser.setPreferredSize(new Dimension(500, 350));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter( ImageReader.imageFilter );
        Dimension s = chooser.getSize();
        chooser.setLocation(
   			new Point( (d.width - s.width) / 2,
   					  (d.height - s.height) / 2));

        if (type == 10)
        {
            this.currentDir = this.store.getImageDir();
            chooser.setDialogTitle("Load images");
            if (panel != null
            	&& panel instanceof DirectoryPanel)
                ((DirectoryPanel)panel).setFileChooser(chooser);
        }

        if (this.currentDir != null)
            chooser.setCurrentDirectory(this.currentDir.getFile());
        if (panel != null)
            chooser.setAccessory(panel);

		// No parent window is given here, unlike createFromPanel.
		int returnVal = chooser.showDialog(null, null);
        File[] selectedFiles = chooser.getSelectedFiles();

        if (selectedFiles != null
            && returnVal == JFileChooser.APPROVE_OPTION)
		{
			// The remembered image directory is taken from the first selected file only; the
			// returned array keeps the chooser's order.
			this.dispatchFileType(new ObservableFile(selectedFiles[0]), type);

			ResourceRef[] refs = new ResourceRef[selectedFiles.length];

			for (int i =0; i< selectedFiles.length; i++)
			{
                refs[i] = new ResourceRef();
                refs[i].setReference( selectedFiles[i].toString() );
			}
            return refs;
		}
        return null;
	}

    /**
     * Single-selection image chooser whose title names the channel being loaded; otherwise it
     * behaves like createAllFromPanel.
     */
    public ResourceRef createNamedFromPanel(final JPanel panel,
    		final int type, String channelName)
    {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        final JFileChooser chooser = new JFileChooser();
        chooser.setPreferredSize(new Dimension(500, 350));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter( ImageReader.imageFilter );
        Dimension s = chooser.getSize();
        chooser.setLocation(
   			new Point( (d.width - s.width) / 2,
   					  (d.height - s.height) / 2));

        if (type == 10)
        {
            this.currentDir = this.store.getImageDir();
            chooser.setDialogTitle("Load image " + channelName);
            if (panel != null
            	&& panel instanceof DirectoryPanel)
                ((DirectoryPanel)panel).setFileChooser(chooser);
        }

        if (this.currentDir != null)
            chooser.setCurrentDirectory(this.currentDir.getFile());
        if (panel != null)
            chooser.setAccessory(panel);

		int returnVal = chooser.showDialog(null, null);
        File file = chooser.getSelectedFile();

        if (file != null
            && returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.dispatchFileType(new ObservableFile(file), type);
            ResourceRef reference = new ResourceRef();
            reference = new ResourceRef();
            reference.setReference( file.toString() );
            return reference;
		}
        return null;
	}



    /**
     * Writes the batch set as XML; a name without a dot gets ".bch", e.g. "run" becomes "run.bch".
     * A null source throws NullPointerException.
     */
    public void storeState( ResourceRef source, BatchRunner.BatchSet batch )
    	throws Exception
    {
    	if (source == null)
        	throw new NullPointerException("Invlaid reference.");

    	File file = new File(source.getReference().toString());
        try
        {
			if ( file.getName().lastIndexOf('.')<0 )
                file = new File(file.getParentFile(),
        			file.getName()+".bch");

            XmlDocument doc = new XmlDocument();
            doc.appendChild(batch.toXml(doc));

        	OutputStream os = new BufferedOutputStream(
        		new FileOutputStream(file) );
        	doc.write(os);
        	os.close();
		}
        catch (IOException e)
        {
        	throw new IOException( e.getMessage() );
        }
	}

    /**
     * Reads a batch file written by storeState: only the first element node among the document's
     * children, the root, is loaded, so an empty document yields an empty BatchSet.
     */
    public BatchRunner.BatchSet retrieveState( ResourceRef source )
    	throws Exception
    {
    	if (source == null)
        	throw new NullPointerException(
        		"Unable to load batch due to invalid reference");
        try
        {
	    	XmlDocument doc = XmlDocument.createXmlDocument(
            	new File(source.getReference().toString())
            		.toURL().toString() );
        	BatchRunner.BatchSet batches = new BatchRunner.BatchSet();
            NodeList list = doc.getChildNodes();
            for (int i=0; i< list.getLength(); i++)
            {
        		if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                	batches.loadFromXml( list.item(i) );
            		break;
            	}
        	}
            return batches;
        }
        catch (Exception e)
        {
        	// Any failure, parsing included, is rethrown as a plain Exception with only its
        	// message.
        	throw new Exception(
        		e.getMessage() );
        }
    }




    public void saveBatchSnapshot( Snapshot snapshot,
    	BatchRunner.BatchEntry batchEntry, String[] options )
    	throws IOException
    {
    	// Always exports with separate channels, whatever the snapshot's own setting.
    	ReportWriter.exportFile( snapshot,
    		new File(batchEntry.destination.getReference().toString()), true );
    }

    public void runBatch( DataSession session, Snapshot snapshot,
    	BatchRunner.BatchEntry batchEntry, String[] options, Normalizer normalizer )
    	throws Exception
    {
        String name = snapshot.images[0].name;

        // The first image name must contain a dot; its base name feeds every output, e.g.
        // "slide1.tif" gives "slide1_final.grd", "slide1.sst" and "slide1_normalized.txt" in the
        // destination directory.
        String gridFile = name.substring(0, name.lastIndexOf('.')) + "_final.grd";
        File grdFile = new File( batchEntry.destination.getReference().toString(), gridFile);
        this.exportGrid( new ResourceRef( grdFile ), snapshot.grid );

        String ssnFile = name.substring(0, name.lastIndexOf('.')) + ".sst";
        // batch is true, so only the snapshot file is written here and the report is left to the
        // batch run.
        this.applyConfig( batchEntry.destination, snapshot, session, true );


        if ( normalizer != null )
        {
            SpotTableModel model = new SpotTableModel( normalizer, snapshot );
            JTable table = new JTable( model );
            // ExportWriter is configured through static setters, so these must run right before
            // writeAnalysisTable.
            ExportWriter.setNormalized( true );
            ExportWriter.setEditionName(Edition.getEditionName());
            String normalizedFile = name.substring(0, name.lastIndexOf('.')) + "_normalized" + ".txt";
            ExportWriter.writeAnalysisTable( table, new File( batchEntry.destination.getReference().toString(), normalizedFile), this.session, snapshot );
        }
    }




	/**
	 * Parses an XML parameter file into a flat map, copies it into a new ImageConfig named after
	 * the path, and initializes it; setProcessor writes the same flat format.
	 */
	public ImageConfig getProcessor( ResourceRef source ) throws Exception
    {
    	if (source == null)
    		return null;
    	File file = new File(source.getReference().toString());
		Map map = new ParameterFile().parse(
			XmlDocument.createXmlDocument(file.toURL().toString()));
		ImageConfig config = new ImageConfig(source.getReference().toString());
		ConfigMaps.updateParametersFlat(config, map);
        config.initialize();
        return config;
	}

	public void setProcessor( ImageConfig config, ResourceRef source ) throws Exception
    {
		Map map = ConfigMaps.toFlatMap(config);
		XmlDocument xmlDoc = new XmlDocument();
		xmlDoc.appendChild( new ParameterFile().toNode(xmlDoc, map) );
    	File file = new File(source.getReference().toString());
		// A name without a dot gets ".xml", matching the filter used by the configuration dialogs,
		// types 12 and 13.
		if ( file.getName().lastIndexOf('.')<0 )
			file = new File(file.getParentFile(),
		    file.getName()+".xml");
    	OutputStream os = new BufferedOutputStream(
		    		new FileOutputStream(file) );
    	xmlDoc.write(os);
    	os.close();
	}

    /**
     * Default parameter file location inside the user configuration directory, in the format
     * getProcessor reads.
     */
    public ResourceRef createContext()
    {
    	return new ResourceRef(
    	    ImageneApp.userConfigDir + File.separator + "ImageneParameters.xml");
    }

	/**
	 * Rebinds this chooser to another session's settings and session instead of releasing
	 * anything.
	 */
	public void dispose(DataSession session)
	{
		this.store = session.getSettings().getGeneralSettings();
		this.session = session;
	}




	public BaseRasterWarp[] loadImages( ResourceRef source,
		AffineViewPort vp, boolean isBatch ) throws Exception
    {
    	if (source == null)
        	return null;

        File file = new File(source.getReference().toString());
        try
        {
        	// Opens every image that belongs with the chosen file, placed through the given
        	// viewport.
        	return BaseRasterWarp.openAll(
	    		file.getParent() + File.separator,
            	file.getName(), vp);
        }
        catch (IOException e)
        {
    		// The new exception names the file and includes the original exception's text.
    		throw new IOException("Unable to load " +
    			file.getName() + ".\n" + e);
    	}
    }
    public String getPath(ResourceRef ref) throws Exception
    {
        return ref.getReference().toString();
    }
    /**
     * Joins base and object reference with the platform separator; the caller must close the
     * returned stream.
     */
    public InputStream openResource(String baseReference, String objectReference) throws Exception
    {
        return new BufferedInputStream
            (new FileInputStream
             (new File(baseReference + File.separator + objectReference)));
    }

    public void clearCache()
    {
      // do nothing
    }
    /**
     * Passing true releases the license and ends the whole JVM; false does nothing.
     */
    public void setBusy(boolean flag) {
        if(flag)
        {
            LicenseManager.releaseLicense();
            System.exit(0);

        }
    }

}
