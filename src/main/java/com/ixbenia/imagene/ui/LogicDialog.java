/*
 * A modal dialog that lets the user choose, for each of three spot flags (empty, poor and
 * negative), whether a spot is flagged only when all channels are flagged or when at least one
 * channel is. Each row has an "all flagged" radio whose button model is built from an
 * ObservableBoolean taken from the shared ImageConfig, and an "at least one" radio that is kept as
 * its opposite by hand. The radios share no ButtonGroup, so the mouse handlers keep each pair
 * opposite. A click on "at least one" inverts the stored flag and repaints its partner. A click on
 * "all flagged" flips the partner's selection. Settings change as the user clicks, so OK and
 * window closing only hide and dispose the dialog.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class LogicDialog
    extends JDialog
{
    /**
     * Shared configuration that the radios read and write directly; the dialog keeps no copy to
     * restore on close.
     */
    ImageConfig settings = null;

    /**
     * Row labels in column 0, one for each flag, in grid rows 1 to 3.
     */
    private JLabel   emptyFlagLabel;
    private JLabel   poorFlagLabel;
    private JLabel   negativeFlagLabel;
    /**
     * Column 1 holds the "all flagged" radios and column 2 the "at least one" radios; each pair in
     * a row encodes one boolean and its inverse.
     */
    private JRadioButton allFlaggedRadio;
    private JRadioButton atLeastOneRadio;
    private JRadioButton allFlaggedRow2Radio;
    private JRadioButton atLeastOneRow2Radio;
    private JRadioButton allFlaggedRow3Radio;
    private JRadioButton atLeastOneRow3Radio;
    /**
     * Placed with default constraints and hidden in the constructor, so they take no room in the
     * grid.
     */
    private JSeparator separatorOne;
    private JSeparator separatorTwo;
    private JSeparator separatorThree;
    private JButton okButton;
    private JLabel  channelsLabel;

    /**
     * Callers show the dialog with setVisible(true); since it is modal, that call blocks until OK
     * or closing hides it.
     */
    public LogicDialog(Frame parentFrame, ImageConfig settings)
    {
        super(parentFrame, true);
        setLocation(100, 100);
        this.settings = settings;
        // Must run before the models are set below, because the radio fields are created there.
        initComponents();
        // Each "all flagged" radio shows and stores its flag through a model wrapping the config's
        // observable value, so it needs no listener of its own to stay in sync.
        allFlaggedRadio.setModel(createModel(settings.getEmptyAndModel()));
        allFlaggedRow2Radio.setModel(createModel(settings.getPoorAnd()));
        allFlaggedRow3Radio.setModel(createModel(settings.getNegativeAndModel()));

        // The "at least one" radios keep their default models, so their first state is set by hand
        // to the inverse. For example, isEmptyAnd() true leaves "all flagged" selected and this
        // radio cleared.
        atLeastOneRadio.setSelected(!settings.isEmptyAnd());
        atLeastOneRow2Radio.setSelected(!settings.isPoorAnd());
        atLeastOneRow3Radio.setSelected(!settings.isNegativeAnd());

        // Hidden components get no space in a GridBagLayout, so the grid is packed without them.
        separatorOne.setVisible(false);
        separatorTwo.setVisible(false);
        separatorThree.setVisible(false);
        pack();
    }

    /**
     * Wraps the observable flag in a toggle-button model so the radio's selected state follows
     * that flag.
     */
    private BooleanToggleButtonModel createModel(ObservableBoolean observableBoolean)
    {
        return new BooleanToggleButtonModel(observableBoolean);
    }

    /**
     * Builds a four-row grid: a header spanning columns 1 and 2 in row 0, one row per flag in rows
     * 1 to 3, and the OK button across all three columns in row 4.
     */
    private void initComponents()
    {
        emptyFlagLabel = new JLabel();
        poorFlagLabel = new JLabel();
        negativeFlagLabel = new JLabel();
        allFlaggedRadio = new JRadioButton();
        atLeastOneRadio = new JRadioButton();
        allFlaggedRow2Radio = new JRadioButton();
        atLeastOneRow2Radio = new JRadioButton();
        allFlaggedRow3Radio = new JRadioButton();
        atLeastOneRow3Radio = new JRadioButton();
        separatorOne = new JSeparator();
        separatorTwo = new JSeparator();
        separatorThree = new JSeparator();
        okButton = new JButton();
        channelsLabel = new JLabel();

        getContentPane().setLayout(new GridBagLayout());

        // Routes the close box through the same hide-and-dispose path as OK.
        addWindowListener(new WindowAdapter()
        {
            @Override public void windowClosing(WindowEvent evt)
            {
                onWindowClosing(evt);
            }
        });

        emptyFlagLabel.setForeground(new Color(0, 0, 153));
        emptyFlagLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Empty_Flag"));
        // Only the first row gets a top inset of 5, which spaces it from the header above.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        getContentPane().add(emptyFlagLabel, gridBagConstraints);

        poorFlagLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Poor_Flag"));
        poorFlagLabel.setForeground(new Color(0, 0, 153));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 10, 0, 0);
        getContentPane().add(poorFlagLabel, gridBagConstraints1);

        negativeFlagLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Negative_Flag"));
        negativeFlagLabel.setForeground(new Color(0, 0, 153));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.insets = new Insets(0, 10, 0, 20);
        getContentPane().add(negativeFlagLabel, gridBagConstraints2);

        allFlaggedRadio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "All_flagged"));
        // Listens for mouse release rather than an action, so only mouse clicks run the pairing
        // logic. Keyboard activation toggles this radio without updating its partner.
        allFlaggedRadio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAllFlaggedClicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.insets = new Insets(5, 0, 0, 5);
        getContentPane().add(allFlaggedRadio, gridBagConstraints3);

        atLeastOneRadio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "At_least_one_flagged"));
        // This radio is not bound to the config, so its handler writes the inverted flag to the
        // settings itself.
        atLeastOneRadio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAtLeastOneClicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 2;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.insets = new Insets(5, 0, 0, 10);
        getContentPane().add(atLeastOneRadio, gridBagConstraints4);

        allFlaggedRow2Radio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "All flagged"));
        allFlaggedRow2Radio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAllFlaggedRow2Clicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.insets = new Insets(0, 0, 0, 5);
        getContentPane().add(allFlaggedRow2Radio, gridBagConstraints5);

        atLeastOneRow2Radio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "At_least_one_flagged"));
        atLeastOneRow2Radio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAtLeastOneRow2Clicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.insets = new Insets(0, 0, 0, 10);
        getContentPane().add(atLeastOneRow2Radio, gridBagConstraints6);

        allFlaggedRow3Radio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "All_flagged"));
        allFlaggedRow3Radio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAllFlaggedRow3Clicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.insets = new Insets(0, 0, 0, 5);
        getContentPane().add(allFlaggedRow3Radio, gridBagConstraints7);

        atLeastOneRow3Radio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "At_least_one_flagged"));
        atLeastOneRow3Radio.addMouseListener(new MouseAdapter()
        {
            @Override public void mouseReleased(MouseEvent evt)
            {
                onAtLeastOneRow3Clicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 2;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.insets = new Insets(0, 0, 0, 10);
        getContentPane().add(atLeastOneRow3Radio, gridBagConstraints8);

        // These constraints set no grid position, so the separators are placed relatively.
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.insets = new Insets(5, 0, 0, 0);
        getContentPane().add(separatorOne, gridBagConstraints9);

        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.insets = new Insets(5, 0, 0, 0);
        getContentPane().add(separatorTwo, gridBagConstraints10);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.insets = new Insets(5, 0, 0, 0);
        getContentPane().add(separatorThree, gridBagConstraints11);

        // The OK text is looked up under the base key, while every other text uses the measure
        // key.
        okButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "OK"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                okPressed(evt);
            }
        });

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 4;
        // Spans all three columns so the button sits centred under both radio columns.
        gridBagConstraints12.gridwidth = 3;
        gridBagConstraints12.insets = new Insets(22, 0, 10, 0);
        getContentPane().add(okButton, gridBagConstraints12);

        channelsLabel.setForeground(new Color(0, 0, 153));
        channelsLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag_the_spot_if_channels"));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 0;
        // Spans only the two radio columns, which places the header above the choices and not
        // above the row labels.
        gridBagConstraints13.gridwidth = 2;
        gridBagConstraints13.insets = new Insets(5, 0, 5, 0);
        getContentPane().add(channelsLabel, gridBagConstraints13);
    }

    /**
     * Nothing is committed here, since each click has already updated the settings.
     */
    private void okPressed(ActionEvent evt)
    {
        setVisible(false);
        dispose();
    }

    /**
     * Inverts the stored negative flag rather than reading this radio's own state. Repeated clicks
     * therefore alternate the flag true, false, true.
     */
    private void onAtLeastOneRow3Clicked(MouseEvent evt)
    {
        boolean value = settings.isNegativeAnd();
        settings.setNegativeAnd(!value);
        // Reinstalls the partner's look-and-feel delegate, which repaints it from its
        // config-backed model so it shows the new flag.
        allFlaggedRow3Radio.updateUI();
    }

    /**
     * Sets the partner to the inverse of its current selection and leaves the config change to
     * this radio's bound model. For example, clicking a selected "all flagged" clears it, and the
     * partner goes from cleared to selected.
     */
    private void onAllFlaggedRow3Clicked(MouseEvent evt)
    {
        boolean newState = !atLeastOneRow3Radio.isSelected();
        atLeastOneRow3Radio.setSelected(newState);
    }

    /**
     * Same pattern as the negative row, applied to the poor flag.
     */
    private void onAtLeastOneRow2Clicked(MouseEvent evt)
    {
        boolean value = settings.isPoorAnd();
        settings.setPoorAnd(!value);
        allFlaggedRow2Radio.updateUI();
    }

    /**
     * Keeps the poor row's two radios opposite after the bound radio toggles.
     */
    private void onAllFlaggedRow2Clicked(MouseEvent evt)
    {
        boolean newState = !atLeastOneRow2Radio.isSelected();
        atLeastOneRow2Radio.setSelected(newState);
    }

    /**
     * Same pattern for the empty flag, repainting the first-row "all flagged" radio afterwards.
     */
    private void onAtLeastOneClicked(MouseEvent evt)
    {
        boolean value = settings.isEmptyAnd();
        settings.setEmptyAnd(!value);
        allFlaggedRadio.updateUI();
    }

    /**
     * Keeps the empty row's two radios opposite after the bound radio toggles.
     */
    private void onAllFlaggedClicked(MouseEvent evt)
    {
        boolean newState = !atLeastOneRadio.isSelected();
        atLeastOneRadio.setSelected(newState);
    }

    /**
     * Does the same as OK, so closing the window keeps every change already made.
     */
    private void onWindowClosing(WindowEvent evt)
    {
        setVisible(false);
        dispose();
    }
}
