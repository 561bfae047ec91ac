package com.ixbenia.math;

/**
 * Creates kernels for image convolutions.
 */

public class KernelFactory {


  public static final double SQRT2 = Math.sqrt(2);


  /**
   * Makes a square grid of data with a disk (circle) of ones that sum to 1 in the middle.
   *
   * returns a square image
   */

  public static ImageGrid makeDiskKernel(double r0) {

    // Grid side is at least 2*r0+2 so the disk fits with a margin; r0=2.5 gives n=7.
    int n = (int) Math.ceil(2 * r0 + 2);
    double[] g = new double[n*n];

    // Center is floored to a cell index; for even n it sits just left of and above the true
    // middle, e.g. n=6 gives center 2.
    double y0 = Math.floor((n - 1.0) / 2.0);
    double x0 = y0;

    double rsq = r0*r0;

    int area = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        if (((i - x0) * (i - x0) + (j - y0) * (j - y0)) < rsq) {
          g[j * n + i] = 1;
          area++;
        }
      }
    }

    // Dividing by the count of ones makes the kernel sum to 1; if r0 is so small that no cell is
    // inside, area is 0 and every cell becomes NaN.
    for (int k = 0; k < g.length; k++) g[k] /= area;
    return new ImageGrid(g, n, n);

  }


    /**
   * Makes a square grid of data that is positive inside radius r, with a negative region outside.
   *
   * returns a square image
   */

  public static ImageGrid makeEdgeKernel(double r) {

    // Side 2*r*sqrt(2) reaches the outer radius r*sqrt(2) of the negative band; r=3 gives n=9.
    int n = (int) Math.ceil(2 * r * SQRT2);
    double[] g = new double[n*n];

    double x0, y0;
    double rsq = r*r;
    double rsq2 = 2*r*r;
    // (n-1)/2 is integer division before widening, so for even n the center is a whole cell left
    // of and above the true middle.
    x0 = y0 = (n-1)/2;

    double posSum = 0;
    double negSum = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        double distSq = (i - x0) * (i - x0) + (j - y0) * (j - y0);
        if (distSq < rsq) {
          g[j * n + i] = 1;
          posSum += 1;
        } else if (distSq < rsq + 2 * r + 1) {
          double val = -2 * (Math.sqrt(distSq) - r) + 1;
          g[j * n + i] = val;
          if (val > 0) posSum += val;
          else negSum -= val;
          
        } else if (distSq < rsq2) {
          g[j * n + i] = -1;
          negSum += 1;
        } else {
          g[j * n + i] = 0;
        }
      }
    }

    // Positive and negative cells are scaled separately so the positives sum to 1 and the
    // negatives to -1, giving a kernel that sums to 0.
    for (int k = 0; k < g.length; k++) {
      if (g[k] > 0) g[k] /= posSum;
      else if (g[k] < 0) g[k] /= negSum;
    }
    return new ImageGrid(g, n, n);

  }


  /**
   * Creates a disk kernel with outer edges.
   */

  public static ImageGrid makeRingKernel(double r0, double rinner, double router) {
    // Grid side covers the full outer diameter; r0=3, rinner=1, router=2 gives n=12.
    int n = (int) Math.ceil(2 * (r0 + rinner + router));
    double x0 = (n-1)/2;
    double y0 = x0;

    return makeRingKernel(r0, x0, y0, rinner, router, n);
  }

  /**
   *
   *
   * @param r0 radius of center ring (1's below boundary)
   * @param x0 center x of ring
   * @param y0 center y of ring
   * @param rinner inner width in which transition occurs
   * @param router outer width of the band of -1's
   * @param n size of the grid
   */

  public static ImageGrid makeRingKernel(double r0, double x0, double y0, double rinner, double router, int n) {

    double[] g = new double[n*n];

    double rsq = r0*r0;
    double insq = (r0+rinner)*(r0+rinner);
    double outsq = (r0 + rinner + router)*(r0 + rinner + router);

    double posSum = 0;
    double negSum = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        double distSq = (i - x0) * (i - x0) + (j - y0) * (j - y0);
        if (distSq < rsq) {
          g[j * n + i] = 1;
          posSum += 1;
        } else if (distSq < insq) {
          // Drops from 1 at r0 to -1 at r0+rinner, crossing 0 at r0+rinner/2.
          double val = -2 * (Math.sqrt(distSq) - r0) / rinner + 1; // linear interpolate from 1 to -1
          g[j * n + i] = val;
          if (val > 0) posSum += val;
          else negSum -= val;
          
        } else if (distSq < outsq) {
          g[j * n + i] = -1;
          negSum += 1;
        } else {
          g[j * n + i] = 0;
        }
      }
    }

    // Unlike the other kernels, each sign is scaled to sum to n (positives n, negatives -n) rather
    // than to 1, so the kernel still sums to 0.
    for (int k = 0; k < g.length; k++) {
      if (g[k] > 0) g[k] *= n / posSum;
      else if (g[k] < 0) g[k] *= n / negSum;
    }
    return new ImageGrid(g, n, n);

  }


  /**
   *
   *
   * @param r0 radius of center ring (zeros lie inside this)
   * @param zero thickness of the band of 1's just inside of r0; everything further in is 0
   * @param x0 center x of ring
   * @param y0 center y of ring
   * @param rpos width outside r0 in which transition from 1 to -1 occurs
   * @param rneg outer width of the band of -1's
   * @param n size of the grid
   */

  public static ImageGrid makeRingKernel(double r0, double zero, double x0, double y0, double rpos, double rneg, int n) {

    double[] g = new double[n*n];

    // From here on "zero" holds the radius of the inner zero disk, not the band thickness; a
    // thickness above r0 clamps it to 0 so no inner hole is cut.
    zero = r0 - zero;
    if (zero < 0) zero = 0;

    double zerosq = zero*zero;
    double rsq = r0*r0;
    double posSQ = (r0+rpos)*(r0+rpos);
    double negSQ = (r0 + rpos + rneg)*(r0 + rpos + rneg);

    double posSum = 0;
    double negSum = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        double distSq = (i - x0) * (i - x0) + (j - y0) * (j - y0);
        if (distSq < zerosq) {
          g[j * n + i] = 0;
        } else if (distSq < rsq) {
          g[j * n + i] = 1;
          posSum += 1;
        } else if (distSq < posSQ) {
          double val = -2 * (Math.sqrt(distSq) - r0) / rpos + 1; // linear interpolate from 1 to -1
          g[j * n + i] = val;
          if (val > 0) posSum += val;
          else negSum -= val;

        } else if (distSq < negSQ) {
          g[j * n + i] = -1;
          negSum += 1;
        } else {
          g[j * n + i] = 0;
        }
      }
    }

    // Each sign is normalized to unit total, so the kernel sums to 0 provided both bands contain
    // cells.
    for (int k = 0; k < g.length; k++) {
      if (g[k] > 0) g[k] /= posSum;
      else if (g[k] < 0) g[k] /= negSum;
    }
    return new ImageGrid(g, n, n);

  }


  /**
   * Makes a square Mexican hat kernel (a negated Laplacian of Gaussian).
   */

  public static ImageGrid makeGaussianKernel(double sigma, int boxSize) {
    double[] kern = new double[boxSize*boxSize];

    // s is sigma^2/2, so the 2*s in the exponent equals sigma^2.
    double s = sigma*sigma/2;
    // Integer division: for even boxSize the center is off by half a cell.
    double x0 = (boxSize-1)/2;
    double y0 = x0;

    double gc = 1/(Math.PI*s*s);

    for (int i = 0; i < boxSize; i++) {
      for (int j = 0; j < boxSize; j++) {
        double distSq = (i - x0) * (i - x0) + (j - y0) * (j - y0);
        kern[j * boxSize + i] = gc * (1 - distSq / (2 * s)) * Math.exp(-distSq / (2 * s));
      }
    }

    return new ImageGrid(kern, boxSize, boxSize);
  }


  /**
   * Convolves an image with a supplied kernel.
   */

   public static ImageGrid convolve(ImageGrid image, ImageGrid kernel) {
    return convolve(image, kernel, null);
   }

   // only positions where the kernel lies entirely inside the image are written to imageOut

	public static ImageGrid convolve(ImageGrid image, ImageGrid kernel, ImageGrid imageOut) {
      if (imageOut == null) imageOut = new ImageGrid(image.width, image.height);

      int w0 = (kernel.width - 1)/2;
      int h0 = (kernel.height - 1)/2;
      // Last top-left offset at which the kernel still fits; if the kernel is larger than the
      // image the loops never run and imageOut is returned untouched.
      int maxX = image.width - kernel.width;
      int maxY = image.height - kernel.height;

      double[] a = image.data;
      double[] b = kernel.data;

      for (int j = 0; j <= maxY; j++) {
        for (int i = 0; i <= maxX; i++) {
          double sum = 0;
          // Rows are counted with kernel.width, so this assumes a square kernel.
          for (int y = 0; y < kernel.width; y++) {
            int aindex = ( (j+y)*image.width) + i;
            int bindexStart = y*kernel.width;
            int bindexEnd = bindexStart + kernel.width;
            int aindexLocal = aindex;
            for (int k = bindexStart; k < bindexEnd; k++) {
              sum += a[aindexLocal] * b[k];
              aindexLocal++;
            }
          }
          // The sum is written at the kernel center; a border of w0/h0 cells is never written and
          // keeps whatever imageOut held.
          imageOut.set(i + w0, j + h0, sum);
        }
      }

     return imageOut;

	}

}
