package com.calverel.android.sermons;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

/** Test helper: compiles stubs/roku and runs the stand-in Roku, with the given channels, as a child process. */
public class StandInRoku {

	private static Process device;
	private static boolean hooked;
	/** The "launch <id> <query>" lines the device printed. */
	static final List<String> launches = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized void start(String... channels) throws Exception {
		stop();
		String top = System.getProperty("standin.top", ".");
		File out = new File(top, "app/target/standin/roku");
		out.mkdirs();
		File src = new File(top, "stubs/roku/RokuDevice.java");
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), src.getPath()) != 0)
			throw new IllegalStateException("stand-in Roku does not compile");
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", out.getPath(),
				"standin.RokuDevice"));
		Collections.addAll(cmd, channels);
		device = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.contains("ready")) System.out.println(line);
		if (line == null) throw new IllegalStateException("stand-in Roku did not start");
		launches.clear();
		Thread drain = new Thread(() -> {
			try {
				for (String l; (l = r.readLine()) != null; ) if (l.startsWith("launch ")) launches.add(l);
			} catch (Exception e) { }
		});
		drain.setDaemon(true);
		drain.start();
		if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(StandInRoku::stop));
		hooked = true;
	}

	public static synchronized void stop() {
		if (device == null) return;
		device.destroy();
		try { device.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		device = null;
	}
}
