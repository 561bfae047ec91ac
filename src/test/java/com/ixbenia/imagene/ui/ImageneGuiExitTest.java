package com.ixbenia.imagene.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.imagene.action.ImageneActions;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import harness.ChildProcess;

/** Exit from the main window ends the process, and the shutdown saves the defaults file. Run under xvfb-run -a. */
class ImageneGuiExitTest {

	@TempDir
	Path dir;

	@Test
	void exitConfirmedEndsTheProgramAndSavesTheDefaultsFile() throws Exception {
		// The window runs in a child JVM, so its exit ends only that process. user.home moves the
		// settings folder into dir.
		ChildProcess run = ChildProcess.run(dir.toFile(), "-Duser.home=" + dir, Window.class.getName(),
				"--", "message", "exit:3");
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("dialog=Are you sure you want to exit?"), run.output);
		String defaults = Files.readString(dir.resolve(".imagene/ImaGeneDefaults.xml"));
		assertTrue(defaults.contains("<UIsettings>") && defaults.contains("WINDOW_LOCATION"), defaults);
	}

	/**
	 * Opens the window behind the licence gate, with the state a granted standard licence leaves,
	 * and chooses Exit.
	 */
	public static class Window {
		public static void main(String[] args) throws Exception {
			MainWindow.grant("standardMode");
			// null keeps the defaults file in the user's settings folder, which user.home has
			// moved into the test folder.
			MainWindow.open("none", null);
			SwingUtilities.invokeLater(() -> ImageneGui.getInstance().getTerms().getAction(ImageneActions.exitAction)
					.actionPerformed(new ActionEvent(ImageneGui.getInstance(), 0, "exit")));
		}
	}
}
