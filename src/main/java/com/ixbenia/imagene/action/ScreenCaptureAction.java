/*
 * Screen-capture action. It shows wizard advice if a wizard exists, then asks CapturePanel to save
 * the parent component, starting from the parent path of the configured image directory's file.
 * release detaches every property listener and drops the parent.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.void_.histogram.CapturePanel;
import com.ixbenia.imagene.FileOptions;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import ij.io.FileInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeListener;

public class ScreenCaptureAction extends BaseAction {

  Component parent;


  public ScreenCaptureAction(String accessorial, Component parent) {
    super(accessorial, ResourceLoader.instance.getIcon("camera.gif"));
    this.parent = parent;
  }

  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    ImageneGui iGui = ImageneGui.getInstance();
    if (iGui != null && iGui.getWizard() != null)
    iGui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Screen capture", ImageneActions.screenCaptureAction);
    // Requires ImageneGui.getInstance to be non-null when the action fires, since iGui is
    // dereferenced here without a check.
    FileOptions settings = iGui.getWorkspace().getSettings().getGeneralSettings();
    CapturePanel.saveComponent(e, iGui, parent, settings.getImageDir().getFile().getParent());

  }

  /**
   * Wraps the pixels of an int-backed BufferedImage in an RGB FileInfo.
   */
  private FileInfo toFileInfo(BufferedImage img) {

    // The cast needs an int-backed raster such as TYPE_INT_RGB; other image types throw
    // ClassCastException. The pixel array is the image's own backing array, so later drawing into
    // the image shows up in the FileInfo.
    DataBuffer buffer = img.getRaster().getDataBuffer();
    DataBufferInt int_buffer = (DataBufferInt) buffer;
    int[] base_data = int_buffer.getData();
    FileInfo file_info = new FileInfo();
    file_info.fileType = FileInfo.RGB;
    file_info.nImages = 1;
    file_info.pixels = base_data;
    file_info.width = img.getWidth();
    file_info.height = img.getHeight();
    return file_info;
  }

  public void release() {
    // Removes each registered listener so the action keeps no references to them.
    PropertyChangeListener[] listeners = this.getPropertyChangeListeners();
    if (listeners != null) {
      for (int i = 0; i < listeners.length; i++) {
        removePropertyChangeListener(listeners[i]);
      }
    }
    parent = null;
  }

}
