/*
 * Wraps messages sent after the J-PAKE exchange in an XML blob and unwraps them again, using the
 * message keys and IV that JPakeSupport derives from the server name and the shared key value.
 * Outgoing text is encrypted with AES-CFB over its UTF-16LE bytes and Base64-encoded, then an
 * HMAC-SHA256 is computed over that Base64 text, and both go into blob/data and blob/mac. For
 * incoming blobs the MAC is recomputed and compared before the data is decrypted and parsed as
 * XML. Key index 0 drives the cipher and index 1 the MAC, so both peers must derive the same key
 * array. processAuthRound separately parses the hex terms of one J-PAKE round and passes them to a
 * responder.
 */
package com.vmware.vdi.crypto;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.commonutils.JCA;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Supports message exchange after the J-PAKE exchange completes. */
public class JPakeExchangeHandler
{
   /**
    * CFB128 works as a stream mode, so NoPadding accepts any input length and the ciphertext has
    * exactly as many bytes as the plaintext.
    */
   private static final String CIPHER_TRANSFORMATION = "AES/CFB128/NoPadding";
   private static final String MAC_ALGORITHM = "HmacSHA256";
   /**
    * Both the plaintext and the Base64 ciphertext are turned into bytes with this charset, so
    * "abc" becomes 6 bytes; a peer using another charset gets a different MAC.
    */
   private static final String ENCODING = "UTF-16LE";
   
   /** Encrypt the outgoing message data into a cipher text blob, and generate a
    * signature for the text. */
   public static Element encryptAndSign(String securityServerName,
         BigInteger key, Element plainTextBlob) throws Exception
   {
      // Pretty printing adds indentation and newlines, and that whitespace is encrypted along with
      // the markup.
      final String plainText = new XMLOutputter(Format.getPrettyFormat()).
            outputString(plainTextBlob);
      final String encrypted = encryptAndSign(securityServerName, key, plainText);
      final SAXBuilder builder = new SAXBuilder();
      // The result has blob as its root, while decryptRequestData looks for blob as a child of its
      // argument, so it must be placed under a parent before it is read back.
      final Document doc = builder.build(new StringReader(encrypted));
      return doc.detachRootElement();
   }
   
   /** Encrypt the outgoing message data into a cipher text blob, and generate a
    * signature for the text. */
   public static String encryptAndSign(String securityServerName,
         BigInteger key, String plainText) throws Exception
   {
      final String cipherText = encrypt(securityServerName, key, plainText);
      // The MAC is taken over the Base64 ciphertext, not the plaintext, so a tampered blob is
      // rejected before any decryption happens.
      final String sig = mac(securityServerName, key, cipherText);
      final StringBuilder blob = new StringBuilder();
      blob.append("<blob>");
      blob.append("<data>");
      blob.append(cipherText);
      blob.append("</data>");
      blob.append("<mac>");
      blob.append(sig);
      blob.append("</mac>");
      blob.append("</blob>");
      return blob.toString();
   }

   /** Verify the signature and decrypt the incoming message data. */
   public static Element decryptRequestData(String securityServerName,
         BigInteger key, Element dataBlob) throws Exception
   {
      // getChild only looks at direct children, so dataBlob must be the element that directly
      // contains blob.
      final Element blobElement = dataBlob.getChild("blob");
      if (blobElement == null)
         throw new JDOMException("Request did not contain an encrypted blob.");
      final Element encryptedData = blobElement.getChild("data");
      if (encryptedData == null)
         throw new JDOMException("No data block present in encrypted blob.");
      final Element mac = blobElement.getChild("mac");
      if (mac == null)
         throw new JDOMException("No mac signing block present in encrypted blob.");
      // The text is not trimmed, so whitespace around the encoded MAC makes the comparison below
      // fail.
      final String macBlob = mac.getValue();
      final String generatedMac = mac(securityServerName, key,
            encryptedData.getValue());
      // On a mismatch this throws before decrypt runs, and the message includes both values.
      if (!generatedMac.equals(macBlob))
         throw new Exception("Mac doesn't match, expected " + generatedMac +
               ", but got " + macBlob);
      // Decrypts the same data text that the MAC was checked against.
      return decrypt(securityServerName, key, encryptedData.getValue());
   }
   
   private static String encrypt(String securityServerName, BigInteger key,
         String plainText) throws Exception 
   {
     final SecretKey[] keys = JPakeSupport.getMessageKeys(securityServerName, key);
     final IvParameterSpec ivParameterSpec = JPakeSupport.
           getIvParameterSpec(securityServerName, key);
     final Cipher cipher = JCA.newCipher(CIPHER_TRANSFORMATION);
     cipher.init(Cipher.ENCRYPT_MODE, keys[0], ivParameterSpec);
     final byte[] encrypted = cipher.doFinal(plainText.getBytes(ENCODING));
     return Base64.encodeToString(encrypted);
   }

   private static Element decrypt(String securityServerName, BigInteger key,
         String cipherText) throws Exception 
   {
     final SecretKey[] keys = JPakeSupport.getMessageKeys(securityServerName, key);
     final IvParameterSpec ivParameterSpec = JPakeSupport.
           getIvParameterSpec(securityServerName, key);

     final SAXBuilder builder = new SAXBuilder();
     // Do not resolve external entities in received data.
     builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
     builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     final Cipher cipher = JCA.newCipher(CIPHER_TRANSFORMATION);
     cipher.init(Cipher.DECRYPT_MODE, keys[0], ivParameterSpec);
     final byte[] cipherBytes = Base64.decodeFromString(cipherText);
     // CFB without padding cannot detect a wrong key, so a key mismatch usually shows up as a
     // parse error on the next line rather than a cipher error.
     final String plainText = new String(cipher.doFinal(cipherBytes), ENCODING);
     final Document doc = builder.build(new StringReader(plainText));
     return doc.detachRootElement();
   }

   private static String mac(String securityServerName, BigInteger key,
         String cipherText) throws Exception 
   {
      final SecretKey[] keys = JPakeSupport.getMessageKeys(securityServerName, key);

      final Mac mac = JCA.newMac(MAC_ALGORITHM);
      mac.init(keys[1]);
      final byte[] digest = mac.doFinal(cipherText.getBytes(ENCODING));
      final byte[] truncated;
      // HmacSHA256 produces a 32-byte digest, so with this algorithm the branch is not taken and
      // the whole digest is encoded.
      if (digest.length > 128)
      {
         // Keep at most the first 128 bytes of the MAC.
         truncated = new byte[128];
         for (int i = 0; i < truncated.length; i++)
            truncated[i] = digest[i];
      }
      else
         truncated = digest;
      return Base64.encodeToString(truncated);
   }

   /** Utility that handles parsing the incoming message data. */
   public static String processAuthRound(Element request,
         JPakeResponderProvider responder)
   {
      String response = null;
      // A missing round or any value other than "1", "2" or "3" falls through and returns null.
      final String round = request.getAttributeValue("round");
      if ("1".equals(round))
      {
         // Exactly two term children are required; getChildren returns a raw List, which is why
         // the casts below are needed.
         final List terms = request.getChildren("term");
         if (terms == null || terms.size() != 2)
            return null;
         final Element term1 = (Element) terms.get(0);
         final Element term2 = (Element) terms.get(1);
         // Values are parsed as hexadecimal. A missing attribute makes getAttribute return null
         // and throws NullPointerException, and non-hex text throws NumberFormatException; only
         // missing terms give a null return.
         final BigInteger gx1 = new BigInteger(
               term1.getAttribute("gx").getValue(), 16);
         final BigInteger gv1 = new BigInteger(
               term1.getAttribute("gv").getValue(), 16);
         final BigInteger r1 = new BigInteger(
               term1.getAttribute("r").getValue(), 16);
         final BigInteger gx2 = new BigInteger(
               term2.getAttribute("gx").getValue(), 16);
         final BigInteger gv2 = new BigInteger(
               term2.getAttribute("gv").getValue(), 16);
         final BigInteger r2 = new BigInteger(
               term2.getAttribute("r").getValue(), 16);
         // The values are read per term as gx, gv, r, which is the same layout
         // JPakeInitiator.makeAuth1 writes.
         response = responder.respondAuth1(gx1, gv1, r1, gx2, gv2, r2);
      }
      else if ("2".equals(round))
      {
         final Element term = request.getChild("term");
         if (term == null)
            return null;
         // Round 2 reads the four attributes A, gA, gv and r that makeAuth2 emits.
         final BigInteger A = new BigInteger(
               term.getAttribute("A").getValue(), 16);
         final BigInteger gA = new BigInteger(
               term.getAttribute("gA").getValue(), 16);
         final BigInteger gv = new BigInteger(
               term.getAttribute("gv").getValue(), 16);
         final BigInteger r = new BigInteger(
               term.getAttribute("r").getValue(), 16);
         response = responder.respondAuth2(A, gA, gv, r);
      }
      else if ("3".equals(round))
      {
         final Element term = request.getChild("term");
         if (term == null)
            return null;
         // The hash is passed on as unparsed text, and it is null if the attribute is absent.
         final String h = term.getAttributeValue("h");
         response = responder.respondAuth3(h);
      }
      // Null here means the request was malformed or had an unknown round; otherwise it is
      // whatever the responder returned.
      return response;
   }
}
