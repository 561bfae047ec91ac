/*
 * Holds per-spot measurements for a set of images in a three-level float array, indexed as image,
 * feature, then spot location, and offers reads, writes and sub-grid summaries over it. The static
 * feature indices are resolved from feature names by mapFeatureIndices and shared by every
 * instance, so that call must come before any accessor that relies on them. Regional helpers read
 * a SubGrid as a row-major block that starts at its start index, and gather values inside or
 * outside a rectangle of columns and rows. buildFitTable and fitSpot fit each sub-grid's cell
 * positions by crossing row-wise and column-wise regression lines.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.Grid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imaging.config.ImageConfig;

/**
 * Every instance reads feature rows through the same static indices, so all instances assume the
 * same feature order in the second array dimension.
 */
public class SpotFeatures implements PixelSource, RegionCodes {

	// first index - image
	// second index - feature
	// third index - location
	protected float[][][] data;
	/**
	 * Names for the second dimension of data, in the order that mapFeatureIndices expects when it
	 * scans them.
	 */
	protected String[] featureNames;
	protected ImageSet imageSet;

	protected Grid spots;
	/**
	 * Number of meta grids in the grid, not the number of spots; findSpotIndex loops over this
	 * many meta grids.
	 */
	private int spotCount;
	protected ImageConfig config;
	protected String[] labels;

	/**
	 * Position of each named feature in the second dimension of data, or -1 until
	 * mapFeatureIndices finds that name. These are static, so one call changes them for every
	 * instance, and an accessor that uses an index still at -1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int signalMeanIndex = -1;

	public static int backgroundMeanIndex = -1;
	public static int signalMedianIndex = -1;
	public static int backgroundMedianIndex = -1;
	public static int signalModeIndex = -1;
	public static int backgroundModeIndex = -1;
	public static int signalAreaIndex = -1;
	public static int backgroundAreaIndex = -1;
	public static int signalTotalIndex = -1;
	public static int backgroundTotalIndex = -1;
	public static int signalStdevIndex = -1;
	public static int backgroundStdevIndex = -1;
	public static int shapeRegularityIndex = -1;
	public static int ignoredAreaIndex = -1;
	public static int spotAreaIndex = -1;
	public static int ignoredMedianIndex = -1;
	public static int areaToPerimeterIndex = -1;
	public static int positionOffsetIndex = -1;
	public static int openPerimeterIndex = -1;
	
	public static int expectedXIndex = -1;
    public static int expectedYIndex = -1;
	public static int offsetXIndex = -1;
	public static int offsetYIndex = -1;
	public static int cmXIndex = -1;
	public static int cmYIndex = -1;
	public static int cmOffsetIndex = -1;
	public static int cmOffsetXIndex = -1;
	public static int cmOffsetYIndex = -1;
	public static int minDiamIndex = -1;
    public static int maxDiamIndex = -1;
	
	public static int ifDonutIndex = -1;
	public static int shapeRegularityDonutIndex = -1;
    public static int areaToPerimeterDonutIndex = -1;
	public static int ifDefaultCircleIndex = -1;
	public static int saturationIndex = -1;
	
	/**
	 * Allocated only by the public four-argument constructor, so it stays null when an instance is
	 * built any other way.
	 */
	int[][][] counts;
	
        private static String[] defaultLabels =  new String[]{"Selected spot"};

        protected SpotFeatures(){
        }

        /**
         * Keeps the given arrays as they are; grid, image set and config stay null until setSource
         * runs.
         */
        private SpotFeatures(float[][][] data,String[] names){
                this.data = data;
                this.featureNames = names;
        }


	private SpotFeatures(DataSession source, float[][][] data,String[] names){
                this(data,names);
                this.spots = source.getGrid();
                this.spotCount = spots.getMetaGrids().size();
                imageSet = source.getImageSet();
                this.config = source.getConfig();
        }
        

	public SpotFeatures(DataSession source, float[][][] data,String[] names, String[] labels){
                this.data = data;
                this.featureNames = names;
                this.spots = source.getGrid();
                this.spotCount = spots.getMetaGrids().size();
                imageSet = source.getImageSet();
                this.config = source.getConfig();
		this.labels = labels;
		// The last dimension uses the grid's total spot count, while the spotCount field holds the
		// number of meta grids.
		counts = new int[source.getImageSet().size()][1][source.getGrid().getSpotCount()];
	}

	public String getLabel(int index){
		return labels[index];
	}

    public Grid getGrid(){
        return spots;
    }

    public int getSpotCount(){
        return spotCount;
    }

    public int getSpotRows(int spot){
        return spots.getMetaGrid(spot).getMetaRows();
    }

    public int getSpotColumns(int spot){
        return spots.getMetaGrid(spot).getMetaCols();
    }

    public int getSpotWidth(int spot){
    	return spots.getMetaGrid(spot).getRows();
    }

    public int getSpotHeight(int spot){
    	return spots.getMetaGrid(spot).getCols();
    }

    /**
     * Returns the grid's total spot count; getSpotCount returns the meta-grid count instead.
     */
    public int getGroupCount() {
        return spots.getSpotCount();
    }
    
    /**
     * Walks every meta grid and every cell in it, fits each cell with fitSpot, and writes the
     * fitted coordinates into one table indexed by a running offset that starts at 0.
     */
    public static float[][] buildFitTable(DataSession source) {
    	int offset = 0;
    	// Row 0 receives fitted X values and row 1 fitted Y values; each row holds one entry per
    	// spot in the grid.
    	float[][] res = new float[2][source.getGrid().getSpotCount()];
		for (int groupIndex = 0; groupIndex < source.getGrid().getMetaGrids().size(); groupIndex++) {
	   		for (int row = 0; row < source.getGrid().getMetaGrid(groupIndex).getMetaRows(); row++) {
	    		for (int col = 0; col < source.getGrid().getMetaGrid(groupIndex).getMetaCols(); col++) {
	    			// Each cell of a meta grid is a SubGrid, fitted on its own without data from
	    			// neighboring cells.
	    			float[][] spotRegFunc = fitSpot(source.getGrid().getMetaGrid(groupIndex).getCell(row, col));
	    			// The fitted pair for cell position i lands at offset + i, so cells are laid
	    			// end to end in the table in the order they are visited.
	    			for (int i = 0; i < spotRegFunc.length; i++) {
	    				res[0][offset + i] = spotRegFunc[i][0];
	    				res[1][offset + i] = spotRegFunc[i][1];
	    			}
	    			for (int x = 0; x < source.getGrid().getMetaGrid(groupIndex).getRows(); x++) {
	    				for (int y = 0; y < source.getGrid().getMetaGrid(groupIndex).getCols(); y++) {
	    					float regX = (float)source.getGrid().getMetaGrid(groupIndex).getCell(row, col).getXAt(offset + y - source.getGrid().getMetaGrid(groupIndex).getCell(row, col).getStartIndex());
	    					float regY = (float)source.getGrid().getMetaGrid(groupIndex).getCell(row, col).getYAt(offset + y - source.getGrid().getMetaGrid(groupIndex).getCell(row, col).getStartIndex());
	    				}
	    				// offset grows inside the x loop, so after a cell it has moved by the meta
	    				// grid's getRows() times the cell's column count before the next cell is
	    				// copied.
	    				offset += source.getGrid().getMetaGrid(groupIndex).getCell(row, col).getColCount();
	    			}
   				}
	   		}
		}
		return res;
    }
    
    // Fits the spot positions of a sub-grid from row-wise and column-wise
    // regressions, computed separately for even and odd lines.
    private static float[][] fitSpot(SubGrid subGrid) {
    	// Per row: X and Y sums over even columns go into yValsx0 and xValsx0Y, and over odd
    	// columns into xValsx0 and zValsx0X. Per column: even rows go into yValsy0 and xValsy0Y,
    	// odd rows into xValsy0 and zValsy0Y. Cells are addressed row-major as row * colCount +
    	// column.
    	double[] yValsx0 = new double[subGrid.getRowCount()];
    	double[] xValsx0 = new double[subGrid.getRowCount()];
    	double[] yValsy0 = new double[subGrid.getColCount()];
    	double[] xValsy0 = new double[subGrid.getColCount()];
    	double[] xValsx0Y = new double[subGrid.getRowCount()];
    	double[] zValsx0X = new double[subGrid.getRowCount()];
    	double[] xValsy0Y = new double[subGrid.getColCount()];
    	double[] zValsy0Y = new double[subGrid.getColCount()];
    	double[] rowCovEven = new double[subGrid.getRowCount()];
    	double[] rowCovOdd = new double[subGrid.getRowCount()];
    	double[] colCovEven = new double[subGrid.getColCount()];
    	double[] colCovOdd = new double[subGrid.getColCount()];
    	double[] rowVarEven = new double[subGrid.getRowCount()];
    	double[] rowVarOdd = new double[subGrid.getRowCount()];
    	double[] colVarEven = new double[subGrid.getColCount()];
    	double[] colVarOdd = new double[subGrid.getColCount()];
    	// One entry per cell in row-major order; [0] is the fitted X and [1] the fitted Y.
    	float[][] result = new float[subGrid.getSize()][2];
    	int index = 0;
    	// xEvens and yOdds count even and odd columns while row 0 is scanned; yEvens and xOdds
    	// count even and odd rows while column 0 is scanned. For 3 rows and 4 columns that gives
    	// xEvens 2, yOdds 2, yEvens 2, xOdds 1.
    	int xOdds = 0;
    	int xEvens = 0;
    	int yOdds = 0;
    	int yEvens = 0;
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
	    	for (int y = 0; y < subGrid.getColCount(); y++) {
	    		// Column parity splits each row into two interleaved lines of cells, which are
	    		// averaged apart.
	    		if (y % 2 == 0) {
	    			yValsx0[x] = yValsx0[x] + subGrid.getXAt(index + y);
	    			xValsx0Y[x] = xValsx0Y[x] + subGrid.getYAt(index + y);
	    			if (x == 0) xEvens++;
	    		}
	    		else {
	    			xValsx0[x] = xValsx0[x] + subGrid.getXAt(index + y);
	    			zValsx0X[x] = zValsx0X[x] + subGrid.getYAt(index + y);
	    			if (x == 0) yOdds++;
	    		}
	    		// Row parity likewise splits each column into two interleaved lines.
	    		if (x % 2 == 0) {
	    			yValsy0[y] = yValsy0[y] + subGrid.getXAt(index + y);
	    			xValsy0Y[y] = xValsy0Y[y] + subGrid.getYAt(index + y);
	    			if (y == 0) yEvens++;
	    		}
	    		else {
	    			xValsy0[y] = xValsy0[y] + subGrid.getXAt(index + y);
	    			zValsy0Y[y] = zValsy0Y[y] + subGrid.getYAt(index + y);
	    			if (y == 0) xOdds++;
	    		}
	    	}
	    	index += subGrid.getColCount();
    	}
    	// Turns the sums into means. With a single column yOdds is 0, so the odd-column means
    	// become 0.0 / 0.0, which is NaN, and that NaN carries into every result.
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
	    	xValsx0[x] = xValsx0[x] / (double)yOdds;
	    	zValsx0X[x] = zValsx0X[x] / (double)yOdds;
    	}
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
	    	yValsx0[x] = yValsx0[x] / (double)xEvens;
	    	xValsx0Y[x] = xValsx0Y[x] / (double)xEvens;
    	}
    	for (int y = 0; y < subGrid.getColCount(); y++) {
	    	xValsy0[y] = xValsy0[y] / (double)xOdds;
	    	zValsy0Y[y] = zValsy0Y[y] / (double)xOdds;
    	}
    	for (int y = 0; y < subGrid.getColCount(); y++) {
	    	yValsy0[y] = yValsy0[y] / (double)yEvens;
	    	xValsy0Y[y] = xValsy0Y[y] / (double)yEvens;
    	}
    	index = 0;
    	// Second pass: for each line it sums centered X·Y products (covariance) and squared
    	// deviations, of X for row lines and of Y for column lines, around the means found above.
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
	    	for (int y = 0; y < subGrid.getColCount(); y++) {
	    		if (y % 2 == 0) {
	    			rowCovEven[x] = rowCovEven[x] + (subGrid.getXAt(index + y) - yValsx0[x]) * (subGrid.getYAt(index + y) - xValsx0Y[x]);
	    			rowVarEven[x] = rowVarEven[x] + (subGrid.getXAt(index + y) - yValsx0[x]) * (subGrid.getXAt(index + y) - yValsx0[x]);
	    		}
	    		else {
	    			rowCovOdd[x] = rowCovOdd[x] + (subGrid.getXAt(index + y) - xValsx0[x]) * (subGrid.getYAt(index + y) - zValsx0X[x]);
	    			rowVarOdd[x] = rowVarOdd[x] + (subGrid.getXAt(index + y) - xValsx0[x]) * (subGrid.getXAt(index + y) - xValsx0[x]);
	    		}
	    		if (x % 2 == 0) {
	    			colCovEven[y] = colCovEven[y] + (subGrid.getXAt(index + y) - yValsy0[y]) * (subGrid.getYAt(index + y) - xValsy0Y[y]);
	    			colVarEven[y] = colVarEven[y] + (subGrid.getYAt(index + y) - xValsy0Y[y]) * (subGrid.getYAt(index + y) - xValsy0Y[y]);
	    		}
	    		else {
	    			colCovOdd[y] = colCovOdd[y] + (subGrid.getXAt(index + y) - xValsy0[y]) * (subGrid.getYAt(index + y) - zValsy0Y[y]);
	    			colVarOdd[y] = colVarOdd[y] + (subGrid.getYAt(index + y) - zValsy0Y[y]) * (subGrid.getYAt(index + y) - zValsy0Y[y]);
	    		}
	    	}
	    	index += subGrid.getColCount();
    	}
    	index = 0;
    	double yByx = 0;
    	double xByy = 0;
    	// Each row line's slope of Y on X is its covariance over its X variance; all 2 × rowCount
    	// slopes are summed and then averaged. A line with zero X variance gives an infinite or
    	// NaN slope that spreads into the average.
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
    		yByx = yByx + (rowCovEven[x] / rowVarEven[x]) + (rowCovOdd[x] / rowVarOdd[x]);
    	}
    	for (int y = 0; y < subGrid.getColCount(); y++) {
    		// Same for columns, where each slope is X on Y: covariance over Y variance, averaged
    		// over 2 × colCount lines.
    		xByy = xByy + (colCovEven[y] / colVarEven[y]) + (colCovOdd[y] / colVarOdd[y]);
    	}
    	yByx = yByx / (double)(subGrid.getRowCount() * 2);
    	xByy = xByy / (double)(subGrid.getColCount() * 2);
    	index = 0;
    	// Third pass: each cell takes the row line Y = b0Intercept + yByx·X and the column line X
    	// = b0WithX + xByy·Y that match its parities, and uses their crossing point as its
    	// position.
    	for (int x = 0; x < subGrid.getRowCount(); x++) {
	    	for (int y = 0; y < subGrid.getColCount(); y++) {
	    		double b0Intercept;
	    		double b0WithX;
	    		// The row intercept comes from the even-column or odd-column means of this row,
	    		// chosen by the cell's column parity.
	    		if (y % 2 == 0) {
	    			b0Intercept = xValsx0Y[x] - yByx * yValsx0[x];
	    		}
	    		else {
	    			b0Intercept = zValsx0X[x] - yByx * xValsx0[x];
	    		}
	    		// The column intercept comes from the even-row or odd-row means of this column,
	    		// chosen by the cell's row parity.
	    		if (x % 2 == 0) {
	    			b0WithX = yValsy0[y] - xByy * xValsy0Y[y];
	    			result[index + y][0] = (float)((b0WithX + xByy * b0Intercept) / (1 - yByx * xByy));
	    			result[index + y][1] = (float)(b0Intercept + yByx * result[index + y][0]);
	    		}
	    		else {
	    			b0WithX = xValsy0[y] - xByy * zValsy0Y[y];
	    		}
	    		// Putting Y from the row line into the column line gives X = (b0WithX +
	    		// xByy·b0Intercept) / (1 − yByx·xByy). For yByx 0.1, xByy 0.2, b0Intercept 5 and
	    		// b0WithX 10: X = 11 / 0.98 ≈ 11.224 and Y = 5 + 0.1 × 11.224 ≈ 6.122.
	    		result[index + y][0] = (float)((b0WithX + xByy * b0Intercept) / (1 - yByx * xByy));
	    		result[index + y][1] = (float)(b0Intercept + yByx * result[index + y][0]);
	    	}
	    	index += subGrid.getColCount();
    	}
    	return result;
    }
    
    public String[] getLabels() {
    	return labels;
    }

    /**
     * Sets each static index to the position of its exact, case-sensitive name. If a name appears
     * twice, the later position wins. An index whose name is absent keeps its earlier value, so a
     * second call with a shorter name list leaves old indices in place rather than resetting them
     * to -1.
     */
    public static void mapFeatureIndices(String[] featureNames) {
    	for(int i=0; i<featureNames.length; i++){
            if(featureNames[i].equals("Signal Mean"))
            	signalMeanIndex = i;
            if(featureNames[i].equals("Background Mean"))
            	backgroundMeanIndex = i;
            if(featureNames[i].equals("Signal Median"))
            	signalMedianIndex = i;
            if(featureNames[i].equals("Background Median"))
            	backgroundMedianIndex = i;
            if(featureNames[i].equals("Signal Mode"))
            	signalModeIndex = i;
            if(featureNames[i].equals("Background Mode"))
            	backgroundModeIndex = i;
            if(featureNames[i].equals("Signal Area"))
            	signalAreaIndex = i;
            if(featureNames[i].equals("Background Area"))
            	backgroundAreaIndex = i;
            if(featureNames[i].equals("Signal Total"))
            	signalTotalIndex = i;
            if(featureNames[i].equals("Background Total"))
            	backgroundTotalIndex = i;
            if(featureNames[i].equals("Signal Stdev"))
            	signalStdevIndex = i;
            if(featureNames[i].equals("Background Stdev"))
            	backgroundStdevIndex = i;
            if(featureNames[i].equals("Shape Regularity"))
            	shapeRegularityIndex = i;
            if(featureNames[i].equals("Ignored Area"))
            	ignoredAreaIndex = i;
            if(featureNames[i].equals("Spot Area"))
            	spotAreaIndex = i;
            if(featureNames[i].equals("Ignored Median"))
            	ignoredMedianIndex = i;
            // Both spellings map to the same index, so either naming of this feature is accepted.
            if(featureNames[i].equals("Area To Perimeter") || featureNames[i].equals("Perimeter To Area"))
            	areaToPerimeterIndex = i;
            if(featureNames[i].equals("Position offset"))
            	positionOffsetIndex = i;
            if(featureNames[i].equals("Open Perimeter"))
            	openPerimeterIndex = i;
            if(featureNames[i].equals("Expected X"))
        		expectedXIndex = i;
            if(featureNames[i].equals("Expected Y"))
            	expectedYIndex = i;
            if(featureNames[i].equals("Offset X"))
            	offsetXIndex = i;
            if(featureNames[i].equals("Offset Y"))
            	offsetYIndex = i;
            if(featureNames[i].equals("CM-X"))
            	cmXIndex = i;
            if(featureNames[i].equals("CM-Y"))
            	cmYIndex = i;
            if(featureNames[i].equals("CM Offset"))
            	cmOffsetIndex = i;
            if(featureNames[i].equals("CM Offset-X"))
            	cmOffsetXIndex = i;
            if(featureNames[i].equals("CM Offset-Y"))
            	cmOffsetYIndex = i;
            if(featureNames[i].equals("Min Diam"))
            	minDiamIndex = i;
            if(featureNames[i].equals("Max Diam"))
            	maxDiamIndex = i;
            if(featureNames[i].equals("If Donut"))
            	ifDonutIndex = i;
            if(featureNames[i].equals("Shape Regularity Donut"))
            	shapeRegularityDonutIndex = i;
            if(featureNames[i].equals("Area To Perimeter Donut"))
            	areaToPerimeterDonutIndex = i;
            if(featureNames[i].equals("If Default Circle"))
            	ifDefaultCircleIndex = i;
            if(featureNames[i].equals("Saturation"))
            	saturationIndex = i;
    	}
    }
    
	public int getDepth(){
		return imageSet.size();
	}


	/**
	 * The first argument picks the first array dimension. Returns false when the donut index lies
	 * past that entry's feature count, or when the stored value is within 0.00001 of zero; any
	 * other value counts as true.
	 */
	public boolean isValidAt(int spot, int index){
		if (ifDonutIndex >= data[spot].length) return false;
		if (Math.abs(data[spot][ifDonutIndex][index]) < 0.00001) return false;
		return true;
	}

	/**
	 * Same near-zero test on the default-circle feature, without the bounds check.
	 */
	public boolean isDefaultCircle(int spot, int index){
		if (Math.abs(data[spot][ifDefaultCircleIndex][index]) < 0.00001) return false;
		return true;
	}

	/**
	 * Returns 1 only when a saturation feature is mapped and its value exceeds 0.5, and 0
	 * otherwise, including when the feature is unmapped.
	 */
	public int getIndexAt(int spot, int index){
		if ((saturationIndex >= 0) && (data[spot][saturationIndex][index] > 0.5)) return 1;
		return 0;
	}

	/**
	 * Returns the raw saturation value, or 0 when no saturation feature is mapped.
	 */
	public float getWeightAt(int spot, int index){
		if (saturationIndex >= 0) return data[spot][saturationIndex][index];
		return 0.0F;
	}

	/**
	 * Computes 1 − 4·atan2(stdev, mean)/π, clamped to [0, 1]. Stdev 0 with a positive mean gives
	 * 1, stdev equal to mean gives atan2 = π/4 and so 0, and stdev ≈ 0.414 × mean gives 0.5. A
	 * negative mean makes atan2 exceed π/2, which clamps to 0.
	 */
	public float getRangeAt(int spot, int index){
		return (float) Math.min(1.0, Math.max(0.0, 1.0 - 4.0*Math.atan2(data[spot][SpotFeatures.signalStdevIndex][index], data[spot][SpotFeatures.signalMeanIndex][index])/Math.PI));
	}
	
	/**
	 * The arguments come in image, location, feature order, while the array is indexed image,
	 * feature, location.
	 */
	public void setValue(int image, int index, int featureIndex, float value) {
		data[image][featureIndex][index] = value;
	}

	public float getValue(int image, int index, int featureIndex) {
		return data[image][featureIndex][index];
	}

	public String[] getNames(){
		return featureNames;
	}

        /**
         * Returns the stored array itself, so writes through it change this object's values.
         */
        public float[][][] getData(){
            return data;
        }

	/**
	 * Rebinds config, images and grid to another session and recounts meta grids; labels, counts
	 * and data are left unchanged.
	 */
	public void setSource(DataSession source){
                config = source.getConfig();
		imageSet = source.getImageSet();
		spots = source.getGrid();
		spotCount = spots.getMetaGrids().size();
	}

	/**
	 * Gathers shape regularity for every cell in columns left..right and rows upper..lower of the
	 * sub-grid, except cell (xI, yI). There is no clipping, so the rectangle must lie inside the
	 * sub-grid.
	 */
	public float[] getNeighborhoodValues(int image, SubGrid subGrid, int left, int upper, int right, int lower, int xI, int yI) {
	    int indexOffset = upper * subGrid.getColCount();
	    // One fewer than the rectangle's area, so (xI, yI) must be inside it; for columns 1..3,
	    // rows 0..2 and center (2, 1) that is 9 − 1 = 8 values.
	    float[] values = new float[(right - left + 1) * (lower - upper + 1) - 1];
	    int indexE = 0;
	    for (int y = upper; y <= lower; y++) {
	        for (int x = left; x <= right; x++) {
	            if ((x != xI) || (y != yI)) {
	                // Location = sub-grid start + row × colCount + column, where indexOffset
	                // already holds row × colCount.
	                values[indexE] = data[image][SpotFeatures.shapeRegularityIndex][subGrid.getStartIndex() + indexOffset + x];
	                indexE++;
	            }
	        }
	        indexOffset += subGrid.getColCount();
	    }
	    return values;
	}

	public float getShapeRegularityDonut(int image, int index){
		return data[image][shapeRegularityDonutIndex][index];
	}

	public float getIgnoredArea(int image, int index){
		return data[image][ignoredAreaIndex][index];
	}

	public float getSpotArea(int image, int index){
		return data[image][spotAreaIndex][index];
	}

	// spot area shifted by feature 13 and scaled by feature 14
	public float getNormalizedSpotArea(int image, int index){
		return (data[image][spotAreaIndex][index] - data[image][13][index]) / data[image][14][index];
	}

	public float getIgnoredMedian(int image, int index){
		return data[image][ignoredMedianIndex][index];
	}

	public float getAreaToPerimeter(int image, int index){
		return data[image][areaToPerimeterIndex][index];
	}

	public float getAreaToPerimeterDonut(int image, int index){
		return data[image][areaToPerimeterDonutIndex][index];
	}

	public float getPositionOffset(int image, int index){
		return data[image][positionOffsetIndex][index];
	}

	public float getShapeRegularity(int image, int index){
		return data[image][shapeRegularityIndex][index];
	}

	/**
	 * Collects shape regularity for every sub-grid cell outside the rectangle, row by row. The
	 * size subtracts the full, unclipped rectangle area, so the count matches the loop only when
	 * the rectangle lies inside the sub-grid.
	 */
	public float[] getShapeRegularityOutside(int image, SubGrid subGrid, int left, int upper, int right, int lower) {
    	float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - 
    	  ((right - left + 1) * (lower - upper + 1))];
	    int indexE = 0;
	    int indexOffset = 0;
    	for (int y = 0; y < subGrid.getRowCount(); y++) {
        	for (int x = 0; x < subGrid.getColCount(); x++) {
        		if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
        			values[indexE] = data[image][SpotFeatures.shapeRegularityIndex][subGrid.getStartIndex() + indexOffset + x];
        			indexE++;
        		}
        	}
        	indexOffset += subGrid.getColCount();
    	}
    	return values;
	}

	public float getOpenPerimeter(int image, int index){
		return data[image][openPerimeterIndex][index];
	}

	public float getCmOffset(int image, int index){
		return data[image][cmOffsetIndex][index];
	}

	/**
	 * Returns the smallest Euclidean distance, measured between expected X/Y positions, from this
	 * spot to any of its up to eight neighbors in the same sub-grid.
	 */
	public float getMinNeighborDistance(int image, int index){
        // Stays at 1E20 and is returned as is when no neighbor lies inside the sub-grid, such as
        // in a one-cell sub-grid.
        float minDist = 1E20F;
        int width = spots.getSpotCell(index).getColCount();
        int height = spots.getSpotCell(index).getRowCount();
        // Returns 0 without searching when either expected-position index is not above 0, which
        // includes the unmapped value -1.
        if ((expectedXIndex <= 0) || (expectedYIndex <= 0)) {
            return 0.0F;
        }
        // index minus the sub-grid start is taken as a row-major position within the sub-grid's width. The loop variable y
        // shifts the column and x shifts the row, which covers all 8 surrounding cells.
        int start = spots.getSpotCell(index).getStartIndex();
        int xI = (index - start) % width;
        int yI = (index - start) / width;
        for (int y = -1; y <= 1; y++) {
        	for (int x = -1; x <= 1; x++) {
    	       	  if ((xI + y >= 0) && (xI + y < width) && (yI + x >= 0) && (yI + x < height) && ((y != 0) || (x != 0))) {
    	       		  int neighborIndex = start + (yI + x) * width + (xI + y);
    	       		  // Distance between expected positions of the two spots; for a corner cell
    	       		  // only three neighbors pass the bounds test.
    	       		  float dist = (float)Math.sqrt((data[image][expectedXIndex][index] - data[image][expectedXIndex][neighborIndex]) * (data[image][expectedXIndex][index] - data[image][expectedXIndex][neighborIndex]) +
    	       				                        (data[image][expectedYIndex][index] - data[image][expectedYIndex][neighborIndex]) * (data[image][expectedYIndex][index] - data[image][expectedYIndex][neighborIndex])); 
    	       		  if (dist < minDist)
    	       			  minDist = dist;
    	       	  }
        	 }
        }
        return minDist;
	}

	/**
	 * Unlike the rectangle-only helpers, the size uses the rectangle clipped to the sub-grid. For
	 * 4 rows by 5 columns with columns −1..1 and rows 0..1, the clipped area is 2 × 2, leaving 20
	 * − 4 = 16 values, which matches the cells the loop keeps.
	 */
	public float[] getPositionOffsetOutside(int image, SubGrid subGrid, int left, int upper, int right, int lower) {
    	float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - 
    	  ((Math.min(right, subGrid.getColCount() - 1) - Math.max(left, 0) + 1) 
    	  * (Math.min(lower, subGrid.getRowCount() - 1) - Math.max(upper, 0) + 1))];
	    int indexE = 0;
	    int indexOffset = 0;
    	for (int y = 0; y < subGrid.getRowCount(); y++) {
        	for (int x = 0; x < subGrid.getColCount(); x++) {
        		if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
        			values[indexE] = data[image][SpotFeatures.positionOffsetIndex][subGrid.getStartIndex() + indexOffset + x];
        			indexE++;
        		}
        	}
        	indexOffset += subGrid.getColCount();
    	}
    	return values;
	}
	
	/**
	 * Same gathering as getNeighborhoodValues but reads the position-offset feature; the center
	 * must lie inside the rectangle for the size to fit.
	 */
	public float[] getPositionOffsetNeighbors(int image, SubGrid subGrid, int left, int upper, int right, int lower, int xI, int yI) {
	    int indexOffset = upper * subGrid.getColCount();
	    float[] values = new float[(right - left + 1) * (lower - upper + 1) - 1];
	    int indexE = 0;
	    for (int y = upper; y <= lower; y++) {
	        for (int x = left; x <= right; x++) {
	            if ((x != xI) || (y != yI)) {
	                values[indexE] = data[image][SpotFeatures.positionOffsetIndex][subGrid.getStartIndex() + indexOffset + x];
	                indexE++;
	            }
	        }
	        indexOffset += subGrid.getColCount();
	    }
	    return values;
	}
	
	public float getSignalMeanRowValue(int image, int index) {
		return data[image][SpotFeatures.signalMeanIndex][index];
	}

	/**
	 * Returns the stored per-location row, not a copy, so changes to it write into data.
	 */
	public float[] getSignalMeanRow(int image){
		return data[image][SpotFeatures.signalMeanIndex];
	}

	public float[] getSignalModeRow(int image){
		return data[image][SpotFeatures.signalModeIndex];
	}

	public float[] getSignalMedianRow(int image){
		return data[image][SpotFeatures.signalMedianIndex];
	}

	/**
	 * Returns the shape-regularity feature, not a signal measure.
	 */
	public float getSignalAt(int image, int index){
		return getShapeRegularity(image, index);
	}

	/**
	 * Returns the donut shape-regularity feature.
	 */
	public float getBackgroundAt(int image, int index){
		return getShapeRegularityDonut(image, index);
	}

	/**
	 * Returns the donut area-to-perimeter feature.
	 */
	public float getMinAt(int image, int index){
		return getAreaToPerimeterDonut(image, index);
	}

	/**
	 * Returns the area-to-perimeter feature.
	 */
	public float getMaxAt(int image, int index){
		return getAreaToPerimeter(image, index);
	}

	/**
	 * Returns the position-offset feature.
	 */
	public float getMeanAt(int image, int index){
		return getPositionOffset(image, index);
	}

	public float getMedianAt(int image, int index){
		return getSignalMedian(image, index);
	}

	/**
	 * Returns the signal-mean feature.
	 */
	public float getOffsetAt(int image, int index){
		return getSignalMeanRowValue(image, index);
	}

	public float getScaleAt(int image, int index){
		return data[image][SpotFeatures.backgroundMeanIndex][index];
	}

	public float getAlphaAt(int image, int index){
		return data[image][SpotFeatures.backgroundStdevIndex][index];
	}

	/**
	 * Sum of squared background stdev over getSize() consecutive locations starting at the
	 * sub-grid's start index, added up as a float.
	 */
	public float getBackgroundStdevEnergy(int image, SubGrid subGrid) {
        float bgStdevEnergy = 0;
        for (int i = 0; i < subGrid.getSize(); i++) {
                    bgStdevEnergy += (data[image][SpotFeatures.backgroundStdevIndex][subGrid.getStartIndex() + i]
                            * data[image][SpotFeatures.backgroundStdevIndex][subGrid.getStartIndex() + i]);
		}
        return bgStdevEnergy;
	}

    /**
     * Reads background mean over the rectangle, leaving out (xI, yI). The array is one shorter
     * only when that cell lies inside the rectangle, so a center outside it gets the full
     * rectangle area.
     */
    public float[] getBackgroundMeanNeighbors(int image, SubGrid subGrid, int left, int upper, int right, int lower,
        int xI, int yI) {
        int indexOffset = upper * subGrid.getColCount();
        float[] values = null;
        if ((xI < left) || (xI > right) || (yI < upper) || (yI > lower)) {
        	values = new float[(right - left + 1) * (lower - upper + 1)];
        }
        else {
    	    values = new float[(right - left + 1) * (lower - upper + 1) - 1];
        }
        int indexE = 0;
        for (int y = upper; y <= lower; y++) {
            for (int x = left; x <= right; x++) {
                if ((x != xI) || (y != yI)) {
                    values[indexE] = data[image][SpotFeatures.backgroundMeanIndex][subGrid.getStartIndex() + indexOffset + x];
                    indexE++;
                }
            }
            indexOffset += subGrid.getColCount();
        }
        return values;
	}
    
	/**
	 * Background mean for every sub-grid cell outside the rectangle; the size uses the rectangle
	 * clipped to the sub-grid, as in getPositionOffsetOutside.
	 */
	public float[] getBackgroundMeanOutside(int image, SubGrid subGrid, int left, int upper, int right, int lower) {
    	float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - 
    	  ((Math.min(right, subGrid.getColCount() - 1) - Math.max(left, 0) + 1) 
    	  * (Math.min(lower, subGrid.getRowCount() - 1) - Math.max(upper, 0) + 1))];
	    int indexE = 0;
	    int indexOffset = 0;
    	for (int y = 0; y < subGrid.getRowCount(); y++) {
        	for (int x = 0; x < subGrid.getColCount(); x++) {
        		if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
        			values[indexE] = data[image][SpotFeatures.backgroundMeanIndex][subGrid.getStartIndex() + indexOffset + x];
        			indexE++;
        		}
        	}
        	indexOffset += subGrid.getColCount();
    	}
    	return values;
	}
	
	/**
	 * Maps a flat spot location to its meta grid by finding the grid whose range [baseOffset,
	 * baseOffset + wellCount) holds it, and throws IllegalArgumentException when none does.
	 */
	public int findSpotIndex(int index){

                // With a single meta grid it returns 0 at once, without checking that the location
                // is in range.
                if(spotCount == 1){
                    return 0;
                }
                
		for (int i = 0; i < spotCount; i++) {
			StaggeredGrid spot = spots.getMetaGrid(i);
			if ((spot.getBaseOffset() <= index) && (index < spot.getBaseOffset() + spot.getWellCount())) return i;
		}
		throw new IllegalArgumentException("Index out of range");
	}


	public float getSignalStdev(int image, int index){
		return data[image][SpotFeatures.signalStdevIndex][index];
	}

	/**
	 * Sum of squared signal stdev over the sub-grid's consecutive locations.
	 */
	public float getSignalStdevEnergy(int image, SubGrid subGrid) {
		float energy = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			energy += (data[image][SpotFeatures.signalStdevIndex][subGrid.getStartIndex() + i] * data[image][SpotFeatures.signalStdevIndex][subGrid.getStartIndex() + i]);
		}
		return energy;
	}

	public float[] getSignalMeanOutside(int image, SubGrid subGrid, int left, int upper, int lower, int right) {
		// note the parameter order: the lower bound comes before the right one
		float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - (Math.min(right, subGrid.getColCount() - 1) - Math.max(left, 0) + 1) * (Math.min(lower, subGrid.getRowCount() - 1) - Math.max(upper, 0) + 1)];
	    int indexE = 0;
	    int indexOffset = 0;
		for (int y = 0; y < subGrid.getRowCount(); y++) {
			for (int x = 0; x < subGrid.getColCount(); x++) {
				if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
					// The array starts filled with zeros, so += here stores the value just as
					// assignment would.
					values[indexE] += data[image][SpotFeatures.signalMeanIndex][subGrid.getStartIndex() + indexOffset + x];
					indexE++;
				}
			}
			indexOffset += subGrid.getColCount();
		}
		return values;
	}
	
	// note the parameter order: the lower bound comes before the right one
	public float[] getSignalMeanNeighbors(int image, SubGrid subGrid, int left, int upper, int lower, int right, int xI, int yI) {
	    int indexOffset = upper * subGrid.getColCount();
	    float[] values = null;
        // Full rectangle size when the center is outside the rectangle, one less when it is
        // inside, matching the cells the loop keeps.
        if ((xI < left) || (xI > right) || (yI < upper) || (yI > lower)) {
        	values = new float[(right - left + 1) * (lower - upper + 1)];
        }
        else {
    	    values = new float[(right - left + 1) * (lower - upper + 1) - 1];
        }
	    int indexE = 0;
	    for (int y = upper; y <= lower; y++) {
	        for (int x = left; x <= right; x++) {
	            if ((x != xI) || (y != yI)) {
	            	values[indexE] += data[image][SpotFeatures.signalMeanIndex][subGrid.getStartIndex() + indexOffset + x];
	                indexE++;
	            }
	        }
	        indexOffset += subGrid.getColCount();
	    }
	    return values;
	}

	/**
	 * Coefficient of variation, stdev over mean; a zero mean gives an infinite or NaN result.
	 */
	public float getSignalCv(int image, int index)
	{
		return data[image][SpotFeatures.signalStdevIndex][index]/ data[image][SpotFeatures.signalMeanIndex][index];
	}

	/**
	 * Coefficient of variation for every sub-grid cell outside the clipped rectangle, worked out
	 * for each cell as stdev over mean.
	 */
	public float[] getSignalCvOutside(int image, SubGrid subGrid, int left, int upper, int right, int lower) {
		float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - 
		  ((Math.min(right, subGrid.getColCount() - 1) - Math.max(left, 0) + 1) 
		  * (Math.min(lower, subGrid.getRowCount() - 1) - Math.max(upper, 0) + 1))];
	    int indexE = 0;
	    int indexOffset = 0;
		for (int y = 0; y < subGrid.getRowCount(); y++) {
			for (int x = 0; x < subGrid.getColCount(); x++) {
				if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
					values[indexE] = data[image][SpotFeatures.signalStdevIndex][subGrid.getStartIndex() + indexOffset + x] / 
					data[image][SpotFeatures.signalMeanIndex][subGrid.getStartIndex() + indexOffset + x];
					indexE++;
				}
			}
			indexOffset += subGrid.getColCount();
		}
		return values;
	}

	/**
	 * Coefficient of variation for each rectangle cell except (xI, yI), sized like
	 * getBackgroundMeanNeighbors so a center outside the rectangle is allowed.
	 */
	public float[] getSignalCvNeighborsRatio(int image, SubGrid subGrid, int left, int upper, int right, int lower, int xI, int yI) {
	    int indexOffset = upper * subGrid.getColCount();
        float[] values = null;
        if ((xI < left) || (xI > right) || (yI < upper) || (yI > lower)) {
        	values = new float[(right - left + 1) * (lower - upper + 1)];
        }
        else {
    	    values = new float[(right - left + 1) * (lower - upper + 1) - 1];
        }
	    int indexE = 0;
	    // Only the starting value; cv is replaced for each cell before it is stored.
	    float cv = Float.NaN;
	    for (int y = upper; y <= lower; y++) {
	        for (int x = left; x <= right; x++) {
	            if ((x != xI) || (y != yI)) {
	            	cv = data[image][SpotFeatures.signalStdevIndex][subGrid.getStartIndex() + indexOffset + x]
	                    / data[image][SpotFeatures.signalMeanIndex][subGrid.getStartIndex() + indexOffset + x];
	                values[indexE] = cv;
	                indexE++;
	            }
	        }
	        indexOffset += subGrid.getColCount();
	    }
	    return values;
	}

	public float getSignalMedian(int image, int index){
		return data[image][SpotFeatures.signalMedianIndex][index];
	}

	/**
	 * Float sum of signal median over the sub-grid's getSize() consecutive locations; an empty
	 * sub-grid returns 0.
	 */
	public float getSignalMedianTotal(int image, SubGrid subGrid){
		float sum = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			sum = sum + data[image][SpotFeatures.signalMedianIndex][subGrid.getStartIndex() + i];
		}
		return sum;
	}

	public float getBackgroundMedian(int image, int index){
		return data[image][backgroundMedianIndex][index];
	}

	/**
	 * Same summing over background median.
	 */
	public float getBackgroundMedianTotal(int image, SubGrid subGrid){
		float sum = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			sum = sum + data[image][backgroundMedianIndex][subGrid.getStartIndex() + i];
		}
		return sum;
	}

	public float getSignalMode(int image, int index){
		return data[image][SpotFeatures.signalModeIndex][index];
	}

	public float getSignalModeTotal(int image, SubGrid subGrid){
		float sum = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			sum = sum + data[image][SpotFeatures.signalModeIndex][subGrid.getStartIndex() + i];
		}
		return sum;
	}

	public float getBackgroundMode(int image, int index){
		return data[image][backgroundModeIndex][index];
	}

	/**
	 * Background mode for cells outside the clipped rectangle, laid out row by row as in the other
	 * Outside helpers.
	 */
	public float[] getBackgroundModeOutside(int image, SubGrid subGrid, int left, int upper, int right, int lower) {
    	float[] values = new float[(subGrid.getRowCount() * subGrid.getColCount()) - 
    	  ((Math.min(right, subGrid.getColCount() - 1) - Math.max(left, 0) + 1) 
    	  * (Math.min(lower, subGrid.getRowCount() - 1) - Math.max(upper, 0) + 1))];
	    int indexE = 0;
	    int indexOffset = 0;
    	for (int y = 0; y < subGrid.getRowCount(); y++) {
        	for (int x = 0; x < subGrid.getColCount(); x++) {
        		if ((y < upper) || (y > lower) || (x < left) || (x > right)) {
        			values[indexE] = data[image][SpotFeatures.backgroundModeIndex][subGrid.getStartIndex() + indexOffset + x];
        			indexE++;
        		}
        	}
        	indexOffset += subGrid.getColCount();
    	}
    	return values;
	}

	/**
	 * Background mode over the rectangle without (xI, yI); the array is one shorter only when that
	 * cell is inside.
	 */
	public float[] getBackgroundModeNeighbors(int image, SubGrid subGrid, int left, int upper, int right, int lower,
			int xI, int yI) {
	    int indexOffset = upper * subGrid.getColCount();
        float[] values = null;
        if ((xI < left) || (xI > right) || (yI < upper) || (yI > lower)) {
        	values = new float[(right - left + 1) * (lower - upper + 1)];
        }
        else {
    	    values = new float[(right - left + 1) * (lower - upper + 1) - 1];
        }
        int indexE = 0;
	    for (int y = upper; y <= lower; y++) {
	        for (int x = left; x <= right; x++) {
	            if ((x != xI) || (y != yI)) {
	                values[indexE] = data[image][SpotFeatures.backgroundModeIndex][subGrid.getStartIndex() + indexOffset + x];
	                indexE++;
	            }
	        }
	        indexOffset += subGrid.getColCount();
	    }
	    return values;
	}

	public float getSignalArea(int image, int index){
		return data[image][signalAreaIndex][index];
	}


	public float getBackgroundArea(int image, int index){
		return data[image][backgroundAreaIndex][index];
	}

	public float getSignalTotal(int image, int index){
		return data[image][signalTotalIndex][index];
	}


	/**
	 * Float sum of signal total over every location of the sub-grid.
	 */
	public float getSignalTotalSum(int image, SubGrid subGrid){
		float sum = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			sum = sum + data[image][SpotFeatures.signalTotalIndex][subGrid.getStartIndex() + i];
		}
		return sum;
	}

	public float getBackgroundTotal(int image, int index){
		return data[image][backgroundTotalIndex][index];
	}

	/**
	 * Float sum of background total over every location of the sub-grid.
	 */
	public float getBackgroundTotalSum(int image, SubGrid subGrid){
		float sum = 0;
		for (int i = 0; i < subGrid.getSize(); i++) {
			sum = sum + data[image][SpotFeatures.backgroundTotalIndex][subGrid.getStartIndex() + i];
		}
		return sum;
	}

	/**
	 * Returns the shared static array, so changes through it affect every caller.
	 */
	public static String[] getDefaultLabels(){
            return defaultLabels;
    }

    /**
     * Returns the stored array, which is null unless the four-argument constructor built it.
     */
    public int[][][] getCounts(){
        return counts;
    }
}
