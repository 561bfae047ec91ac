/*
 * Shows one image in an AWT frame, sized on first paint to fit the image inside the window
 * borders. The image comes either from a file, loaded synchronously through a MediaTracker, or
 * from pixel arrays turned into an image by a MemoryImageSource. Each path ends in setImage, which
 * hides the frame, so callers must show it afterwards.
 */
package com.ixbenia.void_.histogram;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;

public class ImageFrame extends Frame {
    
    int offsetX=-1, offsetY;
    Image image;
        
    public ImageFrame() { 
        setLayout(null);
        setSize(100,100);
    }
    
    public void loadImage(File file) throws IOException { 
        Toolkit toolkit = getToolkit();
		Image image = toolkit.getImage(file.getAbsolutePath());
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        
        try {  
            tracker.waitForID(0);  
        } catch (InterruptedException e) { 
            e.printStackTrace();  
        }
        // An interrupted wait is only logged, so this status check decides: anything but COMPLETE
        // becomes an IOException.
        if (tracker.statusID(0, true) != MediaTracker.COMPLETE)
            throw new IOException("Could not load: " + file + 
                            " " + tracker.statusID(0, true));
        setTitle(file.getName());
        setImage(image);
    }
    
    public void setImage(Image image) {
        this.image = image;
        setVisible(false);
    }
    
    /**
     * grid is indexed [x][y] and each cell indexes map, the colour table; pixels go row by row, so
     * with width 3, grid[2][1] lands at pixels[2 + 1*3] = 5.
     */
    public void setPixelsByIndex(int[] map, int[][] grid) {
        int width=grid.length, height=grid[0].length;
        int[] pixels = new int[width*height];
        for (int i=width;  i-->0; ) {
            for (int j=height;  j-->0; ) {
                pixels[i+j*width] = map[grid[i][j]];
            }
        }
        
        createImageFromPixels(width, height, pixels);
    }
   
    public void setPixelGrid(int[][] pixels) { 
        int width=pixels.length, height=pixels[0].length;
        int[] pixels2 = new int[width*height];
        for (int i=width;  i-->0; ) {
            for (int j=height;  j-->0; ) {
                pixels2[i+j*width] = pixels[i][j];
            }
        }
        createImageFromPixels(width, height, pixels2);
    }

    public void createImageFromPixels(int width, int height, int[] pixels) {
        Image image = createImage(new MemoryImageSource
             (width, height, pixels, 0, width));
        setImage(image);
    }
    
    public Image getImage2() {
       return image;
    }
    
    @Override
    public void update(Graphics g) {
        paint(g);
    }
    
    @Override
    public void paint(Graphics g) {
        // Runs once, on the first paint; an image must already be set, since its width and height
        // size the frame.
        if (offsetX == -1) {
            Insets insets = getInsets();
            offsetX = insets.left;
            offsetY = insets.top;
            setSize(image.getWidth(null) + offsetX + insets.right,
                    image.getHeight(null) + offsetY + insets.bottom);
        }
        g.drawImage(image, offsetX, offsetY, this);
    }
    
    /**
     * setVisible comes after loadImage because setImage hides the frame.
     */
    public static void main(String[] argv) throws IOException { 
        ImageFrame frame = new ImageFrame();
        frame.loadImage(new File(argv[0]));
        frame.setVisible(true);
    }
    
}
