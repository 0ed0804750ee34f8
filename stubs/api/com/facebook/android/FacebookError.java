/*
 * Stand-in for the Facebook Android SDK's error type (see stubs/api/com/facebook/android/Facebook.java).
 */
package com.facebook.android;

/**
 * An error reply from Facebook, with its code.
 */
public class FacebookError extends RuntimeException {
    private final int errorCode;

    public FacebookError(String message, String type, int code) {
        super(message);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
