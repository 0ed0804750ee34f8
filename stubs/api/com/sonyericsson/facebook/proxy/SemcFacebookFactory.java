/*
 * Stand-in for the phone's Facebook account service (see SemcFacebook.java beside it).
 */
package com.sonyericsson.facebook.proxy;

public final class SemcFacebookFactory {
    private SemcFacebookFactory() {
    }

    public static SemcFacebook createSemcFacebook() {
        return new SemcFacebook();
    }
}
