package pl.welrelix.dlibra.updating.webdav;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.WebdavResource;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.welrelix.dlibra.updating.common.IRepository;
import pl.welrelix.dlibra.updating.util.PathUtil;

/**
 * All remote paths are relative to url, which ends with a slash. list and haveAccess repoint the
 * shared wdr and restore it to url in finally. The other methods pass absolute paths and do not
 * depend on wdr's current URL.
 */
public class WebdavRepository implements IRepository {
	/** logger */
	private static final Logger logger = Logger.getLogger(
			WebdavRepository.class);

	/** remote WebDAV server repository, retrieved from wdr */
	private WebdavResource wdr;

	/** url connected WebDAV resource */
	private String url;


	/**
	 * @param username user name
	 * @param password password
	 * @param url URL repository
	 * @throws HttpException
	 * @throws IOException
	 * @throws URIException
	 */
	@SuppressWarnings("deprecation")
	public WebdavRepository(String username, String password,
			String url) throws HttpException, IOException, 
			URIException {
		// Stored with a trailing slash so that appending a relative path yields a single
		// separator.
		this.url = PathUtil.addLastSlash(url);

		// The prefix test is case-sensitive; any other prefix takes the HttpURL branch.
		boolean httpsIsUsed = url.startsWith("https://");

		HttpURL httpURL = null;

		if ( httpsIsUsed == true ) {
			BouncyCastleProvider provider =
				new BouncyCastleProvider();
			// addProvider returns -1 and changes nothing if a provider of that name is already
			// installed, so repeated construction adds no duplicates.
			Security.addProvider(provider);

			// the default https protocol verifies server certificates
			httpURL = new HttpsURL(url);
		} else {
			httpURL = new HttpURL(url);
		}

		httpURL.setUserinfo(username, password);

		HttpClient client = new HttpClient();
		// The client's host, port and protocol are taken from the same URL the resource uses.
		client.getHostConfiguration().setHost(httpURL);

		wdr = new OpenWebdavResource(client);
		// Points wdr at the repository root; list and haveAccess return it here after repointing.
		wdr.setHttpURL(httpURL);
	}


	/**
	 * Download file from repository to the local disk.
	 * @param remoteRelativeFile Relative filename,
	 * e.g. publications/report.pdf
	 * @param localDirectory Local absolute directory of home,
	 * e.g. Z:\htdocs\wwwroot\current
	 * @return true if success, false otherwise
	 */
	public final boolean downloadFile(String remoteRelativeFile,
			String localDirectory) {
		// Only the last segment of remoteRelativeFile names the local file, so
		// publications/report.pdf is written to localDirectory/report.pdf and no local
		// subdirectories are created. Errors are logged and yield false.
		boolean result = false;
		String absolutePath = null;
		String localFile = null;
		try {
			absolutePath = PathUtil.addLastSlash(url) + remoteRelativeFile;
			localFile = PathUtil.addLastSlash(localDirectory) 
				+ PathUtil.getFileFromPath(remoteRelativeFile);

			File fileDownload = new File(localFile);

			result = wdr.getMethod(absolutePath, fileDownload);

		} catch (HttpException e) {
			logger.error("downloadFile(String, String)", e);
		} catch (IOException e) {
			logger.error("downloadFile(String, String)", e);
		} catch (NullPointerException e) {
			logger.error("downloadFile(String, String)", e);
		}

		// If an exception came before the paths were built, they log as null.
		if (result) {
			logger.info("File successfully downloaded: "
					+ absolutePath + " to " +localFile);
		} else {
			logger.info("Download failed: "
					+ absolutePath + " to " + localFile);
		}

		return result;
	}


	/**
	 * Upload file from local directory to the repository.
	 * This function will try to use mkdir() method
	 * if the directory structure does not match.
	 * @param remoteRelativeDirectory Relative directory on WebDAV server, 
	 * e.g. publications/
	 * @param localAbsoluteHomeDirectory Local absolute directory home, 
	 * e.g. Z:\htdocs\wwwroot\current\wiki\
	 * @param localRelativeFile Local relative filename, without
	 * localDirectory prefix, e.g. report.pdf
	 * @return true if success, false otherwise
	 */
	public final boolean uploadFile(String remoteRelativeDirectory,
			String localAbsoluteHomeDirectory,
			String localRelativeFile) {
		// Ensures the remote parent exists first. For a/b/report.pdf this recurses to a/b, which
		// recurses to a, so directories are made top-down. This relies on the local parent being a
		// directory, so that the recursive call takes the MKCOL branch. The parent's result is
		// ignored, and a missing parent shows up as a failed PUT below. Each exists() call repeats
		// listings up from the root.
		String dirLayingUnder = PathUtil.getDirectoryFromPath(
				localRelativeFile);

		if (!dirLayingUnder.equals("") 
				&& !exists(PathUtil.getAbsolutePath(
						remoteRelativeDirectory, dirLayingUnder))) {
			uploadFile(
				remoteRelativeDirectory, 
				localAbsoluteHomeDirectory,
				dirLayingUnder);
		}

		boolean result = false;
		String absolutePath = null;
		try {
			absolutePath = 
					PathUtil.addLastSlash(url)
					+ PathUtil.addLastSlash(remoteRelativeDirectory) 
					+ localRelativeFile;
			String localabsolutePath = PathUtil.getAbsolutePath(
					localAbsoluteHomeDirectory, 
					localRelativeFile);

			File fileDownload = new File(localabsolutePath);

			// Directories are created with MKCOL instead of PUT, and a remote directory that
			// already exists counts as success.
			if (fileDownload.isDirectory()) {
				if (!exists(PathUtil.getAbsolutePath(
						remoteRelativeDirectory, localRelativeFile)))
	    			result = mkdir(PathUtil.getAbsolutePath(
	    					remoteRelativeDirectory, localRelativeFile));
	    		else
	    			result = true;
	    	} else {
	    		result = wdr.putMethod(absolutePath, 
						fileDownload);
	    	}

		} catch (HttpException e) {
			logger.error("uploadFile(String, String, String)", e);
		} catch (IOException e) {
			logger.error("uploadFile(String, String, String)", e);
		} catch (NullPointerException e) {
			logger.error("uploadFile(String, String, String)", e);
		}

		if (result) {
			logger.info("File successfully uploaded: "
					+ absolutePath);
		} else {
			logger.info("Upload failed: "
					+ absolutePath);
		}

		return result;
	}


	/**
	 * Creating a directory inside the URL site.
	 * If some directories inside remoteRelativeDirectory
	 * does not exists, then this directories will be created.
	 * @param remoteRelativeDirectory Relative directory on the WebDAV server
	 * @return true if success, false otherwise
	 */
	public final boolean mkdirs(String remoteRelativeDirectory) {
		// Creates ancestors first by recursion, so that each MKCOL has an existing parent. Returns
		// false when the directory already exists. Otherwise it returns only the last MKCOL's
		// result, and ancestor failures are ignored.
		boolean result = false;

		if (!exists(remoteRelativeDirectory)) {
			String dirLayingUnder = PathUtil.getDirectoryFromPath(
					remoteRelativeDirectory);
			if (!dirLayingUnder.equals("")) {
				mkdirs(dirLayingUnder);
			}
    		result = mkdir(remoteRelativeDirectory);
    	}

		return result;
	}


	/**
	 * Creating a folder inside the URL site.
	 * @param remoteRelativeDirectory Relative directory on the WebDAV server
	 * @return true if success, false otherwise
	 */
	public final boolean mkdir(String remoteRelativeDirectory) {
		// Creates a single collection. Under WebDAV, MKCOL fails when the parent is missing;
		// mkdirs handles that case.
		boolean result = false;
		String absolutePath = null;
		try {
			absolutePath = PathUtil.addLastSlash(url)
				+ remoteRelativeDirectory;

			result = wdr.mkcolMethod(absolutePath);
		} catch (HttpException e) {
			logger.error("mkdir(String)", e);
		} catch (IOException e) {
			logger.error("mkdir(String)", e);
		} catch (NullPointerException e) {
			logger.error("mkdir(String)", e);
		}

		if (result) {
			logger.info("Directory successfully created: "
					+ absolutePath);
		} else {
			logger.info("Mkdir failed: " + absolutePath);
		}

		return result;
	}

	/**
	 * Listing the files and directories inside the
	 * currently open remoteRelativeDirectory.
	 * @param remoteRelativeDirectory Relative directory on the WebDAV server
	 * @return String list of all files and folders in
	 * remoteRelativeDirectory
	 */
	public final String[] list(String remoteRelativeDirectory) {
		// Temporarily repoints wdr at the directory; finally restores it to url on every path.
		// Logged errors leave the array empty. The IllegalStateException for a file is not caught
		// and propagates after the restore.
		ArrayList<String> al = new ArrayList<String>();
		try {
			wdr.setHttpURL(url
					+ PathUtil.addLastSlash(remoteRelativeDirectory));
			if (wdr.isCollection()) {
				String[] dirs = wdr.list();
				String path = PathUtil.getFileFromPath(wdr.getPath());

				for (String dir : dirs) {
					// Entries equal to the directory's own name are skipped, so a child named like
					// its parent is omitted too.
					if (!dir.equals(path)) {
						al.add(dir);
					}
				}
			} else {
				throw new IllegalStateException("Path is currently a file.");
			}
		} catch (HttpException e) {
			int code = e.getReasonCode();
			logger.error("HttpException occurred. Error code = " + code);
			logger.error("list(String)", e);
		} catch (IOException e) {
			logger.error("list(String)", e);
		} catch (NullPointerException e) {
			logger.error("list(String)", e);
		} finally {
			try {
				wdr.setHttpURL(url);
			} catch (HttpException e) {
				logger.error("list(String)", e);
			} catch (IOException e) {
				logger.error("list(String)", e);
			}
		}
		return al.toArray(new String[al.size()]);
	}


	/**
	 * Returning if current remoteRelativePath exists on the WebDAV server.
	 * @param remoteRelativePath Current path on the internet
	 * @return true if success, false otherwise
	 */
	public final boolean exists(String remoteRelativePath) {
		// Checks by listing the parent, after first confirming the parent the same way. For
		// a/b/c.txt this lists the root, then a, then a/b: one listing per path level.
		boolean result = false;

		String parent = PathUtil.getDirectoryFromPath(remoteRelativePath);
		String thisFile = PathUtil.getFileFromPath(remoteRelativePath);

		if (parent.equals("") || exists(parent)) {
			String[] children = list(parent);

			for (String child : children) {
				if (thisFile.equals(child)) {
					result = true;
				}
			}
		}

		return result;
	}

	
	/**
     * If one have the access to this directory,
     * than he can list all folders in this directory.
     * @param remoteRelativeDirectory Relative directory on WebDAV server
     */
    public boolean haveAccess(String remoteRelativeDirectory) {
		// Any exception counts as no access, including the IllegalStateException thrown for a
		// file. wdr is restored to url either way.
		boolean result = true;
		try {
			wdr.setHttpURL(url
					+ PathUtil.addLastSlash(remoteRelativeDirectory));
			if (wdr.isCollection()) {
				wdr.list();
			} else {
				throw new IllegalStateException("Path is currently a file.");
			}
		} catch (Exception e) {
			logger.error("list(String)", e);
			result = false;
		} finally {
			try {
				wdr.setHttpURL(url);
			} catch (HttpException e) {
				logger.error("list(String)", e);
			} catch (IOException e) {
				logger.error("list(String)", e);
			}
		}
		return result;
	}
}
