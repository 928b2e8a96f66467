package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import gnu.crypto.mac.MacFactory;
import gnu.crypto.mode.IMode;
import gnu.crypto.mode.ModeFactory;
import gnu.crypto.prng.PBKDF2;

import java.security.SecureRandom;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class implements an algorithm, combining AES 256bit encryption in CBC mode with
 * padding. The padding prepends random non-zero bytes and a zero separator to the clear text.
 * Additionally, an initial random salt value is stored in the output and used as a salt value when
 * deriving the encryption key and IV from the supplied password. In FIPS mode, the key vault
 * performs the encryption with a derived key instead.
 * 
 */
public class EncryptionSystem_AES_256_CBC extends AbstractEncryptionSystem
{
   private static final Logger log = Logger.getLogger(EncryptionSystem_AES_256_CBC.class);

   private static final KeyVault vaultInstance = new NativeKeyVault();

   private static final SecureRandom random = JCA.newSecureRandom();
   
   private static final KeyName keyName = new KeyName.Constant("SECURITYMGRSSO");
   private static final KeyVault.HashAlgorithm hashAlgorithm = KeyVault.HashAlgorithm.SHA1;

   /**
    * CBC works on whole 16-byte blocks. pad() always returns a multiple of this, and decrypt()
    * rejects any body that is not.
    */
   public static final int BLOCK_SIZE = 16;

   /**
    * 32 bytes is the 256-bit AES key. PBKDF2 produces 48 bytes, split into this key and a 16-byte
    * IV.
    */
   public static final int KEY_SIZE = 32;

   /**
    * The salt is stored in clear as the first 8 bytes of the output, so decryption can derive the
    * same key and IV.
    */
   public static final int SALT_SIZE = 8;

   public static final int PBKDF2_ITERATIONS = 1500;

   /**
    * No bounds check is made, so an out-of-range index throws ArrayIndexOutOfBoundsException.
    */
   public static void copyBytes(byte[] from, byte[] to, int fromindex, int len, int toindex)
   {
      for (int i = 0; i < len; i++)
         to[toindex + i] = from[fromindex + i];
   }

   public int getBlockSize()
   {
      return BLOCK_SIZE;
   }
   
   private byte[] pad(byte[] clear)
   {
      // Padding algorithm as follows
      // Let B = block size (16)
      // Let b = clear text byte count
      // Let y = the minimum number such that y mod B == 0 and y >= b+1
      // Prepend y-(b+1) random non-zero bytes followed by a zero byte to the clear text

      int numBlocks = clear.length / getBlockSize() + 1;
      int remainder = clear.length % getBlockSize();

      byte[] pad = new byte[BLOCK_SIZE];
      random.nextBytes(pad);
      // Random pad bytes are forced non-zero so that the first zero in the decrypted block is
      // always the separator.
      for (int i = 0; i < pad.length; i++)
         if (pad[i] == 0)
            pad[i] = (byte) 0xFF;

      byte[] output = new byte[numBlocks * BLOCK_SIZE];
      copyBytes(pad, output, 0, BLOCK_SIZE - remainder - 1, 0);
      output[BLOCK_SIZE - remainder - 1] = 0;
      copyBytes(clear, output, 0, clear.length, BLOCK_SIZE - remainder);
      return output;
   }

   public byte[] encrypt(char[] password, byte[] in)
   {
      byte[] leading = new byte[SALT_SIZE]; // Salt used for PBKDF2 deriving key and IV.
      byte[] padded = pad(in); // Pad to block size, adding a zero separator in the process.
      byte[] result = new byte[padded.length]; // Final allocation for the encrypted text.

      try {
        // In FIPS mode, the vault derives the key from keyName, so the password argument is not
        // used on this path.
        if ( JCA.isFips() ) {
            result = vaultInstance.encipherWithDerivedKey(keyName,
                                                          hashAlgorithm,
                                                          PBKDF2_ITERATIONS,
                                                          leading,
                                                          padded);
        } else {
            PBKDF2 pbkdf2engine = new PBKDF2(MacFactory.getInstance("HMAC-SHA1"));
            HashMap pbkdf2params = new HashMap();
            byte[] keyMaterial = new byte[KEY_SIZE + BLOCK_SIZE];

            // Generate random content for leading bytes.
            random.nextBytes(leading);

            // Extract encryption key and IV from password + salt.
            pbkdf2params.put("gnu.crypto.pbe.iteration.count", PBKDF2_ITERATIONS);
            pbkdf2params.put("gnu.crypto.pbe.password", password);
            pbkdf2params.put("gnu.crypto.pbe.salt", leading);
            pbkdf2engine.init(pbkdf2params);
            pbkdf2engine.nextBytes(keyMaterial, 0, keyMaterial.length);

            byte[] keyBytes = new byte[KEY_SIZE];
            byte[] ivBytes = new byte[BLOCK_SIZE];
            copyBytes(keyMaterial, keyBytes, 0, KEY_SIZE, 0);
            copyBytes(keyMaterial, ivBytes, KEY_SIZE, BLOCK_SIZE, 0);
            // A new engine is built on every call, so CBC chaining state never carries over
            // between messages.
            IMode engine = ModeFactory.getInstance("cbc", "aes", BLOCK_SIZE);

            pbkdf2params.clear();
            pbkdf2params.put("gnu.crypto.mode.iv", ivBytes);
            pbkdf2params.put("gnu.crypto.cipher.key.material", keyBytes);
            pbkdf2params.put("gnu.crypto.mode.state", IMode.ENCRYPTION);
            engine.init(pbkdf2params);

            // Encrypt the plaintext message.            
            int i = 0;
            // The padded length is a multiple of BLOCK_SIZE, so each update consumes exactly one
            // full block.
            while (i < result.length) {
               engine.update(padded, i, result, i);
               i = i + BLOCK_SIZE;
            }
        }
        
      } catch (Exception e) {
         log.error("Encryption failed - " + e.getMessage());
         if (log.isDebugEnabled())
            log.debug("Encryption failed - " + e, e);
         return null;
      }

      // Concat leading and encrypted content to make final result.
      byte[] output = new byte[result.length + leading.length];
      copyBytes(leading, output, 0, leading.length, 0);
      copyBytes(result, output, 0, result.length, leading.length);
      
      return output;
   }

   public byte[] decrypt(char[] password, byte[] in)
   {
      byte[] retval = null;
      try {
         byte[] leading = new byte[SALT_SIZE];

         // The smallest valid message is 24 bytes: the salt plus one block.
         if (in.length < SALT_SIZE + BLOCK_SIZE) {
            throw new RuntimeException("Message too short: len=" + in.length);
         }

         // The body after the salt must be whole blocks. For example, 40 bytes leaves 32 and
         // passes, while 41 leaves 33 and is rejected.
         if ((in.length - SALT_SIZE) % BLOCK_SIZE != 0) {
            throw new RuntimeException("Incorrect message size: len=" + in.length);
         }

         copyBytes(in, leading, 0, SALT_SIZE, 0);

         byte[] ciphertext = new byte[in.length - SALT_SIZE];
         copyBytes(in, ciphertext, SALT_SIZE, ciphertext.length, 0);
         byte[] padded = new byte[ciphertext.length];

         if( JCA.isFips() ) {
        	padded = vaultInstance.decipherWithDerivedKey(keyName,
                                                          hashAlgorithm,
                                                          PBKDF2_ITERATIONS,
                                                          leading,
                                                          ciphertext); 
         } else {        
            // Regenerate IV and key
            PBKDF2 pbkdf2engine = new PBKDF2(MacFactory.getInstance("HMAC-SHA1"));
            HashMap pbkdf2params = new HashMap();
            byte[] keyMaterial = new byte[KEY_SIZE + BLOCK_SIZE];
            pbkdf2params.put("gnu.crypto.pbe.iteration.count", PBKDF2_ITERATIONS);
            pbkdf2params.put("gnu.crypto.pbe.password", password);
            pbkdf2params.put("gnu.crypto.pbe.salt", leading);
            pbkdf2engine.init(pbkdf2params);
            pbkdf2engine.nextBytes(keyMaterial, 0, keyMaterial.length);
            byte[] keyBytes = new byte[KEY_SIZE];
            byte[] ivBytes = new byte[BLOCK_SIZE];
            copyBytes(keyMaterial, keyBytes, 0, KEY_SIZE, 0);
            copyBytes(keyMaterial, ivBytes, KEY_SIZE, BLOCK_SIZE, 0);
            IMode engine = ModeFactory.getInstance("cbc", "aes", BLOCK_SIZE);
            pbkdf2params.clear();
            pbkdf2params.put("gnu.crypto.mode.iv", ivBytes);
            pbkdf2params.put("gnu.crypto.cipher.key.material", keyBytes);
            pbkdf2params.put("gnu.crypto.mode.state", IMode.DECRYPTION);
            engine.init(pbkdf2params);

            // Decrypt the plaintext message.            
            int i = 0;
            while (i < padded.length) {
               engine.update(ciphertext, i, padded, i);
               i = i + BLOCK_SIZE;
            }
         }

         // Strip everything up to and including the first zero byte.
         int start = 0;
         int length = padded.length;
         // If no zero byte is found, start stays 0 and the whole decrypted buffer is returned.
         for (int j = 0; j < padded.length; j++) {
            if (padded[j] == 0) {
               start = j + 1;
               length -= j + 1;
               break;
            }
         }
         retval = new byte[length];
         copyBytes(padded, retval, start, length, 0);
      } catch (Exception e) {
         log.error("Decryption failed - " + e.getMessage());
         if (log.isDebugEnabled())
            log.debug("Decryption failed - " + e, e);
         // Return null to indicate failure.
         retval = null;
      }
      return retval;
   }

}
