/*
 * Checks how GeneralTarget and UploadMode names are parsed and when a service counts as a local
 * system service.
 */
package pl.welrelix.dlibra.updating.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GeneralTargetTest {

	private ServiceDesc service(String type, String host) {
		ServiceDesc desc = new ServiceDesc();
		desc.setSerType(type);
		desc.setSerHost(host);
		return desc;
	}

	@Test
	public void targetsModesAndServices() {
		assertEquals(GeneralTarget.WEBAPP, GeneralTarget.create("webapp"));
		// create ignores case, while canGetValueOf accepts only the lowercase name; an unknown
		// name makes create throw IllegalArgumentException.
		assertEquals(GeneralTarget.SERVER, GeneralTarget.create("SERVER"));
		assertTrue(GeneralTarget.canGetValueOf("server"));
		assertFalse(GeneralTarget.canGetValueOf("SERVER"));
		try {
			GeneralTarget.create("client");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
		// UploadMode names match case-sensitively, and null gives false instead of throwing.
		assertTrue(UploadMode.canGetValue("patch"));
		assertTrue(UploadMode.canGetValue("baseline"));
		assertFalse(UploadMode.canGetValue("Patch"));
		assertFalse(UploadMode.canGetValue(null));

		assertTrue(ServiceDesc.isLocalhostSystemService(service("ss", "127.0.0.1")));
		assertFalse(ServiceDesc.isLocalhostSystemService(service("ss", "10.0.0.1")));
		assertFalse(ServiceDesc.isLocalhostSystemService(service("ui", "127.0.0.1")));
	}
}
