/*
 * Runs one party's side of J-PAKE in memory. setDomain must come first, to fix the group, the
 * number s taken from the secret, and this party's x1 and x2. Then buildParams(1) and
 * processParamsStep1 exchange round 1, buildParams(2) and processParamsStep2 exchange round 2 and
 * derive the key, and the step 3 pair confirms it. Each step reads the fields that earlier steps
 * stored, and gives null or false when they are missing. Proofs are signed under idA and checked
 * under idB, so each side's ids must mirror the other's.
 */
package com.vmware.vdi.crypto;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.commonutils.JCA;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * The J-PAKE protocol over a prime-order subgroup (p, q, g), for one party. idA is this party's
 * id and idB the peer's; x1 and x2 are this party's secrets, gx3 and gx4 the peer's round 1 terms.
 * <p>
 * Round 1: g^x1 and g^x2, each with a Schnorr proof (gv, r) bound to the signer's id.
 * Round 2: A = gA^(x2*s) with gA = g^(x1+x3+x4), its generator and proof.
 * Key: K = (B / g^(x2*x4*s))^x2 mod p. Round 3: key confirmation hashes over the key and the
 * product of both round 2 values, which both sides hold.
 */
public class JPakeProtocol
{
   private static final Logger log = Logger.getLogger(JPakeProtocol.class);

   private final SecureRandom random = JCA.newSecureRandom();

   private String idA;
   private String idB;
   private BigInteger p, q, g, s;
   private BigInteger x1, x2, gx1, gx2, gx3, gx4;
   private BigInteger a, b, key;

   public void setDomain(String idA, String idB, byte[] secret,
         BigInteger p, BigInteger q, BigInteger g)
   {
      this.idA = idA;
      this.idB = idB;
      this.p = p;
      this.q = q;
      this.g = g;
      // The secret is read as an unsigned big-endian number and reduced mod q; for example, bytes
      // 01 00 give 256 mod q.
      this.s = new BigInteger(1, secret).mod(q);
      x1 = randomBelow(q);
      // x2 is drawn from 1..q-1 and is never 0, because round 2 and the key both raise to x2.
      x2 = randomBelow(q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
      gx1 = g.modPow(x1, p);
      gx2 = g.modPow(x2, p);
   }

   public BigInteger[] buildParams(int round)
   {
      try {
         if (round == 1) {
            BigInteger[] zkp1 = prove(g, x1, gx1);
            BigInteger[] zkp2 = prove(g, x2, gx2);
            return new BigInteger[] { gx1, zkp1[0], zkp1[1], gx2, zkp2[0], zkp2[1] };
         }
         // Before processParamsStep1 succeeds gx3 is null, so round 2 gives null.
         if (round == 2 && gx3 != null) {
            // gA = g^(x1+x3+x4) is formed as a product of the published powers, so none of the
            // peer's secrets is needed.
            BigInteger gA = gx1.multiply(gx3).multiply(gx4).mod(p);
            BigInteger exponent = x2.multiply(s).mod(q);
            a = gA.modPow(exponent, p);
            BigInteger[] zkp = prove(gA, exponent, a);
            return new BigInteger[] { a, gA, zkp[0], zkp[1] };
         }
      } catch (Exception e) {
         log.error("Unable to build round " + round + " params: " + e.getMessage());
      }
      return null;
   }

   public boolean processParamsStep1(BigInteger gx3, BigInteger[] zkp3,
         BigInteger gx4, BigInteger[] zkp4)
   {
      // The protocol refuses g^x4 equal to 1 mod p; a null value is refused here as well.
      if (gx4 == null || BigInteger.ONE.equals(gx4.mod(p))) {
         log.error("Round 1: g^x4 must not be 1");
         return false;
      }
      // gx3 and gx4 are stored only after both proofs pass, so a failure leaves round 2
      // unavailable.
      if (!verify(g, gx3, zkp3) || !verify(g, gx4, zkp4)) {
         log.error("Round 1: zero-knowledge proof failed");
         return false;
      }
      this.gx3 = gx3;
      this.gx4 = gx4;
      return true;
   }

   public boolean processParamsStep2(BigInteger b, BigInteger gB, BigInteger[] zkp)
   {
      if (gx3 == null) {
         log.error("Round 2 before round 1");
         return false;
      }
      // The peer's generator must equal our g^x1 times our g^x2 times its g^x3. Any other gB is
      // refused before its proof is checked.
      BigInteger expected = gx1.multiply(gx2).multiply(gx3).mod(p);
      if (!expected.equals(gB) || !verify(gB, b, zkp)) {
         log.error("Round 2: zero-knowledge proof failed");
         return false;
      }
      this.b = b;
      // B = g^((x1+x2+x3)*x4*s). Dividing by g^(x2*x4*s) and raising to x2 gives
      // g^((x1+x3)*x2*x4*s), which both sides compute.
      BigInteger divisor = gx4.modPow(x2.multiply(s).mod(q), p).modInverse(p);
      key = b.multiply(divisor).mod(p).modPow(x2, p);
      return true;
   }

   public String buildParamsStep3(boolean client)
   {
      // Both buildParams(2) and processParamsStep2 must have succeeded, in either order.
      if (key == null || a == null) {
         log.error("Round 3 before round 2");
         return null;
      }
      try {
         return JPakeSupport.buildRound3Hash(client, idA, idB, key, a, b);
      } catch (Exception e) {
         log.error("Unable to build round 3 hash: " + e.getMessage());
         return null;
      }
   }

   public boolean processParamsStep3(boolean client, String h)
   {
      if (key == null || a == null) {
         log.error("Round 3 before round 2");
         return false;
      }
      try {
         // Any exception, whether from the Base64 decoding of h or from the hash check, becomes
         // false.
         JPakeSupport.verifyRound3Hash(client, idA, idB, key, a, b,
               new BigInteger(1, Base64.decodeFromString(h)));
         return true;
      } catch (Exception e) {
         log.error("Round 3: key confirmation failed: " + e.getMessage());
         return false;
      }
   }

   public BigInteger getKey()
   {
      return key;
   }

   private BigInteger randomBelow(BigInteger bound)
   {
      BigInteger r;
      do {
         // Rejection sampling keeps every value below bound equally likely; for example, bound 10
         // draws 4 bits (0..15) and redraws 10..15. bound must be at least 1.
         r = new BigInteger(bound.bitLength(), random);
      } while (r.compareTo(bound) >= 0);
      return r;
   }

   // Schnorr proof of knowledge of x with gx = generator^x: gv = generator^v, r = v - x*h mod q.
   private BigInteger[] prove(BigInteger generator, BigInteger x, BigInteger gx) throws Exception
   {
      BigInteger v = randomBelow(q);
      BigInteger gv = generator.modPow(v, p);
      BigInteger h = challenge(generator, gv, gx, idA);
      // The mod keeps r in 0..q-1 even when v - x*h is negative.
      return new BigInteger[] { gv, v.subtract(x.multiply(h)).mod(q) };
   }

   private boolean verify(BigInteger generator, BigInteger gx, BigInteger[] zkp)
   {
      try {
         // gx must lie in 1..p-1 and satisfy gx^q = 1, which puts it in the order-q subgroup;
         // otherwise the proof is refused without hashing.
         if (gx == null || zkp == null || zkp.length != 2 || gx.signum() <= 0 || gx.compareTo(p) >= 0
               || !BigInteger.ONE.equals(gx.modPow(q, p))) {
            return false;
         }
         // The challenge is recomputed with idB as signer, matching the idA that the peer used in
         // prove.
         BigInteger h = challenge(generator, zkp[0], gx, idB);
         // Holds when gv = generator^r * gx^h mod p, which equals generator^(v - x*h + x*h).
         return zkp[0].equals(generator.modPow(zkp[1], p).multiply(gx.modPow(h, p)).mod(p));
      } catch (Exception e) {
         return false;
      }
   }

   private BigInteger challenge(BigInteger generator, BigInteger gv, BigInteger gx, String signer)
         throws Exception
   {
      MessageDigest hasher = JCA.newMessageDigest("SHA-256");
      // Each number's two's-complement bytes are hashed without length prefixes, so both sides
      // must hash the same values in the same order to agree on h.
      hasher.update(generator.toByteArray());
      hasher.update(gv.toByteArray());
      hasher.update(gx.toByteArray());
      hasher.update(signer.getBytes("UTF-8"));
      // The digest is used as an unsigned 256-bit exponent, without reduction mod q.
      return new BigInteger(1, hasher.digest());
   }
}
