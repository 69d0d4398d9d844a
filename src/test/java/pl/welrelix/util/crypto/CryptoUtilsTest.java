/*
 * Checks that data ciphered by a CryptoUtils with a generated key is restored by a second instance
 * built from the same key. It checks that the array, stream and Properties forms agree with each
 * other. It also checks that without a key every method passes data through.
 */
package pl.welrelix.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class CryptoUtilsTest {

	private final byte[] data = "some data to hide, longer than a block".getBytes();

	@Test
	public void arraysStreamsAndPropertiesRoundTrip() throws Exception {
		CryptoUtils generated = new CryptoUtils();
		byte[] ciphered = generated.cipher(data);
		// The ciphered bytes must differ from the input; the round trip through the instance built
		// from getKey must restore them.
		assertFalse(Arrays.equals(data, ciphered));
		CryptoUtils given = new CryptoUtils(generated.getKey());
		assertArrayEquals(data, given.decipher(ciphered));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = generated.getCipherOutputStream(bytes);
		out.write(data);
		// Closing the cipher stream writes the final padded block, so the bytes are complete only
		// after close.
		out.close();
		// The stream form gives the same bytes as cipher(data) with the same key, so each form can
		// read the other's output.
		assertArrayEquals(ciphered, bytes.toByteArray());
		InputStream in = given.getDecipheredInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(data, in.readAllBytes());

		Properties props = new Properties();
		props.setProperty("user", "zażółć");
		// A value with Polish letters survives the ciphered Properties round trip unchanged.
		assertEquals(props, given.decipherProperties(generated.cipherProperties(props)));
	}

	@Test
	public void withoutKeyDataPassUnchanged() throws Exception {
		// A null key leaves the instance without a key.
		CryptoUtils plain = new CryptoUtils(null);
		assertFalse(plain.isKeySet());
		byte[] copy = plain.cipher(data);
		assertArrayEquals(data, copy);
		// cipher still returns a new array, so the caller's data and the result can be changed
		// apart.
		assertNotSame(data, copy);
		assertArrayEquals(data, plain.decipher(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both stream methods return the stream they were given, unwrapped.
		assertSame(out, plain.getCipherOutputStream(out));
		InputStream in = new ByteArrayInputStream(data);
		assertSame(in, plain.getDecipheredInputStream(in));
	}
}
