package com.ixdavan.mmid.MobileSDK;

/**
 * The stage an operation has reached.
 */
public enum GNStatusEnum {
    FINGERPRINTING,
    RECORDING,
    WEBSERVICES
}
