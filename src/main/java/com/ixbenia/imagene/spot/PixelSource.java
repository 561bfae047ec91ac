/*
 * Contract for a store of per-spot measurements: a three-index float array readable and writable
 * one value at a time, two-index accessors for statistics such as signal, background, median,
 * range and validity, plus names, labels and integer counts. A DataSession is attached through
 * setSource.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.imagene.DataSession;

public abstract interface PixelSource
{
  public abstract void setSource(DataSession source);

  public abstract void setValue(int i, int j, int k, float value);

  public abstract float getValue(int i, int j, int k);

  public abstract String[] getNames();

  public abstract float[][][] getData();

  public abstract int getDepth();

  public abstract float getSignalAt(int i, int j);

  public abstract float getBackgroundAt(int i, int j);

  public abstract float getMinAt(int i, int j);

  public abstract float getMaxAt(int i, int j);

  public abstract float getMeanAt(int i, int j);

  public abstract float getMedianAt(int i, int j);

  public abstract boolean isValidAt(int i, int j);

  public abstract float getRangeAt(int i, int j);

  public abstract int getIndexAt(int i, int j);

  public abstract float getWeightAt(int i, int j);

  public abstract float getOffsetAt(int i, int j);

  public abstract float getScaleAt(int i, int j);

  public abstract float getAlphaAt(int i, int j);

  public abstract String[] getLabels();

  public abstract int[][][] getCounts();
}
