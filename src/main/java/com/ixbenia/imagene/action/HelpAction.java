/*
 * Help action whose title is the product name plus " Help". Firing it passes the page given at
 * construction to LicenseFileBackup.showHelp.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.download.LicenseFileBackup;
import com.ixbenia.imagene.ImageneApp;

import java.awt.event.ActionEvent;

class HelpAction extends BaseAction {
  String helpPage = null;

  public HelpAction(String helpPage) {
    super(ImageneApp.productName + " Help");
    this.helpPage = helpPage;
  }

  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    LicenseFileBackup.showHelp(helpPage);
  }


}
