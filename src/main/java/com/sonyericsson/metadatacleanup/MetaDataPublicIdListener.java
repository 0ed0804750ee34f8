/*
 * Callback contract for lookup results: result holds the public id on success, or one of the fixed
 * failure strings below. In every failure case artistName, trackName and coverArt are null.
 */
package com.sonyericsson.metadatacleanup;

public interface MetaDataPublicIdListener {

    public static final String RESULT_STRING_CONNECTION_FAILED = "Connection Failed";
    public static final String RESULT_STRING_NOT_FOUND = "Not Found";
    public static final String RESULT_STRING_INCORRECT_FILE = "Music file missing or corrupted";

    public static final String RESULT_STRING_CRED_MNGR_CONNECTION_FAILED =
        "Connection to Credential Manager Service Failed";

    public void onReceiveMetaData(String fileName, String result,String artistName,String trackName,byte[] coverArt);
}
