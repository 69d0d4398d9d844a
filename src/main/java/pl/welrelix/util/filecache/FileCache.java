package pl.welrelix.util.filecache;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

/**
 * Interface representing a file cache logic, which enables to write a file to stream preferably from cache.
 * 
 * @param <E>.
 */
public interface FileCache<E> {

    /**
     * Writes file to a stream using cache.
     * 
     * @param fileId
     *            id of file to be written
     * @param shouldBeCached
     *            should the file be cached
     * @param stream
     *            output stream to which file will be written
     * @throws IOException
     *             if anything goes wrong
     */
    void writeFileToStream(E fileId, boolean shouldBeCached, OutputStream stream) throws IOException;


    /**
     * Deletes a file from cache.
     * 
     * @param id
     *            file id.
     * @throws IOException
     */
    void deleteFile(E id) throws IOException;


    /**
     * Deletes a directory from cache.
     * 
     * @param id
     *            directory id.
     * @throws IOException
     */
    void deleteDir(E id) throws IOException;


    /**
     * Removes oldest files if the time since last access exceeds the ttl. Does nothing otherwise.
     * 
     * @param ttl
     *            time to live
     * @return a collection of evicted files' ids
     * @throws RemoteException
     */
    Collection<String> removeOutdatedFiles(long ttl) throws RemoteException;


    /**
     * Gets the size of all files in the cache.
     * 
     * @return size in MB
     */
    long getCurrentCacheSize();


    /**
     * Gets the maximum size of all files in the cache.
     * 
     * @return size in MB
     */
    long getMaxCacheSize();


    /**
     * Sets the maximum size of all files in the cache.
     * 
     * @param newSize
     *            in MB
     */
    void setMaxCacheSize(long newSize);


    /**
     * Gets the number of files in the cache.
     * 
     * @return the number of files in the cache
     */
    int getNoOfCachedFiles();


    /**
     * Gets the last access date of the oldest file.
     * 
     * @return last access date of the oldest file
     */
    Date getOldestAccessDate();


    /**
     * Gets the number of hits (the number of times cache was used to send a file to client without sending a request to
     * the data source for the file).
     * 
     * @return the number of hits
     */
    long getNoOfHits();


    /**
     * Gets the number of misses (the number of times a file had to be retrieved by request to the data source and not
     * from the cache).
     * 
     * @return the number of misses
     */
    long getNoOfMisses();


    /**
     * Gets the size of the given file from cache.
     * 
     * @param id
     *            file id
     * @return size of file
     */
    long getFileSize(E id);

}
