package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.nio.ByteBuffer;

/**
 * The entry point to the orchestratorj native library.
 *
 * The public wrappers pass the current NDC (see sysmsg.getNDC()) to the
 * corresponding native methods.
 */
public class MessageHandler {
	// Message Return codes from the Native code, just for easy reference
	public final static int MsgOk = 0;
	/**
	 * These values must match the status codes returned by the native library.
	 */
	public final static int MsgError = 1;
	public final static int MsgRoutingFailed = 2;
	public final static int MsgNoQueueHandler = 3;
	public final static int MsgNotAuthorized = 4;
	public final static int MsgTimeout = 5;
	public final static int MsgCancelled = 6;
	public final static int MsgShuttingDown = 7;
	public final static int MsgQueuePaused = 8;
	public final static int MsgSizeTooBig = 9;

	/**
	 * Load the orchestrator native library needed by our JNI code
	 */
	static {
		// Load the library
		JavaNativeLoader.loadLibrary();

		// Add the shutdown handler to our shutdown list
		Thread h = new Thread(new ShutdownHandler());
		// This runs once, on first use of the class. If loading fails, the class cannot be used.
		// The hook runs at JVM shutdown, on its own thread.
		Runtime.getRuntime().addShutdownHook(h);
	}

	/**
	 * Fire and forget
	 * 
	 * Post a message to another queue
	 * 
	 * @param queue
	 *            Queue to send to
	 * @param method
	 *            Method to send to queue
	 * @param request
	 *            Query parameters
	 */
	public static void PostMsg(String queue, String method, PropertyBag request) {
		// Each public wrapper captures the calling thread's NDC at the moment of the call.
		PostMsg(queue, method, request, sysmsg.getNDC());
	}

	private static native void PostMsg(String queue, String method, PropertyBag request, String ndc);

	/**
	 * Send a message to another queue and get its response.
	 * 
	 * @param queue
	 *            Queue to send to
	 * @param method
	 *            Method to send to queue
	 * @param request
	 *            Query parameters
	 * @param response
	 *            Response parameters
	 * @return message status code (MsgOk, MsgError, ...)
	 */
	public static int SendMsg(String queue, String method, PropertyBag request, PropertyBag response) {
		return SendMsg(queue, method, request, response, sysmsg.getNDC());
	}

	private static native int SendMsg(String queue, String method, PropertyBag request, PropertyBag response, String ndc);

	/**
	 * This overload also passes a ByteBuffer and a binaryResp to the native call.
	 */
	public static int SendMsg(String queue, String method, PropertyBag request, PropertyBag response, ByteBuffer buffer,
			binaryResp binaryResponse) {
		return SendMsg(queue, method, request, response, buffer, binaryResponse, sysmsg.getNDC());
	}

	private static native int SendMsg(String queue, String method, PropertyBag request, PropertyBag response,
			ByteBuffer buffer, binaryResp binaryResponse, String ndc);

	/**
	 * This overload passes a fragment callback and its argument object to the native call.
	 */
	public static int SendMsg(String queue, String method, PropertyBag request, PropertyBag response,
			IResponseFragment responseFragment, Object responseFragmentArg) {
		return SendMsg(queue, method, request, response, responseFragment, responseFragmentArg, sysmsg.getNDC());
	}

	private static native int SendMsg(String queue, String method, PropertyBag request, PropertyBag response,
			IResponseFragment responseFragment, Object responseFragmentArg, String ndc);

	public static void BroadcastMsg(String queue, String method, PropertyBag request) {
		// There is no status code; a broadcast cannot report delivery failure to the sender.
		BroadcastMsg(queue, method, request, sysmsg.getNDC());
	}

	private static native void BroadcastMsg(String queue, String method, PropertyBag request, String ndc);

	// Connect to the net manager worker
	public native static boolean connectWSNM();

	public native static boolean connectWSWC();

	/**
	 * Connect to a different net manager
	 */
	public native static boolean connectWSNM(String hostname, String username, String password, String UM);

	/**
	 * Start a service for the given queue, identified by its worker class name.
	 * 
	 * @param queue
	 *            - must be unique
	 * @param className
	 *            - name of the worker class
	 */
	public static boolean startService(String queue, String className) {
		// A null class reference leaves the native side to work from className as given.
		return startServiceNative(queue, className, null);
	}

	/**
	 * Start a service for the given queue, identified by its worker class.
	 */
	public static boolean startServiceByRef(String queue, Class<? extends IService> klass) {
		// Dots become slashes: "a.b.Worker" is passed as "a/b/Worker", the form JNI uses for class
		// names.
		return startServiceNative(queue, klass.getName().replace('.', '/'), klass);
	}

	private native static boolean startServiceNative(String queue, String className,
			Class<? extends IService> workerClassRef); // used by above 2 methods

	/**
	 * Shut down the service bridge.
	 */
	public native static void bridgeShutdown();

	/**
	 * Connect a channel to a remote endpoint.
	 * 
	 * @param name
	 *            :- Remote host name
	 * @param channel
	 *            :- Comm channel
	 * @param properties
	 *            Property bag containing initialization key-value pairs
	 * @return ID of the channel, or 0 if the connection failed.
	 *       
	 * @deprecated Use {@link Channel#connect(String, String, PropertyBag)}
	 */
	@Deprecated
	public native static long connectChannel(String name, String channel, PropertyBag properties);

	/**
	 * Disconnect a channel previously established via connectChannel()
	 * 
	 * @param connectId
	 *            :- ID of the channel obtained by connectChannel()
	 * @deprecated Use {@link Channel#close()}
	 */
	@Deprecated
	public native static void closeChannel(long connectId);

	/**
	 * Post a message to another queue
	 *
	 * @param queue
	 *            Queue to send to
	 * @param method
	 *            Method to send to queue
	 * @param request
	 *            Query parameters
	 *
	 * @see MessageHandler#PostChannelMsg(long, String, String, PropertyBag, String)
	 */
	public static void PostMsg(Channel cref, String queue, String method, PropertyBag request) {
		// Only the channel id is passed; whether the Channel is closed is not checked here.
		PostChannelMsg(cref.getId(), queue, method, request, sysmsg.getNDC());
	}

   /**
    * @deprecated call {@link MessageHandler#PostMsg(Channel, String, String, PropertyBag)} instead.
    */
   @Deprecated
   public static void PostChannelMsg(long cref, String queue, String method, PropertyBag request) {
      // Raw ids bypass Channel, so any abort handler on a Channel object is not involved.
      PostChannelMsg(cref, queue, method, request, sysmsg.getNDC());
   }

	private static native void PostChannelMsg(long cref, String queue, String method, PropertyBag request, String ndc);

	/**
	 * Send a message to another queue over a channel and get its response.
	 *
	 * @param channel
	 *            Channel to send over
	 * @param queue
	 *            Queue to send to
	 * @param method
	 *            Method to send to queue
	 * @param request
	 *            Query parameters
	 * @param response
	 *            Response parameters
	 * @return message status code
	 */
	public static int SendMsg(Channel channel, String queue, String method, PropertyBag request, PropertyBag response) {
      // channel must be non-null; getId() is called on it directly.
      return SendChannelMsg(channel.getId(), queue, method, request, response, sysmsg.getNDC());
	}

   /**
    * @deprecated call {@link MessageHandler#SendMsg(Channel, String, String, PropertyBag, PropertyBag)} instead.
    */
   @Deprecated
   public static int SendChannelMsg(long cref, String queue, String method, PropertyBag request, PropertyBag response) {
      return SendChannelMsg(cref, queue, method, request, response, sysmsg.getNDC());
   }

   private static native int SendChannelMsg(long cref, String queue, String method, PropertyBag request,
			PropertyBag response, String ndc);

	/**
	 * Send a message to another queue.
	 *
	 * @see MessageHandler#SendMsg(Channel channel, String queue, String
	 * method, PropertyBag request, PropertyBag response)
	 */
	public static int SendMsg(Channel channel, String queue, String method, PropertyBag request, PropertyBag response,
			ByteBuffer buffer, binaryResp binaryResponse) {
	   return SendChannelMsg(channel.getId(), queue, method, request, response, buffer, binaryResponse, sysmsg.getNDC());
	}

   /**
    * @deprecated call {@link MessageHandler#SendMsg(Channel, String, String, PropertyBag, PropertyBag, ByteBuffer, binaryResp)}
    * instead.
    */
   @Deprecated
   public static int SendChannelMsg(long cref, String queue, String method, PropertyBag request, PropertyBag response,
		      ByteBuffer buffer, binaryResp binaryResponse) {
      return SendChannelMsg(cref, queue, method, request, response, buffer, binaryResponse, sysmsg.getNDC());
   }

   private static native int SendChannelMsg(long cref, String queue, String method, PropertyBag request,
			PropertyBag response, ByteBuffer buffer, binaryResp binaryResponse, String ndc);

	/** Send a message to another queue.
	 *
	 * @see MessageHandler#SendMsg(Channel channel, String queue, String method,
	 * PropertyBag request, PropertyBag response)
	 */
	public static int SendMsg(Channel channel, String queue, String method, PropertyBag request, PropertyBag response,
			IResponseFragment responseFragment, Object responseFragmentArg) {
	   return SendChannelMsg(channel.getId(), queue, method, request, response, responseFragment, responseFragmentArg, sysmsg
	         .getNDC());
	}

   /**
    * @deprecated call {@link MessageHandler#SendMsg(Channel, String, String, PropertyBag, PropertyBag, IResponseFragment, Object)}
    * instead.
    */
   @Deprecated
   public static int SendChannelMsg(long cref, String queue, String method, PropertyBag request, PropertyBag response,
         IResponseFragment responseFragment, Object responseFragmentArg) {
      return SendChannelMsg(cref, queue, method, request, response, responseFragment, responseFragmentArg, sysmsg.getNDC());
   }

   private static native int SendChannelMsg(long cref, String queue, String method, PropertyBag request,
			PropertyBag response, IResponseFragment responseFragment, Object responseFragmentArg, String ndc);
}
