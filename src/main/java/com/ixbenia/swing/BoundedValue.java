/*
 * Holds a double between inclusive limits, unbounded by default, and tells each registered
 * ChangeListener whenever setValue actually changes it. Listeners are kept in a HashSet, so adding
 * one twice registers it once and the order of notification is unspecified.
 */
package com.ixbenia.swing;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Numeric value that is bounded between two limits.
 */

public class BoundedValue
{
    private double value, min, max;
    private Set changeListeners = new HashSet();

    public BoundedValue()
    {
        this(0., Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public BoundedValue(double value)
    {
        this(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * The given value is not checked against min and max here, unlike in setValue.
     */
    public BoundedValue(double value, double min, double max)
    {
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public void addChangeListener(ChangeListener cl)
    {
        changeListeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl)
    {
        changeListeners.remove(cl);
    }

    public void clearChangeListeners()
    {
        changeListeners.clear();
    }

    public double getValue()
    {
        // values very close to zero are reported as zero
        if(Math.abs(value) < 1.0e-20) return 0.;
        else return value;
    }

    public double getMax()
    {
        return max;
    }

    public double getMin()
    {
        return min;
    }

    public void setValue(double value)
    {
        // Both limits are inclusive. With [0, 10], 0 and 10 are accepted, while 10.5 throws before
        // the value or any listener is touched.
        if(value < min || value > max) throw new IllegalArgumentException("must lie within [" + min + " , " + max +
                                                                          "]");
        // Setting the current value again fires no event. The test uses the raw field, not the
        // near-zero rounding of getValue.
        if(this.value != value)
        {
            this.value = value;
            ChangeEvent event = new ChangeEvent(this);

            for(Iterator it = changeListeners.iterator(); it.hasNext();)
            {
                ChangeListener ev = (ChangeListener) it.next();
                ev.stateChanged(event);
            }
        }
    }
}
