package com.vmware.vdi.orchestratorj.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

import stubs.agent.Agent;

class JniTestServiceTest {
   private static final String SERVICE = "com/vmware/vdi/orchestratorj/utils/JniTestService";

   /**
    * Keys and values alternate; an odd number of arguments throws ArrayIndexOutOfBoundsException
    * on the last key.
    */
   private static PropertyBag bag(String... pairs) {
      PropertyBag bag = new PropertyBag();
      for (int i = 0; i < pairs.length; i += 2) {
         bag.add(pairs[i], pairs[i + 1]);
      }
      return bag;
   }

   @Test
   void servesItsOperationsThroughTheAgent() {
      assertTrue(MessageHandler.startService("jnitest", SERVICE));
      // A second start under a taken queue name is refused. Queue names stay registered across
      // tests in this JVM, so each test starts its own name.
      assertFalse(MessageHandler.startService("jnitest", SERVICE));
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnitest", "ping", bag(), new PropertyBag()));

      PropertyBag echo = new PropertyBag();
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnitest", "Echo", bag("a", "1", "b", "2"), echo));
      assertTrue(bag("a", "1", "b", "2").limitedCompare(echo));

      PropertyBag nested = new PropertyBag();
      assertEquals(MessageHandler.MsgOk,
            MessageHandler.SendMsg("jnitest", "nest", bag("NestedHint", "echo", "x", "y"), nested));
      assertEquals("y", nested.get("x", null));
      PropertyBag lost = new PropertyBag();
      // A nested send to a queue that never registered fails the outer call with MsgError and
      // carries the inner result name as its error text. A direct send to an unknown queue returns
      // MsgNoQueueHandler as the result code instead.
      assertEquals(MessageHandler.MsgError,
            MessageHandler.SendMsg("jnitest", "nest", bag("NestedQueue", "nowhere"), lost));
      assertEquals("MsgNoQueueHandler", lost.getErrorText());

      PropertyBag thrown = new PropertyBag();
      assertEquals(MessageHandler.MsgError,
            MessageHandler.SendMsg("jnitest", "exception", bag("message", "boom"), thrown));
      assertEquals("Deliberate exception:boom", thrown.getErrorText());
      assertEquals(MessageHandler.MsgNoQueueHandler, MessageHandler.SendMsg("nowhere", "ping", bag(), new PropertyBag()));
   }

   @Test
   void keepsJunkAndWaits() {
      assertTrue(MessageHandler.startService("jnijunk", SERVICE));
      // Each call returns the count held after it: two adds give 1, then 2, and duplicatejunk with
      // count 2 takes the 2 items to 6.
      assertEquals(1, size("addjunk", bag("a", "1")));
      assertEquals(2, size("addjunk", bag("b", "2")));
      assertEquals(6, size("duplicatejunk", bag("count", "2")));
      PropertyBag junk = new PropertyBag();
      MessageHandler.SendMsg("jnijunk", "getjunk", bag(), junk);
      assertEquals(6, junk.getBags("junk").size());
      // The reported size is 3, the items value, not the 6 entries held before.
      assertEquals(3, size("sizejunk", bag("items", "3", "subitems", "2")));
      assertEquals(0, size("clearjunk", bag()));

      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnijunk", "wait", bag("Timeout", "20"), new PropertyBag()));
      PropertyBag noTimeout = new PropertyBag();
      assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("jnijunk", "wait", bag(), noTimeout));
      assertEquals("Must specify timeout", noTimeout.getErrorText());
      // The flag is set before the call, so the 60000 ms wait ends at once with "Interrupted". The
      // flag is still expected afterwards, and Thread.interrupted() both checks it and clears it
      // so it does not reach later tests.
      Thread.currentThread().interrupt();
      PropertyBag interrupted = new PropertyBag();
      assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("jnijunk", "wait", bag("Timeout", "60000"), interrupted));
      assertTrue(Thread.interrupted());
      assertEquals("Interrupted", interrupted.getErrorText());
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnijunk", "gc", bag(), new PropertyBag()));
   }

   /**
    * Sends to the jnijunk queue, requires MsgOk and returns the response's "size", or -1 when it
    * is absent.
    */
   private static int size(String method, PropertyBag request) {
      PropertyBag response = new PropertyBag();
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnijunk", method, request, response));
      return response.getInt("size", -1);
   }

   @Test
   void pauseContinueBroadcastAndExit() throws Exception {
      assertTrue(MessageHandler.startService("jnicontrol", SERVICE));
      // While paused, sends fail with "Paused" until the service is continued.
      Agent.pauseService("jnicontrol");
      PropertyBag paused = new PropertyBag();
      assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("jnicontrol", "ping", bag(), paused));
      assertEquals("Paused", paused.getErrorText());
      Agent.continueService("jnicontrol");
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("jnicontrol", "ping", bag(), new PropertyBag()));

      long start = System.nanoTime();
      // A broadcast to a queue with a running service lasts at least as long as the handler's 300
      // ms wait.
      MessageHandler.BroadcastMsg("jnicontrol", "wait", bag("Timeout", "300"));
      assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
      start = System.nanoTime();
      // A broadcast to a name with no service returns well inside the 3000 ms timeout, with 2000
      // ms as the bound.
      MessageHandler.BroadcastMsg("another", "wait", bag("Timeout", "3000"));
      assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(2000));

      PropertyBag waited = new PropertyBag();
      CompletableFuture<Integer> wait = CompletableFuture.supplyAsync(
            () -> MessageHandler.SendMsg("jnicontrol", "wait", bag("Timeout", "60000"), waited));
      // Gives the async send time to reach the handler. Exiting the service then interrupts that
      // wait, which returns MsgError with "Interrupted"; the 10 s get bounds the test.
      Thread.sleep(300);
      assertTrue(Agent.exitService("jnicontrol"));
      assertEquals(MessageHandler.MsgError, wait.get(10, TimeUnit.SECONDS));
      assertEquals("Interrupted", waited.getErrorText());
   }
}
