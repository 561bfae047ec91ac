/*
 * Holds the working data of one imaging session: a grid, an image set, an image configuration, the
 * program settings, an observable run state and the current query snapshot. Each constructor
 * builds a fresh grid, image set and settings, so sessions share none of them. createQuery packs
 * the session's image data, grid and configuration into a new Snapshot, callers keep it through
 * setCurrentQuery, and clearResults drops it again.
 */
package com.ixbenia.imagene;

import com.syrevan.observable.ObservableInt;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.spot.AbstractMeasurer;
import com.ixbenia.imagene.spot.PixelSource;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imaging.config.ImageConfig;

public class  DataSession
{
    // data states
    public static final int NONE       = 0;
    public static final int SINGLE     = 1;
    public static final int MULTI      = 2;
    public static final int COMPOSITE  = 3;

    protected Grid               	grid;
    private ImageSet  	imageData;
    protected ImageConfig               source;
    private ImageneSettings         settings;

    private ObservableInt.SettableInt             state = ObservableInt.settable(NONE);

    private Snapshot 	currentQuery;

    //--------------------------------------
    // Constructing
    //--------------------------------------

    public DataSession() {
        // Without a given configuration, the session works on one named "Local".
        this.source = new ImageConfig("Local");

        this.settings     = new ImageneSettings();
        this.grid         = new Grid();
        this.imageData 	= new ImageSet();
    }

    //--------------------------------------
    // Public interface
    //--------------------------------------
    public DataSession(ImageConfig source) {
        this.source = source;

        this.settings     = new ImageneSettings();
        this.grid         = new Grid();
        this.imageData 	= new ImageSet();
    }

    final public Grid getGrid()
    {
    	return grid;
    }

    public ImageSet getImageData()
    {
    	return imageData;
    }

    final public ImageConfig getSource(){
        return this.source;
    }

    final public ImageneSettings getSettings() {
        return this.settings;
    }

    /**
     * getState and getRunState hand out the same object, so a listener on one sees changes made
     * through the other.
     */
    final public ObservableInt.SettableInt getState() {
        return this.state;
    }

    final public ObservableInt.SettableInt getRunState() {
        return this.state;
    }

    public ImageSet getImageSet() {
        return getImageData();
    }

    final public ImageConfig getConfig() {
        return this.source;
    }

    final public void clearResults() {
        clearCurrentQuery();
    }

    final public Snapshot getCurrentQuery() {
        return this.currentQuery;
    }

    final public void setCurrentQuery(Snapshot query) {
        this.currentQuery = query;
    }

    /**
     * After this call, getCurrentQuery returns null until a new snapshot is set.
     */
    final public void clearCurrentQuery() {
        this.currentQuery = null;
    }


    //--------------------------------------
    // Internal implementation
    //--------------------------------------
    @Override
    protected void finalize () {
        System.err.println("finalizing data");
    }

    /**
     * Each call builds a new Snapshot and the session keeps no reference to it. Any GridException
     * from building it passes straight to the caller.
     */
    public  Snapshot createQuery(PixelSource pixelSource, AbstractMeasurer measurer, boolean showProgress) throws GridException {
    	return new Snapshot (getImageData(), getGrid(), pixelSource, getSource(),showProgress);
    }
}
