/*
 * Keeps trusted certificates by alias in the inherited KeyStore. createKeystore builds an empty
 * store when no file exists, and the inherited saveKeystore writes it out.
 */
package pl.welrelix.util.crypto;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TrustedCertificateManager extends KeyManager {
	
	
	public void putTrustCertificate(String alias, Certificate cert) {
		try {
			keyStore.setCertificateEntry(alias, cert);
		} catch (KeyStoreException e) {
			logger.error(e);
		}
	}
	
	
	public void createKeystore() throws NoSuchAlgorithmException,
			CertificateException, KeyStoreException, IOException {
		Security.addProvider(new BouncyCastleProvider());

		keyStore = KeyStore.getInstance("JKS");
		// Loading from a null stream makes an empty store; without it, setCertificateEntry would
		// throw on an uninitialised store.
		keyStore.load(null, null);

	}
	
	
	
	public Certificate getCertificate(String alias) throws KeyStoreException {
		return keyStore.getCertificate(alias);
	}

}
