/*
 * Runtime-retained type annotation describing an operation as a command. AnnotatedServiceOperation
 * derives the operation name from OperationName, or Verb plus Noun when blank, and walks Params.
 * The other elements are descriptive metadata about visibility, parameter sets, output type and
 * obsolescence.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Cmdlet 
{
  CmdletVerb Verb();
  
  String Noun();
  
  String OperationName() default "";
  String Desc() default "";
  
  boolean Private() default false;
  boolean PowerShellOnly() default false;
  
  String DefaultParameterSet() default "DefaultSet";  
  Parameter[] Params();
  ParamType OutputType() default ParamType.NULL;
  
  boolean Obsolete() default false;
  String ObsoleteMessage() default "";
  
}
