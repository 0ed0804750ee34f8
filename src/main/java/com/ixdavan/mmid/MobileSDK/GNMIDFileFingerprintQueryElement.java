package com.ixdavan.mmid.MobileSDK;

/**
 * A fingerprint of a whole file or of PCM taken as a file.
 */
class GNMIDFileFingerprintQueryElement extends GNFingerprintQueryElement {
    GNMIDFileFingerprintQueryElement(String inFingerprintData) {
        super(inFingerprintData);
    }

    @Override
    String getType() {
        return "MID_FILE";
    }
}
