/*
 * Edits two resolution preferences: a default microns/pixel value bound to the config's model, and
 * a checkbox that writes the prompt flag into the UI settings as soon as it is toggled.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.swing.ValueTextField;
import com.ixbenia.imagene.ImageneSettings;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ResolutionPanel extends EnableablePanel {

    private JTextField resolutionField;

    private ImageConfig config;
    private ImageneSettings settings;
    private JCheckBox promptCheckBox;

    /**
     * Created as a field initializer before the constructor sets settings, but it only reads
     * settings when the box is clicked, by which time it is assigned.
     */
    private Action promptAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            settings.getUiSettings().setPromptImageResolutionMissing(promptCheckBox.isSelected());
        }
    };

    /**
     * settings must be assigned before initComponents, which reads the current prompt flag; the
     * model is attached afterwards because resolutionField only exists once initComponents creates
     * it as a ValueTextField, which is also why the cast holds.
     */
    public ResolutionPanel(ImageConfig config, ImageneSettings settings) {
        this.config = config;
        this.settings = settings;
        initComponents();
        ((ValueTextField) resolutionField).setModel(config.getDefaultResolutionModel());
    }

    private void initComponents() {
        setLayout(new BorderLayout());

        Box verticalBox = Box.createVerticalBox();
        Box horizontalBox = Box.createHorizontalBox();
        JLabel displayIntensityLabel = new JLabel("Default Image Resolution in microns/pixel");
        resolutionField = new ValueTextField();
        // Height stays 20 in all three sizes, while the maximum width of 1000 lets the row's
        // BoxLayout stretch the field horizontally.
        resolutionField.setPreferredSize(new Dimension(100, 20));
        resolutionField.setToolTipText("Enter the default image resolution in microns/pixel to be used if an image does not the it specified in its header");
        resolutionField.setMinimumSize(new Dimension(100, 20));
        resolutionField.setMaximumSize(new Dimension(1000, 20));

        // Glue above and below, and at both ends of the row, keeps the contents centred in the
        // panel.
        verticalBox.add(Box.createVerticalGlue());
        horizontalBox.add(Box.createHorizontalGlue());
        horizontalBox.add(displayIntensityLabel);
        horizontalBox.add(resolutionField);
        horizontalBox.add(Box.createHorizontalGlue());
        verticalBox.add(horizontalBox);

        promptCheckBox = new JCheckBox(promptAction);
        promptCheckBox.setText("Prompt if the specified default resolution is used.");
        // setSelected fires no action event, so setting the initial state does not write it back
        // through promptAction.
        promptCheckBox.setSelected(settings.getUiSettings().isPromptImageResolutionMissing());

        Box box2 = Box.createHorizontalBox();
        box2.add(promptCheckBox);
        verticalBox.add(box2);

        verticalBox.add(Box.createVerticalGlue());

        add(verticalBox, BorderLayout.CENTER);
    }
}
