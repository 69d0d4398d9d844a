/*
 * Checks the key and certificate manager. When no key store exists, init creates one with a key
 * pair and a certificate whose subject is the configured CN. The test also checks that this pair
 * signs and verifies, and that saved certificates load into a new instance. Finally, it checks
 * that a store opened with a wrong password fails construction. init sets the shared instance,
 * while direct construction builds a separate one.
 */
package pl.welrelix.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrivateKeyAndCertificatesManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsLoadsAndTrustsCertificates() throws Exception {
		Properties props = new Properties();
		props.setProperty(PrivateKeyAndCertificatesManager.KEYSTORE_FILE, "keys.jks");
		props.setProperty(PrivateKeyAndCertificatesManager.KEYSTORE_PASSWORD, "secret");
		props.setProperty(PrivateKeyAndCertificatesManager.TRUSTSTORE_FILE, "trust.jks");
		props.setProperty(PrivateKeyAndCertificatesManager.TRUSTSTORE_PASSWORD, "trusted");
		props.setProperty(PrivateKeyAndCertificatesManager.CERT_CN, "library.test");
		// The store file names in the properties are relative and are resolved against this
		// directory.
		String base = tmp.getRoot().getPath();

		// "me" is the alias under which the own key and certificate are kept.
		PrivateKeyAndCertificatesManager.init(props, base, "me");
		PrivateKeyAndCertificatesManager manager = PrivateKeyAndCertificatesManager.getInstance();
		assertTrue(new File(base, "keys.jks").exists());
		X509Certificate cert = (X509Certificate) manager.getCertificate();
		assertEquals("CN=library.test", cert.getSubjectX500Principal().getName());

		// A signature made with the private key verifies with the public key, so both belong to
		// one pair.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(manager.getPrivateKey());
		signer.update(new byte[] { 1, 2, 3 });
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(manager.getPublicKey());
		verifier.update(new byte[] { 1, 2, 3 });
		assertTrue(verifier.verify(signature));

		manager.save();
		// Right after the first save, with no certificate added yet, no trust store file exists.
		assertTrue(!new File(base, "trust.jks").exists());
		// After a certificate is added under "peer", the next save writes the trust store.
		manager.putCertificate("peer", cert);
		manager.save();

		// A direct constructor call reads both stores from disk and gives the same public key and
		// certificates.
		PrivateKeyAndCertificatesManager reloaded = new PrivateKeyAndCertificatesManager(props, base, "me");
		assertEquals(manager.getPublicKey(), reloaded.getPublicKey());
		assertEquals(cert, reloaded.getCert("peer"));
		// getCert also finds the own certificate under "me".
		assertEquals(cert, reloaded.getCert("me"));
		// The constructor call above did not replace the instance set by init.
		assertSame(manager, PrivateKeyAndCertificatesManager.getInstance());

		// a store that exists but cannot be loaded fails the construction, with its cause
		for (String password : new String[] { PrivateKeyAndCertificatesManager.KEYSTORE_PASSWORD,
				PrivateKeyAndCertificatesManager.TRUSTSTORE_PASSWORD }) {
			Properties wrong = new Properties();
			// Copies every other setting, so only the one password differs.
			wrong.putAll(props);
			wrong.setProperty(password, "wrong");
			try {
				new PrivateKeyAndCertificatesManager(wrong, base, "me");
				fail(password);
			} catch (RuntimeException e) {
				// The failure to load the store comes back as an IOException cause inside a
				// RuntimeException.
				assertTrue(e.getCause() instanceof IOException);
			}
		}
	}
}
