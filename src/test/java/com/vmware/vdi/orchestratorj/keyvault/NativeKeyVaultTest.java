package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.agent.Agent;

/** The key vault client against the agent's "[local]KeyVault" stand-in (clear() runs last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NativeKeyVaultTest {
   /**
    * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    */
   private static final long DAY = 86400000L;
   /**
    * JUnit makes a new vault per test, but the keys and certificates live in the agent. Later
    * tests see what earlier ones left behind, hence the fixed order and the final clear().
    */
   private final NativeKeyVault vault = new NativeKeyVault();

   static KeyPair rsa() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
   }

   /** A certificate for cn, valid from start for days, signed by issuer (self-signed when null). */
   static X509Certificate certificate(String cn, KeyPair pair, X509Certificate issuer, PrivateKey issuerKey,
         long start, long days) throws Exception {
      X500Name subject = new X500Name("CN=" + cn);
      // With no issuer the certificate is self-signed: issuer name equals subject, and it is
      // signed with its own key.
      X500Name issuerName = issuer == null ? subject : new X500Name(issuer.getSubjectX500Principal().getName());
      return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerName,
            BigInteger.valueOf(System.nanoTime()), new Date(start), new Date(start + days * DAY), subject,
            pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA")
                  .build(issuerKey == null ? pair.getPrivate() : issuerKey)));
   }

   @Test
   @Order(1)
   void keysGenerationsAndDependents() throws Exception {
      assertTrue(vault.init(false));
      // Adding an existing name makes a new generation, so 1 then 2; latest reports the highest,
      // or 0 for an unknown name.
      assertEquals(1, vault.addMaster("kv master"));
      assertEquals(2, vault.addMaster("kv master"));
      assertEquals(1, vault.addContext(128, "kv context"));
      assertEquals(1, vault.deriveKey("kv derived", new KeyName("kv master"), new KeyName("kv context")));
      assertEquals(1, vault.addKey(128, "kv key"));
      assertEquals(1, vault.addKeyPair(1024, "kv pair", "kv key"));
      assertEquals(2, vault.latest(new KeyName("kv master")));
      assertEquals(0, vault.latest(new KeyName("kv none")));

      KeyName first = new KeyName("kv master");
      first.setGen(1);
      assertTrue(vault.exists(first));
      first.setGen(3);
      assertFalse(vault.exists(first));
      // list shows every generation as name#gen; a null name lists all names.
      assertEquals(Arrays.asList("kv master#1", "kv master#2"), Arrays.asList(vault.list(new KeyName("kv master"))));
      assertTrue(Arrays.asList(vault.list(new KeyName((String) null))).contains("kv derived#1"));
      assertEquals(0, vault.list(new KeyName("kv none")).length);
      Map<String, String> info = vault.info(new KeyName("kv key"));
      assertEquals("128", info.get("keyLength"));

      // kv master cannot go while kv derived depends on it, nor kv key while kv pair does. After
      // the derived key goes, removing the master removes both generations and returns 2.
      assertThrows(KeyVaultException.class, () -> vault.removeKey("kv master"));
      assertThrows(KeyVaultException.class, () -> vault.removeKey("kv key"));
      assertEquals(1, vault.removeKey("kv derived"));
      assertEquals(2, vault.removeKey("kv master"));
      assertFalse(vault.exists(new KeyName("kv master")));
      // A null name adds nothing and returns 0 instead of throwing.
      assertEquals(0, vault.addMaster(null));
      vault.finish();
   }

   @Test
   @Order(2)
   void encipherDecipherAndData() throws Exception {
      vault.addKey(128, "kv cipher");
      vault.addKey(256, "kv other");
      // 17 bytes is not a whole AES block, so padding shows up in the sealed length.
      byte[] text = "seventeen bytes!!".getBytes();
      byte[] sealed = vault.encipher("kv cipher", text);
      assertArrayEquals(text, vault.decipher(new KeyName("kv cipher"), sealed));
      // Deciphering with a different key must throw rather than return garbage.
      assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("kv other"), sealed));

      byte[] iv = vault.getRandom(16);
      byte[] cbc = vault.encipher("kv cipher", text, new KeyVaultTransform("AES/CBC/PKCS5Padding", iv, null));
      // 17 bytes with PKCS5 padding round up to two 16-byte blocks: 32.
      assertEquals(32, cbc.length);
      assertArrayEquals(text, vault.decipher(new KeyName("kv cipher"), cbc,
            new KeyVaultTransform("AES/CBC/PKCS5Padding", iv, null)));

      vault.addKeyPair(1024, "kv rsa");
      assertArrayEquals(text, vault.decipher(new KeyName("kv rsa"), vault.encipher("kv rsa", text)));

      // The transform passed to putData comes back with the IV and salt it used, 16 and 8 bytes.
      KeyVaultTransform fill = new KeyVaultTransform("AES/CBC/RandomPadding");
      assertEquals(1, vault.putData(text, "kv data", "kv cipher", fill));
      assertEquals(16, fill.getIV().length);
      assertEquals(8, fill.getSalt().length);
      // A second putData under the same name adds generation 2. getData without a generation reads
      // the latest.
      assertEquals(2, vault.putData("again".getBytes(), "kv data", "kv cipher"));
      KeyName data = new KeyName("kv data");
      data.setGen(1);
      assertArrayEquals(text, vault.getData(data));
      assertArrayEquals("again".getBytes(), vault.getData(new KeyName("kv data")));
      // Every agent buffer opened by the calls above must have been released.
      assertEquals(0, Agent.openBuffers());
      // removeData returns how many generations it removed, so 0 once they are gone.
      assertEquals(2, vault.removeData("kv data"));
      assertEquals(0, vault.removeData("kv data"));
      assertThrows(KeyVaultException.class, () -> vault.getData(new KeyName("kv data")));
   }

   @Test
   @Order(3)
   void derivedKeyCipherIsLengthPreserving() throws Exception {
      vault.addKey(256, "kv derive from");
      // The all-zero salt is filled in by encipherWithDerivedKey and must be passed back unchanged
      // to decipher.
      byte[] salt = new byte[8];
      byte[] block = "exactly 32 bytes of clear text!!".getBytes();
      byte[] sealed = vault.encipherWithDerivedKey(new KeyName("kv derive from"), KeyVault.HashAlgorithm.SHA256,
            100, salt, block);
      // The derived-key cipher keeps the length: 32 bytes in, 32 out.
      assertEquals(block.length, sealed.length);
      assertFalse(Arrays.equals(new byte[8], salt));
      assertArrayEquals(block, vault.decipherWithDerivedKey(new KeyName("kv derive from"),
            KeyVault.HashAlgorithm.SHA256, 100, salt, sealed));
      // One more iteration derives another key, so the text does not come back.
      assertFalse(Arrays.equals(block, vault.decipherWithDerivedKey(new KeyName("kv derive from"),
            KeyVault.HashAlgorithm.SHA256, 101, salt, sealed)));
   }

   @Test
   @Order(4)
   void randomBytesAndSeed() throws Exception {
      vault.setRandomSeed("seed".getBytes());
      byte[] filled = new byte[24];
      vault.getRandom(filled);
      assertFalse(Arrays.equals(new byte[24], filled));
      assertEquals(40, vault.getRandom(40).length);
      assertFalse(Arrays.equals(vault.getRandom(16), vault.getRandom(16)));
   }

   @Test
   @Order(5)
   void selfSignedCertificatesChainsCountsAndKeys() throws Exception {
      // Two certificates share the friendly name kv web: 10 days, 2048-bit, SHA-256, and 30 days,
      // 1024-bit, SHA-1.
      X509Certificate short1 = (X509Certificate) vault.addSelfSignedCertificate("host.example",
            KeyVault.SignatureAlgorithm.RSA_SHA256RSA, 2048, 10, "kv web", null, false);
      X509Certificate long1 = (X509Certificate) vault.addSelfSignedCertificate("host.example",
            KeyVault.SignatureAlgorithm.RSA_SHA1RSA, 1024, 30, "kv web", null, false);
      assertEquals("CN=host.example", short1.getSubjectX500Principal().getName());
      assertEquals(2048, ((RSAPublicKey) short1.getPublicKey()).getModulus().bitLength());
      assertEquals("SHA1withRSA", long1.getSigAlgName());
      // Adding half a day before dividing rounds to the nearest day. For example, 9.99 days left
      // counts as 10.
      long days = (short1.getNotAfter().getTime() - System.currentTimeMillis() + DAY / 2) / DAY;
      assertEquals(10, days);

      // FirstValid and EarliestStart both pick the certificate added first, while LatestExpiry
      // picks the 30-day one.
      assertEquals(short1, vault.getCertificateChain("kv web", null, KeyVault.ChainSelectionMode.FirstValid)[0]);
      assertEquals(long1, vault.getCertificateChain("kv web", null, KeyVault.ChainSelectionMode.LatestExpiry)[0]);
      assertEquals(short1, vault.getCertificateChain("kv web", null, KeyVault.ChainSelectionMode.EarliestStart)[0]);
      // An unknown name gives an empty end-entity list, but getCertificateChain throws for it.
      assertEquals(2, vault.getEndEntityCertificates("kv web").length);
      assertEquals(0, vault.getEndEntityCertificates("kv nothing").length);
      assertThrows(KeyVaultException.class, () -> vault.getCertificateChain("kv nothing"));

      // The returned key is checked by signing with it and verifying against the certificate's
      // public key.
      PrivateKey key = vault.getCertificateKey(long1);
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(key);
      signature.update("proof".getBytes());
      byte[] signed = signature.sign();
      signature.initVerify(long1.getPublicKey());
      signature.update("proof".getBytes());
      assertTrue(signature.verify(signed));
      assertEquals(key, vault.getCertificateKey(long1.getIssuerX500Principal(), long1.getSerialNumber(), "MY"));

      // Renaming moves the certificate to the new friendly name; after removal, that name counts
      // zero.
      vault.setFriendlyName(short1.getIssuerX500Principal(), short1.getSerialNumber(), "MY", "kv renamed");
      assertEquals(short1, vault.getCertificateChain("kv renamed")[0]);
      vault.removeCertificate(short1.getIssuerX500Principal(), short1.getSerialNumber(), "MY");
      assertEquals(0, vault.getCertificateCounts("kv renamed").total);
   }

   @Test
   @Order(6)
   void importedCertificatesCountsPurgeExportAndValidation() throws Exception {
      long now = System.currentTimeMillis();
      KeyPair rootPair = rsa(), hostPair = rsa(), oldPair = rsa(), lonePair = rsa();
      X509Certificate root = certificate("kv root", rootPair, null, null, now - DAY, 30);
      X509Certificate host = certificate("web.example", hostPair, root, rootPair.getPrivate(), now - DAY, 30);
      X509Certificate old = certificate("web.example", oldPair, root, rootPair.getPrivate(), now - 30 * DAY, 10);
      X509Certificate lone = certificate("lone.example", lonePair, null, null, now - DAY, 30);

      // Before the root is imported, the same chain is untrusted.
      assertTrue(vault.validateCertificateChain(new X509Certificate[] { host, root }, "web.example").isNoTrust());
      assertEquals(3, vault.importCertificates(
            KeyVaultBinaryUtils.getBytesFromBinaryResp(binary(host, root, old))));

      // After import, host alone validates, so the chain is completed from the vault's own
      // certificates.
      CertificateValidationResults valid = vault.validateCertificateChain(new X509Certificate[] { host }, "web.example");
      assertTrue(valid.isValid(), valid.getValidationResult() + valid.getChainInvalidReasons());
      assertTrue(valid.isGeneratedByKeyVault());
      assertTrue(vault.validateCertificateChain(new X509Certificate[] { host }, "other.example").isNameMismatch());
      // old started 30 days ago and ran for 10, so it has expired.
      assertTrue(vault.validateCertificateChain(new X509Certificate[] { old, root }, "web.example").isExpired());
      CertificateValidationResults untrusted = vault.validateCertificateChain(new X509Certificate[] { lone }, null);
      assertTrue(untrusted.isNoTrust() && untrusted.isSelfSigned() && !untrusted.isValid());

      vault.setFriendlyName(host.getIssuerX500Principal(), host.getSerialNumber(), "CA", "kv imported");
      vault.setFriendlyName(old.getIssuerX500Principal(), old.getSerialNumber(), "CA", "kv imported");
      // Of the two renamed CA certificates, host counts as valid and old as outside its validity
      // period.
      CertificateStoreCounts counts = vault.getCertificateCounts("kv imported", "CA");
      assertEquals(2, counts.total);
      assertEquals(1, counts.valid);
      assertEquals(1, counts.exValidityPeriod);
      // Chain selection skips the expired certificate.
      assertEquals(Arrays.asList(host), Arrays.asList(vault.getCertificateChain("kv imported", "CA")));
      // Imported certificates carry no private key.
      assertThrows(UnrecoverableKeyException.class, () -> vault.getCertificateKey(host));
      // Purging drops the expired certificate and leaves one.
      vault.purgeInvalidCertificates("kv imported", "CA");
      assertEquals(1, vault.getCertificateCounts("kv imported", "CA").total);

      vault.addKey(256, "kv export key");
      byte[] exported = vault.exportCertificates("kv imported", "CA", new KeyName("kv export key"),
            KeyVault.HashAlgorithm.SHA256, 10);
      KeyStore p12 = KeyStore.getInstance("PKCS12");
      // A wrong password makes the PKCS12 load throw IOException.
      assertThrows(IOException.class, () -> p12.load(new ByteArrayInputStream(exported), "wrong".toCharArray()));
      assertEquals(2, vault.importCertificates(KeyVaultBinaryUtils.getBytesFromBinaryResp(binary(host, root))));
   }

   private static net.calvero.workspace.windowsagent.orchestrator.binaryResp binary(X509Certificate... certs)
         throws Exception {
      net.calvero.workspace.windowsagent.orchestrator.binaryResp response =
            new net.calvero.workspace.windowsagent.orchestrator.binaryResp();
      // Renders the certificates into the binary response shape that getBytesFromBinaryResp reads
      // back for importCertificates.
      response.bin = KeyVaultBinaryUtils.renderAsCertificateBlob(certs);
      return response;
   }

   @Test
   @Order(7)
   void keyStoreServesOneVaultCertificateEntry() throws Exception {
      X509Certificate cert = (X509Certificate) vault.addSelfSignedCertificate("store.example",
            KeyVault.SignatureAlgorithm.RSA_SHA256RSA, 2048, 5, "kv store", null, true);
      // The KeyStore constructor is protected, so an anonymous subclass wraps the vault SPI
      // directly with no provider registered.
      KeyStore store = new KeyStore(new KeyVaultKeyStore(), null, KeyVaultKeyStore.NAME) { };
      KeyVaultKeyStoreParams params = new KeyVaultKeyStoreParams("test", null, "kv store",
            KeyVault.ChainSelectionMode.FirstValid, false);
      // The lambda is the LoadStoreParameter; it hands the vault parameters over as its protection
      // parameter.
      store.load(() -> params);

      // The store exposes exactly one entry, aliased by the friendly name it was loaded with.
      assertEquals(Collections.singletonList("kv store"), Collections.list(store.aliases()));
      assertTrue(store.containsAlias("kv store") && store.isKeyEntry("kv store"));
      assertFalse(store.isCertificateEntry("kv store"));
      assertEquals(1, store.size());
      assertEquals(cert, store.getCertificate("kv store"));
      assertEquals("kv store", store.getCertificateAlias(cert));
      assertEquals(cert, store.getCertificateChain("kv store")[0]);
      // A null password is accepted, and any password throws UnrecoverableKeyException.
      PrivateKey key = (PrivateKey) store.getKey("kv store", null);
      assertNotNull(key);
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry("kv store", null);
      assertEquals(key, entry.getPrivateKey());
      assertNotNull(store.getCreationDate("kv store"));

      assertNull(store.getCertificate("other"));
      assertNull(store.getKey("other", null));
      assertNull(store.getCertificateChain("other"));
      assertFalse(store.containsAlias("other"));
      assertThrows(UnrecoverableKeyException.class, () -> store.getKey("kv store", "pw".toCharArray()));
      // The store is read-only: every write throws, and so do storing and loading from a stream.
      assertThrows(Exception.class, () -> store.setCertificateEntry("x", cert));
      assertThrows(Exception.class, () -> store.setKeyEntry("x", key, null, new Certificate[] { cert }));
      assertThrows(Exception.class, () -> store.setEntry("x", entry, null));
      assertThrows(Exception.class, () -> store.deleteEntry("kv store"));
      assertThrows(IOException.class, () -> store.store(null, null));
      assertThrows(IOException.class, () -> store.load(new ByteArrayInputStream(new byte[0]), null));
   }

   @Test
   @Order(8)
   void clearRemovesEveryKeyAndDataItem() throws Exception {
      vault.addKey(128, "kv last");
      List<String> before = Arrays.asList(vault.list(new KeyName((String) null)));
      // clear returns how many items it removed, so a second call returns 0.
      assertEquals(before.size(), vault.clear());
      assertEquals(0, vault.latest(new KeyName("kv last")));
      assertEquals(0, vault.clear());
   }
}
