package com.sonyericsson.androidapp.fbmusiclike.util;

import android.util.Log;

/**
 * Common log utilities are collected in this class.
 */
public class LogUtils {
    private static final String TAG = "fb_music_like";

    /**
     * Wrapping android.util.{@link Log#e(String, String)} method. This is added for convenience. If
     * the Log.isLoggable(TAG, Log.ERROR) is false, no log is displayed.
     * 
     * @param msg
     *            Message what to log.
     */
    public static void logE(String msg) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Wrapping android.util.{@link Log#i(String, String)} method. This is added for convenience. If
     * the Log.isLoggable(TAG, Log.INFO) is false, no log is displayed.
     * 
     * @param msg
     *            Message what to log.
     */
    public static void logI(String msg) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Wrapping android.util.{@link Log#d(String, String)} method. This is added for convenience. If
     * the Log.isLoggable(TAG, Log.DEBUG) is false, no log is displayed.
     * 
     * @param msg
     *            Message what to log.
     */
    public static void logD(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Wrapping android.util.{@link Log#w(String, String)} method. This is added for convenience. If
     * the Log.isLoggable(TAG, Log.WARN) is false, no log is displayed.
     * 
     * @param msg
     *            Message what to log.
     */
    public static void logW(String msg) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, msg);
        }
    }

}
