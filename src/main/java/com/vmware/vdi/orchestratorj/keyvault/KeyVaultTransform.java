package com.vmware.vdi.orchestratorj.keyvault;

import com.vmware.vdi.commonutils.JCA;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Parses a NAME/MODE/PADDING spec and carries an optional IV and salt. Mode and padding default by
 * algorithm when left out.
 */
public class KeyVaultTransform {
	private static final String SEPARATOR = "/"; // between names in specs
	private SecureRandom secureRandom;

	/**
	 * Supported cipher algorithm names
	 */
	public enum EncryptionName {
		AES,
		RSA;

		/**
		 * Matching ignores case because the constants are upper case: "aes" gives AES.
		 */
		public static EncryptionName fromString(String s) {
			return EncryptionName.valueOf(s.toUpperCase());
		}
	}

	/**
	 * Supported cipher feedback modes.
	 */
	public enum EncryptionMode {
		/**
		 * These integer codes are what toPropertyBag writes as KP_MODE, so changing one changes
		 * the serialized form.
		 */
		CBC(1),	/** Cipher Block Chaining mode */
		ECB(2),	/** Electronic Code Book mode */
		OFB(3),	/** Output Feed Back mode */
		CFB(4),	/** Cipher Feed Back mode */
		CTS(5);	/** Cipher Text Stealing mode */

		private final int mode;

		private EncryptionMode(int mode) {
			this.mode = mode;
		}

		public int asInteger() {
			return mode;
		}

		public String asIntegerString() {
			return Integer.toString(mode);
		}

		public static EncryptionMode fromString(String s) {
			return EncryptionMode.valueOf(s.toUpperCase());
		}

		public static EncryptionMode fromValue(int n) {
			for (EncryptionMode md : EncryptionMode.values()) {
				if (md.asInteger() == n) {
					return md;
				}
			}
			throw new IllegalArgumentException(Integer.toString(n));
		}
	}

	/**
	 * Supported padding modes.
	 */
	public enum EncryptionPadding {
		/**
		 * These integer codes are written as KP_PADDING, so changing one changes the serialized
		 * form.
		 */
		NoPadding(0),		/** No padding */
		PKCS5Padding(1),	/** PKCS5 specified padding */
		RandomPadding(2),	/** Random padding. Last byte of the padding will indicate total number of padding bytes added. */
		ZeroPadding(3);		/** With this padding, the block is filled up with 0(zeros). */

		private final int padding;

		private EncryptionPadding(int padding) {
			this.padding = padding;
		}

		public int asInteger() {
			return padding;
		}

		public String asIntegerString() {
			return Integer.toString(padding);
		}

		/**
		 * The names are mixed case, so an equalsIgnoreCase loop is used instead of valueOf on an
		 * upper-cased string.
		 */
		public static EncryptionPadding fromString(String s) {
			for (EncryptionPadding md : EncryptionPadding.values()) {
				if (md.name().equalsIgnoreCase(s)) {
					return md;
				}
			}
			throw new IllegalArgumentException(s);
		}

		public static EncryptionPadding fromValue(int n) {
			for (EncryptionPadding md : EncryptionPadding.values()) {
				if (md.asInteger() == n) {
					return md;
				}
			}
			throw new IllegalArgumentException(Integer.toString(n));
		}
	}

	private final EncryptionName	encryptionName;		// Cipher name
	private final EncryptionMode	encryptionMode;		// Cipher mode
	private final EncryptionPadding	encryptionPadding;	// Cipher padding
	private byte[] iv;									// Optional initializing vector
	private byte[] salt;								// Optional salt

	/**
	 * Construct a transform with the given specification and no initialization parameters.
	 * This is equivalent to calling KeyVaultTransform(spec, null, null).
	 * @param spec transform specification, must not be null
	 */
	public KeyVaultTransform(String spec) throws KeyVaultException {
		this(spec, /* iv */null, /* salt */null);
	}

	/**
	 * Construct a transform with specified algorithm, mode, padding and initialization parameters.
	 * If mode or padding are not specified, defaults are used:
	 *    AES/CBC/NoPadding
	 *    RSA/ECB/PKCS5Padding
	 * @param spec transform specification, must not be null
	 * @param iv transform initialization vector, may be null
	 * @param salt transform key salt, may be null
	 */
	public KeyVaultTransform(String spec, byte[] iv, byte[] salt) throws KeyVaultException {
		if (spec == null) {
			throw new KeyVaultException("Empty transform specification");
		}

		// Limit 3 leaves extra separators in the padding part: "AES/CBC/NoPadding/x" yields
		// padding "NoPadding/x", which is rejected. An empty spec gives one empty element and
		// fails as an invalid algorithm.
		String transVec[] = spec.split("[" + SEPARATOR + "]", 3);
		if (transVec.length == 0) {		// Should not happen
			throw new KeyVaultException("Invalid transform specification: " + spec);
		}

		// Get Transform name
		EncryptionName name;
		try {
			name = EncryptionName.fromString(transVec[0]);
		} catch (IllegalArgumentException iae) {
			throw new KeyVaultException("Invalid algorithm in transform specification: " + iae.getMessage());
		}

		// Get Transform mode
		EncryptionMode mode = EncryptionName.RSA.equals(name)
				? EncryptionMode.ECB // RSA
				: EncryptionMode.CBC; // AES
		if (transVec.length > 1) {
			try {
				mode = EncryptionMode.fromString(transVec[1]);
			} catch (IllegalArgumentException iae) {
				throw new KeyVaultException("Invalid mode in transform specification: " + iae.getMessage());
			}
		}

		// Get Transform padding
		EncryptionPadding padding = EncryptionName.RSA.equals(name)
				? EncryptionPadding.PKCS5Padding // RSA
				: EncryptionPadding.NoPadding; // AES
		if (transVec.length > 2) {
			try {
				padding = EncryptionPadding.fromString(transVec[2]);
			} catch (IllegalArgumentException iae) {
				throw new KeyVaultException("Invalid padding in transform specification: " + iae.getMessage());
			}
		}

		encryptionName = name;
		encryptionMode = mode;
		encryptionPadding = padding;
		this.iv   = iv;
		this.salt = salt;
	}

	public byte[] getIV() {
		return iv;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setIV(byte[] initializationVector) {
		iv = initializationVector;
	}

	/**
	 * Generate a new random initialization vector for the transform.
	 * @param lengthBits initialization vector length in bits
	 */
	public void setIV(int lengthBits) {
		// The generator is created on first use and then reused by both setIV and setSalt.
		if (secureRandom == null) {
			secureRandom = JCA.newSecureRandom();
		}
		// Bits are truncated to whole bytes: 128 gives 16 bytes and 100 gives 12.
		iv = new byte[lengthBits / 8];
		secureRandom.nextBytes(iv);
	}

	public void setSalt(byte[] saltValue) {
		salt = saltValue;
	}

	/**
	 * Generate a new random key salt for the transform.
	 * @param lengthBits salt size; lengthBits / 16 bytes are generated
	 */
	public void setSalt(int lengthBits) {
		if (secureRandom == null) {
			secureRandom = JCA.newSecureRandom();
		}
		salt = new byte[lengthBits / 16];
		secureRandom.nextBytes(salt);
	}

	/**
	 * Create a property bag with the key and algorithm parameters.
	 * Mode and padding are omitted when they are CBC and NoPadding.
	 * @return Property bag with transform parameters
	 */
	public PropertyBag toPropertyBag() {
		PropertyBag propertyBag = new PropertyBag();
		// CBC and NoPadding are omitted, so a reader of the bag must assume them when absent. RSA
		// with its defaults writes KP_MODE 2 and KP_PADDING 1. Empty IV or salt arrays are also
		// left out.
		if (!EncryptionMode.CBC.equals(encryptionMode)) {
			propertyBag.add("KP_MODE", encryptionMode.asIntegerString());
		}
		if (!EncryptionPadding.NoPadding.equals(encryptionPadding)) {
			propertyBag.add("KP_PADDING", encryptionPadding.asIntegerString());
		}
		if (iv != null && iv.length > 0) {
			propertyBag.addBinary("KP_IV", iv);
		}
		if (salt != null && salt.length > 0) {
			propertyBag.addBinary("KP_SALT", salt);
		}
		return propertyBag;
	}

	/**
	 * Return this transform as specification string
	 * @return Transform specification
	 */
	public String toSpec() {
		return encryptionName.name() + SEPARATOR + encryptionMode.name() + SEPARATOR + encryptionPadding.name();
	}

	/**
	 * Return this transform string representation
	 * @return Transform string
	 */
	@Override
	public String toString() {
		// Printing the unsigned value in hex drops leading zero bytes: {0x00, 0x1F} prints "1f".
		String ivString = (iv != null ? new BigInteger(1, iv).toString(16) : "00");
		String saltString = (salt!= null ? new BigInteger(1, salt).toString(16) : "00");
		return "KeyVaultTransform[" + this.toSpec() + 
				", iv=" + ivString + 
				", salt=" + saltString + "]";
	}
}
