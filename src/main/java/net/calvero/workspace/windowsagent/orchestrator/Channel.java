package net.calvero.workspace.windowsagent.orchestrator;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A channel corresponds to an open connection to a remote endpoint, identified
 * by a name and an address.
 *
 * If the channel is aborted, the registered abort handler (if any) is notified.
 */
public class Channel implements AutoCloseable {

   /**
    * Mapping of channels that are "live".  We store a reference here
    * to facilitate processing when the channel is aborted.
    */
   private static final HashMap<Long,Channel> channels = new HashMap<Long,Channel>();

   /**
    * Called when an established channel has been aborted.
    *
    * @param id: the ID to the channel being aborted
    */
   static void abort (long id) {
      Channel channel;
      ChannelAbortHandler handler = null;
      // Removal and the closed flip happen under the table lock. compareAndSet ensures only one of
      // close() and abort() handles a channel.
      synchronized(channels) {
         channel = channels.remove(id);
         if (channel != null) {
            if (channel.closed.compareAndSet(false,true)) {
               // Save the handler, so we can invoke it outside our lock
               handler = channel.handler;
            } else {
               // Conflicted with a close() from another thread.  Just ignore
               // this notification.
               return;
            }
         } else {
            // Unknown or already closed channel
            return;
         }
      }
      sysmsg.trace("Aborted: "+channel);
      if (handler != null) {
         handler.onChannelAbort(channel);
      }
   }

   /**
    * Connect a channel and register it so that abort notifications reach it.
    *
    * @param name: The name of the service to create a channel with
    * @param address: The endpoint within the service
    * @param properties: Any properties taken into account at handshake time
    * @return the channel, or null if the connection failed
    */
   public static Channel connect(String name, String address, PropertyBag properties) {
      // An id of 0 means the native connect failed.
      long id = MessageHandler.connectChannel(name, address, properties);
      if (id == 0) {
         return null;
      }

      // The channel is registered only after construction. An abort arriving before the put finds
      // no entry and is dropped.
      Channel result = new Channel(id, name, address);

      // Register the channel in our table so that channel lifecycle callbacks work as expected
      synchronized(channels) { channels.put(id, result); }

      return result;
   }

   /**
    * Our handler for channel aborts
    */
   ChannelAbortHandler handler = null;

   /**
    * Endpoint within the remote service (as specified at connect time)
    */
   private final String address;

   /**
    * Set once the channel has been closed or aborted
    */
   private AtomicBoolean closed = new AtomicBoolean(false);

   /**
    * The native-level ID for this channel
    */
   private final long id;

   /**
    * Cached name of the remote endpoint (as specified at connect time)
    */
   private final String name;

   /**
    * Constructor.
    * This is called from connect() once the native channel has been established.
    *
    * @param id     Internal ID for the channel
    * @param name   Name of the remote endpoint to connect to
    * @param address  Endpoint within the remote endpoint
    */
   private Channel(long id, String name, String address) {
      this.id = id;
      this.name = name;
      this.address = address;
      sysmsg.trace("Opened: "+this);
   }

   /**
    * Indicate if the channel has been closed (and can thus no longer be used)
    */
   public boolean isClosed() {
      return closed.get();
   }

   /**
    * Close the channel.
    * If a previous call to close the channel has been made, this method is
    * a no-op
    */
   public void close() {
      // Only the first of close() and abort() wins, so closeChannel is called at most once from
      // here and never after an abort.
      if (closed.compareAndSet(false, true)) {
         synchronized (channels) {
            channels.remove(id);
         }
         MessageHandler.closeChannel(id);
         sysmsg.trace("Closed: "+this);
      }
   }

   /**
    * Return the ID associated with this channel.
    * This method is marked package default so it is only accessible from
    * within the orchestratorj code.
    */
   long getId() {
      return id;
   }

   /**
    * Set the method to call when we want to handle the asynchronous
    * close of a channel.
    * If the channel has already been broken, notify the callback person.
    *
    * @param handler: Our handler.  Set to null to cancel notifications for a channel.
    */
   public void setAbortHandler(ChannelAbortHandler handler) {
      // setAbortHandler() needs to be synchronized with the close of the channel
      boolean callout;
      // The handler is stored and closed is read under the same lock abort() uses. Either abort()
      // picks up the new handler, or this call sees closed and invokes it itself.
      synchronized(channels) {
         this.handler = handler;
         callout = closed.get();
      }
      // closed is also set by a normal close(), so a handler registered after close() is called as
      // well.
      if (callout && handler != null) {
         handler.onChannelAbort(this);
      }
   }

   /**
    * Get a description of this object
    */
   @Override
   public String toString() {
      return "Channel#"+id+'('+name+"::"+address+')';
   }
}
