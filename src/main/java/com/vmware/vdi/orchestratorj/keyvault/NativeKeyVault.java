/*
 * Implements the KeyVault interface by turning each operation into a named message to the local
 * key-vault endpoint through MessageHandler.SendMsg. Most methods fill a request PropertyBag from
 * their arguments, send it with an operation name, and read the answer from a result PropertyBag.
 * Calls that move raw bytes also pass a direct ByteBuffer in, or a binaryResp out, and any
 * binaryResp is freed in a finally block. A nonzero status means failure: most methods throw a
 * KeyVaultException with the formatted error, while some log it or quietly return 0, false or an
 * empty array. Short overloads pass null for optional arguments and delegate to the fullest
 * overload; the only shared state is the static logger and the mode map.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

import org.apache.log4j.Logger;

/**
 * NativeKeyVault implementation of the key vault
 */
public class NativeKeyVault implements KeyVault {
    /**
     * The log4j logger to write to
     */
    private static final Logger log = Logger.getLogger(NativeKeyVault.class);

    /**
     * {@link MessageHandler} request parameter names
     */
    private static final String ACTION_PERFORMED = "actionPerformed";

    private static final String ALGORITHM = "algorithm";

    private static final String BINARY_IS_CERT = "binaryIsCert";

    private static final String END_ERROR_CODE = "endErrorCode";

    private static final String END_INFO_CODE = "endInfoCode";

    private static final String END_ENTITY_REASONS = "endEntityReasons";

    private static final String SELF_SIGNED = "selfSigned";

    private static final String CHAIN_REASONS = "chainReasons";

    private static final String CHAIN_ERROR_CODE = "chainErrorCode";

    private static final String CHAIN_INFO_CODE = "chainInfoCode";

    private static final String POLICY_ERROR_CODE = "policyErrorCode";

    private static final String CONTEXT = "context";

    private static final String COUNT = "count";

    private static final String COUNT_ONLY = "countOnly";

    private static final String DELETED = "Deleted";

    private static final String DERIVE_FROM_KEY = "deriveFromKey";

    private static final String ENCIPHER_NAME = "encipherName";

    private static final String FRIENDLY_NAME = "friendlyName";

    private static final String GEN = "gen";

    private static final String HASH_ALGORITHM = "hashAlgorithm";

    private static final String HOST_NAME = "hostName";

    private static final String ISSUER_NAME = "issuerName";

    private static final String ITERATIONS = "iterations";

    private static final String KEY_LENGTH = "keyLength";

    private static final String LENGTH = "length";

    private static final String LIFE_TIME = "lifeTime";

    private static final String NAME = "name";

    private static final String NAMES = "names";

    private static final String NEW_FRIENDLY_NAME = "newFriendlyName";

    private static final String OVERWRITE_EXISTING = "overwriteExisting";

    private static final String OVER_WRITTEN = "OverWritten";

    private static final String PERSIST = "persist";

    /**
     * Target passed as the first argument of every SendMsg call in this class; the operation
     * itself is selected by the second argument.
     */
    private static final String LOCAL_KEY_VAULT = "[local]KeyVault";

    private static final String REKEY = "rekey";

    private static final String REMOVE_CERT = "removeCert";

    private static final String RESULT = "result";

    private static final String SALT = "salt";

    private static final String SALT_LENGTH = "saltLength";

    private static final String SELECTION_MODE = "selectionMode";

    private static final String STORE_NAME = "storeName";

    private static final String TRANSFORM = "transform";

    /**
     * Native error codes returned by the key vault
     */
    private static final int ERROR_KEY_NOT_EXPORTABLE = 0x8009000B;

    /**
     * Hex literals above 0x7FFFFFFF are negative Java ints, and they still match because the
     * vault's ErrorCode is read back with getInt and compared as an int in
     * addSelfSignedCertificate and getPrivateKey.
     */
    private static final int ERROR_UNAVAILABLE = 0x80090020;

    /**
     * Map of API-level enums to possible backend versions
     */
    protected static final Map<ChainSelectionMode, Integer> modeToInt = new HashMap<ChainSelectionMode, Integer>();

    static {
        // Each ChainSelectionMode is translated here into the integer sent as selectionMode. A
        // mode without an entry would make get return null, and unboxing that null in
        // getCertificateChain would throw NullPointerException.
        modeToInt.put(ChainSelectionMode.FirstValid, 0);
        modeToInt.put(ChainSelectionMode.LatestExpiry, 1);
        modeToInt.put(ChainSelectionMode.EarliestStart, 2);
    }

    /**
     * Log an error message with detail, if debugging
     * 
     * @param status
     *            - Error code
     * @param response
     *            - Full error result to put in the details
     * @param action
     *            - Textual description of the failed action
     */
    private static void logFailure(final int status, final PropertyBag response, final String action) {
        // The error level gets only the short action text; the full formatted status detail is
        // appended and logged only when debug logging is enabled.
        String message = "Failed to " + action;
        log.error(message);
        if (log.isDebugEnabled()) {
            message += ": " + response.formatError(status);
            log.debug(message);
        }
    }

    /**
     * Sends length and name to the addContext operation and returns the gen value from the result,
     * or 0 if the result carries none; a nonzero status throws instead.
     */
    @Override
    public int addContext(final int length, final String name) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.addInt(LENGTH, length);
        params.add(NAME, name);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "addContext", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("add operational context: " + result.formatError(status));
        }

        return result.getInt(GEN, 0);
    }

    /**
     * Delegates with a null encipherName, so the request carries neither ENCIPHER_NAME nor
     * PERSIST.
     */
    @Override
    public int addKey(final int length, final String name) throws KeyVaultException {
        return addKey(length, name, null);
    }

    @Override
    public int addKey(final int length, final String name, final String encipherName) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.addInt(LENGTH, length);
        params.add(NAME, name);
        // ENCIPHER_NAME and PERSIST are always sent together: naming an enciphering key also sets
        // persist to true, and a null name sends neither.
        if (encipherName != null) {
            params.add(ENCIPHER_NAME, encipherName);
            params.addBool(PERSIST, true);
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "addKey", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("add key: " + result.formatError(status));
        }

        // Returns the generation reported under gen, falling back to 0 when the vault omits it.
        return result.getInt(GEN, 0);
    }

    /**
     * Delegates with a null encipherName, so no enciphering key or persist flag is sent.
     */
    @Override
    public int addKeyPair(final int length, final String name) throws KeyVaultException {
        return addKeyPair(length, name, null);
    }

    @Override
    public int addKeyPair(final int length, final String name, final String encipherName) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.addInt(LENGTH, length);
        params.add(NAME, name);
        // Same request shape as addKey; only the operation name addKeyPair differs.
        if (encipherName != null) {
            params.add(ENCIPHER_NAME, encipherName);
            params.addBool(PERSIST, true);
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "addKeyPair", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("add keypair: " + result.formatError(status));
        }

        return result.getInt(GEN, 0);
    }

    /**
     * Unlike the other add methods this never throws: a failed call is logged through logFailure
     * and reported as 0, the same value returned when gen is absent from a successful result.
     */
    @Override
    public int addMaster(final String name) {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(NAME, name);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "addMaster", params, result);

        // Check for errors
        if (status != 0) {
            logFailure(status, result, "add master key");
            return 0;
        }

        return result.getInt(GEN, 0);
    }

    @Override
    public Certificate addSelfSignedCertificate(final String commonName,
            final SignatureAlgorithm algorithm,
            final int keyLength,
            final int lifeTime,
            final String friendlyName,
            final String storeName,
            final boolean overWrite) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();
        binaryResp binaryResult = new binaryResp();

        // The trace line is built only when trace is enabled, which avoids the string
        // concatenation on normal runs.
        if (log.isTraceEnabled()) {
            log.trace("Creating self-signed certificate: name=" + commonName + ", friendlyName=" +
                    friendlyName + ", algorithm=" + algorithm + ", storeName=" +
                    storeName + ", overwriteExisting=" + overWrite);
        }

        // Add parameters
        params.add(NAME, commonName);
        // The signature algorithm is sent as its oid field, whereas HashAlgorithm values elsewhere
        // in this class are sent by name().
        params.add(ALGORITHM, algorithm.oid);
        params.addInt(KEY_LENGTH, keyLength);
        params.addInt(LIFE_TIME, lifeTime);
        params.add(FRIENDLY_NAME, friendlyName);
        params.addBool(OVERWRITE_EXISTING, overWrite);
        // storeName is optional and is put into the request only when it is non-null.
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }

        // The binaryResp holds the returned certificate and must be freed whether the call
        // succeeds or throws, hence the finally.
        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "AddSelfSignedCertificate",
                                                params,
                                                result,
                                                (ByteBuffer) null,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                // The switch reads the vault's own ErrorCode from the result, not the status. Only
                // ERROR_UNAVAILABLE maps to KeyVaultUnavailableException; any other code,
                // including a missing one that defaults to 0, takes the default branch.
                int error = result.getInt("ErrorCode", 0);
                switch (error) {
                    case ERROR_UNAVAILABLE:
                        throw new KeyVaultUnavailableException("Add self-signed certificate: " +
                                result.formatError(status));
                    default:
                        throw new KeyVaultException("Add self-signed certificate: " +
                                result.formatError(status));
                }
            } else if (binaryResult.bin == null) {
                throw new KeyVaultException("Add self-signed certificate: " +
                        "Unexpectedly returned without a cert");
            }

            // The bytes are decoded into a Certificate before the finally block frees the binary
            // response.
            return KeyVaultBinaryUtils.bytesToCertificate(binaryResult.bin);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Sends an empty request and returns the count reported by the vault; on failure it logs and
     * returns 0 instead of throwing.
     */
    @Override
    public int clear() {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "clear", params, result);

        // Check for errors
        if (status != 0) {
            logFailure(status, result, "clear");
            return 0;
        }

        return result.getInt(COUNT, 0);
    }

    /**
     * Delegates with no transform, so no TRANSFORM bag goes into the request.
     */
    @Override
    public byte[] decipher(final KeyName name, final byte[] cipherText) throws KeyVaultException {
        return decipher(name, cipherText, null);
    }

    @Override
    public byte[] decipher(final KeyName name, final byte[] cipherText, KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(cipherText);
        binaryResp binaryResult = new binaryResp();
        // The KeyName writes itself into the request under NAME, whereas encipher takes a plain
        // String name.
        name.addToBag(params, NAME);
        if (transform != null) {
            // A transform travels as a nested PropertyBag under TRANSFORM, built from the
            // transform at call time.
            params.addBag(TRANSFORM, transform.toPropertyBag());
        }

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "decipher", params, result, buffer, binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("decipher: " + result.formatError(status));
            }

            // The deciphered bytes are copied out of the binary response before the finally frees
            // it.
            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Delegates with no transform.
     */
    @Override
    public byte[] decipherWithDerivedKey(final KeyName name,
            final HashAlgorithm algorithm,
            final int iterations,
            final byte[] salt,
            final byte[] cipherText) throws KeyVaultException {
        return decipherWithDerivedKey(name, algorithm, iterations, salt, cipherText, null);
    }

    @Override
    public byte[] decipherWithDerivedKey(final KeyName name,
            final HashAlgorithm algorithm,
            final int iterations,
            final byte[] salt,
            final byte[] cipherText,
            final KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(cipherText);
        binaryResp binaryResult = new binaryResp();
        name.addToBag(params, NAME);
        // The derivation inputs are the hash algorithm by enum name, the iteration count and the
        // salt bytes themselves. encipherWithDerivedKey sends only the salt length instead.
        params.add(HASH_ALGORITHM, algorithm.name());
        params.addInt(ITERATIONS, iterations);
        params.addBinary(SALT, salt);
        if (transform != null) {
            params.addBag(TRANSFORM, transform.toPropertyBag());
        }

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "decipherWithDerivedKey", params, result, buffer, binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("decipherWithDerivedKey: " + result.formatError(status));
            }

            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Creates a key stored under name from a master key and a context, and returns its generation;
     * a nonzero status throws.
     */
    @Override
    public int deriveKey(final String name, final KeyName masterKey, final KeyName context) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(NAME, name);
        // The master key goes under DERIVE_FROM_KEY and the context under CONTEXT, each added as a
        // KeyName bag.
        masterKey.addToBag(params, DERIVE_FROM_KEY);
        context.addToBag(params, CONTEXT);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "deriveKey", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("derive operational key: " + result.formatError(status));
        }

        return result.getInt(GEN, 0);
    }

    /**
     * Delegates with no transform.
     */
    @Override
    public byte[] encipher(final String name, final byte[] clearText) throws KeyVaultException {
        return encipher(name, clearText, null);
    }

    @Override
    public byte[] encipher(final String name, final byte[] clearText, final KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(clearText);
        binaryResp binaryResult = new binaryResp();
        // The clear text is the binary input and the cipher text comes back in the binaryResp; the
        // key is named by a plain string here.
        params.add(NAME, name);
        if (transform != null) {
            params.addBag(TRANSFORM, transform.toPropertyBag());
        }

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "encipher", params, result, buffer, binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("encipher: " + result.formatError(status));
            }

            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Delegates with no transform.
     */
    @Override
    public byte[] encipherWithDerivedKey(final KeyName name,
            final HashAlgorithm algorithm,
            final int iterations,
            final byte[] salt,
            final byte[] clearText) throws KeyVaultException {
        return encipherWithDerivedKey(name, algorithm, iterations, salt, clearText, null);
    }

    @Override
    public byte[] encipherWithDerivedKey(final KeyName name,
            final HashAlgorithm algorithm,
            final int iterations,
            final byte[] salt,
            final byte[] clearText,
            final KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(clearText);
        binaryResp binaryResult = new binaryResp();
        name.addToBag(params, NAME);
        // Only the salt's length is sent. The vault returns the salt under SALT, and its first
        // salt.length bytes overwrite the caller's array. For example, a 16-byte array passed in
        // holds the 16 bytes returned under SALT after a successful call.
        params.addInt(SALT_LENGTH, salt.length);
        params.add(HASH_ALGORITHM, algorithm.name());
        params.addInt(ITERATIONS, iterations);
        if (transform != null) {
            params.addBag(TRANSFORM, transform.toPropertyBag());
        }

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "encipherWithDerivedKey", params, result, buffer, binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("encipherWithDerivedKey: " + result.formatError(status));
            }

            // The copy runs only after a zero status, so the caller's salt array is left as it was
            // on failure. The returned salt needs at least salt.length bytes, or System.arraycopy
            // throws IndexOutOfBoundsException.
            System.arraycopy(result.getBinaryByteArray(SALT), 0, salt, 0, salt.length);

            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Existence is judged only by status, and the operation name is exist. Zero means true; any
     * nonzero status reads as false whatever its cause, and the result bag is never read.
     */
    @Override
    public boolean exists(final KeyName name) {
        PropertyBag params = new PropertyBag();
        PropertyBag ignoredResult = new PropertyBag();

        // Add parameters
        name.addToBag(params, NAME);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "exist", params, ignoredResult);

        return status == 0;
    }

    /**
     * The request combines the certificate selection (friendlyName and an optional storeName) with
     * a key name, hash algorithm and iteration count. The blob the vault returns is handed back as
     * a byte array.
     */
    @Override
    public byte[] exportCertificates(final String friendlyName,
            final String storeName,
            final KeyName key,
            final HashAlgorithm algorithm,
            final int iterations) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();
        binaryResp binaryResult = new binaryResp();

        // Add parameters
        params.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }

        // And the key name
        key.addToBag(params, NAME);
        params.add(HASH_ALGORITHM, algorithm.name());
        params.addInt(ITERATIONS, iterations);

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "exportCertificates",
                                                params,
                                                result,
                                                (ByteBuffer) null,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("export certificates: " + result.formatError(status));
            }

            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * The certificate bytes, sent as a direct buffer, are the only input. No binary response is
     * requested, and the imported count is read from COUNT, defaulting to 0.
     */
    @Override
    public int importCertificates(final byte[] certificateBytes) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                            "importCertificates",
                                            params,
                                            result,
                                            KeyVaultBinaryUtils.getDirectByteBuffer(certificateBytes),
                                            null);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("import certificates: " + result.formatError(status));
        }

        return result.getInt(COUNT, 0);
    }

    /**
     * Failures are only logged through logFailure; the caller receives no error signal.
     */
    @Override
    public void finish() {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "finish", params, result);

        // Check for errors
        if (status != 0) {
            logFailure(status, result, "finish");
        }
    }

    /**
     * Delegates through the two-argument overload, which in turn passes a null selection mode.
     */
    @Override
    public Certificate[] getCertificateChain(final String friendlyName)
            throws KeyVaultException {
        return getCertificateChain(friendlyName, null);
    }

    @Override
    public Certificate[] getCertificateChain(final String friendlyName,
            final String storeName,
            final ChainSelectionMode selectionMode) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();
        binaryResp binaryResult = new binaryResp();

        // Add parameters
        params.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }

        // selectionMode is optional. When it is given it is sent as its modeToInt value; for
        // example, LatestExpiry is sent as 1.
        if (null != selectionMode) {
            params.addInt(SELECTION_MODE, modeToInt.get(selectionMode));
        }

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "getCertificateChain",
                                                params,
                                                result,
                                                (ByteBuffer) null,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("get certificate chain: " + result.formatError(status));
            }

            // The blob is decoded into an X509 chain and passed through removeRootFromChain. If
            // that yields null, the method throws "empty" rather than returning null, unlike
            // getEndEntityCertificates, which returns an empty array.
            X509Certificate[] resp = KeyVaultBinaryUtils.bytesToCertificateChain(binaryResult.bin);
            resp = KeyVaultBinaryUtils.removeRootFromChain(resp);

            if (resp == null) {
                throw new KeyVaultException("get certificate chain: empty");
            }
            return resp;
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Passes a null selection mode, so SELECTION_MODE is left out of the request.
     */
    @Override
    public Certificate[] getCertificateChain(final String friendlyName, final String storeName) throws KeyVaultException {
        return getCertificateChain(friendlyName, storeName, null);
    }

    /**
     * Delegates with a null store, so no STORE_NAME is sent.
     */
    @Override
    public CertificateStoreCounts getCertificateCounts(final String friendlyName) throws KeyVaultException {
        return getCertificateCounts(friendlyName, null);
    }

    /**
     * Reuses the getCertificateChain operation with COUNT_ONLY set to the string "true" and no
     * binary response. It then reads the certsChecked, certsValid and certsTimeInvalid counters,
     * each defaulting to 0.
     */
    @Override
    public CertificateStoreCounts getCertificateCounts(final String friendlyName,
            final String storeName)
            throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }
        params.add(COUNT_ONLY, "true");

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "getCertificateChain", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("get certificate counts: " + result.formatError(status));
        }

        return new CertificateStoreCounts(
                result.getInt("certsChecked", 0),
                result.getInt("certsValid", 0),
                result.getInt("certsTimeInvalid", 0));
    }

    /**
     * Call the binary message handler to get a private key
     * 
     * @param request
     *            - Request to fill out with needed information
     * @param binary
     *            - Binary data to send
     * @return The provided private key, if found
     * @throws UnrecoverableKeyException
     *             - Key is not exportable
     * @throws KeyVaultException
     *             - Unable to get the private key
     * @throws NoSuchAlgorithmException
     */
    private PrivateKey getPrivateKey(final PropertyBag request, final ByteBuffer binary)
            throws UnrecoverableKeyException, KeyVaultException, NoSuchAlgorithmException {
        PropertyBag response = new PropertyBag();
        binaryResp binaryResult = new binaryResp();

        try {
            // Both getCertificateKey variants end here. The request bag already says how the
            // certificate is identified, and binary carries either the rendered serial number or
            // the whole certificate.
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "getCertificateKey",
                                                request,
                                                response,
                                                binary,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                // ERROR_KEY_NOT_EXPORTABLE becomes the standard UnrecoverableKeyException. Every
                // other ErrorCode, or a missing one (read as 0), becomes a KeyVaultException
                // carrying the formatted status.
                int code = response.getInt("ErrorCode", 0);
                switch (code) {
                    case ERROR_KEY_NOT_EXPORTABLE:
                        throw new UnrecoverableKeyException("Private key is not exportable");
                    default:
                        throw new KeyVaultException("Unable to get certificate private key: " +
                                response.formatError(status));
                }
            }

            // The private key is decoded from the binary response before the finally frees it.
            return KeyVaultBinaryUtils.bytesToPrivateKey(binaryResult.bin);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Identifies the certificate by an issuer DN in RFC 1779 form, a serial number sent as binary,
     * and a store. Each of the three is optional and is left out when null, so the vault sees only
     * what was supplied.
     */
    @Override
    @Deprecated
    public PrivateKey getCertificateKey(final X500Principal issuer,
            final BigInteger serialNumber,
            final String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PropertyBag req = new PropertyBag();

        if (null != issuer) {
            req.add(ISSUER_NAME, issuer.getName("RFC1779"));
        }
        ByteBuffer blob = null;
        if (null != serialNumber) {
            blob = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            req.add(STORE_NAME, storeName);
        }

        // At trace level the rendered serial is decoded back and compared with the input, and
        // (MISMATCH) is appended when the two differ.
        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder("Requesting certificate key");
            if (null != issuer) {
                sb.append(", issuer: ").append(req.get(ISSUER_NAME, ""));
            }
            if (null != blob) {
                BigInteger receivedSerial =
                        KeyVaultBinaryUtils.createBigInteger(blob, blob.remaining());
                // rewind sets the buffer position back to zero, so the full serial is sent to the
                // vault even if the decode above moved the position.
                blob.rewind();
                sb.append(", serial: ").append(receivedSerial);
                if (!receivedSerial.equals(serialNumber)) {
                    sb.append(" (MISMATCH)");
                }
            }
            if (null != storeName) {
                sb.append(", store: ").append(req.get(STORE_NAME, ""));
            }
            log.trace(sb.toString());
        }

        return getPrivateKey(req, blob);
    }

    /**
     * Delegates with a null store, so STORE_NAME is omitted.
     */
    @Override
    public PrivateKey getCertificateKey(final X509Certificate cert)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return getCertificateKey(cert, null);
    }

    /**
     * Here the whole certificate is rendered as the binary identifier. BINARY_IS_CERT marks it as
     * a certificate, unlike the serial-number form used by the issuer/serial overload.
     */
    @Override
    public PrivateKey getCertificateKey(final X509Certificate cert, final String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        final PropertyBag req = new PropertyBag();

        final ByteBuffer blob = KeyVaultBinaryUtils.renderAsCertificateBlob(cert);
        req.addBool(BINARY_IS_CERT, true);
        if (null != storeName) {
            req.add(STORE_NAME, storeName);
        }

        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder("Requesting certificate key");
            // Same round-trip check as the issuer/serial overload: the blob is decoded, compared
            // with cert, and rewound before it is sent.
            if (null != blob) {
                X509Certificate receivedCert = KeyVaultBinaryUtils.bytesToCertificate(blob);
                blob.rewind();
                sb.append(", certificate: ").append(receivedCert);
                if (!receivedCert.equals(cert)) {
                    sb.append(" (MISMATCH)");
                }
            }
            if (null != storeName) {
                sb.append(", store: ").append(req.get(STORE_NAME, ""));
            }
            log.trace(sb.toString());
        }

        return getPrivateKey(req, blob);
    }

    /**
     * Reads stored data under the given key name with decipher=true in every request, and returns
     * the bytes from the binary response.
     */
    @Override
    public byte[] getData(final KeyName name) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        name.addToBag(params, NAME);
        params.addBool("decipher", true);
        binaryResp binaryResult = new binaryResp();

        try {
            // Call the key vault
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "getData",
                                                params,
                                                result,
                                                (ByteBuffer) null,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("get application data: " + result.formatError(status));
            }

            return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
        } finally {
            binaryResult.free();
        }
    }

    /**
     * All getRandom overloads end in getRandomBytes. The length forms pass a null array, and the
     * array forms pass length 0.
     */
    @Override
    public byte[] getRandom(final int length) throws KeyVaultException {
        return getRandom(length, null);
    }

    @Override
    public byte[] getRandom(final int length, final String algorithm) throws KeyVaultException {
        return getRandomBytes(length, null, algorithm);
    }

    @Override
    public void getRandom(final byte[] buffer) throws KeyVaultException {
        getRandom(buffer, null);
    }

    @Override
    public void getRandom(final byte[] buffer, final String algorithm) throws KeyVaultException {
        // A zero length with a non-null array means the array's size decides how many bytes are
        // copied back.
        getRandomBytes(0, buffer, algorithm);
    }

    /**
     * Gets random bytes. Returns the requested number or fills the provided array
     * 
     * @param length
     *            - The number of bytes to get
     * @param randArray
     *            - The array to fill
     * @param algorithm
     *            - The algorithm to use to generate the random data
     * @return The specified number of bytes
     * @throws KeyVaultException
     */
    private byte[] getRandomBytes(final int length, final byte[] randArray, final String algorithm) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        if (randArray == null && length > 0) {
            params.addInt(LENGTH, length);
        }
        if (algorithm != null) {
            params.add(ALGORITHM, algorithm);
        }
        ByteBuffer outBuffer = null;
        // For the array form the array's current contents are sent as the binary input, and the
        // array is filled from the response afterwards.
        if (randArray != null) {
            outBuffer = KeyVaultBinaryUtils.getDirectByteBuffer(randArray);
        }
        binaryResp binaryResult = new binaryResp();

        try {
            // Call the native message
            int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                                "getRandom",
                                                params,
                                                result,
                                                outBuffer,
                                                binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("get random: " + result.formatError(status));
            }

            byte[] random = KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryResult);
            // A zero status that delivers no bytes is still reported as an error.
            if (random == null) {
                throw new KeyVaultException("get random: no response");
            }

            // Populate byte array
            if (randArray != null) {
                // The response must cover the whole array; surplus bytes are not copied but stay
                // in the returned array. For example, a 32-byte array with a 40-byte response
                // copies bytes 0 to 31 and returns all 40, while a 20-byte response throws "short
                // response".
                if (random.length < randArray.length) {
                    throw new KeyVaultException("get random: short response");
                }
                for (int i = 0; i < randArray.length; i++) {
                    randArray[i] = random[i];
                }
            }

            // The void array overloads discard this return value, so for them the filled array is
            // the only output.
            return random;
        } finally {
            binaryResult.free();
        }

    }

    /**
     * Delegates with no algorithm, so ALGORITHM is omitted.
     */
    @Override
    public void setRandomSeed(final byte[] seed) throws KeyVaultException {
        setRandomSeed(seed, null);
    }

    /**
     * The seed is sent as the binary input, and ALGORITHM is added only when it is non-null. No
     * binary comes back, and only the status is checked.
     */
    @Override
    public void setRandomSeed(final byte[] seed, final String algorithm) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Set the algorithm if provided
        if (algorithm != null) {
            params.add(ALGORITHM, algorithm);
        }

        // Call the native message and pass along the seed
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                            "setRandomSeed",
                                            params,
                                            result,
                                            KeyVaultBinaryUtils.getDirectByteBuffer(seed),
                                            null);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("set random seed: " + result.formatError(status));
        }
    }

    /**
     * Sends the rekey flag and reports success purely from the status; the result bag is not read.
     */
    @Override
    public boolean init(final boolean rekey) {
        PropertyBag params = new PropertyBag();
        PropertyBag ignoredResult = new PropertyBag();

        // Add parameters
        params.addBool(REKEY, rekey);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "init", params, ignoredResult);

        return status == 0;
    }

    /**
     * Returns gen for the prefix. A failed call and a missing gen both give 0, so a return of 0
     * does not tell the two apart.
     */
    @Override
    public int latest(final KeyName prefix) {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        prefix.addToBag(params, NAME);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "latest", params, result);

        if (status != 0) {
            return 0;
        }

        return result.getInt(GEN, 0);
    }

    /**
     * Returns the names the vault reports for the prefix; a failed call yields an empty array
     * rather than an exception.
     */
    @Override
    public String[] list(final KeyName prefix) {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Call the key vault
        prefix.addToBag(params, NAME);
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "list", params, result);

        if (status != 0) {
            return new String[0];
        }

        // Get the results
        int count = result.getInt(COUNT, 0);
        String joinedNames = result.get(NAMES, "");
        // An empty NAMES string must map to an empty array, because "".split(", ") gives one empty
        // element. For example, "a, b" splits to [a, b], matching a count of 2.
        String[] names = joinedNames.isEmpty() ? new String[0] : joinedNames.split(", ");
        if (names.length != count) {
            // The number of names doesn't match the count.
            // This most likely came from a key name that contains the ", " splitter string.
            // Not recoverable but let's record it.
            log.debug("list mismatch due to splitter usage");
        }
        return names;
    }

    /**
     * Returns every result entry as a string map. putData reads KEY_LENGTH from it. The method
     * declares Exception but itself throws KeyVaultException on a nonzero status.
     */
    @Override
    public Map<String, String> info(final KeyName name) throws Exception {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        name.addToBag(params, NAME);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "info", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("info: " + result.formatError(status));
        }

        return result.toStringMap(true);
    }

    /**
     * Delegates with no transform, so no IV or salt lookup takes place.
     */
    @Override
    public int putData(final byte[] data, final String name, final String keyName) throws KeyVaultException {
        return putData(data, name, keyName, null);
    }

    @Override
    public int putData(final byte[] data, final String name, final String keyName, final KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(data);
        params.add(NAME, name);
        params.add(ENCIPHER_NAME, keyName);
        if (transform != null) {
            // The IV and salt are filled in only when missing, both sized from the enciphering
            // key's length, and info is queried once even when both are absent.
            if (transform.getIV() == null || transform.getSalt() == null) {
                // Get the cipher length
                int length;
                // Any failure is rewrapped as a KeyVaultException with the original message. That
                // includes a failed info call, a missing keyLength entry (null passed to parseInt)
                // and a non-numeric value.
                try {
                    Map<String, String> info = info(new KeyName(keyName));
                    length = Integer.parseInt(info.get(KEY_LENGTH));
                } catch (Exception e) {
                    throw new KeyVaultException("Failed to get operational key length: " + e.getMessage());
                }

                if (transform.getIV() == null) {
                    // setIV and setSalt act on the caller's transform object before toPropertyBag
                    // is taken from it.
                    transform.setIV(length);
                }
                if (transform.getSalt() == null) {
                    transform.setSalt(length);
                }
            }
            params.addBag(TRANSFORM, transform.toPropertyBag());
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "putData", params, result, buffer, null);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("put application data: " + result.formatError(status));
        }

        return result.getInt(GEN, 0);
    }

    /**
     * Shares the remove operation with removeKey but sends no checkDependents flag. A failure is
     * logged and reported as a count of 0 instead of throwing.
     */
    @Override
    public int removeData(final String name) {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(NAME, name);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "remove", params, result);

        // Check for errors
        if (status != 0) {
            logFailure(status, result, "remove application data");
            return 0;
        }

        return result.getInt(COUNT, 0);
    }

    @Override
    public int removeKey(final String name) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(NAME, name);
        // checkDependents=true is what separates key removal from data removal in the request;
        // unlike removeData, this method throws on failure.
        params.addBool("checkDependents", true);

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "remove", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("remove key: " + result.formatError(status));
        }

        return result.getInt(COUNT, 0);
    }

    /**
     * Delegates with a null store.
     */
    @Override
    public Certificate[] getEndEntityCertificates(final String friendlyName) throws KeyVaultException {
        return getEndEntityCertificates(friendlyName, null);
    }

    @Override
    public Certificate[] getEndEntityCertificates(final String friendlyName,
            final String storeName)
            throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();
        binaryResp binaryResult = new binaryResp();

        // Add parameters
        params.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }

        // The matching certificates come back as one binary blob, which is decoded into an array
        // before the finally frees it.
        try {
            // Call the key vault
            int status = MessageHandler
                    .SendMsg(LOCAL_KEY_VAULT,
                             "getEndEntityCertificates",
                             params,
                             result,
                             (ByteBuffer) null,
                             binaryResult);

            // Check for errors
            if (status != 0) {
                throw new KeyVaultException("getEndEntityCertificates: " + result.formatError(status));
            }

            // Return the chain
            X509Certificate[] resp = KeyVaultBinaryUtils.bytesToCertificateChain(binaryResult.bin);
            // A null decode becomes an empty array, so callers get an array even when nothing was
            // decoded.
            if (resp == null) {
                resp = new X509Certificate[0];
            }
            return resp;
        } finally {
            binaryResult.free();
        }
    }

    /**
     * Sends only the friendly name and optional store; nothing is read back apart from the status.
     */
    @Override
    public void purgeInvalidCertificates(final String friendlyName, final String storeName) throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        params.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            params.add(STORE_NAME, storeName);
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT, "purgeInvalidCertificates", params, result);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("purgeInvalidCertificates: " + result.formatError(status));
        }
    }

    /**
     * Uses the same optional issuer, serial and store identification as the issuer/serial
     * getCertificateKey overload, with the serial sent as the binary input.
     */
    @Override
    public void removeCertificate(final X500Principal issuer,
            final BigInteger serialNumber,
            final String storeName)
            throws KeyVaultException {
        PropertyBag req = new PropertyBag();
        PropertyBag resp = new PropertyBag();

        // Add parameters
        if (null != issuer) {
            req.add(ISSUER_NAME, issuer.getName("RFC1779"));
        }
        ByteBuffer blob = null;
        if (null != serialNumber) {
            blob = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            req.add(STORE_NAME, storeName);
        }

        // Only the issuer and store are traced; absent values print as empty strings because get
        // falls back to "".
        if (log.isTraceEnabled()) {
            log.trace("Requesting remove certificate: issuer=" + req.get(ISSUER_NAME, "") + ", store=" + req.get(STORE_NAME, ""));
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                            "removeCertificate",
                                            req,
                                            resp,
                                            blob,
                                            null);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("removeCertificate: " + resp.formatError(status));
        }
    }

    /**
     * newName is always sent, while the issuer, serial and store follow the same optional rules as
     * removeCertificate.
     */
    @Override
    public void setFriendlyName(final X500Principal issuer,
            final BigInteger serialNumber,
            final String storeName, final String newName) throws KeyVaultException {
        PropertyBag req = new PropertyBag();
        PropertyBag resp = new PropertyBag();

        // Add parameters
        req.add(NEW_FRIENDLY_NAME, newName);

        if (null != issuer) {
            req.add(ISSUER_NAME, issuer.getName("RFC1779"));
        }
        ByteBuffer blob = null;
        if (null != serialNumber) {
            blob = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            req.add(STORE_NAME, storeName);
        }

        if (log.isTraceEnabled()) {
            log.trace("Requesting friendly name change: issuer=" + req.get(ISSUER_NAME, "") + ", store=" + req.get(STORE_NAME, ""));
        }

        // Call the key vault
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                            "setFriendlyName",
                                            req,
                                            resp,
                                            blob,
                                            null);

        // Check for errors
        if (status != 0) {
            throw new KeyVaultException("setFriendlyName: " + resp.formatError(status));
        }
    }

    /**
     * The whole chain is rendered into one blob and sent with the host name; the answer comes back
     * only as result-bag entries.
     */
    @Override
    public CertificateValidationResults validateCertificateChain(final X509Certificate[] certs,
            final String hostname)
            throws KeyVaultException {
        PropertyBag params = new PropertyBag();
        PropertyBag result = new PropertyBag();

        // Add parameters
        ByteBuffer buffer = KeyVaultBinaryUtils.renderAsCertificateBlob(certs);
        params.add(HOST_NAME, hostname);

        // Make the call
        int status = MessageHandler.SendMsg(LOCAL_KEY_VAULT,
                                            "validateCertificateChain",
                                            params,
                                            result,
                                            buffer,
                                            null);

        // Tracing happens before the status check, so failed validations are traced as well.
        if (log.isTraceEnabled()) {
            log.trace("validateCertificateChain response: " + result);
        }

        // Check errors
        if (status != 0) {
            throw new KeyVaultException("validateCertificateChain: " + result.formatError(status));
        }

        // Each field is read from the result with a default of null, 0 or false when absent. The
        // third argument is true here and false in generateCertificateValidationResults.
        return new CertificateValidationResults(
            certs,
            hostname,
            true,
            result.get(RESULT, null),
            result.get(END_ENTITY_REASONS, null),
            result.get(CHAIN_REASONS, null),
            result.getInt(END_ERROR_CODE, 0),
            result.getInt(END_INFO_CODE, 0),
            result.getInt(CHAIN_ERROR_CODE, 0),
            result.getInt(CHAIN_INFO_CODE, 0),
            result.getInt(POLICY_ERROR_CODE, 0),
            result.getBool(SELF_SIGNED, false));
    }

    /**
     * Generate a CertificateValidationResults object without a host name
     */
    public CertificateValidationResults
            generateCertificateValidationResults(X509Certificate[] certs,
                                                 String result,
                                                 String endEntityReasons,
                                                 String chainReasons,
                                                 int endErrorCode,
                                                 int endInfoCode,
                                                 int chainErrorCode,
                                                 int chainInfoCode,
                                                 int policyErrorCode,
                                                 boolean selfSigned) {
        // Passes a null host name and false as the third argument, and builds the results only
        // from the given values; nothing is sent to the vault.
        return new CertificateValidationResults(
            certs,
            null,
            false,
            result,
            endEntityReasons,
            chainReasons,
            endErrorCode,
            endInfoCode,
            chainErrorCode,
            chainInfoCode,
            policyErrorCode,
            selfSigned);
    }
}
