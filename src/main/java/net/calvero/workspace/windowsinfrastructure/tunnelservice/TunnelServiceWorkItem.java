/*
 * Fans out service broadcasts to registered reconfigure listeners. Every work item shares one
 * static synchronized listener list. AddClient and RemoveClient change that list. A "Reconfigure"
 * message reaches each listener registered at that moment.
 */
package net.calvero.workspace.windowsinfrastructure.tunnelservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

public class TunnelServiceWorkItem extends WorkItem {
   /**
    * Duplicates are allowed, so a client added twice is notified twice.
    */
   static List<TunnelReconfigureNotification> listeners = Collections.synchronizedList(new ArrayList<TunnelReconfigureNotification>());

   static public void AddClient(TunnelReconfigureNotification client) {
      listeners.add(client);
   }

   
   static public void RemoveClient(TunnelReconfigureNotification client) {
      listeners.remove(client);            
   }

   protected static void notifyClasses(String virtualNames, PropertyBag dynamicPolicy)
   {
      // Looping over an array copy lets a callback add or remove listeners without breaking the
      // loop.
      for (TunnelReconfigureNotification listener : listeners.toArray(new TunnelReconfigureNotification[0]))
      {
         listener.onReconfigure(virtualNames, dynamicPolicy);
      }
   }

   public void BroadcastHandler(String message, String virtualNames, PropertyBag dynamicPolicy) {
      // Any other message is ignored.
      if (message.equalsIgnoreCase("Reconfigure")) {
         notifyClasses(virtualNames, dynamicPolicy);
      }
   }
}
