/*
 * Shows a box plot with one entry per condition name, with vertical sliders and number fields on
 * the left for the lower and upper percentiles and log-scale options below. All of this is built
 * only when there is more than one condition. The sliders, the fields and the model share the
 * sliderValues array: every edit to either control writes the new bound into that array and into
 * the histogram model before moving the other control. The source matrix's visible flag doubles as
 * the log-scale setting; it is read at start and written on each change.
 */
package com.ixbenia.void_.histogram;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BoxPlotDialog extends PlotToolbarFrame  {
    
    static boolean defaultLogEnabled = true;
    boolean showLegend=false;
    boolean initialized=false;
    
    int plotWidth2 = 900;
    int plotHeight = 500;

    // the panel with the log scale options
    ScatterOptionsPanel logOptions;
    
    // holds the data and the percentiles of the plot
    HistogramModel boxplotData = null;
    
    PercentilePanel percentilePanel;  
    
    // button group for the conditions
    ButtonGroup conditionGroup = null; 
    
    // lower and upper percentile values
    int[] sliderValues = new int[2];
    
    /**
     * With a single condition name, only a message dialog is shown, so boxplotData, logOptions and
     * percentilePanel stay null. Otherwise the order matters: logOptions must exist before
     * enableLog or disableLog call into it, and sliderValues must hold the model's range before
     * PercentilePanel reads it.
     */
    public BoxPlotDialog(LabeledMatrix matrix)  {
        
        super(matrix, "Boxplot", false);
        
        if (conditionNames.length == 1) {
            JOptionPane.showMessageDialog(null, "Only one value on X axis , boxplot can not be displayed.");
            
        } else {
        
        	// for percentiles!!
        	boxplotData = new HistogramModel(matrix);
        	
        	// Replaces the two-element default with the model's percentile pair: index 0 is the
        	// lower bound and index 1 the upper, as the slider panels use them.
        	sliderValues = boxplotData.getPercentRange();
        	boxplotData.attach(matrix, this);

        	String columnLabels[] = conditionNames;
        	plot = new BoxPlotPanel(boxplotData, "Box plot", "Condition Names", columnLabels);
        	addPlot(plot);
            
        	setupDefaults(false, false);
        	addSelectButton(true, false);        
        	setVisibleState(false);
        	    
        	// main panel
        	JPanel canvasPanel = new JPanel(new BorderLayout());
        	canvasPanel.add(plot, BorderLayout.CENTER);
        	logOptions = new ScatterOptionsPanel(this);
        	
        
	        if ( ! ((BoxPlotPanel)plot).isLogScale()) {
	            System.out.println("Enabling LOG...");
	            enableLog();
	            
	        } else {
	            System.out.println("Disabling LOG...");
	            disableLog();
			}
        
        
	        // For percentilePanel
	        percentilePanel = new PercentilePanel();
	        canvasPanel.add(percentilePanel, BorderLayout.WEST);
	        canvasPanel.add(logOptions, BorderLayout.SOUTH);
	        setContentPanel(canvasPanel);


	        // The matrix's visible flag sets the toggle and is then applied to the model, so the
	        // starting log scale follows that flag.
	        logOptions.setLogSelected(matrix.getVisible());
	        setLogScale(matrix.getVisible());
	        show();
	    }
    }
    
    /**
     * Reads the model from the plot, not from the boxplotData field; the cast holds because the
     * constructor installs a BoxPlotPanel.
     */
    HistogramModel getBoxplotData() { return ((BoxPlotPanel) plot).getModel(); }
     
    /**
     * Switches the model's log scale and writes the same value into the source matrix's visible
     * flag, which the constructor reads as the starting log state.
     */
    void setLogScale(boolean b) {
        HistogramModel histogram = getBoxplotData();
        histogram.setLogScale(b);
        // also set the global flag
        histogram.getSource().setVisible(b);
    }
    
    /** Called by the log option toggle. */
    void logToggleHandler(boolean b) {
        setLogScale(b);
    }

    /**
     * Asks the options panel to enable log only when the plot's model is not already in log scale;
     * disableLog makes no such check.
     */
    void enableLog() {
        if ( ! ((HistogramModel) plot.getModel()).isLogScale()) {
            logOptions.enableLog();
        }
    }
    
    void disableLog() {
        logOptions.disableLog();
    }
      
    void setConditionNames(String [] columnLabels) {
        this.conditionNames = columnLabels;
        ((BoxPlotPanel) plot).setNames(columnLabels);
        getBoxplotData().setNames(columnLabels);
    }
    
    /*
     * Inner Class to help select top and bottom percentiles
     */
    class SliderFieldPanel extends JPanel {
    	
    	static final int MIN_VALUE = 0;
    	static final int MAX_VALUE = 100;
    	
    	public BoundedIntField field;
    	public JSlider slider;
    	
    	/**
    	 * 0 for the lower percentile, 1 for the upper; picks the slot in sliderValues and the
    	 * percentile passed to boxplotData.setPercentile.
    	 */
    	int conditionIndex;
    	int minValue;
    	int maxValue;
    	
    	/**
    	 * Creates a slider with a text field for one percentile bound.
    	 *
    	 * @param minPercent lowest value of the slider
    	 * @param maxPercent highest value of the slider
    	 * @param isUpperPercentile whether this panel sets the upper percentile
    	 */
    	public SliderFieldPanel(int minPercent, int maxPercent, boolean isUpperPercentile) {
    		
    		this.minValue = minPercent;
    		this.maxValue = maxPercent;
    		
    		if (isUpperPercentile) {
    			this.conditionIndex = 1;
    		} else {
    			this.conditionIndex = 0;
    		}

    		
    		// Starts at the stored bound for this panel, so sliderValues must be set before any
    		// SliderFieldPanel is built.
    		this.slider = new JSlider(JSlider.VERTICAL, minPercent, maxPercent, sliderValues[this.conditionIndex]);
        	
    		if (isUpperPercentile) {
    			// The upper field accepts 0 to maxPercent, wider than its slider, but the
    			// listeners still ignore values below minValue, so on the 50..100 upper panel
    			// typing 30 changes nothing.
    			this.field = new BoundedIntField(sliderValues[this.conditionIndex], 3, MIN_VALUE, maxPercent);
    		} else {
    			this.field =  new BoundedIntField(sliderValues[this.conditionIndex], 3, minPercent, maxPercent);
    		}
        	
    		this.field.setHorizontalAlignment(JTextField.CENTER);
        	this.field.setMaximumSize(new Dimension(26,2));
        	
        	slider.setPaintLabels(true);
        	slider.setMajorTickSpacing(10);
        	slider.setMinorTickSpacing(2);
        	slider.setPaintTicks(true);
        	slider.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
 
    		slider.addChangeListener(new SliderChangeListener());
    		
        	field.getDocument().addDocumentListener(new FieldValueListener());        	
            
    	}
    	

		/**
		 * DocumentListener class for the field.
		 * 
		 */
		private class FieldValueListener implements DocumentListener {
			public void changedUpdate(DocumentEvent e) {}
			
			public void removeUpdate(DocumentEvent e) {
				
				// A typed value is applied only when it differs from the stored one and lies in
				// minValue..maxValue. Example on the upper panel (50..100), typing into an empty
				// field: 7 is ignored as out of range, then 75 is stored in sliderValues[1], sent
				// to the model and moves the slider.
				if (field.isValid()) {
					int newValue = field.getValue();
					if (newValue != sliderValues[conditionIndex] && 
						minValue <= newValue && newValue <= maxValue) {
						sliderValues[conditionIndex] = newValue;
						boxplotData.setPercentile(conditionIndex, sliderValues[conditionIndex]);
						// The slider change event that follows finds sliderValues already equal to
						// newValue and does nothing, which keeps slider and field from updating
						// each other in a loop.
						slider.setValue(newValue);	
					} 
				} 
			}
			
			/**
			 * Same steps as removeUpdate, so a deletion that leaves an in-range number also moves
			 * the bound.
			 */
			public void insertUpdate(DocumentEvent e) {
								
				if (field.isValid()) {
					int newValue = field.getValue();
					if (newValue != sliderValues[conditionIndex] && 
						minValue <= newValue && newValue <= maxValue) {
						sliderValues[conditionIndex] = newValue;
						boxplotData.setPercentile(conditionIndex, sliderValues[conditionIndex]);
						slider.setValue(newValue);	
					} 
				} 
			}
			
		}		
    	
		/**
		 * ChangeListener class for the slider.
		 * 
		 */
		private class SliderChangeListener implements ChangeListener {
			public void stateChanged(ChangeEvent e) {
				
		        JSlider source = (JSlider) e.getSource();
			        int newValue = source.getValue();
			       
					// This equality test ends the echo: field.setValue below fires document events
					// whose value already matches sliderValues, so the field listener skips them.
					if (sliderValues[conditionIndex] != newValue) {
			        	sliderValues[conditionIndex] = newValue;
		        		boxplotData.setPercentile(conditionIndex, sliderValues[conditionIndex]);
			        	field.setValue(newValue);
    			} 
			}
		}


		/**
		 * @return the field
		 */
		public BoundedIntField getField() {
			return this.field;
		}


		/**
		 * @return the slider
		 */
		public JSlider getSlider() {
			return this.slider;
		}

    }
    
    class PercentilePanel extends JPanel {
    	
    	SliderFieldPanel upperPanel; 
    	SliderFieldPanel lowerPanel; 
    	
    	public PercentilePanel() {
    		
        	// The upper panel covers 50 to 100 and the lower 0 to 50, so through these controls
        	// the lower bound never exceeds the upper.
        	this.upperPanel = new SliderFieldPanel(100/2, 100, true);
        	this.lowerPanel = new SliderFieldPanel(0, 100/2, false);	
            	
            // Stacked top to bottom: upper field, upper slider, a zero-size spacer, lower slider,
            // lower field, then the caption, so the higher percentile sits on top.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            
            add(this.upperPanel.getField());
            add(this.upperPanel.getSlider());
            add(Box.createRigidArea(new Dimension(0, 0)));
            add(this.lowerPanel.getSlider());
            add(lowerPanel.getField());
            
            JLabel label = new JLabel("Percentiles");
            label.setAlignmentX(CENTER_ALIGNMENT);
            add(label);

    	}
    	
    }

 
    
   
}
