/*
 * Marks entries at the tails of two groups with -1. It takes the 0/1 flags from a wrapped rule and
 * walks the context's sort order. It splits the positions into those flagged 1 and those flagged
 * 0. It then overwrites the leading and trailing fractions of each group that lie outside that
 * group's low..high range.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.core.CutoffException;
import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.ArrayUtils;

/**
 * Flags the entries of a selection that fall outside the configured cutoff ranges.
 */
public class CutoffFilter implements FlagRule {

    private FlagRule selectable;
    private float firstLow, firstHigh;
    private float secondLow, secondHigh;

    public CutoffFilter(float firstPerc, float secondPerc, float firstLow, float firstHigh, float secondLow, float secondHigh)
            throws CutoffException {
        this(new RingMask(firstPerc, secondPerc), firstLow, firstHigh, secondLow, secondHigh);
    }
    public CutoffFilter(FlagRule selectable, float firstLow, float firstHigh, float secondLow, float secondHigh)
            throws CutoffException {
        this.selectable = selectable;
        this.firstLow = firstLow;
        this.firstHigh = firstHigh;
        this.secondLow = secondLow;
        this.secondHigh = secondHigh;
        // Each range must satisfy 0 <= low < high <= 1; the fields are assigned before the check,
        // but a failing check throws, so no out-of-range instance is returned.
        if (this.firstLow < 0 || this.firstHigh <= this.firstLow ||
                this.firstHigh > 1 || this.secondLow < 0 ||
                this.secondHigh <= this.secondLow || this.secondHigh > 1)
            throw new CutoffException("Cutoff parameter out of bounds");
    }

    public int[] computeFlags(FlagContext context) {
        int[] flags = selectable.computeFlags(context);
        int[] indices = context.getSortOrder();
        // computed[k] is the wrapped rule's flag at the k-th position in sort order, so both
        // groups below stay in sort order; entries that are neither 0 nor 1 fall into neither
        // group and are never overwritten.
        int[] computed = ArrayUtils.gather(flags, indices);
        // split the context indices by computed value (1 or 0) and flag
        // the ones outside firstLow..firstHigh and secondLow..secondHigh
        int[] nonFlaggedIndices = ArrayUtils.gather(indices, ArrayOps.trueIndices(ArrayOps.equalIntScalar(computed,1)));
        int[] flaggedIndices = ArrayUtils.gather(indices, ArrayOps.trueIndices(ArrayOps.equalIntScalar(computed,0)));
        // Example: 10 positions with firstLow 0.1 and firstHigh 0.85 give tstart 1 and tstop
        // ceil(8.5) = 9, so group positions 0 and 9 become -1.
        int tstart = (int)Math.floor(nonFlaggedIndices.length*firstLow);
        int tstop = (int)Math.ceil(nonFlaggedIndices.length*firstHigh);
        for (int i=0; i<tstart; i++) flags[nonFlaggedIndices[i]] = -1;
        for (int i=tstop; i<nonFlaggedIndices.length; i++) flags[nonFlaggedIndices[i]] = -1;
        tstart = (int)Math.floor(flaggedIndices.length*secondLow);
        tstop = (int)Math.ceil(flaggedIndices.length*secondHigh);
        for (int i=0; i<tstart; i++) flags[flaggedIndices[i]] = -1;
        for (int i=tstop; i<flaggedIndices.length; i++) flags[flaggedIndices[i]] = -1;
        // The array obtained from the wrapped rule is changed in place and returned.
        return flags;
    }

    public boolean isEnabled() {
        return false;
    }
}
