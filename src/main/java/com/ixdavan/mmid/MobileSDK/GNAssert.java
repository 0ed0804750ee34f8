package com.ixdavan.mmid.MobileSDK;

/**
 * Internal consistency checks. A failed check throws, which the operation tasks turn into error
 * 1000.
 */
class GNAssert {
    private GNAssert() {
    }

    static void Assert(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("assertion failed: " + message);
        }
    }
}
