/*
 * Holds one piece of inline cover art: its size label, its bytes and its MIME type, all set once
 * by the package-private constructor.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Cover art delivered inline with a response.
 */
public class GNCoverArt {
    private final String size;
    private final byte[] data;
    private final String mimeType;

    GNCoverArt(String inSize, byte[] inData, String inMimeType) {
        size = inSize;
        data = inData;
        mimeType = inMimeType;
    }

    public String getSize() {
        return size;
    }

    /**
     * Returns the array it was given, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }
}
