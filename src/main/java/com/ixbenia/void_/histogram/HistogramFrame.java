/*
 * Builds a histogram window on top of PlotToolbarFrame. The constructor wraps the matrix in
 * HistogramModel3, hands that to HistogramModel2 as its source, and gives the result to a
 * HistogramPanel, which becomes the top of a vertical split with a HistogramOptions panel below.
 * Bin, display-mode and marker calls are forwarded to the options panel, and axis-bound calls go
 * to the panel. The constructor picks the selection setup and display pair once from the panel's
 * state, and setSplitLayout makes the same display choice again later.
 */
package com.ixbenia.void_.histogram;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Histogram window: plot on top, HistogramOptions bin controls below, in a vertical split.
 */
public class HistogramFrame extends PlotToolbarFrame {

    int binCount = 50;
    int tickSpacing = 6;    
    /**
     * Created in the constructor before the selection and display calls, because all of those
     * forward to it.
     */
    HistogramOptions gridHelper;
    JSplitPane splitPane2;

    public HistogramFrame(LabeledMatrix matrix) {
        // The false flag and the matrix go to the base constructor; the window is only shown by
        // the show() call at the end of this constructor.
        super(matrix, "Histogram", false);
        
        // HistogramModel3 is attached to the matrix and then passed as a LabeledMatrix source to
        // HistogramModel2, which the panel draws.
        HistogramModel3 histogramData = new HistogramModel3(matrix, this);
        histogramData.attach(matrix,this);      
        HistogramModel2 histogramPanelModel = new HistogramModel2();
        histogramPanelModel.setSource((LabeledMatrix) histogramData);
        
        // HistogramPanel extends VisualViewer
        this.plot = new HistogramPanel(histogramPanelModel,"Histogram");        
        // Zoom is added before Select, and each button is inserted at toolbar index 0, so Select
        // ends up leftmost. Select is the default tool, so it sets plot.mode to MODE_NONE, and
        // that only happens because plot is already assigned.
        addPlot(plot);
        addZoomButton(false, false);
        addSelectButton(true, false);

        splitPane2 = new JSplitPane();
        this.setContentPanel(splitPane2);
        splitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane2.setOneTouchExpandable(true);
        // A proportional location has no lasting effect before the pane has a height, which is why
        // layoutChart repeats it once the height is positive.
        splitPane2.setDividerLocation(0.75);
        // A weight of 1.0 gives all extra height to the plot, so the options panel keeps its size
        // when the window grows.
        splitPane2.setResizeWeight(1.0);
        splitPane2.setTopComponent(plot);

        // use this component listener to adjust the divider on resize
        plot.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                 adjustDivider();              
            }
        });
        
   
        
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
                      
        // isEnabled picks between adding a select tool for unsorted data and the options panel's
        // default selection.
        gridHelper = new HistogramOptions(this);           
        if (((HistogramPanel)this.plot).isEnabled()) {          
            setupSelection();
        } else {
            initDefaultSelection();
        }           
      
        // Inside mode shows raw counts and then normalized values; otherwise percentages and then
        // cumulative values. setSplitLayout uses the same pairing.
        if (((HistogramPanel)plot).insideMode) {
            showRawCounts();
            showNormalized();
        } else {
            showPercentages();
            showCumulative();
        }
        
        splitPane2.setBottomComponent(gridHelper);
        
        LegendPanel legend = new LegendPanel((HistogramPanel)plot, matrix.getColumnLabels());
        tabbedPane.addTab("Condition names", new JScrollPane(legend));
        // The matrix's visibility flag drives both the options panel's markers and, through
        // setMarkersVisible, the plot and the stored settings.
        gridHelper.setMarkersVisible(matrix.getVisible());        

        setMarkersVisible(matrix.getVisible());
        // Infinite limits are passed to the panel as the Y bounds.
        this.setMinY(Double.NEGATIVE_INFINITY);
        this.setMaxY(Double.POSITIVE_INFINITY);
       
        this.show();
    }
    
    /**
     * Resets the divider to a 75/25 split when it has moved up
     * since its last location.
     */
    public void adjustDivider() {
        int lastDivider = splitPane2.getLastDividerLocation();
        int topDividerLoc = splitPane2.getDividerLocation();
        System.out.println("last divider location: "+lastDivider);
        System.out.println("divider location: "+topDividerLoc);
        // getLastDividerLocation is -1 before any move. For example, with last 400 and current 300
        // the divider has moved up, so it is reset to 75%. With last 300 and current 400 it stays
        // where it is.
        if (lastDivider==-1 || lastDivider<=topDividerLoc)
            return; 
        
        splitPane2.setDividerLocation(0.75);

    }
    
    /**
     * Lays the window out once it has been placed, then puts the divider at 75%, which needs
     * the split pane to have a height.
     */
    public void layoutChart() {
        validate();
        if (splitPane2.getHeight() > 0)
            splitPane2.setDividerLocation(0.75);
    }
    
    /**
     * Reads the model back from the panel rather than keeping the instance built in the
     * constructor.
     */
    HistogramModel3 getDataModel() {        
        return ((HistogramPanel)this.plot).getData();
    }
    
    HistogramModel2 getChartPanel() {
        // findHostOfType returns an Object, so the instanceof check turns any result of another
        // type, or none, into null.
        Object obj = HistogramPanel.findHostOfType(plot, HistogramModel2.class);
        if (obj instanceof HistogramModel2) {
            return (HistogramModel2)obj;
        } else {
            return null;
        }
    }

    void setMarkersVisible(boolean visible) {
        ((HistogramPanel)plot).updateMarkers(visible);
        // Records the flag in the data model's settings as well as redrawing the panel markers.
        HistogramModel3.Settings settings =
            this.getDataModel().getSettings();
        settings.setShowMarkers(visible);
      
    }
   
    public void setupSelection() {
        HistogramModel3 hmodel = getDataModel();
        // The select tool is only added when the data model's source is not sorted.
        if (!hmodel.getSource().getSorted()) {
             gridHelper.addSelectTool();
        }
    }
    
    public void initDefaultSelection() {
        gridHelper.selectDefault();     
    }


    void setSplitLayout(boolean splitLayout) {
        ((HistogramPanel)plot).setInsideMode(splitLayout);
        if (splitLayout) {
            showRawCounts();
            showNormalized();
        } else {
            showPercentages();
            showCumulative();
        }
    }


    void setBinWidth(int binWidth, double minValue) {
        gridHelper.setBinWidth(binWidth, minValue);
    }

    void setDefaultBinWidth(double defaultBinWidth) {
        gridHelper.setDefaultBinWidth(defaultBinWidth);
    }

    void setBinRange(int minBin, double minBinValue, double maxBinValue) {
        gridHelper.setBinRange(minBin, minBinValue, maxBinValue);
    }

    void setBinMin(int minBin, double minBinValue) {
        gridHelper.setBinMin(minBin, minBinValue);
    }

    void setMinValue(double minValue) {
        gridHelper.setMinValue(minValue);
    }

    void setBinCount(int binIndex) {
        gridHelper.setBinCount(binIndex);
    }

    void setDisplayMode(int viewIndex) {
        gridHelper.setDisplayMode(viewIndex);
    }

    
    void showDensity() {
        gridHelper.showDensity();
    }


    void showRawCounts() {
        gridHelper.showRawCounts();
    }

    void showPercentages() {
        gridHelper.showPercentages();
    }

    void showCumulative() {
        gridHelper.showCumulative();
    }

    void showNormalized() {
        gridHelper.showNormalized();
    }

    void setMinX(double minX) {
        ((HistogramPanel)plot).setLowerBound(minX);
    }

    void setMaxX(double maxX) {
        ((HistogramPanel)plot).setUpperBound(maxX);
    }

    void setMinY(double minY) {
        ((HistogramPanel)plot).setLowerValue(minY);
    }
    
    void setMaxY(double maxY) {
        ((HistogramPanel)plot).setUpperValue(maxY);
    }

    public String[] getConditionNames() {
        return matrix.getColumnLabels();
    }
    
    public HistogramPanel getPlot() {
        return (HistogramPanel)plot;
    }

}
