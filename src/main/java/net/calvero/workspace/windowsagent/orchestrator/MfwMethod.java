package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Metadata annotation for MFW methods.
 *
 * This is applied to a single method definition.
 *
 * @see MfwService for information on how to decorate your service
 * @see MfwParam for information on how to decorate your method parameters
 */
public @interface MfwMethod {

   /**
    * The name that clients will use when calling this method.
    */
   String Name();

   /**
    * A short description of what the method does.
    */
   String Desc() default "";

   /**
    * The type of return value of the target method.
    */
   MfwReturnType ReturnType() default MfwReturnType.BOOL;

   /**
    * When ReturnType == MfwReturnType.PARAM, the name of the return parameter.
    */
   String ReturnParam() default "";

   /**
    * A short description of the return value.
    */
   String ReturnDesc() default "";
   
   /**
    * Marks the method as private.
    */
   boolean Private() default false;
   
   /**
    * Whether a message is sent per pipe object.
    */
   boolean SendMsgPerPipeObject() default true;
   
   /**
    * Whether an additional message is sent to the target at the end of the request.
    */
   boolean SendEndNotif() default false;
   
   /** 
    * Specifies the name of the key containing the
    * actual result object.
    */
   String NameOf_ListObjectName() default "";
   
   /**
    * The cmdlet operation.
    */
   String cmdlet_Operation() default "";
   
   /**
    * Detailed description text for the generated help.
    */
   String help_DetailedDesc() default "";
   
   /**
    * The output object type.
    */
   String OutputObjectType() default "";
}
