package com.vmware.vdi.orchestratorj.utils;

import java.util.Iterator;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.PropertyItem;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import org.apache.log4j.Logger;

/**
 * Test service for exercising orchestratorj.
 */
public class JniTestService implements IService {
   private static final Logger log = Logger.getLogger(JniTestService.class);

   /**
    * List of "junk" property bags
    */
   private PropertyBag junk = new PropertyBag();

   /**
    * Set whenever we enter the Pause state
    */
   private volatile boolean paused = false;

   /**
    * Our queue name
    */
   private String queueName = null;

   /**
    * Set when we are asked to exit the process
    */
   private volatile boolean exiting = false;

   @Override
   public boolean Init(String queue) {
      queueName = queue;
      return true;
   }

   @Override
   public boolean Exit() {
      // Set exiting before waking sleepers, so a thread woken by notifyAll sees it and reports the
      // wait as interrupted.
      exiting = true;
      // notifyAll requires this monitor; it wakes every thread blocked in sleepUnlessExiting.
      synchronized(this) {
         this.notifyAll();
      }
      return true;
   }

   @Override
   public void Pause() {
      paused = true;
   }

   @Override
   public void Continue() {
      paused = false;
   }

   @Override
   public WorkItem CreateWorkItem() {
      return new JniTestWorkItem();
   }

   /**
    * Class to handle work items.
    */
   private class JniTestWorkItem extends WorkItem {
      @Override
      public void AbortHandler() {
      }

      @Override
      public void BroadcastHandler(String wsId, String message, PropertyBag request) {
         String broadcast=wsId+"/"+message;
         log.debug(queueName+"::BroadcastHandler:start - "+broadcast);
         try {
            // Broadcasts for other queues are ignored. The response bag built for a wait here is
            // discarded, so a failed or missing Timeout is not reported anywhere.
            if (queueName.equals(wsId)) {
               // Only handle the test broadcast if it is intended for us.
               if ("wait".equalsIgnoreCase(message)) {
                  waitFor(request, new PropertyBag());
               }
            }
         } finally {
            log.debug(queueName+"::BroadcastHandler:end - "+broadcast);
         }
      }

      @Override
      public boolean MessageHandler(String method, PropertyBag request, PropertyBag response) {
         log.debug(queueName+"::MessageHandler:start - "+method);
         try {
            // Reject all work while paused
            if (paused) {
               // A paused service fails every method, including "ping", until Continue() is
               // called.
               response.setError("Paused");
               return false;
            }
            
            // Method names match regardless of case, so "Ping" and "PING" both reach the "ping"
            // branch.
            switch (method.toLowerCase()) {
               case "ping": return true; // NOP, always succeeds
               case "wait": return waitFor(request, response);
               case "nest": return nested(request, response);
               case "echo": return echo(request, response);
               // This branch never returns; the exception leaves MessageHandler after the finally
               // block logs the end.
               case "exception": return throwException(request, response);
               case "addjunk": return addJunk(request, response);
               case "duplicatejunk": return duplicateJunk(request, response);
               case "getjunk": return getJunk(request, response);
               case "clearjunk": return clearJunk(request, response);
               case "sizejunk": return sizeJunk(request, response);
               case "gc": return runGc(request, response);
               default:
                  response.setError("Unknown message: "+method);
                  return false;
            }
         } finally {
            log.debug(queueName+"::MessageHandler:end - "+method);
         }
      }
   }

   /**
    * Handler for the "addjunk" message.
    *
    * Add a copy of the request bag to our junk list.  This operation is
    * synchronous.
    *
    * @param request
    * @param response
    * @return
    */
   private boolean addJunk(PropertyBag request, PropertyBag response) {
      // Every junk handler locks the junk bag itself, so concurrent work items never see a
      // half-applied change or a stale size.
      synchronized (junk) {
         junk.addBag("junk", request);
         response.addInt("size", junk.size());
         return true;
      }
   }

   /**
    * Handler for the "clearjunk" message.
    *
    * Clear our junk list.  This operation is synchronous.
    *
    * @param request
    * @param response
    * @return
    */
   private boolean clearJunk(PropertyBag request, PropertyBag response) {
      synchronized (junk) {
         junk.clear();
         response.addInt("size", junk.size());
         return true;
      }
   }

   /**
    * Handler for the "duplicatejunk" message.
    *
    * Append the current contents of the junk list to itself "count" times
    * (default 1).
    *
    * The operation is synchronous.
    * 
    * @param request
    * @param response
    * @return
    */
   private boolean duplicateJunk(PropertyBag request, PropertyBag response) {
      // A count of zero or less leaves the list unchanged. With 3 items and count 2, the list
      // grows to 3 + 3*2 = 9 items.
      int count = request.getInt("count", 1);
      synchronized (junk) {
         // Make a copy of the junk list (echo(a,b) appends contents of a to b)
         PropertyBag copy = new PropertyBag();
         // Take a snapshot so each pass appends only the original items. Passes that read junk
         // directly would also copy items appended by earlier passes.
         copy.getElements().addAll(junk.getElements());
         for (int i=0; i<count; i++) {
            echo(copy, junk);
         }
         response.addInt("size", junk.size());
         return true;
      }
   }

   /**
    * Handler for the "echo" message: copies the request elements into the response.
    * @param request
    * @param response
    * @return
    */
   private boolean echo(PropertyBag request, PropertyBag response) {
      List<PropertyItem> buffer = response.getElements();
      Iterator<PropertyItem> it = request.getElements().iterator();
      while (it.hasNext()) {
         PropertyItem element = it.next();
         // Each element is wrapped in a new PropertyItem rather than sharing the source's
         // instance.
         buffer.add(new PropertyItem(element));
      }
      return true;
   }

   /**
    * Handler for the "exception" message.
    * This operation should not return - it throws an IllegalArgumentException.
    * This enables tests that exercise the Exception framework.
    * @param request
    * @param response
    * @return nothing returns
    */
   private boolean throwException(PropertyBag request, PropertyBag response) {
      // "(default)" is used when the request has no "message" tag.
      String mesg = "Deliberate exception:"+request.get("message", "(default)");
      throw new IllegalArgumentException(mesg);
   }

   /**
    * Handler for the "gc" message.
    * Trigger the java GC.
    * @param request
    * @param response
    * @return
    */
   private boolean runGc(PropertyBag request, PropertyBag response) {
      System.gc();
      return true;
   }

   /**
    * Handler for the "getjunk" message
    * 
    * Get the contents of our junk list.  This operation is synchronous.
    * @param request
    * @param response
    * @return
    */
   private boolean getJunk(PropertyBag request, PropertyBag response) {
      synchronized (junk) {
         echo(junk, response);
      }
      return true;
   }

   /**
    * Handler for the "nest" message
    *
    * Sends a nested message (by default to ourselves) and returns the response.
    * 
    * @param request: optional tags to control the nested request
    * 
    * - "NestedHint" to specify message to nest (defaults to "wait").
    * - "NestedQueue" to specify the receiving queue (defaults to the current queue).
    * @param response
    * 
    * @return true if the response was successful, or false if an error occurred.
    * If an error occurred, response will contain an error field and its message.
    */
   private boolean nested(PropertyBag request, PropertyBag response) {
      String nestedHint = request.get("NestedHint", "wait");
      String nestedQueue = request.get("NestedQueue", queueName);
      // The whole request is forwarded, including the NestedHint and NestedQueue tags. With the
      // default "wait" hint, it must also carry Timeout, or the nested call fails.
      int rc = MessageHandler.SendMsg(nestedQueue, nestedHint, request, response);
      switch (rc) {
         case MessageHandler.MsgOk: return true;
         // MsgError means the target handler already put its error in the response.
         case MessageHandler.MsgError: return false;
         default:
            // Other codes are framework failures that set no error, so one is formatted from the
            // code.
            response.setError(response.formatError(rc));
            return false;
      }
   }

   /**
    * Handler for the "sizejunk" message
    * 
    * Replaces the contents of our junk list with a custom-sized dataset.
    * 
    * <param name="request">Contains param tags that control the dataset</param>
    * <param name="response">receives the new size of the junk list</param>
    * @return
    */
   private boolean sizeJunk(PropertyBag request, PropertyBag response) {
      // With the defaults this builds 1024 bags of 1024 entries, about a million entries in all.
      // new String gives each key and value a distinct object, so the memory is not shared through
      // interned literals.
      int subElements = request.getInt("subitems", 1024);
      int elements = request.getInt("items", 1024);
      synchronized (junk) {
         junk.clear();
         for (int i=0; i<elements; i++) {
            PropertyBag bag = new PropertyBag();
            for (int j=0; j<subElements; j++) {
               bag.add(new String("item"), new String("value"));
            }
            junk.addBag(new String("junk"), bag);
         }
         response.addInt("size", junk.size());
         return true;
      }
   }

   /**
    * Handler for the "wait" message
    * @param request - must specify Timeout tag with desired sleep time
    * @param response - will get the error tag if one occurs
    * @return
    */
   private boolean waitFor(PropertyBag request, PropertyBag response) {
      // A missing Timeout reads as 0 and is rejected.
      int wait = request.getInt("Timeout", 0);
      if (wait == 0) {
         response.setError("Must specify timeout");
         return false;
      }

      // Sleep the time they asked.  If we are asked to shutdown, be sure to do so promptly.
      if (!sleepUnlessExiting(wait)) {
         response.setError("Interrupted");
         return false;
      }
      return true;
   }

   /**
    * Sleep for specified number of MS.  If we are asked to exit, stop sleeping.
    * @param millis
    * @return true if the sleep completed normally, false if we were asked to exit or interrupted.
    */
   private boolean sleepUnlessExiting(int millis) {
      // wait() requires this monitor, and Exit() notifies on the same one to end sleeps early.
      synchronized(this) {
         try {
            // Any wakeup, including notifyAll from Exit(), ends the sleep; the remaining time is
            // not resumed.
            this.wait(millis);
         } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
         }
      }
      // exiting is checked after waking, so a sleep that ran its full length still returns false
      // if Exit() ran meanwhile.
      return !exiting;
   }
}
