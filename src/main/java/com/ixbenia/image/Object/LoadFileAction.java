/*
 * Lets the user pick one or more image files in a file chooser and starts one background worker
 * per file to load them into the shared image set. Each worker is told the total file count, and
 * all of them share one results list, so the worker that finishes last records a single undo entry
 * for the whole batch. The folder of the chosen files is remembered for the next dialog.
 */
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
 * Keeps its own copies of the constructor arguments because the superclass fields are private. The
 * superclass constructor sets the icon and the name, and this constructor then replaces the name.
 */
public class LoadFileAction extends LoadImageAction
{
  private ImageSet imageSet;
  private AffineViewPort owner;
  private ImageGridActions context;
  private UiSettings imageLoader;

  public LoadFileAction(ImageGridActions context, AffineViewPort owner, ImageSet imageSet, UiSettings imageLoader)
  {
    super(context, owner, imageSet, imageLoader);
    putValue("Name", "Load Images from File System");
    this.imageSet = imageSet;
    this.owner = owner;
    this.imageLoader = imageLoader;
    this.context = context;
  }

  @Override
  public void actionPerformed(ActionEvent evt)
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    JFileChooser chooser = new JFileChooser();
    chooser.setPreferredSize(new Dimension(500, 350));
    // Multi-selection makes getSelectedFiles hold every file the user chose.
    chooser.setMultiSelectionEnabled(true);
    chooser.setFileFilter(BaseImageReader.FILE_FILTER);
    Dimension size = chooser.getSize();
    chooser.setLocation(new Point((screen.width - size.width) / 2, (screen.height - size.height) / 2));
    chooser.setDialogTitle("Load images");
    chooser.setCurrentDirectory(FileDialogs.getLastDirectory());
    // Anything other than APPROVE_OPTION, such as cancel or closing the dialog, returns
    // without loading.
    int choice = chooser.showDialog(null, null);
    File[] selected = chooser.getSelectedFiles();
    if ((selected == null) || (choice != JFileChooser.APPROVE_OPTION))
      return;
    // The parent folder of the first selected file is stored as the last directory, so the next
    // chooser opens there.
    FileDialogs.setLastDirectory(selected[0].getParentFile());
    ResourceRef[] files = new ResourceRef[selected.length];
    for (int j = 0; j < selected.length; j++)
    {
      files[j] = new ResourceRef();
      files[j].setReference(selected[j].toString());
    }
    if (files != null)
    {
      ArrayList results = new ArrayList(files.length);
      for (int j = 0; j < files.length; j++)
      {
        LoadImageAction.LoadImageWorker worker = null;
        try
        {
          // Passing files.length as the expected count lets whichever worker completes the batch
          // record the undo entry. If a constructor throws, that file never adds a result, so the
          // count is not reached and no undo entry is pushed.
          worker = new LoadImageAction.LoadImageWorker(this.context, files[j], this.owner, this.imageSet, results, files.length, this.imageLoader, true);
          worker.start();
        }
        catch (Exception ex)
        {
          System.err.println(ex.getMessage());
        }
      }
    }
  }
}
