package com.ixbenia.util;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helper class to load icons, images and cursors from the class path.
 *
 */
public class ResourceLoader {

  /**
   * A shared instance that this class never assigns. Callers must set it before use.
   */
  public static ResourceLoader instance;

  private String path;
  private String normalizedPath;

  /**
   * The relative path of the images directory within the class path.
   * Platform separators are converted to UNIX separators.
   * 
   * @param path e.g. "image"
   */
  public ResourceLoader(String path) {
    this.path = path;
    // Converts platform separators so the path works in class-path resource names. For example
    // "img\\btn" becomes "img/btn" on Windows.
    this.normalizedPath = path.replace(File.separatorChar, '/');
  }

  /**
   * Method findResource is similar to <code>ClassLoader.getSystemResource()</code>
   * but also checks in the icons/ and image/ directories.
   */
  public static URL findResource(String filename) {
    if (filename == null) {
      return null;
    }

    URL url = ClassLoader.getSystemResource(filename);

    if (url == null) {
      url = ClassLoader.getSystemResource("icons/" + filename);
    }

    if (url == null) {
      url = ClassLoader.getSystemResource("image/" + filename);
    }

    return url;
  }

  /**
   * Looks up filename under the normalized path. On a miss it prints a message and a stack trace,
   * then returns null without throwing.
   */
  private URL resolveUrl(String filename) {
    String path = normalizedPath + '/' + filename;

    URL url = ClassLoader.getSystemResource(path);
    try {
      if (url == null) {
        //throw an exception, could not find URL
        System.err.println("can't find " + filename + " at " + path);
        throw new IllegalStateException();
      }
    }
    catch (IllegalStateException e) {
      e.printStackTrace();
    }

    return url;
  }

  /**
   * Creates the image with the default toolkit, or returns null if the
   * resource cannot be found.
   */
  private Image loadImage2(String filename) {
    // Looks up the URL twice, so a miss is logged twice.
    if (resolveUrl(filename) == null) {
      return null;
    }

    return Toolkit.getDefaultToolkit().createImage(resolveUrl(filename));
  }

  public Image getImage(String filename) {
    return loadImage2(filename);
  }

  public String getPath() {
    return path;
  }

  /**
   * Create an <code>Icon</code> from a filename relative to this loader's path.
   */
  public Icon getIcon(String filename) {
    final URL url = resolveUrl(filename);
    if (url == null) return null;
    return new ImageIcon(url);
  }
  
  /**
   * Uses a fixed hotspot at (8, 8). Returns null when the image is not found.
   */
  public Cursor createCursor(String url, String name) {
    return createCursor(url, new Point(8, 8), name);
  }

  public Cursor createCursor(String url, Point hotspot, String name) {
    Image image = getImage(url);
    if (image == null)
      return null;
    // The toolkit may resize the image to a supported cursor size.
    return Toolkit.getDefaultToolkit().createCustomCursor(image, hotspot, name);
  }

  private static class LoadedImageIcon extends ImageIcon {
    public LoadedImageIcon(Image image) {
      super(image);
    }

    protected void loadImage(Image image) {
      super.loadImage(image);
    }
  }
}
