package net.calvero.pae.security.crypto;

import java.security.SecureRandom;

/**
 * Scrambles a password into a hex string using a chained XOR with a one-byte key.
 * 
 */
public class CitrixPasswordCrypt
{
   /**
    * Encrypt the supplied string. This method will choose a strong random token for its crypto
    * operations.
    * 
    * @param clearPassword The string to encrypt.
    * @return The encrypted equivalent.
    */
   public static String encrypt(String clearPassword)
   {
      // A negative key makes the two-argument form pick a random seed from 0 to 255.
      return encrypt(clearPassword, -1);
   }

   /**
    * Encrypt the supplied password.
    * 
    * @param clearPassword The string to encrypt.
    * @param key The number to use as the crypto seed. If this number is negative, it will be
    *           randomly chosen via SecureRandom.
    * @return The encrypted version of the clearPassword string.
    */
   public static String encrypt(String clearPassword, int key)
   {
      StringBuffer outputStr = new StringBuffer();
      int length = clearPassword.length();
      // For example, "Password2005" with key 0 gives the header "000d00". 'P' is 0x50, and 0x50 ^
      // 0x43 gives 0x13. Then 'a' is 0x61, and 0x61 ^ 0x13 gives 0x72.
      int seed = key < 0 ? new SecureRandom().nextInt(256) : key;

      // Header: length + 1 (4 hex chars), then the seed (2 hex chars).
      renderIntToHex(outputStr, length + 1, 4);
      renderIntToHex(outputStr, seed, 2);

      int previous = 0;
      for (int i = 0; i < length; i++) {
         char ch = clearPassword.charAt(i);
         int scrambled;
         if (i == 0) {
            // Only the first character is mixed with seed | 0x43. Each later one uses the previous
            // scrambled value, so every output byte depends on all earlier ones.
            scrambled = ch ^ (seed | 0x43);
         } else {
            scrambled = ch ^ previous ^ seed;
         }
         renderIntToHex(outputStr, scrambled, 2);
         previous = scrambled;
      }
      return outputStr.toString();
   }

   /**
    * Render an integer value to its hex equivalent with a minimum number of characters.
    * 
    * @param outputStr The StringBuffer to receive the result.
    * @param outputInt The integer value to convert.
    * @param minChars The minimum size of the string. Leading "0" chars are prepended to accomplish
    *           this.
    */
   protected static void renderIntToHex(StringBuffer outputStr, int outputInt, int minChars)
   {
      // minChars is only a minimum. A value above 0xFF, or a length above 0xFFFE, renders more
      // digits and nothing is cut off.
      String hexStr = Integer.toString(outputInt, 16);
      int hexCount = hexStr.length();
      for (int i = 0; i < minChars - hexCount; i++)
         outputStr.append("0");

      outputStr.append(hexStr);
   }

   public static void main(String[] args) throws Exception
   {
      String enc = CitrixPasswordCrypt.encrypt("Password2005");
      System.out.println(enc);
   }
}
