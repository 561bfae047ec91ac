/*
 * Tests the product update check against a local update server that serves release folders from a
 * temp folder and reports maintenance status from a serial-to-end-day map. Each test starts a
 * fresh server on a free port, points the update.query.url property at it and clears the recorded
 * dialog messages. DialogAnswerer answers every dialog, so its message list shows what a user
 * would have seen. One test runs the updater's main in a child JVM and checks the installed and
 * backed-up files; the others call checkAndUpdate in this JVM.
 */
package com.ixbenia.AUTOUPDATE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

/** The command-line update check against the stand-in update server (needs a display: xvfb-run). */
class ProductUpdaterTest {

	@TempDir
	Path dir;
	HttpServer server;
	String queryUrl;
	Path install;
	/** The serials this test grants paid maintenance, with the day it ends. */
	Map<String, String> maintenance = new HashMap<>();

	@BeforeEach
	void startServer() throws Exception {
		Files.createDirectories(dir.resolve("releases"));
		install = Files.createDirectories(dir.resolve("install"));
		// Port 0 lets the system pick a free port, which is then read back through getAddress.
		server = UpdateServer.start(0, dir.resolve("releases").toFile(), maintenance);
		queryUrl = "http://localhost:" + server.getAddress().getPort() + "/product_updates/product_update.asp?type=1&product=";
		// Calls made in this JVM read the server address from this property; the child JVM gets
		// the same value as a -D option.
		System.setProperty("update.query.url", queryUrl);
		// start does nothing if the answering thread is already running, so only the message list
		// has to be reset for each test.
		DialogAnswerer.start();
		DialogAnswerer.messages.clear();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		// Cleared so that a later test never reaches this stopped server.
		System.clearProperty("update.query.url");
	}

	/** A release folder with its properties and a zip of the given name/text pairs. */
	static void release(Path releases, String name, String version, String... files) throws Exception {
		Path folder = Files.createDirectories(releases.resolve(name));
		Files.writeString(folder.resolve("release.properties"), "product=DemoApp\nversion=" + version
				+ "\nfeatures=<b>Faster</b> gridding\nzip=app.zip\n");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("app.zip").toFile()))) {
			// files holds name/text pairs, so the loop steps by two and writes each text as UTF-8
			// into the entry named just before it.
			for (int i = 0; i < files.length; i += 2) {
				zip.putNextEntry(new ZipEntry(files[i]));
				zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void mainDownloadsNewestReleaseBacksUpReplacedFilesAndUnzipsIntoDir() throws Exception {
		// An end day far ahead grants SN-1 maintenance for this update.
		maintenance.put("SN-1", "12/31/40");
		release(dir.resolve("releases"), "r91", "9.1", "readme.txt", "9.1");
		// The test expects 9.10 to be picked over 9.1, since the dotted parts compare as numbers:
		// 10 against 1.
		release(dir.resolve("releases"), "r910", "9.10", "readme.txt", "9.10", "lib/core.jar", "jar");
		Files.writeString(install.resolve("readme.txt"), "9.0");

		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dupdate.query.url=" + queryUrl));
		// Any XML parser factories chosen for this JVM are passed on, so the child JVM uses the
		// same implementations.
		for (String p : new String[] {"javax.xml.parsers.SAXParserFactory", "javax.xml.parsers.DocumentBuilderFactory"})
			if (System.getProperty(p) != null) command.add("-D" + p + "=" + System.getProperty(p));
		// DialogAnswerer is the main class so the child's dialogs get answered; the remaining
		// arguments are the product, the installed version, the serial and the install folder.
		command.addAll(List.of(DialogAnswerer.class.getName(), "DemoApp", "9.0", "SN-1", install.toString()));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading the whole output until the stream closes stops the child from blocking on a full
		// pipe; the wait afterwards only confirms that it ended within a minute.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));

		assertEquals(0, process.exitValue(), output);
		assertTrue(output.contains("dialog: Version 9.10 of DemoApp is available."), output);
		assertTrue(output.contains("Update completed."), output);
		assertEquals("9.10", Files.readString(install.resolve("readme.txt")));
		assertEquals("jar", Files.readString(install.resolve("lib/core.jar")));
		// Replaced files are expected in a folder named "back" followed by today's date in
		// yyyy.MM.dd form.
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		assertEquals("9.0", Files.readString(install.resolve("back" + today + "/readme.txt")));
	}

	@Test
	void sameVersionOnServerIsNoUpdate() throws Exception {
		maintenance.put("SN-1", "12/31/40");
		release(dir.resolve("releases"), "r92", "9.2", "readme.txt", "9.2");

		// false means nothing was installed, and the only dialog says there is no newer version.
		assertFalse(ProductUpdater.checkAndUpdate("DemoApp", "9.2", "SN-1", install.toString(), true));
		assertEquals(List.of("No newer version of DemoApp available on-line."), DialogAnswerer.messages);
		assertFalse(Files.exists(install.resolve("readme.txt")));
	}

	@Test
	void serialWithoutPaidMaintenanceIsRefusedAndNothingInstalled() throws Exception {
		// A past end day means SN-1's maintenance has run out.
		maintenance.put("SN-1", "01/15/20");
		release(dir.resolve("releases"), "r92", "9.2", "readme.txt", "9.2");

		assertFalse(ProductUpdater.checkAndUpdate("DemoApp", "9.1", "SN-1", install.toString(), true));
		// SN-2 has no entry in the map, which produces the eligibility-status message instead of
		// the expiry one.
		assertFalse(ProductUpdater.checkAndUpdate("DemoApp", "9.1", "SN-2", install.toString(), true));
		assertEquals(List.of("License maintenance expired on Wed, Jan 15, 2020.  Please contact Acme Genomics.",
				"Cannot retrieve update eligibility status.  Please contact Acme Genomics."), DialogAnswerer.messages);
		assertFalse(Files.exists(install.resolve("readme.txt")));
		assertFalse(Files.exists(dir.resolve("tmp.zip")));
	}

	@Test
	void serverThatDoesNotAnswerMeansNoNewVersion() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket yields a port that is most likely unused, so
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("update.query.url", "http://localhost:" + closedPort + "/product_update.asp?type=1&product=");

		assertFalse(ProductUpdater.checkAndUpdate("DemoApp", "9.1", "SN-1", install.toString(), true));
		// The wording differs from the same-version case ("new" against "newer"), which is how an
		// unreachable server is told apart.
		assertEquals(List.of("No new version of DemoApp available on-line."), DialogAnswerer.messages);
	}
}
