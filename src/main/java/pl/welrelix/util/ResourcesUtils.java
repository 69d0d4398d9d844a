package pl.welrelix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Provides useful methods used to obtain resources like plain text files, strings etc.
 */
public class ResourcesUtils
{
    private static final Logger logger = Logger.getLogger(ResourcesUtils.class);

    /** The encoding used when reading text files (character sequences). */
    public final static String DEFAULT_TEXT_FILE_ENCODING = "UTF-8";


    /**
     * loads contents of input file to properties ( assumes that specified file (.properties or
     * .xml format) exists
     * 
     * @param propsFile
     *            - properties file
     */
    public static Properties loadProperties(File propsFile)
    {
        try (InputStream is = new FileInputStream(propsFile))
        {
            Properties props = new Properties();
            // Only the name decides the format: ".xml" uses the XML properties format, anything
            // else the plain key=value format, read as ISO 8859-1.
            if (propsFile.getName().endsWith(".xml"))
                props.loadFromXML(is);
            else
                props.load(is);
            return props;
        }
        catch (IOException e)
        {
            // Any read failure becomes an unchecked exception, so callers need not handle
            // IOException.
            throw new RuntimeException("Cannot load language properties file: " + propsFile.toString(), e);
        }
    }


    /**
     * loads content of the given file
     * 
     * @param inFile
     *            - file
     * @return String containing file contents
     */
    public static String loadTextFile(File inFile)
    {
        return loadTextFile(inFile, DEFAULT_TEXT_FILE_ENCODING);
    }


    /**
     * loads content of the given file
     * 
     * @param inFile
     *            - file
     * @param encoding
     *            - encoding
     * @return String containing file contents
     */
    public static String loadTextFile(File inFile, String encoding)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(inFile);
            return loadTextFile(fis, inFile.getName(), encoding);
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException("File not found:" + inFile, e);
        }
    }


    /**
     * loads content of the given stream
     * 
     * @param inStream
     *            - stream to read
     * @param encoding
     *            - encoding
     * @return String containing stream contents
     */
    public static String loadTextFile(InputStream inStream, String encoding)
    {
        return loadTextFile(inStream, "input stream", encoding);
    }


    /**
     * loads content of the given stream using the default encoding
     * 
     * @param inStream
     *            - stream to read
     * @return String containing stream contents
     */
    public static String loadTextFile(InputStream inStream)
    {
        return loadTextFile(inStream, DEFAULT_TEXT_FILE_ENCODING);
    }


    /**
     * loads content of the given stream
     * 
     * @param inStream
     *            - stream to read
     * @param resourceName
     *            - name used in error messages
     * @param encoding
     *            - encoding
     * @return String containing stream contents
     */
    private static String loadTextFile(InputStream inStream, String resourceName,
            String encoding)
    {
        // An unknown encoding raises UnsupportedEncodingException, which is an IOException and
        // so ends in the RuntimeException below.
        try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(inStream, encoding)))
        {
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = in.readLine()) != null)
            {
                // Every line, the last one included, gets the platform line separator, so "a\r\nb"
                // reads as "a\nb\n" on Unix. An empty file gives an empty string.
                sb.append(str + System.getProperty("line.separator"));
            }
            // Closing the reader on leaving the try also closes inStream, including a stream passed
            // in by a caller, whether or not the read succeeds.
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error while loading template for " + resourceName, e);
        }
    }


    /**
     * Attempts to delete the given file.
     * 
     * @param file
     *            The file to delete.
     */
    public static void delete(File file)
    {
        // Children are deleted first so the directory is empty when its own delete runs.
        if (file.isDirectory())
        {
            File[] inFiles = file.listFiles();
            // A directory that cannot be listed goes straight to its own delete.
            if (inFiles != null)
            {
                for (File inFile : inFiles)
                {
                    delete(inFile);
                }
            }
        }

        // A failed delete is only logged at debug level and no exception is thrown, so callers
        // cannot tell it failed.
        boolean result = file.delete();
        if (result == false)
        {
            if (logger.isDebugEnabled())
                logger.debug("File " + file + " could not be removed");
        }
    }

}
