/*
 * Collects the inputs for a batch run in a modal dialog and turns them into batch entries: images,
 * either a grid file or a template, an optional gene ID file, a configuration and an output
 * directory. Each browse button writes its directory holder into the general settings, asks
 * ImageGridActions for a resource reference, stores it in a field, shows its path in a label and
 * re-checks whether OK may be enabled. showDialog blocks on the modal dialog and, after OK, opens
 * every chosen image with ImageReader and emits one BatchRunner.BatchEntry per image channel, each
 * sharing the same grid, template, gene ID, configuration and output choices. setValuesWithGrid
 * and setValuesWithoutGrid fill the same fields directly, without any chooser.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.swing.DirectoryPanel;
import com.ixbenia.i18n.Terms;
import com.ixbenia.image.reader.ImageReader;
import com.ixbenia.imagene.ImageneSettings;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.spot.BatchRunner;

import com.ixbenia.image.reader.ImageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/**
 * Swing panel that collects the inputs for batch entries: one or more images, a grid file or a
 * template, an optional gene ID file, a configuration and an output directory. It is only built
 * through createBatchEntry, which places it as the sole content of a modal dialog; cancel, confirm
 * and showDialog cast the top-level ancestor to JDialog and rely on that.
 */
public class BatchEntryPanel extends JPanel
{
    /**
     * True while the grid selection is a template. In that mode geneIdFile stays null, the gene ID
     * button is disabled and the gene ID label shows the template path.
     */
    private boolean referenceMode = false;
    /**
     * Set by confirm or cancel just before the dialog is hidden, and read by showDialog once the
     * modal show call returns; showDialog clears it first so that a dialog closed from its window
     * frame still counts as not confirmed.
     */
    private boolean confirmed = false;
    ObservableFile imageDirHolder;
    ObservableFile geneIdDirHolder;
    ObservableFile templateDirHolder;
    ObservableFile gridDirHolder;
    ObservableFile configDirHolder;
    ObservableFile outputDirChooserHolder;
    /**
     * Null until images are chosen or set; a non-empty browse result replaces the whole array
     * rather than adding to it.
     */
    ResourceRef[] images;
    ResourceRef geneIdFile;
    /**
     * At most one of gridFile and templateFile is non-null after any browse or setValues call, and
     * createEntry derives its template flag from templateFile alone.
     */
    ResourceRef templateFile;
    ResourceRef gridFile;
    ResourceRef outputDirEntry;
    ResourceRef configFile;
    ImageneSettings settings;
    /**
     * Exposes the image file filter of ImageReader so that other code can reuse it.
     */
    public static final FileFilter IMAGE_FILTER = ImageReader.imageFilter;
    private ImageGridActions actions;
    /**
     * Looked up once, when the class loads, so a change of the Terms language afterwards is not
     * reflected in the chooser captions; each label is paired by index with an entry of
     * chooserDirHolders.
     */
    private static String[] chooserLabels = {Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY, "Image"),
                                             Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                                                           "Grid"),
                                             Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                                                           "Gene_ID"),
                                             Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                                                           "Configuration"),
                                             Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                                                           "Destination")};
    /**
     * Shared by every DirectoryPanel built here, so a directory recorded through one chooser is
     * offered as a shortcut in all the others.
     */
    private ObservableFile[] chooserDirHolders;
    private JScrollPane imageScrollPane;
    private JTextArea imageListArea;
    private JLabel imagesLabel;
    private JLabel geneIdLabel;
    private JLabel spacerLabel;
    private JLabel gridLabel;
    private JLabel gridFileLabel;
    private JLabel geneIdFileLabel;
    private JButton imagesButton;
    private JButton gridFileButton;
    private JButton geneIdButton;
    private JLabel configLabel;
    private JButton configButton;
    private JLabel configFileLabel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton outputDirButton;
    private JLabel outputDirLabel;
    private JLabel outputDirCaptionLabel;

    private BatchEntryPanel (ImageneSettings settings, ImageGridActions actions)
    {
        // initComponents has to run first, because the lines below read the font of imageListArea
        // and updateOkButton touches okButton, and both are only created there.
        initComponents ();
        this.settings = settings;
        this.actions = actions;
        // The grid holder and the gene ID holder both start from the grid directory in settings.
        // templateDirHolder starts from the templates directory instead.
        imageDirHolder = new ObservableFile (settings.getGeneralSettings ().getImageDir ().getFile ());
        gridDirHolder = new ObservableFile (settings.getGeneralSettings ().getGridDir ().getFile ());
        templateDirHolder = new ObservableFile (ImageneActions.templatesDirectory);
        geneIdDirHolder = new ObservableFile (settings.getGeneralSettings ().getGridDir ().getFile ());
        configDirHolder = new ObservableFile (settings.getGeneralSettings ().getSettingsDir ().getFile ());
        outputDirChooserHolder =
            new ObservableFile (settings.getGeneralSettings ().getOutputDir ().getFile ());
        //note that chooserDirholders contains 5 entries - templateDirHolder is not used in the File Chooser
        chooserDirHolders = new ObservableFile [] {imageDirHolder,
                                                   gridDirHolder,
                                                   geneIdDirHolder,
                                                   configDirHolder,
                                                   outputDirChooserHolder};
        // The value labels take the list font (Dialog, plain, 11) so that every path shown in the
        // panel looks the same.
        Font f = imageListArea.getFont ();
        gridFileLabel.setFont(f);
        geneIdFileLabel.setFont(f);
        configFileLabel.setFont (f);
        outputDirLabel.setFont (f);
        // Every reference field is still null at this point, so OK starts disabled.
        updateOkButton ();
    }

    /**
     * OK needs images, a configuration, an output directory and either a grid file or a
     * template. A gene ID file is never required.
     */
    private void updateOkButton ()
    {
        okButton.setEnabled (images != null && configFile != null &&
                             outputDirEntry != null &&
                             (templateFile != null || gridFile != null));
    }

    /**
     * Opens a multi-selection chooser at the holder's directory, with a DirectoryPanel shortcut
     * accessory. On approval the parent of the first selected file goes into the holder, so
     * picking /data/a.tif and /data/b.tif makes the next chooser open in /data. The selection is
     * returned as is, and null is returned when the user cancels.
     */
    private File[] chooseMultipleFiles (FileFilter filter, ObservableFile fileHolder)
    {
        System.err.println ("In getMultipleFiles");
        JFileChooser chooser = new JFileChooser (fileHolder.getFile ());
        chooser.setFileFilter (filter);
        chooser.setMultiSelectionEnabled (true);
        DirectoryPanel panel = new DirectoryPanel (chooserLabels, chooserDirHolders);
        panel.setFileChooser (chooser);
        chooser.setPreferredSize (new Dimension (500, 350));
        chooser.setAccessory (panel);
        int result = chooser.showOpenDialog (this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File[] outFiles = chooser.getSelectedFiles ();
            if (outFiles != null && outFiles.length > 0)
            {
                fileHolder.setFile (outFiles[0].getParentFile ());
            }
            return outFiles;
        }
        return null;
    }

    /**
     * Single-file counterpart of chooseMultipleFiles: the holder moves to the parent directory of
     * the chosen file, and null is returned when the chooser is cancelled.
     */
    private File chooseSingleFile (FileFilter filter, ObservableFile fileHolder)
    {
        JFileChooser chooser = new JFileChooser (fileHolder.getFile ());
        chooser.setFileFilter (filter);
        DirectoryPanel panel = new DirectoryPanel (chooserLabels, chooserDirHolders);
        panel.setFileChooser (chooser);
        chooser.setPreferredSize (new Dimension (500, 350));
        chooser.setAccessory (panel);
        int result = chooser.showOpenDialog (this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File outFile = chooser.getSelectedFile ();
            if (outFile != null)
            {
                // Only the directory is kept, so the next chooser opened with this holder starts
                // beside the last chosen file instead of inside it.
                fileHolder.setFile (outFile.getParentFile ());
            }
            System.out.println(fileHolder.getFile());
            return outFile;
        }
        return null;
    }

    /**
     * Directory-only chooser. On approval the holder receives the parent of the chosen directory:
     * choosing /data/out leaves the holder at /data and returns /data/out.
     */
    private File chooseDirectory (ObservableFile fileHolder)
    {
        JFileChooser chooser = new JFileChooser (fileHolder.getFile ());
        chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
        DirectoryPanel panel = new DirectoryPanel (chooserLabels, chooserDirHolders);
        panel.setFileChooser (chooser);
        chooser.setPreferredSize (new Dimension (500, 350));
        chooser.setAccessory (panel);
        int result = chooser.showOpenDialog (this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File outFile = chooser.getSelectedFile ();
            if (outFile != null)
            {
                fileHolder.setFile (outFile.getParentFile ());
            }
            return outFile;
        }
        return null;
    }

    /**
     * Grid layout: rows 0 to 4 hold images, grid/template, gene ID, configuration and output. Column 0
     * holds captions, columns 1 to 2 hold values and column 3 holds browse buttons. Row 5 holds OK
     * and Cancel.
     */
    private void initComponents() {
        // All components are created before any is added or given a listener, because the
        // listeners below call methods that use other fields.
        imageScrollPane = new JScrollPane();
        imageListArea = new JTextArea();
        imagesLabel = new JLabel();
        geneIdLabel = new JLabel();
        spacerLabel = new JLabel();
        gridLabel = new JLabel();
        gridFileLabel = new JLabel();
        geneIdFileLabel = new JLabel();
        imagesButton = new JButton();
        gridFileButton = new JButton();
        geneIdButton = new JButton();
        configLabel = new JLabel();
        configButton = new JButton();
        configFileLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        outputDirButton = new JButton();
        outputDirLabel = new JLabel();
        outputDirCaptionLabel = new JLabel();

        setLayout(new GridBagLayout());

        // The equal minimum and preferred sizes keep the image list at 90 by 70 pixels even when
        // the dialog is packed or shrunk.
        imageScrollPane.setPreferredSize(new Dimension(90, 70));
        imageScrollPane.setMinimumSize(new Dimension(90, 70));
        imageListArea.setEditable(false);
        imageListArea.setFont(new Font(
                                  "Dialog", Font.PLAIN, 11));
        imageListArea.setBackground(new Color(
                                        204, 204, 204));
        imageScrollPane.setViewportView(imageListArea);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.ipadx = 1;
        // Only the image list has non-zero weights, so it takes all extra width and height when
        // the dialog is resized, while the other rows keep their packed size.
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        add(imageScrollPane, gridBagConstraints1);


        imagesLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Images") +
                            ":");
        imagesLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.insets = new Insets(0, 0, 0, 4);
        gridBagConstraints2.anchor = GridBagConstraints.NORTHEAST;
        add(imagesLabel, gridBagConstraints2);


        // This caption sits on row 2, the same row as geneIdFileLabel and geneIdButton. The grid value
        // and its button are on row 1, next to the Grid caption on row 0... row 1.
        geneIdLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Gene_ID") +
                            ":");
        geneIdLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.insets = new Insets(0, 0, 0, 4);
        gridBagConstraints3.anchor = GridBagConstraints.EAST;
        add(geneIdLabel, gridBagConstraints3);

        spacerLabel.setText("jLabel3");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        add(spacerLabel, gridBagConstraints);

        gridLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Grid") +
                          ":");
        gridLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.insets = new Insets(0, 0, 0, 4);
        gridBagConstraints4.anchor = GridBagConstraints.EAST;
        add(gridLabel, gridBagConstraints4);


        gridFileLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "None_Selected"));
        gridFileLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.gridwidth = 2;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        add(gridFileLabel, gridBagConstraints5);


        geneIdFileLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "None_Selected"));
        geneIdFileLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.gridwidth = 2;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        add(geneIdFileLabel, gridBagConstraints6);


        // Each browse button has its own anonymous listener that forwards to one private handler,
        // and each handler updates one field pair (reference and label).
        imagesButton.setText("...");
        imagesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseImages(evt);
            }
        });

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 3;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.anchor = GridBagConstraints.NORTH;
        add(imagesButton, gridBagConstraints7);


        gridFileButton.setText("...");
        gridFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseGridOrTemplate(evt);
            }
        });

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 3;
        gridBagConstraints8.gridy = 1;
        add(gridFileButton, gridBagConstraints8);


        geneIdButton.setText("...");
        geneIdButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseGeneId(evt);
            }
        });

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 3;
        gridBagConstraints9.gridy = 2;
        add(geneIdButton, gridBagConstraints9);


        configLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Configuration") +
                            ":");
        configLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 3;
        gridBagConstraints10.insets = new Insets(0, 0, 0, 4);
        gridBagConstraints10.anchor = GridBagConstraints.EAST;
        add(configLabel, gridBagConstraints10);


        configButton.setText("...");
        configButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseConfig(evt);
            }
        });

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 3;
        gridBagConstraints11.gridy = 3;
        add(configButton, gridBagConstraints11);


        configFileLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "None_Selected"));
        configFileLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 3;
        gridBagConstraints12.gridwidth = 2;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        add(configFileLabel, gridBagConstraints12);


        okButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                confirm(evt);
            }
        });

        // OK sits in column 1 anchored east and Cancel in column 2 anchored west, so the two
        // buttons meet in the middle under the value columns.
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 5;
        gridBagConstraints13.anchor = GridBagConstraints.EAST;
        add(okButton, gridBagConstraints13);


        cancelButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancel(evt);
            }
        });

        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 2;
        gridBagConstraints14.gridy = 5;
        gridBagConstraints14.anchor = GridBagConstraints.WEST;
        add(cancelButton, gridBagConstraints14);


        outputDirButton.setText("...");
        outputDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseOutputDir(evt);
            }
        });

        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 3;
        gridBagConstraints15.gridy = 4;
        add(outputDirButton, gridBagConstraints15);


        outputDirLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "None_Selected"));
        outputDirLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 4;
        gridBagConstraints16.gridwidth = 2;
        gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
        add(outputDirLabel, gridBagConstraints16);


        outputDirCaptionLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Output_Directory"));
        outputDirCaptionLabel.setForeground(Color.black);
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 4;
        gridBagConstraints17.insets = new Insets(0, 0, 0, 4);
        gridBagConstraints17.anchor = GridBagConstraints.EAST;
        add(outputDirCaptionLabel, gridBagConstraints17);

    }

    /**
     * The chosen output reference is stored in outputDirEntry, shown in the label and written as
     * the new holder path. A null result from createFromPanel, such as a cancelled chooser, leaves
     * every field as it was.
     */
    private void browseOutputDir (ActionEvent evt)
    {
        DirectoryPanel panel =
            new DirectoryPanel (chooserLabels, chooserDirHolders);
        // The holder is handed to the general settings before createFromPanel runs, so the
        // settings object and this panel then share the same ObservableFile instance.
        settings.getGeneralSettings ().setOutputDir (outputDirChooserHolder);
        ResourceRef ref = actions.createFromPanel (panel, 11, evt);
        if (ref != null)
        {
            outputDirEntry = ref;
            outputDirLabel.setText (ref.getReference ().toString ());
            outputDirChooserHolder.setFile (new File (ref.getReference ().toString ()));
            updateOkButton ();
        }
    }

    /**
     * Hiding the modal dialog is what makes the show call in showDialog return; confirmed must be
     * set before that happens.
     */
    private void cancel (ActionEvent evt)
    {
        confirmed = false;
        ((JDialog) getTopLevelAncestor ()).hide ();
    }

    /**
     * Reachable only while OK is enabled, and updateOkButton enables OK only once images,
     * configuration, output and a grid or template are all set.
     */
    private void confirm (ActionEvent evt)
    {
        confirmed = true;
        ((JDialog) getTopLevelAncestor ()).hide ();
    }


    /**
     * Shows the modal dialog and, if OK was pressed, builds one entry per channel of each chosen
     * image, in image order and then channel order. For example, two images with three and two
     * channels give five entries. Returns null when the dialog ends any other way. With reset, the
     * image list is cleared, but every other choice is kept from the last call.
     */
    public BatchRunner.BatchEntry[] showDialog (boolean reset)
    {
        confirmed = false;
        if (reset)
        {
            images = null;
            imageListArea.setText ("");
        }
        ImageReader reader = null;
        // The button state is refreshed before showing, because setValuesWithGrid and
        // setValuesWithoutGrid fill the fields without calling updateOkButton.
        updateOkButton ();
        ((JDialog) getTopLevelAncestor ()).show ();
        // Confirmation is only possible with OK enabled, so images is non-null inside this branch.
        if (confirmed)
        {
            Vector entries = new Vector ();
            try
            {
                for (int fileCounter = 0; fileCounter < images.length; fileCounter++)
                {
                    // The reader variable carries over from one image to the next; openReaderFor
                    // gets the previous reader and returns it when opening the new image throws.
                    reader = openReaderFor (images [fileCounter], reader);
                    // A null reader here means no image could be opened so far, and that image
                    // adds no entries.
                    if (reader == null)
                        continue;
                    // Every channel that the reader reports becomes its own entry, using the
                    // channel name from the reader's file info.
                    for (int channelCounter = 0;
                         channelCounter < reader.getImageCount (); channelCounter++)
                    {
                        ImageInfo finfo = reader.getFileInfo (channelCounter);
                        entries.add (createEntry (images [fileCounter], channelCounter,
                            finfo.channelName));
                    }
                }
            }
            catch (IOException exception)
            {
                // An IOException from a reader ends the whole loop; entries already collected are
                // still returned below.
                exception.printStackTrace ();
            }
            // The raw Vector is copied into a typed array, keeping its order.
            BatchRunner.BatchEntry[] finalEntries = new BatchRunner.BatchEntry[entries.size ()];
            for (int i = 0; i < entries.size (); i++)
                finalEntries[i] = (BatchRunner.BatchEntry) entries.get (i);
            return finalEntries;
        }
        return null;
    }

    /**
     * Each entry covers one image and one channel. The template flag is true exactly when a
     * template is selected. A null channel name becomes an empty string.
     */
    private BatchRunner.BatchEntry createEntry (ResourceRef file, int channel, String name)
    {
        // A single-element name array paired with a single-element channel array. For example,
        // channel 2 with a null name gives channels {2} and names {""}.
        String[] names = new String[1];
        names[0] = name;
        if (name == null)
            names[0] = "";
        // Every entry gets the same grid, configuration, template, gene ID and output references;
        // only the image and the channel differ between entries.
        return new BatchRunner.BatchEntry (new ResourceRef[] {file}, gridFile, configFile,
                                        templateFile != null, templateFile, geneIdFile, outputDirEntry,
                                        new int[] {channel}, names);
    }

    /**
     * Opens the file through ImageReader using its parent directory with a trailing separator and
     * its name, and returns the reported image count. Returns 0 when opening or counting throws an
     * IOException.
     */
    private int countChannels (File file)
    {
        ImageReader reader = null;
        int channels = 0;
        try
        {
            reader = ImageReader.open (file.getParent () + File.separator,
                                              file.getName (), null);
            channels = reader.getImageCount ();
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
        return channels;
    }

    /**
     * Same as countChannels, but first turns the reference's string form into a File, so a
     * reference to /data/a.tif is opened as directory "/data/" plus name "a.tif".
     */
    private int countChannelsOf (ResourceRef file)
    {
        ImageReader reader = null;
        int channels = 0;
        try
        {
            File realFile = new File (file.getReference ().toString ());
            reader = ImageReader.open (realFile.getParent () + File.separator,
                                       realFile.getName (), null);
            channels = reader.getImageCount ();
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
        return channels;
    }

    /**
     * Returns a newly opened reader for the file, or the reader passed in when ImageReader.open
     * throws.
     */
    private ImageReader openReader (File file, ImageReader oldReader)
    {
        try
        {
            oldReader = oldReader;
            oldReader = ImageReader.open (file.getParent () + File.separator, file.getName (),
                                      null);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace ();
        }
        return oldReader;
    }

    /**
     * Resolves the reference to a file path and opens it the same way as openReader; when opening
     * throws, the oldReader argument is returned unchanged.
     */
    private ImageReader openReaderFor (ResourceRef file, ImageReader oldReader)
    {
        try
        {
            // The reference is read through its string form, so it must name a file-system path
            // for the parent and name split below to work.
            File realFile = new File (file.getReference ().toString ());
            oldReader = oldReader;
            oldReader = ImageReader.open (realFile.getParent () + File.separator,
                                          realFile.getName (), null);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace ();
        }
        return oldReader;
    }

    /**
     * Uses the same pattern as the output handler: the config holder goes to the settings, and a
     * non-null reference becomes configFile, fills the label, moves the holder and re-checks OK.
     */
    private void browseConfig (ActionEvent evt)
    {
        DirectoryPanel panel =
            new DirectoryPanel (chooserLabels, chooserDirHolders);
        settings.getGeneralSettings ().setSettingsDir (configDirHolder);
        ResourceRef ref = actions.createFromPanel (panel, 12, evt);
        if (ref != null)
        {
            configFile = ref;
            configFileLabel.setText (ref.getReference ().toString ());
            configDirHolder.setFile (new File (ref.getReference ().toString ()));
            updateOkButton ();
        }
    }

    /**
     * Only reachable outside reference mode, because entering reference mode disables
     * geneIdButton. The gene ID reference never affects OK, but updateOkButton is still called for
     * consistency.
     */
    private void browseGeneId (ActionEvent evt)
    {
        DirectoryPanel panel =
            new DirectoryPanel (chooserLabels, chooserDirHolders);
        // The gene ID holder is passed through setGridDir, so gene ID browsing and grid directory
        // settings share one settings slot.
        settings.getGeneralSettings ().setGridDir (geneIdDirHolder);
        ResourceRef ref = actions.createFromPanel (panel, 0, evt);
        if (ref != null)
        {
            geneIdFile = ref;
            geneIdFileLabel.setText (ref.getReference ().toString ());
            geneIdDirHolder.setFile (new File (ref.getReference ().toString ()));
            updateOkButton ();
        }
    }

    /**
     * The selected resource decides the mode. When actions.isReady is false, the file is a plain
     * grid file; otherwise it is a template and the panel enters reference mode. gridFile and
     * templateFile never both stay set.
     */
    private void browseGridOrTemplate (ActionEvent evt)
    {
        DirectoryPanel panel =
            new DirectoryPanel (chooserLabels, chooserDirHolders);
        settings.getGeneralSettings ().setGridDirectory (gridDirHolder);
        ResourceRef ref = actions.createFromPanel (panel,
                                                             7, evt);
        // A cancelled choice returns null and leaves grid, template, gene ID and mode unchanged.
        if (ref != null)
        {
            if (!actions.isReady (ref))
            {
                gridFile = ref;
                templateFile = null;
                gridFileLabel.setText (ref.getReference ().toString ());
                gridDirHolder.setFile (new File (ref.getReference ().toString ()));
                // Leaving reference mode clears the gene ID file, whose row showed the template,
                // and re-enables gene ID selection.
                if (referenceMode)
                {
                    referenceMode = false;
                    geneIdFileLabel.setText (Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                        "Not_Selected"));
                    geneIdFile = null;
                    geneIdButton.setEnabled (true);
                }
            }
            else
            {
                //reference mode
                templateFile = ref;
                gridFile = null;
                // Both the template holder and the grid holder take the template path, so the next
                // grid or template browse starts from it.
                templateDirHolder.setFile (new File (ref.getReference ().toString ()));
                gridDirHolder.setFile (new File (ref.getReference ().toString ()));
                gridFileLabel.setText (ref.getReference ().toString ());
                if (!referenceMode)
                {
                    referenceMode = true;
                    geneIdButton.setEnabled (false);
                    geneIdFile = null;
                }
                // In reference mode the gene ID row always shows the template path, even on a repeat
                // selection.
                geneIdFileLabel.setText (ref.getReference ().toString ());
            }
            // Both branches set exactly one of gridFile and templateFile, so the grid-or-template
            // term of the OK rule holds afterwards.
            updateOkButton ();
        }
    }

    /**
     * A non-empty result replaces images and rewrites the list area with one path per line; a null
     * or empty result keeps the earlier selection.
     */
    private void browseImages (ActionEvent evt)
    {
        DirectoryPanel panel =
            new DirectoryPanel (chooserLabels, chooserDirHolders);
        settings.getGeneralSettings ().setImageDir (imageDirHolder);
        ResourceRef[] files = actions.createAllFromPanel (panel, 10, evt);
        if (files != null && files.length > 0)
        {
            images = files;
            // The paths are joined with newlines: files a, b and c give "a\nb\nc", so each path
            // gets its own line in the text area.
            String imageString = files[0].getReference ().toString ();
            for (int i = 1; i < files.length; i++)
            {
                imageString += '\n' + files[i].getReference ().toString ();
            }
            // The holder takes the path of the first file as listed in the result.
            imageDirHolder.setFile (new File (files[0].getReference ().toString ()));
            imageListArea.setText (imageString);
            updateOkButton ();
        }
    }

    /**
     * Fills the panel for a grid plus gene ID file without a chooser. filesList becomes one image
     * reference, and it is also used as the image holder path. gridFileString is stored as the
     * grid file, not as a template.
     */
    public void setValuesWithGrid (String filesList, String gridFileString,
                                   String geneIdFileString, String configFileString,
                                   String destDirString)
    {
        // The whole filesList string becomes a single image reference, so showDialog will open it
        // as one file.
        imageDirHolder.setFile (new File (filesList));
        imageListArea.setText (filesList);

        images = new ResourceRef[1];
        images [0] = new ResourceRef ();
        images [0].setReference (filesList);

        gridDirHolder.setFile (new File (gridFileString));
        gridFileLabel.setText (gridFileString);
        gridFile = new ResourceRef ();
        gridFile.setReference (gridFileString);

        // Unlike a browse, the gene ID is set from the argument, and its button is re-enabled in
        // case an earlier reference-mode setup disabled it.
        geneIdFileLabel.setText (geneIdFileString);
        geneIdDirHolder.setFile (new File (geneIdFileString));
        geneIdFile = new ResourceRef ();
        geneIdFile.setReference (geneIdFileString);
        geneIdButton.setEnabled(true);

        // Clearing templateFile keeps gridFile the only grid choice, so createEntry will mark
        // entries as not using a template.
        templateFile = null;

        configFileLabel.setText (configFileString);
        configDirHolder.setFile (new File (configFileString));
        configFile = new ResourceRef ();
        configFile.setReference (configFileString);

        outputDirLabel.setText (destDirString);
        outputDirChooserHolder.setFile (new File (destDirString));
        outputDirEntry = new ResourceRef ();
        outputDirEntry.setReference (destDirString);

        // Replaces the holder array used by DirectoryPanels built afterwards; this array also
        // includes templateDirHolder.
        chooserDirHolders =
            new ObservableFile [] {imageDirHolder, gridDirHolder, templateDirHolder, geneIdDirHolder,
                                   configDirHolder,
                                   outputDirChooserHolder};
        // Leaving referenceMode false means a later template choice runs the branch that disables
        // gene ID selection and clears geneIdFile.
        referenceMode = false;
    }

    /**
     * Fills the panel for reference mode: the template stands in for the grid, geneIdFile stays
     * null and gene ID selection is disabled.
     */
    public void setValuesWithoutGrid (String filesList, String templateFileString,
                                      String configFileString,
                                      String destDirString)
    {
        imageDirHolder.setFile (new File (filesList));
        imageListArea.setText (filesList);

        images = new ResourceRef[1];
        images [0] = new ResourceRef ();
        images [0].setReference (filesList);

        // The grid holder and grid label show the template path, matching what
        // browseGridOrTemplate does for a template choice.
        gridDirHolder.setFile (new File (templateFileString));
        gridFileLabel.setText (templateFileString);
        gridFile = null;

        geneIdFileLabel.setText (templateFileString);
        geneIdFile = null;
        // Disabled here because a template supplies the gene IDs; a later grid choice in
        // browseGridOrTemplate re-enables the button.
        geneIdButton.setEnabled(false);

        templateDirHolder.setFile (new File (templateFileString));
        templateFile = new ResourceRef ();
        templateFile.setReference (templateFileString);

        configFileLabel.setText (configFileString);
        configDirHolder.setFile (new File (configFileString));
        configFile = new ResourceRef ();
        configFile.setReference (configFileString);

        outputDirLabel.setText (destDirString);
        outputDirChooserHolder.setFile (new File (destDirString));
        outputDirEntry = new ResourceRef ();
        outputDirEntry.setReference (destDirString);

        chooserDirHolders =
            new ObservableFile [] {imageDirHolder, gridDirHolder, templateDirHolder, geneIdDirHolder,
                                   configDirHolder,
                                   outputDirChooserHolder};
        // With referenceMode true, a later plain grid choice clears the gene ID label and file and
        // re-enables the gene ID button.
        referenceMode = true;
    }

    /**
     * Builds a modal dialog owned by parent, adds a new panel as its only content, packs it and
     * centres it on the parent. The parent must be non-null, because its bounds are read for the
     * centre. The dialog is not shown here; showDialog does that.
     */
    public static BatchEntryPanel createBatchEntry (JFrame parent, ImageneSettings
        settings, ImageGridActions actions)
    {
        JDialog resultDialog = new JDialog (parent,
                                            Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY,
                                                          "Create_Batch_Entry"), true);
        BatchEntryPanel panel = new BatchEntryPanel (settings, actions);
        resultDialog.getContentPane ().add (panel);
        // Packing before centering is needed, because centerWindow reads the dialog's size, which
        // is only set by pack.
        resultDialog.pack ();
        centerWindow (resultDialog, (int) parent.getBounds ().getCenterX (),
                      (int) parent.getBounds ().getCenterY ());
        return panel;
    }

    /**
     * Places win so that its centre lands on (cenx, ceny), using integer halves: a 400 by 300
     * window centred on (800, 600) goes to (600, 450).
     */
    private static void centerWindow (Window win, int cenx, int ceny)
    {
        Dimension sz = win.getSize ();
        win.setLocation (new Point (cenx - sz.width / 2, ceny - sz.height / 2));
    }

}
