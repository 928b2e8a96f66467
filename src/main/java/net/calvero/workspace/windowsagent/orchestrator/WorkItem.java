package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

// This is the base class that all work items must inherit from.

public class WorkItem
{

    // WorkItem-based associations ...
    
	public boolean MessageHandler(String messageName, PropertyBag requestData, PropertyBag responsePB) {
        // setError clears the response bag first, so a subclass that does not override this
        // returns only this error.
        responsePB.setError("WorkItem::MessageHandler not implemented");            
        return false;
    } // Overridable

	public void BroadcastHandler(String source, String messageName, PropertyBag requestData) 
    {
    } // Overridable
    
    public void AbortHandler() {
    } // Overridable

    public boolean isAborted() {
        // ref stays 0 until SetInternalReference is called. Calls made before then pass 0 to the
        // native side.
        return isAbortedInt(ref);
    } // This must NOT be overridden

    public boolean wantResponse() {
        return wantResponseInt(ref);
    } // This must NOT be overridden

    public void SendResponseFragment(PropertyBag pb) {
        SendResponseFragmentInt(ref, pb);
    } // This must NOT be overridden
    
    
    // Bridge-based associations ...

    protected void SetInternalReference(long workerRef){
        ref = workerRef;
    } // Must NOT be overridden

    protected boolean Impersonate() {
        return ImpersonateInt(ref);
    } // Must NOT be overridden
 
    protected void RevertToSelf() {
        RevertToSelfInt(ref);
    } // Must NOT be overridden
	
    protected String UserDomainName() {
        return UserDomainNameInt(ref);
    } // Must NOT be overridden
        
    
    // JNI native routines ...
    
    private static native boolean isAbortedInt(long ref);    
    private static native boolean wantResponseInt(long ref);
    private static native void SendResponseFragmentInt(long ref, PropertyBag pb);    
    private static native boolean ImpersonateInt(long ref);    
    private static native void RevertToSelfInt(long ref);  
    private static native String UserDomainNameInt(long ref);      
        
    
    // Misc private data.    

    public long ref = 0;

    // JNI loader routine ...
    
    static {
      // Runs once, when the class loads, so the library is present before any native method is
      // called.
      JavaNativeLoader.loadLibrary();
    } 

};
