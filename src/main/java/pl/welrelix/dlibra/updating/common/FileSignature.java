/*
 * Records one file or directory of an update: its name, length, modification time and, for files,
 * an MD5 digest, with paths kept relative to a home directory. Absolute, destination and
 * downloaded-copy paths are joined from those parts on demand. The disk constructor reads its
 * values from the file system, and the copy constructor and setters fill in the temp path,
 * destination, operation, service and the downloaded and matched flags afterwards. Three tests
 * compare signatures at growing strictness: isEqualTo checks name and kind, isIdenticalTo adds
 * length and content or path, and hasTheSamePath checks the relative path alone. compareTo orders
 * directories before files and parents before children.
 */
package pl.welrelix.dlibra.updating.common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.log4j.Logger;

import pl.welrelix.dlibra.updating.util.FileUtil;
import pl.welrelix.dlibra.updating.util.PathUtil;
import pl.welrelix.util.crypto.FileDigester;

/**
 * Describes a file or directory taking part in an update: its name, size,
 * modification time, MD5 hash, paths and the operation to perform on it.
 */
public class FileSignature implements Serializable, Comparable<FileSignature> {

    /**
     * Used only to log digest failures in the disk constructor.
     */
    private static Logger logger = Logger.getLogger(FileSignature.class);

    private static final long serialVersionUID = 6239190943776833501L;

    private String fileName;

    /**
     * Boxed, so null until set; the disk constructor always sets it, and while it is null every
     * comparison gives false or 0.
     */
    private Boolean isDirectory;

    /**
     * Text form of the MD5 digest; stays null for directories and when the digest fails, and
     * isIdenticalTo then never matches the file.
     */
    private String hash;

    /**
     * Milliseconds since the epoch as reported by File.lastModified, which is 0 for a file that
     * cannot be read; toString shows it as a Date.
     */
    private Long lastModified;

    /**
     * Bytes from File.length, 0 for a missing file; isIdenticalTo compares it for directories too.
     */
    private Long length;

    /**
     * Null until setDownloaded is called; this class only reports it.
     */
    private Boolean downloaded;

    /**
     * Null until setMatched is called; this class only reports it.
     */
    private Boolean matched;

    /**
     * Root under which a downloaded copy is kept; getDownloadedFilePath refuses to work while it
     * is null.
     */
    private String tempPath;

    /**
     * Base directory that both relativePath and destinationPath are resolved against.
     */
    private String homePath;

    /**
     * Set from PathUtil.getRelativePath in the disk constructor; directories are matched and
     * ordered by it.
     */
    private String relativePath;

    /**
     * Target path, also relative to homePath, resolved by getAbsoluteDestinationPath.
     */
    private String destinationPath;

    private Operation operation;

    private String service;

    /**
     * Copies every field one to one; all of them are immutable types (String, Boolean, Long, an
     * enum), so the copy shares no state that can change under it.
     */
    public FileSignature(final FileSignature fs) {
        this.fileName = fs.fileName;
        this.isDirectory = fs.isDirectory;
        this.hash = fs.hash;
        this.lastModified = fs.lastModified;
        this.length = fs.length;
        this.downloaded = fs.downloaded;
        this.matched = fs.matched;
        this.tempPath = fs.tempPath;
        this.homePath = fs.homePath;
        this.relativePath = fs.relativePath;
        this.destinationPath = fs.destinationPath;
        this.operation = fs.operation;
        this.service = fs.service;
    }

    /**
     * Reads name, length, time and kind from the file at absolutePath and marks the operation
     * UNDEFINED. For a path that does not exist, File yields length 0, time 0 and a non-directory,
     * so a digest is still attempted.
     */
    public FileSignature(String homePath, String absolutePath) {
        File file = new File(absolutePath);
        setFileName(PathUtil.getFileFromPath(absolutePath));
        setHomePath(homePath);
        setRelativePath(PathUtil.getRelativePath(homePath, absolutePath));
        setLength(file.length());
        setLastModified(file.lastModified());
        setDirectory(file.isDirectory());
        setOperation(Operation.UNDEFINED);

        // Directories get no digest, so their hash stays null.
        if (!isDirectory()) {
            try {
                // Digest failures are logged and swallowed: the object is still built, just with a
                // null hash.
                FileDigester fileDigester = new FileDigester("MD5");
                byte[] digest = fileDigester.calculateDigest(file);
                setHash(FileUtil.convertDigestToString(digest));
            } catch (NoSuchAlgorithmException e) {
                logger.error("Error occurred: " + e.getMessage());
                logger.debug("FileSignature(String, String)", e);
            } catch (IOException e) {
                logger.error("Error occurred: " + e.getMessage());
                logger.debug("FileSignature(String, String)", e);
            }
        }
    }

    public final Boolean isDownloaded() {
        return this.downloaded;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getHash() {
        return hash;
    }

    public final Long getLastModified() {
        return lastModified;
    }

    public final Long getLength() {
        return length;
    }

    public final String getRelativePath() {
        return relativePath;
    }

    /**
     * The downloaded copy keeps the same relative layout under the temp root, with tempPath and
     * relativePath joined by PathUtil.getAbsolutePath.
     */
    public final String getDownloadedFilePath() throws IllegalStateException {
        if (tempPath == null) {
            throw new IllegalStateException("Trying to get access to file that haven't been downloaded.");
        }
        return PathUtil.getAbsolutePath(tempPath, relativePath);
    }

    public final String getTempPath() {
        return tempPath;
    }

    public final void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public final void setLength(Long length) {
        this.length = length;
    }

    public final void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public final void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public final Boolean isDirectory() {
        return isDirectory;
    }

    public final void setDirectory(Boolean directory) {
        isDirectory = directory;
    }

    public final String getDestinationPath() {
        return destinationPath;
    }

    public final void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public final Operation getOperation() {
        return operation;
    }

    public final void setOperation(Operation operation) {
        this.operation = operation;
    }

    public final String getHomePath() {
        return homePath;
    }

    public final void setHomePath(String homePath) {
        this.homePath = homePath;
    }

    /**
     * Resolved on every call, so changing homePath or relativePath changes the result.
     */
    public final String getAbsolutePath() {
        return PathUtil.getAbsolutePath(homePath, relativePath);
    }

    /**
     * Uses destinationPath in place of relativePath, under the same homePath.
     */
    public final String getAbsoluteDestinationPath() {
        return PathUtil.getAbsolutePath(homePath, destinationPath);
    }

    public final Boolean getMatched() {
        return matched;
    }

    public final void setMatched(Boolean matched) {
        this.matched = matched;
    }

    public final String getService() {
        return service;
    }

    public final void setService(String service) {
        this.service = service;
    }

    @Override
    public final String toString() {
        // Only non-null fields are printed, each on its own line, between the two rule lines.
        StringBuffer sb = new StringBuffer();

        sb.append("-----File Signature-----\n");

        if (fileName != null) {
            sb.append("FileName: " + fileName + "\n");
        }
        if (isDirectory != null) {
            sb.append("IsDirectory: " + isDirectory + "\n");
        }
        if (hash != null) {
            sb.append("Hash: " + hash + "\n");
        }
        if (lastModified != null) {
            sb.append("LastModified: " + new Date(lastModified).toString() + "\n");
        }
        if (length != null) {
            sb.append("Length: " + length + "\n");
        }
        if (downloaded != null) {
            sb.append("Downloaded: " + downloaded + "\n");
        }
        if (tempPath != null) {
            sb.append("TempPath: " + tempPath + "\n");
        }
        if (homePath != null) {
            sb.append("HomePath: " + homePath + "\n");
        }
        if (relativePath != null) {
            sb.append("RelativePath: " + relativePath + "\n");
        }
        if (destinationPath != null) {
            sb.append("DestinationPath: " + destinationPath + "\n");
        }
        if (operation != null) {
            sb.append("Operation: " + operation + "\n");
        }
        if (matched != null) {
            sb.append("Matched: " + matched + "\n");
        }
        if (service != null) {
            sb.append("Service: " + service + "\n");
        }
        sb.append("------------------------");

        return sb.toString();
    }

    /**
     * Matches on file name and directory flag only, not on path or content: two files named a.txt
     * in different folders count as equal. The argument is cast unchecked, so a non-FileSignature
     * raises ClassCastException, and a null field on either side gives false.
     */
    public final boolean isEqualTo(final Object arg) {
        FileSignature fs2 = (FileSignature) arg;
        if (fileName == null || fs2.fileName == null) {
            return false;
        }
        if (isDirectory == null || fs2.isDirectory == null) {
            return false;
        }

        if (!fileName.equals(fs2.fileName))
            return false;
        if (!isDirectory.equals(fs2.isDirectory))
            return false;
        return true;
    }

    /**
     * This is stricter than isEqualTo because it also requires equal lengths. A file is then
     * matched on its hash, and a directory on its relative path. A file whose hash could not be
     * computed matches no other.
     */
    public final boolean isIdenticalTo(final FileSignature fs2) {
        if (fileName == null || fs2.fileName == null) {
            return false;
        }
        if (isDirectory == null || fs2.isDirectory == null) {
            return false;
        }
        if (length == null || fs2.length == null) {
            return false;
        }

        if (!fileName.equals(fs2.fileName))
            return false;
        if (!isDirectory.equals(fs2.isDirectory))
            return false;
        if (!length.equals(fs2.length))
            return false;
        // Example: two directories named lib with equal lengths still differ if one sits at lib
        // and the other at old/lib, because the relative path decides.
        if (isDirectory) {
            return hasTheSamePath(fs2);
        } else {
            // A null hash here gives false even when fs2's hash is null too, so two unhashed files
            // are never identical.
            if (hash == null || !hash.equals(fs2.hash))
                return false;
        }
        return true;
    }

    /**
     * Checks whether FileSignatures have the same relative path.
     * 
     * @param fs2
     *            the fs of which relative path is compared
     * @return true if relative paths are equal or false otherwise.
     */
    public final boolean hasTheSamePath(final FileSignature fs2) {
        // Null paths never match, not even each other.
        if (relativePath == null || fs2.relativePath == null) {
            return false;
        }
        if (!relativePath.equals(fs2.relativePath))
            return false;
        return true;
    }

    /**
     * Compare this object to fs2. Directories come before files; a directory
     * comes before those lying under it; otherwise relative paths decide for
     * directories and file names for files.
     * 
     * @param fs2
     *            to be compared.
     * @return negative if this object is smaller than fs2, positive if
     *         greater, 0 if equal or if either directory flag is unknown
     */
    public final int compareTo(final FileSignature fs2) {

        // If either kind is unknown, the pair compares as equal.
        if (isDirectory == null || fs2.isDirectory == null) {
            return 0;
        }

        if (isDirectory) {
            if (fs2.isDirectory) {
                // The containment checks run before the path comparison; a parent's path is a
                // prefix of its child's, so both put every directory after its parents.
                if (PathUtil.pathLaysUnder(relativePath, fs2.relativePath)) {
                    return -1;
                }
                if (PathUtil.pathLaysUnder(fs2.relativePath, relativePath)) {
                    return 1;
                }
                // Unrelated directories fall back to String.compareTo on their paths, e.g. a/x
                // comes before b.
                return relativePath.compareTo(fs2.relativePath);
            } else {
                // A directory comes before a file whatever their names.
                return -1;
            }
        }
        else {
            if (fs2.isDirectory) {
                return 1;
            } else {
                // Files compare by name alone, so same-named files in different folders compare as
                // 0.
                return fileName.compareTo(fs2.fileName);
            }
        }
    }

}
