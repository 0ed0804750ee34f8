package com.ixdavan.mmid.MobileSDK;

/**
 * Implemented by a result receiver that also wants the status updates of its operation.
 */
public interface GNOperationStatusChanged {
    void GNStatusChanged(GNStatus status);
}
