/*
 * Compares two groups of values with a Wilcoxon rank-sum z and a pooled-variance t test. load must
 * run first: it drops NaNs, packs the non-empty groups to the front of values with their sizes in
 * validCounts, and sets testable. computeStatistic and tStatistic use only the first two packed
 * groups and return NaN when testable is false; the p-value methods wrap them. binIndices stands
 * apart and uses no instance state.
 */
package com.ixbenia.imagene.spot;

import VisualNumerics.math.Statistics;

import com.ixbenia.math.ArrayStats;

import java.util.Arrays;

	/**
	 * Runs the Wilcoxon rank sum test and the two-sample t test to compare
	 * two data distributions.
	 */

	public class TwoGroupTest { 

		/**
		 * Rows are packed non-empty groups; only the first validCounts[i] entries of row i hold
		 * data.
		 */
		private double[][] values = null;
		private float[][] floatValues = null;
		/**
		 * Raw per-group sizes given to the constructor, read by load and the NaN scans.
		 */
		private int[] counts = null;		
		private int[] validCounts = null; 
		/**
		 * Non-NaN gsValues packed at the front; only the first validTotal entries hold data.
		 */
		private double[] flatValues = null;

		private int totalCount = 0;
		private int validTotal = 0;

		private int groupCount = 0;		
		private int nonEmptyGroups = 0;
		private boolean testable;

		private boolean floatInput = false;

		private boolean tieCorrection;

		public TwoGroupTest(int[] counts, int totalCount, int groupCount, boolean floatInput,
				boolean tieCorrection) {

			this.counts = counts;
			this.totalCount = totalCount;
			this.groupCount = groupCount;

			this.floatInput = floatInput;
			this.tieCorrection = tieCorrection;

		}

		/**
		 * Scans the first counts[i] values of each of the groupCount rows; old and status are set
		 * but never read.
		 */
		public boolean hasNaN(double[][] vals) {

	    		boolean hasNaN = false;
	    		double old = Double.NaN;
	    		int status = 0;

	    		for(int i=0; i<groupCount; i++) {

		    		int j=0;
		    		status = 1;

		    		old = vals[i][0];
		    		while(j<counts[i]) {
		    			Double currentVal = new Double(vals[i][j]);
		    			if(currentVal.isNaN())
		    				hasNaN = true;
		    			j++;
		    		}

	    		}

	    		return hasNaN;

		}
		
		public boolean hasFloatNaN(float[][] vals) {

    		boolean hasNaN = false;
    		float old = Float.NaN;
    		int status = 0;

    		for(int i=0; i<groupCount; i++) {

	    		int j=0;
	    		status = 1;

	    		old = vals[i][0];
	    		while(j<counts[i]) {
	    			Float currentVal = new Float(vals[i][j]);
	    			if(currentVal.isNaN())
	    				hasNaN = true;
	    			j++;
	    		}

    		}

    		return hasNaN;

		}

		/**
		 * A group is constant when every valid value equals its first, e.g. groups
		 * {1,1},{2,3},{4,4} give one non-constant group, so this returns true.
		 */
		public boolean hasAtMostOneConstantGroup(double[][] vals) {

			int j=0;
			int constantCount = 0;
			double old = Double.NaN;
			int status = 0;

			for(int i=0; i<nonEmptyGroups; i++) {

				status = 1;

				old = vals[i][0];
				for(j=0; j<validCounts[i]; j++) {

					if (old != vals[i][j])
						status = 0;

				}
				if(status == 1)
					constantCount++;

			}

			if(nonEmptyGroups - constantCount <= 1)
				return true;

			return false;

		}

		/**
		 * Counts groups with more than one valid value, despite the variable name, and returns
		 * true when at most one such group exists.
		 */
		public boolean hasAtMostOneSingleGroup(double[][] vals) {

			int j=0;
			int constantCount = 0;
			double old = Double.NaN;
			int status = 0;
			int totalConstantCount = 0;

			for(int i=0; i<nonEmptyGroups; i++) {
				if(validCounts[i] > 1)
					totalConstantCount++;
			}

			if(totalConstantCount <= 1)
				return true;

			return false;

		}

		public void load(float[] gsValues, float[][] groups) {

				floatValues = groups;
				// Each row is sized totalCount so any group fits.
				values = new double[groupCount][totalCount];
			    flatValues = new double[totalCount];
			    validCounts = new int[groupCount];
			    
				validTotal = 0;

				for (int i = 0; i < totalCount; i++) {
					if(!(Float.isNaN(gsValues[i]))) {
						validTotal++;
						flatValues[validTotal-1] = gsValues[i];
					}
				}

				nonEmptyGroups = 0;
				for (int i = 0; i < groupCount; i++) {
					// Writes at the next packed slot, so an all-NaN group leaves its slot at zero
					// and the next group reuses it.
					validCounts[nonEmptyGroups] = 0;

					int j=0;
					try {
						while(j<counts[i]) {
							if (!(Float.isNaN(groups[i][j]))) {
								validCounts[nonEmptyGroups]++;
								values[nonEmptyGroups][validCounts[nonEmptyGroups]-1] = groups[i][j];
							}
							j++;
						}
					} catch (ArrayIndexOutOfBoundsException e ) { e.printStackTrace(); }
					  	  
					if (validCounts[nonEmptyGroups] != 0)
						nonEmptyGroups++;

				}

				// Float input is checked only for NaN in the raw groups; otherwise at least two
				// groups must have several values and at least two must be non-constant.
				if(floatInput)					
					testable = !hasFloatNaN(floatValues);
				else
					testable = !hasAtMostOneSingleGroup(values) && !hasAtMostOneConstantGroup(values);

		}

		//flat values input format must either be sorted or partitioned into blocks of the same groups
		//assume each entry in values and counts is valid
		public double computeStatistic() {

			double[] groupRankSums = new double[nonEmptyGroups];
			int[][] rankArray = new int[nonEmptyGroups][validTotal];
			double[] expectedGroupRankSums = new double[nonEmptyGroups];
			double zStatistic = 0;

	    	// Values are pooled in packed group order so each group occupies a contiguous position
	    	// range that maps back to its ranks.
	    	Object[] vals = new Object[validTotal];
	        RankIndex rankIndex = null;
	        int j = 0;
	        int offset = 0;

	    	if (testable) {

	        	for(int i=0; i<nonEmptyGroups; i++) {
	        		for(j=0; j<validCounts[i]; j++) {
	        			vals[j+offset] = new Double(values[i][j]);
	        		}
	        		offset += validCounts[i];
	        	}

	    		rankIndex = new RankIndex(vals, vals.length, tieCorrection);		
				int k = 0;

				for(int i=0; i<nonEmptyGroups; i++) {

					rankArray[i] = rankIndex.getRankRange(k, k + validCounts[i]-1);

					k += validCounts[i];

				}

				for(int i=0; i<nonEmptyGroups; i++)
					groupRankSums[i] = 0;

				for(int i=0; i<nonEmptyGroups; i++)
					for(j=0; j<validCounts[i]; j++) {
						groupRankSums[i] += rankArray[i][j];
					}

				for(int i=0; i<nonEmptyGroups; i++)
					expectedGroupRankSums[i] = validCounts[i]*(vals.length+1)/2.;

				double n1 = (double)validCounts[0];
				double n2 = (double)validCounts[1];
				// sqrt(n1·n2·(N+1)/12); e.g. n1=3, n2=4, N=7 gives sqrt(8) ≈ 2.83.
				double sigma0 = Math.sqrt(n1)*Math.sqrt(n2)*Math.sqrt(vals.length+1)/Math.sqrt(12);

				// rank sum z statistic with continuity correction
				zStatistic = (Math.abs( groupRankSums[0] - expectedGroupRankSums[0]
													 - 0.5*Math.signum(groupRankSums[0] - expectedGroupRankSums[0]))
										)/sigma0;

				return zStatistic;

	    	} else
				return Double.NaN;

		}

		//two tailed p value test
		public double normalPValue() {

			double z = computeStatistic();

			// computeStatistic returns |z|, so doubling the upper tail gives the two-sided
			// p-value.
			if(testable)
				return 2.*(1 - Statistics.normalCdf(z));
			else
				return Double.NaN;

		}

		public double tStatistic() {

			double[] means = new double[nonEmptyGroups];
			double[] ss = new double[nonEmptyGroups];
			int j = 0;
			double tStatistic = 0;

	    	if (testable) {

	        	for(int i=0; i<nonEmptyGroups; i++) {
	        		means[i] = 0;
	        		ss[i] = 0;
	        	}

	    		for(int i=0; i<nonEmptyGroups; i++) {
	    			double[] columns = new double[validCounts[i]];
	    			System.arraycopy(values[i], 0, columns, 0, validCounts[i]);
	    			means[i] = ArrayStats.mean(columns);
	    			for(j=0; j<validCounts[i]; j++) { 
	    				ss[i] += (values[i][j]-means[i])*(values[i][j]-means[i]);
	    			}
	    		}

				// Pooled variance divides the summed squared deviations by n1+n2−2.
				double poolVar = (ss[0] + ss[1])/(validCounts[0] - 1 + (validCounts[1] - 1 ));
				double denom = Math.sqrt(poolVar/validCounts[0] + poolVar/validCounts[1]);

				tStatistic = Math.abs((means[0] - means[1]))/denom;

				return tStatistic;

	    	} else
				return Double.NaN;

		}

		//two tailed p value test
		//works for independent samples only
		public double tPValue() {

			double t = tStatistic();

			if(testable)
				return 2.*(1 - Statistics.tCdf(t, validCounts[0]-1. + validCounts[1]-1.));
			else
				return Double.NaN;

		}
		
		/**
		 * Bins indices for the query array based on the 
		 * source array.
		 * 
		 * @param sourceArray the source array
		 * @param queryArray the query array
		 * @param indices the indices array storing the results. 
		 * Must have the same length as the queryArray
		 * @param sourceSize the size of the sourceArray (e.g. the validTotal)
		 * @param querySize the size of the queryArray (e.g. count).
		 */
	    public void binIndices(double[] sourceArray, double[] queryArray, 
	    				int[] indices, int sourceSize, int querySize) {
	    	
	    	  // Sorts a copy, so sourceArray keeps its order.
	    	  double tempSource[] = new double[sourceSize];   	  
	    	  System.arraycopy(sourceArray, 0, tempSource, 0, sourceSize);
	    	  Arrays.sort(tempSource);

	    	  for (int i = 0; i < querySize; i++) {
        	    for (int j = 0; j < sourceSize; j++) {
        	      // indices[i] becomes the first sorted position whose value exceeds the query by
        	      // more than 1e-15, e.g. sorted {1,2,3} with query 2 gives 2; if none exceeds it,
        	      // indices[i] keeps its prior value.
        	      if (queryArray[i] < tempSource[j] - 1.0e-15) {
        	        indices[i] = j;
        	        // Setting j to sourceSize ends the inner loop after the first hit.
        	        j = sourceSize;
        	      }
        	    }
	    	  }
	    }


}
