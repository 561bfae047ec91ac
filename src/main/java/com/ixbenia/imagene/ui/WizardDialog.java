/*
 * Shows a small, fixed-size dialog that guides the user through a numbered image-analysis workflow
 * and can launch the application action for each step. The integer currentStep indexes two
 * parallel text arrays: one describes what was just detected, the other names the suggested next
 * action. setStep and refreshStep rebuild the header and body from those arrays and decide which
 * buttons appear. showAdvice temporarily replaces that content with how-to text for the feature in
 * use, and a message counter lets it suppress the first advice right after certain grid steps.
 * Button clicks go to onFollowClicked, which fires actions looked up by name in a shared
 * ActionMap, to onNextClicked, which jumps between grid branches, and to onSkipClicked; all three
 * move through setStep, the one method that changes currentStep.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.action.ActionMap;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.action.ImageneActions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;

/**
 * The ImaGene Wizard Dialog.
 */
public class WizardDialog extends JDialog
{

    /** The start step. */
    public static final int STEP_START = 0;

    /** The step image loaded. */
    public static final int STEP_IMAGE_LOADED = 1;

    /** The step mult images loaded. */
    public static final int STEP_MULT_IMAGES_LOADED = 2;

    /** The step image align. */
    public static final int STEP_IMAGE_ALIGN = 3;

    /** The step grid created. */
    public static final int STEP_GRID_CREATED = 4;

    /** The step metagrid created. */
    public static final int STEP_METAGRID_CREATED = 5;

    /** The step metagrid converted. */
    public static final int STEP_METAGRID_CONVERTED = 6;

    /** The step grid created loaded. */
    public static final int STEP_GRID_CREATED_LOADED = 7;

    /** The step geneid loaded. */
    public static final int STEP_GENEID_LOADED = 8;

    /** The step template loaded. */
    public static final int STEP_TEMPLATE_LOADED = 9;

    /** The step geneid loaded second. */
    public static final int STEP_GENEID_LOADED_SECOND = 10;

    /** The step grid aligned. */
    public static final int STEP_GRID_ALIGNED = 11;

    /** The step spots adjusted. */
    public static final int STEP_SPOTS_ADJUSTED = 12;

    /** The step quantification. */
    public static final int STEP_QUANTIFICATION = 13;

    /** The step results loaded. */
    public static final int STEP_RESULTS_LOADED = 14;

    /** The Constant HISTOGRAM_LABEL. */
    public final static String HISTOGRAM_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "Histogram");

    /** The Constant SCATTER_PLOT_LABEL. */
    public final static String SCATTER_PLOT_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "SCATTER_PLOT");

    /** The Constant BOX_PLOT_LABEL. */
    public final static String BOX_PLOT_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "BOX_PLOT");

    /** The Constant PLOTS_LABEL. */
    public final static String PLOTS_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "PLOTS");

    /** The Constant MAPLOT_LABEL. */
    public final static String MAPLOT_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "MAPLOT");


    /** The Constant GENEPIE_LABEL. */
    public final static String GENEPIE_LABEL = Terms.lookup(SettingsKeys.WIZARD_KEY, "GENEPIE");

    /** The current step. */
    private int currentStep = STEP_START;

    /** The detected text. */
    private String detectedText = Terms.lookup(SettingsKeys.WIZARD_KEY, "IG_DETECTED");

    /** The step texts. */
    private String stepTexts[] =
    {
        Terms.lookup(SettingsKeys.WIZARD_KEY, "START"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "IMAGE_LOADED"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "MULT_IMAGES_LOADED"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "IMAGE_ALIGN"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "GRID_CREATED"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "METAGRID_CREATED"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "metagrid_converted_to_subgrid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "GRID_CREATED_LOADED"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "GeneID_loaded"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Template_was_loaded"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "GeneID_loaded"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Grid_aligned"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Spots_adjusted"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "quantification"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Results_loaded"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Results_saved")
    };

    /** The next step text. */
    private String nextStepText = Terms.lookup(SettingsKeys.WIZARD_KEY, "next_step");

    /** The step names. */
    private String stepNames[] =
    {
        Terms.lookup(SettingsKeys.WIZARD_KEY, "load images"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Create_grid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "align_images"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "Create_grid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "create_metagrid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "load_GeneID"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "create_metagrid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "load GeneID"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "auto_align_grid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "auto_align_grid"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "auto-adjust_spots"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "quantify"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "analyse_results"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "analyse_results"),
        Terms.lookup(SettingsKeys.WIZARD_KEY, "analyse_results"),
    };

    /** The you are using text. */
    private String youAreUsingText = Terms.lookup(SettingsKeys.WIZARD_KEY, "You_are_using");

    /** The how to text. */
    private String howToText = Terms.lookup(SettingsKeys.WIZARD_KEY, "howto");

    /** The imagene actions. */
    private ActionMap imageneActions = null;

    /** The owner. */
    private Frame owner;

    /** The Constant MODE_FIRST. */
    public static final int MODE_FIRST = 0;

    /** The Constant MODE_SECOND. */
    public static final int MODE_SECOND = 1;

    /** The Constant MODE_THIRD. */
    public static final int MODE_THIRD = 2;

    /** The Constant MODE_FOURTH. */
    public static final int MODE_FOURTH = 3;

    /** The message count. */
    private int messageCount = 0;

    /** The newline. */
    private String newline = "\n";

    /** The button panel. */
    private JPanel buttonPanel;

    /**
     * Moves to currentStep + 1 through setStep; the constructor hides it, and neither setStep nor
     * refreshStep makes it visible again.
     */
    private JButton skipButton;

    /**
     * Fires the application action for the current step. setStep disables it at
     * STEP_SPOTS_ADJUSTED, and showAdvice hides it while advice is shown, until the next setStep
     * or refreshStep.
     */
    private JButton followButton;

    /**
     * Visible only at STEP_GRID_CREATED, STEP_METAGRID_CREATED, STEP_METAGRID_CONVERTED and
     * STEP_GRID_CREATED_LOADED (steps 4 to 7), where onNextClicked has a jump to offer;
     * onFollowClicked hides it first.
     */
    private JButton nextButton;

    private JPanel headerPanel;

    /**
     * Shows stepTexts[currentStep] in step mode, or the pattern passed to showAdvice in advice
     * mode.
     */
    private JTextPane headerText;

    /**
     * Switches between detectedText in step mode and youAreUsingText in advice mode.
     */
    private JLabel headerLabel;

    private JPanel bodyPanel;

    /**
     * Holds bodyText, so long advice text gets scroll bars inside the fixed-size body panel.
     */
    private JScrollPane bodyScrollPane;

    /**
     * Shows the next step name plus a newline in step mode, or the WizardAdvice text in advice
     * mode; every update moves the caret to 0 so the view starts at the top.
     */
    private JTextPane bodyText;

    /**
     * Switches between nextStepText in step mode and howToText in advice mode.
     */
    private JLabel bodyLabel;

    /**
     * Instantiates a new wizard dialog.
     * 
     * @param owner
     *            the owner
     * @param isModal
     *            the is modal
     */
    public WizardDialog(Frame owner, boolean isModal)
    {
        // The owner is kept for later use; isModal is handed to JDialog unchanged.
        super(owner, isModal);
        this.owner = owner;
        // The pack() call at the end of the constructor replaces this size with the one computed
        // from the components' preferred sizes.
        setSize(400, 400);
        setResizable(false);
        // Must run before the next lines, because it creates the labels, text panes and buttons
        // they write to; before this call those fields are null.
        initComponents();
        headerLabel.setText(detectedText);
        bodyLabel.setText(nextStepText);
        // currentStep is still STEP_START here, so both arrays are read at index 0.
        headerText.setText(stepTexts[currentStep]);
        bodyText.setText(new String(stepNames[currentStep] + this.newline));
        bodyText.setCaretPosition(0);
        // Only the follow button stays visible at the start, since the next button is meaningful
        // only at grid steps 4 to 7.
        skipButton.setVisible(false);
        nextButton.setVisible(false);
        // The ActionMap is fetched from the ImageneGui singleton at construction, so
        // onFollowClicked and onWindowClosing depend on that instance existing when the dialog is
        // built.
        imageneActions = ImageneGui.getInstance().getTerms();
        pack();
    }

    /**
     * Sets the step.
     * 
     * @param step
     *            the new step
     */
    public void setStep(int step)
    {
        // Resetting the counter makes the next showAdvice call count as message 1, which the
        // suppression checks in showAdvice rely on.
        this.messageCount = 0;
        // step must be a valid index into both stepTexts (16 entries) and stepNames (15 entries),
        // so only 0 to 14 work; a larger value throws ArrayIndexOutOfBoundsException at the array
        // reads below.
        this.currentStep = step;
        followButton.setVisible(true);
        nextButton.setVisible(false);
        // STEP_SPOTS_ADJUSTED has no branch in onFollowClicked, so the button is greyed out
        // instead of doing nothing; every other step re-enables it.
        if (currentStep == STEP_SPOTS_ADJUSTED)
        {
            followButton.setEnabled(false);
        }
        else {
        	followButton.setEnabled(true);
        }
        // Both labels and texts are restored here because showAdvice may have switched them to
        // advice mode.
        headerLabel.setText(detectedText);
        bodyLabel.setText(nextStepText);
        headerText.setText(stepTexts[this.currentStep]);
        bodyText.setText(new String(stepNames[this.currentStep] + this.newline));
        bodyText.setCaretPosition(0);

        // Offers the next button only where onNextClicked has a branch: 4 to 7, 5 to 9, 6 to 7 and
        // 7 to 9.
        if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
        {
            nextButton.setVisible(true);
        }
        
    }
    
    /**
     * Redraws the current step exactly as setStep does, without changing currentStep; used to
     * leave advice mode and return to the step view. It also resets messageCount, so the
     * suppression in showAdvice applies again.
     */
    public void refreshStep()
    {
        this.messageCount = 0;        
        followButton.setVisible(true);
        nextButton.setVisible(false);
        if (currentStep == STEP_SPOTS_ADJUSTED)
        {
            followButton.setEnabled(false);
        }
        else {
        	followButton.setEnabled(true);
        }
        headerLabel.setText(detectedText);
        bodyLabel.setText(nextStepText);
        headerText.setText(stepTexts[this.currentStep]);
        bodyText.setText(new String(stepNames[this.currentStep] + this.newline));
        bodyText.setCaretPosition(0);

        if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
        {
            nextButton.setVisible(true);
        }
        
    }
    
    

    /**
     * Shows how-to advice for the feature the user is currently using.
     * 
     * @param mode
     *            the mode
     * @param pattern
     *            the pattern
     * @param adviceTitle
     *            the advice title
     */
    public void showAdvice(int mode, String pattern, String adviceTitle)
    {
        // Every call counts, even suppressed ones and ones for other features, so suppression only
        // happens when the matching advice is the first message after setStep or refreshStep.
        messageCount++;

        // Example: after setStep(STEP_GRID_CREATED) the count is 0; the first
        // showAdvice(MODE_THIRD, p, "Adjust Subgrid") raises it to 1 and returns without a change,
        // and a second identical call raises it to 2 and shows the advice. adviceTitle must not be
        // null here, because equals is called on it.
        if (mode == MODE_THIRD && adviceTitle.equals("Adjust Subgrid") && currentStep == WizardDialog.STEP_GRID_CREATED && messageCount == 1)
        {
            return;
        }

        // Same one-time suppression for metagrid adjustment, right after entering
        // STEP_METAGRID_CREATED.
        if (mode == MODE_THIRD && adviceTitle.equals("Adjust Metagrid") && currentStep == WizardDialog.STEP_METAGRID_CREATED && messageCount == 1)
        {
            return;
        }

        // In advice mode the follow button is hidden, because its action is chosen by currentStep
        // and not by the advice shown. The next button is left as it was.
        followButton.setVisible(false);
        headerLabel.setText(youAreUsingText);
        bodyLabel.setText(howToText);
        headerText.setText(pattern);
        // The body text comes from WizardAdvice keyed by both the mode and the adviceTitle.
        bodyText.setText(WizardAdvice.getAdviceText(mode, adviceTitle));
        bodyText.setCaretPosition(0);
    }

    /**
     * Returns the step last set through setStep, or STEP_START if setStep has not been called.
     */
    public int getCurrentStep()
    {
        return currentStep;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        // All components are created before any of them is configured or added, so the listeners
        // and layout code below can refer to any field.
        buttonPanel = new JPanel();
        skipButton = new JButton();
        followButton = new JButton();
        nextButton = new JButton();
        headerPanel = new JPanel();
        headerText = new JTextPane();
        headerLabel = new JLabel();
        bodyPanel = new JPanel();
        bodyScrollPane = new JScrollPane();
        bodyText = new JTextPane();
        bodyLabel = new JLabel();
        getContentPane().setLayout(new GridBagLayout());
        setTitle(Terms.lookup(SettingsKeys.WIZARD_KEY, "ImaGene_wizard"));
        setResizable(false);
        // Closing the window goes through onWindowClosing, which also updates the preferences and
        // the wizard toggle action.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                onWindowClosing(evt);
            }
        });

        skipButton.setText(Terms.lookup(SettingsKeys.WIZARD_KEY, "Skip_this_advice"));
        // The three buttons are added to a panel with its default layout in the order skip,
        // follow, next.
        skipButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onSkipClicked(evt);
            }
        });

        buttonPanel.add(skipButton);

        followButton.setText(Terms.lookup(SettingsKeys.WIZARD_KEY, "Follow_the_advice"));
        followButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onFollowClicked(evt);
            }
        });

        buttonPanel.add(followButton);

        nextButton.setText(Terms.lookup(SettingsKeys.WIZARD_KEY, "Next_advice"));
        nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onNextClicked(evt);
            }
        });

        buttonPanel.add(nextButton);

        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();

        // The content pane stacks three rows in one column: headerPanel at gridy 0, bodyPanel at
        // gridy 1 and this button panel at gridy 2, each filling its cell.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        getContentPane().add(buttonPanel, gridBagConstraints);

        headerPanel.setLayout(new GridBagLayout());

        // Preferred and minimum sizes are set to the same 300x50, so pack() sizes the header to
        // exactly that.
        headerPanel.setPreferredSize(new Dimension(300, 50));
        headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        headerPanel.setMinimumSize(new Dimension(300, 50));
        headerText.setDisabledTextColor(new Color(204, 204, 204));
        headerText.setPreferredSize(new Dimension(250, 23));
        // The header text is read-only and uses the dialog background, so it reads as a label.
        headerText.setEditable(false);
        headerText.setFont(new Font("Times New Roman", Font.PLAIN, 14));
        headerText.setBackground(getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Puts the status text in row 1 of the header panel, below the label.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        headerPanel.add(headerText, gridBagConstraints);

        // Placeholder text; the constructor and setStep replace it before the dialog is shown.
        headerLabel.setText("jLabel1");
        headerLabel.setForeground(new Color(89, 79, 191));
        headerLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        gridBagConstraints = new GridBagConstraints();

        // The label uses default grid positions and is only anchored to the left.
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        headerPanel.add(headerLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // A 2-pixel bottom inset separates the header from the body panel; the body uses a
        // matching top inset.
        gridBagConstraints.insets = new Insets(0, 0, 2, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        getContentPane().add(headerPanel, gridBagConstraints);

        bodyPanel.setLayout(new GridBagLayout());

        // As with the header, equal preferred and minimum sizes fix the body panel at 300x150.
        bodyPanel.setPreferredSize(new Dimension(300, 150));
        bodyPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        bodyPanel.setMinimumSize(new Dimension(300, 150));
        bodyScrollPane.setPreferredSize(new Dimension(250, 120));
        // The text pane gets a preferred size of 250x75 inside a 250x120 scroll pane.
        bodyText.setPreferredSize(new Dimension(250, 75));
        bodyText.setEditable(false);
        bodyText.setFont(new Font("Times New Roman", Font.PLAIN, 14));
        bodyText.setMinimumSize(new Dimension(250, 75));
        bodyScrollPane.setViewportView(bodyText);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;

        bodyPanel.add(bodyScrollPane, gridBagConstraints);

        // Placeholder text, replaced with nextStepText or howToText before display.
        bodyLabel.setText("jLabel2");
        bodyLabel.setForeground(new Color(89, 79, 191));
        bodyLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.anchor = GridBagConstraints.WEST;

        bodyPanel.add(bodyLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        getContentPane().add(bodyPanel, gridBagConstraints);
    }

    /**
     * Jumps between the grid branches of the workflow: STEP_GRID_CREATED and
     * STEP_METAGRID_CONVERTED go to STEP_GRID_CREATED_LOADED, while STEP_GRID_CREATED_LOADED and
     * STEP_METAGRID_CREATED go to STEP_TEMPLATE_LOADED. Any other step leaves the dialog
     * unchanged, which is why setStep shows the button only at steps 4 to 7.
     */
    private void onNextClicked(java.awt.event.ActionEvent evt)
    {
    	if (currentStep == STEP_GRID_CREATED)
    	{
    		setStep(STEP_GRID_CREATED_LOADED);
    		return;
    	}
    	else if (currentStep == STEP_GRID_CREATED_LOADED)
    	{
    		setStep(STEP_TEMPLATE_LOADED);
    	}
    	else if (currentStep == STEP_METAGRID_CREATED)
    	{
    		setStep(STEP_TEMPLATE_LOADED);
    		return;
    	}
    	else if (currentStep == STEP_METAGRID_CONVERTED)
    	{
    		setStep(STEP_GRID_CREATED_LOADED);
    		return;
    	}
    }

    /**
     * On skip clicked.
     * 
     * @param evt
     *            the evt
     */
    private void onSkipClicked(java.awt.event.ActionEvent evt)
    {
        // Example: at STEP_IMAGE_LOADED (1) this moves to STEP_MULT_IMAGES_LOADED (2) and redraws
        // through setStep, with the same index limits setStep has.
        setStep(currentStep + 1);
    }

    /**
     * On follow clicked.
     * 
     * @param evt
     *            the evt
     */
    private void onFollowClicked(java.awt.event.ActionEvent evt)
    {
    	// Hidden first so it stays hidden after a launched action; only the two grid branches
    	// below show it again when they stop early.
    	nextButton.setVisible(false);
        // Each branch maps the current step to an action in the shared ActionMap, looked up by a
        // fixed name. The ActionEvent uses skipButton as its source and a translated command
        // string. STEP_SPOTS_ADJUSTED, STEP_QUANTIFICATION and STEP_RESULTS_LOADED have no branch,
        // so clicking at those steps runs nothing.
        if (currentStep == STEP_START)
        {
            imageneActions.getAction("Load Images").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Load_Images")));
        }
        else if (currentStep == STEP_IMAGE_LOADED)
        {
            imageneActions.getAction("Create Grid").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Create_Grid")));
        }
        else if (currentStep == STEP_MULT_IMAGES_LOADED)
        {
            imageneActions.getAction("Register Images").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Align_Images")));
        }
        else if (currentStep == STEP_IMAGE_ALIGN)
        {
            imageneActions.getAction("Create Grid").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Create_Grid")));
        }
        else if (currentStep == STEP_GRID_CREATED)
        {
            // Both messages are looked up before the checks, because either failure path below may
            // need one.
            String thisSubgrid = Terms.lookup(SettingsKeys.WIZARD_KEY, "Select_subgrid");
            String thisMetagrid = Terms.lookup(SettingsKeys.WIZARD_KEY, "Select_single_subgrid");
            NewGridPanel curGrid = ImageneGui.getInstance().getMainViewModel();

            // The metagrid action needs a selected grid on the main view; with none selected the
            // user is told to select a subgrid, and the method returns without launching anything.
            if (curGrid.getSelectedGrid() == null)
            {
                new JOptionPane("", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
                JOptionPane.showMessageDialog(this, thisSubgrid);
                // Here currentStep is STEP_GRID_CREATED, so this always restores the next button
                // hidden at the top, letting the user take the other branch.
                if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
                {
                    nextButton.setVisible(true);
                }
                return;
            }

            // Only a 1x1 selection is accepted as the single subgrid to expand into a metagrid.
            // For example, a 1x1 grid launches the metagrid action, while a 4x4 grid shows the
            // message and offers the next button again.
            if (curGrid.getSelectedGrid().getRows() == 1 && curGrid.getSelectedGrid().getCols() == 1)
            {
                ImageneGui.getInstance().getMainViewModel().getCreateMetaGridAction().actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Create_MetaGrid_Action")));
            }
            else
            {
                new JOptionPane("", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
                JOptionPane.showMessageDialog(this, Terms.lookup(SettingsKeys.WIZARD_KEY, thisMetagrid));
                if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
                {
                    nextButton.setVisible(true);
                }
                return;
            }
        }
        else if (currentStep == STEP_METAGRID_CREATED)
        {
            // After a metagrid is created, the follow-up is loading gene IDs, the same action used
            // at STEP_GRID_CREATED_LOADED.
            imageneActions.getAction("Load Gene IDs").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Load_GeneIDs_Action")));
        }
        else if (currentStep == STEP_METAGRID_CONVERTED)
        {
        	// Same selection checks as the STEP_GRID_CREATED branch: a selected 1x1 grid launches
        	// the metagrid action, and anything else shows a message and restores the next button.
        	String thisSubgrid = Terms.lookup(SettingsKeys.WIZARD_KEY, "Select_subgrid");
        	String thisMetagrid = Terms.lookup(SettingsKeys.WIZARD_KEY, "Select_single_subgrid");
            NewGridPanel curGrid = ImageneGui.getInstance().getMainViewModel();
            if (curGrid.getSelectedGrid()==null) {
                new JOptionPane("", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
                JOptionPane.showMessageDialog(this, thisSubgrid);
                if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
                {
                    nextButton.setVisible(true);
                }                
                return;
            }
            if (curGrid.getSelectedGrid().getRows() == 1 && curGrid.getSelectedGrid().getCols() == 1) {
            	ImageneGui.getInstance().getMainViewModel().getCreateMetaGridAction().actionPerformed(new  ActionEvent(skipButton, 0, Terms.lookup (SettingsKeys.WIZARD_KEY, "Create_MetaGrid_Action")));  
            }
            else {
                new JOptionPane("", JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
                JOptionPane.showMessageDialog(this, thisMetagrid);
                if (currentStep == STEP_GRID_CREATED || currentStep == STEP_GRID_CREATED_LOADED || currentStep == STEP_METAGRID_CREATED || currentStep == STEP_METAGRID_CONVERTED)
                {
                    nextButton.setVisible(true);
                }                
                return;
            }
        }
        else if (currentStep == STEP_GRID_CREATED_LOADED)
        {
            imageneActions.getAction("Load Gene IDs").actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Load_GeneIDs_Action")));
        }
        else if (currentStep == STEP_TEMPLATE_LOADED)
        {
            // STEP_TEMPLATE_LOADED and STEP_GENEID_LOADED both lead to automatic grid placement
            // through the action named by ImageneActions.findGridAction.
            imageneActions.getAction(ImageneActions.findGridAction).actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Auto_place_grid")));
        }
        else if (currentStep == STEP_GENEID_LOADED)
        {
            imageneActions.getAction(ImageneActions.findGridAction).actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Auto_place_grid")));
        }
        else if (currentStep == STEP_GENEID_LOADED_SECOND)
        {
            // After the second gene-ID load the wizard runs quick spot finding; STEP_GRID_ALIGNED
            // below leads to measurement.
            imageneActions.getAction(ImageneActions.findSpotsQuicklyAction).actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Auto_adjust_spots")));
        }
        else if (currentStep == STEP_GRID_ALIGNED)
        {
            imageneActions.getAction(ImageneActions.measureAction).actionPerformed(new ActionEvent(skipButton, 0, Terms.lookup(SettingsKeys.WIZARD_KEY, "Quantify_Action")));
        }
    }

    /**
     * On window closing.
     * 
     * @param evt
     *            the evt
     */
    private void onWindowClosing(java.awt.event.WindowEvent evt)
    {
        // Hides rather than disposes, so the same dialog instance and its currentStep can be shown
        // again.
        setVisible(false); // Hide
        // Turns off the on-top preference, so the setting stays in line with the wizard being
        // closed.
        ImageneGui.getInstance().getPreferences().setOnTop(false);
        // Renames the wizard toggle action with the Wizard_On term, so its label matches the
        // now-hidden dialog.
        imageneActions.getAction(ImageneActions.wizardOffAction).putValue(Action.NAME, Terms.lookup(SettingsKeys.WIZARD_KEY, "Wizard_On"));
    }

    /**
     * The main method.
     * 
     * @param args
     *            the command line args
     */

    public static void main(String args[])
    {
        // Standalone launch with a fresh, invisible JFrame as owner and a modal dialog; the
        // constructor still reads ImageneGui.getInstance(), so that singleton must be available.
        new WizardDialog(new JFrame(), true).show();
    }

}
