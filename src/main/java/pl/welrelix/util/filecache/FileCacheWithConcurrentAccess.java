package pl.welrelix.util.filecache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Class providing methods for caching a file represented by given id in the cache directory and then writing it to the given Output Stream. In contrast to
 * SimpleFileCache it allows reading files by concurrent threads.
 * 
 * @param <E>
 */
public class FileCacheWithConcurrentAccess<E> extends SimpleFileCache<E> {

    /**
     * log4j logger of this class.
     */
    private static final Logger logger = Logger.getLogger(FileCacheWithConcurrentAccess.class);

    /** Helper class responsible for locking the cache to concurrent threads. */
    private final FileCacheLockManager lockManager = new FileCacheLockManager();


    /**
     * Initializes the cache with given parameters.
     * 
     * @param cacheDirectoryName
     *            name of the cache directory
     * @param maxCacheSize
     *            max cache size (in MB)
     */
    public FileCacheWithConcurrentAccess(String cacheDirectoryName, long maxCacheSize, FileSource<E> fs)
            throws IOException {
        super(new File(cacheDirectoryName), maxCacheSize, fs);
    }


    @Override
    protected void cacheAndWrite(E fileId, OutputStream stream) throws IOException, IllegalStateException,
            InterruptedException {
        // The first check holds only a shared lock, so concurrent hits on the same file do not
        // wait for each other.
        lockManager.startReading(fileId.toString());
        try {
            if (isFileInCache(fileId)) {
                writeFileToStreamFromCache(fileId, stream);
                // Other threads hold the same shared locks, so the counters change under this lock.
                synchronized (this) {
                    hits += 1;
                }
                return;
            }

            synchronized (this) {
                misses += 1;
            }
        } finally {
            lockManager.stopReading(fileId.toString());
        }
        // Another thread may cache the file between releasing the read lock and getting the write
        // lock, hence the second check.
        lockManager.startWriting(fileId.toString());
        try {
            if (!isFileInCache(fileId)) {
                cacheFile(fileId);
            }

            writeFileToStreamFromCache(fileId, stream);
        } finally {
            lockManager.stopWriting(fileId.toString());
        }
    }


    @Override
    public void deleteFile(E id) throws IOException {
        boolean locked = false;
        try {
            // Exclusive per-file lock, so no reader is streaming the file while it is deleted.
            // Interruption is rethrown as RemoteException, which is an IOException; an interrupted
            // startWriting holds nothing, so only a taken lock is released.
            lockManager.startWriting(id.toString());
            locked = true;
            super.deleteFile(id);
        } catch (InterruptedException e) {
            logger.error("Possible synchronization error!", e);
            throw new RemoteException("Possible synchronization error!", e);
        } finally {
            if (locked) {
                lockManager.stopWriting(id.toString());
            }
        }
    }


    @Override
    public Collection<String> removeOutdatedFiles(long ttlInSeconds) throws RemoteException {
        boolean locked = false;
        try {
            try {
                // An interrupted lockCache holds nothing, so only a taken lock is released.
                lockManager.lockCache();
                locked = true;
                cleanTempFiles();
                // The argument is in seconds, while the space manager expects milliseconds, e.g.
                // 3600 becomes 3600000.
                Collection<String> removedIds = super.removeOutdatedFiles(ttlInSeconds * 1000);
                for (String fileId : removedIds) {
                    // The whole-cache write lock is held, so no thread holds these monitors.
                    // Dropping them keeps the lock maps from keeping evicted ids.
                    lockManager.removeLock(fileId);
                }
                return removedIds;
            } catch (InterruptedException e) {
                logger.error("Possible synchronization error!", e);
                throw new RemoteException("Possible synchronization error!", e);
            }
        } finally {
            if (locked) {
                lockManager.unlockCache();
            }
        }
    }
}
