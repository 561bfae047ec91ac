package com.dorvotia.lowess;

import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.stats.Statistics2;

import java.util.ArrayList;
import java.util.List;

/**
   We will create a Baseline based on the median of an incoming grid's background values.
   <p>
   <u>Note:</u> The median is computed for the subset of points offered. 
*/
public class MedianBaseline extends Baseline {

    /**
     * This hides Baseline.observations and is always null; the constructors read from their obs
     * parameter instead.
     */
    protected final Sheet observations = null;

    /** Internal property: median. */
    protected double median = Double.NaN;

    /** Constructor for median. Computes the median of all points right away. */
    public MedianBaseline(Sheet obs) {
        // The superclass throws if the sheet has no background.
        super(obs);

        final List<Double> results = new ArrayList<Double>();
        for (int i=0; i< obs.size(); i++) {
            results.add(new Double(obs.getAuxValue(i)));
        }
        median =  Statistics2.percentile(results, 0.5);
    }


    /** Constructor for median. Computes the median of the given indices right away.
        If indices is null, all points are used.
    */
    public MedianBaseline(Sheet obs, int[] indices) {
        super(obs);

        final List<Double> results = new ArrayList<Double>();
        if (indices != null) {
            for (int p=0; p< indices.length; p++) {
                // Repeated indices are counted once per occurrence in the median.
                results.add(new Double(obs.getAuxValue(indices[p])));
            }
        } else {
            // Since "indices" is null, it is implied that we do the entire Sheet.
            for (int i=0; i< obs.size(); i++) {
                results.add(new Double(obs.getAuxValue(i)));
            }
        }
        median =  Statistics2.percentile(results, 0.5);
    }


    /**
     * Every position gets the same median.
     */
    public double valueAt(int i) {
        // obs not used...
        return median;
    }
}
