/*
 * Stand-in for the OSLC server that LibDemo names (clm-test.example), which cannot be had here.
 * A small HTTP(S) server on localhost built on the JDK's com.sun.net.httpserver; started by stubs/start.
 * Resources are held in memory, seeded from the files under stubs/www/ by their path there.
 *
 * Usage: java -Dstub.dir=DIR OslcServer.java SCHEME PORT [USER:PASSWORD]
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class OslcServer {

	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	record Resource(byte[] body, String type) {}

	final Map<String, Resource> _store = new ConcurrentHashMap<>();
	final String _authorization;

	OslcServer(String credentials) {
		_authorization = credentials == null ? null
				: "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(System.getProperty("stub.dir", "stubs"));
		OslcServer server = new OslcServer(args.length > 2 ? args[2] : null);
		Path www = dir.resolve("www");
		try (Stream<Path> files = Files.walk(www)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String type = Files.probeContentType(file);
				server._store.put("/" + www.relativize(file).toString().replace('\\', '/'),
						new Resource(Files.readAllBytes(file), type != null ? type : "application/rdf+xml"));
			}
		}

		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]));
		HttpServer http;
		if ("https".equals(args[0])) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(dir.resolve("localhost.p12").toFile())) {
				keyStore.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = https;
		} else {
			http = HttpServer.create(address, 0);
		}
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Serving " + args[0] + "://localhost:" + args[1] + "/ with " + server._store.keySet());
	}

	void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		byte[] request = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer = null;
		String type = "text/plain";

		if (_authorization != null && !_authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oslc\"");
			status = 401;
		} else if (method.equals("GET") || method.equals("HEAD")) {
			Resource resource = _store.get(path);
			if (resource == null) {
				status = 404;
			} else {
				answer = resource.body();
				type = resource.type();
			}
		} else if (method.equals("POST") || method.equals("PUT")) {
			answer = store(path, ex.getRequestHeaders().getFirst("Content-Type"), request);
			status = method.equals("POST") ? 201 : 200;
		} else if (method.equals("DELETE")) {
			status = _store.remove(path) != null ? 200 : 404;
		} else {
			status = 405;
		}

		System.out.println(method + " " + path + " " + status);
		if (answer != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		boolean empty = answer == null || method.equals("HEAD");
		ex.sendResponseHeaders(status, empty ? -1 : answer.length);
		if (!empty) {
			ex.getResponseBody().write(answer);
		}
		ex.close();
	}

	/**
	 * Stores a multipart/form-data body's part "file" at PATH/FILENAME, any other body at PATH,
	 * and answers with one line naming what was stored.
	 */
	byte[] store(String path, String contentType, byte[] request) {
		if (contentType == null || !contentType.startsWith("multipart/form-data")) {
			_store.put(path, new Resource(request, contentType != null ? contentType : "application/octet-stream"));
			return (path + " " + request.length + " bytes\n").getBytes(StandardCharsets.UTF_8);
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		// ISO-8859-1 maps each byte to one char and back, so the file's bytes stay intact
		String body = new String(request, StandardCharsets.ISO_8859_1);
		String stored = path, description = "";
		long length = 0;
		for (String part : body.split(boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			if (head.contains("name=\"file\"")) {
				int name = head.indexOf("filename=\"") + 10;
				stored = (path.endsWith("/") ? path : path + "/") + head.substring(name, head.indexOf('"', name));
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				length = bytes.length;
				_store.put(stored, new Resource(bytes, "application/octet-stream"));
			} else if (head.contains("name=\"description\"")) {
				description = content;
			}
		}
		return (stored + " " + length + " bytes: " + description + "\n").getBytes(StandardCharsets.UTF_8);
	}
}
