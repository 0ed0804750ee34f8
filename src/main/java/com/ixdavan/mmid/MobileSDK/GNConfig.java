/*
 * Holds SDK settings in two string maps, one read and written through the public getters and
 * setters and one for package code, plus the application context and an operation queue. init
 * creates one shared default instance and returns it on later calls, refusing a different clientId
 * or context. Registration state lives in static flags shared by every instance, and the web
 * service user id is persisted in the app's SharedPreferences rather than in the maps. setProperty
 * copies its map before writing, then runs follow-up steps for the debug and cover size keys;
 * appendToDebugLog writes to the file named by debugLog while debugEnabled is true.
 */
package com.ixdavan.mmid.MobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

public class GNConfig implements Cloneable {
    static final String NET_PREFS_NAME = "Ixdavan Network Preferences";
    static final String WEB_SERVICE_USER_ID_FLAG = "Ixdavan Web Service User ID";

    /**
     * The instance made by the first init call; later init calls return it after checking that
     * clientId and context match.
     */
    private static GNConfig defaultConfig = null;
    /**
     * These registration flags are static, so all GNConfig objects, clones included, share them;
     * isRegisterNeeded reads them in a fixed priority order.
     */
    private static boolean registerNeeded = true;
    private static boolean registerResultPending = false;
    private static boolean foundCachedUserId = false;
    private static boolean registerInvalidClientIdFailure = false;

    /**
     * Used as the initial cover size value and as the fallback whenever
     * postSetCoverArtSizePreference rejects a new value.
     */
    private static String defaultCoverArtSizePreference =
            "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE";

    // public "properties"
    private HashMap<String, String> publicProperties = new HashMap<String, String>();

    // protected "properties" - methods and constructor are package-private
    private HashMap<String, String> protectedProperties = new HashMap<String, String>();

    private Context context;
    private GNOperationQueue opQueue;

    /**
     * Only keys put here can later be set, because setProperty and setProtectedProperty assert
     * that the key already exists. userId is stored as null so the key exists;
     * getProtectedProperty reads the real value from SharedPreferences.
     */
    private GNConfig(String clientId, Context inContext) {
        publicProperties.put("clientId", clientId);
        protectedProperties.put("userId", null);
        publicProperties.put("lang", "");
        publicProperties.put("debugLog", "/sdcard/ixdavan/debug.log");
        publicProperties.put("debugEnabled", "0");
        String webservicesHostnameFormat = "c%s.web.cddbp.net";
        // E.g. clientId 1234-ABCD gives the short form 1234, which replaces %s in the hostname
        // format.
        String webservicesHostname = String.format(webservicesHostnameFormat, getClientIdShortForm(clientId));
        protectedProperties.put("webservices.hostname", webservicesHostname);
        String webservicesPath = "/webapi/xml/1.0/";
        protectedProperties.put("webservices.path", webservicesPath);
        publicProperties.put("version", "2.2.0.5");
        publicProperties.put("webservices.httpsEnabled", "1");
        publicProperties.put("webservices.gzipEnabled", "1");
        publicProperties.put("webservices.isInlineCoverArtEnabled", "1");
        publicProperties.put("webservices.coverArtSizePreference", GNConfig.defaultCoverArtSizePreference);
        publicProperties.put("preferredLinkSource", null);
        publicProperties.put("noiseDetectionOverridden", "1");
        publicProperties.put("silenceDetectionOverridden", "1");
        this.context = inContext;
        this.opQueue = new GNOperationQueue(this);
    }

    public static GNConfig init(String inClientId, Context inContext) {
        // An Activity is rejected with an exception before any other check, since the singleton
        // keeps this context for its whole life.
        if (inContext instanceof Activity)
                throw new RuntimeException("GNConfig.init() should not be invoked with an Activity reference");

        GNAssert.Assert(inClientId != null && inClientId.length() > 0, "invalid clientId");
        GNAssert.Assert(inContext != null, "invalid application");
        GNConfig retval;

        if (defaultConfig != null) {
            // A second call must pass the same clientId and the identical context object, compared
            // by reference, or it throws instead of returning the existing config.
            if (!defaultConfig.getProperty("clientId").equals(inClientId)) {
                throw new RuntimeException("clientId can't change after first invocation of GNConfig.init()");
            }
            if (defaultConfig.getContext() != inContext) {
                throw new RuntimeException("application reference does not match first invocation of GNConfig.init()");
            }
            retval = defaultConfig;
        } else {
            defaultConfig = new GNConfig(inClientId, inContext);
            retval = defaultConfig;
        }
        return retval;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy shares the original's maps, context and queue. The maps only diverge when
        // setProperty or setProtectedProperty replaces one with a copy before writing; after that
        // a write on one object is not seen by the other.
        GNConfig retval = (GNConfig) super.clone();
        retval.publicProperties = this.publicProperties;
        retval.protectedProperties = this.protectedProperties;
        retval.context = this.context;
        retval.opQueue = this.opQueue;
        return retval;
    }

    public void setProperty(String key, String value) {
        GNAssert.Assert(key != null && key.length() > 0, "key is null");
        GNAssert.Assert(!key.equals("clientId"), "can't set clientId");
        GNAssert.Assert(!key.equals("version"), "can't set version");
        GNAssert.Assert(publicProperties.containsKey(key),
                "Property \"" + key + "\" is not supported by this version of GNConfig");
        // Copying before the put leaves unchanged any clone that still holds the old map.
        publicProperties=(HashMap<String, String>)publicProperties.clone();
        publicProperties.put(key, value);
        // The follow-up steps run after the new value is stored, because both read it back through
        // getProperty.
        if (key.equals("debugEnabled")) {
            postSetDebugLogEnabled();
        }
        if (key.equals("webservices.coverArtSizePreference")) {
            postSetCoverArtSizePreference();
        }
    }

    public String getProperty(String key) {
        GNAssert.Assert(key != null && key.length() > 0, "key is null");
        GNAssert.Assert(publicProperties.containsKey(key), "table does not contain key \"" + key + "\"");
        return publicProperties.get(key);
    }

    public boolean getBooleanProperty(String key) {
        String value = getProperty(key);
        GNAssert.Assert(value != null, "property is null");

        boolean retval;

        // Accepts 1, true and True as true and 0, false and False as false; any other text, e.g.
        // "yes", throws.
        if (value.equals("1") || value.equals("true") || value.equals("True")) {
            retval = true;
        } else if (value.equals("0") || value.equals("false") || value.equals("False")) {
            retval = false;
        } else {
            throw new RuntimeException("getBooleanProperty can not be used to get non-Boolean property " + key +
                    ". Use getProperty instead.");
        }

        return retval;
    }

    // package-private
    String getProtectedProperty(String key) {
        GNAssert.Assert(key != null && key.length() > 0, "key is null");
        // userId always comes from SharedPreferences; any other key missing from the map gives
        // null.
        return key.equals("userId") ? getUserId() : protectedProperties.get(key);
    }

    // package-private
    void setProtectedProperty(String key, String value) {
        GNAssert.Assert(key != null && key.length() > 0, "key is null");
        GNAssert.Assert(protectedProperties.containsKey(key), "table does not contain key \"" + key + "\"");
        protectedProperties = (HashMap<String, String>) protectedProperties.clone();
        protectedProperties.put(key, value);
    }

    String getClientIdShortForm(String clientId) {
        int dashIndex = clientId.indexOf('-');
        // The dash must exist and must not be the first character, so the token before it is
        // non-empty; e.g. "1234-ABCD" yields "1234".
        GNAssert.Assert(dashIndex != -1 && dashIndex != 0, "invalid clientId");

        StringTokenizer st = new StringTokenizer(clientId, "-");
        String shortClientId = st.nextToken();
        GNAssert.Assert(shortClientId != null, "no short client id");

        return shortClientId;
    }

    Context getContext() {
        return context;
    }

    String getUserId() {
        SharedPreferences settings =
                context.getSharedPreferences(NET_PREFS_NAME, Context.MODE_PRIVATE);
        // Null when no user id has been stored yet.
        return settings.getString(WEB_SERVICE_USER_ID_FLAG, null);
    }

    synchronized void setUserId(String userId) {
        GNAssert.Assert(userId.length() > 0, "userId is the empty string");

        SharedPreferences settings =
                context.getSharedPreferences(NET_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(WEB_SERVICE_USER_ID_FLAG, userId);
        // commit writes synchronously, so a following getUserId sees the new value.
        editor.commit();
    }

    // Connected if either the mobile or the Wi-Fi network is connected.
    boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either network info is null on a device without that radio.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        if(!isConnected)
        {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return isConnected;
    }

    boolean isRegisterNeeded() {
        boolean retval;
        // The order matters: an invalid client id failure or a pending result suppresses
        // registration before the cached id is even checked.
        if (registerInvalidClientIdFailure) {
            retval = false;
        } else if (registerResultPending) {
            retval = false;
        } else {
            // a cached user id means no registration is needed
            if (!foundCachedUserId) {
                // The SharedPreferences lookup runs only until an id is first found; from then on
                // foundCachedUserId skips it and registerNeeded stays false.
                if (getUserId() != null) {
                    registerNeeded = false;
                    foundCachedUserId = true;
                }
            }
            retval = registerNeeded;
        }
        return retval;
    }

    boolean isRegisterInvalidClientIdFailure() {
        return registerInvalidClientIdFailure;
    }

    void setRegisterInvalidClientIdFailure(boolean inValue) {
        registerInvalidClientIdFailure = inValue;
    }

    boolean isRegisterResultPending() {
        return registerResultPending;
    }

    void setRegisterResultPending(boolean inValue) {
        registerResultPending = inValue;
    }

    GNOperationQueue getOpQueue() {
        return opQueue;
    }

    void postSetDebugLogEnabled() {
        // Throws for any instance other than the one init created, including clones.
        if (this != defaultConfig) throw new RuntimeException("can't set debugLogEnabled property on non-default GNConfig");

        // Turning logging off deletes the existing log file.
        boolean isEnabled = getBooleanProperty("debugEnabled");
        if (!isEnabled) {
            // delete log
            String debugLog = getProperty("debugLog");
            File debugLogFile = new File(debugLog);
            if (debugLogFile.exists()) {
                debugLogFile.delete();
            }
        }
    }

    void postSetCoverArtSizePreference() {
        boolean isInvalid = false;
        int tokenCount = 0;
        StringBuilder builder = new StringBuilder();
        String coverArtSize = getProperty("webservices.coverArtSizePreference");
        // Each comma-separated token is trimmed and matched case-sensitively against the five
        // known sizes.
        StringTokenizer st = new StringTokenizer(coverArtSize, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            token = token.trim();
            if (!(token.equals("LARGE") || token.equals("XLARGE") ||
                    token.equals("SMALL") || token.equals("MEDIUM") ||
                    token.equals("THUMBNAIL"))) {
                // One unknown token sends the whole value to the default, even when other tokens
                // were valid; e.g. "SMALL, LARGE,FOO" becomes the default list.
                isInvalid = true;
            }
            else {
                builder.append(token).append(",");
                tokenCount++;
            }
        }

        // An empty or comma-only value has no tokens and also falls back; a valid value such as "
        // MEDIUM , THUMBNAIL" is stored as "MEDIUM,THUMBNAIL".
        if (tokenCount == 0) {
            isInvalid = true;
        }
        else {
            builder.setLength(builder.length()-1);  // lose the last comma
        }

        if (isInvalid) {
            // This writes straight into the map that setProperty has already copied, so no second
            // copy is made.
            publicProperties.put("webservices.coverArtSizePreference", GNConfig.defaultCoverArtSizePreference);
        }
        else {
            publicProperties.put("webservices.coverArtSizePreference", builder.toString());
        }
    }

    /**
     * Synchronized on this config, so concurrent messages are appended one at a time; nothing is
     * written when msg is null or debugEnabled is false.
     */
    synchronized void appendToDebugLog(String msg) {
        if (msg != null && getBooleanProperty("debugEnabled")) {
            String debugLog = getProperty("debugLog");
            File debugLogFile = new File(debugLog);
            // Any exception in this block, including charAt on an empty msg or a debugLog path
            // with no parent directory, is caught and reported to logcat only.
            try {
                // Create the Ixdavan directory if it does not exist
                File parentDir = debugLogFile.getParentFile();
                // mkdir creates only the last directory; a missing grandparent leaves parentDir
                // absent, and the message then goes to logcat only.
                if (!parentDir.exists()) {
                    parentDir.mkdir();
                }
                // store message with '\n' newline
                if (msg.charAt(msg.length() - 1) != '\n') {
                    StringBuilder builder = new StringBuilder(msg.length() + 1);
                    builder.append(msg).append('\n');
                    msg = builder.toString();
                }

                // The directory may still be missing, e.g. when no SD card is mounted
                if (parentDir.exists()) {
                    GNAssert.Assert(GNUtil.appendUTF8(debugLog, msg), "append to log failed");
                }
                // The message goes to logcat whether or not the file write happened.
                Log.d("Ixdavan MobileSDK", msg);
            } catch (Exception e) {
                Log.d("Ixdavan MobileSDK", "Can't write to log file.");
            }
        }
    }

}
