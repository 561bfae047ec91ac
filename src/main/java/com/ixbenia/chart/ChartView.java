package com.ixbenia.chart;

import com.syrevan.action.ActionMap;
import com.ixbenia.void_.tool.ToolManager;
import com.ixbenia.imagene.ImageGridActions;
import com.syrevan.common.io.StringListener;

import javax.swing.JFrame;

/**
 *
 * View of a chart, giving access to its plot, settings, frame and document.
 */
public interface ChartView {
    /**
     * The return types here are used as declared; what each supplies is set by implementations.
     */
    public AffineViewPort getPlot();
    public ToolManager getSettings();
    public ActionMap getTerms();
    public void repaint();
    public void save();
    public void reset();
    public StringListener getLabels();
    public JFrame getFrame();
    public ImageGridActions getDocument();
    public String getTitle();    
}
