/*
 * Registers the application's actions in the GUI's action map and ties each one's enabled state to
 * live workspace conditions. installActions runs the whole sequence: it creates the template
 * store, keeps grid selection and image editing in step with the workspace state, and lets the
 * grid and image libraries add their own actions. It then registers this application's handlers
 * and sorts actions into enable groups for spots, images and grid. Each group follows an
 * observable boolean fed by listeners on the image set, the grid and its edit guard. The edition
 * checks decide which group some actions join, including a group built with a constant false.
 */
package com.ixbenia.imagene.action;

import com.syrevan.action.ActionMap;
import com.syrevan.action.ConfigurableEnableGroup;
import com.syrevan.action.EnableGroup;
import com.syrevan.common.io.ObservableFile;
import com.syrevan.observable.ObservableBoolean;
import com.syrevan.observable.ObservableInt;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.action.GridActions;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.grid.events.SelectionListener;
import com.ixbenia.i18n.Terms;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.Object.ImageActions;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.FlagListener;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.util.ResourceLoader;

import static com.ixbenia.imagene.SettingsKeys.IMAGENE_BASE_KEY;

import java.io.File;

import javax.swing.Action;

public class ImageneActions
{
    /**
     * Each key is the localized term, so the same string serves as the action map key and,
     * presumably, the label. Actions from the grid and image libraries are looked up further down
     * by fixed English names instead.
     */
    public static final java.lang.String exitAction = Terms.lookup(IMAGENE_BASE_KEY, "EXIT");
    public static final java.lang.String findSpotsSlowlyAction = Terms.lookup(IMAGENE_BASE_KEY, "FIND_SPOTS_SLOWLY");
    public static final java.lang.String findSpotsQuicklyAction = Terms.lookup(IMAGENE_BASE_KEY, "FIND_SPOTS_QUICKLY");
    public static final java.lang.String measureAction = Terms.lookup(IMAGENE_BASE_KEY, "MEASURE");
    public static final java.lang.String normalizeAction = Terms.lookup(IMAGENE_BASE_KEY, "NORMALIZE");
    public static final java.lang.String clearAllAction = Terms.lookup(IMAGENE_BASE_KEY, "CLEAR_ALL");
    public static final java.lang.String rigidifyAction = Terms.lookup(IMAGENE_BASE_KEY, "RIGIDIFY");
    public static final java.lang.String helpAction = Terms.lookup(IMAGENE_BASE_KEY, "HELP");
    public static final java.lang.String aboutAction = Terms.lookup(IMAGENE_BASE_KEY, "ABOUT");
    public static final java.lang.String wizardOnAction = Terms.lookup(IMAGENE_BASE_KEY, "WIZARD_ON");
    public static final java.lang.String wizardOffAction = Terms.lookup(IMAGENE_BASE_KEY, "WIZARD_OFF");
    public static final java.lang.String updateAction = Terms.lookup(IMAGENE_BASE_KEY, "UPDATE");
    public static final java.lang.String findGridAction = Terms.lookup(IMAGENE_BASE_KEY, "FIND_GRID");
    public static final java.lang.String findGridTestAction = Terms.lookup(IMAGENE_BASE_KEY, "FIND_GRID_TEST");
    public static final java.lang.String testingOnlyAction = Terms.lookup(IMAGENE_BASE_KEY, "TESTING_ONLY");
    public static final java.lang.String reviewAction = Terms.lookup(IMAGENE_BASE_KEY, "REVIEW");
    public static final java.lang.String editBatchAction = Terms.lookup(IMAGENE_BASE_KEY, "EDIT_BATCH");
    public static final java.lang.String screenCaptureAction = Terms.lookup(IMAGENE_BASE_KEY, "SCREEN_CAPTURE");
    public static final java.lang.String undoAction = Terms.lookup(IMAGENE_BASE_KEY, "UNDO");
    public static final java.lang.String redoAction = Terms.lookup(IMAGENE_BASE_KEY, "REDO");
    public static final java.lang.String exportProfileAction = Terms.lookup(IMAGENE_BASE_KEY, "EXPORT_PROFILE");
    public static final java.lang.String saveDataAction = Terms.lookup(IMAGENE_BASE_KEY, "SAVE_DATA");
    public static final java.lang.String settingsAction = Terms.lookup(IMAGENE_BASE_KEY, "SETTINGS");
    public static final java.lang.String supportAction = Terms.lookup(IMAGENE_BASE_KEY, "SUPPORT");

    /**
     * Plain file names handed to ResourceLoader.getIcon; of these, only the undo and redo names
     * are loaded in this class.
     */
    public static final java.lang.String spotFindIcon1 = "spotfind1.gif";
    public static final java.lang.String spotFindIcon2 = "spotfind2.gif";
    public static final java.lang.String rigidifyIcon = "rigidifyicon.gif";
    public static final java.lang.String nothingIcon = "nothing.gif";
    public static final java.lang.String undoIcon = "undo.gif";
    public static final java.lang.String redoIcon = "redo.gif";
    public static final java.lang.String undoDisabledIcon = "undod.gif";
    public static final java.lang.String redoDisabledIcon = "redod.gif";
    public static final java.lang.String rigidifyDisabledIcon = "rigidifyicond.gif";
    public static final java.lang.String spotFindDisabledIcon2 = "spotfind2d.gif";
    public static final java.lang.String spotFindDisabledIcon1 = "spotfind1d.gif";
    public static final java.lang.String cameraIcon = "camera.gif";

    /**
     * Resolved once when the class loads, as a subfolder named Templates under the ResourceLoader
     * path.
     */
    public static final File templatesDirectory = new File(ResourceLoader.instance.getPath() + File.separator +
                                                           "Templates");

    /**
     * Replaced on every installActions call; getTemplateManager returns null until the first call.
     */
    protected static ObservableFile templateManager;

    /**
     * Handler instances built in registerActions and also stored in the action map under their
     * keys.
     */
    private static ExitAction exitHandler;
    private static AboutAction aboutHandler;
    private static ReviewResultsAction reviewHandler;
    private static BatchEditorAction editBatchHandler;
    private static WizardAction wizardOffHandler;
    private static SupportCenterAction supportHandler;
    private static NormalizeAction normalizeHandler;
    private static MeasureAction measureHandler;
    private static ScreenCaptureAction screenCaptureHandler;
    private static AutoAdjustSpotsAction quickFindHandler;
    private static AutoGridAlignAction findGridHandler;
    private static HelpAction helpHandler;
    private static SettingsAction settingsHandler;

    /**
     * Enable groups built in the create methods; each is constructed either with an observable
     * condition or with a constant true or false.
     */
    private static EnableGroup spotFindGroup;
    private static EnableGroup spotFindToggleAction;
    private static EnableGroup disabledStateAction;
    private static EnableGroup enabledStateAction;
    private static EnableGroup gridGroupAction;
    private static EnableGroup testingToggleAction;
    private static EnableGroup imageGroupAction;
    private static EnableGroup loadImagesAction;
    private static EnableGroup imageEditGroupAction;
    private static EnableGroup gridEditGroupAction;
    private static EnableGroup placeGridAction;
    private static EnableGroup disabledGridAction;
    private static EnableGroup metaGridAction;
    private static EnableGroup clearMetaGridAction;
    private static EnableGroup wizardToggleAction;

    /**
     * Only static members, so no instances are made.
     */
    private ImageneActions()
    {
    }

    /**
     * Order matters: the library actions must exist before registerActions checks for them, and
     * registerActions must run before the create methods fetch actions by key. createImageActions
     * must also run before createGridActions, because the latter adds template actions to
     * loadImagesAction, which is null until createImageActions has set it.
     */
    public static void installActions(ImageneGui gui)
    {
        // Taken from the passed gui, while the rest of the method reaches the workspace through
        // ImageneGui.getInstance(), so the two are expected to be the same GUI.
        ActionMap actions = gui.getTerms();

        templateManager = new ObservableFile(templatesDirectory);

        // Sets the headless starting state right away; the listener below only reacts to later
        // state changes.
        if (gui.isHeadless())
        {
            gui.getWorkspace().getGrid().setSelectionActive(false);
            gui.getWorkspace().getImageSet().setEnabledAll(false);
        }

        ImageneGui.getInstance().getWorkspace().getState().addListener(
            new ObservableInt.IntListener()
            {
                public void onValueChanged(ObservableInt value)
                {
                    // Enabled only when the state value is 0 and the GUI is not headless. With
                    // state 2, grid selection is turned off and every image is disabled; a return
                    // to 0 turns both back on.
                    final boolean enabled = value.getValue() == 0 & !ImageneGui.getInstance().isHeadless();
                    ImageneGui.getInstance().getWorkspace().getGrid().setSelectionActive(enabled);
                    ImageneGui.getInstance().getWorkspace().getImageSet().setEnabledAll(enabled);
                }
            });

        // Creates the grid's actions, including "Adjust Spot", with the grid directory and the
        // shared template store.
        GridActions.createActions(ImageneGui.getInstance(),
                ImageneGui.getInstance().getWorkspace().getGrid(),
                ImageneGui.getInstance().getWorkspace().getSettings().getGridSettings(),
                ImageneGui.getInstance().getWorkspace().getSettings().getGeneralSettings().getGridDir(),
                templateManager);

        // Creates the image library's actions, such as "Load Images" and "Rotate Images", which
        // createImageActions later fetches by name.
        ImageActions.createActions(ImageneGui.getInstance(),
                                   ImageneGui.getInstance().getWorkspace().getImageSet(),
                                   ImageneGui.getInstance().getWorkspace().getSettings().getGeneralSettings().getImageDir(),
                                   ImageneGui.getInstance().getWorkspace().getSettings().getUiSettings());

        registerActions(ImageneGui.getInstance(), templateManager);

        createSpotActions(actions);

        createImageActions(ImageneGui.getInstance().getWorkspace().getImageSet(), actions);

        createGridActions(ImageneGui.getInstance().getWorkspace().getGrid(), actions);
    }

    public static ObservableFile getTemplateManager()
    {
        return templateManager;
    }

    /**
     * Puts review, batch editing, quick spot finding, grid finding and measuring into groups
     * driven by the workspace state, by whether images are loaded and by whether the grid has
     * spots.
     */
    private static void createSpotActions(ActionMap actions)
    {
        // Starts false and changes only when the image set reports a flag-ten event, so an image
        // set that already holds images still reads false until such an event.
        final ObservableBoolean.SettableBoolean imagesLoaded = ObservableBoolean.settable(false);

        ImageneGui.getInstance().getWorkspace().getImageSet().addObserver(new StateListener()
        {
            public void onStateChange(FlagEvent event)
            {
                if (event.isFlagTen())
                {
                    imagesLoaded.set(ImageneGui.getInstance().getWorkspace().getImageSet().size() > 0);
                }
            }
        });

        final ObservableBoolean.SettableBoolean gridHasSpots = ObservableBoolean.settable(false);

        ImageneGui.getInstance().getWorkspace().getGrid().addListener(new GridEventListener()
        {
            public void onGridEvent(GridEvent event)
            {
                // Recomputed on every grid event, whatever its kind, from the current spot count.
                gridHasSpots.set(ImageneGui.getInstance().getWorkspace().getGrid().getSpotCount() > 0);
            }
        });

        // In the demo edition this is a constant false; otherwise it is true while the workspace
        // state equals 0.
        ObservableBoolean spotFindEnabled = Edition.isDemo() ? ObservableBoolean.settable(false) :
                                            ObservableInt.equalsValue(
                                                ImageneGui.getInstance().getWorkspace().getState(), 0);

        spotFindGroup = new ConfigurableEnableGroup(spotFindEnabled);

        // Enabled when any one of the three conditions holds. In the demo edition, with images
        // loaded and no spots, the result is true through imagesLoaded alone.
        spotFindToggleAction = new ConfigurableEnableGroup(
            ObservableBoolean.or(imagesLoaded, ObservableBoolean.or(gridHasSpots, spotFindEnabled)));

        // Neither group is filled here; they only fix an enabled or disabled state.
        disabledStateAction = new EnableGroup(false);

        enabledStateAction = new EnableGroup(true);

        // Built from the same state test as spotFindEnabled but without the demo override, so
        // review follows the state in every edition.
        ObservableBoolean noSelection = ObservableInt.equalsValue(
            ImageneGui.getInstance().getWorkspace().getState(), 0);

        gridGroupAction = new ConfigurableEnableGroup(noSelection);
        gridGroupAction.addAction(actions.getAction(reviewAction));

        spotFindGroup.addAction(actions.getAction(editBatchAction));

        spotFindToggleAction.addAction(actions.getAction(findSpotsQuicklyAction));
        spotFindToggleAction.addAction(actions.getAction(findGridAction));

        // In result reviewer mode, measure is also placed in a group built with a constant false.
        if (ImageneApp.resultReviewerMode)
        {
            testingToggleAction = new EnableGroup(false);
            testingToggleAction.addAction(actions.getAction(measureAction));
        }

        spotFindToggleAction.addAction(actions.getAction(measureAction));
    }

    /**
     * Builds the image-related groups from two conditions: whether the set holds images and
     * whether the set is active.
     */
    private static void createImageActions(final ImageSet imageSet, ActionMap actions)
    {
        // Seeded from the current size so the groups start out right before any event arrives.
        final ObservableBoolean.SettableBoolean hasImages = ObservableBoolean.settable(imageSet.size() > 0);

        imageSet.addObserver(new StateListener()
        {
            public void onStateChange(FlagEvent event)
            {
                // Unlike the spot listener, this updates on every state change, not only on
                // flag-ten events.
                hasImages.set(imageSet.size() > 0);
            }
        });

        final ObservableBoolean.SettableBoolean imageSetActive = ObservableBoolean.settable(imageSet.isActive());

        imageSet.addListener(new FlagListener()
        {
            public void onToggle(boolean active)
            {
                imageSetActive.set(active);
            }
        });

        imageGroupAction = new ConfigurableEnableGroup(hasImages);
        loadImagesAction = new ConfigurableEnableGroup(imageSetActive);
        // The editing actions stay enabled while the set either holds images or is active.
        imageEditGroupAction = new ConfigurableEnableGroup(ObservableBoolean.or(hasImages, imageSetActive));

        loadImagesAction.addAction(actions.getAction("Load Images"));

        imageEditGroupAction.addAction(actions.getAction("Translate Images"));
        imageEditGroupAction.addAction(actions.getAction("Rotate Images"));
        imageEditGroupAction.addAction(actions.getAction("Register Images"));
        imageEditGroupAction.addAction(actions.getAction("Remove Selected Images"));

        imageGroupAction.addAction(actions.getAction("Image Intensities"));
    }

    /**
     * Builds the grid editing groups from three conditions: whether the grid has spots, whether
     * selection is active and whether the edit guard holds exactly one index.
     */
    private static void createGridActions(final Grid grid, ActionMap actions)
    {
        final ObservableBoolean.SettableBoolean hasSpots = ObservableBoolean.settable(grid.getSpotCount() > 0);

        grid.addListener(new GridEventListener()
        {
            public void onGridEvent(GridEvent event)
            {
                hasSpots.set(grid.getSpotCount() > 0);
            }
        });

        // Follows the selection flag that the workspace-state listener in installActions switches
        // on and off through setSelectionActive.
        final ObservableBoolean.SettableBoolean selectionActive = ObservableBoolean.settable(grid.isSelectionActive());

        grid.addChangeListener(new SelectionListener()
        {
            public void onSelectionChanged(Grid changedGrid, boolean selected)
            {
                selectionActive.set(selected);
            }
        });

        // True only for exactly one edit-guard index: indices {4} give true, while {} or {1, 2}
        // give false.
        final ObservableBoolean.SettableBoolean singleSelection =
                ObservableBoolean.settable(grid.getEditGuard().getIndices().length == 1);

        grid.getEditGuard().addListener(new CellEventListener()
        {
            public void onCellEvent(CellEvent event)
            {
                singleSelection.set(grid.getEditGuard().getIndices().length == 1);
            }
        });

        gridEditGroupAction = new ConfigurableEnableGroup(hasSpots);
        placeGridAction = new ConfigurableEnableGroup(selectionActive);
        disabledGridAction = new EnableGroup(false);
        // Enabled when the grid has spots or selection is active; Clear Grid and Duplicate
        // Metagrid sit in this group too.
        metaGridAction = new ConfigurableEnableGroup(ObservableBoolean.or(hasSpots, selectionActive));

        placeGridAction.addAction(actions.getAction("Place Grid"));
        metaGridAction.addAction(actions.getAction("Adjust Metagrid"));
        metaGridAction.addAction(actions.getAction("Adjust Subgrid"));

        gridEditGroupAction.addAction(actions.getAction("Adjust Spot"));

        metaGridAction.addAction(actions.getAction("Lasso Adjust"));
        metaGridAction.addAction(actions.getAction("Rectangle Adjust"));
        metaGridAction.addAction(actions.getAction("Place Metagrid"));
        metaGridAction.addAction(actions.getAction("Clear Grid"));

        // Enabled when exactly one item is in the edit guard or when selection is active.
        clearMetaGridAction = new ConfigurableEnableGroup(ObservableBoolean.or(singleSelection, selectionActive));

        clearMetaGridAction.addAction(actions.getAction("Clear MetaGrid"));
        clearMetaGridAction.addAction(actions.getAction("Edit Grid Properties"));
        clearMetaGridAction.addAction(actions.getAction("Convert to Single Subgrid"));
        metaGridAction.addAction(actions.getAction("Duplicate Metagrid"));

        gridEditGroupAction.addAction(actions.getAction("Tag spots"));
        gridEditGroupAction.addAction(actions.getAction("Tag spots with lasso"));
        gridEditGroupAction.addAction(actions.getAction("Hide Grid"));

        // Template import joins the group that follows whether the image set is active, not a grid
        // condition.
        loadImagesAction.addAction(actions.getAction("Import Template"));
        loadImagesAction.addAction(actions.getAction("Load/Import Template"));

        // The edition decides which group Export Template joins; outside the restricted edition it
        // goes into the group built with false.
        if (Edition.isRestricted())
        {
            gridEditGroupAction.addAction(actions.getAction("Export Template"));
        }
        else
        {
            disabledGridAction.addAction(actions.getAction("Export Template"));
        }

        // Only in the unlicensed edition do grid creation, loading and saving follow live
        // conditions; otherwise they join the group built with false.
        if (Edition.isUnlicensed())
        {
            placeGridAction.addAction(actions.getAction("Create Grid"));
            placeGridAction.addAction(actions.getAction("Load Grid"));
            gridEditGroupAction.addAction(actions.getAction("Save Grid"));
        }
        else
        {
            disabledGridAction.addAction(actions.getAction("Create Grid"));
            disabledGridAction.addAction(actions.getAction("Save Grid"));
            disabledGridAction.addAction(actions.getAction("Load Grid"));
            disabledGridAction.addAction(actions.getAction("Convert to Single Subgrid"));
        }

        // Gene ID loading follows the metagrid condition and clearing follows selection, but only
        // in the limited edition.
        if (Edition.isLimited())
        {
            metaGridAction.addAction(actions.getAction("Load Gene IDs"));
            placeGridAction.addAction(actions.getAction("Clear Gene IDs"));
        }
        else
        {
            disabledGridAction.addAction(actions.getAction("Load Gene IDs"));
            disabledGridAction.addAction(actions.getAction("Clear Gene IDs"));
        }

        placeGridAction.addAction(actions.getAction(clearAllAction));
    }

    /**
     * Builds this application's handlers and stores each in the action map under its localized
     * key, along with the shared undo and redo actions.
     */
    private static void registerActions(ImageneGui gui, ObservableFile templateManager)
    {
        ActionMap actions = gui.getTerms();
        ResourceLoader loader = ResourceLoader.instance;

        // The handler goes into a static field and into the map, so both refer to the same
        // instance.
        exitHandler = new ExitAction(gui);
        actions.putAction(exitAction, exitHandler);

        quickFindHandler = new AutoAdjustSpotsAction(gui);
        actions.putAction(findSpotsQuicklyAction, quickFindHandler);

        measureHandler = new MeasureAction(gui);
        actions.putAction(measureAction, measureHandler);

        normalizeHandler = new com.ixbenia.imagene.action.NormalizeAction(gui);
        actions.putAction(normalizeAction, normalizeHandler);

        findGridHandler = new AutoGridAlignAction(gui);
        actions.putAction(findGridAction, findGridHandler);

        reviewHandler = new ReviewResultsAction(gui);
        actions.putAction(reviewAction, reviewHandler);

        editBatchHandler = new BatchEditorAction(gui);
        actions.putAction(editBatchAction, editBatchHandler);

        // The screen capture label is looked up separately from screenCaptureAction, so the action
        // map key and the displayed text can differ. It captures the image display, which exists
        // already; the main view is built after the actions.
        screenCaptureHandler = new ScreenCaptureAction(Terms.lookup(IMAGENE_BASE_KEY, "Save_Display_Image"),
                                                       gui.getPlot());
        actions.putAction(screenCaptureAction, screenCaptureHandler);

        // Registered without keeping a reference, so this action can only be reached through the
        // map.
        actions.putAction(clearAllAction, new ClearAllAction());

        // The grid actions must already be registered at this point
        if (actions.getAction("Adjust Spot") == null)
        {
            java.lang.String message = Terms.lookup(IMAGENE_BASE_KEY, "Actions_Load_Error");
            throw new IllegalStateException(message);
        }

        // Built from the help location the application supplies, not from the GUI.
        helpHandler = new HelpAction(ImageneApp.getHelpPath());
        actions.putAction(helpAction, helpHandler);

        aboutHandler = new AboutAction(gui);
        actions.putAction(aboutAction, aboutHandler);

        supportHandler = new SupportCenterAction(gui);
        actions.putAction(supportAction, supportHandler);

        // The auto-update action gets the UI settings and a false flag; no reference to it is kept
        // here.
        actions.putAction(updateAction,
                          new AutoUpdateAction(gui.getWorkspace().getSettings().getUiSettings(), false));

        wizardOffHandler = new WizardAction(gui);
        actions.putAction(wizardOffAction, wizardOffHandler);

        // In the licensed edition, the wizard-off action is put into a group built with a constant
        // false.
        if (Edition.isLicensed())
        {
            wizardToggleAction = new EnableGroup(false);
            wizardToggleAction.addAction(actions.getAction(wizardOffAction));
        }

        // The undo action comes from the UndoRedoManager singleton, so the icons set here change
        // that shared action wherever it is used.
        Action undo = UndoRedoManager.getInstance().getUndoAction();
        undo.putValue(javax.swing.Action.SMALL_ICON, loader.getIcon(undoIcon));
        // "DISABLED_ICON" is a custom string key rather than a javax.swing.Action constant, so
        // only code that reads that exact key will use the disabled icon.
        undo.putValue("DISABLED_ICON", loader.getIcon(undoDisabledIcon));
        actions.putAction(undoAction, undo);

        Action redo = UndoRedoManager.getInstance().getRedoAction();
        redo.putValue(javax.swing.Action.SMALL_ICON, loader.getIcon(redoIcon));
        redo.putValue("DISABLED_ICON", loader.getIcon(redoDisabledIcon));
        actions.putAction(redoAction, redo);

        // Built last, from the workspace source, the workspace settings and the GUI's grid
        // actions.
        settingsHandler = new SettingsAction(gui.getWorkspace().getSource(),
                                              gui.getWorkspace().getSettings(),
                                              gui.getGridActions());
        actions.putAction(settingsAction, settingsHandler);
    }
}
