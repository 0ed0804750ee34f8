package com.ixdavan.mmid.MobileSDK;

/**
 * An operation held by GNOperationQueue.
 */
interface GNOperation {
    void executeOperation();

    void reportLoginError(GNResult result);
}
