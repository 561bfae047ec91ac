/*
 * Builds the image view's tools and actions in one static call and keeps each in a public static
 * field. createActions takes the action registry, tool manager, viewport, grid actions and labels
 * from the ChartView. It creates every tool or action against the same ImageSet and stores it in
 * the ActionMap under one of the label constants. Tools first pass through
 * ToolManager.addToolWithIcons, and the ActionMap gets that call's return value; plain actions are
 * registered as they are. The static fields stay null until createActions runs, and each later
 * call replaces them.
 */
package com.ixbenia.image.Object;

import com.syrevan.action.ActionMap;
import com.syrevan.common.io.ObservableFile;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ChartView;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.UiSettings;
import com.ixbenia.image.tools.IntensityTool;
import com.ixbenia.image.tools.RotateTool;
import com.ixbenia.image.tools.TranslateTool;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.void_.tool.RulerTool;
import com.ixbenia.void_.tool.ScrollTool;
import com.ixbenia.void_.tool.ToolManager;
import com.ixbenia.void_.tool.ZoomTool;

/**
 * Creates and holds the actions and tools of the image view.
 */
public class ImageActions {

    /**
     * Display names that double as ActionMap keys. RemoveImagesAction also uses
     * removeSelectedImagesLabel as its own name and passes it to the wizard advice.
     */
    public static final String loadImagesLabel = "Load Images";
    public static final String translateImagesLabel = "Translate Images";
    public static final String rotationLabel = "Rotate Images";
    public static final String removeSelectedImagesLabel = "Remove Selected Images";
    public static final String zoomLabel = "Zoom";
    public static final String rulerLabel = "Ruler";
    public static final String intensityLabel = "Image Intensities";
    public static final String scrollLabel = "Scroll";
    public static final String registerImagesLabel = "Register Images";
    public static final String loadImagesFromFileSystemLabel = "Load Images from File System";

    /**
     * File names resolved through ResourceLoader.getIcon.
     */
    public static final String rotationIconName = "rotation1.gif";
    public static final String removeIconName = "fileremove.gif";
    public static final String openIconName = "fileopen.gif";
    public static final String intensityIconName = "intensityicon.gif";
    public static final String rulerIconName = "rulericon.gif";
    public static final String zoomInIconName = "zoominicon.gif";
    public static final String handIconName = "hand.gif";
    public static final String autoAlignIconName = "autoalign.gif";
    public static final String autoPlacementIconName = "autoplacement.gif";

    /**
     * Second-icon variants, such as the disabled icon handed to the remove action.
     */
    public static final String removedIconName = "fileremoved.gif";
    public static final String openDisabledIconName = "fileopend.gif";
    public static final String panIconName = "pand.gif";
    public static final String rotationDisabledIconName = "rotation1d.gif";
    public static final String rulerDisabledIconName = "rulericond.gif";
    public static final String zoomInDisabledIconName = "zoominiconD.gif";
    public static final String intensityDisabledIconName = "intensityicond.gif";
    public static final String handDisabledIconName = "handd.gif";
    public static final String autoAlignDarkIconName = "autoalign_dark.gif";
    public static final String autoPlacementDarkIconName = "autoplacement_dark.gif";

    /**
     * Assigned only by createActions, so reading one before that call yields null.
     */
    public static TranslateTool translateAction;
    public static RotateTool rotateAction;
    public static RemoveImagesAction removeAction;
    public static ZoomTool zoomAction;
    public static RulerTool rulerAction;
    public static IntensityTool intensityAction;
    public static ScrollTool scrollAction;
    public static AutoAlignImagesAction registerAction;
    public static LoadImageAction loadAction;
    public static com.ixbenia.image.Object.LoadFileAction loadFromFileSystemAction;


    private ImageActions() {
        // Private constructor so that no instance is made.
    }

    public static void createActions(ChartView window, ImageSet document, ObservableFile clsDocument, UiSettings uiSettingsOptions) {

        // Everything registered below shares these objects from the window, so all tools act on
        // the same viewport and document.
        ActionMap at = window.getTerms();
        ToolManager tb = window.getSettings();
        AffineViewPort panel = window.getPlot();
        ImageGridActions gridAction = window.getDocument();

        ResourceLoader uiLoader = ResourceLoader.instance;

        // Initialize the various actions.
        translateAction = new TranslateTool(document, panel);
        // Translate receives the same icon file for both icon arguments, as do rotate, zoom,
        // intensity and scroll. Only the ruler gets a distinct disabled icon.
        at.putAction(translateImagesLabel, tb.addToolWithIcons(translateAction, translateImagesLabel,
                uiLoader.getIcon("translateImg.gif"), uiLoader.getIcon("translateImg.gif")));


        rotateAction = new RotateTool(document, panel);
        at.putAction(rotationLabel, tb.addToolWithIcons(rotateAction, rotationLabel, uiLoader.getIcon("rotateImg.gif"), uiLoader.getIcon("rotateImg.gif")));

        // Unlike tools, plain actions go straight into the ActionMap without the tool manager. The
        // remove action stores its disabled icon itself.
        removeAction = new RemoveImagesAction(document, uiLoader.getIcon(removeIconName), uiLoader.getIcon(removedIconName));
        at.putAction(removeSelectedImagesLabel, removeAction);


        // Both load actions take the same grid actions, viewport, document and settings; they
        // differ only in class and label.
        loadAction = new LoadImageAction(gridAction, panel, document, uiSettingsOptions);
        at.putAction(loadImagesLabel, loadAction);

        zoomAction = new ZoomTool(panel);
        at.putAction(zoomLabel, tb.addToolWithIcons(zoomAction, zoomLabel, uiLoader.getIcon("zoomImg.gif"), uiLoader.getIcon("zoomImg.gif")));


        // Ruler and intensity also receive the window's labels. The intensity tool works on the
        // document rather than the viewport.
        rulerAction = new RulerTool(panel, window.getLabels());
        at.putAction(rulerLabel, tb.addToolWithIcons(rulerAction, rulerLabel, uiLoader.getIcon(rulerIconName), uiLoader.getIcon(rulerDisabledIconName)));


        intensityAction = new IntensityTool(document, window.getLabels());
        at.putAction(intensityLabel, tb.addToolWithIcons(intensityAction, intensityLabel, uiLoader.getIcon("intensityicon_old.gif"),
                uiLoader.getIcon("intensityicon_old.gif")));


        scrollAction = new ScrollTool(panel);
        at.putAction(scrollLabel, tb.addToolWithIcons(scrollAction, scrollLabel, uiLoader.getIcon("scroll.gif"), uiLoader.getIcon("scroll.gif")));


        // The auto-align action is registered under the Register Images label.
        registerAction = new AutoAlignImagesAction(document);
        at.putAction(registerImagesLabel, registerAction);

        loadFromFileSystemAction = new LoadFileAction(gridAction, panel, document, uiSettingsOptions);
        at.putAction(loadImagesFromFileSystemLabel, loadFromFileSystemAction);
    }

}
