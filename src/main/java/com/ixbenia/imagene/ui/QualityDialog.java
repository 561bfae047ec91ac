/*
 * Shows and edits the quality-flagging parameters held in an ImageConfig, in a Swing dialog.
 * initComponents builds six titled panels, a saturation row, a donut row and a button row in one
 * GridBagLayout column. The three-argument constructor then replaces each control's model with one
 * obtained from the config, so sliders, text fields, check boxes and the whole-image radio work on
 * the config's models instead of holding copies. Each check box's change listener calls a matching
 * update method that enables or disables the slider and field it governs, and the constructor
 * calls every update method once so the enabled state matches the starting flags. The subgrid
 * radio has no config-backed model and is kept opposite to the whole-image radio by hand in the
 * release, action and defaults handlers.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.ScaledRangeModel;
import com.ixbenia.swing.ValueTextField;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.SettingsKeys;

import java.awt.Dimension;
import java.awt.Font;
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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog whose controls are bound to models taken from a configuration object; nothing here copies
 * values back on close, which only hides and disposes the window.
 */
public class QualityDialog extends JDialog
{
    /**
     * Configuration that supplies every model the controls are bound to, and the target of
     * applyDefaults; the two-argument constructor never assigns it, so there it stays null.
     */
    private ImageConfig settings;
    private Frame parentFrame;
    private boolean modal;

    /**
     * Builds and lays out the controls without binding them to any configuration: sliders keep
     * their default models, no tick-label tables are installed, and every check box keeps the
     * unbound model it was created with. Only main uses this constructor.
     */
    public QualityDialog(Frame frame, boolean modal)
{
    super(frame, modal);
    initComponents();
    pack();
}

    public QualityDialog(Frame frame, ImageConfig settings, boolean modal)
    {
        // The title passed to super here is replaced when initComponents calls setTitle with a
        // different key.
        super(frame, Terms.lookup(SettingsKeys.MEASURE_KEY, "Quality_Measurement_Settings"), modal);
        this.settings = settings;

        this.modal = modal;
        parentFrame = frame;
        // initComponents must run before any line below, because every control field is null until
        // it creates it; pack then sizes the window from the preferred sizes set there.
        initComponents();
        pack();

        // Nine-point font shared by all tick labels, the same font initComponents gives every
        // slider.
        Font lbFont = new Font("Dialog", Font.PLAIN, 9);


        // Tick labels for the two sliders whose config value runs from 0.5 to 1.0; each key is a
        // slider position, not the value. The keys agree with reading the two numbers passed to
        // ScaledRangeModel below as scale and offset: 0.8 × 20000 − 10000 = 6000, the key that
        // carries "0.8".
        Hashtable confidenceLabels = new Hashtable();
        JLabel l_050 = new JLabel("0.5");
        l_050.setFont(lbFont);
        JLabel l_060 = new JLabel("0.6");
        l_060.setFont(lbFont);
        JLabel l_070 = new JLabel("0.7");
        l_070.setFont(lbFont);
        JLabel l_080 = new JLabel("0.8");
        l_080.setFont(lbFont);
        JLabel l_090 = new JLabel("0.9");
        l_090.setFont(lbFont);
        JLabel l_100 = new JLabel("1.0");
        l_100.setFont(lbFont);
        // Insertion order does not matter, since JSlider finds each label by its key.
        confidenceLabels.put(new Integer(0), l_050);
        confidenceLabels.put(new Integer(10000), l_100);
        confidenceLabels.put(new Integer(2000), l_060);
        confidenceLabels.put(new Integer(4000), l_070);
        confidenceLabels.put(new Integer(6000), l_080);
        confidenceLabels.put(new Integer(8000), l_090);

        // Percentage labels keyed 0 to 1000 in steps of 200; with scale 10 and offset 0 a setting
        // of 60 sits at 60 × 10 = 600, the key labelled "60%". Three sliders share this one table.
        Hashtable percentageLabels = new Hashtable();
        l_050 = new JLabel("0%");
        l_050.setFont(lbFont);
        l_060 = new JLabel("20%");
        l_060.setFont(lbFont);
        l_070 = new JLabel("40%");
        l_070.setFont(lbFont);
        l_080 = new JLabel("60%");
        l_080.setFont(lbFont);
        l_090 = new JLabel("80%");
        l_090.setFont(lbFont);
        l_100 = new JLabel("100%");
        l_100.setFont(lbFont);
        percentageLabels.put(new Integer(0), l_050);
        percentageLabels.put(new Integer(200), l_060);
        percentageLabels.put(new Integer(400), l_070);
        percentageLabels.put(new Integer(600), l_080);
        percentageLabels.put(new Integer(800), l_090);
        percentageLabels.put(new Integer(1000), l_100);


        // Descending labels: position 0 reads "1.0" and 1000 reads "0.0", matching the negative
        // scale used below, e.g. 0.4 × −1000 + 1000 = 600, the key labelled "0.4".
        Hashtable rAndSLables = new Hashtable();
        l_050 = new JLabel("1.0");
        l_050.setFont(lbFont);
        l_060 = new JLabel("0.8");
        l_060.setFont(lbFont);
        l_070 = new JLabel("0.6");
        l_070.setFont(lbFont);
        l_080 = new JLabel("0.4");
        l_080.setFont(lbFont);
        l_090 = new JLabel("0.2");
        l_090.setFont(lbFont);
        l_100 = new JLabel("0.0");
        l_100.setFont(lbFont);
        rAndSLables.put(new Integer(0), l_050);
        rAndSLables.put(new Integer(1000), l_100);
        rAndSLables.put(new Integer(200), l_060);
        rAndSLables.put(new Integer(400), l_070);
        rAndSLables.put(new Integer(600), l_080);
        rAndSLables.put(new Integer(800), l_090);

        // A table may serve several sliders: the background slider reuses the 0.5 to 1.0 labels
        // and the offset slider reuses the percentage labels.
        confidenceSlider.setLabelTable(confidenceLabels);
        backgroundSlider.setLabelTable(confidenceLabels);
        ignoredSlider.setLabelTable(percentageLabels);
        openPerimeterSlider.setLabelTable(percentageLabels);
        ratioSlider.setLabelTable(rAndSLables);
        shapeSlider.setLabelTable(rAndSLables);
        offsetSlider.setLabelTable(percentageLabels);

        // Gives the radio pair a starting selection; both radios are set again from the config
        // further down, after the whole-image radio's model has been replaced.
        initRadioButtons();

        // From here on each slider's minimum, maximum and value come from the model it is given,
        // not from the maximum set in initComponents, because JSlider delegates all three to its
        // BoundedRangeModel.
        wholeImageRadio.setModel(createModel(settings.getWholeImageModel()));
        // The confidence and background sliders use the same scale and offset, which is why they
        // also share the 0.5 to 1.0 label table.
        confidenceSlider.setModel(new ScaledRangeModel(settings.getConfidenceModel(),
                20000.0, - 10000.0));
        backgroundSlider.setModel(new ScaledRangeModel(settings.getSignalThresh(),
                20000.0,- 10000.0));
        // Ignored, open-perimeter and offset settings all use scale 10 and offset 0, matching the
        // percentage label table.
        ignoredSlider.setModel(new ScaledRangeModel(settings.getIgnoredThresholdModel(),
                10.0, 0.0));
        openPerimeterSlider.setModel(new ScaledRangeModel(settings.getPerimeterThresholdModel(),
                10.0, 0.0));
        // Read as scale and offset, −1000 and 1000 place higher config values at lower slider
        // positions, which is why this slider and the shape slider use the descending label table.
        ratioSlider.setModel(new ScaledRangeModel(settings.getPerimeterToAreaThresholdModel(),
                -1000.0, 1000.0));
        offsetSlider.setModel(new ScaledRangeModel(settings.getOffsetThresholdModel(),
                10.0, 0.0));
        shapeSlider.setModel(new ScaledRangeModel(settings.getRegularityThresholdModel(),
                -1000.0, 1000.0));

        openPerimeterPanel.setVisible(true);

        // Each text field is given the same config model that the slider beside it wraps, so both
        // controls work on one underlying value.
        confidenceField.setModel(settings.getConfidenceModel());
        signalField.setModel(settings.getSignalThresh());
        ignoredField.setModel(settings.getIgnoredThresholdModel());
        openPerimeterField.setModel(settings.getPerimeterThresholdModel());
        ratioField.setModel(settings.getPerimeterToAreaThresholdModel());
        shapeField.setModel(settings.getRegularityThresholdModel());
        offsetField.setModel(settings.getOffsetThresholdModel());
       // The two radios are not in a ButtonGroup, and the subgrid radio is not bound to the
       // config, so it is set to the inverse of the whole-image flag here and the handlers below
       // keep the pair exclusive.
       subgridRadio.setSelected(! settings.isWholeImageTest());
        wholeImageRadio.setSelected(settings.isWholeImageTest());
        // Each check box gets a BooleanToggleButtonModel around a config flag; the change
        // listeners added in initComponents stay on the box, because AbstractButton.setModel moves
        // its own listener registration to the new model.
        backgroundBox.setModel(createModel(settings.getBackgroundFlagModel()));
        signalBox.setModel(createModel(settings.getSignalFlagModel()));
        ignoredBox.setModel(createModel(settings.getIgnoredFlagModel()));
        openPerimeterBox.setModel(createModel(settings.getOpenPerimeterFlagModel()));
        ratioBox.setModel(createModel(settings.getRatioFlagModel()));
        shapeBox.setModel(createModel(settings.getShapeFlagModel()));
        offsetBox.setModel(createModel(settings.getOffsetFlagModel()));
        saturationBox.setModel(createModel(settings.getSaturationFlagModel()));
        combineBox.setModel(createModel(settings.getCombineFlagModel()));
        donutBox.setModel(createModel(settings.getDonutFlagModel()));

        // Runs each update method once so enabled states match the bound flags, since the change
        // listeners only react to later changes. updateCombineFields goes first because it may
        // clear the signal box, which updateSignalFields then reads.
        updateCombineFields();
        updateOpenPerimeterFields();
        updateSignalFields();
        updateBackgroundFields();
        updateIgnoredFields();
        updateShapeFields();
        updateRatioFields();
        updateOffsetFields();

        // The donut box is bound to its flag above but hidden, so its flag cannot be changed from
        // this dialog; its panel still takes a place in row 7.
        donutBox.setVisible(false);
    }

    /**
     * Wraps a config flag in a toggle-button model so a check box or radio can share state with
     * it; each call makes a new wrapper.
     */
    private static JToggleButton.ToggleButtonModel createModel(ObservableBoolean flagModel) {
         return new BooleanToggleButtonModel(flagModel);
    }

    /** This method is called from within the constructor to
 * initialize the form.
 */
    private void initComponents()
    {
        // Every control field is assigned here except saturationBox, which is created further down
        // together with its label text.
        confidencePanel = new JPanel();
        confidenceSlider = new JSlider();
        backgroundSlider = new JSlider();
        backgroundBox = new JCheckBox();
        signalBox = new JCheckBox();
        wholeImageRadio = new JRadioButton();
        subgridRadio = new JRadioButton();
        confidenceField = new ValueTextField();
        signalField = new ValueTextField();
        combineBox = new JCheckBox();
        ignoredPanel = new JPanel();
        ignoredBox = new JCheckBox();
        ignoredSlider = new JSlider();
        ignoredField = new ValueTextField();
        openPerimeterPanel = new JPanel();
        openPerimeterField = new ValueTextField();
        openPerimeterSlider = new JSlider();
        openPerimeterBox = new JCheckBox();
        defaultButton = new JButton();
        closeButton = new JButton();
        shapePanel = new JPanel();
        shapeField = new ValueTextField();
        shapeSlider = new JSlider();
        shapeBox = new JCheckBox();
        areaPerimeterPanel = new JPanel();
        ratioField = new ValueTextField();
        ratioSlider = new JSlider();
        ratioBox = new JCheckBox();
        offsetPanel = new JPanel();
        offsetBox = new JCheckBox();
        offsetField = new ValueTextField();
        offsetSlider = new JSlider();
        donutPanel = new JPanel();
        donutBox = new JCheckBox();

        // The content pane is one column of rows: confidence (0), ignored pixels (1), open
        // perimeter (2), shape (3), area-to-perimeter (4), offset (5), saturation (6), and the
        // buttons with the donut panel (7).
        getContentPane().setLayout(new GridBagLayout());

        setTitle(Terms.lookup(SettingsKeys.MEASURE_KEY, "Quality_flagging_parameters"));
        // Closing from the window frame runs the same hide-and-dispose as the Close button.
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
            {
                onWindowClosing(evt);
            }
        });

        // Inside this panel, column 0 holds the background and signal boxes (rows 0 and 2), column
        // 1 the two sliders (rows 0 and 2) with their fields beneath (rows 1 and 3), and column 2
        // the radio pair (row 0) and the combine box (row 2).
        confidencePanel.setLayout(new GridBagLayout());

        // All six titled panels share a 620-pixel width; this one is 160 high to hold four rows,
        // the others 80.
        confidencePanel.setPreferredSize(new Dimension(620, 160));
        confidencePanel.setBorder(new TitledBorder("Confidence_level"));
        confidencePanel.setMinimumSize(new Dimension(620, 160));
        confidencePanel.setDoubleBuffered(false);
        confidenceSlider.setPreferredSize(new Dimension(200, 38));
        confidenceSlider.setMinimumSize(new Dimension(36, 38));
        confidenceSlider.setMinorTickSpacing(100);
        confidenceSlider.setPaintLabels(true);
        confidenceSlider.setPaintTicks(true);
        confidenceSlider.setMajorTickSpacing(500);
        confidenceSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_test_threshold"));
        // Only the unbound dialog keeps this maximum; the three-argument constructor swaps in a
        // ScaledRangeModel that brings its own range.
        confidenceSlider.setMaximum(1000);
        confidenceSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        confidenceSlider.setMaximumSize(new Dimension(32767, 38));
        // JSlider re-fires its model's change events, so every value change, whether from dragging
        // or from the bound model, goes through confidenceSliderChanged.
        confidenceSlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                confidenceSliderChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        confidencePanel.add(confidenceSlider, gridBagConstraints1);

        backgroundSlider.setPreferredSize(new Dimension(200, 38));
        backgroundSlider.setMinimumSize(new Dimension(36, 38));
        backgroundSlider.setMinorTickSpacing(100);
        backgroundSlider.setPaintLabels(true);
        backgroundSlider.setPaintTicks(true);
        backgroundSlider.setMajorTickSpacing(500);
        backgroundSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_test_threshold"));
        backgroundSlider.setMaximum(1000);
        backgroundSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        backgroundSlider.setMaximumSize(new Dimension(32767, 38));
        backgroundSlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                backgroundSliderChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        confidencePanel.add(backgroundSlider, gridBagConstraints3);

        backgroundBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_background_contamination"));
        backgroundBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Background"));
        backgroundBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                backgroundBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        confidencePanel.add(backgroundBox, gridBagConstraints5);

        signalBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_high_signal_volatility"));
        signalBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Signal"));
        signalBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                signalBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        confidencePanel.add(signalBox, gridBagConstraints9);

        wholeImageRadio.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_compare_background_level_image"));
        wholeImageRadio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Test_against_whole_image"));
        wholeImageRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
            {
                wholeImageAction(evt);
            }
        });

        wholeImageRadio.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                wholeImageChanged(evt);
            }
        });

        // A mouse release on this radio sets the subgrid radio to the opposite state.
        wholeImageRadio.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent evt)
            {
                onWholeImageReleased(evt);
            }
        });

        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 2;
        gridBagConstraints10.gridy = 0;
        gridBagConstraints10.insets = new Insets(0, 10, 0, 0);
        gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
        confidencePanel.add(wholeImageRadio, gridBagConstraints10);

        subgridRadio.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_compare_background_level_subgrid"));
        subgridRadio.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Test_against_subgrid"));
        subgridRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
            {
                subgridAction(evt);
            }
        });

        subgridRadio.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                subgridChanged(evt);
            }
        });

        subgridRadio.addMouseListener(new MouseAdapter()
            {
                public void mouseReleased(MouseEvent evt)
            {
                onSubgridReleased(evt);
            }
        });

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 2;
        gridBagConstraints11.gridy = 0;
        // Both radios share cell (2, 0); anchoring one to the top-left and the other to the
        // bottom-left, with an 18-pixel top inset on the lower one, stacks them within that single
        // cell.
        gridBagConstraints11.insets = new Insets(18, 10, 0, 0);
        gridBagConstraints11.anchor = GridBagConstraints.SOUTHWEST;
        confidencePanel.add(subgridRadio, gridBagConstraints11);

        confidenceField.setPreferredSize(new Dimension(75, 20));
        confidenceField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_test_threshold"));
        confidenceField.setText("jTextField1");
        confidenceField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.anchor = GridBagConstraints.NORTH;
        confidencePanel.add(confidenceField, gridBagConstraints13);

        signalField.setPreferredSize(new Dimension(75, 20));
        signalField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_test_threshold"));
        signalField.setText("jTextField2");
        signalField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 1;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.anchor = GridBagConstraints.NORTH;
        confidencePanel.add(signalField, gridBagConstraints15);

        combineBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_combine_two_tests_and_threshold"));
        combineBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Combine_signal_test_with_background_test"));
        combineBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                combineBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 2;
        gridBagConstraints17.gridy = 2;
        gridBagConstraints17.insets = new Insets(0, 10, 0, 0);
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        confidencePanel.add(combineBox, gridBagConstraints17);

        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 0;
        gridBagConstraints18.gridy = 0;
        gridBagConstraints18.fill = GridBagConstraints.BOTH;
        getContentPane().add(confidencePanel, gridBagConstraints18);

        ignoredPanel.setLayout(new GridBagLayout());

        ignoredPanel.setPreferredSize(new Dimension(620, 80));
        ignoredPanel.setBorder(new TitledBorder(Terms.lookup(SettingsKeys.MEASURE_KEY, "Ignored_pixels_percentage")));
        ignoredPanel.setMinimumSize(new Dimension(620, 80));
        // Each single-slider panel fixes its check box at 175 by 24, so with equal slider and
        // field sizes the slider begins at the same offset in every panel.
        ignoredBox.setPreferredSize(new Dimension(175, 24));
        ignoredBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_significant_ignored_contamination_area"));
        ignoredBox.setMaximumSize(new Dimension(175, 24));
        ignoredBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Ignored_percentage"));
        ignoredBox.setMinimumSize(new Dimension(175, 24));
        ignoredBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                ignoredBoxChanged(evt);
            }
        });

        // With default relative constraints the box and then the slider take columns 0 and 1 of
        // row 0; the field is placed explicitly at column 2.
        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.anchor = GridBagConstraints.WEST;
        ignoredPanel.add(ignoredBox, gridBagConstraints20);

        ignoredSlider.setPreferredSize(new Dimension(300, 38));
        ignoredSlider.setMinimumSize(new Dimension(300, 38));
        ignoredSlider.setMinorTickSpacing(10);
        ignoredSlider.setPaintLabels(true);
        ignoredSlider.setPaintTicks(true);
        ignoredSlider.setMajorTickSpacing(100);
        ignoredSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_allowed_percentage"));
        ignoredSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        ignoredSlider.setMaximumSize(new Dimension(32767, 38));
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.anchor = GridBagConstraints.WEST;
        ignoredPanel.add(ignoredSlider, gridBagConstraints22);

        ignoredField.setPreferredSize(new Dimension(75, 20));
        ignoredField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_allowed_percentage"));
        ignoredField.setText("jTextField3");
        ignoredField.setHorizontalAlignment(SwingConstants.LEFT);
        ignoredField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 2;
        gridBagConstraints24.gridy = 0;
        gridBagConstraints24.anchor = GridBagConstraints.EAST;
        ignoredPanel.add(ignoredField, gridBagConstraints24);

        GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
        gridBagConstraints25.gridx = 0;
        gridBagConstraints25.gridy = 1;
        gridBagConstraints25.fill = GridBagConstraints.BOTH;
        getContentPane().add(ignoredPanel, gridBagConstraints25);

        openPerimeterPanel.setLayout(new GridBagLayout());

        openPerimeterPanel.setPreferredSize(new Dimension(620, 80));
        openPerimeterPanel.setBorder(new TitledBorder(Terms.lookup(SettingsKeys.MEASURE_KEY, "Open_perimeter_percentage")));
        openPerimeterPanel.setMinimumSize(new Dimension(620, 80));
        openPerimeterField.setPreferredSize(new Dimension(75, 20));
        openPerimeterField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_the_allowed_percentage_of_open_part"));
        openPerimeterField.setText("jTextField4");
        openPerimeterField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 2;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.anchor = GridBagConstraints.EAST;
        openPerimeterPanel.add(openPerimeterField, gridBagConstraints27);

        openPerimeterSlider.setPreferredSize(new Dimension(300, 38));
        openPerimeterSlider.setMinimumSize(new Dimension(300, 38));
        openPerimeterSlider.setMinorTickSpacing(10);
        openPerimeterSlider.setPaintLabels(true);
        openPerimeterSlider.setPaintTicks(true);
        openPerimeterSlider.setMajorTickSpacing(100);
        openPerimeterSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set the allowed percentage of \"open\" part of the signal perimeter"));
        openPerimeterSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        openPerimeterSlider.setMaximumSize(new Dimension(32767, 38));
        GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
        gridBagConstraints29.gridx = 1;
        gridBagConstraints29.gridy = 0;
        gridBagConstraints29.anchor = GridBagConstraints.WEST;
        openPerimeterPanel.add(openPerimeterSlider, gridBagConstraints29);

        openPerimeterBox.setPreferredSize(new Dimension(175, 24));
        openPerimeterBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_signal_perimeter"));
        openPerimeterBox.setMaximumSize(new Dimension(175, 24));
        openPerimeterBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Open_perimeter_percentage"));
        openPerimeterBox.setMinimumSize(new Dimension(175, 24));
        openPerimeterBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                openPerimeterBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 0;
        gridBagConstraints31.anchor = GridBagConstraints.WEST;
        openPerimeterPanel.add(openPerimeterBox, gridBagConstraints31);

        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 2;
        gridBagConstraints32.fill = GridBagConstraints.BOTH;
        getContentPane().add(openPerimeterPanel, gridBagConstraints32);

        defaultButton.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set default parameters"));
        defaultButton.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Default"));
        defaultButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
            {
                restoreDefaults(evt);
            }
        });

        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 0;
        gridBagConstraints34.gridy = 7;
        // Default, Close and the donut panel all share cell (0, 7); centred in that cell, the
        // 100-pixel right inset on Default and the 100-pixel left inset on Close push the two
        // buttons apart to the left and right.
        gridBagConstraints34.insets = new Insets(10, 0, 0, 100);
        getContentPane().add(defaultButton, gridBagConstraints34);

        closeButton.setToolTipText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Close_this_dialog"));
        closeButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Close"));
        closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
            {
                closeDialog(evt);
            }
        });

        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridx = 0;
        gridBagConstraints37.gridy = 7;
        gridBagConstraints37.insets = new Insets(10, 100, 0, 0);
        getContentPane().add(closeButton, gridBagConstraints37);

        shapePanel.setLayout(new GridBagLayout());

        shapePanel.setPreferredSize(new Dimension(620, 80));
        shapePanel.setBorder(new TitledBorder(new EtchedBorder(), Terms.lookup(SettingsKeys.MEASURE_KEY, "Shape_regularity")));
        shapePanel.setMinimumSize(new Dimension(620, 80));
        shapeField.setPreferredSize(new Dimension(75, 20));
        shapeField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_threshold_for_shape_regularity"));
        shapeField.setText("jTextField5");
        shapeField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
        gridBagConstraints39.gridx = 2;
        gridBagConstraints39.gridy = 0;
        gridBagConstraints39.anchor = GridBagConstraints.EAST;
        shapePanel.add(shapeField, gridBagConstraints39);

        shapeSlider.setPreferredSize(new Dimension(300, 38));
        shapeSlider.setMinimumSize(new Dimension(300, 38));
        shapeSlider.setMinorTickSpacing(10);
        shapeSlider.setPaintLabels(true);
        shapeSlider.setPaintTicks(true);
        shapeSlider.setMajorTickSpacing(100);
        shapeSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_threshold_for_shape_regularity"));
        shapeSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        shapeSlider.setMaximumSize(new Dimension(32767, 38));
        GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
        gridBagConstraints41.gridx = 1;
        gridBagConstraints41.gridy = 0;
        gridBagConstraints41.anchor = GridBagConstraints.WEST;
        shapePanel.add(shapeSlider, gridBagConstraints41);

        shapeBox.setPreferredSize(new Dimension(175, 24));
        shapeBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_low_shape_circularity"));
        shapeBox.setMaximumSize(new Dimension(175, 24));
        shapeBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Shape_regularity"));
        shapeBox.setMinimumSize(new Dimension(175, 24));
        shapeBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                shapeBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
        gridBagConstraints43.gridx = 0;
        gridBagConstraints43.gridy = 0;
        shapePanel.add(shapeBox, gridBagConstraints43);

        GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
        gridBagConstraints44.gridx = 0;
        gridBagConstraints44.gridy = 3;
        gridBagConstraints44.fill = GridBagConstraints.BOTH;
        getContentPane().add(shapePanel, gridBagConstraints44);

        areaPerimeterPanel.setLayout(new GridBagLayout());

        areaPerimeterPanel.setPreferredSize(new Dimension(620, 80));
        areaPerimeterPanel.setBorder(new TitledBorder(new EtchedBorder(), "Area-To-Perimeter"));
        areaPerimeterPanel.setMinimumSize(new Dimension(620, 80));
        ratioField.setPreferredSize(new Dimension(75, 20));
        ratioField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_threshold_for_the_ratio"));
        ratioField.setText("jTextField6");
        ratioField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
        gridBagConstraints46.gridx = 2;
        gridBagConstraints46.gridy = 0;
        areaPerimeterPanel.add(ratioField, gridBagConstraints46);

        ratioSlider.setPreferredSize(new Dimension(300, 38));
        ratioSlider.setMinimumSize(new Dimension(300, 38));
        ratioSlider.setMinorTickSpacing(10);
        ratioSlider.setPaintLabels(true);
        ratioSlider.setPaintTicks(true);
        ratioSlider.setMajorTickSpacing(100);
        ratioSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_threshold_for_the_ratio"));
        ratioSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        ratioSlider.setMaximumSize(new Dimension(32767, 38));
        GridBagConstraints gridBagConstraints48 = new GridBagConstraints();
        gridBagConstraints48.gridx = 1;
        gridBagConstraints48.gridy = 0;
        areaPerimeterPanel.add(ratioSlider, gridBagConstraints48);

        ratioBox.setPreferredSize(new Dimension(175, 24));
        ratioBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_low_ratio"));
        ratioBox.setMaximumSize(new Dimension(175, 24));
        ratioBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Area-to-Perimeter_ratio"));
        ratioBox.setMinimumSize(new Dimension(175, 24));
        ratioBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                ratioBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
        gridBagConstraints50.gridx = 0;
        gridBagConstraints50.gridy = 0;
        areaPerimeterPanel.add(ratioBox, gridBagConstraints50);

        GridBagConstraints gridBagConstraints51 = new GridBagConstraints();
        gridBagConstraints51.gridx = 0;
        gridBagConstraints51.gridy = 4;
        gridBagConstraints51.fill = GridBagConstraints.BOTH;
        getContentPane().add(areaPerimeterPanel, gridBagConstraints51);

        offsetPanel.setLayout(new GridBagLayout());

        offsetPanel.setPreferredSize(new Dimension(620, 80));
        offsetPanel.setBorder(new TitledBorder(new EtchedBorder(), "Offset (in % of expected inter-spot distance)"));
        offsetPanel.setMinimumSize(new Dimension(620, 80));
        offsetBox.setPreferredSize(new Dimension(175, 24));
        offsetBox.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Check_flag_for_significant_offset"));
        offsetBox.setMaximumSize(new Dimension(175, 24));
        offsetBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Offset"));
        offsetBox.setMinimumSize(new Dimension(175, 24));
        offsetBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
            {
                offsetBoxChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints53 = new GridBagConstraints();
        gridBagConstraints53.gridx = 0;
        gridBagConstraints53.gridy = 0;
        offsetPanel.add(offsetBox, gridBagConstraints53);

        offsetField.setPreferredSize(new Dimension(75, 20));
        offsetField.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_acceptable_offset"));
        offsetField.setText("jTextField7");
        offsetField.setMinimumSize(new Dimension(75, 20));
        GridBagConstraints gridBagConstraints55 = new GridBagConstraints();
        gridBagConstraints55.gridx = 2;
        gridBagConstraints55.gridy = 0;
        offsetPanel.add(offsetField, gridBagConstraints55);

        offsetSlider.setPreferredSize(new Dimension(300, 38));
        offsetSlider.setMinimumSize(new Dimension(300, 38));
        offsetSlider.setMinorTickSpacing(10);
        offsetSlider.setPaintLabels(true);
        offsetSlider.setPaintTicks(true);
        offsetSlider.setMajorTickSpacing(100);
        offsetSlider.setToolTipText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Set_acceptable_offset"));
        offsetSlider.setFont(new Font("Dialog", Font.PLAIN, 9));
        offsetSlider.setMaximumSize(new Dimension(32767, 38));
        GridBagConstraints gridBagConstraints57 = new GridBagConstraints();
        gridBagConstraints57.gridx = 1;
        gridBagConstraints57.gridy = 0;
        offsetPanel.add(offsetSlider, gridBagConstraints57);

        GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
        gridBagConstraints58.gridx = 0;
        gridBagConstraints58.gridy = 5;
        gridBagConstraints58.fill = GridBagConstraints.BOTH;
        getContentPane().add(offsetPanel, gridBagConstraints58);

        GridBagConstraints gridBagConstraints59 = new GridBagConstraints();
        gridBagConstraints59.gridx = 0;
        gridBagConstraints59.gridy = 6;
        // These insets are set on the constraint's own Insets object, which each new
        // GridBagConstraints creates, so no other constraint is affected.
        gridBagConstraints59.insets.left = 30;
        gridBagConstraints59.insets.top = 10;
        gridBagConstraints59.fill = GridBagConstraints.BOTH;
        gridBagConstraints59.anchor = GridBagConstraints.WEST;
        // Created here with its label; it has no change listener and gates no slider or field.
        saturationBox = new JCheckBox(Terms.lookup(SettingsKeys.MEASURE_KEY, "Saturation"));
        getContentPane().add(saturationBox, gridBagConstraints59);

        donutBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Do_not_flag_for_donut_shape"));
        donutBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDonutAction(evt);
            }
        });
        donutPanel.add(donutBox);

        GridBagConstraints gridBagConstraints60 = new GridBagConstraints();
        gridBagConstraints60.gridx = 0;
        gridBagConstraints60.gridy = 7;
        gridBagConstraints60.anchor = java.awt.GridBagConstraints.WEST;
        getContentPane().add(donutPanel, gridBagConstraints60);
    }

private void onDonutAction(ActionEvent evt) {
}

    // keeps the slider one step below its maximum
    private void backgroundSliderChanged(ChangeEvent evt) {
        // With the initial maximum of 1000, a value of 1000 is set back to 999; setValue fires
        // this listener again, but 999 no longer equals the maximum, so it stops after one step.
        if (this.backgroundSlider.getValue() == this.backgroundSlider.getMaximum()) {
            this.backgroundSlider.setValue(this.backgroundSlider.getMaximum() - 1);
        }
    }

        // keeps the slider one step below its maximum
        private void confidenceSliderChanged(ChangeEvent evt) {
            // The step back is one slider unit, whatever config value that unit stands for under
            // the ScaledRangeModel installed by the constructor.
            if (this.confidenceSlider.getValue() == this.confidenceSlider.getMaximum()) {
                this.confidenceSlider.setValue(this.confidenceSlider.getMaximum() - 1);
            }
        }

    /**
     * Button change events also fire for armed, pressed and rollover changes during a click, so
     * this may run several times per toggle; the update only reads isSelected, so repeats give the
     * same result.
     */
    private void offsetBoxChanged(ChangeEvent evt) {
        updateOffsetFields();
    }

    /**
     * Slider and field follow the offset box: unchecked greys both out, and nothing here changes
     * the threshold value itself.
     */
    private void updateOffsetFields() {
        offsetSlider.setEnabled(offsetBox.isSelected());
        offsetField.setEnabled(offsetBox.isSelected());
    }

        private void ratioBoxChanged(ChangeEvent evt) {
            updateRatioFields();
        }

    /**
     * Ratio slider and field are usable only while the ratio box is checked; the constructor also
     * calls this once to match the starting flag.
     */
    private void updateRatioFields() {
        ratioSlider.setEnabled(ratioBox.isSelected());
        ratioField.setEnabled(ratioBox.isSelected());
    }

        private void shapeBoxChanged(ChangeEvent evt) {
            updateShapeFields();
        }

    /**
     * Same pattern for the shape-regularity slider and field, driven by the shape box.
     */
    private void updateShapeFields() {
        shapeSlider.setEnabled(shapeBox.isSelected());
        shapeField.setEnabled(shapeBox.isSelected());
    }

    /**
     * Keeps the pair exclusive by hand, as the radios share no ButtonGroup; updateUI then
     * reinstalls the panel's look-and-feel delegate.
     */
    private void onSubgridReleased(MouseEvent evt) {
        wholeImageRadio.setSelected(! subgridRadio.isSelected());
        confidencePanel.updateUI();
    }

        /**
         * Same sync in the other direction; here the panel refresh comes before the subgrid radio
         * is changed.
         */
        private void onWholeImageReleased(MouseEvent evt) {
            confidencePanel.updateUI();
            subgridRadio.setSelected(! wholeImageRadio.isSelected());

        }

    /**
     * Needs settings to be set, so it only works after the three-argument constructor.
     */
    private void restoreDefaults(ActionEvent evt) {
        settings.applyDefaults();
        confidencePanel.updateUI();
        // The subgrid radio does not read from the config, so after the defaults are applied it is
        // set again from the whole-image radio, whose model is bound.
        subgridRadio.setSelected(! wholeImageRadio.isSelected());

    }

        /**
         * Hides the window and then releases its resources; no values are copied anywhere, since
         * the bound controls already work on the config's models.
         */
        private void closeDialog(ActionEvent evt) {
            setVisible(false);
            dispose();
        }

        // a combined test replaces the separate signal test
        private void combineBoxChanged(ChangeEvent evt) {
            // Clearing the signal box fires its own change listener, which reruns
            // updateSignalFields, so the background slider and signal field are disabled as well.
            if (combineBox.isSelected()) {
                signalBox.setSelected(false);
            }
            signalBox.setEnabled(! combineBox.isSelected());
        }

    /**
     * Same logic as combineBoxChanged, for the constructor's first pass. When combine is later
     * cleared the signal box is enabled again but stays unchecked.
     */
    private void updateCombineFields() {
        if (combineBox.isSelected()) {
            signalBox.setSelected(false);
        }
        signalBox.setEnabled(! combineBox.isSelected());
    }

    private void openPerimeterBoxChanged(ChangeEvent evt) {
        updateOpenPerimeterFields();
    }

    /**
     * Open-perimeter slider and field are enabled only while their box is checked.
     */
    private void updateOpenPerimeterFields() {
        openPerimeterSlider.setEnabled(openPerimeterBox.isSelected());
        openPerimeterField.setEnabled(openPerimeterBox.isSelected());
    }

        private void ignoredBoxChanged(ChangeEvent evt) {
            updateIgnoredFields();
        }

    /**
     * Ignored-pixel slider and field are enabled only while their box is checked.
     */
    private void updateIgnoredFields() {
        ignoredSlider.setEnabled(ignoredBox.isSelected());
        ignoredField.setEnabled(ignoredBox.isSelected());
    }

        private void signalBoxChanged(ChangeEvent evt) {
            updateSignalFields();
        }

    /**
     * Both conditions must hold: signal on with combine off enables these two controls, and any
     * other pair disables them. The signal box gates backgroundSlider and signalField, not the
     * confidence controls.
     */
    private void updateSignalFields() {
        backgroundSlider.setEnabled(signalBox.isSelected() && ! combineBox.isSelected());
        signalField.setEnabled(signalBox.isSelected() && ! combineBox.isSelected());
    }

        private void backgroundBoxChanged(ChangeEvent evt) {
            updateBackgroundFields();
        }

    /**
     * The background box gates the confidence slider and field and both radios, so the whole-image
     * or subgrid choice can be edited only while this flag is on.
     */
    private void updateBackgroundFields() {
        confidenceSlider.setEnabled(backgroundBox.isSelected());
        confidenceField.setEnabled(backgroundBox.isSelected());
        wholeImageRadio.setEnabled(backgroundBox.isSelected());
        subgridRadio.setEnabled(backgroundBox.isSelected());
    }

    /**
     * Exactly one of the pair is selected at start, before the config is read.
     */
    private void initRadioButtons() {
        wholeImageRadio.setSelected(true);
        subgridRadio.setSelected(false);
    }

    private void subgridChanged(ChangeEvent evt) {

    }

        private void wholeImageChanged(ChangeEvent evt) {
        }

        /**
         * Selecting the subgrid radio by click or keyboard reaches here through its action, and
         * mirrors the choice onto the whole-image radio.
         */
        private void subgridAction(ActionEvent evt) {
            wholeImageRadio.setSelected(! subgridRadio.isSelected());
        }

        private void wholeImageAction(ActionEvent evt) {
        }

        /**
         * Window-close path; it does the same as closeDialog.
         */
        private void onWindowClosing(WindowEvent evt) {

            setVisible(false);
            dispose();
        }

    /**
     * Control fields, all null until initComponents runs, which is why each constructor calls it
     * before anything else.
     */
    private ValueTextField confidenceField;
    private JSlider backgroundSlider;
    private JCheckBox backgroundBox;
    /**
     * Its check state drives backgroundSlider and signalField through updateSignalFields, while
     * backgroundBox drives confidenceSlider, confidenceField and the radio pair.
     */
    private JCheckBox signalBox;
    private JRadioButton wholeImageRadio;
    private JRadioButton subgridRadio;
    private JSlider confidenceSlider;
    private JCheckBox combineBox;
    private ValueTextField signalField;
    private JPanel ignoredPanel;
    private JCheckBox ignoredBox;
    private JSlider ignoredSlider;
    private ValueTextField ignoredField;
    private JPanel openPerimeterPanel;
    private ValueTextField openPerimeterField;
    private JSlider openPerimeterSlider;
    private JCheckBox openPerimeterBox;
    private JButton defaultButton;
    private JButton closeButton;
    private JPanel shapePanel;
    private ValueTextField shapeField;
    private JSlider shapeSlider;
    private JCheckBox shapeBox;
    private JPanel areaPerimeterPanel;
    private JSlider ratioSlider;
    private ValueTextField ratioField;
    private JCheckBox ratioBox;
    private JPanel offsetPanel;
    private JCheckBox offsetBox;
    private ValueTextField offsetField;
    private JSlider offsetSlider;
    private JPanel confidencePanel;
    private JPanel donutPanel;
    private JCheckBox donutBox;
    private JCheckBox saturationBox;

/**
 * Opens the unbound dialog on an empty JFrame that is never shown, to view the layout; the dialog
 * is modal, so show blocks until it is hidden.
 */
public static void main(String[] args)
{
     JFrame j_Frame = new JFrame();
     QualityDialog demo = new QualityDialog(j_Frame, true);
     demo.show();
}

}
