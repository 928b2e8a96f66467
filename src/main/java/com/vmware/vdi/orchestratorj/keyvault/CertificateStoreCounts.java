package com.vmware.vdi.orchestratorj.keyvault;

/**
 * Counts of the certificates a store holds under one friendly name.
 */
public class CertificateStoreCounts {
    /** certificates checked */
    public final int total;
    /** certificates currently valid */
    public final int valid;
    /** certificates outside their validity period */
    public final int exValidityPeriod;

    public CertificateStoreCounts(final int total, final int valid, final int exValidityPeriod) {
        this.total = total;
        this.valid = valid;
        this.exValidityPeriod = exValidityPeriod;
    }
}
