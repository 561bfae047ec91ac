/*
 * Holds the action-map keys and icon file names for grid editing, plus a static factory that
 * builds the grid tools and actions for one grid. The factory registers each of them in the GUI's
 * action map under those keys. Placement tools go through the GUI settings' addTool or
 * addToolWithIcons, and the map stores whatever that call returns; plain actions are stored
 * directly. The created instances are also kept in private static fields, so a second call
 * replaces the previous set. Some registrations depend on earlier ones: the metagrid place tool
 * reads the Adjust Metagrid entry back from the map, and several actions share the one
 * CreateGridTool.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.syrevan.action.ActionMap;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.placement.CopyGridTool;
import com.ixbenia.grid.placement.LassoAdjustTool;
import com.ixbenia.grid.placement.LassoSelectTool;
import com.ixbenia.grid.placement.MetaGridAdjustTool;
import com.ixbenia.grid.placement.CreateGridTool;
import com.ixbenia.grid.placement.MetaGridPlaceTool;
import com.ixbenia.grid.placement.RectangleAdjustTool;
import com.ixbenia.grid.placement.AdjustRowColTool;
import com.ixbenia.grid.placement.SpotAdjustTool;
import com.ixbenia.grid.placement.SubGridAdjustTool;
import com.ixbenia.grid.placement.MarkingTool;
import com.ixbenia.grid.placement.TagSpotsTool;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ResourceLoader;

public class GridActions {

    /**
     * These are action-map keys, and several also serve as tool names and labels.
     * ImportTemplateAction looks up "Adjust Metagrid" and "Place Grid" by literal string, so
     * changing the value of ADJUST_METAGRID or PLACE_GRID breaks those lookups.
     */
    public static final String LOAD_GRID = "Load Grid";
    public static final String SAVE_GRID = "Save Grid";
    public static final String DUPLICATE_METAGRID = "Duplicate Metagrid";
    public static final String LOAD_TEMPLATE = "Load Template";
    /**
     * Key under which createActions registers LoadTemplateAction.
     */
    public static final String LOAD_IMPORT_TEMPLATE = "Load/Import Template";
    public static final String SAVE_TEMPLATE = "Save Template";
    public static final String IMPORT_TEMPLATE = "Import Template";
    /**
     * Key under which createActions registers SaveTemplateAction.
     */
    public static final String EXPORT_TEMPLATE = "Export Template";
    public static final String CREATE_GRID = "Create Grid";
    public static final String CREATE_METAGRID = "Create Metagrid";
    /**
     * Also the name that ClearGridAction passes to its superclass.
     */
    public static final String CLEAR_GRID = "Clear Grid";
    public static final String CLEAR_METAGRID = "Clear MetaGrid";
    public static final String ADJUST_SUBGRID = "Adjust Subgrid";
    public static final String ADJUST_METAGRID = "Adjust Metagrid";
    public static final String ADJUST_SPOT = "Adjust Spot";
    public static final String ADJUST_ROW_COL = "Adjust Row/Col";
    public static final String LASSO_ADJUST = "Lasso Adjust";
    public static final String RECTANGLE_ADJUST = "Rectangle Adjust";
    public static final String PLACE_GRID = "Place Grid";
    public static final String PLACE_METAGRID = "Place Metagrid";
    public static final String TAG_SPOTS = "Tag spots";
    public static final String TAG_SPOTS_WITH_LASSO = "Tag spots with lasso";
    public static final String LOAD_GENE_IDS = "Load Gene IDs";
    public static final String CLEAR_GENE_IDS = "Clear Gene IDs";
    public static final String HIDE_GRID = "Hide Grid";
    public static final String EDIT_GRID_PROPERTIES = "Edit Grid Properties";
    public static final String SAVE_ARRAY_DESIGN = "Save Array Design";
    public static final String SAVE_QC_REVIEWER = "Save QCReviewer";
    public static final String CONVERT_TO_SINGLE_SUBGRID = "Convert to Single Subgrid";
    //Icons

    public static final String MOVE1_ICON = "move1.gif";
    /**
     * Icon file names resolved through ResourceLoader. Names with D before _ICON pair with the
     * plain ones; for example, createActions gives copyme.gif and copymed.gif as the duplicate
     * tool's two icons.
     */
    public static final String MOVE4_ICON = "move4.gif";
    public static final String MOVE3_ICON = "move3.gif";
    public static final String MOVE2_ICON = "move2.gif";
    public static final String MOVE5_ICON = "move5.gif";
    public static final String FLAG_CURSOR_ICON = "flagcursor.gif";
    public static final String COPY_ICON = "copyme.gif";
    public static final String ARRAY_DESIGN_ICON = "arraydesign.gif";

    public static final String MOVE4D_ICON = "move4d.gif";
    public static final String MOVE5D_ICON = "move5d.gif";
    public static final String MOVE1D_ICON = "move1d.gif";
    public static final String MOVE3D_ICON = "move3d.gif";
    public static final String MOVE2D_ICON = "move2d.gif";
    public static final String FLAG_CURSOR_D_ICON = "flagcursord.gif";
    public static final String COPY_D_ICON = "copymed.gif";

    public static final String SHOW_GRID_ICON = "showgrid.gif";
    public static final String SHOW_GRID_D_ICON = "showgridd.gif";
    public static final String HIDE_GRID_ICON = "hidegrid.gif";
    public static final String HIDE_GRID_D_ICON = "hidegridd.gif";
    
    public static final String ARRAY_DESIGN_D_ICON = "arraydesignd.gif";

    // Grid Editing Actions

    private static SubGridAdjustTool subGridAdjustTool;
    /**
     * Each static field holds the instance last built by createActions; calling it again
     * overwrites every one.
     */
    private static MetaGridAdjustTool metaGridAdjustTool;
    private static SpotAdjustTool spotAdjustTool;
    private static LassoAdjustTool lassoAdjustTool;
    private static RectangleAdjustTool rectangleAdjustTool;
    private static CopyGridTool copyGridTool;
    private static MarkingTool tagSpotsAction;
    private static MarkingTool tagSpotsLassoAction;
    private static CreateGridTool placeGridAction;
    private static MetaGridPlaceTool placeMetagridAction;
    private static AdjustRowColTool adjustRowColAction;
    private static GridCreateAction createGridAction;
    private static ClearGridAction clearGridAction;
    private static ClearMetaGridAction clearMetagridAction;
    private static LoadGridAction loadGridAction;
    private static SaveGridAction saveGridAction;
    private static LoadGeneIdsAction loadGeneIdsAction;
    private static ClearGeneIdsAction clearGeneIdsAction;
    private static LoadTemplateAction loadTemplateAction;
    private static ImportTemplateAction importTemplateAction;
    private static SaveTemplateAction saveTemplateAction;
    private static HideGridAction hideGridAction;
    private static ConvertToSubgridAction convertSingleSubgridAction;
    private static PropertiesAction propertiesAction;

    /**
     * Private constructor: the class is used only through its static members.
     */
    private GridActions() {
    }

    /**
     * gui must be non-null and must already expose its action map, grid actions, plot and
     * settings, since each is read below. grid is shared by every tool and action created here.
     */
    public static void createActions(ImageneGui gui, Grid grid, GridSettings gridCreator, ObservableFile
                                directoryFile, ObservableFile templateDirectory) {

        // All registrations land in this map, and later steps read entries back from it, so the
        // order of the steps matters.
        ActionMap actionMap = gui.getTerms();
        ImageGridActions imageActions = gui.getGridActions();
        ResourceLoader resourceLoader = ResourceLoader.instance;
        AffineViewPort viewPort = gui.getPlot();

        //Create the grid placement tool
        placeGridAction = new CreateGridTool(gui.getPlot());
        // The map stores under PLACE_GRID what addTool returns. placeGridAction itself is kept
        // because it is passed to GridCreateAction, LoadGridAction and both template actions, and
        // the template actions configure it and then fire the PLACE_GRID entry.
        actionMap.putAction(PLACE_GRID, gui.getSettings().addTool(placeGridAction, PLACE_GRID));

        subGridAdjustTool
                = new SubGridAdjustTool(grid, viewPort);
        // The same icon file is given for both icon arguments, as for most tools below.
        actionMap.putAction(ADJUST_SUBGRID, gui.getSettings().addToolWithIcons(subGridAdjustTool, ADJUST_SUBGRID, resourceLoader.getIcon("adjustSubGridMan.gif"), resourceLoader.getIcon("adjustSubGridMan.gif")));

        metaGridAdjustTool
                = new MetaGridAdjustTool(grid, viewPort);
        actionMap.putAction(ADJUST_METAGRID, gui.getSettings().addToolWithIcons(metaGridAdjustTool, ADJUST_METAGRID, resourceLoader.getIcon("adjustMetaGrid.gif"), resourceLoader.getIcon("adjustMetaGrid.gif")));


        spotAdjustTool = new SpotAdjustTool(grid, viewPort);
        actionMap.putAction(ADJUST_SPOT, gui.getSettings().addToolWithIcons(spotAdjustTool, ADJUST_SPOT, resourceLoader.getIcon("manAdjustSpot.gif"), resourceLoader.getIcon("manAdjustSpot.gif")));

        lassoAdjustTool = new LassoAdjustTool(grid, viewPort);
        actionMap.putAction(LASSO_ADJUST, gui.getSettings().addToolWithIcons(lassoAdjustTool, LASSO_ADJUST, resourceLoader.getIcon("lassoAdjust.gif"), resourceLoader.getIcon("lassoAdjust.gif")));

        rectangleAdjustTool = new RectangleAdjustTool(grid, viewPort);
        actionMap.putAction(RECTANGLE_ADJUST, gui.getSettings().addToolWithIcons(rectangleAdjustTool, RECTANGLE_ADJUST, resourceLoader.getIcon("rectAdjust.gif"), resourceLoader.getIcon("rectAdjust.gif")));


        adjustRowColAction = new AdjustRowColTool(grid, viewPort);
        // Registered with no icons: both icon arguments are null.
        actionMap.putAction(ADJUST_ROW_COL, gui.getSettings().addToolWithIcons(adjustRowColAction, ADJUST_ROW_COL, null, null));

        // Reads ADJUST_METAGRID back from the map, so this must stay below the metagrid adjust
        // registration. The template actions read the same entry when they configure manual
        // placement.
        placeMetagridAction = new MetaGridPlaceTool(grid, viewPort, actionMap.getAction(ADJUST_METAGRID));
        actionMap.putAction(PLACE_METAGRID, gui.getSettings().addTool(placeMetagridAction, PLACE_METAGRID));

        clearGridAction = new ClearGridAction(grid);
        // Clear, create, load and save actions are not tools, so they go into the map as they are,
        // without the settings call.
        actionMap.putAction(CLEAR_GRID, clearGridAction);

        clearMetagridAction = new ClearMetaGridAction(grid);
        actionMap.putAction(CLEAR_METAGRID, clearMetagridAction);

        // Receives the same CreateGridTool that backs the PLACE_GRID entry.
        createGridAction = new GridCreateAction(gui, grid, gridCreator, placeGridAction);
        actionMap.putAction(CREATE_GRID, createGridAction);

        // Grid load/save and gene-id loading share directoryFile; the template actions further
        // down share templateDirectory instead.
        loadGridAction = new LoadGridAction(imageActions, grid, placeGridAction, actionMap, directoryFile);
        actionMap.putAction(LOAD_GRID, loadGridAction);

        copyGridTool = new CopyGridTool(grid);
        // The duplicate tool's two icons come from copyme.gif and copymed.gif, the files named by
        // COPY_ICON and COPY_D_ICON.
        actionMap.putAction(DUPLICATE_METAGRID, gui.getSettings().addToolWithIcons(copyGridTool, DUPLICATE_METAGRID, resourceLoader.getIcon("copyme.gif"), resourceLoader.getIcon("copymed.gif")));

        saveGridAction = new SaveGridAction(imageActions, grid, directoryFile);
        actionMap.putAction(SAVE_GRID, saveGridAction);

        // Both tag entries are MarkingTool wrappers that differ only in the inner tool:
        // TagSpotsTool here, LassoSelectTool below.
        tagSpotsAction = new MarkingTool(new TagSpotsTool(grid, viewPort));
        actionMap.putAction(TAG_SPOTS, gui.getSettings().addToolWithIcons(tagSpotsAction, TAG_SPOTS, resourceLoader.getIcon("flagSpots.gif"), resourceLoader.getIcon("flagSpots.gif")));

        tagSpotsLassoAction = new MarkingTool(new LassoSelectTool(grid, viewPort));
        actionMap.putAction(TAG_SPOTS_WITH_LASSO, gui.getSettings().addToolWithIcons(tagSpotsLassoAction, TAG_SPOTS_WITH_LASSO, resourceLoader.getIcon("markLasso.gif"), resourceLoader.getIcon("markLasso.gif")));

        loadGeneIdsAction = new LoadGeneIdsAction(imageActions, grid, directoryFile, false);
        actionMap.putAction(LOAD_GENE_IDS, loadGeneIdsAction);

        clearGeneIdsAction = new ClearGeneIdsAction(grid);
        actionMap.putAction(CLEAR_GENE_IDS, clearGeneIdsAction);

        loadTemplateAction = new LoadTemplateAction(imageActions, grid, placeGridAction, actionMap, templateDirectory);
        // Registered under LOAD_IMPORT_TEMPLATE, the key matching this action's own name.
        actionMap.putAction(LOAD_IMPORT_TEMPLATE, loadTemplateAction);

        // Both template actions get the same CreateGridTool and map, since on manual placement
        // they configure that tool with the Adjust Metagrid entry and then fire the Place Grid
        // entry.
        importTemplateAction = new ImportTemplateAction(imageActions, grid, placeGridAction, actionMap, templateDirectory);
        actionMap.putAction(IMPORT_TEMPLATE, importTemplateAction);

        saveTemplateAction = new SaveTemplateAction(imageActions, grid, templateDirectory);
        // Registered under EXPORT_TEMPLATE.
        actionMap.putAction(EXPORT_TEMPLATE, saveTemplateAction);

        hideGridAction = new HideGridAction(grid);
        actionMap.putAction(HIDE_GRID, hideGridAction);

        // Receives the GUI from ImageneGui.getInstance() rather than from the gui argument.
        convertSingleSubgridAction = new ConvertToSubgridAction(ImageneGui.getInstance(), grid);
        actionMap.putAction(CONVERT_TO_SINGLE_SUBGRID, convertSingleSubgridAction);

        propertiesAction = new PropertiesAction(grid);
        actionMap.putAction(EDIT_GRID_PROPERTIES, propertiesAction);
    }
}
