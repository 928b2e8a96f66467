package com.vmware.vdi.orchestratorj.keyvault;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Results of the certificate validation process.
 * Contains detailed results from the validation process.
 */
public class CertificateValidationResults {
   private static final Logger log = Logger.getLogger(CertificateValidationResults.class);

   private final X509Certificate[] certificateChain;
   private final String expectedSubjectName;
   private final boolean generatedByKeyVault;
   private final String validationResult;
   private final String endEntityInvalidReasons;
   private final String chainInvalidReasons;
   private final int certErrorBits;
   private final int certInfoBits;
   private final boolean selfSigned;
   private final int chainErrorBits;
   private final int chainInfoBits;
   private final int chainPolicyCode;

   /**
    * Constant names must match the reason tokens exactly, including case, because parseReasons
    * looks them up with valueOf. A token such as "Expired" matches nothing and is only logged.
    */
   private enum InvalidityReason {
      cantCheckRevoked,
      expired,
      invalid,
      nameMismatch,
      noTrust,
      notYetValid,
      partialChain,
      revoked,
      wrongUsage
   }

   // only parsed into booleans when needed
   private boolean cantCheckRevoked = false;
   private boolean expired = false;
   private boolean nameMismatch = false;
   private boolean noTrust = false;
   private boolean notYetValid = false;
   private boolean revoked = false;
   private boolean wrongUsage = false;
   private boolean chainCantCheckRevoked = false;
   private boolean chainExpired = false;
   private boolean chainPartialChain = false;
   private boolean chainNoTrust = false;
   private boolean chainNotYetValid = false;
   private boolean chainRevoked = false;
   private boolean chainInvalid = false;

   /**
    * Set once both reason strings have been read; every flag getter checks it first. Parsing only
    * ever sets flags to true, so a repeated run leaves the same flags.
    */
   private boolean parsed = false;

   /**
    * Parse the invalid reasons.
    *
    * The strings are parsed into separate boolean values for easier access.
    */
   private void parseReasons() {
      if (endEntityInvalidReasons != null && !endEntityInvalidReasons.isEmpty()) {
         // Tokens are separated by a comma and exactly one space. "expired, revoked" yields two
         // reasons, while "expired,revoked" is one unknown token that is logged at debug level and
         // dropped.
         for (String i: endEntityInvalidReasons.split(", ")) {
            try {
               switch (InvalidityReason.valueOf(i)) {
                  case cantCheckRevoked:
                     cantCheckRevoked = true;
                     break;
                  case expired:
                     expired = true;
                     break;
                  case nameMismatch:
                     nameMismatch = true;
                     break;
                  case noTrust:
                     noTrust = true;
                     break;
                  case notYetValid:
                     notYetValid = true;
                     break;
                  case revoked:
                     revoked = true;
                     break;
                  case wrongUsage:
                     wrongUsage = true;
                     break;
                  // These reasons have no end-entity flag, so they are accepted without effect.
                  case invalid:
                  case partialChain:
                  default:
                     break;
               }
            } catch (IllegalArgumentException e) {
               // An unknown token skips only itself; the remaining tokens are still parsed.
               log.debug("Unhandled end-entity certificate invalidity reason: " + i);
            }
         }
      }

      if (chainInvalidReasons != null && !chainInvalidReasons.isEmpty()) {
         for (String i: chainInvalidReasons.split(", ")) {
            try {
               switch (InvalidityReason.valueOf(i)) {
                  case cantCheckRevoked:
                     chainCantCheckRevoked = true;
                     break;
                  case expired:
                     chainExpired = true;
                     break;
                  case noTrust:
                     chainNoTrust = true;
                     break;
                  case notYetValid:
                     chainNotYetValid = true;
                     break;
                  case revoked:
                     chainRevoked = true;
                     break;
                  case partialChain:
                     chainPartialChain = true;
                     break;
                  // Chain reasons without a flag of their own, including invalid, still count
                  // through chainInvalid below.
                  case nameMismatch:
                  default:
                     break;
               }
            } catch (IllegalArgumentException e) {
               log.debug("Unhandled certificate chain invalidity reason: " + i);
            }
         }
         // Any non-empty chain reason string marks the chain invalid, even when none of its tokens
         // is recognised. isNoTrust relies on this.
         chainInvalid = true;
      }

      parsed = true;
   }

   /**
    * @return The certificate error bits.
    */
   public int getCertErrorBits() {
      return certErrorBits;
   }

   /**
    * @return The certificate chain used in the validation, end-entity first.
    */
   public X509Certificate[] getCertificateChain() {
      // The array the constructor received is returned as is, so a change made through it is seen
      // by every holder of this object.
      return certificateChain;
   }

   /**
    * @return The certificate information bits.
    */
   public int getCertInfoBits() {
      return certInfoBits;
   }

   /**
    * @return The certificate chain error bits.
    */
   public int getChainErrorBits() {
      return chainErrorBits;
   }

   /**
    * @return The certificate chain information bits.
    */
   public int getChainInfoBits() {
      return chainInfoBits;
   }

   /**
    * @return Comma separated list of reasons why the certificate chain is invalid.
    */
   public String getChainInvalidReasons() {
      return chainInvalidReasons;
   }

   /**
    * @return The certificate chain policy code.
    */
   public int getChainPolicyCode() {
      return chainPolicyCode;
   }

   /**
    * @return Comma separated list of reasons why the end entity certificate is invalid.
    */
   public String getEndEntityInvalidReasons() {
      return endEntityInvalidReasons;
   }

   /**
    * @return Subject name expected during validation.
    */
   public String getExpectedSubjectName() {
      return expectedSubjectName;
   }

   /**
    * @return If certificate was generated by the Key Vault.
    */
   public boolean isGeneratedByKeyVault() {
      return generatedByKeyVault;
   }

   /**
    * @return If certificate was self signed.
    */
   public boolean isSelfSigned() {
      return selfSigned;
   }

   /**
    * @return Result of the validation process.
    */
   public String getValidationResult() {
      return validationResult;
   }

   /**
    * @return If certificate is valid, i.e. result of the validation process is "OK".
    */
   public boolean isValid() {
      // Compared ignoring case, so "ok" also counts. A null result gives false rather than an
      // exception.
      return "OK".equalsIgnoreCase(validationResult);
   }

   /**
    * @return If the validation process couldn't validate whether the certificate is revoked.
    */
   public boolean isCantCheckRevoked() {
      if (!parsed) {
        parseReasons();
      }
      return cantCheckRevoked;
   }

   /**
    * @return If the certificate has expired. Expiration means {@code notAfter} is in the past.
    */
   public boolean isExpired() {
      if (!parsed) {
        parseReasons();
      }
      return expired;
   }

   /**
    * @return If the certificate has a name mismatch, e.g. the server name doesn't match the name in the certificate.
    */
   public boolean isNameMismatch() {
      if (!parsed) {
        parseReasons();
      }
      return nameMismatch;
   }

   /**
    * @return If there was no trust for the end-entity certificate or the certificate chain has any invalidity reason.
    */
   public boolean isNoTrust() {
      if (!parsed) {
        parseReasons();
      }
      // A chain reason of "expired" alone makes this true as well. The chain-specific flags are
      // folded in here and have no getters of their own.
      return noTrust || chainInvalid;
   }

   /**
    * @return If the certificate is not yet valid, e.g. {@code notBefore} is in the future.
    */
   public boolean isNotYetValid() {
      if (!parsed) {
        parseReasons();
      }
      return notYetValid;
   }

   /**
    * @return If the certificate has been revoked.
    */
   public boolean isRevoked() {
      if (!parsed) {
        parseReasons();
      }
      return revoked;
   }

   /**
    * @return If the certificate has a wrong intended use.
    */
   public boolean isWrongUsage() {
      if (!parsed) {
        parseReasons();
      }
      return wrongUsage;
   }

   /**
    * @return End entity certificate used in the validation.
    */
   public X509Certificate endEntityCertificate() {
      // A null chain gives null. A non-null chain must hold at least one element, because element
      // 0 is read without a length check.
      if (certificateChain == null) {
         return null;
      }
      return certificateChain[0];
   }

   /**
    * Class constructor.
    *
    * @param certificateChain the certificate chain used, end-entity first; can be {@code null}
    * @param expectedSubjectName expected subject name in the certificate
    * @param generatedByKeyVault if the certificate was generated by the Key Vault
    * @param validationResult the result of the validation
    * @param endEntityInvalidReasons reasons why the end entity certificate is invalid
    * @param chainInvalidReasons reasons why the certificate chain is invalid
    * @param certErrorBits the certificate error bits
    * @param certInfoBits the certificate information bits
    * @param chainErrorBits the certificate chain error bits
    * @param chainInfoBits the certificate chain information bits
    * @param chainPolicyCode the certificate chain policy code
    * @param selfSigned if the certificate is self-signed
    */
   CertificateValidationResults(
         X509Certificate[] certificateChain, String expectedSubjectName, boolean generatedByKeyVault,
         String validationResult, String endEntityInvalidReasons, String chainInvalidReasons,
         int certErrorBits, int certInfoBits, int chainErrorBits, int chainInfoBits, int chainPolicyCode,
         boolean selfSigned) {
      this.certificateChain = certificateChain;
      this.expectedSubjectName = expectedSubjectName;
      this.generatedByKeyVault = generatedByKeyVault;
      this.validationResult = validationResult;
      this.endEntityInvalidReasons = endEntityInvalidReasons;
      this.chainInvalidReasons = chainInvalidReasons;
      this.certErrorBits = certErrorBits;
      this.certInfoBits = certInfoBits;
      this.selfSigned = selfSigned;
      this.chainErrorBits = chainErrorBits;
      this.chainInfoBits = chainInfoBits;
      this.chainPolicyCode = chainPolicyCode;
   }
}
