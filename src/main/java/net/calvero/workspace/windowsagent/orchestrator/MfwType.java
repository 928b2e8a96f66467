package net.calvero.workspace.windowsagent.orchestrator;

/**
 * The characteristics of a method parameter
 */
public enum MfwType {

   /** Parameters of this type are passed as a String.
    */
   STRING,

   /** Parameters of this type are passed as a bool.
    */
   BOOL,

   /** Parameters of this type are passed as an int.
    */
   INT,

   /** Parameters of this type are passed as a long.
    */
   LONG,

   /** Parameters of this type are passed as a date.
    */
   DATE,

   /** Parameters of this type are passed as a PropertyBag.
    */
   PROPERTYBAG,

   /**
    * A reference to a VI-object.
    */
   VIOBJECT,

   /**
    * Parameters of this type are passed as a generic PSObject.
    */
   PSOBJECT,

}
