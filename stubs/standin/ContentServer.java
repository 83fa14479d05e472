/*
 * Serves a folder's files on the loopback address by request path alone, recording each request
 * line; method, query and request headers are ignored, so it never sends 304, partial content or
 * redirects, and paths naming a directory or leaving the folder get 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's content server (the host's part: the launcher downloads its content
 * pack from the URL in the server_root meta-data). A multi-threaded HTTP server on 127.0.0.1 that
 * serves the files of a content folder by their path, with Content-Length (or chunked), and
 * answers 404 with a body for paths the folder does not hold. It notes every request as
 * "GET /path status".
 * Run alone: java standin/ContentServer.java PORT [CONTENT_FOLDER] (folder default target/content).
 */
public final class ContentServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Set, bodies are sent chunked, without Content-Length. */
	public volatile boolean chunked;
	private final File root;
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();

	/** Starts serving root on 127.0.0.1:port; port 0 takes a free port. */
	public ContentServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(threads);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		boolean found = file.isFile() && file.toPath().startsWith(root.toPath());
		int status = found ? 200 : 404;
		byte[] body = found ? Files.readAllBytes(file.toPath())
				: ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + path + " " + status);
		exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 1 ? args[1] : "target/content");
		ContentServer server = new ContentServer(root, Integer.parseInt(args[0]));
		System.out.println("serving " + root + " on http://127.0.0.1:" + server.port() + "/");
	}
}
