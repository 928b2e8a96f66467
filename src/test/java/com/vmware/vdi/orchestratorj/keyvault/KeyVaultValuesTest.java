package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

class KeyVaultValuesTest {
   @Test
   void transformDefaultsErrorsBagAndSpec() throws Exception {
      // A bare algorithm name is matched case-insensitively and gets a default: AES becomes
      // CBC/NoPadding, RSA becomes ECB/PKCS5Padding.
      assertEquals("AES/CBC/NoPadding", new KeyVaultTransform("aes").toSpec());
      assertEquals("RSA/ECB/PKCS5Padding", new KeyVaultTransform("RSA").toSpec());
      // An unknown algorithm, mode or padding, or a null spec, throws KeyVaultException.
      assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("DES"));
      assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("AES/XYZ"));
      assertThrows(KeyVaultException.class, () -> new KeyVaultTransform("AES/CBC/Fancy"));
      assertThrows(KeyVaultException.class, () -> new KeyVaultTransform(null));

      // A transform with defaults and no IV or salt puts nothing in the bag.
      assertEquals(0, new KeyVaultTransform("AES/CBC/NoPadding").toPropertyBag().size());
      KeyVaultTransform transform = new KeyVaultTransform("AES/CFB/ZeroPadding", new byte[] { 1 }, new byte[] { 2 });
      PropertyBag bag = transform.toPropertyBag();
      assertEquals("4", bag.get("KP_MODE", null));
      assertEquals("3", bag.get("KP_PADDING", null));
      assertArrayEquals(new byte[] { 1 }, bag.getBinaryByteArray("KP_IV"));
      assertArrayEquals(new byte[] { 2 }, bag.getBinaryByteArray("KP_SALT"));
      // The same argument of 128 gives a 16-byte IV but an 8-byte salt.
      transform.setIV(128);
      transform.setSalt(128);
      assertEquals(16, transform.getIV().length);
      assertEquals(8, transform.getSalt().length);
   }

   @Test
   void keyNamesPrintWithNamespaceAndGeneration() {
      KeyName name = new KeyName("key");
      assertEquals("key", name.toString());
      // Names print as name#gen once a generation is set.
      name.setGen(3);
      assertEquals("key#3", name.toString());
      // incGen returns the new generation, so the copy below carries 4.
      assertEquals(4, name.incGen());
      KeyName shared = new KeyName(KeyVault.NameSpace.SHARED, "key");
      shared.setGen(2);
      // The SHARED namespace prefixes "SHARED##" ahead of the name.
      assertEquals("SHARED##key#2", shared.toString());
      assertEquals(4, new KeyName(name).getGen());
      // A null name prints as null and is not added to a bag.
      assertNull(new KeyName((String) null).toString());
      assertFalse(new KeyName((String) null).addToBag(new PropertyBag(), "name"));

      // Constant names refuse any generation change.
      KeyName.Constant constant = new KeyName.Constant("fixed");
      assertTrue(constant.isConstant());
      assertThrows(UnsupportedOperationException.class, () -> constant.setGen(1));
      assertThrows(UnsupportedOperationException.class, constant::incGen);
   }

   @Test
   void validationResultsReadTheirReasons() {
      NativeKeyVault vault = new NativeKeyVault();
      // Reasons are a comma-separated list. Unrecognised entries such as "bogus" are skipped
      // without error.
      CertificateValidationResults end = vault.generateCertificateValidationResults(null, "FAILED",
            "cantCheckRevoked, expired, nameMismatch, noTrust, notYetValid, revoked, wrongUsage, invalid, bogus",
            null, 1, 2, 3, 4, 5, false);
      assertTrue(end.isCantCheckRevoked() && end.isExpired() && end.isNameMismatch() && end.isNoTrust()
            && end.isNotYetValid() && end.isRevoked() && end.isWrongUsage());
      assertFalse(end.isValid());
      assertFalse(end.isGeneratedByKeyVault());

      // A partialChain chain reason counts as noTrust.
      CertificateValidationResults chain = vault.generateCertificateValidationResults(null, "FAILED", "",
            "partialChain", 0, 0, 0, 0, 0, false);
      assertTrue(chain.isNoTrust());
      assertFalse(chain.isExpired() || chain.isNameMismatch());

      // Null reason lists are accepted, and the last argument marks the result self-signed.
      CertificateValidationResults ok = vault.generateCertificateValidationResults(null, "ok", null, null,
            0, 0, 0, 0, 0, true);
      assertTrue(ok.isValid() && ok.isSelfSigned());
      assertFalse(ok.isNoTrust());
      assertNull(ok.endEntityCertificate());
   }
}
