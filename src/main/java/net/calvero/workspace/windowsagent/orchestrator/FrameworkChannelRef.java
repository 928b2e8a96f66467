package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Managed reference to a framework channel.
 *
 * A "channel" is an open connection to an endpoint in another process.
 * This class provides lifecycle management of the open connection.
 */
public class FrameworkChannelRef {

   private long channelId;
   private String name;
   private String address;
   PropertyBag properties;

   private Object lock = new Object();

   /**
    * Constructor.
    * The reference must still be initialized with init().
    */
   public FrameworkChannelRef() {
      channelId = 0;
      name = null;
      address = null;
      properties = null;
   }

   /**
    *
    * @return The name of the remote endpoint's service of the channel
    */
   public String getName() {
      return name;
   }

   /**
    * Initialize the object
    *
    * @param name
    * @param address
    * @param properties are passed to the remote endpoint at session setup time
    */
   public void init(String name, String address, PropertyBag properties) {
      // init() leaves any open channel untouched; the new settings take effect on the next Open().
      this.name = name;
      this.address = address;
      this.properties = properties;
   }

   /**
    * Open a channel to the name passed to init().
    * Close any existing channel.
    *
    * @return true if a channel was opened, false otherwise.
    */
   public boolean Open() {
      synchronized(lock) {
         // Calling Open() on an open reference closes the current channel before connecting again.
         return reconnect();
      }
   }

   /**
    * Close the channel that was previously opened by us
    */
   public void Close() {
      synchronized(lock) {
         disconnect();
      }
   }

   /**
    * Indicate if the channel has been opened
    */
   public boolean IsChannelUp() {
      // 0 is the "no channel" value. It is read without the lock, so the answer may change at any
      // time.
      return channelId != 0L;
   }
   /**
    * @see MessageHandler#PostChannelMsg
    */
   public void PostMsg(String queue, String method, PropertyBag request) {
      // When no channel is up, the message is dropped silently.
      if (IsChannelUp()) {
         MessageHandler.PostChannelMsg(channelId, queue, method, request);
      }
   }

   /**
    * @see MessageHandler#SendChannelMsg
    */
   public int SendMsg(String queue, String method, PropertyBag request, PropertyBag response) {
      if (IsChannelUp()) {
         return MessageHandler.SendChannelMsg(channelId, queue, method, request, response);
      }

      // Callers cannot tell this local failure from a MsgError returned by the remote handler.
      return MessageHandler.MsgError;
   }

   /**
    * Open a new connection to the endpoint.
    * Must be called holding the lock.
    *
    * @return true if we successfully opened a channel, false otherwise.
    */
   private boolean reconnect() {
      // Always close an existing connection before trying to reconnect
      disconnect();

      // Open the channel and get its settings
      channelId = MessageHandler.connectChannel(name, address, this.properties);

      // connectChannel returns 0 on failure, which leaves the reference down.
      return channelId != 0;
   }

   /**
    * Disconnect the channel, if any
    * Must be called holding the lock
    */
   private void disconnect() {
      // Close our current channel, if any.
      if (IsChannelUp()) {
         MessageHandler.closeChannel(channelId);
         // Resetting to 0 makes a second Close() a no-op.
         channelId = 0;
      }
   }
}
