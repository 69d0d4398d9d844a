package pl.welrelix.dlibra.updating.util;

import java.io.File;
import java.util.ArrayList;

import pl.welrelix.util.ResourcesUtils;

/**
 * Operations on local files used while comparing and updating installations.
 */
public class FileUtil {

    /**
     * @param directory - directory to list
     * @return paths of all files and directories lying beneath <code>directory</code>, recursively,
     * the directory itself left out
     */
    public static ArrayList<String> deepListDirectory(String directory) {
        ArrayList<String> result = new ArrayList<String>();
        // listFiles gives null for a non-directory or on an I/O error, which yields an empty list.
        File[] children = new File(directory).listFiles();
        if (children != null) {
            for (File child : children) {
                // Paths are joined with '/' whatever the platform separator, and keep the prefix
                // exactly as passed in.
                String childPath = PathUtil.addLastSlash(directory) + child.getName();
                // A directory is added before its contents, so parents always precede children.
                result.add(childPath);
                if (child.isDirectory()) {
                    result.addAll(deepListDirectory(childPath));
                }
            }
        }
        return result;
    }

    /**
     * @param digest - digest bytes
     * @return lowercase hex form of the digest, two digits a byte
     */
    public static String convertDigestToString(byte[] digest) {
        StringBuffer sb = new StringBuffer();
        for (byte b : digest) {
            // "& 0xff" turns the signed byte into 0..255 and "%02x" pads it, so -1 becomes "ff"
            // and 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @param fileName - path of the file to read
     * @return the file's text
     */
    public static String readFile(String fileName) {
        return ResourcesUtils.loadTextFile(new File(fileName));
    }
}
