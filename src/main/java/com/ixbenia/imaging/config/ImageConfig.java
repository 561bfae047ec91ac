/*
 * Holds the analysis, normalization, segmentation and quality-flag settings as Swing-style model
 * objects that panels can bind to directly, with plain getters, setters and alias methods layered
 * over the same models. The String constructor sets the channel buttons, then wires a chosen set
 * of models to one internal handler that relays each change to subscribers added through
 * addChangeListener. It also hooks the control spot list so that its list-data events rebuild the
 * three control spot combo boxes. refreshComboModels keeps those combos' items in step with the
 * control spot names while keeping selections that are still valid, and it drops the lazily built
 * WildcardIndex so getConfigHandler builds a new one. resetAllModels strips UI listeners from the
 * models that are not forwarded, and the presets write fixed values through the ordinary setters.
 */
package com.ixbenia.imaging.config;

import com.ixbenia.swing.ToggleButtonModel;
import com.ixbenia.swing.ControlType;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.ObservableListModel;
import com.ixbenia.swing.ObservableText;
import com.ixbenia.swing.BoundedValue;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JRadioButton;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * 解析パラメータの設定値セット。各値は UI にバインドできるモデルとして保持する。
 */
public class ImageConfig {

  public static final String CONFIG_TAG = "IMAGENE_CONFIG";
  public static final String CONFIG_KEY = "imageneConfig";

  public static final int MODE_ZERO = 0;
  public static final int MODE_ONE = 1;

  /**
   * Plain field, not a model: setName and setDisplayName both write it, getName and getDisplayName
   * both read it, and changing it notifies no one.
   */
  private String name;
  /**
   * The live map itself is handed out by getProperties and getParameterMap, so callers that put
   * into it change this config's state directly.
   */
  private Map properties = new HashMap();
  /**
   * Subscribers of addChangeListener. Because this is a HashSet, a listener added twice is kept
   * once and notified once, and the order in which subscribers are notified is not defined.
   */
  private Set changeListeners = new HashSet();

  /**
   * Returned by both notifier() and getNotifier(). It is not wired to changeHandler, and nothing
   * in this class sets its text.
   */
  private final ObservableText notifier = new ObservableText();

  /**
   * Built with a starting value alone, unlike the models further down that pass two more
   * arguments. It is neither forwarded to change listeners nor touched by resetAllModels.
   */
  private final BoundedValue minLogRatio = new BoundedValue(-2.);

  private final BoundedValue maxLogRatio = new BoundedValue(2.);

  /**
   * DefaultSingleSelectionModel starts with index -1, meaning nothing is selected, and nothing
   * here selects an index. Readers through getSelectionModel or getAnalysisType therefore see -1
   * until some other code sets it.
   */
  private final SingleSelectionModel selectionModel = new DefaultSingleSelectionModel();

  /**
   * One model behind both getPValueCutoffModel and getPValueCutoff. Its starting value is 0.005.
   */
  private final BoundedValue pValueCutoff = new BoundedValue(0.005, 0., 1.0);

  /**
   * The CGH deletion and amplification models start at -1.5, -1.0, log2(1.5) (about 0.585) and
   * 1.0, and the cghSex models that follow repeat these four values in the same order.
   */
  private final BoundedValue cgh2Del = new BoundedValue(-1.5);

  private final BoundedValue cgh1Del = new BoundedValue(-1.0);

  /**
   * Math.log(1.5) / Math.log(2.) is the base-2 logarithm of 1.5: 0.4055 / 0.6931, about 0.585.
   */
  private final BoundedValue cgh1Amp = new BoundedValue(Math.log(1.5) / Math.log(2.));

  private final BoundedValue cgh2Amp = new BoundedValue(1.);

  private final BoundedValue cghSex2Del = new BoundedValue(-1.5);

  private final BoundedValue cghSex1Del = new BoundedValue(-1.);

  /**
   * Same starting value as cgh1Amp, log2(1.5), about 0.585.
   */
  private final BoundedValue cghSex1Amp = new BoundedValue(Math.log(1.5) / Math.log(2.));

  private final BoundedValue cghSex2Amp = new BoundedValue(1.);

  /**
   * Each of these four button models comes from its own throwaway JRadioButton, and no ButtonGroup
   * links them in this class, so selecting one leaves the others as they were. Each button
   * registers its own listeners on its model when it is created, and resetAllModels later strips
   * those through clearAllButtonListeners.
   */
  private final ButtonModel typeError = new JRadioButton().getModel();

  private final ButtonModel typeFold = new JRadioButton().getModel();

  private final ButtonModel genesAll = new JRadioButton().getModel();

  private final ButtonModel genesDedicatedCtrl = new JRadioButton().getModel();

  private final BoundedValue cutOff = new BoundedValue(0., 0., 1.0);

  private final BoundedValue fold = new BoundedValue(2., 1., Double.POSITIVE_INFINITY);

  /**
   * A DefaultComboBoxModel built from an array selects its first entry, so this one starts on
   * "Normalized Signal Mean". The same holds for each array-built combo below, which is why the
   * get...Name readers can call toString on the selection right after construction.
   */
  private final ComboBoxModel normalizationCombo = new DefaultComboBoxModel(new String[] { "Normalized Signal Mean",
    "Normalized Signal Median", "Normalized Signal Mode" });

  /**
   * This ToggleButtonModel is the com.ixbenia.swing class imported above, not the nested Swing
   * type; resetAllModels casts these fields back to it.
   */
  private final ButtonModel invertScope = new ToggleButtonModel(false);

  private final ButtonModel omitFlaggedSpots = new ToggleButtonModel(false);

  /**
   * Channel models built from throwaway radio buttons. The constructor selects channel1 and clears
   * channel2, and because they share no ButtonGroup here, selecting one does not clear the other.
   */
  private final ButtonModel channel1 = new JRadioButton().getModel();

  private final ButtonModel channel2 = new JRadioButton().getModel();

  private final ButtonModel takeLog = new ToggleButtonModel(false);

  private final ButtonModel slidingWindow = new ToggleButtonModel(false);

  private final BoundedValue windowLength = new BoundedValue(5., 1., Double.POSITIVE_INFINITY);

  private final ButtonModel subgridBased = new ToggleButtonModel(false);

  private final ButtonModel usingControls = new ToggleButtonModel(false);

  /**
   * Declared as DefaultComboBoxModel rather than ComboBoxModel because replaceModelItems needs
   * addElement and removeElementAt and refreshComboModels needs getIndexOf. It starts empty and is
   * first filled with control spot names by the constructor's refreshComboModels call.
   */
  private final DefaultComboBoxModel spotNameCombo = new DefaultComboBoxModel();

  /**
   * Starts on "None". It is read through getBackgroundScopeModel and getBackgroundScopeName, and
   * it is the first combo resetAllModels clears.
   */
  protected final ComboBoxModel backgroundCorrectionCombo = new DefaultComboBoxModel(new String[] { "None", "Local", "Global" });

  private final ComboBoxModel backgroundStatCombo = new DefaultComboBoxModel(new String[] { "Bckgr. Mean",
    "Bckgr. Median", "Bckgr. Mode" });

  private final ComboBoxModel logBaseCombo = new DefaultComboBoxModel(new String[] { "Base 2", "Base 10", "Natural Base" });

  private final ComboBoxModel percentileCombo = new DefaultComboBoxModel(new String[] { "50 % (median)", "25 %", "75 %" });

  private final ComboBoxModel normalizationScopeCombo = new DefaultComboBoxModel(new String[] { "Global", "SubGrid" });

  private final ComboBoxModel correctionCombo = new DefaultComboBoxModel(new String[] { "None", "Divide by percentile",
    "Subtract percentile", "Lowess" });

  private final BoundedValue smoothingFraction = new BoundedValue(0.2, 0., 1.0);

  /**
   * Filled by refreshComboModels with two fixed choices followed by "Use " plus each control spot
   * name. isUsingControlSpotsPercentile treats any selected index above 1 as a control spot
   * choice.
   */
  private final DefaultComboBoxModel controlCombo1 = new DefaultComboBoxModel();

  /**
   * refreshComboModels leaves this combo holding either the two fixed choices or the one-entry
   * list that getControlSpotNames returned.
   */
  private final DefaultComboBoxModel controlCombo2 = new DefaultComboBoxModel();

  /**
   * Every model from here through negativeAnd is wired to changeHandler except calcQualityFlags
   * and ignoredArea, and defaultResolution below is not wired either.
   */
  private final ObservableBoolean enforceGrid = new ObservableBoolean(true);

  private final ObservableBoolean findNegatives = new ObservableBoolean(false);

  private final BoundedValue gridFlexibility = new BoundedValue(50., 0., 100.0);

  private final BoundedValue localFlexibility = new BoundedValue(5., 0., Double.POSITIVE_INFINITY);

  /**
   * signalLow, signalHigh, backgroundLow and backgroundHigh start at the ends of their range, 0
   * and 1. Nothing in this class checks that a low value stays below its matching high one.
   */
  private final BoundedValue signalLow = new BoundedValue(0., 0., 1.);

  private final BoundedValue signalHigh = new BoundedValue(1., 0., 1.);

  private final BoundedValue backgroundLow = new BoundedValue(0., 0., 1.);

  private final BoundedValue backgroundHigh = new BoundedValue(1., 0., 1.);

  private final BoundedValue backgroundBuffer = new BoundedValue(2.);

  private final BoundedValue backgroundWidth = new BoundedValue(5.);

  private final ObservableBoolean autoSegmentation = new ObservableBoolean(true);

  private final ObservableBoolean calcQualityFlags = new ObservableBoolean(true);

  private final ObservableBoolean emptyFlag = new ObservableBoolean(true);

  private final ObservableBoolean poorFlag = new ObservableBoolean(true);

  private final ObservableBoolean negativeFlag = new ObservableBoolean(true);

  private final BoundedValue emptyThreshold = new BoundedValue(2., 0., 4.0);

  private final ObservableBoolean backgroundFlag = new ObservableBoolean(true);

  private final ObservableBoolean signalFlag = new ObservableBoolean(false);

  private final ObservableBoolean ignoredFlag = new ObservableBoolean(true);

  private final ObservableBoolean openPerimeterFlag = new ObservableBoolean(true);

  private final ObservableBoolean offsetFlag = new ObservableBoolean(true);

  private final ObservableBoolean saturationFlag = new ObservableBoolean(true);

  private final ObservableBoolean perimeterToAreaFlag = new ObservableBoolean(false);

  private final ObservableBoolean regularityFlag = new ObservableBoolean(true);

  private final ObservableBoolean donutFlag = new ObservableBoolean(true);

  /**
   * backgroundThreshold is the one model behind getBackgroundThresh, getConfidenceModel,
   * getBetaModel and getBackgroundThreshold, so a panel bound to any of them edits the same value.
   */
  private final BoundedValue backgroundThreshold = new BoundedValue(0.9995, 0.5, 1.);

  private final BoundedValue signalThreshold = new BoundedValue(0.9995, 0.5, 1.);

  private final BoundedValue ignoredThreshold = new BoundedValue(25., 0., 100.);

  /**
   * These starting thresholds differ from applyStandardPreset in three places: perimeterThreshold
   * is 20 against 25, regularityThreshold is 0.6 against 0.65, and perimeterToAreaThreshold is 0.7
   * against 0.65. The preset's flags and its other thresholds match the values set here.
   */
  private final BoundedValue perimeterThreshold = new BoundedValue(20., 0., 100.);

  private final BoundedValue regularityThreshold = new BoundedValue(0.6, 0., 1.);

  private final BoundedValue offsetThreshold = new BoundedValue(60., 0., 100.);

  private final BoundedValue perimeterToAreaThreshold = new BoundedValue(0.7, 0., 1.);

  private final ObservableBoolean connectFlag = new ObservableBoolean(false);

  private final ObservableBoolean overallFlag = new ObservableBoolean(false);

  private final ObservableBoolean measureMean = new ObservableBoolean(true);

  private final ObservableBoolean measureMedian = new ObservableBoolean(true);

  private final ObservableBoolean measureMode = new ObservableBoolean(true);

  private final ObservableBoolean measureTotal = new ObservableBoolean(true);

  private final ObservableBoolean measureStdev = new ObservableBoolean(true);

  private final ObservableBoolean measureArea = new ObservableBoolean(true);

  private final ObservableBoolean ignoredArea = new ObservableBoolean(true);

  private final ObservableBoolean ignoredMedian = new ObservableBoolean(true);

  private final ObservableBoolean spotArea = new ObservableBoolean(true);

  private final ObservableBoolean perimToArea = new ObservableBoolean(true);

  private final ObservableBoolean shapeRegularity = new ObservableBoolean(true);

  private final ObservableBoolean positionOffset = new ObservableBoolean(true);

  private final ObservableBoolean openPerimeter = new ObservableBoolean(true);

  private final ObservableBoolean emptyAnd = new ObservableBoolean(true);

  private final ObservableBoolean poorAnd = new ObservableBoolean(false);

  private final ObservableBoolean negativeAnd = new ObservableBoolean(true);

  private final BoundedValue defaultResolution = new BoundedValue(10.);

  /**
   * List of control spot categories. The combo contents are derived from it, and wireListeners
   * attaches a list-data listener that reruns refreshComboModels on each event it fires.
   */
  private final ObservableListModel controlSpots = new ObservableListModel();

  /**
   * Plain booleans outside the model scheme: their setters notify nobody, and resetAllModels
   * leaves them alone.
   */
  private boolean filePerField;

  private boolean filePerChannel;

  // 各モデルの変更を登録済みリスナーへ転送する
  private final ChangeListener changeHandler = new ChangeListener() {
    // Relays the same event object, unchanged, to each subscriber in changeListeners. The set is
    // iterated directly, so a subscriber that calls addChangeListener or removeChangeListener from
    // inside stateChanged alters the set mid-loop, and the HashSet iterator can then throw
    // ConcurrentModificationException.
    public void stateChanged(final ChangeEvent event) {
      for (Iterator l = changeListeners.iterator(); l.hasNext();) {
        final ChangeListener listener = (ChangeListener) l.next();
        listener.stateChanged(event);
      }
    }
  };

  /**
   * Cached config of this until changed.
   */
  private WildcardIndex configHandler;

  /**
   * Uses the decimal text of id as the name (42 gives "42"), then runs the full String
   * constructor.
   */
  public ImageConfig(final long id) {
    this(Long.toString(id));
  }

  /**
   * Field initializers have already run when this body starts. wireListeners attaches the control
   * spot listener, and refreshComboModels then fills spotNameCombo and both control combos, which
   * start empty. Until that call, getSpotName would call toString on a null selection. channel1
   * and channel2 are not among the models wireListeners forwards, so their changes never reach
   * change listeners at any time.
   */
  public ImageConfig(final String name) {
    setName(name);
    // Channel 1 starts selected and channel 2 unselected, before listeners are wired, so these
    // initial settings are not forwarded to change listeners.
    getChannel1().setSelected(true);
    getChannel2().setSelected(false);
    wireListeners();

    refreshComboModels();
  }

  /**
   * Default constructor - for JavaBean initialization.
   */
  public ImageConfig() {
    // Empty name; the rest of construction is the same as for any other name.
    this("");
  }

  /**
   * Appends two ControlType entries to controlSpots without clearing it, so calling it twice
   * leaves four entries, two of each kind. Every setting is applied to each object before that
   * object is added to the list.
   */
  public void addDefaultCategories() {
    // add defaults
    final ControlType l1 = new ControlType();
    final ControlType l2 = new ControlType();

    l1.setDisplayName("BLANK");
    l1.setColor(Color.green);
    l1.setLowerBound(0);
    l1.setUpperBound(500);
    l1.setMinIntensity(1);
    l1.setSigma(.1);
    l1.setWeight(1.0);
    l1.setFlagA(false);
    l1.setFlagB(false);
    l1.setFlagC(true);

    // The first entry gets three pattern strings and the second gets two, each held in its own
    // DefaultListModel.
    final DefaultListModel patterns1 = new DefaultListModel();
    patterns1.addElement("blank*");
    patterns1.addElement("empty*");
    patterns1.addElement("negative*");
    l1.setPatterns(patterns1);

    l2.setDisplayName("POSITIVE");
    l2.setColor(Color.red);
    l2.setLowerBound(1000);
    l2.setUpperBound(100 * 1000);
    l2.setMinIntensity(.1);
    l2.setSigma(1.);
    l2.setWeight(1.0);
    l2.setFlagA(false);
    l2.setFlagB(true);
    l2.setFlagC(false);

    final DefaultListModel patterns2 = new DefaultListModel();
    patterns2.addElement("positive*");
    patterns2.addElement("bright*");
    l2.setPatterns(patterns2);

    // BLANK is appended before POSITIVE, both after whatever the list already held.
    controlSpots.addElement(l1);
    controlSpots.addElement(l2);
  }

  /**
   * Only the models listed here feed the config-level change listeners; calcQualityFlags,
   * ignoredArea and the UI-facing combo, button and early bounded models are not forwarded, so
   * changing them does not notify addChangeListener subscribers.
   */
  private void wireListeners() {
    // Every model added here shares the single changeHandler, so subscribers receive the same kind
    // of call for any of these settings; only the relayed event itself tells them apart.
    enforceGrid.addChangeListener(changeHandler);
    findNegatives.addChangeListener(changeHandler);
    gridFlexibility.addChangeListener(changeHandler);
    perimeterThreshold.addChangeListener(changeHandler);
    localFlexibility.addChangeListener(changeHandler);
    offsetThreshold.addChangeListener(changeHandler);
    emptyThreshold.addChangeListener(changeHandler);
    regularityThreshold.addChangeListener(changeHandler);
    signalThreshold.addChangeListener(changeHandler);
    backgroundBuffer.addChangeListener(changeHandler);
    autoSegmentation.addChangeListener(changeHandler);
    emptyFlag.addChangeListener(changeHandler);
    poorFlag.addChangeListener(changeHandler);
    negativeFlag.addChangeListener(changeHandler);
    perimeterToAreaThreshold.addChangeListener(changeHandler);
    backgroundFlag.addChangeListener(changeHandler);
    signalFlag.addChangeListener(changeHandler);
    ignoredFlag.addChangeListener(changeHandler);
    openPerimeterFlag.addChangeListener(changeHandler);
    offsetFlag.addChangeListener(changeHandler);
    saturationFlag.addChangeListener(changeHandler);
    regularityFlag.addChangeListener(changeHandler);
    perimeterToAreaFlag.addChangeListener(changeHandler);
    donutFlag.addChangeListener(changeHandler);

    signalLow.addChangeListener(changeHandler);
    backgroundLow.addChangeListener(changeHandler);
    backgroundHigh.addChangeListener(changeHandler);
    backgroundWidth.addChangeListener(changeHandler);
    signalHigh.addChangeListener(changeHandler);
    ignoredThreshold.addChangeListener(changeHandler);
    backgroundThreshold.addChangeListener(changeHandler);
    connectFlag.addChangeListener(changeHandler);
    overallFlag.addChangeListener(changeHandler);
    measureMean.addChangeListener(changeHandler);
    measureMedian.addChangeListener(changeHandler);
    measureMode.addChangeListener(changeHandler);
    measureTotal.addChangeListener(changeHandler);
    measureStdev.addChangeListener(changeHandler);
    measureArea.addChangeListener(changeHandler);
    ignoredMedian.addChangeListener(changeHandler);
    spotArea.addChangeListener(changeHandler);
    perimToArea.addChangeListener(changeHandler);
    shapeRegularity.addChangeListener(changeHandler);
    positionOffset.addChangeListener(changeHandler);
    openPerimeter.addChangeListener(changeHandler);
    emptyAnd.addChangeListener(changeHandler);
    poorAnd.addChangeListener(changeHandler);
    negativeAnd.addChangeListener(changeHandler);

    // All three list-data callbacks do the same full rebuild, so a change that fires several
    // events rebuilds the combos and drops the cached WildcardIndex once per event.
    controlSpots.addListDataListener(new ListDataListener() {
      public void contentsChanged(ListDataEvent e) {
        refreshComboModels();
      }

      public void intervalAdded(ListDataEvent e) {
        refreshComboModels();
      }

      public void intervalRemoved(ListDataEvent e) {
        refreshComboModels();
      }

    });
  }

  public void copyFrom(ImageConfig template) {
    // Copies by flattening the template into a map and applying it, so only values that
    // ConfigMaps carries come across; combo items are rebuilt afterwards from this config's own
    // control spots.
    ConfigMaps.updateParametersFlat(this, ConfigMaps.toFlatMap(template));
    refreshComboModels();
  }

  public void refreshComboModels() {
    // Any change that can alter the control spot list drops the cached WildcardIndex, so the next
    // getConfigHandler call builds a fresh one from current state.
    configHandler = null;

    // 直前の選択プルダウン保持
    Object backupSpotName = null;
    Object backupControl1 = null;
    Object backupControl2 = null;
    if (spotNameCombo != null) {
      backupSpotName = spotNameCombo.getSelectedItem();
    }
    if (controlCombo1 != null) {
      backupControl1 = controlCombo1.getSelectedItem();
    }
    if (controlCombo2 != null) {
      backupControl2 = controlCombo2.getSelectedItem();
    }

    // Example: names ["A", "B"] give spotNameCombo ["A", "B"], controlCombo1 ["Use all spots",
    // "Exclude control spots", "Use A", "Use B"], and controlCombo2 only the two fixed choices.
    final String[] controlSpotNames = getControlSpotNames();
    replaceModelItems(spotNameCombo, controlSpotNames);

    String[] reliPop = null;
    String[] reliEx = null;
    // When the single placeholder from getControlSpotNames comes back (compared ignoring case), it
    // fills both control combos by itself, with no fixed choices. A lone control spot whose name
    // matches the placeholder in any case also takes this branch.
    if (controlSpotNames.length == 1 && controlSpotNames[0].equalsIgnoreCase("No control spots defined")) {
      reliPop = controlSpotNames;
      reliEx = controlSpotNames;
    } else {
      // The first two slots hold the fixed choices, so name i lands at index i + 2 in
      // controlCombo1.
      reliPop = new String[controlSpotNames.length + 2];
      reliEx = new String[2];
      reliPop[0] = "Use all spots";
      reliPop[1] = "Exclude control spots";

      reliEx[0] = "Use all spots";
      reliEx[1] = "Exclude control spots";

      for (int i = 0; i < controlSpotNames.length; i++) {
        reliPop[i + 2] = "Use " + controlSpotNames[i];
      }
    }
    // Items are swapped inside the existing models rather than building new ones, so any JComboBox
    // bound to these models keeps its binding.
    replaceModelItems(controlCombo1, reliPop);
    replaceModelItems(controlCombo2, reliEx);

    // 新しい項目に残っていれば以前の選択を戻す
    if (backupSpotName != null && spotNameCombo.getIndexOf(backupSpotName) >= 0) {
      // getIndexOf matches with equals. When the old item is gone, the selection stays where
      // replaceModelItems left it, on the first new item.
      spotNameCombo.setSelectedItem(backupSpotName);
    }
    if (backupControl1 != null && controlCombo1.getIndexOf(backupControl1) >= 0) {
      controlCombo1.setSelectedItem(backupControl1);
    }
    if (backupControl2 != null && controlCombo2.getIndexOf(backupControl2) >= 0) {
      controlCombo2.setSelectedItem(backupControl2);
    }
  }

  /**
   * Adds all new items before removing the old ones, so the model is never empty during the swap;
   * into an empty model, the first addElement selects that element. Removing index 0 while it is
   * selected moves the selection to the next element, so the selection walks forward and ends on
   * the first new item. Example: old [A, B] with A selected and new [C, D] gives [A, B, C, D].
   * Removing A selects B, removing B selects C, leaving [C, D] with C selected.
   */
  private static void replaceModelItems(DefaultComboBoxModel model, Object[] newItems) {
    int size = model.getSize();
    for (int i = 0; i < newItems.length; i++) {
      model.addElement(newItems[i]);
    }
    for (int i = 0; i < size; i++) {
      model.removeElementAt(0);
    }
  }

  /**
   * Only models wired in wireListeners reach a listener added here; a listener already present is
   * not added again.
   */
  public void addChangeListener(final ChangeListener listener) {
    changeListeners.add(listener);
  }

  public void removeChangeListener(final ChangeListener l) {
    changeListeners.remove(l);
  }

  /**
   * Clearing the set drops every subscriber. changeHandler stays attached to the models and
   * afterwards relays to no one.
   */
  public void clearChangeListeners() {
    for (Iterator i = changeListeners.iterator(); i.hasNext();) {
      ChangeListener l = (ChangeListener) i.next();
      l = null;
    }

    changeListeners.clear();
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Reads the same field as getName; there is no separate display name.
   */
  public String getDisplayName() {
    return name;
  }

  /**
   * Overwrites the same name that setName writes.
   */
  public void setDisplayName(final String name) {
    this.name = name;
  }

  /**
   * Returns the live map itself, the same object getParameterMap returns.
   */
  public Map getProperties() {
    return properties;
  }

  public ObservableText notifier() {
    return notifier;
  }

  public BoundedValue getMinLogRatioModel() {
    return minLogRatio;
  }

  public BoundedValue getMaxLogRatioModel() {
    return maxLogRatio;
  }

  public SingleSelectionModel getSelectionModel() {
    return selectionModel;
  }

  public BoundedValue getPValueCutoffModel() {
    return pValueCutoff;
  }

  /**
   * Reads cutOff, the model getCutOff hands out. It is not forwarded to change listeners, and
   * resetAllModels clears its own listeners.
   */
  public double getCutOffValue() {
    return cutOff.getValue();
  }

  public void setCutOffValue(double cutOff) {
    this.cutOff.setValue(cutOff);
  }

  public double getFold() {
    return fold.getValue();
  }

  public void setFold(double fold) {
    this.fold.setValue(fold);
  }

  public BoundedValue getFoldModel() {
    return fold;
  }

  public ComboBoxModel getNormalizationComboModel() {
    return normalizationCombo;
  }

  public ButtonModel getOmitFlaggedSpotsModel() {
    return omitFlaggedSpots;
  }

  /**
   * Returns the selected item's text and would throw NullPointerException with no selection. The
   * array-built model avoids that by starting on its first entry, "Global".
   */
  public String getScopeName() {
    return getScopeModel().getSelectedItem().toString();
  }

  // Normalization scope: "Global" or "SubGrid".
  public ComboBoxModel getScopeModel() {
    return normalizationScopeCombo;
  }

  /**
   * The other array-built combos read the same way, starting on "Bckgr. Mean", "Base 2", "50 %
   * (median)" and "None" for background statistic, log base, percentile and correction.
   */
  public String getBackgroundStatName() {
    return getBackgroundStatModel().getSelectedItem().toString();
  }

  public ComboBoxModel getBackgroundStatModel() {
    return backgroundStatCombo;
  }

  public ButtonModel getUsingControlsModel() {
    return usingControls;
  }

  public ButtonModel getSlidingWindowModel() {
    return slidingWindow;
  }

  public String getLogBaseName() {
    return getLogBaseModel().getSelectedItem().toString();
  }

  public ComboBoxModel getLogBaseModel() {
    return logBaseCombo;
  }

  public String getPercentileName() {
    return getPercentileModel().getSelectedItem().toString();
  }

  public ComboBoxModel getPercentileModel() {
    return percentileCombo;
  }

  // Background correction: "None", "Local" (sliding window) or "Global", as the normalization panel,
  // Normalizer and ExportWriter read it.
  public ComboBoxModel getBackgroundScopeModel() {
    return backgroundCorrectionCombo;
  }

  public String getCorrectionName() {
    return getCorrectionModel().getSelectedItem().toString();
  }

  public ComboBoxModel getCorrectionModel() {
    return correctionCombo;
  }

  /**
   * After construction spotNameCombo always holds at least the placeholder, because
   * getControlSpotNames never returns an empty array, so the selection is not null once
   * refreshComboModels has run. The same holds for both control combos.
   */
  public String getSpotName() {
    return getSpotNameModel().getSelectedItem().toString();
  }

  public ComboBoxModel getSpotNameModel() {
    return spotNameCombo;
  }

  /**
   * Returns the selected entry's text, such as "Use all spots", "Exclude control spots", or "Use "
   * followed by a control spot name.
   */
  public String getControl1Name() {
    return getControlCombo1Model().getSelectedItem().toString();
  }

  public ComboBoxModel getControlCombo1Model() {
    return controlCombo1;
  }

  public String getControl2Name() {
    return getControlCombo2Model().getSelectedItem().toString();
  }

  public ComboBoxModel getControlCombo2Model() {
    return controlCombo2;
  }

  public ButtonModel getTakeLogModel() {
    return takeLog;
  }

  public double getSmoothingFraction() {
    return getSmoothingFractionModel().getValue();
  }

  public BoundedValue getSmoothingFractionModel() {
    return smoothingFraction;
  }

  public boolean isFindNegatives() {
    return findNegatives.getValue();
  }

  public void setFindNegatives(boolean findNegatives) {
    this.findNegatives.setValue(findNegatives);
  }

  public ObservableBoolean getFindNegativesModel() {
    return findNegatives;
  }

  public boolean isEnforceGrid() {
    return enforceGrid.getValue();
  }

  public void setEnforceGrid(boolean enforceGrid) {
    this.enforceGrid.setValue(enforceGrid);
  }

  public ObservableBoolean getEnforceGridModel() {
    return enforceGrid;
  }

  public double getGridFlexibility() {
    return gridFlexibility.getValue();
  }

  public void setGridFlexibility(double gridFlexibility) {
    this.gridFlexibility.setValue(gridFlexibility);
  }

  public BoundedValue getGridFlexibilityModel() {
    return gridFlexibility;
  }

  public double getPerimeterThreshold() {
    return perimeterThreshold.getValue();
  }

  public void setPerimeterThreshold(double perimeterThreshold) {
    this.perimeterThreshold.setValue(perimeterThreshold);
  }

  public BoundedValue getPerimeterThresholdModel() {
    return perimeterThreshold;
  }

  public void setAutoSegmentation(boolean autoSegmentation) {
    this.autoSegmentation.setValue(autoSegmentation);
  }

  public ObservableBoolean getAutoSegmentationModel() {
    return autoSegmentation;
  }

  /**
   * The local flexibility, in pixels from 0 up, is stored in the localFlexibility model.
   */
  public double getLocalFlexibility() {
    return localFlexibility.getValue();
  }

  /**
   * Writes localFlexibility, the model getLocalFlexibility reads; there is no separate minimum
   * spot size value.
   */
  public void setMinSpotSize(double minSpotSize) {
    this.localFlexibility.setValue(minSpotSize);
  }

  public BoundedValue getLocalFlexibilityModel() {
    return localFlexibility;
  }

  public double getOffsetThreshold() {
    return offsetThreshold.getValue();
  }

  public void setOffsetThreshold(double offsetThreshold) {
    this.offsetThreshold.setValue(offsetThreshold);
  }

  public BoundedValue getOffsetThresholdModel() {
    return offsetThreshold;
  }

  /**
   * Writes emptyThreshold, which getEmptyThreshold and getRelativeVarianceLimit both read.
   */
  public void setEmptyThreshold(double emptyThreshold) {
    this.emptyThreshold.setValue(emptyThreshold);
  }

  public BoundedValue getEmptyThresholdModel() {
    return emptyThreshold;
  }

  public double getRegularityThreshold() {
    return regularityThreshold.getValue();
  }

  public void setRegularityThreshold(double regularityThreshold) {
    this.regularityThreshold.setValue(regularityThreshold);
  }

  public BoundedValue getRegularityThresholdModel() {
    return regularityThreshold;
  }

  public double getSignalThreshold() {
    return signalThreshold.getValue();
  }

  public void setSignalThreshold(double signalThreshold) {
    this.signalThreshold.setValue(signalThreshold);
  }

  public void setBackgroundBuffer(double backgroundBuffer) {
    this.backgroundBuffer.setValue(backgroundBuffer);
  }

  public BoundedValue getBackgroundBufferModel() {
    return backgroundBuffer;
  }

  /**
   * calcQualityFlags is not wired to changeHandler, so this setter notifies no config-level
   * subscriber; only listeners added to getQualityModel can see the change.
   */
  public boolean isCalcQualityFlags() {
    return calcQualityFlags.getValue();
  }

  public void setCalcQualityFlags(boolean calcQualityFlags) {
    this.calcQualityFlags.setValue(calcQualityFlags);
  }

  public ObservableBoolean getEmptyFlagModel() {
    return emptyFlag;
  }

  public boolean isEmptyFlag() {
    return emptyFlag.getValue();
  }

  public void setEmptyFlag(boolean emptyFlag) {
    this.emptyFlag.setValue(emptyFlag);
  }

  /**
   * Reads poorFlag, the same model that getPoorFlag and getPoorModel return.
   */
  public boolean isPoorFlagEnabled() {
    return poorFlag.getValue();
  }

  public void setPoorFlagEnabled(boolean poorFlag) {
    this.poorFlag.setValue(poorFlag);
  }

  public ObservableBoolean getNegativeFlagModel() {
    return negativeFlag;
  }

  public boolean isNegativeFlag() {
    return negativeFlag.getValue();
  }

  public void setNegativeFlag(boolean negativeFlag) {
    this.negativeFlag.setValue(negativeFlag);
  }

  public BoundedValue getPerimeterToAreaThresholdModel() {
    return perimeterToAreaThreshold;
  }

  public double getPerimeterToAreaThreshold() {
    return perimeterToAreaThreshold.getValue();
  }

  public void setPerimeterToAreaThreshold(double perimeterToAreaThreshold) {
    this.perimeterToAreaThreshold.setValue(perimeterToAreaThreshold);
  }

  public boolean isBackgroundFlag() {
    return backgroundFlag.getValue();
  }

  public void setBackgroundFlag(boolean backgroundFlag) {
    this.backgroundFlag.setValue(backgroundFlag);
  }

  public boolean isSignalFlag() {
    return signalFlag.getValue();
  }

  public void setSignalFlag(boolean signalFlag) {
    this.signalFlag.setValue(signalFlag);
  }

  public boolean isIgnoredFlag() {
    return ignoredFlag.getValue();
  }

  public void setIgnoredFlag(boolean ignoredFlag) {
    this.ignoredFlag.setValue(ignoredFlag);
  }

  public boolean isOpenPerimeterFlag() {
    return openPerimeterFlag.getValue();
  }

  public void setOpenPerimeterFlag(boolean openPerimeterFlag) {
    this.openPerimeterFlag.setValue(openPerimeterFlag);
  }

  public boolean isSaturationFlag() {
    return saturationFlag.getValue();
  }

  public void setSaturationFlag(boolean saturationFlag) {
    this.saturationFlag.setValue(saturationFlag);
  }

  public boolean isRegularityFlag() {
    return regularityFlag.getValue();
  }

  public void setRegularityFlag(boolean regularityFlag) {
    this.regularityFlag.setValue(regularityFlag);
  }

  public boolean isPerimeterToAreaFlag() {
    return perimeterToAreaFlag.getValue();
  }

  public void setPerimeterToAreaFlag(boolean perimeterToAreaFlag) {
    this.perimeterToAreaFlag.setValue(perimeterToAreaFlag);
  }

  public boolean isOffsetFlag() {
    return offsetFlag.getValue();
  }

  public void setOffsetFlag(boolean offsetFlag) {
    this.offsetFlag.setValue(offsetFlag);
  }

  public boolean isDonutFlag() {
    return donutFlag.getValue();
  }

  public void setDonutFlag(boolean donutFlag) {
    this.donutFlag.setValue(donutFlag);
  }

  public BoundedValue getSignalLowModel() {
    return signalLow;
  }

  public void setSignalLow(double signalLow) {
    this.signalLow.setValue(signalLow);
  }

  public BoundedValue getBackgroundLowModel() {
    return backgroundLow;
  }

  public void setBackgroundLow(double backgroundLow) {
    this.backgroundLow.setValue(backgroundLow);
  }

  public BoundedValue getBackgroundHighModel() {
    return backgroundHigh;
  }

  public void setBackgroundHigh(double backgroundHigh) {
    this.backgroundHigh.setValue(backgroundHigh);
  }

  public void setBackgroundWidth(double backgroundWidth) {
    this.backgroundWidth.setValue(backgroundWidth);
  }

  public void setSignalHigh(double signalHigh) {
    this.signalHigh.setValue(signalHigh);
  }

  public void setBackgroundThreshold(double backgroundThreshold) {
    this.backgroundThreshold.setValue(backgroundThreshold);
  }

  public void setIgnoredThreshold(double ignoredThreshold) {
    this.ignoredThreshold.setValue(ignoredThreshold);
  }

  public boolean isConnectFlag() {
    return connectFlag.getValue();
  }

  public void setConnectFlag(boolean connectFlag) {
    this.connectFlag.setValue(connectFlag);
  }

  /**
   * Writes overallFlag, which isWholeImageTest reads and which getOverallFlag and
   * getWholeImageModel expose.
   */
  public void setWholeImageTest(boolean overallFlag) {
    this.overallFlag.setValue(overallFlag);
  }

  public void setIgnoredMedianEnabled(boolean ignoredMedian) {
    this.ignoredMedian.setValue(ignoredMedian);
  }

  public void setSpotAreaEnabled(boolean spotArea) {
    this.spotArea.setValue(spotArea);
  }

  /**
   * Writes perimToArea, the model behind getPerimToArea, getAreaPerimeterRatioModel and
   * isAreaToPerimeterEnabled.
   */
  public void setAreaToPerimeterEnabled(boolean perimToArea) {
    this.perimToArea.setValue(perimToArea);
  }

  public void setShapeRegularityEnabled(boolean shapeRegularity) {
    this.shapeRegularity.setValue(shapeRegularity);
  }

  public void setPositionOffsetEnabled(boolean positionOffset) {
    this.positionOffset.setValue(positionOffset);
  }

  public void setOpenPerimeterEnabled(boolean openPerimeter) {
    this.openPerimeter.setValue(openPerimeter);
  }

  public void setMeanEnabled(boolean measureMean) {
    this.measureMean.setValue(measureMean);
  }

  public void setMedianEnabled(boolean measureMedian) {
    this.measureMedian.setValue(measureMedian);
  }

  public void setModeEnabled(boolean measureMode) {
    this.measureMode.setValue(measureMode);
  }

  public void setTotalEnabled(boolean measureTotal) {
    this.measureTotal.setValue(measureTotal);
  }

  public void setAreaEnabled(boolean measureArea) {
    this.measureArea.setValue(measureArea);
  }

  public void setStdevEnabled(boolean measureStdev) {
    this.measureStdev.setValue(measureStdev);
  }

  /**
   * ignoredArea is the one measurement toggle not wired to changeHandler, so this change reaches
   * only listeners added to the model itself.
   */
  public void setIgnoredAreaEnabled(boolean ignoredArea) {
    this.ignoredArea.setValue(ignoredArea);
  }

  public boolean isEmptyAnd() {
    return emptyAnd.getValue();
  }

  public ObservableBoolean getEmptyAndModel() {
    return emptyAnd;
  }

  public void setEmptyAnd(boolean emptyAnd) {
    this.emptyAnd.setValue(emptyAnd);
  }

  public boolean isNegativeAnd() {
    return negativeAnd.getValue();
  }

  public ObservableBoolean getNegativeAndModel() {
    return negativeAnd;
  }

  public void setNegativeAnd(boolean negativeAnd) {
    this.negativeAnd.setValue(negativeAnd);
  }

  /**
   * Writes eighteen settings through the public setters, each one to a model wired to
   * changeHandler, so subscribers may be notified once per changed value rather than once for the
   * whole preset. emptyFlag, poorFlag, negativeFlag, the measurement toggles and the segmentation
   * values keep whatever they held.
   */
  public void applyStandardPreset() {
    setBackgroundFlag(true);
    setSignalFlag(false);
    setConnectFlag(false);
    setWholeImageTest(false);
    setSignalThreshold(0.9995);
    setBackgroundThreshold(0.9995);
    setOpenPerimeterFlag(true);
    setPerimeterThreshold(25.0);
    setIgnoredFlag(true);
    setIgnoredThreshold(25.0);
    setRegularityThreshold(0.65);
    setOffsetFlag(true);
    setPerimeterToAreaThreshold(0.65);
    setPerimeterToAreaFlag(false);
    setOffsetThreshold(60.0);
    setSaturationFlag(true);
    setRegularityFlag(true);
    setDonutFlag(true);
  }

  /**
   * Eight setters; everything else, including backgroundFlag, signalFlag and both confidence
   * thresholds, keeps its current value, so the result depends on what was set before. Compared
   * with applyStandardPreset, it turns openPerimeterFlag, offsetFlag and saturationFlag off,
   * lowers perimeterThreshold to 20 and raises regularityThreshold to 0.7.
   */
  public void applyReducedPreset() {
    setOpenPerimeterFlag(false);
    setPerimeterThreshold(20.0);
    setRegularityThreshold(0.7);
    setOffsetFlag(false);
    setPerimeterToAreaThreshold(0.65);
    setPerimeterToAreaFlag(false);
    setOffsetThreshold(60.0);
    setSaturationFlag(false);
  }

  /**
   * A subset of the reduced preset that leaves openPerimeterFlag and perimeterThreshold untouched.
   */
  public void applyMinimalPreset() {
    setRegularityThreshold(0.7);
    setOffsetFlag(false);
    setPerimeterToAreaThreshold(0.65);
    setPerimeterToAreaFlag(false);
    setOffsetThreshold(60.0);
    setSaturationFlag(false);
  }

  public ObservableListModel getControlSpots() {
    return controlSpots;
  }

  /**
   * Drops the cached WildcardIndex before copying, so a later getConfigHandler call builds from
   * the new list. The copy goes into the existing final controlSpots object, which keeps the
   * list-data listener that wireListeners attached.
   */
  public void setControlSpots(ObservableListModel spots) {
    configHandler = null;
    this.controlSpots.copyFrom(spots);
  }

  /**
   * Casts the stored element, so an entry of any other type causes ClassCastException here.
   */
  public ControlType getControlSpot(int index) {
    return (ControlType) controlSpots.get(index);
  }

  public void insertControlSpot(int index, ControlType spot) {
    configHandler = null;
    controlSpots.add(index, spot);
  }

  /**
   * Indices refer to positions before any removal and may come in any order. After each removal,
   * every later index above the removed one is decremented to follow the shift. For example, [1,
   * 3] removes 1, then 3 becomes 2 and removes the element originally at 3, while [3, 1] removes 3
   * and then 1 unchanged. The caller's array is modified in place. A repeated index such as [2, 2]
   * is not shifted, so the second removal takes the element that moved into position 2.
   */
  public void removeControlSpots(int[] indices) {
    configHandler = null;
    for (int j = 0; j < indices.length; j++) {
      controlSpots.remove(indices[j]);
      // 削除済み位置より後ろのインデックスを詰める
      for (int k = j + 1; k < indices.length; k++) {
        if (indices[k] > indices[j]) {
          indices[k]--;
        }
      }
    }
  }

  public double getDefaultResolution() {
    return defaultResolution.getValue();
  }

  public void setDefaultResolution(double defaultResolution) {
    this.defaultResolution.setValue(defaultResolution);
  }

  /**
   * Returns one placeholder entry when the list is empty or its first item has no name. Only the
   * first item's name is checked, so later names are copied as they are, null included. Example:
   * two items named A and B give ["A", "B"].
   */
  public String[] getControlSpotNames() {
    if (controlSpots == null || controlSpots.size() == 0 || controlSpots.getItemAt(0).getName() == null) {
      return new String[] { "No control spots defined" };
    } else {
      final String[] names = new String[controlSpots.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = controlSpots.getItemAt(i).getName();
      }

      return names;
    }
  }

  /**
   * UI から登録されたリスナーをモデルから外す。
   */
  public void resetAllModels() {
    // Dropping the cache here means the next getConfigHandler call builds a new WildcardIndex.
    configHandler = null;

    // Only the UI-facing combo, toggle and radio models plus smoothingFraction, windowLength,
    // cutOff and fold are stripped. None of those is wired to changeHandler, and the segmentation
    // and flag models and the controlSpots listener are left alone, so config-level notifications
    // keep working after a reset.
    removeListDataListeners((DefaultComboBoxModel) backgroundCorrectionCombo);

    clearButtonListeners((ToggleButtonModel) slidingWindow);
    clearButtonListeners((ToggleButtonModel) subgridBased);
    clearButtonListeners((ToggleButtonModel) usingControls);
    removeListDataListeners(spotNameCombo);
    removeListDataListeners((DefaultComboBoxModel) backgroundStatCombo);
    removeListDataListeners((DefaultComboBoxModel) logBaseCombo);
    removeListDataListeners((DefaultComboBoxModel) percentileCombo);
    removeListDataListeners((DefaultComboBoxModel) normalizationScopeCombo);
    removeListDataListeners((DefaultComboBoxModel) correctionCombo);
    removeListDataListeners(controlCombo1);
    removeListDataListeners(controlCombo2);
    smoothingFraction.clearChangeListeners();
    windowLength.clearChangeListeners();
    removeListDataListeners((DefaultComboBoxModel) normalizationCombo);
    clearButtonListeners((ToggleButtonModel) invertScope);
    clearButtonListeners((ToggleButtonModel) omitFlaggedSpots);
    cutOff.clearChangeListeners();
    fold.clearChangeListeners();
    clearButtonListeners((ToggleButtonModel) takeLog);
    // The casts hold because each field was built as that type; the models JRadioButton creates
    // are Swing toggle button models, which extend DefaultButtonModel.
    clearAllButtonListeners((DefaultButtonModel) channel1);
    clearAllButtonListeners((DefaultButtonModel) channel2);
    clearAllButtonListeners((DefaultButtonModel) typeError);
    clearAllButtonListeners((DefaultButtonModel) typeFold);
    clearAllButtonListeners((DefaultButtonModel) genesAll);
    clearAllButtonListeners((DefaultButtonModel) genesDedicatedCtrl);
  }

  /**
   * getListDataListeners returns a separate array, so removing listeners inside the loop does not
   * skip any.
   */
  private void removeListDataListeners(DefaultComboBoxModel model) {
    ListDataListener[] listeners = model.getListDataListeners();
    for (int i = 0; i < listeners.length; i++) {
      model.removeListDataListener(listeners[i]);
    }
  }

  /**
   * Only change and action listeners are removed here, unlike clearAllButtonListeners, which also
   * removes item listeners.
   */
  private void clearButtonListeners(ToggleButtonModel model) {
    ChangeListener[] listeners = model.getChangeListeners();
    for (int i = 0; i < listeners.length; i++) {
      model.removeChangeListener(listeners[i]);
    }

    ActionListener[] actionListeners = model.getActionListeners();
    for (int i = 0; i < actionListeners.length; i++) {
      model.removeActionListener(actionListeners[i]);
    }
  }

  /**
   * Strips action, change and item listeners, including the ones the throwaway JRadioButton
   * registered on its model when it was created.
   */
  private void clearAllButtonListeners(DefaultButtonModel model) {
    clearListenersOfType(model, ActionListener.class);
    clearListenersOfType(model, ChangeListener.class);
    clearListenersOfType(model, ItemListener.class);
  }

  /**
   * getListeners returns only the listeners registered under listenerType, and the instanceof
   * chain sends each one to the matching remove method.
   */
  private void clearListenersOfType(DefaultButtonModel model, Class listenerType) {
    EventListener[] listeners = model.getListeners(listenerType);
    for (int i = 0; i < listeners.length; i++) {
      EventListener l = listeners[i];

      if (l instanceof ActionListener) {
        model.removeActionListener((ActionListener) l);
      } else if (l instanceof ChangeListener) {
        model.removeChangeListener((ChangeListener) l);
      } else if (l instanceof ItemListener) {
        model.removeItemListener((ItemListener) l);
      }
    }
  }

  // The names callers use, each mapped to the model that ConfigMaps stores under the key named.
  // Analysis (CGH) settings.
  public ObservableText getNotifier() { return notifier; } // ORGANISM
  /**
   * getLowerLogBound and getPlotUpperBound return minLogRatio and maxLogRatio, the same models
   * that getMinLogRatioModel and getMaxLogRatioModel return.
   */
  public BoundedValue getLowerLogBound() { return minLogRatio; } // CGH_PLOT_LB
  public BoundedValue getPlotUpperBound() { return maxLogRatio; } // CGH_PLOT_UB
  public SingleSelectionModel getAnalysisType() { return selectionModel; } // ANALYSIS_TYPE
  public BoundedValue getPValueCutoff() { return pValueCutoff; } // CGH_SIGNIFICANCE
  public BoundedValue getCgh2Del() { return cgh2Del; } // CGH_2_DEL
  public BoundedValue getCgh1Del() { return cgh1Del; } // CGH_1_DEL
  public BoundedValue getCgh1Amp() { return cgh1Amp; } // CGH_1_AMP
  public BoundedValue getCgh2Amp() { return cgh2Amp; } // CGH_2_AMP
  public BoundedValue getCghSex2Del() { return cghSex2Del; } // CGH_SEX_2_DEL
  public BoundedValue getCghSex1Del() { return cghSex1Del; } // CGH_SEX_1_DEL
  public BoundedValue getCghSex1Amp() { return cghSex1Amp; } // CGH_SEX_1_AMP
  public BoundedValue getCghSex2Amp() { return cghSex2Amp; } // CGH_SEX_2_AMP
  /**
   * These four radio models start unselected, and nothing in this class selects them.
   */
  public ButtonModel getTypeError() { return typeError; } // TYPE_ERROR
  public ButtonModel getTypeFold() { return typeFold; } // TYPE_FOLD
  public ButtonModel getGenesAll() { return genesAll; } // GENES_ALL
  public ButtonModel getGenesDedicatedCtrl() { return genesDedicatedCtrl; } // GENES_DEDICATED_CTRL
  /**
   * The raw cutOff model behind getCutOffValue and setCutOffValue.
   */
  public BoundedValue getCutOff() { return cutOff; } // CUT_OFF
  /**
   * Same combo that getNormalizationComboModel returns.
   */
  public ComboBoxModel getNormalizationCombo() { return normalizationCombo; } // MEASURE
  public ButtonModel getChannel1() { return channel1; } // CHANNEL1
  public ButtonModel getChannel2() { return channel2; } // CHANNEL2

  // Normalization.
  public ButtonModel getInvertScopeBox() { return invertScope; }
  /**
   * Reads backgroundCorrectionCombo, so it yields "None", "Local" or "Global", starting on "None".
   */
  public String getBackgroundScopeName() { return getBackgroundScopeModel().getSelectedItem().toString(); } // BKGD
  /**
   * getSubgrid and getSubgridBasedModel return one model, whose selected state isSubgridBased
   * reads.
   */
  public ButtonModel getSubgrid() { return subgridBased; } // SUBGRID
  public ButtonModel getSubgridBasedModel() { return subgridBased; }
  public boolean isSubgridBased() { return subgridBased.isSelected(); }
  /**
   * Reads the selected state of the button model returned by getUsingControlsModel; this class has
   * no boolean setter for it.
   */
  public boolean isUsingControls() { return usingControls.isSelected(); } // CONTROL_SPOT
  public boolean isSlidingWindow() { return slidingWindow.isSelected(); } // SLIDING_WINDOW
  public BoundedValue getWindowLengthModel() { return windowLength; } // WINDOW_LENGTH
  public double getWindowLength() { return windowLength.getValue(); }
  public boolean isTakeLog() { return takeLog.isSelected(); } // LOG_ENABLED
  public ComboBoxModel getControlModel1() { return controlCombo1; } // PERCENTILE_CONTROL_SPOT_LIST
  public ComboBoxModel getControlModel2() { return controlCombo2; } // LOWESS_CONTROL_SPOT_LIST
  // Entries past the two fixed choices name a control spot type, as Normalizer reads them.
  public boolean isUsingControlSpotsPercentile() { return controlCombo1.getIndexOf(controlCombo1.getSelectedItem()) > 1; }
  public boolean isUsingControlSpotsSmoothing() { return controlCombo2.getIndexOf(controlCombo2.getSelectedItem()) > 1; }

  // Segmentation.
  public double getSignalLow() { return signalLow.getValue(); } // SIGNAL_LOW
  /**
   * Same value as getSignalLow; both read signalLow, just as both signal-high readers read
   * signalHigh.
   */
  public double getSignalLowFraction() { return signalLow.getValue(); }
  public BoundedValue getSignalHighModel() { return signalHigh; } // SIGNAL_HIGH
  public double getSignalHigh() { return signalHigh.getValue(); }
  public double getSignalHighFraction() { return signalHigh.getValue(); }
  public double getBackgroundLow() { return backgroundLow.getValue(); } // BACKGROUND_LOW
  public double getBackgroundHigh() { return backgroundHigh.getValue(); } // BACKGROUND_HIGH
  public double getBackgroundBuffer() { return backgroundBuffer.getValue(); } // BACKGROUND_BUFFER
  public BoundedValue getBackgroundWidthModel() { return backgroundWidth; } // BACKGROUND_WIDTH
  public double getBackgroundWidth() { return backgroundWidth.getValue(); }
  public boolean isAutoSegmentation() { return autoSegmentation.getValue(); } // AUTO_SEG
  public BoundedValue getDefaultResolutionModel() { return defaultResolution; } // DEFAULT_RESOLUTION

  // Quality flags.
  public ObservableBoolean getQualityModel() { return calcQualityFlags; } // CALC_QUALITY_FLAGS
  public ObservableBoolean getPoorFlag() { return poorFlag; } // POOR_FLAG
  public ObservableBoolean getPoorModel() { return poorFlag; }
  public double getEmptyThreshold() { return emptyThreshold.getValue(); } // EMPTY_THRESH
  /**
   * Same emptyThreshold value that getEmptyThreshold returns.
   */
  public double getRelativeVarianceLimit() { return emptyThreshold.getValue(); }
  public ObservableBoolean getBackgroundFlagModel() { return backgroundFlag; } // BACKGROUND_FLAG
  public ObservableBoolean getSignalFlagModel() { return signalFlag; } // SIGNAL_FLAG
  public ObservableBoolean getIgnoredFlagModel() { return ignoredFlag; } // IGNORED_FLAG
  public ObservableBoolean getOpenPerimeterFlagModel() { return openPerimeterFlag; } // PERIMETER_FLAG
  public ObservableBoolean getShapeFlagModel() { return regularityFlag; } // REGULARITY_FLAG
  public ObservableBoolean getOffsetFlagModel() { return offsetFlag; } // OFFSET_FLAG
  public ObservableBoolean getSaturationFlagModel() { return saturationFlag; } // SATURATION_FLAG
  public ObservableBoolean getRatioFlagModel() { return perimeterToAreaFlag; } // PERIMETERTOAREA_FLAG
  public ObservableBoolean getDonutFlagModel() { return donutFlag; } // DONUT_FLAG
  public BoundedValue getBackgroundThresh() { return backgroundThreshold; } // BACKGROUND_THRESH
  public BoundedValue getConfidenceModel() { return backgroundThreshold; }
  public BoundedValue getBetaModel() { return backgroundThreshold; }
  public double getBackgroundThreshold() { return backgroundThreshold.getValue(); }
  public BoundedValue getSignalThresh() { return signalThreshold; } // SIGNAL_THRESH
  public BoundedValue getIgnoredThresholdModel() { return ignoredThreshold; } // IGNORED_THRESH
  public double getIgnoredThreshold() { return ignoredThreshold.getValue(); }
  public ObservableBoolean getCombineFlagModel() { return connectFlag; } // CONNECT_FLAG
  public ObservableBoolean getOverallFlag() { return overallFlag; } // OVERALL_FLAG
  /**
   * Same overallFlag model that getOverallFlag returns.
   */
  public ObservableBoolean getWholeImageModel() { return overallFlag; }
  public boolean isWholeImageTest() { return overallFlag.getValue(); }
  public ObservableBoolean getPoorAnd() { return poorAnd; } // POOR_AND
  public boolean isPoorAnd() { return poorAnd.getValue(); }
  /**
   * poorAnd is wired to changeHandler, so this setter can reach config-level subscribers.
   */
  public void setPoorAnd(boolean b) { poorAnd.setValue(b); }
  /**
   * Delegates to applyStandardPreset, so it does not restore the three thresholds whose starting
   * values differ from that preset.
   */
  public void applyDefaults() { applyStandardPreset(); }

  // Measurements.
  public ObservableBoolean getMeanModel() { return measureMean; } // MEASURE_MEAN
  public boolean isMeanEnabled() { return measureMean.getValue(); }
  public ObservableBoolean getMedianModel() { return measureMedian; } // MEASURE_MEDIAN
  public boolean isMedianEnabled() { return measureMedian.getValue(); }
  /**
   * getMeasureMode and getModeModel return one model. The same pairing holds for the stdev, area,
   * ignored area, ignored median, spot area and perimeter-to-area getters below.
   */
  public ObservableBoolean getMeasureMode() { return measureMode; } // MEASURE_MODE
  public ObservableBoolean getModeModel() { return measureMode; }
  public boolean isModeEnabled() { return measureMode.getValue(); }
  public ObservableBoolean getTotalModel() { return measureTotal; } // MEASURE_TOTAL
  public boolean isTotalEnabled() { return measureTotal.getValue(); }
  public ObservableBoolean getMeasureStdev() { return measureStdev; } // MEASURE_STDEV
  public ObservableBoolean getStandardDeviationModel() { return measureStdev; }
  public boolean isStdevEnabled() { return measureStdev.getValue(); }
  public ObservableBoolean getMeasureArea() { return measureArea; } // MEASURE_AREA
  public ObservableBoolean getAreaModel() { return measureArea; }
  public boolean isAreaEnabled() { return measureArea.getValue(); }
  public ObservableBoolean getIgnoredArea() { return ignoredArea; } // IGNORED_AREA
  public ObservableBoolean getIgnoredAreaModel() { return ignoredArea; }
  public boolean isIgnoredAreaEnabled() { return ignoredArea.getValue(); }
  public ObservableBoolean getIgnoredMedian() { return ignoredMedian; } // IGNORED_MEDIAN
  public ObservableBoolean getIgnoredMedianModel() { return ignoredMedian; }
  public boolean isIgnoredMedianEnabled() { return ignoredMedian.getValue(); }
  public ObservableBoolean getSpotArea() { return spotArea; } // SPOT_AREA
  public ObservableBoolean getSpotAreaModel() { return spotArea; }
  public boolean isSpotAreaEnabled() { return spotArea.getValue(); }
  public ObservableBoolean getPerimToArea() { return perimToArea; } // PERIM_TO_AREA
  public ObservableBoolean getAreaPerimeterRatioModel() { return perimToArea; }
  public boolean isAreaToPerimeterEnabled() { return perimToArea.getValue(); }
  public ObservableBoolean getShapeRegularityModel() { return shapeRegularity; } // SHAPE_REGULARITY
  public boolean isShapeRegularityEnabled() { return shapeRegularity.getValue(); }
  public ObservableBoolean getPositionOffsetModel() { return positionOffset; } // OFFSET
  public boolean isPositionOffsetEnabled() { return positionOffset.getValue(); }
  public ObservableBoolean getOpenPerimeterModel() { return openPerimeter; } // OPEN_PERIMETER
  public boolean isOpenPerimeterEnabled() { return openPerimeter.getValue(); }

  // Parameter map, files and control spot categories.
  public Map getParameterMap() { return properties; }
  /**
   * Returns the plain flag set by setFilePerChannel; it is not a model and has no listeners.
   */
  public boolean getFilePerChannel() { return filePerChannel; } // FILE_PER_CHANNEL
  /**
   * The category methods delegate to the control spot methods, so they share the same cache
   * clearing and index shifting.
   */
  public ObservableListModel getSpotCategories() { return controlSpots; }
  public ControlType getSpotCategory(int index) { return getControlSpot(index); }
  public void insertSpotCategory(int index, ControlType spot) { insertControlSpot(index, spot); }
  public void removeSpotCategories(int[] indices) { removeControlSpots(indices); }
  /**
   * Rebuilds the combos and drops the cached WildcardIndex, the same step the constructor takes.
   */
  public void initialize() { refreshComboModels(); }

  /**
   * Builds the WildcardIndex lazily from this config and reuses it until refreshComboModels,
   * setControlSpots, insertControlSpot, removeControlSpots or resetAllModels sets the field back
   * to null. Changes to other settings do not clear it, so a cached index can predate them.
   */
  public WildcardIndex getConfigHandler() {
    if (configHandler == null) {
      configHandler = new WildcardIndex(this);
    }
    return configHandler;
  }

  public boolean isFilePerField() {
    return filePerField;
  }

  public void setFilePerField(boolean filePerField) {
    this.filePerField = filePerField;
  }

  public void setFilePerChannel(boolean filePerChannel) {
    this.filePerChannel = filePerChannel;
  }

}
