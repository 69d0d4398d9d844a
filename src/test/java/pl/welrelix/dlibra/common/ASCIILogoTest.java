/*
 * Checks that IOUtils reads the full and major version from properties, gives "unknown" for a
 * missing properties file, and that the logo ends with the version.
 */
package pl.welrelix.dlibra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.welrelix.util.IOUtils;

public class ASCIILogoTest {

	@Test
	public void logoCarriesVersionFromProperties() {
		assertEquals("1 0", IOUtils.getVersion());
		assertEquals("1", IOUtils.getMajorVersion());
		assertEquals("unknown", IOUtils.getMajorVersion("/missing.properties"));
		assertTrue(ASCIILogo.getLogo(IOUtils.getVersion()).endsWith(" ver. 1 0\n"));
	}
}
