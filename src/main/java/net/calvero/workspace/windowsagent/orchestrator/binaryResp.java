/*
 * Holds a native response handle together with its buffer; setBinary attaches both, and free
 * releases the native memory and then zeroes the handle, as PropertyBag.addBinaryFromC does after
 * copying the bytes out.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.nio.ByteBuffer;

public class binaryResp
{
	public ByteBuffer       bin;        
	private long  responseHandle;
	
	public binaryResp() {
		bin = null;
		responseHandle = 0;
	}
	
	protected void setBinary(long responseHandle, ByteBuffer bin) {
		this.responseHandle = responseHandle;
		this.bin = bin;
	}
	
	public void free() {
		if (responseHandle != 0) {
			freeResponseBuffer(responseHandle);
			// Zeroing the handle stops finalize from freeing the same native buffer a second time.
			responseHandle = 0;
			bin = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (responseHandle != 0) {
				sysmsg.trace("buffer freed by finalize");
				freeResponseBuffer(responseHandle);
			}
		} finally { 
			super.finalize();
		}
	}
	
	protected static native void freeResponseBuffer(long responseHandle);
	
	static {
      JavaNativeLoader.loadLibrary();
	}
}
