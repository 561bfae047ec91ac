/*
 * Decides whether an online update check is due, asks an update server over HTTP for product data,
 * and, when the license is eligible and the server reports a higher version, offers to download,
 * back up and install a zip. The checkForUpdates overloads gate on isDue, which uses nextCheckDate
 * to add a day, week or month to the last check date, and then call checkAndUpdate or
 * checkAndUpdateIfAllowed. Those build the query with buildProductQueryUrl, fill a fresh
 * ProductInfoHandler through performQuery, and read its expdate, eligible, product, version,
 * location and features keys before handing off to downloadAndInstall. downloadAndInstall fetches
 * into tmp.zip, calls backupFiles to copy installed files that the zip will replace into a dated
 * directory, then unzips over the install directory. Shared state is limited to static flags and
 * the default query bases.
 */
package com.ixbenia.AUTOUPDATE;

import com.syrevan.util.Version;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The ProductUpdater class is used for checking whether a newer version of the software is available and for
 * performing the update if requested. The methods in this class query the update servers over the network
 * (HTTP) to determine whether a newer version is available and whether the license is eligible for it.
 * If so, a dialog is shown to the user with the option to start an update.
 */
public class ProductUpdater {
    /**
     * Gates the diagnostic log calls in this class; it starts false and no shown code sets it.
     */
    private static boolean debugEnabled = false;
    private static boolean checkEnabled = false;
    /**
     * Frequency codes for isDue and nextCheckDate: ALWAYS and NEVER decide isDue at once, the next
     * three each pick a calendar field, and any other int leaves the due date equal to the last
     * check, so the check is due once that moment has passed.
     */
    public static final int ALWAYS = 0;
    public static final int NEVER = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 4;
    /**
     * Default base for product queries; the caller's string is appended right after product=, and
     * the system property update.query.url replaces this base when set.
     */
    private static String productQueryUrl = "http://www.product-updates.example/product_updates/product_update.asp?type=1&product=";
    /**
     * Base used only by queryInternalSite, which appends its argument directly and, unlike the
     * product base, has no system-property override.
     */
    private static String internalQueryUrl = "http://www.vendor-site.example/internal/product_update.asp?type=2&serialNumber=";


    /**
     * Prints unconditionally; callers test debugEnabled themselves where the output is only
     * diagnostic.
     */
    private static void log(String message) {
        System.out.println(message);
    }


    /**
     * Expects four arguments in the order product name, version, serial number, download
     * directory; fewer throw ArrayIndexOutOfBoundsException. showMessages is true so the no-update
     * outcomes also show a dialog.
     */
    public static void main(String[] args) {
        ProductUpdater.checkAndUpdate(args[0], args[1], args[2], args[3], true);

        // Exits explicitly because showing Swing dialogs starts the AWT event thread, which can
        // keep the JVM running after main returns.
        System.exit(0);
    }

    // --------------------------------------------------------------------

    public static String formatLongDate(GregorianCalendar date) {
        // A new SimpleDateFormat per call, since instances of that class are not safe to share
        // between threads.
        SimpleDateFormat formatterLong = new SimpleDateFormat("EEE, MMM d, yyyy");
        if (date == null)
            return "<never>";
        else
            return formatterLong.format(date.getTime());
    }

    public static String formatDate(GregorianCalendar date) {
        // Same MM/dd/yy pattern that parseDate reads, so a string produced here can be parsed back
        // by parseDate.
        SimpleDateFormat formatterLong = new SimpleDateFormat("MM/dd/yy");
        if (date == null)
            return "<never>";
        else
            return formatterLong.format(date.getTime());
    }

    /**
     * Returns null for null, empty or unparseable input, because the ParsePosition form of parse
     * returns null instead of throwing; text after a parsed prefix is ignored, the formatter is
     * lenient so out-of-range fields roll over, and a two-digit year is placed within a window
     * around the current date.
     */
    public static GregorianCalendar parseDate(String shortDateString) {
        if (shortDateString == null || shortDateString.equals("")) {
            return null;
        } else {
            // Starts as the current time, but setTime below replaces it completely.
            GregorianCalendar result = new GregorianCalendar();
            SimpleDateFormat formatterShort = new SimpleDateFormat("MM/dd/yy");
            Date temp = formatterShort.parse(shortDateString, new ParsePosition(0));
            if (temp == null)
                return null;
            else
                result.setTime(temp);
            return result;
        }
    }


    /**
     * Works on a clone so the caller's lastCheck is not changed by add; the frequency codes are
     * distinct, so at most one of the three branches applies.
     */
    private static GregorianCalendar nextCheckDate(GregorianCalendar lastCheck, int frequency) {
        GregorianCalendar nextDueDate = (GregorianCalendar) lastCheck.clone();
        String freqString = "NONE";
        if (frequency == DAILY) {
            // Adding one day keeps the time of day, so a daily check falls due exactly 24 calendar
            // hours after the previous one.
            nextDueDate.add(Calendar.DATE, 1);
            freqString = "DAILY";
        }
        if (frequency == WEEKLY) {
            // Calendar.add on a week field moves the date forward seven days.
            nextDueDate.add(Calendar.WEEK_OF_MONTH, 1);
            freqString = "WEEKLY";
        }
        if (frequency == MONTHLY) {
            // add clamps the day when the next month is shorter, so the 31st becomes that month's
            // last day.
            nextDueDate.add(Calendar.MONTH, 1);
            freqString = "MONTHLY";
        }
        if (debugEnabled) log("incrementCalendar: (" + freqString + ") " + formatLongDate(lastCheck) + " becomes " + formatLongDate(nextDueDate));
        return nextDueDate;
    }


    public static boolean checkForUpdates(GregorianCalendar lastCheck, int frequency, String productName, String version, String serialNumber, String downloadDir) {
        // Passes a null Frame, so JOptionPane centers its dialogs on the screen.
        return checkForUpdates(lastCheck, frequency, productName, version, serialNumber, downloadDir, (Frame) null);
    }

    public static boolean checkForUpdates(GregorianCalendar lastCheck, int frequency, String productName, String version, String serialNumber, String downloadDir, boolean allowed) {
        return checkForUpdates(lastCheck, frequency, productName, version, serialNumber, downloadDir, (Frame) null, allowed);
    }

    /**
     * Checks whether a check for updates is due for the given last check date and frequency,
     * and performs it if so.  Returns true if it was performed, false otherwise.
     */
    public static boolean checkForUpdates(GregorianCalendar lastCheck, int frequency, String productName, String version, String serialNumber, String downloadDir, Frame frame) {
        // Runs quietly (showMessages false); the true return means a check was made, not that
        // anything was installed.
        if (isDue(lastCheck, frequency)) {
            checkAndUpdate(productName, version, serialNumber, downloadDir, false, frame);
            return true;
        }
        return false;
    }

    public static boolean checkForUpdates(GregorianCalendar lastCheck, int frequency, String productName, String version, String serialNumber, String downloadDir, Frame frame, boolean allowed) {
        if (isDue(lastCheck, frequency)) {
            // Same gating as above, but the allowed flag is passed on and can suppress the whole
            // product branch.
            checkAndUpdateIfAllowed(productName, version, serialNumber, downloadDir, false, frame, allowed);
            return true;
        }
        return false;
    }


    public static boolean isDue(GregorianCalendar lastCheck, int frequency) {
        // ALWAYS and NEVER are tested before the null check, so NEVER wins even when no check has
        // ever been made.
        if (frequency == ALWAYS)
            return true;
        if (frequency == NEVER)
            return false;
        // With a periodic frequency, no previous check counts as due.
        if (lastCheck == null)
            return true;
        else {
            GregorianCalendar dueDate = nextCheckDate(lastCheck, frequency);
            // compare with today's time
            Calendar today = new GregorianCalendar();
            // Due when the computed date is not after now, so reaching the due instant exactly
            // counts as due.
            return dueDate.after(today) == false;
        }
    }


    // --------------------------------------------------------------------

    private static void queryProductSite(String getString, DefaultHandler handler) {
        // Sends only the caller's string, without serial, version or build; the property is read
        // again on each call.
        final String targetUrl = System.getProperty("update.query.url", productQueryUrl) + getString;
        performQuery(targetUrl, handler);
    }

    private static void queryInternalSite(String getString, DefaultHandler handler) {
        final String targetUrl = internalQueryUrl + getString;
        performQuery(targetUrl, handler);
    }

    private static String buildProductQueryUrl(String getString, String serialNumber, String versionNumber) {
        // Build number comes from the package's manifest Implementation-Version, which is null
        // when classes are run without a manifest.
        String buildNumber = ProductUpdater.class.getPackage().getImplementationVersion();
        if (buildNumber == null) {
            // Fallback build value sent when no manifest version is present.
            buildNumber = "999999";
        }

        // Values are concatenated as given, so callers must pass them already in URL-safe form.
        final String targetUrl = System.getProperty("update.query.url", productQueryUrl) + getString + "&serialNumber=" + serialNumber + "&version=" + versionNumber + "&build=" + buildNumber;
        return targetUrl;
    }

    private static void queryProduct(String getString, String serialNumber, String versionNumber, DefaultHandler handler) {
        final String targetUrl = buildProductQueryUrl(getString, serialNumber, versionNumber);
        performQuery(targetUrl, handler);
    }

    /**
     * Results arrive only through the handler passed in, since this returns nothing.
     */
    public static void performQuery(String targetUrl, DefaultHandler handler) {
        try {
            if (debugEnabled) log("ZipUpdate.performQuery:  issuing " + targetUrl);
            // Any failure from here on is caught below and only its message logged, so the handler
            // stays empty and callers read null for every key, which sends them down their
            // product-mismatch path.
            final URL url = new URL(targetUrl);
            final URLConnection conn = url.openConnection();
            final InputStream urlStream = conn.getInputStream();

            new com.ixbenia.xml.SaxDocumentParser().parse(urlStream, handler);

        } catch (Exception e) {
            log("printed at ZipUpdate.performQuery: " + e.getMessage());
        }
    }

    // --------------------------------------------------------------------

    public static boolean checkLicenseStatus(String productName, String serialNumber, String version, Frame frame, UpdateListener listener) {
        // checks for an available on-line update, returns true if the license is eligible and a newer version is available.
        ProductInfoHandler webData = new ProductInfoHandler();
        // Listener setters are protected, and this class may call them because it shares the
        // listener's package.
        queryProduct(productName, serialNumber, version, (DefaultHandler) webData);
        if (debugEnabled) log("" + webData);

        GregorianCalendar expirationDate = null;
        final String expirationString = (String) webData.get("expdate");
        // Only a nonempty string is parsed; a value parseDate rejects also leaves the date null.
        if (expirationString != null && !expirationString.equals("")) {
            expirationDate = parseDate(expirationString);
        }

        final String eligibility = (String) webData.get("eligible");
        boolean eligible = false;
        // Eligible only when the value equals true ignoring case; a missing or other value counts
        // as ineligible.
        if (eligibility != null && eligibility.equalsIgnoreCase("True")) {
            eligible = true;
        }

        String webpage = (String) webData.get("webpage");
        if (webpage != null && !webpage.equals("")) {
            // Called only with a nonempty string; a malformed URL is printed by the listener and
            // leaves its previous webpage in place.
            listener.setWebpage(webpage);
        }

        // equals against a missing key is false, so an empty or failed response ends at the final
        // return false; a null productName would throw here.
        if (productName.equals((String) webData.get("product"))) {
            String productVersion = (String) webData.get("version");
            String location = (String) webData.get("location");

            listener.setVersion(productVersion);
            listener.setLocation(location);

            if (!eligible) {
                // With a past expiry the user is told it lapsed; with no date or a future date the
                // status is treated as unknown and the full query URL is logged.
                if (expirationDate != null && expirationDate.before(new GregorianCalendar())) {
                    JOptionPane.showMessageDialog(frame, "License maintenance expired on " + formatLongDate(expirationDate) + ".  Please contact Acme Genomics.");
                } else {
                    JOptionPane.showMessageDialog(frame, "Cannot retrieve update eligibility status. Please contact Acme Genomics.");
                    log("Cannot retreive eligibility status: " + buildProductQueryUrl(productName, serialNumber, version));
                }

                return false;
            } else {

                Version newVersion = Version.parse(productVersion);
                Version currentVersion = Version.parse(version);

                // True only when the Version objects are not the same and the server's is newer.
                return !newVersion.isSameAs(currentVersion)
                        && newVersion.isNewerThan(currentVersion);
            }
        }
        return false;
    }

    public static boolean checkAndUpdate(String productName, String version, String serialNumber, String downloadDir, boolean showMessages) {
        // Same null-Frame delegation as the shorter checkForUpdates overload.
        return checkAndUpdate(productName, version, serialNumber, downloadDir, showMessages, (Frame) null);
    }

    public static boolean checkAndUpdate(String productName, String version, String serialNumber, String downloadDir, boolean showMessages, Frame frame) {
        // checks for an available on-line update, returns true if it is done
        ProductInfoHandler webData = new ProductInfoHandler();
        queryProduct(productName, serialNumber, version, (DefaultHandler) webData);

        if (debugEnabled) log("" + webData);
        GregorianCalendar expirationDate = null;
        boolean eligible = false;
        final String expirationString = (String) webData.get("expdate");
        if (expirationString != null && !expirationString.equals("")) {
            expirationDate = parseDate(expirationString);
        }
        final String eligibility = (String) webData.get("eligible");
        if (eligibility != null && eligibility.equalsIgnoreCase("True")) {
            eligible = true;
        }
        // Everything below, including license dialogs, runs only when the server names the same
        // product.
        if (productName.equals((String) webData.get("product"))) {
            String productVersion = (String) webData.get("version");
            String location = (String) webData.get("location");
            // An ineligible license returns before any version check, so neither an update offer
            // nor the expiry-soon warning appears.
            if (!eligible) {
                if (expirationDate != null && expirationDate.before(new GregorianCalendar())) {
                    JOptionPane.showMessageDialog(frame, "License maintenance expired on " + formatLongDate(expirationDate) + ".  Please contact Acme Genomics.");
                } else {
                    JOptionPane.showMessageDialog(frame, "Cannot retrieve update eligibility status.  Please contact Acme Genomics.");
                    log("Cannot retreive eligibility status: " + buildProductQueryUrl(productName, serialNumber, version));
                }

                return false;
            }

            boolean result = false;
            // An update is offered only when both versions and a location exist and the server's
            // number is higher under parseVersion; for example server 3.2 against installed 3.15
            // gives 3.2 > 3.15.
            if (productVersion != null && version != null && (parseVersion(productVersion) > parseVersion(version)) && location != null) {
                // we have a worthy update
                final String question = "Version " + productVersion + " of " + productName + " is available.\n" + webData.get("features") + "\nProceed with on-line update?";

                // showConfirmDialog returns 0 for Yes; No or closing the dialog skips the
                // download.
                if (JOptionPane.showConfirmDialog(frame, question, "Update?", JOptionPane.YES_NO_OPTION) == 0) {
                    // we need a directory to download into
                    if (downloadDir == null) {
                        // ask the best we can
                        JFileChooser chooser = new JFileChooser("");
                        chooser.showDialog(null, "Select Directory");
                        File selected = chooser.getSelectedFile();
                        // A pick with no parent (a filesystem root) is rejected and the dialog
                        // shown again; the loop ends when getSelectedFile returns null.
                        while (selected != null && selected.getParentFile() == null) {
                            if (debugEnabled) log("selected=" + selected.getPath());
                            chooser.showDialog(null, "Select DIRECTORY");
                            selected = chooser.getSelectedFile();
                        }
                        if (selected != null) {
                            downloadDir = selected.getParent();
                        }
                    }

                    // With no directory chosen nothing is downloaded and result stays false.
                    if (downloadDir != null) {
                        result = downloadAndInstall(location, downloadDir, frame);
                    }
                }

            } else {
                // A missing location is reported first, even when the version is not newer.
                if (location == null) {
                    if (showMessages) {
                        JOptionPane.showMessageDialog(frame, "Unable to obtain download location.  Please contact Acme Genomics.");
                    }
                } else {
                    if (showMessages) {
                        JOptionPane.showMessageDialog(frame, "No newer version of " + productName + " available on-line.");
                    }
                }
            }
            // Shown when eligible and expiry falls before one month from now, regardless of
            // showMessages and of whether an update was installed; a date already past also
            // qualifies.
            if (eligible) {
                // check to see if they are within a month of ineligibility
                GregorianCalendar comparisonDate = new GregorianCalendar();
                comparisonDate.add(Calendar.MONTH, 1);
                if (expirationDate != null && expirationDate.before(comparisonDate)) {
                    final String warning = "License maintenance expires " + formatLongDate(expirationDate) + ".  To extend, please contact Acme Genomics.";
                    JOptionPane.showMessageDialog(frame, warning);
                }
            }
            // True only when downloadAndInstall completed all three stages.
            return result;
        }
        if (debugEnabled) {
            log("updateProducts: product name=<" + productName + "> but web query returned <" + (String) webData.get("product") + ">");
        }

        // Reached when the product does not match, including an empty response.
        if (showMessages) {
            JOptionPane.showMessageDialog(frame, "No new version of " + productName + " available on-line.");
        }

        return false;
    }

    /**
     * Identical to checkAndUpdate except that allowed false skips the whole product branch: no
     * license dialogs or expiry warning, only the no-new-version message when showMessages is
     * true.
     */
    public static boolean checkAndUpdateIfAllowed(String productName, String version, String serialNumber, String downloadDir, boolean showMessages, Frame frame, boolean allowed) {
        // checks for an available on-line update, returns true if it is done
        ProductInfoHandler webData = new ProductInfoHandler();
        queryProduct(productName, serialNumber, version, (DefaultHandler) webData);

        if (debugEnabled) log("" + webData);
        GregorianCalendar expirationDate = null;
        boolean eligible = false;
        final String expirationString = (String) webData.get("expdate");
        if (expirationString != null && !expirationString.equals("")) {
            expirationDate = parseDate(expirationString);
        }
        final String eligibility = (String) webData.get("eligible");
        if (eligibility != null && eligibility.equalsIgnoreCase("True")) {
            eligible = true;
        }
        // allowed is tested with the product match, so a disallowed check falls through to the
        // final message.
        if (productName.equals((String) webData.get("product")) && allowed) {
            String productVersion = (String) webData.get("version");
            String location = (String) webData.get("location");
            if (!eligible) {
                if (expirationDate != null && expirationDate.before(new GregorianCalendar())) {
                    JOptionPane.showMessageDialog(frame, "License maintenance expired on " + formatLongDate(expirationDate) + ".  Please contact Acme Genomics.");
                } else {
                    JOptionPane.showMessageDialog(frame, "Cannot retrieve update eligibility status.  Please contact Acme Genomics.");
                    log("Cannot retreive eligibility status: " + buildProductQueryUrl(productName, serialNumber, version));
                }

                return false;
            }

            boolean result = false;
            // Same version test as in checkAndUpdate, with parseVersion on both strings.
            if (productVersion != null && version != null && (parseVersion(productVersion) > parseVersion(version)) && location != null) {
                // we have a worthy update
                final String question = "Version " + productVersion + " of " + productName + " is available.\n" + webData.get("features") + "\nProceed with on-line update?";

                if (JOptionPane.showConfirmDialog(frame, question, "Update?", JOptionPane.YES_NO_OPTION) == 0) {
                    // we need a directory to download into
                    if (downloadDir == null) {
                        // ask the best we can
                        JFileChooser chooser = new JFileChooser("");
                        chooser.showDialog(null, "Select Directory");
                        File selected = chooser.getSelectedFile();
                        while (selected != null && selected.getParentFile() == null) {
                            if (debugEnabled) log("selected=" + selected.getPath());
                            chooser.showDialog(null, "Select DIRECTORY");
                            selected = chooser.getSelectedFile();
                        }
                        if (selected != null) {
                            downloadDir = selected.getParent();
                        }
                    }

                    if (downloadDir != null) {
                        result = downloadAndInstall(location, downloadDir, frame);
                    }
                }

            } else {
                if (location == null) {
                    if (showMessages) {
                        JOptionPane.showMessageDialog(frame, "Unable to obtain download location.  Please contact Acme Genomics.");
                    }
                } else {
                    if (showMessages) {
                        JOptionPane.showMessageDialog(frame, "No newer version of " + productName + " available on-line.");
                    }
                }
            }
            // Expiry-soon warning, as in checkAndUpdate; it is only reached when allowed is true.
            if (eligible) {
                // check to see if they are within a month of ineligibility
                GregorianCalendar comparisonDate = new GregorianCalendar();
                comparisonDate.add(Calendar.MONTH, 1);
                if (expirationDate != null && expirationDate.before(comparisonDate)) {
                    final String warning = "License maintenance expires " + formatLongDate(expirationDate) + ".  To extend, please contact Acme Genomics.";
                    JOptionPane.showMessageDialog(frame, warning);
                }
            }
            return result;
        }
        if (debugEnabled) {
            log("updateProducts: product name=<" + productName + "> but web query returned <" + (String) webData.get("product") + ">");
        }

        if (showMessages) {
            JOptionPane.showMessageDialog(frame, "No new version of " + productName + " available on-line.");
        }

        return false;
    }

    /**
     * Stages run in the order download, back up, unzip, so backups are taken only after a complete
     * download and files are overwritten only after the backup step returns; each stage shows its
     * own failure dialog and returns false.
     */
    private static boolean downloadAndInstall(String urlPath, String destinationPath, Frame parentFrame) {
        boolean result = false;

        final String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        // Backup folder is back followed by the current yyyy.MM.dd date, inside the install
        // directory.
        String backupDir = destinationPath + File.separator + "back" + date;
        String safe = backupDir;
        File where = new File(backupDir);
        int count = 2;
        // On a name clash _2, _3 and so on are tried; after _99 the loop stops and uses that name
        // even if it exists.
        while (where.exists() && count < 100) {
            backupDir = safe + "_" + count;
            where = new File(backupDir);
            count++;
        }

        File f = null;
        try {
            // tmp.zip is relative to the working directory, not the install directory;
            // createNewFile's result is ignored, so an existing file of that name is reused.
            f = new File("tmp.zip");

            f.createNewFile();
            // Removes the zip when the JVM exits, not when this method returns.
            f.deleteOnExit();

            boolean canceled = com.ixbenia.download.FileTransfer.downloadFile(urlPath, f.getPath(), parentFrame, "Downloading from Acme Genomics");
            System.out.println("canceled: " + canceled);
            // A true return from downloadFile is treated as cancellation.
            if (canceled) {
                JOptionPane.showMessageDialog(parentFrame, "Download did not go to completion.");
                return false;
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parentFrame, "Download did not go to completion.");
            e.printStackTrace();
            return false;
        }

        // try to back up old files
        try {
            // A true return is turned into an IOException so cancellation and I/O errors share one
            // catch and one message.
            if (backupFiles(f.getPath(), destinationPath, backupDir, parentFrame))
                throw new IOException("User Canceled Backup");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parentFrame, "File backup did not go to completion.");
            e.printStackTrace();
            return false;
        }

        // try to get new files
        try {
            // Same conversion of a true return into an IOException as for the backup stage.
            if (com.ixbenia.download.FileTransfer.unzipFile(f.getPath(), destinationPath, parentFrame))
                throw new IOException("User Canceled Unzip");
            String message = "Update completed.";
            File back = new File(backupDir);
            // The backup folder exists only if backupFiles created it, which happens when at least
            // one installed file is about to be replaced.
            if (back.exists()) {
                message += "  Old files backed up to " + backupDir;
            }
            JOptionPane.showMessageDialog(parentFrame, message + "\nTo activate new software, exit and restart program.", "Update Complete", JOptionPane.INFORMATION_MESSAGE);
            result = true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parentFrame, "File replacement did not go to completion.");
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Only non-directory entries whose path already exists under baseDir are copied, each to the
     * same relative path under destinationDir; the return value of copyFilesWithProgress is passed
     * back, and downloadAndInstall treats true as a cancel.
     */
    public static boolean backupFiles(String zipPath, String baseDir, String destinationDir, Frame parentFrame) throws IOException {
        // handle incoming zip
        ZipFile zipSource = new ZipFile(zipPath);
        // Total byte count of the files to copy, passed to the progress display.
        int targetSize = 0;

        ArrayList<File> includedFromZipSource = new ArrayList<>();
        ArrayList<String> destinationList = new ArrayList<>();

        // Index of the next file to add, so get(counter) below reads the file just added.
        int counter = 0;
        Enumeration<? extends ZipEntry> entries = zipSource.entries();
        while (entries != null && entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory())
                continue;

            String entryName = e.getName();
            if (debugEnabled) log(entryName);
            File installedFile = new File(baseDir + File.separator + entryName);
            // only files that are already installed need to be saved
            if (installedFile.exists()) {
                includedFromZipSource.add(installedFile);
                destinationList.add(destinationDir + File.separator + entryName);
                targetSize += ((File) includedFromZipSource.get(counter)).length();

                // The folder is made only once a file needs saving, so no empty backup folder
                // appears; mkdir creates just this one level.
                File backupDir = new File(destinationDir);
                if (!backupDir.exists()) {
                    backupDir.mkdir();
                }

                counter++;
            }
        }

        // Both lists grow together, so they have equal length and index i pairs a source file with
        // its backup path.
        String[] destinationListAsArray = new String[destinationList.size()];
        File[] sourceFiles = new File[includedFromZipSource.size()];
        for (int i = 0; i < sourceFiles.length; i++) {
            destinationListAsArray[i] = (String) destinationList.get(i);
            sourceFiles[i] = (File) includedFromZipSource.get(i);
        }

        return com.ixbenia.download.FileTransfer.copyFilesWithProgress(sourceFiles, destinationListAsArray, targetSize, parentFrame, "Backing up files");
    }

    // --------------------------------------------------------------------

    // This always wants to return a double
    public static double parseVersion(String stringVersion) {
        // Digits before the first dot form the whole part and later digits form the fraction, with
        // any further dots skipped; for example 1.2.3 gives whole 1, part 23, denominator 2, so
        // 1.23. An empty string gives 0.0 and null throws.
        double result;

        result = 0.0;
        int whole, part, denominator, stringState;
        whole = 0;
        part = 0;
        denominator = 0;
        // stringState moves from 0 to 1 at the first dot and never changes again.
        stringState = 0;		// 0 = up to .
        final int stringMax = stringVersion.length();
        char oneChar;
        for (int i = 0; i < stringMax; i++) {
            oneChar = stringVersion.charAt(i);
            switch (stringState) {
                case 0:		// keep building whole number until .
                    // Each non-dot character adds its offset from the character 0 as one decimal
                    // digit.
                    if (oneChar == '.')
                        stringState = 1;
                    else
                        whole = (whole * 10) + (oneChar - '0');		// this is valid within ascii, not for UNICODE
                    break;
                case 1:		// after . state - building float
                    // Dots after the first are skipped without ending the fraction, so their
                    // digits join it.
                    if (oneChar != '.') {
                        part = (part * 10) + (oneChar - '0');		// this is valid within ascii, not for UNICODE
                        // Counts fraction digits so the fraction can be scaled by a power of ten;
                        // for 2.05 it ends at 2.
                        denominator++;
                    }
                    break;
                default:	// bad state, bail
                    i = stringMax;
                    whole = 2;
                    part = 0;
                    denominator = 1;
                    break;
            }
        }
        // assemble
        result += (double) whole;
        // build fraction
        result += ((double) part) / Math.pow(10.0, (double) denominator);

        // For 2.5: whole 2 plus 5 / 10^1, giving 2.5.
        return result;
    }

}
