package com.ixdavan.mmid.MobileSDK;

/**
 * The fingerprint inside an ALBUM_FINGERPRINT query, marked with the kind of fingerprint it is.
 */
abstract class GNFingerprintQueryElement {
    private final String fingerprintData;

    GNFingerprintQueryElement(String inFingerprintData) {
        fingerprintData = inFingerprintData;
    }

    abstract String getType();

    String formatXML() {
        return "\n<FINGERPRINT TYPE=\"" + getType() + "\">\n" + fingerprintData + "\n</FINGERPRINT>\n";
    }
}
