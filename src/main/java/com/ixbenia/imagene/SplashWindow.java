/*
 * Shows an image window centred on screen for a fixed time, with up to four text lines drawn over
 * it. The constructor picks the image by license type, sizes the window to the image, shows it and
 * starts a thread. That thread sleeps and then disposes the window.
 */
package com.ixbenia.imagene;

import com.ixbenia.util.ResourceLoader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SplashWindow extends Window implements Runnable 
{    
    Thread thread       = null;
    ImageIcon icon      = null;
    /**
     * The field is static, so the image picked by the last constructed window is shared by every
     * instance.
     */
    static String imageName="ig_full.jpg";
    String[] lines      = null;

    static int displaySeconds = 10;
    
    static double textPositions[][] = {
        {0.65,0.60},
        {0.65,0.65},
        {0.65,0.70},
        {0.80,0.80}
    };
    
    static String[] infoLabels = {
        "Customer Name",
        "Company Name",
        "Serial Number",
        "Version"
    };
    
    public SplashWindow(Frame parentFrame) { 
        this(parentFrame, null, 0); 
    }
    
    public SplashWindow(Frame parentFrame, String[] lines) { 
        this(parentFrame, lines, 0); 
    }
    
    public SplashWindow(Frame parentFrame, String[] lines, int licenseType) {
        super(parentFrame);
        
        this.lines = lines;
        
        // Types 1 and 2, and any value other than 3, all pick the premium image; only 3 picks a
        // different one.
        if (licenseType == 1) imageName="ig_premium.jpg";
        else if (licenseType == 2) imageName="ig_premium.jpg";
        else if (licenseType == 3) imageName="ig_rrev.jpg";
        else imageName="ig_premium.jpg";            

        icon=new ImageIcon(ResourceLoader.instance.getImage(imageName));
        
        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        if(icon == null) {
            setSize(300, 200);
        }
        else {
            setSize(icon.getIconWidth(), icon.getIconHeight());
        }
        
        Dimension windowSize = getSize();
        setLocation(new Point((screenSize.width  - windowSize.width ) / 2,
            (screenSize.height - windowSize.height) / 2));
        
        parentFrame.setVisible(true);
        setVisible(true);
        
        // The timer thread starts only after the window is shown, so the display time counts from
        // when the window appears.
        thread = new Thread(this);
        this.toFront();
        parentFrame.toFront();
        
        thread.start();
    }
    
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        
        if(icon != null) {
            icon.paintIcon(this, g, 0, 0);
        }
        
        double width = getSize().getWidth();
        double height = getSize().getHeight();
        
        
        if (lines!=null && lines.length>0)
        {
            // Rows past the fourth entry of textPositions are never drawn. In a 400 by 300 window,
            // row 0 lands at x = 400 * 0.65 = 260 and y = 300 * 0.60 = 180.
            for(int row=0;row<lines.length && row<textPositions.length ; row++)
            {
                int x = (int)(width * textPositions[row][0]);
                int y = (int)(height * textPositions[row][1]);
                
                // The last line given gets the size-12 font, whichever row it falls on; every
                // earlier line uses size 14.
                if (row==(lines.length-1)) g.setFont(Font.decode("Dialog-ARIAL-12"));
                else g.setFont(Font.decode("Dialog-ARIAL-14"));
                
                g.drawString(lines[row],x,y);
            }
        }
        
    }
    
    public void run() {
        try {
            // A displaySeconds of 10 gives a 10000 ms wait. dispose sits in the finally block, so
            // the window closes even when the sleep is interrupted.
            Thread.sleep(displaySeconds * 1000);
        }
        catch(InterruptedException ex) { System.out.println(ex); }
        finally { dispose(); }
    }
    
    public static void showDialog(String[] lines) {
        // The window is not kept here; its own thread disposes it when the wait ends.
        SplashWindow me = new SplashWindow(JOptionPane.getRootFrame(),lines);
    }    
}
