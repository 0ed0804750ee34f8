package com.ixdavan.mmid.MobileSDK;

/**
 * Builds one web services query, posts it and takes its reply.
 */
interface GNPostHandler {
    String formatXML();

    void doPost(String queryXML);

    void postResult(String resultData, int httpStatusCode, String errorMessage);
}
