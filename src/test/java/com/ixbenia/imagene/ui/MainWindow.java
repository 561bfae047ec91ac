package com.ixbenia.imagene.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.license.LicenseClient;
import com.ixbenia.util.ResourceLoader;

/**
 * Test helper: the state a granted licence leaves in LicenseManager, and the main window started
 * behind the licence gate as ImageneApp.main starts it once the gate has passed.
 */
public final class MainWindow {

	private MainWindow() {
	}

	/**
	 * Sets the given licence modes of LicenseManager, and the licence client a checkout leaves,
	 * which has read a licence file with serial number SN-4711.
	 */
	public static void grant(String... modes) throws Exception {
		// Each mode names a static boolean field of LicenseManager. A misspelt mode throws
		// NoSuchFieldException.
		for (String mode : modes) {
			Field f = LicenseManager.class.getDeclaredField(mode);
			f.setAccessible(true);
			f.setBoolean(null, true);
		}
		Field client = LicenseManager.class.getDeclaredField("licenseClient");
		client.setAccessible(true);
		LicenseClient licence = new LicenseClient();
		File file = File.createTempFile("local", ".lic");
		Files.writeString(file.toPath(), "SERIAL SN-4711\n");
		licence.readLicenseFile(file.getPath());
		client.set(null, licence);
	}

	/**
	 * Starts the main window in the given mode; its defaults file goes to settingsDir, or to the
	 * user's settings folder when settingsDir is null.
	 */
	public static ImageneGui open(String mode, File settingsDir) throws Exception {
		// Icons load from "icons", set before start builds the window.
		ResourceLoader.instance = new ResourceLoader("icons");
		if (settingsDir != null) {
			// defaultSettingsFile is static, so with null, whatever path an earlier open in the
			// same JVM set stays.
			ImageneGui.defaultSettingsFile = new File(settingsDir, "ImaGeneDefaults.xml").getPath();
		}
		SwingUtilities.invokeAndWait(() -> ImageneGui.start(new DataFileChooser(), mode));
		return ImageneGui.getInstance();
	}
}
