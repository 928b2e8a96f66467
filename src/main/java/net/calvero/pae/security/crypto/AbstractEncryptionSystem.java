package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.Base64;

import org.apache.log4j.Logger;

/**
 * Adds UTF-8/Base64 string forms and Key-based overloads over the two char[] byte methods. The
 * string and data methods catch every exception, log it and return null.
 */
public abstract class AbstractEncryptionSystem implements EncryptionSystem
{
   private static final Logger log = Logger.getLogger(AbstractEncryptionSystem.class);
   
   private static final String CHARSET_NAME = "UTF-8";

   public abstract byte[] decrypt(char[] key, byte[] in);

   public String decrypt(char[] key, String in)
   {
      try {
         byte[] data = Base64.decodeFromString(in);
         data = decrypt(key, data);
         // A null from the byte-level decrypt becomes a null String rather than an exception.
         return data != null ? new String(data, CHARSET_NAME) : null;
      } catch (Exception e) {
         log.error("Decryption failed (" + e + ")");
         return null;
      }
   }

   public byte[] decrypt(Key key, byte[] data)
   {
      return decrypt(key.getValue(), data);
   }

   public String decrypt(Key key, String text)
   {
      return decrypt(key.getValue(), text);
   }

   public abstract byte[] encrypt(char[] key, byte[] in);

   public String encrypt(char[] key, String in)
   {
      try {
         byte[] data = in.getBytes(CHARSET_NAME);
         data = encrypt(key, data);
         return data != null ? Base64.encodeToString(data) : null;
      } catch (Exception e) {
         log.error("Encryption failed (" + e + ")");
         return null;
      }
   }

   public byte[] encrypt(Key key, byte[] data)
   {
      return encrypt(key.getValue(), data);
   }

   public String encrypt(Key key, String text)
   {
      return encrypt(key.getValue(), text);
   }

   /**
    * The name is the Base64 ciphertext made by putData, so nothing is stored apart from the
    * returned string.
    */
   public byte[] getData(Key key, String name)
   {
      try {
         byte[] data = Base64.decodeFromString(name);
         return decrypt(key, data);
      } catch (Exception e) {
         log.error("Get data failed (" + e + ")");
         return null;
      }
   }
   
   /**
    * Returns the ciphertext itself as the reference. getData with the same key recovers the bytes.
    */
   public String putData(Key key, byte[] data)
   {
      try {
         byte[] name = encrypt(key, data);
         return name != null ? Base64.encodeToString(name) : null;
      } catch (Exception e) {
         log.error("Put data failed (" + e + ")");
         return null;
      }
   }
}
