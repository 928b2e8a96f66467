/*
 * Forwards each J-PAKE step to the "jpake" queue through JPakeSupport.SendJPakeMsg. request starts
 * each bag with this instance's session id. addParams appends numbers as "param" values in
 * argument order. send logs a non-zero status and returns null. Steps must be called in protocol
 * order on one instance.
 */
package com.vmware.vdi.crypto;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.apache.log4j.Logger;

/**
 * The J-PAKE steps of {@link JPakeProtocol}, carried out by the agent's "jpake" queue. Each
 * instance is one session there; every message names it in "session". Numbers travel as hex
 * strings, arrays of them as repeated "param" items. A step that the queue refuses returns
 * false or null.
 */
public class JPakeProtocolNative
{
   private static final Logger log = Logger.getLogger(JPakeProtocolNative.class);

   private static final String SESSION = "session";
   private static final String PARAM = "param";

   /**
    * Each instance gets its own random id, so separate instances use separate sessions.
    */
   private final String session = UUID.randomUUID().toString();

   public void setDomain(boolean initiator, String idA, String idB, byte[] secret,
         BigInteger p, BigInteger q, BigInteger g)
   {
      PropertyBag params = request();
      params.addBool("initiator", initiator);
      params.add("idA", idA);
      params.add("idB", idB);
      params.addBinary("secret", secret);
      addParams(params, p, q, g);
      send("setDomain", params);
   }

   public BigInteger[] buildParams(int round)
   {
      PropertyBag params = request();
      params.addInt("round", round);
      PropertyBag result = send("buildParams", params);
      if (result == null) {
         return null;
      }
      // The values are parsed as base-16 numbers in order; a value that is not hex throws
      // NumberFormatException instead of giving null.
      List<String> values = result.getValues(PARAM);
      BigInteger[] built = new BigInteger[values.size()];
      for (int i = 0; i < built.length; i++) {
         built[i] = new BigInteger(values.get(i), 16);
      }
      return built;
   }

   public boolean processParamsStep1(BigInteger gx3, BigInteger[] zkp3,
         BigInteger gx4, BigInteger[] zkp4)
   {
      PropertyBag params = request();
      // Sent as gx3, its gv and r, then gx4, its gv and r; each proof array needs at least two
      // items, and a null number throws in addParams.
      addParams(params, gx3, zkp3[0], zkp3[1], gx4, zkp4[0], zkp4[1]);
      return send("processParamsStep1", params) != null;
   }

   public boolean processParamsStep2(BigInteger b, BigInteger gB, BigInteger[] zkp)
   {
      PropertyBag params = request();
      // Sent as b, gB, then the proof's gv and r.
      addParams(params, b, gB, zkp[0], zkp[1]);
      return send("processParamsStep2", params) != null;
   }

   public String buildParamsStep3()
   {
      PropertyBag result = send("buildParamsStep3", request());
      // Gives null both when the step fails and when the answer has no "h".
      return result == null ? null : result.get("h", null);
   }

   public boolean processParamsStep3(String h)
   {
      PropertyBag params = request();
      params.add("h", h);
      return send("processParamsStep3", params) != null;
   }

   public BigInteger getKey()
   {
      PropertyBag result = send("getKey", request());
      String key = result == null ? null : result.get("key", null);
      // The key comes back as hex; the result is null if the step failed or the answer has no key.
      return key == null ? null : new BigInteger(key, 16);
   }

   private PropertyBag request()
   {
      PropertyBag params = new PropertyBag();
      params.add(SESSION, session);
      return params;
   }

   private static void addParams(PropertyBag params, BigInteger... values)
   {
      for (BigInteger value : values) {
         params.add(PARAM, value.toString(16));
      }
   }

   private PropertyBag send(String msg, PropertyBag params)
   {
      PropertyBag result = new PropertyBag();
      // On failure, result is used only to format the logged error.
      int status = JPakeSupport.SendJPakeMsg(msg, params, result);
      if (status != 0) {
         log.error("jpake " + msg + " failed: " + result.formatError(status));
         return null;
      }
      return result;
   }
}
