package net.calvero.workspace.windowsagent.orchestrator;

import java.util.LinkedList;
import java.util.List;

/**
 * Callback to indicate that an established channel has been aborted.
 */
public class ChannelAborted {
   private static Object lock = new Object();
   private static List<ChannelAbortListener> listeners = new LinkedList<ChannelAbortListener>();

   /**
    * Register a specified object for channel abort notifications.
    *
    * @param m must be non-null
    *
    * @see ChannelAbortListener
    */
   public static void registerNotif(ChannelAbortListener m) {
      synchronized(lock) {
         // Duplicates, as judged by equals(), are ignored, so a listener is notified at most once
         // per abort.
         if (!listeners.contains(m))
            listeners.add(m);
      }
   }

   /**
    * Unregister the class m.
    *
    * @param m must be non-null
    */
   public static void unregisterNotif(ChannelAbortListener m) {
      synchronized(lock) {
         listeners.remove(m);
      }
   }

   private static void notifyListener(long conId) {
      // Matches are collected under the lock and called after it is released. Callbacks may then
      // register or unregister without blocking or disturbing the list being iterated.
      List<ChannelAbortListener> matching = new LinkedList<ChannelAbortListener>();
      synchronized(lock) {
         for (ChannelAbortListener m : listeners) {
            if (m.getChannelId() == conId) {
               matching.add(m);
            }
         }
      }
      for (ChannelAbortListener m : matching)
         m.channelDownCallback();
   }

   /**
    * Native callback to notify us that this channel is no longer available.
    *
    * @param connectId: The ID of the channel that has been terminated
    */
   public static void ChannelAbort(long connectId) {
      // Channel's own abort handler runs before any ChannelAbortListener is notified.
      sysmsg.trace("Java got ChannelAbort for channel "+connectId);
      // Mark the channel as being closed
      Channel.abort(connectId);
      // Notify anybody waiting for this to happen
      ChannelAborted.notifyListener(connectId);
   }
}
