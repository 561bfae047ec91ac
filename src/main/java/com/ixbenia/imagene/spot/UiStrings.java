/*
 * Constants for user-interface text. Most label arrays line up by index with a value array, so the
 * entry chosen at index i maps to values[i]. The index constants name positions 0 to 2 for picking
 * from these three-entry arrays.
 */
package com.ixbenia.imagene.spot;

public interface UiStrings {

    /**
     * Pairs with percentileValues, so "25 %" maps to 0.25.
     */
    public final static String[] percentileLabels={"50 % (median)", "25 %", "75 %"};
    public final static float[] percentileValues = {0.5f, 0.25f, 0.75f};

    public final static String[] logBaseLabels={"Base 2", "Base 10", 
            "Natural Base"};
    /**
     * Log bases given in the same order as logBaseLabels; the natural base is Math.E.
     */
    public final static double[] logBaseValues = {2.0, 10.0, Math.E} ;


    public final static String[] scopeLabels = { "None", "Local", "Global"};
    /**
     * Codes 0, 1 and 2 for None, Local and Global, the same as each label's index.
     */
    public final static int[] scopeValues = { 0, 1, 2 };


    public  static final String subgridBasedLabel = "Subgrid based";
    public  static final String usingControlSignalLabel = "Using signal from control spots" ;
    public  static final String slidingWindowLabel = "Sliding window";
    public  static final String windowLengthLabel = "Window length";
    public  static final String takeLogLabel = "Take Log";

    public  static final String transformationLabel = "Transformation";
    /**
     * Four options with no matching value array, so the chosen index itself identifies the
     * transformation.
     */
    public  static final String[] transformationOptions = {"None",  "Divide by percentile",
                                            "Subtract percentile",
                                            "Lowess" };
    public  static final String smoothingLabel = "Smoothing";
    public  static final String controlSpotsLabel = "Using control spots";

    /**
     * Three background statistics with no value array; they line up with normalizedSignalLabels as
     * mean, median and mode.
     */
    public  static final String[] backgroundLabels = {"Bckgr. Mean",
            "Bckgr. Median",
            "Bckgr. Mode"};
    public  static final String[] globalSubgridLabels = {"Global", "SubGrid"};
    /**
     * 0 is Global and 1 is SubGrid, in the order of globalSubgridLabels.
     */
    public  static final int[] subgridScopeValues = {0, 1};




    public  static final String[] normalizedSignalLabels={ "Normalized Signal Mean", "Normalized Signal Median",
                                           "Normalized Signal Mode", };
    public  static final String errorModelLabel = "Error model";
    public  static final String foldRegulationLabel = "Fold regulation";
    public  static final String allGenesLabel = "All genes";
    public  static final String dedicatedControlsLabel = "Dedicated controls";
    public  static final String pValueCutoffLabel = "P-value cut-off";
    public  static final String foldThresholdLabel = "Fold threshold";

    public  static final String measureLabel = "Measure";
    public  static final String measureToUseLabel = "Measure to use";

    public  static final String backgroundCorrectionLabel = "Background correction" ;
    public  static final String measureSelectLabel = "Measure";
    public  static final String analyzeLabel = "Analyze";
    public  static final String normalizeLabel = "Normalize";
    public  static final String normalizationLabel = "Normalization";
    public  static final String correctionLabel = "Correction";
    public  static final String normalizationTypeLabel = "Normalization type";
    public  static final String percentileLabel = "Percentile";
    public  static final String scopeLabel = "Scope";
    public  static final String omitFlaggedLabel = "Omit flagged spots";
    public  static final String referenceChannelsLabel = "Reference channels";

    public  static final String channel1Label = "Channel1";
    public  static final String channel2Label = "Channel2";


    /**
     * Index 0, 1 and 2 for picking from the three-entry arrays; the three groups of index
     * constants hold the same values.
     */
    public static final int firstIndex  = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex  = 2;

    public static final int firstOptionIndex  = 0;
    public static final int secondOptionIndex = 1;
    public static final int thirdOptionIndex  = 2;

    public static final int firstModeIndex  = 0;
    public static final int secondModeIndex = 1;
    public static final int thirdModeIndex  = 2;

}
