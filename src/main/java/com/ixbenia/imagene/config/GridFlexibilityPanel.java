/*
 * Builds a Swing form for grid flexibility settings and binds each control to a model taken from
 * the given ImageConfig. The two checkboxes wrap observable booleans, the slider wraps a bounded
 * value through a scaled range model, and the text field uses the local flexibility model
 * directly. A change listener on the enforce-grid checkbox enables or disables the local field and
 * the slider to match its selection. The constructor applies the same rule once, so the starting
 * state agrees with the configuration's value.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.swing.ValueTextField;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.BoundedValue;
import com.ixbenia.swing.ScaledRangeModel;
import com.ixbenia.swing.BooleanToggleButtonModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the grid flexibility controls.
 */
public class GridFlexibilityPanel extends  EnableablePanel  {
    /**
     * Source of the models bound to the controls in the constructor.
     */
    private ImageConfig config;

    /**
     * Creates new form GridFlexibilityPanel
     */
    public GridFlexibilityPanel(ImageConfig config) {
        this.config = config;
        // Must come first, because it creates the controls that the following lines give models to
        // and that setFlexibilityEnabled touches.
        initComponents();

        // Each checkbox's default model is replaced by a wrapper around the configuration's
        // boolean, so the box shows that value.
        negativeSpotsBox.setModel(createStringModel(config.getFindNegativesModel()));
        enforceGridBox.setModel(createStringModel(config.getEnforceGridModel()));
        gridFlexSlider.setModel(createPublicModel(config.getGridFlexibilityModel()));

        // Keys are slider positions, not configuration values: Rigid sits at 0 and Flexible at
        // 100, so they mark the ends only when the scaled model spans 0 to 100.
        Hashtable labels = new Hashtable();
        labels.put(new Integer(0), new JLabel("Rigid"));
        labels.put(new Integer(100), new JLabel("Flexible"));

        gridFlexSlider.setLabelTable(labels);
        ((ValueTextField) localFlexField).setModel(config.getLocalFlexibilityModel());  

        // Syncs the flexibility controls with the checkbox state read from the bound model, so
        // they start disabled when grid constraints are off.
        setFlexibilityEnabled(enforceGridBox.isSelected());
    }

    /**
     * Returns a new toggle-button model around the given observable boolean on each call.
     */
    private BooleanToggleButtonModel createStringModel(ObservableBoolean model)
    {
       return new BooleanToggleButtonModel(model);
    }
    /**
     * Adapts a bounded value into a range model that a JSlider can use.
     */
    private ScaledRangeModel createPublicModel(BoundedValue model)  {
      return new ScaledRangeModel(model);
    }

    /**
     * Creates the controls and lays them out: the checkboxes in rows 0 and 1 spanning two columns,
     * then label, field and unit label in row 2, the global label in row 3 and the slider in row
     * 4. The default models set up here are replaced by the constructor.
     */
    private void initComponents() {
        negativeSpotsBox = new JCheckBox();
        enforceGridBox = new JCheckBox();
        localFlexLabel = new JLabel();
        localFlexField = new ValueTextField();
        pixelsLabel = new JLabel();
        gridFlexSlider = new JSlider();
        globalFlexLabel = new JLabel();

        setLayout(new GridBagLayout());

        negativeSpotsBox.setToolTipText("Check here if there could be negative spots on the image");
        negativeSpotsBox.setText("Find Negative Spots");
        GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(negativeSpotsBox, gridBagConstraints);

        enforceGridBox.setToolTipText("Check here to enforce grid constrains");
        enforceGridBox.setText("Enforce Grid Constraints");
        // A button's change listener fires on rollover, press and arm as well as selection, but
        // the handler only re-reads isSelected, so repeated events give the same result.
        enforceGridBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                onGridEnforcedChanged(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(enforceGridBox, gridBagConstraints);

        localFlexLabel.setText("Local Flexibility");
        localFlexLabel.setToolTipText("Enter local spot flexibility (in pixels)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(localFlexLabel, gridBagConstraints);

        // Minimum size equals preferred size so that GridBagLayout does not shrink the field when
        // the panel is narrow.
        localFlexField.setPreferredSize(new Dimension(80, 20));
        localFlexField.setToolTipText("Enter local spot flexibility (in pixels)");
        localFlexField.setMinimumSize(new Dimension(80, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        add(localFlexField, gridBagConstraints);

        pixelsLabel.setText("pixels");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        add(pixelsLabel, gridBagConstraints);

        // With a 0 to 100 range, a major spacing of 100 puts major ticks only at the two labelled
        // ends, and minor ticks fall every 5 positions.
        gridFlexSlider.setMinorTickSpacing(5);
        gridFlexSlider.setPaintLabels(true);
        gridFlexSlider.setPaintTicks(true);
        gridFlexSlider.setMajorTickSpacing(100);
        gridFlexSlider.setToolTipText("Set flexibility for the grid lines");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // REMAINDER makes the slider span to the last column of its row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(gridFlexSlider, gridBagConstraints);

        globalFlexLabel.setText("Global Flexibility");
        globalFlexLabel.setToolTipText("Set flexibility for the grid lines");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Although it is added after the slider, this label sits above it, because placement
        // follows gridy and not the order of add calls.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(globalFlexLabel, gridBagConstraints);
    }

    private void onGridEnforcedChanged(ChangeEvent evt)  {
        setFlexibilityEnabled(enforceGridBox.isSelected());
    }

    /** The flexibility controls only apply while grid constraints are enforced. */
    private void setFlexibilityEnabled(boolean enabled)
    {       
        // The labels stay enabled; only the two editable controls are switched.
        localFlexField.setEnabled(enabled);
        gridFlexSlider.setEnabled(enabled);
    }




    /**
     * Controls created in initComponents; they are null until it runs.
     */
    private JCheckBox enforceGridBox;
    private JTextField localFlexField;
    private JLabel localFlexLabel;
    private JSlider gridFlexSlider;
    private JLabel pixelsLabel;
    private JCheckBox negativeSpotsBox;
    private JLabel globalFlexLabel;

}
