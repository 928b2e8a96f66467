/*
 * Interface for callbacks that receive the virtual names and dynamic policy of a tunnel
 * reconfigure broadcast.
 */
package net.calvero.workspace.windowsinfrastructure.tunnelservice;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public interface TunnelReconfigureNotification {
   void onReconfigure(String virtualNames, PropertyBag dynamicPolicy);
}
