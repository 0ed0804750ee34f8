package com.sonyericsson.androidapp.fbmusiclike.facebook;

import android.content.Context;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.sonyericsson.androidapp.fbmusiclike.datatypes.MusicLikeError;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;
import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.facebook.proxy.SemcFacebookFactory;

/**
 * Makes requests to SemcFacebook.
 * <p>
 * All methods can be called from any thread.
 */
public class FBLoginManager {

    /**
     * Context used for all calls.
     */
    private Context mContext;

    /**
     * Instance of class to access Facebook Login API
     */
    private SemcFacebook mSemcFacebook;

    /**
     * Instance of class to access Facebook Graph API
     */
    Facebook mFacebook;

    /**
     * Constructor.
     * @param context the context
     */
    public FBLoginManager(Context context) {
        mContext = context;

        // mSemcFacebook may be null. mFacebook then stays null, the token methods do nothing and
        // isSemcFacebookEnabled returns false.
        mSemcFacebook = SemcFacebookFactory.createSemcFacebook();

        // In a constructor mFacebook is still null, so this only tests mSemcFacebook.
        if (mFacebook == null && mSemcFacebook != null) {
            mFacebook = new Facebook(mSemcFacebook.getApplicationId(mContext));
        }
    }

    /**
     * Clears the access token and releases the Facebook object.
     */
    public synchronized void terminate() {
        unbind();
        // After this, getFacebook returns null and setAccessToken has no effect.
        mFacebook = null;
    }

    /**
     * Get the facebook object.
     * Must not be used for anything. Only pass along to facebook request helper so it can execute the request.
     * @return Facebook object.
     */
    public synchronized Facebook getFacebook() {
        return mFacebook;
    }

    /**
     * Clears the access token.
     */
    public void unbind() {
        // Not synchronized itself, but setAccessToken is.
        setAccessToken(null);
    }

    /**
     * Sets the access token to connect to facebook with
     * @param accessToken the token to set
     */
    public synchronized void setAccessToken(String accessToken) {
        if (mFacebook != null) {
            mFacebook.setAccessToken(accessToken);
        }
    }

    /**
     * Retrieves the access token from the Facebook service and validates the session.
     * @return true if session exists
     */
    public synchronized boolean checkAccessTokenSession() {
        boolean session = false;
        // After terminate there is no Facebook object to hold the token, so there is no session.
        if (mSemcFacebook != null && mFacebook != null) {
            String accessToken = mSemcFacebook.getAccessToken(mContext);
            LogUtils.logI("Token from Helper Service received: " + (accessToken != null));

            // The token has to be stored first because isSessionValid checks the stored token. A
            // token that fails the check is cleared so it is not kept.
            setAccessToken(accessToken);
            if (!mFacebook.isSessionValid()) {
                setAccessToken(null);
            } else {
                session = true;
            }
        }
        return session;
    }

    /**
     * Removes invalid facebook tokens from the application. Broadcasts message that the current token is not
     * valid
     */
    public synchronized void clearInvalidAccessTokenSession() {
        // Tells other components the token is invalid, then clears the local copy.
        mContext.sendBroadcast(new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN"));
        setAccessToken(null);
    }

    /**
     * Check if the error is due to invalid token
     * @param responseString the jason response from facebook
     */
    public void checkJsonErrorResponse(String responseString) {
        // Only an invalid-token error clears the session. A null response or any other error makes
        // the token be fetched and checked again.
        if (responseString != null) {
            MusicLikeError facebookError = MusicLikeError.fromJson(responseString);
            if (facebookError.isInvalidToken()) {
                LogUtils.logI("checkJsonErrorResponse : Invalid Token error");
                clearInvalidAccessTokenSession();
            } else {
                checkAccessTokenSession();
            }
        } else {
            checkAccessTokenSession();
        }
    }

    /**
     *
     * @return true if the Facebook integration is enabled
     */
    public synchronized boolean isSemcFacebookEnabled() {
        return (mSemcFacebook != null ? mSemcFacebook.isEnabled(mContext) : false);
    }
}
