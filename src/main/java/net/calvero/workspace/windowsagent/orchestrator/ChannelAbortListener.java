package net.calvero.workspace.windowsagent.orchestrator;

/**
 * An interface for an object to handle channel abort callbacks.
 */
public interface ChannelAbortListener {
   /**
    * Get the channel that this listener is interested in
    *
    * @return the channel ID
    */
   long getChannelId();

   /**
    * Notification that the channel that this object was using
    * (as specified by getChannelId()) has been closed.
    */
   void channelDownCallback();
}
