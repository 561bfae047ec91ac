/*
 * Exposes the application's license state as static queries, each answered by one call to
 * LicenseManager, some of them negated. launch checks out a license, records the outcome in
 * started, and ends the JVM with status -1 when checkout fails. getAllowedFeatures turns a null
 * feature set into an empty one. The class cannot be instantiated.
 */
package com.ixbenia.imagene;

import java.util.HashSet;
import java.util.Set;

/**
 * Static queries about the licensed edition of the application.
 */
public class Edition {

	private static final int defaultCode = 0;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	
	private static boolean started;
	private static boolean enabled = true;

	public static void launch() {
		// The false argument is passed straight to checkoutLicense. On success a new
		// GcMasterThread is created and its stub method called. On failure System.exit(-1) ends
		// the process, so the call does not return normally.
		if (LicenseManager.checkoutLicense(false)) {
			started = true;
			new GcMasterThread().stub();
		} else {
			started = false;
			System.exit(-1);
		}
	}

	private Edition() {
	}

	public static boolean isLicensed() {
		return LicenseManager.isLite();
	}

	public static boolean isDemo() {
		return LicenseManager.isResultReviewer();
	}

	public static boolean isUnlicensed() {
		return !LicenseManager.isLite();
	}

	public static boolean isRestricted() {
		return !LicenseManager.isLite();
	}

	public static boolean isLimited() {
		return !LicenseManager.isLite();
	}

	public static boolean isTimeLimited() {
		return LicenseManager.isDemo();
	}

	public static boolean isSerialValid() {
		return LicenseManager.isBatch();
	}

	public static boolean isRegistered() {
		return LicenseManager.isMeteredBatch();
	}

	/**
	 * 
	 * @return  A set.  Will never be null.
	 */
	public static Set getAllowedFeatures() {

		// LicenseManager may return null, which is replaced by a new empty HashSet to keep the
		// never-null contract; otherwise its set is returned as is.
		Set features = LicenseManager.getAllowedTemplates();
		if (null == features) {
			return new HashSet();
		}
		
		return features;
	}

	/**
	 * Returns the name of this edition
	 */
	public static String getEditionName() {
		String name = ""; //$NON-NLS-1$
		name += ""; //$NON-NLS-1$

		System.out.println(ImageneApp.isResultreviewerversion);
		// The result reviewer version has no edition name
		if (ImageneApp.isResultreviewerversion) {
			name = "";
		} else {
			// Builds the name for builds other than the result reviewer by appending " Edition" to
			// the version name, so a version name "Basic" yields "Basic Edition".
			name = LicenseManager.getVersionName() + " Edition"; //$NON-NLS-1$
		}

		return name;
	}
}
