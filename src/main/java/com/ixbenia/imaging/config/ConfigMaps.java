/*
 * Converts the settings held by an ImageConfig to and from a map keyed by fixed string names, and
 * applies such a map back onto the config's models. toFlatMap and toNestedMap start from a copy of
 * the config's parameter map, overlay one entry per model (text, bounded value, boolean, toggle,
 * combo or selection index), add the spot-category (ControlType) entries in one of two layouts,
 * and turn non-list values into strings. The nested layout keeps one list per control-type field,
 * while the flat layout uses one key per field with an index suffix. updateParametersNested and
 * updateParametersFlat read the same keys back, setting each model only when its key is present,
 * rebuild the category list, and then replace the config's parameter map with the merged map. A
 * map must be read back with the layout it was written in, because the two layouts use different
 * control-type keys.
 */
package com.ixbenia.imaging.config;

import com.ixbenia.swing.ControlType;
import com.ixbenia.swing.ObservableBoolean;
import com.ixbenia.swing.ObservableText;
import com.ixbenia.swing.BoundedValue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.SingleSelectionModel;

/**
 * Stateless: every method is static and works only on the map and config passed in, so callers
 * need no instance and calls share no state here.
 */
public class ConfigMaps implements ConfigKeys
{
  /**
   * Flat layout: each control type's fields go under keys suffixed with its index, such as
   * CONTROL_TYPE_NAME_0, and its ids go under CONTROL_TYPE_ID_<type>_<id>; non-null values come
   * out as strings.
   */
  public static Map toFlatMap(ImageConfig config)
  {
    return buildMap(config, false);
  }

  /**
   * Nested layout: each control-type field becomes one list with an element per type, and the ids
   * of all types share the single CONTROL_TYPE_ID list.
   */
  public static Map toNestedMap(ImageConfig config)
  {
    return buildMap(config, true);
  }

  /**
   * Builds a new map and changes neither the config nor its parameter map. Model entries are
   * written after the parameter-map copy, so a key present in both takes the model's value.
   */
  private static final Map buildMap(ImageConfig config, boolean nested)
  {
    // Entries of the parameter map whose keys are not written below pass through unchanged into
    // the result.
    Map map = new HashMap(config.getParameterMap());

    // ORGANISM is stored as the raw text of the text model, with no numeric parsing.
    putFloat(map, "ORGANISM", config.getNotifier());

    putDoubleSetting(map, "CGH_PLOT_LB", config.getLowerLogBound());

    putDoubleSetting(map, "CGH_PLOT_UB", config.getPlotUpperBound());

    // Stores the selection index; SingleSelectionModel reports -1 when nothing is selected, so -1
    // can appear here and is handed back unchanged on restore.
    putSelectedIndex(map, "ANALYSIS_TYPE", config.getAnalysisType());

    putDoubleSetting(map, "CGH_SIGNIFICANCE", config.getPValueCutoff());

    putDoubleSetting(map, "CGH_2_DEL", config.getCgh2Del());

    putDoubleSetting(map, "CGH_1_DEL", config.getCgh1Del());

    putDoubleSetting(map, "CGH_1_AMP", config.getCgh1Amp());

    putDoubleSetting(map, "CGH_2_AMP", config.getCgh2Amp());

    putDoubleSetting(map, "CGH_SEX_2_DEL", config.getCghSex2Del());

    putDoubleSetting(map, "CGH_SEX_1_DEL", config.getCghSex1Del());

    putDoubleSetting(map, "CGH_SEX_1_AMP", config.getCghSex1Amp());

    putDoubleSetting(map, "CGH_SEX_2_AMP", config.getCghSex2Amp());

    putToggleState(map, "TYPE_ERROR", config.getTypeError());

    putToggleState(map, "TYPE_FOLD", config.getTypeFold());

    putToggleState(map, "GENES_ALL", config.getGenesAll());

    putToggleState(map, "GENES_DEDICATED_CTRL", config.getGenesDedicatedCtrl());

    putDoubleSetting(map, "CUT_OFF", config.getCutOff());

    // The selected item object itself is stored; if nothing is selected the value is null,
    // copyWithStringValues leaves it null, and restore later skips the key.
    putComboSelection(map, "MEASURE", config.getNormalizationCombo());

    putToggleState(map, "OMIT_FLAGGED_SPOTS", config.getOmitFlaggedSpotsModel());

    putToggleState(map, "CHANNEL1", config.getChannel1());

    putToggleState(map, "CHANNEL2", config.getChannel2());

    putDoubleSetting(map, "FOLD", config.getFoldModel());

    putToggleState(map, "LOG_ENABLED", config.getTakeLogModel());

    putComboSelection(map, "LOG", config.getLogBaseModel());

    putComboSelection(map, "BKGD", config.getBackgroundScopeModel());

    putComboSelection(map, "BKGD_MEASURE", config.getBackgroundStatModel());

    putToggleState(map, "SUBGRID", config.getSubgrid());

    putToggleState(map, "CONTROL_SPOT", config.getUsingControlsModel());

    putComboSelection(map, "CONTROL_SPOT_LIST", config.getSpotNameModel());

    putComboSelection(map, "PERCENTILE_CONTROL_SPOT_LIST", config.getControlModel1());

    putComboSelection(map, "LOWESS_CONTROL_SPOT_LIST", config.getControlModel2());

    putToggleState(map, "SLIDING_WINDOW", config.getSlidingWindowModel());

    putDoubleSetting(map, "WINDOW_LENGTH", config.getWindowLengthModel());

    putComboSelection(map, "NORM", config.getCorrectionModel());

    putComboSelection(map, "SCOPE", config.getScopeModel());

    putComboSelection(map, "PERCENT", config.getPercentileModel());

    putDoubleSetting(map, "SMOOTH", config.getSmoothingFractionModel());

    putBooleanSetting(map, "ENFORCE_GRID", config.getEnforceGridModel());

    putBooleanSetting(map, "FIND_NEGATIVES", config.getFindNegativesModel());

    putDoubleSetting(map, "FLEXIBILITY", config.getGridFlexibilityModel());

    putDoubleSetting(map, "TOLERANCE", config.getLocalFlexibilityModel());

    putDoubleSetting(map, "SIGNAL_LOW", config.getSignalLowModel());

    putDoubleSetting(map, "SIGNAL_HIGH", config.getSignalHighModel());

    putDoubleSetting(map, "BACKGROUND_LOW", config.getBackgroundLowModel());

    putDoubleSetting(map, "BACKGROUND_HIGH", config.getBackgroundHighModel());

    putDoubleSetting(map, "BACKGROUND_BUFFER", config.getBackgroundBufferModel());

    putDoubleSetting(map, "BACKGROUND_WIDTH", config.getBackgroundWidthModel());

    putBooleanSetting(map, "AUTO_SEG", config.getAutoSegmentationModel());

    // CALC_QUALITY_FLAGS, FILE_PER_FIELD and FILE_PER_CHANNEL come from plain boolean getters
    // rather than from models.
    putBoolean(map, "CALC_QUALITY_FLAGS", config.isCalcQualityFlags());

    putBooleanSetting(map, "EMPTY_FLAG", config.getEmptyFlagModel());

    putBooleanSetting(map, "POOR_FLAG", config.getPoorFlag());

    putBooleanSetting(map, "NEGATIVE_FLAG", config.getNegativeFlagModel());

    putDoubleSetting(map, "EMPTY_THRESH", config.getEmptyThresholdModel());

    putBooleanSetting(map, "BACKGROUND_FLAG", config.getBackgroundFlagModel());

    putBooleanSetting(map, "SIGNAL_FLAG", config.getSignalFlagModel());

    putBooleanSetting(map, "IGNORED_FLAG", config.getIgnoredFlagModel());

    putBooleanSetting(map, "PERIMETER_FLAG", config.getOpenPerimeterFlagModel());

    putBooleanSetting(map, "REGULARITY_FLAG", config.getShapeFlagModel());

    putBooleanSetting(map, "OFFSET_FLAG", config.getOffsetFlagModel());

    putBooleanSetting(map, "SATURATION_FLAG", config.getSaturationFlagModel());

    putBooleanSetting(map, "PERIMETERTOAREA_FLAG", config.getRatioFlagModel());

    putBooleanSetting(map, "DONUT_FLAG", config.getDonutFlagModel());

    putDoubleSetting(map, "BACKGROUND_THRESH", config.getBackgroundThresh());

    putDoubleSetting(map, "SIGNAL_THRESH", config.getSignalThresh());

    putDoubleSetting(map, "IGNORED_THRESH", config.getIgnoredThresholdModel());

    putDoubleSetting(map, "PERIMETER_THRESH", config.getPerimeterThresholdModel());

    putDoubleSetting(map, "REGULARITY_THRESH", config.getRegularityThresholdModel());

    putDoubleSetting(map, "OFFSET_THRESH", config.getOffsetThresholdModel());

    putDoubleSetting(map, "PERIMETERTOAREA_THRESH", config.getPerimeterToAreaThresholdModel());

    putBooleanSetting(map, "CONNECT_FLAG", config.getCombineFlagModel());

    putBooleanSetting(map, "OVERALL_FLAG", config.getOverallFlag());

    putBooleanSetting(map, "IGNORED_AREA", config.getIgnoredArea());

    putBooleanSetting(map, "IGNORED_MEDIAN", config.getIgnoredMedian());

    putBooleanSetting(map, "SPOT_AREA", config.getSpotArea());

    putBooleanSetting(map, "PERIM_TO_AREA", config.getPerimToArea());

    putBooleanSetting(map, "OFFSET", config.getPositionOffsetModel());

    putBooleanSetting(map, "SHAPE_REGULARITY", config.getShapeRegularityModel());

    putBooleanSetting(map, "OPEN_PERIMETER", config.getOpenPerimeterModel());

    putBooleanSetting(map, "MEASURE_MEAN", config.getMeanModel());

    putBooleanSetting(map, "MEASURE_MEDIAN", config.getMedianModel());

    putBooleanSetting(map, "MEASURE_MODE", config.getMeasureMode());

    putBooleanSetting(map, "MEASURE_TOTAL", config.getTotalModel());

    putBooleanSetting(map, "MEASURE_STDEV", config.getMeasureStdev());

    putBooleanSetting(map, "MEASURE_AREA", config.getMeasureArea());

    putBooleanSetting(map, "EMPTY_AND", config.getEmptyAndModel());

    putBooleanSetting(map, "POOR_AND", config.getPoorAnd());

    putBooleanSetting(map, "NEGATIVE_AND", config.getNegativeAndModel());

    // These two values are read back by direct setter calls near the end of updateParameters, not
    // by a restore helper.
    putBoolean(map, "FILE_PER_FIELD", config.isFilePerField());

    putBoolean(map, "FILE_PER_CHANNEL", config.getFilePerChannel());

    putDoubleSetting(map, "DEFAULT_RESOLUTION", config.getDefaultResolutionModel());

    // Control-type keys are added after all scalar settings; the layout chosen here decides which
    // restore method can read them back.
    if (nested)
      putControlTypeLists(map, config);
    else
      putIndexedControlTypes(map, config);

    // Doubles, Booleans and Integers stored above become strings here, e.g. Double 0.5 becomes
    // "0.5" and Boolean true becomes "true".
    return copyWithStringValues(map);
  }

  /**
   * Returns a copy in which every non-null, non-List value is replaced by its toString(). Lists
   * are kept as the same objects, so their elements must already be in final form, which is why
   * putControlTypeLists converts its numbers itself. Null values stay null because the copy
   * already holds them and the loop skips them.
   */
  private static Map copyWithStringValues(Map map)
  {
    Map m = new HashMap(map);
    // Iterates the source map while writing only into the separate copy, so replacing values never
    // modifies the map being iterated.
    Iterator it = map.keySet().iterator();
    while (it.hasNext())
    {
      Object key = it.next();
      Object val = map.get(key);
      if (val == null)
        continue;
      if (val instanceof List)
        m.put(key, val);
      else
        m.put(key, val.toString());
    }
    return m;
  }

  /**
   * Writes eleven per-category lists plus one shared id list, each put into the map before it is
   * filled; element i of each per-category list describes category i. Numbers, booleans and colors
   * are converted to strings here because copyWithStringValues does not convert inside lists.
   */
  private static void putControlTypeLists(Map map, ImageConfig config)
  {
    // Used only as the initial list capacity and the loop bound.
    int sz = config.getSpotCategories().size();

    List namesList = new ArrayList(sz);
    map.put("CONTROL_TYPE_NAME", namesList);

    List upThreshList = new ArrayList(sz);
    map.put("CONTROL_TYPE_UPTHRESH", upThreshList);

    List lowThreshList = new ArrayList(sz);
    map.put("CONTROL_TYPE_LOWTHRESH", lowThreshList);

    List varThreshList = new ArrayList(sz);
    map.put("CONTROL_TYPE_VARTHRESH", varThreshList);

    List lowAlertThreshList = new ArrayList(sz);
    map.put("CONTROL_TYPE_LOWALERTTHRESH", lowAlertThreshList);

    List upAlertThreshList = new ArrayList(sz);
    map.put("CONTROL_TYPE_UPALERTTHRESH", upAlertThreshList);

    List ifUpAlertList = new ArrayList(sz);
    map.put("CONTROL_TYPE_IFUPALERT", ifUpAlertList);

    List ifLowAlertList = new ArrayList(sz);
    map.put("CONTROL_TYPE_IFLOWALERT", ifLowAlertList);

    List ifVarAlertList = new ArrayList(sz);
    map.put("CONTROL_TYPE_IFCVALERT", ifVarAlertList);

    List colorList = new ArrayList(sz);
    map.put("CONTROL_TYPE_COLOR", colorList);

    List idCountList = new ArrayList(sz);
    map.put("CONTROL_TYPE_ID_N", idCountList);

    List idList = new ArrayList(sz);
    map.put("CONTROL_TYPE_ID", idList);

    for (int i = 0; i < sz; i++)
    {
      ControlType ct = config.getSpotCategory(i);
      namesList.add(ct.getName());
      upThreshList.add(doubleToString(ct.getUpThresh()));
      lowThreshList.add(doubleToString(ct.getLowThresh()));
      varThreshList.add(doubleToString(ct.getVarThresh()));
      lowAlertThreshList.add(doubleToString(ct.getLowAlertThresh()));
      upAlertThreshList.add(doubleToString(ct.getUpAlertThresh()));
      ifUpAlertList.add(booleanToString(ct.getIfUpAlert()));
      ifLowAlertList.add(booleanToString(ct.getIfLowAlert()));
      ifVarAlertList.add(booleanToString(ct.getIfCvAlert()));
      colorList.add(colorToString(ct.getColor()));
      // The id count is needed because the ids of all categories are appended to one list.
      // Example: categories with ids [a, b] and [c] give CONTROL_TYPE_ID_N ["2", "1"] and
      // CONTROL_TYPE_ID [a, b, c], and the reader splits them back in order using these counts.
      idCountList.add(intToString(ct.getIds().size()));
      for (int j = 0; j < ct.getIds().size(); j++)
      {
        // Ids are added as stored, without string conversion.
        idList.add(ct.getIds().get(j));
      }
    }
  }

  /**
   * CONTROL_TYPE_N holds the category count that the reader uses as its loop bound. With the two
   * categories above, the keys include CONTROL_TYPE_ID_N_0 = 2, CONTROL_TYPE_ID_0_0 = a,
   * CONTROL_TYPE_ID_0_1 = b and CONTROL_TYPE_ID_1_0 = c.
   */
  private static void putIndexedControlTypes(Map map, ImageConfig config)
  {
    putInt(map, "CONTROL_TYPE_N", config.getSpotCategories().size());
    for (int index = 0; index < config.getSpotCategories().size(); index++)
    {
      String iStr = new Integer(index).toString();
      ControlType ct = config.getSpotCategory(index);
      putString(map, "CONTROL_TYPE_NAME_" + iStr, ct.getName());
      putDouble(map, "CONTROL_TYPE_UPTHRESH_" + iStr, ct.getUpThresh());
      putDouble(map, "CONTROL_TYPE_LOWTHRESH_" + iStr, ct.getLowThresh());
      putDouble(map, "CONTROL_TYPE_VARTHRESH_" + iStr, ct.getVarThresh());
      putDouble(map, "CONTROL_TYPE_LOWALERTTHRESH_" + iStr, ct.getLowAlertThresh());
      putDouble(map, "CONTROL_TYPE_UPALERTTHRESH_" + iStr, ct.getUpAlertThresh());
      putBoolean(map, "CONTROL_TYPE_IFUPALERT_" + iStr, ct.getIfUpAlert());
      putBoolean(map, "CONTROL_TYPE_IFLOWALERT_" + iStr, ct.getIfLowAlert());
      putBoolean(map, "CONTROL_TYPE_IFCVALERT_" + iStr, ct.getIfCvAlert());
      putColor(map, "CONTROL_TYPE_COLOR_" + iStr, ct.getColor());
      putInt(map, "CONTROL_TYPE_ID_N_" + iStr, ct.getIds().size());
      for (int i2 = 0; i2 < ct.getIds().size(); i2++)
      {
        String i2Str = new Integer(i2).toString();
        // Each id is cast to String, so a non-String id throws ClassCastException here.
        putString(map, "CONTROL_TYPE_ID_" + iStr + "_" + i2Str, (String)ct.getIds().get(i2));
      }
    }
  }

  private static String doubleToString(double v)
  {
    Double d = new Double(v);
    return d.toString();
  }

  private static String intToString(int v)
  {
    Integer d = new Integer(v);
    return d.toString();
  }

  private static String booleanToString(boolean b)
  {
    return new Boolean(b).toString();
  }

  /**
   * A null color is written as the text "null", which parseColor and getColor map back to null;
   * otherwise the packed ARGB int from getRGB is written in decimal, e.g. opaque red gives
   * "-65536".
   */
  private static String colorToString(Color c)
  {
    if (c == null)
    {
      return "null";
    }
    else
      return intToString(c.getRGB());
  }

  /**
   * Stores the text unchanged as a String, with no numeric parsing.
   */
  private static void putFloat(Map map, String name, ObservableText val)
  {
    map.put(name, val.getText());
  }

  /**
   * Boxes the model's double; the conversion to a string happens later, in copyWithStringValues.
   */
  private static void putDoubleSetting(Map map, String name, BoundedValue val)
  {
    Double d = new Double(val.getValue());
    map.put(name, d);
  }

  private static void putBooleanSetting(Map map, String name, ObservableBoolean val)
  {
    Boolean d = new Boolean(val.getValue());
    map.put(name, d);
  }

  private static void putComboSelection(Map map, String name, ComboBoxModel val)
  {
    map.put(name, val.getSelectedItem());
  }

  private static void putToggleState(Map map, String name, ButtonModel val)
  {
    Boolean d = new Boolean(val.isSelected());
    map.put(name, d);
  }

  private static void putSelectedIndex(Map map, String name, SingleSelectionModel val)
  {
    Integer d = new Integer(val.getSelectedIndex());
    map.put(name, d);
  }

  private static void putDouble(Map map, String name, double val)
  {
    Double d = new Double(val);
    map.put(name, d);
  }

  private static void putBoolean(Map map, String name, boolean val)
  {
    Boolean d = new Boolean(val);
    map.put(name, d);
  }

  /**
   * Uses the same encoding as colorToString but is called from the flat layout.
   */
  private static void putColor(Map map, String name, Color c)
  {

    if (c != null)
      map.put(name, (new Integer(c.getRGB())).toString());
    else
      map.put(name, "null");
  }

  private static void putInt(Map map, String name, int val)
  {
    Integer d = new Integer(val);
    map.put(name, d);
  }

  private static void putString(Map map, String name, String val)
  {
    map.put(name, val);
  }

  /**
   * Reads control types from the list layout written by toNestedMap.
   */
  public static Map updateParametersNested(ImageConfig config, Map map)
  {
    return updateParameters(config, map, true);
  }

  /**
   * Reads control types from the indexed layout written by toFlatMap.
   */
  public static Map updateParametersFlat(ImageConfig config, Map map)
  {
    return updateParameters(config, map, false);
  }

  /**
   * Applies each known key of m to the matching config model, skipping absent or null keys so
   * those models keep their current values. It then rebuilds the spot categories and replaces the
   * config's parameter map with the merged map, which it also returns. Working on a copy means
   * that clearing the config's parameter map at the end loses nothing, even when m is that same
   * map.
   */
  private static final Map updateParameters(ImageConfig config, Map m, boolean nested)
  {
    Map map = new HashMap(m);

    // Value types are not checked: every restore helper goes through toString(), so both the boxed
    // values of an unconverted map and the strings of a converted one are accepted.
    restoreFloat(map, "ORGANISM", config.getNotifier());

    restoreDouble(map, "CGH_PLOT_LB", config.getLowerLogBound());

    restoreDouble(map, "CGH_PLOT_UB", config.getPlotUpperBound());

    // A value that is not an integer string throws NumberFormatException out of this method, and
    // the models already set above stay changed.
    restoreSelectedIndex(map, "ANALYSIS_TYPE", config.getAnalysisType());

    restoreDouble(map, "CGH_SIGNIFICANCE", config.getPValueCutoff());

    restoreDouble(map, "CGH_2_DEL", config.getCgh2Del());

    restoreDouble(map, "CGH_1_DEL", config.getCgh1Del());

    restoreDouble(map, "CGH_1_AMP", config.getCgh1Amp());

    restoreDouble(map, "CGH_2_AMP", config.getCgh2Amp());

    restoreDouble(map, "CGH_SEX_2_DEL", config.getCghSex2Del());

    restoreDouble(map, "CGH_SEX_1_DEL", config.getCghSex1Del());

    restoreDouble(map, "CGH_SEX_1_AMP", config.getCghSex1Amp());

    restoreDouble(map, "CGH_SEX_2_AMP", config.getCghSex2Amp());

    restoreToggle(map, "TYPE_ERROR", config.getTypeError());

    restoreToggle(map, "TYPE_FOLD", config.getTypeFold());

    restoreToggle(map, "GENES_ALL", config.getGenesAll());

    restoreToggle(map, "GENES_DEDICATED_CTRL", config.getGenesDedicatedCtrl());

    restoreDouble(map, "CUT_OFF", config.getCutOff());

    restoreComboSelection(map, "MEASURE", config.getNormalizationCombo());

    restoreToggle(map, "OMIT_FLAGGED_SPOTS", config.getOmitFlaggedSpotsModel());

    restoreToggle(map, "CHANNEL1", config.getChannel1());

    // Both channel toggles are restored before the check below so it sees their final states; a
    // map with CHANNEL1 and CHANNEL2 both "false" ends with channel 1 selected.
    restoreToggle(map, "CHANNEL2", config.getChannel2());

    // keep at least one channel selected
    if ((!config.getChannel1().isSelected()) && (!config.getChannel2().isSelected()))
      config.getChannel1().setSelected(true);

    restoreDouble(map, "FOLD", config.getFoldModel());

    restoreToggle(map, "LOG_ENABLED", config.getTakeLogModel());

    restoreComboSelection(map, "LOG", config.getLogBaseModel());

    restoreComboSelection(map, "BKGD", config.getBackgroundScopeModel());

    restoreComboSelection(map, "BKGD_MEASURE", config.getBackgroundStatModel());

    restoreToggle(map, "SUBGRID", config.getSubgrid());

    restoreToggle(map, "CONTROL_SPOT", config.getUsingControlsModel());

    restoreComboSelection(map, "CONTROL_SPOT_LIST", config.getSpotNameModel());

    restoreComboSelection(map, "PERCENTILE_CONTROL_SPOT_LIST", config.getControlModel1());

    restoreComboSelection(map, "LOWESS_CONTROL_SPOT_LIST", config.getControlModel2());

    restoreToggle(map, "SLIDING_WINDOW", config.getSlidingWindowModel());

    restoreDouble(map, "WINDOW_LENGTH", config.getWindowLengthModel());

    restoreComboSelection(map, "NORM", config.getCorrectionModel());

    restoreComboSelection(map, "SCOPE", config.getScopeModel());

    restoreComboSelection(map, "PERCENT", config.getPercentileModel());

    restoreDouble(map, "SMOOTH", config.getSmoothingFractionModel());

    restoreBoolean(map, "ENFORCE_GRID", config.getEnforceGridModel());

    restoreBoolean(map, "FIND_NEGATIVES", config.getFindNegativesModel());

    restoreDouble(map, "FLEXIBILITY", config.getGridFlexibilityModel());

    restoreDouble(map, "TOLERANCE", config.getLocalFlexibilityModel());

    restoreDouble(map, "SIGNAL_LOW", config.getSignalLowModel());

    restoreDouble(map, "SIGNAL_HIGH", config.getSignalHighModel());

    restoreDouble(map, "BACKGROUND_LOW", config.getBackgroundLowModel());

    restoreDouble(map, "BACKGROUND_HIGH", config.getBackgroundHighModel());

    restoreDouble(map, "BACKGROUND_BUFFER", config.getBackgroundBufferModel());

    restoreDouble(map, "BACKGROUND_WIDTH", config.getBackgroundWidthModel());

    restoreBoolean(map, "AUTO_SEG", config.getAutoSegmentationModel());

    // This does not read the stored value. It overwrites CALC_QUALITY_FLAGS in the map with the
    // flag's current state, so that state is what reaches the parameter map.
    putBoolean(map, "CALC_QUALITY_FLAGS", config.isCalcQualityFlags());

    restoreBoolean(map, "EMPTY_FLAG", config.getEmptyFlagModel());

    restoreBoolean(map, "POOR_FLAG", config.getPoorFlag());

    restoreBoolean(map, "NEGATIVE_FLAG", config.getNegativeFlagModel());

    restoreDouble(map, "EMPTY_THRESH", config.getEmptyThresholdModel());

    restoreBoolean(map, "BACKGROUND_FLAG", config.getBackgroundFlagModel());

    restoreBoolean(map, "SIGNAL_FLAG", config.getSignalFlagModel());

    restoreBoolean(map, "IGNORED_FLAG", config.getIgnoredFlagModel());

    restoreBoolean(map, "PERIMETER_FLAG", config.getOpenPerimeterFlagModel());

    restoreBoolean(map, "REGULARITY_FLAG", config.getShapeFlagModel());

    restoreBoolean(map, "OFFSET_FLAG", config.getOffsetFlagModel());

    restoreBoolean(map, "SATURATION_FLAG", config.getSaturationFlagModel());

    restoreBoolean(map, "PERIMETERTOAREA_FLAG", config.getRatioFlagModel());

    restoreBoolean(map, "DONUT_FLAG", config.getDonutFlagModel());

    restoreDouble(map, "BACKGROUND_THRESH", config.getBackgroundThresh());

    restoreDouble(map, "SIGNAL_THRESH", config.getSignalThresh());

    restoreDouble(map, "IGNORED_THRESH", config.getIgnoredThresholdModel());

    restoreDouble(map, "PERIMETER_THRESH", config.getPerimeterThresholdModel());

    restoreDouble(map, "REGULARITY_THRESH", config.getRegularityThresholdModel());

    restoreDouble(map, "OFFSET_THRESH", config.getOffsetThresholdModel());

    restoreDouble(map, "PERIMETERTOAREA_THRESH", config.getPerimeterToAreaThresholdModel());

    restoreBoolean(map, "CONNECT_FLAG", config.getCombineFlagModel());

    restoreBoolean(map, "OVERALL_FLAG", config.getOverallFlag());

    restoreBoolean(map, "IGNORED_AREA", config.getIgnoredArea());

    restoreBoolean(map, "IGNORED_MEDIAN", config.getIgnoredMedian());

    restoreBoolean(map, "SPOT_AREA", config.getSpotArea());

    restoreBoolean(map, "PERIM_TO_AREA", config.getPerimToArea());

    restoreBoolean(map, "OFFSET", config.getPositionOffsetModel());

    restoreBoolean(map, "SHAPE_REGULARITY", config.getShapeRegularityModel());

    restoreBoolean(map, "OPEN_PERIMETER", config.getOpenPerimeterModel());

    restoreBoolean(map, "MEASURE_MEAN", config.getMeanModel());

    restoreBoolean(map, "MEASURE_MEDIAN", config.getMedianModel());

    restoreBoolean(map, "MEASURE_MODE", config.getMeasureMode());

    restoreBoolean(map, "MEASURE_TOTAL", config.getTotalModel());

    restoreBoolean(map, "MEASURE_STDEV", config.getMeasureStdev());

    restoreBoolean(map, "MEASURE_AREA", config.getMeasureArea());

    restoreBoolean(map, "EMPTY_AND", config.getEmptyAndModel());

    restoreBoolean(map, "POOR_AND", config.getPoorAnd());

    restoreBoolean(map, "NEGATIVE_AND", config.getNegativeAndModel());

    restoreDouble(map, "DEFAULT_RESOLUTION", config.getDefaultResolutionModel());

    // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
    // non-null value turns the setting off.
    if (map.get("FILE_PER_FIELD") != null)
      config.setFilePerField((Boolean.valueOf(map.get("FILE_PER_FIELD").toString())).booleanValue());

    if (map.get("FILE_PER_CHANNEL") != null)
      config.setFilePerChannel((Boolean.valueOf(map.get("FILE_PER_CHANNEL").toString())).booleanValue());

    // Only the control-type keys of the chosen layout are read; keys of the other layout stay in
    // the map untouched.
    if (nested)
      restoreControlTypeLists(map, config);
    else
      restoreIndexedControlTypes(map, config);

    // The parameter map is emptied and refilled from the merged copy, so afterwards it holds every
    // entry of m plus the overwritten CALC_QUALITY_FLAGS, with values in whatever form m held
    // them.
    config.getParameterMap().clear();
    config.getParameterMap().putAll(map);
    return map;
  }

  /**
   * Returns an empty list for a missing key, so a map without control-type lists restores zero
   * categories; a non-List value under the key throws ClassCastException.
   */
  private static List getList(Map map, String key)
  {
    List l = (List)map.get(key);
    if (l == null)
      return new ArrayList(0);
    else
      return l;
  }

  /**
   * Clears the categories first, then creates one ControlType per entry of CONTROL_TYPE_NAME; the
   * other per-category lists are read at the same position and need to be at least as long.
   */
  private static void restoreControlTypeLists(Map map, ImageConfig config)
  {
    config.getSpotCategories().removeAllElements();

    List namesList = getList(map, "CONTROL_TYPE_NAME");
    List upThreshList = getList(map, "CONTROL_TYPE_UPTHRESH");
    List lowThreshList = getList(map, "CONTROL_TYPE_LOWTHRESH");
    List varThreshList = getList(map, "CONTROL_TYPE_VARTHRESH");
    List lowAlertThreshList = getList(map, "CONTROL_TYPE_LOWALERTTHRESH");
    List upAlertThreshList = getList(map, "CONTROL_TYPE_UPALERTTHRESH");
    List ifLowAlertList = getList(map, "CONTROL_TYPE_IFLOWALERT");
    List ifUpAlertList = getList(map, "CONTROL_TYPE_IFUPALERT");
    List ifVarAlertList = getList(map, "CONTROL_TYPE_IFCVALERT");
    List colorList = getList(map, "CONTROL_TYPE_COLOR");
    List idList = getList(map, "CONTROL_TYPE_ID");
    List idCountList = getList(map, "CONTROL_TYPE_ID_N");

    // the ids of all control types are stored one after another in idList
    int ctOffset = 0;
    int sz = namesList.size();
    for (int i = 0; i < sz; i++)
    {
      ControlType ct = new ControlType();
      // Any failure inside, such as a short list or an unparsable number, is printed and the loop
      // goes on. The category is still inserted below with only the fields set before the failure,
      // and ids already consumed still advance ctOffset for later categories.
      try
      {
        ct.setName(namesList.get(i).toString());
        ct.setUpThresh(Double.parseDouble(upThreshList.get(i).toString()));
        ct.setLowThresh(Double.parseDouble(lowThreshList.get(i).toString()));
        ct.setVarThresh(Double.parseDouble(varThreshList.get(i).toString()));
        ct.setLowAlertThresh(Double.parseDouble(lowAlertThreshList.get(i).toString()));
        ct.setUpAlertThresh(Double.parseDouble(upAlertThreshList.get(i).toString()));
        ct.setIfLowAlert((Boolean.valueOf(ifLowAlertList.get(i).toString())).booleanValue());
        ct.setIfUpAlert((Boolean.valueOf(ifUpAlertList.get(i).toString())).booleanValue());
        ct.setIfCvAlert((Boolean.valueOf(ifVarAlertList.get(i).toString())).booleanValue());
        // parseColor turns "null" back into a null color; any other text must be a decimal int.
        ct.setColor(parseColor(colorList.get(i).toString()));

        // ctOffset carries across categories: with CONTROL_TYPE_ID_N ["2", "1"] the first category
        // takes ids 0 and 1 and the second takes id 2. The count is parsed before any id is read
        // so that the offset advances by exactly that many.
        int spotNameSize = Integer.parseInt(idCountList.get(i).toString());
        DefaultListModel idListModel = new DefaultListModel();
        for (int j = 0; j < spotNameSize; j++)
        {
          idListModel.add(j, idList.get(ctOffset++));
        }
        ct.setIds(idListModel);
      }
      catch(Exception x)
      {
        x.printStackTrace();
      }
      // Inserted at position i outside the try, so the number of categories always equals the size
      // of CONTROL_TYPE_NAME.
      config.insertSpotCategory(i, ct);
    }
  }

  /**
   * Reads CONTROL_TYPE_N categories, defaulting to zero when the key is absent. Missing per-field
   * keys fall back to an empty string, 0.0, false or a null color, but present values that fail to
   * parse throw, since nothing here catches exceptions.
   */
  private static void restoreIndexedControlTypes(Map map, ImageConfig config)
  {
    int size = getInt(map, "CONTROL_TYPE_N");
    config.getSpotCategories().removeAllElements();
    // Only presizes the storage; the categories are added one by one below.
    config.getSpotCategories().ensureCapacity(size);
    for (int index = 0; index < size; index++)
    {
      String iStr = new Integer(index).toString();
      ControlType ct = new ControlType();
      config.insertSpotCategory(index, ct);
      ct.setName(getString(map, "CONTROL_TYPE_NAME_" + iStr));
      ct.setUpThresh(getDouble(map, "CONTROL_TYPE_UPTHRESH_" + iStr));
      ct.setLowThresh(getDouble(map, "CONTROL_TYPE_LOWTHRESH_" + iStr));
      ct.setVarThresh(getDouble(map, "CONTROL_TYPE_VARTHRESH_" + iStr));
      ct.setLowAlertThresh(getDouble(map, "CONTROL_TYPE_LOWALERTTHRESH_" + iStr));
      ct.setUpAlertThresh(getDouble(map, "CONTROL_TYPE_UPALERTTHRESH_" + iStr));
      ct.setIfLowAlert(getBoolean(map, "CONTROL_TYPE_IFLOWALERT_" + iStr));
      ct.setIfUpAlert(getBoolean(map, "CONTROL_TYPE_IFUPALERT_" + iStr));
      ct.setIfCvAlert(getBoolean(map, "CONTROL_TYPE_IFCVALERT_" + iStr));
      ct.setColor(getColor(map, "CONTROL_TYPE_COLOR_" + iStr));
      // A missing id count gives 0, so the category gets an empty id list.
      int idSize = getInt(map, "CONTROL_TYPE_ID_N_" + iStr);
      ct.setIds(new DefaultListModel());
      ct.getIds().ensureCapacity(idSize);
      for (int i2 = 0; i2 < idSize; i2++)
      {
        String i2Str = new Integer(i2).toString();
        // Each id is read as a string and becomes "" when its key is missing.
        ct.getIds().add(i2, getString(map, "CONTROL_TYPE_ID_" + iStr + "_" + i2Str));
      }
    }
  }

  private static void restoreFloat(Map map, String key, ObservableText target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setText(o.toString());
  }

  /**
   * Parse failures raise NumberFormatException, a subclass of IllegalArgumentException, and set
   * the model to 1.0 instead of leaving it unchanged; e.g. the text "abc" gives 1.0. The catch
   * also covers setValue, so an IllegalArgumentException it throws leads to a second
   * setValue(1.0).
   */
  private static void restoreDouble(Map map, String key, BoundedValue target)
  {
    Object o = map.get(key);
    if (o != null)
    {
      String s = o.toString();
      try
      {
        target.setValue(Double.parseDouble(s));
      }
      catch(IllegalArgumentException x)
      {
        target.setValue(1.0D);
      }
    }
  }

  /**
   * Any text other than "true" (ignoring case) sets the model to false.
   */
  private static void restoreBoolean(Map map, String key, ObservableBoolean target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setValue((Boolean.valueOf(o.toString())).booleanValue());
  }

  /**
   * A present value must be an integer string, otherwise Integer.parseInt throws.
   */
  private static void restoreSelectedIndex(Map map, String key, SingleSelectionModel target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setSelectedIndex(Integer.parseInt(o.toString()));
  }

  /**
   * The Boolean from Boolean.valueOf is unboxed for setSelected, under the same
   * true-only-for-"true" rule.
   */
  private static void restoreToggle(Map map, String key, ButtonModel target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setSelected(Boolean.valueOf(o.toString()));
  }

  /**
   * Passes the stored object, a String after toFlatMap or toNestedMap, to setSelectedItem
   * unchanged; whether it matches an item depends on the model.
   */
  private static void restoreComboSelection(Map map, String key, ComboBoxModel target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setSelectedItem(o);
  }

  private static void restoreRangeValue(Map map, String key, BoundedRangeModel target)
  {
    Object o = map.get(key);
    if (o != null)
      target.setValue(Integer.parseInt(o.toString()));
  }

  /**
   * A missing key yields 0; non-integer text throws NumberFormatException.
   */
  private static int getInt(Map map, String key)
  {
    Object o = map.get(key);
    if (o != null)
      return Integer.parseInt(o.toString());
    else
      return 0;
  }

  /**
   * A missing key yields 0.0; unparsable text throws NumberFormatException.
   */
  private static double getDouble(Map map, String key)
  {
    Object o = map.get(key);
    if (o != null)
      return Double.parseDouble(o.toString());
    else
      return 0.0D;
  }

  /**
   * A missing key yields false; any text other than "true" (ignoring case) also yields false.
   */
  private static boolean getBoolean(Map map, String key)
  {
    Object o = map.get(key);
    if (o != null)
      return (Boolean.valueOf(o.toString())).booleanValue();
    else
      return false;
  }

  /**
   * Treats both an absent key and the text "null" as no color.
   */
  private static Color getColor(Map map, String key)
  {
    Object s = map.get(key);
    if ((s != null) && (!s.equals("null")))
      return parseColor(s.toString());
    else
      return null;
  }

  /**
   * new Color(int) uses only the low 24 bits and makes the color opaque, so an alpha written by
   * getRGB is not restored; "-65536" becomes opaque red. Non-numeric text throws
   * NumberFormatException.
   */
  private static Color parseColor(String colorString)
  {
    if ((colorString == null) || ("null".equals(colorString)))
      return null;
    else
    {
      return new Color(Integer.parseInt(colorString));
    }
  }

  /**
   * A missing key yields the empty string rather than null.
   */
  private static String getString(Map map, String key)
  {
    Object o = map.get(key);
    if (o != null)
      return o.toString();
    else
      return "";
  }
}
