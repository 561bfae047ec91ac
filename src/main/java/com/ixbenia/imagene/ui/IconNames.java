/*
 * Holds the file names of GIF images as public string constants, one per tool or command, grouped
 * by area: image handling, grid editing, templates, gene IDs and measurement, plots and selection,
 * and spot adjustment. Values are bare file names with no directory, so whichever code resolves
 * them decides the folder they are read from.
 */
package com.ixbenia.imagene.ui;

/**
 * Only constants live here; no method reads the files, so none of these strings is checked against
 * an image on disk.
 */
public final class IconNames {

    public static final String loadImageIcon = "loadImage.gif";
    public static final String rotateImageIcon = "rotateImg.gif";
    public static final String translateImageIcon = "translateImg.gif";
    public static final String autoAlignIcon = "autoAlignImg.gif";
    public static final String zoomImageIcon = "zoomImg.gif";

    /**
     * Several values do not mirror their field names: createGridIcon is crtGrid.gif and
     * measureIcon is mkMeasure.gif. When renaming image files, search by the string value rather
     * than by the field name.
     */
    public static final String createGridIcon = "crtGrid.gif";
    public static final String loadGridIcon = "loadGrid.gif";
    public static final String saveGridIcon = "saveGrid.gif";
    public static final String clearGridIcon = "clearGrid.gif";
    public static final String findGridIcon = "findGrid.gif";

    /**
     * The value is spelled hidegrid.gif with a lower-case g, unlike showGrid.gif. JAR entry names
     * are case-sensitive, so a file renamed to match the field name would no longer match this
     * string.
     */
    public static final String hideGridIcon = "hidegrid.gif";
    public static final String showGridIcon = "showGrid.gif";

    /**
     * The sub-grid value carries an extra "Man" suffix, adjustSubGridMan.gif, that the meta-grid
     * value lacks.
     */
    public static final String adjustSubGridIcon = "adjustSubGridMan.gif";
    public static final String adjustMetaGridIcon = "adjustMetaGrid.gif";

    public static final String loadTemplateIcon = "loadTemplate.gif";
    public static final String saveTemplateIcon = "saveTemplate.gif";
    public static final String importTemplateIcon = "importTemplate.gif";
    public static final String exportTemplateIcon = "exportTemplate.gif";

    public static final String loadGeneIdIcon = "loadGeneId.gif";
    public static final String clearGeneIdIcon = "clearGeneId.gif";
    public static final String measureIcon = "mkMeasure.gif";
    public static final String normalizeIcon = "normalize.gif";
    public static final String analyzeIcon = "analyze.gif";
    public static final String reviewIcon = "review.gif";
    public static final String autoAdjustSpotIcon = "autoAdjustSpot.gif";
    public static final String manualAdjustSpotIcon = "manAdjustSpot.gif";

    public static final String flagSpotsIcon = "flagSpots.gif";

    public static final String printIcon = "print.gif";
    public static final String  saveIcon = "save.gif";
    public static final String zoomIcon = "zoom.gif";
    public static final String selectPointsIcon = "selectPointsOnPlots.gif";

    public static final String lassoSelectIcon = "lassoSelect.gif";


    /**
     * The old and current intensity constants name two distinct files, so each GIF can be replaced
     * without affecting the other.
     */
    public static final String oldIntensityIcon = "intensityicon_old.gif";
    public static final String intensityIcon = "intensityicon.gif";

    public static final String scrollIcon = "scroll.gif";
    public static final String rectAdjustIcon = "rectAdjust.gif";
    public static final String lassoAdjustIcon = "lassoAdjust.gif";

    public static final String markLassoIcon = "markLasso.gif";


    public static final String supportCenterIcon = "supportCenter.gif";
}
