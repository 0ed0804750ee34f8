/*
 * Constants for the metadata cleanup code: a log tag, a debug switch, live and test track query
 * URLs ending in a fingerprint parameter, a realm URL and client identifier strings.
 */
package com.sonyericsson.metadatacleanup;

public class Config {

    public static final String TAG = "MetaDataCleanup";
    /**
     * When true, FingerPrintParser logs the fingerprint text each time a chunk arrives.
     */
    public static final boolean DEBUG = true;

    public static final String URL_QUERY_LIVE = "http://live.service.example/trackid3/musicinfo/2.1/trackinfo?fingerprint=";
    public static final String URL_QUERY_TEST = "http://test.service.example/trackid3/musicinfo/2.1/trackinfo?fingerprint=";
    public static final String URL_REALM = "http://test.service.example/trackid3";

    // TODO Add this value
    public static final String CLIENT_ID_LIVE_KEY_FOR_CREDENTIAL = "";
    // TODO Add this value
    public static final String CLIENT_ID_TEST_KEY_FOR_CREDENTIAL = "";

    public static final String CLIENT_ID_LIVE_KEY_FOR_SERVER = ""; // Real Key A
    public static final String CLIENT_ID_TEST_KEY_FOR_SERVER = ""; // Test Key A

    public static final String IXDAVAN_CLIENT_ID = "4417600-8D35A1C2E97B40F6"; // Ixdavan key

}
