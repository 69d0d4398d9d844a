package pl.welrelix.util.filecache;

import java.io.File;
import java.io.IOException;

/**
 * A simple interface through which SimpleFileCache gets files that should be written to an OutputStream.
 * 
 * @param <E>
 */
public interface FileSource<E> {

    /**
     * Implementation of this method should return the File with given id (if temporary, then in the cacheDirectory). The File WILL BE MOVED if possible or deleted,
     * so caller don't bother deleting it.
     * 
     * @param fileId
     *            id, with whom the file may be obtained
     * @param cacheDirectory
     *            directory, in which the File should be created in case of need
     * @return
     * @throws IOException
     */
    File getFile(E fileId, File cacheDirectory) throws IOException;

}
