/*
 * Opens the web address from ImageneApp through LicenseFileBackup, labelled with the support
 * action name; clearGui drops the stored GUI reference.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.download.LicenseFileBackup;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

public class SupportCenterAction extends BaseAction
{
	ImageneGui gui;
	
	public SupportCenterAction(ImageneGui gui)
	{
		super(ImageneActions.supportAction,ResourceLoader.instance.getIcon("supportCenter.gif"));
		
		this.gui=gui;
	}
	
	public void actionPerformed(ActionEvent e){
		super.actionPerformed(e);
		LicenseFileBackup.openUrl(ImageneApp.getWebUrl());
	}
	
	public void clearGui(){
		gui=null;
	}
	
}
