/*
 * Enables or disables a whole component tree, starting at this panel and walking children
 * depth-first down to a fixed depth.
 */
package com.ixbenia.imagene.config;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EnableablePanel extends JPanel {
    public static final int MAX_DEPTH = 10;

    /**
     * depth is 0 at the starting component and recursion stops before MAX_DEPTH, so the deepest
     * level touched is 9; for example panel, box, row and field sit at depths 0 to 3. Scroll
     * panes, and buttons whose text is edit in any letter case, are skipped together with
     * everything inside them.
     */
    public void setEnabledRecursive(Component component, int depth, boolean value) {
        if (component != null && depth < MAX_DEPTH) {
            if (component instanceof Container) {
                // scroll panes and "edit" buttons are left untouched, together with their children
                if (!(component instanceof JScrollPane) && !((component instanceof JButton) && (((JButton) component).getText().equalsIgnoreCase("edit")))) {
                    component.setEnabled(value);
                    int count = ((Container) component).getComponentCount();
                    for (int i = 0; i < count; i++) {
                        setEnabledRecursive(((Container) component).getComponent(i), depth + 1, value);
                    }
                }
            } else {
                component.setEnabled(value);
            }
        }
    }

    public void setEnabledRecursive(boolean value) {
        setEnabledRecursive(this, 0, value);

    }


}
