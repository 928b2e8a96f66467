package com.vmware.vdi.crypto;

import java.math.BigInteger;

import javax.crypto.SecretKey;

/**
 * The initiator's side of a J-PAKE exchange: it makes the XML of each round and verifies the
 * responder's terms.
 */
public interface JPakeInitiatorProvider
{
   public String makeAuth1();

   public boolean verifyAuth1(BigInteger gxB, BigInteger gvB, BigInteger rB,
         BigInteger gxC, BigInteger gvC, BigInteger rC);

   public String makeAuth2();

   public boolean verifyAuth2(BigInteger aB, BigInteger gaB, BigInteger gvB, BigInteger rB);

   public String makeAuth3();

   public boolean verifyAuth3(String hB) throws Exception;

   public BigInteger getKeyMaterial();

   public SecretKey[] getMessageKeys() throws Exception;

   public String[] getIpsecKeys() throws Exception;
}
