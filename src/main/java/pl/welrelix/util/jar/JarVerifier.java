/*
 * Checks that every content entry of a JAR file was signed with one expected certificate, and
 * throws VerifyError at the first entry that is unsigned or signed only by other certificates. The
 * JarFile is opened with verification on, so each entry's signature is checked as its bytes are
 * read. Directories, the manifest and the signature-block files under META-INF are skipped.
 */
package pl.welrelix.util.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarVerifier {
	private final Certificate certificate;

	public JarVerifier(Certificate certificate) {
		this.certificate = certificate;
	}

	public void verifyJar(File jarFile) throws IOException {
		JarFile file = new JarFile(jarFile, true);
		try {
			Enumeration<JarEntry> entries = file.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				JarEntry e = entries.nextElement();
				// The entry has to be read completely before its certificates are available
				InputStream is = file.getInputStream(e);
				while (is.read(buffer, 0, buffer.length) != -1);
				is.close();
				Certificate[] certs = e.getCertificates();
				if (e.isDirectory() || e.getName().matches("^META-INF/MANIFEST.MF$")
						|| e.getName().matches("^META-INF/.+\\.SF$") || e.getName().matches("^META-INF/.+\\.RSA$")
						|| e.getName().matches("^META-INF/.+\\.PGP$") || e.getName().matches("^META-INF/.+\\.DSA$"))
					;// Not interested in the directories and the certs files
				else if (certs == null || certs.length == 0)
					throw new VerifyError("Entry is not verified: '" + e.getName() + "'");
				else {
					boolean certFound = false;
					for (Certificate cert : certs) {
						// Certificate.equals compares the encoded forms, so a match means the very
						// same certificate and not just the same subject name.
						if (cert.equals(certificate)) {
							certFound = true;
							break;
						}
					}
					if (!certFound)
						throw new VerifyError("Entry has not been verified using dLibra certificate: " + e);
				}
			}
		} finally {
			file.close();
		}
	}
}
