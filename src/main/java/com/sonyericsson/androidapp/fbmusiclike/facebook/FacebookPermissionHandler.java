/*
 * Adds this app's required Facebook permissions to a permission list carried in an ordered
 * broadcast's result extras, so that the list grows in place as each receiver runs.
 */
package com.sonyericsson.androidapp.fbmusiclike.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookPermissionHandler extends BroadcastReceiver {
    private static final String[] permissions = new String[] {"publish_stream", "user_likes"};

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logD("FacebookPermissionhandler: OnReceive()" + intent.toString());
        // Passing false means no bundle is created when none exists, and nothing is added then.
        Bundle extras = getResultExtras(false);
        if (extras == null) {
            return;
        }
        ArrayList<String> fbPermissions
                = extras.getStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS");
        if (fbPermissions != null) {
            fbPermissions.addAll(Arrays.asList(permissions));
        }
    }
}
