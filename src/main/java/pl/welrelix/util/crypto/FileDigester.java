package pl.welrelix.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * Class used to calculate digest for file using the specified algorithm.
 * 
 */
public class FileDigester
{

    private static final Logger logger = Logger.getLogger(FileDigester.class);

    private String digestType;

    /**
     * Creates new instance of the class, using algorithm with the specified name.
     * 
     * @param digestType
     * @throws NoSuchAlgorithmException
     */
    public FileDigester(String digestType) throws NoSuchAlgorithmException
    {
        this.digestType = digestType;
        // This lookup only makes the constructor fail fast on an unknown algorithm name. Each
        // digest call creates its own MessageDigest, so calls share no state.
        MessageDigest.getInstance(digestType);
    }

    /**
     * Calculates digest (message digest) of the specified file using previously specified
     * algorithm.
     * 
     * @param file
     * @return file digest (message digest)
     * @throws IOException
     */
    public byte[] calculateDigest(File file) throws IOException
    {
        // read file chunk by chunk and update digest
        // we do it this way to avoid loading entire file into memory at once
        byte[] buffer = new byte[1024];
        MessageDigest md = null;
        try
        {
            // The constructor has already checked that this algorithm name resolves.
            md = MessageDigest.getInstance(digestType);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("Error while instatiating message digest algorithm", e);
        }

        DigestInputStream dis = new DigestInputStream(new FileInputStream(file), md);
        int length = 0;
        try
        {
            do
            {
                // The bytes read are discarded. Reading only feeds them through the digest, 1024
                // at a time.
                length = dis.read(buffer);
            }
            while (length != -1);
        }
        finally
        {
            dis.close();
        }

        // digest() also resets the MessageDigest.
        return md.digest();
    }

}
