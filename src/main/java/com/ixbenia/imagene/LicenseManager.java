/*
 * Reads a local license file and checks out a base license and a chain of optional modules through
 * a LicenseClient. It records the outcome in static flags that every other method reads.
 * checkoutLicense is the entry point: it builds the client, and runLicenseDialog runs
 * checkOutModules on a BackgroundTask while a modal progress frame is shown. After checkout, the
 * flags feed setModuleFlags, addAllowedTemplates, the description and name strings, and the
 * is-getters. All state is static and shared, so checkoutLicense must run before any getter that
 * dereferences licenseClient. releaseLicense checks the license back in and drops the client.
 */
package com.ixbenia.imagene;

import com.syrevan.common.ui.AppUtils;
import com.ixbenia.download.LicenseFileBackup;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.license.LicenseClient;
import com.ixbenia.swing.BackgroundTask;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LicenseManager {

    /**
     * Tier flags are set by checkOutModules; afterwards a granted demo module is folded into
     * standardMode and premiumMode.
     */
    private static boolean demoMode;
    private static boolean liteMode;
    private static boolean standardMode;
    private static boolean premiumMode;
    private static boolean resultReviewerMode;
    private static boolean batchMode;
    private static boolean meteredBatchMode;
    private static boolean gsLiteMode;
    private static boolean gsStatMode;
    private static boolean gsDemoLiteMode;
    private static boolean gsDemoStatMode;
    private static boolean igaDesignMode;
    private static boolean geneDesignMode;
    /**
     * These template flags are only requested when the lite tier is granted, and only
     * addAllowedTemplates consults them.
     */
    private static boolean agilentTemplates;
    private static boolean clonTechTemplates;
    private static boolean corningTemplates;
    private static boolean genomeSystemsTemplates;
    private static boolean nenTemplates;
    private static boolean researchGeneticsTemplates;
    private static boolean sigmaGenosysTemplates;
    private static boolean pamGeneMode;
    private static boolean bioRadMode;
    private static boolean qualityFlagging;
    private static boolean internalPlotsMode;
    private static boolean normalizationMode;
    private static boolean gridCreationMode;
    private static boolean geneSightLiteMode;
    private static boolean cghMode;
    private static boolean expressionMode;
    /**
     * Five slots that setModuleFlags zeroes and refills on every checkout; getModuleFlags hands
     * out this same array, not a copy.
     */
    private static int[] moduleFlags = new int[5];
    /**
     * Stays null until checkoutLicense reads the license file successfully; it is then replaced
     * with a new set.
     */
    private static Set allowedTemplates;
    /**
     * Set true only by a successful checkOutModules and set false by releaseLicense.
     */
    private static boolean licenseValid;
    /**
     * Rebuilt by each checkoutLicense and nulled by releaseLicense; the info getters call it
     * directly.
     */
    private static LicenseClient licenseClient;
    /**
     * True once the base product checkout succeeds; runLicenseDialog uses it to choose which error
     * to show.
     */
    private static boolean imageneLicensed;
    /**
     * Fixed version passed for the four GS-prefixed modules instead of the version parsed from the
     * application.
     */
    private static double licenseVersion = 4.1;

    /**
   * Checks the license out from the local license file.
   * @param  genedirectorMode  passed on to the license client; when set, no splash screen is shown
   * @return     true if the license has a valid product id and modules were checked out
   */

    public static boolean checkoutLicense(boolean genedirectorMode) {
        // The same path is given to both setLicenseFilePath and readLicenseFile.
        final String licenseFile = new String("local.lic");
		licenseClient = new LicenseClient(ImageneApp.noLicenseMessage());
		licenseClient.setDebug(true);
		licenseClient.setLicenseFilePath(licenseFile);

		// On a read failure the error is shown centered and passed to LicenseFileBackup;
		// licenseValid is not set on this path.
		if (!licenseClient.readLicenseFile(licenseFile)) {
			System.err.println(licenseClient.getStatusMessage());

			// An empty window is packed and centered so the error dialog has a visible, centered
			// owner.
			Window chk = new Window(JOptionPane.getRootFrame());
			chk.pack();

			// get the screen size
			Dimension sD = Toolkit.getDefaultToolkit().getScreenSize();
			// get the frame size
			Dimension fD = chk.getSize();
			chk.setLocation(new Point((sD.width - fD.width) / 2, (sD.height - fD.height) / 2)); // center frame on screen
			// make the window visible and bring to front
			chk.show();

			JOptionPane.showMessageDialog(chk, licenseClient.getStatusMessage(), "License Checkout Failed",
										  JOptionPane.ERROR_MESSAGE, null);

			LicenseFileBackup.backupLicense(ImageneApp.noLicenseMessage());
		} else {
			// A fresh set on each successful read, so templates from an earlier checkout do not
			// carry over.
			allowedTemplates = new HashSet();

			// This must be set before runLicenseDialog, because checkOutModules reads
			// isGenedirectorMode back into geneDesignMode.
			licenseClient.setGenedirectorMode(genedirectorMode);

			if (genedirectorMode) {
				runLicenseDialog();
			} else {
				String[] infoMsg = new String[] {
					licenseClient.getUserName(),
					licenseClient.getCompanyName(),
					licenseClient.getSerialNumber(),
					"Revision: " +
					ImageneApp.getVersion()};

				// Checkout runs first so the mode flags tested below are set when the splash
				// variant is picked. Demo is tested before premium because a demo grant also sets
				// premiumMode; a demo license therefore gets variant 1, not 2.
				runLicenseDialog();
				System.err.println("Setting up SplashScreen...");
				if (ImageneApp.resultReviewerMode) {
					SplashWindow jss =
						new SplashWindow(JOptionPane.getRootFrame(), infoMsg, 3);
				} else if (demoMode) {
					SplashWindow jss =
						new SplashWindow(JOptionPane.getRootFrame(), infoMsg, 1);
				} else if (liteMode) {
					SplashWindow jss =
						new SplashWindow(JOptionPane.getRootFrame(), infoMsg, 4);
				} else if (premiumMode) {
					SplashWindow jss =
						new SplashWindow(JOptionPane.getRootFrame(), infoMsg, 2);
				} else {
					SplashWindow jss =
						new SplashWindow(JOptionPane.getRootFrame(), infoMsg, 0);
				}
			}
		}

		// The boolean from runLicenseDialog is not used here; success is carried by the static
		// licenseValid flag together with a non-negative product id.
		return licenseClient.getProductId() >= 0 && licenseValid;
	}

	/**
	 *
	 * Execute long-running task on a separate thread so that the UI is not blocked.
	 * The BackgroundTask will block until the result is computed by the other thread.
	 *
	 * @return true if license checkout successful
	 */
	private static boolean runLicenseDialog () {

		Image icon = AppUtils.loadImage("icons/imagene1.gif");
		// The application version string is trimmed and parsed into the number passed to every
		// version-based checkout.
		double version = LicenseClient.parseVersion(ImageneApp.getVersion().trim());

		System.err.println(ImageneApp.productName
						   + " " + ImageneApp.getVersion());
		// A throwaway frame carries the icon and serves as owner of the license frame; it is
		// disposed once checkout ends.
		JFrame g_bgFrame = new JFrame();
		g_bgFrame.setIconImage(icon);

		final LicenseFrame licenseFrame = new LicenseFrame(g_bgFrame);
		licenseFrame.setTitle(ImageneApp.productName);

		// compute runs checkOutModules off the UI thread and then hides the frame, which is what
		// lets the blocking setVisible(true) below return.
		BackgroundTask task = new BackgroundTask() {
			@Override
			public Object compute() {
				boolean success = checkOutModules(licenseFrame, version);
				licenseFrame.setVisible(false);
				return new Boolean(success);
			}
		};

		// Modal, so setVisible(true) blocks this thread until compute hides the frame.
		licenseFrame.setModal(true);
		// start the task once the frame is open: a checkout that ends before the frame shows
		// would hide it too early, and the modal setVisible(true) below would never return
		licenseFrame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowOpened(java.awt.event.WindowEvent e) {
				task.start();
			}
		});

		// Blocks until the task hides the frame; only then are both frames disposed.
		licenseFrame.setVisible(true);
		licenseFrame.dispose();
		g_bgFrame.dispose();

		// A null result from the task is treated as a failed checkout.
		Object result = task.awaitResult();
		boolean checkoutSuccess = result == null ? false : ((Boolean) result).booleanValue();

		// There are three outcomes. If the base and a tier are granted, nothing is shown. If the
		// base is granted but no tier is, a mode-specific message appears. If the base is denied,
		// the client's status message appears.
		if (imageneLicensed){
			if(!checkoutSuccess) {
				Window chk = new Window(JOptionPane.getRootFrame());
				chk.pack();

				// get the screen size
				Dimension sD = Toolkit.getDefaultToolkit().getScreenSize();
				// get the frame size
				Dimension fD = chk.getSize();
				chk.setLocation(new Point((sD.width - fD.width) / 2, (sD.height - fD.height) / 2)); // center frame on screen
				// make the window visible and bring to front
				chk.show();

				String message = new String("");
				// Result-reviewer mode is tested first. GD mode drops the "Incorrect License file"
				// prefix from the message.
				if (ImageneApp.resultReviewerMode) {
					message = "Incorrect License file: No modules found for ResultReviewer!";

				} else if (geneDesignMode) {
					message = "No modules found for ImaGene!";
				} else {
					message = "Incorrect License file: No modules found for ImaGene!";
				}

				JOptionPane.showMessageDialog(chk, message,
											  "License Error",
											  JOptionPane.ERROR_MESSAGE,
											  null);

				LicenseFileBackup.backupLicense(ImageneApp.noLicenseMessage());
				((Window) chk).dispose();

			}
		} else {
			System.err.println(licenseClient.getStatusMessage());

			Window chk = new Window(JOptionPane.getRootFrame());
			chk.pack();

			// get the screen size
			Dimension sD = Toolkit.getDefaultToolkit().getScreenSize();
			// get the frame size
			Dimension fD = chk.getSize();
			chk.setLocation(new Point((sD.width - fD.width) / 2, (sD.height - fD.height) / 2));
			// make the window visible and bring to front
			chk.show();

			// Unlike the other two error paths, this dialog has no owner window.
			JOptionPane.showMessageDialog(null,
										  "Checkout Failed:" +
										  licenseClient.getStatusMessage(),
										  "License Checkout Failed",
										  JOptionPane.ERROR_MESSAGE, null);

			LicenseFileBackup.backupLicense(ImageneApp.noLicenseMessage());


		}


		return checkoutSuccess;

	}

	private static boolean checkOutModules(LicenseFrame licenseFrame, double version) {

		// Progress values advance from 5 toward 95 as each module is requested, with the frame
		// message naming the module being tried.
		boolean checkOutSuccessful = false;
		licenseFrame.setMessage("Connecting to License Server...");
		licenseFrame.setProgress(5);

		System.err.println("Checking out licenses...");
		// Reset on every call, so a denied base checkout leaves it false even after an earlier
		// success.
		imageneLicensed = false;
		if (licenseClient.checkOut("imagene", version) == true) {
			imageneLicensed = true;
			System.out.println("ImaGene license checked out.");
			// In reviewer mode only "rrev" is requested, and its result becomes both standardMode
			// and resultReviewerMode. Every other module is skipped.
			if (ImageneApp.resultReviewerMode) {
				standardMode = licenseClient.checkOutModule("rrev", version);
				resultReviewerMode = standardMode;
				licenseFrame.setMessage("ImaGene Results Reviewer?");
				licenseFrame.setProgress(10);
			} else {
				// Tiers are tried in the order premium, normal, lite, and a grant stops the
				// search. For example, if premium is denied and normal is granted, lite is never
				// requested.
				premiumMode = licenseClient.checkOutModule("premium", version);
				licenseFrame.setMessage("ImaGene Premium Mode?");
				licenseFrame.setProgress(10);

				if (!premiumMode) {
					standardMode = licenseClient.checkOutModule("normal", version);
					licenseFrame.setMessage("ImaGene Normal Mode?");
					licenseFrame.setProgress(20);
				}

				if (!premiumMode && !standardMode) {
					liteMode = licenseClient.checkOutModule("lite", version);
					licenseFrame.setMessage("ImaGene Lite Mode?");
					licenseFrame.setProgress(40);

					//if lite mode, then more module checkouts needed to get lite templates
					if (liteMode) {
						// Seven template modules are requested independently; any subset may be
						// granted.
						agilentTemplates = licenseClient.checkOutModule("agilent",
								version);
						licenseFrame.setMessage("Agilent templates?");
						licenseFrame.setProgress(41);
						clonTechTemplates = licenseClient.checkOutModule("clontech",
								version);
						licenseFrame.setMessage("ClonTech templates?");
						licenseFrame.setProgress(42);
						corningTemplates = licenseClient.checkOutModule("corning",
								version);
						licenseFrame.setMessage("Corning templates?");
						licenseFrame.setProgress(43);
						genomeSystemsTemplates = licenseClient.checkOutModule("gensys",
								version);
						licenseFrame.setMessage("Genome Systems templates?");
						licenseFrame.setProgress(44);
						nenTemplates = licenseClient.checkOutModule("nen", version);
						licenseFrame.setMessage("NEN templates?");
						licenseFrame.setProgress(45);
						researchGeneticsTemplates = licenseClient.checkOutModule("resgen",
								version);
						licenseFrame.setMessage("Research Genetics templates?");
						licenseFrame.setProgress(46);
						sigmaGenosysTemplates = licenseClient.checkOutModule("siggen",
								version);
						licenseFrame.setMessage("Sigma Genosys templates?");
						licenseFrame.setProgress(47);
					}
				}

				// The demo module is requested whatever tier was granted.
				demoMode = licenseClient.checkOutModule("IG_SCOP", version);

				// Add-on modules are only requested without premium. With premium, batchMode and
				// meteredBatchMode keep their prior values, so a first checkout gives
				// moduleFlags[2] = 3.
				if (!premiumMode) {
					meteredBatchMode = licenseClient.checkOutModule("batchdongle",
							version);
					licenseFrame.setMessage("ImaGene Dongle Batch Mode?");
					licenseFrame.setProgress(60);
					batchMode = licenseClient.checkOutModule("batch", version);
					licenseFrame.setMessage("ImaGene Batch Mode?");
					licenseFrame.setProgress(61);
					bioRadMode = licenseClient.checkOutModule("biorad", version);
					licenseFrame.setMessage("BRad Version?");
					licenseFrame.setProgress(62);
					pamGeneMode = licenseClient.checkOutModule("pamgene", version);
					licenseFrame.setMessage("PGene Version?");
					licenseFrame.setProgress(62);
					qualityFlagging = licenseClient.checkOutModule("flagging",
							version);
					licenseFrame.setMessage("Quality Flagging?");
					licenseFrame.setProgress(63);
					internalPlotsMode = licenseClient.checkOutModule("plots",
							version);
					licenseFrame.setMessage("Internal Plots?");
					licenseFrame.setProgress(64);
					normalizationMode = licenseClient.checkOutModule("normalization",
							version);
					licenseFrame.setMessage("Normalization?");
					licenseFrame.setProgress(65);
					gridCreationMode = licenseClient.checkOutModule("grid",
							version);
					licenseFrame.setMessage("Grid Creation?");
					licenseFrame.setProgress(66);
					geneSightLiteMode = licenseClient.checkOutModule("gsl", version);
					licenseFrame.setMessage("IG GeneSight-Lite?");
					licenseFrame.setProgress(67);
				}

				// Both modules are requested for every non-reviewer license.
				cghMode = licenseClient.checkOutModule("CGH", version);
				expressionMode = licenseClient.checkOutModule("Expression", version);
				// This mirrors the flag that checkoutLicense passed to the client before the
				// dialog started.
				geneDesignMode = licenseClient.isGenedirectorMode();


				// The four modules form a first-grant-wins chain: gsstat, gslite, gsdemostat, then
				// gsdemolite, each requested with licenseVersion rather than the parsed version.
				if (!geneDesignMode) {
					gsStatMode = licenseClient.checkOutModule("gsstat",
							licenseVersion);
					licenseFrame.setMessage("GeneSight Lite w/Stat Mode?");
					licenseFrame.setProgress(70);

					if (!gsStatMode) {
						gsLiteMode = licenseClient.checkOutModule("gslite",
								licenseVersion);
						licenseFrame.setMessage("GeneSight Lite Mode?");
						licenseFrame.setProgress(80);
					}

					if (!gsStatMode && !gsLiteMode) {
						gsDemoStatMode = licenseClient.checkOutModule("gsdemostat",
								licenseVersion);
						licenseFrame.setMessage("GeneSight Demo-Lite w/Stat Mode?");
						licenseFrame.setProgress(90);
					}

					if (!gsStatMode && !gsLiteMode && !gsDemoStatMode) {
						gsDemoLiteMode = licenseClient.checkOutModule("gsdemolite",
								licenseVersion);
						licenseFrame.setMessage("GeneSight Demo-Lite Mode?");
						licenseFrame.setProgress(95);
					}
				} else if (geneDesignMode) {
					System.err.println("we are running GD.");

					//check out Iga Design product
					igaDesignMode = licenseClient.checkOutModule("igadesign", version);
				}
			}

			// A demo grant implies both standard and premium. A demo-only license therefore ends
			// with all three true, so setModuleFlags fills slots 0, 1 and 2.
			standardMode = demoMode || standardMode;
			premiumMode = demoMode || premiumMode;

			// Flags are rebuilt even when no tier was granted, so they always match this
			// checkout's results.
			setModuleFlags();

			// Success needs at least one tier or igadesign. For example, a license granting only
			// "batch" fails here and leaves licenseValid unchanged.
			if (demoMode || liteMode ||
				standardMode || premiumMode || igaDesignMode) {
				addAllowedTemplates();
				checkOutSuccessful = true;
				licenseValid = true;
			}
		}
		// If the base checkout was denied, none of the mode flags were touched and false is
		// returned.
		return checkOutSuccessful;
	}

	/**
	 * The client is only checked in and dropped while it reports a non-negative product id;
	 * otherwise it is kept as is.
	 */
	public static void releaseLicense() {
		if (licenseClient != null) {
			if (licenseClient.getProductId() >= 0) {
				// licenseValid is cleared before check-in so isLicenseValid already reads false
				// while checkIn runs.
				licenseValid = false;
				licenseClient.checkIn();
				licenseClient = null;
			}
		}
	}

	/**
	 * The extra line s is non-empty only in headless mode. The lite layout omits the version and
	 * instead appends the allowed templates set.
	 */
	public static void showAboutDialog(JFrame theJFrame,
									   String sProductName,
									   String sEdition,
									   String sVersion,
									   String bv
									  ) {
		String s = "";
		String buildVersion = bv;
		ImageneGui ig = ImageneGui.getInstance();
		if (ig.isHeadlessMode()) {
			s = "CodeLink edition";
		}

		if (!liteMode) { //imagene
			JOptionPane.showMessageDialog(theJFrame,
										  "<html><H1>" + sProductName + " " +
										  sEdition + "." + sVersion + "</H1>" + s +
										  "<b>Build Version: " + buildVersion + "</b><br><br><i>Copyright " +
										  "Example Software Corp. 2000-2010" + "</i><br>" + "<br><b>" +
										  LicenseManager.getFloatInfo() + "<br>" +
										  LicenseManager.getUserInfo() + "<br>" +
										  LicenseManager.getHostInfo() + "</b><br><br>" +
										  LicenseManager.getLicenseDescription() + "</html>" +
										  "", "About " + sProductName, JOptionPane.INFORMATION_MESSAGE, null);
		} else //imagene lite
			JOptionPane.showMessageDialog(theJFrame,
										  "<html><H1>" + sProductName + " " +
										  sEdition + "<b>Build Version: " + buildVersion +
										  "</b>" + "</H1><i>Copyright " +
										  "Example Software Corp. 1997-2010</i><br>" + "<br><b>" +
										  LicenseManager.getFloatInfo() + "<br>" +
										  LicenseManager.getUserInfo() + "<br>" +
										  LicenseManager.getHostInfo() + "</b><br><br>" +
										  LicenseManager.getLicenseDescription() + "<br>" +
										  "Templates allowed:<br>" +
										  allowedTemplates.toString() + "</html>" +
										  "", "About " + sProductName, JOptionPane.INFORMATION_MESSAGE, null);
	}

	/**
	 * The first matching tier wins, in the order reviewer, demo, lite, standard, premium, and
	 * batch is preferred over metered batch. For example, demo with both batch modules gives "Demo
	 * version w/Batch Processing<br>". If no flag is set, the result is an empty string.
	 */
	public static String getLicenseDescription() {
		String description = new String("");

		if (ImageneApp.resultReviewerMode) {
			description = description + "Result Reviewer";
		} else if (demoMode) {
			if (batchMode) {
				description = description + "Demo version w/Batch Processing<br>";
			} else if (meteredBatchMode) {
				description = description +
							  "Demo version w/Metered Batch Processing<br>";
			} else {
				description = description + "Demo version<br>";
			}
		} else if (liteMode) {
			if (batchMode) {
				description = description + "Lite version w/Batch Processing<br>";
			} else if (meteredBatchMode) {
				description = description +
							  "Lite version w/Metered Batch Processing<br>";
			} else {
				description = description + "Lite version<br>";
			}
		} else if (standardMode) {
			if (batchMode) {
				description = description +
							  "Standard version w/Batch Processing<br>";
			} else if (meteredBatchMode) {
				description = description +
							  "Standard version w/Metered Batch Processing<br>";
			} else {
				description = description + "Standard version<br>";
			}
		} else if (premiumMode) {
			if (batchMode) {
				description = description +
							  "Premium version w/Batch Processing<br>";
			} else if (meteredBatchMode) {
				description = description +
							  "Premium version w/Metered Batch Processing<br>";
			} else {
				description = description + "Premium version<br>";
			}
		}

		return description;
	}

	/**
	 * Uses the same precedence as getLicenseDescription with shorter labels; for example, lite
	 * with metered batch only gives "Lite (w/Metered Batch)".
	 */
	public static String getVersionName() {
		String name = new String("");

		if (ImageneApp.resultReviewerMode) {
			name = name + "Result Reviewer";
		} else if (demoMode) {
			if (batchMode) {
				name = name + "Demo (w/Batch)";
			} else if (meteredBatchMode) {
				name = name + "Demo (w/Metered Batch)";
			} else {
				name = name + "Demo";
			}
		} else if (liteMode) {
			if (batchMode) {
				name = name + "Lite (w/Batch)";
			} else if (meteredBatchMode) {
				name = name + "Lite (w/Metered Batch)";
			} else {
				name = name + "Lite";
			}
		} else if (standardMode) {
			if (batchMode) {
				name = name + "Standard (w/Batch)";
			} else if (meteredBatchMode) {
				name = name + "Standard (w/Metered Batch)";
			} else {
				name = name + "Standard";
			}
		} else if (premiumMode) {
			if (batchMode) {
				name = name + "Premium (w/Batch)";
			} else if (meteredBatchMode) {
				name = name + "Premium (w/Metered Batch)";
			} else {
				name = name + "Premium";
			}
		}

		return name;
	}

	/**
	 * checkoutLicense and releaseLicense treat a non-negative value as a license being held.
	 */
	public static int getLicenseStatus() {
		return licenseClient.getProductId();
	}

	public static String getFloatInfo() {
		return licenseClient.getUserName();
	}

	public static String getUserInfo() {
		return licenseClient.getCompanyName();
	}

	public static String getHostInfo() {
		return licenseClient.getSerialNumber();
	}

	public static boolean isLicenseValid() {
		return licenseValid;
	}

	/**
	 * Callers receive the live array, which the next checkout overwrites.
	 */
	public static int[] getModuleFlags() {
		return moduleFlags;
	}

	/**
	 * True if any of the four chained GS-prefixed modules was granted, unlike isGeneSightLiteMode,
	 * which reports the separate "gsl" module.
	 */
	public static boolean isGeneSightLite() {
		return (gsLiteMode || gsStatMode
				|| gsDemoLiteMode || gsDemoStatMode);
	}

	public static Set getAllowedTemplates() {
		return allowedTemplates;
	}

	public static boolean isDemo() {
		return demoMode;
	}

	public static boolean isLite() {
		return liteMode;
	}

	public static boolean isStandard() {
		return standardMode;
	}

	public static boolean isPremium() {
		return premiumMode;
	}

	public static boolean isResultReviewer() {
		return resultReviewerMode;
	}

	public static boolean isBatch() {
		return batchMode;
	}

	public static boolean isMeteredBatch() {
		return meteredBatchMode;
	}

	public static boolean isBioRad() {
		return bioRadMode;
	}

	public static boolean isPamGene() {
		return pamGeneMode;
	}

	static boolean isExpression() {
		return expressionMode;
	}

	static boolean isCgh() {
		return cghMode;
	}

	public static boolean isQualityFlagging() {
		return qualityFlagging;
	}

	public static boolean isInternalPlots() {
		return internalPlotsMode;
	}

	public static boolean isNormalization() {
		return normalizationMode;
	}

	public static boolean isGeneSightLiteMode() {
		return geneSightLiteMode;
	}

	public static boolean isGeneDesign() {
		return geneDesignMode;
	}

	public static boolean isIgaDesign() {
		return igaDesignMode;
	}

	/**
	 * Without lite, all nine names are added; with lite, only the granted templates are added and
	 * "User Defined" is left out. For example, lite with only agilent and nen granted yields
	 * {"Agilent", "NEN"}.
	 */
	private static void addAllowedTemplates() {
		if (!liteMode) allowedTemplates.add("User Defined");
		if (!liteMode || agilentTemplates) allowedTemplates.add("Agilent");
		if (!liteMode || clonTechTemplates) {
			allowedTemplates.add("ClonTech 1.0");
			allowedTemplates.add("ClonTech 1.2");
		}
		if (!liteMode || corningTemplates) allowedTemplates.add("Corning");
		if (!liteMode || genomeSystemsTemplates) allowedTemplates.add("Genome Systems");
		if (!liteMode || nenTemplates) allowedTemplates.add("NEN");
		if (!liteMode || researchGeneticsTemplates) allowedTemplates.add("Research Genetics");
		if (!liteMode || sigmaGenosysTemplates) allowedTemplates.add("Sigma Genosys");
	}

	/**
	 * All five slots are zeroed first so flags from a previous checkout never persist.
	 */
	private static void setModuleFlags() {
		moduleFlags[0] = 0;
		moduleFlags[1] = 0;
		moduleFlags[2] = 0;
		moduleFlags[3] = 0;
		moduleFlags[4] = 0;

		//Normal flags
		if (demoMode || standardMode) {
			moduleFlags[0] = 16383;

			moduleFlags[1] = 63;
		}

		//Premium sets, including batch
		if (premiumMode && batchMode) {
			moduleFlags[2] = 7;
		} else if (premiumMode && meteredBatchMode) {
			moduleFlags[2] = 11;
		} else if (premiumMode) {
			moduleFlags[2] = 3;
		} else if (batchMode) {
			moduleFlags[2] = 4;
		} else if (meteredBatchMode) {
			moduleFlags[2] = 8;
		}

		//GeneSight flags
		if (gsStatMode) {
			moduleFlags[3] = 13719;

			moduleFlags[4] = 9;
		} else if (gsDemoStatMode) {
			moduleFlags[3] = 13719;

			moduleFlags[4] = 0;
		} else if (gsLiteMode) {
			moduleFlags[3] = 3095;

			moduleFlags[4] = 11;
		} else if (gsDemoLiteMode) {
			moduleFlags[3] = 3095;

			moduleFlags[4] = 0;
		}
	}


}
