package com.sonyericsson.androidapp.fbmusiclike.facebook;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.sonyericsson.androidapp.fbmusiclike.MainApp;
import com.sonyericsson.androidapp.fbmusiclike.datatypes.MusicLike;
import com.sonyericsson.androidapp.fbmusiclike.datatypes.MusicLikeError;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs requests towards Facebook using the Facebook object.
 * <p>
 * downloadMusicLikes must not be called from the main thread.
 */
public class FacebookRequestHelper {

    /**
     * strpos must be greater than 0 for both substrings, so only liked pages whose page_url has
     * them past the first character are kept.
     */
    private static final String PAGE_IS_TRACKID = "(strpos(page_url,'trackid')>0 AND strpos(page_url,'track')>0)";
    /** Facebook FQL request. */
    private static final String QUERY_LIKED_MUSIC =
            "SELECT page_url FROM page WHERE page_id IN (SELECT target_id FROM connection WHERE source_id=me() AND target_type='page') AND " + PAGE_IS_TRACKID;

    /** Empty response from Facebook. */
    private static final String EMPTY_FB_RESPONSE = "{}";

    private static final String LIKE_MESSAGE = "message";
    private static final String LIKE_COMMENT = "comment";
    private static final String LIKE = "like";
    private static final String UNLIKE = "unlike";

    // FB connect API parameter names
    private static final String ACTION = "action";
    /**
     * The method and url parameters go with a null graph path, so the request names a method
     * instead of a Graph path.
     */
    private static final String METHOD = "method";
    private static final String URL = "url";

    // FB method names
    private static final String CONNECTIONS_ADD = "connections.add";
    private static final String CONNECTIONS_REMOVE = "connections.remove";

    /**
     * name() becomes the HTTP verb string passed to Facebook.request.
     */
    private enum HttpMethod {
        GET,
        POST,
        DELETE
    }

    /**
     * Used to exchange data with facebook.
     */
    private final FBLoginManager mLoginMgr;



    /**
     * Create a new FacebookRequestHelper.
     *
     * @param app a MainApp context.
     * @throws NullPointerException if application is null.
     */
    public FacebookRequestHelper(MainApp app) {
        // Fails here instead of on the first request.
        if (app == null) {
            throw new NullPointerException("application may not be null.");
        }
        mLoginMgr = app.getFacebookLoginManager();
    }

    /**
     * Check if the error is due to invalid token
     * @param errorMessage the message sent by facebook
     */
    private void checkJsonErrorResponse(String errorMessage) {
        mLoginMgr.checkJsonErrorResponse(errorMessage);
    }

    /**
     * Validates token before returning Facebook object
     * @return Facebook if there is a valid token session with it otherwise returns null.
     */
    private Facebook getFacebookInstance() {
        Facebook fb = null;
        if (mLoginMgr.checkAccessTokenSession()) {
            fb = mLoginMgr.getFacebook();
        }
        return fb;
    }

    /**
     * Sends the request to Facebook
     * @param graphPath what type of action
     * @param params extra bundle parameters needed for the request
     * @param reqMethod what HttpMethod to use
     * @return the response from the request
     */
    private String sendRequest(String graphPath, Bundle params, HttpMethod reqMethod) {
        // The default is the string "false", returned when there is no valid session or an
        // IOException occurs. parseBoolean reads it as failure, but it is not empty. In
        // downloadMusicLikes, "false" fails as a JSONArray and null is returned.
        String result = String.valueOf(false);
        // Every request fetches and checks the token again first, so it can block.
        Facebook fb = getFacebookInstance();
        if (fb != null) {
            try {
                result = fb.request(graphPath, params, reqMethod.name());
                LogUtils.logD("onComplete: " + result);
            } catch (FileNotFoundException e) {
                LogUtils.logE("Request failed: " + e.getMessage());
            } catch (MalformedURLException e) {
                LogUtils.logE("Request failed: " + e.getMessage());
            } catch (IOException e) {
                LogUtils.logE("Request failed: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Posts a message to the users wall.
     * @param track the track to posts
     * @param message the message to post
     * @return true if the post succeeded or the post already exists
     */
    public boolean postMessageToWall(MusicLike track, String message) {
        if (track == null) {
            return false;
        }
        Bundle params = new Bundle();
        params.putString(LIKE_MESSAGE, message);
        String result = sendRequest("me/feed", params, HttpMethod.POST);
        try {
            // "false" from sendRequest passes this check, then fails JSON parsing and returns
            // false.
            if (TextUtils.isEmpty(result)) {
                return false;
            }
            JSONObject jsonResponse = new JSONObject(result);
            String postID = jsonResponse.optString("id");
            // A response without an "id" is treated as an error. A post that already exists still
            // counts as success.
            if (!TextUtils.isEmpty(postID)) {
                track.setPostId(postID);
                return true;
            } else {
                checkJsonErrorResponse(result);
                MusicLikeError fbError = MusicLikeError.fromJson(result);
                return fbError.postExists();
            }
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Removes a post from a user's wall
     * @param postId the post to remove from wall
     * @return true if successfull or ignore error
     */
    public boolean removePostFromWall(String postId) {
        Bundle params = new Bundle();
        String result = sendRequest(postId, params, HttpMethod.DELETE);
        // Success only when the body is the literal "true". Any other body, including "false",
        // goes through the error check.
        boolean ok = Boolean.parseBoolean(result);
        if (!ok) {
            checkJsonErrorResponse(result);
        }
        // If it does not exist, we can ignore it (already removed)
        return ok || MusicLikeError.fromJson(result).postNotFound();
    }

    /**
     * Performs a like on the given link.
     *
     * @param urlLink the page to like.
     * @param likeComment the like comment.
     * @return true if successfully liked
     */
    public boolean performLikeLink(String urlLink, String likeComment) {
        return likeOrUnlikeLinkOnFacebook(urlLink, true, likeComment);
    }

    /**
     * Removes a like from the given link.
     *
     * @param urlLink the page to like.
     * @return true if successfully unliked
     */
    public boolean performUnlikeLink(String urlLink) {
        return likeOrUnlikeLinkOnFacebook(urlLink, false, null /* not used: likeComment */);
    }

    /**
     * Performs a like on the given link.
     *
     * @param urlLink the page to like.
     * @param like
     *            true if this is a like operation; false for an unlike
     *            operation.
     * @param likeComment the like comment, if 'like'.
     * @return true if successful, or if an unliked link was not found
     */
    private boolean likeOrUnlikeLinkOnFacebook(String urlLink, boolean like, String likeComment) {
        // An empty or null comment becomes a single space. The comment is only sent for likes.
        if (TextUtils.isEmpty(likeComment)) {
            likeComment = " ";
        }
        Bundle params = new Bundle();
        params.putString(URL, urlLink);
        params.putString(ACTION, (like ? LIKE : UNLIKE));
        params.putString(METHOD, (like ? CONNECTIONS_ADD : CONNECTIONS_REMOVE));
        if (like) {
            params.putString(LIKE_COMMENT, likeComment);
        }
        // Null graph path, so the method parameter selects connections.add or connections.remove.
        String result = sendRequest(null, params, HttpMethod.GET);
        boolean ok = Boolean.parseBoolean(result);
        if (!ok) {
            checkJsonErrorResponse(result);
        }
        // An unlike on a link that is not found counts as success. A like has no such allowance.
        return ok || (!like && MusicLikeError.fromJson(result).linkNotFound());
    }

    /**
     * Downloads the list of music likes for the logged in user from Facebook.
     * <p>
     * Performs an FQL query.
     *
     * @return the list of parsed music likes, or null on failure.
     * @throws RuntimeException if this is called from the main thread (Looper).
     */
    public List<MusicLike> downloadMusicLikes() {
        LogUtils.logI("Starting downloading music likes from Facebook.");
        // The call blocks on the network, so it is refused on the main thread by comparing thread
        // IDs.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            throw new RuntimeException("Calling from main thread is forbidden.");
        }
        Bundle params = new Bundle();
        params.putString(METHOD, "fql.query");
        params.putString("query", QUERY_LIKED_MUSIC);
        String result = sendRequest(null, params, HttpMethod.GET);
        List<MusicLike> likes = null;
        // A null or empty body returns null, not an empty list.
        if (TextUtils.isEmpty(result)) {
            LogUtils.logE("downloadMusicLikes: " + result);
            checkJsonErrorResponse(result);
        } else {
            likes = new ArrayList<MusicLike>();
            // "{}" means the user has no matching likes, so an empty list is returned.
            if (!EMPTY_FB_RESPONSE.equals(result)) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(result);
                } catch (JSONException e) {
                    LogUtils.logE("downloadMusicLikes: " + result
                            + " -> " + e.getMessage());
                    checkJsonErrorResponse(result);
                    return null;
                }
                // Records that fail to parse, or that MusicLike.fromJson maps to null, are
                // skipped. The list can therefore be shorter than the array.
                int l = jsonArray.length();
                for (int i = 0; i < l; i++) {
                    try {
                        JSONObject record = jsonArray.getJSONObject(i);
                        MusicLike like = MusicLike.fromJson(record);

                        if (like != null) {
                            likes.add(like);
                        }
                    } catch (JSONException e) {
                        LogUtils.logE("downloadMusicLikes: parse error -> "
                                + e.getMessage());
                    }
                }
            }
            LogUtils.logI("downloadMusicLikes: done.");
        }
        return likes;
    }
}
