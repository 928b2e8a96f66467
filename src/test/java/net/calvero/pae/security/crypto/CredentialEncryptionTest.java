package net.calvero.pae.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.ChildJvm;

class CredentialEncryptionTest {
   private final Manager manager = new Manager();

   @Test
   void cmdEncryptThenCmdDecryptWithTheSsoKey() throws Exception {
      ChildJvm encrypted = ChildJvm.run(CmdEncrypt.class.getName(), "secret", "SSO");
      assertEquals(0, encrypted.exitCode, encrypted.err);
      String credential = encrypted.out.trim();
      // The tag names the system, key and generation: AES, key SSO, generation 1.
      assertTrue(credential.startsWith("{AES-SSO#1}"), credential);

      ChildJvm decrypted = ChildJvm.run(CmdDecrypt.class.getName(), credential);
      assertEquals("secret", decrypted.out.trim());
   }

   @Test
   void cmdEncryptRefusesUnknownKeysAndWrongArgumentCounts() throws Exception {
      // Without a key name the Global key is used, and no Global key exists here.
      ChildJvm global = ChildJvm.run(CmdEncrypt.class.getName(), "secret");
      assertNotEquals(0, global.exitCode);
      assertTrue(global.err.contains("Unable to encrypt for key Global - no valid keys found."), global.err);

      ChildJvm usage = ChildJvm.run(CmdEncrypt.class.getName(), "a", "b", "c");
      assertEquals(1, usage.exitCode);
      assertTrue(usage.err.contains("ERROR: Usage: CmdEncrypt"), usage.err);
   }

   @Test
   void cmdDecryptPrintsUntaggedTextUnchanged() throws Exception {
      // Text without a tag is printed as given.
      assertEquals("plain-text", ChildJvm.run(CmdDecrypt.class.getName(), "plain-text").out.trim());
   }

   @Test
   void ssoRoundTripsEveryLengthWithFreshSaltAndPadding() {
      String text = "0123456789abcdefghijklmnopqrstuvwxyzABCD";
      // Lengths sit on both sides of the 16-byte AES block, and 0 covers empty input.
      for (int length : new int[] { 0, 1, 15, 16, 17, 40 }) {
         String plain = text.substring(0, length);
         String credential = manager.encrypt(plain, "SSO");
         assertEquals(plain, manager.decrypt(credential), "length " + length);
      }
      // A fresh salt per call makes two encryptions of the same text differ.
      assertNotEquals(manager.encrypt("secret", "SSO"), manager.encrypt("secret", "SSO"));
      // Binary data with an embedded NUL must round-trip byte for byte.
      byte[] block = "sixteen\0bytes!!!".getBytes();
      assertArrayEquals(block, manager.getData(manager.putData(block, "SSO")));
   }

   @Test
   void aTagNamingAnUnknownKeyIsRefused() {
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> manager.decrypt("{AES-Global#1}AAAA"));
      assertTrue(e.getMessage().endsWith("no valid keys found."), e.getMessage());
   }

   @Test
   void alreadyEncryptedInputIsKeptOrReEncrypted() {
      String credential = manager.encrypt("secret", "SSO");
      // With the last flag true, an already tagged input is returned as is. With false it is
      // encrypted again, yet one decrypt still gives the plain text.
      assertEquals(credential, manager.encrypt(credential, "SSO", "", 0, true));
      String again = manager.encrypt(credential, "SSO", "", 0, false);
      assertNotEquals(credential, again);
      assertEquals("secret", manager.decrypt(again));
   }

   @Test
   void encryptionUtilityUsesTheSsoKeyAndTheProtectionLevel() {
      assertNull(EncryptionUtility.encrypt(null));
      assertNull(EncryptionUtility.decrypt(null));
      assertEquals("secret", EncryptionUtility.decrypt(EncryptionUtility.encrypt("secret")));
      try {
         // The protection level is static. Level 0 returns text unchanged, level 1 encrypts with
         // the SSO key, and finally resets it to 0 for other tests.
         EncryptionUtility.setProtectionLevel(0);
         assertEquals("secret", EncryptionUtility.encryptIfProtectible("secret"));
         EncryptionUtility.setProtectionLevel(1);
         String protectedText = EncryptionUtility.encryptIfProtectible("secret");
         assertTrue(protectedText.startsWith("{AES-SSO#"), protectedText);
         assertEquals("secret", EncryptionUtility.decrypt(protectedText));
      } finally {
         EncryptionUtility.setProtectionLevel(0);
      }
   }

   @Test
   void encryptionSystemFactoryKnowsAesAndLsekOnly() {
      assertTrue(EncryptionSystemFactory.GetEncryptionSystem("aes") instanceof EncryptionSystem_AES_256_CBC);
      assertTrue(EncryptionSystemFactory.GetEncryptionSystem("Lsek") instanceof EncryptionSystem_LSEK);
      // Names match regardless of case; any other name throws.
      assertThrows(IllegalArgumentException.class, () -> EncryptionSystemFactory.GetEncryptionSystem("DES"));
   }

   @Test
   void citrixPasswordCryptScramblesAsDocumented() throws Exception {
      // "ab", seed 0x10: length+1 = 0003, seed 10, 'a' ^ (0x10 | 0x43) = 32, 'b' ^ 0x32 ^ 0x10 = 40
      assertEquals("0003103240", CitrixPasswordCrypt.encrypt("ab", 0x10));
      String printed = ChildJvm.run(CitrixPasswordCrypt.class.getName()).out.trim();
      // The no-argument main scrambles a 12-character text: 000d is 13, the length plus 1. It
      // prints 2 seed digits plus 2 per character, 2 + 24 = 26 hex digits.
      assertTrue(printed.matches("000d[0-9a-f]{26}"), printed);
   }

   @Test
   void testProgramRoundTripsSsoBeforeItsDesLinesStopIt() throws Exception {
      ChildJvm run = ChildJvm.run(net.calvero.pae.security.crypto.Test.class.getName());
      String[] lines = run.out.split("\\R");
      // The program prints the SSO credential and then its decryption before the DES request
      // fails.
      assertTrue(lines[0].startsWith("{AES-SSO#1}"), run.out);
      assertEquals("Password2005", lines[1]);
      assertTrue(run.err.contains("Request for unknown encryption system DES"), run.err);
   }
}
