package com.vmware.vdi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class JPakeTest {
   private static final byte[] SECRET = "pairing password".getBytes();

   /** The pake-exchange element of an auth XML fragment. */
   static Element exchange(String xml) throws Exception {
      // Wrapping in one root lets a fragment parse even when it has several top-level elements.
      // Detaching gives the element no parent, so callers can reparent it or detach its children
      // freely.
      return (Element) new SAXBuilder().build(new StringReader("<auth>" + xml + "</auth>")).getRootElement()
            .getChild("pake-exchange").detach();
   }

   /**
    * Every term attribute is hex. A missing attribute reaches new BigInteger(null, 16) and throws.
    */
   static BigInteger hex(Element term, String name) {
      return new BigInteger(term.getAttributeValue(name), 16);
   }

   /** The broker's side, played by a second JPakeProtocol. */
   private static JPakeProtocol broker(byte[] secret) {
      // The domain is {p, q, g}, the same order getDomain uses below.
      BigInteger[] domain = JPakeSupport.getDefaultDomain();
      JPakeProtocol broker = new JPakeProtocol();
      broker.setDomain("broker", "ss1", secret, domain[0], domain[1], domain[2]);
      return broker;
   }

   /**
    * The proof pair (gv, r) in the shape processParamsStep1 and processParamsStep2 take.
    */
   private static BigInteger[] zkp(Element term) {
      return new BigInteger[] { hex(term, "gv"), hex(term, "r") };
   }

   @Test
   void initiatorAndBrokerAgreeOnTheKey() throws Exception {
      JPakeInitiator initiator = new JPakeInitiator("ss1", SECRET);
      JPakeProtocol broker = broker(SECRET);

      List<?> terms = exchange(initiator.makeAuth1()).getChildren("term");
      Element t1 = (Element) terms.get(0), t2 = (Element) terms.get(1);
      assertTrue(broker.processParamsStep1(hex(t1, "gx"), zkp(t1), hex(t2, "gx"), zkp(t2)));
      BigInteger[] b1 = broker.buildParams(1);
      assertTrue(initiator.verifyAuth1(b1[0], b1[1], b1[2], b1[3], b1[4], b1[5]));

      Element a2 = exchange(initiator.makeAuth2()).getChild("term");
      assertTrue(broker.processParamsStep2(hex(a2, "A"), hex(a2, "gA"), zkp(a2)));
      BigInteger[] b2 = broker.buildParams(2);
      assertTrue(initiator.verifyAuth2(b2[0], b2[1], b2[2], b2[3]));

      String h = exchange(initiator.makeAuth3()).getChild("term").getAttributeValue("h");
      assertTrue(broker.processParamsStep3(false, h));
      assertTrue(initiator.verifyAuth3(broker.buildParamsStep3(false)));

      // Agreement is checked three ways: raw key, IPsec keys, and one derived message key.
      assertEquals(broker.getKey(), initiator.getKeyMaterial());
      assertArrayEquals(JPakeSupport.getIpsecKeys("ss1", broker.getKey()), initiator.getIpsecKeys());
      assertArrayEquals(JPakeSupport.getMessageKeys("ss1", broker.getKey())[1].getEncoded(),
            initiator.getMessageKeys()[1].getEncoded());
   }

   @Test
   void aWrongSecretFailsKeyConfirmationAndGivesNoKey() throws Exception {
      JPakeInitiator initiator = new JPakeInitiator("ss1", SECRET);
      JPakeProtocol broker = broker("another password".getBytes());
      // values over two terms is term-major, so this gives gx1, gv1, r1, gx2, gv2, r2 and i1[3] is
      // the second gx.
      BigInteger[] i1 = new JPakeProtocolTerms(initiator.makeAuth1()).values("gx", "gv", "r");
      assertTrue(broker.processParamsStep1(i1[0], new BigInteger[] { i1[1], i1[2] }, i1[3],
            new BigInteger[] { i1[4], i1[5] }));
      BigInteger[] b1 = broker.buildParams(1);
      assertTrue(initiator.verifyAuth1(b1[0], b1[1], b1[2], b1[3], b1[4], b1[5]));
      BigInteger[] i2 = new JPakeProtocolTerms(initiator.makeAuth2()).values("A", "gA", "gv", "r");
      // the proofs of round 2 hold whatever the secret: the keys differ, and round 3 finds it
      assertTrue(broker.processParamsStep2(i2[0], i2[1], new BigInteger[] { i2[2], i2[3] }));
      BigInteger[] b2 = broker.buildParams(2);
      assertTrue(initiator.verifyAuth2(b2[0], b2[1], b2[2], b2[3]));
      String h = new JPakeProtocolTerms(initiator.makeAuth3()).term(0).getAttributeValue("h");
      // Round 3 is where the differing keys show up. Both sides refuse, and the initiator keeps no
      // key material.
      assertFalse(broker.processParamsStep3(false, h));
      assertFalse(initiator.verifyAuth3(broker.buildParamsStep3(false)));
      assertNull(initiator.getKeyMaterial());
   }

   @Test
   void callsOutOfOrderAreRefused() throws Exception {
      JPakeInitiator initiator = new JPakeInitiator("ss1", SECRET);
      assertNull(initiator.makeAuth2());
      assertNull(initiator.makeAuth3());
      assertFalse(initiator.verifyAuth2(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
      // Unlike the other early calls, an early verifyAuth3 throws rather than returning false.
      assertThrows(Exception.class, () -> initiator.verifyAuth3("AAAA"));
      assertNull(initiator.getKeyMaterial());
      assertNotNull(initiator.makeAuth1());

      JPakeProtocol protocol = broker(SECRET);
      // Before round 1, the broker builds nothing for round 2 or 3 and accepts no round-2 terms.
      assertNull(protocol.buildParams(2));
      assertFalse(protocol.processParamsStep2(BigInteger.TEN, BigInteger.TEN, new BigInteger[] { BigInteger.ONE, BigInteger.ONE }));
      assertNull(protocol.buildParamsStep3(false));
      // The broker's own round-1 values serve as a peer's, so only the altered part decides each
      // refusal.
      BigInteger[] own = protocol.buildParams(1);
      // g^x4 = 1 and a forged proof are both refused in round 1
      assertFalse(protocol.processParamsStep1(own[0], new BigInteger[] { own[1], own[2] }, BigInteger.ONE,
            new BigInteger[] { own[4], own[5] }));
      assertFalse(protocol.processParamsStep1(own[0], new BigInteger[] { own[1], own[2].add(BigInteger.ONE) },
            own[3], new BigInteger[] { own[4], own[5] }));
   }

   @Test
   void onlyTheThreeKnownKeySizesHaveDomains() {
      // Only key sizes 80, 112 and 128 have a domain; any other size gives null.
      for (int size : new int[] { 80, 112, 128 }) {
         BigInteger[] domain = JPakeSupport.getDomain(size);
         BigInteger p = domain[0], q = domain[1], g = domain[2];
         // With certainty 40, a composite number passes with probability under 2^-40.
         assertTrue(p.isProbablePrime(40) && q.isProbablePrime(40), "size " + size);
         // q divides p - 1.
         assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
         // g^q = 1 mod p with q prime means g has order q (or is 1).
         assertEquals(BigInteger.ONE, g.modPow(q, p));
      }
      assertNull(JPakeSupport.getDomain(64));
      assertNull(JPakeSupport.getDomain(256));
   }

   @Test
   void encryptAndSignCarriesXmlAndRefusesTamperedBlobs() throws Exception {
      // A fixed key keeps the round trip independent of any J-PAKE run.
      BigInteger key = new BigInteger("123456789abcdef0123456789abcdef", 16);
      Element config = new Element("config").setAttribute("port", "443").setText("value");
      Element request = new Element("request").addContent(JPakeExchangeHandler.encryptAndSign("ss1", key, config));

      Element decrypted = JPakeExchangeHandler.decryptRequestData("ss1", key, request);
      assertEquals(new XMLOutputter().outputString(config), new XMLOutputter().outputString(decrypted));

      // An altered mac, then no mac, then no data, then no blob at all: each must make decryption
      // throw.
      Element mac = request.getChild("blob").getChild("mac");
      mac.setText("A" + mac.getText().substring(1).replace('A', 'B'));
      assertThrows(Exception.class, () -> JPakeExchangeHandler.decryptRequestData("ss1", key, request));
      request.getChild("blob").removeChild("mac");
      assertThrows(Exception.class, () -> JPakeExchangeHandler.decryptRequestData("ss1", key, request));
      request.getChild("blob").removeChild("data");
      assertThrows(Exception.class, () -> JPakeExchangeHandler.decryptRequestData("ss1", key, request));
      assertThrows(Exception.class, () -> JPakeExchangeHandler.decryptRequestData("ss1", key, new Element("request")));
   }

   /** The terms of an auth XML fragment, read in order. */
   static class JPakeProtocolTerms {
      private final List<?> terms;

      JPakeProtocolTerms(String xml) throws Exception {
         terms = exchange(xml).getChildren("term");
      }

      Element term(int i) {
         return (Element) terms.get(i);
      }

      /**
       * Flattens term-major: with 3 names, term t's name n lands at t * 3 + n, so term 1's third
       * name is index 5.
       */
      BigInteger[] values(String... names) {
         BigInteger[] values = new BigInteger[names.length * terms.size()];
         for (int t = 0; t < terms.size(); t++) {
            for (int n = 0; n < names.length; n++) {
               values[t * names.length + n] = hex(term(t), names[n]);
            }
         }
         return values;
      }
   }
}
