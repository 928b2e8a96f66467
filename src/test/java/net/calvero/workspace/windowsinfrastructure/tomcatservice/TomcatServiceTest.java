package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.calvero.workspace.windowsagent.orchestrator.FrameworkQueueRef;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

import testsupport.ChildJvm;

class TomcatServiceTest {
   /**
    * The port is only known free until the socket closes; another process could take it first.
    */
   static int freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   private static int status(int port) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      connection.setConnectTimeout(1000);
      return connection.getResponseCode();
   }

   @Test
   void theAgentRunsTomcatUntilItsInputCloses() throws Exception {
      int http = freePort(), shutdown = freePort();
      File out = File.createTempFile("tomcat", ".out"), err = File.createTempFile("tomcat", ".err");
      out.deleteOnExit();
      err.deleteOnExit();
      Process agent = ChildJvm.start(out, err, List.of("-Dcatalina.base=target/classes/tomcat",
            "-Dcatalina.home=target/classes/tomcat", "-Dtomcat.port=" + http, "-Dtomcat.shutdown.port=" + shutdown),
            "stubs.agent.Agent", "wstomcat=" + TomcatService.class.getName());
      try {
         int status = 0;
         // Up to 120 tries 500 ms apart, about a minute; a refused connection means Tomcat is not
         // listening yet.
         for (int i = 0; i < 120 && status == 0; i++) {
            try {
               status = status(http);
            } catch (IOException e) {
               Thread.sleep(500);
            }
         }
         // Any HTTP answer ends the wait; 404 is the one expected at the root.
         assertEquals(404, status);
         Thread.sleep(1500);
         String log = Files.readString(err.toPath());
         assertTrue(log.contains("EVENT agent [wstomcat] state READY"), log);
         assertTrue(log.contains("TRACE agent [wstomcat] pulse"), log);

         // Closing standard input is what makes the agent shut down; afterwards the port must
         // refuse connections.
         agent.getOutputStream().close();
         assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
         assertEquals(0, agent.exitValue());
         assertThrows(IOException.class, () -> status(http));
      } finally {
         // Kills the child even when an assertion fails.
         agent.destroyForcibly();
      }
   }

   @Test
   void clientsHearPauseContinueAndReconfigureInPriorityOrder() {
      List<String> heard = new ArrayList<String>();
      IReconfigureNotification late = (event, bag) -> heard.add("late " + event);
      IReconfigureNotification early = (event, bag) -> heard.add("early " + event + bag.get("k", ""));
      IReconfigureNotification broken = (event, bag) -> {
         throw new IllegalStateException("broken client");
      };
      // early (10) is heard before late, which is added with no priority; broken (500) throws
      // without stopping the others.
      TomcatWorkItem.AddClient(late);
      assertTrue(new FrameworkQueueRef(TomcatBroadcastService.SERVICE_NAME, 0).waitForQueue());
      TomcatWorkItem.AddClient(early, 10);
      TomcatWorkItem.AddClient(broken, 500);

      TomcatService service = new TomcatService();
      service.Pause();
      service.Continue();
      assertEquals(List.of("early PAUSE", "late PAUSE", "early CONTINUE", "late CONTINUE"), heard);

      heard.clear();
      PropertyBag bag = new PropertyBag();
      bag.add("k", "v");
      // Only broadcasts from Reconfigure, in any case, reach clients, with the method as the event
      // and the bag passed on.
      MessageHandler.BroadcastMsg("Reconfigure", "changed", bag);
      MessageHandler.BroadcastMsg("Other", "changed", bag);
      assertEquals(List.of("early changedv", "late changed"), heard);

      heard.clear();
      TomcatWorkItem.RemoveClient(early);
      TomcatWorkItem.RemoveClient(broken);
      MessageHandler.BroadcastMsg("reconfigure", "again", bag);
      assertEquals(List.of("late again"), heard);
      TomcatWorkItem.RemoveClient(late);
   }
}
