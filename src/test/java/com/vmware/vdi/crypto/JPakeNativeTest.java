package com.vmware.vdi.crypto;

import static com.vmware.vdi.crypto.JPakeTest.exchange;
import static com.vmware.vdi.crypto.JPakeTest.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** J-PAKE through the agent's "jpake" queue. */
class JPakeNativeTest {
   private static final byte[] SECRET = "pairing password".getBytes();

   /**
    * The index-th "term" child of the parsed pake-exchange; an index past the last term throws.
    */
   private static Element term(String xml, int index) throws Exception {
      return (Element) exchange(xml).getChildren("term").get(index);
   }

   /**
    * The six round-1 values in the order respondAuth1 and verifyAuth1 take them: gx, gv, r of the
    * first term, then the same three of the second.
    */
   private static BigInteger[] round1(String xml) throws Exception {
      Element a = term(xml, 0), b = term(xml, 1);
      return new BigInteger[] { hex(a, "gx"), hex(a, "gv"), hex(a, "r"), hex(b, "gx"), hex(b, "gv"), hex(b, "r") };
   }

   @Test
   void nativeInitiatorAndResponderAgree() throws Exception {
      JPakeInitiatorNative initiator = new JPakeInitiatorNative("ss1", SECRET);
      JPakeResponderNative responder = new JPakeResponderNative("ss1", SECRET);

      BigInteger[] i1 = round1(initiator.makeAuth1());
      BigInteger[] r1 = round1(responder.respondAuth1(i1[0], i1[1], i1[2], i1[3], i1[4], i1[5]));
      assertTrue(initiator.verifyAuth1(r1[0], r1[1], r1[2], r1[3], r1[4], r1[5]));

      // Rounds 2 and 3 carry a single term, so index 0 is the whole message.
      Element i2 = term(initiator.makeAuth2(), 0);
      Element r2 = term(responder.respondAuth2(hex(i2, "A"), hex(i2, "gA"), hex(i2, "gv"), hex(i2, "r")), 0);
      assertTrue(initiator.verifyAuth2(hex(r2, "B"), hex(r2, "gB"), hex(r2, "gv"), hex(r2, "r")));

      String h = term(initiator.makeAuth3(), 0).getAttributeValue("h");
      assertTrue(initiator.verifyAuth3(term(responder.respondAuth3(h), 0).getAttributeValue("h")));

      assertNotNull(initiator.getKeyMaterial());
      assertEquals(initiator.getKeyMaterial(), responder.getKeyMaterial());
      assertArrayEquals(initiator.getIpsecKeys(), responder.getIpsecKeys());
      assertArrayEquals(initiator.getMessageKeys()[0].getEncoded(), responder.getMessageKeys()[0].getEncoded());
   }

   /** The Java initiator against the native responder, through processAuthRound; null when a round fails. */
   private static JPakeInitiator pair(JPakeResponderProvider responder) throws Exception {
      JPakeInitiator initiator = new JPakeInitiator("ss1", SECRET);
      BigInteger[] r1 = round1(JPakeExchangeHandler.processAuthRound(exchange(initiator.makeAuth1()), responder));
      assertTrue(initiator.verifyAuth1(r1[0], r1[1], r1[2], r1[3], r1[4], r1[5]));
      Element r2 = term(JPakeExchangeHandler.processAuthRound(exchange(initiator.makeAuth2()), responder), 0);
      assertTrue(initiator.verifyAuth2(hex(r2, "B"), hex(r2, "gB"), hex(r2, "gv"), hex(r2, "r")));
      String r3 = JPakeExchangeHandler.processAuthRound(exchange(initiator.makeAuth3()), responder);
      // Null either when processAuthRound refused round 3 or when the initiator's check of the
      // returned h fails.
      return r3 != null && initiator.verifyAuth3(term(r3, 0).getAttributeValue("h")) ? initiator : null;
   }

   @Test
   void javaInitiatorPairsWithTheNativeResponderAndTheyExchangeBlobs() throws Exception {
      JPakeResponderNative responder = new JPakeResponderNative("ss1", SECRET);
      JPakeInitiator initiator = pair(responder);
      assertNotNull(initiator);
      BigInteger key = responder.getKeyMaterial();
      assertEquals(key, initiator.getKeyMaterial());

      // Each side's encryptAndSign output must open with the other side's key, which works only
      // because both derived the same key material.
      Element toBroker = new Element("request").addContent(
            JPakeExchangeHandler.encryptAndSign("ss1", initiator.getKeyMaterial(), new Element("config").setText("a")));
      assertEquals("a", JPakeExchangeHandler.decryptRequestData("ss1", key, toBroker).getText());
      Element toServer = new Element("response").addContent(
            JPakeExchangeHandler.encryptAndSign("ss1", key, new Element("config").setText("b")));
      assertEquals("b", JPakeExchangeHandler.decryptRequestData("ss1", initiator.getKeyMaterial(), toServer).getText());
   }

   @Test
   void anotherSecretFailsAtKeyConfirmation() throws Exception {
      JPakeResponderNative responder = new JPakeResponderNative("ss1", "another password".getBytes());
      // A different secret passes rounds 1 and 2 and fails only at key confirmation; the responder
      // then keeps no key material.
      assertNull(pair(responder));
      assertNull(responder.getKeyMaterial());
   }

   @Test
   void malformedAndOutOfOrderRoundsAreRefused() throws Exception {
      JPakeResponderNative responder = new JPakeResponderNative("ss1", SECRET);
      // Rounds called before round 1 return null instead of throwing.
      assertNull(responder.respondAuth2(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE, BigInteger.ONE));
      assertNull(responder.respondAuth3("AAAA"));
      Element round1 = exchange(new JPakeInitiator("ss1", SECRET).makeAuth1());
      ((Element) round1.getChildren("term").get(1)).detach();
      assertNull(JPakeExchangeHandler.processAuthRound(round1, responder));
      // An unknown round number and a round 2 with no terms are both refused with null.
      assertNull(JPakeExchangeHandler.processAuthRound(new Element("pake-exchange").setAttribute("round", "4"), responder));
      assertNull(JPakeExchangeHandler.processAuthRound(new Element("pake-exchange").setAttribute("round", "2"), responder));
   }
}
