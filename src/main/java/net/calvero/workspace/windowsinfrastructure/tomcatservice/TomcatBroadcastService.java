/*
 * Registers a service whose Init always succeeds and whose Pause and Continue do nothing. Its work
 * is handing out TomcatWorkItem instances, whose BroadcastHandler relays reconfigure broadcasts to
 * subscribed clients.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

/*
 * This service is used to notify tomcat service clients
 */
public class TomcatBroadcastService implements IService {
   public static final String SERVICE_NAME = "TomcatBroadcastService";

   public boolean Init(String message) {
      return true;
   }

   public void Pause() {
   }

   public void Continue() {
   }

   public boolean Exit() {
      return false;
   }

   public WorkItem CreateWorkItem() {
      return new TomcatWorkItem();
   }
   
}
