/*
 * Assembles a configuration editor with seven tabs, each built around the same ImageConfig, above
 * a right-aligned row of Load, Save As and Close buttons. The constructor first calls
 * initComponents to create the tab pane and buttons. It then builds the tab panels and adds them
 * in display order, and finally creates the load and save actions. Button clicks go through
 * private handlers to those actions, or, for Close, hide the owning frame. disableAllPanels
 * switches every tab's controls off through each panel's setEnabledRecursive.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ImageneSettings;
import com.ixbenia.imagene.action.SettingsAction;
import com.ixbenia.imagene.ui.ControlTypesPanel;
import com.ixbenia.imagene.ui.QualityFlaggingPanel;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

public class ConfigPanel extends DefaultConfigPanel {
    private JButton closeButton;
    private JDesktopPane desktopPane;
    private JPanel buttonPanel;
    private JButton loadButton;
    private JButton saveAsButton;
    private JTabbedPane tabbedPane;
    GridFlexibilityPanel spotFindingPanel;
    SegmentationPanel segmentationPanel;
    QualityFlaggingPanel qualityFlagsPanel;
    StatisticsSelectionPanel measurementsPanel;
    ControlTypesPanel controlsPanel = null;
    ResolutionPanel imagePreferencesPanel;
    NormalizationOptionsPanel normalizationPanel;
    Action loadAction;
    Action saveAsAction;
    Frame frame;

    /**
     * frame should be the window holding this panel, because Close hides it.
     */
    public ConfigPanel(Frame parent, ImageConfig config, ImageneSettings settings, ImageGridActions configStore, SettingsAction context) {
        super(context);

        this.frame = parent;
        // Must run before the tabs are added below, since it creates tabbedPane; adding to it
        // earlier would throw a NullPointerException.
        initComponents();

        this.config = config;

        // Every tab panel receives the same config object, so edits made in any tab act on one
        // shared configuration.
        spotFindingPanel = new GridFlexibilityPanel(config);
        segmentationPanel = new SegmentationPanel(config);
        measurementsPanel = new StatisticsSelectionPanel(config);
        qualityFlagsPanel = new QualityFlaggingPanel(config);
        imagePreferencesPanel = new ResolutionPanel(config, settings);
        normalizationPanel = new NormalizationOptionsPanel(config);

        // Tabs appear in the order added, so Controls and Alerts sits between Quality Flags and
        // Measurements even though its panel is built separately.
        tabbedPane.add("Spot Finding", spotFindingPanel);
        tabbedPane.add("Segmentation", segmentationPanel);
        tabbedPane.add("Quality Flags", qualityFlagsPanel);

        controlsPanel = new ControlTypesPanel(frame, config);
        tabbedPane.add("Controls and Alerts", controlsPanel);

        tabbedPane.add("Measurements", measurementsPanel);
        tabbedPane.add("Normalization", normalizationPanel);
        tabbedPane.add("Image Preferences", imagePreferencesPanel);

        // Both actions get the same config and configStore that the tabs work with.
        loadAction = new LoadConfigAction(config, configStore);
        saveAsAction = new SaveAction(config, configStore);
    }

    private static JToggleButton.ToggleButtonModel createToggleButtonModel(final ObservableBoolean checkbox) {
        return new BooleanToggleButtonModel(checkbox);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        tabbedPane = new JTabbedPane();
        buttonPanel = new JPanel();
        loadButton = new JButton();
        saveAsButton = new JButton();
        closeButton = new JButton();
        desktopPane = new JDesktopPane();

        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                onFocusLost(evt);
            }
        });

        // fill BOTH with weights of 1.0 lets the tab pane take all spare width and height when the
        // window is resized.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(tabbedPane, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        loadButton.setText("Load");
        loadButton.setToolTipText("Load the configuration file");
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLoadClicked(evt);
            }
        });

        // The three buttons share row 1 of buttonPanel in columns 0, 1 and 2, giving the order
        // Load, Save As, Close from left to right.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        buttonPanel.add(loadButton, gridBagConstraints);

        saveAsButton.setText("Save As");
        saveAsButton.setToolTipText("Save to the configuration file");
        saveAsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSaveAsClicked(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        buttonPanel.add(saveAsButton, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.setToolTipText("Close this window");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        buttonPanel.add(closeButton, gridBagConstraints);

        // Anchored EAST so the button row sits against the right edge, with 5 pixels above and
        // below and 11 on the right.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 11);
        add(buttonPanel, gridBagConstraints);

        add(desktopPane, new java.awt.GridBagConstraints());

    }

    private void onFocusLost(FocusEvent evt) {
    }

    /**
     * setVisible(false) only hides the frame, so it and this panel can be shown again with their
     * state intact; enableEditor from the superclass runs afterwards.
     */
    private void onCloseClicked(ActionEvent evt) {
        frame.setVisible(false);
        enableEditor();
    }

    /**
     * Only hides the button; its listener stays attached.
     */
    public void hideCloseButton() {
        closeButton.setVisible(false);
    }

    private void onSaveAsClicked(ActionEvent evt) {
        saveAsAction.actionPerformed(evt);
    }

    private void onLoadClicked(ActionEvent evt) {
        loadAction.actionPerformed(evt);
    }

    /**
     * Each panel is null-checked first, so calling this before the constructor has built the
     * panels throws nothing; passing false disables whatever nested controls each panel's own
     * recursion reaches.
     */
    public void disableAllPanels() {

        if (spotFindingPanel != null) {
            spotFindingPanel.setEnabledRecursive(false);
        }
        if (segmentationPanel != null) {
            segmentationPanel.setEnabledRecursive(false);
        }
        if (measurementsPanel != null) {
            measurementsPanel.setEnabledRecursive(false);
        }
        if (qualityFlagsPanel != null) {
            qualityFlagsPanel.setEnabledRecursive(false);
        }
        if (imagePreferencesPanel != null) {
            imagePreferencesPanel.setEnabledRecursive(false);
        }
        if (controlsPanel != null) {
            controlsPanel.setEnabledRecursive(false);
        }
        if (normalizationPanel != null) {
            normalizationPanel.setEnabledRecursive(false);
        }
    }
}
