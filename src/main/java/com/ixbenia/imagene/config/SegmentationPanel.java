/*
 * Builds a Swing panel for segmentation settings and binds its controls to an ImageConfig: four
 * vertical sliders for the low and high signal and background percentages, two text fields for the
 * background buffer and width, and check boxes for auto segmentation and for disallowing donut
 * shapes. The constructor lays out every component first, then swaps in models that wrap the
 * configuration's values, so the controls are backed by that shared configuration. Each slider's
 * change listener re-reads its configuration value and shows it as a whole percent. The auto
 * segmentation box decides whether the sliders or the donut box is enabled.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.swing.ValueTextField;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.BoundedValue;
import com.ixbenia.swing.ScaledRangeModel;
import com.ixbenia.swing.BooleanToggleButtonModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.math.BigDecimal;

public class SegmentationPanel extends EnableablePanel {
    /**
     * The configuration the controls are bound to; the label update methods read their values back
     * from it, not from the sliders.
     */
    ImageConfig config;
    
    /**
     * Order matters here: initComponents must run first because every control field is null until
     * it does. The auto segmentation model must also be installed before setSlidersEnabled, so the
     * check box reports the configuration's flag rather than a fresh unselected state.
     */
    public SegmentationPanel(final ImageConfig imageConfig) {
		config = imageConfig;

        initComponents();
		
		// Runs after initComponents, so this text replaces the tooltip that was set on the same
		// box there.
		autoSegmentBox.setToolTipText("Check if you want to perform adaptive segmentation");

		((ValueTextField) bufferField).setModel(imageConfig.getBackgroundBufferModel());
		((ValueTextField) backgroundWidthField).setModel(imageConfig.getBackgroundWidthModel());

		// Both check boxes get a toggle model over a flag held by the configuration, so isSelected
		// on a box reports that flag's state.
		autoSegmentBox.setModel(createModel(imageConfig.getAutoSegmentationModel()));
		noDonutBox.setModel(createModel(imageConfig.getDonutFlagModel()));
        // Each slider gets its own scaled wrapper over a separate configuration value: signal low,
        // signal high, background low and background high.
        signalLowSlider.setModel(createPercentModel(imageConfig.getSignalLowModel()));
        signalHighSlider.setModel(createPercentModel(imageConfig.getSignalHighModel()));
        backgroundLowSlider.setModel(createPercentModel(imageConfig.getBackgroundLowModel()));
        backgroundHighSlider.setModel(createPercentModel(imageConfig.getBackgroundHighModel()));

		// With auto segmentation on, this passes false, which disables all four sliders and
		// enables the donut box. With it off, the reverse happens.
		setSlidersEnabled(!autoSegmentBox.isSelected());
 
        // The labels are filled in directly because until a slider change event arrives, they
        // would still show the placeholder text set in initComponents. A stored 0.7, for example,
        // shows as 70%.
        backgroundHighValueLabel.setText("" + percentToInt(imageConfig.getBackgroundHigh()) + "%");
        backgroundLowValueLabel.setText("" + percentToInt(imageConfig.getBackgroundLow()) + "%");
        signalHighValueLabel.setText("" + percentToInt(imageConfig.getSignalHighFraction()) + "%");
        signalLowValueLabel.setText("" + percentToInt(imageConfig.getSignalLowFraction()) + "%");
        
    }
    
    /**
     * Wraps a configuration flag so a check box can use it as its button model; a new wrapper is
     * created on each call.
     */
    private BooleanToggleButtonModel createModel(ObservableBoolean flag) {
        return new BooleanToggleButtonModel(flag);
    }
    
    // Sliders work in whole percent, the models hold fractions
    private ScaledRangeModel createPercentModel(BoundedValue model) {
        // The factor of 100 is what turns a stored fraction such as 0.25 into slider position 25.
        return new ScaledRangeModel(model, 100.0);
    }
    
    /**
     * Creates every control before any layout is done, so later steps can refer to any of them. It
     * then builds three nested grid bag panels: signal sliders, background sliders, and the buffer
     * and width fields. It places those panels and the two check boxes on this panel and wires
     * each listener to a handler method.
     */
    private void initComponents() {
        signalPanel = new JPanel();
        signalLowSlider = new JSlider();
        signalHighSlider = new JSlider();
        signalLowHeader = new JLabel();
        signalHighHeader = new JLabel();
        signalLowValueLabel = new JLabel();
        signalHighValueLabel = new JLabel();
        backgroundPanel = new JPanel();
        backgroundLowSlider = new JSlider();
        backgroundHighSlider = new JSlider();
        backgroundLowHeader = new JLabel();
        backgroundHighHeader = new JLabel();
        backgroundLowValueLabel = new JLabel();
        backgroundHighValueLabel = new JLabel();
        bufferPanel = new JPanel();
        bufferLabel = new JLabel();
        bufferField = new ValueTextField();
        backgroundWidthLabel = new JLabel();
        backgroundWidthField = new ValueTextField();
        autoSegmentBox = new JCheckBox();
        noDonutBox = new JCheckBox();
        
        setLayout(new GridBagLayout());
        
        setDoubleBuffered(false);
        // A zero minimum lets an enclosing layout shrink the panel as far as it needs; 292 by 250
        // is only the preferred size.
        setMinimumSize(new Dimension(0, 0));
        setPreferredSize(new Dimension(292, 250));
        // Swing reports componentShown when a hidden component is made visible, so this handler
        // runs on that transition rather than on every repaint or layout.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                onComponentShown(evt);
            }
        });
        
        
        signalPanel.setLayout(new GridBagLayout());
        
        signalPanel.setBorder(BorderFactory.createTitledBorder("Signal percentages"));
        signalPanel.setAlignmentX(0.0F);
        signalPanel.setAlignmentY(0.0F);
        signalPanel.setDoubleBuffered(false);
        // Major ticks every 20 units and minor ticks every 5. Over a 0 to 100 range, that gives
        // six painted labels, from 0 through 100.
        signalLowSlider.setMajorTickSpacing(20);
        signalLowSlider.setMinorTickSpacing(5);
        signalLowSlider.setOrientation(SwingConstants.VERTICAL);
        signalLowSlider.setPaintLabels(true);
        signalLowSlider.setPaintTicks(true);
        signalLowSlider.setToolTipText("Set the lower cut-of percentile");
        // When the space is smaller than the preferred size, GridBagLayout falls back to minimum
        // sizes. The 200 pixel height keeps the vertical slider from collapsing to an unusable
        // stub.
        signalLowSlider.setMinimumSize(new Dimension(47, 200));
        // Any change to the slider's model refreshes the percent label above it.
        signalLowSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                updateSignalLowLabel(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new GridBagConstraints();
        // Sliders sit in row 2 and their value labels in row 1 of the same column. Each percentage
        // therefore appears directly above its slider, low in column 0 and high in column 1.
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        // Ten pixels on every side keep the painted tick labels from crowding the neighbouring
        // slider and the titled border.
        gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
        signalPanel.add(signalLowSlider, gridBagConstraints1);
        
        signalHighSlider.setMajorTickSpacing(20);
        signalHighSlider.setMinorTickSpacing(5);
        signalHighSlider.setOrientation(SwingConstants.VERTICAL);
        signalHighSlider.setPaintLabels(true);
        signalHighSlider.setPaintTicks(true);
        signalHighSlider.setToolTipText("Set the upper cut-of percentile");
        signalHighSlider.setMinimumSize(new Dimension(47, 200));
        signalHighSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                updateSignalHighLabel(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints5;
        gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.anchor = GridBagConstraints.NORTH;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.weighty = 1.0;
        gridBagConstraints5.insets = new Insets(10, 10, 10, 10);
        signalPanel.add(signalHighSlider, gridBagConstraints5);
        
        signalLowHeader.setText("Low");
        signalLowHeader.setToolTipText("Set the lower cut-of percentile");
        GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new GridBagConstraints();
        // The headers set no gridx or gridy and keep GridBagConstraints.RELATIVE, so their cells
        // follow from the order in which they are added.
        gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints2.weightx = 1.0;
        signalPanel.add(signalLowHeader, gridBagConstraints2);
        
        signalHighHeader.setText("High");
        signalHighHeader.setToolTipText("Set the upper cut-of percentile");
        GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints3.weightx = 1.0;
        signalPanel.add(signalHighHeader, gridBagConstraints3);
        
        signalLowValueLabel.setText("jLabel2");
        signalLowValueLabel.setToolTipText("Set the lower cut-of percentile");
        GridBagConstraints gridBagConstraints7;
        gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        signalPanel.add(signalLowValueLabel, gridBagConstraints7);
        
        signalHighValueLabel.setText("jLabel3");
        signalHighValueLabel.setToolTipText("Set the upper cut-of percentile");
        GridBagConstraints gridBagConstraints8;
        gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        signalPanel.add(signalHighValueLabel, gridBagConstraints8);
        
        // Signal and background panels share row 2 in columns 0 and 1. With fill BOTH and equal
        // weights of 1, they split any extra width and height evenly.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(signalPanel, gridBagConstraints);
        
        
        // The background section repeats the signal layout, except that its headers are pinned
        // explicitly to row 0 above the value labels.
        backgroundPanel.setLayout(new GridBagLayout());
        
        backgroundPanel.setBorder(BorderFactory.createTitledBorder("Background percentages"));
        backgroundPanel.setAlignmentX(0.0F);
        backgroundPanel.setAlignmentY(0.0F);
        backgroundPanel.setDoubleBuffered(false);
        backgroundLowSlider.setMajorTickSpacing(20);
        backgroundLowSlider.setMinorTickSpacing(5);
        backgroundLowSlider.setOrientation(SwingConstants.VERTICAL);
        backgroundLowSlider.setPaintLabels(true);
        backgroundLowSlider.setPaintTicks(true);
        backgroundLowSlider.setToolTipText("Set the lower cut-of percentile");
        backgroundLowSlider.setMinimumSize(new Dimension(47, 200));
        backgroundLowSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                updateBackgroundLowLabel(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints11;
        gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.anchor = GridBagConstraints.NORTH;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.weighty = 1.0;
        gridBagConstraints11.insets = new Insets(10, 10, 10, 10);
        backgroundPanel.add(backgroundLowSlider, gridBagConstraints11);
        
        backgroundHighSlider.setMajorTickSpacing(20);
        backgroundHighSlider.setMinorTickSpacing(5);
        backgroundHighSlider.setOrientation(SwingConstants.VERTICAL);
        backgroundHighSlider.setPaintLabels(true);
        backgroundHighSlider.setPaintTicks(true);
        backgroundHighSlider.setToolTipText("Set the upper cut-of percentile");
        backgroundHighSlider.setMinimumSize(new Dimension(47, 200));
        backgroundHighSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                updateBackgroundHighLabel(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints17;
        gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 2;
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.anchor = GridBagConstraints.NORTH;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.weighty = 1.0;
        gridBagConstraints17.insets = new Insets(10, 10, 10, 10);
        backgroundPanel.add(backgroundHighSlider, gridBagConstraints17);
        
        backgroundLowHeader.setText("Low");
        backgroundLowHeader.setToolTipText("Set the lower cut-of percentile");
        backgroundLowHeader.setBackground(Color.black);
        GridBagConstraints gridBagConstraints12;
        gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        // Row 0 holds the Low and High headers, row 1 the percentages and row 2 the sliders, all
        // in matching columns.
        gridBagConstraints12.gridy = 0;
        gridBagConstraints12.weightx = 1.0;
        backgroundPanel.add(backgroundLowHeader, gridBagConstraints12);
        
        backgroundHighHeader.setText("High");
        backgroundHighHeader.setToolTipText("Set the upper cut-of percentile");
        GridBagConstraints gridBagConstraints13;
        gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 0;
        gridBagConstraints13.weightx = 1.0;
        backgroundPanel.add(backgroundHighHeader, gridBagConstraints13);
        
        backgroundLowValueLabel.setText("jLabel4");
        backgroundLowValueLabel.setToolTipText("Set the lower cut-of percentile");
        GridBagConstraints gridBagConstraints15;
        gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.weightx = 1.0;
        backgroundPanel.add(backgroundLowValueLabel, gridBagConstraints15);
        
        backgroundHighValueLabel.setText("jLabel5");
        backgroundHighValueLabel.setToolTipText("Set the upper cut-of percentile");
        GridBagConstraints gridBagConstraints16;
        gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 1;
        gridBagConstraints16.weightx = 1.0;
        backgroundPanel.add(backgroundHighValueLabel, gridBagConstraints16);
        
        GridBagConstraints gridBagConstraints10;
        gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 2;
        gridBagConstraints10.fill = GridBagConstraints.BOTH;
        gridBagConstraints10.anchor = GridBagConstraints.NORTH;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.weighty = 1.0;
        add(backgroundPanel, gridBagConstraints10);
        
        
        // The buffer panel is a two-by-two grid, with right-aligned labels in column 0 and the
        // fixed 60 by 20 value fields beside them.
        bufferPanel.setLayout(new GridBagLayout());
        
        bufferPanel.setDoubleBuffered(false);
        bufferLabel.setText("Background buffer");
        bufferLabel.setToolTipText("Enter width for initial buffer between signal and background");
        GridBagConstraints gridBagConstraints50;
        gridBagConstraints50 = new GridBagConstraints();
        gridBagConstraints50.anchor = GridBagConstraints.EAST;
        // Five pixels of right inset separate each label from its field.
        gridBagConstraints50.insets = new Insets(0, 0, 0, 5);
        bufferPanel.add(bufferLabel, gridBagConstraints50);
        
        bufferField.setToolTipText("Enter width for initial buffer between signal and background");
        bufferField.setMinimumSize(new Dimension(60, 20));
        bufferField.setPreferredSize(new Dimension(60, 20));
        // Enter in the field triggers the action handler and leaving the field triggers the focus
        // handler. The value itself is bound through the model set in the constructor.
        bufferField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBufferFieldAction(evt);
            }
        });
        bufferField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                onBufferFieldFocusLost(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints96;
        gridBagConstraints96 = new GridBagConstraints();
        // REMAINDER ends row 0 after this field, so the width label, placed explicitly at column 0
        // and row 1, starts the next row.
        gridBagConstraints96.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints96.anchor = GridBagConstraints.WEST;
        bufferPanel.add(bufferField, gridBagConstraints96);
        
        backgroundWidthLabel.setText("Background width");
        backgroundWidthLabel.setToolTipText("Enter width for the background area");
        GridBagConstraints gridBagConstraints19;
        gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 0;
        gridBagConstraints19.gridy = 1;
        gridBagConstraints19.anchor = GridBagConstraints.EAST;
        gridBagConstraints19.insets = new Insets(0, 0, 0, 5);
        bufferPanel.add(backgroundWidthLabel, gridBagConstraints19);
        
        backgroundWidthField.setPreferredSize(new Dimension(60, 20));
        backgroundWidthField.setToolTipText("Enter width for the background area");
        backgroundWidthField.setMinimumSize(new Dimension(60, 20));
        backgroundWidthField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onBackgroundWidthAction(evt);
            }
        });
        backgroundWidthField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                onBackgroundWidthFocusLost(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints91;
        gridBagConstraints91 = new GridBagConstraints();
        // REMAINDER makes the width field the last cell of row 1, next to its label.
        gridBagConstraints91.gridwidth = GridBagConstraints.REMAINDER;
        bufferPanel.add(backgroundWidthField, gridBagConstraints91);
        
        GridBagConstraints gridBagConstraints31;
        gridBagConstraints31 = new GridBagConstraints();
        // Spanning two rows gives the buffer panel the height of two grid rows on this panel
        // instead of one.
        gridBagConstraints31.gridheight = 2;
        gridBagConstraints31.insets = new Insets(6, 0, 6, 0);
        add(bufferPanel, gridBagConstraints31);
        
        autoSegmentBox.setText(" Auto Segmentation");
        autoSegmentBox.setToolTipText("Check if you want to perform adoptive segmentation");
        autoSegmentBox.setMinimumSize(new Dimension(48, 18));
        autoSegmentBox.setPreferredSize(new Dimension(48, 18));
        // A button's ChangeListener fires on rollover, arming and pressing as well as on
        // selection, so this runs often. The handler only recomputes enabled states from the
        // current selection, so repeated calls give the same result.
        autoSegmentBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                onAutoSegmentChanged(evt);
            }
        });
        
        GridBagConstraints gridBagConstraints20;
        gridBagConstraints20 = new GridBagConstraints();
        // The check boxes stack in column 1, rows 0 and 1, anchored north and south so they sit at
        // the top and bottom of their cells.
        gridBagConstraints20.gridx = 1;
        gridBagConstraints20.gridy = 0;
        gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints20.anchor = GridBagConstraints.NORTH;
        add(autoSegmentBox, gridBagConstraints20);
        
        noDonutBox.setText("Do not allow donut shapes");
        noDonutBox.setAlignmentY(0.0F);
        GridBagConstraints gridBagConstraints21;
        gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 1;
        gridBagConstraints21.gridy = 1;
        gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints21.anchor = GridBagConstraints.SOUTH;
        add(noDonutBox, gridBagConstraints21);

}

	private void onAutoSegmentChanged(ChangeEvent evt) {
		// Re-applies the enable rule each time the box changes: selected auto segmentation
		// disables manual sliders.
		setSlidersEnabled(!autoSegmentBox.isSelected());
	}

	private void onPanelChanged(ChangeEvent evt) {
	}

	// Manual sliders and the donut option are mutually exclusive
	private void setSlidersEnabled(boolean enabled) {
		boolean auto = autoSegmentBox.isSelected();

		// Called with true, the four sliders become editable and the donut box is disabled. Called
		// with false, the sliders lock and the donut box becomes editable.
		signalLowSlider.setEnabled(enabled);
		signalHighSlider.setEnabled(enabled);
		backgroundLowSlider.setEnabled(enabled);
		backgroundHighSlider.setEnabled(enabled);
		noDonutBox.setEnabled(!enabled);
	}

	private void onBackgroundFieldAction(ActionEvent evt) {
	}

	private void onComponentShown(ComponentEvent evt) {
	}

	private void onSignalFieldAction(ActionEvent evt) {
	}

	private void onSignalWidthAction(ActionEvent evt) {
	}

	private void onUnusedAction(ActionEvent evt) {
	}

	private void onBackgroundHighAction(ActionEvent evt) {
	}

	private void onSignalLowAction(ActionEvent evt) {
	}

	private void onSignalHighAction(ActionEvent evt) {
	}
	
    /**
     * Converts a fraction to a whole percent by truncating its decimal form toward zero. For
     * example, 0.255 gives 25 and 0.29 gives 29. Values outside [0, 1] pass through unclamped, so
     * 1.5 gives 150.
     */
    private int percentToInt(double percent) {
        // Going through the decimal string avoids binary rounding. In plain double arithmetic,
        // 0.29 * 100 is 28.999999999999996, which an int cast would turn into 28, while this path
        // gives 29. intValue then drops any fraction left after the shift.
        return new BigDecimal(Double.toString(percent)).movePointRight(2).intValue();
    }

    /**
     * Reads the background high value from the configuration and formats it the same way as the
     * constructor, so the label shows the stored value after a drag.
     */
    private void updateBackgroundHighLabel(ChangeEvent evt) {
        backgroundHighValueLabel.setText("" + percentToInt(config.getBackgroundHigh()) + "%");
    }

    /**
     * Mirrors the high label update for the lower background bound. A stored 0.05 shows as 5%.
     */
    private void updateBackgroundLowLabel(ChangeEvent evt) {
        backgroundLowValueLabel.setText("" + percentToInt(config.getBackgroundLow()) + "%");
    }

    /**
     * Uses the signal fraction getter, which the constructor also uses for the initial text, so
     * both paths format the same source.
     */
    private void updateSignalHighLabel(ChangeEvent evt) {
        signalHighValueLabel.setText("" + percentToInt(config.getSignalHighFraction()) + "%");
    }

    /**
     * Keeps the signal low label in step with the configuration on every change event from its
     * slider.
     */
    private void updateSignalLowLabel(ChangeEvent evt) {
        signalLowValueLabel.setText("" + percentToInt(config.getSignalLowFraction()) + "%");
    }
    
    private void onBackgroundWidthFocusLost(FocusEvent evt) {
    }

    private void onBackgroundWidthAction(ActionEvent evt) {
    }

    private void onBufferFieldFocusLost(FocusEvent evt) {
    }

    private void onBufferFieldAction(ActionEvent evt) {
    }
    
    
    /**
     * These fields stay null until initComponents assigns them. Anything that touches them,
     * including the listeners, depends on the constructor having called it first.
     */
    private JCheckBox autoSegmentBox;
    private JLabel backgroundHighValueLabel;
    private JSlider backgroundHighSlider;
    private JLabel backgroundLowValueLabel;
    private JSlider backgroundLowSlider;
    /**
     * Declared as JTextField, but initComponents stores a ValueTextField here, which the
     * constructor's cast relies on.
     */
    private JTextField bufferField;
    private JCheckBox noDonutBox;
    private JLabel backgroundHighHeader;
    private JLabel bufferLabel;
    private JLabel backgroundWidthLabel;
    private JLabel signalLowHeader;
    private JLabel signalHighHeader;
    private JLabel backgroundLowHeader;
    private JPanel signalPanel;
    private JPanel backgroundPanel;
    private JPanel bufferPanel;
    private JLabel signalHighValueLabel;
    private JSlider signalHighSlider;
    private JLabel signalLowValueLabel;
    private JSlider signalLowSlider;
    private JTextField backgroundWidthField;
}
