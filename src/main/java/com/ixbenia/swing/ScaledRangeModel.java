/*
 * Adapts a BoundedValue to Swing's BoundedRangeModel by mapping each double value to an int slider
 * position, position = value * scale + offset. At construction it registers a listener on the
 * BoundedValue and forwards each change to its own listeners, so a slider follows edits made
 * elsewhere. setValue also goes through the BoundedValue, whose change event comes back the same
 * way. The extent is always zero and the limits come from the BoundedValue. Each range setter,
 * meaning setMaximum, setMinimum, setExtent and setRangeProperties, throws
 * UnsupportedOperationException.
 */
package com.ixbenia.swing;

import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wrapper for a BoundedValue, allowing its value to be displayed using a JSlider.
 *
 * This model will only report integer values.
 */

public class ScaledRangeModel
  implements BoundedRangeModel
{
    private BoundedValue model;
    private boolean valueIsAdjusting;
    private double scale, offset;
    private HashSet listeners = new HashSet();
    private ChangeListener modelListener =
      new ChangeListener()
      {
          private boolean initialFlag = true;

          // this method calls fireStateChanged ensuring that
          // a change in the underlying value of the BoundedValue
          // is reflected in the slider.
          public void stateChanged(ChangeEvent event)
          {
              // Fired with this model as source, so slider listeners see the range model rather
              // than the BoundedValue.
              fireStateChanged();
          }
      };

    public ScaledRangeModel(BoundedValue model, double scale, double offset)
    {
        this.model = model;
        this.scale = scale;
        this.offset = offset;
        this.model.addChangeListener(modelListener);
    }

    public ScaledRangeModel(BoundedValue model, double scale)
    {
        this(model, scale, 0.);
    }

    public ScaledRangeModel(BoundedValue model)
    {
        this(model, 1., 0);
    }

    private int scaleValue(double value)
    {
        // The int cast truncates toward zero: with scale 10 and offset 0, 0.37 gives 3 and -0.37
        // gives -3. Infinite limits become Integer.MAX_VALUE or Integer.MIN_VALUE.
        return (int)(value * scale + offset);
    }

    private double unscaleValue(int value)
    {
        // Inverse of scaleValue for the int given, so position 3 with scale 10 and offset 0 gives
        // 0.3.
        return (value - offset) / scale;
    }

    public void setValue(int newValue)
    {
        // If the unscaled value lies outside the BoundedValue's limits, this throws
        // IllegalArgumentException from there. Otherwise the BoundedValue's event reaches
        // modelListener, which notifies this model's listeners.
        model.setValue(unscaleValue(newValue));
    }

    public int getValue()
    {
        return scaleValue(model.getValue());
    }

    public int getExtent()
    {
        return 0;
    }

    public int getMaximum()
    {
        // A negative scale reverses the order, so the lower limit gives the larger position. With
        // limits [0, 5], scale -2 and offset 0, the maximum is 0 and the minimum is -10.
        if(scale > 0.) return scaleValue(model.getMax());
        else return scaleValue(model.getMin());
    }

    public int getMinimum()
    {
        if(scale > 0.) return scaleValue(model.getMin());
        else return scaleValue(model.getMax());
    }

    public boolean getValueIsAdjusting()
    {
        return valueIsAdjusting;
    }

    public void setValueIsAdjusting(boolean valueIsAdjusting)
    {
        this.valueIsAdjusting = valueIsAdjusting;
        // Listeners are notified even when the flag did not change.
        fireStateChanged();
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    private void fireStateChanged()
    {
        ChangeEvent evt = new ChangeEvent(this);
        for(Iterator it = listeners.iterator(); it.hasNext();)
        {
            ChangeListener listener = (ChangeListener)(it.next());
            listener.stateChanged(evt);
        }
    }

    public void setMaximum(int maximum)
    {
        throw new UnsupportedOperationException();
    }

    public void setMinimum(int minimum)
    {
        throw new UnsupportedOperationException();
    }

    public void setRangeProperties(int newValue,
                                   int newExtent,
                                   int newMinimum,
                                   int newMaximum,
                                   boolean adjusting)
    {
        throw new UnsupportedOperationException();
    }

    public void setExtent(int newExtent)
    {
        throw new UnsupportedOperationException();
    }
}
