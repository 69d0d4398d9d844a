package pl.welrelix.util.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import pl.welrelix.util.IOUtils;

/**
 * Class providing methods for caching a file represented by a given id in the cache directory and then writing it to the given Output Stream.
 * 
 * @param <E>
 */
public class SimpleFileCache<E> implements FileCache<E> {

    /**
     * Last access period.
     */
    private static final long LAST_ACCESS_PERIOD = 6 * 3600 * 1000;

    /**
     * log4j logger of this class.
     */
    private static final Logger logger = Logger.getLogger(SimpleFileCache.class);

    /** Location where files are temporarily stored. */
    private final File cacheDirectory;

    /** Pointer to cache space manager responsible to release some of the cache space when necessary. */
    private final CacheSpaceManager spaceManager;

    /** Object providing methods for obtaining File from the id. The File delivered by it will be moved to the cache directory and then put to the OutputStream. */
    private final FileSource<E> fs;

    /** Number of hits to cache. */
    protected long hits = 0;

    /** Number of misses to cache. */
    protected long misses = 0;


    /**
     * Initializes the cache with given parameters.
     * 
     * @param cacheDirectory
     *            the cache directory
     * @param maxCacheSize
     *            max cache size (in MB)
     */
    public SimpleFileCache(File cacheDirectory, long maxCacheSize, FileSource<E> fs) throws IOException {
        // The directory is checked and created before the manager is built, because the manager
        // lists its contents on construction.
        checkCacheDirectoryAccess(cacheDirectory);
        spaceManager = new CacheSpaceManager(cacheDirectory, maxCacheSize);
        this.cacheDirectory = cacheDirectory;
        this.fs = fs;
    }


    /**
     * Checks if the cacheDirectory is a certainly existing Directory and if it can be used.
     * 
     * @param _cacheDirectory
     *            the directory to check
     * @throws IOException
     *             if the cache directory could not be used
     */
    private void checkCacheDirectoryAccess(File _cacheDirectory) throws IOException {

        if (!_cacheDirectory.exists()) {
            _cacheDirectory.mkdirs();
        }

        if (!_cacheDirectory.exists() || !_cacheDirectory.isDirectory()) {
            throw new IOException("Cache directory cannot be used. Check: " + _cacheDirectory);
        }

        // A probe file is created and deleted; this throws IOException if the directory cannot be
        // written.
        File tempFile = File.createTempFile("test", "test", _cacheDirectory);
        tempFile.delete();
    }


    /**
     * Retrieves the actual file using the FileSource, checks if the cache should have enough space and moves the file into the cache.
     * 
     * @param fileId
     *            - the id of the file to retrieve
     * @throws IOException
     *             if anything went wrong
     */
    protected final void cacheFile(E fileId) throws IOException, IllegalStateException {

        // The FileSource may create this file inside cacheDirectory. It is not counted in the
        // cache size until fileAdded below.
        File tempFile = fs.getFile(fileId, cacheDirectory);
        // assure cache never contains more data than max limit
        try {
            // Space is freed before the move, so the cache size stays within the limit. A file
            // larger than the whole cache is deleted and the exception propagates.
            spaceManager.assureSpaceInCache(tempFile.length());
        } catch (IllegalStateException e) {
            if (!tempFile.delete()) {
                logger.warn("Failed to delete temporary file: " + tempFile.getPath());
            }
            throw e;
        }

        // If the source returns a file that does not exist, nothing is moved or registered.
        if (tempFile.exists()) {
            boolean success = true;

            // Parent directories are created here, so a failed rename is normally followed by a
            // copy.
            File targetFile = getCachedFile(fileId, true);

            // move to asserted cache directory
            if (!tempFile.renameTo(targetFile)) {
                // rename failed
                if (!targetFile.getParentFile().exists()) {
                    // ensure cache directory exists
                    if (targetFile.getParentFile().mkdirs()) {
                        /*
                         * directory for given file did not exist we just created it, try moving again
                         */
                        if (!tempFile.renameTo(targetFile)) {
                            // we failed for the second time, copy
                            IOUtils.copy(tempFile, targetFile);
                            if (!tempFile.delete()) {
                                logger.warn("Failed to delete temporary file: " + tempFile.getPath());
                            }
                        }
                    }
                    else {
                        logger.warn("Failed to rename " + tempFile.getPath() + " to " + targetFile.getPath()
                                + " - problem with creating directories");
                        if (!tempFile.delete()) {
                            logger.warn("Failed to delete temporary file: " + tempFile.getPath());
                        }
                        success = false;
                    }
                }
                else {
                    // copy from source to target
                    IOUtils.copy(tempFile, targetFile);
                    if (!tempFile.delete()) {
                        logger.warn("Failed to delete temporary file: " + tempFile.getPath());
                    }
                }
            }
            // Only a file that reached its target path is registered; its start date makes it the
            // newest entry.
            if (success) {
                spaceManager.fileAdded(targetFile, new Date());
            }
        }
    }


    /**
     * Writes the file given by the id and cached in the cacheDirectory to the given OutputStream.
     * 
     * @param id
     * @param stream
     * @throws IOException
     */
    protected final void writeFileToStreamFromCache(E id, OutputStream stream) throws IOException {
        File file = getCachedFile(id, false);

        // The access date is updated before streaming, so a file being served becomes the newest
        // entry and is evicted last.
        spaceManager.fileAccessed(file, new Date());

        InputStream is = new FileInputStream(file);
        try {
            long start = System.currentTimeMillis();
            if (logger.isDebugEnabled()) {
                logger.debug("Starting copying file " + file.getName() + " to stream from cache...");
            }

            IOUtils.copyStream(is, stream);
            if (logger.isDebugEnabled()) {
                logger.debug("Copying file " + file.getName() + " to stream from cache FINISHED in "
                        + (System.currentTimeMillis() - start) + " ms");
            }
        } catch (IOException e) {
            // An IOException whose message starts with "Exception class:" is treated as a
            // client-side failure. It is swallowed and the output just ends.
            if (e.getMessage() != null && e.getMessage().startsWith("Exception class:")) {
                /*
                 * exception on the client side, probably the connection has been broken due to something unexpected; no point whining
                 */
                if (logger.isDebugEnabled()) {
                    logger.debug("Client side exception (probably).", e);
                }
                return;
            }
            else {
                throw e;
            }
        } finally {
            is.close();
        }
    }


    /**
     * Convenience method to peek at the file size without manually constructing a file path (and avoid code duplication).
     * 
     * @param id
     * @return
     */
    public final long getFileSize(E id) {
        // Returns -1 both when the file is not cached and when its directory is missing.
        if (isFileInCache(id)) {
            try {
                return getCachedFile(id, false).length();
            } catch (IOException e) {
                return -1;
            }
        }
        else {
            return -1;
        }
    }


    public void deleteFile(E id) throws IOException {
        // The file is unregistered only after the disk delete succeeds; a missing file is a no-op.
        File file = getCachedFile(id, false);
        if (file.isFile() && file.exists()) {
            if (file.delete()) {
                spaceManager.fileRemoved(file);
            }
            else {
                logger.error("Edition file could not be removed! " + file);
            }
        }
    }


    public void deleteDir(E id) throws IOException {
        File file = getCachedDir(id);
        if (file.isDirectory() && file.exists()) {
            // Files are collected before the recursive delete, since they cannot be listed
            // afterwards. Each one is then unregistered individually.
            List<File> files = collectAllFiles(file);
            if (IOUtils.deleteDirRecursive(file)) {
                for (File f : files) {
                    spaceManager.fileRemoved(f);
                }
            }
            else {
                logger.error("Edition file could not be removed! " + file);
            }
        }
    }


    /**
     * Collects all files in a folder, recursively, into a collection.
     * 
     * @param file
     *            - starting point
     * @return a collected collection
     */
    private List<File> collectAllFiles(File file) {
        if (!file.isDirectory()) {
            return new ArrayList<File>();
        }
        List<File> files = new ArrayList<File>();
        File list[] = file.listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                files.addAll(collectAllFiles(list[i]));
            }
            else {
                files.add(list[i]);
            }
        }
        return files;
    }


    /**
     * Determines whether the file for the given edition id exists in cache.
     * 
     * @param id
     * @return true if file is in cache, false otherwise
     */
    protected final boolean isFileInCache(E id) {
        try {
            return getCachedFile(id, false).exists();
        } catch (IOException e) {
            logger.debug("Error while determining if file exists in cache! File id: " + id, e);
            return false;
        }
    }


    /**
     * Gets the full path to the cached edition.
     * 
     * @param id
     *            of the edition
     * @param createMissingDirs
     *            if should the needed directories be created
     * @return
     * @throws IOException
     *             if the directory for the file does not exists and could not be created
     */
    private File getCachedFile(E id, boolean createMissingDirs) throws IOException {
        // The directory comes from the id, and the id string is appended to it to form the file
        // path. removeOutdatedFiles reads ids back from these file names.
        String path = IOUtils.getDirectoryPath(cacheDirectory, id.toString());
        File file = new File(path + id.toString());
        File dir = file.getParentFile();
        // Directories are created only on the write path; readers get an IOException instead.
        if (createMissingDirs && !dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.exists()) {
            throw new IOException("Directory for cached does not exists and could not be created! " + file);
        }
        return file;
    }


    /**
     * Gets the full path to the cached edition dir.
     * 
     * @param id
     *            of the edition
     * @return
     * @throws IOException
     */
    private File getCachedDir(E id) throws IOException {
        String path = IOUtils.getDirectoryPath(cacheDirectory, id.toString());
        File file = new File(path);
        return file;
    }


    public Collection<String> removeOutdatedFiles(long ttl) throws RemoteException {
        Collection<File> removedFiles = spaceManager.removeOutdatedFiles(ttl);
        Collection<String> removedIds = new ArrayList<String>();
        for (File file : removedFiles) {
            // Only the file name is used, so ids are recovered as the file names produced by
            // getCachedFile.
            String stringId = file.getAbsoluteFile().getName();
            if (stringId != null) {
                removedIds.add(stringId);
            }
            else {
                logger.error("Removed file is not an edition! " + file);
            }
        }
        return removedIds;
    }


    public final long getCurrentCacheSize() {
        return spaceManager.getCurrentCacheSize();
    }


    public final long getMaxCacheSize() {
        return spaceManager.getMaxCacheSize();
    }


    public final void setMaxCacheSize(long newSize) {
        spaceManager.setMaxCacheSize(newSize);
    }


    public final int getNoOfCachedFiles() {
        return spaceManager.getNoOfCachedFiles();
    }


    public Date getOldestAccessDate() {
        return spaceManager.getOldestAccessDate();
    }


    /**
     * On an IOException or an interruption, the file is sent directly from the source. An
     * IllegalStateException, such as a file larger than the whole cache, is not caught here.
     */
    public void writeFileToStream(E fileId, boolean shouldBeCached, OutputStream stream) throws IOException {
        if (shouldBeCached) {
            try {
                cacheAndWrite(fileId, stream);
            } catch (InterruptedException e) {
                logger.error("Cache failed. Trying to send file directly.", e);
                writeWithoutCache(fileId, stream);
            } catch (IOException e) {
                logger.error("Cache failed. Trying to send file directly.", e);
                writeWithoutCache(fileId, stream);
            }
        }
        else {
            writeWithoutCache(fileId, stream);
        }
    }


    /**
     * Writes a file to a stream without any caching.
     * 
     * @param fileId
     * @param stream
     * @throws IOException
     */
    private void writeWithoutCache(E fileId, OutputStream stream) throws IOException {
        FileInputStream fileIs = null;
        try {
            long start = System.currentTimeMillis();
            if (logger.isDebugEnabled()) {
                logger.debug("Starting copying file " + fileId + " to stream directly...");
            }

            // The file is read straight from the FileSource and is not registered with the space
            // manager; it is deleted once written, as FileSource promises.
            File file = fs.getFile(fileId, cacheDirectory);
            fileIs = new FileInputStream(file);

            IOUtils.copyStream(fileIs, stream);
            fileIs.close();
            if (!file.delete()) {
                logger.warn("Failed to delete temporary file: " + file.getPath());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Copying file " + fileId + " to stream directly FINISHED in "
                        + (System.currentTimeMillis() - start) + " ms");
            }

        } catch (IOException e) {
            if (fileIs != null) {
                fileIs.close();
            }
            throw e;
        }
    }


    /**
     * After checking that a file with a given id is in cache, writes it to stream, or gets a file from FileSource, saves to cache and writes to stream.
     * 
     * @param fileId
     * @param stream
     * @throws IOException
     * @throws IllegalStateException
     * @throws InterruptedException
     */
    protected void cacheAndWrite(E fileId, OutputStream stream) throws IOException, IllegalStateException,
            InterruptedException {

        // A miss is counted only after cacheFile succeeds, so a failed fetch counts as neither a
        // hit nor a miss.
        if (!isFileInCache(fileId)) {
            cacheFile(fileId);
            misses += 1;
        }
        else {
            hits += 1;
        }
        writeFileToStreamFromCache(fileId, stream);
    }


    public final long getNoOfHits() {
        return hits;
    }


    public final long getNoOfMisses() {
        return misses;
    }


    /**
     * Deletes *.dlibra files from the cache directory that were last modified at least LAST_ACCESS_PERIOD (6 hours) ago.
     */
    protected void cleanTempFiles() {
        File tempFile = null;
        File[] files = cacheDirectory.listFiles();

        // Only the top level of cacheDirectory is scanned.
        for (int i = 0; i < files.length; i++) {
            tempFile = files[i];
            if (!tempFile.isDirectory()) {
                if (tempFile.getName().endsWith(".dlibra")) {
                    // Age comes from lastModified. The limit is 6 * 3600 * 1000 = 21600000 ms, and
                    // a file exactly that old is deleted.
                    if ((System.currentTimeMillis() - tempFile.lastModified()) >= LAST_ACCESS_PERIOD) {
                        tempFile.delete();
                    }
                }
            }
        }
    }

}
