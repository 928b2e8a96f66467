/*
 * One entry of Cmdlet.Params: name, type, vector and pipeline flags, mandatory status, parameter
 * sets, alias, default, string and integer limits, position and obsolescence. Position -1 and an
 * inapplicable ValidRange are the defaults.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public @interface Parameter
{
  String Name();
  String Desc() default "";
  
  ParamType Type();
  boolean Vector() default false;
  
  boolean Pipeline() default false;
  boolean Wildcard() default false;
  
  boolean Mandatory() default false;
  ParameterSet[] ParameterSet() default {};
  boolean SwitchParameter() default false;
  
  String Alias() default "";
  String DefaultValue() default "";
  
  int MaxStringLen() default 0;
  IntRange ValidRange() default @IntRange(Applies=false,Min=0,Max=0);
  
  int Position() default -1;
  
  boolean Obsolete() default false; 
  String ObsoleteMessage() default "";
  
  boolean OBN() default false;
}
