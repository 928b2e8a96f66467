package com.vmware.vdi.ldapcontextpool;

import java.net.InetAddress;

public class Util
{
   /**
    * @return this computer's name, or null when it can't be found.
    */
   public static String determineServerName()
   {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         return null;
      }
   }
}
