package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Lifecycle notifications sent by services.
 */
public class LifeCycle {

   /**
    * Tell the system that the service is ready
    *
    * @param queueName
    */
   public static void serviceReady (String queueName) {
      PropertyBag properties = new PropertyBag();
      properties.add("state", "READY");
      properties.add("name", queueName);
      // Fire and forget: nothing confirms that the system queue accepted the READY state.
      MessageHandler.PostMsg("system", "setWindowsServiceState", properties);
   }
}
