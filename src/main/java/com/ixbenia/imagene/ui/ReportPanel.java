/*
 * Shows a caller-supplied table model in a scrollable table above a read-only info area and a SAVE
 * button that writes the table to a text file through ExportWriter. The constructor builds
 * placeholder components first, and initTable then swaps in a ReportTable over an
 * ImageneTableModel wrapper that converts between view and model row indices. As a SelectionState,
 * the panel reports and applies row selections as boolean flags in model order, and when built
 * with colorCells it passes user selection changes to the application's selection broadcaster.
 * syncSelection is cleared while setFlags applies a selection, so the change is not broadcast
 * back, and releaseListeners detaches the listener and runs the close action.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.CustomToolTip;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.io.ExportWriter;
import com.ixbenia.imagene.selection.SelectionState;
import com.ixbenia.util.ArrayOps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ReportPanel extends JPanel implements SelectionState {
  /**
   * Accepts directories so the chooser can navigate, plus any file whose name ends in .txt in any
   * letter case.
   */
  private static FileFilter textFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
    }

    public String getDescription() {
      return "Text format (*.txt)";
    }
  };

  /**
   * The model as passed in; the table shows it only through the wrapper held in model.
   */
  private AbstractTableModel tableModel;

  protected ImageneTableModel model;

  /**
   * Read by the selection listener; it is false only while setFlags is changing the selection.
   */
  protected boolean syncSelection = true;

  private ListSelectionListener selectionListener;

  /**
   * Run by releaseListeners; may be null.
   */
  private Runnable closeAction;

  protected String reportTitle;

  protected Point viewPosition;

  /**
   * Its darker shade is the background of selected cells.
   */
  protected Color highlightColor = new Color(204, 204, 255);
  private javax.swing.JScrollPane auxScrollPane;
  private javax.swing.JPanel buttonPanel;
  private javax.swing.JButton secondButton;
  private javax.swing.JButton saveButton;
  private javax.swing.JScrollPane scrollPane;

  private ReportTable table;
  private javax.swing.JTextArea infoArea;

  /**
   * initComponents must run first, because initTable reads the scroll pane and table it creates.
   */
  public ReportPanel(AbstractTableModel tableModel, Runnable closeAction, boolean colorCells) {
    this.tableModel = tableModel;
    this.closeAction =  closeAction;
    initComponents();
    initTable(colorCells);
  }

  /**
   * With getScrollableTracksViewportWidth returning false and AUTO_RESIZE_OFF set, columns keep
   * their own widths and the horizontal scroll bar appears when they exceed the viewport.
   */
  public void initTable(boolean colorCells) {
    table.setDragEnabled(false);
    model = new ImageneTableModel(tableModel);
    table = new ReportTable(model) {
      public boolean getScrollableTracksViewportWidth() {
        return false;
      }
    };
    scrollPane.setViewportView(table);
    model.attachToTable(table);
    table.setModel(model);
    // Fired after the new table holds the wrapper, and before the column widths and renderers
    // below are set, since those read the table's columns.
    tableModel.fireTableStructureChanged();
    if (colorCells == true) {
      selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          // Events marked as adjusting are skipped so a drag selection is broadcast once, when it
          // settles, and nothing is sent while setFlags has syncSelection off.
          if (syncSelection && !e.getValueIsAdjusting()) {
            System.out.println("valueChanged in ListSelectionListener of GDV");
            ImageneGui.getInstance().getSelectionBroadcaster().syncOthers(asSelectionSource());
          }
        }
      };
      table.getSelectionModel().addListSelectionListener(selectionListener);
    }

    table.getTableHeader().setReorderingAllowed(false);
    table.setAutoResizeMode(ReportTable.AUTO_RESIZE_OFF);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    setColumnMinWidths();
    installRenderers();
  }

  /**
   * Gives every column a 150-pixel minimum, looking each column up by its header name.
   */
  private void setColumnMinWidths() {
    for (int i = 0; i < table.getColumnCount(); i++) {
      table.getColumn(table.getColumnName(i)).setMinWidth(150);
    }
  }

  /**
   * Preferred width of the column's header text as drawn by the String renderer, measured as if it
   * were in row 0, column 0.
   */
  private int getHeaderWidth(TableColumn col) {
    return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0).getPreferredSize().width;
  }

  /**
   * One CellRenderer becomes the default renderer for each column class present, so columns of the
   * same class share it.
   */
  private void installRenderers() {
    CellRenderer renderer = null;
    renderer = new CellRenderer(model);
    for (int i = 0; i < table.getColumnCount(); i++) {
      table.setDefaultRenderer(table.getColumnClass(i), renderer);
    }

    repaint();
  }

  @Override
  public JToolTip createToolTip() {
    return new CustomToolTip();
  }

  /**
   * Renders into the table's shared label from getCellComponent instead of into itself, setting
   * text, colours and font on every call because that label keeps whatever the previous cell left;
   * null values show as empty text.
   */
  class CellRenderer extends DefaultTableCellRenderer {

    public CellRenderer() {
    }

    public CellRenderer(ImageneTableModel model) {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel label = (JLabel) ((ReportTable) table).getCellComponent(row, column);
      if (value != null) {
        label.setText(value.toString());
      }
      else {
        label.setText("");
      }
      Color bg = Color.white;
      Color fg = Color.black;
      // Selected cells get white text on the darker highlight, and all others get black on white.
      if (isSelected) {
        bg = highlightColor.darker();
        fg = Color.white;
      }
      label.setOpaque(true);
      label.setBackground(bg);
      label.setForeground(fg);
      label.setFont(new Font("Dialog", Font.PLAIN, 11));
      return label;
    }
  }

  /**
   * getCellComponent returns one JLabel for every cell, so any renderer using it must reset each
   * property it relies on.
   */
  public class ReportTable extends JTable {

    JLabel placeholderLabel = new JLabel(); // for rendering purposes


    public ReportTable(ImageneTableModel model) {
      super(model);
    }

    public ReportTable() {

    }

    /**
     * initializeLocalVars resets JTable's local settings to their defaults before
     * multiple-interval selection is enabled.
     */
    public void setupSelection() {
      this.initializeLocalVars();
      this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    public Component getCellComponent(int row, int column) {
      return placeholderLabel;
    }

    /**
     * Shows describeCell for the model cell under the mouse, several lines in a CustomToolTip.
     */
    public String getToolTipText(MouseEvent e) {
      // View row and column are converted to model indices before describeCell is called; a point
      // outside any cell, or a null model, gives no tool tip.
      int row = rowAtPoint(e.getPoint());
      int column = columnAtPoint(e.getPoint());
      if (row < 0 || column < 0 || model == null) {
        return null;
      }
      return describeCell(model.convertRowIndexToModel(row), convertColumnIndexToModel(column));
    }

    public JToolTip createToolTip() {
      return new CustomToolTip();
    }

  }

  /**
   * Text shown as the tool tip of a cell, given its model row and column; none by default.
   */
  protected String describeCell(int row, int column) {
    return null;
  }

  /**
   * Builds the scroll pane with a 4 by 4 placeholder table in grid row 0, the info area in row 1
   * and the save button in row 2; initTable later replaces the placeholder table.
   */
  private void initComponents() {
    scrollPane = new javax.swing.JScrollPane();
    table = new ReportTable();
    infoArea = new javax.swing.JTextArea();
    buttonPanel = new javax.swing.JPanel();
    saveButton = new javax.swing.JButton();
    secondButton = new javax.swing.JButton();

    setLayout(new java.awt.GridBagLayout());

    scrollPane.setMinimumSize(new java.awt.Dimension(253, 203));
    table.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
            },
            new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
            }
    ));
    scrollPane.setViewportView(table);

    java.awt.GridBagConstraints gridBagConstraints;
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // Only the scroll pane has weight, so it takes all extra space as the panel grows.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    add(scrollPane, gridBagConstraints);

    infoArea.setBackground(java.awt.SystemColor.controlHighlight);
    infoArea.setEditable(false);
    infoArea.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
    infoArea.setMinimumSize(new java.awt.Dimension(100, 70));
    infoArea.setPreferredSize(new java.awt.Dimension(100, 70));
    java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 1;
    // Zero weights keep the info area at its 70-pixel height.
    gridBagConstraints12.weightx = 0.0;
    gridBagConstraints12.weighty = 0.0;
    gridBagConstraints12.fill = java.awt.GridBagConstraints.BOTH;
    add(infoArea, gridBagConstraints12);

    buttonPanel.setLayout(new GridBagLayout());

    saveButton.setText("SAVE");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveReport(e);
      }
    });
    java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
    gridBagConstraints13.insets = new java.awt.Insets(5, 0, 5, 2);
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 2;
    gridBagConstraints13.weightx = 0.0;
    gridBagConstraints13.weighty = 0.0;
    gridBagConstraints13.anchor = GridBagConstraints.CENTER;
    add(saveButton, gridBagConstraints13);

  }

  private void handleClose(ActionEvent e) {
    releaseListeners();
  }

  /**
   * Any exception, including one from the chooser setup or the output directory lookup, ends in an
   * error dialog and a printed stack trace instead of propagating.
   */
  private void saveReport(ActionEvent e) {

    try {
      JFileChooser chooser = new JFileChooser();
      chooser.addChoosableFileFilter(ReportPanel.textFilter);
      chooser.setDialogTitle("Save report");
      chooser.setCurrentDirectory(ImageneGui.getInstance().getWorkspace().getSettings().getGeneralSettings().getOutputDir().getFile());
      int returnVal = chooser.showSaveDialog(this);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File file = chooser.getSelectedFile();

        // if no extension has been specified, add the .txt extension
        if (file.getName().lastIndexOf('.') < 0) {
          // For example, report becomes report.txt, while report.csv or data.v2 are left
          // unchanged.
          file = new File(file.getParentFile(), file.getName() + ".txt");
        }

        // Stores the chosen folder as the output directory, so the next save dialog opens there.
        ImageneGui.getInstance().getWorkspace().getSettings().getGeneralSettings().getOutputDir().setFile(file.getParentFile());
        // Normalized export applies only when this panel is an ImageneSettingsPanel, and rows are
        // limited when Edition reports a time-limited edition; both are static ExportWriter
        // settings set just before writing.
        ExportWriter.setNormalized(this instanceof ImageneSettingsPanel ? true : false);
        ExportWriter.setLimitRows(Edition.isTimeLimited());
        ExportWriter.writeTable(table, file);
      }
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(ImageneGui.getInstance(), "Did not save file!", "Error", JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }
  }

  /**
   * Either step is skipped when its field is null.
   */
  void releaseListeners() {
    if (selectionListener != null) {
      table.getSelectionModel().removeListSelectionListener(selectionListener);
    }
    if (closeAction != null) {
      closeAction.run();
    }
  }


  public SelectionState asSelectionSource() {
    return ReportPanel.this;
  }

  /**
   * Selected view rows are mapped to model rows and marked in an array sized by the table's row
   * count; e.g. with 4 rows and view rows {0, 2} selected that map to model rows {3, 1}, the
   * result is [false, true, false, true].
   */
  public boolean[] getFlags() {
    int[] selected = model.toModelRows(table.getSelectedRows());
    boolean[] isSelected = new boolean[table.getRowCount()];
    for (int i = 0; i < selected.length; i++) {
      isSelected[selected[i]] = true;
    }

    return isSelected;
  }


  /**
   * Selects the rows whose flag is true, mapping each model index to its view row; a null or empty
   * index result clears the selection.
   */
  public void setFlags(boolean[] selectedFlags) {
    int[] slected = ArrayOps.trueIndices(ArrayOps.equalBooleanScalar(selectedFlags, true));
    // Turned off so the selection listener does not broadcast this change back, and restored once
    // the selection is applied.
    syncSelection = false;
    if (slected == null || slected.length <= 0) {
      table.clearSelection();
    }
    else {
      // Adjusting mode groups the clear and the additions, so listeners that skip adjusting events
      // act only on the final selection.
      table.getSelectionModel().setValueIsAdjusting(true);
      table.getSelectionModel().clearSelection();
      for (int i = 0; i < slected.length; i++) {
        table.getSelectionModel().addSelectionInterval(model.viewIndexOf(slected[i]), model.viewIndexOf(slected[i]));
      }
      // bring the foremost row to front
      Rectangle vrect = table.getVisibleRect();
      // Scrolls vertically to the first flagged model row while keeping the current horizontal
      // position, e.g. flags [false, true, true] scroll to the view row of model row 1.
      Rectangle crect = table.getCellRect(model.viewIndexOf(slected[0]), 0, true);
      Rectangle rect = new Rectangle(vrect.x, crect.y, vrect.width, crect.height);
      table.scrollRectToVisible(rect);
      table.getSelectionModel().setValueIsAdjusting(false);
    }
    syncSelection = true;
    // repaint
    table.repaint();
  }


  public JTable getTable() {
    return table;
  }

  public AbstractTableModel getTableModel() {
    return tableModel;
  }


  public JTextArea getInfoArea() {
    return infoArea;
  }

  public JButton getSaveButton() {
    return saveButton;
  }

  public JButton getSecondButton() {
    return secondButton;
  }

  public JPanel getButtonPanel() {
    return buttonPanel;
  }

  /**
   * The wrapper model that maps between view and model rows, unlike getTableModel, which returns
   * the model passed in.
   */
  public ImageneTableModel getDataModel() {
    return model;
  }
}
