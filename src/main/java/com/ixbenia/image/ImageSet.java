/*
 * Keeps an ordered list of entries, each pairing a BaseRasterWarp image with its own color
 * selection model and a visibility flag. Most changes to the entries end by sending a FlagEvent to
 * the StateListener observers. A Swing list model shows the entries and a selection model tracks
 * which indices are chosen. The list model is itself an observer that reports a full contents
 * change on FLAG_TEN events, and every list-model change clears the selection. Operations on
 * "selected" images read that selection model, while dispose detaches listeners, removes every
 * image and nulls the fields.
 */
package com.ixbenia.image;

import com.syrevan.observable.ObservableBoolean;
import com.syrevan.observable.ObservableBoolean.SettableBoolean;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.FlagListener;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.util.ArrayOps.ObjectPredicate;
import com.ixbenia.util.FilteredIterator;

import ij.io.FileInfo;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;

public class ImageSet {

  /**
   * Passed as matchMode to act on every entry; it is negative, so it cannot be taken for an entry
   * index.
   */
  public static final int ALL_INDICES = -1;

  /**
   * matchMode value that acts only on entries whose index is selected in selectionModel.
   */
  public static final int FILTERED_INDICES = -2;

  /**
   * Holds ImageEntry objects, not images; a position here is the index used by every accessor and
   * by the selection model.
   */
  List images;
  /**
   * A HashSet, so observers are called in no set order and a listener added twice is held once.
   */
  Set observers;
  /**
   * FlagListeners, called only by setEnabledAll and kept apart from the observers.
   */
  List listeners;
  boolean active = true;

  transient SettableBoolean flags = ObservableBoolean.settable(true);

  ImageListModel imageListModel;
  ListSelectionModel selectionModel;

  /**
   * A change on this model reaches observers as a FLAG_SIXTEEN event through toggleListener.
   */
  private JToggleButton.ToggleButtonModel toggleModel = new JToggleButton.ToggleButtonModel();
  private int selectedIndex = -1;
  private ChangeListener toggleListener = new ChangeListener() {
    @Override
    public void stateChanged(ChangeEvent event) {
      fireChange(new FlagEvent(FlagEvent.FLAG_SIXTEEN, this));
    }
  };

  /**
   * Turns an entry back into its index with indexOf, a linear search, so filtering n entries costs
   * about n squared steps.
   */
  private ObjectPredicate selectionFilter = new ObjectPredicate() {
    @Override
    public boolean test(Object obj) {
      return selectionModel.isSelectedIndex(images.indexOf(obj));
    }
  };

  /**
   * One listener is shared by every entry's color model, so a color change on any entry reports
   * FLAG_TWO.
   */
  private ChangeListener colorListener = new ChangeListener() {
    @Override
    public void stateChanged(ChangeEvent evt) {
      fireChange(new FlagEvent(FlagEvent.FLAG_TWO, ImageSet.this));
    }
  };

  /**
   * Added to each image's statistics, so a change there reaches observers as FLAG_FOUR.
   */
  private ChangeListener imageListener = new ChangeListener() {
    @Override
    public void stateChanged(ChangeEvent evt) {
      fireChange(new FlagEvent(FlagEvent.FLAG_FOUR, ImageSet.this));
    }
  };

  /**
   * Handed out in this order by defaultColor to entries with no preset color, skipping any color
   * already in use.
   */
  private static Color DEFAULT_COLORS[] = new Color[] {Color.red, Color.green, Color.blue,
      Color.magenta};

  public ImageSet(BaseRasterWarp image) {
    this();
    this.addImage(image);
  }

  public ImageSet() {
    images = new ArrayList();
    listeners = new ArrayList();
    // observers must exist before the list model is built, because the ImageListModel constructor
    // adds itself to this set.
    observers = new HashSet();
    imageListModel = new ImageListModel();
    selectionModel = new DefaultListSelectionModel();

    // Every list-model change, including the contentsChanged that follows each FLAG_TEN event,
    // clears the whole selection, so no selected index can point at a shifted entry.
    imageListModel.addListDataListener(new ListDataListener() {
      @Override
      public void contentsChanged(ListDataEvent event) {
        selectionModel.clearSelection();
      }

      @Override
      public void intervalAdded(ListDataEvent event) {
        selectionModel.clearSelection();
      }

      @Override
      public void intervalRemoved(ListDataEvent event) {
        selectionModel.clearSelection();
      }
    });

    toggleModel.addChangeListener(toggleListener);
  }

  public boolean isToggleSelected() {
    return toggleModel.isSelected();
  }

  public JToggleButton.ToggleButtonModel getToggleModel() {
    return toggleModel;
  }

  /**
   * Moves toggleListener from the old model to the new one, and fires FLAG_SIXTEEN only when the
   * two models differ in selected state, since the swap itself changes neither model.
   */
  public void setToggleModel(JToggleButton.ToggleButtonModel nextModel) {
    boolean wasSet = isToggleSelected();
    toggleModel.removeChangeListener(toggleListener);
    toggleModel = nextModel;
    toggleModel.addChangeListener(toggleListener);
    if (wasSet != isToggleSelected()) {
      fireChange(new FlagEvent(FlagEvent.FLAG_SIXTEEN, this));
    }
  }

  /**
   * Fires a flagless FlagEvent only on a change from inactive to active, and it does so before the
   * field is updated.
   */
  public synchronized void setActive(boolean active) {
    if (active && !this.active) {
      this.fireChange(new FlagEvent(this));
    }
    this.active = active;
  }

  /**
   * A negative or out-of-range index gives null here instead of an exception.
   */
  public final BaseRasterWarp getImage(int i) {
    if (images != null && i >= 0 && images.size() > i) {
      return ((ImageEntry) images.get(i)).image;
    } else {
      return null;
    }
  }

  public final int size() {
    return images.size();
  }

  public void addListener(FlagListener listener) {
    listeners.add(listener);
  }

  public void removeListener(FlagListener listener) {
    listeners.remove(listener);
  }

  /**
   * Sets flags, then calls onToggle on each FlagListener in the order they were added; observers
   * get no event.
   */
  public void setEnabledAll(boolean active) {
    this.flags.set(active);
    for (int i = 0; i < listeners.size(); i++) {
      ((FlagListener) listeners.get(i)).onToggle(active);
    }
  }

  public boolean isActive() {
    return flags.getValue();
  }

  public ObservableBoolean getFlags() {
    return flags;
  }

  public ListModel getListModel() {
    return imageListModel;
  }

  public ListSelectionModel getSelectionModel() {
    return selectionModel;
  }

  /**
   * preConcatenate applies addTransform after each matched image's own transform, so a translation
   * by (5,0) moves each image 5 units in the output space whatever its scale or rotation; one
   * FLAG_ONE follows the whole batch.
   */
  public void preConcatTransform(int matchMode, AffineTransform addTransform) {
    Iterator iter = indexIterator(matchMode);
    while (iter.hasNext()) {
      BaseRasterWarp image = ((ImageEntry) iter.next()).image;
      AffineTransform transform = image.getTransform();
      transform.preConcatenate(addTransform);
      image.setTransform(transform);
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_ONE, this));
  }

  /**
   * The first pass counts the selected indices to size the array exactly, and the second fills it
   * in ascending order; with nothing selected the array is empty.
   */
  public int[] getSelectedIndices() {
    int count = 0;
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        count++;
      }
    }
    int[] selected = new int[count];
    count = 0;
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        selected[count++] = i;
      }
    }
    return selected;
  }

  // matchMode is either an entry index, ALL_INDICES or FILTERED_INDICES (selected entries only)
  private Iterator indexIterator(int matchMode) {
    Iterator iter = null;
    switch (matchMode) {
      case FILTERED_INDICES:
        iter = new FilteredIterator(images.iterator(), selectionFilter);
        break;
      case ALL_INDICES:
        iter = images.iterator();
        break;
      // Any other value is used directly as an index, so an out-of-range value makes images.get
      // throw.
      default:
        iter = Collections.singleton(images.get(matchMode)).iterator();
        break;
    }
    return iter;
  }

  /**
   * Sets the same transform object on each matched image rather than composing, then fires one
   * FLAG_ONE.
   */
  public void applyTransform(int matchMode, AffineTransform transform) {
    Iterator iter = indexIterator(matchMode);
    while (iter.hasNext()) {
      BaseRasterWarp image = ((ImageEntry) iter.next()).image;
      image.setTransform(transform);
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_ONE, this));
  }

  /**
   * Calls each observer in turn on the caller's thread before returning.
   */
  public void fireChange(FlagEvent event) {
    for (Iterator iterator = observers.iterator(); iterator.hasNext();) {
      ((StateListener) iterator.next()).onStateChange(event);
    }
  }

  public synchronized void addObserver(StateListener listener) {
    observers.add(listener);
  }

  public synchronized void removeObserver(StateListener listener) {
    observers.remove(listener);
  }

  /**
   * Returns the old size as the new index; the entry is built before it is added, so its
   * defaultColor scan sees only the other entries.
   */
  public int addImage(BaseRasterWarp image) {
    ImageEntry entry = new ImageEntry(image);
    int index = images.size();
    images.add(entry);
    this.fireChange(new FlagEvent(FlagEvent.FLAG_TEN, this));
    return index;
  }

  /**
   * index may equal size() to append; a larger or negative index makes ArrayList throw and fires
   * nothing.
   */
  public void insertImage(int index, BaseRasterWarp image) {
    ImageEntry imageEntry = new ImageEntry(image);
    images.add(index, imageEntry);
    this.fireChange(new FlagEvent(FlagEvent.FLAG_TEN, this));
  }

  /**
   * The entry is disposed before it is removed, which clears the image's raster; a collection is
   * then requested before FLAG_TEN goes out.
   */
  public void removeImage(int num) {

    if (images == null) {
      return;
    }

    ((ImageEntry) images.get(num)).dispose();

    images.remove(num);

    {
      System.gc();
      Thread.yield();
    }

    fireChange(new FlagEvent(FlagEvent.FLAG_TEN, this));
  }

  public void removeSelectedImages() {
    if (images == null) {
      return;
    }
    // Walking from the end keeps unvisited indices in place: with {1,3} selected, removing 3 first
    // leaves index 1 unchanged.
    for (int i = images.size() - 1; i >= 0; i--) {
      if (selectionModel.isSelectedIndex(i)) {

        ((ImageEntry) images.get(i)).dispose();
        images.remove(i);
      }
    }
    {
      System.gc();
      System.gc();
      System.gc();
      Thread.yield();
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_TEN, this));
  }

  public void removeAllImages() {

    // An empty list returns without firing, so observers get no FLAG_TEN when nothing is removed.
    if (images == null || images.size() == 0) {
      return;
    }
    for (int i = images.size() - 1; i >= 0; i--) {
      ((ImageEntry) images.get(i)).dispose();
      images.remove(i);
    }

    {
      Thread.yield();
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_TEN, this));

  }

  /**
   * Observers are cleared first, so the removeAllImages call below notifies no one; afterwards
   * only the methods that check images for null can still be called without a
   * NullPointerException.
   */
  public void dispose() {
    System.out.println("ImageSet.clearAllComponents");

    if (observers != null) {
      observers.clear();
    }

    if (listeners != null) {
      listeners.clear();
    }

    toggleModel.removeChangeListener(toggleListener);

    // Removes the constructor's list-data listener and any others added through getListModel.
    EventListener listener[] = imageListModel.getListeners(ListDataListener.class);
    for (int i = 0; listener != null && i < listener.length; i++) {
      imageListModel.removeListDataListener((ListDataListener) listener[i]);
    }

    // The cast relies on selectionModel being the DefaultListSelectionModel made in the
    // constructor; no setter replaces it.
    ListSelectionListener[] listSelectionListeners =
        ((DefaultListSelectionModel) selectionModel).getListSelectionListeners();
    for (int i = 0; i < listSelectionListeners.length; i++) {
      selectionModel.removeListSelectionListener(listSelectionListeners[i]);
    }

    removeAllImages();

    images = null;
    observers = null;
    listeners = null;
    flags = null;
    imageListModel = null;
    selectionModel = null;
    toggleModel = null;
    toggleListener = null;
  }

  /**
   * Calls setFloatMode on each selected image and then fires one FLAG_EIGHT, even when nothing is
   * selected.
   */
  public void setSelectedFlag(boolean on) {
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        ((ImageEntry) images.get(i)).image.setFloatMode(on);
      }
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_EIGHT, this));
  }

  public void setImageFlag(int index, boolean on) {
    ((ImageEntry) images.get(index)).image.setFloatMode(on);
    fireChange(new FlagEvent(FlagEvent.FLAG_EIGHT, this));
  }

  /**
   * Calls setMirrored on each selected image, then fires one FLAG_ONE.
   */
  public void setSelectedInterpolation(boolean on) {
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        ((ImageEntry) images.get(i)).image.setMirrored(on);
      }
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_ONE, this));
  }

  public void fireAllChanged() {
    this.fireChange(new FlagEvent(this));
  }

  public void setSelectedVisible(boolean on) {
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        ((ImageEntry) images.get(i)).visible = on;
      }
    }
    fireChange(new FlagEvent(FlagEvent.FLAG_TWO, this));
  }

  /**
   * With several entries selected, each is read and the last one's info is kept; the result is
   * null if none is selected or the last read failed.
   */
  public FileInfo getSelectedInfo() {
    FileInfo fi = null;
    for (int i = 0; i < images.size(); i++) {
      if (selectionModel.isSelectedIndex(i)) {
        fi = ((ImageEntry) images.get(i)).readInfo();
      }
    }
    return fi;
  }

  /**
   * Only the upper bound is checked, so a negative index throws.
   */
  public FileInfo getInfo(int index) {
    FileInfo fi = null;
    if (index < this.size()) {
      fi = ((ImageEntry) images.get(index)).readInfo();
    }
    return fi;
  }

  /**
   * Fires FLAG_TWO only when the value really changes, whereas setSelectedVisible always fires.
   */
  public void setVisible(int i, boolean on) {
    ImageEntry entry = ((ImageEntry) images.get(i));
    if (entry.visible != on) {
      entry.visible = on;
      fireChange(new FlagEvent(FlagEvent.FLAG_TWO, this));
    }
  }

  public boolean isVisible(int i) {
    return ((ImageEntry) images.get(i)).visible;
  }

  /**
   * The color model may also fire through colorListener, so observers can get FLAG_TWO twice for
   * one call.
   */
  public void setColor(int i, Color color) {
    ((ImageEntry) images.get(i)).colorModel.setSelectedColor(color);
    fireChange(new FlagEvent(FlagEvent.FLAG_TWO, this));

  }

  public Color getColor(int i) {
    return ((ImageEntry) images.get(i)).colorModel.getSelectedColor();
  }

  /**
   * This returns the image's minimum pixel value.
   */
  public int getImageLevel(int i) {
    return ((ImageEntry) images.get(i)).image.getMinValue();
  }

  /**
   * Starts from 0, so an empty set, or images whose minimum values are all negative, gives 0.
   */
  public int getMaxLevel() {
    int newLevel = 0;
    for (int i = 0; i < this.size(); i++) {
      if (newLevel < getImageLevel(i)) {
        newLevel = getImageLevel(i);
      }
    }
    return newLevel;
  }

  /**
   * Takes the union of every image's transformed bounds: (0,0,10,10) and (5,-2,10,10) give
   * (0,-2,15,12). An empty set returns a fixed 100 by 100 square at the origin.
   */
  public Rectangle2D getBounds() {
    Rectangle2D rect;
    double x, y, maxX, maxY;
    x = Double.POSITIVE_INFINITY;
    y = Double.POSITIVE_INFINITY;
    maxX = Double.NEGATIVE_INFINITY;
    maxY = Double.NEGATIVE_INFINITY;

    if (images.size() == 0) {
      rect = new Rectangle2D.Double(0, 0, 100, 100);
      return rect;
    }

    for (int i = 0; i < images.size(); i++) {
      rect = ((ImageEntry) images.get(i)).image.getTransformedBounds();
      if (rect.getMinX() < x) {
        x = rect.getMinX();
      }
      if (rect.getMinY() < y) {
        y = rect.getMinY();
      }
      if (rect.getMaxX() > maxX) {
        maxX = rect.getMaxX();
      }
      if (rect.getMaxY() > maxY) {
        maxY = rect.getMaxY();
      }
    }
    rect = new Rectangle2D.Double(x, y, maxX - x, maxY - y);
    return rect;
  }

  public ColorSelectionModel getColorModel(int i) {
    return ((ImageEntry) images.get(i)).colorModel;
  }

  /**
   * Builds a new list of the images themselves in list order, or returns null after dispose.
   */
  public List getImages() {

    if (images == null) {
      return null;
    }

    List list = new ArrayList(images.size());
    for (int i = 0; i < images.size(); i++) {
      list.add(((ImageEntry) images.get(i)).image);
    }

    return list;
  }

  /** The full names of the images, in list order, in a new list the caller may change. */
  public List getImageNames() {
    List list = new ArrayList(images.size());
    for (int i = 0; i < images.size(); i++) {
      list.add(((ImageEntry) images.get(i)).image.getFullName());
    }
    return list;
  }

  /**
   * Pairs one image with its color model and visibility flag; as an inner class it uses the set's
   * entries and shared listeners.
   */
  private class ImageEntry {
    BaseRasterWarp image;
    ColorSelectionModel colorModel;
    /**
     * Defaults to true, so a newly added image is shown until hidden.
     */
    boolean visible = true;

    public ImageEntry(BaseRasterWarp newImage) {
      this.image = newImage;

      colorModel = new DefaultColorSelectionModel(defaultColor());
      colorModel.addChangeListener(colorListener);
      image.getStatistics().addChangeListener(imageListener);
    }

    /**
     * Clears the image's raster field and drops this entry's references to the image and color
     * model.
     */
    public void dispose() {
      image.raster = null;
      image = null;
      colorModel = null;
    }

    /**
     * Checks for "532" before "635", in either the file name or the channel name, so a name
     * containing both gets green.
     */
    private Color presetColor() {
      if ((image.fileName != null && image.fileName.indexOf("532") >= 0)
          || (image.channelName != null && image.channelName.indexOf("532") >= 0)) {
        return Color.GREEN;
      } else if ((image.fileName != null && image.fileName.indexOf("635") >= 0)
          || (image.channelName != null && image.channelName.indexOf("635") >= 0)) {
        return Color.RED;
      }
      return null;
    }

    /**
     * A preset color wins; otherwise the first DEFAULT_COLORS entry that no other entry holds is
     * used, e.g. red and green taken gives blue. When all four are taken, a random color is made.
     */
    private Color defaultColor() {
      Color preset = presetColor();
      if (preset != null) {
        return preset;
      } else {
        for (int i = 0; i < DEFAULT_COLORS.length; i++) {
          boolean used = false;
          for (int j = 0; !used && j < images.size(); j++) {
            if (DEFAULT_COLORS[i].equals(((ImageEntry) images.get(j)).colorModel.getSelectedColor())) {
              used = true;
            }
          }
          if (!used) {
            return DEFAULT_COLORS[i];
          }
        }
      }
      return new Color((float) Math.random(), (float) Math.random(), (float) Math.random());
    }

    /**
     * A read failure shows a modal message with no parent window and returns null.
     */
    public FileInfo readInfo() {
      FileInfo fi = null;

      try {
        BaseRasterWarp imgWarp = image;
        fi = BaseRasterWarp.readFileInfo(image.getDirectory(), image.getFileName(),
            image.getChannelIndex(), null);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null, "Unsupported image type or problems reading image!");
      }
      return fi;
    }

    public BaseRasterWarp getImage() {
      return image;
    }
  }

  /**
   * Serves the entries to Swing and, as an observer, reports a contents change over the whole
   * range on each FLAG_TEN event; for an empty list that range is 0 to -1.
   */
  private class ImageListModel extends AbstractListModel implements StateListener {

    public ImageListModel() {
      ImageSet.this.addObserver(this);
    }

    @Override
    public void onStateChange(FlagEvent event) {
      if (event.isFlagTen()) {
        this.fireContentsChanged(this, 0, images.size() - 1);
      }
    }

    @Override
    public Object getElementAt(int i) {
      // Only the upper bound is checked, so a negative index throws.
      if (i < images.size()) {
        return ((ImageEntry) images.get(i)).image;
      } else {
        return null;
      }
    }

    @Override
    public int getSize() {
      return images.size();
    }
  }

  /**
   * Only prints a message to standard error; it frees nothing.
   */
  @Override
  protected void finalize() {
    System.err.println("finalizing ImageSet");
  }

}
