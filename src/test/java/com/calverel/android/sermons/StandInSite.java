package com.calverel.android.sermons;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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
		File out = new File(top, "app/target/standin/classes");
		out.mkdirs();
		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(out.getPath());
		for (File f : new File(top, "stubs/server").listFiles())
			if (f.getName().endsWith(".java")) args.add(f.getPath());
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
			throw new IllegalStateException("stand-in server does not compile");
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
				"-Dstandin.data=" + new File(top, "stubs/server/site.tsv").getPath(),
				"-cp", out.getPath(), "standin.SermonSite").redirectErrorStream(true).start();
		System.getProperties().put(PROCESS, server);
		final BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.endsWith(" ready")) System.out.println(line);
		if (line == null) throw new IllegalStateException("stand-in server did not start");
		Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception e) { } });
		drain.setDaemon(true);
		drain.start();
		if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(StandInSite::stop));
		hooked = true;
	}

	public static synchronized void stop() {
		Process server = (Process) System.getProperties().remove(PROCESS);
		if (server == null) return;
		server.destroy();
		try { server.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
