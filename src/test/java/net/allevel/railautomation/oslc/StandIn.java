package net.allevel.railautomation.oslc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in server of stubs/ (stubs/start) on a free loopback port for a test class
 * (used as its @ClassRule) and stops it afterwards.
 */
public class StandIn extends ExternalResource {

	public final String url;
	protected final List<String> _command;
	protected Process _process;
	protected File _log;

	public StandIn(String scheme, String credentials) {
		int port = freePort();
		url = scheme + "://localhost:" + port;
		_command = new ArrayList<>(List.of("bash", "stubs/start", scheme, "" + port));
		if (credentials != null) {
			_command.add(credentials);
		}
	}

	/** A loopback port on which nothing listens */
	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void before() throws Exception {
		_log = File.createTempFile("stand-in", ".log");
		_log.deleteOnExit();
		_process = new ProcessBuilder(_command).redirectErrorStream(true).redirectOutput(_log).start();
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

	@Override
	protected void after() {
		_process.destroy();
	}
}
