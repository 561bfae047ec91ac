/*
 * Provides a Swing editor for a batch of entries: a read-only table of entries, one check box per
 * channel that filters which entries are shown, saved and run, two output-format check boxes, and
 * load, save and run buttons. open builds the frame and panel, then creates the entry dialog
 * through openRunDialog; the add and edit handlers depend on that dialog. Most changes go through
 * refreshAll. It first sizes channelBoxes to cover every channel index in batch, then rebuilds the
 * table from batch, then drops the rows of unchecked channels. After that, table row k is the k-th
 * batch entry whose channel is checked. Format choices are loaded from and saved to an XML file in
 * the user config directory.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.common.config.ConfigException;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.BatchFormatsSettings;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.ImageneConfiguration;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.spot.BatchRunner;
import com.ixbenia.util.ResourceLoader;
import org.apache.crimson.tree.XmlDocument;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BatchEditorPanel extends JPanel
{
    BatchRunner.BatchSet batch; // The current state of this panel, including temp entries
    DefaultTableModel tableModel;
    /**
     * Entry dialog used by both add and edit; assigned only by openRunDialog, so it stays null
     * until open has called that method.
     */
    BatchEntryPanel runner;
    private final String configPath;

    private ImageneConfiguration config;
    private ImageneGui gui; // Passed in for launching a batch run
    private int[] entryCounts = new int[2]; // entryCounts[0]: count limit
    /**
     * One box per channel index: box i filters entries whose channels[0] is i, and the length is
     * the highest such index in batch plus one.
     */
    JCheckBox[] channelBoxes;
    private boolean unlimited; // for 'Unlimited' entries
    private ImageGridActions gridActions;

    /**
     * Shared by every channel box; client property "channelSelected" holds the last selection seen
     * on that box.
     */
    private ChangeListener channelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
            JCheckBox box = (JCheckBox) event.getSource();
            Boolean selected = Boolean.valueOf(box.isSelected());
            // A ChangeListener on a button also fires for rollover, press and arm changes, so the
            // table is rebuilt only when the checked state really differs from the stored one; the
            // first event on a box always refreshes, since the property starts out null.
            if (selected.equals(box.getClientProperty("channelSelected"))) return;
            box.putClientProperty("channelSelected", selected);
            refreshAll();
        }
    };

    /**
     * Private so that open is the entry point that also creates the entry dialog and the frame;
     * the label, format boxes and run button get their first state here.
     */
    private BatchEditorPanel(ImageneGui gui) {
        this.gui = gui;

        configPath = ImageneApp.userConfigDir + File.separator + "BatchConfig.txt";

        config = new ImageneConfiguration();
        loadBatchConfig(config);
        batch = new BatchRunner.BatchSet();
        tableModel = new DefaultTableModel(
                            new String[] {"Image", "Grid", "Gene ID", "Configuration",
                                          "Output Directory", "ChannelName"}, 0) {
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };
        initComponents();

        gridActions = gui.getGridActions();
        if(!Edition.isTimeLimited()){
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // With a DataFileChooser and no valid serial, the limit comes from the HaspDongle
            // level; in every other case the else branch assigns the value that the next test
            // turns into unlimited.
            if(gridActions instanceof com.ixbenia.imagene.DataFileChooser&& !Edition.isSerialValid()){
                entryCounts[0]= com.ixbenia.license.HaspDongle.getInstance().getLevel();

            }
            else{
                entryCounts[0] = -65;
            }
            if (entryCounts[0] == -65){
                setUnlimited(true);
            }

            // A limit of zero or below, unless unlimited, shows 0 entries available.
            if(entryCounts[0]<=0&&!unlimited){
                entriesLabel.setText("Entries Available: " + 0);
            } else if (unlimited){
                entriesLabel.setText("Entries Available: " + "Unlimited");
            }else{
                entriesLabel.setText("Entries Available: " + entryCounts[0]);
            }
        }

        // Run stays disabled unless the edition has a valid serial or is registered; the other
        // buttons are not affected.
        if( Edition.isSerialValid() || Edition.isRegistered() )
            runButton.setEnabled(true);
        else
            runButton.setEnabled(false);

        // Starts empty so that isChannelSelected and updateChannelBoxes can read its length before
        // any entry exists.
        channelBoxes = new JCheckBox[0]; // avoid null pointers

        // Restores the format boxes from the batch config loaded above, which onRun later
        // overwrites and saves.
        BatchFormatsSettings formatSettings = config.getBatchFormats();

        textBox.setSelected(formatSettings.isTextFormat());
        mageMlBox.setSelected(formatSettings.isMageMlFormat());
    }



    /**
     * Scans active and dormant entries alike, so a channel that exists only in dormant entries
     * after a load still gets a box; returns -1 when both lists are empty, which leaves zero
     * boxes.
     */
    private int findMaxChannelIndex() {
        BatchRunner.BatchEntry entry;
        int max = -1;
        for(int i = 0; i < batch.size(); i++) {
            entry = batch.getEntry(i);
            if (entry.channels[0] > max) {
                max = entry.channels[0];
            }
        }
        for(int i = 0; i < batch.dormantSize(); i++) {
            entry = batch.getDormantEntry(i);
            if (entry.channels[0] > max) {
                max = entry.channels[0];
            }
        }

        return max;
    }

    private void updateChannelBoxes() {
        int numChannels = findMaxChannelIndex() + 1;
        // No change in count keeps the existing boxes and their checked state untouched.
        if (numChannels == channelBoxes.length) return;
        JCheckBox [] tempCheckBoxes;
        tempCheckBoxes = channelBoxes;
        channelBoxes =  new JCheckBox[numChannels];

        // Growing keeps the old boxes and adds new ones, which start checked; for example, 2 boxes
        // and a highest channel index of 3 give 4 boxes, with boxes 3 and 4 created checked.
        if (numChannels > tempCheckBoxes.length) {
            System.arraycopy(tempCheckBoxes, 0, channelBoxes, 0, tempCheckBoxes.length);

            for(int i = tempCheckBoxes.length; i < channelBoxes.length; i++) {
                channelBoxes[i] = createChannelBox(i);
            }
        } else if (numChannels < tempCheckBoxes.length) {
            // Shrinking keeps the first numChannels boxes and takes the rest off channelPanel.
            System.arraycopy(tempCheckBoxes, 0, channelBoxes, 0, numChannels);

            for(int i = channelBoxes.length; i < tempCheckBoxes.length; i++) {
                removeChannelBox(tempCheckBoxes[i]);
            }
        }
    }

    /**
     * Labels are 1-based, so index 0 reads as "Channel 1"; the listener is attached after the box
     * is built checked, so that initial state fires no refresh.
     */
    private JCheckBox createChannelBox(int i) {
        JCheckBox check;

        check =  new JCheckBox(Terms.lookup(com.ixbenia.image.ImageStrings.IMAGE_LABEL,"Channel") + "  "+ (i + 1), true);
        channelPanel.add(check);
        channelScroll.updateUI();
        check.addChangeListener(channelListener);
        return check;
    }

    private void removeChannelBox(JCheckBox check) {
        channelPanel.remove(check);
    }

    /**
     * Fills config from BatchConfig.txt; on a read or parse failure the error is printed and
     * config keeps whatever state its constructor gave it.
     */
    private void loadBatchConfig(ImageneConfiguration config)
    {
        try {
            File configFile = new File(configPath);
            // Crimson parses from a URL string, so the file path is turned into a file URL first.
            Document document = XmlDocument.createXmlDocument(configFile.toURL().toString());
            applyConfigDocument(document, config);
        } catch (IOException e) {
            System.err.println(e);
        } catch (SAXException e) {
            e.printStackTrace();  
        }
    }

    /**
     * Persists config, including the format choices, to the same path loadBatchConfig reads;
     * called before a run and when the window closes.
     */
    private void saveBatchConfig(ImageneConfiguration config)
    {
        try {
            File configFile = new File(configPath);
            writeConfigFile(configFile, config);
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /**
     * Must run before the add or edit buttons are used, because both call methods on runner.
     */
    private void openRunDialog() {
        runner = BatchEntryPanel.createBatchEntry((JFrame)getTopLevelAncestor(), config.getMiscSettings(), gridActions);
    }

    private void applyConfigDocument(Document document, ImageneConfiguration config) {
        try {
            config.readFrom(document);
        } catch (ConfigException e) {
            System.err.println(e);
        }
    }

    /**
     * Writes a new XML document whose single root is the node config builds; I/O errors while
     * writing are printed here.
     */
    private void writeConfigFile(File configFile, ImageneConfiguration config) throws IOException
    {
        try {
            XmlDocument xmlDocument = new XmlDocument();

            xmlDocument.appendChild(config.toNode(xmlDocument));

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(configFile));
            xmlDocument.write(bos);

            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        tableScroll = new JScrollPane();
        batchTable = new BatchTable();
        controlPanel = new JPanel();
        addButton = new JButton();
        showFullPathBox = new JCheckBox();
        removeButton = new JButton();
        editButton = new JButton();
        channelScroll = new JScrollPane();
        channelPanel = new JPanel();
        channelContainer = new JPanel();
        entriesLabel = new JLabel();
        formatPanel = new JPanel();
        textBox = new JCheckBox();
        mageMlBox = new JCheckBox();
        buttonPanel = new JPanel();
        runButton = new JButton();
        saveButton = new JButton();
        loadButton = new JButton();

        setLayout(new java.awt.BorderLayout());

        // The table shows tableModel, whose cells are never editable; rows change only through
        // addRow and removeRow in this class.
        batchTable.setModel(tableModel);
        batchTable.setBackground(new java.awt.Color(204, 204, 204));
        tableScroll.setViewportView(batchTable);

        add(tableScroll, java.awt.BorderLayout.CENTER);

        controlPanel.setLayout(new java.awt.GridBagLayout());

        addButton.setText("Add Batch Entries");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddEntries(evt);
            }
        });

        GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        controlPanel.add(addButton, gridBagConstraints1);

        showFullPathBox.setText("Show Full Path");
        showFullPathBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onShowFullPath(evt);
            }
        });

        GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 4;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        controlPanel.add(showFullPathBox, gridBagConstraints6);

        removeButton.setText("Remove Selected");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRemoveSelected(evt);
            }
        });

        GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        controlPanel.add(removeButton, gridBagConstraints3);

        editButton.setText("Edit Selected Entry");
        editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEditSelectedEntry(evt);
            }
        });

        GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        controlPanel.add(editButton, gridBagConstraints8);

        channelPanel.setLayout(new javax.swing.BoxLayout(channelPanel, javax.swing.BoxLayout.Y_AXIS));

        channelPanel.add(channelContainer);

        channelScroll.setViewportView(channelPanel);

        // The channel list gets all spare space in the control column (weights of 1.0), so many
        // channel boxes scroll instead of pushing the format panel away.
        GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 5;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.weighty = 1.0;
        controlPanel.add(channelScroll, gridBagConstraints5);

        entriesLabel.setHorizontalAlignment(SwingConstants.CENTER);
        entriesLabel.setText(" ");
        entriesLabel.setVerticalAlignment(SwingConstants.TOP);

        GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 0;
        gridBagConstraints12.insets = new java.awt.Insets(10, 0, 10, 0);
        controlPanel.add(entriesLabel, gridBagConstraints12);

        formatPanel.setLayout(new javax.swing.BoxLayout(formatPanel, javax.swing.BoxLayout.Y_AXIS));

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("File Format(s)"));
        textBox.setText("Text");
        formatPanel.add(textBox);

        mageMlBox.setText("MAGE-ML");
        formatPanel.add(mageMlBox);

        GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 6;
        gridBagConstraints11.gridheight = 4;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.ipady = 83;
        controlPanel.add(formatPanel, gridBagConstraints11);

        // Control column sits to the right of the table; its grid rows from the top are the
        // entries label, add, remove, edit, show full path, channels, then formats.
        add(controlPanel, java.awt.BorderLayout.EAST);

        // Bottom buttons run left to right as Load, Save, Run by their gridx values 0, 1 and 2.
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRun(evt);
            }
        });

        GridBagConstraints gridBagConstraints5a = new java.awt.GridBagConstraints();
        gridBagConstraints5a.gridx = 2;
        gridBagConstraints5a.gridy = 0;
        buttonPanel.add(runButton, gridBagConstraints5a);

        saveButton.setText("Save Batch");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSaveBatch(evt);
            }
        });

        GridBagConstraints gridBagConstraints6a = new java.awt.GridBagConstraints();
        gridBagConstraints6a.gridx = 1;
        gridBagConstraints6a.gridy = 0;
        gridBagConstraints6a.insets = new java.awt.Insets(0, 7, 0, 7);
        buttonPanel.add(saveButton, gridBagConstraints6a);

        loadButton.setText("Load Batch");
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLoadBatch(evt);
            }
        });

        GridBagConstraints gridBagConstraints7a = new java.awt.GridBagConstraints();
        gridBagConstraints7a.gridx = 0;
        gridBagConstraints7a.gridy = 0;
        buttonPanel.add(loadButton, gridBagConstraints7a);

        add(buttonPanel, java.awt.BorderLayout.SOUTH);

    }

    /**
     * Works only when exactly one row is selected. The old entry is removed and the edited entries
     * are appended, so an edited entry moves to the end of batch.
     */
    private void onEditSelectedEntry(ActionEvent evt) {
        int[] select = batchTable.getSelectedRows();
        Arrays.sort(select);
        if (select.length == 1) {
            // Converts visible table rows to batch indexes; the selected row number is a position
            // in this list.
            List indexes = selectedEntryIndexes();
            BatchRunner.BatchEntry currentEntry = batch.getEntry(Integer.parseInt(indexes.get(select[0]).toString()));
            // A template entry has no grid, and the gene ID file is optional: the panel's gene ID
            // reference then stays null.
            if (currentEntry.usesTemplate)
                runner.setValuesWithoutGrid(
                    currentEntry.images[0].getReference().toString(),
                    currentEntry.template.getReference().toString(),
                    currentEntry.configuration.getReference().toString(),
                    currentEntry.destination.getReference().toString());
            else
                runner.setValuesWithGrid(
                    currentEntry.images[0].getReference().toString(),
                    currentEntry.grid.getReference().toString(),
                    currentEntry.geneId == null ? "" : currentEntry.geneId.getReference().toString(),
                    currentEntry.configuration.getReference().toString(),
                    currentEntry.destination.getReference().toString());
            // A missing gene ID file must leave the dialog's geneIdFile null, not an empty path.
            if (currentEntry.geneId == null)
                runner.geneIdFile = null;
			// false opens the dialog in edit mode, unlike the true passed by onAddEntries; a null
			// result means cancel and leaves batch unchanged.
			BatchRunner.BatchEntry[] editedEntry = runner.showDialog(false);
            if (editedEntry != null) {
                removeEntryAt(Integer.parseInt(indexes.get(select[0]).toString()), select[0]); // for replace entry
                for (int i = 0; i < editedEntry.length; i++) {
                    addEntry(editedEntry[i]);
                }
                refreshAll();
            }
        }
    }

    /**
     * Lists, in ascending order, the batch index of each entry whose channel is checked; because
     * the table holds exactly those entries in that order, element k is the batch index of table
     * row k.
     */
    private List selectedEntryIndexes() {
        List indexes = new ArrayList();
        for (int j = 0; j < batch.size(); j++) {
            if (isChannelSelected(batch.getEntry(j).channels[0])) {
                indexes.add(new Integer(j));
            }
        }
        return indexes;
    }

    /**
     * Throws if i is beyond channelBoxes, so refreshAll or updateChannelBoxes must run after
     * entries with new channel indexes are added.
     */
    private boolean isChannelSelected(int i) {
        return channelBoxes[i].isSelected();
    }

    /**
     * Replaces batch with the stored one and rebuilds the channel filter from it: channels of
     * dormant entries come back unchecked, then those entries rejoin the active list.
     */
    private void onLoadBatch(ActionEvent evt) {
        try {
            ResourceRef location = gridActions.createFromPanel(null, 9, evt);
            if (location != null) {
                batch = gridActions.retrieveState(location);

                updateChannelBoxes();
                // Every box is checked first, so only channels that have dormant entries end up
                // unchecked; each setSelected that changes a box fires channelListener and a
                // refresh.
                for (int i = 0; i < channelBoxes.length; i++) {
                    channelBoxes[i].setSelected(true);
                }

                BatchRunner.BatchEntry entry;
                for (int i = 0; i < batch.dormantSize(); i++) {
                    entry = batch.getDormantEntry(i);
                    channelBoxes[entry.channels[0]].setSelected(false);
                }

                // Dormant entries are put back only after their channels have been unchecked, so
                // they reappear filtered out, not as visible rows.
                batch.restoreDormantEntries();
                refreshAll();
            }
        } catch (Exception e) {
            e.printStackTrace();  
        }
    }

    /**
     * Stores batch with unchecked-channel entries moved to the dormant list, so a later load can
     * restore which channels were unchecked.
     */
    private void onSaveBatch(ActionEvent evt) {
        try {
            ResourceRef location = gridActions.createFromPanel(null, 8, evt);
            if (location != null) {
                // This is the same object as batch, not a copy. Entries moved to the dormant list
                // are restored to the panel's own batch after storing.
                BatchRunner.BatchSet volatileBatch = batch;
                // An empty batch raises an exception that the outer catch turns into the warning
                // dialog.
                if(batch.size()>0){
                    // Entries of unchecked channels are stored as dormant entries
                    BatchRunner.BatchEntry entry;
                    for (int i = volatileBatch.size() - 1; i >= 0; i--) {
                        entry = volatileBatch.getEntry(i);
                        if (!isChannelSelected(entry.channels[0])) {
                            volatileBatch.removeEntry(i);
                            volatileBatch.addDormantEntry(entry);
                        }
                    }

                    // The finally block puts dormant entries back and rebuilds the table even if
                    // storing fails, so the panel's batch keeps every entry.
                    try {
                        gridActions.storeState(location, volatileBatch);
                    } finally {
                        volatileBatch.restoreDormantEntries();
                        refreshAll();
                    }
                } else {
                    throw new Exception(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"Empty_batch"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane errorMsg = new JOptionPane("", JOptionPane.WARNING_MESSAGE);
            JOptionPane.showMessageDialog(this, "Sorry, could not write the file, check if all batch settings are provided.");
        }
    }

    /**
     * Requires at least one format. The choice is saved to the config file, and unchecked-channel
     * entries are removed from batch itself, not from a copy. Then the batch is run, the
     * application closes and this window is disposed.
     */
    private void onRun(ActionEvent evt) {

        boolean isTextFormatSelected = textBox.isSelected();
        boolean isMageFormatSelected = mageMlBox.isSelected();
        if(!isTextFormatSelected && !isMageFormatSelected){
            JOptionPane.showMessageDialog(this, "You must select at least one file format to export data", "Select a Format", JOptionPane.ERROR_MESSAGE);
            return;
        } else {
            BatchFormatsSettings settings = config.getBatchFormats();
            settings.setTextFormat(isTextFormatSelected);
            settings.setMageMlFormat(isMageFormatSelected);
            saveBatchConfig(config);
        }
        // remove all unchecked channels
        for (int i = batch.size() - 1; i >= 0; i--) {
            // Descending order keeps the lower indexes valid while entries are removed.
            if (!isChannelSelected(batch.getEntry(i).channels[0])) {
                batch.removeEntry(i);
            }
        }

        // Update logger
        if (com.ixbenia.imagene.io.RunLogger.getInstance() != null)
            com.ixbenia.imagene.io.RunLogger.getInstance().close();
        
        // Text export follows the Text box and MAGE-ML output follows the MAGE-ML box.
        batch.setExportEnabled(isTextFormatSelected);
        batch.setMageMlEnabled(isMageFormatSelected);

        try {
            // On success closes the application and disposes this window; on failure both stay
            // open and a message is shown.
            BatchPanel.runBatch(batch, gridActions);
            gui.closeApplication();
            Window window = (Window) getTopLevelAncestor();
            window.dispose();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Sorry, could not run batch, check if all batch settings are correct.");
        }
    }

    private void onShowFullPath(ActionEvent evt) {
        refreshAll();
    }

    /**
     * Each selected row is mapped to its batch index through selectedEntryIndexes, and removal
     * runs from the highest row down so that earlier removals do not shift indexes still to come.
     */
    private void onRemoveSelected(ActionEvent evt) {
        List indexes = selectedEntryIndexes();
        // Note: indexes is sorted, since it was built in sorted order
        int[] selectedRows = batchTable.getSelectedRows();
        Arrays.sort(selectedRows);

        // Example: checked entries at batch 0, 2 and 3 show as rows 0, 1 and 2; selecting rows 1
        // and 2 removes batch 3 with row 2, then batch 2 with row 1.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            removeEntryAt(Integer.parseInt(indexes.get(selectedRows[i]).toString()), selectedRows[i]);
        }

        refreshAll();
    }

    /**
     * true opens the dialog in add mode; it may return several entries, each appended to batch
     * with its own row, and null means cancel.
     */
    private void onAddEntries(ActionEvent evt) {
        BatchRunner.BatchEntry[] newEntry = runner.showDialog(true);
        if (newEntry != null) {
            for (int i = 0; i < newEntry.length; i++) {
                addEntry(newEntry[i]);
            }
            
            refreshAll();
        }
    }

    private void addEntry(BatchRunner.BatchEntry newEntry) {
        batch.addEntry(newEntry);
        addEntryRow(newEntry);
    }

    /**
     * The Show Full Path box picks the row format; toggling it calls refreshAll, which rebuilds
     * every row in the new format.
     */
    private void addEntryRow(BatchRunner.BatchEntry newEntry) {
        if (showFullPathBox.isSelected()) {
            addFullPathRow(newEntry);
        } else {
            addFileRow(newEntry);
        }
    }

    /**
     * Clears the model from the last row down, then adds one row per batch entry in batch order,
     * including unchecked channels; removeUnchecked removes those rows afterwards.
     */
    private void refreshTable() {
        while (tableModel.getRowCount() > 0) {
            tableModel.removeRow(tableModel.getRowCount() - 1);
        }

        for(int i = 0; i < batch.size(); i++) {
            addEntryRow(batch.getEntry(i));
        }
    }

    /**
     * Same columns as addFullPathRow, but columns 0 to 4 are cut to the file name:
     * "/data/run1/img.tif" becomes "img.tif", and a missing gene ID becomes "".
     */
    private void addFileRow(BatchRunner.BatchEntry newEntry) {
        Object[] row = new Object[6];
        row[0] = newEntry.images[0].getReference().toString();
        // A template entry has no grid, so its template fills both the grid column and the gene ID
        // column.
        if (newEntry.usesTemplate) {
            row[1] = newEntry.template.getReference();
            row[2] = row[1]; // Template for gene ID
        } else {
            row[1] = newEntry.grid.getReference();
            if (newEntry.geneId != null) {
                row[2] = newEntry.geneId.getReference();
            }
        }
        row[3] = newEntry.configuration.getReference().toString();
        row[4] = newEntry.destination.getReference().toString();
        row[5] = newEntry.channelNames == null ? "" : newEntry.channelNames[0];

        // Stops before the last column, so the channel name is shown as it is.
        for(int i = 0 ; i < row.length - 1; i++) {
            if (row[i] == null) {
                row[i] = "";
            } else {
                row[i] = new File(row[i].toString()).getName();
            }
        }

        tableModel.addRow(row);
    }

    /**
     * A missing gene ID leaves that cell null, which the table shows as empty.
     */
    private void addFullPathRow(BatchRunner.BatchEntry newEntry) {
        Object[] row = new Object[6];
        row[0] = newEntry.images[0].getReference().toString();
        if (newEntry.usesTemplate) {
            row[1] = newEntry.template.getReference();
            row[2] = row[1]; // Template for gene ID
        } else {
            row[1] = newEntry.grid.getReference();
            if (newEntry.geneId != null) {
                row[2] = newEntry.geneId.getReference();
            }
        }
        row[3] = newEntry.configuration.getReference().toString();
        row[4] = newEntry.destination.getReference().toString();
        row[5] = newEntry.channelNames == null ? "" : newEntry.channelNames[0];

        tableModel.addRow(row);
    }

    private void removeEntry(int i) {
        batch.removeEntry(i);
        tableModel.removeRow(i);
    }

    /**
     * The batch index and the table row differ whenever unchecked channels hide entries, so
     * callers pass both.
     */
    private void removeEntryAt(int batchIndex, int tableRow) {
        batch.removeEntry(batchIndex);
        tableModel.removeRow(tableRow);
    }

    /**
     * Builds and shows the editor window; the dialog is created after packing and centring, just
     * before the frame is shown.
     */
    public static void open(ImageneGui gui) {
        JFrame frame = new JFrame(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"IG_TITLE") + " "+Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Batch_Editor"));
        final BatchEditorPanel panel = new BatchEditorPanel(gui);
        frame.getContentPane().add(panel);
        frame.pack();
        // Closing the window saves the format config but not the batch.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                panel.saveBatchConfig(panel.config);
                frame.dispose();
            }
        });

        frame.setIconImage(ResourceLoader.instance.getImage("imagene1.gif"));

        // Runs after pack, so the window size is known; for example, a 1280x1024 screen and a
        // 600x400 window place it at (340, 312).
        centerWindow(frame);
        panel.openRunDialog();
        frame.show();
    }

    private static void centerWindow(Window window) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();

        Dimension windowSize = window.getSize();
        window.setLocation(new Point((screenSize.width - windowSize.width) / 2,
                                     (screenSize.height - windowSize.height) / 2));
    }

    /**
     * Counts only visible rows against the limit: a limit of 10 with 12 visible rows shows 0 and
     * pops the license message, and this repeats on each refresh while the count stays over the
     * limit.
     */
    private void updateEntriesLabel(){
        int available = entryCounts[0] - tableModel.getRowCount();
        if( available >= 0){
            entriesLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"Entries_Available")+ ": " + available);
        } else if (available < 0){
            entriesLabel.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"Entries_Available")+ ": " + 0);
            JOptionPane.showMessageDialog(this,Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "BATCH_LICENSE_ERROR_MSG"), Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "BATCH_LICENSE_TITLE"),JOptionPane.INFORMATION_MESSAGE);
        }
    }
    private void setUnlimited(boolean unlimited){
        this.unlimited = unlimited;
    }
    private boolean isUnlimited(){
        return unlimited;
    }
    /**
     * Order matters: boxes are resized before the table is rebuilt, because the row filtering
     * reads channelBoxes by each entry's channel index.
     */
    private void refreshAll() {
        updateChannelBoxes();
        refreshTable();
        removeUnchecked();
        repaint();
    }
    private void removeUnchecked(){
        BatchRunner.BatchEntry entry;
        // remove the table rows of all unchecked channels
        for (int i = batch.size() - 1; i >= 0; i--) {
            entry = batch.getEntry(i);
            if (!isChannelSelected(entry.channels[0])) {
                // Row i still matches batch entry i here, because refreshTable has just added one
                // row per entry and rows are removed from the end down.
                tableModel.removeRow(i);
            }

        }
        // The entries label is updated only when the edition is not time-limited and the limit is
        // not unlimited, matching the constructor, which sets the label only in that edition case.
        if(!Edition.isTimeLimited()){
            if( !isUnlimited()){
                updateEntriesLabel();
            }
        }
    }



    /**
     * Adds nothing to JTable.
     */
    private static class BatchTable extends JTable {


    }
    private JButton addButton;
    private BatchTable batchTable;
    private JPanel channelPanel;
    private JScrollPane channelScroll;
    private JButton editButton;
    private JCheckBox showFullPathBox;
    private JPanel controlPanel;
    private JPanel buttonPanel;
    private JPanel channelContainer;
    private JPanel formatPanel;
    private JScrollPane tableScroll;
    private JLabel entriesLabel;
    private JButton loadButton;
    private JCheckBox mageMlBox;
    private JButton removeButton;
    private JButton runButton;
    private JButton saveButton;
    private JCheckBox textBox;
}
