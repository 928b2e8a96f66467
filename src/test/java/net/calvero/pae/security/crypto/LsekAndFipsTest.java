package net.calvero.pae.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.agent.Agent;
import stubs.agent.KeyVaultQueue;
import testsupport.ChildJvm;

class LsekAndFipsTest {
   @Test
   void lsekCredentialsOutliveTheJvmThatMadeThem() throws Exception {
      File vaultFile = File.createTempFile("keyvault", ".dat");
      vaultFile.deleteOnExit();
      // Every child JVM gets the same vault file, so keys written by one run are read by the next.
      List<String> vault = List.of("-D" + KeyVaultQueue.FILE_PROPERTY + "=" + vaultFile);

      String credential = ChildJvm.run(vault, CmdEncrypt.class.getName(), "secret", "encipher", "LSEK", "0").out.trim();
      assertTrue(credential.startsWith("{LSEK-encipher#1}"), credential);
      assertEquals("secret", ChildJvm.run(vault, CmdDecrypt.class.getName(), credential).out.trim());
      // the keys are made on first use only: the derived key keeps its generation
      String second = ChildJvm.run(vault, CmdEncrypt.class.getName(), "other", "encipher", "LSEK", "0").out.trim();
      assertTrue(second.startsWith("{LSEK-encipher#1}"), second);

      // Generation 2 was never created for this key, so decrypt finds no key.
      ChildJvm refused = ChildJvm.run(vault, CmdDecrypt.class.getName(), credential.replace("#1}", "#2}"));
      assertNotEquals(0, refused.exitCode);
      assertTrue(refused.err.contains("no valid keys found"), refused.err);
   }

   @Test
   void storedDataIsReadBackAndClearedUnlessKept() {
      Manager manager = new Manager();
      // LSEK data is stored aside, and the credential is a DataRef reference to it.
      String kept = manager.putData(new byte[] { 1, 2, 3 }, "data", "LSEK", 0);
      String dropped = manager.putData(new byte[] { 4 }, "data", "LSEK", 0);
      assertTrue(kept.startsWith("{LSEK-data#1}DataRef-"), kept);
      assertArrayEquals(new byte[] { 1, 2, 3 }, manager.getData(kept));

      // The list names entries to keep. AES has nothing to clear, while LSEK drops the one
      // unlisted entry, so its data reads as null.
      assertEquals(0, manager.clearData("AES", Arrays.asList(kept)));
      assertEquals(1, manager.clearData("LSEK", Arrays.asList(kept)));
      assertArrayEquals(new byte[] { 1, 2, 3 }, manager.getData(kept));
      assertNull(manager.getData(dropped));
   }

   @Test
   void fipsModeEncryptsThroughTheVaultsDerivedKeys() throws Exception {
      File log = File.createTempFile("agent", ".log");
      log.deleteOnExit();
      // With FIPS on and no vault key, AES encryption returns null and logs "Encryption failed".
      System.setProperty(JCA.FIPS_PROPERTY, "true");
      System.setProperty(Agent.LOG_PROPERTY, log.getPath());
      try {
         EncryptionSystem_AES_256_CBC aes = new EncryptionSystem_AES_256_CBC();
         assertNull(aes.encrypt("pw".toCharArray(), "text".getBytes()));
         assertTrue(Files.readString(log.toPath()).contains("Encryption failed"));

         // The 256-bit SECURITYMGRSSO key must exist before the Manager is built, or its
         // construction logs an EncryptionSystem error.
         new NativeKeyVault().addKey(256, "SECURITYMGRSSO");
         Manager manager = new Manager();
         assertFalse(Files.readString(log.toPath()).contains("EncryptionSystem error"));
         String credential = manager.encrypt("secret", "SSO");
         assertEquals("secret", manager.decrypt(credential));

         // Turning FIPS off after encrypting means the same credential no longer decrypts to the
         // text.
         System.setProperty(JCA.FIPS_PROPERTY, "false");
         assertNotEquals("secret", manager.decrypt(credential));
      } finally {
         // Later tests run without FIPS and log to the default place.
         System.clearProperty(JCA.FIPS_PROPERTY);
         System.clearProperty(Agent.LOG_PROPERTY);
      }
   }
}
