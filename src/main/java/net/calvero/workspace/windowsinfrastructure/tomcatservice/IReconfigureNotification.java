package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * This interface must be implemented by classes that want to subscribe to event notifications.
 *
 */
public interface IReconfigureNotification {
   /**
    * Called by the class to notify a named event with the passed in parameters.
    *
    * @param eventName Event name to notify subscribers.
    * @param parameters Parameters for an event.
    */
   void onReconfigure(String eventName, PropertyBag parameters);
}
