/*
 * Drives the update dialog on the Swing event thread against a local update server whose only
 * maintained serial is SN-1. Picking Weekly must change the frequency, and Check for Updates Now
 * must install a newer release into the install folder. DialogAnswerer clicks each dialog that
 * appears and records its message, and the test polls those messages.
 */
package com.ixbenia.AUTOUPDATE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import harness.SwingDriver;
import updateserver.UpdateServer;

/** The update dialog against the stand-in update server (needs a display: xvfb-run). */
class UpdateUITest {

	@TempDir
	Path dir;
	HttpServer server;

	@BeforeEach
	void startServer() throws Exception {
		server = UpdateServer.start(0, Files.createDirectories(dir.resolve("releases")).toFile(), Map.of("SN-1", "12/31/40"));
		System.setProperty("update.query.url", "http://localhost:" + server.getAddress().getPort() + "/product_update.asp?type=1&product=");
		DialogAnswerer.start();
		DialogAnswerer.messages.clear();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
		System.clearProperty("update.query.url");
	}

	static AbstractButton button(Container root, String text) {
		// Returns the first button anywhere under root whose text matches exactly.
		return SwingDriver.find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	@Test
	void frequencyChoiceIsKeptAndCheckNowInstallsNewerRelease() throws Exception {
		ProductUpdaterTest.release(dir.resolve("releases"), "r92", "9.2", "readme.txt", "9.2");
		Path install = Files.createDirectories(dir.resolve("install"));
		// A one-slot array lets the lambda on the event thread hand the new dialog back.
		UpdateUI[] ui = new UpdateUI[1];
		SwingUtilities.invokeAndWait(() -> ui[0] = new UpdateUI(new GregorianCalendar(2024, 2, 5), ProductUpdater.DAILY,
				"DemoApp", "9.1", "SN-1", install.toString()));

		SwingUtilities.invokeAndWait(() -> button(ui[0], "Weekly").doClick());
		assertEquals(ProductUpdater.WEEKLY, ui[0].getFrequency());

		// invokeLater, not invokeAndWait, so the test thread is not held while the check runs and
		// its dialogs are open, and can poll the messages instead.
		SwingUtilities.invokeLater(() -> button(ui[0], "Check for Updates Now").doClick());
		// Polls every 100 ms for up to 300 rounds, about 30 seconds, until the completion message
		// has been recorded.
		for (int i = 0; i < 300 && DialogAnswerer.messages.stream().noneMatch(m -> m.startsWith("Update completed.")); i++)
			Thread.sleep(100);
		// The offer of version 9.2 must come first and the completion message second.
		assertTrue(DialogAnswerer.messages.get(0).startsWith("Version 9.2 of DemoApp is available."), DialogAnswerer.messages.toString());
		assertTrue(DialogAnswerer.messages.get(1).startsWith("Update completed."), DialogAnswerer.messages.toString());
		assertEquals("9.2", Files.readString(install.resolve("readme.txt")));
		SwingUtilities.invokeAndWait(ui[0]::dispose);
	}
}
