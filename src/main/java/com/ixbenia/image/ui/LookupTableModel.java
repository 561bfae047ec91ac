package com.ixbenia.image.ui;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.util.SafeRounding;

import ij.io.FileInfo;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
   A 16-bit look-up table model with 8-bit output.
*/

public class LookupTableModel {

    /** The minimum value of the data range. */
    private int rangeMin;

    /** The maximum value of the data range. The LUT holds rangeMax + 1 entries. */
    private int rangeMax;

    /** The new minimum. LUT is all zeros from 0 to low. */
    private int low;

    /** The new maximum. */
    private int high;

    /** The midpoint -- the x-coordinate of the point controlling the warp. */
    private int mid;

    /**
       The vertical position (0.0 to 1.0) of the mid point, which controls
       how the points between low and high are warped.
     */
    private double gamma;

    /** The actual color lookup table. */
    private byte lut[];

    /** The ramp values from low to high, between 0.0 and 1.0. */
    private double ramp[];

    /** The registered listeners. */
    private Set listeners = new HashSet();

    /** Is this LUT inverted? */
    boolean inverted = false;


    /**
       Construct a new LUT. The default data range is 0 to 65535. The default
       output is 0 to 255. The default mapping is the identity mapping,
       low-to-low and high-to-high.
     */
    public LookupTableModel() {
        rangeMin = 0;
        rangeMax = 65535;
        low = 0;
        high = 65535;
        // mid is half the span and not offset by low, so it is the true centre only when low is 0.
        mid = (high - low) / 2;
        gamma = 0.5;
        updateLut();
    }


    /**
       Construct a new LUT. The default output is 0 to 255. The default
       mapping is the identity mapping, low-to-low and high-to-high.
       <p>
       @param min Min for low and rangeMin.
       @param max Max for high and rangeMax.
     */
    public LookupTableModel(int min, int max) {
        rangeMin = min;
        rangeMax = max;
        low = min;
        high = max;
        mid = low + (high - low) / 2;
        gamma = .5;
        updateLut();
    }

    /**
       Construct a new LUT. The default output is 0 to 255.
       @param new_min The initial low value.
       @param new_max The initial high value.
       @param min The minimum of the data range.
       @param max The maximum of the data range.
     */
    public LookupTableModel(int new_min, int new_max, int min, int max) {
        rangeMin = min;
        rangeMax = max;
        low = new_min;
        high = new_max;
        mid = low + (high - low) / 2;
        gamma = .5;
        updateLut();
    }




    /**
       Copy the range, low, high and mid values from another lookup
       table and rebuild the LUT.
    */

    public void copyFrom(LookupTableModel other) {
        // gamma and inverted are not copied; this table keeps its own values for both.
        rangeMin = other.rangeMin;
        rangeMax = other.rangeMax;
        low = other.low;
        high = other.high;
        mid = other.mid;
        updateLut();
    }



    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }


    public void removeAllListeners() {
        listeners.clear();
    }


    /**
       Change the minimum and maximum of the data range.

       May be used when a new LUT is needed for data of different ranges.
     */
    public void setBounds(int min, int max) {
        // Only the range changes; low and high are not clamped to the new bounds.
        rangeMax = max;
        rangeMin = min;
        updateLut();
    }


    /** Sets all the levels at once. If values are not in the range
        rangeMin, rangeMax, they are chopped down to match them. */
    public void setLevels(int low, int high, int mid, double gamma) {
        if (low < rangeMin)
            this.low = rangeMin;
        else
            this.low = low;

        if (high > rangeMax)
            this.high = rangeMax;
        else
            this.high = high;

        // mid is compared with the unclamped low and high arguments, so it may lie outside the
        // clamped this.low..this.high.
        if (mid < low)
            this.mid = low;
        else if (mid > high)
            this.mid = high;
        else
            this.mid = mid;

        // A gamma outside 0.0 to 1.0 falls back to the neutral 0.5.
        if (gamma >= 0.0 && gamma <= 1.0)
            this.gamma = gamma;
        else
            this.gamma = 0.5;

        // An empty or reversed window keeps the stored values but leaves the LUT and listeners
        // untouched.
        if (this.high < this.low)
            return;

        updateLut();
    }


    public double getGamma() {
        return gamma;
    }



    public void setMid(int mid) {

        // Only the field changes; the LUT is rebuilt by a later updateLut call.
        if (mid < low)
            this.mid = low;
        else if (mid > high)
            this.mid = high;
        else
            this.mid = mid;
    }

    public int getMid() {
        return mid;
    }



    public void setLow(int low) {
        if (low < rangeMin)
            this.low = rangeMin;
        else if (low > high)
            this.low = high;
        else
            this.low = low;
    }


    public int getLow() {
        return low;
    }



    public void setHigh(int high) {
        if (high > rangeMax)
            this.high = rangeMax;
        else if (high < rangeMin)
            this.high = rangeMin;
        else
            this.high = high;
    }

    public int getHigh() {
        return high;
    }


    public int getRangeMin() {
        return rangeMin;
    }


    public int getRangeMax() {
        return rangeMax;
    }


    /**
       This method returns the color lookup table associated with this
       LUT.
    */
    public byte[] getLut() {
        return lut;
    }


    /**
       Map the low-high range into the brightness-darkness range. If
       inverted is true, low-high will map to dark-light, otherwise
       it will map to light-dark.
    */
    public void setInverted(boolean inverted) {
        // Mirroring twice restores the values, so a repeated call with the same flag must not
        // mirror again.
        if (inverted == this.inverted) {
            return;
        } else {
            // The three values are mirrored within [rangeMin, rangeMax] before assignment; low and
            // high swap roles so low stays below high. With range 0..65535, low 1000 and high 5000
            // become low 60535 and high 64535.
            int new_high = rangeMax - low + rangeMin;
            int new_low = rangeMax - high + rangeMin;
            int new_mid = rangeMax - mid + rangeMin;
            low = new_low;
            high = new_high;
            mid = new_mid;
            this.inverted = inverted;
            updateLut();
        }
    }


    /** Build the lut from the ramp. */
    public void updateLut() {
        // The ramp has high - low + 1 entries, one per LUT index from low to high inclusive; if
        // high < low it would be negative-sized, which setLevels avoids by returning early.
        ramp = computeRamp(low, high, mid, gamma);

        // The table grows only; a smaller rangeMax keeps the longer array, and the white fill
        // below runs to lut.length, so entries past rangeMax stay valid but are all 0xff.
        if (lut == null || lut.length <= rangeMax) {
            lut = new byte[rangeMax + 1];
        }

        // From 0 to low, all values should be black.
        for (int i = 0; i < low; i++) {
            lut[i] = 0;
        }

        // From low to high, map the indexes to the brightness values.
        int lutIndex = low;
        int rampIndex = 0;
        while (lutIndex <= high) {
            // The ramp value in 0.0 to 1.0 is scaled to 0..255 and rounded; e.g. 0.5 * 255 = 127.5
            // rounds to 128 (0x80), stored as a signed byte.
            lut[lutIndex] =
                (byte) (0xff &
                          SafeRounding.roundDoubleToLong(ramp[rampIndex] * 255));
            lutIndex++;
            rampIndex++;
        }

        // From high to rangeMax, the values should all be white.
        for (int i = high + 1; i < lut.length; i++) {
            lut[i] = (byte) 0xff;
        }

        // Listeners are notified after the array is fully rebuilt, so they never see a half-filled
        // table.
        fireStateChanged();
    }



    protected void fireStateChanged() {
        Iterator e = listeners.iterator();
        ChangeEvent ce = new ChangeEvent(this);
        while (e.hasNext()) {
            ChangeListener cl = (ChangeListener) e.next();
            cl.stateChanged(ce);
        }
    }



    /**
       Constructs an array of lookup values between low and high.
       The values of mid and gamma are used to map the x-values onto
       the y-values.
       <p>
       The low value is mapped to an array index of zero, and the
       high value is mapped to an array index of high - low.
    */
    private double[] computeRamp(int low, int high, int mid, double gamma) {
        // The mid value is scaled on a range from 0.0 to 1.0, so that it
        // can be used to warp the linear ramp.
        double x = fraction(low, high, mid);
        return warpRamp(linearRamp(low, high), x, gamma);
    }



    /** Constructs a linear array of lookup values from 0.0 to 1.0.
        Low is mapped to the index 0, and high is mapped to the index
        high - low. */
    private double[] linearRamp(int zeroIndex, int oneIndex) {
        // With zeroIndex 10 and oneIndex 14 this gives 5 entries: 0.0, 0.25, 0.5, 0.75, 1.0.
        double[] ramp = new double[oneIndex - zeroIndex + 1];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (zeroIndex + i - (double) zeroIndex) /
                      (double) (oneIndex - zeroIndex);
        }
        return ramp;
    }



    /**
       Takes a ramp given the inclination of the ramp, as well as a
       specified mid point.
       @param inputRamp The ramp of values which have been "idealised"
       to lie along the 45 degree angle between (0,0) and (1,1), along
       with the values which lie along that line.
       @param x The fraction along the horizontal axis corresponding
       to the middle point of the ramp.
       @param y The fraction along the vertical axis corresponding to
       the middle point of the ramp.
    */
    private double[] warpRamp(double[] inputRamp, double x, double y) {
        double[] outputRamp = new double[inputRamp.length];
        // These track the two curves which are bundled together to form
        // the warped ramp.
        double[] curve1 = new double[inputRamp.length];
        double[] curve2 = new double[inputRamp.length];

        double[] mid = new double[2];
        double[] y_axis = new double[2];

        // Distance of the mid point from the unwarped diagonal.
        y_axis = normalizedVector(x - .5, y - .5, -.5, .5);
        // scale is twice the length of the projection of the mid point onto the anti-diagonal
        // (-.5, .5); it is 0 when the mid point lies on the diagonal, and the curves below then
        // reduce to the straight ramp.
        double scale = Math.sqrt(Math.pow(2 * y_axis[0], 2) +
                                 Math.pow(2 * y_axis[1], 2));

        // pos is true when the mid point lies above the anti-diagonal x + y = 1, which picks which
        // curve gets the larger weight.
        boolean pos = (y + x - 1) > 0 ? true : false;
        // on_right is true when the mid point lies above the diagonal y = x, which decides which
        // curve bends up and which bends down.
        boolean on_right = (y - x) > 0 ? true : false;

        // This projection onto the diagonal (1, 1) measures how far the mid point sits along it
        // from the centre (.5, .5); its length is clamped below to at most 1.0.
        double[] unit_mid = normalizedVector(x - .5, y - .5, 1, 1);

        double magnitude = Math.sqrt(Math.pow(unit_mid[0], 2) +
                                     Math.pow(unit_mid[1], 2));

        magnitude = Math.max(0.0, magnitude);
        magnitude = Math.min(1.0, magnitude);

        double weight1;
        double weight2;
        // The two weights always add up to 1.0, so the output stays a blend of the two curves.
        if (pos) {
            weight1 = .5 + magnitude;
            weight2 = .5 - magnitude;
        } else {
            weight1 = .5 - magnitude;
            weight2 = .5 + magnitude;
        }

        // Side 1
        if (on_right) {
            // Each exponent is used as-is and as its reciprocal, so the curves bend by
            // mirror-image amounts; scale equal to 1.0 would divide by zero.
            double power = 1.0 - scale;
            double inverse_power = 1.0 / (1.0 - scale);
            for (int i = 0; i < inputRamp.length; i++) {
                curve1[i] = 1.0 - Math.pow(1.0 - inputRamp[i], inverse_power);
                curve2[i] = Math.pow(inputRamp[i], power);
                outputRamp[i] = weight1 * curve1[i] +
                                weight2 * curve2[i];
            }
        }
        // Side 2
        else {
            double power = 1.0 - scale;
            double inverse_power = 1.0 / (1.0 - scale);

            for (int i = 0; i < inputRamp.length; i++) {
                curve1[i] = 1.0 - Math.pow(1.0 - inputRamp[i], power);
                curve2[i] = Math.pow(inputRamp[i], inverse_power);
                outputRamp[i] = weight1 * curve1[i] +
                             weight2 * curve2[i];
            }
        }
        return outputRamp;
    }



    /**
       Scales a 2-d axis by the dot product of a value vector and the
       axis, divided by the length of the axis.
       @param x_value The x-value of the value vector.
       @param y_value The y-value of the value vector.
       @param x_axis The x-value of the axis.
       @param y_axis The y-value of the axis.
    */
    private double[] normalizedVector(double x_value,
                                      double y_value,
                                      double x_axis, double y_axis) {
        double[] scaled_axis = new double[2];
        double scale = dot(x_value, y_value, x_axis, y_axis);
        double magnitude = Math.sqrt(dot(x_axis, y_axis, x_axis, y_axis));
        scale /= magnitude;
        scaled_axis[0] = x_axis * scale;
        scaled_axis[1] = y_axis * scale;
        return scaled_axis;
    }



    /** The dot product of two 2-d vectors. */
    private double dot(double x1, double y1, double x2, double y2) {
        return x1 * x2 + y1 * y2;
    }



    /** Returns the fractional distance of a value between two numbers.
        If the value is not between the low and high numbers, it is returned
        as the closer of the two, as a "fraction" between 0.0 and 1.0. */
    private double fraction(int low, int high, int value) {
        // When high equals low the denominator is zero and the result is NaN or an infinity; the
        // clamp below turns an infinity into 0.0 or 1.0 but leaves NaN untouched.
        double fraction =
            ((double) (value) - (double)low)
              / ((double) (high) - ((double) low));
        if (fraction < 0.0)
            fraction = 0.0;
        else if (fraction > 1.0)
            fraction = 1.0;
        return fraction;
    }

    // Guesses the levels of the image data.
    public void adjustToImage(BaseRasterWarp image) {
        // get the raw Data Buffer
        DataBuffer buffer = image.getRaster().getDataBuffer();

        // sum the pixel values
        double ave = 0;
        try {
            FileInfo fi = BaseRasterWarp.readFileInfo(image.getDirectory(), image.getFileName(), image.getChannelIndex(), null);
            // image type as per ijImage
            if (fi.fileType == FileInfo.GRAY16_UNSIGNED) {
                // Each short is widened with its sign, so samples above 32767 add negative amounts
                // to the sum.
                short dt[] = ((DataBufferUShort) buffer).getData();
                for (int i = 0; i < dt.length; i++) {
                    ave += (double) dt[i];
                }
            } else if (fi.fileType == FileInfo.GRAY8 || fi.fileType == FileInfo.COLOR8) {
                byte dt[] = ((DataBufferByte) buffer).getData();
                for (int i = 0; i < dt.length; i++) {
                    ave += (double) dt[i];
                }
            }

            // if the sum is positive most pixels are probably wanted
            // otherwise assume the mask range of the data type
            if (ave > 0) {
                high = (rangeMax - rangeMin) / 2;
            } else {
                high = rangeMax - (rangeMax / 10);
            }

            low = rangeMin;
            int range = high - low;

            // place the mid point a third of the range off center
            int new_mid = (range / 2)
                +  (ave > 0 ? -(range / 3) : (range / 3));
            System.out.println("new_mid = " + new_mid);
            double new_scaledy = .50 + (ave > 0 ? .4 : -.4);
            System.out.println("new_scaledy = " + new_scaledy);

            setLevels(low, high, new_mid, new_scaledy);
        } catch (IOException e) {
            // If the file info cannot be read, the current low and high are kept with a centred
            // mid point and neutral gamma.
            setLevels(low, high, low + (high - low) / 2, 0.5);
        }
    }
}
