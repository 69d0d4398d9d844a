package pl.welrelix.util.filecache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;

/**
 * Class responsible for checking the cache size and removing old files to free space for new.
 * 
 * 
 */
public class CacheSpaceManager {

    /**
     * log4j logger of this class.
     */
    private static final Logger logger = Logger.getLogger(CacheSpaceManager.class);

    /**
     * Max size in bytes.
     */
    private long maxCacheSize = 52428800;

    /**
     * Size in bytes.
     */
    private long currentCacheSize;

    /**
     * Maps files to their sizes in bytes.
     */
    private final Map<File, Long> filesToSizes = new HashMap<File, Long>();

    /**
     * Maps files to their last access dates.
     */
    private final Map<File, Date> filesToLastAccessDates = new HashMap<File, Date>();

    /**
     * Maps each last access date to collection of files accessed in this time.
     */
    private final MultiValueMap lastAccessDatesToFiles = MultiValueMap.decorate(new TreeMap<Date, File>());


    /**
     * Default constructor. Initialization of cache.
     * 
     * @param cacheDirectory
     *            directory where files are cached
     */
    public CacheSpaceManager(File cacheDirectory, long maxCacheSize) {
        // The argument is in MB and is stored in bytes, e.g. 50 gives 52428800. A non-positive
        // value keeps the field default, which is also 52428800.
        setMaxCacheSizeInternal(maxCacheSize * 1024 * 1024);
        // Every file already on disk gets this one start date, so they all share the oldest bucket
        // and are evicted before anything added or accessed later.
        currentCacheSize = calculateSizeAndInit(cacheDirectory, new Date());
        logger.info("Cache disk space initialized. Currently " + getNoOfCachedFiles() + " files and total (in bytes) "
                + currentCacheSize);
        // Existing content may already exceed the limit, e.g. after a restart with a smaller size,
        // so trimming happens during construction.
        checkCacheSize();
    }


    /**
     * Checks the current cache size against the max allowed size and releases some space if necessary.
     */
    private void checkCacheSize() {
        if (currentCacheSize > maxCacheSize) {
            logger.info("Current cache size is larger than allowed maximum size! [" + currentCacheSize + "/"
                    + maxCacheSize + "]");
            // Asks only for the excess, e.g. 60 MB held against a 50 MB maximum frees about 10 MB.
            freeSpace(currentCacheSize - maxCacheSize);
        }
    }


    /**
     * Calculates size of cache by calculating size of all files present in cache directory. Initializes other control
     * structures (map of files to sizes and to last access dates).
     * 
     * @param directory
     *            cache directory
     * @param lastAccessDate
     *            initial last access date
     * @return cache size in bytes
     */
    private long calculateSizeAndInit(File directory, Date lastAccessDate) {
        long size = 0;

        // Walks subdirectories recursively; only regular files are tracked, and directories
        // themselves are never entries in the maps. A directory that is missing or cannot be
        // listed holds nothing.
        File[] children = directory.listFiles();
        if (children == null) {
            return size;
        }
        for (File child : children) {
            if (child.isFile()) {
                size += child.length();
                filesToSizes.put(child, child.length());
                filesToLastAccessDates.put(child, lastAccessDate); // init to some
                                                                    // date
                lastAccessDatesToFiles.put(lastAccessDate, child); // init
            }
            else if (child.isDirectory()) {
                size += calculateSizeAndInit(child, lastAccessDate);
            }
        }
        return size;
    }


    /**
     * A single file larger than the whole cache can never fit, so it is rejected here instead of
     * emptying the cache for nothing.
     */
    public synchronized void assureSpaceInCache(long requiredSpace) throws IllegalStateException {
        if (requiredSpace > maxCacheSize) {
            throw new IllegalStateException("Not enough cache space! Requested: " + requiredSpace
                    + ". Max cache size: " + maxCacheSize);
        }

        // When space is short, the full requested amount is freed, not just the shortfall. For
        // example, with a 50 MB maximum, 45 MB held and 10 MB requested, about 10 MB is evicted.
        if (requiredSpace > (maxCacheSize - currentCacheSize)) {
            freeSpace(requiredSpace);
        }
    }


    /**
     * Logic of cache control. Removes files until enough space is released (approximately).
     * 
     * @param requiredSpace
     *            required additional space
     */
    private void freeSpace(long requiredSpace) {
        // ATTENTION! currentCacheSize must be recalculated in methods
        // invoked in this method!
        long savedSpace = 0;
        // Selection is finished before any deletion, because deleting calls fileRemoved, which
        // changes lastAccessDatesToFiles while its key set would still be iterated.
        Collection<File> filesToRemove = new ArrayList<File>();

        // The map is backed by a TreeMap, so dates come in ascending order and the least recently
        // accessed files are chosen first.
        Set dates = lastAccessDatesToFiles.keySet();
        for (Object dateO : dates) {
            Collection files = lastAccessDatesToFiles.getCollection(dateO);
            for (Object fileO : files) {
                File file = (File) fileO;
                filesToRemove.add(file);
                // Sizes are read from disk here, not from filesToSizes. The last chosen file may
                // overshoot the target.
                savedSpace += file.length();
                if (savedSpace >= requiredSpace) {
                    break;
                }
            }

            // The inner break leaves only the file loop; this check also ends the date loop.
            if (savedSpace >= requiredSpace) {
                break;
            }
        }
        // changes size of cache!
        long reallySavedSpace = deleteFilesFromDiskAndCache(filesToRemove);
        logger.debug("Cache cleanup finished. Requested space: " + requiredSpace + " Space assigned to be freed: "
                + savedSpace + " Really freed space: " + reallySavedSpace);

        // TODO removing directories?
    }


    /**
     * Deletes files and removes all the references from cache asserting that cache is not removed in the meantime.
     * 
     * @param filesToRemove
     *            collection of files to be removed
     * @return real size of freed space
     */
    private long deleteFilesFromDiskAndCache(Collection<File> filesToRemove) {
        long reallySavedSpace = 0;
        Iterator<File> iter = filesToRemove.iterator();
        //there is a possibility, that some files cannot be removed, so we have to take care, not to remove inexistent files from cache data structures!
        while (iter.hasNext()) {
            // Only files actually deleted from disk are unregistered. Files that fail to delete
            // are dropped from the caller's collection, so it ends up listing only deleted files.
            File file = iter.next();
            if (file.delete()) {
                long length = fileRemoved(file);
                reallySavedSpace += length;
            }
            else {
                logger.error("Could not delete file " + file);
                iter.remove();
            }
        }
        return reallySavedSpace;
    }


    /**
     * Adds size of given file to current cache size. If necessary invokes freeSpace method.
     * 
     * @param addedFile
     *            added file
     * @param addedDate
     *            last access date of added file (by default equals to current date)
     */
    public synchronized void fileAdded(File addedFile, Date addedDate) {
        // The length is read when this is called, so the file must already be complete on disk.
        long length = addedFile.length();
        filesToSizes.put(addedFile, length);
        filesToLastAccessDates.put(addedFile, addedDate);
        lastAccessDatesToFiles.put(addedDate, addedFile);

        currentCacheSize += length;

        // Eviction runs oldest first, so the file just added goes last unless addedDate is older
        // than other entries.
        checkCacheSize();
    }


    /**
     * Subtracts from current cache size the size of removed file and removes all its information.
     * 
     * @param removedFile
     *            removed file
     * @return returns the size of removed file
     */
    public synchronized long fileRemoved(File removedFile) {
        // The date entry is the presence check; an untracked file changes nothing and reports 0
        // bytes.
        Date date = filesToLastAccessDates.remove(removedFile);
        if (date == null) {
            logger.warn("Cache inconsistent! Removed file: '" + removedFile);
            return 0;
        }

        Collection files = lastAccessDatesToFiles.getCollection(date);
        files.remove(removedFile);
        // Empty date buckets are dropped, so every key in lastAccessDatesToFiles has at least one
        // file. freeSpace and getOldestAccessDate rely on this.
        if (files.size() == 0) {
            lastAccessDatesToFiles.remove(date);
        }

        Long length = filesToSizes.remove(removedFile);
        currentCacheSize -= (length == null ? 0 : length);

        return length == null ? 0 : length;
    }


    /**
     * Control structures are modified according to the given current date.
     * 
     * @param accessedFile
     *            accessed file
     * @param accessedDate
     *            date of accessed file (current date)
     */
    public synchronized void fileAccessed(File accessedFile, Date accessedDate) {
        Date previousAccess = filesToLastAccessDates.get(accessedFile);
        filesToLastAccessDates.put(accessedFile, accessedDate);
        // The new entry is added before the old one is removed. If both dates are equal, the
        // bucket holds the file twice, and removing one occurrence leaves it listed once. An
        // untracked file gets date entries here but no size entry.
        lastAccessDatesToFiles.put(accessedDate, accessedFile);

        if (previousAccess != null) {
            Collection collection = lastAccessDatesToFiles.getCollection(previousAccess);
            if (collection != null) {
                collection.remove(accessedFile);
                if (collection.size() == 0) {
                    lastAccessDatesToFiles.remove(previousAccess);
                }
            }
        }
    }


    /**
     * Removes all files accessed before "now - ttl". This method may be used by cron to clean the cache.
     * 
     * @param ttl
     *            time to live (in ms)
     * @return collection of removed files
     */
    public synchronized Collection<File> removeOutdatedFiles(long ttl) {
        Collection<File> filesToRemove = new ArrayList<File>();

        // ttl is in milliseconds; e.g. 3600000 selects files last accessed more than one hour ago.
        // A date equal to the deadline is kept.
        Date deadline = new Date((new Date()).getTime() - ttl);
        for (Object dateO : lastAccessDatesToFiles.keySet()) {
            Date date = (Date) dateO;
            if (date.before(deadline)) {
                Collection c = lastAccessDatesToFiles.getCollection(dateO);
                if (c != null) {
                    // Files are collected first and deleted afterwards, because deletion modifies
                    // the map being iterated.
                    filesToRemove.addAll(c);
                }
            }
        }

        // changes size of cache!
        long size = deleteFilesFromDiskAndCache(filesToRemove);

        logger.debug("Deleted " + filesToRemove.size() + " outdated files. Total deleted size: " + size);
        return filesToRemove;
    }


    /**
     * Returns current size of cache.
     * 
     * @return current size of cache (in MB)
     */
    public final synchronized long getCurrentCacheSize() {
        // Rounds to the nearest MB; e.g. 1572864 bytes gives 2, and anything under 524288 bytes
        // gives 0.
        return Math.round(currentCacheSize / (1024.0 * 1024.0));
    }


    /**
     * Returns maximum allowed size of cache.
     * 
     * @return max size of cache (in MB)
     */
    public synchronized long getMaxCacheSize() {
        return Math.round(maxCacheSize / (1024.0 * 1024.0));
    }


    /**
     * Sets the max size of cache.
     * 
     * @param newSize
     *            (in MB)
     */
    public synchronized void setMaxCacheSize(long newSize) {
        // The argument is in MB. A lower limit evicts immediately, while a non-positive one is
        // ignored.
        setMaxCacheSizeInternal(newSize * 1024 * 1024);
        checkCacheSize();
    }


    private void setMaxCacheSizeInternal(long newSize) {
        if (newSize > 0) {
            maxCacheSize = newSize;
        }
        else {
            logger.warn("Illegal cache size: " + newSize + ". Using previous/default value: " + maxCacheSize);
        }
    }


    /**
     * Returns number of files in cache.
     * 
     * @return number of files in cache.
     */
    public synchronized int getNoOfCachedFiles() {
        // Counts size entries only, so files known only through fileAccessed are not included.
        return filesToSizes.size();
    }


    /**
     * Returns the time stamp of the oldest accessed file.
     * 
     * @return the time stamp of the oldest accessed file
     */
    public synchronized Date getOldestAccessDate() {
        ArrayList<Date> arrayList = new ArrayList<Date>(lastAccessDatesToFiles.keySet());
        if (arrayList.isEmpty()) {
            return null;
        }
        // Null when nothing is tracked.
        return Collections.min(arrayList);
    }
}
