/*
 * Shows the product's About dialog on the owning chart view's frame, passing the product name,
 * version, build and the view's title.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.chart.ChartView;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.LicenseManager;

import java.awt.event.ActionEvent;

public class AboutAction extends BaseAction
{
	ChartView owner;

	public AboutAction(ChartView owner)
	{
		super("About "+ImageneApp.productName);
	
		this.owner=owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		
		LicenseManager.showAboutDialog(owner.getFrame(),ImageneApp.productName,ImageneApp.getVersion(),ImageneApp.getBuild(), owner.getTitle());
	}
	
	/**
	 * Releases the chart view reference held since construction.
	 */
	public void clearOwner()
	{
		owner=null;
	}

}
