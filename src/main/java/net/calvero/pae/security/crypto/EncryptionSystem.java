package net.calvero.pae.security.crypto;

/**
 * Both implementations here return null on failure instead of throwing, so callers must check
 * every result.
 */
public interface EncryptionSystem
{
   /**
    * Encrypts text with a key.
    * @param key key to use for encryption to produce a ciphertext.
    * @param text plain text to be encrypted.
    * @return ciphertext produced by encrypting the input.
    */
   public String encrypt(Key key, String text);

   /**
    * Decrypts a ciphertext with a key.
    * @param key The key to use for decryption to produce a plain text.
    * @param text The ciphertext to decrypt.
    * @return The plain text produced by decrypting the input.
    */
   public String decrypt(Key key, String text);

   /**
    * Encrypts data with a key.
    * @param key The key to use for encryption to produce a ciphertext.
    * @param data The data to be encrypted.
    * @return The ciphertext produced by encrypting the input.
    */
   public byte[] encrypt(Key key, byte[] data);

   /**
    * Decrypts a ciphertext with a key.
    * @param key key to use for decryption to produce plain text.
    * @param data data to be decrypted.
    * @return plain text produced by decrypting ciphertext.
    */
   public byte[] decrypt(Key key, byte[] data);

   /**
    * Retrieves stored data.
    * @param key key used to retrieve the data
    * @param name The reference returned when the data was stored
    * @return The retrieved data
    */
   public byte[] getData(Key key, String name);
   
   /**
    * Stores data.
    * @param key the key to use to store and later retrieve the data
    * @param data the data to be stored
    * @return the reference to the stored data
    */
   public String putData(Key key, byte[] data);
   
}
