package pl.welrelix.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Provides useful methods for I/O.
 */
public class IOUtils
{
    /**
     * 131072 bytes, shared by copyStream, the zip reads and preprocessEntry.
     */
    private static final int BUFFER_SIZE = 0x20000; // 128K

    private static final String BUILD_NUMBER_FILE = "/version.properties";

    private static final String VERSION_NUMBER_MAJOR_PROPERTY_NAME = "version.number.major";

    private static final String VERSION_NUMBER_MINOR_PROPERTY_NAME = "version.number.minor";

    private static final Logger logger = Logger.getLogger(IOUtils.class);


    /** copies input stream to output stream */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException
    {
        // With a non-empty buffer, read blocks until it returns at least one byte or -1, so the
        // loop ends only at end of stream. Neither stream is closed here; that stays with the
        // caller.
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) > 0)
            os.write(buffer, 0, bytesRead);
    }


    /** creates dirs on specified path, if the dirs don't exists */
    public static void createDirs(String path)
    {
        // Does nothing if the path already exists, even as a plain file. The result of mkdirs is
        // not checked.
        File contentDirFile = new File(path);
        if (!contentDirFile.exists())
            contentDirFile.mkdirs();
    }


    /** returns value of property for given resource name */
    public static String getProperty(String fileName, String propertyName)
            throws IOException
    {
        // Names starting with '/' are resolved from the classpath root, others relative to this
        // class's package. A missing resource and a missing key both yield the text "unknown".
        InputStream buildStream = IOUtils.class.getResourceAsStream(fileName);
        if (buildStream != null)
        {
            Properties buildProps = new Properties();
            try
            {
                buildProps.load(buildStream);
            }
            finally
            {
                buildStream.close();
            }
            return buildProps.getProperty(propertyName, "unknown");
        }
        else
            return "unknown";
    }


    /** returns major and minor version number */
    public static String getVersion()
    {
        try
        {
            // Example: major "2 " and minor " 5" give "2 5". A read failure gives "unknown" for
            // the whole result, not per part.
            String major = IOUtils.getProperty(BUILD_NUMBER_FILE,
                VERSION_NUMBER_MAJOR_PROPERTY_NAME);
            if (major == null)
                major = "unknown";
            String minor = IOUtils.getProperty(BUILD_NUMBER_FILE,
                VERSION_NUMBER_MINOR_PROPERTY_NAME);
            if (minor == null)
                minor = "unknown";
            return major.trim() + " " + minor.trim();
        }
        catch (IOException e)
        {
            return "unknown";
        }
    }


    /** returns major version number */
    public static String getMajorVersion()
    {
        try
        {
            // Same lookup as getVersion, but only the trimmed major part is returned.
            String major = IOUtils.getProperty(BUILD_NUMBER_FILE,
                VERSION_NUMBER_MAJOR_PROPERTY_NAME);
            if (major == null)
                major = "unknown";
            return major.trim();
        }
        catch (IOException e)
        {
            return "unknown";
        }
    }


    /** returns major version number read from the given resource */
    public static String getMajorVersion(String fileName)
    {
        try
        {
            // Like getMajorVersion(), with fileName resolved as in getProperty.
            String major = IOUtils.getProperty(fileName,
                VERSION_NUMBER_MAJOR_PROPERTY_NAME);
            if (major == null)
                major = "unknown";
            return major.trim();
        }
        catch (IOException e)
        {
            return "unknown";
        }
    }


    /**
     * Saves a list of files in a zipped archive.
     * 
     * @param dest
     *            stream to which the zip will be saved
     * @param files
     *            list of files to zip
     * @param zipPaths
     *            list of paths under which the zipped files should be saved
     * @param comment
     *            optional comment, saved in the zip file and a readme.txt within
     *            the zip file
     * @param zipMethod
     *            e.g. ZipOutputStream.DEFLATED
     * @return OutputStream given as parameter
     * @throws IOException
     */
    public static OutputStream getZipped(OutputStream dest,
            List<File> files, List<String> zipPaths, String comment, int zipMethod)
            throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(dest);
        // The method set here is the default for every entry added below. STORED entries need
        // their size and CRC set before putNextEntry, or ZipOutputStream throws a ZipException.
        out.setMethod(zipMethod);

        if (comment != null)
        {
            out.setComment(comment);
            ZipEntry entry = new ZipEntry("readme.txt");

            // Size and CRC come from the same UTF-8 bytes that are written below, so they match
            // the stored data.
            if (zipMethod == ZipOutputStream.STORED)
            {
                byte[] bytes = comment.getBytes("UTF-8");
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
            }

            out.putNextEntry(entry);
            ByteArrayInputStream infoStream = new ByteArrayInputStream(
                    comment.getBytes("UTF-8"));
            copyStream(infoStream, out);
            infoStream.close();
        }

        // files and zipPaths are paired by index, so zipPaths needs at least as many elements as
        // files.
        for (int i = 0; i < files.size(); i++)
        {
            File file = files.get(i);
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(fileInputStream,
                    BUFFER_SIZE);
            try
            {
                ZipEntry entry = new ZipEntry(zipPaths.get(i));

                // For STORED the file is read twice: once for size and CRC, once for the content.
                if (zipMethod == ZipOutputStream.STORED)
                    preprocessEntry(entry, file);

                out.putNextEntry(entry);
                copyStream(origin, out);
            }
            finally
            {
                origin.close();
            }
        }
        // Closing the zip stream writes the central directory and also closes dest, so the
        // returned stream is already closed.
        out.close();
        return dest;
    }


    /**
     * Sets the file size and its CRC in the zip entry.
     * 
     * @param entry
     * @param file
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void preprocessEntry(ZipEntry entry, File file)
            throws FileNotFoundException, IOException
    {
        // The size comes from the file length and the CRC from reading the file. The file must not
        // change before the later copy, or the entry header won't match the data.
        entry.setSize(file.length());
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                file));
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            CRC32 crc = new CRC32();
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1)
                crc.update(buffer, 0, bytesRead);
            entry.setCrc(crc.getValue());
        }
        finally
        {
            bis.close();
        }
    }


    /**
     * Get repository path for given identifier and repository path.
     * 
     * @param baseDir
     *            repository directory
     * @param id
     *            identifier
     * @throws IOException
     */
    public static String getDirectoryPath(File baseDir, String id)
            throws IOException
    {
        // The canonical path gets a trailing separator because the String overload appends
        // directory levels directly.
        String path = baseDir.getCanonicalPath();
        if (!path.endsWith(File.separator))
            path += (File.separator);
        return getDirectoryPath(path, id);
    }


    /**
     * Get repository path for given identifier and repository path.
     * 
     * @param basePath
     *            repository path (must end with '/')
     * @param baseName
     *            identifier
     */
    public static String getDirectoryPath(String basePath, String baseName)
    {
        // Example: basePath "/repo/" with baseName "abcd" gives "/repo/a/b/c/". A baseName of 0 or
        // 1 characters returns basePath unchanged.
        StringBuffer repoPath = new StringBuffer(basePath);
        // every character but the last one becomes a directory level
        for (int i = 0; i < baseName.length() - 1; i++)
        {
            repoPath.append(String.valueOf(baseName.charAt(i)));
            repoPath.append(File.separator);
        }
        return repoPath.toString();
    }


    /**
     * Opens a stream to the given URL. Credentials given in the URL are sent as
     * basic authorization, gzip and deflate responses are decoded.
     */
    public static InputStream getInputStreamFromURL(String urlString)
            throws MalformedURLException, IOException
    {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        // Authority "user:pw@host:8080" gives the credentials "user:pw", Base64-encoded from the
        // platform default charset. Using lastIndexOf lets the user part itself contain '@'.
        String auth = url.getAuthority();
        int lastIndexOf = auth.lastIndexOf("@");
        if (lastIndexOf > -1)
        {
            auth = auth.substring(0, lastIndexOf);
            auth = Base64.getEncoder().encodeToString(auth.getBytes());
            connection.setRequestProperty("Authorization", "Basic " + auth);
        }

        // Request headers must be set before connect(); URLConnection rejects them afterwards.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.connect();

        String encoding = connection.getContentEncoding();
        InputStream resultingInputStream = null;

        // Content-Encoding is matched case-insensitively; any other value, or none, returns the
        // raw stream. The deflate branch uses a nowrap Inflater, so it reads raw deflate data
        // without a zlib header.
        if (encoding != null && encoding.equalsIgnoreCase("gzip"))
            resultingInputStream = new GZIPInputStream(connection.getInputStream());
        else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
            resultingInputStream = new InflaterInputStream(connection.getInputStream(),
                    new Inflater(true));
        else
            resultingInputStream = connection.getInputStream();

        return resultingInputStream;
    }


    /**
     * Helper method to copy a file.
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copy(File src, File dst)
            throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new FileInputStream(src);
            // dst is created or truncated before any byte is copied.
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
        finally
        {
            // The nested finally still closes out when closing in throws.
            try
            {
                if (in != null)
                    in.close();
            }
            finally
            {
                if (out != null)
                    out.close();
            }
        }
    }


    /**
     * Helper method to unzip a zip file.
     * 
     * @param destinationDir
     *            directory to which files will be unzipped
     * @param zipFile
     *            zip file to unzip
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void unzip(ZipFile zipFile, File destinationDir)
            throws FileNotFoundException, IOException
    {
        logger.debug("ZipFile's path name: " + zipFile.getName());
        if (!destinationDir.exists())
            destinationDir.mkdirs();

        // The trailing separator keeps a sibling such as "/out2" from passing the prefix check for
        // "/out".
        String destinationPath = destinationDir.getCanonicalPath();
        if (!destinationPath.endsWith(File.separator))
            destinationPath += File.separator;

        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
        {
            ZipEntry entry = entries.nextElement();
            // Directory entries are skipped. Directories are created only as parents of files, so
            // empty ones are not recreated.
            if (!entry.isDirectory())
            {
                logger.debug("Creating file: " + entry.getName());
                File file = new File(destinationDir, entry.getName());
                // entries pointing outside the destination directory are skipped
                if (!file.getCanonicalPath().startsWith(destinationPath))
                {
                    logger.warn("Skipping zip entry outside destination directory: " + entry.getName());
                    continue;
                }
                File parentFile = file.getParentFile();
                if (parentFile != null)
                    parentFile.mkdirs();

                InputStream inputStream = zipFile.getInputStream(entry);
                FileOutputStream outputStream = null;
                try
                {
                    // An existing file at the target is overwritten.
                    outputStream = new FileOutputStream(file);
                    copyStream(inputStream, outputStream);
                }
                finally
                {
                    inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                }
            }
        }
    }


    /**
     * creates temp directory
     * 
     * @param prefix
     *            directory prefix
     * @return File object representing temp directory
     * @throws IOException
     */
    public static File createTempDirectory(String prefix)
            throws IOException
    {
        // createTempFile reserves a unique name in the default temp directory. That file is then
        // replaced by a directory of the same name. The prefix needs at least three characters,
        // and the empty suffix keeps ".tmp" off the name.
        File tempDir = File.createTempFile(prefix, "", null);
        if (!tempDir.delete())
            throw new IOException("Error occurred while creating temp directory");
        if (!tempDir.mkdir())
            throw new IOException("Error occurred while creating temp directory");
        return tempDir;
    }


    /**
     * recursively deletes dir
     * 
     * @param dir
     */
    public static boolean deleteDirRecursive(File dir)
    {
        // Subdirectories are emptied first. A failed delete of a plain file is not reported by
        // itself, but it leaves dir non-empty, so the final delete returns false. A path that
        // cannot be listed goes straight to that delete.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    boolean res = deleteDirRecursive(f);
                    if (!res)
                        logger.warn("Deleting dir " + f.getAbsolutePath() + " failed!");
                }
                else
                    f.delete();
            }
        }
        return dir.delete();
    }


    /**
     * Replaces all references to the system variables with their value in the
     * parameters of the configuration.
     */
    public static void replaceSystemVariables(Properties p)
    {
        // Only values change; keys are kept. References to names that have no system property stay
        // in the text.
        Properties sysProps = System.getProperties();
        Enumeration<?> paramEnum = p.propertyNames();
        // Matches "${", a name of word characters and dots, then "}", as in "${user.home}/data".
        Pattern pattern = Pattern.compile("\\$\\{[\\w\\.]+\\}");

        while (paramEnum.hasMoreElements())
        {
            String paramName = paramEnum.nextElement().toString();
            String paramValue = p.getProperty(paramName);
            paramValue = replaceProperties(sysProps, pattern, paramValue);
            p.setProperty(paramName, paramValue);
        }
    }


    /**
     * Replaces all references to the system variables in a string by their
     * value.
     */
    public static String replaceSystemVariables(String str)
    {
        Properties sysProps = System.getProperties();
        Pattern pattern = Pattern.compile("\\$\\{[\\w\\.]+\\}");

        return replaceProperties(sysProps, pattern, str);
    }


    /**
     * Replaces all occurences of the property references in the pattern with the
     * values taken from the properties.
     */
    private static String replaceProperties(Properties sysProps, Pattern pattern,
            String paramValue)
    {
        Matcher matcher = pattern.matcher(paramValue);
        while (matcher.find())
        {
            // Strips "${" and "}": "${user.home}" gives "user.home".
            String sysName = matcher.group();
            sysName = matcher.group().substring(2, sysName.length() - 1);

            String sysValue = sysProps.getProperty(sysName);
            if (sysValue != null)
            {
                // Replaces every occurrence of this reference at once, so later matches of the
                // same name find nothing left to change.
                paramValue = paramValue.replace("${" + sysName + "}", sysValue);
            }
        }
        return paramValue;
    }

}
