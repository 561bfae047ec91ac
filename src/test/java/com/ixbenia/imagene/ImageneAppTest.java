/*
 * Runs the application's main class in a child process whose user.home is a temporary folder, and
 * checks that the start ends with exit code 255 and a failed-checkout dialog. It also checks that
 * the licence file is copied to a backup under .imagene, and that a second start with a changed
 * licence rewrites that backup. A separate test reads the same licence text directly through
 * LicenseClient and checks the user, company and serial fields it yields.
 */
package com.ixbenia.imagene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import harness.ChildProcess;
import org.junit.jupiter.api.io.TempDir;

import com.ixbenia.license.LicenseClient;

/** The start and its licence gate, which the licence-server stand-in always refuses. */
class ImageneAppTest {

	@TempDir
	Path dir;

	/** A licence file as LicenseWizard's node-locked tab writes it. */
	private Path writeLicence() throws Exception {
		// The file goes into the temporary folder that is also handed to the child process and set
		// as its user.home.
		return Files.writeString(dir.resolve("local.lic"), "# SERVER <server name> <port>\nSERVER THIS_HOST ANY\n\n"
				+ "# VENDOR <vendor name>\nVENDOR biod\n\nUSE_SERVER\n\n# NAME <user-name>\nNAME Ann Lee\n\n"
				+ "# COMPANY <company-name>\nCOMPANY Array Lab\n\n# SERIAL <serial-number>\nSERIAL SN-4711\n");
	}

	@Test
	void startIsRefusedAtTheLicenceGateAndExitsWith255() throws Exception {
		Path licence = writeLicence();
		// Arguments after "--" go to the main class; the expected exit code is 255, not the 3
		// asked for here, so the run ends at the licence gate.
		ChildProcess start = ChildProcess.run(dir.toFile(), "-Duser.home=" + dir, "com.ixbenia.imagene.ImageneApp",
				"--", "message", "exit:3");
		assertEquals(255, start.exitCode, start.output);
		assertTrue(start.output.contains("dialog=Checkout Failed:"), start.output);
		// The backup lives under .imagene in the home directory set above, and its text must equal
		// the licence file's.
		Path backup = dir.resolve(".imagene/local.lic.bak");
		assertEquals(Files.readString(licence), Files.readString(backup));

		// Changing only the serial gives a licence whose text differs, so the equality checks
		// afterwards show the backup was rewritten rather than left over from the first start.
		String newer = Files.readString(licence).replace("SN-4711", "SN-4712");
		Files.writeString(licence, newer);
		ChildProcess next = ChildProcess.run(dir.toFile(), "-Duser.home=" + dir, "com.ixbenia.imagene.ImageneApp",
				"--", "message", "exit:3");
		assertEquals(255, next.exitCode, next.output);
		assertEquals(newer, Files.readString(licence));
		assertEquals(newer, Files.readString(backup));
	}

	@Test
	void licenceFileWrittenByTheWizardGivesUserCompanyAndSerial() throws Exception {
		// The constructor takes a backup location; the licence itself is read from the path
		// writeLicence returns.
		LicenseClient client = new LicenseClient(dir.resolve("backup").toString());
		assertTrue(client.readLicenseFile(writeLicence().toString()));
		assertEquals("Ann Lee", client.getUserName());
		assertEquals("Array Lab", client.getCompanyName());
		assertEquals("SN-4711", client.getSerialNumber());
	}
}
