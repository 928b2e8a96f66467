package com.vmware.vdi.orchestratorj.keyvault;

import java.security.KeyStore;

/**
 * Says which key vault certificate entry a {@link KeyVaultKeyStore} serves, and for whom.
 */
public class KeyVaultKeyStoreParams implements KeyStore.ProtectionParameter {
    private final String callerName;
    private final String containerName;
    private final String entryName;
    private final KeyVault.ChainSelectionMode selectionMode;
    private final boolean dynamic;

    /**
     * @param callerName name logged for the caller
     * @param containerName certificate store, null for the default one
     * @param entryName friendly name of the certificate, also the alias of the entry
     * @param selectionMode how the chain is chosen when several certificates match
     * @param dynamic true to read these parameters again on each call
     */
    public KeyVaultKeyStoreParams(final String callerName, final String containerName, final String entryName,
            final KeyVault.ChainSelectionMode selectionMode, final boolean dynamic) {
        this.callerName = callerName;
        this.containerName = containerName;
        this.entryName = entryName;
        this.selectionMode = selectionMode;
        this.dynamic = dynamic;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getEntryName() {
        return entryName;
    }

    public KeyVault.ChainSelectionMode getSelectionMode() {
        return selectionMode;
    }

    public boolean isDynamic() {
        return dynamic;
    }
}
