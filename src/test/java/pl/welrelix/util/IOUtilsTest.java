/*
 * Covers IOUtils' stream and file copying, zip writing and extraction, directory path building,
 * temporary directories, and ${name} substitution from system properties. It also covers opening
 * URLs that carry credentials and return compressed bodies. Every file lives in the rule's
 * temporary folder, and the URL test runs its own local HTTP server, which it stops in a finally
 * block.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class IOUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unlike tmp.newFile, this accepts names with subdirectories: the parents are created first
	 * and the text is written as UTF-8.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void copiesStreamsAndFiles() throws Exception {
		// 300000 bytes, so the copy spans many reads; the assertion checks that every byte arrived
		// and in order.
		byte[] data = new byte[300000];
		Arrays.fill(data, (byte) 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copyStream(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
		File copy = new File(tmp.getRoot(), "copy.txt");
		IOUtils.copy(file("src.txt", "text"), copy);
		assertEquals("text", read(copy));
	}

	@Test
	public void zipsAndUnzips() throws Exception {
		File a = file("a.txt", "aaa");
		File b = file("b.txt", "bbb");
		File deflated = tmp.newFile("d.zip");
		// The file and name lists run in parallel, so a.txt is stored as "x/a.txt" in a
		// subdirectory; null means no zip comment.
		IOUtils.getZipped(new FileOutputStream(deflated), Arrays.asList(a, b), Arrays.asList("x/a.txt", "b.txt"),
				null, ZipOutputStream.DEFLATED);
		File outDir = new File(tmp.getRoot(), "out");
		// Extraction recreates the x subdirectory under the output directory before writing a.txt
		// into it.
		IOUtils.unzip(new ZipFile(deflated), outDir);
		assertEquals("aaa", read(new File(outDir, "x/a.txt")));
		assertEquals("bbb", read(new File(outDir, "b.txt")));

		File stored = tmp.newFile("s.zip");
		// The STORED method keeps the entry uncompressed, and "notes" becomes the archive comment.
		IOUtils.getZipped(new FileOutputStream(stored), Arrays.asList(a), Arrays.asList("a.txt"), "notes",
				ZipOutputStream.STORED);
		try (ZipFile zip = new ZipFile(stored)) {
			assertEquals("notes", zip.getComment());
			assertEquals(ZipEntry.STORED, zip.getEntry("a.txt").getMethod());
			IOUtils.unzip(zip, new File(tmp.getRoot(), "stored"));
		}
		// On extraction, the archive comment is written out as readme.txt next to the entries.
		assertEquals("notes", read(new File(tmp.getRoot(), "stored/readme.txt")));

		File evil = tmp.newFile("evil.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
			// An entry named with .. would land outside the target directory; unzip must skip it
			// and still extract the entries after it.
			zip.putNextEntry(new ZipEntry("../x.txt"));
			zip.putNextEntry(new ZipEntry("ok.txt"));
		}
		IOUtils.unzip(new ZipFile(evil), new File(tmp.getRoot(), "safe"));
		assertTrue(new File(tmp.getRoot(), "safe/ok.txt").exists());
		// x.txt would sit in the temporary root, the parent of "safe", if the .. entry had been
		// followed.
		assertFalse(new File(tmp.getRoot(), "x.txt").exists());
	}

	@Test
	public void directoryPathsTempDirsAndVariables() throws Exception {
		String sep = File.separator;
		// With a File base, each character of the id except the last becomes one directory under
		// the canonical base, with a trailing separator: "abcd" gives a/b/c/.
		assertEquals(tmp.getRoot().getCanonicalPath() + sep + "a" + sep + "b" + sep + "c" + sep,
				IOUtils.getDirectoryPath(tmp.getRoot(), "abcd"));
		// With a String base, the one-character id "a" has no characters before its last, so the
		// base comes back unchanged.
		assertEquals("/repo/", IOUtils.getDirectoryPath("/repo/", "a"));

		File dir = IOUtils.createTempDirectory("iotest");
		assertTrue(dir.isDirectory());
		new File(dir, "sub/deeper").mkdirs();
		Files.write(new File(dir, "sub/deeper/f.txt").toPath(), new byte[] { 1 });
		// Returns true once the directory and everything nested in it are gone.
		assertTrue(IOUtils.deleteDirRecursive(dir));
		assertFalse(dir.exists());

		// System properties are shared by the whole JVM, so the iotest prefix keeps these names
		// apart from real ones.
		System.setProperty("iotest.home", "C:\\data");
		// A known name is replaced by its value, backslashes included, and the unknown
		// ${iotest.none} is left as written.
		assertEquals("C:\\data/x ${iotest.none}", IOUtils.replaceSystemVariables("${iotest.home}/x ${iotest.none}"));
		Properties props = new Properties();
		props.setProperty("path", "${iotest.home}/y");
		// The Properties form replaces variables in each value in place.
		IOUtils.replaceSystemVariables(props);
		assertEquals("C:\\data/y", props.getProperty("path"));
		// values are taken literally, and a dot in the name matches only a dot
		System.setProperty("iotest.price", "costs $5");
		assertEquals("costs $5 | C:\\data | ${iotestXhome}",
				IOUtils.replaceSystemVariables("${iotest.price} | ${iotest.home} | ${iotestXhome}"));
	}

	@Test
	public void urlStreamSendsCredentialsAndDecodes() throws Exception {
		// A one-element array lets the handler lambda record the Authorization header of the
		// latest request for the test thread to read.
		String[] authorization = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
			boolean gzip = exchange.getRequestURI().getPath().equals("/gzip");
			// The path picks the encoding: "/gzip" gets a gzip body and any other path gets raw
			// deflate, with nowrap true so there is no zlib header.
			exchange.getResponseHeaders().add("Content-Encoding", gzip ? "gzip" : "deflate");
			// Length 0 makes the server use chunked transfer, since the compressed size is not
			// known in advance.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			OutputStream out = gzip ? new GZIPOutputStream(body)
					: new DeflaterOutputStream(body, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			out.write("packed".getBytes("UTF-8"));
			out.close();
		});
		server.start();
		try {
			String host = "127.0.0.1:" + server.getAddress().getPort();
			// The user:pw part of the URL must be sent as a Basic Authorization header, and the
			// gzip body must come back unpacked.
			InputStream in = IOUtils.getInputStreamFromURL("http://user:pw@" + host + "/gzip");
			assertEquals("packed", new String(in.readAllBytes(), "UTF-8"));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes()), authorization[0]);
			in = IOUtils.getInputStreamFromURL("http://" + host + "/deflate");
			assertEquals("packed", new String(in.readAllBytes(), "UTF-8"));
			// Without credentials in the URL no Authorization header is sent, so the handler
			// records null.
			assertNull(authorization[0]);
		} finally {
			server.stop(0);
		}
	}
}
