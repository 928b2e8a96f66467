/*
 * Keeps a process-wide, priority-ordered list of subscribers and sends events to them. Adding a
 * subscriber while the broadcast service is not yet started starts TomcatBroadcastService through
 * MessageHandler, and that service creates these work items. Their BroadcastHandler forwards only
 * broadcasts hinted "Reconfigure", while TomcatService calls notifyClasses directly for PAUSE and
 * CONTINUE. All list access goes through one static read-write lock, so additions and removals
 * wait for notifications in progress to finish.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import org.apache.log4j.Logger;

public class TomcatWorkItem extends WorkItem {
   /**
    * Lower values sort first, so those clients are notified earlier.
    */
   public static final int DEFAULT_PRIORITY = 1000;
   private static final Logger log = Logger.getLogger(TomcatWorkItem.class);
   private static final List<ClientEntry> clients = new ArrayList<>();
   private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
   /**
    * Set only after startService succeeds; it is read here without the lock, so startService
    * checks it again under its own monitor.
    */
   private static boolean serviceStarted = false;

   /**
    * Add a client to be notified with default priority
    *
    * @param client the client to add.
    */
   public static void AddClient(IReconfigureNotification client) {
      AddClient(client, DEFAULT_PRIORITY);
   }
   /**
    * Add a client to be notified
    *
    * @param client the client to add.
    */
   public static void AddClient(IReconfigureNotification client, int priority) {
      if (log.isTraceEnabled()) {
          log.trace("AddClient: client="+client);
      }
      // If starting fails, the client is still added, and the next AddClient tries to start the
      // service again.
      if (!serviceStarted) {
         startService();
      }
      lock.writeLock().lock();
      try {
         clients.add(new ClientEntry(priority, client));
         // Sorting by ascending priority after each insert keeps the list ordered, and
         // Collections.sort is stable, so clients with equal priority keep their registration
         // order. Example: adding priorities 1000, 10, 1000 gives 10 first, then the two 1000
         // entries in the order they were added.
         Collections.sort(clients, new Comparator<ClientEntry>() {
                public int compareEntries(ClientEntry entry1, ClientEntry entry2) {
                   if (entry1.priority == entry2.priority) {
                      return 0;
                   }
                   if (entry1.priority > entry2.priority) {
                      return 1;
                   }
                   return -1;
                }

                public int compare(ClientEntry object1, ClientEntry object2) {
                  return compareEntries(object1, object2);
                }
          });
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * Remove a client from being notified
    *
    * @param client the client to remove.
    */
   public static void RemoveClient(IReconfigureNotification client) {
      // Matches by reference and removes only the first matching entry, so a client added twice
      // stays registered once; a client that is not found is ignored.
      lock.writeLock().lock();
      try {
         for (Iterator<ClientEntry> it = clients.iterator(); it.hasNext();) {
            ClientEntry entry = it.next();
            if (entry.client == client) {
               it.remove();
               break;
            }
         }
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * Clients are called in list order while the read lock is held, so several notifications can
    * run at once. Callbacks must not call AddClient or RemoveClient, because this thread cannot
    * take the write lock while it holds the read lock.
    */
   protected static void notifyClasses(String eventName, PropertyBag parameters) {
      lock.readLock().lock();
      try {
         if (log.isTraceEnabled()) {
             log.trace("notifyClasses: eventName="+eventName+", parameters="+parameters+", clients="+clients);
         }
         for (ClientEntry entry : clients) {
            IReconfigureNotification client = entry.client;
            // A failing client is logged and skipped so that later clients are still notified; an
            // Error is rethrown after logging, which ends the loop for the remaining clients.
            try {
               client.onReconfigure(eventName, parameters);
            } catch (Throwable e) {
               log.error("Uncaught exception while sending " + eventName + " notification: " + e);
               if (log.isDebugEnabled()) {
                  log.debug("Exception in " + client.getClass() + ".onReconfigure(" + eventName + "). Attached stacktrace: ", e);
               }
               if (e instanceof Error) {
                 throw (Error)e;
               }
            }
         }
      } finally {
        lock.readLock().unlock();
      }
   }


   public void BroadcastHandler(String userHint, String eventName, PropertyBag parameters) {
      // Only "Reconfigure" broadcasts are passed on to the subscribed clients
      if (userHint.equalsIgnoreCase("Reconfigure")) {
         notifyClasses(eventName, parameters);
      }
   }


   /**
    * Synchronized on the class, so concurrent first registrations start the broadcast service at
    * most once.
    */
   private synchronized static void startService() {
      log.trace("In startService()");
      if (serviceStarted) {
         log.trace("startService(): service already started");
         return;
      }
      log.debug("Start Tomcat Broadcast service");
      if (MessageHandler.startServiceByRef(TomcatBroadcastService.SERVICE_NAME, TomcatBroadcastService.class)) {
         serviceStarted = true;
         log.debug("Started Tomcat Broadcast service");
      }
   }

   private static class ClientEntry {
      private final int priority;
      private final IReconfigureNotification client;

      private ClientEntry(int priority, IReconfigureNotification client) {
         this.priority = priority;
         this.client = client;
      }
   }

}
