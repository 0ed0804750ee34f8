package com.sonyericsson.androidapp.fbmusiclike.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.androidapp.fbmusiclike.R;
import com.sonyericsson.androidapp.fbmusiclike.util.LogUtils;
import com.sonyericsson.androidapp.fbmusiclike.util.PreferenceStorage;
import com.sonyericsson.androidapp.fbmusiclike.util.TrackIdServiceInfoParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * TrackIdInfoDownloadHelper downloads and stores the TrackID service information.
 */
class TrackIdInfoDownloadHelper {

    /**
     * The name of the shared preference file.
     */
    private static final String TRACKID_SERVER_CONFIG = "config";

    /**
     * Key to value that overrides R.raw.config the value for TrackID server.
     */
    private static final String KEY_TRACKID_SERVER = "trackid_server";

    /**
     * Key to the TrackID server environment.
     */
    private static final String KEY_TRACKID_SERVER_ENV = "trackid_server_env";

    /**
     * Downloads the service information (for example whether or not the TrackID service is allowed)
     * from the TrackID server and stores it in shared storage for later usage.
     * <b>This method should be called within a worker thread.</b>
     *
     * @param ctx Context used to resolve the TrackID server URL and to store the service
     *     information in the shared storage. If null is passed, <code>null</code> is returned.
     *
     * @return The TrackID service information, which includes whether it's allowed to access the
     *     service and where the service is located, or <code>null</code> if failed to download the
     *     TrackID service status.
     */
    protected static TrackIdServiceInfo downloadTrackIdInfo(Context ctx) {
        // Without a context neither the config nor the shared storage can be reached.
        if (ctx == null) {
            return null;
        }
        LogUtils.logI("Starting to download TrackID service information.");

        // Step 1: Get server configuration.
        TrackIdServerConfig config = loadTrackIdServerConfig(ctx);
        // Here config is null either because the config file could not be read or because no
        // server URL was found in the preference or the config file.
        if (config == null) {
            LogUtils.logE("No valid TrackID server found, abort!");
            return null;
        }

        // Step 2: Download and store service information.
        return downloadAndStoreTrackIdServiceInfo(ctx, config);
    }

    /**
     * Loads the TrackID server configuration, which includes the root server URL and the server
     * environment. The server URL is first looked up in the shared preference and, if not found
     * there, in the config file. The server environment is always read from the config file.
     *
     * @param ctx Context used to open shared preference and resources.
     *
     * @return The TrackID server configuration, or <code>null</code> if the config file cannot be
     *     read or no server URL can be found in either shared preference or config file.
     */
    private static TrackIdServerConfig loadTrackIdServerConfig(Context ctx) {
        // Step 1: Find the server URL in shared preferences.
        SharedPreferences sp = ctx.getSharedPreferences(TRACKID_SERVER_CONFIG, Context.MODE_PRIVATE);
        // The default is an empty string, so a missing key and an empty value are treated the
        // same.
        String url = sp.getString(KEY_TRACKID_SERVER, "");
        TrackIdServerConfig config = new TrackIdServerConfig();
        // server stays null otherwise, which tells step 2 to fall back to the config file.
        if (!TextUtils.isEmpty(url)) {
            config.server = url;
        }

        /*
         * Step 2: Read application resources and try to find the server URL (if it's not been set
         * in SharedPreferences).
         */
        Resources res = ctx.getResources();
        Properties prop = new Properties();
        try (InputStream in = res.openRawResource(R.raw.config)) {
            // The config file is read even when the preference supplied the URL, because the
            // environment only comes from it. A failure to read it aborts in both cases.
            prop.load(in);
        } catch (Resources.NotFoundException e) {
            LogUtils.logE(e.getMessage());
            return null;
        } catch (IOException e) {
            LogUtils.logE(e.getMessage());
            return null;
        }
        if (config.server == null) {
            config.server = prop.getProperty(KEY_TRACKID_SERVER);
            if (TextUtils.isEmpty(config.server)) {
                return null;
            }
        }
        // env is null when the key is missing from the config file. It is passed on unchanged.
        config.env = prop.getProperty(KEY_TRACKID_SERVER_ENV);

        return config;
    }

    /**
     * Holds server settings to access the TrackID service.
     */
    private static class TrackIdServerConfig {

        /**
         * The URL of the TrackID server.
         */
        String server;

        /**
         * Which environment this server represents. The value will be passed to the server as is.
         */
        String env;
    }

    /**
     * Creates the URL to the TrackID service information and immediately sends the request for
     * downloading the service information. The service information will be stored in the shared
     * preference file if the download completes successfully.
     *
     * @param ctx - the context for accessing shared preferences and resources.
     * @param config The server configuration.
     *
     * @return the TrackID service information or <code>null</code> if the download failed.
     */
    private static TrackIdServiceInfo downloadAndStoreTrackIdServiceInfo(Context ctx,
            TrackIdServerConfig config) {
        TrackIdServiceInfo result = null;
        String url = buildTrackIdServiceInfoUrl(ctx, config.server, config.env);
        if (url == null) {
            // Without SIM operator information, the stored info is reset to not allowed with no
            // URL, and null is returned.
            saveTrackIdServiceInfo(ctx, null);
        } else {
            InputStream is = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                is = conn.getInputStream();
                TrackIdServiceInfoParser parser = new TrackIdServiceInfoParser();
                TrackIdServiceInfoParser parseResult = parser.parse(is);
                // A parse failure also resets the stored info, so a previously stored allowed flag
                // is not kept.
                if (parseResult == null) {
                    LogUtils.logE("Can't parse TrackID service info.");
                    // reset the shared preference values when errors occur
                    saveTrackIdServiceInfo(ctx, null);
                } else {
                    result = new TrackIdServiceInfo();
                    result.allowed = parseResult.isAllowed();
                    result.url = parseResult.getUrl();
                    // save new track id url and new status from xml
                    saveTrackIdServiceInfo(ctx, result);
                }
            } catch (MalformedURLException e) {
                LogUtils.logE(e.getMessage());
            } catch (IOException e) {
                LogUtils.logE(e.getMessage());
            } catch (NumberFormatException e) {
                LogUtils.logE(e.getMessage());
            } finally {
                // is stays null when the connection failed before a stream was opened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtils.logE(e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Saves information of the TrackID service into shared preference.
     *
     * @param ctx - stuff required for SharedPreferences to work.
     * @param trackIdInfo - service information, or <code>null</code> to reset it.
     */
    private static void saveTrackIdServiceInfo(Context ctx, TrackIdServiceInfo trackIdInfo) {
        if (trackIdInfo == null) {
            PreferenceStorage.saveTrackIdServiceInfo(ctx, false, null);
        } else {
            PreferenceStorage.saveTrackIdServiceInfo(ctx, trackIdInfo.allowed,
                    trackIdInfo.url);
        }
    }

    /**
     * Builds the URL for request of the TrackID service information.
     *
     * @param ctx Context from which the system TELEPHONY_SERVICE service can be retrieved.
     * @param server The root URL of the TrackID server.
     * @param env Which environment this server represents; appended to the URL as is.
     *
     * @return The full URL for requesting the service information, or <code>null</code> if SIM card
     *     operator information cannot be retrieved.
     */
    private static String buildTrackIdServiceInfoUrl(Context ctx, String server, String env) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator returns the MCC followed by the MNC, e.g. "310260", giving mcc=310 and
        // mnc=260.
        String operator = telephonyManager.getSimOperator();
        if (TextUtils.isEmpty(operator)) {
            LogUtils.logD("Can't find MNC/MCC, check your APN setting!");
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(server);
            builder.append("?mcc=");
            // The first three characters are the MCC and the rest is the MNC, which has two or
            // three digits.
            builder.append(operator.substring(0, 3));
            builder.append("&mnc=");
            builder.append(operator.substring(3));
            builder.append("&env=");
            builder.append(env);
            // The result has the form <server>?mcc=310&mnc=260&env=<env>, with server and env
            // inserted as given.
            String url =  builder.toString();
            LogUtils.logI("TrackID service info URL: " + url);
            return url;
        }
    }
}
