package net.calvero.workspace.windowsagent.orchestrator;

/**
 * The metadata annotation for java service classes.
 *
 * @see MfwMethod for information on how to decorate your method
 * @see MfwParam for information on how to decorate your method parameters
 */
public @interface MfwService {

   /**
    * The service name that clients will use.
    * For example "ConfigAgentSvc".
    */
   String Name();
   
   /** Description of the service
    * 
    */
   String Desc() default "";
   
   /**
    * Use for C# generator to identify the java package that this service implements 
    */
   String JavaPackage() default "";
   
   /**
    * Use for C# generator to identify the C++ namespace for this service.
    */
   String CppNamespace() default "";
   
   /**
    * Use for C# generator to identify the namespace of all C# and PS interfaces generated for this service.
    */
   String CsNamespace() default "";

   /**
    * Use for C# generator to identify the Snapin name of all C# and PS interfaces generated for this service.
    */
   String SnapinName() default "";
   
   
}
