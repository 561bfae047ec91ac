/*
 * Smooths spot positions within a sub-grid with a robust local linear model. A global
 * least-squares fit over row, column and their parities gives fitted positions, and these plus a
 * constant are the regressors for separate fits of observed x and y. The fits run in overlapping
 * windows placed every stride cells. Each window fit drops its worst residuals and refits.
 * evaluate predicts every spot from its nearest window's coefficients and scores it by squared
 * distance; normalizeAll runs this over every cell of every meta grid.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.math.ArrayStats;
import com.ixbenia.math.CurveException;
import com.ixbenia.util.Sorting;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Robust local linear regression of spot positions, fitted over sliding windows of a sub-grid.
 */
public class LocalRegression {
	/**
	 * Three coefficients (weight on fitted x, weight on fitted y, constant) per window, indexed
	 * [column control point][row control point].
	 */
	double[][][] fittedX, fittedY;
	double[] xValues, yValues;
	int width,height;
	int windowSize,stride;
	/**
	 * Passed unchanged to every subset least-squares solve.
	 */
	double[] pointWeights;
	/**
	 * design holds the globally fitted x and y per spot, or the observed values if that fit
	 * failed; augmentedDesign adds a row of ones for the intercept.
	 */
	double[][] design;
	double[][] augmentedDesign;
	
	/**
	 * Set when the sub-grid has three or fewer spots; no windows are fitted, and evaluate returns
	 * the observed positions with zero scores.
	 */
	boolean degenerate;
	
	public LocalRegression(double percent, SubGrid grid, double[] pointWeights) 
		throws CurveException{
		int max = Math.max(grid.getColCount(), grid.getRowCount());
		
		// map percent to [max,4]
		int windowSize = (int)Math.round(max + percent * (4-max)/100.0);
		int stride = windowSize/2;
		this.fitGrid(stride, windowSize, grid, pointWeights);
	}
	
	private void fitGrid(int stride,int windowSize, SubGrid grid,double[] pointWeights)
		throws CurveException {
		double[] xValues = grid.getXValues();
		double[] yValues = grid.getYValues();
		this.xValues = xValues;
		this.yValues = yValues;
		if (grid.getSize() <= 3) {
			degenerate = true;
			return;
		}
		this.stride = stride;
		this.windowSize = windowSize;
		this.width = grid.getColCount();
		this.height = grid.getRowCount();
		this.pointWeights = pointWeights;
		// Control points sit every stride cells; e.g. width 20, windowSize 12 and stride 6 give
		// startSpot 5 and (20-5)/6+1 = 3 columns of windows.
		int startSpot=  (windowSize-1)/2;
		int xControlPointCount = (width-startSpot)/stride+1;
		int yControlPointCount = (height-startSpot)/stride+1;
		this.fittedX = new double[xControlPointCount][yControlPointCount][];
		this.fittedY = new double[xControlPointCount][yControlPointCount][];
		// Must run before the window loop, because every window regresses on these globally fitted
		// positions rather than on raw row and column numbers.
		this.design = fitWithFallback(grid);
		double[] ones = new double[design[0].length];
		Arrays.fill(ones, 1);
		this.augmentedDesign = new double[][] {design[0], design[1], ones};
		int[] subsetIndices = null;
		int[] goodPontsIndices = null;
		
		for (int i=0;i<fittedX.length;i++) {
            for (int j=0;j<fittedX[0].length;j++) {	
            	
            	Rectangle window = windowAround(i*stride,j*stride);
            	// Allocated once: windowAround returns the same width and height on every call for
            	// a given grid, so the buffer size always matches.
            	if (subsetIndices==null) subsetIndices=new int[window.width*window.height];
                fillIndices(window,subsetIndices);
                double[][] solution;
                //in case the window is flat (e.g. along an edge)... we fit a simpler model using only free dimensions
                if (isConstant(design[0],subsetIndices)){
                   int[] freeDimensions = new int[]{1, 2};
                   solution = fitSubset(subsetIndices, freeDimensions, new double[][] {design[1], ones}, xValues, yValues);
                } else if (isConstant(design[1],subsetIndices)){
                    int[] freeDimensions = new int[]{0, 2};
                    solution = fitSubset(subsetIndices, freeDimensions, new double[][] {design[0], ones}, xValues, yValues);
                } else {
                   int[] freeDimensions = new int[]{0, 1, 2};
                   solution = fitSubset(subsetIndices, freeDimensions, augmentedDesign, xValues, yValues);
                }
                fittedX[i][j] = solution[0];
                fittedY[i][j] = solution[1];
            }
		}
		
	}
	/**
	 * Needs at least one index and compares exactly, with no tolerance.
	 */
	private static boolean isConstant(double[] dimension, int[] indices){
		double uniqueValue=dimension[indices[0]];
		for (int i=1;i<indices.length;i++){
			if (dimension[indices[i]]!=uniqueValue) return false;
		}
		return true;
	}
	public double[][] evaluate() {
		if (degenerate) {
			return new double[][] {this.xValues,this.yValues,new double[xValues.length]};
		}
		double[][] result = new double[3][xValues.length];
	    
		for (int row=0;row<height;row++) {
			// Rows select the second index and columns the first, matching fittedX[i][j] as filled
			// in fitGrid.
			int j = this.clampIndex(row,fittedX[0].length-1);
			for (int col = 0; col<width;col++) {
				// Spots are stored row-major, the same layout that designMatrix and fillIndices
				// use.
				int index = row*width+col;
				int i= this.clampIndex(col,fittedX.length-1);
				double[] solutionX = fittedX[i][j];
				double[] solutionY = fittedY[i][j];
                double xx = solutionX[0]*design[0][index]+solutionX[1]*design[1][index]+solutionX[2];
                double yy = solutionY[0]*design[0][index]+solutionY[1]*design[1][index]+solutionY[2];
                double score = (xValues[index]-xx)*(xValues[index]-xx) + (yValues[index]-yy)*(yValues[index]-yy);
		 		result[0][index]=xx;
		 		result[1][index]=yy;
		 		result[2][index]=score;
			}
		}
		
		return result;
	}
	/**
	 * Each cell uses uniform weights of 1. Only the predicted x and y are copied into the result,
	 * at the cell's start index, and the scores are discarded.
	 */
	public static double[][] normalizeAll(Grid grid,double percent) throws CurveException{
		double[][] result = new double[2][grid.getSpotCount()];
		for (int i=0;i<grid.getMetaGrids().size();i++) {
			StaggeredGrid metaGrid = grid.getMetaGrid(i);
			for (int j=0;j<metaGrid.getMetaRows();j++) {
				for (int k=0;k<metaGrid.getMetaCols();k++) {
					SubGrid subGrid = metaGrid.getCell(j, k);
					double[] weights = new double[subGrid.getSize()];
					Arrays.fill(weights,1);
					double[][] subGridNorm = new LocalRegression(percent,subGrid,weights).evaluate();
					System.arraycopy(subGridNorm[0],0,result[0],subGrid.getStartIndex(),subGridNorm[0].length);
					System.arraycopy(subGridNorm[1],0,result[1],subGrid.getStartIndex(),subGridNorm[1].length);
				}
			}
		}
		return result;
	}
	
	private int clampIndex(int index,int maxIndex) {
		// Picks the window whose centre is nearest; e.g. windowSize 12, stride 6 and col 10 give
		// round((10-6)/6) = 1, which is then clamped to the valid control-point range.
		return Math.min(maxIndex,Math.max(0,(int)Math.round((index-windowSize/2.0)/stride)));
	}
	/**
	 * The window starts with (x, y) as its top-left corner. If it would overrun, it is shifted
	 * back to end at the edge (width 20, size 12, x 12 becomes x 8). If the grid is narrower than
	 * the window, it covers the whole dimension.
	 */
	private Rectangle windowAround(int x,int y) {
		int sizeX, sizeY;
		if (x+windowSize <= width) {
			sizeX = windowSize;
		} else if (width-windowSize>=0){
			sizeX = windowSize;
			x = width-windowSize;
		} else {
			sizeX = width;
			x= 0;
		}
		
		if (y+windowSize <= height) {
			sizeY = windowSize;
		} else if (height-windowSize>=0){
			sizeY = windowSize;
			y = height-windowSize;
		} else {
			sizeY = height;
			y= 0;
		}
		return new Rectangle(x,y,sizeX,sizeY);
	}
	private void fillIndices(Rectangle window,int[] indices) {
		int index = 0;
		// The window is walked column by column, but each stored value is a row-major spot index.
		for (int col=0;col<window.width;col++) {
			int xCol = col+window.x;
			for (int row=0;row<window.height;row++) {
				indices[index++] = (row+window.y) * width + xCol;
			}
		}
	}
	private static double splitFraction = 0.6;
    // fits the window, keeps the best-fitting fraction of points and refits on those
    private double[][] fitSubset(int[] subsetIndices, int[] freeDimensions,double[][] design, double[] x, double[] y) throws CurveException {
        // The first pass uses every window point. Coefficients from a reduced design are spread
        // back to three slots, so squaredResiduals can always evaluate a*fittedX + b*fittedY + c
        // on the full design.
        double[] inputCoeffX = expandToThree(ArrayStats.solveSubsetLeastSquares(design, x,
                pointWeights, subsetIndices), freeDimensions);
        double[] inputCoeffY = expandToThree(ArrayStats.solveSubsetLeastSquares(design, y,
                pointWeights, subsetIndices), freeDimensions);

        double[] squaredError = squaredResiduals(this.design[0], this.design[1], x, y, inputCoeffX, inputCoeffY, subsetIndices);
        // The cutoff is the value Sorting.selectDouble2 returns at rank max(window points-3, 60% of
        // window points).
        double maxValue = Sorting.selectDouble2(squaredError,
                Math.max(squaredError.length-3, (int)(splitFraction*squaredError.length)));
        // Points whose squared error is at or below the cutoff are kept, so ties at the cutoff all
        // survive; e.g. 16 window points give rank max(13, 9) = 13.
        int[] goodPointsIndices = selectBelow(squaredError,maxValue,subsetIndices);
        // final fit

        double[] outputCoeffX = expandToThree(ArrayStats.solveSubsetLeastSquares(design, x,
                pointWeights, goodPointsIndices), freeDimensions);
        double[] outputCoeffY = expandToThree(ArrayStats.solveSubsetLeastSquares(design, y,
                pointWeights, goodPointsIndices), freeDimensions);
        return new double[][] {outputCoeffX, outputCoeffY};
    }
    /**
     * freeDimensions lists, in order, the slot that each solved coefficient belongs to; unlisted
     * slots stay 0.
     */
    private static double[] expandToThree(double[] coeff, int[] freeDimensions){
        double[] threeCoeff = new double[3];
        for (int j=0;j<coeff.length;j++){
            threeCoeff[freeDimensions[j]]=coeff[j];
        }
        return threeCoeff;
    }

	/**
	 * Same trim-and-refit as fitSubset, but always on the full three-column augmentedDesign.
	 */
	private double[][] refitSubset(int[] subsetIndices, double[] x, double[] y) throws CurveException {
		double[] coeffx = ArrayStats.solveSubsetLeastSquares(augmentedDesign, x,
                pointWeights, subsetIndices);
        double[] coeffy = ArrayStats.solveSubsetLeastSquares(augmentedDesign, y,
                pointWeights, subsetIndices);
        double[] squaredError = squaredResiduals(design[0], design[1], x, y, coeffx, coeffy, subsetIndices);
        double maxValue = Sorting.selectDouble2(squaredError,
                Math.max(x.length-3, (int)(splitFraction*squaredError.length)));
        int[] goodPointsIndices = selectBelow(squaredError,maxValue,subsetIndices);
        // final fit
        double[] coeffx_ = ArrayStats.solveSubsetLeastSquares(augmentedDesign, x,
                pointWeights, goodPointsIndices);
        double[] coeffy_ = ArrayStats.solveSubsetLeastSquares(augmentedDesign, y,
                pointWeights, goodPointsIndices);
        return new double[][] {coeffx_, coeffy_};
	}
	/**
	 * The first pass counts matches to size the result, and the second copies the matching spot
	 * indices in their original order.
	 */
	private static int[] selectBelow(double[] selectFrom,double max, int[] indices) {
		int count = 0;
		for (int i = 0;i<selectFrom.length;i++){
			if (selectFrom[i] <=max) count++ ;
		}
		int[] result = new int[count];
		int index = 0;

		for (int i=0;i<selectFrom.length;i++){
			if (selectFrom[i] <=max) result[index++] = indices[i];
		}
		return result;
	}
	/**
	 * Entry i belongs to spot subsetIndices[i] and is the squared distance between the model's
	 * prediction and the observed x, y.
	 */
	private static double[] squaredResiduals(double[] spotXCoord, double[] spotYCoord,
                                             double[] xvalues, double[] yvalues,
                                             double[] coeffx, double[] coeffy, int[] subsetIndices) {
        double[] squaredError = new double[subsetIndices.length];
        for (int i=0; i<squaredError.length;i++){
            int spotIndex = subsetIndices[i];
            double rx =
                    coeffx[0]*spotXCoord[spotIndex]+
                            coeffx[1]*spotYCoord[spotIndex]+
                            coeffx[2] - xvalues[spotIndex];
            double ry =
                    coeffy[0]*spotXCoord[spotIndex]+
                            coeffy[1]*spotYCoord[spotIndex]+
                            coeffy[2] - yvalues[spotIndex];
            squaredError[i] = rx * rx + ry * ry;
        }
		return squaredError;
	}
	/*
	 * Fits the spot coordinates by least squares on a row/column design matrix
	 * and returns the fitted positions; if the fit fails, the current values are used.
	 */
	private static double[][] fitWithFallback(SubGrid grid){
		// If either solve throws a CurveException, the exception is printed and the observed
		// positions are returned, so design is filled either way.
		try {
		double[][] design = designMatrix(grid.getRowCount(), grid.getColCount(),grid.getOwningGrid().getStaggerType());
		double[] parametersX = ArrayStats.solveLeastSquares(design, grid.getXValues());
		double[] parametersY = ArrayStats.solveLeastSquares(design, grid.getYValues());
		
		double[] fittedX = multiply(design,parametersX);
		double[] fittedY = multiply(design,parametersY);
		return new double[][] {fittedX, fittedY};
		} catch (CurveException ce){
			System.err.println(ce);
            System.err.println("using current values");
		}

		return new double[][] {grid.getXValues(),grid.getYValues()};
	}
	/**
	 * design is stored as one array per regressor, so each spot's value is the sum of
	 * design[i][spot]*parameters[i].
	 */
	private static double[] multiply(double[][] design, double[] parameters) {
		double[] result = new double[design[0].length];
		for (int spotIndex=0;spotIndex<result.length;spotIndex++) {
			double sum = 0;
			for (int i=0;i<parameters.length; i++){
				sum+=design[i][spotIndex]*parameters[i];
			}
			result[spotIndex] = sum;
		}
		return result;
	}
	/**
	 * Regressors are row, row parity (0 or 1), column, column parity and a constant, one value per
	 * spot in row-major order; the parity terms let odd rows or columns take a fixed offset.
	 */
	private static double[][] designMatrix(int rowCount, int columnCount,int staggerType) {
		double[] rvalues = new double[rowCount*columnCount];
		double[] cvalues = new double[rowCount*columnCount];
		int index = 0;
		for (int row=0;row<rowCount;row++) {
			for (int col=0;col<columnCount;col++) {
				rvalues[index] = row;
				cvalues[index] = col;
				index++;
			}
		}
		double[] ones = new double[rvalues.length];
		Arrays.fill(ones, 1);
		double[] rb = new double[rvalues.length];
		for (int i=0;i<rvalues.length;i++) {
			rb[i]=rvalues[i]%2;
		}
		double[] cb = new double[rvalues.length];
		for (int i=0;i<cvalues.length;i++) {
			cb[i]=cvalues[i]%2;
		}
		// A single row or column has no variation in that direction, so those two regressors are
		// left out; a single spot is fitted by the constant alone.
		if (rowCount==1) {
			if (columnCount==1) {
				return new double[][] {ones};
			}
			return new double[][] {cvalues,cb,ones};
		}
		if (columnCount==1) {
			return new double[][] {rvalues,rb,ones};
		}
		return new double[][] {rvalues,rb, cvalues, cb, ones};
		
	}
}
