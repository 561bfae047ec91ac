package com.ixbenia.imagene;

import java.io.File;

import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ResourceLoader;

/**
 * The main class: product and folder information, and the start, which runs the licence gate
 * before it opens the main window.
 */
public class ImageneApp {

	public static String productName = "Imagene";

	/** The folder the program was started in. */
	public static String userWorkingDir = System.getProperty("user.dir");

	/** The user's settings folder (defaults file, parameters, batch configuration). */
	public static String userConfigDir = getDotImageneDir();

	/** Set by the start's mode argument: the result reviewer runs without the analysis tools. */
	public static boolean resultReviewerMode;

	/** True only in a build made as the result reviewer version. */
	public static boolean isResultreviewerversion;

	private static final String VERSION = "9.0";
	private static final String SUB_VERSION = "1";
	private static final String BUILD = "100";

	private ImageneApp() {
	}

	public static String getProductName() {
		return productName;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getSubVersion() {
		return SUB_VERSION;
	}

	public static String getBuild() {
		return BUILD;
	}

	/** The folder of the user's settings and saved tables, made when missing. */
	public static String getDotImageneDir() {
		return folder(".imagene");
	}

	/** The folder of the licence clock. */
	public static String getDotBdiDir() {
		return folder(".bdi");
	}

	private static String folder(String name) {
		// With user.home "/home/u" and ".imagene" this gives "/home/u/.imagene".
		File dir = new File(System.getProperty("user.home"), name);
		// The path is returned whether or not mkdirs succeeds; a folder that already exists is
		// left as it is.
		dir.mkdirs();
		return dir.getPath();
	}

	/** The path the licence file is backed up to when a checkout fails. */
	public static String noLicenseMessage() {
		// Each call goes through getDotImageneDir, so it also creates that folder when missing.
		return getDotImageneDir() + File.separator + "local.lic.bak";
	}

	/** The licence backup to restore at the window's start, or null when there is none. */
	public static String getFirstTime() {
		// isFile is false both for a missing path and for a directory, and both give null.
		return new File(noLicenseMessage()).isFile() ? noLicenseMessage() : null;
	}

	public static String getHelpPath() {
		// Built from the folder the program was started in, so it changes with where the program
		// is launched.
		return userWorkingDir + File.separator + "help" + File.separator + "index.html";
	}

	public static String getWebUrl() {
		return "http://www.ixbenia.example/support";
	}

	/**
	 * Starts the program. The argument is the mode: "imagene" (the default) shows the wizard,
	 * "-resultreviewer" or "qcreviewer" start the result reviewer.
	 */
	public static void main(String[] args) {
		// With no arguments the mode is "imagene"; any arguments after the first are ignored.
		String mode = args.length > 0 ? args[0] : "imagene";
		// Matched case-insensitively, so "-ResultReviewer" also selects reviewer mode, but
		// "resultreviewer" without the dash does not.
		resultReviewerMode = "-resultreviewer".equalsIgnoreCase(mode) || "qcreviewer".equalsIgnoreCase(mode);
		ResourceLoader.instance = new ResourceLoader("icons");
		// launch exits the process when checkout fails, so the window below opens only after a
		// successful checkout.
		Edition.launch();
		ImageneGui.start(new DataFileChooser(), mode);
	}
}
