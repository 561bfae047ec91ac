/*
 * Supplies comparators that sort toolbar groups by name and toolbar buttons by text. Each getter
 * creates its comparator on the first call and returns that same instance afterwards. Comparing
 * anything other than two objects of the expected type throws ClassCastException.
 */
package com.ixbenia.imagene.ui.toolbar;

import java.util.Comparator;

public class ComparatorFactory {

  private static Comparator menuGroupComparator = null;
  private static Comparator buttonNameComparator = null;

  public static Comparator getMenuGroupComparator() {
    if (menuGroupComparator == null)
      menuGroupComparator = new MenuGroupComparator();
    return menuGroupComparator;
  }

  public static Comparator getButtonNameComparator() {
    if (buttonNameComparator == null)
      buttonNameComparator = new ButtonNameComparator();
    return buttonNameComparator;
  }


  static class ButtonNameComparator implements Comparator {

    public int compare(Object o1, Object o2) throws ClassCastException {
      if (o1 instanceof ToolbarButton && o2 instanceof ToolbarButton) {
        ToolbarButton button1 = (ToolbarButton) o1;
        ToolbarButton button2 = (ToolbarButton) o2;
        // String.compareTo orders by character code, so uppercase sorts first: "Zoom" comes before
        // "crop".
        return button1.getText().compareTo(button2.getText());
      } else {
        throw new ClassCastException();
      }
    }
  }


  static class MenuGroupComparator implements Comparator {

    public int compare(Object o1, Object o2) throws ClassCastException {
      if (o1 instanceof ToolbarGroup && o2 instanceof ToolbarGroup) {
        ToolbarGroup group1 = (ToolbarGroup) o1;
        ToolbarGroup group2 = (ToolbarGroup) o2;
        // Uses the same ordering as the button comparator, applied to group names rather than
        // display labels.
        return group1.getName().compareTo(group2.getName());
      } else {
        throw new ClassCastException();
      }
    }
  }
}
