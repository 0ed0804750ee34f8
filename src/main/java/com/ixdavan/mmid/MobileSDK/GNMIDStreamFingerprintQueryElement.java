package com.ixdavan.mmid.MobileSDK;

/**
 * A fingerprint of a stream: PCM taken as a stream, or the microphone.
 */
class GNMIDStreamFingerprintQueryElement extends GNFingerprintQueryElement {
    GNMIDStreamFingerprintQueryElement(String inFingerprintData) {
        super(inFingerprintData);
    }

    @Override
    String getType() {
        return "MID_STREAM";
    }
}
