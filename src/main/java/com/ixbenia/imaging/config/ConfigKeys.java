/*
 * Declares the string keys that name configuration settings, each a constant whose value is
 * exactly its own identifier. As interface fields they are implicitly public, static and final, so
 * the written static final modifiers add nothing. Any class can refer to them as ConfigKeys.X, or
 * by bare name if it implements the interface. The comment headings sort the keys into plot,
 * normalization, segmentation, flagging, spot category and image groups.
 */
package com.ixbenia.imaging.config;

/**
 * <code>ConfigKeys</code> stores the keys of configuration settings.
 */
public interface ConfigKeys {
    /**
     * Every value equals its field name, and field names within one interface must differ, so no
     * two keys here share a string. These are compile-time constants, so javac copies the string
     * into each class that uses them. A changed value therefore reaches a user of the key only
     * once that class is recompiled.
     */
    static final String ANALYSIS_TYPE = "ANALYSIS_TYPE";
    static final String CGH_SIGNIFICANCE = "CGH_SIGNIFICANCE";
    static final String ORGANISM = "ORGANISM";
    // CGH Plot settings
    static final String CGH_PLOT_LB = "CGH_PLOT_LB";
    /**
     * CGH_PLOT_LB and CGH_PLOT_UB form a lower and upper bound pair. The four CGH_n_DEL and
     * CGH_n_AMP keys each have a CGH_SEX_ counterpart with the same suffix, declared in the same
     * order: 2 DEL, 1 DEL, 1 AMP, 2 AMP.
     */
    static final String CGH_PLOT_UB = "CGH_PLOT_UB";
    static final String CGH_2_DEL = "CGH_2_DEL";
    static final String CGH_1_DEL = "CGH_1_DEL";
    static final String CGH_1_AMP = "CGH_1_AMP";
    static final String CGH_2_AMP = "CGH_2_AMP";
    static final String CGH_SEX_2_DEL = "CGH_SEX_2_DEL";
    static final String CGH_SEX_1_DEL = "CGH_SEX_1_DEL";
    static final String CGH_SEX_1_AMP = "CGH_SEX_1_AMP";
    static final String CGH_SEX_2_AMP = "CGH_SEX_2_AMP";
    static final String TYPE_ERROR = "TYPE_ERROR";
    static final String TYPE_FOLD = "TYPE_FOLD";
    static final String GENES_ALL = "GENES_ALL";
    static final String GENES_DEDICATED_CTRL = "GENES_DEDICATED_CTRL";
    static final String CUT_OFF = "CUT_OFF";
    static final String FOLD = "FOLD";
    static final String MEASURE = "MEASURE";
    static final String OMIT_FLAGGED_SPOTS = "OMIT_FLAGGED_SPOTS";
    static final String CHANNEL1 = "CHANNEL1";
    static final String CHANNEL2 = "CHANNEL2";
    // Regression curve types
    static final String LINEAR_CURVE_TYPE = "LINEAR_CURVE_TYPE";
    static final String QUADRATIC_CURVE_TYPE = "QUADRATIC_CURVE_TYPE";
    static final String LOG_PARAMETRIC_CURVE_TYPE = "LOG_PARAMETRIC_CURVE_TYPE";
    // Miscelleaneous
    static final String EXTERNAL_SAMPLES = "EXTERNAL_SAMPLES";
    static final String MEASURE_TYPES = "MEASURE_TYPES";
    static final String PROTEO_BKGD_MODEL = "PROTEO_BKGD_MODEL";
    // Background subtraction settings
    static final String BKGD = "BKGD";
    static final String BKGD_MEASURE = "BKGD_MEASURE";
    static final String SUBGRID = "SUBGRID";
    // Normalization settings
    static final String CONTROL_SPOT = "CONTROL_SPOT";
    /**
     * CONTROL_SPOT_LIST, PERCENTILE_CONTROL_SPOT_LIST and LOWESS_CONTROL_SPOT_LIST are three
     * separate keys with three different strings; none is built from another here.
     */
    static final String CONTROL_SPOT_LIST = "CONTROL_SPOT_LIST";
    static final String SLIDING_WINDOW = "SLIDING_WINDOW";
    static final String WINDOW_LENGTH = "WINDOW_LENGTH";
    static final String LOG_ENABLED = "LOG_ENABLED";
    static final String LOG = "LOG";
    static final String NORM = "NORM";
    static final String SCOPE = "SCOPE";
    static final String PERCENT = "PERCENT";
    static final String SMOOTH = "SMOOTH";
    static final String PERCENTILE_CONTROL_SPOT_LIST = "PERCENTILE_CONTROL_SPOT_LIST";
    static final String LOWESS_CONTROL_SPOT_LIST = "LOWESS_CONTROL_SPOT_LIST";
    // Segmentation settings
    static final String ENFORCE_GRID = "ENFORCE_GRID";
    static final String FIND_NEGATIVES = "FIND_NEGATIVES";
    static final String FLEXIBILITY = "FLEXIBILITY";
    static final String TOLERANCE = "TOLERANCE";
    static final String SIGNAL_LOW = "SIGNAL_LOW";
    static final String SIGNAL_HIGH = "SIGNAL_HIGH";
    static final String BACKGROUND_LOW = "BACKGROUND_LOW";
    static final String BACKGROUND_HIGH = "BACKGROUND_HIGH";
    static final String BACKGROUND_BUFFER = "BACKGROUND_BUFFER";
    static final String BACKGROUND_WIDTH = "BACKGROUND_WIDTH";
    static final String AUTO_SEG = "AUTO_SEG";
    // Flagging threshold settings
    static final String HOT_HIGH = "HOT_HIGH";
    /**
     * HOT, BLANK and STANDARD each get the same set of keys: _HIGH, _LOW and _CV here, plus a
     * matching _CHECK key after them.
     */
    static final String HOT_LOW = "HOT_LOW";
    static final String HOT_CV = "HOT_CV";
    static final String BLANK_HIGH = "BLANK_HIGH";
    static final String BLANK_LOW = "BLANK_LOW";
    static final String BLANK_CV = "BLANK_CV";
    static final String STANDARD_HIGH = "STANDARD_HIGH";
    static final String STANDARD_LOW = "STANDARD_LOW";
    static final String STANDARD_CV = "STANDARD_CV";
    static final String BLANK_CHECK = "BLANK_CHECK";
    static final String HOT_CHECK = "HOT_CHECK";
    static final String STANDARD_CHECK = "STANDARD_CHECK";
    static final String CALC_QUALITY_FLAGS = "CALC_QUALITY_FLAGS";
    // Flagging settings
    static final String EMPTY_FLAG = "EMPTY_FLAG";
    /**
     * EMPTY, POOR, and the flags from BACKGROUND_FLAG to PERIMETERTOAREA_FLAG each have a matching
     * _THRESH key. NEGATIVE_FLAG, DONUT_FLAG, CONNECT_FLAG and OVERALL_FLAG have none.
     */
    static final String POOR_FLAG = "POOR_FLAG";
    static final String NEGATIVE_FLAG = "NEGATIVE_FLAG";
    static final String LOG_SCALE = "LOG_SCALE";
    static final String EMPTY_THRESH = "EMPTY_THRESH";
    static final String POOR_THRESH = "POOR_THRESH";
    static final String BACKGROUND_FLAG = "BACKGROUND_FLAG";
    static final String SIGNAL_FLAG = "SIGNAL_FLAG";
    static final String IGNORED_FLAG = "IGNORED_FLAG";
    static final String PERIMETER_FLAG = "PERIMETER_FLAG";
    static final String REGULARITY_FLAG = "REGULARITY_FLAG";
    static final String OFFSET_FLAG = "OFFSET_FLAG";
    static final String SATURATION_FLAG = "SATURATION_FLAG";
    static final String PERIMETERTOAREA_FLAG = "PERIMETERTOAREA_FLAG";
    static final String DONUT_FLAG = "DONUT_FLAG";
    static final String STAGGERED_SEG = "STAGGERED_SEG";
    // Flagging thresholds
    static final String BACKGROUND_THRESH = "BACKGROUND_THRESH";
    static final String SIGNAL_THRESH = "SIGNAL_THRESH";
    static final String IGNORED_THRESH = "IGNORED_THRESH";
    static final String PERIMETER_THRESH = "PERIMETER_THRESH";
    static final String REGULARITY_THRESH = "REGULARITY_THRESH";
    static final String OFFSET_THRESH = "OFFSET_THRESH";
    static final String SATURATION_THRESH = "SATURATION_THRESH";
    static final String PERIMETERTOAREA_THRESH = "PERIMETERTOAREA_THRESH";
    static final String CONNECT_FLAG = "CONNECT_FLAG";
    static final String OVERALL_FLAG = "OVERALL_FLAG";
    static final String IGNORED_AREA = "IGNORED_AREA";
    static final String IGNORED_MEDIAN = "IGNORED_MEDIAN";
    static final String SPOT_AREA = "SPOT_AREA";
    /**
     * PERIM_TO_AREA is spelled differently from PERIMETERTOAREA_FLAG and PERIMETERTOAREA_THRESH,
     * so its string equals neither of theirs.
     */
    static final String PERIM_TO_AREA = "PERIM_TO_AREA";
    static final String OFFSET = "OFFSET";
    static final String SHAPE_REGULARITY = "SHAPE_REGULARITY";
    static final String OPEN_PERIMETER = "OPEN_PERIMETER";
    /**
     * The six keys from MEASURE_MEAN to MEASURE_AREA sit under the thresholds heading, yet they
     * share the MEASURE_ prefix with MEASURE and MEASURE_TYPES declared earlier.
     */
    static final String MEASURE_MEAN = "MEASURE_MEAN";
    static final String MEASURE_MEDIAN = "MEASURE_MEDIAN";
    static final String MEASURE_MODE = "MEASURE_MODE";
    static final String MEASURE_TOTAL = "MEASURE_TOTAL";
    static final String MEASURE_STDEV = "MEASURE_STDEV";
    static final String MEASURE_AREA = "MEASURE_AREA";
    /**
     * By name, EMPTY_AND, POOR_AND and NEGATIVE_AND line up one-to-one with EMPTY_FLAG, POOR_FLAG
     * and NEGATIVE_FLAG above.
     */
    static final String EMPTY_AND = "EMPTY_AND";
    static final String POOR_AND = "POOR_AND";
    static final String NEGATIVE_AND = "NEGATIVE_AND";
    // Spot categories
    static final String CONTROL_TYPE_N = "CONTROL_TYPE_N";
    /**
     * CONTROL_TYPE_N above and each key down to CONTROL_TYPE begin with CONTROL_TYPE.
     * UPALERTTHRESH and LOWALERTTHRESH are separate keys from UPTHRESH and LOWTHRESH.
     */
    static final String CONTROL_TYPE_NAME = "CONTROL_TYPE_NAME";
    static final String CONTROL_TYPE_UPTHRESH = "CONTROL_TYPE_UPTHRESH";
    static final String CONTROL_TYPE_LOWTHRESH = "CONTROL_TYPE_LOWTHRESH";
    static final String CONTROL_TYPE_VARTHRESH = "CONTROL_TYPE_VARTHRESH";
    static final String CONTROL_TYPE_UPALERTTHRESH = "CONTROL_TYPE_UPALERTTHRESH";
    static final String CONTROL_TYPE_LOWALERTTHRESH = "CONTROL_TYPE_LOWALERTTHRESH";
    static final String CONTROL_TYPE_IFUPALERT = "CONTROL_TYPE_IFUPALERT";
    static final String CONTROL_TYPE_IFLOWALERT = "CONTROL_TYPE_IFLOWALERT";
    static final String CONTROL_TYPE_IFCVALERT = "CONTROL_TYPE_IFCVALERT";
    static final String CONTROL_TYPE_COLOR = "CONTROL_TYPE_COLOR";
    static final String CONTROL_TYPE_ID_N = "CONTROL_TYPE_ID_N";
    static final String CONTROL_TYPE_ID = "CONTROL_TYPE_ID";
    static final String CONTROL_TYPE = "CONTROL_TYPE";
    // Image settings
    static final String DEFAULT_RESOLUTION = "DEFAULT_RESOLUTION";
    /**
     * FILE_PER_FIELD and FILE_PER_CHANNEL are the last keys, and like every other key here their
     * values repeat their names.
     */
    static final String FILE_PER_FIELD = "FILE_PER_FIELD";
    static final String FILE_PER_CHANNEL = "FILE_PER_CHANNEL";
}
