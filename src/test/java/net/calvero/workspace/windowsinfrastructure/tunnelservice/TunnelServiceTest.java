package net.calvero.workspace.windowsinfrastructure.tunnelservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.ice.server.JMXServer;

import java.util.ArrayList;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

import stubs.agent.Agent;

class TunnelServiceTest {
   /**
    * Polls up to 200 times 50 ms apart, about 10 seconds, then asserts, so a timeout fails the
    * test.
    */
   private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }

   @Test
   void theAgentRunsTheTunnelAndPassesReconfigureOn() throws Exception {
      assertTrue(MessageHandler.startService("wstunnel", TunnelService.class.getName()));
      await(() -> "READY".equals(Agent.serviceState("wstunnel")));
      await(JMXServer::isRunning);
      await(() -> Agent.pulses("wstunnel") > 0);

      List<String> heard = new ArrayList<String>();
      // The broadcast method arrives as names and its bag as the policy; other sources are
      // ignored.
      TunnelReconfigureNotification client = (names, policy) -> heard.add(names + " " + policy.get("p", ""));
      TunnelServiceWorkItem.AddClient(client);
      PropertyBag policy = new PropertyBag();
      policy.add("p", "open");
      MessageHandler.BroadcastMsg("Reconfigure", "tunnel.example", policy);
      MessageHandler.BroadcastMsg("Elsewhere", "tunnel.example", policy);
      assertEquals(List.of("tunnel.example open"), heard);
      TunnelServiceWorkItem.RemoveClient(client);
      // A removed client hears nothing more.
      MessageHandler.BroadcastMsg("Reconfigure", "tunnel.example", policy);
      assertEquals(1, heard.size());

      // a client that registers from another thread during a broadcast leaves the others notified
      TunnelReconfigureNotification late = (names, p) -> { };
      // Joining the other thread inside the callback would deadlock if a broadcast held a lock
      // AddClient needs.
      TunnelReconfigureNotification adding = (names, p) -> {
         Thread other = new Thread(() -> TunnelServiceWorkItem.AddClient(late));
         other.start();
         try {
            other.join();
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      };
      TunnelServiceWorkItem.AddClient(adding);
      TunnelServiceWorkItem.AddClient(client);
      MessageHandler.BroadcastMsg("Reconfigure", "tunnel.example", policy);
      assertEquals(2, heard.size());
      TunnelServiceWorkItem.RemoveClient(adding);
      TunnelServiceWorkItem.RemoveClient(late);
      TunnelServiceWorkItem.RemoveClient(client);

      // Exit reports false here; the JMX server must still stop.
      assertFalse(Agent.exitService("wstunnel"));
      await(() -> !JMXServer.isRunning());
   }
}
