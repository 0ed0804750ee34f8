package com.sonyericsson.androidapp.fbmusiclike.service;

/**
 * TrackIdServiceInfo holds the service information such as whether or not the
 * TrackID service is allowed or where the service is located.
 */
class TrackIdServiceInfo {
    /**
     * Indicator for whether or not the TrackID service is allowed. Defaults to false.
     */
    boolean allowed = false;

    /**
     * The URL address to the TrackID server. Defaults to null.
     */
    String url = null;
}
