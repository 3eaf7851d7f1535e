package net.allevel.railautomation.oslc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server of stubs/ (stubs/start) on a free loopback port for the tests.
 */
public class StandIn {

	public final String url;
	protected final Process _process;
	protected final File _log;

	public StandIn(String scheme, String credentials) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		url = scheme + "://localhost:" + port;
		_log = File.createTempFile("stand-in", ".log");
		_log.deleteOnExit();
		List<String> command = new ArrayList<>(List.of("bash", "stubs/start", scheme, "" + port));
		if (credentials != null) {
			command.add(credentials);
		}
		_process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(_log).start();
		long end = System.currentTimeMillis() + 60000;
		while (!log().contains("Serving")) {
			if (!_process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("stand-in did not start: " + log());
			}
			Thread.sleep(100);
		}
	}

	/** What the stand-in printed so far: one line "METHOD PATH STATUS" per request */
	public String log() throws IOException {
		return Files.readString(_log.toPath());
	}

	/** How often the stand-in logged the given line */
	public int count(String line) throws IOException {
		return log().split(line + "\n", -1).length - 1;
	}

	public void stop() {
		_process.destroy();
	}
}
