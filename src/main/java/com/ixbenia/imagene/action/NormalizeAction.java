/*
 * Normalizes spot values. actionPerformed first has validateType check that the chosen correction
 * type agrees with the Log setting. It then builds a Normalizer from the grid renderer and image
 * source, applies it as the grid color map, and shows its settings in a new panel. The action
 * starts disabled. The outcome flag is static, so all instances share the last result.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.spot.Normalizer;
import com.ixbenia.imagene.spot.UiStrings;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.ImageneSettingsPanel;
import com.ixbenia.imagene.ui.SpotTableModel;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.JOptionPane;

public class NormalizeAction extends BaseAction {

  protected DataSession session;
  private static ImageneGui gui;


  public NormalizeAction(ImageneGui agui) {
    super("Normalize", ResourceLoader.instance.getIcon("normalize.gif"));
    session = agui.getWorkspace();
    gui = agui;
    setEnabled(false);
  }

  public void actionPerformed(ActionEvent e) {
	  System.out.println("Current time - NormalizeAction 1: "+Calendar.getInstance().getTime());
    super.actionPerformed(e);
    // A rejected type returns before the cursor changes or a normalizer is built.
    normalizing = validateType();
    if (! normalizing) return;
    gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Normalizer normalizer =
      new Normalizer(
        session.getGrid().getRenderer(),
        session.getSource());

    try {
      normalizer.normalize();
      session.getGrid().setColorMap(normalizer);
      gui.setNormalizedPanel(
        new ImageneSettingsPanel(new SpotTableModel(normalizer), null));

    } catch (Exception ex) {
      normalizing = false;
    ex.printStackTrace();
      return;

    } finally {
      gui.setCursor(Cursor
          .getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      session.getCurrentQuery().parameters.setSettings(normalizer.getPanel());
	  System.out.println("Current time - NormalizeAction 2: "+Calendar.getInstance().getTime());
    }

  }

 private static boolean normalizing = true;
 
 /**
  * Options 2 and 3 require Log, option 1 forbids it, and any other type passes. For example,
  * option 3 with Log unchecked shows an error dialog and returns false. Matching ignores case.
  */
 private boolean validateType() {
  	 ImageConfig conf = gui.getWorkspace().getSource();
  	 String type = (String)conf.getCorrectionModel().getSelectedItem();
  	 System.out.println("_normalizationType = " + type);
  	 if ( type.equalsIgnoreCase(UiStrings.transformationOptions[2]) || type.equalsIgnoreCase(UiStrings.transformationOptions[3])) {
  		 if (conf.getTakeLogModel().isSelected() ) return true;
  		 JOptionPane.showMessageDialog(gui,
        		     "This normalization type should be used with Log only",
        		    "Error", JOptionPane.ERROR_MESSAGE);       
  		return false;
  	   }
  	 else if ( type.equalsIgnoreCase(UiStrings.transformationOptions[1]) && conf.getTakeLogModel().isSelected()  ) {
  		 JOptionPane.showMessageDialog(gui,
       		     "This normalization type should be used without Log only",
       		    "Error", JOptionPane.ERROR_MESSAGE);       
 		return false;  
 	 }  
  	 return true;
  	}

}
