package com.ixdavan.mmid.MobileSDK;

/**
 * Result of a recognize or search operation: the fingerprint it used, if any, and the responses
 * found.
 */
public class GNSearchResult extends GNFingerprintResult {
    private GNSearchResponse[] responses;

    GNSearchResult(GNConfig inConfig) {
        super(inConfig);
    }

    GNSearchResult(GNResult inResult) {
        super(inResult);
    }

    /**
     * @return the responses, or null when nothing was found
     */
    public GNSearchResponse[] getResponses() {
        return responses;
    }

    void setResponses(GNSearchResponse[] inResponses) {
        responses = inResponses;
    }
}
