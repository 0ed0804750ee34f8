package com.ixdavan.mmid.MobileSDK;

/**
 * Carries bytes out of the native library: a fingerprinter handle or a fingerprint.
 */
class BlobHolder {
    byte[] blob;
}
