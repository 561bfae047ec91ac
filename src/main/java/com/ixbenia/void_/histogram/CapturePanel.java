/*
 * Shows a toolbar over a vertical split pane and turns a target component into an image by
 * painting it into an off-screen BufferedImage. The target is the panel itself unless
 * setCaptureTarget chooses another component. For saving, chooseFile or chooseFileIn stores a new
 * JFileChooser in the shared static field, and getSelectedFilter reads that same chooser to decide
 * between TIFF, JPEG and GIF output. For printing, printCapture scales a copy of the target to the
 * default page on a new thread, while printReport hands this panel to a PrinterJob whose print
 * callback splits the stored image into page-sized tiles. Static file filters and cursor and
 * resource helpers are shared with other callers.
 */
package com.ixbenia.void_.histogram;

import com.ixbenia.util.ResourceLoader;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import ij.io.FileInfo;
import ij.io.TiffEncoder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelGrabber;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;

import imaging.GifEncoder;

/**
 * Panel with a toolbar and a split pane that can print or save a screen
 * capture of a component.
 */
public class CapturePanel extends JPanel implements Printable, WindowListener {

  JMenuBar menuBar = null;

  /**
   * Set by the printCapture thread to the smaller of the page-to-component width and height
   * ratios.
   */
  double scale;  // scale to use when printing
  /**
   * Shared by every instance and replaced by each chooseFile or chooseFileIn call;
   * getSelectedFilter reads it, so it must be called after one of those or it dereferences null.
   */
  public static JFileChooser fileChooser = null;
  private JButton printButton;
  /**
   * Filled from the source's column labels by setSource.
   */
  private String[] choices;
  private JSplitPane splitPane;
  private LabeledMatrix source;

  /**
   * The second test looks at the directory argument, not the file, so inside an existing directory
   * every name is accepted.
   */
  public static final FilenameFilter gsNameFilter = new FilenameFilter() {
    public boolean accept(File directory, String file) {
      return file.toLowerCase().endsWith(".gs") || directory.isDirectory();
    } };

  /**
   * Each filter lowercases the name before checking the suffix, so "A.TSQ" matches, and accepts
   * directories so the chooser can navigate into them.
   */
  public static final FileFilter tsqFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".tsq") || f.isDirectory();
    }
    public String getDescription() {
      return "Transformation Sequence Files (.tsq)";
    }
  };

  public static final FileFilter gsFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".gs") ||
            f.isDirectory();
    }
    public String getDescription() {
      return "DataSet Files (.gs)";
    }
  };

  /**
   * jpgFilter, tifFilter and gifFilter are the filters added to the chooser; saveCapture and
   * saveComponent compare the chosen filter against them by reference, so these exact instances
   * must be the ones registered.
   */
  public static final FileFilter jpgFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".jpg") || f.isDirectory();
    }
    public String getDescription() {
      return "Image Files (.jpg)";
    }
  };

  public static final FileFilter gifFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".gif") || f.isDirectory();
    }
    public String getDescription() {
      return "Image Files (.gif)";
    }
  };

  /**
   * Accepts both the three- and four-letter TIFF suffixes.
   */
  public static final FileFilter tifFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".tif") || f.getName().toLowerCase().endsWith(".tiff") || f.isDirectory();
    }
    public String getDescription() {
      return "Image Files (.tif, .tiff)";
    }
  };

  public static final FilenameFilter hpNameFilter = new FilenameFilter() {
    public boolean accept(File directory, String file) {
      return file.toLowerCase().endsWith(".hp") || directory.isDirectory();
    } };

  public static final FileFilter hpFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".hp") || f.isDirectory();
    }
    public String getDescription() {
      return "GeneSight Header Parameters File (.hp)";
    }
  };

  public static final FileFilter exeFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".exe") || f.isDirectory();
    }
    public String getDescription() {
      return "Application (.exe)";
    }
  };

  public static final FileFilter txtFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".txt") || f.isDirectory();
    }
    public String getDescription() {
      return "text file (.txt)";
    }
  };

  /**
   * Accepts TIFF and EPS names; it is not one of the filters the save methods compare against.
   */
  public static final FileFilter imageFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".tiff") || 
             f.getName().toLowerCase().endsWith(".tif") || 
             f.getName().toLowerCase().endsWith(".eps") || f.isDirectory();
    }
    public String getDescription() {
      return "Image Files";
    }
  };

  /**
   * Set to this by the no-argument constructor, which every other constructor reaches through
   * this(...), so layout calls through getContainer act on the panel itself.
   */
  Container container;
  boolean sourceOwned = true;
  JToolBar toolBar = null;


  ButtonGroup buttonGroup;

  /**
   * The component painted by save and print; it must be non-null before either runs, and only the
   * no-argument constructor leaves it unset.
   */
  Component captureTarget = null;
  /**
   * Written by the printCapture thread and read by print, which reports no page while it is null.
   */
  protected BufferedImage image = null;
  /**
   * Starts at 1 so that print handles page index 0 before it has measured the image; print then
   * recomputes it.
   */
  public int pageCount = 1;

  private boolean ready = true;

  /**
   * Loaded once when the class is initialised, with its hotspot at (10,10); stays null if no
   * resource of that name is found.
   */
  private static Cursor zoomCursor = loadCursor("zoom5.gif", new Point(10,10), "zoom");

  /**
   * Has no effect while printButton is null.
   */
  public void setPrintEnabled(boolean isActive){
    if(printButton != null){
      printButton.setEnabled(isActive);
    }
  }

  /**
   * The window events are accepted but ignored.
   */
  public void windowOpened(WindowEvent e) { }
  public void windowClosed(WindowEvent e) { }
  public void windowIconified(WindowEvent e) { }
  public void windowDeiconified(WindowEvent e) { }
  public void windowActivated(WindowEvent e) { }
  public void windowDeactivated(WindowEvent e) { }
  public void windowClosing(WindowEvent e) {}



  public Container getContainer(){
    return container;
  }

  /**
   * Leaves source, toolbar and split pane null; only container is set here.
   */
  public CapturePanel(){
    container = this;
  }

  /**
   * Moves the capture target back to this panel and reads the column labels, so source must be
   * non-null; the toolbar is not rebuilt.
   */
  public void setSource(LabeledMatrix source, boolean sourceOwned) {
    this.source = source;
    this.sourceOwned = sourceOwned;
    setCaptureTarget(this);
    choices = source.getColumnLabels();
  }

  public JSplitPane getSplitPane(){
    return splitPane;
  }

  /**
   * When component is non-null, splitPane must exist, because addDividerListener reads its top
   * component; each such call adds one more listener to the new component.
   */
  public void setTopComponent(Component component){
    if(splitPane!= null){
      splitPane.setTopComponent(component);
    }
    if(component != null){
      addDividerListener();
    }
  }

  /**
   * this(source) runs the no-argument constructor first, so container and captureTarget are
   * already set before the toolbar and split pane are added.
   */
  public CapturePanel(LabeledMatrix source, boolean sourceOwned) {
    this(source);
    this.sourceOwned = sourceOwned;
    toolBar = createToolBar(choices);
    getContainer().setLayout(new BorderLayout());
    getContainer().add(toolBar,BorderLayout.NORTH);
    splitPane = new JSplitPane();
    splitPane.setTopComponent(null);
    splitPane.setBottomComponent(null);
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitPane.setOneTouchExpandable(true);
    // A resize weight of 1 gives all extra height to the top component when the pane grows.
    splitPane.setResizeWeight(1);
    getContainer().add(splitPane);
  }

  /**
   * getLastDividerLocation is -1 before the divider has ever moved. If the last location was 400
   * and the current one is 300, the divider has moved up, so it is reset to 80% of the pane's
   * height.
   */
  private void addDividerListener(){
    // Move the divider back to 80% when the top component shrinks
    splitPane.getTopComponent().addComponentListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e){
        int lastLocation = splitPane.getLastDividerLocation();
        int currentLocation = splitPane.getDividerLocation();
        if((lastLocation != -1) && (lastLocation > currentLocation)){
          splitPane.setDividerLocation(0.8d);
        }
       }
    });
  }

  public CapturePanel(LabeledMatrix source) {
    this();
    this.source = source;
    setCaptureTarget(this);
  }

  public JToolBar getToolBar() {
    return toolBar;
  }

  public LabeledMatrix getSource() {
    return source;
  }

  /**
   * Builds a non-floating toolbar with a 50-pixel leading gap, then a print button and a save
   * button, each followed by a separator; icons come from the shared ResourceLoader.
   */
  public JToolBar createToolBar(String[] items){
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.addSeparator(new Dimension(50,1));
    // Get an instance of the resource loader to retrieve icons
    ResourceLoader resourceLoader = ResourceLoader.instance;

    JButton button = null;
    button = new JButton(resourceLoader.getIcon("plot_print.gif"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        printCapture(e);
      }
    });
    toolBar.add(button);
    toolBar.addSeparator();

    JButton button2 = null;
    button2 =  new JButton(resourceLoader.getIcon("plot_save.gif"));
    button2.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        saveCapture(e);
      }
    });

    toolBar.add(button2);
    toolBar.addSeparator(); 


    return toolBar;
  }


  /**
   * Flushes at once so the line appears even if output is buffered.
   */
  static void printLine(String line) {
    System.out.println(line);
    System.out.flush();
  }

  /**
   * Linear scan that returns the second cell of the first row whose first cell equals key. Null
   * rows are skipped and a null key never matches, so for {{"a","1"},{"b","2"}} and "b" it returns
   * "2", and for an absent key it returns null.
   */
  static String findValue(String[][] data, String key) {
    for (int i = 0; i < data.length; i++) {
      if (data[i] != null && key != null && data[i][0].equals(key)) {
        return data[i][1];
      }
    }
    return null;
  }

  /**
   * Consumes the iterator up to the first match; each element must be a String[] or the cast
   * throws. Entries shorter than two cells are skipped, and a null iterator or no match gives
   * null.
   */
  static String findValue(Iterator data, String key) {
    String[] datum;
    while (data != null && data.hasNext() ) {
      datum = (String[])data.next();
      if (datum != null && datum.length > 1 && datum[0].equals(key)) {
        return datum[1];
      }
    }
    return null;
  }

  public void setCaptureTarget(Component captureTarget){
    this.captureTarget = captureTarget;
  }

  private Component getCaptureTarget(){
    return captureTarget;
  }

  /**
   * Works only when the raster is backed by a DataBufferInt, which TYPE_INT_RGB images are. The
   * live pixel array of the image is handed to the FileInfo as one RGB frame.
   */
  private static  FileInfo toFileInfo(BufferedImage image){

    int[] pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
    FileInfo fi = new FileInfo();
    fi.fileType = FileInfo.RGB;
    fi.nImages = 1;
    fi.pixels = pixels;
    fi.width = image.getWidth();
    fi.height = image.getHeight();
    return fi;
  }



  /**
   * Asks for a file, paints the target into a TYPE_INT_RGB image at its current size, then encodes
   * it in the format of the filter the user picked.
   */
  void saveCapture(ActionEvent e){

    // Returns null when the dialog is cancelled, which skips the whole save.
    File outputFile = chooseFile(this, false, "Save Screen Capture");

    if (outputFile != null) { // user hits cancel
      // BufferedImage throws IllegalArgumentException when the target's width or height is zero,
      // for example before it is laid out.
      BufferedImage capturedImage =
        new BufferedImage(captureTarget.getWidth(), captureTarget.getHeight(), BufferedImage.TYPE_INT_RGB);


      // Must be read after chooseFile, because the filter comes from the chooser that call just
      // stored.
      FileFilter filter = getSelectedFilter();
      Graphics2D g = (Graphics2D)capturedImage.getGraphics();
      // Paints directly into the off-screen graphics, so the result does not depend on the
      // component being visible on screen.
      captureTarget.paint(g);
      FileInfo fi = toFileInfo(capturedImage);

      try {
        if (filter == tifFilter) {
          // Appends the extension only when the name has no dot at all: "plot" becomes "plot.tif",
          // while "plot.v2" is kept unchanged.
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tif");
          }
          DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
          TiffEncoder tfe = new TiffEncoder(fi);
          tfe.write(out);
          out.close();
        }
        else if (filter == jpgFilter) {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".jpg");
          }
          FileOutputStream out2 = new FileOutputStream(outputFile);
          JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out2);
          JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(capturedImage);
          // 1.0 is the highest JPEG quality setting.
          param.setQuality(1.0f, false);
          encoder.setJPEGEncodeParam(param);
          encoder.encode(capturedImage);
          out2.close();
        }
        else if (filter == gifFilter) {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".gif");
          }
          ImageFrame imageFrame = new ImageFrame();
          imageFrame.setImage(capturedImage);
          // toPixelArray returns pixels indexed [x][y].
          int[][] pixels = toPixelArray(imageFrame.getImage2());

          // 200 is passed unchanged as the second argument to OctreeQuantizer.quantize.
          int mRaterFrames = 200;
          int[] indexedImages = OctreeQuantizer.quantize(pixels, mRaterFrames);
          ImageFrame gifMaker = new ImageFrame();
          gifMaker.setPixelsByIndex(indexedImages, pixels);
          Image gifImage = gifMaker.getImage2();

          OutputStream stream = new FileOutputStream(outputFile);
          GifEncoder generator = new GifEncoder(gifImage, stream);
          generator.encode();
          stream.close();
        }
        else {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tif");
          }
          DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
          TiffEncoder tfe = new TiffEncoder(fi);
          tfe.write(out);
          out.close();
        }
      }
      catch (IOException e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Static form of saveCapture for any component. The dialog opens in saveDir, and the same
   * extension and encoding rules apply to topComponent.
   */
  public static void saveComponent(ActionEvent e, Component parent, Component topComponent, String saveDir){
    File outputFile = chooseFileIn(parent, false, "Save Screen Capture", saveDir);

    if (outputFile != null) { // user hits cancel
      BufferedImage capturedImage =
        new BufferedImage(topComponent.getWidth(), topComponent.getHeight(), BufferedImage.TYPE_INT_RGB);


      // Reads the chooser that chooseFileIn has just stored.
      FileFilter filter = getSelectedFilter();
      Graphics2D g = (Graphics2D)capturedImage.getGraphics();
      topComponent.paint(g);
      FileInfo fi = toFileInfo(capturedImage);

      try {
        if (filter == tifFilter) {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tif");
          }
          DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
          TiffEncoder tfe = new TiffEncoder(fi);
          tfe.write(out);
          out.close();
        }
        else if (filter == jpgFilter) {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".jpg");
          }
          FileOutputStream out2 = new FileOutputStream(outputFile);
          JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out2);
          JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(capturedImage);
          param.setQuality(1.0f, false);
          encoder.setJPEGEncodeParam(param);
          encoder.encode(capturedImage);
          out2.close();
        }
        else if (filter == gifFilter) {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".gif");
          }
          ImageFrame imageFrame = new ImageFrame();
          imageFrame.setImage(capturedImage);
          int[][] pixels = toPixelArray(imageFrame.getImage2());
          int mRaterFrames = 200;
          int[] indexedImages = OctreeQuantizer.quantize(pixels, mRaterFrames);
          ImageFrame gifMaker = new ImageFrame();
          gifMaker.setPixelsByIndex(indexedImages, pixels);
          Image gifImage = gifMaker.getImage2();
          OutputStream stream = new FileOutputStream(outputFile);
          GifEncoder generator = new GifEncoder(gifImage, stream);
          generator.encode();
          stream.close();
        }
        else {
          if (outputFile.getName().lastIndexOf('.') < 0) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tif");
          }
          DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
          TiffEncoder tfe = new TiffEncoder(fi);
          tfe.write(out);
          out.close();
        }
      }
      catch (IOException e1) {
        e1.printStackTrace();
      }
    }
  }

  
  /**
   * Runs on a new thread. For example, with a 468×648 imageable area and a 936×400 target, xScale
   * is 0.5 and yScale is 1.62, so scale is 0.5 and the scaled image is 468×200. The target is then
   * passed to ComponentPrinter.printComponent.
   */
  void printCapture(ActionEvent e){

    final Thread thread = new Thread() {
      public void run() {
        PageFormat format = PrinterJob.getPrinterJob().defaultPage();
        int imageWidth = (int)format.getImageableWidth();
        int  imageHeight = (int)format.getImageableHeight();

        double xScale = format.getImageableWidth()/captureTarget.getWidth();
        double yScale = format.getImageableHeight()/captureTarget.getHeight();

        // Taking the minimum keeps the aspect ratio and makes both dimensions fit on the page.
        scale = Math.min(xScale, yScale);
        image =
          new BufferedImage((int)(captureTarget.getWidth()*scale),
                            (int)(captureTarget.getHeight()*scale),
                            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        // Scaling the graphics before painting shrinks the drawing to the image's reduced size.
        g.scale(scale, scale);
        captureTarget.paint(g);
        ComponentPrinter.printComponent(captureTarget);
      }
      
    };
    thread.start();
  }

  /**
   * The job calls this panel's print method. If the dialog is cancelled it returns with no
   * message; the wait cursor is shown only while pj.print runs.
   */
  public void printReport(){

     try{
       PrinterJob pj = PrinterJob.getPrinterJob();
       pj.setPrintable(this);
       if (pj.printDialog()){
         setWaitCursor(this);
         pj.print();

         resetCursor(this);
       }
       else{
         return;
       }

       JOptionPane.showMessageDialog(this,
        "Printing completed successfully", "GeneSight", JOptionPane.INFORMATION_MESSAGE);
    }

    catch (PrinterException  e) {
     // A null parent centres the error dialog on the screen rather than on this panel.
     JOptionPane.showMessageDialog(null,
      "Error Encountered while Printing",
      "Error",
      JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
      System.err.println( "Printing error: " + e.toString());
    }

  }

  /**
   * Each page shows one tile of the image at its page offset. Example: for a 1000×1500 image and a
   * 500×700 page, cols and rows are both 2, so pageCount is 4, and index 3 gives col 1, row 1, x
   * 500, y 700, w 500, h 700.
   */
  public int print(Graphics g, PageFormat pF, int pIndex)
    throws PrinterException {

    // Make sure the image has been set before printing
    if (pIndex >= pageCount || image == null) {
      return Printable.NO_SUCH_PAGE;
    }
    // Translate the graphics object to the imageable area
    g.translate((int)pF.getImageableX(), (int)pF.getImageableY());
    int pageWidth =  (int)pF.getImageableWidth();
    int pageHeight =  (int)pF.getImageableHeight();


    // BufferedImage knows its size at once, so the observer is not needed to wait for loading.
    int imageWidth = image.getWidth(this);
    int imageHeight = image.getHeight(this);


    if (imageWidth == 0 || imageHeight == 0) {
      return NO_SUCH_PAGE;
    }
    // Split the image into page-sized tiles
    int cols = (int)Math.floor((double)imageWidth/pageWidth);
    // An image narrower than a page still gets one column; rows are clamped the same way.
    cols = Math.max(cols, 1);
    int rows = (int)Math.floor((double)imageHeight/pageHeight);
    rows =  Math.max(rows, 1);

    // Later calls with an index at or beyond this count return NO_SUCH_PAGE.
    pageCount = cols*rows;

    int col = (pIndex%cols);
    int row = (pIndex/cols);
    int x = col*pageWidth;
    int y = row*pageHeight;

    // Calculate the size of the image(s)
    int w = Math.min(pageWidth, imageWidth - x);
    int h = Math.min(pageHeight, imageHeight - y);
    // Set rendering hints for the printer, then render the current
    // image(s) by specifying source and destination points and dimensions.
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.drawImage(image, 0, 0, w, h, x, y, x+imageWidth, y+imageHeight, this);

    System.out.println("From drawImage "+w+" "+h);
    // Called after every page is drawn.
    System.gc();

    return Printable.PAGE_EXISTS;
  }

  /**
   * Does nothing.
   */
  void handleAction(ActionEvent ae){

  }

  /**
   * Writes a fixed placeholder line and nothing when out is null.
   */
  public void  writeReport(PrintWriter out){
    if(out != null){
      out.println(": No report");
    }
  }

  /**
   * Nothing in this class sets ready to false.
   */
  public boolean isReady(){
    return ready;
  }

  /**
   * Called when the table model changes; does nothing here.
   */
  public void onTableChanged(TableModelEvent e){
  }

  /**
   * Grabs the image row by row into a flat array, then transposes it to [x][y]; in a 5-pixel-wide
   * image, (2,1) comes from flat index 1*5+2 = 7. If grabPixels returns false, an IOException is
   * thrown. If the grab is interrupted, the trace is printed and the array is filled from whatever
   * was grabbed.
   */
  static int[][] toPixelArray(Image image) throws IOException {
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    int[] pixels = new int[w * h];
    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);
    try {
      if (!pg.grabPixels())
        throw new IOException("Grabber returned false: " + pg.status());
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    int[][] pixels2 = new int[w][h];
    // Counting down with x-->0 visits every index from w-1 to 0.
    for (int x=w; x-->0;)
      for (int y=h; y-->0;)
        pixels2[x][y] = pixels[y*w+x];
    return pixels2;
  }

  /**
   * Creates a new chooser each time, starting in the working directory, adds the JPEG, TIFF and
   * GIF filters, and overwrites the shared field. open picks the open dialog over the save dialog,
   * and cancel or error gives null.
   */
  public static File chooseFile(Component parent, boolean open, String message){
    fileChooser  = new JFileChooser(System.getProperty("user.dir"));
    fileChooser.setDialogTitle(message);
    fileChooser.addChoosableFileFilter(jpgFilter);
    fileChooser.addChoosableFileFilter(tifFilter);
    fileChooser.addChoosableFileFilter(gifFilter);

    int value;
    if (open) {
      value = fileChooser.showOpenDialog(parent);
    }
    else {
      value = fileChooser.showSaveDialog(parent);
    }
    if (value == JFileChooser.APPROVE_OPTION){
      return fileChooser.getSelectedFile();
    }
    else{
      return null;
    }
  }


  /**
   * Same as chooseFile, but the dialog starts in dir.
   */
  public static File chooseFileIn(Component parent, boolean open, String message, String dir){
    fileChooser  = new JFileChooser(dir);
    fileChooser.setDialogTitle(message);
    fileChooser.addChoosableFileFilter(jpgFilter);
    fileChooser.addChoosableFileFilter(tifFilter);
    fileChooser.addChoosableFileFilter(gifFilter);

    int value;
    if (open) {
      value = fileChooser.showOpenDialog(parent);
    }
    else {
      value = fileChooser.showSaveDialog(parent);
    }
    if (value == JFileChooser.APPROVE_OPTION){
      return fileChooser.getSelectedFile();
    }
    else{
      return null;
    }
  }


  /**
   * Reflects the most recent chooser only; it is null before any chooser has been created.
   */
  public static FileFilter getSelectedFilter(){
    return fileChooser.getFileFilter();
  }

  public static void setWaitCursor(Component component){
    component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }


  public static void resetCursor(Component component){
    component.setCursor(Cursor.getDefaultCursor());
  }


  public static void showZoomCursor(Component component) {
    if (zoomCursor != null)
      component.setCursor(zoomCursor);
  }

  /**
   * Uses a default hotspot of (8,8).
   */
  private static Cursor loadCursor(String name, String description) {
    return loadCursor(name, new Point(8,8), description);
  }

  /**
   * Returns null when the image resource cannot be found, instead of building a cursor.
   */
  private static Cursor loadCursor(String file, Point hotspot, String description) {
    Image image = loadImage(file);
    if( image == null )
      return null;
    return Toolkit.getDefaultToolkit().createCustomCursor(image, hotspot, description);
  }

  private static Image loadImage(String file) {
    if( file == null )
      return null;
    URL url = getResourceUrl(file);
    if( url == null )
      return null;
    return Toolkit.getDefaultToolkit().createImage(url);
  }

  /**
   * Looks the name up with the system class loader, first as given, then under "icons/", then
   * under "image/". For "zoom5.gif" those are "zoom5.gif", "icons/zoom5.gif" and
   * "image/zoom5.gif"; it returns null if none is found.
   */
  public static URL getResourceUrl(String file) {
    if( file == null )
      return null;
    URL url = ClassLoader.getSystemResource(file);
    if( url == null )
      url = ClassLoader.getSystemResource("icons/"+file);
    if( url == null )
      url = ClassLoader.getSystemResource("image/"+file);
    return url;
  }


}
