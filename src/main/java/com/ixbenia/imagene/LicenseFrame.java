/*
 * Shows a small wait dialog while licenses are checked out. It has fixed heading text, a progress
 * bar and a free message line. Callers create it over a parent frame and then push updates through
 * setProgress and setMessage. Closing the window ends the whole program rather than only
 * dismissing the dialog.
 */
package com.ixbenia.imagene;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class LicenseFrame extends JDialog {
    private JLabel statusLabel;
    private JLabel waitLabel;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    
    public LicenseFrame(JFrame parent) {
        super(parent);
        initComponents();
        
        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        this.setLocation(new Point((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2));
    }
    
    private void initComponents() {
        progressBar = new JProgressBar();
        statusLabel = new JLabel();
        waitLabel = new JLabel();
        messageLabel = new JLabel();
        
        // Components sit in one column, ordered by gridy: the wait text at 0, the status at 1, the
        // progress bar at 2 and the message at 3. Each is 256 pixels wide.
        getContentPane().setLayout(new GridBagLayout());
        
        setTitle("IxbeNia, Inc.");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        // The closing event runs onWindowClosing, which calls System.exit, so closing the dialog
        // stops the JVM instead of only disposing the window.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });
        
        // Giving the bar the same preferred, minimum and maximum size pins it at 256 by 14.
        progressBar.setPreferredSize(new Dimension(256, 14));
        progressBar.setMinimumSize(new Dimension(256, 14));
        progressBar.setMaximumSize(new Dimension(256, 14));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        getContentPane().add(progressBar, gridBagConstraints1);
        
        statusLabel.setText("Checking out licenses:");
        // Alignment 0 is SwingConstants.CENTER; the wait label below uses 2, which is LEFT.
        statusLabel.setHorizontalAlignment(0);
        statusLabel.setPreferredSize(new Dimension(256, 17));
        statusLabel.setMinimumSize(new Dimension(256, 17));
        statusLabel.setMaximumSize(new Dimension(256, 17));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 1;
        gridBagConstraints11.insets = new Insets(0, 0, 5, 0);
        getContentPane().add(statusLabel, gridBagConstraints11);
        
        waitLabel.setText("Please wait...");
        waitLabel.setHorizontalAlignment(2);
        waitLabel.setPreferredSize(new Dimension(256, 17));
        waitLabel.setMinimumSize(new Dimension(256, 17));
        waitLabel.setMaximumSize(new Dimension(256, 17));
        GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
        
        gridBagConstraints111.gridx = 0;
        gridBagConstraints111.gridy = 0;
        gridBagConstraints111.insets = new Insets(0, 0, 10, 0);
        getContentPane().add(waitLabel, gridBagConstraints111);
        
        messageLabel.setHorizontalAlignment(0);
        // Style 0 is Font.PLAIN, so the message shows in plain 12-point Dialog.
        messageLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        messageLabel.setPreferredSize(new Dimension(256, 17));
        messageLabel.setMinimumSize(new Dimension(256, 17));
        messageLabel.setMaximumSize(new Dimension(256, 17));
        GridBagConstraints gridBagConstraints1111 = new GridBagConstraints();
        
        gridBagConstraints1111.gridx = 0;
        gridBagConstraints1111.gridy = 3;
        gridBagConstraints1111.insets = new Insets(0, 0, 10, 0);
        getContentPane().add(messageLabel, gridBagConstraints1111);
        
        pack();
    }
    
    /** Exits the application */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        System.exit(0);
    }
    
    public void setMessage(String msg) {
        messageLabel.setText(msg);
    }
    
    /**
     * Out-of-range values are clamped to the bar's default 0 to 100 scale, so -5 shows as 0 and
     * 150 as 100.
     */
    public void setProgress(int per) {
        if (per < 0) per = 0;
        else if (per > 100) per = 100;
        progressBar.setValue(per);
    }
}
