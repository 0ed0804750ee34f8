/*
 * Stand-in for the phone's Facebook account (its sign-in service, which can't be had here). It
 * hands over the application id, a token that the Facebook stand-in issued, and whether the
 * Facebook integration is enabled. The host sets the system property "semcfacebook.enabled" to
 * false when the account is removed, and "semcfacebook.token" to hand over another token (empty
 * for none).
 */
package com.sonyericsson.facebook.proxy;

import android.content.Context;

import com.facebook.android.Facebook;

public class SemcFacebook {
    static final String APPLICATION_ID = "126955390683914";

    private String token;

    public String getApplicationId(Context context) {
        return APPLICATION_ID;
    }

    public synchronized String getAccessToken(Context context) {
        String given = System.getProperty("semcfacebook.token");
        if (given != null) {
            return given.length() == 0 ? null : given;
        }
        if (token == null) {
            token = Facebook.issueToken(APPLICATION_ID);
        }
        return token;
    }

    public boolean isEnabled(Context context) {
        return !"false".equals(System.getProperty("semcfacebook.enabled"));
    }
}
