/*
 * Edits the background-correction and normalization settings held in an ImageConfig. The
 * constructor builds the widgets with placeholder models and lays them out. It then swaps in
 * models taken from the settings, so each widget reads and writes state stored in those shared
 * models. Next it attaches item listeners, and finally it runs both visibility updates once so the
 * first display matches the stored selections. After that, each change to a driving control
 * re-runs the matching update. The selected index of the correction combo decides which background
 * controls show, and the selected index of the normalization type combo decides which algorithm
 * controls show.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.swing.ValueTextField;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.spot.UiStrings;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class NormalizationOptionsPanel extends EnableablePanel implements UiStrings
    {
    /**
     * The control-signals listener reads the spot-name model from this field, so the field must
     * keep pointing at the same ImageConfig whose models were bound.
     */
    ImageConfig settings;
    private JComboBox controlSpotsCombo;
    private JComboBox correctionMethodCombo;
    private JLabel correctionLabel;
    private JComboBox measureCombo;
    private JLabel measureLabel;
    private JPanel backgroundPanel;
    private JPanel normalizationPanel;
    private JComboBox smoothingControlCombo;
    private JLabel smoothingControlLabel;
    private JComboBox normalizationTypeCombo;
    private JLabel normalizationTypeLabel2;
    private JComboBox percentileCombo;
    private JLabel percentileLabel2;
    private JComboBox normControlSpotsCombo;
    private JLabel normControlSpotsLabel;
    private JComboBox scopeCombo;
    private JLabel scopeLabel2;
    private JCheckBox useControlSignalsBox;
    private JCheckBox slidingWindowBox;
    private JLabel smoothingLabel2;
    private JTextField smoothingField;
    private JCheckBox subgridBasedBox;
    private JCheckBox takeLogBox;
    private JTextField windowLengthField;
    private JLabel windowLengthLabel2;

    /**
     * The call order matters. initComponents creates every field that bindModels and addListeners
     * use, so calling either one earlier would throw a NullPointerException. The two visibility
     * updates run last because they read selections from the bound models.
     */
    public NormalizationOptionsPanel(ImageConfig settings)
	{
	super();
	this.settings=settings;
	initComponents();
        bindModels(settings);
	addListeners();
	// Listeners only react to later changes, so these direct calls set the initial shown and
	// enabled state from whatever the config already holds.
	updateCorrectionVisibility();
	updateNormalizationVisibility();
	}

    /**
     * Replaces each "Item 1".."Item 4" placeholder model installed by initComponents with the
     * matching model from settings. The two control-spot combos get separate models,
     * getControlModel1 and getControlModel2, so they can hold different selections.
     */
    private void bindModels(ImageConfig settings){
        correctionMethodCombo.setModel(settings.getBackgroundScopeModel());
        measureCombo.setModel(settings.getBackgroundStatModel());
        slidingWindowBox.setModel(settings.getSlidingWindowModel());
        ((ValueTextField)windowLengthField).setModel(settings.getWindowLengthModel());
        subgridBasedBox.setModel(settings.getSubgridBasedModel());
        useControlSignalsBox.setModel(settings.getUsingControlsModel());
        controlSpotsCombo.setModel(settings.getSpotNameModel());
        normalizationTypeCombo.setModel(settings.getCorrectionModel());
        scopeCombo.setModel(settings.getScopeModel());
        normControlSpotsCombo.setModel(settings.getControlModel1());
        smoothingControlCombo.setModel(settings.getControlModel2());
        percentileCombo.setModel(settings.getPercentileModel());
        ((ValueTextField)smoothingField).setModel(settings.getSmoothingFractionModel());
        takeLogBox.setModel(settings.getTakeLogModel());
    }

    /**
     * Derives what shows from the correction combo's index. Index 0 hides every dependent control.
     * Any index above 0 shows the measure row. Index 1 adds the sliding-window row, and index 2
     * adds the subgrid, control-signal and control-spot widgets. For example, index 1 with the
     * sliding-window box unticked shows the measure row plus the window-length field greyed out,
     * and hides the control-spot widgets. Index 3 shows only the measure row, and an empty model
     * (index -1) hides everything.
     */
    private void updateCorrectionVisibility(){
        
        boolean backgroundSubtraction=correctionMethodCombo.getSelectedIndex()>0;
        measureCombo.setVisible(backgroundSubtraction);
        measureLabel.setVisible(backgroundSubtraction);
        boolean slidingWindow=correctionMethodCombo.getSelectedIndex()==1;
        slidingWindowBox.setVisible(slidingWindow);
        windowLengthField.setVisible(slidingWindow);
        // Enabling requires both conditions, so a field hidden by another correction method is
        // never left enabled, and a visible field stays greyed until the box is ticked.
        windowLengthField.setEnabled(slidingWindow && slidingWindowBox.isSelected());
        windowLengthLabel2.setVisible(slidingWindow);
        boolean signalsFromControls=correctionMethodCombo.getSelectedIndex()==2;
        subgridBasedBox.setVisible(signalsFromControls);
        useControlSignalsBox.setVisible(signalsFromControls);
        controlSpotsCombo.setVisible(signalsFromControls);
        // Same pattern as the window-length field: the spot combo is usable only when control
        // signals are both shown and ticked.
        controlSpotsCombo.setEnabled(signalsFromControls && useControlSignalsBox.isSelected());
        }

    /**
     * Derives visibility from the normalization type index. Index 0 hides every optional row.
     * Indices 1 and 2 show scope, the first control-spot combo and percentile. Index 3 shows
     * scope, the second control-spot combo and the smoothing field. For example, picking index 3
     * hides percentile and shows smoothing, and also forces Take Log on.
     */
    private void updateNormalizationVisibility(){
        int selected=normalizationTypeCombo.getSelectedIndex();
        scopeLabel2.setVisible(selected!=0);
        scopeCombo.setVisible(selected!=0);
        boolean localRegressionOrWithControlSpots=selected==1 || selected==2;
        normControlSpotsLabel.setVisible(localRegressionOrWithControlSpots);
        normControlSpotsCombo.setVisible(localRegressionOrWithControlSpots);
        boolean selectionBasedSmoothing=selected==3;
        smoothingControlLabel.setVisible(selectionBasedSmoothing);
        smoothingControlCombo.setVisible(selectionBasedSmoothing);
        percentileLabel2.setVisible(selected==1 || selected==2);
        percentileCombo.setVisible(selected==1 || selected==2);
        smoothingLabel2.setVisible(selected==3);
        smoothingField.setVisible(selected==3);
        // Take Log is user-editable only for index 0. For the other indices the code sets it or
        // leaves it, and the user cannot change it.
        takeLogBox.setEnabled(selected==0);
        // Because takeLogBox uses the settings' take-log model, these forced values are written
        // into the config, not just the display. Switching back to index 0 keeps whatever value
        // was last forced, while index 1 always clears it.
        if (selected==2||selected==3)
            takeLogBox.setSelected(true);
        else if (selected==1)
            takeLogBox.setSelected(false);
        }
    
    /**
     * Attaches listeners to the three driving checkbox/combo controls, all on the item state
     * event. The correction combo and the sliding-window box share one listener because the
     * window-length field's enabled state depends on both of them.
     */
    private void addListeners()
        {
        //listen to correction methods
        ItemListener listener=new ItemListener()
            {
            public void itemStateChanged(ItemEvent e)
                {
                // A JComboBox item listener fires for both the deselected and the newly selected
                // item, so this can run twice per change. That is harmless because the update only
                // sets shown and enabled state from current selections.
                updateCorrectionVisibility();
                }
            };
        correctionMethodCombo.addItemListener(listener);
        slidingWindowBox.addItemListener(listener);
        useControlSignalsBox.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e)
                {
                // The option cannot stay ticked without control spots. If the spot-name model is
                // empty, the box is unticked again before the dialog explains why.
                if (useControlSignalsBox.isSelected())
                    {
                    if (settings.getSpotNameModel().getSize()==0)
                        {
                        useControlSignalsBox.setSelected(false);
                        // A null parent makes JOptionPane use a default frame rather than this
                        // panel's window.
                        JOptionPane.showMessageDialog(null,"Control spots are not defined","Imagene", JOptionPane.INFORMATION_MESSAGE);
                        }
                    // Both branches refresh, so the spot combo's enabled state follows the final
                    // tick state, including after a forced untick.
                    updateCorrectionVisibility();
                    }
                else updateCorrectionVisibility();

                
                }
            });
        //normalization algorithm options
        normalizationTypeCombo.addItemListener(new ItemListener(){
            // Re-applies the normalization rules on every item event, which also re-forces the
            // Take Log value for indices 1 to 3.
            public void itemStateChanged(ItemEvent e)
                {
                updateNormalizationVisibility();
                }
            });
        }

    /**
     * Creates every widget, gives the combos throwaway "Item" models that bindModels later
     * replaces, and builds three GroupLayouts. Two of them lay out the titled subpanels, and the
     * outer one stacks those subpanels. bindModels and the visibility methods rely on every field
     * being assigned here.
     */
    private void initComponents()
        {
        backgroundPanel = new JPanel();
        correctionMethodCombo = new JComboBox();
        measureCombo = new JComboBox();
        correctionLabel = new JLabel();
        measureLabel = new JLabel();
        slidingWindowBox = new JCheckBox();
        subgridBasedBox = new JCheckBox();
        useControlSignalsBox = new JCheckBox();
        windowLengthLabel2 = new JLabel();
        // Must stay a ValueTextField for the setModel cast in bindModels.
        windowLengthField = new ValueTextField();
        controlSpotsCombo = new JComboBox();
        normalizationPanel = new JPanel();
        normalizationTypeCombo = new JComboBox();
        scopeCombo = new JComboBox();
        normControlSpotsCombo = new JComboBox();
        takeLogBox = new JCheckBox();
        normalizationTypeLabel2 = new JLabel();
        scopeLabel2 = new JLabel();
        normControlSpotsLabel = new JLabel();
        percentileLabel2 = new JLabel();
        percentileCombo = new JComboBox();
        smoothingLabel2 = new JLabel();
        // Same requirement as windowLengthField: bindModels casts this field to ValueTextField.
        smoothingField = new ValueTextField();
        smoothingControlCombo = new JComboBox();
        smoothingControlLabel = new JLabel();

        backgroundPanel.setBorder(BorderFactory.createTitledBorder("Background Correction"));

        correctionMethodCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        measureCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        correctionLabel.setText("Correction");

        measureLabel.setText("Measure");

        slidingWindowBox.setText("Sliding Window");
        // An empty border and zero margin strip the checkbox's default padding, so its box lines
        // up with the left edge of the combos in the same column.
        slidingWindowBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        slidingWindowBox.setMargin(new Insets(0, 0, 0, 0));

        subgridBasedBox.setText("Subgrid based");
        subgridBasedBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        subgridBasedBox.setMargin(new Insets(0, 0, 0, 0));

        useControlSignalsBox.setText("Using signals from control spots");
        useControlSignalsBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        useControlSignalsBox.setMargin(new Insets(0, 0, 0, 0));

        windowLengthLabel2.setText("Window length");

        controlSpotsCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout backgroundPanelLayout = new GroupLayout(backgroundPanel);
        backgroundPanel.setLayout(backgroundPanelLayout);
        // The columns are a right-aligned label column and a control column. The two combos sit in
        // a non-resizable parallel group so they share one width, with measureCombo contributing a
        // 131 minimum. The window-length field is fixed at a 46 preferred width, the control-spot
        // combo at 106, and the right gap is at least 39 and absorbs extra width.
        backgroundPanelLayout.setHorizontalGroup(
            backgroundPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(backgroundPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, measureLabel)
                    .add(GroupLayout.TRAILING, correctionLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(subgridBasedBox)
                    .add(backgroundPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(GroupLayout.LEADING, correctionMethodCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, measureCombo, 0, 131, Short.MAX_VALUE))
                    .add(backgroundPanelLayout.createSequentialGroup()
                        .add(slidingWindowBox)
                        .add(43, 43, 43)
                        .add(windowLengthLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(windowLengthField, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE))
                    .add(backgroundPanelLayout.createSequentialGroup()
                        .add(useControlSignalsBox)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(controlSpotsCombo, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(39, Short.MAX_VALUE))
        );
        // Rows run top to bottom as correction, measure, sliding window, subgrid and control
        // signals. The BASELINE groups align each label's text with the text in its combo or
        // field.
        backgroundPanelLayout.setVerticalGroup(
            backgroundPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(backgroundPanelLayout.createSequentialGroup()
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(correctionLabel)
                    .add(correctionMethodCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(measureLabel)
                    .add(measureCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(slidingWindowBox)
                    .add(windowLengthLabel2)
                    .add(windowLengthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(subgridBasedBox)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(backgroundPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(useControlSignalsBox)
                    .add(controlSpotsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(45, Short.MAX_VALUE))
        );

        normalizationPanel.setBorder(BorderFactory.createTitledBorder("Normalization Algorithm"));

        normalizationTypeCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        scopeCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        normControlSpotsCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        takeLogBox.setText("Take Log");
        takeLogBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        takeLogBox.setMargin(new Insets(0, 0, 0, 0));

        normalizationTypeLabel2.setText("Normalization type");

        scopeLabel2.setText("Scope");

        normControlSpotsLabel.setText("Using control spots");

        percentileLabel2.setText("Percentile");

        percentileCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        smoothingLabel2.setText("Smoothing");

        smoothingControlCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        smoothingControlLabel.setText("Using control spots");

        GroupLayout normalizationPanelLayout = new GroupLayout(normalizationPanel);
        normalizationPanel.setLayout(normalizationPanelLayout);
        // The labels sit in a TRAILING group so their right edges meet the combos. The five combos
        // share one width through a non-resizable group, with a 138 minimum coming from
        // percentileCombo. The smoothing field and Take Log box share a separate width group, and
        // a gap of at least 143 pads the right side.
        normalizationPanelLayout.setHorizontalGroup(
            normalizationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(normalizationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(normalizationTypeLabel2)
                    .add(scopeLabel2)
                    .add(normControlSpotsLabel)
                    .add(percentileLabel2)
                    .add(smoothingControlLabel)
                    .add(smoothingLabel2))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(normalizationPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(GroupLayout.LEADING, normControlSpotsCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, smoothingControlCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, percentileCombo, 0, 138, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, scopeCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.LEADING, normalizationTypeCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(normalizationPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(GroupLayout.LEADING, smoothingField)
                        .add(GroupLayout.LEADING, takeLogBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap(143, Short.MAX_VALUE))
        );
        // The vertical order sets the on-screen row order (type, scope, control spots, smoothing
        // control, percentile, smoothing, Take Log), independent of the label order used in the
        // horizontal group.
        normalizationPanelLayout.setVerticalGroup(
            normalizationPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(normalizationPanelLayout.createSequentialGroup()
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(normalizationTypeLabel2)
                    .add(normalizationTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(scopeLabel2)
                    .add(scopeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(normControlSpotsLabel)
                    .add(normControlSpotsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(smoothingControlLabel)
                    .add(smoothingControlCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(percentileLabel2)
                    .add(percentileCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(smoothingLabel2)
                    .add(smoothingField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(takeLogBox)
                .addContainerGap())
        );

        // The outer layout stretches both subpanels to full width. The background panel stays at
        // its preferred height, and the normalization panel takes the remaining height, starting
        // from 225.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, backgroundPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, normalizationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(backgroundPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(normalizationPanel, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
        );
        }

    }
