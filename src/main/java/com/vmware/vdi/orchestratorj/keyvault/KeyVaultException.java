/*
 * Checked exception with a message only, for key vault data and access errors.
 */
package com.vmware.vdi.orchestratorj.keyvault;

public class KeyVaultException extends Exception {
    public KeyVaultException(final String message) {
        super(message);
    }
}
