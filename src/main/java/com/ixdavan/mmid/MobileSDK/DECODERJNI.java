package com.ixdavan.mmid.MobileSDK;

/**
 * Decodes an audio file and fingerprints it in the native library that FPXJNI loads. The error
 * code -10 means the file holds too little audio.
 */
class DECODERJNI {
    private String source;
    private int errorCode;

    private native boolean nativeIsSupported(String path);

    private native int nativeFingerprintFile(String path, BlobHolder fingerprint);

    /**
     * @return false if the file is not in a format the decoder reads
     */
    boolean setSource(String path) {
        source = path;
        return nativeIsSupported(path);
    }

    /**
     * @return the fingerprint XML, or null with the reason in getErrorCode
     */
    String getFingerprint() {
        BlobHolder fingerprint = new BlobHolder();
        errorCode = nativeFingerprintFile(source, fingerprint);
        return errorCode == 0 ? new String(fingerprint.blob) : null;
    }

    int getErrorCode() {
        return errorCode;
    }
}
