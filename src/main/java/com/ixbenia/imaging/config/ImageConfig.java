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

  private String name;
  /**
   * Returned directly by getProperties, so callers change this map itself.
   */
  private Map properties = new HashMap();
  /**
   * A set, so adding the same listener twice registers it only once.
   */
  private Set changeListeners = new HashSet();

  private final ObservableText notifier = new ObservableText();

  private final BoundedValue minLogRatio = new BoundedValue(-2.);

  private final BoundedValue maxLogRatio = new BoundedValue(2.);

  private final SingleSelectionModel selectionModel = new DefaultSingleSelectionModel();

  /**
   * Bounded to the closed range 0 to 1, starting at 0.005.
   */
  private final BoundedValue pValueCutoff = new BoundedValue(0.005, 0., 1.0);

  private final BoundedValue minFoldA = new BoundedValue(-1.5);

  private final BoundedValue minFoldB = new BoundedValue(-1.0);

  /**
   * Initial value is log2(1.5), about 0.585.
   */
  private final BoundedValue logBaseA = new BoundedValue(Math.log(1.5) / Math.log(2.));

  private final BoundedValue unitValueA = new BoundedValue(1.);

  private final BoundedValue minRatio = new BoundedValue(-1.5);

  private final BoundedValue minRatioB = new BoundedValue(-1.);

  /**
   * Same starting value as logBaseA, log2(1.5), about 0.585.
   */
  private final BoundedValue logBaseB = new BoundedValue(Math.log(1.5) / Math.log(2.));

  private final BoundedValue unitValueB = new BoundedValue(1.);

  private final ButtonModel superButton = new JRadioButton().getModel();

  private final ButtonModel interfaceButton = new JRadioButton().getModel();

  private final ButtonModel doButton = new JRadioButton().getModel();

  private final ButtonModel nullButton = new JRadioButton().getModel();

  private final BoundedValue fractionA = new BoundedValue(0., 0., 1.0);

  /**
   * Lower bound 1 with no upper limit.
   */
  private final BoundedValue ratioRange = new BoundedValue(2., 1., Double.POSITIVE_INFINITY);

  private final ComboBoxModel normalizationCombo = new DefaultComboBoxModel(new String[] { "Normalized Signal Mean",
    "Normalized Signal Median", "Normalized Signal Mode" });

  private final ButtonModel flagA = new ToggleButtonModel(false);

  private final ButtonModel flagB = new ToggleButtonModel(false);

  private final ButtonModel enableButton = new JRadioButton().getModel();

  private final ButtonModel enableButton2 = new JRadioButton().getModel();

  private final ButtonModel flagC = new ToggleButtonModel(false);

  private final ButtonModel flagD = new ToggleButtonModel(false);

  /**
   * Lower bound 1 with no upper limit.
   */
  private final BoundedValue scaleMax = new BoundedValue(5., 1., Double.POSITIVE_INFINITY);

  private final ButtonModel flagE = new ToggleButtonModel(false);

  private final ButtonModel flagF = new ToggleButtonModel(false);

  private final DefaultComboBoxModel spotNameCombo = new DefaultComboBoxModel();

  protected final ComboBoxModel scopeCombo = new DefaultComboBoxModel(new String[] { "None", "Local", "Global" });

  private final ComboBoxModel backgroundStatCombo = new DefaultComboBoxModel(new String[] { "Bckgr. Mean",
    "Bckgr. Median", "Bckgr. Mode" });

  private final ComboBoxModel logBaseCombo = new DefaultComboBoxModel(new String[] { "Base 2", "Base 10", "Natural Base" });

  private final ComboBoxModel percentileCombo = new DefaultComboBoxModel(new String[] { "50 % (median)", "25 %", "75 %" });

  private final ComboBoxModel backgroundScopeCombo = new DefaultComboBoxModel(new String[] { "Global", "SubGrid" });

  private final ComboBoxModel correctionCombo = new DefaultComboBoxModel(new String[] { "None", "Divide by percentile",
    "Subtract percentile", "Lowess" });

  private final BoundedValue smoothingFraction = new BoundedValue(0.2, 0., 1.0);

  private final DefaultComboBoxModel controlCombo1 = new DefaultComboBoxModel();

  private final DefaultComboBoxModel controlCombo2 = new DefaultComboBoxModel();

  private final ObservableBoolean flagG = new ObservableBoolean(true);

  private final ObservableBoolean flagH = new ObservableBoolean(false);

  /**
   * Percentile on a 0 to 100 scale, starting at the median 50.
   */
  private final BoundedValue percentileValue = new BoundedValue(50., 0., 100.0);

  private final BoundedValue ignoredThreshold = new BoundedValue(5., 0., Double.POSITIVE_INFINITY);

  private final BoundedValue fractionB = new BoundedValue(0., 0., 1.);

  private final BoundedValue smoothingFractionB = new BoundedValue(1., 0., 1.);

  private final BoundedValue fractionC = new BoundedValue(0., 0., 1.);

  private final BoundedValue fractionD = new BoundedValue(1., 0., 1.);

  private final BoundedValue sigmaA = new BoundedValue(2.);

  private final BoundedValue sigmaB = new BoundedValue(5.);

  private final ObservableBoolean flagI = new ObservableBoolean(true);

  private final ObservableBoolean flagJ = new ObservableBoolean(true);

  private final ObservableBoolean flagK = new ObservableBoolean(true);

  private final ObservableBoolean flagL = new ObservableBoolean(true);

  private final ObservableBoolean flagM = new ObservableBoolean(true);

  private final BoundedValue coarseFactor = new BoundedValue(2., 0., 4.0);

  private final ObservableBoolean flagN = new ObservableBoolean(true);

  private final ObservableBoolean flagO = new ObservableBoolean(false);

  private final ObservableBoolean flagP = new ObservableBoolean(true);

  private final ObservableBoolean flagQ = new ObservableBoolean(true);

  private final ObservableBoolean flagR = new ObservableBoolean(true);

  private final ObservableBoolean flagS = new ObservableBoolean(true);

  private final ObservableBoolean flagT = new ObservableBoolean(false);

  private final ObservableBoolean flagU = new ObservableBoolean(true);

  private final ObservableBoolean flagV = new ObservableBoolean(true);

  /**
   * Limited to 0.5 through 1.
   */
  private final BoundedValue flagValue = new BoundedValue(0.9995, 0.5, 1.);

  private final BoundedValue alpha = new BoundedValue(0.9995, 0.5, 1.);

  private final BoundedValue percentileModeValue = new BoundedValue(25., 0., 100.);

  private final BoundedValue offset = new BoundedValue(20., 0., 100.);

  private final BoundedValue slope = new BoundedValue(0.6, 0., 1.);

  private final BoundedValue theta = new BoundedValue(60., 0., 100.);

  private final BoundedValue gamma = new BoundedValue(0.7, 0., 1.);

  private final ObservableBoolean flagW = new ObservableBoolean(false);

  private final ObservableBoolean flagX = new ObservableBoolean(false);

  private final ObservableBoolean flagY = new ObservableBoolean(true);

  private final ObservableBoolean flagZ = new ObservableBoolean(true);

  private final ObservableBoolean flagAA = new ObservableBoolean(true);

  private final ObservableBoolean flagAB = new ObservableBoolean(true);

  private final ObservableBoolean flagAC = new ObservableBoolean(true);

  private final ObservableBoolean flagAD = new ObservableBoolean(true);

  private final ObservableBoolean flagAE = new ObservableBoolean(true);

  private final ObservableBoolean flagAF = new ObservableBoolean(true);

  private final ObservableBoolean flagAG = new ObservableBoolean(true);

  private final ObservableBoolean flagAH = new ObservableBoolean(true);

  private final ObservableBoolean flagAI = new ObservableBoolean(true);

  private final ObservableBoolean flagAJ = new ObservableBoolean(true);

  private final ObservableBoolean flagAK = new ObservableBoolean(true);

  private final ObservableBoolean flagAL = new ObservableBoolean(true);

  private final ObservableBoolean flagAM = new ObservableBoolean(false);

  private final ObservableBoolean flagAN = new ObservableBoolean(true);

  private final BoundedValue valueAO = new BoundedValue(10.);

  private final ObservableListModel controlSpots = new ObservableListModel();

  private boolean dirty;

  private boolean locked;

  // 各モデルの変更を登録済みリスナーへ転送する
  private final ChangeListener changeHandler = new ChangeListener() {
    // Listeners are called in HashSet order, which is not the order they were added.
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

  public ImageConfig(final long id) {
    // The numeric id becomes the config name.
    this(Long.toString(id));
  }

  public ImageConfig(final String name) {
    setName(name);
    // The first enable button starts selected and the second unselected, before listeners are
    // wired, so these initial settings are not forwarded to change listeners.
    getEnableButtonModel().setSelected(true);
    getEnableButton2Model().setSelected(false);
    // Listeners must be wired before the first combo refresh, and controlSpots must exist, because
    // refreshComboModels reads the spot list.
    wireListeners();

    refreshComboModels();
  }

  /**
   * Default constructor - for JavaBean initialization.
   */
  public ImageConfig() {
    // An empty name is used for bean-style construction; callers set the real name later.
    this("");
  }

  /**
   * Appends two default control spot categories each time it is called, so calling it twice adds
   * duplicates. Each addition fires the list listener and refreshes the combo items.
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

    final DefaultListModel patterns1 = new DefaultListModel();
    patterns1.addElement("blank*");
    patterns1.addElement("empty*");
    patterns1.addElement("negative*");
    // Patterns end in "*", so each entry matches spot names starting with the given prefix.
    l1.setPatterns(patterns1);

    l2.setDisplayName("POSITIVE");
    l2.setColor(Color.red);
    l2.setLowerBound(1000);
    // The upper bound works out to 100000.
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

    controlSpots.addElement(l1);
    controlSpots.addElement(l2);
  }

  /**
   * Only the models listed here feed the config-level change listeners; flagJ, flagAE and the
   * UI-facing combo, button and early bounded models are not forwarded, so changing them does not
   * notify addChangeListener subscribers.
   */
  private void wireListeners() {
    flagG.addChangeListener(changeHandler);
    flagH.addChangeListener(changeHandler);
    percentileValue.addChangeListener(changeHandler);
    offset.addChangeListener(changeHandler);
    ignoredThreshold.addChangeListener(changeHandler);
    theta.addChangeListener(changeHandler);
    coarseFactor.addChangeListener(changeHandler);
    slope.addChangeListener(changeHandler);
    alpha.addChangeListener(changeHandler);
    sigmaA.addChangeListener(changeHandler);
    flagI.addChangeListener(changeHandler);
    flagK.addChangeListener(changeHandler);
    flagL.addChangeListener(changeHandler);
    flagM.addChangeListener(changeHandler);
    gamma.addChangeListener(changeHandler);
    flagN.addChangeListener(changeHandler);
    flagO.addChangeListener(changeHandler);
    flagP.addChangeListener(changeHandler);
    flagQ.addChangeListener(changeHandler);
    flagR.addChangeListener(changeHandler);
    flagS.addChangeListener(changeHandler);
    flagU.addChangeListener(changeHandler);
    flagT.addChangeListener(changeHandler);
    flagV.addChangeListener(changeHandler);

    fractionB.addChangeListener(changeHandler);
    fractionC.addChangeListener(changeHandler);
    fractionD.addChangeListener(changeHandler);
    sigmaB.addChangeListener(changeHandler);
    smoothingFractionB.addChangeListener(changeHandler);
    percentileModeValue.addChangeListener(changeHandler);
    flagValue.addChangeListener(changeHandler);
    flagW.addChangeListener(changeHandler);
    flagX.addChangeListener(changeHandler);
    flagY.addChangeListener(changeHandler);
    flagZ.addChangeListener(changeHandler);
    flagAA.addChangeListener(changeHandler);
    flagAB.addChangeListener(changeHandler);
    flagAC.addChangeListener(changeHandler);
    flagAD.addChangeListener(changeHandler);
    flagAF.addChangeListener(changeHandler);
    flagAG.addChangeListener(changeHandler);
    flagAH.addChangeListener(changeHandler);
    flagAI.addChangeListener(changeHandler);
    flagAJ.addChangeListener(changeHandler);
    flagAK.addChangeListener(changeHandler);
    flagAL.addChangeListener(changeHandler);
    flagAM.addChangeListener(changeHandler);
    flagAN.addChangeListener(changeHandler);

    // Any add, remove or edit of a control spot rebuilds the spot-dependent combo items.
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

    final String[] controlSpotNames = getControlSpotNames();
    // Items are replaced in place rather than assigning a new model, so views already bound to
    // these model instances keep working.
    replaceModelItems(spotNameCombo, controlSpotNames);

    String[] reliPop = null;
    String[] reliEx = null;
    // When there are no usable control spots, both lists show only the single placeholder entry,
    // with no "Use all spots" or "Exclude control spots" choices.
    if (controlSpotNames.length == 1 && controlSpotNames[0].equalsIgnoreCase("No control spots defined")) {
      reliPop = controlSpotNames;
      reliEx = controlSpotNames;
    } else {
      // Two fixed choices come first, then one "Use <name>" entry per spot; with spots "BLANK" and
      // "POSITIVE" the list is "Use all spots", "Exclude control spots", "Use BLANK", "Use
      // POSITIVE".
      reliPop = new String[controlSpotNames.length + 2];
      // The second list only ever holds the two fixed choices, whatever the number of spots.
      reliEx = new String[2];
      reliPop[0] = "Use all spots";
      reliPop[1] = "Exclude control spots";

      reliEx[0] = "Use all spots";
      reliEx[1] = "Exclude control spots";

      for (int i = 0; i < controlSpotNames.length; i++) {
        reliPop[i + 2] = "Use " + controlSpotNames[i];
      }
    }
    replaceModelItems(controlCombo1, reliPop);
    replaceModelItems(controlCombo2, reliEx);

    // 新しい項目に残っていれば以前の選択を戻す
    if (backupSpotName != null && spotNameCombo.getIndexOf(backupSpotName) >= 0) {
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
   * New items are appended before the old ones are removed, so the model is never empty in between
   * and keeps a non-null selection where one existed; removing index 0 size times then drops
   * exactly the old entries. Example: old [a, b], new [x] gives [a, b, x], then [b, x], then [x].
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

  public void addChangeListener(final ChangeListener listener) {
    changeListeners.add(listener);
  }

  public void removeChangeListener(final ChangeListener l) {
    changeListeners.remove(l);
  }

  public void clearChangeListeners() {
    // Nulling the loop variable has no effect on the set; the clear call below is what removes the
    // listeners.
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

  public String getDisplayName() {
    return name;
  }

  public void setDisplayName(final String name) {
    this.name = name;
  }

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

  public BoundedValue getMinFoldAModel() {
    return minFoldA;
  }

  public BoundedValue getMinFoldBModel() {
    return minFoldB;
  }

  public BoundedValue getLogBaseAModel() {
    return logBaseA;
  }

  public BoundedValue getUnitValueAModel() {
    return unitValueA;
  }

  public BoundedValue getMinRatioModel() {
    return minRatio;
  }

  public BoundedValue getMinRatioBModel() {
    return minRatioB;
  }

  public BoundedValue getLogBaseBModel() {
    return logBaseB;
  }

  public BoundedValue getUnitValueBModel() {
    return unitValueB;
  }

  public ButtonModel getSuperButtonModel() {
    return superButton;
  }

  public ButtonModel getInterfaceButtonModel() {
    return interfaceButton;
  }

  public ButtonModel getDoButtonModel() {
    return doButton;
  }

  public ButtonModel getNullButtonModel() {
    return nullButton;
  }

  public double getFractionA() {
    return fractionA.getValue();
  }

  public void setFractionA(double fractionA) {
    this.fractionA.setValue(fractionA);
  }

  public BoundedValue getFractionAModel() {
    return fractionA;
  }

  public double getRatioRange() {
    return ratioRange.getValue();
  }

  public void setRatioRange(double ratioRange) {
    this.ratioRange.setValue(ratioRange);
  }

  public BoundedValue getRatioRangeModel() {
    return ratioRange;
  }

  public ComboBoxModel getNormalizationComboModel() {
    return normalizationCombo;
  }

  public ButtonModel getFlagBModel() {
    return flagB;
  }

  public ButtonModel getEnableButtonModel() {
    return enableButton;
  }

  public ButtonModel getEnableButton2Model() {
    return enableButton2;
  }

  public String getScopeName() {
    // Throws NullPointerException if the combo has no selected item.
    return getScopeModel().getSelectedItem().toString();
  }

  // Normalization scope: "Global" or "SubGrid".
  public ComboBoxModel getScopeModel() {
    return backgroundScopeCombo;
  }

  public String getBackgroundStatName() {
    return getBackgroundStatModel().getSelectedItem().toString();
  }

  public ComboBoxModel getBackgroundStatModel() {
    return backgroundStatCombo;
  }

  public boolean isFlagE() {
    return getFlagEModel().isSelected();
  }

  public ButtonModel getFlagEModel() {
    return flagE;
  }

  public boolean isFlagF() {
    return getFlagFModel().isSelected();
  }

  public ButtonModel getFlagFModel() {
    return flagF;
  }

  public boolean isFlagD() {
    return getFlagDModel().isSelected();
  }

  public ButtonModel getFlagDModel() {
    return flagD;
  }

  public double getScaleMax() {
    return getScaleMaxModel().getValue();
  }

  public BoundedValue getScaleMaxModel() {
    return scaleMax;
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
    return scopeCombo;
  }

  public String getCorrectionName() {
    return getCorrectionModel().getSelectedItem().toString();
  }

  public ComboBoxModel getCorrectionModel() {
    return correctionCombo;
  }

  public String getSpotName() {
    // The spot combo can be empty before the first refresh, in which case this throws
    // NullPointerException.
    return getSpotNameModel().getSelectedItem().toString();
  }

  public ComboBoxModel getSpotNameModel() {
    return spotNameCombo;
  }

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

  public boolean isFlagC() {
    return getFlagCModel().isSelected();
  }

  public ButtonModel getFlagCModel() {
    return flagC;
  }

  public double getSmoothingFraction() {
    return getSmoothingFractionModel().getValue();
  }

  public BoundedValue getSmoothingFractionModel() {
    return smoothingFraction;
  }

  public boolean isFlagH() {
    return flagH.getValue();
  }

  public void setFlagH(boolean flagH) {
    this.flagH.setValue(flagH);
  }

  public ObservableBoolean getFlagHModel() {
    return flagH;
  }

  public boolean isFlagG() {
    return flagG.getValue();
  }

  public void setFlagG(boolean flagG) {
    this.flagG.setValue(flagG);
  }

  public ObservableBoolean getFlagGModel() {
    return flagG;
  }

  public double getPercentileValue() {
    return percentileValue.getValue();
  }

  public void setPercentileValue(double percentileValue) {
    this.percentileValue.setValue(percentileValue);
  }

  public BoundedValue getPercentileValueModel() {
    return percentileValue;
  }

  public double getOffset() {
    return offset.getValue();
  }

  public void setOffset(double offset) {
    this.offset.setValue(offset);
  }

  public BoundedValue getOffsetModel() {
    return offset;
  }

  public boolean isFlagI() {
    return flagI.getValue();
  }

  public void setFlagI(boolean flagI) {
    this.flagI.setValue(flagI);
  }

  public ObservableBoolean getFlagIModel() {
    return flagI;
  }

  /**
   * The local flexibility, in pixels from 0 up, is stored in the ignoredThreshold model.
   */
  public double getMinSpotSize() {
    return ignoredThreshold.getValue();
  }

  public void setMinSpotSize(double minSpotSize) {
    this.ignoredThreshold.setValue(minSpotSize);
  }

  public BoundedValue getMinSpotSizeModel() {
    return ignoredThreshold;
  }

  public double getTheta() {
    return theta.getValue();
  }

  public void setTheta(double theta) {
    this.theta.setValue(theta);
  }

  public BoundedValue getThetaModel() {
    return theta;
  }

  public double getCoarseFactor() {
    return coarseFactor.getValue();
  }

  public void setCoarseFactor(double coarseFactor) {
    this.coarseFactor.setValue(coarseFactor);
  }

  public BoundedValue getCoarseFactorModel() {
    return coarseFactor;
  }

  public double getSlope() {
    return slope.getValue();
  }

  public void setSlope(double slope) {
    this.slope.setValue(slope);
  }

  public BoundedValue getSlopeModel() {
    return slope;
  }

  public double getAlpha() {
    return alpha.getValue();
  }

  public void setAlpha(double alpha) {
    this.alpha.setValue(alpha);
  }

  public BoundedValue getAlphaModel() {
    return alpha;
  }

  public double getSigmaA() {
    return sigmaA.getValue();
  }

  public void setSigmaA(double sigmaA) {
    this.sigmaA.setValue(sigmaA);
  }

  public BoundedValue getSigmaAModel() {
    return sigmaA;
  }

  public ObservableBoolean getFlagJModel() {
    return flagJ;
  }

  public boolean isFlagJ() {
    return flagJ.getValue();
  }

  public void setFlagJ(boolean flagJ) {
    this.flagJ.setValue(flagJ);
  }

  public ObservableBoolean getFlagKModel() {
    return flagK;
  }

  public boolean isFlagK() {
    return flagK.getValue();
  }

  public void setFlagK(boolean flagK) {
    this.flagK.setValue(flagK);
  }

  public ObservableBoolean getFlagLModel() {
    return flagL;
  }

  public boolean isFlagL() {
    return flagL.getValue();
  }

  public void setFlagL(boolean flagL) {
    this.flagL.setValue(flagL);
  }

  public ObservableBoolean getFlagMModel() {
    return flagM;
  }

  public boolean isFlagM() {
    return flagM.getValue();
  }

  public void setFlagM(boolean flagM) {
    this.flagM.setValue(flagM);
  }

  public BoundedValue getGammaModel() {
    return gamma;
  }

  public double getGamma() {
    return gamma.getValue();
  }

  public void setGamma(double gamma) {
    this.gamma.setValue(gamma);
  }

  public ObservableBoolean getFlagNModel() {
    return flagN;
  }

  public boolean isFlagN() {
    return flagN.getValue();
  }

  public void setFlagN(boolean flagN) {
    this.flagN.setValue(flagN);
  }

  public ObservableBoolean getFlagOModel() {
    return flagO;
  }

  public boolean isFlagO() {
    return flagO.getValue();
  }

  public void setFlagO(boolean flagO) {
    this.flagO.setValue(flagO);
  }

  public ObservableBoolean getFlagPModel() {
    return flagP;
  }

  public boolean isFlagP() {
    return flagP.getValue();
  }

  public void setFlagP(boolean flagP) {
    this.flagP.setValue(flagP);
  }

  public ObservableBoolean getFlagQModel() {
    return flagQ;
  }

  public boolean isFlagQ() {
    return flagQ.getValue();
  }

  public void setFlagQ(boolean flagQ) {
    this.flagQ.setValue(flagQ);
  }

  public ObservableBoolean getFlagSModel() {
    return flagS;
  }

  public boolean isFlagS() {
    return flagS.getValue();
  }

  public void setFlagS(boolean flagS) {
    this.flagS.setValue(flagS);
  }

  public ObservableBoolean getFlagUModel() {
    return flagU;
  }

  public boolean isFlagU() {
    return flagU.getValue();
  }

  public void setFlagU(boolean flagU) {
    this.flagU.setValue(flagU);
  }

  public ObservableBoolean getFlagTModel() {
    return flagT;
  }

  public boolean isFlagT() {
    return flagT.getValue();
  }

  public void setFlagT(boolean flagT) {
    this.flagT.setValue(flagT);
  }

  public ObservableBoolean getFlagRModel() {
    return flagR;
  }

  public boolean isFlagR() {
    return flagR.getValue();
  }

  public void setFlagR(boolean flagR) {
    this.flagR.setValue(flagR);
  }

  public ObservableBoolean getFlagVModel() {
    return flagV;
  }

  public boolean isFlagV() {
    return flagV.getValue();
  }

  public void setFlagV(boolean flagV) {
    this.flagV.setValue(flagV);
  }

  public BoundedValue getFractionBModel() {
    return fractionB;
  }

  public double getFractionB() {
    return fractionB.getValue();
  }

  public void setFractionB(double fractionB) {
    this.fractionB.setValue(fractionB);
  }

  public BoundedValue getFractionCModel() {
    return fractionC;
  }

  public double getFractionC() {
    return fractionC.getValue();
  }

  public void setFractionC(double fractionC) {
    this.fractionC.setValue(fractionC);
  }

  public BoundedValue getFractionDModel() {
    return fractionD;
  }

  public double getFractionD() {
    return fractionD.getValue();
  }

  public void setFractionD(double fractionD) {
    this.fractionD.setValue(fractionD);
  }

  public BoundedValue getSigmaBModel() {
    return sigmaB;
  }

  public double getSigmaB() {
    return sigmaB.getValue();
  }

  public void setSigmaB(double sigmaB) {
    this.sigmaB.setValue(sigmaB);
  }

  public BoundedValue getSmoothingFractionBModel() {
    return smoothingFractionB;
  }

  public double getSmoothingFractionB() {
    return smoothingFractionB.getValue();
  }

  public void setSmoothingFractionB(double smoothingFractionB) {
    this.smoothingFractionB.setValue(smoothingFractionB);
  }

  public BoundedValue getFlagValueModel() {
    return flagValue;
  }

  public double getFlagValue() {
    return flagValue.getValue();
  }

  public void setFlagValue(double flagValue) {
    this.flagValue.setValue(flagValue);
  }

  public BoundedValue getPercentileModeValueModel() {
    return percentileModeValue;
  }

  public double getPercentileModeValue() {
    return percentileModeValue.getValue();
  }

  public void setPercentileModeValue(double percentileModeValue) {
    this.percentileModeValue.setValue(percentileModeValue);
  }

  public ObservableBoolean getFlagWModel() {
    return flagW;
  }

  public boolean isFlagW() {
    return flagW.getValue();
  }

  public void setFlagW(boolean flagW) {
    this.flagW.setValue(flagW);
  }

  public ObservableBoolean getFlagXModel() {
    return flagX;
  }

  public boolean isFlagX() {
    return flagX.getValue();
  }

  public void setFlagX(boolean flagX) {
    this.flagX.setValue(flagX);
  }

  public boolean isFlagAF() {
    return flagAF.getValue();
  }

  public void setFlagAF(boolean flagAF) {
    this.flagAF.setValue(flagAF);
  }

  public ObservableBoolean getFlagAFModel() {
    return flagAF;
  }

  public boolean isFlagAG() {
    return flagAG.getValue();
  }

  public void setFlagAG(boolean flagAG) {
    this.flagAG.setValue(flagAG);
  }

  public ObservableBoolean getFlagAGModel() {
    return flagAG;
  }

  public boolean isFlagAH() {
    return flagAH.getValue();
  }

  public void setFlagAH(boolean flagAH) {
    this.flagAH.setValue(flagAH);
  }

  public ObservableBoolean getFlagAHModel() {
    return flagAH;
  }

  public boolean isFlagAI() {
    return flagAI.getValue();
  }

  public void setFlagAI(boolean flagAI) {
    this.flagAI.setValue(flagAI);
  }

  public ObservableBoolean getFlagAIModel() {
    return flagAI;
  }

  public boolean isFlagAJ() {
    return flagAJ.getValue();
  }

  public void setFlagAJ(boolean flagAJ) {
    this.flagAJ.setValue(flagAJ);
  }

  public ObservableBoolean getFlagAJModel() {
    return flagAJ;
  }

  public boolean isFlagAK() {
    return flagAK.getValue();
  }

  public ObservableBoolean getFlagAKModel() {
    return flagAK;
  }

  public void setFlagAK(boolean flagAK) {
    this.flagAK.setValue(flagAK);
  }

  public ObservableBoolean getFlagYModel() {
    return flagY;
  }

  public boolean isFlagY() {
    return flagY.getValue();
  }

  public void setFlagY(boolean flagY) {
    this.flagY.setValue(flagY);
  }

  public ObservableBoolean getFlagZModel() {
    return flagZ;
  }

  public boolean isFlagZ() {
    return flagZ.getValue();
  }

  public void setFlagZ(boolean flagZ) {
    this.flagZ.setValue(flagZ);
  }

  public ObservableBoolean getFlagAAModel() {
    return flagAA;
  }

  public boolean isFlagAA() {
    return flagAA.getValue();
  }

  public void setFlagAA(boolean flagAA) {
    this.flagAA.setValue(flagAA);
  }

  public ObservableBoolean getFlagABModel() {
    return flagAB;
  }

  public boolean isFlagAB() {
    return flagAB.getValue();
  }

  public void setFlagAB(boolean flagAB) {
    this.flagAB.setValue(flagAB);
  }

  public ObservableBoolean getFlagADModel() {
    return flagAD;
  }

  public boolean isFlagAD() {
    return flagAD.getValue();
  }

  public void setFlagAD(boolean flagAD) {
    this.flagAD.setValue(flagAD);
  }

  public ObservableBoolean getFlagACModel() {
    return flagAC;
  }

  public boolean isFlagAC() {
    return flagAC.getValue();
  }

  public void setFlagAC(boolean flagAC) {
    this.flagAC.setValue(flagAC);
  }

  public ObservableBoolean getFlagAEModel() {
    return flagAE;
  }

  public boolean isFlagAE() {
    return flagAE.getValue();
  }

  public void setFlagAE(boolean flagAE) {
    this.flagAE.setValue(flagAE);
  }

  public boolean isFlagAL() {
    return flagAL.getValue();
  }

  public ObservableBoolean getFlagALModel() {
    return flagAL;
  }

  public void setFlagAL(boolean flagAL) {
    this.flagAL.setValue(flagAL);
  }

  public boolean isFlagAM() {
    return flagAM.getValue();
  }

  public ObservableBoolean getFlagAMModel() {
    return flagAM;
  }

  public void setFlagAM(boolean flagAM) {
    this.flagAM.setValue(flagAM);
  }

  public boolean isFlagAN() {
    return flagAN.getValue();
  }

  public ObservableBoolean getFlagANModel() {
    return flagAN;
  }

  public void setFlagAN(boolean flagAN) {
    this.flagAN.setValue(flagAN);
  }

  /**
   * Sets values through the setters, so each forwarded model notifies change listeners once per
   * changed value.
   */
  public void applyStandardPreset() {
    setFlagN(true);
    setFlagO(false);
    setFlagW(false);
    setFlagX(false);
    setAlpha(0.9995);
    setFlagValue(0.9995);
    setFlagQ(true);
    setOffset(25.0);
    setFlagP(true);
    setPercentileModeValue(25.0);
    setSlope(0.65);
    setFlagR(true);
    setGamma(0.65);
    setFlagT(false);
    setTheta(60.0);
    setFlagS(true);
    setFlagU(true);
    setFlagV(true);
  }

  /**
   * Only the listed values change; every other value keeps its current setting.
   */
  public void applyReducedPreset() {
    setFlagQ(false);
    setOffset(20.0);
    setSlope(0.7);
    setFlagR(false);
    setGamma(0.65);
    setFlagT(false);
    setTheta(60.0);
    setFlagS(false);
  }

  /**
   * A subset of the reduced preset that leaves flagQ and offset untouched.
   */
  public void applyMinimalPreset() {
    setSlope(0.7);
    setFlagR(false);
    setGamma(0.65);
    setFlagT(false);
    setTheta(60.0);
    setFlagS(false);
  }

  public ObservableListModel getControlSpots() {
    return controlSpots;
  }

  public void setControlSpots(ObservableListModel spots) {
    // The cache is cleared before the copy so that listeners fired by the copy never see a stale
    // handler.
    configHandler = null;
    this.controlSpots.copyFrom(spots);
  }

  /**
   * Throws ClassCastException if the list holds anything other than ControlType.
   */
  public ControlType getControlSpot(int index) {
    return (ControlType) controlSpots.get(index);
  }

  /**
   * The index must lie between 0 and the list size inclusive.
   */
  public void insertControlSpot(int index, ControlType spot) {
    configHandler = null;
    controlSpots.add(index, spot);
  }

  public void removeControlSpots(int[] indices) {
    configHandler = null;
    // Removal is done one index at a time in the given order, so each later index that points past
    // a removed element is shifted down by one to keep addressing the same element. Example:
    // indices {1, 3} removes element 1, turns 3 into 2, then removes the element that was
    // originally at 3.
    for (int j = 0; j < indices.length; j++) {
      // The caller's array is changed in place by the index adjustment below.
      controlSpots.remove(indices[j]);
      // 削除済み位置より後ろのインデックスを詰める
      for (int k = j + 1; k < indices.length; k++) {
        if (indices[k] > indices[j]) {
          indices[k]--;
        }
      }
    }
  }

  public BoundedValue getValueAOModel() {
    return valueAO;
  }

  public double getValueAO() {
    return valueAO.getValue();
  }

  public void setValueAO(double valueAO) {
    this.valueAO.setValue(valueAO);
  }

  public String[] getControlSpotNames() {
    // Only the first spot's name is checked for null; if it is null the whole list is reported as
    // having no control spots, even when later spots have names.
    if (controlSpots == null || controlSpots.size() == 0 || controlSpots.getItemAt(0).getName() == null) {
      // This placeholder text is also tested by refreshComboModels to detect the empty case, so
      // the two strings must stay equal (ignoring case).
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
    // Also drops the cached handler so it is rebuilt against the current state.
    configHandler = null;

    // The casts here assume each model is still the concrete type created in its field
    // initializer; changing an initializer to another model class will make these casts fail at
    // run time.
    removeListDataListeners((DefaultComboBoxModel) scopeCombo);

    clearButtonListeners((ToggleButtonModel) flagD);
    clearButtonListeners((ToggleButtonModel) flagE);
    clearButtonListeners((ToggleButtonModel) flagF);
    removeListDataListeners(spotNameCombo);
    removeListDataListeners((DefaultComboBoxModel) backgroundStatCombo);
    removeListDataListeners((DefaultComboBoxModel) logBaseCombo);
    removeListDataListeners((DefaultComboBoxModel) percentileCombo);
    removeListDataListeners((DefaultComboBoxModel) backgroundScopeCombo);
    removeListDataListeners((DefaultComboBoxModel) correctionCombo);
    removeListDataListeners(controlCombo1);
    removeListDataListeners(controlCombo2);
    smoothingFraction.clearChangeListeners();
    scaleMax.clearChangeListeners();
    removeListDataListeners((DefaultComboBoxModel) normalizationCombo);
    clearButtonListeners((ToggleButtonModel) flagA);
    clearButtonListeners((ToggleButtonModel) flagB);
    fractionA.clearChangeListeners();
    ratioRange.clearChangeListeners();
    clearButtonListeners((ToggleButtonModel) flagC);
    // Radio button models are cleared of action, change and item listeners, while the toggle
    // models above are cleared only of change and action listeners.
    clearAllButtonListeners((DefaultButtonModel) enableButton);
    clearAllButtonListeners((DefaultButtonModel) enableButton2);
    clearAllButtonListeners((DefaultButtonModel) superButton);
    clearAllButtonListeners((DefaultButtonModel) interfaceButton);
    clearAllButtonListeners((DefaultButtonModel) doButton);
    clearAllButtonListeners((DefaultButtonModel) nullButton);
  }

  /**
   * Iterates over a snapshot array, so removing listeners during the loop is allowed.
   */
  private void removeListDataListeners(DefaultComboBoxModel model) {
    ListDataListener[] listeners = model.getListDataListeners();
    for (int i = 0; i < listeners.length; i++) {
      model.removeListDataListener(listeners[i]);
    }
  }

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

  private void clearAllButtonListeners(DefaultButtonModel model) {
    clearListenersOfType(model, ActionListener.class);
    clearListenersOfType(model, ChangeListener.class);
    clearListenersOfType(model, ItemListener.class);
  }

  private void clearListenersOfType(DefaultButtonModel model, Class listenerType) {
    // getListeners returns only listeners of the requested type, so each call to this method
    // removes just one kind.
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
  public BoundedValue getLowerLogBound() { return minLogRatio; } // CGH_PLOT_LB
  public BoundedValue getPlotUpperBound() { return maxLogRatio; } // CGH_PLOT_UB
  public SingleSelectionModel getAnalysisType() { return selectionModel; } // ANALYSIS_TYPE
  public BoundedValue getPValueCutoff() { return pValueCutoff; } // CGH_SIGNIFICANCE
  public BoundedValue getMinFoldA() { return minFoldA; } // CGH_2_DEL
  public BoundedValue getCgh1Del() { return minFoldB; } // CGH_1_DEL
  public BoundedValue getCgh1Amp() { return logBaseA; } // CGH_1_AMP
  public BoundedValue getUnitValue() { return unitValueA; } // CGH_2_AMP
  public BoundedValue getMinRatio() { return minRatio; } // CGH_SEX_2_DEL
  public BoundedValue getMinRatioB() { return minRatioB; } // CGH_SEX_1_DEL
  public BoundedValue getLogBaseB() { return logBaseB; } // CGH_SEX_1_AMP
  public BoundedValue getUnitValueB() { return unitValueB; } // CGH_SEX_2_AMP
  public ButtonModel getTypeError() { return superButton; } // TYPE_ERROR
  public ButtonModel getTypeFold() { return interfaceButton; } // TYPE_FOLD
  public ButtonModel getGenesAll() { return doButton; } // GENES_ALL
  public ButtonModel getGenesDedicatedCtrl() { return nullButton; } // GENES_DEDICATED_CTRL
  public BoundedValue getCutOff() { return fractionA; } // CUT_OFF
  public ComboBoxModel getNormalizationCombo() { return normalizationCombo; } // MEASURE
  public ButtonModel getFlagB() { return flagB; } // OMIT_FLAGGED_SPOTS
  public ButtonModel getEnableButton() { return enableButton; } // CHANNEL1
  public ButtonModel getChannel2() { return enableButton2; } // CHANNEL2

  // Normalization.
  public ButtonModel getFlagAModel() { return flagA; }
  public ButtonModel getInvertScopeBox() { return flagA; }
  public String getBackgroundScopeName() { return getBackgroundScopeModel().getSelectedItem().toString(); } // BKGD
  public ButtonModel getSubgrid() { return flagE; } // SUBGRID
  public ButtonModel getSubgridBasedModel() { return flagE; }
  public boolean isSubgridBased() { return flagE.isSelected(); }
  public boolean isUsingControls() { return flagF.isSelected(); } // CONTROL_SPOT
  public boolean isSlidingWindow() { return flagD.isSelected(); } // SLIDING_WINDOW
  public BoundedValue getThresholdRangeModel() { return scaleMax; } // WINDOW_LENGTH
  public double getThresholdRange() { return scaleMax.getValue(); }
  public boolean isTakeLog() { return flagC.isSelected(); } // LOG_ENABLED
  public ComboBoxModel getControlModel1() { return controlCombo1; } // PERCENTILE_CONTROL_SPOT_LIST
  public ComboBoxModel getControlModel2() { return controlCombo2; } // LOWESS_CONTROL_SPOT_LIST
  // Entries past the two fixed choices name a control spot type, as Normalizer reads them.
  public boolean isUsingControlSpotsPercentile() { return controlCombo1.getIndexOf(controlCombo1.getSelectedItem()) > 1; }
  public boolean isUsingControlSpotsSmoothing() { return controlCombo2.getIndexOf(controlCombo2.getSelectedItem()) > 1; }

  // Segmentation.
  public double getSignalLow() { return fractionB.getValue(); } // SIGNAL_LOW
  public double getSignalLowFraction() { return fractionB.getValue(); }
  public BoundedValue getUnitScaleModel() { return smoothingFractionB; } // SIGNAL_HIGH
  public double getSignalHigh() { return smoothingFractionB.getValue(); }
  public double getSignalHighFraction() { return smoothingFractionB.getValue(); }
  public double getBackgroundLow() { return fractionC.getValue(); } // BACKGROUND_LOW
  public double getBackgroundHigh() { return fractionD.getValue(); } // BACKGROUND_HIGH
  public double getBackgroundBuffer() { return sigmaA.getValue(); } // BACKGROUND_BUFFER
  public BoundedValue getBackgroundWidthModel() { return sigmaB; } // BACKGROUND_WIDTH
  public double getBackgroundWidth() { return sigmaB.getValue(); }
  public boolean isAutoSegmentation() { return flagI.getValue(); } // AUTO_SEG
  public BoundedValue getMinIntensityModel() { return valueAO; } // DEFAULT_RESOLUTION

  // Quality flags.
  public ObservableBoolean getQualityModel() { return flagJ; } // CALC_QUALITY_FLAGS
  public ObservableBoolean getPoorFlag() { return flagL; } // POOR_FLAG
  public ObservableBoolean getPoorModel() { return flagL; }
  public double getEmptyThreshold() { return coarseFactor.getValue(); } // EMPTY_THRESH
  public double getRelativeVarianceLimit() { return coarseFactor.getValue(); }
  public ObservableBoolean getBackgroundFlagModel() { return flagN; } // BACKGROUND_FLAG
  public ObservableBoolean getSignalFlagModel() { return flagO; } // SIGNAL_FLAG
  public ObservableBoolean getIgnoredFlagModel() { return flagP; } // IGNORED_FLAG
  public ObservableBoolean getOpenPerimeterFlagModel() { return flagQ; } // PERIMETER_FLAG
  public ObservableBoolean getShapeFlagModel() { return flagU; } // REGULARITY_FLAG
  public ObservableBoolean getOffsetFlagModel() { return flagR; } // OFFSET_FLAG
  public ObservableBoolean getSaturationFlagModel() { return flagS; } // SATURATION_FLAG
  public ObservableBoolean getRatioFlagModel() { return flagT; } // PERIMETERTOAREA_FLAG
  public ObservableBoolean getDonutFlagModel() { return flagV; } // DONUT_FLAG
  public BoundedValue getBackgroundThresh() { return flagValue; } // BACKGROUND_THRESH
  public BoundedValue getConfidenceModel() { return flagValue; }
  public BoundedValue getBetaModel() { return flagValue; }
  public double getBackgroundThreshold() { return flagValue.getValue(); }
  public double getSignalThreshold() { return flagValue.getValue(); }
  public BoundedValue getSignalThresh() { return alpha; } // SIGNAL_THRESH
  public BoundedValue getScaleModel() { return percentileModeValue; } // IGNORED_THRESH
  public double getIgnoredThreshold() { return percentileModeValue.getValue(); }
  public double getBackgroundLimit() { return percentileModeValue.getValue(); }
  public ObservableBoolean getCombineFlagModel() { return flagW; } // CONNECT_FLAG
  public ObservableBoolean getOverallFlag() { return flagX; } // OVERALL_FLAG
  public ObservableBoolean getWholeImageModel() { return flagX; }
  public boolean isWholeImageTest() { return flagX.getValue(); }
  public ObservableBoolean getPoorAnd() { return flagAM; } // POOR_AND
  public ObservableBoolean getPoorFlagModel() { return flagAM; }
  public boolean isPoorFlag() { return flagAM.getValue(); }
  public void setPoorFlag(boolean b) { flagAM.setValue(b); }
  public boolean isQualityCheckEnabled() { return flagAM.getValue(); }
  public void applyDefaults() { applyStandardPreset(); }

  // Measurements.
  public ObservableBoolean getMeanModel() { return flagY; } // MEASURE_MEAN
  public boolean isMeanEnabled() { return flagY.getValue(); }
  public ObservableBoolean getMedianModel() { return flagZ; } // MEASURE_MEDIAN
  public boolean isMedianEnabled() { return flagZ.getValue(); }
  public ObservableBoolean getMeasureMode() { return flagAA; } // MEASURE_MODE
  public ObservableBoolean getModeModel() { return flagAA; }
  public boolean isModeEnabled() { return flagAA.getValue(); }
  public ObservableBoolean getTotalModel() { return flagAB; } // MEASURE_TOTAL
  public boolean isTotalEnabled() { return flagAB.getValue(); }
  public ObservableBoolean getMeasureStdev() { return flagAC; } // MEASURE_STDEV
  public ObservableBoolean getStandardDeviationModel() { return flagAC; }
  public boolean isStdevEnabled() { return flagAC.getValue(); }
  public ObservableBoolean getMeasureArea() { return flagAD; } // MEASURE_AREA
  public ObservableBoolean getAreaModel() { return flagAD; }
  public boolean isAreaEnabled() { return flagAD.getValue(); }
  public ObservableBoolean getIgnoredArea() { return flagAE; } // IGNORED_AREA
  public ObservableBoolean getIgnoredAreaModel() { return flagAE; }
  public boolean isIgnoredAreaEnabled() { return flagAE.getValue(); }
  public ObservableBoolean getIgnoredMedian() { return flagAF; } // IGNORED_MEDIAN
  public ObservableBoolean getIgnoredMedianModel() { return flagAF; }
  public boolean isIgnoredMedianEnabled() { return flagAF.getValue(); }
  public ObservableBoolean getSpotArea() { return flagAG; } // SPOT_AREA
  public ObservableBoolean getSpotAreaModel() { return flagAG; }
  public boolean isSpotAreaEnabled() { return flagAG.getValue(); }
  public ObservableBoolean getPerimToArea() { return flagAH; } // PERIM_TO_AREA
  public ObservableBoolean getAreaPerimeterRatioModel() { return flagAH; }
  public boolean isAreaToPerimeterEnabled() { return flagAH.getValue(); }
  public ObservableBoolean getShapeRegularityModel() { return flagAI; } // SHAPE_REGULARITY
  public boolean isShapeRegularityEnabled() { return flagAI.getValue(); }
  public ObservableBoolean getPositionOffsetModel() { return flagAJ; } // OFFSET
  public boolean isPositionOffsetEnabled() { return flagAJ.getValue(); }
  public ObservableBoolean getOpenPerimeterModel() { return flagAK; } // OPEN_PERIMETER
  public boolean isOpenPerimeterEnabled() { return flagAK.getValue(); }

  // Parameter map, files and control spot categories.
  public Map getParameterMap() { return properties; }
  public boolean getFilePerChannel() { return locked; } // FILE_PER_CHANNEL
  public ObservableListModel getSpotCategories() { return controlSpots; }
  public ControlType getSpotCategory(int index) { return getControlSpot(index); }
  public void insertSpotCategory(int index, ControlType spot) { insertControlSpot(index, spot); }
  public void removeSpotCategories(int[] indices) { removeControlSpots(indices); }
  public void initialize() { refreshComboModels(); }

  /**
   * Built lazily and kept until a control spot change or a model reset clears it; changes to other
   * values do not clear it.
   */
  public WildcardIndex getConfigHandler() {
    if (configHandler == null) {
      configHandler = new WildcardIndex(this);
    }
    return configHandler;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Only stored here; nothing in this class sets it on a value change.
   */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

}
