/*
 * A parameter set a Parameter belongs to, and whether it is mandatory there.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public @interface ParameterSet
{
  String value();
  boolean Mandatory();
}
