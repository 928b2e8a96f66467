package net.calvero.pae.security.crypto;

import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import org.apache.log4j.Logger;

/**
 * This class becomes the instance of a 'key store' for the password extender to make use of LSEK
 * (Logically Separate Encryption Keys). It initializes the native key vault on first use and
 * populates keys with markers telling the LSEK encryption system which facet to use.
 * 
 */
public class LSEKKeyStore implements KeyStore
{
   protected static final KeyName MASTER_NAME = new KeyName.Constant("local master encryption key");
   protected static final KeyName CONTEXT_NAME = new KeyName.Constant("local storage context");
   protected static final KeyName DERIVED_NAME = new KeyName.Constant("local storage cipher key");
   protected static final KeyName NULL_NAME = new KeyName.Constant(null, null);

   protected static final String DATA = "data";
   protected static final String ENCIPHER = "encipher";

   private volatile static boolean initialized = false;
   private static final int CONTEXT_BITS = 128;

   private static final Logger log = Logger.getLogger(LSEKKeyStore.class);
   protected static final char[] LSEK_MARKER_DATA = DATA.toCharArray();
   protected static final char[] LSEK_MARKER_ENCIPHER = ENCIPHER.toCharArray();

   private static final KeyVault vaultInstance = new NativeKeyVault();

   /**
    * Obtain handle for KeyVault instance, initializing it on first use.
    * @return the key vault, or null if it could not be initialized.
    */
   protected static KeyVault getKeyVaultInstance()
   {
      // The volatile flag lets callers skip the lock once setup has succeeded. Otherwise
      // initialize() checks it again while holding the lock.
      if (!initialized)
         initialize();
      return initialized ? vaultInstance : null;
   }

   /**
    * Runs at most once successfully: the flag is checked again under the lock, and it is set only
    * after all three keys exist. A failed attempt leaves it false, so a later call tries again.
    */
   private static synchronized void initialize()
   {
      if (initialized)
         return;

      // If the native vault cannot start, initialization stops here and the getter returns null.
      if (!vaultInstance.init(false)) {
         return;
      }

      // Create the master, context and derived keys if they don't exist.
      int masterKey = -1;
      int contextKey = -1;
      int derivedKey = -1;

      // Keys are created in this order because the derived key is built from the master and
      // context keys. A latest generation of zero or less is treated as missing.
      try {
         masterKey = vaultInstance.latest(MASTER_NAME);
         if (masterKey <= 0)
            masterKey = vaultInstance.addMaster(MASTER_NAME.getName());

         contextKey = vaultInstance.latest(CONTEXT_NAME);
         if (contextKey <= 0)
            contextKey = vaultInstance.addContext(CONTEXT_BITS, CONTEXT_NAME.getName());

         derivedKey = vaultInstance.latest(DERIVED_NAME);
         if (derivedKey <= 0)
            derivedKey = vaultInstance.deriveKey(DERIVED_NAME.getName(), MASTER_NAME, CONTEXT_NAME);

         initialized = true;
      } catch (KeyVaultException e) {
         log.error("Unable to initialize keyvault: " + e.getMessage());
      }

      if (log.isDebugEnabled())
         log.debug("Initialize LSEK: master=" + masterKey + ", context=" + contextKey + ", derived="
               + derivedKey);
   }

   /**
    * Returns false when the vault is unavailable or the name is unknown. On success, key.value is
    * set to one of the shared marker arrays.
    */
   public boolean populateKey(Key key)
   {
      KeyVault vault = getKeyVaultInstance();
      if (vault == null) {
         return false;
      }

      String kvName = key.getName();
      if (DATA.equals(kvName)) {
         // Marker for caller to know which facet to use.
         key.value = LSEK_MARKER_DATA;
         return true;
      }

      if (ENCIPHER.equals(kvName)) {
         // Standard LSEK encipher/decipher, optionally with a specific derived key generation.
         int derivedGen = key.getGeneration();
         int latest = vault.latest(DERIVED_NAME);
         // A generation of zero or less means "use the latest", and the chosen generation is
         // written back into the key. For example, gen 0 with latest 3 becomes gen 3.
         if (derivedGen <= 0) {
            derivedGen = latest;
            // Update generation to that which will be used by encryption.
            key.setGeneration(derivedGen);
         }
         // A generation newer than the vault holds is rejected. For example, gen 5 with latest 3
         // returns false.
         if (derivedGen > 0 && latest < derivedGen) {
            log.error("LSEK encipher generation does not exist: " + derivedGen);
            return false;
         }
         // Marker for caller to know which facet to use.
         key.value = LSEK_MARKER_ENCIPHER;
         return true;
      }

      // Unknown key names are not supported.
      return false;
   }
}
