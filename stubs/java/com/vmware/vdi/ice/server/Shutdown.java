/*
 * Stand-in for the tunnel server's stop command (the maker's, not served by any registry):
 * main("stop") ends JMXServer.main.
 */
package com.vmware.vdi.ice.server;

public class Shutdown {
   public static void main(String[] args) {
      if (args.length > 0 && "stop".equals(args[0])) {
         JMXServer.stop();
      }
   }
}
