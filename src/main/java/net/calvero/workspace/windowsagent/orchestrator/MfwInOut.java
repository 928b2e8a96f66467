package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Direction of data flow for a given MFW parameter
 *
 */
public enum MfwInOut {

   /**
    * A purely "incoming" parameter.
    */
   IN,

   /**
    * A purely "outgoing" parameter.
    */
   OUT,

   /**
    * A bi-directional "inout" parameter.
    */
   INOUT

}
