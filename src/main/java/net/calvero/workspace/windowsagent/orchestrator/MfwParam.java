package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Metadata annotation for parameters of MFW methods.
 */
public @interface MfwParam {

   /**
    * The name that clients will use for this parameter.
    */
   String Name();

   /**
    * A short description of this parameter
    */
   String Desc() default "";

   /**
    * The type of this parameter.
    */
   MfwType Type();

   /**
    * The direction of this parameter.
    */
   MfwInOut InOut();

   /**
    * If false, this parameter is not required for a caller to
    * provide.
    */
   boolean Mandatory() default false;

   /**
    * If false, this parameter does not use the pipe for input
    */
   boolean PipeFilter() default false;

   /**
    * Default value for this parameter
    */
   String DefaultValue() default "";

   /**
    * Alternate parameter to use as a filter.
    */
   String FilterAlias() default "";

   /**
    * Maximum string length.
    *
    * A zero value will disable this check.
    */
   int MaxStringLen() default 0;


   String Alias() default "";

   /**
    * If numeric string, specifies the ordinal position of parameter
    * default("") means ignore
    */
   String Position() default "";

   /**
    * Name of the transform used for the PSObject of this parameter.
    */
   String PSObjectTransform() default "";

   /**
    * The runtime type of the object expected for this parameter.
    *
    * default: "PSObject"
    */
   String PSObjectType() default "PSObject";
}
