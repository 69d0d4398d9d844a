package pl.welrelix.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Handles operations involving ciphering and deciphering streams.
 */
public class CryptoUtils
{
    /**
     * The charset used when constructing Strings from byte arrays and back.
     */
    private static  final String CHARSET="ISO-8859-1"; 
	/**
     * Name of the algorithm we use when generating keys.
     */
    public static final String ALGORITHM = "DES";

    /**
     * Type of the cipher we used when ciphering data.
     */
    public static final String CIPHER_TYPE = "DES/ECB/PKCS5Padding";

    /**
     * The key used for ciphering and de-ciphering. Can be <tt>null</tt>.
     */
    private Key key;
    
    /**
     * The block size of the most recently initialized cipher.
     */
    private int latestInitializedCipherBlockSize=8;

    /**
     * Default constructor. If this constructor is used, a new key is generated and the utils will
     * be able to cipher and decipher data.
     * 
     * @throws IOException
     *             if unable to generate the key
     */
    public CryptoUtils() throws IOException
    {
        // A fresh random key is made for each instance. Data ciphered with it can only be
        // deciphered by an instance given the same key via getKey.
        key = generateKey();
    }

    /**
     * Overloaded constructor. Allows to specify a key that will be used for ciphering and
     * de-ciphering operations.
     * 
     * @param key
     *            A Key to use for cipher/decipher operations.
     */
    public CryptoUtils(Key key)
    {
        // A null key turns every operation into a pass-through.
        this.key = key;
    }

    /**
     * Wraps an OutputStream with a {@link CipherOutputStream} in order to cipher the data before
     * writing. If the key is absent, returns the original one.
     * 
     * @param outputStream
     *            an {@link OutputStream} to wrap if possible
     * @return an {@link OutputStream} that handles ciphering. If {@link #key} is <tt>null</tt>,
     *         returns the <em>outputStream</em> passed.
     * @throws IOException
     *             if unable to initialize the {@link Cipher} with
     *             {@link #getInitializedCipher(int)}
     * @see Cipher#ENCRYPT_MODE
     */
    public OutputStream getCipherOutputStream(OutputStream outputStream) throws IOException
    {
        OutputStream returnStream = null;
        if (key == null)
            returnStream = outputStream;
        else
        {
            Cipher cipher = getInitializedCipher(Cipher.ENCRYPT_MODE);
            returnStream = new CipherOutputStream(outputStream, cipher);
        }
        return returnStream;
    }

    /**
     * Rethrows the passed exception as an {@link IOException}.
     * 
     * @param exception
     *            an {@link Exception} to "re-throw"
     * @throws IOException
     *             unconditionally with message "exception.getClass().getName() +
     *             ": " + exception.getMessage()"
     */
    private void rethrowAsIOException(Exception exception) throws IOException
    {
        // Only the class name and the message of the original exception carry over into the
        // IOException.
        throw new IOException(exception.getClass().getName() + ": " + exception.getMessage());
    }

    /**
     * Wraps an InputStream with a {@link CipherInputStream} in order to decipher the data read.
     * 
     * @param inputStream
     *            an {@link InputStream} to wrap with the
     *            {@link CipherInputStream}.
     * @return an {@link InputStream} that handles deciphering. If {@link #key} is <tt>null</tt>,
     *         returns <em>inputStream</em> passed.
     * @throws IOException
     *             if unable to initialize the {@link Cipher} with
     *             {@link #getInitializedCipher(int)} with DECRYPT_MODE argument
     * @see Cipher#DECRYPT_MODE
     */
    public InputStream getDecipheredInputStream(InputStream inputStream) throws IOException
    {
        InputStream returnStream = null;
        if (key != null)
        {
            Cipher cipher = getInitializedCipher(Cipher.DECRYPT_MODE);
            returnStream = new CipherInputStream(inputStream, cipher);
        }
        else
            returnStream = inputStream;
        return returnStream;
    }
    
    /**
     * Instantiates and initializes a {@link Cipher}.
     * 
     * @param cipherMode
     *            the mode to initialize the cipher with (DECRYPT_MODE or ENCRYPT_MODE).
     * @return a properly instantiated and initialized {@link Cipher}
     * @throws IOException
     *             if instantiating or initializing the {@link Cipher} fails.
     */
    private Cipher getInitializedCipher(int cipherMode) throws IOException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(cipherMode, key);
            // Recorded on every initialization, so getLatestUsedCipherBlockSize reports the cipher
            // created last, whether for a stream or for an array.
            latestInitializedCipherBlockSize=cipher.getBlockSize();
            return cipher;
        }
        catch (NoSuchAlgorithmException e)
        {
            rethrowAsIOException(e);
        }
        catch (NoSuchPaddingException e)
        {
            rethrowAsIOException(e);
        }
        catch (InvalidKeyException e)
        {
            rethrowAsIOException(e);
        }
        // This line is never reached, because rethrowAsIOException always throws. Java still
        // requires a return statement here.
        return null;
    }
    
    /**
     * Ciphers the array passed.
     * 
     * @param workArea
     *            A byte[] to cipher.
     * @return a ciphered byte[].
     * @throws IOException
     */
    public  byte[] cipher(byte[] workArea) throws IOException
    {
        return alterArray(workArea, Cipher.ENCRYPT_MODE);
    }
    
    /**
     * Deciphers the array passed. 
     * 
     * @param workArea
     *            A byte[] to decipher.
     * @return a deciphered array
     * @throws IOException
     */
    public byte[] decipher(byte[] workArea) throws IOException
    {
        return alterArray(workArea, Cipher.DECRYPT_MODE);
    }

    /**
     * Alters an array of bytes according to the operation mode specified.
     * 
     * @param workArea a byte[] to modify. This array will not get modified. 
     * @param opmode the operation mode to use when initializing the cipher. It can be
     * either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     * @return a byte[] that was passed and modified accordingly.
     */
    private byte[] alterArray(byte[] workArea, int opmode) throws IOException 
    {
        if (key == null) 
        {
            // without a key a copy is returned, so the caller never shares the passed array
            byte[] result = new byte[workArea.length];
            System.arraycopy(workArea, 0, result, 0, workArea.length);    
            return result;
        }
        try 
        {          
            Cipher cipher = getInitializedCipher(opmode);
            // With PKCS5 padding the ciphertext is rounded up to the next multiple of 8 bytes, and
            // a full extra block is added on exact multiples. So 20 bytes become 24, and 16 bytes
            // become 24. A wrong key or altered input usually ends in BadPaddingException.
            return cipher.doFinal(workArea);
        }
        catch (IllegalBlockSizeException e) 
        {
            rethrowAsIOException(e);
        } catch (BadPaddingException e) 
        {
            rethrowAsIOException(e);
        }
        // This line is never reached, because both catch branches throw.
        return new byte[0];
    }
    
    /**
     * Checks whether the {@link CryptoUtils} instance is able to cipher and decipher data,
     * i.e. whether it holds a key.
     * 
     * @return boolean flag that indicates if the {@link CryptoUtils} instance is able to cipher and
     *         decipher data.
     */
    public boolean isKeySet()
    {
        return key != null;
    }
    
    /**
     * Stores the passed properties, ciphers the result and converts it to a {@link String}.
     * 
     * @param props
     *            a {@link Properties} to be ciphered
     * @return the properties ciphered and encoded into a String
     * @throws IOException
     *             if an {@link IOException} is thrown by the underlying
     *             {@link #cipher(byte[])}
     */
    public String cipherProperties(Properties props) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // store always writes a timestamp comment line, so ciphering the same properties twice
        // gives different strings.
        props.store(os, null);
        os.close();
        byte[] inputBytes = os.toByteArray();
        byte[] outputBytes = cipher(inputBytes);
		// ISO-8859-1 maps each byte 0-255 to exactly one char and back, so arbitrary ciphertext
		// survives the String round trip. decipherProperties must decode with the same charset.
		return new String(outputBytes, CHARSET);
    }

    /**
     * Deciphers a {@link String} and loads the result into an instance of {@link Properties}.
     * 
     * @param cipheredProps
     *            a String representing the ciphered properties.
     * @return the deciphered {@link Properties} instance
     * @throws IOException
     *             if an {@link IOException} is thrown by the underlying
     *             {@link #decipher(byte[])}
     */
    public Properties decipherProperties(String cipheredProps) throws IOException
    {
        byte[] inputBytes = cipheredProps.getBytes(CHARSET);
        byte[] decipheredBytes = decipher(inputBytes);
        ByteArrayInputStream is = new ByteArrayInputStream(decipheredBytes);
        Properties props = new Properties();
        props.load(is);
        return props;
    }
    
    /**
     * Generates a new key using {@link KeyGenerator#generateKey()}
     * 
     * @return generated key
     */
    public SecretKey generateKey() throws IOException
    {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            // Without an explicit key size, the generator uses the default length for the
            // algorithm.
            keyGenerator.init(new SecureRandom());
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            rethrowAsIOException(e);
        }
        // This line is never reached, because rethrowAsIOException always throws.
        return null;
    }
    
    /**
     * Returns the {@link Key} used for cipher/decipher operations.
     * 
     * @return The {@link Key} used for cipher/decipher operations.
     */
    public Key getKey()
    {
        return key;
    }
    
    /**
     * Returns 8 until a cipher has been initialized, and after that the block size of the cipher
     * created last.
     */
    public int getLatestUsedCipherBlockSize()
    {
        return latestInitializedCipherBlockSize;
    }
    
    
}
