/*
 * Builds and runs the application's main window: a JFrame that assembles menus, a toolbar of
 * switchable button groups, a left tab pane with the main and preview panels, and a right lazy tab
 * pane over a chart viewport, all tied to one DataSession. The static start method fills the
 * session from gridActions, sets the headless flag from the launch mode, constructs the frame,
 * shows it and may open the wizard. A measurement run goes through startLoad or startImageTask,
 * which add a Plots tab and register the task on the selection broadcaster; the task's finish
 * callback undoes this through finishImageTask. The singleton instance, the toolbars, the wizard
 * and the headless flag are static and shared. Exiting asks for confirmation and calls
 * System.exit, after which a shutdown hook writes parameters and settings back to disk.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.action.ActionMap;
import com.syrevan.common.io.SettingsParseException;
import com.syrevan.common.io.StringListener;
import com.ixbenia.download.LicenseFileBackup;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.action.AutoUpdateAction;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.Object.GridFitter;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.spot.SpotFeatures;
import com.ixbenia.imagene.selection.SelectionBroadcaster;
import com.ixbenia.imagene.ui.toolbar.ComparatorFactory;
import com.ixbenia.imagene.ui.toolbar.ToolbarButton;
import com.ixbenia.imagene.ui.toolbar.ToolbarGroup;
import com.ixbenia.imagene.ui.toolbar.PopupMouseListener;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridRenderer;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.image.LutImageRenderer;
import com.ixbenia.image.UiSettings;
import com.ixbenia.image.ImageSet;
import com.ixbenia.swing.LazyTabbedPane;
import com.ixbenia.swing.MenuUtils;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;
import com.ixbenia.i18n.Terms;
import com.ixbenia.chart.ChartView;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.void_.tool.ToolManager;
import com.ixbenia.chart.ViewportPanel;
import com.ixbenia.void_.histogram.PlotTypePanel;
import com.ixbenia.void_.histogram.LabeledMatrix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuListener;

import org.xml.sax.SAXException;

/**
 * Main frame and ChartView. The constructor wires every panel, action, toolbar and menu in a fixed
 * order, and releaseResources takes them apart again when the application closes.
 */
public class ImageneGui extends JFrame implements ChartView {
    
    /**
     * Set first thing in the constructor and cleared at the end of releaseResources. Tab
     * listeners, save and getVersion reach the frame through it, so they depend on it being
     * non-null.
     */
    protected static ImageneGui instance = null;
    protected JMenu selectionMenu, toolsMenu, measureMenu, editMenu;
    protected JTabbedPane mainTabs;
    DataSession appContext;
    protected LabeledMatrix currentView = null;
    protected MainPanel mainView = null;
    private JPanel plotsPanel = null;
    protected LazyTabbedPane resultTabs;
    public RawDataSplitPane previewPanel;
    protected MeasurementTablePanel imageTask = null;
    private ImageneSettingsPanel settingsPanel;
    private ViewportPanel viewport;
    private ToolManager toolManager;
    private ActionMap actionMap;
    private UiSettings uiSettings;


    /**
     * Read by loadDefaults during construction and overwritten by saveSettingsToFile from the
     * shutdown hook, so settings changed in one run become the defaults of the next.
     */
    public static  String defaultSettingsFile = ImageneApp.userConfigDir + File.separator +
            "ImaGeneDefaults.xml";

    private JLabel statusLabel;
    private StringListener statusSink;
    private ImageSet imageSet = new ImageSet();
    private ImageGridActions gridActions;
    /**
     * Set to 0 in the constructor; nothing shown here assigns it again, so getBlockNumber returns
     * 0.
     */
    private int blockNumber;
    protected static WizardDialog wizard = null;
    /**
     * Static, so one value covers every frame. configureHeadless sets it before construction, and
     * the constructor may turn it on from ImageneApp.resultReviewerMode. Toolbar groups and menus
     * read it once, while they are built.
     */
    private static boolean headless;
    /**
     * Gates both grid listeners in attachChangeListeners; while false, changes to the flag and
     * threshold models do not reapply the grid. refreshGridState ignores it.
     */
    private boolean previewEnabled = true;
    public static final boolean DEBUG_ENABLED = false;

    private JMenuBar menuBar;
    private JSplitPane splitPane;
    /**
     * Static and shared. initFrame replaces it on every construction; toolbar groups are added to
     * it directly and secondaryToolBar is nested at its end.
     */
    protected static JToolBar toolBar;
    protected static JToolBar secondaryToolBar;
    protected static JPopupMenu popupMenu;
    /**
     * Every toolbar group that may be shown or hidden from the popup menu, ordered by the
     * menu-group comparator. The File group is not added here, so it always stays on the toolbar.
     */
    protected Set allGroups;
    /**
     * Subset of allGroups whose toolbars rebuildToolbar puts into secondaryToolBar.
     * MenuItemStateListener adds and removes members as popup items are toggled.
     */
    protected Set activeGroups;
    protected SelectionBroadcaster selectionBroadcaster = new SelectionBroadcaster();
    /**
     * addPopupItem creates a new listener for each popup item and stores it here, so only the
     * listener of the most recently added item is kept in this field.
     */
    private MenuItemStateListener menuItemListener;
    protected ToolbarGroup fileGroup,
            reviewGroup, adjustGroup, toolsGroup, helpGroup;


    /**
     * Returns the frame stored by the constructor, or null before construction and after
     * releaseResources.
     */
    public static ImageneGui getInstance() {
        return instance;
    }


    /**
     * Runs from the constructor once resultTabs and viewport exist. The Composite tab is added
     * first so it sits at index 0, which the tab listener in wireViews and updateCompositeTab both
     * rely on.
     */
    protected void setupDockLayout() {
        appContext.getImageData().setToggleModel(uiSettings.getReverseColorModel());

        resultTabs.addLazyTab(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Composite"));

        // The session's image data becomes image set A and the frame's own imageSet becomes set B.
        wireViews(resultTabs, viewport, appContext.getImageData(), imageSet);
    }

    public UiSettings getPreferences() {
        return uiSettings;
    }

    /**
     * Wires the frame in dependency order: settings first, then frame parts, viewport and tabs,
     * tool manager, status line, actions, panels, toolbars, menus, listeners and title. Later
     * steps read fields set by earlier ones, so reordering can leave them null.
     */
    public ImageneGui(DataSession appContext, ImageGridActions gridActions) {

        // appContext must be assigned before loadDefaults, because loadDefaults reaches the
        // settings through getWorkspace().
        instance = this;
        this.appContext = appContext;

        loadDefaults();

        // Read after loadDefaults so it reflects the settings loaded from defaultSettingsFile.
        this.uiSettings = appContext.getSettings().getUiSettings();

        // The hook is registered once per frame and runs at JVM exit. It writes parameters and
        // settings whether the exit came from reset or elsewhere.
        registerShutdownHook();

        actionMap = new ActionMap();

        this.gridActions = gridActions;
        blockNumber = 0;
        // The session is passed to gridActions.dispose as soon as gridActions is stored.
        this.gridActions.dispose(appContext);

        // A headless flag that is already true, for example from configureHeadless, is left as it
        // is; otherwise the reviewer mode of ImageneApp decides.
        if (!isHeadless()) {
            setHeadless(ImageneApp.resultReviewerMode);
        }

        // Creates menuBar, splitPane, both toolbars, the popup menu and the group sets, which the
        // next lines and createToolbars use.
        initFrame();
        // Closing the window does nothing by itself; the WindowAdapter from initFrame routes it to
        // save, which asks for confirmation first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        getRootPane().setJMenuBar(menuBar);
        viewport = createDefaultRectangle();
        resultTabs = new LazyTabbedPane();
        // The viewport stands in for lazy tabs that are not selected, so one chart canvas serves
        // every image tab.
        resultTabs.setPlaceholder(viewport);

        setupDockLayout();

        // getPlot reads viewport, so the viewport must exist before this point. The tool manager
        // then drives the mouse tool that configureViewer installs on the plot.
        toolManager =
                new ToolManager(
                        getPlot(),
                        new AbstractAction() {

                            public void actionPerformed(ActionEvent event) {

                                // A null event or a null action command both give an empty tool
                                // label, so setToolLabel never receives null.
                                String s = "";
                                if (event != null) {
                                    s = event.getActionCommand();
                                    if (s == null) {
                                        s = "";
                                    }
                                }
                                getDataset().setToolLabel(s);
                            }
                        });

        statusLabel = new JLabel(" ");
        statusLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        statusLabel.setForeground(Color.black);
        // Both setStatusText and the sink returned by getLabels write to this one label.
        statusSink = new StatusLabelSink(statusLabel);

        // createToolbars and createMenus look actions up by name in actionMap, so they run only
        // after this call.
        ImageneActions.installActions(this);

        mainView = createMainView();
        // A zero minimum size lets the split pane divider move all the way over the main panel.
        mainView.setMinimumSize(new Dimension(0, 0));
        mainTabs = new JTabbedPane();
        mainTabs.add(
                Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Main"), mainView);
        previewPanel = new RawDataSplitPane(this);
        mainTabs.add(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Preview"), previewPanel);
        splitPane.setLeftComponent(mainTabs);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(resultTabs, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        splitPane.setRightComponent(panel);
        // This location is a proportion of a pane that has no size yet; showWindow sets the
        // divider again to 35% of the frame width once the frame is sized.
        splitPane.setDividerLocation(0.3d);

        ErrorDialog.setParentFrame(this);

        // Toolbars come before menus; each is built from actions already installed and from the
        // headless flag as it stands now.
        createToolbars(isHeadless());
        createMenus(isHeadless());

        // Listeners read getWorkspace().getSource() once, so they stay bound to the ImageConfig
        // present at construction.
        attachChangeListeners();
        attachSelectionListeners();
        configureViewer();

        // Replaces the provisional title set in initFrame with product name, version and edition.
        updateTitle();

        // Runs last, after the frame is fully built.
        if (ImageneApp.getFirstTime() != null) {
            LicenseFileBackup.restore(ImageneApp.getFirstTime());
        }
    }

    protected MainPanel createMainView() {
        return new MainPanel(this);
    }

    /**
     * Product name, version and edition joined with single spaces.
     */
    protected void updateTitle() {
        setTitle(
                ImageneApp.productName + " " + ImageneApp.getVersion() + " " +
                        Edition.getEditionName());
    }

    /**
     * Does nothing after releaseResources has cleared previewPanel.
     */
    void refreshPreview() {
        if (previewPanel != null) {
            previewPanel.adjustDividerLocation();
        }
    }

    /**
     * Moves the broadcaster subscription from the old view to the new one. A null argument only
     * unsubscribes the old view. When a task is running, the new view also feeds that task.
     */
    public void setCurrentView(LabeledMatrix currentView) {
        if (this.currentView != null) {
            selectionBroadcaster.removeListener(this.currentView);
        }
        this.currentView = currentView;
        if (this.currentView != null) {
            selectionBroadcaster.addListener(this.currentView);
            // A view that is set while a task runs gets the current image task as a listener.
            if (imageTask != null) {
                this.currentView.addListener(imageTask);
            }
        }
    }

    public LazyTabbedPane getDockModel() {
        return resultTabs;
    }

    public WizardDialog getWizard() {
        return wizard;
    }

    /**
     * Delegates to mainView, so it fails after releaseResources has cleared that field.
     */
    public NewGridPanel getMainViewModel() {
        return mainView.getGridPanel();
    }

    public MainPanel getMainView() {
        return mainView;
    }

    public ViewportPanel getDataset() {
        return viewport;
    }

    public SelectionBroadcaster getSelectionBroadcaster() {
        return selectionBroadcaster;
    }

    /**
     * Same two grid updates as the full listener in attachChangeListeners, but run at once and
     * without checking previewEnabled.
     */
    public void refreshGridState() {
        final ImageConfig source = getWorkspace().getSource();
        final Grid grid = getWorkspace().getGrid();
        grid.applyAdd(source);
        grid.applyChange(source);
    }

    /**
     * Registers two listeners on the source's flag and threshold models. l runs applyAdd then
     * applyChange on the grid, while l1 runs only applyAdd; both return early when preview is off.
     */
    private void attachChangeListeners() {
        final ImageConfig source = getWorkspace().getSource();
        final Grid grid = getWorkspace().getGrid();
        final ChangeListener l = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (previewEnabled) {
                    grid.applyAdd(source);
                    grid.applyChange(source);
                }
            }
        };
        // The lighter listener: used where a change only needs the add step reapplied.
        final ChangeListener l1 = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (previewEnabled) {
                    grid.applyAdd(source);
                }
            }
        };

        source.getEmptyFlagModel().addChangeListener(l1);
        source.getNegativeFlagModel().addChangeListener(l1);
        source.getPoorFlag().addChangeListener(l1);
        source.getEmptyThresholdModel().addChangeListener(l1);
        source.getOpenPerimeterFlagModel().addChangeListener(l1);
        source.getPerimeterThresholdModel().addChangeListener(l1);
        source.getIgnoredFlagModel().addChangeListener(l1);
        source.getIgnoredThresholdModel().addChangeListener(l1);
        source.getShapeFlagModel().addChangeListener(l1);
        source.getRegularityThresholdModel().addChangeListener(l1);
        source.getOffsetFlagModel().addChangeListener(l1);
        source.getSaturationFlagModel().addChangeListener(l1);
        source.getOffsetThresholdModel().addChangeListener(l1);
        source.getRatioFlagModel().addChangeListener(l1);
        source.getPerimeterToAreaThresholdModel().addChangeListener(l1);
        source.getDonutFlagModel().addChangeListener(l1);

        source.getTotalModel().addChangeListener(l1);
        source.getCombineFlagModel().addChangeListener(l1);
        // The total, combine, signal threshold, beta, whole-image and mean models each end up with
        // both l and l1, so one change on them runs both listeners.
        source.getSignalThresh().addChangeListener(l);
        source.getBetaModel().addChangeListener(l);

        source.getTotalModel().addChangeListener(l);
        source.getCombineFlagModel().addChangeListener(l);
        source.getSignalThresh().addChangeListener(l1);
        source.getBetaModel().addChangeListener(l1);

        source.getWholeImageModel().addChangeListener(l);
        source.getMeanModel().addChangeListener(l);
        source.getWholeImageModel().addChangeListener(l1);
        source.getMeanModel().addChangeListener(l1);

        source.getShapeRegularityModel().addChangeListener(l1);

        source.getPoorAnd().addChangeListener(l1);
        source.getNegativeAndModel().addChangeListener(l1);
    }

    /**
     * A new measurement replaces the open one: its task is finished before the new one starts,
     * keeping the new measurement's values that the grid already holds.
     */
    public void startLoad(Snapshot snapshot, boolean refresh) {
        if (imageTask != null) {
            // finishImageTask clears the grid renderer, so the renderer holding the new
            // measurement is saved here and put back before the next task starts.
            SpotFeatures measured = appContext.getGrid().getRenderer();
            finishImageTask();
            appContext.getGrid().setRenderer(measured);
        }
        startImageTask(snapshot, refresh);
    }

    /**
     * Sets the run state, builds the task panel whose finish callback tears the run down, shows
     * the raw data, opens the Plots tab, then subscribes the task and the grid's edit guard to
     * selection events.
     */
    public void startImageTask(Snapshot snapshot, boolean refresh) {
        appContext.getRunState().setState(2);
        // The task panel calls this when it ends, and finishImageTask reverses each registration
        // made below.
        Runnable onFinished = new Runnable() {
            public void run() {
                finishImageTask();
            }
        };
        imageTask = new MeasurementTablePanel(this, snapshot, appContext, onFinished);
        if (isHeadless()) {
            imageTask.hideButtons();
        }
        // The raw data view is shown before the Plots tab is added; addPlotsTab then selects the
        // new tab.
        previewPanel.showRawData(snapshot, refresh);
        addPlotsTab(snapshot);
        // Without a current view, the task receives only broadcaster events until setCurrentView
        // adds one.
        if (currentView != null) {
            currentView.addListener(imageTask);
        }
        selectionBroadcaster.addListener(imageTask);
        selectionBroadcaster.addListener(appContext.getGrid().getEditGuard());
    }

    /**
     * currentView may be null here, in which case there is no view to release.
     */
    private void finishImageTask() {
        // Resets the run state, clears the grid's renderer and color map and the session results,
        // unsubscribes the task and edit guard, removes the Plots tab, returns the preview pane to
        // preview, detaches the view, releases the plots panel and refreshes tab titles.
        appContext.getRunState().setState(DataSession.NONE);
        appContext.getGrid().setRenderer(null);
        appContext.getGrid().setColorMap(null);
        appContext.clearResults();
        selectionBroadcaster.removeListener(imageTask);
        selectionBroadcaster.removeListener(appContext.getGrid().getEditGuard());
        // The panel is kept in a local variable because removePlotsTab sets plotsPanel to null;
        // without it the panel could not be released further down.
        JPanel plots = plotsPanel;
        removePlotsTab();
        previewPanel.showPreview();
        if (currentView != null) {
            currentView.detach();
        }
        currentView = null;
        imageTask = null;
        if (plots != null) {
            ((PlotTypePanel) plots).release();
            plotsPanel = null;
        }
        // Rebuilds the image tab titles once the Plots tab is gone, keeping the selection on the
        // same image title when it still exists.
        updateCompositeTab(resultTabs, appContext.getImageData(), imageSet);
        System.gc();
    }

    /**
     * Any change to these source models reruns the session's current query against the session;
     * when there is no query, a change has no effect.
     */
    private void attachSelectionListeners() {
        final ImageConfig source = getWorkspace().getSource();
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (getWorkspace().getCurrentQuery() != null) {
                    getWorkspace().getCurrentQuery().refresh(getWorkspace());
                }
            }
        };

        source.getInvertScopeBox().addChangeListener(listener);
        source.getOmitFlaggedSpotsModel().addChangeListener(listener);
        source.getTakeLogModel().addChangeListener(listener);
        source.getSlidingWindowModel().addChangeListener(listener);
        source.getSubgridBasedModel().addChangeListener(listener);
        source.getUsingControlsModel().addChangeListener(listener);
        source.getEnforceGridModel().addChangeListener(listener);
        source.getFindNegativesModel().addChangeListener(listener);
        source.getAutoSegmentationModel().addChangeListener(listener);
        source.getQualityModel().addChangeListener(listener);
        source.getBackgroundFlagModel().addChangeListener(listener);
        source.getSignalFlagModel().addChangeListener(listener);
        source.getMedianModel().addChangeListener(listener);
    }

    /**
     * Writes straight to the label; the status sink from getLabels does the same.
     */
    public void setStatusText(String s) {
        statusLabel.setText(s);
    }


    /**
     * Connects the two image sets to a composite renderer on the viewport and
     * keeps the tool actions and image selection in step with the selected tab
     */
    private void wireViews(
            final LazyTabbedPane tabs,
            final ViewportPanel view,
            final ImageSet imageSetA,
            final ImageSet imageSetB) {

        // One renderer is layered on the viewport for both image sets. The tab listener below
        // tells it which channel to show.
        final BlendRenderer renderer = new BlendRenderer(imageSetA, imageSetB);

        view.addLayer(renderer);

        // Only events whose flag ten is set rebuild the tab titles, so other state changes of an
        // image set leave the tabs as they are.
        imageSetA.addObserver(
                new StateListener() {
                    public void onStateChange(FlagEvent event) {
                        if (event.isFlagTen()) {
                            updateCompositeTab(tabs, imageSetA, imageSetB);
                        }
                    }
                });

        imageSetB.addObserver(
                new StateListener() {
                    public void onStateChange(FlagEvent event) {
                        if (event.isFlagTen()) {
                            updateCompositeTab(tabs, imageSetA, imageSetB);
                        }
                    }
                });

        // Tab 0 is Composite, so index is the selected tab minus one. No selection gives -2 and
        // returns at once; Composite gives -1, which enables the tools and sets channel -1 without
        // changing the image selection.
        tabs.getModel().addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent event) {
                        int index = tabs.getSelectedIndex() - 1;
                        if (index < -1) {
                            return;
                        }

                        // A blank title cannot match Plots or Processed_Data, so Composite always
                        // enables the image tools.
                        String s = " ";
                        if (index >= 0) {
                            s = tabs.getTitleAt(tabs.getSelectedIndex());
                        }

                        // image tools are disabled on the plots and processed data tabs
                        if (
                                s.equalsIgnoreCase(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Plots")) ||
                                        s.equalsIgnoreCase(
                                                Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Processed_Data"))) {
                            actionMap.getAction(ImageneActions.screenCaptureAction).setEnabled(false);
                            actionMap.getAction("Zoom").setEnabled(false);
                            if (ImageneGui.getInstance() != null) {
                                if (ImageneGui.getInstance().getWizard() != null) {
                                    ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FOURTH, "Plot tools",
                                            WizardDialog.PLOTS_LABEL);
                                }
                            }
                        } else {
                            actionMap.getAction(ImageneActions.screenCaptureAction).setEnabled(true);
                            actionMap.getAction("Zoom").setEnabled(true);

                            ((LutImageRenderer) renderer).setSelectedChannel(index);

                            if (index >= 0) {
                                // The tab index wraps around the image count. With 2 images, tab 3
                                // gives index 2 and selects image 0. With no images, index 0 is
                                // used.
                                int count = appContext.getImageData().size();
                                appContext.getImageData().getSelectionModel().setSelectionInterval(
                                        count > 0 ? index % count : 0, count > 0 ? index % count : 0);
                            }
                        }
                    }
                });
    }

    /**
     * Update the tab titles to reflect the images of both image sets
     */
    private void updateCompositeTab(
            final LazyTabbedPane tabs,
            final ImageSet imageSetA,
            final ImageSet imageSetB) {
        // Takes the selected title before the tabs are rebuilt and reselects it afterwards.
        // Example: A names [a, b], B names [c] and "c" selected give indexOf 2, index 3, list
        // [Composite, a, b, c], so "c" stays selected. A title not in the list, such as Plots,
        // gives index 0, which is Composite.
        String titleAt = tabs.getTitleAt(tabs.getSelectedIndex());

        java.util.List list = imageSetA.getImageNames();
        list.addAll(imageSetB.getImageNames());

        // One is added because Composite is inserted at position 0 on the next line, shifting
        // every name one place.
        int index = list.indexOf(titleAt) + 1;

        list.add(0, Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Composite"));

        tabs.setTabs(list, index);
    }


    /**
     * Appends a Plots tab for the snapshot and selects it. The panel is kept in plotsPanel so
     * removePlotsTab and finishImageTask can find and release it.
     */
    private void addPlotsTab(Snapshot snapshot) {
        plotsPanel = new PlotTypePanel(snapshot, this);
        resultTabs.add(
                Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Plots"), plotsPanel);
        // The tab is registered as lazy at its own index, the last one, so switching away swaps it
        // for the placeholder like the other tabs.
        resultTabs.appendLazyTabs(new int[] {resultTabs.getTabCount() - 1}, new Component[] {plotsPanel});
        resultTabs.setSelectedIndex(resultTabs.getTabCount() - 1);
    }

    private void removePlotsTab() {
        if (plotsPanel != null) {
            // A deselected tab holds a placeholder, not plotsPanel, so the tab is found by its title.
            int index = resultTabs.indexOfTab(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Plots"));
            if (index >= 0) {
                resultTabs.removeTabAt(index);
            }
            plotsPanel = null;
        }
    }


    /**
     * Make the normalized data panel of the given imaging context the
     * shown tab
     */
    public void setNormalizedPanel(ImageneSettingsPanel settingsPanel) {
        // Looks the tab up under the ui key rather than the base key used for the other tabs.
        final String s = Terms.lookup(SettingsKeys.ui_KEY, "Normalized_Data");
        int indexOfTab = resultTabs.indexOfTab(s);

        // An existing tab is reused only when a panel has been set before; otherwise a new tab is
        // appended even if one with the same title exists. Example: with no panel yet and 2 tabs,
        // the new tab gets index 2 and is selected.
        if (this.settingsPanel != null && indexOfTab >= 0) {
            this.settingsPanel = settingsPanel;
            resultTabs.updateLazyComponents(
                    new int[] {indexOfTab}, new Component[] {this.settingsPanel});
        } else {
            indexOfTab = resultTabs.getTabCount();
            this.settingsPanel = settingsPanel;
            resultTabs.add(s, this.settingsPanel);
            resultTabs.appendLazyTabs(
                    new int[] {indexOfTab}, new Component[] {this.settingsPanel});
        }

        resultTabs.setSelectedIndex(indexOfTab);
    }

    public LabeledMatrix getCurrentView() {
        return currentView;
    }

    /**
     * Static and always returns false, so every branch guarded by !isHeadlessMode() below runs. It
     * is separate from the instance flag read by isHeadless.
     */
    public static boolean isHeadlessMode() {
        return false;
    }

    protected JMenuBar getMainMenuBar() {
        return menuBar;
    }

    /**
     * The canvas of the viewport; the tool manager and configureViewer draw and handle the mouse
     * on it.
     */
    public AffineViewPort getPlot() {
        return viewport.getCanvas();
    }

    /**
     * Returns the tool manager, not a settings object.
     */
    public ToolManager getSettings() {
        return toolManager;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public DataSession getWorkspace() {
        return appContext;
    }

    /**
     * Returns the action map that installActions and the menu builders use.
     */
    public ActionMap getTerms() {
        return actionMap;
    }

    public ImageGridActions getGridActions() {
        return gridActions;
    }

    /**
     * Same object as getGridActions.
     */
    public ImageGridActions getDocument() {
        return gridActions;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public JFrame getFrame() {
        return this;
    }

    /**
     * Same object as getPreferences.
     */
    public UiSettings getImageSet() {
        return uiSettings;
    }

    /**
     * The status line sink created in the constructor.
     */
    public StringListener getLabels() {
        return statusSink;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    private Image loadIcon() {
        return ResourceLoader.instance.getImage("imagene1.gif");
    }

    /**
     * Static: changes the flag for every frame, including one already built, though menus and
     * toolbars keep what they were built with.
     */
    public static void setHeadless(boolean headless) {
        ImageneGui.headless = headless;
    }

    /**
     * Instance accessor for the static flag set by setHeadless.
     */
    public boolean isHeadless() {
        return headless;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /**
     * Sizes the frame to 85% of the screen and centers it, then replaces those bounds with the
     * saved window location. Example: a 1920x1080 screen gives 1632x918 at (144, 81) before
     * setBounds.
     */
    public void showWindow() {
        pack();

        Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        setSize((int) (sz.width * 0.85), (int) (sz.height * 0.85));
        centerWindow(this);
        // The saved bounds win over the computed size and position; the shutdown hook stores
        // getBounds into this setting.
        setBounds(uiSettings.getWindowLocation());
        // Uses the final frame width, for example 1632 wide gives a divider at 571 pixels.
        splitPane.setDividerLocation((int) (getWidth() * 0.35));
        show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Initialize instance variables
    ///////////////////////////////////////////////////////////////////////////////////////////

    private ViewportPanel createDefaultRectangle() {
        // The default viewport rectangle sits at the origin, 105 wide and 600 high.
        final Rectangle2D.Double d = new Rectangle2D.Double();
        d.height = 600d;
        d.width = 105d;
        return new ViewportPanel(d);
    }

    /**
     * Creates the containers the constructor and createToolbars need, and puts the toolbar north
     * and the split pane in the center of the content pane.
     */
    private void initFrame() {
        menuBar = new JMenuBar();
        toolBar = new ImageneToolBar();
        secondaryToolBar = new ImageneToolBar();
        popupMenu = new JPopupMenu();
        // Both sets use the menu-group comparator, so groups come out in its order and two groups
        // it judges equal are kept once.
        allGroups = new TreeSet(ComparatorFactory.getMenuGroupComparator());
        activeGroups = new TreeSet(ComparatorFactory.getMenuGroupComparator());
        splitPane = new JSplitPane();

        setIconImage(loadIcon());
        setTitle(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "ImaGene") + " " + ImageneApp.getVersion());

        // The only close path from the window frame, since the default close operation is
        // DO_NOTHING_ON_CLOSE.
        addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        handleWindowClosing();
                    }
                });
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(splitPane, BorderLayout.CENTER);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void handleWindowClosing() {
        save();
    }

    /**
     * Drops the frame's panels, listeners and menus after dispose, in an order where each step
     * still finds the fields it reads: viewport, preview, task, wizard, tabs, main panel, plots,
     * popup, menu bar, toolbar, groups and finally the singleton.
     */
    private void releaseResources() {
        // Clears the error dialog's parent so it no longer refers to this frame.
        ErrorDialog.setParentFrame((Frame) null);

        UndoRedoManager.getInstance().clear2();

        viewport.refreshLayers();
        viewport = null;

        previewPanel.detach();
        previewPanel = null;

        // The view is unsubscribed from the task before the task is released, then the field is
        // cleared whether or not a task existed.
        if (imageTask != null) {
            if (currentView != null) {
                currentView.removeListener(imageTask);
            }
            imageTask.release();
        }
        imageTask = null;

        if (wizard != null) {
            wizard.dispose();
        }
        wizard = null;

        // getMainViewModel goes through mainView, so this runs before mainView is cleared further
        // down.
        getMainViewModel().cleanUp();

        // Tabbed Panes
        ChangeListener[] listenerseats =
                resultTabs.getChangeListeners();
        // Removes every change listener from the tab pane itself, then from its selection model.
        int size = listenerseats.length;
        for (int i = 0; i < size; i++) {
            resultTabs.removeChangeListener(listenerseats[i]);
        }

        // The cast requires the tab model to be a DefaultSingleSelectionModel; another model type
        // throws ClassCastException here.
        ChangeListener[] listenersList =
                ((javax.swing.DefaultSingleSelectionModel) resultTabs.getModel()).
                        getChangeListeners();
        size = listenersList.length;
        for (int i = 0; i < size; i++) {
            resultTabs.getModel().removeChangeListener(listenersList[i]);
        }
        resultTabs = null;

        settingsPanel = null;

        ChangeListener[] listenerSpeed =
                mainTabs.getChangeListeners();
        size = listenerSpeed.length;
        for (int i = 0; i < size; i++) {
            mainTabs.removeChangeListener(listenerSpeed[i]);
        }

        // Tab 0 is the Main tab added in the constructor.
        MainPanel mainPanel = (MainPanel) mainTabs.getComponentAt(0);
        mainPanel.release();

        mainView.release();
        mainView = null;

        mainTabs = null;

        if (plotsPanel != null) {
            ((PlotTypePanel) plotsPanel).release();
        }
        plotsPanel = null;

        currentView = null;

        // Popup menu
        popupMenu.removeAll();
        // Items are removed before the field is cleared.
        popupMenu = null;
        menuItemListener = null;

        // Menu Bar
        int numMenus = menuBar.getMenuCount();
        // For each menu, listeners are removed from the menu and from each non-null item
        // (separators give null), and then all children are removed.
        for (int i = 0; i < numMenus; i++) {
            int numItems = menuBar.getMenu(i).getItemCount();
            removeAllListeners(menuBar.getMenu(i));

            for (int j = 0; j < numItems; j++) {
                if (menuBar.getMenu(i).getItem(j) != null) {
                    removeAllListeners(menuBar.getMenu(i).getItem(j));

                    menuBar.getMenu(i).getItem(j).removeAll();
                }
            }
            menuBar.getMenu(i).removeAll();
        }

        // The menu bar's own listeners go last, after its menus are emptied.
        removeAllListeners(menuBar);
        menuBar.removeAll();

        getToolBar().removeAll();

        allGroups.clear();
        activeGroups.clear();

        selectionBroadcaster = null;
        splitPane = null;

        // The frame's own listeners, including the closing adapter, are removed before the
        // singleton is cleared.
        removeAllListeners((Component) instance);
        instance = null;
    }

    /**
     * For each listener of type c, removes it through the matching typed remove call. Focus, key,
     * mouse, mouse-motion and property listeners form one else-if chain, so only the first
     * matching type is used; container, action and window listeners are checked separately and
     * only on components of the right class.
     */
    private static void removeListenersOfType(Component component, Class c) {
        EventListener[] listeners = component.getListeners(c);
        for (int i = 0; i < listeners.length; i++) {
            EventListener listener = listeners[i];
            try {
                if (listener instanceof FocusListener) {
                    component.removeFocusListener((FocusListener) listener);
                } else
                if (listener instanceof KeyListener) {
                    component.removeKeyListener((KeyListener) listener);
                } else
                if (listener instanceof MouseListener) {
                    component.removeMouseListener((MouseListener) listener);
                } else
                if (listener instanceof MouseMotionListener) {
                    component.removeMouseMotionListener((MouseMotionListener) listener);
                } else
                if (listener instanceof PropertyChangeListener) {
                    component.removePropertyChangeListener((PropertyChangeListener) listener);
                }
                // Container, AbstractButton and Window are each checked here, so a listener also
                // matched in the chain above can be removed a second time.
                if (component instanceof Container) {
                    if (listener instanceof ContainerListener) {
                        ((Container) component).removeContainerListener((ContainerListener) listener);
                    }
                    if (component instanceof AbstractButton) {
                        if (listener instanceof ActionListener) {
                            ((AbstractButton) component).removeActionListener((ActionListener) listener);
                        }
                    }
                    if (component instanceof Window) {
                        if (listener instanceof WindowListener) {
                            ((Window) component).removeWindowListener((WindowListener) listener);
                        }
                    }
                }
            } catch (Exception e) {
                // A failed removal is printed and the loop goes on with the next listener.
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies removeListenersOfType for nine listener types. Change and menu listeners match none
     * of its typed remove calls, so asking for them removes nothing.
     */
    private static void removeAllListeners(Component component) {
        removeListenersOfType(component, ContainerListener.class);
        removeListenersOfType(component, FocusListener.class);
        removeListenersOfType(component, KeyListener.class);
        removeListenersOfType(component, MouseListener.class);
        removeListenersOfType(component, MouseMotionListener.class);
        removeListenersOfType(component, PropertyChangeListener.class);
        removeListenersOfType(component, ActionListener.class);
        removeListenersOfType(component, ChangeListener.class);
        removeListenersOfType(component, MenuListener.class);
    }

    /**
     * Releases the task panel but keeps the field and every subscription; finishImageTask is what
     * clears them.
     */
    public void releaseImageTask() {
        if (imageTask != null) {
            imageTask.release();
        }
    }

    /**
     * Unsubscribes the task, the current view, the segmentation table model and the settings panel
     * from the broadcaster; previewPanel and settingsPanel are checked because releaseResources or
     * setNormalizedPanel may not have set them.
     */
    public void refreshSelectionState() {
        selectionBroadcaster.removeListener(imageTask);
        selectionBroadcaster.removeListener(currentView);
        if (previewPanel != null) {
            selectionBroadcaster.removeListener(previewPanel.getSegmentationPanel().getTableModel());
        }
        if (settingsPanel != null) {
            selectionBroadcaster.removeListener(settingsPanel);
        }
    }

    /**
     * Gives up the license, then hides and disposes the frame before releaseResources drops its
     * parts. The JVM is not exited here.
     */
    public void closeApplication() {
        LicenseManager.releaseLicense();

        hide();
        dispose();
        releaseResources();

        System.gc();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Exit
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void save() {
        // Modal yes/no prompt parented on the singleton; any answer other than yes, closing the
        // dialog included, keeps the application running.
        int confirm = JOptionPane.showConfirmDialog(getInstance(), "Are you sure you want to exit?",
                "Exit?", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            reset();
        }
    }

    /**
     * Prints the free heap, releases the license and exits with status 0. The exit starts the
     * shutdown hook, which saves parameters and settings.
     */
    public void reset() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("Free memory:" + freeMemory);
        LicenseManager.releaseLicense();
        System.exit(0);
    }


    /**
     * The hook runs on a thread named Shut-Down at JVM exit and reads uiSettings and the frame
     * bounds at that moment.
     */
    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(
                new Thread(new Runnable() {

                    public void run() {

                        // parameters are not saved in reviewer mode
                        if (!isHeadless()) {
                            saveParameters();
                        }

                        // Stored before saving so the next run's showWindow restores this window
                        // position and size.
                        uiSettings.setWindowLocation(getBounds());

                        // Runs after the window bounds are set, so the saved file includes them.
                        saveSettingsToFile();
                    }
                }, "Shut-Down"));
    }

    /**
     * Parses defaultSettingsFile as XML and loads it into the session's settings. I/O, parse and
     * settings errors are printed and construction continues with whatever settings the session
     * holds.
     */
    private void loadDefaults() {
        try {
            final java.io.File file = new java.io.File(defaultSettingsFile);
            if (file != null) {
                // The file path is turned into a URL string for the parser.
                org.apache.crimson.tree.XmlDocument xmlDoc =
                        org.apache.crimson.tree.XmlDocument.createXmlDocument(file.toURL().toString());
                // getWorkspace returns appContext, which the constructor assigns before calling
                // this method.
                getWorkspace().getSettings().load(xmlDoc);

            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (SettingsParseException spe) {
            spe.printStackTrace();
        }
    }

    /**
     * Serializes the session's settings as one root node and writes it to defaultSettingsFile,
     * replacing the file. Without a session or settings nothing is written; I/O errors are
     * printed.
     */
    private void saveSettingsToFile() {
        try {
            final org.apache.crimson.tree.XmlDocument xdoc = new org.apache.crimson.tree.XmlDocument();
            if (getWorkspace() == null || getWorkspace().getSettings() == null) {
                return;
            }

            xdoc.appendChild(getWorkspace().getSettings().toNode(xdoc));

            final OutputStream os = new BufferedOutputStream(
                    new FileOutputStream(ImageneGui.defaultSettingsFile));
            xdoc.write(os);
            os.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Sends the session source to gridActions with a fresh context, the reverse of the copy in
     * start. Any exception is printed along with an error line, so shutdown is not interrupted.
     */
    private void saveParameters() {
        try {
            final ResourceRef context = gridActions.createContext();
            gridActions.setProcessor(appContext.getSource(), context);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error saving parameters: " + e.getMessage());
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Menu Init
    ///////////////////////////////////////////////////////////////////////////////////////////

    protected ToolbarButton createToolbarButton(Action action) {
        // Uses the action's own name as the button name.
        return createNamedToolbarButton((String) action.getValue(Action.NAME), action);
    }

    /**
     * Sets the action command to the action's name, so events from the button carry that name; the
     * tool manager's action uses the command as the tool label.
     */
    protected ToolbarButton createNamedToolbarButton(
            String name, Action action) {
        String value = (String) action.getValue(Action.NAME);
        action.putValue(Action.ACTION_COMMAND_KEY, value);
        return new ToolbarButton(name, (Icon) action.getValue(Action.SMALL_ICON), value, action);
    }

    /**
     * Builds each group in order, then fills secondaryToolBar with the active groups, builds the
     * popup menu from allGroups, attaches a popup listener and nests secondaryToolBar at the end
     * of toolBar.
     */
    private void createToolbars(boolean isHeadless) {
        createFileGroup(isHeadless);
        createAdjustGroup(isHeadless);
        createToolsGroup();
        createReviewGroup(isHeadless);
        createHelpGroupAndFinish();
        rebuildToolbar();
        rebuildPopupMenu();
        // The listener gets the popup menu as it is now; a later rebuildPopupMenu creates a new
        // menu this listener does not see.
        PopupMouseListener popupListener =
                new PopupMouseListener(popupMenu);
        toolBar.addMouseListener(popupListener);
        toolBar.add(secondaryToolBar);
    }


    /**
     * Headless frames get no File group. The group is added to the main toolbar only, not to
     * allGroups, so it has no popup item.
     */
    protected void createFileGroup(boolean isHeadless) {

        Set set = new TreeSet(ComparatorFactory.getButtonNameComparator());
        if (!isHeadless) {
            set.add(createToolbarButton(actionMap.getAction("Translate Images")));
            set.add(createToolbarButton(actionMap.getAction("Rotate Images")));
            fileGroup = new ToolbarGroup(
                    Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "File"), set, true);
            toolBar.add(fileGroup.getToolBar());
        }
    }

    /**
     * Built in every mode, with Duplicate Metagrid only when not headless. Each button goes into a
     * TreeSet, so its position follows the set's comparator, not the call order.
     */
    protected void createAdjustGroup(boolean isHeadless) {

        final Set set = new TreeSet(ComparatorFactory.getButtonNameComparator());
        set.add(createNamedToolbarButton("A", actionMap.getAction("Adjust Spot")));
        set.add(createNamedToolbarButton("G", actionMap.getAction("Adjust Subgrid")));
        set.add(createNamedToolbarButton("J", actionMap.getAction("Adjust Metagrid")));
        set.add(createNamedToolbarButton("K", actionMap.getAction("Rectangle Adjust")));
        set.add(createNamedToolbarButton("L", actionMap.getAction("Lasso Adjust")));

        set.add(createNamedToolbarButton("M", actionMap.getAction("Hide Grid")));
        if (!isHeadless) {
            set.add(createNamedToolbarButton("N", actionMap.getAction("Duplicate Metagrid")));
            
        }
        set.add(createNamedToolbarButton("R", actionMap.getAction("Tag spots")));
        set.add(createNamedToolbarButton("R1", actionMap.getAction("Tag spots with lasso")));

        // Added to allGroups for the popup menu and to activeGroups only when it starts selected.
        adjustGroup = new ToolbarGroup("J", Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Adjust"),
                set, true);
        toolBar.add(adjustGroup.getToolBar());
        allGroups.add(adjustGroup);
        if (adjustGroup.isSelected()) {
            activeGroups.add(adjustGroup);
        }
    }

    protected void createToolsGroup() {

        Set set = new TreeSet(ComparatorFactory.getButtonNameComparator());
        set.add(createNamedToolbarButton("A", actionMap.getAction("Scroll")));
        set.add(createNamedToolbarButton("D", actionMap.getAction("Zoom")));
        set.add(createNamedToolbarButton("I", actionMap.getAction("Image Intensities")));
        set.add(createToolbarButton(actionMap.getAction("Ruler")));
        set.add(createNamedToolbarButton("S", actionMap.getAction(ImageneActions.screenCaptureAction)));

        toolsGroup = new ToolbarGroup(
                Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Tools"), set, true);
        toolBar.add(toolsGroup.getToolBar());
        allGroups.add(toolsGroup);
        if (toolsGroup.isSelected()) {
            activeGroups.add(toolsGroup);
        }
    }

    /**
     * Headless frames get no Review group. The review action button appears only when Edition
     * reports no license.
     */
    protected void createReviewGroup(boolean isHeadless) {
        if (!isHeadless) {
            Set set = new TreeSet(ComparatorFactory.getButtonNameComparator());
            if (!Edition.isLicensed()) {
                set.add(createNamedToolbarButton("A", actionMap.getAction(ImageneActions.reviewAction)));
            }
            final ToolbarButton undoButton = createNamedToolbarButton("D", actionMap.getAction(ImageneActions.undoAction));
            final ToolbarButton redoButton = createNamedToolbarButton("R", actionMap.getAction(ImageneActions.redoAction));
            // Undo and redo are marked not selectable, unlike the tool buttons.
            undoButton.setSelectable(false);
            redoButton.setSelectable(false);
            set.add(undoButton);
            set.add(redoButton);

            reviewGroup = new ToolbarGroup(
                    "W", Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Review"), set, true);
            toolBar.add(reviewGroup.getToolBar());
            allGroups.add(reviewGroup);
            if (reviewGroup.isSelected()) {
                activeGroups.add(reviewGroup);
            }
        }
    }

    /**
     * The Help group exists only when gridActions is a DataFileChooser. The method then rebuilds
     * the secondary toolbar and popup menu, adds a popup listener and nests secondaryToolBar, the
     * same steps createToolbars performs after calling it.
     */
    protected void createHelpGroupAndFinish() {
        if (!isHeadlessMode() && gridActions instanceof DataFileChooser) {
            Set set = new TreeSet(ComparatorFactory.getButtonNameComparator());
            final ToolbarButton button = createToolbarButton(actionMap.getAction(ImageneActions.supportAction));
            button.updateText(true);
            button.setSelectable(false);
            set.add(button);
            helpGroup = new ToolbarGroup(
                    "Z", Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Help"), set, true);
            toolBar.add(helpGroup.getToolBar());
            allGroups.add(helpGroup);
            if (helpGroup.isSelected()) {
                activeGroups.add(helpGroup);
            }
        }

        // Runs after every group has been built, so all selected groups appear.
        rebuildToolbar();
        rebuildPopupMenu();
        PopupMouseListener popupListener =
                new PopupMouseListener(popupMenu);
        toolBar.addMouseListener(popupListener);

        toolBar.add(secondaryToolBar);
    }

    /**
     * Replaces the contents of secondaryToolBar with the toolbars of activeGroups in set order,
     * and revalidates the frame once the main toolbar has any component.
     */
    protected void rebuildToolbar() {
        secondaryToolBar.removeAll();
        for (Iterator iter = activeGroups.iterator(); iter.hasNext();) {
            ToolbarGroup group = (ToolbarGroup) iter.next();
            secondaryToolBar.add(group.getToolBar());
        }
        secondaryToolBar.repaint();
        if (toolBar.getComponentCount() > 0) {
            validate();
        }
    }

    /**
     * Each call creates a new popup menu with one item per group in allGroups order and stores it
     * in popupMenu.
     */
    protected void rebuildPopupMenu() {
        popupMenu = new JPopupMenu();
        for (Iterator iter = allGroups.iterator(); iter.hasNext();) {
            ToolbarGroup group = (ToolbarGroup) iter.next();
            addPopupItem(group);
        }
    }

    /**
     * The group supplies the menu item; a new state listener is attached to each item.
     */
    private void addPopupItem(ToolbarGroup group) {
        JMenuItem item = group.createMenuItem();
        menuItemListener = new MenuItemStateListener();
        item.addItemListener(menuItemListener);
        popupMenu.add(item);
    }

    /**
     * Menu bar order is File, Edit, Grid, Selection, Auto, Measure, Tools and Help. Headless
     * frames get only File, Tools and Help, since the other builders return early.
     */
    protected void createMenus(boolean isHeadless) {
        createFileMenu(isHeadless);
        createEditMenu(isHeadless);
        createGridMenu(isHeadless);
        createSelectionMenu(isHeadless);
        createAutoMenu(isHeadless);
        createMeasureMenu(isHeadless);
        createToolsMenu(isHeadless);
        createHelpMenu(isHeadless);
    }

    /**
     * Loading, batch editing and settings need a non-headless frame; screen capture and exit are
     * always present, and the review action only without a license.
     */
    private void createFileMenu(boolean isHeadless) {
        JMenu menu = new JMenu("File");
        if (!isHeadless) {
            addMenuItem(menu, actionMap.getAction("Load Images"));
            addMenuItem(menu, actionMap.getAction("Remove Selected Images"));
            menu.addSeparator();
        }
        if (!Edition.isLicensed()) {
            addMenuItem(menu, actionMap.getAction(ImageneActions.reviewAction));
        }
        if (!isHeadless) {
            addMenuItem(menu, actionMap.getAction(ImageneActions.editBatchAction));
        }
        menu.addSeparator();

        addMenuItem(menu, actionMap.getAction(ImageneActions.screenCaptureAction));

        menu.addSeparator();

        if (!isHeadless) {
            addMenuItem(menu, actionMap.getAction(ImageneActions.settingsAction));
            menu.addSeparator();
        }

        addMenuItem(menu, actionMap.getAction(ImageneActions.exitAction));

        getMainMenuBar().add(menu);
    }

    /**
     * isHeadlessMode is always false, so Create Grid is always included when the menu is built.
     */
    protected void createGridMenu(boolean isHeadless) {
        if (!isHeadless) {
            JMenu menu = new JMenu("Grid");
            if (!isHeadlessMode()) {
                addMenuItem(menu, actionMap.getAction("Create Grid"));
            }
            addMenuItem(menu, actionMap.getAction("Load Grid"));
            addMenuItem(menu, actionMap.getAction("Save Grid"));
            addMenuItem(menu, actionMap.getAction("Clear Grid"));
            menu.addSeparator();
            addMenuItem(menu, actionMap.getAction("Load Gene IDs"));
            addMenuItem(menu, actionMap.getAction("Clear Gene IDs"));
            menu.addSeparator();
            addMenuItem(menu, actionMap.getAction("Import Template"));
            addMenuItem(menu, actionMap.getAction("Export Template"));

            getMainMenuBar().add(menu);
        }
    }

    /**
     * Help and wizard-off are always present, About only when not headless.
     */
    private void createHelpMenu(boolean isHeadless) {
        JMenu menu = new JMenu(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Help"));
        addMenuItem(menu, actionMap.getAction(ImageneActions.helpAction));
        if (!isHeadless) {
            addMenuItem(menu, actionMap.getAction(ImageneActions.aboutAction));
        }

        menu.addSeparator();

        // Update and support entries appear only for a DataFileChooser, matching the Help toolbar
        // group.
        if (gridActions instanceof DataFileChooser) {
            if (!isHeadlessMode()) {
                addMenuItem(menu, actionMap.getAction(ImageneActions.updateAction));
            }
            if (!isHeadlessMode()) {
                addMenuItem(menu, actionMap.getAction(ImageneActions.supportAction));
            }

        }

        menu.addSeparator();

        addMenuItem(menu, actionMap.getAction(ImageneActions.wizardOffAction));

        getMainMenuBar().add(menu);
    }


    /**
     * Tool entries are radio items, so the menu shows one tool chosen at a time, as
     * MenuUtils.addRadioItem sets up.
     */
    private void createToolsMenu(boolean isHeadless) {
        toolsMenu = new JMenu(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Tools"));
        addRadioMenuItem(toolsMenu, actionMap.getAction("Zoom"));
        addRadioMenuItem(toolsMenu, actionMap.getAction("Scroll"));

        if (!isHeadless) {
            addRadioMenuItem(toolsMenu, actionMap.getAction("Translate Images"));
            addRadioMenuItem(toolsMenu, actionMap.getAction("Rotate Images"));
        }
        addRadioMenuItem(toolsMenu, actionMap.getAction("Ruler"));
        addRadioMenuItem(toolsMenu, actionMap.getAction("Image Intensities"));
        addRadioMenuItem(toolsMenu, actionMap.getAction("Tag spots"));
        addRadioMenuItem(toolsMenu, actionMap.getAction("Tag spots with lasso"));
        getMainMenuBar().add(toolsMenu);
    }

    private void createAutoMenu(boolean isHeadless) {
        if (!isHeadless) {
            JMenu menu = new JMenu("Auto");
            addMenuItem(menu, actionMap.getAction("Register Images"));

            addMenuItem(menu, actionMap.getAction(ImageneActions.findGridAction));
            addMenuItem(menu, actionMap.getAction(ImageneActions.findSpotsQuicklyAction));
            getMainMenuBar().add(menu);
        }
    }

    private void createSelectionMenu(boolean isHeadless) {
        if (!isHeadless) {
            selectionMenu = new JMenu("Selection");
            addRadioMenuItem(selectionMenu, actionMap.getAction("Adjust Metagrid"));
            addRadioMenuItem(selectionMenu, actionMap.getAction("Adjust Subgrid"));
            addRadioMenuItem(selectionMenu, actionMap.getAction("Adjust Spot"));
            addRadioMenuItem(selectionMenu, actionMap.getAction("Lasso Adjust"));
            addRadioMenuItem(selectionMenu, actionMap.getAction("Rectangle Adjust"));

            getMainMenuBar().add(selectionMenu);
        }
    }

    private void createMeasureMenu(boolean isHeadless) {
        if (!isHeadless) {
            measureMenu = new JMenu("Measure");
            addMenuItem(measureMenu, actionMap.getAction(ImageneActions.measureAction));
            getMainMenuBar().add(measureMenu);
        }
    }

    private void createEditMenu(boolean isHeadless) {
        if (!isHeadless) {
            editMenu = new JMenu("Edit");
            addMenuItem(editMenu, actionMap.getAction(ImageneActions.undoAction));
            addMenuItem(editMenu, actionMap.getAction(ImageneActions.redoAction));
            getMainMenuBar().add(editMenu);
        }
    }

    /**
     * Both helpers pass straight to MenuUtils so subclasses can change how items are added.
     */
    protected JMenuItem addMenuItem(JMenu menu, Action action) {
        return MenuUtils.addItem(menu, action);
    }

    protected JRadioButtonMenuItem addRadioMenuItem(JMenu menu, Action action) {
        return MenuUtils.addRadioItem(menu, action);
    }

    /**
     * Paints the session grid on the plot, makes the tool manager the mouse tool and binds
     * modifier keys to tools.
     */
    private void configureViewer() {
        getPlot().addPaintable(new GridRenderer(appContext.getGrid()));
        getPlot().setMouseTool(getSettings());

        // Holding Ctrl uses the zoom tool and Alt uses the scroll tool, taken from the tool
        // manager's own actions.
        toolManager.setCtrlTool(getSettings().getAction("Zoom").getTool());
        toolManager.setAltTool(getSettings().getAction("Scroll").getTool());

        // The fitter's plotter is painted only when GridFitter reports debug as enabled.
        if (GridFitter.isDebugEnabled()) {
             getPlot().addPaintable(GridFitter.plotter);
        }
    }

    public MeasurementTablePanel getImageTask() {
        return imageTask;
    }

    public JPanel getPlotsPanel() {
        return plotsPanel;
    }

    /**
     * Entry point: initializes Terms before any lookup, prepares the session, sets the headless
     * flag, builds and shows the frame, then handles the wizard and the update check.
     */
    public static void start(ImageGridActions gridActions, String mode) {
        Terms.init();

        final DataSession appContext = new DataSession();
        try {
            final long time = System.currentTimeMillis();
            // Copies the processor settings from gridActions into the session source;
            // saveParameters writes them back at shutdown.
            appContext.getSource().copyFrom(gridActions.getProcessor(gridActions.createContext()));

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to read the processor leaves the source with its defaults.
            appContext.getSource().applyDefaults();
        }

        // Runs before construction because the constructor, toolbars and menus read the headless
        // flag.
        configureHeadless(mode, gridActions);
        // The constructor already stores the frame in instance; this assignment stores the same
        // object.
        instance = new ImageneGui(appContext, gridActions);
        System.out.println("Build: " + instance.getVersion());
        instance.showWindow();
        instance.toFront();

        // Runs after showWindow, so the wizard is placed against the frame's final bounds.
        showWizardIfNeeded(mode, instance, appContext);

        // Runs AutoUpdateAction.checkForUpdates for a DataFileChooser, not a settings save.
        saveSettingsOnExit(gridActions, instance);
    }

    /**
     * Only for mode "imagene", in any letter case. Places the wizard so its bottom-right corner
     * meets the frame's. Example: frame at (100, 50) sized 1600x900 and a 320x240 wizard give
     * (1380, 710).
     */
    protected static void showWizardIfNeeded(
            String mode,
            ImageneGui instance,
            DataSession context) {
        if ("imagene".equalsIgnoreCase(mode)) {
            wizard = new WizardDialog(instance, false);

            // position the dialog
            java.awt.Point location = instance.getLocation();
            location.x += instance.getSize().width - wizard.getSize().width;
            location.y += instance.getSize().height - wizard.getSize().height;
            wizard.setLocation(location);

            // check if we have to hide it
            if (!context.getSettings().getUiSettings().isOnTop()) {
                // The wizard is created even when hidden, so getWizard returns it and the tab
                // listener can still send it advice.
                wizard.setVisible(false);
            } else {
                wizard.setVisible(true);
            }
        }
    }

    /**
     * Resets the flag first, so a previous run's value does not carry over; only "-resultreviewer"
     * and "qcreviewer", in any case, turn it on.
     */
    protected static void configureHeadless(String s, ImageGridActions gridActions) {

        setHeadless(false);
        if (("-resultreviewer".equalsIgnoreCase(
                s)) || ("qcreviewer".equalsIgnoreCase(s))) {
            setHeadless(true);
        }
    }

    /**
     * Both branches differ only in the third argument, and since isHeadlessMode is always false
     * the second branch, passing true, is the one taken.
     */
    protected static void saveSettingsOnExit(
            ImageGridActions gridActions,
            ImageneGui instance) {
        if (gridActions instanceof DataFileChooser) {

            if (isHeadlessMode()) {
                AutoUpdateAction.checkForUpdates(
                        instance.getWorkspace().getSettings().getUiSettings(),
                        true, false);
            } else {
                AutoUpdateAction.checkForUpdates(
                        instance.getWorkspace().getSettings().getUiSettings(),
                        true, true);
            }
        }

    }

    /**
     * Example: a 1920x1080 screen and a 1632x918 window give (144, 81). A window larger than the
     * screen gets negative coordinates.
     */
    private static void centerWindow(Window window) {
        Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dm = window.getSize();
        Point pt = new Point((sz.width-dm.width)/ 2, (sz.height-dm.height) / 2);
        window.setLocation(pt);
    }

    // Terminates the application with the given status code.
    public int computeCycle(int code) {

        // counter and initial both start at code, so the first branch is always taken and its
        // first loop's condition holds on entry; with hideOnly false, that loop's body calls
        // System.exit(code).
        int counter = code;
        int initial = counter;
        boolean done = false;
        boolean hideOnly = false;

        if (initial == code && !done) {
            for (; counter >= code; counter = initial - code) {
                if (hideOnly) {
                    setVisible(false);
                    dispose();
                } else {
                    System.exit(code);
                }
            }

            for (; !done; done = counter == -1) {
                if (counter > 100) {
                    counter = -1;
                }
                counter++;
                code = counter + initial;
            }

        } else {
            for (; counter <= code; counter = initial + code) {
                if (hideOnly) {
                    setVisible(false);
                    dispose();
                } else {
                    System.exit(code);
                }
            }

            for (; !done; done = counter == -1) {
                if (counter > 100) {
                    counter = -1;
                }
                counter++;
                code = counter + initial;
            }

        }
        return code;
    }

    public String getVersion() {
        // retrieve the version from the manifest
        ImageneGui imageneInstance = ImageneGui.getInstance();
        // The version comes from the singleton rather than this, so instance must be set; start
        // assigns it before calling this.
        String version = imageneInstance.getClass().getPackage().getImplementationVersion();
        // Without an Implementation-Version in the package's manifest, "999999" is returned
        // instead of null.
        return version != null ? version : "999999";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    class MenuItemStateListener implements ItemListener {
        /**
         * A selected item searches allGroups and shows the matching group, a deselected item
         * searches activeGroups and hides it. Then the toolbar is rebuilt.
         */
        public void itemStateChanged(ItemEvent e) {
            String itemName = ((JCheckBoxMenuItem) e.getItemSelectable()).getName();
            boolean makeVisible = false;

            ToolbarGroup group = null;
            if (e.getStateChange() == ItemEvent.SELECTED) {
                makeVisible = true;
            }

            Iterator iter = null;
            if (makeVisible) {
                iter = allGroups.iterator();
            } else {
                iter = activeGroups.iterator();
            }

            while (iter.hasNext()) {
                group = (ToolbarGroup) iter.next();
                // Names are compared with ==, so a group matches only when the item's name is the
                // same String object as the group's name.
                if (itemName == group.getName()) {
                    group.setSelected(makeVisible);
                    if (makeVisible) {
                        activeGroups.add(group);
                    } else {
                        activeGroups.remove(group);
                    }
                    // Only the first matching group changes; the loop stops right after the
                    // rebuild.
                    rebuildToolbar();
                    break;
                }
            }
        }
    }

    /**
     * Adapts the status label to StringListener so other code can write status text without
     * holding the label.
     */
    private static class StatusLabelSink implements StringListener {
        JLabel label;

        StatusLabelSink(JLabel label) {
            this.label = label;
        }

        public void accept(String s) {
            label.setText(s);
        }

        /**
         * After release, accept has no label left to write to.
         */
        public void release() {
            label = null;
        }
    }

}
