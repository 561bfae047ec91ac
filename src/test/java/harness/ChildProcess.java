package harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: runs SwingDriver on a program in a child JVM and collects its output and exit code. */
public class ChildProcess {
	public final int exitCode;
	public final String output;

	private ChildProcess(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Leading "-D" arguments go to the child JVM, the rest to SwingDriver. */
	public static ChildProcess run(File workDir, String... driverArgs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		int i = 0;
		while (driverArgs[i].startsWith("-D")) command.add(driverArgs[i++]);
		command.add(SwingDriver.class.getName());
		command.addAll(Arrays.asList(driverArgs).subList(i, driverArgs.length));
		File log = File.createTempFile("child", ".log");
		// Output and errors go together into a temporary file, so the child never waits on a full
		// pipe.
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
				.redirectOutput(log).start();
		// After 120 seconds the child is killed, and its forced exit value is what gets returned.
		if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		return new ChildProcess(process.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}
}
