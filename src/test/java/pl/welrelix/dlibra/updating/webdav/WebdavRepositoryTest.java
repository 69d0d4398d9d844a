/*
 * Tests WebdavRepository against a real Tomcat running WebdavServlet over a temporary folder, so
 * uploads, downloads, listings and new directories can be checked against what lands on disk. Each
 * test gets its own server from startServer, stopped and destroyed in stopServer, and the
 * repository URL is built from the port Tomcat actually bound.
 */
package pl.welrelix.dlibra.updating.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.welrelix.dlibra.updating.common.IRepository;

public class WebdavRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The embedded server; started before each test and torn down after it.
	 */
	private Tomcat tomcat;

	/**
	 * Folder the servlet serves; the tests read it directly to check what uploads wrote.
	 */
	private File docBase;

	private IRepository repository;

	@Before
	public void startServer() throws Exception {
		docBase = tmp.newFolder("dav");
		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getPath());
		// Port 0 lets the system pick a free port, read back after start to build the URL.
		tomcat.setPort(0);
		// The connector listens on loopback only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("/ctx", docBase.getPath());
		Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
		// WebdavServlet rejects writes unless readonly is false, and list needs listings enabled.
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		// Every path in the context goes to the WebDAV servlet.
		context.addServletMappingDecoded("/*", "webdav");
		tomcat.start();
		// The URL ends with a slash, so relative paths land beneath /ctx/.
		repository = new WebdavRepository("user", "password",
				"http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ctx/");
	}

	@After
	public void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void uploadedTreeIsListedFoundAndDownloaded() throws Exception {
		File home = tmp.newFolder("local");
		new File(home, "a/b/c").mkdirs();
		// The served folder starts empty, so these uploads succeeding means uploadFile makes the
		// remote a, a/b and a/b/c directories itself.
		for (String name : new String[] { "a/b/report.txt", "a/b/c/deep.txt", "a/notes.txt", "top.txt" }) {
			Files.write(new File(home, name).toPath(), name.getBytes("UTF-8"));
			assertTrue(repository.uploadFile("", home.getPath(), name));
		}
		// The content is read from the served folder itself, not through the repository.
		assertEquals("a/b/report.txt", new String(Files.readAllBytes(new File(docBase, "a/b/report.txt").toPath()), "UTF-8"));

		File target = tmp.newFolder("download");
		// The downloaded file lands in the target directory under its last path segment only.
		assertTrue(repository.downloadFile("a/b/report.txt", target.getPath()));
		assertEquals("a/b/report.txt", new String(Files.readAllBytes(new File(target, "report.txt").toPath()), "UTF-8"));

		// list gives each directory's files and directories; the server's order is not fixed
		assertEquals(set("a", "top.txt"), set(repository.list("")));
		// list gives a directory's direct children, files and directories alike, without the
		// parent path.
		assertEquals(set("b", "notes.txt"), set(repository.list("a")));
		assertEquals(set("report.txt", "c"), set(repository.list("a/b")));
		assertTrue(repository.exists("a/b/report.txt"));
		assertTrue(repository.exists("a/b"));
		assertFalse(repository.exists("a/b/none.txt"));
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	@Test
	public void mkdirsAndAccess() {
		// mkdirs makes missing parents, mkdir does not, so "q/r" fails while "q" is absent.
		assertTrue(repository.mkdirs("x/y"));
		assertTrue(new File(docBase, "x/y").isDirectory());
		assertTrue(repository.mkdir("x/z"));
		assertFalse(repository.mkdir("q/r"));
		// haveAccess is true for an existing directory and false for a missing path.
		assertTrue(repository.haveAccess("x/y"));
		assertFalse(repository.haveAccess("missing"));
	}
}
