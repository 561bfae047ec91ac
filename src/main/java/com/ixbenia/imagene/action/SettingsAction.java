/*
 * Opens a separate parameter-settings window holding a ConfigPanel bound to the image
 * configuration, settings and grid actions. Only the three-argument constructor builds the
 * window's contents, positions it beside the main window and adds the listeners; the two-argument
 * one just stores its inputs. Invoking the action disables it and shows the window, and closing
 * the window re-enables the panel's editor. configPanel is static, so the most recently built
 * panel replaces it for every instance.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ImageneSettings;
import com.ixbenia.imagene.config.ConfigPanel;
import com.ixbenia.imagene.config.DefaultConfigPanel;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ResourceLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class SettingsAction extends BaseAction
{
	protected ImageConfig config;
	protected ImageGridActions gridActions;
	protected static DefaultConfigPanel configPanel=null;
	protected ImageneSettings settings;
	/**
	 * One frame per instance, created before either constructor body runs.
	 */
	protected final JFrame frame = new JFrame("ImaGene Parameter Settings");

	public SettingsAction(ImageConfig config, ImageGridActions gridActions)
	{
		super("Settings...",ResourceLoader.instance.getIcon("nothing.gif")); 
		
		this.config=config;
		
		this.gridActions =gridActions;
   
	}
	
	public SettingsAction(ImageConfig config, ImageneSettings settings, ImageGridActions gridActions)
	{
		this(config, gridActions);
	
		// settings must be assigned before createConfigPanel runs, because that method passes it
		// to the ConfigPanel.
		this.settings = settings;
		frame.addWindowListener(new ComponentActivityListener(frame));
		// A subclass overriding createConfigPanel must return a DefaultConfigPanel, or this cast
		// throws ClassCastException.
		configPanel = (DefaultConfigPanel)createConfigPanel();
		configPanel.hideDefaultButton();
		frame.getContentPane().add(configPanel);
      
      frame.setIconImage(ImageneGui.getInstance().getIconImage());
      
      // Places the window 20 px right and 45 px down from the main window's top-left corner.
      frame.setLocation(ImageneGui.getInstance().getX()+20,ImageneGui.getInstance().getY()+45);
      
      frame.pack();
      frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent event)
         {
         	configPanel.enableEditor();
         }
      });
      
      // Each time the main window is activated, prints the action of a focused button to stdout.
      ImageneGui.getInstance().addWindowListener(new WindowAdapter()
      {
         public void windowActivated(WindowEvent event)
         {
         	Component tab = event.getWindow().getFocusOwner();
         	if(tab instanceof javax.swing.AbstractButton){
         		Action a= ((javax.swing.AbstractButton)tab).getAction();
         		System.out.println(a);
         	}
         }
      });
      
   
	}
	
	public void actionPerformed(ActionEvent e)
	{
		
		if(ImageneGui.getInstance()!=null&&ImageneGui.getInstance().getWizard()!=null)
			ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_FIRST, "Change settings tool", ImageneActions.settingsAction);
		// ConfigPanel receives this action in createConfigPanel; this class itself never
		// re-enables it.
		this.setEnabled(false);
		frame.show();
		
		
			
	}
	
   /**
    * Create the configuration panel.
    * @return the configuration panel
    */
   protected JPanel createConfigPanel()
   {  
      // create the configuration.      
      ConfigPanel panel = new ConfigPanel(frame, config, settings, gridActions, this);
      
			// In headless mode the panel's close button is hidden.
			if(ImageneGui.getInstance().isHeadless())
				panel.hideCloseButton();
		
      return panel;
   }
   
   /**
    * Overrides no window callbacks; its constructor only adds one empty adapter as both mouse and
    * mouse-motion listener on the given component.
    */
   static class ComponentActivityListener extends WindowAdapter
   {
      Component component;
      
      /**
       * Attaches an empty mouse listener to the specified component.
       */
      public ComponentActivityListener(Component component)
      {
         this.component = component;
         MouseInputAdapter adapter = new MouseInputAdapter() { };
         component.addMouseListener(adapter);
         component.addMouseMotionListener(adapter);
      }
   }
}
