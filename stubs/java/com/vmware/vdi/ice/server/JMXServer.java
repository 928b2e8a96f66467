/*
 * Stand-in for the tunnel server that TunnelService runs (the maker's, not served by any
 * registry): main runs until Shutdown.main("stop") stops it.
 */
package com.vmware.vdi.ice.server;

public class JMXServer {
   private static final Object lock = new Object();
   private static boolean running;

   public static void main(String[] args) throws InterruptedException {
      synchronized (lock) {
         running = true;
         while (running) {
            lock.wait();
         }
      }
   }

   static void stop() {
      synchronized (lock) {
         running = false;
         lock.notifyAll();
      }
   }

   public static boolean isRunning() {
      synchronized (lock) {
         return running;
      }
   }
}
