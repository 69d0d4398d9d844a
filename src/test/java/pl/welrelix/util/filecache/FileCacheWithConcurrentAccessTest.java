/*
 * Tests two file caches against a source that writes fixed-size files and counts how often it is
 * asked. It covers cache misses and hits, eviction under the size limit, uncached reads and source
 * failures, removal of outdated files, and deletes. It also covers a single fetch when two threads
 * ask for the same id, and lock waits that end cleanly when interrupted. Helper threads are
 * daemons joined for at most 10 seconds, so a stuck lock fails a check instead of hanging the run.
 */
package pl.welrelix.util.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheWithConcurrentAccessTest {

	/**
	 * 400 KB per file: under the limit of 1 given to the caches, two such files stay cached and a
	 * third evicts one.
	 */
	private static final int SIZE = 400 * 1024;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a temporary file filled with the id's first character. */
	static class Source implements FileSource<String> {
		/**
		 * Counts every call, failed ones included, so tests can see how often the cache went to
		 * the source.
		 */
		final AtomicInteger fetched = new AtomicInteger();

		public File getFile(String fileId, File cacheDirectory) throws IOException {
			fetched.incrementAndGet();
			// "missing" fails the way a source without the file would.
			if (fileId.equals("missing"))
				throw new FileNotFoundException(fileId);
			// The file is created inside the cache directory; evictsRemovesAndDeletes checks that
			// the cache deletes it after use.
			File file = File.createTempFile("source", ".dlibra", cacheDirectory);
			Files.write(file.toPath(), content(fileId));
			try {
				// The 100 ms pause keeps a fetch in progress long enough for a second thread to
				// ask for the same id meanwhile.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return file;
		}
	}

	/**
	 * Only the first character matters, so for example every id starting with "a" has the same
	 * content.
	 */
	static byte[] content(String id) {
		byte[] bytes = new byte[SIZE];
		Arrays.fill(bytes, (byte) id.charAt(0));
		return bytes;
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Runs the step in a thread, interrupts it once it waits and returns what it threw. */
	private Exception interruptWhileWaiting(Step step) throws Exception {
		Exception[] thrown = new Exception[1];
		Thread thread = inThread(step, thrown);
		// Polls every 10 ms, at most 500 times (5 seconds), until the thread blocks in WAITING;
		// the thread is interrupted even if it never gets there.
		for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		thread.interrupt();
		// The join is bounded so a step that ignores the interrupt cannot hang the test, and
		// thrown[0] then stays null.
		thread.join(10000);
		return thrown[0];
	}

	/**
	 * Starts the step in a daemon thread, so a thread stuck on a lock cannot keep the JVM alive,
	 * and stores any exception in thrown[0].
	 */
	private Thread inThread(Step step, Exception[] thrown) {
		Thread thread = new Thread(() -> {
			try {
				step.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * True if the step finishes within 10 seconds, which shows that the locks it takes are free.
	 */
	private boolean inTime(Step step) throws InterruptedException {
		Thread thread = inThread(step, new Exception[1]);
		thread.join(10000);
		return !thread.isAlive();
	}

	/**
	 * Streams the whole file through the cache into memory; cached chooses whether the cache keeps
	 * the file.
	 */
	private byte[] read(FileCache<String> cache, String id, boolean cached) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cache.writeFileToStream(id, cached, out);
		return out.toByteArray();
	}

	/**
	 * The first read is a miss that fetches once, and the second is a hit with no new fetch;
	 * getFileSize then gives the byte count of the cached file.
	 */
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
		// SimpleFileCache takes a File and the concurrent cache takes a path String, and both must
		// give the same counts.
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
		// Under the limit of 1, after c3 only two files remain, and a1, the oldest, is gone, so
		// its size is -1.
		assertEquals(2, cache.getNoOfCachedFiles());
		assertEquals(-1, cache.getFileSize("a1"));

		// With cached false, z9 is still fetched, as the fourth fetch, and its content is
		// streamed, but nothing is kept.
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

		// No file is older than 3600 seconds, so nothing is removed.
		assertTrue(cache.removeOutdatedFiles(3600).isEmpty());
		// The 20 ms pause makes both cached files older than now for the zero age limit; the call
		// returns the ids it removed.
		Thread.sleep(20);
		assertEquals(new HashSet<String>(Arrays.asList("b2", "c3")), new HashSet<String>(cache.removeOutdatedFiles(0)));
		assertEquals(0, cache.getNoOfCachedFiles());

		read(cache, "d1", true);
		// After deleteFile, d1 is no longer cached and its size is -1.
		cache.deleteFile("d1");
		assertEquals(-1, cache.getFileSize("d1"));
		read(cache, "e1", true);
		read(cache, "e2", true);
		// After deleteDir("e1") no cached files remain, so e2 is gone as well.
		cache.deleteDir("e1");
		assertEquals(0, cache.getNoOfCachedFiles());
		assertFalse(new File(tmp.getRoot(), "e").exists());

		// a space manager over a directory that does not exist yet starts empty
		assertEquals(0, new CacheSpaceManager(new File(tmp.getRoot(), "none"), 1).getCurrentCacheSize());
	}

	@Test
	public void twoThreadsFetchOnce() throws Exception {
		Source source = new Source();
		FileCache<String> cache = new FileCacheWithConcurrentAccess<String>(tmp.newFolder().getPath(), 1, source);
		// Each thread stores its result in its own slot, so the threads do not share a field.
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
		// A single fetch shows that the second thread waited for the first thread's copy instead
		// of fetching again.
		assertEquals(1, source.fetched.get());
	}

	@Test
	public void interruptedLockWaitsHoldNothing() throws Exception {
		FileCacheLockManager locks = new FileCacheLockManager();
		// The write lock on "f" stays held while the threads below try to get it.
		locks.startWriting("f");
		assertTrue(interruptWhileWaiting(() -> locks.startReading("f")) instanceof InterruptedException);
		assertTrue(interruptWhileWaiting(() -> locks.startWriting("f")) instanceof InterruptedException);
		locks.stopWriting("f");
		// Once the write lock is released, lockCache succeeds at once, so the interrupted waits
		// left no lock or waiter behind.
		assertTrue(inTime(() -> {
			locks.lockCache();
			locks.unlockCache();
		}));

		// a delete and a clean-up interrupted behind a reader give up, and the reader and the cache go on
		FileCache<String> cache = new FileCacheWithConcurrentAccess<String>(tmp.newFolder().getPath(), 1, new Source());
		// d1 is cached first, so the reader below reads a cached file under a read lock.
		read(cache, "d1", true);
		CountDownLatch streaming = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Blocks the reader in its first write, after it signals streaming, until release, so the
		// reader holds on to d1 while the steps below run.
		ByteArrayOutputStream received = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				streaming.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				super.write(b, off, len);
			}
		};
		Exception[] readFailure = new Exception[1];
		Thread reader = inThread(() -> cache.writeFileToStream("d1", true, received), readFailure);
		assertTrue(streaming.await(10, TimeUnit.SECONDS));
		// Deleting a file and removing outdated files both wait behind the reader; when
		// interrupted, each gives up with RemoteException.
		assertTrue(interruptWhileWaiting(() -> cache.deleteFile("d1")) instanceof RemoteException);
		assertTrue(interruptWhileWaiting(() -> cache.removeOutdatedFiles(0)) instanceof RemoteException);
		release.countDown();
		reader.join(10000);
		// The reader ends without error and with the full content, so neither interrupted
		// operation removed d1 while it was being read.
		assertNull(readFailure[0]);
		assertArrayEquals(content("d1"), received.toByteArray());
		// Two clean-ups in a row finish in time, so the interrupted operations released every lock
		// they took.
		assertTrue(inTime(() -> {
			cache.removeOutdatedFiles(0);
			cache.removeOutdatedFiles(0);
		}));
	}
}
