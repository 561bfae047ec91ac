/*
 * Declares, without bodies, what a caller needs from an implementation: making ResourceRef handles
 * from a Swing panel or from nothing, loading, saving and exporting grids, getting and applying
 * Snapshot settings, loading images as BaseRasterWarp, storing batch state and opening resources
 * by path. What each method does with a missing or bad resource is left to the implementing class;
 * many declare throws Exception.
 */
package com.ixbenia.imagene;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.imagene.spot.BatchRunner;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.JPanel;

/** Actions on images, grids and their settings, mostly addressed through a ResourceRef. */
public interface ImageGridActions {

    /**
     * Plain int codes from 0 to 18, of the kind the operation argument of the three create methods
     * takes.
     */
    public static final int OPERATION_0 = 0;
    public static final int OPERATION_1 = 1;
    public static final int OPERATION_2 = 2;
    public static final int OPERATION_3 = 3;
    public static final int OPERATION_4 = 4;
    public static final int OPERATION_5 = 5;
    public static final int OPERATION_6 = 6;
    public static final int OPERATION_7 = 7;
    public static final int OPERATION_8 = 8;
    public static final int OPERATION_9 = 9;
    public static final int OPERATION_10 = 10;
    public static final int OPERATION_11 = 11;
    public static final int OPERATION_12 = 12;
    public static final int OPERATION_13 = 13;
    /**
     * These two equal OPERATION_0 and OPERATION_1, so no int test can tell them apart, and a
     * switch naming both members of a pair fails to compile with duplicate case labels.
     */
    public static final int OPERATION_0_ALT = 0;
    public static final int OPERATION_1_ALT = 1;
    public static final int OPERATION_14 = 14;
    public static final int OPERATION_15 = 15;
    public static final int OPERATION_16 = 16;
    public static final int OPERATION_17 = 17;
    public static final int OPERATION_18 = 18;
    
    ResourceRef createFromPanel(JPanel creator, int operation, ActionEvent action);

    ResourceRef[] createAllFromPanel(JPanel creator, int operation, ActionEvent action);

    /**
     * Takes a name string where the other two create methods take the ActionEvent.
     */
    ResourceRef createNamedFromPanel(JPanel creator, int operation, String name);
    
    File chooseFile(ActionEvent event);

    GridDataSet loadGrid(ResourceRef gr, boolean local) throws Exception;

    GridSignature loadSource(ResourceRef gr, boolean local) throws Exception;

    GridControlPoints loadGridFrom(ResourceRef gr, Grid grid,  boolean local) throws Exception;

    void saveGrid(ResourceRef gr, Grid grid, GridDataSet dataset) throws Exception;

    GridControlPoints readGrid(ResourceRef gr) throws Exception;

    void exportGrid(ResourceRef gr, Grid grid) throws Exception;

    void applyConfig(ResourceRef gr, Snapshot config, DataSession o, boolean updateScene) throws Exception;

    void applySettings(ResourceRef gr, Snapshot config, DataSession o, boolean replace) throws Exception;

    public Snapshot getConfig(ResourceRef gr) throws Exception;

    public boolean isReady(ResourceRef newctx);

    public BaseRasterWarp loadImage(ResourceRef getctx, int index) throws Exception;

    /**
     * storeState and retrieveState pass a BatchRunner.BatchSet in and out for a ResourceRef.
     */
    public void storeState(ResourceRef ctx, BatchRunner.BatchSet state) throws Exception ;

    public BatchRunner.BatchSet retrieveState(ResourceRef ctx) throws Exception;

    public ImageConfig getProcessor(ResourceRef ctx) throws Exception;

	/**
	 * The ImageConfig comes before the ResourceRef here, the reverse of the order most methods
	 * use.
	 */
	public void setProcessor(ImageConfig config, ResourceRef ctx) throws Exception;

	public ResourceRef createContext();

	public void dispose(DataSession application_scope_object);

	/**
	 * Unlike loadImage, which takes one index and returns one image, this returns an array and
	 * takes a viewport and the loadAndReg flag.
	 */
	public BaseRasterWarp[] loadImages(ResourceRef imgsctx, AffineViewPort st, boolean  loadAndReg) throws Exception;

	public String getPath(ResourceRef ctx) throws Exception;

	public InputStream openResource(String resource_path, String base_resource_path) throws Exception;

	public void setBusy(boolean working);

    public void clearCache();
}
