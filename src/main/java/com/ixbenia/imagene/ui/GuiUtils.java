/*
 * Holds shared Swing styling and helpers: fixed fonts and a title color, file-chooser filters for
 * XML and text files, a way to enable or disable every radio button in a group together, and
 * factories for etched titled borders in the plain or bold dialog font.
 */
package com.ixbenia.imagene.ui;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class GuiUtils {
    /**
     * Font objects are immutable, so one shared instance can serve every component that uses it.
     */
    public static final Font smallArialFont = new Font("Arial", Font.PLAIN, 10);

    public static final Font smallBoldArialFont = new Font("Arial", Font.BOLD, 10);

    public static final Font smallDialogFont = new Font("Dialog", Font.PLAIN, 11);

    public static final Font dialogFont = new Font("Dialog", Font.PLAIN, 12);

    public static final Font boldDialogFont = new Font("Dialog", Font.BOLD, 12);

    public static final Color titleColor = new Color(102, 102, 153);

    /**
     * Directories are always accepted so a file chooser can still open folders, and files match on
     * a case-insensitive suffix, so data.XML passes but data.xml.bak does not. The field is not
     * final, so callers may replace it.
     */
    public static FileFilter xmlFileFilter = new FileFilter() {
        public boolean accept(File f) {
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
        }

        public String getDescription() {
            return "MAGE-ML format (*.xml)";
        }
    };

    public static FileFilter textFileFilter = new FileFilter() {
        public boolean accept(File f) {
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
        }

        public String getDescription() {
            return "Text format (*.txt)";
        }
    };

    /**
     * Every element is cast to JRadioButton, so a group holding another kind of button throws
     * ClassCastException partway through, after earlier buttons have already been changed.
     */
    public static void setGroupEnabled(ButtonGroup group, boolean isEnabled) {
        Object toggled = null;

        for (Enumeration e = group.getElements(); e.hasMoreElements();) {
            JRadioButton rb = (JRadioButton) e.nextElement();
            rb.setEnabled(isEnabled);
        }
    }

    public static TitledBorder createTitledBorder(String s) {
        return new TitledBorder(new EtchedBorder(), s, TitledBorder.LEADING, TitledBorder.TOP,
                dialogFont, Color.black);
    }

    public static TitledBorder createBoldTitledBorder(String s) {
        return new TitledBorder(new EtchedBorder(), s, TitledBorder.LEADING, TitledBorder.TOP,
                boldDialogFont, Color.black);
    }
}
