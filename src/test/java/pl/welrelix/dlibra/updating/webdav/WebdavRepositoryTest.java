package pl.welrelix.dlibra.updating.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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

	private Tomcat tomcat;

	private File docBase;

	private IRepository repository;

	@Before
	public void startServer() throws Exception {
		docBase = tmp.newFolder("dav");
		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getPath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("/ctx", docBase.getPath());
		Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		context.addServletMappingDecoded("/*", "webdav");
		tomcat.start();
		repository = new WebdavRepository("user", "password",
				"http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ctx/");
	}

	@After
	public void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void uploadCreatesDirectoriesAndFileComesBack() throws Exception {
		File home = tmp.newFolder("local");
		new File(home, "a/b").mkdirs();
		Files.write(new File(home, "a/b/f.txt").toPath(), "content".getBytes("UTF-8"));

		assertTrue(repository.uploadFile("", home.getPath(), "a/b/f.txt"));
		assertEquals("content", new String(Files.readAllBytes(new File(docBase, "a/b/f.txt").toPath()), "UTF-8"));

		File target = tmp.newFolder("download");
		assertTrue(repository.downloadFile("a/b/f.txt", target.getPath()));
		assertEquals("content", new String(Files.readAllBytes(new File(target, "f.txt").toPath()), "UTF-8"));
		assertArrayEquals(new String[] { "f.txt" }, repository.list("a/b"));
		Files.write(new File(home, "top.txt").toPath(), "top".getBytes("UTF-8"));
		assertTrue(repository.uploadFile("", home.getPath(), "top.txt"));
		assertTrue(repository.exists("top.txt"));
		assertFalse(repository.exists("none.txt"));
	}

	@Test
	public void mkdirsAndAccess() {
		assertTrue(repository.mkdirs("x/y"));
		assertTrue(new File(docBase, "x/y").isDirectory());
		assertTrue(repository.mkdir("x/z"));
		assertFalse(repository.mkdir("q/r"));
		assertTrue(repository.haveAccess("x/y"));
		assertFalse(repository.haveAccess("missing"));
	}
}
