/*
 * Holds a lazily created grid factory, a TemplateLoader by default, whose abstract methods build
 * file choosers for saving and opening and load a grid with control points from a resource.
 */
package com.ixbenia.grid;

import com.ixbenia.grid.template.TemplateLoader;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

public abstract class GridFactory {
    private static GridFactory instance;

    public static GridFactory getInstance(){
        // The first call creates the instance, and later calls return that same object.
        if (instance == null){
            instance = new TemplateLoader();
        }
        return instance;
    }

    public abstract JFileChooser buildSaveChooser(JFileChooser parent, JPanel extension, File directory);

    public abstract JFileChooser buildOpenChooser(JFileChooser parent, JPanel extension, File directory);

    public abstract GridControlPoints buildGrid(ResourceRef file, Grid parent, DataSession session, int row, boolean bool)
            throws Exception;
}
