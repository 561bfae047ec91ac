/*
 * Keeps two sliders, brightness and contrast, in step with a list of LookupTableModel channels and
 * with the owner's remap settings, converting in both directions. Moving a slider runs
 * applyChannelSettings, which turns the two slider fractions into a window and a center and writes
 * them to every channel and to the owner. A change in the first channel or in the owner's reverse
 * color model runs refreshSliders, which works the slider positions back out of the first channel.
 * Setting a slider or a channel fires listeners, so the shared updating flag stops each path from
 * re-entering the other. channels always has a first element: a dummy built from the owner's
 * stored bounds until setChannels replaces it.
 */
package com.ixbenia.image.ui;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.UiSettings;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/** This panel shows brightness and contrast controls. */
public class BrightnessContrastPanel extends JPanel
{

  /** The channels. */
  private LookupTableModel[] channels;

  /** True if an update is in progress. */
  private boolean updating = false;
  /**
   * Read in the constructor to seed the dummy channel, and given the remap bounds, center and
   * center height each time refreshSliders or applyChannelSettings finishes.
   */
  private UiSettings owner;

  /** This method is invoked when the min/max changes in a channel. */
  ChangeListener changeListener = new ChangeListener()
  {
    // Registered on the owner's reverse color model and on the current first channel, so any of
    // their changes moves the sliders.
    public void stateChanged(ChangeEvent e)
    {
      BrightnessContrastPanel.this.refreshSliders();
    }
  };

  private static double LN_2 = Math.log(2.0);

  public BrightnessContrastPanel(UiSettings owner, ButtonModel reverseButtonModel)
  {
    this.owner = owner;

    // Create a dummy channel.  We need this object so that the appropriate
    // set and get methods will work for the sliders.
    LookupTableModel dummyChannel = new LookupTableModel(0, 0xffff);
    // Seeds the dummy with the owner's stored remap values, so the first refreshSliders shows the
    // saved settings.
    dummyChannel.setLevels(owner.getRemapLowerBound(), owner.getRemapUpperBound(), owner.getRemapCenter(), owner.getRemapCenterY());
    this.channels = new LookupTableModel[]{dummyChannel};

    // Must come before refreshSliders, which reads and sets the sliders created here.
    initComponents();

    owner.getReverseColorModel().addChangeListener(changeListener);
    // The checkbox uses the given model, so its checked state is whatever that shared model holds.
    reverseCheckBox.setModel(reverseButtonModel);

    // Initialize the sliders:
    refreshSliders();
  } // ctor

  public void setChannels(LookupTableModel[] channels)
  {
    // Detaches from the old first channel so it can no longer drive the sliders after replacement.
    this.channels[0].removeChangeListener(changeListener);

    // Copy channels to our internal list so we can ignore any changes
    // in the array passed in:
    this.channels = new LookupTableModel[channels.length];
    // The array must not be empty, or reading channels[0] below throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < channels.length; i++)
    {
      this.channels[i] = channels[i];
    }

    // Only the first channel is listened to; the rest receive their levels through
    // applyChannelSettings.
    this.channels[0].addChangeListener(changeListener);

    refreshSliders();
  } // setChannels()

  /** Sets the specified slider to the given fraction of its range. */
  private static void setSliderFraction(JSlider slider, double fraction)
  {
    int min = slider.getMinimum();
    // With a 0..500 slider, a fraction of 0.3 gives round(0 + 0.3 * 500) = 150; JSlider keeps
    // out-of-range values within its bounds.
    int value = (int) Math.round(min + fraction * (slider.getMaximum() - min));
    slider.setValue(value);
  } // setSliderFraction()

  /** Copies each image of the set into a new statistics channel. */
  public void setChannelData(ImageSet imageSet)
  {
    int n = imageSet.size();
    LookupTableModel[] channels = new LookupTableModel[n];

    for (int i = 0; i < n; i++)
    {
      BaseRasterWarp channel = imageSet.getImage(i);
      channels[i] = channel.getStatistics();
      // Each statistics model is fitted to its image before its lookup table is rebuilt from those
      // settings.
      channels[i].adjustToImage(channel);
      channels[i].updateLut();
    }

  } // setChannelData()

  /** Update the sliders based on the information in the current channel. */
  private void refreshSliders()
  {
    // Setting a slider below fires its listener, which would call applyChannelSettings; the flag
    // makes that call, and any nested refresh, return at once.
    if (updating)
      return;

    try
    {
      updating = true;

      LookupTableModel channel = channels[0];

      double mindata = channel.getRangeMin();
      double maxdata = channel.getRangeMax();

      // The lower window edge is always the data minimum; only the upper edge and the center vary.
      double windowMin = mindata;
      double windowMax = channel.getHigh();

      // Map the ramp's center height (at least 0.5) onto the contrast slider range.
      double contrast = Math.max(0.5, channel.getGamma());
      // Maps a center height of 0.5..1 onto 0..1, e.g. 0.75 gives 0.5; heights below 0.5 clamp to
      // 0.
      double brightnessRange = 2.0 * (contrast - 0.5);
      // At 0 the center is the window midpoint, at 1 it is windowMin; 0.5 puts it halfway between.
      double center = brightnessRange * (windowMin - windowMax) / 2.0 + (windowMax + windowMin) / 2.0;

      // A log scale: with data 0..65536 and high 256, brightness = 1 - 8/16 = 0.5, so the slider
      // goes to 250.
      double brightness = 1.0 - log2(windowMax - mindata) / log2(maxdata - mindata);
      setBrightness(brightness);
      setContrast(brightnessRange);

      // Writes the values derived from the channel back to the owner, so its stored settings track
      // the channel.
      if (owner != null)
      {
        owner.setRemapUpperBound((int) Math.round(windowMax));
        owner.setRemapLowerBound((int) Math.round(windowMin));
        owner.setRemapCenter((int) Math.round(center));
        owner.setRemapCenterY(contrast);
      }
    }
    finally
    {
      updating = false;
    }
  } // refreshSliders()

  /** Update the channels based on the information represented in the
   *  sliders.
   */
  private void applyChannelSettings()
  {
    // setLevels on the first channel fires changeListener; the flag turns that refreshSliders call
    // into a no-op so it cannot move the sliders during a drag.
    if (updating)
      return;

    try
    {
      updating = true;

      double brightness = getBrightness();
      double contrast = getContrast();

      double maxFrac = channels[0].getRangeMax();
      double min = channels[0].getRangeMin();
      double windowMin = min;
      // Inverse of the log mapping in refreshSliders: with range 0..65536 and brightness 0.5,
      // windowMax = 65536^0.5 = 256; brightness 0 gives the full range, 1 gives min + 1.
      double windowMax = min + Math.pow(maxFrac - min, 1.0 - brightness);
      // Inverse of the height mapping in refreshSliders: a contrast of 0.5 gives 0.75.
      double brightnessRange = 0.5 + contrast / 2.0;
      double center = contrast * (windowMin - windowMax) / 2.0 + (windowMax + windowMin) / 2.0;

      // Every channel gets the same levels, computed from the first channel's range.
      for (int i = 0; i < channels.length; i++)
      {
        channels[i].setLevels((int) Math.round(windowMin), (int) Math.round(windowMax), (int) Math.round(center), brightnessRange);
      }

      if (owner != null)
      {
        owner.setRemapUpperBound((int) Math.round(windowMax));
        owner.setRemapLowerBound((int) Math.round(windowMin));
        owner.setRemapCenter((int) Math.round(center));
        owner.setRemapCenterY(brightnessRange);
      }
    }
    finally
    {
      updating = false;
    }
  } // applyChannelSettings()

  private static double log2(double value)
  {
    return Math.log(value) / LN_2;
  } // log2()

  /** Returns the slider's value relative to its range, as a double. */
  private static double getSliderFraction(JSlider slider)
  {
    double min = slider.getMinimum();
    // A value of 250 on a 0..500 slider gives 0.5.
    return (slider.getValue() - min) / (slider.getMaximum() - min);
  } // getSliderFraction()

  private double getBrightness()
  {
    return getSliderFraction(brightnessSlider);
  }

  private void setBrightness(double value)
  {
    setSliderFraction(brightnessSlider, value);
  }

  private double getContrast()
  {
    return getSliderFraction(contrastSlider);
  }

  private void setContrast(double value)
  {
    setSliderFraction(contrastSlider, value);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() // GEN-BEGIN:initComponents
  {
    brightnessSlider = new JSlider();
    contrastSlider = new JSlider();
    brightnessLabel = new JLabel();
    contrastLabel = new JLabel();
    reverseCheckBox = new JCheckBox();

    setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
    // Both sliders run 0..500 with 250 as the midpoint, which is a fraction of 0.5.
    brightnessSlider.setMaximum(500);
    brightnessSlider.setValue(250);
    // The listener is added after the initial setValue, so building the form never calls
    // applyChannelSettings.
    brightnessSlider.addChangeListener(new javax.swing.event.ChangeListener()
    {
      public void stateChanged(javax.swing.event.ChangeEvent evt)
      {
        onBrightnessChanged(evt);
      }
    });

    contrastSlider.setMaximum(500);
    contrastSlider.setValue(250);
    contrastSlider.addChangeListener(new javax.swing.event.ChangeListener()
    {
      public void stateChanged(javax.swing.event.ChangeEvent evt)
      {
        onContrastChanged(evt);
      }
    });

    brightnessLabel.setText("Brightness");
    contrastLabel.setText("Contrast");
    reverseCheckBox.setText("Reverse Display Colors");
    reverseCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    reverseCheckBox.setMargin(new Insets(0, 0, 0, 0));

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(brightnessLabel)
            .add(contrastLabel))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
            .add(contrastSlider, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
            .add(GroupLayout.LEADING, brightnessSlider, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)))
            .add(reverseCheckBox))
            .addContainerGap())
            );
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(brightnessLabel)
            .add(brightnessSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(contrastLabel)
            .add(contrastSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(reverseCheckBox))
            );
  }// </editor-fold>//GEN-END:initComponents

  private void onContrastChanged(ChangeEvent evt)//GEN-FIRST:event_onContrastChecked
  {//GEN-HEADEREND:event_onContrastChecked
    // Either slider recomputes the window from both slider positions together.
    applyChannelSettings();
  }//GEN-LAST:event_onContrastChecked

  private void onBrightnessChanged(ChangeEvent evt)//GEN-FIRST:event_onBrightnessChecked
  {//GEN-HEADEREND:event_onBrightnessChecked
    applyChannelSettings();
  }//GEN-LAST:event_onBrightnessChecked

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JSlider brightnessSlider;
  private JSlider contrastSlider;
  private JLabel brightnessLabel;
  private JLabel contrastLabel;
  private JCheckBox reverseCheckBox;

  public void noOp()
  {
  }
  // End of variables declaration//GEN-END:variables
} // class BrightnessContrastPanel
