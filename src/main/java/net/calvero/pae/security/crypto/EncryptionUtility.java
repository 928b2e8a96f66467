package net.calvero.pae.security.crypto;

import org.apache.log4j.Logger;

/**
 * Generic Utility to encrypt and Decrypt a String
 * 
 */

public class EncryptionUtility
{

   private static final Logger log = Logger.getLogger(EncryptionUtility.class);

   private static final Manager manager = new Manager();

   private static final String KEY_NAME = "SSO";

   /**
    * Level 0 leaves data unencrypted in encryptIfProtectible. Any other value turns encryption on.
    */
   private static final int DEFAULT_PROTECTION_LEVEL = 0;

   private static int protectionLevel = DEFAULT_PROTECTION_LEVEL;

   public static void setProtectionLevel(int protectionLevel)
   {
      log.debug("Setting protection level to: " + protectionLevel);
      EncryptionUtility.protectionLevel = protectionLevel;
   }

   public static int getProtectionLevel()
   {
      return protectionLevel;
   }

   /**
    * A null source returns null without calling the manager. Otherwise the source is encrypted
    * under the "SSO" key name.
    */
   public static String encrypt(String source)
   {

      if (source == null) {
         return null;
      } else {
         return manager.encrypt(source, KEY_NAME);
      }
   }

   public static Boolean isDataProtectible()
   {
      if (protectionLevel == 0) {
         return false;
      }
      return true;
   }

   public static String encryptIfProtectible(String source)
   {
      if (isDataProtectible()) {
         return encrypt(source);
      }
      // The source is returned unchanged when the protection level is 0.
      return source;
   }

   public static String decrypt(String credential)
   {
      if (credential == null) {
         return null;
      } else {
         return manager.decrypt(credential);
      }
   }

}
