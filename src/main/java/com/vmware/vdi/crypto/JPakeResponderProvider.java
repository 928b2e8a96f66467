package com.vmware.vdi.crypto;

import java.math.BigInteger;

import javax.crypto.SecretKey;

/**
 * The responder's side of a J-PAKE exchange: each round verifies the initiator's terms and
 * answers with the XML of its own, or null when the round fails.
 */
public interface JPakeResponderProvider
{
   public String respondAuth1(BigInteger gx1, BigInteger gv1, BigInteger r1,
         BigInteger gx2, BigInteger gv2, BigInteger r2);

   public String respondAuth2(BigInteger B, BigInteger gB, BigInteger gv, BigInteger r);

   public String respondAuth3(String h);

   /**
    * Null until round 3 has confirmed the key, and still null after a failed confirmation, as the
    * native tests expect.
    */
   public BigInteger getKeyMaterial();

   public SecretKey[] getMessageKeys() throws Exception;

   public String[] getIpsecKeys() throws Exception;
}
