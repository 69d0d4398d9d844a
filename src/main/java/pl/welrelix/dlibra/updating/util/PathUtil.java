package pl.welrelix.dlibra.updating.util;

import org.apache.commons.lang.StringUtils;

/**
 * Operations on paths whose segments are separated by '/'.
 */
public class PathUtil {

    private static final String SLASH = "/";

    /**
     * @param path - path to end with a slash
     * @return path with one trailing slash; an empty path stays empty
     */
    public static String addLastSlash(String path) {
        // An empty path stays empty so that joining it with "x" gives "x", not "/x".
        if (path.length() == 0 || path.endsWith(SLASH)) {
            return path;
        }
        return path + SLASH;
    }

    /**
     * @param path - path to cut
     * @return path without a trailing slash
     */
    public static String deleteLastSlash(String path) {
        // Only one slash is removed: "a//" becomes "a/".
        if (path.endsWith(SLASH)) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * @param path - path to a file or directory, e.g. "a/b/c.txt"
     * @return the last segment of the path, e.g. "c.txt"; a trailing slash is ignored
     */
    public static String getFileFromPath(String path) {
        String trimmed = deleteLastSlash(path);
        // With no slash, lastIndexOf gives -1, so the whole string is kept: "c.txt" stays "c.txt".
        return trimmed.substring(trimmed.lastIndexOf(SLASH) + 1);
    }

    /**
     * @param path - path to a file or directory, e.g. "a/b/c.txt"
     * @return what stands before the last segment, without a trailing slash, e.g. "a/b";
     * an empty string for a single segment
     */
    public static String getDirectoryFromPath(String path) {
        String trimmed = deleteLastSlash(path);
        int lastSlash = trimmed.lastIndexOf(SLASH);
        // "/c" gives "" because the slash sits at index 0.
        return lastSlash == -1 ? "" : trimmed.substring(0, lastSlash);
    }

    /**
     * @param basePath - directory to start from
     * @param relativePath - path relative to <code>basePath</code>
     * @return both paths joined by one slash; <code>relativePath</code> when the base is empty
     */
    public static String getAbsolutePath(String basePath, String relativePath) {
        // StringUtils.isEmpty is true for both null and "".
        if (StringUtils.isEmpty(basePath)) {
            return relativePath;
        }
        // One leading slash of the relative part is dropped, so ("a", "/b") gives "a/b".
        return addLastSlash(basePath) + StringUtils.removeStart(relativePath, SLASH);
    }

    /**
     * @param homePath - home directory, with or without a trailing slash
     * @param absolutePath - path lying under <code>homePath</code>
     * @return <code>absolutePath</code> without the home directory and the slash after it
     */
    public static String getRelativePath(String homePath, String absolutePath) {
        // The home path ends with a slash here, so "/homework/x" is not cut by home "/home"; a
        // path outside home comes back unchanged.
        return StringUtils.removeStart(absolutePath, addLastSlash(homePath));
    }

    /**
     * @param parentPath - directory path; an empty one holds every path
     * @param path - path to check
     * @return true if <code>path</code> lies beneath <code>parentPath</code>
     */
    public static boolean pathLaysUnder(String parentPath, String path) {
        // An empty parent holds every path except the empty path itself.
        if (parentPath.length() == 0) {
            return path.length() > 0;
        }
        // The added slash keeps "a/bc" from counting as under "a/b"; the parent path itself is not
        // under itself.
        return path.startsWith(addLastSlash(parentPath));
    }
}
