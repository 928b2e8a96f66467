/*
 * Checked exception for failures in registering, configuring or running annotated operations,
 * optionally carrying a cause.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

public class AnnotatedServiceException extends Exception
{
  public AnnotatedServiceException(String args)
  {
    super(args);
  }

  
  public AnnotatedServiceException(String arg0, Exception arg1)
  {
    super(arg0, arg1);
  }

}
