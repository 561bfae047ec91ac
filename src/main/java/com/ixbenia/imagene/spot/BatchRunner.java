/*
 * Runs a batch of microarray-style image analyses, one entry at a time, and defines how batches
 * and their entries are stored as XML. processBatch checks licensing, then hands each BatchEntry
 * to processEntry. processEntry loads one or two images and a configuration, builds a DataSession,
 * places or loads a grid, adjusts spots, measures them, optionally normalizes, and writes results
 * through the DataFileChooser processor. The shared MeasurementListener is driven by the pipeline
 * and by the inner task subclasses, which turn task callbacks into progress counts. RunLogger
 * calls are paired: beginBatch/endBatch around the loop and beginRun/endRun around each entry.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.analysis.AnalysisException;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.alignment.ImageAligner;
import com.ixbenia.imagene.io.MageMlWriter;
import com.ixbenia.imagene.io.RunLogger;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.license.HaspDongle;
import com.ixbenia.xml.XmlSerializable;

import ij.io.FileInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Runnable, so a batch can be started on its own thread; run processes every entry in order and
 * then resets the processor's busy state.
 */
public class BatchRunner
  implements Runnable 
  {
/**
 * The batch set to run.
 */
BatchSet batch;
/**
 * Monitors the batch progress.
 */
MeasurementListener progress;

/**
 * Static, so the value is shared by every BatchRunner in the JVM and survives between batches; it
 * starts at 1, which hasLastResult treats as allowed.
 */
private static int lastResult = 1;

private static int entryCount = 0;

/**
 * Set only when an entry throws BatchAbortException; the loop in processBatch does not read it.
 */
boolean batchAborted = false;

/**
 * Only index 0 is read or written here; it holds either the dongle level or the sentinel -0x41
 * chosen per entry in processBatch.
 */
private  int[] channelCodes = new int[2];

/**
 * Recomputed for every entry by checkGridCode and read again in processEntry to decide whether
 * HaspDongle.verifyLicense runs.
 */
private boolean gridRequired;

RunLogger log;
private String channelPrefix;

private FileInfo fileInfo;

/**
 * Create a new batch runner.
 * @param batch the batch set to process.
 * @param progress monitors the computation.
 */
public BatchRunner(BatchSet  batch, MeasurementListener progress, RunLogger log, boolean interactive, ImageGridActions p) { 
    this.batch = batch; 
    this.progress = progress;
    this.log = log; 
    // A null processor falls back to a new DataFileChooser; processEntry later casts the processor
    // to DataFileChooser, so other ImageGridActions types make every entry fail.
    if (p != null)
        processor = p;
    else
        processor = new DataFileChooser(); 
    this.interactive = interactive;
}
private ImageGridActions processor;

private boolean interactive = false;
/**
 * setBusy is called only after processBatch returns normally, with the interactive flag as its
 * argument.
 */
@Override
public void run() {
    processBatch();
    processor.setBusy(interactive);
}
/**
 * Process the whole batch set.
 */
private void processBatch() {
          // A gate before any work: without a valid serial or a registration the user gets an
          // error dialog and nothing is logged or processed.
          if (!Edition.isSerialValid() && !Edition.isRegistered()) {
            System.out.println("No batch allowed by license!");
            JOptionPane.showMessageDialog(ImageneGui.getInstance(),
                                                                  "A license for running Batches could not be found.\n" +
                                                                  "Please contact Northwind Analytics Ltd.", "Error",
                                          JOptionPane.ERROR_MESSAGE);
          return;
        }        
    
    // Cache clearing and the progress level (one step per active entry) must happen before the
    // loop; dormant entries are not counted because size covers active entries only.
    processor.clearCache();
    this.progress.setLevel(batch.size());
    log.beginBatch();
    for (int i = 0; i < batch.size(); i++) {

       // Time-limited editions skip all per-entry checks and go to the else branch, which
       // processes every entry unconditionally.
       if (!Edition.isTimeLimited())   {     
            if (!Edition.isSerialValid() && !Edition.isRegistered()) { 
            System.err.println("Batch mode not available.");
            log.logErrorMessage("Batch mode not available.");
            // An empty Window is packed and centred on screen so the dialog has a visible owner;
            // with a packed empty window this is roughly the screen centre.
            Window window = new Window(JOptionPane.getRootFrame());
            window.pack();
            Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension windowSize = window.getSize(); 
            window.setLocation(new Point((screenDim.width-windowSize.width)/2, (screenDim.height - windowSize.height)/2));
            window.show();
            JOptionPane.showMessageDialog(window, "A license for running Batches could not be found.\n" +
                                                  "Please contact Northwind Analytics Ltd.", "Error",
                                          JOptionPane.ERROR_MESSAGE);
            System.gc();
            // Returning here leaves progress.finish, log.endBatch and log.flush uncalled for this
            // batch.
            return; 
        }
            // The dongle level is used only for a DataFileChooser processor without a valid
            // serial; every other case gets the sentinel -0x41.
            if (processor instanceof DataFileChooser && !Edition.isSerialValid())
                 channelCodes[0] = HaspDongle.getInstance().getLevel();
            else
                channelCodes[0] = -0x41;
            
            
            
            // The sentinel -0x41 makes checkGridCode true, so the entry runs directly; any dongle
            // level goes through lastResult instead.
            if (checkGridCode(channelCodes[0])) {
                processEntry(batch.getEntry(i));
                System.gc();
            }
            else {
                // The dongle level is stored in the static lastResult; the entry runs only if that
                // level is above zero, so a level of 0 or below skips the entry silently, with no
                // log line or progress flag.
                setLastResult(channelCodes[0]);
               if (hasLastResult())  {
                   processEntry(batch.getEntry(i));
                   System.gc();
               }
            
                
            }
      }
      else  {
          // Each processed entry is followed by System.gc, which requests collection of the
          // released images before the next entry loads.
          processEntry( batch.getEntry(i));
          System.gc();
      }
    }
    // all done
    progress.finish();  
    log.endBatch();
    log.flush();
  }

/**
 * True only for a strictly positive lastResult, e.g. 1 (the initial value) or a dongle level of 3;
 * 0 and negative levels give false.
 */
private boolean hasLastResult() {
    if (BatchRunner.lastResult > 0)
        return true;
    else
        return false;
}

private void setLastResult(int r) {
    lastResult = r;
}

private void setGridRequired(boolean b) {
    gridRequired = b;
}
private boolean isGridRequired() {
    return gridRequired;
}

/**
 * Reads channelCodes[0] rather than its argument; processBatch passes that same value. It stores
 * the outcome in gridRequired so processEntry can reuse it.
 */
private boolean checkGridCode(int code) {
    if (channelCodes[0] == -0x41)
            setGridRequired(true);
    else
            setGridRequired(false);
        
        return isGridRequired();
}
/**
 * Runs one batch entry and reports its result.
 * @param entry the entry to process
 */
private void processEntry(BatchEntry entry) {
    
    
      try {
      log.beginRun();
      log.logInfo("current image: " + processor.getPath(entry.images[0]));
      System.out.println("CHANNEL NAME: " + (entry.channelNames == null ? null : entry.channelNames[0]));
      // The first channel name becomes a filename prefix: null names or an empty first name give
      // "", while "Cy3" gives "Cy3_".
      if (entry.channelNames == null || entry.channelNames[0].toString().equals(""))
          channelPrefix = "";
      else
          channelPrefix = entry.channelNames[0] + "_";
      
      System.out.println("Channel Name: " + channelPrefix);
      log.logInfo("channel name: " + channelPrefix);
        progress.setName(channelPrefix + processor.getPath(entry.images[0])); 
      progress.setLabel("Initializing",6); 
      BaseRasterWarp image1;
      String channelName2 = null;
      // A second prefix exists only when two names are present; it stays null otherwise, which
      // later selects a one-element prefixes array.
      if( entry.channelNames != null){
          if( entry.channelNames.length > 1 ){
              channelName2 = entry.channelNames[1] + "_"; 
          }
      }
      // Each image is loaded with the channel at the same index, so channels must have at least as
      // many elements as images is long.
      image1 = processor.loadImage(entry.images[0], entry.channels[0]);
      BaseRasterWarp image2 = null;
      if (entry.images.length > 1)
        image2=processor.loadImage(entry.images[1], entry.channels[1]);
      
      progress.setCount(3);
      ImageConfig originalConfig = null;
       // Any failure while reading the configuration is rethrown as IOException with the original
       // message, which the outer catch turns into a failed-entry report.
       try {
          originalConfig = processor.getProcessor(entry.configuration);
      } catch (Exception e) {
          e.printStackTrace();
          throw new IOException("Couldn't load Configuration file.  " + e.getMessage());
      }      
      progress.setCount(4);
      DataSession state = new DataSession(originalConfig);
      // Images are added in order, so index 0 is always image1 and index 1 image2; the alignment
      // below depends on that order.
      state.getState().setState(3);
      state.getImageData().addImage(image1);
      if (image2 != null){
            state.getImageData().addImage(image2);
            // The second image takes the transform that aligns it to the first.
            if (entry.alignImages)
                state.getImageData().applyTransform(1, ImageAligner.alignImages(
                        state.getImageData().getImage(0), 
                        state.getImageData().getImage(1)));
      }
        processor.dispose(state);
      
Grid g = null;
GridControlPoints r = null;
      // Template entries take both grid and info from the template file; otherwise the grid file
      // is read and gene IDs, if given, are loaded separately.
      if (entry.usesTemplate) {
          r = processor.loadGridFrom(entry.template, null, false);
          g = r.getGrid();
          g.setInfo(r.getGrid().getInfo());
      }
      else {
          r = processor.readGrid(entry.grid);
          g = r.getGrid();
          progress.setCount(5);
          // A gene-ID load failure is wrapped in IOException so the entry is reported as failed
          // rather than measured without IDs.
          if (entry.geneId != null) {
              try {
              g.setInfo (processor.loadGrid(entry.geneId, false));
              } catch (Exception e) {
                  throw new IOException("Couldn't load Gene ID.  " + e.getMessage());
              }
          }
      }

      progress.setCount(6);
      // process grid
      System.out.println("TO ADJUST GRID " + entry.adjustGrid);
      // Placement must happen before the grid is added to the session, because placeGrid works on
      // the standalone Grid object.
      if (entry.adjustGrid){
        placeGrid(state, g);
      }
      // Spot adjustment and measurement below read the grid from the session, so this add must
      // come first.
      state.getGrid().addGrid(g);
      state.getGrid().setInfo(g.getInfo());
      System.out.println("TO ADJUST SPOTS " + entry.adjustSpots);
      if (entry.adjustSpots){
        adjustSpots(state);
      }
      Snapshot spotData = measureSpots(state);
      Normalizer n = null;
      
      // Normalization runs only when requested and the processor is a DataFileChooser; otherwise n
      // stays null and is passed to runBatch as null.
      if (entry.normalize && processor instanceof DataFileChooser)
        n = normalizeData(state);
          
      // The licence check runs after measurement, only on non-time-limited editions where the
      // sentinel was not chosen for this entry.
      if (!Edition.isTimeLimited() && !isGridRequired()) {
          HaspDongle.getInstance().verifyLicense();
      }
      // output
      String[] prefixes = null;
      // One prefix per channel name, e.g. {"Cy3_"} or {"Cy3_", "Cy5_"}; runBatch and
      // saveBatchSnapshot name their outputs from these.
      if (channelName2 == null){
        prefixes  = new String[]{channelPrefix};
      }else{
        prefixes  = new String[]{channelPrefix, channelName2};
      }
      
      ((DataFileChooser)processor).runBatch(state, spotData, entry,  prefixes, n);
      // Both runBatch above and saveBatchSnapshot here cast the processor to DataFileChooser; a
      // ClassCastException ends up in the outer catch.
      if (batch.isExportEnabled()) {
          ((DataFileChooser)processor).saveBatchSnapshot(spotData, entry, prefixes);
       
      }
         //Properties for mageml
            String name = prefixes[0].concat(new File(entry.images[0].getReference().toString()).getName());
         // The last extension is replaced by .xml, e.g. prefix "Cy3_" and image "slide1.tif" give
         // "Cy3_slide1.xml"; a name without a dot makes substring throw, which the outer catch
         // reports as a failed entry.
         String fName = name.substring(0,name.lastIndexOf('.')) +".xml";
          String folderName = entry.destination.getReference().toString();
          // MAGE-ML files go into a MAGEML subfolder of the destination; mkdir's result is
          // ignored, so an existing folder is reused.
          if (batch.isMageMlEnabled()){
              File f2 = new File(folderName + File.separator + "MAGEML");
              f2.mkdir();
              File f3 = new File(f2, fName);
              MageMlWriter.write(f3, state.getGrid(), spotData, f3.getName(), "BioAssay1");
          }
      
     // An empty or null name list means there are no control spots, and the entry is logged as
     // passing.
     String[] controlNames = originalConfig.getConfigHandler().getNames();
      if (controlNames == null || controlNames.length == 0)
      log.logInfo("Control spots PASSED");
      else{
          // Uses the first measure set's flags and values; each returned row is read as lower,
          // upper and CV test results, so it must have a row for every control name.
          boolean[][] spotFlags = SpotQualityFlags.computeControlFlags(spotData.measures[0].flagNames,spotData.measures[0].flags, spotData.measures[0].names,spotData.measures[0].values, spotData.parameters.settings.getControlSpots());
          boolean hasFailed = false;
          for (int i = 0; i < controlNames.length; i++) {
              if (spotFlags[i][0] ){
                   log.logInfo(controlNames[i] + " FAILED Lower Threshold Test"); 
                   hasFailed = true;
              }
              if( spotFlags[i][1]){
                   log.logInfo(controlNames[i] + " FAILED Upper Threshold Test");
                 hasFailed = true;
              }
              if (spotFlags[i][2]){
                   log.logInfo(controlNames[i] + " FAILED CV Threshold Test");
                hasFailed = true;
              }
              
          }
          // PASSED is logged only when no control failed any of its three tests.
          if (!hasFailed)
             log.logInfo("Control spots PASSED");
      }
     // Indices 2, 3 and 4 of the histogram are logged as the empty, poor and negative spot counts.
     int[]  fakeHists = Snapshot.getLastDigitHistogram(spotData.grid);
      log.logInfo("# of Empty Spots: " + (fakeHists[2]));
      log.logInfo("# of Poor Spots: " + (fakeHists[3]));
      log.logInfo("# of Negative Spots: " + (fakeHists[4]));
      // Images are removed from the session once all outputs are written, so the next entry starts
      // without them.
      state.getImageData().removeAllImages();
      
try
  {
        // An error while reporting success is only printed, so it cannot turn a finished entry
        // into a failure report.
        progress.setFlag(true, channelPrefix +
                             processor.getPath(entry.images[0]) + " succeeded");
      } catch (Throwable e) {
          
        System.err.println(e);
      
  }
      
      
    }
    catch (Throwable t) {
        // An abort is recorded and not logged as a failure; finally still calls endRun.
        if (t instanceof BatchAbortException) {
            batchAborted = true;
            return;
        }
        else
        {          
          String msg = "";
          // The path lookup sits in its own try so a failing getPath leaves msg empty instead of
          // masking the original throwable.
          try
          {
            msg = channelPrefix
            + processor.getPath(entry.images[0]) + " failed : ";
          }
          catch (Exception ex) {
          }
        
          // A missing or empty message falls back to the class name, e.g. "slide1.tif failed :
          // java.lang.NullPointerException".
          if ((t.getMessage() != null) && (!t.getMessage().equals("")))
          {
            msg += t.getMessage();
          }
          else {
            msg += t.getClass().getName();
          }
          t.printStackTrace();
          progress.setFlag(false, msg);
        
          log.logErrorMessage(msg);
      } 
      }
      finally {        
          // Keeps every beginRun paired with endRun, whether the entry succeeded, failed or was
          // aborted.
          log.endRun();
      }
  }


/**
 * Step 2 of Batch mode: place the grid.
 * The grid is read based on a file name and placed using the appropriate configuration.
 * @param state the state of the image data
 * @param grid the grid
 */
private void placeGrid(DataSession state, Grid grid) {
    // run executes synchronously on the calling thread; a recorded failure becomes a
    // RuntimeException that processEntry reports as a failed entry.
    AutoGridTask t = new GridPlacer(grid, state.getImageData(), state.getSource());
    t.run();
    if (t.getFailure() != null)
        throw new RuntimeException(t.getFailure().getMessage());

}
/**
 * Step 3 of Batch mode: adjust the spot positions.
 * @param state the state of the image data
 */
private void adjustSpots(DataSession state) {
  // Every spot is selected, so the adjuster works on the whole grid.
  boolean[] selection = new boolean[state.getGrid().getSpotCount()];
  java.util.Arrays.fill(selection, true);
  (new SpotAdjuster(state, selection)).run();
}
  /**
 * Step 4 of Batch mode: make the measurements.
 * @param state the state of the image data
 * @return a snapshot
 */
private Snapshot measureSpots(DataSession state)
  throws AnalysisException
  {
    // Runs synchronously; getSpotResult returns whatever output the task set.
    SpotMeasurer m = new SpotMeasurer(state);
    m.run();
    return m.getSpotResult();
  }
/**
 * Step 5 (optional) of Batch mode: normalize those measurements.
 * @param state the state of the image data
 * @throws AnalysisException if an exception occurs
 */
private Normalizer normalizeData(DataSession state)
  throws AnalysisException
  {
    // Any exception from normalize is rewrapped as AnalysisException with a prefixed message.
    Normalizer norm = new Normalizer(state.getGrid().getRenderer(), state.getSource());
    try {
      norm.normalize();
    }
    catch (Exception e) {
      throw new AnalysisException("Unable to normalize: " + e.getMessage());
    }
    return norm;
  }
/**
 * Write a message to stderr.
 * @param msg the message
 */
private void logMessage(String msg)
  {
    System.err.println("BatchRunner: " + msg);
  }
/**
 * A set of computations to be performed.
 */
public static class BatchSet implements XmlSerializable
  {
    /**
     * Active entries, the only ones size, getEntry and processBatch see.
     */
    private List entries=new ArrayList();
    /**
     * Entries kept with the batch and written to XML but not run until restoreDormantEntries moves
     * them.
     */
    private List dormantEntries;
    
    public BatchSet()
      { 
        dormantEntries = new ArrayList();
      }
    public BatchSet(BatchEntry[] entries) 
      {
          this.entries.addAll(Arrays.asList(entries));
          dormantEntries = new ArrayList();
      }
    /**
     * Moves every dormant entry to the end of the active list and leaves the dormant list empty.
     */
    public void restoreDormantEntries() {
        entries.addAll(dormantEntries);
        dormantEntries.clear();
    }
    public void addEntry(BatchEntry entry)
      { entries.add(entry); }
    public void addDormantEntry(BatchEntry entry)
      { dormantEntries.add(entry); }
    public void removeEntry(int i)
      { entries.remove(i); }
      
    public void setExportEnabled(boolean b) {
        exportEnabled = b;
    }
    public void setMageMlEnabled(boolean b) {
        mageMlEnabled = b;
    }
    public boolean  isExportEnabled() {
        return exportEnabled;
    }
    public boolean  isMageMlEnabled() {
        return mageMlEnabled;
    }
    
    public void loadFromXml(Node n)
      {
        // Active entries are cleared but dormant ones are not, so loaded dormant entries are
        // appended to any already held.
        entries.clear();
        NodeList nList = n.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
          Node e = nList.item(i);
          if (e.getNodeName().equals(BatchEntry.ENTRY_TAG)) {
            BatchEntry entry = new BatchEntry();
            entry.loadFromXml(e);
            addEntry(entry);
          }
          else if (e.getNodeName().equals(BatchEntry.DORMANT_ENTRY_TAG)) {
            BatchEntry entry = new BatchEntry();
            entry.loadFromXml(e);
            addDormantEntry(entry);
          }
        }
      }
    public int size() { return entries.size(); }
    public int dormantSize() { return dormantEntries.size(); }
    public BatchEntry getEntry(int i)
      { return (BatchEntry)entries.get(i); }
    public BatchEntry getDormantEntry(int i)
      { return (BatchEntry)dormantEntries.get(i); }
    
    /**
     * Active entries are written first as Entry elements, then dormant ones as DormantEntry
     * elements, which is how loadFromXml tells them apart.
     */
    public Node toXml(Document d)
      {
        Node b = d.createElement(BATCH_TAG);
        for (int i = 0; i < entries.size(); i++) {
          BatchEntry entry = (BatchEntry)entries.get(i);
          b.appendChild(entry.toXml(d));
        }
        for (int i = 0; i < dormantEntries.size(); i++) {
            BatchEntry entry = (BatchEntry)dormantEntries.get(i);
            b.appendChild(entry.toDormantXml(d));
        }
        return b;
      }
      
    private static final String BATCH_TAG = "Batch";
    /**
     * These two flags are not part of the XML written by toXml.
     */
    private boolean exportEnabled;
    private boolean mageMlEnabled;
  }
public static class BatchEntry implements XmlSerializable
  {
    
      /**
       * Used by BatchSet.loadFromXml, which fills the entry through loadFromXml.
       */
      private BatchEntry() {  }
    /**
     * Specify a new batch entry.
     * @param images the images to process
     * @param grid the grid file to place
     * @param configuration the configuration file to use
     * @param template the gene template file to use
     * @param geneId the gene id file to load
     */
    public BatchEntry(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate)
      { 
        // This and the next constructor leave channels and channelNames null; appendFields and
        // processEntry both index channels.
        initCore(images, grid, configuration, template, geneId, destination, usesTemplate); 
      }
      
    public BatchEntry(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate, ResourceRef gridImage, int gridChannel, boolean adjust, boolean spots, boolean align, boolean normalize, boolean analyze)
    { 
        initWithOptions(images, grid, configuration, template, geneId, destination, usesTemplate, gridImage, gridChannel, adjust, spots, align, normalize, analyze);
    }
    
    
    
      public BatchEntry(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, boolean usesTemplate, ResourceRef template, ResourceRef geneId, ResourceRef destination, int[] channels, String[] channelNames)
      { 
          initWithChannels(images, grid, configuration, template, geneId, destination, usesTemplate, channels, channelNames);
          
      }
                
      
    //fields with default values.
    public ResourceRef substituteGridImage=null;
    public int substituteGridChannel=0;
    /**
     * Defaults for entries built without options; loadFromXml keeps them for any option element
     * missing from the XML.
     */
    public boolean adjustGrid=true;
    public boolean adjustSpots=true;
    public boolean alignImages=true;
    public boolean normalize=false;
    public boolean analyze=false;
    public String[] channelNames;
    public int[] channels;
   
      private void initCore(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate ) {
          this.images = images;
          this.grid = grid;
          this.configuration = configuration;
          this.template = template;
          this.geneId = geneId;
          this.usesTemplate = usesTemplate;
          this.destination = destination;
      }
      private void initWithOptions(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate,
      ResourceRef gridImage, int gridChannel, boolean adjust, boolean spots, boolean align, boolean normalize, boolean analyze) {
          this.images = images;
          this.grid = grid;
          this.configuration = configuration;
          this.template = template;
          this.geneId = geneId;
          this.usesTemplate = usesTemplate;
          this.destination = destination;
          this.substituteGridImage = gridImage;
          this.substituteGridChannel = gridChannel;
          this.adjustGrid = adjust;
          this.adjustSpots = spots;
          this.alignImages = align;
          this.normalize = normalize;
          this.analyze = analyze;
      }
    private void initWithChannels(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate,
      int[] channels, String[] channelNames) {
          this.images = images;
          this.grid = grid;
          this.configuration = configuration;
          this.template = template;
          this.geneId = geneId;
          this.usesTemplate = usesTemplate;
          this.destination = destination;
          this.channels = channels;
          this.channelNames = channelNames;
          
      }
    /**
     * Sets every field at once; loadFromXml calls it with values it has already parsed.
     */
    private void initFull(ResourceRef[] images, ResourceRef grid, ResourceRef configuration, ResourceRef template, ResourceRef geneId, ResourceRef destination, boolean usesTemplate, 
    		int[] channels, String[] channelNames, ResourceRef substituteGridImage, int substituteGridChannel, boolean adjustGrid,
     boolean adjustSpots,  boolean alignImages,  boolean normalize, boolean analyze) {
          this.images = images;
          this.grid = grid;
          this.configuration = configuration;
          this.template = template;
          this.geneId = geneId;
          this.usesTemplate = usesTemplate;
          this.destination = destination;
          this.channels = channels;
          this.channelNames = channelNames;
          this.substituteGridImage = substituteGridImage;
          this.substituteGridChannel = substituteGridChannel;
          this.adjustGrid = adjustGrid;
          this.adjustSpots = adjustSpots;
          this.alignImages = alignImages;
          this.normalize = normalize;
          this.analyze = analyze;
      }
    public void loadFromXml(Node n)
      {
        // Accepts both active and dormant element names, so the same parser serves both lists.
        if ((!n.getNodeName().equals(ENTRY_TAG)) && (!n.getNodeName().equals(DORMANT_ENTRY_TAG))) {
        	System.err.println("failure");
          throw new IllegalArgumentException("Bad node type.  Expected Entry but found " + n.getNodeName());
        }
        // One slot per TAGS index; only slots 0 to 6 (Image, Image2, Grid, Configuration,
        // Template, GeneID, Destination) are read afterwards.
        ResourceRef[] fileRef = new ResourceRef[TAGS.length];
        // Resetting these first keeps a reused entry from mixing old and new channel data.
        this.images = null;
        channels = null;
        channelNames = null;
        NodeList nList = n.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
          Node e = nList.item(i);
          // Each child element is compared against TAGS, and the break after the first match stops
          // further comparisons for that element.
          for (int j = 0; j < TAGS.length; j++) {
            if (TAGS[j].equals(e.getNodeName())) {
              Node text = e.getFirstChild();
              if (TAGS[j].equals(CHANNEL_TAG))
              {
                // An empty Channel element yields channel 0.
                if (channels == null) {
                  channels = new int[1];
                }
                if (text != null)
                  channels[0] = Integer.parseInt(text.getNodeValue());
                else {
                  channels[0] = 0;
                }
              } else if (TAGS[j].equals(CHANNEL2_TAG)) {
                // Channel2 grows the array to two while keeping any channel 0 already read; if
                // Channel comes later, it writes into this existing array.
                if (channels == null) {
                  channels = new int[2];
                } else {
                  int temp = channels[0];
                  channels = new int[2];
                  channels[0] = temp;
                }
                if (text != null)
                  channels[1] = Integer.parseInt(text.getNodeValue());
                else
                  channels[1] = 0;
              } else if (TAGS[j].equals(CHANNEL_NAME_TAG))
              {
                // An empty ChannelName gives "", which processEntry treats as no prefix.
                if (channelNames == null) {
                  channelNames = new String[1];
                }
                if (text != null)
                  channelNames[0] = text.getNodeValue().toString();
                else {
                  channelNames[0] = "";
                }
              } else if (TAGS[j].equals(CHANNEL_NAME2_TAG)) {
                if (channelNames == null) {
                  channelNames = new String[2];
                } else {
                  String temp = channelNames[0];
                  channelNames = new String[2];
                  channelNames[0] = temp;
                }
                if (text != null)
                  channelNames[1] = text.getNodeValue().toString();
                else
                  channelNames[1] = "";
              } else if (TAGS[j].equals(SUBSTITUTE_GRID_IMAGE_TAG)) {
                // The literal text "null" written by appendFields maps back to a null substitute
                // image.
                if ((text == null) || (text.getNodeValue().equals("null")))
                  substituteGridImage = null;
                else {
                  substituteGridImage = new ResourceRef();
                  substituteGridImage.setReference(text.getNodeValue());
                }
              } else if (TAGS[j].equals(SUBSTITUTE_GRID_CHANNEL_TAG)) {
                if (text != null)
                  substituteGridChannel = Integer.parseInt(text.getNodeValue());
                else
                  substituteGridChannel = 0;
              } else if (TAGS[j].equals(ADJUST_GRID_TAG)) {
                // Any text other than "false" in any letter case counts as true, e.g. "no" gives
                // true; an empty element also gives true.
                if (text != null)
                  adjustGrid = !text.getNodeValue().equalsIgnoreCase("false");
                else
                  adjustGrid = true;
              } else if (TAGS[j].equals(ADJUST_SPOTS_TAG)) {
                if (text != null)
                  adjustSpots = !text.getNodeValue().equalsIgnoreCase("false");
                else
                  adjustSpots = true;
              } else if (TAGS[j].equals(ALIGN_IMAGES_TAG)) {
                if (text != null)
                  alignImages = !text.getNodeValue().equalsIgnoreCase("false");
                else
                  alignImages = true;
              } else if (TAGS[j].equals(NORMALIZE_TAG)) {
                // An empty Normalize element gives true, unlike the field default of false.
                if (text != null)
                  normalize = !text.getNodeValue().equalsIgnoreCase("false");
                else
                  normalize = true;
              } else if (TAGS[j].equals(ANALYZE_TAG)) {
                if (text != null)
                  analyze = !text.getNodeValue().equalsIgnoreCase("false");
                else
                  analyze = true;
              }
              else {
                // Remaining tags, including ImageId, become file references at their TAGS index;
                // the element needs a text child here.
                fileRef[j] = new ResourceRef();
                fileRef[j].setReference(text.getNodeValue());
              }
              
              
              break;
            }
          }

        }

    
        ResourceRef[] images = null;
        // A missing Image2 gives a one-image entry; both images come from slots 0 and 1.
        if (fileRef[1] == null)
          images = new ResourceRef[] { fileRef[0] };
        else {
          images = new ResourceRef[] { fileRef[0], fileRef[1] };
        }
        System.out.println("IMAGES: " + images.length + " " + (this.channelNames == null ? "none" : this.channelNames.length + " " + this.channelNames[0]));
        // usesTemplate is inferred from the absence of a Grid element, matching appendFields,
        // which writes either Template or Grid.
        initFull(images, fileRef[2], fileRef[3], fileRef[4], 
                				fileRef[5], fileRef[6], fileRef[2] == null, channels, channelNames,
                				substituteGridImage, substituteGridChannel,
                        adjustGrid, adjustSpots, alignImages, normalize, analyze);
        System.out.println("SUBST IMAGE: " + substituteGridImage + " " + this.adjustGrid);
      
      }
    
    public Node toXml(Document d) {
      Element e = d.createElement(ENTRY_TAG);
      return appendFields(e, d);
    }
    
    public Node toDormantXml(Document d) {
      Element e = d.createElement(DORMANT_ENTRY_TAG);
      return appendFields(e, d);
    }

    /**
     * Needs images, configuration and channels non-null with at least one element, plus template
     * or grid as usesTemplate selects.
     */
    private Node appendFields(Node entry, Document d)
      {
        appendTextElement(d, entry, IMAGE_TAG, images[0].getReference().toString());;
        if (images.length > 1)
          appendTextElement(d, entry, IMAGE2_TAG, images[1].getReference().toString());
        // Only one of Template or Grid is written, which is what lets loadFromXml recover
        // usesTemplate.
        if (usesTemplate)
          appendTextElement(d, entry, TEMPLATE_TAG, template.getReference().toString());
        else
          appendTextElement(d, entry, GRID_TAG, grid.getReference().toString());
        if (geneId != null)
          appendTextElement(d, entry, GENE_ID_TAG, geneId.getReference().toString());
        appendTextElement(d, entry, CONFIGURATION_TAG, configuration.getReference().toString());
        if (destination != null && destination.getReference() != null)
          appendTextElement(d, entry, DESTINATION_TAG, destination.getReference().toString());
        appendIntElement(d, entry, CHANNEL_TAG, channels[0]);
        if (channels.length > 1)
          appendIntElement(d, entry, CHANNEL2_TAG, channels[1]);
        if (channelNames != null)
          appendTextElement(d, entry, CHANNEL_NAME_TAG, channelNames[0]);
        if (channelNames != null && channelNames.length > 1)
          appendTextElement(d, entry, CHANNEL_NAME2_TAG, channelNames[1]);
        // Writes the text "null" instead of omitting the element, so the reader can restore null
        // explicitly.
        if (substituteGridImage != null)
          appendTextElement(d, entry, SUBSTITUTE_GRID_IMAGE_TAG, substituteGridImage.getReference().toString());
        else
          appendTextElement(d, entry, SUBSTITUTE_GRID_IMAGE_TAG, "null");
        appendIntElement(d, entry, SUBSTITUTE_GRID_CHANNEL_TAG, substituteGridChannel);
        appendBooleanElement(d, entry, ADJUST_GRID_TAG, adjustGrid);
        appendBooleanElement(d, entry, ADJUST_SPOTS_TAG, adjustSpots);
        appendBooleanElement(d, entry, ALIGN_IMAGES_TAG, alignImages);
        appendBooleanElement(d, entry, NORMALIZE_TAG, normalize);
        appendBooleanElement(d, entry, ANALYZE_TAG, analyze);

        return entry;
      }
    private void appendFileElement(Document d, Node parent,  String tag, File f)
      {
        Node e = d.createElement(tag);
        e.appendChild(d.createTextNode(f.getPath()));
        parent.appendChild(e);
      }
    private void appendIntElement(Document d, Node parent, String tag, int i)
      {
        Node e = d.createElement(tag);
        e.appendChild(d.createTextNode(Integer.toString(i)));
        parent.appendChild(e);
      }
    private void appendBooleanElement(Document d, Node parent, String tag, boolean b)
      {
        Node e = d.createElement(tag);
        e.appendChild(d.createTextNode(b + ""));
        parent.appendChild(e);
      }
    private void appendTextElement(Document d, Node parent, String tag, String v)
      {
        Node e = d.createElement(tag);
        e.appendChild(d.createTextNode(v));
        parent.appendChild(e);
      }

    public int repeatCount;
    /**
     * The images to process.
     */
    public ResourceRef[] images;
    /**
     * The gene identifiers to apply.
     */
    public ResourceRef geneId;
    /**
     * The grid file.
     */
    public ResourceRef grid;
    /**
     * The gene template file.
     */
    public ResourceRef template;
    /**
     * Save the finished spot image here. 
     */
    public ResourceRef destination;
    /**
     * The configuration file.
     */
    public ResourceRef configuration;
    /**
     * Use template?
     */
    public boolean usesTemplate;

    private static final String ENTRY_TAG = "Entry";
    private static final String DORMANT_ENTRY_TAG = "DormantEntry";
    private static final String IMAGE_TAG = "Image";
    private static final String IMAGE2_TAG = "Image2";
    private static final String GRID_TAG = "Grid";
    private static final String CONFIGURATION_TAG = "Configuration";
    private static final String TEMPLATE_TAG = "Template";
    private static final String GENE_ID_TAG = "GeneID";
    private static final String DESTINATION_TAG = "Destination";
    private static final String SUBSTITUTE_GRID_IMAGE_TAG = "SubstituteGridImage";
    private static final String SUBSTITUTE_GRID_CHANNEL_TAG = "SubstituteGridChannel";
    private static final String ADJUST_GRID_TAG = "AdjustGrid";
    private static final String ADJUST_SPOTS_TAG = "AdjustSpots";
    private static final String ALIGN_IMAGES_TAG = "AlignImages";
    private static final String NORMALIZE_TAG = "Normalize";
    private static final String ANALYZE_TAG = "Analyze";

    private static final String CHANNEL_TAG = "Channel";
    private static final String CHANNEL_NAME_TAG = "ChannelName";
    private static final String CHANNEL2_TAG = "Channel2";
    private static final String CHANNEL_NAME2_TAG = "ChannelName2";



    private static final String IMAGE_ID_TAG = "ImageId";
    /**
     * The array order fixes the fileRef indices loadFromXml uses; reordering the first seven
     * entries changes which file is taken as image, grid or configuration.
     */
    private static final String[] TAGS = { IMAGE_TAG, IMAGE2_TAG, GRID_TAG, CONFIGURATION_TAG, 
                                            TEMPLATE_TAG, GENE_ID_TAG, DESTINATION_TAG, 
                                            CHANNEL_TAG, CHANNEL2_TAG, CHANNEL_NAME_TAG, 
                                            CHANNEL_NAME2_TAG, IMAGE_ID_TAG, 
                                            SUBSTITUTE_GRID_IMAGE_TAG, SUBSTITUTE_GRID_CHANNEL_TAG, 
                                            ADJUST_GRID_TAG, ADJUST_SPOTS_TAG, ALIGN_IMAGES_TAG, NORMALIZE_TAG, ANALYZE_TAG
                                             };
  }
/**
 * One step of a batch computation.
 */
private class SpotAdjuster extends ParallelFeatureTask
{
  /**
   * Counts prepare calls to drive the progress bar, whose maximum is set to taskCount in the
   * constructor.
   */
  int adjustedCount=0;

  SpotAdjuster(DataSession state, boolean[] selection)
    {
      super(state, selection);
      progress.setLabel("Adjusting Spots", taskCount);
    }
  /**
   * Called before a spot is adjusted.
   */
  @Override
  protected synchronized void prepare()
    {
      // synchronized so the increment and the progress update happen as one step when called from
      // more than one thread.
      adjustedCount++;
      progress.setCount(adjustedCount);
    }
}
private class SpotMeasurer extends QuantificationTask
{
	int measuredCount=0;

	SpotMeasurer(DataSession state) throws AnalysisException
    {
      super(state);
      progress.setLabel("Making Spot Measurements", getBufferSize());
    }
  /**
   * Called when a buffer is to be processed.
   */
  @Override
  protected synchronized void onStep(int bufferSize)
    {
      // Progress advances by the size of each processed buffer, so counts are cumulative across
      // steps.
      measuredCount += bufferSize;
      progress.setCount(measuredCount);
    }
  
   Snapshot getSpotResult()
  {
      return this.output;
  }
  @Override
  protected void finish()
  {
    try
    {
      // Grid changes are applied to the source only after a successful run, in add, change, remove
      // order; a cancellation is ignored silently and any other failure only printed.
      if (this.failure == null)
      {
        this.source.getGrid().applyAdd(this.source.getSource());
        this.source.getGrid().applyChange(this.source.getSource());
        this.source.getGrid().applyRemove(this.source.getSource());
      }
      else if (!(this.failure instanceof QuantificationTask.CancelledError))
      {
        this.failure.printStackTrace();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
}
private class GridPlacer extends AutoGridTask
{
	int placedCount=0;

	GridPlacer(Grid grid, ImageSet images, ImageConfig config)
    {
      super(grid, images, config);
      // The progress maximum is the placement count for this grid; onBeforePlace advances it by
      // one per placement.
      progress.setLabel("Placing Grid", this.getPlacementCount(grid));
    }
  /**
   * Called before a spot is placed.
   */
  @Override
  protected synchronized void onBeforePlace()
    {
      placedCount++;
      progress.setCount(placedCount);
    }
  /**
   * Check to see if this task has been stopped.
   */
  @Override
  protected boolean isCanceled()
    {
      // Always false, so a batch grid placement cannot be stopped through this check.
      return false;
    }
    
}

/**
 * Thrown to stop the current entry; processEntry catches it, sets batchAborted and skips failure
 * reporting.
 */
public static class BatchAbortException extends RuntimeException { };

}
