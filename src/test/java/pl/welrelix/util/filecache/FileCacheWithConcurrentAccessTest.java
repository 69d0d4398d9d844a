package pl.welrelix.util.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheWithConcurrentAccessTest {

	private static final int SIZE = 400 * 1024;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a temporary file filled with the id's first character. */
	static class Source implements FileSource<String> {
		final AtomicInteger fetched = new AtomicInteger();

		public File getFile(String fileId, File cacheDirectory) throws IOException {
			fetched.incrementAndGet();
			if (fileId.equals("missing"))
				throw new FileNotFoundException(fileId);
			File file = File.createTempFile("source", ".dlibra", cacheDirectory);
			Files.write(file.toPath(), content(fileId));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return file;
		}
	}

	static byte[] content(String id) {
		byte[] bytes = new byte[SIZE];
		Arrays.fill(bytes, (byte) id.charAt(0));
		return bytes;
	}

	private byte[] read(FileCache<String> cache, String id, boolean cached) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cache.writeFileToStream(id, cached, out);
		return out.toByteArray();
	}

	private void missThenHit(FileCache<String> cache, Source source) throws IOException {
		assertArrayEquals(content("a1"), read(cache, "a1", true));
		assertArrayEquals(content("a1"), read(cache, "a1", true));
		assertEquals(1, source.fetched.get());
		assertEquals(1, cache.getNoOfMisses());
		assertEquals(1, cache.getNoOfHits());
		assertEquals(SIZE, cache.getFileSize("a1"));
	}

	@Test
	public void missThenHitInBothCaches() throws IOException {
		Source source = new Source();
		missThenHit(new SimpleFileCache<String>(tmp.newFolder(), 1, source), source);
		source = new Source();
		missThenHit(new FileCacheWithConcurrentAccess<String>(tmp.newFolder().getPath(), 1, source), source);
	}

	@Test
	public void evictsRemovesAndDeletes() throws Exception {
		Source source = new Source();
		File dir = tmp.newFolder();
		FileCache<String> cache = new FileCacheWithConcurrentAccess<String>(dir.getPath(), 1, source);
		read(cache, "a1", true);
		read(cache, "b2", true);
		read(cache, "c3", true);
		assertEquals(2, cache.getNoOfCachedFiles());
		assertEquals(-1, cache.getFileSize("a1"));

		assertArrayEquals(content("z9"), read(cache, "z9", false));
		assertEquals(4, source.fetched.get());
		assertEquals(-1, cache.getFileSize("z9"));
		// the source's temporary copy is deleted once written, and a source's failure reaches the caller
		assertEquals(0, dir.list((d, name) -> name.startsWith("source")).length);
		try {
			read(cache, "missing", false);
			fail();
		} catch (FileNotFoundException e) {
			// expected
		}

		assertTrue(cache.removeOutdatedFiles(3600).isEmpty());
		Thread.sleep(20);
		assertEquals(new HashSet<String>(Arrays.asList("b2", "c3")), new HashSet<String>(cache.removeOutdatedFiles(0)));
		assertEquals(0, cache.getNoOfCachedFiles());

		read(cache, "d1", true);
		cache.deleteFile("d1");
		assertEquals(-1, cache.getFileSize("d1"));
		read(cache, "e1", true);
		read(cache, "e2", true);
		cache.deleteDir("e1");
		assertEquals(0, cache.getNoOfCachedFiles());
		assertFalse(new File(tmp.getRoot(), "e").exists());
	}

	@Test
	public void twoThreadsFetchOnce() throws Exception {
		Source source = new Source();
		FileCache<String> cache = new FileCacheWithConcurrentAccess<String>(tmp.newFolder().getPath(), 1, source);
		byte[][] results = new byte[2][];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int index = i;
			threads[i] = new Thread(() -> {
				try {
					results[index] = read(cache, "t1", true);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join(10000);
		assertArrayEquals(content("t1"), results[0]);
		assertArrayEquals(content("t1"), results[1]);
		assertEquals(1, source.fetched.get());
	}
}
