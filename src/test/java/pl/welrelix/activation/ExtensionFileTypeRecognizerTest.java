/*
 * Checks that ExtensionFileTypeRecognizer picks a MIME type from a name or File by its last
 * extension, whatever its case, and falls back to application/octet-stream.
 */
package pl.welrelix.activation;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ExtensionFileTypeRecognizerTest {

	@Test
	public void mimeTypeFollowsLastExtensionInAnyCase() {
		assertEquals("application/pdf", ExtensionFileTypeRecognizer.getMimeType("report.PDF").getBaseType());
		// Only the last extension counts, so "gz" wins over "tar" and the dot in "dir.x" is
		// ignored.
		assertEquals("application/x-gzip",
				ExtensionFileTypeRecognizer.getMimeType(new File("dir.x/archive.tar.gz")).getBaseType());
		assertEquals("application/octet-stream", ExtensionFileTypeRecognizer.getMimeType("README").getBaseType());
		assertEquals("application/octet-stream", ExtensionFileTypeRecognizer.getMimeType("a.unknown").getBaseType());
	}
}
