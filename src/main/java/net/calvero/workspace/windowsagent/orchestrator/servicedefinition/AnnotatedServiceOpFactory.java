/*
 * Produces a fresh operation per request under a name registerOpFactory upper-cases.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

public interface AnnotatedServiceOpFactory
{
  public String getName();

  public AnnotatedServiceOperation createOperation();

}
