/*
 * Fits polynomials by least squares and removes local polynomial trends from sampled series.
 * polyFit builds the normal equations, solves them with solveLinear and stores r² in the static
 * rSquared that printEquation prints. interpolate subtracts a tricube-weighted local fit
 * (localFit, tricubeWeights, evaluatePolynomial) from each permitted point. Up to 1000 points, it
 * slides a window along every point; above that, it fits at 1000 evenly spaced x positions and
 * interpolates linearly between them. polyFit takes rows of (y, x), while interpolate takes a y
 * row and an x row.
 */
package com.syrevan.common.math;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.LinkedList;

public class Regression {
	/**
	 * Each polyFit call overwrites this value, and printEquation reads it, so it reflects only the
	 * latest fit.
	 */
	public static double rSquared = 0.0;

    // Builds sample data and exits
    public static void main(String[] args) 
    {
        // Builds four points of y = 1 + 2x + 3x² at x = 0..3; for example, x = 2 gives y = 17.
        double[][] testData = new double[4][2];
        LinkedList x = new LinkedList();
        LinkedList y = new LinkedList();
        for (int i = 0; i < testData.length; i++)
        {
                testData[i][0] = 1 + 2*i + 3*i*i;
                testData[i][1] = i;
                x.add(new Double(testData[i][1]));
                y.add(new Double(testData[i][0]));
        }
        System.exit(0);
    }

    /**
     * Least squares polynomial fit; also sets rSquared.
     * @param data each row is a data point, y in bucket 0 and x in bucket 1
     * @param degree degree of the fitted polynomial
     */
    public static double[] polyFit(double[][] data, int degree) 
    {
    	int arraySize = degree + 1;
            double[][] A = new double[arraySize][arraySize];
            double[] B = new double[arraySize];
            double[] powers = new double[arraySize];

            // Compute sums, xx*y
            double yy = 0.0;
            // Each point adds x^(k+i) to A[k][i], y·x^k to B[k] and y² to yy. Row 0 is filled
            // while the powers are built, and the other rows come from those cached powers.
            for (int j=0;j<data.length;j++) {
                    B[0]+=data[j][0];
                    yy+=data[j][0]*data[j][0];
                    double xi=1.0;
                    for (int i=0;i<degree+1;i++) {
                            powers[i]=xi;
                            A[0][i]+=xi;
                            xi*=data[j][1];
                    }

                    for (int k=1;k<degree+1;k++) {
                            B[k]+=data[j][0]*powers[k];
                            for (int i=0;i<B.length;i++) {
                                    A[k][i]+=powers[k]*powers[i];
                            }
                    }
            }
            // For example, the points (y,x) = (1,0), (3,1), (5,2) at degree 1 give A =
            // [[3,3],[3,5]] and B = [9,13], which solve to [1,2], that is y = 1 + 2x.
            double[] outyy=solveLinear(A,B);
            // xy is the explained sum of squares: each coefficient times B[i] − n·mean(x^i)·meanY.
            // Dividing it by the total yy − n·meanY² gives r². In the example, xy = 1·(9−9) +
            // 2·(13−9) = 8 and 35 − 27 = 8, so r² = 1.
            double xy=0.0;
            double meanY=B[0]/data.length;
            for (int i=0;i<degree+1;i++) {
                    double xi=A[0][i]/data.length;
                    xy+=outyy[i]*(B[i]-data.length*xi*meanY);
            }
            rSquared=xy/(yy-data.length*meanY*meanY);
            return outyy;

    }

    /**
     * A null array counts as 0.
     */
    private static int countTrue(boolean[] permit) {
    	int count = 0;
    	if (permit == null) {
    		return 0;
    	}
    	for (int i = 0; i < permit.length; i++) {
    		if (permit[i])
    			count++;
    	}
    	return count;
    }

    private final static void print(final Object text) {
	    System.err.print(text);
    }
    private final static void println(final Object text) {
	    System.err.println(text);
    }
    
    /**
     * Gives exactly three decimals and no forced leading digit, so 3.14159 gives "3.142" and 0.5
     * gives ".500". NaN gives "NaN", either infinity gives "Infinity", and exactly
     * Double.MAX_VALUE gives "".
     */
    private static String formatNumber(double v) {
        final DecimalFormat sixDigit = new DecimalFormat("####.000");
        final StringBuffer sb = new StringBuffer();
        final StringBuffer fmtd;
        if ( Double.isNaN(v)) {
	        fmtd = new StringBuffer("NaN");
        } else if (Double.isInfinite(v)) {
	        fmtd = new StringBuffer("Infinity");
        } else {
	        if (v == Double.MAX_VALUE) {
	            return "";
            }
            fmtd = sixDigit.format(v, sb, new FieldPosition(0));
        }
        return fmtd.toString();
    }

    /**
     * xy[0] holds the y values and xy[1] the x values, one per point. xvalues[i] is point i's slot
     * in the output, which has xvalues.length entries. points times degree sets the window size,
     * and powerState is the local polynomial's power.
     */
    public static double[] interpolate(double[][] xy, double degree,int powerState, int points, boolean[] onlypermit, int[] xvalues) {
    	return interpolateSmoothed(xy,degree,powerState,points,onlypermit,xvalues);
    }
    private static double[] interpolateSmoothed(final double[][] xy, final double degree,final int powerState, final int points, final boolean[] onlypermit, final int[] xvalues) {
        int xylen=xvalues.length;
        final int impccare=1000;

        if (xylen<=impccare)
            // Don't do sampling if there are too few points
            return interpolateDirect(xy,degree,powerState,points,onlypermit,xvalues);

        // ResultProvider.get() calls compute() directly and reset() does nothing here, so the work
        // runs on the caller's thread.
        ResultProvider xxxIdontKnowHowToCallThis=new ResultProvider() {
            double[] outxy; // Output data points
            @Override
            public Object compute() {
                outxy=new double[xylen];
                // k is the window size in permitted points and is at least 1; for example, points
                // = 20 and degree = 0.5 give k = 10.
                int k=(int)(points*degree);
                if (k<1)
                    k=1;
                // With no permitted points, or a null mask, every output stays 0.
                int active=Regression.countTrue(onlypermit);
                int[] good=new int[xylen];
                if (active==0)
                    return outxy;

                for (int byop=0;byop<k;byop++)
                    good[byop]=-1;
                int closestRight=0;
                // After the scan, ngood is the window's right edge counted in permitted points,
                // and closestRight is its left edge.
                int nread=0;
                int ngood=0;
                // Stops once more than k/2 permitted points have been seen, or at the end of the
                // array if too few points are permitted.
                do {
                    if (onlypermit[nread]) {
                        ngood++;
                    }
                    nread++;
                } while (ngood<=k/2 && nread<onlypermit.length);

                int aloop=0;
                // good lists all permitted indices in order, so good[0] and good[active−1] are the
                // first and last permitted points.
                for (int i=0;i<xylen;i++) {
                    if (onlypermit[i]) {
                        good[aloop]=i;
                        aloop++;
                    }
                }

                double xleft=xy[1][0];
                double xright=xy[1][xy[1].length-1];

                final int xmax=impccare;   // Number of x points to keep
                double startx=xy[1][good[0]];
                double endx=xy[1][good[active-1]];
                // The targets run evenly from the first to the last permitted x. The last one is
                // set to endx so that rounding in the repeated additions cannot leave it short.
                double step=(endx-startx)/(xmax-1);
                double[] tgt=new double[xmax];
                double[] ycomp=new double[xmax];
                tgt[0]=startx;
                for (int i=1;i<xmax;i++)
                    tgt[i]=tgt[i-1]+step;
                tgt[tgt.length-1]=endx;

                // read only moves forward past each target, so the sweep relies on the values in
                // xy[1] being in ascending order.
                int read=1;
                int newpts=0;       // New points to interpolate
                int goodRead=0;     // Good points read so far
                for (int i=0;i<tgt.length;i++) {
                    double x=tgt[i];
                    double[] lcl=localFit(xy, good,degree,powerState,x,ngood,closestRight);
                    ycomp[i]=evaluatePolynomial(lcl,x);

                    if (i==0)
                        outxy[xvalues[good[0]]]=xy[0][good[0]]-ycomp[0];

                    double diffy=0.0;
                    if ((i>0)&&(newpts>0)) {
                        // Points read since the previous target are corrected by the line through
                        // the two neighbouring fitted values, with interpolY as its intercept. For
                        // example, ycomp 2 at x = 1 and 4 at x = 2 give slope 2 and intercept 0.
                        double localLinear=(ycomp[i]-ycomp[i-1])/(tgt[i]-tgt[i-1]);
                        for (int j=goodRead-newpts+1;j<=goodRead;j++) {
                            double interpolY=ycomp[i]-localLinear*tgt[i];
                            outxy[xvalues[good[j]]]=xy[0][good[j]]-
                            		evaluatePolynomial(new double[]{interpolY,localLinear},xy[1][good[j]]);
                        }
                    }

                    if (i<tgt.length-1) {
                        newpts=0;
                        // The 1e−10 allowance keeps a point lying on the next target from being
                        // missed through rounding.
                        while ((read<xylen)&&(xy[1][read]<=tgt[i+1]+1e-10)) {
                            if (onlypermit[read]) {
                                newpts++;
                                goodRead++;
                            }
                            read++;
                        }
                        // Add newpts left and right
                        int lneeded=newpts;
                        int rneeded=newpts;
                        // While the left edge is 0, it moves only once the window passes k points.
                        // For example, k = 10, ngood = 6 and newpts = 3 give lneeded 0 and ngood
                        // 9; three more give lneeded 2, leaving 10 points.
                        if (closestRight==0) {
                            lneeded=Math.max(0,newpts-(k-(ngood-closestRight)));
                        }
                        closestRight+=lneeded;
                        // The right edge never passes the count of permitted points.
                        ngood=Math.min(active,ngood+rneeded);
                    }
                }
                return outxy;
            }
            public void clear() { }
        };
        xxxIdontKnowHowToCallThis.reset();
        return (double[])xxxIdontKnowHowToCallThis.get();
    }

    // Evaluates the polynomial with the given coefficients at dub.
    private static double evaluatePolynomial(double[] poly,double dub) {
        // poly[i] multiplies dub^i; for example, {1,2,3} at 2 gives 1 + 4 + 12 = 17, and an empty
        // array gives 0.
        double outy=0.0;
        for (int i=0;i<poly.length;i++) {
            double xi=1.0;
            for (int j=0;j<i;j++) {
                xi*=dub;
            }
            outy+=poly[i]*xi;
        }
        return outy;
    }

    private static double[] solveLinear(double[][] localMatrix,double[] sumY) {
        int linearSize=sumY.length;
        // Both inputs are copied so the caller's arrays stay as they were; polyFit reads A and B
        // again afterwards to compute r².
        double[][] localCoeff=new double[localMatrix.length][localMatrix[0].length];
        double[] outRow=new double[sumY.length];

        for (int i=0;i<localMatrix.length;i++) {
            for (int j=0;j<localMatrix[i].length;j++) {
                localCoeff[i][j]=localMatrix[i][j];
            }
            outRow[i]=sumY[i];
        }

        // Forward elimination makes no row exchanges, so a zero diagonal divides by zero and gives
        // infinite or NaN values rather than an exception. Only columns right of the pivot are
        // updated, because back substitution never reads the entries below the diagonal.
        for (int i=0;i<linearSize-1;i++) {
            double coeff=localCoeff[i][i];
            for (int j=i+1;j<linearSize;j++) {
                double pivot=localCoeff[j][i]/coeff;
                for (int k=i+1;k<linearSize;k++) {
                    localCoeff[j][k]-=pivot*localCoeff[i][k];
                }
                outRow[j]-=pivot*outRow[i];
            }
        }

        double[] localOut=new double[linearSize];
        // Back substitution: [[3,3],[3,5]] with [9,13] reduces row 1 to 2b = 4, so b = 2 and a =
        // (9 − 3·2)/3 = 1.
        localOut[linearSize-1]=outRow[linearSize-1]/localCoeff[linearSize-1][linearSize-1];
        for (int i=linearSize-2;i>=0;i--) {
            double xi=outRow[i];
            for (int j=i+1;j<linearSize;j++) {
                xi-=localCoeff[i][j]*localOut[j];
            }
            localOut[i]=xi/localCoeff[i][i];
        }

        return localOut;
    }

    // Fits a tricube weighted polynomial around xNow to the points
    // goodpoints[closestRight] .. goodpoints[kHere-1].
    private static double[] localFit(double[][] xy, int[] goodpoints,final double degree,
    		final int powerState, double xNow, int kHere, int closestRight) {
        // Local array, is indexed starting at zero
        int lngudPoints=kHere-closestRight;

        double[] lclX=new double[lngudPoints];
        double[] lclY=new double[lngudPoints];
        for (int i=0;i<lngudPoints;i++) {
            int idx=goodpoints[closestRight+i];
            lclX[i]=xy[1][idx];
            lclY[i]=xy[0][idx];
        }

        // Compute tricube weights
        double[] weights=tricubeWeights(lclX,xNow);

        // Weighted normal equations: matrix[row][col] sums w·x^(row+col), and sumY[row] sums
        // w·y·x^row. sumY is added only in column 0, so each point counts once per row.
        double[][] matrix=new double[powerState+1][powerState+1];
        double[] sumY=new double[powerState+1];
        double pow1,pow2;
        for (int row=0;row<powerState+1;row++) {
            sumY[row]=0.0;
            for (int col=0;col<powerState+1;col++) {
                matrix[row][col]=0.0;
                for (int i=0;i<lclX.length;i++) {
                    pow1=1.0;
                    pow2=1.0;
                    for (int alp=0;alp<row;alp++)
                        pow1*=lclX[i];
                    for (int alp=0;alp<col;alp++)
                        pow2*=lclX[i];
                    if (col==0)
                        sumY[row]+=pow1*lclY[i]*weights[i];
                    matrix[row][col]+=pow1*pow2*weights[i];
                }
            }
        }

        return solveLinear(matrix,sumY);
    }

    // Creates a tricube weight function vector
    private static double[] tricubeWeights(double[] xinput,double center) {
        // Find distances
        double maxDist=0.0;
        double[] dist=new double[xinput.length];
        double[] outWeight=new double[xinput.length];
        for (int j=0;j<xinput.length;j++) {
            dist[j]=xinput[j]-center;
            if (dist[j]>0)
                dist[j]=dist[j];
            else
                dist[j]=-dist[j];
            if (maxDist-dist[j]>0)
                maxDist=maxDist;
            else
                maxDist=dist[j];
        }

        // The weight is (1 − (d/maxDist)³)³, so the centre gets 1 and the farthest point gets 0;
        // for example, distances 0, 1 and 2 give 1, 0.670 and 0. If all distances are 0, every
        // weight is NaN.
        for (int j=0;j<xinput.length;j++) {
            double innerTerm=dist[j]/maxDist;
            double v1=1.0-innerTerm*innerTerm*innerTerm;
            outWeight[j]=v1*v1*v1;
        }
        return outWeight;
    }

    /**
     * Subtracts from each permitted point a local weighted polynomial fit
     * over a sliding window of neighbouring permitted points; points that
     * are not permitted get 0.
     * @param xy data, y in row 0 and x in row 1
     * @param powerState power of desired polynomial
     * @param good_x which points take part
     * @param x output index of each point
     */
    private static double[] interpolateDirect(final double[][] xy,
					      final double degree,
					      final int powerState,
					      final int samplingRad,
					      final boolean[] good_x, 
					      final int[] x) {
        // The window is lngudPtsIdx[bottomPtIdx..topPtIdx−1]. trackNo is the next input index to
        // admit.
        int xylen = x.length;
        double[] outxy = new double[xylen];
        // The window size is samplingRad times degree, truncated, and at least 1; for example, 5 ×
        // 0.5 gives 2.
        int lngudPoints = (int)(samplingRad * degree);
        lngudPoints = Math.max(1, lngudPoints);

        int[] lngudPtsIdx = new int [xylen];

        for (int ii = 0; ii < lngudPoints; ++ii) {
            lngudPtsIdx[ii] = -1;
        }
        int bottomPtIdx = 0, trackNo = 0;
        int topPtIdx = 0;
        // The first window fills until it holds more than half the window size; for example,
        // lngudPoints = 4 stops after 3 permitted points.
        do {
            if (good_x[trackNo]) {
                lngudPtsIdx[topPtIdx] = trackNo;
                topPtIdx++;
            }
            trackNo++;
        } while (topPtIdx <= lngudPoints/2 && trackNo < good_x.length);
        for (int lngudIdx = 0; lngudIdx < xylen; ++lngudIdx) {
            if (!good_x[lngudIdx]) {
                outxy[x[lngudIdx]] = 0.0;
            } else {
                double x1 = xy[1][lngudIdx];
                double[] locpl = localFit(xy, lngudPtsIdx, degree, powerState,
                		x1, topPtIdx, bottomPtIdx);
                outxy[x[lngudIdx]] = xy[0][lngudIdx] -
                	evaluatePolynomial(locpl, x1);

                // Each fitted point admits one more input index, and the oldest entry is dropped
                // once the window exceeds lngudPoints. Points that are not permitted do not move
                // the window.
                if (trackNo < xylen) {// more points left to read
                    if (good_x[trackNo]) {
                        lngudPtsIdx[topPtIdx] = trackNo;
                        topPtIdx++;
                    }

                    if (topPtIdx - bottomPtIdx > lngudPoints) {
                        lngudPtsIdx[bottomPtIdx] = -1;
                        bottomPtIdx++;
                    }
                } else if (topPtIdx - bottomPtIdx > lngudPoints/2) {
                    lngudPtsIdx[bottomPtIdx] = -1;
                    bottomPtIdx++;
                }
                trackNo++;
            }
        }
        return outxy;
    }

    /**
     * For example, {1.0, 2.0} prints "Y = 1.0*X^0 + 2.0*X^1", followed by the last polyFit's r².
     */
    public static void printEquation(double[] coefficients) {
        for (int i = 0; i < coefficients.length; i++) {
            if (i == 0)
                System.out.print("Y = ");
            else
                System.out.print(" + ");
            System.out.print(coefficients[i] + "*X^" + i);
        }
        System.out.println("      [r^2 = " + rSquared + "]");
    }
}
