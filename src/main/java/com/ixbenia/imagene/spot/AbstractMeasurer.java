/*
 * Fills a per-image, per-measurement, per-spot table of float scores by walking every cell of
 * every staggered sub-grid of a grid. It then hands a per-image, per-flag, per-spot count table to
 * the grid's quality-flag renderer. One constructor keeps a Scorer and recomputes the table on
 * each getMeasures call; the other takes a finished table and never recomputes it. writeResults
 * suspends the grid's events while the renderer sets, evaluates, scores, summarises and classifies
 * flags, and resumes them later on the Swing event thread. Subclasses can hook onMeasured, which
 * runs once per spot measured.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.exceptions.MeasureException;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Measures every spot of a grid in every image, and writes the quality flag
 * counts to the grid's flag renderer.
 */
public abstract class AbstractMeasurer
{

    private ImageSet image;                                   // ImageSet to get Image data
    private Grid objects;                             // Grid to refer to SubGrids
    private Scorer measurements = null;               // Custom measurement algorithm
    private FlagRule extraOptions = null;   // Options passed to each spot measurement
    private String[] measureNames;                    // Names of the measurements
    /**
     * Passed unchanged to each flag renderer step in writeResults.
     */
    private ImageConfig settings;
    
    private float[][][] measures;                     // measures[image][property][index]
    private String[] labels;                          // labels for quality flags
    private int[][][] counts;                         // counts[image][qualityFlag][index]
    /**
     * Gene IDs read from the grid once, at construction.
     */
    String[] objectNames;
    
    /**
     * Set only by writeResults, from the grid's renderer, once that renderer is known to be a
     * SpotQualityFlags.
     */
    SpotQualityFlags flagRenderer;
    
    /**
     * Scorer-driven form: the property dimension is sized from the scorer's names and the spot
     * dimension from the grid's spot count. So 2 images, 3 names and 100 spots give a 2 by 3 by
     * 100 table of zeros until it is measured. Counts stay null when no default labels exist. A
     * GridException while reading gene IDs is rethrown as a MeasureException that carries only its
     * message.
     */
    public AbstractMeasurer( ImageSet theImages, Grid theGrid, FlagRule theExtraOptions, Scorer measurements, ImageConfig theSettings ) throws MeasureException {
        image = theImages;
        objects = theGrid;
        this.measurements = measurements;
        extraOptions = theExtraOptions;
        settings = theSettings;
        measureNames = measurements.getNames();
        labels = SpotQualityFlags.getDefaultLabels();
        measures = new float[image.size()][measureNames.length][theGrid.getSpotCount()];
        if (labels != null) {
            counts = new int[image.size()][labels.length][theGrid.getSpotCount()];
        } else {
            counts = null;
        }
        try {
            objectNames = theGrid.getGeneIDs();
        } catch (GridException e) {
            throw new MeasureException(e.getMessage());
        }
    }
    
    /**
     * Precomputed form: the scorer stays null, so getMeasures returns theMeasures as given, and
     * the count table starts zero-filled.
     */
    public AbstractMeasurer( ImageSet theImages, Grid theGrid, String[] theNames, ImageConfig theSettings, float[][][] theMeasures) throws MeasureException {
        image = theImages;
        objects = theGrid;
        this.measurements = null;
        extraOptions = null;
        settings = theSettings;
        measureNames = theNames;
        labels = SpotQualityFlags.getDefaultLabels();
        measures = theMeasures;
        counts = new int[image.size()][labels.length][theGrid.getSpotCount()];
        try {
            objectNames = theGrid.getGeneIDs();
        } catch (GridException e) {
            throw new MeasureException(e.getMessage());
        }
    }

    /**
     * Unions the bounding boxes of all cells of all meta-grids, taking the first cell's box and
     * growing it with each later one; returns null when the grid holds no cells.
     */
    private static Rectangle computeBounds( Grid theGrid ) {
        Rectangle bounds = null;
        for (int i = 0; i < theGrid.getMetaGrids().size(); i++) {
            StaggeredGrid metaGrid = theGrid.getMetaGrid(i);
            for (int j = 0; j < metaGrid.getMetaRows(); j++) {
                for (int k = 0; k < metaGrid.getMetaCols(); k++) {
                    if (bounds == null) {
                        bounds = metaGrid.getCell(j,k).getBoundingBox();
                    } else {
                        bounds.add(metaGrid.getCell(j,k).getBoundingBox());
                    }
                }
            }
        }
        return bounds;
    }
    
    public String[] getMeasureNames() {
        return measureNames;
    }

    public String[] getLabels() {
        return labels;
    }

    public int[][][] getCounts() {
        return counts;
    }

    /**
     * Every call measures all images again before returning the same array, unless the measures
     * were supplied precomputed.
     */
    public float[][][] getMeasures() {
       if (measurements != null) {
           measureAll();
       }
       return measures; 
    } 

    /**
     * Images form the outer loop, so every cell is measured for image 0 before any cell for image
     * 1; each cell writes into the shared measures table at its own spot indices.
     */
    private void measureAll()  {
        for (int imageIndex = 0; imageIndex < image.size(); imageIndex++) {
            for (int g = 0; g < objects.getMetaGrids().size(); g++) {
                StaggeredGrid metaGrid = objects.getMetaGrid(g);
                for (int i = 0; i < metaGrid.getMetaRows(); i++) {
                    for (int j = 0; j < metaGrid.getMetaCols(); j++) {
                        SubGrid cell = metaGrid.getCell(i,j);
                        measureObject(imageIndex, cell);
                    }
                }
            }
        }
    }
    

    /**
     * Note: will disable update for the object
     */
    public void writeResults() {
        // Only a SpotQualityFlags renderer can take the counts; any other renderer leaves the grid
        // untouched.
        if (!(objects.getRenderer() instanceof SpotQualityFlags)) {
            return;
        }
        // The value from suspendEvents is kept so the matching resumeEvents call can hand it back.
        final int spotIndex = objects.suspendEvents();
        flagRenderer = (SpotQualityFlags) objects.getRenderer();
        try {
            // The counts are installed first, then the renderer's flag steps run in this order,
            // all with the same settings.
            flagRenderer.setFlags(getCounts());
            flagRenderer.evaluateFlags(settings);
            flagRenderer.updateScores(settings);
            flagRenderer.updateFlagSummary(settings);
            flagRenderer.classifyFlags(settings);
        } finally {
            // Because this runs in finally, the resume is queued even when a flag step throws, so
            // events are not left suspended. It runs later on the Swing event thread, not before
            // writeResults returns.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    objects.resumeEvents(spotIndex);
                }
            });
        }
    }
    

    // Override if necessary
    protected void onMeasured() {
    }
    

    /**
     * Run the filter on a specific object.
     */
    private void measureObject( int imageIndex, SubGrid o ) {
        // col and index are declared outside the loop so the catch block can report the slot that
        // failed.
        int col = 0, index = 0;
        try {
            for (int i = 0; i < o.getSize(); i++) {
                // Each cell of the sub-grid is scored against the chosen image, and score col is
                // stored as property col.
                float[] autoExtra =  SpotImageFactory.create(image.getImage(imageIndex), o.getCell(i), extraOptions, measurements).getScores();
                // Sub-grid cell i maps to global spot i plus the sub-grid's start index, so cell 3
                // of a sub-grid starting at 40 fills spot 43.
                index = i + o.getStartIndex();
                for (col = 0; col < autoExtra.length; col++) {
                    measures[imageIndex][col][index] = (autoExtra[col]);
                }
                // Called once per spot, after all of its scores are stored.
                onMeasured();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // On an out-of-range write the table's dimensions and the failing indices are printed,
            // then the exception is rethrown unchanged.
            System.out.println("measures[" + measures.length + "][" + measures[0].length + "][" + measures[0][0].length + "]");
            System.out.println("measures[" + imageIndex + "][" + col + "][" + index + "]");
            throw e;
        }
    }


    /**
     * @param orFlags An array of flags
     * @param orFlag If true, return the logical AND of all the flags.  If false, return the logical OR.
     * @return The AND or the OR of the flags, as specified
     */
    public static boolean evaluateFlags( boolean[] orFlags, boolean orFlag ) {
        // AND starts true and OR starts false, so an empty array gives true for AND and false for
        // OR.
        boolean foundFlag = false;
        if (orFlag) {
            foundFlag = true;
        }
        // For example, {true, false} gives false when orFlag is true and true when it is false;
        // the loop never stops early.
        for (int k = 0; k < orFlags.length; k++) {
            if (orFlag && !orFlags[k]) {
                foundFlag = false;
            } if (!orFlag && orFlags[k]) {
                foundFlag = true;
            }
        }
        return foundFlag;
    }


    /**
     * Convert radio buttons into an integer.
     * 
     * @return One of: 0, 2, 3, 4.
     */
    public static int selectMode( boolean button1, boolean button2, boolean button3, int defaultValue ) {
        // Earlier buttons win: with button2 and button3 both set the result is 3, and with none
        // set it is 0.
        int btnMode = 0;
        if (button1) {
            btnMode = 2;
        } else if (button2) {
            btnMode = 3;
        } else if (button3) {
            btnMode = 4;
        }
        return btnMode;
    }

}
