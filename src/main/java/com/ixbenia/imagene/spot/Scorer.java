/*
 * Contract for components that produce named float scores from a FlagContext.
 */
package com.ixbenia.imagene.spot;

public interface Scorer {
    public void prepare();
    public float[] computeScores(FlagContext context);
    public String[] getNames();
}
