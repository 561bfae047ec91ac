/*
 * Runs the licence wizard in a child JVM and drives it with a step script given after "--", then
 * checks the licence file it writes into the per-test folder and the lines it prints. Node-locked
 * and floating saves are checked by the file's content. A second run in the same folder checks
 * that a saved licence is read back. A missing user name must leave no file behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import harness.ChildProcess;
import org.junit.jupiter.api.io.TempDir;

/** LicenseWizard's jobs, run in a child JVM as its users run it (needs a display: xvfb-run). */
class LicenseWizardTest {

	@TempDir
	Path dir;

	private String licence() throws Exception {
		// Throws if the wizard wrote no local.lic, which fails the calling test.
		return Files.readString(dir.resolve("local.lic"));
	}

	@Test
	void nodeLockedTabSavesLicenceFileThatIsReadBackOnNextStart() throws Exception {
		ChildProcess save = ChildProcess.run(dir.toFile(), "LicenseWizard", "local.lic", "--",
				"set:jTFUserName1=Ann Lee", "set:jTFCompanyName1=Array Lab", "set:jTFSerialNumber1=SN-4711",
				"click:jBSave1", "exit:3");
		assertEquals(0, save.exitCode, save.output);
		String lic = licence();
		// A node-locked licence names THIS_HOST as its server, where the floating test expects the
		// server name that was typed in.
		assertTrue(lic.contains("SERVER THIS_HOST ANY"), lic);
		assertTrue(lic.contains("NAME Ann Lee") && lic.contains("COMPANY Array Lab") && lic.contains("SERIAL SN-4711"), lic);

		// A second run in the same folder only prints field values; the company shows up in the
		// Floating tab's field too, so loading fills both tabs.
		ChildProcess load = ChildProcess.run(dir.toFile(), "LicenseWizard", "local.lic", "--",
				"print:jTFUserName1", "print:jTFCompanyName2", "print:jTFSerialNumber1", "exit:0");
		assertTrue(load.output.contains("jTFUserName1=Ann Lee"), load.output);
		assertTrue(load.output.contains("jTFCompanyName2=Array Lab"), load.output);
		assertTrue(load.output.contains("jTFSerialNumber1=SN-4711"), load.output);
	}

	@Test
	void floatingTabSavesLicenceFileNamingTheServer() throws Exception {
		ChildProcess save = ChildProcess.run(dir.toFile(), "LicenseWizard", "local.lic", "--", "tab:Floating",
				"set:jTFServerName=licsrv", "set:jTFUserName2=Bo", "set:jTFCompanyName2=Core",
				"set:jTFSerialNumber2=SN-1", "click:jBSave2", "exit:3");
		assertEquals(0, save.exitCode, save.output);
		assertTrue(licence().contains("SERVER licsrv ANY"), licence());
		assertTrue(licence().contains("USE_SERVER"), licence());
	}

	@Test
	void emptyRequiredFieldIsRefused() throws Exception {
		ChildProcess save = ChildProcess.run(dir.toFile(), "LicenseWizard", "local.lic", "--",
				"set:jTFCompanyName1=Core", "set:jTFSerialNumber1=SN-1", "click:jBSave1", "dialog", "exit:3");
		// The saving tests end with the same exit:3 step but expect 0; here 3 is the sign that the
		// save was refused.
		assertEquals(3, save.exitCode, save.output);
		assertTrue(save.output.contains("You must enter a User Name."), save.output);
		assertFalse(new File(dir.toFile(), "local.lic").exists());
	}

	@Test
	void advancedTabRunsLicenceServerToolsFromThePathField() throws Exception {
		String stubs = new File("stubs").getAbsolutePath();
		ChildProcess plain = ChildProcess.run(dir.toFile(), "LicenseWizard", "local.lic", "--", "tab:Advanced", "exit:0");
		// Without -a the Advanced tab is not offered.
		assertTrue(plain.output.contains("tabs=NodeLocked,Floating\n"), plain.output);
		ChildProcess run = ChildProcess.run(dir.toFile(), "LicenseWizard", "-a", "local.lic", "--", "tab:Advanced",
				"set:jTFPath=" + stubs, "enter:jTFPath", "print:jLServerID",
				"click:jBStatus", "dialog", "click:jBStart", "dialog", "exit:0");
		assertTrue(run.output.contains("tabs=NodeLocked,Floating,Advanced\n"), run.output);
		// The server ID must be six two-digit upper-case hex groups joined by hyphens, such as
		// 00-1A-2B-3C-4D-5E.
		assertTrue(run.output.matches("(?s).*jLServerID=([0-9A-F]{2}-){5}[0-9A-F]{2}\\n.*"), run.output);
		// Both buttons run tools from the folder entered in jTFPath, and their replies show up as
		// dialogs.
		assertTrue(run.output.contains("dialog=") && run.output.contains("no license server"), run.output);
		assertTrue(run.output.contains("cannot start a license server"), run.output);
	}
}
