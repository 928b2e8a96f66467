package com.vmware.vdi.crypto;

import java.math.BigInteger;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

/**
 * Client class that will initiate the broker-server communication.
 */
public class JPakeInitiatorNative implements JPakeInitiatorProvider
{
   private static final Logger log = Logger.getLogger(JPakeInitiatorNative.class);
   private static final String BROKER_ID = "broker";
   
   /**
    * The state field follows the same 0 to 3 sequence as in JPakeInitiator. Each verify method
    * advances it only on success.
    */
   private final JPakeProtocolNative protocol = new JPakeProtocolNative();
   private final String myId;
   private int state = 0;

   /** 
    * Initialize the protocol, using the given ID and the given secret.
    * @param myId our id, which must be a suitable ID.
    * @param secret a secret (something that both sides can agree on)
    * @throws Exception if the default domain is not usable
    */
   public JPakeInitiatorNative(String myId, byte[] secret) throws Exception {
      // Init using the default domain parameters.
      BigInteger[] domain = JPakeSupport.getDefaultDomain();
      // Exactly three domain values are required. They are passed to setDomain in order, after the
      // leading flag and the two ids.
      if (domain == null || domain.length != 3)
         throw new Exception("Bad domain");
      this.myId = myId;
      // The constructor blocks the calling thread for ten seconds before the domain is set. Any
      // caller creating an instance waits at least that long.
      Thread.sleep(10 * 1000);
      protocol.setDomain(true, myId, BROKER_ID, secret,
            domain[0], domain[1], domain[2]);
   }

   /**
    * Generates data for step 1 (without verifying input data), and provides
    * an xml string that can be used to pass these parameters to the other
    * side via http.
    */
   public String makeAuth1() {
      if (state != 0) {
         log.error("Bad state: " + state);
         return null;
      }
      BigInteger[] params = protocol.buildParams(1);
      // Six values are expected: gx, gv and r for each of two terms, in the order the round-1
      // parser reads them.
      if (params == null || params.length != 6) {
         log.error("Bad response from buildParams(1)");
         return null;
      }
      StringBuilder sb = new StringBuilder();
      // myId is not XML-escaped, so it must not contain markup characters. The output is a
      // fragment with no root element.
      sb.append("        <security-server-name>").append(myId).append(
            "</security-server-name>\n");
      sb.append(
            "            <pake-exchange round=\"1\">\n");
      sb.append("                <term ");
      // Hex text without a prefix, parsed back with radix 16. For example, 4096 becomes "1000".
      sb.append("gx=\"").append(params[0].toString(16)).append("\" ");
      sb.append("gv=\"").append(params[1].toString(16)).append("\" ");
      sb.append("r=\"").append(params[2].toString(16)).append("\" />\n");
      sb.append("                <term ");
      sb.append("gx=\"").append(params[3].toString(16)).append("\" ");
      sb.append("gv=\"").append(params[4].toString(16)).append("\" ");
      sb.append("r=\"").append(params[5].toString(16)).append("\" />\n");
      sb.append(
            "            </pake-exchange>\n");
      return sb.toString();
   }

   /**
    * Takes data sent from broker, and returns true if the received parameters
    * are verified, and false if the verification fails.  If
    * verification succeeded, the object changes its state, so that makeAuth2 can
    * be called. 
    * @see #makeAuth2()
    */
   public boolean verifyAuth1(BigInteger gxB, BigInteger gvB, BigInteger rB,
         BigInteger gxC, BigInteger gvC, BigInteger rC) 
   {
      if (state != 0) {
         log.error("Bad state: " + state);
         return false;
      }
      // Each (gv, r) pair must stay with its matching gx.
      BigInteger[] gx1Params = new BigInteger[] { gvB, rB };
      BigInteger[] gx2Params = new BigInteger[] { gvC, rC };
      if (protocol.processParamsStep1(gxB, gx1Params, gxC, gx2Params)) {
         state = 1;
         return true;
      }
      log.error("Verification failed");
      return false;
   }

   /**
    * Generates data for step 2 (without verifying input data), and provides
    * an xml string that can be used to pass these parameters to the other
    * side via http.
    */
   public String makeAuth2() {
      if (state != 1) {
         log.error("Bad state: " + state);
         return null;
      }

      BigInteger[] params = protocol.buildParams(2);
      // Round 2 yields four values, written in the order A, gA, gv, r.
      if (params == null || params.length != 4) {
         log.error("Bad response from buildParams(2)");
         return null;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("        <security-server-name>").append(myId).append(
            "</security-server-name>\n");
      sb.append(
            "            <pake-exchange round=\"2\">\n");
      sb.append("                <term ");
      sb.append("A=\"").append(params[0].toString(16)).append("\" ");
      sb.append("gA=\"").append(params[1].toString(16)).append("\" ");
      sb.append("gv=\"").append(params[2].toString(16)).append("\" ");
      sb.append("r=\"").append(params[3].toString(16)).append("\" />\n");
      sb.append(
            "            </pake-exchange>\n");
      return sb.toString();
   }

   /**
    * Takes data sent from broker, and returns true if the received parameters
    * are verified, and false if the verification fails.  If
    * verification succeeded, the object changes its state, so that makeAuth3 can
    * be called.
    * @see #makeAuth3() 
    */
   public boolean verifyAuth2(BigInteger aB, BigInteger gaB, 
         BigInteger gvB, BigInteger rB) 
   {
      if (state != 1) {
         log.error("Bad state: " + state);
         return false;
      }
      BigInteger[] params = new BigInteger[] { gvB, rB };
      if (protocol.processParamsStep2(aB, gaB, params)) {
         state = 2;
         return true;
      }
      log.error("Verification failed");
      return false;
   }

   /**
    * Generates data for step 3 (without verifying input data), and provides
    * an xml string that can be used to pass these parameters to the other
    * side via http.
    */
   public String makeAuth3() {
      if (state != 2) {
         log.error("Bad state: " + state);
         return null;
      }
      
      // Unlike JPakeInitiator, this builds step 3 with no argument and logs nothing about the
      // value sent.
      String hA = protocol.buildParamsStep3();
      if (hA == null) {
         log.error("Failed to build step 3 params");
         return null;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("        <security-server-name>").append(myId).append(
            "</security-server-name>\n");
      sb.append("            <pake-exchange round=\"3\">\n");
      sb.append("                <term ");
      sb.append("h=\"").append(hA).append("\" />\n");
      sb.append("            </pake-exchange>\n");

      return sb.toString();
   }

   /**
    * Finally, verify the last set of data. 
    * @throws Exception if called in the wrong state
    */
   public boolean verifyAuth3(String hB) throws Exception {
      // A wrong state throws here, while a failed check returns false and leaves the state at 2.
      if (state != 2) {
         log.error("Bad state: " + state);
         throw new Exception("Bad state");
      }
      boolean isOk = protocol.processParamsStep3(hB); 
      if (!isOk)
      {
         log.error("Verification failed");
         return false;
      }
      // Only this transition lets getKeyMaterial return the key.
      state = 3;
      return true;
   }
   
   /**
    * Finally, obtain the generated key material. 
    */
   public BigInteger getKeyMaterial() {
      if (state != 3) {
         log.error("Bad state: " + state);
         return null;
      }
      return protocol.getKey();
   }
   
   /**
    * Before verifyAuth3 succeeds, the key material handed to JPakeSupport is null.
    */
   public SecretKey[] getMessageKeys() throws Exception {
      return JPakeSupport.getMessageKeys(myId, getKeyMaterial());
   }
   
   public String[] getIpsecKeys() throws Exception {
      return JPakeSupport.getIpsecKeys(myId, getKeyMaterial());
   }
}
