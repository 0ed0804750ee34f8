package com.ixdavan.mmid.MobileSDK;

/**
 * Receives progress and debug messages from the fingerprinting and web services code.
 */
interface FPXCallback {
    void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone);

    void fpxDebugMsg(String msg);
}
