/*
 * Stand-in for the Facebook Android SDK's Util (see stubs/api/com/facebook/android/Facebook.java).
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    /**
     * Parses a reply object, and throws FacebookError when it is an error reply: a Graph API
     * {"error": {"message", "type", "code"}} or a REST {"error_code", "error_msg"}.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        }
        if (json.has("error_code")) {
            throw new FacebookError(json.optString("error_msg"), null, json.getInt("error_code"));
        }
        return json;
    }
}
