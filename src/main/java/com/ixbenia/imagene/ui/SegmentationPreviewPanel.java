/*
 * Shows details for the grid spot most recently selected: a scrollable table of spot images, a
 * zoom slider and an HTML pane above them. When the edit selection changes, the spot's global
 * index is mapped into its sub-grid and turned into position values. Those values are then
 * rendered either through a text template or through a built-in HTML table. The templates are read
 * once at construction from the working directory: one per organism folder and one for expression.
 * The slider, the table model's scale and the stored preview magnification are kept at the same
 * value, and the table's row height and column widths follow the model whenever it changes.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.GridSelection;
import com.ixbenia.image.UiSettings;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.download.LicenseFileBackup;
import com.ixbenia.swing.ObservableText;
import com.ixbenia.util.Template;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.jdesktop.layout.GroupLayout;

/**
 * Shows a cell in the currently selected image
 */
public class SegmentationPreviewPanel extends JPanel {

    /**
     * Source of spot positions, ids and exported cell values for the preview, and of the grid
     * events that refresh the table selection.
     */
    private Grid grid;

    private SpotImageTableModel tableModel;

    private JScrollPane tableScroll;


    /**
     * Holds the preview magnification
     */
    private UiSettings zoomSettings;
    private JTable table;
    private JSlider zoomSlider;
    private JScrollPane previewScroll;
    private JTextPane previewPane;
    /**
     * Maps each organism folder name under "organisms" to the template parsed from its
     * preview.txt; a folder whose file could not be read has no entry.
     */
    private Map previews;
    /**
     * Template used when the selection model's index is 0; stays null if expression/preview.txt
     * could not be read.
     */
    private Template expressionPreview;
    /**
     * Its current text is the key for looking up an organism template in previews.
     */
    private ObservableText geneIdText;

    /**
     * Its selected index decides which template showCell uses: 0 for expression, 1 for the
     * organism in geneIdText, anything else for the built-in table.
     */
    private SingleSelectionModel selectionModel;

    public SegmentationPreviewPanel(ImageneGui gui) {

        tableModel = new SpotImageTableModel(
                gui.getWorkspace().getImageData(),
                gui.getWorkspace().getSource(),
                -1);

       geneIdText=gui.getWorkspace().getSource().getNotifier();
            
        // Must run before the lines below, which configure previewPane and zoomSlider and would
        // otherwise hit null fields.
        initComponents();

        previewPane.setContentType("text/html");
        // Uses a plain label's font and the panel's background so the HTML text looks like the
        // rest of the form.
        previewPane.setFont(new JLabel().getFont());
        previewPane.setBackground(getBackground());
        previewPane.addHyperlinkListener(LicenseFileBackup.createHyperlinkListener());

        grid = gui.getWorkspace().getGrid();
        // Assigned before the slider value is set, because setValue can fire onZoomChanged, which
        // writes to zoomSettings. A magnification of 2.5, for example, sets the slider to 250.
        zoomSettings = gui.getImageSet();
        zoomSlider.setValue((int) (100.0 * zoomSettings.getPreviewMagnification()));

        TableModelListener tml = new TableModelListener() {

			// Acts only once the model reports a row height above 1. Each column's min, max and
			// preferred widths are then pinned to the model's width for that column position, so
			// the user cannot resize them, and the preview is refreshed.
			public void tableChanged(TableModelEvent e) {
                if (tableModel.getRowHeight() > 1) {
                    JTable table = getTable();

                    table.setRowHeight(tableModel.getRowHeight());
                    int[] widths = tableModel.getColumnWidths();
                    for (int colCount = 0; colCount < table.getColumnCount(); colCount++) {
                        TableColumn column = table.getColumn(table.getColumnName(colCount));
                        column.setMinWidth(widths[colCount]);
                        column.setMaxWidth(widths[colCount]);
                        column.setPreferredWidth(widths[colCount]);
                    }
                    ImageneGui.getInstance().refreshPreview();
                }
            }
        };
        tableModel.addTableModelListener(tml);
        // Comes after zoomSettings is assigned, because setTableModel reads the stored
        // magnification.
        setTableModel(tableModel);

        GridSelection selection=grid.getEditGuard();
        selection
            .addListener(new CellEventListener() {
                // If several spots are selected, the one with the last index is shown; an empty
                // selection clears the preview.
                public void onCellEvent(CellEvent oo) {
                    int[] spotIndices = selection.getIndices();
                    if (spotIndices.length == 1) {
                        showCell(spotIndices[0]);
                    } else if (spotIndices.length == 0) {
                        clearPreview();
                    } else {
                        showCell(spotIndices[spotIndices.length - 1]);
                    }
                }
            });

        //listen to update flags
        gui.getWorkspace().getImageData().addObserver(new StateListener() {

            public void onStateChange(FlagEvent flagEvent) {
                tableModel.refreshIcons();
            }

        });

        grid.addListener(new GridEventListener() {
            public void onGridEvent(GridEvent oo) {
                tableModel.refreshSelection();
            }
        });
        // showCell reads this model, so it must be assigned before any selection event can reach
        // showCell.
        this.selectionModel=gui.getWorkspace().getSource().getSelectionModel();
        clearPreview();

         loadPreviews();


    }

    private void loadPreviews() {

        String dir=System.getProperty("user.dir");

        final File orgDir=new File(dir,"organisms");

        // The filter keeps only direct entries of the organisms folder whose name starts with a
        // letter, so names starting with a dot or a digit are skipped.
        String[] fList = orgDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (orgDir.equals(dir))
                    && (name.length()>0)
                    && Character.isLetter(name.charAt(0));
            }

        });



        // File.list returns null when the folder does not exist or cannot be read; an empty array
        // leaves previews empty instead of failing.
        if (null==fList) {
            fList=new String[]{};
        }

        previews=new HashMap();
        for (int f=0;f<fList.length;f++) {
            String orgDirName=fList[f];
            File mine=new File(orgDir,orgDirName);
            File previewFile=new File(mine,"preview.txt");
            try {
                previews.put(orgDirName,new Template(readFile(previewFile)));
            } catch (FileNotFoundException e) {
                // The organism is skipped and gets no map entry, so showCell falls back to the
                // built-in table for it.
                logError("File preview.txt not found");
              }
              catch (IOException e) {
                  e.printStackTrace();
                  logError("Exception 154");
              }

        }

           //See if there's an expression preview
            try{
                File exprDir=new File(dir,"expression");
                File previewFile=new File(exprDir,"preview.txt");
                expressionPreview=new Template(readFile(previewFile));
            }
              catch (FileNotFoundException e) {
                logError("Couldn't load expression preview");
              }
              catch (IOException e) {
                  e.printStackTrace();
                  logError("(167)");
              }

    }

    /**
     * Reads the whole file into one string in 1024-character chunks. The loop stops when read
     * returns -1 at end of stream.
     */
    private static String readFile(File toRead) throws IOException {

        StringBuffer text = new StringBuffer(1024);


        BufferedReader reader = new BufferedReader(new FileReader(toRead));

        char[] buf = new char[1024];
        int numRead = 0;
        while((numRead=reader.read(buf)) > -1){
            String readData = String.valueOf(buf, 0, numRead);
            text.append(readData);
        }

        reader.close();

        return text.toString();

    }

    public JTable getTable() {
        return table;
    }


    private void clearPreview() {
        // Passing null clears the spot marked in the table as well as the HTML text.
        tableModel.setSelectedSpot((GridLocation)null);
        previewPane.setText("");
    }

    /**
     * Show HTML content in this preview
     */
    private void showCell(int spotIndex) {


        SubGrid subGrid;


        // spotIndex counts over the whole grid; subtracting the sub-grid's start index gives the
        // position inside that sub-grid. For example, index 130 in a sub-grid starting at 100
        // gives 30.
        subGrid = grid.getSpotCell(spotIndex);
        int startIndex = subGrid.getStartIndex();
        final int subSpotIndex = spotIndex - startIndex;

        int row = subGrid.rowOf(subSpotIndex);
        int col = subGrid.colOf(subSpotIndex);
        int metaRow = subGrid.getRow();
        int metaCol = subGrid.getCol();

        double z = subGrid.getZAt(subSpotIndex);
        // The result is twice z to one decimal: z = 1.234 gives 24.68, which rounds to 25 and
        // becomes 2.5.
        z = Math.round(z * 20) / 10.0; //rounded off to .1

        String field = subGrid.getGrid().getName();

        tableModel.setSelectedSpot(subGrid.getCell(subSpotIndex));

        String spotId = grid.getInfo().getString(field, metaRow, metaCol, row, col);


        // Copies the exported cell values into a new map so the added keys do not change what the
        // grid returned. Positions are stored 1-based, so metaRow 0 becomes METAROW 1.
        Map values=new HashMap(grid.exportCells(field,metaRow,metaCol,row,col));

        values.put("ID",spotId);
        values.put("FIELD",field);
        values.put("METAROW",new Integer(metaRow+1));
        values.put("METACOL",new Integer(metaCol+1));
        values.put("ROW",new Integer(row+1));
        values.put("COL",new Integer(col+1));
        values.put("DIAM",new Double(z));

        Template template;
        switch(selectionModel.getSelectedIndex()) {
            case 0:
                template=expressionPreview;
                break;
            case 1:
                // Looks up the organism template by the notifier's current text; an unknown key
                // gives null.
                template=(Template)previews.get(geneIdText.getText());
                break;
            default:
                template=null;
        }
        // A null template, whether none was chosen or none was loaded, falls back to the built-in
        // table with the same 1-based numbers.
        if (null!=template) {

            previewPane.setText(template.render(values));
        } else {
            previewPane.setText(buildDetailHtml(spotId, field, metaRow + 1, metaCol + 1, row + 1, col + 1, z));
        }
    }

    /**
     * @param spotId Whole id
     * @param field  fieldname as displayed
     * @param metaRow Metarow, 1-based as displayed
     * @param metaCol Metacolumn, 1-based as displayed
     * @param row Row, 1-based as displayed
     * @param col Column, 1-based as displayed
     * @param z z value, as displayed
     * @return the HTML text
     */
    private String buildDetailHtml(String spotId,
                                   String field,
                                   int metaRow,
                                   int metaCol,
                                   int row,
                                   int col,
                                   double z) {

        StringBuffer buf = new StringBuffer(200);

        buf.append("<html><head><STYLE TYPE=\"text/css\"><!--");
        buf.append("TD{font-family: sansserif; font-size: 11;}");
        buf.append("---></STYLE></head>");

        buf.append("<body>");

        buf.append("<TABLE cellpadding=1 cellspacing=0>");
        buf.append("<TR><TD>Gene ID</TD>");
        buf.append("<TD>");
        buf.append(spotId);
        buf.append("</TD>");

        // The search link cell is added only for a non-null, non-empty id; otherwise the Gene ID
        // row has two cells.
        boolean geneLink = null != spotId && !"".equals(spotId);

        if (geneLink) {
            buf.append("<TD><a href=\"http://www.google.com/search?q=" + spotId + "\">google</a></TD>");
        }
        buf.append("</TR>");

        buf.append("<TR><TD>Field</TD><TD>");
        buf.append(field);
        buf.append("</TD>");

        buf.append("<TR><TD>Metarow</TD><TD>");
        buf.append(metaRow);
        buf.append("</TD>");
        buf.append("<TD>Metacolumn</TD><TD>");
        buf.append(metaCol);
        buf.append("</TD>");

        buf.append("</TR>");
        buf.append("<TR>");
        buf.append("<TD>Row</TD>");
        buf.append("<TD>");
        buf.append(row);
        buf.append("</TD>");
        buf.append("<TD>Column</TD>");
        buf.append("<TD>");

        buf.append(col);
        buf.append("</TD>");
        buf.append("</TR>");
        buf.append("<TR>");
        buf.append("<TD>Diameter</TD>");
        buf.append("<TD>");

        // The diameter is appended with Java's default double formatting, for example 2.5.
        buf.append(z);
        buf.append("</TD></TR>");

        buf.append("</TABLE>");
        buf.append("</body>");
        buf.append("</html>");

        return buf.toString();
    }

    /**
     * Replaces the table's model and applies the current stored magnification, so the new model
     * starts at the zoom the slider shows.
     */
    public void setTableModel(SpotImageTableModel tableModel) {
        table.setModel(tableModel);
        this.tableModel = tableModel;
        this.tableModel.setScale(zoomSettings.getPreviewMagnification());
    }

    public SpotImageTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Writes to standard error, prefixed with the class name so the source of the message is
     * visible.
     */
    private void logError(String msg) {
        System.err.println("SegmentationPreviewPanel:" + msg);
    }


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        tableScroll = new JScrollPane();
        // Returning false stops the table from shrinking its columns to fit the viewport. Wide
        // image columns then scroll horizontally instead.
        table = new JTable() {public boolean getScrollableTracksViewportWidth() {return false;}
        };
        zoomSlider = new JSlider();
        previewScroll = new JScrollPane();
        previewPane = new JTextPane();

        tableScroll.setBorder(BorderFactory.createEtchedBorder());
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(450, 200));
        tableScroll.setViewportView(table);

        // A range of 100 to 2000 maps to magnifications from 1.0 to 20.0, since onZoomChanged
        // divides by 100.
        zoomSlider.setMaximum(2000);
        zoomSlider.setMinimum(100);
        zoomSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onZoomChanged(evt);
            }
        });

        previewScroll.setBorder(BorderFactory.createEtchedBorder());
        previewPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 6, 1));
        previewPane.setEditable(false);
        previewScroll.setViewportView(previewPane);

        // Horizontally, all three components stretch to the panel width. Vertically, the preview
        // pane keeps a preferred height of 99, the table takes the remaining space, and the slider
        // sits at the bottom.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(zoomSlider, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                    .addContainerGap(

                            )
                )
                .add(tableScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)
                .add(2, previewScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                    .add(previewScroll, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 99, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(tableScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                    .add(zoomSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                )
        );
    }

    private void onZoomChanged(ChangeEvent evt) {

        // A slider value of 150 becomes scale 1.5 on the table model and magnification 1.5 in the
        // settings. The null check lets this run even when no table model is set.
        int newSliderValue = zoomSlider.getValue();
        if (tableModel != null) {
            tableModel.setScale(newSliderValue / 100.0);
        }
        zoomSettings.setPreviewMagnification(newSliderValue / 100.0);
    }
}
