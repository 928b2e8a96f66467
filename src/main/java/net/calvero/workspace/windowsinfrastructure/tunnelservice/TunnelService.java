/*
 * Hosts the tunnel server inside the agent's service life cycle. Init starts a worker thread that
 * reports the service ready and then reflectively calls the JMXServer main method. Exit
 * reflectively calls the Shutdown main method with "stop" on a separate thread. Init starts the
 * pulse timer and Exit stops it. CreateWorkItem supplies a TunnelServiceWorkItem for broadcast
 * handling.
 */
package net.calvero.workspace.windowsinfrastructure.tunnelservice;

import com.vmware.vdi.commonutils.PulseTimer;

import java.lang.reflect.Method;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.LifeCycle;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

public class TunnelService implements Runnable, Thread.UncaughtExceptionHandler, IService {
  private Thread thread;
   /**
    * The timer carries the same service name that run reports to LifeCycle.
    */
   private PulseTimer pulseTimer = new PulseTimer(WINDOWS_SERVICE_NAME, 1000);
   static public final String WINDOWS_SERVICE_NAME = "wstunnel"; 

   // Our own version of main for the
   // invocation of the ICE main method
   public void run() {
      try {
         // Readiness is reported before the server's main method is invoked.
         LifeCycle.serviceReady(WINDOWS_SERVICE_NAME);
         Class iceMain = Class.forName("com.vmware.vdi.ice.server.JMXServer");               
         Method method = findMethod(iceMain,"main");
         String[] argsIce = {};
         // The cast passes the empty array as the single String[] argument instead of spreading it
         // as varargs.
         method.invoke(null, (Object) argsIce);
       } catch (Exception ex) {
          System.out.println(ex.getMessage());
      }
   }

   public void ChannelCallback() {
   }

   /**
    * Returns the first public method with a matching name, or null if there is none.
    */
   private static Method findMethod(Class clazz, String methodName) throws Exception {
      Method[] methods = clazz.getMethods();
      for (int loop = 0; loop < methods.length; ++loop) {
         if (methods[loop].getName().equals(methodName)) {
            return methods[loop];
         }
      }
      return null;
   }

   
   @Override
   public void Pause() {
   }

   @Override
   public void Continue() {
   }

   @Override
   public WorkItem CreateWorkItem() {
      return new TunnelServiceWorkItem();
   }

   @Override
   public boolean Exit() {
      Runnable runnable = new Runnable() {
         public void run() {
            try {
                Thread.sleep(1000);
                Class iceMain = Class.forName("com.vmware.vdi.ice.server.Shutdown");
                Method method = findMethod(iceMain, "main");
                String[] argsIce = { "stop" };

                System.out.println("Invoking tunnel stop");
                method.invoke(null, (Object) argsIce);
                System.out.println("Tunnel stop complete");
              } catch (Exception ex) {
                System.out.println(ex.getMessage());
              }
         }
      };

      // Shutdown runs on its own thread, so Exit stops the pulse timer and returns without waiting
      // for the stop call.
      Thread shutDownThread = new Thread(runnable, "shutdown");
      shutDownThread.start();
      pulseTimer.Stop(false);
      return false;   
   }

   @Override
   public boolean Init(String serviceName) {
      thread = new Thread(this);
      thread.setUncaughtExceptionHandler(this);
      // 
      // Sleep a bit on startup.
      //
      try {
         // This pause happens on the caller's thread before the worker starts, so Init takes at
         // least four seconds.
         Thread.sleep(4*1000);
      } catch (Exception ex) {         
      }
      thread.start();
      pulseTimer.Start();
      return true;
   }

   public void uncaughtException(Thread thread, Throwable throwable) {
   }
}
