package com.calverel.android.sermons;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.tools.ToolProvider;

/** Test helper: compiles stubs/server and runs the stand-in sermon site as a child process. */
public class StandInSite {

	// JVM-wide, not a static: each Robolectric sandbox (e.g. another graphics mode) loads this class anew
	private static final String PROCESS = "standin.process";
	private static boolean hooked;

	public static synchronized void start() throws Exception {
		Process server = (Process) System.getProperties().get(PROCESS);
		if (server != null && server.isAlive()) return;
		String top = System.getProperty("standin.top", ".");
		server = launch("server", line -> { }, "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
				"-Dstandin.data=" + new File(top, "stubs/server/site.tsv").getPath(), "standin.SermonSite");
		System.getProperties().put(PROCESS, server);
		if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(StandInSite::stop));
		hooked = true;
	}

	public static synchronized void stop() {
		Process server = (Process) System.getProperties().remove(PROCESS);
		if (server == null) return;
		server.destroy();
		try { server.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/**
	 * Compiles stubs/<folder> and runs the command (JVM options, main class, arguments) on its classes
	 * as a child process; returns once it prints its " ready" line, and hands each later line to after.
	 */
	static Process launch(String folder, Consumer<String> after, String... command) throws Exception {
		String top = System.getProperty("standin.top", ".");
		File out = new File(top, "app/target/standin/" + folder);
		out.mkdirs();
		List<String> args = new ArrayList<String>(List.of("-d", out.getPath()));
		for (File f : new File(top, "stubs/" + folder).listFiles())
			if (f.getName().endsWith(".java")) args.add(f.getPath());
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
			throw new IllegalStateException("stubs/" + folder + " does not compile");
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", out.getPath()));
		Collections.addAll(cmd, command);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.endsWith(" ready")) System.out.println(line);
		if (line == null) throw new IllegalStateException("stubs/" + folder + " did not start");
		Thread drain = new Thread(() -> {
			try {
				for (String l; (l = r.readLine()) != null; ) after.accept(l);
			} catch (Exception e) { }
		});
		drain.setDaemon(true);
		drain.start();
		return p;
	}
}
