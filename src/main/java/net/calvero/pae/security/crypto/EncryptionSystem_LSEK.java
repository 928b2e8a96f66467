package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class uses the KeyVault interface to implement the LSEK. Encryption and decryption use
 * the derived local storage cipher key held by the key vault, and data items are stored in the
 * key vault under generated references.
 * 
 */
public class EncryptionSystem_LSEK implements EncryptionSystem
{
   /**
    * Unlike the AES system, the key material never leaves the vault. The Key carries only a marker
    * and a generation.
    */
   private static final Logger log = Logger.getLogger(EncryptionSystem_LSEK.class);
   private static final Random random = new Random();
   private static final String CHARSET_NAME = "UTF-8";
   private static final String DATA_REF_PREFIX = "DataRef-";

   private static String generateDataRef()
   {
      byte[] dataRefBytes = new byte[6];
      synchronized (random) {
         random.nextBytes(dataRefBytes);
      }
      String base64 = Base64.encodeToString(dataRefBytes);
      // NB: Base64 string could contain characters such as slashes, pluses or equal signs.
      return DATA_REF_PREFIX + base64;
   }

   public byte[] decrypt(Key key, byte[] in)
   {
      KeyVault vault = LSEKKeyStore.getKeyVaultInstance();
      if (vault == null) {
         log.error("Unable to decrypt: KeyVault unavailable");
         return null;
      }

      // Decrypt.
      if (key.getValue() == LSEKKeyStore.LSEK_MARKER_ENCIPHER) {
         KeyName encipherKey = new KeyName(LSEKKeyStore.DERIVED_NAME);
         // The generation recorded in the key selects which derived-key version deciphers the
         // input.
         encipherKey.setGen(key.getGeneration());
         try {
            return vault.decipher(encipherKey, in);
         } catch (KeyVaultException e) {
            log.error("Unable to decrypt: " + e.getMessage());
            return null;
         }
      }

      // Shouldn't be here...
      if (log.isDebugEnabled())
         log.debug("Unsupported key value, caller was:", new Exception());
      return null;
   }

   public String decrypt(Key key, String in)
   {
      try {
         byte[] cipherText = Base64.decodeFromString(in);
         byte[] plainText = decrypt(key, cipherText);
         return plainText != null ? new String(plainText, CHARSET_NAME) : null;
      } catch (Exception e) {
         log.error("Decryption failed (" + e + ")");
         return null;
      }
   }

   public byte[] encrypt(Key key, byte[] in)
   {
      KeyVault vault = LSEKKeyStore.getKeyVaultInstance();
      if (vault == null) {
         log.error("Unable to encrypt: KeyVault unavailable");
         return null;
      }

      // Encrypt.
      if (key.getValue() == LSEKKeyStore.LSEK_MARKER_ENCIPHER) {
         try {
            return vault.encipher(LSEKKeyStore.DERIVED_NAME.getName(), in);
         } catch (KeyVaultException e) {
            log.error("Unable to encrypt: " + e.getMessage());
         }
      }

      // Shouldn't be here...
      if (log.isDebugEnabled())
         log.debug("Unsupported key value, caller was:", new Exception());
      return null;
   }

   public String encrypt(Key key, String in)
   {
      try {
         byte[] plainText = in.getBytes(CHARSET_NAME);
         byte[] cipherText = encrypt(key, plainText);
         return cipherText != null ? Base64.encodeToString(cipherText) : null;
      } catch (Exception e) {
         log.error("Encryption failed (" + e + ")");
         return null;
      }
   }

   public byte[] getData(Key key, String ref)
   {
      KeyVault vault = LSEKKeyStore.getKeyVaultInstance();
      if (vault == null) {
         log.error("Unable to decrypt: KeyVault unavailable");
         return null;
      }
      // The ref must be the string returned by putData. The key's generation selects the stored
      // version.
      return readData(vault, key, ref);
   }
   
   private byte[] readData(KeyVault vault, Key key, String ref) {
      KeyName dataKey;
      try {
         dataKey = new KeyName(ref);
         dataKey.setGen(key.getGeneration());
         return vault.getData(dataKey);
      } catch (KeyVaultException e) {
         log.error("Unable to get data: " + e.getMessage());
         return null;
      }
   }
   
   public String putData(Key key, byte[] in)
   {
      KeyVault vault = LSEKKeyStore.getKeyVaultInstance();
      if (vault == null) {
         log.error("Unable to decrypt: KeyVault unavailable");
         return null;
      }
      return writeData(vault, key, in);
   }

   private String writeData(KeyVault vault,  Key key, byte[] in)  {
      try {
         // The ref is random and has the "DataRef-" prefix, which lets removeGenerations tell data
         // items apart from keys in the vault listing.
         String ref = generateDataRef();
         int gen = vault.putData(in, ref, LSEKKeyStore.DERIVED_NAME.getName());
         // The generation the vault assigns is written back into the caller's key. getData needs
         // it to read this item again.
         key.setGeneration(gen);
         return ref;
      } catch (KeyVaultException e) {
         log.error("Unable to put data: " + e);
         return null;
      }
   }

   /**
    * dataRefs holds the refs to keep, without generation suffixes. Returns how many items were
    * removed, or 0 if the vault is unavailable.
    */
   public int clearData(Set<String> dataRefs) {
      KeyVault vault = LSEKKeyStore.getKeyVaultInstance();
      if (vault == null) {
         log.error("Unable to clear: KeyVault unavailable");
         return 0;
      }
      return removeGenerations(vault, dataRefs);
   }
   
   private int removeGenerations(KeyVault vault, Set<String> dataRefs) {
      // Iterate through all the data items and delete all generations
      // of any data items that are not in the given set.
      Set<String> refs = new HashSet<String>();
      int total = 0;
      for (String item : vault.list(LSEKKeyStore.NULL_NAME))
      {
         // Items start with DATA_REF as a mechanism of making them distinguishable.
         if (!item.startsWith(DATA_REF_PREFIX))
            continue;

         // Strip the generation number.
         String ref = item.substring(0, item.lastIndexOf('#'));
         if (dataRefs.contains(ref)) {
            if (log.isTraceEnabled())
               log.trace("Keeping KeyVault item: " + item);
         } else {
            // Refs are gathered first and removed only after the listing is finished. The set
            // collapses several generations of one ref into one removal call.
            refs.add(ref);
         }
      }
      for (String ref : refs) {
         if (log.isDebugEnabled())
            log.debug("Removing all generations of KeyVault item: " + ref);
         total += vault.removeData(ref);
      }
      return total;
   }
}
