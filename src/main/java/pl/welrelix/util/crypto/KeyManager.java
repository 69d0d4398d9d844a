/*
 * Holds one JKS KeyStore, shared with subclasses, that is read from a file and written back under
 * a password. keyStore stays null until loadKeystore or a subclass fills it, so saveKeystore and
 * getKeyStore depend on that step running first.
 */
package pl.welrelix.util.crypto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyManager {
    protected static final Logger logger = Logger.getLogger(KeyManager.class);
    
	protected KeyStore keyStore;
	
	
	public void saveKeystore(String keystoreFile, String keystorePassword)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException {
		
		
		
		FileOutputStream fileOutputStream = new FileOutputStream(keystoreFile);
		try {
			// The password protects the store's integrity. The stream is closed in finally even
			// when store throws.
			keyStore.store(fileOutputStream, keystorePassword.toCharArray());
		} finally {
			fileOutputStream.close();
		}
	}

	public void loadKeystore(String keystoreFile, String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		// A repeated addProvider call skips a provider that is already installed, and the store
		// type requested is still JKS.
		Security.addProvider(new BouncyCastleProvider());
		keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = new FileInputStream(keystoreFile);
		try {
			keyStore.load(fis, password.toCharArray());
		} finally {
			fis.close();
		}
		
	}
	
	 public KeyStore getKeyStore()
	 {
		 return keyStore;
	 }

}
