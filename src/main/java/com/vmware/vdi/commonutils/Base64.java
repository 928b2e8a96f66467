package com.vmware.vdi.commonutils;

/**
 * Standard Base64 (RFC 4648, with padding) for the crypto and key vault code.
 */
public class Base64
{
   public static String encodeToString(byte[] data)
   {
      return java.util.Base64.getEncoder().encodeToString(data);
   }

   public static byte[] decodeFromString(String data)
   {
      return java.util.Base64.getDecoder().decode(data.trim());
   }
}
