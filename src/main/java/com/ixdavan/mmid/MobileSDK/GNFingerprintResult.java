package com.ixdavan.mmid.MobileSDK;

/**
 * Result of a fingerprint operation: the fingerprint XML, or the failure.
 */
public class GNFingerprintResult extends GNResult {
    private String fingerprintData;

    GNFingerprintResult(GNConfig inConfig) {
        super(inConfig);
    }

    GNFingerprintResult(GNResult inResult) {
        super(inResult);
    }

    public String getFingerprintData() {
        return fingerprintData;
    }

    void setFingerprintData(String inFingerprintData) {
        fingerprintData = inFingerprintData;
    }
}
