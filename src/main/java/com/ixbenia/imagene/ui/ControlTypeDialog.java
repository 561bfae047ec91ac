/*
 * Lets the user edit the thresholds of a ControlType in a Swing dialog, or define a new one. The
 * constructor builds the widgets, sizes the window, then fills the fields from the given type, or
 * with blanks when it is null. Each min/max value is shown twice, as a text field and as a 0..1000
 * slider holding ten times the value, and listeners copy changes from one to the other. The
 * highlight checkbox shows or hides a colour button whose background holds the chosen colour. OK
 * parses every field into the type, adds a new type to the registry's spot categories, and closes
 * the dialog; a parse error leaves it open.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.ControlType;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ErrorDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The type being edited is held in controlType from construction until OK or Cancel, and the
 * widgets are not written back to it until onOk runs.
 */
public class ControlTypeDialog  extends JDialog{

    /**
     * Registry that a newly created type is added to; it is read only in onOk, and only when the
     * dialog started without a type.
     */
    ImageConfig typeRegistry;
    /**
     * The type being edited; null means OK will create one, and onOk sets this field to the new
     * instance and back to null if parsing fails.
     */
    ControlType controlType;
        
    /**
     * Pass null as ct to define a new type. initComponents must run before any widget field is
     * used, because the widgets are all null until it creates them; pack therefore sizes the
     * window while the text fields still hold their placeholder texts.
     */
    public ControlTypeDialog( Frame parent, ImageConfig typeRegistry, boolean modal, ControlType ct ){
        
        super( parent, modal );

        initComponents();
        pack();

        this.typeRegistry = typeRegistry;
        this.controlType = ct;

        // Highlighting starts off with the colour controls hidden, and is turned back on below
        // only when the edited type has a colour.
        this.highlightCheckBox.setSelected( false );
        this.colorLabel.setVisible( false );
        this.colorButton.setVisible( false );
        
        // Slider positions are tenths of a percent (0..1000).
        Hashtable labels = new Hashtable();
        // Keys are slider positions, not percentages: a value of 37.5 sits at position 375, and
        // position 1000 is the 100% end.
        labels.put( new Integer( 0 ), new JLabel( "0%" ) );
        labels.put( new Integer( 1000 ), new JLabel( "100%" ) );
        labels.put( new Integer( 200 ), new JLabel( "20" ) );
        labels.put( new Integer( 400 ), new JLabel( "40" ) );
        labels.put( new Integer( 600 ), new JLabel( "60" ) );
        labels.put( new Integer( 800 ), new JLabel( "80" ) );
        
        this.minValueSlider.setLabelTable( labels );
        this.maxValueSlider.setLabelTable( labels );
        
        if ( ct != null ) {
            
            this.typeNameField.setText( ct.getName() );
            // Numbers are shown through Double.toString, so a stored 2 appears as "2.0" and a very
            // large one in exponent form, which Double.parseDouble in onOk still reads back.
            this.minExpressionField.setText( new Double( ct.getMinExpression() ).toString() );
            this.maxExpressionField.setText( new Double( ct.getMaxExpression() ).toString() );
            this.maxCvField.setText( new Double( ct.getMaxCv() ).toString() );

            // A null colour means the type is not highlighted; setting both background and
            // foreground of the button turns it into a plain swatch of the colour.
            if ( ct.getColor() != null ){

                this.colorButton.setBackground( ct.getColor());
                this.colorButton.setForeground( ct.getColor());
                this.colorLabel.setForeground( ct.getColor() );
                this.highlightCheckBox.setSelected( true );
                this.colorLabel.setVisible(true);
                this.colorButton.setVisible(true);                

            }
            
            // The checkbox change listeners would enable the matching slider and field themselves,
            // but setSelected fires no change event when the state is already the same, e.g. false
            // on a fresh checkbox. That is why the enabled state is set explicitly next.
            this.minValueCheckBox.setSelected( ct.isMinValueEnabled() );
            this.maxValueCheckBox.setSelected( ct.isMaxValueEnabled() );
            this.interSpotCvCheckBox.setSelected( ct.isInterSpotCv() );
                           
            this.minValueField.setEnabled( ct.isMinValueEnabled() );
            this.maxValueField.setEnabled( ct.isMaxValueEnabled() );

            this.minValueSlider.setEnabled( ct.isMinValueEnabled() );
            this.maxValueSlider.setEnabled( ct.isMaxValueEnabled() );
            
            // Setting the slider after the field fires onMinSliderChanged/onMaxSliderChanged,
            // which rewrite the field from the slider. A min value of 12.37 becomes position 123
            // (the cast truncates 123.7) and the field then reads "12.3". A value above 100 is
            // clamped to position 1000 and shown as "100.0".
            this.minValueField.setText( new Double( ct.getMinValue() ).toString() );
            this.maxValueField.setText( new Double( ct.getMaxValue() ).toString() );

            this.minValueSlider.setValue( ( int ) ( ct.getMinValue() * 10 ) );
            this.maxValueSlider.setValue( ( int ) ( ct.getMaxValue() * 10 ) );
            
        }
                    
        else {
            
            // Blank fields stay blank, so pressing OK without typing makes Double.parseDouble
            // throw and onOk shows its error instead of saving.
            this.typeNameField.setText( "" );
            this.minExpressionField.setText( "" );
            this.maxExpressionField.setText( "" );
            this.maxCvField.setText( "" );
            this.minValueCheckBox.setSelected( false );
            this.maxValueCheckBox.setSelected( false );
            this.interSpotCvCheckBox.setSelected( false );
                           
            this.minValueField.setEnabled( false );
            this.maxValueField.setEnabled( false );

            this.minValueSlider.setEnabled( false );
            this.maxValueSlider.setEnabled( false );
            
            this.minValueField.setText( "0.0" );
            this.maxValueField.setText( "0.0" );

            // Moving the sliders from their initial position to 0 fires the slider listeners,
            // which leave "0.0" in both value fields.
            this.minValueSlider.setValue( 0 );
            this.maxValueSlider.setValue( 0 );
            
        }
                   
    }

    /**
     * Wraps the observable flag in a BooleanToggleButtonModel so that a toggle button can be
     * driven by it.
     */
    private static JToggleButton.ToggleButtonModel createToggleModel(ObservableBoolean q) {
        return new BooleanToggleButtonModel(q);
    }

    /**
     * Creates every widget, connects each listener to its on* handler, and lays the content pane
     * out in three rows: type parameters at gridy 0, pass/fail limits at 1 and the OK/Cancel
     * buttons at 2.
     */
    private void initComponents() {

        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.parametersPanel = new JPanel();
        this.minExpressionLabel = new JLabel();
        this.minExpressionField = new JTextField();
        this.maxExpressionLabel = new JLabel();
        this.maxExpressionField = new JTextField();
        this.maxCvLabel = new JLabel();
        this.maxCvField = new JTextField();
        this.typeNameLabel = new JLabel();
        this.typeNameField = new JTextField();
        this.colorLabel = new JLabel();
        this.highlightCheckBox = new JCheckBox();
        this.colorButton = new JButton();
        this.highlightSpacerLabel = new JLabel();
        this.passFailPanel = new JPanel();
        this.minValueCheckBox = new JCheckBox();
        this.maxValueCheckBox = new JCheckBox();
        this.interSpotCvCheckBox = new JCheckBox();
        this.minValueSlider = new JSlider();
        this.maxValueSlider = new JSlider();
        this.minValueField = new JTextField();
        this.maxValueField = new JTextField();
        this.percentFailedLabel = new JLabel();
        this.percentFailedSliderLabel = new JLabel();

        getContentPane().setLayout(new GridBagLayout());

        // Closing the window through its frame is handled the same way as Cancel: nothing is
        // written to the type.
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        // The OK label goes through Terms.translate as well as Terms.lookup, while the other
        // labels in this dialog use lookup alone.
        this.okButton.setText(Terms.translate(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "OK")
				));
        this.okButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        this.buttonPanel.add(this.okButton);

        this.cancelButton.setText(Terms.translate(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Cancel")
				));
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        this.buttonPanel.add(this.cancelButton);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        getContentPane().add(this.buttonPanel, gridBagConstraints1);

        // Column 0 holds the labels and column 1 the input fields; rows 1 to 3 are the two
        // expression limits and the maximum CV, row 4 the colour and row 5 the highlight checkbox.
        this.parametersPanel.setLayout(new GridBagLayout());

        this.parametersPanel.setPreferredSize(new Dimension(400, 172));
        this.parametersPanel.setBorder(new TitledBorder(Terms.lookup(SettingsKeys.MEASURE_KEY, "Type_parameters")));
        this.parametersPanel.setMinimumSize(new Dimension(400, 172));
        this.minExpressionLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Minimum_expression") +":" );
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new Insets(0, 0, 0, 2);
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.minExpressionLabel, gridBagConstraints2);

        // Placeholder text; the constructor always overwrites it before the dialog is shown.
        this.minExpressionField.setText("jTextField1");
        this.minExpressionField.setMinimumSize(new Dimension(55, 20));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(0, 0, 2, 0);
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.minExpressionField, gridBagConstraints3);

        this.maxExpressionLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Maximum_expression")+":");
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.insets = new Insets(0, 0, 0, 2);
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.maxExpressionLabel, gridBagConstraints4);

        this.maxExpressionField.setText("jTextField3");
        this.maxExpressionField.setMinimumSize(new Dimension(55, 20));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new Insets(0, 0, 2, 0);
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.maxExpressionField, gridBagConstraints5);

        this.maxCvLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Maximum_CV")+":");
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.insets = new Insets(0, 0, 0, 2);
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.maxCvLabel, gridBagConstraints6);

        this.maxCvField.setText("jTextField4");
        this.maxCvField.setMinimumSize(new Dimension(55, 20));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.insets = new Insets(0, 0, 2, 0);
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.maxCvField, gridBagConstraints7);

        this.typeNameLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Type_name")+": ");
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.insets = new Insets(0, 0, 0, 2);
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.typeNameLabel, gridBagConstraints8);

        this.typeNameField.setText("jTextField5");
        this.typeNameField.setMinimumSize(new Dimension(55, 20));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.insets = new Insets(0, 0, 2, 0);
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.typeNameField, gridBagConstraints9);

        this.colorLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Color")+":");
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 4;
        gridBagConstraints10.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.colorLabel, gridBagConstraints10);

        this.highlightCheckBox.setForeground(new Color(102, 102, 153));
        this.highlightCheckBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Highlight_on_image"));
        // The action listener runs only on a user click, not on setSelected, so the constructor
        // can tick this box for a type that already has a colour without opening the colour
        // chooser.
        this.highlightCheckBox.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onHighlightAction(evt);
            }
        });
        this.highlightCheckBox.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                onHighlightStateChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 5;
        gridBagConstraints11.insets = new Insets(0, 0, 6, 0);
        this.parametersPanel.add(this.highlightCheckBox, gridBagConstraints11);

        // Fixed 55x20 size so the button acts as a colour swatch whose background is the value
        // that onOk saves.
        this.colorButton.setPreferredSize(new Dimension(55, 20));
        this.colorButton.setMaximumSize(new Dimension(55, 20));
        this.colorButton.setMinimumSize(new Dimension(55, 20));
        this.colorButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onColorButtonClicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 4;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.anchor = GridBagConstraints.WEST;
        this.parametersPanel.add(this.colorButton, gridBagConstraints12);

        // Fixed-size empty label in column 1 of the checkbox row, giving that column a width of
        // its own while the colour button above it is hidden.
        this.highlightSpacerLabel.setPreferredSize(new Dimension(55, 20));
        this.highlightSpacerLabel.setMinimumSize(new Dimension(55, 20));
        this.highlightSpacerLabel.setMaximumSize(new Dimension(55, 20));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 5;
        this.parametersPanel.add(this.highlightSpacerLabel, gridBagConstraints13);

        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 0;
        gridBagConstraints14.insets = new Insets(0, 0, 15, 0);
        getContentPane().add(this.parametersPanel, gridBagConstraints14);

        // Row 1 holds the minimum checkbox, slider and field; row 3 the maximum ones; rows 0 and 2
        // the captions above each slider; row 4 the inter-spot CV checkbox.
        this.passFailPanel.setLayout(new GridBagLayout());

        this.passFailPanel.setPreferredSize(new Dimension(400, 192));
        this.passFailPanel.setBorder(new TitledBorder(new EtchedBorder(),  Terms.lookup(SettingsKeys.MEASURE_KEY, "Pass_or_Fail_image_for")+":"));
        this.passFailPanel.setMinimumSize(new Dimension(400, 192));

        this.minValueCheckBox.setForeground(new Color(102, 102, 153));
        this.minValueCheckBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Minimum_value")+" ");
        this.minValueCheckBox.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                onMinValueCheckChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 1;
        gridBagConstraints15.anchor = GridBagConstraints.WEST;
        this.passFailPanel.add(this.minValueCheckBox, gridBagConstraints15);

        this.maxValueCheckBox.setForeground(new Color(102, 102, 153));
        this.maxValueCheckBox.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Maximum_value"));
        this.maxValueCheckBox.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                onMaxValueCheckChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 3;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        this.passFailPanel.add(this.maxValueCheckBox, gridBagConstraints16);

        this.interSpotCvCheckBox.setForeground(new Color(102, 102, 153));
        this.interSpotCvCheckBox.setText(" " + Terms.lookup(SettingsKeys.MEASURE_KEY, "Inter-spot_CV")+"  ");
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 4;
        gridBagConstraints17.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        this.passFailPanel.add(this.interSpotCvCheckBox, gridBagConstraints17);

        // Range 0..1000 (the minimum stays at the JSlider default of 0) gives one slider step per
        // 0.1 of value, with a major tick every 100 (10%) and a minor tick every 10 (1%).
        this.minValueSlider.setPreferredSize(new Dimension(200, 43));
        this.minValueSlider.setName("");
        this.minValueSlider.setMinimumSize(new Dimension(200, 43));
        this.minValueSlider.setMinorTickSpacing(10);
        this.minValueSlider.setPaintLabels(true);
        this.minValueSlider.setPaintTicks(true);
        this.minValueSlider.setMajorTickSpacing(100);
        this.minValueSlider.setMaximum(1000);
        // Every slider change, whether dragged or set by code, rewrites the text field, which
        // keeps the two in step.
        this.minValueSlider.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                onMinSliderChanged(evt);
            }
        });
        this.minValueSlider.addComponentListener(new ComponentAdapter() {
            @Override
			public void componentMoved(ComponentEvent evt) {
                onMinSliderMoved(evt);
            }
        });

        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 1;
        gridBagConstraints18.gridy = 1;
        gridBagConstraints18.insets = new Insets(0, 0, 5, 0);
        this.passFailPanel.add(this.minValueSlider, gridBagConstraints18);

        this.maxValueSlider.setMinimumSize(new Dimension(200, 43));
        this.maxValueSlider.setMinorTickSpacing(10);
        this.maxValueSlider.setPaintLabels(true);
        this.maxValueSlider.setPaintTicks(true);
        this.maxValueSlider.setMajorTickSpacing(100);
        this.maxValueSlider.setMaximum(1000);
        this.maxValueSlider.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent evt) {
                onMaxSliderChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 3;
        gridBagConstraints19.insets = new Insets(0, 0, 5, 0);
        this.passFailPanel.add(this.maxValueSlider, gridBagConstraints19);

        this.minValueField.setPreferredSize(new Dimension(40, 20));
        this.minValueField.setText("jTextField1");
        this.minValueField.setMinimumSize(new Dimension(40, 20));
        // Both Enter and leaving the field push the typed value to the slider, and the slider's
        // listener then writes the normalised value back into the field.
        this.minValueField.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onMinValueAction(evt);
            }
        });
        this.minValueField.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                onMinValueFocusLost(evt);
            }
        });

        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 2;
        gridBagConstraints20.gridy = 1;
        this.passFailPanel.add(this.minValueField, gridBagConstraints20);

        this.maxValueField.setPreferredSize(new Dimension(40, 20));
        this.maxValueField.setText("jTextField2");
        this.maxValueField.setMinimumSize(new Dimension(40, 20));
        this.maxValueField.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                onMaxValueAction(evt);
            }
        });
        this.maxValueField.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent evt) {
                onMaxValueFocusLost(evt);
            }
        });

        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 2;
        gridBagConstraints21.gridy = 3;
        this.passFailPanel.add(this.maxValueField, gridBagConstraints21);

        this.percentFailedLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Percentage_of_failed_controls_allowed"));
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 1;
        gridBagConstraints22.gridy = 0;
        this.passFailPanel.add(this.percentFailedLabel, gridBagConstraints22);

        this.percentFailedSliderLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Percentage_of_failed_controls_allowed"));
        GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
        gridBagConstraints23.gridx = 1;
        gridBagConstraints23.gridy = 2;
        this.passFailPanel.add(this.percentFailedSliderLabel, gridBagConstraints23);

        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 1;
        getContentPane().add(this.passFailPanel, gridBagConstraints24);

        
    }

    /**
     * Parses the text, multiplies by ten and truncates to a slider position; JSlider clamps it to
     * 0..1000 and its listener rewrites the field. "55.55" gives position 555 and the field then
     * reads "55.5". Unparsable text is ignored and stays in the field, so OK reports it later. The
     * other three field handlers below work the same way.
     */
    private void onMaxValueFocusLost(FocusEvent evt) {
        try{
            this.maxValueSlider.setValue( (int) ( Double.parseDouble( this.maxValueField.getText() )  *10 ));
        }
        catch( Exception e){
        }
    }

    private void onMaxValueAction(ActionEvent evt) {
        try{
            this.maxValueSlider.setValue( (int) ( Double.parseDouble( this.maxValueField.getText() )  *10 ));
        }
        catch( Exception e){
        }
    }

    private void onMinValueFocusLost(FocusEvent evt) {
        try{
            this.minValueSlider.setValue( (int) ( Double.parseDouble( this.minValueField.getText() )  *10 ));
        }
        catch( Exception e){
        }
    }

    private void onMinValueAction(ActionEvent evt) {
        try{
            this.minValueSlider.setValue( (int) ( Double.parseDouble( this.minValueField.getText() )  *10 ));   
        }
        catch( Exception e){
        }
    }

    /**
     * Converts a slider position back to a value with one decimal: position 375 is written as
     * "37.5".
     */
    private void onMaxSliderChanged(ChangeEvent evt) {
        this.maxValueField.setText( new Double( this.maxValueSlider.getValue() / 10. ).toString());
    }

    private void onMinSliderChanged(ChangeEvent evt) {
        this.minValueField.setText( new Double( this.minValueSlider.getValue() / 10. ).toString());
    }

    private void onMinSliderMoved(ComponentEvent evt) {
    }

    /**
     * Check box change events also fire on rollover and press, but this only copies the selected
     * state onto the slider and field, so repeated calls give the same result.
     */
    private void onMaxValueCheckChanged(ChangeEvent evt) {
        this.maxValueSlider.setEnabled( this.maxValueCheckBox.isSelected() );
        this.maxValueField.setEnabled(  this.maxValueCheckBox.isSelected() );
    }

    private void onMinValueCheckChanged(ChangeEvent evt) {
        this.minValueSlider.setEnabled( this.minValueCheckBox.isSelected() );
        this.minValueField.setEnabled(  this.minValueCheckBox.isSelected() );
    }

    /**
     * The chooser opens on the colour stored in the type, not on one picked earlier in this
     * dialog, and starts with no colour for a new type. Cancelling the chooser returns null, which
     * leaves the swatch as it was.
     */
    private void onColorButtonClicked(ActionEvent evt) {
    
        JColorChooser colorChooser = new JColorChooser();
        Color color = JColorChooser.showDialog(
                                              this,
                                              Terms.lookup(SettingsKeys.MEASURE_KEY, "Choose_the_color_to_highlight_this_type"),
                                              this.controlType != null ? this.controlType.getColor() : null );

        if ( color != null ){
            this.colorButton.setBackground( color );
            this.colorLabel.setForeground( color );
        }          
        
    }

    private void onHighlightStateChanged(ChangeEvent evt) {
    }

    /**
     * Ticking the box shows the colour controls and asks for a colour at once; closing the chooser
     * without one unticks the box again. setSelected fires no action event, so this handler does
     * not run a second time.
     */
    private void onHighlightAction(ActionEvent evt) {

        if ( this.highlightCheckBox.isSelected() == true) {

            this.colorLabel.setVisible(true);
            this.colorButton.setVisible(true);

            JColorChooser colorChooser = new JColorChooser();
            Color color = JColorChooser.showDialog(
                                                  this,
												Terms.lookup(SettingsKeys.MEASURE_KEY, "Choose_the_color_to_highlight_this_type"),
                                                  null );
            System.out.println( colorChooser );
            
            if ( color == null )
                this.highlightCheckBox.setSelected(false);
            else {
                this.colorButton.setBackground( color );
                this.colorLabel.setForeground( color );
            }
            
        }
        else {            
            // Unticking hides the colour controls and paints the swatch with the dialog
            // background; onOk saves a null colour for an unticked box in any case.
            this.colorLabel.setVisible(false);
            this.colorButton.setVisible(false);

            this.colorButton.setBackground( this.getBackground() );
            this.colorLabel.setForeground( this.getBackground());

        }
        
    }

    /**
     * Nothing has been written to the type yet, because fields are copied only in onOk, so closing
     * the dialog is enough to discard the edits.
     */
    private void onCancel(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Copies the widgets into the type in field order. Each setter runs before the next field is
     * parsed, so if the max expression cannot be parsed, the name and min expression of an
     * existing type have already been changed. The registry is updated only after every field has
     * parsed.
     */
    private void onOk(ActionEvent evt) {

        boolean new_controlType = false;
        
        if ( this.controlType == null ){
            this.controlType = new ControlType();
            new_controlType = true;
        }

        try {
            
            this.controlType.setName(this.typeNameField.getText());
            
            // Double.parseDouble accepts forms such as "1e3" and surrounding spaces, but throws
            // for empty text, which lands in the catch below.
            this.controlType.setMinExpression( Double.parseDouble( 
                this.minExpressionField.getText()));
            
            this.controlType.setMaxExpression( Double.parseDouble(
                this.maxExpressionField.getText()));
            
            this.controlType.setMaxCv( Double.parseDouble(
                this.maxCvField.getText()));

            this.controlType.setMinValueEnabled( this.minValueCheckBox.isSelected());
            this.controlType.setMaxValueEnabled( this.maxValueCheckBox.isSelected());
            this.controlType.setInterSpotCv( this.interSpotCvCheckBox.isSelected());
            
            // These texts have normally already been rounded by the slider listeners, so a saved
            // value has at most one decimal unless Enter or a focus change did not follow the last
            // edit.
            this.controlType.setMinValue( Double.parseDouble(
                this.minValueField.getText()));
            
            this.controlType.setMaxValue( Double.parseDouble(
                this.maxValueField.getText()));
                
            // The colour comes from the swatch background, which the chooser handlers set; an
            // unticked box stores null, meaning no highlight.
            if ( this.highlightCheckBox.isSelected())
                this.controlType.setColor( this.colorButton.getBackground());
            else
                this.controlType.setColor((Color)null);

            // Only a type created by this dialog is added, at the position given by the current
            // number of categories; an existing type is already held by the registry and changes
            // in place.
            if ( new_controlType )
                this.typeRegistry.getSpotCategories().add(
                    this.typeRegistry.getSpotCategories().size(), this.controlType );
            
            setVisible(false);
            dispose();
            
        }
        catch ( Exception e ){
            
            ErrorDialog.showErrorMessage( Terms.lookup(SettingsKeys.MEASURE_KEY, "Incompatible_data_type" ));
            // After a failure the dialog stays open; a new type is dropped so the next OK builds
            // it afresh, while an existing type is kept and updated in place.
            if ( new_controlType )
                this.controlType = null;
            
        }        

    }

    /**
     * Same as Cancel, so closing the window never saves.
     */
    private void onWindowClosing(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Widgets created in initComponents; the constructor and handlers rely on them being non-null.
     */
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JPanel parametersPanel;
    private JLabel minExpressionLabel;
    private JTextField minExpressionField;
    private JLabel maxExpressionLabel;
    private JTextField maxExpressionField;
    private JLabel maxCvLabel;
    private JTextField maxCvField;
    private JLabel typeNameLabel;
    private JTextField typeNameField;
    private JLabel colorLabel;
    private JCheckBox highlightCheckBox;
    private JButton colorButton;
    private JLabel highlightSpacerLabel;
    private JPanel passFailPanel;
    private JCheckBox minValueCheckBox;
    private JCheckBox maxValueCheckBox;
    private JCheckBox interSpotCvCheckBox;
    private JSlider minValueSlider;
    private JSlider maxValueSlider;
    private JTextField minValueField;
    private JTextField maxValueField;
    private JLabel percentFailedLabel;
    private JLabel percentFailedSliderLabel;
	/**
	 * Call after construction to keep the current name: the field stays visible but cannot be
	 * edited, and onOk still saves its text as the name.
	 */
	public void setTypeNameReadOnly() {
		this.typeNameField.setEditable(false);
	}

}
