package net.calvero.workspace.windowsagent.appender;

/**
 * The natives of ws_appendersupport, which WSAppender loads: they write to the agent's log.
 */
public class WSAppenderNative {
	public static native void init();

	public static native void exit();

	public static native void log(int level, String fqn, String category, String threadName, String msg, String stack);
}
