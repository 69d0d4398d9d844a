package pl.welrelix.util;

import java.io.File;

/**
 * Manages the last modification date of a file.
 */
public class ObservableFile
{
    private long modificationDate;

    private final File file;

    public ObservableFile(File file)
    {
        this.file = file;
        // lastModified gives 0 for a missing file, so a file created later counts as modified,
        // while a deleted one does not.
        modificationDate = file.lastModified();
    }

    /**
     * Checks if the file has been modified since the last check.
     * 
     * @return true if the file is newer than the stored modification date
     */
    public boolean wasModified()
    {
        synchronized (this)
        {
            // Only a strictly newer timestamp counts; a change within the file system's timestamp
            // resolution is not seen.
            return modificationDate < file.lastModified();
        }
    }

    /**
     * Updates the internal modification date of the file.
     */
    public void updateModificationDate()
    {
        synchronized (this)
        {
            modificationDate = file.lastModified();
        }
    }

    public File getFile()
    {
        return file;
    }
}
