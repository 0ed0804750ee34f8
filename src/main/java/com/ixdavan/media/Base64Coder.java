package com.ixdavan.media;

import java.util.Base64;

/**
 * Base64 as the web services send inline data: line breaks in the text are allowed.
 */
public class Base64Coder {
    private Base64Coder() {
    }

    public static byte[] decode(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
