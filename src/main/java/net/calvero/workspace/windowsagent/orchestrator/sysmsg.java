package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.util.Stack;

import org.apache.log4j.NDC;

// This class is the Java logger class, routing everything up through JNI.

public class sysmsg {

	/**
	 * Each public logger attaches the calling thread's NDC and passes it to the native side.
	 */
	public static void fatalerror(String msg) {
		fatalerror(msg, getNDC());
	};
	
	private native static void fatalerror(String msg, String ndc);

	public static void error(String msg) {
		error(msg, getNDC());
	};

	private native static void error(String msg, String ndc);

	public static void event(String msg) {
		event(msg, getNDC());
	};
	
	private native static void event(String msg, String ndc);

	public static void log(String msg) {
		log(msg, getNDC());
	};

	private native static void log(String msg, String ndc);

	public static void trace(String msg) {
		trace(msg, getNDC());
	};

	private native static void trace(String msg, String ndc);
	
	// Get all of the nested diagnostic contexts from the current thread,
	// and put the stack back 
	
	public static String getNDC() {
		// Entries run from outermost to innermost, joined with \0. Example: pushes of "a" then "b"
		// give "a\0b".
		return getNDC("\0"); // Get NDC string using the \0 character delimiter
	}

	public static String getNDC(String delim) {
		String result = null;
		// Returns null, not "", when the thread has no NDC.
		if (NDC.getDepth() != 0) {
			Stack stack = NDC.cloneStack();    // Keep a copy of the stack
			
			StringBuilder sb = new StringBuilder();
			// Popping yields the innermost entry first. Inserting at 0 restores outer-first order.
			while (NDC.getDepth() != 0) {      // Get the string to return for the current NDC
				if (sb.length() > 0) sb.insert(0, delim);
				sb.insert(0, NDC.pop());
			}
			result = sb.toString();
			
			// Restores the popped entries, so the thread's NDC is left as it was.
			NDC.inherit(stack);   // Put the stack back as it was 
		}
		
		return result;
	}
	
	static {
      JavaNativeLoader.loadLibrary();
	}
}
