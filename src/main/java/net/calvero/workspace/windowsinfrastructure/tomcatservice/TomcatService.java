/*
 * Runs the embedded Tomcat inside the agent's service lifecycle. Init starts a worker thread after
 * a fixed delay and starts a pulse timer. The worker configures log4j, reports readiness, then
 * reflectively calls Bootstrap.main with "start", and exits the JVM once that call returns. Exit
 * calls Bootstrap.main with "stop" on a separate thread and stops the pulse timer. Pause and
 * Continue set the shared static isPaused flag and forward PAUSE or CONTINUE events to the clients
 * registered with TomcatWorkItem.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.vmware.vdi.commonutils.PulseTimer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.LifeCycle;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

/*
 * TomcatService runs the embedded Tomcat by starting and stopping it through
 * the Catalina Bootstrap class.
 */
public class TomcatService implements Runnable, Thread.UncaughtExceptionHandler, IService {
   public static final String WINDOWS_SERVICE_NAME = "wstomcat";

   private Thread workerThread;
   /**
    * Static, so it is shared across all instances; Pause sets it and Continue clears it before the
    * clients are notified.
    */
   public static boolean isPaused = false;
   
   /**
    * Started in Init right after the worker thread and stopped in Exit right after the stop thread
    * is launched.
    */
   private PulseTimer pulseTimer = new PulseTimer(WINDOWS_SERVICE_NAME, 1000);

   /**
    * Returns the first public method, inherited ones included, whose name matches, or null if
    * there is none; overloads are not told apart by parameter types.
    */
   private static Method findMethod(Class c, String name) throws Exception {
       Method[] methods = c.getMethods();
       for(int i=0; i<methods.length; i++) {
           if(methods[i].getName() .equals(name))  return methods[i];
       }
       return null;
   }

   @Override public void run() {
      File file = null;      
      // toURI fails on URLs with characters that are illegal in a URI, such as unescaped spaces,
      // so the raw URL path is used as a fallback.
      URL url = TomcatService.class.getResource("/log4j.properties");
      if (null != url) {
         try {
            file = new File(url.toURI());
         } catch (URISyntaxException e) {
            file = new File(url.getPath());
         }
      }
      // When no resource was found or the resolved file does not exist, log4j logs to the console
      // at INFO level.
      if ((null == file) || !file.exists()) {
         System.out.println("Using log4j BasicConfigurator");
         org.apache.log4j.BasicConfigurator.configure();
         org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
      } else {
         System.out.println("Using log4j configuration from: "+file.getPath());
         // configureAndWatch rereads the file when it changes, so logging settings can be edited
         // while Tomcat runs.
         org.apache.log4j.PropertyConfigurator.configureAndWatch(file.getPath());
      }    
      // Readiness is reported before the start call, because the invoke below does not return
      // until Tomcat is finished, and the JVM is then terminated.
      LifeCycle.serviceReady(WINDOWS_SERVICE_NAME);
      try {
          Method main = findMethod(Class.forName("org.apache.catalina.startup.Bootstrap"), "main");
          String[] args = {"start"};
          Object[] argObjs = new Object[1];
          // The String array is wrapped in an Object array so that invoke passes it as main's
          // single argument instead of spreading it as varargs.
          argObjs[0] = args;
          main.invoke(null, argObjs);
          System.exit(0);
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }
      
   }
   
   /**
    * Registered on the worker thread in Init; any throwable that escapes run is received here and
    * discarded.
    */
   @Override public void uncaughtException(Thread Worker, Throwable ex) {
   }

   public void ChannelCallback() {
   }

   public void Pause() {
      isPaused = true;
      // Notify classes registered
      TomcatWorkItem.notifyClasses("PAUSE", new PropertyBag());
   }

   public void Continue() {
      isPaused = false;
      // Notify classes registered
      TomcatWorkItem.notifyClasses("CONTINUE", new PropertyBag());
   }

   public WorkItem CreateWorkItem() {
      return null;
   }   

   @Override public boolean Exit() {
      // The stop call runs on its own named thread, so Exit returns without waiting for Tomcat to
      // shut down.
      Runnable exit = new Runnable() {
         @Override public void run() {
            try {
                Method main = findMethod(Class.forName("org.apache.catalina.startup.Bootstrap"), "main");
                String[] args = {"stop"};
                Object[] argObjs = new Object[1];
                argObjs[0] = args;
                main.invoke(null, argObjs);
           } catch (Exception e) {
              System.out.println(e.getMessage());
           }
         }
      };
      new Thread(exit, "ws_tomcatservice_exit").start();
      pulseTimer.Stop(false);
      return false;
   }

   /**
    * The thread is created and its handler set first, then Init blocks its caller for 4000 ms
    * before starting the worker and the pulse timer.
    */
   @Override public boolean Init(String message) {
      workerThread = new Thread(this, "ws_tomcatservice_init");
      workerThread.setUncaughtExceptionHandler(this);
      
      try {
         Thread.sleep(4000);
      } catch (Exception e) {
         // Do nothing
      }   
      workerThread.start();
      pulseTimer.Start();
      return true;
   }
}
