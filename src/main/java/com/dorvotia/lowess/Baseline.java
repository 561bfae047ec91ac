package com.dorvotia.lowess;

import com.garlaTix.new_.grid.Sheet;

/**

   This class simply provides means for a client to query a Baseline object for its corresponding value at a supplied location.

   A subclass of Baseline can compute itself from a grid based on some algorithm/convention.

*/

public class Baseline  {

    /**
       The grid to be baseline-expanded.
    */
    protected final Sheet observations;


    public Baseline(Sheet obs) {

        // A sheet without background is rejected; a null sheet throws NullPointerException here.
        if (!obs.hasAuxValues()) {
            throw new IllegalArgumentException("No background.");
        }

        observations = obs;
    }


    public double valueAt(int i) {
        // By default, the baseline at a position is that position's own background.
        return observations.getAuxValue(i);
    }

   
}
