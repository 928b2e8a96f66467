/*
 * Holds static helpers for the key exchange: fixed domain parameter sets, the round 3 confirmation
 * hash, and derivations that turn a shared value kA into AES keys, an IV and IPsec secret strings.
 * getDomain picks p, q and g by strength. buildRound3Hash and verifyRound3Hash compute SHA-256
 * over gr*r, an identity, and either kA or its hash, and the client flag decides which form of kA
 * is used. Every derived output hashes idB in with kA, and the labels keep the config-blob
 * material apart from the two IPsec secrets.
 */
package com.vmware.vdi.crypto;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.commonutils.JCA;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calvero.workspace.windowsagent.orchestrator.FrameworkQueueRef;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.apache.log4j.Logger;

public class JPakeSupport {
    /**
     * Labels are hashed as UTF-8 bytes, so changing any character changes every key derived from
     * that label.
     */
    private static final String CONFIG_BLOB_LABEL      = "00 Security Server to Connection Server Configuration Blob";
    private static final String TRANSPORT_LABEL        = "01 Security Server to Connection Server Transport";
    private static final String FORWARD_PRIMARY_LABEL  = "02 Security Server to Connection Server Forward Primary";
    private static final String FORWARD_SECONDARY_LABEL= "03 Security Server to Connection Server Forward Secondary";

    protected static final Logger log = Logger.getLogger(JPakeSupport.class);
    /**
     * Created once at class load and shared by every SendJPakeMsg call.
     */
    private static final FrameworkQueueRef queue =  new FrameworkQueueRef("jpake", 60000L);

    public static BigInteger[] getDefaultDomain() {
        // getWeakProvingDomain below is the same lookup with 80.
        return getDomain(128);
    }

    public static BigInteger[] getWeakProvingDomain() {
        return getDomain(80);
    }

    /**
     * Returns {p, q, g(generator)} for the given security strength in bits
     * (80, 112 or 128), or null for any other value.
     *
     * SECURITY NOTE:
     * The authenticating parties should agree on the domain parameters to use
     * before beginning the authentication protocol.
     */
    public static BigInteger[] getDomain(final int keysize) {
        // A new array is built on each call, so a caller that modifies the result does not affect
        // other callers.
        BigInteger[] domainParams;
        switch(keysize) {
        case 80:
            domainParams = new BigInteger[3];
            // 1024-bit prime p.
            domainParams[0] = new BigInteger(
                "FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400" +
                "C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30" +
                "F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8" +
                "047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB" +
                "83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22" +
                "203199DD14801C7", 16);
            // 160-bit prime q.
            domainParams[1] = new BigInteger(
                "9760508f15230bccb292b982a2eb840bf0581cf5", 16);
            // Third entry of the 80-bit set, keeping the {p, q, g} order that callers read as
            // domain[0], domain[1], domain[2].
            domainParams[2] = new BigInteger(
                "F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F" +
                "9574C0B3D0782675159578EBAD4594FE67107108180B4491" +
                "67123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E" +
                "0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BC" +
                "CA4F1BEA8519089A883DFE15AE59F06928B665E807B55256" +
                "4014C3BFECF492A", 16);
            break;
        case 112:
            // 2048-bit prime p, prime q, generator g.
            domainParams = new BigInteger[3];
            domainParams[0] = new BigInteger(
                    "C196BA05AC29E1F9C3C72D56DFFC6154A033F1477AC88EC3" +
                    "7F09BE6C5BB95F51C296DD20D1A28A067CCC4D4316A4BD1D" +
                    "CA55ED1066D438C35AEBAABF57E7DAE428782A95ECA1C143" +
                    "DB701FD48533A3C18F0FE23557EA7AE619ECACC7E0B51652" +
                    "A8776D02A425567DED36EABD90CA33A1E8D988F0BBB92D02" +
                    "D1D20290113BB562CE1FC856EEB7CDD92D33EEA6F410859B" +
                    "179E7E789A8F75F645FAE2E136D252BFFAFF89528945C1AB" +
                    "E705A38DBC2D364AADE99BE0D0AAD82E5320121496DC65B3" +
                    "930E38047294FF877831A16D5228418DE8AB275D7D75651C" +
                    "EFED65F78AFC3EA7FE4D79B35F62A0402A1117599ADAC7B2" +
                    "69A59F353CF450E6982D3B1702D9CA83", 16);
            domainParams[1] = new BigInteger(
                    "90EAF4D1AF0708B1B612FF35E0A2997EB9E9D263C9CE6595" +
                    "28945C0D", 16);
            domainParams[2] = new BigInteger(
                    "A59A749A11242C58C894E9E5A91804E8FA0AC64B56288F8D" +
                    "47D51B1EDC4D65444FECA0111D78F35FC9FDD4CB1F1B79A3" +
                    "BA9CBEE83A3F811012503C8117F98E5048B089E387AF6949" +
                    "BF8784EBD9EF45876F2E6A5A495BE64B6E770409494B7FEE" +
                    "1DBB1E4B2BC2A53D4F893D418B7159592E4FFFDF6969E91D" +
                    "770DAEBD0B5CB14C00AD68EC7DC1E5745EA55C706C4A1C5C" +
                    "88964E34D09DEB753AD418C1AD0F4FDFD049A955E5D78491" +
                    "C0B7A2F1575A008CCD727AB376DB6E695515B05BD412F5B8" +
                    "C2F4C77EE10DA48ABD53F5DD498927EE7B692BBBCDA2FB23" +
                    "A516C5B4533D73980B2A3B60E384ED200AE21B40D2736" +
                    "51AD6060C13D97FD69AA13C5611A51B9085", 16);
            break;
        case 128:
            // 3072-bit prime p, prime q, generator g;
            domainParams = new BigInteger[3];
            domainParams[0] = new BigInteger(
                    "90066455B5CFC38F9CAA4A48B4281F292C260FEEF01FD610" +
                    "37E56258A7795A1C7AD46076982CE6BB956936C6AB4DCFE0" +
                    "5E6784586940CA544B9B2140E1EB523F009D20A7E7880E4E" +
                    "5BFA690F1B9004A27811CD9904AF70420EEFD6EA11EF7DA1" +
                    "29F58835FF56B89FAA637BC9AC2EFAAB903402229F491D8D" +
                    "3485261CD068699B6BA58A1DDBBEF6DB51E8FE34E8A78E54" +
                    "2D7BA351C21EA8D8F1D29F5D5D15939487E27F4416B0CA63" +
                    "2C59EFD1B1EB66511A5A0FBF615B766C5862D0BD8A3FE7A0" +
                    "E0DA0FB2FE1FCB19E8F9996A8EA0FCCDE538175238FC8B0E" +
                    "E6F29AF7F642773EBE8CD5402415A01451A840476B2FCEB0" +
                    "E388D30D4B376C37FE401C2A2C2F941DAD179C540C1C8CE0" +
                    "30D460C4D983BE9AB0B20F69144C1AE13F9383EA1C08504F" +
                    "B0BF321503EFE43488310DD8DC77EC5B8349B8BFE97C2C56" +
                    "0EA878DE87C11E3D597F1FEA742D73EEC7F37BE43949EF1A" +
                    "0D15C3F3E3FC0A8335617055AC91328EC22B50FC15B941D3" +
                    "D1624CD88BC25F3E941FDDC6200689581BFEC416B4B2CB73", 16);
            domainParams[1] = new BigInteger(
                    "CFA0478A54717B08CE64805B76E5B14249A77A4838469DF7" +
                    "F7DC987EFCCFB11D", 16);
            domainParams[2] = new BigInteger(
                    "5E5CBA992E0A680D885EB903AEA78E4A45A469103D448EDE" +
                    "3B7ACCC54D521E37F84A4BDD5B06B0970CC2D2BBB715F7B8" +
                    "2846F9A0C393914C792E6A923E2117AB805276A975AADB52" +
                    "61D91673EA9AAFFEECBFA6183DFCB5D3B7332AA19275AFA1F" +
                    "8EC0B60FB6F66CC23AE4870791D5982AAD1AA9485FD8F4A6" +
                    "0126FEB2CF05DB8A7F0F09B3397F3937F2E90B9E5B9C9B6E" +
                    "FEF642BC48351C46FB171B9BFA9EF17A961CE96C7E7A7CC3" +
                    "D3D03DFAD1078BA21DA425198F07D2481622BCE45969D9C4" +
                    "D6063D72AB7A0F08B2F49A7CC6AF335E08C4720E31476B67" +
                    "299E231F8BD90B39AC3AE3BE0C6B6CACEF8289A2E2873D58" +
                    "E51E029CAFBD55E6841489AB66B5B4B9BA6E2F784660896A" +
                    "FF387D92844CCB8B69475496DE19DA2E58259B090489AC8E" +
                    "62363CDF82CFD8EF2A427ABCD65750B506F56DDE3B988567" +
                    "A88126B914D7828E2B63A6D7ED0747EC59E0E0A23CE7D8A7" +
                    "4C1D2C2A7AFB6A29799620F00E11C33787F7DED3B30E1A22" +
                    "D09F1FBDA1ABBBFBF25CAE05A13F812E34563F99410E73B", 16);
            break;
        default:
            // Callers must check for this null; JPakeResponderNative rejects any result that is
            // not three values.
            return null;
        }

        return domainParams;
    }

    public static int SendJPakeMsg(final String msg, final PropertyBag params, final PropertyBag result) {
        // Returns whatever the queue's SendMsg returns, with params and result passed straight
        // through.
        return queue.SendMsg(msg, params, result);
    }

    public static String buildRound3Hash(boolean client, String idA, String idB,
            BigInteger kA, BigInteger gr, BigInteger r) throws Exception {
        byte[] digest;
        // The client branch computes SHA-256(gr*r bytes, idA in UTF-8, SHA-256(kA bytes)). The
        // other branch uses idB and kA's raw bytes as the last input. Values are encoded with
        // BigInteger.toByteArray, which adds a leading zero byte when the top bit is set, so both
        // sides must encode them the same way.
        MessageDigest hasher = JCA.newMessageDigest("SHA-256");
        if (client) {
            // H(gr * r, idA, H(kA))
            digest = hasher.digest(kA.toByteArray());
            hasher.reset();
            // Starts the outer hash; the inner H(kA) is held in digest and supplied last by
            // digest(digest).
            hasher.update(gr.multiply(r).toByteArray());
            hasher.update(idA.getBytes("UTF-8"));
            digest = hasher.digest(digest);
        } else {
            // H(gr * r, idB, kA)
            digest = kA.toByteArray();
            hasher.update(gr.multiply(r).toByteArray());
            hasher.update(idB.getBytes("UTF-8"));
            digest = hasher.digest(digest);
        }

        // The result is the Base64 text of the 32-byte digest.
        return Base64.encodeToString(digest);
    }

    public static void verifyRound3Hash(boolean client, String idA, String idB,
            BigInteger kA, BigInteger gr, BigInteger r, BigInteger hB) throws Exception {
        byte[] digest;
        MessageDigest hasher = JCA.newMessageDigest("SHA-256");
        // With client true it expects SHA-256(gr*r, idA, kA bytes); with false it expects
        // SHA-256(gr*r, idB, H(kA)). This is the reverse pairing of the kA forms used in
        // buildRound3Hash. It returns normally on a match.
        if (client) {
            // H(gr * r, idA, kA)
            digest = kA.toByteArray();
            hasher.update(gr.multiply(r).toByteArray());
            hasher.update(idA.getBytes("UTF-8"));
            digest = hasher.digest(digest);
        } else {
            // H(gr * r, idB, H(kA))
            digest = hasher.digest(kA.toByteArray());
            hasher.reset();
            hasher.update(gr.multiply(r).toByteArray());
            hasher.update(idB.getBytes("UTF-8"));
            digest = hasher.digest(digest);
        }

        // hB is compared as a number against the digest read as unsigned, so a negative hB never
        // matches.
        if (!(new BigInteger(1, digest).equals(hB))) {
            throw new Exception("No match");
        }
    }

    private static byte[] deriveKeyMaterial(String idB, final BigInteger kA)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-512 over idB, the config-blob label and kA gives 64 bytes. getMessageKeys takes
        // bytes 0 to 15 and 16 to 31, and getIvParameterSpec takes bytes 32 to 47, so none of
        // these slices overlap.
        MessageDigest hasher = JCA.newMessageDigest("SHA-512");
        hasher.update(idB.getBytes("UTF-8"));
        hasher.update(CONFIG_BLOB_LABEL.getBytes("UTF-8"));
        return hasher.digest(kA.toByteArray());
    }

    /**
     * Derive a config blob encryption init vector.
     */
    public static IvParameterSpec getIvParameterSpec(final String idB,
                                                     final BigInteger kA)
                                                         throws Exception {
        byte[] keyMaterial = deriveKeyMaterial(idB, kA);
        // Offset 32, length 16: the bytes directly after the two AES keys.
        return new IvParameterSpec(keyMaterial, 32, 16);
    }

    /**
     * Derive the config blob encryption keys.
     * @param idB identity the derived keys are bound to.
     */
    public static SecretKey[] getMessageKeys(String idB, final BigInteger kA)
            throws Exception {
        SecretKey[] messageKeys = new SecretKey[2];
        byte[] keyMaterial = deriveKeyMaterial(idB, kA);
        // Two 128-bit AES keys from consecutive 16-byte slices. Each call rehashes, so the same
        // idB and kA always yield the same keys.
        messageKeys[0] = new SecretKeySpec(keyMaterial, 0, 16, "AES");
        messageKeys[1] = new SecretKeySpec(keyMaterial, 16, 16, "AES");
        return messageKeys;
    }

    /**
     * Derive IPsec keys.
     *
     * Format:
     * 0: Tunneled secret.
     * 1: Forwarded secret.
     */
    public static String[] getIpsecKeys(String idB, final BigInteger kA)
            throws Exception {
        String[] ipsecKeys = new String[2];

        MessageDigest hasher = JCA.newMessageDigest("SHA-256");
        hasher.update(idB.getBytes("UTF-8"));
        // digest = SHA-256(idB, kA bytes) is the base for both secrets, and key is that digest
        // read as unsigned.
        byte[] digest = hasher.digest(kA.toByteArray());
        BigInteger key = new BigInteger(1, digest);

        hasher.reset();
        hasher.update(TRANSPORT_LABEL.getBytes("UTF-8"));
        // The tunneled secret is key times SHA-256(TRANSPORT_LABEL, digest), written in base 36.
        // Two factors below 2^256 give a product below 2^512, so the string is at most 100
        // characters long.
        ipsecKeys[0] = key.multiply(new BigInteger(1, hasher.digest(digest))).toString(36); // 0-9a-z

        hasher.reset();
        hasher.update(FORWARD_PRIMARY_LABEL.getBytes("UTF-8"));
        // The forwarded secret does not use key. It is the product of two hashes of digest, one
        // under the primary and one under the secondary forwarding label, again in base 36.
        BigInteger forwardKey = new BigInteger(1, hasher.digest(digest));

        hasher.reset();
        hasher.update(FORWARD_SECONDARY_LABEL.getBytes("UTF-8"));
        ipsecKeys[1] = forwardKey.multiply(new BigInteger(1, hasher.digest(digest))).toString(36); // 0-9a-z

        return ipsecKeys;
    }
}
