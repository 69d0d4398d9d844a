/*
 * Subclasses WebdavResource only to build one from an already configured HttpClient, adding no
 * behaviour.
 */
package pl.welrelix.dlibra.updating.webdav;

import org.apache.commons.httpclient.HttpClient;
import org.apache.webdav.lib.WebdavResource;

public class OpenWebdavResource extends WebdavResource {
	public OpenWebdavResource(HttpClient httpclient) {
		super(httpclient);
	}

}
