/*
 * Forwards log4j events to a native logging library, and prints the thread name and message to
 * standard output while that library is not loaded. The library is loaded when log4j calls
 * requiresLayout, which sets the shared loaded flag; close shuts it down and clears the flag. Each
 * append turns the level into a number and flattens the event into strings for the native call.
 */
package net.calvero.workspace.windowsagent.appender;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

public class WSAppender extends AppenderSkeleton {
	private boolean loaded = false;
	
	public void append(LoggingEvent event) {
		Level level = event.getLevel();
		// Levels map to 0 (ALL, TRACE) through 5 (FATAL); OFF drops the event, and any other level
		// keeps 0.
		int nLevel = 0;					
		if (level == Level.ALL) nLevel = 0;
		else 
		if (level == Level.TRACE) nLevel = 0;
		else
		if (level == Level.DEBUG) nLevel = 1;
		else	
		if (level == Level.INFO)  nLevel = 2;
		else		  
		if (level == Level.WARN)  nLevel = 3;
		else
		if (level == Level.ERROR) nLevel = 4;
		else
		if (level == Level.FATAL) nLevel = 5;
		else
		if (level == Level.OFF)   return;
		
		LocationInfo loc = event.getLocationInformation();
		String fqn       = loc == null ? "" : loc.fullInfo;					
		String threadName = event.getThreadName();
		String msg        = event.getRenderedMessage();
		if (msg == null) msg = "";
		
		String ndc 		= event.getNDC();
		if (ndc != null && !ndc.equals("")) { /* Prefix the NDC (if any) */
			StringBuilder buf = new StringBuilder();
			buf.append('(').append(ndc).append(") ");
			buf.append(msg);
			msg = buf.toString();
		}
		String category   = event.getLoggerName();
		// Keeps only the last dotted segment, e.g. a.b.Foo becomes Foo; a name without dots is
		// kept whole.
		int lastDot       = category.lastIndexOf(".");
		if (lastDot != -1) category = category.substring(lastDot + 1);
		
		String[] stackTrace = event.getThrowableStrRep();
		String stack = "";
		if (stackTrace != null) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < stackTrace.length; i++) {
				// Each throwable line ends with a newline; with no throwable the stack stays an
				// empty string.
				buf.append(stackTrace[i]).append('\n');
			}
			stack = buf.toString();
		}
				
		if (loaded)
			WSAppenderNative.log(nLevel, fqn, category, threadName, msg, stack);
		else
			System.out.println(threadName + ' ' + msg);
	}
	
	private void loadNativeLibrary() {
		if (loaded) return;
		try {
			System.loadLibrary("ws_appendersupport");
			WSAppenderNative.init();
			// Set only after both the load and init succeed; on any failure the message is printed
			// and append keeps using standard output.
			loaded = true;
		} catch(Exception e) {			
			System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + e.getMessage());
		} catch (Throwable t) {
			System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + t.getMessage());
		} 	
	}
	
	public void close() {
		if (loaded) {
			WSAppenderNative.exit();
			// Cleared so later events go to standard output, and a later requiresLayout call loads
			// and inits again.
			loaded = false;
		}
	}

	/* Called during configuration; used as the hook to load the native library */
	public boolean requiresLayout() {
		loadNativeLibrary();
		return false;
	}
}
