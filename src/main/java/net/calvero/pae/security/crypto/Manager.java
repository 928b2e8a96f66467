package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.JCA;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * Tags every ciphertext with its key. Output is key.createTag() followed by the ciphertext.
 * decrypt and getData parse that prefix back into a Key before they pick an EncryptionSystem.
 */
public class Manager {

    private static final Logger log = Logger.getLogger(Manager.class);
    
    private static final boolean debugEnabled = false;
    public final static String AES_KEY = "AES";
    public final static String LSEK_KEY = "LSEK";

    // serialize any crypto operations.
    private static Semaphore kdfLock = new Semaphore (1, true);
    
    private final String defaultType;

    /**
     * These round-trip checks run on construction only when JCA.isFips() is true. A failure is
     * logged and construction still completes.
     */
    static class SelfTest {
    
        private static final String ALPHABET = "&*\"abcdefghijklmnopqrstuvwxyz1234567890";
        private static final EncryptionSystem system = new EncryptionSystem_AES_256_CBC();
        private static final Key key = new Key();

        static void checkRoundTrip (int start, int end) {
            
            // end == 0 gives the empty plaintext; otherwise the result is the characters in
            // [start, end). For example, (0, 17) gives 17 characters.
            String expected = end == 0 ? "" : ALPHABET.substring (start, end);

            if (log.isTraceEnabled())
                log.trace ("EncryptionSystem testing plaintext '" + expected + "' (" + expected.length() + " chars)");
            
            String encrypted = system.encrypt (key, expected);
            String plaintext = system.decrypt (key, encrypted);
            
            // A mismatch is only logged, never thrown.
            if (!expected.equals (plaintext)) {
                log.error ("EncryptionSystem error: '" + plaintext + "' does not match '" + expected + "' (" + expected.length() + " chars)");
            }
        }
        
        /**
         * Lengths cluster one below, at and one above 8, 16 and 32. Empty, single-character and
         * full-alphabet inputs are also covered.
         */
        static void runSelfTests() {
            
            key.value = "".toCharArray();
        
            checkRoundTrip (0, 0);
            checkRoundTrip (0, 1);
            checkRoundTrip (1, 2);
            checkRoundTrip (2, 3);
            
            checkRoundTrip (0, 7);
            checkRoundTrip (0, 8);
            checkRoundTrip (0, 9);
            
            checkRoundTrip (0, 15);
            checkRoundTrip (0, 16);
            checkRoundTrip (0, 17);
            
            checkRoundTrip (0, 31);
            checkRoundTrip (0, 32);
            checkRoundTrip (0, 33);
            
            checkRoundTrip (0, ALPHABET.length());
        }
    }
    
    /**
     * The default type is the empty string. Overloads without an explicit kind pass it to
     * populateKey and the factory.
     */
    public Manager() {
        this ("");
    }

    /**
     * Every construction reruns the self-tests while FIPS mode is reported.
     */
    public Manager (String type) {
    	defaultType = type;
    	if (JCA.isFips())
    	{
    	    SelfTest.runSelfTests();
    	}
    }
    
    public String encrypt (String input, String keyName, boolean preEncrypted) {
        return encrypt (input, keyName, defaultType, 0, preEncrypted);
    }
    
    public String encrypt(String input, String keyName) {
        return encrypt (input, keyName, defaultType, 0);
    }

    public String encrypt (String input) {
    	return encrypt (input, "Global");
    }

    public String encrypt (String input, String keyName, String encryptionKind,
    		int generation)
    {
        return encrypt(input, keyName, encryptionKind, generation, false);
    }
    
    /**
     * A version of encrypt() for cases where it is known if the input
     * is previously encrypted or not.
     * @param input the input data to be encrypted
     * @param keyName the name of the key used to protect the data
     * @param encryptionKind input specifying encryption system
     * @param generation code for the exact key
     * @param alreadyEncrypted true if tagged input should be returned unchanged, false to re-encrypt it
     * @return a string representation of the encrypted data
     */
    public String encrypt (String input, String keyName, String encryptionKind,
    		int generation, boolean alreadyEncrypted)
    {
        String encryptMe;
    
        // Tagged input is returned as-is when alreadyEncrypted is true. Otherwise it is decrypted
        // with the key named in its own tag and then encrypted under the requested key.
        if (tagEnd(input) != -1)
        {
            if (alreadyEncrypted)
            {
                return input;
            }
            encryptMe = decrypt(input);
        }
        else
        {
            encryptMe = input;
        }

        // To keep things simple, we always create an encryption key
        // from scratch, regardless of whether the input is already encrypted.
        // decrypt should have looked up the correct key used to encrypt the text,
        // while encrypt uses the selected key to encrypt the text
        Key key = new Key();

        key.name = keyName;
        key.type = encryptionKind;
        key.generation = generation;

        // A failed key lookup throws IllegalArgumentException. An interrupt while waiting for the
        // lock returns null instead.
        if (populateKey (key))
        {
            try
            {
                kdfLock.acquire();
            }
            catch (InterruptedException e)
            {
                log.debug ("encrypt: kdfLock acquire interrupted", e);
                // The interrupt flag is restored so callers can still see it; the null return
                // means no result was produced.
                Thread.currentThread().interrupt();
                return null;
            }

            try
            {
                EncryptionSystem es = EncryptionSystemFactory.GetEncryptionSystem (key.type);
                String encrypted = es.encrypt (key, encryptMe);
                // The tag is built after populateKey, so the type and generation the store chose
                // are recorded, not the caller's values. StaticKeyStore, for example, forces AES
                // and generation 1.
                return key.createTag() + encrypted;
            }
            finally
            {
                // Released in finally so a throwing encryption system cannot keep the single
                // permit, which would block every later encrypt, decrypt, getData and putData.
                kdfLock.release();
            }
        }
        else
        {
            throw new IllegalArgumentException ("Unable to encrypt for key " + keyName + " - no valid keys found.");
        }
    }
    
    public String decrypt (String input) {
        
        int startTagStart = 0;
        int endTagStart = tagEnd (input);

        // Untagged input passes through unchanged.
        if (endTagStart == -1) return input;

        // For "{X-Y}body", endTagStart points at '}', so the body is "body" and the tag is "{X-Y".
        // The opening brace is kept and the closing brace dropped.
        String toDecrypt = input.substring (endTagStart + 1);

        String tag = input.substring (startTagStart, endTagStart);

        Key key = new Key();

        key.parseTag(tag);

        if (populateKey (key))
        {
            try
            {
                kdfLock.acquire();
            }
            catch (InterruptedException e)
            {
                log.debug ("decrypt: kdfLock acquire interrupted", e);
                Thread.currentThread().interrupt();
                return null;
            }

            try
            {
                EncryptionSystem es = EncryptionSystemFactory.GetEncryptionSystem (key.type);
                return es.decrypt (key, toDecrypt);
            }
            finally
            {
                kdfLock.release();
            }
        }
        else
            throw new IllegalArgumentException("Unable to decrypt text " + input + " - no valid keys found.");
    }
    
    /**
     * Decrypts data previously inserted with putData()
     * 
     * @param input the stored data previously inserted with putData()
     * @return the data previously inserted, or NULL if something went wrong
     */
    public byte[] getData (String input) {
    	
        int startTagStart = 0;
        int endTagStart = tagEnd (input);

        // Unlike decrypt, untagged input gives null instead of echoing the input.
        if (endTagStart == -1) return null;

        String toDecrypt = input.substring (endTagStart + 1);

        String tag = input.substring (startTagStart, endTagStart);

        Key key = new Key();

        key.parseTag(tag);

        if (populateKey (key))
        {
            try
            {
                kdfLock.acquire();
            }
            catch (InterruptedException e)
            {
                log.debug ("decrypt: kdfLock acquire interrupted", e);
                Thread.currentThread().interrupt();
                return null;
            }

            try
            {
                EncryptionSystem es = EncryptionSystemFactory.GetEncryptionSystem (key.type);
                return es.getData (key, toDecrypt);
            }
            finally
            {
                kdfLock.release();
            }
        }
        else
            throw new IllegalArgumentException("Unable to decrypt text " + input + " - no valid keys found.");
    }
    
    /**
     * Sets the specified raw data so it can be later retrieved with getData().
     * Used to preserve other kinds of data in addition to encrypted data
     * 
     * @param data the data to be inserted 
     * @param keyName the name of the key used to protect the data
     * @return a string representation of the data inserted, or NULL if something went wrong
     */
    public String putData (byte[] data, String keyName) {
        return putData (data, keyName, defaultType, 0);
    }

    /**
     * Uses the same lock and tag scheme as encrypt. There is no check for an existing tag, so data
     * is always stored fresh.
     */
    public String putData (byte[] data, String keyName, String encryptionKind, int generation)
    {
        Key key = new Key();

        key.name = keyName;
        key.type = encryptionKind;
        key.generation = generation;

        if (populateKey (key))
        {
            try
            {
                kdfLock.acquire();
            }
            catch (InterruptedException e)
            {
                log.debug ("encrypt: kdfLock acquire interrupted", e);
                Thread.currentThread().interrupt();
                return null;
            }

            try
            {
                EncryptionSystem es = EncryptionSystemFactory.GetEncryptionSystem (key.type);
                String stored = es.putData (key, data);
                return key.createTag() + stored;
            }
            finally
            {
                kdfLock.release();
            }
        }
        else
        {
            throw new IllegalArgumentException ("Unable to put data for key " + keyName + " - no valid keys found.");
        }
    }
    
    /**
     * Only the LSEK type is handled; any other type returns 0 without reading the list. Entries
     * may be tagged or bare, only the part after '}' is kept, and the set drops duplicates.
     */
    public int clearData (String type, List<String> input)
    {
        if (LSEK_KEY.equalsIgnoreCase (type))
        {
            Set<String> keyNames = new HashSet<String>();

            for (String current : input)
            {
                int endTagStart = tagEnd(current);
                if (endTagStart == -1)
                {
                    keyNames.add(current);
                }
                else
                {
                    keyNames.add (current.substring (endTagStart + 1));
                }
            }

            EncryptionSystem_LSEK es = new EncryptionSystem_LSEK();
            return es.clearData (keyNames);
        }
        return 0;
    }
        
    public void setKey (String keyName, String data)
    {
    }
    
    /*
     * Decodes the input looking for a pre-pended tag.  If it finds one the
     * index of the end tag delimiter is returned.  Otherwise -1 is returned.
     */
    private static int tagEnd(String input)
    {
        // A tag must start at index 0 with '{', then contain '-' and a later '}'. "{AES-1}x"
        // returns 6, and "a{B-C}" returns -1.
        int startTagStart = input.indexOf("{");
        
        if (startTagStart != 0) return -1;

        int endTypeStart = input.indexOf("-", startTagStart);

        if (endTypeStart == -1) return -1;

        // This finds the first '}' after the first '-', not the first '}' overall.
        int endTagStart = input.indexOf("}", endTypeStart);

        if (endTagStart == -1) return -1;

        return endTagStart;
    }
    
    /**
     * The LSEK type uses LSEKKeyStore and other non-simple keys use StaticKeyStore. A simple
     * non-LSEK key needs no lookup and counts as populated.
     */
    private boolean
    populateKey (Key key)
    {
        KeyStore store = null;
        
        if (LSEK_KEY.equalsIgnoreCase (key.type))
        {
            store = new LSEKKeyStore();
        }
        else if (!key.simple)
        {
            store = new StaticKeyStore();
        }
        
        if (store != null)
        {
            return store.populateKey (key);
        }
        else
        {
            return true;
        }
    }
}
