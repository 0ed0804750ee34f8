/*
 * Creates the Facebook login manager and the shared database helper once when the application
 * process starts, hands both out through getters, and releases them in onTerminate.
 */
package com.sonyericsson.androidapp.fbmusiclike;

import android.app.Application;

import com.sonyericsson.androidapp.fbmusiclike.database.DatabaseHelper;
import com.sonyericsson.androidapp.fbmusiclike.facebook.FBLoginManager;

/**
 * Main Application, used for accessing global singletons.
 */
public class MainApp extends Application {
    private static final boolean STRICT_MODE = false;
    private FBLoginManager mFBLoginManager;
    private DatabaseHelper mDatabaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mFBLoginManager = new FBLoginManager(this);
        // init must run before getInstance, which throws IllegalStateException otherwise; init
        // does nothing if a helper already exists.
        DatabaseHelper.init(this);
        mDatabaseHelper = DatabaseHelper.getInstance();
    }

    public FBLoginManager getFacebookLoginManager() {
        return mFBLoginManager;
    }

    public DatabaseHelper getDatabase() {
        return mDatabaseHelper;
    }

    @Override
    public void onTerminate() {
        if (null != mDatabaseHelper) {
            mDatabaseHelper.close();
        }
        if (null != mFBLoginManager) {
            mFBLoginManager.terminate();
            // Cleared so later getFacebookLoginManager calls return null instead of a terminated
            // manager.
            mFBLoginManager = null;
        }
        super.onTerminate();
    }

}
