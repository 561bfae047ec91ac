/*
 * Lists statistic toggles for an ImageConfig and offers bulk select and clear. The constructor
 * must call initLayout before buildControls, because buildControls adds every checkbox and the
 * button row into the checkBoxPanel that initLayout creates. addStatisticBox appends each box to
 * both that panel and the checkBoxes list, and the two button handlers walk the list. The button
 * row is added last, so it sits below the final statistic inside the same scrolling column.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.swing.BooleanToggleButtonModel;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows one checkbox per statistic in a vertical scrolling list, with buttons that tick or clear
 * all of them. Each box writes through to its ImageConfig flag via a BooleanToggleButtonModel.
 */
public class StatisticsSelectionPanel extends EnableablePanel
    {
    private ImageConfig settings;

    JButton selectAllButton=null;
    JButton unselectAllButton=null;

    /**
     * A raw list holding only JCheckBox instances, which the select and unselect loops cast back
     * on each get.
     */
    ArrayList checkBoxes=null;//store all checkboxes for quickly selecting and unselecting

    public StatisticsSelectionPanel(ImageConfig settings){
        this.settings=settings;
        initLayout();
        buildControls();


    }

    private void buildControls()
        {

        // Must exist before the first addStatisticBox call, which appends to it.
        checkBoxes=new ArrayList();

        // The call order here is the on-screen order. Every box passes true for visible, so all
        // thirteen statistics show.
        addStatisticBox("Mean", settings.getMeanModel(), true);
        addStatisticBox("Median",settings.getMedianModel(), true);
        addStatisticBox("Mode",settings.getModeModel(), true);
        addStatisticBox("Total",settings.getTotalModel(), true);
        addStatisticBox("Standard Deviation",settings.getStandardDeviationModel(), true);
        addStatisticBox("Area",settings.getAreaModel(), true);
        addStatisticBox("Ignored Area",settings.getIgnoredAreaModel(),true);
        addStatisticBox("Spot Area",settings.getSpotAreaModel(),true);
        addStatisticBox("Ignored Median",settings.getIgnoredMedianModel(),true);
        addStatisticBox("Area to Perimiter Ratio",settings.getAreaPerimeterRatioModel(),true);
        addStatisticBox("Offset from Expected Position",settings.getPositionOffsetModel(),true);
        addStatisticBox("Shape Regularity",settings.getShapeRegularityModel(),true);
        addStatisticBox("Open Perimeter",settings.getOpenPerimeterModel(),true);

        JPanel buttonPanel=new JPanel();
        checkBoxPanel.add(buttonPanel);
        buttonPanel.setLayout(new GridBagLayout());

        selectAllButton=new JButton("Select all");
        selectAllButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
                {
                selectAll(e);
                }

        });
        // Both cells get weightx 1, so the spare width is split evenly. EAST and WEST anchors push
        // the two buttons toward the shared middle line.
        GridBagConstraints selectAllConstraints=new GridBagConstraints();
        selectAllConstraints.anchor=GridBagConstraints.EAST;
        selectAllConstraints.gridx=0;
        selectAllConstraints.gridy=0;
        selectAllConstraints.weightx=1;
        buttonPanel.add(selectAllButton,selectAllConstraints);

        unselectAllButton=new JButton("Unselect all");
        unselectAllButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
                {
                unselectAll(e);
                }

        });
        GridBagConstraints unselectAllConstraints=new GridBagConstraints();
        unselectAllConstraints.anchor=GridBagConstraints.WEST;
        unselectAllConstraints.gridx=1;
        unselectAllConstraints.gridy=0;
        unselectAllConstraints.weightx=1;
        buttonPanel.add(unselectAllButton,unselectAllConstraints);
        }

    /**
     * setSelected goes through each BooleanToggleButtonModel, so this changes every statistic in
     * settings and does not affect the display alone.
     */
    private void selectAll(ActionEvent event){
        // updateUI reinstalls each box's look-and-feel delegate after its state is set.
        for (int i=0;i<checkBoxes.size();i++){
            ((JCheckBox)checkBoxes.get(i)).setSelected(true);
            ((JCheckBox)checkBoxes.get(i)).updateUI();
        }
    }

    /**
     * Mirror of selectAll: clearing each box clears its statistic flag in settings through the
     * same wrapped model.
     */
    private void unselectAll(ActionEvent event){
        for (int i=0;i<checkBoxes.size();i++) {
            ((JCheckBox) checkBoxes.get(i)).setSelected(false);
            ((JCheckBox) checkBoxes.get(i)).updateUI();
        }
    }

    /**
     * Wraps the ObservableBoolean in a new BooleanToggleButtonModel so ticking writes through. The
     * box is added to checkBoxes even when visible is false, so the bulk buttons would still
     * change a hidden statistic.
     */
    private void addStatisticBox(String s, ObservableBoolean model,boolean visible){
        JCheckBox checkBox= new JCheckBox(s);
        checkBox.setModel(new BooleanToggleButtonModel(model));
        checkBoxPanel.add(checkBox);
        checkBox.setVisible(visible);
        checkBoxes.add(checkBox);
    }

    private void initLayout()
        {
        // Creates the fields declared at the bottom of the class; buildControls depends on
        // checkBoxPanel being set here.
        scrollPane=new JScrollPane();
        checkBoxPanel=new JPanel();

        setLayout(new BorderLayout());

        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel,BoxLayout.Y_AXIS));
        scrollPane.setViewportView(checkBoxPanel);
        // In BorderLayout's NORTH slot the scroll pane gets full width but only its preferred
        // height, instead of filling the whole panel.
        add(scrollPane,BorderLayout.NORTH);
        }


    private JPanel checkBoxPanel;
    private JScrollPane scrollPane;


    }
