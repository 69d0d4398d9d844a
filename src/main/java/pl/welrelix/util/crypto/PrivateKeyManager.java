package pl.welrelix.util.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps the private key of this side with its self-signed certificate.
 */
public class PrivateKeyManager extends KeyManager {

	/** Key size of the generated RSA key pair. */
	private static final int KEY_SIZE = 2048;

	/** Validity of the generated certificate: ten years in milliseconds. */
	private static final long CERTIFICATE_VALIDITY = 10L * 365 * 24 * 3600 * 1000;

	/**
	 * Creates a new JKS keystore holding an RSA key pair and a self-signed certificate for
	 * <code>CN=cn</code>, stored under <code>alias</code>.
	 * 
	 * @param cn - common name of the certificate
	 * @param password - password protecting the private key
	 * @param alias - alias of the key entry
	 */
	public void createKeystore(String cn, String password, String alias)
			throws GeneralSecurityException, IOException, OperatorCreationException {
		// addProvider does nothing when the provider is already installed, so repeated calls add
		// no duplicates.
		Security.addProvider(new BouncyCastleProvider());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_SIZE);
		KeyPair keyPair = generator.generateKeyPair();

		// cn is parsed as part of a distinguished name, so ',', '=' or '+' in it change the name's
		// structure.
		X500Name name = new X500Name("CN=" + cn);
		Date notBefore = new Date();
		// The long factor keeps the product from overflowing int: 10 * 365 * 24 * 3600 * 1000 =
		// 315,360,000,000 ms, with leap days not counted.
		Date notAfter = new Date(notBefore.getTime() + CERTIFICATE_VALIDITY);
		// Issuer and subject are the same name, which makes the certificate self-signed; the
		// serial number is the creation time in milliseconds.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(notBefore.getTime()), notBefore, notAfter, name, keyPair.getPublic());
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		// This replaces whatever keystore the manager held before.
		keyStore = KeyStore.getInstance("JKS");
		// A keystore must be loaded before use; null input creates an empty one.
		keyStore.load(null, null);
		// The chain holds only the self-signed certificate.
		keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(),
				new Certificate[] { certificate });
	}

	/**
	 * @param alias - alias of the key entry
	 * @return the certificate stored under <code>alias</code>, null if there is none
	 */
	public Certificate getCertificate(String alias) throws KeyStoreException {
		return keyStore.getCertificate(alias);
	}

	/**
	 * @param alias - alias of the key entry
	 * @return the public key of the certificate stored under <code>alias</code>
	 */
	public PublicKey getPublicKey(String alias) throws KeyStoreException {
		// An unknown alias gives a null certificate, so this throws NullPointerException.
		return getCertificate(alias).getPublicKey();
	}

	/**
	 * @param alias - alias of the key entry
	 * @param password - password protecting the private key
	 * @return the private key stored under <code>alias</code>
	 */
	public Key getPrivateKey(String alias, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// An unknown alias returns null; a wrong password throws UnrecoverableKeyException.
		return keyStore.getKey(alias, password.toCharArray());
	}
}
