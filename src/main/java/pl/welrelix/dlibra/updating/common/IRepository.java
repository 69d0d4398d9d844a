/*
 * Remote file store addressed by path strings; transfers and directory creation report success as
 * a boolean, and uploads name the local file as a home plus a relative path.
 */
package pl.welrelix.dlibra.updating.common;

public interface IRepository {
    public boolean downloadFile(String remotePath, String localPath);
    public boolean uploadFile(String remotePath, String localHomePath, String localRelativePath);
    public boolean mkdirs(String remotePath);
    public boolean mkdir(String remotePath);
    public String[] list(String remotePath);
    public boolean exists(String remotePath);
    public boolean haveAccess(String remotePath);
}
