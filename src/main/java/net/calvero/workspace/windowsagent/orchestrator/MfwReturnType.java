package net.calvero.workspace.windowsagent.orchestrator;

/**
 * The characteristics of a method's return value
 */
public enum MfwReturnType {

   /**
    * The method returns void to the caller, and only a status
    * code indicating success or failure.
    */
   VOID,

   /**
    * A boolean return value.
    */
   BOOL,

   /**
    * A PropertyBag will be returned to our caller by this method.
    */
   PROPERTYBAG,

   /**
    * A parameter will be returned to our caller by this method.
    */
   PARAM

}
