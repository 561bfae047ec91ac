/*
 * Loads images into an image set on background workers and makes each finished batch undoable. The
 * action gets file references from the context panel and hands all of them to one LoadFilesWorker.
 * LoadImageWorker loads a single reference and is used when several workers run side by side.
 * Every worker appends its loaded array, or null on failure, to a shared results list. When that
 * list reaches the expected count, recordUndo turns the images into their indices in the set and
 * pushes an ImageLoadUndo, whose undo and redo edits point at each other.
 */
package com.ixbenia.image.Object;

import Object.task.BackgroundTask;

import com.syrevan.common.io.ObservableFile;
import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.GridImage;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.UiSettings;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadImageAction extends BaseAction
{
  private ImageSet imageSet;
  private ObservableFile undoRedo;
  private AffineViewPort owner;
  private ImageGridActions context;
  private UiSettings imageLoader;
  /**
   * Reset to true at the start of each action and set false when no files were chosen or the
   * worker could not be started. A load that fails later on the worker does not change it.
   */
  private boolean success = true;

  public LoadImageAction(ImageGridActions context, AffineViewPort owner, ImageSet imageSet, UiSettings imageLoader)
  {
    super("Load Images", ResourceLoader.instance.getIcon("loadImage.gif"));
    this.imageSet = imageSet;
    this.owner = owner;
    this.imageLoader = imageLoader;
    this.context = context;
  }

  @Override
  public void actionPerformed(ActionEvent evt)
  {
    super.actionPerformed(evt);
    this.success = true;
    ImageneGui gui = ImageneGui.getInstance();
    if ((gui != null) && (gui.getWizard() != null))
      gui.getWizard().showAdvice(WizardDialog.MODE_SECOND, "Load image tool", "Load Images");
    // A null array means no files were chosen. In that case the else branch marks failure and only
    // refreshes the wizard.
    ResourceRef[] files = this.context.createAllFromPanel(null, 10, evt);
    if (files != null)
    {
      ArrayList results = new ArrayList(files.length);
      try
      {
        try
        {
          // One worker loads every file and adds one result, so one result is expected.
          new LoadFilesWorker(this.context, files, this.owner, this.imageSet, results, 1, this.imageLoader).start();
        }
        catch (Exception ex)
        {
          System.err.println(ex.getMessage());
          this.success = false;
        }
      }
      finally
      {
        // This runs in the finally block right after start returns. The wizard step therefore
        // advances before the images are loaded, and even if starting the worker threw. One file
        // selects the single-image step, and more files select the multi-image step.
        if (files.length == 1)
        {
          if ((gui != null) && (gui.getWizard() != null))
            gui.getWizard().setStep(WizardDialog.STEP_IMAGE_LOADED);
        }
        else if ((gui != null) && (gui.getWizard() != null))
          gui.getWizard().setStep(WizardDialog.STEP_MULT_IMAGES_LOADED);
      }
    }
    else
    {
      this.success = false;
      if ((gui != null) && (gui.getWizard() != null))
        gui.getWizard().refreshStep();
    }
  }

  public boolean isSuccess()
  {
    return this.success;
  }

  // Pushes one undo entry covering all images loaded by the finished workers
  public static void recordUndo(List results, ImageSet imageSet)
  {
    // Null entries come from failed workers and are skipped. For example, results holding arrays
    // of 2 and 1 images plus one null give imageCount 3, and indices then lists the set positions
    // of those 3 images in result order. With no images at all, nothing is pushed.
    int imageCount = 0;
    for (int j = 0; j < results.size(); j++)
      if (results.get(j) != null)
        imageCount += ((BaseRasterWarp[])results.get(j)).length;
    if (imageCount == 0)
      return;
    int[] indices = new int[imageCount];
    int k = 0;
    for (int m = 0; m < results.size(); m++)
      if (results.get(m) != null)
      {
        BaseRasterWarp[] loaded = (BaseRasterWarp[])results.get(m);
        for (int n = 0; n < loaded.length; n++)
          indices[(k++)] = indexOf(loaded[n], imageSet);
      }
    UndoRedoManager.getInstance().push(new ImageLoadUndo(indices, imageSet));
  }

  /**
   * Linear search by reference, not by equals. It throws IllegalStateException when the image is
   * not in the set, for example if it was removed before the last worker finished.
   */
  public static int indexOf(Object image, ImageSet imageSet)
  {
    for (int i = 0; i < imageSet.size(); i++)
      if (image == imageSet.getImage(i))
        return i;
    throw new IllegalStateException();
  }

  /**
   * Drops the action's references to its collaborators. Afterwards actionPerformed would fail on
   * the null context, so call this only when the action is no longer used.
   */
  public void clearReferences()
  {
    this.owner = null;
    this.undoRedo = null;
    this.context = null;
    this.imageLoader = null;
    this.imageSet = null;
  }

  /**
   * Undo edit for one load batch. It wraps each loaded index in a GridImage built against the set
   * and shares the set's flags model. Undo and redo form a pair whose getNext returns the other,
   * so the manager can alternate between them.
   */
  private static class ImageLoadUndo
    implements UndoRedoManager.Edit
  {
    GridImage[] images;
    ImageSet imageSet;
    ObservableBoolean undoState;
    UndoRedoManager.Edit redoCommand;

    ImageLoadUndo(int[] indices, ImageSet imageSet)
    {
      this.imageSet = imageSet;
      this.images = new GridImage[indices.length];
      for (int i = 0; i < this.images.length; i++)
        this.images[i] = new GridImage(this.imageSet, indices[i]);
      this.undoState = this.imageSet.getFlags();
      this.redoCommand = new UndoRedoManager.Edit()
      {
        public String getTitle()
        {
          return "Redo Image Load";
        }

        // Redo calls write on each captured image in load order and then updates the status with
        // false. On any failure it reports the error, logging out-of-memory as recoverable, and
        // then calls clear2 on the manager.
        public void refresh()
        {
          System.out.println("Redo.revoke");
          int i = 0;
          try
          {
            for (i = 0; i < LoadImageAction.ImageLoadUndo.this.images.length; i++)
              LoadImageAction.ImageLoadUndo.this.images[i].write();
            ImageneGui.getInstance().getMainView().updateStatus("Load Images", false);
          }
          catch (Throwable failure)
          {
            if ((failure instanceof OutOfMemoryError))
              ErrorDialog.logRecoverableError("Not enough memory to reload the file(s)", failure);
            else
              ErrorDialog.reportError(failure);
            UndoRedoManager.getInstance().clear2();
          }
        }

        public ObservableBoolean getModel()
        {
          return LoadImageAction.ImageLoadUndo.this.undoState;
        }

        public UndoRedoManager.Edit getNext()
        {
          return LoadImageAction.ImageLoadUndo.this;
        }
      };
    }

    public String getTitle()
    {
      return "Undo Image Load";
    }

    /**
     * Undo calls refresh on the captured images from last to first, the reverse of redo's order.
     * It then updates the status with true, where redo passes false.
     */
    public void refresh()
    {
      System.out.println("Undo.invoke");
      for (int i = this.images.length - 1; i >= 0; i--)
        this.images[i].refresh();
      ImageneGui.getInstance().getMainView().updateStatus("Load Images", true);
    }

    public ObservableBoolean getModel()
    {
      return this.undoState;
    }

    public UndoRedoManager.Edit getNext()
    {
      return this.redoCommand;
    }
  }

  /**
   * Loads one file reference. Several instances can share one results list and one expected count,
   * as the file-system action does.
   */
  public static class LoadImageWorker extends BackgroundTask
  {
    private ImageSet table;
    private AffineViewPort owner;
    private String imageName;
    private String fileName;
    private BaseRasterWarp[] loadedImages;
    private List results;
    private int expectedCount;
    private ResourceRef file;
    private ImageGridActions context;
    private UiSettings imageLoader;
    private boolean replaceExisting;
    private boolean finished = false;

    /**
     * Reports true as soon as a failure is recorded and false while no result exists. Otherwise it
     * reports true only once done has finished.
     */
    public boolean isReady()
      throws Exception
    {
      if (getFailure() != null)
        return true;
      if (getResult() == null)
        return false;
      return this.finished;
    }

    /**
     * Sets only the names and the shared bookkeeping; context, file and loader stay null with this
     * constructor.
     */
    public LoadImageWorker(AffineViewPort owner, ImageSet table, String imageName, String fileName, List results, int expectedCount)
      throws IOException
    {
      this.owner = owner;
      this.table = table;
      this.imageName = imageName;
      this.fileName = fileName;
      this.results = results;
      this.expectedCount = expectedCount;
    }

    public LoadImageWorker(ImageGridActions context, ResourceRef file, AffineViewPort owner, ImageSet table, List results, int expectedCount, UiSettings imageLoader)
      throws IOException
    {
      this.owner = owner;
      this.context = context;
      this.file = file;
      this.table = table;
      this.results = results;
      this.expectedCount = expectedCount;
      this.imageLoader = imageLoader;
    }

    public LoadImageWorker(ImageGridActions context, ResourceRef file, AffineViewPort owner, ImageSet table, List results, int expectedCount, UiSettings imageLoader, boolean replaceExisting)
      throws IOException
    {
      this(context, file, owner, table, results, expectedCount, imageLoader);
      this.replaceExisting = replaceExisting;
    }

    public Thread getThread()
    {
      return this.worker;
    }

    @Override
    protected Object doInBackground()
      throws Exception
    {
      try
      {
        // replaceExisting is passed through to the context. It stays false unless the
        // eight-argument constructor set it.
        this.loadedImages = this.context.loadImages(this.file, this.owner, this.replaceExisting);
        return this.loadedImages;
      }
      catch (Exception ex)
      {
        // The exception is printed and then rethrown, so the failure still ends the task.
        System.err.println(ex);
        throw ex;
      }
    }

    /**
     * Called only by the worker whose result completes the batch. The table reference is left set.
     */
    protected void cleanup()
    {
      this.owner = null;
      this.imageName = null;
      this.fileName = null;
      this.loadedImages = null;
      this.results = null;
      this.file = null;
      this.context = null;
      this.imageLoader = null;
    }

    @Override
    protected void done()
    {
      // A non-null array means doInBackground succeeded. Each image gets the loader's remap levels
      // before it is added. addImage returns the image's index; index 0 fits the view to that
      // image, and the index is added to the current selection.
      if (this.loadedImages != null)
      {
        for (int i = 0; i < this.loadedImages.length; i++)
        {
          this.loadedImages[i].getStatistics().setLevels(this.imageLoader.getRemapLowerBound(), this.imageLoader.getRemapUpperBound(), this.imageLoader.getRemapCenter(), this.imageLoader.getRemapCenterY());
          int j = this.table.addImage(this.loadedImages[i]);
          if (j == 0)
            this.owner.fitToView();
          this.table.getSelectionModel().addSelectionInterval(j, j);
        }
      }
      else
      {
        Throwable failure = getFailure();
        if (failure != null)
        {
          // InvocationTargetException is unwrapped so the dialog shows the underlying cause.
          // OutOfMemoryError is logged as recoverable with the file name, and anything else goes
          // to reportError.
          if ((failure instanceof InvocationTargetException))
            failure = ((InvocationTargetException)failure).getTargetException();
          if ((failure instanceof OutOfMemoryError))
            ErrorDialog.logRecoverableError("Couldn't load " + this.fileName + ".  Not enough memory.", failure);
          else
            ErrorDialog.reportError(failure);
        }
      }
      // The last worker to finish records the undo entry for all of them
      this.results.add(this.loadedImages);
      // The null from a failed load is still added, so the count is reached even when some files
      // fail. For example, with 3 expected workers the third call to done makes the size 3 and
      // triggers recordUndo.
      if (this.results.size() == this.expectedCount)
      {
        LoadImageAction.recordUndo(this.results, this.table);
        cleanup();
      }
      // Set last, so isReady turns true only after the images are added and any undo entry is
      // recorded.
      this.finished = true;
    }
  }

  /**
   * Loads all its references one after another in a single background task and adds the combined
   * images in one done call.
   */
  public static class LoadFilesWorker extends BackgroundTask
  {
    private ImageSet table;
    private AffineViewPort owner;
    private BaseRasterWarp[] loadedImages;
    private List results;
    private int expectedCount;
    private ResourceRef[] files;
    private ImageGridActions context;
    private UiSettings imageLoader;
    private boolean replaceExisting;
    private boolean finished = false;

    public boolean isReady()
      throws Exception
    {
      if (getFailure() != null)
        return true;
      if (getResult() == null)
        return false;
      return this.finished;
    }

    public LoadFilesWorker(ImageGridActions context, ResourceRef[] files, AffineViewPort owner, ImageSet table, List results, int expectedCount, UiSettings imageLoader)
      throws IOException
    {
      this.owner = owner;
      this.context = context;
      this.files = files;
      this.table = table;
      this.results = results;
      this.expectedCount = expectedCount;
      this.imageLoader = imageLoader;
    }

    public LoadFilesWorker(ImageGridActions context, ResourceRef[] files, AffineViewPort owner, ImageSet table, List results, int expectedCount, UiSettings imageLoader, boolean replaceExisting)
      throws IOException
    {
      this(context, files, owner, table, results, expectedCount, imageLoader);
      this.replaceExisting = replaceExisting;
    }

    public Thread getThread()
    {
      return this.worker;
    }

    @Override
    protected Object doInBackground()
      throws Exception
    {
      try
      {
        ArrayList images = new ArrayList();
        // Each file's images are appended in reference order. An exception from any file ends the
        // task, so none of the batch is added.
        for (int i = 0; i < this.files.length; i++)
          images.addAll(Arrays.asList(this.context.loadImages(this.files[i], this.owner, this.replaceExisting)));
        this.loadedImages = new BaseRasterWarp[images.size()];
        images.toArray(this.loadedImages);
        return this.loadedImages;
      }
      catch (Exception ex)
      {
        System.err.println(ex);
        throw ex;
      }
    }

    protected void cleanup()
    {
      this.owner = null;
      this.loadedImages = null;
      this.results = null;
      this.files = null;
      this.context = null;
      this.imageLoader = null;
    }

    @Override
    protected void done()
    {
      if (this.loadedImages != null)
      {
        // indices records where each image landed, so the selection can be rebuilt below.
        int[] indices = new int[this.loadedImages.length];
        for (int i = 0; i < this.loadedImages.length; i++)
        {
          this.loadedImages[i].getStatistics().setLevels(this.imageLoader.getRemapLowerBound(), this.imageLoader.getRemapUpperBound(), this.imageLoader.getRemapCenter(), this.imageLoader.getRemapCenterY());
          int j = this.table.addImage(this.loadedImages[i]);
          indices[i] = j;
          if (j == 0)
            this.owner.fitToView();
          this.table.getSelectionModel().addSelectionInterval(j, j);
        }
        // Leave only the newly loaded images selected
        this.table.getSelectionModel().clearSelection();
        for (int i = 0; i < indices.length; i++)
          this.table.getSelectionModel().addSelectionInterval(indices[i], indices[i]);
      }
      else
      {
        Throwable failure = getFailure();
        if (failure != null)
        {
          if ((failure instanceof InvocationTargetException))
            failure = ((InvocationTargetException)failure).getTargetException();
          if ((failure instanceof OutOfMemoryError))
            ErrorDialog.logRecoverableError("Couldn't load file.  Not enough memory.", failure);
          else
            ErrorDialog.reportError(failure);
        }
      }
      this.results.add(this.loadedImages);
      // The action passes 1 as the expected count, so this single worker always records the undo
      // entry itself. For a failed load, recordUndo finds no images and pushes nothing.
      if (this.results.size() == this.expectedCount)
      {
        LoadImageAction.recordUndo(this.results, this.table);
        cleanup();
      }
      this.finished = true;
    }
  }
}
