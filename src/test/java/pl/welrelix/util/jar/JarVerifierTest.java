/*
 * Checks that a JarVerifier built from one certificate accepts only a jar signed with that
 * certificate's key. The test writes an unsigned jar into a temporary folder and signs copies of
 * it with the JDK jarsigner API, using keys taken from PrivateKeyManager keystores. verifyJar must
 * return normally for the properly signed copy, and must throw VerifyError for the unsigned jar
 * and for a copy signed from a separately created keystore.
 */
package pl.welrelix.util.jar;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.welrelix.util.crypto.PrivateKeyManager;

public class JarVerifierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PrivateKeyManager keys(String cn) throws Exception {
		PrivateKeyManager manager = new PrivateKeyManager();
		manager.createKeystore(cn, "pw", "me");
		return manager;
	}

	private File unsignedJar() throws Exception {
		File jar = tmp.newFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		// The directory entry is written with no data before the file inside it.
		out.putNextEntry(new ZipEntry("dir/"));
		out.putNextEntry(new ZipEntry("dir/a.txt"));
		out.write("hello".getBytes());
		// Closing writes the zip's central directory; without it the jar could not be read for
		// signing.
		out.close();
		return jar;
	}

	private File sign(File jar, PrivateKeyManager keys) throws Exception {
		Certificate cert = keys.getCertificate("me");
		JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getPrivateKey("me", "pw"),
				CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert))).build();
		File signed = tmp.newFile();
		// Both streams are closed before returning, so the signed file is complete when verifyJar
		// reads it.
		try (ZipFile zip = new ZipFile(jar); FileOutputStream out = new FileOutputStream(signed)) {
			signer.sign(zip, out);
		}
		return signed;
	}

	private void assertRejected(JarVerifier verifier, File jar) throws Exception {
		try {
			verifier.verifyJar(jar);
			// fail throws AssertionError, which is not a VerifyError, so it escapes the catch and
			// the test fails if verifyJar accepts the jar.
			fail();
		} catch (VerifyError e) {
			// expected
		}
	}

	@Test
	public void onlyJarsSignedWithTheCertificatePass() throws Exception {
		PrivateKeyManager keys = keys("signer");
		JarVerifier verifier = new JarVerifier(keys.getCertificate("me"));
		File unsigned = unsignedJar();
		verifier.verifyJar(sign(unsigned, keys));
		assertRejected(verifier, unsigned);
		// The keystore created for "other" supplies the signing key here, and its certificate is
		// not the one given to the verifier.
		assertRejected(verifier, sign(unsigned, keys("other")));
	}
}
