package pl.welrelix.util.filecache;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.welrelix.util.AlternatingReadersWritersMonitor;

/**
 * Class responsible for locking concurrent access to the cache. To lock the cache you must use the startReading/stopReading and/or startWriting/stopWriting methods,
 * which operate in the same way like an AlternatingReadersWritersMonitor. <br/>
 * removeLock should be invoked by the outside-standing lock keeper when a lock from important resource should be removed, for instance after a file was moved by
 * removeOutdatedFiles method. <br/>
 * lockCache and unlockCache should lock and unlock the whole cache in an AlternatingReadersWritersMonitor way. <br/>
 * 
 */
public class FileCacheLockManager {

    /** For locking cache. */
    private final AlternatingReadersWritersMonitor cacheMonitor = new AlternatingReadersWritersMonitor();

    /**
     * Keys are fileIds, values locks from these files.
     */
    private final Map<String, AlternatingReadersWritersMonitor> fileMonitors = new HashMap<String, AlternatingReadersWritersMonitor>();

    /**
     * Keys are fileIds, values are number of usages of these files.
     */
    private final Map<String, Integer> fileMonitorsUsage = new HashMap<String, Integer>();


    /**
     * Starts writing to file with given id.
     * 
     * @param fileId
     * @throws InterruptedException
     */
    public void startWriting(String fileId) throws InterruptedException {
        // The cache is held in shared mode for the whole per-file operation, so lockCache waits
        // until no file is being read or written and then blocks new ones. The cache lock is taken
        // before the file monitor.
        cacheMonitor.startReading(getClass().getName() + " startReading in startWriting ");
        // Every start registers one usage of the id; the matching stop must release it.
        AlternatingReadersWritersMonitor fileMon = getFileMonitor(fileId, true);
        if (fileMon != null) {
            try {
                fileMon.startWriting(getClass().getName() + " startWriting fileId " + fileId);
            } catch (InterruptedException e) {
                // An interrupted wait gives back the usage and the shared cache lock taken above.
                getFileMonitor(fileId, false);
                cacheMonitor.stopReading(getClass().getName() + " stopReading in startWriting ");
                throw e;
            }
        }
    }


    /**
     * Stops writing to file with given id.
     * 
     * @param fileId
     */
    public void stopWriting(String fileId) {
        // Locks are released in reverse order: the file monitor first, then the shared cache lock.
        AlternatingReadersWritersMonitor fileMon = getFileMonitor(fileId, false);
        if (fileMon != null) {
            fileMon.stopWriting(getClass().getName() + " stopWriting fileId " + fileId);
        }
        cacheMonitor.stopReading(getClass().getName() + " stopReading in stopWriting ");
        // The exception is thrown only after the cache lock is released, so an unknown id never
        // leaves the cache held.
        if (fileMon == null) {
            throw new IllegalStateException("Given file was not locked! " + fileId);
        }
    }


    /**
     * Starts reading from file with given id.
     * 
     * @param fileId
     * @throws InterruptedException
     */
    public void startReading(String fileId) throws InterruptedException {
        cacheMonitor.startReading(getClass().getName() + " startReading in startReading ");
        AlternatingReadersWritersMonitor fileMon = getFileMonitor(fileId, true);
        if (fileMon != null) {
            try {
                fileMon.startReading(getClass().getName() + " startReading fileId " + fileId);
            } catch (InterruptedException e) {
                // An interrupted wait gives back the usage and the shared cache lock taken above.
                getFileMonitor(fileId, false);
                cacheMonitor.stopReading(getClass().getName() + " stopReading in startReading ");
                throw e;
            }
        }
    }


    /**
     * Stops reading from file with given id.
     * 
     * @param fileId
     */
    public void stopReading(String fileId) {
        AlternatingReadersWritersMonitor fileMon = getFileMonitor(fileId, false);
        if (fileMon != null) {
            fileMon.stopReading(getClass().getName() + " stopReading fileId " + fileId);
        }
        cacheMonitor.stopReading(getClass().getName() + " stopReading in stopReading ");
        if (fileMon == null) {
            throw new IllegalStateException("Given file was not locked! " + fileId);
        }
    }


    /**
     * Locks the whole cache with write lock.
     * 
     * @throws InterruptedException
     */
    public void lockCache() throws InterruptedException {
        cacheMonitor.startWriting(getClass().getName() + " lockCache ");
    }


    /**
     * Removes lock concerning file with given id. The id is removed from all the locks maps.<br/>
     * Note that there still may be threads obtaining locks from the removed monitor, but they still will be used and the locks will work correctly. The only drawback
     * is that potential subsequent threads will use the new monitor (since there is none associated with the file in the fileMonitors map) and thus will not work
     * correctly with the old one - so locking will fail!
     * 
     * @param fileId
     */
    public void removeLock(String fileId) {
        // MUST be atomic for fileMonitors and fileMonitorsUsage!
        // No synchronization upon AlternatingReadersWritersMonitor!
        AlternatingReadersWritersMonitor fileMon = null;
        // Both maps change under the same lock as getFileMonitor, so a monitor and its usage count
        // are always dropped together.
        synchronized (fileMonitors) {
            fileMon = fileMonitors.remove(fileId);
            fileMonitorsUsage.remove(fileId);
        }
        if (fileMon == null) {
            Logger.getRootLogger().warn("No monitor for file " + fileId + ".");
        }
    }


    /**
     * Unlocks cache locked with lockCache method.
     */
    public void unlockCache() {
        cacheMonitor.stopWriting(getClass().getName() + " unlockCache ");
    }


    /**
     * Creates new lock (monitor) for the given fileId if does not exist with increasing usage of this file. If it does exist - increases its usage and returns it.<br/>
     * In the second case (i.e. the monitor already exists) one must be sure, that this method with the same fileId and start set to false will be invoked, so the
     * usage will be correctly managed.
     * 
     * @param fileId
     * @param start
     * @return
     */
    private AlternatingReadersWritersMonitor getFileMonitor(String fileId, boolean start) {
        // Monitors are reference counted: each start adds one and each stop subtracts one. At
        // zero, both entries are dropped so the maps do not grow with every id. For example, two
        // readers raise the count to 2; after both stop it reaches 0 and the monitor is removed.
        AlternatingReadersWritersMonitor fileMon = null;
        // synchronizing here to prevent others from obtaining locks maybe for last time
        synchronized (fileMonitors) {
            fileMon = fileMonitors.get(fileId);
            if (start) {
                if (fileMon == null) {
                    fileMon = new AlternatingReadersWritersMonitor();
                    fileMonitors.put(fileId, fileMon);
                }

                // increase usage for the file
                Integer usage = fileMonitorsUsage.get(fileId);
                if (usage == null) {
                    usage = 1;
                }
                else {
                    usage += 1;
                }
                fileMonitorsUsage.put(fileId, usage);
            }
            else {
                // A stop with no monitor returns null, which the callers turn into an
                // IllegalStateException.
                if (fileMon == null) {
                    Logger.getRootLogger().warn("No monitor for file " + fileId + " while stopping. Deadlock possible...");
                }
                // decrease usage for the file
                Integer usage = fileMonitorsUsage.get(fileId);
                if (usage == null) {
                    Logger.getRootLogger().warn("Unlocking file with no usage data. Id: " + fileId);
                }
                else {
                    usage -= 1;
                }

                // A missing count is treated as 0, so an unknown id has any leftover entries
                // cleared.
                if (usage == null || usage < 0) {
                    Logger.getRootLogger().warn("File usage is negative (" + usage + "). Setting to 0. Id: " + fileId);
                    usage = 0;
                }

                if (usage == 0) {
                    fileMonitors.remove(fileId);
                    fileMonitorsUsage.remove(fileId);
                }
                else {
                    fileMonitorsUsage.put(fileId, usage);
                }
            }
        }

        return fileMon;
    }
}
