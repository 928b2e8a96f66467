/*
 * Fallback for names without a factory; its result becomes the dispatch result.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public interface LegacyOperations
{
  public abstract boolean MessageHandler(String operationName, PropertyBag requestParams, PropertyBag responseParams) throws Throwable;
}
