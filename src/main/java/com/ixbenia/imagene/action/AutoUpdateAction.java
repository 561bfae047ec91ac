/*
 * Checks for product updates either silently through ProductUpdater or through an UpdateUI dialog,
 * passing the last check date and frequency stored in UiSettings. The silent path stores a new
 * check date only when the check returns true. The dialog path stores the current date and the
 * dialog's chosen frequency when the dialog is deactivated or closed. The static checkForUpdates
 * does the same for callers that have no action instance and also passes a console flag.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.AUTOUPDATE.ProductUpdater;
import com.ixbenia.AUTOUPDATE.UpdateUI;
import com.ixbenia.image.UiSettings;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.GregorianCalendar;

public class AutoUpdateAction extends BaseAction
{
	UiSettings preferences; 
	/**
	 * Static, so each constructor call sets the mode for every instance.
	 */
	static boolean silentMode;
	UpdateUI updateDialog = null;
	
	public AutoUpdateAction(UiSettings preferences, boolean silentMode)
	{
		super("Auto-Update");
	
		this.preferences = preferences;

		AutoUpdateAction.silentMode = silentMode;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		
		//Get last check date and frequency from preferences, and pass them to the dialog
		
		GregorianCalendar lastCheck = preferences.getLastUpdate();
		Integer frequency = new Integer(preferences.getUpdateType());
		
		if (frequency == null) frequency = new Integer(0);
		
		if (silentMode)
		{
			// The version is sent as version and build joined by a dot, with the current directory
			// as the last path argument.
			if (ProductUpdater.checkForUpdates(lastCheck, frequency.intValue(), "ImaGene",  ImageneApp.getVersion()+"."+ImageneApp.getBuild(), LicenseManager.getHostInfo(), ".")) {
				preferences.setLastUpdate(new GregorianCalendar());
			}
		}
		else
		{
			updateDialog = new UpdateUI(lastCheck, frequency.intValue(), "ImaGene",  ImageneApp.getVersion()+"."+ImageneApp.getBuild(), LicenseManager.getHostInfo(), ".",ImageneGui.getInstance());
			updateDialog.addWindowListener(new WindowAdapter(){
		         // Both events can fire for one dialog, so the date and frequency may be written
		         // more than once; each write stores the current time.
		         public void windowDeactivated(WindowEvent e) {recordUpdateCheck(updateDialog, preferences);}
		         public void windowClosed(WindowEvent e) {recordUpdateCheck(updateDialog, preferences);}
		     });
		
		}
		
		
	}
	
	/**
	 * Records a check made now, with whatever frequency the dialog currently holds.
	 */
	static void recordUpdateCheck(UpdateUI updateDialog, UiSettings preferences) {
           preferences.setLastUpdate(new GregorianCalendar());
           preferences.setUpdateType(updateDialog.getFrequency());
       }
	
	/**
	 * autoMode selects the silent check, and console is passed straight to ProductUpdater.
	 */
	static public void checkForUpdates(UiSettings preferences, boolean autoMode, boolean console){
		
		GregorianCalendar lastCheck = preferences.getLastUpdate();
		Integer frequency = new Integer(preferences.getUpdateType());
		
		if (frequency == null) frequency = new Integer(0);
		
		//progress: get last check date and frequency from prefs.
		if (autoMode)
		{
			if (ProductUpdater.checkForUpdates(lastCheck, frequency.intValue(), "ImaGene",  ImageneApp.getVersion()+"."+ImageneApp.getBuild(), LicenseManager.getHostInfo(), ".",console)) {
				preferences.setLastUpdate(new GregorianCalendar());
			}
		}
		else
		{
			final UpdateUI updateDialog = new UpdateUI(lastCheck, frequency.intValue(), "ImaGene", ImageneApp.getVersion()+ "." + ImageneApp.getBuild(), LicenseManager.getHostInfo(), ".",ImageneGui.getInstance());
			updateDialog.addWindowListener(new WindowAdapter(){
				public void windowDeactivated(WindowEvent e) {recordUpdateCheck(updateDialog, preferences);}
				public void windowClosed(WindowEvent e) {recordUpdateCheck(updateDialog, preferences);}
			});
		}
	}
}
