/*
 * Keeps a file's content in memory and reloads it once the file's last-modified time passes the
 * stored one. Names ending in .xml or .properties load as Properties, others as text, so callers
 * must use the accessor matching the file name or the cast fails. All reads and reloads hold this
 * object's lock.
 */
package pl.welrelix.util;

import java.io.File;
import java.util.Properties;

/**
 * Checks if the file has been modified meanwhile and if so it updates the content of the file hold
 * in memory, i.e. reloads the file.
 */
public class ReloadablePropertiesFile
{
    private long modificationDate;

    private Object fileContent;

    private final File file;

    public ReloadablePropertiesFile(File file)
    {
        this.file = file;
        modificationDate = file.lastModified();
    }

    public boolean wasModified()
    {
        synchronized (this)
        {
            return modificationDate < file.lastModified();
        }
    }

    private void updateModificationDate()
    {
        synchronized (this)
        {
            modificationDate = file.lastModified();
        }
    }

    private Object getContent()
    {
        synchronized (this)
        {
            boolean isPropertiesFile = file.getName().endsWith(".xml")
                    || file.getName().endsWith(".properties");
            // The first call loads because the cache is still null.
            if (wasModified() || fileContent == null)
            {
                Object content = null;
                if (isPropertiesFile)
                    content = ResourcesUtils.loadProperties(file);
                else
                    content = ResourcesUtils.loadTextFile(file);
                // The date is updated only after a successful load, so a load that throws keeps
                // the old cache and retries on the next call.
                updateModificationDate();
                fileContent = content;
            }
            return fileContent;
        }
    }

    public Properties getContentAsProperties()
    {
        return (Properties) getContent();
    }

    public String getContentAsString()
    {
        return (String) getContent();
    }

    public File getFile()
    {
        return file;
    }
}
