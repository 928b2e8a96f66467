/*
 * Cmdlet verbs; a constant's name starts derived operation names.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public enum CmdletVerb
{
 Get, 
 New, 
 Set,
 Add, 
 Remove, 
 Enable, 
 Disable,
 Send,
}
