package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * The Key Vault interface.
 */
public interface KeyVault {
   /**
    * Service mode namespaces.
    *
    */
   public enum NameSpace {
      /**
       * KeyName.toString writes these constants by name, for example "COLLECTIONS##name". Renaming
       * a constant changes the text of every key name in that namespace.
       */
      SHARED,
      COLLECTIONS
   }

   /**
    * Supported signing algorithms:
    *
    * RSA-SHA1 (RSASSA-PKCS1-v1_5);
    * RSA-SHA256 (RSASSA-PKCS1-v1_5).
    *
    */
   public enum SignatureAlgorithm {
       /**
        * These are the standard PKCS #1 object identifiers for sha1WithRSAEncryption and
        * sha256WithRSAEncryption. Changing one changes the algorithm it denotes, not just a label.
        */
       RSA_SHA1RSA("1.2.840.113549.1.1.5"),
       RSA_SHA256RSA("1.2.840.113549.1.1.11");

       /**
        * Package-private, so only code in this package can read the identifier.
        */
       final String oid;

       SignatureAlgorithm(String oid) {
           this.oid = oid;
       }
   }

   public int addKey(int provider, String name) throws KeyVaultException;

   public int addKeyPair(int provider, String name) throws KeyVaultException;

   public int addKey(int provider, String name, String password) throws KeyVaultException;

   public int addKeyPair(int provider, String name, String password) throws KeyVaultException;

   public int addContext(int provider, String name) throws KeyVaultException;

   public void setRandomSeed(byte[] data, String url) throws KeyVaultException;

   public void setRandomSeed(byte[] data) throws KeyVaultException;

    /**
     * Gets random data.
     *
     * @param data to fill with random data
     *
     * @throws KeyVaultException
     */
    public void getRandom(byte[] data) throws KeyVaultException;

    /**
     * Gets random data.
     *
     * @param data to fill with random data
     * @param url
     *
     * @throws KeyVaultException
     */
    public void getRandom(byte[] data, String url) throws KeyVaultException;


    /**
     * Gets random data and returns it.
     *
     * @param length bytes
     * @param url
     *
     * @return the random data
     *
     * @throws KeyVaultException
     */
    public byte[] getRandom(int length, String url) throws KeyVaultException;

    /**
     * Gets random data and returns it.
     *
     * @param length bytes
     *
     * @return the random data
     *
     * @throws KeyVaultException
     */
    public byte[] getRandom(int length) throws KeyVaultException;

    public int latest(KeyName specifier);

    public boolean exists(KeyName specifier);

    /**
     * Reads and deciphering name the key with a KeyName, so namespace and generation can be
     * selected. encipher takes a plain source string instead.
     */
    public byte[] getData(KeyName specifier) throws KeyVaultException;

    public byte[] decipher(KeyName specifier, byte[] data) throws KeyVaultException;

    public byte[] encipher(String source, byte[] data) throws KeyVaultException;

    public int removeKey(String name) throws KeyVaultException;

    public int removeData(String name);

    /**
     * Derives a new key according to a supplied
     * key derivation expression.
     *
     * @param specifier name of the derived key
     * @param expression the derivation expression
     * @param provider key provider name
     *
     * @return the index of the new key
     *
     * @throws KeyVaultException
     */
    public int deriveKey(String specifier, KeyName expression, KeyName provider) throws KeyVaultException;


    /**
     * Hash algorithms used for key derivation.
     *
     */
    public enum HashAlgorithm {SHA1, SHA224, SHA256, SHA384, SHA512}

    /**
     * The algorithm, derivationCount and salt must equal those used by encipherWithDerivedKey for
     * the same data. As documented there, a different count does not decipher successfully.
     */
    public byte[] decipherWithDerivedKey(
        KeyName expression,
        HashAlgorithm algorithm,
        int derivationCount,
        byte[] salt,
        byte[] data) throws KeyVaultException;

    public byte[] decipherWithDerivedKey(
        KeyName expression,
        HashAlgorithm algorithm,
        int derivationCount,
        byte[] salt,
        byte[] data,
        KeyVaultTransform transform) throws KeyVaultException;

    /**
     * Encrypts data with a derived key. The new key is derived from the supplied expression,
     * salt, and a supplied iteration count, using the supplied hash algorithm.
     *
     * @param expression use the supplied expression to derive key
     * @param algorithm used to derive
     * @param derivationCount number of times the key is derived,
     *         must match to the one used for encryption for successful decipher
     * @param salt buffer required for derivation
     * @param data to encrypt
     *
     * @return enciphered data
     */
    public byte[] encipherWithDerivedKey(
        KeyName expression,
        HashAlgorithm algorithm,
        int derivationCount,
        byte[] salt, byte[] data) throws KeyVaultException;


    /**
     * Takes the same derivation inputs as the overload above, plus a transform.
     */
    public byte[] encipherWithDerivedKey(
        KeyName expression,
        HashAlgorithm algorithm,
        int derivationCount,
        byte[] salt,
        byte[] data,
        KeyVaultTransform transform) throws KeyVaultException;

    public byte[] encipher(String source, byte[] data, KeyVaultTransform transform) throws KeyVaultException;

    public byte[] decipher(KeyName specifier, byte[] data, KeyVaultTransform transform) throws KeyVaultException;

    public int putData(byte[] data, String name, String target) throws KeyVaultException;

    public int putData(byte[] data, String name, String target, KeyVaultTransform transform) throws KeyVaultException;


    public int addMaster(String url);

    /**
     * Import certificates.
     *
     * @param data
     *            system certificate blob
     * @exception KeyVaultException
     *                thrown on errors
     *
     */
    int importCertificates(byte[] data) throws KeyVaultException;

    /**
     * Purge all inactive, revoked certificates and their keys (if any) from the
     * given store.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     *
     * @exception KeyVaultException
     *                thrown on error
     *
     */
    void purgeInvalidCertificates(String storeRef, String category)
            throws KeyVaultException;

    /**
     * Export certificates and keys to a PKCS#12 encrypted blob.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     * @param keySpecifier
     *            key specifier to define the assignment
     * @param derivationAlgorithm
     *            algorithm to use when deriving key
     * @param derivationCount
     *            number of times the key is derived,
     *            must match to the one used for encryption for successful
     *            import
     *
     * @return the exported data
     *
     * @exception KeyVaultException
     *                thrown on errors
     *
     */

    byte[] exportCertificates(String storeRef, String category, KeyName keySpecifier, HashAlgorithm derivationAlgorithm, int derivationCount) throws KeyVaultException;

    /**
     * Adds a self signed certificate.
     *
     * @param commonName CN field, or null not to include in the DN
     * @param sigAlg
     *            signature algorithm
     * @param keyBits
     *            key length in bits
     * @param validDays
     *            validity period in days
     * @param otherName
     *            additional name, null if not needed
     * @param category
     *            the certificate category CA or USER
     * @param ca
     *            if true, generate a `Certification Authority' certificate,
     *            otherwise a `browser client' certificate
     *
     * @exception KeyVaultException
     *                thrown on errors
     *
     */
    Certificate addSelfSignedCertificate(String commonName, SignatureAlgorithm sigAlg, int keyBits, int validDays, String otherName, String category, boolean ca)
            throws KeyVaultException;

    /**
     * Remove a certificate from the store.
     *
     * @param principal
     *            the certificate principal
     * @param certSerialNr
     *            the certificate serial number
     * @param storeRef
     *            the certificate store reference
     *
     * @exception KeyVaultException
     *                thrown on error
     *
     */
    public void removeCertificate(X500Principal principal, BigInteger certSerialNr, String storeRef)
            throws KeyVaultException;

    /**
     * Get certificates count for store.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     *
     * @return the CertificateStoreCounts class containing the counts
     *
     * @exception KeyVaultException
     *                thrown internal error
     *
     */
    CertificateStoreCounts getCertificateCounts(String storeRef, String category)
        throws KeyVaultException;

    /**
     * Get certificates count for store.
     *
     * @param storeRef
     *            the certificate store reference
     *
     * @return the CertificateStoreCounts class containing the counts
     *
     * @exception KeyVaultException
     *                thrown internal error
     *
     */
    CertificateStoreCounts getCertificateCounts(String storeRef)
        throws KeyVaultException;

    /**
     * Describes how certificate chains are selected from a set of matches.
     *
     */
    public enum ChainSelectionMode {
        /**
         * Selects the first valid chain in the given store.
         */
        FirstValid,
        /**
         * Returns the chain with earliest valid start date.
         */
        EarliestStart,
        /**
         * Returns the chain with latest valid expiration date.
         */
        LatestExpiry
    };

    /**
     * Returns the certificate chain in a given sub store.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     * @param mode
     *            the selection criteria in case of multiple chains
     *
     * @return X509 certificate chain where X509Certificate[0] is the
     *         end certificate
     *
     * @throws KeyVaultException
     *             thrown on error
     *
     */
    Certificate[] getCertificateChain(String storeRef, String category, ChainSelectionMode mode) throws KeyVaultException;

    /**
     * Returns the certificate chain in a given sub store.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     *
     * @return X509 certificate chain where X509Certificate[0] is the end
     *         certificate
     *
     * @exception KeyVaultException
     *                thrown on error
     *
     */
    Certificate[] getCertificateChain(String storeRef, String category) throws KeyVaultException;

    /**
     * Returns the certificate chain in a given sub store.
     *
     * @param storeRef
     *            the certificate store reference
     * @return X509 certificate chain where X509Certificate[0] is the end certificate
     *
     * @exception KeyVaultException couldn't get certificate objects from the certificate store
     *
     */
    Certificate[] getCertificateChain(String storeRef) throws KeyVaultException;

    /**
     * Returns the end entity certificates in a given sub store.
     *
     * @param storeRef
     *            the certificate store reference
     *
     * @return array of end certificates
     *
     * @exception KeyVaultException
     *                thrown on error
     *
     */
    Certificate[] getEndEntityCertificates(String storeRef) throws KeyVaultException;

    /**
     * Returns the end entity certificates in a given sub store.
     *
     * @param storeRef
     *            the certificate store reference
     * @param category
     *            the certificate category
     *
     * @return array of end certificates
     *
     * @exception KeyVaultException
     *                thrown on error
     *
     */
    Certificate[] getEndEntityCertificates(String storeRef, String category) throws KeyVaultException;

    /**
     * Besides vault errors, callers must handle the java.security failures declared here.
     * UnrecoverableKeyException covers a key that exists but cannot be recovered.
     */
    PrivateKey getCertificateKey(X509Certificate cert) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    public PrivateKey getCertificateKey(X509Certificate cert, String password) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    @Deprecated
    PrivateKey getCertificateKey(X500Principal subject, BigInteger serialNumber, String password) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    public void setFriendlyName(X500Principal subject, BigInteger serialNumber, String password, final String friendlyName) throws KeyVaultException;

    /**
     * The chain is passed end entity first, the order
     * CertificateValidationResults.endEntityCertificate assumes when it takes element 0.
     */
    public CertificateValidationResults validateCertificateChain(X509Certificate[] certChain, String selfSignedName) throws KeyVaultException;
    public void finish();
    public boolean init(boolean run);
    public int clear();

    public String[] list(KeyName specifier);

    /**
     * Declares a plain Exception, so callers must catch broadly or declare it themselves.
     */
    public Map<String, String> info(KeyName specifier) throws Exception;
}
