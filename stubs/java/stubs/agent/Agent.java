/*
 * Stand-in for the Windows agent's message framework (the host behind ws_java_native and
 * ws_appendersupport), which no registry serves. The JNI shims in stubs/native forward every
 * native method here. It routes messages between the services it started and its built-in
 * queues ("system", "[local]KeyVault", "jpake"), broadcasts, keeps channels to this machine,
 * and writes the agent log (stderr, or the file named by the system property stubs.agent.log).
 * main() does the host's part: java stubs.agent.Agent queue=class ... runs until stdin closes.
 */
package stubs.agent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.calvero.workspace.windowsagent.orchestrator.ChannelAborted;
import net.calvero.workspace.windowsagent.orchestrator.IResponseFragment;
import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

public class Agent {
   public static final String LOG_PROPERTY = "stubs.agent.log";

   /** A queue the agent serves itself. */
   public interface BuiltIn {
      /** @return the binary answer, or null; a Failure or other exception fails the message */
      byte[] handle(String method, PropertyBag request, PropertyBag response, byte[] binary) throws Exception;
   }

   /** A failed message with an error code. */
   public static class Failure extends Exception {
      final int code;

      public Failure(int code, String text) {
         super(text);
         this.code = code;
      }
   }

   private static class Call {
      final String queue;
      final WorkItem item;
      final boolean wantResponse;
      final IResponseFragment fragment;
      final Object fragmentArg;
      volatile boolean aborted;

      Call(String queue, WorkItem item, boolean wantResponse, IResponseFragment fragment, Object fragmentArg) {
         this.queue = queue;
         this.item = item;
         this.wantResponse = wantResponse;
         this.fragment = fragment;
         this.fragmentArg = fragmentArg;
      }
   }

   private static final AtomicLong ids = new AtomicLong();
   private static final Map<String, IService> services = new ConcurrentHashMap<String, IService>();
   private static final Map<String, BuiltIn> builtIns = new ConcurrentHashMap<String, BuiltIn>();
   private static final Map<Long, Call> calls = new ConcurrentHashMap<Long, Call>();
   private static final Map<Long, ByteBuffer> buffers = new ConcurrentHashMap<Long, ByteBuffer>();
   private static final Set<Long> channels = ConcurrentHashMap.newKeySet();
   private static final Map<String, String> states = new ConcurrentHashMap<String, String>();
   private static final Map<String, Integer> pulses = new ConcurrentHashMap<String, Integer>();
   private static final ExecutorService posts = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "agent_post");
      t.setDaemon(true);
      return t;
   });

   static {
      builtIns.put("system", Agent::system);
      builtIns.put("[local]KeyVault", new KeyVaultQueue());
      builtIns.put("jpake", new JPakeQueue());
   }

   // ---- Messages ----

   public static void postMsg(long channel, String queue, String method, PropertyBag request, String ndc) {
      if (channel == 0 || channels.contains(channel)) {
         posts.execute(() -> deliver(queue, method, request, new PropertyBag(), null, null, false, null, null));
      }
   }

   public static int sendMsg(long channel, String queue, String method, PropertyBag request, PropertyBag response,
         ByteBuffer buffer, binaryResp binary, IResponseFragment fragment, Object fragmentArg, String ndc) {
      if (channel != 0 && !channels.contains(channel)) {
         return MessageHandler.MsgRoutingFailed;
      }
      return deliver(queue, method, request, response == null ? new PropertyBag() : response, buffer, binary, true,
            fragment, fragmentArg);
   }

   private static int deliver(String queue, String method, PropertyBag request, PropertyBag response,
         ByteBuffer buffer, binaryResp binary, boolean wantResponse, IResponseFragment fragment, Object fragmentArg) {
      try {
         BuiltIn builtIn = builtIns.get(queue);
         if (builtIn != null) {
            byte[] answer = builtIn.handle(method, request, response, bytes(buffer));
            if (answer != null && binary != null) {
               setBinary(binary, answer);
            }
            return MessageHandler.MsgOk;
         }
         IService service = services.get(queue);
         if (service == null) {
            return MessageHandler.MsgNoQueueHandler;
         }
         WorkItem item = service.CreateWorkItem();
         if (item == null) {
            response.setError("Queue " + queue + " takes no messages");
            return MessageHandler.MsgError;
         }
         long ref = track(new Call(queue, item, wantResponse, fragment, fragmentArg));
         try {
            return item.MessageHandler(method, request, response) ? MessageHandler.MsgOk : MessageHandler.MsgError;
         } finally {
            calls.remove(ref);
         }
      } catch (Failure f) {
         response.setError(f.code, f.getMessage());
      } catch (Throwable t) {
         response.setError(String.valueOf(t.getMessage()));
      }
      return MessageHandler.MsgError;
   }

   public static void broadcastMsg(String source, String method, PropertyBag request, String ndc) {
      for (Map.Entry<String, IService> service : services.entrySet()) {
         WorkItem item = service.getValue().CreateWorkItem();
         if (item != null) {
            long ref = track(new Call(service.getKey(), item, false, null, null));
            try {
               item.BroadcastHandler(source, method, request);
            } catch (Throwable t) {
               log("ERROR", "agent", service.getKey(), "Broadcast failed: " + t, null);
            } finally {
               calls.remove(ref);
            }
         }
      }
   }

   private static long track(Call call) {
      long ref = ids.incrementAndGet();
      call.item.ref = ref;
      calls.put(ref, call);
      return ref;
   }

   static byte[] bytes(ByteBuffer buffer) {
      if (buffer == null) {
         return null;
      }
      ByteBuffer view = buffer.duplicate();
      byte[] data = new byte[view.remaining()];
      view.get(data);
      return data;
   }

   private static void setBinary(binaryResp binary, byte[] answer) throws Exception {
      ByteBuffer buffer = ByteBuffer.allocateDirect(answer.length);
      buffer.put(answer).flip();
      long handle = ids.incrementAndGet();
      buffers.put(handle, buffer);
      Method set = binaryResp.class.getDeclaredMethod("setBinary", long.class, ByteBuffer.class);
      set.setAccessible(true);
      set.invoke(binary, handle, buffer);
   }

   public static void freeResponseBuffer(long handle) {
      buffers.remove(handle);
   }

   /** Response buffers handed out and not yet freed. */
   public static int openBuffers() {
      return buffers.size();
   }

   // ---- The "system" queue ----

   private static byte[] system(String method, PropertyBag request, PropertyBag response, byte[] binary)
         throws Exception {
      String name = request.get("name", null);
      switch (method) {
         case "IsWorkerInstalled":
            String queue = request.get("QueueName", "");
            long deadline = System.currentTimeMillis() + request.getLong("Timeout", 0);
            synchronized (services) {
               while (!services.containsKey(queue) && !builtIns.containsKey(queue)) {
                  long left = deadline - System.currentTimeMillis();
                  if (left <= 0) {
                     throw new Failure(0, "Worker not installed: " + queue);
                  }
                  services.wait(left);
               }
            }
            return null;
         case "setWindowsServiceState":
            states.put(name, request.get("state", ""));
            log("EVENT", "agent", name, "state " + states.get(name), null);
            return null;
         case "pulse":
            pulses.merge(name, 1, Integer::sum);
            log("TRACE", "agent", name, "pulse", null);
            return null;
         default:
            throw new Failure(0, "Unknown system message: " + method);
      }
   }

   /** The state last set for a Windows service, or null. */
   public static String serviceState(String name) {
      return states.get(name);
   }

   /** The pulses received for a service. */
   public static int pulses(String name) {
      return pulses.getOrDefault(name, 0);
   }

   // ---- Services, as the service control manager drives them ----

   public static boolean startService(String queue, String className, Class<?> ref) {
      try {
         Class<?> klass = ref != null ? ref : Class.forName(className.replace('/', '.'));
         IService service = (IService) klass.getDeclaredConstructor().newInstance();
         if (services.containsKey(queue) || !service.Init(queue)) {
            return false;
         }
         synchronized (services) {
            services.put(queue, service);
            services.notifyAll();
         }
         return true;
      } catch (Exception e) {
         log("ERROR", "agent", queue, "Unable to start " + className + ": " + e, null);
         return false;
      }
   }

   public static void pauseService(String queue) {
      services.get(queue).Pause();
   }

   public static void continueService(String queue) {
      services.get(queue).Continue();
   }

   /** Aborts the service's running work items and asks it to exit. */
   public static boolean exitService(String queue) {
      IService service = services.remove(queue);
      if (service == null) {
         return false;
      }
      for (Call call : calls.values()) {
         if (queue.equals(call.queue)) {
            call.aborted = true;
            call.item.AbortHandler();
         }
      }
      return service.Exit();
   }

   public static void bridgeShutdown() {
      for (String queue : new ArrayList<String>(services.keySet())) {
         exitService(queue);
      }
      for (Long channel : new ArrayList<Long>(channels)) {
         abortChannel(channel);
      }
   }

   // ---- Work items ----

   public static boolean isAborted(long ref) {
      Call call = calls.get(ref);
      return call != null && call.aborted;
   }

   public static boolean wantResponse(long ref) {
      Call call = calls.get(ref);
      return call != null && call.wantResponse;
   }

   public static void sendResponseFragment(long ref, PropertyBag fragment) {
      Call call = calls.get(ref);
      if (call != null && call.fragment != null) {
         call.fragment.ResponseFragment(call.fragmentArg, fragment);
      }
   }

   public static String userDomainName() {
      return hostName() + "\\" + System.getProperty("user.name");
   }

   // ---- Channels ----

   public static long connectChannel(String name, String address, PropertyBag properties) {
      if (!isThisMachine(name)) {
         return 0;
      }
      long id = ids.incrementAndGet();
      channels.add(id);
      return id;
   }

   public static void closeChannel(long id) {
      channels.remove(id);
   }

   /** Drops an open channel, as a lost connection would. */
   public static void abortChannel(long id) {
      if (channels.remove(id)) {
         ChannelAborted.ChannelAbort(id);
      }
   }

   private static boolean isThisMachine(String name) {
      try {
         return name != null && (name.equalsIgnoreCase("localhost") || name.equalsIgnoreCase(hostName())
               || (name.matches("[0-9.]+|.*:.*") && InetAddress.getByName(name).isLoopbackAddress()));
      } catch (IOException e) {
         return false;
      }
   }

   private static String hostName() {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (IOException e) {
         return "localhost";
      }
   }

   // ---- The agent log ----

   public static synchronized void log(String level, String category, String context, String msg, String stack) {
      String file = System.getProperty(LOG_PROPERTY);
      String line = level + " " + category + " [" + (context == null ? "" : context.replace('\0', ' ')) + "] " + msg
            + (stack == null || stack.isEmpty() ? "" : "\n" + stack.trim());
      if (file == null) {
         System.err.println(line);
         return;
      }
      try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
         out.println(line);
      } catch (IOException e) {
         System.err.println(line);
      }
   }

   /**
    * Starts the services named as queue=class, then runs until standard input closes and shuts
    * the agent down.
    */
   public static void main(String[] args) throws IOException {
      for (String arg : args) {
         String[] service = arg.split("=", 2);
         if (!MessageHandler.startService(service[0], service[1])) {
            System.err.println("Unable to start " + arg);
         }
      }
      InputStream in = System.in;
      while (in.read() != -1) {
      }
      MessageHandler.bridgeShutdown();
   }
}
