package com.calverel.android.sermons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: compiles stubs/roku and runs the stand-in Roku, with the given channels, as a child process. */
public class StandInRoku {

	private static Process device;
	private static boolean hooked;
	/** The "launch <id> <query>" lines the device printed. */
	static final List<String> launches = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized void start(String... channels) throws Exception {
		stop();
		launches.clear();
		List<String> cmd = new ArrayList<String>(List.of("standin.RokuDevice"));
		Collections.addAll(cmd, channels);
		device = StandInSite.launch("roku", l -> { if (l.startsWith("launch ")) launches.add(l); }, cmd.toArray(new String[0]));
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
