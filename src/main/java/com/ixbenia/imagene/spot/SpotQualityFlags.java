/*
 * Records per-channel spot quality flags in a [channel][flag][spot] int array, alongside per-spot
 * measurements held as [channel][spot][measure]. Measurements come in through the constructor,
 * setMeasurement and recordSpot. evaluateFlags turns them into flags 2–7, 9, 10 and 12 using
 * thresholds from an ImageConfig. updateFlagSummary fills flags 0 and 1 from control-group limits
 * on each spot's signal mean, and classifyFlags condenses the flags into a mark code per spot in
 * the session's spot order. The flags array must be supplied through setFlags before any of these
 * run, since they index it directly; the flag-name arrays are static and shared by every instance.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.swing.ControlType;
import com.ixbenia.swing.ObservableListModel;
import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imaging.config.ImageConfig;

import java.util.Arrays;

/**
 * Class to record spot quality flag results.
 *
 */
public class SpotQualityFlags extends SpotFeatures {
	
	/**
	 * Indexed [channel][flag][spot]; a flag's index matches its position in flagNames, for example
	 * 2 for background contamination and 12 for saturated spot.
	 */
	private int [][][] flags;

	
	public static final String CONTROL_LABEL = "Control";

	public static final String FAILED_CONTROL_LABEL = "Failed Control";

	public static final String SELECTED_SPOT_LABEL = "Selected spot";
	
	/**
	 * Shared by all instances; setFlagNames replaces it and resetFlagNames rebuilds it as a copy
	 * of defaultFlagNames.
	 */
	private static String [] flagNames = new String[] {CONTROL_LABEL, 
		FAILED_CONTROL_LABEL, "Background contamination present", 
		"Signal contamination present", "Ignored % failed", 
		"Open perimeter failed", "Shape regularity failed", 
		"Perim-to-area failed", "Offset failed", "Empty spot", "Negative spot",
		SELECTED_SPOT_LABEL, "Saturated spot"};
	
	private static String [] defaultFlagNames = new String[] {CONTROL_LABEL, 
		FAILED_CONTROL_LABEL, 
		"Background contamination present", "Signal contamination present", 
		"Ignored % failed", "Open perimeter failed", 
		"Shape regularity failed", "Perim-to-area failed", "Offset failed", 
		"Empty spot", "Negative spot", SELECTED_SPOT_LABEL, 
		"Saturated spot"};
	
	/**
	 * Indexed [channel][spot][measure]. Slots 0 and 1 are background measures, chosen by
	 * isWholeImageTest; slot 2 is signal, 3 ignored percentage, 4 open perimeter, and 5 is derived
	 * by recordSpot.
	 */
	private float [][][] measurements;
	
	/**
	 * One entry per spot, true when any channel has a positive value in flag 1; filled by
	 * updateFlagSummary.
	 */
	private boolean [] anyFlagged;
	
	private float [] spotScores;
	
	/**
	 * Six slots, matching measure indices 0 to 5.
	 */
	private int measurementCount = 6;
	
	public SpotQualityFlags(DataSession spots, float [][][] features, float [][][] measurements,
			String [] labels, String [] flagsabbrevs)
	{
		super(spots, features, labels, flagsabbrevs);
		this.measurements = measurements;
	}
	
	/**
	 * Leaves measurements null, so the first setMeasurement or recordSpot allocates it from
	 * getDepth and getGroupCount.
	 */
	public SpotQualityFlags(DataSession spots, float [][][] features,
			String [] labels, String [] flagsabbrevs)
	{
		super(spots, features, labels, flagsabbrevs);
	}
	

	/**
	 * Returns the live flags array, so callers share and can change the stored flags.
	 */
	@Override
	public int [][][] getCounts()
	{
		return flags;
	}
	
	public void setFlags(int [][][] flags)
	{
		this.flags = flags;
	}
		
	public float [][][] getMeasurements() {
		return measurements;
	}

	public static String[] getDefaultLabels() {
		return flagNames;
	}	
	
	public static String[] getDefaultFlagNames()
	{
		return defaultFlagNames;
	}
	
	public static void setFlagNames(String[] flagNames)
	{
		SpotQualityFlags.flagNames = flagNames;
	}

	public static void setDefaultFlagNames(String[] defaultFlagNames)
	{
		SpotQualityFlags.defaultFlagNames = defaultFlagNames;
	}
	
	/**
	 * Copies the defaults so that later edits to entries of flagNames leave defaultFlagNames
	 * unchanged; null defaults leave the names null.
	 */
	public static void resetFlagNames()
	{
		if(defaultFlagNames != null)
		{
			flagNames = new String[defaultFlagNames.length];
			System.arraycopy(defaultFlagNames, 0, flagNames, 0, defaultFlagNames.length);
		}
		else
			flagNames = null;
	}

	/**
	 * Sets the measurement for the channel, spot and measurement specified
	 */
	public void setMeasurement(int aChannel, int aSpot, int aMeasure, float aValue)
	{
		if(measurements == null)
			measurements = new float[getDepth()][getGroupCount()][measurementCount];	
		
		measurements[aChannel][aSpot][aMeasure] = aValue;
	}

	/**
	 * @param aChannel The channel.
	 * @param aSpot The spot number to set.
	 */
	public void recordSpot(int aChannel, int aSpot, ImageConfig config)
	{
		this.config = config;

		int idx = 0;
		
		if(config.isWholeImageTest())
		{
		  idx = 1;
		}
		
		// Each check below allocates a fresh array, which drops every value set before, not only
		// this spot's.
		if(measurements == null)
		{
			measurements = new float[getDepth()][getGroupCount()][measurementCount];
		}
		if(measurements[0] == null)
		{
			measurements = new float[getDepth()][getGroupCount()][measurementCount];
		}
		if(measurements[0][0] == null)
		{
			measurements = new float[getDepth()][getGroupCount()][measurementCount];
		}
		
		// Slot 5 holds the larger of slot 2 and slot 0 or 1, chosen by isWholeImageTest(). Example:
		// slot 1 = 0.3, slot 2 = 0.7 gives 0.7. evaluateFlags reads this slot when weighting is on.
		measurements[aChannel][aSpot][5] = Math.max(measurements[aChannel][aSpot][idx], measurements[aChannel][aSpot][2]);
	}
	
	public float getMeasurement(int is, int group, int index) {
		return measurements[is][group][index];
	}

	public float[] getMeasurementRow(int is, int group) {
		return measurements[is][group];
	}
	
	public ImageConfig getSpot()
	{
		return config;
	}
	/**
	 * Goes through the spots and calculates the overall flags.
	 */
	public void evaluateFlags(ImageConfig b)
	{
		// The spot loop runs up to the session's spot count and the channel loop up to getDepth,
		// so flags must be at least that large on each axis.
		int count = spots.getSpotCount();
		
		boolean flagUse = b.isPoorFlagEnabled();
		
		boolean normalisedBg = flagUse && b.isBackgroundFlag();
		
		boolean normalisedSig = flagUse && b.isSignalFlag();
		
		// Unlike the other switches, weighting is not gated by isPoorFlagEnabled; it only matters
		// through normalisedBg and normalisedSig, which are gated.
		boolean weighted = b.isConnectFlag();
		
		boolean cyOffsetValid = b.isWholeImageTest();
		
		boolean ignoredPercent = flagUse && b.isIgnoredFlag();
		
		boolean openPerimeter = flagUse && b.isOpenPerimeterFlag();
		
		boolean regularity = flagUse && b.isRegularityFlag();
		
		boolean perimArea = flagUse && b.isPerimeterToAreaFlag();
		
		boolean saturated = flagUse && b.isSaturationFlag();
			
		double backgroundThreshold = b.getBackgroundThreshold();
		
		double signalThreshold = b.getSignalThreshold();
		
		boolean empty = b.isEmptyFlag();
		
		boolean negative = b.isNegativeFlag();
			
		for(int i = 0; i < getDepth(); i++)
		{
			for(int j = 0; j < count; j++)
			{
				// background contamination present	
				flags[i][2][j] = toInt(normalisedBg && (weighted && getMeasurement(i, j, 5) > backgroundThreshold
					|| !weighted && cyOffsetValid && getMeasurement(i, j, 1) > backgroundThreshold
					|| !weighted && !cyOffsetValid && getMeasurement(i, j, 0) > backgroundThreshold));
				
				// signal contamination present
				flags[i][3][j] = toInt(normalisedSig 
					&& (normalisedBg && weighted && getMeasurement(i, j, 5) > backgroundThreshold
								|| !weighted && getMeasurement(i, j, 2) > signalThreshold));
				
				// ignored % check failed?
				flags[i][4][j] = toInt(ignoredPercent 
						&& getMeasurement(i, j, 3) > b.getIgnoredThreshold());
				
				// open perimeter check failed?
				flags[i][5][j] = toInt(openPerimeter 
					&& getMeasurement(i, j, 4) > b.getPerimeterThreshold());
				
				// shape irregularity
				flags[i][6][j] = toInt(regularity 
					&& getSignalAt(i, j) < b.getRegularityThreshold());
				
				// perimeter-to-area
				flags[i][7][j] = toInt(perimArea
				    && getMaxAt(i, j) < b.getPerimeterToAreaThreshold());
				
				// Set when getWeightAt exceeds 0.5 and the saturation flag is on.
				flags[i][12][j] = toInt(saturated
						&& getWeightAt(i, j) > 0.5);
				
				// empty spot
				double s = (getOffsetAt(i, j) - getScaleAt(i, j));
				
				double m = getAlphaAt(i, j);
				// Both zero is tested on its own because 0/0 gives NaN, which fails the limit
				// test. When m is zero but s is not, s/m is infinite and the spot is not marked
				// empty. Example: s = 0.02 and m = 1.0 give 0.02, which sets the flag if the limit
				// is above that.
				flags[i][9][j] = toInt(empty && (s == 0.0 && m == 0.0 
					|| Math.abs(s / m) < b.getRelativeVarianceLimit()));
		
				// negative spot
				flags[i][10][j] = toInt(negative && s < 0);
			}
		}
	}

	private static int toInt(boolean b)
	{
		return b ? 1 : 0;
	}
	
	/**
	 * Sets the spot marks from the SQ flags.
	 */
	public void classifyFlags(ImageConfig b)
	{
		// Each entry whose value Grid.isRectangular rejects becomes a mark code: 2 empty, 4
		// negative, 3 poor quality, 0 none. They are tried in that order, so an empty spot is
		// never also marked negative. The position j is used as the spot index into flags.
		int [] order = spots.getSpotIndexes();
		
		int [] empty = new int[] {9};
		
		int [] neg = new int[] {10};
		
		int [] all = new int[] {2, 3, 4, 5, 6, 7, 12};
		
		
		for(int j = 0; j < order.length; j++)
		{
			if(!Grid.isRectangular(order[j]))
			{
				if(anyFlagSet(j, empty, b.isEmptyAnd()))
				{
					order[j] = 2;
				}
				else if(anyFlagSet(j, neg, b.isNegativeAnd()))
				{
					order[j] = 4;
				}
				else if(anyFlagSet(j, all, b.isPoorAnd()))
				{
					order[j] = 3;
				}
				else
				{
					order[j] = 0;
				}				
			}
		}
		
		spots.setSpotOrder(order);
	}
	
	
	/**
	 * Chooses between the all-channels and any-channel tests. Example: with two channels and
	 * indices {2, 3}, flag 2 set only on channel 0 passes the any test but fails the all test.
	 */
	private boolean anyFlagSet(int j, int [] indices, boolean all)
	{
		if(all)
		{
			return allFlagged(flags, indices, j);		
		}
		else
		{
			return anyFlagged(flags, indices, j);
		}
	}

	/**
	 * Is spot j flagged on any channel for any of the specified indices?
	 */
	
	private static boolean anyFlagged(int [][][] flags, int [] indices, int j)
	{
		boolean flagged = false;
		
		for(int i = 0; i < flags.length; i++)
		{
			for(int k : indices)
			{
				flagged = flagged || (flags[i][k][j] != 0);
			}
		}
		
		return flagged;
	}

	/**
	 * Each channel must have at least one of the indices set; k1 becomes 1 at the first nonzero
	 * flag and stays 1. With no channels the result is true.
	 */
	private static boolean allFlagged(int [][][] flags, int [] indices, int j)
	{
		boolean flagged = true;
		
		for(int i = 0; i < flags.length; i++)
		{
			int k1 = 0;
			
			for(int k : indices)
			{
				k1 = k1 == 0 && flags[i][k][j] == 0 ? 0 : 1;
			}
			flagged = flagged && k1 == 1;
		}
		
		return flagged;
	}
	

	/**
	 * Returns -1 when absent; a null entry in names throws NullPointerException.
	 */
	private static int indexOfName(String [] names, String name)
	{
		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equals(name))
			{
				return i;
			}
		}
		
		return -1;
	}

	public static boolean [][] computeControlFlags(String [] interestingLabels, 
			int [][] groups, String [] measureLabels, 
			float [][] measures, ObservableListModel ct)
	{
		int groupsIndex = indexOfName(interestingLabels, CONTROL_LABEL);
		
		int flagsIndex = indexOfName(interestingLabels, FAILED_CONTROL_LABEL);
		
		int measureIndex = indexOfName(measureLabels, "Signal Mean");
		
		if(groupsIndex < 0 || flagsIndex < 0 || measureIndex < 0)
		{
			return new boolean[0][0];
		}
		
		// Group values are 1-based, with 0 meaning no control group. 0 maps to ct.size(), a bucket
		// that groupFlags and summarizeGroups skip. Example: with three control types, 0 becomes 3
		// and 2 becomes 1.
		int [] grp = groups[groupsIndex];
		
		int [] grp1 = new int[grp.length];
		
		for(int i = 0; i < grp1.length; i++)
		{
			grp1[i] = grp[i] == 0 ? ct.size() : grp[i] - 1;
		}

		
		return summarizeGroups(groupFlags(grp1, measures[measureIndex], ct), grp1, ct);
	}

	/**
	 * Returns one row per control type: [too many below the lower limit, too many above the upper
	 * limit, group exceeds its CV limit]. f holds the per-spot rows from groupFlags.
	 */
	private static boolean [][] summarizeGroups(boolean [][] f, int [] grp, 
			ObservableListModel ct)
	{
		int sz = ct.size();
		
		int [] counts = new int[sz];
		
		int [] cnt1 = new int[sz];
		
		int [] cnt2 = new int[sz];
		
		boolean [] b = new boolean[sz];
		
		for(int i = 0; i < grp.length; i++)
		{
			if(grp[i] < sz)
			{
				counts[grp[i]]++;
				
				if(f[0][i])
				{
					cnt1[grp[i]]++;
				}
				
				if(f[1][i])
				{
					cnt2[grp[i]]++;
				}
				
				if(f[2][i])
				{
					b[grp[i]] = true;
				}
			}
		}
		
		boolean [][] results = new boolean[sz][3];
		
		for(int i = 0; i < sz; i++)
		{
			ControlType c = ct.getItemAt(i);
			
			// The alerts allow a percentage of the group to fail its limit. Example: 10 spots and
			// 20 % allowed need more than 2 failed spots.
			results[i][0] = cnt1[i] > counts[i] * c.getMinPercentage() / 100;
			
			results[i][1] = cnt2[i] > counts[i] * c.getMaxPercentage() / 100;
			
			results[i][2] = b[i];
		}
		
		return results;
	}

	public void updateFlagSummary(ImageConfig b)
	{
		// Resets flags 0 and 1 on every channel, then writes each spot's 1-based group into flag 0
		// and a failure code into flag 1, both judged on the channel's signal-mean data.
		String [] interestingLabels = getLabels();
		
		int [] groups = b.getConfigHandler().lookupAll(interestingLabels);
		
		for(int i = 0; i < getDepth(); i++)
		{
			for(int j = 0; j <= 1; j++)
			{
				Arrays.fill(flags[i][j], 0);
			}
			
			assignGroupFlags(flags[i][1], 
				flags[i][0], groups, data[i][signalMeanIndex], b);
		}
		
		// Sized from flags[0][0] on the first call only; later calls reuse the same array.
		if(anyFlagged == null)
		{
			anyFlagged = new boolean[flags[0][0].length];
		}
		
		Arrays.fill(anyFlagged, false);
		
		for(int i = 0; i < anyFlagged.length; i++)
		{
			for(int j = 0; j < getDepth(); j++)
			{
				if(flags[j][1][i] > 0)
				{
					anyFlagged[i] = true;
				}
			}
		}
		
	}
	
	/**
	 * Every grp value must lie between 0 and ct.size(); the value ct.size() marks spots with no
	 * group. A missing limit becomes an infinity, so it can never trip. Row 2 copies the
	 * group-wide outlier result onto each of its spots.
	 */
	private static boolean [][] groupFlags(int [] grp, 
			float [] intensity, ObservableListModel ct)
	{
		int sz = ct.size();
		
		int nonegrp = sz;
		
		double [] minVals = new double[sz];
		
		double [] maxVals = new double[sz];
		
		double [] maxCVs = new double[sz];
		
		for(int i = 0; i < sz; i++)
		{
			ControlType c = ct.getItemAt(i);
			
			minVals[i] = c.hasLowerLimit() ? c.getLowerLimit() : Double.NEGATIVE_INFINITY;
			
			maxVals[i] = c.hasUpperLimit() ? c.getUpperLimit() : Double.POSITIVE_INFINITY;
			
			maxCVs[i] = c.hasCvLimit() ? c.getCvLimit() : Double.POSITIVE_INFINITY;
		}
		
		boolean [] outliers = outlierFlags(grp, intensity, maxCVs);
		
			
		boolean [][] f = new boolean[3][intensity.length];
		
		for(int i = 0; i < intensity.length; i++)
		{
			if(grp[i] != nonegrp)
			{
				if(intensity[i] < minVals[grp[i]])
				{
					f[0][i] = true;
				}
				
				if(intensity[i] > maxVals[grp[i]])
				{
					f[1][i] = true;
				}
				
				f[2][i] = outliers[grp[i]];
			}
		}
		
		return f;
	}
	
	/**
	 * Codes in f are 1 below lower limit, 2 above upper limit, 3 group outlier and 0 none, checked
	 * in that order. Spots in the config's default group get 0 for both group and code.
	 */
	private static void assignGroupFlags(int [] f, int [] grouping, int [] grp, 
			float [] intensity, ImageConfig b)
	{
		
		boolean [][] fs = groupFlags(grp, intensity, 
				b.getSpotCategories());
		
		int nonegrp = b.getConfigHandler().defaultIndex;
		
		for(int i = 0; i < f.length; i++)
		{
			if(grp[i] == nonegrp)
			{
				f[i] = 0;
				
				grouping[i] = 0;
			}
			else
			{
				grouping[i] = grp[i] + 1;
				
				if(fs[0][i])
				{
					f[i] = 1;
				}	
				else if(fs[1][i])
				{
					f[i] = 2;
				}
				else if(fs[2][i])
				{
					f[i] = 3;
				}
				else
				{
					f[i] = 0;
				}
			}
		}
	}

	/**
	 * Arrays have sz + 1 slots, so the no-group bucket at sz has room. Its ratio is computed but
	 * never reported. A group is flagged when the square root of its summed squared deviations,
	 * divided by its mean, exceeds its CV limit. Example: intensities 10 and 30 give mean 20 and
	 * sum 200, so about 14.14 / 20 = 0.71, which is flagged under a limit of 0.5. Empty groups are
	 * skipped.
	 */
	private static boolean [] outlierFlags(int [] grp, float [] intensity,
			double [] maxCVs)
	{
		int sz = maxCVs.length;
		
		double [] sums = new double[sz + 1];
		
		double [] counts = new double[sz + 1];	
		
		for(int i = 0; i < grp.length; i++)
		{
			sums[grp[i]] += intensity[i];
			
			counts[grp[i]]++;
		}
		
		double [] means = new double[sz + 1];
		
		for(int i = 0; i < sz + 1; i++)
		{
			means[i] = sums[i] / counts[i];
		}
		
		double [] sigma = new double[sz + 1];
		
		for(int i = 0; i < grp.length; i++)
		{
			sigma[grp[i]] += (intensity[i] - means[grp[i]]) 
			* (intensity[i] - means[grp[i]]);
		}
		
		boolean [] f = new boolean[sz];
		
		for(int i = 0; i < sz; i++)
		{
			if(counts[i] > 0.0 && Math.sqrt(sigma[i]) / means[i] > maxCVs[i])
			{
				f[i] = true;
			}
			
		}
		
		return f;
	}
	
	/**
	 * Each spot's score is 1 minus its largest value over channels in the slot chosen by
	 * controlIndex. Example: 0.2 and 0.6 give 0.4. When no slot applies, the scores are left as
	 * before, which is all zeros on the first call.
	 */
	public void updateScores(ImageConfig b)
	{

		if(spotScores == null)
		{
			spotScores = new float[flags[0][0].length];
		}
		
		int ix = controlIndex(b);
		
		if(ix < 0)
		{
			return;
		}
		
		for(int i = 0; i < spotScores.length; i++)
		{
			spotScores[i] = 1.0f - getMeasurement(0, i, ix);
			
			for(int m = 1; m < getDepth(); m++)
			{
				spotScores[i] = Math.min(spotScores[i], 1.0f - getMeasurement(m, i, ix));
			}
		}
	}
		
	/**
	 * Slot 5 when weighting is on or when both background and signal flags are on. Slot 1 or 0 for
	 * background only, chosen by the whole-image test; slot 2 for signal only; -1 when neither is
	 * on.
	 */
	private static int controlIndex(ImageConfig b)
	{
		if(b.isConnectFlag())
		{
			return 5;
		}
		
		if(b.isBackgroundFlag())
		{
			if(!b.isSignalFlag())
			{
				return b.isWholeImageTest() ? 1 : 0;
			}
			else
			{
				return 5;
			}
		}
		else if(b.isSignalFlag())
		{
			return 2;
		}
		
		return -1;		
	}
	
	public float [] getSpotScores()
	{
		return spotScores;
	}
	
	public boolean [] getAnyFlagged()
	{
		return anyFlagged;
	}
	
	/**
	 * Returns channel 0's flag 0 row, the per-spot control-group numbers written by
	 * updateFlagSummary.
	 */
	public int [] getFirstFlags()
	{
		if(flags == null || flags[0] == null)
		{
			return null;
		}
		else
		{
			return flags[0][0];
		}
	}
	
}
