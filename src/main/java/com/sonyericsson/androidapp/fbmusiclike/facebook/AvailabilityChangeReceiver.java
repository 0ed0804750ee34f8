/*
 * Relays Facebook account enable/disable broadcasts and network connectivity broadcasts to the
 * nested InnerService, which then sends MusicLikeService a status command. onReceive copies the
 * broadcast's action, plus the connectivity extras when present, into an explicit intent for
 * InnerService. onHandleIntent dispatches on that action: account changes and connectivity changes
 * each become a MusicLikeService command through the static notify helpers. On account disable it
 * also clears the Facebook access token and empties the music likes table.
 */
package com.sonyericsson.androidapp.fbmusiclike.facebook;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Parcelable;

import com.sonyericsson.androidapp.fbmusiclike.MainApp;
import com.sonyericsson.androidapp.fbmusiclike.database.tables.MusicLikesTable;
import com.sonyericsson.androidapp.fbmusiclike.service.MusicLikeService;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;

/**
 * Forwards network and facebook account availability change messages to service while hiding them
 * from the users.
 */
public class AvailabilityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logI("AvailabilityChangeReceiver : "
                + "Availability change received. Action: " + intent.getAction().toString());
        // InnerService receives the same action string, because its onHandleIntent chooses its
        // branch by comparing that action.
        Intent intentToInnerService = new Intent(context, InnerService.class);
        intentToInnerService.setAction(intent.getAction());
        // Only connectivity broadcasts have extras worth copying; the Facebook enable/disable
        // actions are forwarded with the action alone.
        if (intentToInnerService.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtils.logI("AvailabilityChangeReceiver : Network connectivity change received. "
                    + "No connectivity: "
                    + String.valueOf(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)));
            // A missing extra defaults to false, so the network is treated as connected unless the
            // broadcast says otherwise.
            intentToInnerService.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            intentToInnerService.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    (Parcelable) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
        }
        // IntentService queues the intents and handles them one at a time on a worker thread, so
        // the database cleanup below does not run on the receiver's thread.
        context.startService(intentToInnerService);
    }

    /**
     * accountAdded is true for the enable action and false for the disable action, and is sent as
     * the account-exists flag.
     */
    static void notifyFacebookAccountChange(Context context, boolean accountAdded) {
        Intent intentToService = new Intent(context, MusicLikeService.class);
        intentToService.putExtra(MusicLikeService.EXTRA_SERVICE_COMMAND, MusicLikeService.CMD_UPDATE_FB_ACCOUNT_STATUS);
        intentToService.putExtra(MusicLikeService.EXTRA_FB_ACCOUNT_EXISTS, accountAdded);
        context.startService(intentToService);
    }

    /**
     * Reads the extras from the InnerService intent, which onReceive copied from the original
     * broadcast, and resends them with the network-status command.
     */
    static void notifyNetworkConnectivityChange(Context context, Intent intent) {
        Intent intentToService = new Intent(context, MusicLikeService.class);
        intentToService.putExtra(MusicLikeService.EXTRA_SERVICE_COMMAND, MusicLikeService.CMD_UPDATE_NETWORK_STATUS);
        intentToService.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        intentToService.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                (Parcelable) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
        context.startService(intentToService);
    }

    /**
     * Intent service that handles the forwarded availability changes.
     */
    public static class InnerService extends IntentService {
        /**
         * Creates a new intent service.
         */
        public InnerService() {
            // The name passed to the superclass is used to name the service's worker thread.
            super(InnerService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            LogUtils.logD("InnerService.onHandleIntent: " + intent);
            Context context = getApplicationContext();

            // An action that matches none of the three branches is ignored.
            if (intent.getAction().equals("com.sonyericsson.facebook.intent.action.FBI_ENABLED")) {
                LogUtils.logI("AvailabilityChangeReceiver : Logged in to Facebook account");
                notifyFacebookAccountChange(context, true);
            } else if (intent.getAction().equals("com.sonyericsson.facebook.intent.action.FBI_DISABLED")) {
                notifyFacebookAccountChange(context, false);
                LogUtils.logI("AvailabilityChangeReceiver : Logged out from Facebook account");
                // The cast only works if the application context is a MainApp instance.
                MainApp app = (MainApp) context;
                app.getFacebookLoginManager().setAccessToken(null); // invalidates facebook token session
                SQLiteDatabase database = app.getDatabase().getWritableDatabase();
                // Stored likes belong to the account that was logged out, so they are deleted
                // together with the token.
                MusicLikesTable.deleteTableContents(database); // logs out -> cleans up database
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                notifyNetworkConnectivityChange(context, intent);
            }
        }
    }
}
