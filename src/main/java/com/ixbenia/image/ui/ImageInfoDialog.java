package com.ixbenia.image.ui;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Displays a dialog with the contents of a FileInfo object. */
public class ImageInfoDialog extends javax.swing.JDialog
{
  /** 8 bit gray. */
  public final static int GRAY8 = 0;

  /** 16 bit gray, signed. */
  public final static int GRAY16_SIGNED = 1;

  /** 16 bit gray, unsigned. */
  public final static int GRAY16_UNSIGNED = 2;

  /** 32 bit gray, integer. */
  public final static int GRAY32_INT = 3;

  /** 32 bit gray, float. */
  public final static int GRAY32_FLOAT = 4;

  /** RGB. */
  public final static int RGB = 5;

  /** RGB, planar. */
  public final static int RGB_PLANAR = 6;

  /**
   * TYPE_NAMES has no bitmap entry, so a bitmap file is listed as "Unknown".
   */
  public final static int BITMAP = 7;

  /** File type names. */
  public final static String[] TYPE_NAMES = {"8 bit (gray)", "16 bit (gray, signed)", "16 bit (gray, unsigned)", "32 bit (gray, integer)", "32 bit (gray, float)", "8 bit (color)", "RGB", "RGB (planar)"};

  /** Creates new form ImageInfoDialog */
  public ImageInfoDialog(java.awt.Frame parent, String title, boolean modal)
  {
    super(parent, title, modal);
    initComponents();
    // The text area is for display only.
    infoArea.setEditable(false);
    // Sizes the dialog after the components are added, using their preferred sizes.
    pack();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() // GEN-BEGIN:initComponents
  {
    scrollPane = new JScrollPane();
    infoArea = new JTextArea();
    closeButton = new JButton();

    getContentPane().setLayout(new java.awt.GridBagLayout());

    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        closeFromWindow(evt);
      }
    });

    // Fixed minimum and preferred sizes keep the text area visible when the dialog is packed.
    scrollPane.setPreferredSize(new java.awt.Dimension(350, 250));
    scrollPane.setMinimumSize(new java.awt.Dimension(350, 250));
    infoArea.setMinimumSize(new java.awt.Dimension(350, 250));
    scrollPane.setViewportView(infoArea);

    java.awt.GridBagConstraints gridBagConstraints11;
    gridBagConstraints11 = new java.awt.GridBagConstraints();
    getContentPane().add(scrollPane, gridBagConstraints11);

    closeButton.setText("Close");
    closeButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        closeFromButton(evt);
      }
    });

    java.awt.GridBagConstraints gridBagConstraints;
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    getContentPane().add(closeButton, gridBagConstraints);
  }// </editor-fold>//GEN-END:initComponents

  private void closeFromButton(java.awt.event.ActionEvent evt)//GEN-FIRST:event_closeFromButton
  {//GEN-HEADEREND:event_closeFromButton
    // Both close paths hide the dialog and then release its window resources. A closed dialog is
    // not meant to be shown again.
    this.setVisible(false);
    dispose();
  }//GEN-LAST:event_closeFromButton

  private void closeFromWindow(java.awt.event.WindowEvent evt)//GEN-FIRST:event_closeDialog
  {//GEN-HEADEREND:event_closeDialog
    this.setVisible(false);
    dispose();
  }//GEN-LAST:event_closeDialog

  /** This is the method to call to show the FileInfo. */
  public void showFileInfo(ij.io.FileInfo fi)
  {
    // toString reads only the wrapped object, not the fields this subclass inherits.
    FileInfoText fit = new FileInfoText(fi);
    infoArea.setText(fit.toString());
  } // showFileInfo()

  private class FileInfoText extends ij.io.FileInfo
  {

    ij.io.FileInfo fi;

    public FileInfoText(ij.io.FileInfo fi)
    {
      super();
      this.fi = fi;
    }

    public String toString()
    {
      String s = "Unknown";
      // Guards the array index: negative or unlisted types show as "Unknown".
      if (fi.fileType >= 0 && fi.fileType < TYPE_NAMES.length)
        s = TYPE_NAMES[fi.fileType];

      // The resolution comes from getMicronsPerPixel on the wrapped object and is labeled as
      // microns per pixel.
      return "Name=" + fi.fileName + "\nDir=" + fi.directory + "\nWidth=" + fi.width + "\nHeight=" + fi.height + "\nType=" + s + "\nResolution=" + com.ixbenia.image.reader.ImageInfo.getMicronsPerPixel(fi) + "(microns per pixel)";

    } // toString()
  } // class FileInfoText



  /**
   * @param args the command line arguments
   */

  public static void main(String args[])
  {
    // Opens an empty modal dialog on a fresh frame. It blocks until the dialog is closed.
    new ImageInfoDialog(new javax.swing.JFrame(), null, true).show();
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JScrollPane scrollPane;
  private JTextArea infoArea;
  private JButton closeButton;
  // End of variables declaration//GEN-END:variables

} // class ImageInfoDialog
