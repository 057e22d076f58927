package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the app's playlists name (a podcast host and a SHOUTcast
 * radio server): one small HTTP server on this machine, built on the JDK's com.sun.net.httpserver,
 * serving the files of a folder.
 * <ul>
 * <li>{@code /<file>}: the file, with a type by its extension; in .xml files {base} becomes this
 * server's address, so a feed can link to the episodes served here. Audio files go out at 20 KB/s,
 * the pace of a slow link.</li>
 * <li>{@code /stream}: a live stream that plays the files of {@code stream/} in turn, forever.</li>
 * <li>{@code /7.html}: the SHOUTcast status line of that stream: current listeners, status, peak,
 * maximum, unique listeners, bitrate and the song title, computed from what it streams and who
 * listens.</li>
 * </ul>
 * Run alone: {@code java -cp target/test-classes stubs.StubServer stubs/data 18080}.
 */
public final class StubServer {

	public static final int PORT = 18080;
	/** the pace of audio files: 2 KB a tenth of a second */
	static final int BYTES_PER_TENTH_SECOND = 2048;
	/** the most listeners the stream takes */
	static final int MAX_LISTENERS = 32;

	private static StubServer running;

	private final File root;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile File playing;

	private StubServer(File root) {
		this.root = root;
	}

	/**
	 * Starts the server on {@link #PORT} over stubs/data once in this JVM, unless another process
	 * of this machine serves that port already.
	 */
	public static synchronized void ensureStarted() throws IOException {
		if (running == null) {
			try {
				running = start(new File("stubs/data"), PORT);
			} catch (BindException servedAlready) {
				// another run on this machine serves the same folder
			}
		}
	}

	/** @return the address of a file served on {@link #PORT} */
	public static String url(String path) {
		return "http://localhost:" + PORT + "/" + path;
	}

	public static StubServer start(File root, int port) throws IOException {
		StubServer stub = new StubServer(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::serveFile);
		server.createContext("/stream", stub::serveStream);
		server.createContext("/7.html", stub::serveStatus);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(new File(args.length > 0 ? args[0] : "stubs/data"), port);
		System.out.println("serving on http://localhost:" + port + "/");
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		File file = new File(root, path);
		if (path.isEmpty() || path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (path.endsWith(".xml")) {
			String base = "http://localhost:" + exchange.getLocalAddress().getPort();
			body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", typeOf(path));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// audio goes out at the pace of a slow link, so a download takes a moment
			int chunk = path.endsWith(".wav") ? BYTES_PER_TENTH_SECOND : body.length;
			for (int sent = 0; sent < body.length; sent += chunk) {
				out.write(body, sent, Math.min(chunk, body.length - sent));
				out.flush();
				if (sent + chunk < body.length) pause();
			}
		}
	}

	private static void pause() throws IOException {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void serveStream(HttpExchange exchange) throws IOException {
		String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(listener);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] buffer = new byte[4096];
			while (true) {
				for (File file : streamFiles()) {
					playing = file;
					try (InputStream in = new FileInputStream(file)) {
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					}
				}
			}
		} catch (IOException listenerLeft) {
			// the listener hung up
		} finally {
			synchronized (this) {
				currentListeners--;
			}
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		File song = playing != null ? playing : streamFiles()[0];
		String line;
		synchronized (this) {
			line = currentListeners + "," + (currentListeners > 0 ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrateOf(song) + ","
					+ song.getName().replaceFirst("\\.[^.]*$", "").replace("&", "&amp;");
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private File[] streamFiles() {
		File[] files = new File(root, "stream").listFiles();
		Arrays.sort(files);
		return files;
	}

	/** kbit/s from the byte rate in a WAV header (bytes 28-31, little-endian) */
	private static int bitrateOf(File wav) throws IOException {
		byte[] header = new byte[32];
		try (InputStream in = new FileInputStream(wav)) {
			if (in.read(header) < header.length) return 0;
		}
		int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
		return byteRate * 8 / 1000;
	}

	private static String typeOf(String path) {
		if (path.endsWith(".wav")) return "audio/wav";
		if (path.endsWith(".xml")) return "application/rss+xml";
		if (path.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}
}
