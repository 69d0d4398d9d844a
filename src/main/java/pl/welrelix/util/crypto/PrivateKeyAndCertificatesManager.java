package pl.welrelix.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class used for loading private key and certificates from keystore file sources.
 */
@SuppressWarnings("unused")
public class PrivateKeyAndCertificatesManager 
{

	public static final String TRUSTSTORE_PASSWORD = "truststore.password";
	public static final String TRUSTSTORE_FILE = "truststore.file";
	public static final String KEYSTORE_PASSWORD = "keystore.password";
	public static final String KEYSTORE_FILE = "keystore.file";
	public static final String CERT_CN = "cert.cn";


	private PrivateKeyManager privateKeyManager = new PrivateKeyManager();
	private TrustedCertificateManager trustedCertificateManager = new TrustedCertificateManager();


	private String alias;
	private String keystoreFile;
	private String keystorePassword;
	private String cn;
	
    private String truststoreFile;
    private String truststorePassword;
	
    protected static PrivateKeyAndCertificatesManager instance;
    
    private static Logger logger = Logger.getLogger(PrivateKeyAndCertificatesManager.class);
    
    /**
     * Only a missing keystore or truststore file is recovered. Any other load failure becomes a
     * RuntimeException, and the instance is not built.
     */
    protected PrivateKeyAndCertificatesManager(Properties prop, String basePath, String alias)	
    {
    	this.alias = alias;
    	File file;
    	
    	// Relative paths resolve against basePath. The KEYSTORE_FILE property must be present,
    	// because new File rejects a null child with NullPointerException.
    	file = new File(basePath, prop.getProperty(KEYSTORE_FILE));
		this.keystoreFile = file.getAbsolutePath();
    	this.keystorePassword = prop.getProperty(KEYSTORE_PASSWORD);
    	this.cn = prop.getProperty(CERT_CN);
    	
    	try {
			privateKeyManager.loadKeystore(this.keystoreFile, this.keystorePassword);
		} catch (FileNotFoundException fnfe) {
			logger.info("Keystore file not found. Create new one.");
			try {
				privateKeyManager.createKeystore(cn, keystorePassword, alias);
				// The new keystore is written at once, so the next start loads it instead of
				// generating another one.
				privateKeyManager.saveKeystore(this.keystoreFile, this.keystorePassword);
			} catch (Exception e) {
				logger.error("Couldn't create and save keystore file!", e);
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			logger.error("Error while loading keystore from file!", e);
			throw new RuntimeException(e);
		} 
		
		
		// The TRUSTSTORE_FILE property must be present, for the same reason as the keystore file.
		file = new File(basePath, prop.getProperty(TRUSTSTORE_FILE));
		this.truststoreFile = file.getAbsolutePath();
		this.truststorePassword = prop.getProperty(TRUSTSTORE_PASSWORD);		
		
		try
		{
			trustedCertificateManager.loadKeystore(this.truststoreFile, this.truststorePassword);
		}
		catch (FileNotFoundException fnfe)
		{
			logger.info("Truststore file not found.");
			
			try {
				trustedCertificateManager.createKeystore();
				// the new truststore is not written here; save() writes it once it holds entries
			} catch (Exception e) {
				logger.error("Couldn't create truststore file!", e);
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			logger.error("Error while loading truststore from file!", e);
			throw new RuntimeException(e);
		}		
    	
    	logger.info("Initialized succesfully.");
    }
    
    public static PrivateKeyAndCertificatesManager getInstance()
    {
    	// init must have completed first. A constructor failure leaves instance null.
    	if (instance == null)
    		throw new RuntimeException("Manager was not initialized correctly.");
    	else
    		return instance;
    }
    
    /**
     * Only the first call builds the instance. Later calls are ignored, even with different
     * properties.
     */
    public static void init(Properties prop, String basePath, String alias)
    {
    	if (instance == null)
    		instance = new PrivateKeyAndCertificatesManager(prop, basePath, alias);
    }
    
	
	public Certificate getCertificate() throws KeyStoreException {	
		return privateKeyManager.getCertificate(alias);
	}
	
	/**
	 * Saves the truststore to its file if it holds any entries.
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void save() 
		throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException
	{
		// An empty truststore is never written, so a missing file stays missing and is recreated
		// empty on the next start.
		if (trustedCertificateManager.getKeyStore().size() > 0)
			trustedCertificateManager.saveKeystore(this.truststoreFile, this.truststorePassword);
	}
	/**
	 * Loads the truststore contents from the given stream, using an empty password.
	 * 
	 * @param inputStream	- stream holding the keystore data
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void loadKeystore(ByteArrayInputStream inputStream) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		
		KeyStore keyStore = trustedCertificateManager.getKeyStore();
		
		// load replaces every entry the truststore held with the stream's contents.
		keyStore.load(inputStream, "".toCharArray());
	}
	
	/**
	 * Returns this user's public key.
	 * 
	 * @return 	<code>PublicKey</code>
	 * @throws KeyStoreException 
	 */
	public PublicKey getPublicKey() throws KeyStoreException
	{
		return privateKeyManager.getPublicKey(alias);
	}
	
	/**
	 * Returns this user's private key.
	 * 
	 * @return 	<code>PrivateKey</code>
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnrecoverableKeyException 
	 */
	public PrivateKey getPrivateKey() 
		throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
	{
		// The keystore password is also used as the password of the private key entry.
		return (PrivateKey) privateKeyManager.getPrivateKey(alias, keystorePassword);
	}

	/**
	 * Returns the public key of the trusted certificate identified by alias.
	 * If no such entry in trust store throws null pointer exception.
	 * 
	 * @param alias
	 * @return 	<code>PublicKey</code>
	 * @throws KeyStoreException
	 */
	public PublicKey getPublicKey(String alias) throws KeyStoreException
	{		
		// getCertificate returns null for an unknown alias, so this line throws
		// NullPointerException in that case.
		return trustedCertificateManager.getCertificate(alias).getPublicKey();		
	}
	
	/**
	 * Returns a certificate identified by alias.
	 * 
	 * @param alias - certificate which we are looking for.
	 * @return - null if not found.
	 * @throws KeyStoreException 
	 */
	public Certificate getCert(String alias) throws KeyStoreException {
        // The own alias is looked up in the private keystore, and any other alias in the
        // truststore. The alias must not be null.
        if (alias.equals(this.alias))
        	return privateKeyManager.getCertificate(this.alias);
        else
        	return trustedCertificateManager.getCertificate(alias);
	}
	
	public void putCertificate(String alias, Certificate certificate) {
		// A null certificate is ignored. Changes live only in memory until save() writes them.
		if (certificate != null)
			trustedCertificateManager.putTrustCertificate(alias, certificate);
	}

}
