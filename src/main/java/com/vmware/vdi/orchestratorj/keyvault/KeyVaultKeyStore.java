/*
 * Exposes one named entry of a native key vault as a read-only JCA key store. engineLoad must run
 * first with a LoadStoreParameter whose protection parameter is a KeyVaultKeyStoreParams, because
 * the alias checks call equals on the entry name read from it. The private getters read the
 * caller, container, entry name and selection mode from those params. They cache each value unless
 * the params are dynamic, in which case they re-read it on every call. Read calls match the alias
 * against the entry name, fetch the certificate chain from a shared vault, and look up the private
 * key that belongs to the chain's head certificate. Each engine call except the two load methods
 * pushes the caller name onto the log4j NDC and pops it in a finally block; calls that would
 * modify the store throw.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * KeyVaultKeyStore is a JCA implementation of KeyStoreSpi representing a single entry in the key vault.
 * All interfaces that modify the store are unsupported.
 */
public class KeyVaultKeyStore extends KeyStoreSpi {
	private final static Logger log = Logger.getLogger(KeyVaultKeyStore.class);

	/**
	 * One native vault is shared by every instance of this store; it is the only source of
	 * certificates, chains and keys.
	 */
	private static final KeyVault vaultInstance = new NativeKeyVault();

	public static final String NAME = "KeyVault";

	private KeyVaultKeyStoreParams keyStoreParams = null;
	private KeyVault.ChainSelectionMode selectionMode = null;
	private boolean dynamic = false;  // If true the parameters are re-read on each call

	private String containerName = null;
	private String callerName = null;
	private String entryName = null;
	/**
	 * Zero means either not yet counted or no certificates found, so getCount re-queries the vault
	 * whenever this is zero.
	 */
	private int count = 0; // Non-zero if there are any accessible certificates

	public KeyVaultKeyStore() {
		log.trace("KeyVaultKeyStore instantiated");
	}

	@Override
	public Enumeration<String> engineAliases() {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineAliases");
			}

			// The enumeration yields at most one alias, and only when the vault reports at least
			// one certificate.
			final int hasEntry = getCount() > 0 ? 1 : 0;

			return new Enumeration<String>() {
				int count = 0;
				@Override
				public boolean hasMoreElements() {
					// This counter shadows the outer count field. The post-increment means the
					// first call compares 0 < hasEntry and later calls compare 1 or more, so with
					// hasEntry = 1 the results are true, then false. hasMoreElements, not
					// nextElement, advances the position.
					return count++ < hasEntry;
				}
				@Override
				public String nextElement() {
					return getEntryName();
				}
			};
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineContainsAlias(" + alias + ")");
			}

			// Both conditions must hold: the alias matches the configured entry and the vault
			// reports at least one valid or expired certificate.
			return getEntryName().equals(alias) && getCount() > 0;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificate(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				return null;
			}

			// Unlike engineContainsAlias, this does not consult the certificate count; it returns
			// the chain head, or null when the vault returns no chain.
			return loadHeadCertificate();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificateAlias(cert)");
			}

			// This reloads the head certificate from the vault on each call and compares it with
			// the argument using equals.
			Certificate existingCert = engineGetCertificate(getEntryName());
			if (existingCert == null) {
				return null;
			}
			if (!existingCert.equals(cert)) {
				return null;
			}

			return getEntryName();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificateChain(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				log.warn("Attempt to access certificate chain with the wrong alias, "
						+ "expected alias: " + getEntryName() + ", requested alias: " + alias);
				return null;
			}

			// A vault failure arrives here as null, already logged by loadCertificateChain, and is
			// returned to the caller unchanged.
			Certificate[] chain = loadCertificateChain();
			if (chain == null || chain.length == 0) {
				log.warn("Certificate chain not found for alias: " + getEntryName());
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Returning certificate chain with head: " + headCertificate(chain));
				}
			}
			return chain;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCreationDate(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				return null;
			}

			// A non-positive count means the vault has no qualifying entry, so no date is
			// reported.
			if (getCount() <= 0) {
				return null;
			}

			// TODO: return the certificate creation date
			return new Date();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableEntryException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetEntry(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				log.warn("Attempt to access certificate entry with the wrong alias, "
						+ "expected alias: " + getEntryName() + ", requested alias: " + alias);
				return null;
			}

			if (log.isTraceEnabled() && protParam != null) {
				log.trace("engineGetEntry: protParam supplied, but ignored: " + protParam);
			}

			// headCertificate returns null for a null or empty chain, so it is safe to compute the
			// head before the chain is checked.
			Certificate chain[] = loadCertificateChain();
			X509Certificate head = headCertificate(chain);
			if (chain == null || chain.length == 0) {
				log.warn("Certificate chain not found for alias: " + getEntryName());
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Returning certificate entry with head: " + head);
				}
			}
			// With no head certificate, findPrivateKey throws UnrecoverableKeyException, which is
			// a subclass of UnrecoverableEntryException and so passes out of this method.
			PrivateKey key = findPrivateKey(head);
			// A missing key yields no entry at all, even when the chain was found.
			return key == null ? null : new KeyStore.PrivateKeyEntry(key, chain);
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws
			NoSuchAlgorithmException, UnrecoverableKeyException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetKey(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				return null;
			}

			// Only a null password is accepted; any supplied password, including an empty array,
			// is rejected.
			if (password != null) {
				throw new UnrecoverableKeyException("Password must be null");
			}

			return loadPrivateKey();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineIsCertificateEntry(" + alias + ")");
			}
			// The single entry is only ever reported as a key entry, never as a
			// trusted-certificate entry.
			return false;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineIsKeyEntry(" + alias + ")");
			}

			return getEntryName().equals(alias) && getCount() > 0;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		// A second load is allowed and replaces the params, but it is logged as a warning.
		if (keyStoreParams != null) {
			NDC.push(resolveCallerName());
			log.warn("Reloading keystore");
			NDC.pop();
		}

		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyStore.engineLoad(param)");
		}

		if (null == param) {
			throw new IOException("Param must not be null");
		}

		KeyStore.ProtectionParameter protParam = param.getProtectionParameter();
		if (!(protParam instanceof KeyVaultKeyStoreParams)) {
			throw new IOException("Param must contain instance of KeyVaultKeyStoreParams");
		}

		// The dynamic flag is read once here, and it decides whether the getters below refresh
		// their cached values on each call.
		keyStoreParams = (KeyVaultKeyStoreParams)protParam;
		dynamic = keyStoreParams.isDynamic();
	}

	@Override
	public int engineSize() {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSize");
			}

			// The size is the vault's certificate count, not the number of aliases. For example,
			// three valid certificates give a size of 3, while engineAliases still yields one
			// alias.
			return getCount();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineDeleteEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException,
			CertificateException {
		if (keyStoreParams != null) {
			NDC.push(resolveCallerName());
			log.warn("Attempted reload of keystore");
			NDC.pop();
		}

		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyStore.engineLoad(stream)");
		}
		// Stream-based loading always fails; only the LoadStoreParameter form configures this
		// store.
		throw new IOException("not implemented");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws
			KeyStoreException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetCertificateEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
			throws KeyStoreException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException,
			CertificateException {
		NDC.push(resolveCallerName());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineStore(stream)");
			}

			throw new IOException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	private String resolveCallerName() {
		// Without params, any previously cached name is kept, or null when there is none.
		if (dynamic || callerName == null) {
			if (keyStoreParams != null) {
				callerName = keyStoreParams.getCallerName();
			}
		}

		if (callerName == null) {
			// The NDC always receives a non-null label, even before engineLoad has run.
			return "NO_CALLER";
		}

		return callerName;
	}

	private String getContainerName() {
		if (dynamic || containerName == null) {
			if (keyStoreParams != null) {
				containerName = keyStoreParams.getContainerName();
			}
		}

		return containerName;
	}

	private String getEntryName() {
		if (dynamic || entryName == null) {
			if (keyStoreParams != null) {
				entryName = keyStoreParams.getEntryName();
			}
		}

		return entryName;
	}

	private KeyVault.ChainSelectionMode getSelectionMode() {
		if (dynamic || selectionMode == null) {
			if (keyStoreParams != null) {
				selectionMode = keyStoreParams.getSelectionMode();
			}
		}

		return selectionMode;
	}

	private int getCount() {
		// A nonzero count is cached unless the store is dynamic. A zero count is never cached, so
		// a vault with no certificates is queried on every call.
		if (dynamic || count == 0) {
			count = countCertificates();
		}

		return count;
	}

	private int countCertificates() {
		String container = getContainerName();
		CertificateStoreCounts counts = null;
		try {
			// The vault is called with the container name only when one is configured; otherwise
			// it searches by entry name alone.
			counts = container == null ? vaultInstance.getCertificateCounts(getEntryName()) : vaultInstance
					.getCertificateCounts(getEntryName(), container);
		} catch (KeyVaultException kve) {
			log.error("Cannot get certificate counts: " + kve.getMessage());
			return 0;
		}

		if (counts == null) {
			log.error("Cannot get certificate counts: call failed");
			return 0;
		}

		if (log.isTraceEnabled()) {
			log.trace("Certificate counts: checked=" + counts.total + ", valid=" + counts.valid + ", expired="
					+ counts.exValidityPeriod);
		}

		// When no certificate is currently valid, expired ones still count as present. For
		// example, total=5, valid=0 and exValidityPeriod=2 log a warning, report "others: 3" at
		// debug level, and return 2. With no expired certificates either, the result is 0 and an
		// error is logged.
		if (counts.valid == 0) {
			if (counts.exValidityPeriod == 0) {
				log.error("No qualifying certificates in keystore");
				if (log.isDebugEnabled()) {
					log.debug("Qualifying certificates: 0, others: " + counts.total);
				}
			} else {
				log.warn("All qualifying certificates in keystore have expired");
				if (log.isDebugEnabled()) {
					log.debug("Valid certificates: 0, expired: " + counts.exValidityPeriod + ", others: "
							+ (counts.total - counts.exValidityPeriod));
				}
			}
			return counts.exValidityPeriod;
		}

		// When any certificate is valid, only the valid ones are counted and expired ones are
		// ignored.
		return counts.valid;
	}

	private Certificate[] loadCertificateChain() {
		String container = getContainerName();
		String certificateName = getEntryName();
		KeyVault.ChainSelectionMode selectionMode = getSelectionMode();
		try {
			// The selection mode from the params is passed through to the vault, which decides
			// which chain to return.
			return container == null ? vaultInstance.getCertificateChain(certificateName, null, selectionMode)
					: vaultInstance.getCertificateChain(certificateName, container, selectionMode);
		} catch (KeyVaultException kve) {
			log.warn("Failed to get certificate chain for: \"" + certificateName + "\""
					+ (container == null ? "" : "in \"" + container + "\""));
			if (log.isDebugEnabled()) {
				log.debug(kve, kve);
			}
			// Vault errors become a null chain, so callers see null rather than an exception; the
			// full stack trace is logged only at debug level.
			return null;
		}
	}

	private X509Certificate loadHeadCertificate() {
		return headCertificate(loadCertificateChain());
	}

	private X509Certificate headCertificate(Certificate[] chain) {
		// The head is cast to X509Certificate, so the vault's chain is expected to hold X.509
		// certificates.
		return chain != null && chain.length > 0 ? (X509Certificate) chain[0] : null;
	}

	private PrivateKey loadPrivateKey() throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// Each key lookup loads the chain again instead of reusing an earlier result.
		return findPrivateKey(loadHeadCertificate());
	}

	private PrivateKey findPrivateKey(X509Certificate certificate) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		String container = getContainerName();
		String certificateName = getEntryName();
		try {
			// This exception is not caught by the KeyVaultException handler below, so a missing
			// certificate propagates to the caller as UnrecoverableKeyException.
			if (certificate == null) {
				throw new UnrecoverableKeyException("No certificate for key");
			}
			// Find the corresponding key in the specified container
			PrivateKey key = vaultInstance.getCertificateKey(certificate, container);

			// A null key is logged with the issuer and serial number to identify the certificate,
			// then returned as null.
			if (key == null) {
				log.error("Failed to find key for certificate, container: " + container + ", issuer: "
						+ certificate.getIssuerX500Principal() + ", serial: " + certificate.getSerialNumber());
			}

			return key;
		} catch (KeyVaultException kve) {
			log.warn("Failed to find key for: \"" + certificateName + "\""
					+ (container == null ? "" : "in \"" + container + "\""));
			if (log.isDebugEnabled()) {
				log.debug(kve, kve);
			}
			// A vault exception during key lookup returns null in the same way as a key that was
			// not found.
			return null;
		}
	}
}
