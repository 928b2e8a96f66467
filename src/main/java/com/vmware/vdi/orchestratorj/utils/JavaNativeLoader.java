package com.vmware.vdi.orchestratorj.utils;

public class JavaNativeLoader {
   public static final String PROPERTY_NAME= "com.vmware.vdi.orchestratorj.nativelib";
   public static final String PROPERTY_DEFAULT= "ws_java_native";

   /**
    * Load the orchestrator native library needed by our JNI code
    */
   public static final void loadLibrary() {
      // The system property overrides the library name; without it, "ws_java_native" is loaded
      // from java.library.path.
      String libName = System.getProperty(PROPERTY_NAME,PROPERTY_DEFAULT);
      System.loadLibrary(libName);
   }
}
