/*
 * Builds the main window body in a GridBagLayout: a top row of toolbars with caption labels, then
 * the image list, the grid panel, an image viewport for gene info and a clear-all button. The
 * constructor needs a fixed order: initComponents creates the controls panel, toolbars and child
 * panels, initGeneInfoPanel then attaches a LUT renderer to the viewport and links it to the GUI's
 * plot, and the action button is added last. Buttons take their actions from the GUI's terms, by
 * name or by ImageneActions keys.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ViewportController;
import com.ixbenia.image.LutImageRenderer;
import com.ixbenia.imagene.action.ImageneActions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The main panel holding the toolbars, the image list, the grid panel and the
 * gene info viewport.
 */
public class MainPanel extends JPanel {
    /**
     * Read once at construction, so it does not follow later screen changes.
     */
    protected Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    protected ImageneGui gui;

    private JPanel controlsPanel;

    protected ImageListPanel imagesPanel;

    protected NewGridPanel gridPanel;

    private JLabel imagesLabel = new JLabel("Images");

    private JLabel gridLabel = new JLabel("Grid");

    protected JLabel geneInfoLabel = new JLabel("Gene Info");

    private JLabel processLabel = new JLabel("Process");

    protected JPanel geneInfoPanel;

    private JButton loadImagesButton;

    private JButton registerImagesButton;

    private JButton createGridButton;

    protected JButton loadGridButton;

    private JButton importTemplateButton;    
    
    private JButton loadGeneIdsButton;

    private JButton firstMeasureButton;
    
    private JButton secondMeasureButton;
    
    private JButton thirdMeasureButton;

    private JButton actionButton;

    protected JToolBar geneToolBar;

    /**
     * Called while the MainPanel constructor runs, so a subclass override executes before that
     * subclass's own field initializers and constructor body and must not depend on them.
     */
    protected ImageListPanel createImagesPanel(ImageneGui imageneGui) {
        return new ImageListPanel(imageneGui.getWorkspace().getImageData(), imageneGui.getTerms(),
                imageneGui.getImageSet(), imageneGui.getPlot());
    }

    protected NewGridPanel createGridPanel(ImageneGui imageneGui) {
        return new NewGridPanel(imageneGui);
    }

    /**
     * initComponents must run before initGeneInfoPanel because it creates geneInfoPanel, which
     * initGeneInfoPanel casts and fills.
     */
    public MainPanel(ImageneGui imageneGUI) {
        this.gui = imageneGUI;
        imagesLabel.setForeground(Color.darkGray);
        gridLabel.setForeground(Color.darkGray);
        geneInfoLabel.setForeground(Color.darkGray);
        processLabel.setForeground(Color.darkGray);
        initComponents();
        initGeneInfoPanel();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        // Row 8 puts the clear-all button below the viewport in row 7, and weighty 0 with no fill
        // keeps it at its preferred size, centered.
        constraints.gridy = 8;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        this.actionButton = new JButton(gui.getTerms().getAction(ImageneActions.clearAllAction));
        add(actionButton, constraints);
    }

    /**
     * imagesPanel is null-checked, so a second call skips its disposal, but the viewport cache is
     * cleared on every call because geneInfoPanel is never set to null. Once gui is null, any
     * method here that reaches through gui throws NullPointerException.
     */
    public void release() {
        if (imagesPanel != null) {
            imagesPanel.dispose();
            imagesPanel.getThumbnailView().noOp();
        }
        ((AffineViewPort) geneInfoPanel).clearCache();
        imagesPanel = null;
        gui = null;
    }

    public void refresh() {
        revalidate();
        repaint();
    }

    public void setControlsEnabled(boolean b) {

    }

    public void updateStatus(String s, boolean b) {

    }

    private void initComponents() {
        System.out.println("NewMainPanel.initComponents");
        // controlsPanel and loadImagesButton must exist before initToolBars, because every toolbar
        // method adds to controlsPanel and addRegisterToolBar adds that button.
        controlsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;        
        loadImagesButton = new JButton(gui.getTerms().getAction("Load Images"));
        initToolBars();

        imagesPanel = createImagesPanel(gui);
        gridPanel = createGridPanel(gui);
        geneInfoPanel = new AffineViewPort();

        // Rows 0, 1, 3, 7 and 8 are used, and GridBagLayout gives empty rows no height, so the
        // gaps add no space. With vertical weights of 0 for images, 0.5 for the grid and 1.0 for
        // the viewport, extra height goes one third to the grid and two thirds to the viewport.
        setLayout(new GridBagLayout());
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.fill = GridBagConstraints.BOTH;
        constraints2.anchor = GridBagConstraints.WEST;
        // Its weights stay 0, but fill BOTH still stretches it across the column, which gets extra
        // width from the rows below that have weightx 1.0.
        add(controlsPanel, constraints2);
        imagesPanel.setBorder(GuiUtils.createTitledBorder("Images"));
        GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.gridx = 0;
        constraints3.gridy = 1;
        constraints3.fill = GridBagConstraints.BOTH;
        constraints3.anchor = GridBagConstraints.WEST;
        constraints3.weightx = 1.0;
        constraints3.weighty = 0.0;
        add(imagesPanel, constraints3);
        gridPanel.setBorder(GuiUtils.createTitledBorder("Grid"));
        GridBagConstraints constraints4 = new GridBagConstraints();
        constraints4.gridx = 0;
        constraints4.gridy = 3;
        constraints4.fill = GridBagConstraints.BOTH;
        constraints4.anchor = GridBagConstraints.WEST;
        constraints4.weightx = 1.0;
        constraints4.weighty = .5;
        add(gridPanel, constraints4);

        JPanel thumbnailView = imagesPanel.getThumbnailView();
        // Preferred and minimum sizes are both 150 by 100, so a layout that honors minimum size
        // will not shrink the thumbnail view below that.
        thumbnailView.setPreferredSize(new Dimension(150, 100));
        thumbnailView.setMinimumSize(new Dimension(150, 100));
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.gridx = 0;
        constraints1.gridy = 7;
        constraints1.fill = GridBagConstraints.BOTH;
        constraints1.anchor = GridBagConstraints.WEST;
        constraints1.weightx = 1.0;
        constraints1.weighty = 1.0;
        add(geneInfoPanel, constraints1);
    }

    /**
     * All four methods share one constraints object, and each sets only the fields it needs. The
     * register toolbar must go first, while gridx and gridy are still at their relative defaults,
     * so it lands in the first cell before the others set explicit cells.
     */
    protected void initToolBars() {
        GridBagConstraints constraints = new GridBagConstraints();
        addRegisterToolBar(constraints);
        addGridToolBar(constraints);
        addGeneToolBar(constraints);
        addMeasureToolBar(constraints);
    }

    protected void addGridToolBar(GridBagConstraints constraints) {
        JToolBar gridToolBar = new ImageneToolBar();

        constraints.gridx = 1;
        constraints.gridy = 0;
        createGridButton = new JButton(gui.getTerms().getAction("Create Grid"));
        gridToolBar.add(createGridButton); 
        loadGridButton = new JButton(gui.getTerms().getAction("Load Grid"));
        gridToolBar.add(loadGridButton);
        controlsPanel.add(gridToolBar, constraints);
        constraints.gridx = 1;
        constraints.gridy = 1;
        controlsPanel.add(gridLabel, constraints);        
    }

    protected void addRegisterToolBar(GridBagConstraints constraints) {
        JToolBar imagesToolBar = new ImageneToolBar();
        imagesToolBar.add(loadImagesButton);
        registerImagesButton = new JButton(gui.getTerms().getAction("Register Images"));
        imagesToolBar.add(registerImagesButton);
        controlsPanel.add(imagesToolBar, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        controlsPanel.add(imagesLabel, constraints);
    }

    protected void addGeneToolBar(GridBagConstraints constraints) {
        geneToolBar = new ImageneToolBar();
        constraints.gridx = 2;
        constraints.gridy = 0;
        importTemplateButton = new JButton(gui.getTerms().getAction("Import Template"));
        geneToolBar.add(importTemplateButton);
        loadGeneIdsButton = new JButton(gui.getTerms().getAction("Load Gene IDs"));
        geneToolBar.add(loadGeneIdsButton);     
        controlsPanel.add(geneToolBar, constraints);
        constraints.gridx = 2;
        constraints.gridy = 1;
        // ipady stays 3 on the shared constraints, so the measure toolbar and its label, added
        // later through the same object, also get 3 extra pixels of internal height.
        constraints.ipady = 3;        
        controlsPanel.add(geneInfoLabel, constraints);
    }

    protected void addMeasureToolBar(GridBagConstraints constraints) {
        System.out.println("NewMainPanel.addMeasureToolBar");
        JToolBar measureToolBar = new ImageneToolBar();
        constraints.gridx = 3;
        constraints.gridy = 0;
        // These buttons look up actions by ImageneActions keys, while the other toolbar buttons
        // use literal action names.
        firstMeasureButton = new JButton(gui.getTerms().getAction(ImageneActions.findGridAction));
        measureToolBar.add(firstMeasureButton);
        secondMeasureButton = new JButton(gui.getTerms().getAction(ImageneActions.findSpotsQuicklyAction));
        measureToolBar.add(secondMeasureButton);
        thirdMeasureButton = new JButton(gui.getTerms().getAction(ImageneActions.measureAction));
        measureToolBar.add(thirdMeasureButton);
        controlsPanel.add(measureToolBar, constraints);
        constraints.gridx = 3;
        constraints.gridy = 1;
        controlsPanel.add(processLabel, constraints);
    }

    public NewGridPanel getGridPanel() {
        return gridPanel;
    }

    public JButton getActionButton() {
        return actionButton;
    }

    /**
     * Assumes geneInfoPanel is still the AffineViewPort made in initComponents. An override that
     * assigns another panel type makes this cast throw ClassCastException. The renderer reads the
     * same workspace image data that the default images panel is built from.
     */
    protected void initGeneInfoPanel() {
        AffineViewPort viewport = (AffineViewPort) geneInfoPanel;
        viewport.addPaintable(new LutImageRenderer(gui.getWorkspace().getImageData()));
        // link the viewport to the GUI's main view
        ViewportController.registerController(viewport, gui.getPlot());
    }
}
