package com.dorvotia.lowess;

import com.garlaTix.new_.api.Filterable;
import com.garlaTix.new_.grid.Cursor2;

/**
   A logarithmic transformation is performed in-place on a target cursor.
   Along with the transformation, the values below threshold are counted.
*/
public class LogTransform {

    /** Checks whether the value is strictly positive. */
    public static boolean isPositive(double value) {
        return (value > 0d);
    }

    /** 
        Values that are zero or negative are not transformed; they are marked and counted as low.
        @return a ThresholdInfo object encapsulating the result of this thresholding event.
    */
    public static Filterable logTransform(Cursor2 target, double base) {
    
        if (target == null) {
            throw(new IllegalArgumentException("Null input") );
        }

        if (!isPositive(base)) {
            throw(new IllegalArgumentException("Illegal base for logarithm. " + base) );
        }

        // Values that are zero or negative are cleared to NaN and masked.
        int n = target.size();

        // Precomputes 1/ln(base), so each value costs one log and one multiply. With base 2 and x
        // = 8, this gives ln 8 / ln 2 = 3.
        double log_base_invers = 1 / Math.log(base);
        
        // Compute, saving stats
        int low = 0;
        for (int i=0; i< n; i++) {
            double x = target.getValue(i);
            // NaN fails this test and goes to the log branch, producing NaN.
            if (x <= 0) {
                target.clearValue(i);
                target.setFlagged(i, true);
                low++;
            } else {
                target.setValue(i, log_base_invers * java.lang.Math.log(x));
            }
        }

        // ... and return information!
        return new ThresholdInfo(n, low);
    }
}
