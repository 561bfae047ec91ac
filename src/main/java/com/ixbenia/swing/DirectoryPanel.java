package com.ixbenia.swing;

import com.syrevan.common.io.ObservableFile;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel of buttons used to switch between current-directory  through the FileChooser.
 * It is called "DirectoryPanel", this does not show the current  directory.  It
 * is a series of buttons that switch the current directory.
 */

public class DirectoryPanel extends JPanel {

  private JFileChooser fileChooser;
  private String[] labels;
  private ObservableFile[] dirs;
  private JButton button;

  public DirectoryPanel(String[] labels, ObservableFile[] dirs) {
    this.labels = labels;
    this.dirs = dirs;
    // One extra row holds the heading label; dirs must be at least as long as labels.
    setLayout(new GridLayout(labels.length + 1, 1));
    add(new JLabel("Switch to directory for"));
    for (int i = 0; i < labels.length; i++) {
      add(new JButton(new DirectoryAction(i)));
    }

  }

  public void setFileChooser(JFileChooser fileChooser) {
    this.fileChooser = fileChooser;
  }

  private void switchDirectory(int index) {
    fileChooser.setCurrentDirectory(dirs[index].getFile());
  }

  private class DirectoryAction extends AbstractAction {
    private int index;

    public DirectoryAction(int index) {
      super(labels[index]);
      this.index = index;
    }

    /**
     * Needs setFileChooser first, or a click throws NullPointerException.
     */
    public void actionPerformed(ActionEvent e) {
      fileChooser.setCurrentDirectory(dirs[index].getFile());
      // For the "Destination" button the chooser lands on the parent of that directory rather than
      // the directory itself.
      if (labels[index].equals("Destination")) {
        fileChooser.changeToParentDirectory();
      }
    }
  }

}
