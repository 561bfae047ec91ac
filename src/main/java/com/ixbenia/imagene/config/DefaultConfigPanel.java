/*
 * Base Swing panel for configuration editors that puts a Default button in column 0, row 1 of a
 * GridBagLayout. Pressing the button resets the shared ImageConfig to a freshly built one, then
 * asks the GUI singleton to refresh the grid and enable preview. Subclasses call initComponents to
 * create the button, and must set config before the button can be pressed.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imaging.config.ConfigMaps;
import com.ixbenia.imagene.action.SettingsAction;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class DefaultConfigPanel extends JPanel {
    protected SettingsAction contentPanel;
    protected ImageConfig config;
    private JButton defaultButton;

    public DefaultConfigPanel(SettingsAction contentPanel) {
        this.contentPanel = contentPanel;
    }

    public void enableEditor() {
        contentPanel.setEnabled(true);
    }

    /**
     * Must run before hideDefaultButton, which otherwise dereferences a null button.
     */
    protected void initComponents() {
        this.setLayout(new GridBagLayout());

        defaultButton = new JButton();
        defaultButton.setText("Default");
        defaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetToDefaults();
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        add(defaultButton, gridBagConstraints);
    }

    private void resetToDefaults() {
        Object oldConfig = null;

        // Round-trip a fresh configuration through its flat parameter map
        Map parameters = ConfigMaps.toFlatMap(new ImageConfig());
        // The map's values are applied to a second fresh instance, so tmpConfig holds the defaults
        // as read back from their flat parameter form.
        ImageConfig tmpConfig = new ImageConfig();
        ConfigMaps.updateParametersFlat(tmpConfig, parameters);

        System.out.println();
        // The shared instance is updated in place rather than reassigned, so every holder of this
        // reference keeps the same object before the grid is refreshed from it.
        config.copyFrom(tmpConfig);
        ImageneGui.getInstance().refreshGridState();
        ImageneGui.getInstance().setPreviewEnabled(true);
    }

    public void hideDefaultButton() {
        defaultButton.setVisible(false);
    }
}
