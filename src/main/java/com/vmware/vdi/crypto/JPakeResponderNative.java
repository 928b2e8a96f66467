/*
 * Acts as the responding side of a three-round key exchange. It drives a JPakeProtocolNative
 * instance and renders each round's reply as an indented pake-exchange XML fragment, not a
 * complete document. The constructor fixes the domain and both identities. After that,
 * respondAuth1, respondAuth2 and respondAuth3 must be called in that order, and the state field
 * enforces this order. Once round 3 succeeds, getKeyMaterial releases the key and the derivation
 * methods pass it to JPakeSupport, bound to the client identity.
 */
package com.vmware.vdi.crypto;

import java.math.BigInteger;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class JPakeResponderNative implements JPakeResponderProvider {
    private static final Logger log = Logger.getLogger(JPakeResponderNative.class);
    /**
     * Used as idA for every exchange this responder runs, so the responder's own name is never
     * taken from the caller.
     */
    private static final String BROKER = "broker";

    private final JPakeProtocolNative protocol = new JPakeProtocolNative();
    private final String identity;
    /**
     * Counts completed rounds: 0 before any, then 1 to 3 after each successful respondAuthN. A
     * failing round leaves it unchanged, so that same round can be attempted again.
     */
    private int state = 0;

    public JPakeResponderNative(String clientId, byte[] secret) throws Exception {
        BigInteger[] domain = JPakeSupport.getDefaultDomain();
        // The default domain is the 128 case of JPakeSupport.getDomain. Anything other than
        // exactly three values, read as p, q, g, is rejected before the protocol is configured.
        if (domain == null || domain.length != 3)
            throw new Exception("Bad domain");

        identity = clientId;
        // Sets initiatorMode to false with the broker name as idA and the caller's client id as
        // idB; the same client id is kept in identity for key derivation.
        protocol.setDomain(false/*initiatorMode*/,
                           BROKER/*idA*/, clientId/*idB*/, secret/*s*/,
                           domain[0]/*p*/, domain[1]/*q*/, domain[2]/*g*/);
    }

    @Override
    public String respondAuth1(BigInteger gx1, BigInteger gv1, BigInteger r1,
                               BigInteger gx2, BigInteger gv2, BigInteger r2) {
        // The message string is built before log.debug runs, so a null argument throws
        // NullPointerException here, even ahead of the state check.
        log.debug("Responding:\n\tgx1=" + gx1.toString(16) +
                             "\n\tgv1=" + gv1.toString(16) +
                              "\n\tr1=" + r1.toString(16) +
                             "\n\tgx2=" + gx2.toString(16) +
                             "\n\tgv2=" + gv2.toString(16) +
                              "\n\tr2=" + r2.toString(16));
        if (state != 0) {
            log.error("Bad state: " + state);
            return null;
        }

        // Each incoming term is passed as its gx value plus a {gv, r} pair, the shape
        // processParamsStep1 takes.
        BigInteger[] round1Param1 = new BigInteger[] { gv1, r1 };
        BigInteger[] round1Param2 = new BigInteger[] { gv2, r2 };

        if (!protocol.processParamsStep1(gx1, round1Param1, gx2, round1Param2)) {
            log.error("Verification failed: " + state);
            return null;
        }

        // The round 1 reply must be six values, read as two (gx, gv, r) triples: indices 0 to 2
        // form the first term element and 3 to 5 the second.
        BigInteger[] responseParams = protocol.buildParams(1);
        if (responseParams == null || responseParams.length != 6) {
            log.error("Failed to build step 1 params");
            return null;
        }

        // State advances only after both verification and reply construction succeed; any earlier
        // null return leaves it at 0.
        state = 1;
        StringBuilder resp = new StringBuilder();
        resp.append("            <pake-exchange round=\"1\">\n");
        resp.append("                <term ")
            .append("gx=\"").append(responseParams[0].toString(16)).append("\" ")
            .append("gv=\"").append(responseParams[1].toString(16)).append("\" ")
            .append("r=\"").append(responseParams[2].toString(16)).append("\" ")
            .append("/>\n");
        resp.append("                <term ")
            .append("gx=\"").append(responseParams[3].toString(16)).append("\" ")
            .append("gv=\"").append(responseParams[4].toString(16)).append("\" ")
            .append("r=\"").append(responseParams[5].toString(16)).append("\" ")
            .append("/>\n");
        resp.append("            </pake-exchange>\n");
        return resp.toString();
    }

    @Override
    public String respondAuth2(BigInteger B, BigInteger gB,
                               BigInteger gv, BigInteger r) {
        if (state != 1) {
            log.error("Bad state: " + state);
            return null;
        }

        BigInteger[] round2Param = new BigInteger[] { gv, r };

        // Fails unless round 1 completed, since the state check above requires 1.
        if (!protocol.processParamsStep2(B, gB, round2Param)) {
            log.error("Verification failed: " + state);
            return null;
        }

        // The round 2 reply is four values in the order B, gB, gv, r, emitted as a single term
        // element.
        BigInteger[] responseParams = protocol.buildParams(2);
        if (responseParams == null || responseParams.length != 4) {
            log.error("Failed to build step 2 params");
            return null;
        }

        state = 2;
        StringBuilder resp = new StringBuilder();
        resp.append("            <pake-exchange round=\"2\">\n");
        resp.append("                <term ")
            .append("B=\"").append(responseParams[0].toString(16)).append("\" ")
            .append("gB=\"").append(responseParams[1].toString(16)).append("\" ")
            .append("gv=\"").append(responseParams[2].toString(16)).append("\" ")
            .append("r=\"").append(responseParams[3].toString(16)).append("\" ")
            .append("/>\n");
        resp.append("            </pake-exchange>\n");
        return resp.toString();
    }

    @Override
    public String respondAuth3(String h) {
        if (state != 2) {
            log.error("Bad state: " + state);
            return null;
        }

        if (!protocol.processParamsStep3(h)) {
            log.error("Verification failed: " + state);
            return null;
        }

        // Unlike the earlier rounds, the round 3 reply is a string and goes into the h attribute
        // as is, with no hex conversion.
        String responseParam = protocol.buildParamsStep3();
        if (responseParam == null) {
            log.error("Failed to build step 3 params");
            return null;
        }

        state = 3;
        StringBuilder resp = new StringBuilder();
        resp.append("            <pake-exchange round=\"3\">\n");
        resp.append("                <term ")
            .append("h=\"").append(responseParam).append("\" ")
            .append("/>\n");
        resp.append("            </pake-exchange>\n");
        return resp.toString();
    }

    @Override
    public BigInteger getKeyMaterial () {
        // The key is only released after all three rounds succeed; before that the result is null.
        if (state != 3) {
            log.error("Bad state: " + state);
            return null;
        }
        return protocol.getKey();
    }

    @Override
    public SecretKey[] getMessageKeys() throws Exception {
        // identity, the client id, becomes the idB the keys are bound to. Before round 3
        // completes, the null key reaches JPakeSupport, where kA.toByteArray() throws
        // NullPointerException.
        return JPakeSupport.getMessageKeys(identity, getKeyMaterial());
    }

    /**
     * Derive IPsec keys.
     *
     * Format:
     * 0: Tunneled secret.
     * 1: Forwarded secret.
     */
    @Override
    public String[] getIpsecKeys() throws Exception {
        // Uses the same identity binding and the same null behaviour as getMessageKeys.
        return JPakeSupport.getIpsecKeys(identity, getKeyMaterial());
    }
}
