package pl.welrelix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.Security;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Downloads from the given URL and get a document content. 
 *
 */
public class Downloader {
	
	private HttpClient httpclient;
	
	private static final Logger logger = Logger.getLogger(Downloader.class);
	
	public Downloader(){
		prepareProtocol();
		httpclient = new HttpClient();
		// The client-wide socket timeout is 3000 ms; each request overrides it with 5000 ms in
		// getMethod.
		httpclient.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, (new Integer(3000)));
	}
	
	/**
	 * Gets the content of remote file as string
	 * @param url URL of the the file to download  
	 * @return String of file content 
	 */
	public String getFileContentAsString(String url)
	{
		// Create a method instance.
		GetMethod httpget = getMethod(url);
		BufferedReader bufferedReader = null;
		
		try {
			// Execute the method.
			int statusCode =  httpclient.executeMethod(httpget);
			
			// Check the response status.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Can't download file. Failed mathod status code: " + httpget.getStatusLine());	        
				// Any status other than 200, including redirects, yields null just as transport
				// errors do.
				return null;
			} else {
				logger.debug("File successfully downloaded.");
			}
			// Read the response body.
			InputStream response = httpget.getResponseBodyAsStream(); 
			// The charset named by the response is used; without one, the platform default stays.
			httpget.getParams().setContentCharset(Charset.defaultCharset().name());
			InputStreamReader reader = new InputStreamReader(response, httpget.getResponseCharSet());
			bufferedReader = new BufferedReader(reader);
			
			String line="";
			StringBuffer buffer = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null) {
				// Each line gets the platform separator, so the original line endings are not
				// preserved and a final separator is always added.
				buffer.append(line).append(System.getProperty("line.separator"));
			}

			return (buffer.toString());
		}catch (HttpException he) {
			logger.error("Protocol violation. URL: " + url + "\n" + he.getMessage());
			logger.debug(he);
			return null;
		}catch (IOException ioe) {
			logger.error("Transport error. URL: " + url + "\n" + ioe.getMessage());
			logger.debug(ioe);
			return null;
		}finally{
			if (bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException ioe) {
					logger.error("Cannot close input stream", ioe);
				}	
			}
			// Release the connection.
			httpget.releaseConnection();	
		}
	}

	private GetMethod getMethod(String url)
	{
		GetMethod httpget = new GetMethod(url);
 		httpget.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, (new Integer(5000)));
		logger.debug("Downloading with params:" + "http.socket.timeout: " +  httpget.getParams().getParameter(HttpMethodParams.SO_TIMEOUT) );
		// Failed requests are retried up to 3 times, but not once the request has been fully sent.
		httpget.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
		return httpget;
	}
	
	private static void prepareProtocol() {
		// Registering the provider and the https protocol happens on every construction and
		// affects the whole process, not just this instance.
		Security.addProvider(new BouncyCastleProvider());
		ProtocolSocketFactory factory = new SSLProtocolSocketFactory();
		Protocol httpsProtocol = new Protocol("https", factory, 443);
		Protocol.registerProtocol("https", httpsProtocol);
	}

	/**
	 * Gets the content of remote file as byte array
	 * @param url URL of the the file to download  
	 * @return Byte array of file content 
	 */
	public byte[] getFileContent(String url)
	{
		// Create a method instance.
		GetMethod httpget = getMethod(url);
		
		try {
			// Execute the method.
			int statusCode =  httpclient.executeMethod(httpget);
			
			// Check the response status.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Can't download file. Failed mathod status code: " + httpget.getStatusLine());	        
				return null;
			} else {
				logger.debug("File successfully downloaded.");
			}
			// Read the response body.
			byte[] responseBody = httpget.getResponseBody();
			
			return (responseBody);
		}catch (HttpException he) {
			logger.error("Protocol violation. URL: " + url + "\n" + he.getMessage());
			logger.debug(he);
			return null;
		}catch (IOException ioe) {
			logger.error("Transport error. URL: " + url + "\n" + ioe.getMessage());
			logger.debug(ioe);
			return null;
		}finally{
			// Release the connection.
			httpget.releaseConnection();	
		}
	}
}
