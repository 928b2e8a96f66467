package net.calvero.pae.security.crypto;

public class EncryptionSystemFactory
{
   /**
    * Matching is case-insensitive, and each call returns a new instance. A null type throws
    * NullPointerException, and any other name throws IllegalArgumentException.
    */
   public static EncryptionSystem GetEncryptionSystem(String type)
   {
      if(type.equalsIgnoreCase("AES")) {
         return new EncryptionSystem_AES_256_CBC();
      }
      if(type.equalsIgnoreCase("LSEK")) {
         return new EncryptionSystem_LSEK();
      }
      throw new IllegalArgumentException("Request for unknown encryption system " + type);
   }
}
