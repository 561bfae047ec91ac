/*
 * Holds two SmoothedSignal profiles, one built from x coordinates and one from y coordinates. Each
 * is made either from explicit kernels or from a gaussian of width dev. The getters expose each
 * profile's values and its index offset, and the total energy adds both profiles' sums of squares.
 */
package com.ixbenia.imagene.alignment;

import java.util.Arrays;

public class ProfilePair {
	private SmoothedSignal xProfile, yProfile;
    
    public ProfilePair(SmoothedSignal xProfile, SmoothedSignal yProfile) {
        this.xProfile      = xProfile;
        this.yProfile      = yProfile;
    }


	/**
	 * Null weights are replaced with ones inside SmoothedSignal.
	 */
	public ProfilePair(double[] xData, double[] yData, double[] xKernel, double[] yKernel) {
		xProfile = new SmoothedSignal(xData, null, xKernel);
		yProfile = new SmoothedSignal(yData, null, yKernel);
	}

	public ProfilePair(double[] xData, double[] yData, int dev) {
		this(xData, yData, null, dev);
	}
	
	/**
	 * The default weights are sized from xData, and the same weights array is shared by both
	 * profiles, so yData must be no longer than it.
	 */
	public ProfilePair(double[] xData, double[] yData, double[] weights, int dev) {
		if (weights == null) {
			weights = new double[xData.length];
			Arrays.fill(weights, 1);
		}
		
		xProfile = new SmoothedSignal(xData, weights, dev); 
		yProfile = new SmoothedSignal(yData, weights, dev);
	}
	
	public SmoothedSignal getXProfile() {
		return xProfile;
	}

	public SmoothedSignal getYProfile() {
		return yProfile;
	}
	
	public double[] getXData() {
		return xProfile.values;	
	}
	
	public double[] getYData() {
		return yProfile.values;
	}
	
	public int getXOffset() {
		return xProfile.offset;
	}
	
	public int getYOffset() {
		return yProfile.offset;
	}

	public double getTotalEnergy() {
		return xProfile.sumOfSquares() + yProfile.sumOfSquares();
	}
}
