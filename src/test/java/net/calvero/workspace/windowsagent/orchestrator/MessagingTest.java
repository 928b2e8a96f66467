package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.NDC;
import org.junit.jupiter.api.Test;

import stubs.agent.Agent;

class MessagingTest {
   private static final String JNI_TEST = "com.vmware.vdi.orchestratorj.utils.JniTestService";

   /** A service whose work items answer in fragments and report what the agent tells them. */
   public static class FragmentService implements IService {
      /**
       * Work items run off the test thread, so results go through a blocking queue the test polls
       * with a timeout.
       */
      static final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();

      public boolean Init(String queueName) { return true; }
      public boolean Exit() { return true; }
      public void Pause() { }
      public void Continue() { }

      public WorkItem CreateWorkItem() {
         return new WorkItem() {
            @Override
            public boolean MessageHandler(String method, PropertyBag request, PropertyBag response) {
               PropertyBag fragment = new PropertyBag();
               fragment.add("part", "1");
               // The fragment goes out before the handler returns, while the call's own response
               // stays empty.
               SendResponseFragment(fragment);
               seen.add(method + " wantResponse=" + wantResponse() + " aborted=" + isAborted()
                     + " impersonate=" + Impersonate() + " user=" + UserDomainName());
               return true;
            }
         };
      }
   }

   @Test
   void workItemsSendFragmentsAndKnowWhetherAResponseIsWanted() throws Exception {
      assertTrue(MessageHandler.startServiceByRef("fragments", FragmentService.class));
      List<PropertyBag> fragments = new ArrayList<PropertyBag>();
      Object arg = new Object();
      // The callback receives the extra argument by identity with each fragment. Fragments are
      // read right after SendMsg returns, so they must be delivered by then.
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("fragments", "send", new PropertyBag(),
            new PropertyBag(), (a, bag) -> { assertSame(arg, a); fragments.add(bag); }, arg));
      assertEquals("1", fragments.get(0).get("part", null));
      String sent = FragmentService.seen.poll(5, TimeUnit.SECONDS);
      assertTrue(sent.startsWith("send wantResponse=true aborted=false impersonate=true user="), sent);
      // The user is domain-qualified; after the backslash comes the current user name.
      assertTrue(sent.endsWith("\\" + System.getProperty("user.name")), sent);

      // PostMsg does not wait, so the item sees wantResponse=false and the test polls up to 5 s.
      MessageHandler.PostMsg("fragments", "post", new PropertyBag());
      assertTrue(FragmentService.seen.poll(5, TimeUnit.SECONDS).startsWith("post wantResponse=false"));
   }

   @Test
   void queueRefWaitsForAQueueThatRegisters() throws Exception {
      // The ref waits up to 10000 ms for the queue. It registers about 300 ms later, so the send
      // succeeds.
      CompletableFuture<Integer> waiting = CompletableFuture.supplyAsync(
            () -> new FrameworkQueueRef("latecomer", 10000).SendMsg("ping", new PropertyBag(), new PropertyBag()));
      Thread.sleep(300);
      assertTrue(MessageHandler.startService("latecomer", JNI_TEST));
      assertEquals(MessageHandler.MsgOk, waiting.get(10, TimeUnit.SECONDS));

      PropertyBag response = new PropertyBag();
      // With a 100 ms wait and no queue, the ref returns 3 and the text "NoQueueHandler", without
      // the Msg prefix.
      assertEquals(3, new FrameworkQueueRef("absent", 100).SendMsg("ping", new PropertyBag(), response));
      assertEquals("NoQueueHandler", response.getErrorText());
   }

   @Test
   void channelsToThisMachineCarryMessagesUntilClosedOrAborted() throws Exception {
      assertTrue(MessageHandler.startService("overchannel", JNI_TEST));
      // Only this machine is reachable; another host gives null.
      assertNull(Channel.connect("some.other.host", "wsnm", new PropertyBag()));

      Channel channel = Channel.connect("localhost", "wsnm", new PropertyBag());
      PropertyBag request = new PropertyBag();
      request.add("k", "v");
      PropertyBag response = new PropertyBag();
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(channel, "overchannel", "echo", request, response));
      assertEquals("v", response.get("k", null));
      channel.close();
      assertTrue(channel.isClosed());
      // After close, sends over the channel no longer return MsgOk.
      assertFalse(MessageHandler.SendMsg(channel, "overchannel", "ping", request, new PropertyBag()) == MessageHandler.MsgOk);

      Channel dropped = Channel.connect("127.0.0.1", "wsnm", null);
      Channel other = Channel.connect("localhost", "wsnm", null);
      List<Channel> aborted = new ArrayList<Channel>();
      dropped.setAbortHandler(aborted::add);
      List<Long> heard = new ArrayList<Long>();
      ChannelAbortListener listener = new ChannelAbortListener() {
         public long getChannelId() { return dropped.getId(); }
         public void channelDownCallback() { heard.add(dropped.getId()); }
      };
      ChannelAbortListener second = new ChannelAbortListener() {
         public long getChannelId() { return dropped.getId(); }
         public void channelDownCallback() { heard.add(-dropped.getId()); }
      };
      // Both listeners on the same id are called in registration order, and aborting another
      // channel calls neither.
      ChannelAborted.registerNotif(listener);
      ChannelAborted.registerNotif(second);
      try {
         Agent.abortChannel(other.getId());
         assertTrue(heard.isEmpty());
         Agent.abortChannel(dropped.getId());
         assertEquals(List.of(dropped), aborted);
         assertEquals(List.of(dropped.getId(), -dropped.getId()), heard);
      } finally {
         // The registry is static, so listeners are removed even when an assertion fails.
         ChannelAborted.unregisterNotif(listener);
         ChannelAborted.unregisterNotif(second);
      }
      List<Channel> late = new ArrayList<Channel>();
      // A handler set on an already aborted channel is called at once.
      other.setAbortHandler(late::add);
      assertEquals(List.of(other), late);
   }

   @Test
   void frameworkChannelRefOpensSendsPostsAndCloses() {
      assertTrue(MessageHandler.startService("refchannel", JNI_TEST));
      FrameworkChannelRef ref = new FrameworkChannelRef();
      ref.init("localhost", "wsnm", new PropertyBag());
      // Open must follow init. After Close, sends return MsgError, and a host other than this
      // machine fails to open.
      assertTrue(ref.Open());
      assertTrue(ref.IsChannelUp());
      PropertyBag request = new PropertyBag();
      request.add("Timeout", "10");
      assertEquals(MessageHandler.MsgOk, ref.SendMsg("refchannel", "wait", request, new PropertyBag()));
      ref.PostMsg("refchannel", "ping", request);
      ref.Close();
      assertFalse(ref.IsChannelUp());
      assertEquals(MessageHandler.MsgError, ref.SendMsg("refchannel", "ping", request, new PropertyBag()));
      ref.init("elsewhere.example", "wsnm", null);
      assertFalse(ref.Open());
      assertTrue(MessageHandler.connectWSNM() && MessageHandler.connectWSWC());
      assertTrue(MessageHandler.connectWSNM("localhost", "user", "password", "wsnm"));
   }

   @Test
   void serviceReadyIsRecordedByTheAgent() throws Exception {
      LifeCycle.serviceReady("lifecycle");
      // The agent records readiness asynchronously; polling stops after 100 × 50 ms = 5 s.
      for (int i = 0; i < 100 && Agent.serviceState("lifecycle") == null; i++) {
         Thread.sleep(50);
      }
      assertEquals("READY", Agent.serviceState("lifecycle"));
   }

   @Test
   void ndcIsJoinedAndLeftAsItWas() {
      // getNDC joins entries with NUL or a given separator and leaves the stack as it was: depth
      // 2, top "inner". It gives null when empty.
      NDC.clear();
      assertNull(sysmsg.getNDC());
      NDC.push("outer");
      NDC.push("inner");
      try {
         assertEquals("outer\0inner", sysmsg.getNDC());
         assertEquals("outer/inner", sysmsg.getNDC("/"));
         assertEquals(2, NDC.getDepth());
         assertEquals("inner", NDC.peek());
      } finally {
         NDC.clear();
      }
   }
}
