package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a fingerprint operation.
 */
public interface GNFingerprintResultReady {
    void GNResultReady(GNFingerprintResult result);
}
