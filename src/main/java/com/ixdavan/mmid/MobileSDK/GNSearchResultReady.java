package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a recognize or search operation.
 */
public interface GNSearchResultReady {
    void GNResultReady(GNSearchResult result);
}
