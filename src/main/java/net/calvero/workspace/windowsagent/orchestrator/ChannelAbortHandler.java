package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Interface to implement if you want to know when a channel is abruptly shutdown.
 */
public interface ChannelAbortHandler {
   /**
    * Notification that the specified channel has been aborted.
    * If only a single instance of this class is attached to multiple
    * channels, it is up to the implementer to keep track of which channel
    * was broken.
    */
   abstract void onChannelAbort(Channel channel);
}
