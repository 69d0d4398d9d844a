/*
 * Serves fixed bodies from a local HTTP server on a free port. It checks that Downloader decodes
 * text with the charset from the response and ends each line with the platform line separator. It
 * also checks that bytes come back unchanged and that a path the server does not serve gives null.
 * The server is started before each test and stopped after it.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {

	private HttpServer server;

	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the base URL is built from the actual port
		// once the server is started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> send(exchange, "line1\nline2".getBytes("UTF-8")));
		server.createContext("/latin2", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-2");
			// The body is encoded in ISO-8859-2, so the expected text only matches if the charset
			// from this header is used to decode it.
			send(exchange, "zażółć".getBytes("ISO-8859-2"));
		});
		// The bytes 0 and 255 are not valid text in every charset, so they show that
		// getFileContent does no decoding.
		server.createContext("/bytes", exchange -> send(exchange, new byte[] { 0, 1, 2, (byte) 255 }));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Sends status 200 with the exact body length; closing the body stream ends the exchange.
	 */
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsTextAndBytesAndNullOnError() {
		Downloader downloader = new Downloader();
		String sep = System.getProperty("line.separator");
		// Every line gets the separator, including the last one, which had no newline in the
		// response.
		assertEquals("line1" + sep + "line2" + sep, downloader.getFileContentAsString(base + "/text"));
		assertEquals("zażółć" + sep, downloader.getFileContentAsString(base + "/latin2"));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, downloader.getFileContent(base + "/bytes"));
		// No context is registered for "/missing", so the server answers 404, and both methods
		// return null instead of throwing.
		assertNull(downloader.getFileContentAsString(base + "/missing"));
		assertNull(downloader.getFileContent(base + "/missing"));
	}
}
