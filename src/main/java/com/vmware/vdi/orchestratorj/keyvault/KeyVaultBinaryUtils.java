/*
 * Converts between key vault byte buffers and Java certificates, keys and numbers. Every reader
 * goes through getBytes, which copies a buffer's contents from position zero without moving the
 * caller's buffer. Writers return direct buffers that are ready to read. renderAsCertificateBlob
 * writes the same concatenated DER form that the chain reader parses.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

/**
 * The binary formats exchanged with the key vault: certificates and chains as concatenated DER
 * (end-entity first), private keys as PKCS#8, serial numbers as little-endian bytes.
 */
public class KeyVaultBinaryUtils {

    public static ByteBuffer getDirectByteBuffer(final byte[] data) {
        if (data == null) {
            return null;
        }
        // flip sets position 0 and limit data.length; without it a reader would see no bytes
        // remaining.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        buffer.flip();
        return buffer;
    }

    private static byte[] getBytes(final ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        // The duplicate has its own position, and rewind starts it at 0, so bytes before the
        // caller's position are included and the caller's buffer does not move; the limit still
        // bounds the copy.
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        byte[] data = new byte[view.remaining()];
        view.get(data);
        return data;
    }

    public static byte[] getBytesFromBinaryResp(final binaryResp response) {
        return getBytes(response.bin);
    }

    public static X509Certificate bytesToCertificate(final ByteBuffer buffer) throws KeyVaultException {
        X509Certificate[] chain = bytesToCertificateChain(buffer);
        if (chain == null) {
            throw new KeyVaultException("No certificate");
        }
        return chain[0];
    }

    public static X509Certificate[] bytesToCertificateChain(final ByteBuffer buffer) throws KeyVaultException {
        byte[] data = getBytes(buffer);
        // A null or empty buffer counts as no chain and gives null; bytesToCertificate turns that
        // null into an exception.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            List<X509Certificate> chain = new ArrayList<X509Certificate>();
            // generateCertificates reads the certificates in stream order, so index 0 is the first
            // one in the data.
            for (Object cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data))) {
                chain.add((X509Certificate) cert);
            }
            return chain.toArray(new X509Certificate[chain.size()]);
        } catch (Exception e) {
            throw new KeyVaultException("Invalid certificate data: " + e.getMessage());
        }
    }

    public static X509Certificate[] removeRootFromChain(final X509Certificate[] chain) {
        // A null chain or a chain of one certificate comes back unchanged, so a lone self-signed
        // certificate is kept.
        if (chain == null || chain.length < 2) {
            return chain;
        }
        X509Certificate last = chain[chain.length - 1];
        // Only a last certificate whose subject equals its issuer is dropped, and its signature is
        // not checked; otherwise the same array object is returned.
        if (!last.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
            return chain;
        }
        X509Certificate[] result = new X509Certificate[chain.length - 1];
        System.arraycopy(chain, 0, result, 0, result.length);
        return result;
    }

    public static ByteBuffer renderAsCertificateBlob(final X509Certificate... chain) throws KeyVaultException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (X509Certificate cert : chain) {
                out.write(cert.getEncoded());
            }
        } catch (Exception e) {
            throw new KeyVaultException("Unable to encode certificate: " + e.getMessage());
        }
        // With no arguments the result is an empty direct buffer.
        return getDirectByteBuffer(out.toByteArray());
    }

    public static PrivateKey bytesToPrivateKey(final ByteBuffer buffer) throws KeyVaultException, NoSuchAlgorithmException {
        byte[] data = getBytes(buffer);
        if (data == null) {
            throw new KeyVaultException("No private key");
        }
        try {
            // Only RSA keys in PKCS#8 form parse; other key data fails as an invalid key spec.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new KeyVaultException("Invalid private key: " + e.getMessage());
        }
    }

    public static ByteBuffer renderAsSerialNumber(final BigInteger serialNumber) {
        // toByteArray is big-endian two's complement, and reversing it gives little-endian; for
        // example, 500 (01 F4) becomes F4 01, and a sign byte of 00 may end up last.
        byte[] bytes = serialNumber.toByteArray();
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return getDirectByteBuffer(reversed);
    }

    /**
     * Reads length bytes from the buffer's current position, last to first, so little-endian input
     * becomes big-endian; the caller's buffer does not move. The result is signed: F4 01 gives
     * 500, but 00 80 gives -32768.
     */
    public static BigInteger createBigInteger(final ByteBuffer buffer, final int length) {
        byte[] bytes = new byte[length];
        ByteBuffer view = buffer.duplicate();
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = view.get();
        }
        return new BigInteger(bytes);
    }
}
