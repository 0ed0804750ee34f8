package com.sonyericsson.androidapp.fbmusiclike.datatypes;

import android.text.TextUtils;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;

import org.json.JSONException;

/**
 * To store information about occurred error and can be used to parse JSON error
 * object to get error code and message sent back from RESTAPI call
 */

public class MusicLikeError {
    /**
     * Error message returned by web server. (Part of the Facebook JSON object "error")
     */
    private String mErrorMessage;

    /**
     * Error type returned by web server. (Part of the Facebook JSON object "error")
     */
    private int mErrorCode = -1;

    /**
     * Facebook Error: No node found for this url
     */
    public static final String ERROR_MESSAGE_NO_NODE_FOUND = "No node found for this url";

    /**
     * Facebook Error: Invalid parameter
     */
    public static final String ERROR_MESSAGE_INVALID_PARAMETER = "(#100) Invalid parameter";

    /**
     * Facebook Error: Duplicate status message
     */
    public static final String ERROR_MESSAGE_DUPLICATE_STATUS = "(#506) Duplicate status message";

    /**
     * Matched by isInvalidToken on the error code alone.
     */
    public static final int ERROR_CODE_INVALID_ACCESS_TOKEN = 190;
    /**
     * linkNotFound needs this code and ERROR_MESSAGE_NO_NODE_FOUND together.
     */
    public static final int ERROR_CODE_NO_NODE_FOUND = 1;

    /**
     * No callers outside of the class
     */
    private MusicLikeError() {
    }

    /**
     * Parse JSON and initiate class with error message and error type received from
     * parsed JSON error object
     *
     * @param response JSON response
     * @return MusicLikeError - a MusicLikeError instance with error message and type set
     */
    public static MusicLikeError fromJson(String response) {
        // Never returns null. With a null response, malformed JSON or no error object, the code
        // stays -1 and the message stays null.
        final MusicLikeError error = new MusicLikeError();

        if (response != null) {
            try {
                // Only the FacebookError this call can throw is used; a successful parse result is
                // discarded, leaving the error empty.
                Util.parseJson(response);
            } catch (JSONException ex) {
                // Malformed JSON is logged and treated as if no error was reported.
                LogUtils.logE("ErrorCode.parseJson failed" + ex);
            } catch (FacebookError ex) {
                error.mErrorMessage = ex.getMessage();
                error.mErrorCode = ex.getErrorCode();
                LogUtils.logD("Get Error Code: " + error.mErrorCode + " Error message: " + error.mErrorMessage);
            }
        }
        return error;
    }

    /**
     * Get the value of mErrorCode. Mainly used to fetch error code received from facebook call
     *
     * @return integer Error Code (if we didn't get an error from facebook, it is -1).
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Get the value of mErrorMessage. Mainly used to fetch the error message received from facebook call
     *
     * @return String
     */
    public String getMessage() {
        return mErrorMessage;
    }

    /**
     * Used to find out if the returned error is an invalid access token
     *
     * @return boolean true if access token is invalid.
     */
    public boolean isInvalidToken() {
        return ERROR_CODE_INVALID_ACCESS_TOKEN == mErrorCode;
    }

    /**
     * Used to find out if the link was not found on Facebook
     * @return
     */
    public boolean linkNotFound() {
        // Requires both the message, ignoring case, and code 1; a matching message with another
        // code is not "not found".
        return !TextUtils.isEmpty(mErrorMessage)
                && ERROR_MESSAGE_NO_NODE_FOUND.equalsIgnoreCase(mErrorMessage)
                && ERROR_CODE_NO_NODE_FOUND == mErrorCode;
    }

    /**
     * Used to find out if the requested post does not exist on Facebook.
     * @return
     */
    public boolean postNotFound() {
        // Matches on the message alone, ignoring case, whatever the error code.
        return !TextUtils.isEmpty(mErrorMessage)
                && ERROR_MESSAGE_INVALID_PARAMETER.equalsIgnoreCase(mErrorMessage);
    }

    /**
     * Used to find out if the status post already exists on Facebook.
     * @return
     */
    public boolean postExists() {
        // Matches on the message alone, ignoring case; the error code is not checked.
        return !TextUtils.isEmpty(mErrorMessage)
                && ERROR_MESSAGE_DUPLICATE_STATUS.equalsIgnoreCase(mErrorMessage);
    }
}
