/*
 * Builds a Swing panel that edits the spot-quality settings held in an ImageConfig. A master
 * quality checkbox and three flag checkboxes are wrapped around the config's boolean models, and a
 * slider and a text field both edit its empty-spot threshold. The constructor must run
 * initComponents first, since that call creates every widget and attaches the listeners; only then
 * does it swap in models backed by the config. Enabled state is set by three handlers: the quality
 * box switches all controls, the flag-empty box drives the threshold slider and field, and the
 * poor box drives the change-parameters button. Two buttons open dialogs that are given the same
 * config.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.ScaledRangeModel;
import com.ixbenia.swing.ValueTextField;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.config.EnableablePanel;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Checkbox selection and the threshold value live in ImageConfig's models, installed by the
 * constructor; the widgets themselves keep only their enabled state.
 */
public class QualityFlaggingPanel extends EnableablePanel {
    /**
     * Supplies the boolean and threshold models behind the widgets, and is also passed to both
     * dialogs.
     */
    private ImageConfig ic;

    public QualityFlaggingPanel(ImageConfig ic) {
        // This call must come first: every setModel and setEnabled call below uses a widget field
        // that stays null until initComponents assigns it.
        initComponents();
        this.ic = ic;
        flagEmptyCheckBox.setModel(modelFor(ic.getEmptyFlagModel()));
        poorCheckBox.setModel(modelFor(ic.getPoorModel()));
        negativeCheckBox.setModel(modelFor(ic.getNegativeFlagModel()));

        // slider positions 0..100 are labelled as 0.0..4.0
        thresholdSlider.setModel(new ScaledRangeModel(ic.getEmptyThresholdModel(), 25.0, 0.0));
        // Keys are slider positions, not threshold values; with the 25-to-1 scale above, position
        // 75 carries the label 3.0 and stands for a threshold of 3.0. The slider looks labels up
        // by key, so insertion order does not matter.
        Hashtable labels = new Hashtable();
        labels.put(new Integer(0), new JLabel("0.0"));
        labels.put(new Integer(100), new JLabel("4.0"));
        labels.put(new Integer(25), new JLabel("1.0"));
        labels.put(new Integer(50), new JLabel("2.0"));
        labels.put(new Integer(75), new JLabel("3.0"));

        // Once this model is installed, isSelected on the quality box reads the config's quality
        // value, which the action listener and the last constructor step both rely on.
        final JToggleButton.ToggleButtonModel qualityM = modelFor(ic.getQualityModel());
        qualityCheckBox.setModel(qualityM);

        thresholdSlider.setLabelTable(labels);
        // Both of these are overwritten by updateThresholdEnabled below, which reads the
        // flag-empty checkbox. That checkbox is bound to the same getEmptyFlagModel value.
        thresholdSlider.setEnabled(ic.isEmptyFlag());

        thresholdField.setEnabled(ic.isEmptyFlag());

        // The slider and the field share the empty threshold model, so editing either one moves the
        // other.
        thresholdField.setModel(ic.getEmptyThresholdModel());

        // Starts from isPoorFlagEnabled. After that, the poor checkbox's change listener decides
        // this button's state.
        changeParamsButton.setEnabled(ic.isPoorFlagEnabled());
        updateThresholdEnabled();
        // This runs last and sets the slider, the field and the change-parameters button again,
        // this time from the quality box, so right after construction all seven controls it lists
        // follow the quality checkbox alone.
        setControlsEnabled(qualityCheckBox.isSelected());

    }

    /**
     * Each call builds a new BooleanToggleButtonModel over the given ObservableBoolean, so no two
     * buttons share a Swing model even when their values come from the same config.
     */
    private static JToggleButton.ToggleButtonModel modelFor(ObservableBoolean q) {
        return new BooleanToggleButtonModel(q);
    }

    /**
     * Has the same effect as onFlagEmptyToggled but takes no event, which lets the constructor
     * call it directly.
     */
    private void updateThresholdEnabled() {
        thresholdSlider.setEnabled(flagEmptyCheckBox.isSelected());
        thresholdField.setEnabled(flagEmptyCheckBox.isSelected());
    }

    /**
     * Gives every listed control the same value without reading the flag-empty or poor boxes;
     * those boxes' listeners set their dependents again on their next change event. The quality
     * box is not in the list, so it stays usable for switching the others back on.
     */
    private void setControlsEnabled(boolean value) {
        flagEmptyCheckBox.setEnabled(value);
        poorCheckBox.setEnabled(value);
        negativeCheckBox.setEnabled(value);
        thresholdField.setEnabled(value);
        thresholdSlider.setEnabled(value);
        changeParamsButton.setEnabled(value);
        multiChannelButton.setEnabled(value);
    }

    /**
     * Creates every widget, takes texts and tooltips from Terms under MEASURE_KEY, wires the
     * listeners and places everything on a GridBagLayout grid. Column 0 holds labels, column 1 the
     * flag checkboxes and column 2 the threshold controls and buttons; rows 2, 5 and 8 carry the
     * empty, poor and negative lines.
     */
    private void initComponents() {
        panel = new JPanel();
        qualityCheckBox = new JCheckBox();
        flagEmptyCheckBox = new JCheckBox();
        negativeLabel = new JLabel();
        negativeCheckBox = new JCheckBox();
        thresholdLabel = new JLabel();
        emptySpotsLabel = new JLabel();
        thresholdSlider = new JSlider();
        poorLabel = new JLabel();
        poorCheckBox = new JCheckBox();
        thresholdField = new ValueTextField();
        changeParamsButton = new JButton();
        multiChannelButton = new JButton();

        //======== this ========
        setLayout(new GridBagLayout());
        // With an empty title the outer border draws as a plain frame; the inner panel carries the
        // localized caption.
        setBorder(new TitledBorder(""));

        //======== panel ========
        {
            panel.setLayout(new GridBagLayout());
            panel.setBorder(new TitledBorder(Terms.lookup(SettingsKeys.MEASURE_KEY, "Spot_Quality_Labeling")));
            panel.setToolTipText("");

            //---- qualityCheckBox ----
            qualityCheckBox.setText("Perform Quality Measurements");
            // An action listener fires when the box is clicked, not when its selected state is set
            // in code, so only user toggles reach setControlsEnabled here.
            qualityCheckBox.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setControlsEnabled(qualityCheckBox.isSelected());
                }
            });
            panel.add(qualityCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- flagEmptyCheckBox ----
            flagEmptyCheckBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_empty_spots_tip"));
            // A button's ChangeListener fires for every model change, including rollover, arming
            // and pressing as well as selection. The handler therefore re-reads isSelected instead
            // of assuming a toggle, which makes repeated calls harmless.
            flagEmptyCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    onFlagEmptyToggled(e);
                }
            });
            panel.add(flagEmptyCheckBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- negativeLabel ----
            negativeLabel.setPreferredSize(new Dimension(100, 20));
            // Preferred and minimum size are both 100 by 20, so column 0 stays at least 100 pixels
            // wide whichever size GridBagLayout settles on.
            negativeLabel.setMinimumSize(new Dimension(100, 20));
            negativeLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Negative_Spots"));
            negativeLabel.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_Negative_Spots_tip"));
            panel.add(negativeLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 1, 0), 0, 0));

            //---- negativeCheckBox ----
            negativeCheckBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_Negative_Spots_tip"));
            panel.add(negativeCheckBox, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 21, 0), 0, 0));

            //---- thresholdLabel ----
            thresholdLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Threshold"));
            thresholdLabel.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Enter_threshold_for_empty_spots"));
            panel.add(thresholdLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 1, 0), 0, 0));

            //---- emptySpotsLabel ----
            emptySpotsLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Empty_Spots"));
            emptySpotsLabel.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_empty_spots_tip"));
            panel.add(emptySpotsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- thresholdSlider ----
            thresholdSlider.setPreferredSize(new Dimension(160, 43));
            thresholdSlider.setMinimumSize(new Dimension(100, 23));
            // Minor ticks every 5 positions and major ticks every 25. Under the 25-per-unit scale
            // these are 0.2 and 1.0 threshold units, and the major ticks fall on the five labelled
            // positions.
            thresholdSlider.setMinorTickSpacing(5);
            thresholdSlider.setPaintLabels(true);
            thresholdSlider.setDoubleBuffered(true);
            thresholdSlider.setPaintTicks(true);
            thresholdSlider.setMajorTickSpacing(25);
            thresholdSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Enter_threshold_for_empty_spots"));
            thresholdSlider.setValueIsAdjusting(true);
            panel.add(thresholdSlider, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 3, 0), 0, 0));

            //---- poorLabel ----
            poorLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Poor_Spots"));
            poorLabel.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_low-quality_spots_tip"));
            panel.add(poorLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- poorCheckBox ----
            poorCheckBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_low-quality_spots_tip"));
            // Same ChangeListener behaviour as the flag-empty box: it fires on rollover and
            // presses too, and the handler only re-reads the selection.
            poorCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    onPoorToggled(e);
                }
            });
            panel.add(poorCheckBox, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- thresholdField ----
            thresholdField.setPreferredSize(new Dimension(75, 20));
            thresholdField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Enter_threshold_for_empty_spots"));
            thresholdField.setMinimumSize(new Dimension(75, 20));
            // Sits in row 3, directly under the slider in column 2; the 10-pixel bottom inset
            // separates it from the poor line.
            panel.add(thresholdField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 1, 10, 0), 0, 0));

            //---- changeParamsButton ----
            changeParamsButton.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Change_parameters_tip"));
            changeParamsButton.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Change_Parameters"));
            changeParamsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openQualityDialog(e);
                }
            });
            panel.add(changeParamsButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            //---- multiChannelButton ----
            multiChannelButton.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Multi-Channel_Flagging"));
            multiChannelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openLogicDialog(e);
                }
            });
            // Spans columns 2 and 3 on row 8; the 36-pixel top inset pushes it down beside the
            // negative line.
            panel.add(multiChannelButton, new GridBagConstraints(2, 8, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(36, 0, 0, 0), 0, 0));
        }
        // Weights of 1.0 with BOTH fill let the inner panel take all extra space this panel gets.
        add(panel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    private void openLogicDialog(ActionEvent e) {
        // getTopLevelAncestor returns the enclosing window, or null when the panel is in none. The
        // Frame cast throws ClassCastException if that window is not a Frame, for example a
        // JDialog.
        new LogicDialog((Frame) getTopLevelAncestor(), ic).setVisible(true);
    }

    private void openQualityDialog(ActionEvent event) {
        // Same owner lookup and cast rule as openLogicDialog; the event argument is not read.
        new QualityDialog((Frame) getTopLevelAncestor(), ic, true).setVisible(true);
    }

    private void onPoorToggled(ChangeEvent e) {
        // Only the change-parameters button depends on the poor flag; the negative flag has no
        // dependent control.
        changeParamsButton.setEnabled(poorCheckBox.isSelected());
    }

    private void onFlagEmptyToggled(ChangeEvent e) {
        thresholdSlider.setEnabled(flagEmptyCheckBox.isSelected());
        thresholdField.setEnabled(flagEmptyCheckBox.isSelected());
    }

    /**
     * All widget fields are assigned only in initComponents, which the constructor calls before
     * touching any of them.
     */
    private JPanel panel;
    private JCheckBox flagEmptyCheckBox;
    private JLabel negativeLabel;
    private JCheckBox negativeCheckBox;
    private JLabel thresholdLabel;
    private JLabel emptySpotsLabel;
    private JSlider thresholdSlider;
    private JLabel poorLabel;
    private JCheckBox poorCheckBox;
    private ValueTextField thresholdField;
    private JButton changeParamsButton;
    private JButton multiChannelButton;
    private JCheckBox qualityCheckBox;
}
