/*
 * Stand-in for the agent's "jpake" queue, which carries out JPakeProtocolNative's steps in the
 * Windows agent (not served by any registry). Each session named in a message has its own
 * protocol state, run by the project's own JPakeProtocol. A failed step answers MsgError with
 * its ErrorText.
 */
package stubs.agent;

import com.vmware.vdi.crypto.JPakeProtocol;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public class JPakeQueue implements Agent.BuiltIn {
   private static class Session {
      final JPakeProtocol protocol = new JPakeProtocol();
      boolean initiator;
   }

   private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

   @Override
   public byte[] handle(String method, PropertyBag request, PropertyBag response, byte[] binary) throws Exception {
      String id = request.get("session", null);
      if ("setDomain".equals(method)) {
         Session session = new Session();
         session.initiator = request.getBool("initiator", false);
         BigInteger[] domain = params(request);
         session.protocol.setDomain(request.get("idA", null), request.get("idB", null),
               request.getBinaryByteArray("secret"), domain[0], domain[1], domain[2]);
         sessions.put(id, session);
         return null;
      }
      Session session = sessions.get(id);
      if (session == null) {
         throw new Agent.Failure(0, "Unknown jpake session: " + id);
      }
      JPakeProtocol protocol = session.protocol;
      BigInteger[] p = params(request);
      boolean ok;
      switch (method) {
         case "buildParams":
            BigInteger[] built = protocol.buildParams(request.getInt("round", 0));
            ok = built != null;
            for (int i = 0; ok && i < built.length; i++) {
               response.add("param", built[i].toString(16));
            }
            break;
         case "processParamsStep1":
            ok = p.length == 6 && protocol.processParamsStep1(p[0], new BigInteger[] { p[1], p[2] }, p[3],
                  new BigInteger[] { p[4], p[5] });
            break;
         case "processParamsStep2":
            ok = p.length == 4 && protocol.processParamsStep2(p[0], p[1], new BigInteger[] { p[2], p[3] });
            break;
         case "buildParamsStep3":
            String h = protocol.buildParamsStep3(session.initiator);
            ok = h != null;
            response.add("h", h);
            break;
         case "processParamsStep3":
            ok = protocol.processParamsStep3(session.initiator, request.get("h", null));
            break;
         case "getKey":
            ok = protocol.getKey() != null;
            response.add("key", ok ? protocol.getKey().toString(16) : null);
            break;
         default:
            throw new Agent.Failure(0, "Unknown jpake message: " + method);
      }
      if (!ok) {
         throw new Agent.Failure(0, "jpake " + method + " failed");
      }
      return null;
   }

   private static BigInteger[] params(PropertyBag request) {
      List<String> values = request.getValues("param");
      BigInteger[] params = new BigInteger[values.size()];
      for (int i = 0; i < params.length; i++) {
         params[i] = new BigInteger(values.get(i), 16);
      }
      return params;
   }
}
