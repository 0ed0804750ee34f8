package com.sonyericsson.metadatacleanup;

import java.util.Base64;

/**
 * Base64 for the TrackID authorization header.
 */
class Base64Encoder {
    private Base64Encoder() {
    }

    static byte[] encodeBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
