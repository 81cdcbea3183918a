package sellefen.testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Ports, polling and server JVMs for the tests. */
public final class TestServers {
	private TestServers() {
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Polls until the call answers true (or non-null), failing after the deadline. */
	public static <T> T waitFor(Callable<T> call, long timeoutMillis) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		Throwable last = null;
		while (System.currentTimeMillis() < deadline) {
			try {
				T t = call.call();
				if (t != null && !Boolean.FALSE.equals(t))
					return t;
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in " + timeoutMillis + " ms", last);
	}

	/**
	 * Starts <code>mainClass</code> in a new JVM with this classpath, working in <code>workDir</code>,
	 * and waits for it to print READY. Its output goes to workDir/out.txt.
	 */
	public static Process startJvm(File workDir, Class<?> mainClass, String... args) throws Exception {
		workDir.mkdirs();
		List<String> cmd = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null && !line.equals("READY"))
			out.append(line).append('\n');
		if (line == null)
			throw new IllegalStateException("server did not start:\n" + out);
		Thread drain = new Thread(() -> {
			try (java.io.Writer w = new java.io.FileWriter(new File(workDir, "out.txt"))) {
				String l;
				while ((l = r.readLine()) != null) { w.write(l + "\n"); w.flush(); }
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		return p;
	}
}
