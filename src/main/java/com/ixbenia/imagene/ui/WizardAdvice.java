/*
 * Supplies the help text shown for wizard tools, together with the labels, fonts, borders and
 * colours used to style wizard buttons. getAdviceText picks the text by a numeric category and an
 * exact tool name: category 0 matches ImageneActions constants, 1 and 2 match literal image and
 * grid tool names, and 3 matches WizardDialog plot labels. The two apply methods restyle an
 * AbstractButton as enabled or disabled. A single static selectedName is stored and read through a
 * package-private setter and a public getter.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.imagene.action.ImageneActions;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

/**
 * Advices to go in wizards
 */
public class WizardAdvice {

    /**
     * These strings and the style constants below are package-private, so they are readable only
     * from classes in this package.
     */
    static final String wizardTitle = "ImaGene wizard";

    /**
     * Three button captions: skip the current advice, follow it, or move to the next advice.
     */
    static final String skipAdviceLabel = "Skip this advice";


    static final String followAdviceLabel = "Follow the advice";

    static final String nextAdviceLabel = "Next advice";


    /**
     * If Times New Roman is not installed, the Java runtime substitutes a default font for this
     * name instead of failing.
     */
    static final Font titleFont = new Font("Times New Roman", Font.BOLD, 14);

    /**
     * One border instance of each kind is shared by every button it is applied to; the standard
     * Swing borders used here carry no per-component state.
     */
    static final BevelBorder bevelBorder = new BevelBorder(BevelBorder.RAISED);
    static final EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.LOWERED);

    /**
     * Foreground colour that applyEnabledStyle gives to enabled buttons.
     */
    static final Color accentColor = new Color(98, 0, 195);
    /**
     * Only categories 0 and 2 have named constants; getAdviceText tests for 1 and 3 as bare
     * literals.
     */
    static final int categoryAdvice = 0;

    static final int categoryGrid = 2;
    static final Color grayColor = Color.gray;
    static final Color darkGrayColor = Color.darkGray;
    /**
     * Both fonts are copied from GuiUtils when this class is initialised, so GuiUtils's static
     * fonts must already be set by then. dialogFont is a separate 14-point plain font.
     */
    static final Font boldFont = GuiUtils.boldDialogFont;
    static final Font labelFont = GuiUtils.dialogFont;
    static final Font dialogFont = new Font("Dialog",  Font.PLAIN,  14);


    /**
     * One value is shared by every caller in the JVM. It starts as null and is written without
     * synchronisation.
     */
    private static String selectedName = null;

    /**
     * Finds the advice by category, then by case-sensitive exact name comparison; the first
     * matching name wins. Example: (2, "Clear Grid") returns the clear-grid text, while (2, "clear
     * grid") matches nothing. For categories 0 to 3 the name is dereferenced, so a null name
     * throws NullPointerException; any other category returns without reading the name.
     */
    public static String getAdviceText(int category, String name) {
        // Category 0 compares against constants in ImageneActions, so which text is returned
        // follows whatever values those constants hold.
        if (category == categoryAdvice) {
            if (name.equals(ImageneActions.reviewAction)) {
                // Every non-empty text returned here ends with a newline.
                return "You can review previously quantified data if you saved it on your hard disk. Just select *.sst file to load.\n";
            } else if (name.equals(ImageneActions.editBatchAction)) {
                return "Use batch editor to process several images in unsupervised mode. Click Add Batch Entries to add new group of images. " +
                        "For every group of images specify settings, grid, gene ID files and the output directory.\n";
            } else if (name.equals(ImageneActions.screenCaptureAction)) {
                return "Save screen shot of loaded image with existing grid.\n";
            } else if (name.equals(ImageneActions.settingsAction)) {
                return "Change advanced settings for grid/spot finding, segmentation, quality flagging, controls.\n";
            } else if (name.equals(ImageneActions.exportProfileAction)) {
                return "Use this tool to export measurements to XML format (MAGE-ML format).\n";
            } else if (name.equals(ImageneActions.saveDataAction)) {
                return "Use this button to save all segmentation and measurement data in tab delimited text file for further analysis " +
                        "in GeneSight or any other compatible package. " +
                        "Data will also be saved in ImaGene (*.sst) format, to review these data again go to File->Review Results\n";
            } else if (name.equals(ImageneActions.findSpotsQuicklyAction)) {
                return "Use this tool to auto adjust location and size of all individual spots after the grid is aligned.\n";
            } else if (name.equals(ImageneActions.findGridAction)) {
                return "Use this tool to perform auto alignment of the grid on loaded image(s).\n";
            } else if (name.equals(ImageneActions.normalizeAction)) {
                return "Use this panel to set up settings for normalization of raw data. Button in the bottom of the panel wil execute " +
                        "normalization and produce a separate table with normalizaed data. Normalized data can be saved as a report TXT file. " +
                        "Normalization settings can be saved together with general settings under File->Settings menu.\n";
            }
        } else if (category == 1) {
            if (name.equals("Translate Images")) {
                return "Use this tool to change position of an image with respect to a grid or another image.\n";
            } else if (name.equals("Rotate Images")) {
                return "Use this tool to change rotation of an image with respect to a grid or another image.\n";
            } else if (name.equals("Remove Selected Images")) {
                return "Use this tool to remove one or more images from the view.\n";
            } else if (name.equals("Load Images")) {
                return "Use this tool to load one or more images.\n";
            } else if (name.equals("Zoom")) {
                return "Use this tool to zoom in and out on images. Left-click to zoom in, right-click to zoom out. " +
                        "Double right-click to restore original zoom. You can also zoom onto parts of images using image navigation window on the Main panel.\n";
            } else if (name.equals("Ruler")) {
                return "Use this tool to measure distance between two points on an image. Click on the first point and move cursor to the " +
                        "other point not releasing the mouse button. Distance will be given in pixels on the status bar under the image.\n";
            } else if (name.equals("Image Intensities")) {
                return "Use this tool to measure pixel intensity. Intensity will be given on the status bar under the image.\n";
            } else if (name.equals("Scroll")) {
                return "Use this tool to scroll through an image. 'Grab' the image by pressing the left mouse button and move it around.\n";
            } else if (name.equals("Rotate Images")) {
                return "Use this tool to change rotation of an image with respect to a grid or another image.\n";
            }
        } else if (category == categoryGrid) {
            if (name.equals("Adjust Subgrid")) {
                return "Use this tool to adjust subgids. Select a subgrid to adjust. You can move it and adjust its corners.\n";
            } else if (name.equals("Adjust Metagrid")) {
                return "Use this tool to adjust metagids. Select a metagrid to adjust. You can move it and adjust its corners.\n";
            } else if (name.equals("Adjust Spot")) {
                return "Use this tool to adjust individual spots. Select a spot to adjust. You can move it and adjust its size.\n";
            } else if (name.equals("Lasso Adjust")) {
                return "Use this tool to adjust location for groups of spots. Select a group of spots by drawing a closed boundary around it.\n";
            } else if (name.equals("Rectangle Adjust")) {
                return "Use this tool to adjust location for groups of spots. Select a group of spots by creating a rectangular boundary around it.\n";
            } else if (name.equals("Clear Grid")) {
                return "Use this tool to clear the existing grid.\n";
            }  else if (name.equals("Clear MetaGrid")) {
                return "Use this tool to clear one or more fields in the grid.\n";
            } else if (name.equals("Create Grid")) {
                 return "Use this tool to create a new subgrid. Enter number of rows/columns and min/max diameter for the spots. Click on Place Grid button and click on the image in four locations where you want to put subgrid corners.\n";
            } else if (name.equals("Create Metagrid")) {
                return "Use this tool to create a new metagrid. Enter number of metarows/metacolumns. Click on Place Grid button and click on the image in the locations where you want to put corner subgrids.\n";
            } else if (name.equals("Load Grid")) {
                return "Use this tool to load existing grid file.\n";
            } else if (name.equals("Duplicate Metagrid")) {
                return "Use this tool to create multiple copies of existing grid (useful for multi-field grids). Left-click on the grid you want to copy and create its copies by left clicks on the image. Right-click to stop copying.\n";
            } else if (name.equals("Save Grid")) {
                return "Use this tool to save created grid to the file.\n";
            } else if (name.equals("Tag spots")) {
                return "Use this tool to flag spots manually. Right-click on the image, select type of a flag and click on any spot to flag. You can flag one spot at a time or use rectangular selection to flag multiple spots.\n";
            } else if (name.equals("Tag spots with lasso")) {
                return "Use this tool to flag spots manually using lasso. Right-click on the image, select type of a flag and draw lasso around spots you want flagged.\n";
            } else if (name.equals("Load Gene IDs")) {
                return "Use this tool to load gene IDs for the spots. Gene ID file should be consistent with the present grid structure.\n";
            } else if (name.equals("Clear Gene IDs")) {
                return "Use this tool to clear all gene IDs.\n";
            } else if (name.equals("Rectangle Adjust")) {
                return "Use this tool to adjust location for groups of spots. Select a group of spots by creating a rectangular boundary around it.\n";
            } else if (name.equals("Load Template")) {
                return "Use this tool to load existing template file or array design. Template contains gene IDs as well as grid structure.\n";
            } else if (name.equals("Save Template")) {
                return "Use this tool to save template. This way you will save not only the grid structure, but also assigned gene IDs.\n";
            } else if (name.equals("Hide Grid")) {
                // The text describes both hiding and showing, so a single entry serves both.
                return "Use this tool to hide/show visualization of a grid.\n";
            } else if (name.equals("Hide Grid")) {
                return "Use this tool to hide/show visualization of a grid.\n";
            } else if (name.equals("Convert to Single Subgrid")) {
                return "Use this tool to convert metagrid to single subgrid. This way you will be able to re-use a resulting subgrid to create a larger metagrid. Useful for constructing multi-level metagrids.\n";
            } else if (name.equals("Edit Grid Properties")) {
                return "Use this tool to change grid properties such as spot size and field name.\n";
            } else if (name.equals("Export Template")) {
                return "Use this tool to export existing grid and gene IDs into GAL or MAGE-ML format.\n";
            } else if (name.equals("Import Template")) {
                return "Use this tool to import grid and gene IDs (template) from GAL or MAGE-ML  format.\n";
            }
        }  else if (category == 3) {
            if (name.equals(WizardDialog.PLOTS_LABEL)) {
                return "Use these tools to visualize your data. You can choose between histogram, scatter plot and box plot. If two images are loaded, you can use GenePie and M-A plot.\n";
            } else if (name.equals(WizardDialog.SCATTER_PLOT_LABEL)) {
                return "Use this tool to plot two measurements against each other. Measurements can come from two different channels. You can use normalized signal, log scale, select a spot, print or save the plot.\n";
            } else if (name.equals(WizardDialog.HISTOGRAM_LABEL)) {
                return "Use this tool to visualize distribution of a single measurement. You can use log scale, print or save the plot. You can also use vertical " +
                        "bars to find out how many genes are located between and beyond specific boundaries\n";
            } else if (name.equals(WizardDialog.BOX_PLOT_LABEL)) {
                return "Use this tool to visualize distribution of a single measurement between different categories of spots (between different subgrids, " +
                        "rows, control types etc). You can use normalized signal, log scale, select a spot, print or save the plot.\n";
            } else if (name.equals(WizardDialog.MAPLOT_LABEL)) {
                return "Use this tool to visualize differences in signal measurements between two channels depending on average signal intensity. You can use " +
                        "normalized signal, select a spot, print or save the plot.\n";
            } else if (name.equals(WizardDialog.GENEPIE_LABEL)) {
                return "This tool visualizes relative strengths of signal in two channels through piecharts arranged into virtual array. You can use normalized " +
                        "signal, select a spot, print or save the plot.\n";
            }
        }
        // An unknown category or an unmatched name in a known category returns an empty string
        // instead of null.
        return "";
    }


    /**
     * Sets font, colour and the enabled flag, but leaves the border alone, so a button earlier
     * given applyDisabledStyle keeps the etched border.
     */
    static void applyEnabledStyle(AbstractButton btn) {
        btn.setFont(boldFont);
        btn.setForeground(accentColor);
        btn.setEnabled(true);
    }

    /**
     * Changes only colour and border; the button's enabled flag and font stay as they were, so a
     * button styled as enabled keeps its bold font and stays clickable.
     */
    static void applyDisabledStyle(AbstractButton btn) {
         btn.setForeground(darkGrayColor);
        btn.setBorder(etchedBorder);
    }

    static void setSelectedName(String name) {
        // Stores the name without validation; null is accepted and replaces any earlier value.
        selectedName = name;
    }

    public static String getSelectedName() {
        // Returns the last value set here, or null if nothing has been set.
        return selectedName;
    }

}
