package com.ixbenia.image.Object;

import com.syrevan.common.ui.FileDialogs;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.UiSettings;
import com.ixbenia.image.reader.BaseImageReader;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * A load action that picks files with a chooser rather than the panel, and starts one worker per
 * chosen file.
 */
public class LoadFileAction extends LoadImageAction
{
  private ImageSet imageSet;
  private AffineViewPort owner;
  private ImageGridActions context;
  private UiSettings imageLoader;

  public LoadFileAction(ImageGridActions paramImageGridActions, AffineViewPort paramAffineViewPort, ImageSet paramImageSet, UiSettings paramImageLoader)
  {
    super(paramImageGridActions, paramAffineViewPort, paramImageSet, paramImageLoader);
    putValue("Name", "Load Images from File System");
    this.imageSet = paramImageSet;
    this.owner = paramAffineViewPort;
    this.imageLoader = paramImageLoader;
    this.context = paramImageGridActions;
  }

  @Override
  public void actionPerformed(ActionEvent paramActionEvent)
  {
    Dimension localDimension1 = Toolkit.getDefaultToolkit().getScreenSize();
    JFileChooser localJFileChooser = new JFileChooser();
    localJFileChooser.setPreferredSize(new Dimension(500, 350));
    localJFileChooser.setMultiSelectionEnabled(true);
    localJFileChooser.setFileFilter(BaseImageReader.FILE_FILTER);
    Dimension localDimension2 = localJFileChooser.getSize();
    localJFileChooser.setLocation(new Point((localDimension1.width - localDimension2.width) / 2, (localDimension1.height - localDimension2.height) / 2));
    localJFileChooser.setDialogTitle("Load images");
    localJFileChooser.setCurrentDirectory(FileDialogs.getLastDirectory());
    // Anything other than 0 (APPROVE_OPTION), such as cancel or closing the dialog, returns
    // without loading.
    int i = localJFileChooser.showDialog(null, null);
    File[] arrayOfFile = localJFileChooser.getSelectedFiles();
    if ((arrayOfFile == null) || (i != 0))
      return;
    // The first file's folder becomes the starting folder for the next chooser.
    FileDialogs.setLastDirectory(arrayOfFile[0].getParentFile());
    ResourceRef[] arrayOfResourceRef = new ResourceRef[arrayOfFile.length];
    for (int j = 0; j < arrayOfFile.length; j++)
    {
      arrayOfResourceRef[j] = new ResourceRef();
      arrayOfResourceRef[j].setReference(arrayOfFile[j].toString());
    }
    if (arrayOfResourceRef != null)
    {
      // Every worker shares this list and the file count, so that whichever worker finishes last
      // records a single undo entry for the whole batch.
      ArrayList localArrayList = new ArrayList(arrayOfResourceRef.length);
      for (int j = 0; j < arrayOfResourceRef.length; j++)
      {
        LoadImageAction.LoadImageWorker localLoadImageWorker = null;
        try
        {
          localLoadImageWorker = new LoadImageAction.LoadImageWorker(this.context, arrayOfResourceRef[j], this.owner, this.imageSet, localArrayList, arrayOfResourceRef.length, this.imageLoader, true);
          localLoadImageWorker.start();
        }
        catch (Exception localException)
        {
          // A worker that fails to construct or start only logs its message.
          System.err.println(localException.getMessage());
        }
      }
    }
  }
}
