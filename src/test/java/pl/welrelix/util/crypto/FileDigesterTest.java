/*
 * Checks that FileDigester's digest of a file equals MessageDigest over the same bytes, and that
 * an unknown algorithm name fails when the digester is constructed.
 */
package pl.welrelix.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDigesterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void digestMatchesMessageDigest() throws Exception {
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31);
		File file = tmp.newFile("data.bin");
		Files.write(file.toPath(), bytes);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(bytes),
				new FileDigester("SHA-256").calculateDigest(file));
		try {
			// The name is checked at construction, so an unknown one throws
			// NoSuchAlgorithmException there.
			new FileDigester("NO-SUCH-DIGEST");
			fail();
		} catch (NoSuchAlgorithmException e) {
			// expected
		}
	}
}
