package com.vmware.vdi.commonutils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * The one place the security code obtains its JCA objects, and learns whether the process runs
 * in FIPS mode (system property {@value #FIPS_PROPERTY}, false by default).
 */
public class JCA
{
   public static final String FIPS_PROPERTY = "com.vmware.vdi.fips";

   public static boolean isFips()
   {
      return Boolean.getBoolean(FIPS_PROPERTY);
   }

   public static SecureRandom newSecureRandom()
   {
      return new SecureRandom();
   }

   public static MessageDigest newMessageDigest(String algorithm) throws NoSuchAlgorithmException
   {
      return MessageDigest.getInstance(algorithm);
   }

   public static Cipher newCipher(String transformation) throws GeneralSecurityException
   {
      return Cipher.getInstance(transformation);
   }

   public static Mac newMac(String algorithm) throws GeneralSecurityException
   {
      return Mac.getInstance(algorithm);
   }
}
