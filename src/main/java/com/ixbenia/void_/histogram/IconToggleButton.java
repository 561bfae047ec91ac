/*
 * Builds a toggle button whose text sits centred under an icon loaded by name from the system
 * class path. The constructor stores the label and icon name and calls refresh, which applies them
 * to the button. findResource turns a name into a URL and loadIcon wraps that URL in an ImageIcon,
 * so a name that is not found gives a button with text and no icon.
 */
package com.ixbenia.void_.histogram;

import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class IconToggleButton extends javax.swing.JToggleButton {
    java.lang.String label = null;

    java.lang.String iconName = null;

    private void refresh() {
        // The switch value is the constant 0, so the default branch always runs and sets both the
        // text and the icon.
        switch (0) {
        case 1:
            setText("");
            setIcon(loadIcon(iconName));
            break;
        case 2:
            setText(label);
            setIcon(null);
            break;
        default:
            setText(label);
            setIcon(loadIcon(iconName));
            break;
        }
    }

    /** Do nothing in the default case */
    public void onReset() {
    }

    public static URL findResource(java.lang.String name) {
        if (name == null)
            return null;

        // Tries the bare name first, then under icons/, then under image/, and returns null if
        // none of the three exists.
        URL url = ClassLoader.getSystemResource(name);
        if (url == null) {
            url = ClassLoader.getSystemResource("icons/" + name);
        }
        if (url == null) {
            url = ClassLoader.getSystemResource("image/" + name);
        }
        return url;
    }

    public static ImageIcon loadIcon(java.lang.String name) {
        if (name == null) {
            return null;
        }

        URL url = null;
        url = findResource(name);
        if (url != null) {
            return (new ImageIcon(url));
        }
        return null;
    }

    /**
     * Constructor that takes text, an icon name, and state as parameters.
     */
    public IconToggleButton(java.lang.String text, java.lang.String iconName,
            boolean state) {
        super(text, state);
        this.label = text;
        this.iconName = iconName;

        refresh();

        setVerticalTextPosition(AbstractButton.BOTTOM);
        setHorizontalTextPosition(AbstractButton.CENTER);
    }
}
