/*
 * Stand-in for the stations and file hosts the app's track data points at (not part of the
 * app): serves files from a folder, and streams audio at /stream while answering /7.html in
 * SHOUTcast v1 form from its own state. Run: java stubs/server/station/StationServer.java
 * Settings: stubs/server/station.properties, each overridable with -Dstation.<name>=value.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer
{
	private final HttpServer server;
	private final File folder;
	private final File streamFile;
	private final int maxListeners;
	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	public StationServer(String host, int port, File folder, String streamName, int maxListeners) throws IOException
	{
		this.folder = folder;
		this.streamFile = new File(folder, streamName);
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/files/", this::serveFile);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			final Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		final File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
			return;
		}
		final String name = file.getName();
		final String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".html") ? "text/html" : "application/octet-stream";
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * Sends the stream file over and over, at its bitrate, until the listener goes away.
	 */
	private void stream(HttpExchange exchange) throws IOException
	{
		// Every request is let in and counted, even past maxListeners; a SHOUTcast v1 server
		// instead turns new listeners away once it is full.
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			final OutputStream out = exchange.getResponseBody();
			final int bytesPerSecond = Math.max(1000, bitrate() * 125);
			final byte[] buffer = new byte[4096];
			while (true) {
				try (InputStream in = new FileInputStream(streamFile)) {
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						out.flush();
						Thread.sleep(n * 1000L / bytesPerSecond);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	/**
	 * current,status,peak,max,unique,bitrate,song title of what is streamed.
	 */
	private void status(HttpExchange exchange) throws IOException
	{
		final String body;
		synchronized (this) {
			// The status field is 1 whenever the stream file exists, where SHOUTcast v1 reports 1
			// only while a source is connected, and the last field is the file's name rather than
			// the song title that SHOUTcast takes from the source's metadata.
			body = listeners + "," + (streamFile.isFile() ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ uniqueListeners.size() + "," + bitrate() + "," + streamFile.getName();
		}
		send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
	}

	/**
	 * Kilobits a second of the WAV file streamed, read from its header.
	 */
	private int bitrate() throws IOException
	{
		if (!streamFile.isFile()) {
			return 0;
		}
		final byte[] header = new byte[32];
		try (InputStream in = new FileInputStream(streamFile)) {
			if (in.read(header) < 32) {
				return 0;
			}
		}
		final int bytesPerSecond = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
		return bytesPerSecond * 8 / 1000;
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Starts a station as stubs/server/station.properties and the -Dstation.<name> overrides set
	 * it up.
	 */
	public static StationServer fromSettings() throws IOException
	{
		final Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/server/station.properties")) {
			settings.load(in);
		}
		for (String name : settings.stringPropertyNames()) {
			settings.setProperty(name, System.getProperty("station." + name, settings.getProperty(name)));
		}
		return new StationServer(settings.getProperty("host"), Integer.parseInt(settings.getProperty("port")),
				new File(settings.getProperty("folder")), settings.getProperty("stream"), Integer.parseInt(settings.getProperty("maxListeners")));
	}

	public static void main(String[] args) throws IOException
	{
		final StationServer station = fromSettings();
		System.out.println("Station serving " + station.folder + " on http://" + station.server.getAddress().getHostString() + ":" + station.getPort());
	}
}
