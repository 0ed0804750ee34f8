package com.sonyericsson.androidapp.fbmusiclike.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage for preference entries.
 * <p>
 * Stored data:
<pre>
    <code>
    |-----------------------|-------------|-----------------------------------------------------------|
    | KEY                   | TYPE        | DESCRIPTION                                               |
    |-----------------------|-------------|-----------------------------------------------------------|
    | trackid_allowed       | boolean     | Is TrackID music recognition service allowed.             |
    |                       |             | Value: true (allowed) or false (not allowed)              |
    |-----------------------|-------------|-----------------------------------------------------------|
    | trackid_url           | String      | Trackid service URL, automatically updated by server.     |
    |-----------------------|-------------|-----------------------------------------------------------|
    | last-trackid-query-time   | Long    | Time stamp of last trackId query, in milliseconds.        |
    |-----------------------|-------------|-----------------------------------------------------------|
    | last-retry-unlike-time| Long        | Time stamp of last retry unlike action, in milliseconds.  |
    |-----------------------|-------------|-----------------------------------------------------------|
    </code>
</pre>
 */
public final class PreferenceStorage {

    private static final String PREF_NAME = "music-like";

    private static final String KEY_TRACKID_URL = "trackid_url";

    private static final String KEY_TRACKID_ALLOWED = "trackid_allowed";

    /**
     * @see PreferenceStorage#getTrackIdInfoAndMusicLikesLastUpdateTime(Context)
     */
    private static final String KEY_LAST_TRACKID_QUERY_TIME = "last-trackid-query-time";

    /**
     * @see PreferenceStorage#getRetryUnlikeLastUpdateTime(Context)
     */
    private static final String KEY_LAST_RETRY_UNLIKE_TIME = "last-retry-unlike-time";

    private PreferenceStorage() {
        throw new AssertionError("Not permitted to initialize this class.");
    }

    /**
     * TrackID use is not allowed by the default.
     * 
     * @param context
     *            context
     * @return boolean value telling whether TrackID service is allowed. True if
     *         the user allows and agrees the TrackId service. False if the
     *         backend disabled the TrackID service or the user disabled the
     *         service.
     */
    public static boolean getTrackIdServiceAllowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PreferenceStorage.KEY_TRACKID_ALLOWED, false);
    }

    /**
     * Get TrackId Service URL.
     * 
     * @param context
     *            context
     * @return trackIDServiceUrl TrackId service URL, automatically updated by
     *         server.
     */
    public static String getTrackIdServiceUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PreferenceStorage.KEY_TRACKID_URL, "");
    }

    /**
     * Save TrackId service information.
     * 
     * @param context
     *            context
     * @param isAllowed
     *            Allow TrackId service.
     * @param url
     *            Service url.
     */
    public static void saveTrackIdServiceInfo(Context context, boolean isAllowed, String url) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PreferenceStorage.KEY_TRACKID_ALLOWED, isAllowed);
        editor.putString(PreferenceStorage.KEY_TRACKID_URL, url);
        long timestamp = 0;
        if (isAllowed && url != null) {
            timestamp = System.currentTimeMillis();
        }
        editor.putLong(
                PreferenceStorage.KEY_LAST_TRACKID_QUERY_TIME,
                timestamp);
        editor.commit();
    }

    /**
     * Getter for last update time.
     * 
     * @param context
     *            context
     * @return last-update-time.The last update time is measured in milliseconds
     *         since January 1, 1970 (the time of the epoch).
     */
    public static long getTrackIdInfoAndMusicLikesLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(PreferenceStorage.KEY_LAST_TRACKID_QUERY_TIME, 0);
    }

    /**
     * Get the time stamp of last retry unlike action.
     * 
     * @param context
     *            context
     * @return last-update-time.The last update time is measured in milliseconds
     *         since January 1, 1970 (the time of the epoch).
     */
    public static long getRetryUnlikeLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(PreferenceStorage.KEY_LAST_RETRY_UNLIKE_TIME, 0);
    }

    /**
     * Save the time stamp of current retry unlike action.
     * 
     * @param context
     *            context
     */
    public static void setRetryUnlikeLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long timestamp = System.currentTimeMillis();
        editor.putLong(PreferenceStorage.KEY_LAST_RETRY_UNLIKE_TIME, timestamp);
        editor.commit();
    }

    /**
     * Clear all preference.
     * 
     * @param context
     *            context
     */
    public static void clear(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PreferenceStorage.PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

}
