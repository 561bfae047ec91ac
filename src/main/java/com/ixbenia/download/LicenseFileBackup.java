package com.ixbenia.download;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Copies the licence file aside and back, and opens pages in the desktop's browser.
 * Failures are printed; none of these methods throws.
 */
public final class LicenseFileBackup {

	/** The licence file the licence client reads by default. */
	private static final String LICENSE_FILE = "local.lic";

	private LicenseFileBackup() { }

	/**
	 * Copies the licence file to backupPath; nothing happens when there is no licence file.
	 */
	public static void backupLicense(String backupPath) {
		copy(new File(LICENSE_FILE), new File(backupPath));
	}

	/**
	 * Brings back a missing licence file from the backup at backupPath; nothing happens when there
	 * is no backup or the licence file exists (a newer one the user wrote is kept).
	 */
	public static void restore(String backupPath) {
		if (new File(LICENSE_FILE).exists()) return;
		copy(new File(backupPath), new File(LICENSE_FILE));
	}

	private static void copy(File from, File to) {
		// isFile is false for a missing path and for a directory, so either case is a silent no-op
		// rather than a caught exception.
		if (!from.isFile()) return;
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * A string that does not parse as a URI is printed, not thrown, so callers never see a
	 * failure.
	 */
	public static void openUrl(String url) {
		try {
			browse(new URI(url));
		} catch (URISyntaxException e) {
			System.err.println(e);
		}
	}

	/**
	 * page is a local file or, when no such file exists, a URL.
	 */
	public static void showHelp(String page) {
		File file = new File(page);
		if (file.exists()) {
			// toURI gives an absolute file URI, so a relative page path is resolved against the
			// working directory.
			browse(file.toURI());
		} else {
			openUrl(page);
		}
	}

	/**
	 * A listener that opens an activated link in the browser.
	 */
	public static HyperlinkListener createHyperlinkListener() {
		return new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
				if (e.getURL() != null) {
					openUrl(e.getURL().toString());
				} else {
					// getURL is null when the link text could not be made into a URL, so the raw
					// href text from getDescription is tried instead.
					openUrl(e.getDescription());
				}
			}
		};
	}

	private static void browse(URI uri) {
		// The short-circuit order matters: getDesktop throws when the platform has no desktop, so
		// isDesktopSupported must be checked first.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			System.err.println("No browser available to open " + uri);
			return;
		}
		try {
			Desktop.getDesktop().browse(uri);
		} catch (IOException e) {
			System.err.println(e);
		}
	}
}
