/*
 * Builds a per-pixel mask for one spot: a disk of the spot's size is signal, a ring beyond a gap
 * is background, and everything else is excluded.
 */
package com.ixbenia.imagene.spot;

import java.awt.Rectangle;

public class RingMask
  implements FlagRule
{
  double innerRadius;
  double outerRadius;

  public RingMask(double innerRadius, double outerRadius)
  {
    this.innerRadius = innerRadius;
    this.outerRadius = outerRadius;
  }

  public int[] computeFlags(FlagContext fc)
  {
    Rectangle bounds = fc.getBounds();
    // One entry per pixel of the bounding box, row by row, with coordinates relative to its
    // top-left corner.
    int[] mask = new int[bounds.width * bounds.height];

    double cx = fc.getLocation().getX() - bounds.x;
    double cy = fc.getLocation().getY() - bounds.y;
    double r = fc.getLocation().getSize();
    // Background starts innerRadius beyond the spot radius and extends outerRadius further; e.g.
    // r=5, inner=2, outer=3 gives signal below 5 and background from 7 up to 10.
    double olerr2 = r + this.innerRadius; double olerr = olerr2 + this.outerRadius;

    // Squared radii let the loop compare squared distances without taking square roots.
    double sqinnerr = r * r;
    double sqoutlerr2 = olerr2 * olerr2;
    double sqoutlerr = olerr * olerr;

    int idx = 0;

    boolean hasSignal = false;
    boolean hasBack = false;

    for (int y = 0; y < bounds.height; y++) {
      for (int x = 0; x < bounds.width; x++) {
        double sqd = (x - cx) * (x - cx) + (y - cy) * (y - cy);

        boolean inner = sqd < sqinnerr;
        boolean outLer2 = sqd >= sqoutlerr2;
        boolean outLer = sqd < sqoutlerr;
        // Codes: 0 background, 1 signal, -1 for the gap and for pixels beyond the ring.
        if (outLer2 && outLer) {
          mask[idx] = 0;
          hasBack = true;
        } else if (inner) {
          mask[idx] = 1;
          hasSignal = true;
        } else { mask[idx]=-1; }
        // Pixels the context contains get -2, overriding the earlier code, though they still
        // counted toward hasSignal or hasBack.
        if (fc.contains(x, y)) {
          mask[idx] = -2;
        }
        idx++;
      }
    }
    // A mask lacking either signal or background pixels is rejected instead of returned.
    if (!hasSignal) {
      throw new IllegalArgumentException("Spot " + fc.getLocation().describe() + " has no signal pixels.  Probably out of place or too close to a neighbor");
    }
    if (!hasBack) {
      throw new IllegalArgumentException("Spot " + fc.getLocation().describe() + " has no background pixels.  Probably out of place or background buffer is too large");
    }

    return mask;
  }

  public boolean isAdaptive() {
    return false;
  }

  public boolean isEnabled() {
    return true;
  }
}
