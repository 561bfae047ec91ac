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
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gathers resources from the panel and loads them on one background worker. It drives the wizard's
 * load step and leaves undo recording to the worker.
 */
public class LoadImageAction extends BaseAction
{
  private ImageSet imageSet;
  private ObservableFile undoRedo;
  private AffineViewPort owner;
  private ImageGridActions context;
  private UiSettings imageLoader;
  private boolean success = true;

  public LoadImageAction(ImageGridActions paramImageGridActions, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, UiSettings paramImageLoader)
  {
    super("Load Images", ResourceLoader.instance.getIcon("loadImage.gif"));
    this.imageSet = paramImageSet;
    this.owner = paramAffineViewPort;
    this.imageLoader = paramImageLoader;
    this.context = paramImageGridActions;
  }

  @Override
  public void actionPerformed(ActionEvent paramActionEvent)
  {
    super.actionPerformed(paramActionEvent);
    // Reset on every invocation. It reflects only whether the worker was started, not whether
    // loading succeeded.
    this.success = true;
    ImageneGui localImageneGui = ImageneGui.getInstance();
    if ((localImageneGui != null) && (localImageneGui.getWizard() != null))
      localImageneGui.getWizard().showAdvice(1, "Load image tool", "Load Images");
    // A null result means nothing was chosen: success becomes false and the wizard step is
    // cancelled.
    ResourceRef[] arrayOfResourceRef = this.context.createAllFromPanel(null, 10, paramActionEvent);
    if (arrayOfResourceRef != null)
    {
      ArrayList localArrayList = new ArrayList(arrayOfResourceRef.length);
      try
      {
        try
        {
          // One worker loads every file and adds one result, so one result is expected.
          new LoadFilesWorker(this.context, arrayOfResourceRef, this.owner, this.imageSet, localArrayList, 1, this.imageLoader).start();
        }
        catch (Exception localException)
        {
          System.err.println(localException.getMessage());
          this.success = false;
        }
      }
      finally
      {
        // Runs even when starting the worker throws. One resource completes wizard step 1; several
        // complete step 2.
        if (arrayOfResourceRef.length == 1)
        {
          if ((localImageneGui != null) && (localImageneGui.getWizard() != null))
            localImageneGui.getWizard().setStep(1);
        }
        else if ((localImageneGui != null) && (localImageneGui.getWizard() != null))
          localImageneGui.getWizard().setStep(2);
      }
    }
    else
    {
      this.success = false;
      if ((localImageneGui != null) && (localImageneGui.getWizard() != null))
        localImageneGui.getWizard().refreshStep();
    }
  }

  public boolean isSuccess()
  {
    return this.success;
  }

  // Pushes one undo entry covering all images loaded by the finished workers
  public static void recordUndo(List paramList, ImageSet paramImageSet)
  {
    // Two passes: the first totals the images to size the array, the second maps each image to its
    // position in the set. Null entries from failed loads are skipped. For example, results of [2
    // images, null, 1 image] give an int[3]. When nothing loaded, no undo entry is pushed.
    int i = 0;
    for (int j = 0; j < paramList.size(); j++)
      if (paramList.get(j) != null)
        i += ((BaseRasterWarp[])paramList.get(j)).length;
    if (i == 0)
      return;
    int[] arrayOfInt = new int[i];
    int k = 0;
    for (int m = 0; m < paramList.size(); m++)
      if (paramList.get(m) != null)
      {
        BaseRasterWarp[] arrayOfBaseRasterWarp = (BaseRasterWarp[])paramList.get(m);
        for (int n = 0; n < arrayOfBaseRasterWarp.length; n++)
          arrayOfInt[(k++)] = indexOf(arrayOfBaseRasterWarp[n], paramImageSet);
      }
    UndoRedoManager.getInstance().push(new ImageLoadUndo(arrayOfInt, paramImageSet));
  }

  /**
   * Matches by identity, not equals. Throws IllegalStateException when the object is no longer in
   * the set.
   */
  public static int indexOf(Object paramObject, ImageSet paramImageSet)
  {
    for (int i = 0; i < paramImageSet.size(); i++)
      if (paramObject == paramImageSet.getImage(i))
        return i;
    throw new IllegalStateException();
  }

  public void clearReferences()
  {
    this.owner = null;
    this.undoRedo = null;
    this.context = null;
    this.imageLoader = null;
    this.imageSet = null;
  }

  /**
   * Undo edit for a batch load. getNext returns the redo edit, and the redo's getNext returns this
   * edit, so undo and redo alternate over the same GridImage handles and share one state model.
   */
  private static class ImageLoadUndo
    implements UndoRedoManager.Edit
  {
    GridImage[] images;
    ImageSet imageSet;
    ObservableBoolean undoState;
    UndoRedoManager.Edit redoCommand;

    ImageLoadUndo(int[] paramArrayOfInt, ImageSet paramImageSet)
    {
      this.imageSet = paramImageSet;
      this.images = new GridImage[paramArrayOfInt.length];
      for (int i = 0; i < this.images.length; i++)
        this.images[i] = new GridImage(this.imageSet, paramArrayOfInt[i]);
      this.undoState = this.imageSet.getFlags();
      this.redoCommand = new UndoRedoManager.Edit()
      {
        public String getTitle()
        {
          return "Redo Image Load";
        }

        public void refresh()
        {
          System.out.println("Redo.revoke");
          int i = 0;
          try
          {
            // Any Throwable while writing images back is caught here. Memory errors are logged as
            // recoverable, everything else is reported, and then the manager's clear2 is called.
            for (i = 0; i < LoadImageAction.ImageLoadUndo.this.images.length; i++)
              LoadImageAction.ImageLoadUndo.this.images[i].write();
            ImageneGui.getInstance().getMainView().updateStatus("Load Images", false);
          }
          catch (Throwable localThrowable)
          {
            if ((localThrowable instanceof OutOfMemoryError))
              ErrorDialog.logRecoverableError("Not enough memory to reload the file(s)", localThrowable);
            else
              ErrorDialog.reportError(localThrowable);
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
   * Loads one resource in the background and adds its outcome to a list shared with sibling
   * workers.
   */
  public static class LoadImageWorker extends BackgroundTask
  {
    private ImageSet table;
    private AffineViewPort progress;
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
     * Ready as soon as an error exists. Otherwise it needs both a non-null result and a completed
     * done().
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

    public LoadImageWorker(AffineViewPort paramAffineViewPort, ImageSet paramImageSet, String paramString1, String paramString2, List paramList, int paramInt)
      throws IOException
    {
      this.progress = paramAffineViewPort;
      this.table = paramImageSet;
      this.imageName = paramString1;
      this.fileName = paramString2;
      this.results = paramList;
      this.expectedCount = paramInt;
    }

    public LoadImageWorker(ImageGridActions paramImageGridActions, ResourceRef paramResourceRef, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, List paramList, int paramInt, UiSettings paramImageLoader)
      throws IOException
    {
      this.progress = paramAffineViewPort;
      this.context = paramImageGridActions;
      this.file = paramResourceRef;
      this.table = paramImageSet;
      this.results = paramList;
      this.expectedCount = paramInt;
      this.imageLoader = paramImageLoader;
    }

    public LoadImageWorker(ImageGridActions paramImageGridActions, ResourceRef paramResourceRef, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, List paramList, int paramInt, UiSettings paramImageLoader, boolean paramBoolean)
      throws IOException
    {
      this(paramImageGridActions, paramResourceRef, paramAffineViewPort, paramImageSet, paramList, paramInt, paramImageLoader);
      this.replaceExisting = paramBoolean;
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
        // replaceExisting is false unless the eight-argument constructor set it.
        this.loadedImages = this.context.loadImages(this.file, this.progress, this.replaceExisting);
        return this.loadedImages;
      }
      catch (Exception localException)
      {
        System.err.println(localException);
        throw localException;
      }
    }

    protected void cleanup()
    {
      this.progress = null;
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
      // loadedImages stays null when loading threw, so this branch only reports the error.
      if (this.loadedImages != null)
      {
        for (int i = 0; i < this.loadedImages.length; i++)
        {
          // Display settings are applied before the image is added. Index 0 means the set was
          // empty, so the view is fitted to the first image.
          this.loadedImages[i].getStatistics().setLevels(this.imageLoader.getRemapLowerBound(), this.imageLoader.getRemapUpperBound(), this.imageLoader.getRemapCenter(), this.imageLoader.getRemapCenterY());
          int j = this.table.addImage(this.loadedImages[i]);
          if (j == 0)
            this.progress.fitToView();
          this.table.getSelectionModel().addSelectionInterval(j, j);
        }
      }
      else
      {
        Throwable localThrowable = getFailure();
        if (localThrowable != null)
        {
          // Unwraps InvocationTargetException so the dialog shows the underlying cause.
          if ((localThrowable instanceof InvocationTargetException))
            localThrowable = ((InvocationTargetException)localThrowable).getTargetException();
          if ((localThrowable instanceof OutOfMemoryError))
            ErrorDialog.logRecoverableError("Couldn't load " + this.fileName + ".  Not enough memory.", localThrowable);
          else
            ErrorDialog.reportError(localThrowable);
        }
      }
      // The last worker to finish records the undo entry for all of them
      this.results.add(this.loadedImages);
      if (this.results.size() == this.expectedCount)
      {
        LoadImageAction.recordUndo(this.results, this.table);
        // References are dropped only once the last expected result is in. After this, results is
        // null in this worker.
        cleanup();
      }
      // Set last, so isReady stays false until the list update and the undo recording are done.
      this.finished = true;
    }
  }

  /**
   * Loads all resources one after another within a single background task and adds them to the set
   * together.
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

    public LoadFilesWorker(ImageGridActions paramImageGridActions, ResourceRef[] paramArrayOfResourceRef, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, List paramList, int paramInt, UiSettings paramImageLoader)
      throws IOException
    {
      this.owner = paramAffineViewPort;
      this.context = paramImageGridActions;
      this.files = paramArrayOfResourceRef;
      this.table = paramImageSet;
      this.results = paramList;
      this.expectedCount = paramInt;
      this.imageLoader = paramImageLoader;
    }

    public LoadFilesWorker(ImageGridActions paramImageGridActions, ResourceRef[] paramArrayOfResourceRef, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, List paramList, int paramInt, UiSettings paramImageLoader, boolean paramBoolean)
      throws IOException
    {
      this(paramImageGridActions, paramArrayOfResourceRef, paramAffineViewPort, paramImageSet, paramList, paramInt, paramImageLoader);
      this.replaceExisting = paramBoolean;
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
        ArrayList localArrayList = new ArrayList();
        // An exception on any file aborts the whole batch. loadedImages is assigned only after the
        // loop, so no image from earlier files is added.
        for (int i = 0; i < this.files.length; i++)
          localArrayList.addAll(Arrays.asList(this.context.loadImages(this.files[i], this.owner, this.replaceExisting)));
        this.loadedImages = new BaseRasterWarp[localArrayList.size()];
        localArrayList.toArray(this.loadedImages);
        return this.loadedImages;
      }
      catch (Exception localException)
      {
        System.err.println(localException);
        throw localException;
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
        // The set indices are kept so that the selection can be rebuilt after the loop.
        int[] arrayOfInt = new int[this.loadedImages.length];
        for (int i = 0; i < this.loadedImages.length; i++)
        {
          this.loadedImages[i].getStatistics().setLevels(this.imageLoader.getRemapLowerBound(), this.imageLoader.getRemapUpperBound(), this.imageLoader.getRemapCenter(), this.imageLoader.getRemapCenterY());
          int j = this.table.addImage(this.loadedImages[i]);
          arrayOfInt[i] = j;
          if (j == 0)
            this.owner.fitToView();
          this.table.getSelectionModel().addSelectionInterval(j, j);
        }
        // Leave only the newly loaded images selected
        this.table.getSelectionModel().clearSelection();
        for (int i = 0; i < arrayOfInt.length; i++)
          this.table.getSelectionModel().addSelectionInterval(arrayOfInt[i], arrayOfInt[i]);
      }
      else
      {
        Throwable localThrowable = getFailure();
        if (localThrowable != null)
        {
          if ((localThrowable instanceof InvocationTargetException))
            localThrowable = ((InvocationTargetException)localThrowable).getTargetException();
          if ((localThrowable instanceof OutOfMemoryError))
            ErrorDialog.logRecoverableError("Couldn't load file.  Not enough memory.", localThrowable);
          else
            ErrorDialog.reportError(localThrowable);
        }
      }
      this.results.add(this.loadedImages);
      if (this.results.size() == this.expectedCount)
      {
        LoadImageAction.recordUndo(this.results, this.table);
        cleanup();
      }
      this.finished = true;
    }
  }
}
