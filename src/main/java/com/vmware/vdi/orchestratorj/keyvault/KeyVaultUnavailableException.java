package com.vmware.vdi.orchestratorj.keyvault;

/**
 * The key vault could not be reached.
 */
public class KeyVaultUnavailableException extends KeyVaultException {
    public KeyVaultUnavailableException(final String message) {
        super(message);
    }
}
