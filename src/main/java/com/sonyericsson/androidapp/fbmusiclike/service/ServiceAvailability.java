package com.sonyericsson.androidapp.fbmusiclike.service;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ServiceAvailability maintains the availability information of this service.
 */
class ServiceAvailability {

    /**
     * A callback for clients who want to be notified when the service availability changes.
     */
    static interface OnChangeListener {

        /**
         * Invoked when the service availability changes. This method can be used to either
         * notify the availability change or trigger some operations based on the latest status.
         *
         * @param isAvailable Whether the service is available.
         * @see #checkAndFireAvailabilityChange(boolean)
         */
        void onChanged(boolean isAvailable);
    }

    /**
     * The client callback which will be invoked when the availability of the service changes.
     * The callback will be triggered by {@link #setFacebookAccountStatus(boolean)},
     * {@link #setNetworkAvailable(boolean)} and {@link #checkAndFireAvailabilityChange(boolean)}.
     */
    private OnChangeListener mChangeListener;

    /**
     * Whether or not there is a Facebook account existing on the device.
     */
    private AtomicBoolean mFacebookAccountExists = new AtomicBoolean(false);

    /**
     * Whether the service is connected to network.
     */
    private AtomicBoolean mNetworkAvailable = new AtomicBoolean(false);

    /**
     * The last known overall availability of the service.
     */
    private AtomicBoolean mAvailable = new AtomicBoolean(false);

    /**
     * Whether the user can access the TrackID service.
     */
    private AtomicBoolean mTrackIdServiceAllowed;

    /**
     * Stores the root URL of the TrackID service. May be <code>null</code> if no valid URL is
     * known.
     */
    private volatile String mTrackIdServiceUrl;

    /**
     * Creates a new ServiceAvailability object with the specified TrackID service information.
     *
     * @param serverAllowed Whether the access to TrackID service is allowed.
     * @param serverUrl The root URL of the TrackID service.
     */
    ServiceAvailability(boolean serverAllowed, String serverUrl) {
        // The account and network flags start false, so a new object reports unavailable until
        // both are set to true.
        mTrackIdServiceAllowed = new AtomicBoolean(serverAllowed);
        mTrackIdServiceUrl = serverUrl;
    }

    /**
     * Sets the listener which will be notified when the service available status changes.
     *
     * @param l The listener to get notified when the service available status changes.
     */
    void setOnChangeListener(OnChangeListener l) {
        mChangeListener = l;
    }

    /**
     * Checks if the service availability has changed. When availability changes, fire the change
     * listener.
     *
     * @param force If it's true, fire the change listener regardless of the status change.
     */
    void checkAndFireAvailabilityChange(boolean force) {
        boolean available = available();
        // compareAndSet() only succeeds when the stored availability differs from the new one
        if (mAvailable.compareAndSet(!available, available) || force) {
            // With no listener set, the new state is still recorded in mAvailable.
            if (mChangeListener != null) {
                mChangeListener.onChanged(available);
            }
        }
    }

    /**
     * Gets the overall availability status of the service. It takes the Facebook account, the
     * network status and the TrackID service information into consideration.
     *
     * @return Whether the service is available.
     */
    private boolean available() {
        // All four conditions must hold. For example, an allowed TrackID service with a null or
        // empty URL still makes the service unavailable.
        return mFacebookAccountExists.get()
                && mNetworkAvailable.get()
                && mTrackIdServiceAllowed.get()
                && !TextUtils.isEmpty(mTrackIdServiceUrl);
    }

    /**
     * Sets the Facebook account status.
     *
     * @param exists Whether or not there is a Facebook account existing on the device.
     */
    void setFacebookAccountStatus(boolean exists) {
        mFacebookAccountExists.set(exists);
        // Each setter rechecks availability, so a change in any single input can fire the
        // listener.
        checkAndFireAvailabilityChange(false);
    }

    /**
     * Gets the network availability status. The return value is independent of {@link #available()}
     * so it might be <code>true</code> even if the service is not available (for example, when
     * {@link #available()} returns <code>false</code> because of a disallowed TrackID service).
     *
     * @return Whether the service has access to the network.
     */
    boolean isNetworkAvailable() {
        return mNetworkAvailable.get();
    }

    /**
     * Sets whether the service has access to the network.
     *
     * @param available The new network availability status.
     */
    void setNetworkAvailable(boolean available) {
        mNetworkAvailable.set(available);
        checkAndFireAvailabilityChange(false);
    }

    /**
     * Gets the TrackID service URL information.
     *
     * @return The root URL of the TrackID service, or <code>null</code> if none is known.
     */
    String getTrackIdServiceUrl() {
        return mTrackIdServiceUrl;
    }

    /**
     * Updates the TrackID service information.
     *
     * @param info The new TrackID service information. It is OK to set <code>null</code> which
     *     means the service is not allowed to access.
     */
    void setTrackIdServiceInfo(TrackIdServiceInfo info) {
        if (info == null) {
            // A null info is treated as disallowed with no URL, which always makes available()
            // false.
            mTrackIdServiceAllowed.set(false);
            mTrackIdServiceUrl = null;
        } else {
            mTrackIdServiceAllowed.set(info.allowed);
            mTrackIdServiceUrl = info.url;
        }
        checkAndFireAvailabilityChange(false);
    }
}
