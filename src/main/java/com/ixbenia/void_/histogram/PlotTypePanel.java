/*
 * Builds a Swing panel that draws histogram, scatter, M-A, box and GenePie plots of per-spot
 * measures from a Snapshot, and swaps one plot component into the centre of its BorderLayout each
 * time a choice changes. The constructor reads the gene IDs, builds the controls, fills the combos
 * from loadChannelData and then picks a starting plot in setupPlotTypes. Each show method reloads
 * the channel data, then either saves the controls into its per-type settings or restores them
 * from there. It then refills the axis combos and computes value rows through getPlotValues and
 * getPlotLabel, or through its own M-A and pie arithmetic. Finally it wraps the rows in a
 * LabeledMatrix, hands that to the GUI as the current view and replaces the plot component. The
 * show methods and listeners share the ready flag: it is cleared while combos are changed in code,
 * so the listeners return at once instead of redrawing again.
 */
package com.ixbenia.void_.histogram;

import com.ixbenia.grid.GridException;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.spot.SpotQualityFlags;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Lays out a north panel with the plot-type combo, a south panel with the axis controls and, in
 * the centre, whichever plot frame was built last.
 */
public class PlotTypePanel extends JPanel {

  /**
   * Matrix behind the plot now shown. Each show method reads its visibility and selection,
   * detaches it and replaces it, so a selection carries over to the next plot.
   */
  LabeledMatrix plotData = null;
  /**
   * Stat names searched case-insensitively in the first measure's column names, to find the
   * columns that get a channel-1 over channel-2 ratio entry in targetSlideNames.
   */
  String [] signalStatNames = {"Signal Mean", "Signal Median", "Signal Mode"};

  /**
   * Items of the x combo for the M-A and GenePie plots; the selected text decides, by the
   * substrings mean, median or mode, which signal rows are read.
   */
  String [] statOptions = {"Signal Mean", "Signal Median", "Signal Mode"};
  int [] sizeChoices = {1, 3, 5};
  /**
   * Ratio labels such as "Signal Mean ratio", one per matched stat; set only when there are two or
   * more measures.
   */
  String [] stats = null;
  double[][] rawStatBySlideMat = null;
  /**
   * Column indices that match stats element by element: entry i of stats and
   * targetSlideNames[slideNames.length + i] both refer to column statIndices.get(i).
   */
  ArrayList statIndices = new ArrayList();
  /**
   * One value row per shown column per channel, laid out channel by channel at row
   * namesShown.length * channel + shownPosition. With 3 shown columns, the second shown column of
   * the second channel is row 3 * 1 + 1 = 4.
   */
  float [][] statBySlideMat = null;
  /**
   * Plot names in the same order as plotTypeCombo's items; the listeners look the selected index
   * up here, so the two must stay in step.
   */
  String [] plotTypes = null;
  /**
   * Labels of the rows of statBySlideMat, in the same order. Its length is the boundary: a combo
   * index below it means one channel column, and an index at or above it means a ratio.
   */
  String [] slideNames = null;
  /**
   * Items of secondCombo and yChannelCombo.
   */
  String [] normalizeChoices = {"None", "B. Mean", "B. Median", "B. Mode"};
  /**
   * Box-plot grouping choices: eight fixed grid columns followed by the first measure's flag
   * names. getFieldValues turns an index into this list into one label per spot.
   */
  String [] targetColumnHeaders = null;
  /**
   * Entries offered on the value axes: slideNames followed by stats.
   */
  String[] targetSlideNames = null;
  Snapshot dataSource = null;
  ImageneGui gui = null;
  PlotToolbarFrame plotComponent = null;
  /**
   * Cleared while code changes combos, because removeAllItems, addItem and setSelectedIndex can
   * fire action listeners, and each listener returns at once while it is false. The show methods
   * and the listeners' finally blocks set it back to true.
   */
  boolean ready = true;
  /**
   * Saved controls per plot type, restored when the user switches back to it. Index 0 is the x
   * selection, 1 the y selection, 2 the secondCombo index and 3 the yChannelCombo index.
   */
  int [] histogramSettings = {0, 0, 0, 0};
  int [] scatterPlotSettings = {0, 0, 0, 0};
  /**
   * Here index 0 is a targetColumnHeaders position; showBoxPlot replaces it with 4, the Row
   * header, before the first box plot is drawn.
   */
  int [] boxPlotSettings = {2, 0, 0, 0};
  int [] mAPlotSettings = {0, 0, 0, 0};
  int [] genePiePlotSettings = {0, 0, 0, 0};


  /**
   * Plot type drawn last. A show method reads the controls into its settings only when this names
   * its own type, and otherwise restores its saved settings. onPlotTypeChanged updates this only
   * after drawing, so the first draw after a switch restores.
   */
  String currentPlotType = "Histogram";
  Color background = (Color.white);
  boolean notMotifLook = true;

  /**
   * Set once each of these plot types has been drawn; scatter and box plots use them to apply
   * first-time defaults only once.
   */
  boolean histogramDrawn = false;
  boolean scatterDrawn = false;
  boolean boxDrawn = false;
  /**
   * One-shot flag that makes onXAxisChanged skip a histogram redraw; that handler clears it at its
   * end.
   */
  boolean suppressHistogram = false;
  boolean resetHistogram = false;
  boolean skipHistogram = false;
  /**
   * Checkbox state saved per plot type and put back into normalizeCheckBox when switching back.
   */
  boolean histNormalized = false;
  boolean normalizedScatter = false;
  boolean normalizedGenePie = false;
  boolean normalizedMA = false;
  boolean normalizedBox = false;

  /**
   * Gene IDs from the grid, one per spot; used as column titles of every LabeledMatrix built here
   * and as the Gene ID grouping.
   */
  String [] fieldNames;

  /**
   * Wires the panel to a snapshot and the GUI, builds and fills the controls, then draws the
   * starting plot.
   */
  public PlotTypePanel(Snapshot datSource, ImageneGui g) {
    // Filling the combos below can fire their listeners; with ready false they return before
    // touching plotTypes, which stays null until setupPlotTypes runs.
    ready = false;
    this.dataSource = datSource;
    try {
      // A GridException here aborts construction as an unchecked RuntimeException.
      fieldNames = this.dataSource.grid.getGeneIDs();
    } catch (GridException e) {
      throw new RuntimeException(e);
    }
    this.gui = g;
    if (UIManager.getLookAndFeel().getName().indexOf("Motif") >= 0 ||
        UIManager.getLookAndFeel().getName().indexOf("motif") >= 0)
      notMotifLook = false;
    // The controls must exist before populateCombos fills them, and plotTypes must be set before
    // the first draw, hence this order.
    initComponents();
    populateCombos();

    // Turned back on before setupPlotTypes, so that its plot-type selection reaches the listener
    // and draws the first plot.
    ready = true;
    setupPlotTypes();
  }

  /**
   * Fills the plot-type combo and selects a starting plot: Histogram for one measure, Scatter Plot
   * for several. Selecting the plot type goes through onPlotTypeChanged and draws. The follow-up
   * control changes are made with ready false so they do not redraw, except the final y-axis
   * change.
   */
  void setupPlotTypes() {
    // M-A and GenePie read channels 0 and 1 only, so they are offered only when the workspace
    // holds exactly two images.
    if (gui.getWorkspace().getImageData().size() == 2) {
      plotTypes = new String[] {
          "Histogram", "Scatter Plot", "M-A Plot", "Box Plot", "GenePie"};
    } else {
      plotTypes = new String[] {
          "Histogram", "Scatter Plot", "Box Plot"};
    }

    for (int i = 0; i < plotTypes.length; i++) {
      plotTypeCombo.addItem(plotTypes[i]);
    }

    // With a single measure there are no ratio entries, so the histogram of the first shown column
    // is the start.
    if (this.dataSource.measures.length == 1) {

      plotTypeCombo.setSelectedIndex(0);
      suppressHistogram = true;
      resetHistogram = true;
      // Muted so that the x-axis reset does not redraw. The histogram's saved secondCombo index
      // becomes 1, which is the "B. Mean" choice.
      ready = false;
      xAxisCombo.setSelectedIndex(0);
      histogramSettings[2] = 1;
      histNormalized = false;
      ready = true;
      normalizeCheckBox.setSelected(false);
    } else {

      // Several measures start on the scatter plot, index 1 in both plotTypes lists.
      plotTypeCombo.setSelectedIndex(1);

      suppressHistogram = true;
      resetHistogram = true;
      skipHistogram = true;
      ready = false;
      xAxisCombo.setSelectedIndex(0);
      normalizeCheckBox.setSelected(false);
      // Saved secondCombo and yChannelCombo choices for the scatter plot, both index 1.
      scatterPlotSettings[2] = 1;
      scatterPlotSettings[3] = 1;
      normalizedScatter = false;
      ready = true;
      // Runs with ready true, so onYAxisChanged redraws the scatter plot. Index namesShown.length
      // is the first shown column of the second channel (3 when three columns are shown), so the
      // same column is plotted for channel 1 against channel 2.
      yAxisCombo.setSelectedIndex(dataSource.measures[0].namesShown.length);

    }
  }

  /**
   * First fill of the combos from loadChannelData; the show methods later clear and refill the
   * axis combos for their own plot type.
   */
  void populateCombos() {
    loadChannelData();

    for (int i = 0; i < targetSlideNames.length; i++) {
      xAxisCombo.addItem(targetSlideNames[i]);
    }
    for (int i = 0; i < targetColumnHeaders.length; i++) {
      yAxisCombo.addItem(targetColumnHeaders[i]);
    }
    for (int i = 0; i < normalizeChoices.length; i++) {
      secondCombo.addItem(normalizeChoices[i]);
      yChannelCombo.addItem(normalizeChoices[i]);
    }
  }

  /**
   * Rebuilds slideNames, statBySlideMat, stats, statIndices, targetSlideNames and
   * targetColumnHeaders from the measures, using the first measure's shown flags for every
   * channel. Each show method calls it first, so the lists follow changes in which columns are
   * shown.
   */
  void loadChannelData() {
    // The first measure's shown count is used for every channel, so all measures need the same
    // shown columns.
    slideNames = new String[dataSource.measures[0].namesShown.length *
        dataSource.measures.length];
    boolean[] shown = dataSource.measures[0].getShown();
    statBySlideMat = new float[slideNames.length][];
    int curCol = 0;
    for (int i = 0; i < shown.length; i++) {
      // Hidden columns are skipped, so curCol counts only the shown columns and stays below
      // namesShown.length.
      if (!shown[i]) continue;
      // Places channel j's copy of column i at row namesShown.length * j + curCol; each row is the
      // measure's own array reference.
      for (int j = 0; j < dataSource.measures.length; j++) {
        statBySlideMat[dataSource.measures[0].namesShown.length *
            j + curCol] = dataSource.measures[j].values[i];
      }
      curCol++;
    }
    // Ratio entries exist only with two or more channels.
    if (dataSource.measures.length > 1) {
      statIndices.clear();
      String[] tmpStats = new String[signalStatNames.length];
      int refCount = 0;

      // For each stat only the first shown column whose name contains it counts, so each stat
      // yields at most one ratio; when none is found, stats is empty.
      for (int i = 0; i < signalStatNames.length; i++) {
        int index = -1;
        for (int j = 0; j < dataSource.measures[0].names.length; j++) {
          if (dataSource.measures[0].names[j].toLowerCase().indexOf(
              signalStatNames[i].toLowerCase()) > -1 && shown[j]) {
            statIndices.add(new Integer(j));
            tmpStats[refCount] = signalStatNames[i] + " ratio";
            index = j;

            refCount++;
            break;
          }
        }
      }
      stats = new String[refCount];
      System.arraycopy(tmpStats, 0, stats, 0, refCount);
    }
    // With one channel the labels are the column names unchanged and no ratio entries are added.
    if (dataSource.measures.length == 1) {
      slideNames = dataSource.measures[0].namesShown;
      targetSlideNames = dataSource.measures[0].namesShown;
    } else {
      // Labels get a channel suffix; for example, column "Signal Mean" of the second measure
      // becomes "Signal Mean ch2".
      int index = 0;
      targetSlideNames = new String[slideNames.length + stats.length];
      for (int i = 0; i < dataSource.measures.length; i++) {
        for (int j = 0; j < dataSource.measures[i].namesShown.length; j++) {
          slideNames[index] = dataSource.measures[i].namesShown[j] + " ch" + (i + 1);
          targetSlideNames[index] = dataSource.measures[i].namesShown[j] + " ch" +
              (i + 1);
          index++;
        }
      }
      // Ratios follow the per-channel entries, so index slideNames.length + i selects stats[i].
      for (int i = 0; i < stats.length; i++) {
        targetSlideNames[slideNames.length + i] = stats[i];
      }
    }

    // Without flag names only the eight fixed headers are listed.
    int numColumns = dataSource.measures[0].flagNames == null ? 0 : dataSource.measures[0].flagNames.length;
    // The fixed positions 0 to 7 are the colInd values that getFieldValues handles one by one;
    // flag names start at 8.
    targetColumnHeaders = new String[8 + numColumns];
    targetColumnHeaders[0] = "Field";
    targetColumnHeaders[1] = "Meta Row";
    targetColumnHeaders[2] = "Meta Column";
    targetColumnHeaders[3] = "SubGrid Number";
    targetColumnHeaders[4] = "Row";
    targetColumnHeaders[5] = "Column";
    targetColumnHeaders[6] = "Gene ID";
    targetColumnHeaders[7] = "Flag";
    if (numColumns > 0)
      System.arraycopy(dataSource.measures[0].flagNames, 0, targetColumnHeaders,
                       8, numColumns);
  }

  /*Normalize the expression matrix given paired background sub matrices.*/
  float[] normalizeValues(float[] dat, float[] bkg, float[] bkSubMax,
                          float[] bkSubMin) {
    // Returns dat itself, not a copy, when neither background array is given. Otherwise the result
    // is a new array: bkSubMax alone is subtracted, bkg alone is divided by, and both give (dat -
    // bkSubMax) / (bkg - bkSubMin). bkSubMin is read only in that last case.
    if (bkSubMax == null && bkg == null) {
      return dat;
    }
    float[] normVal = new float[dat.length];
    if (bkSubMax == null) {
      for (int sl = 0; sl < normVal.length; sl++) {
        // Divisors within 1e-10 of zero give NaN instead of an infinite value; for example 10 / 4
        // gives 2.5, while 10 / 0 gives NaN.
        if (bkg[sl] > 1e-10 || bkg[sl] < -1e-10) {
          normVal[sl] = dat[sl] / bkg[sl];
        } else {
          normVal[sl] = Float.NaN;
        }
      }
      return normVal;
    }
    if (bkg == null) {
      for (int sl = 0; sl < normVal.length; sl++) {
        // Plain subtraction needs no guard, e.g. 10 - 2 gives 8.
        normVal[sl] = dat[sl] - bkSubMax[sl];
      }
      return normVal;
    }
    // Example: dat 10, bkSubMax 2, bkg 6 and bkSubMin 2 give (10 - 2) / (6 - 2) = 2; a denominator
    // within 1e-10 of zero gives NaN.
    for (int sl = 0; sl < normVal.length; sl++) {
      float denom = bkg[sl] - bkSubMin[sl];
      if (denom > 1e-10 || denom < -1e-10) {
        normVal[sl] = (dat[sl] - bkSubMax[sl]) / denom;
      } else {
        normVal[sl] = Float.NaN;
      }
    }
    return normVal;
  }

  /**
   * Divides num by denom element by element into a new array, with NaN where the divisor lies
   * within 1e-15 of zero. It returns num itself when denom is null. Used for channel-1 over
   * channel-2 ratios of color-map rows.
   */
  float[] divideValues(float[] num, float[] denom) {
    if (denom == null) {
      return num;
    }
    float[] normVal = new float[num.length];
    for (int sl = 0; sl < normVal.length; sl++) {
      if (denom[sl] > 1e-15 || denom[sl] < -1e-15) {
        normVal[sl] = num[sl] / denom[sl];
      } else {
        normVal[sl] = Float.NaN;
      }
    }
    return normVal;
  }

  /*Draw histogram given the current plot param. settings.*/
  void showHistogram() {
    System.out.println("HISTOGRAM");
    // Reloads the channel lists first, so the x combo and the index bounds below use the current
    // shown columns.
    loadChannelData();

    //track history of selected plot and settings
    ready = false;
    // Redrawing the same type stores the controls. Arriving from another type restores the saved
    // histogram controls, and an x index past the current entry list is reset to 0.
    if (currentPlotType.equalsIgnoreCase("Histogram")) {
      int selInd = xAxisCombo.getSelectedIndex();
      histogramSettings[0] = selInd;
      histNormalized = normalizeCheckBox.isSelected();
      histogramSettings[2] = secondCombo.getSelectedIndex();
    } else {
      if (histogramSettings[0] >= targetSlideNames.length) {
        histogramSettings[0] = 0;
      }
      secondCombo.setSelectedIndex(histogramSettings[2]);
      normalizeCheckBox.setSelected(histNormalized);
    }

    // Channel from the row layout, index / namesShown.length: with 3 shown columns, index 4 is
    // channel 1. A ratio index such as 6 gives 2, which getPlotValues does not use for ratios.
    int chNum = (histogramSettings[0]) /
        dataSource.measures[0].namesShown.length;
    int chInd = (xAxisCombo.getSelectedIndex()) %
        dataSource.measures[0].namesShown.length;
    // The histogram uses only the x side, so the y controls are hidden and the y combo is emptied.
    this.yAxisCombo.removeAllItems();
    yAxisCombo.setVisible(false);
    yAxisLabel.setVisible(false);
    yChannelCombo.setVisible(false);
    yControlLabel.setVisible(false);
    // The normalize box is shown only when the grid actions object is a DataFileChooser; it is
    // never hidden here.
    if (gui.getGridActions() instanceof
        DataFileChooser) {
      this.normalizeCheckBox.setVisible(true);
    }
    xAxisCombo.setVisible(true);
    xAxisLabel.setVisible(true);
    secondCombo.setVisible(true);
    xControlLabel.setVisible(true);

    // Refilled while ready is false, so the listener events from removeAllItems and addItem do not
    // cause another redraw.
    this.xAxisCombo.removeAllItems();
    for (int i = 0; i < targetSlideNames.length; i++) {
      xAxisCombo.addItem(targetSlideNames[i]);
    }

    // Selects the saved entry; the values below are read through the saved index, which now equals
    // the combo's selection.
    xAxisCombo.setSelectedIndex(histogramSettings[0]);

    // The old matrix's selection is kept for the new one, and the old matrix is detached before it
    // is replaced.
    int [] sel = null;
    boolean thisVisible = true;
    if (plotData != null) {
      thisVisible = plotData.getVisible();
      sel = plotData.getSelectedIndices();
      plotData.detach();
    }

    // Values and title come from the same index and normalize choice, so the axis label always
    // matches the data.
    float[] vals = getPlotValues(histogramSettings[0], chNum,
                                 (normalizeCheckBox.isSelected()
        ));
    plotData = buildSingleData(getPlotLabel(histogramSettings[0], chNum, normalizeCheckBox.isSelected()),
                               vals, fieldNames);
    gui.setCurrentView(plotData);
    if (plotComponent != null) {
      this.remove(plotComponent);
    }
    // With normalized data and an enabled color map, the matrix is hidden and sorted and the frame
    // starts with its default selection.
    if (normalizeCheckBox.isSelected() && gui.getWorkspace().getGrid().
        getColorMap().isEnabled()) {
      plotData.setVisible(false);
      plotData.setSorted(true);
      plotComponent = new HistogramFrame(plotData);
      ( (HistogramFrame) plotComponent).initDefaultSelection();
    } else {
      plotComponent = new HistogramFrame(plotData);
    }
    // The new frame takes the centre slot of the panel's BorderLayout, after the previous one was
    // removed.
    this.add(plotComponent, BorderLayout.CENTER);
    ( (HistogramFrame) plotComponent).layoutChart();

    histogramDrawn = true;
    // Indices are reused as they are; every matrix built here uses fieldNames as its column
    // titles.
    if (sel != null) {
      plotData.setSelected(sel, true);
    }

    plotData.update();
    ready = true;
  }

  /**
   * Returns the values for one entry of targetSlideNames. Below slideNames.length it is a single
   * channel column: a color-map row for channelIndex when normalize is set and the label has a
   * stat word, else the raw row from statBySlideMat. From slideNames.length up it is channel 0
   * over channel 1 for the column in statIndices, and channelIndex is not used.
   */
  private float[] getPlotValues(int slideIndex, int channelIndex,
                                boolean normalize) {
    if (slideIndex < slideNames.length) {

      float[] vals = null;
      String titlePrefix = slideNames[slideIndex];

      // The words are checked in the order mean, median, mode; a label with none of them falls
      // through to the raw row even when normalize is set.
      if (normalize && (titlePrefix.toLowerCase().indexOf("mean") >= 0)) {

        vals = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            channelIndex);
      } else if (normalize && (titlePrefix.toLowerCase().indexOf("median") >= 0)) {
        vals = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(channelIndex);
      } else if (normalize && (titlePrefix.toLowerCase().indexOf("mode") >= 0)) {
        vals = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(channelIndex);
      } else {
        // The raw row is the measure's own array.
        vals = statBySlideMat[slideIndex];
      }
      return vals;
    } else {
      float[] numerator = null;
      float[] denom = null;
      float[] vals = null;
      // Ratio entry k is slideIndex - slideNames.length; with 6 per-channel entries, index 7 reads
      // statIndices.get(1).
      int selInd = ((Integer) statIndices.get(slideIndex - slideNames.length)).
          intValue();
      String name = dataSource.measures[0].names[selInd];
      // The stat word is searched in the first measure's column name, not in the "ratio" label
      // shown in the combo.
      if (normalize && (name.toLowerCase().indexOf("mean") >= 0)) {
        numerator = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            0);
        denom = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            1);
        vals = divideValues(numerator, denom);
      } else if (normalize && (name.toLowerCase().indexOf("median") >= 0)) {
        numerator = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(0);
        denom = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(1);
        vals = divideValues(numerator, denom);
      } else if (normalize && (name.toLowerCase().indexOf("mode") >= 0)) {
        numerator = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            0);
        denom = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            1);
        vals = divideValues(numerator, denom);
      } else {
        // Raw ratio: the column's channel-1 values over its channel-2 values, with NaN where the
        // channel-2 value is within 1e-10 of zero.
        numerator = dataSource.measures[0].values[selInd];
        denom = dataSource.measures[1].values[selInd];

        vals = normalizeValues(numerator, denom, null, null);
      }
      return vals;
    }
  }

  /**
   * Builds the axis title that matches getPlotValues for the same index. A slide label is prefixed
   * with "Normalized " when normalize applies. A ratio is the first measure's column name plus " -
   * ratio" or " - normalized ratio".
   */
  private String getPlotLabel(int slideIndex, int channelIndex,
                              boolean normalize) {
    if (slideIndex < slideNames.length) {

      String titlePrefix = slideNames[slideIndex];
      if (normalize &&
          ( (titlePrefix.toLowerCase().indexOf("mean") >= 0) ||
            (titlePrefix.toLowerCase().indexOf("median") >= 0) ||
            (titlePrefix.toLowerCase().indexOf("mode") >= 0))) {

        titlePrefix = "Normalized " + titlePrefix;
      }
      return titlePrefix;
    } else {

      int selInd = ((Integer) statIndices.get(slideIndex - slideNames.length)).
          intValue();
      String title = dataSource.measures[0].names[selInd];
      // For a column named "Signal Median" with normalize set this gives "Signal Median -
      // normalized ratio".
      if (normalize && ((title.toLowerCase().indexOf("mean") >= 0) ||
          (title.toLowerCase().indexOf("median") >= 0) ||
          (title.toLowerCase().indexOf("mode") >= 0))) {
        title += " - normalized ratio";
      } else {
        title += " - ratio";
      }
      return title;
    }
  }

  /**
   * Draws one targetSlideNames entry against another. It follows the showHistogram pattern: store
   * or restore settings, show all controls, and refill both axis combos with the same entries.
   * Then it builds a two-row matrix and a BaseFrame.
   */
  public void showScatterPlot() {

    loadChannelData();
    ready = false;
    System.out.println("IN setScatterplot...");
    if (currentPlotType.equalsIgnoreCase("Scatter Plot")) {
      int selX = xAxisCombo.getSelectedIndex();
      int selY = yAxisCombo.getSelectedIndex();
      scatterPlotSettings[0] = selX;
      scatterPlotSettings[1] = selY;
      scatterPlotSettings[2] = secondCombo.getSelectedIndex();
      scatterPlotSettings[3] = yChannelCombo.getSelectedIndex();
      normalizedScatter = normalizeCheckBox.isSelected();

    } else {
      // The first scatter plot with several measures defaults the saved y-channel choice to index
      // 1.
      if (!scatterDrawn && dataSource.measures.length > 1) {
        scatterPlotSettings[3] = 1;
      }

      // Restored indices at or past slideNames.length, which are the ratio entries, fall back to 0
      // when switching in.
      if (scatterPlotSettings[0] >= slideNames.length) {
        scatterPlotSettings[0] = 0;
      }
      if (scatterPlotSettings[1] >= slideNames.length) {
        scatterPlotSettings[1] = 0;
      }
      // These setSelectedIndex calls fire listeners, but ready is already false, so they only move
      // the controls.
      secondCombo.setSelectedIndex(scatterPlotSettings[2]);
      yChannelCombo.setSelectedIndex(scatterPlotSettings[3]);
      normalizeCheckBox.setSelected(normalizedScatter);
    }
    this.yAxisCombo.removeAllItems();
    xAxisLabel.setVisible(true);
    xControlLabel.setVisible(true);
    xAxisCombo.setVisible(true);
    secondCombo.setVisible(true);
    if (gui.getGridActions() instanceof DataFileChooser)
      this.normalizeCheckBox.setVisible(true);
    yAxisLabel.setVisible(true);
    yAxisCombo.setVisible(true);
    yChannelCombo.setVisible(true);
    yControlLabel.setVisible(true);

    // Both combos receive the same list, so x and y indices share one meaning.
    this.xAxisCombo.removeAllItems();
    for (int i = 0; i < targetSlideNames.length; i++) {
      xAxisCombo.addItem(targetSlideNames[i]);
    }
    for (int i = 0; i < targetSlideNames.length; i++) {
      yAxisCombo.addItem(targetSlideNames[i]);
    }

    xAxisCombo.setSelectedIndex(scatterPlotSettings[0]);
    yAxisCombo.setSelectedIndex(scatterPlotSettings[1]);

    int [] sel = null;
    boolean thisVisible = true;
    if (plotData != null) {
      thisVisible = plotData.getVisible();
      sel = plotData.getSelectedIndices();
      plotData.detach();
    }
    // Channel of each axis from its combo index, worked out as in showHistogram.
    int chNumX = (xAxisCombo.getSelectedIndex()) /
        dataSource.measures[0].namesShown.length;
    int chNumY = (yAxisCombo.getSelectedIndex()) /
        dataSource.measures[0].namesShown.length;

    // The values are read through the saved settings, which equal the combo selections set just
    // above.
    float[] xVals = getPlotValues(scatterPlotSettings[0], chNumX,
                                  (normalizeCheckBox.isSelected()
        ));
    String xTitle = getPlotLabel(scatterPlotSettings[0], chNumX, normalizeCheckBox.isSelected());
    float[] yVals = getPlotValues(scatterPlotSettings[1], chNumY,
                                  (normalizeCheckBox.isSelected()
        ));
    String yTitle = getPlotLabel(scatterPlotSettings[1], chNumY, normalizeCheckBox.isSelected());
    plotData = buildPairData(xTitle,
                             yTitle, xVals,
                             yVals, fieldNames);
    gui.setCurrentView(plotData);
    // Keeps the old matrix's visibility, unless the normalized branch below hides it.
    plotData.setVisible(thisVisible);

    if (plotComponent != null) {
      this.remove(plotComponent);
    }

    // With normalized data and an enabled color map, the plot is hidden, sorted and drawn without
    // log scaling.
    if (normalizeCheckBox.isSelected() && gui.getWorkspace().getGrid().
        getColorMap().isEnabled()) {
      plotData.setVisible(false);
      plotData.setSorted(true);

      plotComponent = new BaseFrame(plotData);
      ( (BaseFrame) plotComponent).disableLog();
    }

    else
      plotComponent = new BaseFrame(plotData);
    this.add(plotComponent, BorderLayout.CENTER);

    scatterDrawn = true;
    if (sel != null) {
      plotData.setSelected(sel, true);
    }

    plotData.update();
    ready = true;
  }

  /**
   * Draws the M-A plot of channel 1 against channel 2 for the stat chosen in the x combo. A is the
   * mean of the two log2 values, and M is their log2 ratio. It reads channels 0 and 1 only, which
   * matches setupPlotTypes offering it only with two images.
   */
  public void showMAPlot() {
    loadChannelData();
    ready = false;

    if (currentPlotType.equalsIgnoreCase("M-A Plot")) {
      int selInd = xAxisCombo.getSelectedIndex();
      mAPlotSettings[0] = selInd;
      normalizedMA = normalizeCheckBox.isSelected();
    } else {
      // Only statOptions indices are valid here, so a larger saved index falls back to 0.
      if (mAPlotSettings[0] >= statOptions.length) {
        mAPlotSettings[0] = 0;
      }
      normalizeCheckBox.setSelected(normalizedMA);
    }

    // Only the stat combo and the normalize box are shown; the channel and y controls are hidden.
    xAxisCombo.setVisible(true);
    xAxisLabel.setVisible(false);
    secondCombo.setVisible(false);
    xControlLabel.setVisible(false);
    if (gui.getGridActions() instanceof
        DataFileChooser)
      this.normalizeCheckBox.setVisible(true);

    yAxisCombo.setVisible(false);
    yAxisLabel.setVisible(false);
    yChannelCombo.setVisible(false);
    yControlLabel.setVisible(false);
    this.xAxisCombo.removeAllItems();
    for (int i = 0; i < statOptions.length; i++) {
      xAxisCombo.addItem(statOptions[i]);
    }
    // Selecting the stat while ready is false moves the combo without redrawing.
    xAxisCombo.setSelectedIndex(mAPlotSettings[0]);

    int [] sel = null;
    boolean thisVisible = true;
    if (plotData != null) {
      thisVisible = plotData.getVisible();
      sel = plotData.getSelectedIndices();
      plotData.detach();
    }

    float[] m1 = null;
    float[] a1 = null;
    float[] m2 = null;
    float[] a2 = null;
    float[] i1 = null;
    float[] i2 = null;
    float[] n1 = null;
    float[] n2 = null;
    String xName = "A";
    String yName = "M";

    /*get slide specific vals*/
    if (normalizeCheckBox.isSelected()) {
      // Normalized values come from color-map rows for channels 0 and 1. The selected text picks
      // the row by substring, and text with none of the words leaves the rows null.
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
            1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            1);
      }
      // With the color map enabled, each value v becomes smoothingFactor raised to v; for example
      // factor 2 and v 3 give 8.
      if (gui.getWorkspace().getGrid().getColorMap().
          isEnabled()) {
        n1 = new float[i1.length];
        n2 = new float[i2.length];
        for (int i = 0; i < i1.length; i++) {
          n1[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                  getSmoothingFactor(), i1[i]);
          n2[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                  getSmoothingFactor(), i2[i]);
        }
      } else {
        n1 = i1;
        n2 = i2;
      }
    }
    else {
      // Unnormalized values come per channel from the grid renderer, cast to SpotQualityFlags.
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMeanRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMedianRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalModeRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMeanRow(1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMedianRow(1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalModeRow(1);
      }
    }

    // Both arrays take channel 1's length, and n2 is read at the same indices.
    float[] aVals = new float[n1.length];
    float[] mVals = new float[n2.length];

    // 1 / ln 2 turns natural logs into log2. Example: n1 8 and n2 2 give A = log2(sqrt(16)) = 2
    // and M = log2(4) = 2.
    double normRatio = 1.0 / Math.log(2.0);
    for (int i = 0; i < aVals.length; i++) {
      aVals[i] = (float) (normRatio * Math.log(Math.sqrt(n1[i] * n2[i])));
      // M is NaN when channel 2's value is within 1e-15 of zero. For A, Math.log gives NaN for a
      // negative product and -Infinity for zero, and those values pass into the plot.
      if ( (Math.abs(n2[i])) > 1e-15) {
        mVals[i] = (float) (normRatio * Math.log(n1[i] / n2[i]));
      } else {
        mVals[i] = Float.NaN;

      }
    }

    // Row 0 of the matrix is A, plotted on x, and row 1 is M, plotted on y.
    plotData = buildPairData(xName, yName, aVals, mVals, fieldNames);
    gui.setCurrentView(plotData);
    plotData.setVisible(false);
    if (plotComponent != null) {
      this.remove(plotComponent);
    }

    // The M-A plot uses the generic scatter frame under its own title.
    plotComponent = new BaseFrame(plotData, "M-A Plot");

    this.add(plotComponent, BorderLayout.CENTER);

    if (sel != null) {
      plotData.setSelected(sel, true);
    }
    plotData.update();
    ready = true;
  }

  /**
   * Draws a box plot of one value entry, chosen in the y combo, grouped by one per-spot column
   * chosen in the x combo from targetColumnHeaders.
   */
  void showBoxPlot() {
    loadChannelData();
    ready = false;

    if (currentPlotType.equalsIgnoreCase("Box Plot")) {
      int chInd = xAxisCombo.getSelectedIndex();
      int chInd2 = yAxisCombo.getSelectedIndex();
      boxPlotSettings[3] = yChannelCombo.getSelectedIndex();
      normalizedBox = normalizeCheckBox.isSelected();
      boxPlotSettings[0] = chInd;
      boxPlotSettings[1] = chInd2;
    } else {
      // A saved ratio index falls back to 0 when switching in.
      if (boxPlotSettings[1] >= slideNames.length) {
        boxPlotSettings[1] = 0;

      }
      // The first box plot groups by header index 4, the Row column.
      if (!boxDrawn) {
        boxPlotSettings[0] = 4;
      }

      yChannelCombo.setSelectedIndex(boxPlotSettings[3]);
      normalizeCheckBox.setSelected(normalizedBox);
    }

    this.yAxisCombo.removeAllItems();
    yAxisCombo.setVisible(true);
    yAxisLabel.setVisible(true);
    yChannelCombo.setVisible(true);
    yControlLabel.setVisible(true);
    if (gui.getGridActions() instanceof
        DataFileChooser)
      this.normalizeCheckBox.setVisible(true);

    xAxisCombo.setVisible(true);
    xAxisLabel.setVisible(true);
    xControlLabel.setVisible(false);
    secondCombo.setVisible(false);
    this.xAxisCombo.removeAllItems();
    // Here the x combo lists grouping columns rather than value entries.
    for (int i = 0; i < this.targetColumnHeaders.length; i++) {
      xAxisCombo.addItem(targetColumnHeaders[i]);
    }

    for (int i = 0; i < this.targetSlideNames.length; i++) {
      yAxisCombo.addItem(targetSlideNames[i]);
    }
    xAxisCombo.setSelectedIndex(boxPlotSettings[0]);
    yAxisCombo.setSelectedIndex(boxPlotSettings[1]);

    int [] sel = null;
    // The plot starts hidden when no earlier matrix exists; otherwise it keeps the earlier
    // matrix's visibility.
    boolean thisVisible = false;
    if (plotData != null) {
      thisVisible = plotData.getVisible();
      sel = plotData.getSelectedIndices();
      plotData.detach();
    }

    // Channel from the y index; a ratio index gives a channel past the measures, which is handled
    // just below.
    int chNumY = yAxisCombo.getSelectedIndex() / dataSource.measures[0].namesShown.length;
    float[] vals = getPlotValues(boxPlotSettings[1], chNumY,
                                 normalizeCheckBox.isSelected());
    String title = getPlotLabel(boxPlotSettings[1], chNumY, normalizeCheckBox.isSelected());
    // Only the y channel is passed, or channel 0 for a ratio. For flag columns (index 8 and up)
    // that channel's flags are used.
    String[] rows = getFieldValues(boxPlotSettings[0],
        chNumY < dataSource.measures.length ? chNumY : 0);

    // One value row with gene IDs as columns, paired with each spot's grouping label from
    // getFieldValues.
    plotData = buildData(vals, fieldNames, rows);
    gui.setCurrentView(plotData);
    plotData.setVisible(thisVisible);

    if (plotComponent != null) {
      this.remove(plotComponent);
    }

    // With normalized data and an enabled color map, the matrix is hidden, sorted and drawn
    // without log scaling.
    if (normalizeCheckBox.isSelected() && gui.getWorkspace().getGrid().
        getColorMap().isEnabled()) {
      plotData.setVisible(false);
      plotData.setSorted(true);

      plotComponent = new BoxPlotDialog(plotData);
      ( (BoxPlotDialog) plotComponent).disableLog();
    }

    else
      plotComponent = new BoxPlotDialog(plotData);
    this.add(plotComponent, BorderLayout.CENTER);

    boxDrawn = true;
    if (sel != null) {
      plotData.setSelected(sel, true);
    }
    plotData.update();
    ready = true;
  }

  /**
   * Wraps one value row and its title in a LabeledMatrix, with fieldNames as the column titles.
   */
  private static LabeledMatrix buildSingleData(String title, float[] vals,
                                               String[] colNames) {
    String[] titles = new String[1];
    titles[0] = title;
    float[][] v = new float[1][];
    v[0] = vals;
    return new LabeledMatrix(v, colNames, titles);
  }

  /**
   * Two-row matrix: row 0 holds the x values and row 1 the y values, with fieldNames as the column
   * titles.
   */
  private static LabeledMatrix buildPairData(String xTitle, String yTitle,
                                             float[] xData, float[] yData,
                                             String[] colNames) {
    String[] titles = new String[2];
    titles[0] = xTitle;
    titles[1] = yTitle;
    float[][] v = new float[2][];
    v[0] = xData;
    v[1] = yData;
    return new LabeledMatrix(v, colNames, titles);
  }

  public LabeledMatrix buildData(float[] vals, String[] colTitles,
                                 String[] rowTitles) {
    return new LabeledMatrix(vals, colTitles, rowTitles);
  }

  /**
   * Draws a pie for each spot at its grid position, with slices from the channel 1 and 2 values of
   * the chosen stat. Stat and normalize handling match showMAPlot. The plotted matrix holds the
   * positions, and the signal goes to the PieFrame as a separate two-row matrix.
   */
  public void showGenePie() {
    loadChannelData();
    ready = false;

    if (currentPlotType.equalsIgnoreCase("GenePie")) {
      int selInd = this.xAxisCombo.getSelectedIndex();
      genePiePlotSettings[0] = selInd;
      normalizedGenePie = normalizeCheckBox.isSelected();
    } else {

      // Only statOptions indices are valid here, so a larger saved index falls back to 0.
      if (genePiePlotSettings[0] >= statOptions.length) {
        genePiePlotSettings[0] = 0;
      }
      normalizeCheckBox.setSelected(normalizedGenePie);
    }

    xAxisCombo.setVisible(true);
    xAxisLabel.setVisible(false);
    secondCombo.setVisible(false);
    xControlLabel.setVisible(false);
    if (gui.getGridActions() instanceof
        DataFileChooser)
      this.normalizeCheckBox.setVisible(true);

    yAxisCombo.setVisible(false);
    yAxisLabel.setVisible(false);
    yChannelCombo.setVisible(false);
    yControlLabel.setVisible(false);
    this.xAxisCombo.removeAllItems();
    for (int i = 0; i < statOptions.length; i++) {
      xAxisCombo.addItem(statOptions[i]);
    }
    xAxisCombo.setSelectedIndex(genePiePlotSettings[0]);

    int [] sel = null;
    boolean thisVisible = true;
    if (plotData != null) {
      thisVisible = plotData.getVisible();
      sel = plotData.getSelectedIndices();
      plotData.detach();
    }

    float[] m1 = null;
    float[] a1 = null;
    float[] m2 = null;
    float[] a2 = null;
    float[] i1 = null;
    float[] i2 = null;
    float[] n1 = null;
    float[] n2 = null;
    String xName = "X";
    String yName = "Y";

    /*get slide specific vals*/
    if (normalizeCheckBox.isSelected()) {
      // The stat text picks color-map rows for channels 0 and 1 here, as in showMAPlot.
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        i1 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getSignalMeanRow2(
            1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
            1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        i2 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
            1);
      }
      // With the color map enabled, each value v becomes smoothingFactor raised to v before it
      // sizes a slice.
      if (gui.getWorkspace().getGrid().getColorMap().
          isEnabled()) {
        n1 = new float[i1.length];
        n2 = new float[i2.length];
        for (int i = 0; i < i1.length; i++) {
          n1[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                  getSmoothingFactor(), i1[i]);
          n2[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                  getSmoothingFactor(), i2[i]);
        }
      } else {
        n1 = i1;
        n2 = i2;
      }
    }
    else {
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMeanRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMedianRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalModeRow(0);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMeanRow(1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalMedianRow(1);
      }
      if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
        n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
              getRenderer()).getSignalModeRow(1);
      }
    }

    float[] x = null;
    float[] y = null;
    // One position per grid spot, in spot order, the same order as fieldNames.
    x = new float[dataSource.grid.getSpotCount()];
    y = new float[dataSource.grid.getSpotCount()];

    for (int i = 0; i < x.length; i++) {
      x[i] = (float)dataSource.grid.getX(i);
      // The image y position is negated, so larger values appear lower in the chart.
      y[i] = -(float) dataSource.grid.getY(i);
    }

    // The plotted matrix holds the spot positions, x in row 0 and y in row 1.
    plotData = buildPairData(xName, yName, x, y, fieldNames);
    gui.setCurrentView(plotData);
    // Rows are the two channels' values, titled Channel 1 and Channel 2, with the spots as
    // columns.
    LabeledMatrix signalMat = new LabeledMatrix(new float[][] {
        n1, n2}, fieldNames, new String[] {
                    "Channel 1", "Channel 2"});
    plotData.setVisible(false);
    if (plotComponent != null) {
      this.remove(plotComponent);
    }

    // Pie size is the average of twice each spot's width; widths 3 and 5 give (6 + 10) / 2 = 8.
    // With no spots the division is 0 / 0, which is NaN, and the int cast below turns that into 0.
    double sum = 0;
    int count = 0;
    for (int i = 0; i < dataSource.grid.getSpotCount(); i++) {
      sum += 2 * dataSource.grid.getWidthAt(i);
      count++;
    }
    double defaultRadius = sum / (double)count;
    // One slice colour per image in the workspace, taken from the image data in order.
    Color[] colors = new Color[gui.getWorkspace().getImageData().size()];
    for (int i = 0; i < colors.length; i++) {
      colors[i] = gui.getWorkspace().getImageData().getColor(i);
    }

    plotComponent = new PieFrame(signalMat, plotData, (int)defaultRadius, colors);

    this.add(plotComponent, BorderLayout.CENTER);

    if (sel != null) {
      plotData.setSelected(sel, true);
    }
    plotData.update();
    ready = true;

  }

  /**
   * Lists, in order, the indices of the first measure's columns that are shown; for example shown
   * flags false, true, true give 1, 2. The array has namesShown.length slots, so the shown count
   * must equal that length.
   */
  int[] getSelectedIndices() {
    int c = 0;
    int[] sel = new int[dataSource.measures[0].namesShown.length];
    boolean[] shown = dataSource.measures[0].getShown();
    for (int i = 0; i < dataSource.measures[0].names.length; i++) {
      if (shown[i]) {
        sel[c] = i;
        c++;
      }
    }
    return sel;
  }

  /* Values of the column chosen in targetColumnHeaders, one per spot. */
  String[] getFieldValues(int colInd, int slideInd) {
    // Returns one string per spot for grouping. colInd follows the order of targetColumnHeaders,
    // and slideInd chooses which measure's flags are read for colInd 8 and up. A negative colInd
    // gives null.
    String[] retVal = null;
    if (colInd == 0) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = dataSource.grid.getFieldName(i);
      }
      return retVal;
    }

    // Index 1 gives each spot's meta row index as text.
    if (colInd == 1) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.grid.getMetaRowIndex(i)).toString();
      }
      return retVal;
    }

    if (colInd == 2) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.grid.getRowIndex(i)).toString();
      }
      return retVal;
    }

    // Subgrid numbers continue across fields. Spots are walked in order, and each time the field
    // name changes, the previous meta grid's metaRows * metaCols is added to the offset. So spots
    // must come grouped by field, in meta grid order.
    if (colInd == 3) {
      int subGrid = 0;
      int metaIndex = 0;
      retVal = new String[dataSource.grid.getSpotCount()];
      StaggeredGrid grid = dataSource.grid.getMetaGrid(metaIndex);
      String fieldName = grid.getName();

      for (int i = 0; i < retVal.length; i++) {
        if (!fieldName.equalsIgnoreCase(dataSource.grid.getFieldName(i))) {

          subGrid += grid.getMetaRows() * grid.getMetaCols(); //offset
          metaIndex++;
          grid = dataSource.grid.getMetaGrid(metaIndex);
          fieldName = grid.getName();
        }
        // Example: after a first 2 x 3 grid the offset is 6, so a spot at meta row 2 with row
        // index 1 in a grid with 3 meta columns gets 6 + (2 - 1) * 3 + 1 = 10.
        retVal[i] = new Integer(subGrid + ( (dataSource.grid.getMetaRowIndex(i) - 1) *
                                           grid.getMetaCols()) +
                                dataSource.grid.getRowIndex(i)).toString();

      }
      return retVal;
    }

    // Indices 4 and 5 give each spot's row and column in the grid as text.
    if (colInd == 4) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.grid.getRowOf(i)).toString();
      }
      return retVal;
    }

    if (colInd == 5) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.grid.getColOf(i)).toString();
      }
      return retVal;
    }

    // Returns the shared fieldNames array itself.
    if (colInd == 6) {
      retVal = this.fieldNames;
      return retVal;
    }

    // Index 7 gives each spot's cell count from the grid as text.
    if (colInd == 7) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.grid.getCellCount(i)).toString();
      }
      return retVal;
    }
    // Flag column colInd - 8 of measure slideInd; for example colInd 9 reads flags[1].
    if (colInd > 7) {
      retVal = new String[dataSource.grid.getSpotCount()];
      for (int i = 0; i < retVal.length; i++) {
        retVal[i] = new Integer(dataSource.measures[slideInd].flags[colInd - 8][
                                i]).toString();
      }
      return retVal;
    }
    return null;
  }

  /**
   * Rebuilds the histogram from the saved x index and the current normalize box. It leaves the
   * combos, the ready flag, the saved settings and the selection alone. It does nothing before any
   * plot component exists.
   */
  void refreshHistogram() {
    if (plotComponent != null) {
      int chNum = (xAxisCombo.getSelectedIndex()) /
          dataSource.measures[0].namesShown.length;
      int chInd = (xAxisCombo.getSelectedIndex()) %
          dataSource.measures[0].namesShown.length;

      boolean thisVisible = true;
      thisVisible = plotData.getVisible();

      // The values follow histogramSettings, not the combo, so the plot shows the last saved
      // choice.
      float[] vals = getPlotValues(histogramSettings[0], chNum,
                                   (normalizeCheckBox.isSelected()
          ));
      plotData = buildSingleData(getPlotLabel(histogramSettings[0], chNum, normalizeCheckBox.isSelected()),
                                 vals, fieldNames);
      gui.setCurrentView(plotData);
      if (plotComponent != null) {

        this.remove(plotComponent);
      }
      if (normalizeCheckBox.isSelected() && gui.getWorkspace().getGrid().
        getColorMap().isEnabled()) {
        plotData.setVisible(false);
        plotData.setSorted(true);
        plotComponent = new HistogramFrame(plotData);
        ( (HistogramFrame) plotComponent).initDefaultSelection();
      } else {
        plotComponent = new HistogramFrame(plotData);
      }
      this.add(plotComponent, BorderLayout.CENTER);

    }
  }

  /**
   * Rebuilds the scatter plot from the saved x and y indices and the current normalize box,
   * leaving the combos and ready alone, then shows the new frame. It does nothing before any plot
   * component exists.
   */
  void refreshScatterPlot() {
    if (plotComponent != null) {
      int chNumX = (xAxisCombo.getSelectedIndex()) /
          dataSource.measures[0].namesShown.length;
      int chIndX = (xAxisCombo.getSelectedIndex()) %
          dataSource.measures[0].namesShown.length;
      int chNumY = (yAxisCombo.getSelectedIndex()) /
          dataSource.measures[0].namesShown.length;
      int chIndY = (yAxisCombo.getSelectedIndex()) %
          dataSource.measures[0].namesShown.length;

      float[] xVals = getPlotValues(scatterPlotSettings[0], chNumX,
                                    (normalizeCheckBox.isSelected()
          ));
      String xTitle = getPlotLabel(scatterPlotSettings[0], chNumX, normalizeCheckBox.isSelected());
      float[] yVals = getPlotValues(scatterPlotSettings[1], chNumY,
                                    (normalizeCheckBox.isSelected()
          ));
      String yTitle = getPlotLabel(scatterPlotSettings[1], chNumY, normalizeCheckBox.isSelected());

      boolean thisVisible = true;
      thisVisible = plotData.getVisible();

      plotData = buildPairData(xTitle,
                               yTitle, xVals, yVals, fieldNames);
      gui.setCurrentView(plotData);
      if (plotComponent != null) {
        this.remove(plotComponent);
      }

      this.remove(plotComponent);
      // As in showScatterPlot, normalized data with an enabled color map is hidden, sorted and
      // drawn without log scaling.
      if (normalizeCheckBox.isSelected() && gui.getWorkspace().getGrid().
          getColorMap().isEnabled()) {
        plotData.setVisible(false);
        plotData.setSorted(true);
        plotComponent = new BaseFrame(plotData);
        ( (BaseFrame) plotComponent).disableLog();
      }

      else
        plotComponent = new BaseFrame(plotData);
      this.add(plotComponent, BorderLayout.CENTER);
      plotComponent.setVisible(true);
      plotComponent.show();
    }
  }

  /**
   * Recomputes M and A with showMAPlot's arithmetic, from the stat now selected in the x combo and
   * the normalize box, and swaps in a new frame. Saved settings, selection and ready are left as
   * they are.
   */
  void refreshMAPlot() {
    if (plotComponent != null) {
      float[] m1 = null;
      float[] a1 = null;
      float[] m2 = null;
      float[] a2 = null;
      float[] i1 = null;
      float[] i2 = null;
      float[] n1 = null;
      float[] n2 = null;
      String xName = "A";
      String yName = "M";

      /*get slide specific vals*/
      if (normalizeCheckBox.isSelected()) {
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().
              getSignalMeanRow2(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
              0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
              0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().
              getSignalMeanRow2(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
              1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
              1);
        }
        if (gui.getWorkspace().getGrid().getColorMap().
            isEnabled()) {
          n1 = new float[i1.length];
          n2 = new float[i2.length];
          for (int i = 0; i < i1.length; i++) {
            n1[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                    getSmoothingFactor(), i1[i]);
            n2[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                    getSmoothingFactor(), i2[i]);
          }
        } else {
          n1 = i1;
          n2 = i2;
        }
      }
      else {
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMeanRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMedianRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalModeRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMeanRow(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMedianRow(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalModeRow(1);
        }
      }

      float[] aVals = new float[n1.length];
      float[] mVals = new float[n2.length];

      // As in showMAPlot, values are in log2, with M set to NaN where channel 2 is within 1e-15 of
      // zero.
      double normRatio = 1.0 / Math.log(2.0);
      for (int i = 0; i < aVals.length; i++) {
        aVals[i] = (float) (normRatio * Math.log(Math.sqrt(n1[i] * n2[i])));
        if ( (Math.abs(n2[i])) > 1e-15) {
          mVals[i] = (float) (normRatio * Math.log(n1[i] / n2[i]));
        } else {
          mVals[i] = Float.NaN;

        }
      }

      plotData = buildPairData(xName, yName, aVals, mVals, fieldNames);
      gui.setCurrentView(plotData);
      if (plotComponent != null) {
        this.remove(plotComponent);
      }

      plotComponent = new BaseFrame(plotData, "M-A Plot");

      this.add(plotComponent, BorderLayout.CENTER);
      plotComponent.setVisible(true);
      plotComponent.show();
    }

  }

  /**
   * Builds spot positions and two-channel pie data from the stat now selected in the x combo and
   * the normalize box, then swaps in and shows a new PieFrame. It does nothing before any plot
   * component exists.
   */
  void refreshGenePie() {
    if (plotComponent != null) {
      float[] m1 = null;
      float[] a1 = null;
      float[] m2 = null;
      float[] a2 = null;
      float[] i1 = null;
      float[] i2 = null;
      float[] n1 = null;
      float[] n2 = null;
      String xName = "X";
      String yName = "Y";

      /*get slide specific vals*/
      if (normalizeCheckBox.isSelected()) {
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().
              getSignalMeanRow2(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
              0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          i1 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
              0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().
              getSignalMeanRow2(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().getBackgroundMeanRow(
              1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          i2 = gui.getWorkspace().getGrid().getColorMap().getSignalModeRow(
              1);
        }
        if (gui.getWorkspace().getGrid().getColorMap().
            isEnabled()) {
          n1 = new float[i1.length];
          n2 = new float[i2.length];
          for (int i = 0; i < i1.length; i++) {
            n1[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                    getSmoothingFactor(), i1[i]);
            n2[i] = (float)Math.pow(gui.getWorkspace().getGrid().getColorMap().
                                    getSmoothingFactor(), i2[i]);
          }
        } else {
          n1 = i1;
          n2 = i2;
        }
      }
      else {
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMeanRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMedianRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          n1 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalModeRow(0);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mean") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMeanRow(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("median") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalMedianRow(1);
        }
        if (xAxisCombo.getSelectedItem().toString().toLowerCase().indexOf("mode") >= 0) {
          n2 = ( (SpotQualityFlags) gui.getWorkspace().getGrid().
                getRenderer()).getSignalModeRow(1);
        }
      }

      float[] x = null;
      float[] y = null;
      x = new float[dataSource.grid.getSpotCount()];
      y = new float[dataSource.grid.getSpotCount()];

      for (int i = 0; i < x.length; i++) {
        x[i] = (float)dataSource.grid.getX(i);
        y[i] = (float) dataSource.grid.getY(i);
      }

      plotData = buildPairData(xName, yName, x, y, fieldNames);
      gui.setCurrentView(plotData);
      LabeledMatrix signalMat = new LabeledMatrix(new float[][] {
          n1, n2}, fieldNames, new String[] {
                      "Channel 1", "Channel 2"});
      plotData.setVisible(false);
      if (plotComponent != null) {
        this.remove(plotComponent);
      }

      // Pie size is the average of twice each spot's width, as in showGenePie.
      double sum = 0;
      int count = 0;
      for (int i = 0; i < dataSource.grid.getSpotCount(); i++) {
        sum += 2 * dataSource.grid.getWidthAt(i);
        count++;
      }
      double defaultRadius = sum / (double)count;
      Color[] colors = new Color[gui.getWorkspace().getImageData().
                                 size()];
      for (int i = 0; i < colors.length; i++) {
        colors[i] = gui.getWorkspace().getImageData().getColor(i);
      }

      plotComponent = new PieFrame(signalMat, plotData, (int)defaultRadius, colors);

      this.add(plotComponent, BorderLayout.CENTER);
      plotComponent.setVisible(true);
      plotComponent.show();
    }

  }

  /**
   * Drops the snapshot and GUI references. Every draw reads both, so the panel must not draw again
   * after this. System.gc only requests a collection.
   */
  public void release() {
    dataSource = null;
    gui = null;
    System.gc();
  }

  /**
   * Creates the controls and builds the north panel, with a label above the plot-type combo, and
   * the south panel, holding the axis labels, x combo, normalize box and y combo. It wires the
   * plot-type, x, y and normalize listeners; the centre is left for the plot component.
   */
  private void initComponents() {
    plotTypeCombo = new JComboBox< > ();
    southPanel = new JPanel();
    optionsPanel = new JPanel();
    xAxisLabel = new JLabel();
    yAxisLabel = new JLabel();
    xAxisCombo = new JComboBox< > ();
    yAxisCombo = new JComboBox< > ();
    xControlLabel = new JLabel();
    yControlLabel = new JLabel();
    secondCombo = new JComboBox< > ();
    yChannelCombo = new JComboBox< > ();
    normalizeCheckBox = new JCheckBox("Normalized");

    setLayout(new BorderLayout());

    northPanel = new JPanel();
    northPanel.setLayout(new GridBagLayout());
    plotTypeLabel = new JLabel("Choose the plot type:");
    GridBagConstraints gb = new GridBagConstraints();
    gb.gridx = 0;
    gb.gridy = 0;
    northPanel.add(plotTypeLabel, gb);
    gb = new GridBagConstraints();
    gb.gridx = 0;
    gb.gridy = 1;
    northPanel.add(plotTypeCombo, gb);
    plotTypeCombo.setMaximumSize(new Dimension(130, 25));
    // Each listener forwards to a handler that returns at once while ready is false.
    plotTypeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onPlotTypeChanged(evt);
      }
    });

    add(northPanel, BorderLayout.NORTH);

    gb = new GridBagConstraints();
    gb.gridx = 2;
    gb.gridy = 0;
    gb.anchor = GridBagConstraints.CENTER;
    gb.fill = GridBagConstraints.HORIZONTAL;

    southPanel.setLayout(new GridBagLayout());

    this.xAxisLabel.setText("X axis");
    gb = new GridBagConstraints();
    gb.gridx = 0;
    gb.gridy = 0;
    southPanel.add(xAxisLabel, gb);
    gb = new GridBagConstraints();
    gb.gridx = 1;
    gb.gridy = 0;
    gb.anchor = GridBagConstraints.CENTER;
    gb.fill = GridBagConstraints.HORIZONTAL;
    JLabel xLabel = new JLabel("");
    gb = new GridBagConstraints();
    southPanel.add(xLabel, gb);
    this.yAxisLabel.setText("Y axis");
    gb.gridx = 2;
    gb.gridy = 0;
    gb.anchor = GridBagConstraints.CENTER;
    gb.fill = GridBagConstraints.HORIZONTAL;
    gb = new GridBagConstraints();
    southPanel.add(yAxisLabel, gb);
    xAxisCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onXAxisChanged(evt);
      }
    });

    gb = new GridBagConstraints();
    gb.gridx = 0;
    gb.gridy = 1;
    southPanel.add(xAxisCombo, gb);
    normalizeCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onNormalizeChanged(evt);
      }
    });

    gb = new GridBagConstraints();
    gb.gridx = 1;
    gb.gridy = 1;
    gb.anchor = GridBagConstraints.CENTER;
    gb.fill = GridBagConstraints.HORIZONTAL;
    southPanel.add(normalizeCheckBox, gb);
    yAxisCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onYAxisChanged(evt);
      }
    });

    gb = new GridBagConstraints();
    gb.gridx = 2;
    gb.gridy = 1;
    southPanel.add(yAxisCombo, gb);
    gb.gridx = 3;
    gb.gridy = 1;
    gb.anchor = GridBagConstraints.CENTER;
    gb.fill = GridBagConstraints.HORIZONTAL;
    add(southPanel, BorderLayout.SOUTH);

  }

  /**
   * Reacts to a y selection. Signal mean, median or mode entries enable the channel combo and the
   * normalize box. Any other entry resets yChannelCombo to index 0 and disables it. The current
   * plot type is then redrawn through its show method.
   */
  private void onYAxisChanged(ActionEvent evt) {
    if (!ready) {
      return;
    }
    try {
      String selV = (String) yAxisCombo.getSelectedItem();
      if (selV != null) {
        if (selV.toLowerCase().indexOf("signal") >= 0 &&
            (selV.toLowerCase().indexOf("mean") >= 0 ||
             selV.toLowerCase().indexOf("median") >= 0 ||
             selV.toLowerCase().indexOf("mode") >= 0)) {

          yChannelCombo.setEnabled(true);
          this.normalizeCheckBox.setEnabled(true);
        } else {
          if (yChannelCombo.getItemCount() > 0) {
            skipHistogram = true;
            yChannelCombo.setSelectedIndex(0);
          }
          yChannelCombo.setEnabled(false);

        }
      }
      // Only one branch can match. The show method it calls leaves ready true, so the later checks
      // still run but find other names.
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Histogram")) {
        this.showHistogram();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Scatter Plot")) {
        this.showScatterPlot();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "M-A Plot")) {
        this.showMAPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Box Plot")) {
        this.showBoxPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "GenePie")) {
        this.showGenePie();
      }
    }

    finally {
      // Restores ready even when drawing throws, so one failure does not leave every listener
      // muted.
      ready = true;
    }
  }

  /**
   * Works like onYAxisChanged for the x side, using secondCombo, except that a histogram redraw is
   * skipped while suppressHistogram is set.
   */
  private void onXAxisChanged(ActionEvent evt) {
    if (!ready) {
      return;
    }
    try {
      String selV = (String) xAxisCombo.getSelectedItem();
      if (selV != null) {
        if (selV.toLowerCase().indexOf("signal") >= 0 &&
            (selV.toLowerCase().indexOf("mean") >= 0 ||
             selV.toLowerCase().indexOf("median") >= 0 ||
             selV.toLowerCase().indexOf("mode") >= 0)) {

          secondCombo.setEnabled(true);
          this.normalizeCheckBox.setEnabled(true);
        } else {
          if (secondCombo.getItemCount() > 0) {
            resetHistogram = true;
            secondCombo.setSelectedIndex(0);
          }
          secondCombo.setEnabled(false);

        }
      }
      if (!suppressHistogram && ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Histogram")) {
        this.showHistogram();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Scatter Plot")) {
        this.showScatterPlot();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "M-A Plot")) {
        this.showMAPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Box Plot")) {
        this.showBoxPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "GenePie")) {
        this.showGenePie();
      }
      // Cleared after the event, so the suppression covers only one x change.
      this.suppressHistogram = false;
    }

    finally {
      ready = true;
    }
  }

  private void onSecondComboChanged(ActionEvent evt) {
    if (!ready) {
      return;
    }
    try {
      if (!skipHistogram &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Histogram")) {
        this.showHistogram();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Scatter Plot")) {
        this.showScatterPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "M-A Plot")) {
        this.showMAPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Box Plot")) {
        this.showBoxPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "GenePie")) {
        this.showGenePie();
      }
      this.skipHistogram = false;
    } finally {
      ready = true;
    }
  }

  private void onHistogramChanged(ActionEvent evt) {
    if (!ready) {
      return;
    }
    try {
      if (!resetHistogram && ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Histogram")) {
        this.showHistogram();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Scatter Plot")) {
        this.showScatterPlot();
      }
      if (ready && plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "M-A Plot")) {
        this.showMAPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "Box Plot")) {
        this.showBoxPlot();
      }
      if (ready &&
          plotTypes[plotTypeCombo.getSelectedIndex()].equalsIgnoreCase(
          "GenePie")) {
        this.showGenePie();
      }
      this.resetHistogram = false;
    } finally {
      ready = true;
    }
  }

  /**
   * Before the ready check, normalization is refused when no color map exists: an error is shown
   * and the box is unticked, which fires no new action event. Otherwise the current plot type is
   * redrawn. For histogram, scatter and box plots, an unticked box first unsorts the current
   * matrix, undoing the sorting applied to normalized plots.
   */
  private void onNormalizeChanged(ActionEvent evt) {
    if ( (ImageneGui.getInstance().getWorkspace().getGrid().getColorMap()) == null) {
      JOptionPane.showMessageDialog(ImageneGui.getInstance(),
                                    "Normalized signal not available. Push the Analyze button on the Main panel to obtain data",
                                    "Normalization Error", JOptionPane.ERROR_MESSAGE);
      this.normalizeCheckBox.setSelected(false);
    } else {
      if (!ready) {
        return;
      }
      try {
        if (plotTypes[plotTypeCombo.getSelectedIndex()].
            equalsIgnoreCase("Histogram")) {
          if (!normalizeCheckBox.isSelected()) {
            plotData.setSorted(false);
          }
          this.showHistogram();
        }
        if (plotTypes[plotTypeCombo.getSelectedIndex()].
            equalsIgnoreCase("Scatter Plot")) {
          if (!normalizeCheckBox.isSelected()) {
            plotData.setSorted(false);
          }
          this.showScatterPlot();
        }
        if (plotTypes[plotTypeCombo.getSelectedIndex()].
            equalsIgnoreCase("M-A Plot")) {
          this.showMAPlot();
        }
        if (plotTypes[plotTypeCombo.getSelectedIndex()].
            equalsIgnoreCase("GenePie")) {
          this.showGenePie();
        }
        if (plotTypes[plotTypeCombo.getSelectedIndex()].
            equalsIgnoreCase("Box Plot")) {
          if (!normalizeCheckBox.isSelected()) {
            plotData.setSorted(false);
          }
          this.showBoxPlot();
        }
      } finally {
        ready = true;
      }
    }
  }

  /**
   * Shows the wizard's advice for the chosen type when a GUI and wizard exist, then draws it. The
   * type is recorded in currentPlotType only afterwards, so the show method sees the previous type
   * and restores its saved settings.
   */
  private void onPlotTypeChanged(ActionEvent evt) {
    if (!ready) {
      return;
    }
    try {
      if (plotTypes[plotTypeCombo.getSelectedIndex()].
          equalsIgnoreCase("Histogram") &&
          ready) {
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null)
          ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "Histogram", WizardDialog.HISTOGRAM_LABEL);
        this.showHistogram();

      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].
          equalsIgnoreCase("Scatter Plot") &&
          ready) {
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null)
          ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "Scatter plot", WizardDialog.SCATTER_PLOT_LABEL);
        this.showScatterPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].
          equalsIgnoreCase("M-A Plot") &&
          ready) {
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null)
          ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "M-A plot", WizardDialog.MAPLOT_LABEL);
        this.showMAPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].
          equalsIgnoreCase("Box Plot") &&
          ready) {
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null)
          ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "Box plot", WizardDialog.BOX_PLOT_LABEL);
        this.showBoxPlot();
      }
      if (plotTypes[plotTypeCombo.getSelectedIndex()].
          equalsIgnoreCase("GenePie") &&
          ready) {
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null)
          ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "GenePie", WizardDialog.GENEPIE_LABEL);
        this.showGenePie();
      }

      this.currentPlotType = plotTypes[plotTypeCombo.getSelectedIndex()];
    } finally {
      ready = true;
    }
  }

  /**
   * Controls created in initComponents, where their listeners are also attached.
   */
  private JComboBox plotTypeCombo;
  private JPanel southPanel;
  private JPanel optionsPanel;
  private JLabel xAxisLabel;
  private JLabel yAxisLabel;
  private JLabel plotTypeLabel;
  private JPanel northPanel;
  private JComboBox xAxisCombo;
  private JComboBox yAxisCombo;
  private JLabel xControlLabel;
  private JLabel yControlLabel;
  private JComboBox secondCombo;
  private JComboBox yChannelCombo;
  private JCheckBox normalizeCheckBox;

}
