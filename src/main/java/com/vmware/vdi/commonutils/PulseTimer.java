/*
 * Posts a "pulse" message naming the service to the agent's "system" queue from a daemon thread,
 * then sleeps for the interval, until the thread is interrupted. Start and Stop swap the thread
 * field under the object's lock, so a Start after Stop creates a fresh thread.
 */
package com.vmware.vdi.commonutils;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Tells the agent's "system" queue, every interval while started, that the named service is alive.
 */
public class PulseTimer implements Runnable
{
   private final String serviceName;
   private final int intervalMs;
   private Thread thread;

   public PulseTimer(String serviceName, int intervalMs)
   {
      this.serviceName = serviceName;
      this.intervalMs = intervalMs;
   }

   public synchronized void Start()
   {
      // A Start while a thread is already running does nothing.
      if (thread == null) {
         thread = new Thread(this, "pulse_" + serviceName);
         thread.setDaemon(true);
         thread.start();
      }
   }

   public void Stop(boolean wait)
   {
      Thread stopping;
      synchronized (this) {
         stopping = thread;
         thread = null;
      }
      if (stopping != null) {
         // The interrupt wakes run from its sleep, or makes its loop test fail, and either way the
         // thread ends.
         stopping.interrupt();
         if (wait) {
            try {
               stopping.join();
            } catch (InterruptedException e) {
               // Catching InterruptedException clears the caller's interrupt flag, so it is set
               // again here.
               Thread.currentThread().interrupt();
            }
         }
      }
   }

   public void run()
   {
      try {
         while (!Thread.currentThread().isInterrupted()) {
            PropertyBag pulse = new PropertyBag();
            pulse.add("name", serviceName);
            MessageHandler.PostMsg("system", "pulse", pulse);
            Thread.sleep(intervalMs);
         }
      } catch (InterruptedException e) {
         // Stopped
      }
   }
}
