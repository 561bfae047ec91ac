/*
 * Normalizes per-spot signal statistics for one or more images, taking its settings from the GUI
 * workspace when one exists and otherwise from an ImageConfig. normalize() loads those settings
 * into shared fields, picks an optional spot mask from the control scope, and then handles each of
 * the three signal statistics in turn. For each statistic, every image's values go into an
 * AuxiliaryValueStore, which may get background subtraction, a log transform, and subtraction of
 * or division by a reference value. With exactly two images the stores can also be
 * lowess-normalized against each other. Results are kept in normalized[image][stat][spot], which
 * the getters read, so they hold nothing useful until normalize() has run.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.data.AuxiliaryValueStore;
import com.ixbenia.data.GridIndex;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ArrayOps;
import com.dorvotia.lowess.BackgroundSubtractor;
import com.dorvotia.lowess.LowessNormalizer;
import com.dorvotia.lowess.NeighborhoodMedianBackground;
import com.dorvotia.lowess.Baseline;
import com.dorvotia.lowess.LogTransform;
import com.dorvotia.lowess.MedianBaseline;
import com.dorvotia.lowess.SubgridBaseline;
import com.garlaTix.new_.grid.Sheet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

public class Normalizer extends SpotFeatures implements UiStrings {

    protected SpotFeatures spotFeatures;
	/**
	 * Filled by normalize() as [image][stat][spot], with stat following the order of statColumns:
	 * 0 mean, 1 median, 2 mode.
	 */
	protected float[][][] normalized;
    protected String[] signalStatNames = {"Signal Mean", "Signal Median", "Signal Mode"};
    protected String[] backgroundStatNames = {"Bckgr. Mean","Bckgr. Median","Bckgr. Mode"};
    /**
     * Positions in the second dimension of normalized, matching the order of statColumns.
     */
    public final int SIGNAL_MEAN = 0;
    public final int SIGNAL_MEDIAN = 1;
    public final int SIGNAL_MODE = 2;
    /**
     * Combo-box positions stored in imageIndex, which choose the background statistic.
     */
    public final int BACKGROUND_MEAN = 0;
    public final int BACKGROUND_MEDIAN = 1;
    public final int BACKGROUND_MODE = 2;
    /**
     * Values that subtractMode takes after lookup; only SCOPE_CONTROL_1 is tested, and it selects
     * per-group normalization.
     */
    public final int SCOPE_ALL = 0;
    public final int SCOPE_CONTROL_1 = 1;
    public final int SCOPE_CONTROL_2 = 2;
    /**
     * Column indices into the feature data for the three signal statistics, which normalize()
     * walks in order.
     */
    protected int[] statColumns = null;
    /**
     * Column indices of the three background statistics; imageIndex chooses one of them in
     * extractBackground.
     */
    protected int[] modeStatIndices = null;

    protected boolean enabled = false;

    // Parameters
    protected double smoothingFactor;
    protected String normalizationMethod;
    protected float referenceValue;
    protected double lowessFraction;
    protected boolean invertScope = false;
    /**
     * Combo index of the background scope: 0 means no background subtraction, 1 a plain baseline
     * and 2 a control-masked baseline.
     */
    protected int normalizerMode;
    /**
     * Combo index of the chosen background statistic; DefaultComboBoxModel.getIndexOf gives -1
     * when the item isn't found.
     */
    protected int imageIndex;
    protected boolean useTransformed = false;
    protected int transformParam = 1;
    protected Sheet spotScope;
    /**
     * Index in the spot-name combo, or -1 when "No control spots" is chosen; selectControlSpots
     * matches counts against this plus one.
     */
    protected int controlTypeIndex = -1;
    protected boolean useControlSpots = false;
    protected int subtractMode = SCOPE_ALL;
    /**
     * Only reassigned by loadSettings in the percentile, lowess and "none" branches, so otherwise
     * it keeps its earlier value.
     */
    protected String scopeName = "Use all spots";
    /**
     * Control type used to mask normalize(); -1 means no type-based mask.
     */
    protected int controlType = -1;

 	/**
 	 * The index fields read here are the ones this instance inherits from SpotFeatures; config is
 	 * kept as the fallback settings source for loadSettings().
 	 */
 	public Normalizer(SpotFeatures source, ImageConfig config) {
		this.spotFeatures = source;
        statColumns = new int[3];
        modeStatIndices = new int[3];
        statColumns[0] = signalMeanIndex;
        statColumns[1] = signalMedianIndex;
        statColumns[2] = signalModeIndex;
        modeStatIndices[0] = backgroundMeanIndex;
        modeStatIndices[1] = backgroundMedianIndex;
        modeStatIndices[2] = backgroundModeIndex;
        this.config = config;
    }

    public void normalize() throws Exception {
        // Load all settings at the start
        loadSettings();

        // Reused for each statistic: each image's row is replaced before use, and stores is
        // overwritten the same way.
        double[][] values = new double[spotFeatures.getData().length][];
        // Get background feature stats for use in background subtraction methods
        double[][] refValues = extractBackground(spotFeatures.getData());
        normalized = new float[spotFeatures.getData().length][statColumns.length][];
        AuxiliaryValueStore[] stores = new AuxiliaryValueStore[refValues.length];
        int[] indices = null;

        if (scopeName.toLowerCase().indexOf("exclude control") >= 0) {
            System.out.println("NORMALIZATION excluding controls");
            // Masks to spots whose entry in getCounts()[0][0] is 0; an empty result becomes null
            // so that all spots are used.
            indices = ArrayOps.trueIndices(ArrayOps.equalIntScalar(spotFeatures.getCounts()[0][0], 0));
            if (indices != null && indices.length == 0) indices = null;
            if (indices == null && ImageneGui.getInstance() != null)
                JOptionPane.showMessageDialog(
                        ImageneGui.getInstance(),
                        "No spots satisfy normalization scope. Will use all spots.",
                        "Normalization Error",
                        JOptionPane.ERROR_MESSAGE
                );
        }

        // Runs after the exclude-control block and replaces its mask when a control type is set;
        // for example, controlType 1 selects spots whose count entry is 2.
        if (controlType >= 0) {
            System.out.println("NORMALIZATION based on control type "+(controlType+1));
            indices = ArrayOps.trueIndices(ArrayOps.equalIntScalar(spotFeatures.getCounts()[0][0], controlType+1));
            if (indices != null && indices.length == 0) indices = null;
            if (indices == null && ImageneGui.getInstance() != null)
                JOptionPane.showMessageDialog(
                        ImageneGui.getInstance(),
                        "No spots satisfy normalization scope. Will use all spots.",
                        "Normalization Error",
                        JOptionPane.ERROR_MESSAGE
                );
        }

        for (int i = 0; i < statColumns.length; i++) {
            for (int imageNo = 0; imageNo < spotFeatures.getData().length; imageNo++) {
                // Length is taken per image, so images may hold different numbers of spots.
                int length = spotFeatures.getData()[imageNo][statColumns[i]].length;
                values[imageNo] = new double[length];
                normalized[imageNo][i] = new float[length];
                for (int spot = 0; spot < values[imageNo].length; spot++)
                    values[imageNo][spot] = spotFeatures.getData()[imageNo][statColumns[i]][spot];
                // The background row passed here comes from the statistic chosen by imageIndex,
                // whatever signal statistic i is.
                if (normalizerMode > 0) {
                    // Background subtraction is performed by the created normalizer
                    stores[imageNo] = createNormalizer(normalizerMode, values[imageNo], refValues[imageNo]);
                }
                else {
                    // With no background subtraction the store carries a null reference array and
                    // indexes every spot.
                    stores[imageNo] = new AuxiliaryValueStore(values[imageNo], null, null, null,
                                new com.ixbenia.data.GridIndex(spotFeatures.spots));
                }
                // The divide branch is the else of this test, so division only happens when the
                // log transform is skipped (disabled, or a factor of 1.0 or less), and subtraction
                // only happens after a log transform.
                if (enabled && smoothingFactor > 1.0) {
                    LogTransform.logTransform(stores[imageNo], smoothingFactor);
                    // Subtract the reference value from each array if so chosen in GUI
                    if (normalizationMethod.toLowerCase().indexOf("subtract") >= 0) {
                        // The last argument is 0 here and 1 in the divide branch; SCOPE_CONTROL_1
                        // normalizes per group, every other mode over the whole store, both
                        // limited to indices when it is non-null.
                        if (subtractMode == SCOPE_CONTROL_1)
                            com.dorvotia.lowess.Normalizer.normalizePerGroup(stores[imageNo], referenceValue, indices, 0);
						else
                            com.dorvotia.lowess.Normalizer.normalize(stores[imageNo], referenceValue, indices, 0);
                    }
                }
                else if (normalizationMethod.toLowerCase().indexOf("divide") >= 0) {
                    // Divide each array by the reference value if so chosen in GUI
                    if (subtractMode == SCOPE_CONTROL_1)
                        com.dorvotia.lowess.Normalizer.normalizePerGroup(stores[imageNo], referenceValue, indices, 1);
					else
                        com.dorvotia.lowess.Normalizer.normalize(stores[imageNo], referenceValue, indices, 1);
                }
            }
            // If selected, perform lowess normalization across the two images
            if (enabled && normalizationMethod.toLowerCase().indexOf("lowess") >= 0 && spotFeatures.getData().length == 2)
                LowessNormalizer.normalizeWithMask(stores, 1, subtractMode, indices, lowessFraction);
            // Retrieve and store the normalized values for each set of spots and each type of feature
            for (int imageNo = 0; imageNo < spotFeatures.getData().length; imageNo++) {
                // Values are read back from the stores after any lowess step, so the float results
                // include it.
                for (int spot = 0; spot < values[imageNo].length; spot++)
                    normalized[imageNo][i][spot] = (float) stores[imageNo].getValue(spot);
            }
        }
        // Checked once after all statistics, so the user gets at most one dialog and only when a
        // GUI instance exists.
        if (enabled && normalizationMethod.toLowerCase().indexOf("lowess") >= 0 && spotFeatures.getData().length != 2)
            if (ImageneGui.getInstance() != null)
                JOptionPane.showMessageDialog(
                        ImageneGui.getInstance(),
                        "Lowess normalization was not performed. Requires 2 images.",
                        "Normalization Error",
                        JOptionPane.ERROR_MESSAGE
                );
    }

	/**
	 * For each image, builds a double row from the background column selected by imageIndex; the
	 * row length comes from column 0 of that image.
	 */
	private double[][] extractBackground(float[][][] data) {
		// Extract selected background feature values for background subtraction
		double[][] values = new double[data.length][];
		for (int i = 0; i < data.length; i++) {
			values[i] = new double[data[i][0].length];
			for (int spot = 0; spot < values[i].length; spot++)
				values[i][spot] = data[i][modeStatIndices[imageIndex]][spot];
		}
		return values;
	}

	/**
	 * Returns null unless control spots are enabled and a type is selected; an empty match is
	 * returned as an empty array rather than null.
	 */
	protected int[] selectControlSpots() {
		int[] indices = null;
		// Set mask if based on Control
		if (useControlSpots && controlTypeIndex != -1)
			indices = ArrayOps.trueIndices(ArrayOps.equalIntScalar(spotFeatures.getCounts()[0][0], controlTypeIndex + 1));

		return indices;
	}

	/**
	 * Mode 2 builds a control-masked baseline and mode 1 a plain one; the null store passed in is
	 * replaced by the pair builder, which returns baseline and store as elements 0 and 1.
	 */
	protected AuxiliaryValueStore createNormalizer(int mode, double[] values, double[] refValues) throws Exception {
		Baseline normalizer = null;
		AuxiliaryValueStore store = null;
		// Mode 2 uses the control spot mask, mode 1 all spots
		if (mode == 2) {
			Object[] pair = createMaskedPair(store, values, refValues);
			normalizer = (Baseline)pair[0];
			store = (AuxiliaryValueStore)pair[1];
		}
		if (mode == 1) {
			Object[] pair = createPlainPair(store, values, refValues);
			normalizer = (Baseline)pair[0];
			store = (AuxiliaryValueStore)pair[1];
		}
		// Subtract background
        BackgroundSubtractor.subtractBackground(store, normalizer);
		// The returned store has already had its background subtracted in place by
		// BackgroundSubtractor.
		return store;
    }

	/**
	 * The store1 argument is overwritten, so only the returned pair matters.
	 */
	protected Object[] createMaskedPair(AuxiliaryValueStore store1, double[] values, double[] refValues) throws Exception {
		int[] indices = selectControlSpots();
		// Inverted scope uses a SubgridBaseline; when control spots match, the store's reference
		// is the signal values themselves, and its GridIndex is limited to those spots.
		if (invertScope) {
			if (indices != null) {
				store1 = new AuxiliaryValueStore(values, null, null, values, new GridIndex(spotFeatures.spots, indices));
			}
			else {
				store1 = new AuxiliaryValueStore(values, null, null, refValues, new GridIndex(spotFeatures.spots));
			}
			return new Object[]{new SubgridBaseline(store1), store1};
		}

		// Without inversion, matching control spots again make the signal values the reference,
		// while the GridIndex keeps all spots and the mask goes to MedianBaseline instead; with no
		// match, MedianBaseline gets null indices.
		if (indices != null) {
			store1 = new AuxiliaryValueStore(values, null, null, values, new GridIndex(spotFeatures.spots));
		}
		else {
			store1 = new AuxiliaryValueStore(values, null, null, refValues, new GridIndex(spotFeatures.spots));
		}
		return new Object[] {new MedianBaseline(store1, indices), store1};
	}

	/**
	 * Always uses the background values as reference over all spots.
	 */
	protected Object[] createPlainPair(AuxiliaryValueStore store1, double[] values, double[] refValues) {
		store1 = new AuxiliaryValueStore(values, null, null,
									refValues, new GridIndex(spotFeatures.spots));
		// When the sliding-window box is set, transformParam is the window length given to the
		// neighborhood-median background.
		if (useTransformed)
			return new Object[] {new NeighborhoodMedianBackground(store1, transformParam), store1};
		return new Object[] {new Baseline(store1), store1};

	}

	/**
	 * Reads stat row 0 for one image and spot; like the other getters it fails until normalize()
	 * has filled normalized.
	 */
	public float getSignalMean(int imageNo, int spotNo) {
		return normalized[imageNo][SIGNAL_MEAN][spotNo];
	}

	public float getBackgroundMean(int imageNo, int spotNo) {
		return normalized[imageNo][SIGNAL_MEDIAN][spotNo];
	}

	public float getSignalMedianValue(int imageNo, int spotNo) {
		return normalized[imageNo][SIGNAL_MODE][spotNo];
	}

	public float[] getSignalMeanRow2(int imageNo) {
		return normalized[imageNo][SIGNAL_MEAN];
	}
	public float[] getBackgroundMeanRow(int imageNo) {
		return normalized[imageNo][SIGNAL_MEDIAN];
	}
	public float[] getSignalModeRow(int imageNo) {
		return normalized[imageNo][SIGNAL_MODE];
	}

    public String[] getStatNames() {
        return signalStatNames;
    }

    /**
     * stat follows statColumns order (0 mean, 1 median, 2 mode), not the background indices.
     */
    @Override
    public float getValue(int image, int stat, int spot) {
        return normalized[image][stat][spot];
    }

    public SpotFeatures getSource() {
        return spotFeatures;
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

	public double getSmoothingFactor() {
		return smoothingFactor;
	}

    /**
     * A null selection leaves referenceValue unchanged; an unknown label sets it to 0 via
     * lookupFloat.
     */
    private void setReferenceFromName(final String value) {
		if (value == null) return;
		referenceValue = lookupFloat(value, percentileLabels, percentileValues);
	}

	/**
	 * A null selection keeps the current subtractMode; an unknown label gives 0, which equals
	 * SCOPE_ALL.
	 */
	private void setSubtractModeFromName(final String value) {
		if (value == null) return;
		subtractMode = lookupInt(value, globalSubgridLabels, subgridScopeValues);
	}

	private void setLowessFraction(final double lowessFraction) {
		this.lowessFraction = lowessFraction;
	}

	private void setInvertScope(final boolean value) {
		invertScope = value;
	}


	public String[] getSpotLabels() {
		return spotFeatures.getLabels();
	}

    /**
     * Returns the field itself, so callers share and can change the stored results.
     */
    public float[][][] getNormalized() {
        return normalized;
    }

	public int getImageIndex() {
		return imageIndex;
	}

	/**
	 * Uses imageIndex as a position in backgroundStatNames, so it expects a value from 0 to 2.
	 */
	public String getBackgroundStatName() {
		return backgroundStatNames[imageIndex];
	}

	/**
	 * Reads raw, unnormalized background values from the source; any imageIndex outside the three
	 * constants gives NaN.
	 */
	public float getImageValue(int spot, int image) {
		if (imageIndex == BACKGROUND_MEAN)
			return spotFeatures.getData()[image][backgroundMeanIndex][spot];
		else if (imageIndex == BACKGROUND_MODE)
			return spotFeatures.getBackgroundMode(image, spot);
		else if (imageIndex == BACKGROUND_MEDIAN)
			return spotFeatures.getBackgroundMedian(image, spot);
		return Float.NaN;
	}

    public ImageConfig getPanel() {
        return config;
    }

    /**
     * Reads the same settings as the no-argument version, but from a given panel; it is used when
     * no GUI instance exists.
     */
    protected void loadSettings(final ImageConfig settingsPanel) {
        setReferenceFromName((String)settingsPanel.getPercentileModel().getSelectedItem());
        setSmoothingFromName((String)settingsPanel.getLogBaseModel().getSelectedItem());
        setLowessFraction(settingsPanel.getSmoothingFractionModel().getValue());
        setInvertScope(settingsPanel.getInvertScopeBox().isSelected());
        enabled = settingsPanel.getTakeLogModel().isSelected();
        useControlSpots = settingsPanel.getUsingControlsModel().isSelected();

        // Combo positions are stored directly, so the order of items in these models sets
        // imageIndex and normalizerMode.
        DefaultComboBoxModel choice = (DefaultComboBoxModel)settingsPanel.getBackgroundStatModel();
        imageIndex = choice.getIndexOf(choice.getSelectedItem());

        choice = (DefaultComboBoxModel)settingsPanel.getBackgroundScopeModel();
        normalizerMode = choice.getIndexOf(choice.getSelectedItem());

        choice = (DefaultComboBoxModel)settingsPanel.getSpotNameModel();
        // Any item starting with "No control spots" means no control type, giving -1.
        if (!((String)choice.getSelectedItem()).startsWith("No control spots")) {
            controlTypeIndex = choice.getIndexOf(choice.getSelectedItem());
        }
        else controlTypeIndex = -1;

        useTransformed = settingsPanel.getSlidingWindowModel().isSelected();
        transformParam = (int)settingsPanel.getWindowLengthModel().getValue();
        normalizationMethod = (String)settingsPanel.getCorrectionModel().getSelectedItem();
        setSubtractModeFromName((String)settingsPanel.getScopeModel().getSelectedItem());

        // Reset on each load, so a control type set by an earlier call doesn't carry over.
        controlType = -1;
        // If the method names both percentile and lowess, the lowess block runs later and
        // overrides scopeName and controlType.
        if (normalizationMethod.toLowerCase().indexOf("percentile") >= 0) {
            choice = (DefaultComboBoxModel)settingsPanel.getControlModel1();
            if (!choice.getSelectedItem().toString().startsWith("No control spots")) {
                scopeName = choice.getSelectedItem().toString();
                // The first two combo entries don't name a control type, so a type is the index
                // minus 2; for example, index 3 gives controlType 1, which normalize() matches to
                // count value 2.
                if (choice.getIndexOf(choice.getSelectedItem()) > 1)
                    controlType = choice.getIndexOf(choice.getSelectedItem()) - 2;
            }
            else {
                scopeName = "Use all spots";
            }
        }
        if (normalizationMethod.toLowerCase().indexOf("lowess") >= 0) {
            choice = (DefaultComboBoxModel)settingsPanel.getControlModel2();
            if (!choice.getSelectedItem().toString().startsWith("No control spots")) {
                scopeName = choice.getSelectedItem().toString();
                if (choice.getIndexOf(choice.getSelectedItem()) > 1)
                    controlType = choice.getIndexOf(choice.getSelectedItem()) - 2;
            }
                else scopeName = "Use all spots";
        }
        // Method "none" forces the all-spots scope, which the next test then turns into no control
        // type.
        if (normalizationMethod.toLowerCase().equals("none")) scopeName = "Use all spots";
        // Scopes "use all" and "exclude control" never mask by type; the exclude case is handled
        // through scopeName in normalize().
        if (scopeName.toLowerCase().startsWith("use all") ||
            scopeName.toLowerCase().startsWith("exclude control")) controlType = -1;
    }

    /**
     * Uses the GUI workspace source when a GUI instance exists and otherwise the stored config;
     * both paths set the same fields in the same order.
     */
    protected void loadSettings() {
        if (ImageneGui.getInstance() != null) {
            setReferenceFromName((String)ImageneGui.getInstance().getWorkspace().getSource().getPercentileModel().getSelectedItem());
            setSmoothingFromName((String)ImageneGui.getInstance().getWorkspace().getSource().getLogBaseModel().getSelectedItem());
            setLowessFraction(ImageneGui.getInstance().getWorkspace().getSource().getSmoothingFractionModel().getValue());
            setInvertScope(ImageneGui.getInstance().getWorkspace().getSource().getInvertScopeBox().isSelected());
            enabled = ImageneGui.getInstance().getWorkspace().getSource().getTakeLogModel().isSelected();
            useControlSpots = ImageneGui.getInstance().getWorkspace().getSource().getUsingControlsModel().isSelected();

            DefaultComboBoxModel choice = (DefaultComboBoxModel)ImageneGui.getInstance().getWorkspace().getSource().getBackgroundStatModel();
            imageIndex = choice.getIndexOf(choice.getSelectedItem());

            choice = (DefaultComboBoxModel)ImageneGui.getInstance().getWorkspace().getSource().getBackgroundScopeModel();
            normalizerMode = choice.getIndexOf(choice.getSelectedItem());

            choice = (DefaultComboBoxModel)ImageneGui.getInstance().getWorkspace().getSource().getSpotNameModel();
            if (!((String)choice.getSelectedItem()).startsWith("No control spots")) {
                controlTypeIndex = choice.getIndexOf(choice.getSelectedItem());
            }
            else controlTypeIndex = -1;

            useTransformed = ImageneGui.getInstance().getWorkspace().getSource().getSlidingWindowModel().isSelected();
            transformParam = (int)ImageneGui.getInstance().getWorkspace().getSource().getWindowLengthModel().getValue();
            normalizationMethod = (String)ImageneGui.getInstance().getWorkspace().getSource().getCorrectionModel().getSelectedItem();
            setSubtractModeFromName((String)ImageneGui.getInstance().getWorkspace().getSource().getScopeModel().getSelectedItem());

            controlType = -1;
            if (normalizationMethod.toLowerCase().indexOf("percentile") >= 0) {
                choice = (DefaultComboBoxModel)ImageneGui.getInstance().getWorkspace().getSource().getControlModel1();
                if (!choice.getSelectedItem().toString().startsWith("No control spots")) {
                    scopeName = choice.getSelectedItem().toString();
                    if (choice.getIndexOf(choice.getSelectedItem()) > 1)
                        controlType = choice.getIndexOf(choice.getSelectedItem()) - 2;
                }
                else {
                    scopeName = "Use all spots";
                }
            }
            if (normalizationMethod.toLowerCase().indexOf("lowess") >= 0) {
                choice = (DefaultComboBoxModel)ImageneGui.getInstance().getWorkspace().getSource().getControlModel2();
                if (!choice.getSelectedItem().toString().startsWith("No control spots")) {
                    scopeName = choice.getSelectedItem().toString();
                    if (choice.getIndexOf(choice.getSelectedItem()) > 1)
                        controlType = choice.getIndexOf(choice.getSelectedItem()) - 2;
                }
                    else scopeName = "Use all spots";
            }
            if (normalizationMethod.toLowerCase().equals("none")) scopeName = "Use all spots";
            if (scopeName.toLowerCase().startsWith("use all") ||
                scopeName.toLowerCase().startsWith("exclude control")) controlType = -1;
        }
        else loadSettings(config);
    }

   /**
    * Looks up title in parallel arrays and returns the number at the first matching label; lengths
    * that differ throw, and no match gives 0f.
    */
   private float lookupFloat(final String title, final String[] titles,
							 final float[] numbers)
	{
		if (titles.length != numbers.length) {
			throw new IllegalArgumentException("Input title array and number array must of the same length!");
		}
		else {
			for (int k = 0; k < numbers.length; k++) {
				if (title.equals(titles[k])) {
					return numbers[k];
				}
			}
		}

		return 0f;
	}

	/**
	 * Same lookup as lookupFloat for int values; no match gives 0.
	 */
	private int lookupInt(final String title, final String[] titles,
								 final int[] numbers)
	{
		if (titles.length != numbers.length) {
			throw new IllegalArgumentException("Input title array and number array must of the same length!");
		}
		else {
			for (int k = 0; k < numbers.length; k++) {
				if (title.equals(titles[k])) {
					return numbers[k];
				}
			}
		}
		return 0;
	}

	/**
	 * An unmatched label sets smoothingFactor to 0.0, which makes normalize() skip the log
	 * transform and the subtraction, because it needs a factor above 1.0.
	 */
	private void setSmoothingFromName(final String value) {
		for (int k = 0; k < logBaseValues.length; k++) {
			if (value.equals(logBaseLabels[k])) {
				smoothingFactor = logBaseValues[k];
				return;
			}
		}

		smoothingFactor = 0.0;
	}
}
