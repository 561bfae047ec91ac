package com.dorvotia.lowess;

import com.garlaTix.new_.api.Filterable;
import com.garlaTix.new_.api.Sized;

/**
   This class models the result of background thresholding...
*/
public class ThresholdInfo implements Filterable, Sized {

    /**
     * When built by LogTransform, low never exceeds total; the setters do not check this.
     */
    int total = 0;

    int low = 0;

    /**
       @param total the total number of points that have been examined
       @param low the number of points that have been thresholded
    */
    public ThresholdInfo(int total, int low) {
        this.total = total;
        this.low = low;
    }

    /**
     * Leaves both counts at zero.
     */
    public ThresholdInfo() { 
    }

    public void setTotal(int count) {
        total = count;
    }

    public int getTotal() {
        return total;
    }

    public void setLow(int count) {
        low = count;
    }

    public int getLow() {
        return low;
    }


    // Sized implementation

    /** Note that this only relates to the count of below-threshold values. The actual information has
        to be stored elsewhere! */
    public int size() {
        return low;
    }


    /** Filterable implementation. Results in an exception so it's not inherently safe to treat values as Filterable. */
    public boolean isEnabled() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /** equals overrides. 
        @return boolean 'true' if equal. Otherwise, 'false'.
    */
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof ThresholdInfo)) {
            return false;
        } else {
            // Compare elements
            ThresholdInfo other_info = (ThresholdInfo) other;
            if (getTotal() != other_info.getTotal()) {
                return false;
            } else if (getLow() != other_info.getLow()) {
                return false;
            } else {
                return true;
            }
        }
    }


    public int hashCode() {
        return 31 * getTotal() + getLow();
    }


    public String toString() {
        return "ThresholdInfo  total=" + total + " low=" + low;
    }

}
