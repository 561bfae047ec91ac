/*
 * Captures a region's state so it can be saved and restored: one ImageEntry per loaded image, one
 * MeasureSet of per-spot values and flags per image, a grid, a separate copy of the image settings
 * and a reified flag. toMap2 and fromMap2 turn this into nested maps and back, and each nested
 * class does the same for its own part. loadAll restores a region in a fixed order: images, then
 * parameters, then the grid, then measurements, because the measurement step reads the restored
 * grid and settings. loadFrom restores only images and grid. refresh reapplies settings and then
 * notifies the registered RegionListeners.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.exceptions.MeasureException;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.UiSettings;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imaging.config.ConfigMaps;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ErrorDialog;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saved state of a region: images, measurements, grid and parameters.
 */
public class Snapshot {
	/**
	 * Keys of the map written by toMap2 and read by the map constructor; renaming one stops maps
	 * written with the old key from loading.
	 */
	public final static String IMAGES_KEY = "images";
	public final static String MEASURES_KEY = "measures";
	public final static String GRID_KEY = "grid";
	public final static String PARAMETERS_KEY = "parameters";
	public final static String REIFIED_KEY = "reified";

	/**
	 * Index i of images and index i of measures describe the same image; both arrays get the image
	 * count of the data set at capture time.
	 */
	public ImageEntry[] images;
	public MeasureSet[] measures;
	public Grid grid;
	public ParameterSet parameters;
	public boolean reified;

	/**
	 * Both constructors create the listener list; being transient, it and notifyEnabled are left
	 * at null and false when an instance comes back through Java serialization, which is why
	 * addListener recreates the list and resets the flag.
	 */
	private transient ArrayList listeners;
	private transient boolean notifyEnabled = true;
	
	/**
	 * Images and measures are compared element by element through Arrays.equals, so the equals
	 * methods of ImageEntry and MeasureSet decide; the grid is compared with its own equals.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof Snapshot)) return false;
		Snapshot s=(Snapshot)o;
		if(!Arrays.equals(images, s.images)) return false;
		if(!Arrays.equals(measures, s.measures)) return false;
		if(!grid.equals(s.grid)) return false;
		// parameters are not compared
		if(reified!=s.reified) return false;
		return true;
	}
	
	/**
	 * Expects a Map shaped like the one toMap2 returns; any other object fails the cast with
	 * ClassCastException.
	 */
	public static Snapshot fromMap2(Object o) {
		return new Snapshot( (Map)o );
	}

	/**
	 * Lists keep the image order, so entry i of the images list and entry i of the measures list
	 * still refer to the same image after a round trip.
	 */
	public Object toMap2() {
		Map m = new HashMap();
		/* Add each image */
		List image_list = new ArrayList();
		for ( int i=0; i<images.length; i++ ) {
			image_list.add( images[i].toMap() );
		}
		m.put( IMAGES_KEY, image_list );
		/* Add each measure set */
		List measure_list = new ArrayList();
		for ( int i=0; i<measures.length; i++ ) {
			measure_list.add( measures[i].toMap() );
		}
		m.put( MEASURES_KEY, measure_list );
		/* Add the grid */
		m.put( GRID_KEY, grid.toMap() );
		m.put( PARAMETERS_KEY, parameters.toMap() );

		// The boolean is boxed so that the map constructor can read it back with a Boolean cast.
		m.put( REIFIED_KEY, (Boolean)reified );

		return (Object)m;
	}

	/* Rebuilds a snapshot from a map produced by toMap2. */
	private Snapshot(Map m) {
		/* First reconstruct the images list */
		List l = (List)m.get( Snapshot.IMAGES_KEY );
		// The array is sized from the stored list, so the snapshot gets exactly as many images as
		// were saved; a missing key gives a null list and fails at size().
		images = new ImageEntry[l.size()];
		for ( int i=0; i<images.length; i++ ) {
			images[i] = ImageEntry.fromMap(l.get(i));
		}
		/* Now the measurements */
		l = (List)m.get( Snapshot.MEASURES_KEY );
		measures = new MeasureSet[l.size()];
		for ( int i=0; i<measures.length; i++ ) {
			measures[i] = MeasureSet.fromMap(l.get(i));
		}
		/* Now the grid */
		grid = Grid.fromMap( m.get( Snapshot.GRID_KEY ));
		/* Now the settings */
		parameters = ParameterSet.fromMap( m.get( Snapshot.PARAMETERS_KEY ));
		// Unboxing needs the key to be present; a map without it throws NullPointerException here.
		reified = ((Boolean)m.get( Snapshot.REIFIED_KEY )).booleanValue();
		// Without this list, refresh would fail when it reaches notifyListeners.
		listeners = new ArrayList();
	}

	/**
	 * Records one ImageEntry per image of dataSet and a grid built through Grid's copying
	 * constructor rather than the live reference. It then builds one MeasureSet per image from the
	 * first-dimension slice i of the source's arrays. The source arrays must therefore hold at
	 * least dataSet.size() entries in their first dimension.
	 */
	public Snapshot(ImageSet dataSet, Grid grid, PixelSource source,
			ImageConfig settings, boolean reified) throws GridException {
		this.images = new ImageEntry[dataSet.size()];
		for (int i = 0; i < images.length; i++) {
			this.images[i] = new ImageEntry(dataSet.getImage(i));
		}

		this.grid=new Grid(grid);
		
		measures = new MeasureSet[images.length];
		String[] names;
		int[][][] counts;
		float[][][] values;
		float[][][] quality = null;
		String[] flagNamesTmp = null; 
		PixelSource source1;

		// Only a SpotQualityFlags source supplies quality measurements and its own labels; any
		// other source leaves quality null and takes SpotFeatures' default labels.
		if (source instanceof SpotQualityFlags) {
			source1 = (SpotQualityFlags) source;
			names = ((SpotQualityFlags) source1).getNames();	
			values = ((SpotQualityFlags) source1).getData();
			quality = ((SpotQualityFlags) source1).getMeasurements();
			counts = ((SpotQualityFlags) source1).getCounts();	
			flagNamesTmp = SpotQualityFlags.getDefaultLabels();
		
		} else {
			names = source.getNames();
			values = source.getData();
			counts = source.getCounts();
			flagNamesTmp = SpotFeatures.getDefaultLabels();
		}
			
		// All measure sets share the same names array; the visible subset is recomputed for each
		// image from the same settings, so it comes out the same every time.
		for (int i = 0; i < images.length; i++) {
			measures[i] = new MeasureSet(
				names,
				filterAvailable(
					settings,
					names),
				values[i],
				(quality == null) ? null : quality[i],
				(counts == null) ? null : counts[i],
				flagNamesTmp); 
		}


		// ParameterSet copies the settings into its own ImageConfig, so later changes to settings
		// are not seen here.
		parameters = new ParameterSet(settings);

		this.reified = reified;
		
		listeners = new ArrayList();
	}

	/**
	 * Builds a new ParameterSet from config and does not touch this snapshot.
	 */
	public ParameterSet newParameters(ImageConfig config) {
		return new ParameterSet(config);
	}

	/**
	 * Copies the region's current settings into the stored parameters, the opposite direction to
	 * setParameters.
	 */
	public void applyParameters(DataSession region) {
		ImageConfig settings = region.getSource();
		parameters.setSettings(settings);
	}

	/**
	 * Order matters: the parameters are updated first, then each measure set's visible names are
	 * filtered against the region's settings, and only then are listeners told of the change.
	 */
	public void refresh(DataSession region) {
		applyParameters(region);
		for (int i = 0; i < measures.length; i++) {
			measures[i].setNamesShown(filterAvailable(region.getSource(),
					measures[i].names));
		}
		notifyListeners();
	}

	/**
	 * Reads the first image's mask, so at least one measure set must exist; the outer class can
	 * reach the private field directly.
	 */
	public boolean[] getShownFlags() {
		return measures[0].shown;
	}

	public int getShown() {
		return 100;		
	}

	/* Tells whether the given measure is computed under the given settings. */
	public boolean isMeasureAvailable(ImageConfig set, String measureName) {
		// Names are matched exactly and case-sensitively; each Signal and Background pair depends
		// on the same setting, so switching the mean off hides both means.
		if (measureName.equals("Signal Mean")) {
			return set.isMeanEnabled();

		} else if (measureName.equals("Background Mean")) {
			return set.isMeanEnabled();
		} else if (measureName.equals("Signal Median")) {
			return set.isMedianEnabled();

		} else if (measureName.equals("Background Median")) {
			return set.isMedianEnabled();
		} else if (measureName.equals("Signal Mode")) {
			return set.isModeEnabled();

		} else if (measureName.equals("Background Mode")) {
			return set.isModeEnabled();
		} else if (measureName.equals("Signal Area")) {
			return set.isAreaEnabled();

		} else if (measureName.equals("Background Area")) {
			return set.isAreaEnabled();
		} else if (measureName.equals("Signal Total")) {
			return set.isTotalEnabled();

		} else if (measureName.equals("Background Total")) {
			return set.isTotalEnabled();
		} else if (measureName.equals("Signal Stdev")) {
			return set.isStdevEnabled();
		} else if (measureName.equals("Background Stdev")) {
			return set.isStdevEnabled();
		} else if (measureName.equals("Shape Regularity")) {
			return set.isShapeRegularityEnabled();
		} else if (measureName.equals("Ignored Area")) {
			return set.isIgnoredAreaEnabled();
		} else if (measureName.equals("Spot Area")) {
			return set.isSpotAreaEnabled();
		} else if (measureName.equals("Ignored Median")) {
			return set.isIgnoredMedianEnabled();
		}else if (measureName.equals("Area To Perimeter")
			|| measureName.equals("Perimeter To Area")) {
			// Both spellings depend on the same setting; loadMeasurements also renames "Perimeter
			// To Area" to "Area To Perimeter" in stored data.
			return set.isAreaToPerimeterEnabled();
		}else if (measureName.equals("Position offset")) {
			return set.isPositionOffsetEnabled();
		}else if (measureName.equals("Open Perimeter")) {
			return set.isOpenPerimeterEnabled();
		}else if ( measureName.equals("XCoord")) {
			// Coordinates, diameters and centre-of-mass positions are available under any
			// settings.
			return true;
		}else if ( measureName.equals("YCoord")) {
			return true;
		}else if ( measureName.equals("Diameter")) {
			return true;
		}else if ( measureName.equals("Expected X")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("Expected Y")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("Offset X")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("Offset Y")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("CM-X")) {
			return true;
		}else if ( measureName.equals("CM-Y")) {
			return true;
		}else if ( measureName.equals("CM Offset")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("CM Offset-X")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("CM Offset-Y")) {
			return set.isPositionOffsetEnabled();
		}else if ( measureName.equals("Min Diam")) {
			return true;
		}else if ( measureName.equals("Max Diam")) {
			return true;
		}else if ( measureName.equals("If Default Circle")) {
			return false;
		}
		else		
			return false;
	}

	/**
	 * The mask runs parallel to measureNames: mask[i] is true when measureNames[i] is computed
	 * under set.
	 */
	private boolean[] getMeasureMask(ImageConfig set, String[] measureNames) {
		boolean[] mask = new boolean[measureNames.length];
		for (int i = 0; i < mask.length; i++) {
			mask[i] = isMeasureAvailable(set, measureNames[i]);
		}
		return mask;
	}

	/**
	 * Keeps the order of measureNames. An empty input gives an empty array.
	 */
	public String[] filterAvailable(ImageConfig set, String[] measureNames) {
		// Two passes, first counting and then copying, size the result exactly. Example: {"Signal
		// Mean", "XCoord", "Signal Median"} with the mean on and the median off gives the mask
		// {true, true, false}, a count of 2 and the result {"Signal Mean", "XCoord"}. Unknown
		// names fall to the final else and are dropped.
		boolean[] mask = getMeasureMask(set, measureNames);
		int validCount = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) validCount++;
		}
		String[] newNames = new String[validCount];
		int j = 0;
		for (int i = 0; i < mask.length; i++) {
			if (mask[i]) {
				newNames[j++] = measureNames[i];
			}
		}
		return newNames;
	}

	public final int getImageCount() {
		return images.length;
	}
	
	/**
	 * Each stage prints its stack trace and rethrows a plain Exception with a fixed message, so
	 * callers see which stage failed but not the cause. The grid is locked while images and
	 * parameters load and unlocked before the grid is assigned. Measurements come last because
	 * they use the restored grid and settings.
	 */
	public void loadAll( DataSession region, ResourceRef grri ) throws Exception {

		region.getGrid().setEditable(false);
		
		long currentTime1 = System.currentTimeMillis();

		try {
			loadImages(region);

		} catch( Exception e) {
				    
		  e.printStackTrace();
		    throw new Exception("Unable to load the image!");
		}

		long currentTime2 = System.currentTimeMillis();
		// Dividing by 1000. gives seconds as a double; 1530 ms prints as 1.53.
		System.err.println("popImages time:"+(currentTime2-currentTime1)/1000.);

		currentTime1 = System.currentTimeMillis();
		try {
			this.setParameters( region.getSource() ); 
	
		} catch( Exception e ) {
				    
			e.printStackTrace();
				    throw new Exception("Unable to load parameters!");
		}
		
		currentTime2 = System.currentTimeMillis();
		System.err.println("pop params time:"+(currentTime2-currentTime1)/1000.);
		
		currentTime1 = System.currentTimeMillis();
		region.getGrid().setEditable(true);

		boolean snapLoad = true;

		try {
			loadGrid(region.getGrid(), grri, region, snapLoad);
	
		} catch( Exception e ) {
				    
			e.printStackTrace();
				    throw new Exception("Unable to load grid!");
		}

		currentTime2 = System.currentTimeMillis();
		System.err.println("pop grid time:"+(currentTime2-currentTime1)/1000.);
		
		currentTime1 = System.currentTimeMillis();

		PixelSource e = null;
		
		try {
			// loadMeasurements installs a SpotQualityFlags object as the grid renderer and returns
			// it.
			e = loadMeasurements(region);
		} catch( Exception ex ) {
			ex.printStackTrace();
			throw new Exception("Unable to load measurements!");		
		}

		currentTime2 = System.currentTimeMillis();
		System.err.println("pop measurements time:"+(currentTime2-currentTime1)/1000.);
		
		currentTime1 = System.currentTimeMillis();

		try {
			// Links the returned flags object to the region once measurements are in place; a
			// failure here is rethrown without printing the cause.
			if(e!=null)
			e.setSource(region);

		} catch( Exception ex1 ) {
			throw new Exception("Unable to load quality measurements!");		
		}
		
		currentTime2 = System.currentTimeMillis();
		System.err.println("fill globals time:"+(currentTime2-currentTime1)/1000.);
	}
	
	/**
	 * Unlike loadAll, only images and grid are restored; the region's parameters and measurements
	 * are left as they are, and the cause of an image failure is discarded.
	 */
	public void loadFrom(DataSession region, ResourceRef grri, ImageGridActions ops) throws Exception {

		try {
			openImagesWithGrid(region.getImageData(),
					      ops,
					      region.getSettings().getUiSettings(),
					      grri);
		} catch( Exception e) {			
				    
		    throw new Exception("Unable to load images");
		}

		try {
			loadGrid(region.getGrid(), grri, region, false);
		} catch( Exception e ) {
			e.printStackTrace();
			throw new Exception("Unable to load grid!");
		}
	}
	
	
	/**
	 * Takes the grid actions from the GUI singleton, so the GUI instance must exist before loadAll
	 * is called.
	 */
	private void loadImages(DataSession region) throws Exception {			
		openImages( region.getImageData(),
				   ImageneGui.getInstance().getGridActions(),
				   region.getSettings().getUiSettings() );
	}
	
	/**
	 * Reopens every stored image in entry order and adds it to dataset. When an image fails to
	 * open, the user is warned and asked to pick the file, and the entry's path and fileName take
	 * the chosen location, so a later toMap2 stores it. This repeats until a load succeeds or the
	 * chooser returns no reference, which throws and leaves dataset holding only the images loaded
	 * before it.
	 */
	private void openImages(	ImageSet dataset,
								ImageGridActions ops,
								UiSettings settings ) throws Exception {

	  	// Cleared first so that, when every image loads, the dataset holds only this snapshot's
	  	// images, in entry order.
	  	dataset.removeAllImages();
	
	  	for ( int i=0; i<images.length; i++ ) {
	  	  	
	  	  	BaseRasterWarp result = null;

			try {
	  	  	
	  	  	  	// Extensions are compared ignoring case, so "scan.IMG" is opened from its path,
	  	  	  	// while any other extension, including an empty one, goes through a stream from
	  	  	  	// ops with the extension passed as the format.
	  	  	  	if(getExtension(images[i].getFileName()).equalsIgnoreCase("inf") ||
	  	  	  		getExtension(images[i].getFileName()).equalsIgnoreCase("img")) {
					/* opened directly from its path */
					result = BaseRasterWarp.openFileAt(images[i].path,
		  	  	  									   images[i].getFileName(),
		  	  	  									   images[i].channel,
		  	  	  									   null );
	  	  	  	} else {
					System.out.println("TIF!");
					result = 
							BaseRasterWarp.openStream(
	          
	          		   		ops.openResource(
	          		   		         images[i].path,
	          		   		   		 images[i].getFileName()
								),
								images[i].getFileName(),
			  	  	  			images[i].channel,
			  	  	  			getExtension(images[i].getFileName()),
			  	  	  			null
					);
	  	  	  	}			
				// The directory is set only when a path is stored; in the retry branch below it is
				// always set, because the path was just taken from the chosen file.
				if(images[i].path != null) result.setDirectory(images[i].path);
			} catch( Exception e1 ){ 
				System.out.println( e1.getMessage() );
				boolean needTrying = true;

				/* ask the user to locate the file until it loads or the choice is cancelled */
				while(needTrying) {
					// Cleared at the top of each pass; only a failed retry sets it again, so the
					// loop ends after the first successful load.
					needTrying = false;
					ErrorDialog.showWarning( "Unable to load the image file: " + images[i].getFileName() + ". \nPlease try to locate the file manually" );

					File file = null;
					ResourceRef grri = ops.createNamedFromPanel( null, 10, images[i].getFileName());
					// A null reference means the user gave no file; the exception ends this method
					// and the whole image load.
					if ( grri.getReference() == null ) {
			
						throw new Exception("Unable to load the image file: " + images[i].getFileName());
					} else {
						file = new File(grri.getReference().toString());
						// The entry itself is changed, so the new location stays in the snapshot
						// even if the retry load fails and the user is asked again.
						images[i].path = new String(file.getParent());
						images[i].fileName = new String(file.getName());

						try {
							if(getExtension(images[i].getFileName()).equalsIgnoreCase("inf") ||
		  	  							getExtension(images[i].getFileName()).equalsIgnoreCase("img")) {
								/* opened directly from its path */
								result = BaseRasterWarp.openFileAt(images[i].path,
		  	  	  									   images[i].getFileName(),
		  	  	  									   images[i].channel,
		  	  	  									   null );
	  	  	  	} else {
			
				result = BaseRasterWarp.openStream(
	          
	          		   		ops.openResource(
	          		   		         images[i].path,
	          		   		   		 images[i].getFileName()
	        					),
	        					images[i].getFileName(),
			  	  	  			images[i].channel,
			  	  	  			getExtension(images[i].getFileName()),
			  	  	  			null
				);
	  	  	  	}			
				result.setDirectory(images[i].path);
							
						} catch( Exception e2 ){ 
					
							System.out.println( e2.getMessage() );
							needTrying = true;
						}

			                	}
				}
			}
			
        	// result is non-null here: either the first attempt succeeded or the retry loop ended
        	// with a successful load, since a cancel throws instead.
        	result.setTransform(images[i].transform);
			result.getStatistics().setLevels(settings.getRemapLowerBound(),
												settings.getRemapUpperBound(),
												settings.getRemapCenter(),
												settings.getRemapCenterY());
			// The value returned by addImage is passed straight to setImageFlag together with the
			// stored inverted flag.
			dataset.setImageFlag(dataset.addImage(result),
									   images[i].inverted);		
		}
	}

	/**
	 * Follows the same steps as openImages; the grid actions come from the caller instead of the
	 * GUI singleton.
	 */
	private void openImagesWithGrid(	ImageSet dataset,
											ImageGridActions ops,
											UiSettings settings,
											ResourceRef grri ) throws Exception {

	  	dataset.removeAllImages();
	
	  	for ( int i=0; i<images.length; i++ ) {
	  	  	
	  	  	BaseRasterWarp result = null;

			try {
	  	  	
	  	  	  	if(getExtension(images[i].getFileName()).equalsIgnoreCase("inf") ||
	  	  	  		getExtension(images[i].getFileName()).equalsIgnoreCase("img")) {
					/* opened directly from its path */
					result = BaseRasterWarp.openFileAt(images[i].path,
		  	  	  									   images[i].getFileName(),
		  	  	  									   images[i].channel,
		  	  	  									   null );
	  	  	  	} else {
					result = 
							BaseRasterWarp.openStream(
	          
	          		   		ops.openResource(
	          		   		         images[i].path,
	          		   		   		 images[i].getFileName()
								),
								images[i].getFileName(),
			  	  	  			images[i].channel,
			  	  	  			getExtension(images[i].getFileName()),
			  	  	  			null
					);
	  	  	  	}			
				if(images[i].path != null) result.setDirectory(images[i].path);
			} catch( Exception e1 ){ 
				System.out.println( e1.getMessage() );
				boolean needTrying = true;

				/* ask the user to locate the file until it loads or the choice is cancelled */
				while(needTrying) {
					needTrying = false;
					ErrorDialog.showWarning( "Unable to load the image file: " + images[i].getFileName() + ". \nPlease try to locate the file manually" );

					File file = null;
					// Kept separate from the grri parameter; it holds only the file the user picks
					// for this image.
					ResourceRef grri2 = ops.createNamedFromPanel( null, 10, images[i].getFileName());
					if ( grri2.getReference() == null ) {
			
						throw new Exception("Unable to load the image file: " + images[i].getFileName());
					} else {
						file = new File(grri2.getReference().toString());
						images[i].path = new String(file.getParent());
						images[i].fileName = new String(file.getName());

						try {
							if(getExtension(images[i].getFileName()).equalsIgnoreCase("inf") ||
		  	  							getExtension(images[i].getFileName()).equalsIgnoreCase("img")) {
								/* opened directly from its path */
								result = BaseRasterWarp.openFileAt(images[i].path,
		  	  	  									   images[i].getFileName(),
		  	  	  									   images[i].channel,
		  	  	  									   null );
	  	  	  	} else {
			
				result = BaseRasterWarp.openStream(
	          
	          		   		ops.openResource(
	          		   		         images[i].path,
	          		   		   		 images[i].getFileName()
	        					),
	        					images[i].getFileName(),
			  	  	  			images[i].channel,
			  	  	  			getExtension(images[i].getFileName()),
			  	  	  			null
				);
	  	  	  	}			
				result.setDirectory(images[i].path);
							
						} catch( Exception e2 ){ 
					
							System.out.println( e2.getMessage() );
							needTrying = true;
						}

			                	}
				}
			}
			
        	result.setTransform(images[i].transform);
			result.getStatistics().setLevels(settings.getRemapLowerBound(),
												settings.getRemapUpperBound(),
												settings.getRemapCenter(),
												settings.getRemapCenterY());
			dataset.setImageFlag(dataset.addImage(result),
									   images[i].inverted);		
		}
	}
	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is last.
	 * Examples: "a.tif" gives "tif", "x.b.img" gives "img", and both "a." and "noext" give "".
	 */
	private String getExtension(String name){
		int inx = name.lastIndexOf('.');
		if (inx >= 0 && inx < name.length() - 1) {
			return name.substring(inx + 1);
		}
		return "";
	}

	/* Rebuilds the quality flags from the stored measures and recomputes the flag counts. */
	private PixelSource loadMeasurements(DataSession region) {
		// Rebuilds a SpotQualityFlags object from the stored arrays, installs it as the grid
		// renderer and recomputes flag counts with a Quantifier over the region's images. It then
		// replaces every measure set with one built from the flags object. The first measure set's
		// names stand for all images.
		float[][][] values = new float[images.length][][];

		float[][][] quality = new float[images.length][][];

		// Renames the entry in place in the first measure set only; the other sets are rebuilt
		// from e.getNames() at the end.
		for(int j=0;j<measures[0].names.length;j++) 
			if	(measures[0].names[j].equals("Perimeter To Area")) {
				measures[0].names[j] = new String("Area To Perimeter");	
			}

		for (int i = 0; i < images.length; i++) {
			// The stored arrays are used directly rather than copied.
			values[i] = measures[i].values;
			quality[i] = measures[i].quality;
		}
		
		SpotFeatures.mapFeatureIndices(measures[0].names);

		String[] gids = null; //these are names of the spots
		
		try {
			gids = grid.getGeneIDs();	
		} catch (GridException e) {
			// The checked GridException is wrapped, so it reaches loadAll as a RuntimeException
			// and becomes "Unable to load measurements!".
			throw new RuntimeException(e);
		}
		
		SpotQualityFlags e = new SpotQualityFlags(
			region, values, quality, measures[0].names, gids);
		
	    // Stored flag names are kept only when there are more than 11; with 11 or fewer, the
	    // defaults are reset and every measure set gets the default labels.
	    if (measures[0].flagNames != null && measures[0].flagNames
																	.length > 11) {
		    SpotQualityFlags.setFlagNames(measures[0].flagNames);
		
	    }else {
			
		    SpotQualityFlags.setDefaultFlagNames(null);
		    SpotQualityFlags.resetFlagNames();
		    for (int i = 0; i < images.length; i++) {
			    measures[i].flagNames = SpotQualityFlags.getDefaultLabels();	
		    }	
	    }
		region.getGrid().setRenderer(e);

		float[][][] measureLoadValues;
		
		measureLoadValues = new float[images.length][][];
		
		for (int i = 0; i < images.length; i++) {
			measureLoadValues[i] = measures[i].values;
		}

		ImageneGui.getInstance().setPreviewEnabled(false);
		// With no stored flag matrix, or one of 12 rows or fewer, quality-flag calculation is
		// switched off in the region's settings before quantifying; the preview is disabled around
		// this change.
		if (measures[0].flags == null
			   || measures[0].flags.length <= 12) {
			region.getSource().setCalcQualityFlags(false);
			
		}
		ImageneGui.getInstance().setPreviewEnabled(true); 
		
		 Quantifier q=null;		
			try {
				// Runs the measurer on the region's images and grid, using the stored values
				// instead of measuring pixels again, then takes its per-image flag counts.
				q = new Quantifier(region.getImageData(),
							region.getGrid(), measures[0].names,
							region.getSource(), measureLoadValues);

				q.writeResults();
				
				int[][][] quantifyFlags = q.getCounts();
				
				// Row 11 exists only when there are more than 11 rows; each image's stored row 11
				// then replaces the computed one, so those values survive recomputation. Each
				// measure set must have a non-null flags array, though only the first is checked.
				if (measures[0].flags != null
					   && measures[0].flags.length
					   > 11)  {
					/* keep the stored flag 11 values */
					for (int i = 0; i < images.length; i++) {
						quantifyFlags[i][11] = measures[i].flags[11];
					}
				}

				e.setFlags(quantifyFlags);
				for (int i = 0; i < images.length; i++) {
					if (measures[i].flags == null) {
						measures[i].flags = e.getCounts()[i];
					}
				}				
				for (int i = 0; i < images.length; i++) {
				    // Every entry is replaced, so the stored namesShown is recomputed from the
				    // region's current settings, and each flags array becomes e.getCounts()[i].
				    measures[i] = new MeasureSet(
					   e.getNames(),
					   filterAvailable(region.getSource(), e.getNames()),
					   e.getData()[i],
					   e.getMeasurements()[i],
					   e.getCounts()[i],
						SpotQualityFlags.getDefaultLabels());
				}

			} catch (MeasureException ge) {
				// A MeasureException is only reported; the flags object is still returned and
				// loading goes on without the recomputed counts.
				ErrorDialog.reportError(ge);
				
			}
		
		
		return e;
	}

	public void loadGrid( Grid grid, ResourceRef grri, DataSession region, boolean snapLoad) throws IOException {
		
		// The live grid takes its state from this snapshot's grid through assignFrom.
		grid.assignFrom(this.grid);
	}

	/**
	 * Copies the stored parameters into the given settings.
	 */
	public void setParameters(ImageConfig settings) {
		// The stored parameters travel through a flat map into settings, the reverse direction of
		// applyParameters.
		ConfigMaps.updateParametersFlat(
			settings, ConfigMaps.toFlatMap(this.parameters.settings));
	}

	public void unsupported(ImageConfig settings) {
		// Always throws, whatever the settings.
		throw new UnsupportedOperationException();
	}

	/**
	 *  Adds the specified listener to receive events from this object.
	 *
	 *@param  listener  the listener to add
	 */
	public void addListener(RegionListener listener) {
		
		// A null list means the transient field was not restored, so it is created here and
		// notification is switched on again.
		if(listeners == null){
			listeners = new ArrayList();
			notifyEnabled=true;
		}	
		listeners.add(listener);	
	}

	/**
	 * Removes the specified listener so that it no longer receives events
	 * from this object.
	 */
	public void removeListener(RegionListener listener) {
		// Needs the list to exist, which holds after either constructor or addListener.
		listeners.remove(listener);
		
	}

	/**
	 *  Notifies listeners.
	 */
	void notifyListeners() {
		RegionListener listener;
		Iterator it;

		// When notifyEnabled is false nothing is sent; otherwise listeners are called in
		// registration order, all with one shared SpotEvent.
		if (notifyEnabled) {
			it = listeners.iterator();
			SpotEvent e=new SpotEvent(this);
			while (it.hasNext()) {
				System.out.println("Snapshot changed...");
				listener = (RegionListener) it.next();
				listener.regionChanged(e);
			}
		}

	}


	/**
	 * Only logs; no resources are released.
	 */
	protected void finalize() {
		System.err.println("finalizing Snapshot");
	}

	/**
	 * A private subclass whose only role is to reach AbstractMeasurer's constructor with stored
	 * values, for loadMeasurements.
	 */
	private static class Quantifier extends AbstractMeasurer {

		Quantifier(ImageSet images, Grid grid, String[] m,
				ImageConfig settings, float[][][] measureValues)
																			throws
				MeasureException {
			super(images, grid, m, settings, measureValues);
	
		}

	
	}
	
	
	/**
	 * Holds one image's measurement names, per-spot values and quality, the visible subset of
	 * names, flag counts and flag labels. toMap puts these arrays themselves into the map, not
	 * copies.
	 */
	public static class MeasureSet {

		public final static String NAMES_KEY = "names";
		public final static String VALUES_KEY = "values";
		public final static String QUALITY_KEY = "quality";
		public final static String NAMES_SHOWN_KEY = "namesShown";
		public final static String FLAGS_KEY = "flags";
		
		public final static String FLAG_NAMES_KEY = "flagNames";
		
		public final String[] names;
		public float[][] values;
		public float[][] quality;
		public String[] namesShown;
		/**
		 * Parallel to names: shown[i] is true when names[i] appears in namesShown. It is kept out
		 * of the map and rebuilt by updateShown.
		 */
		private transient boolean[] shown;
		public int [][] flags;	
		public String[] flagNames;
		
		public Object toMap() {
			Map m = new HashMap();
			m.put( NAMES_KEY, names );
			m.put( VALUES_KEY, values );
			m.put( QUALITY_KEY, quality );
			m.put( NAMES_SHOWN_KEY, namesShown );
			m.put( FLAGS_KEY, flags );
			m.put( FLAG_NAMES_KEY, flagNames );
			return (Object) m;
		}

		public static MeasureSet fromMap(Object o) {
			return new MeasureSet( (Map)o );
		}

		private MeasureSet(Map m) {
			this.names = (String[])m.get(NAMES_KEY);
			this.values = (float [][])m.get(VALUES_KEY);
			this.quality = (float [][])m.get(QUALITY_KEY);
			this.namesShown = (String[])m.get(NAMES_SHOWN_KEY);
			this.flags = (int [][])m.get(FLAGS_KEY);
			this.flagNames = (String[])m.get(FLAG_NAMES_KEY);
			updateShown();
		}
		
		/**
		 * Each row of values, quality and flags is compared with Arrays.equals, since
		 * Arrays.equals on the outer arrays would compare row references only. The derived shown
		 * mask is compared too.
		 */
		public boolean equals(Object o) {
			if(!(o instanceof MeasureSet)) return false;
			MeasureSet s=(MeasureSet)o;
			if(!Arrays.equals(names, s.names)) return false;

			if(values.length!=s.values.length) return false;
			for(int i=0; i<values.length; i++) {
				if(!Arrays.equals(values[i], s.values[i])) return false;
			}

			if(quality.length!=s.quality.length) return false;
			for(int i=0; i<quality.length; i++) {
				if(!Arrays.equals(quality[i], s.quality[i])) return false;
			}

			if(!Arrays.equals(namesShown, s.namesShown)) return false;
			if(!Arrays.equals(shown, s.shown)) return false;
			if(flags.length!=s.flags.length) return false;
			for(int i=0; i<flags.length; i++) {
				if(!Arrays.equals(flags[i], s.flags[i])) return false;
			}
			if(!Arrays.equals(flagNames, s.flagNames)) return false;
			return true;
		}

		public MeasureSet(String[] m, String[] toShow, float[][] vals,
				float[][] q, int[][] flgs, String[] flagn) {
			this.names = m;
			this.values = vals;
			this.quality = q;
			this.namesShown = toShow;
			this.flagNames=flagn;
			this.flags=flgs;
			updateShown();
		}

		private void updateShown() {
			// Allocated once; names is final, so its length, and the mask length with it, never
			// changes.
			if (shown == null) {
				shown = new boolean[names.length];

			}
			// Each name is checked against every visible name. Example: names {"A", "B", "C"} and
			// namesShown {"C", "A"} give {true, false, true}; a name that repeats in namesShown is
			// still just true.
			for (int i = 0; i < names.length; i++) {
				shown[i] = false;
				for (int j = 0; j < namesShown.length; j++) {
					if (names[i].equals(namesShown[j])) {
						shown[i] = true;
					}
				}
			}
		}

		public boolean[] getShown() {
			// Both constructors fill the mask, so the check matters only if shown was never set.
			if (shown == null) {
				updateShown();
			}
			return shown;
		}

		public void setNamesShown(String[] toShow) {
			// Replacing the visible names must rebuild the mask, or getShown and getShownFlags
			// would return the old one.
			namesShown = toShow;
			updateShown();
		}
	}

	/**
	 * Holds its own ImageConfig: both constructors create a new one and load values into it from a
	 * flat map, so the settings passed in are read, not kept.
	 */
	public static class ParameterSet {

		public static final int KIND_FIRST = 0x1;
		public static final int KIND_SECOND = 0x2;
		public static final int KIND_THIRD = 0x3;

		public ImageConfig settings;

		public static ParameterSet fromMap(Object o) {
			return new ParameterSet( (Map) o );
		}
		
		public Object toMap() {
			return ConfigMaps.toFlatMap(this.settings);
		}

		public ParameterSet(ImageConfig imageSet) {
			this.settings = new ImageConfig();
			setSettings(imageSet);
		}
		
		public ParameterSet(Map m) {
			this.settings = new ImageConfig();
			ConfigMaps.updateParametersFlat(settings, m);
		}

		public void setSettings(ImageConfig imageSet) {

			// The values are copied by going through a flat map, the same form that toMap writes
			// and the map constructor reads.
			Map m = ConfigMaps.toFlatMap(imageSet);

			ConfigMaps.updateParametersFlat(settings, m);
		}

	}
	/**
	 * Location and display data of one image. fileName and path may change when the user relocates
	 * a missing file; name, channel, inverted and transform are fixed once the entry is built.
	 */
	public static class ImageEntry {

		public static final String NAME_KEY = "name";

		public static final String FILE_NAME_KEY = "fileName";

		public static final String PATH_KEY = "path";

		public final static String CHANNEL_KEY = "channel";

		public final static String CHANNEL_NAME_KEY = "channelName";

		public final static String INVERTED_KEY = "inverted";

		public final static String TRANSFORM_KEY = "transform";

		public final static String ID_KEY = "id";

		public final String name;

		public String fileName;

		public String path;

		public final int channel;

		public String channelName;

		public final boolean inverted;

		public final AffineTransform transform;

		public int id;

		public boolean equals(Object o) {
			if (!(o instanceof ImageEntry)) {
				return false;
			}
			ImageEntry i = (ImageEntry) o;

			if (!this.name.equals(i.name)) {
				return false;
			}

			if (!this.fileName.equals(i.fileName)) {
				return false;
			}

			if (!this.path.equals(i.path)) {
				return false;
			}

			if (this.channel != i.channel) {
				return false;
			}

			// Only channelName is compared null-safely; the other object fields are dereferenced
			// directly.
			if (this.channelName == null) {
				if (i.channelName != null) {
					return false;
				}
			} else if (!this.channelName.equals(i.channelName)) {
				return false;
			}

			if (this.inverted != i.inverted) {
				return false;
			}

			if (this.id != i.id) {
				return false;
			}

			if (!transform.equals(i.transform)) {
				return false;
			}
			return true;
		}

		private ImageEntry(Map m) {
			this.name = (String) m
					.get(NAME_KEY);
			this.fileName = (String) m.get(FILE_NAME_KEY);
			this.path = (String) m.get(PATH_KEY);
			this.channel = ((Integer) m.get(CHANNEL_KEY)).intValue();
			this.channelName = (String) m.get(CHANNEL_NAME_KEY);
			this.inverted = ((Boolean) m.get(INVERTED_KEY))
					.booleanValue();

			// Rebuilds the transform from the six values that toMap writes with getMatrix; the
			// array constructor reads them in the same order.
			this.transform = new AffineTransform((double[]) m.get(TRANSFORM_KEY));
			this.id = ((Integer) m.get(ID_KEY)).intValue();
		}
		
		public static ImageEntry fromMap( Object o ) {
			return new ImageEntry( (Map)o );
		}
	
		public Object toMap() {
			Map m = new HashMap();
			m.put(NAME_KEY, name);
			m.put(FILE_NAME_KEY, fileName);
			m.put(PATH_KEY, path);
			// channel, inverted and id are boxed, matching the Integer and Boolean casts in the
			// map constructor.
			m.put(CHANNEL_KEY, channel);
			m.put(INVERTED_KEY, inverted);

			// getMatrix fills the first six elements, which is the whole array here.
			double[] matrix = new double[6];
			transform.getMatrix(matrix);
			
			m.put(TRANSFORM_KEY, matrix);
			m.put(ID_KEY, id);
			return (Object) m;
		}
		
		public ImageEntry(BaseRasterWarp raster) {
			this.name = raster.getFullName();
			this.fileName = raster.getFileName();
			this.path = raster.getDirectory();
			// The inverted flag is taken from the raster's float mode.
			this.inverted = raster.isFloatMode();
			this.transform = raster.getTransform();
			this.channel = raster.getChannelIndex();
			this.channelName = raster.getChannelName();
			// Entries captured from a raster always start with id 0.
			this.id = 0;

		}
		
		public String getFileName() {
			// Falls back to the full name when no file name is set, so the extension checks in
			// openImages always get a string.
			if(fileName == null) {
				return name;
			}
			return fileName;
		}
	}

	
	/**
	 * @param grid the grid whose spot values are counted
	 * @return an array indexed by last decimal digit of the number of spots
	 * whose value ends with that digit.
	 */
	public static int[] getLastDigitHistogram(Grid grid) {
		int[] result=new int[Grid.ORIENTATION_ORDER.length];
		for(int i=0; i<grid.getSpotCount(); i++) {
			int rowInfo=grid.getCellCount(i);
			// rowInfo - rowInfo / 10 * 10 is the last decimal digit: for 47 it gives 47 - 40 = 7,
			// so result[7] is incremented. The array length comes from Grid.ORIENTATION_ORDER.
			result[rowInfo - rowInfo / 10 * 10]++;
		}
		return result;
	}

}
